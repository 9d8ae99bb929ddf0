/*
 * Reports a local recording file that is inconsistent, carrying its path and adding it to the
 * message; without a message, a fixed description of the required consistency is used.
 */
package ch.schiller.persistence.spi.storage;

import java.nio.file.Path;

/**
 * This exception is for Errors, while file operations with local files.
 *
 */
public class LocalFileCorruptException extends StorageException
{
    private static final String ERROR_DESC
            = "The local recording file was not consistent. Check manifest file and "
            + "recordingFile object in the database. These must be consistent with the manifest "
            + "and recordingFile object on the sema server.";
    private final Path localFile;

    public LocalFileCorruptException(final Path localFile)
    {
        // No cause is given here, so getCause stays null.
        this(ERROR_DESC, localFile, null);
    }

    public LocalFileCorruptException(final String message, final Path localFile)
    {
        this(message, localFile, null);
    }

    public LocalFileCorruptException(final String message, final Path localFile, final Throwable cause)
    {
        super(message, cause);
        this.localFile = localFile;
    }

    public Path getLocalFile()
    {
        return localFile;
    }

    @Override
    public String getMessage()
    {
        // The path must not be null, or building the message throws; "bad hash" with path x gives
        // "bad hash (/abs/x)".
        return super.getMessage() + " (" + localFile.toAbsolutePath() + ")";
    }
}
