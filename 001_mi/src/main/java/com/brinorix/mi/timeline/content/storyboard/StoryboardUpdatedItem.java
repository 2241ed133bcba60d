/*
 * Builds the timeline entry for one storyboard-change event. The inherited event base supplies the
 * timestamp, "EVENT|" id and acting person, and this class adds the changer's name, a title search
 * filter and an "update" activity.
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
 * Event item recording that a storyboard was changed, with the name of the person who changed it.
 */
public class StoryboardUpdatedItem extends StoryboardEventItem {

	private String personFullName = null;

	public StoryboardUpdatedItem(StoryboardBean sb, EventBean event, String fullName) {
		super(sb, event);
		personFullName = fullName;
	}

	public String getPersonFullName() {
		return personFullName;
	}

	public String toString() {
		return "[" + getTimestamp() + "] Storyboard updated: " + getSb().getStoryboardId() + ", " + getSb().getTitle() + ", by " + personFullName;
	}

	// implement TimelineContentItem:
	public String getItemKey() {
		// Includes the event's source person but not the event, so repeated edits of storyboard 42
		// by person 5 all share the key ending in "|42|5", while each keeps its own item id.
		return getClass().getName() + "|" + getSb().getStoryboardId() + "|" + getEvent().getIpSource();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		// Only the storyboard title is searchable; the changer's name is not put in the filter.
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.STORYBOARDS, getTitle(sb));
	}

	public ASActivity asASActivity(ASContext context) {
		return new ASActivity.Builder()
				.setVerb("update")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
