package com.brinorix.report.result;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * Calculates the total of a result column. Subclasses say which aggregation applies to each
 * column and how a calculated total is worked out. Cells may be plain values or ReportDataValue
 * cells; a total over cells is returned as a cell.
 */
public abstract class AggregationTotalCalculator {

	public enum AggregationType {
		NONE, SUM, AVERAGE, COUNT, COUNTDISTINCT, MIN, MAX, CALCULATED;
	}

	/** Aggregation used to total the given column. */
	public abstract AggregationType getAggregationType(int columnIndex);

	/** Total of a column whose aggregation is CALCULATED. */
	public abstract Object calculateCalculatedTotal(Object[][] values, int columnIndex);

	/**
	 * Totals one column over all rows.
	 * @return the total, null for NONE or when there are no values to total
	 */
	public Object calculateTotal(Object[][] values, int columnIndex) {
		AggregationType type = getAggregationType(columnIndex);
		if (type == null || type == AggregationType.NONE || values == null) {
			return null;
		}
		if (type == AggregationType.CALCULATED) {
			return calculateCalculatedTotal(values, columnIndex);
		}
		boolean cells = values.getClass().getComponentType().getComponentType() == ReportDataValue.class;
		SimpleValueMatcher matcher = new SimpleValueMatcher();

		if (type == AggregationType.MIN || type == AggregationType.MAX) {
			Object best = null;
			for (Object[] row : values) {
				Object v = row[columnIndex];
				if (raw(v) == null) {
					continue;
				}
				if (best == null || (type == AggregationType.MAX ? matcher.compare(v, best) > 0 : matcher.compare(v, best) < 0)) {
					best = v;
				}
			}
			return best;
		}

		if (type == AggregationType.COUNT) {
			int count = 0;
			for (Object[] row : values) {
				if (raw(row[columnIndex]) != null) {
					count++;
				}
			}
			return wrap(Integer.valueOf(count), cells);
		}

		if (type == AggregationType.COUNTDISTINCT) {
			Set<Object> distinct = new HashSet<Object>();
			for (Object[] row : values) {
				Object v = raw(row[columnIndex]);
				if (v != null) {
					distinct.add(v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v);
				}
			}
			return wrap(Integer.valueOf(distinct.size()), cells);
		}

		// SUM and AVERAGE work on numbers only; other values are left out.
		BigDecimal sum = BigDecimal.ZERO;
		int count = 0;
		for (Object[] row : values) {
			Object v = raw(row[columnIndex]);
			if (v instanceof Number) {
				sum = sum.add(new BigDecimal(v.toString()));
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		if (type == AggregationType.AVERAGE) {
			BigDecimal average = sum.divide(new BigDecimal(count), 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
			return wrap(average.scale() < 0 ? average.setScale(0) : average, cells);
		}
		return wrap(sum, cells);
	}

	private static Object raw(Object v) {
		return v instanceof ReportDataValue ? ((ReportDataValue) v).getRawValue() : v;
	}

	private static Object wrap(Object v, boolean cells) {
		return cells ? new ReportDataValue(v, v == null ? null : v.toString()) : v;
	}
}
