package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.TimeUnit;
import com.brinorix.util.UtilString;

/**
 * The time unit ("aggregation") selector of a time series chart: the units its dates can be
 * grouped by and the one the user has chosen. The selector is offered when the chart's
 * UNITSELECTION format is YES and the chart has a date, date-time or time field on its axis.
 */
public class ReportAggregationSelectionViewModel {

	private final ReportWrapperBean report;
	private final Integer chartId;
	private final List<TimeUnit> selectionOptions;

	/**
	 * @param report the report
	 * @param chartId the chart
	 */
	public ReportAggregationSelectionViewModel(ReportWrapperBean report, int chartId) {
		this(report, Integer.valueOf(chartId), null);
	}

	/**
	 * @param report the report
	 * @param chartId the chart, null for the default chart
	 * @param selectedUnits the units to offer, null or empty for every unit suiting the chart's
	 *        time field
	 */
	public ReportAggregationSelectionViewModel(ReportWrapperBean report, Integer chartId, List<TimeUnit> selectedUnits) {
		this.report = report;
		this.chartId = chartId == null ? report.getDefaultChartId() : chartId;
		this.selectionOptions = buildOptions(selectedUnits);
	}

	private List<TimeUnit> buildOptions(List<TimeUnit> selectedUnits) {
		List<TimeUnit> result = new ArrayList<TimeUnit>();
		String dataType = getTimeFieldDataType();
		if (dataType == null) {
			return result;
		}
		List<TimeUnit> suited;
		if ("TIME".equals(dataType)) {
			suited = TimeUnit.getTimeUnitsBetween(TimeUnit.SECOND.name(), TimeUnit.HOUR.name());
		} else if ("TIMESTAMP".equals(dataType) || "DATETIME".equals(dataType)) {
			suited = TimeUnit.getTimeUnitsBetween(TimeUnit.MINUTE.name(), TimeUnit.YEAR.name());
		} else {
			suited = TimeUnit.getTimeUnitsBetween(TimeUnit.DAY.name(), TimeUnit.YEAR.name());
		}
		for (TimeUnit unit : suited) {
			if (selectedUnits == null || selectedUnits.isEmpty() || selectedUnits.contains(unit)) {
				result.add(unit);
			}
		}
		return result;
	}

	/**
	 * @return the converted data type of the chart's time series field, or null without one
	 */
	private String getTimeFieldDataType() {
		ChartFieldBean timeField = ChartUtil.getTimeSeriesField(report, chartId);
		if (timeField == null) {
			return null;
		}
		ReportFieldBean field = report.getFields().get(timeField.getFieldId());
		return field == null ? null : field.getConvertedDataType();
	}

	public Integer getChartId() {
		return chartId;
	}

	public Integer getReportId() {
		return report.getReportId();
	}

	/**
	 * @return true when the chart offers a unit selection with at least one unit
	 */
	public boolean getReportHasAggregationSelection() {
		ReportFormatBean format = report.getReportFormat("CHART", null, "UNITSELECTION", null, chartId);
		return format != null && "YES".equals(format.getFormatCode()) && !selectionOptions.isEmpty();
	}

	/**
	 * @return the units offered, smallest first
	 */
	public List<TimeUnit> getSelectionOptions() {
		return selectionOptions;
	}

	/**
	 * @return the user's chosen unit when it is offered, else the chart's own granularity
	 */
	public String getSelectedKey() {
		String selected = report.getUserUnitSelection(chartId);
		if (isOption(selected)) {
			return selected;
		}
		return ChartUtil.getChartGranularity(report, chartId);
	}

	/**
	 * Stores the user's choice on the report. A unit that is not offered is ignored; null clears
	 * the choice, so the chart's own granularity applies again.
	 *
	 * @param selectedKey a unit code such as MONTH
	 */
	public void setSelectedKey(String selectedKey) {
		if (selectedKey == null || isOption(selectedKey)) {
			report.setUserUnitSelection(chartId, selectedKey);
		}
	}

	/**
	 * @return unit code to display name, in option order
	 */
	public Map<String, String> getSelectionValuesMap() {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (TimeUnit unit : selectionOptions) {
			result.put(unit.toString(), UtilString.getResourceString(unit.getKey()));
		}
		return result;
	}

	private boolean isOption(String key) {
		if (UtilString.isNullOrEmpty(key)) {
			return false;
		}
		for (TimeUnit unit : selectionOptions) {
			if (unit.toString().equals(key)) {
				return true;
			}
		}
		return false;
	}
}
