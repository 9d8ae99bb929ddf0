/*
 * Asks the server whether maintenance mode is on, judging only by the status code of a GET on the
 * private v1 maintenance resource.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaintenanceRestService implements IRestService {

    static final String RESOURCE_VERSION = "v1";

    static final String RESOURCE_MAINTENANCE = "maintenance";

    private static final Logger LOG = LoggerFactory.getLogger(MaintenanceRestService.class);

    public boolean isMaintenanceEnabled() {
        LOG.debug("REST: Check for maintenance mode");
        Response response = null;
        try {
            WebTarget webResource = ServerConnectionUtil.getServerConnection().getWebTarget(EServerInterfaceType.Private, RESOURCE_MAINTENANCE, RESOURCE_VERSION);
            response = webResource.request().get();
            // 200 means enabled and 403 means disabled. Any other status is raised as a
            // WebServiceException so the catch below can apply the 404 rule.
            switch (response.getStatus()) {
                case 200:
                    return true;
                case 403:
                    return false;
                default:
                    throw new WebServiceException("Check for maintenance mode failed", response.getStatus(), null);
            }
        }
        catch (WebServiceException ex) {
            // A 404, whether it comes from the connection or from the switch, counts as
            // maintenance disabled. Any other status becomes a PersistenceException.
            rethrowIfNot404(ex.getMessage(), ex);
            return false;
        }
        finally {
            // The response is closed after every outcome; it stays null if getWebTarget or the
            // request threw before a response existed.
            ServerConnectionUtil.closeSilent(response);
        }
    }
}
