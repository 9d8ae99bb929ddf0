// Stand-in for the maker's ECG data model library: a patient and his visits (table Patient).
package ch.schiller.ecg.pdms.model;

import ch.schiller.commons.Strings;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@NamedQuery(name = "Patient.findByPatientId", query = "select p from Patient p where p.patientId = :patientId")
@XmlRootElement
public class Patient extends UniqueEntity {

    private String patientId;
    private String firstName;
    private String lastName;
    private LocalDate birthdate;
    @OneToMany(mappedBy = "patient", fetch = FetchType.EAGER)
    @XmlTransient
    private Set<Visit> visits = new HashSet<>();

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    /** A patient id is valid when it holds more than blanks. */
    public boolean isPatientIdValid() {
        return Strings.isNotBlank(patientId);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public LocalDate getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(LocalDate birthdate) {
        this.birthdate = birthdate;
    }

    public Set<Visit> getVisits() {
        return visits;
    }

    public void setVisits(Set<Visit> visits) {
        this.visits = visits;
    }

    /** Adds the visit and makes this patient its parent. */
    public void addVisit(Visit visit) {
        visit.setPatient(this);
        visits.add(visit);
    }

    public void removeVisit(Visit visit) {
        visits.remove(visit);
    }

    /** The visit with this UUID, or null. */
    public Visit getVisitByUUID(String uuid) {
        return visits.stream().filter(v -> v.getId().equals(uuid)).findFirst().orElse(null);
    }

    /** The visit with this visit ID (not UUID), or null. */
    public Visit getVisitById(String visitId) {
        return visits.stream().filter(v -> visitId != null && visitId.equals(v.getVisitId())).findFirst().orElse(null);
    }

    @Override
    public Patient clone() {
        return (Patient) super.clone();
    }
}
