/*
 * Tests ParseFile against the live directory. split must read a CSV file, add new users and
 * overwrite existing ones, including their roles and password, and return the login ids it
 * handled. main must take Management away from sample.login. AddUser must create the sample
 * tester. getUserAfterAutentication must return null on a wrong password. The @After method
 * removes every login id these tests may create.
 */
package com.teltedor.um.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltedor.um.DirectoryTest;
import com.teltedor.um.model.User;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ParseFileTest extends DirectoryTest {

	private static final String NEW = "csv.new";
	private static final String EXISTING = "csv.existing";
	private static final String NO_ROLE = "csv.norole";
	private static final String SAMPLE = "sample.login";
	private static final String TESTER = "10001SampleTester";

	@After
	public void cleanUp() {
		for (String loginId : new String[] { NEW, EXISTING, NO_ROLE, SAMPLE, TESTER })
			removeUser(loginId);
	}

	@Test
	public void splitAddsNewUsersAndUpdatesExistingOnes() throws Exception {
		removeUser(NEW);
		removeUser(NO_ROLE);
		// EXISTING starts with Management and FMAC so the test can check that the file's roles
		// replace these rather than merge with them.
		addUser(EXISTING, "Management", "FMAC");
		File csv = File.createTempFile("users", ".csv");
		csv.deleteOnExit();
		FileWriter out = new FileWriter(csv);
		// Columns as used here are first name, last name, login id, password, email, phone, then
		// any number of roles. The blank line and the two-field Short,Line are expected to add
		// nobody. The last line ends with an empty roles field.
		out.write("Ravi,Kumar," + NEW + ",newpass1,ravi@mail.example,5550100011,Software,Missed Wall\n\n"
				+ "Meena,Das," + EXISTING + ",newpass2,meena@mail.example,5550100012,Front Office\n"
				+ "Short,Line\n" + "Nora,Role," + NO_ROLE + ",newpass3,nora@mail.example,5550100013,\n");
		out.close();

		// Three of the five lines give users, returned in file order.
		assertEquals(Arrays.asList(NEW, EXISTING, NO_ROLE), ParseFile.split(csv.getPath()));
		assertEquals(set("Software", "Missed Wall"), set(repo.searchUser(NEW).getRoles()));
		User existing = repo.searchUser(EXISTING);
		assertEquals("Meena", existing.getFirstName());
		assertEquals("Das", existing.getLastName());
		assertEquals("meena@mail.example", existing.getEmail());
		assertEquals("5550100012", existing.getPhone());
		assertEquals(set("Front Office"), set(existing.getRoles()));
		// Logging in with the password from the file shows that split changed the existing user's
		// password too.
		assertNotNull(repo.login(EXISTING, "newpass2"));

		// A missing file must give an empty list rather than throw.
		assertTrue(ParseFile.split(csv.getPath() + ".missing").isEmpty());
	}

	@Test
	public void mainTakesManagementFromSampleLogin() throws Exception {
		addUser(SAMPLE, "Management", "Software");
		ParseFile.main(new String[0]);
		// sample.login starts with Management and Software; after main only Software remains.
		assertEquals(set("Software"), set(repo.getUserRoles(SAMPLE)));
	}

	@Test
	public void addUserCreatesTheSampleTester() throws Exception {
		removeUser(TESTER);
		ParseFile.AddUser();
		// Compared as a list, so exactly one role, Software, is expected.
		assertEquals(Arrays.asList("Software"), repo.searchUser(TESTER).getRoles());
	}

	@Test
	public void getUserAfterAutenticationReturnsNullOnAWrongPassword() throws Exception {
		addUser(NEW);
		assertEquals(NEW, ParseFile.getUserAfterAutentication(NEW, PASSWORD).getLoginId());
		// A wrong password must give null rather than throw.
		assertNull(ParseFile.getUserAfterAutentication(NEW, "wrong01"));
	}
}
