package com.brinorix.mi.content;

import com.brinorix.data.SessionBean;
import com.brinorix.util.Const;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for containing the context of a search and filtering and sorting information to apply to contents.
 */
public final class SearchContext
		implements Serializable
{
	// Different types of items show in searches PLUS "ALL" for all of them
	public enum ItemType implements Serializable {ALL,REPORTS,DASHBOARDS,STORYBOARDS,DISCUSSIONGROUPS}
	/**
	 * In ReportItemFilter, ALL places no restriction on access code.
	 */
	public enum Security implements Serializable {ALL,PUBLIC,PRIVATE}
	public enum ContentFilter implements Serializable {ALL,DRAFTS,FAVOURITES,RECENT,INBOX,SUBSCRIPTIONS,INVITED}

	private ItemType itemType = null;
	private String searchText = null;
	private String status = null;
	private Security security = null;
	private String[] tagIds = null;	// a tag is org|code
	private Boolean hidden = null;
	private Integer sourceId = null;
	private Integer viewId = null;
	private String categoryCode = null;
	private String subCategoryCode = null;
	private Integer orgId = null;
	private ContentFilter contentFilter = null;

	/**
	 * All factory methods end up here so the object is always created the same way.
	 *
	 * @param itemType
	 * @param searchText
	 * @param status
	 * @param security
	 * @param tagIds
	 * @param hidden
	 * @param sourceId
	 * @param viewId
	 * @param categoryCode
	 * @param subCategoryCode
	 */
	private SearchContext( ItemType itemType, String searchText, String status, Security security, String[] tagIds,
						  Boolean hidden, Integer sourceId, Integer viewId, Integer orgId, String categoryCode,
						  String subCategoryCode, ContentFilter contentFilter )
	{
		this.itemType = itemType;
		this.searchText = searchText;
		this.status = status;
		this.security = security;
		this.tagIds = tagIds;
		this.hidden = hidden;
		this.sourceId = sourceId;
		this.viewId = viewId;
		this.orgId = orgId;
		this.categoryCode = categoryCode;
		this.subCategoryCode = subCategoryCode;
		this.contentFilter = contentFilter;
	}

	/**
	 * Shortcut for a basic text search
	 * @param searchText
	 */
	public static SearchContext searchContextForBasicSearch( ItemType itemType, String searchText, ContentFilter contentFilter )
	{
		// Basic searches always set hidden to FALSE. Only items that are not hidden pass.
		return new SearchContext(itemType, searchText,null,null,null,Boolean.FALSE,null,null,null,null, null, contentFilter );
	}

	public static SearchContext searchContentForBasicSearchBrowse( ItemType itemType, String searchText,
																   Integer sourceId, Integer viewId, Integer orgId, String categoryCode,
																   String subCategoryCode, ContentFilter contentFilter, String[] tagIds,
																   boolean includeHidden)
	{
		// The boxed flag is never null, so the hidden check always runs. With true,
		// ReportItemFilter passes only hidden (HEADERFOOTER) reports.
		return new SearchContext(itemType, searchText,null,null,tagIds,includeHidden,sourceId,viewId, orgId,categoryCode, subCategoryCode, contentFilter );
	}

	public static SearchContext searchContextForAdvancedSearch( ItemType itemType, String searchText, String status, Security security,
										String[] tagIds, boolean includeHidden, Integer sourceId, Integer viewId,
										Integer orgId, String categoryCode, String subCategoryCode )
	{
		// contentfilter is always ALL in advanced search
		return new SearchContext( itemType, searchText, status, security,tagIds,
											Boolean.valueOf( includeHidden ),sourceId, viewId, orgId, categoryCode,
											subCategoryCode, ContentFilter.ALL );
	}

	/**
	 * Advanced search with an explicit content filter.
	 *
	 * @param itemType
	 * @param searchText
	 * @param status
	 * @param security
	 * @param tagIds
	 * @param includeHidden
	 * @param sourceId
	 * @param viewId
	 * @param orgId
	 * @param categoryCode
	 * @param subCategoryCode
	 * @param contentFilter
	 * @return
	 */
	public static SearchContext searchContextForAdvancedSearch( ItemType itemType, String searchText, String status, Security security,
										String[] tagIds, boolean includeHidden, Integer sourceId, Integer viewId,
										Integer orgId, String categoryCode, String subCategoryCode, ContentFilter contentFilter)
	{
		return new SearchContext( itemType, searchText, status, security,tagIds,
											Boolean.valueOf( includeHidden ),sourceId, viewId, orgId, categoryCode,
											subCategoryCode, contentFilter);
	}

	public static SearchContext searchContextForTagFilter( Integer orgId, String tagCode )
	{
		return new SearchContext( ItemType.ALL, null, null, null,
											new String[]{ orgId + "|" + tagCode},
											Boolean.FALSE,null, null, null, null,
											null, ContentFilter.ALL );
	}

	public static SearchContext searchContextForCategoryFilter( Integer orgId, String categoryCode, String subCategoryCode )
	{
		return new SearchContext( ItemType.ALL, null, null, null,null,
											Boolean.FALSE,null, null, orgId, categoryCode,
											subCategoryCode, ContentFilter.ALL );
	}

	public ContentFilter getContentFilter() { return contentFilter; }

	private String[] splitSearchWords()
	{
		// Null text yields no words, so the word check passes every item.
		if (searchText == null) { return new String[0]; }

		// A leading space makes split return an empty first element, which is dropped below. For
		// example, " a b" splits to ["", "a", "b"] and ends as ["a", "b"].
		String[] bits = searchText.split( "\\s+" );
		List<String> list = new ArrayList<String>();

		for( String aWord : bits )
		{
			// The split method can return empty strings if called with a regex pattern
			if ( aWord.length() > 0)
			{
				list.add( aWord );
			}
		}

		String[] retBits = list.toArray(new String[0]);
		return retBits;
	}

	/**
	 * Every criterion that is set must match, and the first failing check returns false. Criteria
	 * that are null, blank, or a zero id are skipped.
	 */
	public boolean itemMatches( ContentItem result, SessionBean sb )
	{
		// Do not return draft items in mobile mode
		if ( result.isDraft() && sb.getYfMobile() ) { return false; }

		// get the filter for this item
		ContentItemFilter filter = result.getSearchFilter( sb );

		// check type first
		if ( itemType != null && !filter.itemMatchesType( itemType ))
		{
			return false;
		}

		// check search words
		String[] words = this.splitSearchWords();
		// All words must match, so adding words narrows the results.
		for( String aWord : words )
		{
			if ( !filter.itemMatchesWord( aWord ))
			{
				return false;
			}
		}

		// status
		if ( status != null && status.trim().length() > 0 )
		{
			if ( !filter.itemMatchesStatus( status ) ) { return false; }
		}

		// security
		if ( security != null )
		{
			if ( !filter.itemMatchesSecurity( security ) ) { return false; }
		}

		// tags
		if ( tagIds != null )
		{
			int pos;
			for( String tagId : tagIds )
			{
				// Each tag id must contain '|' with a numeric org before it. Only the first '|'
				// splits, so "12|A|B" gives org 12 and code "A|B".
				pos = tagId.indexOf( '|' );
				if ( !filter.itemMatchesTag( Integer.valueOf( tagId.substring( 0, pos )), tagId.substring( pos+1 )))
				{
					return false ;
				}
			}
		}

		// hidden
		if ( hidden != null )
		{
			if ( !filter.itemMatchesHidden( hidden.booleanValue() ))
			{
				return false ;
			}
		}

		// Specific report source and view
		if ( sourceId != null && !Const.ZERO.equals( sourceId ))
		{
			// Reached only for a non-zero id. Zero, like null, means any source; view ids below
			// follow the same rule.
			if ( !filter.itemMatchesSourceId( sourceId ) )
			{
				return false ;
			}
		}

		if ( viewId != null && !Const.ZERO.equals( viewId ))
		{
			if ( !filter.itemMatchesViewId( viewId ) )
			{
				return false ;
			}
		}

		// Category
		if ( categoryCode != null && categoryCode.trim().length() > 0 )
		{
			// orgId comes only from the factories, and ReportItemFilter calls equals on it. A
			// category search on reports therefore needs a non-null org.
			if ( !filter.itemMatchesCategory( orgId, sb.getOrgBean().getIpOrg(), categoryCode ))
			{
				return false;
			}
		}

		// Sub-category
		if ( subCategoryCode != null && subCategoryCode.trim().length() > 0 )
		{
			if ( !filter.itemMatchesSubCategory( orgId, sb.getOrgBean().getIpOrg(), subCategoryCode ))
			{
				return false;
			}
		}

		// Content filter
		if ( contentFilter != null )
		{
			// Only the selected content filter is applied. ALL has no case, so it passes every
			// item.
			switch (contentFilter)
			{
				case DRAFTS:
					if ( !( result.isDraft()) ) { return false; }
					break;

				case FAVOURITES:
					if ( !( result.isUserFavourite()) ) { return false; }
					break;

				case RECENT:
					if ( !(result.isUserRecentItem()) ) { return false; }
					break;

				case INBOX:
					if ( !(result.isInboxItem()) ) { return false; }
					break;

				case SUBSCRIPTIONS:
					if ( !(result.isHasSubscriptions()) ) { return false; }
					break;

				case INVITED:
					// Only an action of exactly INVITED passes. A null action means nothing is
					// pending, and the item is dropped.
					String actionRequired = result.getActionRequired();

					if ( actionRequired != null )
					{
						if ( !"INVITED".equals( actionRequired ) ) { return false; }
					}

					else
					{
						return false;
					}
					break;
			}
		}

		// still here then must have a match
		return true;
	}
}
