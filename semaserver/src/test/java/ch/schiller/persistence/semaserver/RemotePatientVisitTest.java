/*
 * Runs patient, visit and PDQ calls through the remote services, each test starting from
 * remoteVisit(), a visit that has a patient. The tests check that lookups by uid, patient id and
 * visit id agree, and that visit sets read from the server are LazyVisitSet. Storing a patient or
 * visit whose id is already in use returns the stored object rather than a second one. Deleting a
 * patient also removes its visits.
 */
package ch.schiller.persistence.semaserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.SimplePatient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IPdqService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Patients, visits and PDQ against the server stand-in. */
class RemotePatientVisitTest extends RemoteTestBase {

    /**
     * The services are fields, so every test instance obtains its own.
     */
    private final IPatientService patients = remote(IPatientService.class);
    private final IVisitService visits = remote(IVisitService.class);

    @Test
    void patients() {
        Visit visit = remoteVisit();
        Patient patient = visit.getPatient();
        patient.setFirstName("Anna");
        // The new first name is sent to the server; the reread at 430 proves it was stored.
        patients.updatePatient(patient);

        Patient byUid = patients.getPatientByUID(patient.getId());
        assertEquals("Anna", byUid.getFirstName());
        // The visits come back as a LazyVisitSet, and iterating it at 432 yields the one visit.
        assertInstanceOf(LazyVisitSet.class, byUid.getVisits());
        assertEquals(visit.getVisitId(), byUid.getVisits().iterator().next().getVisitId());
        assertEquals(patient.getId(), patients.getPatientByPatientID(patient.getPatientId()).getId());
        assertFalse(patients.isPatientIdUnique(patient.getPatientId()));

        Patient again = new Patient();
        again.setPatientId(patient.getPatientId());
        // A new Patient with an existing patient id is not stored twice; the call returns the
        // stored patient's id.
        assertEquals(patient.getId(), patients.storePatient(again).getId());

        Query<Patient> query = new Query<>(Patient.class,
                SimpleCondition.equals(new Field<>(null, Patient.class, "patientId", String.class), patient.getPatientId()));
        // Result fields limit each SimplePatient to id and firstName; null paths mean fields of
        // Patient itself.
        query.setResultFields(List.of(new Field<>(null, Patient.class, "id", String.class), new Field<>(null, Patient.class, "firstName", String.class)));
        List<SimplePatient> list = patients.getSimplePatientList(query);
        assertEquals(1, list.size());
        assertEquals("Anna", list.get(0).getFirstName());
        assertEquals(1, patients.getNumberOfObjects(query));

        // Deleting the patient also removes its visit (450) and frees its patient id (451).
        patients.deletePatient(patient);
        assertNull(patients.getPatientByUID(patient.getId()));
        assertNull(visits.getVisitByUID(visit.getId()));
        assertTrue(patients.isPatientIdUnique(patient.getPatientId()));
    }

    @Test
    void visits() {
        Visit visit = remoteVisit();
        Visit second = new Visit();
        second.setVisitId(visit.getVisitId() + "-2");
        visit.getPatient().addVisit(second);
        // storeVisit returns the stored visit with its server id; second is then changed further
        // and updated.
        Visit stored = visits.storeVisit(second);
        second.setVisitId(visit.getVisitId() + "-3");
        // Renaming -2 to -3 frees -2 again (468) and takes -3 (467).
        visits.updateVisit(second);

        assertEquals(visit.getPatient().getId(), visits.getVisitByUID(visit.getId()).getPatient().getId());
        assertEquals(stored.getId(), visits.getVisitByVisitId(visit.getVisitId() + "-3").getId());
        // The patient now has two visits: the original one and second.
        assertEquals(2, visits.getVisitsByPatientUID(visit.getPatient().getId()).size());
        assertFalse(visits.isVisitIdUnique(visit.getVisitId() + "-3"));
        assertTrue(visits.isVisitIdUnique(visit.getVisitId() + "-2"));

        Visit duplicate = new Visit();
        duplicate.setVisitId(visit.getVisitId());
        visit.getPatient().addVisit(duplicate);
        // A visit whose visit id is already in use resolves to the existing visit instead of a new
        // one.
        assertEquals(visit.getId(), visits.storeVisit(duplicate).getId());
    }

    @Test
    void pdq() {
        Visit visit = remoteVisit();
        IPdqService pdq = remote(IPdqService.class);
        // A PDQ by patient id returns the patient together with its visits.
        Patient patient = pdq.executePDQByPatientID(visit.getPatient().getPatientId());
        assertEquals(visit.getPatient().getId(), patient.getId());
        assertEquals(visit.getId(), patient.getVisits().iterator().next().getId());
        // A PDQ by visit id returns the visit with its patient filled in.
        Visit found = pdq.executePDQByVisitID(visit.getVisitId());
        assertEquals(visit.getId(), found.getId());
        assertEquals(visit.getPatient().getPatientId(), found.getPatient().getPatientId());
    }
}
