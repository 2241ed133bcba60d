package com.brinorix.mi.content.model;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.util.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * A grouped list of the report search list: the recent, new or favourite items, each group
 * titled.
 */
public class SearchContentModelOtherImpl
		implements SearchContentModel
{
	private List<SearchContentGroup> groups = new ArrayList<SearchContentGroup>();
	private int totalFound = 0;
	private String footer = "";
	private String listType = null;

	/**
	 * @param results The groups: title and items.
	 * @param listType RECENT, NEW or FAVOURITES.
	 * @param sessionBean Current user data.
	 */
	public SearchContentModelOtherImpl( List<KeyValuePair<List<ContentItem>>> results, String listType, SessionBean sessionBean )
	{
		this.listType = listType;
		for ( KeyValuePair<List<ContentItem>> kvp : results )
		{
			List<SearchContentItemModel> models = new ArrayList<SearchContentItemModel>();
			for ( ContentItem item : kvp.getValue() )
			{
				models.add( new SearchContentItemModelImpl( item, sessionBean ));
			}
			totalFound += models.size();
			groups.add( new SearchContentGroup( kvp.getKey(), models ));
		}
		footer = SearchContentModelImpl.footer( totalFound, totalFound );
	}

	public String getListType()
	{
		return listType;
	}

	@Override
	public List<SearchContentGroup> getGroups()
	{
		return groups;
	}

	@Override
	public int getTotalFound()
	{
		return totalFound;
	}

	@Override
	public String getFooter()
	{
		return footer;
	}
}
