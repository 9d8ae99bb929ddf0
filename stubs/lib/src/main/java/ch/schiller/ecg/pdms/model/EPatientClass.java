// Stand-in for the maker's ECG data model library: class of a patient.
package ch.schiller.ecg.pdms.model;

public enum EPatientClass {
    Inpatient, Outpatient, Emergency
}
