package ch.schiller.persistence.spi.exceptions;

/**
 * Persistence exception that carries an integer reason code, which getMessage appends to the
 * message text.
 */
public class SingleSignonPersistenceException extends PersistenceException
{
    private final int reasonCode;

    public SingleSignonPersistenceException(int reason) {
        super();
        this.reasonCode = reason;
    }

    public SingleSignonPersistenceException(int reason, String message) {
        super(message);
        this.reasonCode = reason;
    }

    public SingleSignonPersistenceException(int reason, String message, Throwable cause) {
        super(message, cause);
        this.reasonCode = reason;
    }

    public SingleSignonPersistenceException(int reason, Throwable cause) {
        super(cause);
        this.reasonCode = reason;
    }

    /**
     * Appends the reason code to the base message. For example, the message "Login failed" with
     * reason 3 gives "Login failed (Reason: 3)"; without a message it gives "(Reason: 3)".
     */
    @Override
    public String getMessage()
    {
        final StringBuilder builder = new StringBuilder(super.getMessage() == null ? "" : super.getMessage() + " ");
        builder.append("(Reason: ").append(reasonCode).append(')');
        return builder.toString();
    }
}
