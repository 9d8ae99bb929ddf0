/*
 * Fetches the server time from the public v2 time resource. A 404 returns null, and other web
 * service errors become a PersistenceException.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.server.dto.v2.ServerTimeDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralRestService implements IRestService {

    static final String RESOURCE_VERSION = "v2";

    static final String RECOURCE_SERVERTIME = "time";
    static final String RECOURCE_SERVER_VERSION = "version";

    private static final Logger LOG = LoggerFactory.getLogger(GeneralRestService.class);

    public ServerTimeDTO getTimeInfo() {
        LOG.debug("REST: Get server time");
        try {
            // Uses the public interface type, as license activation does. The other resources in
            // this package are reached through the private interface.
            return ServerConnectionUtil.getServerConnection().getData(EServerInterfaceType.Public, RECOURCE_SERVERTIME, RESOURCE_VERSION, ServerTimeDTO.class);
        }
        catch (WebServiceException ex) {
            rethrowIfNot404("Get server time failed", ex);
            return null;
        }
    }

}
