// Stand-in for the maker's metadata DTO library: the number of objects a search matches.
package ch.schiller.metadata.dto.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SearchResultDTO {

    private long numberOfObjects;

    public SearchResultDTO() {
    }

    public SearchResultDTO(long numberOfObjects) {
        this.numberOfObjects = numberOfObjects;
    }

    public long getNumberOfObjects() {
        return numberOfObjects;
    }
}
