package com.brinorix.data;

import com.brinorix.util.BrowserInfo;
import com.brinorix.util.Crypto;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

/**
 * Everything the application keeps about a logged on user for the length of a web session (held
 * in the HttpSession under "SessionData"): the person, the primary organisation and the client
 * organisation being worked in, the current role with its functions, the access the user has to
 * content categories, views and data sources, the language and preferences of the user, and the
 * entry values a logon was made with.
 */
public class SessionBean implements Serializable, LanguageInfo {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(SessionBean.class.getName());

	/** dashboard width used when neither the user nor the organisation sets one */
	private static final int DEFAULT_DASH_WIDTH = 1000;

	/** access levels in rising order */
	private static final String[] ACCESS_LEVELS = { "READ", "UPDATE", "DELETE" };

	/** functions any one of which opens the administration console */
	private static final String[] ADMIN_FUNCTIONS = { "USERS", "ACCESSGROUP", "DATASOURCE", "DATAVIEW", "DATASOURCEADMIN", "CONTENTACCESS", "YFROLES", "ORGCONFIG", "YFLICENCE" };

	private PersonBean prsnBean = null;
	private OrganisationDisplayBean orgBean = null;
	private OrganisationDisplayBean subOrg = null;
	private Integer personSearchIpOrg = null;
	private StaffMemberRoleBean currRole = null;
	private String userid = null;
	private boolean loggedOn = false;
	private String remoteHost = null;
	private String relativeURL = null;
	private String clientReferenceId = null;
	private BrowserInfo browserInfo = null;
	private ActionErrors errors = new ActionErrors();
	private String encryptedToken = null;

	/* language */
	private String preferredLanguage = null;
	private Locale preferredLanguageLocale = null;
	private ArrayList preferredLanguages = new ArrayList();
	private boolean multiLanguage = false;

	/* preferences */
	private Map<String, String> userConfigMap = new HashMap<String, String>();
	private Set<String> seenHelps = new HashSet<String>();
	private Set<String> seenHelpsSession = new HashSet<String>();
	private int userWindowWidth = 0;
	/** reports run in this session */
	private Set<Integer> reportsRun = new HashSet<Integer>();

	/* access */
	private HashMap rvAccessMap = new HashMap();
	private ArrayList rvColAccessList = new ArrayList();
	private Map<Integer, String> sourceAccessMap = new HashMap<Integer, String>();
	private Map<String, String> kbAccessMap = new HashMap<String, String>();
	private HashMap<String, ArrayList<String>> contentCategoryOverrideAccess = new HashMap<String, ArrayList<String>>();
	private HashMap<String, ArrayList<String>> sourceFilterOverride = null;

	/* entry values of the logon and display switches */
	private String yfEntry = null;
	private Integer yfEntryRptId = null;
	private String yfEntryRptName = null;
	private String yfEntryRptUUID = null;
	private Integer yfEntryDashId = null;
	private String yfEntryDashUUID = null;
	private Integer yfEntryViewId = null;
	private String yfEntryViewUUID = null;
	private String yfEntryStoryBoardUUID = null;
	private Map yfEntryFilterValues = null;
	private boolean yfMobile = false;
	private Boolean yfToolbar = null;
	private Boolean yfDisableHeader = null;
	private Boolean yfDisableFooter = null;
	private Boolean yfDisableLogoff = null;
	private Boolean yfDisableSideNav = null;
	private Boolean yfDisableDashboardTabs = null;
	private boolean yfDisableSourceFilters = false;
	private String yfReasonCode = null;
	private String yfReasonDescription = null;

	public SessionBean() {
	}

	/* ---------------------------------------------------------------- person, org and role */

	public PersonBean getPrsnBean() {
		return prsnBean;
	}

	public void setPrsnBean(PersonBean prsnBean) {
		this.prsnBean = prsnBean;
	}

