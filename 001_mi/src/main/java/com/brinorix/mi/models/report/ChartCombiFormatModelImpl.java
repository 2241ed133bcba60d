package com.brinorix.mi.models.report;

import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of one part of a combination chart, read from the CHART formats stored for the chart.
 */
public class ChartCombiFormatModelImpl implements ChartCombiFormatModel {
	private ReportWrapperBean rwb = null;
	private Integer chartId = null;
	private int combinationChartId = 0;

	/**
	 * @param rwb the report
	 * @param combinationChartId the part of the combination chart, from 1; 0 for none
	 * @param chartId the combination chart
	 */
	public ChartCombiFormatModelImpl(ReportWrapperBean rwb, int combinationChartId, Integer chartId) {
		this.rwb = rwb;
		this.combinationChartId = combinationChartId;
		this.chartId = chartId;
	}

	/**
	 * Part 1 uses the format code itself, later parts add their number: MULTICHARTTYPE,
	 * MULTICHARTTYPE2, MULTICHARTTYPE3 and so on.
	 */
	private static String code(String code, int part) {
		return part <= 1 ? code : code + part;
	}

	private String format(String code, int part) {
		if (part <= 0) {
			return null;
		}
		ReportFormatBean bean = rwb.getReportFormat("CHART", null, code(code, part), null, chartId);
		return bean == null ? null : bean.getFormatCode();
	}

	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public Integer getChartId() {
		return chartId;
	}

	@Override
	public Integer getCombinationChartId() {
		return Integer.valueOf(combinationChartId);
	}

	/**
	 * @return the parts of the combination chart with their chart types, up to the first part with
	 *         no type stored
	 */
	@Override
	public List<CustomValue<Integer>> getCombinationCharts() {
		List<CustomValue<Integer>> parts = new ArrayList<CustomValue<Integer>>();
		int part = 1;
		String type = format("MULTICHARTTYPE", part);
		while (type != null) {
			parts.add(new CustomValue<Integer>(Integer.valueOf(part), type));
			part++;
			type = format("MULTICHARTTYPE", part);
		}
		return parts;
	}

	@Override
	public String getMultichartType() {
		return format("MULTICHARTTYPE", combinationChartId);
	}

	@Override
	public String getSerieschart() {
		return format("SERIESCHART", combinationChartId);
	}

	@Override
	public String getSeriessecondaryaxis() {
		return format("SERIESSECONDARYAXIS", combinationChartId);
	}

	@Override
	public String getMultichartTypeOrientation() {
		return format("MULTICHARTTYPEORIENTATION", combinationChartId);
	}
}
