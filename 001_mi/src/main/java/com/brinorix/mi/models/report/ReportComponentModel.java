package com.brinorix.mi.models.report;

/**
 * A model of one part of a report, such as its formatting.
 */
public interface ReportComponentModel {

	/**
	 * @return the report the part belongs to
	 */
	public Integer getReportId();
}
