package ch.schiller.persistence.spi.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    @TempDir
    Path base;

    @Test
    void q5ReportsPercentWhileReading() throws Exception {
        final Path file = Files.write(base.resolve("data.bin"), new byte[1000]);
        final List<Short> percents = new ArrayList<>();
        final List<Long> bytes = new ArrayList<>();
        try (var in = new ProgressInputStream(Files.newInputStream(file), 100, 1000)) {
            in.addProgressListener(event -> {
                percents.add(event.getProgress());
                bytes.add(event.getOverallBytesRead());
            });
            while (in.read(new byte[250]) != -1) {
            }
        }
        assertEquals(List.of((short) 25, (short) 50, (short) 75, (short) 100), percents);
        assertEquals(List.of(250L, 500L, 750L, 1000L), bytes);
    }
}
