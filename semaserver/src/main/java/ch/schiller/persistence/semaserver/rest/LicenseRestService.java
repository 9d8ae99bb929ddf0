/*
 * Handles floating license checkin and checkout against the shared server connection, and license
 * activation against a server the caller names. Checkin and checkout use the connection from
 * ServerConnectionUtil on the private v1 license resource. activate opens its own HTTPS
 * ServerConnection to the given host and port, posts ActivationData to the public guest/activate
 * resource, and closes that connection afterwards. Checkout turns 403 and 409 responses into two
 * different LicenseException subclasses that carry the server's message text.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.devicemanagement.dto.v2.DeviceDTO;
import ch.schiller.license.model.floating.FloatingLicense;
import ch.schiller.licensing.simple.entity.ActivationData;
import ch.schiller.licensing.simple.entity.LicenseKey;
import ch.schiller.licensing.simple.exception.InvalidFloatingLicenseException;
import ch.schiller.licensing.simple.exception.LicenseException;
import ch.schiller.licensing.simple.exception.MaxFloatingLicenseException;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.EDataMediaType;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.ServerConnectionException;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.semaserver.util.impl.HttpsClientFactory;
import ch.schiller.semaserver.util.impl.ServerConnection;

import java.util.Optional;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Checkin, checkout and activate of a floating devices (license).
 */
public class LicenseRestService implements IRestService {

    static final String RESOURCE_VERSION = "v1";

    static final String RESOURCE_LICENSE = "license";
    static final String RESCOURCE_GUEST = "guest";
    static final String RESOURCE_ACTIVATE = "activate";
    static final String PROTOCOL = "https";
    /**
     * The protocol and server name are used only for the one-off connection that activate builds.
     */
    static final String SERVERNAME = "SPM";

    public void checkin(DeviceDTO deviceDTO) {
        try {
            IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            // The checkin response is not inspected. Only processing and connection failures are
            // wrapped into PersistenceException.
            serverConnection.putData(EServerInterfaceType.Private, RESOURCE_LICENSE + "/checkin", RESOURCE_VERSION, deviceDTO);
        }
        catch (ProcessingException | ServerConnectionException ex) {
            throw new PersistenceException("Floating license checkin failed", ex);
        }
    }

    public FloatingLicense checkout(DeviceDTO deviceDTO) throws LicenseException {
        Response putResponse = null;
        try {
            IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            EDataMediaType mediaType = serverConnection.getServerConnectionConfig().getMediaType();
            WebTarget webTarget = serverConnection.getWebTarget(EServerInterfaceType.Private, RESOURCE_LICENSE + "/checkout", RESOURCE_VERSION);
            // The configured media type is used both for the Accept header and for the request
            // body.
            putResponse = webTarget.request(new MediaType[]{mediaType.getValue()}).put(Entity.entity(deviceDTO, mediaType.getValue()));

            // A 403 Forbidden becomes InvalidFloatingLicenseException and a 409 Conflict becomes
            // MaxFloatingLicenseException. Each carries the response body read as text and
            // propagates to the caller through the declared LicenseException.
            if (putResponse.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
                throw new InvalidFloatingLicenseException((String) putResponse.readEntity(String.class));
            }
            else if (putResponse.getStatus() == Response.Status.CONFLICT.getStatusCode()) {
                throw new MaxFloatingLicenseException((String) putResponse.readEntity(String.class));
            }
            else if (putResponse.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new PersistenceException("Floating license checkout failed");
            }

            // Only a 2xx response reaches this point, and its body is deserialized as the
            // FloatingLicense.
            return putResponse.readEntity(FloatingLicense.class);
        }
        catch (ProcessingException | ServerConnectionException ex) {
            throw new PersistenceException("Floating license checkout failed", ex);
        }
        finally {
            // Runs after success and after each thrown status, so the response is released in both
            // cases.
            ServerConnectionUtil.closeSilent(putResponse);
        }
    }

    public Optional<LicenseKey> activate(String serverUrl, int port, String applicationId, String activationKey, String hostId) {
        // A fresh config is built on every call, pointing at the given host and port over https.
        // It does not depend on the shared connection used by checkin and checkout.
        ServerConnectionConfig config = new ServerConnectionConfig(PROTOCOL, serverUrl, port, SERVERNAME, null, null);
        final ActivationData activationData = new ActivationData(applicationId, activationKey, hostId);
        // try-with-resources closes the one-off connection whether the post succeeds or throws.
        try (ServerConnection connection = new ServerConnection(new HttpsClientFactory(), config)) {
            return Optional.of(connection.postData(EServerInterfaceType.Public, RESCOURCE_GUEST + "/" + RESOURCE_ACTIVATE, RESOURCE_VERSION, activationData, LicenseKey.class));
        }
        catch (WebServiceException ex) {
            // A 409 Conflict yields an empty Optional instead of an error. Any other web service
            // error throws PersistenceException.
            if (ex.getStatusCode() == Response.Status.CONFLICT.getStatusCode()) {
                return Optional.empty();
            }
            throw new PersistenceException("License activation failed", ex);
        }
    }

}
