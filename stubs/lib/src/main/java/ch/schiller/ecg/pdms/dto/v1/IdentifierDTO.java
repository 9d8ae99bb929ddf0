// Stand-in for the maker's ECG data model DTO library: an identifier to look something up by.
package ch.schiller.ecg.pdms.dto.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IdentifierDTO {

    private String id;

    public IdentifierDTO() {
    }

    public IdentifierDTO(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
