/*
 * Builds the timeline entry for one storyboard-run event and holds no name of its own. The
 * inherited event base supplies the timestamp, "EVENT|" id and acting person, and the storyboard
 * supplies the title for search and the object of a "view" activity.
 */
package com.brinorix.mi.timeline.content.storyboard;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;

/**
 * Event item recording that the timeline subject ran a storyboard.
 */
public class StoryboardViewedItem extends StoryboardEventItem {

	public StoryboardViewedItem(StoryboardBean sb, EventBean event) {
		super(sb, event);
	}

	public String toString() {
		return "[" + getTimestamp() + "] Storyboard viewed: " + getSb().getStoryboardId() + ", " + getSb().getTitle();
	}

	// implement TimelineContentItem:
	public String getItemKey() {
		// Neither the event nor the person is in the key, so every view of storyboard 42 shares
		// one key while the item ids still differ per event.
		return getClass().getName() + "|" + getSb().getStoryboardId();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.STORYBOARDS, getTitle(sb));
	}

	public ASActivity asASActivity(ASContext context) {
		return new ASActivity.Builder()
				.setVerb("view")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
