/*
 * Holds, releases and force-releases a lock on a recording over the private REST interface at
 * version v1, all by PUT to lock/{recordingUid}/{action}. Holding sends a RecordingLockDTO for the
 * user and device and returns the lock carried by the recording the server sends back. Releasing
 * sends the same kind of DTO and reports true on success. A 409 makes both release methods return
 * false. A 404 does so only for the normal release. Other failures become PersistenceException.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.ecg.pdms.dto.v1.RecordingDTO;
import ch.schiller.ecg.pdms.dto.v1.RecordingLockDTO;
import ch.schiller.ecg.pdms.model.RecordingLock;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingLockRestService implements IRestService {

    static final String RESOURCE_VERSION = "v1";
    static final String RESOURCE_LOCK = "lock";
    static final String RESOURCE_HOLD = "hold";
    static final String RESOURCE_RELEASE = "release";
    static final String RESOURCE_FORCEDRELEASE = "forcedrelease";

    private static final Logger LOG = LoggerFactory.getLogger(RecordingLockRestService.class);

    public RecordingLockRestService() {
    }

    public RecordingLock lockRecording(final String recordingUID, final String user, final String deviceId) {
        LOG.debug("REST: Lock recording by uuid {}", recordingUID);
        final RecordingLock lock;
        try {
            // The body names only the user and device; the recording is named by the path.
            final RecordingLockDTO lockDTO = new RecordingLockDTO(new RecordingLock(user, deviceId));
            final RecordingDTO recordingDTO = ServerConnectionUtil.getServerConnection().putData(EServerInterfaceType.Private,
                    RESOURCE_LOCK + "/" + recordingUID + "/" + RESOURCE_HOLD, RESOURCE_VERSION, lockDTO, RecordingDTO.class);
            // The lock returned is the one in the server's recording, not the one just built for
            // the request.
            lock = recordingDTO.getRecording().getLock();
        } catch(final WebServiceException ex) {
            rethrowIfNot404(String.format("Lock recording %s for user %s and device %s failed", recordingUID, user, deviceId), ex);
            // Reached only when rethrowIfNot404 returns, so the caller gets null instead of a
            // lock.
            return null;
        }
        return lock;
    }

    public boolean unlockRecording(final String recordingUID, final String user, final String deviceId) {
        LOG.debug("REST: Unlock recording by uuid {}", recordingUID);
        try {
            final RecordingLockDTO unlockDTO = new RecordingLockDTO(new RecordingLock(user, deviceId));
            ServerConnectionUtil.getServerConnection().putData(EServerInterfaceType.Private, RESOURCE_LOCK + "/" + recordingUID + "/" + RESOURCE_RELEASE,
                    RESOURCE_VERSION, unlockDTO);
            return true;
        } catch(final WebServiceException ex) {
            // Conflict and not found both end as false; any other status is wrapped and thrown.
            if(ex.getStatusCode() == 409 || ex.getStatusCode() == 404) {
                return false;
            }
            throw new PersistenceException(String.format("Unlock recording %s for user %s and device %s failed", recordingUID, user, deviceId), ex);
        }

    }

    public boolean forceUnlockRecording(final String recordingUID) {
        LOG.debug("REST: Forced unlock recording by uuid {}", recordingUID);
        try {
            // do not need any body here
            ServerConnectionUtil.getServerConnection().putData(EServerInterfaceType.Private,
                    RESOURCE_LOCK + "/" + recordingUID + "/" + RESOURCE_FORCEDRELEASE, RESOURCE_VERSION, null);
            // Reached only when the PUT raises no WebServiceException.
            return true;
        } catch(final WebServiceException ex) {
            // Only a 409 returns false here; a 404 is wrapped and thrown, unlike in
            // unlockRecording.
            if(ex.getStatusCode() == 409) {
                return false;
            }
            throw new PersistenceException(String.format("Forced unlock for recording %s failed", recordingUID), ex);
        }
    }
}
