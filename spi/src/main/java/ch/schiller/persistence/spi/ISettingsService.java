/*
 * Every load is declared non-null, so a scope with nothing stored still yields a SettingsMap;
 * parameters are non-null by default, and only user settings can be deleted, keyed by owner name.
 */
package ch.schiller.persistence.spi;

import ch.schiller.settings.model.SettingsMap;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Declares methods to load/store settings for different scopes (global,
 * device-specific, user-specific)
 *
 */
@ParametersAreNonnullByDefault
public interface ISettingsService {

    void storeGlobalSettings(SettingsMap settings);

    void storeDeviceSettings(SettingsMap settings, String macAddress);

    void storeUserSettings(SettingsMap settings, String name);

    @Nonnull
    SettingsMap loadGlobalSettings();

    @Nonnull
    SettingsMap loadDeviceSettings(String macAddress);

    @Nonnull
    SettingsMap loadUserSettings(String name);

    void deleteUserSettings(String ownerName);
}
