// Stand-in for the maker's ECG data model library: the allowed state changes of a recording.
package ch.schiller.ecg.pdms.stateguard;

import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.Recording;

public final class RecordingStateGuard {

    private RecordingStateGuard() {
    }

    /**
     * A recording only moves forward in the order of ERecordingState (New, Analyzed, Validated,
     * Rejected), so Rejected is final; a recording without a state may take any.
     *
     * @throws IllegalStateException for a step back
     */
    public static void setNewState(Recording recording, ERecordingState newState) {
        ERecordingState oldState = recording.getRecordingState();
        if (oldState != null && newState.compareTo(oldState) < 0) {
            throw new IllegalStateException("Recording " + recording.getId() + " cannot change from " + oldState + " to " + newState);
        }
        recording.setRecordingState(newState);
    }
}
