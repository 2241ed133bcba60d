package com.brinorix.mi.timeline.content.report;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportHeaderBean;

import java.sql.Timestamp;

/**
 * Base for report items driven by one event. The timestamp is read once, and the id is "EVENT|"
 * plus the event id.
 */
public abstract class ReportEventItem extends ReportTimelineItem {

	private EventBean event = null;
	private Timestamp timestamp = null;

	public ReportEventItem(ReportHeaderBean rhb, EventBean eventBean) {
		super(rhb);
		event = eventBean;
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
