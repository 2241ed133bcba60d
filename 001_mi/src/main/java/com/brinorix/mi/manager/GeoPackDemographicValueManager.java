/*
 * Reads and writes rows of the GeoPackDemographicValue table, each pairing a PackDemographicUUID
 * and a PackLevelEntityUUID with a Value. Most methods build their SQL as text, passing each value
 * through UtilString.toSQL, then set it on the caller's DBAction with setStmtString and run it
 * with doSelect, doInsert or doUpdate. Every such method logs the SQL at debug level and, on
 * failure, logs the message and the SQL before rethrowing. The prepareInsertStatement and
 * setInsertParameters pair offers a parameterized insert that the caller executes itself.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.GeoPackDemographicValueBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class GeoPackDemographicValueManager {

	private static final String versionId = "$Id: GeoPackDemographicValueManager.java,v 1.6 2014/08/26 04:01:21 devuser1 Exp $";
	/**
	 * Shared by every method; the SQL is logged again on failure so the exact statement that
	 * failed can be seen.
	 */
	static Category logger = Category.getInstance(GeoPackDemographicValueManager.class.getName());

	/**
	 * Looks up one row by both key columns and adds the PackLevelEntityUUID condition even when
	 * the bean's entity id is null. Returns a bean built from the first row read, or null when no
	 * row matches; any further rows are not read.
	 */
	public GeoPackDemographicValueBean selectGeoPackDemographicValue(DBAction action, GeoPackDemographicValueBean bean) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		ResultSet rs = null;
		logger.debug("Entering method selectGeoPackDemographicValue()");
		try {

			stmt.append("SELECT PackDemographicUUID, PackLevelEntityUUID, Value\n");
			stmt.append("FROM GeoPackDemographicValue\n");
			stmt.append("WHERE PackDemographicUUID = ");
			stmt.append( UtilString.toSQL( bean.getPackDemographicUUID() ) );
			stmt.append("   AND PackLevelEntityUUID = ");
			stmt.append( UtilString.toSQL( bean.getPackLevelEntityId() ) );

			// The guard skips building the log string when debug output is off.
			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackDemographicValue SELECT SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );
			rs = action.doSelect();

			// Stays null unless the query yields a row, which is how callers tell a miss from a
			// hit.
			GeoPackDemographicValueBean result = null;
			if( rs.next() ) {
				result = new GeoPackDemographicValueBean(
						rs.getString(1),
						rs.getString(2),
						rs.getString(3) );
				result.resetEBChangeStat();
			}

			logger.debug("Method selectGeoPackDemographicValue() completed successfully");
			return result;

		} catch( Exception e ) {
			logger.error("Errors occured obtaining GeoPackDemographicValueBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		} finally {
			// Runs on success and on failure; rs is still null here if doSelect threw before
			// returning.
			action.closeResultSet(rs);
		}
	}

	/**
	 * Returns every row for the bean's PackDemographicUUID, narrowed to one PackLevelEntityUUID
	 * only when the bean carries one. For example, a bean with demographic id D1 and a null entity
	 * id yields just WHERE PackDemographicUUID = followed by D1 as a literal, so all entity values
	 * for D1 come back. The list is empty, not null, when nothing matches.
	 */
	public ArrayList<GeoPackDemographicValueBean> selectGeoPackDemographicValues(DBAction action, GeoPackDemographicValueBean bean) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		ResultSet rs = null;
		logger.debug("Entering method selectGeoPackDemographicValues()");
		try {

			stmt.append("SELECT PackDemographicUUID, PackLevelEntityUUID, Value\n");
			stmt.append("FROM GeoPackDemographicValue\n");
			stmt.append("WHERE PackDemographicUUID = ");
			stmt.append( UtilString.toSQL( bean.getPackDemographicUUID() ) );
			if( bean.getPackLevelEntityId() != null ) {
				stmt.append("   AND PackLevelEntityUUID = ");
				stmt.append( UtilString.toSQL( bean.getPackLevelEntityId() ) );
			}

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackDemographicValue SELECT SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );
			rs = action.doSelect();

			ArrayList<GeoPackDemographicValueBean> results = new ArrayList<GeoPackDemographicValueBean>();
			GeoPackDemographicValueBean newBean = null;
			
			while( rs.next() ) {
				newBean = new GeoPackDemographicValueBean(
						rs.getString(1),
						rs.getString(2),
						rs.getString(3) );
				newBean.resetEBChangeStat();
				results.add(newBean);
			}

			logger.debug("Method selectGeoPackDemographicValues() completed successfully");
			logger.debug(results.size() + " rows returned");
			return results;

		} catch( Exception e ) {
			logger.error("Errors occured obtaining GeoPackDemographicValueBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
	}

	/**
	 * Returns an insert whose three parameters are demographic id, entity id and value, in that
	 * order. Call it once, then call setInsertParameters for each bean; executing and closing the
	 * statement are left to the caller.
	 */
	public PreparedStatement prepareInsertStatement( DBAction action ) throws Exception {
		
		String stmt = "INSERT INTO GeoPackDemographicValue (PackDemographicUUID, PackLevelEntityUUID, Value) VALUES (?, ?, ?)";
		return action.prepareStatement(stmt);
		
	}
	
	public void setInsertParameters(PreparedStatement ps, GeoPackDemographicValueBean bean) throws Exception {
		
		// Drops the values left from the previous bean so a reused statement carries none of them;
		// each bean must therefore be executed before the next one is set.
		ps.clearParameters();
		ps.setString( 1, bean.getPackDemographicUUID() );
		ps.setString( 2, bean.getPackLevelEntityId() );
		ps.setString( 3, bean.getValue() );
		
	}
	
	/**
	 * Unlike the prepared pair, runs the statement itself and returns nothing, so a failure shows
	 * up only as the rethrown exception.
	 */
	public void insertGeoPackDemographicValue(DBAction action, GeoPackDemographicValueBean bean) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		logger.debug("Entering method insertGeoPackDemographicValue()");
		try {

			stmt.append("INSERT INTO GeoPackDemographicValue (");
			stmt.append("   PackDemographicUUID, PackLevelEntityUUID, Value )");
			stmt.append(" VALUES (\n");
			stmt.append( UtilString.toSQL( bean.getPackDemographicUUID() ) );
			stmt.append(",");
			stmt.append( UtilString.toSQL( bean.getPackLevelEntityId() ) );
			stmt.append(",");
			stmt.append( UtilString.toSQL( bean.getValue() ) );
			stmt.append(")");

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackDemographicValue INSERT SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );
			action.doInsert();

			logger.debug("Method insertGeoPackDemographicValue() completed successfully");

		} catch( Exception e ) {
			logger.error("Errors occured inserting into GeoPackDemographicValue: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		}
	}

	/**
	 * Changes only Value; both key columns go in the WHERE clause and are never rewritten. Returns
	 * the count from doUpdate, so 0 means no row had that key pair.
	 */
	public int updateGeoPackDemographicValue(DBAction action, GeoPackDemographicValueBean bean) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		logger.debug("Entering method updateGeoPackDemographicValue()");
		try {

			stmt.append("UPDATE GeoPackDemographicValue \n");
			stmt.append("SET Value = ");
			stmt.append( UtilString.toSQL( bean.getValue() ) );
			stmt.append("\n");
			stmt.append("WHERE PackDemographicUUID = ");
			stmt.append( UtilString.toSQL( bean.getPackDemographicUUID() ) );
			stmt.append("   AND PackLevelEntityUUID = ");
			stmt.append( UtilString.toSQL( bean.getPackLevelEntityId() ) );

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackDemographicValue UPDATE SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );

			int rows = action.doUpdate();
			logger.debug("Method updateGeoPackDemographicValue() completed successfully");
			logger.debug( rows + " rows updated");
			return rows;

		} catch( Exception e ) {
			logger.error("Errors occured updating GeoPackDemographicValue: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		}
	}

	/**
	 * Like the list select, drops the PackLevelEntityUUID condition when the bean's entity id is
	 * null, so such a bean removes every value row for its PackDemographicUUID rather than one.
	 */
	public int deleteGeoPackDemographicValue(DBAction action, GeoPackDemographicValueBean bean) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		logger.debug("Entering method deleteGeoPackDemographicValue()");
		try {

			stmt.append("DELETE FROM GeoPackDemographicValue\n");
			stmt.append("WHERE PackDemographicUUID = ");
			stmt.append( UtilString.toSQL( bean.getPackDemographicUUID() ) );
			if( bean.getPackLevelEntityId() != null ) {
				stmt.append("   AND PackLevelEntityUUID = ");
				stmt.append( UtilString.toSQL( bean.getPackLevelEntityId() ) );
			}

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackDemographicValue DELETE SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );

			int rows = action.doUpdate();
			logger.debug("Method deleteGeoPackDemographicValue() completed successfully");
			logger.debug( rows + " rows deleted");
			return rows;

		} catch( Exception e ) {
			logger.error("Errors occured deleting from GeoPackDemographicValue: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		}
	}

	/**
	 * Removes all value rows for the given demographic id whatever their entity, and returns how
	 * many went, 0 when none existed.
	 */
	public int deleteGeoPackDemographicValuesByPackDemographicUUID(DBAction action, String demogId) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		logger.debug("Entering method deleteGeoPackDemographicValue()");
		try {

			stmt.append("DELETE FROM GeoPackDemographicValue\n");
			stmt.append("WHERE PackDemographicUUID = \n");
			stmt.append( UtilString.toSQL( demogId ) );
			

			if( logger.isDebugEnabled() ) {
				logger.debug("deleteGeoPackDemographicValuesByPackDemographicUUID DELETE SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );

			int rows = action.doUpdate();
			logger.debug("Method deleteGeoPackDemographicValuesByPackDemographicUUID() completed successfully");
			logger.debug( rows + " rows deleted");
			return rows;

		} catch( Exception e ) {
			logger.error("Errors occured deleting from GeoPackDemographicValue: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		}
	}

	
}
