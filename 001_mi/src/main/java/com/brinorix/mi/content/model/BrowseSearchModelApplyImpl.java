/*
 * Holds a browse search as read from JSON. Only fromJSON fills the fields, and each getter returns
 * its field unchanged. SearchContentListImpl turns these values into a search: a null or empty
 * item type or content filter means ALL, and a missing sort order means ASC.
 */
package com.brinorix.mi.content.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The search of the browse page, read from JSON. The form keeps the last one.
 */
public class BrowseSearchModelApplyImpl
		implements BrowseSearchModel, Serializable
{
	// Attributes set when read from JSON
	private String itemType;
	private String searchText;
	private Integer sourceId;
	private Integer viewId;
	private Integer orgId;
	private String categoryCode;
	private String subCategoryCode;
	private String contentFilter;
	/**
	 * This is a JSON array of strings, each in org|code form; it stays null when the key is
	 * absent.
	 */
	private String[] tagIds;
	/**
	 * This is a primitive, so a missing key gives false and hidden items are left out.
	 */
	private boolean includeHidden;
	private String sortCode;
	private String sortOrder;

	/**
	 * @param json the model as JSON
	 * @return the model
	 */
	public static BrowseSearchModel fromJSON( String json )
	{
		// JSON keys must match the field names, for example
		// {"itemType":"STORYBOARDS","sortOrder":"DESC"}.
		return new Gson().fromJson( json, BrowseSearchModelApplyImpl.class );
	}

	@Override
	public String getItemType()
	{
		return itemType;
	}

	@Override
	public String getSearchText()
	{
		return searchText;
	}

	@Override
	public Integer getSourceId()
	{
		return sourceId;
	}

	@Override
	public Integer getViewId()
	{
		return viewId;
	}

	@Override
	public Integer getOrgId()
	{
		return orgId;
	}

	@Override
	public String getCategoryCode()
	{
		return categoryCode;
	}

	@Override
	public String getSubCategoryCode()
	{
		return subCategoryCode;
	}

	@Override
	public String getContentFilter()
	{
		return contentFilter;
	}

	@Override
	public String[] getTagIds()
	{
		return tagIds;
	}

	@Override
	public boolean isIncludeHidden()
	{
		return includeHidden;
	}

	@Override
	public String getSortCode()
	{
		return sortCode;
	}

	@Override
	public String getSortOrder()
	{
		return sortOrder;
	}
}
