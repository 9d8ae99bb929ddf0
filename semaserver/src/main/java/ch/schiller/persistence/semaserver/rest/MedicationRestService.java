/*
 * Reads, creates, updates and deletes medication records over the server's private REST interface,
 * and turns each WebServiceException into a PersistenceException or hands it to rethrowIfNot404. A
 * single lookup returns null when its failure goes to rethrowIfNot404 and that call returns. The
 * set loaders build on that lookup and skip such nulls. resolveMedicationDeps turns DTOs into
 * model objects. It uses its own RecordingRestService to fetch and resolve each parent recording,
 * then attaches every medication whose recording was found.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.ecg.pdms.dto.v1.MedicationDTO;
import ch.schiller.ecg.pdms.dto.v1.RecordingDTO;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicationRestService implements IRestService {

    /**
     * Version segment for the medications/{id} paths; storeMedication posts under the recordings
     * resource with "v3" instead.
     */
    static final String RESOURCE_VERSION = "v1";
    static final String RESOURCE_MEDICATION = "medications";

    private static final Logger LOG = LoggerFactory.getLogger(MedicationRestService.class);

    /**
     * Created once per instance in the constructor and used only to fetch and resolve the
     * recordings that medications belong to.
     */
    private final RecordingRestService recordingRestService;

    public MedicationRestService() {
        recordingRestService = new RecordingRestService();
    }

    public void updateMedication(final MedicationDTO medicationDTO) {
        LOG.debug("REST: Update medication {}", medicationDTO.getId());
        try {
            // PUT to medications/{id}, e.g. id m1 gives medications/m1 at version v1; every
            // WebServiceException is wrapped, whatever its status.
            ServerConnectionUtil.getServerConnection().putData(EServerInterfaceType.Private, RESOURCE_MEDICATION + "/" + medicationDTO.getId(),
                    RESOURCE_VERSION, medicationDTO);
        } catch(final WebServiceException ex) {
            throw new PersistenceException(String.format("Update medication %s failed", medicationDTO.getId()), ex);
        }
    }

    public void storeMedication(final MedicationDTO medicationDTO) {
        LOG.debug("REST: Insert medication {}", medicationDTO.getId());
        try {
            // medications are created below their parent recording
            final String resource = "recordings/" + medicationDTO.getParentUid() + '/' + RESOURCE_MEDICATION;
            // Example: parent uid r7 gives recordings/r7/medications, posted with version "v3"
            // rather than RESOURCE_VERSION.
            ServerConnectionUtil.getServerConnection().postData(EServerInterfaceType.Private, resource, "v3", medicationDTO);
        } catch(final WebServiceException ex) {
            throw new PersistenceException(String.format("Store medication %s failed", medicationDTO.getId()), ex);
        }
    }

    public void deleteMedication(final String medicationUuid) {
        LOG.debug("REST: Delete medication {}", medicationUuid);
        try {
            // Every WebServiceException is wrapped here, so unlike getMedication no status is
            // passed over.
            ServerConnectionUtil.getServerConnection().delete(EServerInterfaceType.Private, RESOURCE_MEDICATION + "/" + medicationUuid,
                    RESOURCE_VERSION);
        } catch(final WebServiceException ex) {
            throw new PersistenceException(String.format("Delete medication %s failed", medicationUuid), ex);
        }
    }

    public MedicationDTO getMedication(final String medicationUID) {
        LOG.debug("REST: Get medication {}", medicationUID);
        // Stays null when the failure is handed to rethrowIfNot404 and that call returns, so
        // callers get null in that case.
        MedicationDTO medication = null;
        try {
            medication = ServerConnectionUtil.getServerConnection().getData(EServerInterfaceType.Private, RESOURCE_MEDICATION + "/" + medicationUID,
                    RESOURCE_VERSION, MedicationDTO.class);
        } catch(final WebServiceException ex) {
            rethrowIfNot404(String.format("Get medication %s failed", medicationUID), ex);
        }
        return medication;
    }

    public Set<MedicationDTO> getMedicationSet(final String recordingUID) {
        LOG.debug("REST: Get medication for recording uuid {}", recordingUID);
        // Returned when the recording lookup gives null; this empty set rejects changes, while a
        // found recording yields a new HashSet from loadMedicationSet.
        Set<MedicationDTO> returnSet = Collections.emptySet();
        // Costs one request for the recording, plus one per medication uid it lists.
        final RecordingDTO recording = recordingRestService.getRecording(recordingUID);
        if(recording != null) {
            returnSet = loadMedicationSet(recording.getMedicationUids());
        }
        return returnSet;
    }

    public Set<MedicationDTO> loadMedicationSet(final Set<String> medicationUuids) {
        LOG.debug("REST: Load medications {}", medicationUuids);
        // Null results are skipped, so the result can be smaller than the input: three uids with
        // one missing give three GET requests and two DTOs.
        final Set<MedicationDTO> returnSet = new HashSet<>();
        MedicationDTO loadedMedication;
        for(String medicationUuid : medicationUuids) {
            loadedMedication = getMedication(medicationUuid);
            if(loadedMedication != null) {
                returnSet.add(loadedMedication);
            }
        }
        return returnSet;
    }

    public List<Medication> resolveMedicationDeps(final Collection<MedicationDTO> medicationDTOList) {
        final List<Medication> medicationList = new ArrayList<>();

        // first, resolve all recording
        final Map<String, RecordingDTO> recordingDTOMap = new HashMap<>();
        // Each parent uid whose recording exists is fetched once: parents r1, r1, r2 make two
        // getRecording calls. A parent whose recording came back null never enters the map, so it
        // is requested again for each medication that names it.
        for(MedicationDTO medicationDTO : medicationDTOList) {
            if(!recordingDTOMap.containsKey(medicationDTO.getParentUid())) {
                final RecordingDTO recordingDTO = recordingRestService.getRecording(medicationDTO.getParentUid());
                // Stored under the recording's own id but looked up by the medication's parent
                // uid, so the two must be equal. A recording the server no longer has is left out.
                if (recordingDTO != null) {
                    recordingDTOMap.put(recordingDTO.getId(), recordingDTO);
                }
            }
        }
        // Every recording is resolved in one call before any medication is attached, so the second
        // loop links to resolved Recording objects taken from this map by parent uid.
        final Map<String, Recording> recordingMap = createUUidToObjectMap(recordingRestService.resolveRecordingDeps(recordingDTOMap.values()));

        for(MedicationDTO medicationDTO : medicationDTOList) {
            final Medication medication = medicationDTO.getMedication();
            // Attaching here links the medication into the resolved recording graph. The same
            // Medication object is also returned in the list, unattached when its recording is gone.
            final Recording recording = recordingMap.get(medicationDTO.getParentUid());
            if (recording != null) {
                recording.addMedication(medication);
            }
            medicationList.add(medication);
        }
        return medicationList;
    }
}
