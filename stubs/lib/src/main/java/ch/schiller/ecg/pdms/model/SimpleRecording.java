// Stand-in for the maker's ECG data model library: one row of a recording list, holding the selected
// fields of the recording and its interpretation, below the row's patient.
package ch.schiller.ecg.pdms.model;

import java.time.ZonedDateTime;

import javax.xml.bind.annotation.XmlTransient;

public class SimpleRecording {

    private String id;
    private ERecordingType recordingType;
    private ERecordingState recordingState;
    private ZonedDateTime startTime;
    /** From the interpretation. */
    private ZonedDateTime validatedDateTime;
    @XmlTransient
    private SimplePatient patient;

    public String getId() {
        return id;
    }

    public ZonedDateTime getValidatedDateTime() {
        return validatedDateTime;
    }

    public SimplePatient getPatient() {
        return patient;
    }

    public void setPatient(SimplePatient patient) {
        this.patient = patient;
    }
}
