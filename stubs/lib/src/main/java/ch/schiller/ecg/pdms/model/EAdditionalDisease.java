// Stand-in for the maker's ECG data model library: additional diseases of a patient.
package ch.schiller.ecg.pdms.model;

public enum EAdditionalDisease {
    None, Diabetes, Hypertension, Other
}
