/*
 * Provisioning operations scoped to one organization: read its roles and users, add or update
 * users, and grant one of three fixed OpenFire roles by login id.
 */
package com.teltedor.um.services;

import com.teltedor.um.model.User;

import java.util.List;

public interface IndiaProvisioning {

	
	List<String> getAllRoles() throws Exception;
	User getUser(String loginId) throws Exception;
	void addUser(User user) throws Exception;
	void updateUser(User user) throws Exception;
	
	void assign2OpenFireWall(String loginId) throws Exception;
	void assign2OpenFireSupport(String loginId) throws Exception;
	void assign2OpenFireMonitor(String loginId) throws Exception;
}
