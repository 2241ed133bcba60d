package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportDataBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Title: ReportDataManager.java
 * Description: ReportData business processing class.
 */
public class ReportDataManager {
	private final static String revisionTag =
		"$Id: ReportDataManager.java,v 1.4 2006/03/29 02:06:58 devuser Exp $";
	
    /**
     * log4j fields
     */
    static Category logger = Category.getInstance(ReportDataManager.class.getName());

    /**
     * Select an existing row from the ReportData table.
     * @param dba The data action.
     * @param bean The bean containing search criteria.
     * @return An EB containing the results.
     * @throws Exception.
     */
    public ReportDataBean selectReportData(DBAction dba, ReportDataBean bean)
        throws Exception {
        StringBuffer sqlBuf;
        ResultSet rs = null;
        ReportDataBean rdb = null;

        logger.debug("Entering method selectReportData()");

        sqlBuf = new StringBuffer(1024);
        try {
            sqlBuf.append("SELECT ReportId, DataSeqNbr, DataChunk");
            sqlBuf.append("  FROM ReportData");
            sqlBuf.append(" WHERE ReportId = ");
            sqlBuf.append(UtilString.toSQL(bean.getReportId()));
            sqlBuf.append("   AND DataSeqNbr = ");
            sqlBuf.append(UtilString.toSQL(bean.getDataSeqNbr()));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportData SELECT SQL: " + "\n" +
                    sqlBuf.toString() + "\n");
            }

            dba.setStmtString(sqlBuf.toString());
            rs = dba.doSelect();

            if (rs.next()) {
                rdb =
                    new ReportDataBean(ResultSetUtil.getInteger(rs.getObject(1)), // ReportId
                ResultSetUtil.getInteger(rs.getObject(2)), // DataSeqNbr
                rs.getString(3)); // DataChunk
                rdb.resetEBChangeStat();
            } else {
                rdb = null;
            }

