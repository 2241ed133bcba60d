/*
 * Wraps one report-run event as a timeline item with no extra data. The event gives the timestamp
 * and id, and the header gives the title, link and the object of the "view" activity.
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
 * Event item recording that the timeline subject ran a report.
 */
public class ReportViewedItem extends ReportEventItem {

	public ReportViewedItem(ReportHeaderBean rhb, EventBean event) {
		super(rhb, event);
	}

	public String toString() {
		return "[" + getTimestamp() + "] Report viewed: " + getRhb().getReportId() + ", " + getRhb().getReportName();
	}

	// implement TimelineContentItem:
	public String getItemKey() {
		// Only the class and report id form the key, so every view of report 42 shares one key,
		// whoever ran it. The separate event ids still appear in getItemId.
		return getClass().getName() + "|" + getRhb().getReportId();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.REPORTS, getTitle(sb));
	}

	public ASActivity asASActivity(ASContext context) {
		return new ASActivity.Builder()
				.setVerb("view")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
