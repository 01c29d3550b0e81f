/*
 * Tests the repository service against the live directory: user search and removal, role
 * hierarchies, membership, login with password policy, password changes and activation. admin
 * opens its own administrator connection for setup the service has no method for, such as a
 * same-named group in a second organization. The @After method removes the test users, the second
 * organization's subtree and any test role still present, so each test starts clean.
 */
package com.teltedor.um.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.teltedor.um.DirectoryTest;
import com.teltedor.um.model.Role;
import com.teltedor.um.model.User;
import com.teltedor.um.services.AccountLockedException;
import com.teltedor.um.services.InvalidLoginException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.forgerock.opendj.ldap.Connection;
import org.forgerock.opendj.ldap.LDAPConnectionFactory;
import org.forgerock.opendj.ldap.LinkedHashMapEntry;
import org.junit.After;
import org.junit.Test;

public class OpenDJServiceTest extends DirectoryTest {

	private static final String LOGIN = "repo.user";
	private static final String OTHER = "repo.other";
	private static final String[] ROLES = { "Test Parent", "Test Child", "Test Grandchild" };
	private static final String OTHER_ORG = "OtherOperations";

	@After
	public void cleanUp() throws Exception {
		removeUser(LOGIN);
		removeUser(OTHER);
		Connection connection = admin();
		try {
			// Fails when no test created the organization; that failure is ignored, and the
			// connection is closed either way.
			connection.deleteSubtree("o=" + OTHER_ORG + "," + props.getProperty("basedn"));
		} catch (Exception e) {
			// not there
		} finally {
			connection.close();
		}
		// Each role is removed only if a search still finds it, because some tests remove roles
		// themselves or never add them.
		for (String role : ROLES)
			if (!repo.searchRoles(role, ORG).isEmpty())
				repo.removeRole(role);
	}

	private static void addRole(String name, String parent) throws Exception {
		Role role = new Role();
		role.setName(name);
		role.setOrganization(ORG);
		role.setParentRole(parent);
		repo.addRole(role);
	}

	/**
	 * Loaded lazily on the first admin call; the isEmpty check keeps later calls from reading the
	 * file again.
	 */
	private static final Properties props = new Properties();

	/**
	 * Opens a new connection on each call, bound with the admin credentials from
	 * opendj.properties; the caller must close it.
	 */
	private static Connection admin() throws Exception {
		if (props.isEmpty())
			props.load(OpenDJServiceTest.class.getResourceAsStream("/opendj.properties"));
		Connection connection = new LDAPConnectionFactory(props.getProperty("host"),
				Integer.parseInt(props.getProperty("port"))).getConnection();
		connection.bind(props.getProperty("adminuser"), props.getProperty("adminpwd").toCharArray());
		return connection;
	}

	/**
	 * Adds the organization OtherOperations with an empty group of this name, which the directory
	 * then lists before the group of the same name in IndiaOperations.
	 */
	private static void addOtherOrganizationGroup(String role) throws Exception {
		Connection connection = admin();
		try {
			String org = "o=" + OTHER_ORG + "," + props.getProperty("basedn");
			// Entries are added parent first, the organization, then ou=groups, then the group,
			// because a directory entry can only be added under an existing one.
			connection.add(new LinkedHashMapEntry("dn: " + org, "objectClass: organization", "o: " + OTHER_ORG));
			connection.add(new LinkedHashMapEntry("dn: ou=groups," + org, "objectClass: organizationalUnit", "ou: groups"));
			connection.add(new LinkedHashMapEntry("dn: cn=" + role + ",ou=groups," + org,
					"objectClass: groupOfUniqueNames", "cn: " + role));
		} finally {
			connection.close();
		}
	}

	private static List<String> names(List<Role> roles) {
		List<String> names = new ArrayList<String>();
		for (Role role : roles)
			names.add(role.getName());
		return names;
	}

	/**
	 * Passes only if login throws InvalidLoginException; any other exception, such as
	 * AccountLockedException, propagates and fails the test.
	 */
	private static void assertLoginRefused(String password) throws Exception {
		try {
			repo.login(LOGIN, password);
			fail("login accepted");
		} catch (InvalidLoginException e) {
			// refused
		}
	}

	@Test
	public void usersAreFoundBySearchesAndGoneWhenRemoved() throws Exception {
		addUser(LOGIN, "FMAC");
		User user = repo.searchUser(LOGIN);
		assertEquals("First repo.user", user.getFirstName());
		assertEquals("repo.user@mail.example", user.getEmail());
		assertEquals(ORG, user.getOrganization());
		assertEquals(set("FMAC"), set(user.getRoles()));

		// The first search term is the leading part of the first name that addUser set, so it must
		// match in ORG and find nothing in Elsewhere.
		assertEquals(1, repo.searchUsers("First repo.u", null, null, ORG).size());
		assertTrue(repo.searchUsers("First repo.u", null, null, "Elsewhere").isEmpty());
		boolean listed = false;
		// Other users may exist in ORG, so the loop only checks that LOGIN is among them.
		for (User u : repo.getAllUsers(ORG))
			listed |= LOGIN.equals(u.getLoginId());
		assertTrue(listed);

		repo.removeUser(LOGIN);
		// After removal searchUser is expected to return null rather than throw.
		assertNull(repo.searchUser(LOGIN));
	}

