/*
 * Loads, stores, deletes and reads the version of settings kept on the server, at three scopes:
 * general per application, per device host and per user. Each scope is addressed by a
 * MessageFormat pattern filled with the application id and, where needed, the host or owner name.
 * The public methods pick the pattern and wrap a WebServiceException in a PersistenceException
 * naming the scope. The private helpers make the request and convert between a SettingsMap and the
 * properties of a SettingsDTO, always at version v2.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.settings.dto.v1.SettingsDTO;
import ch.schiller.settings.model.SettingsMap;

import java.text.MessageFormat;

import javax.annotation.Nonnull;

import static ch.schiller.semaserver.util.EServerInterfaceType.Private;
import static java.lang.String.format;

public class SettingRestService implements IRestService {
    static final String RESOURCE_VERSION = "v2";
    /**
     * {0} is the application id and {1} is the host or owner name. For example,
     * DEVICE_SETTINGS_RESOURCE with "ecg" and "host1" gives "settings/ecg/device/host1". The
     * version patterns add "/version" and are answered in plain text.
     */
    static final String GENERAL_SETTINGS_RESOURCE = "settings/{0}/general";
    static final String GENERAL_SETTINGS_VERSION_RESOURCE = "settings/{0}/general/version";
    static final String DEVICE_SETTINGS_RESOURCE = "settings/{0}/device/{1}";
    static final String DEVICE_SETTINGS_VERSION_RESOURCE = "settings/{0}/device/{1}/version";
    static final String USER_SETTINGS_RESOURCE = "settings/{0}/user/{1}";
    static final String USER_SETTINGS_VERSION_RESOURCE = "settings/{0}/user/{1}/version";

    public SettingsMap loadGlobalSettings(final String applicationId) {
        try {
            // MessageFormat fills the pattern, so applicationId "ecg" gives
            // "settings/ecg/general".
            return loadSettings(MessageFormat.format(GENERAL_SETTINGS_RESOURCE, applicationId));
        } catch (final WebServiceException ex) {
            throw new PersistenceException("Load global settings failed", ex);
        }
    }

    public SettingsMap loadDeviceSettings(final String applicationId, final String hostName) {
        try {
            return loadSettings(MessageFormat.format(DEVICE_SETTINGS_RESOURCE, applicationId, hostName));
        } catch (final WebServiceException ex) {
            throw new PersistenceException(format("Load device settings for %s failed", hostName), ex);
        }
    }

    public SettingsMap loadUserSettings(final String applicationId, final String ownerName) {
        try {
            return loadSettings(MessageFormat.format(USER_SETTINGS_RESOURCE, applicationId, ownerName));
        } catch (final WebServiceException ex) {
            throw new PersistenceException(format("Load user settings for %s failed", ownerName), ex);
        }
    }

    /**
     * Catches nothing itself; each public caller wraps a WebServiceException with a message for
     * its scope. Each call returns a new SettingsMap filled from the properties of the fetched
     * DTO.
     */
    private @Nonnull SettingsMap loadSettings(final String resourceName) {
        final SettingsMap loaded = new SettingsMap();
        final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
        final SettingsDTO loadedSettings =
                serverConnection.getData(Private, resourceName, RESOURCE_VERSION, SettingsDTO.class);
        loaded.fillFromProperties(loadedSettings.getProperties());
        return loaded;
    }

    public void storeGlobalSettings(final SettingsMap settingsMap, final String applicationId) {
        try {
            storeSettings(MessageFormat.format(GENERAL_SETTINGS_RESOURCE, applicationId), settingsMap);
        } catch (final WebServiceException ex) {
            throw new PersistenceException("Store global settings failed", ex);
        }
    }

    public void storeDeviceSettings(final SettingsMap settingsMap, final String applicationId,
                                    final String hostName) {
        try {
            storeSettings(MessageFormat.format(DEVICE_SETTINGS_RESOURCE, applicationId, hostName), settingsMap);
        } catch (final WebServiceException ex) {
            throw new PersistenceException(format("Store device settings for %s failed", hostName), ex);
        }
    }

    public void storeUserSettings(final SettingsMap settingsMap, final String applicationId,
                                  final String ownerName) {
        try {
            storeSettings(MessageFormat.format(USER_SETTINGS_RESOURCE, applicationId, ownerName), settingsMap);
        } catch (final WebServiceException ex) {
            throw new PersistenceException(format("Store user settings for %s failed", ownerName), ex);
        }
    }

    private void storeSettings(final String resourceName, final SettingsMap settingsMap) {
        // The whole map is converted to properties and sent with a PUT to the same resource path
        // that the matching load reads.
        final SettingsDTO settingsDTO = new SettingsDTO(settingsMap.toProperties());
        final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
        serverConnection.putData(Private, resourceName, RESOURCE_VERSION, settingsDTO);
    }

    /**
     * Deletes the settings of the given user.
     *
     * @param ownerName the user whose settings are deleted
     */
    public void deleteUserSettings(final String applicationId, final String ownerName) {
        // Unlike the other public methods, there is no try block here, so a WebServiceException
        // reaches the caller unwrapped.
        final String resource = MessageFormat.format(USER_SETTINGS_RESOURCE, applicationId, ownerName);
        final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
        serverConnection.delete(Private, resource, RESOURCE_VERSION);
    }

    public long getGlobalSettingsVersion(final String applicationId) {
        try {
            return getSettingsVersion(MessageFormat.format(GENERAL_SETTINGS_VERSION_RESOURCE, applicationId));
        } catch (final WebServiceException ex) {
            throw new PersistenceException("Get global settings version failed", ex);
        }
    }

    public long getDeviceSettingsVersion(final String applicationId, final String hostName) {
        try {
            return getSettingsVersion(
                    MessageFormat.format(DEVICE_SETTINGS_VERSION_RESOURCE, applicationId, hostName));
        } catch (final WebServiceException ex) {
            throw new PersistenceException(format("Get device settings version for %s failed", hostName), ex);
        }
    }

    public long getUserSettingsVersion(final String applicationId, final String ownerName) {
        try {
            return getSettingsVersion(MessageFormat.format(USER_SETTINGS_VERSION_RESOURCE, applicationId, ownerName));
        } catch (final WebServiceException ex) {
            throw new PersistenceException(format("Get user settings version for %s failed", ownerName), ex);
        }
    }

    /**
     * The server answers with plain text parsed as a long, so "42" gives 42. Text that is not a
     * decimal long throws NumberFormatException, which the public callers do not wrap because they
     * catch only WebServiceException.
     */
    private long getSettingsVersion(final String resourceName) {
        final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
        final String settingsVersion = serverConnection.getPlainText(Private, resourceName, RESOURCE_VERSION);
        return Long.parseLong(settingsVersion);
    }
}
