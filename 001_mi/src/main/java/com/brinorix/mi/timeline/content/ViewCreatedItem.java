/*
 * Represents a timeline entry for the creation of a report view, built from the ReportViewBean and
 * the EventBean that recorded it. The item id and source person come from the event, while the key
 * and object id come from the view. The translated view description serves as both the title and
 * the search keyword under VIEWS. asASActivity wraps asASObject in a "create" activity, and a
 * subclass can change the object type sent by overriding getObjectType.
 */
package com.brinorix.mi.timeline.content;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.LanguageInfo;

import java.sql.Timestamp;

public class ViewCreatedItem implements TimelineContentItem, ASObject.Adaptable {
	private ReportViewBean						reportView				= null;
	private EventBean							event					= null;
	private Timestamp							timestamp				= null;
	private String								personFullName			= null;

	public ViewCreatedItem(ReportViewBean viewBean, EventBean eventBean, String fullName) {
		super();
		reportView = viewBean;
		event = eventBean;
		// The event must be non-null, because its GMT timestamp is read here and kept for the life
		// of the item.
		timestamp = eventBean.getGMTTimestamp();
		personFullName = fullName;
	}

	public ReportViewBean getRvb() {
		return reportView;
	}

	public EventBean getEvent() {
		return event;
	}

	public String getPersonFullName() {
		return personFullName;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "[" + getTimestamp() + "] View created: " + reportView.getViewId() + ", "
				+ reportView.getViewDescription();
	}

	// implement TimelineContentItem:
	public String getItemKey() {
		// The key uses only the view id, so two creation events for the same view share a key,
		// while getItemId still tells them apart by event id.
		return getClass().getName() + "|" + reportView.getViewId();
	}

	public Integer getSourceIpPerson() {
		return event.getIpSource();
	}

	@Override
	public boolean isDraft() {
		// The item is a draft only when the status code is exactly "DRAFT"; a null status counts
		// as not a draft.
		return "DRAFT".equals(reportView.getViewStatusCode());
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
		// The translation is looked up by the view's publish UUID, and the stored view description
		// is passed along with it.
		return TranslationCache.getInstance(li).getViewDescription(reportView.getPublishUUID(),
				reportView.getViewDescription());
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		// The session bean is passed to getTitle(LanguageInfo), so the single search keyword is
		// the translated title.
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.VIEWS, getTitle(sb));
	}

	@Override
	public String getItemId() {
		return "EVENT|" + event.getEventId();
	}
	
	/**
	 * The object type the item's view is sent as in the activity stream.
	 */
	protected String getObjectType() {
		return "view";
	}

	public ASBase asASObject(ASContext context) {
		ASObject.Builder builder = new ASObject.Builder()
				.setObjectType(getObjectType())
				.setId(getRvb().getViewId())
				.setUrl(getLinkUrl())
				.setDisplayName(getRvb().getViewDescription());
		ASObject object = builder.build();
		return object;
	}
	public ASActivity asASActivity(ASContext context) {
		ASBase actor = TimelineUtil.getActorForTimelineContentItem(context, this);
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
