/*
 * Runs the remote storage manager against the test server. It downloads a server recording file
 * into local storage with progress events and a manifest, and exports a downloaded recording as
 * Sema3, DICOM and AECG. It imports a Sema3 file and a cardbin archive into a stored visit, and it
 * checks that downloads whose content fails the hash check are refused. Recordings come from
 * RemoteRecordingTest.remoteRecording and visits from remoteVisit. removeLocalCopy deletes a file
 * and its manifest, so the next read must fetch it from the server again.
 */
package ch.schiller.persistence.semaserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.fileformat.sema3.Sema3Format;
import ch.schiller.ecg.fileformat.spi.RecordingFileHelper;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IRecordingFileService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.persistence.spi.storage.IStorageManager;
import ch.schiller.persistence.spi.storage.LocalFileFuture;
import ch.schiller.persistence.spi.storage.ProgressEvent;
import ch.schiller.persistence.spi.storage.StorageException;
import ch.schiller.persistence.spi.storage.manifest.ManifestHelper;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

/** Remote storage (file for read, import, export) against the server stand-in, with the download's refusals. */
class RemoteStorageTest extends RemoteTestBase {

    private final IStorageManager storage = remote(IStorageManager.class);

    @Test
    void downloadAndExport() throws Exception {
        Recording recording = RemoteRecordingTest.remoteRecording();
        RecordingFile file = recording.getRecordingFiles().iterator().next();
        // With the local copy deleted, getFileForRead has to download, and it returns the same
        // local storage path.
        Path local = removeLocalCopy(file);
        List<ProgressEvent> events = new ArrayList<>();
        assertEquals(local, storage.getFileForRead(file, events::add).get());
        // The manifest written beside the download carries the server's file hash.
        assertEquals(file.getFilehash(), ManifestHelper.getManifest(local).getFilehash());
        assertFalse(events.isEmpty());
        // The local copy now exists, so no download happens: the result is a LocalFileFuture, and
        // a null progress listener is accepted.
        assertInstanceOf(LocalFileFuture.class, storage.getFileForRead(file, null));

        // Removed again so that the export has to download the file itself.
        removeLocalCopy(file);
        Path target = Files.createTempDirectory("export");
        // The export works on the recording as the server returns it, not on the object from
        // remoteRecording.
        Recording exported = remote(IRecordingService.class).getRecording(recording.getId());
        storage.exportRecordingAsSema3(exported, target);
        assertEquals("1 2 3", RecordingFileHelper.lookupFileLoader(EFileFormat.SEMA3, ERecordingType.restingecg)
                .loadFile(target.resolve(file.getFilename()).toUri(), RecordingData.class).getValues().get("I"));
        // DICOM and AECG, each after a fresh download
        removeLocalCopy(file);
        // The data consumers ignore what they are given; only the files written matter here.
        storage.exportRecordingAsDicom(exported, data -> { }, target.resolve("dicom"));
        removeLocalCopy(file);
        storage.exportRecordingAsAecg(exported, data -> { }, target.resolve("aecg"));
        // Each export writes exactly one entry into its own folder.
        assertEquals(1, target.resolve("dicom").toFile().list().length);
        assertEquals(1, target.resolve("aecg").toFile().list().length);
    }

    @Test
    void importRecordingAndCardbin() throws IOException {
        Visit visit = remoteVisit();
        // The recording is attached to the visit before the file is written; the check on the next
        // lines expects the server to link it to that visit.
        Recording recording = newRecording(visit, ERecordingType.restingecg);
        Path file = writeSema3(recording);
        // importRecording returns the type of the recording it imported.
        assertEquals(ERecordingType.restingecg, storage.importRecording(recording, file));
        assertEquals(visit.getId(), remote(IRecordingService.class).getRecording(recording.getId()).getVisit().getId());
        // A second import of the same recording and file is refused with
        // FileAlreadyExistsException.
        assertThrows(FileAlreadyExistsException.class, () -> storage.importRecording(recording, file));

        RescueData rescue = new RescueData();
        rescue.setRecording(new Recording());
        rescue.getRecording().setRecordingType(ERecordingType.rescue);
        rescue.getValues().put("duration", "60");
        Path cardbin = file.resolveSibling("rescue.cardbin");
        // The cardbin is a zip with a single "1.properties" entry holding the rescue data's
        // properties.
        Sema3Format.writeZip(cardbin, Map.of("1.properties", Sema3Format.toBytes(Sema3Format.toProperties(rescue))));
        // importCardbin returns the types of the recordings it imported, here just one rescue.
        assertEquals(List.of(ERecordingType.rescue), storage.importCardbin(cardbin, visit.getPatient(), visit, true));
        // The visit now holds both recordings: the resting ECG and the rescue.
        assertEquals(2, remote(IVisitService.class).getVisitByUID(visit.getId()).getRecordings().size());
    }

