// Stand-in for the maker's ECG data model DTO library: a list of recordings.
package ch.schiller.ecg.pdms.dto.v1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordinglistDTO {

    private List<RecordingDTO> recordinglist = new ArrayList<>();

    public RecordinglistDTO() {
    }

    public RecordinglistDTO(List<RecordingDTO> recordinglist) {
        this.recordinglist = recordinglist;
    }

    public List<RecordingDTO> getRecordinglist() {
        return recordinglist;
    }
}
