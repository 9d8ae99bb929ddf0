/*
 * Stores, loads and deletes global, per-device and per-user settings maps on the server by
 * delegating each call to a SettingRestService. Every call passes the application id. That id is
 * fetched from the IDeviceInfo service found through ServiceLookup and then kept in a field, so
 * that service must be registered before the first settings call.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.persistence.semaserver.rest.SettingRestService;
import ch.schiller.persistence.spi.ISettingsService;
import ch.schiller.settings.model.SettingsMap;

public final class SemaServerSettingService extends SemaServerAbstractService implements ISettingsService {

    private final SettingRestService restService = new SettingRestService();
    /**
     * Cached application id. It stays null until getApplicationId fills it on the first settings
     * call.
     */
    private String applicationId;

    @Override
    public void storeGlobalSettings(SettingsMap settingsMap) {
        restService.storeGlobalSettings(settingsMap, getApplicationId());
    }

    @Override
    public void storeDeviceSettings(SettingsMap settingsMap, String hostName) {
        restService.storeDeviceSettings(settingsMap, getApplicationId(), hostName);
    }

    @Override
    public void storeUserSettings(SettingsMap settingsMap, String ownerName) {
        restService.storeUserSettings(settingsMap, getApplicationId(), ownerName);
    }

    @Override
    public SettingsMap loadGlobalSettings() {
        return restService.loadGlobalSettings(getApplicationId());
    }

    @Override
    public SettingsMap loadDeviceSettings(String hostName) {
        return restService.loadDeviceSettings(getApplicationId(), hostName);
    }

    @Override
    public SettingsMap loadUserSettings(String ownerName) {
        return restService.loadUserSettings(getApplicationId(), ownerName);
    }

    private String getApplicationId() {
        // The lookup is lazy and unsynchronized, so concurrent first calls may each perform it. A
        // null result is not kept, so the lookup runs again on the next call.
        if (applicationId == null) {
            applicationId = ServiceLookup.lookup(IDeviceInfo.class).getApplicationId();
        }
        return applicationId;
    }

    @Override
    public void deleteUserSettings(String ownerName) {
        restService.deleteUserSettings(getApplicationId(), ownerName);
    }
}
