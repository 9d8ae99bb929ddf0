/*
 * Stores, queries and deletes audit messages through JPA. Each method opens its own entity manager
 * and closes it in a finally block. The write methods run in their own transaction and route every
 * failure through rollbackAndRethrow, so callers only ever see PersistenceException. The read
 * method needs no transaction and wraps its failures directly.
 */
package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.database.querybuilder.JPAQueryBuilder;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.exceptions.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public final class DatabaseAuditMessageService extends AbstractDatabaseService implements IAuditMessageService {

    @Override
    public void storeAuditMessage(AuditMessage auditMessage) {
        // A null message fails here, before any entity manager is opened.
        Objects.requireNonNull(auditMessage, "auditMessage");

        EntityManager entityManager = createEntityManager();
        try {
            entityManager.getTransaction().begin();
            // Persist inserts a new row, so a message that is already stored is expected to fail
            // and the transaction is rolled back.
            entityManager.persist(auditMessage);
            entityManager.getTransaction().commit();
        } catch (Exception ex) {
            rollbackAndRethrow(entityManager, "Error while creating audit message", ex);
        } finally {
            entityManager.close();
        }
    }

    @Override
    public List<AuditMessage> getAuditMessageList(Query<AuditMessage> query) {
        Objects.requireNonNull(query, "query");

        EntityManager entityManager = createEntityManager();
        // The caller gets a fresh list that it owns. It is empty, never null, when nothing
        // matches.
        List<AuditMessage> result = new ArrayList<>();
        try {
            // The generic criteria query is translated into a JPA query on this entity manager.
            // That is why the results are copied before close.
            TypedQuery<AuditMessage> typedQuery = JPAQueryBuilder.createTypedQuery(entityManager, query);
            List<AuditMessage> queryResult = typedQuery.getResultList();
            if (queryResult != null) {
                result.addAll(queryResult);
            }
        } catch (Exception ex) {
            throw new PersistenceException("Unable to execute transaction due to an exception: " + query, ex);
        } finally {
            entityManager.close();
        }
        return result;
    }

    @Override
    public void deleteAuditMessage(AuditMessage message) {
        EntityManager entityManager = createEntityManager();
        try {
            entityManager.getTransaction().begin();
            // A null message throws here, inside the try block, so it surfaces as a
            // PersistenceException and not as a bare NullPointerException.
            AuditMessage messageToDelete = entityManager.find(AuditMessage.class, message.getId());
            // A message that is already gone is not an error, and the commit then changes nothing.
            if (messageToDelete != null) {
                entityManager.remove(messageToDelete);
            }
            entityManager.getTransaction().commit();
        } catch (Exception ex) {
            rollbackAndRethrow(entityManager, "Unable to delete AuditMessage", ex);
        } finally {
            entityManager.close();
        }
    }
}
