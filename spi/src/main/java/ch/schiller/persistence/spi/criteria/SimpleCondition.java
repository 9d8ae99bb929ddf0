package ch.schiller.persistence.spi.criteria;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One restriction: a field, a comparison type and the expression the field is compared with. JAXB
 * writes it as its own root element.
 */
@XmlRootElement
public class SimpleCondition<ValueType> implements ICondition {

    private static final long serialVersionUID = 1L;

    private Field<ValueType> field;
    private EConditionType type;

    private Expression<ValueType> expression;

    /**
     * Needed by JAXB to unmarshal. All three parts stay null until they are set.
     */
    public SimpleCondition() {
    }

    public SimpleCondition(Field<ValueType> field, EConditionType type, Expression<ValueType> expression) {
        this.field = field;
        this.type = type;
        this.expression = expression;
    }

    /**
     * Gets the field under test
     *
     * @return the field under test
     */
    public Field<ValueType> getField() {
        return field;
    }

    /**
     * Sets the field under test
     *
     * @param field the field to set
     */
    public void setField(Field<ValueType> field) {
        this.field = field;
    }

    /**
     * Gets the type of predicate test
     *
     * @return the type of predicate test
     */
    public EConditionType getType() {
        return type;
    }

    /**
     * Sets the type of predicate test
     *
     * @param type the type to set
     */
    public void setType(EConditionType type) {
        this.type = type;
    }

    /**
     * Gets the value to be tested
     *
     * @return the value to be tested
     */
    @XmlElementRefs({
        // The concrete Expression class decides the XML element. An Expression subtype that is not
        // listed here cannot be written through this property.
        @XmlElementRef(type = SimpleExpression.class),
        @XmlElementRef(type = ComplexStringExpression.class),
        @XmlElementRef(type = ComplexDateExpression.class),
        @XmlElementRef(type = ComplexLocalDateExpression.class),
        @XmlElementRef(type = ComplexDatePatternExpression.class)
    })
    public Expression<ValueType> getExpression() {
        return expression;
    }

    /**
     * Sets the value to be tested
     *
     * @param expression the value to set
     */
    public void setExpression(Expression<ValueType> expression) {
        this.expression = expression;
    }

    /**
     * Evaluates the expression against the variables once and freezes the result in a
     * SimpleExpression, so the returned condition no longer depends on the map. Field and type are
     * shared with this condition rather than copied, and this condition is left unchanged.
     */
    @Override
    public ICondition resolve(IVariableMap variables) {
        if (expression == null) {
            return this;
        }
        ValueType expressionValue = expression.resolveValue(variables);
        return new SimpleCondition<>(field, type, new SimpleExpression<>(expressionValue));
    }

    /**
     * Convenience method to create a simple predicate for equality with two simple values.
     *
     * @param <F>   field value type
     * @param field field under test
     * @param value value to compare field to
     * @return simple condition for field equals value
     */
    public static <F> SimpleCondition<F> equals(Field<F> field, F value) {
        // The plain value is wrapped in a SimpleExpression. The value overloads below follow the
        // same pattern, so the value form and the expression form build equal conditions.
        return equals(field, new SimpleExpression<>(value));
    }

    /**
     * Convenience method to create a simple predicate for inequality with two simple values.
     *
     * @param <F>   field value type
     * @param field field under test
     * @param value value to compare field to
     * @return simple condition for field != value
     */
    public static <F> SimpleCondition<F> notEquals(Field<F> field, F value) {
        return notEquals(field, new SimpleExpression<>(value));
    }

    /**
     * Convenience method to create an equality condition.
     *
     * @param <F>    type of field under test
     * @param field      field under test
     * @param expression value to compare field to
     * @return condition
     */
    public static <F> SimpleCondition<F> equals(Field<F> field, Expression<F> expression) {
        return new SimpleCondition<>(field, EConditionType.EQUALS, expression);
    }

    /**
     * Convenience method to create a negative equality condition.
     *
     * @param <F>    type of field value to be compared
     * @param field      field value to be compared
     * @param expression value to compare field to
     * @return condition
     */
    public static <F> SimpleCondition<F> notEquals(Field<F> field, Expression<F> expression) {
        return new SimpleCondition<>(field, EConditionType.NOT_EQUALS, expression);
    }


    /**
     * Convenience method to create a LIKE condition for starts with two simple value.
     *
     * @param <F>   type of field value to be compared
     * @param field field value to be compared
     * @param value value to compare field to
     * @return condition
     */
    public static <F extends String> SimpleCondition<F> startsWith(Field<F> field, F value) {
        // String is final, so F can only be String here. The value is wrapped unchanged with no
        // wildcard added, and the condition type is LIKE rather than a separate starts-with type.
        return startsWith(field, new SimpleExpression<>(value));
    }

    /**
     * Convenience method to create a LIKE condition.
     *
     * @param <F>    type of field value to be compared
     * @param field      field value to be compared
     * @param expression value to compare field to
     * @return condition
     */
    public static <F extends String> SimpleCondition<F> startsWith(Field<F> field, Expression<F> expression) {
        return new SimpleCondition<>(field, EConditionType.LIKE, expression);
    }

