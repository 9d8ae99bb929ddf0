package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.database.querybuilder.JPAQueryBuilder;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.exceptions.PersistenceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * JPA based database service for work items.
 */
public final class DatabaseWorkItemService extends AbstractDatabaseService implements IWorkItemService {

    /**
     * Always filters by state. Also filters by device only when pDeviceId has non-whitespace
     * content. pMaxRecordCount null means no row limit.
     */
    @Override
    public List<WorkItem> getAllWorkItems(final String pDeviceId, final EWorkItemState pState,
            final Integer pMaxRecordCount) {
        final EntityManager em = createEntityManager();
        List<WorkItem> workitemList = null;
        try {
            final CriteriaBuilder cBuilder = em.getCriteriaBuilder();

            final CriteriaQuery<WorkItem> cQuery = cBuilder.createQuery(WorkItem.class);
            final Root<WorkItem> root = cQuery.from(WorkItem.class);
            cQuery.select(root);
            // A null, empty or whitespace-only device id selects work items from every device.
            if (pDeviceId != null && !pDeviceId.trim().isEmpty()) {
                cQuery.where(cBuilder.equal(root.get("deviceId"), pDeviceId),
                        cBuilder.equal(root.get("state"), pState));
            } else {
                cQuery.where(cBuilder.equal(root.get("state"), pState));
            }

            final TypedQuery<WorkItem> query = em.createQuery(cQuery);
            if (pMaxRecordCount != null) {
                query.setMaxResults(pMaxRecordCount);
            }
            workitemList = query.getResultList();
        } catch (final Exception ex) {
            rollbackAndRethrow(em, "Error while fetching workitems", ex);
        } finally {
            em.close();
        }
        return workitemList;
    }

    @Override
    public void storeWorkItemFull(final WorkItem workitem) {
        // Both checks run before an entity manager is opened, so a work item without a visit or
        // patient fails without touching the database.
        Objects.requireNonNull(workitem.getVisit(), "visit");
        Objects.requireNonNull(workitem.getVisit().getPatient(), "patient");
        final EntityManager em = createEntityManager();
        try {
            // starting the transaction manually here
            em.getTransaction().begin();

            // first store the patient in the database
            // with an empty visits list
            final Visit visit = workitem.getVisit().clone();
            // to avoid duplicating recordings in database
            visit.setRecordings(new HashSet<>());

            // The visit and patient are cloned and their collections emptied, so the caller's
            // object graph is not merged with its recordings or visits.
            final Patient patient = workitem.getVisit().getPatient().clone();
            // too avoid duplicating visits in the patient table
            patient.setVisits(new HashSet<>());

            // Looking the patient up by id decides between insert and update. On update, the
            // stored visits set is put back on the copy so the merge does not replace it with the
            // empty set.
            Patient managedPatient = em.find(Patient.class, patient.getId());
            if (managedPatient == null) {
                // Only this branch keeps the merge result. In the other branch, the merge copies
                // state onto the already managed instance returned by find.
                managedPatient = em.merge(patient);
            } else {
                // retaining information to not overwrite it anyway
                patient.setVisits(managedPatient.getVisits());
                em.merge(patient);
            }

            // The visit must point at the managed patient in this persistence context, not at the
            // clone.
            visit.setPatient(managedPatient);
            // Same insert-or-update rule as the patient. Existing recordings are kept on update.
            Visit managedVisit = em.find(Visit.class, visit.getId());
            if (managedVisit == null) {
                managedVisit = em.merge(visit);
            } else {
                // retain information to not overwrite...
                visit.setRecordings(managedVisit.getRecordings());
                em.merge(visit);
            }

            // This changes the caller's work item: its visit becomes the managed visit, which is
            // detached once the entity manager closes.
            workitem.setVisit(managedVisit);

            // the returned managed workitem is not used here
            em.merge(workitem);

            em.getTransaction().commit();
        } catch (final Exception ex) {
            rollbackAndRethrow(em, "Error while inserting WorkItem into database", ex);
        } finally {
            em.close();
        }
    }

