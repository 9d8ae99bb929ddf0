/*
 * Empties every listed entity table of the local database in one transaction and then clears the
 * second-level caches.
 */
package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

public class DatabaseClearService extends AbstractDatabaseService {

    public void clearLocalDatabase() {
        EntityManager entityManager = createEntityManager();
        try {
            // A single transaction means either every table is cleared or, after a rollback, none
            // is.
            entityManager.getTransaction().begin();

            // Bulk JPQL deletes skip cascades and the persistence context, so every entity type is
            // deleted explicitly. This sequence decides which rows go before the rows they may
            // refer to.
            entityManager.createQuery("delete from UserDepartment").executeUpdate();
            entityManager.createQuery("delete from UserRole").executeUpdate();
            entityManager.createQuery("delete from User").executeUpdate();
            entityManager.createQuery("delete from Permission").executeUpdate();
            entityManager.createQuery("delete from Role").executeUpdate();
            entityManager.createQuery("delete from AuditMessage").executeUpdate();
            entityManager.createQuery("delete from Department").executeUpdate();
            entityManager.createQuery("delete from Institute").executeUpdate();
            entityManager.createQuery("delete from Interpretation").executeUpdate();
            entityManager.createQuery("delete from Medication").executeUpdate();
            entityManager.createQuery("delete from RecordingFile").executeUpdate();
            entityManager.createQuery("delete from Recording").executeUpdate();
            entityManager.createQuery("delete from WorkItem").executeUpdate();
            entityManager.createQuery("delete from Visit").executeUpdate();
            entityManager.createQuery("delete from Patient").executeUpdate();
            entityManager.createQuery("delete from TextBlockRef").executeUpdate();
            entityManager.createQuery("delete from TextBlockDocument").executeUpdate();
            entityManager.createQuery("delete from SettingsEntity").executeUpdate();

            entityManager.getTransaction().commit();
        } catch (PersistenceException ex) {
            // The module's own PersistenceException keeps its message, and only other failures get
            // the generic text.
            rollbackAndRethrow(entityManager, ex.getMessage(), ex);
        } catch (Exception ex) {
            rollbackAndRethrow(entityManager, "Error while clearing local database", ex);
        } finally {
            entityManager.close();
            // Bulk deletes do not touch the second-level cache, so cached entities would outlive
            // their rows. Every registered factory is evicted, even when the clear failed.
            for (EntityManagerFactory entityManagerFactory : ServiceLookup.lookupAll(EntityManagerFactory.class)) {
                entityManagerFactory.getCache().evictAll();
            }
        }
    }
}
