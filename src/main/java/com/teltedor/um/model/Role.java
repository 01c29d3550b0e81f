/*
 * Plain data holder for a directory group with no logic or checks, so each getter returns just
 * what its setter last stored, or null if never set.
 */
package com.teltedor.um.model;

/**
 * A group in the directory; parentRole names the role above it in the hierarchy.
 */
public class Role {

	private String name;
	private String organization;
	private String description;
	/**
	 * The parent is kept as a role name, not a Role object; the tests pass null for a role at the
	 * top of a hierarchy.
	 */
	private String parentRole;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getParentRole() {
		return parentRole;
	}

	public void setParentRole(String parentRole) {
		this.parentRole = parentRole;
	}
}