    @Test
    void importOfOtherPatientsVisitConflicts() throws IOException {
        Visit stored = remoteVisit();
        // A new patient whose visit carries the ID of a visit already stored for another patient.
        Patient other = new Patient();
        other.setPatientId("P-" + UUID.randomUUID());
        Visit visit = new Visit();
        visit.setId(stored.getId());
        other.addVisit(visit);
        Path file = writeSema3(newRecording(visit, ERecordingType.restingecg));
        // The import is refused because the visit belongs to a different patient on the server.
        assertThrows(PersistenceException.class, () -> storage.importRecording(visit.getRecordings().iterator().next(), file));
        // No uploaded file is left behind in the server's "files" folder after the refusal.
        assertFalse(Files.exists(serverDir.resolve("files").resolve(file.getFileName())));
    }

    @Test
    void downloadRefusesDamagedFiles() throws Exception {
        RecordingFile file = RemoteRecordingTest.remoteRecording().getRecordingFiles().iterator().next();
        String hash = file.getFilehash();
        // The path is taken before the hash is changed, so both halves of the test check the same
        // location.
        Path local = storage.getLocalStoragePath(file);

        // With a hash that differs from the real one, the download fails its check; the future's
        // get() wraps the StorageException in an ExecutionException.
        file.setFilehash("0".repeat(32));
        ExecutionException ex = assertThrows(ExecutionException.class, () -> storage.getFileForRead(file, null).get());
        assertInstanceOf(StorageException.class, ex.getCause());
        // The rejected download leaves nothing at the local path.
        assertFalse(Files.exists(local));

        file.setFilehash(hash);
        // The real hash is restored, then one byte is appended to the server's copy so that its
        // content no longer matches.
        Files.write(RemoteRecordingTest.serverFile(file), new byte[] {1}, StandardOpenOption.APPEND);
        assertFalse(remote(IRecordingFileService.class).isServerRecordingFileValid(file));
        // Here the refusal comes from getFileForRead itself, not from the future.
        assertThrows(StorageException.class, () -> storage.getFileForRead(file, null));
        assertTrue(Files.notExists(local));
    }

    /**
     * Creates an unsaved recording of the given type and attaches it to the visit, so the import
     * can tie it to that visit.
     */
    private static Recording newRecording(Visit visit, ERecordingType type) {
        Recording recording = new Recording();
        recording.setRecordingType(type);
        visit.addRecording(recording);
        return recording;
    }

    /** The recording as a device writes it, in a folder of its own. */
    private static Path writeSema3(Recording recording) throws IOException {
        // The file is named from the recording ID and type and sits in a fresh temp directory, so
        // the cardbin written beside it stays apart from other tests.
        Path file = Files.createTempDirectory("import").resolve(recording.getId() + "." + recording.getRecordingType());
        RecordingFileHelper.lookupFileWriter(EFileFormat.SEMA3, recording.getRecordingType())
                .storeFile(file.toUri(), new RecordingData(recording));
        return file;
    }

    /**
     * Files.delete throws if there is no local copy, so call this only after a download or import
     * has put the file there. The path is returned so callers can compare it with later reads.
     */
    private Path removeLocalCopy(RecordingFile file) throws IOException {
        Path local = storage.getLocalStoragePath(file);
        Files.delete(local);
        ManifestHelper.deleteManifest(local);
        return local;
    }
}
