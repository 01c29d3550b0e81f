/*
 * Implements IndiaProvisioning by forwarding each call to the RepositoryService passed to the
 * constructor, with the organization fixed to IndiaOperations. addUser and updateUser write that
 * organization onto the caller's User object before forwarding, which overwrites any organization
 * already set on it. The three assign methods pass the OpenFire role constants declared on
 * RepositoryService. getAllRoles reduces Role objects to their names.
 */
package com.teltedor.um.services.impl;

import com.teltedor.um.model.Role;
import com.teltedor.um.model.User;
import com.teltedor.um.services.IndiaProvisioning;
import com.teltedor.um.services.RepositoryService;

import java.util.ArrayList;
import java.util.List;

public class IndiaProvisioningImpl implements IndiaProvisioning {

	private static final String ORGANIZATION = "IndiaOperations";
	
	RepositoryService repoService;
	public IndiaProvisioningImpl(RepositoryService repoService) {
		this.repoService = repoService;
	}
	
	@Override
	public List<String> getAllRoles() throws Exception {
		List<Role> roles = repoService.getAllRoles(ORGANIZATION);
		List<String> roleNames = new ArrayList<>();
		// A null role list from the repository yields an empty list, so callers never receive
		// null.
		if (roles != null)
		{
			for (Role r: roles)
			{
				roleNames.add(r.getName());
			}
			return roleNames;
		}
		return roleNames;
	}

	@Override
	public User getUser(String loginId) throws Exception {
		return repoService.searchUser(loginId);
	}

	@Override
	public void addUser(User user) throws Exception {
		// This mutates the caller's User, so the object still carries IndiaOperations after the
		// call.
		user.setOrganization(ORGANIZATION);
		repoService.addUser(user);
	}

	@Override
	public void updateUser(User user) throws Exception {
		user.setOrganization(ORGANIZATION);
		repoService.updateUser(user);
	}

	@Override
	public void assign2OpenFireWall(String loginId) throws Exception {
		repoService.assignRole(loginId, RepositoryService.OPEN_FIRE_WALL);

	}

	@Override
	public void assign2OpenFireSupport(String loginId) throws Exception {
		repoService.assignRole(loginId, RepositoryService.OPEN_FIRE_SUPPORT);

	}

	@Override
	public void assign2OpenFireMonitor(String loginId) throws Exception {
		repoService.assignRole(loginId, RepositoryService.OPEN_FIRE_MONITORS);

	}

}
