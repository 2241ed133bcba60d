/*
 * Gathers the data for a user-profile and user-administration screen from three places: the form
 * that holds the person being edited, the session bean for the logged-in user and their current
 * role, and the org and reference-code caches. The constructor loads the edited person's
 * preference map and config map once. Most getters then read one key from those maps and fall back
 * to a fixed default when the key is missing or empty. The other getters turn reference codes or
 * org parameters into maps and lists for menus, or check permissions through the session's current
 * role. Because the caches and maps are set only in the constructor, every getter depends on it
 * having run.
 */
package com.brinorix.mi.models;

import com.brinorix.data.OrgRoleBean;
import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.util.FontObject;
import com.brinorix.mi.util.FontUtil;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DSTCache;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.NotifUtil;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * UserAdminModelImpl implements the UserAdminModel interface
 * 
 */
public class UserAdminModelImpl implements UserAdminModel {
	private static final Logger log = Logger.getLogger(UserAdminModelImpl.class
			.getName());
	/**
	 * Used twice in getAvatarURL, giving a square thumbnail size of 250x250.
	 */
	private static final String THUMBNAIL_SCALE = "250";
	/**
	 * These three keys name the entries of each role map built by getAvailableRoleCodes.
	 */
	private static final String ROLE_CODE = "roleCode";
	private static final String ROLE_DESC_SHORT = "roleShortDesc";
	private static final String ROLE_DESC_LONG = "roleLongDesc";
	private static final String PREFERENCE_KEY = "userPreferences";

	/**
	 * Defaults are kept as strings because getDraftContentListLength and getRecentContentList
	 * return String.
	 */
	private static final String DRAFT_LENGTH_DEFAULT = "5";
	private static final String RECENT_LENGTH_DEFAULT = "5";

	/**
	 * All three are set only in the constructor; if RefCodeList or OrgCache lookup throws there,
	 * the field stays null and getters that use it throw when called.
	 */
	private SessionBean sb = null;
	private RefCodeList rcl = null;
	private OrgCache oc = null;

	/**
	 * Holds the person being edited; this may be a different person from the session user.
	 */
	private MIForm form = null;
	/**
	 * Both maps are filled by loadUserPreferences. preferenceMap is also returned as the selected
	 * dynamic filters, and configMap holds keys such as JOBTITLE, DASHWIDTH and ENTRYPAGE.
	 */
	private Map<String, String> preferenceMap = new HashMap<>();
	private Map<String, String> configMap = new HashMap<>();
	
	

