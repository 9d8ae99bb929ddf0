/*
 * Posts an audit message as an AuditMessageDTO to the server's private v1 audit resource. Any
 * WebServiceException is turned into a PersistenceException.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.ecg.pdms.dto.v1.AuditMessageDTO;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores audit messages on the server.
 */
public class AuditMessageRestService implements IRestService {

    static final String RESOURCE_VERSION = "v1";
    static final String RESOURCE_AUDIT = "audit";

    private static final Logger LOG = LoggerFactory.getLogger(AuditMessageRestService.class);

    public void storeAuditMessage(AuditMessage auditMessage) {
        // auditMessage must be non-null, because its id is read for logging before the request is
        // made.
        LOG.debug("REST: Store audit message {}", auditMessage.getId());

        try {
            // Unlike the read services, no 404 is tolerated: every WebServiceException fails the
            // store, whatever its status.
            ServerConnectionUtil.getServerConnection().postData(EServerInterfaceType.Private, RESOURCE_AUDIT, RESOURCE_VERSION, new AuditMessageDTO(auditMessage));
        }
        catch (WebServiceException ex) {
            throw new PersistenceException("Store audit message failed", ex);
        }
    }
}
