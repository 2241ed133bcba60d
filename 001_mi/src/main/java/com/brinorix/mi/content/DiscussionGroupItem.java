package com.brinorix.mi.content;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.util.Const;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Container for a discussion group in a list. setGroup must be called before any method that
 * reads the group; the counts, names and rights are supplied by whoever builds the item.
 */
public class DiscussionGroupItem
		implements ContentItem, Serializable
{
	private static final Logger logger = Logger.getLogger( DiscussionGroupItem.class.getName() );

	private DiscussionGroup group = null;

	// number of posts
	private int numComments = 0;

	// number of members
	private int favouriteCount = 0;

	// whether the user stats have been loaded
	private boolean recentUserStatsLoaded = false;

	private List<PersonSearchBean> recentUsers = null;
	private List<Integer> recentHits = null;

	// whether this is one of the user's several most recent items
	private boolean userRecentItem = false;

	// name of last modifier
	private String lastModifierFullName = null;

	// Name of creator
	private String creatorFullName = null;

	// Cache user access rights
	private boolean userCanEdit = false;
	private boolean userCanDelete = false;

	// e.g. INVITED while the user has not answered an invitation
	private String actionRequired = null;

	public DiscussionGroup getGroup()
	{
		return group;
	}

	public void setGroup( DiscussionGroup group )
	{
		this.group = group;
	}

	/**
	 * For example, group 7 gives "DISCUSSIONGROUP|7".
	 */
	@Override
	public String getContentId()
	{
		return "DISCUSSIONGROUP|" + group.getGroupId();
	}

	@Override
	public String getUUID()
	{
		return group.getDgb().getGroupUUID();
	}

	/**
	 * The url of the group's thumbnail image, or null if it has none.
	 */
	@Override
	public String getThumbnailURL()
	{
		Integer imageId = group.getDgb().getThumbnailImageId();
		if ( imageId == null || Const.ZERO.equals( imageId )) { return null; }
		return "MIImage.i4?imageId=" + imageId + "&thumbSize=" + MIImageProcess.ThumbnailSize.THUMB_CROP_290x170;
	}

	/**
	 * Group names are not translated.
	 */
	@Override
	public String getTitle( LanguageInfo langInfo )
	{
		return group.getDgb().getGroupName();
	}

	@Override
	public String getDescription( LanguageInfo langInfo )
	{
		return group.getDgb().getGroupDescription();
	}

	@Override
	public boolean isCommentsAllowed()
	{
		// a discussion group is made of posts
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

	/**
	 * A discussion group is the user's favourite when the user is a member.
	 */
	@Override
	public boolean isUserFavourite()
	{
		return group.userIsConfirmedMember();
	}

	@Override
	public String getUserFavouriteTitleText( HttpServletRequest request )
	{
		return UtilString.getResourceString( request, isUserFavourite() ? "mi.text.discussion.fav.msg" : "mi.text.discussion.nofav.msg" );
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
		// whoever edits the group edits its details
		return userCanEdit;
	}

	@Override
	public boolean userCanCopy()
	{
		// discussion groups are not copied
		return false;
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
		return group.getDgb().getLastModifiedTimestamp();
	}

	@Override
	public Integer getIpLastModifier()
	{
		return group.getDgb().getIpLastModifier();
	}

	@Override
	public int getHitCount()
	{
		return group.getDgb().getHitCount() == null ? 0 : group.getDgb().getHitCount();
	}

	@Override
	public ContentItemFilter getSearchFilter( SessionBean sessionBean )
	{
		return new DiscussionGroupItemFilter( this, sessionBean );
	}

	@Override
	public boolean isDraft()
	{
		return ("DRAFT".equals( group.getDgb().getStatusCode()));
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
		// discussion group visits are not recorded for the user
		return null;
	}

	@Override
	public List<RefCodeUtilBean> getTags()
	{
		// As for storyboards: a missing tag list gives null, and each tag is looked up as a TAG
		// ref code under its own org.
		if ( group.getTags() == null ) { return null; }

		OrgCache orgCache = null;
		try
		{
			orgCache = OrgCache.getInstance();
		}
		catch ( Exception e )
		{
			logger.error( "Error: " + e, e );
			return null;
		}

		List<RefCodeUtilBean> returnList = new ArrayList<RefCodeUtilBean>();
		for ( ContentTagBean contentTagBean : group.getTags() )
		{
			RefCodeUtilBean refCode = orgCache.getOrgRefCode( contentTagBean.getIpOrg(), "TAG", contentTagBean.getTagCode() );
			if ( refCode != null )
			{
				returnList.add( refCode );
			}
		}
		return returnList;
	}

	@Override
	public String getActionRequired()
	{
		return actionRequired;
	}

	public void setActionRequired( String actionRequired )
	{
		this.actionRequired = actionRequired;
	}

	@Override
	public Date getPublishDate()
	{
		return group.getDgb().getPublishTimestamp();
	}

	@Override
	public boolean isInboxItem()
	{
		return false;
	}

	@Override
	public Integer getIpCreator()
	{
		return group.getDgb().getIpCreator();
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
		// discussion groups have no folder
		return null;
	}

	@Override
	public String getSubCategoryCode()
	{
		return null;
	}

	@Override
	public Integer getAverageRunTime()
	{
		return null;
	}

	@Override
	public boolean isPublic()
	{
		return group.isGroupPublic();
	}

	@Override
	public boolean isHasSubscriptions()
	{
		return false;
	}
}
