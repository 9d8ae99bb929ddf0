// Stand-in for the remote server: visits through the local services (they are stored below their patient).
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.found;
import static ch.schiller.semaserver.standin.StandinServer.local;

import ch.schiller.ecg.pdms.dto.v1.IdentifierDTO;
import ch.schiller.ecg.pdms.dto.v1.VisitDTO;
import ch.schiller.ecg.pdms.dto.v1.VisitlistDTO;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IVisitService;

import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("private/v2/visits")
@Produces(MediaType.APPLICATION_XML)
@Consumes(MediaType.APPLICATION_XML)
public class VisitResource {

    @GET
    @Path("{uid}")
    public VisitDTO get(@PathParam("uid") String uid) {
        return new VisitDTO(found(local(IVisitService.class).getVisitByUID(uid)), null, true);
    }

    @POST
    @Path("vid")
    public VisitDTO getByVisitId(IdentifierDTO id) {
        return new VisitDTO(found(local(IVisitService.class).getVisitByVisitId(id.getId())), null, true);
    }

    @GET
    @Path("patient/{uid}")
    public VisitlistDTO getByPatient(@PathParam("uid") String uid) {
        return new VisitlistDTO(found(local(IPatientService.class).getPatientByUID(uid)).getVisits().stream()
                .map(visit -> new VisitDTO(visit, null, true)).collect(Collectors.toList()));
    }

    @PUT
    @Path("{uid}")
    public void update(@PathParam("uid") String uid, VisitDTO dto) {
        found(local(IVisitService.class).getVisitByUID(uid));
        local(IVisitService.class).updateVisit(dto.getVisit());
    }
}
