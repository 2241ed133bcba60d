/*
 * Holds one user's settings as a plain bean that Gson fills straight from posted JSON, with one
 * field per interface getter. fromJson is the entry point, every getter then returns its field as
 * parsed, and setIpPerson is the only change made afterwards. Because Gson matches JSON keys to
 * field names, the field names are the format the page must send.
 */
package com.brinorix.mi.models;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.models.report.CustomValue;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * User settings posted by the user administration or settings page, read from JSON to be saved.
 */
public class UserAdminSaveModelImpl implements UserAdminModel {
	/**
	 * Every field is set only by Gson or, for ipPerson, by setIpPerson; a key missing from the
	 * JSON leaves its field null, or false for the one primitive field.
	 */
	private Boolean isUpdate;
	private String userEmailAddress;
	private String userFirstName;
	private String userLastName;
	private String userJobTitle;
	private String userPassword;
	private String confirmUserPassword;
	private String userId;
	private String nameFormat;
	private String salutationCode;
	private String middleInitial;
	private String localTimeZoneCode;
	private String userDescription;
	private String roleCode;
	private List<String> userGroupList;
	private List<String> clientOrgList;
	private Boolean isLDAP;
	/**
	 * Option lists such as this one are read from the JSON like any other field, so the model
	 * holds whatever the page sent back for them.
	 */
	private List<Map<String, String>> availableRoleCodes;
	/**
	 * Gson reads this from a key spelled exactly like the field, avilableSalutationCodes; renaming
	 * the field changes the key it reads.
	 */
	private Map<String, String> avilableSalutationCodes;
	private Map<String, String> avilableTimeZoneRegions;
	private List<Map<String, Object>> availableTimeZones;
	private String avatarURL;
	private String localRegion;
	private String localTimeZone;
	/**
	 * Gson builds each RefCodeUtilBean value reflectively from the nested JSON object under its
	 * tag key.
	 */
	private Map<String, RefCodeUtilBean> userTagMap;
	private String currentUserPassword;
	private Boolean isEditingSelf;
	private List<CustomValue<String>> availableFonts;
	private Map<String, String> dateFormatOptions;
	private String activeCharts;
	private String userStatus;
	private List<CustomValue<String>> availableUserStatus;
	private String userPreferredFont;
	private String connectionPrivacy;
	private String recentContentList;
	private String preferredDateFormat;
	private String messagePrivacy;
	private String dashboardWidthSetting;
	private String dashboardWidthCustom;
	private Boolean dashboardWidthCustomPX;
	private String timelinePrivacy;
	private String browseWidthCustom;
	private String browseColumnCountSetting;
	private String draftContentListLength;
	private String entryPage;
	private Boolean commentEmailNotificationEnabled;
	private Boolean timelineEmailNotificationEnabled;
	private Boolean discussionEmailNotificationEnabled;
	private String commentSubscribeType;
	private String notifyDiscussionUpdate;
	private String notifyTimelineUpdate;
	private Boolean reportDataPreviewDisabledAtOrgLevel;
	private String reportDataPreview;
	private Map<String, String> availableLanguages;
	private Boolean isMultiLanguage;
	private String preferredLanguage;
	/**
	 * This can arrive in the JSON, but setIpPerson may overwrite it after parsing.
	 */
	private Integer ipPerson;
	private Map<String, String> userPreferenceMap;
	private Map<String, String> userConfigMap;
	private Map<String, String> dynamicFilters;
	private Map<String, List<CustomValue<String>>> dynamicFilterValues;
	private Map<String, String> selectedDynamicFilters;
	private Map<String, String> userFunctions;
	private Boolean showUserId;
	private Map<String, Boolean> userAdminCRUD;
	private String chartDataPreview;
	/**
	 * The JSON key is lDAPBlockedUser, with a lower-case first letter, because it matches the
	 * field rather than the getter name.
	 */
	private Boolean lDAPBlockedUser;
	private Boolean chatDataPreviewDisabledAtOrgLevel;
	/**
	 * Because this is a primitive, an absent or JSON-null key leaves it false rather than null.
	 */
	private boolean userTagCreationAllowed;
	private List<Map<String, Object>> availableTags;
	private Boolean displayMiddleInitial;

