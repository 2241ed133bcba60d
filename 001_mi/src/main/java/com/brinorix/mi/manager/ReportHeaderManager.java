/*
 * Reads and writes rows of the ReportHeader table, sometimes joined with ReportView,
 * ReportAssociate, Event, ReportField, TextEntity and AccessLevel, and returns full rows as
 * ReportHeaderBean objects or returns ids, counts and maps. Every method follows one pattern: it
 * appends SQL text to a buffer, splicing values in through UtilString.toSQL, hands the text to the
 * caller's DBAction with setStmtString, then calls doSelect or doUpdate, or prepareStatement when
 * long text must be bound as parameters. Result sets are read in column order and closed in a
 * finally block. A failure is logged together with the statement built so far and then rethrown
 * unchanged. The class keeps no state between calls, so the DBAction passed in carries the
 * connection for each call.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import java.sql.ResultSet;
import org.apache.log4j.Category;
import java.util.ArrayList;
import java.util.Date;
import com.brinorix.mi.data.ReportFromReportDependencyBean;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import com.brinorix.util.KeyValuePair;
import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.HashSet;
import java.util.Arrays;
import com.brinorix.pool.DBType;
import java.sql.PreparedStatement;
import java.sql.Timestamp;


/**
 * Holds only static fields and takes the DBAction to use as the first argument of every method.
 * Every method that builds a bean depends on the 54-column SELECT list lining up with the
 * ReportHeaderBean constructor argument by argument. Adding or moving a column means changing the
 * column list and every reader of it together, in the same order.
 */
public class ReportHeaderManager {
    private static final String cvsRevisionId = "$Id: ReportHeaderManager.java,v 1.71 2014/12/03 02:27:45 devuser Exp $";
    /**
     * One log4j category shared by all instances. Each method logs its entry, the generated SQL at
     * debug level, and on failure the error message followed by the statement text.
     */
    static Category logger = Category.getInstance(ReportHeaderManager.class.getName());

