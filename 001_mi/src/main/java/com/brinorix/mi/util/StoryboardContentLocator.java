package com.brinorix.mi.util;

import com.brinorix.mi.content.ContentItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Records, for the session, the list of content items the user opened content from: the
 * storyboards related to the storyboard being shown.
 */
public class StoryboardContentLocator implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<ContentItem> itemList;

	public StoryboardContentLocator(StoryboardObject storyboard)
	{
		// a copy, so later changes to the storyboard's list do not move the recorded items
		this.itemList = new ArrayList<ContentItem>(storyboard.getRelatedStoryboards().values());
	}

}
