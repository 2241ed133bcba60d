package com.brinorix.adapter;

import java.util.HashMap;

import com.brinorix.util.DBAction;

/**
 * Authentication against a directory for every organisation: passwords are checked by the
 * directory and are not kept or changed here; the logons that tie directory users to people are
 * kept in the repository without a password.
 */
public class LDAPAuthentication extends YFConfigAuthentication {

	protected boolean usesDirectory(Integer ipOrg) {
		return true;
	}

	public void updateKey(DBAction action, Integer ipOrg, String userId, String oldPassword,
			String newPassword, HashMap<String, Object> result, boolean hashPassword, boolean forceChange) throws Exception {
		fail(result, "error.password.directory");
	}
}
