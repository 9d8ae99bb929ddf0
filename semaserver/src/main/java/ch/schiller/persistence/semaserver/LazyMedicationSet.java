/*
 * Loads the medications of one recording from the server only when the set is first queried or
 * iterated; until then the inherited set holds just their IDs.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.dto.v1.MedicationDTO;
import ch.schiller.ecg.pdms.model.IUnique;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.persistence.semaserver.rest.MedicationRestService;

import java.util.Set;

/**
 * An intern class for loading the sub-objects by their respective service.
 */
public class LazyMedicationSet extends LazyRemoteSet<Medication> {
   private final MedicationRestService restService = new MedicationRestService();

   public LazyMedicationSet(Recording parent, Set<String> keySet) {
      super(parent, keySet);
   }

   // /////////////////////////////////////////////////////
   // Implements abstract methods of abstract super class
   // /////////////////////////////////////////////////////

   @Override
   protected Medication loadEntity(String uuid) {
      MedicationDTO medicationDTO = restService.getMedication(uuid);

      // Null from the REST call becomes null here, and the superclass then removes that ID without
      // adding anything.
      return medicationDTO != null ? medicationDTO.getMedication() : null;
   }

   @Override
   protected void setParent(Medication object, IUnique parent) {
      // The cast holds because the constructor accepts only a Recording as parent.
      object.setRecording((Recording) parent);
   }
}
