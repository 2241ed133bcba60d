package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * KPI settings of a report: the kind of KPI, its metric and target fields and the desired trend. Values are read from the report's KPI formats.
 */
public class KpiFormatModelImpl implements KpiFormatModel {
	private ReportWrapperBean rwb = null;

	/**
	 * @param rwb the report
	 * @param sb the current session
	 */
	public KpiFormatModelImpl(ReportWrapperBean rwb, SessionBean sb) {
		this.rwb = rwb;
	}

	private String format(String code) {
		String value = rwb.getMappedFormat("KPI||" + code);
		return value == null || value.length() == 0 ? null : value;
	}

	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public String getKpitype() {
		return format("KPITYPE");
	}

	@Override
	public String getMetricfield() {
		return format("METRICFIELD");
	}

	@Override
	public String getTargetfield() {
		return format("TARGETFIELD");
	}

	@Override
	public String getTargettype() {
		return format("TARGETTYPE");
	}

	@Override
	public String getDesiredtrend() {
		return format("DESIREDTREND");
	}
}
