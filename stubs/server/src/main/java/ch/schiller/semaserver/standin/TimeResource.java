// Stand-in for the remote server: its current time and zone.
package ch.schiller.semaserver.standin;

import ch.schiller.server.dto.v2.ServerTimeDTO;

import java.time.ZonedDateTime;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("public/v2/time")
public class TimeResource {

    @GET
    @Produces(MediaType.APPLICATION_XML)
    public ServerTimeDTO time() {
        return new ServerTimeDTO(ZonedDateTime.now());
    }
}
