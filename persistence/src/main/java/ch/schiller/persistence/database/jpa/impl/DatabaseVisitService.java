/*
 * Stores, updates, looks up and deletes visits, opening a fresh entity manager for each call and
 * closing it before returning. Each write runs in its own transaction, and any failure is handed
 * to rollbackAndRethrow. Writes keep recordings out of the visit row: storing merges a clone with
 * an empty recording set and attaches it to the already stored patient, while updating puts the
 * stored patient and recordings onto the clone. Deletion goes through deleteVisitNoTrans, which
 * relies on a transaction opened by its caller and removes the visit's recordings and work items
 * before the visit itself.
 */
package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.commons.Strings;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * Database access to the visit database table.
 */
public final class DatabaseVisitService extends AbstractDatabaseService implements IVisitService {

	/**
	 * Used by deleteVisitNoTrans, which hands each recording removal to it inside the caller's
	 * entity manager.
	 */
	private final DatabaseRecordingService recordingService = new DatabaseRecordingService();

	@Override
	public Visit storeVisit(final Visit visit) {
		Objects.requireNonNull(visit, "visit");

		final EntityManager entityManager = this.createEntityManager();
		try {
			entityManager.getTransaction().begin();

			// fetch the managed patient, the stripped visit is added to it below
			final Patient managedPatient = entityManager.find(Patient.class, visit.getPatient().getId());

			// A visit can only be stored for a patient that already exists. This exception is
			// thrown inside the try block, so it reaches rollbackAndRethrow together with the open
			// transaction.
			if (managedPatient == null) {
				throw new PersistenceException("Patient for visit " + visit.getId() + " cannot be found");
			}

			// do not persist recordings to the database
			final Visit strippedVisit = visit.clone();

			// Remove all recordings and only persists the visit
			strippedVisit.setRecordings(new HashSet<>());

			final Visit managedVisit = entityManager.merge(strippedVisit);
			managedPatient.addVisit(managedVisit);

			entityManager.getTransaction().commit();
		} catch (final Exception ex) {
			this.rollbackAndRethrow(entityManager, "Error while storing visit", ex);
		} finally {
			entityManager.close();
		}

		// Returns the caller's object rather than the managed copy from merge, so the result still
		// carries the recordings that were kept out of the database.
		return visit;
	}

	@Override
	public void updateVisit(final Visit visit) {
		Objects.requireNonNull(visit, "visit");

		final EntityManager entityManager = this.createEntityManager();
		try {
			entityManager.getTransaction().begin();

			Visit managedVisit = entityManager.find(Visit.class, visit.getId());
			if (managedVisit == null) {
				throw new PersistenceException("Visit does not exist on database: " + visit.getId());
			}

			// keep the stored patient and recordings, only the visit itself is updated
			final Visit strippedVisit = visit.clone();
			// Any patient or recordings set on the argument are dropped; for example, a recording
			// the caller added to the visit is not saved by this call.
			strippedVisit.setPatient(managedVisit.getPatient());
			strippedVisit.setRecordings(managedVisit.getRecordings());

			entityManager.merge(strippedVisit);

			entityManager.getTransaction().commit();
		} catch (final Exception ex) {
			this.rollbackAndRethrow(entityManager, "Error while updating visit", ex);
		} finally {
			entityManager.close();
		}
	}

	@Override
	public Visit getVisitByUID(final String visitUID) {
		Objects.requireNonNull(visitUID, "visitUID");

		final EntityManager entityManager = this.createEntityManager();

		try {
			// Looks the visit up by primary key: find returns null when no row matches. The entity
			// is detached once the manager is closed below.
			return entityManager.find(Visit.class, visitUID);
		} finally {
			entityManager.close();
		}
	}

	@Override
	public Visit getVisitByVisitId(final String visitId) {
		if (Strings.isBlank(visitId)) {
			throw new IllegalArgumentException(
				"Loading a visit by empty ID is not allowed. Empty visits cannot be searched by only the visitID");
		}

		final EntityManager entityManager = this.createEntityManager();

		try {
			try {
				final TypedQuery<Visit> query = entityManager.createNamedQuery(
					"Visit.getVisitByVisitId", Visit.class);
				query.setParameter("visitId", visitId);

				// getSingleResult throws NoResultException when there is no match, which is mapped
				// to null. If several visits share the ID, the resulting exception is wrapped by
				// the generic catch.
				return query.getSingleResult();
			} catch (final NoResultException e) {
				return null;
			} catch (final Exception ex) {
				throw new PersistenceException("Unable to execute transaction due to an exception: " + visitId, ex);
			}
		} finally {
			entityManager.close();
		}
	}

	@Override
	public List<Visit> getVisitsByPatientUID(final String patientUUID) {
		if (Strings.isBlank(patientUUID)) {
			throw new IllegalArgumentException("Loading visits by empty patient UID is not allowed.");
		}

		final EntityManager entityManager = this.createEntityManager();

		try {
			final Patient patient = entityManager.find(Patient.class, patientUUID);
			if (patient == null) {
				return Collections.emptyList();
			}

			// The visits are copied while the manager is still open, and the copy is wrapped so
			// callers cannot modify the returned list.
			return Collections.unmodifiableList(new ArrayList<>(patient.getVisits()));
		} catch (final NoResultException ex) {
			return Collections.emptyList();
		} catch (final Exception ex) {
			throw new PersistenceException(
				"Error while searching for visits by patient UID: " + patientUUID, ex);
		} finally {
			entityManager.close();
		}
	}

	@Override
	public boolean isVisitIdUnique(final String visitID) {
		// A blank ID is never reported as unique: getVisitByVisitId throws
		// IllegalArgumentException for it.
		return this.getVisitByVisitId(visitID) == null;
	}

	/**
	 * Opens no transaction, so the caller must already have begun one on the given manager. A
	 * visit that is not in the database is skipped silently. Otherwise the visit is unlinked from
	 * its patient, its recordings and work items are removed, and the visit row goes last.
	 */
	void deleteVisitNoTrans(final EntityManager entityManager, final Visit visit) {
		final DatabaseWorkItemService workItemService = new DatabaseWorkItemService();

		final Visit managedVisit = entityManager.find(Visit.class, visit.getId());
		if (managedVisit != null) {
			if (managedVisit.getPatient() != null) {
				managedVisit.getPatient().removeVisit(managedVisit);
			}

			// The stored visit's recordings, so that those a stale argument lacks go too
			for (Recording recordingToDelete : new ArrayList<>(managedVisit.getRecordings())) {
				// A copy is iterated so that changes to the visit's recording collection during
				// deletion do not disturb the loop.
				recordingService.deleteRecordingNoTrans(entityManager, recordingToDelete);
			}

			//Delete associated worklist items
			for (WorkItem workItemToDelete : workItemService.getWorkItemsByVisitUUID(
				managedVisit.getId())) {
				workItemService.deleteWorkItemNoTrans(entityManager, workItemToDelete);
			}

			entityManager.remove(managedVisit);
		}
	}

	@Override
	public void deleteVisit(final Visit visit) {
		final EntityManager entityManager = this.createEntityManager();

		try {
			entityManager.getTransaction().begin();
			// The begin, delete and commit steps form one transaction, so nothing is committed if
			// any recording or work item removal fails.
			this.deleteVisitNoTrans(entityManager, visit);
			entityManager.getTransaction().commit();
		} catch (final Exception ex) {
			rollbackAndRethrow(entityManager, "Error while deleting visit", ex);
		} finally {
			entityManager.close();
		}
	}
}
