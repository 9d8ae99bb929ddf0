/*
 * Tests local services that answer from the local database, or that have nothing to do locally,
 * and the clearing of all local data. The clear test first puts rows into the storage, audit,
 * settings and user management tables. It then checks that the storage folder is empty and that
 * every entity in the JPA metamodel counts zero, so an entity added later is checked without
 * changing the test.
 */
package ch.schiller.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.devicemanagement.model.Device;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.ecg.pdms.model.EMessageLevel;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.IDeviceService;
import ch.schiller.persistence.spi.IPdqService;
import ch.schiller.persistence.spi.IRecordingFileService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.ISettingsService;
import ch.schiller.persistence.spi.IUserManagementService;
import ch.schiller.persistence.spi.storage.IStorageManager;
import ch.schiller.settings.model.SettingsMap;
import ch.schiller.usermanagement.model.Department;
import ch.schiller.usermanagement.model.Institute;
import ch.schiller.usermanagement.model.Permission;
import ch.schiller.usermanagement.model.Role;
import ch.schiller.usermanagement.model.User;

import java.nio.file.Files;
import java.util.Properties;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.metamodel.EntityType;

import org.junit.jupiter.api.Test;

class LocalServicesTest extends LocalTestBase {

    @Test
    void localPdqFindsPatientAndVisitByTheirId() {
        Visit visit = storedVisit();
        IPdqService pdq = local(IPdqService.class);
        // PDQ by patient ID returns the stored patient, and PDQ by visit ID returns the stored
        // visit.
        assertEquals(visit.getPatient(), pdq.executePDQByPatientID(visit.getPatient().getPatientId()));
        assertEquals(visit, pdq.executePDQByVisitID(visit.getVisitId()));
        // The prefix makes IDs that no stored record has, and unknown IDs give null.
        assertNull(pdq.executePDQByPatientID("none-" + visit.getPatient().getPatientId()));
        assertNull(pdq.executePDQByVisitID("none-" + visit.getVisitId()));
    }

    @Test
    void localServicesHaveNoDevicesAndEveryFileValid() {
        IDeviceService devices = local(IDeviceService.class);
        assertTrue(devices.getAllDevices().isEmpty());
        // keepAlive on the local device service gives an empty result.
        assertTrue(devices.keepAlive(new Device("dev-1", "sn-1")).isEmpty());
        // Locally, even an empty recording file counts as valid.
        assertTrue(local(IRecordingFileService.class).isServerRecordingFileValid(new RecordingFile()));
    }

    @Test
    void clearingLocalDataEmptiesStorageAndEveryTable() throws Exception {
        Visit visit = storedVisit();
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.restingecg);
        visit.addRecording(recording);
        // Storing with data puts a recording file into the storage folder, so the clear has a file
        // to remove.
        local(IRecordingService.class).storeRecording(recording, new RecordingData(recording));
        local(IAuditMessageService.class).storeAuditMessage(new AuditMessage(EMessageLevel.Info, "Clear", visit.getId()));
        Properties properties = new Properties();
        properties.setProperty("version", "1");
        SettingsMap settings = new SettingsMap();
        settings.fillFromProperties(properties);
        local(ISettingsService.class).storeUserSettings(settings, "CLEAR");
        User user = new User("CLEAR");
        Role role = new Role("clear");
        role.addPermission(new Permission("clear"));
        user.addRole(role);
        user.addDepartment(new Department("clear", new Institute("clear")));
        // The user brings role, permission, department and institute rows, so those tables are not
        // empty before the clear.
        local(IUserManagementService.class).updateLocalUser(user);

        local(IStorageManager.class).clearLocalData();

        try (Stream<?> files = Files.list(storageDir)) {
            // Files.list counts direct entries, so no hash subfolder may remain either.
            assertEquals(0, files.count());
        }
        EntityManager em = ServiceLookup.lookup(EntityManagerFactory.class).createEntityManager();
        try {
            for (EntityType<?> entity : em.getMetamodel().getEntities()) {
                // Entity names come from the metamodel and go straight into JPQL. The count is a
                // Long, hence 0L, and the entity name is the failure message.
                assertEquals(0L, em.createQuery("select count(e) from " + entity.getName() + " e").getSingleResult(), entity.getName());
            }
        } finally {
            em.close();
        }
    }
}
