package ch.schiller.persistence.spi.storage;

import java.util.EventObject;

/**
 * A ProgressEvent is used to report the progress while reading/writing of files.<br>
 * The event contains the progress of the operation in percent. A ProgressEvent object
 * is created in {@link ProgressInputStream ProgressInputStream} when the stream is reading
 * the file. The {@link ProgressInputStream#addProgressListener(IProgressListener)
 * addProgressListener} method allows to register observers on the ProgressInputStream and reuse
 * the progress for other operations.
 *
 * @see ProgressInputStream#addProgressListener(IProgressListener)
 * @see ProgressInputStream#removeProgressListener(IProgressListener)
 */
public final class ProgressEvent extends EventObject
{
    /**
     * Keep this value stable so the serialized form stays compatible.
     */
    private static final long serialVersionUID = -3173285529207287591L;

    /**
     * Bytes read since the stream was opened, not a position in the file.
     */
    private final long overallBytesRead;
    /**
     * Computed by ProgressInputStream as 100 * bytesRead / fileSize, so 0..100 while bytesRead
     * stays within fileSize.
     */
    private final short progressInPercent;

    /**
     * Create a new ProgressEvent from a source object and a progress
     *
     * @param source    the source object
     * @param overallBytesRead    overallBytesRead
     * @param  progressInPercent  the progress in percent
     */
    public ProgressEvent(final Object source, final long overallBytesRead, final short progressInPercent)
    {
        super(source);
        this.overallBytesRead = overallBytesRead;
        this.progressInPercent = progressInPercent;
    }

    /**
     * Gets the overallBytesRead from the event.
     *
     * @return the progressInBytes
     */
    public long getOverallBytesRead()
    {
        return overallBytesRead;
    }

    /**
     * Gets the progress in percent from the event.
     *
     * @return the progressInPercent
     */
    public short getProgress()
    {
        return progressInPercent;
    }
}
