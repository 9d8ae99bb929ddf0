// Stand-in for the maker's ECG data model DTO library: a list of work items.
package ch.schiller.ecg.pdms.dto.v1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class WorklistDTO {

    private List<WorkItemDTO> worklist = new ArrayList<>();

    public WorklistDTO() {
    }

    public WorklistDTO(List<WorkItemDTO> worklist) {
        this.worklist = worklist;
    }

    public List<WorkItemDTO> getWorklist() {
        return worklist;
    }
}
