/*
 * Reads and writes rows of the ReportFieldConverter table through a caller-supplied DBAction, with
 * one SQL statement per method. Each method that builds SQL assembles the text in a StringBuffer
 * and splices in values produced by UtilString.toSQL. It passes that text to db.setStmtString and
 * then runs doSelect, doInsert or doUpdate on the same DBAction, so the statement must be set
 * before the run call. EntityTypeCode separates 'REPORTFIELDTEMPLATE' rows, matched by view and
 * EntityId, from 'REPORTFIELD' rows, matched by view, report and EntityId. Select methods turn
 * each row into a ReportFieldConverterBean, and failures are logged with the statement text and
 * rethrown unchanged.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Holds no instance fields; every method works only from its arguments and the static logger, so
 * calls on one instance do not affect each other.
 */
public class ReportFieldConverterManager {
    private static final String revisionId =
        "$Id: ReportFieldConverterManager.java,v 1.7 2011/02/11 05:28:44 devuser Exp $";

    /**
     * Shared by every method for entry, completion and row-count debug messages, and for error
     * messages that include the failing SQL text.
     */
    static Category logger = Category.getInstance(ReportFieldConverterManager.class.getName());

    /**
     * Looks up a single row by matching every column except ClassName against the filter bean, and
     * returns null when nothing matches.
     */
    public ReportFieldConverterBean selectReportFieldConverter(DBAction db, ReportFieldConverterBean filter)
        throws Exception {
        // Declared before the try block so the catch block can log whatever statement text had
        // been built when the failure occurred.
        StringBuffer sbSQL = new StringBuffer(1024);
        ReportFieldConverterBean resultBean = null;
        ResultSet rs = null;

        logger.debug("Entering method selectReportFieldConverter()");

        try {
            sbSQL.append("SELECT ViewId, ReportId, EntityTypeCode, EntityId, ConverterTypeCode, SequenceNumber, ClassName\n");
            sbSQL.append("FROM ReportFieldConverter\n");
            sbSQL.append("WHERE ViewId = ");
            sbSQL.append(UtilString.toSQL(filter.getViewId()));
            // ReportId is the only optional condition; when the filter's ReportId is null the
            // clause is left out, so rows of any report can match. With ViewId 4, EntityId 10,
            // ReportId null, a REPORTFIELD row of report 1 and one of report 2 both qualify.
            if (filter.getReportId() != null) {
                sbSQL.append("\nAND ReportId = ");
                sbSQL.append(UtilString.toSQL(filter.getReportId()));
            }
            sbSQL.append("\nAND EntityTypeCode = ");
            sbSQL.append(UtilString.toSQL(filter.getEntityTypeCode()));
            sbSQL.append("\nAND EntityId = ");
            sbSQL.append(UtilString.toSQL(filter.getEntityId()));
            sbSQL.append("\nAND ConverterTypeCode = ");
            sbSQL.append(UtilString.toSQL(filter.getConverterTypeCode()));
            sbSQL.append("\nAND SequenceNumber = ");
            sbSQL.append(UtilString.toSQL(filter.getSequenceNumber()));

            // The guard skips building the concatenated debug string when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("ReportFieldConverter SELECT SQL: \n" + sbSQL.toString() + "\n");
            }

            db.setStmtString(sbSQL.toString());
            rs = db.doSelect();

            // Only the first row is read, and the statement has no ORDER BY, so if several rows
            // match (possible when ReportId was omitted) which one is returned is not defined.
            if (rs.next()) {
                // Constructor arguments follow the SELECT column order. Positions 1, 2, 4 and 6
                // are read through ResultSetUtil.getInteger and positions 3, 5 and 7 as strings,
                // so the column list and this mapping must change together.
                resultBean =
                    new ReportFieldConverterBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                                 ResultSetUtil.getInteger(rs.getObject(2)),
                                                 rs.getString(3), ResultSetUtil.getInteger(rs.getObject(4)),
                                                 rs.getString(5), ResultSetUtil.getInteger(rs.getObject(6)),
                                                 rs.getString(7));
                // Runs after all seven values are set by the constructor, so the bean leaves this
                // method with its change state reset.
                resultBean.resetEBChangeStat();
            }

