// Stand-in for the maker's ECG data model library: whether a recording is in step with the server.
package ch.schiller.ecg.pdms.model;

public enum ERecordingSyncState {
    NotSynced, Synced, SyncDelayed
}
