/*
 * Error for failed loading or storing of settings; both constructors pass straight to
 * PersistenceException, so its handlers catch this too.
 */
package ch.schiller.persistence.spi.exceptions;

/**
 * Settings could not be loaded or stored.
 */
public class SettingsException extends PersistenceException
{
    private static final long serialVersionUID = 1L;

    public SettingsException(String message) {
        super(message);
    }

    public SettingsException(String message, Throwable cause) {
        super(message, cause);
    }
}
