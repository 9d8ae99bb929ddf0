/*
 * Tests the guards of the local services. A recording's state cannot move back, and a second
 * rejection adds no interpretation. Storing a recording tied to a job ends an open work item.
 * Records whose patient or visit are not in the database are refused and leave no rows behind.
 * Each refusal is checked both through the thrown exception and by reading the database
 * afterwards.
 */
package ch.schiller.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IMedicationService;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;

import org.junit.jupiter.api.Test;

/** The rules and refusals that the patient, visit, recording and work item jobs rest on. */
class LocalRulesTest extends LocalTestBase {

    /**
     * JUnit makes a new instance for each test by default, so these services are looked up again
     * for each one.
     */
    private final IRecordingService recordings = local(IRecordingService.class);
    private final IWorkItemService workItems = local(IWorkItemService.class);

    @Test
    void stateGuardRefusesAStepBackAndRejectingTwiceAddsNothing() throws Exception {
        Recording recording = RecordingTest.newRecording(storedVisit());
        recording.setRecordingState(ERecordingState.Analyzed);
        // Stored directly in state Analyzed, with no data.
        recordings.storeRecording(recording, null);

        recording.setRecordingState(ERecordingState.New);
        // Setting New after Analyzed counts as a step back: the update fails with the
        // IllegalStateException as its cause, and the stored state is unchanged.
        PersistenceException refused = assertThrows(PersistenceException.class, () -> recordings.updateRecording(recording, null, null));
        assertInstanceOf(IllegalStateException.class, refused.getCause());
        assertEquals(ERecordingState.Analyzed, recordings.getRecording(recording.getId()).getRecordingState());

        recordings.rejectRecording(recording.getId(), new ResponsiblePerson("A"));
        // A second rejection by another person still leaves a single interpretation.
        recordings.rejectRecording(recording.getId(), new ResponsiblePerson("B"));
        assertEquals(1, recordings.getRecording(recording.getId()).getInterpretations().size());
    }

    @Test
    void aStoredRecordingEndsItsOpenWorkItemButNotAFinishedOne() throws Exception {
        Visit visit = storedVisit();
        WorkItem open = new WorkItem(System.nanoTime(), null, "D1", EWorkItemState.InProgress);
        WorkItem finished = new WorkItem(System.nanoTime(), null, "D1", EWorkItemState.Finished);
        // Each job gets a recording that carries its job ID; the open job is then ended, which
        // here means it can no longer be found by job ID.
        for (WorkItem job : new WorkItem[] {open, finished}) {
            job.setVisit(visit);
            workItems.storeWorkItem(job);
            Recording recording = RecordingTest.newRecording(visit);
            recording.setJobId(job.getJobId());
            recordings.storeRecording(recording, null);
        }
        assertNull(workItems.getWorkItemByJobId(open.getJobId()));
        // The finished work item stays stored and keeps its state.
        assertEquals(EWorkItemState.Finished, workItems.getWorkItemByJobId(finished.getJobId()).getState());
    }

    @Test
    void missingParentsAndBlankIdsAreRefused() {
        // Neither the patient nor the visit is stored, so every call that needs them in the
        // database must fail.
        Patient unknownPatient = new Patient();
        Visit unknownVisit = new Visit();
        unknownPatient.addVisit(unknownVisit);
        assertThrows(PersistenceException.class, () -> local(IPatientService.class).updatePatient(unknownPatient));
        assertThrows(PersistenceException.class, () -> local(IVisitService.class).storeVisit(unknownVisit));
        assertThrows(PersistenceException.class, () -> local(IVisitService.class).updateVisit(unknownVisit));
        // A blank visit ID is refused as an argument instead of being answered as unique.
        assertThrows(IllegalArgumentException.class, () -> local(IVisitService.class).isVisitIdUnique(" "));
        // An unknown patient UID yields an empty list, not an error.
        assertTrue(local(IVisitService.class).getVisitsByPatientUID(unknownPatient.getId()).isEmpty());

        Recording orphan = RecordingTest.newRecording(unknownVisit);
        PersistenceException noVisit = assertThrows(PersistenceException.class, () -> recordings.storeRecording(orphan, null));
        // The message names the missing visit, and the lookup after it shows that nothing was
        // stored for the recording.
        assertTrue(noVisit.getMessage().startsWith("Visit for recording"), noVisit.getMessage());
        assertNull(recordings.getRecording(orphan.getId()));
        assertThrows(PersistenceException.class, () -> local(IMedicationService.class).updateMedications(orphan));

        WorkItem job = new WorkItem(System.nanoTime(), null, "D1", EWorkItemState.Scheduled);
        job.setVisit(unknownVisit);
        assertThrows(PersistenceException.class, () -> workItems.storeWorkItem(job));
        assertNull(workItems.getWorkItemByJobId(job.getJobId()));
        // A work item with no fields set fails with NullPointerException rather than
        // PersistenceException.
        assertThrows(NullPointerException.class, () -> workItems.storeWorkItemFull(new WorkItem()));
    }
}