            logger.debug("Method selectReportData() completed successfully");
        } catch (Exception e) {
            logger.error("Errors occured obtaining " +
                "ReportDataBean: " + e.getMessage());
            logger.error("SQL Stmt: " + "\n" + sqlBuf.toString());
            throw e;
        } finally {
            dba.closeResultSet(rs);
        }

        return rdb;
    } // end selectReportData

    /**
     * Select existing rows from the ReportData table.
     * @param dba The data action.
     * @param bean The bean containing search criteria.
     * @return An ArrayList containing EBs which contain the results.
     * @throws Exception.
     */
    public ArrayList selectReportDatas(DBAction dba, ReportDataBean bean)
        throws Exception {
 
        StringBuffer sqlBuf;
        ResultSet rs = null;
        ReportDataBean rdb = null;

        logger.debug("Entering method selectReportDatas()");

        sqlBuf = new StringBuffer(1024);
        try {
            sqlBuf.append("SELECT ReportId, DataSeqNbr, DataChunk");
            sqlBuf.append("  FROM ReportData");
            sqlBuf.append(" WHERE ReportId = ");
            sqlBuf.append(UtilString.toSQL(bean.getReportId()));
            sqlBuf.append(" ORDER BY DataSeqNbr");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportData SELECT SQL: " + "\n" +
                    sqlBuf.toString() + "\n");
            }

            dba.setStmtString(sqlBuf.toString());
            rs = dba.doSelect();

            ArrayList ebList = new ArrayList();
            rdb = null;

            while (rs.next()) {
                rdb =
                    new ReportDataBean(ResultSetUtil.getInteger(rs.getObject(1)), // ReportId
                ResultSetUtil.getInteger(rs.getObject(2)), // DataSeqNbr
                rs.getString(3)); // DataChunk
                rdb.resetEBChangeStat();
                ebList.add(rdb);
            }

            logger.debug("Method selectReportDatas() completed successfully");
            return ebList;
        } catch (Exception e) {
            logger.error("Errors occured obtaining " +
                "ReportDataBeans: " + e.getMessage());
            logger.error("SQL Stmt: " + "\n" + sqlBuf.toString());
            throw e;
        } finally {
            dba.closeResultSet(rs);
        }
    } // end selectReportDatas

    /**
     * Insert a new row into the database.
     * @param dba The database connection.
     * @param bean The data that will be inserted.
     * @throws Exception.
     */
    public void insertReportData(DBAction dba, ReportDataBean bean)
        throws Exception {

        StringBuffer buf = new StringBuffer(1024);

        logger.debug("Entering method insertReportData()");

        try {
            // Insert new table data.
            buf.append("INSERT INTO  ReportData (");
            buf.append(
                "  ReportId, DataSeqNbr, DataChunk ) VALUES (");
            buf.append(UtilString.toSQL(bean.getReportId()));
            buf.append(",");
            buf.append(UtilString.toSQL(bean.getDataSeqNbr()));
            buf.append(",");
            buf.append(UtilString.toSQL(bean.getDataChunk()));
            buf.append(")");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportData INSERT SQL: " + "\n" +
                    buf.toString() + "\n");
            }

            dba.setStmtString(buf.toString());
            dba.doInsert();

            logger.debug("Method insertReportData() completed successfully");
        } catch (Exception e) {
            logger.error("Errors occured inserting into ReportData: " +
                e.getMessage());
            logger.error("SQL Stmt: " + "\n" + buf.toString());
            throw e;
        }
    } // end insertReportData


    /**
     * Update the ReportData table with the specified bean data.
     * @param dba The DBAction.
     * @param bean The bean containing data.
     * @return Count number of SQL rows affected.
     * @throws Exception.
     */
    public int updateReportData(DBAction dba, ReportDataBean bean)
        throws Exception {

        StringBuffer sqlBuf;
        int cntRowsAffected = 0;

        logger.debug("Entering method updateReportData()");
        sqlBuf = new StringBuffer(1024);

        try {
            sqlBuf.append("UPDATE ReportData ");
            sqlBuf.append("SET DataChunk = ");
            sqlBuf.append(UtilString.toSQL(bean.getDataChunk()));

            sqlBuf.append(" WHERE ReportId = ");
            sqlBuf.append(UtilString.toSQL(bean.getReportId()));
            sqlBuf.append("   AND DataSeqNbr = ");
            sqlBuf.append(UtilString.toSQL(bean.getDataSeqNbr()));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportData UPDATE SQL: " + "\n" +
                    sqlBuf.toString() + "\n");
            }

            dba.setStmtString(sqlBuf.toString());
            cntRowsAffected = dba.doUpdate();

            logger.debug("Method updateReportData() completed successfully");
        } catch (Exception e) {
            logger.error("Errors occured updating ReportData: " +
                e.getMessage());
            logger.error("SQL Stmt: " + "\n" + sqlBuf.toString());
            throw e;
        }
        return cntRowsAffected;
    }

    /**
     * Delete a row from the ReportData table by PK.
     * @param dba The DBAction.
     * @param bean The bean containing data.
     * @return Count number of SQL rows affected.
     * @throws Exception.
     */
    public int deleteReportData(DBAction dba, ReportDataBean bean)
        throws Exception {

        StringBuffer sqlBuf;
        int cntRowsAffected = 0;

        logger.debug("Entering method deleteReportData()");
        sqlBuf = new StringBuffer(1024);

        try {
            sqlBuf.append("DELETE FROM ReportData ");
            sqlBuf.append(" WHERE ReportId = ");
            sqlBuf.append(UtilString.toSQL(bean.getReportId()));
            sqlBuf.append("   AND DataSeqNbr = ");
            sqlBuf.append(UtilString.toSQL(bean.getDataSeqNbr()));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportData DELETE SQL: " + "\n" +
                    sqlBuf.toString() + "\n");
            }

            dba.setStmtString(sqlBuf.toString());
            cntRowsAffected = dba.doUpdate();

            logger.debug("Method deleteReportData() completed successfully");
        } catch (Exception e) {
            logger.error("Errors occured deleting from ReportData: " +
                e.getMessage());
            logger.error("SQL Stmt: " + "\n" + sqlBuf.toString());
            throw e;
        }
        return cntRowsAffected;
    }
    
    
}
