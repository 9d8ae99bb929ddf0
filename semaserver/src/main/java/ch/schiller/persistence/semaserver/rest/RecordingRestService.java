/*
 * Wraps the server's recording endpoints behind plain Java calls: delete, fetch, reassign, search,
 * count and mark as read. Each call builds its resource path from the constants below and asks
 * ServerConnectionUtil for the connection anew, so the class holds no connection state. A
 * WebServiceException is either wrapped in a PersistenceException or handed to rethrowIfNot404;
 * when that returns, the call gives back null, zero or an empty result. Fetched RecordingDTOs
 * become model objects through extractRecording, and resolveRecordingDeps attaches them to Visit
 * objects that it resolves through the VisitRestService field.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.ecg.pdms.dto.v1.RecordingDTO;
import ch.schiller.ecg.pdms.dto.v1.RecordingReassignDTO;
import ch.schiller.ecg.pdms.dto.v1.RecordinglistDTO;
import ch.schiller.ecg.pdms.dto.v1.ResultListDTO;
import ch.schiller.ecg.pdms.dto.v1.VisitDTO;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.metadata.dto.v1.SearchResultDTO;
import ch.schiller.persistence.semaserver.LazyInterpretationSet;
import ch.schiller.persistence.semaserver.LazyMedicationSet;
import ch.schiller.persistence.semaserver.LazyRecordingFileSet;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import static ch.schiller.ecg.pdms.model.ERecordingSyncState.Synced;
import static ch.schiller.semaserver.util.EServerInterfaceType.Private;
import static java.lang.String.format;
import static java.util.Collections.emptyList;

@Slf4j
public class RecordingRestService implements IRestService {
    /**
     * Version sent with every call here except getRecordingList, which passes "v2".
     */
    static final String RESOURCE_VERSION = "v3";
    static final String RESOURCE_PATIENT = "patient";
    static final String RESOURCE_RECORDING = "recordings";
    static final String RESOURCE_REASSIGN = "reassign";
    static final String RESOURCE_SEARCH = "search";


    /**
     * Used only by resolveRecordingDeps, both to fetch parent visits missing from the DTOs and to
     * turn visit DTOs into Visit objects.
     */
    private final VisitRestService visitRestService = new VisitRestService();

    public void deleteRecording(final String recordingUuid) {
        log.debug("REST: Delete recording {}", recordingUuid);
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            // The path is recordings/<uuid>, so uuid "abc" gives "recordings/abc" at v3. Unlike
            // getRecording, every failure status is raised as a PersistenceException.
            serverConnection.delete(Private, RESOURCE_RECORDING + "/" + recordingUuid, RESOURCE_VERSION);
        } catch (final WebServiceException ex) {
            throw new PersistenceException(format("Delete recording %s failed", recordingUuid), ex);
        }
    }

    /**
     * Sends one request per uuid through getRecording and drops the nulls it returns, so the set
     * can be smaller than the input. An empty input set gives an empty set without contacting the
     * server.
     */
    public Set<RecordingDTO> loadRecordings(final Set<String> recordingUuids) {
        log.debug("REST: Load recordings {}", recordingUuids);
        final Set<RecordingDTO> returnSet = new HashSet<>();
        for (final String recordingUuid : recordingUuids) {
            final RecordingDTO loadedRecording = getRecording(recordingUuid);
            if (loadedRecording != null) {
                returnSet.add(loadedRecording);
            }
        }
        return returnSet;
    }

    public RecordingDTO getRecording(final String recordingUID) {
        log.debug("REST: Get recording {}", recordingUID);
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            // GET on recordings/<uid> at v3, with the JSON body read as a RecordingDTO.
            return serverConnection
                    .getData(Private, RESOURCE_RECORDING + "/" + recordingUID, RESOURCE_VERSION, RecordingDTO.class);
        } catch (final WebServiceException ex) {
            // When rethrowIfNot404 returns for this failure, null is returned, and loadRecordings
            // then skips that uid.
            rethrowIfNot404(format("Get recording %s failed", recordingUID), ex);
            return null;
        }
    }

    public void reassignRecording(final RecordingReassignDTO recordingReassignDTO) {
        log.debug("REST: Reassign recording {}", recordingReassignDTO.getRecordingUUid());
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            // Reassignment is a POST to recordings/reassign; the uuid travels inside the DTO body,
            // not in the path.
            serverConnection
                    .postData(Private, RESOURCE_RECORDING + "/" + RESOURCE_REASSIGN, RESOURCE_VERSION,
                              recordingReassignDTO);
        } catch (final WebServiceException ex) {
            throw new PersistenceException(
                    format("Reassign recording %s failed", recordingReassignDTO.getRecordingUUid()), ex);
        }
    }

    public ResultListDTO getResultRecordingList(final Query<Recording> query) {
        log.debug("REST: Get recording list for query");
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            // The Query object itself is the POST body to recordings/search at v3.
            final ResultListDTO results = serverConnection
                    .postData(Private, RESOURCE_RECORDING + "/" + RESOURCE_SEARCH, RESOURCE_VERSION, query,
                              ResultListDTO.class);
            if (results != null) {
                return results;
            }
        } catch (final WebServiceException ex) {
            rethrowIfNot404(format("Get recording list failed for query %s", query), ex);
        }
        // Reached on a null body or on a failure that rethrowIfNot404 lets through, so this method
        // never returns null.
        return new ResultListDTO();
    }

    public List<RecordingDTO> getRecordingList(final Query<Recording> query) {
        log.debug("REST: Get recording list for query");
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            // Same search path as getResultRecordingList but at version "v2", with the answer read
            // as a RecordinglistDTO.
            final RecordinglistDTO recordingList = serverConnection
                    .postData(Private, RESOURCE_RECORDING + "/" + RESOURCE_SEARCH, "v2", query,
                              RecordinglistDTO.class);
            if (recordingList != null) {
                return recordingList.getRecordinglist();
            }
        } catch (final WebServiceException ex) {
            rethrowIfNot404(format("Get recording list failed for query %s", query), ex);
        }
        // Collections.emptyList is immutable, so callers must not add to the list returned on this
        // path.
        return emptyList();
    }

    /**
     * Takes a raw Query, so a query for any entity type can be counted. The count comes from
     * recordings/numberof, and both a null body and a tolerated failure give 0.
     */
    @SuppressWarnings("rawtypes")
    public long getNumberOfObjects(final Query query) {
        log.debug("REST: Get number of objects for query");
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            final SearchResultDTO searchResult = serverConnection
                    .postData(Private, RESOURCE_RECORDING + "/numberof", RESOURCE_VERSION, query,
                              SearchResultDTO.class);
            if (searchResult == null) {
                return 0;
            } else {
                return searchResult.getNumberOfObjects();
            }
        } catch (final WebServiceException ex) {
            rethrowIfNot404(format("Get number of objects failed for query %s", query), ex);
            return 0;
        }
    }

    /**
     * Unwraps the Recording from the DTO and marks it Synced. Interpretations, medications and
     * recording files are replaced by lazy sets built from the uid lists, each only when its list
     * is non-empty. An empty list leaves that property of the Recording as the DTO delivered it.
     */
    public Recording extractRecording(final RecordingDTO recordingDTO) {
        final Recording recording = recordingDTO.getRecording();

        if (!recordingDTO.getInterpretationUids().isEmpty()) {
            recording.setInterpretations(new LazyInterpretationSet(recording, recordingDTO.getInterpretationUids()));
        }
        if (!recordingDTO.getMedicationUids().isEmpty()) {
            recording.setMedications(new LazyMedicationSet(recording, recordingDTO.getMedicationUids()));
        }
        if (!recordingDTO.getRecordingFileUids().isEmpty()) {
            recording.setRecordingFiles(new LazyRecordingFileSet(recording, recordingDTO.getRecordingFileUids()));
        }
        recording.setSynced(Synced);
        return recording;
    }

    /**
     * Works in two passes. The first collects one VisitDTO per parent uid and resolves them all in
     * one resolveVisitDeps call. The second converts each recording and adds it to its parent
     * Visit. Visits must be resolved first so the second pass can find every parent.
     */
    public List<Recording> resolveRecordingDeps(final Collection<RecordingDTO> recordingDTOList) {
        final Map<String, VisitDTO> visitDTOMap = new HashMap<>();

        // First get all referenced visits
        for (final RecordingDTO recordingDTO : recordingDTOList) {
            // Use the visit included in the DTO if present, otherwise
            // retrieve it by the parent uid:
            if (recordingDTO.getVisit() != null) {
                // An embedded visit replaces any entry already stored for the same parent uid,
                // including one fetched from the server earlier in the loop.
                visitDTOMap.put(recordingDTO.getParentUid(), recordingDTO.getVisit());
            } else if (!visitDTOMap.containsKey(recordingDTO.getParentUid())) {
                // Visits are fetched only once per parent uid. For example, three DTOs with parent
                // "v1" and no embedded visit cause a single getVisit("v1").
                visitDTOMap
                        .put(recordingDTO.getParentUid(), visitRestService.getVisit(recordingDTO.getParentUid()));
            }
        }
        // Keyed by uid through createUUidToObjectMap; the lookup below uses each DTO's parent uid
        // as the key.
        final Map<String, Visit> visitMap =
                createUUidToObjectMap(visitRestService.resolveVisitDeps(visitDTOMap.values()));

        final List<Recording> recordingList = new ArrayList<>();
        for (final RecordingDTO recordingDTO : recordingDTOList) {
            final Recording recording = extractRecording(recordingDTO);
            // There is no null check here, so each recording's parent uid is expected to be a key
            // of visitMap.
            final Visit parentVisit = visitMap.get(recordingDTO.getParentUid());
            parentVisit.addRecording(recording);
            // The output keeps the order of the input collection.
            recordingList.add(recording);
        }
        return recordingList;
    }

    public void markRecordingAsRead(final String recordingUID) {
        log.debug("REST: Mark as read {}", recordingUID);
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            // For example, uid "r1" gives "recordings/r1/markasread". The path carries the whole
            // request, so the PUT body is null.
            final String resource = format("%s/%s/markasread", RESOURCE_RECORDING, recordingUID);
            serverConnection.putData(Private, resource, RESOURCE_VERSION, null);
        } catch (final WebServiceException ex) {
            throw new PersistenceException(format("Mark as read %s failed", recordingUID), ex);
        }
    }
}
