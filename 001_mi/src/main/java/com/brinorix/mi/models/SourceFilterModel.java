package com.brinorix.mi.models;

import java.util.List;

/**
 * An access (source) filter of a data source: how its values are loaded, the values loaded and
 * the content it affects.
 */
public interface SourceFilterModel {

	/**
	 * @return the filter's task id, or null or 0 for a new filter
	 */
	public Integer getId();

	public String getFilterName();

	/**
	 * @return MANUAL, REPORT, SCHEDULE (SQL) or UPLOAD (CSV)
	 */
	public String getLoadType();

	public String getRefreshType();

	public List<SourceFilterRecordModel> getRecords();

	public SourceFilterUsageSummaryModel getUsageSummary();
}
