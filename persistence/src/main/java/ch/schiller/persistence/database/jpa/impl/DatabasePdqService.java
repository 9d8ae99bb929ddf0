/*
 * Patient and visit lookups for demographic queries, each run as a named JPA query on its own
 * entity manager. A missing match is returned as null, and any other failure, including several
 * matches, becomes a PersistenceException.
 */
package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.spi.IPdqService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;

import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

public final class DatabasePdqService extends AbstractDatabaseService implements IPdqService {

    @Override
    public Patient executePDQByPatientID(String patientId) {
        Objects.requireNonNull(patientId, "patientId");
        EntityManager entityManager = createEntityManager();
        try {
            // Uses the same named query as the patient service's lookup by patient id, so both
            // return the same patient.
            TypedQuery<Patient> query = entityManager.createNamedQuery("Patient.findByPatientId", Patient.class);
            query.setParameter("patientId", patientId);
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        } catch (Exception ex) {
            throw new PersistenceException("Error while searching for patient by patientId: " + patientId, ex);
        } finally {
            entityManager.close();
        }
    }

    @Override
    public Visit executePDQByVisitID(String visitId) {
        Objects.requireNonNull(visitId, "visitId");
        EntityManager entityManager = createEntityManager();
        try {
            TypedQuery<Visit> query = entityManager.createNamedQuery("Visit.getVisitByVisitId", Visit.class);
            query.setParameter("visitId", visitId);
            // Needs at most one visit with this id. With several, getSingleResult fails, and that
            // failure is wrapped below.
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        } catch (Exception ex) {
            throw new PersistenceException("Unable to execute transaction due to an exception: " + visitId, ex);
        } finally {
            entityManager.close();
        }
    }
}
