// Stand-in for the maker's ECG file-format library: reads recording data from a file of one format.
package ch.schiller.ecg.fileformat.spi;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;

import java.io.IOException;
import java.net.URI;

public interface IRecordingFileLoader {

    boolean supports(EFileFormat format, ERecordingType recordingType);

    <T extends RecordingData> T loadFile(URI file, Class<T> type) throws IOException;
}
