/*
 * Stores users and roles for the repository service in an LDAP directory through the OpenDJ SDK. A
 * user is an inetOrgPerson entry at uid=<id>,ou=people,o=<org>,<baseDN>. A role is a
 * groupOfUniqueNames entry at cn=<name>,ou=groups,o=<org>,<baseDN>, whose businessCategory names
 * its parent role. initialize must run first, since it sets the connection factory and admin
 * credentials that the other operations read. Most operations open a connection, bind as the admin
 * and close it in finally, while private helpers reuse the caller's connection. Membership is
 * written as uniqueMember on the group and read back from the user's isMemberOf values.
 */
package com.teltedor.um.services.impl;

import com.forgerock.opendj.ldap.extensions.PasswordPolicyStateExtendedRequest;
import com.teltedor.um.model.Role;
import com.teltedor.um.model.User;
import com.teltedor.um.services.AccountLockedException;
import com.teltedor.um.services.InvalidLoginException;
import com.teltedor.um.services.PasswordExpiredException;
import com.teltedor.um.services.PasswordResetException;
import com.teltedor.um.services.RepositoryService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.forgerock.opendj.ldap.AuthenticationException;
import org.forgerock.opendj.ldap.ByteString;
import org.forgerock.opendj.ldap.Connection;
import org.forgerock.opendj.ldap.DecodeException;
import org.forgerock.opendj.ldap.DecodeOptions;
import org.forgerock.opendj.ldap.Entry;
import org.forgerock.opendj.ldap.LdapException;
import org.forgerock.opendj.ldap.LDAPConnectionFactory;
import org.forgerock.opendj.ldap.LinkedHashMapEntry;
import org.forgerock.opendj.ldap.ModificationType;
import org.forgerock.opendj.ldap.ResultCode;
import org.forgerock.opendj.ldap.SearchScope;
import org.forgerock.opendj.ldap.controls.PasswordExpiredResponseControl;
import org.forgerock.opendj.ldap.controls.PasswordPolicyErrorType;
import org.forgerock.opendj.ldap.controls.PasswordPolicyRequestControl;
import org.forgerock.opendj.ldap.controls.PasswordPolicyResponseControl;
import org.forgerock.opendj.ldap.requests.AddRequest;
import org.forgerock.opendj.ldap.requests.BindRequest;
import org.forgerock.opendj.ldap.requests.CompareRequest;
import org.forgerock.opendj.ldap.requests.DeleteRequest;
import org.forgerock.opendj.ldap.requests.ModifyRequest;
import org.forgerock.opendj.ldap.requests.PasswordModifyExtendedRequest;
import org.forgerock.opendj.ldap.requests.Requests;
import org.forgerock.opendj.ldap.requests.SearchRequest;
import org.forgerock.opendj.ldap.responses.BindResult;
import org.forgerock.opendj.ldap.responses.CompareResult;
import org.forgerock.opendj.ldap.responses.PasswordModifyExtendedResult;
import org.forgerock.opendj.ldap.responses.Result;
import org.forgerock.opendj.ldap.responses.SearchResultEntry;
import org.forgerock.opendj.ldif.ConnectionEntryReader;

public class OpenDJService implements RepositoryService {

	/**
	 * Created by initialize from the host and port properties, and each operation draws a fresh
	 * connection from it, so it stays null and unusable until initialize has run.
	 */
	private LDAPConnectionFactory connectionFactory = null;
	/**
	 * DN and password used for each admin bind; login and changePassword never bind with them and
	 * work on an unbound connection.
	 */
	private String adminUser;
	private String adminPwd;
	/**
	 * Root suffix under which each organization sits as o=<org>. getOrgFromDN locates it inside
	 * entry DNs, and every search starts at it except the one in hasAttribute, which starts at an
	 * organization's groups suffix.
	 */
	private String baseDN;
	
	private static final String ATTR_CN = "cn";
	private static final String ATTR_DN = "dn";
	private static final String ATTR_SN = "sn";
	private static final String ATTR_GIVEN_NAME = "givenName";
	private static final String ATTR_MAIL = "mail";
	private static final String ATTR_OBJ_CLASS = "objectClass";
	private static final String ATTR_OU = "ou";
	private static final String ATTR_O = "o";
	private static final String ATTR_UID = "uid";
	private static final String ATTR_UNIQUE_MEMBER = "uniqueMember";
	/**
	 * Operational attribute holding the DNs of the groups a user belongs to; the server returns it
	 * only when it is requested by name, which is why it appears in userAttributesWithGroups and
	 * in the role lookups.
	 */
	private static final String ATTR_ISMEMBEROF = "isMemberOf";
	private static final String ATTR_DESCRIPTION = "description";
	private static final String ATTR_PHONE = "telephoneNumber";
	/**
	 * Used on group entries to hold the name of the parent role, which getChildRoles and
	 * isUserInRoleHierarchy follow.
	 */
	private static final String ATTR_BIZ_CAT = "businessCategory";

	private static final String VALUE_GROUP_OF_UNIQ_NAMES = "groupOfUniqueNames";
	private static final String VALUE_TOP = "top";
	private static final String VALUE_PERSON = "person";
	private static final String VALUE_ORG_PERSON = "organizationalPerson";
	private static final String VALUE_ORG = "organization";
	private static final String VALUE_ORG_UNIT = "organizationalUnit";
	private static final String VALUE_INET_ORG_PERSON = "inetOrgPerson";

	private static String[] minUserAttributes = { ATTR_DN, ATTR_MAIL, ATTR_GIVEN_NAME, ATTR_SN, ATTR_UID, ATTR_PHONE };
	/**
	 * Attribute list for user searches whose results go through mapUserEntry, so that the roles
	 * list can be filled from isMemberOf.
	 */
	private static String[] userAttributesWithGroups = { ATTR_DN, ATTR_MAIL, ATTR_GIVEN_NAME, ATTR_SN, ATTR_UID, ATTR_PHONE,
			ATTR_ISMEMBEROF };

