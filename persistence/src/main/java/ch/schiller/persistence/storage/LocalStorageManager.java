/*
 * Manages recording files kept in the local storage directory. Reads check that the file exists
 * and that its manifest hash matches the database record before returning it wrapped in a
 * LocalFileFuture. Writes pick a SEMA3 writer and hand storing to the base class. Exports to
 * SEMA3, DICOM and aECG all start from the locally stored files and write into a target directory,
 * which is created first. Imports go to a new LocalRecordingImporter on each call. Clearing wipes
 * the storage directory before the local database. Download decisions, delta files and
 * recording-level store or update are unsupported and throw.
 */
package ch.schiller.persistence.storage;

import ch.schiller.commons.io.IOUtils;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.fileformat.aecg.AecgFileWriter;
import ch.schiller.ecg.fileformat.dicom.DicomContext;
import ch.schiller.ecg.fileformat.dicom.DicomHandler;
import ch.schiller.ecg.fileformat.dicom.exception.DicomException;
import ch.schiller.ecg.fileformat.spi.IRecordingFileLoader;
import ch.schiller.ecg.fileformat.spi.IRecordingFileWriter;
import ch.schiller.ecg.fileformat.spi.ISemaFileExporter;
import ch.schiller.ecg.fileformat.spi.RecordingFileHelper;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.Report;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.database.jpa.impl.DatabaseClearService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.persistence.spi.storage.AbstractStorageManager;
import ch.schiller.persistence.spi.storage.IProgressListener;
import ch.schiller.persistence.spi.storage.LocalFileCorruptException;
import ch.schiller.persistence.spi.storage.LocalFileFuture;
import ch.schiller.persistence.spi.storage.LocalRecordingImporter;
import ch.schiller.persistence.spi.storage.manifest.ManifestHelper;
import ch.schiller.persistence.spi.storage.manifest.ManifestObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public final class LocalStorageManager extends AbstractStorageManager {

    @Override
    public EServiceType getServiceType() {
        return EServiceType.Local;
    }

    @Override
    public Future<Path> getFileForRead(final RecordingFile pRecordingFile, final IProgressListener pProgressListener) {
        // The checks run in this order: the file exists, its manifest is present, then the hashes
        // are equal. Each failure is reported as a LocalFileCorruptException that carries the
        // local path, so callers see a single exception type.
        final Path localFile = getLocalStoragePath(pRecordingFile.getFilename(), false);

        // check that the local filestore contains the file
        if (Files.notExists(localFile)) {
            throw new LocalFileCorruptException("Recording file is missing", localFile);
        }

        try {
            final ManifestObject manifest = ManifestHelper.getManifest(localFile);
            if (manifest == null) {
                throw new LocalFileCorruptException("Manifest file is missing", localFile);
            }

            // Objects.equals treats two nulls as equal, so a hash that is missing on both sides
            // passes. A null on only one side fails the check.
            if (!Objects.equals(manifest.getFilehash(), pRecordingFile.getFilehash())) {
                throw new LocalFileCorruptException(
                        "The local file hash does not match the one stored in the database", localFile);
            }
        } catch (final IOException ex) {
            // An IOException while reading the manifest is wrapped, so any consistency failure
            // still reaches the caller as LocalFileCorruptException.
            throw new LocalFileCorruptException("Error while checkin local file consistency", localFile, ex);
        }

        return new LocalFileFuture(localFile);
    }

    @Override
    public RecordingFile createRecordingFile(final RecordingData pRecordingData) throws IOException {
        // The writer is chosen by the SEMA3 format together with the recording type, and that same
        // writer builds the file name. The new RecordingFile has only its filename and type set
        // before it is stored.
        final IRecordingFileWriter fileWriter = RecordingFileHelper.lookupFileWriter(EFileFormat.SEMA3,
                pRecordingData.getRecordingType());
        final String fileName = fileWriter.buildFileName(pRecordingData);

        final RecordingFile generatedFile = new RecordingFile();
        generatedFile.setFilename(fileName);
        generatedFile.setFiletype(EFileFormat.SEMA3);

        return storeRecordingFile(generatedFile, pRecordingData);
    }

    @Override
    public RecordingFile storeRecordingFile(final RecordingFile pRecordingFile, final RecordingData pRecordingData)
            throws IOException {
        // Only delegates to the base class; updateRecordingFile reaches the base logic through
        // this method.
        return super.storeRecordingFile(pRecordingFile, pRecordingData);
    }

    @Override
    public void updateRecordingFile(final RecordingFile pRecordingFile, final RecordingData pRecordingData) throws IOException {
        // An update needs the file to be present locally already, so it cannot create a new file.
        // A missing file raises an IOException before anything is written.
        final Path localStoragePath = getLocalStoragePath(pRecordingFile.getFilename(), false);
        if (Files.notExists(localStoragePath)) {
            throw new IOException("Recording file does not exist: " + localStoragePath);
        }
        storeRecordingFile(pRecordingFile, pRecordingData);
    }

    @Override
    public ERecordingType importRecording(final Recording pGeneratedRecording, final Path pImportFile)
            throws IOException {
        // A fresh importer is created for each import, so no importer state carries over between
        // calls.
        final LocalRecordingImporter importer = new LocalRecordingImporter();
        return importer.importRecording(pGeneratedRecording, pImportFile);
    }

    @Override
    public List<ERecordingType> importCardbin(final Path pImportFile, final Patient pPatient, final Visit pGeneratedVisit,
            final boolean pSkipShortRecordings) throws IOException {
        final LocalRecordingImporter importer = new LocalRecordingImporter();
        return importer.importCardbin(pImportFile, pPatient, pGeneratedVisit, pSkipShortRecordings);
    }

    @Override
    public void exportRecordingAsSema3(final Recording pRecording, final Path pTargetDirectory) throws IOException {
        // create target directory if it does not exist yet...
        if (!Files.exists(pTargetDirectory)) {
            Files.createDirectories(pTargetDirectory);
        }

        // SEMA3 and REF are fetched as single files and PDFs as a list. A missing REF file is
        // skipped by the null check below, and an empty PDF list makes the loop run zero times.
        final RecordingFile semaFile = pRecording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3);
        final List<RecordingFile> pdfFiles = pRecording.getRecordingFilesByFileFormat(EFileFormat.PDF);
        final RecordingFile referenceFile = pRecording.getSingleRecordingFileByFileFormat(EFileFormat.REF);

        // Without a SEMA3 file, the export path is only a name the exporter builds for the
        // recording type inside the target directory. With a SEMA3 file, the stored file is first
        // copied there by exportFile, which fails if a file of that name already exists.
        final ISemaFileExporter fileExporter = ServiceLookup.lookup(ISemaFileExporter.class);

        // export the source sema3 file if there is one
        // Otherwise we will need to create one from the recording content
        final Path exportPath = semaFile == null ? pTargetDirectory.resolve(fileExporter.buildFileName(pRecording.getRecordingType()))
                : exportFile(semaFile, pTargetDirectory);

        // attach the other files to the report as well
        final Report report = new Report();
        // The report carries the recording plus the local storage paths of the reference file and
        // the PDFs, so these reach the exporter through the report instead of being copied
        // separately.
        report.setRecording(pRecording);
        if (referenceFile != null) {
            report.setReferenceFile(getLocalStoragePath(referenceFile));
        }

        for (final RecordingFile recordingFile : pdfFiles) {
            report.addPdfFile(getLocalStoragePath(recordingFile));
        }

        fileExporter.exportFile(exportPath.toUri(), report);
    }

    @Override
    public void exportRecordingAsDicom(final Recording pRecording, final Consumer<RecordingData> pFilterConsumer,
            final Path pTargetDirectory) throws IOException {
        // create target directory if it does not exist yet...
        if (!Files.exists(pTargetDirectory)) {
            Files.createDirectories(pTargetDirectory);
        }

        final RecordingFile semaFile = pRecording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3);
        // DICOM export needs the stored SEMA3 data. Without it an IllegalStateException, not an
        // IOException, is thrown, possibly after the target directory was already created.
        if (semaFile == null) {
            throw new IllegalStateException("Recording must have a SEMA3 file attached");
        }

        final IRecordingFileLoader fileLoader = RecordingFileHelper.lookupFileLoader(EFileFormat.SEMA3,
                pRecording.getRecordingType());
        final RecordingData recordingData = fileLoader.loadFile(getLocalStoragePath(semaFile).toUri(), RecordingData.class);
        // The recording is attached to the loaded data before the filter runs, so the consumer
        // sees the data together with its recording.
        recordingData.setRecording(pRecording);

        // The consumer runs before anything is written, so it can change or strip the data in
        // place. A null consumer throws here.
        pFilterConsumer.accept(recordingData);

        try {
            final DicomHandler handler = new DicomHandler();
            handler.saveRecordingToFolder(new DicomContext(recordingData), pTargetDirectory);
        } catch (final DicomException ex) {
            // DicomException is wrapped so that callers handle only IOException from this method.
            throw new IOException(ex);
        }
    }

    @Override
    public void exportRecordingAsAecg(final Recording pRecording, final Consumer<RecordingData> pFilterConsumer,
            final Path pTargetDirectory) throws IOException {
        // create target directory if it does not exist yet...
        if (!Files.exists(pTargetDirectory)) {
            Files.createDirectories(pTargetDirectory);
        }

        // Uses the same load-and-filter steps as the DICOM export. Only the writer differs: the
        // file name is built by AecgFileWriter from the already filtered data.
        final RecordingFile semaFile = pRecording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3);
        if (semaFile == null) {
            throw new IllegalStateException("Recording must have a SEMA3 file attached");
        }

        final IRecordingFileLoader fileLoader = RecordingFileHelper.lookupFileLoader(EFileFormat.SEMA3,
                pRecording.getRecordingType());
        final RecordingData recordingData = fileLoader.loadFile(getLocalStoragePath(semaFile).toUri(), RecordingData.class);
        recordingData.setRecording(pRecording);

        pFilterConsumer.accept(recordingData);

        final AecgFileWriter fileWriter = new AecgFileWriter();
        fileWriter.storeFile(pTargetDirectory.resolve(fileWriter.buildFileName(recordingData)).toUri(), recordingData);
    }

    private Path exportFile(@Nonnull final RecordingFile pRecordingFile, @Nonnull final Path pTargetDirectory) throws IOException {
        final Path sourceFile = getLocalStoragePath(pRecordingFile.getFilename(), false);

        final Path targetFile = pTargetDirectory.resolve(pRecordingFile.getFilename());
        // Refuses to overwrite an existing target. Files.copy without options would also fail in
        // that case, but this check gives a message that names the recording file.
        if (Files.exists(targetFile)) {
            throw new IOException(
                    "A recording file for one of the files of the recording existed at the target directory. RecordingFile Name: "
                            + pRecordingFile.getFilename());
        }

        // Files.copy returns the target path, and that path becomes the SEMA3 export path.
        return Files.copy(sourceFile, targetFile);
    }

    @Override
    public void clearLocalData() {
        // delete the storage directory of the storage manager
        try {
            // The storage directory is cleaned first. If that fails, the PersistenceException
            // stops the method before the database is touched, so the database is cleared only
            // after the files are gone.
            clearStorageDirectory(getStorageBase());
        } catch (final IOException e) {
            throw new PersistenceException("Cleaning of local storage folder failed", e);
        }

        // clear the local database
        final DatabaseClearService service = new DatabaseClearService();
        service.clearLocalDatabase();
    }

    private void clearStorageDirectory(final Path pStorageBase) throws IOException {
        IOUtils.cleanDirectory(pStorageBase);
    }

    @Override
    public boolean isSemaFileImportAllowed() {
        return true;
    }

    @Override
    public boolean shouldDownloadFile(final RecordingFile pRecordingFile) {
        // These operations always throw UnsupportedOperationException for the local service type,
        // so callers must not use them on this manager.
        throw new UnsupportedOperationException();
    }

    @Override
    public Path createDeltaFile(final RecordingFile pRecordingFile, final RecordingData pRecordingData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeRecording(final Recording pRecording, final RecordingFile pRecordingFile) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateRecording(final Recording pRecording, final Path pDeltaFilePath, final Interpretation pInterpretation) {
        throw new UnsupportedOperationException();
    }
}
