// Stand-in for the maker's ECG data model library: cardiovascular diseases of a patient.
package ch.schiller.ecg.pdms.model;

public enum ECardioVascularDisease {
    None, CoronaryArteryDisease, HeartFailure, Other
}
