/*
 * Reads and writes rows of the ReportAlert table through a DBAction supplied by the caller. Every
 * method builds its statement by appending fixed column text and values rendered by
 * UtilString.toSQL. It then calls setStmtString on the action before doSelect, doInsert or
 * doUpdate. Read paths turn each row into a ReportAlertBean from ten columns taken by position,
 * with the four numeric ones converted through ResultSetUtil.getInteger, and clear each bean with
 * resetEBChangeStat. Lookups and changes key on AlertId, except that selectAlertsForReports and
 * deleteReportAlerts act on every alert of one ReportId. Each failure is logged with its statement
 * text and rethrown unchanged.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Manages ReportAlert table
 */
public class ReportAlertManager {
    private static final String reportAlertRevisionId = "$Id: ReportAlertManager.java,v 1.4 2014/04/24 01:37:43 msmith Exp $";

    /**
     * Static and shared by all instances. Debug output marks method entry, completion and row
     * counts; error output carries the exception message and the SQL that failed.
     */
    static Category reportAlertLogger = Category.getInstance(ReportAlertManager.class.getName());

    /**
     * Selects a single ReportAlert record
     * @param action Database action
     * @param reportAlert Bean containing ReportAlert to select
     * @return ReportAlertBean for selected alert
     * @throws Exception Errors occured obtaining bean
     */
    public ReportAlertBean selectReportAlert (DBAction action, ReportAlertBean reportAlert)
            throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        // Stays null when no row has the given AlertId, so callers must check for null instead of
        // catching an exception.
        ReportAlertBean rtnBean = null;

        reportAlertLogger.debug("Entering method selectReportAlert()");

        try{
            sqlStmt.append("SELECT AlertId, ReportId, FieldId, ColourCode,\n");
            sqlStmt.append("   AlertType, DisplayType, FormatCode, AlertDescription,\n");
            sqlStmt.append("   ValueTypeCode, SortOrder\n");
            sqlStmt.append("FROM ReportAlert\n");
            sqlStmt.append("WHERE AlertId = ");
            // Only getAlertId is read from the bean; its other fields play no part in the lookup.
            sqlStmt.append(UtilString.toSQL(reportAlert.getAlertId()));

            if (reportAlertLogger.isDebugEnabled()) {
                reportAlertLogger.debug("ReportAlert SELECT SQL: \n" + sqlStmt.toString() + "\n");
            }

            action.setStmtString(sqlStmt.toString());
            // doSelect runs whatever text setStmtString last stored on this action, which is why
            // the two calls come in this order.
            rs = action.doSelect();

            if (rs.next()) {
                // The numeric columns (1 AlertId, 2 ReportId, 3 FieldId, 10 SortOrder) are read as
                // objects and converted by ResultSetUtil.getInteger rather than with rs.getInt,
                // which would turn SQL NULL into 0. The string columns 4 to 9 keep the SELECT
                // order, which is also the constructor's argument order.
                rtnBean = new ReportAlertBean(ResultSetUtil.getInteger(rs.getObject(1)), ResultSetUtil.getInteger(rs.getObject(2)), ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), ResultSetUtil.getInteger(rs.getObject(10)));
                // Each bean built from a row is passed through resetEBChangeStat before it is
                // returned, just as in the other read methods.
                rtnBean.resetEBChangeStat();
            }

