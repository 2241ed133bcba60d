/*
 * Records that the subject created a report bookmark and publishes it as a "create" activity whose
 * actor TimelineUtil chooses and whose object is this instance's own activity stream object.
 */
package com.brinorix.mi.timeline.content.report;

import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;

/**
 * Item recording that the timeline subject bookmarked the report.
 */
public class ReportBookmarkCreatedItem extends ReportInstanceItem {

	public ReportBookmarkCreatedItem(ReportHeaderBean rhb, ReportInstanceBean rib) {
		super(rhb, rib);
	}

	/**
	 * Fixed type code this subclass supplies to ReportInstanceItem.
	 */
	protected String getInstanceTypeCode() {
		return "BOOKMARK";
	}

	public String toString() {
		// Shows the instance id and name followed by the report id.
		return "[" + getTimestamp() + "] Report bookmark created: " + getRib().getReportInstanceId() + ", " + getRib().getInstanceName() +
				" of report " + getRhb().getReportId();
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
