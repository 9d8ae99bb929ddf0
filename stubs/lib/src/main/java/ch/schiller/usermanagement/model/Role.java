// Stand-in for the maker's user management model library: a named role holding permissions.
package ch.schiller.usermanagement.model;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@NamedQuery(name = "Role.getRoleByName", query = "select r from Role r where r.name = :name")
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Role {

    @Id
    private String id = UUID.randomUUID().toString();
    private String name;
    @ManyToMany(fetch = FetchType.EAGER, cascade = CascadeType.MERGE)
    @JoinTable(name = "rolepermission", joinColumns = @JoinColumn(name = "FK_Role"),
            inverseJoinColumns = @JoinColumn(name = "FK_Permission"))
    private Set<Permission> permissions = new HashSet<>();

    public Role() {
    }

    public Role(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<Permission> getPermissions() {
        return permissions;
    }

    public void addPermission(Permission permission) {
        permissions.add(permission);
    }

    public void removePermission(Permission permission) {
        permissions.remove(permission);
    }

    public boolean containsPermission(String permissionName) {
        return permissions.stream().anyMatch(p -> p.getName().equals(permissionName));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Role && id.equals(((Role) obj).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
