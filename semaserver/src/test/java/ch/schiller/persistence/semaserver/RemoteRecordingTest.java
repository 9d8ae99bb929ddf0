/*
 * Drives the remote recording, medication, recording-file and storage services. remoteRecording is
 * the shared fixture, also used by the other remote test classes: it stores a resting ECG
 * recording with one value series below a visit from remoteVisit. The server therefore holds both
 * the recording and its file. Tests read the recording back, change, reassign, reject and delete
 * it, and check the file under serverDir by its hash and existence. They also check that sets read
 * from the server come back as the lazy set types.
 */
package ch.schiller.persistence.semaserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.fileformat.spi.RecordingFileHelper;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingReadState;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.SimpleRecording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IMedicationService;
import ch.schiller.persistence.spi.IRecordingFileService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.storage.IStorageManager;
import ch.schiller.persistence.spi.storage.manifest.ManifestHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Recordings, their medications and recording file validity against the server stand-in. */
class RemoteRecordingTest extends RemoteTestBase {

    /**
     * Obtained per test instance, like the other remote service fields.
     */
    private final IRecordingService recordings = remote(IRecordingService.class);

    /** A recording with ECG data stored on the server below a new visit. */
    static Recording remoteRecording() throws IOException {
        Visit visit = remoteVisit();
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.restingecg);
        recording.setRecordingState(ERecordingState.New);
        recording.setStartTime(ZonedDateTime.now());
        // The recording is attached to the visit before storing, so the server receives it under
        // that visit.
        visit.addRecording(recording);
        RecordingData data = new RecordingData(recording);
        // One value series is enough for a file to be written; storeGetUpdate later replaces "1 2
        // 3" with "4 5 6" under the same key.
        data.getValues().put("I", "1 2 3");
        // After storing, the recording has an id and its file entries, which storeGetUpdate reads
        // at 555.
        remote(IRecordingService.class).storeRecording(recording, data);
        return recording;
    }

    static Path serverFile(RecordingFile file) {
        // Maps a recording file to its path on disk: serverDir/files/<filename>.
        return serverDir.resolve("files").resolve(file.getFilename());
    }

    @Test
    void storeGetUpdate() throws Exception {
        Recording recording = remoteRecording();
        RecordingFile file = recording.getRecordingFiles().iterator().next();
        // The hash on the client's file entry equals the hash computed from the file on the
        // server, so both hold the same content.
        assertEquals(file.getFilehash(), ManifestHelper.calculateFileHash(serverFile(file)));

        Recording stored = recordings.getRecording(recording.getId());
        assertEquals(recording.getVisit().getId(), stored.getVisit().getId());
        // Recording files read from the server come back as a LazyRecordingFileSet.
        assertInstanceOf(LazyRecordingFileSet.class, stored.getRecordingFiles());
        assertEquals(file.getFilehash(), stored.getRecordingFiles().iterator().next().getFilehash());

        RecordingData changed = new RecordingData(stored);
        changed.getValues().put("I", "4 5 6");
        stored.setRecordingState(ERecordingState.Analyzed);
        // Both the new state and the changed values are sent; the file is rewritten and gets a new
        // hash.
        recordings.updateRecording(stored, null, changed);
        // the client's copy is outdated by the new hash and read anew, with the delta applied
        RecordingFile updated = recordings.getRecording(recording.getId()).getRecordingFiles().iterator().next();
        assertNotEquals(file.getFilehash(), updated.getFilehash());
        // The file loader for the format and recording type reads the updated file through
        // getFileForRead and finds the new values.
        assertEquals("4 5 6", RecordingFileHelper.lookupFileLoader(EFileFormat.SEMA3, ERecordingType.restingecg)
                .loadFile(remote(IStorageManager.class).getFileForRead(updated, null).get().toUri(), RecordingData.class)
                .getValues().get("I"));
        assertEquals(ERecordingState.Analyzed, recordings.getRecording(recording.getId()).getRecordingState());

        // Rejecting sets the state to Rejected and adds an interpretation with fixed text, checked
        // at 577 and 579.
        recordings.rejectRecording(recording.getId(), new ResponsiblePerson("Dr. Weber"));
        Recording rejected = recordings.getRecording(recording.getId());
        assertEquals(ERecordingState.Rejected, rejected.getRecordingState());
        assertInstanceOf(LazyInterpretationSet.class, rejected.getInterpretations());
        assertEquals("The recording was rejected.", rejected.getInterpretations().iterator().next().getDocument().getText());
    }

    @Test
    void listReassignReadDelete() throws IOException {
        Recording recording = remoteRecording();
        // The id query matches exactly one recording, so the count is 1 and the list has one
        // element.
        Query<Recording> query = Query.fromId(Recording.class, recording.getId());
        assertEquals(1, recordings.getNumberOfObjects(query));
        assertEquals(recording.getVisit().getPatient().getId(),
                recordings.getRecordingList(query).get(0).getVisit().getPatient().getId());
        // A field with a null path reads from the recording, while the "visit.patient" path fills
        // the patient of each SimpleRecording.
        query.setResultFields(List.of(new Field<>(null, Recording.class, "id", String.class),
                new Field<>("visit.patient", Patient.class, "id", String.class)));
        List<SimpleRecording> simple = recordings.getSimpleRecordingList(query);
        assertEquals(recording.getId(), simple.get(0).getId());
        assertEquals(recording.getVisit().getPatient().getId(), simple.get(0).getPatient().getId());

        Visit target = remoteVisit();
        // The recording moves to the target visit; the reread at 599 shows the new visit id.
        recordings.reassignRecording(recording.getId(), target.getId(), null);
        recordings.markRecordingAsRead(recording.getId());
        Recording stored = recordings.getRecording(recording.getId());
        assertEquals(target.getId(), stored.getVisit().getId());
        // The read mark is stored as the byte of ERecordingReadState.READ.
        assertEquals(ERecordingReadState.READ.getByte(), stored.getMarkAsRead());

        RecordingFile file = stored.getRecordingFiles().iterator().next();
        // The file is valid while the recording exists; after the delete it is gone from disk and
        // no longer valid.
        assertTrue(remote(IRecordingFileService.class).isServerRecordingFileValid(file));
        recordings.deleteRecording(stored);
        assertNull(recordings.getRecording(recording.getId()));
        assertFalse(Files.exists(serverFile(file)));
        assertFalse(remote(IRecordingFileService.class).isServerRecordingFileValid(file));
    }

    @Test
    void medications() throws IOException {
        // Reloading gives the recording its server state before medications are added.
        Recording recording = recordings.getRecording(remoteRecording().getId());
        IMedicationService medications = remote(IMedicationService.class);
        Medication aspirin = new Medication("Aspirin");
        Medication heparin = new Medication("Heparin");
        recording.addMedication(aspirin);
        recording.addMedication(heparin);
        // updateMedications stores the recording's whole medication set, so both names are then
        // returned.
        medications.updateMedications(recording);
        assertEquals(Set.of("Aspirin", "Heparin"), medications.getMedications(recording.getId()).stream()
                .map(Medication::getName).collect(Collectors.toSet()));

        recording.removeMedication(aspirin);
        // Aspirin was removed from the set, so this update deletes it on the server while heparin
        // stays.
        medications.updateMedications(recording);
        assertNull(medications.getMedication(aspirin.getId()));
        Medication stored = medications.getMedication(heparin.getId());
        assertEquals("Heparin", stored.getName());
        // A stored medication links back to the recording it belongs to.
        assertEquals(recording.getId(), stored.getRecording().getId());
        // Medications of a loaded recording come back as a LazyMedicationSet.
        assertInstanceOf(LazyMedicationSet.class, recordings.getRecording(recording.getId()).getMedications());
    }
}
