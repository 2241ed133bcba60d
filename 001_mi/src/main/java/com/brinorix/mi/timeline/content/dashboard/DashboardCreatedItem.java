/*
 * Represents a timeline entry for the creation of a dashboard. It builds on DashboardEventItem, so
 * the id, timestamp and source person come from the event. The key uses only the group id, so
 * repeated creation events for the same dashboard share a key. The item searches under DASHBOARDS
 * by its title, and its activity is a "create" with the inherited object form.
 */
package com.brinorix.mi.timeline.content.dashboard;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;

public class DashboardCreatedItem extends DashboardEventItem {
	
	private String				personFullName				= null;

	public DashboardCreatedItem(ReportGroupBean rgb, EventBean event, String fullName) {
		super(rgb, event);				
		personFullName = fullName;
	}
	
	public String getPersonFullName() {
		return personFullName;
	}
	public String toString() {
		return "[" + getTimestamp() + "] Dashboard created: " + getRgb().getGroupId() + ", " + 
				getRgb().getShortDescription() + ", by " + personFullName;
	}
	
	// implement TimelineContentItem:
	public String getItemKey() {
		// For example, group 42 gives "…DashboardCreatedItem|42", with the same key for every
		// creation event of that dashboard.
		return getClass().getName() + "|" + getRgb().getGroupId();
	}
	
	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		// The translated dashboard title is the only search keyword.
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.DASHBOARDS, getTitle(sb));
	}
	
	public ASActivity asASActivity(ASContext context) {

		ASBase actor = TimelineUtil.getActorForTimelineContentItem(context, this);
		// The object comes from the inherited asASObject, so it describes the dashboard itself.
		ASBase object = asASObject(context);
		
		ASActivity.Builder builder = new ASActivity.Builder()
				.setVerb("create")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(actor)
				.setObject(object)
				.setId(getItemId());
		return builder.build();
	}
}
