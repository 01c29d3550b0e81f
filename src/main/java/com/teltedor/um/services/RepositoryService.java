package com.teltedor.um.services;

import com.teltedor.um.model.Role;
import com.teltedor.um.model.User;

import java.util.List;
import java.util.Properties;

/**
 * All LDAP repository specific functionality is implemented in this.
 */
public interface RepositoryService {
	
	/**
	 * Role names used by the provisioning assign2OpenFire methods.
	 */
	public final static String OPEN_FIRE_MONITORS = "OF-Monitors";
	public final static String OPEN_FIRE_WALL = "OF-Wall";
	public final static String OPEN_FIRE_SUPPORT = "OF-Support";
	
	
	/**
	 * Initialize this service
	 */
	public void initialize(Properties properties);
	
	
	//##################### - User Management

	List<User> getAllUsers(String organization) throws Exception;
	
	/**
	 * Looks up one user by login id; provisioning getUser passes through to here.
	 */
	User searchUser(String username) throws Exception;
	
	/**
	 * Search for the users
	 * 
	 * 
	 *        [Attribute]([Condition]([Value]))
	 *  
	 * @param organization
	 * @param fieldName Optional field name upon which you want to search
	 * @param operator Optional rule to be applied on the field
	 * @param value Optional value about which the criteria needs to be applied
	 * @return List of users that satisfy the criteria
	 */
	List<User> searchUsers(String organization, String fieldName, String operator, String value) throws Exception;
	
	/**
	 * Add the new user to repository
	 * @param user
	 */
	void addUser(User user) throws Exception;
	
	/**
	 * Removes a user identified by login id.
	 */
	void removeUser(String loginId) throws Exception;
	
	/**
	 * The user is identified by its login id; callers may pass an object with only some fields
	 * set.
	 */
	void updateUser(User user) throws Exception;

	// #################### - Role Management
	
	/**
	 * All roles
	 * @param organization
	 */
	List<Role> getAllRoles(String organization) throws Exception;
	
	/**
	 * Fetch the roles by name within the organization
	 * @param role
	 * @param orgName
	 * @throws Exception
	 */
	List<Role> searchRoles(String role, String orgName) throws Exception;
	
	/**
	 * For the given role, find all its child roles
	 * 
	 * @param roleCd
	 * @param deep If you want a deep hierarchy to be searched in that case set it to true otherwise set it to false. TRUE is search with depth
	 */
	List<Role> getChildRoles(String roleCd, boolean deep) throws Exception;
	
	
	
	/**
	 * Add the new role to repository
	 * @param role
	 */
	void addRole(Role role) throws Exception;
	
	/**
	 * You have to ensure that the the removal is successfully
	 */
	void removeRole(String roleCd) throws Exception;
	
	
	/**
	 * Based on the loginId assign the role to the 
	 * @param loginId
	 * @param roleCd
	 */
	void assignRole(String loginId, String roleCd) throws Exception;
	
	/**
	 * Reverse of assignRole for the same login id and role code.
	 */
	void deassignRole(String loginId, String roleCd) throws Exception;
	
	// #################### - Login
	User login(String loginId, String password) throws InvalidLoginException, PasswordExpiredException, PasswordResetException, AccountLockedException;

	/**
	 * All the roles associated with this user
	 * @param loginId
	 */
	List<String> getUserRoles(String loginId) throws Exception;
	/**
	 * Checks direct membership only; isUserInRoleHierarchy also covers roles under the given one.
	 */
	boolean isUserInRole(String loginId, String roleName) throws Exception;
	
	/**
	 * Check whether user is in role or in roles hierarchy under this role
	 * @param loginId
	 * @param roleCd
	 * @throws Exception
	 */
	boolean isUserInRoleHierarchy(String loginId, String roleCd) throws Exception;
	
	/**
	 * First time set password by Admin and then later user must be forced to change password
	 * 
	 * @param loginId
	 * @param password
	 */
	boolean setUserPassword(String loginId, String password)throws InvalidLoginException, Exception;
	/**
	 * Change password for the user
	 * 
	 * @param loginId
	 * @param oldPassword
	 * @param newPassword
	 */
	boolean changePassword(String loginId, String oldPassword, String newPassword) throws InvalidLoginException, PasswordExpiredException, Exception;
	
	/**
	 * Activate the user so that the user is able to login into the portal
     *
	 * @param loginId
	 */
	void activateUser(String loginId) throws Exception;
	/**
	 * Deactivate the user so that the user is not able to login
	 * @param loginId
	 */
	void deactivateUser(String loginId) throws Exception ;
}
