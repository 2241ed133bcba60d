package com.brinorix.mi.content;

/**
 * Search filter of a content item: each method tells whether the item matches one criterion of a
 * SearchContext.
 */
public interface ContentItemFilter
{
	public boolean itemMatchesType( SearchContext.ItemType type );

	public boolean itemMatchesWord( String word );

	public boolean itemMatchesStatus( String status );

	public boolean itemMatchesSecurity( SearchContext.Security security );

	public boolean itemMatchesTag( Integer orgId, String tagCode );

	public boolean itemMatchesHidden( boolean hidden );

	public boolean itemMatchesSourceId( Integer sourceId );

	public boolean itemMatchesViewId( Integer viewId );

	public boolean itemMatchesCategory( Integer searchOrg, Integer userOrg, String categoryCode );

	public boolean itemMatchesSubCategory( Integer searchOrg, Integer userOrg, String subCategoryCode );
}
