/*
 * Handles patient records over the server's private REST interface at version v3: lookup by server
 * uid or by patient identifier, create, update, delete, search and count. Lookups and searches
 * hand a WebServiceException to rethrowIfNot404. When that call returns they fall back to null, an
 * empty ResultListDTO or zero. Update and delete wrap every failure in PersistenceException.
 * storePatient works on the WebTarget directly so it can read the status and treat a 409 conflict
 * as success. resolvePatientDeps turns DTOs into Patient models whose visits go through a
 * LazyVisitSet over the DTO's visit uids.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.ecg.pdms.dto.v1.IdentifierDTO;
import ch.schiller.ecg.pdms.dto.v1.PatientDTO;
import ch.schiller.ecg.pdms.dto.v1.ResultListDTO;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.metadata.dto.v1.SearchResultDTO;
import ch.schiller.persistence.semaserver.LazyVisitSet;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.EDataMediaType;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.ServerConnectionException;
import ch.schiller.semaserver.util.exception.WebServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatientRestService implements IRestService {

    /**
     * Version segment used by every request in this class.
     */
    static final String RESOURCE_VERSION = "v3";
    static final String RESOURCE_PATIENTS = "patients";
    static final String RECOURCE_PID = "pid";
    static final String RESOURCE_SEARCH = "search";

    private static final Logger LOG = LoggerFactory.getLogger(PatientRestService.class);

    public PatientRestService() {
    }

    public PatientDTO getPatientByUID(final String patientUID) {
        LOG.debug("REST: Get patient by uuid {}", patientUID);
        PatientDTO patientFound = null;
        try {
            // GET to patients/{uid}; the result is null when the failure goes to rethrowIfNot404
            // and that call returns.
            patientFound = ServerConnectionUtil.getServerConnection().getData(EServerInterfaceType.Private, RESOURCE_PATIENTS + "/" + patientUID, RESOURCE_VERSION,
                    PatientDTO.class);
        } catch(final WebServiceException ex) {
            rethrowIfNot404(String.format("Get patient %s by UID failed", patientUID), ex);
        }
        return patientFound;
    }

    public PatientDTO getPatientByPatientID(final String patientId) {
        LOG.debug("REST: Get patient by patientId {}", patientId);
        PatientDTO patientFound = null;
        try {
            // The patient identifier travels in an IdentifierDTO body of a POST to patients/pid,
            // not in the path.
            patientFound = ServerConnectionUtil.getServerConnection()
                    .postData(EServerInterfaceType.Private, RESOURCE_PATIENTS + "/" + RECOURCE_PID, RESOURCE_VERSION, new IdentifierDTO(patientId),
                            PatientDTO.class);
        } catch(final WebServiceException ex) {
            rethrowIfNot404(String.format("Get patient %s by PID failed", patientId), ex);
        }
        return patientFound;
    }

    public Patient storePatient(final PatientDTO patientDTO) {
        LOG.debug("REST: Store patient {} (PatId: {})", patientDTO.getId(), patientDTO.getPatientId());
        Response postResponse = null;
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            // The configured media type serves as both the Accept type and the body's content type
            // of the POST below.
            final EDataMediaType mediaType = serverConnection.getServerConnectionConfig().getMediaType();
            final WebTarget postResource = serverConnection.getWebTarget(EServerInterfaceType.Private, RESOURCE_PATIENTS, RESOURCE_VERSION);
            postResponse = postResource.request(mediaType.getValue()).post(Entity.entity(patientDTO, mediaType.getValue()));
            // The status decides the outcome. A 409 returns the patient read from the response
            // body. Any other non-2xx status throws. A 2xx such as 201 falls through and returns
            // the patient from the caller's own DTO.
            if(postResponse.getStatus() == 409) { // In case of conflict the patient already exists
                // -> just return the patient from the server
                return postResponse.readEntity(PatientDTO.class).getPatient();
            } else if(postResponse.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                // Thrown with a null cause and the status in the message, e.g. a 500 for id p1
                // gives "Store patient p1 failed with http response 500".
                throw new PersistenceException(String.format("Store patient %s failed with http response %s", patientDTO.getId(), postResponse.getStatus()), null);
            }
        } catch(final ProcessingException | ServerConnectionException ex) {
            // Covers failures of the client call itself and of obtaining the server connection.
            throw new PersistenceException(String.format("Store patient %s failed", patientDTO.getId()), ex);
        } finally {
            // Runs on every path, including the 409 return, whose entity has already been read by
            // then, so the response is released only after it is no longer needed.
            ServerConnectionUtil.closeSilent(postResponse);
        }
        // On success the patient built from the submitted DTO is returned, not anything read from
        // the response.
        return patientDTO.getPatient();
    }

    public void updatePatient(final PatientDTO patientDTO) {
        LOG.debug("REST: Update patient {} (PatId: {})", patientDTO.getId(), patientDTO.getPatientId());
        try {
            // PUT to patients/{id}; every failure, whatever its status, becomes a
            // PersistenceException.
            ServerConnectionUtil.getServerConnection().putData(EServerInterfaceType.Private, RESOURCE_PATIENTS + "/" + patientDTO.getId(), RESOURCE_VERSION,
                    patientDTO);
        } catch(final WebServiceException ex) {
            throw new PersistenceException(String.format("Update patient %s failed", patientDTO.getId()), ex);
        }
    }

    public void deletePatient(final String patientUuid) {
        LOG.debug("REST: Delete patient {}", patientUuid);
        try {
            ServerConnectionUtil.getServerConnection().delete(EServerInterfaceType.Private, RESOURCE_PATIENTS + "/" + patientUuid, RESOURCE_VERSION);
        } catch(final WebServiceException ex) {
            throw new PersistenceException(String.format("Delete patient %s failed", patientUuid), ex);
        }
    }

    public ResultListDTO getResultPatientList(final Query<Patient> query) {
        LOG.debug("REST: Get patient list for query");
        ResultListDTO resultList = null;
        try {
            // The query object itself is posted as the body to patients/search.
            resultList = ServerConnectionUtil.getServerConnection().postData(EServerInterfaceType.Private, RESOURCE_PATIENTS + "/" + RESOURCE_SEARCH, RESOURCE_VERSION,
                    query, ResultListDTO.class);
        } catch(final WebServiceException ex) {
            rethrowIfNot404(String.format("Get patient list failed for query %s", query), ex);
        }
        // Replaces null, whether sent by the server or left after a failure that rethrowIfNot404
        // let through, so callers always get a list object.
        if(resultList == null) {
            resultList = new ResultListDTO();
        }
        return resultList;
    }

    public long getNumberOfObjects(final Query<Patient> query) {
        LOG.debug("REST: Get number of objects for query");
        SearchResultDTO searchResult = null;
        try {
            // Same query body as the search, posted to patients/numberof.
            searchResult = ServerConnectionUtil.getServerConnection().postData(EServerInterfaceType.Private, RESOURCE_PATIENTS + "/numberof",
                    RESOURCE_VERSION, query, SearchResultDTO.class);
        } catch(final WebServiceException ex) {
            rethrowIfNot404(String.format("Get number of objects failed for query %s", query), ex);
        }
        // A missing result counts as zero objects.
        if(searchResult == null) {
            return 0;
        }
        return searchResult.getNumberOfObjects();
    }

    public List<Patient> resolvePatientDeps(final Collection<PatientDTO> patientDTOList) {
        final List<Patient> patientList = new ArrayList<>();
        for(PatientDTO patientDTO : patientDTOList) {
            final Patient patient = patientDTO.getPatient();
            // Visits are set only when the DTO lists visit uids; with an empty list the patient
            // keeps whatever visits getPatient gave it. The LazyVisitSet gets both the patient and
            // the uid list.
            if(!patientDTO.getVisitUidList().isEmpty()) {
                patient.setVisits(new LazyVisitSet(patient, patientDTO.getVisitUidList()));
            }
            patientList.add(patient);
        }
        return patientList;
    }
}
