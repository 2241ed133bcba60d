package com.brinorix.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.process.LicenceCheckProcess;

/**
 * The licence of the server. The licence record is read from the repository and checked by
 * LicenceCheckProcess; its features (limits and settings) are only available when the check
 * passes. Without a licence, or with one that does not pass, the licence is invalid and its
 * error codes say why. The current use of the server (users by kind, data sources, clients) is
 * counted from the repository for comparison with the limits.
 */
public class LicenceControl {

	private static final Logger logger = Logger.getLogger(LicenceControl.class);

	/** No licence has been installed. */
	public static final Integer ERROR_NO_LICENCE = new Integer(1);
	/** The licence did not pass the check. */
	public static final Integer ERROR_INVALID = new Integer(2);
	/** The licence has expired. */
	public static final Integer ERROR_EXPIRED = new Integer(3);
	/** The licence record could not be read. */
	public static final Integer ERROR_UNREADABLE = new Integer(4);

	/** Type of build this server is. */
	private static final String BUILD_TYPE = "FULLVERSION";

	private static LicenceControl instance = null;

	private boolean valid = false;
	private Properties features = new Properties();
	private final ArrayList<Integer> errorCodes = new ArrayList<Integer>();
	private final List<String> messages = new ArrayList<String>();
	private final Set<Integer> namedUsers = new HashSet<Integer>();

	private int consumers = 0;
	private int writers = 0;
	private int dashboards = 0;
	private int namedUserRoles = 0;
	private int emailUsers = 0;
	private int clients = 0;
	private int multicasts = 0;
	private int allDataSources = 0;
	private int primaryOrgDataSources = 0;
	private int clientDataSources = 0;

	private LicenceControl() {
	}

	/**
	 * The licence, read from the repository on first use.
	 */
	public static synchronized LicenceControl getInstance() {
		if (instance == null) {
			LicenceControl lc = new LicenceControl();
			lc.reloadLicenceDetails(null);
			instance = lc;
		}
		return instance;
	}

	/**
	 * Forgets the licence, so that it is read again on next use; the other servers of a cluster
	 * are told to do the same.
	 */
	public static void reset() {
		reset(true);
	}

	/**
	 * @param notifyCluster whether the other servers of a cluster reload their licence too
	 */
	public static void reset(boolean notifyCluster) {
		synchronized (LicenceControl.class) {
			instance = null;
		}
		if (notifyCluster) {
			ClusterManagement cm = ClusterManagement.getInstance();
			if (cm != null) cm.notifyLicenceReload();
		}
	}

	/** The type of build of this server: FULLVERSION or DEMO. */
	public static String getVersion() {
		return BUILD_TYPE;
	}

	/**
	 * The text of a licence error code.
	 */
	public static String getErrorString(Integer code) {
		if (ERROR_NO_LICENCE.equals(code)) return UtilString.getResourceString("error.licence.missing.invalid");
		if (ERROR_INVALID.equals(code)) return UtilString.getResourceString("error.licence.invalid");
		if (ERROR_EXPIRED.equals(code)) return UtilString.getResourceString("error.licence.expired");
		if (ERROR_UNREADABLE.equals(code)) return UtilString.getResourceString("error.licence.unreadable");
		return UtilString.getResourceString("mi.text.unknown");
	}

	/**
	 * Reads the licence record and the current use of the server again.
	 *
	 * @param action a repository action to read with, or null
	 */
	public synchronized void reloadLicenceDetails(DBAction action) {
		boolean own = (action == null);
		DBAction dba = action;
		valid = false;
		features = new Properties();
		errorCodes.clear();
		messages.clear();
		try {
			if (own) dba = new DBAction("Load licence");
			byte[] data = LicenseManager.getInstance(dba).getLicenceData();
			if (data == null) {
				errorCodes.add(ERROR_NO_LICENCE);
			} else {
				ArrayList<String> messageHolder = new ArrayList<String>();
				Properties props = new Properties();
				boolean passed = LicenceCheckProcess.isLicenceValid(data, messageHolder, props);
				messages.addAll(messageHolder);
				if (!passed) {
					errorCodes.add(ERROR_INVALID);
				} else {
					features = props;
					java.util.Date expiry = DateParser.toUtilDate(props.getProperty("Expiration"), Locale.ENGLISH);
					if (expiry != null && expiry.before(new java.util.Date())) {
						errorCodes.add(ERROR_EXPIRED);
					} else {
						valid = true;
					}
				}
			}
			countUse(dba);
		} catch (Exception e) {
			logger.error("Cannot load the licence: " + e, e);
			if (errorCodes.isEmpty()) errorCodes.add(ERROR_UNREADABLE);
			valid = false;
		} finally {
			if (own) DBAction.safeDisconnect(dba, logger);
		}
		if (!valid) {
			logger.warn("The licence is not valid: " + errorCodes + " " + messages);
		}
	}

