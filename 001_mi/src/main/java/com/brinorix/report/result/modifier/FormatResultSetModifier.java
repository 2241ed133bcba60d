package com.brinorix.report.result.modifier;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.report.ReportContext;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ReportResultSetSection;

import org.apache.log4j.Logger;

/**
 * Applies the report fields' formats to the raw values of a result, giving the text shown for
 * each cell.
 */
public class FormatResultSetModifier {

	private static final Logger logger = Logger.getLogger(FormatResultSetModifier.class);

	/** Render type of plain text output. */
	public static final int TEXT = 2;

	/**
	 * Formats the rows at the given positions of the raw data.
	 * @return one row of cells per position
	 */
	public static ReportDataValue[][] formatRows(ReportContext context, ReportResultSet resultSet, int[] rowIndexes) {
		Integer[] fieldIds = resultSet.getFieldIds();
		Object[][] raw = resultSet.getRawData();
		DataFormatter[] formatters = getFormatters(context, fieldIds);
		ReportDataValue[][] cells = new ReportDataValue[rowIndexes.length][];
		for (int r = 0; r < rowIndexes.length; r++) {
			Object[] row = raw[rowIndexes[r]];
			cells[r] = new ReportDataValue[fieldIds.length];
			for (int c = 0; c < fieldIds.length; c++) {
				Object value = c < row.length ? row[c] : null;
				cells[r][c] = new ReportDataValue(value, format(formatters[c], value));
			}
		}
		return cells;
	}

	/**
	 * Formats the cells of the report's current result again, e.g. after its formats changed.
	 */
	public static void formatResultSet(ReportContext context) {
		ReportWrapperBean report = context.getReport();
		ReportResultSet resultSet = report.getResultSet();
		if (resultSet == null) {
			return;
		}
		// Formatters are built from the formats, so the cached ones must go first.
		context.reportStateUpdated();
		DataFormatter[] formatters = getFormatters(context, resultSet.getFieldIds());
		reformat(resultSet.getSection(-1), formatters);
		for (ReportResultSetSection section : resultSet.getSections()) {
			reformat(section, formatters);
		}
	}

	private static void reformat(ReportResultSetSection section, DataFormatter[] formatters) {
		if (section == null || section.getData() == null) {
			return;
		}
		for (ReportDataValue[] row : section.getData()) {
			for (int c = 0; c < row.length && c < formatters.length; c++) {
				row[c].setFormattedValue(format(formatters[c], row[c].getRawValue()));
			}
		}
	}

	private static DataFormatter[] getFormatters(ReportContext context, Integer[] fieldIds) {
		DataFormatter[] formatters = new DataFormatter[fieldIds.length];
		ReportWrapperBean report = context.getReport();
		for (int c = 0; c < fieldIds.length; c++) {
			if (fieldIds[c] != null && report.getFields().containsKey(fieldIds[c])) {
				try {
					formatters[c] = context.getFormatter(fieldIds[c]);
				} catch (Exception e) {
					logger.warn("No formatter for field " + fieldIds[c] + ": " + e);
				}
			}
		}
		return formatters;
	}

	private static String format(DataFormatter formatter, Object value) {
		if (value == null) {
			return "";
		}
		if (formatter != null) {
			try {
				return formatter.formatValue(value, TEXT);
			} catch (Exception e) {
				logger.debug("Could not format " + value + ": " + e);
			}
		}
		return value.toString();
	}
}