	@Override
	public void initialize(Properties props) {
		String host = props.getProperty("host");
		String strPort = props.getProperty("port");
		int port = 389;
		// A missing or non-numeric port falls back to 389: Integer.valueOf throws for null or for
		// text such as abc, and the empty catch keeps the default, while "636" gives 636.
		try {
			port = Integer.valueOf(strPort);
		} catch (Exception e) {
		}
		adminUser = props.getProperty("adminuser");
		adminPwd = props.getProperty("adminpwd");
		baseDN = props.getProperty("basedn");
		// Only the factory is built here and no connection is opened, so a wrong host first shows
		// up when an operation calls getConnection.
		connectionFactory = new LDAPConnectionFactory(host, port);
	}

	@Override
	public List<User> getAllUsers(String organization) throws Exception {
		// With every name filter null, searchUsers matches all person entries and then keeps those
		// whose DN lies under the given organization; a null organization returns users of all
		// organizations.
		return searchUsers(null, null, null, organization);
	}

	// escapes the special characters of an LDAP filter assertion value (RFC 4515)
	private static String escapeFilterValue(String value) {
		if (value == null)
			return null;
		// Each special character becomes a backslash and its two-digit hex code, so a*(b) is sent
		// as a\2a\28b\29, and a caller's asterisk matches literally instead of acting as a
		// wildcard.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// escapes the special characters of an attribute value used in a DN (RFC 4514)
	private static String escapeDNValue(String value) {
		if (value == null)
			return null;
		// Characters with meaning in a DN get a backslash in front, so "Smith, Jr" becomes Smith\,
		// Jr, and a NUL character becomes \00.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case ',':
			case '+':
			case '"':
			case '\\':
			case '<':
			case '>':
			case ';':
			case '=':
				sb.append('\\').append(c);
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				// A space is escaped only as the first or last character, and '#' only as the
				// first, so " #a b " becomes \ #a b\ with the inner space and the '#' left alone.
				if ((c == ' ' && (i == 0 || i == value.length() - 1)) || (c == '#' && i == 0))
					sb.append('\\').append(c);
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Takes the organization name from an entry DN by dropping the baseDN and the comma before it,
	 * then keeping what follows the last ",o=". With baseDN dc=example,dc=com, the DN
	 * uid=jo,ou=people,o=Acme,dc=example,dc=com first becomes uid=jo,ou=people,o=Acme and then
	 * Acme. The name is returned as it is written in the DN string.
	 */
	private String getOrgFromDN(String dn) {
		// cut off baseDN
		dn = dn.substring(0, dn.indexOf(baseDN)-1);
		// find last orgunit
		dn = dn.substring(dn.lastIndexOf(",o=") + 3);
		return dn;
	}

	/**
	 * Finds the organization a login id belongs to by searching the whole tree for a person with
	 * that uid and reading the organization from the DN of the first match. Only uid is requested,
	 * since the DN alone carries the answer, and null means no person matched.
	 */
	private String getUserOrgFromDN(String loginId, Connection connection) throws Exception {
		String searchString = new StringBuilder("(").append(ATTR_UID).append("=").append(escapeFilterValue(loginId))
				.append(")").toString();

		if (!searchString.isEmpty())
			searchString = new StringBuilder("(&(objectclass=").append(VALUE_PERSON).append(")").append(searchString)
					.append(")").toString();
		else
			searchString = new StringBuilder("(objectclass=").append(VALUE_PERSON).append(")").toString();

		SearchRequest searchRequest = Requests.newSearchRequest(baseDN, SearchScope.WHOLE_SUBTREE, searchString,
				ATTR_UID);
		ConnectionEntryReader reader = null;
		try {
			reader = connection.search(searchRequest);
			while (reader.hasNext()) {
				if (reader.isEntry()) {
					SearchResultEntry entry = reader.readEntry();
					return getOrgFromDN(entry.getName().toString());
				}
			}
			return null;
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Same lookup as getUserOrgFromDN, but for a groupOfUniqueNames entry matched on cn. When the
	 * same role name exists in several organizations, the first entry the server returns decides;
	 * null means no such group.
	 */
	private String getRoleOrgFromDN(String roleName, Connection connection) throws Exception {
		String searchString = new StringBuilder("(").append(ATTR_CN).append("=").append(escapeFilterValue(roleName)).append(")")
				.toString();
		searchString = new StringBuilder("(&(objectclass=").append(VALUE_GROUP_OF_UNIQ_NAMES).append(")")
				.append(searchString).append(")").toString();

		SearchRequest searchRequest = Requests.newSearchRequest(baseDN, SearchScope.WHOLE_SUBTREE, searchString,
				ATTR_CN);
		ConnectionEntryReader reader = null;
		try {
			reader = connection.search(searchRequest);
			while (reader.hasNext()) {
				if (reader.isEntry()) {
					SearchResultEntry entry = reader.readEntry();
					return getOrgFromDN(entry.getName().toString());
				}
			}
			return null;
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	@Override
	public User searchUser(String loginId) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());
			String searchString = new StringBuilder("(").append(ATTR_UID).append("=").append(escapeFilterValue(loginId))
					.append(")").toString();

			if (!searchString.isEmpty())
				searchString = new StringBuilder("(&(objectclass=").append(VALUE_PERSON).append(")").append(searchString)
						.append(")").toString();
			else
				searchString = new StringBuilder("(objectclass=").append(VALUE_PERSON).append(")").toString();

			SearchRequest searchRequest = Requests.newSearchRequest(baseDN, SearchScope.WHOLE_SUBTREE, searchString,
					userAttributesWithGroups);

			ConnectionEntryReader reader = connection.search(searchRequest);
			while (reader.hasNext()) {
				if (reader.isEntry()) {
					SearchResultEntry entry = reader.readEntry();
					return mapUserEntry(entry);
				}
			}
			return null;
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	/**
	 * For org Acme and baseDN dc=example,dc=com this gives ou=people,o=Acme,dc=example,dc=com; the
	 * organization is DN-escaped and the baseDN is appended as configured.
	 */
	private String getPeopleSuffix(String org) {
		return new StringBuilder("ou=people,o=").append(escapeDNValue(org)).append(",").append(baseDN).toString();
	}

	/**
	 * Builds uid=<userId> under the people suffix, e.g. uid=jo,ou=people,o=Acme,dc=example,dc=com.
	 * The result only points at the entry when org is the organization it was created in, so
	 * callers that do not know it look it up with getUserOrgFromDN first.
	 */
	public String makeUserDN(String userId, String org) {
		return new StringBuilder(ATTR_UID).append("=").append(escapeDNValue(userId)).append(",").append(getPeopleSuffix(org)).toString();
	}

	/**
	 * Groups counterpart of getPeopleSuffix, giving ou=groups,o=<org>,<baseDN>.
	 */
	private String getGroupSuffix(String org) {
		return new StringBuilder("ou=groups,o=").append(escapeDNValue(org)).append(",").append(baseDN).toString();
	}

	/**
	 * Builds cn=<groupName>,ou=groups,o=<org>,<baseDN>, the DN that addRole creates and that the
	 * membership methods modify.
	 */
	public String makeGroupDN(String groupName, String org) {
		return new StringBuilder(ATTR_CN).append("=").append(escapeDNValue(groupName)).append(",").append(getGroupSuffix(org)).toString();
	}

	/**
	 * Opens and closes its own admin connection, ignores organizations, and reports true if a
	 * group with this cn exists anywhere under baseDN.
	 */
	public boolean groupExists(String groupName) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());
			return groupExists(groupName, connection);
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	/**
	 * Returns true on the first search entry without reading it, so it only tells whether some
	 * group with this cn exists, not where it is.
	 */
	private boolean groupExists(String groupName, Connection connection) throws Exception {
		String searchString = new StringBuilder("(").append(ATTR_CN).append("=").append(escapeFilterValue(groupName))
				.append(")").toString();

		searchString = new StringBuilder("(&(objectclass=").append(VALUE_GROUP_OF_UNIQ_NAMES).append(")")
				.append(searchString).append(")").toString();

		SearchRequest searchRequest = Requests.newSearchRequest(baseDN, SearchScope.WHOLE_SUBTREE, searchString, ATTR_CN);

		ConnectionEntryReader reader = null;
		try {
			reader = connection.search(searchRequest);
			while (reader.hasNext()) {
				if (reader.isEntry()) {
					return true;
				}
			}
			return false;
		} finally {
			if (reader != null)
				reader.close();
		}
	}
	
	/**
	 * Searches all groups with this cn across the tree and returns true only if one of them sits
	 * in orgName, comparing against the organization taken from each DN. Entries from other
	 * organizations are skipped rather than ending the loop.
	 */
	private boolean groupExists(String groupName, String orgName, Connection connection) throws Exception {
		String searchString = new StringBuilder("(").append(ATTR_CN).append("=").append(escapeFilterValue(groupName))
				.append(")").toString();

		searchString = new StringBuilder("(&(objectclass=").append(VALUE_GROUP_OF_UNIQ_NAMES).append(")")
				.append(searchString).append(")").toString();

		SearchRequest searchRequest = Requests.newSearchRequest(baseDN, SearchScope.WHOLE_SUBTREE, searchString, ATTR_CN);

		ConnectionEntryReader reader = null;
		try {
			reader = connection.search(searchRequest);
			while (reader.hasNext()) {
				if (reader.isEntry()) {
					SearchResultEntry entry = reader.readEntry();
					if (orgName.equals(getOrgFromDN(entry.getName().toString())))
						return true;
				}
			}
			return false;
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Converts a person entry into a User. The entry must carry uid, and when it has no mail the
	 * uid is stored as the email as well.
	 */
	private User mapUserEntry(SearchResultEntry entry) {
		User user = new User();
		if (entry.getAttribute(ATTR_MAIL) != null)
			user.setEmail(entry.getAttribute(ATTR_MAIL).firstValueAsString());
		else
			user.setEmail(entry.getAttribute(ATTR_UID).firstValueAsString());
		if (entry.getAttribute(ATTR_GIVEN_NAME) != null)
			user.setFirstName(entry.getAttribute(ATTR_GIVEN_NAME).firstValueAsString());
		if (entry.getAttribute(ATTR_SN) != null)
			user.setLastName(entry.getAttribute(ATTR_SN).firstValueAsString());
		if (entry.getAttribute(ATTR_PHONE) != null)
			user.setPhone(entry.getAttribute(ATTR_PHONE).firstValueAsString());
		user.setLoginId(entry.getAttribute(ATTR_UID).firstValueAsString());
		user.setOrganization(getOrgFromDN(entry.getName().toString()));

		// The roles list is set before the isMemberOf checks, so a user without memberships gets
		// an empty list rather than null.
		user.setRoles(new ArrayList<String>());
		
		if (entry.getAttribute(ATTR_ISMEMBEROF) == null)
			return user;
		Iterator<ByteString> values = entry.getAttribute(ATTR_ISMEMBEROF).iterator();
		if (values == null)
			return user;
		while (values.hasNext()) {
			String groupDN = values.next().toString();
			// A role name is the text between the first '=' and the first ',' of the group DN, so
			// cn=admins,ou=groups,o=Acme,dc=example,dc=com yields admins; groups with the same cn
			// in different organizations give the same name.
			String groupName = groupDN.substring(groupDN.indexOf('=') + 1, groupDN.indexOf(','));
			user.getRoles().add(groupName);
		}
		
		return user;
	}

	/**
	 * Builds a Role from a group entry, using cn as the name, the optional description,
	 * businessCategory as the parent role name, and the organization taken from the DN.
	 */
	private Role mapRoleEntry(SearchResultEntry entry) {
		Role role = new Role();
		role.setName(entry.getAttribute(ATTR_CN).firstValueAsString());
		if (entry.getAttribute(ATTR_DESCRIPTION) != null)
			role.setDescription(entry.getAttribute(ATTR_DESCRIPTION).firstValueAsString());
		if (entry.getAttribute(ATTR_BIZ_CAT) != null)
			role.setParentRole(entry.getAttribute(ATTR_BIZ_CAT).firstValueAsString());
		role.setOrganization(getOrgFromDN(entry.getName().toString()));
		return role;
	}

	@Override
	public List<User> searchUsers(String firstName, String lastName, String email, String organization)
			throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());
			String searchString = "";
			// Each non-blank name becomes a prefix filter by adding an unescaped '*' after the
			// escaped value, so firstName Jo and lastName Sm give
			// (&(objectclass=person)(givenName=Jo*)(sn=Sm*)). Blank or whitespace-only values add
			// nothing, and when none are left the filter is just (objectclass=person).
			if (firstName != null && !firstName.trim().isEmpty())
				searchString += new StringBuilder("(").append(ATTR_GIVEN_NAME).append("=")
						.append(escapeFilterValue(firstName)).append("*)").toString();
			if (lastName != null && !lastName.trim().isEmpty())
				searchString += new StringBuilder("(").append(ATTR_SN).append("=").append(escapeFilterValue(lastName))
						.append("*)").toString();
			if (email != null && !email.trim().isEmpty())
				searchString += new StringBuilder("(").append(ATTR_MAIL).append("=").append(escapeFilterValue(email))
						.append("*)").toString();
			if (!searchString.isEmpty())
				searchString = new StringBuilder("(&(objectclass=").append(VALUE_PERSON).append(")").append(searchString)
						.append(")").toString();
			else
				searchString = new StringBuilder("(objectclass=").append(VALUE_PERSON).append(")").toString();

			List<User> users = new ArrayList<User>();

			SearchRequest searchRequest = Requests.newSearchRequest(baseDN, SearchScope.WHOLE_SUBTREE, searchString,
					userAttributesWithGroups);
			ConnectionEntryReader reader = connection.search(searchRequest);
			while (reader.hasNext()) {
				if (reader.isEntry()) {
					SearchResultEntry entry = reader.readEntry();
					// The organization is filtered on the client against the DN of each entry, so
					// the server returns matches from all organizations and the others are dropped
					// here.
					if (organization != null && !organization.equals(getOrgFromDN(entry.getName().toString())))
						continue;
					users.add(mapUserEntry(entry));
				}
			}
			return users;
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	@Override
	public void addUser(User user) throws Exception {

		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());

			String userDN = makeUserDN(user.getLoginId(), user.getOrganization());

			Entry userEntry = new LinkedHashMapEntry();
			userEntry.setName(userDN);
			// cn is composed as the first name, a space and the last name, e.g. Jo Smith; the four
			// object classes allow givenName, mail and telephoneNumber on the entry.
			userEntry.addAttribute(ATTR_CN, new StringBuilder(String.valueOf(user.getFirstName())).append(" ")
					.append(user.getLastName()).toString());
			userEntry.addAttribute(ATTR_GIVEN_NAME, user.getFirstName());
			userEntry.addAttribute(ATTR_SN, user.getLastName());
			userEntry.addAttribute(ATTR_MAIL, user.getEmail());
			if (user.getPhone() != null && !user.getPhone().trim().isEmpty())
				userEntry.addAttribute(ATTR_PHONE, user.getPhone());
			userEntry.addAttribute(ATTR_OBJ_CLASS, VALUE_TOP);
			userEntry.addAttribute(ATTR_OBJ_CLASS, VALUE_PERSON);
			userEntry.addAttribute(ATTR_OBJ_CLASS, VALUE_ORG_PERSON);
			userEntry.addAttribute(ATTR_OBJ_CLASS, VALUE_INET_ORG_PERSON);

			AddRequest request = Requests.newAddRequest(userEntry);
			connection.add(request);

			// add to groups
			if (user.getRoles() != null) {
				// For each role, the group in the user's own organization is preferred. If there
				// is none, the first group with that cn anywhere is used, and a role with no group
				// at all is skipped without error.
				for (String roleName : user.getRoles()) {
					String org = user.getOrganization();
					if (!groupExists(roleName, org, connection))
						org = getRoleOrgFromDN(roleName, connection);
					if (org == null)
						continue;

					String groupDN = makeGroupDN(roleName, org);

					// check if the member already exists
					boolean bAdd = true;
					// hasAttribute opens a separate connection and checks the group at groupDN.
					if (hasAttribute(roleName, org, ATTR_UNIQUE_MEMBER)) {
						// The compare is issued only when the group already has uniqueMember
						// values. COMPARE_FALSE means the user is not yet a member; any other code
						// leaves bAdd false, so an existing value is not added a second time.
						CompareRequest compareRequest = Requests.newCompareRequest(groupDN, ATTR_UNIQUE_MEMBER, userDN);
						CompareResult result = connection.compare(compareRequest);
						bAdd = (result.getResultCode() == ResultCode.COMPARE_FALSE);
					}

					if (bAdd) {
						ModifyRequest modRequest = Requests.newModifyRequest(groupDN);
						modRequest.addModification(ModificationType.ADD, ATTR_UNIQUE_MEMBER, userDN);
						connection.modify(modRequest);
					}
				}
			}
		} finally {
			// Closing happens before the password step, so the password is set on a separate
			// connection only after the entry and its memberships exist; an exception in the block
			// above skips the password entirely.
			if (connection != null)
				connection.close();
		}

		// Set the user initial password
		if (user.getPassword() != null)
			setUserPassword(user.getLoginId(), user.getPassword());
	}

	@Override
	public void removeUser(String loginId) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());

			DeleteRequest request = Requests.newDeleteRequest(makeUserDN(loginId, getUserOrgFromDN(loginId, connection)));
			connection.delete(request);
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	@Override
	public List<Role> getAllRoles(String organization) throws Exception {
		// A null role name makes searchRoles list every group, optionally restricted to one
		// organization.
		return searchRoles(null, organization);
	}

	@Override
	public List<Role> searchRoles(String role, String organization) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());
			String searchString = "";
			if (role != null)
				searchString = new StringBuilder("(").append(ATTR_CN).append("=").append(escapeFilterValue(role))
						.append(")").toString();
			if (!searchString.isEmpty())
				searchString = new StringBuilder("(&(objectclass=").append(VALUE_GROUP_OF_UNIQ_NAMES).append(")")
						.append(searchString).append(")").toString();
			else
				searchString = new StringBuilder("(objectclass=").append(VALUE_GROUP_OF_UNIQ_NAMES).append(")").toString();

			SearchRequest searchRequest = Requests.newSearchRequest(baseDN, SearchScope.WHOLE_SUBTREE, searchString, "*");

			ConnectionEntryReader reader = connection.search(searchRequest);
			List<Role> roles = new ArrayList<Role>();
			while (reader.hasNext()) {
				if (reader.isEntry()) {
					SearchResultEntry entry = reader.readEntry();
					if (organization != null && !organization.equals(getOrgFromDN(entry.getName().toString())))
						continue;
					roles.add(mapRoleEntry(entry));
				}
			}
			return roles;
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	/**
	 * Collects into children every group whose businessCategory equals parent. Each level's names
	 * are gathered and its reader closed before recursing, so the deeper searches start only after
	 * the current one is done. A role's direct children are added together, then each child's
	 * subtree in turn: with A over B and C, B over D and D over G, the list for A is B, C, D, G.
	 */
	private void getChildRoles(Connection connection, String parent, List<Role> children, boolean recurse)
			throws Exception {
		String searchString = new StringBuilder("(").append(ATTR_BIZ_CAT).append("=").append(escapeFilterValue(parent))
				.append(")").toString();
		searchString = new StringBuilder("(&(objectclass=").append(VALUE_GROUP_OF_UNIQ_NAMES).append(")")
				.append(searchString).append(")").toString();

		SearchRequest searchRequest = Requests.newSearchRequest(baseDN, SearchScope.WHOLE_SUBTREE, searchString, "*");
		ConnectionEntryReader reader = null;
		List<String> newRoles = new ArrayList<String>();
		try {
			reader = connection.search(searchRequest);
			while (reader.hasNext()) {
				if (reader.isEntry()) {
					SearchResultEntry entry = reader.readEntry();
					Role role = mapRoleEntry(entry);
					children.add(role);
					newRoles.add(role.getName());
				}
			}
		} finally {
			if (reader != null)
				reader.close();
		}

		// Without recursion, only the direct children are returned.
		if (!recurse)
			return;

		for (String r : newRoles) {
			getChildRoles(connection, r, children, recurse);
		}
	}

	@Override
	public List<Role> getChildRoles(String role, boolean deep) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());

