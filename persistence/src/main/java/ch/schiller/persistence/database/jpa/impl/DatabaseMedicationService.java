/*
 * Reads and updates medications through JPA, kept in step with the medication set of their
 * recording. Each public method owns its entity manager. storeMedicationNoTrans instead works
 * inside a manager and transaction that the caller owns.
 */
package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.spi.IMedicationService;
import ch.schiller.persistence.spi.IRecordingService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;

public final class DatabaseMedicationService extends AbstractDatabaseService implements IMedicationService {

    @Override
    public Medication getMedication(String medicationUID) {
        // find returns null for an unknown id. The finally block closes the manager before the
        // result is returned.
        Medication medication = null;
        EntityManager entityManager = createEntityManager();
        try {
            medication = entityManager.find(Medication.class, medicationUID);
        } finally {
            entityManager.close();
        }
        return medication;
    }

    @Override
    public void updateMedications(Recording newRecording) {
        EntityManager entityManager = createEntityManager();
        try {
            entityManager.getTransaction().begin();
            // If no recording is stored with this id, the next lines throw a NullPointerException,
            // which is reported as a PersistenceException.
            Recording managedRecording = entityManager.find(Recording.class, newRecording.getId());
            Set<Medication> newMedications = newRecording.getMedications();
            //delete all medications which are not present any more
            Set<Medication> medicationsToRemove = new HashSet<>();
            for (Medication oldMedication : managedRecording.getMedications()) {
                if (!newMedications.contains(oldMedication)) {
                    medicationsToRemove.add(oldMedication);
                }
            }
            for (Medication medicationToRemove : medicationsToRemove) {
                managedRecording.removeMedication(medicationToRemove);
                entityManager.remove(medicationToRemove);
            }
            // add or replace all new medications
            for (Medication medication : newMedications) {
                entityManager.merge(medication);
                // The argument object is added to the managed recording, not the instance that
                // merge returns.
                managedRecording.addMedication(medication);
            }
            entityManager.getTransaction().commit();
        } catch (Exception ex) {
            rollbackAndRethrow(entityManager, "Unable to update medications", ex);
        } finally {
            entityManager.close();
        }
    }

    @Override
    public Set<Medication> getMedications(String recordingUID) {
        // Goes through the local recording service rather than this class's own entity manager.
        // The set that comes back is the recording's own.
        Recording recording = ServiceLookup.lookupService(IRecordingService.class, EServiceType.Local).getRecording(recordingUID);
        if (recording != null) {
            return recording.getMedications();
        }
        return Collections.emptySet();
    }

    /**
     * The caller must have begun a transaction on this manager. The medication must refer to a
     * stored recording, or find yields null and adding to it fails.
     */
    void storeMedicationNoTrans(EntityManager entityManager, Medication medication) {
        Medication managedMedication = entityManager.merge(medication);
        Recording managedRecording = entityManager.find(Recording.class, medication.getRecording().getId());
        managedRecording.addMedication(managedMedication);
    }
}
