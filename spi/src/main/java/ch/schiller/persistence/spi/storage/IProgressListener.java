package ch.schiller.persistence.spi.storage;

import java.util.EventListener;

/**
 * Interface to listener on progress events. This interface is used by
 * {@link IStorageManager#getFileForRead(ch.schiller.ecg.pdms.model.RecordingFile, IProgressListener) }.
 *
 */
@FunctionalInterface
public interface IProgressListener extends EventListener
{
    /**
     * Invoked synchronously on the reading thread for each event, so it should return quickly.
     */
    void progressUpdate(ProgressEvent progressEvent);
}
