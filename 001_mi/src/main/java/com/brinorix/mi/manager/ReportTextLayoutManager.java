/*
 * Keeps a report's text as numbered chunks in the ReportTextLayout table, where ReportId together
 * with TextSeqNbr identifies a row. Single chunks are read, inserted, updated and deleted by that
 * pair. A report's whole text can be listed in sequence order, copied to another report, or
 * deleted at once. selectNextSeqNbr returns one past a report's highest TextSeqNbr, a value
 * insertReportTextLayout can take to add a chunk at the end. Every method splices its values into
 * SQL text through UtilString.toSQL, logs the SQL, and on failure logs the message and statement
 * before rethrowing.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportTextLayoutBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Responsible for manipulating the database information stored in the
 * ReportTextLayout table.
  <br>
 * <table>
 *   <tr><th>Function</th><th>Description</th></tr>
 *   <tr><td>1</td><td>Retrieve a ReportTextLayout record</td></tr>
 *   <tr><td>2</td><td>Retrieve a list of ReportTextLayout records </td></tr>
 *   <tr><td>3</td><td>Insert a ReportTextLayout record </td></tr>
 *   <tr><td>4</td><td>Update a ReportTextLayout record </td></tr>
 *   <tr><td>5</td><td>Delete a ReportTextLayout record </td></tr>
 * </table>
 *
 */
public class ReportTextLayoutManager {

    private static final String revisionTag = "$Id: ReportTextLayoutManager.java,v 1.10 2008/07/16 07:47:58 builduser Exp $";
    static org.apache.log4j.Category log = org.apache.log4j.Category.getInstance(ReportTextLayoutManager.class.getName());

    /**
     * Retrieve a ReportTextLayoutBean
     */
    public ReportTextLayoutBean selectReportTextLayout(DBAction dbh, ReportTextLayoutBean bean) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        ReportTextLayoutBean result = null;
        ResultSet rsPop = null;

        log.debug("Entering method selectReportTextLayout()");

        try {
            // These fragments contain no newlines, so the leading spaces of each fragment are what
            // keep the SQL keywords apart.
            stmt.append("SELECT ReportId, TextSeqNbr, TextLayoutCode, TextChunk");
            stmt.append("  FROM ReportTextLayout");
            stmt.append(" WHERE ReportId = ");
            stmt.append(UtilString.toSQL(bean.getReportId()));
            stmt.append("   AND TextSeqNbr = ");
            stmt.append(UtilString.toSQL(bean.getTextSeqNbr()));


            if (log.isDebugEnabled()) {
                log.debug("ReportTextLayout SELECT SQL: \n" + stmt.toString() + "\n");
            }

            dbh.setStmtString(stmt.toString());
            // doSelect runs the text set just before by setStmtString.
            rsPop = dbh.doSelect();

            // At most one row is read; null is returned when the ReportId and TextSeqNbr pair
            // matches nothing.
            if (rsPop.next()) {
                // Arguments follow the SELECT order: ReportId and TextSeqNbr are read as Integer,
                // TextLayoutCode and TextChunk as String.
                result = new ReportTextLayoutBean(
                                      ResultSetUtil.getInteger(rsPop.getObject(1)),
                                      ResultSetUtil.getInteger(rsPop.getObject(2)),
                                      rsPop.getString(3),
                                      rsPop.getString(4));
                // Called on each bean built from a row, here and in selectReportTextLayouts,
                // before it reaches the caller.
                result.resetEBChangeStat();
            }

            log.debug("Method selectReportTextLayout() completed successfully");

        } catch (Exception e) {
            log.error("Errors occured obtaining ReportTextLayoutBean: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            throw e;
        } finally {
            // Runs on success and failure; rsPop is still null if the failure came before doSelect
            // returned.
            dbh.closeResultSet(rsPop);
        }

        return result;
    }

    /**
     * Retrieve a list of ReportTextLayoutBeans
     */
    public ArrayList<ReportTextLayoutBean> selectReportTextLayouts(DBAction dbh, Integer reportId) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        ReportTextLayoutBean temp = null;
        ArrayList<ReportTextLayoutBean> result = null;
        ResultSet rsPop = null;

        log.debug("Entering method selectReportTextLayouts()");

