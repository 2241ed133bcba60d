/*
 * Bundles one view bean with the relationships and field templates attached to it, plus an
 * optional SQL string. Filters are a list that keeps insertion order. Joins and field templates
 * are HashMaps keyed by Integer, where a repeated key replaces the earlier entry and the iteration
 * order is not defined.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An element (table or virtual table) of a view with its fields, joins and filters in a version 1 export file.
 */
public class ViewElementWrapperBeanV1 implements Serializable {

	private ArrayList<ReportViewRltshpBeanV1> filters = new ArrayList<ReportViewRltshpBeanV1>();
	private Map<Integer, ReportViewRltshpBeanV1> joins = new HashMap<Integer, ReportViewRltshpBeanV1>();
	private Map<Integer, ReportFieldTemplateBeanV1> reportFieldTemplates = new HashMap<Integer, ReportFieldTemplateBeanV1>();
	/**
	 * Unlike the collections, reportView starts null, so callers have to check it before reading
	 * view fields.
	 */
	private ReportViewBeanV1 reportView = null;
	/**
	 * Null until set; nothing here ties it to reportView's own SQLText.
	 */
	private String virtualTableSql = null;

	public ArrayList<ReportViewRltshpBeanV1> getFilters() {
		return filters;
	}

	public void setFilters(ArrayList<ReportViewRltshpBeanV1> filters) {
		this.filters = filters;
	}

	public Map<Integer, ReportViewRltshpBeanV1> getJoins() {
		return joins;
	}

	public void setJoins(Map<Integer, ReportViewRltshpBeanV1> joins) {
		this.joins = joins;
	}

	public Map<Integer, ReportFieldTemplateBeanV1> getReportFieldTemplates() {
		return reportFieldTemplates;
	}

	public void setReportFieldTemplates(Map<Integer, ReportFieldTemplateBeanV1> reportFieldTemplates) {
		this.reportFieldTemplates = reportFieldTemplates;
	}

	public ReportViewBeanV1 getReportView() {
		return reportView;
	}

	public void setReportView(ReportViewBeanV1 reportView) {
		this.reportView = reportView;
	}

	public String getVirtualTableSql() {
		return virtualTableSql;
	}

	public void setVirtualTableSql(String virtualTableSql) {
		this.virtualTableSql = virtualTableSql;
	}

}
