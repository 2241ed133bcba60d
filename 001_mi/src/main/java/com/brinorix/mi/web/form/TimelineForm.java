package com.brinorix.mi.web.form;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.DiscussionListBean;
import com.brinorix.mi.data.DiscussionListItemBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.models.UserAdminModel;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.timeline.content.CommentThreadItem;
import com.brinorix.mi.timeline.content.SubscriptionContentItem;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroupMember;
import com.brinorix.mi.timeline.content.user.ConnectedUser;
import com.brinorix.util.DateStr;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/** Form bean for the timeline. This is used to provide all the data for display
 * on the timeline and dashboards page.
 */
public final class TimelineForm extends ActionForm implements Serializable, UserAdminModel {
	static final public int INITIAL_ITEMS = 20;
	private static final String cvsRevision =
		"$Id: TimelineForm.java,v 1.37 2014/09/10 06:50:26 devuser Exp $";

	static public enum UserConnectionStatus { NOT_CONNECTED, PENDING, CONNECTED };
	
	private static final Logger log = Logger.getLogger(TimelineForm.class.getName());
	private Integer ipPerson = null;
	private Integer ipPrimaryOrg = null;
	private Integer ipOrg = null;
	private String userLocalTimeZoneCode = null;
	private Integer subjectIpPerson = null;
	private String subjectName = null;
	private String subjectJobTitle = null;
	private String subjectDescription = null;
	private long loadedStartTime = 0; //The start time of the timeline in epoch seconds
	private Map<String,TimelineContentItem> itemMap = null;
	private long lastViewedTime = 0L;
	
	private boolean subjectMessageAllowed = false;
	
	private List<ContentItem> favouriteItemList = null; // The feed list items of combined tiles (report, story, dashboard, etc.)
	private List<ContentItem> favouriteNewItemList = null;
	private List<ContentItem> favouriteSuggestItemList = null;
	private List<SubscriptionContentItem> subscriptionItemList = null; //Re-used report subscriptions to be past to the appropriate tab
	
	private Map<Integer,ReportGroupBean> dashboardMap = null;
	private Map<Integer,ReportGroupEntityBean> dashboardSubtabEntityMap; // Map of subtab report entities incl persistence data  - for building the subtab charts
	private Map<Integer,ReportHeaderBean> reportMap = null;
	private Map<Integer,StoryboardBean> storyboardMap = null;
	private Map<Integer,ReportViewBean> viewMap = null;
	private Map<Integer,ReportBroadcastBean> rptSubscriptionMap = null;
	
	/**
	 * The keys are strings, so convert a numeric id with String.valueOf before a lookup; an
	 * Integer key never matches.
	 */
	private Map<String,PersonFavouriteBean> favouriteMap = null; //<IP_MAPPING_SEQ as String, PersonFavouriteBean>
	private Map<Integer,String> nameMap = null; //<IP_PERSON, formatted person name>
	private Map<Integer,PersonSearchBean> personMap = null; //<IP_PERSON, User Connections>
	
	private Map<Integer,DiscussionGroup> discussionMap = null; //Map of discussion groups where the user is a member
	private Map<Integer,DiscussionListBean> discussionListMap = null; // Map of discussion lists where the user is a member
	private Map<String,DiscussionListItemBean> discussionListItemMap = null;
	private Map<Integer,List<DiscussionListItemBean>> discussionListItemsByDiscussionList = null;
	
	private BigDecimal oldestReportInstanceDate = null;
	private BigDecimal oldestTextEntityDate = null;
	private Timestamp oldestPersonFavouriteDate = null;
	private long oldestRecordTime = 0L; //The lowest record time of all messages (i.e. both those withfavourites and those without)
	
	private String userMessageText = null;
	private List<PersonSearchBean> userMessageAccessList = null;
	private String relatedContentTypeCode = null;
	private Integer relatedContentId = null;
	private String relatedContentDesc = null;
	private String relatedUrl = null;
	private String relatedUrlTitle = null;
	private String messagePurposeCode = null;
	private boolean decisionRequired = false;
	private DateStr decisionDueDateStr = null;
	private DateStr threadDueDateStr = null;
	private boolean searchFlag = false;
	
	//Filter fields
	private String filterSearchText = null;
	/**
	 * These initial values must match resetFilter, which the constructor also runs.
	 */
	private boolean filterContentTypeAll = true;
	private boolean filterContentTypePosts = true;
	private boolean filterContentTypeDashboards = true;
	private boolean filterContentTypeReports = true;
	private boolean filterContentTypeStoryboards = true;
	private boolean filterContentTypePeople = true;
	private boolean filterContentTypeImages = true;
	private boolean filterContentTypeViews = true;
	private String filterPostType = null;
	private String filterPriority = null;
	private String filterStatus = null;
	private boolean filterFlagged = false;
	
	//Used in dashboard/report/subscription modals
	private String commentThreadPage = null;
	private String itemId = null;
	
	//Reply fields
	private String threadPostReplyContentType = null;
	private Integer threadPostReplyContentId = null;
	private String threadPostReplyContentDesc = null;
	private String threadPostReplyText = null;
	private String threadPostReplyURL = null;
	private String threadPostReplyURLTitle = null;
	
	//Properties used for sub functions
	private ReportWrapperBean rwb = null;
	private ReportBroadcastBean subRbb = null;
	private ScheduleWrapperBean subSchedule = null;
	private ReportInstanceBean subBookmark = null;
	
	//Connection fields
	private List<ConnectedUser> connectionList = null;
	private List<ConnectedUser> connectionSuggestList = null;
	private List<ConnectedUser> connectionSearchResultsList = null;
	
	private String firstName = null;
	private String middleInitial = null;
	private String lastName = null;
	private String roleCode = null;
	private String jobTitle = null;
	private String emailAddress = null;
	private String userId = null;
	private String userDescription = null;
	private Map<String,RefCodeUtilBean> tagMap = null; 

	private String animationsOn = null;
	private String animationsTimes = null;
	private String reportDataPreview = null;
	private String chartDataPreview = null;
	private String timeZoneRegion = null;
	private String timeZoneCode = null;
	private String preferredLanguage = null;
	private String preferredFont = null;
	private String draftRptCount = null;
	private String recentRptCount = null;
	private String dateFormat = null;
	private String entryPage = null;
	private Map<String,String> preferenceMap = null;
	private String dashWidthOption = null;
	private String dashWidthValue = null;
	private String dashWidthUnit = null;
	private String browseColsOption = null;
	private String browseColsValue = null;
	private String commentSubscribeType = null;
	private String timelinePrivacy = null;
	private String connectionPrivacy = null;
	private String messagePrivacy = null;
	private ReportImageItemBean profileImage = null;
	private FormFile imageUpload = null;
	private List<AccessGroupBean> groupList = null;
	//Holds the status of sections for the contact panel and compose message
	private Map<String,String> sectionStatusMap = null;
	private List<DiscussionGroup> discussionList = null;
	private List<DiscussionGroup> discussionNewList = null;
	private List<DiscussionGroup> discussionSuggestList = null;
	private List<DiscussionGroup> discussionSearchResultsList = null;
	private DiscussionGroup discussion = null;
	private List<PersonSearchBean> accessList = null;
	private Map<String,CommentThreadItem> discussionThreadMap = null;
	private List<ContentItem> discussionContentList = null;
	private List<DiscussionGroupMember> discussionPersonList = null;
	private List<DiscussionGroupMember> discussionBlockedPersonList = null;
	private DiscussionGroupBean discussionEdit = null;
	
