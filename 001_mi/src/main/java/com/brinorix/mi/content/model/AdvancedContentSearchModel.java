package com.brinorix.mi.content.model;

/**
 * The criteria of the advanced search of the report search list (see
 * SearchContext.searchContextForAdvancedSearch).
 */
public interface AdvancedContentSearchModel
{
	public String getSearchText();

	public String getSearchStatus();

	/**
	 * A SearchContext.Security name, or null.
	 */
	public String getSearchSecurity();

	/**
	 * A tag as org|code, or null.
	 */
	public String getSearchTag();

	public boolean isSearchHidden();

	public Integer getSearchSourceId();

	public Integer getSearchViewId();

	/**
	 * The folder as org|category, or null.
	 */
	public String getSearchCat();

	public String getSearchSubCat();
}
