/*
 * Reads roles from the server through a RoleRestService and adapts the results to IRoleService.
 * Storing and deleting roles are not supported and throw UnsupportedOperationException.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.persistence.semaserver.rest.RoleRestService;
import ch.schiller.persistence.spi.IRoleService;
import ch.schiller.usermanagement.dto.v1.RoleDTO;
import ch.schiller.usermanagement.model.Role;

import java.util.HashSet;
import java.util.Set;

public class SemaServerRoleService extends SemaServerAbstractService implements IRoleService {

    private final RoleRestService restService = new RoleRestService();

    @Override
    public Role getRoleByName(String name) {
        // A null DTO from the REST layer is passed on as null, so callers must treat null as "no
        // role with that name was returned".
        RoleDTO role = restService.getRoleByName(name);
        if (role != null) {
            return role.getRole();
        }
        return null;
    }

    @Override
    public Set<Role> getAllRoles() {
        // Copies the server list into a HashSet, so roles that are equal under Role.equals
        // collapse into one entry and the list order is lost.
        return new HashSet<>(restService.getRoleList());
    }

    @Override
    public void storeAllRoles(Set<Role> roles) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteRoles(Set<Role> roles) {
        throw new UnsupportedOperationException();
    }
}
