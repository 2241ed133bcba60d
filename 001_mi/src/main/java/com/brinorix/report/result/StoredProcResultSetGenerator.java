/*
 * Runs the stored procedure behind a report's view on the report's source connection and turns
 * what it returns into a report result. The connection comes from
 * StandardResultSetGenerator.openSource, and the call text and its parameter values come from
 * MIReportGeneratorProcess. Each value is bound by its parameter's type. The procedure's first
 * result set is read up to the row limit and handed to InMemoryQuery, which applies the report's
 * filters and aggregations. The output is stored on the report as its data set and returned. Any
 * failure is recorded on the report as an SQL error and gives null.
 */
package com.brinorix.report.result;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.util.ResultSetDataSet;
import com.brinorix.report.ReportContext;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs the stored procedure behind a report's view with the parameter values of the run, then
 * filters and aggregates the rows it returns as the report asks.
 */
public class StoredProcResultSetGenerator {

	private static final Logger logger = Logger.getLogger(StoredProcResultSetGenerator.class);

	/**
	 * Filled during generateResultSet, one entry per procedure parameter; the LinkedHashMap keeps
	 * the parameters in binding order.
	 */
	private Map<String, ReportViewRltshpBean> storedProcFilters = new LinkedHashMap<String, ReportViewRltshpBean>();

	public StoredProcResultSetGenerator() {
	}

	/**
	 * @return the procedure parameters of the last run with the values they were called with,
	 *         keyed by parameter name
	 */
	public Map<String, ReportViewRltshpBean> getStoredProcFilters() {
		return storedProcFilters;
	}

	public ReportResultSet generateResultSet(ReportContext context) throws Exception {
		ReportWrapperBean report = context.getReport();
		DBAction action = null;
		DBAction sourceAction = null;
		CallableStatement cs = null;
		ResultSet rs = null;
		String sql = null;
		try {
			action = new DBAction();
			sourceAction = StandardResultSetGenerator.openSource(context, action);
			if (sourceAction == null) {
				report.setRunError(ReportWrapperBean.RunError.RUN_CONNECTIONERROR);
				return null;
			}

			// Parameters are read over the application connection, while the call itself runs on
			// the source connection.
			List<ReportViewRltshpBean> parameters = MIReportGeneratorProcess.getProcedureParameters(action, report);
			ArrayList<String> values = new ArrayList<String>();
			// generateSqlProcedure fills values, and the loop below pairs values.get(i) with
			// parameters.get(i), so both lists must list the parameters in the same order; a
			// shorter values list throws and ends as an SQL error.
			sql = MIReportGeneratorProcess.generateSqlProcedure(report, action, sourceAction, values, null);
			report.setLastSQLQuery(sql);

			cs = sourceAction.prepareCall(sql);
			for (int i = 0; i < parameters.size(); i++) {
				ReportViewRltshpBean parameter = parameters.get(i);
				storedProcFilters.put(parameter.getParentColumnName(), parameter);
				// JDBC parameter positions start at 1, hence i + 1.
				bind(cs, i + 1, parameter.getRelationshipTypeCode(), values.get(i));
			}
			cs.execute();
			// Null when the procedure yields no result set first, and then the result has no
			// columns and no rows.
			rs = cs.getResultSet();

			List<String> columns = new ArrayList<String>();
			List<Object[]> rows = new ArrayList<Object[]>();
			if (rs != null) {
				ResultSetMetaData meta = rs.getMetaData();
				for (int c = 1; c <= meta.getColumnCount(); c++) {
					// Labels, not underlying names, become the column names InMemoryQuery uses to
					// find each field's values.
					columns.add(meta.getColumnLabel(c));
				}
				int limit = StandardResultSetGenerator.getRowLimit(report);
				// next() is called before the limit check, so with a limit of 100 the cursor moves
				// to row 101 but the row is never read.
				while (rs.next() && (limit == 0 || rows.size() < limit)) {
					Object[] row = new Object[columns.size()];
					for (int c = 0; c < row.length; c++) {
						// readValue copies LOB contents into memory, so the rows stay usable after
						// the finally block closes the result set.
						row[c] = StandardResultSetGenerator.readValue(rs.getObject(c + 1));
					}
					rows.add(row);
				}
			}

			List<ReportFieldBean> fields = MIReportGeneratorProcess.getQueryFields(report);
			Object[][] data = new InMemoryQuery(report, fields).run(columns, rows);
			Integer[] fieldIds = new Integer[fields.size()];
			String[] labels = new String[fields.size()];
			for (int f = 0; f < fieldIds.length; f++) {
				fieldIds[f] = fields.get(f).getFieldId();
				// Headings come from the field itself, not from ReportChartComponent.heading as in
				// StandardResultSetGenerator.
				labels[f] = fields.get(f).getColumnHeading();
			}
			report.setDataSet(new ResultSetDataSet(data, labels, fieldIds, sql));
			String filterText = StandardResultSetGenerator.buildFilterText(context);
			report.setLastQueryFilterString(filterText);
			return new ReportResultSet(fieldIds, labels, data, sql, filterText);
		} catch (Exception e) {
			logger.error("Error running stored procedure report: " + e + "\n" + sql, e);
			report.setRunError(ReportWrapperBean.RunError.RUN_SQLERROR);
			report.setLastException(e);
			return null;
		} finally {
			// Statement resources are closed before the connections, and in their own try, so a
			// close failure still lets both connections be disconnected.
			try {
				if (rs != null) {
					rs.close();
				}
				if (cs != null) {
					cs.close();
				}
			} catch (Exception e) {
				logger.debug(e);
			}
			try {
				// sourceAction was opened from action, so it is disconnected first.
				if (sourceAction != null) {
					sourceAction.disconnect();
				}
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: " + e, e);
			}
		}
	}

	/**
	 * Binds a parameter value by the parameter's type (PARAMETER_INTEGER, PARAMETER_NUMERIC,
	 * PARAMETER_DATE, PARAMETER_TIMESTAMP, PARAMETER_BOOLEAN or text).
	 */
	private static void bind(CallableStatement cs, int index, String type, String value) throws Exception {
		// Null or empty input binds SQL NULL whatever the parameter type.
		if (value == null || value.length() == 0) {
			cs.setObject(index, null);
		} else if ("PARAMETER_INTEGER".equals(type)) {
			// A value that is not a number throws here, and generateResultSet records that as an
			// SQL error.
			cs.setInt(index, Integer.parseInt(value.trim()));
		} else if ("PARAMETER_NUMERIC".equals(type)) {
			cs.setBigDecimal(index, new BigDecimal(value.trim()));
		} else if ("PARAMETER_DATE".equals(type)) {
			cs.setDate(index, UtilString.dateValueOf(value.trim()));
		} else if ("PARAMETER_TIMESTAMP".equals(type)) {
			cs.setTimestamp(index, UtilString.timestampValueOf(value.trim()));
		} else if ("PARAMETER_BOOLEAN".equals(type)) {
			// Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" binds
			// false.
			cs.setBoolean(index, Boolean.parseBoolean(value.trim()));
		} else {
			// Text is bound untrimmed, unlike the typed cases above.
			cs.setString(index, value);
		}
	}
}
