// Stand-in for the maker's ECG data model DTO library: one audit message.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.AuditMessage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AuditMessageDTO {

    private AuditMessage auditMessage;

    public AuditMessageDTO() {
    }

    public AuditMessageDTO(AuditMessage auditMessage) {
        this.auditMessage = auditMessage;
    }

    public AuditMessage getAuditMessage() {
        return auditMessage;
    }
}
