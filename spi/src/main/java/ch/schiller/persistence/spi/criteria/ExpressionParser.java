package ch.schiller.persistence.spi.criteria;

/**
 * Interface for classes that evaluate complex expressions that consist of a
 * String.
 *
 */
@FunctionalInterface
public interface ExpressionParser<T> {
	/**
	 * Parses a string and return the related value.
	 *
	 * @param s String-Expression
	 *
	 * @return Value the expression represents.
	 *
	 * @exception java.text.ParseException if the string cannot be parsed.
	 *
	 * @see java.text.Format#parseObject(java.lang.String)
	 */
	T parse(String s) throws java.text.ParseException;
}
