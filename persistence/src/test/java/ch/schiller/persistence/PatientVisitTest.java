/*
 * Exercises the local patient and visit services against the shared database: storing, updating,
 * loading by UID and by business ID, ID uniqueness checks, criteria queries with counts, and
 * cascading deletes. Each test stores its own rows under random IDs, so tests do not see each
 * other's data and can run in any order.
 */
package ch.schiller.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.SimplePatient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PatientVisitTest extends LocalTestBase {

    /**
     * Initialised per test instance, after the static start in LocalTestBase has run.
     */
    private final IPatientService patients = local(IPatientService.class);
    private final IVisitService visits = local(IVisitService.class);

    @Test
    void patients() {
        // The patient comes from storedVisit, so it already has one visit, which the size check
        // below relies on.
        Patient patient = storedVisit().getPatient();
        patient.setBirthdate(LocalDate.of(1970, 3, 4));
        patient.setFirstName("Anna");
        patients.updatePatient(patient);

        assertEquals(LocalDate.of(1970, 3, 4), patients.getPatientByUID(patient.getId()).getBirthdate());
        Patient byId = patients.getPatientByPatientID(patient.getPatientId());
        assertEquals("Anna", byId.getFirstName());
        assertEquals(1, byId.getVisits().size());
        // Once stored, the patient ID is taken, so the uniqueness check reports false; after
        // deletion it reports true again.
        assertFalse(patients.isPatientIdUnique(patient.getPatientId()));

        Query<Patient> query = new Query<>(Patient.class,
                SimpleCondition.equals(new Field<>(null, Patient.class, "patientId", String.class), patient.getPatientId()));
        // Only these two fields are selected, so each SimplePatient row carries just the ID and
        // last name; the same query then drives the count.
        query.setResultFields(List.of(new Field<>(null, Patient.class, "id", String.class), new Field<>(null, Patient.class, "lastName", String.class)));
        List<SimplePatient> list = patients.getSimplePatientList(query);
        assertEquals(1, list.size());
        assertEquals(patient.getId(), list.get(0).getId());
        assertEquals("Muster", list.get(0).getLastName());
        assertEquals(1, patients.getNumberOfObjects(query));

        // a visit stored after byId was loaded goes with the patient too
        Visit later = new Visit();
        later.setVisitId("V-" + UUID.randomUUID());
        patient.addVisit(later);
        visits.storeVisit(later);
        patients.deletePatient(byId);
        assertNull(patients.getPatientByUID(patient.getId()));
        assertNull(visits.getVisitByUID(later.getId()));
        // byId's own visit is the one storedVisit created, so the delete removed both the early
        // and the late visit.
        assertNull(visits.getVisitByUID(byId.getVisits().iterator().next().getId()));
        assertTrue(patients.isPatientIdUnique(patient.getPatientId()));
    }

    /** The database counts: past the default limit of 1000 rows, and distinct when the query is. */
    @Test
    void countIsNotCutAtTheDefaultLimitAndFollowsDistinct() {
        // The random tag prefixes every patient ID, so the startsWith count sees only these 1001
        // rows and none stored by other tests.
        String tag = UUID.randomUUID().toString();
        for (int i = 0; i < 1001; i++) {
            Patient patient = new Patient();
            patient.setPatientId(tag + "-" + i);
            patients.storePatient(patient);
        }
        Field<String> patientId = new Field<>(null, Patient.class, "patientId", String.class);
        assertEquals(1001, patients.getNumberOfObjects(new Query<>(Patient.class, SimpleCondition.startsWith(patientId, tag))));

        Visit visit = storedVisit();
        Visit second = new Visit();
        second.setVisitId(visit.getVisitId() + "-2");
        visit.getPatient().addVisit(second);
        visits.storeVisit(second);
        // Matching on the joined visits' IDs yields one row per visit: the first visit's ID and
        // its -2 sibling both start with it, giving 2 rows of the same patient, and 1 once
        // distinct.
        Query<Patient> byVisits = new Query<>(Patient.class, SimpleCondition.startsWith(new Field<>("visits", Visit.class, "visitId"), visit.getVisitId()));
        assertEquals(2, patients.getNumberOfObjects(byVisits));
        byVisits.setDistinctResults(true);
        assertEquals(1, patients.getNumberOfObjects(byVisits));
    }

    @Test
    void visits() throws Exception {
        Visit visit = storedVisit();
        Visit second = new Visit();
        second.setVisitId(visit.getVisitId() + "-2");
        visit.getPatient().addVisit(second);
        visits.storeVisit(second);
        // Renaming the stored second visit from -2 to -3 frees -2 again, which the uniqueness
        // checks below confirm.
        second.setVisitId(visit.getVisitId() + "-3");
        visits.updateVisit(second);

        assertEquals(visit.getPatient().getId(), visits.getVisitByUID(visit.getId()).getPatient().getId());
        assertEquals(second.getId(), visits.getVisitByVisitId(visit.getVisitId() + "-3").getId());
        assertEquals(2, visits.getVisitsByPatientUID(visit.getPatient().getId()).size());
        assertFalse(visits.isVisitIdUnique(visit.getVisitId() + "-3"));
        assertTrue(visits.isVisitIdUnique(visit.getVisitId() + "-2"));

        // deleted through a copy loaded before its recording was stored: the recording goes too
        Visit staleCopy = visits.getVisitByUID(second.getId());
        Recording recording = RecordingTest.newRecording(second);
        local(IRecordingService.class).storeRecording(recording, null);
        // A work item on the same visit, so deleting the visit is checked to remove it along with
        // the recording.
        WorkItem job = new WorkItem(System.nanoTime(), null, "D1", EWorkItemState.Scheduled);
        job.setVisit(second);
        local(IWorkItemService.class).storeWorkItem(job);
        visits.deleteVisit(staleCopy);
        assertNull(visits.getVisitByUID(second.getId()));
        assertNull(local(IRecordingService.class).getRecording(recording.getId()));
        assertNull(local(IWorkItemService.class).getWorkItemByJobId(job.getJobId()));
        // Only the first visit is left under the patient after the delete.
        assertEquals(1, visits.getVisitsByPatientUID(visit.getPatient().getId()).size());
    }
}