    /**
     * Loads the header with this ReportId whatever its status, so DELETED and ARCHIVED rows are
     * returned too. It returns null when no row matches. Only the first row of the result is read.
     */
    public ReportHeaderBean selectReportHeader(DBAction dba, Integer reportId)
	throws Exception {

	// Declared outside the try so that the catch block can log whatever SQL text was assembled
	// before the failure.
	StringBuffer sqlStmt = new StringBuffer(1024);
	ResultSet rset = null;
	logger.debug("Entering method selectReportHeader()");

	try {
	    // This column order is the contract with the constructor call below. Position 1 is
	    // ReportId, 17 is RelatedReportsFlag, 19 is SQLText, 25 is LastModifiedGMTDateTime, 32 is
	    // ViewId, 51 is TranslationTimestamp and 54 is AdhocEmailEnabled. Each column is read with
	    // the getter that matches its type.
	    sqlStmt.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
	    sqlStmt.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
	    sqlStmt.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
	    sqlStmt.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
	    sqlStmt.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
	    sqlStmt.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
	    sqlStmt.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
	    sqlStmt.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
	    sqlStmt.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
	    sqlStmt.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
	    sqlStmt.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
	    sqlStmt.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
	    sqlStmt.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
	    sqlStmt.append("   IpCreator,AdhocEmailEnabled\n");
	    sqlStmt.append("FROM ReportHeader\n");
	    sqlStmt.append("WHERE ReportId = ");
	    // The id is spliced into the text as a literal rather than bound as a parameter, so the
	    // statement is complete before it is handed to the DBAction.
	    sqlStmt.append(UtilString.toSQL(reportId));

	    logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() +
		    "\n");
	    // setStmtString must come before doSelect, because doSelect takes no SQL argument of its
	    // own and runs the text set here.
	    dba.setStmtString(sqlStmt.toString());
	    rset = dba.doSelect();

	    ReportHeaderBean rhb = null;
	    // This is an if, not a loop: at most one bean is built. rhb stays null when the result set
	    // is empty, which is how callers learn that no row matched.
	    if (rset.next()) {
		// Integer columns go through ResultSetUtil.getInteger on the raw object and flag columns
		// through getBoolean. Text, date and timestamp columns use the plain JDBC getters. Columns
		// 25 and 35, the GMT date-time values, arrive as BigDecimal.
		rhb = new ReportHeaderBean(
			ResultSetUtil.getInteger(rset.getObject(1)),
			ResultSetUtil.getInteger(rset.getObject(2)),
			ResultSetUtil.getInteger(rset.getObject(3)),
			rset.getString(4),
			rset.getString(5),
			rset.getString(6),
			rset.getString(7),
			rset.getString(8),
			rset.getString(9),
			rset.getString(10),
			rset.getString(11),
			rset.getString(12),
			rset.getString(13),
			rset.getString(14),
			rset.getString(15),
			rset.getString(16),
			ResultSetUtil.getBoolean(rset.getObject(17)),
			ResultSetUtil.getInteger(rset.getObject(18)),
			rset.getString(19),
			ResultSetUtil.getInteger(rset.getObject(20)),
			ResultSetUtil.getInteger(rset.getObject(21)),
			ResultSetUtil.getInteger(rset.getObject(22)),
			rset.getString(23),
			ResultSetUtil.getInteger(rset.getObject(24)),
			ResultSetUtil.getBigDecimal(rset.getObject(25)),
			rset.getDate(26),
			ResultSetUtil.getInteger(rset.getObject(27)),
			rset.getString(28),
			rset.getString(29),
			ResultSetUtil.getBoolean(rset.getObject(30)),
			ResultSetUtil.getBoolean(rset.getObject(31)),
			ResultSetUtil.getInteger(rset.getObject(32)),
			rset.getString(33),
			ResultSetUtil.getInteger(rset.getObject(34)),
			ResultSetUtil.getBigDecimal(rset.getObject(35)),
			rset.getDate(36),
			ResultSetUtil.getInteger(rset.getObject(37)),
			rset.getString(38),
			rset.getString(39),
			ResultSetUtil.getInteger(rset.getObject(40)),
			rset.getString(41),
			rset.getString(42),
			rset.getString(43),
			ResultSetUtil.getInteger(rset.getObject(44)),
			rset.getString(45),
			rset.getString(46),
			rset.getString(47),
			rset.getDate(48),
			ResultSetUtil.getInteger(rset.getObject(49)),
			rset.getString(50),
			rset.getTimestamp(51),
			rset.getString(52),
			ResultSetUtil.getInteger(rset.getObject(53)),
			ResultSetUtil.getBoolean(rset.getObject(54)));
		// Called on the bean right after the constructor has copied every column into it and
		// before the bean leaves the method. Every reader in this class keeps that order.
		rhb.resetEBChangeStat();
	    }

	    logger.debug("Method selectReportHeader() completed successfully");
	    return (rhb);

	} catch (Exception e) {
	    // The message and the statement text are logged before the same exception object is
	    // rethrown, so callers still receive the original exception type.
	    logger.error("Errors occured obtaining ReportHeaderBean: " +
		    e.getMessage());
	    logger.error("SQL Stmt: \n" + sqlStmt.toString());
	    throw e;

	} finally {
	    // Runs on every exit path, including when doSelect itself threw and rset is still null, so
	    // closing is left entirely to DBAction.closeResultSet.
	    dba.closeResultSet(rset);
	}
    }

    /**
     * Looks up the OPEN header that carries the given PublishUUID and returns null when none is
     * open. There is no ORDER BY, so if several OPEN rows shared one UUID, the database would
     * decide which one is read.
     */
    public ReportHeaderBean selectActiveReportHeader(DBAction dba,
	    String publishUUID) throws Exception {

	StringBuffer sqlStmt = new StringBuffer(1024);
	ResultSet rset = null;
	logger.debug("Entering method selectActiveReportHeader()");

	try {
	    sqlStmt.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
	    sqlStmt.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
	    sqlStmt.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
	    sqlStmt.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
	    sqlStmt.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
	    sqlStmt.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
	    sqlStmt.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
	    sqlStmt.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
	    sqlStmt.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
	    sqlStmt.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
	    sqlStmt.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
	    sqlStmt.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
	    sqlStmt.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
	    sqlStmt.append("   IpCreator,AdhocEmailEnabled\n");
	    sqlStmt.append("FROM ReportHeader\n");
	    sqlStmt.append("WHERE PublishUUID = ");
	    sqlStmt.append(UtilString.toSQL(publishUUID));
        // The status test is the only difference from the draft and pending lookups below, which
        // use the same column list with a different status literal.
        sqlStmt.append("\nAND ReportStatusCode = 'OPEN'\n");

	    logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() +
		    "\n");
	    dba.setStmtString(sqlStmt.toString());
	    rset = dba.doSelect();

	    ReportHeaderBean rhb = null;
	    // As in the other single-row lookups, only the first row is turned into a bean and the
	    // rest of the result set is left unread.
	    if (rset.next()) {
		rhb = new ReportHeaderBean(
			ResultSetUtil.getInteger(rset.getObject(1)),
			ResultSetUtil.getInteger(rset.getObject(2)),
			ResultSetUtil.getInteger(rset.getObject(3)),
			rset.getString(4),
			rset.getString(5),
			rset.getString(6),
			rset.getString(7),
			rset.getString(8),
			rset.getString(9),
			rset.getString(10),
			rset.getString(11),
			rset.getString(12),
			rset.getString(13),
			rset.getString(14),
			rset.getString(15),
			rset.getString(16),
			ResultSetUtil.getBoolean(rset.getObject(17)),
			ResultSetUtil.getInteger(rset.getObject(18)),
			rset.getString(19),
			ResultSetUtil.getInteger(rset.getObject(20)),
			ResultSetUtil.getInteger(rset.getObject(21)),
			ResultSetUtil.getInteger(rset.getObject(22)),
			rset.getString(23),
			ResultSetUtil.getInteger(rset.getObject(24)),
			ResultSetUtil.getBigDecimal(rset.getObject(25)),
			rset.getDate(26),
			ResultSetUtil.getInteger(rset.getObject(27)),
			rset.getString(28),
			rset.getString(29),
			ResultSetUtil.getBoolean(rset.getObject(30)),
			ResultSetUtil.getBoolean(rset.getObject(31)),
			ResultSetUtil.getInteger(rset.getObject(32)),
			rset.getString(33),
			ResultSetUtil.getInteger(rset.getObject(34)),
			ResultSetUtil.getBigDecimal(rset.getObject(35)),
			rset.getDate(36),
			ResultSetUtil.getInteger(rset.getObject(37)),
			rset.getString(38),
			rset.getString(39),
			ResultSetUtil.getInteger(rset.getObject(40)),
			rset.getString(41),
			rset.getString(42),
			rset.getString(43),
			ResultSetUtil.getInteger(rset.getObject(44)),
			rset.getString(45),
			rset.getString(46),
			rset.getString(47),
			rset.getDate(48),
			ResultSetUtil.getInteger(rset.getObject(49)),
			rset.getString(50),
			rset.getTimestamp(51),
			rset.getString(52),
			ResultSetUtil.getInteger(rset.getObject(53)),
			ResultSetUtil.getBoolean(rset.getObject(54)));
		rhb.resetEBChangeStat();
	    }

	    logger.debug("Method selectActiveReportHeader() completed successfully");
	    return (rhb);

	} catch (Exception e) {
	    logger.error("Errors occured obtaining ReportHeaderBean: " +
		    e.getMessage());
	    logger.error("SQL Stmt: \n" + sqlStmt.toString());
	    throw e;

	} finally {
	    dba.closeResultSet(rset);
	}
    }

    /**
     * Returns the most recently modified DRAFT header for the publish UUID, or null. The
     * descending sort plus reading only the first row is what picks the newest. For example, with
     * drafts modified at times 100 and 250, the one at 250 is returned.
     */
    public ReportHeaderBean selectDraftReportHeader(DBAction dba,
	    String publishUUID) throws Exception {

	StringBuffer sqlStmt = new StringBuffer(1024);
	ResultSet rset = null;
	logger.debug("Entering method selectDraftReportHeader()");

	try {
	    sqlStmt.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
	    sqlStmt.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
	    sqlStmt.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
	    sqlStmt.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
	    sqlStmt.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
	    sqlStmt.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
	    sqlStmt.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
	    sqlStmt.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
	    sqlStmt.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
	    sqlStmt.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
	    sqlStmt.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
	    sqlStmt.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
	    sqlStmt.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
	    sqlStmt.append("   IpCreator,AdhocEmailEnabled\n");
	    sqlStmt.append("FROM ReportHeader\n");
	    sqlStmt.append("WHERE PublishUUID = ");
	    sqlStmt.append(UtilString.toSQL(publishUUID));
	    // Only DRAFT rows qualify, even when rows with other statuses carry the same PublishUUID.
	    sqlStmt.append("\nAND ReportStatusCode = 'DRAFT'\n");
	    // Newest first, so the single row read below is the latest edit.
	    sqlStmt.append("ORDER BY LastModifiedGMTDateTime DESC\n");

	    logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() +
		    "\n");
	    dba.setStmtString(sqlStmt.toString());
	    rset = dba.doSelect(1);

	    ReportHeaderBean rhb = null;
	    // Older drafts sharing the UUID come later in the ordering and are never read.
	    if (rset.next()) {
		rhb = new ReportHeaderBean(
			ResultSetUtil.getInteger(rset.getObject(1)),
			ResultSetUtil.getInteger(rset.getObject(2)),
			ResultSetUtil.getInteger(rset.getObject(3)),
			rset.getString(4),
			rset.getString(5),
			rset.getString(6),
			rset.getString(7),
			rset.getString(8),
			rset.getString(9),
			rset.getString(10),
			rset.getString(11),
			rset.getString(12),
			rset.getString(13),
			rset.getString(14),
			rset.getString(15),
			rset.getString(16),
			ResultSetUtil.getBoolean(rset.getObject(17)),
			ResultSetUtil.getInteger(rset.getObject(18)),
			rset.getString(19),
			ResultSetUtil.getInteger(rset.getObject(20)),
			ResultSetUtil.getInteger(rset.getObject(21)),
			ResultSetUtil.getInteger(rset.getObject(22)),
			rset.getString(23),
			ResultSetUtil.getInteger(rset.getObject(24)),
			ResultSetUtil.getBigDecimal(rset.getObject(25)),
			rset.getDate(26),
			ResultSetUtil.getInteger(rset.getObject(27)),
			rset.getString(28),
			rset.getString(29),
			ResultSetUtil.getBoolean(rset.getObject(30)),
			ResultSetUtil.getBoolean(rset.getObject(31)),
			ResultSetUtil.getInteger(rset.getObject(32)),
			rset.getString(33),
			ResultSetUtil.getInteger(rset.getObject(34)),
			ResultSetUtil.getBigDecimal(rset.getObject(35)),
			rset.getDate(36),
			ResultSetUtil.getInteger(rset.getObject(37)),
			rset.getString(38),
			rset.getString(39),
			ResultSetUtil.getInteger(rset.getObject(40)),
			rset.getString(41),
			rset.getString(42),
			rset.getString(43),
			ResultSetUtil.getInteger(rset.getObject(44)),
			rset.getString(45),
			rset.getString(46),
			rset.getString(47),
			rset.getDate(48),
			ResultSetUtil.getInteger(rset.getObject(49)),
			rset.getString(50),
			rset.getTimestamp(51),
			rset.getString(52),
			ResultSetUtil.getInteger(rset.getObject(53)),
			ResultSetUtil.getBoolean(rset.getObject(54)));
		rhb.resetEBChangeStat();
	    }

	    logger.debug("Method selectDraftReportHeader() completed successfully");
	    return (rhb);

	} catch (Exception e) {
	    logger.error("Errors occured obtaining ReportHeaderBean: " +
		    e.getMessage());
	    logger.error("SQL Stmt: \n" + sqlStmt.toString());
	    throw e;

	} finally {
	    dba.closeResultSet(rset);
	}
    }

    /**
     * Same lookup as the draft variant but for PENDING status. It returns the newest PENDING
     * header for the UUID by LastModifiedGMTDateTime, or null when there is none.
     */
    public ReportHeaderBean selectPendingReportHeader(DBAction dba,
	    String publishUUID) throws Exception {

	StringBuffer sqlStmt = new StringBuffer(1024);
	ResultSet rset = null;
	logger.debug("Entering method selectPendingReportHeader()");

	try {
	    sqlStmt.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
	    sqlStmt.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
	    sqlStmt.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
	    sqlStmt.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
	    sqlStmt.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
	    sqlStmt.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
	    sqlStmt.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
	    sqlStmt.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
	    sqlStmt.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
	    sqlStmt.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
	    sqlStmt.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
	    sqlStmt.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
	    sqlStmt.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
	    sqlStmt.append("   IpCreator,AdhocEmailEnabled\n");
	    sqlStmt.append("FROM ReportHeader\n");
	    sqlStmt.append("WHERE PublishUUID = ");
	    sqlStmt.append(UtilString.toSQL(publishUUID));
	    // Changing this status literal is the only difference from selectDraftReportHeader. The
	    // column list, the ordering and the single-row read are the same.
	    sqlStmt.append("\nAND ReportStatusCode = 'PENDING'\n");
	    sqlStmt.append("ORDER BY LastModifiedGMTDateTime DESC\n");

	    logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() +
		    "\n");
	    dba.setStmtString(sqlStmt.toString());
	    rset = dba.doSelect(1);

	    ReportHeaderBean rhb = null;
	    // Only the first row, the latest PENDING edit, becomes a bean.
	    if (rset.next()) {
		rhb = new ReportHeaderBean(
			ResultSetUtil.getInteger(rset.getObject(1)),
			ResultSetUtil.getInteger(rset.getObject(2)),
			ResultSetUtil.getInteger(rset.getObject(3)),
			rset.getString(4),
			rset.getString(5),
			rset.getString(6),
			rset.getString(7),
			rset.getString(8),
			rset.getString(9),
			rset.getString(10),
			rset.getString(11),
			rset.getString(12),
			rset.getString(13),
			rset.getString(14),
			rset.getString(15),
			rset.getString(16),
			ResultSetUtil.getBoolean(rset.getObject(17)),
			ResultSetUtil.getInteger(rset.getObject(18)),
			rset.getString(19),
			ResultSetUtil.getInteger(rset.getObject(20)),
			ResultSetUtil.getInteger(rset.getObject(21)),
			ResultSetUtil.getInteger(rset.getObject(22)),
			rset.getString(23),
			ResultSetUtil.getInteger(rset.getObject(24)),
			ResultSetUtil.getBigDecimal(rset.getObject(25)),
			rset.getDate(26),
			ResultSetUtil.getInteger(rset.getObject(27)),
			rset.getString(28),
			rset.getString(29),
			ResultSetUtil.getBoolean(rset.getObject(30)),
			ResultSetUtil.getBoolean(rset.getObject(31)),
			ResultSetUtil.getInteger(rset.getObject(32)),
			rset.getString(33),
			ResultSetUtil.getInteger(rset.getObject(34)),
			ResultSetUtil.getBigDecimal(rset.getObject(35)),
			rset.getDate(36),
			ResultSetUtil.getInteger(rset.getObject(37)),
			rset.getString(38),
			rset.getString(39),
			ResultSetUtil.getInteger(rset.getObject(40)),
			rset.getString(41),
			rset.getString(42),
			rset.getString(43),
			ResultSetUtil.getInteger(rset.getObject(44)),
			rset.getString(45),
			rset.getString(46),
			rset.getString(47),
			rset.getDate(48),
			ResultSetUtil.getInteger(rset.getObject(49)),
			rset.getString(50),
			rset.getTimestamp(51),
			rset.getString(52),
			ResultSetUtil.getInteger(rset.getObject(53)),
			ResultSetUtil.getBoolean(rset.getObject(54)));
		rhb.resetEBChangeStat();
	    }

	    logger.debug("Method selectPendingReportHeader() completed successfully");
	    return (rhb);

	} catch (Exception e) {
	    logger.error("Errors occured obtaining ReportHeaderBean: " +
		    e.getMessage());
	    logger.error("SQL Stmt: \n" + sqlStmt.toString());
	    throw e;

	} finally {
	    dba.closeResultSet(rset);
	}
    }

  /**
   * Selects the Report Header Row matching the given execution object name
   * from the ReportHeaderTable. If no row is found, null is returned.
   * 
   * @param action
   *          Reference to the DBAction instance.
   * 
   * @param userIpOrg
   *          The ipOrg to search in.
   * 
   * @param ipOrg
   *          A second ipOrg to search in, if it differs from userIpOrg.
   * 
   * @param executionObject
   *          The execution object name (or publish UUID when include is set).
   * 
   * @param include
   *          Restricts the search to open reports and also matches the
   *          publish UUID.
   * 
   * @return ReportHeaderBean
   * 
   * @throws Exception
   */
  public ReportHeaderBean selectReportHeader(DBAction action, Integer userIpOrg,
      Integer ipOrg, String executionObject, boolean include) throws Exception {
    // Declared before the try so the catch block can log it and the return after finally can see
    // what was built.
    StringBuffer buf = new StringBuffer(1024);
    ResultSet rs = null;
    ReportHeaderBean bean = null;
    logger.debug("Entering method selectReportHeader()");

    try {
      buf.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
      buf
          .append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
      buf
          .append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
      buf.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
      buf
          .append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
      buf
          .append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
      buf
          .append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
      buf
          .append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
      buf
          .append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
      buf
          .append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
      buf.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
      buf
          .append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
      buf
          .append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
      buf.append("   IpCreator,AdhocEmailEnabled\n");
      buf.append("FROM ReportHeader\n");
      // The org test is bracketed because it may expand into an OR. Without the brackets, the OR
      // would bind more loosely than the ANDs appended after it and let rows from the second org
      // skip the status and name filters. With userIpOrg 10 and ipOrg 20 this gives (IpOrg = 10 OR
      // IpOrg = 20); with both equal to 10 it gives (IpOrg = 10).
      buf.append("WHERE (IpOrg = ");
      buf.append(UtilString.toSQL(userIpOrg));
      // equals is called on ipOrg, so ipOrg must not be null. userIpOrg may be equal to it, in
      // which case no OR is added.
      if (!ipOrg.equals(userIpOrg)) {
        buf.append(" OR IpOrg = ");
        buf.append(UtilString.toSQL(ipOrg));
      }
      buf.append(")\n");
      //open reports only
      if(include){
      	buf.append("AND ReportStatusCode = 'OPEN'\n");
      }     
      // Always appended, so with include false any status except DELETED qualifies. With include
      // true, the OPEN test already excludes DELETED.
      buf.append("AND ReportStatusCode != 'DELETED'\n");
      // Also bracketed because include turns it into an OR. With executionObject X the clause
      // becomes (ExecutionObjectName = X OR PublishUUID = X), so a row matches on whichever column
      // holds the value.
      buf.append("AND (ExecutionObjectName = ");
      buf.append(UtilString.toSQL(executionObject));
      if(include){
      	buf.append(" OR PublishUUID = ");
      	buf.append(UtilString.toSQL(executionObject));
      }
      buf.append(")");

      logger
          .debug("ReportHeader SELECT SQL: \n" + buf.toString() + "\n");

      action.setStmtString(buf.toString());
      rs = action.doSelect();

      // Only the first matching row becomes a bean. With two orgs or two matching columns, the
      // database decides which row comes first, since no ORDER BY is added.
      if (rs.next()) {
        bean = new ReportHeaderBean(ResultSetUtil.getInteger(rs
            .getObject(1)), ResultSetUtil.getInteger(rs.getObject(2)),
            ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4), rs
                .getString(5), rs.getString(6), rs.getString(7), rs
                .getString(8), rs.getString(9), rs.getString(10), rs
                .getString(11), rs.getString(12), rs.getString(13), rs
                .getString(14), rs.getString(15), rs.getString(16), ResultSetUtil
                .getBoolean(rs.getObject(17)), ResultSetUtil
                .getInteger(rs.getObject(18)), rs.getString(19),
            ResultSetUtil.getInteger(rs.getObject(20)), ResultSetUtil
                .getInteger(rs.getObject(21)), ResultSetUtil
                .getInteger(rs.getObject(22)), rs.getString(23),
            ResultSetUtil.getInteger(rs.getObject(24)), ResultSetUtil
                .getBigDecimal(rs.getObject(25)), rs.getDate(26),
            ResultSetUtil.getInteger(rs.getObject(27)), rs.getString(28),
            rs.getString(29), ResultSetUtil.getBoolean(rs.getObject(30)),
            ResultSetUtil.getBoolean(rs.getObject(31)), ResultSetUtil
                .getInteger(rs.getObject(32)), rs.getString(33),
            ResultSetUtil.getInteger(rs.getObject(34)), ResultSetUtil
                .getBigDecimal(rs.getObject(35)), rs.getDate(36),
            ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38),
            rs.getString(39), ResultSetUtil.getInteger(rs.getObject(40)),
            rs.getString(41), rs.getString(42), rs.getString(43),
            ResultSetUtil.getInteger(rs.getObject(44)), rs.getString(45),
            rs.getString(46), rs.getString(47), rs.getDate(48),
            ResultSetUtil.getInteger(rs.getObject(49)), rs.getString(50),
            rs.getTimestamp(51), rs.getString(52),
            ResultSetUtil.getInteger(rs.getObject(53)), ResultSetUtil
                .getBoolean(rs.getObject(54)));

        // The same post-construction call every reader makes before a bean is handed out.
        bean.resetEBChangeStat();
      }
      logger.debug("Method selectReportHeader() completed successfully");
    } catch (Exception sqlex) {
      logger.error("Errors occured obtaining ReportHeaderBean: "
          + sqlex.getMessage());
      logger.error("SQL Stmt: \n" + buf.toString());
      throw sqlex;
    } finally {
      action.closeResultSet(rs);
    }
    // Returned after the finally block has closed the result set. bean is null when no row
    // matched.
    return bean;
  }

  /**
   * Selects the ReportIds of all open reports from the ReportHeader table.
   * A list of ReportId is returned. If no row is found, returned list will
   * have 0 elements
   * 
   * @param action
   *          Reference to the DBAction instance.
   * 
   * @return ArrayList of ReportIds with type Integer.
   * 
   * @throws Exception
   */
  public ArrayList<Integer> selectReportIds(DBAction action) throws Exception {
    StringBuffer buf = new StringBuffer(1024);
    ResultSet rs = null;
    // Created before the query runs, so an empty result gives an empty list rather than null.
    ArrayList<Integer> alReportId = new ArrayList<Integer>();
    Integer reportId;

    logger.debug("Entering method selectReportIds()");

    try {
      buf.append("SELECT ReportId\n");
      buf.append("FROM ReportHeader\n");
      buf.append("WHERE ReportStatusCode = 'OPEN'\n");

      logger
          .debug("ReportHeader SELECT SQL: \n" + buf.toString() + "\n");

      action.setStmtString(buf.toString());
      rs = action.doSelect();

      // Ids are added in the order the database returns them. There is no ORDER BY, so callers
      // should not depend on any particular order.
      while (rs.next()) {
        reportId = ResultSetUtil.getInteger(rs.getObject(1));
        alReportId.add(reportId);
      }

      logger.debug("Method selectReportIds() completed successfully");
      logger.debug(alReportId.size() + " rows returned");
    } catch (Exception sqlex) {
      logger
          .error("Errors occured obtaining Report Ids: " + sqlex.getMessage());
      logger.error("SQL Stmt: \n" + buf.toString());
      throw sqlex;
    } finally {
      action.closeResultSet(rs);
    }

    return alReportId;
  }

  /**
   * Selects the UsageStatus of all draft and open reports from the ReportHeader table. A list of usage status array is returned. If no row is found, returned list will have 0 elements
   * @param action Reference to the DBAction instance.
   * 
   * @return ArrayList of Object[] with type Object[0] is HitCount (Integer), and Object[1] is LastModifiedDate (java.util.Date).
   * 
	 * @throws Exception
   */
  public ArrayList<Object[]> selectUsageStatus(DBAction action) throws Exception
  {
  	StringBuffer buf = new StringBuffer(1024);
    ResultSet rs = null;
    // The list is filled only inside the loop, so a query with no rows returns it empty.
    ArrayList<Object[]> alUsageStatus = new ArrayList<Object[]>();
    Integer hitCount;
    Object[] usageInfo = null;
    Date usageDate;

    logger.debug("Entering method selectUsageStatus()");

    try {
      buf.append("SELECT HitCount, LastModifiedDate\n");
      buf.append("FROM ReportHeader\n");
      // Only DRAFT and OPEN headers are included. DELETED, ARCHIVED and any other status are left
      // out.
      buf.append("WHERE ReportStatusCode IN ('DRAFT', 'OPEN')\n");

      logger.debug("ReportHeader SELECT SQL: \n" + buf.toString() + "\n");

      action.setStmtString(buf.toString());
      rs = action.doSelect();

      // A new two-element array is created for each row. Reusing one array would make every list
      // entry the same object, holding only the last row's values.
      while (rs.next()) {
        hitCount = ResultSetUtil.getInteger(rs.getObject(1));
        // getDate returns a java.sql.Date, which is a subclass of java.util.Date, so it fits the
        // element type the Javadoc describes.
        usageDate = rs.getDate(2);
        usageInfo = new Object[2];
        usageInfo[0] = hitCount;
        usageInfo[1] = usageDate;
        alUsageStatus.add(usageInfo);
      }

      logger.debug("Method selectUsageStatus() completed successfully");
      logger.debug(alUsageStatus.size() + " rows returned");
    } catch (Exception sqlex) {
      logger
         .error("Errors occured obtaining Report Ids: " + sqlex.getMessage());
      logger.error("SQL Stmt: \n" + buf.toString());
      throw sqlex;
    } finally {
      action.closeResultSet(rs);
    }
    return alUsageStatus;
  }

  /**
   * Update the Average Run Time of the specified row in the
   * ReportHeaderTable. If no row is updated, 0 is returned.
   * 
   * @param action
   *          Reference to the DBAction instance.
   * @param reportId
   *          Report Id of the row.
   * @param averageRunTime
   *          Average Run Time.
   * 
   * @return the number of rows updated.
   * 
   * @throws Exception
   */
  public int updateAverageRunTime(DBAction action, Integer reportId,
      int averageRunTime) throws Exception {
    StringBuffer buf = new StringBuffer(1024);
    int count = 0;
    // The primitive is boxed so that it is passed to UtilString.toSQL as an Integer, the same way
    // reportId is.
    Integer iAverageRunTime = new Integer(averageRunTime);

    logger.debug("Entering method updateAverageRunTime()");

    try {
      buf.append("UPDATE ReportHeader\n");
      buf.append("SET AverageRunTime = ");
      buf.append(UtilString.toSQL(iAverageRunTime));
      buf.append("\nWHERE ReportId = ");
      buf.append(UtilString.toSQL(reportId));
      buf.append("\n");
      // The isDebugEnabled guard avoids building the log string when debug logging is off. The
      // statement text itself is always built, because it is executed.
      if (logger.isDebugEnabled()) {
        logger.debug("ReportHeader UPDATE SQL: \n" + buf.toString()
            + "\n");
      }
      action.setStmtString(buf.toString());
      // doUpdate runs the text set just above. Its count is passed straight back to the caller.
      count = action.doUpdate();
      logger.debug("Method updateAverageRunTime() completed successfully");
      logger.debug(count + " rows updated");
    } catch (Exception sqlex) {
      // There is no finally block here because an update leaves no result set to close. The catch
      // only logs and rethrows.
      logger.error("Errors occured updating ReportHeader: "
          + sqlex.getMessage());
      logger.error("SQL Stmt: \n" + buf.toString());
      throw sqlex;
    }

    return count;
  }

  /**
   * Selects all the child ReportHeader Rows associated with a parent report
   * from the ReportHeaderTable. If no row is found, an empty list is
   * returned.
   * 
   * @param action
   *          Reference to the DBAction instance.
   * 
   * @param ipOrg
   *          The ipOrg of the object
   * 
   * @param parentReportId
   *          The parent reportId for the report
   * 
   * @return ArrayList of ReportHeaderBean
   * 
   * @throws Exception
   */
  public ArrayList<ReportHeaderBean> selectChildReports(DBAction action,
      Integer ipOrg, Integer parentReportId) throws Exception {
    StringBuffer buf = new StringBuffer(1024);
    ResultSet rs = null;
    logger.debug("Entering method selectChildReports()");

    try {
      buf.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
      buf
          .append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
      buf
          .append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
      buf.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
      buf
          .append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
      buf
          .append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
      buf
          .append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
      buf
          .append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
      buf
          .append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
      buf
          .append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
      buf.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
      buf
          .append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
      buf
          .append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
      buf.append("   IpCreator,AdhocEmailEnabled\n");
      buf.append("FROM ReportHeader\n");
      // All three conditions apply together. The row must be in the same org, it must be a direct
      // child of parentReportId (grandchildren carry a different ParentReportId), and it may have
      // any status except DELETED.
      buf.append("WHERE IpOrg = ");
      buf.append(UtilString.toSQL(ipOrg));
      buf.append("\nAND ParentReportId = ");
      buf.append(UtilString.toSQL(parentReportId));
      buf.append("\nAND ReportStatusCode != 'DELETED'\n");

      logger
          .debug("ReportHeader SELECT SQL: \n" + buf.toString() + "\n");
      action.setStmtString(buf.toString());
      rs = action.doSelect();

      ReportHeaderBean bean = null;
      // The list is created only after the query succeeds. On failure the exception propagates and
      // no partial list reaches the caller.
      ArrayList<ReportHeaderBean> al = new ArrayList<ReportHeaderBean>();

      // Unlike the single-row lookups, this loops over every row. The list holds one bean per
      // child in database order.
      while (rs.next()) {
        bean = new ReportHeaderBean(ResultSetUtil.getInteger(rs
            .getObject(1)), ResultSetUtil.getInteger(rs.getObject(2)),
            ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4), rs
                .getString(5), rs.getString(6), rs.getString(7), rs
                .getString(8), rs.getString(9), rs.getString(10), rs
                .getString(11), rs.getString(12), rs.getString(13), rs
                .getString(14), rs.getString(15), rs.getString(16), ResultSetUtil
                .getBoolean(rs.getObject(17)), ResultSetUtil
                .getInteger(rs.getObject(18)), rs.getString(19),
            ResultSetUtil.getInteger(rs.getObject(20)), ResultSetUtil
                .getInteger(rs.getObject(21)), ResultSetUtil
                .getInteger(rs.getObject(22)), rs.getString(23),
            ResultSetUtil.getInteger(rs.getObject(24)), ResultSetUtil
                .getBigDecimal(rs.getObject(25)), rs.getDate(26),
            ResultSetUtil.getInteger(rs.getObject(27)), rs.getString(28),
            rs.getString(29), ResultSetUtil.getBoolean(rs.getObject(30)),
            ResultSetUtil.getBoolean(rs.getObject(31)), ResultSetUtil
                .getInteger(rs.getObject(32)), rs.getString(33),
            ResultSetUtil.getInteger(rs.getObject(34)), ResultSetUtil
                .getBigDecimal(rs.getObject(35)), rs.getDate(36),
            ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38),
            rs.getString(39), ResultSetUtil.getInteger(rs.getObject(40)),
            rs.getString(41), rs.getString(42), rs.getString(43),
            ResultSetUtil.getInteger(rs.getObject(44)), rs.getString(45),
            rs.getString(46), rs.getString(47), rs.getDate(48),
            ResultSetUtil.getInteger(rs.getObject(49)), rs.getString(50),
            rs.getTimestamp(51), rs.getString(52),
            ResultSetUtil.getInteger(rs.getObject(53)), ResultSetUtil
                .getBoolean(rs.getObject(54)));
        bean.resetEBChangeStat();
        al.add(bean);
      }

      logger.debug("Method selectChildReports() completed successfully");
      logger.debug(al.size() + " rows returned");

      // Returned from inside the try; the finally block still closes the result set before control
      // reaches the caller.
      return al;
    } catch (Exception sqlex) {
      logger.error("Errors occured obtaining ReportHeaderBean: "
          + sqlex.getMessage());
      logger.error("SQL Stmt: \n" + buf.toString());
      throw sqlex;
    } finally {
      action.closeResultSet(rs);
    }
  }

  /**
   * Selects all the ReportHeader Rows associated with a parent report in
   * ReportAssociate from the ReportHeaderTable. If no row is found, an
   * empty list is returned.
   * 
   * @param action
   *          Reference to the DBAction instance.
   * 
   * @param parentReportId
   *          The parent reportId for the report
   * 
   * @return ArrayList of ReportHeaderBean
   * 
   * @throws Exception
   */
  public ArrayList<ReportHeaderBean> selectSubQueries(DBAction action, Integer parentReportId) throws Exception {
    StringBuffer buf = new StringBuffer(1024);
    ResultSet rs = null;
    ReportHeaderBean bean = null;
    logger.debug("Entering method  selectSubQueries()");

    try {
      buf.append("SELECT rh.ReportId, rh.IpOrg, rh.IpOwner, rh.ReportName, rh.ReportDescription,\n");
      buf.append("   rh.CategoryCode, rh.SubCategoryCode, rh.ActionFamilyCode, rh.UpdateTypeCode,\n");
      buf.append("   rh.AccessFilterCode, rh.ChartTypeCode, rh.ChartPlacementCode, rh.ScheduleTypeCode,\n");
      buf.append("   rh.ExecutionObjectName,rh.ReportTemplateCode, rh.ReportStatusCode,\n");
      buf.append("   rh.RelatedReportsFlag, rh.MaxRowReturnedCount, rh.SQLText,rh.HitCount,\n");
      buf.append("   rh.AverageRunTime, rh.ParentReportId, rh.ReportChargeCode, rh.IpLastModifier,\n");
      buf.append("   rh.LastModifiedGMTDateTime, rh.LastModifiedDate, rh.LastModifiedTime, rh.RoleCode,\n");
      buf.append("   rh.DataOutputCode, rh.RowGrandTotalFlag, rh.ColumnGrandTotalFlag, rh.ViewId,\n");
      buf.append("   rh.TimeDimensionCode, rh.IpApprover, rh.ApprovalGMTDateTime, rh.ApprovalDate,\n");
      buf.append("   rh.ApprovalTime, rh.ExternalAccessCode, rh.ExternalSecurityCode,rh.SourceId,\n");
      buf.append("   rh.PageHeader, rh.PageFooter, rh.DisplayMethodCode,\n");
      buf.append("   rh.XMLDocumentId, rh.BroadcastAccessCode, rh.DrillCode, rh.AccessCode, rh.PublishDate,\n");          
      buf.append("   rh.RefreshTime, rh.PublishUUID, rh.TranslationTimestamp, rh.TranslationStatusCode,\n");
      buf.append("   rh.IpCreator,rh.AdhocEmailEnabled\n");
      // Children come from ReportAssociate rather than from ParentReportId. Each association row
      // with this ParentReportId contributes its ChildReportId, which is joined back to
      // ReportHeader to get the full row.
      buf.append("FROM ReportHeader rh, ReportAssociate ra\n");
      buf.append("WHERE ra.ParentReportId = ");               
      buf.append(UtilString.toSQL(parentReportId));
      // The join condition ties each association row to exactly one header through ChildReportId.
      buf.append("\nAND rh.ReportId = ra.ChildReportId");
      // Both DELETED and ARCHIVED children are excluded. This is a stricter filter than
      // selectChildReports, which drops only DELETED rows.
      buf.append("\nAND (ReportStatusCode != 'DELETED' AND ReportStatusCode != 'ARCHIVED')\n");  

      logger.debug("ReportHeader SELECT SQL: \n" + buf.toString() + "\n");
      action.setStmtString(buf.toString());
      rs = action.doSelect();

      bean = null;
      // One bean is added for each joined row, in database order. The list is empty when no
      // association rows match.
      ArrayList<ReportHeaderBean> al = new ArrayList<ReportHeaderBean>();

      while (rs.next()) {
        bean = new ReportHeaderBean(ResultSetUtil.getInteger(rs.getObject(1)),
            ResultSetUtil.getInteger(rs.getObject(2)),
            ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4), 
            rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), 
            rs.getString(9), rs.getString(10), rs.getString(11), rs.getString(12), 
            rs.getString(13), rs.getString(14), rs.getString(15), rs.getString(16), 
            ResultSetUtil.getBoolean(rs.getObject(17)), ResultSetUtil.getInteger(rs.getObject(18)), 
            rs.getString(19), ResultSetUtil.getInteger(rs.getObject(20)),
            ResultSetUtil.getInteger(rs.getObject(21)), 
            ResultSetUtil.getInteger(rs.getObject(22)),            
            rs.getString(23),
            ResultSetUtil.getInteger(rs.getObject(24)), 
            ResultSetUtil.getBigDecimal(rs.getObject(25)), rs.getDate(26), 
            ResultSetUtil.getInteger(rs.getObject(27)), rs.getString(28), 
            rs.getString(29), ResultSetUtil.getBoolean(rs.getObject(30)), 
            ResultSetUtil.getBoolean(rs.getObject(31)), ResultSetUtil.getInteger(rs.getObject(32)), 
            rs.getString(33), ResultSetUtil.getInteger(rs.getObject(34)), 
            ResultSetUtil.getBigDecimal(rs.getObject(35)), rs.getDate(36), 
            ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), 
            rs.getString(39), ResultSetUtil.getInteger(rs.getObject(40)), 
            rs.getString(41), rs.getString(42), rs.getString(43), 
            ResultSetUtil.getInteger(rs.getObject(44)), 
            rs.getString(45), rs.getString(46), rs.getString(47), 
            rs.getDate(48), ResultSetUtil.getInteger(rs.getObject(49)), 
            rs.getString(50), rs.getTimestamp(51), 
            rs.getString(52),ResultSetUtil.getInteger(rs.getObject(53)),
            ResultSetUtil.getBoolean(rs.getObject(54)));
        bean.resetEBChangeStat();
        al.add(bean);
      }

      logger.debug("Method selectChildReports() completed successfully");
      logger.debug(al.size() + " rows returned");
      return al;
    } catch (Exception sqlex) {
      logger.error("Errors occured obtaining ReportHeaderBean: " + sqlex.getMessage());
      logger.error("SQL Stmt: \n" + buf.toString());
      throw sqlex;
    } finally {
      action.closeResultSet(rs);
    } 
  }

  /**
   * Selects the ReportHeader Rows for the given ipOrg, with no further
   * filter string.
   * 
   * @param action
   *          Reference to the DBAction instance.
   * 
   * @param ipOrg
   *          The ipOrg of the reports
   * 
   * @return ArrayList of ReportHeaderBean
   * 
   * @throws Exception
   */
  public ArrayList<ReportHeaderBean> selectReportHeaders(DBAction action, Integer ipOrg) throws Exception {
    // Passing null as publishUuid leaves out the PublishUUID condition, so every non-deleted
    // header of the org is returned.
    return selectReportHeaders(action, ipOrg, null);
  }
	
	
	
	/**
	 * Reads all report header records owned by a given organization that are not deleted.
	 * If publishUuid is specified, then only the report header records with the publishUuid are returned.
	 *
	 * @return an ArrayList of ReportHeaderBean object representing the result set.
	 * @throws Exception
	 */
	public ArrayList<ReportHeaderBean> selectReportHeaders(DBAction dbAction, Integer orgId, String publishUuid)
		throws Exception {

		ResultSet rs = null;
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method selectReportHeaders()");

		try {
			sql.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
			sql.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
			sql.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
			sql.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
			sql.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
			sql.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
			sql.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
			sql.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
			sql.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
			sql.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
			sql.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
			sql.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
			sql.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   IpCreator,AdhocEmailEnabled\n");
			sql.append("FROM ReportHeader\n");
			sql.append("WHERE IpOrg = ");
			sql.append(UtilString.toSQL(orgId));
			sql.append("\nAND ReportStatusCode != 'DELETED'");
			// A null publishUuid means no UUID filter. Any non-null value adds the condition,
			// narrowing the org's headers to those published under that UUID.
			if (null != publishUuid) {
				sql.append("\nAND PublishUUID = ");
				sql.append(UtilString.toSQL(publishUuid));
			}
			// Rows come back grouped by category and subcategory, then ordered by PublishDate and
			// TranslationTimestamp. The list keeps that order because beans are appended as rows
			// are read.
			sql.append("\nORDER BY CategoryCode, SubCategoryCode, PublishDate, TranslationTimestamp\n");
			logger.debug("ReportHeader SELECT SQL: \n" + sql.toString() + "\n");

			// Execute select statement
			dbAction.setStmtString(sql.toString());
			// The text set on the line above is what doSelect executes.
			rs = dbAction.doSelect();

			// Load report header beans.
			ArrayList<ReportHeaderBean> returnRows = new ArrayList<ReportHeaderBean>();
			ReportHeaderBean iBean = null;
			// Every row becomes a bean; this single-table query cannot repeat a header, so no
			// de-duplication is needed.
			while (rs.next()) {
				iBean =
					new ReportHeaderBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						rs.getString(4),
						rs.getString(5),
						rs.getString(6),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						rs.getString(10),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						rs.getString(14),
						rs.getString(15),
						rs.getString(16),
						ResultSetUtil.getBoolean(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						rs.getString(19),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)),
						ResultSetUtil.getBigDecimal(rs.getObject(25)),
						rs.getDate(26),
						ResultSetUtil.getInteger(rs.getObject(27)),
						rs.getString(28),
						rs.getString(29),
						ResultSetUtil.getBoolean(rs.getObject(30)),
						ResultSetUtil.getBoolean(rs.getObject(31)),
						ResultSetUtil.getInteger(rs.getObject(32)),
						rs.getString(33),
						ResultSetUtil.getInteger(rs.getObject(34)),
						ResultSetUtil.getBigDecimal(rs.getObject(35)),
						rs.getDate(36),
						ResultSetUtil.getInteger(rs.getObject(37)),
						rs.getString(38),
						rs.getString(39),
						ResultSetUtil.getInteger(rs.getObject(40)),
						rs.getString(41),
						rs.getString(42),
						rs.getString(43),
						ResultSetUtil.getInteger(rs.getObject(44)),
						rs.getString(45),
						rs.getString(46),
						rs.getString(47),
						rs.getDate(48),
						ResultSetUtil.getInteger(rs.getObject(49)),
						rs.getString(50),
						rs.getTimestamp(51),
						rs.getString(52),
						ResultSetUtil.getInteger(rs.getObject(53)),
						ResultSetUtil.getBoolean(rs.getObject(54)));

				iBean.resetEBChangeStat();
				returnRows.add(iBean);
			}

			logger.debug("Method selectReportHeaders() completed successfully");
			logger.debug(returnRows.size() + " rows returned");
			return (returnRows);
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportHeaderBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			dbAction.closeResultSet(rs);
		}
	}
	
	/**
	 * Reads report from report dependecies based on view id.
	 * If viewIds is an empty collection or null, an empty collection is returned.
	 *
	 * @return a Map of ReportFromReportDependencyBean object representing the result set.
	 *         Map key is report from report view id.
	 * @throws Exception
	 */
	public Map<Integer, ReportFromReportDependencyBean> selectReportsFromReportsByView(DBAction dbAction, Collection<Integer> viewIds)
	throws Exception {
		// Created first so that both the early return and the normal path hand back a HashMap the
		// caller can add to.
		Map<Integer, ReportFromReportDependencyBean> returnMap = new HashMap<Integer, ReportFromReportDependencyBean>();
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportHeadersById()");
		// The empty result is returned before any SQL is built. This also keeps an empty IN ()
		// list, which SQL does not accept, out of the statement.
		if (viewIds == null || viewIds.size() == 0) {
			return returnMap;
		}

		// The id list is built once and spliced into both halves of the UNION, so both halves
		// filter on the same views. Ids are joined with a comma and space, for example 3, 7, 9.
		StringBuffer viewIdBuff = new StringBuffer(1024);
		Iterator<Integer> i = viewIds.iterator();
		boolean first = true;
		while (i.hasNext()) {
			if (!first) {
				viewIdBuff.append(", ");
			}
			viewIdBuff.append(UtilString.toSQL(i.next()));
			first = false;
		}

		try {
			// First half: top-level reports (ParentReportId = 0) whose own ViewId is one of the
			// given views. Each is paired with every non-deleted REPORT-type view whose
			// ParentViewId is that report.
			sql.append("SELECT v1.ViewId, h.ViewId, h.ReportId, v2.ViewId, h.AccessFilterCode, h.ReportName \n");
			sql.append("FROM ReportView v1 \n");
			sql.append("INNER JOIN ReportHeader h ON (ParentReportId = 0 AND v1.ViewId = h.ViewId) \n");
			sql.append("INNER JOIN ReportView v2 ON (v2.ParentViewId = h.ReportId) \n");
			sql.append("WHERE v2.ViewTypecode = 'REPORT' \n");
			sql.append("AND v2.ViewStatusCode <> 'DELETED' \n");
			sql.append("AND h.ReportStatusCode = 'OPEN' \n");
			sql.append("AND v1.ViewId IN (");
			sql.append(viewIdBuff);
			sql.append(")\n");
			
			// UNION
			sql.append("UNION \n");
			
			// Second half: OPEN reports h2 on the given views whose parent report h owns a
			// non-deleted REPORT-type view. The columns line up with the first half so UNION can
			// merge the two and drop identical rows.
			sql.append("SELECT h2.ViewId, h.ViewId, h2.ReportId, v2.ViewId, h2.AccessFilterCode, h2.ReportName \n");
			sql.append("FROM ReportHeader h2 \n");
			sql.append(" INNER JOIN ReportHeader h ON (h2.ParentReportId = h.ReportId) \n");
			sql.append(" INNER JOIN ReportView v2 ON (v2.ParentViewId = h.ReportId) \n");
			sql.append("WHERE v2.ViewTypecode = 'REPORT' \n");
			sql.append("AND v2.ViewStatusCode <> 'DELETED' \n");
			sql.append("AND h2.ReportStatusCode = 'OPEN' \n");
			sql.append("AND h2.ViewId IN (");
			sql.append(viewIdBuff);
			sql.append(")\n");
			logger.debug("ReportHeader SELECT SQL: \n" + sql.toString() + "\n");

			// Execute select statement
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			
			// Load dependency beans.
			ReportFromReportDependencyBean iBean = null;
			while(rs.next()) {
				// Five columns are passed: the first four are read as Integer ids and the fifth,
				// AccessFilterCode, as text.
				iBean = new ReportFromReportDependencyBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
					ResultSetUtil.getInteger(rs.getObject(2)),
					ResultSetUtil.getInteger(rs.getObject(3)),
					ResultSetUtil.getInteger(rs.getObject(4)),
					rs.getString(5));
				
				// The map is keyed by the bean's report-on-report view id. When two rows yield the
				// same key, the later row replaces the earlier one.
				returnMap.put(iBean.getReportOnReportViewId(), iBean);
			}

			logger.debug("Method selectReportHeadersById() completed successfully");
			
			return returnMap;
		}
		catch(Exception e)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}
	
	
	/**
	 * Reads report from report dependecies based on view id.
	 * If viewIds is an empty collection or null, an empty collection is returned.
	 *
	 * @return a Map of ReportFromReportDependencyBean object representing the result set.
	 *         Map key is report from report view id.
	 * @throws Exception
	 */
	public Map<Integer, ReportFromReportDependencyBean> selectReportsFromReportsDependenciesByView(DBAction dbAction, Collection<Integer> viewIds)
	throws Exception {
		Map<Integer, ReportFromReportDependencyBean> returnMap = new HashMap<Integer, ReportFromReportDependencyBean>();
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportHeadersById()");
		if (viewIds == null || viewIds.size() == 0) {
			return returnMap;
		}

		StringBuffer viewIdBuff = new StringBuffer(1024);
		Iterator<Integer> i = viewIds.iterator();
		boolean first = true;
		while (i.hasNext()) {
			if (!first) {
				viewIdBuff.append(", ");
			}
			viewIdBuff.append(UtilString.toSQL(i.next()));
			first = false;
		}

		try {
			// Here the given ids are the REPORT-type views themselves. The first half returns the
			// OPEN report h that owns each view (ParentViewId = h.ReportId), with h.ViewId in both
			// the second and the fourth column.
			sql.append("SELECT v1.ViewId, h.ViewId, h.ReportId, h.ViewId, h.AccessFilterCode, h.ReportName \n");
			sql.append("FROM ReportView v1 \n");
			sql.append("INNER JOIN ReportHeader h ON (v1.ParentViewId = h.ReportId) \n");
			sql.append("WHERE v1.ViewTypecode = 'REPORT' \n");
			sql.append("AND v1.ViewStatusCode <> 'DELETED' \n");
			sql.append("AND h.ReportStatusCode = 'OPEN' \n");
			sql.append("AND v1.ViewId IN (");
			sql.append(viewIdBuff);
			sql.append(")\n");
			
			// UNION
			sql.append("UNION \n");
			
			// The second half adds the children of that owning report. h2 owns the view, h is any
			// report whose ParentReportId is h2, and the fourth column carries h2.ViewId. Only h2
			// has to be OPEN in this branch; h's status is not tested.
			sql.append("SELECT v1.ViewId, h.ViewId, h.ReportId, h2.ViewId, h.AccessFilterCode, h.ReportName \n");
			sql.append("FROM ReportView v1 \n");
			sql.append("INNER JOIN ReportHeader h2 ON (v1.ParentViewId = h2.ReportId) \n");
			sql.append("INNER JOIN ReportHeader h ON (h.ParentReportId = h2.ReportId) \n");
			sql.append("WHERE v1.ViewTypecode = 'REPORT' \n");
			sql.append("AND v1.ViewStatusCode <> 'DELETED' \n");
			sql.append("AND h2.ReportStatusCode = 'OPEN' \n");
			sql.append("AND v1.ViewId IN (");
			sql.append(viewIdBuff);
			sql.append(")\n");
			logger.debug("ReportHeader SELECT SQL: \n" + sql.toString() + "\n");

			// Execute select statement
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			// Load dependency beans.
			ReportFromReportDependencyBean iBean = null;
			while(rs.next()) {
				iBean = new ReportFromReportDependencyBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
					ResultSetUtil.getInteger(rs.getObject(2)),
					ResultSetUtil.getInteger(rs.getObject(3)),
					ResultSetUtil.getInteger(rs.getObject(4)),
					rs.getString(5));
				
				// Keyed the same way as in the method above. Duplicate keys keep the last row
				// read.
				returnMap.put(iBean.getReportOnReportViewId(), iBean);
			}

			logger.debug("Method selectReportHeadersById() completed successfully");
			
			return returnMap;
		}
		catch(Exception e)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}
	
	/**
	 * Retrieves the information from the ReportHeader table for a given Report ID collection.
	 * If reportIds is an empty collection or null, an empty collection is returned.
	 *
	 * @return a HashMap of ReportHeaderBean object representing the result set.
	 *         Map key is report id.
	 * @throws Exception
	 */
	public Map<Integer, ReportHeaderBean> selectReportHeadersById(DBAction dbAction, Collection<Integer> reportIds) throws Exception {
		// Delegates with includeDeleted false, so DELETED headers are left out of the map.
		return selectReportHeadersById(dbAction, reportIds, false);
	}


	/**
	 * Loads full headers for a set of ids into a map keyed by ReportId. Null or empty input
	 * returns an empty map without touching the database. With includeDeleted true the status
	 * filter is dropped and DELETED rows are returned too. Ids with no matching row are simply
	 * absent from the map.
	 */
	public Map<Integer, ReportHeaderBean> selectReportHeadersById(DBAction dbAction, Collection<Integer> reportIds, boolean includeDeleted) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportHeadersById()");
		// This early return also keeps an empty IN () list out of the statement.
		if (reportIds == null || reportIds.size() == 0) {
			return new HashMap<Integer, ReportHeaderBean>();
		}

		try {
			sql.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
			sql.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
			sql.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
			sql.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
			sql.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
			sql.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
			sql.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
			sql.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
			sql.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
			sql.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
			sql.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
			sql.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
			sql.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   IpCreator,AdhocEmailEnabled\n");
			sql.append("FROM ReportHeader\n");
			sql.append("WHERE ReportId IN (");

			// The first flag puts the separator before every id except the first, so ids 4 and 8
			// become IN (4, 8).
			Iterator<Integer> i = reportIds.iterator();
			boolean first = true;
			while (i.hasNext()) {
				if (!first) {
					sql.append(", ");
				}
				sql.append(UtilString.toSQL(i.next()));
				first = false;
			}
			
			sql.append(")\n");
			
			// Only this condition depends on includeDeleted. Every other status, ARCHIVED
			// included, is returned either way.
			if (!includeDeleted) {
				sql.append("AND ReportStatusCode != 'DELETED'\n");
			}
			sql.append("ORDER BY CategoryCode, SubCategoryCode, PublishDate\n");
			logger.debug("ReportHeader SELECT SQL: \n" + sql.toString() + "\n");

			// Execute select statement
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			Map<Integer, ReportHeaderBean> returnMap = new HashMap<Integer, ReportHeaderBean>();
			
			// Load report header beans.
			ReportHeaderBean iBean = null;
			while(rs.next()) {
				iBean = new ReportHeaderBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
					ResultSetUtil.getInteger(rs.getObject(2)),
					ResultSetUtil.getInteger(rs.getObject(3)),
					rs.getString(4),
					rs.getString(5),
					rs.getString(6),
					rs.getString(7),
					rs.getString(8),
					rs.getString(9),
					rs.getString(10),
					rs.getString(11),
					rs.getString(12),
					rs.getString(13),
					rs.getString(14),
					rs.getString(15),
					rs.getString(16),
					ResultSetUtil.getBoolean(rs.getObject(17)),
					ResultSetUtil.getInteger(rs.getObject(18)),
					rs.getString(19),
					ResultSetUtil.getInteger(rs.getObject(20)),
					ResultSetUtil.getInteger(rs.getObject(21)),
					ResultSetUtil.getInteger(rs.getObject(22)),
					rs.getString(23),
					ResultSetUtil.getInteger(rs.getObject(24)),
					ResultSetUtil.getBigDecimal(rs.getObject(25)),
					rs.getDate(26),
					ResultSetUtil.getInteger(rs.getObject(27)),
					rs.getString(28),
					rs.getString(29),
					ResultSetUtil.getBoolean(rs.getObject(30)),
					ResultSetUtil.getBoolean(rs.getObject(31)),
					ResultSetUtil.getInteger(rs.getObject(32)),
					rs.getString(33),
					ResultSetUtil.getInteger(rs.getObject(34)),
					ResultSetUtil.getBigDecimal(rs.getObject(35)),
					rs.getDate(36),
					ResultSetUtil.getInteger(rs.getObject(37)),
					rs.getString(38),
					rs.getString(39),
					ResultSetUtil.getInteger(rs.getObject(40)),
					rs.getString(41),
					rs.getString(42),
					rs.getString(43),
					ResultSetUtil.getInteger(rs.getObject(44)),
					rs.getString(45),
					rs.getString(46),
					rs.getString(47),
					rs.getDate(48),
					ResultSetUtil.getInteger(rs.getObject(49)),
					rs.getString(50),
					rs.getTimestamp(51),
					rs.getString(52),
					ResultSetUtil.getInteger(rs.getObject(53)),
					ResultSetUtil.getBoolean(rs.getObject(54)));
			
				iBean.resetEBChangeStat();
				// Each bean is stored under its own ReportId, so a lookup by a requested id
				// returns null when that id was filtered out or not found.
				returnMap.put(iBean.getReportId(), iBean);
			}

			logger.debug("Method selectReportHeadersById() completed successfully");
			return (returnMap);
		}
		catch(Exception e)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}
	
	/**
	 * Collects the report headers of every given client organization.
	 */
	public Collection<ReportHeaderBean> getReportHeadersForClientOrgs(DBAction dbAction, Set<Integer> clientOrgIds) throws Exception {
		Collection<ReportHeaderBean> ret = new ArrayList<ReportHeaderBean>();
		Iterator<Integer> orgIdIter = clientOrgIds.iterator();
		// Runs one selectReportHeaders query per org id, all on the same DBAction, and
		// concatenates the results. Org order follows the set's iterator, and each org's rows keep
		// that method's category ordering. An empty set returns an empty list without any query.
		while (orgIdIter.hasNext()) {
			ArrayList<?> headers = selectReportHeaders(dbAction, orgIdIter.next());
			Iterator<?> headerIter = headers.iterator();
			while (headerIter.hasNext()) {
				// The cast is needed because the list is held as ArrayList<?>. Its elements come
				// from the two-argument selectReportHeaders, which adds only ReportHeaderBean
				// instances.
				ret.add((ReportHeaderBean) headerIter.next());
			}
		}
		return ret;
	}

	/**
	 * Selects a list of ReportHeaderBeans based on the ipSource for reports
	 * executed within the last 20 days.
	 * 
	 * @param action
	 *            The database action
	 * @param ipSource
	 *            The individual who ran the report.
	 * @param maxReportsReturned
	 *            The maximum number of reports to return
	 * @return SQL Result set information.
	 */
	public ArrayList<ReportHeaderBean> selectRecentReports(DBAction action,
			Integer ipSource, int maxReportsReturned) throws Exception {
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectRecentReports()");

		// The cutoff is now minus 20 calendar days in the JVM's default time zone. Adding to
		// DAY_OF_YEAR rolls across month and year ends: run on 3 March, it reaches back into
		// February.
		int daysRecent = 20;
		GregorianCalendar minRunDate = new GregorianCalendar();
		minRunDate.add(GregorianCalendar.DAY_OF_YEAR, -daysRecent);

		try {
			sqlStmt
					.append("SELECT h.ReportId, h.IpOrg, h.IpOwner, h.ReportName, h.ReportDescription,\n");
			sqlStmt
					.append("   h.CategoryCode, h.SubCategoryCode, h.ActionFamilyCode, h.UpdateTypeCode,\n");
			sqlStmt
					.append("   h.AccessFilterCode, h.ChartTypeCode, h.ChartPlacementCode, h.ScheduleTypeCode,\n");
			sqlStmt
					.append("   h.ExecutionObjectName, h.ReportTemplateCode, h.ReportStatusCode,\n");
			sqlStmt
					.append("   h.RelatedReportsFlag, h.MaxRowReturnedCount, h.SQLText, h.HitCount,\n");
			sqlStmt
					.append("   h.AverageRunTime, h.ParentReportId, h.ReportChargeCode, h.IpLastModifier,\n");
			sqlStmt
					.append("   h.LastModifiedGMTDateTime, h.LastModifiedDate, h.LastModifiedTime, h.RoleCode,\n");
			sqlStmt
					.append("   h.DataOutputCode, h.RowGrandTotalFlag, h.ColumnGrandTotalFlag, h.ViewId,\n");
			sqlStmt
					.append("   h.TimeDimensionCode, h.IpApprover, h.ApprovalGMTDateTime, h.ApprovalDate,\n");
			sqlStmt
					.append("   h.ApprovalTime, h.ExternalAccessCode, h.ExternalSecurityCode, h.SourceId,\n");
			sqlStmt
					.append("   h.PageHeader, h.PageFooter, h.DisplayMethodCode,\n");
			sqlStmt
					.append("   h.XMLDocumentId, h.BroadcastAccessCode, h.DrillCode, h.AccessCode, h.PublishDate,\n");
			sqlStmt
					.append("   h.RefreshTime, h.PublishUUID, h.TranslationTimestamp, h.TranslationStatusCode,\n");
			// The event's GMTDateTime is placed at position 54, between IpCreator and
			// AdhocEmailEnabled, which pushes AdhocEmailEnabled to position 55. The constructor
			// call below reads column 55 for the flag and reads column 54 separately for the event
			// time.
			sqlStmt.append("   h.IpCreator, e.GMTDateTime\n, h.AdhocEmailEnabled\n");

			sqlStmt.append("FROM Event e, ReportHeader h\n");

			sqlStmt.append("WHERE e.EventTypeCode = 'REPORT'\n");
			sqlStmt.append("AND e.EventCode = 'RPTRUN'\n");
			sqlStmt.append("AND IpSource = ").append(
					UtilString.toSQL(ipSource));

			// The cutoff is compared with EventDate as a java.sql.Date, so the window is counted
			// in whole days.
			sqlStmt.append("\nAND e.EventDate >= ").append(
					UtilString.toSQL(new java.sql.Date(minRunDate
							.getTimeInMillis())));
			// Joining on ContentId = ReportId gives one row per run event, so a report run five
			// times in the window appears five times before de-duplication.
			sqlStmt.append("\nAND e.ContentId = h.ReportId\n");

			// only open reports please
			sqlStmt.append("AND h.ReportStatusCode = 'OPEN'\n");

			// filter out sub queries
			sqlStmt.append("AND h.RoleCode != 'SUBQUERY'\n");

			// Newest events first is what lets the de-duplication below keep each report's latest
			// run time.
			sqlStmt.append("ORDER BY e.GMTDateTime DESC\n");

			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString()
					+ "\n");
			action.setStmtString(sqlStmt.toString());
			rs = action.doSelect();
			ArrayList<ReportHeaderBean> al = new ArrayList<ReportHeaderBean>();

			// a filter hash to remove duplicate events
			Map<Integer, Integer> filter = new HashMap<Integer, Integer>();
			Integer reportId = null;

			// Only the first row seen for each ReportId is kept. Later rows for the same report
			// are older runs and are skipped with continue before any bean is built.
			while (rs.next()) {
				reportId = ResultSetUtil.getInteger(rs.getObject(1));
				if (filter.containsKey(reportId)) {
					continue; // we already have this one
				}
				// The map is used only as a membership test; the key and the value are both the
				// id.
				filter.put(reportId, reportId);

				ReportHeaderBean rhb = new ReportHeaderBean(reportId,
				// 1
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						rs.getString(4), // 4
						rs.getString(5), rs.getString(6), rs.getString(7), rs
								.getString(8), rs.getString(9), rs
								.getString(10), // 10
						rs.getString(11), rs.getString(12), rs.getString(13),
						rs.getString(14), rs.getString(15), rs.getString(16),// 16
						ResultSetUtil.getBoolean(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)), rs
								.getString(19),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),// 21
						ResultSetUtil.getInteger(rs.getObject(22)), rs
								.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)),
						ResultSetUtil.getBigDecimal(rs.getObject(25)),// 25
						rs.getDate(26),
						ResultSetUtil.getInteger(rs.getObject(27)),
						rs.getString(28), rs.getString(29),
						ResultSetUtil.getBoolean(rs.getObject(30)),// 30
						ResultSetUtil.getBoolean(rs.getObject(31)),
						ResultSetUtil.getInteger(rs.getObject(32)), rs
								.getString(33),
						ResultSetUtil.getInteger(rs.getObject(34)),
						ResultSetUtil.getBigDecimal(rs.getObject(35)),// 35
						rs.getDate(36),
						ResultSetUtil.getInteger(rs.getObject(37)),
						rs.getString(38), rs.getString(39),
						ResultSetUtil.getInteger(rs.getObject(40)),// 40
						rs.getString(41), rs.getString(42), rs.getString(43),
						ResultSetUtil.getInteger(rs.getObject(44)),
						rs.getString(45),// 45
						rs.getString(46), rs.getString(47), rs.getDate(48),
						ResultSetUtil.getInteger(rs.getObject(49)),
						rs.getString(50),// 50
						rs.getTimestamp(51), rs.getString(52),
						ResultSetUtil.getInteger(rs.getObject(53)),
						ResultSetUtil.getBoolean(rs.getObject(55)));// 53, 55

				// column 54 is the event's GMTDateTime
				rhb.setEventDateTime(ResultSetUtil.getBigDecimal(rs
						.getObject(54)));

				rhb.resetEBChangeStat();
				al.add(rhb);

				// The limit is checked after a bean is added, so the list never grows past
				// maxReportsReturned when that is 1 or more. With 0 or a negative value, the first
				// bean is still added before the check stops the loop. Breaking early leaves the
				// remaining rows unread for the finally block to close.
				if (al.size() >= maxReportsReturned) {
					break;
				}
			}

			logger.debug("Method selectRecentReports() completed successfully");
			logger.debug(al.size() + " reports returned");
			return al;

		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportHeaderBeans: "
					+ ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;

		} finally {
			action.closeResultSet(rs);
		}
	}

	/**
	 * Selects the ids of open reports run by the ipSource since the given
	 * time, each with the time of its latest run, newest first.
	 * 
	 * @param action
	 *            The database action
	 * @param ipSource
	 *            The individual who ran the report.
	 * @param mtsLowerBound
	 *            The earliest run time to include
	 * @return Report ids paired with their latest run time.
	 */
	public ArrayList<KeyValuePair<BigDecimal>> selectRecentReports(
			DBAction action, Integer ipSource, BigDecimal mtsLowerBound)
			throws Exception {
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectRecentReports()");

		int daysRecent = 20;
		GregorianCalendar minRunDate = new GregorianCalendar();
		minRunDate.add(GregorianCalendar.DAY_OF_YEAR, -daysRecent);

		try {
			// max(e.GMTDateTime) with GROUP BY h.ReportId collapses all runs of a report into one
			// row that carries its latest run time, so no de-duplication is needed in Java.
			sqlStmt.append("SELECT h.ReportId, max(e.GMTDateTime)\n");

			sqlStmt.append("FROM ReportHeader h, Event e\n");
			sqlStmt.append("WHERE e.EventTypeCode = 'REPORT'\n");
			sqlStmt.append("AND e.EventCode = 'RPTRUN'\n");
			// Here the lower bound is the caller's GMTDateTime value rather than a day count, so
			// the window is whatever mtsLowerBound specifies.
			sqlStmt.append("AND e.GMTDateTime >= ").append(
					UtilString.toSQL(mtsLowerBound));
			sqlStmt.append("\nAND e.IpSource = ").append(
					UtilString.toSQL(ipSource));
			sqlStmt.append("\nAND e.ContentId = h.ReportId\n");

			// only open reports please
			sqlStmt.append("AND h.ReportStatusCode = 'OPEN'\n");

			// filter out sub queries
			sqlStmt.append("AND h.RoleCode != 'SUBQUERY'\n");
			// Grouping on ReportId alone is valid because that is the only non-aggregated column
			// selected.
			sqlStmt.append("GROUP BY h.ReportId\n");
			// ORDER BY 2 refers to the second select column, the latest run time, so the report
			// run most recently comes first.
			sqlStmt.append("ORDER BY 2 DESC\n");

			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString()
					+ "\n");
			action.setStmtString(sqlStmt.toString());
			rs = action.doSelect();
			ArrayList<KeyValuePair<BigDecimal>> al = new ArrayList<KeyValuePair<BigDecimal>>();

			while (rs.next()) {
				// The key is the report id converted to text and the value is its latest run time.
				// For example, report 42 last run at time T yields the pair ("42", T).
				al.add(new KeyValuePair<BigDecimal>(ResultSetUtil
						.getInteger(rs.getObject(1)).toString(), ResultSetUtil
						.getBigDecimal(rs.getObject(2))));
			}

			logger.debug("Method selectRecentReports() completed successfully");
			logger.debug(al.size() + " reports returned");
			return al;

		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportHeaderBeans: "
					+ ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;

		} finally {
			action.closeResultSet(rs);
		}
	}

	/**
	 * Selects the runs of a report since the given time by people who
	 * currently belong to the given parent.
	 * 
	 * @param action
	 *            The database action
	 * @param contentId
	 *            The report that was run.
	 * @param mtsLowerBound
	 *            The earliest run time to include
	 * @param initialFreeReportId
	 *            If not null, only runs with this reference id are selected
	 * @param parentIpId
	 *            The parent of the people who ran the report
	 * @return One map per run with the keys IPSOURCE, GMTDATETIME and
	 *         FULLNAME.
	 */
	public List<Map<String, Object>> selectRecentReportRuns(DBAction action,
			Integer contentId, BigDecimal mtsLowerBound,
			Integer initialFreeReportId, Integer parentIpId) throws Exception {
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;
		// Today's date, used to keep only relationships that have not ended: those with no
		// EndDate, or an EndDate later than today.
		java.sql.Date currDate = new java.sql.Date(System.currentTimeMillis());

		logger.debug("Entering method selectRecentReportRuns()");

		try {
			sqlStmt
					.append("SELECT e.IpSource, e.GMTDateTime, p.FirstName, p.MiddleInitial, p.LastName\n");
			sqlStmt.append("FROM Event e, Person p, IpRltshp ip\n");
			sqlStmt.append("WHERE e.EventTypeCode = 'REPORT'\n");
			sqlStmt.append("AND e.EventCode = 'RPTRUN'\n");
			sqlStmt.append("AND e.GMTDateTime >= ").append(
					UtilString.toSQL(mtsLowerBound));
			sqlStmt.append("\nAND e.ContentId = ").append(
					UtilString.toSQL(contentId));
			// Events whose source is NULL or 0 are dropped before the join to Person.
			sqlStmt.append("\nAND e.IpSource IS NOT NULL\n");
			sqlStmt.append("AND e.IpSource != 0\n");
			sqlStmt.append("AND e.IpSource = p.IpPerson\n");
			// A null initialFreeReportId leaves ReferenceId unconstrained, so every run of the
			// report inside the window is returned.
			if (initialFreeReportId != null) {
				sqlStmt.append("AND e.ReferenceId = ").append(
						UtilString.toSQL(initialFreeReportId)).append("\n");
			}

			// Through IpRltshp, only runs by people who are children of parentIpId are kept.
			sqlStmt.append("AND ip.IpChild = p.IpPerson\n");
			sqlStmt.append("AND ip.IpParent = ").append(
					UtilString.toSQL(parentIpId));
			// The brackets keep the OR inside this one condition. Without them the OR would split
			// the whole WHERE clause in two.
			sqlStmt.append("\nAND (ip.EndDate IS NULL OR ip.EndDate > ")
					.append(UtilString.toSQL(currDate)).append(")\n");

			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString()
					+ "\n");
			action.setStmtString(sqlStmt.toString());
			rs = action.doSelect();
			List<Map<String, Object>> al = new ArrayList<Map<String, Object>>();

			Map<String, Object> p = null;

			while (rs.next()) {
				// A new map for each run row. FULLNAME is built by UtilString.formatFullName from
				// the first name, middle initial and last name columns.
				p = new HashMap<String, Object>();
				p.put("IPSOURCE", ResultSetUtil.getInteger(rs.getObject(1)));
				p.put("GMTDATETIME", ResultSetUtil.getBigDecimal(rs
						.getObject(2)));
				p.put("FULLNAME", UtilString.formatFullName(rs.getString(3), rs
						.getString(4), rs.getString(5)));

				al.add(p);
			}

			logger
					.debug("Method selectRecentReportRuns() completed successfully");
			logger.debug(al.size() + " results returned");
			return al;

		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportHeaderBeans: "
					+ ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;

		} finally {
			action.closeResultSet(rs);
		}
	}

	/**
	 * Selects a list of ReportHeaderBeans based on the ReportHeaderBean
	 * criteria.
	 * 
	 * @param action
	 *            The database action
	 * @param criteria
	 *            The selection criteria
	 * @param statusCodes
	 *            Statuses of the reports to load
	 * @param orgCategory
	 *            The category code of the reports.
	 * @param orgIds
	 *            The sub category code of the reports; if null, all are
	 *            selected.
	 */
	public ArrayList<ReportHeaderBean> selectReportHeaders(DBAction action,
			ReportHeaderBean criteria, String[] statusCodes, String orgCategory,
			String orgIds) throws Exception {
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportHeaders()");

		try {
			sqlStmt
					.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
			sqlStmt
					.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
			sqlStmt
					.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
			sqlStmt
					.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
			sqlStmt
					.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
			sqlStmt
					.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
			sqlStmt
					.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
			sqlStmt
					.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
			sqlStmt
					.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
			sqlStmt
					.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
			sqlStmt
					.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
			sqlStmt
					.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
			sqlStmt
					.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sqlStmt.append("   IpCreator,AdhocEmailEnabled\n");
			sqlStmt.append("FROM ReportHeader\n");

			// Only IpOrg and DisplayMethodCode are taken from criteria. Every other field of the
			// bean is ignored by this query.
			sqlStmt.append("WHERE IpOrg = ").append(
					UtilString.toSQL(criteria.getIpOrg()));

			// A null display method adds no filter.
			if (criteria.getDisplayMethodCode() != null) {
				sqlStmt.append("\nAND DisplayMethodCode = ").append(
						UtilString.toSQL(criteria.getDisplayMethodCode()));
			}

			// Null or empty statusCodes adds no status filter at all, so any status, DELETED
			// included, can be returned. Two codes such as OPEN and DRAFT become an IN list of
			// those two codes.
			if (statusCodes != null && statusCodes.length > 0) {
				sqlStmt.append("\nAND ReportStatusCode IN (");
				for (int i = 0; i < statusCodes.length; i++) {
					if (i != 0) {
						sqlStmt.append(", ");
					}
					sqlStmt.append(UtilString.toSQL(statusCodes[i]));
				}
				sqlStmt.append(")");
			}

			// filter out adhocs
			sqlStmt.append("\nAND (RoleCode IS NULL OR RoleCode != 'ADHOC')\n");

			// only corporate or personal reports
			sqlStmt.append("\nAND (ExternalAccessCode = 'CORPORATE'").append(
					" OR (ExternalAccessCode = 'PERSONAL' \n").append(")) ");

			// CategoryCode is always constrained, whereas the subcategory test below is optional.
			sqlStmt.append("\nAND CategoryCode = ").append(
					UtilString.toSQL(orgCategory));

			// orgIds is compared as a single SubCategoryCode value. When it is null, every
			// subcategory of the category is returned.
			if (orgIds != null) {
				sqlStmt.append("\nAND SubCategoryCode = ").append(
						UtilString.toSQL(orgIds));
			}

			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString()
					+ "\n");
			action.setStmtString(sqlStmt.toString());
			rs = action.doSelect();
			ArrayList<ReportHeaderBean> al = new ArrayList<ReportHeaderBean>();

			ReportHeaderBean rhb = null;

			// A single-table query, so each row is a distinct header and no de-duplication is
			// needed, unlike the joined variant further down.
			while (rs.next()) {
				rhb = new ReportHeaderBean(ResultSetUtil.getInteger(rs
						.getObject(1)),
						// 1
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						rs.getString(4),
						// 4
						rs.getString(5), rs.getString(6), rs.getString(7), rs
								.getString(8), rs.getString(9), rs
								.getString(10), // 10
						rs.getString(11), rs.getString(12), rs.getString(13),
						rs.getString(14), rs.getString(15), rs.getString(16),
						// 16
						ResultSetUtil.getBoolean(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)), rs
								.getString(19),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						// 21
						ResultSetUtil.getInteger(rs.getObject(22)), rs
								.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)),
						ResultSetUtil.getBigDecimal(rs.getObject(25)),
						// 25
						rs.getDate(26),
						ResultSetUtil.getInteger(rs.getObject(27)),
						rs.getString(28),
						rs.getString(29),
						ResultSetUtil.getBoolean(rs.getObject(30)),
						// 30
						ResultSetUtil.getBoolean(rs.getObject(31)),
						ResultSetUtil.getInteger(rs.getObject(32)), rs
								.getString(33),
						ResultSetUtil.getInteger(rs.getObject(34)),
						ResultSetUtil.getBigDecimal(rs.getObject(35)),
						// 35
						rs.getDate(36),
						ResultSetUtil.getInteger(rs.getObject(37)),
						rs.getString(38),
						rs.getString(39),
						ResultSetUtil.getInteger(rs.getObject(40)),
						// 40
						rs.getString(41), rs.getString(42), rs.getString(43),
						ResultSetUtil.getInteger(rs.getObject(44)),
						rs.getString(45),
						// 45
						rs.getString(46), rs.getString(47), rs.getDate(48),
						ResultSetUtil.getInteger(rs.getObject(49)),
						rs.getString(50),
						// 50
						rs.getTimestamp(51), rs.getString(52),
						ResultSetUtil.getInteger(rs.getObject(53)),
						ResultSetUtil.getBoolean(rs.getObject(54)));

				// 54
				rhb.resetEBChangeStat();
				al.add(rhb);
			}

			logger.debug("Method selectReportHeaders() completed successfully");
			logger.debug(al.size() + " rows returned");
			return al;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportHeaderBeans: "
					+ ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;

		} finally {
			action.closeResultSet(rs);
		}
	}

	/**
	 * Selects a list of ReportHeaderBeans; delegates to the overload with a
	 * null set as its last argument.
	 * 
	 * @param action
	 *            The database action
	 * @param orgId
	 *            The owning organization Id.
	 * @param reportStatusCode
	 *            Status of the reports to load
	 * @param reportDisplayMethods
	 *            Display methods of the reports to load
	 * @param isPublic
	 *            Passed on to the delegate
	 */
	public ArrayList<ReportHeaderBean> selectReportHeaders(DBAction action,
			Integer orgId, String reportStatusCode,
			String[] reportDisplayMethods, boolean isPublic) throws Exception {
		// The single status is wrapped in a one-element array, or passed as null for no status
		// filter. isPublic is passed as the TextEntity join flag, and no display method or id set
		// is given, so display-method filtering happens afterwards in Java.
		ArrayList<ReportHeaderBean> rhs = selectReportHeaders(action, orgId, null,
				reportStatusCode == null ? null : new String[] { reportStatusCode }, isPublic, null);
		// Null or empty reportDisplayMethods returns the delegate's list unfiltered.
		if (reportDisplayMethods == null || reportDisplayMethods.length == 0) {
			return rhs;
		}
		// Keeps a header when its DisplayMethodCode equals any listed method. With methods {A, B},
		// headers coded A or B stay and C is dropped. A null code stays only if the array itself
		// contains null. The order of the delegate's list is preserved.
		List<String> methods = Arrays.asList(reportDisplayMethods);
		ArrayList<ReportHeaderBean> filtered = new ArrayList<ReportHeaderBean>();
		for (ReportHeaderBean rh : rhs) {
			if (methods.contains(rh.getDisplayMethodCode())) {
				filtered.add(rh);
			}
		}
		return filtered;
	}

	/**
	 * Loads the headers of one org, with optional filters on display method, status list and
	 * report ids, and always excludes the ADHOC and SUBQUERY roles. Setting excludeTextEntity adds
	 * an inner join to TextEntity, which limits the result to reports with at least one TextEntity
	 * row whose SourceId is the report, and can repeat a report once per such row.
	 */
	public ArrayList<ReportHeaderBean> selectReportHeaders(DBAction dbAction, Integer ipOrg,
		String displayMethod, String[] reportStatusCode, boolean excludeTextEntity,
		Set<Integer> reportIda)
		throws Exception
	{
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportHeaders()");

		try
		{
			sqlStmt.append("SELECT h.ReportId, h.IpOrg, h.IpOwner, h.ReportName, h.ReportDescription,\n");
			sqlStmt.append("   h.CategoryCode, h.SubCategoryCode, h.ActionFamilyCode, h.UpdateTypeCode,\n");
			sqlStmt.append("   h.AccessFilterCode, h.ChartTypeCode, h.ChartPlacementCode, h.ScheduleTypeCode,\n");
			sqlStmt.append("   h.ExecutionObjectName, h.ReportTemplateCode, h.ReportStatusCode,\n");
			sqlStmt.append("   h.RelatedReportsFlag, h.MaxRowReturnedCount, h.SQLText, h.HitCount,\n");
			sqlStmt.append("   h.AverageRunTime, h.ParentReportId, h.ReportChargeCode, h.IpLastModifier,\n");
			sqlStmt.append("   h.LastModifiedGMTDateTime, h.LastModifiedDate, h.LastModifiedTime, h.RoleCode,\n");
			sqlStmt.append("   h.DataOutputCode, h.RowGrandTotalFlag, h.ColumnGrandTotalFlag, h.ViewId,\n");
			sqlStmt.append("   h.TimeDimensionCode, h.IpApprover, h.ApprovalGMTDateTime, h.ApprovalDate,\n");
			sqlStmt.append("   h.ApprovalTime, h.ExternalAccessCode, h.ExternalSecurityCode, h.SourceId,\n");
			sqlStmt.append("   h.PageHeader, h.PageFooter, h.DisplayMethodCode,\n");
			sqlStmt.append("   h.XMLDocumentId, h.BroadcastAccessCode, h.DrillCode, h.AccessCode, h.PublishDate,\n");
			sqlStmt.append("   h.RefreshTime, h.PublishUUID, h.TranslationTimestamp, h.TranslationStatusCode,\n");
			sqlStmt.append("   h.IpCreator,h.AdhocEmailEnabled\n");
			sqlStmt.append("FROM ReportHeader h\n");
			// The join multiplies rows per matching TextEntity, which is why the loop below tracks
			// ids it has already seen.
			if (excludeTextEntity)
			{
				sqlStmt.append("INNER JOIN TextEntity t\n");
				sqlStmt.append("ON h.ReportId = t.SourceId\n");
			}
			sqlStmt.append("WHERE h.IpOrg = ");
			sqlStmt.append(UtilString.toSQL(ipOrg));

			if (displayMethod != null)
			{
				sqlStmt.append("\nAND h.DisplayMethodCode = ");
				sqlStmt.append(UtilString.toSQL(displayMethod));
			}

			if (reportStatusCode != null && reportStatusCode.length > 0)
			{
				sqlStmt.append("\nAND h.ReportStatusCode IN (");
				for (int i = 0; i < reportStatusCode.length; i++)
				{
					if (i != 0)
					{
						sqlStmt.append(", ");
					}
					sqlStmt.append(UtilString.toSQL(reportStatusCode[i]));
				}
				sqlStmt.append(")");
			}
			
			// A null or empty id set applies no id filter rather than matching nothing, so an
			// empty set returns every matching report of the org.
			if (null != reportIda && reportIda.size() > 0)
			{
				sqlStmt.append("\nAND h.ReportId IN (");
				boolean first = true;
				for (Integer reportId : reportIda)
				{
					if (!first)
						sqlStmt.append(", ");
					
					first = false;
					sqlStmt.append(UtilString.toSQL(reportId));
				}
				sqlStmt.append(")");
			}

			// ignore adhoc and subquery selections
			sqlStmt.append("\nAND (h.RoleCode IS NULL OR (h.RoleCode != 'ADHOC' AND h.RoleCode != 'SUBQUERY'))\n");

			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");

			dbAction.setStmtString(sqlStmt.toString());
			rs = dbAction.doSelect();

			ArrayList<ReportHeaderBean> rhs = new ArrayList<ReportHeaderBean>();
			ReportHeaderBean rh = null;
			// Tracks the ids already turned into beans.
			Set<Integer> rids = new HashSet<Integer>();
			while (rs.next())
			{
				Integer rid = ResultSetUtil.getInteger(rs.getObject(1));
				// Set.add returns false for an id seen before, so only the first row for each
				// report becomes a bean. A report joined to three TextEntity rows yields one bean,
				// not three.
				if (!rids.add(rid))
					continue;	// repeated report id; skip
				rh = new ReportHeaderBean(
						rid,
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						rs.getString(4),
						rs.getString(5),
						rs.getString(6),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						rs.getString(10),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						rs.getString(14),
						rs.getString(15),
						rs.getString(16),
						ResultSetUtil.getBoolean(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						rs.getString(19),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)),
						ResultSetUtil.getBigDecimal(rs.getObject(25)),
						rs.getDate(26),
						ResultSetUtil.getInteger(rs.getObject(27)),
						rs.getString(28),
						rs.getString(29),
						ResultSetUtil.getBoolean(rs.getObject(30)),
						ResultSetUtil.getBoolean(rs.getObject(31)),
						ResultSetUtil.getInteger(rs.getObject(32)),
						rs.getString(33),
						ResultSetUtil.getInteger(rs.getObject(34)),
						ResultSetUtil.getBigDecimal(rs.getObject(35)),
						rs.getDate(36),
						ResultSetUtil.getInteger(rs.getObject(37)),
						rs.getString(38),
						rs.getString(39),
						ResultSetUtil.getInteger(rs.getObject(40)),
						rs.getString(41),
						rs.getString(42),
						rs.getString(43),
						ResultSetUtil.getInteger(rs.getObject(44)),
						rs.getString(45),
						rs.getString(46),
						rs.getString(47),
						rs.getDate(48),
						ResultSetUtil.getInteger(rs.getObject(49)),
						rs.getString(50),
						rs.getTimestamp(51),
						rs.getString(52), 
						ResultSetUtil.getInteger(rs.getObject(53)),
						ResultSetUtil.getBoolean(rs.getObject(54)));
				rh.resetEBChangeStat();
				rhs.add(rh);
			}

			logger.debug("Method selectReportHeaders() completed successfully");
			logger.debug(rhs.size() + " rows returned");

			return rhs;
		}
		catch (Exception ex)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;
		}
		finally
		{
			dbAction.closeResultSet(rs);
		}
	}

	/**
	 * Convenience form with no role-code list, so only the bean's own RoleCode, if set, restricts
	 * roles.
	 */
	public ArrayList<ReportHeaderBean> searchReportHeaders(DBAction dbAction, ReportHeaderBean base, String searchString)
		throws Exception
	{
		return searchReportHeaders(dbAction, base, searchString, null);
	}
	
	/**
	 * Builds an AND filter from every non-null field of base among category, subcategory, source,
	 * view, template, display method, status and role. An optional role list and a text search are
	 * added to it, and everything is limited to base's IpOrg. Results are sorted by category, then
	 * by report name.
	 */
	public ArrayList<ReportHeaderBean> searchReportHeaders(DBAction dbAction, ReportHeaderBean base, String searchString,
		String[] roleCodes)
		throws Exception
	{
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method searchReportHeaders()");

		try
		{
			sqlStmt.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
			sqlStmt.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
			sqlStmt.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
			sqlStmt.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
			sqlStmt.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
			sqlStmt.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
			sqlStmt.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
			sqlStmt.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
			sqlStmt.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
			sqlStmt.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
			sqlStmt.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
			sqlStmt.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
			sqlStmt.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sqlStmt.append("   IpCreator,AdhocEmailEnabled\n");
			sqlStmt.append("FROM ReportHeader\n");
			sqlStmt.append("WHERE IpOrg = ");
			// base.getIpOrg() is always applied. A base with only IpOrg set returns every header
			// of that org, whatever its status.
			sqlStmt.append(UtilString.toSQL(base.getIpOrg()));

			// Each optional filter is added only when the bean field is non-null, so an unset
			// field places no restriction on that column.
			if (base.getCategoryCode() != null)
			{
				sqlStmt.append("\nAND CategoryCode = ");
				sqlStmt.append(UtilString.toSQL(base.getCategoryCode()));
			}


			if (base.getSubCategoryCode() != null)
			{
				sqlStmt.append("\nAND SubCategoryCode = ");
				sqlStmt.append(UtilString.toSQL(base.getSubCategoryCode()));
			}

			if (base.getSourceId() != null)
			{
				sqlStmt.append("\nAND SourceId = ");
				sqlStmt.append(UtilString.toSQL(base.getSourceId()));
			}

			if (base.getViewId() != null)
			{
				sqlStmt.append("\nAND ViewId = ");
				sqlStmt.append(UtilString.toSQL(base.getViewId()));
			}

			if (base.getReportTemplateCode() != null)
			{
				sqlStmt.append("\nAND ReportTemplateCode = ");
				sqlStmt.append(UtilString.toSQL(base.getReportTemplateCode()));
			}

			if (base.getDisplayMethodCode() != null)
			{
				sqlStmt.append("\nAND DisplayMethodCode = ");
				sqlStmt.append(UtilString.toSQL(base.getDisplayMethodCode()));
			}

			if (base.getReportStatusCode() != null)
			{
				sqlStmt.append("\nAND ReportStatusCode = ");
				sqlStmt.append(UtilString.toSQL(base.getReportStatusCode()));
			}
			
			if (base.getRoleCode() != null)
			{
				sqlStmt.append("\nAND RoleCode = ");
				sqlStmt.append(UtilString.toSQL(base.getRoleCode()));
			}
			
			// The list test is added on top of base's own RoleCode. When both are given, a header
			// must equal that code and also appear in the list.
			if (roleCodes != null && roleCodes.length > 0)
			{
				sqlStmt.append("\nAND RoleCode IN (");
				boolean first = true;
				for (String roleCode : roleCodes)
				{
					if (!first)
						sqlStmt.append(",");
					else
						first = false;
					sqlStmt.append(UtilString.toSQL(roleCode));
				}
				sqlStmt.append(")");
			}

			// A blank search string is skipped, but a non-blank one is used untrimmed and exactly
			// as given, so the caller supplies any LIKE wildcards. For example, %sales% matches
			// names or descriptions containing sales, while sales alone matches only that exact
			// text.
			if (searchString != null && searchString.trim().length() > 0)
			{
				sqlStmt.append("\nAND (ReportName LIKE ");
				sqlStmt.append(UtilString.toSQL(searchString));
				sqlStmt.append("OR ReportDescription LIKE ");
				sqlStmt.append(UtilString.toSQL(searchString));
				sqlStmt.append(")");
			}

			//order by
			sqlStmt.append("\nORDER BY CategoryCode, ReportName\n");

			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");

			dbAction.setStmtString(sqlStmt.toString());
			rs = dbAction.doSelect();

			ArrayList<ReportHeaderBean> rhs = new ArrayList<ReportHeaderBean>();
			ReportHeaderBean rh = null;
			while (rs.next())
			{
				rh = new ReportHeaderBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						rs.getString(4),
						rs.getString(5),
						rs.getString(6),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						rs.getString(10),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						rs.getString(14),
						rs.getString(15),
						rs.getString(16),
						ResultSetUtil.getBoolean(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						rs.getString(19),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)),
						ResultSetUtil.getBigDecimal(rs.getObject(25)),
						rs.getDate(26),
						ResultSetUtil.getInteger(rs.getObject(27)),
						rs.getString(28),
						rs.getString(29),
						ResultSetUtil.getBoolean(rs.getObject(30)),
						ResultSetUtil.getBoolean(rs.getObject(31)),
						ResultSetUtil.getInteger(rs.getObject(32)),
						rs.getString(33),
						ResultSetUtil.getInteger(rs.getObject(34)),
						ResultSetUtil.getBigDecimal(rs.getObject(35)),
						rs.getDate(36),
						ResultSetUtil.getInteger(rs.getObject(37)),
						rs.getString(38),
						rs.getString(39),
						ResultSetUtil.getInteger(rs.getObject(40)),
						rs.getString(41),
						rs.getString(42),
						rs.getString(43),
						ResultSetUtil.getInteger(rs.getObject(44)),
						rs.getString(45),
						rs.getString(46),
						rs.getString(47),
						rs.getDate(48),
						ResultSetUtil.getInteger(rs.getObject(49)),
						rs.getString(50),
						rs.getTimestamp(51),
						rs.getString(52), 
						ResultSetUtil.getInteger(rs.getObject(53)),
						ResultSetUtil.getBoolean(rs.getObject(54)));
				rh.resetEBChangeStat();
				rhs.add(rh);
			}

			logger.debug("Method selectReportHeaders() completed successfully");
			logger.debug(rhs.size() + " rows returned");

			return rhs;
		}
		catch (Exception ex)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;
		}
		finally
		{
			dbAction.closeResultSet(rs);
		}
	}
	
	/**
	 * Groups the OPEN and DRAFT, non-ADHOC headers of the given views by ViewId. Views with no
	 * such header get no key. Null or empty input returns an empty map before any logging or
	 * query.
	 */
	public Map<Integer, List<ReportHeaderBean>> selectReportHeaders(DBAction dbAction, Collection<Integer> viewIda)
	throws Exception
	{
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;
		
		if (viewIda == null || viewIda.size() == 0)
			return new HashMap<Integer, List<ReportHeaderBean>>();
		
		logger.debug("Entering method selectReportHeaders()");
		
		try
		{
			sqlStmt.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
			sqlStmt.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
			sqlStmt.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
			sqlStmt.append("   ExecutionObjectName, ReportTemplateCode, ReportStatusCode,\n");
			sqlStmt.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText, HitCount,\n");
			sqlStmt.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
			sqlStmt.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
			sqlStmt.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
			sqlStmt.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
			sqlStmt.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode, SourceId,\n");
			sqlStmt.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
			sqlStmt.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
			sqlStmt.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sqlStmt.append("   IpCreator,AdhocEmailEnabled\n");
			sqlStmt.append("FROM ReportHeader\n");
			sqlStmt.append("WHERE ViewId IN (");
			boolean first = true;
			for (Iterator<Integer> iter = viewIda.iterator(); iter.hasNext();)
			{
				if (!first)
					sqlStmt.append(", ");
				
				first = false;
				sqlStmt.append(UtilString.toSQL(iter.next()));
			}
			sqlStmt.append(")\n");
			sqlStmt.append("AND ReportStatusCode IN ('OPEN', 'DRAFT')\n");
			// Under SQL comparison rules a NULL RoleCode does not satisfy !=, so only headers with
			// a non-NULL role other than ADHOC are returned here.
			sqlStmt.append("AND RoleCode != 'ADHOC'\n");
			sqlStmt.append("ORDER BY ReportName\n");
			
			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
			
			dbAction.setStmtString(sqlStmt.toString());
			rs = dbAction.doSelect();
			
			Map<Integer, List<ReportHeaderBean>> viewReportHeaders =
				new HashMap<Integer, List<ReportHeaderBean>>();
			ReportHeaderBean rh = null;
			List<ReportHeaderBean> rhs = null;
			while (rs.next())
			{
				rh = new ReportHeaderBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
					ResultSetUtil.getInteger(rs.getObject(2)),
					ResultSetUtil.getInteger(rs.getObject(3)),
					rs.getString(4),
					rs.getString(5),
					rs.getString(6),
					rs.getString(7),
					rs.getString(8),
					rs.getString(9),
					rs.getString(10),
					rs.getString(11),
					rs.getString(12),
					rs.getString(13),
					rs.getString(14),
					rs.getString(15),
					rs.getString(16),
					ResultSetUtil.getBoolean(rs.getObject(17)),
					ResultSetUtil.getInteger(rs.getObject(18)),
					rs.getString(19),
					ResultSetUtil.getInteger(rs.getObject(20)),
					ResultSetUtil.getInteger(rs.getObject(21)),
					ResultSetUtil.getInteger(rs.getObject(22)),
					rs.getString(23),
					ResultSetUtil.getInteger(rs.getObject(24)),
					ResultSetUtil.getBigDecimal(rs.getObject(25)),
					rs.getDate(26),
					ResultSetUtil.getInteger(rs.getObject(27)),
					rs.getString(28),
					rs.getString(29),
					ResultSetUtil.getBoolean(rs.getObject(30)),
					ResultSetUtil.getBoolean(rs.getObject(31)),
					ResultSetUtil.getInteger(rs.getObject(32)),
					rs.getString(33),
					ResultSetUtil.getInteger(rs.getObject(34)),
					ResultSetUtil.getBigDecimal(rs.getObject(35)),
					rs.getDate(36),
					ResultSetUtil.getInteger(rs.getObject(37)),
					rs.getString(38),
					rs.getString(39),
					ResultSetUtil.getInteger(rs.getObject(40)),
					rs.getString(41),
					rs.getString(42),
					rs.getString(43),
					ResultSetUtil.getInteger(rs.getObject(44)),
					rs.getString(45),
					rs.getString(46),
					rs.getString(47),
					rs.getDate(48),
					ResultSetUtil.getInteger(rs.getObject(49)),
					rs.getString(50),
					rs.getTimestamp(51),
					rs.getString(52), 
					ResultSetUtil.getInteger(rs.getObject(53)),
					ResultSetUtil.getBoolean(rs.getObject(54)));
				rh.resetEBChangeStat();
				
				// Fetches this row's view list, creating and registering the list the first time
				// the view is seen. Because rows arrive sorted by ReportName, each view's list
				// ends up in name order.
				rhs = viewReportHeaders.get(rh.getViewId());
				if (rhs == null)
				{
					rhs = new ArrayList<ReportHeaderBean>();
					viewReportHeaders.put(rh.getViewId(), rhs);
				}
				rhs.add(rh);
			}
			
			logger.debug("Method selectReportHeaders() completed successfully");
			
			return viewReportHeaders;
		}
		catch (Exception ex)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;
		}
		finally
		{
			dbAction.closeResultSet(rs);
		}
	}
	
	/**
	 * Counts the non-deleted headers per ViewId across all orgs in one GROUP BY query. For
	 * example, view 5 with three reports and view 9 with one give {5=3, 9=1}. Views without
	 * headers have no entry.
	 */
	public Map<Integer, Integer> selectReportHeaderCounts(DBAction dbAction)
	throws Exception
	{
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;
		
		logger.debug("Entering method selectReportHeaderCounts()");
		
		try
		{
			sqlStmt.append("SELECT ViewId, COUNT(ReportId)\n");
			sqlStmt.append("FROM ReportHeader\n");
			sqlStmt.append("WHERE ReportStatusCode != 'DELETED'\n");
			sqlStmt.append("GROUP BY ViewId\n");
			
			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
			
			dbAction.setStmtString(sqlStmt.toString());
			rs = dbAction.doSelect();
			
			Map<Integer, Integer> viewReportCounts = new HashMap<Integer, Integer>();
			while (rs.next())
			{
				// The grouping column becomes the key and the count becomes the value; each view
				// appears once because of the GROUP BY.
				viewReportCounts.put(
					ResultSetUtil.getInteger(rs.getObject(1)), 
					ResultSetUtil.getInteger(rs.getObject(2)));
			}
			
			logger.debug("Method selectReportHeaderCounts() completed successfully");
			
			return viewReportCounts;
		}
		catch (Exception ex)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;
		}
		finally
		{
			dbAction.closeResultSet(rs);
		}
	}

    /**
     * Returns one DRAFT header whose ParentReportId is the given report, or null when none exists.
     * No ORDER BY is added, so when several such drafts exist the database chooses which row is
     * read first.
     */
    public ReportHeaderBean selectCloneReportHeader(DBAction action, Integer reportId) throws Exception {
        ReportHeaderBean bean = null;
        StringBuffer sb = new StringBuffer(1024);
        ResultSet rs = null;
        logger.debug("Entering method selectCloneReportHeader()");

        try {
            sb.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
            sb.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
            sb.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
            sb.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
            sb.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
            sb.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
            sb.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
            sb.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
            sb.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
            sb.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
            sb.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
            sb.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
            sb.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
            sb.append("   IpCreator,AdhocEmailEnabled\n");
            sb.append("FROM ReportHeader\n");
            sb.append("WHERE ParentReportId = ");
            sb.append(UtilString.toSQL(reportId));
            sb.append("\nAND ReportStatusCode = 'DRAFT'\n");
            logger.debug("ReportHeader SELECT SQL: \n" + sb.toString() + "\n");
            action.setStmtString(sb.toString());
            rs = action.doSelect(1);

            if (rs.next()) {
                bean = new ReportHeaderBean(ResultSetUtil.getInteger(rs.getObject(1)),
                        ResultSetUtil.getInteger(rs.getObject(2)), ResultSetUtil.getInteger(rs.getObject(3)),
                        rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8),
                        rs.getString(9), rs.getString(10), rs.getString(11), rs.getString(12), rs.getString(13),
                        rs.getString(14), rs.getString(15), rs.getString(16), ResultSetUtil.getBoolean(rs.getObject(17)),
                        ResultSetUtil.getInteger(rs.getObject(18)), rs.getString(19),
                        ResultSetUtil.getInteger(rs.getObject(20)), ResultSetUtil.getInteger(rs.getObject(21)),
                        ResultSetUtil.getInteger(rs.getObject(22)), rs.getString(23),
                        ResultSetUtil.getInteger(rs.getObject(24)), ResultSetUtil.getBigDecimal(rs.getObject(25)),
                        rs.getDate(26), ResultSetUtil.getInteger(rs.getObject(27)), rs.getString(28), rs.getString(29),
                        ResultSetUtil.getBoolean(rs.getObject(30)), ResultSetUtil.getBoolean(rs.getObject(31)),
                        ResultSetUtil.getInteger(rs.getObject(32)), rs.getString(33),
                        ResultSetUtil.getInteger(rs.getObject(34)), ResultSetUtil.getBigDecimal(rs.getObject(35)),
                        rs.getDate(36), ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), rs.getString(39),
                        ResultSetUtil.getInteger(rs.getObject(40)), rs.getString(41), rs.getString(42),
                        rs.getString(43), ResultSetUtil.getInteger(rs.getObject(44)), rs.getString(45),
                        rs.getString(46), rs.getString(47), rs.getDate(48), ResultSetUtil.getInteger(rs.getObject(49)),
                        rs.getString(50), rs.getTimestamp(51), rs.getString(52), ResultSetUtil.getInteger(rs
                                .getObject(53)), ResultSetUtil.getBoolean(rs.getObject(54)));
                bean.resetEBChangeStat();
            }

            logger.debug("Method selectCloneReportHeader() completed successfully");
            return bean;
        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportHeaderBean: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sb.toString());
            throw e;
        } finally {
            action.closeResultSet(rs);
        }
    }

    /**
     * Inserts one full header row as a prepared statement. Six free-text columns are bound as
     * parameters and every other value is spliced in as a literal. insertReportHeader calls it for
     * Oracle when the SQL text reaches 4000 characters, and it can also be called directly.
     */
    public void insertReportHeaderPS(DBAction action, ReportHeaderBean reportHeader) throws Exception {

        StringBuffer sb = new StringBuffer(1024);
        logger.debug("Entering method insertReportHeaderPS()");

        try {
            // The column list and the VALUES list must stay in the same order. The question marks
            // sit in the positions of ReportName, ReportDescription, ExecutionObjectName, SQLText,
            // PageHeader and PageFooter, which is the order of the setString calls below.
            sb.append("INSERT INTO ReportHeader (");
            sb.append("   ReportId, IpOrg, IpOwner, ReportName,\n");
            sb.append("   ReportDescription, CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
            sb.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode, ExecutionObjectName,\n");
            sb.append("   ReportTemplateCode, ReportStatusCode, RelatedReportsFlag, MaxRowReturnedCount, SQLText,\n");
            sb.append("   HitCount, AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
            sb.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode, DataOutputCode,\n");
            sb.append("   RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId, TimeDimensionCode, IpApprover,\n");
            sb.append("   ApprovalGMTDateTime, ApprovalDate, ApprovalTime, ExternalAccessCode, ExternalSecurityCode,\n");
            sb.append("   SourceId, PageHeader, PageFooter, DisplayMethodCode,\n");
            sb.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
            sb.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
            sb.append("   IpCreator,AdhocEmailEnabled) VALUES (\n");
            // ReportId is written as the bean holds it; no key is generated here, so the caller
            // must set it first.
            sb.append(UtilString.toSQL(reportHeader.getReportId()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpOrg()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpOwner()));
            sb.append(",");
            sb.append("?");
            sb.append(",");
            sb.append("?");
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getCategoryCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getSubCategoryCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getActionFamilyCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getUpdateTypeCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getAccessFilterCode()));
            sb.append(",");
            // ChartTypeCode is filled from a constant rather than from the bean, so whatever the
            // bean holds for it is not stored.
            sb.append(UtilString.toSQL(""));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getChartPlacementCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getScheduleTypeCode()));
            sb.append(",");
            sb.append("?");
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getReportTemplateCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getReportStatusCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getRelatedReportsFlag()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getMaxRowReturnedCount()));
            sb.append(",");
            sb.append("?");
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getHitCount()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getAverageRunTime()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getParentReportId()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getReportChargeCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpLastModifier()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getLastModifiedGMTDateTime()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getLastModifiedDate()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getLastModifiedTime()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getRoleCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getDataOutputCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getRowGrandTotalFlag()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getColumnGrandTotalFlag()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getViewId()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getTimeDimensionCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpApprover()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getApprovalGMTDateTime()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getApprovalDate()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getApprovalTime()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getExternalAccessCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getExternalSecurityCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getSourceId()));
            sb.append(",");
            sb.append("?");
            sb.append(",");
            sb.append("?");
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getDisplayMethodCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getXMLDocumentId()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getBroadcastAccessCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getDrillCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getAccessCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getPublishDate()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getRefreshTime()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getPublishUUID()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getTranslationTimestamp()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getTranslationStatusCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpCreator()));
            sb.append(",");
            // The primitive flag is boxed to Boolean before it is passed to UtilString.toSQL.
            sb.append(UtilString.toSQL(Boolean.valueOf(reportHeader.isAdhocEmailEnabled())));
            sb.append(")");

            if (logger.isDebugEnabled())
                logger.debug("ReportHeader INSERT SQL: \n" + sb.toString() + "\n");

            // Parameter indexes count the question marks from left to right: 1 ReportName, 2
            // ReportDescription, 3 ExecutionObjectName, 4 SQLText, 5 PageHeader, 6 PageFooter.
            // Moving a placeholder in the VALUES list without renumbering these calls would store
            // text in the wrong column.
            PreparedStatement ps = action.prepareStatement(sb.toString());
            ps.setString(1, reportHeader.getReportName());
            ps.setString(2, reportHeader.getReportDescription());
            ps.setString(3, reportHeader.getExecutionObjectName());
            ps.setString(4, reportHeader.getSQLText());
            ps.setString(5, reportHeader.getPageHeader());
            ps.setString(6, reportHeader.getPageFooter());
            // The insert runs through the returned PreparedStatement rather than doUpdate, and its
            // row count is not returned to the caller.
            ps.executeUpdate();
            logger.debug("Method insertReportHeaderPS() completed successfully");
        } catch (Exception e) {
            logger.error("Errors occured inserting into ReportHeader: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sb.toString());
            throw e;
        }
    }

    /**
     * Inserts one header row. On Oracle, SQL text of 4000 characters or more is handed to
     * insertReportHeaderPS. In every other case this method builds and runs the insert itself,
     * with the same six text columns bound as parameters.
     */
    public void insertReportHeader(DBAction action, ReportHeaderBean reportHeader) throws Exception {
        // Long SQL text on Oracle is inserted through a prepared statement
        if (action.getDbType() == DBType.ORACLE) {
            String sqlText = reportHeader.getSQLText();
            // The threshold is inclusive: 3999 characters stays on this path and 4000 goes to
            // insertReportHeaderPS. Other database types never take this branch, whatever the
            // length.
            if (sqlText != null && sqlText.length() >= 4000) {
                insertReportHeaderPS(action, reportHeader);
                // The return stops the code below from running the insert a second time.
                return;
            }
        }

        StringBuffer sb = new StringBuffer(1024);
        logger.debug("Entering method insertReportHeader()");

        try {
            sb.append("INSERT INTO ReportHeader (");
            sb.append("   ReportId, IpOrg, IpOwner, ReportName,\n");
            sb.append("   ReportDescription, CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
            sb.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode, ExecutionObjectName,\n");
            sb.append("   ReportTemplateCode, ReportStatusCode, RelatedReportsFlag, MaxRowReturnedCount, SQLText,\n");
            sb.append("   HitCount, AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
            sb.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode, DataOutputCode,\n");
            sb.append("   RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId, TimeDimensionCode, IpApprover,\n");
            sb.append("   ApprovalGMTDateTime, ApprovalDate, ApprovalTime, ExternalAccessCode, ExternalSecurityCode,\n");
            sb.append("   SourceId, PageHeader, PageFooter, DisplayMethodCode,\n");
            sb.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
            sb.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
            sb.append("   IpCreator,AdhocEmailEnabled) VALUES (\n");
            // As in the prepared variant, ReportId must already be set on the bean; it is written
            // exactly as given.
            sb.append(UtilString.toSQL(reportHeader.getReportId()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpOrg()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpOwner()));
            sb.append(",");
            sb.append("?");
            sb.append(",");
            sb.append("?");
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getCategoryCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getSubCategoryCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getActionFamilyCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getUpdateTypeCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getAccessFilterCode()));
            sb.append(",");
            // As in insertReportHeaderPS, ChartTypeCode takes a constant here instead of the
            // bean's value.
            sb.append(UtilString.toSQL(""));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getChartPlacementCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getScheduleTypeCode()));
            sb.append(",");
            sb.append("?");
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getReportTemplateCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getReportStatusCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getRelatedReportsFlag()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getMaxRowReturnedCount()));
            sb.append(",");
            sb.append("?");
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getHitCount()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getAverageRunTime()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getParentReportId()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getReportChargeCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpLastModifier()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getLastModifiedGMTDateTime()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getLastModifiedDate()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getLastModifiedTime()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getRoleCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getDataOutputCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getRowGrandTotalFlag()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getColumnGrandTotalFlag()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getViewId()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getTimeDimensionCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpApprover()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getApprovalGMTDateTime()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getApprovalDate()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getApprovalTime()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getExternalAccessCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getExternalSecurityCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getSourceId()));
            sb.append(",");
            sb.append("?");
            sb.append(",");
            sb.append("?");
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getDisplayMethodCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getXMLDocumentId()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getBroadcastAccessCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getDrillCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getAccessCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getPublishDate()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getRefreshTime()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getPublishUUID()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getTranslationTimestamp()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getTranslationStatusCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpCreator()));
            sb.append(",");
            sb.append(UtilString.toSQL(Boolean.valueOf(reportHeader.isAdhocEmailEnabled())));
            sb.append(")");

            if (logger.isDebugEnabled())
                logger.debug("ReportHeader INSERT SQL: \n" + sb.toString() + "\n");

            // Placeholders are bound in the same 1-to-6 order as in insertReportHeaderPS. Both
            // methods' VALUES lists must stay aligned with these indexes.
            PreparedStatement ps = action.prepareStatement(sb.toString());
            ps.setString(1, reportHeader.getReportName());
            ps.setString(2, reportHeader.getReportDescription());
            ps.setString(3, reportHeader.getExecutionObjectName());
            ps.setString(4, reportHeader.getSQLText());
            ps.setString(5, reportHeader.getPageHeader());
            ps.setString(6, reportHeader.getPageFooter());
            ps.executeUpdate();
            logger.debug("Method insertReportHeader() completed successfully");
        } catch (Exception e) {
            logger.error("Errors occured inserting into ReportHeader: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sb.toString());
            throw e;
        }
    }

	/**
	 * Rewrites every column of the row with the bean's ReportId, taking SQLText as the only bound
	 * parameter. Every other value, including the other text columns, is spliced in as a literal.
	 * Returns the affected row count from executeUpdate, which is 0 when no row has that id.
	 */
	public int updateReportHeaderPS(DBAction dbAction, ReportHeaderBean reportHeaderBean) throws Exception {
		StringBuffer sbSQLStmt = new StringBuffer(1024);

		logger.debug("Entering method updateReportHeaderPS()");

		try {
			sbSQLStmt.append("UPDATE ReportHeader \n");
			// ChartTypeCode is not in the SET list, so updates through this method leave its
			// stored value untouched.
			sbSQLStmt.append("SET IpOrg = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getIpOrg()));
			sbSQLStmt.append(", IpOwner = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getIpOwner()));
			sbSQLStmt.append(", ReportName = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportName()));
			sbSQLStmt.append(", ReportDescription = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportDescription()));
			sbSQLStmt.append(", CategoryCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getCategoryCode()));
			sbSQLStmt.append(", SubCategoryCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getSubCategoryCode()));
			sbSQLStmt.append(", ActionFamilyCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getActionFamilyCode()));
			sbSQLStmt.append(", UpdateTypeCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getUpdateTypeCode()));
			sbSQLStmt.append(", AccessFilterCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getAccessFilterCode()));
			sbSQLStmt.append(", ChartPlacementCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getChartPlacementCode()));
			sbSQLStmt.append(", ScheduleTypeCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getScheduleTypeCode()));
			sbSQLStmt.append(", ExecutionObjectName = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getExecutionObjectName()));
			sbSQLStmt.append(", ReportTemplateCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportTemplateCode()));
			sbSQLStmt.append(", ReportStatusCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportStatusCode()));
			sbSQLStmt.append(", RelatedReportsFlag = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getRelatedReportsFlag()));
			sbSQLStmt.append(", MaxRowReturnedCount = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getMaxRowReturnedCount()));
			// SQLText is the single placeholder, so it is parameter 1 below. Any new ? placed
			// before it would shift that index.
			sbSQLStmt.append(", SQLText = ");
			sbSQLStmt.append("?");
			sbSQLStmt.append(", HitCount = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getHitCount()));
			sbSQLStmt.append(", AverageRunTime = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getAverageRunTime()));
			sbSQLStmt.append(", ParentReportId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getParentReportId()));
			sbSQLStmt.append(", ReportChargeCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportChargeCode()));
			sbSQLStmt.append(", IpLastModifier = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getIpLastModifier()));
			sbSQLStmt.append(", LastModifiedGMTDateTime = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getLastModifiedGMTDateTime()));
			sbSQLStmt.append(", LastModifiedDate = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getLastModifiedDate()));
			sbSQLStmt.append(", LastModifiedTime = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getLastModifiedTime()));
			sbSQLStmt.append(", RoleCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getRoleCode()));
			sbSQLStmt.append(", DataOutputCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getDataOutputCode()));
			sbSQLStmt.append(", RowGrandTotalFlag = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getRowGrandTotalFlag()));
			sbSQLStmt.append(", ColumnGrandTotalFlag = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getColumnGrandTotalFlag()));
			sbSQLStmt.append(", ViewId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getViewId()));
			sbSQLStmt.append(", TimeDimensionCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getTimeDimensionCode()));
			sbSQLStmt.append(", IpApprover = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getIpApprover()));
			sbSQLStmt.append(", ApprovalGMTDateTime = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getApprovalGMTDateTime()));
			sbSQLStmt.append(", ApprovalDate = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getApprovalDate()));
			sbSQLStmt.append(", ApprovalTime = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getApprovalTime()));
			sbSQLStmt.append(", ExternalAccessCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getExternalAccessCode()));
			sbSQLStmt.append(", ExternalSecurityCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getExternalSecurityCode()));
			sbSQLStmt.append(", SourceId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getSourceId()));
			sbSQLStmt.append(", PageHeader = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getPageHeader()));
			sbSQLStmt.append(", PageFooter = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getPageFooter()));
			sbSQLStmt.append(", DisplayMethodCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getDisplayMethodCode()));
			sbSQLStmt.append(", XMLDocumentId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getXMLDocumentId()));
			sbSQLStmt.append(", BroadcastAccessCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getBroadcastAccessCode()));
			sbSQLStmt.append(", DrillCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getDrillCode()));
			sbSQLStmt.append(", AccessCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getAccessCode()));
			sbSQLStmt.append(", PublishDate = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getPublishDate()));
			sbSQLStmt.append(", RefreshTime = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getRefreshTime()));
			sbSQLStmt.append(", PublishUUID = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getPublishUUID()));
			sbSQLStmt.append(", TranslationTimestamp = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getTranslationTimestamp()));
			sbSQLStmt.append(", TranslationStatusCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getTranslationStatusCode()));
			sbSQLStmt.append(", IpCreator = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getIpCreator()));
			sbSQLStmt.append(", AdhocEmailEnabled = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.isAdhocEmailEnabled()));
			sbSQLStmt.append("\n");
			// The WHERE clause uses only ReportId, and ReportId itself is never changed by this
			// update.
			sbSQLStmt.append("WHERE ReportId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportId()));

			if (logger.isDebugEnabled())
			{
				logger.debug("ReportHeader UPDATE SQL: \n" + sbSQLStmt.toString() + "\n");
			}

			PreparedStatement prepStmt = dbAction.prepareStatement(sbSQLStmt.toString());
			prepStmt.setString(1, reportHeaderBean.getSQLText());
			// executeUpdate on the prepared statement replaces doUpdate here, because the bound
			// SQL text travels with the statement object.
			int rowCount = prepStmt.executeUpdate();

			logger.debug("Method updateReportHeaderPS() completed successfully");
			logger.debug(rowCount + " rows updated");

			return (rowCount);
		} // try
		catch (Exception e) {
			logger.error("Errors occured updating ReportHeader: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sbSQLStmt.toString());
			throw e;
		} // catch
		finally {
		} // finally
	} // method updateReportHeaderPS

	/**
	 * Writes the whole bean over the row with its ReportId and returns the row count. On Oracle,
	 * SQL text of 4000 characters or more goes to updateReportHeaderPS, where it is bound instead
	 * of inlined. Otherwise every value, SQLText included, is spliced into the text and run
	 * through doUpdate.
	 */
	public int updateReportHeader(DBAction dbAction, ReportHeaderBean reportHeaderBean) throws Exception {
		// Long SQL text on Oracle is bound as a statement parameter instead of inlined
		if(((dbAction.getDbType() == DBType.ORACLE) && (reportHeaderBean.getSQLText()!=null) && (reportHeaderBean.getSQLText().length()>=4000)))
		{
			// For example, on Oracle, SQL text of exactly 4000 characters is routed here to the
			// prepared form, while 3999 characters stays on the inline path below. On other
			// database types the length does not matter.
			return updateReportHeaderPS(dbAction, reportHeaderBean);
		}
		StringBuffer sbSQLStmt = new StringBuffer(1024);

		logger.debug("Entering method updateReportHeader()");
		try {
			sbSQLStmt.append("UPDATE ReportHeader \n");
			sbSQLStmt.append("SET IpOrg = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getIpOrg()));
			sbSQLStmt.append(", IpOwner = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getIpOwner()));
			sbSQLStmt.append(", ReportName = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportName()));
			sbSQLStmt.append(", ReportDescription = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportDescription()));
			sbSQLStmt.append(", CategoryCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getCategoryCode()));
			sbSQLStmt.append(", SubCategoryCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getSubCategoryCode()));
			sbSQLStmt.append(", ActionFamilyCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getActionFamilyCode()));
			sbSQLStmt.append(", UpdateTypeCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getUpdateTypeCode()));
			sbSQLStmt.append(", AccessFilterCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getAccessFilterCode()));
			// As in the prepared variant, ChartTypeCode is absent from the SET list, so its stored
			// value survives the update.
			sbSQLStmt.append(", ChartPlacementCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getChartPlacementCode()));
			sbSQLStmt.append(", ScheduleTypeCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getScheduleTypeCode()));
			sbSQLStmt.append(", ExecutionObjectName = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getExecutionObjectName()));
			sbSQLStmt.append(", ReportTemplateCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportTemplateCode()));
			sbSQLStmt.append(", ReportStatusCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportStatusCode()));
			sbSQLStmt.append(", RelatedReportsFlag = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getRelatedReportsFlag()));
			sbSQLStmt.append(", MaxRowReturnedCount = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getMaxRowReturnedCount()));
			// On this path SQLText is inlined as a literal, like every other column.
			sbSQLStmt.append(", SQLText = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getSQLText()));
			sbSQLStmt.append(", HitCount = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getHitCount()));
			sbSQLStmt.append(", AverageRunTime = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getAverageRunTime()));
			sbSQLStmt.append(", ParentReportId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getParentReportId()));
			sbSQLStmt.append(", ReportChargeCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportChargeCode()));
			sbSQLStmt.append(", IpLastModifier = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getIpLastModifier()));
			sbSQLStmt.append(", LastModifiedGMTDateTime = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getLastModifiedGMTDateTime()));
			sbSQLStmt.append(", LastModifiedDate = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getLastModifiedDate()));
			sbSQLStmt.append(", LastModifiedTime = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getLastModifiedTime()));
			sbSQLStmt.append(", RoleCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getRoleCode()));
			sbSQLStmt.append(", DataOutputCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getDataOutputCode()));
			sbSQLStmt.append(", RowGrandTotalFlag = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getRowGrandTotalFlag()));
			sbSQLStmt.append(", ColumnGrandTotalFlag = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getColumnGrandTotalFlag()));
			sbSQLStmt.append(", ViewId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getViewId()));
			sbSQLStmt.append(", TimeDimensionCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getTimeDimensionCode()));
			sbSQLStmt.append(", IpApprover = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getIpApprover()));
			sbSQLStmt.append(", ApprovalGMTDateTime = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getApprovalGMTDateTime()));
			sbSQLStmt.append(", ApprovalDate = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getApprovalDate()));
			sbSQLStmt.append(", ApprovalTime = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getApprovalTime()));
			sbSQLStmt.append(", ExternalAccessCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getExternalAccessCode()));
			sbSQLStmt.append(", ExternalSecurityCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getExternalSecurityCode()));
			sbSQLStmt.append(", SourceId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getSourceId()));
			sbSQLStmt.append(", PageHeader = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getPageHeader()));
			sbSQLStmt.append(", PageFooter = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getPageFooter()));
			sbSQLStmt.append(", DisplayMethodCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getDisplayMethodCode()));
			sbSQLStmt.append(", XMLDocumentId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getXMLDocumentId()));
			sbSQLStmt.append(", BroadcastAccessCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getBroadcastAccessCode()));
			sbSQLStmt.append(", DrillCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getDrillCode()));
			sbSQLStmt.append(", AccessCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getAccessCode()));
			sbSQLStmt.append(", PublishDate = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getPublishDate()));
			sbSQLStmt.append(", RefreshTime = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getRefreshTime()));
			sbSQLStmt.append(", PublishUUID = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getPublishUUID()));
			sbSQLStmt.append(", TranslationTimestamp = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getTranslationTimestamp()));
			sbSQLStmt.append(", TranslationStatusCode = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getTranslationStatusCode()));
			sbSQLStmt.append(", IpCreator = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getIpCreator()));
			sbSQLStmt.append(", AdhocEmailEnabled = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.isAdhocEmailEnabled()));
			sbSQLStmt.append("\n");
			sbSQLStmt.append("WHERE ReportId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportId()));

			if (logger.isDebugEnabled())
			{
				logger.debug("ReportHeader UPDATE SQL: \n" + sbSQLStmt.toString() + "\n");
			}

			// The literal-only statement goes through setStmtString and doUpdate, the same route
			// the other updates in this class use.
			dbAction.setStmtString(sbSQLStmt.toString());
			int rowCount = dbAction.doUpdate();

			logger.debug("Method updateReportHeader() completed successfully");
			logger.debug(rowCount + " rows updated");

			return (rowCount);
		} // try
		catch (Exception e) {
			logger.error("Errors occured updating ReportHeader: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sbSQLStmt.toString());
			throw e;
		} // catch
		finally {
		} // finally
	} // method updateReportHeader


	/**
	 * Overwrites HitCount and AverageRunTime together for one report with the caller's values.
	 * Nothing is incremented in SQL, so the caller must pass totals it has already computed: to go
	 * from 10 hits to 11, pass 11.
	 */
	public int updateReportStats(DBAction dbAction,
			Integer pintReportId,
			int pintHitCount,
			int pintAverageRunTime) throws Exception {
		StringBuffer sbSQLStmt = new StringBuffer(1024);

		logger.debug("Entering method updateReportStats()");

		try {
			sbSQLStmt.append("UPDATE ReportHeader\n");
			sbSQLStmt.append("SET HitCount = ");
			// The int values are passed to UtilString.toSQL directly, without the boxing used in
			// updateAverageRunTime.
			sbSQLStmt.append(UtilString.toSQL(pintHitCount));
			sbSQLStmt.append(", AverageRunTime = ");
			sbSQLStmt.append(UtilString.toSQL(pintAverageRunTime));
			sbSQLStmt.append("\n");
			sbSQLStmt.append("WHERE ReportId = ");
			sbSQLStmt.append(UtilString.toSQL(pintReportId));

			if (logger.isDebugEnabled())
			{
				logger.debug("ReportHeader UPDATE SQL: \n" + sbSQLStmt.toString() + "\n");
			}

			dbAction.setStmtString(sbSQLStmt.toString());
			int rowCount = dbAction.doUpdate();

			logger.debug("Method updateReportStats() completed successfully");
			logger.debug(rowCount + " rows updated");

			return (rowCount);
		} // try
		catch (Exception e) {
			logger.error("Errors occured updating ReportHeader: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sbSQLStmt.toString());
			throw e;
		} // catch
		finally {
		} // finally
	} // method updateReportStats


	/**
	 * Sets SourceId on every header of one view, whatever their status, DELETED included, and
	 * returns the number of rows changed.
	 */
	public int updateReportHeaderSourceId(DBAction dbAction,
			Integer viewId,
			Integer sourceId) throws Exception {
		StringBuffer sbSQLStmt = new StringBuffer(1024);
		int rowCount = 0;

		logger.debug("Entering method updateReportHeaderSourceId()");

		try {
			sbSQLStmt.append("UPDATE ReportHeader \n");
			sbSQLStmt.append("SET SourceId = ");
			sbSQLStmt.append(UtilString.toSQL(sourceId));
			sbSQLStmt.append("\n");
			// Rows are matched by ViewId, not ReportId, so every header on the view gets the same
			// SourceId.
			sbSQLStmt.append("WHERE ViewId = ");
			sbSQLStmt.append(UtilString.toSQL(viewId));

			if (logger.isDebugEnabled())
			{
				logger.debug("ReportHeader UPDATE SQL: \n" + sbSQLStmt.toString() + "\n");
			}

			dbAction.setStmtString(sbSQLStmt.toString());
			// rowCount starts at 0, and 0 OR n is n, so this yields doUpdate's count unchanged: 3
			// updated rows give 3.
			rowCount |= dbAction.doUpdate();

			logger.debug("Method updateReportHeaderSourceId() completed successfully");
			logger.debug(rowCount + " rows updated");

			return (rowCount);
		} // try
		catch (Exception e) {
			logger.error("Errors occured updating ReportHeader: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sbSQLStmt.toString());
			throw e;
		} // catch
		finally {
		} // finally
	} // method updateReportHeaderSourceId


	/**
	 * Moves the listed headers to one view with a single UPDATE over their ReportIds. Only each
	 * bean's ReportId is read, and the bean's in-memory ViewId is not changed.
	 */
	public int updateReportHeaderViewIds(DBAction dbAction,
			Collection<ReportHeaderBean> pCollReportHeader,
            Integer pintViewId) throws Exception {
		StringBuffer sbSQLStmt = new StringBuffer(1024);
		int rowCount = 0;

		logger.debug("Entering method updateReportHeaderViewIds()");

		// Null or empty input returns 0 before any SQL is built, which also keeps an empty IN ()
		// list out of the statement.
		if (pCollReportHeader == null || pCollReportHeader.size() == 0)
			return 0;

		try {
			sbSQLStmt.append("UPDATE ReportHeader \n");
			sbSQLStmt.append("SET ViewId = ");
			sbSQLStmt.append(UtilString.toSQL(pintViewId));
			sbSQLStmt.append("\nWHERE ReportId IN (");
			boolean blnFirst = true;

			for (ReportHeaderBean reportHeaderBean : pCollReportHeader) {
				if (!blnFirst)
					sbSQLStmt.append(", ");
				else
					blnFirst = false;

				// Every bean in the collection contributes its id; a duplicated id only repeats a
				// value in the IN list and does not change the count.
				sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportId()));
			}

			sbSQLStmt.append(")\n");

			if (logger.isDebugEnabled()){
				logger.debug("ReportHeader UPDATE SQL: \n" + sbSQLStmt.toString() + "\n");
			}

			dbAction.setStmtString(sbSQLStmt.toString());
			rowCount = dbAction.doUpdate();

			logger.debug("Method updateReportHeaderViewIds() completed successfully");
			logger.debug(rowCount + " rows updated");
			return (rowCount);
		} // try
		catch (Exception e) {
			logger.error("Errors occured updating ReportHeader: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sbSQLStmt.toString());
			throw e;
		} // catch
		finally {
		} // finally
	} // method updateReportHeaderViewIds


	//--------------------------------------------------------------------------------
	// This method will delete a row from ReportHeader.
	//--------------------------------------------------------------------------------
	public int deleteReportHeader(DBAction dbAction,
			ReportHeaderBean reportHeaderBean) throws Exception {
		// A hard delete keyed only on ReportId; every other field of the bean is ignored. Contrast
		// with deleteReportHeaders, which only changes the status.
		StringBuffer sbSQLStmt = new StringBuffer(1024);

		logger.debug("Entering method deleteReportHeader()");

		try {
			sbSQLStmt.append("DELETE FROM ReportHeader\n");
			sbSQLStmt.append("WHERE ReportId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportId()));

			logger.debug("ReportHeader DELETE SQL: \n" + sbSQLStmt.toString() + "\n");

			dbAction.setStmtString(sbSQLStmt.toString());
			int rowCount = dbAction.doUpdate();

			logger.debug("Method deleteReportHeader() completed successfully");

			return (rowCount);
		} // try
		catch (Exception e) {
			logger.error("Errors occured deleting from ReportHeader: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sbSQLStmt.toString());
			throw e;
		} // catch
		finally {
		} // finally
	} // method deleteReportHeader


	//--------------------------------------------------------------------------------
	// This method will mark rows in ReportHeader as deleted.
	//--------------------------------------------------------------------------------
	public int deleteReportHeaders(DBAction dbAction,
			Collection<Integer> pCollReportId) throws Exception {
		// This is a soft delete. The rows remain, with status DELETED, so the many queries here
		// that exclude DELETED stop returning them, while lookups by id such as
		// selectReportHeader(dba, reportId) still find them.
		StringBuffer sbSQLStmt = new StringBuffer(1024);
		int rowCount = 0;

		logger.debug("Entering method deleteReportHeaders()");

		// Null or empty input returns 0 without touching the database.
		if (pCollReportId == null || pCollReportId.size() == 0)
			return 0;

		try {
			sbSQLStmt.append("UPDATE ReportHeader\n");
			// Every listed report is marked, whatever its current status, ARCHIVED included.
			sbSQLStmt.append("SET ReportStatusCode = 'DELETED'\n");
			sbSQLStmt.append("WHERE ReportId IN (");

			Iterator<Integer> iterReportId = pCollReportId.iterator();
			boolean blnFirst = true;
			while (iterReportId.hasNext())
			{
				if (!blnFirst)
					sbSQLStmt.append(", ");
				else
					blnFirst = false;
				sbSQLStmt.append(UtilString.toSQL(iterReportId.next()));
			}

			sbSQLStmt.append(")\n");

			logger.debug("ReportHeader DELETE SQL: \n" + sbSQLStmt.toString() + "\n");

			dbAction.setStmtString(sbSQLStmt.toString());
			rowCount = dbAction.doUpdate();

			logger.debug("Method deleteReportHeaders() completed successfully");
			logger.debug(rowCount + " rows updated");

			return (rowCount);
		} // try
		catch (Exception e) {
			logger.error("Errors occured deleting from ReportHeader: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sbSQLStmt.toString());
			throw e;
		} // catch
		finally {
		} // finally
	} // method deleteReportHeaders

	/**
	 * Update ReportHeader records based on a ViewId. Rows with status DELETED are left alone.
	 * @param dbAction database action that runs the statement
	 * @param origViewId the ViewId to replace
	 * @param pintViewId the new ViewId
	 * @return the number of rows updated
	 * @throws Exception if the update fails
	 */
    public int updateViewIds(DBAction dbAction, Integer origViewId, Integer pintViewId) throws Exception {
        StringBuffer sbSQLStmt = new StringBuffer(1024);
        logger.debug("Entering method updateViewIds()");
        try {    	
       	 sbSQLStmt.append("UPDATE ReportHeader\n");
       	 sbSQLStmt.append(" SET ViewId = ");
       	 sbSQLStmt.append(UtilString.toSQL(pintViewId));
       	 sbSQLStmt.append(" WHERE ViewId = ");
         sbSQLStmt.append(UtilString.toSQL(origViewId));
         // DELETED rows keep their old ViewId, so headers soft-deleted under origViewId stay
         // attached to it.
         sbSQLStmt.append(" AND ReportStatusCode <> 'DELETED' ");
         
         logger.debug("ReportHeader UPDATESQL: \n" + sbSQLStmt.toString() + "\n");
         
         dbAction.setStmtString(sbSQLStmt.toString());
         int rowCount = dbAction.doUpdate();

         logger.debug("Method updateViewIds() completed successfully");
         logger.debug(rowCount + " rows updated");

         return (rowCount);
        } // try
        catch (Exception e) {
         logger.error("Errors occured updating from ReportHeader: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sbSQLStmt.toString());
         throw e;
        } // catch
        finally {
        } // finally         
    }

    /**
     * Finds all the Broadcast reports - that is, all the open reports with a field that uses the EmailFormatter class.
     *
     * @param dbAction DBAction that we use to interact with the database.
     * @param ipOrg The organisation we want to search in.
     * @param otherIpOrg The other organisation we want to search in.
     * @param subStringSearch Optional text that the report name or description must contain.
     * @return An ArrayList of the Report IDs for the reports that match.
     * @throws Exception May be thrown.
     */
    public ArrayList<Integer> findBroadcastReports(DBAction dbAction, Integer ipOrg, Integer otherIpOrg, String subStringSearch)
    throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        logger.debug("Entering method findBroadcastReports()");

        try
        {
            // DISTINCT is needed because the join to ReportField gives one row per field, and a
            // report with two email-formatted fields would otherwise be listed twice.
            sqlStmt.append("SELECT DISTINCT a.ReportId\n");
            sqlStmt.append("FROM ReportHeader a\n");
            sqlStmt.append("INNER JOIN ReportField b ON (a.ReportId = b.ReportId)\n");
            sqlStmt.append("WHERE (a.IpOrg = ");
            sqlStmt.append(UtilString.toSQL( ipOrg ));
            // otherIpOrg is added only when it differs from ipOrg, the same pattern as the two-org
            // header lookup above.
            if (!ipOrg.equals(otherIpOrg))
            {
                sqlStmt.append(" OR a.IpOrg = ");
                sqlStmt.append(UtilString.toSQL( otherIpOrg ));
            }
            sqlStmt.append(")\n");

            sqlStmt.append("AND a.ReportStatusCode = 'OPEN'\n");
            sqlStmt.append("AND a.RoleCode != 'SUBQUERY'\n");
            // Matching is on the exact class-name text stored in CustomDataType.
            sqlStmt.append("AND b.CustomDataType = 'com.brinorix.mi.custom.format.EmailFormatter'\n");

            if (subStringSearch != null)
            {
                // toUpper returns the database's upper-case function name, or null. With a
                // function F, both columns are wrapped as F(column) and the pattern is
                // upper-cased, so a search for sales becomes LIKE %SALES% and matches Sales and
                // SALES alike. With null, the pattern is used as given.
                String upperFn = dbAction.getDBInfo().toUpper();
                String upperSubstring = "%" + subStringSearch + "%";

                if (upperFn == null)
                {
                    sqlStmt.append("AND (a.ReportName LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring ));
                    sqlStmt.append("OR a.ReportDescription LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring ));
                    sqlStmt.append(")");
                }
                else
                {
                    sqlStmt.append("AND (").append(upperFn).append("(a.ReportName) LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring.toUpperCase() ));
                    sqlStmt.append("OR ").append(upperFn).append("(a.ReportDescription) LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring.toUpperCase() ));
                    sqlStmt.append(")");
                }
            }

            logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString( sqlStmt.toString() );

            rs = dbAction.doSelect();

            // A raw ArrayList that holds only the Integer ids added below; callers see it through
            // the ArrayList<Integer> return type.
            ArrayList resultSet = new ArrayList();
            while ( rs.next() )
            {
                resultSet.add( ResultSetUtil.getInteger( rs.getObject( 1 )) );
            }

            logger.debug("Method findBroadcastReports() completed successfully");
            return resultSet;
        }

        catch ( Exception e )
        {
            logger.error("Errors occured obtaining ReportHeaderBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }
    }

    /**
     * Updates the translation Timestamp and Status on the report headers with the given publish UUID.
     *
     * @param dbAction DBAction that we use to interact with the database.
     * @param publishUUID The UUID of the Publish file header record we want to update.
     * @param timestamp The current timestamp
     * @param status The translation status code
     * @return The number of rows affected.
     * @throws Exception if something goes wrong.
     */
    public int updateTranslationTimestampStatus(DBAction dbAction, String publishUUID, Timestamp timestamp, String status)
    throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method updateTranslationTimestamp()");
        try
        {
            sqlStmt.append("UPDATE ReportHeader\n");
            sqlStmt.append(" SET TranslationTimestamp = ");
            sqlStmt.append(UtilString.toSQL( timestamp ));
            sqlStmt.append(", TranslationStatusCode = ");
            sqlStmt.append(UtilString.toSQL( status ));
            // Every header sharing the UUID is updated whatever its status, so all rows for one
            // publish get the same timestamp and status code.
            sqlStmt.append(" WHERE PublishUUID = ");
            sqlStmt.append(UtilString.toSQL( publishUUID ));

            logger.debug("ReportHeader UPDATESQL: \n" + sqlStmt.toString() + "\n");

            dbAction.setStmtString( sqlStmt.toString() );
            int rowsUpdated = dbAction.doUpdate();

            logger.debug("Method updateTranslationTimestamp() completed successfully");
            logger.debug( rowsUpdated + " rows updated");

            return rowsUpdated;
        }

        catch (Exception e)
        {
            logger.error("Errors occured updating from ReportHeader: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

    /**
     * Method to access a count of the number of open reports in the database
     * It counts any report with a ReportStatus of OPEN, regardless of org.
     *
     * @param dbAction The DBAction that we use to access the database.
     * @return The number of Open reports in the database
     * @throws Exception
     */
    public int countActiveReportHeaders(DBAction dbAction)
    throws Exception
    {
        logger.debug("Entering method countActiveReportHeaders()");

        StringBuffer sqlStmt = new StringBuffer( 1024 );
        // Starts at 0, so the method returns 0 if no row comes back.
        Integer count = 0;
        ResultSet rs = null;

        try
        {
            sqlStmt.append("SELECT COUNT(*)\n");
            sqlStmt.append("FROM ReportHeader\n");
            sqlStmt.append("WHERE ReportStatusCode = 'OPEN'\n");

            logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString( sqlStmt.toString() );

            rs = dbAction.doSelect();

            // COUNT(*) yields one row, which the if reads.
            if ( rs.next() )
            {
                count = ResultSetUtil.getInteger( rs.getObject( 1 ) );
            }
        }
        catch ( Exception e )
        {
            logger.error("Errors occured obtaining ReportHeader Count: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }

        logger.debug("Method countActiveReportHeaders() completed successfully");
        return count;
    }

    /**
     * Counts the open and draft operational and KPI reports of an org in a category
     * (and subcategory, when one is given).
     *
     * @param dbAction The DBAction that we use to access the database.
     * @param ipOrg The organisation to count reports in.
     * @param categoryCode The category code.
     * @param subCategoryCode The optional subcategory code.
     * @return The number of matching reports
     * @throws Exception
     */
    public int countReportsInCategory(DBAction dbAction, Integer ipOrg, String categoryCode, String subCategoryCode)
    throws Exception
    {
        logger.debug("Entering method countReportsInCategory()");

        StringBuffer sqlStmt = new StringBuffer( 1024 );
        Integer count = 0;
        ResultSet rs = null;

        try
        {
            sqlStmt.append("SELECT COUNT(ReportId)\n");
            sqlStmt.append("FROM ReportHeader\n");
            sqlStmt.append("WHERE CategoryCode = ");
            sqlStmt.append(UtilString.toSQL(categoryCode));
            // A subcategory that UtilString.isNullOrEmpty reports as null or empty leaves out the
            // subcategory test, so the whole category is counted.
            if (!UtilString.isNullOrEmpty(subCategoryCode))
            {
                sqlStmt.append("AND SubCategoryCode = ");
                sqlStmt.append(UtilString.toSQL(subCategoryCode));
            }
            sqlStmt.append(" AND IpOrg = "); sqlStmt.append(UtilString.toSQL( ipOrg ));
            sqlStmt.append(" AND ReportStatusCode IN ('OPEN', 'DRAFT')");
            // Only the roles OPERATIONAL and KPI are counted; a NULL RoleCode is not in that list
            // and is not counted.
            sqlStmt.append(" AND RoleCode IN ('OPERATIONAL', 'KPI') ");

            logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString( sqlStmt.toString() );

            rs = dbAction.doSelect();

            if ( rs.next() )
            {
                count = ResultSetUtil.getInteger( rs.getObject( 1 ) );
            }
        }
        catch ( Exception e )
        {
            logger.error("Errors occured obtaining ReportHeader Count: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }

        logger.debug("Method countReportsInCategory() completed successfully");
        return count;
    }

    /**
     * Selects reports containing restricted columns that are also associated with the given ipViews
     * @param action The DBAction that we use to access the database.
     * @param ipViews The view IDs to search.
     * @return The IDs of the matching reports
     * @throws Exception
     */
    public Collection<Integer> selectReportsWithRestrictedCols(DBAction action, Collection<Integer> ipViews)
    throws Exception
    {
        logger.debug("Entering method selectReportsWithRestrictedCols()");

        // A HashSet, so that a report with several restricted fields, which the join returns once
        // per field, is listed once. The same set is the empty result when ipViews is null or
        // empty and no query runs.
        HashSet<Integer> resultSet = new HashSet<Integer>();

        if (ipViews != null && !ipViews.isEmpty())
        {
            StringBuilder sqlStmt = new StringBuilder( 1024 );
            ResultSet rs = null;

            try
            {
                sqlStmt.append("SELECT h.ReportId\n");
                sqlStmt.append("FROM ReportHeader h, ReportField f, ReportFieldTemplate t, ReportView v\n");
                // A report qualifies when any of its fields uses a field template whose AccessCode
                // is RESTRICTED and its view is one of the given ids. The report's own status is
                // not checked.
                sqlStmt.append("WHERE h.ViewId = v.ViewId\n");
                sqlStmt.append("AND f.ReportId = h.ReportId\n");
                sqlStmt.append("AND f.FieldTemplateId = t.FieldTemplateId\n");
                sqlStmt.append("AND t.AccessCode = 'RESTRICTED'\n");
                sqlStmt.append("AND v.ViewId IN (\n");

                boolean first = true;
                for (Integer ipView : ipViews)
                {
                    if (!first)
                        sqlStmt.append(", ");
                    sqlStmt.append(UtilString.toSQL(ipView));
                    first = false;
                }
                sqlStmt.append(")");
                // Views in DELETED, REPLACED or ROLLEDBACK status are excluded, so their reports
                // do not count.
                sqlStmt.append("AND v.ViewStatusCode NOT IN ('DELETED', 'REPLACED', 'ROLLEDBACK')\n");

                logger.debug("ReportView SELECT SQL: \n" + sqlStmt.toString() + "\n");
                action.setStmtString(sqlStmt.toString());
                rs = action.doSelect();

                while (rs.next())
                    resultSet.add(ResultSetUtil.getInteger(rs.getObject(1)));

                logger.debug("Method selectReportsWithRestrictedCols() completed successfully");
                return resultSet;
            }

            catch ( Exception e )
            {
                logger.error("Errors occured obtaining reports: " + e.getMessage());
                logger.error("SQL Stmt: \n" + sqlStmt.toString());
                throw e;
            }

            finally
            {
                action.closeResultSet( rs );
            }
        }
        return resultSet;
    }

    /**
     * Returns the ids of non-deleted PERSONAL reports a person may use. These are owned reports
     * that have no PRIVATEREPORT access rows, reports that grant that person access directly, and
     * reports that grant access to any group the person belongs to through AccessGroupFlat. A null
     * or 0 person returns an empty set without a query. requiresEdit narrows only the two grant
     * branches to EDIT level.
     */
    public Set<Integer> selectPrivateReportAccess(DBAction action, Integer ipPerson, boolean requiresEdit)
    throws Exception
    {
        logger.debug("Entering method selectPrivateReportAccess()");

        HashSet<Integer> resultSet = new HashSet<Integer>();

        if (ipPerson != null && ipPerson != 0)
        {
            StringBuilder sqlStmt = new StringBuilder( 1024 );
            ResultSet rs = null;

            try
            {
                sqlStmt.append("SELECT h.ReportId\n");
                sqlStmt.append("FROM ReportHeader h\n");
                sqlStmt.append("WHERE h.ExternalAccessCode = 'PERSONAL'\n");
                sqlStmt.append("AND h.ReportStatusCode != 'DELETED'\n");
                sqlStmt.append("AND h.IpOwner = ").append(UtilString.toSQL( ipPerson )).append("\n");
                // Ownership alone grants access only while no PRIVATEREPORT access rows exist for
                // the report. Once any such row exists, the owner needs a matching grant from one
                // of the later branches.
                sqlStmt.append("AND NOT EXISTS (\n");
                sqlStmt.append("   SELECT l.*\n");
                sqlStmt.append("   FROM AccessLevel l\n");
                sqlStmt.append("   WHERE l.EntityTypeCode = 'PRIVATEREPORT'\n");
                sqlStmt.append("   AND l.EntityId = h.ReportId\n");
                sqlStmt.append(")\n");
                // UNION merges the three branches and removes repeats. The HashSet below would
                // also collapse any ids that remained duplicated.
                sqlStmt.append("UNION\n");
                sqlStmt.append("SELECT h.ReportId\n");
                sqlStmt.append("FROM ReportHeader h, AccessLevel l\n");
                sqlStmt.append("WHERE h.ExternalAccessCode = 'PERSONAL'\n");
                sqlStmt.append("AND h.ReportStatusCode != 'DELETED'\n");
                sqlStmt.append("AND l.EntityTypeCode = 'PRIVATEREPORT'\n");
                sqlStmt.append("AND l.EntityId = h.ReportId\n");
                // Without requiresEdit, a grant at any level qualifies.
                if (requiresEdit)
                    sqlStmt.append("AND l.AccessLevelCode = 'EDIT'\n");
                sqlStmt.append("AND l.AccessSubjectCode = 'PERSON'\n");
                sqlStmt.append("AND l.AccessGroupId = ").append(UtilString.toSQL( ipPerson )).append("\n");
                sqlStmt.append("UNION\n");
                sqlStmt.append("SELECT h.ReportId\n");
                sqlStmt.append("FROM ReportHeader h, AccessLevel l, AccessGroupFlat f\n");
                sqlStmt.append("WHERE h.ExternalAccessCode = 'PERSONAL'\n");
                sqlStmt.append("AND h.ReportStatusCode != 'DELETED'\n");
                sqlStmt.append("AND l.EntityTypeCode = 'PRIVATEREPORT'\n");
                sqlStmt.append("AND l.EntityId = h.ReportId\n");
                if (requiresEdit)
                    sqlStmt.append("AND l.AccessLevelCode = 'EDIT'\n");
                sqlStmt.append("AND l.AccessSubjectCode = 'GROUP'\n");
                sqlStmt.append("AND l.AccessGroupId = f.AccessGroupId\n");
                // The person is matched through group membership rather than directly, so a report
                // granted to two of the person's groups still yields one id after the UNION.
                sqlStmt.append("AND f.IpPerson = ").append(UtilString.toSQL( ipPerson )).append("\n");

                logger.debug("ReportView SELECT SQL: \n" + sqlStmt.toString() + "\n");
                action.setStmtString(sqlStmt.toString());
                rs = action.doSelect();

                while (rs.next())
                {
                    resultSet.add(ResultSetUtil.getInteger(rs.getObject(1)));
                }

                logger.debug("Method selectPrivateReportAccess() completed successfully");
                return resultSet;
            }

            catch ( Exception e )
            {
                logger.error("Errors occured obtaining reports: " + e.getMessage());
                logger.error("SQL Stmt: \n" + sqlStmt.toString());
                throw e;
            }

            finally
            {
                action.closeResultSet( rs );
            }
        }
        return resultSet;
    }

    /**
     * Lists the non-deleted PERSONAL reports that have a GROUP grant to exactly this access group,
     * at any level. Unlike selectPrivateReportAccess there is no ownership or person branch. A
     * null or 0 group id returns an empty set.
     */
    public Set<Integer> selectGroupPrivateReportAccess(DBAction action, Integer accessGroupId)
    throws Exception
    {
        logger.debug("Entering method selectGroupPrivateReportAccess()");

        HashSet<Integer> resultSet = new HashSet<Integer>();

        if (accessGroupId != null && accessGroupId != 0)
        {
            StringBuilder sqlStmt = new StringBuilder( 1024 );
            ResultSet rs = null;

            try
            {
                sqlStmt.append("SELECT h.ReportId\n");
                sqlStmt.append("FROM ReportHeader h, AccessLevel l\n");
                sqlStmt.append("WHERE h.ExternalAccessCode = 'PERSONAL'\n");
                sqlStmt.append("AND h.ReportStatusCode != 'DELETED'\n");
                sqlStmt.append("AND l.EntityTypeCode = 'PRIVATEREPORT'\n");
                sqlStmt.append("AND l.EntityId = h.ReportId\n");
                // Only direct grants to this group are matched; membership in AccessGroupFlat is
                // not consulted here.
                sqlStmt.append("AND l.AccessSubjectCode = 'GROUP'\n");
                sqlStmt.append("AND l.AccessGroupId = ").append(UtilString.toSQL( accessGroupId )).append("\n");

                logger.debug("ReportView SELECT SQL: \n" + sqlStmt.toString() + "\n");
                action.setStmtString(sqlStmt.toString());
                rs = action.doSelect();

                while (rs.next())
                {
                    resultSet.add(ResultSetUtil.getInteger(rs.getObject(1)));
                }

                logger.debug("Method selectGroupPrivateReportAccess() completed successfully");
                return resultSet;
            }

            catch ( Exception e )
            {
                logger.error("Errors occured obtaining reports: " + e.getMessage());
                logger.error("SQL Stmt: \n" + sqlStmt.toString());
                throw e;
            }

            finally
            {
                action.closeResultSet( rs );
            }
        }
        return resultSet;
    }

    /**
     * Method used to update all the reports in a category and subcategory to a new category.
     *
     * @param dbAction The DBAction to use for database access.
     * @param oldCategory The old category code
     * @param newCategory The new category code to use on any linked reports.
     * @param subCategory The subcategory code of the reports to update.
     * @return The number of rows affected.
     * @throws Exception if something goes wrong.
     */
    public int updateReportCategories(DBAction dbAction, String oldCategory, String newCategory, String subCategory)
    throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method updateReportCategories()");

        // A null old or new category returns 0 before any SQL is built. subCategory is always
        // placed in the WHERE clause.
        if (oldCategory == null || newCategory == null)
        {
            return 0;
        }

        try
        {
            sqlStmt.append("UPDATE ReportHeader \n");
            sqlStmt.append("SET CategoryCode = ");
            sqlStmt.append(UtilString.toSQL( newCategory ));
            sqlStmt.append("\nWHERE CategoryCode = ");
            sqlStmt.append(UtilString.toSQL( oldCategory ));
            // Only reports in the given subcategory move, across all orgs, since IpOrg is not
            // tested. Reports with the same old category in other subcategories keep it.
            sqlStmt.append("\nAND SubCategoryCode = ");
            sqlStmt.append(UtilString.toSQL( subCategory ));

            if (logger.isDebugEnabled()) logger.debug("ReportHeader UPDATE SQL: \n" + sqlStmt.toString() + "\n");

            dbAction.setStmtString( sqlStmt.toString() );
            int rowsUpdated = dbAction.doUpdate();

            logger.debug("Method updateReportCategories() completed successfully");
            logger.debug( rowsUpdated + " rows updated");

            return rowsUpdated;
        }

        catch (Exception e)
        {
            logger.error("Errors occured updating ReportHeader: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

    /**
     * Method used to archive reports from the database. Simply a soft delete, updating the status of the reports.
     *
     * @param dbAction The DBAction to use for database access.
     * @param ipReport The ID of the report to be archived.
     * @return The number of rows affected.
     * @throws Exception if something goes wrong.
     */
    public int archiveReportHeader(DBAction dbAction, Integer ipReport)
    throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method deleteReportHeaders()");

        // A null id returns 0 without touching the database.
        if (ipReport == null)
            return 0;
        try
        {
            sqlStmt.append("UPDATE ReportHeader\n");
            // This is a status change, not a delete. selectSubQueries skips ARCHIVED rows, while
            // most other queries here skip only DELETED and so still return archived headers.
            sqlStmt.append("SET ReportStatusCode = 'ARCHIVED'\n");
            sqlStmt.append("WHERE ReportId = " +  UtilString.toSQL( ipReport ));
            sqlStmt.append("\n");

            logger.debug("ReportHeader ARCHIVE SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString( sqlStmt.toString() );
            int rowsUpdated = dbAction.doUpdate();

            logger.debug("Method archiveReportHeader() completed successfully");
            logger.debug( rowsUpdated + " rows updated");

            return rowsUpdated;
        }

        catch (Exception e)
        {
            logger.error("Errors occured deleting from ReportHeader: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

    /**
     * Finds all the "Source Filter" reports - that is, all the open reports with only 4 fields.
     * No subquery reports.
     *
     * @param dbAction DBAction that we use to interact with the database.
     * @param ipOrg The organisation we want to search in.
     * @param otherIpOrg The other organisation we want to search in.
     * @param subStringSearch Optional text that the report name or description must contain.
     * @return An ArrayList of the Report IDs for the reports that match.
     * @throws Exception May be thrown.
     */
    public ArrayList<Integer> findSourceFilterReports(DBAction dbAction, Integer ipOrg, Integer otherIpOrg, String subStringSearch)
    throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        logger.debug("Entering method findSourceFilterReports()");

        try
        {
            sqlStmt.append("SELECT DISTINCT T0.ReportId\n");
            sqlStmt.append("FROM ReportHeader T0\n");
            sqlStmt.append("INNER JOIN (\n");
            // The derived table keeps reports with exactly four ReportField rows; reports with
            // three or five fields drop out. The inner join then limits the outer query to those
            // ids.
            sqlStmt.append("    SELECT ReportId FROM ReportField GROUP BY ReportId HAVING COUNT(*) = 4\n");
            sqlStmt.append(") T1 ON T0.ReportId = T1.ReportId\n");
            sqlStmt.append("WHERE (T0.IpOrg = ");
            sqlStmt.append(UtilString.toSQL( ipOrg ));
            // As in findBroadcastReports, otherIpOrg is added only when it differs from ipOrg.
            if (!ipOrg.equals(otherIpOrg))
            {
                sqlStmt.append(" OR T0.IpOrg = ");
                sqlStmt.append(UtilString.toSQL( otherIpOrg ));
            }
            sqlStmt.append(")\n");
            sqlStmt.append("    AND T0.ReportStatusCode = 'OPEN'\n");
            sqlStmt.append("    AND T0.RoleCode != 'SUBQUERY'\n");

            if (subStringSearch != null)
            {
                // Same search rule as findBroadcastReports: the text is wrapped in % on both
                // sides, and it is upper-cased and compared through the database's upper function
                // when one is reported.
                String upperFn = dbAction.getDBInfo().toUpper();
                String upperSubstring = "%" + subStringSearch + "%";

                if (upperFn == null)
                {
                    sqlStmt.append("AND (T0.ReportName LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring ));
                    sqlStmt.append("OR T0.ReportDescription LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring ));
                    sqlStmt.append(")");
                }
                else
                {
                    sqlStmt.append("AND (").append(upperFn).append("(T0.ReportName) LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring.toUpperCase() ));
                    sqlStmt.append("OR ").append(upperFn).append("(T0.ReportDescription) LIKE ");
                    sqlStmt.append(UtilString.toSQL( upperSubstring.toUpperCase() ));
                    sqlStmt.append(")");
                }
            }


            logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString( sqlStmt.toString() );

            rs = dbAction.doSelect();

            ArrayList resultSet = new ArrayList();
            while ( rs.next() )
            {
                resultSet.add( ResultSetUtil.getInteger( rs.getObject( 1 )) );
            }

            logger.debug("Method findSourceFilterReports() completed successfully");
            return resultSet;
        }

        catch ( Exception e )
        {
            logger.error("Errors occured obtaining ReportHeaderBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }
    }

    /**
     * Returns a list of ReportIds using Access Filters. May be restricted to reports associated
     * with particular ViewIds (note that the DB search sql is restricted only when there are ViewIds,
     * otherwise all reports using Access Filters will be returned).
     *
     * @param dbAction DBAction used to perform the database call.
     * @param viewIds The ViewIds used to restrict to reports on the given views.
     * @return List of ReportIds using Access Filters.
     * @throws Exception
     */
    public List<Integer> selectReportIdsUsingAccessFiltersForViewIds(DBAction dbAction, Collection<Integer> viewIds)
    throws Exception
    {
        logger.debug("Entering method selectReportIdsUsingAccessFiltersForViewIds()");

        List<Integer> resultSet = new ArrayList<Integer>();
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        // Ids are formatted up front. A null or empty collection leaves this list empty, which
        // below means no view filter at all, not an empty result.
        List<String> viewIdParams = new ArrayList<String>();
        if ( viewIds != null )
        {
            for ( Integer viewId : viewIds )
            {
                viewIdParams.add(UtilString.toSQL(viewId));
            }
        }
        try
        {
            sqlStmt.append("SELECT ReportId\n");
            sqlStmt.append("FROM ReportHeader\n");
            sqlStmt.append("WHERE\n");
            sqlStmt.append("   ReportStatusCode IN ('OPEN', 'DRAFT')\n");
            // Oracle treats a zero-length string as NULL, so only the IS NOT NULL test is appended
            // there. On other database types the extra comparison also drops zero-length codes.
            if (dbAction.getDbType() != DBType.ORACLE)
                sqlStmt.append("   AND AccessFilterCode IS NOT NULL AND AccessFilterCode != ''\n");
            else
                sqlStmt.append("   AND AccessFilterCode IS NOT NULL\n");
            // This empty check is what turns "no ids" into "all views".
            if (!viewIdParams.isEmpty()) {
            	sqlStmt.append("   AND ViewId IN (").append(UtilString.join(viewIdParams, ", ")).append(")\n");
            }
            logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString(sqlStmt.toString());
            rs = dbAction.doSelect();
            while (rs.next())
            {
                resultSet.add(ResultSetUtil.getInteger(rs.getObject( 1 )));
            }

            logger.debug("Method selectReportIdsUsingAccessFiltersForViewIds() completed successfully");
            return resultSet;
        }
        catch ( Exception e )
        {
            logger.error("Errors occured obtaining ReportHeaderBean ReportIds: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }
    }

    /**
     * Method used to update a list of reports to a new category and subcategory.
     *
     * @param dbAction The DBAction to use for database access.
     * @param reportIds the IDs of the reports to be changed
     * @param category The code of the new category
     * @param subCategory The code of the new subcategory
     * @return The number of rows affected.
     * @throws Exception if something goes wrong.
     */
    public int updateReportCategoriesById(DBAction dbAction, List<Integer> reportIds, String category, String subCategory)
    throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method updateReportCategoriesById()");

        // A null category or subcategory returns 0 before any SQL is built. Otherwise both codes
        // are set together on every listed report.
        if (category == null || subCategory == null)
            return 0;

        // A null or empty id list also returns 0 without building an empty IN () list.
        if (reportIds == null || reportIds.size() == 0)
            return 0;

        try
        {
            sqlStmt.append("UPDATE ReportHeader \n");
            sqlStmt.append("SET CategoryCode = ");
            sqlStmt.append(UtilString.toSQL( category ));
            sqlStmt.append(", SubCategoryCode = ");
            sqlStmt.append(UtilString.toSQL( subCategory ));
            sqlStmt.append("\nWHERE ReportId IN (");
            boolean firstEntry = true;
            // The first flag puts a comma before every id except the first, so ids 5 and 6 become
            // IN (5,6).
            for (Integer reportId : reportIds)
            {
                if (!firstEntry)
                    sqlStmt.append(",");
                else
                    firstEntry = false;
                sqlStmt.append(UtilString.toSQL( reportId ));
            }
            sqlStmt.append(")");

            if (logger.isDebugEnabled()) logger.debug("ReportHeader UPDATE SQL: \n" + sqlStmt.toString() + "\n");

            dbAction.setStmtString( sqlStmt.toString() );
            int rowsUpdated = dbAction.doUpdate();

            logger.debug("Method updateReportCategoriesById() completed successfully");
            logger.debug( rowsUpdated + " rows updated");

            return rowsUpdated;
        }

        catch (Exception e)
        {
            logger.error("Errors occured updating ReportHeader: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

    /**
     * Finds the ID of the first non-adhoc report of an org with the given name (case-insensitive where the
     * database has an upper function), optionally restricted to the given status codes and excluding the
     * given report IDs.
     *
     * @param dbAction The DBAction that we use to access the database.
     * @param ipOrg The organisation to search in.
     * @param name The report name.
     * @param ignoreReportIds Report IDs to exclude.
     * @param statusCodes Report status codes to restrict to.
     * @return The ID of the first matching report, or null
     * @throws Exception
     */
    public Integer findFirstReportIdByName(DBAction dbAction, Integer ipOrg, String name,
                                           List<Integer> ignoreReportIds,  String[] statusCodes)
    throws Exception
    {
        logger.debug("Entering method findFirstReportIdByName()");

        StringBuilder sqlStmt = new StringBuilder( 1024 );
        ResultSet rs = null;

        try
        {
            sqlStmt.append("SELECT ReportId\n");
            sqlStmt.append("FROM ReportHeader\n");
            sqlStmt.append("WHERE\n");
            // Under SQL comparison rules a NULL RoleCode does not satisfy this != test, so only
            // reports with a non-NULL role other than ADHOC are candidates.
            sqlStmt.append("   RoleCode != 'ADHOC'\n");
            sqlStmt.append("   AND IpOrg = ").append(UtilString.toSQL(ipOrg)).append("\n");
            // Null or empty statusCodes leaves status unconstrained, so a DELETED report with the
            // name can match.
            if (statusCodes != null && statusCodes.length > 0)
            {
                sqlStmt.append("   AND ReportStatusCode IN (");
                for (int j = 0; j < statusCodes.length; j++)
                {
                    if (j > 0)
                        sqlStmt.append(", ");
                    sqlStmt.append(UtilString.toSQL(statusCodes[j]));
                }
                sqlStmt.append(")\n");
            }

            // With an upper function the comparison ignores case: a stored name Sales Summary
            // matches a search for SALES SUMMARY. Without one, the names must match exactly.
            String upperFn = dbAction.getDBInfo().toUpper();
            if (upperFn == null)
                sqlStmt.append("   AND ReportName = ").append(UtilString.toSQL( name )).append("\n");
            else
                sqlStmt.append("   AND ").append(upperFn).append("(ReportName) = ")
                    .append(UtilString.toSQL( name.toUpperCase() )).append("\n");

            // Listed ids are left out of the match. For example, passing [12] means report 12 is
            // never returned, even if its name matches.
            if (ignoreReportIds != null && !ignoreReportIds.isEmpty())
            {
                sqlStmt.append("   AND ReportId NOT IN (");
                for (int i = 0; i < ignoreReportIds.size(); i++)
                {
                    if (i > 0)
                        sqlStmt.append(", ");
                    sqlStmt.append(UtilString.toSQL(ignoreReportIds.get(i)));
                }
                sqlStmt.append(")\n");
            }

            logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
            dbAction.setStmtString( sqlStmt.toString() );

            rs = dbAction.doSelect();

            Integer reportId = null;
            // Only the first row is read and there is no ORDER BY, so with several matches the
            // database decides which id is returned. The method returns null when nothing matches.
            if ( rs.next() )
            {
                reportId = ResultSetUtil.getInteger( rs.getObject( 1 ) );
            }

            logger.debug("Method findFirstReportIdByName() completed successfully");
            return reportId;
        }
        catch ( Exception e )
        {
            logger.error("Errors occured obtaining ReportHeader records: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally
        {
            dbAction.closeResultSet( rs );
        }
    }

	/**
 * ReportHeaderManager encapsulates the SQL statements for
 * ReportHeader/ReportHeaderBean.
 * 
 * @see ReportHeaderBean
 */








	/**
 * Data access for the ReportHeader table. Every method builds one SQL statement, logs it, runs it
 * through the supplied DBAction, and returns the affected row count. On failure it logs the
 * message and the statement text built so far, then rethrows the same exception.
 */
 // method updateViewIds

    


}