	/**
	 * @param json the user settings as JSON
	 * @return the model, or null for null or empty input
	 */
	public static UserAdminModel fromJson(String json) {
		// Gson skips unknown keys and leaves missing ones at their defaults; malformed JSON or a
		// value of the wrong type makes it throw JsonSyntaxException instead of returning a model.
		return new Gson().fromJson(json, UserAdminSaveModelImpl.class);
	}

	/**
	 * Gson calls this no-argument constructor to create the instance before it sets the fields.
	 */
	public UserAdminSaveModelImpl() {
	}

	@Override
	public void setIpPerson(Integer i) {
		// This overwrites any ipPerson read from the JSON, so an id set here wins over one the
		// page posted.
		this.ipPerson = i;
	}

	@Override
	public Boolean getIsUpdate() {
		return isUpdate;
	}

	@Override
	public String getUserEmailAddress() {
		return userEmailAddress;
	}

	@Override
	public String getUserFirstName() {
		return userFirstName;
	}

	@Override
	public String getUserLastName() {
		return userLastName;
	}

	@Override
	public String getUserJobTitle() {
		return userJobTitle;
	}

	/**
	 * The password is returned exactly as posted; this class neither trims it nor compares it with
	 * confirmUserPassword.
	 */
	@Override
	public String getUserPassword() {
		return userPassword;
	}

