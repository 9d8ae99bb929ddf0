// Stand-in for the maker's ECG data model library: level of an audit message.
package ch.schiller.ecg.pdms.model;

public enum EMessageLevel {
    Info, Warning, Error
}
