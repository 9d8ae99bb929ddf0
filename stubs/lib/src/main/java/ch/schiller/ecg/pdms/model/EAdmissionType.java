// Stand-in for the maker's ECG data model library: how a patient was admitted.
package ch.schiller.ecg.pdms.model;

public enum EAdmissionType {
    Emergency, Elective, Urgent
}
