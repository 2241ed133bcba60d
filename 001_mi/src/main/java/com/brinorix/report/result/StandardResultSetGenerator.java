package com.brinorix.report.result;

import com.brinorix.data.EntityBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.DummyDataSetProcess;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.ReportRunner.RunMode;
import com.brinorix.mi.process.SQLGenerator;
import com.brinorix.mi.util.CacheDataSet;
import com.brinorix.mi.util.DataSet;
import com.brinorix.mi.util.DummyDataSet;
import com.brinorix.mi.util.ResultSetDataSet;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.report.ReportContext;
import com.brinorix.report.component.ReportChartComponent;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;

import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs the SQL of an ordinary (view based) report against its source and returns the rows as a
 * result. The SQL comes from SQLGenerator, which also checks the prompt and access filters; an
 * edit run on dummy data skips the source altogether.
 */
public class StandardResultSetGenerator {

	private static final Logger logger = Logger.getLogger(StandardResultSetGenerator.class);

	public StandardResultSetGenerator() {
	}

	private CacheDataSet cachedData;

	/**
	 * @param cachedData data that an earlier run kept, served instead of running the SQL when that
	 *            run's SQL is this run's; null to run the SQL
	 */
	public void setCachedData(CacheDataSet cachedData) {
		this.cachedData = cachedData;
	}

	/**
	 * Generates and runs the report's SQL on a connection to the report's source.
	 * @return the result, null when the run failed (the report's run error says why)
	 */
	public ReportResultSet generateResultSet(ReportContext context) throws Exception {
		return generateResultSet(context, null);
	}

	/**
	 * Generates and runs the report's SQL.
	 * @param sourceAction connection to run the SQL on (a report based on another report brings
	 *            its own), null to connect to the report's source
	 */
	public ReportResultSet generateResultSet(ReportContext context, DBAction sourceAction) throws Exception {
		ReportWrapperBean report = context.getReport();

		if (context.getReportRunMode() == RunMode.EditReportDummyData) {
			DataSet existing = report.getDataSet();
			if (existing instanceof ResultSetDataSet) {
				ResultSetDataSet data = (ResultSetDataSet) existing;
				return new ReportResultSet(data.getFieldIds(), data.getColumnLabels(), data.getData(), report.getLastSQLQuery(), buildFilterText(context));
			}
			DummyDataSet dummy = DummyDataSetProcess.createDummyDataset(report);
			report.setDataSet(dummy);
			if (dummy instanceof ResultSetDataSet) {
				ResultSetDataSet data = (ResultSetDataSet) dummy;
				return new ReportResultSet(data.getFieldIds(), data.getColumnLabels(), data.getData(), null, buildFilterText(context));
			}
			return null;
		}

		SQLGenerator generator = new SQLGenerator(report, context.getIpRequestor(), context.getRequestorTypeCode(), context.getIpPrimaryOrg(),
				context.getIpClientOrg(), context.getRemoteHost(), context.getReportRunMode());
		generator.setCreateInstance(context.isCreateInstance());
		generator.setCreateXMLDocument(context.isCreateXMLDocument());
		generator.setForceRefresh(context.isForceRefresh());
		generator.setDisableSourceFilters(context.isDisableSourceFilters());
		String sql = generator.generateSQL(report);
		if (sql == null) {
			if (report.getRunError() == ReportWrapperBean.RunError.RUN_NOERROR) {
				report.setRunError(ReportWrapperBean.RunError.RUN_SQLERROR);
			}
			return null;
		}
		report.setLastSQLQuery(sql);

		List<ReportFieldBean> queryFields = MIReportGeneratorProcess.getQueryFields(report);
		Integer[] fieldIds = new Integer[queryFields.size()];
		String[] labels = new String[queryFields.size()];
		for (int i = 0; i < fieldIds.length; i++) {
			fieldIds[i] = queryFields.get(i).getFieldId();
			labels[i] = ReportChartComponent.heading(report, fieldIds[i]);
		}
		if (cachedData != null && cachedData.getOriginal() instanceof ResultSetDataSet && sql.equals(((ResultSetDataSet) cachedData.getOriginal()).getSql())) {
			report.setDataSet(cachedData);
			String filterText = buildFilterText(context);
			report.setLastQueryFilterString(filterText);
			return new ReportResultSet(fieldIds, labels, ((ResultSetDataSet) cachedData.getOriginal()).getData(), sql, filterText);
		}

		boolean ownAction = (sourceAction == null);
		DBAction action = null;
		try {
			if (ownAction) {
				action = new DBAction();
				sourceAction = openSource(context, action);
				if (sourceAction == null) {
					report.setRunError(ReportWrapperBean.RunError.RUN_CONNECTIONERROR);
					return null;
				}
			}
			Object[][] rows = runQuery(sourceAction, sql, fieldIds.length, getRowLimit(report));
			report.setDataSet(new ResultSetDataSet(rows, labels, fieldIds, sql));
			String filterText = buildFilterText(context);
			report.setLastQueryFilterString(filterText);
			return new ReportResultSet(fieldIds, labels, rows, sql, filterText);
		} catch (Exception e) {
			logger.error("Error running report SQL: " + e + "\n" + sql, e);
			report.setRunError(ReportWrapperBean.RunError.RUN_SQLERROR);
			report.setLastException(e);
			return null;
		} finally {
			if (ownAction) {
				try {
					if (sourceAction != null) {
						sourceAction.disconnect();
					}
				} catch (Exception e) {
					logger.error("Error: " + e, e);
				}
				try {
					if (action != null) {
						action.disconnect();
					}
				} catch (Exception e) {
					logger.error("Error: " + e, e);
				}
			}
		}
	}

