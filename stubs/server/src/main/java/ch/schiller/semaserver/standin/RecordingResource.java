// Stand-in for the remote server: recordings (and the medications stored below them) through the local services.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.found;
import static ch.schiller.semaserver.standin.StandinServer.local;

import ch.schiller.ecg.pdms.dto.v1.MedicationDTO;
import ch.schiller.ecg.pdms.dto.v1.RecordingDTO;
import ch.schiller.ecg.pdms.dto.v1.RecordingReassignDTO;
import ch.schiller.ecg.pdms.dto.v1.RecordinglistDTO;
import ch.schiller.ecg.pdms.dto.v1.ResultDTO;
import ch.schiller.ecg.pdms.dto.v1.ResultListDTO;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.SimpleRecording;
import ch.schiller.metadata.dto.v1.SearchResultDTO;
import ch.schiller.persistence.spi.IMedicationService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.criteria.Query;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("private/{version: v2|v3}/recordings")
@Produces(MediaType.APPLICATION_XML)
@Consumes(MediaType.APPLICATION_XML)
public class RecordingResource {

    @GET
    @Path("{uid}")
    public RecordingDTO get(@PathParam("uid") String uid) {
        return new RecordingDTO(recording(uid), null);
    }

    @DELETE
    @Path("{uid}")
    public void delete(@PathParam("uid") String uid) throws IOException {
        Recording recording = recording(uid);
        StandinServer.deleteFiles(recording);
        local(IRecordingService.class).deleteRecording(recording);
    }

    @POST
    @Path("reassign")
    public void reassign(RecordingReassignDTO dto) {
        recording(dto.getRecordingUUid());
        local(IRecordingService.class).reassignRecording(dto.getRecordingUUid(), dto.getTargetVisitUUid(),
                dto.getTargetWorkitemJobId());
    }

    @PUT
    @Path("{uid}/markasread")
    public void markAsRead(@PathParam("uid") String uid) {
        recording(uid);
        local(IRecordingService.class).markRecordingAsRead(uid);
    }

    /** Version 2 answers with the recordings, version 3 with the rows of the simple list. */
    @POST
    @Path("search")
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object search(@PathParam("version") String version, Query query) {
        IRecordingService service = local(IRecordingService.class);
        if ("v2".equals(version)) {
            return new RecordinglistDTO(service.getRecordingList((Query<Recording>) query).stream()
                    .map(recording -> new RecordingDTO(recording, null)).collect(Collectors.toList()));
        }
        ResultListDTO results = new ResultListDTO();
        for (SimpleRecording recording : service.getSimpleRecordingList((Query<Recording>) query)) {
            results.addResult(new ResultDTO(recording.getPatient(), recording));
        }
        return results;
    }

    @POST
    @Path("numberof")
    @SuppressWarnings({"unchecked", "rawtypes"})
    public SearchResultDTO numberOf(Query query) {
        return new SearchResultDTO(local(IRecordingService.class).getNumberOfObjects(query));
    }

    @POST
    @Path("{uid}/medications")
    public void storeMedication(@PathParam("uid") String uid, MedicationDTO dto) {
        Recording recording = recording(uid);
        recording.addMedication(dto.getMedication());
        local(IMedicationService.class).updateMedications(recording);
    }

    private static Recording recording(String uid) {
        return found(local(IRecordingService.class).getRecording(uid));
    }
}
