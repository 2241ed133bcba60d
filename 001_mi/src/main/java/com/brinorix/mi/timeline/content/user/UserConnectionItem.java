package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;
import com.brinorix.util.LanguageInfo;

import java.sql.Timestamp;

/**
 * Base of the items about a connection between the timeline subject and another person, driven by
 * one USERCONNECTION event. The event's source is the person who acted and its reference id the
 * other party. The name is that of the other person.
 */
public abstract class UserConnectionItem implements TimelineContentItem, ASObject.Adaptable {

	private String personFullName = null;
	private EventBean event = null;
	private ReportImageItemBean avatarImage = null;
	private Timestamp timestamp = null;

	public UserConnectionItem(String personFullName, EventBean event, ReportImageItemBean avatarImage) {
		this.personFullName = personFullName;
		this.event = event;
		this.avatarImage = avatarImage;
		this.timestamp = event.getGMTTimestamp();
	}

	/**
	 * The person the subject connected with (the event's source or reference id).
	 */
	public abstract Integer getOtherIpPerson();

	/**
	 * The ActivityStreams verb of the item.
	 */
	protected abstract String getVerb();

	public String getPersonFullName() {
		return personFullName;
	}

	public EventBean getEvent() {
		return event;
	}

	public ReportImageItemBean getAvatarImage() {
		return avatarImage;
	}

	public String toString() {
		return "[" + getTimestamp() + "] " + getClass().getSimpleName() + ": " + event.getIpSource() + " - " +
				event.getReferenceId() + ", " + personFullName;
	}

	// implement TimelineContentItem:
	public String getItemId() {
		return "EVENT|" + event.getEventId();
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public String getItemKey() {
		return getClass().getName() + "|" + event.getIpSource() + "|" + event.getReferenceId();
	}

	public Integer getSourceIpPerson() {
		return event.getIpSource();
	}

	public boolean isDraft() {
		return false;
	}

	/**
	 * The url of the avatar image, or null if there is none.
	 */
	public String getThumbnailUrl(int width, int height) {
		if (avatarImage == null) {
			return null;
		}
		return "MIImage.i4?imageId=" + avatarImage.getImageId() + "&thumbSize=" + MIImageProcess.DEFAULT_THUMBNAIL_SIZE;
	}

	public String getLinkUrl() {
		return null;
	}

	public String getLinkHtml(SessionBean sb) {
		return null;
	}

	public String getTitle(LanguageInfo li) {
		return personFullName;
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.PEOPLE, personFullName);
	}

	public ASBase asASObject(ASContext context) {
		return new ASObject.Builder()
				.setObjectType("user")
				.setId(getOtherIpPerson())
				.setDisplayName(personFullName)
				.setUrl(context.getUserUrl(getOtherIpPerson()))
				.build();
	}

	public ASActivity asASActivity(ASContext context) {
		return new ASActivity.Builder()
				.setVerb(getVerb())
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
