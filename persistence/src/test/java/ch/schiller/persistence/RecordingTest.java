/*
 * Drives the local recording and medication services through a recording's life: storing with
 * signal data, updating with an interpretation, list and count queries, reassigning to another
 * visit and work item, marking, rejecting and deleting. Stored files are read back through the
 * storage manager and the SEMA3 file loader to check that the data on disk follows each change.
 * Recordings hang off visits from LocalTestBase.storedVisit, so each test works on its own
 * patient.
 */
package ch.schiller.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.fileformat.spi.RecordingFileHelper;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.ecg.pdms.model.ERecordingReadState;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.SimpleRecording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IMedicationService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;
import ch.schiller.persistence.spi.storage.IStorageManager;
import ch.schiller.persistence.spi.storage.manifest.ManifestHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RecordingTest extends LocalTestBase {

    /**
     * Fixed start time shared by every recording here, and the day whose hours the interpretation
     * times are set on.
     */
    private static final ZonedDateTime NOON = ZonedDateTime.parse("2024-05-06T12:00:00Z");
    private final IRecordingService recordings = local(IRecordingService.class);
    private final IStorageManager storage = local(IStorageManager.class);

    /**
     * Adds a restingecg recording to the visit without storing it; PatientVisitTest reuses it,
     * which is why it is package-visible and static.
     */
    static Recording newRecording(Visit visit) {
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.restingecg);
        recording.setRecordingState(ERecordingState.New);
        recording.setStartTime(NOON);
        visit.addRecording(recording);
        return recording;
    }

    /**
     * Only the validated hour varies, which lets the list query below tell which interpretation a
     * row carries.
     */
    static Interpretation interpretation(EInterpretationCategory category, int validatedHour) {
        Interpretation interpretation = new Interpretation();
        interpretation.setCategory(category);
        interpretation.setDescribedDateTime(NOON);
        interpretation.setValidatedDateTime(NOON.withHour(validatedHour));
        return interpretation;
    }

    /**
     * Reads the stored SEMA3 file of the recording from disk and returns its hr value, so a test
     * can see what was actually written.
     */
    private String hr(Recording recording) throws Exception {
        Path file = storage.getFileForRead(recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3), null).get();
        return RecordingFileHelper.lookupFileLoader(EFileFormat.SEMA3, recording.getRecordingType())
                .loadFile(file.toUri(), RecordingData.class).getValues().get("hr");
    }

    @Test
    void recordings() throws Exception {
        Visit visit = storedVisit();
        Recording recording = newRecording(visit);
        RecordingData data = new RecordingData(recording);
        data.getValues().put("hr", "60");
        // Storing with data writes the file; the later storeRecording(other, null) stores a
        // recording with no data.
        recordings.storeRecording(recording, data);

        Recording stored = recordings.getRecording(recording.getId());
        assertEquals("60", hr(stored));
        assertTrue(ManifestHelper.getManifest(storage.getLocalStoragePath(stored.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3))) != null);
        // A newly stored recording reads back as NotSynced.
        assertEquals(ERecordingSyncState.NotSynced, stored.getSynced());

        stored.setRecordingState(ERecordingState.Analyzed);
        RecordingData newData = new RecordingData(stored);
        newData.getValues().put("hr", "72");
        // The update changes the state, adds one interpretation and rewrites the file, as the
        // checks below show with hr 72.
        recordings.updateRecording(stored, interpretation(EInterpretationCategory.Abnormal, 11), newData);
        Recording updated = recordings.getRecording(recording.getId());
        assertEquals(ERecordingState.Analyzed, updated.getRecordingState());
        assertEquals(EInterpretationCategory.Abnormal, updated.getCategory());
        assertEquals(1, updated.getInterpretations().size());
        assertEquals("72", hr(updated));

        // a second recording with two interpretations, made for a work item that stays (sync delayed)
        WorkItem job = new WorkItem(System.nanoTime(), "O1", "D1", EWorkItemState.InProgress);
        job.setVisit(visit);
        local(IWorkItemService.class).storeWorkItem(job);
        Recording other = newRecording(visit);
        other.setJobId(job.getJobId());
        other.setSynced(ERecordingSyncState.SyncDelayed);
        other.addInterpretation(interpretation(EInterpretationCategory.Normal, 13));
        other.addInterpretation(interpretation(EInterpretationCategory.Normal, 9));
        recordings.storeRecording(other, null);

        // Selects by visit ID with one field from the recording, one from the joined
        // interpretations and one from the joined patient.
        Query<Recording> query = new Query<>(Recording.class, SimpleCondition.equals(new Field<>("visit", Visit.class, "id", String.class), visit.getId()));
        query.setResultFields(List.of(new Field<>(null, Recording.class, "id", String.class),
                new Field<>("interpretations", Interpretation.class, "validatedDateTime", ZonedDateTime.class),
                new Field<>("visit.patient", Patient.class, "id", String.class)));
        List<SimpleRecording> list = recordings.getSimpleRecordingList(query);
        // Two rows, not three: the joined interpretations (one on recording, two on other) still
        // give one row per recording, and other's row carries the hour-13 time, the later of its
        // two.
        assertEquals(2, list.size());
        SimpleRecording otherRow = list.get(0).getId().equals(other.getId()) ? list.get(0) : list.get(1);
        assertTrue(NOON.withHour(13).isEqual(otherRow.getValidatedDateTime()));
        // Both rows share one patient object, not two equal copies.
        assertSame(list.get(0).getPatient(), list.get(1).getPatient());
        assertEquals(2, recordings.getRecordingList(query).size());
        assertEquals(2, recordings.getNumberOfObjects(query));

        Visit target = storedVisit();
        WorkItem targetJob = new WorkItem(System.nanoTime(), "O2", "D1", EWorkItemState.Scheduled);
        targetJob.setVisit(target);
        local(IWorkItemService.class).storeWorkItem(targetJob);
        // Reassigning moves other to the target visit and its new job, and the old job is set to
        // Finished.
        recordings.reassignRecording(other.getId(), target.getId(), targetJob.getJobId());
        assertEquals(target.getId(), recordings.getRecording(other.getId()).getVisit().getId());
        assertEquals(EWorkItemState.Finished, local(IWorkItemService.class).getWorkItemByJobId(job.getJobId()).getState());
        // The recording is now found under the target job's ID.
        assertEquals(other.getId(), recordings.getRecordingByJobID(targetJob.getJobId()).getId());

        // marking again what is marked already ends its transaction too, so repeated calls go on working
        for (int i = 0; i < 25; i++) {
            recordings.markRecordingAsRead(recording.getId());
            recordings.markRecordingSyncState(recording.getId(), ERecordingSyncState.Synced);
        }
        // Rejecting sets the state, keeps the read and sync marks set above, and adds an
        // interpretation whose document holds the rejection text.
        recordings.rejectRecording(recording.getId(), new ResponsiblePerson("Dr. Who"));
        Recording rejected = recordings.getRecording(recording.getId());
        assertEquals(ERecordingReadState.READ.getByte(), rejected.getMarkAsRead());
        assertEquals(ERecordingSyncState.Synced, rejected.getSynced());
        assertEquals(ERecordingState.Rejected, rejected.getRecordingState());
        assertTrue(rejected.getInterpretations().stream().anyMatch(i -> i.getDocument() != null
                && "The recording was rejected.".equals(i.getDocument().getText())));

        // Taken before the delete, so the path is still known when checking that the file and its
        // manifest are gone.
        Path file = storage.getLocalStoragePath(rejected.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3));
        recordings.deleteRecording(rejected);
        assertNull(recordings.getRecording(recording.getId()));
        assertFalse(Files.exists(file));
        assertNull(ManifestHelper.getManifest(file));
    }

    @Test
    void medications() throws Exception {
        Recording recording = newRecording(storedVisit());
        Medication removed = new Medication("Aspirin");
        Medication kept = new Medication("Heparin");
        recording.addMedication(removed);
        recording.addMedication(kept);
        // Both medications are stored with the recording, so their IDs exist before the update.
        recordings.storeRecording(recording, null);

        IMedicationService medications = local(IMedicationService.class);
        // Changed only in memory; updateMedications then writes the difference: the removed one is
        // deleted, the kept one keeps its ID and the new one is added.
        recording.removeMedication(removed);
        recording.addMedication(new Medication("Betablocker"));
        medications.updateMedications(recording);

        assertNull(medications.getMedication(removed.getId()));
        assertEquals("Heparin", medications.getMedication(kept.getId()).getName());
        Set<String> names = medications.getMedications(recording.getId()).stream().map(Medication::getName).collect(Collectors.toSet());
        assertEquals(Set.of("Heparin", "Betablocker"), names);
    }
}
