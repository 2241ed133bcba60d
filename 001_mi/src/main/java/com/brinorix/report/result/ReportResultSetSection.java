package com.brinorix.report.result;

import java.io.Serializable;

/**
 * The rows of one section of a report result: the rows sharing the same values in the report's
 * section (BREAK) fields, or all rows when the report has no sections.
 */
public class ReportResultSetSection implements Serializable {

	private static final long serialVersionUID = 1L;

	private int index = 0;
	private int[] rowIndexes = null;
	private ReportDataValue[][] data = null;

	/**
	 * @param index position of the section in the result, -1 for the section of all rows
	 * @param rowIndexes positions of the section's rows in the raw data
	 * @param data the section's cells, one row per entry of rowIndexes
	 */
	public ReportResultSetSection(int index, int[] rowIndexes, ReportDataValue[][] data) {
		this.index = index;
		this.rowIndexes = rowIndexes;
		this.data = data;
	}



	public ReportDataValue[][] getData() {
		return data;
	}

}
