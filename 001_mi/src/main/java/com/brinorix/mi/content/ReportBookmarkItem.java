package com.brinorix.mi.content;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A bookmark of a report in a content list: the report header and the bookmark (report
 * instance). setRhb and setRib must be called before any method that reads them.
 */
public class ReportBookmarkItem implements ContentItem, Serializable
{
	private ReportHeaderBean reportHeader = null;
	private ReportInstanceBean reportInstance = null;

	private int numComments = 0;
	private int favouriteCount = 0;

	// cached favourite flag
	private boolean userFavourite = false;

	// whether this is one of the user's several most recent items
	private boolean userRecentItem = false;

	// whether the user stats have been loaded
	private boolean recentUserStatsLoaded = false;

	private List<PersonSearchBean> recentUsers = null;
	private List<Integer> recentHits = null;

	// user access rights
	private boolean userCanEdit = false;
	private boolean userCanEditMetadata = false;
	private boolean userCanCopy = false;
	private boolean userCanDelete = false;

	// name of last modifier and of the creator
	private String lastModifierFullName = null;
	private String creatorFullName = null;

	// Whether this item is in current user's inbox
	private boolean inboxItem = false;

	public ReportHeaderBean getRhb()
	{
		return reportHeader;
	}

	public void setRhb( ReportHeaderBean reportHeader )
	{
		this.reportHeader = reportHeader;
	}

	public ReportInstanceBean getRib()
	{
		return reportInstance;
	}

	public void setRib( ReportInstanceBean reportInstance )
	{
		this.reportInstance = reportInstance;
	}

	/**
	 * The id is "BOOKMARK|" plus the report id and the bookmark id, the form that opens the
	 * bookmark, e.g. "BOOKMARK|12|34".
	 */
	@Override
	public String getContentId()
	{
		return "BOOKMARK|" + reportHeader.getReportId() + "|" + reportInstance.getReportInstanceId();
	}

	@Override
	public String getUUID()
	{
		return reportInstance.getPublishUUID();
	}

	@Override
	public String getThumbnailURL()
	{
		return reportInstance.getThumbnailURL( 290, 170 );
	}

	/**
	 * The report name followed by the bookmark name.
	 */
	@Override
	public String getTitle( LanguageInfo langInfo )
	{
		TranslationCache tc = TranslationCache.getInstance( langInfo );
		return tc.getReportName( reportHeader.getPublishUUID(), reportHeader.getReportName() ) + " - " + reportInstance.getInstanceName();
	}

	@Override
	public String getDescription( LanguageInfo langInfo )
	{
		TranslationCache tc = TranslationCache.getInstance( langInfo );
		return tc.getReportDescription( reportHeader.getPublishUUID(), reportHeader.getReportDescription() );
	}

	@Override
	public boolean isCommentsAllowed()
	{
		// comments go on the report
		return true;
	}

	@Override
	public int getNumComments()
	{
		return numComments;
	}

	@Override
	public boolean isUserFavourite()
	{
		return userFavourite;
	}

	public void setUserFavourite( boolean userFavourite )
	{
		this.userFavourite = userFavourite;
	}

	@Override
	public String getUserFavouriteTitleText( HttpServletRequest request )
	{
		return UtilString.getResourceString( request, userFavourite ? "mi.text.report.fav.msg" : "mi.text.report.nofav.msg" );
	}

	@Override
	public int getFavouriteCount()
	{
		return favouriteCount;
	}

	@Override
	public boolean userCanEdit()
	{
		return userCanEdit;
	}

	@Override
	public boolean userCanEditMetadata()
	{
		return userCanEditMetadata;
	}

	@Override
	public boolean userCanCopy()
	{
		return userCanCopy;
	}

	@Override
	public boolean userCanDelete()
	{
		return userCanDelete;
	}

	public void setUserCanDelete( boolean userCanDelete )
	{
		this.userCanDelete = userCanDelete;
	}

	@Override
	public String getEditConfirmMessage()
	{
		// bookmarks are not edited
		return null;
	}

	@Override
	public boolean openItemAsEdit()
	{
		return false;
	}

	@Override
	public boolean recentUserStatsLoaded()
	{
		return recentUserStatsLoaded;
	}

	public void setRecentUserStatsLoaded( boolean recentUserStatsLoaded )
	{
		this.recentUserStatsLoaded = recentUserStatsLoaded;
	}

	@Override
	public List<PersonSearchBean> getRecentUsers()
	{
		return recentUsers;
	}

	public void setRecentUsers( List<PersonSearchBean> recentUsers )
	{
		this.recentUsers = recentUsers;
	}

	@Override
	public List<Integer> getRecentHits()
	{
		return recentHits;
	}

	public void setRecentHits( Collection<Integer> recentHits )
	{
		this.recentHits = (recentHits == null) ? null : new ArrayList<Integer>( recentHits );
	}

	/**
	 * The date of the bookmark, or null if it has none.
	 */
	@Override
	public Date getModificationDate()
	{
		if ( reportInstance.getReportGMTDateTime() == null ) { return null; }
		return i4DateTime.getAsCalendar( reportInstance.getReportGMTDateTime(), "GMT" ).getTime();
	}

	@Override
	public Integer getIpLastModifier()
	{
		return reportInstance.getIpCreator();
	}

	@Override
	public int getHitCount()
	{
		return reportHeader.getHitCount() == null ? 0 : reportHeader.getHitCount();
	}

	@Override
	public ContentItemFilter getSearchFilter( SessionBean sessionBean )
	{
		return new ReportBookmarkItemFilter( this, sessionBean );
	}

	/**
	 * A bookmark of a draft report is a draft.
	 */
	@Override
	public boolean isDraft()
	{
		return reportHeader.isDraft();
	}

	@Override
	public String getLastModifierFullName()
	{
		return lastModifierFullName;
	}

	@Override
	public boolean isUserRecentItem()
	{
		return userRecentItem;
	}

	@Override
	public void setUserRecentItem( boolean userRecentItem )
	{
		this.userRecentItem = userRecentItem;
	}

	@Override
	public Date getLastAccessDate()
	{
		if ( reportHeader.getEventDateTime() == null ) { return null; }
		return i4DateTime.getAsCalendar( reportHeader.getEventDateTime(), "GMT" ).getTime();
	}

	/**
	 * The tags of the report.
	 */
	@Override
	public List<RefCodeUtilBean> getTags()
	{
		Map<String, RefCodeUtilBean> tags = reportHeader.getTags();
		return new ArrayList<RefCodeUtilBean>( tags.values() );
	}

	@Override
	public String getActionRequired()
	{
		return null;
	}

	@Override
	public Date getPublishDate()
	{
		return getModificationDate();
	}

	@Override
	public boolean isInboxItem()
	{
		return inboxItem;
	}

	@Override
	public Integer getIpCreator()
	{
		return reportInstance.getIpCreator();
	}

	@Override
	public String getCreatorFullName()
	{
		return creatorFullName;
	}

	@Override
	public String getCategoryCode()
	{
		return reportHeader.getCategoryCode();
	}

	@Override
	public String getSubCategoryCode()
	{
		return reportHeader.getSubCategoryCode();
	}

	@Override
	public Integer getAverageRunTime()
	{
		return reportHeader.getAverageRunTime();
	}

	/**
	 * A bookmark is public when it is shared with the whole organisation.
	 */
	@Override
	public boolean isPublic()
	{
		return "ORGANISATION".equals( reportInstance.getRequestTypeCode() );
	}

	@Override
	public boolean isHasSubscriptions()
	{
		return false;
	}
}
