/*
 * Carries one report's full description. It covers identity, names and categories, authoring and
 * delivery settings, run-time figures, modification and publish details, the view and source it
 * draws on, and a BIRT data string. The class is a flat bean: every getter and setter passes its
 * value through unchanged. Nothing derives one field from another, so pairs such as viewId and
 * viewName agree only if whoever fills the object sets both.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * A report as exchanged by the administration web service.
 */
public class AdministrationReport implements Serializable {

	/**
	 * The ids and run times are boxed and may be null. usage and dashboardEnabled are primitives
	 * and read 0 and false until they are set.
	 */
	private Integer reportId;
	private String reportName;
	private String reportDescription;
	/**
	 * reportUUID is a plain string, not a java.util.UUID, so no format is checked.
	 */
	private String reportUUID;
	private String reportCategory;
	private String reportSubCategory;
	private String reportTemplate;
	private String authoringMode;
	private String dataOutput;
	private String deliveryMode;
	private String executionObject;
	private String chartTypeCode;
	private String roleCode;
	private boolean dashboardEnabled;
	/**
	 * Because both run times are Integer, null can stand apart from a run time of 0.
	 */
	private Integer averageRunTime;
	private Integer lastRunTime;
	/**
	 * usage is an int, so a report whose usage was never set reports 0, not null.
	 */
	private int usage;
	/**
	 * java.util.Date is mutable and is stored by reference. Changing the Date passed to the
	 * setter, or the one returned by the getter, also changes this report's value.
	 */
	private java.util.Date lastModifiedDate;
	/**
	 * lastModifierId and lastModifierName are set separately, and nothing ties the name to the id.
	 */
	private Integer lastModifierId;
	private String lastModifierName;
	private java.util.Date publishDate;
	/**
	 * The view and the source are each carried as an id plus a name, and the view also has a
	 * description. The values are copied in, not looked up.
	 */
	private Integer viewId;
	private String viewName;
	private String viewDescription;
	private Integer sourceId;
	private String sourceName;
	/**
	 * birtData is an opaque string here, and nothing in this class reads its contents.
	 */
	private String birtData;

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportDescription() {
		return reportDescription;
	}

	public void setReportDescription(String reportDescription) {
		this.reportDescription = reportDescription;
	}

	public String getReportUUID() {
		return reportUUID;
	}

	public void setReportUUID(String reportUUID) {
		this.reportUUID = reportUUID;
	}

	public String getReportCategory() {
		return reportCategory;
	}

	public void setReportCategory(String reportCategory) {
		this.reportCategory = reportCategory;
	}

	public String getReportSubCategory() {
		return reportSubCategory;
	}

	public void setReportSubCategory(String reportSubCategory) {
		this.reportSubCategory = reportSubCategory;
	}

	public String getReportTemplate() {
		return reportTemplate;
	}

	public void setReportTemplate(String reportTemplate) {
		this.reportTemplate = reportTemplate;
	}

	public String getAuthoringMode() {
		return authoringMode;
	}

	public void setAuthoringMode(String authoringMode) {
		this.authoringMode = authoringMode;
	}

	public String getDataOutput() {
		return dataOutput;
	}

	public void setDataOutput(String dataOutput) {
		this.dataOutput = dataOutput;
	}

	public String getDeliveryMode() {
		return deliveryMode;
	}

	public void setDeliveryMode(String deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	public String getExecutionObject() {
		return executionObject;
	}

	public void setExecutionObject(String executionObject) {
		this.executionObject = executionObject;
	}

	public String getChartTypeCode() {
		return chartTypeCode;
	}

	public void setChartTypeCode(String chartTypeCode) {
		this.chartTypeCode = chartTypeCode;
	}

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public boolean isDashboardEnabled() {
		return dashboardEnabled;
	}

	public void setDashboardEnabled(boolean dashboardEnabled) {
		this.dashboardEnabled = dashboardEnabled;
	}

	public Integer getAverageRunTime() {
		return averageRunTime;
	}

	public void setAverageRunTime(Integer averageRunTime) {
		this.averageRunTime = averageRunTime;
	}

	public Integer getLastRunTime() {
		return lastRunTime;
	}

	public void setLastRunTime(Integer lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	public java.util.Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(java.util.Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public Integer getLastModifierId() {
		return lastModifierId;
	}

	public void setLastModifierId(Integer lastModifierId) {
		this.lastModifierId = lastModifierId;
	}

	public String getLastModifierName() {
		return lastModifierName;
	}

	public void setLastModifierName(String lastModifierName) {
		this.lastModifierName = lastModifierName;
	}

	public java.util.Date getPublishDate() {
		return publishDate;
	}

	/**
	 * publishDate follows the same by-reference rule as lastModifiedDate.
	 */
	public void setPublishDate(java.util.Date publishDate) {
		this.publishDate = publishDate;
	}

	public Integer getViewId() {
		return viewId;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getViewDescription() {
		return viewDescription;
	}

	public void setViewDescription(String viewDescription) {
		this.viewDescription = viewDescription;
	}

	public Integer getSourceId() {
		return sourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getBirtData() {
		return birtData;
	}

	public void setBirtData(String birtData) {
		this.birtData = birtData;
	}

}
