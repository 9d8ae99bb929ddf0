/*
 * Reads roles by name or as a whole set, makes the stored roles match a given set, and
 * bulk-deletes roles by id. storeAllRoles does its work in one transaction: it first removes
 * stored roles absent from the given set, then adds unknown roles through merge and brings each
 * role's permissions in line by removing the extra ones and persisting the new ones. deleteRoles
 * builds a single criteria delete whose where clause ORs one id test per role.
 */
package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.spi.IRoleService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.usermanagement.model.Permission;
import ch.schiller.usermanagement.model.Role;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * JPA-backed role service. Each method uses its own EntityManager and closes it in finally.
 */
public class DatabaseRoleService extends AbstractDatabaseService implements IRoleService {
    
    /**
     * Attribute name used in the deleteRoles where clause, so it must match the id attribute of
     * Role.
     */
    private static final String COL_ID = "id";
    
    @Override
    public Role getRoleByName(String name) {
		EntityManager em = createEntityManager();
        try {
            // The inner try separates an empty result, which falls through to return null, from
            // any other failure, which is wrapped; a name matching several roles makes
            // getSingleResult throw NonUniqueResultException, which is wrapped too.
            try {
                TypedQuery<Role> query = em.createNamedQuery("Role.getRoleByName", Role.class);
                query.setParameter("name", name);
                return query.getSingleResult();
            } catch (NoResultException ex) {
                // Nothing to do. This is a valid result.
            } catch (Exception ex) {
				throw new PersistenceException( String.format("Error while fetching role '%s'", name), ex);
            }
            
            return null;
        } finally {
            em.close();
        }
    }
    
    @Override
    public Set<Role> getAllRoles() {
        EntityManager em = createEntityManager();
        try {
            CriteriaQuery<Role> roleQuery = em.getCriteriaBuilder().createQuery(Role.class);
            roleQuery.from(Role.class);
            // The result is copied into a HashSet, so an empty table gives an empty set and roles
            // equal under Role's equals collapse into one.
            return new HashSet<>(em.createQuery(roleQuery).getResultList());
        } catch (Exception ex) {
			throw new PersistenceException( "Error while fetching list of all roles", ex);
        } finally {
            em.close();
        }
    }
    
    @Override
    public void storeAllRoles(Set<Role> roles) {
        EntityManager em = createEntityManager();
        try {
            em.getTransaction().begin();

            // Fetch a list of currently persisted roles
            CriteriaBuilder cBuilder = em.getCriteriaBuilder();
            CriteriaQuery<Role> cQuery = cBuilder.createQuery(Role.class);
            cQuery.from(Role.class);
            List<Role> managedRoleList = em.createQuery(cQuery).getResultList();

            // Find roles that have been deleted
            for ( Role role : managedRoleList ) {
                // Membership is decided by the equals and hashCode of Role, not by the managed
                // instance's identity.
                if ( !roles.contains(role) ) {
                    // Persistent role is not part of role list i.e. should be deleted
                    em.remove(role);
                }
            }

            for ( Role role : roles ) {
                // em.find rejects a null id with an IllegalArgumentException, so one role without
                // an id rolls back the whole batch.
                Role managedRole = em.find(Role.class, role.getId());
                if ( managedRole == null ) {
                    // Role does not exist. Store new
                    managedRole = em.merge(role);
                }

                // Find permissions that have been removed and those that have been added for the role
                for ( Permission managedPermission : new HashSet<>(managedRole.getPermissions()) ) {
                    // The loop walks a HashSet copy, so removePermission may change the managed
                    // set without disturbing the iteration.
                    if ( !role.getPermissions().contains(managedPermission) ) {
                        managedRole.removePermission(managedPermission);
                        em.remove(managedPermission);
                    }
                }
                for ( Permission permission : role.getPermissions() ) {
                    if ( !managedRole.getPermissions().contains(permission) ) {
                        managedRole.addPermission(permission);
                        // Permissions added here are persisted as new entities.
                        em.persist(permission);
                    }
                }
            }

            // Removals, merges and persists are written together here; any exception before this
            // point rolls all of them back.
            em.getTransaction().commit();
        } catch (Exception ex) {
			rollbackAndRethrow(em, "Error while storing role list", ex);
        } finally {
            em.close();
        }
    }
    
    @Override
    public void deleteRoles(Set<Role> roles) {
        EntityManager em = createEntityManager();
        try {
            em.getTransaction().begin();
            
            CriteriaBuilder builder = em.getCriteriaBuilder();
            CriteriaDelete<Role> delete = builder.createCriteriaDelete(Role.class);
            Root<Role> roleEntityRoot = delete.from(Role.class);
            
            // where clause for each role for deletion
            Set<Predicate> predicates = new HashSet<>();
            
            for ( Role role : roles ){
                // One equality per role on the id, later ORed together; for roles with ids a and b
                // the delete becomes where id = a or id = b.
                predicates.add(builder.equal( roleEntityRoot.get(COL_ID), role.getId() ));
            }
            
            // With an empty role set, or() has no arguments and yields a false disjunction, so no
            // row is deleted.
            delete.where( builder.or(predicates.toArray( new Predicate[predicates.size()])) );
            // A bulk delete runs directly in the database and bypasses the persistence context.
            em.createQuery(delete).executeUpdate();
            
           // Managed Role instances already loaded elsewhere are not updated by this delete and
           // can be stale.
           em.getTransaction().commit();
        } catch ( Exception ex ) {
            rollbackAndRethrow(em, "Error while deleting roles", ex);
        } finally {
            em.close();
        }
    }
}
