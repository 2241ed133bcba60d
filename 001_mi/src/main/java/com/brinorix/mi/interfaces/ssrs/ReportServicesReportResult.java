package com.brinorix.mi.interfaces.ssrs;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a report server returned for a report: its parameters, as filters.
 */
public class ReportServicesReportResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<ReportServicesReportFilter> filters = new ArrayList<ReportServicesReportFilter>();

	/** The parameters of the report, as filters. */
	public ArrayList<ReportServicesReportFilter> getFilters() { return filters; }
}
