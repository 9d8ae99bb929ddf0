/*
 * Names a field of an entity through four parts: path, entity class, name and value type. JAXB
 * reads and writes it through its fields, and Class values travel as names via ClassAdapter.
 * Equality and hash use all four parts, so the same name with another path or type is a different
 * Field.
 */
package ch.schiller.persistence.spi.criteria;

import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * A field of an entity that a condition tests or a query selects. The entity path names the join
 * from the query root ("visit", "visit.patient"); null is the root itself.
 *
 * @param <T> type of the field's value
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class Field<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private String entityPath;
    private Class<?> entityType;
    private String fieldName;
    private Class<?> fieldType;

    /**
     * Needed by JAXB to create instances before it fills the fields.
     */
    public Field() {
    }

    /**
     * The field type is read from the entity class: the declared field of that name, walking up
     * the superclasses and along a dotted name; primitives are boxed. Unknown names leave it null.
     */
    public Field(String entityPath, Class<?> entityType, String fieldName) {
        this(entityPath, entityType, fieldName, typeOf(entityType, fieldName));
    }

    public Field(String entityPath, Class<?> entityType, String fieldName, Class<?> fieldType) {
        this.entityPath = entityPath;
        this.entityType = entityType;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    /**
     * Resolves each dotted part in turn. For "a.b" it finds the declared field a in the type or
     * its superclasses, then b in a's type. Private fields count, because getDeclaredFields lists
     * them. A field in a subclass hides one of the same name further up, since the walk stops at
     * the first hit.
     */
    private static Class<?> typeOf(Class<?> type, String fieldName) {
        for (String name : fieldName.split("\\.")) {
            Class<?> owner = type;
            type = null;
            for (Class<?> c = owner; c != null && type == null; c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        type = f.getType();
                    }
                }
            }
            // Any part that is not found makes the whole type null.
            if (type == null) {
                return null;
            }
        }
        // Boxes primitives and leaves other types as they are: a long field gives Long.class,
        // which matches the Long values conditions use.
        return MethodType.methodType(type).wrap().returnType();
    }

    public String getEntityPath() {
        return entityPath;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Class<?> getFieldType() {
        return fieldType;
    }

    @Override
    public String toString() {
        // For example a path of "visit.patient" and a name of "lastName" give
        // "visit.patient.lastName"; a null path gives only the name.
        return (entityPath == null ? "" : entityPath + '.') + fieldName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Field)) {
            return false;
        }
        final Field<?> other = (Field<?>) obj;
        return Objects.equals(entityPath, other.entityPath) && Objects.equals(entityType, other.entityType)
                && Objects.equals(fieldName, other.fieldName) && Objects.equals(fieldType, other.fieldType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityPath, entityType, fieldName, fieldType);
    }

    /**
     * Classes travel in XML by name (see package-info).
     */
    public static final class ClassAdapter extends XmlAdapter<String, Class<?>> {
        @Override
        public Class<?> unmarshal(String name) throws ClassNotFoundException {
            // A name unknown on the receiving side makes unmarshalling fail with
            // ClassNotFoundException.
            return Class.forName(name);
        }

        @Override
        public String marshal(Class<?> type) {
            return type.getName();
        }
    }
}
