package com.brinorix.mi.content;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.util.ReportThumbnailCache;
import com.brinorix.mi.util.ReportThumbnailId;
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
 * A report in a content list, with the counts, the user's rights on it and the related reports
 * that ContentProcess loads for it. setRhb must be called before any method that reads the
 * header.
 */
public class ReportItem implements ReportContentItem, Serializable
{
	private ReportHeaderBean reportHeader = null;

	private int numComments = 0;
	private int favouriteCount = 0;

	// user access rights
	private boolean userCanEdit = false;
	private boolean userCanEditMetadata = false;
	private boolean userCanCopy = false;
	private boolean userCanDelete = false;

	// confirmation asked before editing, or null
	private String editConfirmMessage = null;

	// whether the report has broadcasts
	private boolean hasBroadcasts = false;

	// cached favourite flag
	private boolean userFavourite = false;

	// whether this is one of the user's several most recent reports
	private boolean userRecentItem = false;

	// whether the user stats have been loaded
	private boolean recentUserStatsLoaded = false;

	private List<PersonSearchBean> recentUsers = null;
	private List<Integer> recentHits = null;

	// The date this report version was last modified
	private Date modificationDate = null;

	// When the user last viewed this report (only applicable if recent item)
	private Date lastAccessDate = null;

	// name of last modifier
	private String lastModifierFullName = null;

	// Name of creator
	private String creatorFullName = null;

	// list of related (versions and content linked) reports
	private List<RelatedReport> relatedReports = null;

	// Whether this report item is in current user's inbox
	private boolean inboxItem = false;

	// Whether this item has any subscriptions for the user
	private boolean hasSubscriptions = false;

	@Override
	public ReportHeaderBean getRhb()
	{
		return reportHeader;
	}

	public void setRhb( ReportHeaderBean reportHeader )
	{
		this.reportHeader = reportHeader;
		// the modification date is taken from the new header
		this.modificationDate = null;
		this.lastAccessDate = null;
	}

	@Override
	public String getThumbnailURL()
	{
		return ReportThumbnailCache.instance().getReportThumbnailURL( reportHeader, ReportThumbnailId.ReportThumbSize.THUMB_290_170 );
	}

	@Override
	public String getTitle( LanguageInfo langInfo )
	{
		TranslationCache tc = TranslationCache.getInstance( langInfo );
		return tc.getReportName( reportHeader.getPublishUUID(), reportHeader.getReportName() );
	}

	@Override
	public String getDescription( LanguageInfo langInfo )
	{
		TranslationCache tc = TranslationCache.getInstance( langInfo );
		return tc.getReportDescription( reportHeader.getPublishUUID(), reportHeader.getReportDescription() );
	}

	@Override
	public String getContentId()
	{
		// Just to differentiate this from non-report contents which
		// will have an object type along the same lines

		// needs to be in OBJECTTYPE|OBJECTID format
		return "REPORT|" + reportHeader.getReportId();
	}

	@Override
	public String getUUID()
	{
		return reportHeader.getPublishUUID();
	}

	@Override
	public boolean isCommentsAllowed()
	{
		// Allow comment on all reports
		return true;
	}

	@Override
	public int getNumComments()
	{
		return numComments;
	}

	public void setNumComments( int numComments )
	{
		this.numComments = numComments;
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
		String msg = null;

		if ( userFavourite )
		{
			msg = "mi.text.report.fav.msg";
		}

		else
		{
			msg = "mi.text.report.nofav.msg";
		}

		return UtilString.getResourceString( request, msg );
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
		return editConfirmMessage;
	}

	public void setEditConfirmMessage( String editConfirmMessage )
	{
		this.editConfirmMessage = editConfirmMessage;
	}

	@Override
	public boolean openItemAsEdit()
	{
		// reports open for viewing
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
		// cache it
		if (modificationDate == null)
		{
			// The header holds a GMT timestamp, which is converted once and kept. Later changes to
			// the header's timestamp are not picked up.
			modificationDate = i4DateTime.getAsCalendar( reportHeader.getLastModifiedGMTDateTime(), "GMT" ).getTime();
		}
		return modificationDate;
	}

	@Override
	public Integer getIpLastModifier()
	{
		return reportHeader.getIpLastModifier();
	}

	@Override
	public int getHitCount()
	{
		return reportHeader.getHitCount() == null ? 0 : reportHeader.getHitCount();
	}

	@Override
	public ContentItemFilter getSearchFilter( SessionBean sessionBean )
	{
		// The session bean serves as the filter's LanguageInfo. Title and description matching
		// therefore uses translations for the session's language.
		return new ReportItemFilter( this, sessionBean );
	}

	@Override
	public boolean isDraft()
	{
		// based on the status of this item's own report header version
		return ("DRAFT".equals( reportHeader.getReportStatusCode()));
	}

	@Override
	public boolean isLinked()
	{
		// An item is linked only when at least one related report was set. Both null and an empty
		// list count as not linked.
		return (relatedReports != null && relatedReports.size() > 0 );
	}

	public void setRelatedReports( List<RelatedReport> relatedReports )
	{
		this.relatedReports = relatedReports;
	}

	public List<RelatedReport> getRelatedReports()
	{
		return relatedReports;
	}

	@Override
	public boolean hasBroadcasts()
	{
		return hasBroadcasts;
	}

	public void setHasBroadcasts( boolean hasBroadcasts )
	{
		this.hasBroadcasts = hasBroadcasts;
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
		// A missing event time leaves the result null. Because nothing is cached, the conversion
		// is tried again on the next call.
		if (lastAccessDate == null && reportHeader.getEventDateTime() != null)
		{
			lastAccessDate = i4DateTime.getAsCalendar( reportHeader.getEventDateTime(), "GMT").getTime();
		}
		return lastAccessDate;
	}

	@Override
	public List<RefCodeUtilBean> getTags()
	{
		Map<String, RefCodeUtilBean> tags = reportHeader.getTags();
		// Returns a new list built from the header's tag map values. Changes to the list do not
		// alter the header's map.
		return new ArrayList<RefCodeUtilBean>( tags.values() );
	}

	@Override
	public String getActionRequired()
	{
		// Reports never carry an action. As a result, the INVITED content filter never matches
		// this type.
		return null;
	}

	@Override
	public Date getPublishDate()
	{
		return reportHeader.getPublishDate();
	}

	@Override
	public boolean isInboxItem()
	{
		return inboxItem;
	}

	public void setInboxItem( boolean inboxItem )
	{
		this.inboxItem = inboxItem;
	}

	@Override
	public Integer getIpCreator()
	{
		return reportHeader.getIpCreator();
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

	@Override
	public boolean isPublic()
	{
		// Matches the rule the PUBLIC security filter checks: external access code CORPORATE.
		return ("CORPORATE".equals( reportHeader.getExternalAccessCode()));
	}

	@Override
	public boolean isHasSubscriptions()
	{
		return hasSubscriptions;
	}

	public void setHasSubscriptions( boolean hasSubscriptions )
	{
		this.hasSubscriptions = hasSubscriptions;
	}

}
