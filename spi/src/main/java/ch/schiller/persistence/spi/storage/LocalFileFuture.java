/*
 * Hands a path already in local storage to code written for a pending fetch through the Future
 * interface. It is done from the start and cannot be cancelled, and both get methods return the
 * stored path at once, ignoring any timeout.
 */
package ch.schiller.persistence.spi.storage;

import java.nio.file.Path;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that is done from the start: the file is already in the local storage.
 */
public final class LocalFileFuture implements Future<Path>
{
    private final Path localFile;

    public LocalFileFuture(final Path localFile) {
        this.localFile = localFile;
    }

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        // Nothing is running that could be stopped, so cancellation always fails.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public Path get() {
        return localFile;
    }

    @Override
    public Path get(final long timeout, final TimeUnit unit) {
        return localFile;
    }
}
