/*
 * Locks, unlocks or force-unlocks a recording on the server by delegating each call to
 * RecordingLockRestService. Locking and normal unlocking pass the recording ID, user and device
 * ID, while force-unlock takes only the recording ID. Unlike the other remote services here, it
 * does not extend SemaServerAbstractService.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.model.RecordingLock;
import ch.schiller.persistence.semaserver.rest.RecordingLockRestService;
import ch.schiller.persistence.spi.IRecordingLockService;

public final class SemaServerRecordingLockService implements IRecordingLockService {

    private final RecordingLockRestService restService;

    public SemaServerRecordingLockService() {
        restService = new RecordingLockRestService();
    }

    public RecordingLock lockRecording(String recordingUID, String user, String deviceId) {
        return restService.lockRecording(recordingUID, user, deviceId);
    }

    public boolean unlockRecording(String recordingUID, String user, String deviceId) {
        return restService.unlockRecording(recordingUID, user, deviceId);
    }

    public boolean forceUnlockRecording(String recordingUID) {
        return restService.forceUnlockRecording(recordingUID);
    }
}
