/*
 * Base for the JPA-backed services: each reports itself as a local service, opens entity managers
 * from the looked-up factory, and turns failures into the module's PersistenceException after
 * rolling back any open transaction.
 */
package ch.schiller.persistence.database.jpa;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.commons.service.ISchillerService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.RollbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDatabaseService implements ISchillerService {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractDatabaseService.class);

    @Override
    public EServiceType getServiceType() {
        // Every subclass inherits this, so all of them register as local rather than remote
        // services.
        return EServiceType.Local;
    }

    protected final EntityManager createEntityManager() {
        // Each call opens a new entity manager, and the caller must close it.
        return ServiceLookup.lookup(EntityManagerFactory.class).createEntityManager();
    }

    /**
     * Always ends by throwing, so callers reach no code after it. The original exception becomes
     * the cause.
     */
    protected final void rollbackAndRethrow(EntityManager em, String message, Exception emException) {
        // A RollbackException from commit means the transaction has already been rolled back.
        // Otherwise an active transaction is rolled back here.
        if (!(emException instanceof RollbackException) && em.getTransaction() != null && em.getTransaction().isActive()) {
            try {
                em.getTransaction().rollback();
            } catch (RuntimeException rollbackException) {
                // A failed rollback is only logged, so the wrapped original failure is still the
                // one that is thrown.
                LOG.error("The transaction cannot be rollbacked due to an exception!", rollbackException);
            }
        }
        throw new PersistenceException(message, emException);
    }
}
