/*
 * Shows the things created on one day as one create activity whose object is the collection built
 * by the base class.
 */
package com.brinorix.mi.timeline.content;

import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;

import java.util.List;

/**
 * The dashboards, reports, storyboards and discussion groups created on one day, shown as one
 * item.
 */
public class MultipleCreatedItem extends MultipleContentItem {

	public MultipleCreatedItem(List<TimelineContentItem> items) {
		super(items);
	}

	public String toString() {
		return "[" + getTimestamp() + "] " + getItemList().size() + " items created";
	}

	public ASActivity asASActivity(ASContext context) {
		// The time and actor come from the latest item, since the base class sorts the items
		// latest first.
		return new ASActivity.Builder()
				.setVerb("create")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
