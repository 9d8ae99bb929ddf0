// Stand-in for the maker's ECG data model library: how an interpretation was made.
package ch.schiller.ecg.pdms.model;

public enum EInterpretationMode {
    Automatic, Manual
}
