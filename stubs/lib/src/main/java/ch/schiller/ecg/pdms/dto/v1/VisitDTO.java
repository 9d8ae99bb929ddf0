// Stand-in for the maker's ECG data model DTO library: a visit with its patient's uid, the patient itself if given, and the uids of its recordings.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.Visit;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VisitDTO {

    private Visit visit;
    private PatientDTO patient;
    private String parentUid;
    private Set<String> recordingUids = new HashSet<>();

    public VisitDTO() {
    }

    /** Without recording uids the visit's recordings are not touched (they may load lazily). */
    public VisitDTO(Visit visit, PatientDTO patient, boolean withRecordingUids) {
        this.visit = visit;
        this.patient = patient;
        this.parentUid = visit.getPatient() != null ? visit.getPatient().getId() : patient == null ? null : patient.getId();
        if (withRecordingUids) {
            visit.getRecordings().forEach(recording -> recordingUids.add(recording.getId()));
        }
    }

    public String getId() {
        return visit.getId();
    }

    public Visit getVisit() {
        return visit;
    }

    public PatientDTO getPatient() {
        return patient;
    }

    public String getParentUid() {
        return parentUid;
    }

    public Set<String> getRecordingUids() {
        return recordingUids;
    }
}
