// Stand-in for the maker's ECG file-format library: the data of one DICOM export.
package ch.schiller.ecg.fileformat.dicom;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;

public class DicomContext {

    private final RecordingData recordingData;

    public DicomContext(RecordingData recordingData) {
        this.recordingData = recordingData;
    }

    public RecordingData getRecordingData() {
        return recordingData;
    }
}
