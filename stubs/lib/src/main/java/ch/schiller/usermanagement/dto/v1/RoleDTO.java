// Stand-in for the maker's user management DTO library: one role.
package ch.schiller.usermanagement.dto.v1;

import ch.schiller.usermanagement.model.Role;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleDTO {

    private Role role;

    public RoleDTO() {
    }

    public RoleDTO(Role role) {
        this.role = role;
    }

    public Role getRole() {
        return role;
    }
}
