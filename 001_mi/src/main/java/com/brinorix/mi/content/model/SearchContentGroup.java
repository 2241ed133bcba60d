package com.brinorix.mi.content.model;

import java.util.List;

/**
 * A titled group of content items in a search result.
 */
public class SearchContentGroup
{
	private String title = null;
	private List<SearchContentItemModel> items = null;

	public SearchContentGroup( String title, List<SearchContentItemModel> items )
	{
		this.title = title;
		this.items = items;
	}

	public String getTitle()
	{
		return title;
	}

	public List<SearchContentItemModel> getItems()
	{
		return items;
	}
}
