package com.brinorix.mi.models.report;

import com.brinorix.mi.charting.trending.ChartTrendType;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.List;

/**
 * The trend series (average, forecast, trend line, accumulation) the chart builder offers for a
 * chart.
 */
public class TrendListModel {

	private final Integer chartId;
	private final String chartType;
	private final List<CustomValue<String>> trends = new ArrayList<CustomValue<String>>();

	/**
	 * @param rwb the report
	 * @param chartId the chart
	 */
	public TrendListModel(ReportWrapperBean rwb, int chartId) {
		this.chartId = Integer.valueOf(chartId);
		this.chartType = rwb.getChartType(this.chartId);
		for (ChartTrendType type : ChartTrendType.values()) {
			trends.add(new CustomValue<String>(type.name(), UtilString.getResourceString("mi.text.trend." + type.name().toLowerCase())));
		}
	}
}
