package ch.schiller.persistence.spi.storage;

import ch.schiller.commons.service.ISchillerService;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.Visit;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contract for local recording file storage, imports, exports and deletion. In
 * AbstractStorageManager, getLocalStoragePath(RecordingFile) never creates directories, so the
 * returned path may not exist yet.
 */
public interface IStorageManager extends ISchillerService
{
    /**
     * Return a path to a recording FILE. If the FILE already exists the FILE's path is directly returned, otherwise
     * the FILE will be loaded from the CONNECTOR.<br>
     * The returned Future provides information about the loading-process and the FILE. If other progress events
     * should be processed during loading, an optional <tt>progressListener</tt> may be added.
     *
     * @param recordingFile the recording file
     * @param progressListener the progressListener (may be <tt>null</tt>)
     * @return a Future with a reference to the path (which could be converted with <tt>path.toAbsolutePath()</tt> to an
     *         absolute path.<br>
     * Note: the future will contain all exception that are thrown during reading from the CONNECTOR.
     */
    Future<Path> getFileForRead(RecordingFile recordingFile, IProgressListener progressListener);

    /**
     * Get the path to the localised recording FILE.
     *
     * @param recordingFile a recording file (not null)
     * @return the path to the local storage, if no FILE exists this method returns the absolute path where the FILE
     * should be stored.
     */
    Path getLocalStoragePath(final RecordingFile recordingFile);

    /**
     * Import Recording data into local persistence (SQLite and local file).
     *
     * @param recording the recording (not null)
     * @param file the importFile (not null)
     * @return the recording type that has been imported
     * @throws IOException if the importFile could not be read
     */
    ERecordingType importRecording(Recording recording, Path file) throws IOException;

    /**
     * Import a recording from a cardbin file into the local storage of sema.
     *
     * @param file the import FILE (not null)
     * @param parentPatient the recordings parent patient
     * @param parentVisit the recordings parent visit
     * @param skipShortRecordings if short recordings should be skipped (true) or imported (false)
     * @return A list with all imported recordings types
     * @throws IOException any io error during reading import-file
     */
    List<ERecordingType> importCardbin(final Path file, final Patient parentPatient, final Visit parentVisit,
            final boolean skipShortRecordings) throws IOException;

    /**
     * Export a Recording as Sema file format
     *
     * @param recording the recording that should be exported
     * @param path the file location
     * @throws IOException in case of I/O errors during reading/writing of files or exporting the data
     */
    void exportRecordingAsSema3(Recording recording, Path path) throws IOException;

    /**
     * Export a Recording as DICOM-File.
     *
     * @param recording the applicable recording (not null)
     * @param dataToAdd consumer of the recording data
     * @param outputFile the output File (not null)
     * @throws java.io.IOException in case of I/O errors during reading/writing of files or exporting the data
     */
    void exportRecordingAsDicom(Recording recording, Consumer<RecordingData> dataToAdd, Path outputFile)
            throws IOException;

    /**
     * Export a Recording as AECG-File.
     *
     * @param recording the applicable recording (not null)
     * @param dataToAdd consumer of the recording data
     * @param outputFile the output File (not null)
     * @throws java.io.IOException in case of I/O errors during reading/writing of files or exporting the data
     */
    void exportRecordingAsAecg(Recording recording, Consumer<RecordingData> dataToAdd, Path outputFile)
            throws IOException;

    /**
     * In AbstractStorageManager this deletes the file and its manifest and tolerates an already
     * missing file. It also prunes hash directories left empty and reports I/O errors as
     * StorageException.
     */
    void deleteFile(RecordingFile recFile);

    void clearLocalData();

    boolean isSemaFileImportAllowed();

    RecordingFile createRecordingFile(RecordingData recordingData) throws IOException;

    void updateRecordingFile(RecordingFile recordingFile, RecordingData recordingData) throws IOException;

    boolean shouldDownloadFile(RecordingFile recordingFile);

    Path createDeltaFile(RecordingFile recordingFile, RecordingData recordingData) throws IOException;

    void storeRecording(Recording recording, RecordingFile recordingFile) throws IOException;

    void updateRecording(@Nonnull Recording recording, @Nullable Path deltaFilePath, @Nullable Interpretation interpretation)
            throws IOException;
}
