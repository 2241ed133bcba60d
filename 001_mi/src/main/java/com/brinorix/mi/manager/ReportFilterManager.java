/*
 * Reads, writes and deletes rows of the ReportFilter table, turning each row into a
 * ReportFilterBean and each bean back into SQL text that runs through the caller's DBAction. Each
 * method first hands its statement text to the DBAction and then executes it. For selects, it
 * reads the 24 filter columns by position and, in the joined queries, two more data-type columns
 * from ReportFieldTemplate. The FilterAlertCode column sorts rows into families, so most queries
 * pick a family such as FILTER, BROADCASTFILTER, PARAMETERFILTER, GROUP, KPI or the alert colours.
 * View-level filters come back as transient duplicates, which the insert and update methods then
 * skip. On failure every method logs the message and the SQL built so far, then rethrows the same
 * exception.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupDataSource;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.StringHolder;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * The class has no instance fields; its only shared state is the static logger, so one instance
 * can serve many callers. Each call depends only on its arguments and on the DBAction it is given,
 * which carries the statement text from setStmtString to the following doSelect, doInsert or
 * doUpdate.
 */
public class ReportFilterManager {

	private static final String revisionId = "$Id: ReportFilterManager.java,v 1.59 2014/11/05 03:31:48 builder Exp $";
	
	/**
	 * The log4j Category is shared by all instances. Debug output includes each complete SQL
	 * statement, and error output includes whatever statement text had been built when the
	 * exception was raised.
	 */
	static Category logger = Category.getInstance(ReportFilterManager.class.getName());

	/**
	 * Loads one filter by FilterId and returns null when no row matches; if several rows came
	 * back, only the first would be read. The 24 selected columns are read strictly by position,
	 * so their order in the SELECT must match the ReportFilterBean constructor arguments. Adding a
	 * column means changing this list, the constructor call, and every other select in this class
	 * that repeats the same layout.
	 */
	public ReportFilterBean selectReportFilter(DBAction dbAction, Integer filterId) throws Exception {
		// sql is declared outside the try so the catch block can log the statement text that had
		// been built when a failure happened.
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportFilter()");
		try {
			sql.append("SELECT FilterId, ReportId, ColumnOperator, WhereClauseOperator,\n");
			sql.append("   BracketsBefore, BracketsAfter, ValueDataOne, ValueUnitCode, ValueDataTwo,\n");
			sql.append("   SortOrder, FilterAlertCode, OperatorColumnName, GroupDescription,\n");
			sql.append("   EditableFlag, DeliveryFilterCode, BroadcastId, FieldId, FieldTemplateId,\n");
			sql.append("   AlertId, CompareFieldId, CompareTemplateId, CacheDocumentId, FilterUUID, ViewLevelCachedFilterGroupId\n");  
			sql.append("FROM ReportFilter\n");
			sql.append("WHERE FilterId = ");
			sql.append(UtilString.toSQL(filterId));
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			// The statement text is handed to the DBAction before it is executed; every method in
			// this class keeps that order, and the DBAction holds one statement at a time.
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();
			ReportFilterBean filter = null;
			if (rs.next()) {
				// Integer columns go through ResultSetUtil.getInteger on getObject, and text
				// columns use getString. Column 14, EditableFlag, becomes a Boolean through
				// ResultSetUtil.getBoolean, and column 23, FilterUUID, stays a String.
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				// resetEBChangeStat is the last call made on the bean, after all its values are
				// set; the joined selects keep this order by calling it after the two data-type
				// setters.
				filter.resetEBChangeStat();
			}
			logger.debug("Method selectReportFilter() completed successfully");
			return filter;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger
					.error("SQL Stmt: \n"
							+ sql.toString());
			throw e;
		}
		finally {
			// Runs on success and on failure alike; rs is still null here if doSelect threw, and
			// the DBAction then receives null.
			dbAction.closeResultSet(rs);
		}
	}

