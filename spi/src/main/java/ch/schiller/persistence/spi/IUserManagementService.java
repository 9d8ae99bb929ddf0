/*
 * Declares user persistence operations for implementations to provide: lookup by username, listing
 * every user, changing a password from the old one to a new one, deleting a user and updating from
 * a given user.
 */
package ch.schiller.persistence.spi;

import ch.schiller.commons.service.ISchillerService;
import ch.schiller.usermanagement.model.User;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Parameters are non-null by default. Only the name lookup may return null.
 */
@ParametersAreNonnullByDefault
public interface IUserManagementService extends ISchillerService {

    @Nullable
    User getUserByUsername(String name);

    /**
     * Marked non-null, so callers can iterate the returned set without a null check.
     */
    @Nonnull
    Set<User> getAllUsers();

    void changePassword(String name, String oldPassword, String newPassword);

    boolean deleteUser(User user);

    void updateLocalUser(User remoteUser);
}
