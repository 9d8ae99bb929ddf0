// Stand-in for the remote server: its maintenance mode, held in memory (off at start).
package ch.schiller.semaserver.standin;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("private/v1/maintenance")
public class MaintenanceResource {

    private static volatile boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** 200 while maintenance mode is on, 403 while it is off. */
    @GET
    public Response maintenance() {
        return Response.status(enabled ? Response.Status.OK : Response.Status.FORBIDDEN).build();
    }

    /** Switches maintenance mode on ("true") or off ("false"), as setEnabled does. */
    @PUT
    @Consumes(MediaType.TEXT_PLAIN)
    public void switchMode(boolean on) {
        setEnabled(on);
    }
}
