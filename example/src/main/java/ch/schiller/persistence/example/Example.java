/*
 * Runs the persistence library end to end. Key=value arguments become system properties, the
 * storage folder gets a default, and the local H2 database is migrated and its
 * EntityManagerFactory registered. storeAndList then stores a patient, a visit and a recording and
 * reads them back. It does this once with the local services and, when the server address property
 * is present, a second time with the remote ones. The database is started before the first pass,
 * because the local services look up what LocalDatabase.start registers.
 */
package ch.schiller.persistence.example;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.database.jpa.LocalDatabase;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.storage.AbstractStorageManager;

import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZonedDateTime;

/**
 * The library's start: what a caller does once (schema, EntityManagerFactory, storage folder, server address), then a
 * patient with a visit and a recording stored and listed back, locally and, when a server address is set, remotely.
 * Settings come as system properties or as key=value arguments: schiller.sema.storagedir, schiller.sema.database
 * (the H2 file) and schiller.semaserver.url.
 */
public final class Example {

    public static final String SYSTEM_PROPERTY_DATABASE = "schiller.sema.database";

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // Each argument must contain '=', and the limit of 2 keeps any later '=' in the value, so
        // a=b=c sets a to b=c.
        for (String arg : args) {
            String[] setting = arg.split("=", 2);
            System.setProperty(setting[0], setting[1]);
        }
        // The property is written back with its default filled in, so everything that reads it
        // later sees example-data/storage when no value was given.
        System.setProperty(AbstractStorageManager.SYSTEM_PROPERTY_STORAGEDIR,
                System.getProperty(AbstractStorageManager.SYSTEM_PROPERTY_STORAGEDIR, "example-data/storage"));
        // H2 gets an absolute file name whatever the working directory; with no setting this is
        // jdbc:h2: followed by the absolute form of example-data/db/pdms.
        String url = "jdbc:h2:" + Paths.get(System.getProperty(SYSTEM_PROPERTY_DATABASE, "example-data/db/pdms")).toAbsolutePath();
        LocalDatabase.start(url);

        // The local pass always runs; the remote pass needs the server URL property and runs
        // against the same local database setup.
        storeAndList(EServiceType.Local);
        if (System.getProperty("schiller.semaserver.url") != null) {
            storeAndList(EServiceType.Remote);
        }
    }

    private static void storeAndList(EServiceType serviceType) throws Exception {
        IPatientService patients = ServiceLookup.lookupService(IPatientService.class, serviceType);
        IVisitService visits = ServiceLookup.lookupService(IVisitService.class, serviceType);
        IRecordingService recordings = ServiceLookup.lookupService(IRecordingService.class, serviceType);

        Patient patient = new Patient();
        // The service type plus the current milliseconds keeps each pass's patient ID apart from
        // the other pass and from earlier runs.
        patient.setPatientId(serviceType + "-" + System.currentTimeMillis());
        patient.setFirstName("Anna");
        patient.setLastName("Muster");
        patient.setBirthdate(LocalDate.of(1970, 1, 31));
        // Each store call's return value replaces the local object, and the later steps link to
        // that returned instance.
        patient = patients.storePatient(patient);
        Visit visit = new Visit();
        visit.setVisitId("V-" + patient.getPatientId());
        // The visit is tied to its patient before it is stored, just as the recording is tied to
        // its visit before storeRecording.
        patient.addVisit(visit);
        visit = visits.storeVisit(visit);
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.restingecg);
        recording.setRecordingState(ERecordingState.New);
        recording.setStartTime(ZonedDateTime.now());
        visit.addRecording(recording);
        RecordingData data = new RecordingData(recording);
        data.getValues().put("hr", "62");
        // The recording is stored together with its data, and the listing below reads a recording
        // file name from it.
        recordings.storeRecording(recording, data);

        Patient stored = patients.getPatientByPatientID(patient.getPatientId());
        System.out.println(serviceType + ": patient " + stored.getPatientId() + " " + stored.getFirstName() + " "
                + stored.getLastName() + ", born " + stored.getBirthdate());
        // Visits are looked up by the stored patient's UID, not by the patient ID set above.
        for (Visit storedVisit : visits.getVisitsByPatientUID(stored.getId())) {
            System.out.println(serviceType + ":   visit " + storedVisit.getVisitId());
            for (Recording storedRecording : storedVisit.getRecordings()) {
                System.out.println(serviceType + ":     recording " + storedRecording.getRecordingType() + " "
                        + storedRecording.getRecordingState() + ", file " + storedRecording.getRecordingFiles().iterator().next().getFilename());
            }
        }
    }
}
