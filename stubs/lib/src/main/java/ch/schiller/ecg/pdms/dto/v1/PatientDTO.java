// Stand-in for the maker's ECG data model DTO library: a patient with the uids of its visits.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.Patient;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PatientDTO {

    private Patient patient;
    private Set<String> visitUidList = new HashSet<>();

    public PatientDTO() {
    }

    public PatientDTO(Patient patient) {
        this(patient, true);
    }

    /** Without visit uids the patient's visits are not touched (they may load lazily). */
    PatientDTO(Patient patient, boolean withVisitUids) {
        this.patient = patient;
        if (withVisitUids) {
            patient.getVisits().forEach(visit -> visitUidList.add(visit.getId()));
        }
    }

    public String getId() {
        return patient.getId();
    }

    public String getPatientId() {
        return patient.getPatientId();
    }

    public Patient getPatient() {
        return patient;
    }

    public Set<String> getVisitUidList() {
        return visitUidList;
    }
}
