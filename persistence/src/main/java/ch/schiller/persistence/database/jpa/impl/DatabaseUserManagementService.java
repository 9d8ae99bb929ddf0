package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.commons.Strings;
import ch.schiller.commons.codec.PasswordUtils;
import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.spi.IUserManagementService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.usermanagement.model.Department;
import ch.schiller.usermanagement.model.Institute;
import ch.schiller.usermanagement.model.Permission;
import ch.schiller.usermanagement.model.Role;
import ch.schiller.usermanagement.model.User;
import ch.schiller.usermanagement.model.UserDepartment;
import ch.schiller.usermanagement.model.UserRole;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;

/**
 * The implementation of User Management Service using an embedded database as storage.
 */
public class DatabaseUserManagementService extends AbstractDatabaseService implements IUserManagementService {

    @Override
    public User getUserByUsername(final String username) {
        final EntityManager entityManager = this.createEntityManager();

        try {
            try {
                final TypedQuery<User> query = entityManager.createNamedQuery("User.getUserByUsername", User.class);
                // The username is upper-cased in the default locale, so the stored names must be
                // upper-cased the same way for a match.
                query.setParameter("username", username.toUpperCase(Locale.getDefault()));

                return query.getSingleResult();
            } catch (NoResultException ignore) {
                // If no user could be found, return null
            } catch (Exception ex) {
                throw new PersistenceException(String.format("Error while fetching user with ID %s", username), ex);
            }
        } finally {
            entityManager.close();
        }

        return null;
    }

    @Override
    public Set<User> getAllUsers() {
        final EntityManager entityManager = createEntityManager();

        try {
            // Query all users

            final CriteriaQuery<User> userQuery = entityManager.getCriteriaBuilder().createQuery(User.class);
            userQuery.from(User.class);
            // Copied into a set while the entity manager is still open, so later use does not
            // depend on it.
            return new HashSet<>(entityManager.createQuery(userQuery).getResultList());
        } catch (final Exception ex) {
            throw new PersistenceException("Error while fetching list of all users", ex);
        } finally {
            entityManager.close();
        }
    }

    @Override
    public void changePassword(final String username, final String oldPassword, final String newPassword) {
        final User user = getUserByUsername(username);

        if (user == null) {
            throw new PersistenceException("Invalid user");
        }

        // The old password is verified before any rule on the new one, so an unknown caller learns
        // nothing about the password rules.
        if (!PasswordUtils.checkPassword(oldPassword, user.getPassword())) {
            throw new PersistenceException("The old password is incorrect");
        }

        if (Strings.isBlank(newPassword)) {
            throw new PersistenceException("The new password must not be blank");
        }

        // Compares the plain-text inputs, before encryption.
        if (Objects.equals(oldPassword, newPassword)) {
            throw new PersistenceException("The new password must differ from the old one");
        }

        final EntityManager entityManager = this.createEntityManager();
        try {
            entityManager.getTransaction().begin();

            // The user was loaded through another entity manager that is now closed. It is written
            // back through updateLocalUserNoTrans, which also rewrites its roles, departments and
            // related entities.
            user.setPassword(PasswordUtils.encryptPassword(newPassword));

            this.updateLocalUserNoTrans(entityManager, user);

            entityManager.getTransaction().commit();
        } catch (final Exception ex) {
            this.rollbackAndRethrow(entityManager, "Error while updating user and it's relations.", ex);
        } finally {
            entityManager.close();
        }
    }

    @Override
    public boolean deleteUser(final User user) {
        final EntityManager entityManager = this.createEntityManager();
        boolean deleted = false;
        try {
            entityManager.getTransaction().begin();

            // make sure that user is represented by db object
            final User userToDelete = entityManager.find(User.class, user.getId());

            if (userToDelete != null) {
                // remove all departments for which the user is a member from that user so that we can delete the user
                for (final UserDepartment userDepartment : userToDelete.getUserdepartments()) {
                    entityManager.remove(userDepartment);
                }

                entityManager.remove(userToDelete);
                entityManager.getTransaction().commit();
                deleted = true;
            } else {
                // An unknown ID rolls back and returns false instead of throwing.
                entityManager.getTransaction().rollback();
            }
        } catch (final Exception ex) {
            rollbackAndRethrow(entityManager, "Error while deleting user from user management", ex);
        } finally {
            entityManager.close();
        }

        return deleted;
    }

    @Override
    public void updateLocalUser(final User remoteUser) {
        final EntityManager entityManager = this.createEntityManager();

        try {
            entityManager.getTransaction().begin();
            this.updateLocalUserNoTrans(entityManager, remoteUser);
            entityManager.getTransaction().commit();
        } catch (final Exception ex) {
            this.rollbackAndRethrow(entityManager, "Error while updating user and it's relations.", ex);
        } finally {
            entityManager.close();
        }
    }

