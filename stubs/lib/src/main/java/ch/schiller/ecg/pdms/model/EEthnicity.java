// Stand-in for the maker's ECG data model library: ethnicity of a patient.
package ch.schiller.ecg.pdms.model;

public enum EEthnicity {
    Unknown, Caucasian, Black, Asian, Hispanic, Other
}
