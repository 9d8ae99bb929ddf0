package ch.schiller.persistence.semaserver;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.dto.v1.RecordingDTO;
import ch.schiller.ecg.pdms.dto.v1.RecordingReassignDTO;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.SimpleRecording;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.stateguard.RecordingStateGuard;
import ch.schiller.persistence.semaserver.rest.RecordingRestService;
import ch.schiller.persistence.semaserver.storage.RemoteStorageManager;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.utils.SimpleRecordingUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

/**
 * An implementation of the <code>IRecordingService</code> interface that
 * interfaces with the remote ITB web service.
 *
 */
public final class SemaServerRecordingService extends SemaServerAbstractService implements IRecordingService
{

    private final RecordingRestService restService;
    private final RemoteStorageManager storageManager;

    public SemaServerRecordingService()
    {
        restService = new RecordingRestService();
        storageManager = new RemoteStorageManager();
    }

    /**
     * Stores a recording and its data in the server storage.
     * 
     * @param recording
     *            The recording meta-data.
     * @param recordingData
     *            The recording data.
     */
    
    public void storeRecording(Recording recording, RecordingData recordingData)
                throws IOException
    {
        // since this is done on the server, recording.getSynced() must always be ERecordingSyncState.Synced
        recording.setSynced(ERecordingSyncState.Synced);

        // store recording within server storage
        try
        {
            // The recording file is built from the data first and then stored together with the
            // metadata.
            RecordingFile recordingFile = storageManager.createRecordingFile(recordingData);
            storageManager.storeRecording(recording, recordingFile);
        }
        catch (IOException ex)
        {
            // Any storage failure is rethrown with this message and the original as cause.
            throw new IOException("Error while writing recording file", ex);
        }
    }

    /**
     * Updates a recording (meta and data) in the server storage.
     * 
     * @param recording
     *            The meta data of the recording
     * @param interpretation
     *            The dto to update or <code>null</code>
     * @param recordingData
     *            The data to update or <code>null</code>
     */
    
    public void updateRecording(@Nonnull Recording recording, @Nullable Interpretation interpretation,
            @Nullable RecordingData recordingData) throws IOException
    {
        try
        {
            // update binary data
            Path deltaFilePath = null;
            // Without data no delta file is created and a null path is passed, so only metadata
            // and the interpretation are updated.
            if (recordingData != null)
            {
                // The delta is created against the recording's SEMA3 file.
                deltaFilePath = storageManager.createDeltaFile(recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3),
                            recordingData);
            }
            storageManager.updateRecording(recording, deltaFilePath, interpretation);
        }
        catch (IOException ex)
        {
            throw new IOException("Error while writing recording file", ex);
        }
    }

    /**
     * Deletes the recording from the server.
     *
     * @param recording
     *            The recording to delete.
     */
    
    public void deleteRecording(Recording recording)
    {
        // Deletes by id only.
        restService.deleteRecording(recording.getId());
    }

    
    public List<Recording> getRecordingList(Query<Recording> query)
    {
        List<RecordingDTO> recordingDTOs = restService.getRecordingList(query);
        // Each DTO is turned into a Recording with its dependencies resolved.
        return restService.resolveRecordingDeps(recordingDTOs);
    }

    
    public List<SimpleRecording> getSimpleRecordingList(Query<Recording> query)
    {
        // The simple list from the server goes through correctTree before being returned.
        return SimpleRecordingUtils
                    .correctTree(restService.getResultRecordingList(query).getRecordingList());
    }

    
    public long getNumberOfObjects(Query<Recording> query)
    {
        return restService.getNumberOfObjects(query);
    }

    
    public Recording getRecording(String recordingUID)
    {
        RecordingDTO recordingDTO = restService.getRecording(recordingUID);
        if (recordingDTO != null)
        {
            // resolveRecordingDeps takes a collection, so the single DTO is wrapped and the
            // one-element result unpacked.
            return restService.resolveRecordingDeps(Collections.singleton(recordingDTO)).get(0);
        }
        else
        {
            return null;
        }
    }

    
    public void reassignRecording(String reassignRecordingUUID, String targetVisitUUID, Long targetWorkitemJobId)
    {
        RecordingReassignDTO dto = new RecordingReassignDTO(reassignRecordingUUID, targetVisitUUID, targetWorkitemJobId);
        restService.reassignRecording(dto);
    }

    
    public void markRecordingAsRead(String recordingUID)
    {
        restService.markRecordingAsRead(recordingUID);
    }

    
    public void rejectRecording(String recordingUID, ResponsiblePerson rejector)
    {
        // The current state is loaded first. An unknown id, which gives null, or an already
        // rejected recording leaves everything unchanged.
        Recording recording = getRecording(recordingUID);

        // reject recording
        if (recording != null && recording.getRecordingState() != ERecordingState.Rejected)
        {
            // need to create an interpretation for that recording
            ZonedDateTime dateTime = ZonedDateTime.now();
            // The interpretation text is translated, so it depends on the current language.
            String interpretationText = I18N.translate(SemaServerRecordingService.class, "RejectRecording.Interpretation.Text");

            // The rejection is recorded as an interpretation attributed to the rejector at the
            // current time.
            Interpretation rejectInterpretation = new Interpretation();
            rejectInterpretation.setDescribedBy(rejector);
            rejectInterpretation.setDescribedDateTime(dateTime);
            rejectInterpretation.setDocument(new TextBlockDocument());
            rejectInterpretation.getDocument().setText(interpretationText);

            // set the recording to rejected state and add the new interpretation
            RecordingStateGuard.setNewState(recording, ERecordingState.Rejected);
            recording.addInterpretation(rejectInterpretation);

            // finally, update everything in the server storage
            try
            {
                // No new data is passed, so only metadata and the new interpretation go to
                // storage.
                updateRecording(recording, rejectInterpretation, null);
            }
            catch (IOException ioe)
            {
                // The failure is logged and rethrown, so the caller can tell that the rejection
                // was not stored.
                LoggerFactory.getLogger(SemaServerRecordingService.class)
                            .error(String.format("Error rejecting recording [%s]", recordingUID), ioe);
                throw new PersistenceException(String.format("Error rejecting recording [%s]", recordingUID), ioe);
            }
        }
    }

    @Override
    public void markRecordingSyncState(String recordingUID, ERecordingSyncState syncState)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Recording getRecordingByJobID(Long jobId)
    {
        throw new UnsupportedOperationException();
    }
}
