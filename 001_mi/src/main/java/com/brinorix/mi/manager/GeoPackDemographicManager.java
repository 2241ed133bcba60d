/*
 * Reads and writes rows of the GeoPackDemographic table, where each row is keyed by
 * PackDemographicUUID and tied to a pack through PackUUID. Every method takes a DBAction supplied
 * by the caller, builds one SQL string by concatenating bean values passed through
 * UtilString.toSQL, hands that string to setStmtString, and then runs it with doSelect, doInsert
 * or doUpdate. Select methods turn each result row into a GeoPackDemographicBean and close the
 * ResultSet in a finally block. On failure each method logs the message and the full statement,
 * then rethrows the same exception to the caller.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.GeoPackDemographicBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class GeoPackDemographicManager {

	private static final String revisionId = "$Id: GeoPackDemographicManager.java,v 1.3 2014/05/01 05:47:24 devuser Exp $";	
	
	/**
	 * One log4j Category shared by every instance of this class; the SQL text is logged at debug
	 * level only when debug is enabled, but it is always logged on error.
	 */
	static Category logger = Category.getInstance(GeoPackDemographicManager.class.getName());

	
	/**
	 * Returns every demographic row whose PackUUID equals geoPackId, in whatever order the
	 * database returns them, or an empty list when the pack has none.
	 */
	public ArrayList<GeoPackDemographicBean> selectDemographicsForPack(DBAction dba, String geoPackId) throws Exception {
		StringBuffer query = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectDemographicsForPack()");

		try {
			query.append(
				  "SELECT PackDemographicUUID, DemographicDefaultName, DemographicType, PackUUID, AggregationType\n"
					+ "FROM GeoPackDemographic\n"
					+ "WHERE PackUUID = " + UtilString.toSQL(geoPackId));

			if (logger.isDebugEnabled()) {
				logger.debug("GeoPackDemographic SELECT SQL: \n" + query.toString() + "\n");
			}

			// The statement text must be set on the DBAction before doSelect is called, because
			// doSelect takes no SQL of its own.
			dba.setStmtString(query.toString());
			rs = dba.doSelect();

			ArrayList<GeoPackDemographicBean> result = new ArrayList<GeoPackDemographicBean>();
			GeoPackDemographicBean bean = null;

			while (rs.next()) {
				// The five SELECT columns are read by position, so their order in the query must
				// match the constructor's parameter order; the fourth value comes from PackUUID,
				// which insert writes from getGeoPackId.
				bean = new GeoPackDemographicBean(rs.getString(1) ,rs.getString(2) ,rs.getString(3) ,rs.getString(4) ,rs.getString(5)  );
				// Called on each freshly loaded bean before it is added to the result, so beans
				// handed back from a select have had this state reset.
				bean.resetEBChangeStat();
				result.add(bean);
			}

			logger.debug("Method selectDemographicsForPack() completed successfully");
			logger.debug(result.size() + " rows returned");
			return result;

		} catch (Exception e) {
			// The exception is logged with the statement that caused it and rethrown unchanged, so
			// the caller still sees the original failure.
			logger.error("Errors occured obtaining GeoPackDemographicBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + query.toString());
			throw e;
		} finally {
			// Runs whether the select succeeded or threw; rs is still null here if doSelect itself
			// failed.
			dba.closeResultSet(rs);
		}
	}

	
	/**
	 * Looks up one demographic by the bean's PackDemographicUUID and returns a new bean, or null
	 * when no row matches; the passed bean is only read for its key.
	 */
	public GeoPackDemographicBean selectGeoPackDemographic(DBAction dba, GeoPackDemographicBean bean) throws Exception {
		StringBuffer query = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectGeoPackDemographic()");

		try {
			query.append(
				"SELECT PackDemographicUUID, DemographicDefaultName, DemographicType, PackUUID, AggregationType\n"
					+ "FROM GeoPackDemographic\n"
					+ "WHERE PackDemographicUUID = " + UtilString.toSQL(bean.getPackDemographicUUID()));

			if (logger.isDebugEnabled()) {
				logger.debug("GeoPackDemographic SELECT SQL: \n" + query.toString() + "\n");
			}

			dba.setStmtString(query.toString());
			rs = dba.doSelect();

			GeoPackDemographicBean result = null;

			// Uses if rather than while, so if several rows shared the key only the first one
			// returned would be used.
			if (rs.next()) {
				result = new GeoPackDemographicBean(rs.getString(1) ,rs.getString(2) ,rs.getString(3) ,rs.getString(4) ,rs.getString(5)  );
				result.resetEBChangeStat();
			}

			logger.debug("Method selectGeoPackDemographic() completed successfully");
			return result;

		} catch (Exception e) {
			logger.error("Errors occured obtaining GeoPackDemographicBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + query.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
	}

	
	/**
	 * Uses the same PackDemographicUUID filter as selectGeoPackDemographic, but returns every
	 * matching row in an untyped list; no other field of selectBean affects the query.
	 */
	public ArrayList selectGeoPackDemographics(DBAction dba, GeoPackDemographicBean selectBean) throws Exception {
		StringBuffer query = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectGeoPackDemographics()");

		try {
			query.append(
				"SELECT PackDemographicUUID, DemographicDefaultName, DemographicType, PackUUID, AggregationType\n"
					+ "FROM GeoPackDemographic\n"
					+ "WHERE PackDemographicUUID = " + UtilString.toSQL(selectBean.getPackDemographicUUID()));

			if (logger.isDebugEnabled()) {
				logger.debug("GeoPackDemographic SELECT SQL: \n" + query.toString() + "\n");
			}

			dba.setStmtString(query.toString());
			rs = dba.doSelect();

			ArrayList result = new ArrayList();
			GeoPackDemographicBean bean = null;

			while (rs.next()) {
				bean = new GeoPackDemographicBean(rs.getString(1) ,rs.getString(2) ,rs.getString(3) ,rs.getString(4) ,rs.getString(5)  );
				bean.resetEBChangeStat();
				result.add(bean);
			}

			logger.debug("Method selectGeoPackDemographics() completed successfully");
			logger.debug(result.size() + " rows returned");
			return result;

		} catch (Exception e) {
			logger.error("Errors occured obtaining GeoPackDemographicBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + query.toString());
			throw e;

		} finally {
			dba.closeResultSet(rs);
		}
	}

	
	public void insertGeoPackDemographic(DBAction dba, GeoPackDemographicBean bean) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method insertGeoPackDemographic()");

		try {
			// All five columns are written, with PackUUID taken from getGeoPackId; nothing is
			// returned, so a failed insert is only reported through the rethrown exception.
			stmt.append(
			    "INSERT INTO GeoPackDemographic ("
					+ "   PackDemographicUUID, DemographicDefaultName, DemographicType, PackUUID, AggregationType) VALUES (\n" +
				  UtilString.toSQL(bean.getPackDemographicUUID()) + "," +
				  UtilString.toSQL(bean.getDemographicDefaultName()) + "," +
				  UtilString.toSQL(bean.getDemographicType()) + "," +
				  UtilString.toSQL(bean.getGeoPackId()) + "," +
				  UtilString.toSQL(bean.getAggregationType()) + ")");

			if (logger.isDebugEnabled()) {
				logger.debug("GeoPackDemographic INSERT SQL: \n" + stmt.toString() + "\n");
			}

			dba.setStmtString(stmt.toString());
			dba.doInsert();

			logger.debug("Method insertGeoPackDemographic() completed successfully");

		} catch (Exception e) {
			logger.error("Errors occured inserting into GeoPackDemographic: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}

	
	public int updateGeoPackDemographic(DBAction dba, GeoPackDemographicBean bean) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		int rowsUpdated = 0;

		logger.debug("Entering method updateGeoPackDemographic()");

		try {
			// PackUUID is not in the SET list, so this update cannot move a demographic to another
			// pack; only the name, type and aggregation type change.
			stmt.append("UPDATE GeoPackDemographic \n"
					+ "SET "
					+ "DemographicDefaultName = " + UtilString.toSQL(bean.getDemographicDefaultName()) + ", " 
					+ "DemographicType = " + UtilString.toSQL(bean.getDemographicType()) + ", " 					
					+ "AggregationType = " + UtilString.toSQL(bean.getAggregationType()) 
					+ "\n"
					+ "WHERE PackDemographicUUID = " + UtilString.toSQL(bean.getPackDemographicUUID())
			);

			if (logger.isDebugEnabled()) {
				logger.debug("GeoPackDemographic UPDATE SQL: \n" + stmt.toString() + "\n");
			}

			dba.setStmtString(stmt.toString());
			// Returns the row count from doUpdate; 0 means no row had this PackDemographicUUID.
			rowsUpdated = dba.doUpdate();

			logger.debug("Method updateGeoPackDemographic() completed successfully");
			logger.debug(rowsUpdated + " rows updated");
			return rowsUpdated;

		} catch (Exception e) {
			logger.error("Errors occured updating GeoPackDemographic: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}

	
	/**
	 * Deletes only the GeoPackDemographic row; translation rows sharing the same
	 * PackDemographicUUID are not touched here and are removed through
	 * GeoPackDemographicTranslationManager.
	 */
	public int deleteGeoPackDemographic(DBAction dba, GeoPackDemographicBean bean) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		int rowsDeleted = 0;

		logger.debug("Entering method deleteGeoPackDemographic()");

		try {
			stmt.append(
			    "DELETE FROM GeoPackDemographic\n"
					+ "WHERE PackDemographicUUID = " + UtilString.toSQL(bean.getPackDemographicUUID()));

			if (logger.isDebugEnabled()) {
				logger.debug("GeoPackDemographic DELETE SQL: \n" + stmt.toString() + "\n");
			}

			dba.setStmtString(stmt.toString());
			// DELETE is run through doUpdate, the same call used for UPDATE, and its count is
			// returned as the number of rows deleted.
			rowsDeleted = dba.doUpdate();

			logger.debug("Method deleteGeoPackDemographic() completed successfully");
			logger.debug(rowsDeleted + " rows deleted");
			return rowsDeleted;

		} catch (Exception e) {
			logger.error("Errors occured deleting from GeoPackDemographic: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}
}
