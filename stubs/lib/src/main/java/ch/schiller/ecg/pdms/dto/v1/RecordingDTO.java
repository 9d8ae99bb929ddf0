// Stand-in for the maker's ECG data model DTO library: a recording with its visit's uid, the visit itself if given, and the uids of its children.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.Recording;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordingDTO {

    private Recording recording;
    private VisitDTO visit;
    private String parentUid;
    private Set<String> interpretationUids = new HashSet<>();
    private Set<String> medicationUids = new HashSet<>();
    private Set<String> recordingFileUids = new HashSet<>();

    public RecordingDTO() {
    }

    public RecordingDTO(Recording recording, VisitDTO visit) {
        this.recording = recording;
        this.visit = visit;
        this.parentUid = recording.getVisit() != null ? recording.getVisit().getId() : visit == null ? null : visit.getId();
        recording.getInterpretations().forEach(interpretation -> interpretationUids.add(interpretation.getId()));
        recording.getMedications().forEach(medication -> medicationUids.add(medication.getId()));
        recording.getRecordingFiles().forEach(file -> recordingFileUids.add(file.getId()));
    }

    public String getId() {
        return recording.getId();
    }

    public Recording getRecording() {
        return recording;
    }

    public VisitDTO getVisit() {
        return visit;
    }

    public String getParentUid() {
        return parentUid;
    }

    public Set<String> getInterpretationUids() {
        return interpretationUids;
    }

    public Set<String> getMedicationUids() {
        return medicationUids;
    }

    public Set<String> getRecordingFileUids() {
        return recordingFileUids;
    }
}
