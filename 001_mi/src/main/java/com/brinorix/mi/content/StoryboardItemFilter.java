/*
 * Decides, for one storyboard item, whether it meets each criterion of a content search. Each test
 * reads the item fixed at construction, either its own text in the given language or its
 * storyboard bean, and returns a yes or no. The filter keeps no other state, so the tests can be
 * called in any order.
 */
package com.brinorix.mi.content;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.util.LanguageInfo;

import java.io.Serializable;

/**
 * Search filter for a storyboard item in a list of content items.
 */
public class StoryboardItemFilter
		implements ContentItemFilter, Serializable
{
	private StoryboardItem item = null;
	private LanguageInfo langInfo = null;

	public StoryboardItemFilter( StoryboardItem item, LanguageInfo langInfo )
	{
		this.item = item;
		this.langInfo = langInfo;
	}

	@Override
	public boolean itemMatchesType( SearchContext.ItemType type )
	{
		// Only ALL and STORYBOARDS keep a storyboard; any other type excludes it.
		return (type == SearchContext.ItemType.ALL || type == SearchContext.ItemType.STORYBOARDS);
	}

	@Override
	public boolean itemMatchesWord( String word )
	{
		// Matching ignores case; a missing title or description counts as empty text.
		word = word.toLowerCase();

		String title = item.getTitle( langInfo );
		// For example, the word "Sales" matches the title "Q3 sales review". A title match returns
		// at once, so the description is not read.
		if ( title != null && title.toLowerCase().contains( word )) { return true; }

		String desc = item.getDescription( langInfo );
		if ( desc != null && desc.toLowerCase().contains( word )) { return true; }

		return false;
	}

	@Override
	public boolean itemMatchesStatus( String status )
	{
		// This is an exact, case-sensitive comparison with the storyboard's status code.
		return status.equals( item.getSb().getStatusCode() );
	}

	@Override
	public boolean itemMatchesSecurity( SearchContext.Security security )
	{
		// PRIVATE keeps only non-public items and PUBLIC only public ones; any other value lets
		// every item through.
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
		// An item without a tag list matches no tag.
		if ( item.getTagList() == null ) { return false; }
		for ( ContentTagBean tag : item.getTagList() )
		{
			// Both the organisation and the code must be equal, so the same code under another
			// organisation does not match.
			if ( orgId.equals( tag.getIpOrg() ) && tagCode.equals( tag.getTagCode() )) { return true; }
		}
		return false;
	}

	@Override
	public boolean itemMatchesHidden( boolean hidden )
	{
		// storyboards are never hidden
		return !hidden;
	}

	@Override
	public boolean itemMatchesSourceId( Integer sourceId )
	{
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
		Integer itemOrg = item.getSb().getIpOrg();
		// The item's organisation must be the searched one or the user's, and its category must be
		// equal. For example, with searchOrg 5 and userOrg 7, an item of org 7 in FIN matches FIN.
		return (searchOrg.equals( itemOrg ) || userOrg.equals( itemOrg )) &&
				categoryCode.equals( item.getSb().getCategoryCode() );
	}

	@Override
	public boolean itemMatchesSubCategory( Integer searchOrg, Integer userOrg, String subCategoryCode )
	{
		Integer itemOrg = item.getSb().getIpOrg();
		// The same organisation rule, with the subcategory code; the category itself is not
		// compared here.
		return (searchOrg.equals( itemOrg ) || userOrg.equals( itemOrg )) &&
				subCategoryCode.equals( item.getSb().getSubCategoryCode() );
	}
}
