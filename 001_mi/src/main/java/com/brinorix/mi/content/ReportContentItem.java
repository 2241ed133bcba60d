package com.brinorix.mi.content;

import com.brinorix.mi.data.ReportHeaderBean;

/**
 * A content item for a report.
 */
public interface ReportContentItem
		extends ContentItem
{
	public ReportHeaderBean getRhb();

	/**
	 * True if the report has related (linked) reports.
	 */
	public boolean isLinked();

	public boolean hasBroadcasts();
}
