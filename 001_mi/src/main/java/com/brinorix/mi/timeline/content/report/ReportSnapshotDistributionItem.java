package com.brinorix.mi.timeline.content.report;

import com.brinorix.data.EventBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;

/**
 * Event item recording that a report snapshot was distributed. It opens the snapshot rather than the report.
 */
public class ReportSnapshotDistributionItem extends ReportBookmarkDistributionItem {

	public ReportSnapshotDistributionItem(ReportHeaderBean rhb, ReportInstanceBean rib, EventBean event, TextEntityBean teb,
			String fullName) {
		super(rhb, rib, event, teb, fullName);
	}

	@Override
	protected String getInstanceType() {
		return "SNAPSHOT";
	}
}
