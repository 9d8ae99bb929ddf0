/*
 * Fetches the files of one recording over REST on the first read of the set, one request per
 * stored ID, and links each fetched file to that recording through setParent.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.dto.v1.RecordingFileDTO;
import ch.schiller.ecg.pdms.model.IUnique;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.semaserver.rest.RecordingFileRestService;

import java.util.Set;

/**
 * An intern class for loading the sub-objects by their respective service.
 */
public class LazyRecordingFileSet extends LazyRemoteSet<RecordingFile> {
   private final RecordingFileRestService restService = new RecordingFileRestService();

   public LazyRecordingFileSet(Recording parent, Set<String> keySet) {
      super(parent, keySet);
   }

   // /////////////////////////////////////////////////////
   // Implements abstract methods of abstract super class
   // /////////////////////////////////////////////////////

   @Override
   protected RecordingFile loadEntity(String uuid) {
      RecordingFileDTO recordingFileDTO = restService.getRecordingFile(uuid);

      // A null DTO returns null so the superclass discards the ID; otherwise the file is taken
      // straight out of the DTO.
      return recordingFileDTO != null ? recordingFileDTO.getRecordingFile() : null;
   }

   @Override
   protected void setParent(RecordingFile object, IUnique parent) {
      object.setRecording((Recording) parent);
   }
}
