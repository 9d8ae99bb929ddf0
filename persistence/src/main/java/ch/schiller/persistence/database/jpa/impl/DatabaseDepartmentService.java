/*
 * Reads and bulk-deletes Department entities through JPA. Each method opens and closes its own
 * entity manager. Read failures are wrapped in PersistenceException directly. The delete runs in a
 * transaction and reports failures through rollbackAndRethrow.
 */
package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.usermanagement.model.Department;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public class DatabaseDepartmentService extends AbstractDatabaseService {

    /**
     * Attribute name used to match departments by primary key in the criteria delete.
     */
    private static final String COL_ID = "id";

    public Set<Department> getAllDepartments() {
        EntityManager entityManager = createEntityManager();
        try {
            CriteriaQuery<Department> departmentQuery = entityManager.getCriteriaBuilder().createQuery(Department.class);
            // Declaring the root without a where clause selects every department.
            departmentQuery.from(Department.class);
            // Results are copied into a HashSet before the manager closes, so duplicates by equals
            // collapse into one entry.
            return new HashSet<>(entityManager.createQuery(departmentQuery).getResultList());
        } catch (Exception ex) {
            throw new PersistenceException("Error while fetching list of all departments", ex);
        } finally {
            entityManager.close();
        }
    }

    @Nullable
    public Department getDepartmentByIdentifier(String departmentIdentifier) {
        EntityManager entityManager = createEntityManager();
        try {
            // The inner try turns the no-result case into null, while the outer finally still
            // closes the manager on every path.
            try {
                TypedQuery<Department> query = entityManager.createNamedQuery("Department.findByDepartmentIdent", Department.class);
                query.setParameter("departmentIdent", departmentIdentifier);
                return query.getSingleResult();
            } catch (NoResultException ignored) {
                // Ignored on purpose, return null
            } catch (Exception ex) {
                throw new PersistenceException(String.format("Error while fetching department '%s'", departmentIdentifier), ex);
            }
            return null;
        } finally {
            entityManager.close();
        }
    }

    /**
     * Runs a single bulk delete and does not load the entities. For example, departments with ids
     * 3 and 7 give "where id = 3 or id = 7".
     */
    public void deleteDepartments(Set<Department> departments) {
        EntityManager em = createEntityManager();
        try {
            em.getTransaction().begin();
            CriteriaBuilder builder = em.getCriteriaBuilder();
            CriteriaDelete<Department> delete = builder.createCriteriaDelete(Department.class);
            Root<Department> departmentEntityRoot = delete.from(Department.class);
            Set<Predicate> predicates = new HashSet<>();
            for (Department department : departments) {
                predicates.add(builder.equal(departmentEntityRoot.get(COL_ID), department.getId()));
            }
            // An empty set yields an or of zero predicates, which JPA treats as false, so nothing
            // is deleted.
            delete.where(builder.or(predicates.toArray(new Predicate[predicates.size()])));
            em.createQuery(delete).executeUpdate();

            em.getTransaction().commit();
        } catch (Exception ex) {
            rollbackAndRethrow(em, "Error while deleting roles", ex);
        } finally {
            em.close();
        }
    }
}
