// Stand-in for the maker's ECG data model library: a recording of a visit with its files,
// interpretations and medications (table Recording).
package ch.schiller.ecg.pdms.model;

import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@XmlRootElement
public class Recording extends UniqueEntity {

    @ManyToOne
    @JoinColumn(name = "FK_Visit")
    @XmlTransient
    private Visit visit;
    @Enumerated(EnumType.STRING)
    private ERecordingType recordingType;
    @Enumerated(EnumType.STRING)
    private ERecordingState recordingState;
    @Enumerated(EnumType.STRING)
    private ERecordingSyncState synced;
    @Enumerated(EnumType.STRING)
    private EInterpretationCategory category;
    private byte markAsRead = ERecordingReadState.UNREAD.getByte();
    /** Job id of the work item the recording was made for, if any. */
    private Long jobId;
    private ZonedDateTime startTime;
    /** Held on the server only, never stored locally. */
    @Transient
    private RecordingLock lock;
    @OneToMany(mappedBy = "recording", fetch = FetchType.EAGER, cascade = CascadeType.REMOVE)
    @XmlTransient
    private Set<RecordingFile> recordingFiles = new HashSet<>();
    @OneToMany(mappedBy = "recording", fetch = FetchType.EAGER, cascade = CascadeType.REMOVE)
    @XmlTransient
    private Set<Interpretation> interpretations = new HashSet<>();
    @OneToMany(mappedBy = "recording", fetch = FetchType.EAGER, cascade = CascadeType.REMOVE)
    @XmlTransient
    private Set<Medication> medications = new HashSet<>();

    public Visit getVisit() {
        return visit;
    }

    public void setVisit(Visit visit) {
        this.visit = visit;
    }

    public ERecordingType getRecordingType() {
        return recordingType;
    }

    public void setRecordingType(ERecordingType recordingType) {
        this.recordingType = recordingType;
    }

    public ERecordingState getRecordingState() {
        return recordingState;
    }

    /** Changes go through the RecordingStateGuard. */
    public void setRecordingState(ERecordingState recordingState) {
        this.recordingState = recordingState;
    }

    public ERecordingSyncState getSynced() {
        return synced;
    }

    public void setSynced(ERecordingSyncState synced) {
        this.synced = synced;
    }

    public EInterpretationCategory getCategory() {
        return category;
    }

    /** Takes the category of the latest described interpretation that has one. */
    public void updateCategory() {
        interpretations.stream().filter(i -> i.getCategory() != null && i.getDescribedDateTime() != null)
                .max(Comparator.comparing(Interpretation::getDescribedDateTime))
                .ifPresent(i -> category = i.getCategory());
    }

    public byte getMarkAsRead() {
        return markAsRead;
    }

    public void setMarkAsRead(byte markAsRead) {
        this.markAsRead = markAsRead;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(ZonedDateTime startTime) {
        this.startTime = startTime;
    }

    public RecordingLock getLock() {
        return lock;
    }

    public void setLock(RecordingLock lock) {
        this.lock = lock;
    }

    public Set<RecordingFile> getRecordingFiles() {
        return recordingFiles;
    }

    public void setRecordingFiles(Set<RecordingFile> recordingFiles) {
        this.recordingFiles = recordingFiles;
    }

    /** Adds the file and makes this recording its parent. */
    public void addRecordingFile(RecordingFile recordingFile) {
        recordingFile.setRecording(this);
        recordingFiles.add(recordingFile);
    }

    public List<RecordingFile> getRecordingFilesByFileFormat(EFileFormat format) {
        return recordingFiles.stream().filter(f -> f.getFiletype() == format).collect(Collectors.toList());
    }

    /** The file of this format, or null; with several, any one of them. */
    public RecordingFile getSingleRecordingFileByFileFormat(EFileFormat format) {
        return recordingFiles.stream().filter(f -> f.getFiletype() == format).findFirst().orElse(null);
    }

    public Set<Interpretation> getInterpretations() {
        return interpretations;
    }

    public void setInterpretations(Set<Interpretation> interpretations) {
        this.interpretations = interpretations;
    }

    /** Adds the interpretation and makes this recording its parent. */
    public void addInterpretation(Interpretation interpretation) {
        interpretation.setRecording(this);
        interpretations.add(interpretation);
    }

    public Set<Medication> getMedications() {
        return medications;
    }

    public void setMedications(Set<Medication> medications) {
        this.medications = medications;
    }

    /** Adds the medication, replacing one with the same id, and makes this recording its parent. */
    public void addMedication(Medication medication) {
        medication.setRecording(this);
        medications.remove(medication);
        medications.add(medication);
    }

    public void removeMedication(Medication medication) {
        medications.remove(medication);
    }

    @Override
    public Recording clone() {
        return (Recording) super.clone();
    }
}
