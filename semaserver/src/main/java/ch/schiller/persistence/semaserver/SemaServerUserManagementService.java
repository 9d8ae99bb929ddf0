/*
 * Exposes user lookups and password changes on the server through a UserManagementRestService,
 * converting DTOs to User models. Deleting users and updating a local user throw
 * UnsupportedOperationException.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.persistence.semaserver.rest.UserManagementRestService;
import ch.schiller.persistence.spi.IUserManagementService;
import ch.schiller.usermanagement.dto.v1.UserDTO;
import ch.schiller.usermanagement.model.User;

import java.util.HashSet;
import java.util.Set;

public final class SemaServerUserManagementService extends SemaServerAbstractService implements IUserManagementService {

    private final UserManagementRestService restService = new UserManagementRestService();

    @Override
    public User getUserByUsername(String username) {
        // A null DTO yields null rather than an exception, so callers must treat null as "no such
        // user".
        UserDTO userDTO = restService.getUserByUsername(username);
        if (userDTO != null) {
            return userDTO.getUser();
        }
        return null;
    }

    @Override
    public Set<User> getAllUsers() {
        // The server list is copied into a HashSet, so users that are equal under User.equals
        // collapse into one entry.
        return new HashSet<>(restService.getUserList());
    }

    @Override
    public void changePassword(String username, String oldPassword, String newPassword) {
        // The old and new passwords are passed on together. No check of the old password is made
        // in this class.
        restService.changePassword(username, oldPassword, newPassword);
    }

    @Override
    public boolean deleteUser(User user) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateLocalUser(User remoteUser) {
        throw new UnsupportedOperationException();
    }
}
