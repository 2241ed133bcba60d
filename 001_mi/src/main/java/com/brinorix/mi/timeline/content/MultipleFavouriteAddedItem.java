package com.brinorix.mi.timeline.content;

import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;

import java.util.List;

/**
 * The reports and storyboards one person added to their favourites on one day, shown as one item.
 */
public class MultipleFavouriteAddedItem extends MultipleContentItem {

	public MultipleFavouriteAddedItem(List<TimelineContentItem> items) {
		super(items);
	}

	public String toString() {
		return "[" + getTimestamp() + "] " + getItemList().size() + " favourites added by " + getSourceIpPerson();
	}

	public ASActivity asASActivity(ASContext context) {
		return new ASActivity.Builder()
				.setVerb("favorite")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