	/**
	 * Counts the use of the server: users by the kind of their roles, clients, broadcasts and
	 * data sources.
	 */
	private void countUse(DBAction dba) throws Exception {
		consumers = 0;
		writers = 0;
		dashboards = 0;
		namedUserRoles = 0;
		OrgCache oc = OrgCache.getInstance();
		StaffMemberRoleManager sMgr = new StaffMemberRoleManager();
		ArrayList orgs = sMgr.selectLoginOrgs(dba);
		for (Iterator orgIt = orgs.iterator(); orgIt.hasNext();) {
			Integer orgId = (Integer) orgIt.next();
			for (RefCodeUtilBean role : oc.getOrgRoles(orgId)) {
				boolean writer = false, consumer = false, dashboard = false, named = false;
				for (Object o : oc.getOrgRoleFunctions(orgId, role.getValue2())) {
					AccessClassListBean acl = (AccessClassListBean) o;
					String fn = acl.getFunctionName();
					String level = acl.getAccessLevelCode() == null ? "" : acl.getAccessLevelCode();
					if ("MIREPORT".equals(fn)) {
						if (level.contains("C") || level.contains("U")) writer = true;
						else consumer = true;
					} else if ("REPORTDASHBOARD".equals(fn)) {
						dashboard = true;
					} else if ("NAMEDUSER".equals(fn)) {
						named = true;
					}
				}
				if (!(writer || consumer || dashboard || named)) continue;
				ArrayList<StaffMemberRoleBean> users = sMgr.selectActiveCurrentStaffMemberRoles(dba, orgId, role.getValue2());
				int n = users.size();
				if (writer) writers += n;
				else if (consumer) consumers += n;
				if (dashboard) dashboards += n;
				if (named) namedUserRoles += n;
			}
		}
		emailUsers = count(dba, "SELECT COUNT(DISTINCT EmailAddress) FROM ReportBroadcastRecipient "
				+ "WHERE EmailAddress IS NOT NULL AND (RecipientTypeCode IS NULL OR RecipientTypeCode != ?)", "PERSON");
		clients = count(dba, "SELECT COUNT(DISTINCT IpChild) FROM IpRltshp WHERE RltshpTypeCode = ? AND EndDate IS NULL", "CUSTOMER")
				+ countCurrent(dba, "SELECT COUNT(DISTINCT IpChild) FROM IpRltshp WHERE RltshpTypeCode = ? AND EndDate > ?", "CUSTOMER");
		multicasts = countCurrent(dba, "SELECT COUNT(*) FROM ReportBroadcast WHERE BroadcastTypeCode = ? AND (EndDate IS NULL OR EndDate >= ?)", "EMAIL");
		countDataSources(dba);
	}

	private void countDataSources(DBAction dba) throws Exception {
		ReportViewSourceManager m = new ReportViewSourceManager();
		Map<Integer, Integer> byOrg = m.countSourcesByIpOrg(dba);
		allDataSources = 0;
		primaryOrgDataSources = 0;
		clientDataSources = 0;
		for (Map.Entry<Integer, Integer> e : byOrg.entrySet()) {
			int n = e.getValue() == null ? 0 : e.getValue().intValue();
			allDataSources += n;
			if (e.getKey() == null || Const.UNO.equals(e.getKey())) primaryOrgDataSources += n;
			else clientDataSources += n;
		}
	}

	private static int count(DBAction dba, String sql, String param) throws Exception {
		PreparedStatement ps = dba.prepareStatement(sql);
		ps.setString(1, param);
		ResultSet rs = ps.executeQuery();
		try {
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			dba.closeResultSet(rs);
		}
	}

	private static int countCurrent(DBAction dba, String sql, String param) throws Exception {
		PreparedStatement ps = dba.prepareStatement(sql);
		ps.setString(1, param);
		ps.setDate(2, new java.sql.Date(System.currentTimeMillis()));
		ResultSet rs = ps.executeQuery();
		try {
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			dba.closeResultSet(rs);
		}
	}