        try {
            stmt.append("SELECT ReportId, TextSeqNbr, TextLayoutCode, TextChunk\n");
            stmt.append("FROM ReportTextLayout\n");
            stmt.append("WHERE ReportId = ");
            // Only the report id is taken, not a bean, so every chunk of that report is returned.
            stmt.append(UtilString.toSQL(reportId));
            // Ordering by TextSeqNbr returns the chunks in sequence; rows numbered 3, 1, 2 come
            // back as 1, 2, 3, so list order is text order.
            stmt.append("\nORDER BY TextSeqNbr\n");

            if (log.isDebugEnabled()) {
                log.debug("ReportTextLayout SELECT SQL: \n" + stmt.toString() + "\n");
            }

            dbh.setStmtString(stmt.toString());
            rsPop = dbh.doSelect();
            // Created only after the query runs, so a normal return gives an empty list rather
            // than null when the report has no text.
            result = new ArrayList<ReportTextLayoutBean>();
            temp = null;

            while (rsPop.next()) {
               temp = new ReportTextLayoutBean(
                                      ResultSetUtil.getInteger(rsPop.getObject(1)),
                                      ResultSetUtil.getInteger(rsPop.getObject(2)),
                                      rsPop.getString(3),
                                      rsPop.getString(4));
               temp.resetEBChangeStat();
               result.add(temp);
            }

            log.debug("Method selectReportTextLayouts() completed successfully");

        } catch (Exception e) {
            log.error("Errors occured obtaining ReportTextLayoutBeans: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            throw e;
        } finally {
            dbh.closeResultSet(rsPop);
        }

        return result;
    }

