package com.brinorix.mi.content.model;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.SearchContext;
import com.brinorix.mi.process.ContentProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of the browse page's search result: the content items matching the search, in the
 * search's order, from a given position.
 */
public class SearchContentListImpl
{
	/**
	 * Items per page.
	 */
	public static final int PAGE_SIZE = 50;

	private List<SearchContentItemModel> items = new ArrayList<SearchContentItemModel>();
	private int total = 0;
	private int from = 0;

	/**
	 * The first page.
	 */
	public SearchContentListImpl( Map<String, ContentItem> contentItems, BrowseSearchModel search, SessionBean sessionBean,
			String browseAction ) throws ActionErrorsException
	{
		this( contentItems, search, sessionBean, 0, browseAction );
	}

	/**
	 * @param contentItems All the content items of the user, by content id.
	 * @param search The search.
	 * @param sessionBean Current user data.
	 * @param from Position of the first item of the page.
	 * @param browseAction What the page is browsing for, e.g. ADDDASHBOARD (see
	 *        ContentProcess.searchContentItems).
	 */
	public SearchContentListImpl( Map<String, ContentItem> contentItems, BrowseSearchModel search, SessionBean sessionBean,
			Integer from, String browseAction ) throws ActionErrorsException
	{
		SearchContext.ItemType itemType = SearchContext.ItemType.ALL;
		if ( !UtilString.isNullOrEmpty( search.getItemType() ))
		{
			itemType = SearchContext.ItemType.valueOf( search.getItemType() );
		}
		SearchContext.ContentFilter contentFilter = SearchContext.ContentFilter.ALL;
		if ( !UtilString.isNullOrEmpty( search.getContentFilter() ))
		{
			contentFilter = SearchContext.ContentFilter.valueOf( search.getContentFilter() );
		}
		SearchContext context = SearchContext.searchContentForBasicSearchBrowse( itemType, search.getSearchText(),
				search.getSourceId(), search.getViewId(), search.getOrgId(), search.getCategoryCode(),
				search.getSubCategoryCode(), contentFilter, search.getTagIds(), search.isIncludeHidden() );

		String sortOrder = UtilString.isNullOrEmpty( search.getSortOrder() ) ? "ASC" : search.getSortOrder();
		List<String> keys = ContentProcess.searchContentItems( contentItems, context, search.getSortCode(), sessionBean,
				sortOrder, browseAction );

		this.total = keys.size();
		this.from = (from == null || from.intValue() < 0) ? 0 : from.intValue();
		for ( int i = this.from; i < keys.size() && i < this.from + PAGE_SIZE; i++ )
		{
			items.add( new SearchContentItemModelImpl( contentItems.get( keys.get( i )), sessionBean ));
		}
	}

	public List<SearchContentItemModel> getItems()
	{
		return items;
	}

	/**
	 * Number of items matching the search.
	 */
	public int getTotal()
	{
		return total;
	}

	public int getFrom()
	{
		return from;
	}
}
