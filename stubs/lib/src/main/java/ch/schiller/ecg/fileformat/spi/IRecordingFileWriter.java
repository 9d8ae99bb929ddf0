// Stand-in for the maker's ECG file-format library: writes recording data as a file of one format.
package ch.schiller.ecg.fileformat.spi;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;

import java.io.IOException;
import java.net.URI;

public interface IRecordingFileWriter {

    boolean supports(EFileFormat format, ERecordingType recordingType);

    String buildFileName(RecordingData recordingData);

    void storeFile(URI file, RecordingData recordingData) throws IOException;

    boolean areDeltaFilesSupported();

    /** Writes to deltaFile what recordingData changes against baseFile (with its earlier delta files). */
    void storeDeltaFile(URI baseFile, URI deltaFile, RecordingData recordingData) throws IOException;
}
