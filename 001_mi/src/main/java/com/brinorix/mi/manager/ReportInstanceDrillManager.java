/*
 * Loads, inserts and deletes the ReportInstanceDrill rows attached to a report instance, mapping
 * each row to a ReportInstanceDrillBean of four integer ids and one string value. Each method
 * builds its SQL in a StringBuffer and runs it on the caller's DBAction. The only bound parameter
 * is DrillValue, while the id columns are written into the text through UtilString.toSQL. Failures
 * are logged with the SQL text and rethrown unchanged.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportInstanceDrillBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ReportInstanceDrillManager {
    private static final String cvsId = "$Id: ReportInstanceDrillManager.java,v 1.1 2012/09/14 05:37:41 devuser Exp $";
    private static final Logger logger = 
        Logger.getLogger(ReportInstanceDrillManager.class.getName()); 
    
    /**
     * Returns all drill rows for one instance in a new list. No ORDER BY is given, so row order is
     * whatever the database returns, and an instance with no rows gives an empty list.
     */
    public ArrayList<ReportInstanceDrillBean> selectReportInstanceDrills(DBAction ldb, Integer instanceId) 
    throws Exception {
        StringBuffer ssb = new StringBuffer(1024);
        ReportInstanceDrillBean bean = null;
        ArrayList<ReportInstanceDrillBean> beans = null;
        ResultSet rs = null;
        
        logger.debug("Entering method selectReportInstanceDrills()");
        
        try {
            ssb.append("SELECT InstanceId, FieldTemplateId, FieldId, DrillToFieldTemplateId, DrillValue\n");
            ssb.append("FROM ReportInstanceDrill\n");
            ssb.append("WHERE InstanceId = ");
            ssb.append(UtilString.toSQL(instanceId));
            
            if (logger.isDebugEnabled()){
                logger.debug("ReportInstanceDrill SELECT SQL: \n" + ssb.toString() + "\n");
            }
            
            ldb.setStmtString(ssb.toString());
            rs = ldb.doSelect();
            
            // The list is created only after the query succeeds, so if doSelect throws, the
            // exception propagates and no list is returned.
            beans = new ArrayList<ReportInstanceDrillBean>();
            while (rs.next()) {
                // Columns 1 to 4 are converted with ResultSetUtil.getInteger and column 5 is read
                // as a string, matching the SELECT list order.
                bean = new ReportInstanceDrillBean(
                        ResultSetUtil.getInteger(rs.getObject(1)),
                        ResultSetUtil.getInteger(rs.getObject(2)),
                        ResultSetUtil.getInteger(rs.getObject(3)),
                        ResultSetUtil.getInteger(rs.getObject(4)),
                        rs.getString(5)
                );
                bean.resetEBChangeStat();
                beans.add(bean);
            }
            logger.debug("Method selectReportInstanceDrills() completed successfully"); 
            logger.debug(beans.size() + " records returned");
        } catch (Exception ex) {
            logger.error("Errors occured obtaining ReportInstanceDrillBeans: " + ex.getMessage());
            logger.error("SQL Stmt: \n" + ssb.toString());
            throw ex;
        } finally {
            // Closes the result set whether or not reading succeeded; rs is still null here if
            // doSelect threw.
            ldb.closeResultSet(rs);
        }
        return beans;
    }
    
    /**
     * Inserts one drill row. InstanceId, FieldTemplateId, FieldId and DrillToFieldTemplateId are
     * inlined, and DrillValue, the fifth column, is the single placeholder, bound as parameter 1.
     */
    public void insertReportInstanceDrill(DBAction ldb, ReportInstanceDrillBean bean) throws Exception {
        StringBuffer ssb = new StringBuffer(1024);
        
        logger.debug("Entering method insertReportInstanceDrill()");
        
        try {
            ssb.append("INSERT INTO ReportInstanceDrill (");
            ssb.append("   InstanceId, FieldTemplateId, FieldId, DrillToFieldTemplateId, DrillValue) VALUES (\n");
            ssb.append(UtilString.toSQL(bean.getInstanceId()));
            ssb.append(",");
            ssb.append(UtilString.toSQL(bean.getFieldTemplateId()));
            ssb.append(",");
            ssb.append(UtilString.toSQL(bean.getFieldId()));
            ssb.append(",");
            ssb.append(UtilString.toSQL(bean.getDrillToFieldTemplateId()));
            ssb.append(",");
            ssb.append("?");
            ssb.append(")");
            
            if (logger.isDebugEnabled()){
                logger.debug("ReportInstanceDrill INSERT SQL: \n" + ssb.toString() + "\n");
            }
            
            PreparedStatement ps = ldb.prepareStatement(ssb.toString());
            ps.setString(1, bean.getDrillValue());
            ps.executeUpdate();
            
            logger.debug("Method insertReportInstanceDrill() completed successfully"); 
        } catch (Exception ex) {
            logger.error("Errors occured inserting into ReportInstanceDrill: " + ex.getMessage());
            logger.error("SQL Stmt: \n" + ssb.toString());
            throw ex;
        }
    }
    
    /**
     * Removes every drill row of the instance at once and returns the number of rows deleted, 0
     * when there were none. The class has no update method, so changing an instance's drills takes
     * this delete followed by fresh inserts.
     */
    public int deleteReportInstanceDrills(DBAction ldb, Integer instanceId) throws Exception {
        StringBuffer ssb = new StringBuffer(1024);
        int iRowsDeleted = 0;
        
        logger.debug("Entering method deleteReportInstanceDrills()");
        
        try {
            ssb.append("DELETE FROM ReportInstanceDrill\n");
            ssb.append("WHERE InstanceId = ");
            ssb.append(UtilString.toSQL(instanceId));
            
            if (logger.isDebugEnabled()){
                logger.debug("ReportInstanceDrill DELETE SQL: \n" + ssb.toString() + "\n");
            }
            
            ldb.setStmtString(ssb.toString());
            iRowsDeleted = ldb.doUpdate();
            
            logger.debug("Method deleteReportInstanceDrills() completed successfully"); 
            logger.debug(iRowsDeleted + " rows deleted"); 
        } catch (Exception ex) {
            logger.error("Errors occured deleting from ReportInstanceDrill: " + ex.getMessage());
            logger.error("SQL Stmt: \n" + ssb.toString());
            throw ex;
        }
        return iRowsDeleted;
    }
    
    
}
