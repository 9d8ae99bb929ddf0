// Stand-in for the maker's ECG data model library: pain of a patient.
package ch.schiller.ecg.pdms.model;

public enum EPain {
    None, Mild, Moderate, Severe
}
