/*
 * Runs PDQ lookups on the server by patient ID or by visit ID through PdqRestService. A patient
 * lookup resolves the returned patient DTO's dependencies into a Patient, while a visit lookup
 * takes the visit directly from the returned item; either returns null when the REST call yields
 * no item.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.semaserver.rest.PdqRestService;
import ch.schiller.persistence.spi.IPdqService;

/**
 * An implementation of the <code>IPdqService</code> for remote usage over a
 * webservice.
 * 
 *
 */
public final class SemaServerPdqService extends SemaServerAbstractService implements IPdqService
{

    private final PdqRestService restService;

    public SemaServerPdqService()
    {
        restService = new PdqRestService();
    }


    public Patient executePDQByPatientID(String patientId)
    {
        Patient foundPatient = null;
        PatientItemDTO patientItemDTO = restService.executePDQByPatientID(patientId);
        if (patientItemDTO != null)
        {
            // Only the patient DTO inside the item is resolved here; the item's other content is
            // not used.
            foundPatient = restService.resolvePatientDeps(patientItemDTO.getPatientDTO());
        }

        return foundPatient;
    }


    public Visit executePDQByVisitID(String visitId)
    {
        Visit foundVisit = null;
        PatientItemDTO patientItemDTO = restService.executePDQBVisitId(visitId);
        if (patientItemDTO != null)
        {
            foundVisit = patientItemDTO.getEntireVisit();
        }

        return foundVisit;
    }

}
