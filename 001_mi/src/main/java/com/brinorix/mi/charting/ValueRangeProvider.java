package com.brinorix.mi.charting;

import com.brinorix.report.result.ReportDataValue;

import java.math.BigDecimal;

/**
 * The lowest and highest value a colour range spreads over: either given, or taken from one
 * column of a report section (optionally only the rows whose group column holds a given value).
 */
public class ValueRangeProvider {
	private BigDecimal min;
	private BigDecimal max;

	public ValueRangeProvider(BigDecimal min, BigDecimal max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * The range of the numbers in the column of the rows; with a group column (not -1), only
	 * the rows whose value there reads as the group value count. Both ends are null when no
	 * number is found.
	 */
	public static ValueRangeProvider dataSetRangeProvider(int column, int groupColumn, ReportDataValue[][] data, String groupValue) {
		BigDecimal min = null;
		BigDecimal max = null;
		if (data != null) {
			for (ReportDataValue[] row : data) {
				if (row == null || column < 0 || column >= row.length || row[column] == null)
					continue;
				if (groupColumn >= 0) {
					Object group = row[groupColumn] == null ? null : row[groupColumn].getRawValue();
					if (group == null ? groupValue != null : !group.toString().equals(groupValue))
						continue;
				}
				BigDecimal value = GranularDatasetCreator.toDecimal(row[column].getRawValue());
				if (value == null)
					continue;
				if (min == null || value.compareTo(min) < 0)
					min = value;
				if (max == null || value.compareTo(max) > 0)
					max = value;
			}
		}
		return new ValueRangeProvider(min, max);
	}

	public BigDecimal getMin() {
		return min;
	}

	public BigDecimal getMax() {
		return max;
	}
}
