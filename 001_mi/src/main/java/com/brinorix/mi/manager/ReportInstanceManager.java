/*
 * Reads and writes rows of the ReportInstance table, some joined with ReportHeader and
 * ContentManagement, by building each SQL statement as text and running it through the caller's
 * DBAction. Every method follows the same cycle: append clauses to a StringBuffer with values
 * rendered by UtilString.toSQL, log the SQL, hand it to setStmtString, then run doSelect, doInsert
 * or doUpdate. The select methods turn each row into a ReportInstanceBean from the same 21-column
 * list, in the same order, and call resetEBChangeStat on each bean. The manager keeps no state of
 * its own, so connection, transaction and cleanup stay with the DBAction the caller passes in. On
 * failure each method logs the message and the SQL built so far, then rethrows the same exception.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.pool.DBType;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stateless, so one instance can serve any number of callers, provided each call gets its own
 * DBAction; setStmtString followed by a do-call on the same action is the only order the methods
 * depend on.
 */
public class ReportInstanceManager {

	private static final String revisionId = "$Id: ReportInstanceManager.java,v 1.36 2014/07/03 03:05:25 devuser Exp $";

	/**
	 * Shared by every method for the entry, SQL and completion traces at debug level, and for the
	 * error pair written before each rethrow.
	 */
	private static final Logger logger = Logger.getLogger(ReportInstanceManager.class.getName());
	
	/**
	 * Returns the instance whose ReportInstanceId matches, or null when no row matches; only the
	 * first row of the result is ever read.
	 */
	public ReportInstanceBean selectReportInstance(DBAction dbaction, 
			Integer reportInstanceId) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportInstance()");
		try {
			stmt.append("SELECT ReportInstanceId, ReportId, IpRequestor, ReportGMTDateTime,\n");
			stmt.append("   ReportDate, ReportTime, ReportDuration, ReportStatusCode, ReportStatusText,\n");
			stmt.append("   RowsProcessed, SQLText, PromptUsedFlag, RequestTypeCode, AccessFilterString,\n");
			stmt.append("   DocumentId, TrendCode, AlertCode, InstanceName, InstanceDescription, PublishUUID,\n");
			stmt.append("   IpCreator\n");
			stmt.append("FROM ReportInstance\n");
			// The ID is written straight into the statement text through UtilString.toSQL, so
			// there are no bind parameters for this query.
			stmt.append("WHERE ReportInstanceId = " + UtilString.toSQL(reportInstanceId));
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			// After setStmtString, doSelect with no argument runs the statement just set; rs is
			// kept outside the try so the finally block can close it.
			rs = dbaction.doSelect();
			ReportInstanceBean bean = null;
			if (rs.next()) {
				// The argument order follows the SELECT list exactly: columns 1 to 21 map position
				// by position to the constructor. Reordering or adding a column in the SELECT text
				// means changing this call, and every copy of it below, to match. Column 4
				// (ReportGMTDateTime) is read as a BigDecimal, column 5 (ReportDate) through
				// getDate, and column 12 (PromptUsedFlag) goes through ResultSetUtil.getBoolean.
				bean = new ReportInstanceBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						ResultSetUtil.getBigDecimal(rs.getObject(4)),
						rs.getDate(5),
						ResultSetUtil.getInteger(rs.getObject(6)),
						ResultSetUtil.getInteger(rs.getObject(7)),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						ResultSetUtil.getBoolean(rs.getObject(12)),
						rs.getString(13),
						rs.getString(14),
						ResultSetUtil.getInteger(rs.getObject(15)),
						rs.getString(16),
						rs.getString(17),
						rs.getString(18),
						rs.getString(19),
						rs.getString(20),
						ResultSetUtil.getInteger(rs.getObject(21)));
				// Every select method here calls resetEBChangeStat on each newly built bean before
				// handing it out, so a new loader should do the same.
				bean.resetEBChangeStat();
			}
			