    /**
     * Insert a ReportTextLayoutBean
     */
    public void insertReportTextLayout(DBAction dbh, ReportTextLayoutBean bean) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);

        log.debug("Entering method insertReportTextLayout()");

        try {
            stmt.append("INSERT INTO  ReportTextLayout (");
            // Columns and values are listed in the same order: ReportId, TextSeqNbr,
            // TextLayoutCode, TextChunk.
            stmt.append("  ReportId, TextSeqNbr, TextLayoutCode, TextChunk ) VALUES (");
            stmt.append(UtilString.toSQL(bean.getReportId()));
            stmt.append(",");
            stmt.append(UtilString.toSQL(bean.getTextSeqNbr()));
            stmt.append(",");
            stmt.append(UtilString.toSQL(bean.getTextLayoutCode()));
            stmt.append(",");
            stmt.append(UtilString.toSQL(bean.getTextChunk()));
            stmt.append(")");

            if (log.isDebugEnabled()) {
                log.debug("ReportTextLayout INSERT SQL: \n" + stmt.toString() + "\n");
            }

            dbh.setStmtString(stmt.toString());
            // Nothing is returned; a failure reaches the caller only as the rethrown exception.
            dbh.doInsert();

            log.debug("Method insertReportTextLayout() completed successfully");

        } catch (Exception e) {
            log.error("Errors occured inserting into ReportTextLayout: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            throw e;
        }
    }

    /**
     * Select next TextSeqNbr
     */
    public Integer selectNextSeqNbr(DBAction dbh, Integer reportId) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        ResultSet rsPop = null;

        log.debug("Entering method selectNextSeqNbr()");

        try {
            // MAX over no rows is NULL, which COALESCE turns into 0, so a report without text gets
            // 1. A report whose chunks are numbered 1, 2 and 5 gets 6, because gaps are not
            // reused.
            stmt.append("SELECT COALESCE(MAX(TextSeqNbr), 0) + 1\n");
            stmt.append("FROM ReportTextLayout\n");
            stmt.append("WHERE ReportId = ");
            stmt.append(UtilString.toSQL(reportId));

            // Unlike most methods here, this debug call has no isDebugEnabled guard, so the
            // message string is built even when debug is off.
            log.debug("ReportTextLayout SELECT SQL: \n" + stmt.toString() + "\n");

            dbh.setStmtString(stmt.toString());
            rsPop = dbh.doSelect();
            Integer seqNbr = null;

            // An aggregate query without GROUP BY yields one row, so seqNbr is normally set; it
            // stays null only if no row comes back.
            if (rsPop.next()) {
               seqNbr = ResultSetUtil.getInteger(rsPop.getObject(1));
            }

            log.debug("Method selectNextSeqNbr() completed successfully");

            // Returning from inside try still runs the finally block, so the result set is closed
            // before the caller receives the number.
            return seqNbr;
        } catch (Exception e) {
            log.error("Errors occured obtaining ReportTextLayoutBean: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            throw e;
        } finally {
            dbh.closeResultSet(rsPop);
        }
    }

    /**
     * Clones report texts
     */
    public void cloneReportText(DBAction dbh, Integer reportId, Integer newReportId) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);

        log.debug("Entering method cloneReportText()");

        try {
            stmt.append("INSERT INTO ReportTextLayout\n");
            stmt.append("   (ReportId, TextSeqNbr, TextLayoutCode, TextChunk)\n");
            // INSERT with SELECT copies every chunk of reportId in one statement. Only ReportId is
            // replaced with newReportId, while TextSeqNbr, layout code and chunk are kept, so the
            // copy keeps the same numbering. If the source report has no rows, nothing is
            // inserted.
            stmt.append("SELECT ");
            stmt.append(UtilString.toSQL(newReportId));
            stmt.append(", TextSeqNbr, TextLayoutCode, TextChunk\n");
            stmt.append("FROM ReportTextLayout\n");
            stmt.append("WHERE ReportId = ");
            stmt.append(UtilString.toSQL(reportId));

            log.debug("ReportTextLayout INSERT SQL: \n" + stmt.toString() + "\n");

            dbh.setStmtString(stmt.toString());
            dbh.doInsert();

            log.debug("Method cloneReportText() completed successfully");

        } catch (Exception e) {
            log.error("Errors occured inserting into ReportTextLayout: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            throw e;
        }
    }

    /**
     * UPDATEs a ReportTextLayoutBean.
     */
    public int updateReportTextLayout(DBAction dbh, ReportTextLayoutBean bean) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        int count = 0;

        log.debug("Entering method updateReportTextLayout()");

        try {
            stmt.append("UPDATE ReportTextLayout ");
            // Only TextLayoutCode and TextChunk change; ReportId and TextSeqNbr select the row and
            // cannot be altered through this method.
            stmt.append("SET TextLayoutCode = ");
            stmt.append(UtilString.toSQL(bean.getTextLayoutCode()));
            stmt.append(", TextChunk = ");
            stmt.append(UtilString.toSQL(bean.getTextChunk()));
            stmt.append(" WHERE ReportId = ");
            stmt.append(UtilString.toSQL(bean.getReportId()));
            stmt.append("   AND TextSeqNbr = ");
            stmt.append(UtilString.toSQL(bean.getTextSeqNbr()));

            if (log.isDebugEnabled()) {
                log.debug("ReportTextLayout UPDATE SQL: \n" + stmt.toString() + "\n");
            }

            dbh.setStmtString(stmt.toString());
            // count, as returned by doUpdate, is passed back to the caller without being logged.
            count = dbh.doUpdate();

            log.debug("Method updateReportTextLayout() completed successfully");

        } catch (Exception e) {
            log.error("Errors occured updating ReportTextLayout: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            throw e;
        }
        return count;
    }

    /**
     * DELETES a ReportTextLayoutBean.
     */
    public int deleteReportTextLayout(DBAction dbh, ReportTextLayoutBean bean) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        int count = 0;

        log.debug("Entering method deleteReportTextLayout()");

        try {
            // Only the chunk matching both key parts is deleted. The remaining chunks keep their
            // numbers, leaving a gap that selectNextSeqNbr does not fill.
            stmt.append("DELETE FROM ReportTextLayout ");
            stmt.append(" WHERE ReportId = ");
            stmt.append(UtilString.toSQL(bean.getReportId()));
            stmt.append("   AND TextSeqNbr = ");
            stmt.append(UtilString.toSQL(bean.getTextSeqNbr()));

            if (log.isDebugEnabled()) {
                log.debug("ReportTextLayout DELETE SQL: \n" + stmt.toString() + "\n");
            }

            dbh.setStmtString(stmt.toString());
            count = dbh.doUpdate();

            log.debug("Method deleteReportTextLayout() completed successfully");

        } catch (Exception e) {
            log.error("Errors occured deleting from ReportTextLayout: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            throw e;
        }
        return count;
    }

    /**
     * Deletes every chunk of the given report in one statement, as opposed to
     * deleteReportTextLayout, which removes a single chunk. The count from doUpdate is logged as
     * rows deleted and returned.
     */
    public int deleteReportTexts(DBAction dbh, Integer reportId) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        int count = 0;
        log.debug("Entering method deleteReportTexts()");
        try {
            stmt.append("DELETE FROM ReportTextLayout\n");
            stmt.append("WHERE ReportId = ");
            stmt.append(UtilString.toSQL(reportId));
            log.debug("ReportTextLayout DELETE SQL: \n" + stmt.toString() + "\n");
            dbh.setStmtString(stmt.toString());
            count = dbh.doUpdate();
            log.debug("Method deleteReportTexts() completed successfully");
            log.debug(count + " rows deleted");
        } catch (Exception e) {
            log.error("Errors occured deleting from ReportTextLayout: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            // The same exception is rethrown after the message and SQL are logged.
            throw e;
        }
        return count;
    }
}
