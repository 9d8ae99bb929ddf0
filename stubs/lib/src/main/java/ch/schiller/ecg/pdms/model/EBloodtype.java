// Stand-in for the maker's ECG data model library: blood type of a patient.
package ch.schiller.ecg.pdms.model;

public enum EBloodtype {
    A, B, AB, O
}