            reportAlertLogger.debug("Method selectReportAlert() completed successfully");
        } catch (Exception e) {
            reportAlertLogger.error("Errors occured obtaining ReportAlertBean: " + e.getMessage());
            reportAlertLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            throw e;
        } finally {
            // Runs even when doSelect threw, in which case rs is still null.
            action.closeResultSet(rs);
        }

        return rtnBean;
    }

    /**
     * Selects multiple ReportAlert records
     * @param action Database action
     * @param reportAlert Bean containing ReportAlert to select
     * @return ArrayList of ReportAlertBeans for selected alerts
     * @throws Exception Errors occured obtaining beans
     */
    public ArrayList<ReportAlertBean> selectReportAlerts (DBAction action, ReportAlertBean reportAlert)
            throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        ArrayList<ReportAlertBean> rtnBean = null;

        reportAlertLogger.debug("Entering method selectReportAlerts()");

        try{
            sqlStmt.append("SELECT AlertId, ReportId, FieldId, ColourCode,\n");
            sqlStmt.append("   AlertType, DisplayType, FormatCode, AlertDescription,\n");
            sqlStmt.append("   ValueTypeCode, SortOrder\n");
            sqlStmt.append("FROM ReportAlert\n");
            sqlStmt.append("WHERE AlertId = ");
            // Matches on AlertId just as selectReportAlert does, so the list holds every row with
            // that id, in whatever order the database returns them.
            sqlStmt.append(UtilString.toSQL(reportAlert.getAlertId()));

            if (reportAlertLogger.isDebugEnabled()) {
                reportAlertLogger.debug("ReportAlert SELECT SQL: \n" + sqlStmt.toString() + "\n");
            }

            action.setStmtString(sqlStmt.toString());
            rs = action.doSelect();

            // Built only after the query returns, so no match gives an empty list rather than
            // null.
            rtnBean = new ArrayList();

            ReportAlertBean ra = null;
            while (rs.next()) {
                ra = new ReportAlertBean(ResultSetUtil.getInteger(rs.getObject(1)), ResultSetUtil.getInteger(rs.getObject(2)), ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), ResultSetUtil.getInteger(rs.getObject(10)));
                ra.resetEBChangeStat();
                rtnBean.add(ra);
            }

            reportAlertLogger.debug("Method selectReportAlerts() completed successfully");
            reportAlertLogger.debug(rtnBean.size() + " rows returned");

        } catch (Exception e) {
            reportAlertLogger.error("Errors occured obtaining ReportAlertBeans: " + e.getMessage());
            reportAlertLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            throw e;
        } finally {
            action.closeResultSet(rs);
        }

        return rtnBean;
    }

    /**
     * Select all alerts for reports
     * @param action Database action
     * @param repId ID of report
     * @param alertType Type of alert
     * @return Map of ReportAlertBeans for selected alerts, keyed by alert ID
     * @throws Exception Errors occured obtaining beans
     */
    public HashMap<Integer, ReportAlertBean> selectAlertsForReports (DBAction action, Integer repId, String alertType)
            throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        HashMap<Integer, ReportAlertBean> rtnBean = null;

        reportAlertLogger.debug("Entering method selectReportAlerts()");

        try{
            sqlStmt.append("SELECT AlertId, ReportId, FieldId, ColourCode,\n");
            sqlStmt.append("   AlertType, DisplayType, FormatCode, AlertDescription,\n");
            sqlStmt.append("   ValueTypeCode, SortOrder\n");
            sqlStmt.append("FROM ReportAlert\n");
            // The result is every alert of one report. For example, repId 7 with alertType null
            // produces only "WHERE ReportId = " followed by toSQL(7), with no AlertType clause.
            sqlStmt.append("WHERE ReportId = ");
            sqlStmt.append(UtilString.toSQL(repId));

            // A null alertType leaves the filter off and so returns alerts of every type; any
            // non-null value, empty string included, adds an exact match on AlertType.
            if (alertType != null) {
                sqlStmt.append(" AND AlertType = ");
                sqlStmt.append(UtilString.toSQL(alertType));
            }

            if (reportAlertLogger.isDebugEnabled()) {
                reportAlertLogger.debug("ReportAlert SELECT SQL: \n" + sqlStmt.toString() + "\n");
            }

            action.setStmtString(sqlStmt.toString());
            rs = action.doSelect();

            // A HashMap has no defined iteration order, so SortOrder is not reflected in how the
            // map is walked; callers that need that order must sort the values themselves.
            rtnBean = new HashMap<Integer, ReportAlertBean>();

            ReportAlertBean ra = null;
            while (rs.next()) {
                ra = new ReportAlertBean(ResultSetUtil.getInteger(rs.getObject(1)), ResultSetUtil.getInteger(rs.getObject(2)), ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), ResultSetUtil.getInteger(rs.getObject(10)));
                ra.resetEBChangeStat();
                // Keyed by the bean's AlertId. If two rows carried the same AlertId, the later one
                // would replace the earlier, and the map size logged below would count only one.
                rtnBean.put(ra.getAlertId(), ra);
            }

            reportAlertLogger.debug("Method selectReportAlerts() completed successfully");
            reportAlertLogger.debug(rtnBean.size() + " rows returned");

        } catch (Exception e) {
            reportAlertLogger.error("Errors occured obtaining ReportAlertBeans: " + e.getMessage());
            reportAlertLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            throw e;
        } finally {
            action.closeResultSet(rs);
        }

        return rtnBean;
    }

    /**
     * Inserts a ReportAlert record
     * @param action Database action
     * @param reportAlert Bean containing ReportAlert to insert
     * @throws Exception Errors occured inserting beans
     */
    public void insertReportAlert (DBAction action, ReportAlertBean reportAlert)
            throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);

        reportAlertLogger.debug("Entering method insertReportAlert()");

        try{
            sqlStmt.append("INSERT INTO ReportAlert (");
            sqlStmt.append("   AlertId, ReportId, FieldId, ColourCode,\n");
            sqlStmt.append("   AlertType, DisplayType, FormatCode, AlertDescription,\n");
            // The VALUES below follow this ten-column order by position; moving a column in one
            // list without moving it in the other stores data in the wrong column.
            sqlStmt.append("   ValueTypeCode, SortOrder ) VALUES (\n");
            // AlertId is supplied by the caller and written as given; nothing here generates it.
            sqlStmt.append(UtilString.toSQL(reportAlert.getAlertId()));
            sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(reportAlert.getReportId()));
            sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(reportAlert.getFieldId()));
            sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(reportAlert.getColourCode()));
            sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(reportAlert.getAlertType()));
            sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(reportAlert.getDisplayType()));
            sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(reportAlert.getFormatCode()));
            sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(reportAlert.getAlertDescription()));
            sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(reportAlert.getValueTypeCode()));
            sqlStmt.append(",");
            // Each getter's result is rendered by UtilString.toSQL and appended directly into the
            // statement text, with commas between the ten values.
            sqlStmt.append(UtilString.toSQL(reportAlert.getSortOrder()));
            sqlStmt.append(")");

            if (reportAlertLogger.isDebugEnabled()) {
                reportAlertLogger.debug("ReportAlert INSERT SQL: \n" + sqlStmt.toString() + "\n");
            }

            action.setStmtString(sqlStmt.toString());

            // doInsert's return value is ignored, so success is judged only by the absence of an
            // exception.
            action.doInsert();

            reportAlertLogger.debug("Method insertReportAlert() completed successfully");
        } catch (Exception e) {
            reportAlertLogger.error("Errors occured inserting into ReportAlert: " + e.getMessage());
            reportAlertLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            throw e;
        }
    }

    /**
     * Updates a ReportAlert record
     * @param action Database action
     * @param reportAlert Bean containing ReportAlert to update
     * @return Number of records updated
     * @throws Exception Errors occured updating beans
     */
    public int updateReportAlert (DBAction action, ReportAlertBean reportAlert)
            throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);

        int rowsUpdated = 0;

        reportAlertLogger.debug("Entering method updateReportAlert()");

        try{
            sqlStmt.append("UPDATE ReportAlert \n");
            // Every column except AlertId is rewritten from the bean, so the caller should load
            // the bean first and change only what it needs. The SET list order differs from the
            // insert list, which is harmless because each assignment names its column.
            sqlStmt.append("SET ReportId = ");
            sqlStmt.append(UtilString.toSQL(reportAlert.getReportId()));
            sqlStmt.append(", FieldId = ");
            sqlStmt.append(UtilString.toSQL(reportAlert.getFieldId()));
            sqlStmt.append(", ColourCode = ");
            sqlStmt.append(UtilString.toSQL(reportAlert.getColourCode()));
            sqlStmt.append(", AlertType = ");
            sqlStmt.append(UtilString.toSQL(reportAlert.getAlertType()));
            sqlStmt.append(", DisplayType = ");
            sqlStmt.append(UtilString.toSQL(reportAlert.getDisplayType()));
            sqlStmt.append(", AlertDescription = ");
            sqlStmt.append(UtilString.toSQL(reportAlert.getAlertDescription()));
            sqlStmt.append(", FormatCode = ");
            sqlStmt.append(UtilString.toSQL(reportAlert.getFormatCode()));
            sqlStmt.append(", ValueTypeCode = ");
            sqlStmt.append(UtilString.toSQL(reportAlert.getValueTypeCode()));
            sqlStmt.append(", SortOrder = ");
            sqlStmt.append(UtilString.toSQL(reportAlert.getSortOrder()));
            sqlStmt.append("\n");
            sqlStmt.append("WHERE AlertId = ");
            // AlertId only selects the row; an update cannot change it.
            sqlStmt.append(UtilString.toSQL(reportAlert.getAlertId()));

            if (reportAlertLogger.isDebugEnabled()) {
                reportAlertLogger.debug("ReportAlert UPDATE SQL: \n" + sqlStmt.toString() + "\n");
            }

            action.setStmtString(sqlStmt.toString());
            // The count is 0 when no alert has this id, and the method returns that rather than
            // failing.
            rowsUpdated = action.doUpdate();

            reportAlertLogger.debug("Method updateReportAlert() completed successfully");
            reportAlertLogger.debug(rowsUpdated + " rows updated");
        } catch (Exception e) {
            reportAlertLogger.error("Errors occured updating ReportAlert: " + e.getMessage());
            reportAlertLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            throw e;
        }

        return rowsUpdated;
    }

    /**
     * Deletes a ReportAlert record
     * @param action Database action
     * @param alertId ID of the ReportAlert to delete
     * @return Number of records deleted
     * @throws Exception Errors occured deleting beans
     */
    public int deleteReportAlert (DBAction action, Integer alertId)
            throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);

        int rowsUpdated = 0;

        reportAlertLogger.debug("Entering method deleteReportAlert()");

        try{
            sqlStmt.append("DELETE FROM ReportAlert\n");
            sqlStmt.append("WHERE AlertId = ");
            // Takes the id directly instead of a bean, so callers need not build a ReportAlertBean
            // just to delete one row.
            sqlStmt.append(UtilString.toSQL(alertId));

            if (reportAlertLogger.isDebugEnabled()) {
                reportAlertLogger.debug("ReportAlert DELETE SQL: \n" + sqlStmt.toString() + "\n");
            }

            action.setStmtString(sqlStmt.toString());
            rowsUpdated = action.doUpdate();

            reportAlertLogger.debug("Method deleteReportAlert() completed successfully");
            reportAlertLogger.debug(rowsUpdated + " rows deleted");
        } catch (Exception e) {
            reportAlertLogger.error("Errors occured deleting from ReportAlert: " + e.getMessage());
            reportAlertLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            throw e;
        }

        return rowsUpdated;
    }

    /**
     * Deletes ReportAlert records
     * @param action Database action
     * @param reportId ID of Report for which to delete alerts
     * @return Number of records deleted
     * @throws Exception Errors occured deleting beans
     */
    public int deleteReportAlerts (DBAction action, Integer reportId)
            throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);

        int rowsUpdated = 0;

        reportAlertLogger.debug("Entering method deleteReportAlerts()");

        try{
            sqlStmt.append("DELETE FROM ReportAlert\n");
            // Removes every alert belonging to the report in one statement, whatever its type; the
            // count returned can be anything from 0 upward.
            sqlStmt.append("WHERE ReportId = ");
            sqlStmt.append(UtilString.toSQL(reportId));

            if (reportAlertLogger.isDebugEnabled()) {
                reportAlertLogger.debug("ReportAlert DELETE SQL: \n" + sqlStmt.toString() + "\n");
            }

            action.setStmtString(sqlStmt.toString());
            // doUpdate is used for deletes as well, and its count of affected rows is passed
            // straight back to the caller.
            rowsUpdated = action.doUpdate();

            reportAlertLogger.debug("Method deleteReportAlerts() completed successfully");
            reportAlertLogger.debug(rowsUpdated + " rows deleted");
        } catch (Exception e) {
            reportAlertLogger.error("Errors occured deleting from ReportAlert: " + e.getMessage());
            reportAlertLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            throw e;
        }

        return rowsUpdated;
    }
}
