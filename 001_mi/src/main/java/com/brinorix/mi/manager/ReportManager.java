/*
 * Reads and writes rows of the Report table through a caller-supplied DBAction, turning rows into
 * ReportBean objects and bean values back into SQL. Each method assembles the full statement text
 * in a StringBuffer, hands it to the DBAction with setStmtString, and then runs doSelect, doInsert
 * or doUpdate, so the statement must be set before the matching do-call. Both selects, the update
 * and the delete all match on ReportId taken from the bean argument. The instance methods share no
 * fields; the static logger is the only shared state, and every failure is logged with its SQL
 * text and rethrown.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class ReportManager {

    private static final String revisionId = 
            "$Id: ReportManager.java,v 1.5 2006/04/11 01:30:47 devuser Exp $";
    /**
     * One log4j category for the whole class, named after it; it records method entry and exit,
     * the generated SQL at debug level and failures at error level.
     */
    static Category logger = Category.getInstance(
                            ReportManager.class.getName());


    /**
     *  Select one ReportBean Object with given DBAction Object.
     */
    public ReportBean selectReport(DBAction dbact, ReportBean eb) 
                throws Exception {

        // Stays null when no row has the given id, which is how a caller learns that the report
        // does not exist.
        ReportBean retBean = null;
        // Declared before the try so the catch block can log whatever part of the statement had
        // been built when the failure happened; 1024 is only the starting capacity and the buffer
        // grows as needed.
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rset = null;
        logger.debug("Entering method selectReport()");

        try {

            // The column order here fixes the positions read below, from ReportId at 1 to
            // ReportFileSize at 16, so adding or moving a column means changing this list and the
            // constructor arguments together.
            sql.append("SELECT ReportId, IpOrg, IpRequestor, ReportSourceCode");
            sql.append(", ReportFolderPath, ReportGMTDateTime, ReportDate, ReportTime, ReportFile");
            sql.append(", ReportContentCode, TokenId, ReportCodexFileSize, ReportCodexChunks, ReportFullPath");
            sql.append(", ReportCodexCode, ReportFileSize");
            sql.append("  FROM Report");
            sql.append(" WHERE ReportId = ");
            // The id is rendered by UtilString.toSQL and concatenated into the statement text
            // rather than bound as a parameter.
            sql.append(UtilString.toSQL(eb.getReportId()));
            
            // The guard skips building the concatenated message when debug logging is off.
            if (logger.isDebugEnabled())
                logger.debug("Report SELECT SQL: \n"+sql.toString()+"\n");

            dbact.setStmtString(sql.toString());

            rset = dbact.doSelect();

            // Only the first row is read; any further rows with the same id are ignored.
            if (rset.next()) {
                // Arguments follow the select list by position: ReportGMTDateTime is read as a
                // BigDecimal, ReportDate with getDate, positions 1, 2, 3, 8, 11, 12, 13 and 16
                // through ResultSetUtil.getInteger on the raw column object, and the rest as
                // strings.
                retBean = new ReportBean(
                            ResultSetUtil.getInteger(rset.getObject(1)),
                            ResultSetUtil.getInteger(rset.getObject(2)),
                            ResultSetUtil.getInteger(rset.getObject(3)),
                            rset.getString(4),
                            rset.getString(5),
                            ResultSetUtil.getBigDecimal(rset.getObject(6)),
                            rset.getDate(7),
                            ResultSetUtil.getInteger(rset.getObject(8)),
                            rset.getString(9),
                            rset.getString(10),
                            ResultSetUtil.getInteger(rset.getObject(11)),
                            ResultSetUtil.getInteger(rset.getObject(12)),
                            ResultSetUtil.getInteger(rset.getObject(13)),
                            rset.getString(14),
                            rset.getString(15),
                            ResultSetUtil.getInteger(rset.getObject(16))
                           );  
                retBean.resetEBChangeStat();
            }

            logger.debug("Method selectReport() completed successfully"); 

        } catch (Exception e) {
            // Logged at error level regardless of the debug setting, so the failing statement
            // appears even when the debug SQL output was suppressed.
            logger.error("Errors occured obtaining ReportBean: "+e.getMessage());
            logger.error("SQL Stmt: \n"+sql.toString());
            throw e;
        } finally {
            // Runs on success and on failure, so the result set is always handed back to DBAction;
            // rset is still null here if the failure came before doSelect returned.
            dbact.closeResultSet(rset);
        }

        return retBean;
    }


    /**
     *  Select multiple ReportBean Object with given DBAction Object.
     */
    public ArrayList selectReports(DBAction dbact, ReportBean eb) 
                throws Exception {

        // Null only until the query runs; because any exception is rethrown, the method never
        // returns it as null.
        ArrayList retBeanList = null;
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rset = null;
        logger.debug("Entering method selectReports()");

        try {

            sql.append("SELECT ReportId, IpOrg, IpRequestor, ReportSourceCode");
            sql.append(", ReportFolderPath, ReportGMTDateTime, ReportDate, ReportTime, ReportFile");
            sql.append(", ReportContentCode, TokenId, ReportCodexFileSize, ReportCodexChunks, ReportFullPath");
            sql.append(", ReportCodexCode, ReportFileSize");
            sql.append("  FROM Report");
            // The filter is the same single-id condition as in selectReport, so the list holds the
            // rows whose ReportId equals the bean's id.
            sql.append(" WHERE ReportId = ");
            sql.append(UtilString.toSQL(eb.getReportId()));
            
            if (logger.isDebugEnabled())
                logger.debug("Report SELECT SQL: \n"+sql.toString()+"\n");

            dbact.setStmtString(sql.toString());

            rset = dbact.doSelect();
            
            ReportBean retBean = null;
            // Created before the loop so a query with no matching rows yields an empty list.
            retBeanList = new ArrayList();
            // Each row becomes a new bean built with the same positional mapping as in
            // selectReport.
            while (rset.next()) {
                retBean = new ReportBean(
                            ResultSetUtil.getInteger(rset.getObject(1)),
                            ResultSetUtil.getInteger(rset.getObject(2)),
                            ResultSetUtil.getInteger(rset.getObject(3)),
                            rset.getString(4),
                            rset.getString(5),
                            ResultSetUtil.getBigDecimal(rset.getObject(6)),
                            rset.getDate(7),
                            ResultSetUtil.getInteger(rset.getObject(8)),
                            rset.getString(9),
                            rset.getString(10),
                            ResultSetUtil.getInteger(rset.getObject(11)),
                            ResultSetUtil.getInteger(rset.getObject(12)),
                            ResultSetUtil.getInteger(rset.getObject(13)),
                            rset.getString(14),
                            rset.getString(15),
                            ResultSetUtil.getInteger(rset.getObject(16))
                           );
                retBean.resetEBChangeStat();
                // The list is untyped, so callers cast each element back to ReportBean.
                retBeanList.add(retBean);
            }

            logger.debug("Method selectReports() completed successfully"); 

        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportBeans: "+e.getMessage());
            logger.error("SQL Stmt: \n"+sql.toString());
            throw e;
        } finally {
            dbact.closeResultSet(rset);
        }

        return retBeanList;
    }


    /**
     *  Insert one ReportBean Object with given DBAction Object.
     */
    public void insertReport(DBAction dbact, ReportBean eb) 
                throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        logger.debug("Entering method insertReport()");

        // No result set is opened here, so unlike the selects there is no finally block.
        try {

            // The 16 names in the column list and the 16 values appended below must stay in the
            // same order, because the database pairs them by position; for example the fourth
            // value, getReportSourceCode, lands in ReportSourceCode.
            sql.append("INSERT INTO  Report (");
            sql.append("  ReportId, IpOrg, IpRequestor, ReportSourceCode");
            sql.append(", ReportFolderPath, ReportGMTDateTime, ReportDate, ReportTime, ReportFile");
            sql.append(", ReportContentCode, TokenId, ReportCodexFileSize, ReportCodexChunks, ReportFullPath");
            sql.append(", ReportCodexCode, ReportFileSize ) VALUES (");
            // Every value, ReportId included, is taken from the bean and rendered by
            // UtilString.toSQL; no id is generated here.
            sql.append(UtilString.toSQL(eb.getReportId()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getIpOrg()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getIpRequestor()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportSourceCode()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportFolderPath()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportGMTDateTime()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportDate()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportTime()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportFile()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportContentCode()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getTokenId()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportCodexFileSize()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportCodexChunks()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportFullPath()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportCodexCode()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportFileSize()));
            sql.append(")");
            
            if (logger.isDebugEnabled())
                logger.debug("Report INSERT SQL: \n"+sql.toString()+"\n");

            dbact.setStmtString(sql.toString());

            dbact.doInsert();

            logger.debug("Method insertReport() completed successfully"); 

        } catch (Exception e) {
            logger.error("Errors occured inserting into Report: "+e.getMessage());
            logger.error("SQL Stmt: \n"+sql.toString());
            throw e;
        } 

    }



    /**
     *  Update one ReportBean Object with given DBAction Object.
     */
    public int updateReport(DBAction dbact, ReportBean eb) 
                throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        // Starts at 0 and is replaced by what doUpdate reports; it is returned only when the
        // statement ran without an exception.
        int rowCount = 0;
        logger.debug("Entering method updateReport()");
        
        try {

            // All fifteen columns other than ReportId are overwritten with the bean's current
            // values, so a bean carrying only some changed fields still writes every column,
            // including whatever its unset getters return.
            sql.append("UPDATE Report ");
            sql.append("SET IpOrg = ");
            sql.append(UtilString.toSQL(eb.getIpOrg())); 
            sql.append(", IpRequestor = ");
            sql.append(UtilString.toSQL(eb.getIpRequestor())); 
            sql.append(", ReportSourceCode = ");
            sql.append(UtilString.toSQL(eb.getReportSourceCode())); 
            sql.append(", ReportFolderPath = ");
            sql.append(UtilString.toSQL(eb.getReportFolderPath())); 
            sql.append(", ReportGMTDateTime = ");
            sql.append(UtilString.toSQL(eb.getReportGMTDateTime())); 
            sql.append(", ReportDate = ");
            sql.append(UtilString.toSQL(eb.getReportDate())); 
            sql.append(", ReportTime = ");
            sql.append(UtilString.toSQL(eb.getReportTime())); 
            sql.append(", ReportFile = ");
            sql.append(UtilString.toSQL(eb.getReportFile())); 
            sql.append(", ReportContentCode = ");
            sql.append(UtilString.toSQL(eb.getReportContentCode())); 
            sql.append(", TokenId = ");
            sql.append(UtilString.toSQL(eb.getTokenId())); 
            sql.append(", ReportCodexFileSize = ");
            sql.append(UtilString.toSQL(eb.getReportCodexFileSize())); 
            sql.append(", ReportCodexChunks = ");
            sql.append(UtilString.toSQL(eb.getReportCodexChunks())); 
            sql.append(", ReportFullPath = ");
            sql.append(UtilString.toSQL(eb.getReportFullPath())); 
            sql.append(", ReportCodexCode = ");
            sql.append(UtilString.toSQL(eb.getReportCodexCode())); 
            sql.append(", ReportFileSize = ");
            sql.append(UtilString.toSQL(eb.getReportFileSize())); 
            // ReportId is only the match key and is never changed by this statement.
            sql.append(" WHERE ReportId = ");
            sql.append(UtilString.toSQL(eb.getReportId())); 
            
            if (logger.isDebugEnabled())
                logger.debug("Report UPDATE SQL: \n"+sql.toString()+"\n");

            dbact.setStmtString(sql.toString());

            // The count from doUpdate is passed straight back, letting callers tell whether any
            // row had the given id.
            rowCount = dbact.doUpdate();

            logger.debug("Method updateReport() completed successfully"); 
        
        } catch (Exception e) {
            logger.error("Errors occured updating Report: "+e.getMessage());
            logger.error("SQL Stmt: \n"+sql.toString());
            throw e;
        } 

        return rowCount;
    }



    /**
     *  Delete one ReportBean Object with given DBAction Object.
     */
    public int deleteReport(DBAction dbact, ReportBean eb) 
                throws Exception {

        StringBuffer sql = new StringBuffer(1024);
        int rowCount = 0;
        logger.debug("Entering method deleteReport()");
        
        try {

            // Removes the rows whose ReportId equals the bean's id; no other field of the bean is
            // read.
            sql.append("DELETE FROM Report ");
            sql.append(" WHERE ReportId = ");
            sql.append(UtilString.toSQL(eb.getReportId()));
            
            if (logger.isDebugEnabled())
                logger.debug("Report DELETE SQL: \n"+sql.toString()+"\n");

            dbact.setStmtString(sql.toString());

            // Deletes go through doUpdate, the same call the update uses, and its row count is
            // returned unchanged.
            rowCount = dbact.doUpdate();

            logger.debug("Method deleteReport() completed successfully"); 

        } catch (Exception e) {
            logger.error("Errors occured deleting from Report: "+e.getMessage());
            logger.error("SQL Stmt: \n"+sql.toString());
            throw e;
        }

        return rowCount;
    }

}
