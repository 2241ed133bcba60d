package com.brinorix.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * Directory (LDAP) access with the settings of an organisation: LDAPHOST, LDAPPORT,
 * LDAPENCRYPTION, LDAPBASEDN, LDAPBINDUSER, LDAPBINDPASSWORD, LDAPSEARCHATTRIBUTE and
 * LDAPEMAILATTRIBUTE.
 */
public class LDAPUtil {

	private static final Logger logger = Logger.getLogger(LDAPUtil.class);

	private static final String GROUP_FILTER = "(|(objectClass=group)(objectClass=groupOfNames)(objectClass=groupOfUniqueNames))";

	private LDAPUtil() {
	}

	private static String parm(Integer ipOrg, String key) {
		return OrgCache.getInstance().getOrgParm(ipOrg, key);
	}

	/**
	 * A connection to the directory of an organisation.
	 */
	public static LDAPConnection connect(Integer ipOrg) throws NamingException {
		return new LDAPConnection(parm(ipOrg, "LDAPHOST"), parm(ipOrg, "LDAPPORT"), parm(ipOrg, "LDAPENCRYPTION"),
				parm(ipOrg, "LDAPBINDUSER"), parm(ipOrg, "LDAPBINDPASSWORD"), parm(ipOrg, "LDAPBASEDN"));
	}

	private static String attribute(Attributes attrs, String name) throws NamingException {
		Attribute a = attrs.get(name);
		return a == null || a.get() == null ? null : a.get().toString();
	}

	/**
	 * The groups of the directory of an organisation: name (DN) to description.
	 */
	public static Map<String, String> ListGroups(Integer ipOrg) {
		Map<String, String> groups = new LinkedHashMap<String, String>();
		try {
			return listGroups(ipOrg, groups);
		} catch (NamingException e) {
			throw new IllegalStateException("Cannot list the directory groups: " + e.getMessage(), e);
		}
	}

	private static Map<String, String> listGroups(Integer ipOrg, Map<String, String> groups) throws NamingException {
		LDAPConnection con = connect(ipOrg);
		try {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setReturningAttributes(new String[] { "cn", "description" });
			NamingEnumeration<SearchResult> results = con.getContext().search(con.getBaseDN(), GROUP_FILTER, sc);
			while (results.hasMore()) {
				SearchResult r = results.next();
				String desc = attribute(r.getAttributes(), "description");
				if (desc == null) desc = attribute(r.getAttributes(), "cn");
				groups.put(r.getNameInNamespace(), desc);
			}
		} finally {
			con.disconnect();
		}
		return groups;
	}

	/**
	 * The description of a group (its cn when it has none).
	 */
	public static String GetGroupDescription(LDAPConnection con, Integer ipOrg, String groupDN) throws NamingException {
		Attributes attrs = con.getContext().getAttributes(groupDN, new String[] { "cn", "description" });
		String desc = attribute(attrs, "description");
		return desc != null ? desc : attribute(attrs, "cn");
	}

	/**
	 * Whether a group (or a group it holds) has a member.
	 */
	public static boolean LDAPGroupContainsDN(LDAPConnection con, Integer ipOrg, String groupDN, String memberDN) throws NamingException {
		return contains(con, groupDN, memberDN, 0);
	}

	private static boolean contains(LDAPConnection con, String groupDN, String memberDN, int depth) throws NamingException {
		if (depth > 10) return false;
		Attributes attrs = con.getContext().getAttributes(groupDN, new String[] { "member", "uniqueMember", "objectClass" });
		for (String attrName : new String[] { "member", "uniqueMember" }) {
			Attribute a = attrs.get(attrName);
			if (a == null) continue;
			for (NamingEnumeration<?> e = a.getAll(); e.hasMore();) {
				String m = String.valueOf(e.next());
				if (m.equalsIgnoreCase(memberDN)) return true;
				try {
					if (contains(con, m, memberDN, depth + 1)) return true;
				} catch (NamingException ne) {
					// a member that is no group has no members of its own
				}
			}
		}
		return false;
	}

