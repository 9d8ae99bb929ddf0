/*
 * Both constructors pass straight to PersistenceException, so a handler for that base type also
 * catches storage failures, with any given cause kept.
 */
package ch.schiller.persistence.spi.storage;

import ch.schiller.persistence.spi.exceptions.PersistenceException;

/**
 * Failure of a file operation in the recording storage.
 */
public class StorageException extends PersistenceException
{
    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
