package ch.schiller.persistence.spi.storage;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.fileformat.spi.ICardBinFileHandler;
import ch.schiller.ecg.fileformat.spi.IRecordingFileLoader;
import ch.schiller.ecg.fileformat.spi.ISemaFileImporter;
import ch.schiller.ecg.fileformat.spi.RecordingFileHelper;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.Report;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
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

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Imports recordings into local persistence. Files are moved into AbstractStorageManager storage,
 * and patient, visit, recording and audit entries are stored through the local services.
 */
public class LocalRecordingImporter
{
    /**
     * When true, createPatientAndVisit skips all lookups of existing patients and visits and
     * always stores a new patient and visit.
     */
    private boolean storePatientPerRecording = false;

    public void setStorePatientPerRecording(boolean storePatientPerRecording)
    {
        this.storePatientPerRecording = storePatientPerRecording;
    }

    /**
     * Import Recording data into local persistence (SQLite and local file).
     *
     * @param notUsed unused
     * @param importFile the import file (not null)
     * @return the recording type that has been imported
     * @throws IOException if the import file could not be read
     */
    public ERecordingType importRecording(final Recording notUsed, final Path importFile) throws IOException
    {
        // The file is copied into a fresh temporary directory so the importer can alter the copy
        // without touching the source. The copy keeps the original file name, which becomes the
        // storage file name.
        final ISemaFileImporter fileImporter = ServiceLookup.lookup(ISemaFileImporter.class);
        // work on a copy in a temporary directory
        final Path importFileCopy = Files.copy(importFile, Files.createTempDirectory(null).resolve(importFile.getFileName()));
        final Report report = fileImporter.removeReportData(importFileCopy.toUri(), ERecordingType.fromPath(importFileCopy));
        final Recording recording = report.getRecording();
        if (recording == null) {
            throw new IOException("No recording data available!");
        }

        // clear the recording files
        recording.setRecordingFiles(new HashSet<>());
        // if somehow the report file did contain data, we can add it as RecordingFile[SEMA3]
        if (report.containsSema3Data()) {
            // add the report file to the data
            final IRecordingFileLoader fileLoader = RecordingFileHelper.lookupFileLoader(EFileFormat.SEMA3,
                    ERecordingType.fromPath(importFileCopy));
            fileLoader.loadFile(importFileCopy.toUri(), RecordingData.class);
            // The copy, not the original import file, is moved into storage as the SEMA3 file.
            addFile(recording, importFileCopy, EFileFormat.SEMA3);
        }
        // add the reference file if present
        final Path refFile =  report.getReferenceFile();
        // The reference file and the PDF files are moved out of their current location, not
        // copied.
        if (refFile != null) {
            addFile(recording, refFile, EFileFormat.REF);
        }
        // store the pdf files from the report data
        for (Path pdfFile : report.getPdfFiles()) {
            addFile(recording, pdfFile, EFileFormat.PDF);
        }
        // the copy, where it was not stored, and its temporary directory go
        Files.deleteIfExists(importFileCopy);
        Files.deleteIfExists(importFileCopy.getParent());
        // Create patient if not there and create visit to store recording
        createPatientAndVisit(recording);
        // store recording in PDMS service does not contains any rawData
        ServiceLookup.lookupService(IRecordingService.class, EServiceType.Local).storeRecording(recording, null);
        // create an import audit message
        ServiceLookup.lookupService(IAuditMessageService.class, EServiceType.Local)
                .storeAuditMessage(ServiceLookup.lookup(AuditMessageFactory.class).createImportRecordingMessage(recording));
        // return the type of recording
        return recording.getRecordingType();
    }

    private void addFile(final Recording recording, final Path file,
        final EFileFormat format) throws IOException
    {
        final RecordingFile recordingFile = new RecordingFile();
        recordingFile.setFilename(file.getFileName().toString());
        recordingFile.setFiletype(format);
        // Runs before the recording references the file and before the move. A name clash
        // therefore throws FileAlreadyExistsException with nothing changed, and equal file names
        // from different imports always clash, since the storage path depends only on the name.
        checkLocalFileExists(recordingFile);
        recording.addRecordingFile(recordingFile);
        // move to storage
        final AbstractStorageManager mgr = ServiceLookup.lookup(AbstractStorageManager.class);
        final Path newFile = Files.move(file, mgr.getLocalStoragePath(file.getFileName().toString(), true));
        // The manifest is built after the move, so size, time and hash describe the stored file.
        mgr.createManifest(recordingFile, newFile);
    }

