// Stand-in for the remote server: the worklist through the local work item service.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.found;
import static ch.schiller.semaserver.standin.StandinServer.local;

import ch.schiller.ecg.pdms.dto.v1.WorkItemDTO;
import ch.schiller.ecg.pdms.dto.v1.WorklistDTO;
import ch.schiller.ecg.pdms.dto.v1.VisitDTO;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.persistence.spi.criteria.Query;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("private/v1/worklist")
@Produces(MediaType.APPLICATION_XML)
public class WorklistResource {

    /** An empty device segment means every device. */
    @GET
    @Path("{state}/{deviceId: [^/]*}/{max}")
    public WorklistDTO list(@PathParam("state") EWorkItemState state, @PathParam("deviceId") String deviceId,
            @PathParam("max") int max) {
        return worklist(local(IWorkItemService.class).getAllWorkItems(deviceId, state, max));
    }

    @POST
    @Path("search")
    public WorklistDTO search(Query<WorkItem> query) {
        return worklist(local(IWorkItemService.class).getWorkItemList(query));
    }

    @POST
    public void storeFull(WorkItemDTO dto) {
        local(IWorkItemService.class).storeWorkItemFull(withPatient(dto));
    }

    @POST
    @Path("store")
    public WorkItemDTO store(WorkItemDTO dto) {
        return dto(local(IWorkItemService.class).storeWorkItem(withPatient(dto)));
    }

    @PUT
    @Path("edit")
    public void update(WorkItemDTO dto) {
        local(IWorkItemService.class).updateWorkItem(withPatient(dto));
    }

    /** 403 when the work item is in progress on another device. */
    @PUT
    @Path("jobid/{jobId}/{state}/{deviceId}")
    public void updateState(@PathParam("jobId") Long jobId, @PathParam("state") EWorkItemState state,
            @PathParam("deviceId") String deviceId) {
        IWorkItemService service = local(IWorkItemService.class);
        WorkItem item = found(service.getWorkItemByJobId(jobId));
        if (item.getState() == EWorkItemState.InProgress && service.getAllWorkItems(deviceId, EWorkItemState.InProgress, null)
                .stream().noneMatch(other -> other.getJobId().equals(jobId))) {
            throw new ForbiddenException();
        }
        service.updateWorkItemState(deviceId, jobId, state);
    }

    @GET
    @Path("jobid/{jobId}")
    public WorkItemDTO byJobId(@PathParam("jobId") Long jobId) {
        return dto(found(local(IWorkItemService.class).getWorkItemByJobId(jobId)));
    }

    @GET
    @Path("orderid/{orderId}")
    public WorkItemDTO byOrderId(@PathParam("orderId") String orderId) {
        return dto(found(local(IWorkItemService.class).getWorkItemByOrderId(orderId)));
    }

    /** The patient does not travel with the visit: it is the stored visit's, else the one of the visit DTO if sent. */
    private static WorkItem withPatient(WorkItemDTO dto) {
        Visit visit = dto.getWorkItem().getVisit();
        Visit stored = local(IVisitService.class).getVisitByUID(visit.getId());
        if (stored != null) {
            visit.setPatient(stored.getPatient());
        } else if (dto.getVisit() != null && dto.getVisit().getPatient() != null) {
            visit.setPatient(dto.getVisit().getPatient().getPatient());
        }
        return dto.getWorkItem();
    }

    private static WorkItemDTO dto(WorkItem item) {
        return new WorkItemDTO(item, item.getVisit() == null ? null : new VisitDTO(item.getVisit(), null, true));
    }

    private static WorklistDTO worklist(List<WorkItem> items) {
        return new WorklistDTO(items.stream().map(WorklistResource::dto).collect(Collectors.toList()));
    }
}
