/*
 * Maps recording file names to paths under a storage base directory, writes recording content
 * through a writer looked up by file format and recording type, and keeps a manifest beside each
 * stored file. Every path lookup goes through getStorageBase, which reads a system property and
 * creates the base directory if it is missing. Storing must run in a fixed order: the content is
 * written first, then createManifest reads that file's size, timestamp and hash. Deleting removes
 * the file and its manifest, then prunes hash directories that are left empty.
 */
package ch.schiller.persistence.spi.storage;

import ch.schiller.ecg.fileformat.spi.IRecordingFileWriter;
import ch.schiller.ecg.fileformat.spi.RecordingFileHelper;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.spi.storage.manifest.ManifestHelper;
import ch.schiller.persistence.spi.storage.manifest.ManifestObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStorageManager implements IStorageManager {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractStorageManager.class);

    /**
     * Read on every call to getStorageBase, so changing the property later redirects all later
     * path lookups.
     */
    public static final String SYSTEM_PROPERTY_STORAGEDIR = "schiller.sema.storagedir";
    public static final String DEFAULT_STORAGE_DIR = "../Storage";

    public final Path getStorageBase()
    {
        String storageDir = System.getProperty(SYSTEM_PROPERTY_STORAGEDIR);
        if (storageDir == null) {
            storageDir = DEFAULT_STORAGE_DIR;
        }
        final Path storageBase = Paths.get(storageDir);
        // A relative value such as the default resolves against the process working directory.
        if (Files.notExists(storageBase)) {
            // create
            try {
                Files.createDirectories(storageBase);
            } catch (IOException ex) {
                throw new StorageException("Cannot create base storage directory at " + storageBase.toAbsolutePath(), ex);
            }
        }
        return storageBase;
    }

    /**
     * Get the path of a recording file in the local storage. The storage directories are not created.
     *
     * @param recordingFile the recording file
     * @return a Path in the local storage
     */
    @Override
    public final Path getLocalStoragePath(RecordingFile recordingFile)
    {
        return getLocalStoragePath(recordingFile.getFilename(), false);
    }

    /**
     * Get the path from an filename. The path lies in two directory levels derived from the hash code of the
     * filename.
     *
     * @param fileName            the name of the file (not null)
     * @param createDirIfNotExist whether the directory should be created, if it does not exist
     * @return te filepath in the local file system
     */
    protected final Path getLocalStoragePath(final String fileName, final boolean createDirIfNotExist)
    {
        final Path storageBasePath = getStorageBase();
        final int hashcode = fileName.hashCode();
        // Both levels come from the low 16 bits of the name's hash, each masked to 0..255, so even
        // a negative hash gives two hex names; hash 0x12AB34CD gives base/cd/34/fileName.
        final int firstDir = hashcode & 0xFF;
        final int secondDir = (hashcode >> 8) & 0xFF;
        Path firstStorageDir = storageBasePath.resolve(String.format("%02x", firstDir));
        // Only this level is made absolute and normalized, so the returned path is absolute even
        // when the base is relative.
        Path secondStorageDir = firstStorageDir.resolve(String.format("%02x", secondDir)).toAbsolutePath().normalize();

        // Directories are created only when asked, so lookups for reading or deleting leave the
        // tree unchanged.
        if (createDirIfNotExist && Files.notExists(secondStorageDir)) {
            try {
                Files.createDirectories(secondStorageDir);
            } catch (IOException ex) {
                throw new StorageException("Cannot create storage directory at " + secondStorageDir.toAbsolutePath(), ex);
            }
        }
        return secondStorageDir.resolve(fileName);
    }

    @Override
    public final void deleteFile(final RecordingFile recordingFile)
    {
        final Path localFile = getLocalStoragePath(recordingFile.getFilename(), false);
        LOG.info("Delete recording file {}", localFile);
        try {
            // A missing file is not an error; the manifest for the same path is removed after it.
            Files.deleteIfExists(localFile);
            ManifestHelper.deleteManifest(localFile);
            Path folder = localFile.getParent();
            // remove second level folder if empty
            if (Files.exists(folder)) {
                // The folder is deleted only when the stream yields no entry, so a hash directory
                // shared with other files stays.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
                    if (!stream.iterator().hasNext()) {
                        Files.delete(folder);
                    }
                }
            }
            // remove first level folder if empty
            final Path parentFolder = folder.getParent();
            // Checked even when the second level stayed, because the first level may hold other
            // second-level directories.
            if (Files.exists(parentFolder)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(parentFolder)) {
                    if (!stream.iterator().hasNext()) {
                        Files.delete(parentFolder);
                    }
                }
            }
        } catch (IOException ex) {
            // Every I/O failure while deleting or pruning becomes an unchecked StorageException.
            throw new StorageException("Error while deleting file " + localFile.toAbsolutePath(), ex);
        }
    }

    /**
     * Requires non-null arguments, creates the hash directories, then writes the content and the
     * manifest. Only a ClosedByInterruptException triggers the rollback; other I/O errors
     * propagate unchanged.
     */
    protected RecordingFile storeRecordingFile(final RecordingFile recordingFile, final RecordingData recordingData) throws IOException {

        Objects.requireNonNull(recordingFile, "RecordingFile object cannot be null");
        Objects.requireNonNull(recordingData, "Recording data object cannot be null");

        // The writer is chosen before any directory is created.
        final IRecordingFileWriter fileWriter = RecordingFileHelper.lookupFileWriter(recordingFile.getFiletype(),
                recordingData.getRecordingType());
        final Path localStoragePath = getLocalStoragePath(recordingFile.getFilename(), true);

        try {
            // write the file content
            fileWriter.storeFile(localStoragePath.toUri(), recordingData);
            // create the manifest
            createManifest(recordingFile, localStoragePath);
            return recordingFile;
        } catch (ClosedByInterruptException ex) {
            // Interruption of local storage
            // Delete any recording data as rollback and set interrupt flag
            deleteRecordingsIfExists(localStoragePath);
            // Restoring the interrupt flag lets callers higher up still see the interruption after
            // it is turned into an InterruptedIOException.
            Thread.currentThread().interrupt();
            // throw a ClosedByInterruptException as InterruptedIOException
            final InterruptedIOException interruptedEx = new InterruptedIOException();
            interruptedEx.initCause(ex);
            throw interruptedEx;
        }
    }

    /**
     * Rollback helper: failures are only logged, so they cannot replace the interruption being
     * reported.
     */
    private void deleteRecordingsIfExists(Path localStoragePath) {
        // swalloing all errors, as this error handling may cause another secondary error
        try {
            Files.deleteIfExists(localStoragePath);
            ManifestHelper.deleteManifest(localStoragePath);
        } catch (IOException ex) {
            // Do nothing, but write to log
            LOG.info("Error during rollback of interrupted store {}", localStoragePath, ex);
        }
    }

    /**
     * Fills size, last-modified time and hash into the recording file, then writes a manifest
     * built from those same values; the file must already exist at the path, or Files.size throws.
     */
    protected final void createManifest(final RecordingFile recordingFile, final Path localStoragePath)
            throws IOException
    {
        recordingFile.setFilesize(Files.size(localStoragePath));
        // Kept at millisecond precision in the system zone; the manifest converts it back to epoch
        // millis, so both hold the same instant.
        recordingFile.setLastModified(Instant.ofEpochMilli(Files.getLastModifiedTime(localStoragePath).toMillis())
                .atZone(ZoneId.systemDefault()));
        recordingFile.setFilehash(ManifestHelper.calculateFileHash(localStoragePath));
        ManifestObject manifest = new ManifestObject(recordingFile.getFilehash(),
                recordingFile.getLastModified().toInstant().toEpochMilli());
        ManifestHelper.createManifest(localStoragePath, manifest);
    }

    protected final ERecordingType getRecordingType(@Nonnull final Path file) {
        final String filename = file.getFileName().toString().toLowerCase();
        final int index = filename.lastIndexOf('.');
        // The text after the last dot, lower-cased: "a.B.XML" gives "xml", and a name with no dot
        // gives an empty extension.
        final String extension = index == -1 ? "" : filename.substring(index + 1);
        return ERecordingType.fromNameIgnoreCase(extension);
    }
}
