package com.brinorix.adapter;

import java.sql.Date;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

import com.brinorix.data.IpClassBean;
import com.brinorix.interfaces.Authentication;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.util.Const;
import com.brinorix.util.Crypto;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;

/**
 * Authentication by the logons held in the repository (IpClass): the logon name split at '@'
 * into EmailLeft / EmailRight, the password as a one-way hash of its upper case, and a check sum
 * of the row. An organisation whose AUTHTYPE parameter is LDAP checks its passwords against its
 * directory; their logons are still held here, without a password.
 */
public class YFConfigAuthentication implements Authentication {

	private static final Logger logger = Logger.getLogger(YFConfigAuthentication.class);

	/** The hash a password is stored as. */
	static String hashPassword(String password) throws Exception {
		return Crypto.oneWayHash64(password.toUpperCase());
	}

	/** Splits a logon name into its parts. */
	static void setUserId(IpClassBean ipClass, String userId) {
		int at = userId.indexOf('@');
		if (at >= 0) {
			ipClass.setEmailLeft(userId.substring(0, at));
			ipClass.setEmailRight(userId.substring(at + 1));
		} else {
			ipClass.setEmailLeft(userId);
			ipClass.setEmailRight(null);
		}
	}

	/** The check sum of a logon row. */
	static void setCRC(IpClassBean ipClass) throws Exception {
		CRC32 crc = new CRC32();
		crc.update((ipClass.getIpId() + ipClass.getEmailLeft() + ipClass.getEmailRight() + ipClass.getPassword()).getBytes("UTF-8"));
		ipClass.setCRC(Long.toString(crc.getValue()));
	}

	/**
	 * Inserts a current logon row.
	 */
	static IpClassBean insertLogon(DBAction action, Integer ipPerson, String userId, String storedPassword) throws Exception {
		IpClassBean ipClass = new IpClassBean();
		ipClass.setIpClassId(SeqManager.getNextObjectiveId(action));
		ipClass.setIpId(ipPerson);
		setUserId(ipClass, userId.trim());
		ipClass.setPassword(storedPassword);
		ipClass.setStartDate(new Date(System.currentTimeMillis()));
		ipClass.setEndDate(Const.HIGH_DATE);
		ipClass.setPasswordAccessAttempts(Const.ZERO);
		ipClass.setPasswordExpired(Boolean.FALSE);
		setCRC(ipClass);
		new IpClassManager().insertIpClass(action, ipClass);
		return ipClass;
	}

	/** Whether an organisation checks passwords against its directory. */
	protected boolean usesDirectory(Integer ipOrg) {
		return "LDAP".equals(OrgCache.getInstance().getOrgParm(ipOrg, "AUTHTYPE"));
	}

	public Integer createUser(DBAction action, Integer ipOrg, String userId, String password, boolean hashPassword)
			throws Exception {
		Integer ipPerson = SeqManager.getNextObjectiveId(action);
		String stored = storedPassword(ipOrg, password, hashPassword);
		insertLogon(action, ipPerson, userId, stored);
		logger.info("Logon " + userId + " created for person " + ipPerson);
		return ipPerson;
	}

	public Integer createUniqueUser(DBAction action, Integer ipOrg, String password, boolean hashPassword) throws Exception {
		Integer ipPerson = SeqManager.getNextObjectiveId(action);
		insertLogon(action, ipPerson, ipPerson + "@User", storedPassword(ipOrg, password, hashPassword));
		return ipPerson;
	}

	public void createLogon(DBAction action, String userId, Integer ipPerson) throws Exception {
		insertLogon(action, ipPerson, userId, null);
	}

	private String storedPassword(Integer ipOrg, String password, boolean hashPassword) throws Exception {
		if (password == null || usesDirectory(ipOrg)) return null;
		return hashPassword ? hashPassword(password) : password;
	}

	public void updateKey(DBAction action, Integer ipOrg, String userId, String oldPassword, String newPassword,
			HashMap<String, Object> result, boolean hashPassword, boolean forceChange) throws Exception {
		if (usesDirectory(ipOrg)) {
			fail(result, "error.password.directory");
			return;
		}
		IpClassManager manager = new IpClassManager();
		IpClassBean ipClass = manager.findIpClass(action, userId, true);
		if (ipClass == null) {
			fail(result, "error.userid.notfound");
			return;
		}
		if (oldPassword != null) {
			String oldStored = hashPassword ? hashPassword(oldPassword) : oldPassword;
			if (!oldStored.equals(ipClass.getPassword())) {
				fail(result, "error.password.invalid");
				return;
			}
		}
		ipClass.setPassword(hashPassword ? hashPassword(newPassword) : newPassword);
		setCRC(ipClass);
		manager.updateIpClassPassword(action, ipClass);
		manager.updateIpClassAccessAttempts(action, ipClass.getIpId(), Const.ZERO);
		manager.updateIpClassPasswordExpired(action, ipClass.getIpId(), forceChange);
		if (result != null) result.put("RESULT", "SUCCESS");
	}

	static void fail(HashMap<String, Object> result, String errorKey) {
		if (result != null) {
			result.put("RESULT", "FAILURE");
			result.put("ERROR", errorKey);
		}
	}
}