    /**
     * Unlike storeWorkItemFull, neither patient nor visit is written. The visit must already
     * exist, otherwise the work item is not stored. The merged copy is returned; the argument
     * itself stays unmanaged but gets the managed visit.
     */
    @Override
    public WorkItem storeWorkItem(final WorkItem workitem) {
        Objects.requireNonNull(workitem.getVisit(), "visit");
        Objects.requireNonNull(workitem.getVisit().getPatient(), "patient");
        final EntityManager em = createEntityManager();
        try {
            em.getTransaction().begin();

            // Bundling the visit-uuid with the workitem when creating
            final Visit managedVisit = em.find(Visit.class, workitem.getVisit().getId());
            if (managedVisit == null) {
                // Thrown inside the try block, so it also goes through rollbackAndRethrow.
                throw new PersistenceException("Visit " + workitem.getVisit().getId() + " cannot be found");
            }
            workitem.setVisit(managedVisit);

            final WorkItem managedWorkitem = em.merge(workitem);
            em.getTransaction().commit();
            return managedWorkitem;

        } catch (final Exception ex) {
            rollbackAndRethrow(em, "Error while inserting WorkItem into database", ex);
            // Reached only if rollbackAndRethrow returns normally.
            return null;
        } finally {
            em.close();
        }
    }

    /**
     * Update a stored workitem when its content changes (e.g. recording name, but not the filename!
     *
     * @param workitem The workitem to persist
     */
    @Override
    public void updateWorkItem(final WorkItem workitem) {
        // Same visit rules as storeWorkItem, but the merged copy is not returned.
        Objects.requireNonNull(workitem.getVisit(), "visit");
        Objects.requireNonNull(workitem.getVisit().getPatient(), "patient");
        final EntityManager em = createEntityManager();
        try {
            em.getTransaction().begin();

            // Bundling the visit-uuid with the workitem when creating
            final Visit managedVisit = em.find(Visit.class, workitem.getVisit().getId());
            if (managedVisit == null) {
                throw new PersistenceException("Visit " + workitem.getVisit().getId() + " cannot be found");
            }
            workitem.setVisit(managedVisit);

            em.merge(workitem);
            em.getTransaction().commit();
        } catch (final Exception ex) {
            rollbackAndRethrow(em, "Error while updating WorkItem in database", ex);
        } finally {
            em.close();
        }
    }

    /**
     * Update the state of a workitem.
     *
     * @param pDeviceId
     *            The identifier of the device that we get this update from
     * @param pJobId
     *            The jobid for which this update is intended
     * @param pState
     *            The new state of the workitem
     */
    @Override
    public void updateWorkItemState(final String pDeviceId, final Long pJobId, final EWorkItemState pState) {
        // The work item is looked up by job id alone. An unknown job id commits an empty
        // transaction.
        final EntityManager em = createEntityManager();
        try {
            em.getTransaction().begin();
            updateWorkItemStateNoTrans(em, pJobId, pState);
            em.getTransaction().commit();
        } catch (final Exception ex) {
            rollbackAndRethrow(em, "Unable to update workitem", ex);
        } finally {
            em.close();
        }
    }

    /**
     * Delete the workitem.
     *
     * @param workitem
     *            The workitem to delete
     */
    @Override
    public void deleteWorkItem(final WorkItem workitem) {
        // Looks the row up again by job id, so a detached instance can be passed. If no row
        // exists, nothing is removed.
        final EntityManager em = createEntityManager();
        try {
            em.getTransaction().begin();
            deleteWorkItemNoTrans(em, workitem);
            em.getTransaction().commit();
        } catch (final Exception ex) {
            rollbackAndRethrow(em, "Unable to delete workitem", ex);
        } finally {
            em.close();
        }
    }

    /**
     * Never returns null. Results are copied into a new ArrayList. With no results, the immutable
     * empty list is returned.
     */
    @Override
    public List<WorkItem> getWorkItemList(final Query<WorkItem> query) {
        final EntityManager entityManager = createEntityManager();

        List<WorkItem> result = Collections.emptyList();
        try {
            final TypedQuery<WorkItem> typedQuery = JPAQueryBuilder.createTypedQuery(entityManager, query);
            final List<WorkItem> queryResult = typedQuery.getResultList();
            if (queryResult != null) {
                result = new ArrayList<>(queryResult);
            }
        } catch (final NoResultException notUsed) {
            // if no result was found for the query just return the empty list
        } catch (final Exception ex) {
            throw new PersistenceException("Unable to execute transaction due to an exception: " + query, ex);
        } finally {
            entityManager.close();
        }

        return result;
    }

