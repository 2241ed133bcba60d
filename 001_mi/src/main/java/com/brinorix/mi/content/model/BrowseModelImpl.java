package com.brinorix.mi.content.model;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * The layout of the browse page's list as saved by the page, read from JSON.
 */
public class BrowseModelImpl
		implements BrowseModel
{
	// Attributes set when read from JSON
	private List<String> listLayout;
	private Map<String, Map<String, String>> availableColumns;
	private String listView;

	/**
	 * @param json the model as JSON
	 * @return the model
	 */
	public static BrowseModel fromJSON( String json )
	{
		return new Gson().fromJson( json, BrowseModelImpl.class );
	}

	@Override
	public List<String> getListLayout()
	{
		return listLayout;
	}

	@Override
	public Map<String, Map<String, String>> getAvailableColumns()
	{
		return availableColumns;
	}

	@Override
	public String getListView()
	{
		return listView;
	}
}
