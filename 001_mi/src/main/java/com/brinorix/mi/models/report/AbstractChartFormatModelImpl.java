package com.brinorix.mi.models.report;

import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * Format settings of a chart, read from the CHART formats stored for the chart.
 */
public abstract class AbstractChartFormatModelImpl {
	protected ReportWrapperBean rwb = null;
	protected Integer chartId = null;

	/**
	 * @param rwb the report
	 * @param chartId the chart
	 */
	protected AbstractChartFormatModelImpl(ReportWrapperBean rwb, Integer chartId) {
		this.rwb = rwb;
		this.chartId = chartId;
	}

	/**
	 * @return the stored value of the given CHART format of this chart, or null
	 */
	protected String format(String code) {
		ReportFormatBean bean = rwb.getReportFormat("CHART", null, code, null, chartId);
		return bean == null ? null : bean.getFormatCode();
	}

	public Integer getReportId() {
		return rwb.getReportId();
	}

	public Integer getChartId() {
		return chartId;
	}
}
