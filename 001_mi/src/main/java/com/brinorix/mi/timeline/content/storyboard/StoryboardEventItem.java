package com.brinorix.mi.timeline.content.storyboard;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.StoryboardBean;

import java.sql.Timestamp;

/**
 * Base for storyboard items driven by one event. The timestamp is read once, and the id is "EVENT|"
 * plus the event id.
 */
public abstract class StoryboardEventItem extends StoryboardTimelineItem {

	private EventBean event = null;
	private Timestamp timestamp = null;

	public StoryboardEventItem(StoryboardBean sb, EventBean eventBean) {
		super(sb);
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
