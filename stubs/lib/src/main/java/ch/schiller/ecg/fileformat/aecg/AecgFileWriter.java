// Stand-in for the maker's ECG file-format library: writes a recording as an aECG file of its own simple XML form
// (the recording's data as XML properties).
package ch.schiller.ecg.fileformat.aecg;

import ch.schiller.ecg.fileformat.sema3.Sema3Format;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

public class AecgFileWriter {

    public String buildFileName(RecordingData recordingData) {
        return UUID.randomUUID() + ".xml";
    }

    public void storeFile(URI file, RecordingData recordingData) throws IOException {
        try (OutputStream out = Files.newOutputStream(Paths.get(file))) {
            Sema3Format.toProperties(recordingData).storeToXML(out, "aECG");
        }
    }
}
