/*
 * Holds one sub-query of an exported report: the id and name of its source, the id and description
 * of its view, its filters as ReportFilterExportBeanV4 entries, and data beans for its header,
 * field templates, fields and formats. It repeats part of the report bean's own members, but has
 * no name, id, charts or documents of its own. Every list starts empty and has both a getter and a
 * setter.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A sub-query of an exported report, with the source and view it uses and its filters.
 */
public class SubReportExportBeanV4 implements Serializable {

	private ArrayList<ReportFilterExportBeanV4> filterList = new ArrayList<ReportFilterExportBeanV4>();
	/**
	 * The int ids read as 0 when unset; the name and description beside them stay null until set.
	 */
	private int sourceId;
	private String sourceName = null;
	private String viewDescription = null;
	private int viewId;
	/**
	 * Starts null, unlike the lists, so callers must check it before use.
	 */
	private ReportHeaderBean reportHeader = null;
	private ArrayList<ReportFieldTemplateBean> fieldTemplates = new ArrayList<ReportFieldTemplateBean>();
	private ArrayList<ReportFieldBean> fields = new ArrayList<ReportFieldBean>();
	private ArrayList<ReportFormatBean> formats = new ArrayList<ReportFormatBean>();

	public ArrayList<ReportFilterExportBeanV4> getFilterList() {
		return filterList;
	}

	/**
	 * Replaces the list reference as given, including null, which getFilterList then returns.
	 */
	public void setFilterList(ArrayList<ReportFilterExportBeanV4> filterList) {
		this.filterList = filterList;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getViewDescription() {
		return viewDescription;
	}

	public void setViewDescription(String viewDescription) {
		this.viewDescription = viewDescription;
	}

	public int getViewId() {
		return viewId;
	}

	public void setViewId(int viewId) {
		this.viewId = viewId;
	}

	public ReportHeaderBean getReportHeader() {
		return reportHeader;
	}

	public void setReportHeader(ReportHeaderBean reportHeader) {
		this.reportHeader = reportHeader;
	}

	public ArrayList<ReportFieldTemplateBean> getFieldTemplates() {
		return fieldTemplates;
	}

	public void setFieldTemplates(ArrayList<ReportFieldTemplateBean> fieldTemplates) {
		this.fieldTemplates = fieldTemplates;
	}

	public ArrayList<ReportFieldBean> getFields() {
		return fields;
	}

	public void setFields(ArrayList<ReportFieldBean> fields) {
		this.fields = fields;
	}

	public ArrayList<ReportFormatBean> getFormats() {
		return formats;
	}

	public void setFormats(ArrayList<ReportFormatBean> formats) {
		this.formats = formats;
	}

}
