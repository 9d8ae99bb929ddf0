package ch.schiller.persistence.semaserver.storage;

import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.persistence.spi.storage.IProgressListener;
import ch.schiller.persistence.spi.storage.ProgressInputStream;
import ch.schiller.persistence.spi.storage.StorageException;
import ch.schiller.persistence.spi.storage.manifest.ManifestHelper;
import ch.schiller.persistence.spi.storage.manifest.ManifestObject;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callable for downloading a single file from server.
 */
public final class DownloadCallable implements Callable<Path> {

    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(DownloadCallable.class);


    /** Local path where the downloaded file is saved. */
    private final Path destinationFile;

    /** Progress listener, may be {@code null}. */
    private final IProgressListener progressListener;

    /**
     * Hash of the resource to download. This is a server generated Hash. The client will generate a new hash for the
     * downloaded file. The hashes will be compared to ensure the file has been downloaded correctly.
     */
    private final String expectedHash;

    /**
     * Creates a new download instance.
     * @param fileName Name of the file to download.
     * @param destinationDir Full path to the directory where to save the file.
     * @param expectedHash The hash generated on server.
     * @param progressListener Progress listener.
     */
    public DownloadCallable(final String fileName, final Path destinationDir,
            final String expectedHash, final IProgressListener progressListener) {
        super();

        // call() puts only the file name of this path into the request URL, so fileName is both
        // the local name and the server-side key.
        this.destinationFile = destinationDir.resolve(fileName);
        this.expectedHash = expectedHash;
        this.progressListener = progressListener;
    }

    @Override
    public Path call() throws Exception {
        // Declared outside the try so the finally block can close it when readEntity or
        // downloadFile throws. It stays null if the connection or request fails first.
        Response response = null;

        try {
            IServerConnection connection = ServerConnectionUtil.getServerConnection();
            // The file name is URL-encoded as UTF-8 so that spaces or reserved characters stay
            // inside one path segment; a space becomes %20, as a path wants, not the form's +.
            WebTarget webTarget = connection.getWebTarget(EServerInterfaceType.Private,
                    RemoteStorageManager.RESOURCE_STORAGE + '/'
                            + URLEncoder.encode(destinationFile.getFileName().toString(), "UTF-8").replace("+", "%20"),
                    RemoteStorageManager.RESOURCE_VERSION);

            response = webTarget.request(MediaType.APPLICATION_OCTET_STREAM).get(Response.class);
            InputStream inputStream = response.readEntity(InputStream.class);
            // Only 200 counts as success. Any other status, including other 2xx codes, leaves the
            // stream unread, and the response is closed in finally.
            if (response.getStatus() == Status.OK.getStatusCode()) {
                if (progressListener != null) {
                    // Wrapping happens only when a listener is given. response.getLength() is -1
                    // when the server sends no length.
                    ProgressInputStream progressInputStream = new ProgressInputStream(inputStream,
                            100, response.getLength());
                    progressInputStream.addProgressListener(progressListener);

                    inputStream = progressInputStream;
                }

                downloadFile(inputStream, destinationFile);
                return destinationFile;
            }

            // The log keeps the status code, while the exception only points to the log.
            LOG.error("Error while downloading file: Status: {}", response.getStatus());
            throw new PersistenceException("Download failed, see log for more details");
        } finally {
            ServerConnectionUtil.closeSilent(response);
        }
    }

    /**
     * Gets the local file location of the downloaded file.
     * @return The local file location.
     */
    public Path getDestinationFile() {
        return destinationFile;
    }

    /**
     * Save a file to the local disk and store the files hash as manifest.
     * @param inputStream The input stream for reading the file content.
     * @param destinationFile The destination file to save the file to.
     * @throws IOException If an I/O error occurs while writing the file to disk.
     * @throws NoSuchAlgorithmException If there's an internal error while creating the files hash.
     */
    private void downloadFile(final InputStream inputStream, final Path destinationFile)
            throws IOException, NoSuchAlgorithmException {
        // make sure the file storage exists
        ensureDirectoryExists(destinationFile.getParent());

        // The MD5 digest is built from the same chunks that are written, so the file never has to
        // be read a second time.
        MessageDigest digest = MessageDigest.getInstance("MD5");

        try (OutputStream fileOut = new BufferedOutputStream(Files.newOutputStream(destinationFile))) {
            int length;
            final byte[] buffer = new byte[8192];
            while ((length = inputStream.read(buffer)) != -1) {
                // Download might be interrupted
                if (Thread.currentThread().isInterrupted()) {
                    // Returning here skips both the hash check and the manifest. The partly
                    // written file stays on disk, and call() still returns its path.
                    return;
                }

                fileOut.write(buffer, 0, length);
                digest.update(buffer, 0, length);
            }
        }

        // To ensure the download was successful the hash of the file data has to be created
        // and compared with the hash received from the server.
        ManifestObject manifest = new ManifestObject(digest.digest());
        // The server hash from the constructor is compared with the local one. On a mismatch the
        // file is treated as corrupt.
        if (!Objects.equals(manifest.getFilehash(), expectedHash)) {
            StorageException downloadedDataInvalidEx = new StorageException(
                    "Hash of downloaded data not valid. Expected: "
                            + expectedHash + " but got "
                            + manifest.getFilehash());

            try {
                // The corrupt file is removed so that shouldDownloadFile finds no local copy next
                // time. A failed delete is attached as suppressed so the hash error stays the main
                // cause.
                Files.delete(destinationFile);
            } catch (IOException ex) {
                downloadedDataInvalidEx.addSuppressed(ex);
            }

            throw downloadedDataInvalidEx;
        }

        // The manifest is written only after the hashes match. shouldDownloadFile relies on it to
        // reuse the local copy.
        ManifestHelper.createManifest(destinationFile, manifest);
    }

    /**
     * Make sure the given directory exists.
     * @throws IOException if an I/O error occurs
     */
    private void ensureDirectoryExists(final Path directory) throws IOException {
        if (Files.notExists(directory)) {
            Files.createDirectories(directory);
        }
    }

}
