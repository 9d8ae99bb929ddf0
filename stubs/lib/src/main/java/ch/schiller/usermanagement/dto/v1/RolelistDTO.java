// Stand-in for the maker's user management DTO library: a list of roles.
package ch.schiller.usermanagement.dto.v1;

import ch.schiller.usermanagement.model.Role;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RolelistDTO {

    private List<Role> rolelist = new ArrayList<>();

    public RolelistDTO() {
    }

    public RolelistDTO(List<Role> rolelist) {
        this.rolelist = rolelist;
    }

    public List<Role> getRolelist() {
        return rolelist;
    }
}
