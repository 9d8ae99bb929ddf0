// Stand-in for the maker's ECG data model library: whether a recording was read, stored as a byte.
package ch.schiller.ecg.pdms.model;

public enum ERecordingReadState {
    UNREAD, READ;

    public byte getByte() {
        return (byte) ordinal();
    }
}
