/*
 * Talks to the server's private v2 devices resource. keepAlive sends a device heartbeat with PUT
 * and returns any commands the server hands back, and getAllDevices fetches the device list.
 * keepAlive builds its request from the connection's WebTarget and configured media type so it can
 * inspect the raw status code. getAllDevices uses the connection's getData helper and the shared
 * 404 rule of IRestService.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.devicemanagement.dto.v2.DeviceCommandSetDTO;
import ch.schiller.devicemanagement.dto.v2.DeviceDTO;
import ch.schiller.devicemanagement.dto.v2.DevicelistDTO;
import ch.schiller.devicemanagement.model.Device;
import ch.schiller.devicemanagement.model.DeviceCommand;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.EDataMediaType;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.ServerConnectionException;
import ch.schiller.semaserver.util.exception.WebServiceException;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceRestService implements IRestService {

    static final String RESOURCE_VERSION = "v2";

    static final String RESOURCE_DEVICES = "devices";

    private static final Logger LOG = LoggerFactory.getLogger(DeviceRestService.class);

    public Set<DeviceCommand> keepAlive(DeviceDTO deviceDTO) {
        LOG.debug("REST: Keep device {} alive", deviceDTO.getDevice().getDeviceId());
        Response putResponse = null;
        try {
            IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            EDataMediaType mediaType = serverConnection.getServerConnectionConfig().getMediaType();
            WebTarget webTarget = serverConnection.getWebTarget(EServerInterfaceType.Private, RESOURCE_DEVICES + "/alive", RESOURCE_VERSION);
            // The configured media type is used both as the accepted response type and as the
            // content type of the body.
            putResponse = webTarget.request(mediaType.getValue()).put(Entity.entity(deviceDTO, mediaType.getValue()));

            // A 409 Conflict is not an error here. Its body is read as a DeviceCommandSetDTO, and
            // its command set is returned to the caller.
            if (putResponse.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                return putResponse.readEntity(DeviceCommandSetDTO.class).getDeviceCommandSet();
            }
            else if (putResponse.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new PersistenceException(String.format("Keep device %s alive failed, http error: %s", deviceDTO.getDevice().getDeviceId(), putResponse.getStatus()));
            }
            return Collections.emptySet();
        }
        catch (IllegalStateException | ProcessingException | ServerConnectionException ex) {
            throw new PersistenceException(String.format("Keep device %s alive failed", deviceDTO.getDevice().getDeviceId()), ex);
        }
        finally {
            // Closes the response on every path, including after readEntity and after exceptions.
            // putResponse is still null here if the request was never sent.
            ServerConnectionUtil.closeSilent(putResponse);
        }
    }

    public List<Device> getAllDevices() {
        LOG.debug("REST: Get all devices.");
        try {
            return ServerConnectionUtil.getServerConnection().getData(EServerInterfaceType.Private, RESOURCE_DEVICES, RESOURCE_VERSION, DevicelistDTO.class).getDevicelist();
        }
        catch (WebServiceException ex) {
            // A 404 yields an empty list; any other web service error throws PersistenceException.
            rethrowIfNot404("Get device list failed", ex);
            return Collections.emptyList();
        }
    }
}
