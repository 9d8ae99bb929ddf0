/*
 * Tests that ProgressInputStream tells its listeners how far reading has come, in percent of the
 * size handed to it and in bytes read so far. Each case writes a zero-filled file into a fresh
 * temporary directory and reads it in fixed-size chunks.
 */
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
    void reportsPercentToListenersWhileReading() throws Exception {
        final List<Long> bytes = new ArrayList<>();
        // 1000 bytes in 250-byte reads with 100 steps: each read passes many step boundaries yet
        // gives one event, so 25, 50, 75 and 100.
        assertEquals(List.of((short) 25, (short) 50, (short) 75, (short) 100), percents(1000, 100, 250, bytes));
        assertEquals(List.of(250L, 500L, 750L, 1000L), bytes);
    }

    /** An event at each step boundary passed, once; a file smaller than the step count reports every read. */
    @Test
    void progressEventsFollowTheStepBoundaries() throws Exception {
        // With 10 steps and 50-byte reads the reads reach 5, 10, 15 percent and so on; the first
        // read reports 5, then only reads reaching a new 10% boundary report, so 15, 25 and the
        // like stay silent.
        assertEquals(List.of((short) 5, (short) 10, (short) 20, (short) 30, (short) 40, (short) 50, (short) 60, (short) 70,
                (short) 80, (short) 90, (short) 100), percents(1000, 10, 50, new ArrayList<>()));
        // 5 bytes in 1-byte reads move 20% each, past two 10% boundaries, so every read reports.
        assertEquals(List.of((short) 20, (short) 40, (short) 60, (short) 80, (short) 100), percents(5, 10, 1, new ArrayList<>()));
    }

    /** Reads a file of the given size in chunks and returns the percents reported, the bytes read into the list. */
    private List<Short> percents(int size, int steps, int chunk, List<Long> bytes) throws Exception {
        final Path file = Files.write(base.resolve("data" + size + "-" + steps + ".bin"), new byte[size]);
        final List<Short> percents = new ArrayList<>();
        try (var in = new ProgressInputStream(Files.newInputStream(file), steps, size)) {
            in.addProgressListener(event -> {
                percents.add(event.getProgress());
                bytes.add(event.getOverallBytesRead());
            });
            // The listener does all the work; the final read returning -1 adds no event, so 100
            // appears only once.
            while (in.read(new byte[chunk]) != -1) {
            }
        }
        return percents;
    }
}
