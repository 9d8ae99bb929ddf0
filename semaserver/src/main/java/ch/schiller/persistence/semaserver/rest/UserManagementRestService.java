/*
 * Talks to the server's user endpoints at version v4: listing users, looking one up by name,
 * single sign-on, password login and password change. Each call maps failures in its own way.
 * Listing and lookup fall back to an empty list or null when rethrowIfNot404 returns. Single
 * sign-on turns 403 and 404 into a SingleSignonPersistenceException with status 403, password
 * login returns null on 403, and every other failure becomes a PersistenceException.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.persistence.spi.exceptions.SingleSignonPersistenceException;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.usermanagement.dto.v1.ChangePasswordDTO;
import ch.schiller.usermanagement.dto.v1.LoginDTO;
import ch.schiller.usermanagement.dto.v1.UserDTO;
import ch.schiller.usermanagement.dto.v1.UserlistDTO;
import ch.schiller.usermanagement.model.User;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import static ch.schiller.semaserver.util.EServerInterfaceType.Private;
import static java.lang.String.format;
import static java.util.Collections.emptyList;

@Slf4j
public class UserManagementRestService implements IRestService {
    static final String RESOURCE_VERSION = "v4";
    static final String RESOURCE_USER = "users/user";
    static final String RESOURCE_USERLIST = "users/list";
    static final String RESOURCE_SINGLE_SIGN_ON = "users/sso";
    static final String RESOURCE_LOGIN = "users/login";
    static final String RESOURCE_PWCHANGE = "users/changepassword";

    /**
     * Returns the list held in the DTO. A null body, or a failure that rethrowIfNot404 lets
     * through, gives an immutable empty list.
     */
    public List<User> getUserList() {
        log.debug("REST: Get user list");
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            final UserlistDTO userlistDTO = serverConnection
                    .getData(Private, RESOURCE_USERLIST, RESOURCE_VERSION, UserlistDTO.class);
            if (userlistDTO != null) {
                return userlistDTO.getUserlist();
            }
        } catch (final WebServiceException ex) {
            rethrowIfNot404("Get user list failed", ex);
        }
        return emptyList();
    }

    /**
     * GET on users/user/<name>; null is returned when rethrowIfNot404 returns for the failure.
     */
    public UserDTO getUserByUsername(final String username) {
        log.debug("REST: Get User By Username '{}'", username);
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            return serverConnection
                    .getData(Private, RESOURCE_USER + "/" + username, RESOURCE_VERSION, UserDTO.class);
        } catch (final WebServiceException ex) {
            rethrowIfNot404(format("Get user %s by name failed", username), ex);
            return null;
        }
    }

    /**
     * GET on users/sso/<name>. Only the username is sent, with no password. The exception is
     * logged at info level before it is mapped.
     */
    public UserDTO loginSSO(final String username) {
        log.debug("REST: Login user '{}' by SSO mechanism", username);
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            return serverConnection
                    .getData(Private, RESOURCE_SINGLE_SIGN_ON + "/" + username, RESOURCE_VERSION, UserDTO.class);
        } catch (final WebServiceException ex) {
            log.info("Login SSO triggered an Exception", ex);
            // 403 (forbidden) and 404 (not found) are both reported as forbidden
            if (ex.getStatusCode() == 403 || ex.getStatusCode() == 404) {
                // The new exception always carries 403, even when the server answered 404.
                throw new SingleSignonPersistenceException(403,
                                                           "Access is forbidden for this user: " + username, ex);
            } else {
                throw new PersistenceException(format("SSO login for %s failed", username), ex);
            }
        }
    }

    /**
     * The credentials go in the POST body as a LoginDTO, not in the path. A null result means the
     * server answered 403; every other failure throws.
     */
    public UserDTO loginUser(final String username, final String password) {
        log.debug("REST: Login with user {}", username);
        try {
            final LoginDTO loginDTO = new LoginDTO(username, password);

            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            return serverConnection
                    .postData(Private, RESOURCE_LOGIN, RESOURCE_VERSION, loginDTO, UserDTO.class);
        } catch (final WebServiceException ex) {
            // 403 (forbidden): login rejected
            if (ex.getStatusCode() == 403) {
                return null;
            }
            throw new PersistenceException(format("Login for user %s failed", username), ex);
        }
    }

    /**
     * The username and both passwords go together in the PUT body. Any WebServiceException,
     * whatever its status, is raised as a PersistenceException.
     */
    public void changePassword(final String username, final String oldPassword, final String newPassword) {
        log.debug("REST: Change password for user {}", username);
        try {
            final IServerConnection serverConnection = ServerConnectionUtil.getServerConnection();
            final ChangePasswordDTO changePasswordDTO = new ChangePasswordDTO(username, oldPassword, newPassword);
            serverConnection.putData(Private, RESOURCE_PWCHANGE, RESOURCE_VERSION, changePasswordDTO);
        } catch (final WebServiceException ex) {
            throw new PersistenceException(format("Change password for user %s failed", username), ex);
        }
    }
}
