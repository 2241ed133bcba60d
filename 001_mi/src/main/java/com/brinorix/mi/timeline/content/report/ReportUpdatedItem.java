/*
 * Wraps one report-change event as a timeline item and keeps the editor's name for display. The
 * event supplies the timestamp and id, and the header supplies the title and report object. The
 * item is reported as an "update" activity.
 */
package com.brinorix.mi.timeline.content.report;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;

/**
 * Event item recording that a report was changed, with the name of the person who changed it.
 */
public class ReportUpdatedItem extends ReportEventItem {

	private String personFullName = null;

	public ReportUpdatedItem(ReportHeaderBean rhb, EventBean event, String fullName) {
		super(rhb, event);
		personFullName = fullName;
	}

	public String getPersonFullName() {
		return personFullName;
	}

	public String toString() {
		return "[" + getTimestamp() + "] Report updated: " + getRhb().getReportId() + ", " + getRhb().getReportName() + ", by " + personFullName;
	}

	// implement TimelineContentItem:
	public String getItemKey() {
		// Adding the event's source person to the report id means updates of report 42 by person 3
		// and by person 8 get separate keys. Repeated updates by one person share a single key.
		return getClass().getName() + "|" + getRhb().getReportId() + "|" + getEvent().getIpSource();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.REPORTS, getTitle(sb));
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
