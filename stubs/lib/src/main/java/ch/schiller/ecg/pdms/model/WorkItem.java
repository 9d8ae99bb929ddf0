// Stand-in for the maker's ECG data model library: an order on the work list, known by its job id
// (table WorkItem).
package ch.schiller.ecg.pdms.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@XmlRootElement
public class WorkItem {

    @Id
    private Long jobId;
    private String orderId;
    private String deviceId;
    @Enumerated(EnumType.STRING)
    private EWorkItemState state;
    @ManyToOne
    @JoinColumn(name = "FK_Visit")
    private Visit visit;

    public WorkItem() {
    }

    public WorkItem(Long jobId, String orderId, String deviceId, EWorkItemState state) {
        this.jobId = jobId;
        this.orderId = orderId;
        this.deviceId = deviceId;
        this.state = state;
    }

    public Long getJobId() {
        return jobId;
    }

    public EWorkItemState getState() {
        return state;
    }

    /** Changes go through the WorkitemStateGuard. */
    public void setState(EWorkItemState state) {
        this.state = state;
    }

    public Visit getVisit() {
        return visit;
    }

    public void setVisit(Visit visit) {
        this.visit = visit;
    }
}
