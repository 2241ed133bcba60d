package com.brinorix.mi.content.model;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.StoryboardItem;

import java.util.List;

/**
 * A content item in a search result, built from the content item: its type and id (from the
 * content id), title, description, tags, thumbnail and draft state.
 */
public class SearchContentItemModelImpl
		implements SearchContentItemModel
{
	private Integer contentId = null;
	private String contentType = null;
	private Integer storyboardId = null;
	private String title = null;
	private String description = null;
	private String uuid = null;
	private String tags = null;
	private String thumbnailUrl = null;
	private boolean draft = false;
	private boolean userFavourite = false;

	public SearchContentItemModelImpl( ContentItem item, SessionBean sessionBean )
	{
		// The content id is TYPE|ID, or TYPE|REPORTID|ID for an item of a report; the last part is
		// the item's own id.
		String[] parts = item.getContentId().split( "\\|" );
		this.contentType = parts[0];
		this.contentId = Integer.valueOf( parts[parts.length - 1] );
		if ( item instanceof StoryboardItem )
		{
			this.storyboardId = ((StoryboardItem) item).getSb().getStoryboardId();
		}
		this.title = item.getTitle( sessionBean );
		this.description = item.getDescription( sessionBean );
		this.uuid = item.getUUID();
		this.thumbnailUrl = item.getThumbnailURL();
		this.draft = item.isDraft();
		this.userFavourite = item.isUserFavourite();

		// tags joined with ", " in list order, e.g. "A, B, C"
		List<RefCodeUtilBean> tagList = item.getTags();
		if ( tagList != null )
		{
			StringBuilder s = new StringBuilder();
			for ( RefCodeUtilBean tag : tagList )
			{
				if ( s.length() > 0 ) { s.append( ", " ); }
				s.append( tag.getValue3() );
			}
			this.tags = s.toString();
		}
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

	public String getDescription()
	{
		return description;
	}

	@Override
	public String getUuid()
	{
		return uuid;
	}

	public String getTags()
	{
		return tags;
	}

	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}

	@Override
	public boolean isDraft()
	{
		return draft;
	}

	public boolean isUserFavourite()
	{
		return userFavourite;
	}
}
