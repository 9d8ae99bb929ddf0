/*
 * Lazily loads the recordings of one visit: the inherited set holds their IDs until first read,
 * then fetches each recording over REST and sets its visit to the owning parent.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.dto.v1.RecordingDTO;
import ch.schiller.ecg.pdms.model.IUnique;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.semaserver.rest.RecordingRestService;

import java.util.Set;

/**
 * An intern class for loading the sub-objects by their respective service.
 */
public class LazyRecordingSet extends LazyRemoteSet<Recording> {
   private final RecordingRestService restService = new RecordingRestService();

   public LazyRecordingSet(Visit parent, Set<String> keySet) {
      super(parent, keySet);
   }

   // /////////////////////////////////////////////////////
   // Implements abstract methods of abstract super class
   // /////////////////////////////////////////////////////

   @Override
   protected Recording loadEntity(String uuid) {
      RecordingDTO recordingDTO = restService.getRecording(uuid);

      // The recording is built by the REST service's extractRecording rather than a DTO getter; a
      // null DTO gives null and the superclass drops that ID.
      return recordingDTO != null ? restService.extractRecording(recordingDTO) : null;
   }

   @Override
   protected void setParent(Recording object, IUnique parent) {
      object.setVisit((Visit) parent);
   }
}