	public UserAdminModelImpl(SessionBean sb, MIForm form) {
		this.sb = sb;
		this.form = form;

		DBAction dba = null;
		this.preferenceMap = new HashMap<>();
		this.configMap = new HashMap<>();

		// Any failure is only printed, so the object is still built; the maps may then stay empty,
		// and the config getters return their defaults.
		try {
			rcl = RefCodeList.getInstance(sb);
			oc = OrgCache.getInstance();
			// Preferences are loaded for the form's person, not the session user, and dba is
			// passed while still null.
			MIUserProcess.loadUserPreferences(dba, form.getPb().getIpPerson(), preferenceMap, configMap);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setIpPerson(Integer i) {
	}

	@Override
	public Boolean getIsUpdate() {
		// An existing person id means an existing user is being updated; a null id means a new
		// user is being created.
		return form.getPb().getIpPerson() != null;
	}

	@Override
	public String getUserEmailAddress() {
		// Null is turned into an empty string here and in the two name getters, so the screen
		// never shows a null.
		return (form.getElectronicmailaddress() != null ? form.getElectronicmailaddress() : "");
	}

	@Override
	public String getUserFirstName() {
		return (form.getPb().getFirstName() != null ? form.getPb().getFirstName() : "");
	}

	@Override
	public String getUserLastName() {
		return (form.getPb().getLastName() != null ? form.getPb().getLastName() : "");
	}

	@Override
	public String getUserJobTitle() {
		// Unlike the name getters, this returns null when the key is missing.
		return configMap.get("JOBTITLE");
	}

	@Override
	public String getUserPassword() {
		// Return empty string so that password is not displayed to user
		return ("");
	}

	@Override
	public String getConfirmUserPassword() {
		// Return empty string so that password confirmation is not displayed to user
		return ("");
	}

	@Override
	public String getUserId() {
		return form.getUserid();
	}

	@Override
	public String getNameFormat() {
		// Read from the person-search org, not from the form's org.
		return oc.getOrgParm(this.sb.getPersonSearchIpOrg(), "NAMEFORMAT");
	}

	@Override
	public String getSalutationCode() {
		return form.getPb().getSalutationCode();
	}
	
	@Override
	public String getMiddleInitial() {
		return form.getPb().getMiddleInitial();
	}

	@Override
	public String getLocalTimeZoneCode() {
		return form.getPb().getLocalTimeZoneCode();
	}

	@Override
	public String getUserDescription() {
		return configMap.get("USERDESCRIPTION");
	}

	@Override
	public String getRoleCode() {
		return form.getRoleCode();
	}

	@Override
	public List<String> getUserGroupList() {
		// Names are HTML-escaped and keep the order of the form's group list.
		List<String> groups = new ArrayList<>();

		List<AccessGroupBean> userGroups = form.getGroupList();

		for (AccessGroupBean group : userGroups) {
			groups.add(UtilString.makeHtmlSafe(group.getShortDescription()));
		}

		return groups;
	}

	@Override
	public List<String> getClientOrgList() {
		List<String> clients = new ArrayList<>();

		// Client orgs are listed only if the primary org's CLIENTORGS parameter is exactly YES and
		// the current role can read CLIENTORGS; otherwise the list is empty.
		if (("YES".equals(oc.getOrgParm(form.getIpPrimaryOrg(), "CLIENTORGS")))
				&& (sb.getCurrRole().isCRUD("CLIENTORGS", "R"))) {
			for (OrganisationDisplayBean client : form.getClientOrgList()) {
				clients.add(UtilString.xmlEscape(client.getOrgName(), false));
			}
		}

		return clients;
	}

	@Override
	public Boolean getIsLDAP() {
		// A user counts as LDAP when the person's private key id is exactly "LDAP".
		return "LDAP".equals(this.form.getPb().getPrivateKeyId());
	}

	@Override
	public List<Map<String, String>> getAvailableRoleCodes() {
		// RESTRICTEDROLES comes from the Const.UNO org and is pipe-separated, so "A|B" becomes [A,
		// B]; a null parameter leaves an empty list. The form uses this list and the RESTRICTROLES
		// function to decide which roles to offer.
		String restrictedRolesParm = oc.getOrgParm(Const.UNO, "RESTRICTEDROLES");
		boolean canAssignRestrictedRoles = sb.getCurrRole().hasFunction("RESTRICTROLES");

		List<String> restrictedRoles = new ArrayList<>();

		if (restrictedRolesParm != null) {
			restrictedRoles = Arrays.asList(restrictedRolesParm.split("\\|"));
		}

		List<OrgRoleBean> roles = form.getOrgRoleList(restrictedRoles, canAssignRestrictedRoles);

		List<Map<String, String>> uiRoles = new ArrayList<>();

		for (OrgRoleBean role : roles) {
			// Each role becomes its own map so the client can read the code and both descriptions
			// by fixed keys.
			Map<String, String> uiRole = new HashMap<>();

			uiRole.put(ROLE_CODE, role.getRoleCode());
			uiRole.put(ROLE_DESC_LONG, role.getLongDescription());
			uiRole.put(ROLE_DESC_SHORT, role.getShortDescription());

			uiRoles.add(uiRole);
		}
		return uiRoles;
	}

	@Override
	public Map<String, String> getAvilableSalutationCodes() {
		// Client must process the map to display options

		Map<String, String> salutation = new HashMap<>();

		// Maps code to description in a HashMap, so ref-code order is lost and a repeated code
		// keeps its last description.
		List<RefCodeUtilBean> list = this.rcl.getRefCodes("SALUTATION");
		for (RefCodeUtilBean rcb : list) {
			salutation.put(rcb.getValue2(), rcb.getValue3());
		}

		return salutation;
	}

	@Override
	public Map<String, String> getAvilableTimeZoneRegions() {
		// Client should process the map for display

		Map<String, String> regions = new HashMap<>();
		List<RefCodeUtilBean> list = this.rcl.getRefCodes("TIMEZONEREGION");
		for (RefCodeUtilBean rcb : list) {
			regions.put(rcb.getValue2(), rcb.getValue3());
		}

		return regions;
	}

	/**
	 * Gets its own RefCodeList instance rather than the field and returns null if that fails. It
	 * builds mutable HashMaps so that getAvailableTimeZones can add a "zones" entry to each one.
	 */
	private List<Map<String, Object>> getRefList(String refCode) {
		RefCodeList rcl = null;

		try {
			rcl = RefCodeList.getInstance(this.sb);
		} catch (Exception e) {
			log.error("Error: " + e, e);
			return null;
		}

		List<Map<String, Object>> retval = new ArrayList<>();
		List<RefCodeUtilBean> list = rcl.getRefCodes(refCode);
		Map<String, Object> mapSubList = null;

		for (RefCodeUtilBean rcb : list) {
			mapSubList = new HashMap<>();

			mapSubList.put("code", rcb.getValue2());
			mapSubList.put("description", rcb.getValue3());

			retval.add(mapSubList);
		}

		return retval;
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public List<Map<String, Object>> getAvailableTimeZones() {
		RefCodeList rcl = null;

		try {
			rcl = RefCodeList.getInstance(this.sb);
		} catch (Exception e) {
			log.error("Error: " + e, e);
			return null;
		}

		Map<String, String> mapList = null;
		List<RefCodeUtilBean> relationships = null;
		List<Map<String, String>> zones = null;

		String displayName, timeZoneID;

		// Each region map gains a "zones" list of the time zones linked to it through PRIMARY
		// relationships from TIMEZONEREGION to TIMEZONE.
		List<Map<String, Object>> firstList = getRefList("TIMEZONEREGION");

		// Iterate through each time zone region
		for (Map<String, Object> mapListItem : firstList) {
			// Store timezones as childs
			zones = new ArrayList<>();
			// Get all timezones with regionID
			relationships = rcl.getRltshpList("PRIMARY", "TIMEZONEREGION", "TIMEZONE",
					(String) mapListItem.get("code"));

			// Iterate through all timezones in the region
			for (RefCodeUtilBean rel : relationships) {
				displayName = "";

				// Get timeZoneID from DB
				timeZoneID = rel.getValue2();

				// Get java timezone object
				TimeZone timeZone = TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(timeZoneID));

				// Add timezoneOffset (+-h:m) to displayName if timezone is valid
				if (timeZone != null) {
					// Get Offset in milliseconds
					int milliSecs = timeZone.getRawOffset();
					StringBuffer displayNameBuff = new StringBuffer();
					displayNameBuff.append(" (");

					// The sign is written first and the offset made positive, so the division
					// below works on a non-negative number.
					if (milliSecs < 0) {
						displayNameBuff.append("-");
						milliSecs = -milliSecs;
					}

					else {
						displayNameBuff.append("+");
					}

					// Worked example: -12600000 ms writes "-", then 12600000/1000/60 = 210
					// minutes, min = 30 and hours = 3, giving " (-3:30)".
					int mins = milliSecs / 1000 / 60;
					int min = mins % 60;
					int hours = mins / 60;
					displayNameBuff.append(hours).append(":");

					// Pads the minutes to two digits, so an offset of 3600000 gives " (+1:00)"
					// rather than " (+1:0)".
					if (min < 10) {
						displayNameBuff.append("0");
					}

					displayNameBuff.append(min).append(")");

					displayName = displayNameBuff.toString();
				}

				// Add new timezone as a child of timezone region
				mapList = new HashMap<>();
				mapList.put("code", rel.getValue2());
				// The offset suffix is appended to the ref-code description; when no offset is
				// built, displayName stays empty and the plain description is used.
				mapList.put("description", rel.getValue3() + displayName);
				zones.add(mapList);
			}

			// This is why the region maps hold Object values: they mix string fields with this
			// list.
			mapListItem.put("zones", zones);
		}

		return firstList;
	}

	@Override
	public String getAvatarURL() {
		// For person 42 this gives
		// "MIAvatarImage.i4?id=42&thumbSize=THUMB_SCALE_250x250&defaultAvatar=/images/noavatar.png";
		// a new user with a null id gives "id=null".
		return "MIAvatarImage.i4?id=" + form.getPb().getIpPerson() + "&thumbSize=THUMB_SCALE_" + THUMBNAIL_SCALE + "x"
				+ THUMBNAIL_SCALE + "&defaultAvatar=/images/noavatar.png";
	}

	@Override
	public String getLocalRegion() {
		String fullTimeZone = this.getLocalTimeZoneCode();

		if (fullTimeZone != null) {
			// "Europe/Paris" yields region "Europe"; a code with no "/" yields null, and
			// "America/Argentina/Salta" yields "America".
			String[] regionAndTimeZone = fullTimeZone.split("/");

			if (regionAndTimeZone.length > 1) {
				return regionAndTimeZone[0];
			}
		}

		return null;
	}

	@Override
	public String getLocalTimeZone() {
		String fullTimeZone = this.getLocalTimeZoneCode();

		if (fullTimeZone != null) {
			// Takes only the second segment, so "America/Argentina/Salta" yields "Argentina" and
			// the third part is dropped.
			String[] regionAndTimeZone = fullTimeZone.split("/");

			if (regionAndTimeZone.length > 1) {
				return regionAndTimeZone[1];
			}
		}

		return null;
	}

	@Override
	public Map<String, RefCodeUtilBean> getUserTagMap() {
		return null;
	}

	@Override
	public String getCurrentUserPassword() {
		return ("");
	}

	@Override
	public Boolean getIsEditingSelf() {
		try {
			// Returns null rather than false if any step throws, for example when the session has
			// no person bean or its id is null; a null form id gives false.
			return (this.sb.getPrsnBean().getIpPerson().equals(this.form.getPb().getIpPerson()));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public List<CustomValue<String>> getAvailableFonts() {
		// Builds one ordered list: a select prompt with a null value, then for each category in
		// sorted order a header entry (passed true), then that category's fonts, using the display
		// name as both value and label.
		Map<String, List<FontObject>> fontDisplayMap = FontUtil.getInstance().getFontDisplayMap();
		List<String> fontDisplayCategories = new ArrayList<>(fontDisplayMap.keySet());
		Collections.sort(fontDisplayCategories);

		// Initialize return List
		List<CustomValue<String>> orderedFontDisplayList = new ArrayList<>();

		// Used to maintain order
		int orderValueCount = 0;

		// Add a select prompt as first option
		orderedFontDisplayList
				.add(new CustomValue<String>(null, " -- " + UtilString.getResourceString("mi.text.select") + " -- ",
						false, orderValueCount++));

		// Iterate though each category
		for (String fontCategory : fontDisplayCategories) {
			// Category header for list
			orderedFontDisplayList
					.add(new CustomValue<String>(null, " - " + fontCategory + " - ", true, orderValueCount++));

			// List of fonts in current category
			List<FontObject> fontDisplayList = fontDisplayMap.get(fontCategory);

			// Iterate and add display fonts
			for (FontObject fontDisplayItem : fontDisplayList) {
				orderedFontDisplayList.add(new CustomValue<>(fontDisplayItem.getFontDisplayName(),
						fontDisplayItem.getFontDisplayName(), false, orderValueCount++));
			}
		}

		return orderedFontDisplayList;
	}

	@Override
	public Map<String, String> getDateFormatOptions() {
		// Keys are localised labels and values are the stored codes; because this is a HashMap,
		// the order of the options is not kept.
		Map<String, String> options = new HashMap<>();

		options.put(UtilString.getResourceString("mi.text.default"), "SYSTEM");
		options.put(UtilString.getResourceString("mi.text.day.month.year"), "DMY");
		options.put(UtilString.getResourceString("mi.text.month.day.year"), "MDY");
		options.put(UtilString.getResourceString("mi.text.year.month.day"), "YMD");

		return options;
	}

	@Override
	public String getActiveCharts() {
		// Animated charts default to ON when nothing is stored.
		String activeCharts = configMap.get("USERANIMATIONDISPLAY");

		if (UtilString.isNullOrEmpty(activeCharts)) {
			return "ON";
		}

		return activeCharts;
	}

	@Override
	public String getUserStatus() {
		return form.getPb().getStatus();
	}

	@Override
	public List<CustomValue<String>> getAvailableUserStatus() {
		List<CustomValue<String>> availableUserStatus = new ArrayList<>();

		Integer licUserMax = 0;

		try {
			// A missing, unparseable or failing EmailUsers licence feature leaves the limit at 0.
			licUserMax = UtilInteger.TryParse(LicenceControl.getInstance().getFeature("EmailUsers"), 0);
		} catch (Exception e) {
			/* Ignored */ }

		// Statuses are added in enum declaration order; with a limit of 0, INACTIVEWITHEMAIL is
		// left out.
		for (PersonBean.USER_STATUS userStatus : PersonBean.USER_STATUS.values()) {

			if (licUserMax != 0) {
				// Add all status options
				availableUserStatus.add(new CustomValue<String>(userStatus.getKey(), userStatus.getDescription()));
			} else {
				// Add all status options apart from Inactive with email
				if (!userStatus.getKey().equals(PersonBean.USER_STATUS.INACTIVEWITHEMAIL.getKey())) {
					availableUserStatus.add(new CustomValue<String>(userStatus.getKey(), userStatus.getDescription()));
				}
			}
		}

		return availableUserStatus;
	}

	@Override
	public String getUserPreferredFont() {
		// An empty stored font is returned as null, not as an empty string.
		String userPreferenedFont = configMap.get("USERPREFERREDFONT");

		if (UtilString.isNullOrEmpty(userPreferenedFont)) {
			return null;
		}

		return userPreferenedFont;
	}

	@Override
	public String getConnectionPrivacy() {
		String connectionPrivacy = configMap.get("USERCONNECTIONPRIVACY");

		// Any value other than REQUIREAPPROVAL, including null, is shown as ALLOW.
		if (!"REQUIREAPPROVAL".equals(connectionPrivacy)) {
			// Value is ALLOW
			return "ALLOW";
		}

		return connectionPrivacy;
	}

	@Override
	public String getRecentContentList() {
		String recentLength = configMap.get("RECENT");

		if (UtilString.isNullOrEmpty(recentLength)) {
			return RECENT_LENGTH_DEFAULT;
		}

		return recentLength;
	}

	@Override
	public String getPreferredDateFormat() {
		String dateFormat = configMap.get("DATEFORMAT");

		if (UtilString.isNullOrEmpty(dateFormat)) {
			return "SYSTEM";
		}

		return dateFormat;
	}

	@Override
	public String getMessagePrivacy() {
		String messagePrivacy = configMap.get("USERMESSAGEPRIVACY");

		// Only REQUIRECONNECTION is passed through; anything else, null included, becomes ALLOW.
		if (!"REQUIRECONNECTION".equals(messagePrivacy)) {
			// Value is ALLOW
			return "ALLOW";
		}

		return messagePrivacy;
	}

	@Override
	public String getDashboardWidthSetting() {
		// Returns SYSTEM when TryParse returns null and CUSTOM for any other result, so "1200"
		// gives CUSTOM.
		Integer dashboardWidth = UtilInteger.TryParse(configMap.get("DASHWIDTH"));

		if (dashboardWidth == null) {
			return "SYSTEM";
		}

		return "CUSTOM";
	}

	@Override
	public String getDashboardWidthCustom() {
		// Reads the same DASHWIDTH key as getDashboardWidthSetting, but returns the raw string, or
		// "0" when it is empty.
		String dashWith = configMap.get("DASHWIDTH");

		if (UtilString.isNullOrEmpty(dashWith)) {
			return "0";
		}

		return dashWith;
	}

	@Override
	public Boolean getDashboardWidthCustomPX() {
		String dashboardWidth = configMap.get("DASHWIDTHUNIT");

		// The unit defaults to pixels; a stored value means pixels only when it equals PIXELS,
		// ignoring case.
		if (UtilString.isNullOrEmpty(dashboardWidth)) {
			return true;
		}

		return "PIXELS".equalsIgnoreCase(dashboardWidth);
	}

	@Override
	public String getTimelinePrivacy() {
		String timelinePrivacy = configMap.get("USERTIMELINEPRIVACY");

		// Only REQUIRECONNECTION is passed through; anything else becomes OPEN.
		if (!"REQUIRECONNECTION".equals(timelinePrivacy)) {
			// Value is OPEN
			return "OPEN";
		}

		return timelinePrivacy;
	}

	@Override
	public String getBrowseWidthCustom() {
		String browseWidthCustom = configMap.get("BROWSECOLUMNS");

		if (UtilString.isNullOrEmpty(browseWidthCustom)) {
			return "0";
		}

		return browseWidthCustom;
	}

	@Override
	public String getBrowseColumnCountSetting() {
		// The stored override value is passed through unchanged; only a missing value becomes
		// SYSTEM.
		String browseColumnSetting = configMap.get("BROWSECOLUMNSOVERRIDE");

		if (UtilString.isNullOrEmpty(browseColumnSetting)) {
			return "SYSTEM";
		} else {
			return browseColumnSetting;
		}
	}

	@Override
	public String getDraftContentListLength() {
		String draftLength = configMap.get("DRAFT");

		if (UtilString.isNullOrEmpty(draftLength)) {
			return UserAdminModelImpl.DRAFT_LENGTH_DEFAULT;
		}

		return draftLength;
	}

	@Override
	public String getEntryPage() {
		String entryPage = configMap.get("ENTRYPAGE");

		// With no stored entry page, the default depends on the role: DASHBOARD if it has
		// REPORTDASHBOARD, otherwise BROWSE.
		if (UtilString.isNullOrEmpty(entryPage)) {
			if (!sb.getCurrRole().hasFunction("REPORTDASHBOARD")) {
				return "BROWSE";
			}

			return "DASHBOARD";
		}

		return entryPage;
	}

	@Override
	public Boolean getCommentEmailNotificationEnabled() {
		// These three flags are org-level settings for the form's org, not preferences of the
		// user.
		return NotifUtil.isOrgEmailNotificationEnabled(this.form.getIpOrg(),
				NotifUtil.NotificationGroup.COMMENT_UPDATES);
	}

	@Override
	public Boolean getTimelineEmailNotificationEnabled() {
		return NotifUtil.isOrgEmailNotificationEnabled(this.form.getIpOrg(),
				NotifUtil.NotificationGroup.TIMELINE_UPDATES);
	}

	@Override
	public Boolean getDiscussionEmailNotificationEnabled() {
		return NotifUtil.isOrgEmailNotificationEnabled(this.form.getIpOrg(),
				NotifUtil.NotificationGroup.DISCUSSION_UPDATES);
	}

	@Override
	public String getCommentSubscribeType() {
		String commentSubscribeType = configMap.get("COMMENTSUBSCRIBETYPE");

		// Only INBOX and EMAILONLY are passed through; anything else, including null, becomes
		// EMAIL.
		if ("INBOX".equals(commentSubscribeType)
				|| "EMAILONLY".equals(commentSubscribeType)) {
			return commentSubscribeType;
		}

		return "EMAIL";
	}

	@Override
	public String getNotifyDiscussionUpdate() {
		String notifyDiscussion = configMap.get("NOTIFYDISCUSSIONUPDATE");

		if (UtilString.isNullOrEmpty(notifyDiscussion)) {
			// The default is the string "TRUE".
			return Boolean.toString(true).toUpperCase();
		}

		return notifyDiscussion;
	}

	@Override
	public String getNotifyTimelineUpdate() {
		String notifyTimeLineUpdate = configMap.get("YFNOTIFICATION_TIMELINE");

		if (UtilString.isNullOrEmpty(notifyTimeLineUpdate)) {
			return Boolean.toString(true).toUpperCase();
		}

		return notifyTimeLineUpdate;
	}

	@Override
	public Boolean getReportDataPreviewDisabledAtOrgLevel() {
		// Boolean.parseBoolean is true only for "true" in any case, so any other stored text means
		// data preview is allowed.
		String reportDataPreviewDisabled = oc.getOrgParm(this.form.getIpOrg(), "REPORTDATAPREVIEW");

		if (UtilString.isNullOrEmpty(reportDataPreviewDisabled)) {
			// Default false (data preview allowed)
			return false;
		}

		return Boolean.parseBoolean(reportDataPreviewDisabled);
	}

	@Override
	public String getReportDataPreview() {
		// The user-level default is the lowercase string "false".
		String reportDataPreview = configMap.get("REPORTDATAPREVIEW");

		if (UtilString.isNullOrEmpty(reportDataPreview)) {
			reportDataPreview = Boolean.toString(false);
		}

		return reportDataPreview;
	}

	@Override
	public Map<String, String> getAvailableLanguages() {
		// Client needs to create menu from this Map
		Map<String, String> availableLanguageMap = new HashMap<>();

		List<RefCodeUtilBean> orderedList = new ArrayList<>();

		// ISOLANGUAGE is a pipe-separated list of allowed codes; if it is null or empty, the
		// result is an empty map.
		String allowedCodes = this.oc.getOrgParm(this.sb.getPersonSearchIpOrg(), "ISOLANGUAGE");
		if (allowedCodes != null && allowedCodes.length() > 0) {
			String[] codeArray = allowedCodes.split("\\|");
			// Get available list of languages from refcodes
			List<RefCodeUtilBean> availList = this.rcl.getRefCodes("ISOLANGUAGE");

			int i;
			// The outer loop runs over the ref codes, so each ref code is added at most once even
			// if it is listed twice. Matching ignores case: "en|FR" against ref codes en, de and
			// fr keeps en and fr.
			for (RefCodeUtilBean rcb : availList) {
				for (i = 0; i < codeArray.length; i++) {
					if (rcb.getValue2().equalsIgnoreCase(codeArray[i])) {
						orderedList.add(rcb);
						break;
					}
				}
			}
		}

		for (RefCodeUtilBean rcb : orderedList) {
			availableLanguageMap.put(rcb.getValue2(), rcb.getValue3());
		}

		return availableLanguageMap;
	}

	@Override
	public Boolean getIsMultiLanguage() {
		return this.sb.isMultiLanguage();
	}

	@Override
	public String getPreferredLanguage() {
		return (this.form.getPb().getPreferredLanguageCode());
	}

	@Override
	public Integer getIpPerson() {
		return (this.form.getPb().getIpPerson());
	}

	@Override
	public Map<String, String> getUserPreferenceMap() {
		return preferenceMap;
	}

	@Override
	public Map<String, String> getUserConfigMap() {
		return configMap;
	}

	@Override
	public Map<String, String> getDynamicFilters() {

		// Maps each dynamic filter code to its description for the form's org.
		Map<String, String> dynamicFilterMap = new HashMap<>();

		// Get refcodes for dynamic filters
		ArrayList<RefCodeUtilBean> dynamicFilters = this.oc.getOrgRefCodes(form.getIpOrg(), "DYNAMICFILTER");

		for (RefCodeUtilBean filter : dynamicFilters) {

			dynamicFilterMap.put(filter.getValue2(), filter.getValue3());
		}

		return dynamicFilterMap;
	}

	@Override
	public Map<String, List<CustomValue<String>>> getDynamicFilterValues() {

		// Get dynamic filters
		ArrayList<RefCodeUtilBean> dynamicFilters = this.oc.getOrgRefCodes(form.getIpOrg(), "DYNAMICFILTER");

		List<RefCodeUtilBean> filterValues = null;
		List<CustomValue<String>> orderedList = null;
		Map<String, List<CustomValue<String>>> returnMap = new HashMap<>();

		for (RefCodeUtilBean filter : dynamicFilters) {
			// Get filter values
			filterValues = this.oc.getOrgRefCodes(this.form.getIpOrg(), filter.getValue2());
			orderedList = new ArrayList<>();

			for (RefCodeUtilBean filterValue : filterValues) {
				orderedList.add(new CustomValue<>(filterValue.getValue2(), filterValue.getValue3()));
			}

			returnMap.put(filter.getValue2(), orderedList);
		}

		return returnMap;
	}

	@Override
	public Map<String, String> getSelectedDynamicFilters() {
		// Returns the same map instance as getUserPreferenceMap, so a change made through either
		// is seen by both.
		return this.preferenceMap;
	}

	@Override
	public Map<String, String> getUserFunctions() {
		// Uses the logged-in session user and org, not the edited person, and returns null when
		// the session person has no id.
		TreeMap<String, String> userFunctions = null;
		if (sb.getPrsnBean().getIpPerson() != null) {
			userFunctions = MIAdminProcess
					.getUserRole(null, sb.getOrgBean().getIpOrg(), sb.getPrsnBean().getIpPerson())
					.getAllFunctions();
		}

		return userFunctions;
	}

	@Override
	public Boolean getShowUserId() {
		return "YES".equals(oc.getOrgParm(form.getIpPrimaryOrg(), "USERID"));
	}

	@Override
	public Map<String, Boolean> getUserAdminCRUD() {

		Map<String, Boolean> crudMap = new HashMap<>();
		// Each flag is the current role's permission on USERS for one CRUD letter.
		crudMap.put("CREATE", sb.getCurrRole().isCRUD("USERS", "C"));
		crudMap.put("READ", sb.getCurrRole().isCRUD("USERS", "R"));
		crudMap.put("UPDATE", sb.getCurrRole().isCRUD("USERS", "U"));
		crudMap.put("DELETE", sb.getCurrRole().isCRUD("USERS", "D"));

		return crudMap;
	}

	@Override
	public String getChartDataPreview() {
		String chartDataPreview = configMap.get("CHARTDATAPREVIEW");

		if (UtilString.isNullOrEmpty(chartDataPreview)) {
			chartDataPreview = Boolean.toString(false);
		}

		return chartDataPreview;
	}

	@Override
	public Boolean getLDAPBlockedUser() {
		// The limit defaults to 3, and any parse or cache failure keeps that value.
		Integer blockedNumber = 3;

		try {
			blockedNumber = UtilInteger.TryParse(
					OrgCache.getInstance().getOrgParm(this.form.getIpPrimaryOrg(), "MAXIMUMATTEMPTS"),
					3);
		} catch (Exception e) {
			/* Ignored */ }

		// Blocked if user is an LDAP user with too many login attempts
		if ("LDAP".equals(form.getPb().getPrivateKeyId()) && form.getLoginAttempts() >= blockedNumber) {
			return true;
		}

		return false;
	}

	@Override
	public Boolean getChatDataPreviewDisabledAtOrgLevel() {
		// Reads the CHARTDATAPREVIEW org parameter, which is the same key name that
		// getChartDataPreview reads from the user config.
		String chatDataPreviewDisabled = oc.getOrgParm(this.form.getIpOrg(), "CHARTDATAPREVIEW");

		if (UtilString.isNullOrEmpty(chatDataPreviewDisabled)) {
			// Default false (data preview allowed)
			return false;
		}

		return Boolean.parseBoolean(chatDataPreviewDisabled);
	}

	@Override
	public boolean isUserTagCreationAllowed() {
		String currRoleFunction = "MANAGETAG";
		return this.sb.getCurrRole().hasFunction(currRoleFunction);
	}

	@Override
	public List<Map<String, Object>> getAvailableTags() {
		List<Map<String, Object>> retval = null;

		List<RefCodeUtilBean> list = null;

		try {
			// If the cache lookup throws, list stays null and the method returns null instead of
			// an empty list.
			list = OrgCache.getInstance().getOrgRefCodes(this.sb.getPersonSearchIpOrg(), "TAG");
		} catch (Exception e) {
			log.error("Error: " + e, e);
		}

		if (list != null) {
			retval = new ArrayList<>();
			Map<String, Object> mapSubList = null;
			for (RefCodeUtilBean rcb : list) {
				mapSubList = new HashMap<>();
				mapSubList.put("code", rcb.getValue2());
				mapSubList.put("description", rcb.getValue3());
				retval.add(mapSubList);
			}
		}

		return retval;
	}

	@Override
	public Boolean getDisplayMiddleInitial() {
		// A missing parameter parses as false, so the middle initial is shown only when the
		// parameter is "true" in any case.
		return Boolean.parseBoolean(oc.getOrgParm(this.sb.getPersonSearchIpOrg(), "DISPLAYMIDDLEINITIAL"));
		
	}

}
