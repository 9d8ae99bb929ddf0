// Stand-in for the maker's ECG data model DTO library: a recording's changed state with its rewritten file and new interpretation, both optional.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordingStateItemDTO {

    private Recording recording;
    private RecordingFile recordingFile;
    private Interpretation interpretation;

    public RecordingStateItemDTO() {
    }

    public RecordingStateItemDTO(Recording recording, RecordingFile recordingFile, Interpretation interpretation) {
        this.recording = recording;
        this.recordingFile = recordingFile;
        this.interpretation = interpretation;
    }

    public Recording getRecording() {
        return recording;
    }

    public Interpretation getInterpretation() {
        return interpretation;
    }
}
