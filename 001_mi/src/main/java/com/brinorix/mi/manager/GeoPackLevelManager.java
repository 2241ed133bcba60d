package com.brinorix.mi.manager;

import com.brinorix.mi.data.GeoPackLevelBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * This is a class that manages inserts, updates, deletes and selects for
 * specific <code>GeoPackLevelBeans</code>. It literally contains the SQL and the code
 * required to persist data to and from the database that is contained
 * within GeoPackLevelBean.
 */
public class GeoPackLevelManager {
    private final static String revisionTag = "$Id: GeoPackLevelManager.java,v 1.5 2014/06/02 23:27:20 devtwo Exp $";

    /**
     * Shared by every instance. The class has no instance fields, and each call keeps its
     * statement in a local buffer.
     */
    static Category logger = Category.getInstance(GeoPackLevelManager.class.getName());

    /**
     * Looks up one level by the PackLevelUUID of voFind, and ignores every other field of voFind.
     * The ResultSet is closed in the finally block on success and on failure.
     */
    public GeoPackLevelBean selectGeoPackLevel(DBAction action, GeoPackLevelBean voFind) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        ResultSet rs = null;
        /*
         * The next step is to build the SQL to perform the query with.
         */
        logger.debug("Entering method selectGeoPackLevel()");
        try {
            // This column order fixes the indexes 1 to 5 read below, and the same list is repeated
            // in every select of this class. Changing it in one place but not the reads would pass
            // values to the wrong constructor arguments.
            stmtSQL.append("SELECT PackLevelUUID, PackUUID, GeoLevel, LevelName,\n");
            stmtSQL.append("   Mandatory\n");
            stmtSQL.append("FROM GeoPackLevel\n");
            stmtSQL.append("WHERE PackLevelUUID = ").append(UtilString.toSQL(voFind.getPackLevelUUID()));

            // The guard keeps the message string from being built when debug logging is off.
            if (logger.isDebugEnabled()) logger.debug("GeoPackLevel SELECT SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            rs = action.doSelect();

            GeoPackLevelBean result = null;

            while (rs.next()) {
                // GeoLevel and Mandatory are read with getObject, which returns null for an SQL
                // NULL, and are then converted by ResultSetUtil. getInt or getBoolean would
                // instead give 0 or false for a NULL column.
                result = new GeoPackLevelBean(rs.getString(1), rs.getString(2),
                        ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4),
                        ResultSetUtil.getBoolean(rs.getObject(5)));
                result.resetEBChangeStat();
                // Only the first matching row becomes the result, and any others are left unread.
                break;
            }

            logger.debug("Method selectGeoPackLevel() completed successfully");

            return result; // This will return null if no record was found
        } catch (Exception someException) {
            // The logged SQL may be partial if building the statement failed. The exception is
            // then rethrown unchanged.
            logger.error("Errors occured obtaining GeoPackLevelBean: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        } finally {
            // rs is still null here when the failure came before or inside doSelect, and it is
            // passed on as it is.
            action.closeResultSet(rs);
        }
    } // selectGeoPackLevel

    /**
     * Returns all levels of a pack with no ORDER BY, so the order is whatever the database gives.
     * Use selectGeoPackLevels with a String argument when ordering by GeoLevel matters. Returns an
     * empty list, never null, when the pack has no levels.
     */
    public ArrayList<GeoPackLevelBean> selectLevelsForPack(DBAction action, String packUUID) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        ResultSet rs = null;
        /*
         * The next step is to build the SQL to perform the query with.
         */
        logger.debug("Entering method selectLevelsForPack()");
        try {
            stmtSQL.append("SELECT PackLevelUUID, PackUUID, GeoLevel, LevelName,\n");
            stmtSQL.append("   Mandatory\n");
            stmtSQL.append("FROM GeoPackLevel\n");
            stmtSQL.append("WHERE PackUUID = ").append(UtilString.toSQL(packUUID));

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevel SELECT SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            rs = action.doSelect();

            ArrayList<GeoPackLevelBean> result = new ArrayList<GeoPackLevelBean>();

            GeoPackLevelBean vo = null;

            while (rs.next()) {
                vo = new GeoPackLevelBean(rs.getString(1), rs.getString(2),
                        ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4),
                        ResultSetUtil.getBoolean(rs.getObject(5)));
                vo.resetEBChangeStat();
                result.add(vo);
            }

            logger.debug("Method selectLevelsForPack() completed successfully");
            logger.debug(result.size() + " rows returned");

