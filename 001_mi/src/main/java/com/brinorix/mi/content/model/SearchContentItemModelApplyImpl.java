package com.brinorix.mi.content.model;

import com.google.gson.Gson;

/**
 * A content item posted back by the page, read from JSON.
 */
public class SearchContentItemModelApplyImpl
		implements SearchContentItemModel
{
	// Attributes set when read from JSON
	private Integer contentId;
	private String contentType;
	private Integer storyboardId;
	private String title;
	private String uuid;
	private boolean draft;

	/**
	 * @param json the model as JSON
	 * @return the model
	 */
	public static SearchContentItemModel fromJSON( String json )
	{
		return new Gson().fromJson( json, SearchContentItemModelApplyImpl.class );
	}

	@Override
	public Integer getContentId()
	{
		return contentId;
	}

	@Override
	public String getContentType()
	{
		return contentType;
	}

	@Override
	public Integer getStoryboardId()
	{
		return storyboardId;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getUuid()
	{
		return uuid;
	}

	@Override
	public boolean isDraft()
	{
		return draft;
	}
}