			List<Role> children = new ArrayList<Role>();
			getChildRoles(connection, role, children, deep);
			return children;
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	@Override
	public void addRole(Role role) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());

			String groupDN = makeGroupDN(role.getName(), role.getOrganization());

			Entry groupEntry = new LinkedHashMapEntry();
			groupEntry.setName(groupDN);
			groupEntry.addAttribute(ATTR_CN, role.getName());
			if (role.getDescription() != null && !role.getDescription().isEmpty())
				groupEntry.addAttribute(ATTR_DESCRIPTION, role.getDescription());
			if (role.getParentRole() != null && !role.getParentRole().isEmpty())
				groupEntry.addAttribute(ATTR_BIZ_CAT, role.getParentRole());
			groupEntry.addAttribute(ATTR_OBJ_CLASS, VALUE_TOP);
			groupEntry.addAttribute(ATTR_OBJ_CLASS, VALUE_GROUP_OF_UNIQ_NAMES);

			AddRequest request = Requests.newAddRequest(groupEntry);
			connection.add(request);
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	@Override
	public void removeRole(String roleName) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());

			DeleteRequest request = Requests.newDeleteRequest(makeGroupDN(roleName, getRoleOrgFromDN(roleName, connection)));
			connection.delete(request);
		} finally {
			if (connection != null)
				connection.close();
		}
	}
	
	/**
	 * Opens its own admin connection. Only the group with this cn in the organization is inspected.
	 */
	public boolean hasAttribute(String groupName, String org, String attr) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());
			String searchString = new StringBuilder("(").append(ATTR_CN).append("=").append(escapeFilterValue(groupName))
					.append(")").toString();

			searchString = new StringBuilder("(&(objectclass=").append(VALUE_GROUP_OF_UNIQ_NAMES).append(")")
					.append(searchString).append(")").toString();

			// The search starts at ou=groups of the given organization, and the first entry found
			// decides: true if it carries attr, false if it does not, and false when no group
			// matches.
			SearchRequest searchRequest = Requests.newSearchRequest(getGroupSuffix(org), SearchScope.WHOLE_SUBTREE,
					searchString, "*");

			ConnectionEntryReader reader = connection.search(searchRequest);
			while (reader.hasNext()) {
				if (reader.isEntry()) {
					SearchResultEntry entry = reader.readEntry();
					if (entry.getAttribute(attr) != null)
						return true;
					else
						return false;
				}
			}
			return false;
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	@Override
	public void assignRole(String loginId, String roleName) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());

			String org = getUserOrgFromDN(loginId, connection);
			String memberDN = makeUserDN(loginId, org);

			if (!groupExists(roleName, org, connection))
				org = getRoleOrgFromDN(roleName, connection);
			if (org == null)
				return;

			String groupDN = makeGroupDN(roleName, org);

			// check if the member already exists
			boolean bAdd = true;
			if (hasAttribute(roleName, org, ATTR_UNIQUE_MEMBER)) {
				CompareRequest compareRequest = Requests.newCompareRequest(groupDN, ATTR_UNIQUE_MEMBER, memberDN);
				CompareResult result = connection.compare(compareRequest);
				bAdd = (result.getResultCode() == ResultCode.COMPARE_FALSE);
			}

			if (bAdd) {
				ModifyRequest modRequest = Requests.newModifyRequest(groupDN);
				modRequest.addModification(ModificationType.ADD, ATTR_UNIQUE_MEMBER, memberDN);
				connection.modify(modRequest);
			}
		} catch (Exception ex) {
			// The error is printed and rethrown unchanged, so callers still see the original
			// exception.
			ex.printStackTrace();
			throw ex;
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	@Override
	public void deassignRole(String loginId, String roleName) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());

			String org = getUserOrgFromDN(loginId, connection);
			String memberDN = makeUserDN(loginId, org);

			if (!groupExists(roleName, org, connection))
				org = getRoleOrgFromDN(roleName, connection);
			if (org == null)
				return;
			String groupDN = makeGroupDN(roleName, org);

			// check if the member exists
			boolean bDrop = false;
			if (hasAttribute(roleName, org, ATTR_UNIQUE_MEMBER)) {
				CompareRequest compareRequest = Requests.newCompareRequest(groupDN, ATTR_UNIQUE_MEMBER, memberDN);
				CompareResult result = connection.compare(compareRequest);
				bDrop = (result.getResultCode() == ResultCode.COMPARE_TRUE);
			}

			if (bDrop) {
				ModifyRequest modRequest = Requests.newModifyRequest(groupDN);
				modRequest.addModification(ModificationType.DELETE, ATTR_UNIQUE_MEMBER, memberDN);
				connection.modify(modRequest);
			}
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	@Override
	public User login(String loginId, String password) throws InvalidLoginException, PasswordExpiredException,
			PasswordResetException, AccountLockedException {
		Connection connection = null;
		try {
			// An empty password would make an unauthenticated bind, which proves nothing.
			if (password.isEmpty())
				throw new InvalidLoginException();
			connection = connectionFactory.getConnection();
			// getUserOrgFromDN runs before any bind, so the uid search that finds the user's
			// organization is made on an unauthenticated connection.
			String userDN = makeUserDN(loginId, getUserOrgFromDN(loginId, connection));
			BindRequest request = Requests.newSimpleBindRequest(userDN, password.toCharArray())
					.addControl(PasswordPolicyRequestControl.newControl(true));

			// A bind with wrong credentials throws LdapException and goes to the handler below; a
			// successful bind can still return a policy control whose error type is checked next.
			BindResult res = connection.bind(request);
			PasswordPolicyResponseControl control = res.getControl(PasswordPolicyResponseControl.DECODER, new DecodeOptions());
			// CHANGE_AFTER_RESET means the password was set by an administrator and must be
			// changed first; setUserPassword and updateUser clear that state after their own
			// resets.
			if (control != null && control.getErrorType() != null) {
				if (control.getErrorType().equals(PasswordPolicyErrorType.CHANGE_AFTER_RESET))
					throw new PasswordResetException();
				if (control.getErrorType().equals(PasswordPolicyErrorType.ACCOUNT_LOCKED))
					throw new AccountLockedException();
			}

			String searchString = new StringBuilder("(").append(ATTR_UID).append("=").append(escapeFilterValue(loginId))
					.append(")").toString();
			searchString = new StringBuilder("(&(objectclass=").append(VALUE_PERSON).append(")").append(searchString)
					.append(")").toString();

			SearchRequest searchRequest = Requests.newSearchRequest(baseDN, SearchScope.WHOLE_SUBTREE, searchString,
					userAttributesWithGroups);

			// The entry is read with the bound user's own rights, including isMemberOf for the
			// roles.
			ConnectionEntryReader reader = connection.search(searchRequest);
			while (reader.hasNext()) {
				if (reader.isEntry()) {
					SearchResultEntry entry = reader.readEntry();
					return mapUserEntry(entry);
				}
			}
			// Reached when the bound user cannot see any entry with its uid.
			throw new InvalidLoginException();
		} catch (LdapException e) {
			// PasswordExpiredException and AccountLockedException thrown inside this handler leave
			// the method directly, because the sibling catch clauses do not apply to them. A
			// control that fails to decode is ignored, and the failure then becomes
			// InvalidLoginException.
			Result result = e.getResult();
			try {
				PasswordExpiredResponseControl control = result.getControl(PasswordExpiredResponseControl.DECODER,
						new DecodeOptions());
				if (control != null && control.hasValue())
					throw new PasswordExpiredException(e);
				// A locked account fails the bind itself, with the lockout in its policy control.
				PasswordPolicyResponseControl policy = result.getControl(PasswordPolicyResponseControl.DECODER,
						new DecodeOptions());
				if (policy != null && PasswordPolicyErrorType.ACCOUNT_LOCKED.equals(policy.getErrorType()))
					throw new AccountLockedException();
			} catch (DecodeException e1) {
			}
			throw new InvalidLoginException(e);
		} catch (PasswordResetException e) {
			throw e;
		} catch (AccountLockedException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, including the NullPointerException from a null password at the
			// isEmpty check, is reported as an invalid login.
			throw new InvalidLoginException(e);
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	@Override
	public List<String> getUserRoles(String loginId) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());
			return getUserRoles(loginId, connection);
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	/**
	 * A null return means the user entry has no group memberships. An empty list means no entry
	 * was found. Callers must handle both.
	 */
	private List<String> getUserRoles(String loginId, Connection connection) throws Exception {
		ConnectionEntryReader reader = null;
		try {
			// The search matches any entry with this uid, not only persons, and asks for
			// isMemberOf alone; only the first entry is read.
			SearchRequest searchRequest = Requests.newSearchRequest(baseDN, SearchScope.WHOLE_SUBTREE,
					new StringBuilder("(").append(ATTR_UID).append("=").append(escapeFilterValue(loginId)).append(")")
							.toString(), ATTR_ISMEMBEROF);
			reader = connection.search(searchRequest);
			while (reader.hasNext()) {
				if (reader.isEntry()) {
					SearchResultEntry entry = reader.readEntry();
					if (entry.getAttribute(ATTR_ISMEMBEROF) == null)
						return null;
					Iterator<ByteString> values = entry.getAttribute(ATTR_ISMEMBEROF).iterator();
					if (values == null)
						return null;
					List<String> roles = new ArrayList<String>();
					while (values.hasNext()) {
						String groupDN = values.next().toString();
						String groupName = groupDN.substring(groupDN.indexOf('=') + 1, groupDN.indexOf(','));
						roles.add(groupName);
					}
					// An isMemberOf attribute that yields no values becomes null rather than an
					// empty list, so callers see the same result as for a missing attribute.
					return roles.isEmpty() ? null : roles;
				}
			}
		} finally {
			if (reader != null)
				reader.close();
		}
		return new ArrayList<String>();
	}

	@Override
	public boolean changePassword(String loginId, String oldPassword, String newPassword)
			throws InvalidLoginException, PasswordExpiredException, Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			String userDN = makeUserDN(loginId, getUserOrgFromDN(loginId, connection));

			PasswordModifyExtendedRequest request = Requests.newPasswordModifyExtendedRequest();

			request.setUserIdentity(userDN);
			request.setOldPassword(oldPassword.toCharArray());
			request.setNewPassword(newPassword.toCharArray());

			PasswordModifyExtendedResult result = connection.extendedRequest(request);
			return result.isSuccess();
		} catch (AuthenticationException ax) {
			// An authentication failure becomes InvalidLoginException. Other LDAP errors become
			// PasswordExpiredException when they carry a password-expired control with a value,
			// and are otherwise rethrown unchanged.
			throw new InvalidLoginException(ax);
		} catch (LdapException e) {
			Result result = e.getResult();
			try {
				PasswordExpiredResponseControl control = result.getControl(PasswordExpiredResponseControl.DECODER,
						new DecodeOptions());
				if (control != null && control.hasValue())
					throw new PasswordExpiredException(e);
			} catch (DecodeException e1) {
			}
			throw e;
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	@Override
	public boolean setUserPassword(String loginId, String newPassword) throws InvalidLoginException, Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());

			String userDN = makeUserDN(loginId, getUserOrgFromDN(loginId, connection));

			PasswordModifyExtendedRequest request = Requests.newPasswordModifyExtendedRequest();

			request.setUserIdentity(userDN);
			request.setNewPassword(newPassword.toCharArray());

			PasswordModifyExtendedResult result = connection.extendedRequest(request);
			
			if (!result.isSuccess())
				return false;

			PasswordPolicyStateExtendedRequest stateRequest = new PasswordPolicyStateExtendedRequest();
			stateRequest.setTargetUser(userDN);
			stateRequest.setPasswordResetState(false);
			connection.extendedRequest(stateRequest);
		} catch (AuthenticationException ax) {
			throw new InvalidLoginException(ax);
		} finally {
			if (connection != null)
				connection.close();
		}
		return true;
	}

	@Override
	public boolean isUserInRole(String loginId, String role) throws Exception {
		List<String> roles = getUserRoles(loginId);
		if (roles != null && roles.contains(role))
			return true;
		return false;
	}

	@Override
	public boolean isUserInRoleHierarchy(String loginId, String role) throws Exception {
		Connection connection = null;
		try {
			List<String> roles = new ArrayList<String>();
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());

			SearchRequest searchRequest = Requests.newSearchRequest(baseDN, SearchScope.WHOLE_SUBTREE,
					new StringBuilder("(").append(ATTR_UID).append("=").append(escapeFilterValue(loginId)).append(")")
							.toString(),
					ATTR_ISMEMBEROF);
			ConnectionEntryReader reader = connection.search(searchRequest);
			while (reader.hasNext()) {
				if (reader.isEntry()) {
					SearchResultEntry entry = reader.readEntry();
					if (entry.getAttribute(ATTR_ISMEMBEROF) == null)
						return false;
					Iterator<ByteString> values = entry.getAttribute(ATTR_ISMEMBEROF).iterator();
					if (values == null)
						return false;
					while (values.hasNext()) {
						String groupDN = values.next().toString();
						String groupName = groupDN.substring(groupDN.indexOf('=') + 1, groupDN.indexOf(','));
						roles.add(groupName);
					}
					// Only the first entry with this uid is used.
					break;
				}
			}

			// A user without memberships cannot match anything, so the parent walk is skipped.
			if (roles.isEmpty())
				return false;

			while (role != null) {
				if (roles.contains(role))
					return true;

				// look for the parent
				String searchString = new StringBuilder("(").append(ATTR_CN).append("=").append(escapeFilterValue(role))
						.append(")").toString();
				searchString = new StringBuilder("(&(objectclass=").append(VALUE_GROUP_OF_UNIQ_NAMES).append(")")
						.append(searchString).append(")").toString();

				// The parent comes from the first group with this cn in any organization.
				searchRequest = Requests.newSearchRequest(baseDN, SearchScope.WHOLE_SUBTREE, searchString, "*");
				reader = connection.search(searchRequest);
				// a role missing from the directory has no parent
				role = null;
				while (reader.hasNext()) {
					if (reader.isEntry()) {
						SearchResultEntry entry = reader.readEntry();
						if (entry.getAttribute(ATTR_BIZ_CAT) != null)
							role = entry.getAttribute(ATTR_BIZ_CAT).firstValueAsString();
						else
							role = null;
						break;
					}
				}
			}

			return false;
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	/**
	 * Creates ou=<name> directly under parentDN with the organizationalUnit class and returns its
	 * DN. parentDN is used as given, while name is escaped in the DN and stored unescaped in ou.
	 */
	private String addOrgUnit(String name, String description, String parentDN) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());

			String ouDN = new StringBuilder(ATTR_OU).append("=").append(escapeDNValue(name)).append(",").append(parentDN).toString();

			Entry ouEntry = new LinkedHashMapEntry();
			ouEntry.setName(ouDN);
			ouEntry.addAttribute(ATTR_OBJ_CLASS, VALUE_TOP);
			ouEntry.addAttribute(ATTR_OBJ_CLASS, VALUE_ORG_UNIT);
			ouEntry.addAttribute(ATTR_OU, name);
			if (description != null)
				ouEntry.addAttribute(ATTR_DESCRIPTION, description);

			AddRequest request = Requests.newAddRequest(ouEntry);
			connection.add(request);

			return ouDN;
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	/**
	 * Creates o=<name> directly under baseDN and returns its DN, the level from which getOrgFromDN
	 * reads organization names. Together with addOrgUnit for people and groups under it, this
	 * gives the layout that getPeopleSuffix and getGroupSuffix address.
	 */
	private String addOrganization(String name, String description) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());

			String orgDN = new StringBuilder(ATTR_O).append("=").append(escapeDNValue(name)).append(",").append(baseDN).toString();

			Entry orgEntry = new LinkedHashMapEntry();
			orgEntry.setName(orgDN);
			orgEntry.addAttribute(ATTR_OBJ_CLASS, VALUE_TOP);
			orgEntry.addAttribute(ATTR_OBJ_CLASS, VALUE_ORG);
			orgEntry.addAttribute(ATTR_OU, name);
			if (description != null)
				orgEntry.addAttribute(ATTR_DESCRIPTION, description);

			AddRequest request = Requests.newAddRequest(orgEntry);
			connection.add(request);

			return orgDN;
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	/**
	 * Enables or disables the account through the password policy state extended operation: active
	 * true clears the disabled state and false sets it. The DN comes from a uid lookup, and the
	 * operation's result is not read.
	 */
	private void setUserStatus(String loginId, boolean active) throws Exception {
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());

			String userDN = makeUserDN(loginId, getUserOrgFromDN(loginId, connection));

			PasswordPolicyStateExtendedRequest request = new PasswordPolicyStateExtendedRequest();
			request.setTargetUser(userDN);
			request.setAccountDisabledState(!active);
			connection.extendedRequest(request);
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	@Override
	public void activateUser(String loginId) throws Exception {
		setUserStatus(loginId, true);
	}

	@Override
	public void deactivateUser(String loginId) throws Exception {
		setUserStatus(loginId, false);
	}

	@Override
	public void updateUser(User user) throws Exception {
		
		Connection connection = null;
		try {
			connection = connectionFactory.getConnection();
			connection.bind(adminUser, adminPwd.toCharArray());
			
			String userDN = makeUserDN(user.getLoginId(), user.getOrganization());

			ModifyRequest modRequest = Requests.newModifyRequest(userDN);

			if (user.getLastName() != null && !user.getLastName().trim().isEmpty())
				modRequest.addModification(ModificationType.REPLACE, ATTR_SN, user.getLastName());

			if (user.getFirstName() != null && !user.getFirstName().trim().isEmpty())
				modRequest.addModification(ModificationType.REPLACE, ATTR_GIVEN_NAME, user.getFirstName());

			if (user.getEmail() != null && !user.getEmail().trim().isEmpty())
				modRequest.addModification(ModificationType.REPLACE, ATTR_MAIL, user.getEmail());

			if (user.getPhone() != null && !user.getPhone().trim().isEmpty())
				modRequest.addModification(ModificationType.REPLACE, ATTR_PHONE, user.getPhone());
			
			// The server refuses a modify request that carries no changes.
			if (!modRequest.getModifications().isEmpty())
				connection.modify(modRequest);
			
			// A non-empty password is reset as in setUserPassword; if the modify is not a success,
			// the reset state is left as it is and no error is raised.
			if (user.getPassword() != null && !user.getPassword().isEmpty()) {
				PasswordModifyExtendedRequest request = Requests.newPasswordModifyExtendedRequest();

				request.setUserIdentity(userDN);
				request.setNewPassword(user.getPassword().toCharArray());

				PasswordModifyExtendedResult result = connection.extendedRequest(request);
				
				if (result.isSuccess()) {
					PasswordPolicyStateExtendedRequest stateRequest = new PasswordPolicyStateExtendedRequest();
					stateRequest.setTargetUser(userDN);
					stateRequest.setPasswordResetState(false);
					connection.extendedRequest(stateRequest);
				}

			}
			
			// Roles are synchronised only for a non-empty list; null or empty leaves all
			// memberships as they are. Current roles missing from the new list are dropped first,
			// then new roles not yet held are added: current admins and staff with new staff and
			// audit drop admins and add audit.
			if (user.getRoles() != null && !user.getRoles().isEmpty()) {
				List<String> curRoles = getUserRoles(user.getLoginId(), connection);
				// A user with no groups yet has none to drop and gets every role of the update.
				if (curRoles == null)
					curRoles = new ArrayList<String>();
				for (String roleName : curRoles) {
					if (!user.getRoles().contains(roleName)) {
						String org = user.getOrganization();
						// The group is chosen as in assignRole: the user's organization first,
						// otherwise the first group with the name anywhere, and roles with no
						// group are skipped.
						if (!groupExists(roleName, org, connection))
							org = getRoleOrgFromDN(roleName, connection);
						if (org == null)
							continue;
						
						String groupDN = makeGroupDN(roleName, org);

						// check if the member exists
						boolean bDrop = false;
						if (hasAttribute(roleName, org, ATTR_UNIQUE_MEMBER)) {
							CompareRequest compareRequest = Requests.newCompareRequest(groupDN, ATTR_UNIQUE_MEMBER,
									userDN);
							CompareResult result = connection.compare(compareRequest);
							bDrop = (result.getResultCode() == ResultCode.COMPARE_TRUE);
						}

						if (bDrop) {
							ModifyRequest grpModRequest = Requests.newModifyRequest(groupDN);
							grpModRequest.addModification(ModificationType.DELETE, ATTR_UNIQUE_MEMBER, userDN);
							connection.modify(grpModRequest);
						}
					}
				}
				for (String roleName : user.getRoles()) {
					if (!curRoles.contains(roleName)) {
						String org = user.getOrganization();
						if (!groupExists(roleName, org, connection))
							org = getRoleOrgFromDN(roleName, connection);
						if (org == null)
							continue;

						String groupDN = makeGroupDN(roleName, org);

						// check if the member already exists
						boolean bAdd = true;
						if (hasAttribute(roleName, org, ATTR_UNIQUE_MEMBER)) {
							CompareRequest compareRequest = Requests.newCompareRequest(groupDN, ATTR_UNIQUE_MEMBER,
									userDN);
							CompareResult result = connection.compare(compareRequest);
							bAdd = (result.getResultCode() == ResultCode.COMPARE_FALSE);
						}

						if (bAdd) {
							ModifyRequest grpModRequest = Requests.newModifyRequest(groupDN);
							grpModRequest.addModification(ModificationType.ADD, ATTR_UNIQUE_MEMBER, userDN);
							connection.modify(grpModRequest);
						}

					}
				}
			}
		} catch (Exception ex) {
			// Printed and rethrown unchanged; modifications already sent before the failure stay
			// in the directory.
			ex.printStackTrace();
			throw ex;
		} finally {
			if (connection != null)
				connection.close();
		}
	}
}
