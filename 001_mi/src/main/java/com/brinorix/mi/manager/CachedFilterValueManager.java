/*
 * Reads and writes rows of the CachedFilterValue table. Each row is identified by the triple
 * CachedFilterId, FilterIndex and CachedFilterRowId, and carries a ParentFilterRowId and a
 * CachedValue. Every method takes a caller-supplied DBAction and builds SQL text, then stores it
 * with setStmtString and runs it with doSelect, doInsert or doUpdate, so the text must be set
 * before the run call on the same DBAction. Read methods map result rows into
 * CachedFilterValueBean objects by column order, and most write methods return DBAction's affected
 * row count. Clone, batch insert and bulk delete cover all rows of one CachedFilterId, and each
 * method logs a failure with its SQL text and rethrows it unchanged.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.CachedFilterValueBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public class CachedFilterValueManager {
	private static final String revisionId = "$Id: CachedFilterValueManager.java,v 1.2 2012/03/27 02:13:36 devuser Exp $";
	/**
	 * Shared by all instances; each method logs entry and the built SQL at debug level, and on
	 * failure the exception message plus the SQL text.
	 */
	static Category logger = Category.getInstance(CachedFilterValueManager.class.getName());
	
	/**
	 * Looks up one row by its full three-column key taken from theData; the other fields of
	 * theData are ignored. Returns null when no row matches, and if several rows match only the
	 * first one read is used.
	 */
	public CachedFilterValueBean selectCachedFilterValue(DBAction dbAction, 
						CachedFilterValueBean theData) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		// Declared outside the try so the finally block can pass it to closeResultSet whether the
		// query or the row mapping fails; it is still null if the failure comes before doSelect
		// returns.
		ResultSet		rs = null;
		CachedFilterValueBean	returnBean = null;
		logger.debug("Entering method selectCachedFilterValue()");
		
		try
		{
			// build SQL statement
			stmt.append("SELECT CachedFilterId, FilterIndex, CachedFilterRowId, ParentFilterRowId,\n");
			stmt.append("   CachedValue\n");
			stmt.append("FROM CachedFilterValue\n");
			stmt.append("WHERE CachedFilterId = ");
			// Each key value is converted by UtilString.toSQL and appended straight into the
			// statement text, so the SQL sent is complete and has no bind parameters.
			stmt.append(UtilString.toSQL(theData.getCachedFilterId()));
			stmt.append("   AND FilterIndex = ");
			stmt.append(UtilString.toSQL(theData.getFilterIndex()));
			stmt.append("   AND CachedFilterRowId = ");
			stmt.append(UtilString.toSQL(theData.getCachedFilterRowId()));
			if (logger.isDebugEnabled())
				logger.debug("CachedFilterValue SELECT SQL: \n" + stmt.toString() + "\n");
			
			// The text must be stored on dbAction before doSelect, which runs whatever statement
			// is currently set there.
			dbAction.setStmtString(stmt.toString());
			rs = dbAction.doSelect();
			// Columns are read by position, so the constructor arguments must follow the SELECT
			// list: the four ids converted to Integer through ResultSetUtil, then CachedValue as a
			// String.
			if(rs.next())
			{
				// retrieve data and create bean
				returnBean = new CachedFilterValueBean(	ResultSetUtil.getInteger(rs.getObject(1)),
									ResultSetUtil.getInteger(rs.getObject(2)),
									ResultSetUtil.getInteger(rs.getObject(3)),
									ResultSetUtil.getInteger(rs.getObject(4)),
									rs.getString(5));
				// resetEBChangeStat is applied to the loaded bean before it is handed back, the
				// same as for every bean built in selectCachedFilterValues.
				returnBean.resetEBChangeStat();
			}
			logger.debug("Method selectCachedFilterValue() completed successfully");
			return returnBean;
		}
		catch(Exception e)
		{
			logger.error("Errors occured obtaining CachedFilterValueBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			
			// propogate exception up the chain
			throw e;
		}
		finally
		{
			// free up resources
			dbAction.closeResultSet(rs);
		}
	}

	
	/**
	 * Uses the same three-column WHERE clause as selectCachedFilterValue but collects every
	 * matching row instead of only the first. The list is raw-typed and holds
	 * CachedFilterValueBean objects.
	 */
	public ArrayList selectCachedFilterValues(DBAction dbAction, 
						CachedFilterValueBean theData) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		ResultSet		rs = null;
		CachedFilterValueBean	returnBean = null;
		ArrayList		returnList = null;
		logger.debug("Entering method selectCachedFilterValues()");
		
		try
		{
			// build SQL statement
			stmt.append("SELECT CachedFilterId, FilterIndex, CachedFilterRowId, ParentFilterRowId,\n");
			stmt.append("   CachedValue\n");
			stmt.append("FROM CachedFilterValue\n");
			stmt.append("WHERE CachedFilterId = ");
			stmt.append(UtilString.toSQL(theData.getCachedFilterId()));
			stmt.append("   AND FilterIndex = ");
			stmt.append(UtilString.toSQL(theData.getFilterIndex()));
			stmt.append("   AND CachedFilterRowId = ");
			stmt.append(UtilString.toSQL(theData.getCachedFilterRowId()));
			if (logger.isDebugEnabled())
				logger.debug("CachedFilterValue SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbAction.setStmtString(stmt.toString());
			rs = dbAction.doSelect();
			// Created only after doSelect succeeds; any earlier exception is rethrown, so on a
			// normal return the caller gets a list, empty when no row matched, and never null.
			returnList = new ArrayList();
			
			while(rs.next())
			{
				// retrieve data and create bean and store it in list
				returnBean = new CachedFilterValueBean(	ResultSetUtil.getInteger(rs.getObject(1)),
									ResultSetUtil.getInteger(rs.getObject(2)),
									ResultSetUtil.getInteger(rs.getObject(3)),
									ResultSetUtil.getInteger(rs.getObject(4)),
									rs.getString(5));
				returnBean.resetEBChangeStat();
				returnList.add(returnBean);
			}
			logger.debug("Method selectCachedFilterValues() completed successfully");
			logger.debug(returnList.size() + " rows returned");
			return returnList;
		}
		catch(Exception e)
		{
			logger.error("Errors occured obtaining CachedFilterValueBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			
			// propogate exception up the chain
			throw e;
		}
		finally
		{
			// free up resources
			dbAction.closeResultSet(rs);
		}
	}

	
	/**
	 * Copies every row whose CachedFilterId equals the source into new rows under the target id
	 * with one INSERT ... SELECT, keeping the other four columns. For example, with source 7 and
	 * target 9, the row (7, 2, 15, 4, 'x') produces (9, 2, 15, 4, 'x'). Returns the number of rows
	 * inserted, which is 0 when the source has none.
	 */
	public int cloneCachedFilterValues(DBAction dbAction, 
						Integer cachedFilterIdSource,
						Integer cachedFilterIdTarget) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		int				rowsUpdated = 0;
		logger.debug("Entering method cloneCachedFilterValues()");
		
		try
		{
			try
			{
				// build SQL statement
				stmt.append("INSERT INTO CachedFilterValue (");
				stmt.append("   CachedFilterId, FilterIndex, CachedFilterRowId, ParentFilterRowId,\n");
				stmt.append("   CachedValue ) \n");
				
				stmt.append("SELECT ");
				// The target id is written as a constant in the select list, so it takes the place
				// of CachedFilterId on each copied row.
				stmt.append(UtilString.toSQL(cachedFilterIdTarget));
				stmt.append(", FilterIndex, CachedFilterRowId, ParentFilterRowId,\n");
				stmt.append("   CachedValue\n");
				stmt.append("FROM CachedFilterValue\n");
				stmt.append("WHERE CachedFilterId = ");
				stmt.append(UtilString.toSQL(cachedFilterIdSource));
				
				if (logger.isDebugEnabled())
					logger.debug("CachedFilterValue SELECT SQL: \n" + stmt.toString() + "\n");
				
				dbAction.setStmtString(stmt.toString());
				// doUpdate runs the INSERT ... SELECT here because its affected row count is the
				// value this method returns.
				rowsUpdated = dbAction.doUpdate();
				
				logger.debug("Method cloneCachedFilterValues() completed successfully");
				logger.debug(rowsUpdated + " rows updated");
				return rowsUpdated;
			}
			catch(Exception e)
			{
				logger.error("Errors occured cloning CachedFilterValueBeans: " + e.getMessage());
				logger.error("SQL Stmt: \n" + stmt.toString());
				
				// propogate exception up the chain
				throw e;
			}
		}
		finally
		{
		}
	}

	
	/**
	 * Inserts a single row built from all five fields of theData, each embedded as SQL text
	 * through UtilString.toSQL. Unlike the update and delete methods, no row count is returned.
	 */
	public void insertCachedFilterValue(DBAction dbAction, 
						CachedFilterValueBean theData) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		logger.debug("Entering method insertCachedFilterValue()");
		
		try
		{
			// build SQL statement
			stmt.append("INSERT INTO CachedFilterValue (");
			stmt.append("   CachedFilterId, FilterIndex, CachedFilterRowId, ParentFilterRowId,\n");
			stmt.append("   CachedValue ) VALUES (\n");
			stmt.append(UtilString.toSQL(theData.getCachedFilterId()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(theData.getFilterIndex()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(theData.getCachedFilterRowId()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(theData.getParentFilterRowId()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(theData.getCachedValue()));
			stmt.append(")");
			if (logger.isDebugEnabled())
				logger.debug("CachedFilterValue INSERT SQL: \n" + stmt.toString() + "\n");
			
			dbAction.setStmtString(stmt.toString());
			dbAction.doInsert();
			logger.debug("Method insertCachedFilterValue() completed successfully");
		}
		catch(Exception e)
		{
			logger.error("Errors occured inserting into CachedFilterValue: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			
			// propogate exception up the chain
			throw e;
		}
	}


	/**
	 * Inserts every bean in theData as one JDBC batch through a prepared statement. The
	 * cachedFilterId argument is written into the first column of every row in place of each
	 * bean's own CachedFilterId.
	 */
	public void insertCachedFilterValues(DBAction dbAction, 
			Integer cachedFilterId,
			List<CachedFilterValueBean> theData) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		logger.debug("Entering method insertCachedFilter()");
	
		try
		{
			// build SQL statement
			stmt.append("INSERT INTO CachedFilterValue (");
			stmt.append("   CachedFilterId, FilterIndex, CachedFilterRowId, ParentFilterRowId,\n");
			stmt.append("   CachedValue ) VALUES (");
			stmt.append("    ?,?,?,?,? ");
			stmt.append(")");
			if (logger.isDebugEnabled())
				logger.debug("CachedFilter INSERT SQL: \n" + stmt.toString() + "\n");

			// One prepared statement from dbAction serves the whole list; its five parameters are
			// overwritten for each bean before addBatch records that row.
			PreparedStatement prepStmt = dbAction.prepareStatement(stmt.toString());
			CachedFilterValueBean currBean=null;
			for( int i = 0; i < theData.size(); ++i ){
				currBean=theData.get(i);
				
				if(prepStmt == null || currBean == null) {
					logger.error("Something is broken");
				}
				
				// setInt takes a primitive int, so cachedFilterId, FilterIndex and
				// CachedFilterRowId are unboxed here and a null in any of them throws
				// NullPointerException.
				prepStmt.setInt(1,  cachedFilterId);
				prepStmt.setInt(2, currBean.getFilterIndex());
				prepStmt.setInt(3, currBean.getCachedFilterRowId());
				// ParentFilterRowId is the only numeric column that may be null; a missing value
				// is bound as SQL NULL of type INTEGER instead of being unboxed.
				if(currBean.getParentFilterRowId() != null) {
					prepStmt.setInt(4, currBean.getParentFilterRowId());
				} else {
					prepStmt.setNull(4, Types.INTEGER);
				}
				prepStmt.setString(5, currBean.getCachedValue());
				prepStmt.addBatch();
			}
			// Nothing from the loop reaches the database before this call, so an exception while
			// binding any bean means none of the batch is executed.
			prepStmt.executeBatch();
			logger.debug("Method insertCachedFilter() completed successfully");
		}
		catch(Exception e)
		{
			logger.error("Errors occured inserting into CachedFilter: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
		
			// propogate exception up the chain
			throw e;
		}
	}
	
	
	/**
	 * Rewrites ParentFilterRowId and CachedValue of the row matched by the three-column key; the
	 * key columns themselves cannot be changed through this method. Returns the affected row
	 * count, so 0 means no row had that key.
	 */
	public int updateCachedFilterValue(DBAction dbAction, 
						CachedFilterValueBean theData) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		int				rowsUpdated = 0;
		logger.debug("Entering method updateCachedFilterValue()");
		
		try
		{
			// build SQL statement
			stmt.append("UPDATE CachedFilterValue \n");
			stmt.append("SET ParentFilterRowId = ");
			stmt.append(UtilString.toSQL(theData.getParentFilterRowId()));
			stmt.append(", CachedValue = ");
			stmt.append(UtilString.toSQL(theData.getCachedValue()));
			stmt.append("\n");
			stmt.append("WHERE CachedFilterId = ");
			stmt.append(UtilString.toSQL(theData.getCachedFilterId()));
			stmt.append("   AND FilterIndex = ");
			stmt.append(UtilString.toSQL(theData.getFilterIndex()));
			stmt.append("   AND CachedFilterRowId = ");
			stmt.append(UtilString.toSQL(theData.getCachedFilterRowId()));
			if (logger.isDebugEnabled())
				logger.debug("CachedFilterValue UPDATE SQL: \n" + stmt.toString() + "\n");
			
			dbAction.setStmtString(stmt.toString());
			rowsUpdated = dbAction.doUpdate();
			
			
			logger.debug("Method updateCachedFilterValue() completed successfully");
			logger.debug(rowsUpdated + " rows updated");
			return rowsUpdated;
		}
		catch(Exception e)
		{
			logger.error("Errors occured updating CachedFilterValue: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			
			// propogate exception up the chain
			throw e;
		}
	}

	
	/**
	 * Deletes the row matched by the three-column key of theData and returns how many rows were
	 * removed, which is 0 when none matched.
	 */
	public int deleteCachedFilterValue(DBAction dbAction, 
						CachedFilterValueBean theData) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		int				rowsDeleted = 0;
		logger.debug("Entering method deleteCachedFilterValue()");
		
		try
		{
			// build SQL statement
			stmt.append("DELETE FROM CachedFilterValue\n");
			stmt.append("WHERE CachedFilterId = ");
			stmt.append(UtilString.toSQL(theData.getCachedFilterId()));
			stmt.append("   AND FilterIndex = ");
			stmt.append(UtilString.toSQL(theData.getFilterIndex()));
			stmt.append("   AND CachedFilterRowId = ");
			stmt.append(UtilString.toSQL(theData.getCachedFilterRowId()));
			if (logger.isDebugEnabled())
				logger.debug("CachedFilterValue DELETE SQL: \n" + stmt.toString() + "\n");
			
			dbAction.setStmtString(stmt.toString());
			rowsDeleted = dbAction.doUpdate();
			
			logger.debug("Method deleteCachedFilterValue() completed successfully");
			logger.debug(rowsDeleted + " rows deleted");
			return rowsDeleted;
		}
		catch(Exception e)
		{
			logger.error("Errors occured deleting from CachedFilterValue: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			
			// propogate exception up the chain
			throw e;
		}
	}
	
	
	/**
	 * Removes every row for one CachedFilterId regardless of FilterIndex and CachedFilterRowId.
	 * Returns the number of rows removed.
	 */
	public int deleteCachedFilterValues(DBAction dbAction, 
			Integer cachedFilterId) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		int				rowsDeleted = 0;
		logger.debug("Entering method deleteCachedFilterValues()");
	
		try
		{
			// build SQL statement
			stmt.append("DELETE FROM CachedFilterValue\n");
			stmt.append("WHERE CachedFilterId = ");
			stmt.append(UtilString.toSQL(cachedFilterId));
			if (logger.isDebugEnabled())
				logger.debug("CachedFilterValue DELETE SQL: \n" + stmt.toString() + "\n");

			dbAction.setStmtString(stmt.toString());
			rowsDeleted = dbAction.doUpdate();

			logger.debug("Method deleteCachedFilterValues() completed successfully");
			logger.debug(rowsDeleted + " rows deleted");
			return rowsDeleted;
		}
		catch(Exception e)
		{
			logger.error("Errors occured deleting from CachedFilterValue: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
	
			// propogate exception up the chain
			throw e;
		}
	}
}
