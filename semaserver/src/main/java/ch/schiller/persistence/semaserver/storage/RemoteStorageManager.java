package ch.schiller.persistence.semaserver.storage;

import ch.schiller.commons.concurrent.NamedThreadFactory;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.fileformat.spi.ICardBinFileHandler;
import ch.schiller.ecg.fileformat.spi.IRecordingFileWriter;
import ch.schiller.ecg.fileformat.spi.RecordingFileHelper;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.ecg.pdms.dto.v1.RecordingStateItemDTO;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.semaserver.rest.MaintenanceRestService;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.IRecordingFileService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.persistence.spi.storage.AbstractStorageManager;
import ch.schiller.persistence.spi.storage.IProgressListener;
import ch.schiller.persistence.spi.storage.IStorageManager;
import ch.schiller.persistence.spi.storage.LocalFileFuture;
import ch.schiller.persistence.spi.storage.StorageException;
import ch.schiller.persistence.spi.storage.manifest.ManifestHelper;
import ch.schiller.persistence.spi.storage.manifest.ManifestObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation to cope with the server storage.
 */
public final class RemoteStorageManager extends AbstractStorageManager {

    /** Name of the resource that is called by the client for accessing files on the server. */
    public static final String RESOURCE_STORAGE = "storage";
    /** Version of the resource to call for data exchange between server and client. */
    public static final String RESOURCE_VERSION = "v4";

    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(RemoteStorageManager.class);

    /** Name part used for delta file names. */
    private static final String RESOURCE_DELTA = "delta";

