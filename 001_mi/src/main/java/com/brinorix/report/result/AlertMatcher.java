package com.brinorix.report.result;

import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.report.ReportContext;

/**
 * Decides whether a result row matches the condition of a conditional format (alert) filter.
 */
public class AlertMatcher {

	/**
	 * @param context context of the report the row belongs to
	 * @param filter the alert's condition
	 * @param row the row's cells, used by conditions that compare against another column
	 * @param value the value tested (a cell or a raw value)
	 * @return true when the value meets the condition
	 */
	public static boolean filterLogicMatchesValue(ReportContext context, ReportFilterBean filter, ReportDataValue[] row, Object value) {
		if (filter == null) {
			return false;
		}
		if (value instanceof ReportDataValue) {
			value = ((ReportDataValue) value).getRawValue();
		}
		Object[] rawRow = null;
		if (row != null) {
			rawRow = new Object[row.length];
			for (int i = 0; i < row.length; i++) {
				rawRow[i] = row[i] == null ? null : row[i].getRawValue();
			}
		}
		if (value == null) {
			// Only the null tests can match a missing value.
			return "ISNULL".equals(filter.getColumnOperator()) || "ISEMPTYSTRING".equals(filter.getColumnOperator());
		}
		return filter.alertMatch(value, context == null ? null : context.getReport(), rawRow);
	}
}
