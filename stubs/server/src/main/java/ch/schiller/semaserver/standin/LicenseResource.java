// Stand-in for the remote server: floating licenses, which it never hands out or takes back (always 403).
package ch.schiller.semaserver.standin;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("private/v1/license")
public class LicenseResource {

    @PUT
    @Path("{action: checkout|checkin}")
    public Response refuse() {
        return Response.status(Response.Status.FORBIDDEN).entity("No floating license is available")
                .type(MediaType.TEXT_PLAIN_TYPE).build();
    }
}
