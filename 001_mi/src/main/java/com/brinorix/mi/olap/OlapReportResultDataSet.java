package com.brinorix.mi.olap;

import java.io.Serializable;
import java.util.List;

/**
 * One section of an OLAP report result: its rows, and the break values shared by every row of
 * the section (null when the report has no break fields).
 */
public class OlapReportResultDataSet implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object[][] data;
	private List<Object> breakValues;

	public OlapReportResultDataSet(Object[][] data, List<Object> breakValues) {
		this.data = data;
		this.breakValues = breakValues;
	}

	public Object[][] getData() {
		return data;
	}

	public List<Object> getBreakValues() {
		return breakValues;
	}
}
