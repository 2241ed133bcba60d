/*
 * Reads and writes rows of the ReportBroadcastResult table through a caller-supplied DBAction and
 * maps each row to a ReportBroadcastResultBean. The two lookups select the same eleven columns and
 * differ only in their WHERE clause. Each one sets the statement text, calls doSelect, and turns
 * every row into a bean whose change state is reset. The insert builds a VALUES list from a bean's
 * getters and calls doInsert. All SQL is assembled as text, with each value passed through
 * UtilString.toSQL, and every failure is logged together with the SQL built so far and then
 * rethrown unchanged.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportBroadcastResultBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ReportBroadcastResultManager {

    private static final Logger logger = Logger.getLogger(ReportBroadcastResultManager.class.getName());

    /**
     * Returns every result row recorded for one broadcast run, matched by its run UUID. When no
     * row matches, the result is an empty list, not null.
     */
    public List<ReportBroadcastResultBean> selectReportBroadcastResults(
            DBAction action,
            String broadcastRunUUID)
            throws Exception {
        // The buffer is declared before the try block so the catch block can log whatever SQL had
        // been built when the failure happened.
        StringBuffer sql = new StringBuffer(1024);
        // rs starts as null so the finally block has a variable to pass even when the failure
        // comes before doSelect returns.
        ResultSet rs = null;
        logger.debug("Entering method selectReportBroadcastResults()");
        try {
            sql.append("SELECT BroadcastId, BroadcastRunUUID, ReportId,\n");
            sql.append("   BroadcastTimestamp, RecipientTypeCode, RecipientId,\n");
            sql.append("   EmailAddress, RecipientURL, BroadcastSuccess, ResultCode, Description\n");
            sql.append("FROM ReportBroadcastResult\n");
            // The UUID goes into the statement text through UtilString.toSQL rather than through a
            // bind parameter.
            sql.append("WHERE BroadcastRunUUID = ").append(UtilString.toSQL(broadcastRunUUID));
            logger.debug("ReportBroadcastResult SELECT SQL: \n" + sql.toString() + "\n");
            // The statement text is set on the DBAction before doSelect is called on that same
            // action.
            action.setStmtString(sql.toString());
            rs = action.doSelect();
            Integer broadcastId = null;
            String broadcastRunUUIDResult = null;
            Integer reportId = null;
            Timestamp broadcastTimestamp = null;
            String recipientTypeCode = null;
            Integer recipientId = null;
            String emailAddress = null;
            String recipientURL = null;
            Boolean broadcastSuccess = null;
            String resultCode = null;
            String description = null;
            List<ReportBroadcastResultBean> beans = new ArrayList<ReportBroadcastResultBean>();
            while (rs.next()) {
                // Numeric and boolean columns are read with getObject and converted by
                // ResultSetUtil, unlike JDBC getInt or getBoolean, which return 0 or false for SQL
                // NULL.
                broadcastId = ResultSetUtil.getInteger(rs.getObject(1));
                broadcastRunUUIDResult = rs.getString(2);
                reportId = ResultSetUtil.getInteger(rs.getObject(3));
                // Indexes 1 to 11 follow the column order of the SELECT above, so adding or
                // reordering a column means shifting these reads too.
                broadcastTimestamp = rs.getTimestamp(4);
                recipientTypeCode = rs.getString(5);
                recipientId = ResultSetUtil.getInteger(rs.getObject(6));
                emailAddress = rs.getString(7);
                recipientURL = rs.getString(8);
                broadcastSuccess = ResultSetUtil.getBoolean(rs.getObject(9));
                resultCode = rs.getString(10);
                description = rs.getString(11);
                ReportBroadcastResultBean bean = new ReportBroadcastResultBean(
                        broadcastId,
                        broadcastRunUUIDResult,
                        reportId,
                        broadcastTimestamp,
                        recipientTypeCode,
                        recipientId,
                        emailAddress,
                        recipientURL,
                        broadcastSuccess,
                        resultCode,
                        description);
                // Each freshly loaded bean has its change state reset right after construction,
                // before it is added to the list.
                bean.resetEBChangeStat();
                beans.add(bean);
            }
            logger.debug("Method selectReportBroadcastResults() completed successfully");
            return (beans);
        } catch (Exception ex) {
            logger.error("Errors occured obtaining ReportBroadcastResultBeans: " + ex.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw ex;
        } finally {
            // Runs on both success and failure, so the result set is handed back to the DBAction
            // either way.
            action.closeResultSet(rs);
        }
    }

    /**
     * Returns the rows for one broadcast id whose timestamp is at or after the given one,
     * optionally narrowed by outcome. For example, a null broadcastSuccess leaves two conditions,
     * while Boolean.FALSE adds a third that keeps only rows with BroadcastSuccess false.
     */
    public List<ReportBroadcastResultBean> selectReportBroadcastResults(
            DBAction action,
            Integer broadcastId,
            Timestamp broadcastTimestamp,
            Boolean broadcastSuccess)
            throws Exception {

        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;

        logger.debug("Entering method selectReportBroadcastResults()");

        try {
            sql.append("SELECT BroadcastId, BroadcastRunUUID, ReportId,\n");
            sql.append("   BroadcastTimestamp, RecipientTypeCode, RecipientId,\n");
            sql.append("   EmailAddress, RecipientURL, "
            		+ "BroadcastSuccess, ResultCode, Description\n");
            sql.append("FROM ReportBroadcastResult\n");

            sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(broadcastId));
            // The >= makes the timestamp an inclusive lower bound, so a row stamped exactly at
            // broadcastTimestamp is returned.
            sql.append("\nAND BroadcastTimestamp >= ").append(UtilString.toSQL(broadcastTimestamp));
            // A null broadcastSuccess drops the condition entirely, so all outcomes are returned
            // rather than only rows where the column is NULL.
            if ( broadcastSuccess != null ) {
                sql.append("\nAND BroadcastSuccess = ").append(UtilString.toSQL(broadcastSuccess));
            }

            logger.debug("ReportBroadcastResult SELECT SQL: \n" + sql.toString() + "\n");

            action.setStmtString(sql.toString());
            rs = action.doSelect();

            // The Result suffixes keep these row values apart from the method's parameters of the
            // same meaning.
            Integer broadcastIdResult = null;
            String broadcastRunUUID = null;
            Integer reportId = null;
            Timestamp broadcastTimestampResult = null;
            String recipientTypeCode = null;
            Integer recipientId = null;
            String emailAddress = null;
            String recipientURL = null;
            Boolean broadcastSuccessResult = null;
            String resultCode = null;
            String description = null;

            List<ReportBroadcastResultBean> beans = new ArrayList<ReportBroadcastResultBean>();
            while (rs.next()) {
                broadcastIdResult = ResultSetUtil.getInteger(rs.getObject(1));
                broadcastRunUUID = rs.getString(2);
                reportId = ResultSetUtil.getInteger(rs.getObject(3));
                broadcastTimestampResult = rs.getTimestamp(4);
                recipientTypeCode = rs.getString(5);
                recipientId = ResultSetUtil.getInteger(rs.getObject(6));
                emailAddress = rs.getString(7);
                recipientURL = rs.getString(8);
                broadcastSuccessResult = ResultSetUtil.getBoolean(rs.getObject(9));
                resultCode = rs.getString(10);
                description = rs.getString(11);

                ReportBroadcastResultBean bean = new ReportBroadcastResultBean(
                        broadcastIdResult,
                        broadcastRunUUID,
                        reportId,
                        broadcastTimestampResult,
                        recipientTypeCode,
                        recipientId,
                        emailAddress,
                        recipientURL,
                        broadcastSuccessResult,
                        resultCode,
                        description);

                // The change state is reset in the same way as in the run-UUID lookup, so both
                // lookups return beans in the same state.
                bean.resetEBChangeStat();
                beans.add(bean);
            }

            logger.debug("Method selectReportBroadcastResults() completed successfully");
           return (beans);

        } catch (Exception ex) {
            logger.error("Errors occured obtaining ReportBroadcastResultBeans: "
                    + ex.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw ex;
        } finally {
            action.closeResultSet(rs);
        }
    }

    /**
     * Writes one row from the bean's eleven getters, in the same order as the column list.
     * Reordering either side alone would put values into the wrong columns. Nothing is returned,
     * and the bean's change state is not touched here.
     */
    public void insertReportBroadcastResult(
            DBAction action,
            ReportBroadcastResultBean bean)
            throws Exception {

        StringBuffer sql = new StringBuffer(1024);

        logger.debug("Entering method insertReportBroadcastResult()");

        try {
            sql.append("INSERT INTO ReportBroadcastResult (");
            sql.append("   BroadcastId, BroadcastRunUUID, ReportId, BroadcastTimestamp,\n");
            sql.append("   RecipientTypeCode, RecipientId, EmailAddress, RecipientURL,\n");
            sql.append("   BroadcastSuccess, ResultCode, Description) VALUES (\n");
            // Each value is passed through UtilString.toSQL and followed by a comma, except the
            // last, which closes the VALUES list with a parenthesis.
            sql.append(UtilString.toSQL(bean.getBroadcastId())).append(",");
            sql.append(UtilString.toSQL(bean.getBroadcastRunUUID())).append(",");
            sql.append(UtilString.toSQL(bean.getReportId())).append(",");
            sql.append(UtilString.toSQL(bean.getBroadcastTimestamp())).append(",");
            sql.append(UtilString.toSQL(bean.getRecipientTypeCode())).append(",");
            sql.append(UtilString.toSQL(bean.getRecipientId())).append(",");
            sql.append(UtilString.toSQL(bean.getEmailAddress())).append(",");
            sql.append(UtilString.toSQL(bean.getRecipientURL())).append(",");
            sql.append(UtilString.toSQL(bean.getBroadcastSuccess())).append(",");
            sql.append(UtilString.toSQL(bean.getResultCode())).append(",");
            sql.append(UtilString.toSQL(bean.getDescription())).append(")");
            // The guard skips building the long debug string when debug logging is off.
            if (logger.isDebugEnabled()) {
            	logger.debug("ReportBroadcastResult INSERT SQL: \n" + sql.toString() + "\n");
            }
            // As with the selects, the statement text must be set on the action before doInsert is
            // called.
            action.setStmtString(sql.toString());
            action.doInsert();
            logger.debug("Method insertReportBroadcastResult() completed successfully");
        } catch (Exception ex) {
            // The same exception is rethrown after logging, so handling it, including any
            // rollback, is left to the caller.
            logger.error("Errors occured inserting into ReportBroadcastResult: " + ex.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw ex;
        }
    }

}
