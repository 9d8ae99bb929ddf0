/*
 * Reads recording files over the server's private REST interface at version v1, alone or as a set
 * that skips any not returned. It also asks the server whether a stored file is valid.
 * resolveRecordingFileDeps turns DTOs into RecordingFile models. It fetches each parent recording,
 * resolves them all in one call, and attaches every file whose recording was found.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.ecg.pdms.dto.v1.RecordingDTO;
import ch.schiller.ecg.pdms.dto.v1.RecordingFileDTO;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingFileRestService implements IRestService {

    static final String RESOURCE_VERSION = "v1";
    static final String RESOURCE_RECORDINGFILES = "recordingfiles";
    static final String RESOURCE_ISVALID = "isvalid";

    private static final Logger LOG = LoggerFactory.getLogger(RecordingFileRestService.class);

    /**
     * Created once per instance in the constructor and used only to fetch and resolve parent
     * recordings.
     */
    private final RecordingRestService recordingRestService;

    public RecordingFileRestService() {
        recordingRestService = new RecordingRestService();
    }

    public RecordingFileDTO getRecordingFile(final String recordingFileUID) {
        LOG.debug("REST: Get recordingfile {}", recordingFileUID);
        RecordingFileDTO recordingFileFound = null;
        try {
            recordingFileFound = ServerConnectionUtil.getServerConnection().getData(EServerInterfaceType.Private, RESOURCE_RECORDINGFILES + "/" + recordingFileUID,
                    RESOURCE_VERSION, RecordingFileDTO.class);
        } catch(final WebServiceException ex) {
            rethrowIfNot404(String.format("Get recording file %s failed", recordingFileUID), ex);
        }
        return recordingFileFound;
    }

    public Set<RecordingFileDTO> loadRecordingFiles(final Set<String> recordingFileUuids) {
        LOG.debug("REST: Load recordingfiles {}", recordingFileUuids);
        RecordingFileDTO loadedRecordingFile;
        final Set<RecordingFileDTO> returnSet = new HashSet<>();
        // One GET per uid; files that come back null are skipped, so two uids with one missing
        // give a set of one.
        for(String recordingFileUuid : recordingFileUuids) {
            loadedRecordingFile = getRecordingFile(recordingFileUuid);
            if(loadedRecordingFile != null) {
                returnSet.add(loadedRecordingFile);
            }
        }
        return returnSet;
    }

    public boolean isServerRecordingFileValid(final String recordingFileUID) {
        LOG.debug("REST: Check server recording file is valid {}", recordingFileUID);
        try {
            final String resource = RESOURCE_RECORDINGFILES + "/" + recordingFileUID + "/" + RESOURCE_ISVALID;
            // The plain-text body is discarded; only whether this call throws decides the answer,
            // so any successful response means valid.
            ServerConnectionUtil.getServerConnection().getPlainText(EServerInterfaceType.Private, resource, RESOURCE_VERSION);
            return true;
        } catch(final WebServiceException ex) {
            // 404 and 409 mean the file is not valid, anything else is an error
            if(ex.getStatusCode() != 404 && ex.getStatusCode() != 409) {
                throw new PersistenceException(String.format("Check recording file %s validity failed", recordingFileUID), ex);
            }
        }
        return false;
    }

    public List<RecordingFile> resolveRecordingFileDeps(final Collection<RecordingFileDTO> recordingFileDTOList) {
        final List<RecordingFile> recordingFileList = new ArrayList<>();

        // first, resolve all recording
        final Map<String, RecordingDTO> recordingDTOMap = new HashMap<>();
        // Each parent uid whose recording exists is fetched once; a parent whose recording came
        // back null is requested again for each file that names it.
        for(RecordingFileDTO recordingFileDTO : recordingFileDTOList) {
            if(!recordingDTOMap.containsKey(recordingFileDTO.getParentUid())) {
                final RecordingDTO recordingDTO = recordingRestService.getRecording(recordingFileDTO.getParentUid());
                // Keyed by the recording id but later looked up by the file's parent uid, so both
                // must match. A recording the server no longer has is left out.
                if (recordingDTO != null) {
                    recordingDTOMap.put(recordingDTO.getId(), recordingDTO);
                }
            }
        }
        // All recordings are resolved before any file is attached, so the second loop links files
        // to resolved Recording objects looked up by parent uid.
        final Map<String, Recording> recordingMap = createUUidToObjectMap(recordingRestService.resolveRecordingDeps(recordingDTOMap.values()));

        for(RecordingFileDTO recordingFileDTO : recordingFileDTOList) {
            final RecordingFile recordingFile = recordingFileDTO.getRecordingFile();
            // A file whose recording is gone is returned unattached.
            final Recording recording = recordingMap.get(recordingFileDTO.getParentUid());
            if (recording != null) {
                // Links the file into the resolved recording; the same object also goes into the
                // returned list.
                recording.addRecordingFile(recordingFile);
            }
            recordingFileList.add(recordingFile);
        }
        return recordingFileList;
    }
}
