// Stand-in for the maker's ECG data model library: the interface a recording came through.
package ch.schiller.ecg.pdms.model;

public enum ECommInterface {
    Network, Usb, File
}
