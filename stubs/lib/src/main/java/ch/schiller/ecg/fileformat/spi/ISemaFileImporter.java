// Stand-in for the maker's ECG file-format library: splits a report file into recording, reference and PDF files.
package ch.schiller.ecg.fileformat.spi;

import ch.schiller.ecg.fileformat.spi.model.Report;
import ch.schiller.ecg.pdms.model.ERecordingType;

import java.io.IOException;
import java.net.URI;

public interface ISemaFileImporter {

    /** Moves the attached reference and PDF files out of the file (beside it) and returns them with the recording. */
    Report removeReportData(URI file, ERecordingType recordingType) throws IOException;
}
