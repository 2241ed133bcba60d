package com.brinorix.mi.interfaces.birt;

/**
 * A parameter of a report design; the report shows it as a user prompt filter.
 */
public interface BirtReportParameter {

	/**
	 * The data types of parameters.
	 */
	public enum DataType {
		TEXT, INTEGER, DECIMAL, DATE, BOOLEAN
	}

	/**
	 * The name of the parameter in the design.
	 */
	public String getName();

	/**
	 * The name the parameter is shown under.
	 */
	public String getDisplayName();

	public DataType getDataType();

	/**
	 * The id of the parameter in its design (1, 2, ...), used as the id of its filter.
	 */
	public Integer getParameterId();
}
