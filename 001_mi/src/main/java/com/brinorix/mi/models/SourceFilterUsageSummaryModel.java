package com.brinorix.mi.models;

import java.util.List;
import java.util.Map;

/**
 * The reports a source filter restricts, with the number of filtered fields in each, and the
 * views and fields involved.
 */
public interface SourceFilterUsageSummaryModel {

	public int getReportCount();

	public int getViewCount();

	public int getFieldCount();

	/**
	 * @return one entry per report: reportId, reportName and usageCount
	 */
	public List<Map<String, Object>> getReports();

	/**
	 * @return one entry per view: viewId and viewName
	 */
	public List<Map<String, Object>> getViews();

	/**
	 * @return one entry per field: fieldTemplateId, fieldName and viewId
	 */
	public List<Map<String, Object>> getFields();
}
