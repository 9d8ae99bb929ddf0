// Stand-in for the maker's ECG data model DTO library: a list of visits.
package ch.schiller.ecg.pdms.dto.v1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VisitlistDTO {

    private List<VisitDTO> visitlist = new ArrayList<>();

    public VisitlistDTO() {
    }

    public VisitlistDTO(List<VisitDTO> visitlist) {
        this.visitlist = visitlist;
    }

    public List<VisitDTO> getVisitlist() {
        return visitlist;
    }
}
