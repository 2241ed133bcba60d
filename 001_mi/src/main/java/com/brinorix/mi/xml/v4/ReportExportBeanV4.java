package com.brinorix.mi.xml.v4;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A report in a version 4 export file: the names of what it uses, its filters, sub-queries, embedded view and documents.
 */
public class ReportExportBeanV4 implements Serializable {

	private String actionFamilyCode = null;
	private String categoryDescription = null;
	private int categoryId;
	private ArrayList<DocumentExportBeanV4> docAttachments = new ArrayList<DocumentExportBeanV4>();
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
	private DocumentExportBeanV4 xmlDocument = null;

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

	public ArrayList<DocumentExportBeanV4> getDocAttachments() {
		return docAttachments;
	}

	public void setDocAttachments(ArrayList<DocumentExportBeanV4> docAttachments) {
		this.docAttachments = docAttachments;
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

	public ArrayList<SubReportExportBeanV4> getSubQueryList() {
		return subQueryList;
	}

	public void setSubQueryList(ArrayList<SubReportExportBeanV4> subQueryList) {
		this.subQueryList = subQueryList;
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

}
