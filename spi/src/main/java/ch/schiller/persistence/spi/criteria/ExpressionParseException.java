/*
 * Unchecked, so it passes through callers without a throws clause; it always carries a message and
 * the underlying cause.
 */
package ch.schiller.persistence.spi.criteria;

/**
 * The text of a complex expression cannot be parsed or resolved.
 */
public class ExpressionParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ExpressionParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
