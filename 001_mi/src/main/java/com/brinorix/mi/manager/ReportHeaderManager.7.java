package com.brinorix.mi.manager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.pool.DBType;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * Data access for the ReportHeader table. Every method builds one SQL statement, logs it, runs it
 * through the supplied DBAction, and returns the affected row count. On failure it logs the
 * message and the statement text built so far, then rethrows the same exception.
 */
public class ReportHeaderManager {
	static Category logger = Category.getInstance(ReportHeaderManager.class.getName());

	/**
	 * Same UPDATE as updateReportHeader, except that SQLText is bound as a statement parameter
	 * instead of being inlined. The column list must be kept identical to updateReportHeader, or a
	 * row's columns would differ depending on which path saved it.
	 */
	public int updateReportHeaderPS(DBAction dbAction, ReportHeaderBean reportHeaderBean) throws Exception {
		StringBuffer sbSQLStmt = new StringBuffer(1024);

		logger.debug("Entering method updateReportHeaderPS()");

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
			sbSQLStmt.append(", SQLText = ");
			// This is the only placeholder in the statement, so SQLText is parameter 1. Adding
			// another "?" column would shift the index used below.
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
			sbSQLStmt.append("WHERE ReportId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportId()));

			if (logger.isDebugEnabled())
			{
				logger.debug("ReportHeader UPDATE SQL: \n" + sbSQLStmt.toString() + "\n");
			}

			// The other values are already inlined by UtilString.toSQL, so only the single SQLText
			// parameter is bound here.
			PreparedStatement prepStmt = dbAction.prepareStatement(sbSQLStmt.toString());
			prepStmt.setString(1, reportHeaderBean.getSQLText());
			// The count is 0 when no row has the bean's ReportId. Nothing is inserted in that
			// case.
			int rowCount = prepStmt.executeUpdate();

			logger.debug("Method updateReportHeaderPS() completed successfully");
			logger.debug(rowCount + " rows updated");

			return (rowCount);
		} // try
		catch (Exception e) {
			// The statement text is logged without the bound SQLText value, which appears only as
			// "?".
			logger.error("Errors occured updating ReportHeader: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sbSQLStmt.toString());
			throw e;
		} // catch
		finally {
		} // finally
	} // method updateReportHeaderPS

	/**
	 * Writes every column of the bean's row, matched by ReportId. Callers must pass a fully
	 * populated bean, because any field left unset overwrites the stored value with whatever toSQL
	 * makes of it.
	 */
	public int updateReportHeader(DBAction dbAction, ReportHeaderBean reportHeaderBean) throws Exception {
		// Long SQL text on Oracle is bound as a statement parameter instead of inlined
		if(((dbAction.getDbType() == DBType.ORACLE) && (reportHeaderBean.getSQLText()!=null) && (reportHeaderBean.getSQLText().length()>=4000)))
		{
			// The test is ">=", so SQLText of exactly 4000 characters already takes the bound
			// path. A null SQLText never does. Other database types always inline, whatever the
			// length.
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
			sbSQLStmt.append(", SQLText = ");
			// On the inlined path the whole SQL text becomes part of the statement string, so its
			// length adds directly to the statement size.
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

			// The guard skips building the debug string when debug logging is off.
			if (logger.isDebugEnabled())
			{
				logger.debug("ReportHeader UPDATE SQL: \n" + sbSQLStmt.toString() + "\n");
			}

			// Returns the driver's count of rows matched by ReportId, normally 0 or 1.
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
	 * Overwrites HitCount and AverageRunTime with the given values. The caller computes the new
	 * totals, because nothing is incremented here.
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
			sbSQLStmt.append(UtilString.toSQL(pintHitCount));
			sbSQLStmt.append(", AverageRunTime = ");
			sbSQLStmt.append(UtilString.toSQL(pintAverageRunTime));
			sbSQLStmt.append("\n");
			sbSQLStmt.append("WHERE ReportId = ");
			// A report id that matches nothing leaves the table unchanged and returns 0.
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
	 * Sets SourceId on every report that uses the given view, not on one report. The result can
	 * exceed 1.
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
			// Keyed by ViewId, unlike the other updates, which are keyed by ReportId.
			sbSQLStmt.append("WHERE ViewId = ");
			sbSQLStmt.append(UtilString.toSQL(viewId));

			if (logger.isDebugEnabled())
			{
				logger.debug("ReportHeader UPDATE SQL: \n" + sbSQLStmt.toString() + "\n");
			}

			dbAction.setStmtString(sbSQLStmt.toString());
			// rowCount starts at 0, so the OR leaves exactly the doUpdate result. For example, 0 |
			// 3 = 3.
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
	 * Moves the listed reports to a new view with a single statement. Only getReportId() is read
	 * from each bean.
	 */
	public int updateReportHeaderViewIds(DBAction dbAction,
			Collection<ReportHeaderBean> pCollReportHeader,
            Integer pintViewId) throws Exception {
		StringBuffer sbSQLStmt = new StringBuffer(1024);
		int rowCount = 0;

		logger.debug("Entering method updateReportHeaderViewIds()");

		// Returning early avoids sending "IN ()", which is not valid SQL. A null or empty
		// collection returns 0 without touching the database.
		if (pCollReportHeader == null || pCollReportHeader.size() == 0)
			return 0;

		try {
			sbSQLStmt.append("UPDATE ReportHeader \n");
			sbSQLStmt.append("SET ViewId = ");
			sbSQLStmt.append(UtilString.toSQL(pintViewId));
			sbSQLStmt.append("\nWHERE ReportId IN (");
			// Puts the ", " separator only between ids. Three beans give "IN (a, b, c)", with no
			// trailing comma.
			boolean blnFirst = true;

			for (ReportHeaderBean reportHeaderBean : pCollReportHeader) {
				if (!blnFirst)
					sbSQLStmt.append(", ");
				else
					blnFirst = false;

				// A repeated report id repeats in the IN list, but each row is still updated and
				// counted once.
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
		StringBuffer sbSQLStmt = new StringBuffer(1024);

		logger.debug("Entering method deleteReportHeader()");

		try {
			// This is a physical delete by ReportId. Compare deleteReportHeaders, which only flags
			// rows.
			sbSQLStmt.append("DELETE FROM ReportHeader\n");
			sbSQLStmt.append("WHERE ReportId = ");
			sbSQLStmt.append(UtilString.toSQL(reportHeaderBean.getReportId()));

			// This debug message is built on every call, because it has no isDebugEnabled guard.
			logger.debug("ReportHeader DELETE SQL: \n" + sbSQLStmt.toString() + "\n");

			dbAction.setStmtString(sbSQLStmt.toString());
			int rowCount = dbAction.doUpdate();

			logger.debug("Method deleteReportHeader() completed successfully");

			// Returns 0 when the ReportId is absent. That case is not treated as an error.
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
		// Flags the rows with ReportStatusCode 'DELETED' instead of removing them, so they stay
		// readable. updateViewIds relies on this flag to skip them.
		StringBuffer sbSQLStmt = new StringBuffer(1024);
		int rowCount = 0;

		logger.debug("Entering method deleteReportHeaders()");

		// Checked before the try, so "IN ()" is never built. A null or empty collection returns 0.
		if (pCollReportId == null || pCollReportId.size() == 0)
			return 0;

		try {
			sbSQLStmt.append("UPDATE ReportHeader\n");
			// Rows already marked DELETED are matched again and are included in the returned
			// count.
			sbSQLStmt.append("SET ReportStatusCode = 'DELETED'\n");
			sbSQLStmt.append("WHERE ReportId IN (");

			Iterator<Integer> iterReportId = pCollReportId.iterator();
			boolean blnFirst = true;
			// Ids are written in the collection's iteration order, separated by ", ".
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
       	 // The leading spaces here and on the next appended fragments keep the tokens apart. The
       	 // previous fragment ends with a value, not a newline, so " WHERE" and " AND" would
       	 // otherwise join onto it.
       	 sbSQLStmt.append(" SET ViewId = ");
       	 sbSQLStmt.append(UtilString.toSQL(pintViewId));
       	 sbSQLStmt.append(" WHERE ViewId = ");
         sbSQLStmt.append(UtilString.toSQL(origViewId));
         // Soft-deleted reports keep their old ViewId. Only live rows move to the new view.
         sbSQLStmt.append(" AND ReportStatusCode <> 'DELETED' ");
         
         logger.debug("ReportHeader UPDATESQL: \n" + sbSQLStmt.toString() + "\n");
         
         dbAction.setStmtString(sbSQLStmt.toString());
         // If origViewId equals pintViewId, the matching rows are rewritten with the same value
         // and still counted.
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
    } // method updateViewIds

    
}
