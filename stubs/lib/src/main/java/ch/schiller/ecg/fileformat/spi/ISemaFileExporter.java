// Stand-in for the maker's ECG file-format library: writes a report file (recording with reference and PDF files).
package ch.schiller.ecg.fileformat.spi;

import ch.schiller.ecg.fileformat.spi.model.Report;
import ch.schiller.ecg.pdms.model.ERecordingType;

import java.io.IOException;
import java.net.URI;

public interface ISemaFileExporter {

    String buildFileName(ERecordingType recordingType);

    /** Adds the report's files to an existing SEMA3 file, or writes a new file from the report's recording. */
    void exportFile(URI file, Report report) throws IOException;
}
