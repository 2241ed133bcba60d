package com.brinorix.ip.process;

import java.util.HashMap;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.data.IpClassBean;
import com.brinorix.manager.IpClassManager;
import com.brinorix.util.Crypto;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;

/**
 * The first step of a user changing his own password: the current password given must be the
 * one held for the user. The caller then stores the new password.
 */
public class ProfilePasswordSaveProcess {

	private static final Logger logger = Logger.getLogger(ProfilePasswordSaveProcess.class);

	public ProfilePasswordSaveProcess() {
	}

	/**
	 * Checks the current password of a user before it is changed.
	 *
	 * @param currentPassword the password the user entered as his current one
	 * @param newPassword the new password
	 * @param ipOrg the organisation of the user
	 * @param userId the user id
	 * @param details receives RESULT (SUCCESS or FAILURE), IPPERSON and, on failure, ERROR (a
	 *            message key)
	 * @return null when the current password is right, else the errors
	 */
	public ActionErrors process(String currentPassword, String newPassword, Integer ipOrg, String userId, HashMap details) {
		DBAction action = null;
		try {
			if ("LDAP".equals(OrgCache.getInstance().getOrgParm(ipOrg, "AUTHTYPE"))) {
				return fail(details, "error.password.directory");
			}
			if (newPassword == null || newPassword.length() == 0) {
				return fail(details, "error.password.empty");
			}
			action = new DBAction("Password change");
			IpClassBean ipClass = new IpClassManager().findIpClass(action, userId, true);
			if (ipClass == null) {
				return fail(details, "error.userid.notfound");
			}
			if (details != null) {
				details.put("IPPERSON", ipClass.getIpId());
			}
			if (currentPassword == null || ipClass.getPassword() == null
					|| !ipClass.getPassword().equals(Crypto.oneWayHash64(currentPassword.toUpperCase()))
					|| (ipClass.getCRC() != null && !ipClass.getCRC().equals(crcOf(ipClass)))) {
				logger.info("Current password of " + userId + " not confirmed");
				return fail(details, "error.password.invalid");
			}
			if (details != null) {
				details.put("RESULT", "SUCCESS");
			}
			return null;
		} catch (Exception e) {
			logger.error("Unable to check the password of " + userId + ": " + e, e);
			return fail(details, "error.process");
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
	}

	private static String crcOf(IpClassBean ipClass) throws Exception {
		CRC32 crc = new CRC32();
		crc.update((ipClass.getIpId() + ipClass.getEmailLeft() + ipClass.getEmailRight() + ipClass.getPassword()).getBytes("UTF-8"));
		return Long.toString(crc.getValue());
	}

	private static ActionErrors fail(HashMap details, String key) {
		if (details != null) {
			details.put("RESULT", "FAILURE");
			details.put("ERROR", key);
		}
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		return errors;
	}
}
