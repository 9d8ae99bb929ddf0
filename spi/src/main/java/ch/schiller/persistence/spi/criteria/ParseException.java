/*
 * Checked, so callers of parseExpression must handle it; DateParserInternal puts the 1-based
 * column of the failure into the message.
 */
package ch.schiller.persistence.spi.criteria;

/**
 * A date pattern does not follow the grammar of {@link DateParserInternal}.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
