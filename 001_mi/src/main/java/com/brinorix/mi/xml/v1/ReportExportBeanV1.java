/*
 * Serializable container for one exported report and all its parts, whose header import code reads
 * to find the report's source and view ids. In ImportUtilV1.initialiseOptions a null rhb leaves
 * the entry without a default source or view, and otherwise each id is matched against the other
 * entries of the same import. The lists and maps start empty rather than null.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A report with everything it is made of (header, fields, filters, formats, text, sub-queries, schedule, documents) in a version 1 export file.
 */
public class ReportExportBeanV1 implements Serializable {

	private ArrayList<ReportFieldTemplateBeanV1> calculatedFields = new ArrayList<ReportFieldTemplateBeanV1>();
	/**
	 * Document data is keyed by Integer with untyped values, so a reader must cast each value to
	 * the type it expects.
	 */
	private Map<Integer, Object> documentData = new HashMap<Integer, Object>();
	/**
	 * The embedded view is a whole ViewExportBeanV1 held inside the report, and the defaults in
	 * ImportUtilV1 use only the view id in rhb, never this field.
	 */
	private ViewExportBeanV1 embeddedView = null;
	private ArrayList<ReportFieldBeanV1> fields = new ArrayList<ReportFieldBeanV1>();
	private ArrayList<ReportFilterBeanV1> filters = new ArrayList<ReportFilterBeanV1>();
	private ArrayList<ReportFormatBeanV1> formats = new ArrayList<ReportFormatBeanV1>();
	private ArrayList<ReportAssociateBeanV1> relatedReports = new ArrayList<ReportAssociateBeanV1>();
	private ReportHeaderBeanV1 rhb = null;
	private TaskScheduleBeanV1 schedule = null;
	/**
	 * ReportAssociateBeanV1 does not override equals or hashCode, so keys match by object
	 * identity, and a lookup succeeds only with the same association instance that was put in.
	 */
	private Map<ReportAssociateBeanV1, ReportExportBeanV1> subQueries = new HashMap<ReportAssociateBeanV1, ReportExportBeanV1>();
	private ArrayList<ReportTextLayoutBeanV1> text = new ArrayList<ReportTextLayoutBeanV1>();

	public ArrayList<ReportFieldTemplateBeanV1> getCalculatedFields() {
		return calculatedFields;
	}

	public Map<Integer, Object> getDocumentData() {
		return documentData;
	}

	public ViewExportBeanV1 getEmbeddedView() {
		return embeddedView;
	}

	public void setEmbeddedView(ViewExportBeanV1 embeddedView) {
		this.embeddedView = embeddedView;
	}

	public ArrayList<ReportFieldBeanV1> getFields() {
		return fields;
	}

	public void setFields(ArrayList<ReportFieldBeanV1> fields) {
		this.fields = fields;
	}

	public ArrayList<ReportFilterBeanV1> getFilters() {
		return filters;
	}

	public void setFilters(ArrayList<ReportFilterBeanV1> filters) {
		this.filters = filters;
	}

	public ArrayList<ReportFormatBeanV1> getFormats() {
		return formats;
	}

	public void setFormats(ArrayList<ReportFormatBeanV1> formats) {
		this.formats = formats;
	}

	public ArrayList<ReportAssociateBeanV1> getRelatedReports() {
		return relatedReports;
	}

	public void setRelatedReports(ArrayList<ReportAssociateBeanV1> relatedReports) {
		this.relatedReports = relatedReports;
	}

	public ReportHeaderBeanV1 getRhb() {
		return rhb;
	}

	public void setRhb(ReportHeaderBeanV1 rhb) {
		this.rhb = rhb;
	}

	public TaskScheduleBeanV1 getSchedule() {
		return schedule;
	}

	public void setSchedule(TaskScheduleBeanV1 schedule) {
		this.schedule = schedule;
	}

	public Map<ReportAssociateBeanV1, ReportExportBeanV1> getSubQueries() {
		return subQueries;
	}

	public void setSubQueries(Map<ReportAssociateBeanV1, ReportExportBeanV1> subQueries) {
		this.subQueries = subQueries;
	}

	public ArrayList<ReportTextLayoutBeanV1> getText() {
		return text;
	}

	public void setText(ArrayList<ReportTextLayoutBeanV1> text) {
		this.text = text;
	}

}
