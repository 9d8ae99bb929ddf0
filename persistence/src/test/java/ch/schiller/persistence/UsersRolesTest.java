/*
 * Tests the local user, role and department services by storing objects through them and reading
 * them back. Every name carries a random UUID, so stored rows from one test never match another
 * test's lookups. storedUser is the shared fixture: it persists a user whose role holds two
 * permissions and who belongs to a given department. The user, password and department tests all
 * start from that stored graph. Tests remove what they create, and a user is always deleted before
 * its department.
 */
package ch.schiller.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.codec.PasswordUtils;
import ch.schiller.persistence.database.jpa.impl.DatabaseDepartmentService;
import ch.schiller.persistence.spi.IRoleService;
import ch.schiller.persistence.spi.IUserManagementService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.usermanagement.model.Department;
import ch.schiller.usermanagement.model.Institute;
import ch.schiller.usermanagement.model.Permission;
import ch.schiller.usermanagement.model.Role;
import ch.schiller.usermanagement.model.User;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class UsersRolesTest extends LocalTestBase {

    /**
     * Reduces permissions to a set of names, so assertions compare plain strings and the order in
     * which the store returns permissions does not matter.
     */
    private static Set<String> names(Set<Permission> permissions) {
        return permissions.stream().map(Permission::getName).collect(Collectors.toSet());
    }

    /** A stored user (upper-case name, password "old") with a role of two permissions and a department. */
    private static User storedUser(Department department) {
        // The name is upper-cased with Locale.ROOT, so the mapping does not depend on the default
        // locale. The test at 53 then looks the user up in lower case.
        User user = new User("U" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT));
        // Only the encoded form is stored; the plain "old" is what the password tests later pass
        // as the current password.
        user.setPassword(PasswordUtils.encryptPassword("old"));
        Role role = new Role("role-" + UUID.randomUUID());
        role.addPermission(new Permission("read"));
        role.addPermission(new Permission("write"));
        user.addRole(role);
        user.addDepartment(department);
        // One updateLocalUser call persists the whole graph. The role, its permissions and the
        // department all come back on load without being saved separately.
        local(IUserManagementService.class).updateLocalUser(user);
        return user;
    }

    @Test
    void usersUpdateLocalCopyChangePasswordAndDelete() {
        IUserManagementService service = local(IUserManagementService.class);
        User user = storedUser(new Department("D-" + UUID.randomUUID(), new Institute("Clinic")));

        // The lookup uses the lower-cased name, so it must ignore case; on a null result the next
        // line fails with a NullPointerException.
        User loaded = service.getUserByUsername(user.getUsername().toLowerCase(Locale.ROOT));
        Role role = loaded.getRoles().iterator().next();
        assertEquals(Set.of("read", "write"), names(role.getPermissions()));
        assertEquals("Clinic", loaded.getDepartments().iterator().next().getInstitute().getName());
        // contains goes through User equality, so the in-memory user must equal the one the store
        // returns.
        assertTrue(service.getAllUsers().contains(user));

        // The local copy follows the remote user: a permission left out is deleted.
        role.removePermission(role.getPermissions().stream().filter(p -> p.getName().equals("write")).findFirst().get());
        // The role was taken from loaded itself, so storing loaded without "write" makes the store
        // delete that permission rather than keep the stored one.
        service.updateLocalUser(loaded);
        assertEquals(Set.of("read"), names(service.getUserByUsername(user.getUsername()).getRoles().iterator().next().getPermissions()));

        // The old password is checked against the stored hash; afterwards the plain "new" must
        // verify against the newly stored hash.
        service.changePassword(user.getUsername(), "old", "new");
        assertTrue(PasswordUtils.checkPassword("new", service.getUserByUsername(user.getUsername()).getPassword()));

        // deleteUser reports whether anything was removed: true here, false for the repeat at 69,
        // and no exception in either case.
        assertTrue(service.deleteUser(user));
        assertNull(service.getUserByUsername(user.getUsername()));
        assertFalse(service.deleteUser(user));
    }

    @Test
    void changePasswordRefusals() {
        IUserManagementService service = local(IUserManagementService.class);
        // A department with a null institute is accepted when stored along with the user.
        String name = storedUser(new Department("D-" + UUID.randomUUID(), null)).getUsername();
        // Each refusal is a PersistenceException whose message names its reason. The random prefix
        // guarantees that no stored user matches.
        assertEquals("Invalid user", assertThrows(PersistenceException.class,
                () -> service.changePassword("NOBODY-" + name, "old", "new")).getMessage());
        assertEquals("The old password is incorrect", assertThrows(PersistenceException.class,
                () -> service.changePassword(name, "wrong", "new")).getMessage());
        // A single space counts as blank, not only the empty string.
        assertEquals("The new password must not be blank", assertThrows(PersistenceException.class,
                () -> service.changePassword(name, "old", " ")).getMessage());
        // Reusing the current password is refused, even though the old password given here is
        // correct.
        assertEquals("The new password must differ from the old one", assertThrows(PersistenceException.class,
                () -> service.changePassword(name, "old", "old")).getMessage());
        // None of the four refused calls touched the stored password; it still verifies as "old".
        assertTrue(PasswordUtils.checkPassword("old", service.getUserByUsername(name).getPassword()));
    }

    @Test
    void rolesStoreTheWholeSetAndDelete() {
        IRoleService service = local(IRoleService.class);
        // storeAllRoles replaces the whole stored set, so the roles already present are read first
        // and passed back each time; leaving them out would delete them.
        Set<Role> others = service.getAllRoles();
        Role kept = new Role("kept-" + UUID.randomUUID());
        kept.addPermission(new Permission("p1"));
        kept.addPermission(new Permission("p2"));
        Role dropped = new Role("dropped-" + UUID.randomUUID());
        dropped.addPermission(new Permission("p3"));
        Set<Role> roles = new HashSet<>(others);
        roles.add(kept);
        roles.add(dropped);
        service.storeAllRoles(roles);
        assertTrue(service.getAllRoles().containsAll(Set.of(kept, dropped)));
        assertEquals(Set.of("p1", "p2"), names(service.getRoleByName(kept.getName()).getPermissions()));

        // The stored set is replaced: a role left out goes, a permission left out goes, a new one comes.
        Role changed = service.getRoleByName(kept.getName());
        // Starting from p1 and p2, this drops p1 and adds p4 on the loaded role, so after storing,
        // the expected permission names are p2 and p4.
        changed.getPermissions().removeIf(p -> p.getName().equals("p1"));
        changed.addPermission(new Permission("p4"));
        // dropped is left out of this set, so the second storeAllRoles deletes it, as checked at
        // 110.
        roles = new HashSet<>(others);
        roles.add(changed);
        service.storeAllRoles(roles);
        assertNull(service.getRoleByName(dropped.getName()));
        assertEquals(Set.of("p2", "p4"), names(service.getRoleByName(kept.getName()).getPermissions()));

        // deleteRoles removes only the given roles; the last check shows the store holds exactly
        // the roles it had before the test.
        service.deleteRoles(Set.of(changed));
        assertNull(service.getRoleByName(kept.getName()));
        assertEquals(others, service.getAllRoles());
    }

    /** DatabaseDepartmentService has no SPI type: it is found under its own class. */
    @Test
    void departmentsListFindByIdentifierAndDelete() {
        DatabaseDepartmentService service = local(DatabaseDepartmentService.class);
        Department department = new Department("D-" + UUID.randomUUID(), new Institute("Clinic"));
        User user = storedUser(department);
        // The department was stored only through the user at 123, yet it is found by its
        // identifier and equals the in-memory object.
        assertEquals(department, service.getDepartmentByIdentifier(department.getDepartmentIdent()));
        assertTrue(service.getAllDepartments().contains(department));
        assertNull(service.getDepartmentByIdentifier("none-" + department.getDepartmentIdent()));

        // The user that references the department is deleted before the department itself.
        local(IUserManagementService.class).deleteUser(user);
        service.deleteDepartments(Set.of(department));
        assertNull(service.getDepartmentByIdentifier(department.getDepartmentIdent()));
    }
}
