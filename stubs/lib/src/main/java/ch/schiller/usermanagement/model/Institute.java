// Stand-in for the maker's user management model library: an institute that departments belong to.
package ch.schiller.usermanagement.model;

import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Institute {

    @Id
    private String id = UUID.randomUUID().toString();
    private String name;

    public Institute() {
    }

    public Institute(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Institute && id.equals(((Institute) obj).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
