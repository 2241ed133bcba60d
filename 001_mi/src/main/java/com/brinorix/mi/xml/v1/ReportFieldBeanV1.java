/*
 * Holds one report field as a plain serializable bean. Each private field is reached only through
 * its own get/set pair, and no method touches another field or checks a value. All fields except
 * alerts start as null, which means not set. alerts starts as an empty list so that a new bean can
 * be filled by adding to it.
 */
package com.brinorix.mi.xml.v1;

import com.brinorix.mi.data.ReportAlertBean;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A report field in a version 1 export file.
 */
public class ReportFieldBeanV1 implements Serializable {

	/**
	 * Each instance creates its own list. Default serialization writes every element, so any alert
	 * placed here must itself be serializable when the bean is written.
	 */
	private ArrayList<ReportAlertBean> alerts = new ArrayList<ReportAlertBean>();
	private Integer breakOrder = null;
	/**
	 * This field and hideFlag may be null, and unboxing a null in a boolean test throws
	 * NullPointerException.
	 */
	private Boolean clientViewFlag = null;
	private String columnHeading = null;
	private String columnName = null;
	/**
	 * Compare this and the other Integer fields with equals, because == matches boxed values
	 * reliably only in the small cached range.
	 */
	private Integer fieldId = null;
	private String fieldTypeCode = null;
	private String groupFunctionCode = null;
	private Boolean hideFlag = null;
	private Integer maxDrillLevel = null;
	private String outputLocationCode = null;
	private String rankCode = null;
	private Integer reportId = null;
	private Integer sortOrder = null;
	private String trendCode = null;

	/**
	 * Returns the stored list, not a copy, so changes made through it change this bean. After
	 * setAlerts(null) it returns null.
	 */
	public ArrayList<ReportAlertBean> getAlerts() {
		return alerts;
	}

	public void setAlerts(ArrayList<ReportAlertBean> alerts) {
		this.alerts = alerts;
	}

	public Integer getBreakOrder() {
		return breakOrder;
	}

	public void setBreakOrder(Integer breakOrder) {
		this.breakOrder = breakOrder;
	}

	public Boolean getClientViewFlag() {
		return clientViewFlag;
	}

	public void setClientViewFlag(Boolean clientViewFlag) {
		this.clientViewFlag = clientViewFlag;
	}

	public String getColumnHeading() {
		return columnHeading;
	}

	public void setColumnHeading(String columnHeading) {
		this.columnHeading = columnHeading;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldTypeCode() {
		return fieldTypeCode;
	}

	public void setFieldTypeCode(String fieldTypeCode) {
		this.fieldTypeCode = fieldTypeCode;
	}

	public String getGroupFunctionCode() {
		return groupFunctionCode;
	}

	public void setGroupFunctionCode(String groupFunctionCode) {
		this.groupFunctionCode = groupFunctionCode;
	}

	public Boolean getHideFlag() {
		return hideFlag;
	}

	public void setHideFlag(Boolean hideFlag) {
		this.hideFlag = hideFlag;
	}

	public Integer getMaxDrillLevel() {
		return maxDrillLevel;
	}

	public void setMaxDrillLevel(Integer maxDrillLevel) {
		this.maxDrillLevel = maxDrillLevel;
	}

	public String getOutputLocationCode() {
		return outputLocationCode;
	}

	public void setOutputLocationCode(String outputLocationCode) {
		this.outputLocationCode = outputLocationCode;
	}

	public String getRankCode() {
		return rankCode;
	}

	public void setRankCode(String rankCode) {
		this.rankCode = rankCode;
	}

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getTrendCode() {
		return trendCode;
	}

	public void setTrendCode(String trendCode) {
		this.trendCode = trendCode;
	}

}
