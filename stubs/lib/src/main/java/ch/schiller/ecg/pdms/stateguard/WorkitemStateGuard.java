// Stand-in for the maker's ECG data model library: the allowed state changes of a work item.
package ch.schiller.ecg.pdms.stateguard;

import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.WorkItem;

public final class WorkitemStateGuard {

    private WorkitemStateGuard() {
    }

    /**
     * Finished and Canceled are final: a work item in one of them keeps it. Any other state may
     * change to any state.
     *
     * @return the work item, in its new state
     * @throws IllegalStateException for a change out of a final state
     */
    public static WorkItem setNewState(WorkItem workItem, EWorkItemState newState) {
        EWorkItemState oldState = workItem.getState();
        if ((oldState == EWorkItemState.Finished || oldState == EWorkItemState.Canceled) && newState != oldState) {
            throw new IllegalStateException("Work item " + workItem.getJobId() + " is " + oldState + " and cannot become " + newState);
        }
        workItem.setState(newState);
        return workItem;
    }
}
