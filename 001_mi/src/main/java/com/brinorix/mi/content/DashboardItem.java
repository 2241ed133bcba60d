package com.brinorix.mi.content;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Container for a dashboard (report group tab) in a list. setRgb must be called before any method
 * that reads the bean; the other values are supplied by whoever builds the item.
 */
public class DashboardItem
		implements ContentItem, Serializable
{
	private ReportGroupBean reportGroup = null;
	private int numComments = 0;

	// cached favourite details
	private boolean userFavourite = false;
	private int favouriteCount = 0;

	// whether the user stats have been loaded
	private boolean recentUserStatsLoaded = false;

	private List<PersonSearchBean> recentUsers = null;
	private List<Integer> recentHits = null;

	// whether this is one of the user's several most recent items
	private boolean userRecentItem = false;

	// When the user last viewed this dashboard (GMT date time)
	private BigDecimal lastAccessDate = null;

	// tags of the dashboard, keyed by org|code
	private Map<String, RefCodeUtilBean> tagMap = null;

	// name of last modifier
	private String lastModifierFullName = null;

	// Name of creator
	private String creatorFullName = null;

	// Cache user access rights
	private boolean userCanEdit = false;
	private boolean userCanEditMetadata = false;
	private boolean userCanCopy = false;
	private boolean userCanDelete = false;

	/**
	 * The sources and views of the reports on the dashboard. A null list means no ids are known.
	 */
	private List<Integer> usedSourceIds = null;
	private List<Integer> usedViewIds = null;

	public ReportGroupBean getRgb()
	{
		return reportGroup;
	}

	public void setRgb( ReportGroupBean rgb )
	{
		this.reportGroup = rgb;
	}

	/**
	 * For example, group 7 gives "DASHBOARD|7".
	 */
	@Override
	public String getContentId()
	{
		return "DASHBOARD|" + reportGroup.getGroupId();
	}

	@Override
	public String getUUID()
	{
		return reportGroup.getPublishUUID();
	}

	@Override
	public String getThumbnailURL()
	{
		return DashboardTabForm.getThumbnailURL( reportGroup.getGroupId(), 290, 170 );
	}

	@Override
	public String getTitle( LanguageInfo langInfo )
	{
		return TranslationCache.getInstance( langInfo ).getDashboardTabName( reportGroup.getPublishUUID(), reportGroup.getShortDescription() );
	}

	@Override
	public String getDescription( LanguageInfo langInfo )
	{
		return TranslationCache.getInstance( langInfo ).getDashboardTabDescription( reportGroup.getPublishUUID(), reportGroup.getLongDescription() );
	}

	@Override
	public boolean isCommentsAllowed()
	{
		// Dashboards always allow comments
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
		return UtilString.getResourceString( request, userFavourite ? "mi.text.dashboard.fav.msg" : "mi.text.dashboard.nofav.msg" );
	}

	@Override
	public int getFavouriteCount()
	{
		return favouriteCount;
	}

	public void setFavouriteCount( int favouriteCount )
	{
		this.favouriteCount = favouriteCount;
	}

	@Override
	public boolean userCanEdit()
	{
		return userCanEdit;
	}

	public void setUserCanEdit( boolean userCanEdit )
	{
		this.userCanEdit = userCanEdit;
	}

	@Override
	public boolean userCanEditMetadata()
	{
		return userCanEditMetadata;
	}

	public void setUserCanEditMetadata( boolean userCanEditMetadata )
	{
		this.userCanEditMetadata = userCanEditMetadata;
	}

	@Override
	public boolean userCanCopy()
	{
		return userCanCopy;
	}

	public void setUserCanCopy( boolean userCanCopy )
	{
		this.userCanCopy = userCanCopy;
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
		// the dashboard edit warning is worked out when editing starts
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

	@Override
	public Date getModificationDate()
	{
		if ( reportGroup.getLastModifiedGMTDateTime() == null ) { return null; }
		return i4DateTime.getAsCalendar( reportGroup.getLastModifiedGMTDateTime(), "GMT" ).getTime();
	}

	@Override
	public Integer getIpLastModifier()
	{
		return reportGroup.getIpLastModifier();
	}

	@Override
	public int getHitCount()
	{
		return reportGroup.getHitCount() == null ? 0 : reportGroup.getHitCount();
	}

	@Override
	public ContentItemFilter getSearchFilter( SessionBean sessionBean )
	{
		// The session bean serves as the filter's LanguageInfo.
		return new DashboardItemFilter( this, sessionBean );
	}

	@Override
	public boolean isDraft()
	{
		return ("DRAFT".equals( reportGroup.getStatusCode()));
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
		if ( lastAccessDate == null ) { return null; }
		return i4DateTime.getAsCalendar( lastAccessDate, "GMT" ).getTime();
	}

	/**
	 * @param lastAccessDate GMT date time the user last viewed the dashboard, or null.
	 */
	public void setLastAccessDate( BigDecimal lastAccessDate )
	{
		this.lastAccessDate = lastAccessDate;
	}

	public Map<String, RefCodeUtilBean> getTagMap()
	{
		return tagMap;
	}

	public void setTagMap( Map<String, RefCodeUtilBean> tagMap )
	{
		this.tagMap = tagMap;
	}

	@Override
	public List<RefCodeUtilBean> getTags()
	{
		// A missing tag map gives null, as for storyboards.
		if ( tagMap == null ) { return null; }
		return new ArrayList<RefCodeUtilBean>( tagMap.values() );
	}

	@Override
	public String getActionRequired()
	{
		return null;
	}

	@Override
	public Date getPublishDate()
	{
		return reportGroup.getPublishTimestamp();
	}

	@Override
	public boolean isInboxItem()
	{
		// dashboards are not delivered to the inbox
		return false;
	}

	@Override
	public String getLastModifierFullName()
	{
		return lastModifierFullName;
	}

	public void setLastModifierFullName( String lastModifier )
	{
		this.lastModifierFullName = lastModifier;
	}

	@Override
	public String getCreatorFullName()
	{
		return creatorFullName;
	}

	public void setCreatorFullName( String creatorFullName )
	{
		this.creatorFullName = creatorFullName;
	}

	@Override
	public Integer getIpCreator()
	{
		return reportGroup.getIpCreator();
	}

	@Override
	public String getCategoryCode()
	{
		return reportGroup.getCategoryCode();
	}

	@Override
	public String getSubCategoryCode()
	{
		return reportGroup.getSubCategoryCode();
	}

	@Override
	public Integer getAverageRunTime()
	{
		// Dashboards have no run time.
		return null;
	}

	@Override
	public boolean isPublic()
	{
		// Public depends on owner type ORGANISATION, as for storyboards.
		return "ORGANISATION".equals( reportGroup.getOwnerTypeCode() );
	}

	@Override
	public boolean isHasSubscriptions()
	{
		return false;
	}

	public List<Integer> getUsedSourceIds()
	{
		return usedSourceIds;
	}

	public void setUsedSourceIds( List<Integer> usedSourceIds )
	{
		this.usedSourceIds = usedSourceIds;
	}

	public List<Integer> getUsedViewIds()
	{
		return usedViewIds;
	}

	public void setUsedViewIds( List<Integer> usedViewIds )
	{
		this.usedViewIds = usedViewIds;
	}

	//Returns true if a report on this dashboard uses the specified source, false otherwise
	public boolean usesSourceId( Integer sourceId )
	{
		return usedSourceIds != null && usedSourceIds.contains( sourceId );
	}

	//Returns true if a report on this dashboard uses the specified view, false otherwise
	public boolean usesViewId( Integer viewId )
	{
		return usedViewIds != null && usedViewIds.contains( viewId );
	}
}
