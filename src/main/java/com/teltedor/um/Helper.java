/*
 * Seeds the roles listed in a classpath properties file into the IndiaOperations organization,
 * then takes one sample user through add, a partial update and a role change via the provisioning
 * service, printing the stored user after each step. createIndiaRoles treats each property value
 * as a role name, skips names the repository already finds for that organization, and adds the
 * rest. main initializes the repository and provisioning factories and creates the roles before
 * any user is added. Each update builds a fresh User that carries only the login id and the fields
 * being changed.
 */
package com.teltedor.um;

import com.teltedor.um.model.Role;
import com.teltedor.um.model.User;
import com.teltedor.um.services.IndiaProvisioning;
import com.teltedor.um.services.RepositoryService;
import com.teltedor.um.services.factory.ProvisioningFactory;
import com.teltedor.um.services.factory.RepositoryFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Helper {

	/**
	 * The leading slash makes getResourceAsStream resolve the name from the classpath root rather
	 * than from RepositoryFactory's package.
	 */
	private static final String INDIA_ROLES_FILE = "/indiaroles.properties";
	private static final String INDIA_OPS = "IndiaOperations";
	
	public static void createIndiaRoles() throws Exception {
		// initFactory returns early once the repository singleton exists, so this call and the one
		// in main share one service.
		RepositoryFactory.initFactory();
		Properties props = new Properties();
		props.load(RepositoryFactory.class.getResourceAsStream(INDIA_ROLES_FILE));
		RepositoryService repoService = RepositoryFactory.getRepositoryService();
		// Keys are ignored and only the values are used as role names.
		for (Object k: props.keySet()) {
			String roleName = props.get(k).toString();
			List<Role> list = repoService.searchRoles(roleName, INDIA_OPS);
			// A null or empty search result means the role is absent; an existing role is reported
			// on stderr and skipped rather than added again.
			if ( list != null && !list.isEmpty())
					{
				System.err.println("Role - "+roleName+" already exists");
				continue;
					}
			Role role = new Role();
			role.setName(roleName);
			role.setOrganization(INDIA_OPS);
			// The description is derived from the name, so a role named FMAC gets the description
			// "Role - FMAC".
			role.setDescription("Role - "+role.getName());
			repoService.addRole(role);
		}
	}
	
	public static void main(String[] args) throws Exception {
		
		// Initialize repository
		RepositoryFactory.initFactory();
		
		// Initialize provisioning
		ProvisioningFactory.initFactory();
		
		// The roles assigned below must exist first
		createIndiaRoles();
		
		IndiaProvisioning indianOps = ProvisioningFactory.getIndiaProvisioningService();
		
		// Create a user with object attributes
		User myTestUser = new User();
		myTestUser.setLoginId("test.login.02102015");
		myTestUser.setFirstName("Initial Name");
		myTestUser.setLastName("Initial Surname");
		myTestUser.setEmail("original@mail.example");
		myTestUser.setPassword("abcd");
		myTestUser.setPhone("5550100001");
		
		// getRoles is only safe to add to after this list is set on the new User.
		myTestUser.setRoles(new ArrayList<String>());
		myTestUser.getRoles().add("Front Office");
		myTestUser.getRoles().add("Missed Wall");
		
		System.out.println(myTestUser.toString());
		
		
		// Now add the user
		indianOps.addUser(myTestUser);
		
		System.out.println(indianOps.getUser(myTestUser.getLoginId()) );
		
		// create another object with same loginId and update the fields
		User modUser = new User();
		modUser.setLoginId("test.login.02102015");
		modUser.setFirstName("My actual name");
		modUser.setPassword("efgh");
		indianOps.updateUser(modUser);
		
		System.out.println(indianOps.getUser(myTestUser.getLoginId()) );
		
		// Now modify few roles
		modUser = new User();
		modUser.setLoginId("test.login.02102015");
		modUser.setLastName("Final Surname");
		modUser.setPhone("5550100002");
		// The new list keeps Missed Wall, adds FMAC and omits Front Office, so the final print
		// shows whether the update replaces or merges role lists.
		modUser.setRoles(new ArrayList<String>());
		
		modUser.getRoles().add("FMAC");
		modUser.getRoles().add("Missed Wall");
		indianOps.updateUser(modUser);
		
		// now see everything is update properly
		System.out.println(indianOps.getUser(myTestUser.getLoginId()) );

	}
}
