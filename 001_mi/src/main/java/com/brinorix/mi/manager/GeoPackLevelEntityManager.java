/*
 * Builds and runs the SQL for the GeoPackLevelEntity table, turning its three columns into
 * GeoPackLevelEntityBean objects. Each method puts the statement text together in a StringBuffer
 * and passes every value through UtilString.toSQL. It then stores the text on the DBAction with
 * setStmtString and runs doSelect, doInsert or doUpdate on that same action, so setStmtString has
 * to come first. Single-row lookups are keyed on PackLevelEntityUUID, and per-level lookups and
 * deletes are keyed on PackLevelUUID. Any failure is logged together with the SQL text and
 * rethrown unchanged.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.GeoPackLevelEntityBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * This is a class that manages inserts, updates, deletes and selects for
 * specific <code>GeoPackLevelEntityBeans</code>. It literally contains the SQL and the code
 * required to persist data to and from the database that is contained
 * within GeoPackLevelEntityBean.
 */
public class GeoPackLevelEntityManager {
    private final static String revisionTag = "$Id: GeoPackLevelEntityManager.java,v 1.3 2014/04/15 23:05:55 devone Exp $";

    /**
     * Shared by every instance of the class; the full SQL is written at debug level, and errors at
     * error level.
     */
    static Category logger = Category.getInstance(GeoPackLevelEntityManager.class.getName());