    /**
     * Convenience method to create a CONTAINS condition with an expression.
     *
     * @param <F>        type of field value to be compared
     * @param field      field value to be compared
     * @param expression value to compare field to
     * @return condition
     */
    public static <F extends String> SimpleCondition<F> contains(Field<F> field, Expression<F> expression) {
        // Unlike the other builders, this one has no plain-value overload; wrap a value in
        // SimpleExpression to call it.
        return new SimpleCondition<>(field, EConditionType.CONTAINS, expression);
    }

    /**
     * Convenience method to create a predicate for greater with two simple values.
     *
     * @param <F>   type of field value to be compared
     * @param field field value to be compared
     * @param value value to compare field to
     * @return condition
     */
    public static <F extends Comparable> SimpleCondition<F> greaterThan(Field<F> field, F value) {
        // Comparable is used raw, so F need not be comparable with itself. The compiler only
        // checks that F is some Comparable.
        return greaterThan(field, new SimpleExpression<>(value));
    }

    /**
     * Convenience method to create a predicate for greater.
     *
     * @param <F>    type of field value to be compared
     * @param field      field value to be compared
     * @param expression value to compare field to
     * @return condition
     */
    public static <F extends Comparable> SimpleCondition<F> greaterThan(Field<F> field, Expression<F> expression) {
        return new SimpleCondition<>(field, EConditionType.GREATER, expression);
    }

    /**
     * Convenience method to create a predicate for greaterOrEqualthan.
     *
     * @param <F>   type of field value to be compared
     * @param field field value to be compared
     * @param value value to compare field to
     * @return condition
     */
    public static <F extends Comparable> SimpleCondition<F> greaterThanOrEqual(Field<F> field, F value) {
        return greaterThanOrEqual(field, new SimpleExpression<>(value));
    }

    /**
     * Convenience method to create a condition for greaterOrEqual.
     *
     * @param <F>    type of field value to be compared
     * @param field      field value to be compared
     * @param expression value to compare field to
     * @return condition
     */
    public static <F extends Comparable> SimpleCondition<F> greaterThanOrEqual(Field<F> field, Expression<F> expression) {
        return new SimpleCondition<>(field, EConditionType.GREATER_EQUAL, expression);
    }

    /**
     * Convenience method to create a predicate for less with two simple values.
     *
     * @param <F>   type of field value to be compared
     * @param field field value to be compared
     * @param value value to compare field to
     * @return condition
     */
    public static <F extends Comparable> SimpleCondition<F> lessThan(Field<F> field, F value) {
        return lessThan(field, new SimpleExpression<>(value));
    }

    /**
     * Convenience method to create a condition for less.
     *
     * @param <F>    type of field value to be compared
     * @param field      field value to be compared
     * @param expression value to compare field to
     * @return condition
     */
    public static <F extends Comparable> SimpleCondition<F> lessThan(Field<F> field, Expression<F> expression) {
        return new SimpleCondition<>(field, EConditionType.LESS, expression);
    }

    /**
     * Convenience method to create a predicate for lessOrEqual.
     *
     * @param <F>   type of field value to be compared
     * @param field field value to be compared
     * @param value value to compare field to
     * @return condition
     */
    public static <F extends Comparable> SimpleCondition<F> lessThanOrEqual(Field<F> field, F value) {
        return lessThanOrEqual(field, new SimpleExpression<>(value));
    }

    /**
     * Convenience method to create a condition for lessOrEqual.
     *
     * @param <F>    type of field value to be compared
     * @param field      field value to be compared
     * @param expression value to compare field to
     * @return condition
     */
    public static <F extends Comparable> SimpleCondition<F> lessThanOrEqual(Field<F> field, Expression<F> expression) {
        return new SimpleCondition<>(field, EConditionType.LESS_EQUAL, expression);
    }

    /**
     * Convenience method to create a predicate checking for null.
     *
     * @param <F>   type of field value to be compared
     * @param field field value to be compared
     * @return condition
     */
    public static <F extends Comparable> SimpleCondition<F> isNull(Field<F> field) {
        // This condition has no expression. The expression stays null, which equals, hashCode,
        // toString and resolve all accept.
        return new SimpleCondition<>(field, EConditionType.IS_NULL, null);
    }

    @Override
    public String toString() {
        return "SimpleCondition{" + field + " " + type + " " + expression + '}';
    }

    /**
     * Equality needs the exact same class, so subclasses never match. The enum type is compared by
     * identity, and field and expression with null-safe equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SimpleCondition<?> other = (SimpleCondition<?>) obj;
        if (!Objects.equals(this.field, other.field)) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        if (!Objects.equals(this.expression, other.expression)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Covers the same three fields as equals, with null mapped to 0, so equal conditions get
        // equal hashes. With all three null the result is 5*17*17*17 = 24565.
        hash = 17 * hash + (this.field != null ? this.field.hashCode() : 0);
        hash = 17 * hash + (this.type != null ? this.type.hashCode() : 0);
        hash = 17 * hash + (this.expression != null ? this.expression.hashCode() : 0);
        return hash;
    }

}
