// Stand-in for the maker's ECG data model library: pacemaker of a patient.
package ch.schiller.ecg.pdms.model;

public enum EPacemaker {
    None, Present, Unknown
}
