/*
 * Groups one data source bean with the collections exported alongside it. Every collection starts
 * empty rather than null, so a fresh bean can be filled through its getters straight away. The
 * getters return the live collections, and filterSchedules and filterTypes have no setters, so
 * they can only be filled in place.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A data source with its filter tasks, their schedules and SQL, filter types and access levels in a version 1 export file.
 */
public class SourceExportBeanV1 implements Serializable {

	private ArrayList<AccessExportBeanV1> accessList = new ArrayList<AccessExportBeanV1>();
	/**
	 * HashMap keeps no insertion order, so iterating filterSchedules or filterSql gives no defined
	 * order, and a repeated key replaces the earlier entry.
	 */
	private Map<Integer, TaskScheduleBeanV1> filterSchedules = new HashMap<Integer, TaskScheduleBeanV1>();
	private Map<Integer, String> filterSql = new HashMap<Integer, String>();
	private Map<String, String> filterTypes = new HashMap<String, String>();
	private ArrayList<ReportTaskBeanV1> filters = new ArrayList<ReportTaskBeanV1>();
	private ReportViewSourceBeanV1 rvsb = null;

	public ArrayList<AccessExportBeanV1> getAccessList() {
		return accessList;
	}

	public void setAccessList(ArrayList<AccessExportBeanV1> accessList) {
		this.accessList = accessList;
	}

	public Map<Integer, TaskScheduleBeanV1> getFilterSchedules() {
		return filterSchedules;
	}

	public Map<Integer, String> getFilterSql() {
		return filterSql;
	}

	public void setFilterSql(Map<Integer, String> filterSql) {
		this.filterSql = filterSql;
	}

	public Map<String, String> getFilterTypes() {
		return filterTypes;
	}

	public ArrayList<ReportTaskBeanV1> getFilters() {
		return filters;
	}

	public void setFilters(ArrayList<ReportTaskBeanV1> filters) {
		this.filters = filters;
	}

	public ReportViewSourceBeanV1 getRvsb() {
		return rvsb;
	}

	public void setRvsb(ReportViewSourceBeanV1 rvsb) {
		this.rvsb = rvsb;
	}

}
