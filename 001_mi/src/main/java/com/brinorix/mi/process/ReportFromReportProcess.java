package com.brinorix.mi.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.data.SessionBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.process.ReportRunner.RunMode;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.report.ReportContext;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfoImpl;

/**
 * Reports used as data sources of other reports. A report offered as a source has a view of
 * type REPORT whose parent is the report (its ParentViewId holds the report's id), with a field
 * (column F + field id) for each field of the report. A report on such a view runs against the
 * result of the report: the report is run, and its result loaded into a table (named as the
 * view) of a database in memory, which the report's query then reads.
 */
public class ReportFromReportProcess {

	private static final Logger logger = Logger.getLogger(ReportFromReportProcess.class);

	/** The name of the column of a field of the report in its view and its table. */
	private static String columnName(Integer fieldId) {
		return "F" + fieldId;
	}

	/**
	 * The view based on a report.
	 *
	 * @return the view's id, or null when the report is offered as no source
	 */
	public static Integer getViewIdForReport(DBAction action, Integer reportId) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("View of report " + reportId);
			return new ReportViewManager().selectReportBasedViewForReportId(dba, reportId);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Offers a report as a data source: creates its view, with a field for each field of the
	 * report.
	 *
	 * @param description the description of the view (the report's name when null)
	 */
	public static ActionErrors createViewFromReport(DBAction action, Integer reportId, SessionBean session, String description) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Create view of report " + reportId);
			ReportWrapperBean report = new ReportWrapperBean();
			ActionErrors errors = MIReportProcess.loadReport(dba, reportId, report);
			if (errors != null) return errors;
			ReportViewBean view = new ReportViewBean();
			view.setViewId(SeqManager.getNextObjectiveId(dba));
			view.setParentViewId(reportId);
			view.setViewTypeCode("REPORT");
			view.setViewStatusCode("OPEN");
			view.setViewName("R" + reportId);
			view.setViewDescription(description == null ? report.getReportHeader().getReportName() : description);
			view.setBusinessDescription(report.getReportHeader().getReportDescription());
			view.setSourceId(report.getReportHeader().getSourceId());
			view.setPublishUUID(UUID.randomUUID().toString());
			new ReportViewManager().insertReportView(dba, view);
			syncFields(dba, report, view.getViewId(), new HashMap<Integer, ReportFieldTemplateBean>());
			if (action == null) dba.commit();
			ViewCache.getInstance().removeView(view.getViewId());
			return null;
		} catch (Exception e) {
			return failed(e, action == null ? dba : null);
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Brings the view based on a report up to date with the report's fields: new fields get a
	 * field of the view, the fields of removed ones are disconnected, the others take the
	 * report's headings and types.
	 */
	public static ActionErrors updateViewFromReport(DBAction action, Integer reportId, Integer viewId, SessionBean session) {
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Update view of report " + reportId);
			ReportWrapperBean report = new ReportWrapperBean();
			ActionErrors errors = MIReportProcess.loadReport(dba, reportId, report);
			if (errors != null) return errors;
			Map<Integer, ReportFieldTemplateBean> existing = new ReportFieldTemplateManager().selectReportFieldTemplates(dba, viewId, null, false);
			syncFields(dba, report, viewId, existing);
			if (action == null) dba.commit();
			ViewCache.getInstance().removeView(viewId);
			return null;
		} catch (Exception e) {
			return failed(e, action == null ? dba : null);
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	private static void syncFields(DBAction dba, ReportWrapperBean report, Integer viewId, Map<Integer, ReportFieldTemplateBean> existing) throws Exception {
		ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
		Map<String, ReportFieldTemplateBean> byColumn = new HashMap<String, ReportFieldTemplateBean>();
		for (ReportFieldTemplateBean template : existing.values()) {
			byColumn.put(template.getColumnName(), template);
		}
		int order = 1;
		for (ReportFieldBean field : MIReportGeneratorProcess.getQueryFields(report)) {
			ReportFieldTemplateBean source = report.getTemplateForField(field.getFieldId());
			if (source == null) continue;
			String column = columnName(field.getFieldId());
			ReportFieldTemplateBean template = byColumn.remove(column);
			boolean isNew = (template == null);
			if (isNew) {
				template = new ReportFieldTemplateBean();
				template.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(dba));
				template.setFieldUUID(UUID.randomUUID().toString());
				template.setViewId(viewId);
				template.setColumnName(column);
			}
			String heading = field.getColumnHeading();
			template.setShortDescription(heading == null || heading.length() == 0 ? source.getShortDescription() : heading);
			template.setLongDescription(source.getLongDescription());
			template.setDataTypeCode(field.getGroupFunctionCode() != null && field.getGroupFunctionCode().startsWith("COUNT") ? "INTEGER" : source.getDataTypeCode());
			template.setConvertedDataType(field.getConvertedDataType() == null ? source.getConvertedDataType() : field.getConvertedDataType());
			template.setCustomDataType(field.getCustomDataType() == null ? source.getCustomDataType() : field.getCustomDataType());
			template.setFieldTypeCode(source.getFieldTypeCode());
			template.setStatusCode("OPEN");
			template.setSortOrder(Integer.valueOf(order++));
			if (isNew) {
				manager.insertReportFieldTemplate(dba, template);
			} else {
				manager.updateReportFieldTemplate(dba, template);
			}
		}
		for (ReportFieldTemplateBean removed : byColumn.values()) {
			removed.setStatusCode("DISCONNECTED");
			manager.updateReportFieldTemplate(dba, removed);
		}
	}

	private static ActionErrors failed(Exception e, DBAction rollback) {
		logger.error("Error: " + e, e);
		if (rollback != null) {
			try {
				rollback.rollback();
			} catch (Exception r) {
				logger.debug(r);
			}
		}
		if (e instanceof ActionErrorsException) return ((ActionErrorsException) e).getErrors();
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
		return errors;
	}

	/**
	 * A connection to the result of the report a view is based on: the report is run for the
	 * person (and client organisation), and its result loaded into a table named as the view, of
	 * a database in memory that the connection opens (and that goes when it closes).
	 *
	 * @param reportId the report the view is based on (the view's parent)
	 * @param remoteHost the address the run is made from
	 * @param timezoneCode the time zone of the person
	 */
	public static DBAction createReportBasedDBAction(ReportViewBean view, Integer reportId, Integer ipRequestor, String requestorTypeCode, Integer ipOrg,
			Integer clientOrg, String remoteHost, RunMode runMode, String timezoneCode) throws ActionErrorsException {
		ReportWrapperBean report = MIReportProcess.loadReport(null, reportId, clientOrg);
		if (report == null) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noreport"));
		}
		ReportContext context = MIReportGeneratorProcess.buildReportContextForRun(report, ipRequestor, requestorTypeCode, false, false, false, ipOrg, clientOrg,
				false, remoteHost, false, runMode, new LanguageInfoImpl(null, false), null, null);
		ActionErrors errors = MIReportGeneratorProcess.runReport(context, null, false);
		if (errors != null) throw new ActionErrorsException(errors);
		ReportResultSet result = report.getResultSet();
		if (result == null) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.run"));
		}

