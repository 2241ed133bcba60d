package com.brinorix.mi.models.filter;

import java.io.Serializable;

/**
 * How a filter's values are formatted when shown: the formatter (converted data type) and its
 * number of decimal places, prefix and suffix. A new instance formats with no formatter.
 */
public class ReportFilterFormatterParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private String formatter = null;
	private Integer decimalPlaces = null;
	private String prefix = null;
	private String suffix = null;

	public ReportFilterFormatterParams() {
	}

	public ReportFilterFormatterParams(String formatter, Integer decimalPlaces, String prefix, String suffix) {
		this.formatter = formatter;
		this.decimalPlaces = decimalPlaces;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	public String getFormatter() {
		return formatter;
	}

	public Integer getDecimalPlaces() {
		return decimalPlaces;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}
}