            return result;
        } catch (Exception someException) {
            logger.error("Errors occured obtaining GeoPackLevelBeans: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        } finally {
            action.closeResultSet(rs);
        }
    } // selectLevelsForPack

    /**
     * Same filter as selectGeoPackLevel, but every matching row is put into a raw list. A call
     * that passes a literal null as the second argument does not compile, because both
     * selectGeoPackLevels overloads would apply.
     */
    public ArrayList selectGeoPackLevels(DBAction action, GeoPackLevelBean voFind) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        ResultSet rs = null;
        /*
         * The next step is to build the SQL to perform the query with.
         */
        logger.debug("Entering method selectGeoPackLevels()");
        try {
            stmtSQL.append("SELECT PackLevelUUID, PackUUID, GeoLevel, LevelName,\n");
            stmtSQL.append("   Mandatory\n");
            stmtSQL.append("FROM GeoPackLevel\n");
            stmtSQL.append("WHERE PackLevelUUID = ").append(UtilString.toSQL(voFind.getPackLevelUUID()));

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevel SELECT SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            rs = action.doSelect();

            ArrayList result = new ArrayList();

            GeoPackLevelBean vo = null;

            while (rs.next()) {
                vo = new GeoPackLevelBean(rs.getString(1), rs.getString(2),
                        ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4),
                        ResultSetUtil.getBoolean(rs.getObject(5)));
                vo.resetEBChangeStat();
                result.add(vo);
            }

            logger.debug("Method selectGeoPackLevels() completed successfully");
            logger.debug(result.size() + " rows returned");

            return result;
        } catch (Exception someException) {
            logger.error("Errors occured obtaining GeoPackLevelBeans: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        } finally {
            action.closeResultSet(rs);
        }
    } // selectGeoPackLevels

    /*
     * select all GeopackLevel for a the packUUID and return as an array list of GeoPackLevelBean objects order by GeoLevel
     */


    public ArrayList<GeoPackLevelBean> selectGeoPackLevels(DBAction action, String packUUID) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        ResultSet rs = null;
        /*
         * The next step is to build the SQL to perform the query with.
         */
        logger.debug("Entering method selectGeoPackLevels()");
        try {
            stmtSQL.append("SELECT PackLevelUUID, PackUUID, GeoLevel, LevelName,\n");
            stmtSQL.append("   Mandatory\n");
            stmtSQL.append("FROM GeoPackLevel\n");
            stmtSQL.append("WHERE PackUUID = ").append(UtilString.toSQL(packUUID));
            // Sorts by ascending GeoLevel. Levels with equal GeoLevel come back in no fixed order.
            stmtSQL.append("\nORDER BY GeoLevel");

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevel SELECT SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            rs = action.doSelect();

            ArrayList<GeoPackLevelBean> result = new ArrayList<GeoPackLevelBean>();

            GeoPackLevelBean vo = null;

            while (rs.next()) {
                vo = new GeoPackLevelBean(rs.getString(1), rs.getString(2),
                        ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4),
                        ResultSetUtil.getBoolean(rs.getObject(5)));
                vo.resetEBChangeStat();
                result.add(vo);
            }

            logger.debug("Method selectGeoPackLevels() completed successfully");
            logger.debug(result.size() + " rows returned");

            return result;
        } catch (Exception someException) {
            logger.error("Errors occured obtaining GeoPackLevelBeans: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        } finally {
            action.closeResultSet(rs);
        }
    } // selectGeoPackLevels

    /**
     * This is where the actual insert is performed into the database for the
     * information represented in the parameter voInsert. A check is not first
     * done to see if this record exists.
     *
     * @param action  the database action class that connects to the database
     *                against which the insert is being run.
     * @param voInsert the Java object containing the data that is to be inserted into
     *                the database.
     * @throws Exception if there is an error performing the insert.
     */
    public void insertGeoPackLevel(DBAction action, GeoPackLevelBean voInsert) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        /*
         * The next step is to build the SQL to perform the insert with.
         */
        logger.debug("Entering method insertGeoPackLevel()");
        try {
            // The newlines only split the statement for the log, since SQL treats them as
            // whitespace.
            stmtSQL.append("INSERT INTO GeoPackLevel (");
            stmtSQL.append("   PackLevelUUID, PackUUID, GeoLevel, LevelName,\n");
            stmtSQL.append("   Mandatory ) VALUES (\n");
            // Values follow the column list above one for one. Adding or moving a column means
            // changing both places in the same order.
            stmtSQL.append(UtilString.toSQL(voInsert.getPackLevelUUID()));
            stmtSQL.append(",");
            stmtSQL.append(UtilString.toSQL(voInsert.getPackUUID()));
            stmtSQL.append(",");
            stmtSQL.append(UtilString.toSQL(voInsert.getGeoLevel()));
            stmtSQL.append(",");
            stmtSQL.append(UtilString.toSQL(voInsert.getLevelName()));
            stmtSQL.append(",");
            stmtSQL.append(UtilString.toSQL(voInsert.getMandatory()));
            stmtSQL.append(")");

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevel INSERT SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            action.doInsert();

            logger.debug("Method insertGeoPackLevel() completed successfully");
        } catch (Exception someException) {
            logger.error("Errors occured inserting into GeoPackLevel: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        }
    } // insertGeoPackLevel

    /**
     * This is where the actual update is performed against the database for
     * the information represented in the parameter voUpdate. A check is not
     * first done to see if this record exists. This method returns a count of
     * the number of records that have been updated following a successful
     * update.
     *
     * @param action  the database action class that connects to the database
     *                against which the update is being run.
     * @param voUpdate the Java object containing the data that is to be updated
     *                in the database. The key of voUpdate must match the key of
     *                the record being updated.
     * @return integer value representing the number of records that have been
     *         successfully updated.
     * @throws Exception if there is an error performing the update.
     */
    public int updateGeoPackLevel(DBAction action, GeoPackLevelBean voUpdate) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        int rowCount = 0;
        /*
         * The next step is to build the SQL to perform the update with.
         */
        logger.debug("Entering method updateGeoPackLevel()");
        // PackLevelUUID appears only in the WHERE clause, so the key never changes. All four other
        // columns are overwritten from voUpdate, so changing PackUUID moves the level to another
        // pack.
        try {
            stmtSQL.append("UPDATE GeoPackLevel \n");
            stmtSQL.append("SET PackUUID = ").append(UtilString.toSQL(voUpdate.getPackUUID()));
            stmtSQL.append(", GeoLevel = ").append(UtilString.toSQL(voUpdate.getGeoLevel()));
            stmtSQL.append(", LevelName = ").append(UtilString.toSQL(voUpdate.getLevelName()));
            stmtSQL.append(", Mandatory = ").append(UtilString.toSQL(voUpdate.getMandatory()));
            stmtSQL.append("\n");
            stmtSQL.append("WHERE PackLevelUUID = ").append(UtilString.toSQL(voUpdate.getPackLevelUUID()));

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevel UPDATE SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            rowCount = action.doUpdate();

            logger.debug("Method updateGeoPackLevel() completed successfully");
            logger.debug(rowCount + " rows updated");
        } catch (Exception someException) {
            logger.error("Errors occured updating GeoPackLevel: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        }

        return rowCount;

    } // updateGeoPackLevel

    /**
     * This is where the actual delete is performed against the database for
     * the record represented in the parameter voDelete. A check is not first
     * done to see if this record exists. This method returns a count of the
     * number of records that have been deleted following a successful delete.
     * There should be no cascading performed when doing a delete with this
     * method. Only the persist level object will be deleted.
     *
     * @param action  the database action class that connects to the database
     *                against which the delete is being run.
     * @param voDelete the Java object containing the data that is to be deleted
     *                in the database. The key of voDelete must match the key of the
     *                record being deleted.
     * @return integer value representing the number of records that have been
     *         successfully deleted.
     * @throws Exception if there is an error performing the delete.
     */
    public int deleteGeoPackLevel(DBAction action, GeoPackLevelBean voDelete) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        int rowCount = 0;
        /*
         * The next step is to build the SQL to perform the delete with.
         */
        logger.debug("Entering method deleteGeoPackLevel()");
        // Only the GeoPackLevel row is named here. GeoPackLevelEntity rows carrying this
        // PackLevelUUID are left as they are, and deleteGeoPackLevelEntitiesByPackLevelUUID
        // removes them.
        try {
            stmtSQL.append("DELETE FROM GeoPackLevel\n");
            stmtSQL.append("WHERE PackLevelUUID = ").append(UtilString.toSQL(voDelete.getPackLevelUUID()));

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevel DELETE SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            rowCount = action.doUpdate();

            logger.debug("Method deleteGeoPackLevel() completed successfully");
            logger.debug(rowCount + " rows deleted");
        } catch (Exception someException) {
            logger.error("Errors occured deleting from GeoPackLevel: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        }

        return rowCount;

    } // deleteGeoPackLevel

    /**
     * Deletes all levels belonging to the given pack. Child entities of the
     * levels are not deleted here.
     *
     * @param action  the database action class that connects to the database
     *                against which the delete is being run.
     * @param packUUID the UUID of the pack whose levels are deleted.
     * @return integer value representing the number of records that have been
     *         successfully deleted.
     * @throws Exception if there is an error performing the delete.
     */
    public int deleteAllGeoPackLevelsByPackId(DBAction action, String packUUID) throws Exception {
        /*
         * Variables used within the try catch block
         */
        StringBuffer stmtSQL = new StringBuffer(1024);

        int rowCount = 0;
        /*
         * The next step is to build the SQL to perform the delete with.
         */
        logger.debug("Entering method deleteGeoPackLevel()");
        // After this runs, no GeoPackLevel row links the removed level UUIDs to the pack. If their
        // entities are also to be removed, the level UUIDs have to be collected first, for example
        // with selectLevelsForPack.
        try {
            stmtSQL.append("DELETE FROM GeoPackLevel\n");
            stmtSQL.append("WHERE PackUUID = ").append(UtilString.toSQL(packUUID));

            if (logger.isDebugEnabled()) logger.debug("GeoPackLevel DELETE SQL: \n" + stmtSQL.toString() + "\n");

            action.setStmtString(stmtSQL.toString());

            // Returns the number of levels removed, as reported by doUpdate. A pack with no levels
            // is not an error.
            rowCount = action.doUpdate();

            logger.debug("Method deleteGeoPackLevel() completed successfully");
            logger.debug(rowCount + " rows deleted");
        } catch (Exception someException) {
            logger.error("Errors occured deleting from GeoPackLevel: " + someException.getMessage());

            logger.error("SQL Stmt: \n" + stmtSQL.toString());

            throw someException;
        }

        return rowCount;

    } // deleteAllGeoPackLevelsByPackId

}
