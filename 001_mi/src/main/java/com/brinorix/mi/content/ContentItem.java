package com.brinorix.mi.content;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.util.LanguageInfo;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A piece of content (report, bookmark, dashboard, storyboard or discussion group) as listed on
 * the browse and report list pages.
 */
public interface ContentItem
{
	/**
	 * The id of the item in a content list, in OBJECTTYPE|OBJECTID form, e.g. "REPORT|12".
	 */
	public String getContentId();

	public String getUUID();

	public String getThumbnailURL();

	public String getTitle( LanguageInfo langInfo );

	public String getDescription( LanguageInfo langInfo );

	public boolean isCommentsAllowed();

	public int getNumComments();

	public boolean isUserFavourite();

	public String getUserFavouriteTitleText( HttpServletRequest request );

	public int getFavouriteCount();

	public boolean userCanEdit();

	public boolean userCanEditMetadata();

	public boolean userCanCopy();

	public boolean userCanDelete();

	/**
	 * The message to confirm before editing, or null when no confirmation is needed.
	 */
	public String getEditConfirmMessage();

	public boolean openItemAsEdit();

	public boolean recentUserStatsLoaded();

	public List<PersonSearchBean> getRecentUsers();

	public List<Integer> getRecentHits();

	public Date getModificationDate();

	public Integer getIpLastModifier();

	public int getHitCount();

	public ContentItemFilter getSearchFilter( SessionBean sessionBean );

	public boolean isDraft();

	public String getLastModifierFullName();

	public boolean isUserRecentItem();

	public void setUserRecentItem( boolean userRecentItem );

	public Date getLastAccessDate();

	public List<RefCodeUtilBean> getTags();

	/**
	 * What the user still has to do with the item, e.g. INVITED, or null.
	 */
	public String getActionRequired();

	public Date getPublishDate();

	public boolean isInboxItem();

	public Integer getIpCreator();

	public String getCreatorFullName();

	public String getCategoryCode();

	public String getSubCategoryCode();

	public Integer getAverageRunTime();

	public boolean isPublic();

	public boolean isHasSubscriptions();
}
