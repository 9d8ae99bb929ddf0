/*
 * Work item persistence contract: list work items by device, state and maximum count or by Query,
 * store, update and delete them, look one up by job ID or order ID (either may return null), set a
 * state addressed by order ID and job ID, and count the items matching a Query.
 */
package ch.schiller.persistence.spi;

import ch.schiller.commons.service.ISchillerService;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.criteria.Query;

import java.util.List;

import javax.annotation.Nullable;

public interface IWorkItemService extends ISchillerService {

    List<WorkItem> getAllWorkItems(String deviceId, EWorkItemState state, Integer maxRecordCount);

    List<WorkItem> getWorkItemList(Query<WorkItem> query);

    void storeWorkItemFull(WorkItem workItem);

    WorkItem storeWorkItem(WorkItem workItem);

    void updateWorkItem(WorkItem workItem);

    @Nullable
    WorkItem getWorkItemByJobId(Long jobId);

    @Nullable
    WorkItem getWorkItemByOrderId(String orderId);

    void updateWorkItemState(String orderId, Long jobId, EWorkItemState state);

    void deleteWorkItem(WorkItem workitem);

    long getNumberOfObjects(Query<WorkItem> query);
}
