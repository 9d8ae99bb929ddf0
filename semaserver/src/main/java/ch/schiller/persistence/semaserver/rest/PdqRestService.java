/*
 * Sends pdq requests over the server's private REST interface at version v2, by patient identifier
 * or by visit identifier. Both requests POST an IdentifierDTO to their resource. Each returns null
 * when its failure goes to rethrowIfNot404 and that call returns. resolvePatientDeps turns one
 * PatientDTO into a Patient whose visits come through a LazyVisitSet.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.ecg.pdms.dto.v1.IdentifierDTO;
import ch.schiller.ecg.pdms.dto.v1.PatientDTO;
import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.persistence.semaserver.LazyVisitSet;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdqRestService implements IRestService {

    static final String RESOURCE_VERSION = "v2";
    static final String RESOURCE_PDQ_PID = "pdq/pid";
    static final String RESOURCE_PDQ_VID = "pdq/vid";

    private static final Logger LOG = LoggerFactory.getLogger(PdqRestService.class);

    public PatientItemDTO executePDQByPatientID(final String patientId) {
        LOG.debug("REST: Execute pdq by PID {}", patientId);
        PatientItemDTO pdqResponse = null;
        try {
            // Posts to pdq/pid with the identifier wrapped in an IdentifierDTO body.
            pdqResponse = ServerConnectionUtil.getServerConnection().postData(EServerInterfaceType.Private, RESOURCE_PDQ_PID,
                    RESOURCE_VERSION, new IdentifierDTO(patientId), PatientItemDTO.class);
        } catch(final WebServiceException ex) {
            rethrowIfNot404(String.format("Execute pdq by PID %s failed", patientId), ex);
        }
        return pdqResponse;
    }

    public PatientItemDTO executePDQBVisitId(final String visitId) {
        LOG.debug("REST: Execute pdq by VID {}", visitId);
        PatientItemDTO pdqResponse = null;
        try {
            // Same request shape as the patient-id query, posted to pdq/vid instead.
            pdqResponse = ServerConnectionUtil.getServerConnection().postData(EServerInterfaceType.Private, RESOURCE_PDQ_VID,
                    RESOURCE_VERSION, new IdentifierDTO(visitId), PatientItemDTO.class);
        } catch(final WebServiceException ex) {
            rethrowIfNot404(String.format("Execute pdq by VID %s failed", visitId), ex);
        }
        return pdqResponse;
    }

    public Patient resolvePatientDeps(final PatientDTO patientDTO) {
        final Patient patient = patientDTO.getPatient();
        // Same rule as the list version in PatientRestService: visits are replaced only when the
        // DTO has visit uids.
        if(!patientDTO.getVisitUidList().isEmpty()) {
            patient.setVisits(new LazyVisitSet(patient, patientDTO.getVisitUidList()));
        }
        return patient;
    }
}
