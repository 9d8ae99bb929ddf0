/*
 * Wraps a fixed value. getValue and resolveValue both return it unchanged and ignore the variable
 * map. Equality, hash and toString all follow the value, so two expressions holding equal values
 * are equal.
 */
package ch.schiller.persistence.spi.criteria;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An expression that is its plain value, with or without variables. In XML the value carries its
 * type (xsi:type), so it must be a type JAXB knows: a simple type, an enum of Query's list or a
 * Field.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class SimpleExpression<T> implements Expression<T> {
    private static final long serialVersionUID = 1L;

    private T value;

    /**
     * Needed by JAXB to create instances before it sets the value.
     */
    public SimpleExpression() {
    }

    public SimpleExpression(T value) {
        this.value = value;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public T resolveValue(IVariableMap queryVariables) {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints as "null".
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SimpleExpression && Objects.equals(value, ((SimpleExpression<?>) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
