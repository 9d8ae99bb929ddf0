// Stand-in for the maker's ECG data model library: format of a recording file.
package ch.schiller.ecg.pdms.model;

public enum EFileFormat {
    SEMA3, PDF, REF
}
