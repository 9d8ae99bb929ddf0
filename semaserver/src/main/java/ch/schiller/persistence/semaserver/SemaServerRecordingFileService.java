/*
 * Asks the server, via the REST service, whether its stored copy of a recording file is valid,
 * identifying the file only by its ID and returning the server's boolean answer.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.semaserver.rest.RecordingFileRestService;
import ch.schiller.persistence.spi.IRecordingFileService;

public final class SemaServerRecordingFileService extends SemaServerAbstractService implements IRecordingFileService
{

    private final RecordingFileRestService restService;

    public SemaServerRecordingFileService()
    {
        restService = new RecordingFileRestService();
    }

    @Override
    public boolean isServerRecordingFileValid(RecordingFile recordingFile)
    {
        return restService.isServerRecordingFileValid(recordingFile.getId());
    }
}
