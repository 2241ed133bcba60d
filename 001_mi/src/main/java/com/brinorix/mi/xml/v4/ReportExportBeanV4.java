/*
 * Gathers everything one exported report needs into a single serializable object. It holds
 * identifying values (id, name, description, publish UUID) and the category, subcategory, source
 * and view the report belongs to, each by both id and text. It also holds nested export beans for
 * filters, sub-queries, an embedded view and documents, and raw data beans for the header, fields,
 * field templates, formats, charts and chart fields, text layouts, associates, field parameters
 * and converters. Every list starts empty and every object reference starts null, so a new
 * instance can be filled by appending to the lists its getters return.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.mi.data.ChartBean;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportTextLayoutBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A report in a version 4 export file: the names of what it uses, its filters, sub-queries, embedded view and documents,
 * and the rows it is imported from (header, fields, calculated fields, formats, charts, texts, links).
 */
public class ReportExportBeanV4 implements Serializable {

	private String actionFamilyCode = null;
	private String categoryDescription = null;
	/**
	 * The int ids here (id, category, subcategory, source, view) read as 0 when never set. Each
	 * one sits next to a name or description, so a reader gets both the number and the text.
	 */
	private int categoryId;
	/**
	 * Like subQueryList, viewFieldTemplates, textLayouts and associates, this list has a getter
	 * but no setter, so callers add to the returned list in place instead of replacing it.
	 */
	private ArrayList<DocumentExportBeanV4> docAttachments = new ArrayList<DocumentExportBeanV4>();
	/**
	 * Starts null and stays null unless a caller sets an embedded view; the view is held whole as
	 * a ViewExportBeanV4.
	 */
	private ViewExportBeanV4 embeddedView = null;
	private ArrayList<ReportFilterExportBeanV4> filterList = new ArrayList<ReportFilterExportBeanV4>();
	private int id;
	private String publishUUID = null;
	private String reportDescription = null;
	private String reportName = null;
	private int sourceId;
	private String sourceName = null;
	private String subCategoryDescription = null;
	private int subCategoryId;
	private ArrayList<SubReportExportBeanV4> subQueryList = new ArrayList<SubReportExportBeanV4>();
	private String viewDescription = null;
	private int viewId;
	/**
	 * A single document kept apart from the docAttachments list; it starts null.
	 */
	private DocumentExportBeanV4 xmlDocument = null;
	private ReportHeaderBean reportHeader = null;
	/**
	 * Two separate template lists: fieldTemplates can be replaced through its setter, while
	 * viewFieldTemplates can only be filled through its getter.
	 */
	private ArrayList<ReportFieldTemplateBean> fieldTemplates = new ArrayList<ReportFieldTemplateBean>();
	private ArrayList<ReportFieldTemplateBean> viewFieldTemplates = new ArrayList<ReportFieldTemplateBean>();
	private ArrayList<ReportFieldBean> fields = new ArrayList<ReportFieldBean>();
	private ArrayList<ReportFormatBean> formats = new ArrayList<ReportFormatBean>();
	private ArrayList<ChartBean> charts = new ArrayList<ChartBean>();
	private ArrayList<ChartFieldBean> chartFields = new ArrayList<ChartFieldBean>();
	private ArrayList<ReportTextLayoutBean> textLayouts = new ArrayList<ReportTextLayoutBean>();
	private ArrayList<ReportAssociateBean> associates = new ArrayList<ReportAssociateBean>();
	private ArrayList<ReportFieldParameterBean> fieldParameters = new ArrayList<ReportFieldParameterBean>();
	private ArrayList<ReportFieldConverterBean> fieldConverters = new ArrayList<ReportFieldConverterBean>();

	public String getActionFamilyCode() {
		return actionFamilyCode;
	}

	public void setActionFamilyCode(String actionFamilyCode) {
		this.actionFamilyCode = actionFamilyCode;
	}

