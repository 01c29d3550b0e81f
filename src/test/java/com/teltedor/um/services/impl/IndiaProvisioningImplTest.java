/*
 * Tests the India provisioning service against the live directory. addUser must file a user under
 * IndiaOperations whatever organization it carries. updateUser must change only the fields that
 * are set, or give a user exactly the roles listed. The assign2OpenFire calls must add the three
 * OpenFire roles. The @After method removes the test user after each test.
 */
package com.teltedor.um.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltedor.um.DirectoryTest;
import com.teltedor.um.model.User;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class IndiaProvisioningImplTest extends DirectoryTest {

	private static final String LOGIN = "prov.user";

	@After
	public void cleanUp() {
		removeUser(LOGIN);
	}

	@Test
	public void addUserFilesUnderIndiaOperationsAndUpdateChangesOnlyTheFieldsSet() throws Exception {
		removeUser(LOGIN);
		User user = new User();
		user.setLoginId(LOGIN);
		user.setFirstName("Asha");
		user.setLastName("Rao");
		user.setEmail("asha@mail.example");
		user.setPassword(PASSWORD);
		// A different organization is set on purpose; the assertion below expects addUser to
		// replace it with IndiaOperations.
		user.setOrganization("Elsewhere");
		user.setRoles(Arrays.asList("Front Office"));
		provisioning.addUser(user);
		assertEquals(ORG, provisioning.getUser(LOGIN).getOrganization());

		// Only the login id and last name are set; every other field is null, and the checks below
		// expect those stored values to stay as they were.
		User mod = new User();
		mod.setLoginId(LOGIN);
		mod.setLastName("Iyer");
		provisioning.updateUser(mod);
		User read = provisioning.getUser(LOGIN);
		assertEquals("Asha", read.getFirstName());
		assertEquals("Iyer", read.getLastName());
		assertEquals("asha@mail.example", read.getEmail());
		assertEquals(set("Front Office"), set(read.getRoles()));
	}

	@Test
	public void updateWithOnlyRolesGivesAUserWithoutGroupsExactlyThoseRoles() throws Exception {
		// Added with no roles, so after the update the user should hold exactly FMAC and Software
		// and nothing else.
		addUser(LOGIN);
		User mod = new User();
		mod.setLoginId(LOGIN);
		mod.setRoles(Arrays.asList("FMAC", "Software"));
		provisioning.updateUser(mod);
		assertEquals(set("FMAC", "Software"), set(provisioning.getUser(LOGIN).getRoles()));
	}

	@Test
	public void getAllRolesListsTheIndiaRoles() throws Exception {
		// containsAll rather than equals, because the directory may hold further roles.
		assertTrue(provisioning.getAllRoles().containsAll(Arrays.asList("Front Office", "Missed Wall", "FMAC",
				"OF-Wall", "OF-Support", "OF-Monitors", "Software", "Management")));
	}

	@Test
	public void assign2OpenFirePutsTheUserIntoEachOpenFireRole() throws Exception {
		addUser(LOGIN);
		provisioning.assign2OpenFireWall(LOGIN);
		provisioning.assign2OpenFireSupport(LOGIN);
		provisioning.assign2OpenFireMonitor(LOGIN);
		// The user started with no roles, so exactly these three are expected; a set ignores the
		// order of the calls.
		assertEquals(set("OF-Wall", "OF-Support", "OF-Monitors"), set(provisioning.getUser(LOGIN).getRoles()));
	}
}
