/*
 * Manages the ReportInstanceFilter rows that hold one or two filter values for a report instance
 * and a filter id. Filters can be read for a single instance as a list, or for many instances in
 * one query grouped into a map keyed by instance id. Inserts bind the two value strings as
 * parameters and choose between two insert methods by database type and by whether either value is
 * set. Deletes clear one instance, and updateInstanceFilters moves rows from one filter id to
 * another across all instances. Every method runs on the caller's DBAction and rethrows after
 * logging the SQL.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportInstanceFilterBean;
import com.brinorix.pool.DBType;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReportInstanceFilterManager {
    private static final String cvsId = "$Id: ReportInstanceFilterManager.java,v 1.7 2013/12/16 07:07:40 devuser Exp $";
    private static final Logger logger = 
        Logger.getLogger(ReportInstanceFilterManager.class.getName()); 
    
    /**
     * Returns the filters of one instance as a new list, empty when none exist; rows come back in
     * database order since no ORDER BY is used.
     */
    public ArrayList<ReportInstanceFilterBean> selectReportInstanceFilters(DBAction ldb, Integer instanceId) throws Exception {
        StringBuffer ssb = new StringBuffer(1024);
        ReportInstanceFilterBean bean = null;
        ResultSet rs = null;
        
        logger.debug("Entering method selectReportInstanceFilters()");
        
        try {
            ssb.append("SELECT InstanceId, FilterId, ValueDataOne, ValueDataTwo\n");
            ssb.append("FROM ReportInstanceFilter\n");
            ssb.append("WHERE InstanceId = ");
            ssb.append(UtilString.toSQL(instanceId));
            
            logger.debug("ReportInstanceFilter SELECT SQL: \n" + ssb.toString() + "\n");
            
            ldb.setStmtString(ssb.toString());
            rs = ldb.doSelect();
            
            ArrayList<ReportInstanceFilterBean> beans = new ArrayList<ReportInstanceFilterBean>();
            while (rs.next()) {
                // Columns 1 and 2 are read as integers through ResultSetUtil.getInteger and
                // columns 3 and 4 as strings, in SELECT list order.
                bean = new ReportInstanceFilterBean(
                        ResultSetUtil.getInteger(rs.getObject(1)),
                        ResultSetUtil.getInteger(rs.getObject(2)),
                        rs.getString(3),
                        rs.getString(4)
                );
                bean.resetEBChangeStat();
                beans.add(bean);
            }
            logger.debug("Method selectReportInstanceFilters() completed successfully"); 
            logger.debug(beans.size() + " rows returned");
            return beans;
        } catch (Exception ex) {
            logger.error("Errors occured obtaining ReportInstanceFilterBeans: " + ex.getMessage());
            logger.error("SQL Stmt: \n" + ssb.toString());
            throw ex;
        } finally {
            ldb.closeResultSet(rs);
        }
    }
    
    /**
     * Batch form of the lookup above: one query covers all given instances and returns a map from
     * instance id to filter list. Instances with no filter rows get no key, so callers must treat
     * a missing key as an empty list.
     */
    public Map<Integer, ArrayList<ReportInstanceFilterBean>> selectReportInstanceFilters(DBAction ldb, 
            Collection<ReportInstanceBean> reportInstances) throws Exception {
        StringBuffer ssb = new StringBuffer(1024);
        ResultSet rs = null;
        
        logger.debug("Entering method selectReportInstanceFilters()");
        // A null or empty collection returns an empty map before any SQL is built, which also
        // keeps the statement from ending in an empty IN list.
        if (reportInstances == null || reportInstances.size() == 0) {
            return new HashMap<Integer, ArrayList<ReportInstanceFilterBean>>();
        }
        
        try {
            ssb.append("SELECT InstanceId, FilterId, ValueDataOne, ValueDataTwo\n");
            ssb.append("FROM ReportInstanceFilter\n");
            ssb.append("WHERE InstanceId IN (");
            
            // bFirst puts a separator before every id except the first, so three instances give
            // id, id, id joined by a comma and a space. Duplicate ids in the collection are
            // repeated in the list but still yield one map entry per id.
            boolean bFirst = true;
            for (ReportInstanceBean bean : reportInstances) {
                if (!bFirst) {
                    ssb.append(", ");
                }
                ssb.append(UtilString.toSQL(bean.getReportInstanceId()));
                bFirst = false;
            }
            
            ssb.append(")\n");
            
            logger.debug("ReportInstanceFilter SELECT SQL: \n" + ssb.toString() + "\n");
            
            ldb.setStmtString(ssb.toString());
            rs = ldb.doSelect();
            
            Map<Integer, ArrayList<ReportInstanceFilterBean>> filters = 
                new HashMap<Integer, ArrayList<ReportInstanceFilterBean>>();
            ReportInstanceFilterBean bean = null;
            ArrayList<ReportInstanceFilterBean> beanList = null;
            while (rs.next()) {
                bean = new ReportInstanceFilterBean(
                        ResultSetUtil.getInteger(rs.getObject(1)),
                        ResultSetUtil.getInteger(rs.getObject(2)),
                        rs.getString(3),
                        rs.getString(4)
                );
                bean.resetEBChangeStat();
                // Rows are grouped by the InstanceId read from the row, not by the input beans.
                // The first row for an id creates its list, and later rows append to it in result
                // set order.
                beanList = filters.get(bean.getInstanceId());
                if (beanList == null) {
                    beanList = new ArrayList<ReportInstanceFilterBean>();
                    filters.put(bean.getInstanceId(), beanList);
                }
                beanList.add(bean);
            }
            logger.debug("Method selectReportInstanceFilters() completed successfully"); 
            return filters;
        } catch (Exception ex) {
            logger.error("Errors occured obtaining ReportInstanceFilterBeans: " + ex.getMessage());
            logger.error("SQL Stmt: \n" + ssb.toString());
            throw ex;
        } finally {
            // Runs whenever the try block was entered, on success or failure; the early return for
            // empty input happens before the try, so no close is attempted there.
            ldb.closeResultSet(rs);
        }
    }
    
    /**
     * On Oracle, when at least one value is non-null, the whole insert is handed to
     * insertReportInstanceFilterPS and this method returns at once, without logging its own entry.
     * In every other case the insert runs below.
     */
    public void insertReportInstanceFilter(DBAction ldb, ReportInstanceFilterBean bean) throws Exception {
        if (ldb.getDbType() == DBType.ORACLE && 
               (bean.getValueDataOne() != null || bean.getValueDataTwo() != null)) {
            insertReportInstanceFilterPS(ldb, bean);
            return;
        }
        StringBuffer ssb = new StringBuffer(1024);
        
        logger.debug("Entering method insertReportInstanceFilter()");
        try {
            ssb.append("INSERT INTO ReportInstanceFilter (");
            ssb.append("   InstanceId, FilterId, ValueDataOne, ValueDataTwo ) VALUES (\n");
            // InstanceId and FilterId are inlined, while ValueDataOne and ValueDataTwo are
            // parameters 1 and 2 and are passed to setString as they are, including when null.
            ssb.append(UtilString.toSQL(bean.getInstanceId()));
            ssb.append(",");
            ssb.append(UtilString.toSQL(bean.getFilterId()));
            ssb.append(",");
            ssb.append("?");
            ssb.append(",");
            ssb.append("?");
            ssb.append(")");
            
            if (logger.isDebugEnabled()){
                logger.debug("ReportInstanceFilter INSERT SQL: \n" + ssb.toString() + "\n");
            }
            
            PreparedStatement ps = ldb.prepareStatement(ssb.toString());
            ps.setString(1, bean.getValueDataOne());
            ps.setString(2, bean.getValueDataTwo());
            ps.executeUpdate();
            
            logger.debug("Method insertReportInstanceFilter() completed successfully"); 
        } catch (Exception ex) {
            logger.error("Errors occured inserting into ReportInstanceFilter: " + ex.getMessage());
            logger.error("SQL Stmt: \n" + ssb.toString());
            throw ex;
        }
    }
    
    /*
     * Inserts the filter values through a prepared statement; used for Oracle
     * when either value is present
     */
    public void insertReportInstanceFilterPS(DBAction ldb, ReportInstanceFilterBean bean) throws Exception {
        // Builds the same column list and placeholder layout as insertReportInstanceFilter: the
        // ids are inlined and the two values are bound as parameters 1 and 2.
        StringBuffer ssb = new StringBuffer(1024);
        
        logger.debug("Entering method insertReportInstanceFilterPS()");
        
        try {
            ssb.append("INSERT INTO ReportInstanceFilter (");
            ssb.append("   InstanceId, FilterId, ValueDataOne, ValueDataTwo ) VALUES (\n");
            ssb.append(UtilString.toSQL(bean.getInstanceId()));
            ssb.append(",");
            ssb.append(UtilString.toSQL(bean.getFilterId()));
            ssb.append(",");
            ssb.append("?");
            ssb.append(",");
            ssb.append("?");
            ssb.append(")");
            
            if (logger.isDebugEnabled()){
                logger.debug("ReportInstanceFilter INSERT SQL: \n" + ssb.toString() + "\n");
            }
            
            PreparedStatement ps = ldb.prepareStatement(ssb.toString());
            ps.setString(1, bean.getValueDataOne());
            ps.setString(2, bean.getValueDataTwo());
            ps.executeUpdate();
            
            logger.debug("Method insertReportInstanceFilterPS() completed successfully"); 
        } catch (Exception ex) {
            logger.error("Errors occured inserting into ReportInstanceFilter: " + ex.getMessage());
            logger.error("SQL Stmt: \n" + ssb.toString());
            throw ex;

        }
    }
    
    /**
     * Deletes all filter rows of one instance and returns the count, 0 when it had none. Values
     * are never updated in place by this class, so changing an instance's filter values means
     * deleting here and inserting again.
     */
    public int deleteReportInstanceFilters(DBAction ldb, Integer instanceId) throws Exception {
        StringBuffer ssb = new StringBuffer(1024);
        
        logger.debug("Entering method deleteReportInstanceFilters()");
        
        try {
            ssb.append("DELETE FROM ReportInstanceFilter\n");
            ssb.append("WHERE InstanceId = ");
            ssb.append(UtilString.toSQL(instanceId));
            
            logger.debug("ReportInstance DELETE SQL: \n" + ssb.toString() + "\n");
            
            ldb.setStmtString(ssb.toString());
            int iRowsUpdated = ldb.doUpdate();
            
            logger.debug("Method deleteReportInstanceFilters() completed successfully"); 
            return iRowsUpdated;
            
        } catch (Exception ex) {
            logger.error("Errors occured deleting from ReportInstance: " + ex.getMessage());
            logger.error("SQL Stmt: \n" + ssb.toString());
            throw ex;
        }
    }
    
    /**
     * Moves every row whose FilterId equals currentFilterId to newFilterId, across all instances,
     * and returns the number of rows affected. With current 12 and new 15, all rows for filter 12
     * become rows for filter 15 and none remain under 12.
     */
    public int updateInstanceFilters(DBAction ldb, Integer currentFilterId, Integer newFilterId) throws Exception {
        StringBuffer ssb = new StringBuffer(1024);
        
        logger.debug("Entering method updateInstanceFilters()");
        
        try {
            //point the instance filters at the new filter id
            ssb.append("UPDATE ReportInstanceFilter\n");
            ssb.append("SET FilterId = ").append(UtilString.toSQL(newFilterId)).append("\n");
            ssb.append("WHERE FilterId = ").append(UtilString.toSQL(currentFilterId)).append("\n");
            
            logger.debug("ReportInstance DELETE SQL: \n" + ssb.toString() + "\n");
            
            ldb.setStmtString(ssb.toString());
            // The count comes from doUpdate; 0 means no instance used currentFilterId.
            int iRowsUpdated = ldb.doUpdate();
            
            logger.debug("Method updateInstanceFilters() completed successfully"); 
            logger.debug(iRowsUpdated + " rows updated"); 
            
            return iRowsUpdated;
            
        } catch (Exception ex) {
            logger.error("Errors occured deleting from ReportInstance: " + ex.getMessage());
            logger.error("SQL Stmt: \n" + ssb.toString());
            throw ex;
        }
    }
}
