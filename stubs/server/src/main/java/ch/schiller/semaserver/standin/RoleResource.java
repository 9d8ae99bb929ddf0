// Stand-in for the remote server: roles through the local role service.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.found;
import static ch.schiller.semaserver.standin.StandinServer.local;

import ch.schiller.persistence.spi.IRoleService;
import ch.schiller.usermanagement.dto.v1.RoleDTO;
import ch.schiller.usermanagement.dto.v1.RolelistDTO;

import java.util.ArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("private/v1/roles")
@Produces(MediaType.APPLICATION_XML)
public class RoleResource {

    @GET
    public RolelistDTO list() {
        return new RolelistDTO(new ArrayList<>(local(IRoleService.class).getAllRoles()));
    }

    @GET
    @Path("{name}")
    public RoleDTO role(@PathParam("name") String name) {
        return new RoleDTO(found(local(IRoleService.class).getRoleByName(name)));
    }
}
