// Stand-in for the maker's commons library: file helpers.
package ch.schiller.commons.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class IOUtils {

    private IOUtils() {
    }

    /** Deletes everything inside the directory and keeps the directory; a missing directory is left alone. */
    public static void cleanDirectory(Path directory) throws IOException {
        if (Files.notExists(directory)) {
            return;
        }
        List<Path> contents;
        try (Stream<Path> walk = Files.walk(directory)) {
            contents = walk.filter(p -> !p.equals(directory)).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : contents) {
            Files.delete(path);
        }
    }
}
