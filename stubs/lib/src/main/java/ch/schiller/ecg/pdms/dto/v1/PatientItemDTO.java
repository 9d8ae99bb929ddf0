// Stand-in for the maker's ECG data model DTO library: a patient with a visit and, for a new recording, the recording with its children.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.Visit;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PatientItemDTO {

    private PatientDTO patientDTO;
    private VisitDTO visitDTO;
    private Recording recording;
    private List<RecordingFile> recordingFiles = new ArrayList<>();
    private List<Interpretation> interpretations = new ArrayList<>();
    private List<Medication> medications = new ArrayList<>();

    public PatientItemDTO() {
    }

    /** The patient with the uids of its visits and, if given, the visit with the uids of its recordings. */
    public PatientItemDTO(Patient patient, Visit visit) {
        this.patientDTO = new PatientDTO(patient);
        this.visitDTO = visit == null ? null : new VisitDTO(visit, null, true);
    }

    /** The recording's patient and visit without their other children, and the recording with its own. */
    public PatientItemDTO(Recording recording) {
        Visit visit = recording.getVisit();
        this.patientDTO = new PatientDTO(visit.getPatient(), false);
        this.visitDTO = new VisitDTO(visit, null, false);
        this.recording = recording;
        recordingFiles.addAll(recording.getRecordingFiles());
        interpretations.addAll(recording.getInterpretations());
        medications.addAll(recording.getMedications());
    }

    public PatientDTO getPatientDTO() {
        return patientDTO;
    }

    public VisitDTO getVisitDTO() {
        return visitDTO;
    }

    /** The visit joined to its patient, or null without a visit. */
    public Visit getEntireVisit() {
        if (visitDTO == null) {
            return null;
        }
        Visit visit = visitDTO.getVisit();
        patientDTO.getPatient().addVisit(visit);
        return visit;
    }

    public Recording getRecording() {
        return recording;
    }

    public List<RecordingFile> getRecordingFiles() {
        return recordingFiles;
    }

    public List<Interpretation> getInterpretations() {
        return interpretations;
    }

    public List<Medication> getMedications() {
        return medications;
    }
}
