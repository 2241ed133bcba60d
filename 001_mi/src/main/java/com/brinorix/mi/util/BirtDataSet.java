package com.brinorix.mi.util;

import java.io.Serializable;

/**
 * The result of running a report design: the report document the engine wrote, and the query of
 * the design's first data set.
 */
public class BirtDataSet implements DataSet, Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] reportDocData;
	private final String sql;

	/**
	 * @param reportDocData the report document
	 * @param sql           the query of the first data set of the design ("" when it has none)
	 */
	public BirtDataSet(byte[] reportDocData, String sql) {
		this.reportDocData = reportDocData;
		this.sql = sql;
	}

	/**
	 * The report document the engine wrote.
	 */
	public byte[] getReportDocData() {
		return reportDocData;
	}

	/**
	 * The query of the first data set of the design.
	 */
	public String getSql() {
		return sql;
	}
}
