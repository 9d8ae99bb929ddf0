/*
 * Shared setup for the persistence tests: a static start builds the temporary storage folder and
 * file database once, and helpers fetch local services and store a fresh patient with a visit.
 */
package ch.schiller.persistence;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.database.jpa.LocalDatabase;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IVisitService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;

/** Does once per JVM what a start does: storage folder, H2 file database, changelog, EMF registered. */
public abstract class LocalTestBase {

    protected static Path storageDir;

    @BeforeAll
    static synchronized void start() throws Exception {
        // The field is static on this base class, so every subclass sees it; with synchronized,
        // this check makes later test classes skip the start.
        if (storageDir != null) {
            return;
        }
        Path root = Files.createTempDirectory("local-start");
        Path dir = Files.createDirectories(root.resolve("storage"));
        System.setProperty("schiller.sema.storagedir", dir.toString());
        // beside the storage folder, which clearLocalData empties
        String url = "jdbc:h2:" + root.resolve("db/pdms").toAbsolutePath();
        LocalDatabase.start(url);
        // Assigned only after LocalDatabase.start returns, so a failed start leaves it null and
        // the next class tries again.
        storageDir = dir;
    }

    /**
     * Subclass field initialisers can call this, since JUnit runs the static start before creating
     * test instances.
     */
    protected static <T> T local(Class<T> type) {
        return ServiceLookup.lookupService(type, EServiceType.Local);
    }

    /** A stored patient with one stored visit, both with fresh IDs. */
    protected static Visit storedVisit() {
        Patient patient = new Patient();
        patient.setPatientId("P-" + UUID.randomUUID());
        patient.setLastName("Muster");
        local(IPatientService.class).storePatient(patient);
        Visit visit = new Visit();
        visit.setVisitId("V-" + UUID.randomUUID());
        patient.addVisit(visit);
        return local(IVisitService.class).storeVisit(visit);
    }
}
