/*
 * Recording persistence contract: store a recording together with its RecordingData, update it,
 * move it to another patient and optional visit, delete it, and fetch full or SimpleRecording
 * lists or a match count for a Query. Further calls look a recording up by uid or job ID, and mark
 * it as read, as rejected by a ResponsiblePerson, or with a given sync state.
 */
package ch.schiller.persistence.spi;

import ch.schiller.commons.service.ISchillerService;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.SimpleRecording;
import ch.schiller.persistence.spi.criteria.Query;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface IRecordingService extends ISchillerService {

    void storeRecording(Recording recording, RecordingData recordingData) throws IOException;

    /**
     * Interpretation and recordingData may be null; both this and storeRecording can fail with
     * IOException.
     */
    void updateRecording(Recording recording, @Nullable Interpretation interpretation, @Nullable RecordingData recordingData) throws IOException;

    /**
     * A null visitPK reassigns the recording to the patient without naming a visit.
     */
    void reassignRecording(String recordingUID, String patientUID, @Nullable Long visitPK);

    void deleteRecording(Recording recording);

    List<SimpleRecording> getSimpleRecordingList(Query<Recording> query);
    
    List<Recording> getRecordingList(Query<Recording> query);

    long getNumberOfObjects(Query<Recording> query);

    Recording getRecording(String uid);

    void markRecordingAsRead(String recordingUid);

    void rejectRecording(String recordingUid, ResponsiblePerson responsiblePerson);

    void markRecordingSyncState(String recordingUID, ERecordingSyncState syncState);

    @Nullable
    Recording getRecordingByJobID(Long jobId);

}
