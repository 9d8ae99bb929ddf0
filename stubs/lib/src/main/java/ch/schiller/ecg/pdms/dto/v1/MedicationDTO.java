// Stand-in for the maker's ECG data model DTO library: one medication with the uid of its recording.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.Medication;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MedicationDTO {

    private Medication medication;
    private String parentUid;

    public MedicationDTO() {
    }

    public MedicationDTO(Medication medication) {
        this.medication = medication;
        this.parentUid = medication.getRecording() == null ? null : medication.getRecording().getId();
    }

    public Medication getMedication() {
        return medication;
    }

    public String getParentUid() {
        return parentUid;
    }

    public String getId() {
        return medication.getId();
    }
}
