package ch.schiller.persistence.spi.criteria;

import java.io.Serializable;

/**
 * Common interface of all expressions
 *
 * @param <ValueType> Type of value
 */
public interface Expression<ValueType> extends Serializable {
	/**
	 * getValue resolves without variables, while resolveValue supplies them for placeholders.
	 */
	ValueType getValue();

	ValueType resolveValue(IVariableMap queryVariables);
}