            logger.debug("Method selectReportFieldConverter() completed successfully");

            return resultBean;

        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportFieldConverterBean: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sbSQL.toString());

            // The original exception is rethrown after logging, so callers see the same type and
            // message.
            throw e;
        } finally {
            // Runs on success and failure alike; if doSelect never returned, rs is still null and
            // that null is what gets passed.
            db.closeResultSet(rs);
        }
    }
    

    /**
     * Returns every row of the view that is either a template row, whatever its ReportId, or a
     * REPORTFIELD row of the given report. With viewId 5 and reportId 12, template rows of view 5
     * come back together with view 5's REPORTFIELD rows whose ReportId is 12.
     */
    public ArrayList<ReportFieldConverterBean> selectReportFieldConverters(DBAction db, Integer viewId, Integer reportId)
        throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        ArrayList<ReportFieldConverterBean> resultList = null;
        ReportFieldConverterBean resultBean = null;
        ResultSet rs = null;

        logger.debug("Entering method selectReportFieldConverters()");

        try {
            sbSQL.append("SELECT ViewId, ReportId, EntityTypeCode, EntityId, ConverterTypeCode, SequenceNumber, ClassName\n");
            sbSQL.append("FROM ReportFieldConverter\n");
            sbSQL.append("WHERE ViewId = ");
            sbSQL.append(UtilString.toSQL(viewId));
            // The outer parentheses keep the ViewId condition applied to both branches of the OR;
            // without them, template rows of every view would match.
            sbSQL.append("\nAND ((\n");
            sbSQL.append("   EntityTypeCode = 'REPORTFIELDTEMPLATE'\n");
            sbSQL.append(") OR (\n");
            sbSQL.append("   ReportId = ");
            sbSQL.append(UtilString.toSQL(reportId));
            sbSQL.append("\n   AND EntityTypeCode = 'REPORTFIELD'\n");
            sbSQL.append("))\n");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportFieldConverter SELECT SQL: \n" + sbSQL.toString() + "\n");
            }

            db.setStmtString(sbSQL.toString());
            rs = db.doSelect();

            // The list is created only after the query succeeds, so a query with no rows yields an
            // empty list rather than null.
            resultList = new ArrayList<ReportFieldConverterBean>();

            while (rs.next()) {
                resultBean =
                new ReportFieldConverterBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                             ResultSetUtil.getInteger(rs.getObject(2)),
                                             rs.getString(3), ResultSetUtil.getInteger(rs.getObject(4)),
                                             rs.getString(5), ResultSetUtil.getInteger(rs.getObject(6)),
                                             rs.getString(7));
                resultBean.resetEBChangeStat();

                resultList.add(resultBean);
            }

            logger.debug("Method selectReportFieldConverters() completed successfully");
            logger.debug(resultList.size() + " rows returned");

            return resultList;

        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportFieldConverterBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sbSQL.toString());

            throw e;
        } finally {
            db.closeResultSet(rs);
        }
    }



    /**
     * Delegates with EntityTypeCode fixed to 'REPORTFIELDTEMPLATE' and every other filter null, so
     * only template rows come back. A null viewId drops the view filter too, returning template
     * rows of all views.
     */
    public ArrayList<ReportFieldConverterBean> selectReportFieldConverters(DBAction db, Integer viewId) throws Exception {
        return selectReportFieldConverters(db, viewId, null, "REPORTFIELDTEMPLATE", null, null);
    }
    
    /**
     * Builds a WHERE clause only from the arguments that are non-null and joins them with AND.
     * With all five null, no WHERE is written and every row of the table is returned.
     * SequenceNumber cannot be filtered here.
     */
    public ArrayList<ReportFieldConverterBean> selectReportFieldConverters(DBAction db, Integer viewId, Integer reportId, String entityTypeCode, Integer entityId, String converterTypeCode) throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        ArrayList<ReportFieldConverterBean> resultList = null;
        ReportFieldConverterBean resultBean = null;
        ResultSet rs = null;

        logger.debug("Entering method selectReportFieldConverters()");

        try {
            sbSQL.append("SELECT ViewId, ReportId, EntityTypeCode, EntityId, ConverterTypeCode, SequenceNumber, ClassName\n");
            sbSQL.append("FROM ReportFieldConverter\n");
            // Tracks whether WHERE has been written yet. Each condition uses WHERE if it is the
            // first and AND otherwise. For example, viewId null, reportId 3 and entityTypeCode
            // "REPORTFIELD" give "WHERE ReportId = ..." followed by "AND EntityTypeCode = ...".
            boolean isFirst = true;
            if (viewId != null) {
                sbSQL.append("WHERE ViewId = ");
                sbSQL.append(UtilString.toSQL(viewId));
                sbSQL.append("\n");
                isFirst = false;
            }

            if (reportId != null) {
                sbSQL.append(isFirst ? "WHERE" : "AND");
                sbSQL.append(" ReportId = ");
                sbSQL.append(UtilString.toSQL(reportId));
                sbSQL.append("\n");
                isFirst = false;
            }

            if (entityTypeCode != null) {
                sbSQL.append(isFirst ? "WHERE" : "AND");
                sbSQL.append(" EntityTypeCode = ");
                sbSQL.append(UtilString.toSQL(entityTypeCode));
                sbSQL.append("\n");
                isFirst = false;
            }

            if (entityId != null) {
                sbSQL.append(isFirst ? "WHERE" : "AND");
                sbSQL.append(" EntityId = ");
                sbSQL.append(UtilString.toSQL(entityId));
                sbSQL.append("\n");
                isFirst = false;
            }

            if (converterTypeCode != null) {
                sbSQL.append(isFirst ? "WHERE" : "AND");
                sbSQL.append(" ConverterTypeCode = ");
                sbSQL.append(UtilString.toSQL(converterTypeCode));
                sbSQL.append("\n");
                isFirst = false;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("ReportFieldConverter SELECT SQL: \n" + sbSQL.toString() + "\n");
            }

            db.setStmtString(sbSQL.toString());
            rs = db.doSelect();

            // As in the two-key overload, no matching rows yields an empty list, not null.
            resultList = new ArrayList<ReportFieldConverterBean>();

            while (rs.next()) {
                resultBean =
                new ReportFieldConverterBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                             ResultSetUtil.getInteger(rs.getObject(2)),
                                             rs.getString(3), ResultSetUtil.getInteger(rs.getObject(4)),
                                             rs.getString(5), ResultSetUtil.getInteger(rs.getObject(6)),
                                             rs.getString(7));
                resultBean.resetEBChangeStat();

                resultList.add(resultBean);
            }

            logger.debug("Method selectReportFieldConverters() completed successfully");
            logger.debug(resultList.size() + " rows returned");

            return resultList;

        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportFieldConverterBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sbSQL.toString());

            throw e;
        } finally {
            db.closeResultSet(rs);
        }
    }

    /**
     * Writes all seven bean values in the same order as the column list; values are positional, so
     * reordering one list without the other would store values in the wrong columns.
     */
    public void insertReportFieldConverter(DBAction db, ReportFieldConverterBean newBean) throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);

        logger.debug("Entering method insertReportFieldConverter()");

        try {
            sbSQL.append("INSERT INTO ReportFieldConverter (\n");
            sbSQL.append("   ViewId, ReportId, EntityTypeCode, EntityId, ConverterTypeCode,\n");
            sbSQL.append("   SequenceNumber, ClassName) VALUES (\n");
            sbSQL.append(UtilString.toSQL(newBean.getViewId()));
            sbSQL.append(",\n");
            sbSQL.append(UtilString.toSQL(newBean.getReportId()));
            sbSQL.append(",\n");
            sbSQL.append(UtilString.toSQL(newBean.getEntityTypeCode()));
            sbSQL.append(",\n");
            sbSQL.append(UtilString.toSQL(newBean.getEntityId()));
            sbSQL.append(",\n");
            sbSQL.append(UtilString.toSQL(newBean.getConverterTypeCode()));
            sbSQL.append(",\n");
            sbSQL.append(UtilString.toSQL(newBean.getSequenceNumber()));
            sbSQL.append(",\n");
            sbSQL.append(UtilString.toSQL(newBean.getClassName()));
            sbSQL.append(")\n");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportFieldConverter INSERT SQL: \n" + sbSQL.toString() + "\n");
            }

            db.setStmtString(sbSQL.toString());
            // Nothing is returned, so a caller cannot tell from this method how many rows were
            // written; failures surface only as the rethrown exception.
            db.doInsert();

            logger.debug("Method insertReportFieldConverter() completed successfully");

        } catch (Exception e) {
            logger.error("Errors occured inserting into ReportFieldConverter: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sbSQL.toString());

            throw e;
        }
    }
    
    /**
     * Copies every REPORTFIELD row of reportId into new rows whose ReportId is newReportId,
     * keeping ViewId, EntityId, ConverterTypeCode, SequenceNumber and ClassName. If report 7 has
     * three such rows, three new rows with ReportId 9 are added; template rows are not copied.
     */
    public void cloneReportFieldConverters(DBAction db, Integer reportId, Integer newReportId) throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);

        logger.debug("Entering method insertReportFieldConverter()");

        try {
            sbSQL.append("INSERT INTO ReportFieldConverter (\n");
            sbSQL.append("   ViewId, ReportId, EntityTypeCode, EntityId, ConverterTypeCode,\n");
            sbSQL.append("   SequenceNumber, ClassName)\n");
            // The INSERT and SELECT share one statement, so the database reads and writes the rows
            // in a single operation with no Java loop.
            sbSQL.append("SELECT ViewId, ");
            sbSQL.append(UtilString.toSQL(newReportId));
            sbSQL.append(", EntityTypeCode, EntityId, ConverterTypeCode,\n");
            sbSQL.append("   SequenceNumber, ClassName\n");
            sbSQL.append("FROM ReportFieldConverter\n");
            sbSQL.append("WHERE ReportId = ");
            sbSQL.append(UtilString.toSQL(reportId));
            sbSQL.append("\nAND EntityTypeCode = 'REPORTFIELD'\n");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportFieldConverter INSERT SQL: \n" + sbSQL.toString() + "\n");
            }

            db.setStmtString(sbSQL.toString());
            db.doInsert();

            logger.debug("Method cloneReportFieldConverter() completed successfully");

        } catch (Exception e) {
            logger.error("Errors occured inserting into ReportFieldConverter: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sbSQL.toString());

            throw e;
        }
    }
    
    /**
     * Changes only ClassName; the other six bean values form the WHERE clause, so they must hold
     * the stored values of the row to change. The return value is the count from doUpdate, and 0
     * means no row matched.
     */
    public int updateReportFieldConverter(DBAction db, ReportFieldConverterBean updateBean) throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        int result;

        logger.debug("Entering method updateReportFieldConverter()");

        try {
            sbSQL.append("UPDATE ReportFieldConverter \n");
            sbSQL.append("SET ClassName = ");
            sbSQL.append(UtilString.toSQL(updateBean.getClassName()));
            sbSQL.append("\n");
            sbSQL.append("WHERE ViewId = ");
            sbSQL.append(UtilString.toSQL(updateBean.getViewId()));
            // As in the single-row select, a null ReportId drops that condition. Every row
            // matching the remaining values then gets the new ClassName, whatever report it
            // belongs to.
            if (updateBean.getReportId() != null) {
                sbSQL.append("\nAND ReportId = ");
                sbSQL.append(UtilString.toSQL(updateBean.getReportId()));
            }
            sbSQL.append("\nAND EntityTypeCode = ");
            sbSQL.append(UtilString.toSQL(updateBean.getEntityTypeCode()));
            sbSQL.append("\nAND EntityId = ");
            sbSQL.append(UtilString.toSQL(updateBean.getEntityId()));
            sbSQL.append("\nAND ConverterTypeCode = ");
            sbSQL.append(UtilString.toSQL(updateBean.getConverterTypeCode()));
            sbSQL.append("\nAND SequenceNumber = ");
            sbSQL.append(UtilString.toSQL(updateBean.getSequenceNumber()));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportFieldConverter UPDATE SQL: \n" + sbSQL.toString() + "\n");
            }

            db.setStmtString(sbSQL.toString());
            result = db.doUpdate();

            logger.debug("Method updateReportFieldConverter() completed successfully");
            logger.debug(result + " rows updated");

            return result;

        } catch (Exception e) {
            logger.error("Errors occured updating ReportFieldConverter: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sbSQL.toString());

            throw e;
        }
    }

    /**
     * Moves REPORTFIELD rows from oldViewId to newViewId and returns how many moved. Template rows
     * stay with the old view, so they have to be handled separately if the whole view is re-keyed.
     */
    public int updateReportFieldConverters(DBAction db, Integer oldViewId, Integer newViewId) throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        int result;

        logger.debug("Entering method updateReportFieldConverters()");

        try {
            sbSQL.append("UPDATE ReportFieldConverter\n");
            sbSQL.append("SET ViewId = ");
            sbSQL.append(UtilString.toSQL(newViewId));
            sbSQL.append("\n");
            sbSQL.append("WHERE ViewId = ");
            sbSQL.append(UtilString.toSQL(oldViewId));
            sbSQL.append("\nAND EntityTypeCode = 'REPORTFIELD'\n");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportFieldConverter UPDATE SQL: \n" + sbSQL.toString() + "\n");
            }

            db.setStmtString(sbSQL.toString());
            result = db.doUpdate();

            logger.debug("Method updateReportFieldConverters() completed successfully");
            logger.debug(result + " rows updated");

            return result;

        } catch (Exception e) {
            logger.error("Errors occured updating ReportFieldConverter: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sbSQL.toString());

            throw e;
        }
    }
    
    /**
     * Uses the same matching rules as updateReportFieldConverter, including dropping ReportId when
     * it is null. The DELETE runs through doUpdate, whose result is the number of rows removed.
     */
    public int deleteReportFieldConverter(DBAction db, ReportFieldConverterBean deleteBean) throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        int result;

        logger.debug("Entering method deleteReportFieldConverter()");

        try {
            sbSQL.append("DELETE FROM ReportFieldConverter\n");
            sbSQL.append("WHERE ViewId = ");
            sbSQL.append(UtilString.toSQL(deleteBean.getViewId()));
            if (deleteBean.getReportId() != null) {
                sbSQL.append("\nAND ReportId = ");
                sbSQL.append(UtilString.toSQL(deleteBean.getReportId()));
            }
            sbSQL.append("\nAND EntityTypeCode = ");
            sbSQL.append(UtilString.toSQL(deleteBean.getEntityTypeCode()));
            sbSQL.append("\nAND EntityId = ");
            sbSQL.append(UtilString.toSQL(deleteBean.getEntityId()));
            sbSQL.append("\nAND ConverterTypeCode = ");
            sbSQL.append(UtilString.toSQL(deleteBean.getConverterTypeCode()));
            sbSQL.append("\nAND SequenceNumber = ");
            sbSQL.append(UtilString.toSQL(deleteBean.getSequenceNumber()));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportFieldConverter DELETE SQL: \n" + sbSQL.toString() + "\n");
            }

            db.setStmtString(sbSQL.toString());
            result = db.doUpdate();

            logger.debug("Method deleteReportFieldConverter() completed successfully");
            logger.debug(result + " rows deleted");

            return result;

        } catch (Exception e) {
            logger.error("Errors occured deleting from ReportFieldConverter: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sbSQL.toString());

            throw e;
        }
    }

    /**
     * Removes every REPORTFIELD row for one field of one report in one view, across all converter
     * types and sequence numbers, and returns the number removed.
     */
    public int deleteReportFieldConverters(DBAction db, Integer viewId, Integer reportId, Integer reportFieldId) throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        int result;

        logger.debug("Entering method deleteReportFieldConverters()");

        try {
            sbSQL.append("DELETE FROM ReportFieldConverter\n");
            sbSQL.append("WHERE ViewId = ");
            sbSQL.append(UtilString.toSQL(viewId));
            sbSQL.append("\nAND ReportId = ");
            sbSQL.append(UtilString.toSQL(reportId));
            sbSQL.append("\nAND EntityTypeCode = 'REPORTFIELD'");
            sbSQL.append("\nAND EntityId = ");
            sbSQL.append(UtilString.toSQL(reportFieldId));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportFieldConverter DELETE SQL: \n" + sbSQL.toString() + "\n");
            }

            db.setStmtString(sbSQL.toString());
            result = db.doUpdate();

            logger.debug("Method deleteReportFieldConverters() completed successfully");
            logger.debug(result + " rows deleted");

            return result;

        } catch (Exception e) {
            logger.error("Errors occured deleting from ReportFieldConverter: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sbSQL.toString());

            throw e;
        }
    }

    /**
     * Has no ViewId or EntityTypeCode condition, so any row carrying this ReportId is removed
     * whatever its view or type.
     */
    public int deleteReportFieldConverters(DBAction db, Integer reportId) throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        int result;

        logger.debug("Entering method deleteReportFieldConverters()");

        try {
            sbSQL.append("DELETE FROM ReportFieldConverter\n");
            sbSQL.append("WHERE ReportId = ");
            sbSQL.append(UtilString.toSQL(reportId));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportFieldConverter DELETE SQL: \n" + sbSQL.toString() + "\n");
            }

            db.setStmtString(sbSQL.toString());
            result = db.doUpdate();

            logger.debug("Method deleteReportFieldConverters() completed successfully");
            logger.debug(result + " rows deleted");

            return result;

        } catch (Exception e) {
            logger.error("Errors occured deleting from ReportFieldConverter: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sbSQL.toString());

            throw e;
        }
    }
    
    /**
     * Removes the template rows of one view field, where EntityId holds the view field id, across
     * all converter types and sequence numbers. REPORTFIELD rows are left alone, so per-report
     * rows for the same field need deleteReportFieldConverters.
     */
    public int deleteViewFieldConverters(DBAction db, Integer viewId, Integer viewFieldId) throws Exception {
        StringBuffer sbSQL = new StringBuffer(1024);
        int result;

        logger.debug("Entering method deleteViewFieldConverters()");

        try {
            sbSQL.append("DELETE FROM ReportFieldConverter\n");
            sbSQL.append("WHERE ViewId = ");
            sbSQL.append(UtilString.toSQL(viewId));
            sbSQL.append("\nAND EntityTypeCode = 'REPORTFIELDTEMPLATE'");
            sbSQL.append("\nAND EntityId = ");
            sbSQL.append(UtilString.toSQL(viewFieldId));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportFieldConverter DELETE SQL: \n" + sbSQL.toString() + "\n");
            }

            db.setStmtString(sbSQL.toString());
            result = db.doUpdate();

            logger.debug("Method deleteViewFieldConverters() completed successfully");
            logger.debug(result + " rows deleted");

            return result;

        } catch (Exception e) {
            logger.error("Errors occured deleting from ReportFieldConverter: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sbSQL.toString());

            throw e;
        }
    }
    
}
