/*
 * Represents a timeline entry for a mention: the person in ipPersonId is mentioned in a post, and
 * the item carries the post's EventBean and TextEntityBean. The item id and timestamp come from
 * the event. The item has no thumbnail, link or title, and it searches as a post with an empty
 * keyword. asASActivity builds a "mention" activity whose object is a user identified by the
 * event's reference id, with a comment thread attached. shouldBeHidden drops the item when the
 * same batch already holds the comment thread the mention points to.
 */
package com.brinorix.mi.timeline.content;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.filter.TimelineContentItemRedundancyFilter;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.LanguageInfo;

import java.sql.Timestamp;
import java.util.Collection;

public class UserMentionedInPostItem implements TimelineContentItem, ASObject.Adaptable, TimelineContentItemRedundancyFilter {
 
	@SuppressWarnings("unused")
	private Integer						ipPersonId			= null;
	@SuppressWarnings("unused")
	private String						personFullName			= null;
	private EventBean					event					= null;
	private TextEntityBean				textEntity = null;
	
	public UserMentionedInPostItem(Integer ipPersonId, String personFullName, EventBean event, 
			TextEntityBean textEntity) {
		super();
		this.ipPersonId = ipPersonId;
		this.personFullName = personFullName;
		this.event = event;
		this.textEntity = textEntity;
	}
	
	private EventBean getEvent() {
		return event;
	}
	
	// implement TimelineContentItem:
	public String getItemId() {
		// The "EVENT|" prefix plus the event id gives one id per event.
		return "EVENT|" + event.getEventId();
	}
	public Timestamp getTimestamp() {
		return event.getGMTTimestamp();
	}
	public String getItemKey() {
		// The key changes when the person, reference id or content id changes; for example, person
		// 7, reference 12 and content 30 give "…UserMentionedInPostItem|7|12|30".
		return getClass().getName() + "|" + ipPersonId + "|" + event.getReferenceId() + 
				"|" + event.getContentId();
	}
	public Integer getSourceIpPerson() {
		return ipPersonId;
	}
	public boolean isDraft() {
		return false;
	}

	public String getThumbnailUrl(int width, int height) {
		return null;
	}
	public String getLinkUrl() {
		return null;
	}
	public String getLinkHtml(SessionBean sb) {
		return null;
	}
	public String getTitle(LanguageInfo li) {
		return "";
	}
	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.POSTS, "");
	}
	
	public ASBase asASObject(ASContext context) {
		// Only the activity form is supported, so asking for a plain object throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
	public ASActivity asASActivity(ASContext context) {
		ASBase actor = TimelineUtil.getActorForTimelineContentItem(context, this);
		
		// The user object's id is the event's reference id, and the attached thread's id is the
		// text entity's text id, so textEntity must be non-null here.
		ASObject.Builder objectBuilder = new ASObject.Builder()
				.setObjectType("user")
				.setId(getEvent().getReferenceId())
				.addAttachment(new ASObject.Builder()
				.setObjectType("comment_thread")
				.setId(textEntity.getTextId()).build());
		// The display name and URL are looked up in the context using the same reference id that
		// serves as the object id.
		objectBuilder.setDisplayName(context.getUserFullName(getEvent().getReferenceId()));
		objectBuilder.setUrl(context.getUserUrl(getEvent().getReferenceId()));
		ASBase object = objectBuilder.build();
		
		ASActivity.Builder builder = new ASActivity.Builder()
			.setVerb("mention")
			.setPublished(getTimestamp(), context.getTimeZone())
			.setActor(actor)
			.setObject(object)
			.setId(getItemId());
		return builder.build();
	}
	public String toString() {
		return "[" + getTimestamp() + "] User mentioned by: " + personFullName;
	}

	/**
	 * Returns true at the first CommentThreadItem in the batch whose root comment's text id equals
	 * this event's content id. Other item types are skipped, and an empty batch gives false. The
	 * decision rests only on the batch and this item's event.
	 */
	@Override
	public boolean shouldBeHidden(TimelineContentItem item, Collection<TimelineContentItem> batch, TimelineForm form) {
		
		for (TimelineContentItem i : batch) {
			if (i instanceof CommentThreadItem) {
				CommentThreadItem threadItem = (CommentThreadItem) i;
				if (threadItem.getRootComment().getTeb().getTextId().equals(event.getContentId())) {
					return true;
				}
			}
		}
		
		return false;
	}
}
