package ch.schiller.persistence.spi.criteria;

import java.io.Serializable;

/**
 * Base class for expressions that encapsulate a String which must be parsed to
 * retrieve the value if {@link #getValue()} is called.
 *
 */
public abstract class ComplexExpression<T> implements Expression<T>, Serializable {
	/**
	 * The text is kept unparsed. Every getValue or resolveValue call parses it again, so invalid
	 * text only fails when a value is read.
	 */
	private String unresolvedString;

	public ComplexExpression() {
	}

	public ComplexExpression(String unresolvedString) {
		this.unresolvedString = unresolvedString;
	}

	public String getUnresolvedString() {
		return unresolvedString;
	}

	public void setUnresolvedString(String unresolvedString) {
		this.unresolvedString = unresolvedString;
	}

	/**
	 * Returns the value of the expression.
	 *
	 * @return Value of the expression.
	 */
	@Override
	public T getValue() {
		T value;

		try {
			// No variables are given here. Parsers that need variables must cope with a null map
			// or fail.
			value = createParser(null).parse(unresolvedString);
		} catch (java.text.ParseException ex) {
			// The checked ParseException becomes an unchecked exception that carries the offending
			// text.
			throw new ExpressionParseException("Error while parsing expression '" + unresolvedString + "'", ex);
		}

		return value;
	}

	/**
	 * Returns the value of the expression using the specified parameters to
	 * resolve the value for variables
	 *
	 * @param queryVariables Provider for variables
	 *
	 * @return Value of the expression
	 *
	 * @see ExpressionParser#parse(java.lang.String)
	 */
	@Override
	public T resolveValue(IVariableMap queryVariables) {
		T value;

		try {
			value = createParser(queryVariables).parse(unresolvedString);
		} catch (java.text.ParseException ex) {
			throw new ExpressionParseException("Error while resolving expression '" + unresolvedString + "'", ex);
		}

		return value;
	}

	/**
	 * This method should return an implementation of {@link ExpressionParser}
	 * which is able to parse expressions of this type.
	 *
	 * @param queryVariables Defined query-variables
	 *
	 * @return ExpressionParser that can parse expressions.
	 */
	protected abstract ExpressionParser<T> createParser(IVariableMap queryVariables);

	@Override
	public String toString() {
		return "ComplexExpression{" + "unresolvedString=" + unresolvedString + '}';
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Equality depends only on the concrete class and the text. Subclasses with the same text
		// are therefore not equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ComplexExpression<?> other = (ComplexExpression<?>) obj;
		if ((this.unresolvedString == null) ? (other.unresolvedString != null) : !this.unresolvedString.equals(other.unresolvedString)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		// For example, a null text gives the hash 37 * 3 = 111.
		hash = 37 * hash + (this.unresolvedString != null ? this.unresolvedString.hashCode() : 0);
		return hash;
	}
}
