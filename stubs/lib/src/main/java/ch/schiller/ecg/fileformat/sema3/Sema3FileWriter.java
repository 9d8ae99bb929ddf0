// Stand-in for the maker's ECG file-format library: writes SEMA3 files (see Sema3Format) and their delta files.
package ch.schiller.ecg.fileformat.sema3;

import ch.schiller.ecg.fileformat.spi.IRecordingFileWriter;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class Sema3FileWriter implements IRecordingFileWriter {

    @Override
    public boolean supports(EFileFormat format, ERecordingType recordingType) {
        return format == EFileFormat.SEMA3;
    }

    @Override
    public String buildFileName(RecordingData recordingData) {
        return Sema3Format.buildFileName(recordingData.getRecordingType());
    }

    @Override
    public void storeFile(URI file, RecordingData recordingData) throws IOException {
        Sema3Format.writeZip(Paths.get(file), Map.of(Sema3Format.RECORDING_ENTRY,
                Sema3Format.toBytes(Sema3Format.toProperties(recordingData))));
    }

    @Override
    public boolean areDeltaFilesSupported() {
        return true;
    }

    @Override
    public void storeDeltaFile(URI baseFile, URI deltaFile, RecordingData recordingData) throws IOException {
        final Properties current = Sema3Format.readCurrent(Paths.get(baseFile));
        final Properties next = Sema3Format.toProperties(recordingData);
        final Properties delta = new Properties();
        for (String key : next.stringPropertyNames()) {
            if (!Objects.equals(next.getProperty(key), current.getProperty(key))) {
                delta.setProperty(key, next.getProperty(key));
            }
        }
        for (String key : current.stringPropertyNames()) {
            if (!next.containsKey(key)) {
                delta.setProperty(Sema3Format.REMOVED + key, "");
            }
        }
        try (OutputStream out = Files.newOutputStream(Paths.get(deltaFile))) {
            delta.store(out, null);
        }
    }
}
