// Stand-in for the maker's user management DTO library: a list of users.
package ch.schiller.usermanagement.dto.v1;

import ch.schiller.usermanagement.model.User;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserlistDTO {

    private List<User> userlist = new ArrayList<>();

    public UserlistDTO() {
    }

    public UserlistDTO(List<User> userlist) {
        this.userlist = userlist;
    }

    public List<User> getUserlist() {
        return userlist;
    }
}