    /**
     * Updates a user and all related entities (disregard if they already exists) in a local database without any transactions.
     *
     * @param entityManager The {@link EntityManager} to use.
     * @param remoteUser    The remote user to store in database.
     */
    private void updateLocalUserNoTrans(final EntityManager entityManager, @Nonnull final User remoteUser) {
        this.updateInstitutes(entityManager, remoteUser);
        this.updateDepartments(entityManager, remoteUser);
        this.updatePermissions(entityManager, remoteUser);
        this.updateRoles(entityManager, remoteUser);
        this.updateUser(entityManager, remoteUser);
    }

    /**
     * Updates all institutes for the departments linked to the user.
     *
     * @param entityManager The {@link EntityManager} to use for updating.
     * @param remoteUser    The remote user instance.
     */
    private void updateInstitutes(final EntityManager entityManager, final User remoteUser) {
        for (final Department department : remoteUser.getDepartments()) {
            final Institute institute = department.getInstitute();
            if (institute != null) {
                // Persist is only valid for new rows, and merge copies the remote state onto an
                // existing one. An institute shared by several departments is persisted once and
                // merged afterwards.
                Institute managedInstitute = entityManager.find(Institute.class, institute.getId());
                if (managedInstitute == null) {
                    entityManager.persist(institute);
                } else {
                    entityManager.merge(institute);
                }
            }
        }
    }

    /**
     * Updates all departments for the user.
     *
     * @param entityManager The {@link EntityManager} to use for updating.
     * @param remoteUser    The remote user instance.
     */
    private void updateDepartments(final EntityManager entityManager, final User remoteUser) {
        for (final Department department : remoteUser.getDepartments()) {
            Department managedDepartment = entityManager.find(Department.class, department.getId());
            if (managedDepartment == null) {
                entityManager.persist(department);
            } else {
                entityManager.merge(department);
            }
        }
    }

    /**
     * Updates all permissions linked to the roles of the user.
     *
     * @param entityManager The {@link EntityManager} to use for updating.
     * @param remoteUser    The remote user instance.
     */
    private void updatePermissions(final EntityManager entityManager, final User remoteUser) {
        for (Role role : remoteUser.getRoles()) {
            // A permission shared by several roles is persisted on first sight and merged on later
            // visits.
            for (Permission permission : role.getPermissions()) {
                final Permission managedPermission = entityManager.find(Permission.class, permission.getId());

                if (managedPermission == null) {
                    entityManager.persist(permission);
                } else {
                    entityManager.merge(permission);
                }
            }
        }
    }

    /**
     * Updates all roles related to the user. If an existing role contains permissions which are not part of the remote
     * role (which only may have been defined in the local storage), then the permissions and their relations are removed
     * from the database.
     *
     * @param entityManager The {@link EntityManager} to use for updating.
     * @param remoteUser    The remote user instance.
     */
    private void updateRoles(final EntityManager entityManager, final User remoteUser) {
        for (Role role : remoteUser.getRoles()) {
            final Role managedRole = entityManager.find(Role.class, role.getId());

            if (managedRole == null) {
                entityManager.persist(role);
            } else {
                // Check if permission of local role also exists on remote role. If not, we need to remove it.
                for (final Permission permission : managedRole.getPermissions()) {
                    // Permissions are matched by name, not ID. A local-only permission is deleted
                    // as an entity, not just unlinked.
                    if (!role.containsPermission(permission.getName())) {
                        role.removePermission(permission);
                        entityManager.remove(permission);
                    }
                }

                entityManager.merge(role);
            }
        }
    }

    /**
     * Updates the role and department relations of the user and finally the user itself. If the remote user does not
     * contain some roles related to the user (represented in the local storage) then relations for those roles will be
     * removed.
     * <br>
     * The same goes for assigned departments.
     *
     * @param entityManager The {@link EntityManager} to use for updating.
     * @param user          The remote user instance.
     */
    private void updateUser(final EntityManager entityManager, final User user) {
        // Copied into hash sets, so the contains checks below rely on the equals and hashCode of
        // UserRole and UserDepartment.
        final Set<UserRole> userRoles = new HashSet<>(user.getUserroles());
        final Set<UserDepartment> userDepartments = new HashSet<>(user.getUserdepartments());

        final User dbUser = entityManager.find(User.class, user.getId());
        if (dbUser != null) {
            // Stored links missing from the remote user are removed before the remote links are
            // merged.
            for (final UserRole userRole : dbUser.getUserroles()) {
                if (!userRoles.contains(userRole)) {
                    entityManager.remove(userRole);
                }
            }
        }
        for (final UserRole userRole : userRoles) {
            entityManager.merge(userRole);
        }

        if (dbUser != null) {
            for (final UserDepartment userDepartment : dbUser.getUserdepartments()) {
                if (!userDepartments.contains(userDepartment)) {
                    entityManager.remove(userDepartment);
                }
            }
        }
        for (final UserDepartment userDepartment : userDepartments) {
            entityManager.merge(userDepartment);
        }

        // Finally, update user
        if (dbUser == null) {
            // A user not yet stored is persisted, and an existing one is merged.
            entityManager.persist(user);
        } else {
            entityManager.merge(user);
        }
    }
}
