/*
 * Exposes a saved chart through ChartDefinitionModel by reading the ChartObject and the report on
 * each call, with getChartFields building new field models every time. Field problems are held
 * apart: the list stays empty until setupFieldProblems runs, so a caller must run it before
 * getFieldProblems to see any. The check picks pivot or plain field definitions by the report's
 * data output code, counts the chart's fields per axis code, and records a location and message
 * for each required place left empty or place over its limit.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.ChartFieldDefinition;
import com.brinorix.mi.charting.ChartFieldDefinitions;
import com.brinorix.mi.data.ChartAnalyticFieldBean;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The definition of a saved chart of a report, read from the chart and its fields.
 */
public class ChartDefinitionModelChartImpl implements ChartDefinitionModel {

	private final ChartObject chartObject;
	private final ReportWrapperBean rwb;
	private final SessionBean sb;
	/**
	 * Starts empty, so getFieldProblems returns an empty list, not null, before any check has run.
	 */
	private List<Map<String, String>> fieldProblems = new ArrayList<Map<String, String>>();

	/**
	 * @param chartObject the chart
	 * @param rwb the report
	 * @param sb the current session
	 */
	public ChartDefinitionModelChartImpl(ChartObject chartObject, ReportWrapperBean rwb, SessionBean sb) {
		this.chartObject = chartObject;
		this.rwb = rwb;
		this.sb = sb;
	}

	@Override
	public Integer getChartId() {
		return chartObject.getChart().getChartId();
	}

	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public Integer getChartOrder() {
		return chartObject.getChart().getChartOrder();
	}

	@Override
	public String getChartType() {
		return chartObject.getChart().getChartType();
	}

	@Override
	public List<ChartFieldModel> getChartFields() {
		List<ChartFieldModel> fields = new ArrayList<ChartFieldModel>();
		// Fields come in the iteration order of the map the ChartObject returns, and a new list is
		// built on each call.
		for (ChartFieldBean cfb : chartObject.getAllChartFieldsIdMap().values()) {
			String trendType = null;
			String trendSubType = null;
			// An analytic is looked up only when the field has its UUID; its function type becomes
			// trendType and its trend type becomes trendSubType.
			ChartAnalyticFieldBean analytic = cfb.getChartAnalyticFieldUUID() == null ? null : chartObject.getAnalyticField(cfb.getChartAnalyticFieldUUID());
			if (analytic != null) {
				trendType = analytic.getFunctionType();
				trendSubType = analytic.getTrendType();
			}
			// With no field id no display name is looked up and the name stays null.
			String fieldName = cfb.getFieldId() == null ? null : rwb.getFieldDisplayName(cfb.getFieldId(), sb);
			fields.add(new ChartFieldModelSimpleImpl(cfb, fieldName, trendType, trendSubType));
		}
		return fields;
	}

	/**
	 * @return one entry per problem found by setupFieldProblems: location and message
	 */
	@Override
	public List<Map<String, String>> getFieldProblems() {
		return fieldProblems;
	}

	/**
	 * Checks the chart's fields against what its chart type needs: a required place with no field
	 * and a place with more fields than it takes are both problems.
	 */
	public void setupFieldProblems() {
		// A fresh list each run, so calling it twice does not double the problems, though a list
		// got earlier from getFieldProblems keeps its old entries.
		fieldProblems = new ArrayList<Map<String, String>>();
		boolean pivot = "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());
		ChartFieldDefinition[] definitions = pivot ? ChartFieldDefinitions.getPivotFieldDefinitions(getChartType())
				: ChartFieldDefinitions.getFieldDefinitions(getChartType());
		// A chart type with no definitions leaves the list empty, the same as having no problems.
		if (definitions == null) {
			return;
		}
		for (ChartFieldDefinition definition : definitions) {
			int count = 0;
			for (ChartFieldBean cfb : chartObject.getAllChartFieldsIdMap().values()) {
				// A field counts only when its location equals the axis code exactly; fields at
				// locations no definition names are never reported.
				if (definition.getAxisCode().equals(cfb.getLocation())) {
					count++;
				}
			}
			String label = UtilString.getResourceString(definition.getLabelKey());
			// Checked first, so an empty required place gets the required message only, never the
			// too-many one.
			if (definition.isRequired() && count == 0) {
				addProblem(definition.getAxisCode(), UtilString.getResourceString("mi.text.chart.field.required", new Object[] { label }));
			} else if (definition.getMaxFields() > 0 && count > definition.getMaxFields()) {
				// A maximum of 0 or less means no limit; with a maximum of 1 and two fields at the
				// place, count 2 > 1 gives one message naming the label and 1.
				addProblem(definition.getAxisCode(),
						UtilString.getResourceString("mi.text.chart.field.toomany", new Object[] { label, Integer.valueOf(definition.getMaxFields()) }));
			}
		}
	}

	private void addProblem(String location, String message) {
		// LinkedHashMap keeps location before message whenever the entry is iterated or written
		// out.
		Map<String, String> problem = new LinkedHashMap<String, String>();
		problem.put("location", location);
		problem.put("message", message);
		fieldProblems.add(problem);
	}
}
