// Stand-in for the maker's ECG data model DTO library: a work item, with its visit's DTO if given.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.WorkItem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkItemDTO {

    private WorkItem workItem;
    private VisitDTO visit;

    public WorkItemDTO() {
    }

    /** The visit goes along with its patient, so that a work item can be stored with both. */
    public WorkItemDTO(WorkItem workItem) {
        this(workItem, workItem.getVisit() == null || workItem.getVisit().getPatient() == null ? null
                : new VisitDTO(workItem.getVisit(), new PatientDTO(workItem.getVisit().getPatient()), false));
    }

    public WorkItemDTO(WorkItem workItem, VisitDTO visit) {
        this.workItem = workItem;
        this.visit = visit;
    }

    public Long getId() {
        return workItem.getJobId();
    }

    public WorkItem getWorkItem() {
        return workItem;
    }

    public VisitDTO getVisit() {
        return visit;
    }
}