	/**
	 * Counts the data sources again (after one was added or removed).
	 */
	public synchronized void reGenerateDataSource() {
		DBAction dba = null;
		try {
			dba = new DBAction("Count data sources");
			countDataSources(dba);
		} catch (Exception e) {
			logger.error("Cannot count the data sources: " + e, e);
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	// ------------------------------------------------------------------ the licence

	public boolean isValid() {
		return valid;
	}

	/** Why the licence is not valid (error codes; empty when it is valid). */
	public List<Integer> getErrorCodes() {
		return new ArrayList<Integer>(errorCodes);
	}

	/** The user counts of a licence; without a valid licence each reads as "0": no user allowed. */
	private static final List<String> COUNT_FEATURES = Arrays.asList("Consumers", "Writers", "Dashboard", "NamedUsers", "EmailUsers");

	/**
	 * A feature of the licence (e.g. Consumers, Writers, Expiration); null when the licence has no
	 * such feature or is not valid ("0" for a user count when it is not valid).
	 */
	public String getFeature(String name) {
		if (!valid) return COUNT_FEATURES.contains(name) ? "0" : null;
		return features.getProperty(name);
	}

	private int intFeature(String name) {
		String v = getFeature(name);
		if (v == null || v.trim().length() == 0) return 0;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 1 demo, 2 full, 3 development; 0 when there is no valid licence. */
	public int getLicenceType() {
		String t = getFeature("LicenseType");
		if (t == null) return 0;
		if ("DEMO".equalsIgnoreCase(t)) return 1;
		if ("FULL".equalsIgnoreCase(t) || "FULLVERSION".equalsIgnoreCase(t)) return 2;
		if ("DEVELOPMENT".equalsIgnoreCase(t)) return 3;
		return 0;
	}

	/** Whether the licence is a development licence. */
	public boolean isDevelopment() {
		return getLicenceType() == 3;
	}

	/** Whether the licence allows web services. */
	public boolean webservicesAllowed() {
		String v = getFeature("WebServices");
		return v != null && ("TRUE".equalsIgnoreCase(v) || "YES".equalsIgnoreCase(v));
	}

	/** Whether the licence allows broadcasts to many recipients. */
	public boolean hasMulticasts() {
		String v = getFeature("MultiCast");
		return v != null && ("TRUE".equalsIgnoreCase(v) || "YES".equalsIgnoreCase(v));
	}

	/** Days until the licence expires; 0 without a valid licence. */
	public long getDaysLeft() {
		java.util.Date expiry = DateParser.toUtilDate(getFeature("Expiration"), Locale.ENGLISH);
		if (expiry == null) return 0;
		long ms = expiry.getTime() - System.currentTimeMillis();
		return ms <= 0 ? 0 : ms / (24L * 3600 * 1000);
	}

	/**
	 * The consumer seats of the licence: its consumers and the writer seats not in use.
	 */
	public int getLicenceConsumers() {
		int spare = intFeature("Writers") - writers;
		return intFeature("Consumers") + (spare > 0 ? spare : 0);
	}

	/** The functions the licence switches off (feature DisabledFunctions, comma separated). */
	public List<String> getDisabledFunctions() {
		ArrayList<String> list = new ArrayList<String>();
		String v = getFeature("DisabledFunctions");
		if (v != null) {
			for (String f : v.split(",")) {
				if (f.trim().length() > 0) list.add(f.trim());
			}
		}
		return list;
	}

	/**
	 * Whether the organisation may add a data source: the licence must be valid and the data
	 * sources of the organisation (primary or client) below the licence's limit, when it has one.
	 */
	public boolean isNewDataSourceAllowed(Integer ipOrg) {
		if (!valid) return false;
		boolean client = ipOrg != null && !Const.UNO.equals(ipOrg);
		String limit = getFeature(client ? "ClientDataSources" : "DataSources");
		if (limit == null || limit.trim().length() == 0) return true;
		int max = intFeature(client ? "ClientDataSources" : "DataSources");
		return (client ? clientDataSources : primaryOrgDataSources) < max;
	}

	// ------------------------------------------------------------------ current use

	/**
	 * Records a user who entered the application.
	 */
	public synchronized void addUser(Integer ipPerson) {
		if (ipPerson != null) namedUsers.add(ipPerson);
	}

	public Integer getConsumers() {
		return new Integer(consumers);
	}

	public Integer getWriters() {
		return new Integer(writers);
	}

	public Integer getDashBoards() {
		return new Integer(dashboards);
	}

	/** Users of named-user roles, and at least the users who entered since the licence was read. */
	public synchronized Integer getNamedUsers() {
		return new Integer(Math.max(namedUserRoles, namedUsers.size()));
	}

	public Integer getEmailUsers() {
		return new Integer(emailUsers);
	}

	public Integer getClients() {
		return new Integer(clients);
	}

	public int getMulticasts() {
		return multicasts;
	}

	/** The data sources counted against the licence: those of the primary organisation. */
	public int getDataSources() {
		return primaryOrgDataSources;
	}

	public int getAllDataSources() {
		return allDataSources;
	}

	public int getPrimaryOrgDataSources() {
		return primaryOrgDataSources;
	}

	public int getClientDataSources() {
		return clientDataSources;
	}

	/** The processor cores of this server. */
	public int getServerCores() {
		return Runtime.getRuntime().availableProcessors();
	}
}
