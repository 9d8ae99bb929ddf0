/*
 * Asks the server to export one recording and reports whether the server took the request. A
 * conflict answer is kept apart from real failures.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;

import lombok.extern.slf4j.Slf4j;

import static ch.schiller.semaserver.util.EServerInterfaceType.Private;
import static java.lang.String.format;

@Slf4j
public class ServerExportRestService implements IRestService {
    static final String RESOURCE_VERSION = "v1";
    static final String RESOURCE_EXPORT = "export";

    /**
     * POSTs an empty (null) body to export/<uuid> at v1. Success gives true and status 409 gives
     * false. Any other status is raised as a PersistenceException, so a false result never stands
     * for an error.
     */
    public boolean exportRecording(final String recordingUUID) {
        log.debug("REST: Export recording by uuid {}", recordingUUID);
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            final String resource = RESOURCE_EXPORT + "/" + recordingUUID;
            serverConnection.postData(Private, resource, RESOURCE_VERSION, null);
            return true;
        } catch (final WebServiceException ex) {
            // 409 (conflict) means the export is not done, without failing
            if (ex.getStatusCode() != 409) {
                throw new PersistenceException(format("Export for recording %s failed", recordingUUID), ex);
            } else {
                return false;
            }
        }
    }
}
