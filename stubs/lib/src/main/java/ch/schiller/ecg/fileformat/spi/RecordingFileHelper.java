// Stand-in for the maker's ECG file-format library: finds the writer or loader for a file format and recording type.
package ch.schiller.ecg.fileformat.spi;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;

public final class RecordingFileHelper {

    private RecordingFileHelper() {
    }

    public static IRecordingFileWriter lookupFileWriter(EFileFormat format, ERecordingType recordingType) {
        for (IRecordingFileWriter writer : ServiceLookup.lookupAll(IRecordingFileWriter.class)) {
            if (writer.supports(format, recordingType)) {
                return writer;
            }
        }
        throw new IllegalArgumentException("No file writer for " + format + " / " + recordingType);
    }

    public static IRecordingFileLoader lookupFileLoader(EFileFormat format, ERecordingType recordingType) {
        for (IRecordingFileLoader loader : ServiceLookup.lookupAll(IRecordingFileLoader.class)) {
            if (loader.supports(format, recordingType)) {
                return loader;
            }
        }
        throw new IllegalArgumentException("No file loader for " + format + " / " + recordingType);
    }
}
