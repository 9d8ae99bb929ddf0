// Stand-in for the maker's user management DTO library: one user.
package ch.schiller.usermanagement.dto.v1;

import ch.schiller.usermanagement.model.User;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserDTO {

    private User user;

    public UserDTO() {
    }

    public UserDTO(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
