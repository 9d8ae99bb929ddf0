package ch.schiller.persistence.semaserver.storage;

import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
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

import javax.ws.rs.core.MediaType;

/**
 * Worker class to create a recording on the remote server with given patient and recording meta data.
 */
public class StorageWorkerInsert implements Callable<Void> {

    /** Name of the metadata part to serialize the DTO to. */
    private static final String MULTIPART_METADATA = "metadata";
    /** The name of the recording file part to add to multi part content. */
    private static final String MULTIPART_RECORDING = "recording";

    /** The DTO containing patient and recording data. */
    private final PatientItemDTO patientItemDTO;
    /** The full path to the recording file to upload. */
    private final Path filePath;

    /**
     * Creates an instance.
     * @param patientItemDTO The DTO containing patient and recording data.
     * @param filePath Path to the recording file to upload.
     */
    public StorageWorkerInsert(final PatientItemDTO patientItemDTO, final Path filePath) {
        this.patientItemDTO = patientItemDTO;
        this.filePath = filePath;
    }

    @Override
    public Void call() throws IOException {
        // The post is made inside the try, so the file stream is still open while the multipart
        // content is sent.
        try (InputStream recordingFileInput = Files.newInputStream(filePath)) {

            // ------- Metadata -------
            MultipartContent.Builder contentBuilder = MultipartContent.create();
            // The metadata part is added first and serialized as XML.
            contentBuilder.addPart(MULTIPART_METADATA, patientItemDTO, MediaType.APPLICATION_XML_TYPE);

            // ------- Recording file -------
            contentBuilder.addPart(MULTIPART_RECORDING, recordingFileInput,
                    MediaType.APPLICATION_OCTET_STREAM_TYPE);

            IServerConnection connection = ServerConnectionUtil.getServerConnection();
            // No status is checked here. Failures show up only as exceptions from
            // postMultipartData.
            connection.postMultipartData(EServerInterfaceType.Private, getResource(),
                    getResourceVersion(), contentBuilder.build());

        }

        return null;
    }

    /**
     * Gets the resource to call.
     * @return Name of the resource for accessing the remote storage.
     */
    protected String getResource() {
        // Example: for file "r1" this gives "storage/SEMA3/r1". The enum name is part of the URL.
        return RemoteStorageManager.RESOURCE_STORAGE
                + '/' + EFileFormat.SEMA3.name()
                + '/' + filePath.getFileName().toString();
    }

    /**
     * Gets the version of the resource to access the storage.
     * @return The version of the resource.
     */
    protected String getResourceVersion() {
        // Protected so that a subclass can target another resource or version.
        return RemoteStorageManager.RESOURCE_VERSION;
    }
}
