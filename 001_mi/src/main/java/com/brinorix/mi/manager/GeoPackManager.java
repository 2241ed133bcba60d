/*
 * Reads and writes rows of the GeoPack table through a DBAction that the caller passes in. Each
 * method builds the SQL text in a StringBuffer from fixed column lists and bean values rendered by
 * UtilString.toSQL. It hands that text to the action with setStmtString and then runs it with
 * doSelect, doInsert or doUpdate. Reads map the five columns by position into GeoPackBean objects
 * and call resetEBChangeStat on each one; writes take their values from a bean's getters and use
 * PackUUID to pick the row. The class holds no state besides its static logger, so one instance
 * can serve any number of DBAction objects.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.GeoPackBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Manages GeoPack table
 */
public class GeoPackManager {
    private static final String geoPackRevisionId = "$Id: GeoPackManager.java,v 1.4 2014/08/14 04:44:38 jdoe Exp $";

    /**
     * Shared by every instance and method: entry and completion go out at debug level, and
     * failures go out at error level together with the statement text.
     */
    static Category geoPackLogger = Category.getInstance(GeoPackManager.class.getName());

    /**
     * Selects a single GeoPack record
     * @param action Database action
     * @param pack UUID of GeoPack
     * @return GeoPackBean for selected pack
     * @throws Exception Errors occured obtaining bean
     */
    public GeoPackBean selectGeoPack (DBAction action, String pack)
            throws Exception
    {
        // Wraps the bare UUID in a bean so this lookup uses the same SQL and error handling as the
        // bean-based overload. Only PackUUID is set, and that is the only field the overload
        // reads.
        GeoPackBean gpb = new GeoPackBean();
        gpb.setPackUUID(pack);

        return selectGeoPack(action, gpb);
    }

    /**
     * Selects a single GeoPack record
     * @param action Database action
     * @param geoPack Bean containing GeoPack to select
     * @return GeoPackBean for selected pack
     * @throws Exception Errors occured obtaining bean
     */
    public GeoPackBean selectGeoPack (DBAction action, GeoPackBean geoPack)
            throws Exception
    {
        // 1024 is only the starting capacity; the buffer grows if the statement is longer.
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        // Stays null unless a row matches, so a caller gets null rather than an exception when the
        // UUID is unknown.
        GeoPackBean rtnBean = null;

        geoPackLogger.debug("Entering method selectGeoPack()");

        try{
            sqlStmt.append("SELECT PackUUID, PackName, ReleaseTimestamp, LoadTimestamp, PackDescription\n");
            sqlStmt.append("FROM GeoPack\n");
            sqlStmt.append("WHERE PackUUID = ");
            sqlStmt.append(UtilString.toSQL(geoPack.getPackUUID()));

            // The guard avoids building the concatenated log string when debug output is off.
            if (geoPackLogger.isDebugEnabled()) {
                geoPackLogger.debug("GeoPack SELECT SQL: \n" + sqlStmt.toString() + "\n");
            }

            // The statement has to be set on the action before doSelect runs it, because the
            // action carries the text between the two calls.
            action.setStmtString(sqlStmt.toString());
            rs = action.doSelect();

            // Only the first row is read. Indexes 1 to 5 follow the SELECT list (PackUUID,
            // PackName, ReleaseTimestamp, LoadTimestamp, PackDescription), which is also the
            // constructor's argument order, so reordering one means changing the other.
            if (rs.next()) {
                rtnBean = new GeoPackBean(rs.getString(1), rs.getString(2), rs.getTimestamp(3), rs.getTimestamp(4), rs.getString(5));
                // Every bean built from a row goes through resetEBChangeStat before it leaves this
                // class; a new read path should do the same.
                rtnBean.resetEBChangeStat();
            }

            geoPackLogger.debug("Method selectGeoPack() completed successfully");
        } catch (Exception e) {
            geoPackLogger.error("Errors occured obtaining GeoPackBean: " + e.getMessage());
            geoPackLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            // The same exception object is rethrown, so callers see its original type; the two log
            // lines above are the only record of the failing SQL.
            throw e;
        } finally {
            // Runs on both success and failure; rs is still null here if the failure happened
            // before doSelect returned.
            action.closeResultSet(rs);
        }

        return rtnBean;
    }

