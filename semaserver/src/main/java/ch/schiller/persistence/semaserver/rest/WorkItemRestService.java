/*
 * Fetches, stores, edits, searches and changes the state of work items under the "worklist"
 * resource, version v1, of the private interface. Most methods call ServerConnectionUtil's
 * getData, postData or putData and wrap WebServiceException in PersistenceException. Lookups
 * return null or an empty list when rethrowIfNot404 returns normally. updateWorkItemState sends
 * its own PUT, and it logs a 403 as a rejected concurrent change instead of throwing.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.ecg.pdms.dto.v1.WorkItemDTO;
import ch.schiller.ecg.pdms.dto.v1.WorklistDTO;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.ServerConnectionException;
import ch.schiller.semaserver.util.exception.WebServiceException;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkItemRestService implements IRestService {

    static final String RESOURCE_VERSION = "v1";
    static final String RESOURCE_WORKLIST = "worklist";
    static final String RESOURCE_STORE = "store";
    static final String RESOURCE_EDIT = "edit";
    static final String RESOURCE_JOB_ID = "jobid";
    static final String RESOURCE_ORDER_ID = "orderid";
    static final String RESOURCE_SEARCH = "search";

    private static final Logger LOG = LoggerFactory.getLogger(WorkItemRestService.class);

    /**
     * maxRecordCount is unboxed when passed to the int parameter of the path builder, so a null
     * count throws NullPointerException before any request is made.
     */
    public List<WorkItemDTO> getAllWorkItems(String deviceId, EWorkItemState state, Integer maxRecordCount) {
        try {
            WorklistDTO worklistDTO = ServerConnectionUtil.getServerConnection().getData(EServerInterfaceType.Private,
                    composeGetWorklistResourceForToRecord(deviceId, state, maxRecordCount), RESOURCE_VERSION, WorklistDTO.class);
            // A response with no body gives an empty list rather than null.
            if (worklistDTO != null) {
                return worklistDTO.getWorklist();
            }
        } catch (WebServiceException ex) {
            throw new PersistenceException(String.format("Fetching all workitems for %s with state %s failed", deviceId, state),
                    ex);
        }
        return Collections.emptyList();
    }

    /**
     * The state is appended through its toString. For example, state S, device "dev1" and count 50
     * give "worklist/S/dev1/50". A null or blank device id leaves the segment empty, as in
     * "worklist/S//50".
     */
    private String composeGetWorklistResourceForToRecord(String deviceId, EWorkItemState state, int maxRecordCount) {
        StringBuilder resource = new StringBuilder();
        resource.append(RESOURCE_WORKLIST);
        resource.append('/');
        resource.append(state);
        resource.append('/');
        if(deviceId != null && !deviceId.trim().isEmpty()){
            resource.append(deviceId);
        }
        resource.append('/');
        resource.append(maxRecordCount);
        return resource.toString();
    }


    /**
     * Posts to the bare "worklist" path and discards any reply, while storeWorkItem posts to
     * "worklist/store" and returns the server's DTO.
     */
    public void storeWorkItemFull(WorkItemDTO workitem) {
        try {
            ServerConnectionUtil.getServerConnection().postData(EServerInterfaceType.Private, RESOURCE_WORKLIST,
                    RESOURCE_VERSION, workitem);
        } catch (WebServiceException ex) {
            throw new PersistenceException(String.format("Store workitem %s failed", workitem.getId()), ex);
        }
    }

    public WorkItemDTO storeWorkItem(WorkItemDTO workitem) {
        try {
            return ServerConnectionUtil.getServerConnection().postData(EServerInterfaceType.Private,
                    RESOURCE_WORKLIST + '/' + RESOURCE_STORE, RESOURCE_VERSION, workitem, WorkItemDTO.class);
        } catch (WebServiceException ex) {
            throw new PersistenceException(String.format("Store workitem %s failed", workitem.getId()), ex);
        }
    }

    public void updateWorkItem(WorkItemDTO workitem) {
        try {
            ServerConnectionUtil.getServerConnection().putData(EServerInterfaceType.Private,
                    RESOURCE_WORKLIST + '/' + RESOURCE_EDIT, RESOURCE_VERSION, workitem);
        } catch (WebServiceException ex) {
            throw new PersistenceException(String.format("Update workitem %s failed", workitem.getId()), ex);
        }
    }

    public List<WorkItemDTO> getWorkItemList(Query query) {
        try {
            WorklistDTO worklistDTO = ServerConnectionUtil.getServerConnection().postData(EServerInterfaceType.Private,
                    RESOURCE_WORKLIST + '/' + RESOURCE_SEARCH + '/', RESOURCE_VERSION, query, WorklistDTO.class);
            if (worklistDTO != null) {
                return worklistDTO.getWorklist();
            }
        } catch (WebServiceException ex) {
            // If rethrowIfNot404 returns, control falls through to the empty list below.
            rethrowIfNot404(String.format("Get worklist failed for query %s", query), ex);
        }
        return Collections.emptyList();
    }

    /**
     * Example: device "d", job 7 and state S give "worklist/jobid/7/S/d". A null device id or job
     * id is appended as the text "null".
     */
    private String composeUpdateWorkItemState(String deviceId, Long jobId, EWorkItemState state) {
        StringBuilder resourceWithJobID = new StringBuilder();
        resourceWithJobID.append(RESOURCE_WORKLIST)
                .append('/')
                .append(RESOURCE_JOB_ID)
                .append('/')
                .append(jobId)
                .append('/')
                .append(state)
                .append('/')
                .append(deviceId);
        return resourceWithJobID.toString();
    }

    public void updateWorkItemState(String deviceId, Long jobId, EWorkItemState newState) {
        try {
            WebTarget webResource = ServerConnectionUtil.getServerConnection().getWebTarget(EServerInterfaceType.Private,
                    composeUpdateWorkItemState(deviceId, jobId, newState), RESOURCE_VERSION);
            // Sends an empty text/plain body. Because a String response type is requested, JAX-RS
            // throws a WebApplicationException for any non-2xx status, which lands in the handler
            // below.
            webResource.request().put(Entity.entity("", MediaType.TEXT_PLAIN_TYPE), String.class);
        } catch (WebApplicationException ex) {
            // The normal response is read and closed by put; the error response is closed here.
            ServerConnectionUtil.closeSilent(ex.getResponse());
            
            // A 403 is only logged, so the caller gets no sign that the state change was rejected.
            if(ex.getResponse() != null && ex.getResponse().getStatus() == 403){
                LOG.error("SEMA Server could not update workitem state due to a concurrent modification. Another device is currently using the same workitem. The status change was rejected by Sema Server");
                return;
            }

            throw new PersistenceException(String.format("Update workitem %s failed", jobId), ex);
        } catch (ProcessingException | ServerConnectionException ex) {
            throw new PersistenceException(String.format("Update workitem %s failed", jobId), ex);
        }
    }

    /**
     * Returns null for an unknown job id, provided rethrowIfNot404 lets the exception pass.
     */
    public WorkItemDTO getWorkItemByJobId(Long jobId) {
        try {
            return ServerConnectionUtil.getServerConnection().getData(EServerInterfaceType.Private,
                    RESOURCE_WORKLIST + '/' + RESOURCE_JOB_ID + '/' + jobId, RESOURCE_VERSION, WorkItemDTO.class);
        } catch (WebServiceException ex) {
            rethrowIfNot404(String.format("Get workitem by jobId %s failed", jobId), ex);
            return null;
        }
    }

    /**
     * The order id is put into the path as is, and the method returns null when rethrowIfNot404
     * returns.
     */
    public WorkItemDTO getWorkItemByOrderId(String orderId) {
        try {
            return ServerConnectionUtil.getServerConnection().getData(EServerInterfaceType.Private,
                    RESOURCE_WORKLIST + '/' + RESOURCE_ORDER_ID + '/' + orderId, RESOURCE_VERSION, WorkItemDTO.class);
        } catch (WebServiceException ex) {
            rethrowIfNot404(String.format("Get workitem by orderId %s failed", orderId), ex);
            return null;
        }
    }
}
