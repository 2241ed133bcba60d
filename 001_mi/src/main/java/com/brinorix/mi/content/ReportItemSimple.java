/*
 * Wraps one ReportHeaderBean so a report can appear in content lists and be searched. Most getters
 * read straight through to the header. Title and description go through the TranslationCache for
 * the caller's language, keyed by the publish UUID, with the header's own text passed along.
 * Per-user state such as favourite, recent, inbox, subscriptions, recent users and hits, related
 * reports and people's names is not derived here. Callers set it after construction, and until
 * then it reads as false or null. The two dates are converted from GMT header values on first use
 * and then kept.
 */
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ReportItemSimple implements ReportContentItem, Serializable
{
	/**
	 * Every read-through getter dereferences this, so it must be non-null for them to work.
	 */
	private ReportHeaderBean reportHeader = null;

	// cached favourite flag
	private boolean userFavourite = false;

	// whether this is one of the user's several most recent reports
	private boolean userRecentItem = false;

	// whether the user stats have been loaded
	private boolean recentUserStatsLoaded = false;

	/**
	 * Stored as given by the setters and returned unchanged; null until a caller sets them.
	 */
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

	/**
	 * Container for a report in a list.
	 *
	 * @param reportHeader
	 */
	public ReportItemSimple( ReportHeaderBean reportHeader )
	{
		this.reportHeader = reportHeader;
	}

	@Override
	public ReportHeaderBean getRhb()
	{
		return reportHeader;
	}

	@Override
	public String getThumbnailURL()
	{
		// Looked up in the shared thumbnail cache at the 290x170 size on every call; the result is
		// not stored.
		return ReportThumbnailCache.instance().getReportThumbnailURL( reportHeader, ReportThumbnailId.ReportThumbSize.THUMB_290_170 );
	}

	@Override
	public String getTitle( LanguageInfo langInfo )
	{
		TranslationCache tc = TranslationCache.getInstance( langInfo );
		// A TranslationCache instance is obtained per call for the given language, then asked for
		// the name under this report's publish UUID.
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
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isUserFavourite()
	{
		return userFavourite;
	}

	/**
	 * The flag feeds isUserFavourite, which SearchContext uses for the FAVOURITES filter, and the
	 * title text below.
	 */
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

		// Picks one of two resource keys by the favourite flag and resolves it through the
		// request.
		return UtilString.getResourceString( request, msg );
	}

	@Override
	public int getFavouriteCount()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean userCanEdit()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean userCanEditMetadata()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean userCanCopy()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean userCanDelete()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getEditConfirmMessage()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean openItemAsEdit()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean recentUserStatsLoaded()
	{
		return recentUserStatsLoaded;
	}

	/**
	 * Callers set this apart from the lists it describes, so it says nothing by itself about
	 * whether they are non-null.
	 */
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

	public void setRecentHits( List<Integer> recentHits )
	{
		this.recentHits = recentHits;
	}

	@Override
	public Date getModificationDate()
	{
		// cache it
		if (modificationDate == null)
		{
			// Converted once on first call and reused afterwards; there is no setter that resets
			// it.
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
		return reportHeader.getHitCount();
	}

	@Override
	public ContentItemFilter getSearchFilter( SessionBean sessionBean )
	{
		// A new filter per call; the session is handed over as the LanguageInfo used for title and
		// description matching.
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
		// True only for a list with at least one entry; null and empty both give false.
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
		// TODO get this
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
	public boolean isUserRecentItem()
	{
		return userRecentItem;
	}

	/**
	 * Read by SearchContext for the RECENT content filter.
	 */
	@Override
	public void setUserRecentItem( boolean userRecentItem )
	{
		this.userRecentItem = userRecentItem;
	}

	@Override
	public Date getLastAccessDate()
	{
		// Stays null while the header has no event time; once converted, the value is kept for
		// later calls.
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
		// Builds a new list from the map's values each call, in the map's iteration order.
		return new ArrayList<RefCodeUtilBean>( tags.values() );
	}

	@Override
	public String getActionRequired()
	{
		// With no action required, the INVITED content filter never matches a report item.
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

	/**
	 * Read by SearchContext for the INBOX content filter.
	 */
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
		// This is the same "CORPORATE" code that ReportItemFilter treats as PUBLIC security.
		return ("CORPORATE".equals( reportHeader.getExternalAccessCode()));
	}

	@Override
	public boolean isHasSubscriptions()
	{
		return hasSubscriptions;
	}

	/**
	 * Read by SearchContext for the SUBSCRIPTIONS content filter.
	 */
	public void setHasSubscriptions( boolean hasSubscriptions )
	{
		this.hasSubscriptions = hasSubscriptions;
	}

}
