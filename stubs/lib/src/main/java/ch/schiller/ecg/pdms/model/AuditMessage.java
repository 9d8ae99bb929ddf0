// Stand-in for the maker's ECG data model library: an entry of the audit trail (table AuditMessage).
package ch.schiller.ecg.pdms.model;

import java.time.ZonedDateTime;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@XmlRootElement
public class AuditMessage extends UniqueEntity {

    @Enumerated(EnumType.STRING)
    private EMessageLevel level;
    /** What was done, e.g. "ImportRecording". */
    private String action;
    /** UUID of the patient, visit or recording concerned. */
    private String objectUid;
    private ZonedDateTime messageTime;

    public AuditMessage() {
    }

    public AuditMessage(EMessageLevel level, String action, String objectUid) {
        this.level = level;
        this.action = action;
        this.objectUid = objectUid;
        this.messageTime = ZonedDateTime.now();
    }

    public String getAction() {
        return action;
    }
}
