// Stand-in for the maker's ECG file-format library: a cardbin file of its own simple form, a zip with one entry
// per recording in the SEMA3 properties form (see Sema3Format); a "duration" value (seconds) below
// MIN_DURATION_SECONDS marks a short recording.
package ch.schiller.ecg.fileformat.cardbin;

import ch.schiller.ecg.fileformat.sema3.Sema3Format;
import ch.schiller.ecg.fileformat.spi.ICardBinFileHandler;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.RescueData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class CardBinFileHandler implements ICardBinFileHandler {

    public static final String DURATION = "duration";
    public static final int MIN_DURATION_SECONDS = 10;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends RecordingData> List<T> loadFile(Path file, boolean skipShortRecordings) throws IOException {
        final List<RecordingData> recordings = new ArrayList<>();
        for (byte[] entry : Sema3Format.readZip(file).values()) {
            final RescueData data = Sema3Format.toData(Sema3Format.fromBytes(entry), RescueData.class);
            final String duration = data.getValues().get(DURATION);
            if (!skipShortRecordings || duration == null || Integer.parseInt(duration) >= MIN_DURATION_SECONDS) {
                recordings.add(data);
            }
        }
        return (List<T>) recordings;
    }
}
