/*
 * Reads and writes visits through the server connection's private interface and turns transport
 * failures into PersistenceException. Most calls go through the ServerConnectionUtil get, post and
 * put helpers with version v2. storeVisit instead sends its own v3 POST under the patient's
 * resource and treats a 409 as success. The lookups return null whenever rethrowIfNot404 returns
 * instead of throwing. resolveVisitDeps links each visit to one shared Patient object per patient,
 * fetching patients that are not embedded through PatientRestService, and extractVisit swaps in
 * lazily loaded recordings.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.ecg.pdms.dto.v1.IdentifierDTO;
import ch.schiller.ecg.pdms.dto.v1.PatientDTO;
import ch.schiller.ecg.pdms.dto.v1.VisitDTO;
import ch.schiller.ecg.pdms.dto.v1.VisitlistDTO;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.semaserver.LazyRecordingSet;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.EDataMediaType;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.ServerConnectionException;
import ch.schiller.semaserver.util.exception.WebServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisitRestService implements IRestService {

    /**
     * Version segment sent with every resource path here except in storeVisit, which asks for
     * "v3".
     */
    static final String RESOURCE_VERSION = "v2";
    static final String RESOURCE_VISIT = "visits";
    static final String RESOURCE_VISIT_ID = "vid";
    static final String RESOURCE_PATIENT = "patient";

    private static final Logger LOG = LoggerFactory.getLogger(VisitRestService.class);

    /**
     * Used only by resolveVisitDeps, to fetch patients that a visit DTO does not carry.
     */
    private final PatientRestService patientRestService = new PatientRestService();

    public Visit storeVisit(VisitDTO visitDTO) {
        LOG.debug("REST: Insert visit {}", visitDTO.getId());
        Response postResponse = null;
        try {
            IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            EDataMediaType mediaType = serverConnection.getServerConnectionConfig().getMediaType();
            // Example: parent uid "p1" gives the path "patients/p1/visits".
            String resource = new StringBuilder()
                    .append("patients")
                    .append('/')
                    .append(visitDTO.getParentUid())
                    .append('/')
                    .append(RESOURCE_VISIT)
                    .toString();
            WebTarget postResource = serverConnection.getWebTarget(EServerInterfaceType.Private, resource,
                    "v3");
            // The body is serialized in the connection's configured media type, and the same type
            // is requested for the response.
            postResponse = postResource.request(mediaType.getValue()).post(Entity.entity(visitDTO, mediaType.getValue()));
            // On a 409 the visit is read from the response body, so the caller gets the copy the
            // server already has rather than the argument.
            if (postResponse.getStatus() == 409) {//It's ok if already exists
                return postResponse.readEntity(VisitDTO.class).getVisit();
            } else if (postResponse.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                // Any other non-2xx status fails here with no cause attached, because no exception
                // was thrown.
                throw new PersistenceException(String.format("Store visit %s failed", visitDTO.getId()), null);
            }
            // On a 2xx status the response body is not read, and the visit comes from the argument
            // DTO.
            return visitDTO.getVisit();
        } catch (ProcessingException | ServerConnectionException ex) {
            throw new PersistenceException(String.format("Store visit %s failed", visitDTO.getId()), ex);
        } finally {
            // Runs on every path, including after the 409 body is read. postResponse is still null
            // if the failure came before the post was sent.
            ServerConnectionUtil.closeSilent(postResponse);
        }
    }

    public void updateVisit(VisitDTO visitDTO) {
        LOG.debug("REST: Update visit {}", visitDTO.getId());
        try {
            ServerConnectionUtil.getServerConnection().putData(EServerInterfaceType.Private, RESOURCE_VISIT + '/' + visitDTO.getId(),
                    RESOURCE_VERSION, visitDTO);
        } catch (WebServiceException ex) {
            throw new PersistenceException(String.format("Update visit %s failed", visitDTO.getId()), ex);
        }
    }

    /**
     * Returns null for a visit that is not found, provided rethrowIfNot404 lets the exception
     * pass.
     */
    public VisitDTO getVisit(String visitUID) {
        LOG.debug("REST: Get visit {}", visitUID);
        try {
            return ServerConnectionUtil.getServerConnection().getData(EServerInterfaceType.Private,
                    RESOURCE_VISIT + '/' + visitUID, RESOURCE_VERSION, VisitDTO.class);
        } catch (WebServiceException ex) {
            rethrowIfNot404(String.format("Get visit %s failed", visitUID), ex);
            return null;
        }
    }

    public VisitDTO getVisitByVisitID(String visitID) {
        LOG.debug("REST: Get visit {}", visitID);
        try {
            // The visit ID travels as an IdentifierDTO in a POST body to "visits/vid", not as a
            // path segment.
            return ServerConnectionUtil.getServerConnection().postData(EServerInterfaceType.Private,
                    RESOURCE_VISIT + '/' + RESOURCE_VISIT_ID, RESOURCE_VERSION, new IdentifierDTO(visitID), VisitDTO.class);
        } catch (WebServiceException ex) {
            rethrowIfNot404(String.format("Get visit %s by VID failed", visitID), ex);
            return null;
        }
    }

    public VisitlistDTO getVisitsByPatientUID(String patientUID) {
        LOG.debug("REST: Get visit by patient uid {}", patientUID);
        try {
            return ServerConnectionUtil.getServerConnection().getData(EServerInterfaceType.Private,
                    RESOURCE_VISIT + '/' + RESOURCE_PATIENT + '/' + patientUID, RESOURCE_VERSION, VisitlistDTO.class);
        } catch (WebServiceException ex) {
            rethrowIfNot404(String.format("Get visit %s by patient uid failed", patientUID), ex);
            return null;
        }
    }

    /**
     * Sends one request per uid, in sequence. Uids for which getVisit returns null are dropped, so
     * the set can be smaller than the input, and empty input sends no request.
     */
    public Set<VisitDTO> loadVisits(Set<String> visitUuids) {
        LOG.debug("REST: Load visits {}", visitUuids);
        Set<VisitDTO> returnSet = new HashSet<>();
        for (String visitUuid : visitUuids) {
            VisitDTO loadedVisit = getVisit(visitUuid);
            if (loadedVisit != null) {
                returnSet.add(loadedVisit);
            }
        }
        return returnSet;
    }

    /**
     * Needs every visit's parent uid to match a key collected in the first loop; otherwise the
     * lookup in the last loop yields null and addVisit throws.
     */
    public List<Visit> resolveVisitDeps(Collection<VisitDTO> visitDTOList) {
        Map<String, PatientDTO> patientDTOMap = new HashMap<>();
        for (VisitDTO visitDTO : visitDTOList) {
            // An embedded patient is always put in the map, replacing any earlier entry under the
            // same id.
            if (visitDTO.getPatient() != null) {
                patientDTOMap.put(visitDTO.getPatient().getId(), visitDTO.getPatient());
            } else if (!patientDTOMap.containsKey(visitDTO.getParentUid())) {
                PatientDTO patientDTO = patientRestService.getPatientByUID(visitDTO.getParentUid());
                // The fetched patient is stored under its own id, which the last loop then looks
                // up by parent uid.
                patientDTOMap.put(patientDTO.getId(), patientDTO);
            }
        }
        Map<String, Patient> patientMap = new HashMap<>();
        for (Map.Entry<String, PatientDTO> entry : patientDTOMap.entrySet()) {
            // Each PatientDTO is converted once, so all visits of one patient are added to the
            // same Patient instance.
            patientMap.put(entry.getKey(), entry.getValue().getPatient());
        }
        List<Visit> visitList = new ArrayList<>();
        for (VisitDTO visitDTO : visitDTOList) {
            Visit visit = extractVisit(visitDTO);
            patientMap.get(visitDTO.getParentUid()).addVisit(visit);
            visitList.add(visit);
        }
        return visitList;
    }

    public Visit extractVisit(VisitDTO visitDTO) {
        Visit visit = visitDTO.getVisit();
        // Recordings are replaced only when the DTO lists recording uids; otherwise the visit
        // keeps whatever getVisit set.
        if (!visitDTO.getRecordingUids().isEmpty()) {
            visit.setRecordings(new LazyRecordingSet(visit, visitDTO.getRecordingUids()));
        }
        return visit;
    }

}
