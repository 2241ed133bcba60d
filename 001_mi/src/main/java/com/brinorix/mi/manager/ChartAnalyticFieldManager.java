/*
 * Reads and writes rows of the ChartAnalyticField table, keyed by the string
 * ChartAnalyticFieldUUID and carrying an integer FieldId plus FunctionType and TrendType strings.
 * Each method builds complete SQL text with values embedded through UtilString.toSQL and stores it
 * on the caller's DBAction with setStmtString. It then runs that text with doSelect, doInsert or
 * doUpdate. Read methods turn result rows into ChartAnalyticFieldBean objects by column position
 * and apply resetEBChangeStat to each, while update and delete return DBAction's affected row
 * count. Failures are logged with the SQL text and rethrown to the caller.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ChartAnalyticFieldBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class ChartAnalyticFieldManager {
	private static final String revisionId = "$Id: $";
	/**
	 * A static logger shared by all instances, used for entry messages, SQL text at debug level
	 * and error reports in every method.
	 */
	static Category logger = Category.getInstance(ChartAnalyticFieldManager.class.getName());
	
	/**
	 * Fetches the row whose UUID equals theData's UUID; the other fields of theData are ignored.
	 * Returns null when no row matches.
	 */
	public ChartAnalyticFieldBean selectChartAnalyticField(DBAction dbAction, 
						ChartAnalyticFieldBean theData) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		// Kept outside the try so the finally block can pass it to closeResultSet whether the
		// query or the row mapping fails.
		ResultSet		rs = null;
		ChartAnalyticFieldBean	returnBean = null;
		logger.debug("Entering method selectChartAnalyticField()");
		
		try
		{
			// build SQL statement
			stmt.append("SELECT ChartAnalyticFieldUUID, FieldId, FunctionType, TrendType\n");
			stmt.append("FROM ChartAnalyticField\n");
			stmt.append("WHERE ChartAnalyticFieldUUID = ");
			stmt.append(UtilString.toSQL(theData.getChartAnalyticFieldUUID()));
			if (logger.isDebugEnabled())
				logger.debug("ChartAnalyticField SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbAction.setStmtString(stmt.toString());
			rs = dbAction.doSelect();
			// Only the first row is read. Columns are taken by position, so the constructor
			// arguments must stay in SELECT order: UUID, FunctionType and TrendType as strings,
			// and FieldId converted to Integer through ResultSetUtil.
			if(rs.next())
			{
				// retrieve data and create bean
				returnBean = new ChartAnalyticFieldBean(	rs.getString(1),
									ResultSetUtil.getInteger(rs.getObject(2)),
									rs.getString(3),
									rs.getString(4));
				returnBean.resetEBChangeStat();
			}
			logger.debug("Method selectChartAnalyticField() completed successfully");
			return returnBean;
		}
		catch(Exception e)
		{
			logger.error("Errors occured obtaining ChartAnalyticFieldBean: " + e.getMessage());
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
	 * Uses the same UUID filter as selectChartAnalyticField but returns every matching row in a
	 * raw ArrayList of ChartAnalyticFieldBean.
	 */
	public ArrayList selectChartAnalyticFields(DBAction dbAction, 
						ChartAnalyticFieldBean theData) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		ResultSet		rs = null;
		ChartAnalyticFieldBean	returnBean = null;
		ArrayList		returnList = null;
		logger.debug("Entering method selectChartAnalyticFields()");
		
		try
		{
			// build SQL statement
			stmt.append("SELECT ChartAnalyticFieldUUID, FieldId, FunctionType, TrendType\n");
			stmt.append("FROM ChartAnalyticField\n");
			stmt.append("WHERE ChartAnalyticFieldUUID = ");
			stmt.append(UtilString.toSQL(theData.getChartAnalyticFieldUUID()));
			if (logger.isDebugEnabled())
				logger.debug("ChartAnalyticField SELECT SQL: \n" + stmt.toString() + "\n");
			
			dbAction.setStmtString(stmt.toString());
			rs = dbAction.doSelect();
			// Created only after doSelect succeeds; any earlier failure is rethrown, so a normal
			// return always gives a list, empty rather than null when nothing matches.
			returnList = new ArrayList();
			
			while(rs.next())
			{
				// retrieve data and create bean and store it in list
				returnBean = new ChartAnalyticFieldBean(	rs.getString(1),
									ResultSetUtil.getInteger(rs.getObject(2)),
									rs.getString(3),
									rs.getString(4));
				returnBean.resetEBChangeStat();
				returnList.add(returnBean);
			}
			logger.debug("Method selectChartAnalyticFields() completed successfully");
			logger.debug(returnList.size() + " rows returned");
			return returnList;
		}
		catch(Exception e)
		{
			logger.error("Errors occured obtaining ChartAnalyticFieldBeans: " + e.getMessage());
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
	 * Inserts one row from all four fields of theData, using the UUID the caller supplies; no row
	 * count is returned.
	 */
	public void insertChartAnalyticField(DBAction dbAction, 
						ChartAnalyticFieldBean theData) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		logger.debug("Entering method insertChartAnalyticField()");
		
		try
		{
			// build SQL statement
			stmt.append("INSERT INTO ChartAnalyticField (");
			stmt.append("   ChartAnalyticFieldUUID, FieldId, FunctionType, TrendType ) VALUES (\n");
			stmt.append(UtilString.toSQL(theData.getChartAnalyticFieldUUID()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(theData.getFieldId()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(theData.getFunctionType()));
			stmt.append(",");
			stmt.append(UtilString.toSQL(theData.getTrendType()));
			stmt.append(")");
			if (logger.isDebugEnabled())
				logger.debug("ChartAnalyticField INSERT SQL: \n" + stmt.toString() + "\n");
			
			dbAction.setStmtString(stmt.toString());
			dbAction.doInsert();
			logger.debug("Method insertChartAnalyticField() completed successfully");
		}
		catch(Exception e)
		{
			logger.error("Errors occured inserting into ChartAnalyticField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			
			// propogate exception up the chain
			throw e;
		}
	}

	
	/**
	 * Overwrites FieldId, FunctionType and TrendType of the row with theData's UUID; the UUID is
	 * used only to find the row. Returns the affected row count, which is 0 when that UUID is not
	 * present.
	 */
	public int updateChartAnalyticField(DBAction dbAction, 
						ChartAnalyticFieldBean theData) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		int				rowsUpdated = 0;
		logger.debug("Entering method updateChartAnalyticField()");
		
		try
		{
			// build SQL statement
			stmt.append("UPDATE ChartAnalyticField \n");
			stmt.append("SET FieldId = ");
			stmt.append(UtilString.toSQL(theData.getFieldId()));
			stmt.append(", FunctionType = ");
			stmt.append(UtilString.toSQL(theData.getFunctionType()));
			stmt.append(", TrendType = ");
			stmt.append(UtilString.toSQL(theData.getTrendType()));
			stmt.append("\n");
			stmt.append("WHERE ChartAnalyticFieldUUID = ");
			stmt.append(UtilString.toSQL(theData.getChartAnalyticFieldUUID()));
			if (logger.isDebugEnabled())
				logger.debug("ChartAnalyticField UPDATE SQL: \n" + stmt.toString() + "\n");
			
			// setStmtString must come before doUpdate on the same DBAction, since doUpdate runs
			// the text currently stored there.
			dbAction.setStmtString(stmt.toString());
			rowsUpdated = dbAction.doUpdate();
			
			
			logger.debug("Method updateChartAnalyticField() completed successfully");
			logger.debug(rowsUpdated + " rows updated");
			return rowsUpdated;
		}
		catch(Exception e)
		{
			logger.error("Errors occured updating ChartAnalyticField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			
			// propogate exception up the chain
			throw e;
		}
	}

	
	/**
	 * Removes the row with theData's UUID and returns how many rows were deleted, which is 0 when
	 * none matched.
	 */
	public int deleteChartAnalyticField(DBAction dbAction, 
						ChartAnalyticFieldBean theData) throws Exception
	{
		StringBuffer	stmt = new StringBuffer(1024);
		int				rowsDeleted = 0;
		logger.debug("Entering method deleteChartAnalyticField()");
		
		try
		{
			// build SQL statement
			stmt.append("DELETE FROM ChartAnalyticField\n");
			stmt.append("WHERE ChartAnalyticFieldUUID = ");
			stmt.append(UtilString.toSQL(theData.getChartAnalyticFieldUUID()));
			if (logger.isDebugEnabled())
				logger.debug("ChartAnalyticField DELETE SQL: \n" + stmt.toString() + "\n");
			
			dbAction.setStmtString(stmt.toString());
			rowsDeleted = dbAction.doUpdate();
			
			logger.debug("Method deleteChartAnalyticField() completed successfully");
			logger.debug(rowsDeleted + " rows deleted");
			return rowsDeleted;
		}
		catch(Exception e)
		{
			logger.error("Errors occured deleting from ChartAnalyticField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			
			// propogate exception up the chain
			throw e;
		}
	}
}
