/*
 * Tests the local audit message service and the local settings service against the shared test
 * database. Random UUIDs in object UIDs, host names and user names keep each test's rows apart
 * from those of other tests. The settings tests also pin the version rule: a stored set is
 * replaced only by one with a higher version, and then as a whole.
 */
package ch.schiller.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.ecg.pdms.model.EMessageLevel;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.ISettingsService;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;
import ch.schiller.settings.model.SettingsMap;

import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AuditSettingsTest extends LocalTestBase {

    /**
     * Takes alternating keys and values, so an odd count of arguments throws; settings("version",
     * "1", "a", "x") gives version=1 and a=x.
     */
    private static SettingsMap settings(String... keysAndValues) {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        SettingsMap map = new SettingsMap();
        map.fillFromProperties(properties);
        return map;
    }

    @Test
    void auditMessagesStoreListAndDelete() {
        IAuditMessageService service = local(IAuditMessageService.class);
        // A fresh UID limits the query to this test's two messages, whatever else the table holds.
        String objectUid = UUID.randomUUID().toString();
        service.storeAuditMessage(new AuditMessage(EMessageLevel.Info, "Store", objectUid));
        service.storeAuditMessage(new AuditMessage(EMessageLevel.Warning, "Delete", objectUid));
        Query<AuditMessage> query = new Query<>(AuditMessage.class,
                SimpleCondition.equals(new Field<>(null, AuditMessage.class, "objectUid"), objectUid));

        List<AuditMessage> messages = service.getAuditMessageList(query);
        assertEquals(2, messages.size());
        // Each message is deleted on its own, and the repeated query then shows that both are
        // gone.
        messages.forEach(service::deleteAuditMessage);
        assertTrue(service.getAuditMessageList(query).isEmpty());
    }

    @Test
    void settingsStoreAndLoadByTheirLevel() {
        ISettingsService service = local(ISettingsService.class);
        String host = "host-" + UUID.randomUUID();
        String user = "user-" + UUID.randomUUID();
        // Global settings are shared by every test, so the version is one above the stored one; an
        // equal or lower version would not replace the set.
        String globalVersion = String.valueOf(service.loadGlobalSettings().getVersion() + 1);

        service.storeGlobalSettings(settings("version", globalVersion, "lang", "de"));
        service.storeDeviceSettings(settings("version", "1", "printer", "p1"), host);
        service.storeUserSettings(settings("version", "1", "zoom", "2"), user);
        // Device settings stored under the user's name give the user delete below something that
        // it must leave alone.
        service.storeDeviceSettings(settings("version", "1", "printer", "p2"), user);

        assertEquals(settings("version", globalVersion, "lang", "de").toProperties(), service.loadGlobalSettings().toProperties());
        assertEquals(settings("version", "1", "printer", "p1").toProperties(), service.loadDeviceSettings(host).toProperties());
        assertEquals(settings("version", "1", "zoom", "2").toProperties(), service.loadUserSettings(user).toProperties());

        // After the delete, the user's settings load as an empty set rather than failing.
        service.deleteUserSettings(user);
        assertTrue(service.loadUserSettings(user).toProperties().isEmpty());
        // the device settings of a host named like the user stay
        assertEquals(settings("version", "1", "printer", "p2").toProperties(), service.loadDeviceSettings(user).toProperties());
        // A host with nothing stored loads as an empty set.
        assertTrue(service.loadDeviceSettings("other-" + host).toProperties().isEmpty());
    }

    @Test
    void onlyANewerVersionReplacesTheSetAndDropsLeftOutKeys() {
        ISettingsService service = local(ISettingsService.class);
        String host = "host-" + UUID.randomUUID();
        // This set has no version entry, so the load afterwards is still empty.
        service.storeDeviceSettings(settings("a", "1"), host);
        assertTrue(service.loadDeviceSettings(host).toProperties().isEmpty(), "a set without version is never newer");

        service.storeDeviceSettings(settings("version", "2", "a", "1", "b", "2"), host);
        // Same version 2 as the stored set, so it is ignored: a stays 1 and b stays.
        service.storeDeviceSettings(settings("version", "2", "a", "9"), host);
        // Version 1 is lower, so it is ignored too.
        service.storeDeviceSettings(settings("version", "1", "a", "8"), host);
        assertEquals(settings("version", "2", "a", "1", "b", "2").toProperties(), service.loadDeviceSettings(host).toProperties());

        // Version 3 replaces the set as a whole, so b, which is not named here, is gone.
        service.storeDeviceSettings(settings("version", "3", "a", "3"), host);
        assertEquals(settings("version", "3", "a", "3").toProperties(), service.loadDeviceSettings(host).toProperties());
    }
}