	/**
	 * The email address of a user of the directory (found by the search attribute); null when
	 * there is no such user.
	 */
	public static String findLDAPUserEmail(Integer ipOrg, String userId) throws NamingException {
		LDAPConnection con = connect(ipOrg);
		try {
			String searchAttr = parm(ipOrg, "LDAPSEARCHATTRIBUTE");
			String emailAttr = parm(ipOrg, "LDAPEMAILATTRIBUTE");
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setReturningAttributes(new String[] { emailAttr == null ? "mail" : emailAttr });
			NamingEnumeration<SearchResult> results = con.getContext().search(con.getBaseDN(),
					"(" + (searchAttr == null ? "uid" : searchAttr) + "={0})", new Object[] { userId }, sc);
			if (!results.hasMore()) return null;
			return attribute(results.next().getAttributes(), emailAttr == null ? "mail" : emailAttr);
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Checks the password of a user against the directory of an organisation: the user is found
	 * by the search attribute and bound to with the password; where LDAPGROUP is set, the user
	 * must be a member of that group.
	 *
	 * @return whether the directory accepts the user and password
	 */
	public static boolean authenticate(Integer ipOrg, String userId, String password) throws NamingException {
		if (userId == null || password == null || password.length() == 0) return false;
		String userDN;
		LDAPConnection con = connect(ipOrg);
		try {
			String searchAttr = parm(ipOrg, "LDAPSEARCHATTRIBUTE");
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setReturningAttributes(new String[0]);
			NamingEnumeration<SearchResult> results = con.getContext().search(con.getBaseDN(),
					"(" + (searchAttr == null ? "uid" : searchAttr) + "={0})", new Object[] { userId }, sc);
			if (!results.hasMore()) return false;
			userDN = results.next().getNameInNamespace();
			String group = parm(ipOrg, "LDAPGROUP");
			if (group != null && group.trim().length() > 0 && !LDAPGroupContainsDN(con, ipOrg, group.trim(), userDN)) {
				logger.info("Directory user " + userDN + " is not a member of " + group);
				return false;
			}
		} finally {
			con.disconnect();
		}
		try {
			new LDAPConnection(parm(ipOrg, "LDAPHOST"), parm(ipOrg, "LDAPPORT"), parm(ipOrg, "LDAPENCRYPTION"), userDN, password,
					parm(ipOrg, "LDAPBASEDN")).disconnect();
			return true;
		} catch (AuthenticationException e) {
			return false;
		}
	}

	/**
	 * Tests directory settings: 1 success, -1 the server cannot be reached, -2 the bind user is
	 * refused, -3 the group does not exist, -4 the group has no members, -5 an encrypted
	 * connection is asked for but no trust store is set.
	 */
	public static int testConnection(String host, String baseDN, String port, String encryption, String group, String bindUser,
			String bindPassword, String searchAttribute, String firstNameAttribute, String surnameAttribute,
			String emailAttribute, String roleAttribute) {
		if ("SSL".equalsIgnoreCase(encryption) && System.getProperty("javax.net.ssl.trustStore") == null) return -5;
		LDAPConnection con;
		try {
			con = new LDAPConnection(host, port, encryption, bindUser, bindPassword, baseDN);
		} catch (AuthenticationException e) {
			return -2;
		} catch (NamingException e) {
			logger.info("Directory test failed: " + e);
			return -1;
		}
		try {
			if (group != null && group.trim().length() > 0) {
				Attributes attrs;
				try {
					attrs = con.getContext().getAttributes(group.trim(), new String[] { "member", "uniqueMember" });
				} catch (NamingException e) {
					return -3;
				}
				if (attrs.get("member") == null && attrs.get("uniqueMember") == null) return -4;
			}
			return 1;
		} finally {
			try {
				con.disconnect();
			} catch (NamingException e) {
				logger.debug("Error closing the directory connection: " + e);
			}
		}
	}
}
