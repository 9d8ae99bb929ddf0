/*
 * Supplies a recording's interpretations lazily: the inherited set keeps only their IDs until it
 * is first read, then calls loadEntity for each remaining ID and setParent for each entity that
 * comes back.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.dto.v1.InterpretationDTO;
import ch.schiller.ecg.pdms.model.IUnique;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.persistence.semaserver.rest.InterpretationRestService;

import java.util.Set;

/**
 * An intern class for loading the sub-objects by their respective service.
 */
public class LazyInterpretationSet extends LazyRemoteSet<Interpretation> {
   private final InterpretationRestService restService = new InterpretationRestService();

   public LazyInterpretationSet(Recording parent, Set<String> keySet) {
      super(parent, keySet);
   }

   // /////////////////////////////////////////////////////
   // Implements abstract methods of abstract super class
   // /////////////////////////////////////////////////////

   @Override
   protected Interpretation loadEntity(String uuid) {
      InterpretationDTO interpretationDTO = restService.getInterpretation(uuid);
      // A missing DTO yields null, which makes the superclass drop that ID without adding an
      // element, so the set's size shrinks by one.
      return interpretationDTO != null ? interpretationDTO.getInterpretation() : null;
   }

   @Override
   protected void setParent(Interpretation object, IUnique parent) {
      object.setRecording((Recording) parent);
   }
}
