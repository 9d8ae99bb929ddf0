// Stand-in for the maker's user management model library: a named permission of a role.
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
public class Permission {

    @Id
    private String id = UUID.randomUUID().toString();
    private String name;

    public Permission() {
    }

    public Permission(String name) {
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
        return obj instanceof Permission && id.equals(((Permission) obj).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
