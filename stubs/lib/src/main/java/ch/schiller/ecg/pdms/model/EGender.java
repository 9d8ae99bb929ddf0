// Stand-in for the maker's ECG data model library: gender of a patient.
package ch.schiller.ecg.pdms.model;

public enum EGender {
    Unknown, Male, Female
}
