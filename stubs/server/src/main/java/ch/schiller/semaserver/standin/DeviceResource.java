// Stand-in for the remote server: the devices that kept themselves alive and the commands pending for them, in memory.
package ch.schiller.semaserver.standin;

import ch.schiller.devicemanagement.dto.v2.DeviceCommandSetDTO;
import ch.schiller.devicemanagement.dto.v2.DeviceDTO;
import ch.schiller.devicemanagement.dto.v2.DevicelistDTO;
import ch.schiller.devicemanagement.model.Device;
import ch.schiller.devicemanagement.model.DeviceCommand;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("private/v2/devices")
@Produces(MediaType.APPLICATION_XML)
public class DeviceResource {

    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    private static final Map<String, Set<DeviceCommand>> COMMANDS = new ConcurrentHashMap<>();

    /** Queues a command that the device gets with its next keep-alive. */
    public static void queueCommand(String deviceId, DeviceCommand command) {
        COMMANDS.computeIfAbsent(deviceId, id -> ConcurrentHashMap.newKeySet()).add(command);
    }

    /** Queues a command (XML) for the device, as queueCommand does. */
    @POST
    @Path("{deviceId}/commands")
    public void command(@PathParam("deviceId") String deviceId, DeviceCommand command) {
        queueCommand(deviceId, command);
    }

    /** 409 hands over (and drops) the commands pending for the device, 204 when there are none. */
    @PUT
    @Path("alive")
    public Response keepAlive(DeviceDTO dto) {
        DEVICES.put(dto.getDevice().getDeviceId(), dto.getDevice());
        Set<DeviceCommand> pending = COMMANDS.remove(dto.getDevice().getDeviceId());
        if (pending == null || pending.isEmpty()) {
            return Response.noContent().build();
        }
        return Response.status(Response.Status.CONFLICT).entity(new DeviceCommandSetDTO(pending)).build();
    }

    @GET
    public DevicelistDTO list() {
        return new DevicelistDTO(new ArrayList<>(DEVICES.values()));
    }
}
