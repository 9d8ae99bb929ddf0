/*
 * Persistence contract for audit messages: store one, list those matching a Query, and delete a
 * given message.
 */
package ch.schiller.persistence.spi;

import ch.schiller.commons.service.ISchillerService;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.persistence.spi.criteria.Query;

import java.util.List;

public interface IAuditMessageService extends ISchillerService {

    void storeAuditMessage(AuditMessage msg);

    List<AuditMessage> getAuditMessageList(Query<AuditMessage> query);

    void deleteAuditMessage(AuditMessage message);
}