	private String currentPassword = null;
	private String newPassword = null;
	private String newPassword2 = null;
	private boolean connectionsSearchMode = true; //if true, show connections, else show suggestions
	private boolean groupsSearchMode = true;
	private StoryboardBean storyboardBean = null;
	private String notifyDiscussionUpdate = null;
	private String notifyTimelineUpdate = null;
	
	private boolean threadSortAscending = true;
	/**
	 * Starts as null, which is none of the three states, until the setter fills it.
	 */
	private UserConnectionStatus connectionFromLoggedUserStatus = null;
	
	private String initialTimelineLayout;
	
	/**
	 * Sets the filter defaults through resetFilter, so construction and later resets share one
	 * definition.
	 */
	public TimelineForm() {
		resetFilter();
	}

	/** Returns the subject's internal id.
	 * 
	 * @return the subject's internal id.
	 */
	public Integer getSubjectIpPerson() {
		// A missing subject becomes 0 and is stored, so this getter never returns null and later
		// calls see the same value. A 0 here therefore means no subject was set. Setting null
		// again brings the same behaviour back on the next read.
		if (this.subjectIpPerson == null) {
			this.subjectIpPerson = new Integer(0);
		}
		return this.subjectIpPerson;
	}

	/** Sets the subject's internal id
	 * 
	 * @param subjectIpPerson the subject's internal id
	 */
	public void setSubjectIpPerson(Integer subjectIpPerson) {
		this.subjectIpPerson = subjectIpPerson;
	}
	
	/** Returns the time the timeline initially loaded in epoch seconds
	 * 
	 * @return the time the timeline initially loaded in epoch seconds
	 */
	public long getLoadedStartTime() {
		return this.loadedStartTime;
	}

	/** Sets the time the timeline information was initially loaded
	 * @param loadedStartTime
	 */
	public void setLoadedStartTime(long loadedStartTime) {
		// Expects seconds, not the milliseconds from System.currentTimeMillis(). Divide by 1000
		// first, e.g. 1,500,000 ms becomes 1,500 s.
		this.loadedStartTime = loadedStartTime;
	}

	/** Returns the subject's formatted name
	 * @return the subject's formatted name
	 */
	public String getSubjectName() {
		return this.subjectName;
	}

