/*
 * A single check of whether a RecordingFile is valid as held on the server.
 */
package ch.schiller.persistence.spi;

import ch.schiller.commons.service.ISchillerService;
import ch.schiller.ecg.pdms.model.RecordingFile;

public interface IRecordingFileService extends ISchillerService {

    boolean isServerRecordingFileValid(RecordingFile recordingFile);
}
