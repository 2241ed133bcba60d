package com.brinorix.mi.models.report;

/**
 * KPI settings of a report: the kind of KPI, its metric and target fields and the desired trend. A null value means the setting is not stored.
 */
public interface KpiFormatModel {
	public Integer getReportId();

	public String getKpitype();

	public String getMetricfield();

	public String getTargetfield();

	public String getTargettype();

	public String getDesiredtrend();
}