    /**
     * Selects a collection of GeoPack record
     * @param action Database action
     * @param geoPack Bean containing GeoPack to select
     * @return ArrayList containing GeoPack beans
     * @throws Exception Errors occured obtaining bean
     */
    public ArrayList selectGeoPacks (DBAction action, GeoPackBean geoPack)
            throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        ArrayList rtnBean = null;

        geoPackLogger.debug("Entering method selectGeoPacks()");

        try{
            sqlStmt.append("SELECT PackUUID, PackName, ReleaseTimestamp, LoadTimestamp, PackDescription\n");
            sqlStmt.append("FROM GeoPack\n");
            // The filter is the same single-key match that selectGeoPack uses. The list therefore
            // holds every row whose PackUUID equals the bean's, in whatever order the database
            // returns them.
            sqlStmt.append("WHERE PackUUID = ");
            sqlStmt.append(UtilString.toSQL(geoPack.getPackUUID()));

            if (geoPackLogger.isDebugEnabled()) {
                geoPackLogger.debug("GeoPack SELECT SQL: \n" + sqlStmt.toString() + "\n");
            }

            action.setStmtString(sqlStmt.toString());
            rs = action.doSelect();

            // The list is created only after the select returns, so an empty result gives an empty
            // list, while a failure gives an exception rather than null.
            rtnBean = new ArrayList();

            GeoPackBean gpb = null;
            while (rs.next()) {
                gpb = new GeoPackBean(rs.getString(1), rs.getString(2), rs.getTimestamp(3), rs.getTimestamp(4), rs.getString(5));
                gpb.resetEBChangeStat();
                rtnBean.add(gpb);
            }

            geoPackLogger.debug("Method selectGeoPacks() completed successfully");
            geoPackLogger.debug(rtnBean.size() + " rows returned");

        } catch (Exception e) {
            geoPackLogger.error("Errors occured obtaining GeoPackBeans: " + e.getMessage());
            geoPackLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            throw e;
        } finally {
            action.closeResultSet(rs);
        }

