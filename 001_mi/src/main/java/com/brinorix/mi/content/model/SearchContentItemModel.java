package com.brinorix.mi.content.model;

/**
 * A content item in a search result, or as posted back by the page to act on it (delete, add to
 * favourites, move to a folder).
 */
public interface SearchContentItemModel
{
	/**
	 * The id of the item within its content type (the report, dashboard, storyboard version or
	 * discussion group id).
	 */
	public Integer getContentId();

	/**
	 * REPORT, DASHBOARD, STORYBOARD or DISCUSSIONGROUP.
	 */
	public String getContentType();

	/**
	 * For a storyboard, the storyboard id (the content id is the version id).
	 */
	public Integer getStoryboardId();

	public String getTitle();

	public String getUuid();

	public boolean isDraft();
}