	/**
	 * Same query and column mapping as the FilterId lookup, but keyed on FilterUUID. Returns null
	 * when nothing matches. If the UUID is stored on more than one row, only the first row the
	 * database returns is used, and there is no ORDER BY to fix which one that is.
	 */
	public ReportFilterBean selectReportFilter(DBAction dbAction, String filterUUID) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportFilter()");
		try {
			sql.append("SELECT FilterId, ReportId, ColumnOperator, WhereClauseOperator,\n");
			sql.append("   BracketsBefore, BracketsAfter, ValueDataOne, ValueUnitCode, ValueDataTwo,\n");
			sql.append("   SortOrder, FilterAlertCode, OperatorColumnName, GroupDescription,\n");
			sql.append("   EditableFlag, DeliveryFilterCode, BroadcastId, FieldId, FieldTemplateId,\n");
			sql.append("   AlertId, CompareFieldId, CompareTemplateId, CacheDocumentId, FilterUUID, ViewLevelCachedFilterGroupId\n");  
			sql.append("FROM ReportFilter\n");
			sql.append("WHERE FilterUUID = ");
			sql.append(UtilString.toSQL(filterUUID));
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();
			ReportFilterBean filter = null;
			if (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				filter.resetEBChangeStat();
			}
			logger.debug("Method selectReportFilter() completed successfully");
			return filter;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger
					.error("SQL Stmt: \n"
							+ sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}

	/**
	 * Writes a new row with every column taken from the bean, including FilterId, which this
	 * method does not generate, so the caller must set it first. Transient beans, such as the
	 * view-level copies handed out by selectViewLevelFilters, return before any SQL is built, and
	 * nothing is written for them.
	 */
	public void insertReportFilter(DBAction dbAction, ReportFilterBean filter) throws Exception {
		if (filter.isTransientBean()) {
			return;
		}
		StringBuffer sql = new StringBuffer(1024);
		logger.debug("Entering method insertReportFilter()");
		try {
			// The 24 names in the column list are matched by position to the values appended
			// below, so a new column must be added to both lists at the same place.
			sql.append("INSERT INTO ReportFilter (");
			sql.append("   FilterId, ReportId, ColumnOperator,\n");
			sql.append("   WhereClauseOperator, BracketsBefore, BracketsAfter, ValueDataOne, ValueUnitCode,\n");
			sql.append("   ValueDataTwo, SortOrder, FilterAlertCode, OperatorColumnName, GroupDescription,\n");
			sql.append("   EditableFlag, DeliveryFilterCode, BroadcastId, FieldId, FieldTemplateId, AlertId,\n");
			sql.append("   CompareFieldId, CompareTemplateId, CacheDocumentId, FilterUUID, ViewLevelCachedFilterGroupId) VALUES (\n");
			sql.append(UtilString.toSQL(filter.getFilterId()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getReportId()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getColumnOperator()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getWhereClauseOperator()));
			sql.append(",");
			sql
					.append(UtilString.toSQL(filter
							.getBracketsBefore()));
			sql.append(",");
			sql
					.append(UtilString.toSQL(filter
							.getBracketsAfter()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getValueDataOne()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getValueUnitCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getValueDataTwo()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getSortOrder()));
			sql.append(",");
			sql
					.append(UtilString.toSQL(filter
							.getFilterAlertCode()));
			sql.append(",");
			sql
					.append(UtilString.toSQL(filter
							.getOperatorColumnName()));
			sql.append(",");
			sql
					.append(UtilString.toSQL(filter
							.getGroupDescription()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getEditableFlag()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getDeliveryFilterCode()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getBroadcastId()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getFieldId()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getFieldTemplateId()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getAlertId()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getCompareFieldId()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getCompareTemplateId()));
			sql.append(",");			
			sql.append(UtilString.toSQL(filter.getCacheDocumentId()));
			sql.append(",");			
			sql.append(UtilString.toSQL(filter.getFilterUUID()));
			sql.append(",");
			sql.append(UtilString.toSQL(filter.getViewLevelCachedFilterGroupId()));
			sql.append(")");
			logger.debug("ReportFilter INSERT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			// doInsert is used here, and no row count is passed back to the caller.
			dbAction.doInsert();
			logger.debug("Method insertReportFilter() completed successfully");
			return;
		}
		catch (Exception e) {
			logger.error("Errors occured inserting into ReportFilter: "
					+ e.getMessage());
			logger
					.error("SQL Stmt: \n"
							+ sql.toString());
			throw e;
		}
	}

	/**
	 * Rewrites every column except FilterId for the row whose FilterId matches the bean, and
	 * returns the database's count of updated rows. A transient bean returns 0 without any SQL,
	 * which the caller cannot tell apart from an update that matched no row.
	 */
	public int updateReportFilter(DBAction dbAction, ReportFilterBean filter) throws Exception {
		if (filter.isTransientBean()) {
			return 0;
		}
		StringBuffer sql = new StringBuffer(1024);
		logger.debug("Entering method updateReportFilter()");
		try {
			sql.append("UPDATE ReportFilter \n");
			sql.append("SET ReportId = ");
			sql.append(UtilString.toSQL(filter.getReportId()));
			sql.append(", ColumnOperator = ");
			sql.append(UtilString.toSQL(filter.getColumnOperator()));
			sql.append(", WhereClauseOperator = ");
			sql.append(UtilString.toSQL(filter
					.getWhereClauseOperator()));
			sql.append(", BracketsBefore = ");
			sql
					.append(UtilString.toSQL(filter
							.getBracketsBefore()));
			sql.append(", BracketsAfter = ");
			sql
					.append(UtilString.toSQL(filter
							.getBracketsAfter()));
			sql.append(", ValueDataOne = ");
			sql.append(UtilString.toSQL(filter.getValueDataOne()));
			sql.append(", ValueUnitCode = ");
			sql.append(UtilString.toSQL(filter.getValueUnitCode()));
			sql.append(", ValueDataTwo = ");
			sql.append(UtilString.toSQL(filter.getValueDataTwo()));
			sql.append(", SortOrder = ");
			sql.append(UtilString.toSQL(filter.getSortOrder()));
			sql.append(", FilterAlertCode = ");
			sql.append(UtilString.toSQL(filter
					.getFilterAlertCode()));
			sql.append(", OperatorColumnName = ");
			sql.append(UtilString.toSQL(filter
					.getOperatorColumnName()));
			sql.append(", GroupDescription = ");
			sql.append(UtilString.toSQL(filter
					.getGroupDescription()));
			sql.append(", EditableFlag = ");
			sql.append(UtilString.toSQL(filter.getEditableFlag()));
			sql.append(", DeliveryFilterCode = ");
			sql.append(UtilString.toSQL(filter
					.getDeliveryFilterCode()));
			sql.append(", BroadcastId = ");
			sql.append(UtilString.toSQL(filter.getBroadcastId()));
			sql.append(", FieldId = ");
			sql.append(UtilString.toSQL(filter.getFieldId()));
			sql.append(", FieldTemplateId = ");
			sql.append(UtilString.toSQL(filter.getFieldTemplateId()));
			sql.append(", AlertId = ");
			sql.append(UtilString.toSQL(filter.getAlertId()));
			sql.append(", CompareFieldId = ");
			sql.append(UtilString.toSQL(filter.getCompareFieldId()));
			sql.append(", CompareTemplateId = ");
			sql.append(UtilString.toSQL(filter.getCompareTemplateId()));
			sql.append(", CacheDocumentId = ");
			sql.append(UtilString.toSQL(filter.getCacheDocumentId()));
			sql.append(", FilterUUID = ");
			sql.append(UtilString.toSQL(filter.getFilterUUID()));
			sql.append(", ViewLevelCachedFilterGroupId = ");
			sql.append(UtilString.toSQL(filter.getViewLevelCachedFilterGroupId()));
			sql.append("\n");
			
			// FilterId appears only in the WHERE clause, so this update never changes a filter's
			// key.
			sql.append("WHERE FilterId = ");
			sql.append(UtilString.toSQL(filter.getFilterId()));
			logger.debug("ReportFilter UPDATE SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			int rowsAffected = dbAction.doUpdate();
			logger.debug("Method updateReportFilter() completed successfully");
			logger.debug(rowsAffected + " rows updated");
			return rowsAffected;
		}
		catch (Exception e) {
			logger.error("Errors occured updating ReportFilter: "
					+ e.getMessage());
			logger
					.error("SQL Stmt: \n"
							+ sql.toString());
			throw e;
		}
	}
	
	
	/**
	 * Moves every BROADCASTFILTER row of srcReportId onto dstReportId and returns how many rows
	 * moved. For example, a source report holding three BROADCASTFILTER rows and two FILTER rows
	 * yields 3, and the two FILTER rows stay with the source report.
	 */
	public int updateBroadcastReportFilters(DBAction dbAction, Integer srcReportId, Integer dstReportId ) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		logger.debug("Entering method updateReportFilters()");
		try {
			sql.append("UPDATE ReportFilter\n");
			sql.append("SET ReportId = ").append(UtilString.toSQL(dstReportId)).append("\n");
			sql.append("WHERE ReportId = ").append(UtilString.toSQL(srcReportId)).append("\n");
			sql.append("AND FilterAlertCode = 'BROADCASTFILTER'");

			// The debug guard skips building the long concatenated message when debug output is
			// off.
			if(logger.isDebugEnabled()){
				logger.debug("ReportFilters UPDATE SQL: \n" + sql.toString() + "\n");
			}
			
			dbAction.setStmtString(sql.toString());
			int rowsAffected = dbAction.doUpdate();
			logger.debug("Method updateReportFilters() completed successfully");
			logger.debug(rowsAffected + " rows updated");
			return rowsAffected;
		}
		catch (Exception e) {
			logger.error("Errors occured updating ReportFilters: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}		
	}

	/**
	 * Replaces oldFieldTemplateId with newFieldTemplateId within one report in two statements:
	 * first the FieldTemplateId column, then CompareTemplateId. The returned count is the sum of
	 * both, so it counts column changes rather than distinct rows. A filter whose FieldTemplateId
	 * and CompareTemplateId both equal the old id is changed by both statements and adds 2 to the
	 * total.
	 */
	public int updateFieldTemplateIds(DBAction dbAction, Integer reportId, Integer oldFieldTemplateId,
			Integer newFieldTemplateId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		logger.debug("Entering method updateFieldTemplateIds()");
		try {
			sql.append("UPDATE ReportFilter \n");
			sql.append("SET FieldTemplateId = ");
			sql.append(UtilString.toSQL(newFieldTemplateId));
			sql.append("\nWHERE ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			sql.append("\nAND FieldTemplateId = ");
			sql.append(UtilString.toSQL(oldFieldTemplateId));
			logger.debug("ReportFilter UPDATE SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			int rowsUpdated = dbAction.doUpdate();

			// sql is replaced rather than appended to, so if the second statement fails, the catch
			// logs that statement and not the first one.
			sql = new StringBuffer(1024);
			sql.append("UPDATE ReportFilter \n");
			sql.append("SET CompareTemplateId = ");
			sql.append(UtilString.toSQL(newFieldTemplateId));
			sql.append("\nWHERE ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			sql.append("\nAND CompareTemplateId = ");
			sql.append(UtilString.toSQL(oldFieldTemplateId));
			logger.debug("ReportFilter UPDATE SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rowsUpdated += dbAction.doUpdate();
			
			logger.debug("Method updateFieldTemplateIds() completed successfully");
			logger.debug(rowsUpdated + " rows updated");
			return rowsUpdated;
		}
		catch (Exception e) {
			logger.error("Errors occured updating ReportFilter: "
					+ e.getMessage());
			logger
					.error("SQL Stmt: \n"
							+ sql.toString());
			throw e;
		}
	}

	/**
	 * Does the same two-statement replacement as the single-report version, but across every
	 * report in reportHeaders through an IN list. A null or empty collection returns 0 before any
	 * SQL is built, since the IN list would otherwise be empty.
	 */
	public int updateFieldTemplateIds(DBAction dbAction, Collection<ReportHeaderBean> reportHeaders, Integer oldFieldTemplateId,
			Integer newFieldTemplateId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		logger.debug("Entering method updateFieldTemplateIds()");
		if(reportHeaders == null || reportHeaders.size() == 0){
			return 0;
		}
		try {
			sql.append("UPDATE ReportFilter \n");
			sql.append("SET FieldTemplateId = ");
			sql.append(UtilString.toSQL(newFieldTemplateId));
			sql.append("\nWHERE ReportId IN (");

			// firstRow puts a comma and space before every id except the first; headers with
			// report ids 3 and 8 give a list of the two rendered ids separated by one comma and
			// space.
			boolean firstRow = true;
			for(ReportHeaderBean header : reportHeaders){
				if(!firstRow){
					sql.append(", ");
				}
				sql.append(UtilString.toSQL(header.getReportId()));
				firstRow = false;
			}
			sql.append(")\n");
			sql.append("AND FieldTemplateId = ");
			sql.append(UtilString.toSQL(oldFieldTemplateId));
			logger.debug("ReportFilter UPDATE SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			int rowsUpdated = dbAction.doUpdate();
			
			sql = new StringBuffer(1024);
			sql.append("UPDATE ReportFilter \n");
			sql.append("SET CompareTemplateId = ");
			sql.append(UtilString.toSQL(newFieldTemplateId));
			sql.append("\nWHERE ReportId IN (");

			// The same id list is built again for the CompareTemplateId statement, so both updates
			// cover exactly the same reports.
			firstRow = true;
			for(ReportHeaderBean header : reportHeaders){
				if(!firstRow){
					sql.append(", ");
				}
				sql.append(UtilString.toSQL(header.getReportId()));
				firstRow = false;
			}
			sql.append(")\n");
			sql.append("AND CompareTemplateId = ");
			sql.append(UtilString.toSQL(oldFieldTemplateId));
			logger.debug("ReportFilter UPDATE SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rowsUpdated += dbAction.doUpdate();
			
			logger.debug("Method updateFieldTemplateIds() completed successfully");
			logger.debug(rowsUpdated + " rows updated");
			return rowsUpdated;
		}
		catch (Exception e) {
			logger.error("Errors occured updating ReportFilter: "
					+ e.getMessage());
			logger
					.error("SQL Stmt: \n"
							+ sql.toString());
			throw e;
		}
	}

	/**
	 * Deletes the row carrying the bean's FilterId and returns the row count. Unlike insert and
	 * update, there is no transient check here; the delete runs for whatever FilterId the bean
	 * holds.
	 */
	public int deleteReportFilter(DBAction dbAction, ReportFilterBean filter) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		logger.debug("Entering method deleteReportFilter()");
		try {
			sql.append("DELETE FROM ReportFilter\n");
			sql.append("WHERE FilterId = ");
			sql.append(UtilString.toSQL(filter.getFilterId()));
			logger.debug("ReportFilter DELETE SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			int rowsAffected = dbAction.doUpdate();
			logger.debug("Method deleteReportFilter() completed successfully");
			return rowsAffected;
		}
		catch (Exception e) {
			logger.error("Errors occured deleting from ReportFilter: "
					+ e.getMessage());
			logger
					.error("SQL Stmt: \n"
							+ sql.toString());
			throw e;
		}
	}

	/**
	 * Removes only the report's FILTER rows; rows with other FilterAlertCode values, such as
	 * BROADCASTFILTER, GROUP, KPI or the alert codes, remain.
	 */
	public int deleteReportFilters(DBAction dbAction, Integer reportId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		logger.debug("Entering method deleteReportFilters()");
		try {
			sql.append("DELETE FROM ReportFilter\n");
			sql.append("WHERE ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			sql.append("\n");
			// This code condition is what separates this method from deleteAllReportFilters, which
			// removes rows of every code for the report.
			sql.append("AND FilterAlertCode = 'FILTER'\n");
			logger.debug("ReportFilter DELETE SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			int rowsAffected = dbAction.doUpdate();
			logger.debug("Method deleteReportFilters() completed successfully");
			logger.debug(rowsAffected + " rows deleted");
			return rowsAffected;
		}
		catch (Exception e) {
			logger.error("Errors occured deleting from ReportFilter: "
					+ e.getMessage());
			logger
					.error("SQL Stmt: \n"
							+ sql.toString());
			throw e;
		}
	}

	/**
	 * Removes the BROADCASTFILTER rows of one report that belong to one broadcast. All three
	 * conditions must hold, so the same report's broadcast filters for other broadcasts stay.
	 */
	public int deleteBroadcastFilters(DBAction dbAction, Integer reportId, Integer broadcastId ) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		logger.debug("Entering method deleteBroadcastFilters()");
		try {
			sql.append("DELETE FROM ReportFilter\n");
			sql.append("WHERE ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			sql.append("\n");
			sql.append("AND BroadcastId = ");
			sql.append(UtilString.toSQL(broadcastId));
			sql.append("\n");
			sql.append("AND FilterAlertCode = 'BROADCASTFILTER'\n");
			logger.debug("ReportFilter DELETE SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			int rowsAffected = dbAction.doUpdate();
			logger.debug("Method deleteBroadcastFilters() completed successfully");
			logger.debug(rowsAffected + " rows deleted");
			return rowsAffected;
		}
		catch (Exception e) {
			logger.error("Errors occured deleting from ReportFilter: "
					+ e.getMessage());
			logger
					.error("SQL Stmt: \n"
							+ sql.toString());
			throw e;
		}
	}

	/**
	 * Delete the filters for an Alert
	 */
	public int deleteAlerts(DBAction dbAction, Integer reportId, Integer alertId) throws Exception {
		// Deletes every row of the report that carries this AlertId, whatever its FilterAlertCode,
		// so filters of any family that reference the alert are removed together.
		StringBuffer sql = new StringBuffer(1024);
		logger.debug("Entering method deleteReportFilters()");
		try {
			sql.append("DELETE FROM ReportFilter\n");
			sql.append("WHERE ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			sql.append(" AND AlertId = ");
			sql.append(UtilString.toSQL(alertId));
			
			logger.debug("ReportFilter DELETE SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			int rowsAffected = dbAction.doUpdate();
			logger.debug("Method deleteAlerts() completed successfully");
			logger.debug(rowsAffected + " rows deleted");
			return rowsAffected;
		}
		catch (Exception e) {
			logger.error("Errors occured deleting from ReportFilter: "
					+ e.getMessage());
			logger
					.error("SQL Stmt: \n"
							+ sql.toString());
			throw e;
		}
	}

	/**
	 * Deletes the report's filters that use fieldId either as their own field or as the compared
	 * field. For example, with fieldId 12, a row with FieldId 4 and CompareFieldId 12 is deleted
	 * as well.
	 */
	public int deleteFiltersUsingField(DBAction dbAction, Integer reportId, Integer fieldId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		logger.debug("Entering method deleteFiltersUsingField()");
		try {
			sql.append("DELETE FROM ReportFilter\n");
			sql.append("WHERE ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			sql.append("\n");
			// The OR is in brackets so the ReportId condition applies to both alternatives;
			// without them, a row from any report whose CompareFieldId matched would be deleted.
			sql.append("AND (FieldId = ");
			sql.append(UtilString.toSQL(fieldId));
			sql.append(" OR CompareFieldId = ");
			sql.append(UtilString.toSQL(fieldId));
			sql.append(")\n");
			
			logger.debug("ReportFilter DELETE SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			int rowsAffected = dbAction.doUpdate();
			logger.debug("Method deleteFiltersUsingField() completed successfully");
			logger.debug(rowsAffected + " rows deleted");
			return rowsAffected;
		}
		catch (Exception e) {
			logger.error("Errors occured deleting from ReportFilter: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}

	/**
	 * Deletes every ReportFilter row of the report regardless of FilterAlertCode and returns the
	 * total count.
	 */
	public int deleteAllReportFilters(DBAction dbAction, Integer reportId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		logger.debug("Entering method deleteAllReportFilters()");
		try {
			sql.append("DELETE FROM ReportFilter\n");
			sql.append("WHERE ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			logger.debug("ReportFilter DELETE SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			int rowsAffected = dbAction.doUpdate();
			logger.debug("Method deleteAllReportFilters() completed successfully");
			logger.debug(rowsAffected + " rows deleted");
			return rowsAffected;
		}
		catch (Exception e) {
			logger.error("Errors occured deleting from ReportFilter: "
					+ e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}

	/**
	 * Loads the FILTER rows of many reports in one query and groups them as ReportId to (FilterId
	 * to bean). A null or empty collection returns an empty map without touching the database.
	 * Reports with no matching rows get no entry, so a lookup by their id returns null.
	 */
	public Map<Integer, Map<Integer, ReportFilterBean>> selectFiltersForReports(DBAction dbAction, Collection<Integer> reportIds) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		if (reportIds == null || reportIds.size() == 0) {
			return new HashMap<Integer, Map<Integer,ReportFilterBean>>();
		}
		logger.debug("Entering method selectFiltersForReports()");
		try {
			sql.append("SELECT a.FilterId, a.ReportId, a.ColumnOperator, a.WhereClauseOperator,\n");
			sql.append("   a.BracketsBefore, a.BracketsAfter, a.ValueDataOne, a.ValueUnitCode, a.ValueDataTwo,\n");
			sql.append("   a.SortOrder, a.FilterAlertCode, a.OperatorColumnName, a.GroupDescription,\n");
			sql.append("   a.EditableFlag, a.DeliveryFilterCode, a.BroadcastId, a.FieldId, a.FieldTemplateId,\n");
			sql.append("   a.AlertId, a.CompareFieldId, a.CompareTemplateId, a.CacheDocumentId, a.FilterUUID, a.ViewLevelCachedFilterGroupId,\n");  
			sql.append("   c.DataTypeCode, c.ConvertedDataType\n");
			// The comma join with ReportFieldTemplate drops any filter whose FieldTemplateId has
			// no template row. The AssociatedReportId test keeps templates that are unassociated
			// (null or 0) or associated with the filter's own report.
			sql.append("FROM ReportFilter a, ReportFieldTemplate c\n");
			sql.append("WHERE a.FieldTemplateId = c.FieldTemplateId\n");
			sql.append("AND a.FilterAlertCode = 'FILTER'\n");
			sql.append("AND (c.AssociatedReportId IS NULL OR c.AssociatedReportId = 0 OR c.AssociatedReportId = a.ReportId)\n");
			sql.append("AND a.ReportId IN (");
			boolean first = true;
			for(Integer reportId : reportIds) {
				if (!first) sql.append(", ");
				sql.append(UtilString.toSQL(reportId));
				first = false;
			}
			sql.append(")\n");

			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			// Outer keys are ReportIds and inner keys are FilterIds.
			Map<Integer, Map<Integer, ReportFilterBean>> reportFieldMap = new HashMap<Integer, Map<Integer,ReportFilterBean>>();
			ReportFilterBean filter = null;
			Map<Integer, ReportFilterBean> fieldMap = null;
			while (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				// Columns 25 and 26 come from the joined template, not from ReportFilter, and are
				// set after construction because the constructor takes only the 24 filter columns.
				filter.setOriginalDataTypeCode(rs.getString(25));
				filter.setConvertedDataType(rs.getString(26));
				filter.resetEBChangeStat();
				
				// The inner map is created the first time a ReportId is seen. If the join yields
				// two rows for the same FilterId, the later row replaces the earlier one.
				fieldMap = reportFieldMap.get(filter.getReportId());
				if (fieldMap == null){
					fieldMap = new HashMap<Integer, ReportFilterBean>();
					reportFieldMap.put(filter.getReportId(), fieldMap);
				}
				fieldMap.put(filter.getFilterId(), filter);
			}
			logger.debug("Method selectFiltersForReports() completed successfully");
			return reportFieldMap;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}	

	/**
	 * Loads filters of every code for the given reports from ReportFilter alone. Unlike
	 * selectFiltersForReports, it neither requires a template row nor sets the data-type fields.
	 * The list follows the database's row order, as there is no ORDER BY. Null or empty input
	 * returns an empty list without a query.
	 */
	public ArrayList<ReportFilterBean> selectFiltersByRpts(DBAction dbAction, Collection<ReportHeaderBean> reports) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		if (reports == null || reports.size() == 0) {
			return new ArrayList<ReportFilterBean>();
		}
		logger.debug("Entering method selectFiltersByRpts()");
		try {
			sql.append("SELECT FilterId, ReportId, ColumnOperator, WhereClauseOperator,\n");
			sql.append("   BracketsBefore, BracketsAfter, ValueDataOne, ValueUnitCode, ValueDataTwo,\n");
			sql.append("   SortOrder, FilterAlertCode, OperatorColumnName, GroupDescription,\n");
			sql.append("   EditableFlag, DeliveryFilterCode, BroadcastId, FieldId, FieldTemplateId,\n");
			sql.append("   AlertId, CompareFieldId, CompareTemplateId, CacheDocumentId, FilterUUID, ViewLevelCachedFilterGroupId\n");  
			sql.append("FROM ReportFilter\n");
			sql.append("WHERE ReportId IN (");
			boolean first = true;
			for(ReportHeaderBean report : reports) {
				if (!first) sql.append(", ");
				sql.append(UtilString.toSQL(report.getReportId()));
				first = false;
			}
			sql.append(")\n");

			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			ArrayList<ReportFilterBean> filterList = new ArrayList<ReportFilterBean>();
			ReportFilterBean filter = null;
			while (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				filter.resetEBChangeStat();
				filterList.add(filter);
			}
			logger.debug("Method selectFiltersByRpts() completed successfully");
			return filterList;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}	

	/**
	 * Returns the report's PARAMETERFILTER rows keyed by FilterId, with the template data types
	 * filled in. A report with no such rows yields an empty map.
	 */
	public Map<Integer, ReportFilterBean> selectParamFilterMap(DBAction dbAction, Integer reportId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectFilterMap()");
		try {
			sql.append("SELECT a.FilterId, a.ReportId, a.ColumnOperator, a.WhereClauseOperator,\n");
			sql.append("   a.BracketsBefore, a.BracketsAfter, a.ValueDataOne, a.ValueUnitCode, a.ValueDataTwo,\n");
			sql.append("   a.SortOrder, a.FilterAlertCode, a.OperatorColumnName, a.GroupDescription,\n");
			sql.append("   a.EditableFlag, a.DeliveryFilterCode, a.BroadcastId, a.FieldId, a.FieldTemplateId,\n");
			sql.append("   a.AlertId, a.CompareFieldId, a.CompareTemplateId, a.CacheDocumentId, a.FilterUUID, a.ViewLevelCachedFilterGroupId,\n");  
			sql.append("   c.DataTypeCode, c.ConvertedDataType\n");
			sql.append("FROM ReportFilter a, ReportFieldTemplate c\n");
			sql.append("WHERE a.FieldTemplateId = c.FieldTemplateId\n");
			sql.append("AND (c.AssociatedReportId IS NULL OR c.AssociatedReportId = 0 OR c.AssociatedReportId = a.ReportId)\n");
			sql.append("AND a.FilterAlertCode = 'PARAMETERFILTER' \n");
			sql.append("AND a.ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			Map<Integer, ReportFilterBean> filters = new HashMap<Integer, ReportFilterBean>();
			ReportFilterBean filter = null;
			while (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				filter.setOriginalDataTypeCode(rs.getString(25));
				filter.setConvertedDataType(rs.getString(26));
				filter.resetEBChangeStat();
				filters.put(filter.getFilterId(), filter);
			}
			logger.debug("Method selectFilterMap() completed successfully");
			logger.debug(filters.size() + " rows returned");
			return filters;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}

	/**
	 * Resolves the report's view-level filter groups through ReportViewLevelFilterGroupDataSource
	 * and passes them to the group-map overload, so the result holds transient copies for all of
	 * those groups together. A null reportId is rejected with IllegalArgumentException before any
	 * database access.
	 */
	public Map<Integer, ReportFilterBean> selectViewLevelFilters(DBAction dbAction, Integer reportId) throws Exception {
		if (null == reportId){
			throw new IllegalArgumentException("reportId cannot be null");
		}

		Map<Integer, ReportFilterBean> filters = new HashMap<Integer, ReportFilterBean>();		
		ReportViewLevelFilterGroupDataSource ds = new ReportViewLevelFilterGroupDataSource();
		Map<Integer, ReportViewLevelFilterGroupBean> groups = ds.getGroups(dbAction, reportId);
		return selectViewLevelFilters(dbAction, groups);	
	}

	/**
	 * Returns transient copies of the view-level templates in one group. A group whose id is null
	 * or equal to Const.ZERO gets an empty map without a query. The where clause admits only
	 * FILTER rows whose ReportId is null or 0, so no report's own filters are included.
	 */
	public Map<Integer, ReportFilterBean> selectViewLevelFilters(DBAction dbAction, ReportViewLevelFilterGroupBean group) throws Exception {
		Map<Integer, ReportFilterBean> filters = new HashMap<Integer, ReportFilterBean>();		
		if (null == group.getViewLevelGroupId() || Const.ZERO.equals(group.getViewLevelGroupId())){
			return filters;
		}

		StringBuffer where = new StringBuffer();
		where.append("WHERE a.FieldTemplateId = c.FieldTemplateId\n");
		where.append("AND (c.AssociatedReportId IS NULL OR c.AssociatedReportId = 0 OR c.AssociatedReportId = a.ReportId)\n");
		where.append("AND (a.ReportId IS NULL OR a.ReportId = 0)\n");
		where.append("AND a.FilterAlertCode = 'FILTER'\n");
		where.append("AND a.ViewLevelCachedFilterGroupId = ");
		where.append(UtilString.toSQL(group.getViewLevelGroupId()));

		// view level filters are handed out as transient copies of the stored templates
		Map<Integer, ReportFilterBean> templates = selectFilterMapByWhere(dbAction, where.toString());
		// Each template is duplicated and marked transient before it is returned, so
		// insertReportFilter and updateReportFilter return without SQL for these copies. The
		// result map is keyed by the template's FilterId.
		for (Integer filterId : templates.keySet()){
			ReportFilterBean filter = templates.get(filterId).duplicate();
			filter.setTransientBean(true);
			filters.put(filterId, filter);
		}

		return filters;
	}

	/**
	 * Does the same as the single-group version for a whole map of groups in one query; groups
	 * must be non-null, since its values are iterated. Groups whose id is null or equal to
	 * Const.ZERO are left out of the IN list.
	 */
	public Map<Integer, ReportFilterBean> selectViewLevelFilters(DBAction dbAction, Map<Integer, ReportViewLevelFilterGroupBean> groups) throws Exception {
		Map<Integer, ReportFilterBean> filters = new HashMap<Integer, ReportFilterBean>();

		StringBuffer where = new StringBuffer();
		where.append("WHERE a.FieldTemplateId = c.FieldTemplateId\n");
		where.append("AND (c.AssociatedReportId IS NULL OR c.AssociatedReportId = 0 OR c.AssociatedReportId = a.ReportId)\n");
		where.append("AND (a.ReportId IS NULL OR a.ReportId = 0)\n");
		where.append("AND a.FilterAlertCode = 'FILTER'\n");
		where.append("AND a.ViewLevelCachedFilterGroupId IN (");
		// groupCount both places the commas and records whether any id was written. For example,
		// groups with ids null, 4 and 9 write 4 and 9, separated by a comma, and leave groupCount
		// at 2.
		int groupCount = 0;
		for (ReportViewLevelFilterGroupBean group : groups.values()){
			if (null != group.getViewLevelGroupId() && !Const.ZERO.equals(group.getViewLevelGroupId())){
				if (groupCount != 0) where.append(",");
				where.append(UtilString.toSQL(group.getViewLevelGroupId()));
				groupCount++;
			}
		}
		where.append(")");
		// With no usable group the IN list would be empty, so the method returns before querying;
		// the closing bracket already appended is then discarded.
		if (groupCount == 0){
			return filters;
		}

		Map<Integer, ReportFilterBean> templates = selectFilterMapByWhere(dbAction, where.toString());
		for (Integer filterId : templates.keySet()){
			ReportFilterBean filter = templates.get(filterId).duplicate();
			filter.setTransientBean(true);
			filters.put(filterId, filter);
		}
		return filters;
	}

	/**
	 * Returns the stored view-level templates of the given groups without duplicating them or
	 * setting the transient mark, so beans from here are not skipped by insert and update.
	 * groupIds must be non-null; an empty collection returns an empty map without a query.
	 */
	public Map<Integer, ReportFilterBean> selectViewLevelFilterTemplates(DBAction dbAction, Collection<Integer> groupIds) throws Exception {
		if (0 == groupIds.size()){
			return new HashMap<Integer, ReportFilterBean>();
		}

		StringBuffer where = new StringBuffer();
		where.append("WHERE a.FieldTemplateId = c.FieldTemplateId\n");
		where.append("AND (c.AssociatedReportId IS NULL OR c.AssociatedReportId = 0 OR c.AssociatedReportId = a.ReportId)\n");
		where.append("AND (a.ReportId IS NULL OR a.ReportId = 0)\n");
		where.append("AND a.FilterAlertCode = 'FILTER'\n");
		where.append("AND a.ViewLevelCachedFilterGroupId IN (");
		boolean first = true;
		for(Integer id : groupIds){
			if (!first) where.append(", ");
			where.append(UtilString.toSQL(id));
			first = false;
		}
		where.append(")\n");

		return selectFilterMapByWhere(dbAction, where.toString());	
	}

	/**
	 * Wraps the single alert code in a one-element array; null handling is that of the array
	 * overload.
	 */
	public Map<Integer, ReportFilterBean> selectFilterMap(DBAction dbAction, Integer reportId, String alertCode) throws Exception {
		return selectFilterMap(dbAction, reportId, new String[]{alertCode});		
	}
	
	/**
	 * Loads one report's filters whose FilterAlertCode is any of alertCodes, keyed by FilterId. A
	 * null reportId throws IllegalArgumentException, and a null or empty array returns an empty
	 * map. The reportId check comes first, so a null reportId throws even when alertCodes is
	 * empty.
	 */
	public Map<Integer, ReportFilterBean> selectFilterMap(DBAction dbAction, Integer reportId, String[] alertCodes) throws Exception {
		if (null == reportId){
			throw new IllegalArgumentException("reportId cannot be null");
		}
		if (alertCodes == null || alertCodes.length == 0){
			return new HashMap<Integer, ReportFilterBean>();
		}

		return selectFilterMapForAlertCodes(dbAction, reportId, alertCodes);	
	}

	/**
	 * Passes a null reportId, so the query is not limited to one report. It returns the matching
	 * filters of every report, and of rows with ReportId null or 0, in one map keyed by FilterId.
	 */
	public Map<Integer, ReportFilterBean> selectFilterMap(DBAction dbAction, String[] alertCodes) throws Exception {
		return selectFilterMapForAlertCodes(dbAction, null, alertCodes);	
	}

	/**
	 * Builds the where clause for selectFilterMapByWhere; the ReportId condition is added only
	 * when reportId is non-null. For example, reportId 42 with codes INTERSECTFILTER and
	 * MINUSFILTER gives an IN list of those two rendered codes, followed by a ReportId condition
	 * for 42.
	 */
	private Map<Integer, ReportFilterBean> selectFilterMapForAlertCodes(DBAction dbAction, 
										Integer reportId, String[] alertCodes) throws Exception {
		// This repeats the check made in the public overload, because the alertCodes-only overload
		// reaches here without it.
		if (alertCodes == null || alertCodes.length == 0){
			return new HashMap<Integer, ReportFilterBean>();
		}

		StringBuffer where = new StringBuffer();
		where.append("WHERE a.FieldTemplateId = c.FieldTemplateId\n");
		where.append("AND (c.AssociatedReportId IS NULL OR c.AssociatedReportId = 0 OR c.AssociatedReportId = a.ReportId)\n");
		where.append("AND a.FilterAlertCode IN (");
		boolean first = true;
		for(String code : alertCodes){
			if (!first) where.append(", ");
			where.append(UtilString.toSQL(code));
			first = false;
		}
		where.append(")\n");
		if (null != reportId){
			where.append("AND a.ReportId = ");
			where.append(UtilString.toSQL(reportId));
		}

		return selectFilterMapByWhere(dbAction, where.toString());	
	}

	/**
	 * Shared loader for the where-driven queries. whereClause is appended straight after the FROM
	 * line, so it must begin with WHERE, refer to the aliases a and c, and include the
	 * a.FieldTemplateId = c.FieldTemplateId join, as every caller here does. Without that join,
	 * the comma join would pair each filter with every template row. Results are keyed by
	 * FilterId, and the last duplicate wins.
	 */
	private Map<Integer, ReportFilterBean> selectFilterMapByWhere(DBAction dbAction, String whereClause) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectFilterMap()");
		try {
			sql.append("SELECT a.FilterId, a.ReportId, a.ColumnOperator, a.WhereClauseOperator,\n");
			sql.append("   a.BracketsBefore, a.BracketsAfter, a.ValueDataOne, a.ValueUnitCode, a.ValueDataTwo,\n");
			sql.append("   a.SortOrder, a.FilterAlertCode, a.OperatorColumnName, a.GroupDescription,\n");
			sql.append("   a.EditableFlag, a.DeliveryFilterCode, a.BroadcastId, a.FieldId, a.FieldTemplateId,\n");
			sql.append("   a.AlertId, a.CompareFieldId, a.CompareTemplateId, a.CacheDocumentId, a.FilterUUID, a.ViewLevelCachedFilterGroupId,\n");  
			sql.append("   c.DataTypeCode, c.ConvertedDataType\n");
			sql.append("FROM ReportFilter a, ReportFieldTemplate c\n");
			sql.append(whereClause);
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			Map<Integer, ReportFilterBean> filters = new HashMap<Integer, ReportFilterBean>();
			ReportFilterBean filter = null;
			while (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				filter.setOriginalDataTypeCode(rs.getString(25));
				filter.setConvertedDataType(rs.getString(26));
				filter.resetEBChangeStat();
				filters.put(filter.getFilterId(), filter);
			}
			logger.debug("Method selectFilterMap() completed successfully");
			logger.debug(filters.size() + " rows returned");
			return filters;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}

	/**
	 * Shorthand for the report's ordinary FILTER rows, with a null reportId rejected as in the
	 * array overload.
	 */
	public Map<Integer, ReportFilterBean> selectFilterMap(DBAction dbAction, Integer reportId) throws Exception {
		return selectFilterMap(dbAction, reportId, "FILTER");
	}

	/**
	 * Returns both INTERSECTFILTER and MINUSFILTER rows of the report in a single map keyed by
	 * FilterId; the FilterAlertCode on each bean tells the two kinds apart.
	 */
	public Map<Integer, ReportFilterBean> selectSubQueryFilters(DBAction dbAction, Integer reportId) throws Exception {
		return selectFilterMap(dbAction, reportId, new String[]{"INTERSECTFILTER", "MINUSFILTER"});
	}

	/**
	 * Returns the report's KPI rows keyed by FilterId.
	 */
	public Map<Integer, ReportFilterBean> selectKpiAlertMap(DBAction dbAction, Integer reportId) throws Exception {
		return selectFilterMap(dbAction, reportId, "KPI");
	}

	/**
	 * Returns the report's GROUP rows keyed by FilterId. A non-null fieldTemplateId narrows them
	 * to that template, while null returns the groups on every template.
	 */
	public Map<Integer, ReportFilterBean> selectGroupFilterMap(DBAction dbAction, Integer reportId, Integer fieldTemplateId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectFilterMap()");
		try {
			sql.append("SELECT a.FilterId, a.ReportId, a.ColumnOperator, a.WhereClauseOperator,\n");
			sql.append("   a.BracketsBefore, a.BracketsAfter, a.ValueDataOne, a.ValueUnitCode, a.ValueDataTwo,\n");
			sql.append("   a.SortOrder, a.FilterAlertCode, a.OperatorColumnName, a.GroupDescription,\n");
			sql.append("   a.EditableFlag, a.DeliveryFilterCode, a.BroadcastId, a.FieldId, a.FieldTemplateId,\n");
			sql.append("   a.AlertId, a.CompareFieldId, a.CompareTemplateId, a.CacheDocumentId, a.FilterUUID, a.ViewLevelCachedFilterGroupId,\n");  
			sql.append("   c.DataTypeCode, c.ConvertedDataType\n");
			sql.append("FROM ReportFilter a, ReportFieldTemplate c\n");
			sql.append("WHERE a.FieldTemplateId = c.FieldTemplateId\n");
			sql.append("AND (c.AssociatedReportId IS NULL OR c.AssociatedReportId = 0 OR c.AssociatedReportId = a.ReportId)\n");
			sql.append("AND a.FilterAlertCode = 'GROUP'\n");
			sql.append("AND a.ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			// The optional condition starts with its own newline, so the statement text is well
			// formed whether or not it is added.
			if(fieldTemplateId != null){
				sql.append("\nAND a.FieldTemplateId = ");
				sql.append(UtilString.toSQL(fieldTemplateId));
			}
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			Map<Integer, ReportFilterBean> filters = new HashMap<Integer, ReportFilterBean>();
			ReportFilterBean filter = null;
			while (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				filter.setOriginalDataTypeCode(rs.getString(25));
				filter.setConvertedDataType(rs.getString(26));
				filter.resetEBChangeStat();
				filters.put(filter.getFilterId(), filter);
			}
			logger.debug("Method selectGroupFilterMap() completed successfully");
			logger.debug(filters.size() + " rows returned");
			return filters;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}

	/**
	 * Returns the report's alert rows ordered by SortOrder. numericAlerts true selects CRITICAL,
	 * WARNING and NORMAL rows, and false selects GREEN, ORANGE and RED rows, so the two sets never
	 * mix in one call. The list keeps the database order, so the ORDER BY is what gives callers a
	 * stable sequence.
	 */
	public ArrayList<ReportFilterBean> selectAlertsForReport(DBAction dbAction, Integer reportId, boolean numericAlerts) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectAlertsForReport()");
		try {
			sql.append("SELECT a.FilterId, a.ReportId, a.ColumnOperator, a.WhereClauseOperator,\n");
			sql.append("   a.BracketsBefore, a.BracketsAfter, a.ValueDataOne, a.ValueUnitCode, a.ValueDataTwo,\n");
			sql.append("   a.SortOrder, a.FilterAlertCode, a.OperatorColumnName, a.GroupDescription,\n");
			sql.append("   a.EditableFlag, a.DeliveryFilterCode, a.BroadcastId, a.FieldId, a.FieldTemplateId,\n");
			sql.append("   a.AlertId, a.CompareFieldId, a.CompareTemplateId, a.CacheDocumentId, a.FilterUUID, a.ViewLevelCachedFilterGroupId,\n");  
			sql.append("   c.DataTypeCode, c.ConvertedDataType\n");
			sql.append("FROM ReportFilter a, ReportFieldTemplate c\n");
			sql.append("WHERE a.FieldTemplateId = c.FieldTemplateId\n");
			sql.append("AND (c.AssociatedReportId IS NULL OR c.AssociatedReportId = 0 OR c.AssociatedReportId = a.ReportId)\n");
			sql.append("AND a.FilterAlertCode IN (");
			if (numericAlerts) {
				sql.append("'CRITICAL', 'WARNING', 'NORMAL'");
			} else {
				sql.append("'GREEN', 'ORANGE', 'RED'");
			}
			sql.append(")\n");
			sql.append("AND a.ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			// Rows with equal SortOrder come back in whatever order the database chooses.
			sql.append("\nORDER BY a.SortOrder\n");
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			ArrayList<ReportFilterBean> alerts = new ArrayList<ReportFilterBean>();
			ReportFilterBean filter = null;
			while (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				filter.setOriginalDataTypeCode(rs.getString(25));
				filter.setConvertedDataType(rs.getString(26));
				filter.resetEBChangeStat();
				alerts.add(filter);
			}
			logger.debug("Method selectAlertsForReport() completed successfully");
			logger.debug(alerts.size() + " results returned");
			return alerts;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}

	/**
	 * Returns the filters attached to one alert of one report, ordered by SortOrder. A null
	 * filterAlertCode drops the code condition, so rows of every code that carry that AlertId come
	 * back.
	 */
	public ArrayList<ReportFilterBean> selectFiltersForAlert(DBAction dbAction, Integer reportId, Integer alertId, String filterAlertCode) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectAlertsForReport()");
		try {
			sql.append("SELECT a.FilterId, a.ReportId, a.ColumnOperator, a.WhereClauseOperator,\n");
			sql.append("   a.BracketsBefore, a.BracketsAfter, a.ValueDataOne, a.ValueUnitCode, a.ValueDataTwo,\n");
			sql.append("   a.SortOrder, a.FilterAlertCode, a.OperatorColumnName, a.GroupDescription,\n");
			sql.append("   a.EditableFlag, a.DeliveryFilterCode, a.BroadcastId, a.FieldId, a.FieldTemplateId,\n");
			sql.append("   a.AlertId, a.CompareFieldId, a.CompareTemplateId, a.CacheDocumentId, a.FilterUUID, a.ViewLevelCachedFilterGroupId,\n");  
			sql.append("   c.DataTypeCode, c.ConvertedDataType\n");
			sql.append("FROM ReportFilter a, ReportFieldTemplate c\n");
			sql.append("WHERE a.FieldTemplateId = c.FieldTemplateId\n");
			sql.append("AND (c.AssociatedReportId IS NULL OR c.AssociatedReportId = 0 OR c.AssociatedReportId = a.ReportId)\n");
			if (filterAlertCode != null) {
				// Each added fragment starts with a space, which separates it from the text before
				// it even where no newline was appended.
				sql.append(" AND a.FilterAlertCode  = ");
				sql.append(UtilString.toSQL(filterAlertCode));
			}
			
			sql.append(" AND a.AlertId = ");
			sql.append(UtilString.toSQL(alertId));
			
			sql.append(" AND a.ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			sql.append("\nORDER BY a.SortOrder\n");
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			ArrayList<ReportFilterBean> alerts = new ArrayList<ReportFilterBean>();
			ReportFilterBean filter = null;
			while (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				filter.setOriginalDataTypeCode(rs.getString(25));
				filter.setConvertedDataType(rs.getString(26));
				filter.resetEBChangeStat();
				alerts.add(filter);
			}
			logger.debug("Method selectAlertsForReport() completed successfully");
			logger.debug(alerts.size() + " results returned");
			return alerts;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}
	/**
	 * Loads the filters of several alerts at once and groups them by AlertId. Each list is in
	 * SortOrder order because rows arrive sorted and are appended in turn. A null or empty
	 * alertIds returns the empty map without a query, and alerts with no rows get no entry.
	 */
	public Map<Integer, ArrayList<ReportFilterBean>> selectFiltersForAlertList(DBAction dbAction, Integer reportId, Collection<Integer> alertIds, String filterAlertCode) throws Exception {
		
		Map<Integer, ArrayList<ReportFilterBean>> alertsMap = new HashMap<Integer, ArrayList<ReportFilterBean>>();
		
		if ( (alertIds == null) || (alertIds.isEmpty()) ) {
			
			//we return an empty map instead of null
			return alertsMap;
		}
		
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectAlertsForReport()");
		try {
			sql.append("SELECT a.FilterId, a.ReportId, a.ColumnOperator, a.WhereClauseOperator,\n");
			sql.append("   a.BracketsBefore, a.BracketsAfter, a.ValueDataOne, a.ValueUnitCode, a.ValueDataTwo,\n");
			sql.append("   a.SortOrder, a.FilterAlertCode, a.OperatorColumnName, a.GroupDescription,\n");
			sql.append("   a.EditableFlag, a.DeliveryFilterCode, a.BroadcastId, a.FieldId, a.FieldTemplateId,\n");
			sql.append("   a.AlertId, a.CompareFieldId, a.CompareTemplateId, a.CacheDocumentId, a.FilterUUID, a.ViewLevelCachedFilterGroupId,\n");  
			sql.append("   c.DataTypeCode, c.ConvertedDataType\n");
			sql.append("FROM ReportFilter a, ReportFieldTemplate c\n");
			sql.append("WHERE a.FieldTemplateId = c.FieldTemplateId\n");
			// Besides the usual template test, this query also accepts a template whose
			// AssociatedReportId appears as FormatValue in an APPENDLINKREPORT ReportFormat row of
			// the same report whose EntityId is the filter's FieldId.
			sql.append("AND (c.AssociatedReportId IS NULL OR c.AssociatedReportId = 0 OR c.AssociatedReportId = a.ReportId OR \n");
			sql.append("c.AssociatedReportId IN (select FormatValue From ReportFormat where FormatTypeCode = 'APPENDLINKREPORT' and EntityId = a.FieldId and ReportId = a.ReportId))\n");
			if (filterAlertCode != null) {
				sql.append(" AND a.FilterAlertCode  = ");
				sql.append(UtilString.toSQL(filterAlertCode));
			}
			
			// The IN list opens with -1 so every id can be written with a leading comma and no
			// first-element flag. For example, ids 7 and 9 produce a list of -1, 7 and 9. A row
			// whose AlertId is -1 would match as well.
			sql.append(" AND a.AlertId IN (-1 ");
			
			for ( Integer alertId : alertIds ) {
				
				sql.append(",");
				sql.append(UtilString.toSQL(alertId));
			}
			
			sql.append(" )");
			
			sql.append(" AND a.ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			sql.append("\nORDER BY a.SortOrder\n");
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			ReportFilterBean filter = null;
			ArrayList<ReportFilterBean> alertsList = null;
			
			while (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				
				filter.setOriginalDataTypeCode(rs.getString(25));
				filter.setConvertedDataType(rs.getString(26));
				filter.resetEBChangeStat();
				
				// A list is created the first time an AlertId is seen and stored back after each
				// add, so each AlertId ends up with exactly one list.
				alertsList = alertsMap.get(filter.getAlertId());
				
				if ( alertsList == null ) {
					
					alertsList = new ArrayList<ReportFilterBean>();
				}
				
				alertsList.add(filter);
				
				alertsMap.put(filter.getAlertId(), alertsList);
			}
			logger.debug("Method selectAlertsForReport() completed successfully");
			logger.debug(alertsMap.size() + " results returned");
			return alertsMap;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}

	/**
	 * Returns each OPEN or DRAFT, non-ADHOC report that has at least one filter on the given
	 * FieldTemplateId, each id once because of DISTINCT. Only FieldTemplateId is checked, so a
	 * report that uses the template only as CompareTemplateId is not listed.
	 */
	public ArrayList<Integer> getReportIds(DBAction dbAction, Integer fieldTemplateId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method getReportIds()");
		try {
			sql.append("SELECT DISTINCT h.ReportId\n");
			sql.append("FROM ReportFilter f, ReportHeader h\n");
			sql.append("WHERE f.FieldTemplateId = ");
			sql.append(UtilString.toSQL(fieldTemplateId));
			sql.append("\nAND f.ReportId = h.ReportId\n");
			sql.append("AND (\n");
			sql.append("   h.ReportStatusCode = 'OPEN'\n");
			sql.append("   OR h.ReportStatusCode = 'DRAFT'\n");
			sql.append(")\n");			
			sql.append("AND h.RoleCode != 'ADHOC'\n");
			logger.debug("ReportField SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();
			
			// Ids arrive in database order, since there is no ORDER BY.
			ArrayList<Integer> reportIds = new ArrayList<Integer>();
			while (rs.next()) {
				reportIds.add(ResultSetUtil.getInteger(rs.getObject(1)));
			}
			logger.debug("Method getReportIds() completed successfully");
			logger.debug(reportIds.size() + " rows returned");
			return reportIds;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}		
	}

	/**
	 * For broadcast context, whether to select report level BROADCASTFILTERs or delivery level BROADCASTFILTERs.
	 */
	public ArrayList<ReportFilterBean> selectBroadcastFilters(DBAction dbAction, Integer reportId, Integer broadcastId) throws Exception { 
		// A null broadcastId returns all of the report's BROADCASTFILTER rows; otherwise only the
		// rows of that broadcast are returned, ordered by SortOrder. Unlike the other template
		// joins, there is no AssociatedReportId condition here.
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectBroadcastFilters()");
		try {
			sql.append("SELECT a.FilterId, a.ReportId, a.ColumnOperator, a.WhereClauseOperator,\n");
			sql.append("   a.BracketsBefore, a.BracketsAfter, a.ValueDataOne, a.ValueUnitCode, a.ValueDataTwo,\n");
			sql.append("   a.SortOrder, a.FilterAlertCode, a.OperatorColumnName, a.GroupDescription,\n");
			sql.append("   a.EditableFlag, a.DeliveryFilterCode, a.BroadcastId, a.FieldId, a.FieldTemplateId,\n");
			sql.append("   a.AlertId, a.CompareFieldId, a.CompareTemplateId, a.CacheDocumentId, a.FilterUUID, a.ViewLevelCachedFilterGroupId,\n");  
			sql.append("   c.DataTypeCode, c.ConvertedDataType\n");
			sql.append("FROM ReportFilter a, ReportFieldTemplate c\n");
			sql.append("WHERE a.FieldTemplateId = c.FieldTemplateId\n");
			sql.append("AND a.FilterAlertCode = 'BROADCASTFILTER'\n");
			sql.append("AND a.ReportId = ");
			sql.append(UtilString.toSQL(reportId));
			if(broadcastId != null){
				sql.append("\nAND a.BroadcastId = ");
				sql.append(UtilString.toSQL(broadcastId));
			}
			sql.append("\nORDER BY a.SortOrder\n");
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();
			ArrayList<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();
			ReportFilterBean filter = null;
			while (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				filter.setOriginalDataTypeCode(rs.getString(25));
				filter.setConvertedDataType(rs.getString(26));
				filter.resetEBChangeStat();
				filters.add(filter);
			}
			logger.debug("Method selectBroadcastFilters() completed successfully");
			logger.debug(filters.size() + " rows returned");
			return filters;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}		
	}

	/**
	 * Lists filters of OPEN or DRAFT reports that have all three format rows: FILTERPROMPT set to
	 * DROPDOWN, FILTERVALUES set to CACHED, and PROMPTREFRESH set to SCHEDULED. The aliases f1, f2
	 * and f3 are separate joins on ReportFormat, each tied to the same report and FilterId, so a
	 * missing row of any one type drops the filter. No template join is made, so the data-type
	 * fields stay unset.
	 */
	public ArrayList<ReportFilterBean> selectScheduledCachedFilters(DBAction dbAction) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectScheduledCachedFilters()");
		try {
			sql.append("SELECT a.FilterId, a.ReportId, a.ColumnOperator, a.WhereClauseOperator,\n");
			sql.append("   a.BracketsBefore, a.BracketsAfter, a.ValueDataOne, a.ValueUnitCode, a.ValueDataTwo,\n");
			sql.append("   a.SortOrder, a.FilterAlertCode, a.OperatorColumnName, a.GroupDescription,\n");
			sql.append("   a.EditableFlag, a.DeliveryFilterCode, a.BroadcastId, a.FieldId, a.FieldTemplateId,\n");
			sql.append("   a.AlertId, a.CompareFieldId, a.CompareTemplateId, a.CacheDocumentId, a.FilterUUID, a.ViewLevelCachedFilterGroupId\n"); 
			// A filter with more than one matching row for any of the three format types appears
			// once per combination in the list.
			sql.append("FROM ReportFilter a, ReportHeader b, ReportFormat f1, ReportFormat f2, ReportFormat f3\n");
			sql.append("WHERE a.ReportId = b.ReportId\n");
			sql.append("AND (b.ReportStatusCode = 'OPEN' OR b.ReportStatusCode = 'DRAFT')\n");
			sql.append("AND f1.ReportId = a.ReportId\n");
			sql.append("AND f1.EntityCode = 'FILTER'\n");
			sql.append("AND f1.EntityId = a.FilterId\n");
			sql.append("AND f1.FormatTypeCode = 'FILTERPROMPT'\n");
			sql.append("AND f1.FormatCode = 'DROPDOWN'\n");
			sql.append("AND f2.ReportId = a.ReportId\n");
			sql.append("AND f2.EntityCode = 'FILTER'\n");
			sql.append("AND f2.EntityId = a.FilterId\n");
			sql.append("AND f2.FormatTypeCode = 'FILTERVALUES'\n");
			sql.append("AND f2.FormatCode = 'CACHED'\n");
			sql.append("AND f3.ReportId = a.ReportId\n");
			sql.append("AND f3.EntityCode = 'FILTER'\n");
			sql.append("AND f3.EntityId = a.FilterId\n");
			sql.append("AND f3.FormatTypeCode = 'PROMPTREFRESH'\n");
			sql.append("AND f3.FormatCode = 'SCHEDULED'\n");
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();
			ArrayList<ReportFilterBean> reportFilters = new ArrayList<ReportFilterBean>();
			ReportFilterBean filter = null;
			while (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				filter.resetEBChangeStat();
				reportFilters.add(filter);
			}
			logger.debug("Method selectScheduledCachedFilters() completed successfully");
			logger.debug(reportFilters.size() + " rows returned");
			return reportFilters;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}

	/**
	 * Applies the same three-format test as the list version to one FilterId. Returns null when
	 * the filter is missing, lacks any of the three format rows, or belongs to a report that is
	 * neither OPEN nor DRAFT.
	 */
	public ReportFilterBean selectScheduledCachedFilter(DBAction dbAction, Integer filterId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectScheduledCachedFilter()");
		try {
			sql.append("SELECT a.FilterId, a.ReportId, a.ColumnOperator, a.WhereClauseOperator,\n");
			sql.append("   a.BracketsBefore, a.BracketsAfter, a.ValueDataOne, a.ValueUnitCode, a.ValueDataTwo,\n");
			sql.append("   a.SortOrder, a.FilterAlertCode, a.OperatorColumnName, a.GroupDescription,\n");
			sql.append("   a.EditableFlag, a.DeliveryFilterCode, a.BroadcastId, a.FieldId, a.FieldTemplateId,\n");
			sql.append("   a.AlertId, a.CompareFieldId, a.CompareTemplateId, a.CacheDocumentId, a.FilterUUID, a.ViewLevelCachedFilterGroupId\n"); 
			sql.append("FROM ReportFilter a, ReportHeader b, ReportFormat f1, ReportFormat f2, ReportFormat f3\n");
			sql.append("WHERE a.FilterId = ");
			sql.append(UtilString.toSQL(filterId));
			sql.append("\nAND a.ReportId = b.ReportId\n");
			sql.append("AND (b.ReportStatusCode = 'OPEN' OR b.ReportStatusCode = 'DRAFT')\n");
			sql.append("AND f1.ReportId = a.ReportId\n");
			sql.append("AND f1.EntityCode = 'FILTER'\n");
			sql.append("AND f1.EntityId = a.FilterId\n");
			sql.append("AND f1.FormatTypeCode = 'FILTERPROMPT'\n");
			sql.append("AND f1.FormatCode = 'DROPDOWN'\n");
			sql.append("AND f2.ReportId = a.ReportId\n");
			sql.append("AND f2.EntityCode = 'FILTER'\n");
			sql.append("AND f2.EntityId = a.FilterId\n");
			sql.append("AND f2.FormatTypeCode = 'FILTERVALUES'\n");
			sql.append("AND f2.FormatCode = 'CACHED'\n");
			sql.append("AND f3.ReportId = a.ReportId\n");
			sql.append("AND f3.EntityCode = 'FILTER'\n");
			sql.append("AND f3.EntityId = a.FilterId\n");
			sql.append("AND f3.FormatTypeCode = 'PROMPTREFRESH'\n");
			sql.append("AND f3.FormatCode = 'SCHEDULED'\n");
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();
			ReportFilterBean filter = null;
			// Only the first row is read, so extra copies produced by duplicate format rows are
			// ignored.
			if (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				filter.resetEBChangeStat();
			}
			logger.debug("Method selectScheduledCachedFilter() completed successfully");
			return filter;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}

	/**
	 * Looks up one filter whose FILTERVALUES format is QUERY and whose PROMPTREFRESH format is
	 * SCHEDULED, with any FILTERPROMPT code except DIRECT. The prompt's FormatCode is written into
	 * the caller's StringHolder, which must be non-null when a row is found and is left untouched
	 * when none is. The bean is the return value, or null if nothing matched.
	 */
	public ReportFilterBean selectScheduledQueryFilter(DBAction dbAction, Integer filterId, StringHolder prompt) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectScheduledQueryFilter()");
		try {
			sql.append("SELECT a.FilterId, a.ReportId, a.ColumnOperator, a.WhereClauseOperator,\n");
			sql.append("   a.BracketsBefore, a.BracketsAfter, a.ValueDataOne, a.ValueUnitCode, a.ValueDataTwo,\n");
			sql.append("   a.SortOrder, a.FilterAlertCode, a.OperatorColumnName, a.GroupDescription,\n");
			sql.append("   a.EditableFlag, a.DeliveryFilterCode, a.BroadcastId, a.FieldId, a.FieldTemplateId,\n");
			sql.append("   a.AlertId, a.CompareFieldId, a.CompareTemplateId, a.CacheDocumentId, a.FilterUUID, a.ViewLevelCachedFilterGroupId, f1.FormatCode\n"); 
			sql.append("FROM ReportFilter a, ReportHeader b, ReportFormat f1, ReportFormat f2, ReportFormat f3\n");
			sql.append("WHERE a.FilterId = ");
			sql.append(UtilString.toSQL(filterId));
			sql.append("\nAND a.ReportId = b.ReportId\n");
			sql.append("AND (b.ReportStatusCode = 'OPEN' OR b.ReportStatusCode = 'DRAFT')\n");
			sql.append("AND f1.ReportId = a.ReportId\n");
			sql.append("AND f1.EntityCode = 'FILTER'\n");
			sql.append("AND f1.EntityId = a.FilterId\n");
			sql.append("AND f1.FormatTypeCode = 'FILTERPROMPT'\n");
			// Any FILTERPROMPT code other than DIRECT qualifies here, whereas the cached lookups
			// require DROPDOWN exactly.
			sql.append("AND f1.FormatCode != 'DIRECT'\n");
			sql.append("AND f2.ReportId = a.ReportId\n");
			sql.append("AND f2.EntityCode = 'FILTER'\n");
			sql.append("AND f2.EntityId = a.FilterId\n");
			sql.append("AND f2.FormatTypeCode = 'FILTERVALUES'\n");
			sql.append("AND f2.FormatCode = 'QUERY'\n");
			sql.append("AND f3.ReportId = a.ReportId\n");
			sql.append("AND f3.EntityCode = 'FILTER'\n");
			sql.append("AND f3.EntityId = a.FilterId\n");
			sql.append("AND f3.FormatTypeCode = 'PROMPTREFRESH'\n");
			sql.append("AND f3.FormatCode = 'SCHEDULED'\n");
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();
			ReportFilterBean filter = null;
			if (rs.next()) {
				filter = new ReportFilterBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						rs.getString(3),
						rs.getString(4),
						ResultSetUtil.getInteger(rs.getObject(5)),
						ResultSetUtil.getInteger(rs.getObject(6)),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						ResultSetUtil.getBoolean(rs.getObject(14)),
						rs.getString(15),
						ResultSetUtil.getInteger(rs.getObject(16)),
						ResultSetUtil.getInteger(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						ResultSetUtil.getInteger(rs.getObject(19)),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)));
				// Column 25 here is f1.FormatCode, the FILTERPROMPT row's code, and not a template
				// data type as in the joined filter queries.
				prompt.set(rs.getString(25));
				filter.resetEBChangeStat();
			}
			logger.debug("Method selectScheduledQueryFilter() completed successfully");
			return filter;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}

	/**
	 * Whether there exists a filter in open reports or view definitions with this UUID.
	 */
	public boolean filterExistsWithUUID(DBAction dbAction, String filterUUID) throws Exception {
		// The inner join to ReportView with ViewStatusCode OPEN requires the filter's template to
		// belong to an open view. The left join to ReportHeader leaves the d columns null unless
		// the filter's report is OPEN.
		StringBuilder sql = new StringBuilder(1024);
		ResultSet rs = null;
		logger.debug("Entering method filterExistsWithUUID()");
		try {
			sql.append("SELECT COUNT(a.FilterId)  \n");
			sql.append("FROM ReportFilter a  \n");
			sql.append("INNER JOIN ReportFieldTemplate b  \n");
			sql.append("ON (a.FieldTemplateId = b.FieldTemplateId)  \n");
			sql.append("INNER JOIN ReportView c  \n");
			sql.append("ON (b.ViewId = c.ViewId AND c.ViewStatusCode = 'OPEN')  \n");
			sql.append("LEFT OUTER JOIN ReportHeader d  \n");
			sql.append("ON (a.ReportId = d.ReportId AND d.ReportStatusCode = 'OPEN')  \n");
			sql.append("WHERE  \n");
			// A row counts when its report is open (d.ReportId non-null and non-zero) or when its
			// ReportId is 0; a row with a null ReportId meets neither branch. The outer brackets
			// make the FilterUUID test apply to both branches.
			sql.append("((d.ReportId != 0 AND d.ReportId IS NOT NULL)   \n");
			sql.append(" OR (a.ReportId = 0 AND c.ViewId IS NOT NULL))  \n");
			sql.append("AND FilterUUID = ");
			sql.append(UtilString.toSQL(filterUUID));
			logger.debug("ReportFilter SELECT SQL: \n" + sql.toString() + "\n");
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();
			// COUNT without GROUP BY yields exactly one row, so the false return below is reached
			// only if the DBAction's result holds no row.
			if (rs.next()){
				Integer iCount = ResultSetUtil.getInteger(rs.getObject(1)); 
				// Any count above zero gives true; two matching filters give a count of 2 and
				// still return true.
				return (iCount > 0);
			}
			return false;
		}
		catch (Exception e) {
			logger.error("Errors occured obtaining ReportFilterBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}
}
