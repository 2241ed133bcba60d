package com.brinorix.report.result;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares result values by their raw value. Cells (ReportDataValue) and plain values can be
 * mixed: a cell is compared through its raw value.
 */
public class SimpleValueMatcher implements Comparator<Object>, Serializable {

	private static final long serialVersionUID = 1L;

	public SimpleValueMatcher() {
	}

	/**
	 * @return true when both values are the same value (two nulls match)
	 */
	public boolean matches(Object a, Object b) {
		return compare(a, b) == 0;
	}

	public int compare(Object a, Object b) {
		return ReportDataValue.compareRaw(a, b);
	}
}