	/**
	 * Opens a connection to the source the report reads from: the cached copy of its view when
	 * there is one, and the client organisation's own source when the run is for a client.
	 */
	static DBAction openSource(ReportContext context, DBAction action) {
		ReportWrapperBean report = context.getReport();
		ReportHeaderBean header = report.getReportHeader();
		Integer sourceId = header.getSourceId();
		try {
			if (report.getReportView() != null && ViewCache.getInstance().isViewCached(action, report.getReportView().getViewId())) {
				ReportViewBean cached = ViewCache.getInstance().getCachedView(action, report.getReportView().getViewId());
				if (cached != null) {
					sourceId = cached.getSourceId();
				}
			}
			if (context.getIpPrimaryOrg() != null && !context.getIpPrimaryOrg().equals(context.getIpClientOrg())) {
				ReportViewSourceBean client = MIReportGeneratorProcess.getClientSource(context.getIpClientOrg(), sourceId, action);
				if (client != null) {
					sourceId = client.getSourceId();
				}
			}
			boolean background = context.getReportRunMode() == RunMode.Broadcast || context.getReportRunMode() == RunMode.Background;
			return new DBAction(action, sourceId, "Report run for report " + header.getReportId(), background, context.getDbContext());
		} catch (Exception e) {
			logger.error("Could not connect to source " + sourceId + ": " + e, e);
			return null;
		}
	}

	/**
	 * Largest number of rows read for the report: the report's own limit, capped by its source's.
	 * @return the limit, 0 for none
	 */
	static int getRowLimit(ReportWrapperBean report) {
		int limit = 0;
		Integer reportLimit = report.getReportHeader().getMaxRowReturnedCount();
		if (reportLimit != null && reportLimit.intValue() > 0) {
			limit = reportLimit.intValue();
		}
		if (report.getSource() != null && report.getSource().getMaxRowCount() != null && report.getSource().getMaxRowCount().intValue() > 0) {
			int sourceLimit = report.getSource().getMaxRowCount().intValue();
			if (limit == 0 || sourceLimit < limit) {
				limit = sourceLimit;
			}
		}
		return limit;
	}

	/**
	 * Runs a query and reads its rows.
	 * @param columns number of columns to read from each row
	 * @param rowLimit largest number of rows read, 0 for all
	 */
	static Object[][] runQuery(DBAction sourceAction, String sql, int columns, int rowLimit) throws Exception {
		ResultSet rs = null;
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			sourceAction.setStmtString(sql);
			rs = sourceAction.doSelect();
			int available = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				if (rowLimit > 0 && rows.size() >= rowLimit) {
					break;
				}
				Object[] row = new Object[columns];
				for (int c = 0; c < columns && c < available; c++) {
					row[c] = readValue(rs.getObject(c + 1));
				}
				rows.add(row);
			}
		} finally {
			sourceAction.closeResultSet(rs);
		}
		return rows.toArray(new Object[rows.size()][]);
	}

	/**
	 * Large text is read into a string, and a large binary value into bytes, so the row can
	 * outlive its connection.
	 */
	static Object readValue(Object value) throws Exception {
		if (value instanceof Blob) {
			return ResultSetUtil.readBytes((Blob) value);
		}
		if (value instanceof Clob) {
			Reader reader = ((Clob) value).getCharacterStream();
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) > 0) {
				text.append(buffer, 0, n);
			}
			reader.close();
			return text.toString();
		}
		return value;
	}

	/**
	 * One line per filter applied to the run, as shown to the reader of the report.
	 */
	static String buildFilterText(ReportContext context) {
		ReportWrapperBean report = context.getReport();
		StringBuilder text = new StringBuilder();
		List<ReportFilterBean> filters = report.getReportFilterList();
		if (filters == null) {
			return "";
		}
		for (ReportFilterBean filter : filters) {
			if (filter.isIgnore() || filter.getEBChangeStat() == EntityBean.EBC_DELETE) {
				continue;
			}
			String line = report.getFilterDisplayString(filter, null, context.getLanguageInfo(), false);
			if (line != null && line.trim().length() > 0) {
				if (text.length() > 0) {
					text.append("\n");
				}
				text.append(line.trim());
			}
		}
		return text.toString();
	}

}
