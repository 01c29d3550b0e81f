/*
 * Reads a text file of comma-separated user records and files each one as a new or updated user
 * through the provisioning service, returning the login ids that were stored. parseFile returns
 * the non-empty lines of the file, or null when it cannot be opened or read. split turns each line
 * into User fields, looks up an existing user by chat id to choose between add and update, and
 * collects the ids whose call succeeded. AddUser and getUserAfterAutentication try factory
 * initialization again when a service comes back null. main removes one role assignment from one
 * login.
 */
package com.teltedor.um.test;

import com.teltedor.um.model.User;
import com.teltedor.um.services.IndiaProvisioning;
import com.teltedor.um.services.RepositoryService;
import com.teltedor.um.services.factory.ProvisioningFactory;
import com.teltedor.um.services.factory.RepositoryFactory;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ParseFile {
/**
 * Only zero-length lines are dropped; lines holding only spaces are kept because isEmpty checks
 * length alone.
 */
public static List<String> parseFile(String fileName){
		
		List<String> lines = new ArrayList<String>();
		BufferedReader in = null;
		String line = null;
		try {
			in = new BufferedReader(new FileReader(fileName));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			// Returning null lets callers tell an unreadable file apart from an empty one, which
			// yields an empty list.
			return null;
		}
		try {
			while( (line = in.readLine())!=null) {
				if(line.isEmpty()){
					continue;
				}
				lines.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return lines;
	}
	
	/**
	 * Adds or updates a User for each comma-separated line and returns the login ids filed. Field
	 * order is first name, last name, chat id, chat password, email, mobile, role; the role field
	 * is the rest of the line and may name several roles separated by commas.
	 */
	public static List<String> split(String fileName){
		List<String> lines = null;
		List<String> filed = new ArrayList<String>();
		if(fileName !=null) {
			lines = parseFile(fileName);
		}
		// A null file name or an unreadable file both end here with an empty result.
		if(lines == null) {
			return filed;
		}
		for(String line:lines) {
			if(line ==null) {continue;}
			// A line with fewer than seven fields is skipped and not filed.
			String[] tokens = line.split(",", 7);
			if(tokens.length < 7) {continue;}
			
			String firstName = tokens[0];
			String lastName = tokens[1];
			String chatId = tokens[2];
			String chatPassword = tokens[3];
			String emailId = tokens[4];
			String mobile = tokens[5];
			String roleName = tokens[6];
			
			User user = null;
			// Once initialized, the factory returns the same cached service on every call, so
			// fetching it per line reuses that instance.
			IndiaProvisioning indiaProvisioning = ProvisioningFactory.getIndiaProvisioningService();
			// An empty chat id skips the lookup, so the line is treated as a new user.
			if(chatId != null && chatId.length() >0){
				try {
					// A failed lookup is only printed and leaves user null, so an add is attempted
					// instead of an update.
					user= indiaProvisioning.getUser(chatId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			boolean isNew = user == null;
			if(isNew) {
				user = new User();
				user.setLoginId(chatId);
			}
			 
			user.setFirstName(firstName);
			user.setLastName(lastName);
			user.setLoginId(chatId);
			user.setPassword(chatPassword);
			user.setPhone(mobile);
			user.setEmail(emailId);
			// The role list is always replaced: an empty role field gives the user an empty list.
			List<String> roles = new ArrayList<String>();
			if(roleName !=null && roleName.length()>0) {
				if(roleName.contains(",")){
					// String.split trims trailing empty strings and does not trim spaces, so
					// "R1,R2," gives [R1, R2] and "R1, R2" gives [R1, " R2"].
					String[] roleNamesArray = roleName.split(",");
					for(String role:roleNamesArray){
						roles.add(role);
					}
				}else{
					roles.add(roleName);
				}
			}
			user.setRoles(roles);
			try {
				if(isNew) {
					indiaProvisioning.addUser(user);
				}else{
					indiaProvisioning.updateUser(user);
				}
				// Only ids whose add or update returned without throwing are recorded.
				filed.add(chatId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return filed;
	}
	
	public static void  AddUser() {
		String roleName = "Software";
		List<String> roles = new ArrayList<String>();
		User userDetails = new User();
		userDetails.setFirstName("Sample");
		userDetails.setLastName("Tester");
		userDetails.setLoginId("10001SampleTester");
		userDetails.setPassword("PASSWORD_PLACEHOLDER");
		userDetails.setPhone("5550100003");
		userDetails.setEmail("sample.tester@mail.example");
		// The fixed name has no comma, so this path always yields the single role Software.
		if(roleName !=null && roleName.length()>0) {
			if(roleName.contains(",")){
				String[] roleNamesArray = roleName.split(",");
				for(String role:roleNamesArray){
					roles.add(role);
				}
			}else{
				roles.add(roleName);
			}
		}
		userDetails.setRoles(roles);
		// getIndiaProvisioningService itself attempts initFactory once when its service is null.
		IndiaProvisioning indiaProvisioning = ProvisioningFactory.getIndiaProvisioningService();
		// Provisioning is null when the repository could not be initialized, so that is tried again.
		if(indiaProvisioning == null) {
			try {
				RepositoryFactory.initFactory();
				indiaProvisioning = ProvisioningFactory.getIndiaProvisioningService();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			indiaProvisioning.addUser(userDetails);
		} catch (Exception e) {
			System.out.println("Exception In add user in Repository");
			e.printStackTrace();
		}
	}
	
	public static User  getUserAfterAutentication(String loginId, String password){
		User user = null;
		// getRepositoryService already attempts initialization once when the singleton is null;
		// the block below makes one more attempt.
		RepositoryService repositoryService = RepositoryFactory.getRepositoryService();
		if(repositoryService == null) {
			try {
				RepositoryFactory.initFactory();
				repositoryService = RepositoryFactory.getRepositoryService();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		 try {
			 // Every checked login failure (invalid login, expired or reset password, locked
			 // account) is caught here, so the method returns null in those cases.
			 user = repositoryService.login(loginId,password);
		} catch (Exception e) {
			System.out.println("Exception In add user in Repository");
			e.printStackTrace();
		}
		 return user;
	}
	public static void main(String args[]){
		// The factory initializes the repository on first use, so main needs no explicit setup
		// call.
		RepositoryService service = RepositoryFactory.getRepositoryService();
		try {
			service.deassignRole("sample.login", "Management");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
}
