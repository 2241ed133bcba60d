/*
 * Pairs a storyboard bean with a favourite bean and returns both through getters; nothing is
 * computed or checked, so callers get back exactly the references, null included, that were given
 * to the constructor.
 */
package com.brinorix.mi.timeline.content.storyboard;

import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.timeline.content.SubscriptionContentItem;

/**
 * Subscription of the subject to the comments on a storyboard (a COMMENTSUBSCRIBE favourite).
 */
public class StoryboardCommentSubscriptionItem implements SubscriptionContentItem {

	private StoryboardBean storyboard = null;
	private PersonFavouriteBean favourite = null;

	public StoryboardCommentSubscriptionItem(StoryboardBean sb, PersonFavouriteBean pfb) {
		this.storyboard = sb;
		this.favourite = pfb;
	}

	public StoryboardBean getSb() {
		return storyboard;
	}

	public PersonFavouriteBean getPfb() {
		return favourite;
	}
}
