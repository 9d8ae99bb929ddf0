// Stand-in for the maker's ECG data model library: category of an interpretation.
package ch.schiller.ecg.pdms.model;

public enum EInterpretationCategory {
    Normal, Borderline, Abnormal
}
