// Stand-in for the maker's ECG data model library: indication of a recording.
package ch.schiller.ecg.pdms.model;

public enum EIndication {
    None, Routine, ChestPain, FollowUp
}
