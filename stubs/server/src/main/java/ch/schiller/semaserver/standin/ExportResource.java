// Stand-in for the remote server: exports a recording of the local database as XML into its export folder.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.found;
import static ch.schiller.semaserver.standin.StandinServer.local;

import ch.schiller.ecg.pdms.dto.v1.RecordingDTO;
import ch.schiller.persistence.spi.IRecordingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXB;

@javax.ws.rs.Path("private/v1/export")
public class ExportResource {

    /** 409 when the recording was exported before, 404 for an unknown one. */
    @POST
    @javax.ws.rs.Path("{uid}")
    public void export(@PathParam("uid") String uid) throws IOException {
        RecordingDTO recording = new RecordingDTO(found(local(IRecordingService.class).getRecording(uid)), null);
        Path target = StandinServer.dir.resolve("export").resolve(uid + ".xml");
        if (Files.exists(target)) {
            throw new ClientErrorException(Response.Status.CONFLICT);
        }
        JAXB.marshal(recording, Files.createDirectories(target.getParent()).resolve(target.getFileName()).toFile());
    }
}
