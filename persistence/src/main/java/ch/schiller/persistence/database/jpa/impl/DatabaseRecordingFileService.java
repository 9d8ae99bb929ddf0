/*
 * Removes recording files both from local storage and from the database, inside a transaction
 * supplied by the caller.
 */
package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.spi.IRecordingFileService;
import ch.schiller.persistence.spi.storage.IStorageManager;
import ch.schiller.persistence.storage.LocalStorageManager;

import javax.persistence.EntityManager;

public final class DatabaseRecordingFileService extends AbstractDatabaseService implements IRecordingFileService {

    /**
     * The storage used for the file content. Each service instance creates its own.
     */
    private final IStorageManager localStorageManager = new LocalStorageManager();

    @Override
    public boolean isServerRecordingFileValid(RecordingFile recordingFile) {
        // Every recording file is reported valid, without being examined.
        return true;
    }

    void deleteRecordingFileNoTrans(EntityManager entityManager, RecordingFile recordingFile) {
        RecordingFile managedRecordingFile = entityManager.find(RecordingFile.class, recordingFile.getId());
        if (managedRecordingFile != null) {
            // The file content is deleted before the entity. If that deletion throws, the row
            // stays. Storage receives the caller's object, not the managed one.
            localStorageManager.deleteFile(recordingFile);
            entityManager.remove(managedRecordingFile);
        }
    }
}