	/**
	 * @return the primary organisation the user logged on to
	 */
	public OrganisationDisplayBean getOrgBean() {
		return orgBean;
	}

	public void setOrgBean(OrganisationDisplayBean orgBean) {
		this.orgBean = orgBean;
	}

	/**
	 * @return the client organisation being worked in, null when it is the primary organisation
	 */
	public OrganisationDisplayBean getSubOrg() {
		return subOrg;
	}

	public void setSubOrg(OrganisationDisplayBean subOrg) {
		this.subOrg = subOrg;
	}

	/**
	 * @return the id of the organisation being worked in (the primary or a client organisation)
	 */
	public Integer getPersonSearchIpOrg() {
		return personSearchIpOrg;
	}

	public void setPersonSearchIpOrg(Integer personSearchIpOrg) {
		this.personSearchIpOrg = personSearchIpOrg;
	}

	public StaffMemberRoleBean getCurrRole() {
		return currRole;
	}

	public void setCurrRole(StaffMemberRoleBean currRole) {
		this.currRole = currRole;
	}

	/**
	 * @return the logon id the user logged on with
	 */
	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public boolean isLoggedOn() {
		return loggedOn;
	}

	/**
	 * Marks the session as logged on.
	 */
	public void setLoggedOn() {
		this.loggedOn = true;
	}

	/**
	 * @return the address of the client the user logged on from
	 */
	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	/**
	 * @return the context path of the web application as the user reached it
	 */
	public String getRelativeURL() {
		return relativeURL;
	}

	public void setRelativeURL(String relativeURL) {
		this.relativeURL = relativeURL;
	}

	/**
	 * @return the reference id of the client organisation given at logon
	 */
	public String getClientReferenceId() {
		return clientReferenceId;
	}

	public void setClientReferenceId(String clientReferenceId) {
		this.clientReferenceId = clientReferenceId;
	}

	public BrowserInfo getBrowserInfo() {
		return browserInfo;
	}

	public void setBrowserInfo(BrowserInfo browserInfo) {
		this.browserInfo = browserInfo;
	}

	/**
	 * @return errors kept for the next page of the session
	 */
	public ActionErrors getErrors() {
		return errors;
	}

	public void setErrors(ActionErrors errors) {
		this.errors = (errors == null) ? new ActionErrors() : errors;
	}

	/**
	 * Keeps a credential of the user in encrypted form.
	 * 
	 * @param token the value to keep
	 * @param key the key it is encrypted with
	 */
	public void setEncryptedToken(String token, String key) {
		if (token == null) {
			this.encryptedToken = null;
			return;
		}
		try {
			this.encryptedToken = Crypto.encryptToString(key, token);
		} catch (Exception e) {
			log.error("Unable to encrypt the session token: " + e, e);
			this.encryptedToken = null;
		}
	}

	/* ---------------------------------------------------------------- functions and access */

	/**
	 * @return true when the current role holds the function
	 */
	public boolean hasFunction(String functionName) {
		return currRole != null && currRole.hasFunction(functionName);
	}

