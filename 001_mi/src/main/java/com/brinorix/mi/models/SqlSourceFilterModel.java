package com.brinorix.mi.models;

/**
 * A source filter loaded by an SQL query run against a data source, on a schedule and optionally
 * whenever a user is created.
 */
public interface SqlSourceFilterModel extends SourceFilterModel {

	public String getSqlQuery();

	/**
	 * @return the data source the query runs against
	 */
	public Integer getSqlQuerySource();

	public boolean isRefreshOnUserCreationEnabled();

	public boolean isAutoUpdateEnabled();

	public FrequencyScheduleModel getAutoUpdateFrequencySchedule();
}
