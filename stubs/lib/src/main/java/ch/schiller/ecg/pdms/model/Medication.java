// Stand-in for the maker's ECG data model library: a medication given with a recording (table Medication).
package ch.schiller.ecg.pdms.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@XmlRootElement
public class Medication extends UniqueEntity {

    @ManyToOne
    @JoinColumn(name = "FK_Recording")
    @XmlTransient
    private Recording recording;
    private String name;

    public Medication() {
    }

    public Medication(String name) {
        this.name = name;
    }

    public Recording getRecording() {
        return recording;
    }

    public void setRecording(Recording recording) {
        this.recording = recording;
    }

    public String getName() {
        return name;
    }
}
