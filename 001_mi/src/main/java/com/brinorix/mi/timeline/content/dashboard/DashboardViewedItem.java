/*
 * Wraps an event in which the timeline subject viewed a dashboard as a timeline item, with the
 * dashboard and event held by DashboardEventItem. It is matched as a DASHBOARDS item by title and
 * reported as a "view" activity.
 */
package com.brinorix.mi.timeline.content.dashboard;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;

/**
 * Event item recording that the timeline subject viewed a dashboard.
 */
public class DashboardViewedItem extends DashboardEventItem {

	public DashboardViewedItem(ReportGroupBean rgb, EventBean event) {
		super(rgb, event);
	}

	public String toString() {
		// No person name is stored or shown here, unlike the updated and tab-added items.
		return "[" + getTimestamp() + "] Dashboard viewed: " + getRgb().getGroupId() + ", " +
				getRgb().getShortDescription();
	}

	// implement TimelineContentItem:
	public String getItemKey() {
		// one key per dashboard, so repeated views on a day show once
		return getClass().getName() + "|" + getRgb().getGroupId();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		// The title is the only keyword, so the filter carries dashboard data alone.
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.DASHBOARDS, getTitle(sb));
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
