/*
 * Audit messages go to a remote REST service created with each instance, and only storing is
 * forwarded to it, while deleting, like listing, throws UnsupportedOperationException.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.persistence.semaserver.rest.AuditMessageRestService;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.criteria.Query;

import java.util.List;

/**
 * Only storing is supported remotely; listing throws.
 */
public final class SemaServerAuditMessageService extends SemaServerAbstractService implements IAuditMessageService
{

    /**
     * Created once in the constructor and used only by storeAuditMessage.
     */
    private final AuditMessageRestService restService;

    public SemaServerAuditMessageService()
    {
        restService = new AuditMessageRestService();
    }

    @Override
    public void storeAuditMessage(AuditMessage auditMessage)
    {
        // The message is passed on unchanged, with no local checks first.
        restService.storeAuditMessage(auditMessage);
    }

    public List<AuditMessage> getAuditMessageList(Query<AuditMessage> query)
    {
        // Querying audit messages is not offered by this remote service, so callers get
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteAuditMessage(AuditMessage message)
    {
        // Deleting is refused like listing, so no message can be removed through this service.
        throw new UnsupportedOperationException();
    }
}
