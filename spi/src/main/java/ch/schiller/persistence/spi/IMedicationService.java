package ch.schiller.persistence.spi;

import ch.schiller.commons.service.ISchillerService;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Recording;

import java.util.Set;

/**
 * Medications are looked up one by uid, or as a set by recording uid.
 */
public interface IMedicationService extends ISchillerService {

    void updateMedications(Recording recording);

    Medication getMedication(String uid);

    Set<Medication> getMedications(String recordingUid);
}