			logger.debug("Method selectReportInstance() completed successfully");
			// Stays null when rs.next() was false, so callers must check for null before using the
			// result.
			return bean;
		} catch (Exception e) {
			// Logs the message and the partial SQL, then rethrows the same exception unchanged, so
			// callers still see the original failure type.
			logger.error("Errors occured obtaining ReportInstanceBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			// Runs on success and on failure. rs is still null here when doSelect itself threw.
			dbaction.closeResultSet(rs);
		}
	}

	/**
	 * Inserts one row in which SQLText is sent as a bound parameter and every other column is
	 * written inline through UtilString.toSQL; insertReportInstance only calls this on Oracle when
	 * SQLText is non-null.
	 */
	private void insertReportInstanceWithStatement(DBAction dbaction, ReportInstanceBean bean)
			throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		logger.debug("Entering method insertReportInstancePS()");
		
		try {
			stmt.append("INSERT INTO ReportInstance (\n");
			stmt.append("   ReportInstanceId, ReportId, IpRequestor, ReportGMTDateTime,\n");
			stmt.append("   ReportDate, ReportTime, ReportDuration, ReportStatusCode,\n");
			stmt.append("   ReportStatusText, RowsProcessed, SQLText, PromptUsedFlag,\n");
			stmt.append("   RequestTypeCode, AccessFilterString, DocumentId, TrendCode,\n");
			stmt.append("   AlertCode, InstanceName, InstanceDescription, PublishUUID,\n");
			stmt.append("   IpCreator) VALUES (\n");
			// The values must be appended in the same order as the 21 column names above, so
			// ReportInstanceId comes first and IpCreator last.
			stmt.append(UtilString.toSQL(bean.getReportInstanceId()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportId()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getIpRequestor()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportGMTDateTime()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportDate()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportTime()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportDuration()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportStatusCode()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportStatusText()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getRowsProcessed()));
			stmt.append(",");
			// The single placeholder stands in for SQLText, the eleventh column. Because it is the
			// only "?" in the text, it is parameter index 1.
			stmt.append("?");
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getPromptUsedFlag()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getRequestTypeCode()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getAccessFilterString()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getDocumentId()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getTrendCode()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getAlertCode()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getInstanceName()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getInstanceDescription()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getPublishUUID()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getIpCreator()));
			stmt.append(")");
			
			logger.debug("ReportInstance INSERT SQL: \n" + stmt.toString() + "\n");
			
			// dbaction.prepareStatement is given the finished text, so it takes no further
			// appends; all inline values must already be in place.
			PreparedStatement ps = dbaction.prepareStatement(stmt.toString());
			// Binds the SQL text as a string value, so its content is not pasted into the INSERT
			// itself.
			ps.setString(1, bean.getSQLText());
			// Runs on the PreparedStatement directly rather than through doInsert, so this path
			// bypasses dbaction's own insert handling.
			ps.executeUpdate();
			
			logger.debug("Method insertReportInstance() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured inserting into ReportInstance: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} 	
	}
		
	/**
	 * Inserts one ReportInstance row from every field of the bean, including the caller-supplied
	 * ReportInstanceId; no key is generated here.
	 */
	public void insertReportInstance(DBAction dbaction, ReportInstanceBean bean)
			throws Exception {
		// Both conditions must hold to take the bound-parameter path: on Oracle with a null
		// SQLText, and on every other database type, the fully inline statement below is used
		// instead.
		if (dbaction.getDbType() == DBType.ORACLE && bean.getSQLText() != null) {
			insertReportInstanceWithStatement(dbaction, bean);											  
			// The return keeps the inline INSERT below from also running, which would insert the
			// same row twice.
			return;
		}
		
		StringBuffer stmt = new StringBuffer(1024);
		logger.debug("Entering method insertReportInstance()");
		
		try {
			stmt.append("INSERT INTO ReportInstance (\n");
			stmt.append("   ReportInstanceId, ReportId, IpRequestor, ReportGMTDateTime,\n");
			stmt.append("   ReportDate, ReportTime, ReportDuration, ReportStatusCode,\n");
			stmt.append("   ReportStatusText, RowsProcessed, SQLText, PromptUsedFlag,\n");
			stmt.append("   RequestTypeCode, AccessFilterString, DocumentId, TrendCode,\n");
			stmt.append("   AlertCode, InstanceName, InstanceDescription, PublishUUID,\n");
			stmt.append("   IpCreator) VALUES (\n");
			// The value order must match the column list above, the same order as in
			// insertReportInstanceWithStatement.
			stmt.append(UtilString.toSQL(bean.getReportInstanceId()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportId()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getIpRequestor()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportGMTDateTime()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportDate()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportTime()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportDuration()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportStatusCode()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getReportStatusText()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getRowsProcessed()));
			stmt.append(",");
			// Here SQLText is rendered inline by UtilString.toSQL like the other columns, in
			// contrast to the Oracle branch, which binds it.
			stmt.append(UtilString.toSQL(bean.getSQLText()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getPromptUsedFlag()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getRequestTypeCode()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getAccessFilterString()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getDocumentId()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getTrendCode()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getAlertCode()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getInstanceName()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getInstanceDescription()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getPublishUUID()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(bean.getIpCreator()));
			stmt.append(")");
			
			logger.debug("ReportInstance INSERT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			// doInsert executes whatever was last passed to setStmtString, so the two calls must
			// stay paired and in this order.
			dbaction.doInsert();
			
			logger.debug("Method insertReportInstance() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured inserting into ReportInstance: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} 	
	}

	/**
	 * Overwrites every non-key column of the row whose ReportInstanceId equals the bean's, using
	 * the bean's current values, including any that are null; returns the count from doUpdate,
	 * which is 0 when no row has that ID.
	 */
	public int updateReportInstance(DBAction dbaction, ReportInstanceBean bean) 
			throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		logger.debug("Entering method updateReportInstance()");
		
		try {
			stmt.append("UPDATE ReportInstance\n");
			// Each assignment after the first starts with ", ", so a new column must be added with
			// the same leading separator to keep the SET list well formed.
			stmt.append("SET ReportId = " + UtilString.toSQL(bean.getReportId()));
			stmt.append(", IpRequestor = " + UtilString.toSQL(bean.getIpRequestor()));
			stmt.append(", ReportGMTDateTime = " + UtilString.toSQL(bean.getReportGMTDateTime()));
			stmt.append(", ReportDate = " + UtilString.toSQL(bean.getReportDate()));
			stmt.append(", ReportTime = " + UtilString.toSQL(bean.getReportTime()));
			stmt.append(", ReportDuration = " + UtilString.toSQL(bean.getReportDuration()));
			stmt.append(", ReportStatusCode = " + UtilString.toSQL(bean.getReportStatusCode()));
			stmt.append(", ReportStatusText = " + UtilString.toSQL(bean.getReportStatusText()));
			stmt.append(", RowsProcessed = " + UtilString.toSQL(bean.getRowsProcessed()));
			// SQLText is inlined on every database type here, unlike insertReportInstance, which
			// binds it on Oracle.
			stmt.append(", SQLText = " + UtilString.toSQL(bean.getSQLText()));
			stmt.append(", PromptUsedFlag = " + UtilString.toSQL(bean.getPromptUsedFlag()));
			stmt.append(", RequestTypeCode = " + UtilString.toSQL(bean.getRequestTypeCode()));
			stmt.append(", AccessFilterString = " + UtilString.toSQL(bean.getAccessFilterString()));
			stmt.append(", DocumentId = " + UtilString.toSQL(bean.getDocumentId()));
			stmt.append(", TrendCode = " + UtilString.toSQL(bean.getTrendCode()));
			stmt.append(", AlertCode = " + UtilString.toSQL(bean.getAlertCode()));
			stmt.append(", InstanceName = " + UtilString.toSQL(bean.getInstanceName()));
			stmt.append(", InstanceDescription = " + UtilString.toSQL(bean.getInstanceDescription()));
			stmt.append(", PublishUUID = " + UtilString.toSQL(bean.getPublishUUID()));
			stmt.append(", IpCreator = " + UtilString.toSQL(bean.getIpCreator()));
			// ReportInstanceId appears only in the WHERE clause, so this method cannot change an
			// instance's key.
			stmt.append("\nWHERE ReportInstanceId = " + UtilString.toSQL(bean.getReportInstanceId()));
			
			logger.debug("ReportInstance UPDATE SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			// The count is returned as is; no check is made that exactly one row changed.
			int ret = dbaction.doUpdate();
			
			logger.debug("Method updateReportInstance() completed successfully");
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured updating ReportInstance: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}
	/**
	 * 
	 * @param dbaction
	 * @param reportId old report ID
	 * @param newReportId new report ID
	 * @return number of records updated
	 * @throws Exception
	 */
	public int updateBookmarkInstances(DBAction dbaction, Integer reportId, Integer newReportId) 
			throws Exception {
		// Moves rows whose status is BOOKMARK, COMMENTBOOKMARK or BROADCASTBOOKMARK from reportId
		// to newReportId. Rows with any other status, OPEN or SNAPSHOT for example, stay on the
		// old report.
		StringBuffer stmt = new StringBuffer(1024);
		logger.debug("Entering method updateBookmarkInstances()");
		
		try {
			stmt.append("UPDATE ReportInstance\n");
			stmt.append("SET ReportId = ").append(UtilString.toSQL(newReportId)).append("\n");
			stmt.append("WHERE ReportId = ").append(UtilString.toSQL(reportId)).append("\n");
			// The three codes are spelled out as literals, so a new bookmark status must be added
			// here or its rows stay behind.
			stmt.append("AND (ReportStatusCode = 'BOOKMARK' OR ReportStatusCode = 'COMMENTBOOKMARK' OR ReportStatusCode = 'BROADCASTBOOKMARK')\n");
			
			logger.debug("ReportInstance UPDATE SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			int ret = dbaction.doUpdate();
			
			logger.debug("Method updateBookmarkInstances() completed successfully");
			logger.debug(ret + " rows updated");
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured updating ReportInstance: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}

	/**
	 * Delegates to the ID overload, so only the bean's ReportInstanceId matters and its other
	 * fields are ignored.
	 */
	public int deleteReportInstance(DBAction dbaction, ReportInstanceBean bean) 
			throws Exception {
		return deleteReportInstance(dbaction, bean.getReportInstanceId());
	}
	
	/**
	 * Deletes at most the rows whose ReportInstanceId matches and returns how many went, 0 when
	 * none matched.
	 */
	public int deleteReportInstance(DBAction dbaction, Integer reportInstanceId) 
			throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		logger.debug("Entering method deleteReportInstance()");
		
		try {
			stmt.append("DELETE FROM ReportInstance\n");
			stmt.append("WHERE ReportInstanceId = ");
			stmt.append(UtilString.toSQL(reportInstanceId));

			// Unlike most methods here, the debug message is only built when debug logging is on,
			// which saves the string concatenation otherwise.
			if (logger.isDebugEnabled()) {
				logger.debug("ReportInstance DELETE SQL: \n" + stmt.toString() + "\n");
			}
			
			dbaction.setStmtString(stmt.toString());
			// doUpdate is used for the DELETE as well; its return is the affected-row count that
			// the method passes back.
			int ret = dbaction.doUpdate();
			
			logger.debug("Method deleteReportInstance() completed successfully");
			logger.debug(ret + " rows deleted");
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured deleting from ReportInstance: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}

	/**
	 * Archives opened report instances for a report
	 * @param dbaction
	 * @param reportId
	 * @return number of archived instances 
	 * @throws Exception
	 */
	public int archiveReportInstances(DBAction dbaction, Integer reportId) 
			throws Exception {
		// Changes every OPEN instance of the given report to ARCHIVED and returns how many
		// changed. Running it twice in a row gives 0 the second time, because no OPEN rows remain.
		StringBuffer stmt = new StringBuffer(1024);
		logger.debug("Entering method archiveReportInstances()");
		
		try {
			stmt.append("UPDATE ReportInstance\n");
			stmt.append("SET ReportStatusCode = 'ARCHIVED'\n");
			stmt.append("WHERE ReportId = ").append(UtilString.toSQL(reportId)).append("\n");
			// Only OPEN rows are touched; bookmarks, snapshots and already archived rows keep
			// their status.
			stmt.append("AND ReportStatusCode = 'OPEN'\n");

			logger.debug("ReportInstance DELETE SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			int ret = dbaction.doUpdate();
			
			logger.debug("Method archiveReportInstance() completed successfully");
			logger.debug(ret + " rows updated");
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured update ReportInstance: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}
	
	/**
	 * Returns the ReportDuration of OPEN instances of one report created strictly after the report
	 * header's last modification, newest first; the list is empty, not null, when nothing matches.
	 */
	public ArrayList<Integer> selectReportDuration(DBAction dbaction,
			Integer reportId) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		ArrayList<Integer> ret = new ArrayList<Integer>();
		logger.debug("Entering method selectReportDuration()");
		try {
			stmt.append("SELECT ri.ReportDuration\n");
			stmt.append("FROM ReportInstance ri, ReportHeader rh\n");
			// The join to ReportHeader is needed for the LastModifiedGMTDateTime comparison below;
			// it does not add columns to the result.
			stmt.append("WHERE ri.ReportId = rh.ReportId").append("\n");
			stmt.append("AND ri.ReportId = ").append(UtilString.toSQL(reportId)).append("\n");
			stmt.append("AND ri.ReportStatusCode = 'OPEN'\n");
			// Strictly greater, so an instance stamped exactly at the header's modification time
			// is excluded; the snapshot queries below use >= instead.
			stmt.append("AND ri.ReportGMTDateTime > rh.LastModifiedGMTDateTime\n");
			stmt.append("ORDER BY ri.ReportGMTDateTime DESC\n");
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			// This call passes 3 to doSelect, where the other methods pass no argument or the
			// caller's fetchType.
			rs = dbaction.doSelect(3);
			while (rs.next()) {
				// Each element may be null when ReportDuration is NULL in that row; the list keeps
				// the ORDER BY order.
				ret.add(ResultSetUtil.getInteger(rs.getObject(1)));
			}
			
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportDuration: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dbaction.closeResultSet(rs);
		}
	}

	/**
	 * Returns OPEN instances of one report for one requestor and request type, newest first.
	 * fromGMTDateTime and includeAttachedReportsOnly add optional filters, and fetchType is passed
	 * on to doSelect untouched.
	 */
	public ArrayList<ReportInstanceBean> selectReportInstances(DBAction dbaction, Integer reportId, 
			Integer ipRequestor, String requestTypeCode, BigDecimal fromGMTDateTime, boolean includeAttachedReportsOnly, int fetchType) 
					throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportInstances()");
		try {
			stmt.append("SELECT ri.ReportInstanceId, ri.ReportId, ri.IpRequestor, ri.ReportGMTDateTime,\n");
			stmt.append("   ri.ReportDate, ri.ReportTime, ri.ReportDuration, ri.ReportStatusCode,\n");
			stmt.append("   ri.ReportStatusText, ri.RowsProcessed, ri.SQLText, ri.PromptUsedFlag,\n");
			stmt.append("   ri.RequestTypeCode, ri.AccessFilterString, ri.DocumentId, ri.TrendCode,\n");
			stmt.append("   ri.AlertCode, ri.InstanceName, ri.InstanceDescription, ri.PublishUUID,\n");
			stmt.append("   ri.IpCreator\n");
			stmt.append("FROM ReportInstance ri\n");
			stmt.append("WHERE ri.ReportId = ").append(UtilString.toSQL(reportId)).append("\n");
			stmt.append("AND ri.ReportStatusCode = 'OPEN'\n");
			// Unlike the bookmark and snapshot queries, IpRequestor must match here whatever the
			// request type.
			stmt.append("AND ri.IpRequestor = " + UtilString.toSQL(ipRequestor)).append("\n");
			// No newline follows this condition, which is why each optional clause below begins
			// with "\n".
			stmt.append("AND ri.RequestTypeCode = " + UtilString.toSQL(requestTypeCode));
			
			// Strict lower bound: with a from value of T, an instance stamped exactly T is left
			// out. A null value adds no time filter.
			if (fromGMTDateTime != null) {
				stmt.append("\nAND ri.ReportGMTDateTime > ").append(UtilString.toSQL(fromGMTDateTime));
			}
			// Both conditions are needed, so rows whose DocumentId is NULL and rows whose
			// DocumentId is 0 are both dropped when the flag is true.
			if (includeAttachedReportsOnly) {
				stmt.append("\nAND ri.DocumentId IS NOT NULL");
				stmt.append("\nAND ri.DocumentId != 0");
			}
			// ORDER BY must come after all WHERE conditions, so it is appended only once the
			// optional filters are in place.
			stmt.append("\nORDER BY ri.ReportGMTDateTime DESC\n");
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			// fetchType is not read here; it only selects which doSelect variant the DBAction
			// applies.
			rs = dbaction.doSelect(fetchType);
			ReportInstanceBean bean = null;
			ArrayList<ReportInstanceBean> ret = new ArrayList<ReportInstanceBean>();
			while (rs.next()) {
				bean = new ReportInstanceBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						ResultSetUtil.getBigDecimal(rs.getObject(4)),
						rs.getDate(5),
						ResultSetUtil.getInteger(rs.getObject(6)),
						ResultSetUtil.getInteger(rs.getObject(7)),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						ResultSetUtil.getBoolean(rs.getObject(12)),
						rs.getString(13),
						rs.getString(14),
						ResultSetUtil.getInteger(rs.getObject(15)),
						rs.getString(16),
						rs.getString(17),
						rs.getString(18),
						rs.getString(19),
						rs.getString(20),
						ResultSetUtil.getInteger(rs.getObject(21)));
				bean.resetEBChangeStat();
				ret.add(bean);
			}
			
			logger.debug("Method selectReportInstances() completed successfully");
			logger.debug(ret.size() + " rows returned");
			
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured obtaining LastReportInstance: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dbaction.closeResultSet(rs);
		}
	}
	
	/**
	 * Returns instances of any of the given reports that have the given status, newest first;
	 * reportIds must not be null, since a null list fails on size() inside the try and is logged
	 * and rethrown.
	 */
	public List<ReportInstanceBean> selectReportInstances(DBAction dbaction, List<Integer> reportIds, 
			String status, int fetchType) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportInstances()");
		try {
			stmt.append("SELECT ri.ReportInstanceId, ri.ReportId, ri.IpRequestor, ri.ReportGMTDateTime,\n");
			stmt.append("   ri.ReportDate, ri.ReportTime, ri.ReportDuration, ri.ReportStatusCode,\n");
			stmt.append("   ri.ReportStatusText, ri.RowsProcessed, ri.SQLText, ri.PromptUsedFlag,\n");
			stmt.append("   ri.RequestTypeCode, ri.AccessFilterString, ri.DocumentId, ri.TrendCode,\n");
			stmt.append("   ri.AlertCode, ri.InstanceName, ri.InstanceDescription, ri.PublishUUID,\n");
			stmt.append("   ri.IpCreator\n");
			stmt.append("FROM ReportInstance ri\n");
			stmt.append("WHERE ri.ReportId IN (");
			// A separator is written only when another ID follows, so three IDs produce two ", "
			// separators and no trailing comma.
			for (int i = 0; i < reportIds.size(); i++) {
				stmt.append(UtilString.toSQL(reportIds.get(i)));
				if (i + 1 < reportIds.size()) {
					stmt.append(", ");
				}
			}
			stmt.append(")");
			stmt.append("\n");
			// The status comes from the caller instead of a literal, so this overload can fetch
			// OPEN, BOOKMARK or any other code.
			stmt.append("\nAND ri.ReportStatusCode = " + UtilString.toSQL(status) + "\n");
			stmt.append("\nORDER BY ri.ReportGMTDateTime DESC\n");
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			rs = dbaction.doSelect(fetchType);
			ReportInstanceBean bean = null;
			ArrayList<ReportInstanceBean> ret = new ArrayList<ReportInstanceBean>();
			while (rs.next()) {
				bean = new ReportInstanceBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						ResultSetUtil.getBigDecimal(rs.getObject(4)),
						rs.getDate(5),
						ResultSetUtil.getInteger(rs.getObject(6)),
						ResultSetUtil.getInteger(rs.getObject(7)),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						ResultSetUtil.getBoolean(rs.getObject(12)),
						rs.getString(13),
						rs.getString(14),
						ResultSetUtil.getInteger(rs.getObject(15)),
						rs.getString(16),
						rs.getString(17),
						rs.getString(18),
						rs.getString(19),
						rs.getString(20),
						ResultSetUtil.getInteger(rs.getObject(21)));
				bean.resetEBChangeStat();
				ret.add(bean);
			}
			
			logger.debug("Method selectReportInstances() completed successfully");
			logger.debug(ret.size() + " rows returned");
			
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured obtaining LastReportInstance: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dbaction.closeResultSet(rs);
		}
	}

	/**
	 * Returns BOOKMARK instances of one report, newest first, that belong to the given
	 * organisation requestor or were made as PERSON requests.
	 */
	public ArrayList<ReportInstanceBean> selectReportBookmarks(DBAction dbaction, 
			Integer reportId, Integer ipRequestor) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportBookmarks()");
		try {
			stmt.append("SELECT ri.ReportInstanceId, ri.ReportId, ri.IpRequestor, ri.ReportGMTDateTime,\n");
			stmt.append("   ri.ReportDate, ri.ReportTime, ri.ReportDuration, ri.ReportStatusCode,\n");
			stmt.append("   ri.ReportStatusText, ri.RowsProcessed, ri.SQLText, ri.PromptUsedFlag,\n");
			stmt.append("   ri.RequestTypeCode, ri.AccessFilterString, ri.DocumentId, ri.TrendCode,\n");
			stmt.append("   ri.AlertCode, ri.InstanceName, ri.InstanceDescription, ri.PublishUUID,\n");
			stmt.append("   ri.IpCreator\n");
			stmt.append("FROM ReportInstance ri\n");
			stmt.append("WHERE ri.ReportId = ").append(UtilString.toSQL(reportId)).append("\n");
			stmt.append("AND ri.ReportStatusCode = 'BOOKMARK'\n");
			// The requestor filter binds only to ORGANISATION rows; PERSON rows match whatever
			// their IpRequestor is, because the OR branch has no IpRequestor condition.
			stmt.append("AND ((ri.RequestTypeCode = 'ORGANISATION' AND ri.IpRequestor = ");
			stmt.append(UtilString.toSQL(ipRequestor)).append(") OR (ri.RequestTypeCode = 'PERSON'))\n");
			stmt.append("ORDER BY ri.ReportGMTDateTime DESC\n");
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			rs = dbaction.doSelect();
			ReportInstanceBean bean = null;
			ArrayList<ReportInstanceBean> ret = new ArrayList<ReportInstanceBean>();
			while (rs.next()) {
				bean = new ReportInstanceBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						ResultSetUtil.getBigDecimal(rs.getObject(4)),
						rs.getDate(5),
						ResultSetUtil.getInteger(rs.getObject(6)),
						ResultSetUtil.getInteger(rs.getObject(7)),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						ResultSetUtil.getBoolean(rs.getObject(12)),
						rs.getString(13),
						rs.getString(14),
						ResultSetUtil.getInteger(rs.getObject(15)),
						rs.getString(16),
						rs.getString(17),
						rs.getString(18),
						rs.getString(19),
						rs.getString(20),
						ResultSetUtil.getInteger(rs.getObject(21)));
				bean.resetEBChangeStat();
				ret.add(bean);
			}
			
			logger.debug("Method selectReportBookmarks() completed successfully");
			logger.debug(ret.size() + " rows returned");
			
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportInstance records: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dbaction.closeResultSet(rs);
		}
	}
		
	/**
	 * Returns BOOKMARK instances across all reports created by one party within a time window.
	 * There is no ORDER BY, so row order is whatever the database returns.
	 */
	public List<ReportInstanceBean> selectReportBookmarks(DBAction dbaction, Integer ipOrgId, 
			Integer ipRequestor, BigDecimal startDateTime, BigDecimal endDateTime) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportBookmarks()");
		try {
			stmt.append("SELECT ri.ReportInstanceId, ri.ReportId, ri.IpRequestor, ri.ReportGMTDateTime,\n");
			stmt.append("   ri.ReportDate, ri.ReportTime, ri.ReportDuration, ri.ReportStatusCode,\n");
			stmt.append("   ri.ReportStatusText, ri.RowsProcessed, ri.SQLText, ri.PromptUsedFlag,\n");
			stmt.append("   ri.RequestTypeCode, ri.AccessFilterString, ri.DocumentId, ri.TrendCode,\n");
			stmt.append("   ri.AlertCode, ri.InstanceName, ri.InstanceDescription, ri.PublishUUID,\n");
			stmt.append("   ri.IpCreator\n");
			stmt.append("FROM ReportInstance ri\n");
			stmt.append("WHERE ri.ReportStatusCode = 'BOOKMARK'\n");
			// ipOrgId is compared with IpRequestor on ORGANISATION rows, while the ipRequestor
			// parameter is compared with IpCreator below; the code, not the parameter names,
			// decides which column each value filters.
			stmt.append("AND ((ri.RequestTypeCode = 'ORGANISATION' AND ri.IpRequestor = ");
			stmt.append(UtilString.toSQL(ipOrgId)).append(") OR (ri.RequestTypeCode = 'PERSON'))\n");
			stmt.append("AND ri.IpCreator = " + UtilString.toSQL(ipRequestor)).append("\n");
			// Both bounds are inclusive: with a start of S and an end of E, instances stamped
			// exactly S or exactly E are returned.
			stmt.append("AND ri.ReportGMTDateTime >= " + UtilString.toSQL(startDateTime)).append("\n");
			stmt.append("AND ri.ReportGMTDateTime <= " + UtilString.toSQL(endDateTime));
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			rs = dbaction.doSelect();
			ReportInstanceBean bean = null;
			ArrayList<ReportInstanceBean> ret = new ArrayList<ReportInstanceBean>();
			while (rs.next()) {
				bean = new ReportInstanceBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						ResultSetUtil.getBigDecimal(rs.getObject(4)),
						rs.getDate(5),
						ResultSetUtil.getInteger(rs.getObject(6)),
						ResultSetUtil.getInteger(rs.getObject(7)),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						ResultSetUtil.getBoolean(rs.getObject(12)),
						rs.getString(13),
						rs.getString(14),
						ResultSetUtil.getInteger(rs.getObject(15)),
						rs.getString(16),
						rs.getString(17),
						rs.getString(18),
						rs.getString(19),
						rs.getString(20),
						ResultSetUtil.getInteger(rs.getObject(21)));
				bean.resetEBChangeStat();
				ret.add(bean);
			}
			
			logger.debug("Method selectReportBookmarks() completed successfully");
			logger.debug(ret.size() + " rows returned");
			
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportInstance records: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dbaction.closeResultSet(rs);
		}
	}
		
	/**
	 * Looks up an instance by PublishUUID and returns the first matching row, or null when none
	 * matches; if several rows share the UUID, only the first returned is used.
	 */
	public ReportInstanceBean selectReportInstanceByUUID(DBAction dbaction, String publishUUID) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportInstanceByUUID()");
		try {
			stmt.append("SELECT ri.ReportInstanceId, ri.ReportId, ri.IpRequestor, ri.ReportGMTDateTime,\n");
			stmt.append("   ri.ReportDate, ri.ReportTime, ri.ReportDuration, ri.ReportStatusCode,\n");
			stmt.append("   ri.ReportStatusText, ri.RowsProcessed, ri.SQLText, ri.PromptUsedFlag,\n");
			stmt.append("   ri.RequestTypeCode, ri.AccessFilterString, ri.DocumentId, ri.TrendCode,\n");
			stmt.append("   ri.AlertCode, ri.InstanceName, ri.InstanceDescription, ri.PublishUUID,\n");
			stmt.append("   ri.IpCreator\n");
			stmt.append("FROM ReportInstance ri\n");
			stmt.append("WHERE ri.PublishUUID = " + UtilString.toSQL(publishUUID));
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			rs = dbaction.doSelect();
			ReportInstanceBean bean = null;
			
			// Only the first row is read, and any further rows are ignored.
			if(rs.next()){
				bean = new ReportInstanceBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						ResultSetUtil.getBigDecimal(rs.getObject(4)),
						rs.getDate(5),
						ResultSetUtil.getInteger(rs.getObject(6)),
						ResultSetUtil.getInteger(rs.getObject(7)),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						ResultSetUtil.getBoolean(rs.getObject(12)),
						rs.getString(13),
						rs.getString(14),
						ResultSetUtil.getInteger(rs.getObject(15)),
						rs.getString(16),
						rs.getString(17),
						rs.getString(18),
						rs.getString(19),
						rs.getString(20),
						ResultSetUtil.getInteger(rs.getObject(21)));
				bean.resetEBChangeStat();
			}
			
			logger.debug("Method selectReportInstanceByUUID() completed successfully");
			
			
			
			return bean;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportInstance records: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dbaction.closeResultSet(rs);
		}
	}
	/**
	 * Returns SNAPSHOT instances of one report, newest first, for the given organisation requestor
	 * or any PERSON request, limited to those taken at or after the header's last modification.
	 */
	public ArrayList<ReportInstanceBean> selectReportSnapshots(DBAction dbaction, 
			Integer reportId, Integer ipRequestor) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportSnapshots()");
		try {
			stmt.append("SELECT ri.ReportInstanceId, ri.ReportId, ri.IpRequestor, ri.ReportGMTDateTime,\n");
			stmt.append("   ri.ReportDate, ri.ReportTime, ri.ReportDuration, ri.ReportStatusCode,\n");
			stmt.append("   ri.ReportStatusText, ri.RowsProcessed, ri.SQLText, ri.PromptUsedFlag,\n");
			stmt.append("   ri.RequestTypeCode, ri.AccessFilterString, ri.DocumentId, ri.TrendCode,\n");
			stmt.append("   ri.AlertCode, ri.InstanceName, ri.InstanceDescription, ri.PublishUUID,\n");
			stmt.append("   ri.IpCreator\n");
			stmt.append("FROM ReportInstance ri, ReportHeader rh\n");
			stmt.append("WHERE ri.ReportId = ").append(UtilString.toSQL(reportId)).append("\n");
			stmt.append("AND ri.ReportStatusCode = 'SNAPSHOT'\n");
			stmt.append("AND ((ri.RequestTypeCode = 'ORGANISATION' AND ri.IpRequestor = ");
			stmt.append(UtilString.toSQL(ipRequestor)).append(") OR (ri.RequestTypeCode = 'PERSON'))\n");
			stmt.append("AND ri.ReportId = rh.ReportId\n");
			// Inclusive, so a snapshot stamped at the same instant as the header change still
			// counts, whereas selectReportDuration excludes it.
			stmt.append("AND ri.ReportGMTDateTime >= rh.LastModifiedGMTDateTime\n");
			stmt.append("ORDER BY ri.ReportGMTDateTime DESC\n");
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			rs = dbaction.doSelect();
			ReportInstanceBean bean = null;
			ArrayList<ReportInstanceBean> ret = new ArrayList<ReportInstanceBean>();
			while (rs.next()) {
				bean = new ReportInstanceBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						ResultSetUtil.getBigDecimal(rs.getObject(4)),
						rs.getDate(5),
						ResultSetUtil.getInteger(rs.getObject(6)),
						ResultSetUtil.getInteger(rs.getObject(7)),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						ResultSetUtil.getBoolean(rs.getObject(12)),
						rs.getString(13),
						rs.getString(14),
						ResultSetUtil.getInteger(rs.getObject(15)),
						rs.getString(16),
						rs.getString(17),
						rs.getString(18),
						rs.getString(19),
						rs.getString(20),
						ResultSetUtil.getInteger(rs.getObject(21)));
				bean.resetEBChangeStat();
				ret.add(bean);
			}
			
			logger.debug("Method selectReportSnapshots() completed successfully");
			logger.debug(ret.size() + " rows returned");
			
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportInstance records: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dbaction.closeResultSet(rs);
		}
	}

	/**
	 * Returns SNAPSHOT instances across all reports, made by one creator within an inclusive time
	 * window and not older than their report header's last modification; the rows are unordered.
	 */
	public List<ReportInstanceBean> selectReportSnapshots(DBAction dbaction, Integer ipOrgId, 
			Integer ipRequestor, BigDecimal startDateTime, BigDecimal endDateTime) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportSnapshots()");
		try {
			stmt.append("SELECT ri.ReportInstanceId, ri.ReportId, ri.IpRequestor, ri.ReportGMTDateTime,\n");
			stmt.append("   ri.ReportDate, ri.ReportTime, ri.ReportDuration, ri.ReportStatusCode,\n");
			stmt.append("   ri.ReportStatusText, ri.RowsProcessed, ri.SQLText, ri.PromptUsedFlag,\n");
			stmt.append("   ri.RequestTypeCode, ri.AccessFilterString, ri.DocumentId, ri.TrendCode,\n");
			stmt.append("   ri.AlertCode, ri.InstanceName, ri.InstanceDescription, ri.PublishUUID,\n");
			stmt.append("   ri.IpCreator\n");
			stmt.append("FROM ReportInstance ri, ReportHeader rh\n");
			stmt.append("WHERE ri.ReportStatusCode = 'SNAPSHOT'\n");
			stmt.append("AND ((ri.RequestTypeCode = 'ORGANISATION' AND ri.IpRequestor = ");
			stmt.append(UtilString.toSQL(ipOrgId)).append(") OR (ri.RequestTypeCode = 'PERSON'))\n");
			stmt.append("AND ri.ReportId = rh.ReportId\n");
			stmt.append("AND ri.ReportGMTDateTime >= rh.LastModifiedGMTDateTime\n");
			// As in the bookmark overload, the ipRequestor parameter filters IpCreator, and
			// ipOrgId filters IpRequestor on ORGANISATION rows only.
			stmt.append("AND ri.IpCreator = " + UtilString.toSQL(ipRequestor)).append("\n");
			stmt.append("AND ri.ReportGMTDateTime >= " + UtilString.toSQL(startDateTime)).append("\n");
			stmt.append("AND ri.ReportGMTDateTime <= " + UtilString.toSQL(endDateTime));
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			rs = dbaction.doSelect();
			ReportInstanceBean bean = null;
			ArrayList<ReportInstanceBean> ret = new ArrayList<ReportInstanceBean>();
			while (rs.next()) {
				bean = new ReportInstanceBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						ResultSetUtil.getBigDecimal(rs.getObject(4)),
						rs.getDate(5),
						ResultSetUtil.getInteger(rs.getObject(6)),
						ResultSetUtil.getInteger(rs.getObject(7)),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						ResultSetUtil.getBoolean(rs.getObject(12)),
						rs.getString(13),
						rs.getString(14),
						ResultSetUtil.getInteger(rs.getObject(15)),
						rs.getString(16),
						rs.getString(17),
						rs.getString(18),
						rs.getString(19),
						rs.getString(20),
						ResultSetUtil.getInteger(rs.getObject(21)));
				bean.resetEBChangeStat();
				ret.add(bean);
			}
			
			logger.debug("Method selectReportSnapshots() completed successfully");
			logger.debug(ret.size() + " rows returned");
			
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportInstance records: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dbaction.closeResultSet(rs);
		}
	}
	/**
	 * Returns every instance of one report whose status equals bookmarkType, with no requestor or
	 * time filter and no ORDER BY.
	 */
	public ArrayList<ReportInstanceBean> selectAllReportBookmarks(DBAction dbaction, 
			Integer reportId, String bookmarkType) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectAllReportBookmarks()");
		try {
			stmt.append("SELECT ri.ReportInstanceId, ri.ReportId, ri.IpRequestor, ri.ReportGMTDateTime,\n");
			stmt.append("   ri.ReportDate, ri.ReportTime, ri.ReportDuration, ri.ReportStatusCode,\n");
			stmt.append("   ri.ReportStatusText, ri.RowsProcessed, ri.SQLText, ri.PromptUsedFlag,\n");
			stmt.append("   ri.RequestTypeCode, ri.AccessFilterString, ri.DocumentId, ri.TrendCode,\n");
			stmt.append("   ri.AlertCode, ri.InstanceName, ri.InstanceDescription, ri.PublishUUID,\n");
			stmt.append("   ri.IpCreator\n");
			stmt.append("FROM ReportInstance ri\n");
			stmt.append("WHERE ri.ReportId = ").append(UtilString.toSQL(reportId)).append("\n");
			// Any status string is accepted, so passing OPEN returns open instances as well; the
			// name bookmarkType does not restrict it.
			stmt.append("AND ri.ReportStatusCode = ").append(UtilString.toSQL(bookmarkType));
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			rs = dbaction.doSelect();
			ReportInstanceBean bean = null;
			ArrayList<ReportInstanceBean> ret = new ArrayList<ReportInstanceBean>();
			while (rs.next()) {
				bean = new ReportInstanceBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						ResultSetUtil.getBigDecimal(rs.getObject(4)),
						rs.getDate(5),
						ResultSetUtil.getInteger(rs.getObject(6)),
						ResultSetUtil.getInteger(rs.getObject(7)),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						ResultSetUtil.getBoolean(rs.getObject(12)),
						rs.getString(13),
						rs.getString(14),
						ResultSetUtil.getInteger(rs.getObject(15)),
						rs.getString(16),
						rs.getString(17),
						rs.getString(18),
						rs.getString(19),
						rs.getString(20),
						ResultSetUtil.getInteger(rs.getObject(21)));
				bean.resetEBChangeStat();
				ret.add(bean);
			}
			
			logger.debug("Method selectAllReportBookmarks() completed successfully");
			logger.debug(ret.size() + " rows returned");
			
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportInstance records: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dbaction.closeResultSet(rs);
		}
	}

	/**
	 * Returns INBOXDELIVERYSNAPSHOT instances made by one creator within an inclusive time window
	 * and not older than their report header's last modification; the rows come back unordered.
	 */
	public List<ReportInstanceBean> selectReportInboxSnapshots(DBAction dbaction, 
			Integer businessRow, Integer ipOrgId, BigDecimal startDateTime, BigDecimal endDateTime) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectReportInboxSnapshots()");
		try {
			stmt.append("SELECT ri.ReportInstanceId, ri.ReportId, ri.IpRequestor, ri.ReportGMTDateTime,\n");
			stmt.append("   ri.ReportDate, ri.ReportTime, ri.ReportDuration, ri.ReportStatusCode,\n");
			stmt.append("   ri.ReportStatusText, ri.RowsProcessed, ri.SQLText, ri.PromptUsedFlag,\n");
			stmt.append("   ri.RequestTypeCode, ri.AccessFilterString, ri.DocumentId, ri.TrendCode,\n");
			stmt.append("   ri.AlertCode, ri.InstanceName, ri.InstanceDescription, ri.PublishUUID,\n");
			stmt.append("   ri.IpCreator\n");
			stmt.append("FROM ReportInstance ri, ReportHeader rh\n");
			stmt.append("WHERE ri.ReportStatusCode = 'INBOXDELIVERYSNAPSHOT'\n");
			stmt.append("AND ((ri.RequestTypeCode = 'ORGANISATION' AND ri.IpRequestor = ");
			// businessRow is compared with IpRequestor on ORGANISATION rows, and ipOrgId is
			// compared with IpCreator below; the filters use the columns shown, whatever the
			// parameter names suggest.
			stmt.append(UtilString.toSQL(businessRow)).append(") OR (ri.RequestTypeCode = 'PERSON'))\n");
			stmt.append("AND ri.ReportId = rh.ReportId\n");
			stmt.append("AND ri.ReportGMTDateTime >= rh.LastModifiedGMTDateTime\n");
			stmt.append("AND ri.IpCreator = " + UtilString.toSQL(ipOrgId)).append("\n");
			stmt.append("AND ri.ReportGMTDateTime >= " + UtilString.toSQL(startDateTime)).append("\n");
			stmt.append("AND ri.ReportGMTDateTime <= " + UtilString.toSQL(endDateTime));
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			rs = dbaction.doSelect();
			ReportInstanceBean bean = null;
			ArrayList<ReportInstanceBean> ret = new ArrayList<ReportInstanceBean>();
			while (rs.next()) {
				bean = new ReportInstanceBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						ResultSetUtil.getBigDecimal(rs.getObject(4)),
						rs.getDate(5),
						ResultSetUtil.getInteger(rs.getObject(6)),
						ResultSetUtil.getInteger(rs.getObject(7)),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						ResultSetUtil.getBoolean(rs.getObject(12)),
						rs.getString(13),
						rs.getString(14),
						ResultSetUtil.getInteger(rs.getObject(15)),
						rs.getString(16),
						rs.getString(17),
						rs.getString(18),
						rs.getString(19),
						rs.getString(20),
						ResultSetUtil.getInteger(rs.getObject(21)));
				bean.resetEBChangeStat();
				ret.add(bean);
			}
			
			logger.debug("Method selectReportInboxSnapshots() completed successfully");
			logger.debug(ret.size() + " rows returned");
			
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportInstance records: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dbaction.closeResultSet(rs);
		}
	}

	/**
	 * Returns one map per instance that has a document attached, combined with the
	 * content-management settings of its report's category and subcategory; the rows are
	 * unordered.
	 */
	public ArrayList<Map<String, Object>> selectDocInstances(DBAction dbaction) 
			throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectDocInstances()");
		try {
			stmt.append("SELECT cm.VersionHistoryRequiredFlag, cm.DeletePeriodUnitCode,\n");
			stmt.append("   cm.DeletePeriodUnit, ri.ReportInstanceId, ri.DocumentId,\n");
			stmt.append("   ri.ReportGMTDateTime, ri.ReportStatusCode\n");
			stmt.append("FROM ContentManagement cm, ReportHeader rh, ReportInstance ri\n");
			// Only ContentManagement rows for the REPORT entity apply; the category codes of
			// ReportHeader select which settings row pairs with each instance.
			stmt.append("WHERE cm.ContentEntityCode = 'REPORT'\n");
			// An instance whose header category and subcategory have no matching ContentManagement
			// row drops out of the inner join completely.
			stmt.append("AND cm.ContentTypeCode = rh.CategoryCode\n");
			stmt.append("AND cm.ContentCode = rh.SubCategoryCode\n");
			stmt.append("AND rh.ReportId = ri.ReportId\n");
			// NULL and 0 are both treated as having no document, the same pair of tests used in
			// selectReportInstances.
			stmt.append("AND ri.DocumentId IS NOT NULL\n");
			stmt.append("AND ri.DocumentId != 0\n");
			// Instances whose RequestTypeCode is COMMENT are left out even when they have a
			// document.
			stmt.append("AND ri.RequestTypeCode != 'COMMENT'\n");
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			rs = dbaction.doSelect();
			ArrayList<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
			Map<String, Object> m = null;
			
			while (rs.next()) {
				// A new map for each row, keyed by upper-case column names; callers must use
				// exactly these keys, because HashMap lookups are case-sensitive.
				m = new HashMap<String, Object>();
				m.put("VERSIONHISTORYREQUIREDFLAG", ResultSetUtil.getBoolean(rs.getObject(1)));
				m.put("DELETEPERIODUNITCODE", rs.getString(2));
				m.put("DELETEPERIODUNIT", ResultSetUtil.getInteger(rs.getObject(3)));
				m.put("REPORTINSTANCEID", ResultSetUtil.getInteger(rs.getObject(4)));
				m.put("DOCUMENTID", ResultSetUtil.getInteger(rs.getObject(5)));
				m.put("REPORTGMTDATETIME", ResultSetUtil.getBigDecimal(rs.getObject(6)));
				m.put("REPORTSTATUSCODE", rs.getString(7));
				
				ret.add(m);
			}
			
			logger.debug("Method selectReportInstances() completed successfully");
			logger.debug(ret.size() + " rows returned");
			
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured obtaining LastReportInstance: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			dbaction.closeResultSet(rs);
		}
	}

	/**
	 * Sets DocumentId on one instance and returns the row count, 0 when no instance has that ID; a
	 * null documentId is rendered by UtilString.toSQL like any other value.
	 */
	public int updateDocumentId(DBAction dbaction, Integer instanceId, Integer documentId) 
			throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		logger.debug("Entering method updateDocumentId()");
		
		try {
			stmt.append("UPDATE ReportInstance\n");
			stmt.append("SET DocumentId = ").append(UtilString.toSQL(documentId)).append("\n");
			stmt.append("WHERE ReportInstanceId = ").append(UtilString.toSQL(instanceId));
			
			logger.debug("ReportInstance UPDATE SQL: \n" + stmt.toString() + "\n");
			
			dbaction.setStmtString(stmt.toString());
			int ret = dbaction.doUpdate();
			
			logger.debug("Method updateDocumentId() completed successfully");
			logger.debug(ret + " rows updated");
			return ret;
		} catch (Exception e) {
			logger.error("Errors occured updating ReportInstance: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}
	
	/**
	 * @param action database action
	 * @param reportIds collection of report ID to search instances for
	 * @return a map where key is the latest (MAX ReportInstanceId) open report instance ID
	 * 		   for the requestor, and value is its report ID
	 */
	public Map<Integer, Integer> selectKPIReportInstanceIds(DBAction action,
			Collection<Integer> reportIds, Integer personId, Integer organisationId)
					throws Exception {
		// Finds, for each KPI report in reportIds, the highest ReportInstanceId among its OPEN
		// instances for the given organisation or person. For example, if report 5 has OPEN
		// instances 10 and 12 for the person, the map gets 12 → 5.
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		
		// Returns before building SQL when no IDs are given, which avoids an empty IN list; the
		// empty map is a new, mutable HashMap.
		if(reportIds == null || reportIds.size() == 0) {
			return new HashMap<Integer, Integer>();
		}
		
		logger.debug("Entering method selectKPIReportInstances()");
		try {
			stmt.append("SELECT MAX(a.ReportInstanceId), a.ReportId\n");
			stmt.append("FROM ReportInstance a\n");
			stmt.append("INNER JOIN ReportHeader b\n");
			stmt.append("ON (\n");
			stmt.append("   a.ReportId = b.ReportId\n");
			stmt.append("   AND b.RoleCode = 'KPI'\n");
			// The report filter sits in the join condition instead of the WHERE clause; for an
			// inner join the rows kept are the same.
			stmt.append("   AND a.ReportId IN (");
			boolean isFirst = true;
			for(Integer reportId : reportIds) {
				if(!isFirst) {
					stmt.append(", ");
				}
				stmt.append(UtilString.toSQL(reportId));
				isFirst = false;
			}
			stmt.append(")\n");
			stmt.append(")\n");
			stmt.append("WHERE a.ReportStatusCode = 'OPEN'\n");
			// Each request type checks its own ID: ORGANISATION rows must match organisationId and
			// PERSON rows must match personId, so a null ID on one side only removes that side's
			// matches.
			stmt.append("AND ((\n");
			stmt.append("   a.RequestTypeCode = 'ORGANISATION'\n");
			stmt.append("   AND a.IpRequestor = ").append(UtilString.toSQL(organisationId)).append("\n");
			stmt.append(") OR (\n");
			stmt.append("   a.RequestTypeCode = 'PERSON'\n");
			stmt.append("   AND a.IpRequestor = ").append(UtilString.toSQL(personId)).append("\n");
			stmt.append("))\n");
			// The grouping gives one row per report, so the map holds at most one entry for each
			// report ID passed in.
			stmt.append("GROUP BY a.ReportId\n");
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			action.setStmtString(stmt.toString());
			rs = action.doSelect();
			Map<Integer, Integer> instanceIds = new HashMap<Integer, Integer>();
			while(rs.next()) {
				// The key is the MAX instance ID and the value is the report ID, the reverse of
				// what a lookup by report needs; callers must swap them to find the instance for a
				// report.
				instanceIds.put(ResultSetUtil.getInteger(rs.getObject(1)), ResultSetUtil.getInteger(rs.getObject(2)));
			}
			
			logger.debug("Method selectKPIReportInstanceIds() completed successfully");
			
			return instanceIds;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportInstanceBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
	}
	
	/**
	 * @param action database action
	 * @param ipOrgIds collection of organisation IDs to search instances for
	 * @return a collection of report instance beans for all instances related to the given
	 * 		   organisations
	 */
	public List<ReportInstanceBean> selectReportInstancesForIpOrgs(DBAction action,
			Set<Integer> ipOrgIds) throws Exception {
		// Returns every instance requested on behalf of any of the given organisations, of any
		// status and in no set order; a null or empty set returns an empty list without a query.
		if(ipOrgIds == null || ipOrgIds.size() == 0) {
			return new ArrayList<ReportInstanceBean>();
		}

		// The prefix uses unqualified column names, so this WHERE clause must not use a table
		// alias.
		StringBuffer stmt = buildInstanceSelectPrefix();
		stmt.append("WHERE RequestTypeCode = 'ORGANISATION' AND ");
		// The IpRequestor condition is whatever UtilString.toSqlInClause builds for the set; it is
		// added only after the ORGANISATION type check.
		stmt.append(UtilString.toSqlInClause("IpRequestor", ipOrgIds));
		return selectReportInstancesUsingStatement2(action, stmt);
	}

	/**
	 * @param action database action
	 * @param reportInstanceIds collection of report instance IDs to search for
	 * @return map of report instances where the key is the report ID
	 */
	public Map<Integer, ReportInstanceBean> selectReportInstances(DBAction action,
			Collection<Integer> reportInstanceIds) throws Exception {
		// Fetches instances by instance ID but keys the result by report ID. When two fetched
		// instances share a report ID, the one iterated later replaces the earlier one; with no
		// ORDER BY, which one wins depends on database row order.
		if(null == reportInstanceIds || 0 == reportInstanceIds.size()) {
			return new HashMap<Integer, ReportInstanceBean>();
		}
		
		StringBuffer stmt = buildInstanceSelectPrefix();
		// Same separator rule as in selectKPIReportInstanceIds: ", " goes before each ID except
		// the first.
		stmt.append("WHERE ReportInstanceId IN (");
		boolean isFirst = true;
		for(Integer instanceId : reportInstanceIds) {
			if(!isFirst) {
				stmt.append(", ");
			}
			stmt.append(UtilString.toSQL(instanceId));
			isFirst = false;
		}
		stmt.append(")\n");
		
		Map<Integer, ReportInstanceBean> map = new HashMap<Integer, ReportInstanceBean>();
		// The loop reads the list returned by the shared loader, so each bean has already had
		// resetEBChangeStat called before it goes into the map.
		for(ReportInstanceBean bean : selectReportInstancesUsingStatement2(action, stmt)) {
			map.put(bean.getReportId(), bean);
		}
		return map;
	}	
	
	/**
	 * @param action database action
	 * @param reportInstanceIds collection of report instance IDs to search for
	 * @return map of report instances where the key is the report instance ID
	 */
	public Map<Integer, ReportInstanceBean> selectReportInstancesByInstanceId(DBAction action,
			Collection<Integer> reportInstanceIds) throws Exception {
		// Same query as the report-keyed overload, but keyed by ReportInstanceId, so no entry is
		// overwritten unless the input produces duplicate instance rows.
		if(null == reportInstanceIds || 0 == reportInstanceIds.size()) {
			return new HashMap<Integer, ReportInstanceBean>();
		}
		
		StringBuffer stmt = buildInstanceSelectPrefix();
		stmt.append("WHERE ReportInstanceId IN (");
		boolean isFirst = true;
		for(Integer instanceId : reportInstanceIds) {
			if(!isFirst) {
				stmt.append(", ");
			}
			stmt.append(UtilString.toSQL(instanceId));
			isFirst = false;
		}
		stmt.append(")\n");
		
		Map<Integer, ReportInstanceBean> map = new HashMap<Integer, ReportInstanceBean>();
		// Instance IDs repeated in the input collection still yield one map entry, because the IN
		// list matches each row once and the key is the instance ID.
		for(ReportInstanceBean bean : selectReportInstancesUsingStatement2(action, stmt)) {
			map.put(bean.getReportInstanceId(), bean);
		}
		return map;
	}	
	
	/**
	 * Builds a new buffer on each call, ending in "FROM ReportInstance\n" so callers can append a
	 * WHERE clause directly. Its column order is the one the loader below reads by position.
	 */
	private StringBuffer buildInstanceSelectPrefix() {
		StringBuffer stmt = new StringBuffer(1024);
		stmt.append("SELECT ReportInstanceId, ReportId, IpRequestor, ReportGMTDateTime,\n");
		stmt.append("   ReportDate, ReportTime, ReportDuration, ReportStatusCode, ReportStatusText,\n");
		stmt.append("   RowsProcessed, SQLText, PromptUsedFlag, RequestTypeCode, AccessFilterString,\n");
		stmt.append("   DocumentId, TrendCode, AlertCode, InstanceName, InstanceDescription, PublishUUID,\n");
		stmt.append("   IpCreator\n");
		stmt.append("FROM ReportInstance\n");
		return stmt;
	}
	
	/**
	 * The common row loader for the prefix-built queries: it runs whatever statement it is given
	 * and maps each row by column position, so the statement must start with
	 * buildInstanceSelectPrefix or list the same 21 columns in the same order.
	 */
	private List<ReportInstanceBean> selectReportInstancesUsingStatement2(
			DBAction action, StringBuffer stmt) throws Exception {
		ResultSet rs = null;
		logger.debug("Entering method selectReportInstancesUsingStatement()");
		try {
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			action.setStmtString(stmt.toString());
			rs = action.doSelect();
			List<ReportInstanceBean> instances = new ArrayList<ReportInstanceBean>();
			ReportInstanceBean bean = null;
			
			// Same positional mapping as the other selects; the beans keep the database's row
			// order, which is unspecified because no ORDER BY is added.
			while (rs.next()) {
				bean = new ReportInstanceBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						ResultSetUtil.getBigDecimal(rs.getObject(4)),
						rs.getDate(5),
						ResultSetUtil.getInteger(rs.getObject(6)),
						ResultSetUtil.getInteger(rs.getObject(7)),
						rs.getString(8),
						rs.getString(9),
						ResultSetUtil.getInteger(rs.getObject(10)),
						rs.getString(11),
						ResultSetUtil.getBoolean(rs.getObject(12)),
						rs.getString(13),
						rs.getString(14),
						ResultSetUtil.getInteger(rs.getObject(15)),
						rs.getString(16),
						rs.getString(17),
						rs.getString(18),
						rs.getString(19),
						rs.getString(20),
						ResultSetUtil.getInteger(rs.getObject(21)));
				bean.resetEBChangeStat();
				instances.add(bean);
			}
			
			logger.debug("Method selectReportInstancesUsingStatement() completed successfully");
			
			return instances;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportInstanceBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
	}
	/**
	 * @return The minimum report GMT date time, null if no reports exist 
	 */
	public BigDecimal selectMinReportGMTDateTime(DBAction action) throws Exception {
		// Returns the earliest non-zero ReportGMTDateTime across every instance, whatever its
		// status or report.
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		logger.debug("Entering method selectMinReportGMTDateTime()");
		try {
			stmt.append("SELECT MIN(ReportGMTDateTime)\n");
			stmt.append("FROM ReportInstance\n");
			// Zero values are excluded from the minimum, so a row stamped 0 can never be the
			// result.
			stmt.append("WHERE ReportGMTDateTime != 0");
			
			logger.debug("ReportInstance SELECT SQL: \n" + stmt.toString() + "\n");
			
			action.setStmtString(stmt.toString());
			rs = action.doSelect();
			BigDecimal minGmtDateTime = null;
			
			// MIN without GROUP BY yields one row even when no instance qualifies; that row holds
			// SQL NULL, which is passed to ResultSetUtil.getBigDecimal, and the variable stays
			// null only if no row comes back at all.
			if (rs.next()) {
				minGmtDateTime = ResultSetUtil.getBigDecimal(rs.getObject(1));
			}
			
			logger.debug("Method selectMinReportGMTDateTime() completed successfully");
			return minGmtDateTime;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportInstanceBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
	}
}
