package ch.schiller.persistence.spi.criteria;

/**
 * Token literal values and constants.
 */
public interface DateParserInternalConstants {

	/**
	 * End of File.
	 */
	int EOF = 0;
	/**
	 * RegularExpression Id.
	 */
	int NUMBER = 5;
	/**
	 * RegularExpression Id.
	 */
	int DATE = 6;
	/**
	 * RegularExpression Id.
	 */
	int VARIABLE = 7;
	/**
	 * RegularExpression Id.
	 */
	int TODAY = 8;
	/**
	 * RegularExpression Id.
	 */
	int MINUS = 9;
	/**
	 * RegularExpression Id.
	 */
	int PLUS = 10;
	/**
	 * RegularExpression Id.
	 */
	int DAY = 11;
	/**
	 * RegularExpression Id.
	 */
	int WEEK = 12;
	/**
	 * RegularExpression Id.
	 */
	int MONTH = 13;
	/**
	 * RegularExpression Id.
	 */
	int YEAR = 14;
	/**
	 * RegularExpression Id.
	 */
	int DIGIT = 15;
	/**
	 * RegularExpression Id.
	 */
	int DATESEP = 16;

	/**
	 * Lexical state.
	 */
	int DEFAULT = 0;

	/**
	 * Literal token values.
	 */
	String[] tokenImage = {
		"<EOF>",
		"\" \"",
		"\"\\t\"",
		"\"\\r\"",
		"\"\\n\"",
		"<NUMBER>",
		"<DATE>",
		"<VARIABLE>",
		"\"TODAY\"",
		"\"-\"",
		"\"+\"",
		"\"d\"",
		"\"w\"",
		"\"m\"",
		"\"y\"",
		"<DIGIT>",
		"<DATESEP>",
	};
}
