/*
 * Holds a field name and a sort direction, with value equality. It has no setters, and JAXB fills
 * it through its fields using the no-argument constructor.
 */
package ch.schiller.persistence.spi.criteria;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Sort order of a query: a (dotted) field name of the result type and a direction.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class OrderBy {

    private String fieldName;
    private EOrderType orderType;

    public OrderBy() {
    }

    public OrderBy(String fieldName, EOrderType orderType) {
        this.fieldName = fieldName;
        this.orderType = orderType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public EOrderType getOrderType() {
        return orderType;
    }

    @Override
    public String toString() {
        return fieldName + " " + orderType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OrderBy)) {
            return false;
        }
        final OrderBy other = (OrderBy) obj;
        // The direction is an enum, so == is enough to compare it.
        return Objects.equals(fieldName, other.fieldName) && orderType == other.orderType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, orderType);
    }
}
