/*
 * Unchecked, so service methods can throw it without declaring it. Its four constructors match
 * RuntimeException's, so a lower-level cause can be wrapped with or without a message.
 */
package ch.schiller.persistence.spi.exceptions;

/**
 * Unchecked failure of a persistence service, local or remote.
 */
public class PersistenceException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public PersistenceException() {
        super();
    }

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