	@Override
	public String getConfirmUserPassword() {
		return confirmUserPassword;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public String getNameFormat() {
		return nameFormat;
	}

	@Override
	public String getSalutationCode() {
		return salutationCode;
	}

	@Override
	public String getMiddleInitial() {
		return middleInitial;
	}

	@Override
	public String getLocalTimeZoneCode() {
		return localTimeZoneCode;
	}

	@Override
	public String getUserDescription() {
		return userDescription;
	}

	@Override
	public String getRoleCode() {
		return roleCode;
	}

	/**
	 * Collection getters return the parsed list or map itself, not a copy, so changes made by a
	 * caller show in later reads.
	 */
	@Override
	public List<String> getUserGroupList() {
		return userGroupList;
	}

	@Override
	public List<String> getClientOrgList() {
		return clientOrgList;
	}

	@Override
	public Boolean getIsLDAP() {
		return isLDAP;
	}

	@Override
	public List<Map<String, String>> getAvailableRoleCodes() {
		return availableRoleCodes;
	}

	@Override
	public Map<String, String> getAvilableSalutationCodes() {
		return avilableSalutationCodes;
	}

	@Override
	public Map<String, String> getAvilableTimeZoneRegions() {
		return avilableTimeZoneRegions;
	}

	/**
	 * These entries are typed Map<String, Object>, so Gson fills them with its default types:
	 * numbers become Double and nested objects become maps.
	 */
	@Override
	public List<Map<String, Object>> getAvailableTimeZones() {
		return availableTimeZones;
	}

	@Override
	public String getAvatarURL() {
		return avatarURL;
	}

	@Override
	public String getLocalRegion() {
		return localRegion;
	}

	@Override
	public String getLocalTimeZone() {
		return localTimeZone;
	}

	@Override
	public Map<String, RefCodeUtilBean> getUserTagMap() {
		return userTagMap;
	}

	@Override
	public String getCurrentUserPassword() {
		return currentUserPassword;
	}

	@Override
	public Boolean getIsEditingSelf() {
		return isEditingSelf;
	}

	@Override
	public List<CustomValue<String>> getAvailableFonts() {
		return availableFonts;
	}

	@Override
	public Map<String, String> getDateFormatOptions() {
		return dateFormatOptions;
	}

	@Override
	public String getActiveCharts() {
		return activeCharts;
	}

	@Override
	public String getUserStatus() {
		return userStatus;
	}

	@Override
	public List<CustomValue<String>> getAvailableUserStatus() {
		return availableUserStatus;
	}

	@Override
	public String getUserPreferredFont() {
		return userPreferredFont;
	}

	@Override
	public String getConnectionPrivacy() {
		return connectionPrivacy;
	}

	@Override
	public String getRecentContentList() {
		return recentContentList;
	}

	@Override
	public String getPreferredDateFormat() {
		return preferredDateFormat;
	}

	@Override
	public String getMessagePrivacy() {
		return messagePrivacy;
	}

	@Override
	public String getDashboardWidthSetting() {
		return dashboardWidthSetting;
	}

	@Override
	public String getDashboardWidthCustom() {
		return dashboardWidthCustom;
	}

	@Override
	public Boolean getDashboardWidthCustomPX() {
		return dashboardWidthCustomPX;
	}

	@Override
	public String getTimelinePrivacy() {
		return timelinePrivacy;
	}

	@Override
	public String getBrowseWidthCustom() {
		return browseWidthCustom;
	}

	@Override
	public String getBrowseColumnCountSetting() {
		return browseColumnCountSetting;
	}

	@Override
	public String getDraftContentListLength() {
		return draftContentListLength;
	}

	@Override
	public String getEntryPage() {
		return entryPage;
	}

	@Override
	public Boolean getCommentEmailNotificationEnabled() {
		return commentEmailNotificationEnabled;
	}

	@Override
	public Boolean getTimelineEmailNotificationEnabled() {
		return timelineEmailNotificationEnabled;
	}

	@Override
	public Boolean getDiscussionEmailNotificationEnabled() {
		return discussionEmailNotificationEnabled;
	}

	@Override
	public String getCommentSubscribeType() {
		return commentSubscribeType;
	}

	@Override
	public String getNotifyDiscussionUpdate() {
		return notifyDiscussionUpdate;
	}

	@Override
	public String getNotifyTimelineUpdate() {
		return notifyTimelineUpdate;
	}

	@Override
	public Boolean getReportDataPreviewDisabledAtOrgLevel() {
		return reportDataPreviewDisabledAtOrgLevel;
	}

	@Override
	public String getReportDataPreview() {
		return reportDataPreview;
	}

	@Override
	public Map<String, String> getAvailableLanguages() {
		return availableLanguages;
	}

	@Override
	public Boolean getIsMultiLanguage() {
		return isMultiLanguage;
	}

	@Override
	public String getPreferredLanguage() {
		return preferredLanguage;
	}

	/**
	 * This holds the value from the JSON or from setIpPerson, whichever was set last.
	 */
	@Override
	public Integer getIpPerson() {
		return ipPerson;
	}

	@Override
	public Map<String, String> getUserPreferenceMap() {
		return userPreferenceMap;
	}

	@Override
	public Map<String, String> getUserConfigMap() {
		return userConfigMap;
	}

	@Override
	public Map<String, String> getDynamicFilters() {
		return dynamicFilters;
	}

	/**
	 * Each map value is a list built from a JSON array under that key; a key set to JSON null maps
	 * to null rather than to an empty list.
	 */
	@Override
	public Map<String, List<CustomValue<String>>> getDynamicFilterValues() {
		return dynamicFilterValues;
	}

	@Override
	public Map<String, String> getSelectedDynamicFilters() {
		return selectedDynamicFilters;
	}

	@Override
	public Map<String, String> getUserFunctions() {
		return userFunctions;
	}

	@Override
	public Boolean getShowUserId() {
		return showUserId;
	}

	@Override
	public Map<String, Boolean> getUserAdminCRUD() {
		return userAdminCRUD;
	}

	@Override
	public String getChartDataPreview() {
		return chartDataPreview;
	}

	@Override
	public Boolean getLDAPBlockedUser() {
		return lDAPBlockedUser;
	}

	@Override
	public Boolean getChatDataPreviewDisabledAtOrgLevel() {
		return chatDataPreviewDisabledAtOrgLevel;
	}

	@Override
	public boolean isUserTagCreationAllowed() {
		return userTagCreationAllowed;
	}

	@Override
	public List<Map<String, Object>> getAvailableTags() {
		return availableTags;
	}

	@Override
	public Boolean getDisplayMiddleInitial() {
		// This is null when the JSON had no displayMiddleInitial key or set it to null.
		return displayMiddleInitial;
	}
}
