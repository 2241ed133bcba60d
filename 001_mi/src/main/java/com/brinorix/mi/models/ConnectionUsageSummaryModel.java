package com.brinorix.mi.models;

import java.io.Serializable;

/**
 * How much content uses a data source: its views and the reports written on them.
 */
public class ConnectionUsageSummaryModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private int viewCount = 0;
	private int reportCount = 0;

	public ConnectionUsageSummaryModel() {
	}

	public ConnectionUsageSummaryModel(int viewCount, int reportCount) {
		this.viewCount = viewCount;
		this.reportCount = reportCount;
	}

	public int getViewCount() {
		return viewCount;
	}

	public int getReportCount() {
		return reportCount;
	}

	public boolean isInUse() {
		return viewCount > 0 || reportCount > 0;
	}
}
