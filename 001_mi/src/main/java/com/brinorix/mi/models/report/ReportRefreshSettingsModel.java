package com.brinorix.mi.models.report;

/**
 * When a report's data is refreshed: AUTO on a schedule, MANUAL, or not at all, and the schedule of an AUTO refresh.
 */
public interface ReportRefreshSettingsModel {
	public String getRefreshType();

	public String getRefreshFrequency();

	public String getRefreshFrequencyCode();

	public Integer getRefreshFrequencyUnit();

	public String getRefreshDayOfWeek();

	public int getRefreshMinutes();

	public boolean isRefreshAdvanced();

	public String getRefreshTimeZone();

	public Integer getRefreshTimeHours();

	public Integer getRefreshTimeMinutes();
}
