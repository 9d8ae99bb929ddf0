/*
 * Runs the remote work item and audit message services against the test server. Work items are
 * stored, queried by device and state, by job ID, by order ID and by a criteria query, and their
 * state is changed. State changes are checked to apply only for the device that owns the item. JOB
 * hands out job IDs, and each order ID is "O-" plus the job ID, so both can be looked up later.
 */
package ch.schiller.persistence.semaserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;
import ch.schiller.persistence.spi.exceptions.PersistenceException;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/** Work items and audit messages against the server stand-in. */
class RemoteWorklistTest extends RemoteTestBase {

    /**
     * Seeded from the current time and incremented for each item, so job IDs do not collide with
     * items stored earlier on the same server.
     */
    private static final AtomicLong JOB = new AtomicLong(System.currentTimeMillis());

    private final IWorkItemService worklist = remote(IWorkItemService.class);

    private static WorkItem workItem(Visit visit, String deviceId, EWorkItemState state) {
        long jobId = JOB.incrementAndGet();
        // The order ID is built from the job ID; workItems relies on this to look the item up by
        // order ID.
        WorkItem item = new WorkItem(jobId, "O-" + jobId, deviceId, state);
        item.setVisit(visit);
        return item;
    }

    @Test
    void workItems() {
        Visit visit = remoteVisit();
        // storeWorkItem is given a visit that is already on the server.
        WorkItem item = worklist.storeWorkItem(workItem(visit, "dev-r5", EWorkItemState.Scheduled));
        assertEquals(visit.getId(), item.getVisit().getId());
        Patient newPatient = new Patient();
        newPatient.setPatientId("P-full-" + JOB.get());
        Visit newVisit = new Visit();
        newVisit.setVisitId("V-full-" + JOB.get());
        newPatient.addVisit(newVisit);
        // storeWorkItemFull is given an unsaved patient and visit; the next line expects the
        // server to have stored both and linked them. JOB.get() above still holds the job ID of
        // the first item, because the second item is numbered only in this call.
        worklist.storeWorkItemFull(workItem(newVisit, "dev-r5", EWorkItemState.Scheduled));
        assertEquals(newPatient.getId(), remote(IVisitService.class).getVisitByVisitId(newVisit.getVisitId()).getPatient().getId());
        // At least two, not exactly two, because other tests may have stored items for the same
        // device and state.
        assertTrue(worklist.getAllWorkItems("dev-r5", EWorkItemState.Scheduled, 50).size() >= 2);
        // A null device does not narrow the search, and the limit of 1 caps the result at one
        // item.
        assertEquals(1, worklist.getAllWorkItems(null, EWorkItemState.Scheduled, 1).size());

        item.setState(EWorkItemState.ToAnalyze);
        worklist.updateWorkItem(item);
        // The state change by the owning device overrides the ToAnalyze state just stored.
        worklist.updateWorkItemState("dev-r5", item.getJobId(), EWorkItemState.InProgress);
        assertEquals(EWorkItemState.InProgress, worklist.getWorkItemByJobId(item.getJobId()).getState());
        assertEquals(item.getJobId(), worklist.getWorkItemByOrderId("O-" + item.getJobId()).getJobId());

        // The field type is given explicitly as Long, to match the job ID value in the condition.
        List<WorkItem> found = worklist.getWorkItemList(new Query<>(WorkItem.class,
                SimpleCondition.equals(new Field<>(null, WorkItem.class, "jobId", Long.class), item.getJobId())));
        assertEquals(1, found.size());
        assertEquals(visit.getVisitId(), found.get(0).getVisit().getVisitId());
    }

    @Test
    void stateChangeOfAnotherDevicesWorkItemIsDropped() {
        WorkItem item = worklist.storeWorkItem(workItem(remoteVisit(), "dev-a", EWorkItemState.InProgress));
        // The item belongs to "dev-a", so the change from "dev-b" is dropped without an exception.
        worklist.updateWorkItemState("dev-b", item.getJobId(), EWorkItemState.Finished);
        assertEquals(EWorkItemState.InProgress, worklist.getWorkItemByJobId(item.getJobId()).getState());
        // An unknown job ID throws on update, whereas the lookup on the next line only returns
        // null.
        assertThrows(PersistenceException.class, () -> worklist.updateWorkItemState("dev-a", -1L, EWorkItemState.Finished));
        assertNull(worklist.getWorkItemByJobId(-1L));
    }

    @Test
    void auditMessage() {
        AuditMessage message = new AuditMessage();
        remote(IAuditMessageService.class).storeAuditMessage(message);
        // Stored remotely, then read back through the local service by the ID the store call set
        // on the message object.
        assertEquals(1, ServiceLookup.lookupService(IAuditMessageService.class, EServiceType.Local)
                .getAuditMessageList(Query.fromId(AuditMessage.class, message.getId())).size());
    }
}