    /** Threads for the download callable. */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("remote-storage-mgr", true));

    @Override
    public EServiceType getServiceType() {
        return EServiceType.Remote;
    }

    /**
     * The given recording file will be downloaded if no file exist on the local client.
     * @param recordingFile The recording file to get the file from.
     * @param progressListener The progress listener to track download progress.
     * @return A future task for the download of the file or a future where get() returns the files directly as the
     * file is already locally accessible.
     */
    @Override
    public Future<Path> getFileForRead(final RecordingFile recordingFile,
            final IProgressListener progressListener) {
        // Find the expected file
        if (shouldDownloadFile(recordingFile)) {
            // startDownload can throw StorageException right here, before any future exists, when
            // the server copy is not valid.
            return startDownload(recordingFile, progressListener);
        } else {
            // The local copy is current, so the future completes at once with the stored path.
            return new LocalFileFuture(getLocalStoragePath(recordingFile.getFilename(), false));
        }
    }

    @Override
    public boolean shouldDownloadFile(final RecordingFile recordingFile) {
        Path localFile = getLocalStoragePath(recordingFile.getFilename(), false);

        // A missing local file always means a download.
        if (Files.notExists(localFile)) {
            return true;
        }

        // Check the files hash
        ManifestObject manifest = null;
        try {
            // DownloadCallable writes the manifest only after a successful hash check. A file
            // without one, for example left by an interrupted download, is fetched again.
            manifest = ManifestHelper.getManifest(localFile);
            if (manifest == null) {
                LOG.warn("File data for {} are inconsistent: Manifest file is missing",
                        localFile.getFileName());

                // download new file
                return true;
            }
        } catch (IOException ex) {
            // A manifest that cannot be read does not trigger a new download. The error goes up to
            // the caller.
            throw new StorageException("Error while reading manifest file for " + localFile.getFileName(), ex);
        }

        // Any difference from the server hash counts as outdated, including a null on either side.
        return !Objects.equals(manifest.getFilehash(), recordingFile.getFilehash());
    }

    @Override
    public RecordingFile createRecordingFile(final RecordingData recordingData) throws IOException {
        IRecordingFileWriter fileWriter = RecordingFileHelper.lookupFileWriter(
                EFileFormat.SEMA3, recordingData.getRecordingType());
        // The name comes from the SEMA3 writer for this recording type, so the stored file always
        // uses the SEMA3 format.
        String fileName = fileWriter.buildFileName(recordingData);

        RecordingFile generatedFile = new RecordingFile();
        generatedFile.setFilename(fileName);
        generatedFile.setFiletype(EFileFormat.SEMA3);

        return storeRecordingFile(generatedFile, recordingData);
    }

    @Override
    public Path createDeltaFile(final RecordingFile recordingFile, final RecordingData recordingData)
            throws IOException {
        Path localStoragePath = getLocalStoragePath(recordingFile.getFilename(), false);
        // A delta is written against the existing local base file, so that file must be present.
        if (Files.notExists(localStoragePath)) {
            throw new IOException("Recording file does not exist: " + localStoragePath);
        }

        IRecordingFileWriter fileWriter = RecordingFileHelper.lookupFileWriter(
                recordingFile.getFiletype(), recordingData.getRecordingType());
        if (fileWriter.areDeltaFilesSupported()) {
            Path deltaFilePath;
            int index = 1;
            // The first free numbered name is chosen. If "r.delta1" and "r.delta2" exist, the loop
            // stops at "r.delta3".
            do {
                deltaFilePath = localStoragePath.getParent().resolve(localStoragePath.getFileName().toString() + '.'
                        + RESOURCE_DELTA + index++);
            } while (Files.exists(deltaFilePath));

            fileWriter.storeDeltaFile(localStoragePath.toUri(), deltaFilePath.toUri(), recordingData);
            return deltaFilePath;
        }

        throw new IOException("The given file type [" + recordingFile.getFiletype().name()
                + "] does not support delta files!");
    }

    /**
     * Generates an instance of the callable that will download the given recording file. This cannot be executed in a
     * sync mode.
     * @param recordingFile The recording file to download.
     * @param progressListener The progress listener to monitor the download progress, may be {@code null}.
     * @return The future instance to maintain the asynchronous download. The download has already started when
     * returning from this method. A MD5 checksum is calculated while downloading the data.
     * @throws StorageException If the recording file on the server is currently not valid.
     */
    private Future<Path> startDownload(final RecordingFile recordingFile,
            final IProgressListener progressListener) {
        IRecordingFileService fileService = ServiceLookup.lookupService(IRecordingFileService.class,
                EServiceType.Remote);

        // The server is asked first, so an invalid server copy leaves the local file and manifest
        // untouched.
        if (fileService.isServerRecordingFileValid(recordingFile)) {
            // Prepare the callable for downloading
            Path localFile = getLocalStoragePath(recordingFile.getFilename(), true);
            // The old file and its manifest are deleted together. Otherwise an old manifest could
            // vouch for a new, half-written file.
            if (Files.exists(localFile)) {
                // Remove an existing local file and its manifest before downloading again
                try {
                    Files.deleteIfExists(localFile);
                    ManifestHelper.deleteManifest(localFile);
                } catch (IOException ioEx) {
                    throw new StorageException("Error while deleting existing recording file",
                            ioEx);
                }
            }

            // The parent directory and the file name are resolved back to localFile inside
            // DownloadCallable.
            DownloadCallable callable = new DownloadCallable(recordingFile.getFilename(),
                    localFile.getParent(), recordingFile.getFilehash(), progressListener);
            FutureTask<Path> task = new FutureTask<Path>(callable);
            // The executor has a single thread, so downloads run one at a time in submission
            // order.
            EXECUTOR.execute(task);

            // Cancelling this task with interruption stops the copy loop in DownloadCallable at
            // its next chunk.
            return task;
        }

        throw new StorageException("The Recording file is currently not valid on the server.");
    }

    @Override
    public ERecordingType importRecording(final Recording recording, final Path importFile) throws IOException {
        // Upload the recording file
        uploadRecordingData(new StorageWorkerImport(importFile, true));

        // Create an audit message
        IAuditMessageService auditMessageService = ServiceLookup.lookupService(
                IAuditMessageService.class, EServiceType.Remote);
        // This runs only after a successful upload, because uploadRecordingData throws on any
        // failure.
        auditMessageService.storeAuditMessage(ServiceLookup.lookup(AuditMessageFactory.class)
                .createImportRecordingMessage(recording));

        // The type is read from the local import file, not from the server.
        return getRecordingType(importFile);
    }

    @Override
    public List<ERecordingType> importCardbin(final Path importFile, final Patient patient, final Visit visit,
            final boolean skipShortRecordings)
            throws IOException {
        List<ERecordingType> importedRecordingTypes = new ArrayList<>();

        ICardBinFileHandler cardBinFileHandler = ServiceLookup.lookup(ICardBinFileHandler.class);
        List<RecordingData> cardbinRecordings = cardBinFileHandler.loadFile(importFile, skipShortRecordings);

        for (RecordingData data : cardbinRecordings) {
            // Set connections for relationships
            if (patient != null && visit != null) {
                // Relationships aren't set by parsing from file.
                // We can only link to one patient if present.
                if (patient.getVisitById(visit.getVisitId()) == null) {
                    // The loop runs once per recording, so the visit is added to the patient only
                    // if it is not there yet.
                    patient.addVisit(visit);
                }
                // Links are made only when both patient and visit are given. Otherwise the
                // recordings stay unlinked.
                visit.addRecording(data.getRecording());
            }

            // Each parsed recording becomes a new local SEMA3 file, which is then uploaded through
            // importRecording.
            RecordingFile cardbinRecFile = createRecordingFile(data);

            // Import the recording to server
            Path pathToSemaFile = getLocalStoragePath(cardbinRecFile);
            // The result holds one entry per recording, in file order.
            importedRecordingTypes.add(importRecording(data.getRecording(), pathToSemaFile));
        }

        return importedRecordingTypes;
    }

    @Override
    public void exportRecordingAsSema3(final Recording recording, final Path targetPath) throws IOException {
        // Download all required files for the export, then call the local storage manager.
        for (RecordingFile recordingFile : recording.getRecordingFiles()) {
            // Files are fetched one by one. The first failure aborts the export before the local
            // manager is called.
            downloadFile(recordingFile);
        }

        // The local manager writes the export from the files downloaded above.
        IStorageManager storageMgr = ServiceLookup.lookupService(
                IStorageManager.class, EServiceType.Local);
        storageMgr.exportRecordingAsSema3(recording, targetPath);
    }

    @Override
    public void exportRecordingAsDicom(final Recording recording, final Consumer<RecordingData> filterFunction,
            final Path targetPath)
                    throws IOException {
        // Download all required files for the export, then call the local storage manager.
        for (RecordingFile recordingFile : recording.getRecordingFiles()) {
            // Same rule as the SEMA3 export: every file must be local before the local manager
            // runs.
            downloadFile(recordingFile);
        }

        IStorageManager storageMgr = ServiceLookup.lookupService(
                IStorageManager.class, EServiceType.Local);
        storageMgr.exportRecordingAsDicom(recording, filterFunction, targetPath);
    }

    @Override
    public void exportRecordingAsAecg(final Recording recording, final Consumer<RecordingData> filterConsumer,
            final Path targetPath) throws IOException {
        for (RecordingFile recordingFile : recording.getRecordingFiles()) {
            // Same rule as the other exports: every file must be local before the local manager
            // runs.
            downloadFile(recordingFile);
        }

        IStorageManager storageMgr = ServiceLookup.lookupService(
                IStorageManager.class, EServiceType.Local);
        storageMgr.exportRecordingAsAecg(recording, filterConsumer, targetPath);
    }

    /**
     * Downloads a files content to local storage.
     * @param recordingFile The recording file to download.
     * @throws StorageException If the recording file on the server is currently not valid.
     * @throws IOException If an I/O error occurs.
     */
    private void downloadFile(final RecordingFile recordingFile) throws IOException {
        // Up-to-date local files are not downloaded again.
        if (shouldDownloadFile(recordingFile)) {
            try {
                // Simulate a synchronous download
                startDownload(recordingFile, null).get();
            } catch (ExecutionException | StorageException ex) {
                // StorageException comes from startDownload on this thread. ExecutionException
                // wraps whatever DownloadCallable threw on the executor thread.
                throw new IOException(ex.getMessage(), ex);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored so callers further up can still see it.
                Thread.currentThread().interrupt();
                throw (InterruptedIOException) new InterruptedIOException(
                        "Download of recording interrupted").initCause(ex);
            }
        }

    }

    /**
     * The remote storage cannot be cleared by a client.
     */
    @Override
    public void clearLocalData() {
        throw new UnsupportedOperationException("A client may never clear all data on the server!");
    }

    /**
     * Gets a status whether importing a SEMA file is allowed or not. This depends on the server's maintenance
     * state.
     * @return {@code TRUE} if import of a SEMA file is allowed.
     */
    public boolean isSemaFileImportAllowed() {
        MaintenanceRestService service = new MaintenanceRestService();
        // The maintenance state is returned directly, so importing is allowed only while
        // maintenance is enabled.
        return service.isMaintenanceEnabled();
    }

    /**
     * Store a recording on the remote server.
     * @param recording The recording meta data to store.
     * @param recordingFile The recording file to upload together with the recording.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void storeRecording(final Recording recording, final RecordingFile recordingFile) throws IOException {
        // Temporarily keep only the current RecordingFile, then generate the DTO
        Set<RecordingFile> recordingFiles = new HashSet<>(recording.getRecordingFiles());
        // The DTO is built while the recording holds only this one file, so the DTO carries no
        // other files.
        recording.setRecordingFiles(new HashSet<>(Arrays.asList(recordingFile)));
        PatientItemDTO patientDTO = new PatientItemDTO(recording);

        // Restore RecordingFiles
        recording.setRecordingFiles(recordingFiles);
        // The recording ends up with its earlier files plus the new one.
        recording.addRecordingFile(recordingFile);

        Path recordingFilePath = getLocalStoragePath(recordingFile);

        // Upload the recording file
        uploadRecordingData(new StorageWorkerInsert(patientDTO, recordingFilePath));
    }

    /**
     * Store a recording on the remote server. If a file path to a delta file is given, recording file and delta file
     * will be uploaded to server.
     * @param recording The recording meta data to store.
     *            Recording type and RecordingFiles must not be {@code NULL}.
     * @param deltaFilePath Path to the delta file.
     *            Should be {@code NULL} if the {@code RecordingFile} is new (e.g. creating from raw data).
     * @param interpretation A recording interpretation. Can be {@code NULL} if no interpretation exists.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void updateRecording(@Nonnull final Recording recording,
            @Nullable final Path deltaFilePath, @Nullable final Interpretation interpretation) throws IOException {
        RecordingFile recordingFile = null;
        if (deltaFilePath != null) {
            // File metadata goes into the DTO only when a delta file is uploaded with it.
            recordingFile = recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3);
        }
        RecordingStateItemDTO stateItemDTO = new RecordingStateItemDTO(recording, recordingFile, interpretation);

        // The check runs after the DTO is built but before anything is sent.
        if (deltaFilePath != null && Files.notExists(deltaFilePath)) {
            throw new FileNotFoundException("The given delta file doesn't exist!");
        }

        uploadRecordingData(new StorageWorkerUpdate(stateItemDTO, deltaFilePath));

        if (deltaFilePath != null) {
            // The delta is deleted only after a successful upload. If the upload fails, it stays
            // on disk.
            Files.deleteIfExists(deltaFilePath);
        }
    }

    /**
     * Uploads data to server by calling the given callable.
     * The outcome of the callable will be mapped to an {@link IOException}.
     * @param worker The callable that must upload the recording file data.
     * @throws IOException If an I/O error occurs or recording files are mismatched with DB content.
     */
    private void uploadRecordingData(final Callable<Void> worker) throws IOException {
        try {
            // The worker runs on the calling thread, not on the download executor.
            worker.call();
        } catch (InterruptedException | InterruptedIOException ex) {
            // The interrupt flag is restored before the cause is rethrown as
            // InterruptedIOException.
            Thread.currentThread().interrupt();
            throw (InterruptedIOException) new InterruptedIOException(
                    "Error while storing recording data").initCause(ex);
        } catch (FileAlreadyExistsException | PersistenceException ex) {
            // These two types are rethrown unchanged so callers can tell a duplicate file from a
            // server-side rejection. Everything else is wrapped.
            throw ex;
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }
    }

    @Override
    public void updateRecordingFile(final RecordingFile recordingFile, final RecordingData recordingData) {
        throw new UnsupportedOperationException();
    }
}
