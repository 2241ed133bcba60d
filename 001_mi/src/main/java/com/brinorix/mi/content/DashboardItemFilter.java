/*
 * Decides, for one dashboard item, whether it meets each search criterion of a content list,
 * reading the item's report group bean, tag map and used source and view ids. Title and
 * description matching uses the language info passed in, which DashboardItem supplies as the
 * session bean.
 */
package com.brinorix.mi.content;

import com.brinorix.util.LanguageInfo;

import java.io.Serializable;

/**
 * Search filter for a dashboard item in a list of content items.
 */
public class DashboardItemFilter
		implements ContentItemFilter, Serializable
{
	private DashboardItem item = null;
	private LanguageInfo langInfo = null;

	public DashboardItemFilter( DashboardItem item, LanguageInfo langInfo )
	{
		this.item = item;
		this.langInfo = langInfo;
	}

	@Override
	public boolean itemMatchesType( SearchContext.ItemType type )
	{
		return (type == SearchContext.ItemType.ALL || type == SearchContext.ItemType.DASHBOARDS);
	}

	@Override
	public boolean itemMatchesWord( String word )
	{
		// Matching ignores case; a missing title or description counts as empty text.
		word = word.toLowerCase();

		String title = item.getTitle( langInfo );
		if ( title != null && title.toLowerCase().contains( word )) { return true; }

		String desc = item.getDescription( langInfo );
		if ( desc != null && desc.toLowerCase().contains( word )) { return true; }

		return false;
	}

	@Override
	public boolean itemMatchesStatus( String status )
	{
		// Exact, case-sensitive comparison with the report group's status code, such as DRAFT.
		return status.equals( item.getRgb().getStatusCode() );
	}

	@Override
	public boolean itemMatchesSecurity( SearchContext.Security security )
	{
		// Any security value other than PRIVATE or PUBLIC skips both checks, so every dashboard
		// matches it.
		switch (security)
		{
			case PRIVATE:
				if ( item.isPublic() ) { return false; }
				break;
			case PUBLIC:
				if ( !item.isPublic() ) { return false; }
				break;
		}
		return true;
	}

	@Override
	public boolean itemMatchesTag( Integer orgId, String tagCode )
	{
		// tags are keyed by org|code
		return item.getTagMap() != null && item.getTagMap().containsKey( orgId + "|" + tagCode );
	}

	@Override
	public boolean itemMatchesHidden( boolean hidden )
	{
		// dashboards are never hidden
		return !hidden;
	}

	@Override
	public boolean itemMatchesSourceId( Integer sourceId )
	{
		// When no source ids are known (a null list), no source matches.
		return item.usesSourceId( sourceId );
	}

	@Override
	public boolean itemMatchesViewId( Integer viewId )
	{
		return item.usesViewId( viewId );
	}

	@Override
	public boolean itemMatchesCategory( Integer searchOrg, Integer userOrg, String categoryCode )
	{
		// The dashboard matches when its owner is either the searched org or the user's org, and
		// its category code is exactly the one asked for.
		Integer itemOrg = item.getRgb().getIpOwner();
		return (searchOrg.equals( itemOrg ) || userOrg.equals( itemOrg )) &&
				categoryCode.equals( item.getRgb().getCategoryCode() );
	}

	@Override
	public boolean itemMatchesSubCategory( Integer searchOrg, Integer userOrg, String subCategoryCode )
	{
		Integer itemOrg = item.getRgb().getIpOwner();
		return (searchOrg.equals( itemOrg ) || userOrg.equals( itemOrg )) &&
				subCategoryCode.equals( item.getRgb().getSubCategoryCode() );
	}
}
