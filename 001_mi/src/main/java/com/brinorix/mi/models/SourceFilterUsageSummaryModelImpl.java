/*
 * Builds a usage summary for a source filter by copying report usage counts, views and field
 * templates into three lists of string-keyed maps. newInstance is the only caller of the private
 * constructor and fills the lists once; the counts and getters then read those same lists.
 */
package com.brinorix.mi.models;

import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.util.ReportDefinitionCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Usage of a source filter computed from the reports it restricts and the views and fields that
 * carry it.
 */
public class SourceFilterUsageSummaryModelImpl implements SourceFilterUsageSummaryModel {
	private static final Logger log = Logger.getLogger(SourceFilterUsageSummaryModelImpl.class.getName());

	/**
	 * Each list holds one map per entry of the matching newInstance argument, in that argument's
	 * iteration order, so two entries in report2Usage give a getReportCount() of 2.
	 */
	private List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> views = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();

	private SourceFilterUsageSummaryModelImpl() {
	}

	/**
	 * @param report2Usage number of filtered fields keyed by report id
	 * @param fieldTemplates the filtered fields keyed by field template id
	 * @param views the views of those fields keyed by view id
	 * @return the summary
	 */
	public static SourceFilterUsageSummaryModel newInstance(Map<Integer, Integer> report2Usage, Map<Integer, ReportFieldTemplateBean> fieldTemplates,
			Map<Integer, ReportViewBean> views) {
		// Each argument must be non-null because each is iterated; an empty map just leaves its
		// list empty and its count zero.
		SourceFilterUsageSummaryModelImpl model = new SourceFilterUsageSummaryModelImpl();
		for (Map.Entry<Integer, Integer> entry : report2Usage.entrySet()) {
			Map<String, Object> report = new HashMap<String, Object>();
			report.put("reportId", entry.getKey());
			report.put("usageCount", entry.getValue());
			// Any exception in the name lookup, including a missing definition or header, is
			// logged and the entry is still added, only without a reportName key.
			try {
				report.put("reportName", ReportDefinitionCache.getInstance().getReportDefinition(entry.getKey()).getReportHeader().getReportName());
			} catch (Exception e) {
				log.warn("Could not load report " + entry.getKey() + ": " + e);
			}
			model.reports.add(report);
		}
		// The ids written come from the beans themselves; the map keys are not read.
		for (ReportViewBean view : views.values()) {
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("viewId", view.getViewId());
			entry.put("viewName", view.getViewName());
			model.views.add(entry);
		}
		for (ReportFieldTemplateBean field : fieldTemplates.values()) {
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("fieldTemplateId", field.getFieldTemplateId());
			entry.put("fieldName", field.getShortDescription());
			entry.put("viewId", field.getViewId());
			model.fields.add(entry);
		}
		return model;
	}

	@Override
	public int getReportCount() {
		return reports.size();
	}

	@Override
	public int getViewCount() {
		return views.size();
	}

	@Override
	public int getFieldCount() {
		return fields.size();
	}

	/**
	 * These getters return the model's own lists, so a caller that adds or removes entries also
	 * changes the counts.
	 */
	@Override
	public List<Map<String, Object>> getReports() {
		return reports;
	}

	@Override
	public List<Map<String, Object>> getViews() {
		return views;
	}

	@Override
	public List<Map<String, Object>> getFields() {
		return fields;
	}
}
