/*
 * Runs the remote settings, user and role services against the test server. Each test stores data
 * through a remote service interface and reads it back through the same interface or through
 * SettingRestService and UserManagementRestService, called directly. Settings are checked per
 * scope (global, device, user) together with the version number the REST service reports. Users
 * are written into the local user store, then looked up, logged in and given a new password
 * remotely. Random UUID suffixes keep host, owner, user and role names unique, so tests share one
 * server without clearing it.
 */
package ch.schiller.persistence.semaserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.codec.PasswordUtils;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.persistence.semaserver.rest.SettingRestService;
import ch.schiller.persistence.semaserver.rest.UserManagementRestService;
import ch.schiller.persistence.spi.IRoleService;
import ch.schiller.persistence.spi.ISettingsService;
import ch.schiller.persistence.spi.IUserManagementService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.persistence.spi.exceptions.SingleSignonPersistenceException;
import ch.schiller.settings.model.SettingsMap;
import ch.schiller.usermanagement.model.Permission;
import ch.schiller.usermanagement.model.Role;
import ch.schiller.usermanagement.model.User;

import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Settings, users and roles against the server stand-in. */
class RemoteSettingsUsersTest extends RemoteTestBase {

    private final ISettingsService settings = remote(ISettingsService.class);
    private final SettingRestService settingRest = new SettingRestService();
    /**
     * The REST version queries take this application ID, read from the device info service, next
     * to the host or owner.
     */
    private final String app = ServiceLookup.lookup(IDeviceInfo.class).getApplicationId();
    private final UserManagementRestService userRest = new UserManagementRestService();

    /**
     * Builds a two-entry settings map: "version", whose number the REST service later reports as
     * the settings version, and "key", the value the tests read back. For example settings("3",
     * "global") is expected to give version 3 and key "global".
     */
    private static SettingsMap settings(String version, String value) {
        Properties properties = new Properties();
        properties.setProperty("version", version);
        properties.setProperty("key", value);
        SettingsMap map = new SettingsMap();
        map.fillFromProperties(properties);
        return map;
    }

    /** A user on the server (password "old") with one role. */
    private static User serverUser() {
        // Upper-casing with Locale.ROOT keeps the name the same whatever the default locale's case
        // rules are.
        User user = new User("U" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT));
        // Only the encrypted form is stored; the login calls pass the plain text "old".
        user.setPassword(PasswordUtils.encryptPassword("old"));
        Role role = new Role("role-" + UUID.randomUUID());
        role.addPermission(new Permission("read"));
        user.addRole(role);
        // Stored through the Local service; usersAndRoles shows that the remote services then find
        // this user and its role.
        ServiceLookup.lookupService(IUserManagementService.class, EServiceType.Local).updateLocalUser(user);
        return user;
    }

    @Test
    void settingsAndVersions() {
        settings.storeGlobalSettings(settings("3", "global"));
        assertEquals("global", settings.loadGlobalSettings().toProperties().getProperty("key"));
        // The "3" given to settings() comes back as the int 3.
        assertEquals(3, settingRest.getGlobalSettingsVersion(app));

        String host = "host-" + UUID.randomUUID();
        settings.storeDeviceSettings(settings("1", "device"), host);
        assertEquals("device", settings.loadDeviceSettings(host).toProperties().getProperty("key"));
        assertEquals(1, settingRest.getDeviceSettingsVersion(app, host));

        String owner = "owner-" + UUID.randomUUID();
        settings.storeUserSettings(settings("7", "user"), owner);
        assertEquals("user", settings.loadUserSettings(owner).toProperties().getProperty("key"));
        assertEquals(7, settingRest.getUserSettingsVersion(app, owner));
        // After the delete, load gives an empty map rather than null, and the version query gives
        // -1.
        settings.deleteUserSettings(owner);
        assertTrue(settings.loadUserSettings(owner).toProperties().isEmpty());
        assertEquals(-1, settingRest.getUserSettingsVersion(app, owner));
    }

    @Test
    void usersAndRoles() {
        User user = serverUser();
        // The single role that serverUser added.
        Role role = user.getRoles().iterator().next();
        IUserManagementService users = remote(IUserManagementService.class);
        assertEquals(role.getName(), users.getUserByUsername(user.getUsername()).getRoles().iterator().next().getName());
        // contains() relies on User.equals matching the remotely loaded copy.
        assertTrue(users.getAllUsers().contains(user));
        assertEquals(user, userRest.loginUser(user.getUsername(), "old").getUser());
        // SSO login takes only the username, with no password.
        assertEquals(user, userRest.loginSSO(user.getUsername()).getUser());
        // The old password must be given; usersAndRoles expects the new one to work for login
        // right afterwards.
        users.changePassword(user.getUsername(), "old", "new");
        assertNotNull(userRest.loginUser(user.getUsername(), "new"));

        IRoleService roles = remote(IRoleService.class);
        assertTrue(roles.getRoleByName(role.getName()).containsPermission("read"));
        assertTrue(roles.getAllRoles().stream().anyMatch(r -> r.getName().equals(role.getName())));
    }

    @Test
    void refusedLoginsAndUnknownNames() {
        User user = serverUser();
        // A wrong password or an unknown user makes loginUser return null instead of throwing.
        assertNull(userRest.loginUser(user.getUsername(), "wrong"));
        assertNull(userRest.loginUser("nobody-" + UUID.randomUUID(), "old"));
        // Unlike loginUser, SSO for an unknown name throws.
        assertThrows(SingleSignonPersistenceException.class, () -> userRest.loginSSO("nobody-" + UUID.randomUUID()));
        // A wrong old password makes changePassword throw.
        assertThrows(PersistenceException.class, () -> remote(IUserManagementService.class).changePassword(user.getUsername(), "wrong", "new"));
        // The failed change left "old" valid.
        assertNotNull(userRest.loginUser(user.getUsername(), "old"));
        // Unknown user and role names give null, not an exception.
        assertNull(remote(IUserManagementService.class).getUserByUsername("nobody-" + UUID.randomUUID()));
        assertNull(remote(IRoleService.class).getRoleByName("none-" + UUID.randomUUID()));
    }
}
