// Stand-in for the remote server: recording locks, held in memory for recordings of the local database.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.found;
import static ch.schiller.semaserver.standin.StandinServer.local;

import ch.schiller.ecg.pdms.dto.v1.RecordingDTO;
import ch.schiller.ecg.pdms.dto.v1.RecordingLockDTO;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingLock;
import ch.schiller.persistence.spi.IRecordingService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("private/v1/lock/{uid}")
@Produces(MediaType.APPLICATION_XML)
public class LockResource {

    private static final Map<String, RecordingLock> LOCKS = new HashMap<>();

    /** The recording with its lock; 409 when another user or device holds it, 404 for an unknown recording. */
    @PUT
    @Path("hold")
    public RecordingDTO hold(@PathParam("uid") String uid, RecordingLockDTO dto) {
        Recording recording = found(local(IRecordingService.class).getRecording(uid));
        synchronized (LOCKS) {
            RecordingLock held = LOCKS.putIfAbsent(uid, dto.getRecordingLock());
            if (held != null && !same(held, dto.getRecordingLock())) {
                throw new ClientErrorException(Response.Status.CONFLICT);
            }
            recording.setLock(LOCKS.get(uid));
        }
        return new RecordingDTO(recording, null);
    }

    /** 409 unless this user and device hold the lock. */
    @PUT
    @Path("release")
    public void release(@PathParam("uid") String uid, RecordingLockDTO dto) {
        found(local(IRecordingService.class).getRecording(uid));
        synchronized (LOCKS) {
            if (!LOCKS.containsKey(uid) || !same(LOCKS.get(uid), dto.getRecordingLock())) {
                throw new ClientErrorException(Response.Status.CONFLICT);
            }
            LOCKS.remove(uid);
        }
    }

    /** 409 when no lock is held. */
    @PUT
    @Path("forcedrelease")
    public void forcedRelease(@PathParam("uid") String uid) {
        found(local(IRecordingService.class).getRecording(uid));
        synchronized (LOCKS) {
            if (LOCKS.remove(uid) == null) {
                throw new ClientErrorException(Response.Status.CONFLICT);
            }
        }
    }

    private static boolean same(RecordingLock one, RecordingLock other) {
        return Objects.equals(one.getUser(), other.getUser()) && Objects.equals(one.getDeviceId(), other.getDeviceId());
    }
}
