/*
 * Holds a report header and a report broadcast as one subscription and returns both unchanged.
 * Unlike the other report items, it does not extend ReportTimelineItem and builds no title, link
 * or activity.
 */
package com.brinorix.mi.timeline.content.report;

import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.timeline.content.SubscriptionContentItem;

/**
 * Subscription of the subject to a report broadcast.
 */
public class ReportSubscriptionItem implements SubscriptionContentItem {

	private ReportHeaderBean reportHeader = null;
	private ReportBroadcastBean broadcast = null;

	public ReportSubscriptionItem(ReportHeaderBean rhb, ReportBroadcastBean rbb) {
		this.reportHeader = rhb;
		this.broadcast = rbb;
	}

	public ReportHeaderBean getRhb() {
		return reportHeader;
	}

	public ReportBroadcastBean getRbb() {
		return broadcast;
	}
}
