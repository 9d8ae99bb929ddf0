package ch.schiller.persistence.spi.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.spi.storage.manifest.ManifestHelper;
import ch.schiller.persistence.spi.storage.manifest.ManifestObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.bytebuddy.ByteBuddy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    @TempDir
    Path base;

    @AfterEach
    void clearStorageDir() {
        System.clearProperty(AbstractStorageManager.SYSTEM_PROPERTY_STORAGEDIR);
    }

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

    /**
     * Only the rules of the abstract base are under test, so a bare generated subclass stands in
     * for the local and remote managers.
     */
    @Test
    void l14StoresUnderTwoHashedLevelsWithManifestAndPrunesOnDelete() throws Exception {
        System.setProperty(AbstractStorageManager.SYSTEM_PROPERTY_STORAGEDIR, base.resolve("storage").toString());
        final AbstractStorageManager manager = new ByteBuddy().subclass(AbstractStorageManager.class).make()
                .load(getClass().getClassLoader()).getLoaded().getDeclaredConstructor().newInstance();
        final var recordingFile = new RecordingFile();
        recordingFile.setFilename("rec.sema3");

        final int hash = "rec.sema3".hashCode();
        final Path expected = base.resolve("storage").resolve(String.format("%02x", hash & 0xFF))
                .resolve(String.format("%02x", (hash >> 8) & 0xFF)).resolve("rec.sema3").toAbsolutePath();
        assertEquals(expected, manager.getLocalStoragePath(recordingFile));
        assertFalse(Files.exists(expected.getParent()));

        final Path stored = Files.writeString(manager.getLocalStoragePath("rec.sema3", true), "abc");
        manager.createManifest(recordingFile, stored);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", recordingFile.getFilehash());
        final ManifestObject manifest = ManifestHelper.getManifest(stored);
        assertEquals(recordingFile.getFilehash(), manifest.getFilehash());
        assertEquals(recordingFile.getLastModified().toInstant().toEpochMilli(), manifest.getTimestamp());
        assertEquals(recordingFile.getFilehash(), new ManifestObject(MessageDigest.getInstance("MD5")
                .digest("abc".getBytes(StandardCharsets.US_ASCII))).getFilehash());
        assertTrue(Files.exists(expected.resolveSibling("rec.manifest")));

        manager.deleteFile(recordingFile);
        assertNull(ManifestHelper.getManifest(stored));
        assertFalse(Files.exists(expected.getParent().getParent()));
        assertTrue(Files.exists(base.resolve("storage")));
        manager.deleteFile(recordingFile);
    }
}
