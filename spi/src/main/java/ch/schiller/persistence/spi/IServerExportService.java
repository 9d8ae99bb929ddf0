/*
 * Single-method contract exporting one recording by uid, returning a boolean result.
 */
package ch.schiller.persistence.spi;

@FunctionalInterface
public interface IServerExportService {

    boolean exportRecording(String recordingUid);
}
