// Stand-in for the maker's ECG data model library: a visit of a patient and its recordings (table Visit).
package ch.schiller.ecg.pdms.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@NamedQuery(name = "Visit.getVisitByVisitId", query = "select v from Visit v where v.visitId = :visitId")
@XmlRootElement
public class Visit extends UniqueEntity {

    private String visitId;
    @ManyToOne
    @JoinColumn(name = "FK_Patient")
    @XmlTransient
    private Patient patient;
    @OneToMany(mappedBy = "visit", fetch = FetchType.EAGER)
    @XmlTransient
    private Set<Recording> recordings = new HashSet<>();
    /** Values a client keeps with the visit; they are not stored. */
    @Transient
    private Set<String> visitCacheValues = new HashSet<>();

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public Set<Recording> getRecordings() {
        return recordings;
    }

    public void setRecordings(Set<Recording> recordings) {
        this.recordings = recordings;
    }

    /** Adds the recording and makes this visit its parent. */
    public void addRecording(Recording recording) {
        recording.setVisit(this);
        recordings.add(recording);
    }

    public void removeRecording(Recording recording) {
        recordings.remove(recording);
    }

    public void setVisitCacheValues(Set<String> visitCacheValues) {
        this.visitCacheValues = visitCacheValues;
    }

    @Override
    public Visit clone() {
        return (Visit) super.clone();
    }
}
