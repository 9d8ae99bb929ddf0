package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.dto.v1.MedicationDTO;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.persistence.semaserver.rest.MedicationRestService;
import ch.schiller.persistence.spi.IMedicationService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class SemaServerMedicationService extends SemaServerAbstractService implements IMedicationService
{

    private final MedicationRestService restService;

    public SemaServerMedicationService()
    {
        restService = new MedicationRestService();
    }

    /**
     * {@inheritDoc }
     * 
     * @param newRecording The recording including Medication that should be
     *                     linked.
     */
    @SuppressWarnings( { "unchecked", "rawTypes" } )
    
    public void updateMedications(Recording newRecording)
    {
        // This is what the server currently holds for this recording, used as the baseline for the
        // comparison below.
        Set<Medication> oldMedications = getMedications(newRecording.getId());
        Set<Medication> newMedications = newRecording.getMedications();

        // iterate over new Medications
        for (Medication newMed : newMedications)
        {
            // contains relies on Medication equality: a match is updated, and anything else is
            // stored as new.
            if (oldMedications.contains(newMed))
            {
                restService.updateMedication(new MedicationDTO(newMed));
            }
            else
            {
                restService.storeMedication(new MedicationDTO(newMed));
            }
        }

        // find defunct ones and delete them
        for (Medication oldMed : oldMedications)
        {
            // Old medications absent from the new set are deleted, after all stores and updates,
            // so the server ends up matching newRecording.
            if (!newMedications.contains(oldMed))
            {
                restService.deleteMedication(oldMed.getId());
            }
        }
    }

    /**
     * {@inheritDoc }
     * 
     * @param medicationUID The id of the Medication.
     * @return The found Medication
     */
    
    public Medication getMedication(String medicationUID)
    {
        MedicationDTO medicationDTO = restService.getMedication(medicationUID);
        if (medicationDTO != null)
        {
            // resolveMedicationDeps takes a collection, so the single DTO is wrapped and the
            // one-element result unpacked.
            return restService.resolveMedicationDeps(Collections.singleton(medicationDTO)).get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * {@inheritDoc }
     * 
     * @param recordingUID The id of the designated Recording
     * @return A <code>HashSet</code> with all Medications that are associated
     *         with <code>recordingUID</code>.
     */
    @SuppressWarnings( { "cast", "unchecked" } )
    
    public Set<Medication> getMedications(String recordingUID)
    {
        Set<MedicationDTO> medicationDTOs = restService.getMedicationSet(recordingUID);
        // Copying into a HashSet collapses medications that are equal.
        return new HashSet<>(restService.resolveMedicationDeps(medicationDTOs));
    }

}
