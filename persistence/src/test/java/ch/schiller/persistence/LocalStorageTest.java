/*
 * Tests the local storage manager on real files. It covers where a recording file lands and how it
 * is read, rewritten and deleted, and the checks made before a file is read. It also covers
 * importing single recordings and cardbin archives, and exporting as SEMA3, DICOM and AECG. Files
 * for import and export are made in a JUnit temporary folder, while stored files go under
 * storageDir. Patient and visit IDs come from random UUIDs, so tests share the database without
 * meeting each other's records.
 */
package ch.schiller.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.fileformat.sema3.Sema3Format;
import ch.schiller.ecg.fileformat.spi.ISemaFileExporter;
import ch.schiller.ecg.fileformat.spi.RecordingFileHelper;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.Report;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.criteria.ConditionGroup;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;
import ch.schiller.persistence.spi.storage.IStorageManager;
import ch.schiller.persistence.spi.storage.LocalFileCorruptException;
import ch.schiller.persistence.spi.storage.manifest.ManifestHelper;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalStorageTest extends LocalTestBase {

    /**
     * JUnit makes a new empty folder for each test and deletes it afterwards.
     */
    @TempDir
    Path temp;

    private final IStorageManager storage = local(IStorageManager.class);

    /** A new restingecg recording with a new patient and visit (not stored). */
    private static Recording newRecording() {
        Patient patient = new Patient();
        patient.setPatientId("P-" + UUID.randomUUID());
        Visit visit = new Visit();
        visit.setVisitId("V-" + UUID.randomUUID());
        patient.addVisit(visit);
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.restingecg);
        // The recording is tied to its visit and the visit to its patient, so stores and imports
        // reach both parents from the recording.
        visit.addRecording(recording);
        return recording;
    }

    private static RecordingData data(Recording recording, String key, String value) {
        RecordingData data = new RecordingData(recording);
        data.getValues().put(key, value);
        return data;
    }

    private static long count(Path dir) throws IOException {
        // The stream from Files.list keeps the directory open, so it is closed once counted.
        try (Stream<Path> files = Files.list(dir)) {
            return files.count();
        }
    }

    private static String message(Runnable call) {
        // Fails the test unless the call throws LocalFileCorruptException, and returns the message
        // for the prefix checks.
        return assertThrows(LocalFileCorruptException.class, call::run).getMessage();
    }

    @Test
    void storagePathFileForReadUpdateAndDelete() throws Exception {
        Recording recording = newRecording();
        RecordingFile file = storage.createRecordingFile(data(recording, "lead", "I"));
        // The folder comes from the file name's hash: its lowest byte, then the next byte, each as
        // two hex digits, so a hash of 0x1234abcd gives cd/ab.
        int hash = file.getFilename().hashCode();
        Path path = storage.getLocalStoragePath(file);
        assertEquals(storageDir.resolve(String.format("%02x/%02x", hash & 0xFF, (hash >> 8) & 0xFF)).resolve(file.getFilename())
                .toAbsolutePath().normalize(), path);
        // A newly created file passes the read checks and is read from that same path.
        assertEquals(path, storage.getFileForRead(file, null).get());

        // Updating rewrites the file in place: the path stays the same, and loading it shows the
        // new value II.
        storage.updateRecordingFile(file, data(recording, "lead", "II"));
        assertEquals(path, storage.getFileForRead(file, null).get());
        assertEquals(Map.of("lead", "II"), RecordingFileHelper.lookupFileLoader(EFileFormat.SEMA3, ERecordingType.restingecg)
                .loadFile(path.toUri(), RecordingData.class).getValues());

        // Only folders left empty are pruned.
        Path second = path.getParent();
        Path first = second.getParent();
        // Measured before the delete: the outer folder should remain only if it held something
        // besides the inner one.
        boolean firstHoldsMore = count(first) > 1;
        storage.deleteFile(file);
        // The file and its now empty inner folder are both removed.
        assertTrue(Files.notExists(path) && Files.notExists(second));
        assertEquals(firstHoldsMore, Files.exists(first));
    }

    @Test
    void fileForReadRefusesMissingFileMissingManifestAndHashMismatch() throws Exception {
        RecordingFile file = storage.createRecordingFile(data(newRecording(), "lead", "I"));
        Path path = storage.getLocalStoragePath(file);
        // The recorded hash is replaced, so the hash check fails while the file and the manifest
        // are still present.
        file.setFilehash("0".repeat(32));
        assertTrue(message(() -> storage.getFileForRead(file, null)).startsWith("The local file hash does not match"));
        // With the manifest gone the message changes, which shows that the manifest is checked
        // before the hash.
        ManifestHelper.deleteManifest(path);
        assertTrue(message(() -> storage.getFileForRead(file, null)).startsWith("Manifest file is missing"));
        // Once the file itself is gone, that check is the one reported.
        Files.delete(path);
        assertTrue(message(() -> storage.getFileForRead(file, null)).startsWith("Recording file is missing"));
        // Updating a file that no longer exists fails with IOException instead of creating it.
        assertThrows(IOException.class, () -> storage.updateRecordingFile(file, data(newRecording(), "lead", "I")));
    }

    @Test
    void importsARecordingFileWithItsReferenceAndPdf() throws Exception {
        Recording recording = newRecording();
        // A random name keeps this file apart from the one that the second import uses.
        Path reportFile = temp.resolve("report-" + UUID.randomUUID() + ".restingecg");
        RecordingFileHelper.lookupFileWriter(EFileFormat.SEMA3, ERecordingType.restingecg).storeFile(reportFile.toUri(),
                data(recording, "lead", "I"));
        Report report = new Report();
        report.setReferenceFile(Files.writeString(temp.resolve("ref-" + UUID.randomUUID() + ".xml"), "reference"));
        report.addPdfFile(Files.writeString(temp.resolve("print-" + UUID.randomUUID() + ".pdf"), "pdf"));
        // The exporter adds the report's reference and PDF files to the recording file before it
        // is imported.
        ServiceLookup.lookup(ISemaFileExporter.class).exportFile(reportFile.toUri(), report);

        // Import returns the recording type read from the file.
        assertEquals(ERecordingType.restingecg, storage.importRecording(null, reportFile));

        Recording stored = local(IRecordingService.class).getRecording(recording.getId());
        // The import stores one recording file per format: SEMA3 plus the added REF and PDF.
        assertEquals(Set.of(EFileFormat.SEMA3, EFileFormat.REF, EFileFormat.PDF),
                stored.getRecordingFiles().stream().map(RecordingFile::getFiletype).collect(Collectors.toSet()));
        for (RecordingFile file : stored.getRecordingFiles()) {
            // Every imported file passes the checks made before a read.
            assertTrue(Files.exists(storage.getFileForRead(file, null).get()));
        }
        // The REF file keeps the content that was written.
        assertEquals("reference", Files.readString(storage.getLocalStoragePath(stored.getSingleRecordingFileByFileFormat(EFileFormat.REF))));
        Patient patient = local(IPatientService.class).getPatientByPatientID(recording.getVisit().getPatient().getPatientId());
        // The patient and the visit come from the file and are stored as new records.
        assertEquals(recording.getVisit(), patient.getVisitByUUID(recording.getVisit().getId()));
        Field<String> objectUid = new Field<>(null, AuditMessage.class, "objectUid");
        // The three UIDs are ORed in one query; the actions show that the patient and visit were
        // stored offline and the recording imported.
        assertEquals(Set.of("StorePatientOffline", "StoreVisitOffline", "ImportRecording"), local(IAuditMessageService.class)
                .getAuditMessageList(new Query<>(AuditMessage.class, ConditionGroup.or(SimpleCondition.equals(objectUid, patient.getId()),
                        SimpleCondition.equals(objectUid, recording.getVisit().getId()), SimpleCondition.equals(objectUid, recording.getId()))))
                .stream().map(AuditMessage::getAction).collect(Collectors.toSet()));

        // A second recording of the same visit finds patient and visit; the same file name again is refused.
        Recording second = new Recording();
        second.setRecordingType(ERecordingType.restingecg);
        recording.getVisit().addRecording(second);
        Path secondFile = temp.resolve("second-" + UUID.randomUUID() + ".restingecg");
        RecordingFileHelper.lookupFileWriter(EFileFormat.SEMA3, ERecordingType.restingecg).storeFile(secondFile.toUri(),
                data(second, "lead", "I"));
        // The patient and the visit are already stored now, so this import adds the recording to
        // the existing visit.
        storage.importRecording(null, secondFile);
        assertEquals(2, local(IVisitService.class).getVisitByUID(recording.getVisit().getId()).getRecordings().size());
        // Importing the first file again is refused because its name is already in storage.
        assertThrows(FileAlreadyExistsException.class, () -> storage.importRecording(null, reportFile));
    }

    @Test
    void importedCardbinAttachesToTheGivenPatientAndVisit() throws Exception {
        Recording longOne = newRecording();
        Recording shortOne = newRecording();
        Path cardbin = temp.resolve("rescue.bin");
        // Two entries: longOne with a duration of 60 and shortOne with a duration of 5.
        Sema3Format.writeZip(cardbin, Map.of("1.properties", Sema3Format.toBytes(Sema3Format.toProperties(data(longOne, "duration", "60"))),
                "2.properties", Sema3Format.toBytes(Sema3Format.toProperties(data(shortOne, "duration", "5")))));
        Visit visit = storedVisit();

        // With true only the entry with duration 60 is imported, so one type comes back and the
        // visit holds just longOne.
        assertEquals(List.of(ERecordingType.restingecg), storage.importCardbin(cardbin, visit.getPatient(), visit, true));
        Set<Recording> recordings = local(IVisitService.class).getVisitByUID(visit.getId()).getRecordings();
        assertEquals(Set.of(longOne.getId()), recordings.stream().map(Recording::getId).collect(Collectors.toSet()));
        // The imported recording gets exactly one SEMA3 file.
        assertEquals(1, recordings.iterator().next().getRecordingFilesByFileFormat(EFileFormat.SEMA3).size());

        // Parents not in the database: the recordings keep the patient and visit of the file.
        Patient unknown = new Patient();
        Visit unknownVisit = new Visit();
        unknown.addVisit(unknownVisit);
        Recording fromFile = newRecording();
        Path other = temp.resolve("other.bin");
        Sema3Format.writeZip(other, Map.of("1.properties", Sema3Format.toBytes(Sema3Format.toProperties(data(fromFile, "duration", "5")))));
        // With false, an entry with duration 5 is imported as well.
        assertEquals(1, storage.importCardbin(other, unknown, unknownVisit, false).size());
        assertNotNull(local(IPatientService.class).getPatientByPatientID(fromFile.getVisit().getPatient().getPatientId()));
    }

    @Test
    void exportsRecordingAsSema3DicomAndAecg() throws Exception {
        Recording recording = newRecording();
        Visit visit = storedVisit();
        visit.addRecording(recording);
        // Storing with data writes the SEMA3 file that the exports start from.
        local(IRecordingService.class).storeRecording(recording, data(recording, "lead", "I"));
        Recording stored = local(IRecordingService.class).getRecording(recording.getId());
        RecordingFile semaFile = stored.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3);

        // The export writes the file under its stored file name, which the load below relies on.
        storage.exportRecordingAsSema3(stored, temp.resolve("sema"));
        RecordingData exported = RecordingFileHelper.lookupFileLoader(EFileFormat.SEMA3, ERecordingType.restingecg)
                .loadFile(temp.resolve("sema").resolve(semaFile.getFilename()).toUri(), RecordingData.class);
        assertEquals(recording.getId(), exported.getRecording().getId());
        assertEquals(Map.of("lead", "I"), exported.getValues());
        // A second export into the same folder, where the file now exists, fails with IOException.
        assertThrows(IOException.class, () -> storage.exportRecordingAsSema3(stored, temp.resolve("sema")));

        // The consumer changes the data before it is written, and the check below finds its key in
        // each output.
        storage.exportRecordingAsDicom(stored, d -> d.getValues().put("filtered", "yes"), temp.resolve("dicom"));
        storage.exportRecordingAsAecg(stored, d -> d.getValues().put("filtered", "yes"), temp.resolve("aecg"));
        for (String folder : List.of("dicom", "aecg")) {
            try (Stream<Path> files = Files.list(temp.resolve(folder))) {
                List<Path> written = files.collect(Collectors.toList());
                // Each format writes exactly one file, and that file holds the recording ID.
                assertEquals(1, written.size());
                String content = Files.readString(written.get(0));
                assertTrue(content.contains(recording.getId()) && content.contains("filtered"), content);
            }
        }

        // Without a SEMA3 file a new one is written from the recording for SEMA3, DICOM and AECG are refused.
        Recording noFile = newRecording();
        storage.exportRecordingAsSema3(noFile, temp.resolve("new"));
        // One new file is written into the previously empty folder.
        assertEquals(1, count(temp.resolve("new")));
        assertThrows(IllegalStateException.class, () -> storage.exportRecordingAsDicom(noFile, d -> { }, temp.resolve("x")));
        assertThrows(IllegalStateException.class, () -> storage.exportRecordingAsAecg(noFile, d -> { }, temp.resolve("x")));
    }
}
