/*
 * Exercises the local work-item service on the items of one device: one item is stored with
 * storeWorkItemFull and two with storeWorkItem, then all three are filtered, queried, updated and
 * deleted. A random UUID serves as both patient id and device id, so every count covers only the
 * items this test made. The visit is attached to its patient before the first store, which
 * persists the patient and visit along with the item.
 */
package ch.schiller.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class WorkItemTest extends LocalTestBase {

    @Test
    void workItems() {
        IWorkItemService workItems = local(IWorkItemService.class);
        String device = UUID.randomUUID().toString();
        Patient patient = new Patient();
        patient.setPatientId(device);
        Visit visit = new Visit();
        patient.addVisit(visit);
        WorkItem full = new WorkItem(System.nanoTime(), "order-" + device, device, EWorkItemState.Scheduled);
        full.setVisit(visit);
        // storeWorkItemFull also stores the patient and visit: the lookup at 167 finds the patient
        // by the device UUID and reads back the same visit id.
        workItems.storeWorkItemFull(full);
        assertEquals(visit.getId(), local(IPatientService.class).getPatientByPatientID(device).getVisits().iterator().next().getId());

        WorkItem second = new WorkItem(System.nanoTime(), null, device, EWorkItemState.Scheduled);
        second.setVisit(visit);
        // The second and third items reuse the visit that is already stored and carry no order id.
        workItems.storeWorkItem(second);
        second.setState(EWorkItemState.InProgress);
        // After this update, two items are Scheduled (full and third) and one is InProgress
        // (second).
        workItems.updateWorkItem(second);
        WorkItem third = new WorkItem(System.nanoTime(), null, device, EWorkItemState.Scheduled);
        third.setVisit(visit);
        workItems.storeWorkItem(third);

        // A null limit returns every match, so both Scheduled items are counted.
        assertEquals(2, workItems.getAllWorkItems(device, EWorkItemState.Scheduled, null).size());
        // A limit of 5 exceeds the single InProgress match, so it still yields 1.
        assertEquals(1, workItems.getAllWorkItems(device, EWorkItemState.InProgress, 5).size());
        // A limit of 1 cuts the two Scheduled items down to one.
        assertEquals(1, workItems.getAllWorkItems(device, EWorkItemState.Scheduled, 1).size());
        // The field has a null path on WorkItem itself, and the condition on deviceId alone
        // matches all three items whatever their state.
        Query<WorkItem> query = new Query<>(WorkItem.class, SimpleCondition.equals(new Field<>(null, WorkItem.class, "deviceId", String.class), device));
        assertEquals(3, workItems.getWorkItemList(query).size());
        // The count for the same query agrees with the list size.
        assertEquals(3, workItems.getNumberOfObjects(query));

        // Only full changes, from Scheduled to Canceled, addressed by its device and job id.
        workItems.updateWorkItemState(device, full.getJobId(), EWorkItemState.Canceled);
        assertEquals(EWorkItemState.Canceled, workItems.getWorkItemByJobId(full.getJobId()).getState());
        // Only full has an order id, so the lookup can find nothing else.
        assertEquals(full.getJobId(), workItems.getWorkItemByOrderId("order-" + device).getJobId());

        // Deleting second leaves the other items in place, as the lookup at 191 shows.
        workItems.deleteWorkItem(second);
        assertNull(workItems.getWorkItemByJobId(second.getJobId()));
        assertNotNull(workItems.getWorkItemByJobId(full.getJobId()));
    }
}