		ReportViewSourceBean memory = new ReportViewSourceBean();
		memory.setSourceName("Result of report " + reportId);
		memory.setConnectionDriver("org.hsqldb.jdbc.JDBCDriver");
		memory.setDatabaseURL("jdbc:hsqldb:mem:report" + reportId + "_" + UUID.randomUUID().toString().replace("-", "") + ";shutdown=true");
		memory.setUserName("SA");
		memory.setPassword("");
		memory.setDatabaseTypeCode("HSQLDB");
		DBAction action = new DBAction(memory);
		try {
			loadResult(action.getJdbcConnection(), view.getViewName(), report, result);
			return action;
		} catch (Exception e) {
			DBAction.safeDisconnect(action, logger);
			logger.error("Result of report " + reportId + " not loaded: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.run"));
		}
	}

	/** Creates the table of a report's result and fills it with the result's rows. */
	private static void loadResult(Connection connection, String table, ReportWrapperBean report, ReportResultSet result) throws Exception {
		Integer[] fieldIds = result.getFieldIds();
		String[] types = new String[fieldIds.length];
		StringBuilder create = new StringBuilder("CREATE TABLE \"").append(table).append("\" (");
		StringBuilder insert = new StringBuilder("INSERT INTO \"").append(table).append("\" VALUES (");
		Map<Integer, ReportFieldBean> fields = new HashMap<Integer, ReportFieldBean>();
		for (ReportFieldBean field : MIReportGeneratorProcess.getQueryFields(report)) {
			fields.put(field.getFieldId(), field);
		}
		for (int c = 0; c < fieldIds.length; c++) {
			ReportFieldTemplateBean template = report.getTemplateForField(fieldIds[c]);
			String dataType = (template == null) ? null : template.getDataTypeCode();
			ReportFieldBean field = fields.get(fieldIds[c]);
			if (field != null && field.getGroupFunctionCode() != null && field.getGroupFunctionCode().startsWith("COUNT")) dataType = "INTEGER";
			if (MIReportProcess.isTimestamp(dataType)) types[c] = "TIMESTAMP";
			else if ("TIME".equals(dataType)) types[c] = "TIME";
			else if (MIReportProcess.isDate(dataType)) types[c] = "DATE";
			else if (MIReportProcess.isNumeric(dataType)) types[c] = "DECIMAL(38,10)";
			else types[c] = "LONGVARCHAR";
			if (c > 0) {
				create.append(", ");
				insert.append(", ");
			}
			create.append('"').append(columnName(fieldIds[c])).append("\" ").append(types[c]);
			insert.append('?');
		}
		create.append(')');
		insert.append(')');
		Statement statement = connection.createStatement();
		try {
			statement.execute(create.toString());
		} finally {
			statement.close();
		}
		PreparedStatement ps = connection.prepareStatement(insert.toString());
		try {
			Object[][] rows = result.getRawData();
			for (int r = 0; rows != null && r < rows.length; r++) {
				for (int c = 0; c < fieldIds.length; c++) {
					Object value = (rows[r] == null || c >= rows[r].length) ? null : rows[r][c];
					if (value == null) {
						ps.setObject(c + 1, null);
					} else if ("LONGVARCHAR".equals(types[c])) {
						ps.setString(c + 1, value.toString());
					} else if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)
							&& !(value instanceof java.sql.Time)) {
						ps.setTimestamp(c + 1, new Timestamp(((java.util.Date) value).getTime()));
					} else {
						ps.setObject(c + 1, value);
					}
				}
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			ps.close();
		}
	}
}
