package com.teltedor.um;

import com.teltedor.um.model.User;
import com.teltedor.um.services.IndiaProvisioning;
import com.teltedor.um.services.RepositoryService;
import com.teltedor.um.services.factory.ProvisioningFactory;
import com.teltedor.um.services.factory.RepositoryFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;

/**
 * Base of the tests, which run against the directory server of opendj.properties (opendj/server.sh
 * start). Each test uses its own login ids and role names and removes them afterwards.
 */
public abstract class DirectoryTest {

	protected static final String ORG = "IndiaOperations";
	protected static final String PASSWORD = "secret01";

	protected static RepositoryService repo;
	protected static IndiaProvisioning provisioning;

	@BeforeClass
	public static void connect() throws Exception {
		// Runs before the services are fetched, so the India roles exist for every test that
		// assigns them.
		Helper.createIndiaRoles();
		repo = RepositoryFactory.getRepositoryService();
		provisioning = ProvisioningFactory.getIndiaProvisioningService();
	}

	/**
	 * Adds a user of IndiaOperations with PASSWORD and these roles, after removing any earlier one.
	 */
	protected static User addUser(String loginId, String... roles) throws Exception {
		// Removing first lets a test run again after an earlier run left the user behind.
		removeUser(loginId);
		User user = new User();
		user.setLoginId(loginId);
		user.setFirstName("First " + loginId);
		user.setLastName("Last " + loginId);
		user.setEmail(loginId + "@mail.example");
		user.setPassword(PASSWORD);
		user.setOrganization(ORG);
		// With no roles this is an empty list, not null.
		user.setRoles(Arrays.asList(roles));
		repo.addUser(user);
		return user;
	}

	/**
	 * Any failure is swallowed, so this also works when the user is absent.
	 */
	protected static void removeUser(String loginId) {
		try {
			repo.removeUser(loginId);
		} catch (Exception e) {
			// not there
		}
	}

	protected static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	protected static Set<String> set(List<String> names) {
		return new HashSet<String>(names);
	}
}
