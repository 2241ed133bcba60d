package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportFieldBean;

import java.io.Serializable;

/**
 * A report field that brushing on a chart can pass to a linked report as a filter, with the
 * filter operator to use for it.
 */
public class BrushingFilterArgument implements Serializable {
	private static final long serialVersionUID = 1L;

	private ReportFieldBean field;
	private String fieldOperator;

	public BrushingFilterArgument(ReportFieldBean field, String fieldOperator) {
		this.field = field;
		this.fieldOperator = fieldOperator;
	}

	public ReportFieldBean getField() {
		return field;
	}

	/**
	 * The operator of the filter the brushed values go into, such as INLIST or BETWEEN.
	 */
	public String getFieldOperator() {
		return fieldOperator;
	}
}
