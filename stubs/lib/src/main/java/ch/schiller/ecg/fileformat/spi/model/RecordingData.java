// Stand-in for the maker's ECG file-format library: a recording with its ECG data (named values).
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;

import java.util.Map;
import java.util.TreeMap;

public class RecordingData {

    private Recording recording;
    private final Map<String, String> values = new TreeMap<>();

    public RecordingData() {
    }

    public RecordingData(Recording recording) {
        this.recording = recording;
    }

    public Recording getRecording() {
        return recording;
    }

    public void setRecording(Recording recording) {
        this.recording = recording;
    }

    public ERecordingType getRecordingType() {
        return recording == null ? null : recording.getRecordingType();
    }

    /** The ECG data of the recording, by name (leads, measurements...). */
    public Map<String, String> getValues() {
        return values;
    }
}
