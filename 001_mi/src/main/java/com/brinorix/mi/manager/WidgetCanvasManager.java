/*
 * Loads, inserts, updates and deletes rows of the WidgetCanvas table, each identified by
 * CanvasUUID and carrying an entity id and type, a reference id, a width and a height. Each method
 * builds its statement as text, sets it on the caller's DBAction and runs it. Lookups turn each
 * row into a WidgetCanvasBean and reset its change status after loading. A read by CanvasUUID
 * returns one bean or a list, and a read by EntityId and EntityType returns a map keyed by
 * CanvasUUID. Errors are logged with the statement text and rethrown.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.WidgetCanvasBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WidgetCanvasManager {

	private final static String revisionTag = "$Id: WidgetCanvasManager.java,v 1.2 2013/10/13 23:58:49 rroe Exp $";
	static Logger log = Logger.getLogger(WidgetCanvasManager.class.getName());
	
	/**
	  * Retrieve the WidgetCanvasBean for the WidgetCanvasBean specified
	  * @return WidgetCanvasBean
	  */
	public WidgetCanvasBean selectWidgetCanvas(DBAction dba, WidgetCanvasBean widgetCanvasBean) throws Exception {
		
		// Only the canvas UUID of the passed bean is used as the key; its other fields are
		// ignored.
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		WidgetCanvasBean widgetCanvasBean2 = null;
		
		log.debug("Entering method selectWidgetCanvas()");
		
		try {
			/* prepare header sql */
			sql.append("SELECT CanvasUUID, EntityId, EntityType, ReferenceID,\n");
			sql.append("   Width, Height\n");
			sql.append("FROM WidgetCanvas\n");
			sql.append("WHERE CanvasUUID = ");
			sql.append(UtilString.toSQL(widgetCanvasBean.getCanvasUUID()));

			/* Output the SQL Statement if approriate */		
			if(log.isDebugEnabled()){
				log.debug("WidgetCanvas SELECT SQL: \n" + sql.toString() + "\n");
			}	

			/* Perform the select */
			dba.setStmtString(sql.toString());
			rs = dba.doSelect();
			
			// Only the first row is read. When no canvas has that UUID, the method returns null
			// rather than throwing.
			if (rs.next()) {
				// Column positions 1 to 6 follow the SELECT list: UUID, entity id, entity type,
				// reference id, width, height. If the SELECT is reordered, these reads must be
				// reordered to match.
				widgetCanvasBean2 = new WidgetCanvasBean(rs.getString(1),
		 							ResultSetUtil.getInteger(rs.getObject(2)),
		 							rs.getString(3),
		 							ResultSetUtil.getInteger(rs.getObject(4)),
		 							ResultSetUtil.getInteger(rs.getObject(5)),
		 							ResultSetUtil.getInteger(rs.getObject(6))
		 							);
			 	
			 	/* Reset the change status of the editable bean */
				widgetCanvasBean2.resetEBChangeStat();
			}
			
			log.debug("Method selectWidgetCanvas() completed successfully");
			
		} catch (Exception e) {
			
			log.error("Errors occured obtaining WidgetCanvasBean: " + e.getMessage());
			log.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			// Closes the result set on both the success and the exception paths.
			dba.closeResultSet(rs);
		}
		
		return widgetCanvasBean2;

	}
	
	/**
	 * Runs the same CanvasUUID lookup as selectWidgetCanvas but keeps every matching row. The list
	 * is created only after the select succeeds, and any earlier failure is rethrown, so callers
	 * get an empty list for no match and never receive null.
	 */
	public List<WidgetCanvasBean> selectWidgetCanvass(DBAction dba, WidgetCanvasBean widgetCanvasBean) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		List<WidgetCanvasBean> widgetCanvassBean = null;
		WidgetCanvasBean widgetCanvasBean2 = null;
		
		log.debug("Entering method selectWidgetCanvass()");
		
		try {
			/* prepare header sql */
			sql.append("SELECT CanvasUUID, EntityId, EntityType, ReferenceID,\n");
			sql.append("   Width, Height\n");
			sql.append("FROM WidgetCanvas\n");
			sql.append("WHERE CanvasUUID = ");
			sql.append(UtilString.toSQL(widgetCanvasBean.getCanvasUUID()));

			/* Output the SQL Statement if approriate */		
			if(log.isDebugEnabled()){
				log.debug("WidgetCanvas SELECT SQL: \n" + sql.toString() + "\n");
			}	

			/* Perform the select */
			dba.setStmtString(sql.toString());
			rs = dba.doSelect();
			widgetCanvassBean = new ArrayList<WidgetCanvasBean>();
			
			widgetCanvasBean2 = null;
			// Rows are added in the order the result set yields them; the query has no ORDER BY,
			// so that order is left to the database.
			while (rs.next()) {
				widgetCanvasBean2 = new WidgetCanvasBean(rs.getString(1),
		 							ResultSetUtil.getInteger(rs.getObject(2)),
		 							rs.getString(3),
		 							ResultSetUtil.getInteger(rs.getObject(4)),
		 							ResultSetUtil.getInteger(rs.getObject(5)),
		 							ResultSetUtil.getInteger(rs.getObject(6))
		 							);
			 	
			 	/* Reset the change status of the editable bean */
				widgetCanvasBean2.resetEBChangeStat();
				widgetCanvassBean.add(widgetCanvasBean2);
			}
			
			log.debug("Method selectWidgetCanvass() completed successfully");
			log.debug(widgetCanvassBean.size() + " rows returned");
			
		} catch (Exception e) {
			
			log.error("Errors occured obtaining WidgetCanvasBeans: " + e.getMessage());
			log.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
		
		return widgetCanvassBean;

	}
	
	/**
	  * Insert a WidgetCanvasBean into the database
	  * @param widgetCanvasBean
	  */
	public void insertWidgetCanvas(DBAction dba, WidgetCanvasBean widgetCanvasBean) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		
		log.debug("Entering method insertWidgetCanvas()");
		
		try {
			/* prepare header sql */
			sql.append("INSERT INTO WidgetCanvas (");
			sql.append("   CanvasUUID, EntityId, EntityType, ReferenceID,\n");
			// The six values are appended in this column order. CanvasUUID comes from the caller's
			// bean and is not generated here.
			sql.append("   Width, Height ) VALUES (\n");
			sql.append(UtilString.toSQL(widgetCanvasBean.getCanvasUUID()));
			sql.append(",");
			sql.append(UtilString.toSQL(widgetCanvasBean.getEntityId()));
			sql.append(",");
			sql.append(UtilString.toSQL(widgetCanvasBean.getEntityType()));
			sql.append(",");
			sql.append(UtilString.toSQL(widgetCanvasBean.getReferenceID()));
			sql.append(",");
			sql.append(UtilString.toSQL(widgetCanvasBean.getWidth()));
			sql.append(",");
			sql.append(UtilString.toSQL(widgetCanvasBean.getHeight()));
			sql.append(")");

			/* Output the SQL Statement if approriate */		
			if(log.isDebugEnabled()){
				log.debug("WidgetCanvas INSERT SQL: \n" + sql.toString() + "\n");
			}	

			/* Perform the insert */
			dba.setStmtString(sql.toString());
			dba.doInsert();
			log.debug("Method insertWidgetCanvas() completed successfully");
			
		} catch (Exception e) {
			log.error("Errors occured inserting into WidgetCanvas: " + e.getMessage());
			log.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} 
	}
	
	/**
	  * Update the WidgetCanvasBean in the database
	  * @param widgetCanvasBean
	  * @return the number of rows updated
	  */
	public int updateWidgetCanvas(DBAction dba, WidgetCanvasBean widgetCanvasBean) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		int rows;
		
		log.debug("Entering method updateWidgetCanvas()");
		
		try {
			/* prepare header sql */
			sql.append("UPDATE WidgetCanvas \n");
			// Every non-key column is overwritten from the bean, including ones the caller did not
			// change, so the bean has to hold the full intended row before this update runs.
			sql.append("SET EntityId = ");
			sql.append(UtilString.toSQL(widgetCanvasBean.getEntityId()));
			sql.append(", EntityType = ");
			sql.append(UtilString.toSQL(widgetCanvasBean.getEntityType()));
			sql.append(", ReferenceID = ");
			sql.append(UtilString.toSQL(widgetCanvasBean.getReferenceID()));
			sql.append(", Width = ");
			sql.append(UtilString.toSQL(widgetCanvasBean.getWidth()));
			sql.append(", Height = ");
			sql.append(UtilString.toSQL(widgetCanvasBean.getHeight()));
			sql.append("\n");
			// CanvasUUID serves only as the key and is never changed here; a return of zero rows
			// means no canvas has that UUID.
			sql.append("WHERE CanvasUUID = ");
			sql.append(UtilString.toSQL(widgetCanvasBean.getCanvasUUID()));

			
			/* Output the SQL Statement if approriate */		
			if(log.isDebugEnabled()){
				log.debug("WidgetCanvas UPDATE SQL: \n" + sql.toString() + "\n");
			}	

			/* Perform the update */
			dba.setStmtString(sql.toString());
			rows = dba.doUpdate();
			log.debug("Method updateWidgetCanvas() completed successfully");
			log.debug(rows + " rows updated");
			
		} catch (Exception e) {
			log.error("Errors occured updating WidgetCanvas: " + e.getMessage());
			log.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		
		return rows;
	}
	
	/**
	  * Delete the WidgetCanvasBean from the database
	  * @param widgetCanvasBean
	  * @return the number of rows deleted
	  */
	public int deleteWidgetCanvas(DBAction dba, WidgetCanvasBean widgetCanvasBean) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		int rows;
		
		log.debug("Entering method deleteWidgetCanvas()");
		
		try {
			/* prepare  sql */
			sql.append("DELETE FROM WidgetCanvas\n");
			sql.append("WHERE CanvasUUID = ");
			// Only rows whose CanvasUUID matches are removed; doUpdate's result is the count of
			// deleted rows, zero when none matched.
			sql.append(UtilString.toSQL(widgetCanvasBean.getCanvasUUID()));

			
			/* Output the SQL Statement if approriate */		
			if(log.isDebugEnabled()){
				log.debug("WidgetCanvas DELETE SQL: \n" + sql.toString() + "\n");
			}	

			/* Perform the delete */
			dba.setStmtString(sql.toString());
			rows = dba.doUpdate();
			log.debug("Method deleteWidgetCanvas() completed successfully");
			log.debug(rows + " rows deleted");
			
		} catch (Exception e) {
			log.error("Errors occured deleting from WidgetCanvas: " + e.getMessage());
			log.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		
		return rows;
	}
	
	/**
	  * Retrieve the widgetCanvasBeans for the given EntityId and EntityType
	  * @return map of WidgetCanvasBeans keyed by CanvasUUID
	  */
	public Map<String, WidgetCanvasBean> selectCanvas(DBAction dba, Integer dashId, String userId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;
		Map<String, WidgetCanvasBean> widgetCanvassBean = null;
		WidgetCanvasBean widgetCanvasBean2 = null;
		
		log.debug("Entering method selectWidgetCanvass()");
		
		try {
			/* prepare header sql */
			sql.append("SELECT CanvasUUID, EntityId, EntityType, ReferenceID,\n");
			sql.append("   Width, Height\n");
			sql.append("FROM WidgetCanvas\n");
			sql.append("WHERE EntityId = ");
			sql.append(UtilString.toSQL(dashId));
			sql.append("\nAND EntityType = ");
			sql.append(UtilString.toSQL(userId));

			/* Output the SQL Statement if approriate */		
			if(log.isDebugEnabled()){
				log.debug("WidgetCanvas SELECT SQL: \n" + sql.toString() + "\n");
			}	

			/* Perform the select */
			dba.setStmtString(sql.toString());
			rs = dba.doSelect();
			// A HashMap keyed by CanvasUUID, so iteration order is not defined.
			widgetCanvassBean = new HashMap<String,WidgetCanvasBean>();
			
			widgetCanvasBean2 = null;
			while (rs.next()) {
				widgetCanvasBean2 = new WidgetCanvasBean(rs.getString(1),
		 							ResultSetUtil.getInteger(rs.getObject(2)),
		 							rs.getString(3),
		 							ResultSetUtil.getInteger(rs.getObject(4)),
		 							ResultSetUtil.getInteger(rs.getObject(5)),
		 							ResultSetUtil.getInteger(rs.getObject(6))
		 							);
			 	
			 	/* Reset the change status of the editable bean */
				widgetCanvasBean2.resetEBChangeStat();
				// put replaces an earlier entry with the same CanvasUUID, so if two rows share a
				// UUID, only the last one read is kept. The logged count is therefore the number
				// of distinct UUIDs, not the number of rows.
				widgetCanvassBean.put(widgetCanvasBean2.getCanvasUUID(), widgetCanvasBean2);
			}
			
			log.debug("Method selectWidgetCanvass() completed successfully");
			log.debug(widgetCanvassBean.size() + " rows returned");
			
		} catch (Exception e) {
			log.error("Errors occured obtaining WidgetCanvasBeans: " + e.getMessage());
			log.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
		
		return widgetCanvassBean;

	}
}
