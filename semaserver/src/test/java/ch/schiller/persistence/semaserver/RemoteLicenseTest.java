/*
 * Starts a license activation server once for the class and checks that floating-license checkout,
 * checkin and activation are all refused.
 */
package ch.schiller.persistence.semaserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.schiller.devicemanagement.model.Device;
import ch.schiller.licensing.simple.exception.InvalidFloatingLicenseException;
import ch.schiller.persistence.semaserver.license.FloatingLicenseService;
import ch.schiller.persistence.semaserver.rest.LicenseRestService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.standin.LicenseActivationServer;

import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Floating license checkout and checkin and license activation against the server stand-in, which refuses every license. */
class RemoteLicenseTest extends RemoteTestBase {

    private static int activationPort;

    @BeforeAll
    static void activationServer() throws Exception {
        // start returns the port the activation server listens on.
        activationPort = LicenseActivationServer.start(serverDir);
    }

    @Test
    void floatingLicenseIsRefused() {
        FloatingLicenseService licenses = new FloatingLicenseService();
        Device device = new Device("dev-" + activationPort, "SN-1");
        // The two refusals differ: checkout throws a licensing exception, while checkin throws a
        // PersistenceException.
        assertThrows(InvalidFloatingLicenseException.class, () -> licenses.checkout(device));
        assertThrows(PersistenceException.class, () -> licenses.checkin(device));
    }

    @Test
    void activationIsRefused() {
        // Refused activation comes back as an empty Optional rather than an exception.
        assertEquals(Optional.empty(), new LicenseRestService().activate("127.0.0.1", activationPort, "app", "key", "host"));
    }
}
