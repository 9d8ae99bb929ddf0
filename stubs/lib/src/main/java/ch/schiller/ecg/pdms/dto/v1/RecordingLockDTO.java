// Stand-in for the maker's ECG data model DTO library: who holds or releases a recording's lock.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.RecordingLock;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordingLockDTO {

    private RecordingLock recordingLock;

    public RecordingLockDTO() {
    }

    public RecordingLockDTO(RecordingLock recordingLock) {
        this.recordingLock = recordingLock;
    }

    public RecordingLock getRecordingLock() {
        return recordingLock;
    }
}
