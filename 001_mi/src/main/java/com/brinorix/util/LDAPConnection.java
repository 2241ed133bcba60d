/*
 * Opens a JNDI directory context when constructed, binding with the given credentials, and keeps
 * it with the base DN until disconnect closes it.
 */
package com.brinorix.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * A bound connection to a directory (LDAP).
 */
public class LDAPConnection {

	private final DirContext context;
	private final String baseDN;

	/**
	 * Connects and binds.
	 *
	 * @param encryption SSL for an encrypted connection (ldaps), anything else for none
	 */
	public LDAPConnection(String host, String port, String encryption, String bindUser, String bindPassword, String baseDN)
			throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		boolean ssl = "SSL".equalsIgnoreCase(encryption);
		// A blank port picks the protocol default: with encryption "ssl" in any case it becomes
		// 636, otherwise 389; a given port such as " 1389 " is trimmed to 1389.
		String p = (port == null || port.trim().length() == 0) ? (ssl ? "636" : "389") : port.trim();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + host + ":" + p);
		env.put("com.sun.jndi.ldap.connect.timeout", "30000");
		// Without a bind user no security properties are set, so the bind is anonymous.
		if (bindUser != null && bindUser.length() > 0) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, bindUser);
			// A null password is sent as an empty string.
			env.put(Context.SECURITY_CREDENTIALS, bindPassword == null ? "" : bindPassword);
		}
		// Connecting and binding happen here; a failure throws NamingException and no connection
		// object is created.
		this.context = new InitialDirContext(env);
		this.baseDN = baseDN;
	}

	public DirContext getContext() {
		return context;
	}

	/** The entry searches start from. */
	public String getBaseDN() {
		return baseDN;
	}

	public void disconnect() throws NamingException {
		context.close();
	}
}
