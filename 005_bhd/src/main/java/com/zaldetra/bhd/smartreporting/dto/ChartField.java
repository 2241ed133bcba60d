/*
 * Holds one chart field as a plain mutable bean of seven string properties, each read and written
 * through its own getter and setter. equals, hashCode and toString all cover the same seven
 * fields, so two instances with equal values are equal and hash alike. Because every property is
 * mutable and feeds hashCode, changing one while the object sits in a hash-based collection leaves
 * it under its old hash. The chart generator's test reads all seven back through the getters to
 * describe each chart.
 */
package com.zaldetra.bhd.smartreporting.dto;

import java.util.Objects;

/**
 * A report field shown on a chart: its heading, data type, output location, field type, axis
 * location, description and column name (with the aggregation around both where it has one).
 */
public class ChartField {

	private String columnHeading;
	private String datatype;
	private String outputLocation;
	private String fieldType;
	/**
	 * toString prints this field under the label axisLocation, while the field, getter and setter
	 * keep the name axisLcation.
	 */
	private String axisLcation;
	private String shortDescription;
	private String columnName;

	public String getColumnHeading() {
		return columnHeading;
	}

	public void setColumnHeading(String columnHeading) {
		this.columnHeading = columnHeading;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getOutputLocation() {
		return outputLocation;
	}

	public void setOutputLocation(String outputLocation) {
		this.outputLocation = outputLocation;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getAxisLcation() {
		return axisLcation;
	}

	public void setAxisLcation(String axisLcation) {
		this.axisLcation = axisLcation;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ChartField)) {
			return false;
		}
		ChartField f = (ChartField) o;
		// Objects.equals treats two nulls as equal, so fields left unset still compare. The
		// instanceof check returns false for a null argument and accepts subclass instances.
		return Objects.equals(columnHeading, f.columnHeading) && Objects.equals(datatype, f.datatype) && Objects.equals(outputLocation, f.outputLocation)
				&& Objects.equals(fieldType, f.fieldType) && Objects.equals(axisLcation, f.axisLcation) && Objects.equals(shortDescription, f.shortDescription)
				&& Objects.equals(columnName, f.columnName);
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields equals compares, so equal objects always give the same
		// hash.
		return Objects.hash(columnHeading, datatype, outputLocation, fieldType, axisLcation, shortDescription, columnName);
	}

	@Override
	public String toString() {
		return "ChartField [columnHeading=" + columnHeading + ", datatype=" + datatype + ", outputLocation=" + outputLocation + ", fieldType=" + fieldType
				+ ", axisLocation=" + axisLcation + ", shortDescription=" + shortDescription + ", columnName=" + columnName + "]";
	}
}
