/*
 * Holds a StoryboardBean plus per-user and per-listing details, so a storyboard can sit in the
 * same lists and searches as reports. There is no explicit constructor. The bean arrives through
 * setSb, and most getters dereference it, so setSb must come first. Comment and favourite counts,
 * access rights, people's names, tags and the used source and view ids are all supplied by setters
 * and returned as given. Searches go through StoryboardItemFilter. Tags are resolved to reference
 * codes through OrgCache on each getTags call.
 */
package com.brinorix.mi.content;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Container for a storyboard in a list.
 */
public class StoryboardItem
		implements ContentItem, Serializable
{
	/**
	 * Null until setSb is called.
	 */
	private StoryboardBean storyboard = null;
	/**
	 * Defaults to 0 until a caller sets it.
	 */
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

	/**
	 * Raw tag references, each with an org and a code, which getTags turns into reference codes.
	 */
	private List<ContentTagBean> tagList = null;


	// name of last modifier
	private String lastModifierFullName = null;

	// Name of creator
	private String creatorFullName = null;

	// When the user last viewed this storyboard (only applicable if recent item)
	private Date lastAccessDate = null;

	// Cache user access rights
	private boolean userCanEdit = false;
	/**
	 * Like userCanEdit, these report false until a caller sets them.
	 */
	private boolean userCanEditMetadata = false;
	private boolean userCanCopy = false;
	private boolean userCanDelete = false;

	/**
	 * Consulted by usesSourceId and usesViewId; null there means nothing is used.
	 */
	private List<Integer> usedSourceIds = null;
	private List<Integer> usedViewIds = null;


	// Whether this storyboard item is in current user's inbox
	private boolean inboxItem = false;


	public StoryboardBean getSb()
	{
		return storyboard;
	}

	public void setSb( StoryboardBean sb )
	{
		this.storyboard = sb;
		// Clears the cached last-access date so a value computed from the previous bean is not
		// returned.
		this.lastAccessDate = null;
	}

	@Override
	public String getContentId()
	{
		// Just to differentiate this from non-report contents which will have an object type along the same lines
		return "STORYBOARD|" + storyboard.getVersionId();
	}

	@Override
	public String getUUID()
	{
		return storyboard.getStoryboardUUID();
	}

	@Override
	public String getThumbnailURL()
	{
		// Asks the bean for its cropped 290x170 thumbnail.
		String thumb = storyboard.getThumbnailUrl( MIImageProcess.ThumbnailSize.THUMB_CROP_290x170 );
		return thumb;
	}

	@Override
	public String getTitle( LanguageInfo langInfo )
	{
		// TODO need to get from cm or translation table to implement multi-language
		return storyboard.getTitle();
	}

	@Override
	public String getDescription( LanguageInfo langInfo )
	{
		// TODO need to get from cm or translation table to implement multi-language
		return storyboard.getDescription();
	}

	@Override
	public boolean isCommentsAllowed()
	{
		// Storyboards always allow comments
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
			msg = "mi.text.storyboard.fav.msg";
		}

		else
		{
			msg = "mi.text.storyboard.nofav.msg";
		}

		// Chooses the storyboard fav or nofav resource key by the flag and resolves it through the
		// request.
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
	public String getEditConfirmMessage()
	{
		// no edit confirmation for storyboards
		return null;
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
	public boolean openItemAsEdit()
	{
		// Storyboards never open straight into edit mode from a list.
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
		// Copies any collection into a new ArrayList, so later changes to the caller's collection
		// are not seen; null stays null.
		this.recentHits = (recentHits == null) ? null : new ArrayList<Integer>( recentHits );
	}

	@Override
	public Date getModificationDate()
	{
		return storyboard.getLastModifiedTimestamp();
	}

	@Override
	public Integer getIpLastModifier()
	{
		return storyboard.getIpLastModifier();
	}

	@Override
	public int getHitCount()
	{
		// A null hit count from the bean reads as 0 instead of failing on unboxing.
		return storyboard.getHitCount() == null ? 0 : storyboard.getHitCount();
	}

	@Override
	public ContentItemFilter getSearchFilter( SessionBean sessionBean )
	{
		// A new StoryboardItemFilter is made per call, built from this item and the session.
		return new StoryboardItemFilter( this, sessionBean );
	}

	@Override
	public boolean isDraft()
	{
		// Read by SearchContext to drop drafts in mobile mode and for the DRAFTS filter.
		return ("DRAFT".equals( storyboard.getStatusCode()));
	}

	@Override
	public boolean isUserRecentItem()
	{
		return userRecentItem;
	}

	public void setUserRecentItem( boolean userRecentItem )
	{
		this.userRecentItem = userRecentItem;
	}

	@Override
	public Date getLastAccessDate()
	{
		// Stays null while the bean has no event time; once converted, it is kept until setSb
		// replaces the bean.
		if (lastAccessDate == null && storyboard.getEventDateTime() != null)
		{
			lastAccessDate = i4DateTime.getAsCalendar( storyboard.getEventDateTime(), "GMT").getTime();
		}
		return lastAccessDate;
	}

	@Override
	public Date getPublishDate()
	{
		return storyboard.getPublishTimestamp();
	}

	@Override
	public String getActionRequired()
	{
		// With no action required, the INVITED content filter never matches a storyboard.
		return null;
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

	public List<ContentTagBean> getTagList()
	{
		return this.tagList;
	}

	public void setTagList( List<ContentTagBean> tagList )
	{
		this.tagList = tagList;
	}

	@Override
	public List<RefCodeUtilBean> getTags()
	{
		// A null tag list gives null, not an empty list.
		if ( this.tagList == null )
		{
			return null;
		}

		else
		{
			List<RefCodeUtilBean> returnList = new ArrayList<RefCodeUtilBean>();
			RefCodeUtilBean refCode = null;
			OrgCache orgCache = null;

			// If the org cache cannot be obtained, the error is logged and the whole result is
			// null.
			try
			{
				orgCache = OrgCache.getInstance();
			}

			catch ( Exception e )
			{
				logger.error( "Error: " + e, e );
				return null;
			}

			for ( ContentTagBean contentTagBean : this.tagList )
			{
				// Each tag is looked up as a "TAG" reference code for its own org. Unknown tags
				// are skipped, so three tags with one unknown give a list of two, in tag-list
				// order.
				refCode = orgCache.getOrgRefCode( contentTagBean.getIpOrg(), "TAG", contentTagBean.getTagCode() );

				if ( refCode != null )
				{
					returnList.add( refCode );
				}
			}

			return returnList;
		}
	}


	@Override
	public boolean isHasSubscriptions()
	{
		// Storyboard subscriptions are not implemented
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

	//Returns true if this storyboard uses the specified source, false otherwise
	public boolean usesSourceId( Integer sourceId )
	{
		// A null list counts as using no source. Membership uses Integer.equals, so [3, 5] with 5
		// gives true.
		if(this.usedSourceIds != null)
		{
			if(this.usedSourceIds != null && this.usedSourceIds.contains( sourceId ))
			{
				return true;
			}
		}
		return false;
	}

	//Returns true if this storyboard uses the specified view, false otherwise
	public boolean usesViewId( Integer viewId )
	{
		// Works the same way as usesSourceId, but over the used view ids.
		if(this.usedViewIds != null)
		{
			if(this.usedViewIds != null && this.usedViewIds.contains( viewId ))
			{
				return true;
			}
		}
		return false;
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
		// The storyboard's author is reported as its creator.
		return this.storyboard.getIpAuthor();
	}

	@Override
	public String getCategoryCode()
	{
		return storyboard.getCategoryCode();
	}

	@Override
	public String getSubCategoryCode()
	{
		return storyboard.getSubCategoryCode();
	}

	@Override
	public Integer getAverageRunTime()
	{
		// Storyboards have no average run time, so callers get null.
		return null;
	}

	@Override
	public boolean isPublic()
	{
		// Public here means the owner type is "ORGANISATION", unlike reports, which test the
		// "CORPORATE" access code.
		return "ORGANISATION".equals( storyboard.getOwnerTypeCode() );
	}

	private static final String rcsId = "$Id: StoryboardItem.java,v 1.23 2014/12/02 00:49:28 jdoe Exp $";

	/**
	 * Used by getTags to log a failure to obtain the org cache.
	 */
	private static final Logger logger = Logger.getLogger( StoryboardItem.class.getName() );
}
