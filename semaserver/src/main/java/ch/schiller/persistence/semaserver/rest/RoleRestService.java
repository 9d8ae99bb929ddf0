/*
 * Reads roles from the server's roles resource at version v1, either the whole list or a single
 * role by name. Each call fetches the connection from ServerConnectionUtil and hands a
 * WebServiceException to rethrowIfNot404. When that returns, the call answers with an empty list
 * or null instead of throwing.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.usermanagement.dto.v1.RoleDTO;
import ch.schiller.usermanagement.dto.v1.RolelistDTO;
import ch.schiller.usermanagement.model.Role;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import static ch.schiller.semaserver.util.EServerInterfaceType.Private;
import static java.lang.String.format;
import static java.util.Collections.emptyList;

@Slf4j
public class RoleRestService implements IRestService {
    static final String RESOURCE_VERSION = "v1";
    static final String RESOURCE_ROLES = "roles";

    /**
     * Returns the list held in the DTO. A null body, or a failure that rethrowIfNot404 lets
     * through, gives an immutable empty list instead.
     */
    public List<Role> getRoleList() {
        log.debug("REST: Get institute list");
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            final RolelistDTO roleListDTO = serverConnection
                    .getData(Private, RESOURCE_ROLES, RESOURCE_VERSION, RolelistDTO.class);
            if (roleListDTO != null) {
                return roleListDTO.getRolelist();
            }
        } catch (final WebServiceException ex) {
            rethrowIfNot404("Get role list failed", ex);
        }
        return emptyList();
    }

    /**
     * GET on roles/<name>, so "admin" gives "roles/admin". When rethrowIfNot404 returns for the
     * failure, the method falls through to return null.
     */
    public RoleDTO getRoleByName(final String roleName) {
        log.debug("REST: Get Role by name '{}'", roleName);
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            return serverConnection
                    .getData(Private, RESOURCE_ROLES + "/" + roleName, RESOURCE_VERSION, RoleDTO.class);
        } catch (final WebServiceException ex) {
            rethrowIfNot404(format("Get role %s by name failed", roleName), ex);
        }
        return null;
    }

}
