package com.zaldetra.bhd.smartreporting.services;

import com.brinorix.mi.web.service.ReportFilter;
import com.brinorix.mi.web.service.ReportServiceResponse;

/**
 * Report calls the tool makes against the report web service.
 */
public interface IReportService {

	/**
	 * Runs the report with the given filter values; returns normally only when the service reports
	 * success.
	 */
	void refreshReport(int reportId, String reportName, ReportFilter[] yFfilters) throws Exception;

	/**
	 * @return the report's schema (columns and prompt filters), or null when it cannot be read.
	 */
	ReportServiceResponse reportSchema(int reportId, String reportName);
}
