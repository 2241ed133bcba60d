package com.brinorix.mi.content.model;

/**
 * The search of the browse page: what to list (see SearchContext.searchContentForBasicSearchBrowse)
 * and in which order.
 */
public interface BrowseSearchModel
{
	/**
	 * A SearchContext.ItemType name; null means ALL.
	 */
	public String getItemType();

	public String getSearchText();

	public Integer getSourceId();

	public Integer getViewId();

	/**
	 * The organisation of the folder searched.
	 */
	public Integer getOrgId();

	public String getCategoryCode();

	public String getSubCategoryCode();

	/**
	 * A SearchContext.ContentFilter name; null means ALL.
	 */
	public String getContentFilter();

	/**
	 * Tags, each as org|code.
	 */
	public String[] getTagIds();

	public boolean isIncludeHidden();

	/**
	 * Sort code for ContentItemComparator, e.g. NAME.
	 */
	public String getSortCode();

	/**
	 * ASC, or anything else for descending.
	 */
	public String getSortOrder();
}
