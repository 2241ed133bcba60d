package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.pool.DBType;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Category;

/**
 * Reads and writes ReportHeader rows with hand-built SQL. The column list, the VALUES list and the
 * bean constructor's argument order must stay in step across all three methods.
 */
public class ReportHeaderManager {
    static Category logger = Category.getInstance(ReportHeaderManager.class.getName());

    /**
     * Finds the DRAFT row whose ParentReportId is reportId. Returns null when there is none. With
     * no ORDER BY, if several drafts share the parent, whichever row the database returns first
     * wins.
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
            // The id is written into the SQL text through UtilString.toSQL, not bound as a
            // parameter.
            sb.append("WHERE ParentReportId = ");
            sb.append(UtilString.toSQL(reportId));
            // Only rows in DRAFT status match, so an approved or published child of the same
            // parent is never returned.
            sb.append("\nAND ReportStatusCode = 'DRAFT'\n");
            logger.debug("ReportHeader SELECT SQL: \n" + sb.toString() + "\n");
            action.setStmtString(sb.toString());
            rs = action.doSelect(1);

            // Only the first row is read and any others are ignored.
            if (rs.next()) {
                // Arguments are taken by position 1 to 54, matching the SELECT list above. Adding,
                // removing or reordering a selected column shifts every later index. For example,
                // inserting a column after SQLText would make rs.getObject(20) read SQLText's
                // neighbour instead of HitCount.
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
                // Called once the bean holds the stored values, before it is handed back.
                bean.resetEBChangeStat();
            }

            logger.debug("Method selectCloneReportHeader() completed successfully");
            return bean;
        } catch (Exception e) {
            // Both the driver message and the full statement text are logged, then the same
            // exception is rethrown so the caller still sees the failure.
            logger.error("Errors occured obtaining ReportHeaderBean: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sb.toString());
            throw e;
        } finally {
            // Runs on success, on a thrown exception and on the null-bean path alike. When
            // doSelect throws, rs is still null here.
            action.closeResultSet(rs);
        }
    }

    /**
     * Inserts one ReportHeader row. It is reached from insertReportHeader when, on Oracle, SQLText
     * is at least 4000 characters. It builds the same statement as insertReportHeader, so a column
     * change must be made in both methods.
     */
    public void insertReportHeaderPS(DBAction action, ReportHeaderBean reportHeader) throws Exception {

        StringBuffer sb = new StringBuffer(1024);
        logger.debug("Entering method insertReportHeaderPS()");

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
            // Values go in the same order as the column list above: 54 columns and 54 values. Most
            // are inlined as SQL literals through UtilString.toSQL. The six free-text columns use
            // '?' placeholders instead.
            sb.append(UtilString.toSQL(reportHeader.getReportId()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpOrg()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpOwner()));
            sb.append(",");
            // Placeholders 1 and 2 are ReportName and ReportDescription. Bind indexes count '?'
            // marks left to right, so adding a new '?' before any of these renumbers every later
            // setString.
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
            sb.append(UtilString.toSQL(""));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getChartPlacementCode()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getScheduleTypeCode()));
            sb.append(",");
            // Placeholder 3, ExecutionObjectName.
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
            // Placeholder 4, SQLText. This is the value whose length decides which insert path is
            // taken.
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
            // Placeholders 5 and 6, PageHeader and PageFooter.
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
            // The primitive flag is boxed to a Boolean before it goes through UtilString.toSQL.
            sb.append(UtilString.toSQL(Boolean.valueOf(reportHeader.isAdhocEmailEnabled())));
            sb.append(")");

            // The check avoids building the long log string when debug output is off.
            if (logger.isDebugEnabled())
                logger.debug("ReportHeader INSERT SQL: \n" + sb.toString() + "\n");

            // The setString calls below must match the six '?' positions in order. A missing bind
            // leaves the statement unable to execute, and a swapped index stores text in the wrong
            // column.
            PreparedStatement ps = action.prepareStatement(sb.toString());
            ps.setString(1, reportHeader.getReportName());
            ps.setString(2, reportHeader.getReportDescription());
            ps.setString(3, reportHeader.getExecutionObjectName());
            ps.setString(4, reportHeader.getSQLText());
            ps.setString(5, reportHeader.getPageHeader());
            ps.setString(6, reportHeader.getPageFooter());
            // Any failure from here or from building the SQL is logged with the statement text and
            // rethrown unchanged.
            ps.executeUpdate();
            logger.debug("Method insertReportHeaderPS() completed successfully");
        } catch (Exception e) {
            logger.error("Errors occured inserting into ReportHeader: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sb.toString());
            throw e;
        }
    }

    /**
     * Inserts one ReportHeader row. On Oracle, an SQLText of 4000 characters or more is handed to
     * insertReportHeaderPS. Otherwise the insert is done here, with the same column list, literals
     * and six bound placeholders.
     */
    public void insertReportHeader(DBAction action, ReportHeaderBean reportHeader) throws Exception {
        // Long SQL text on Oracle is inserted through a prepared statement
        if (action.getDbType() == DBType.ORACLE) {
            // A null SQLText never takes the delegated path, on any database.
            String sqlText = reportHeader.getSQLText();
            // The cut-off is inclusive. A 3999-character text stays on this path, while a
            // 4000-character text is delegated.
            if (sqlText != null && sqlText.length() >= 4000) {
                // Returning right away means this method's own entry log line is not written for
                // delegated inserts.
                insertReportHeaderPS(action, reportHeader);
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
            sb.append(UtilString.toSQL(reportHeader.getReportId()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpOrg()));
            sb.append(",");
            sb.append(UtilString.toSQL(reportHeader.getIpOwner()));
            sb.append(",");
            // Same placeholder layout as insertReportHeaderPS: ReportName, ReportDescription,
            // ExecutionObjectName, SQLText, PageHeader and PageFooter, in that order.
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

            // Binds the six text values in the order their '?' marks appear in the VALUES list.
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
            // Logs the message and the statement text, then rethrows the same exception to the
            // caller.
            logger.error("Errors occured inserting into ReportHeader: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sb.toString());
            throw e;
        }
    }

}
