package ch.schiller.persistence.spi.storage.manifest;

import ch.schiller.persistence.spi.storage.StorageException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public final class ManifestHelper {

    private static final String SEMASERVER_TIMESTAMP = "semaserver.timestamp";
    private static final String SEMASERVER_FILEHASH = "semaserver.filehash";

    private static final String MANIFEST_SUFFIX = "manifest";
    private static final char FILE_EXT_DELIMITER = '.';


    private ManifestHelper() {
    }


    /**
     * Reads the manifest of the specified storage file.
     *
     * @param storageFile The storage file, the manifest belongs to.
     * @return The manifest, or null if no manifest exists.
     * @throws IOException
     */
    public static ManifestObject getManifest(Path storageFile) throws IOException {
        ManifestObject manifest;
        Properties properties;
        Path manifestFile;

        manifestFile = getManifestFile(storageFile);

        // Returns null only when the file is known to be absent. If its existence cannot be
        // determined, loading goes ahead and may throw.
        if (Files.notExists(manifestFile)) {
            return null;
        }

        properties = new Properties();
        try (InputStream inputStream = Files.newInputStream(manifestFile)) {
            properties.load(inputStream);
        }

        // A missing timestamp property makes parseLong throw NumberFormatException. A missing
        // filehash is passed on as null.
        manifest = new ManifestObject(properties.getProperty(SEMASERVER_FILEHASH),
                Long.parseLong(properties.getProperty(SEMASERVER_TIMESTAMP)));

        return manifest;
    }

    /**
     * Writes the manifest of the specified storage file.
     *
     * @param storageFile The storage file, the manifest belongs to.
     * @param manifestObject The manifest data to store.
     * @throws IOException
     */
    public static void createManifest(Path storageFile, ManifestObject manifestObject) throws IOException {
        Properties properties;

        properties = new Properties();
        properties.setProperty(SEMASERVER_FILEHASH, manifestObject.getFilehash());
        properties.setProperty(SEMASERVER_TIMESTAMP, String.valueOf(manifestObject.getTimestamp()));

        createManifest(storageFile, properties);
    }


    /**
     * Deletes the manifest of the specified storage file.
     *
     * @param storageFile The storage file, the manifest belongs to.
     * @throws IOException
     */
    public static void deleteManifest(Path storageFile) throws IOException {
        Path manifestFile;

        manifestFile = getManifestFile(storageFile);
        Files.deleteIfExists(manifestFile);
    }


    private static void createManifest(Path storageFile, Properties properties) throws IOException {
        Path manifestPath;

        manifestPath = getManifestFile(storageFile);

        // The default open options create the file or truncate an existing manifest.
        try (OutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(manifestPath))) {
            properties.store(outputStream, "Manifest : " + storageFile.getFileName().toString());
        }
    }


    /**
     * Get the manifest file to the associated storage file,
     *
     *
     * @param storageFile
     * @return
     */
    private static Path getManifestFile(Path storageFile) {
        // The storage file must have a parent directory. The manifest sits next to it as
        // "<prefix>.manifest".
        final Path manifestFile = storageFile.getParent().resolve(getFileNamePrefix(storageFile) +
                FILE_EXT_DELIMITER + MANIFEST_SUFFIX);
        return manifestFile;
    }


    /**
     * Returns the strip of any file extension from the file name, so only the prefix of the file name itself
     * is being returned.
     *
     *
     * @param file
     * @return
     */
    private static String getFileNamePrefix(Path file) {
        int delimIdx;
        String filePrefix;
        String fileName;

        fileName = file.getFileName().toString();
        delimIdx = fileName.lastIndexOf(FILE_EXT_DELIMITER);
        // Only the text before the last dot is kept: "data.bin" gives "data", and "a.b.c" gives
        // "a.b". A delimiter at index 0 is not treated as an extension, so ".cfg" stays ".cfg".
        // Files that differ only in extension share one manifest.
        filePrefix = (delimIdx > 0) ? fileName.substring(0, delimIdx) : fileName;

        return filePrefix;
    }


    /**
     * Calculates the MD5 hash of the file content as a 32 digit hex string.
     *
     * @param filePath
     * @return
     */
    public static String calculateFileHash(Path filePath) {
        MessageDigest digest;
        String fileHash;
        byte[] buffer;
        byte[] data = null;

        try (InputStream fileIn = Files.newInputStream(filePath, StandardOpenOption.READ)) {
            digest = MessageDigest.getInstance("MD5");
            buffer = new byte[4096];
            int read;

            // Only the bytes read in this pass are digested, since the buffer is reused.
            while ((read = fileIn.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }

            data = digest.digest();
        }
        catch (NoSuchAlgorithmException nsaEx) {
            // Both failures are rethrown as StorageException, so callers get no checked exception.
            throw new StorageException("No MD5 implementation found", nsaEx);
        }
        catch (IOException ex) {
            throw new StorageException("I/O error while calculating filehash", ex);
        }

        // Create the MD5 filehash string
        fileHash = String.format("%032x", new BigInteger(1, data));

        return fileHash;
    }


}
