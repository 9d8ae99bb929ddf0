// Stand-in for the maker's user management model library: a user with its role and department links.
package ch.schiller.usermanagement.model;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "users")
@NamedQuery(name = "User.getUserByUsername", query = "select u from User u where u.username = :username")
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class User {

    @Id
    private String id = UUID.randomUUID().toString();
    private String username;
    private String password;
    @OneToMany(mappedBy = "user", fetch = FetchType.EAGER, cascade = CascadeType.REMOVE)
    private Set<UserRole> userroles = new HashSet<>();
    @OneToMany(mappedBy = "user", fetch = FetchType.EAGER, cascade = CascadeType.REMOVE)
    private Set<UserDepartment> userdepartments = new HashSet<>();

    public User() {
    }

    public User(String username) {
        this.username = username;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Set<UserRole> getUserroles() {
        return userroles;
    }

    public Set<UserDepartment> getUserdepartments() {
        return userdepartments;
    }

    public void addRole(Role role) {
        userroles.add(new UserRole(this, role));
    }

    public void addDepartment(Department department) {
        userdepartments.add(new UserDepartment(this, department));
    }

    public Set<Role> getRoles() {
        return userroles.stream().map(UserRole::getRole).collect(Collectors.toSet());
    }

    public Set<Department> getDepartments() {
        return userdepartments.stream().map(UserDepartment::getDepartment).collect(Collectors.toSet());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof User && id.equals(((User) obj).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
