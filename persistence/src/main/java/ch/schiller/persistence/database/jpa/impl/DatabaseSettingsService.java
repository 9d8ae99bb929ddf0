package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.spi.ISettingsService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.persistence.spi.exceptions.SettingsException;
import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.SettingsEntity;
import ch.schiller.settings.model.SettingsMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of settings service which integrates a database layer to store/retrieve settings.
 */
public class DatabaseSettingsService extends AbstractDatabaseService implements ISettingsService {

    /**
     * Initial (invalid) version number of settings data.
     */
    private static final long INVALID_VERSION_NUMBER = -1L;

    /**
     * The log object for this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DatabaseSettingsService.class);

    /**
     * The database column name for the application ID.
     */
    private static final String COL_APPLICATION_ID = "applicationId";

    /**
     * The database column name for the owner name.
     */
    private static final String COL_OWNER_NAME = "ownerName";

    /**
     * The database column name for the owner type.
     */
    private static final String COL_OWNER_TYPE = "ownerType";

    /**
     * The database column name for the settings key.
     */
    private static final String COL_SETTINGS_KEY = "settingKey";

    /**
     * The identifier for the current application.
     */
    private String applicationId;

    @Override
    public void storeGlobalSettings(final SettingsMap settingsMap) {
        // Returns -1 when no "version" row exists, when it is not a number, or when the lookup
        // fails. Any incoming version of 0 or more then overwrites the stored settings.
        final long localVersionNumber = loadSettingsVersion(null, ESettingLevel.GLOBAL);
        // Only a strictly newer version is stored. With 5 stored, an incoming 5 is skipped and an
        // incoming 6 replaces the whole set.
        if (this.isUpdateNecessary(settingsMap.getVersion(), localVersionNumber)) {
            try {
                // A PersistenceException from storeSettings ends up wrapped in this
                // SettingsException.
                this.storeSettings(settingsMap, null, ESettingLevel.GLOBAL);
            } catch (final Exception ex) {
                throw new SettingsException("Unable to store general settings locally", ex);
            }
        }
    }

    @Override
    public void storeDeviceSettings(final SettingsMap settingsMap, final String hostName) {
        final long localVersionNumber = loadSettingsVersion(hostName, ESettingLevel.DEVICE);
        if (this.isUpdateNecessary(settingsMap.getVersion(), localVersionNumber)) {
            try {
                this.storeSettings(settingsMap, hostName, ESettingLevel.DEVICE);
            } catch (final Exception ex) {
                throw new SettingsException("Unable to store device settings locally", ex);
            }
        }
    }

    @Override
    public void storeUserSettings(final SettingsMap settingsMap, final String ownerName) {
        //Update local information if necessary
        final long localVersionNumber = this.loadSettingsVersion(ownerName, ESettingLevel.USER);
        if (this.isUpdateNecessary(settingsMap.getVersion(), localVersionNumber)) {
            try {
                this.storeSettings(settingsMap, ownerName, ESettingLevel.USER);
            } catch (final Exception ex) {
                throw new SettingsException("Unable to store user settings for " + ownerName + " locally", ex);
            }
        }
    }

    /**
     * Deletes this application's user settings of this owner name; device settings of a host with
     * the same name stay.
     */
    @Override
    public void deleteUserSettings(final String ownerName) {
        final EntityManager em = this.createEntityManager();
        em.getTransaction().begin();
        try {
            final CriteriaBuilder builder = em.getCriteriaBuilder();

            final CriteriaDelete<SettingsEntity> delete = builder.createCriteriaDelete(SettingsEntity.class);
            final Root<SettingsEntity> settingsEntityRoot = delete.from(SettingsEntity.class);

            delete.where(builder.equal(settingsEntityRoot.get(COL_APPLICATION_ID), this.getApplicationId()),
                    builder.equal(settingsEntityRoot.get(COL_OWNER_NAME), ownerName),
                    builder.equal(settingsEntityRoot.get(COL_OWNER_TYPE), ESettingLevel.USER));

            em.createQuery(delete).executeUpdate();

            em.getTransaction().commit();
        } catch (final Exception ex) {
            // Rolls back on any failure, so either all matching rows are removed or none are.
            em.getTransaction().rollback();

            throw new PersistenceException(ex);
        } finally {
            em.close();
        }
    }

