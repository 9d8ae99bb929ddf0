package ch.schiller.persistence.spi.storage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This stream works like a {@link java.io.InputStream InputStream} and adds the ability to add {@link IProgressListener}'s.
 * Each time the stream wants to fire a progress event, the stream checks, all listeners and notifies the listener by
 * calling the {@link IProgressListener#progressUpdate(ProgressEvent) } method on it. The progressListeners should process the event
 * promptly and free the thread, when the event fired. The event cannot be used to determine the current
 * position in the file, because it does not contain a concrete position, but the amount of bytes
 * read up to now.
 */
public class ProgressInputStream extends FilterInputStream
{
    private final List<IProgressListener> progressListeners = new ArrayList<>();
    private final long progressStepSize;
    private final long fileSize;
    private long overallBytesRead = 0;
    private long nextEventThreshold;

    public ProgressInputStream(final InputStream inStream, final long progressSteps, final long fileSize)
    {
        super(inStream);
        this.fileSize = fileSize;
        // A threshold of 0 makes the first successful read fire an event.
        this.nextEventThreshold = 0;
        // For example, 1000 bytes in 100 steps gives a step of 10 bytes. Zero steps disables
        // events via -1, and a file smaller than the step count gives step 0, so every read fires.
        this.progressStepSize = (progressSteps != 0) ? (fileSize / progressSteps) : -1;
    }

    private void fireProgressEvent(final ProgressEvent progressEvent)
    {
        for (IProgressListener progressListener : progressListeners) {
            // Listeners run synchronously in registration order, and an exception from one
            // propagates out of read.
            progressListener.progressUpdate(progressEvent);
        }
    }

    /**
     * Calculates the current progress and fires a ProgressEvent:
     * {@code short progress = (short) (100 * overallBytesRead / fileSize)};
     */
    private void fireProgressEvent()
    {
        //determine if and how many ProgressEvents have to be fired
        if ((progressStepSize != -1) && (overallBytesRead >= nextEventThreshold)) {
            // At most one event per read call, however many thresholds were crossed. The next
            // threshold is the next step boundary above the bytes read: with size 1000 and step 10,
            // reaching 250 bytes gives 25 percent and a next threshold of 260. Step 0 keeps it at 0.
            short percent = (short) (100 * overallBytesRead / fileSize);
            nextEventThreshold = (progressStepSize == 0) ? 0 : (overallBytesRead / progressStepSize + 1) * progressStepSize;
            fireProgressEvent(new ProgressEvent(this, overallBytesRead, percent));
        }
    }

    /**
     * Add a ProgressListener to the InputStream
     * @param listener    the progressListener
     */
    public void addProgressListener(final IProgressListener listener) {
        progressListeners.add(listener);
    }

    /**
     * Remove a ProgressListener from the InputStream
     * @param listener    the progressListener
     */
    public void removeProgressListener(final IProgressListener listener) {
        progressListeners.remove(listener);
    }

    @Override
    public int read() throws IOException
    {
        int read = super.read();
        // End of stream (-1) is neither counted nor reported.
        if (read >= 0) {
            overallBytesRead++;
            fireProgressEvent();
        }
        return read;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException
    {
        // FilterInputStream.read(byte[]) delegates here, so it is counted too. Bytes passed over
        // with skip() are not counted.
        int readBytesByStep = super.read(b, off, len);
        if (readBytesByStep >= 0) {
            overallBytesRead += readBytesByStep;
            fireProgressEvent();
        }
        return readBytesByStep;
    }
}