    /**
     * The database counts the matching work items; paging and result fields play no part.
     */
    @Override
    public long getNumberOfObjects(final Query<WorkItem> query) {
        final EntityManager entityManager = createEntityManager();
        try {
            return JPAQueryBuilder.getRowCount(entityManager, query);
        } catch (final NoResultException notUsed) {
            // if no result was found for the query just return zero
        } catch (final Exception ex) {
            throw new PersistenceException("Unable to execute transaction due to an exception: " + query, ex);
        } finally {
            entityManager.close();
        }

        return 0L;
    }

    /**
     * Returns null when no work item has this job id.
     */
    @Override
    public WorkItem getWorkItemByJobId(final Long jobId) {
        WorkItem item = null;
        final EntityManager em = createEntityManager();
        try {
            item = em.find(WorkItem.class, jobId);
        } catch (final Exception ex) {
            rollbackAndRethrow(em, "Unable to find workitem", ex);
        } finally {
            em.close();
        }
        return item;
    }

    /**
     * More than one match makes getSingleResult throw, which is wrapped in a PersistenceException.
     * No match returns null.
     */
    @Override
    public WorkItem getWorkItemByOrderId(final String pOrderId) {
        final EntityManager em = createEntityManager();
        WorkItem workitem = null;
        try {
            final CriteriaBuilder cBuilder = em.getCriteriaBuilder();
            final CriteriaQuery<WorkItem> cQuery = cBuilder.createQuery(WorkItem.class);
            final Root<WorkItem> root = cQuery.from(WorkItem.class);
            cQuery.select(root).where(cBuilder.equal(root.get("orderId"), pOrderId));
            // just expect exactly one result to be returned
            workitem = em.createQuery(cQuery).getSingleResult();
        } catch (final NoResultException notUsed) {
            // if no result was found for the string just return null
        } catch (final Exception ex) {
            throw new PersistenceException("Unable to execute transaction due to an exception: " + pOrderId, ex);
        } finally {
            em.close();
        }

        return workitem;
    }

    /**
     * Returns all workitem objects associated with the given visit uuid.
     */
    List<WorkItem> getWorkItemsByVisitUUID(final String pVisitUuid) {
        final EntityManager em = createEntityManager();
        final CriteriaBuilder cBuilder = em.getCriteriaBuilder();
        final CriteriaQuery<WorkItem> cQuery = cBuilder.createQuery(WorkItem.class);
        final Root<WorkItem> workItemRoot = cQuery.from(WorkItem.class);

        final Join<Object, Object> visitJoin = workItemRoot.join("visit");
        final Predicate predVisitUid = cBuilder.equal(visitJoin.get("id"), pVisitUuid);

        cQuery.select(workItemRoot).where(predVisitUid);

        try {
            return em.createQuery(cQuery).getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * Update the state of a workitem, no transaction is manually start or stopped.
     *
     * @param pEntityManager
     *            The EM
     * @param pJobId
     *            The jobid of the workitem to update
     * @param pState
     *            The new state of the workitem
     */
    void updateWorkItemStateNoTrans(final EntityManager pEntityManager, final Long pJobId, final EWorkItemState pState) {
        // No merge is needed because the found entity is managed. The caller's commit writes the
        // state. A missing job id is silently ignored.
        final WorkItem item = pEntityManager.find(WorkItem.class, pJobId);
        if (item != null) {
            item.setState(pState);
        }
    }

    /**
     * Delete the workitem, no transaction is manually started or committed.
     *
     * @param pEntityManager
     *            The EM
     * @param pWorkitem
     *            The workitem to delete
     */
    void deleteWorkItemNoTrans(final EntityManager pEntityManager, final WorkItem pWorkitem) {
        // Only the job id of the argument is used.
        final WorkItem workitemToDelete = pEntityManager.find(WorkItem.class, pWorkitem.getJobId());
        if (workitemToDelete != null) {
            pEntityManager.remove(workitemToDelete);
        }
    }

}
