/*
 * Wraps the event that published a discussion group as a timeline item: the event supplies the id,
 * time and source person, and the group held by DiscussionGroupTimelineItem supplies the title,
 * link and activity object. It is matched as a POSTS item by the group name and reported as a
 * "create" activity.
 */
package com.brinorix.mi.timeline.content.discussion;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;
import com.brinorix.util.LanguageInfo;

import java.sql.Timestamp;

/**
 * Event item recording that a discussion group was published, with the creator's name.
 */
public class DiscussionGroupCreatedItem extends DiscussionGroupTimelineItem {

	private EventBean event = null;
	private Timestamp timestamp = null;
	private String personFullName = null;

	public DiscussionGroupCreatedItem(DiscussionGroup group, SessionBean sessionBean, EventBean event, String fullName) {
		super(group, sessionBean);
		this.event = event;
		// The GMT time is read once here, so a null event fails in the constructor rather than
		// later.
		this.timestamp = event.getGMTTimestamp();
		this.personFullName = fullName;
	}

	public EventBean getEvent() {
		return event;
	}

	public String getPersonFullName() {
		return personFullName;
	}

	public String toString() {
		return "[" + getTimestamp() + "] Discussion group created: " + getGroup().getGroupId() + ", " +
				getGroup().getDgb().getGroupName() + ", by " + personFullName;
	}

	// implement TimelineContentItem:
	public String getItemId() {
		// Event ids take the EVENT| prefix, e.g. event 9 gives EVENT|9, which keeps them apart
		// from the FAVOURITE| and TEXT| ids of other items.
		return "EVENT|" + event.getEventId();
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public String getItemKey() {
		// With no person part, two create events for the same group share one key.
		return getClass().getName() + "|" + getGroup().getGroupId();
	}

	public Integer getSourceIpPerson() {
		return event.getIpSource();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		// The title is the untranslated group name, so that is the only keyword searched.
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.POSTS, getTitle((LanguageInfo) sb));
	}

	public ASActivity asASActivity(ASContext context) {
		return new ASActivity.Builder()
				.setVerb("create")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
