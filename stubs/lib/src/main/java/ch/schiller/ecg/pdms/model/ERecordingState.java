// Stand-in for the maker's ECG data model library: state of a recording, in workflow order (Rejected is final).
package ch.schiller.ecg.pdms.model;

public enum ERecordingState {
    New, Analyzed, Validated, Rejected
}
