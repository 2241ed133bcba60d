package com.brinorix.mi.models.report;

import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.ChartObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the chart builder shows of a chart after its definition changes: the chart, its type and
 * size, whether it can be drawn with the report's data, and how much data it has.
 */
public class ChartBuilderOutputModel {

	private final ReportWrapperBean rwb;
	private final Integer chartId;

	/**
	 * @param rwb the report
	 * @param chartId the chart
	 */
	public ChartBuilderOutputModel(ReportWrapperBean rwb, Integer chartId) {
		this.rwb = rwb;
		this.chartId = chartId;
	}

	private Integer size(String code) {
		ReportFormatBean format = rwb.getReportFormat("CHART", null, code, null, chartId);
		if (format == null || format.getFormatCode() == null) {
			return null;
		}
		try {
			return Integer.valueOf(format.getFormatCode().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return chartId, chartType, chartOrder, width, height, usable (whether the report's charts
	 *         can be drawn), dataAvailable and rowCount
	 * @throws ChartOutputException when the report has no such chart
	 */
	public JSONObject toJSON() throws JSONException, ChartOutputException {
		ChartObject chart = rwb.getChart(chartId);
		if (chart == null) {
			throw new ChartOutputException("Chart " + chartId + " not found on report " + rwb.getReportId());
		}
		JSONObject json = new JSONObject();
		json.put("chartId", chartId);
		json.put("reportId", rwb.getReportId());
		json.put("chartType", chart.getChart().getChartType());
		json.put("chartOrder", chart.getChart().getChartOrder());
		json.put("width", size("WIDTH"));
		json.put("height", size("HEIGHT"));
		json.put("usable", rwb.hasUsableChart());
		boolean dataAvailable = rwb.getResultSetDataSet() != null && rwb.getResultSetDataSet().getData() != null;
		json.put("dataAvailable", dataAvailable);
		json.put("rowCount", dataAvailable ? rwb.getResultSetDataSet().getData().length : 0);
		return json;
	}
}
