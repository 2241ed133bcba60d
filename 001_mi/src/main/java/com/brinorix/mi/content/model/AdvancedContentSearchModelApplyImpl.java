/*
 * Holds the criteria of an advanced search as posted in JSON. Only fromJSON fills the fields,
 * since there are no setters, and each getter returns its field unchanged.
 */
package com.brinorix.mi.content.model;

import com.google.gson.Gson;

/**
 * The criteria of an advanced search, read from JSON.
 */
public class AdvancedContentSearchModelApplyImpl
		implements AdvancedContentSearchModel
{
	// Attributes set when read from JSON
	private String searchText;
	private String searchStatus;
	private String searchSecurity;
	private String searchTag;
	/**
	 * This is a primitive, so a JSON body without searchHidden gives false, while every other
	 * missing field stays null.
	 */
	private boolean searchHidden;
	private Integer searchSourceId;
	private Integer searchViewId;
	private String searchCat;
	private String searchSubCat;

	/**
	 * @param json the model as JSON
	 * @return the model
	 */
	public static AdvancedContentSearchModel fromJSON( String json )
	{
		// Gson maps JSON keys to field names, so {"searchTag":"12|NEWS"} sets searchTag, and keys
		// with no matching field are skipped.
		return new Gson().fromJson( json, AdvancedContentSearchModelApplyImpl.class );
	}

	@Override
	public String getSearchText()
	{
		return searchText;
	}

	@Override
	public String getSearchStatus()
	{
		return searchStatus;
	}

	@Override
	public String getSearchSecurity()
	{
		return searchSecurity;
	}

	@Override
	public String getSearchTag()
	{
		return searchTag;
	}

	@Override
	public boolean isSearchHidden()
	{
		return searchHidden;
	}

	@Override
	public Integer getSearchSourceId()
	{
		return searchSourceId;
	}

	@Override
	public Integer getSearchViewId()
	{
		return searchViewId;
	}

	@Override
	public String getSearchCat()
	{
		return searchCat;
	}

	@Override
	public String getSearchSubCat()
	{
		return searchSubCat;
	}
}