        return rtnBean;
    }

    /**
     * Load all GeoPacks records
     * @param action Database action
     * @return ArrayList containing GeoPack beans
     * @throws Exception Errors occured obtaining bean
     */
    public ArrayList<GeoPackBean> loadAllGeoPacks (DBAction action)
            throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        ArrayList<GeoPackBean> rtnBean = null;

        geoPackLogger.debug("Entering method selectGeoPacks()");

        try{
            sqlStmt.append("SELECT PackUUID, PackName, ReleaseTimestamp, LoadTimestamp, PackDescription\n");
            // There is no WHERE clause, so every GeoPack row is returned; without ORDER BY, the
            // order is left to the database.
            sqlStmt.append("FROM GeoPack\n");

            if (geoPackLogger.isDebugEnabled()) {
                geoPackLogger.debug("GeoPack SELECT SQL: \n" + sqlStmt.toString() + "\n");
            }

            action.setStmtString(sqlStmt.toString());
            rs = action.doSelect();

            // An empty table gives an empty list.
            rtnBean = new ArrayList<GeoPackBean>();

            GeoPackBean gpb = null;
            while (rs.next()) {
                gpb = new GeoPackBean(rs.getString(1), rs.getString(2), rs.getTimestamp(3), rs.getTimestamp(4), rs.getString(5));
                gpb.resetEBChangeStat();
                rtnBean.add(gpb);
            }

            geoPackLogger.debug("Method selectGeoPacks() completed successfully");
            geoPackLogger.debug(rtnBean.size() + " rows returned");

        } catch (Exception e) {
            geoPackLogger.error("Errors occured obtaining GeoPackBeans: " + e.getMessage());
            geoPackLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            throw e;
        } finally {
            action.closeResultSet(rs);
        }

        return rtnBean;
    }

    /**
     * Inserts a GeoPack record
     * @param action Database action
     * @param geoPack Bean containing GeoPack details
     * @throws Exception Errors occured inserting bean
     */
    public void insertGeoPack (DBAction action, GeoPackBean geoPack)
            throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);

        geoPackLogger.debug("Entering method insertGeoPack()");

        try{
            sqlStmt.append("INSERT INTO GeoPack (");
            // The VALUES list below must follow this column order, because values are matched by
            // position. Five values need four commas between them.
            sqlStmt.append("   PackUUID, PackName, ReleaseTimestamp, LoadTimestamp, PackDescription ) VALUES (\n");
            sqlStmt.append(UtilString.toSQL(geoPack.getPackUUID()));
            sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(geoPack.getPackName()));
            sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(geoPack.getReleaseTimestamp()));
            sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(geoPack.getLoadTimestamp()));
            sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(geoPack.getPackDescription()));
            sqlStmt.append(")");

            if (geoPackLogger.isDebugEnabled()) {
                geoPackLogger.debug("GeoPack INSERT SQL: \n" + sqlStmt.toString() + "\n");
            }

            action.setStmtString(sqlStmt.toString());

            // The result of doInsert is not read, so a failed insert is reported to the caller
            // only by an exception.
            action.doInsert();

            geoPackLogger.debug("Method insertGeoPack() completed successfully");
        } catch (Exception e) {
            geoPackLogger.error("Errors occured inserting into GeoPack: " + e.getMessage());
            geoPackLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            throw e;
        }
    }

    /**
     * Updates a GeoPack record
     * @param action Database action
     * @param geoPack Bean containing GeoPack details
     * @return Number of records updated
     * @throws Exception Errors occured updating bean
     */
    public int updateGeoPack (DBAction action, GeoPackBean geoPack)
            throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);

        int rowsUpdated = 0;

        geoPackLogger.debug("Entering method updateGeoPack()");

        try{
            // All four non-key columns are rewritten from whatever the bean holds, including
            // fields the caller never set. PackUUID is used only in WHERE and is never changed.
            sqlStmt.append("UPDATE GeoPack \n");
            sqlStmt.append("SET PackName = ");
            sqlStmt.append(UtilString.toSQL(geoPack.getPackName()));
            sqlStmt.append(", ReleaseTimestamp = ");
            sqlStmt.append(UtilString.toSQL(geoPack.getReleaseTimestamp()));
            sqlStmt.append(", LoadTimestamp = ");
            sqlStmt.append(UtilString.toSQL(geoPack.getLoadTimestamp()));
            sqlStmt.append(", PackDescription = ");
            sqlStmt.append(UtilString.toSQL(geoPack.getPackDescription()));
            sqlStmt.append("\n");
            sqlStmt.append("WHERE PackUUID = ");
            sqlStmt.append(UtilString.toSQL(geoPack.getPackUUID()));

            if (geoPackLogger.isDebugEnabled()) {
                geoPackLogger.debug("GeoPack UPDATE SQL: \n" + sqlStmt.toString() + "\n");
            }

            action.setStmtString(sqlStmt.toString());
            // The count comes from doUpdate: it is 0 when no row has the UUID, and that case is
            // returned to the caller rather than raised as an error.
            rowsUpdated = action.doUpdate();

            geoPackLogger.debug("Method updateGeoPack() completed successfully");
            geoPackLogger.debug(rowsUpdated + " rows updated");
        } catch (Exception e) {
            geoPackLogger.error("Errors occured updating GeoPack: " + e.getMessage());
            geoPackLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            throw e;
        }

        return rowsUpdated;
    }

    /**
     * Deletes a GeoPack record
     * @param action Database action
     * @param geoPack Bean containing GeoPack to delete
     * @return Number of records deleted
     * @throws Exception Errors occured deleting bean
     */
    public int deleteGeoPack (DBAction action, GeoPackBean geoPack)
            throws Exception
    {
        StringBuffer sqlStmt = new StringBuffer(1024);

        int rowsUpdated = 0;

        geoPackLogger.debug("Entering method deleteGeoPack()");

        try{
            sqlStmt.append("DELETE FROM GeoPack\n");
            sqlStmt.append("WHERE PackUUID = ");
            sqlStmt.append(UtilString.toSQL(geoPack.getPackUUID()));

            if (geoPackLogger.isDebugEnabled()) {
                geoPackLogger.debug("GeoPack DELETE SQL: \n" + sqlStmt.toString() + "\n");
            }

            action.setStmtString(sqlStmt.toString());
            // Deletes also go through doUpdate, so the return value is the number of rows removed,
            // 0 for an unknown UUID.
            rowsUpdated = action.doUpdate();

            geoPackLogger.debug("Method deleteGeoPack() completed successfully");
            geoPackLogger.debug(rowsUpdated + " rows deleted");
        } catch (Exception e) {
            geoPackLogger.error("Errors occured deleting from GeoPack: " + e.getMessage());
            geoPackLogger.error("SQL Stmt: \n" + sqlStmt.toString());

            throw e;
        }

        return rowsUpdated;
    }
}
