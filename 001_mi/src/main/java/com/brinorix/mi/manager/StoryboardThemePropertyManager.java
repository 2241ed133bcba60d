/*
 * Maintains the StoryboardThemeProperty rows that hold a theme's formatting values, keyed by
 * ThemeId, using a caller-supplied DBAction. Properties can be removed as a whole for a theme,
 * inserted one statement per bean, and loaded back as beans with cleared change status. To replace
 * a theme's properties, the caller runs deletePropertiesForTheme before insertThemeProperties;
 * otherwise the new rows are added next to the old ones.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.StoryboardThemePropertyBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Category;

public class StoryboardThemePropertyManager
{
	/**
	 * Static logger shared by all instances; errors log the statement that was being built or run.
	 */
	static Category themePropertyLogger = Category.getInstance(StoryboardThemePropertyManager.class.getName());

	/**
	 * Removes every property row of the theme with a single DELETE run through doUpdate. Unlike
	 * the other methods, it does not log the SQL at debug level.
	 */
	public void deletePropertiesForTheme(DBAction dba, Integer themeId) throws Exception
	{
		StringBuffer stmt = new StringBuffer(1024);
		themePropertyLogger.debug("Entering method deletePropertiesForTheme()");
		try
		{
			stmt.append("DELETE FROM StoryboardThemeProperty "); 
			stmt.append("WHERE ThemeId = ");
			stmt.append(UtilString.toSQL(themeId));

			dba.setStmtString(stmt.toString());
			dba.doUpdate();

			stmt = new StringBuffer(1024);
			themePropertyLogger.debug("Method deletePropertiesForTheme() completed successfully");
		}
		catch (Exception e)
		{
			themePropertyLogger.error("Errors occured deleting from StoryboardTheme: " + e.getMessage());
			themePropertyLogger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}







	/**
	 * 
	 * Saves the information about theme properties to the database, one
	 * insert per property.
	 * 
	 * @param dba
	 * @param props This is list of all the formatting elements and their current values for the 
	 * theme.
	 * @throws Exception
	 */
	public void insertThemeProperties(DBAction dba, ArrayList<StoryboardThemePropertyBean> props) throws Exception
	{
		StringBuffer stmt = new StringBuffer(1024);
		themePropertyLogger.debug("Entering method insertThemeProperties()");
		try
		{
			// When the list is empty the loop never runs and no statement reaches the database.
			Iterator propertiesIter = props.iterator();
			while (propertiesIter.hasNext())
			{
				StoryboardThemePropertyBean prop = (StoryboardThemePropertyBean) propertiesIter.next();
				// Each property gets its own INSERT, which runs before the next is built, so rows
				// for earlier properties have already been passed to doInsert when a later one
				// fails.
				stmt.append("INSERT INTO StoryboardThemeProperty ( ThemeId, FormatKey, ContentType, SlideType, FormatValue  ) VALUES (\n"); 
				stmt.append(UtilString.toSQL(prop.getThemeId()));
				stmt.append(",\n");
				stmt.append(UtilString.toSQL(prop.getFormatKey()));
				stmt.append(",\n");
				stmt.append(UtilString.toSQL(prop.getContentType()));
				stmt.append(",\n");
				stmt.append(UtilString.toSQL(prop.getSlideType()));
				stmt.append(",\n");
				stmt.append(UtilString.toSQL(prop.getFormatValue()));
				stmt.append(")\n");

				dba.setStmtString(stmt.toString());
				dba.doInsert();

				// A fresh buffer for each property keeps each statement to a single INSERT, so the
				// catch block logs only the statement that failed.
				stmt = new StringBuffer(1024);
			}

			themePropertyLogger.debug("Method insertThemeProperties() completed successfully");
		}

		catch (Exception e)
		{
			themePropertyLogger.error("Errors occured inserting into StoryboardTheme: " + e.getMessage());
			themePropertyLogger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}



	/**
	 * 
	 * Retrieves information about a theme from a database.  This returns a list
	 * of name value pairs describing the value for each entry in the list of configurable properties
	 * for StoryboardSlides.
	 * 
	 * 
	 * @param dba
	 * @param ThemeId
	 * @throws Exception
	 */
	public ArrayList<StoryboardThemePropertyBean> loadPropertiesForTheme(DBAction dba, Integer ThemeId) throws Exception
	{
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		// An empty list, not null, is returned when the theme has no property rows.
		ArrayList<StoryboardThemePropertyBean> properties = new ArrayList<StoryboardThemePropertyBean>();
		themePropertyLogger.debug("Entering method loardPropertiesForTheme()");
		try
		{
			ArrayList<StoryboardThemePropertyBean> returnList = new ArrayList<StoryboardThemePropertyBean>();
			stmt.append("SELECT ThemeId, FormatKey, ContentType, SlideType, FormatValue"); 
			stmt.append(" FROM StoryboardThemeProperty\n"); 
			stmt.append("WHERE ThemeId = ");
			stmt.append(UtilString.toSQL(ThemeId));

			boolean isDebugEnabled = themePropertyLogger.isDebugEnabled();
			if (isDebugEnabled)
				themePropertyLogger.debug("Theme SELECT SQL: \n" + stmt.toString() + "\n");

			dba.setStmtString(stmt.toString());
			rs = dba.doSelect();
			while (rs.next())
			{
				// Arguments follow the SELECT order ThemeId, FormatKey, ContentType, SlideType,
				// FormatValue; a NULL ThemeId reaches getInteger as 0 through JDBC's getInt.
				StoryboardThemePropertyBean prop = 
					new StoryboardThemePropertyBean(
						ResultSetUtil.getInteger(rs.getInt(1)), rs.getString(2), rs.getString(3), 
						rs.getString(4), rs.getString(5));
					// Clearing the change status marks each loaded property as matching its stored
					// row.
					prop.resetEBChangeStat();
					properties.add(prop);
			}

			themePropertyLogger.debug("Method loardPropertiesForTheme completed successfully()");
			return properties;
		}
		catch (Exception e)
		{
			themePropertyLogger.error("Errors occured obtaining themes: " + e.getMessage());
			themePropertyLogger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
		finally
		{
			// The result set is closed whether the loop completed or threw; rs is null if doSelect
			// itself failed.
			dba.closeResultSet(rs);
		}
	}

}
