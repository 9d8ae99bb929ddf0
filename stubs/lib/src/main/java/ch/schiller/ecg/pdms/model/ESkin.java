// Stand-in for the maker's ECG data model library: skin of a patient.
package ch.schiller.ecg.pdms.model;

public enum ESkin {
    Normal, Pale, Cyanotic
}
