// Stand-in for the remote server: medications, each changed as part of its recording's set through the local services.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.found;
import static ch.schiller.semaserver.standin.StandinServer.local;

import ch.schiller.ecg.pdms.dto.v1.MedicationDTO;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.persistence.spi.IMedicationService;
import ch.schiller.persistence.spi.IRecordingService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("private/v1/medications")
@Produces(MediaType.APPLICATION_XML)
@Consumes(MediaType.APPLICATION_XML)
public class MedicationResource {

    @GET
    @Path("{uid}")
    public MedicationDTO get(@PathParam("uid") String uid) {
        return new MedicationDTO(found(local(IMedicationService.class).getMedication(uid)));
    }

    @PUT
    @Path("{uid}")
    public void update(@PathParam("uid") String uid, MedicationDTO dto) {
        Recording recording = recordingOf(uid);
        recording.addMedication(dto.getMedication());
        local(IMedicationService.class).updateMedications(recording);
    }

    @DELETE
    @Path("{uid}")
    public void delete(@PathParam("uid") String uid) {
        Recording recording = recordingOf(uid);
        recording.getMedications().removeIf(medication -> medication.getId().equals(uid));
        local(IMedicationService.class).updateMedications(recording);
    }

    private static Recording recordingOf(String medicationUid) {
        Medication medication = found(local(IMedicationService.class).getMedication(medicationUid));
        return local(IRecordingService.class).getRecording(medication.getRecording().getId());
    }
}
