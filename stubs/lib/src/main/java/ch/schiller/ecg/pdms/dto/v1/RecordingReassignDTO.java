// Stand-in for the maker's ECG data model DTO library: a recording moved to another visit and work item.
package ch.schiller.ecg.pdms.dto.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordingReassignDTO {

    private String recordingUUid;
    private String targetVisitUUid;
    private Long targetWorkitemJobId;

    public RecordingReassignDTO() {
    }

    public RecordingReassignDTO(String recordingUUid, String targetVisitUUid, Long targetWorkitemJobId) {
        this.recordingUUid = recordingUUid;
        this.targetVisitUUid = targetVisitUUid;
        this.targetWorkitemJobId = targetWorkitemJobId;
    }

    public String getRecordingUUid() {
        return recordingUUid;
    }

    public String getTargetVisitUUid() {
        return targetVisitUUid;
    }

    public Long getTargetWorkitemJobId() {
        return targetWorkitemJobId;
    }
}
