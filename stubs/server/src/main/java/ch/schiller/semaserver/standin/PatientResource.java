// Stand-in for the remote server: patients (and the visits stored below them) through the local services.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.found;
import static ch.schiller.semaserver.standin.StandinServer.local;
import static ch.schiller.semaserver.standin.StandinServer.stored;

import ch.schiller.ecg.pdms.dto.v1.IdentifierDTO;
import ch.schiller.ecg.pdms.dto.v1.PatientDTO;
import ch.schiller.ecg.pdms.dto.v1.ResultDTO;
import ch.schiller.ecg.pdms.dto.v1.ResultListDTO;
import ch.schiller.ecg.pdms.dto.v1.VisitDTO;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.SimplePatient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.metadata.dto.v1.SearchResultDTO;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.criteria.Query;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("private/v3/patients")
@Produces(MediaType.APPLICATION_XML)
@Consumes(MediaType.APPLICATION_XML)
public class PatientResource {

    @GET
    @Path("{uid}")
    public PatientDTO get(@PathParam("uid") String uid) {
        return new PatientDTO(found(local(IPatientService.class).getPatientByUID(uid)));
    }

    @POST
    @Path("pid")
    public PatientDTO getByPatientId(IdentifierDTO id) {
        return new PatientDTO(found(local(IPatientService.class).getPatientByPatientID(id.getId())));
    }

    /** 409 with the stored patient when one has this UID or patient ID. */
    @POST
    public Response store(PatientDTO dto) {
        IPatientService service = local(IPatientService.class);
        Patient existing = stored(service.getPatientByUID(dto.getId()), dto.getPatientId(), service::getPatientByPatientID);
        if (existing != null) {
            return Response.status(Response.Status.CONFLICT).entity(new PatientDTO(existing)).build();
        }
        return Response.ok(new PatientDTO(service.storePatient(dto.getPatient()))).build();
    }

    @PUT
    @Path("{uid}")
    public void update(@PathParam("uid") String uid, PatientDTO dto) {
        found(local(IPatientService.class).getPatientByUID(uid));
        local(IPatientService.class).updatePatient(dto.getPatient());
    }

    @DELETE
    @Path("{uid}")
    public void delete(@PathParam("uid") String uid) throws IOException {
        Patient patient = found(local(IPatientService.class).getPatientByUID(uid));
        for (Visit visit : patient.getVisits()) {
            for (Recording recording : visit.getRecordings()) {
                StandinServer.deleteFiles(recording);
            }
        }
        local(IPatientService.class).deletePatient(patient);
    }

    @POST
    @Path("search")
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ResultListDTO search(Query query) {
        ResultListDTO results = new ResultListDTO();
        for (SimplePatient patient : local(IPatientService.class).getSimplePatientList((Query<Patient>) query)) {
            results.addResult(new ResultDTO(patient, null));
        }
        return results;
    }

    @POST
    @Path("numberof")
    @SuppressWarnings({"unchecked", "rawtypes"})
    public SearchResultDTO numberOf(Query query) {
        return new SearchResultDTO(local(IPatientService.class).getNumberOfObjects(query));
    }

    /** 409 with the stored visit when one has this UID or visit ID. */
    @POST
    @Path("{uid}/visits")
    public Response storeVisit(@PathParam("uid") String uid, VisitDTO dto) {
        Patient patient = found(local(IPatientService.class).getPatientByUID(uid));
        IVisitService service = local(IVisitService.class);
        Visit visit = dto.getVisit();
        Visit existing = stored(service.getVisitByUID(visit.getId()), visit.getVisitId(), service::getVisitByVisitId);
        if (existing != null) {
            return Response.status(Response.Status.CONFLICT).entity(new VisitDTO(existing, null, true)).build();
        }
        visit.setPatient(patient);
        return Response.ok(new VisitDTO(service.storeVisit(visit), null, true)).build();
    }
}
