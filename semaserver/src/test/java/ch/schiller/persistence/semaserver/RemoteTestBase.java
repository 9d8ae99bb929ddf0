/*
 * Starts the test server at most once per JVM and configures the client through system properties
 * before any remote service is looked up. Subclasses then reach remote services through remote()
 * and create fresh server data with remoteVisit. serverDir doubles as the "already started" flag,
 * so all test classes share one server, database and client storage.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.semaserver.standin.LicenseActivationServer;
import ch.schiller.semaserver.standin.StandinServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;

/** Starts the server stand-in once per JVM (free loopback port, own folder) and points the client at it. */
public abstract class RemoteTestBase {

    /** The stand-in's folder (its database and, below "files", the uploaded files). */
    protected static Path serverDir;

    @BeforeAll
    static synchronized void startServer() throws Exception {
        // synchronized together with this null check keeps the start to one, even if several
        // classes' BeforeAll methods run at the same time.
        if (serverDir != null) {
            return;
        }
        Path dir = Files.createTempDirectory("standin");
        System.setProperty(StandinServer.DIR_PROPERTY, dir.toString());
        // Port "0" lets the server take any free port; the real address comes back from start().
        System.setProperty(StandinServer.PORT_PROPERTY, "0");
        // The client's local storage gets a temp folder of its own, apart from the server's
        // folder.
        System.setProperty("schiller.sema.storagedir", Files.createTempDirectory("client-storage").toString());
        // the client trusts the stand-in's activation key through the standard trust store settings
        System.setProperty("javax.net.ssl.trustStore", dir.resolve(LicenseActivationServer.KEY_STORE).toString());
        System.setProperty("javax.net.ssl.trustStorePassword", LicenseActivationServer.PASSWORD);
        // The client URL is set from what start() returns, so it holds the port actually chosen.
        System.setProperty("schiller.semaserver.url", StandinServer.start());
        // Assigned only after a successful start; if start throws, serverDir stays null and the
        // next test class tries again.
        serverDir = dir;
    }

    /**
     * Looks up the remote implementation of a service interface; the client reaches it through the
     * URL set in startServer.
     */
    protected static <T> T remote(Class<T> type) {
        return ServiceLookup.lookupService(type, EServiceType.Remote);
    }

    /** A patient with one visit, both stored on the server with fresh IDs. */
    protected static Visit remoteVisit() {
        Patient patient = new Patient();
        patient.setPatientId("P-" + UUID.randomUUID());
        patient.setLastName("Muster");
        // The patient is stored first, so the visit refers to a patient the server already knows.
        remote(IPatientService.class).storePatient(patient);
        Visit visit = new Visit();
        visit.setVisitId("V-" + UUID.randomUUID());
        patient.addVisit(visit);
        // Returns the visit as the server stored it, with its server ID.
        return remote(IVisitService.class).storeVisit(visit);
    }
}
