// Stand-in for the maker's utilities library: helpers for recording list rows.
package ch.schiller.utils;

import ch.schiller.ecg.pdms.model.SimplePatient;
import ch.schiller.ecg.pdms.model.SimpleRecording;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SimpleRecordingUtils {

    private SimpleRecordingUtils() {
    }

    /**
     * Each row comes with its own copy of its patient; afterwards all recordings of one patient (by
     * id) hang below the same instance, the first one seen. The list itself keeps its order.
     */
    public static List<SimpleRecording> correctTree(List<SimpleRecording> recordings) {
        Map<String, SimplePatient> patients = new HashMap<>();
        for (SimpleRecording recording : recordings) {
            SimplePatient patient = recording.getPatient();
            if (patient != null && patient.getId() != null) {
                recording.setPatient(patients.computeIfAbsent(patient.getId(), id -> patient));
            }
        }
        return recordings;
    }
}
