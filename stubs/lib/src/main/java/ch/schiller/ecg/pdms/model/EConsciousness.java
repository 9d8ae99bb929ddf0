// Stand-in for the maker's ECG data model library: consciousness of a patient.
package ch.schiller.ecg.pdms.model;

public enum EConsciousness {
    Alert, Verbal, Pain, Unresponsive
}
