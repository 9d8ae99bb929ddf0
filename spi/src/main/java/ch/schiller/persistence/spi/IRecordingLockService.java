/*
 * Locks a recording for a client by uid and MD5, unlocks it with lock ID and client, or
 * force-unlocks by uid.
 */
package ch.schiller.persistence.spi;

import ch.schiller.ecg.pdms.model.RecordingLock;

public interface IRecordingLockService {

    RecordingLock lockRecording(String recordingUid, String recordingMD5, String clientId);

    boolean unlockRecording(String recordingUid, String lockId, String clientId);

    boolean forceUnlockRecording(String recordingUid);

}
