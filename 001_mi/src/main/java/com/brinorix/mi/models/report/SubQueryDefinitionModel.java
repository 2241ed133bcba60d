package com.brinorix.mi.models.report;

import java.util.List;

/**
 * A sub query of a report: another query whose results are combined with the report's, with its
 * own filters and source filters.
 */
public interface SubQueryDefinitionModel {

	/**
	 * @return the sub query's own report id
	 */
	public Integer getReportId();

	/**
	 * @return how the sub query is combined: UNION, UNIONALL, MINUS, INTERSECT, APPEND, APPENDLEFT
	 *         or APPENDINNER
	 */
	public String getSubQueryType();

	public String getName();

	public String getDescription();

	public List<ReportFieldModel> getFilters();

	public List<String> getSourceFilters();
}
