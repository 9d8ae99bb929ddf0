/*
 * Persists ECG recordings through JPA, with each public write opening its own EntityManager and
 * transaction, committing or handing failures to rollbackAndRethrow, and closing it in finally.
 * storeRecording and updateRecording first write SEMA3 raw data through LocalStorageManager, then
 * do the database work. storeRecordingFull merges a relationship-free clone before attaching
 * interpretations, files and medications, and may advance the linked work item. The private
 * updateRecording merges a clone that carries the managed collections. Read methods turn Query
 * objects into JPA queries through JPAQueryBuilder, and getSimpleRecordingList folds tuple rows
 * into ResultDTOs, one per duplicate group. Methods ending in NoTrans rely on a transaction the
 * caller has already begun.
 */
package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.dto.v1.ResultDTO;
import ch.schiller.ecg.pdms.dto.v1.ResultListDTO;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingReadState;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.SimpleRecording;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.ecg.pdms.stateguard.RecordingStateGuard;
import ch.schiller.ecg.pdms.stateguard.WorkitemStateGuard;
import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.database.querybuilder.JPAQueryBuilder;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.persistence.storage.LocalStorageManager;
import ch.schiller.utils.SimpleRecordingUtils;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.slf4j.LoggerFactory;

public class DatabaseRecordingService extends AbstractDatabaseService implements IRecordingService {
    
    /**
     * Used only by deleteRecordingNoTrans in this class, to remove each file of a recording inside
     * the caller's transaction.
     */
    private final DatabaseRecordingFileService recordingFileService = new DatabaseRecordingFileService();
    /**
     * Writes raw recording data for SEMA3 files before any database work; the file entities it
     * creates or updates are persisted afterwards by the transactional methods.
     */
    private final LocalStorageManager  storageManager  = new LocalStorageManager();
    
    /**
     * With null recordingData only the entities are stored. Otherwise the raw data goes to local
     * storage first. A recording without a SEMA3 file gets a new file entity from the storage
     * manager, added to the recording so that storeRecordingFull persists it with the other files.
     * An existing SEMA3 file only has its raw data overwritten. If a storage call throws,
     * storeRecordingFull is never reached.
     */
    @Override
    public void storeRecording(Recording recording, @Nullable RecordingData recordingData) throws IOException{
        if ( recordingData != null ) {
            // Only SEMA3 recording files are handled here
            RecordingFile recordingFile = recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3);
            if ( recordingFile == null ) {
                recordingFile = storageManager.createRecordingFile(recordingData);
                recording.addRecordingFile(recordingFile);              
            } else {
                // recording file already present. Just store the raw data.
                storageManager.storeRecordingFile(recordingFile, recordingData);
            }
        }

