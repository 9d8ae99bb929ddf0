/*
 * Adapts IWorkItemService to the server's work item resource through a WorkItemRestService:
 * outgoing work items are wrapped in WorkItemDTOs and incoming DTOs are unwrapped. getWorkItemList
 * also replaces the recordings of each work item's visit with a LazyRecordingSet built from the
 * recording ids in the DTO's visit, when both visits exist and ids are present. Deleting and
 * counting work items throw UnsupportedOperationException.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.dto.v1.WorkItemDTO;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.semaserver.rest.WorkItemRestService;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.persistence.spi.criteria.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SemaServerWorkItemService extends SemaServerAbstractService implements IWorkItemService {

    private final WorkItemRestService restService = new WorkItemRestService();

    @Override
    public List<WorkItem> getAllWorkItems(String deviceId, EWorkItemState state, Integer maxRecordCount) {
        List<WorkItem> workitems = new ArrayList<>();
        // The result list keeps the order in which the REST layer returns the DTOs.
        for (WorkItemDTO workitemDTO : restService.getAllWorkItems(deviceId, state, maxRecordCount)) {
            workitems.add(workitemDTO.getWorkItem());
        }
        return workitems;
    }

    @Override
    public void storeWorkItemFull(WorkItem workitem) {
        restService.storeWorkItemFull(new WorkItemDTO(workitem));
    }

    @Override
    public WorkItem storeWorkItem(WorkItem workitem) {
        WorkItemDTO storedWorkitem = restService.storeWorkItem(new WorkItemDTO(workitem));
        // A null DTO returned by the store call maps to null instead of throwing.
        return storedWorkitem == null ? null : storedWorkitem.getWorkItem();
    }

    @Override
    public void updateWorkItem(WorkItem workitem) {
        restService.updateWorkItem(new WorkItemDTO(workitem));
    }

    @Override
    public List<WorkItem> getWorkItemList(Query<WorkItem> query) {
        List<WorkItem> worklist = new ArrayList<>();
        for (WorkItemDTO workitemDTO : restService.getWorkItemList(query)) {
            WorkItem workitem = workitemDTO.getWorkItem();

            // Requires both the model visit and the DTO visit. The recording ids are copied into a
            // HashSet, which drops duplicate ids.
            if (workitem.getVisit() != null && workitemDTO.getVisit() != null) {
                Set<String> recordingUuids = new HashSet<>(workitemDTO.getVisit().getRecordingUids());
                // When the DTO lists no recording ids, the visit keeps whatever recordings
                // getWorkItem produced.
                if (!recordingUuids.isEmpty()) {
                    workitem.getVisit().setRecordings(new LazyRecordingSet(workitem.getVisit(), recordingUuids));
                }
            }

            worklist.add(workitem);
        }
        return worklist;
    }

    @Override
    public void updateWorkItemState(String deviceId, Long jobId, EWorkItemState newState) {
        restService.updateWorkItemState(deviceId, jobId, newState);
    }

    @Override
    public WorkItem getWorkItemByJobId(Long jobId) {
        // Both the job-id and the order-id lookups return null when the REST layer returns no DTO.
        WorkItemDTO dto = restService.getWorkItemByJobId(jobId);
        if (dto == null) {
            return null;
        }
        return dto.getWorkItem();
    }

    @Override
    public WorkItem getWorkItemByOrderId(String orderId) {
        WorkItemDTO dto = restService.getWorkItemByOrderId(orderId);
        if (dto == null) {
            return null;
        }
        return dto.getWorkItem();
    }

    @Override
    public void deleteWorkItem(WorkItem workitem) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getNumberOfObjects(Query<WorkItem> query) {
        throw new UnsupportedOperationException();
    }
}
