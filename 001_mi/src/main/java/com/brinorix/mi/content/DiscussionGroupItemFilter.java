/*
 * Tests one discussion group item against each search criterion, reading the item's title,
 * description, public flag and its group's status and tags. The constructor's language picks the
 * title and description text for word matching. Categories and subcategories never match.
 */
package com.brinorix.mi.content;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.util.LanguageInfo;

import java.io.Serializable;

/**
 * Search filter for a discussion group item in a list of content items. Discussion groups use no
 * sources, views or folders, so those criteria never match.
 */
public class DiscussionGroupItemFilter
		implements ContentItemFilter, Serializable
{
	private DiscussionGroupItem item = null;
	private LanguageInfo langInfo = null;

	public DiscussionGroupItemFilter( DiscussionGroupItem item, LanguageInfo langInfo )
	{
		this.item = item;
		this.langInfo = langInfo;
	}

	@Override
	public boolean itemMatchesType( SearchContext.ItemType type )
	{
		return (type == SearchContext.ItemType.ALL || type == SearchContext.ItemType.DISCUSSIONGROUPS);
	}

	@Override
	public boolean itemMatchesWord( String word )
	{
		// Both sides are lower-cased, so "Plan" matches a title "Project PLAN". A null title or
		// description is skipped.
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
		// status must not be null, because equals is called on it.
		return status.equals( item.getGroup().getDgb().getStatusCode() );
	}

	@Override
	public boolean itemMatchesSecurity( SearchContext.Security security )
	{
		// Any value other than PRIVATE or PUBLIC falls through and matches.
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
		// A null tag list means no match. A tag matches only when both its org and code are equal.
		// orgId and tagCode must not be null once the loop runs.
		if ( item.getGroup().getTags() == null ) { return false; }
		for ( ContentTagBean tag : item.getGroup().getTags() )
		{
			if ( orgId.equals( tag.getIpOrg() ) && tagCode.equals( tag.getTagCode() )) { return true; }
		}
		return false;
	}

	@Override
	public boolean itemMatchesHidden( boolean hidden )
	{
		// Groups never count as hidden, so they pass only when hidden items are not requested.
		return !hidden;
	}

	@Override
	public boolean itemMatchesSourceId( Integer sourceId )
	{
		return false;
	}

	@Override
	public boolean itemMatchesViewId( Integer viewId )
	{
		return false;
	}

	@Override
	public boolean itemMatchesCategory( Integer searchOrg, Integer userOrg, String categoryCode )
	{
		return false;
	}

	@Override
	public boolean itemMatchesSubCategory( Integer searchOrg, Integer userOrg, String subCategoryCode )
	{
		return false;
	}
}
