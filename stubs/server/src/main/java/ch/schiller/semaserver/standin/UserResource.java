// Stand-in for the remote server: users, login, SSO and password change through the local user management service.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.found;
import static ch.schiller.semaserver.standin.StandinServer.local;

import ch.schiller.commons.codec.PasswordUtils;
import ch.schiller.persistence.spi.IUserManagementService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.usermanagement.dto.v1.ChangePasswordDTO;
import ch.schiller.usermanagement.dto.v1.LoginDTO;
import ch.schiller.usermanagement.dto.v1.UserDTO;
import ch.schiller.usermanagement.dto.v1.UserlistDTO;
import ch.schiller.usermanagement.model.User;

import java.util.ArrayList;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("private/v4/users")
@Produces(MediaType.APPLICATION_XML)
public class UserResource {

    @GET
    @Path("list")
    public UserlistDTO list() {
        return new UserlistDTO(new ArrayList<>(local(IUserManagementService.class).getAllUsers()));
    }

    @GET
    @Path("user/{name}")
    public UserDTO user(@PathParam("name") String name) {
        return new UserDTO(found(local(IUserManagementService.class).getUserByUsername(name)));
    }

    /** A known user is signed on; an unknown one gives 404. */
    @GET
    @Path("sso/{name}")
    public UserDTO sso(@PathParam("name") String name) {
        return user(name);
    }

    /** 403 for an unknown user or a wrong password. */
    @POST
    @Path("login")
    public UserDTO login(LoginDTO login) {
        User user = local(IUserManagementService.class).getUserByUsername(login.getUsername());
        if (user == null || !PasswordUtils.checkPassword(login.getPassword(), user.getPassword())) {
            throw new ForbiddenException();
        }
        return new UserDTO(user);
    }

    /**
     * Stores the user with its roles, permissions and departments through the local service; the password comes in plain
     * and is stored hashed. Names are looked up upper-cased, so a user is given with an upper-case name.
     */
    @PUT
    @Path("user")
    public void store(UserDTO dto) {
        User user = dto.getUser();
        user.setPassword(PasswordUtils.encryptPassword(user.getPassword()));
        local(IUserManagementService.class).updateLocalUser(user);
    }

    /** 403 when the local service refuses the change (unknown user, wrong old password, blank or same new one). */
    @PUT
    @Path("changepassword")
    public void changePassword(ChangePasswordDTO change) {
        try {
            local(IUserManagementService.class).changePassword(change.getUsername(), change.getOldPassword(),
                    change.getNewPassword());
        } catch (PersistenceException ex) {
            throw new ForbiddenException(ex.getMessage());
        }
    }
}
