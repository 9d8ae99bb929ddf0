// Stand-in for the maker's ECG data model library: builds the audit messages of imports and offline
// stores (found through ServiceLookup).
package ch.schiller.ecg.pdms.model;

public class AuditMessageFactory {

    public AuditMessage createImportRecordingMessage(Recording recording) {
        return new AuditMessage(EMessageLevel.Info, "ImportRecording", recording.getId());
    }

    public AuditMessage createStorePatientOfflineAuditMessage(Patient patient) {
        return new AuditMessage(EMessageLevel.Info, "StorePatientOffline", patient.getId());
    }

    public AuditMessage createStoreVisitOfflineAuditMessage(Visit visit) {
        return new AuditMessage(EMessageLevel.Info, "StoreVisitOffline", visit.getId());
    }
}