	/**
	 * @return true when the current role holds a function of the administration console
	 */
	public boolean hasAdminAccess() {
		if (currRole == null) {
			return false;
		}
		for (int i = 0; i < ADMIN_FUNCTIONS.length; i++) {
			if (currRole.hasFunction(ADMIN_FUNCTIONS[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when the user may create reports: a role that is not the guest role with
	 *         create access on MIREPORT
	 */
	public boolean userCanCreateReports() {
		return currRole != null && !currRole.isGuest() && currRole.isCRUD("MIREPORT", "TN", "C");
	}

	/**
	 * @return true when the level held reaches the level asked for (READ below UPDATE below DELETE)
	 */
	private static boolean levelReaches(String held, String asked) {
		if (held == null) {
			return false;
		}
		if (asked == null) {
			return true;
		}
		int h = -1;
		int a = -1;
		for (int i = 0; i < ACCESS_LEVELS.length; i++) {
			if (ACCESS_LEVELS[i].equals(held)) h = i;
			if (ACCESS_LEVELS[i].equals(asked)) a = i;
		}
		if (a < 0) {
			return held.equals(asked);
		}
		return h >= a;
	}

	/**
	 * @return the level part of an access map entry of the form "ACCESSCODE|LEVEL"
	 */
	private static String levelOf(Object entry) {
		if (entry == null) {
			return null;
		}
		String s = entry.toString();
		int bar = s.indexOf('|');
		return (bar < 0) ? s : s.substring(bar + 1);
	}

	/**
	 * Content category access: the access the user has to content of an entity type (REPORT, ...)
	 * filed under a category and subcategory of an organisation. The map holds one entry per
	 * category as built at logon by LogonProcess.
	 * 
	 * @param ipOrg organisation of the content
	 * @param contentEntityCode kind of content, e.g. REPORT
	 * @param categoryCode the category
	 * @param subCategoryCode the subcategory, or null for the category itself
	 * @param accessLevel READ, UPDATE or DELETE
	 */
	public boolean hasKBAccess(Integer ipOrg, String contentEntityCode, String categoryCode, String subCategoryCode, String accessLevel) {
		String level = kbAccessMap.get(kbKey(ipOrg, contentEntityCode, categoryCode, subCategoryCode));
		return levelReaches(level, accessLevel);
	}

	/**
	 * @return the key of a content category in the content access map
	 */
	public static String kbKey(Integer ipOrg, String contentEntityCode, String categoryCode, String subCategoryCode) {
		return ipOrg + "|" + contentEntityCode + "|" + categoryCode + "|" + ((subCategoryCode == null) ? "INDEX" : subCategoryCode);
	}

	/**
	 * @param kbAccessMap content category key (see kbKey) to the highest access level held
	 */
	public void setKBAccessMap(Map<String, String> kbAccessMap) {
		this.kbAccessMap = (kbAccessMap == null) ? new HashMap<String, String>() : kbAccessMap;
	}

	/**
	 * @return true when the user has at least the given access to the view
	 */
	public boolean hasRVAccess(Integer viewId, String accessLevel) {
		if (viewId == null) {
			return false;
		}
		return levelReaches(levelOf(rvAccessMap.get(viewId)), accessLevel);
	}

	/**
	 * @return true when the user may see the restricted columns of the view
	 */
	public boolean hasRVColAccess(Integer viewId) {
		return viewId != null && rvColAccessList.contains(viewId);
	}

	/**
	 * @param rvAccessMap view id to "ACCESSCODE|LEVEL"
	 */
	public void setRVAccessMap(HashMap rvAccessMap) {
		this.rvAccessMap = (rvAccessMap == null) ? new HashMap() : rvAccessMap;
	}

	/**
	 * @param rvColAccessList ids of the views whose restricted columns the user may see
	 */
	public void setRVColAccessList(ArrayList rvColAccessList) {
		this.rvColAccessList = (rvColAccessList == null) ? new ArrayList() : rvColAccessList;
	}

	/**
	 * @return source id to "ACCESSCODE|LEVEL" for the data sources the user has access to
	 */
	public Map<Integer, String> getSourceAccessMap() {
		return sourceAccessMap;
	}

	public void setSourceAccessMap(Map<Integer, String> sourceAccessMap) {
		this.sourceAccessMap = (sourceAccessMap == null) ? new HashMap<Integer, String>() : sourceAccessMap;
	}

	/**
	 * @return true when the user holds the data source administration function or at least the
	 *         given access to the data source
	 */
	public boolean checkSourceAccess(Integer sourceId, String accessLevel) {
		if (hasFunction("DATASOURCEADMIN")) {
			return true;
		}
		if (sourceId == null) {
			return false;
		}
		return levelReaches(levelOf(sourceAccessMap.get(sourceId)), accessLevel);
	}

	/**
	 * @return "INCLUDE" and "EXCLUDE" to the content categories the logon restricted the user to or
	 *         kept the user from; empty when the logon set none
	 */
	public HashMap<String, ArrayList<String>> getContentCategoryOverrideAccess() {
		return contentCategoryOverrideAccess;
	}

	/**
	 * @param sourceFilterOverride source filter values given with the logon, which replace the
	 *            stored source filters of the user
	 */
	public void setSourceFilterOverride(HashMap<String, ArrayList<String>> sourceFilterOverride) {
		this.sourceFilterOverride = sourceFilterOverride;
	}

	/* ---------------------------------------------------------------- language */

	public String getPreferredLanguage() {
		return preferredLanguage;
	}

	/**
	 * @param language a language code such as "en" or "fr_CA", or null for the default language
	 */
	public void setPreferredLanguage(String language) {
		if (language == null || language.trim().length() == 0) {
			this.preferredLanguage = null;
			this.preferredLanguageLocale = null;
			return;
		}
		this.preferredLanguage = language.trim();
		String[] parts = this.preferredLanguage.split("[_-]");
		if (parts.length > 1) {
			this.preferredLanguageLocale = new Locale(parts[0].toLowerCase(), parts[1].toUpperCase());
		} else {
			this.preferredLanguageLocale = new Locale(parts[0].toLowerCase());
		}
	}

	/**
	 * Sets the languages the user may choose from (ISOLANGUAGE reference codes, the code in
	 * Value2) and the language used. With no locale given, the preferred language of the person is
	 * used when it is one of the languages, otherwise the first of them.
	 */
	public void setPreferredLanguage(Locale locale, ArrayList languages) {
		this.preferredLanguages = (languages == null) ? new ArrayList() : languages;
		if (locale != null) {
			setPreferredLanguage(locale.toString());
			return;
		}
		String personLanguage = (prsnBean == null) ? null : prsnBean.getPreferredLanguageCode();
		String chosen = null;
		for (Object o : this.preferredLanguages) {
			String code = (o instanceof RefCodeUtilBean) ? ((RefCodeUtilBean) o).getValue2() : String.valueOf(o);
			if (chosen == null) {
				chosen = code;
			}
			if (personLanguage != null && personLanguage.equalsIgnoreCase(code)) {
				chosen = code;
				break;
			}
		}
		setPreferredLanguage(chosen);
	}

	public Locale getPreferredLanguageLocale() {
		return preferredLanguageLocale;
	}

	public boolean isMultiLanguage() {
		return multiLanguage;
	}

	public void setMultilanguage(boolean multiLanguage) {
		this.multiLanguage = multiLanguage;
	}

	/* ---------------------------------------------------------------- preferences */

	/**
	 * @return the user settings (USERCONFIG person configuration): setting code to value
	 */
	public Map<String, String> getUserConfigMap() {
		return userConfigMap;
	}

	public void setUserConfigMap(Map userConfigMap) {
		this.userConfigMap = (userConfigMap == null) ? new HashMap<String, String>() : (Map<String, String>) userConfigMap;
	}

	/**
	 * @return the time zone of the user, or of the organisation being worked in when the user has
	 *         none
	 */
	public String getUserLocalTimeZoneCode() {
		if (prsnBean != null && prsnBean.getLocalTimeZoneCode() != null) {
			return prsnBean.getLocalTimeZoneCode();
		}
		if (subOrg != null && subOrg.getLocalTimeZoneCode() != null) {
			return subOrg.getLocalTimeZoneCode();
		}
		return (orgBean == null) ? null : orgBean.getLocalTimeZoneCode();
	}

	/**
	 * @return the order of day, month and year in dates (DMY, MDY or YMD): the user's DATEFORMAT
	 *         setting, or the organisation's when the user's is SYSTEM or not set
	 */
	public String getDateFormat() {
		String format = userConfigMap.get("DATEFORMAT");
		if (format == null || "SYSTEM".equals(format)) {
			format = orgParm("DATEFORMAT");
		}
		if (!("DMY".equals(format) || "MDY".equals(format) || "YMD".equals(format))) {
			format = "DMY";
		}
		return format;
	}

	/**
	 * @return a setting of the organisation being worked in, or of the primary organisation when
	 *         that one has none
	 */
	private String orgParm(String key) {
		try {
			OrgCache cache = OrgCache.getInstance();
			String value = null;
			if (personSearchIpOrg != null) {
				value = cache.getOrgParm(personSearchIpOrg, key);
			}
			if ((value == null || value.trim().length() == 0) && orgBean != null && orgBean.getIpOrg() != null) {
				value = cache.getOrgParm(orgBean.getIpOrg(), key);
			}
			return (value == null || value.trim().length() == 0) ? null : value;
		} catch (Exception e) {
			log.error("Unable to read organisation setting " + key + ": " + e);
			return null;
		}
	}

	/**
	 * @return a date formatter of day/month/year in the order of the user's date format
	 */
	public SimpleDateFormat makeDateFormatter() {
		return makeDateFormatter("dd", "MM", "yyyy", "", "/");
	}

	/**
	 * @param timePattern pattern appended to the date, e.g. " h:mm a"
	 */
	public SimpleDateFormat makeDateFormatter(String timePattern) {
		return makeDateFormatter("dd", "MM", "yyyy", timePattern, "/");
	}

	public SimpleDateFormat makeDateFormatter(String day, String month, String year) {
		return makeDateFormatter(day, month, year, "", "/");
	}

	public SimpleDateFormat makeDateFormatter(String day, String month, String year, String separator) {
		return makeDateFormatter(day, month, year, "", separator);
	}

	/**
	 * @param day pattern of the day, e.g. "d"
	 * @param month pattern of the month, e.g. "MMM"
	 * @param year pattern of the year, e.g. "yyyy"
	 * @param timePattern pattern appended to the date
	 * @param separator text between day, month and year
	 * @return a formatter with day, month and year in the order of the user's date format
	 */
	public SimpleDateFormat makeDateFormatter(String day, String month, String year, String timePattern, String separator) {
		return UtilString.makeFormatter(day, month, year, getDateFormat(), timePattern, separator);
	}

	/**
	 * @return the width of the dashboard in pixels: the user's DASHWIDTH setting (or the
	 *         organisation's), taken as a share of the browser window when its unit is PERCENTAGE
	 */
	public int getUserDashWidth() {
		int width = parseWidth(userConfigMap.get("DASHWIDTH"));
		if (width <= 0) {
			width = parseWidth(orgParm("DASHWIDTH"));
		}
		if (width <= 0) {
			return DEFAULT_DASH_WIDTH;
		}
		if ("PERCENTAGE".equals(getUserDashWidthUnit())) {
			int window = (userWindowWidth > 0) ? userWindowWidth : DEFAULT_DASH_WIDTH;
			return window * width / 100;
		}
		return width;
	}

	private static int parseWidth(String value) {
		try {
			return (value == null) ? -1 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @return PIXELS or PERCENTAGE, the unit of the dashboard width setting in use
	 */
	public String getUserDashWidthUnit() {
		String unit;
		if (parseWidth(userConfigMap.get("DASHWIDTH")) > 0) {
			unit = userConfigMap.get("DASHWIDTHUNIT");
		} else {
			unit = orgParm("DASHWIDTHUNIT");
		}
		return "PERCENTAGE".equals(unit) ? "PERCENTAGE" : "PIXELS";
	}

	/**
	 * @param userWindowWidth width of the browser window in pixels, as the page reported it
	 */
	public void setUserWindowWidth(int userWindowWidth) {
		this.userWindowWidth = userWindowWidth;
	}

	/**
	 * @return the help items the user has seen (kept across sessions)
	 */
	public Set<String> getSeenHelps() {
		return seenHelps;
	}

	/**
	 * @return the help items the user has seen in this session
	 */
	public Set<String> getSeenHelpsSession() {
		return seenHelpsSession;
	}

	/**
	 * @param reportRun a report run in this session
	 */
	public void setReportRun(Integer reportRun) {
		if (reportRun != null) {
			reportsRun.add(reportRun);
		}
	}

	/**
	 * @return true when the report has been run in this session
	 */
	public boolean isReportRun(Integer reportId) {
		return reportId != null && reportsRun.contains(reportId);
	}

	/* ---------------------------------------------------------------- entry values and switches */

	/**
	 * @return the page the logon asked to enter on (DASHBOARD, BROWSE, VIEWREPORT, ...), or null
	 */
	public String getYfEntry() {
		return yfEntry;
	}

	public void setYfEntry(String yfEntry) {
		this.yfEntry = yfEntry;
	}

	public Integer getYfEntryRptId() {
		return yfEntryRptId;
	}

	public String getYfEntryRptName() {
		return yfEntryRptName;
	}

	public String getYfEntryRptUUID() {
		return yfEntryRptUUID;
	}

	public void setYfEntryRptUUID(String yfEntryRptUUID) {
		this.yfEntryRptUUID = yfEntryRptUUID;
	}

	public Integer getYfEntryDashId() {
		return yfEntryDashId;
	}

	public String getYfEntryDashUUID() {
		return yfEntryDashUUID;
	}

	public void setYfEntryDashUUID(String yfEntryDashUUID) {
		this.yfEntryDashUUID = yfEntryDashUUID;
	}

	public Integer getYfEntryViewId() {
		return yfEntryViewId;
	}

	public String getYfEntryViewUUID() {
		return yfEntryViewUUID;
	}

	public String getYfEntryStoryBoardUUID() {
		return yfEntryStoryBoardUUID;
	}

	/**
	 * @return filter description to value, the filter values given with the logon for the entry
	 *         report
	 */
	public Map getYfEntryFilterValues() {
		return yfEntryFilterValues;
	}

	public void setYfEntryFilterValues(Map yfEntryFilterValues) {
		this.yfEntryFilterValues = yfEntryFilterValues;
	}

	public boolean getYfMobile() {
		return yfMobile;
	}

	public void setYfMobile(boolean yfMobile) {
		this.yfMobile = yfMobile;
	}

	public void setYfToolbar(Boolean yfToolbar) {
		this.yfToolbar = yfToolbar;
	}

	public void setYfDisableHeader(Boolean yfDisableHeader) {
		this.yfDisableHeader = yfDisableHeader;
	}

	public void setYfDisableFooter(Boolean yfDisableFooter) {
		this.yfDisableFooter = yfDisableFooter;
	}

	public Boolean getYfDisableLogoff() {
		return yfDisableLogoff;
	}

	public void setYfDisableLogoff(Boolean yfDisableLogoff) {
		this.yfDisableLogoff = yfDisableLogoff;
	}

	public Boolean getYfDisableSideNav() {
		return yfDisableSideNav;
	}

	public void setYfDisableSideNav(Boolean yfDisableSideNav) {
		this.yfDisableSideNav = yfDisableSideNav;
	}

	public Boolean getYfDisableDashboardTabs() {
		return yfDisableDashboardTabs;
	}

	public void setYfDisableSourceFilters(boolean yfDisableSourceFilters) {
		this.yfDisableSourceFilters = yfDisableSourceFilters;
	}

	public void setYfReasonCode(String yfReasonCode) {
		this.yfReasonCode = yfReasonCode;
	}

	public void setYfReasonDescription(String yfReasonDescription) {
		this.yfReasonDescription = yfReasonDescription;
	}
}
