package com.brinorix.mi.olap;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The rows of an OLAP report, split into sections by break values. Each row holds one cell per
 * field id of getFieldIds(): an OlapMemberValue for a dimension, a value for a measure.
 */
public abstract class OlapReportResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract ArrayList<OlapReportResultDataSet> getDataSets();

	/**
	 * The ids of the break fields, in break order; null when there are none.
	 */
	public abstract Integer[] getBrkFieldIds();

	/**
	 * The field id of each column of the rows.
	 */
	public abstract Integer[] getFieldIds();

	/**
	 * The rows of one section as new arrays. With substituteNull, measure values are made plain
	 * numbers; with supressTrailingTotals, dimension members are replaced by their values.
	 */
	public abstract Object[][] getFlatDataSet(OlapReportResultDataSet dataSet, boolean substituteNull, boolean supressTrailingTotals);

	/**
	 * The rows of one section as new arrays, dimension members left as they are.
	 */
	public Object[][] getFlatDataSet(OlapReportResultDataSet dataSet, boolean substituteNull) {
		return getFlatDataSet(dataSet, substituteNull, false);
	}

	/**
	 * The rows of every section as new arrays, in section order, dimension members and measure
	 * values left as they are.
	 */
	public ArrayList<Object[][]> getFlatDataSets() {
		ArrayList<Object[][]> result = new ArrayList<Object[][]>();
		if (getDataSets() != null) {
			for (OlapReportResultDataSet dataSet : getDataSets()) {
				result.add(getFlatDataSet(dataSet, false));
			}
		}
		return result;
	}

	/**
	 * The value a dimension cell stands for: the member's converted value (a date or number
	 * read from its caption) when it has one, else its caption.
	 */
	protected Object convertDimensionValue(Object value) {
		if (value instanceof OlapMemberValue) {
			OlapMemberValue member = (OlapMemberValue) value;
			return member.getConvertedValue() != null ? member.getConvertedValue() : member.getCaption();
		}
		return value;
	}

	/**
	 * A measure cell as a plain number: numeric text and other numbers become BigDecimal, and a
	 * number that is not finite becomes null. Anything else is returned as it is.
	 */
	protected Object convertMetricValue(Object value) {
		if (value instanceof String)
			value = OlapUtil.getNumericValue(value);
		if (value instanceof BigDecimal)
			return value;
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return null;
			return new BigDecimal(value.toString());
		}
		if (value instanceof Number)
			return new BigDecimal(value.toString());
		return value;
	}
}
