// Stand-in for the maker's ECG data model library: state of a work item (Finished and Canceled are final).
package ch.schiller.ecg.pdms.model;

public enum EWorkItemState {
    Scheduled, InProgress, ToAnalyze, Finished, Canceled
}
