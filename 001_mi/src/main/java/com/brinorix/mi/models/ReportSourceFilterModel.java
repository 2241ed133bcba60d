package com.brinorix.mi.models;

/**
 * A source filter loaded by running a report, optionally on a schedule.
 */
public interface ReportSourceFilterModel extends SourceFilterModel {

	public Integer getReportId();

	public boolean isAutoUpdateEnabled();

	public FrequencyScheduleModel getAutoUpdateFrequencySchedule();
}
