package com.brinorix.mi.timeline.content.report;

import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;

/**
 * Item recording that the timeline subject notified another person of a draft report. The name is
 * that of the person notified.
 */
public class ReportUserNotifyDraftItem extends ReportNotifyDraftItem {

	public ReportUserNotifyDraftItem(ReportHeaderBean rhb, PersonFavouriteBean pfb, String fullName, boolean reportFromStore,
			ReportGroupBean rgb) {
		super(rhb, pfb, fullName, reportFromStore, rgb);
	}
}
