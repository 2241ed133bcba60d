package com.brinorix.mi.timeline;

import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.web.form.TimelineForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Records, for the session, the list of content items the user opened content from: the
 * favourite items of the timeline form.
 */
public class FavouriteContentLocator implements Serializable {

	private List<ContentItem> itemList = null;

	public FavouriteContentLocator(TimelineForm form) {
		// a copy, so later changes to the form's list do not move the recorded items
		this.itemList = new ArrayList<ContentItem>(form.getFavouriteItemList());
	}

	public List<ContentItem> getItemList() {
		return itemList;
	}
}
