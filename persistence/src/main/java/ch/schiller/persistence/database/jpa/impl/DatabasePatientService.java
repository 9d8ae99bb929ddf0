/*
 * Patient persistence over JPA. Stores and updates patients without writing their visits, deletes
 * a patient together with its visits, and looks patients up by patient id, by UID or with a
 * generic criteria query. Each method opens and closes its own entity manager. Writes run in a
 * transaction and report failures through rollbackAndRethrow. Reads wrap their failures in
 * PersistenceException, except that a missing patient is returned as null. Visit removal is
 * delegated to DatabaseVisitService on the same entity manager, so it shares the patient's
 * transaction.
 */
package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.ecg.pdms.dto.v1.ResultDTO;
import ch.schiller.ecg.pdms.dto.v1.ResultListDTO;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.SimplePatient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.database.querybuilder.JPAQueryBuilder;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.exceptions.PersistenceException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

public final class DatabasePatientService extends AbstractDatabaseService implements IPatientService {

    @Override
    public Patient storePatient(Patient patient) {
        Objects.requireNonNull(patient, "patient");
        EntityManager entityManager = createEntityManager();
        try {
            entityManager.getTransaction().begin();
            // A clone with an empty visit set is persisted, so storing a patient never writes its
            // visits. The caller's object is left untouched.
            Patient strippedPatient = patient.clone();
            strippedPatient.setVisits(new HashSet<>());
            entityManager.persist(strippedPatient);
            entityManager.getTransaction().commit();
        } catch (Exception ex) {
            rollbackAndRethrow(entityManager, "Error while storing patient", ex);
        } finally {
            entityManager.close();
        }
        // The argument is returned as passed, not the clone that was persisted.
        return patient;
    }

    @Override
    public void updatePatient(Patient patient) {
        Objects.requireNonNull(patient, "patient");
        EntityManager entityManager = createEntityManager();
        try {
            // The lookup runs before the transaction begins. A missing patient throws inside the
            // try, so it reaches the caller wrapped again as "Error while updating patient".
            Patient managedPatient = entityManager.find(Patient.class, patient.getId());
            if (managedPatient == null) {
                throw new PersistenceException("Patient does not exist on database");
            }

            entityManager.getTransaction().begin();
            // keep the visits of the stored patient
            Patient strippedPatient = patient.clone();
            // The clone takes the visits of the stored patient, so an update can neither add nor
            // drop visits.
            strippedPatient.setVisits(managedPatient.getVisits());
            entityManager.merge(strippedPatient);
            entityManager.getTransaction().commit();
        } catch (Exception ex) {
            rollbackAndRethrow(entityManager, "Error while updating patient", ex);
        } finally {
            entityManager.close();
        }
    }

    @Override
    public void deletePatient(Patient patient) {
        Objects.requireNonNull(patient, "patient");
        EntityManager entityManager = createEntityManager();
        try {
            entityManager.getTransaction().begin();

            // First delete all visits associated with this patient
            DatabaseVisitService visitService = new DatabaseVisitService();
            // The visits come from the stored patient, so visits that the argument lacks go too.
            Patient patientToDelete = entityManager.find(Patient.class, patient.getId());
            // The stored visits are copied into a list so the loop runs over a snapshot. Without a
            // stored patient, the argument's visits are deleted and no patient row is removed.
            for (Visit visitToDelete : patientToDelete != null ? new ArrayList<>(patientToDelete.getVisits()) : patient.getVisits()) {
                visitService.deleteVisitNoTrans(entityManager, visitToDelete);
            }

            // Now delete the patient
            if (patientToDelete != null) {
                entityManager.remove(patientToDelete);
            }

            entityManager.getTransaction().commit();
        } catch (Exception ex) {
            rollbackAndRethrow(entityManager, "Error while deleting patient", ex);
        } finally {
            entityManager.close();
        }
    }

    @Override
    public Patient getPatientByPatientID(String patientId) {
        Objects.requireNonNull(patientId, "patientId");
        EntityManager entityManager = createEntityManager();
        try {
            TypedQuery<Patient> findByPatientIdQuery = entityManager.createNamedQuery("Patient.findByPatientId", Patient.class);
            findByPatientIdQuery.setParameter("patientId", patientId);
            // More than one patient with this id is not a null result. getSingleResult then fails,
            // and the failure is wrapped in a PersistenceException.
            return findByPatientIdQuery.getSingleResult();
        } catch (NoResultException e) {
            return null;
        } catch (Exception ex) {
            throw new PersistenceException("Error while searching for patient by patientId: " + patientId, ex);
        } finally {
            entityManager.close();
        }
    }

    @Override
    public Patient getPatientByUID(String patientUID) {
        Objects.requireNonNull(patientUID, "patientUID");
        EntityManager entityManager = createEntityManager();
        try {
            // find returns null for an unknown UID.
            return entityManager.find(Patient.class, patientUID);
        } catch (NoResultException e) {
            return null;
        } catch (Exception ex) {
            throw new PersistenceException("Error while searching for patient by UID: " + patientUID, ex);
        } finally {
            entityManager.close();
        }
    }

    @Override
    public List<SimplePatient> getSimplePatientList(Query<Patient> query) {
        Objects.requireNonNull(query, "query");

        EntityManager entityManager = createEntityManager();
        try {
            List<Tuple> queryResult = JPAQueryBuilder.createTypedSelectionQuery(entityManager, query).getResultList();
            ResultListDTO results = new ResultListDTO();
            for (Tuple patient : queryResult) {
                ResultDTO result = new ResultDTO();
                // The tuple columns follow the order of the query's result fields. For example,
                // fields [lastName, birthDate] map tuple.get(0) to lastName and tuple.get(1) to
                // birthDate.
                for (int index = 0; index < query.getResultFields().size(); index++) {
                    Field<?> field = query.getResultFields().get(index);
                    result.setAttribute(field.getEntityType(), field.getFieldName(), patient.get(index));
                }
                // Each tuple becomes one result row, and ResultListDTO builds the SimplePatient
                // list from these rows.
                results.addResult(result);
            }
            return results.getPatientList();
        } catch (Exception ex) {
            throw new PersistenceException("Unable to execute transaction due to an exception: " + query, ex);
        } finally {
            entityManager.close();
        }
    }

    @Override
    public long getNumberOfObjects(Query<Patient> query) {
        Objects.requireNonNull(query, "query");
        EntityManager entityManager = createEntityManager();
        try {
            // The database counts the matching patients; paging and result fields play no part.
            return JPAQueryBuilder.getRowCount(entityManager, query);
        } catch (Exception ex) {
            throw new PersistenceException("Unable to execute transaction due to an exception: " + query, ex);
        } finally {
            entityManager.close();
        }
    }

    @Override
    public boolean isPatientIdUnique(String patientID) {
        // A null id throws NullPointerException. If several patients already share the id, the
        // lookup throws a PersistenceException instead of returning false.
        return (getPatientByPatientID(patientID) == null);
    }
}
