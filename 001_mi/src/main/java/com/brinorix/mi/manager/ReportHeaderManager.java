package com.brinorix.mi.manager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import java.sql.ResultSet;

import org.apache.log4j.Category;

/**
 * Reads rows of the ReportHeader table into ReportHeaderBean objects. All four selectors share one
 * 54-column SELECT list and one positional mapping. A report is found either by ReportId, or by
 * PublishUUID together with a ReportStatusCode value.
 */
public class ReportHeaderManager {
    private static final String cvsRevisionId = "$Id: ReportHeaderManager.java,v 1.71 2014/12/03 02:27:45 devuser Exp $";
    static Category logger = Category.getInstance(ReportHeaderManager.class.getName());

    /**
     * Returns the header whose ReportId equals reportId, or null when no row matches. Only the
     * first row of the result is read.
     */
    public ReportHeaderBean selectReportHeader(DBAction dba, Integer reportId)
	throws Exception {

	StringBuffer sqlStmt = new StringBuffer(1024);
	ResultSet rset = null;
	logger.debug("Entering method selectReportHeader()");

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
	    sqlStmt.append("WHERE ReportId = ");
	    // The id is written into the statement text by UtilString.toSQL, not bound as a parameter.
	    // So the string logged and set on dba is the whole statement that runs.
	    sqlStmt.append(UtilString.toSQL(reportId));

	    logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() +
		    "\n");
	    dba.setStmtString(sqlStmt.toString());
	    rset = dba.doSelect();

	    ReportHeaderBean rhb = null;
	    if (rset.next()) {
		// Arguments are read by position, so their order must match the SELECT list above exactly.
		// Adding, removing or moving a column means changing the list and this call the same way
		// in all four methods. Column 25 is LastModifiedGMTDateTime, 26 LastModifiedDate and 27
		// LastModifiedTime; 35 to 37 are the same three for approval. Column 50 is PublishUUID and
		// 54 is AdhocEmailEnabled. Numeric and flag columns go through getObject and ResultSetUtil
		// rather than rset.getInt or rset.getBoolean, which would turn SQL NULL into 0 or false.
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
		// Runs only when a row was found. With no match the method returns null, so callers must
		// check for null before using the bean.
		rhb.resetEBChangeStat();
	    }

	    logger.debug("Method selectReportHeader() completed successfully");
	    return (rhb);

	} catch (Exception e) {
	    // The statement text is logged at error level here, so a failure can be traced even when
	    // debug logging is off. The same exception is then rethrown, so callers see the original
	    // error type.
	    logger.error("Errors occured obtaining ReportHeaderBean: " +
		    e.getMessage());
	    logger.error("SQL Stmt: \n" + sqlStmt.toString());
	    throw e;

	} finally {
	    // Runs on success and on failure. rset is still null if the failure came before doSelect
	    // returned.
	    dba.closeResultSet(rset);
	}
    }

    /**
     * Returns the OPEN header for a PublishUUID, or null if that UUID has no OPEN row. Rows
     * sharing a PublishUUID are told apart by ReportStatusCode; the draft and pending selectors
     * query the same UUID with other status values.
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
        // There is no ORDER BY here. If more than one OPEN row shares the UUID, the row read is
        // whichever the database returns first. The literal must match the stored ReportStatusCode
        // text exactly.
        sqlStmt.append("\nAND ReportStatusCode = 'OPEN'\n");

	    logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() +
		    "\n");
	    dba.setStmtString(sqlStmt.toString());
	    rset = dba.doSelect();

	    ReportHeaderBean rhb = null;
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
     * Returns the most recently modified DRAFT header for a PublishUUID, or null if there is none.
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
	    sqlStmt.append("\nAND ReportStatusCode = 'DRAFT'\n");
	    // Newest first, so the single row read below is the latest draft. Without this ordering an
	    // older draft could be returned.
	    sqlStmt.append("ORDER BY LastModifiedGMTDateTime DESC\n");

	    logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() +
		    "\n");
	    dba.setStmtString(sqlStmt.toString());
	    rset = dba.doSelect(1);

	    ReportHeaderBean rhb = null;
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
     * Works like selectDraftReportHeader but for status PENDING. Returns the most recently
     * modified pending header for the PublishUUID, or null.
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
	    sqlStmt.append("\nAND ReportStatusCode = 'PENDING'\n");
	    // Newest first, so the single row read below is the latest pending row.
	    sqlStmt.append("ORDER BY LastModifiedGMTDateTime DESC\n");

	    logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() +
		    "\n");
	    dba.setStmtString(sqlStmt.toString());
	    rset = dba.doSelect(1);

	    ReportHeaderBean rhb = null;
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

}