	/** Sets the subject's formatted name
	 * @param subjectName the subject's formatted name
	 */
	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}
	
	/** Returns the time (in seconds since epoch) that this user last viewed the comment for a thread.
	 * @return Returns the time (in seconds since epoch) that this user last viewed the comment for a thread.
	 */
	public long getLastViewedTime() {
		return lastViewedTime;
	}

	/** Sets the time (in seconds since epoch) that this user last viewed the comment for a thread.
	 * @param lastViewedTime The time (in seconds since epoch) that this user last viewed the comment for a thread.
	 */
	public void setLastViewedTime(long lastViewedTime) {
		// Also in seconds, like loadedStartTime, so compare the two directly without scaling.
		this.lastViewedTime = lastViewedTime;
	}

	/** Returns the oldest record time loaded
	 * @return the oldest record time loaded
	 */
	public long getOldestRecordTime() {
		return this.oldestRecordTime;
	}

	/** Sets the oldest record time loaded
	 * @param oldestRecordTime the oldest record time loaded
	 */
	public void setOldestRecordTime(long oldestRecordTime) {
		this.oldestRecordTime = oldestRecordTime;
	}

	/** Returns a map of dashboards to be shown to the user on the timeline
	 * @return a map of dashboards to be shown to the user on the timeline
	 */
	public Map<Integer, ReportGroupBean> getDashboardMap() {
		// Lazy getters like this one create an empty map or list on first read and keep it. Page
		// code and Struts can then add entries without a null check, and changes made through the
		// returned collection stay in this form. Passing null to the setter only means a new empty
		// one is built on the next read.
		if(this.dashboardMap == null) {
			this.dashboardMap = new HashMap<Integer, ReportGroupBean>();
		}
		return this.dashboardMap;
	}

	/** Sets a map of dashboards to be shown to the user on the timeline
	 * @param dashboardMap a map of dashboards to be shown to the user on the timeline
	 */
	public void setDashboardMap(Map<Integer, ReportGroupBean> dashboardMap) {
		this.dashboardMap = dashboardMap;
	}
	
	public Map<Integer, ReportGroupEntityBean> getDashboardSubtabEntityMap() {
		if(this.dashboardSubtabEntityMap == null) {
			this.dashboardSubtabEntityMap = new HashMap<Integer, ReportGroupEntityBean>();
		}
		return this.dashboardSubtabEntityMap;
	}

	public void setDashboardSubtabEntityMap(Map<Integer, ReportGroupEntityBean> map) {
		this.dashboardSubtabEntityMap = map;
	}

	/** Returns a map of reports to be shown to the user
	 * @return a map of reports to be shown to the user
	 */
	public Map<Integer, ReportHeaderBean> getReportMap() {
		if(this.reportMap == null) {
			this.reportMap = new HashMap<Integer, ReportHeaderBean>();
		}
		return this.reportMap;
	}

	/** Sets a map of reports to be shown to the user
	 * @param reportMap a map of reports to be shown to the user
	 */
	public void setReportMap(Map<Integer, ReportHeaderBean> reportMap) {
		this.reportMap = reportMap;
	}

	/** Returns the map of storyboards to show in the content feed
	 * @return the map of storyboards to show in the content feed
	 */
	public Map<Integer, StoryboardBean> getStoryboardMap() {
		if (this.storyboardMap == null) {
			this.storyboardMap = new HashMap<Integer, StoryboardBean>();
		}
		return this.storyboardMap;
	}

	/** Sets the map of storyboards to show in the content feed
	 * @param storyboardMap the map of storyboards to show in the content feed
	 */
	public void setStoryboardMap(Map<Integer, StoryboardBean> storyboardMap) {
		this.storyboardMap = storyboardMap;
	}

	/** Returns the map of dashboard views to show in the content feed
	 * 
	 * @return the map of dashboard views to show in the content feed
	 */
	public Map<Integer, ReportViewBean> getViewMap() {
		if (this.viewMap == null) {
			this.viewMap = new HashMap<Integer, ReportViewBean>();
		}
		return this.viewMap;
	}

	/** Sets the map of dashboard views to show in the content feed
	 * 
	 * @param viewMap the the map of dashboard views to show in the content feed
	 */
	public void setViewMap(Map<Integer, ReportViewBean> viewMap) {
		this.viewMap = viewMap;
	}

	public Map<Integer, ReportBroadcastBean> getRptSubscriptionMap() {
		if(this.rptSubscriptionMap == null) {
			this.rptSubscriptionMap = new HashMap<Integer, ReportBroadcastBean>();
		}
		return this.rptSubscriptionMap;
	}

	public void setRptSubscriptionMap(
			Map<Integer, ReportBroadcastBean> rptSubscriptionMap) {
		this.rptSubscriptionMap = rptSubscriptionMap;
	}


	
	/** Returns a map of user (or org)-favourites to be shown to the user on the timeline
	 * @return a map of person-favourites to be shown to the user on the timeline
	 */
	public Map<String, PersonFavouriteBean> getFavouriteMap() {
		if(this.favouriteMap == null) {
			this.favouriteMap = new HashMap<String, PersonFavouriteBean>();
		}
		return this.favouriteMap;
	}

	/** Sets a map of user (or org)-favourites to be shown to the user on the timeline
	 * @param favouriteMap a map of person-favourites to be shown to the user on the timeline
	 */
	public void setFavouriteMap(Map<String, PersonFavouriteBean> favouriteMap) {
		this.favouriteMap = favouriteMap;
	}

	/** Returns a map of person ids to formatted person names
	 * @return a map of person ids to formatted person names
	 */
	public Map<Integer, String> getNameMap() {
		if(this.nameMap == null) {
			this.nameMap = new HashMap<Integer, String>();
		}
		return this.nameMap;
	}

	/** Sets a map of person ids to formatted person names
	 * @param nameMap a map of person ids to formatted person names
	 */
	public void setNameMap(Map<Integer, String> nameMap) {
		this.nameMap = nameMap;
	}

	/** Returns the oldest report instance date loaded for the user
	 * @return the oldest report instance date loaded for the user
	 */
	public BigDecimal getOldestReportInstanceDate() {
		return this.oldestReportInstanceDate;
	}

	/** Sets the oldest report instance date loaded for the user
	 * @param oldestReportInstanceDate the oldest report instance date loaded for the user
	 */
	public void setOldestReportInstanceDate(BigDecimal oldestReportInstanceDate) {
		this.oldestReportInstanceDate = oldestReportInstanceDate;
	}

	/** Returns the oldest rdfi_text_entity update date loaded for the user.
	 * @return the oldest rdfi_text_entity update date loaded for the user.
	 */
	public BigDecimal getOldestTextEntityDate() {
		return oldestTextEntityDate;
	}

	/** Sets the oldest rdfi_text_entity update date loaded for the user.
	 * @param oldestTextEntityDate the oldest rdfi_text_entity update date loaded for the user.
	 */
	public void setOldestTextEntityDate(BigDecimal oldestTextEntityDate) {
		this.oldestTextEntityDate = oldestTextEntityDate;
	}

	/** Returns the oldest person favourite update date loaded for the user.
	 * @return the oldest person favourite update date loaded for the user.
	 */
	public Timestamp getOldestPersonFavouriteDate() {
		return this.oldestPersonFavouriteDate;
	}

	/** Sets the oldest person favourite update date loaded for the user.
	 * @param oldestPersonFavouriteDate The oldest person favourite update date loaded for the user.
	 */
	public void setOldestPersonFavouriteDate(Timestamp oldestPersonFavouriteDate) {
		this.oldestPersonFavouriteDate = oldestPersonFavouriteDate;
	}

	/** Returns the user's internal id
	 * @return the user's internal id
	 */
	public Integer getIpPerson() {
		return this.ipPerson;
	}

	/** Sets the user's internal id
	 * @param ipPerson the user's internal id
	 */
	public void setIpPerson(Integer ipPerson) {
		this.ipPerson = ipPerson;
	}

	/** Return's the user's primary related organisation
	 * @return the user's primary related organisation
	 */
	public Integer getIpPrimaryOrg() {
		return this.ipPrimaryOrg;
	}

	/** Sets the user's primary ip_org_entity related_id
	 * @param ipPrimaryOrg the user's ip_org_entity related_id
	 */
	public void setIpPrimaryOrg(Integer ipPrimaryOrg) {
		this.ipPrimaryOrg = ipPrimaryOrg;
	}

	/** Returns the subject's related organisation
	 * @return the subject's related organisation
	 */
	public Integer getIpOrg() {
		return this.ipOrg;
	}

	/** Sets the subject's related organisation
	 * @param ipOrg the subject's related organisation
	 */
	public void setIpOrg(Integer ipOrg) {
		this.ipOrg = ipOrg;
	}

	/** Returns the user's local time zone code
	 * @return the user's local time zone code
	 */
	public String getUserLocalTimeZoneCode() {
		return this.userLocalTimeZoneCode;
	}

	/** Sets the user's local time zone code
	 * @param userLocalTimeZoneCode the user's local time zone code
	 */
	public void setUserLocalTimeZoneCode(String userLocalTimeZoneCode) {
		this.userLocalTimeZoneCode = userLocalTimeZoneCode;
	}

	/** Returns a list of feed items to show the user that are non-people related
	 * e.g. dashboards, report,s etc
	 * @return a list of feed items to show the user that are non-people related
	 */
	public List<ContentItem> getFavouriteItemList() {
		if (this.favouriteItemList == null) {
			this.favouriteItemList = new ArrayList<ContentItem>();
		}
		return favouriteItemList;
	}

	/** Sets a list of feed items to be shown to the user that are non-people related
	 * e.g. dashboards, report,s etc
	 * @param favouriteItemList a list of favourites to be shown to the user that are non-people related
	 */
	public void setFavouriteItemList(List<ContentItem> favouriteItemList) {
		this.favouriteItemList = favouriteItemList;
	}

	public List<SubscriptionContentItem> getSubscriptionItemList() {
		if(this.subscriptionItemList == null) {
			this.subscriptionItemList = new ArrayList<SubscriptionContentItem>();
		}
		return this.subscriptionItemList;
	}

	public void setSubscriptionItemList(List<SubscriptionContentItem> subscriptionItemList) {
		this.subscriptionItemList = subscriptionItemList;
	}

	/** Returns the user's first name
	 * @return the user's first name
	 */
	public String getFirstName() {
		return this.firstName;
	}

	/** Sets the user's first name
	 * @param firstName the user's first name
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/** Returns the user's last name
	 * @return the user's last name
	 */
	public String getLastName() {
		return this.lastName;
	}

	/** Sets the user's last name
	 * @param lastName the user's last name
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/** Returns the user's role code
	 * @return the user's role code
	 */
	public String getRoleCode() {
		return this.roleCode;
	}

	/** Sets the user's role code
	 * @param roleCode the user's role code
	 */
	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	/** Returns the user's email address
	 * @return the user's email address
	 */
	public String getEmailAddress() {
		return this.emailAddress;
	}

	/** Sets the user's email address
	 * @param emailAddress the user's email address
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/** Returns the user's preferred time zone (e.g. PST)
	 * @return the user's preferred time zone
	 */
	public String getTimeZoneCode() {
		return timeZoneCode;
	}

	/** Sets the user's preferred time zone
	 * @param timeZone
	 */
	public void setTimeZoneCode(String timeZone) {
		this.timeZoneCode = timeZone;
	}
	
	/** Returns the user's preferred language
	 * @return the user's preferred language
	 */
	public String getPreferredLanguage() {
		return preferredLanguage;
	}

	/** Sets the user's preferred language
	 * 
	 * @param preferredLanguage
	 */
	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}

	/** Returns the user's user id (i.e. the login name)
	 * @return the user's user id (i.e. the login name)
	 */
	public String getUserId() {
		return this.userId;
	}

	/** Sets the user's user id
	 * @param userId the user's user id
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** Returns the user's current time zone region as an abbreviation (e.g. NSW, WA, NZ)
	 * @return the user's current time zone region as an abbreviation
	 */
	public String getTimeZoneRegion() {
		return timeZoneRegion;
	}

	/** Sets the user's current time zone region as an abbreviation (e.g. NSW, WA, NZ)
	 * @param timeZoneRegion the user's current time zone region as an abbreviation
	 */
	public void setTimeZoneRegion(String timeZoneRegion) {
		this.timeZoneRegion = timeZoneRegion;
	}

	/** Returns the user's profile preferred font
	 * @return the user's profile preferred font
	 */
	public String getPreferredFont() {
		return preferredFont;
	}

	/** Sets the user's profile preferred font
	 * @param preferredFont the user's profile preferred font
	 */
	public void setPreferredFont(String preferredFont) {
		this.preferredFont = preferredFont;
	}

	public String getDraftRptCount() {
		return draftRptCount;
	}

	public void setDraftRptCount(String draftRptCount) {
		this.draftRptCount = draftRptCount;
	}

	public String getRecentRptCount() {
		return recentRptCount;
	}

	public void setRecentRptCount(String recentRptCount) {
		this.recentRptCount = recentRptCount;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Gets all profile preferences of a user
	 * These preferences are mainly to do with recent/drafts/dashboard updates
	 * @return the preference map
	 */
	public Map<String, String> getPreferenceMap() {
		if (preferenceMap == null) {
			preferenceMap = new HashMap<String, String>();
		}
		return preferenceMap;
	}

	public void setPreferenceMap(Map<String, String> preferenceMap) {
		this.preferenceMap = preferenceMap;
	}

	public String getDashWidthOption() {
		return dashWidthOption;
	}

	public void setDashWidthOption(String dashWidthOption) {
		this.dashWidthOption = dashWidthOption;
	}

	public String getDashWidthValue() {
		return dashWidthValue;
	}

	public void setDashWidthValue(String dashWidthValue) {
		this.dashWidthValue = dashWidthValue;
	}

	public String getDashWidthUnit() {
		return dashWidthUnit;
	}

	public void setDashWidthUnit(String dashWidthUnit) {
		this.dashWidthUnit = dashWidthUnit;
	}

	public String getBrowseColsOption() {
		return browseColsOption;
	}

	public void setBrowseColsOption(String browseColsOption) {
		this.browseColsOption = browseColsOption;
	}

	public String getBrowseColsValue() {
		return browseColsValue;
	}

	public void setBrowseColsValue(String browseColsValue) {
		this.browseColsValue = browseColsValue;
	}

	/**
	 * @return the commentSubscribeType
	 */
	public String getCommentSubscribeType() {
		return commentSubscribeType;
	}

	/**
	 * @param commentSubscribeType the commentSubscribeType to set
	 */
	public void setCommentSubscribeType(String commentSubscribeType) {
		this.commentSubscribeType = commentSubscribeType;
	}
	
	public ReportImageItemBean getProfileImage() {
		return profileImage;
	}

	public void setProfileImage(ReportImageItemBean profileImage) {
		this.profileImage = profileImage;
	}

	public FormFile getImageUpload() {
		return imageUpload;
	}

	public void setImageUpload(FormFile imageUpload) {
		this.imageUpload = imageUpload;
	}

	public List<AccessGroupBean> getGroupList() {
		if (groupList == null) {
			groupList = new ArrayList<AccessGroupBean>();
		}
		return groupList;
	}

	public void setGroupList(List<AccessGroupBean> groupList) {
		this.groupList = groupList;
	}

	public String getEntryPage() {
		return entryPage;
	}

	public void setEntryPage(String entryPage) {
		this.entryPage = entryPage;
	}

	public String getUserMessageText() {
		return userMessageText;
	}

	public void setUserMessageText(String userMessageText) {
		this.userMessageText = userMessageText;
	}

	public List<PersonSearchBean> getUserMessageAccessList() {
		if (this.userMessageAccessList == null) {
			this.userMessageAccessList = new ArrayList<PersonSearchBean>();
		}
		return userMessageAccessList;
	}

	public void setUserMessageAccessList(List<PersonSearchBean> userMessageAccessList) {
		this.userMessageAccessList = userMessageAccessList;
	}

	public String getRelatedContentTypeCode() {
		return relatedContentTypeCode;
	}

	public void setRelatedContentTypeCode(String relatedContentTypeCode) {
		this.relatedContentTypeCode = relatedContentTypeCode;
	}

	public Integer getRelatedContentId() {
		return relatedContentId;
	}

	public void setRelatedContentId(Integer relatedContentId) {
		this.relatedContentId = relatedContentId;
	}

	public String getRelatedContentDesc() {
		return relatedContentDesc;
	}

	public void setRelatedContentDesc(String relatedReportDesc) {
		this.relatedContentDesc = relatedReportDesc;
	}

	public ReportBroadcastBean getSubRbb() {
		// Created empty on first read so subscription fields can bind into it; setting null gives
		// a fresh one on the next read.
		if (subRbb == null) {
			subRbb = new ReportBroadcastBean();
		}
		return subRbb;
	}

	public void setSubRbb(ReportBroadcastBean subRbb) {
		this.subRbb = subRbb;
	}

	/**
	 * Created empty on first read and kept, the same as getSubRbb.
	 */
	public ScheduleWrapperBean getSubSchedule() {
		if (this.subSchedule == null) {
			this.subSchedule = new ScheduleWrapperBean();
		}
		return subSchedule;
	}

	public void setSubSchedule(ScheduleWrapperBean subSchedule) {
		this.subSchedule = subSchedule;
	}

	/**
	 * Not created lazily; stays null until set.
	 */
	public ReportWrapperBean getRwb() {
		return rwb;
	}

	public void setRwb(ReportWrapperBean rwb) {
		this.rwb = rwb;
	}

	/**
	 * Not created lazily; stays null until set.
	 */
	public ReportInstanceBean getSubBookmark() {
		return subBookmark;
	}

	public void setSubBookmark(ReportInstanceBean subBookmark) {
		this.subBookmark = subBookmark;
	}

	public List<ContentItem> getFavouriteNewItemList() {
		if (this.favouriteNewItemList == null) {
			this.favouriteNewItemList = new ArrayList<ContentItem>();
		}
		return favouriteNewItemList;
	}

	public void setFavouriteNewItemList(List<ContentItem> favouriteNewItemList) {
		this.favouriteNewItemList = favouriteNewItemList;
	}

	public List<ContentItem> getFavouriteSuggestItemList() {
		if (this.favouriteSuggestItemList == null) {
			this.favouriteSuggestItemList = new ArrayList<ContentItem>();
		}
		return favouriteSuggestItemList;
	}

	public void setFavouriteSuggestItemList(List<ContentItem> favouriteSuggestItemList) {
		this.favouriteSuggestItemList = favouriteSuggestItemList;
	}

	public List<ConnectedUser> getConnectionList() {
		if (this.connectionList == null) {
			this.connectionList = new ArrayList<ConnectedUser>();
		}
		return connectionList;
	}

	public void setConnectionList(List<ConnectedUser> connectionList) {
		this.connectionList = connectionList;
	}

	public List<ConnectedUser> getConnectionSuggestList() {
		if (this.connectionSuggestList == null) {
			this.connectionSuggestList = new ArrayList<ConnectedUser>();
		}
		return connectionSuggestList;
	}

	public void setConnectionSuggestList(List<ConnectedUser> connectionSuggestList) {
		this.connectionSuggestList = connectionSuggestList;
	}

	public Map<Integer, PersonSearchBean> getPersonMap() {
		if(personMap == null) {
			personMap = new HashMap<Integer, PersonSearchBean>();
		}
		return personMap;
	}

	public void setPersonMap(Map<Integer, PersonSearchBean> personMap) {
		this.personMap = personMap;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getSubjectJobTitle() {
		return subjectJobTitle;
	}

	public void setSubjectJobTitle(String subjectJobTitle) {
		this.subjectJobTitle = subjectJobTitle;
	}

	/**
	 * @return the userDescription
	 */
	public String getUserDescription() {
		return userDescription;
	}

	/**
	 * @param userDescription the userDescription to set
	 */
	public void setUserDescription(String userDescription) {
		this.userDescription = userDescription;
	}

	/**
	 * @return the connectionPrivacy
	 */
	public String getConnectionPrivacy() {
		return connectionPrivacy;
	}

	/**
	 * @param connectionPrivacy the connectionPrivacy to set
	 */
	public void setConnectionPrivacy(String connectionPrivacy) {
		this.connectionPrivacy = connectionPrivacy;
	}

	public Map<String, String> getSectionStatusMap() {
		if (this.sectionStatusMap == null) {
			this.sectionStatusMap = new HashMap<String, String>();
		}
		return sectionStatusMap;
	}

	public void setSectionStatusMap(Map<String, String> sectionStatusMap) {
		this.sectionStatusMap = sectionStatusMap;
	}

	public String getTimelinePrivacy() {
		return timelinePrivacy;
	}

	public void setTimelinePrivacy(String timelinePrivacy) {
		this.timelinePrivacy = timelinePrivacy;
	}

	/**
	 * @return the subjectDescription
	 */
	public String getSubjectDescription() {
		return subjectDescription;
	}

	/**
	 * @param subjectDescription the subjectDescription to set
	 */
	public void setSubjectDescription(String subjectDescription) {
		this.subjectDescription = subjectDescription;
	}

	public String getMessagePrivacy() {
		return messagePrivacy;
	}

	public void setMessagePrivacy(String messagePrivacy) {
		this.messagePrivacy = messagePrivacy;
	}

	/**
	 * This has no is or get prefix, so JavaBeans introspection does not pair it with
	 * setCanSendSubjectMessage as a readable property; call it directly.
	 */
	public boolean canSendSubjectMessage() {
		return subjectMessageAllowed;
	}

	/**
	 * Writes subjectMessageAllowed; the read side is canSendSubjectMessage().
	 */
	public void setCanSendSubjectMessage(boolean canSendSubjectMessage) {
		this.subjectMessageAllowed = canSendSubjectMessage;
	}

	public Map<String,RefCodeUtilBean> getTagMap() {
		if(tagMap == null) {
			tagMap = new HashMap<String, RefCodeUtilBean>();
		}
		return tagMap;
	}

	public void setTagMap(Map<String,RefCodeUtilBean> tagMap) {
		this.tagMap = tagMap;
	}

	public String getAnimationsOn() {
		return animationsOn;
	}

	public void setAnimationsOn(String animationsOn) {
		this.animationsOn = animationsOn;
	}

	public String getAnimationsTimes() {
		return animationsTimes;
	}

	public void setAnimationsTimes(String animationsTimes) {
		this.animationsTimes = animationsTimes;
	}

	/**
	 * A separate list from userMessageAccessList; resetUserMessage does not clear it.
	 */
	public List<PersonSearchBean> getAccessList() {
		if(accessList == null) {
			accessList = new ArrayList<PersonSearchBean>();
		}
		return accessList;
	}

	public void setAccessList(List<PersonSearchBean> accessList) {
		this.accessList = accessList;
	}

	/**
	 * Builds the group together with an empty DiscussionGroupBean, so callers and nested form
	 * properties that reach through the group's bean find a non-null one on a new discussion.
	 */
	public DiscussionGroup getDiscussion() {
		if(discussion == null) {
			discussion = new DiscussionGroup();
			discussion.setDgb(new DiscussionGroupBean());
		}
		return discussion;
	}

	public void setDiscussion(DiscussionGroup discussion) {
		this.discussion = discussion;
	}

	public List<DiscussionGroup> getDiscussionList() {
		if(discussionList == null) {
			discussionList = new ArrayList<DiscussionGroup>();
		}
		return discussionList;
	}

	public void setDiscussionList(List<DiscussionGroup> discussionList) {
		this.discussionList = discussionList;
	}

	/**
	 * @return the discussionMap
	 */
	public Map<Integer, DiscussionGroup> getDiscussionMap() {
		if (this.discussionMap == null) {
			this.discussionMap = new HashMap<Integer, DiscussionGroup>();
		}
		return discussionMap;
	}

	/**
	 * @param discussionMap the discussionMap to set
	 */
	public void setDiscussionMap(Map<Integer, DiscussionGroup> discussionMap) {
		this.discussionMap = discussionMap;
	}

	public List<DiscussionGroup> getDiscussionNewList() {
		if (this.discussionNewList == null) {
			this.discussionNewList = new ArrayList<DiscussionGroup>();
		}
		return discussionNewList;
	}

	public void setDiscussionNewList(List<DiscussionGroup> discussionNewList) {
		this.discussionNewList = discussionNewList;
	}

	public List<DiscussionGroup> getDiscussionSuggestList() {
		if (this.discussionSuggestList == null) {
			discussionSuggestList = new ArrayList<DiscussionGroup>();
		}
		return discussionSuggestList;
	}

	public void setDiscussionSuggestList(List<DiscussionGroup> discussionSuggestList) {
		this.discussionSuggestList = discussionSuggestList;
	}

	/**
	 * getCommentThreadItem reads this field directly for the "discussiongroup" page, so it must
	 * exist before that lookup.
	 */
	public Map<String, CommentThreadItem> getDiscussionThreadMap() {
		if (this.discussionThreadMap == null) {
			this.discussionThreadMap = new HashMap<String, CommentThreadItem>();
		}
		return discussionThreadMap;
	}

	public void setDiscussionThreadMap(
			Map<String, CommentThreadItem> discussionThreadMap) {
		this.discussionThreadMap = discussionThreadMap;
	}

	public List<ContentItem> getDiscussionContentList() {
		if (this.discussionContentList == null) {
			this.discussionContentList = new ArrayList<ContentItem>();
		}
		return discussionContentList;
	}

	public void setDiscussionContentList(List<ContentItem> discussionContentList) {
		this.discussionContentList = discussionContentList;
	}

	public List<DiscussionGroupMember> getDiscussionPersonList() {
		if (this.discussionPersonList == null) {
			this.discussionPersonList = new ArrayList<DiscussionGroupMember>();
		}
		return discussionPersonList;
	}

	public void setDiscussionPersonList(List<DiscussionGroupMember> discussionPersonList) {
		this.discussionPersonList = discussionPersonList;
	}

	public DiscussionGroupBean getDiscussionEdit() {
		if (this.discussionEdit == null) {
			this.discussionEdit = new DiscussionGroupBean();
		}
		return discussionEdit;
	}

	public void setDiscussionEdit(DiscussionGroupBean discussionEdit) {
		this.discussionEdit = discussionEdit;
	}

	public StoryboardBean getStoryboardBean() {
		return storyboardBean;
	}

	public void setStoryboardBean(StoryboardBean storyboardBean) {
		this.storyboardBean = storyboardBean;
	}
	
	public String getCurrentPassword() {
		return currentPassword;
	}

	public void setCurrentPassword(String currentPassword) {
		this.currentPassword = currentPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getNewPassword2() {
		return newPassword2;
	}

	public void setNewPassword2(String newPassword2) {
		this.newPassword2 = newPassword2;
	}

	public boolean isFilterContentTypeAll() {
		return filterContentTypeAll;
	}

	public void setFilterContentTypeAll(boolean filterContentTypeAll) {
		this.filterContentTypeAll = filterContentTypeAll;
	}

	public boolean isFilterContentTypePosts() {
		return filterContentTypePosts;
	}

	public void setFilterContentTypePosts(boolean filterContentTypePosts) {
		this.filterContentTypePosts = filterContentTypePosts;
	}

	public boolean isFilterContentTypeDashboards() {
		return filterContentTypeDashboards;
	}

	public void setFilterContentTypeDashboards(boolean filterContentTypeDashboards) {
		this.filterContentTypeDashboards = filterContentTypeDashboards;
	}

	public boolean isFilterContentTypeStoryboards() {
		return filterContentTypeStoryboards;
	}

	public void setFilterContentTypeStoryboards(boolean filterContentTypeStoryboards) {
		this.filterContentTypeStoryboards = filterContentTypeStoryboards;
	}

	public boolean isFilterContentTypePeople() {
		return filterContentTypePeople;
	}

	public void setFilterContentTypePeople(boolean filterContentTypePeople) {
		this.filterContentTypePeople = filterContentTypePeople;
	}

	public boolean isFilterContentTypeReports() {
		return filterContentTypeReports;
	}

	public void setFilterContentTypeReports(boolean filterContentTypeReports) {
		this.filterContentTypeReports = filterContentTypeReports;
	}

	public String getFilterSearchText() {
		return filterSearchText;
	}

	public void setFilterSearchText(String filterSearchText) {
		this.filterSearchText = filterSearchText;
	}
	
	/**
	 * These defaults must match the field initializers above, since the constructor calls this
	 * method and both describe the unfiltered state. In that state every content type is on, and
	 * there is no search text, post type, status or priority, and flagged is off. Call this before
	 * binding a submitted filter, because an unchecked HTML checkbox sends no parameter and its
	 * flag would keep its earlier value. Thread sort order and the two search modes are left as
	 * they are.
	 */
	public void resetFilter() {
		this.filterContentTypeAll = true;
		this.filterContentTypeDashboards = true;
		this.filterContentTypePeople = true;
		this.filterContentTypePosts = true;
		this.filterContentTypeReports = true;
		this.filterContentTypeStoryboards = true;
		this.filterContentTypeImages = true;
		this.filterContentTypeViews = true;
		
		this.filterSearchText = null;
		this.filterPostType = null;
		this.filterFlagged = false;
		this.filterStatus = null;
		this.filterPriority = null;
	}

	/**
	 * getCommentThreadItem reads this field directly, so the map must be created here or by the
	 * setter before that lookup. Comment-thread entries stored in it must be CommentThreadItem
	 * instances.
	 */
	public Map<String, TimelineContentItem> getItemMap() {
		if(itemMap == null) {
			itemMap = new HashMap<String, TimelineContentItem>();
		}
		return itemMap;
	}

	public void setItemMap(Map<String, TimelineContentItem> itemMap) {
		this.itemMap = itemMap;
	}

	public boolean isFilterContentTypeImages() {
		return filterContentTypeImages;
	}

	public void setFilterContentTypeImages(boolean filterContentTypeImages) {
		this.filterContentTypeImages = filterContentTypeImages;
	}

	public boolean isFilterContentTypeViews() {
		return filterContentTypeViews;
	}

	public void setFilterContentTypeViews(boolean filterContentTypeViews) {
		this.filterContentTypeViews = filterContentTypeViews;
	}
	
	public String getThreadPostReplyContentType() {
		return threadPostReplyContentType;
	}

	public void setThreadPostReplyContentType(String threadPostReplyContentType) {
		this.threadPostReplyContentType = threadPostReplyContentType;
	}

	public Integer getThreadPostReplyContentId() {
		return threadPostReplyContentId;
	}

	public void setThreadPostReplyContentId(Integer threadPostReplyContentId) {
		this.threadPostReplyContentId = threadPostReplyContentId;
	}

	public String getThreadPostReplyText() {
		return threadPostReplyText;
	}

	public void setThreadPostReplyText(String threadPostReplyText) {
		this.threadPostReplyText = threadPostReplyText;
	}

	public String getThreadPostReplyContentDesc() {
		return threadPostReplyContentDesc;
	}

	public void setThreadPostReplyContentDesc(String threadPostReplyContentDesc) {
		this.threadPostReplyContentDesc = threadPostReplyContentDesc;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getCommentThreadPage() {
		return commentThreadPage;
	}

	public void setCommentThreadPage(String commentThreadPage) {
		this.commentThreadPage = commentThreadPage;
	}
	
	/**
	 * Chooses the map by page: exactly "discussiongroup" (case-sensitive) reads
	 * discussionThreadMap, and any other value, null included, reads itemMap. Both fields are read
	 * directly rather than through their lazy getters, so the chosen map must already exist,
	 * either from its setter or from a getter call. An itemId with no entry gives null.
	 */
	public CommentThreadItem getCommentThreadItem() {
		if ("discussiongroup".equals(commentThreadPage)) {
			return this.discussionThreadMap.get(itemId);
		}
		else {
			// itemMap values are typed TimelineContentItem, so the entry under itemId must really
			// be a CommentThreadItem. Any other item type fails this cast with a
			// ClassCastException rather than returning null.
			return (CommentThreadItem) this.itemMap.get(itemId);
		}
	}

	/**
	 * @return the relatedUrl
	 */
	public String getRelatedUrl() {
		return relatedUrl;
	}

	/**
	 * @param relatedUrl the relatedUrl to set
	 */
	public void setRelatedUrl(String relatedUrl) {
		this.relatedUrl = relatedUrl;
	}

	/**
	 * @return the relatedUrlTitle
	 */
	public String getRelatedUrlTitle() {
		return relatedUrlTitle;
	}

	/**
	 * @param relatedUrlTitle the relatedUrlTitle to set
	 */
	public void setRelatedUrlTitle(String relatedUrlTitle) {
		this.relatedUrlTitle = relatedUrlTitle;
	}

	public String getThreadPostReplyURL() {
		return threadPostReplyURL;
	}

	public void setThreadPostReplyURL(String threadPostReplyURL) {
		this.threadPostReplyURL = threadPostReplyURL;
	}

	public String getThreadPostReplyURLTitle() {
		return threadPostReplyURLTitle;
	}

	public void setThreadPostReplyURLTitle(String threadPostReplyURLTitle) {
		this.threadPostReplyURLTitle = threadPostReplyURLTitle;
	}

	public String getMessagePurposeCode() {
		return messagePurposeCode;
	}

	public void setMessagePurposeCode(String messagePurposeCode) {
		this.messagePurposeCode = messagePurposeCode;
	}

	public boolean isSearchFlag() {
		return searchFlag;
	}

	public void setSearchFlag(boolean searchFlag) {
		this.searchFlag = searchFlag;
	}
	
	public List<ConnectedUser> getConnectionSearchResultsList() {
		if (this.connectionSearchResultsList == null) {
			this.connectionSearchResultsList = new ArrayList<ConnectedUser>();
		}
		return connectionSearchResultsList;
	}

	public void setConnectionSearchResultsList(List<ConnectedUser> connectionSearchResultsList) {
		this.connectionSearchResultsList = connectionSearchResultsList;
	}
	public List<DiscussionGroup> getDiscussionSearchResultsList() {
		if (this.discussionSearchResultsList == null) {
			this.discussionSearchResultsList = new ArrayList<DiscussionGroup>();
		}
		return discussionSearchResultsList;
	}

	public void setDiscussionSearchResultsList(List<DiscussionGroup> discussionSearchResultsList) {
		this.discussionSearchResultsList = discussionSearchResultsList;
	}

	public List<DiscussionGroupMember> getDiscussionBlockedPersonList() {
		if (this.discussionBlockedPersonList == null) {
			this.discussionBlockedPersonList = new ArrayList<DiscussionGroupMember>();
		}
		return discussionBlockedPersonList;
	}

	public void setDiscussionBlockedPersonList(
			List<DiscussionGroupMember> discussionBlockedPersonList) {
		this.discussionBlockedPersonList = discussionBlockedPersonList;
	}

	public boolean isConnectionsSearchMode() {
		return connectionsSearchMode;
	}

	public void setConnectionsSearchMode(boolean connectionsSearchMode) {
		this.connectionsSearchMode = connectionsSearchMode;
	}

	public boolean isGroupsSearchMode() {
		return groupsSearchMode;
	}

	public void setGroupsSearchMode(boolean groupsSearchMode) {
		this.groupsSearchMode = groupsSearchMode;
	}

	public boolean isDecisionRequired() {
		return decisionRequired;
	}

	public void setDecisionRequired(boolean decisionRequired) {
		this.decisionRequired = decisionRequired;
	}

	/**
	 * Created on first read and kept, so a bound date field always has a DateStr to write into.
	 * resetUserMessage drops it so the next message starts blank.
	 */
	public DateStr getDecisionDueDateStr() {
		if (decisionDueDateStr == null) {
			decisionDueDateStr = new DateStr();
		}
		return decisionDueDateStr;
	}

	public void setDecisionDueDateStr(DateStr decisionDueDateStr) {
		this.decisionDueDateStr = decisionDueDateStr;
	}
	
	/**
	 * Clears only the compose-message fields. The access list and decision date are set to null
	 * rather than emptied, so their lazy getters hand out fresh instances next time. Thread reply
	 * fields, threadDueDateStr and accessList are not touched.
	 */
	public void resetUserMessage() {
		userMessageText = null;
		userMessageAccessList = null;
		relatedContentTypeCode = null;
		relatedContentId = null;
		relatedContentDesc = null;
		relatedUrl = null;
		relatedUrlTitle = null;
		messagePurposeCode = null;
		decisionRequired = false;
		decisionDueDateStr = null;
	}

	/**
	 * Created lazily like the decision date, but resetUserMessage leaves this one in place.
	 */
	public DateStr getThreadDueDateStr() {
		if (threadDueDateStr == null) {
			threadDueDateStr = new DateStr();
		}
		return threadDueDateStr;
	}

	public void setThreadDueDateStr(DateStr threadDueDateStr) {
		this.threadDueDateStr = threadDueDateStr;
	}

	public String getFilterPostType() {
		return filterPostType;
	}

	public void setFilterPostType(String filterPostType) {
		this.filterPostType = filterPostType;
	}

	public String getNotifyDiscussionUpdate() {
		return notifyDiscussionUpdate;
	}

	public void setNotifyDiscussionUpdate(String notifyDiscussionUpdate) {
		this.notifyDiscussionUpdate = notifyDiscussionUpdate;
	}
	
	public String getNotifyTimelineUpdate() {
		return notifyTimelineUpdate;
	}

	public void setNotifyTimelineUpdate(String notifyTimelineUpdate) {
		this.notifyTimelineUpdate = notifyTimelineUpdate;
	}

	public boolean isThreadSortAscending() {
		return threadSortAscending;
	}

	public void setThreadSortAscending(boolean threadSortAscending) {
		this.threadSortAscending = threadSortAscending;
	}
	
	/**
	 * Inverts the current order; two calls restore it.
	 */
	public void toggleThreadSort() {
		threadSortAscending = !threadSortAscending;
	}

	public String getReportDataPreview() {
		return reportDataPreview;
	}

	public void setReportDataPreview(String reportDataPreview) {
		this.reportDataPreview = reportDataPreview;
	}

	public String getChartDataPreview() {
		return chartDataPreview;
	}

	public void setChartDataPreview(String chartDataPreview) {
		this.chartDataPreview = chartDataPreview;
	}
	
	/**
	 * Unlike most collection getters here, this one and the two below return the field as it is,
	 * so they give null until the matching setter has been called.
	 */
	public Map<Integer,DiscussionListBean> getDiscussionListMap() {
		return discussionListMap;
	}

	public void setDiscussionListMap(Map<Integer,DiscussionListBean> discussionListMap) {
		this.discussionListMap = discussionListMap;
	}

	public Map<String,DiscussionListItemBean> getDiscussionListItemMap() {
		return discussionListItemMap;
	}

	public void setDiscussionListItemMap(Map<String,DiscussionListItemBean> discussionListItemMap) {
		this.discussionListItemMap = discussionListItemMap;
	}

	public Map<Integer,List<DiscussionListItemBean>> getDiscussionListItemsByDiscussionList() {
		return discussionListItemsByDiscussionList;
	}

	public void setDiscussionListItemsByDiscussionList(
			Map<Integer,List<DiscussionListItemBean>> discussionListItemsByDiscussionList) {
		this.discussionListItemsByDiscussionList = discussionListItemsByDiscussionList;
	}

	/**
	 * The UserAdminModel members this form has no data for throw UnsupportedOperationException.
	 * Code that takes a UserAdminModel must not call them when it is handed this form. The
	 * supported members map onto form fields, several of them under different names.
	 */
	@Override
	public Boolean getIsUpdate() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public String getNameFormat() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public String getSalutationCode() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public String getUserEmailAddress() {
		// Maps to emailAddress, the same field that getEmailAddress returns.
		return this.emailAddress;
	}

	@Override
	public String getUserFirstName() {
		return this.firstName;
	}

	@Override
	public String getUserLastName() {
		return this.lastName;
	}

	/**
	 * The interface's user password is the new password entered, not the current one; that comes
	 * from getCurrentUserPassword.
	 */
	@Override
	public String getUserPassword() {
		return this.newPassword;
	}

	@Override
	public String getCurrentUserPassword() {
		return this.currentPassword;
	}

	@Override
	public String getConfirmUserPassword() {
		// newPassword2 is the confirmation entry. Nothing in this form compares it with
		// newPassword.
		return newPassword2;
	}

	/**
	 * Maps to the preferred timeZoneCode, while getLocalTimeZone below maps to
	 * userLocalTimeZoneCode. They are separate fields and can hold different values.
	 */
	@Override
	public String getLocalTimeZoneCode() {
		return this.timeZoneCode;
	}

	/**
	 * Maps to timeZoneRegion, the region abbreviation.
	 */
	@Override
	public String getLocalRegion() {
		return this.timeZoneRegion;
	}

	/**
	 * Maps to userLocalTimeZoneCode, not to the preferred timeZoneCode used by
	 * getLocalTimeZoneCode.
	 */
	@Override
	public String getLocalTimeZone() {
		return this.userLocalTimeZoneCode;
	}

	@Override
	public List<String> getClientOrgList() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public Boolean getIsLDAP() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public List<Map<String, String>> getAvailableRoleCodes() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public Map<String, String> getAvilableSalutationCodes() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public Map<String, String> getAvilableTimeZoneRegions() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public List<Map<String, Object>> getAvailableTimeZones() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public String getAvatarURL() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	/**
	 * Fixed at true, so any consumer of the interface treats this form as the user editing their
	 * own profile.
	 */
	@Override
	public Boolean getIsEditingSelf() {
		return true;
	}

	@Override
	public List<CustomValue<String>> getAvailableFonts() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public Map<String, String> getDateFormatOptions() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	/**
	 * The interface's active-charts value is the animationsOn setting.
	 */
	@Override
	public String getActiveCharts() {
		return this.animationsOn;
	}

	@Override
	public String getUserStatus() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public String getUserPreferredFont() {
		return this.preferredFont;
	}

	/**
	 * Returns the recent report count string under the interface's recent-content name.
	 */
	@Override
	public String getRecentContentList() {
		return this.recentRptCount;
	}

	@Override
	public String getPreferredDateFormat() {
		return this.dateFormat;
	}

	@Override
	public String getDashboardWidthSetting() {
		return this.dashWidthOption;
	}

	@Override
	public String getDashboardWidthCustom() {
		return this.dashWidthValue;
	}

	/**
	 * True only for exactly "PIXELS", case-sensitive. A null or any other unit gives false, never
	 * null.
	 */
	@Override
	public Boolean getDashboardWidthCustomPX() {
		// Compared with the constant first, so a null unit gives false rather than throwing.
		return "PIXELS".equals(this.dashWidthUnit);
	}

	@Override
	public String getBrowseWidthCustom() {
		return this.browseColsValue;
	}

	@Override
	public String getBrowseColumnCountSetting() {
		return this.browseColsOption;
	}

	/**
	 * Returns the draft report count string under the interface's draft-length name.
	 */
	@Override
	public String getDraftContentListLength() {
		return this.draftRptCount;
	}

	@Override
	public Boolean getTimelineEmailNotificationEnabled() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public Boolean getCommentEmailNotificationEnabled() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	/**
	 * Returns null instead of throwing, so callers must check for a null Boolean before unboxing
	 * it.
	 */
	@Override
	public Boolean getDiscussionEmailNotificationEnabled() {
		return null;
	}

	@Override
	public Boolean getReportDataPreviewDisabledAtOrgLevel() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public Boolean getIsMultiLanguage() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public Map<String, String> getAvailableLanguages() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public List<String> getUserGroupList() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public Map<String, String> getUserConfigMap() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	/**
	 * Returns the raw field rather than calling getPreferenceMap(). It gives null when no
	 * preferences were set, even though getPreferenceMap() would create an empty map.
	 */
	@Override
	public Map<String, String> getUserPreferenceMap() {
		return this.preferenceMap;
	}

	@Override
	public String getUserJobTitle() {
		return this.jobTitle;
	}

	/**
	 * Returns the raw field, so it is null until setTagMap or getTagMap has run.
	 */
	@Override
	public Map<String, RefCodeUtilBean> getUserTagMap() {
		return this.tagMap;
	}

	@Override
	public Map<String, String> getDynamicFilters() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public Map<String, List<CustomValue<String>>> getDynamicFilterValues() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public Map<String, String> getSelectedDynamicFilters() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public List<CustomValue<String>> getAvailableUserStatus() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public Map<String, String> getUserFunctions() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	@Override
	public Boolean getShowUserId() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}
	
	@Override
	public Map<String,Boolean> getUserAdminCRUD(){
		throw new UnsupportedOperationException("Not supported in this implementation");	
	}

	@Override
	public Boolean getChatDataPreviewDisabledAtOrgLevel() {
		throw new UnsupportedOperationException("Not supported in this implementation");	
	}

	@Override
	public Boolean getLDAPBlockedUser() {
		throw new UnsupportedOperationException("Not supported in this implementation");	
	}

	@Override
	public List<Map<String, Object>> getAvailableTags() {
		throw new UnsupportedOperationException("Not supported in this implementation");	
	}

	@Override
	public boolean isUserTagCreationAllowed() {
		throw new UnsupportedOperationException("Not supported in this implementation");	
	}

	@Override
	public Boolean getDisplayMiddleInitial() {
		throw new UnsupportedOperationException("Not supported in this implementation");
	}

	/**
	 * Implements the interface getter; the setter below is a plain form setter and not part of the
	 * interface.
	 */
	@Override
	public String getMiddleInitial() {
		return this.middleInitial;
	}

	public void setMiddleInitial(String middleInitial) {
		this.middleInitial = middleInitial;
	}

	public boolean isFilterFlagged() {
		return filterFlagged;
	}

	public void setFilterFlagged(boolean filterFlagged) {
		this.filterFlagged = filterFlagged;
	}

	public String getFilterPriority() {
		return filterPriority;
	}

	public void setFilterPriority(String filterPriority) {
		this.filterPriority = filterPriority;
	}

	public String getFilterStatus() {
		return filterStatus;
	}

	public void setFilterStatus(String filterStatus) {
		this.filterStatus = filterStatus;
	}

	public UserConnectionStatus getConnectionFromLoggedUserStatus() {
		return connectionFromLoggedUserStatus;
	}

	public void setConnectionFromLoggedUserStatus(
			UserConnectionStatus connectionFromLoggedUserStatus) {
		this.connectionFromLoggedUserStatus = connectionFromLoggedUserStatus;
	}

	public String getInitialTimelineLayout() {
		return initialTimelineLayout;
	}

	public void setInitialTimelineLayout(String initialTimelineLayout) {
		this.initialTimelineLayout = initialTimelineLayout;
	}
	
	
}
