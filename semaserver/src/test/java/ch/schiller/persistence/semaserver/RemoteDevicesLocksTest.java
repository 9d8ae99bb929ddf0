/*
 * Checks the remote device, recording-lock, export, server-time and storage services. The tests
 * steer server behaviour through the static hooks on DeviceResource and MaintenanceResource. Every
 * lock and export test makes a fresh recording with RemoteRecordingTest.remoteRecording, so no
 * lock or export exists for it yet. Maintenance mode is shared global state and is switched back
 * off in a finally block.
 */
package ch.schiller.persistence.semaserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.devicemanagement.model.Device;
import ch.schiller.devicemanagement.model.DeviceCommand;
import ch.schiller.persistence.spi.IDeviceService;
import ch.schiller.persistence.spi.IRecordingLockService;
import ch.schiller.persistence.spi.IServerExportService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.persistence.spi.storage.IStorageManager;
import ch.schiller.semaserver.standin.DeviceResource;
import ch.schiller.semaserver.standin.MaintenanceResource;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Devices, recording locks, server export, server time and maintenance mode against the server stand-in. */
class RemoteDevicesLocksTest extends RemoteTestBase {

    /**
     * A random id that no stored recording has; JUnit builds a new test instance per test method,
     * so each test gets its own.
     */
    private final String unknown = UUID.randomUUID().toString();
    private final IRecordingLockService locks = remote(IRecordingLockService.class);

    @Test
    void devicesKeepAliveWithPendingCommands() {
        IDeviceService devices = remote(IDeviceService.class);
        Device device = new Device("dev-" + UUID.randomUUID(), "SN-1");
        // A device with nothing queued gets an empty set back.
        assertTrue(devices.keepAlive(device).isEmpty());
        // The command is queued on the server side; the next keepAlive delivers it.
        DeviceResource.queueCommand(device.getDeviceId(), new DeviceCommand("reboot"));
        assertEquals(Set.of(new DeviceCommand("reboot")), devices.keepAlive(device));
        // A command is delivered only once: the next keepAlive finds the queue empty.
        assertTrue(devices.keepAlive(device).isEmpty());
        // The device was only ever sent through keepAlive, yet it appears among all devices.
        assertTrue(devices.getAllDevices().stream().anyMatch(known -> known.getDeviceId().equals(device.getDeviceId())));
    }

    @Test
    void recordingLocks() throws IOException {
        String uid = RemoteRecordingTest.remoteRecording().getId();
        // lockRecording returns the new lock, whose user is the one who locked it.
        assertEquals("anna", locks.lockRecording(uid, "anna", "dev-1").getUser());
        assertTrue(locks.unlockRecording(uid, "anna", "dev-1"));
        locks.lockRecording(uid, "anna", "dev-1");
        // forceUnlockRecording returns true when a lock was held and removes it.
        assertTrue(locks.forceUnlockRecording(uid));
    }

    @Test
    void lockConflictsAndUnknownRecordings() throws IOException {
        String uid = RemoteRecordingTest.remoteRecording().getId();
        locks.lockRecording(uid, "anna", "dev-1");
        // While one user and device hold the lock, another user and device are refused with a
        // PersistenceException.
        assertThrows(PersistenceException.class, () -> locks.lockRecording(uid, "bob", "dev-2"));
        // A non-owner's unlock returns false and leaves the lock in place, so the owner's unlock
        // at 255 still succeeds.
        assertFalse(locks.unlockRecording(uid, "bob", "dev-2"));
        assertTrue(locks.unlockRecording(uid, "anna", "dev-1"));
        // With no lock held, forceUnlockRecording returns false rather than throwing.
        assertFalse(locks.forceUnlockRecording(uid));
        // For an unknown recording, lock gives null and unlock gives false, but forceUnlock
        // throws, so each call reports this case differently.
        assertNull(locks.lockRecording(unknown, "anna", "dev-1"));
        assertFalse(locks.unlockRecording(unknown, "anna", "dev-1"));
        assertThrows(PersistenceException.class, () -> locks.forceUnlockRecording(unknown));
    }

    @Test
    void serverExportTimeAndMaintenance() throws IOException {
        String uid = RemoteRecordingTest.remoteRecording().getId();
        // A successful export leaves <uid>.xml in the export folder below serverDir.
        assertTrue(remote(IServerExportService.class).exportRecording(uid));
        assertTrue(Files.exists(serverDir.resolve("export").resolve(uid + ".xml")));

        SemaServerDateTimeService time = new SemaServerDateTimeService();
        // abs makes the check hold whichever clock is ahead, and one minute leaves room for the
        // round trip.
        assertTrue(Duration.between(time.getServerDateTime(), ZonedDateTime.now()).abs().toMinutes() < 1);
        assertEquals(ZoneId.systemDefault(), time.getServerTimeZone());

        IStorageManager storage = remote(IStorageManager.class);
        // File import is allowed only while maintenance mode is on.
        assertFalse(storage.isSemaFileImportAllowed());
        MaintenanceResource.setEnabled(true);
        try {
            assertTrue(storage.isSemaFileImportAllowed());
        } finally {
            MaintenanceResource.setEnabled(false);
        }
    }

    @Test
    void exportedOrUnknownRecordingIsNotExported() throws IOException {
        String uid = RemoteRecordingTest.remoteRecording().getId();
        IServerExportService export = remote(IServerExportService.class);
        // The first export succeeds; repeating it for the same recording returns false, while an
        // unknown id throws.
        export.exportRecording(uid);
        assertFalse(export.exportRecording(uid));
        assertThrows(PersistenceException.class, () -> export.exportRecording(unknown));
    }
}
