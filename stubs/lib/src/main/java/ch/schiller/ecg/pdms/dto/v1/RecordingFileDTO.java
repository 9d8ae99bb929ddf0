// Stand-in for the maker's ECG data model DTO library: one recording file with the uid of its recording.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.RecordingFile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordingFileDTO {

    private RecordingFile recordingFile;
    private String parentUid;

    public RecordingFileDTO() {
    }

    public RecordingFileDTO(RecordingFile recordingFile) {
        this.recordingFile = recordingFile;
        this.parentUid = recordingFile.getRecording() == null ? null : recordingFile.getRecording().getId();
    }

    public RecordingFile getRecordingFile() {
        return recordingFile;
    }

    public String getParentUid() {
        return parentUid;
    }
}