	@Test
	public void rolesKeepTheirParentAndListTheirChildren() throws Exception {
		addRole(ROLES[0], null);
		addRole(ROLES[1], ROLES[0]);
		addRole(ROLES[2], ROLES[1]);
		assertEquals(ROLES[0], repo.searchRoles(ROLES[1], ORG).get(0).getParentRole());
		// With true, children of children are included, so Child and Grandchild; with false, only
		// the direct child.
		assertEquals(set(ROLES[1], ROLES[2]), set(names(repo.getChildRoles(ROLES[0], true))));
		assertEquals(set(ROLES[1]), set(names(repo.getChildRoles(ROLES[0], false))));

		repo.removeRole(ROLES[2]);
		assertTrue(repo.searchRoles(ROLES[2], ORG).isEmpty());
	}

	@Test
	public void membershipFollowsAssignAndTheParentChain() throws Exception {
		addRole(ROLES[0], null);
		addRole(ROLES[1], ROLES[0]);
		addUser(LOGIN);
		repo.assignRole(LOGIN, ROLES[0]);
		assertTrue(repo.getUserRoles(LOGIN).contains(ROLES[0]));
		assertTrue(repo.isUserInRole(LOGIN, ROLES[0]));
		// The user is only in Parent, yet counts for Child because Child's parent chain reaches
		// Parent.
		assertTrue(repo.isUserInRoleHierarchy(LOGIN, ROLES[1]));

		addUser(OTHER, "Software");
		// OTHER holds only Software, which is not on Child's parent chain.
		assertFalse(repo.isUserInRoleHierarchy(OTHER, ROLES[1]));

		repo.deassignRole(LOGIN, ROLES[0]);
		assertFalse(repo.isUserInRole(LOGIN, ROLES[0]));
	}

	@Test
	public void membershipChecksTheGroupOfTheUsersOrganization() throws Exception {
		addOtherOrganizationGroup(ROLES[0]);
		addRole(ROLES[0], null);
		// The user starts in the IndiaOperations group; assign and deassign must both act on that
		// group, not on the empty same-named one, so the user ends outside it.
		addUser(LOGIN, ROLES[0]);
		repo.assignRole(LOGIN, ROLES[0]);
		repo.deassignRole(LOGIN, ROLES[0]);
		assertFalse(repo.isUserInRole(LOGIN, ROLES[0]));
	}

	@Test
	public void loginReturnsTheUserWithItsRolesAndRefusesAWrongPasswordAndALockedAccount() throws Exception {
		addUser(LOGIN, "Software");
		User user = repo.login(LOGIN, PASSWORD);
		assertEquals(LOGIN, user.getLoginId());
		assertEquals(set("Software"), set(user.getRoles()));
		assertLoginRefused("wrong01");
		assertLoginRefused("wrong02");
		// After three refused passwords, the right password is expected to fail with
		// AccountLockedException instead of logging in.
		assertLoginRefused("wrong03");
		try {
			repo.login(LOGIN, PASSWORD);
			fail("locked account logged in");
		} catch (AccountLockedException e) {
			// locked by the password policy
		}
	}

	@Test
	public void passwordsSetByAdminOrChangedByTheUserLogIn() throws Exception {
		addUser(LOGIN);
		// An administrator reset that needs no old password; it is expected to return true.
		assertTrue(repo.setUserPassword(LOGIN, "second01"));
		assertNotNull(repo.login(LOGIN, "second01"));

		assertTrue(repo.changePassword(LOGIN, "second01", "third001"));
		assertNotNull(repo.login(LOGIN, "third001"));
		try {
			// A wrong old password must throw InvalidLoginException rather than return false.
			repo.changePassword(LOGIN, "wrong01", "fourth01");
			fail("old password not checked");
		} catch (InvalidLoginException e) {
			// refused
		}
		// The refused change must not have taken effect.
		assertLoginRefused("fourth01");
	}

	@Test
	public void deactivatedUsersCannotLogInUntilActivated() throws Exception {
		addUser(LOGIN);
		repo.deactivateUser(LOGIN);
		assertLoginRefused(PASSWORD);
		repo.activateUser(LOGIN);
		assertNotNull(repo.login(LOGIN, PASSWORD));
	}
}
