/*
 * Reads and writes rows of the GeoPackEntityAlias table, each holding an AliasUUID, the
 * PackLevelUUID it belongs to, an AliasName and a DisplayDefault flag. Lookups go either by
 * AliasUUID or by PackLevelUUID, and one method joins GeoPackLevel to gather every alias under a
 * pack. Each method builds its SQL text with values passed through UtilString.toSQL, sets it on
 * the caller's DBAction and runs doSelect, doInsert or doUpdate; the select methods close their
 * ResultSet in a finally block. Failures are logged with the SQL text and rethrown unchanged.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.GeoPackEntityAliasBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

public class GeoPackEntityAliasManager {

	private static final String versionId = "$Id: GeoPackEntityAliasManager.java,v 1.8 2014/06/05 04:12:22 devuser2 Exp $";
	/**
	 * Shared by every method; on failure each one logs the exception message and then the full
	 * SQL.
	 */
	static Category logger = Category.getInstance(GeoPackEntityAliasManager.class.getName());

	/**
	 * Fetches the alias with the bean's AliasUUID. Builds the result from the first row only and
	 * returns null when none matches.
	 */
	public GeoPackEntityAliasBean selectGeoPackEntityAlias(DBAction action, GeoPackEntityAliasBean bean) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		ResultSet rs = null;
		logger.debug("Entering method selectGeoPackEntityAlias()");
		try {

			stmt.append("SELECT AliasUUID, PackLevelUUID, AliasName, DisplayDefault\n");
			stmt.append("FROM GeoPackEntityAlias\n");
			stmt.append("WHERE AliasUUID = ");
			stmt.append( UtilString.toSQL( bean.getAliasUUID() ) );

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackEntityAlias SELECT SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );
			rs = action.doSelect();

			GeoPackEntityAliasBean result = null;
			if( rs.next() ) {
				// Column 4 is read with getBoolean, which gives false when DisplayDefault is SQL
				// NULL, so a missing flag reads as not default.
				result = new GeoPackEntityAliasBean(
						rs.getString(1),
						rs.getString(2),
						rs.getString(3),
						rs.getBoolean(4) );
				result.resetEBChangeStat();
			}

			logger.debug("Method selectGeoPackEntityAlias() completed successfully");
			return result;

		} catch( Exception e ) {
			logger.error("Errors occured obtaining GeoPackEntityAliasBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		} finally {
			// Runs whether the select worked or threw; rs is still null if doSelect failed.
			action.closeResultSet(rs);
		}
	}

	/**
	 * Returns every alias whose PackLevelUUID matches, in whatever order the database yields them
	 * since there is no ORDER BY, or an empty list. The String overload of
	 * selectGeoPackEntityAlias runs the same query and mapping.
	 */
	public ArrayList<GeoPackEntityAliasBean> selectGeoPackEntityAliasesForPackLevel(DBAction action, String packLevelUUID) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		ResultSet rs = null;
		logger.debug("Entering method selectGeoPackEntityAliasesForPackLevel()");
		try {

			stmt.append("SELECT AliasUUID, PackLevelUUID, AliasName, DisplayDefault\n");
			stmt.append("FROM GeoPackEntityAlias\n");
			stmt.append("WHERE PackLevelUUID = ");
			stmt.append( UtilString.toSQL( packLevelUUID ) );

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackEntityAlias SELECT SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );
			rs = action.doSelect();

			ArrayList<GeoPackEntityAliasBean> results = new ArrayList<GeoPackEntityAliasBean>();
			GeoPackEntityAliasBean newBean = null;
			
			while( rs.next() ) {
				newBean = new GeoPackEntityAliasBean(
						rs.getString(1),
						rs.getString(2),
						rs.getString(3),
						rs.getBoolean(4) );
				// As in every select here, resetEBChangeStat is called on each bean before it is
				// added.
				newBean.resetEBChangeStat();
				results.add(newBean);
			}

			logger.debug("Method selectGeoPackEntityAliasesForPackLevel() completed successfully");
			logger.debug(results.size() + " rows returned");
			return results;

		} catch( Exception e ) {
			logger.error("Errors occured obtaining GeoPackEntityAliasBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
	}

	/**
	 * Uses the same AliasUUID filter as the single-bean lookup but collects every matching row
	 * instead of stopping at the first. The list is untyped, so callers must cast each element to
	 * GeoPackEntityAliasBean.
	 */
	public ArrayList selectGeoPackEntityAliases(DBAction action, GeoPackEntityAliasBean bean) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		ResultSet rs = null;
		logger.debug("Entering method selectGeoPackEntityAliass()");
		try {

			stmt.append("SELECT AliasUUID, PackLevelUUID, AliasName, DisplayDefault\n");
			stmt.append("FROM GeoPackEntityAlias\n");
			stmt.append("WHERE AliasUUID = ");
			stmt.append( UtilString.toSQL( bean.getAliasUUID() ) );

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackEntityAlias SELECT SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );
			rs = action.doSelect();

			ArrayList results = new ArrayList();
			GeoPackEntityAliasBean newBean = null;
			
			while( rs.next() ) {
				newBean = new GeoPackEntityAliasBean(
						rs.getString(1),
						rs.getString(2),
						rs.getString(3),
						rs.getBoolean(4) );
				newBean.resetEBChangeStat();
				results.add(newBean);
			}

			logger.debug("Method selectGeoPackEntityAliass() completed successfully");
			logger.debug(results.size() + " rows returned");
			return results;

		} catch( Exception e ) {
			logger.error("Errors occured obtaining GeoPackEntityAliasBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
	}

	/**
	 * Overloads the bean lookup. Passing a String selects by PackLevelUUID and returns a list,
	 * while passing a bean selects by AliasUUID and returns one bean or null, so the argument type
	 * decides both the filter and the shape of the result.
	 */
	public ArrayList<GeoPackEntityAliasBean> selectGeoPackEntityAlias(DBAction action, String packLevelUUID) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		ResultSet rs = null;
		logger.debug("Entering method selectGeoPackEntityAliass()");
		try {

			stmt.append("SELECT AliasUUID, PackLevelUUID, AliasName, DisplayDefault\n");
			stmt.append("FROM GeoPackEntityAlias\n");
			stmt.append("WHERE PackLevelUUID = ");
			stmt.append( UtilString.toSQL( packLevelUUID ) );

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackEntityAlias SELECT SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );
			rs = action.doSelect();

			ArrayList<GeoPackEntityAliasBean> results = new ArrayList<GeoPackEntityAliasBean>();
			GeoPackEntityAliasBean newBean = null;
			
			while( rs.next() ) {
				newBean = new GeoPackEntityAliasBean(
						rs.getString(1),
						rs.getString(2),
						rs.getString(3),
						rs.getBoolean(4) );
				newBean.resetEBChangeStat();
				results.add(newBean);
			}

			logger.debug("Method selectGeoPackEntityAliass() completed successfully");
			logger.debug(results.size() + " rows returned");
			return results;

		} catch( Exception e ) {
			logger.error("Errors occured obtaining GeoPackEntityAliasBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
	}

	/**
	 * Writes all four columns from the bean as literal values; DisplayDefault goes through the
	 * same UtilString.toSQL call as the string fields.
	 */
	public void insertGeoPackEntityAlias(DBAction action, GeoPackEntityAliasBean bean) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		logger.debug("Entering method insertGeoPackEntityAlias()");
		try {

			stmt.append("INSERT INTO GeoPackEntityAlias (");
			stmt.append("   AliasUUID, PackLevelUUID, AliasName, DisplayDefault )");
			stmt.append(" VALUES (\n");
			stmt.append( UtilString.toSQL( bean.getAliasUUID() ) );
			stmt.append(",");
			stmt.append( UtilString.toSQL( bean.getPackLevelUUID() ) );
			stmt.append(",");
			stmt.append( UtilString.toSQL( bean.getAliasName() ) );
			stmt.append(",");
			stmt.append( UtilString.toSQL( bean.getDisplayDefault() ) );
			stmt.append(")");

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackEntityAlias INSERT SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );
			action.doInsert();

			logger.debug("Method insertGeoPackEntityAlias() completed successfully");

		} catch( Exception e ) {
			logger.error("Errors occured inserting into GeoPackEntityAlias: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		}
	}

	/**
	 * Rewrites PackLevelUUID and AliasName for the row matched by AliasUUID and leaves
	 * DisplayDefault as stored, so a changed flag on the bean is not written here. Returns 0 when
	 * no alias has that id.
	 */
	public int updateGeoPackEntityAlias(DBAction action, GeoPackEntityAliasBean bean) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		logger.debug("Entering method updateGeoPackEntityAlias()");
		try {

			stmt.append("UPDATE GeoPackEntityAlias \n");
			stmt.append("SET PackLevelUUID = ");
			stmt.append( UtilString.toSQL( bean.getPackLevelUUID() ) );
			stmt.append(", AliasName = ");
			stmt.append( UtilString.toSQL( bean.getAliasName() ) );
			stmt.append("\n");
			stmt.append("WHERE AliasUUID = ");
			stmt.append( UtilString.toSQL( bean.getAliasUUID() ) );

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackEntityAlias UPDATE SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );

			int rows = action.doUpdate();
			logger.debug("Method updateGeoPackEntityAlias() completed successfully");
			logger.debug( rows + " rows updated");
			return rows;

		} catch( Exception e ) {
			logger.error("Errors occured updating GeoPackEntityAlias: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		}
	}

	/**
	 * Removes the alias matched by AliasUUID and returns the row count from doUpdate.
	 */
	public int deleteGeoPackEntityAlias(DBAction action, GeoPackEntityAliasBean bean) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		logger.debug("Entering method deleteGeoPackEntityAlias()");
		try {

			stmt.append("DELETE FROM GeoPackEntityAlias\n");
			stmt.append("WHERE AliasUUID = ");
			stmt.append( UtilString.toSQL( bean.getAliasUUID() ) );

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackEntityAlias DELETE SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );

			int rows = action.doUpdate();
			logger.debug("Method deleteGeoPackEntityAlias() completed successfully");
			logger.debug( rows + " rows deleted");
			return rows;

		} catch( Exception e ) {
			logger.error("Errors occured deleting from GeoPackEntityAlias: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		}
	}
	
	/**
	 * Removes every alias under one pack level and returns how many were deleted, 0 when the level
	 * had none.
	 */
	public int deleteAllGeoPackEntityAliasByPackLevel(DBAction action, String packLevelUUID) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		logger.debug("Entering method deleteGeoPackEntityAlias()");
		try {

			stmt.append("DELETE FROM GeoPackEntityAlias\n");
			stmt.append("WHERE PackLevelUUID = ");
			stmt.append( UtilString.toSQL( packLevelUUID ) );

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackEntityAlias DELETE SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );

			int rows = action.doUpdate();
			logger.debug("Method deleteGeoPackEntityAlias() completed successfully");
			logger.debug( rows + " rows deleted");
			return rows;

		} catch( Exception e ) {
			logger.error("Errors occured deleting from GeoPackEntityAlias: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		}
	}

	/**
	 * Maps AliasUUID to AliasName for all aliases whose GeoPackLevel row carries the given
	 * PackUUID, joining the two tables on PackLevelUUID. For example, a pack with two levels
	 * holding three and two aliases yields a five-entry map. A repeated AliasUUID keeps the name
	 * from the last row read, and a pack with no levels or aliases gives an empty map.
	 */
	public Map<String, String> getEntityAliasNames(DBAction action, String packUUID) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		ResultSet rs = null;
		logger.debug("Entering method deleteGeoPackEntityAlias()");
		try {

			stmt.append("select a.AliasUUID, a.AliasName FROM GeoPackEntityAlias a, GeoPackLevel b\n");
			stmt.append("WHERE a.PackLevelUUID = b.PackLevelUUID\n");
			stmt.append("AND b.PackUUID = ");
			stmt.append( UtilString.toSQL( packUUID ) );

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackEntityAlias DELETE SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );
			rs = action.doSelect();
			
			// Built fresh on each call, so the caller owns the returned map.
			Map<String, String> result = new HashMap<String, String>();
			
			while(rs.next()) {
				result.put( rs.getString(1), rs.getString(2) );
				
			}
			
			logger.debug("Method deleteGeoPackEntityAlias() completed successfully");

			return result;

		} catch( Exception e ) {
			logger.error("Errors occured deleting from GeoPackEntityAlias: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
	}

	/**
	 * Reads only the AliasUUID column for a pack level and builds no beans. The list is empty when
	 * the level has no aliases.
	 */
	public ArrayList<String> selectGeoPackEntityAliasUUIDs(DBAction action, String packLevelUUID) throws Exception {

		StringBuffer stmt = new StringBuffer( 1024 );
		ResultSet rs = null;
		logger.debug("Entering method selectGeoPackEntityAliasUUIDs()");
		try {

			stmt.append("SELECT AliasUUID\n");
			stmt.append("FROM GeoPackEntityAlias\n");
			stmt.append("WHERE PackLevelUUID = ");
			stmt.append( UtilString.toSQL( packLevelUUID ) );

			if( logger.isDebugEnabled() ) {
				logger.debug("GeoPackEntityAlias SELECT SQL: \n" + stmt.toString() + "\n" );
			}

			action.setStmtString( stmt.toString() );
			rs = action.doSelect();

			ArrayList<String> results = new ArrayList<String>();
			
			while( rs.next() ) {
				results.add(rs.getString(1));
			}

			logger.debug("Method selectGeoPackEntityAliasUUIDs() completed successfully");
			logger.debug(results.size() + " rows returned");
			return results;

		} catch( Exception e ) {
			logger.error("Errors occured obtaining GeoPackEntityAliasBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString() );
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
	}

	
}
