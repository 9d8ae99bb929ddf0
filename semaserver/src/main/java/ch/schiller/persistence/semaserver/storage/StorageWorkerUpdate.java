package ch.schiller.persistence.semaserver.storage;

import ch.schiller.ecg.pdms.dto.v1.RecordingStateItemDTO;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.MultipartContent;
import ch.schiller.semaserver.util.ServerConnectionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;

/**
 * Worker class to update a recording on the remote server with given patient and recording meta data.
 * It includes the upload of a delta file.
 */
public class StorageWorkerUpdate implements Callable<Void> {

    /** Name of the metadata part to serialize the DTO to. */
    private static final String MULTIPART_METADATA = "metadata";
    /** The name of the recording file part to add to multi part content. */
    private static final String MULTIPART_RECORDING = "recording";

    /** The recording state instance to serialize. */
    private final RecordingStateItemDTO recordingStateItemDTO;
    /** The full path to the file to upload. */
    private final Path filePath;

    /**
     * Creates an instance.
     * @param recordingStateItemDTO The recording state containing recording data.
     * @param filePath Path to the file to upload.
     */
    public StorageWorkerUpdate(@Nonnull final RecordingStateItemDTO recordingStateItemDTO,
            @Nullable final Path filePath) {
        this.recordingStateItemDTO = recordingStateItemDTO;
        this.filePath = filePath;
    }

    @Override
    public Void call() throws IOException {
        // try-with-resources accepts a null resource and skips closing it, so an update with
        // metadata only opens no file.
        try (InputStream recordingFileInput = (filePath != null) ? Files.newInputStream(filePath) : null) {
            // ------- Metadata -------
            MultipartContent.Builder contentBuilder = MultipartContent.create();
            // The metadata part is always sent, with or without a file.
            contentBuilder.addPart(MULTIPART_METADATA, recordingStateItemDTO, MediaType.APPLICATION_XML_TYPE);

            // ------- Recording file -------
            if (filePath != null) {
                // The file part is added only when a delta path is given.
                contentBuilder.addPart(MULTIPART_RECORDING, recordingFileInput,
                        MediaType.APPLICATION_OCTET_STREAM_TYPE);
            }

            IServerConnection connection = ServerConnectionUtil.getServerConnection();
            // Updates use PUT, while inserts use POST with a similar multipart layout.
            connection.putMultipartData(EServerInterfaceType.Private, getResource(),
                    RemoteStorageManager.RESOURCE_VERSION, contentBuilder.build());
        }

        return null;
    }

    /**
     * Gets the resource to call.
     * @return Name of the resource for accessing the remote storage.
     */
    private String getResource() {
        // The path is always "storage/SEMA3" and, unlike the insert, holds no file name.
        return RemoteStorageManager.RESOURCE_STORAGE + '/' + EFileFormat.SEMA3.name();
    }
}
