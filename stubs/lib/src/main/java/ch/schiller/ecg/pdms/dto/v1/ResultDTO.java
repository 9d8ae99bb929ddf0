// Stand-in for the maker's ECG DTO library: one row of a search result, a patient and maybe a recording.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.SimplePatient;
import ch.schiller.ecg.pdms.model.SimpleRecording;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ResultDTO {

    private SimplePatient patient;
    private SimpleRecording recording;

    public ResultDTO() {
    }

    public ResultDTO(SimplePatient patient, SimpleRecording recording) {
        this.patient = patient;
        this.recording = recording;
    }

    /**
     * Sets a selected field: a Patient field goes to the row's patient, the field of any other entity
     * (recording, interpretation) to its recording, under the same field name.
     *
     * @throws IllegalArgumentException when the row has no field of that name
     */
    public void setAttribute(Class<?> entityType, String fieldName, Object value) {
        Object target;
        if (entityType == Patient.class) {
            target = patient == null ? patient = new SimplePatient() : patient;
        } else {
            target = recording == null ? recording = new SimpleRecording() : recording;
        }
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            throw new IllegalArgumentException("Not a result field: " + entityType.getSimpleName() + '.' + fieldName, ex);
        }
    }

    public SimplePatient getPatient() {
        return patient;
    }

    public SimpleRecording getRecording() {
        return recording;
    }

    /** Rows are equal when they hold the same recording, or without recordings the same patient. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResultDTO)) {
            return false;
        }
        ResultDTO other = (ResultDTO) obj;
        return Objects.equals(id(recording), id(other.recording))
                && (recording != null || Objects.equals(patient == null ? null : patient.getId(), other.patient == null ? null : other.patient.getId()));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(recording != null ? id(recording) : patient == null ? null : patient.getId());
    }

    private static String id(SimpleRecording recording) {
        return recording == null ? null : recording.getId();
    }
}
