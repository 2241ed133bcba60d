/*
 * Serves as the abstract base for dashboard items driven by one EventBean. It keeps the event and
 * fixes the event's GMT timestamp at construction. The source person is the event's source, and
 * the item id is "EVENT|" plus the event id.
 */
package com.brinorix.mi.timeline.content.dashboard;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportGroupBean;

import java.sql.Timestamp;

public abstract class DashboardEventItem extends DashboardTimelineItem {
	
	private EventBean 				event 				= null;
	private Timestamp				timestamp			= null;

	public DashboardEventItem(ReportGroupBean rgb, EventBean eventBean) {
		super(rgb);
		event = eventBean;
		// The event must be non-null; its timestamp is read once here.
		timestamp = eventBean.getGMTTimestamp();
	}
	
	public EventBean getEvent() {
		return event;
	}
	public Timestamp getTimestamp() {
		return timestamp;
	}
	public Integer getSourceIpPerson() {
		return event.getIpSource();
	}
	public String getItemId() {
		return "EVENT|" + event.getEventId();
	}
}
