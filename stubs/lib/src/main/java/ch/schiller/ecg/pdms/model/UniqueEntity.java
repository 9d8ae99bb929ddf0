// Stand-in for the maker's ECG data model library: base of the entities, known by a generated UUID.
package ch.schiller.ecg.pdms.model;

import java.util.Objects;
import java.util.UUID;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.xml.bind.annotation.XmlTransient;

@MappedSuperclass
@XmlTransient
public abstract class UniqueEntity implements IUnique, Cloneable {

    @Id
    private String id = UUID.randomUUID().toString();

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Shallow copy: the caller replaces the collections it must not share. */
    @Override
    public UniqueEntity clone() {
        try {
            return (UniqueEntity) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && id.equals(((UniqueEntity) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
