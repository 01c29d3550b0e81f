/*
 * Runs Helper against the live directory: main must leave its user with the expected names, phone,
 * roles and password. createIndiaRoles must add every role named in indiaroles.properties exactly
 * once, even when called again.
 */
package com.teltedor.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.teltedor.um.model.User;

import java.util.Properties;

import org.junit.Test;

public class HelperTest extends DirectoryTest {

	private static final String LOGIN = "test.login.02102015";

	@Test
	public void mainAddsUpdatesAndReplacesTheRolesOfItsUser() throws Exception {
		// Removed first so main starts with no such user; the finally block removes it again even
		// when an assertion fails.
		removeUser(LOGIN);
		try {
			Helper.main(new String[0]);
			User user = repo.searchUser(LOGIN);
			assertEquals("My actual name", user.getFirstName());
			assertEquals("Final Surname", user.getLastName());
			assertEquals("5550100002", user.getPhone());
			// Compared as sets because the order in which the directory returns roles is not
			// fixed.
			assertEquals(set("FMAC", "Missed Wall"), set(user.getRoles()));
			assertNotNull(repo.login(LOGIN, "efgh"));
		} finally {
			removeUser(LOGIN);
		}
	}

	@Test
	public void createIndiaRolesAddsEachMissingRoleOnce() throws Exception {
		Properties props = new Properties();
		props.load(getClass().getResourceAsStream("/indiaroles.properties"));
		// Removing Software forces createIndiaRoles to recreate at least one role on this run.
		repo.removeRole("Software");
		Helper.createIndiaRoles();
		for (Object name : props.values())
			assertEquals(name.toString(), 1, repo.searchRoles(name.toString(), ORG).size());
		int count = repo.getAllRoles(ORG).size();
		// A second call must add nothing, so the role count of the organization stays the same.
		Helper.createIndiaRoles();
		assertEquals(count, repo.getAllRoles(ORG).size());
	}
}