        storeRecordingFull(recording);
    }
    
    /**
     * The raw data is written before the transaction starts, so a later rollback does not undo the
     * file content. recordingFile stays null when recordingData is null, and the private overload
     * then skips file persistence.
     */
    @Override
    public void updateRecording(Recording recording, @Nullable Interpretation interpretation, @Nullable RecordingData recordingData) throws IOException{
        RecordingFile recordingFile = null;

        if ( recordingData != null ) {
            // Only SEMA3 recording files are handled here
            recordingFile = recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3);
            storageManager.updateRecordingFile(recordingFile, recordingData);
        }
        
        updateRecording(recording, recordingFile, interpretation);
    }

    /** This method should only be used to handle the simple changes of the recording.
     * After the changes to the file's data.
     * 
     * @param recording
     * @param recordingFile
     * @param interpretation
     */
    private void updateRecording(Recording recording, RecordingFile recordingFile, Interpretation interpretation) {
        // Copy the synced value from the persistent instance
        recording.setSynced(getRecording(recording.getId()).getSynced());
        
        // getRecording above uses its own EntityManager and finishes before this one opens, so
        // synced reflects the stored row and the caller's value is discarded.
        EntityManager em = createEntityManager();
        try {
            em.getTransaction().begin();
            // find returns null for an unknown id; the next dereference then throws, and the catch
            // rolls the transaction back.
            Recording managedRecording = em.find(Recording.class, recording.getId());
            
            // ======================
            // Handle state changes
            // ======================
            if ( managedRecording.getRecordingState() != recording.getRecordingState() ) {
                // Only a differing state is passed to RecordingStateGuard, and the transition
                // starts from the stored state rather than the caller's copy; anything the guard
                // throws is rolled back by the catch.
                RecordingStateGuard.setNewState(managedRecording, recording.getRecordingState());
            }
            
            // ======================
            // Handle file creation / update
            // ======================
            if (recordingFile != null) {
                storeRecordingFileNoTrans(em, recordingFile);
            }
            
            // =============================
            // Store diff of interpretations
            // =============================
            if ( interpretation != null ) { // interpretations are added and existing interpretations are not updated
                // Adding the interpretation to the managed recording links it before the merge, so
                // updateCategory recomputes the stored category with the new interpretation
                // included.
                managedRecording.addInterpretation(interpretation);
                managedRecording.updateCategory();
                em.merge(interpretation);
            }
            
            // Retrieve persistence values
            Set<Interpretation> interpretations = managedRecording.getInterpretations();
            Set<Medication>     medications     = managedRecording.getMedications();
            Set<RecordingFile>  recordingFiles  = managedRecording.getRecordingFiles();
            
            // The caller's recording is cloned and given the managed collections. The merge then
            // writes the caller's scalar fields but cannot replace or drop the interpretations,
            // medications or files the database already holds.
            Recording unmanagedRecording = recording.clone();
            unmanagedRecording.setInterpretations(interpretations);
            // The merge below stores the clone's category, so it is updated from the added interpretation here.
            unmanagedRecording.updateCategory();
            unmanagedRecording.setMedications(medications);
            unmanagedRecording.setRecordingFiles(recordingFiles);
            
            // The lock is not updated through the merge
            unmanagedRecording.setLock(null);
            em.merge(unmanagedRecording);
            
            em.getTransaction().commit();
        } catch (Exception ex) {
            rollbackAndRethrow(em, "Error while updating recording", ex);
        } finally {
            em.close();            
        }
    }
    
    /**
     * Fails on a null recording, and also through the PersistenceException below when its visit is
     * not already stored, because the recording is attached to that managed visit.
     */
    private void storeRecordingFull(Recording recording) {
        Objects.requireNonNull( recording, "recording" );
        DatabaseWorkItemService workitemService = new DatabaseWorkItemService();
        
        EntityManager em = createEntityManager();
        try {
            em.getTransaction().begin();            
            Visit managedVisit = em.find(Visit.class, recording.getVisit().getId());
            if ( managedVisit == null ) {
                throw new PersistenceException("Visit for recording "
                        + recording.getId() + " cannot be found");
            }
            
            /* Store the recording without its relationships first, then add each
             * relationship on its own so that the foreign keys are present in the database.
             */
            Recording skeleton = recording.clone();
            skeleton.setInterpretations(new HashSet<>());
            skeleton.setMedications(new HashSet<>());
            skeleton.setRecordingFiles(new HashSet<>());
            skeleton.setLock(null);
            // merge returns the managed copy, and every later relationship addition goes to it;
            // the caller's recording stays detached.
            Recording managedSkeleton = em.merge(skeleton);
            
            // A recording stored for the first time defaults to NotSynced; a sync state passed in
            // by the caller is kept.
            if (managedSkeleton.getSynced() == null) {
                managedSkeleton.setSynced(ERecordingSyncState.NotSynced);
            }
            
            managedVisit.addRecording(managedSkeleton);

            // Interpretations and medications are merged one by one and linked to the managed
            // skeleton. Files go through storeRecordingFileNoTrans, which finds the recording by
            // the id held on each file, so each file must reference this recording's id.
            for (Interpretation interpretation : recording.getInterpretations()) {
                Interpretation managedInterpretation = em.merge(interpretation);
                managedSkeleton.addInterpretation(managedInterpretation);
            }

            for (RecordingFile recordingFile : recording.getRecordingFiles()) {
                storeRecordingFileNoTrans(em, recordingFile);
            }

            for (Medication medication : recording.getMedications()) {
                Medication managedMedication = em.merge(medication);
                managedSkeleton.addMedication(managedMedication);
            }
                        
            // ========================================
            // Handle workitem changes if it needs to be
            // ========================================
            if ( recording.getSynced() != ERecordingSyncState.SyncDelayed
                && recording.getJobId() != null ) {
                // Reached only when the recording names a job and its sync is not SyncDelayed; a
                // job id with no work item is skipped.
                WorkItem workitem = em.find(WorkItem.class, recording.getJobId());
                if ( workitem != null ) {
                    if ( workitem.getState() != EWorkItemState.Canceled 
                        && workitem.getState() != EWorkItemState.Finished ) {
                        // The workitem's state is only changed if it is neither canceled nor finished
                        workitem = WorkitemStateGuard.setNewState(workitem, EWorkItemState.ToAnalyze);
                        // The guarded state is written through the work item service and the item
                        // is then deleted, all in this transaction, so a failed commit rolls back
                        // both steps.
                        workitemService.updateWorkItemStateNoTrans(em, workitem.getJobId(), EWorkItemState.ToAnalyze);        
                        workitemService.deleteWorkItemNoTrans(em, workitem);
                    }
                }
            }
            em.getTransaction().commit();

        } catch ( PersistenceException ex ) {
            // A PersistenceException keeps its own message, such as the missing-visit text above;
            // any other exception gets a generic message.
            rollbackAndRethrow(em, ex.getMessage(), ex);
        } catch ( Exception ex ) {
            rollbackAndRethrow(em, "Error while updating recording", ex);
        } finally {
            em.close();
        }
    }
    
    @Override
    public void deleteRecording(Recording recording) {
        EntityManager em = createEntityManager();
        try {
            em.getTransaction().begin();
            deleteRecordingNoTrans(em, recording);            
            em.getTransaction().commit();
        } catch (Exception ex) {
            rollbackAndRethrow(em, "Error while deleting recording", ex);
        } finally {
            em.close();
        }
    }

    /* This method is package-protected as it doesn't handle transactions.
     * Use it with caution!
     */
    void deleteRecordingNoTrans(EntityManager em, Recording recording) {
        // A recording not found in the database is ignored, so deleting it a second time does
        // nothing.
        Recording managedRecording = em.find(Recording.class, recording.getId());
        if (managedRecording != null) {

            // The recording is unlinked from its visit before removal so the visit's collection no
            // longer holds the removed entity.
            if ( managedRecording.getVisit() != null ) {
                managedRecording.getVisit().removeRecording(managedRecording);
            }

            // Files are taken from the caller's recording, not the managed one, so only the files
            // listed on the caller's object are deleted.
            for (RecordingFile recordingFileToDelete : recording.getRecordingFiles()) {
                recordingFileService.deleteRecordingFileNoTrans(em, recordingFileToDelete);
            }
            em.remove(managedRecording);
            // Clearing the visit on the caller's object reflects that its row and its link are
            // gone.
            recording.setVisit(null);
        }
    }

    @Override
    public Recording getRecording(String recordingUID) {
        EntityManager em = createEntityManager();
        try {
            // Returns null for an unknown id. The entity comes back after its EntityManager
            // closes, so it is detached.
            return em.find(Recording.class, recordingUID);
        } finally {
            em.close();
        }
    }
    
    /**
     * Results are copied into a fresh list, so no rows give an empty list rather than null; any
     * failure is wrapped in a PersistenceException whose message includes the query.
     */
    @Override
    public List<Recording> getRecordingList(Query<Recording> query) {
        EntityManager em = createEntityManager();
        List<Recording> result = new ArrayList<>();
        try {
            TypedQuery<Recording> q = JPAQueryBuilder.createTypedQuery(em, query);

            List<Recording> queryResult = q.getResultList();

            if (queryResult != null) {
                result.addAll(queryResult);
            }
        } catch (Exception ex) {
            throw new PersistenceException("Unable to execute transaction due to an exception: " + query, ex);
        } finally {
            em.close();
        }
        return result;
    }

    @Override
    public List<SimpleRecording> getSimpleRecordingList(Query<Recording> query) {
        EntityManager em = createEntityManager();

        try {
            List<Tuple> queryResult =
                    JPAQueryBuilder.createTypedSelectionQuery(em, query).getResultList();

            // Create a ResultDTO list that may transform the list appropriately
            ResultListDTO results = new ResultListDTO();
            for ( Tuple recording : queryResult ) {
                // Transform the SQL result into a hierarchical structure
                ResultDTO result = new ResultDTO();

                // Tuple column i is assigned to result field i, so the order of getResultFields
                // must match the select order that JPAQueryBuilder builds.
                for ( int recIdx = 0; recIdx < query.getResultFields().size(); recIdx++ ){
                    Field<?> field = query.getResultFields().get(recIdx);
                    result.setAttribute(field.getEntityType(), field.getFieldName(), recording.get(recIdx));
                }

                // Check if the recordings contain a recording object
                if (result.getRecording() != null && result.getRecording().getId() == null) {
                    throw new IllegalArgumentException("Recording ID must be a result field");
                }

                // indexOf finds an earlier row that ResultDTO treats as equal. When there is one,
                // updateResult decides whether the new row replaces it at the same index, so each
                // duplicate group keeps exactly one entry and its position in the list.
                int index = results.indexOf(result);
                if (index == -1) {
                    results.addResult(result);
                }
                else {
                    if (updateResult(results.getResult(index), result)) {
                        results.removeResult(index);
                        results.addResult(index, result);
                    }
                }
            }

            // Correct the hierarchy of the recording list
            return SimpleRecordingUtils.correctTree(results.getRecordingList());
        } catch (Exception ex) {
            throw new PersistenceException("Unable to execute transaction due to an exception: " + query, ex);
        } finally {
            em.close();
        }
    }

    /**
     * Returns true only when the new row should win. An existing 10:00 against a new 11:00 gives
     * true, and an existing 11:00 against a new 10:00 gives false. A row with a validated time
     * beats one without, and equal times or two missing times keep the existing row.
     */
    private boolean updateResult(ResultDTO result, ResultDTO newResult) {
        ZonedDateTime dateTime = result.getRecording().getValidatedDateTime();
        ZonedDateTime newDateTime = newResult.getRecording().getValidatedDateTime();

        if (dateTime != null && newDateTime != null) {
            return dateTime.isBefore(newDateTime);
        }
        else if (dateTime != null && newDateTime == null) {
            return false;
        }
        else if (dateTime == null && newDateTime != null) {
            return true;
        }
        // No date-time set; keep the existing result
        return false;
    }

    @Override
    public long getNumberOfObjects(Query<Recording> query) {
        EntityManager em = createEntityManager();
        try {
            // Counts through JPAQueryBuilder and wraps any failure in a PersistenceException that
            // includes the query.
            return JPAQueryBuilder.getRowCount(em, query);
        } catch (Exception ex) {
            throw new PersistenceException("Unable to execute transaction due to an exception: " + query, ex);
        } finally {
            em.close();
        }
    }

	/**
	 * Moves the recording from its current visit to the target visit in one transaction. Its
	 * previous work item, if any, goes to Finished through the state guard. The job id becomes the
	 * target work item's, and it is cleared when no target id is given or no work item has that
	 * id.
	 */
	@Override
	public void reassignRecording(String reassignRecordingUUID, String targetVisitUUID, @Nullable Long targetWorkitemJobId) {
		 EntityManager em = createEntityManager();
	        try {
	            em.getTransaction().begin();
	            
	            Recording managedRecordingToReassign = em.find(Recording.class, reassignRecordingUUID);
	            Visit managedSourceVisit = em.find(Visit.class, managedRecordingToReassign.getVisit().getId());
	            Visit managedDestinationVisit = em.find(Visit.class, targetVisitUUID);
	            WorkItem currentWorkItem = managedRecordingToReassign.getJobId() == null ? null : em.find(WorkItem.class, managedRecordingToReassign.getJobId());
	            WorkItem managedDestinationWorkitem = targetWorkitemJobId == null ? null : em.find(WorkItem.class, targetWorkitemJobId);
	            // The recording is removed directly from the source collection and then added
	            // through addRecording, which handles the destination side of the relationship.
	            managedSourceVisit.getRecordings().remove(managedRecordingToReassign);
	            managedDestinationVisit.addRecording(managedRecordingToReassign);
	            
	            if ( currentWorkItem != null ) {
	            	WorkitemStateGuard.setNewState(currentWorkItem, EWorkItemState.Finished);
	            }
	            
	            if ( managedDestinationWorkitem != null ) {
	            	managedRecordingToReassign.setJobId(managedDestinationWorkitem.getJobId());
	            } else {
	            	managedRecordingToReassign.setJobId(null);
	            }
	            em.getTransaction().commit();
	        } catch (Exception ex) {
	            rollbackAndRethrow(em, "Error while deleting recording", ex);
	        } finally {
	           em.close();
	        }
	}
	
	@Override
	public void markRecordingAsRead(String recordingUID) {
		 EntityManager em = createEntityManager();
	        try {
	            em.getTransaction().begin();
	            
	            Recording managedRecording = em.find(Recording.class, recordingUID);
	            // Only UNREAD changes to READ; any other byte value is left as it is, so a
	            // repeated call changes nothing.
	            if(managedRecording.getMarkAsRead() == ERecordingReadState.UNREAD.getByte()){
	            	managedRecording.setMarkAsRead(ERecordingReadState.READ.getByte());
	            }
	            em.getTransaction().commit();
	        } catch (Exception ex) {
	            rollbackAndRethrow(em, "Error while mark recording as read recording", ex);
	        } finally {
	           em.close();
	        }
	}
	
	@Override
	public void markRecordingSyncState(String recordingUID, ERecordingSyncState syncState) {
		 EntityManager em = createEntityManager();
	        try {
	            em.getTransaction().begin();
	            
	            Recording managedRecording = em.find(Recording.class, recordingUID);
	            // The sync state is written only when it differs from the stored one.
	            if(managedRecording.getSynced() != syncState){
	            	managedRecording.setSynced(syncState);
	            }
	            em.getTransaction().commit();
	        } catch (Exception ex) {
	            rollbackAndRethrow(em, "Error while mark recording as read recording", ex);
	        } finally {
	           em.close();
	        }
	}
    
	/** 
     * Convenience method to handle persistence of a recording file.
     * This method handles the relation-state between recording and recording file.
     * 
     * @param em
     * @param recordingFile
     */
    private void storeRecordingFileNoTrans(EntityManager em, RecordingFile recordingFile) {
        // Persist the recording file
        RecordingFile managedRecordingFile = em.merge(recordingFile);
        // The owning recording is found by the id held on the file, so it must already exist in
        // this persistence context; in storeRecordingFull that holds because the skeleton is
        // merged before the files.
        Recording managedRecording = em.find(Recording.class, recordingFile.getRecording().getId());
        
        // Add to recording and synchronize relationship
        managedRecording.addRecordingFile(managedRecordingFile);
    }

    /**
     * Returns silently for an unknown or already rejected recording. Otherwise it builds an
     * interpretation stamped with the rejector, the current time and a translated text, moves the
     * recording to Rejected, and stores both through updateRecording. An IOException is logged
     * instead of thrown.
     */
    public void rejectRecording(String recordingUID, ResponsiblePerson rejector) {
        Recording recording = getRecording(recordingUID);
        if ( recording == null 
             || recording.getRecordingState() == ERecordingState.Rejected ) {
            return;
        }
        
        ZonedDateTime dateTime = ZonedDateTime.now();
        String interpretationText = I18N.translate(DatabaseRecordingService.class, "RejectRecording.Interpretation.Text"); 
        Interpretation rejectInterpretation = new Interpretation();
        rejectInterpretation.setDescribedBy(rejector);
        rejectInterpretation.setDescribedDateTime(dateTime);
        rejectInterpretation.setDocument(new TextBlockDocument());
        rejectInterpretation.getDocument().setText(interpretationText);
        // The state is set on the detached copy. The private updateRecording then sees that it
        // differs from the stored state and applies the guard again to the managed entity.
        RecordingStateGuard.setNewState(recording, ERecordingState.Rejected);
        try {
            // Rejection modifies the recording's state and adds an interpretation
            recording.getInterpretations().add(rejectInterpretation);
            updateRecording(recording, rejectInterpretation, null);
        } catch (IOException ioe) {
            LoggerFactory.getLogger(DatabaseRecordingService.class)
                    .error(String.format("Error rejecting recording [%s]", recordingUID), ioe);
        }
    }
    
    @Override
    @Nullable
    public Recording getRecordingByJobID(Long jobId) {
        EntityManager em = createEntityManager();
        try {
            Query<Recording> query = new Query<>(Recording.class
                    , SimpleCondition.equals(new Field<>(null, Recording.class, "jobId"), jobId));
            
            List<Recording> results = JPAQueryBuilder.createTypedQuery(em, query).getResultList();
            // A recording is returned only when exactly one has this job id; no match or several
            // matches give null.
            return results.size() == 1 ? results.get(0) : null;
        } finally {
            em.close();
        }
    }
}
