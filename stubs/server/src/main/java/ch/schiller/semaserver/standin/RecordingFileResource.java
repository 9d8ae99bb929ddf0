// Stand-in for the remote server: recording files, read from its own database, and the check of the stored file.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.find;
import static ch.schiller.semaserver.standin.StandinServer.found;

import ch.schiller.ecg.pdms.dto.v1.RecordingFileDTO;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.spi.storage.manifest.ManifestHelper;

import java.nio.file.Files;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("private/v1/recordingfiles")
@Produces(MediaType.APPLICATION_XML)
public class RecordingFileResource {

    @GET
    @Path("{uid}")
    public RecordingFileDTO get(@PathParam("uid") String uid) {
        return new RecordingFileDTO(found(find(RecordingFile.class, uid)));
    }

    /** 404 for an unknown file, 409 when the stored file is missing or its hash is not the recorded one. */
    @GET
    @Path("{uid}/isvalid")
    @Produces(MediaType.TEXT_PLAIN)
    public Response isValid(@PathParam("uid") String uid) {
        RecordingFile recordingFile = found(find(RecordingFile.class, uid));
        java.nio.file.Path file = StandinServer.file(recordingFile.getFilename());
        if (Files.notExists(file) || !ManifestHelper.calculateFileHash(file).equals(recordingFile.getFilehash())) {
            return Response.status(Response.Status.CONFLICT).build();
        }
        return Response.ok("valid").build();
    }
}
