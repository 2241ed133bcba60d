package com.brinorix.mi.content.model;

import java.util.List;

/**
 * A search result of the report search list: groups of content items (one untitled group for a
 * plain search; today, yesterday etc. for the recent items), with the footer text.
 */
public interface SearchContentModel
{
	public List<SearchContentGroup> getGroups();

	/**
	 * Number of items found, which may be more than the items listed.
	 */
	public int getTotalFound();

	/**
	 * "n items", or "showing n of m items" when the list was cut; empty when nothing was found.
	 */
	public String getFooter();
}
