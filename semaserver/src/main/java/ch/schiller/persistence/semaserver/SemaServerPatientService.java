package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.dto.v1.PatientDTO;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.SimplePatient;
import ch.schiller.persistence.semaserver.rest.PatientRestService;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.criteria.Query;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * An implementation of the <code>IPatientService</code> interface that
 * interfaces with the remote ITB web service.
 *
 */
public final class SemaServerPatientService extends SemaServerAbstractService implements IPatientService
{

    private final PatientRestService restService;

    public SemaServerPatientService()
    {
        restService = new PatientRestService();
    }

    /**
     * {@inheritDoc }
     * 
     * @param patientUID The id of the <code>Patient</code> to be retrieved.
     * @return The Patient with data.
     */
    
    public Patient getPatientByUID(String patientUID)
    {
        PatientDTO patientDTO = restService.getPatientByUID(patientUID);
        if (patientDTO != null)
        {
            // resolvePatientDeps takes a collection, so the single DTO is wrapped and the
            // one-element result unpacked.
            return restService.resolvePatientDeps(Collections.singleton(patientDTO)).get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * {@inheritDoc }
     * 
     * @param patientId The patientID of the <code>Patient</code> to be
     *                  retrieved.
     * @return The Patient with data or <code>null</code> if nothing was found
     */
    
    public Patient getPatientByPatientID(String patientId)
    {
        PatientDTO patientDTO = restService.getPatientByPatientID(patientId);
        // The wrapped patient is also checked, so a DTO without a patient counts as not found.
        if (patientDTO != null && patientDTO.getPatient() != null)
        {
            return restService.resolvePatientDeps(Collections.singleton(patientDTO)).get(0);
        }
        else
        {
            return null;
        }
    }


    public Patient storePatient(Patient patient)
    {
        // Only the patient itself is sent; visits are stripped so children are not stored through
        // this call.
        Patient patientOnly = createStrippedPatient(patient);
        return restService.storePatient(new PatientDTO(patientOnly));
    }


    public void updatePatient(Patient patient)
    {
        // Visits are stripped as in storePatient, so only the patient's own data is updated.
        Patient patientOnly = createStrippedPatient(patient);
        restService.updatePatient(new PatientDTO(patientOnly));
    }


    public void deletePatient(Patient patient)
    {
        // Deletes by id only.
        restService.deletePatient(patient.getId());
    }


    public List<SimplePatient> getSimplePatientList(Query<Patient> query)
    {
        return restService.getResultPatientList(query).getPatientList();
    }


    public long getNumberOfObjects(Query<Patient> query)
    {
        return restService.getNumberOfObjects(query);
    }


    public boolean isPatientIdUnique(String patientID)
    {
        // An id counts as unique when no patient is found for it, including when the DTO holds no
        // patient.
        Patient remotePatient = getPatientByPatientID(patientID);
        return (remotePatient == null);
    }

    /**
     * Creates a copy of a patient without children (such as visits,
     * recordings ..).
     * 
     * @param patient The source to create the patient from.
     * @return The stripped patient copy
     */

    private Patient createStrippedPatient(Patient patient)
    {
        // Cloning keeps the caller's patient intact; only the copy loses its visits.
        Patient strippedPatient = patient.clone();
        strippedPatient.setVisits(new HashSet<>());
        return strippedPatient;
    }
}
