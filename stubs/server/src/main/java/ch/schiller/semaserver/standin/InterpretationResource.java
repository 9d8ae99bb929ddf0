// Stand-in for the remote server: interpretations, read from its own database (no local service reads one by id).
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.find;
import static ch.schiller.semaserver.standin.StandinServer.found;

import ch.schiller.ecg.pdms.dto.v1.InterpretationDTO;
import ch.schiller.ecg.pdms.model.Interpretation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("private/v1/interpretations")
@Produces(MediaType.APPLICATION_XML)
public class InterpretationResource {

    @GET
    @Path("{uid}")
    public InterpretationDTO get(@PathParam("uid") String uid) {
        return new InterpretationDTO(found(find(Interpretation.class, uid)));
    }
}
