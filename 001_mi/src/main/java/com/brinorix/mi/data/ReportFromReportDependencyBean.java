package com.brinorix.mi.data;

import java.io.Serializable;

/**
 * A report-on-report dependency: the view ViewId is used by report ReportId (whose own view is
 * ReportViewId), and that report is itself the source of the view ReportOnReportViewId.
 */
public class ReportFromReportDependencyBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer viewId;
	private Integer reportViewId;
	private Integer reportId;
	private Integer reportOnReportViewId;
	private String accessFilterCode;

	public ReportFromReportDependencyBean() {
	}

	public ReportFromReportDependencyBean(Integer viewId, Integer reportViewId, Integer reportId, Integer reportOnReportViewId, String accessFilterCode) {
		this.viewId = viewId;
		this.reportViewId = reportViewId;
		this.reportId = reportId;
		this.reportOnReportViewId = reportOnReportViewId;
		this.accessFilterCode = accessFilterCode;
	}

	public Integer getViewId() {
		return viewId;
	}

	public Integer getReportId() {
		return reportId;
	}

	public Integer getReportOnReportViewId() {
		return reportOnReportViewId;
	}

}
