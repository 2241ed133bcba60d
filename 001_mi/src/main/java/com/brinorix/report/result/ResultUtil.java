package com.brinorix.report.result;

import com.brinorix.mi.util.DataFormatter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helpers over result data (rows of plain values or of ReportDataValue cells).
 */
public class ResultUtil {

	private static final Logger logger = Logger.getLogger(ResultUtil.class);

	/**
	 * The distinct values of a list, in first-seen order or sorted.
	 * @param values values or cells
	 * @param matcher decides which values are the same
	 * @param sort true to sort the result with the matcher
	 * @return one entry per distinct value (the first one seen)
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getUniqueValues(List<?> values, SimpleValueMatcher matcher, boolean sort) {
		List<Object> unique = new ArrayList<Object>();
		if (values == null) {
			return (List<T>) unique;
		}
		for (Object value : values) {
			boolean found = false;
			for (Object seen : unique) {
				if (matcher.matches(seen, value)) {
					found = true;
					break;
				}
			}
			if (!found) {
				unique.add(value);
			}
		}
		if (sort) {
			Collections.sort(unique, matcher);
		}
		return (List<T>) unique;
	}

	/**
	 * The distinct values of one column.
	 */
	public static List<Object> getUniqueValues(Object[][] data, int columnIndex, SimpleValueMatcher matcher, boolean sort) {
		List<Object> column = new ArrayList<Object>();
		if (data != null) {
			for (Object[] row : data) {
				column.add(row[columnIndex]);
			}
		}
		return getUniqueValues(column, matcher, sort);
	}

	/**
	 * The rows whose value in the given column matches the given value. The result is an array of
	 * the same type as the data, so cell data stays cell data.
	 */
	public static Object[][] filterData(Object[][] data, int columnIndex, Object value, SimpleValueMatcher matcher) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] row : data) {
			if (matcher.matches(row[columnIndex], value)) {
				rows.add(row);
			}
		}
		Object[][] result = (Object[][]) Array.newInstance(data.getClass().getComponentType(), rows.size());
		for (int i = 0; i < result.length; i++) {
			result[i] = rows.get(i);
		}
		return result;
	}

	/**
	 * Totals one column of some or all rows.
	 * @param data the rows
	 * @param rowIndexes the rows to total, null for all
	 * @param columnIndex column to total
	 * @param calculator decides the aggregation
	 * @param formatter formats a total given as a cell, null to use the value's own text
	 * @return the total, null when there is nothing to total
	 */
	public static Object calculateTotal(Object[][] data, int[] rowIndexes, int columnIndex, AggregationTotalCalculator calculator, DataFormatter formatter) {
		if (data == null) {
			return null;
		}
		Object[][] rows = data;
		if (rowIndexes != null) {
			rows = (Object[][]) Array.newInstance(data.getClass().getComponentType(), rowIndexes.length);
			for (int i = 0; i < rowIndexes.length; i++) {
				rows[i] = data[rowIndexes[i]];
			}
		}
		Object total = calculator.calculateTotal(rows, columnIndex);
		if (formatter != null && total instanceof ReportDataValue) {
			ReportDataValue cell = (ReportDataValue) total;
			try {
				cell.setFormattedValue(formatter.formatValue(cell.getRawValue(), 2));
			} catch (Exception e) {
				logger.debug("Could not format total " + cell.getRawValue() + ": " + e);
			}
		}
		return total;
	}
}
