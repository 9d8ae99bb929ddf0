// Stand-in for the maker's ECG data model library: where patient data came from.
package ch.schiller.ecg.pdms.model;

public enum EDataSourceFlag {
    Local, Hl7, Manual
}
