/*
 * Reads and writes rows of the ReportImageMapZone table, mapping each row to a
 * ReportImageMapZoneBean of ten columns. Every method takes a caller-supplied DBAction and builds
 * its SQL text in a StringBuffer. It then either runs the text through setStmtString followed by
 * doSelect or doUpdate, or prepares it and binds the string columns. Integer columns are written
 * into the text through UtilString.toSQL, while string columns go through placeholders. On any
 * failure each method logs the message and the SQL built so far, then rethrows the same exception.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportImageMapZoneBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class ReportImageMapZoneManager {
	private static final String cvsId = "$Id: ReportImageMapZoneManager.java,v 1.2 2008/08/08 01:03:07 devuser Exp $";
	/**
	 * Shared by all methods; the full SQL is only formatted into a debug message when debug
	 * logging is enabled.
	 */
	static Category logger = Category.getInstance(ReportImageMapZoneManager.class.getName()); 
	
	/**
	 * Looks up one zone by the ZoneId of the given bean; only that key is read from zonebean.
	 * Returns null when no row matches, and if several rows share the id only the first one read
	 * is returned.
	 */
	public ReportImageMapZoneBean selectReportImageMapZone(DBAction ldb, ReportImageMapZoneBean zonebean) throws Exception {
		StringBuffer ssb = new StringBuffer(1024);
		ReportImageMapZoneBean bean = null;
		ResultSet rs = null;
		
		logger.debug("Entering method selectReportImageMapZone()");
		
		try {
			ssb.append("SELECT ZoneId, MapId, ZoneRefTypeCode, ZoneRefCode,\n");
			ssb.append("   ZoneType, ZoneDrillCode, ZoneDrillToMap, ZoneColourCode, VectorElementId,\n") ;
			ssb.append("   VectorElementType\n");
			ssb.append("FROM ReportImageMapZone\n");
			ssb.append("WHERE ZoneId = ");
            ssb.append(UtilString.toSQL(zonebean.getZoneId()));
			
			if (logger.isDebugEnabled()){
				logger.debug("ReportImageMapZone SELECT SQL: \n" + ssb.toString() + "\n");
			}
			
			ldb.setStmtString(ssb.toString());
			rs = ldb.doSelect();
			
			if (rs.next()) {
				// Column positions 1 to 10 follow the SELECT list order. Columns 1, 2, 7 and 9
				// (ZoneId, MapId, ZoneDrillToMap, VectorElementId) are read as objects and
				// converted with ResultSetUtil.getInteger, and the rest are read as strings, so
				// reordering the SELECT list means changing these indexes too.
				bean = new ReportImageMapZoneBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
		            ResultSetUtil.getInteger(rs.getObject(2)),
		            rs.getString(3),
		            rs.getString(4),
		            rs.getString(5),
		            rs.getString(6),
                    ResultSetUtil.getInteger(rs.getObject(7)),
                    rs.getString(8),
                    ResultSetUtil.getInteger(rs.getObject(9)),
                    rs.getString(10)
				);
				// Runs on every bean built from a row, in this method and in
				// selectReportImageMapZones, before the bean leaves the manager.
				bean.resetEBChangeStat();
			}
			logger.debug("Method selectReportImageMapZone() completed successfully"); 
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportImageMapZoneBean: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + ssb.toString());
			throw ex;
		} finally {
			// Runs on both success and failure; rs is still null here if doSelect threw before
			// returning a result set.
			ldb.closeResultSet(rs);
		}
		
		return bean;
	}

    /**
     * Returns every zone for one map as a new list ordered by ZoneId; a map with no zones gives an
     * empty list rather than null.
     */
    public ArrayList<ReportImageMapZoneBean>  selectReportImageMapZones(DBAction ldb, Integer mapId) throws Exception {
        StringBuffer ssb = new StringBuffer(1024);
        ResultSet rs = null;
        
        logger.debug("Entering method selectReportImageMapZones()");
        
        try {
            ssb.append("SELECT ZoneId, MapId, ZoneRefTypeCode, ZoneRefCode,\n");
            ssb.append("   ZoneType, ZoneDrillCode, ZoneDrillToMap, ZoneColourCode, VectorElementId,\n") ;
            ssb.append("   VectorElementType\n");
            ssb.append("FROM ReportImageMapZone\n");
            ssb.append("WHERE MapId = ");
            ssb.append(UtilString.toSQL(mapId));
            ssb.append(" ORDER BY ZoneId ");
            
            if (logger.isDebugEnabled()){
                logger.debug("ReportImageMapZone SELECT SQL: \n" + ssb.toString() + "\n");
            }
            
            ldb.setStmtString(ssb.toString());
            rs = ldb.doSelect();
            
            ArrayList<ReportImageMapZoneBean> beans = new ArrayList<ReportImageMapZoneBean>();
            ReportImageMapZoneBean bean = null;
            while (rs.next()) {
                bean = new ReportImageMapZoneBean(
                    ResultSetUtil.getInteger(rs.getObject(1)),
                    ResultSetUtil.getInteger(rs.getObject(2)),
                    rs.getString(3),
                    rs.getString(4),
                    rs.getString(5),
                    rs.getString(6),
                    ResultSetUtil.getInteger(rs.getObject(7)),
                    rs.getString(8),
                    ResultSetUtil.getInteger(rs.getObject(9)),
                    rs.getString(10)
                );
                bean.resetEBChangeStat();
                beans.add(bean);
            }
            logger.debug("Method selectReportImageMapZones() completed successfully"); 
            logger.debug(beans.size() + " rows returned");
            return beans;
        } catch (Exception ex) {
            logger.error("Errors occured obtaining ReportImageMapZoneBeans: " + ex.getMessage());
            logger.error("SQL Stmt: \n" + ssb.toString());
            throw ex;
        } finally {
            ldb.closeResultSet(rs);
        }
    }

	/**
	 * Inserts one zone row. ZoneId, MapId, ZoneDrillToMap and VectorElementId are written into the
	 * SQL text, while the six string columns are bound as parameters; ZoneId comes from the bean
	 * and is not generated here.
	 */
	public void insertReportImageMapZone(DBAction ldb, ReportImageMapZoneBean bean) throws Exception {
		StringBuffer ssb = new StringBuffer(1024);
		
		logger.debug("Entering method insertReportImageMapZone()");
		
		try {
			
			ssb.append("INSERT INTO ReportImageMapZone (");
			ssb.append("   ZoneId, MapId, ZoneRefTypeCode, ZoneRefCode,\n");
			ssb.append("   ZoneType, ZoneDrillCode, ZoneDrillToMap, ZoneColourCode, VectorElementId,\n") ;
			ssb.append("   VectorElementType ) VALUES (\n");
			ssb.append(UtilString.toSQL(bean.getZoneId()));
			ssb.append(",");
			ssb.append(UtilString.toSQL(bean.getMapId()));
			ssb.append(",");
			// Placeholder numbering skips the inlined integer columns. ZoneRefTypeCode,
			// ZoneRefCode, ZoneType and ZoneDrillCode take parameters 1 to 4, ZoneColourCode (the
			// eighth column) takes 5 and VectorElementType (the tenth column) takes 6, matching
			// the setString calls below.
			ssb.append("?");
			ssb.append(",");
			ssb.append("?");
			ssb.append(",");
			ssb.append("?");
			ssb.append(",");
			ssb.append("?");
			ssb.append(",");
			ssb.append(UtilString.toSQL(bean.getZoneDrillToMap()));
			ssb.append(",");
			ssb.append("?");
            ssb.append(",");
            ssb.append(UtilString.toSQL(bean.getVectorElementId()));
            ssb.append(",");
            ssb.append("?");
			ssb.append(")");
			
			if (logger.isDebugEnabled()){
				logger.debug("ReportImageMapZone INSERT SQL: \n" + ssb.toString() + "\n");
			}
			
			// The statement is used for a single executeUpdate, and the parameter indexes here
			// must stay in step with the placeholder order above.
			PreparedStatement ps = ldb.prepareStatement(ssb.toString());
			ps.setString(1, bean.getZoneRefTypeCode());
			ps.setString(2, bean.getZoneRefCode());
			ps.setString(3, bean.getZoneType());
			ps.setString(4, bean.getZoneDrillCode());
			ps.setString(5, bean.getZoneColourCode());
			ps.setString(6, bean.getVectorElementType());
			ps.executeUpdate();
			
			logger.debug("Method insertReportImageMapZone() completed successfully"); 
		} catch (Exception ex) {
			logger.error("Errors occured inserting into ReportImageMapZone: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + ssb.toString());
			throw ex;
		}
	}
	
	/**
	 * Rewrites the eight non-key columns of the zone matched by both ZoneId and MapId, and returns
	 * the update count; 0 means no zone with that id exists in that map.
	 */
	public int updateReportImageMapZone(DBAction ldb, ReportImageMapZoneBean bean) throws Exception {
		StringBuffer ssb = new StringBuffer(1024);
		int iRowsUpdated = 0;
		
		logger.debug("Entering method updateReportImageMapZone()");
		
		try {
			ssb.append("UPDATE ReportImageMapZone \n");
			ssb.append("SET ZoneRefTypeCode = ");
			ssb.append("?");
			ssb.append(", ZoneRefCode = ");
			ssb.append("?");
			ssb.append(", ZoneType = ");
			ssb.append("?");
            ssb.append(", ZoneDrillCode = ");
			ssb.append("?");
			ssb.append(", ZoneDrillToMap = ");
			ssb.append(UtilString.toSQL(bean.getZoneDrillToMap()));
			ssb.append(", ZoneColourCode = ");
			ssb.append("?");
            ssb.append(", VectorElementId = ");
            ssb.append(UtilString.toSQL(bean.getVectorElementId()));
            ssb.append(", VectorElementType = ");
            ssb.append("?");
            
			ssb.append("\n");
			ssb.append("WHERE ZoneId = ");
			// Both keys are required in the WHERE clause, so a bean whose MapId differs from the
			// stored row updates nothing.
			ssb.append(UtilString.toSQL(bean.getZoneId()));
			ssb.append(" AND MapId = ");
			ssb.append(UtilString.toSQL(bean.getMapId()));
			
			if (logger.isDebugEnabled()){
				logger.debug("ReportImageMapZone UPDATE SQL: \n" + ssb.toString() + "\n");
			}
			
			PreparedStatement ps = ldb.prepareStatement(ssb.toString());
			// Parameters 1 to 6 follow the order of the question marks in the SET clause: ref
			// type, ref code, zone type, drill code, colour code, vector element type.
			ps.setString(1, bean.getZoneRefTypeCode());
			ps.setString(2, bean.getZoneRefCode());
			ps.setString(3, bean.getZoneType());
			ps.setString(4, bean.getZoneDrillCode());
			ps.setString(5, bean.getZoneColourCode());
			ps.setString(6, bean.getVectorElementType());
			iRowsUpdated = ps.executeUpdate();
			
			logger.debug("Method updateReportImageMapZone() completed successfully"); 
			logger.debug(iRowsUpdated + " rows updated"); 
			
		} catch (Exception ex) {
			logger.error("Errors occured updating ReportImageMapZone: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + ssb.toString());
			throw ex;
		}
		
		return iRowsUpdated;
	}
	
	/**
	 * Deletes all zones belonging to one map, not a single zone, and returns how many rows were
	 * removed; the result is 0 when the map has no zones.
	 */
	public int deleteReportImageMapZone(DBAction ldb, Integer mapId) throws Exception {
		StringBuffer ssb = new StringBuffer(1024);
		int iRowsDeleted = 0;
		
		logger.debug("Entering method deleteReportImageMapZone()");
		
		try {
			ssb.append("DELETE FROM ReportImageMapZone\n");
			ssb.append("WHERE MapId = ");
			ssb.append(UtilString.toSQL(mapId));
			
			if (logger.isDebugEnabled()){
				logger.debug("ReportImageMapZone DELETE SQL: \n" + ssb.toString() + "\n");
			}
			
			ldb.setStmtString(ssb.toString());
			iRowsDeleted = ldb.doUpdate();
			
			logger.debug("Method deleteReportImageMapZone() completed successfully"); 
			logger.debug(iRowsDeleted + " rows deleted"); 
		} catch (Exception ex) {
			logger.error("Errors occured deleting from ReportImageMapZone: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + ssb.toString());
			throw ex;
		}
		
		return iRowsDeleted;
	}
	
}
