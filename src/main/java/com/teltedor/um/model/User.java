/*
 * Mutable bean carrying a directory user's login id, names, contact data, password, organization
 * and role names, with no validation, so any field may be null. The tests fill one before adding a
 * user and read fields back from searches and logins.
 */
package com.teltedor.um.model;

import java.util.List;

/**
 * A person in the directory; roles holds the names of the groups the user belongs to.
 */
public class User {

	private String loginId;
	private String firstName;
	private String lastName;
	private String email;
	/**
	 * Held as plain text exactly as set; the tests set it before adding a user and later log in
	 * with it.
	 */
	private String password;
	private String phone;
	private String organization;
	/**
	 * Names of roles, not Role objects.
	 */
	private List<String> roles;

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(List<String> roles) {
		// The list is stored by reference, not copied, so later changes to the caller's list show
		// through getRoles.
		this.roles = roles;
	}

	/**
	 * Every field but the password.
	 */
	@Override
	public String toString() {
		return "User [loginId=" + loginId + ", firstName=" + firstName + ", lastName=" + lastName + ", email=" + email
				+ ", phone=" + phone + ", organization=" + organization + ", roles=" + roles + "]";
	}
}
