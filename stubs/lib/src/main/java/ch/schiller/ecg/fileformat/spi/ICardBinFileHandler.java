// Stand-in for the maker's ECG file-format library: reads the recordings of a cardbin file.
package ch.schiller.ecg.fileformat.spi;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface ICardBinFileHandler {

    /** Each entry is a RescueData; short recordings are left out when skipShortRecordings is set. */
    <T extends RecordingData> List<T> loadFile(Path file, boolean skipShortRecordings) throws IOException;
}
