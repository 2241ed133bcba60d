package com.brinorix.mi.charting.datasetgenerator;

import com.brinorix.report.ReportContext;
import com.brinorix.report.result.ReportDataValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the rows of a report section again by fewer columns (such as a chart's X and animation
 * fields): rows with equal values in the grouping columns become one row, whose value columns
 * hold the sum of the group's numbers. Groups keep the order in which they first appear, and
 * every row keeps the column layout of the section; columns that are neither grouped nor summed
 * keep the value of the group's first row.
 */
public class DataReaggregator {

	public static ReportDataValue[][] reaggregate(ReportDataValue[][] rows, List<Integer> groupColumns, List<Integer> valueColumns,
			ReportContext context) {
		if (rows == null)
			return new ReportDataValue[0][];
		Map<List<Object>, ReportDataValue[]> groups = new LinkedHashMap<List<Object>, ReportDataValue[]>();
		Map<List<Object>, BigDecimal[]> sums = new LinkedHashMap<List<Object>, BigDecimal[]>();
		for (ReportDataValue[] row : rows) {
			if (row == null)
				continue;
			List<Object> key = new ArrayList<Object>();
			for (Integer column : groupColumns)
				key.add(column != null && column.intValue() >= 0 && row[column.intValue()] != null ? row[column.intValue()].getRawValue() : null);
			BigDecimal[] sum = sums.get(key);
			if (sum == null) {
				groups.put(key, row.clone());
				sum = new BigDecimal[valueColumns.size()];
				sums.put(key, sum);
			}
			for (int v = 0; v < valueColumns.size(); v++) {
				Integer column = valueColumns.get(v);
				if (column == null || column.intValue() < 0 || row[column.intValue()] == null)
					continue;
				BigDecimal value = toDecimal(row[column.intValue()].getRawValue());
				if (value != null)
					sum[v] = sum[v] == null ? value : sum[v].add(value);
			}
		}

		ReportDataValue[][] result = new ReportDataValue[groups.size()][];
		int i = 0;
		for (Map.Entry<List<Object>, ReportDataValue[]> e : groups.entrySet()) {
			ReportDataValue[] row = e.getValue();
			BigDecimal[] sum = sums.get(e.getKey());
			for (int v = 0; v < valueColumns.size(); v++) {
				Integer column = valueColumns.get(v);
				if (column == null || column.intValue() < 0)
					continue;
				row[column.intValue()] = new ReportDataValue(sum[v], sum[v] == null ? "" : sum[v].toPlainString());
			}
			result[i++] = row;
		}
		return result;
	}

	private static BigDecimal toDecimal(Object value) {
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return null;
			return new BigDecimal(value.toString());
		}
		return null;
	}
}
