/*
 * Pairs a report header with the subject's favourite bean so a COMMENTSUBSCRIBE subscription can
 * travel as a content item; both are stored as given and returned by plain getters.
 */
package com.brinorix.mi.timeline.content.report;

import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.timeline.content.SubscriptionContentItem;

/**
 * Subscription of the subject to the comments on a report (a COMMENTSUBSCRIBE favourite).
 */
public class ReportCommentSubscriptionItem implements SubscriptionContentItem {

	private ReportHeaderBean reportHeader = null;
	/**
	 * The favourite that makes up the subscription; nothing here checks it against the report.
	 */
	private PersonFavouriteBean favourite = null;

	public ReportCommentSubscriptionItem(ReportHeaderBean rhb, PersonFavouriteBean pfb) {
		this.reportHeader = rhb;
		this.favourite = pfb;
	}

	public ReportHeaderBean getRhb() {
		return reportHeader;
	}

	public PersonFavouriteBean getPfb() {
		return favourite;
	}
}
