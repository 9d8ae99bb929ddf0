// Stand-in for the maker's ECG file-format library: writes a recording into a folder as a DICOM file of its own
// simple form (a "DICM" line, then the recording's data as properties).
package ch.schiller.ecg.fileformat.dicom;

import ch.schiller.ecg.fileformat.dicom.exception.DicomException;
import ch.schiller.ecg.fileformat.sema3.Sema3Format;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class DicomHandler {

    public void saveRecordingToFolder(DicomContext context, Path folder) throws DicomException {
        final Path file = folder.resolve(UUID.randomUUID() + ".dcm");
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write("DICM\n".getBytes(StandardCharsets.US_ASCII));
            Sema3Format.toProperties(context.getRecordingData()).store(out, null);
        } catch (IOException ex) {
            throw new DicomException("Cannot write DICOM file " + file, ex);
        }
    }
}