    /**
     * Reads only the PackLevelEntityUUID of voFind and ignores its other fields. It returns a bean
     * for the first matching row, or null when no row matches.
     */
    public GeoPackLevelEntityBean selectGeoPackLevelEntity(DBAction action,
           GeoPackLevelEntityBean voFind) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        // rs starts as null, and that null is what the finally block passes to closeResultSet if
        // an exception is thrown before doSelect returns.
        ResultSet rs = null;
        /*
         * The next step is to build the SQL to perform the query with.
         */
        logger.debug("Entering method selectGeoPackLevelEntity()");
        try {
            stmtSQL.append("SELECT PackLevelEntityUUID, PackLevelUUID, ParentPackLevelEntityUUID\n");
            stmtSQL.append("FROM GeoPackLevelEntity\n");
            // A null voFind throws NullPointerException here, before any query runs. It then goes
            // through the same catch block, which logs the partly built SQL and rethrows.
            stmtSQL.append("WHERE PackLevelEntityUUID = ").append(UtilString.toSQL(voFind.getPackLevelEntityUUID()));

            // The isDebugEnabled guard skips building the concatenated log string when debug
            // output is off.
            if (logger.isDebugEnabled()) logger.debug("GeoPackLevelEntity SELECT SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            rs = action.doSelect();

            GeoPackLevelEntityBean result = null;

            // The break means at most one row is read. If the key matched several rows, only the
            // first row the database returns is kept.
            while (rs.next()) {
                result = new GeoPackLevelEntityBean(rs.getString(1), rs.getString(2), rs.getString(3));
                result.resetEBChangeStat();
                break;
            }

            logger.debug("Method selectGeoPackLevelEntity() completed successfully");

            return result; // This will return null if no record was found
        } catch (Exception someException) {
            logger.error("Errors occured obtaining GeoPackLevelEntityBean: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        } finally {
            // Runs on the normal return and on the rethrow alike, so the result set is handed back
            // to the action in both cases.
            action.closeResultSet(rs);
        }
    } // selectGeoPackLevelEntity

    /**
     * Returns every entity that belongs to one level, as a typed list. The list is empty, not
     * null, when the level has none. There is no ORDER BY, so the order is whatever the database
     * returns.
     */
    public ArrayList<GeoPackLevelEntityBean> selectGeoPackLevelEntitiesForLevel(DBAction action,
           String packLevelUUID) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        ResultSet rs = null;
        /*
         * The next step is to build the SQL to perform the query with.
         */
        logger.debug("Entering method selectGeoPackLevelEntitiesForLevel()");
        try {
            stmtSQL.append("SELECT PackLevelEntityUUID, PackLevelUUID, ParentPackLevelEntityUUID\n");
            stmtSQL.append("FROM GeoPackLevelEntity\n");
            stmtSQL.append("WHERE PackLevelUUID = ").append(UtilString.toSQL(packLevelUUID));

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevelEntity SELECT SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            rs = action.doSelect();

            ArrayList<GeoPackLevelEntityBean> result = new  ArrayList<GeoPackLevelEntityBean>();

            GeoPackLevelEntityBean vo = null;

            // A new bean is built for each row, so the list never holds the same object twice,
            // even though vo is reused as a variable.
            while (rs.next()) {
                vo = new GeoPackLevelEntityBean(rs.getString(1), rs.getString(2), rs.getString(3));
                vo.resetEBChangeStat();
                result.add(vo);
            }

            logger.debug("Method selectGeoPackLevelEntitiesForLevel() completed successfully");
            logger.debug(result.size() + " rows returned");

            return result;
        } catch (Exception someException) {
            logger.error("Errors occured obtaining GeoPackLevelEntityBeans: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        } finally {
            action.closeResultSet(rs);
        }
    } // selectGeoPackLevelEntitiesForLevel

    /**
     * Uses the same WHERE clause as selectGeoPackLevelEntity but collects every matching row into
     * an untyped list. For example, a key that matches one row gives a list of size 1, and an
     * unknown key gives an empty list rather than null.
     */
    public ArrayList selectGeoPackLevelEntitys(DBAction action, GeoPackLevelEntityBean voFind) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        ResultSet rs = null;
        /*
         * The next step is to build the SQL to perform the query with.
         */
        logger.debug("Entering method selectGeoPackLevelEntitys()");
        try {
            stmtSQL.append("SELECT PackLevelEntityUUID, PackLevelUUID, ParentPackLevelEntityUUID\n");
            stmtSQL.append("FROM GeoPackLevelEntity\n");
            stmtSQL.append("WHERE PackLevelEntityUUID = ").append(UtilString.toSQL(voFind.getPackLevelEntityUUID()));

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevelEntity SELECT SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            rs = action.doSelect();

            ArrayList result = new ArrayList();

            GeoPackLevelEntityBean vo = null;

            while (rs.next()) {
                vo = new GeoPackLevelEntityBean(rs.getString(1), rs.getString(2), rs.getString(3));
                vo.resetEBChangeStat();
                result.add(vo);
            }

            logger.debug("Method selectGeoPackLevelEntitys() completed successfully");
            logger.debug(result.size() + " rows returned");

            return result;
        } catch (Exception someException) {
            logger.error("Errors occured obtaining GeoPackLevelEntityBeans: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        } finally {
            action.closeResultSet(rs);
        }
    } // selectGeoPackLevelEntitys

    /**
     * Inserts one row without first checking whether the key already exists. The three values are
     * appended in the same order as the column list: entity UUID, level UUID, parent UUID. A bean
     * holding a, b and c therefore gives VALUES (toSQL(a),toSQL(b),toSQL(c)).
     */
    public void insertGeoPackLevelEntity(DBAction action, GeoPackLevelEntityBean voInsert) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        /*
         * The next step is to build the SQL to perform the insert with.
         */
        logger.debug("Entering method insertGeoPackLevelEntity()");
        try {
            stmtSQL.append("INSERT INTO GeoPackLevelEntity (");
            stmtSQL.append(
                    "   PackLevelEntityUUID, PackLevelUUID, ParentPackLevelEntityUUID ) VALUES (\n");
            stmtSQL.append(UtilString.toSQL(voInsert.getPackLevelEntityUUID()));
            stmtSQL.append(",");
            stmtSQL.append(UtilString.toSQL(voInsert.getPackLevelUUID()));
            stmtSQL.append(",");
            stmtSQL.append(UtilString.toSQL(voInsert.getParentPackLevelEntityUUID()));
            stmtSQL.append(")");

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevelEntity INSERT SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            // Returns nothing; success is signalled only by the absence of an exception.
            action.doInsert();

            logger.debug("Method insertGeoPackLevelEntity() completed successfully");
        } catch (Exception someException) {
            logger.error("Errors occured inserting into GeoPackLevelEntity: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        }
    } // insertGeoPackLevelEntity


    /**
     * Overwrites PackLevelUUID and ParentPackLevelEntityUUID for the row whose PackLevelEntityUUID
     * matches voUpdate. The key itself is never changed. It returns the count from doUpdate, where
     * 0 means no row had that key.
     */
    public int updateGeoPackLevelEntity(DBAction action, GeoPackLevelEntityBean voUpdate) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        // Stays 0 until doUpdate returns. Because the catch block rethrows, this value is returned
        // only after a successful run.
        int rowCount = 0;
        /*
         * The next step is to build the SQL to perform the update with.
         */
        logger.debug("Entering method updateGeoPackLevelEntity()");
        try {
            stmtSQL.append("UPDATE GeoPackLevelEntity \n");
            stmtSQL.append("SET PackLevelUUID = ").append(UtilString.toSQL(voUpdate.getPackLevelUUID()));
            stmtSQL.append(", ParentPackLevelEntityUUID = ").append(UtilString.toSQL(voUpdate.getParentPackLevelEntityUUID()));
            stmtSQL.append("\n");
            stmtSQL.append("WHERE PackLevelEntityUUID = ").append(UtilString.toSQL(voUpdate.getPackLevelEntityUUID()));

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevelEntity UPDATE SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            rowCount = action.doUpdate();

            logger.debug("Method updateGeoPackLevelEntity() completed successfully");
            logger.debug(rowCount + " rows updated");
        } catch (Exception someException) {
            logger.error("Errors occured updating GeoPackLevelEntity: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        }

        return rowCount;

    } // updateGeoPackLevelEntity

    /**
     * Deletes the single row keyed by voDelete's PackLevelEntityUUID, using doUpdate because a
     * DELETE returns an affected-row count. 0 means nothing matched.
     */
    public int deleteGeoPackLevelEntity(DBAction action, GeoPackLevelEntityBean voDelete) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        int rowCount = 0;
        /*
         * The next step is to build the SQL to perform the delete with.
         */
        logger.debug("Entering method deleteGeoPackLevelEntity()");
        try {
            stmtSQL.append("DELETE FROM GeoPackLevelEntity\n");
            stmtSQL.append("WHERE PackLevelEntityUUID = ").append(UtilString.toSQL(voDelete.getPackLevelEntityUUID()));

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevelEntity DELETE SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            rowCount = action.doUpdate();

            logger.debug("Method deleteGeoPackLevelEntity() completed successfully");
            logger.debug(rowCount + " rows deleted");
        } catch (Exception someException) {
            logger.error("Errors occured deleting from GeoPackLevelEntity: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        }

        return rowCount;

    } // deleteGeoPackLevelEntity

    /**
     * Reads only the PackLevelEntityUUID column for a level. This gives the keys without building
     * beans, in database order, with an empty list when the level has no entities.
     */
    public ArrayList<String> selectGeoPackLevelEntityUUIDs(DBAction action, String packLevelUUID) throws Exception {

        StringBuffer stmtSQL = new StringBuffer(1024);

        ResultSet rs = null;

        logger.debug("Entering method selectGeoPackLevelEntityUUIDs()");

        try {
            stmtSQL.append("SELECT PackLevelEntityUUID\n");
            stmtSQL.append("FROM GeoPackLevelEntity\n");
            stmtSQL.append("WHERE PackLevelUUID = ").append(UtilString.toSQL(packLevelUUID));

            if (logger.isDebugEnabled())
                logger.debug("GeoPackLevelEntity SELECT SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            rs = action.doSelect();

            ArrayList<String> result = new ArrayList<String>();

            while (rs.next()) {
                // getString returns null for a SQL NULL, so the list can hold null entries if that
                // column allows NULL.
                result.add(rs.getString(1));
            }

            logger.debug("Method selectGeoPackLevelEntityUUIDs() completed successfully");
            logger.debug(result.size() + " rows returned");

            return result;
        } catch (Exception someException) {
            // The catch block logs the exception message and the SQL, then rethrows the original
            // exception. The finally block still closes the result set.
            logger.error("Errors occured obtaining GeoPackLevelEntityBeans: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        } finally {
            action.closeResultSet(rs);
        }
    }


    /**
     * Removes every entity of one level in a single statement and returns how many rows went. For
     * example, a level with four entities returns 4, and an unknown level returns 0.
     */
    public int deleteGeoPackLevelEntitiesByPackLevelUUID(DBAction action, String packLevelUUID) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        int rowCount = 0;
        /*
         * The next step is to build the SQL to perform the delete with.
         */
        logger.debug("Entering method deleteGeoPackLevelsByPackLevelUUID()");
        try {
            stmtSQL.append("DELETE FROM GeoPackLevelEntity\n");
            stmtSQL.append("WHERE PackLevelUUID = ").append(UtilString.toSQL(packLevelUUID));

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevelEntity DELETE SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            // A DELETE is run through doUpdate so that the affected-row count comes back to the
            // caller.
            rowCount = action.doUpdate();

            logger.debug("Method deleteGeoPackLevelsByPackLevelUUID() completed successfully");
            logger.debug(rowCount + " rows deleted");
        } catch (Exception someException) {
            logger.error("Errors occured deleting from GeoPackLevelEntity: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        }

        return rowCount;

    } // deleteGeoPackLevelEntitiesByPackLevelUUID

}
