// Stand-in for the remote server: the file storage (its own upload folder), recordings stored through the local services.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.found;
import static ch.schiller.semaserver.standin.StandinServer.local;
import static ch.schiller.semaserver.standin.StandinServer.stored;

import ch.schiller.ecg.fileformat.spi.RecordingFileHelper;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.ecg.pdms.dto.v1.RecordingStateItemDTO;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.storage.manifest.ManifestHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("private/v4/storage")
public class StorageResource {

    @GET
    @Path("{name}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response download(@PathParam("name") String name) throws IOException {
        java.nio.file.Path file = StandinServer.file(name);
        if (Files.notExists(file)) {
            throw new WebApplicationException(Status.NOT_FOUND);
        }
        return Response.ok(file.toFile()).header(HttpHeaders.CONTENT_LENGTH, Files.size(file)).build();
    }

    /** A SEMA3 file whose recording goes below the patient and visit it names: 403 when the name is taken. */
    @POST
    @Path("import/{name}")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.TEXT_PLAIN)
    public Response importFile(@PathParam("name") String name, InputStream in) throws IOException {
        java.nio.file.Path file = StandinServer.file(name);
        if (Files.exists(file)) {
            return Response.status(Status.FORBIDDEN).entity(name).build();
        }
        Files.copy(in, file);
        Recording recording = RecordingFileHelper.lookupFileLoader(EFileFormat.SEMA3, ERecordingType.fromPath(file))
                .loadFile(file.toUri(), RecordingData.class).getRecording();
        RecordingFile recordingFile = new RecordingFile();
        recordingFile.setFilename(name);
        recordingFile.setFiletype(EFileFormat.SEMA3);
        recordingFile.setFilesize(Files.size(file));
        recordingFile.setLastModified(Instant.now().atZone(ZoneId.systemDefault()));
        recordingFile.setFilehash(ManifestHelper.calculateFileHash(file));
        recording.addRecordingFile(recordingFile);
        store(recording, recording.getVisit().getPatient(), recording.getVisit(), file);
        return Response.ok(name).build();
    }

    /** A new recording with its file, children, patient and visit (409 when the file name is taken). */
    @POST
    @Path("SEMA3/{name}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void insert(@PathParam("name") String name, @FormDataParam("metadata") PatientItemDTO item,
            @FormDataParam("recording") InputStream in) throws IOException {
        java.nio.file.Path file = StandinServer.file(name);
        if (Files.exists(file)) {
            throw new WebApplicationException(Status.CONFLICT);
        }
        Files.copy(in, file);
        Recording recording = item.getRecording();
        for (RecordingFile recordingFile : item.getRecordingFiles()) {
            if (recordingFile.getFilename().equals(name)) {
                recordingFile.setFilehash(ManifestHelper.calculateFileHash(file));
            }
            recording.addRecordingFile(recordingFile);
        }
        item.getInterpretations().forEach(recording::addInterpretation);
        item.getMedications().forEach(recording::addMedication);
        store(recording, item.getPatientDTO().getPatient(), item.getVisitDTO().getVisit(), file);
    }

    /**
     * A recording's changed state and new interpretation. An uploaded delta is applied: put beside the stored file,
     * read back with it by the SEMA3 loader, written as a whole file again; the file's row gets its new hash.
     */
    @PUT
    @Path("SEMA3")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void update(@FormDataParam("metadata") RecordingStateItemDTO item,
            @FormDataParam("recording") FormDataBodyPart part) throws IOException {
        Recording stored = found(local(IRecordingService.class).getRecording(item.getRecording().getId()));
        if (part != null) {
            RecordingFile recordingFile = found(stored.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3));
            java.nio.file.Path file = StandinServer.file(recordingFile.getFilename());
            java.nio.file.Path delta = StandinServer.file(recordingFile.getFilename() + ".delta1");
            try (InputStream in = part.getValueAs(InputStream.class)) {
                Files.copy(in, delta);
            }
            RecordingData merged = RecordingFileHelper.lookupFileLoader(EFileFormat.SEMA3, stored.getRecordingType())
                    .loadFile(file.toUri(), RecordingData.class);
            RecordingFileHelper.lookupFileWriter(EFileFormat.SEMA3, stored.getRecordingType()).storeFile(file.toUri(), merged);
            Files.delete(delta);
            recordingFile.setFilesize(Files.size(file));
            recordingFile.setLastModified(Instant.now().atZone(ZoneId.systemDefault()));
            recordingFile.setFilehash(ManifestHelper.calculateFileHash(file));
            StandinServer.merge(recordingFile);
        }
        Recording recording = item.getRecording();
        recording.setVisit(stored.getVisit());
        local(IRecordingService.class).updateRecording(recording, item.getInterpretation(), null);
    }

    /**
     * Stores the recording below the stored visit (by UID, else visit ID), else below a new visit of the stored
     * patient (by UID, else patient ID) or of a new patient. A stored visit of a patient with another patient ID is
     * a conflict (409, the file is removed again).
     */
    private static void store(Recording recording, Patient patient, Visit visit, java.nio.file.Path file)
            throws IOException {
        IPatientService patients = local(IPatientService.class);
        IVisitService visits = local(IVisitService.class);
        Visit storedVisit = stored(visits.getVisitByUID(visit.getId()), visit.getVisitId(), visits::getVisitByVisitId);
        if (storedVisit == null) {
            Patient storedPatient = stored(patients.getPatientByUID(patient.getId()), patient.getPatientId(),
                    patients::getPatientByPatientID);
            visit.setPatient(storedPatient != null ? storedPatient : patients.storePatient(patient));
            storedVisit = visits.storeVisit(visit);
        } else if (patient.isPatientIdValid() && !patient.getPatientId().equals(storedVisit.getPatient().getPatientId())) {
            Files.delete(file);
            throw new WebApplicationException(Status.CONFLICT);
        }
        storedVisit.addRecording(recording);
        local(IRecordingService.class).storeRecording(recording, null);
    }
}
