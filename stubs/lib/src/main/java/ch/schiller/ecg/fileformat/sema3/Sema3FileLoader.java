// Stand-in for the maker's ECG file-format library: reads SEMA3 files (see Sema3Format) with their delta files.
package ch.schiller.ecg.fileformat.sema3;

import ch.schiller.ecg.fileformat.spi.IRecordingFileLoader;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;

public class Sema3FileLoader implements IRecordingFileLoader {

    @Override
    public boolean supports(EFileFormat format, ERecordingType recordingType) {
        return format == EFileFormat.SEMA3;
    }

    @Override
    public <T extends RecordingData> T loadFile(URI file, Class<T> type) throws IOException {
        return Sema3Format.toData(Sema3Format.readCurrent(Paths.get(file)), type);
    }
}