    @Override
    public SettingsMap loadGlobalSettings() {
        // A null owner name selects rows whose owner name column is NULL.
        return this.loadSettings(null, ESettingLevel.GLOBAL);
    }

    @Override
    public SettingsMap loadDeviceSettings(final String hostName) {
        return this.loadSettings(hostName, ESettingLevel.DEVICE);
    }

    @Override
    public SettingsMap loadUserSettings(final String ownerName) {
        return this.loadSettings(ownerName, ESettingLevel.USER);
    }


    /**
     * Stores the settings values from a given properties instance into the local database.
     *
     * @param settingsMap The settings map which contains the settings.
     * @param ownerName   The owner name of settings.
     * @param ownerType   The owner type of settings.
     */
    public synchronized void storeSettings(final SettingsMap settingsMap,
                                           final String ownerName,
                                           final ESettingLevel ownerType) {
        final Properties properties = settingsMap.toProperties();
        // The keys to delete are read through a separate entity manager before the transaction
        // starts. This runs while the lock on this instance is already held, which works because
        // Java monitors are reentrant.
        final List<String> removedKeys = this.getRemovedSettingsKeys(properties, ownerName, ownerType);

        final EntityManager em = this.createEntityManager();
        em.getTransaction().begin();

        try {
            // add or update row
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                // Each lookup uses the same entity manager as the writes, so the entities it
                // returns are managed. Value changes are then written on commit without a merge.
                SettingsEntity settingsEntity = this.loadSettingsEntity(em, ownerName, ownerType, entry.getKey().toString());

                // add entity if it is new
                if ((settingsEntity == null)
                        && (entry.getValue() != null)) {
                    // New rows are tagged with this application's ID so that the lookups, which
                    // filter on it, find them later.
                    em.persist(new SettingsEntity(this.getApplicationId(), ownerName, ownerType, entry.getKey().toString(), entry.getValue().toString()));
                } else if (entry.getValue() == null) {
                    //remove settings if value is null
                    em.remove(settingsEntity);
                } else {
                    // the setting already exists, only update the row content
                    settingsEntity.setSettingValue(entry.getValue().toString());
                }
            }

            // remove rows
            for (final String settingKey : removedKeys) {
                // Each key is looked up again and skipped if it is already gone, so a key that
                // vanished since the read is not an error.
                final SettingsEntity settingsEntity = this.loadSettingsEntity(em, ownerName, ownerType, settingKey);

                if (settingsEntity != null) {
                    em.remove(settingsEntity);
                }
            }

            em.getTransaction().commit();
        } catch (final Exception ex) {
            // Any failure, including a non-unique key, rolls back all additions, updates and
            // deletions together.
            em.getTransaction().rollback();

            throw new PersistenceException(ex);
        } finally {
            em.close();
        }
    }

    /**
     * Creates a list of removed settings keys.
     *
     * @param newProperties The new properties.
     * @param ownerName     The owner name of settings.
     * @param ownerType     The owner type of settings.
     * @return The list of settings keys which where removed.
     */
    private List<String> getRemovedSettingsKeys(final Properties newProperties, final String ownerName, final ESettingLevel ownerType) {
        final List<String> removedKeys = new ArrayList<>();
        final Properties propertiesOnDatabase = this.loadProperties(ownerName, ownerType);

        for (final Object settingsKey : propertiesOnDatabase.keySet()) {
            if (!newProperties.containsKey(settingsKey)) {
                removedKeys.add(settingsKey.toString());
            }
        }

        return removedKeys;
    }

    /**
     * Loads exactly one {@link SettingsEntity} instance by using an existing {@link EntityManager} for querying the data.
     *
     * @param em         The {@link EntityManager} to use for querying the database.
     * @param ownerName  The owner name to use for query.
     * @param ownerType  The owner type to use for query.
     * @param settingKey The settings key to load the settings entity for.
     * @return The found entity instance.
     * @throws SettingsException If an invalid number of entities were found during search.
     */
    private SettingsEntity loadSettingsEntity(final EntityManager em,
                                              final String ownerName,
                                              final ESettingLevel ownerType,
                                              final String settingKey) {
        final CriteriaBuilder cBuilder = em.getCriteriaBuilder();

        //Create a query with the result type of the expected entity
        final CriteriaQuery<SettingsEntity> cQuery = cBuilder.createQuery(SettingsEntity.class);
        final Root<SettingsEntity> settingsEntityRoot = cQuery.from(SettingsEntity.class);

        //Define predicates.
        final List<Predicate> predicates = new ArrayList<>();
        predicates.add(cBuilder.equal(settingsEntityRoot.get(COL_APPLICATION_ID), this.getApplicationId()));

        // SQL equality never matches NULL, so a missing owner name needs IS NULL to find global
        // rows.
        if (ownerName != null) {
            predicates.add(cBuilder.equal(settingsEntityRoot.get(COL_OWNER_NAME), ownerName));
        } else {
            predicates.add(cBuilder.isNull(settingsEntityRoot.get(COL_OWNER_NAME)));
        }

        predicates.add(cBuilder.equal(settingsEntityRoot.get(COL_OWNER_TYPE), ownerType));
        predicates.add(cBuilder.equal(settingsEntityRoot.get(COL_SETTINGS_KEY), settingKey));

        //Apply predicates to query
        cQuery.select(settingsEntityRoot).where(cBuilder.and(predicates.toArray(new Predicate[predicates.size()])));

        final List<SettingsEntity> settingsEntities = em.createQuery(cQuery).getResultList();
        // Two rows for one key break the key, owner and application uniqueness that storeSettings
        // relies on. They are reported rather than picking one of them.
        if (settingsEntities.size() > 1) {
            throw new SettingsException("Property is not unique: " + settingKey);
        }

        // Null means the key is not stored yet, which storeSettings treats as an insert.
        return (settingsEntities.isEmpty() ? null : settingsEntities.get(0));
    }

    /**
     * Loads the settings content as {@link Properties}.
     *
     * @param ownerName The name of the owner of the settings.
     * @param ownerType The type of owner to load the settings for.
     * @return The {@link Properties} instance filled with settings values.
     */
    public synchronized Properties loadProperties(final String ownerName, final ESettingLevel ownerType) {
        final EntityManager em = this.createEntityManager();
        final Properties properties = new Properties();

        try {
            final CriteriaBuilder cBuilder = em.getCriteriaBuilder();

            final CriteriaQuery<SettingsEntity> cQuery = cBuilder.createQuery(SettingsEntity.class);
            final Root<SettingsEntity> settingsEntityRoot = cQuery.from(SettingsEntity.class);

            final List<Predicate> predicates = new ArrayList<>();
            predicates.add(cBuilder.equal(settingsEntityRoot.get(COL_APPLICATION_ID), this.getApplicationId()));
            predicates.add(ownerName == null ? cBuilder.isNull(settingsEntityRoot.get(COL_OWNER_NAME)) : cBuilder.equal(settingsEntityRoot.get(COL_OWNER_NAME), ownerName));
            predicates.add(cBuilder.equal(settingsEntityRoot.get(COL_OWNER_TYPE), ownerType));

            cQuery.select(settingsEntityRoot).where(cBuilder.and(predicates.toArray(new Predicate[predicates.size()])));

            final List<SettingsEntity> settingsEntities = em.createQuery(cQuery).getResultList();
            for (SettingsEntity settingsEntity : settingsEntities) {
                properties.setProperty(settingsEntity.getSettingKey(), settingsEntity.getSettingValue());
            }
        } finally {
            em.close();
        }

        return properties;
    }

    /**
     * Loads settings as {@link SettingsMap} which have to be loaded for a specific scope.
     *
     * @param ownerName The owner name to load owner specific settings.
     * @param ownerType The type of settings to load.
     * @return A map with all settings.
     */
    private SettingsMap loadSettings(final String ownerName, final ESettingLevel ownerType) {
        // Any failure is logged and gives an empty map rather than an exception, so callers cannot
        // tell "nothing stored" from "load failed".
        SettingsMap loadedSettings = new SettingsMap();
        try {
            //Try to load all properties from database
            final Properties loadedProperties = this.loadProperties(ownerName, ownerType);

            //Fill settings map from properties
            loadedSettings.fillFromProperties(loadedProperties);
        } catch (final Exception ex) {
            LOG.error("Unable to load settings from database.", ex);
        }

        return loadedSettings;
    }

    /**
     * Load the version number of cached data.
     *
     * @param ownerName The owner name to use for loading the version number.
     * @param ownerType The owner type to use for loading the data.
     * @return The version number of the cached configuration data.
     */
    private synchronized long loadSettingsVersion(final String ownerName, final ESettingLevel ownerType) {
        final EntityManager em = this.createEntityManager();
        long versionNumber = INVALID_VERSION_NUMBER;

        try {
            final CriteriaBuilder cBuilder = em.getCriteriaBuilder();

            final CriteriaQuery<SettingsEntity> cQuery = cBuilder.createQuery(SettingsEntity.class);
            final Root<SettingsEntity> settingsEntityRoot = cQuery.from(SettingsEntity.class);

            final List<Predicate> predicates = new ArrayList<>();
            predicates.add(cBuilder.equal(settingsEntityRoot.get(COL_APPLICATION_ID), this.getApplicationId()));
            if (ownerName == null) {
                predicates.add(cBuilder.isNull(settingsEntityRoot.get(COL_OWNER_NAME)));
            } else {
                predicates.add(cBuilder.equal(settingsEntityRoot.get(COL_OWNER_NAME), ownerName));
            }

            predicates.add(cBuilder.equal(settingsEntityRoot.get(COL_OWNER_TYPE), ownerType));
            predicates.add(cBuilder.equal(settingsEntityRoot.get(COL_SETTINGS_KEY), "version"));

            cQuery.select(settingsEntityRoot).where(cBuilder.and(predicates.toArray(new Predicate[predicates.size()])));
            // getSingleResult throws on zero rows, handled below as "not set". More than one row
            // lands in the generic handler and also yields -1.
            SettingsEntity versionSetting = em.createQuery(cQuery).getSingleResult();
            versionNumber = Long.parseLong(versionSetting.getSettingValue());
        } catch (final NoResultException nrex) {
            //Value is not set
        } catch (final Exception ex) {
            LOG.error("Error while fetching settings version", ex);
        } finally {
            em.close();
        }

        return versionNumber;
    }

    /**
     * Checks if an update of the local storage is necessary or not.
     *
     * @param newVersion      The new version to perform check.
     * @param existingVersion The existing version number from database or SettingsMap.
     * @return If true then update of new settings is necessary.
     */
    private boolean isUpdateNecessary(final long newVersion, final long existingVersion) {
        return (newVersion > existingVersion);
    }

    /**
     * Load if necessary the application ID.
     *
     * @return The application ID to use in service.
     */
    private String getApplicationId() {
        // Looked up once and cached on this instance, then reused for every query.
        if (this.applicationId == null) {
            this.applicationId = ServiceLookup.lookup(IDeviceInfo.class).getApplicationId();
        }

        return this.applicationId;
    }
}
