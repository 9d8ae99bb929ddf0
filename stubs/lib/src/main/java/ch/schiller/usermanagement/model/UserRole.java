// Stand-in for the maker's user management model library: the link of a user to one role.
package ch.schiller.usermanagement.model;

import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserRole {

    @Id
    private String id = UUID.randomUUID().toString();
    @XmlTransient
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User")
    private User user;
    @ManyToOne
    @JoinColumn(name = "FK_Role")
    private Role role;

    public UserRole() {
    }

    public UserRole(User user, Role role) {
        this.user = user;
        this.role = role;
    }

    public String getId() {
        return id;
    }

    public Role getRole() {
        return role;
    }

    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        if (parent instanceof User) {
            user = (User) parent;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UserRole && id.equals(((UserRole) obj).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
