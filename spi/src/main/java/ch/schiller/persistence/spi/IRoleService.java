/*
 * Role persistence contract: look up a role by name (null if absent), fetch every role as a
 * non-null set, and store or delete roles in bulk.
 */
package ch.schiller.persistence.spi;

import ch.schiller.commons.service.ISchillerService;
import ch.schiller.usermanagement.model.Role;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IRoleService extends ISchillerService {

    @Nullable
    Role getRoleByName(String roleName);

    @Nonnull
    Set<Role> getAllRoles();

    void storeAllRoles(Set<Role> roles);

    void deleteRoles(Set<Role> roles);
}
