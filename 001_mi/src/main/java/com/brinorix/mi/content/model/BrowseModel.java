package com.brinorix.mi.content.model;

import java.util.List;
import java.util.Map;

/**
 * The layout of the browse page's list: the columns the user may show (by key, each with its
 * label, alignment and width) and the keys of the columns shown, in order.
 */
public interface BrowseModel
{
	public List<String> getListLayout();

	/**
	 * Column key to the column's attributes: label, align and width.
	 */
	public Map<String, Map<String, String>> getAvailableColumns();

	/**
	 * FOLDER or LIST.
	 */
	public String getListView();
}
