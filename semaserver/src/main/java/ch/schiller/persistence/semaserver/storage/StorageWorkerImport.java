package ch.schiller.persistence.semaserver.storage;

import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Worker class to import a recording file to remote storage from a given path.
 */
public final class StorageWorkerImport implements Callable<Void> {

    /** The full path to the file to upload. */
    private final Path filePath;
    /** Name of the file to be uploaded. */
    private final String filename;
    /** A flag whether to instruct the server to import a recording. */
    private final boolean isRecordingImport;

    /**
     * Creates an instance.
     * @param filePath Path to the file to upload.
     * @param isRecordingImport Whether the server should import the file as a recording.
     */
    public StorageWorkerImport(final Path filePath, final boolean isRecordingImport) {
        this.filePath = filePath;
        this.isRecordingImport = isRecordingImport;
        // The name is taken once and inserted unencoded into the resource path.
        this.filename = filePath.getFileName().toString();
    }

    @Override
    public Void call() throws IOException {
        Response response = null;
        // try-with-resources closes the file stream before the finally block closes the response.
        try (InputStream recordingFileInput = Files.newInputStream(filePath)) {

            IServerConnection connection = ServerConnectionUtil.getServerConnection();
            WebTarget webTarget = connection.getWebTarget(EServerInterfaceType.Private,
                    getWebPath(), RemoteStorageManager.RESOURCE_VERSION);

            response = webTarget.request().post(Entity.entity(recordingFileInput,
                    MediaType.APPLICATION_OCTET_STREAM), Response.class);

            // The body is read before checking the status so that every error message carries the
            // server text.
            String answer = response.readEntity(String.class);
            switch (response.getStatus()) {
            case HttpURLConnection.HTTP_OK:
                return null;
            // 403 is taken to mean a duplicate. uploadRecordingData passes
            // FileAlreadyExistsException through unchanged.
            case HttpURLConnection.HTTP_FORBIDDEN:
                // File already exists on server
                throw new FileAlreadyExistsException(String.format(
                        "\"The file already exists in server storage: %s", answer));
            case HttpURLConnection.HTTP_CONFLICT:
                // Overwriting patient data should actually not be possible, however should this occur an
                // exception like this will be thrown.
                throw new PersistenceException(String.format("Inconsistent patient data: %s", answer));
            // Every other status, including other 2xx codes, is treated as a server failure.
            default:
                throw new PersistenceException(String.format(
                        "Unable to upload a file to storage due to a server problem: %s", answer));
            }
        } catch (InterruptedIOException ex) {
            // The interrupt flag is restored. Because the error is wrapped in
            // PersistenceException, uploadRecordingData rethrows it as is and not as
            // InterruptedIOException.
            Thread.currentThread().interrupt();
            throw new PersistenceException(
                    "Thread interrupted while uploading file to server. Upload may be incomplete.", ex);
        } finally {
            ServerConnectionUtil.closeSilent(response);
        }
    }

    /**
     * Gets the path segment extension for the resource to call.
     * @return The path extension. In case of a recording import it has a fixed sub path.
     */
    private String getWebPath() {
        if (isRecordingImport) {
            // Example: for file "r1" this gives "storage/import/r1", otherwise "storage/r1".
            return RemoteStorageManager.RESOURCE_STORAGE + "/import/" + filename;
        }

        return RemoteStorageManager.RESOURCE_STORAGE + '/' + filename;
    }

}
