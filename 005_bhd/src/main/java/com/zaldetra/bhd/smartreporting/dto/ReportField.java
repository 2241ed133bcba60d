package com.zaldetra.bhd.smartreporting.dto;

/**
 * A field of a report: its display name, its column name, its aggregation function (for a plain
 * field "" when it has none, for a calculated field null) and, for a calculated field, its formula
 * (null for a plain field).
 */
public class ReportField {

	private Integer fieldId;
	private Integer fieldTemplateId;
	private String colDispName;
	private String columnName;
	private String aggregationFunction;
	private String calFieldFormula;

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}

	public Integer getFieldTemplateId() {
		return fieldTemplateId;
	}

	public void setFieldTemplateId(Integer fieldTemplateId) {
		this.fieldTemplateId = fieldTemplateId;
	}

	public String getColDispName() {
		return colDispName;
	}

	public void setColDispName(String colDispName) {
		this.colDispName = colDispName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getAggregationFunction() {
		return aggregationFunction;
	}

	public void setAggregationFunction(String aggregationFunction) {
		this.aggregationFunction = aggregationFunction;
	}

	public String getCalFieldFormula() {
		return calFieldFormula;
	}

	public void setCalFieldFormula(String calFieldFormula) {
		this.calFieldFormula = calFieldFormula;
	}

	@Override
	public String toString() {
		return "ReportField [fieldId=" + fieldId + ", colDispName=" + colDispName + ", columnName=" + columnName + ", aggregationFunction="
				+ aggregationFunction + ", calFieldFormula=" + calFieldFormula + "]";
	}
}
