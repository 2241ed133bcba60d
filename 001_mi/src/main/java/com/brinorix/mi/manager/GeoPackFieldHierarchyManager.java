/*
 * Reads and writes rows of the GeoPackFieldHierarchy table and maps each row's six columns to a
 * GeoPackFieldHierarchyBean. Every method builds one SQL string from literal text plus values
 * passed through UtilString.toSQL. It hands that string to the caller's DBAction with
 * setStmtString, then runs it with doSelect, doInsert or doUpdate. Select methods close their
 * result set in a finally block, and every method logs the error and the SQL text before
 * rethrowing. The only shared state is the static logger; no method here opens or commits a
 * connection, so that stays with whoever supplies the DBAction.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.GeoPackFieldHierarchyBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class GeoPackFieldHierarchyManager
{
	private static final String cvsRevisionId = "$Id: GeoPackFieldHierarchyManager.java,v 1.10 2014/06/05 04:12:22 devuser Exp $";
	/**
	 * Shared by all instances. The SQL text is logged only inside isDebugEnabled checks, so the
	 * string is not built when debug is off, while entry and exit messages are logged at debug
	 * level without a check.
	 */
	static Category logger = Category.getInstance(GeoPackFieldHierarchyManager.class.getName());

	public GeoPackFieldHierarchyManager()
	{
	}

	/**
	 * @param myDBA
	 * @param aGeoPackFieldHierarchyBean
	 * @return
	 * @throws Exception
	 */
	public GeoPackFieldHierarchyBean selectGeoPackFieldHierarchy(DBAction myDBA, GeoPackFieldHierarchyBean aGeoPackFieldHierarchyBean)
		throws Exception
	{
		// Looks up a row by the argument's GeoPackFieldHierarchyUUID, the only field of that bean
		// read here. Returns null when no row matches; if several rows match, only the first one
		// the result set yields becomes the bean.
		StringBuffer sqlStmt = new StringBuffer(1024);
		// Starts as null so the finally block has a value to pass to closeResultSet even when the
		// failure happens before doSelect returns.
		ResultSet rs = null;
		GeoPackFieldHierarchyBean myGeoPackFieldHierarchyBean = null;

		logger.debug("Entering method selectGeoPackFieldHierarchy()");

		try
		{
			sqlStmt.append("SELECT GeoPackFieldHierarchyUUID, GeoPackFieldRelationshipUUID, HierarchyParentUUID, HierarchyLevel,\n");
			sqlStmt.append("   Code, AliasUUID\n");
			sqlStmt.append("FROM GeoPackFieldHierarchy\n");
			sqlStmt.append("WHERE GeoPackFieldHierarchyUUID = ");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getGeoPackFieldHierarchyUUID()));

			if (logger.isDebugEnabled())
				logger.debug("GeoPackFieldHierarchy SELECT SQL: \n" + sqlStmt.toString() + "\n");

			// The statement is stored on the DBAction and run by the following doSelect, so these
			// two calls must stay in this order on the same DBAction.
			myDBA.setStmtString(sqlStmt.toString());

			rs = myDBA.doSelect();

			if (rs.next())
			{
				// Column positions 1 to 6 follow the SELECT list order. Column 4 is read with
				// getObject and converted by ResultSetUtil.getInteger instead of getInt, which
				// would turn SQL NULL into 0.
				myGeoPackFieldHierarchyBean = new GeoPackFieldHierarchyBean(
					rs.getString(1)
					,rs.getString(2)
					,rs.getString(3)
					,ResultSetUtil.getInteger(rs.getObject(4))
					,rs.getString(5)
					,rs.getString(6)
				);
				// Every select method calls this right after constructing a loaded bean, so a new
				// select path should do the same to keep its beans consistent.
				myGeoPackFieldHierarchyBean.resetEBChangeStat();
			}

			logger.debug("Method selectGeoPackFieldHierarchy() completed successfully");

			return myGeoPackFieldHierarchyBean;
		}
		catch (Exception t)
		{
			// The original exception is rethrown unchanged after the message and the full SQL are
			// logged, so callers still see the driver's error.
			logger.error("Errors occured obtaining GeoPackFieldHierarchyBean: "+t.getMessage());
			logger.error("SQL Stmt: \n"+sqlStmt.toString());
			throw t;
		}
		finally
		{
			// Runs on success and on failure, so the result set is closed before the bean or the
			// exception leaves the method.
			myDBA.closeResultSet(rs);
		}
	} // end selectGeoPackFieldHierarchy()

	/**
	 * @param myDBA
	 * @param aGeoPackFieldHierarchyBean
	 * @return ArrayList
	 * @throws Exception
	 */
	public ArrayList selectGeoPackFieldHierarchys(DBAction myDBA, GeoPackFieldHierarchyBean aGeoPackFieldHierarchyBean)
		throws Exception
	{
		// Runs the same query as selectGeoPackFieldHierarchy, filtering on
		// GeoPackFieldHierarchyUUID, but collects every matching row into a raw ArrayList in
		// result-set order. When nothing matches, it returns an empty list, not null.
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectGeoPackFieldHierarchys()");

		try
		{
			sqlStmt.append("SELECT GeoPackFieldHierarchyUUID, GeoPackFieldRelationshipUUID, HierarchyParentUUID, HierarchyLevel,\n");
			sqlStmt.append("   Code, AliasUUID\n");
			sqlStmt.append("FROM GeoPackFieldHierarchy\n");
			sqlStmt.append("WHERE GeoPackFieldHierarchyUUID = ");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getGeoPackFieldHierarchyUUID()));

			if (logger.isDebugEnabled())
				logger.debug("GeoPackFieldHierarchy SELECT SQL: \n" + sqlStmt.toString() + "\n");

			myDBA.setStmtString(sqlStmt.toString());

			rs = myDBA.doSelect();

			// The list is created only after doSelect succeeds; on any exception no partial list
			// is returned.
			ArrayList myGeoPackFieldHierarchyList = new ArrayList();
			GeoPackFieldHierarchyBean myGeoPackFieldHierarchyBean = null;

			while (rs.next())
			{
				myGeoPackFieldHierarchyBean = new GeoPackFieldHierarchyBean(
					rs.getString(1)
					,rs.getString(2)
					,rs.getString(3)
					,ResultSetUtil.getInteger(rs.getObject(4))
					,rs.getString(5)
					,rs.getString(6)
				);
				myGeoPackFieldHierarchyBean.resetEBChangeStat();
				myGeoPackFieldHierarchyList.add(myGeoPackFieldHierarchyBean);
			}

			logger.debug("Method selectGeoPackFieldHierarchys() completed successfully");
			logger.debug(myGeoPackFieldHierarchyList.size() + " rows returned");

			return myGeoPackFieldHierarchyList;
		}
		catch (Exception t)
		{
			logger.error("Errors occured obtaining GeoPackFieldHierarchyBeans: "+t.getMessage());
			logger.error("SQL Stmt: \n"+sqlStmt.toString());
			throw t;
		}
		finally
		{
			myDBA.closeResultSet(rs);
		}
	} // end selectGeoPackFieldHierarchys()

	/**
	 * @param myDBA
	 * @param aGeoPackFieldRelationshipUUID
	 * @return ArrayList
	 * @throws Exception
	 */
	public ArrayList<GeoPackFieldHierarchyBean> selectGeoPackFieldHierarchys(DBAction myDBA, String aGeoPackFieldRelationshipUUID)
		throws Exception
	{
		// Fetches every hierarchy row whose GeoPackFieldRelationshipUUID equals the given string,
		// as a typed list. A call that passes a literal null as the second argument cannot
		// compile, because it matches both this overload and the bean overload and neither is more
		// specific.
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectGeoPackFieldHierarchys()");

		try
		{
			sqlStmt.append("SELECT GeoPackFieldHierarchyUUID, GeoPackFieldRelationshipUUID, HierarchyParentUUID, HierarchyLevel,\n");
			sqlStmt.append("   Code, AliasUUID\n");
			sqlStmt.append("FROM GeoPackFieldHierarchy\n");
			sqlStmt.append("WHERE GeoPackFieldRelationshipUUID = ");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldRelationshipUUID));

			if (logger.isDebugEnabled())
				logger.debug("GeoPackFieldHierarchy SELECT SQL: \n" + sqlStmt.toString() + "\n");

			myDBA.setStmtString(sqlStmt.toString());

			rs = myDBA.doSelect();

			// Empty, never null, when the relationship has no rows; the order is whatever the
			// database returns, since the query has no ORDER BY.
			ArrayList<GeoPackFieldHierarchyBean> myGeoPackFieldHierarchyList = new ArrayList<GeoPackFieldHierarchyBean>();
			GeoPackFieldHierarchyBean myGeoPackFieldHierarchyBean = null;

			while (rs.next())
			{
				myGeoPackFieldHierarchyBean = new GeoPackFieldHierarchyBean(
					rs.getString(1)
					,rs.getString(2)
					,rs.getString(3)
					,ResultSetUtil.getInteger(rs.getObject(4))
					,rs.getString(5)
					,rs.getString(6)
				);
				myGeoPackFieldHierarchyBean.resetEBChangeStat();
				myGeoPackFieldHierarchyList.add(myGeoPackFieldHierarchyBean);
			}

			logger.debug("Method selectGeoPackFieldHierarchys() completed successfully");
			logger.debug(myGeoPackFieldHierarchyList.size() + " rows returned");

			return myGeoPackFieldHierarchyList;
		}
		catch (Exception t)
		{
			logger.error("Errors occured obtaining GeoPackFieldHierarchyBeans: "+t.getMessage());
			logger.error("SQL Stmt: \n"+sqlStmt.toString());
			throw t;
		}
		finally
		{
			myDBA.closeResultSet(rs);
		}
	} // end selectGeoPackFieldHierarchys()

	
	/**
	 * @param myDBA
	 * @param aGeoPackFieldHierarchyBean
	 * @throws Exception
	 */
	public void insertGeoPackFieldHierarchy(DBAction myDBA, GeoPackFieldHierarchyBean aGeoPackFieldHierarchyBean)
		throws Exception
	{
		// Writes all six columns from the bean in one INSERT. The parent and alias getters feed
		// HierarchyParentUUID and AliasUUID.
		StringBuffer sqlStmt = new StringBuffer(1024);

		logger.debug("Entering method insertGeoPackFieldHierarchy()");

		try
		{
			sqlStmt.append("INSERT INTO GeoPackFieldHierarchy (");
			sqlStmt.append("   GeoPackFieldHierarchyUUID, GeoPackFieldRelationshipUUID, HierarchyParentUUID, HierarchyLevel,\n");
			sqlStmt.append("   Code, AliasUUID ) VALUES (\n");


			// The values are appended in the same order as the column list above, separated by
			// commas. Adding or moving a column means changing both lists together.
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getGeoPackFieldHierarchyUUID()));
			sqlStmt.append(",");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getGeoPackFieldRelationshipUUID()));
			sqlStmt.append(",");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getGeoPackFieldHierarchyParentId()));
			sqlStmt.append(",");
			// The level goes through the same toSQL call as the string values, so its SQL form
			// depends on how that helper handles the getter's type.
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getHierarchyLevel()));
			sqlStmt.append(",");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getCode()));
			sqlStmt.append(",");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getAliasId()));
			sqlStmt.append(")");

			if (logger.isDebugEnabled())
				logger.debug("GeoPackFieldHierarchy INSERT SQL: \n" + sqlStmt.toString() + "\n");

			myDBA.setStmtString(sqlStmt.toString());

			// The row count from the insert is not returned; a failure surfaces only as the
			// exception caught below.
			myDBA.doInsert();

			logger.debug("Method insertGeoPackFieldHierarchy() completed successfully");

			return;
		}
		catch (Exception t)
		{
			logger.error("Errors occured inserting into GeoPackFieldHierarchy: "+t.getMessage());
			logger.error("SQL Stmt: \n"+sqlStmt.toString());
			throw t;
		}
	} // end insertGeoPackFieldHierarchy()

	/**
	 * @param myDBA
	 * @param aGeoPackFieldHierarchyBean
	 * @return the count for the number of rows affected
	 * @throws Exception
	 */
	public int updateGeoPackFieldHierarchy(DBAction myDBA, GeoPackFieldHierarchyBean aGeoPackFieldHierarchyBean)
		throws Exception
	{
		// Overwrites all five non-key columns with the bean's current values, including null ones,
		// and selects the row by the bean's GeoPackFieldHierarchyUUID. Returns the row count from
		// doUpdate, which is 0 when no row has that UUID; this method raises no error for that
		// case.
		StringBuffer sqlStmt = new StringBuffer(1024);

		logger.debug("Entering method updateGeoPackFieldHierarchy()");

		try
		{
			sqlStmt.append("UPDATE GeoPackFieldHierarchy \n");
			// "SET" has no trailing space because the next fragment starts with one; the fragments
			// rely on each other's spacing.
			sqlStmt.append("SET");
			sqlStmt.append(" GeoPackFieldRelationshipUUID = ");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getGeoPackFieldRelationshipUUID()));
			sqlStmt.append(", HierarchyParentUUID = ");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getGeoPackFieldHierarchyParentId()));
			sqlStmt.append(", HierarchyLevel = ");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getHierarchyLevel()));
			sqlStmt.append(", Code = ");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getCode()));
			sqlStmt.append(", AliasUUID = ");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getAliasId()));

			// The newline separates the last SET value from the WHERE clause; without it the text
			// would run together.
			sqlStmt.append("\n");
			sqlStmt.append("WHERE GeoPackFieldHierarchyUUID = ");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getGeoPackFieldHierarchyUUID()));

			if (logger.isDebugEnabled())
				logger.debug("GeoPackFieldHierarchy UPDATE SQL: \n" + sqlStmt.toString() + "\n");

			myDBA.setStmtString(sqlStmt.toString());

			// doUpdate is also used for DELETE statements below; here it returns the number of
			// rows the UPDATE changed.
			int rowsUpdated = myDBA.doUpdate();

			logger.debug("Method updateGeoPackFieldHierarchy() completed successfully");
			logger.debug(rowsUpdated + " rows updated");

			return rowsUpdated;
		}
		catch (Exception t)
		{
			logger.error("Errors occured updating GeoPackFieldHierarchy: "+t.getMessage());
			logger.error("SQL Stmt: \n"+sqlStmt.toString());
			throw t;
		}
	} // end updateGeoPackFieldHierarchy()

	/**
	 * @param myDBA
	 * @param aGeoPackFieldHierarchyBean
	 * @return the count for the number of rows deleted
	 * @throws Exception
	 */
	public int deleteGeoPackFieldHierarchy(DBAction myDBA, GeoPackFieldHierarchyBean aGeoPackFieldHierarchyBean)
		throws Exception
	{
		// Deletes by the bean's GeoPackFieldHierarchyUUID only; no other field of the argument is
		// read. Returns the rows removed, 0 if none matched.
		StringBuffer sqlStmt = new StringBuffer(1024);

		logger.debug("Entering method deleteGeoPackFieldHierarchy()");

		try
		{
			sqlStmt.append("DELETE FROM GeoPackFieldHierarchy\n");
			sqlStmt.append("WHERE GeoPackFieldHierarchyUUID = ");
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldHierarchyBean.getGeoPackFieldHierarchyUUID()));

			if (logger.isDebugEnabled())
				logger.debug("GeoPackFieldHierarchy DELETE SQL: \n" + sqlStmt.toString() + "\n");

			myDBA.setStmtString(sqlStmt.toString());

			int rowsDeleted = myDBA.doUpdate();

			logger.debug("Method deleteGeoPackFieldHierarchy() completed successfully");
			logger.debug(rowsDeleted + " rows deleted");

			return rowsDeleted;
		}
		catch (Exception t)
		{
			logger.error("Errors occured deleting from GeoPackFieldHierarchy: "+t.getMessage());
			logger.error("SQL Stmt: \n"+sqlStmt.toString());
			throw t;
		}
	} // end deleteGeoPackFieldHierarchy()

	/**
	 * @param myDBA
	 * @param aGeoPackFieldRelationshipUUID
	 * @return the count for the number of rows deleted
	 * @throws Exception
	 */
	public int deleteGeoPackFieldHierarchyByRelationshipUUID(DBAction myDBA, String aGeoPackFieldRelationshipUUID)
		throws Exception
	{
		// Removes every hierarchy row tied to one relationship in a single statement, so the count
		// can be any number from 0 upward. Unlike the bean-based delete, it takes the relationship
		// UUID directly as a string.
		StringBuffer sqlStmt = new StringBuffer(1024);

		logger.debug("Entering method deleteGeoPackFieldHierarchyByRelationshipUUID()");

		try
		{
			sqlStmt.append("DELETE FROM GeoPackFieldHierarchy\n");
			sqlStmt.append("WHERE GeoPackFieldRelationshipUUID = ");
			// The whole WHERE value comes from the argument, so passing the wrong UUID deletes a
			// whole group of rows at once.
			sqlStmt.append(UtilString.toSQL(aGeoPackFieldRelationshipUUID));

			if (logger.isDebugEnabled())
				logger.debug("GeoPackFieldHierarchy DELETE SQL: \n" + sqlStmt.toString() + "\n");

			myDBA.setStmtString(sqlStmt.toString());

			int rowsDeleted = myDBA.doUpdate();

			logger.debug("Method deleteGeoPackFieldHierarchyByRelationshipUUID() completed successfully");
			logger.debug(rowsDeleted + " rows deleted");

			return rowsDeleted;
		}
		catch (Exception t)
		{
			logger.error("Errors occured deleting from GeoPackFieldHierarchy: "+t.getMessage());
			logger.error("SQL Stmt: \n"+sqlStmt.toString());
			throw t;
		}
	} // end deleteGeoPackFieldHierarchyByRelationshipUUID()

	/**
	 * @param myDBA
	 * @param aCode
	 * @return
	 * @throws Exception
	 */
	public ArrayList<GeoPackFieldHierarchyBean> selectGeoPackFieldHierarchysByCode(DBAction myDBA, String aCode)
		throws Exception
	{
		// Returns every row whose Code equals the given string, as a typed list in result-set
		// order. The list is empty when nothing matches.
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		// The entry, exit and error messages reuse the selectGeoPackFieldHierarchys wording, so
		// the log alone does not show which select method ran; the logged SQL with its WHERE Code
		// clause does.
		logger.debug("Entering method selectGeoPackFieldHierarchys()");

		try
		{
			sqlStmt.append("SELECT GeoPackFieldHierarchyUUID, GeoPackFieldRelationshipUUID, HierarchyParentUUID, HierarchyLevel,\n");
			sqlStmt.append("   Code, AliasUUID\n");
			sqlStmt.append("FROM GeoPackFieldHierarchy\n");
			sqlStmt.append("WHERE Code = ");
			sqlStmt.append(UtilString.toSQL(aCode));

			if (logger.isDebugEnabled())
				logger.debug("GeoPackFieldHierarchy SELECT SQL: \n" + sqlStmt.toString() + "\n");

			myDBA.setStmtString(sqlStmt.toString());

			rs = myDBA.doSelect();

			ArrayList<GeoPackFieldHierarchyBean> myGeoPackFieldHierarchyList = new ArrayList<GeoPackFieldHierarchyBean>();
			GeoPackFieldHierarchyBean myGeoPackFieldHierarchyBean = null;

			while (rs.next())
			{
				myGeoPackFieldHierarchyBean = new GeoPackFieldHierarchyBean(
					rs.getString(1)
					,rs.getString(2)
					,rs.getString(3)
					,ResultSetUtil.getInteger(rs.getObject(4))
					,rs.getString(5)
					,rs.getString(6)
				);
				// As in the other select paths, each bean's change status is reset before it is
				// added to the list.
				myGeoPackFieldHierarchyBean.resetEBChangeStat();
				myGeoPackFieldHierarchyList.add(myGeoPackFieldHierarchyBean);
			}

			logger.debug("Method selectGeoPackFieldHierarchys() completed successfully");
			logger.debug(myGeoPackFieldHierarchyList.size() + " rows returned");

			return myGeoPackFieldHierarchyList;
		}
		catch (Exception t)
		{
			logger.error("Errors occured obtaining GeoPackFieldHierarchyBeans: "+t.getMessage());
			logger.error("SQL Stmt: \n"+sqlStmt.toString());
			throw t;
		}
		finally
		{
			// Closes the result set after the loop finishes or an exception interrupts it, before
			// control returns to the caller.
			myDBA.closeResultSet(rs);
		}
	} // end selectGeoPackFieldHierarchysByCode()



} // end class GeoPackFieldHierarchyManager
