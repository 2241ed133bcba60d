/*
 * Declares the read side of one user's settings as the administration and settings pages exchange
 * them: profile fields, password entries, preferences, notification choices and option lists.
 * setIpPerson is the single setter and lets the person id be assigned to a model after it has been
 * read; getIpPerson returns that id.
 */
package com.brinorix.mi.models;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.models.report.CustomValue;

import java.util.List;
import java.util.Map;

/**
 * Settings of one user as the user administration and settings pages show and save them.
 */
public interface UserAdminModel {
	/**
	 * Pairs with getIpPerson; in UserAdminSaveModelImpl it replaces whatever id the posted JSON
	 * carried.
	 */
	public void setIpPerson(Integer i);

	/**
	 * Boolean-returning getters here use the wrapper type, so a value that was never supplied can
	 * come back as null; unboxing it without a check throws NullPointerException.
	 */
	public Boolean getIsUpdate();

	public String getUserEmailAddress();

	public String getUserFirstName();

	public String getUserLastName();

	public String getUserJobTitle();

	/**
	 * The new password, its confirmation and the current password are exposed as three separate
	 * values, and nothing in this interface compares them.
	 */
	public String getUserPassword();

	public String getConfirmUserPassword();

	public String getUserId();

	public String getNameFormat();

	public String getSalutationCode();

	public String getMiddleInitial();

	public String getLocalTimeZoneCode();

	public String getUserDescription();

	public String getRoleCode();

	public List<String> getUserGroupList();

	public List<String> getClientOrgList();

	public Boolean getIsLDAP();

	public List<Map<String, String>> getAvailableRoleCodes();

	public Map<String, String> getAvilableSalutationCodes();

	public Map<String, String> getAvilableTimeZoneRegions();

	public List<Map<String, Object>> getAvailableTimeZones();

	public String getAvatarURL();

	public String getLocalRegion();

	public String getLocalTimeZone();

	public Map<String, RefCodeUtilBean> getUserTagMap();

	public String getCurrentUserPassword();

	public Boolean getIsEditingSelf();

	public List<CustomValue<String>> getAvailableFonts();

	public Map<String, String> getDateFormatOptions();

	public String getActiveCharts();

	public String getUserStatus();

	public List<CustomValue<String>> getAvailableUserStatus();

	public String getUserPreferredFont();

	public String getConnectionPrivacy();

	public String getRecentContentList();

	public String getPreferredDateFormat();

	public String getMessagePrivacy();

	public String getDashboardWidthSetting();

	public String getDashboardWidthCustom();

	public Boolean getDashboardWidthCustomPX();

	public String getTimelinePrivacy();

	public String getBrowseWidthCustom();

	public String getBrowseColumnCountSetting();

	public String getDraftContentListLength();

	public String getEntryPage();

	public Boolean getCommentEmailNotificationEnabled();

	public Boolean getTimelineEmailNotificationEnabled();

	public Boolean getDiscussionEmailNotificationEnabled();

	public String getCommentSubscribeType();

	public String getNotifyDiscussionUpdate();

	public String getNotifyTimelineUpdate();

	public Boolean getReportDataPreviewDisabledAtOrgLevel();

	public String getReportDataPreview();

	public Map<String, String> getAvailableLanguages();

	public Boolean getIsMultiLanguage();

	public String getPreferredLanguage();

	public Integer getIpPerson();

	public Map<String, String> getUserPreferenceMap();

	public Map<String, String> getUserConfigMap();

	public Map<String, String> getDynamicFilters();

	public Map<String, List<CustomValue<String>>> getDynamicFilterValues();

	public Map<String, String> getSelectedDynamicFilters();

	public Map<String, String> getUserFunctions();

	public Boolean getShowUserId();

	public Map<String, Boolean> getUserAdminCRUD();

	public String getChartDataPreview();

	public Boolean getLDAPBlockedUser();

	public Boolean getChatDataPreviewDisabledAtOrgLevel();

	/**
	 * Unlike the other flags this returns a primitive, so it can never be null;
	 * UserAdminSaveModelImpl reads an absent value as false.
	 */
	public boolean isUserTagCreationAllowed();

	public List<Map<String, Object>> getAvailableTags();

	public Boolean getDisplayMiddleInitial();
}