    /**
     * Import a recording from a cardbin file to sema
     *
     * @param importFile the import FILE (not null)
     * @param parentPatient parent patient (or <tt>null</tt> if not available)
     * @param parentVisit parent visit (or <tt>null</tt> if not available)
     * @param skipShortRecordings if short recordings should be skipped (true) or imported (false)
     * @return A list with all imported recordings types
     * @throws java.io.IOException any io error during reading import-file
     */
    public List<ERecordingType> importCardbin(final Path importFile, final Patient parentPatient,
            final Visit parentVisit, final boolean skipShortRecordings) throws IOException
    {
        // Each RescueData from the loader becomes one stored recording. Types are returned in
        // loader order, one per recording, with repeats possible.
        final List<ERecordingType> importedRecordingTypes = new ArrayList<>();
        final ICardBinFileHandler cardBinLoader = ServiceLookup.lookup(ICardBinFileHandler.class);

        final List<RescueData> rescueDatas = cardBinLoader.loadFile(importFile, skipShortRecordings);
        for (final RescueData rescueData : rescueDatas) {
            final Recording recording = rescueData.getRecording();
            // Only when both parents are given and the patient is already in the local database is
            // the recording attached here. It goes to the matching visit if found, else to a new
            // Visit. In every other case createPatientAndVisit alone decides.
            if (parentPatient != null && parentVisit != null) {
                //check if patient is already in db
                final IPatientService patientService = ServiceLookup.lookupService(IPatientService.class, EServiceType.Local);
                final Patient patientByUID = patientService.getPatientByUID(parentPatient.getId());
                if (patientByUID != null) {
                    //check if visit is already in db
                    final Visit visitByUUID = patientByUID.getVisitByUUID(parentVisit.getId());
                    if (visitByUUID != null) {
                        //visit is already in db -> add multiple recordings
                        visitByUUID.addRecording(recording);
                        patientByUID.addVisit(visitByUUID);
                    } else {
                        //visit is not in db -> set patient to visit and add to patient
                        final Visit newVisit = new Visit();
                        newVisit.addRecording(recording);
                        patientByUID.addVisit(newVisit);
                    }
                }
            }
            createPatientAndVisit(recording);
            // store recording
            recording.setRecordingFiles(new HashSet<>());
            ServiceLookup.lookupService(IRecordingService.class, EServiceType.Local).storeRecording(recording, rescueData);
            // create an import audit message
            ServiceLookup.lookupService(IAuditMessageService.class, EServiceType.Local)
                    .storeAuditMessage(ServiceLookup.lookup(AuditMessageFactory.class).createImportRecordingMessage(recording));
            importedRecordingTypes.add(recording.getRecordingType());
        }
        return importedRecordingTypes;
    }

    /**
     * Needs recording.getVisit() and its patient to be non-null. Precedence: an existing visit
     * gets the recording, else an existing patient gets the visit, else both are created. Every
     * stored patient or visit gets an audit message.
     */
    private void createPatientAndVisit(final Recording recording)
    {
        final Patient patient = recording.getVisit().getPatient();
        final Visit visit = recording.getVisit();
        // Create patient if not available
        Patient dbPatient = null;
        Visit dbVisit = null;
        if (!storePatientPerRecording) {
            if (patient.isPatientIdValid()) {
                dbPatient = ServiceLookup.lookupService(IPatientService.class, EServiceType.Local)
                        .getPatientByPatientID(patient.getPatientId());
            } else {
                // A patient without a valid id gets a random UUID and is therefore stored as a new
                // patient, never matched.
                patient.setPatientId(UUID.randomUUID().toString());
            }
            dbVisit = ServiceLookup.lookupService(IVisitService.class, EServiceType.Local).getVisitByUID(visit.getId());
            // The visit is matched by UID first and by visitId only if that fails and visitId is
            // not empty. The else branch clears visitId both when the UID matched and when visitId
            // is empty.
            if (dbVisit == null && Strings.isNotEmpty(visit.getVisitId())) {
                dbVisit = ServiceLookup.lookupService(IVisitService.class, EServiceType.Local).getVisitByVisitId(visit.getVisitId());
            } else {
                visit.setVisitId(null);
            }
        }
        if (dbVisit != null) {
            //visit existiert bereits -> Recording hinzufügen
            dbVisit.addRecording(recording);
        } else if (dbPatient != null) {
            //patient existiert bereits -> Visit anlegen
            dbPatient.addVisit(visit);
            visit.addRecording(recording);
            ServiceLookup.lookupService(IVisitService.class, EServiceType.Local).storeVisit(visit);
            ServiceLookup.lookupService(IAuditMessageService.class, EServiceType.Local)
                    .storeAuditMessage(ServiceLookup.lookup(AuditMessageFactory.class).createStoreVisitOfflineAuditMessage(visit));
        } else {
            //patient & visit nicht vorhanden -> Patient und Visit anlegen
            patient.addVisit(visit);
            visit.addRecording(recording);
            // The patient is stored before the visit that refers to it.
            ServiceLookup.lookupService(IPatientService.class, EServiceType.Local).storePatient(patient);
            ServiceLookup.lookupService(IAuditMessageService.class, EServiceType.Local)
                    .storeAuditMessage(ServiceLookup.lookup(AuditMessageFactory.class).createStorePatientOfflineAuditMessage(patient));
            ServiceLookup.lookupService(IVisitService.class, EServiceType.Local).storeVisit(visit);
            ServiceLookup.lookupService(IAuditMessageService.class, EServiceType.Local)
                    .storeAuditMessage(ServiceLookup.lookup(AuditMessageFactory.class).createStoreVisitOfflineAuditMessage(visit));
        }
    }

    /**
     * A null recordingFile is ignored. Only the file name decides the storage path checked.
     */
    private void checkLocalFileExists(final RecordingFile recordingFile) throws FileAlreadyExistsException {
        if (recordingFile == null) {
            return;
        }
        final AbstractStorageManager mgr = ServiceLookup.lookup(AbstractStorageManager.class);
        final Path storagePath = mgr.getLocalStoragePath(recordingFile.getFilename(), false);
        if (Files.exists(storagePath)) {
            throw new FileAlreadyExistsException("Storage-File already exists");
        }
    }
}
