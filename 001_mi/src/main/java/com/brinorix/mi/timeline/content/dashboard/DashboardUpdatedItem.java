/*
 * Wraps a dashboard change event as a timeline item: the event, held by DashboardEventItem, gives
 * the item its time and editor, and the name passed to the constructor is only stored for display.
 * getSearchFilter makes it a DASHBOARDS item searched by title, and asASActivity reports it as an
 * "update" activity on the dashboard.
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
 * Event item recording that a dashboard was changed, with the name of the person who changed it.
 */
public class DashboardUpdatedItem extends DashboardEventItem {

	private String personFullName = null;

	public DashboardUpdatedItem(ReportGroupBean rgb, EventBean event, String fullName) {
		super(rgb, event);
		// The item key takes the editor from the event's source, not from this name.
		personFullName = fullName;
	}

	public String getPersonFullName() {
		return personFullName;
	}

	public String toString() {
		return "[" + getTimestamp() + "] Dashboard updated: " + getRgb().getGroupId() + ", " +
				getRgb().getShortDescription() + ", by " + personFullName;
	}

	// implement TimelineContentItem:
	public String getItemKey() {
		// one key per dashboard and editor
		return getClass().getName() + "|" + getRgb().getGroupId() + "|" + getEvent().getIpSource();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		// The filter's only keyword is the title, so the editor's name is not searched.
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.DASHBOARDS, getTitle(sb));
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
