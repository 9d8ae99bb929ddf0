// Stand-in for the remote server: patient demographic queries through the local PDQ service.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.found;
import static ch.schiller.semaserver.standin.StandinServer.local;

import ch.schiller.ecg.pdms.dto.v1.IdentifierDTO;
import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IPdqService;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("private/v2/pdq")
@Produces(MediaType.APPLICATION_XML)
@Consumes(MediaType.APPLICATION_XML)
public class PdqResource {

    @POST
    @Path("pid")
    public PatientItemDTO byPatientId(IdentifierDTO id) {
        return new PatientItemDTO(found(local(IPdqService.class).executePDQByPatientID(id.getId())), null);
    }

    @POST
    @Path("vid")
    public PatientItemDTO byVisitId(IdentifierDTO id) {
        Visit visit = found(local(IPdqService.class).executePDQByVisitID(id.getId()));
        return new PatientItemDTO(visit.getPatient(), visit);
    }
}
