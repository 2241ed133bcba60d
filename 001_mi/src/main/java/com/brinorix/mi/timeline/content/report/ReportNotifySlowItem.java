package com.brinorix.mi.timeline.content.report;

import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;

/**
 * Item recording that a report that ran too long for the subject to wait for was delivered to
 * the subject's inbox as a snapshot (an INBOXDELIVERYSNAPSHOT instance).
 */
public class ReportNotifySlowItem extends ReportInstanceItem {

	public ReportNotifySlowItem(ReportHeaderBean rhb, ReportInstanceBean rib) {
		super(rhb, rib);
	}

	protected String getInstanceTypeCode() {
		return "SNAPSHOT";
	}

	public String toString() {
		return "[" + getTimestamp() + "] Slow report delivered: " + getRib().getReportInstanceId() + " of report " +
				getRhb().getReportId();
	}

	public ASActivity asASActivity(ASContext context) {
		return new ASActivity.Builder()
				.setVerb("deliver")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
