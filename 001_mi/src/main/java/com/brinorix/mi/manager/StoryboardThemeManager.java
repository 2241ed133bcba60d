/*
 * Reads and writes rows of the StoryboardTheme table through a caller-supplied DBAction, building
 * each SQL statement as text from bean getters or id arguments. Each method follows the same
 * order: build the statement in a StringBuffer, log it when debug is on, hand it to dba with
 * setStmtString, then run doInsert, doUpdate or doSelect. Top-level themes carry ThemeTypeCode
 * 'MAIN' and are found by IpOrg; section themes carry 'THEME' and point to their parent through
 * ParentThemeId. Deletion only sets StatusCode to 'DELETED', which the list queries filter out.
 * Beans that are loaded or saved have their change status reset, so they start out matching the
 * database.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public class StoryboardThemeManager
{
	/**
	 * One static logger is shared by every method and instance; on failure each method logs the
	 * SQL text it had built before rethrowing.
	 */
	static Category themeLogger = Category.getInstance(StoryboardThemeManager.class.getName());

	/**
	 * 
	 * Inserts a single theme information into the database.  
	 * This method does NOT set the ThemeImage.
	 * 
	 * 
	 * @param dba
	 * @param theme
	 * @throws Exception
	 */
	public void insertTheme(DBAction dba, StoryboardThemeBean theme) throws Exception
	{
		// The buffer is declared outside the try so that the catch block can log whatever part of
		// the statement had been built when the failure happened.
		StringBuffer stmt = new StringBuffer(1024);
		themeLogger.debug("Entering method insertTheme()");
		try
		{
			// The column list must stay in the same order as the values appended below, since
			// values are matched to columns by position; EndDate is not among these columns,
			// unlike the update and the selects.
			stmt.append("INSERT INTO StoryboardTheme ( ThemeId, ThemeTypeCode, IpOrg, CreationDate, LastModifiedDate, StatusCode,");
			stmt.append(" ThemeName, ThemeDescription, ThumbImageId, IpAuthor, IpLastModifier, DefaultTheme, ParentThemeId ) VALUES (\n"); 
			// Each value goes through UtilString.toSQL and is followed by a comma and newline,
			// except the last, which closes the VALUES list.
			stmt.append(UtilString.toSQL(theme.getThemeId()));
			stmt.append(",\n");
			stmt.append(UtilString.toSQL(theme.getThemeTypeCode()));
			stmt.append(",\n");
			stmt.append(UtilString.toSQL(theme.getIpOrg()));
			stmt.append(",\n");
			stmt.append(UtilString.toSQL(theme.getCreationDate()));
			stmt.append(",\n");
			stmt.append(UtilString.toSQL(theme.getLastModifiedDate()));
			stmt.append(",\n");
			stmt.append(UtilString.toSQL(theme.getStatusCode()));
			stmt.append(",\n");
			stmt.append(UtilString.toSQL(theme.getThemeName()));
			stmt.append(",\n");
			stmt.append(UtilString.toSQL(theme.getThemeDescription()));
			stmt.append(",\n");
			stmt.append(UtilString.toSQL(theme.getThumbImageId()));
			stmt.append(",\n");
			stmt.append(UtilString.toSQL(theme.getIpAuthor()));
			stmt.append(",\n");
			stmt.append(UtilString.toSQL(theme.getIpLastModifier()));
			stmt.append(",\n");
			stmt.append(UtilString.toSQL(theme.getDefaultTheme()));
			stmt.append(",\n");
			stmt.append(UtilString.toSQL(theme.getParentThemeId()));
			stmt.append(")\n");

			// The check keeps the long concatenated SQL string from being built when debug output
			// is off.
			boolean isDebugEnabled = themeLogger.isDebugEnabled();
			if (isDebugEnabled)
				themeLogger.debug("Theme INSERT SQL: \n" + stmt.toString() + "\n");

			// dba holds a single statement string, so setStmtString must come before doInsert or
			// the insert runs whatever statement was set last.
			dba.setStmtString(stmt.toString());
			dba.doInsert();

			themeLogger.debug("Method insertTheme() completed successfully");
		}
		catch (Exception e)
		{
			themeLogger.error("Errors occured inserting into StoryboardTheme: " + e.getMessage());
			themeLogger.error("SQL Stmt: \n" + stmt.toString());
			// The original exception is rethrown after logging, so callers still see the database
			// error and can handle their transaction.
			throw e;
		}
	}




	/**
	 * Rewrites every column of the row whose ThemeId matches the bean, including EndDate, which
	 * the insert does not set. When no row matches, doUpdate's count is only logged and nothing is
	 * thrown. After a successful update, the bean's change status is cleared.
	 */
	public void updateTheme(DBAction dba, StoryboardThemeBean theme) throws Exception
	{
		StringBuffer stmt = new StringBuffer(1024);
		themeLogger.debug("Entering method updateTheme()");
		try
		{
			stmt.append("UPDATE StoryboardTheme\n");
			stmt.append("SET ThemeId = ");
			stmt.append(UtilString.toSQL(theme.getThemeId()));
			stmt.append(", ThemeTypeCode = ");
			stmt.append(UtilString.toSQL(theme.getThemeTypeCode()));
			stmt.append(", IpOrg = ");
			stmt.append(UtilString.toSQL(theme.getIpOrg()));
			stmt.append(", CreationDate = ");
			stmt.append(UtilString.toSQL(theme.getCreationDate()));
			stmt.append(", LastModifiedDate = ");
			stmt.append(UtilString.toSQL(theme.getLastModifiedDate()));
			stmt.append(", StatusCode = ");
			stmt.append(UtilString.toSQL(theme.getStatusCode()));
			stmt.append(", ThemeName = ");
			stmt.append(UtilString.toSQL(theme.getThemeName()));
			stmt.append(", ThemeDescription = ");
			stmt.append(UtilString.toSQL(theme.getThemeDescription()));
			stmt.append(", ThumbImageId = ");
			stmt.append(UtilString.toSQL(theme.getThumbImageId()));
			stmt.append(", IpAuthor = ");
			stmt.append(UtilString.toSQL(theme.getIpAuthor()));
			stmt.append(", IpLastModifier = ");
			stmt.append(UtilString.toSQL(theme.getIpLastModifier()));
			stmt.append(", DefaultTheme = ");
			stmt.append(UtilString.toSQL(theme.getDefaultTheme()));
			stmt.append(", ParentThemeId = ");
			stmt.append(UtilString.toSQL(theme.getParentThemeId()));
			stmt.append(", EndDate = ");
			stmt.append(UtilString.toSQL(theme.getEndDate()));	

			// The WHERE clause uses the same id as the SET clause, so ThemeId is assigned its own
			// value and a theme's id cannot be changed through this method.
			stmt.append("\nWHERE ThemeId = ");
			stmt.append(UtilString.toSQL(theme.getThemeId()));

			boolean isDebugEnabled = themeLogger.isDebugEnabled();
			if (isDebugEnabled)
				themeLogger.debug("Slide update SQL: \n" + stmt.toString() + "\n");

			dba.setStmtString(stmt.toString());
			int rc = dba.doUpdate();
			// Reached only when doUpdate returns normally; if it throws, the reset is skipped and
			// the bean keeps its changed status.
			theme.resetEBChangeStat();
			themeLogger.debug("Method updateTheme() - number rows updated" + rc);
		}
		catch (Exception e)
		{
			themeLogger.error("Errors occured inserting into StoryboardTheme: " + e.getMessage());
			themeLogger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}


	

	/**
	 * Sets the status of the theme to Deleted instead of removing the row.
	 * 
	 * @param dba
	 * @param themeId
	 * @throws Exception
	 */
	public void setThemeDeleted(DBAction dba, Integer themeId) throws Exception
	{
		StringBuffer stmt = new StringBuffer(1024);
		themeLogger.debug("Entering method setThemeDeleted()");
		try
		{
			stmt.append("UPDATE StoryboardTheme\n");
			// The row is kept and only its status changes, so its properties and any section rows
			// pointing at it stay in place.
			stmt.append("SET StatusCode = 'DELETED'");
			stmt.append("\n WHERE ThemeId = ");
			// With no ThemeTypeCode condition, a section theme can be marked deleted by its id as
			// well as a main theme.
			stmt.append(UtilString.toSQL(themeId));	

			boolean isDebugEnabled = themeLogger.isDebugEnabled();
			if (isDebugEnabled)
				themeLogger.debug("setThemeDeleted update SQL: \n" + stmt.toString() + "\n");

			dba.setStmtString(stmt.toString());
			int rc = dba.doUpdate();
			themeLogger.debug("Method setThemeDeleted - number rows updated" + rc);
		}
		catch (Exception e)
		{
			themeLogger.error("Errors occured setting theme deleted: " + e.getMessage());
			themeLogger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}




	/**
	 * 
	 * Loads information about themes from the database.  This does NOT
	 * set the thumbnail image.  This method only loads themes that are
	 * full slide themes, not the section themes.
	 * 
	 * 
	 * @param dba
	 * @param ipOrg
	 * @throws Exception
	 */
	public ArrayList<StoryboardThemeBean> selectThemes(DBAction dba, Integer ipOrg) throws Exception
	{
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		// The list is created up front, so an organisation with no matching rows gets an empty
		// list, not null.
		ArrayList<StoryboardThemeBean> themes = new ArrayList<StoryboardThemeBean>();
		themeLogger.debug("Entering method selectThemes()");
		try
		{
			stmt.append("SELECT ThemeId, ThemeTypeCode, IpOrg, CreationDate, LastModifiedDate, StatusCode, ThemeName, ThemeDescription,");
			stmt.append(" ThumbImageId, IpAuthor, IpLastModifier, DefaultTheme, ParentThemeId, EndDate");
			stmt.append(" FROM StoryboardTheme\n"); 
			stmt.append("WHERE IpOrg = ");
			stmt.append(UtilString.toSQL(ipOrg));
			// Soft-deleted themes are excluded, and the type condition on the next line keeps
			// section themes out of this list.
			stmt.append("\nAND StatusCode <> 'DELETED'");
			stmt.append("\nAND ThemeTypeCode = 'MAIN'");

			boolean isDebugEnabled = themeLogger.isDebugEnabled();
			if (isDebugEnabled)
				themeLogger.debug("Theme SELECT SQL: \n" + stmt.toString() + "\n");

			dba.setStmtString(stmt.toString());
			rs = dba.doSelect();
			while (rs.next())
			{
				// Constructor arguments follow the SELECT column positions 1 to 14. For a SQL
				// NULL, JDBC's getInt returns 0 and getBoolean returns false, so
				// ResultSetUtil.getInteger receives 0 for a NULL id column.
				StoryboardThemeBean theme = 
					new StoryboardThemeBean(
						ResultSetUtil.getInteger(rs.getInt(1)), rs.getString(2), ResultSetUtil.getInteger(rs.getInt(3)), 
						rs.getTimestamp(4), rs.getTimestamp(5), rs.getString(6), rs.getString(7), 
						rs.getString(8), ResultSetUtil.getInteger(rs.getInt(9)), ResultSetUtil.getInteger(rs.getInt(10)), 
						ResultSetUtil.getInteger(rs.getInt(11)), rs.getBoolean(12), ResultSetUtil.getInteger(rs.getInt(13)), 
						rs.getTimestamp(14));
					// Clearing the change status right after construction makes a freshly loaded
					// bean count as unchanged.
					theme.resetEBChangeStat();
					themes.add(theme);
			}

			themeLogger.debug("Method selectThemes() completed successfully");
			return themes;
		}
		catch (Exception e)
		{
			themeLogger.error("Errors occured obtaining themes: " + e.getMessage());
			themeLogger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
		finally
		{
			// Runs on success and on failure; rs is still null if doSelect threw before returning.
			dba.closeResultSet(rs);
		}
	}


	/**
	 * 
	 * Loads the section themes whose parent is the given theme from the
	 * database.  This does NOT set the thumbnail image.
	 * 
	 * 
	 * @param dba
	 * @param theme the parent theme.
	 * @throws Exception
	 */
	public ArrayList<StoryboardThemeBean> selectSectionsForTheme(DBAction dba, StoryboardThemeBean theme) throws Exception
	{
		// Only the parent's ThemeId is used, so this gives the same result as
		// selectSectionsForThemeId called with that id.
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		ArrayList<StoryboardThemeBean> sections = new ArrayList<StoryboardThemeBean>();
		themeLogger.debug("Entering method selectThemes()");
		try
		{
			stmt.append("SELECT ThemeId, ThemeTypeCode, IpOrg, CreationDate, LastModifiedDate, StatusCode, ThemeName, ThemeDescription,");
			stmt.append(" ThumbImageId, IpAuthor, IpLastModifier, DefaultTheme, ParentThemeId, EndDate");
			stmt.append(" FROM StoryboardTheme\n"); 
			stmt.append("WHERE ParentThemeId = ");
			stmt.append(UtilString.toSQL(theme.getThemeId()));
			stmt.append("\nAND StatusCode <> 'DELETED'");
			// Section rows are told apart from top-level themes by the 'THEME' type code, against
			// 'MAIN' in selectThemes.
			stmt.append("\nAND ThemeTypeCode = 'THEME'");

			boolean isDebugEnabled = themeLogger.isDebugEnabled();
			if (isDebugEnabled)
				themeLogger.debug("Theme SELECT SQL: \n" + stmt.toString() + "\n");

			dba.setStmtString(stmt.toString());
			rs = dba.doSelect();
			while (rs.next())
			{
				StoryboardThemeBean section = 
					new StoryboardThemeBean(
						ResultSetUtil.getInteger(rs.getInt(1)), rs.getString(2), ResultSetUtil.getInteger(rs.getInt(3)), 
						rs.getTimestamp(4), rs.getTimestamp(5), rs.getString(6), rs.getString(7), 
						rs.getString(8), ResultSetUtil.getInteger(rs.getInt(9)), ResultSetUtil.getInteger(rs.getInt(10)), 
						ResultSetUtil.getInteger(rs.getInt(11)), rs.getBoolean(12), ResultSetUtil.getInteger(rs.getInt(13)), 
						rs.getTimestamp(14));
				section.resetEBChangeStat();
				sections.add(section);
			}

			themeLogger.debug("Method selectThemes() completed successfully");
			return sections;
		}
		catch (Exception e)
		{
			themeLogger.error("Errors occured obtaining themes: " + e.getMessage());
			themeLogger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
		finally
		{
			dba.closeResultSet(rs);
		}
	}





	/**
	 * 
	 * Loads the section themes whose parent has the given theme id from the
	 * database.  This does NOT set the thumbnail image.
	 * 
	 * 
	 * @param dba
	 * @param parentThemeId is the theme id of the parent theme.
	 * @throws Exception
	 */
	public ArrayList<StoryboardThemeBean> selectSectionsForThemeId(DBAction dba, Integer parentThemeId) throws Exception
	{
		// Lists the non-deleted section themes of a parent, given the parent's id directly instead
		// of its bean.
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		ArrayList<StoryboardThemeBean> sections = new ArrayList<StoryboardThemeBean>();
		themeLogger.debug("Entering method selectThemes()");
		try
		{
			stmt.append("SELECT ThemeId, ThemeTypeCode, IpOrg, CreationDate, LastModifiedDate, StatusCode, ThemeName, ThemeDescription,");
			stmt.append(" ThumbImageId, IpAuthor, IpLastModifier, DefaultTheme, ParentThemeId, EndDate");
			stmt.append(" FROM StoryboardTheme\n"); 
			stmt.append("WHERE ParentThemeId = ");
			stmt.append(UtilString.toSQL(parentThemeId));
			stmt.append("\nAND StatusCode <> 'DELETED'");
			stmt.append("\nAND ThemeTypeCode = 'THEME'");

			boolean isDebugEnabled = themeLogger.isDebugEnabled();
			if (isDebugEnabled)
				themeLogger.debug("Theme SELECT SQL: \n" + stmt.toString() + "\n");

			dba.setStmtString(stmt.toString());
			rs = dba.doSelect();
			while (rs.next())
			{
				// The mapping is the same fourteen-column order used by the other selects, so a
				// change to the SELECT list has to be made in all of them.
				StoryboardThemeBean section = 
					new StoryboardThemeBean(
						ResultSetUtil.getInteger(rs.getInt(1)), rs.getString(2), ResultSetUtil.getInteger(rs.getInt(3)), 
						rs.getTimestamp(4), rs.getTimestamp(5), rs.getString(6), rs.getString(7), 
						rs.getString(8), ResultSetUtil.getInteger(rs.getInt(9)), ResultSetUtil.getInteger(rs.getInt(10)), 
						ResultSetUtil.getInteger(rs.getInt(11)), rs.getBoolean(12), ResultSetUtil.getInteger(rs.getInt(13)), 
						rs.getTimestamp(14));
				section.resetEBChangeStat();
				sections.add(section);
			}

			themeLogger.debug("Method selectThemes() completed successfully");
			return sections;
		}
		catch (Exception e)
		{
			themeLogger.error("Errors occured obtaining themes: " + e.getMessage());
			themeLogger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
		finally
		{
			dba.closeResultSet(rs);
		}
	}





	/**
	 * Select just one theme  by using the theme id
	 * 
	 * 
	 * @param dba
	 * @param themeId
	 * @throws Exception
	 */
	
	public StoryboardThemeBean selectTheme(DBAction dba, Integer themeId) throws Exception
	{
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet rs = null;
		// Stays null when no row matches, and that null is what the caller receives.
		StoryboardThemeBean theme = null;
		themeLogger.debug("Entering method selectThemes()");
		try
		{
			stmt.append("SELECT ThemeId, ThemeTypeCode, IpOrg, CreationDate, LastModifiedDate, StatusCode, ThemeName, ThemeDescription,");
			stmt.append(" ThumbImageId, IpAuthor, IpLastModifier, DefaultTheme, ParentThemeId, EndDate");
			stmt.append(" FROM StoryboardTheme\n"); 
			stmt.append("WHERE ThemeId = ");
			stmt.append(UtilString.toSQL(themeId));
			// Only 'MAIN' themes are returned, so a section id gives null. There is no status
			// condition, so a theme already marked 'DELETED' is still returned.
			stmt.append("\nAND ThemeTypeCode = 'MAIN'"); 

			boolean isDebugEnabled = themeLogger.isDebugEnabled();
			if (isDebugEnabled)
				themeLogger.debug("Theme SELECT SQL: \n" + stmt.toString() + "\n");

			dba.setStmtString(stmt.toString());
			rs = dba.doSelect();
			// Only the first row is read; any further rows returned for the id are ignored.
			if (rs.next())
			{
				theme = new StoryboardThemeBean(
							ResultSetUtil.getInteger(rs.getInt(1)), rs.getString(2), ResultSetUtil.getInteger(rs.getInt(3)), 
							rs.getTimestamp(4), rs.getTimestamp(5), rs.getString(6), rs.getString(7), 
							rs.getString(8), ResultSetUtil.getInteger(rs.getInt(9)), ResultSetUtil.getInteger(rs.getInt(10)), 
							ResultSetUtil.getInteger(rs.getInt(11)), rs.getBoolean(12), ResultSetUtil.getInteger(rs.getInt(13)), 
							rs.getTimestamp(14));
				theme.resetEBChangeStat();
			}

			themeLogger.debug("Method selectThemes() completed successfully");
			return theme;
		}
		catch (Exception e)
		{
			themeLogger.error("Errors occured obtaining themes: " + e.getMessage());
			themeLogger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
		finally
		{
			dba.closeResultSet(rs);
		}
	}

}
