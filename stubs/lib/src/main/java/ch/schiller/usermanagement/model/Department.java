// Stand-in for the maker's user management model library: a department of an institute.
package ch.schiller.usermanagement.model;

import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@NamedQuery(name = "Department.findByDepartmentIdent",
        query = "select d from Department d where d.departmentIdent = :departmentIdent")
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Department {

    @Id
    private String id = UUID.randomUUID().toString();
    private String departmentIdent;
    @ManyToOne
    @JoinColumn(name = "FK_Institute")
    private Institute institute;

    public Department() {
    }

    public Department(String departmentIdent, Institute institute) {
        this.departmentIdent = departmentIdent;
        this.institute = institute;
    }

    public String getId() {
        return id;
    }

    public String getDepartmentIdent() {
        return departmentIdent;
    }

    public Institute getInstitute() {
        return institute;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Department && id.equals(((Department) obj).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
