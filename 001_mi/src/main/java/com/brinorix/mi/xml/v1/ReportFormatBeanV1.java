/*
 * Holds one report format setting as a serializable bean: seven private fields, all null at the
 * start, each read and written only through its own get/set pair with no checks.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;

/**
 * A report format setting in a version 1 export file.
 */
public class ReportFormatBeanV1 implements Serializable {

	private String description = null;
	private String entityCode = null;
	/**
	 * Null until set, so unboxing it to int without a check throws NullPointerException.
	 */
	private Integer entityId = null;
	private String formatCode = null;
	private String formatTypeCode = null;
	/**
	 * Kept as a string whatever the format type, so any numeric or other reading of it is left to
	 * the caller.
	 */
	private String formatValue = null;
	private Integer reportId = null;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEntityCode() {
		return entityCode;
	}

	public void setEntityCode(String entityCode) {
		this.entityCode = entityCode;
	}

	public Integer getEntityId() {
		return entityId;
	}

	public void setEntityId(Integer entityId) {
		this.entityId = entityId;
	}

	public String getFormatCode() {
		return formatCode;
	}

	public void setFormatCode(String formatCode) {
		this.formatCode = formatCode;
	}

	public String getFormatTypeCode() {
		return formatTypeCode;
	}

	public void setFormatTypeCode(String formatTypeCode) {
		this.formatTypeCode = formatTypeCode;
	}

	public String getFormatValue() {
		return formatValue;
	}

	public void setFormatValue(String formatValue) {
		this.formatValue = formatValue;
	}

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

}
