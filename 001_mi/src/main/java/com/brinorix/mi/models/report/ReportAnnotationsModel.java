package com.brinorix.mi.models.report;

import java.util.List;
import java.util.Map;

/**
 * The annotations of a report and whether they are shown on its charts.
 */
public interface ReportAnnotationsModel {

	public Integer getReportId();

	/**
	 * @return one entry per annotation: key, textId, text, authorId and authorName
	 */
	public List<Map<String, Object>> getAnnotations();

	public boolean isShowChartAnnotations();
}
