/*
 * Lazily loads a patient's visits: when the set is first read, each stored ID is fetched through
 * VisitRestService and the resulting visit is given the patient as its parent.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.dto.v1.VisitDTO;
import ch.schiller.ecg.pdms.model.IUnique;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.semaserver.rest.VisitRestService;

import java.util.Set;

/**
 * An intern class for loading the sub-objects by their respective service.
 */
public class LazyVisitSet extends LazyRemoteSet<Visit> {
   private final VisitRestService visitRestService = new VisitRestService();

   public LazyVisitSet(Patient parent, Set<String> keySet) {
      super(parent, keySet);
   }

   // /////////////////////////////////////////////////////
   // Implements abstract methods of abstract super class
   // /////////////////////////////////////////////////////

   @Override
   protected Visit loadEntity(String uuid) {
      VisitDTO visitDTO = visitRestService.getVisit(uuid);
      // Conversion goes through extractVisit rather than a DTO getter; when no DTO comes back the
      // result is null and the superclass drops the ID.
      return visitDTO != null ? visitRestService.extractVisit(visitDTO) : null;
   }

   @Override
   protected void setParent(Visit object, IUnique parent) {
      object.setPatient((Patient) parent);
   }
}