	public String getCategoryDescription() {
		return categoryDescription;
	}

	public void setCategoryDescription(String categoryDescription) {
		this.categoryDescription = categoryDescription;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Returns the live list, not a copy, so additions made by the caller change this bean.
	 */
	public ArrayList<DocumentExportBeanV4> getDocAttachments() {
		return docAttachments;
	}

	public ViewExportBeanV4 getEmbeddedView() {
		return embeddedView;
	}

	public void setEmbeddedView(ViewExportBeanV4 embeddedView) {
		this.embeddedView = embeddedView;
	}

	public ArrayList<ReportFilterExportBeanV4> getFilterList() {
		return filterList;
	}

	/**
	 * Replaces the list reference as given; passing null makes getFilterList return null, because
	 * the getter does not recreate the list.
	 */
	public void setFilterList(ArrayList<ReportFilterExportBeanV4> filterList) {
		this.filterList = filterList;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPublishUUID() {
		return publishUUID;
	}

	public void setPublishUUID(String publishUUID) {
		this.publishUUID = publishUUID;
	}

	public String getReportDescription() {
		return reportDescription;
	}

	public void setReportDescription(String reportDescription) {
		this.reportDescription = reportDescription;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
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

	public String getSubCategoryDescription() {
		return subCategoryDescription;
	}

	public void setSubCategoryDescription(String subCategoryDescription) {
		this.subCategoryDescription = subCategoryDescription;
	}

	public int getSubCategoryId() {
		return subCategoryId;
	}

	public void setSubCategoryId(int subCategoryId) {
		this.subCategoryId = subCategoryId;
	}

	/**
	 * No setter exists, so sub-queries reach this bean only by being appended to this live list.
	 */
	public ArrayList<SubReportExportBeanV4> getSubQueryList() {
		return subQueryList;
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

	public DocumentExportBeanV4 getXmlDocument() {
		return xmlDocument;
	}

	public void setXmlDocument(DocumentExportBeanV4 xmlDocument) {
		this.xmlDocument = xmlDocument;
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

	/**
	 * Reachable only through this getter; callers append view field templates to the returned
	 * list.
	 */
	public ArrayList<ReportFieldTemplateBean> getViewFieldTemplates() {
		return viewFieldTemplates;
	}

	public ArrayList<ReportFieldBean> getFields() {
		return fields;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes through its own reference
	 * show up here too.
	 */
	public void setFields(ArrayList<ReportFieldBean> fields) {
		this.fields = fields;
	}

	public ArrayList<ReportFormatBean> getFormats() {
		return formats;
	}

	public void setFormats(ArrayList<ReportFormatBean> formats) {
		this.formats = formats;
	}

	public ArrayList<ChartBean> getCharts() {
		return charts;
	}

	public void setCharts(ArrayList<ChartBean> charts) {
		this.charts = charts;
	}

	public ArrayList<ChartFieldBean> getChartFields() {
		return chartFields;
	}

	public void setChartFields(ArrayList<ChartFieldBean> chartFields) {
		this.chartFields = chartFields;
	}

	/**
	 * No setter; text layouts are added by appending to the returned list.
	 */
	public ArrayList<ReportTextLayoutBean> getTextLayouts() {
		return textLayouts;
	}

	/**
	 * No setter; associate rows are added by appending to the returned list.
	 */
	public ArrayList<ReportAssociateBean> getAssociates() {
		return associates;
	}

	public ArrayList<ReportFieldParameterBean> getFieldParameters() {
		return fieldParameters;
	}

	public void setFieldParameters(ArrayList<ReportFieldParameterBean> fieldParameters) {
		this.fieldParameters = fieldParameters;
	}

	public ArrayList<ReportFieldConverterBean> getFieldConverters() {
		return fieldConverters;
	}

	public void setFieldConverters(ArrayList<ReportFieldConverterBean> fieldConverters) {
		this.fieldConverters = fieldConverters;
	}

}
