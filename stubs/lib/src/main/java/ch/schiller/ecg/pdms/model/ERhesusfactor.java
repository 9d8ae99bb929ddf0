// Stand-in for the maker's ECG data model library: rhesus factor of a patient.
package ch.schiller.ecg.pdms.model;

public enum ERhesusfactor {
    Positive, Negative
}
