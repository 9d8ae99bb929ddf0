/*
 * Loads a single interpretation DTO by its UID from the server's private v1 interpretations
 * resource.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.ecg.pdms.dto.v1.InterpretationDTO;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterpretationRestService implements IRestService {

    static final String RESOURCE_VERSION = "v1";

    static final String RESOURCE_INTERPRETATIONS = "interpretations";

    private static final Logger LOG = LoggerFactory.getLogger(InterpretationRestService.class);

    public InterpretationDTO getInterpretation(String interpretationUID) {
        LOG.debug("REST: Get interpretation {}", interpretationUID);
        try {
            // The UID is appended after a slash to form the resource path; for example, UID abc
            // gives interpretations/abc.
            return ServerConnectionUtil.getServerConnection().getData(EServerInterfaceType.Private, RESOURCE_INTERPRETATIONS + "/" + interpretationUID, RESOURCE_VERSION, InterpretationDTO.class);
        }
        catch (WebServiceException ex) {
            // A 404 returns null to mean "no such interpretation". Other web service errors throw
            // PersistenceException.
            rethrowIfNot404(String.format("Get interpretation %s failed", interpretationUID), ex);
            return null;
        }
    }

}
