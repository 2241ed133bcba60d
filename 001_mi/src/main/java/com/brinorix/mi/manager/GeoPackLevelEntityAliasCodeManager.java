/*
 * Reads and writes rows of the GeoPackLevelEntityAliasCode table, where each row ties an alias and
 * a pack level entity to an alias code under its own AliasCodeUUID key. Every method builds one
 * SQL string in a StringBuffer and stores it on the caller's DBAction with setStmtString. It then
 * runs it with doSelect for queries, or with doInsert or doUpdate for changes. Query methods turn
 * rows into GeoPackLevelEntityAliasCodeBean objects (or, in one case, a map of alias/code pairs)
 * and close the ResultSet in a finally block. On failure a method logs the message and the
 * statement text and rethrows the same exception; no method here commits or rolls back.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.GeoPackLevelEntityAliasCodeBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Holds no instance fields: all connection and statement state lives in the DBAction each method
 * receives, so the caller picks the connection and any transaction that spans several calls.
 */
public class GeoPackLevelEntityAliasCodeManager {
    private static final String cvsRevisionTag = "$Id: GeoPackLevelEntityAliasCodeManager.java,v 1.13 2014/07/30 01:56:55 devuser Exp $";

    /**
     * One log4j Category shared by every instance and named after this class; debug output carries
     * each generated statement, and error output repeats the failing one.
     */
    static Category logger =
        Category.getInstance(GeoPackLevelEntityAliasCodeManager.class.getName());

    /**
     * Groups the alias codes of the aliases linked to a pack level by the pack level entity they
     * belong to. Example rows (E1, A1, "X"), (E1, A2, "Y"), (E2, A1, "Z") give {E1: [A1->X,
     * A2->Y], E2: [A1->Z]}. Each list keeps the row order the database returns, since the query
     * has no ORDER BY. No rows gives an empty map, never null.
     */
    public Map<String, ArrayList<KeyValuePair<String>>> loadGeoPackLevelEntityAliasByPackLevel(DBAction action,
                                                                                               String packLevelUUID) throws Exception {

        // Created before the try so the catch block can log whatever SQL had been built when the
        // failure happened.
        StringBuffer stmtBuff = new StringBuffer(1024);
        // Declared outside the try so the finally block can reach it.
        ResultSet results = null;
        GeoPackLevelEntityAliasCodeBean geoPackLevelAliasBean = null;
        Map<String, ArrayList<KeyValuePair<String>>> returnMap =
            new HashMap<String, ArrayList<KeyValuePair<String>>>();

        logger.debug("Entering method loadGeoPackLevelEntityAliasByPack()");

        try {
            // GeoPackEntityAlias selects the aliases of the pack level, and the join on aliasUUID
            // pulls their codes from the code table; the query has no DISTINCT, so each matching
            // row of a yields its own output rows.
            stmtBuff.append("SELECT b.PackLevelEntityUUID, b.AliasUUID, b.AliasCode\nFROM GeoPackEntityAlias a, GeoPackLevelEntityAliasCode b\nWHERE a.PackLevelUUID = ");
            // The text returned by UtilString.toSQL is placed straight into the statement, as in
            // every method here; no bound parameters are used.
            stmtBuff.append(UtilString.toSQL(packLevelUUID));
            stmtBuff.append("\nAND a.aliasUUID = b.aliasUUID\n");

            // The guard skips building the concatenated log string when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("GeoPackLevelEntityAliasCode SELECT SQL: \n" + stmtBuff.toString() +
                             "\n");
            }

            // doSelect takes no statement argument, so the SQL has to be stored on the action
            // before it runs.
            action.setStmtString(stmtBuff.toString());

            results = action.doSelect();

            ArrayList tempArrayList =
                null;

            // Column 1 (PackLevelEntityUUID) is the map key. The first row for a key creates and
            // stores its list, and later rows with that key append to the same list. HashMap
            // accepts a null key, so rows with a null entity UUID are grouped under null.
            while (results.next()) {
                tempArrayList = returnMap.get(results.getString(1));
                if (tempArrayList == null) {
                    tempArrayList = new ArrayList<KeyValuePair<String>>();
                    returnMap.put(results.getString(1), tempArrayList);
                }
                // Each pair holds AliasUUID as key and AliasCode as value; identical pairs are
                // kept side by side, not merged.
                tempArrayList.add(new KeyValuePair<String>(results.getString(2),
                                                   results.getString(3)));


            }

            logger.debug("Method loadGeoPackLevelEntityAliasByPack() completed successfully");

            return returnMap;
        } catch (Exception err) {
            logger.error("Errors occured obtaining GeoPackLevelEntityAliasCodeBean: " +
                         err.getMessage());
            logger.error("SQL Stmt: \n" + stmtBuff.toString());

            throw err;
        } finally {
            // Runs on success and on failure; results is still null here if setStmtString or
            // doSelect threw before a ResultSet came back.
            action.closeResultSet(results);
        } // end try
    }

    /**
     * Looks up the code for one alias on one pack level entity. It returns null when no row
     * matches. If several rows match, only the first row read becomes the bean and the rest are
     * ignored.
     */
    public GeoPackLevelEntityAliasCodeBean selectGeoPackLevelEntityAliasCodeByAliasEntity(DBAction action,
                                                                                          String aliasUUID,
                                                                                          String packLevelEntityUUID) throws Exception {

        StringBuffer stmtBuff = new StringBuffer(1024);
        ResultSet results = null;
        GeoPackLevelEntityAliasCodeBean geoPackLevelAliasBean = null;

        logger.debug("Entering method selectGeoPackLevelEntityAliasCode()");

        try {
            // Columns are read back by position 1 to 4, so this SELECT list and the constructor
            // argument order below must stay in step.
            stmtBuff.append("SELECT AliasCodeUUID, AliasUUID, PackLevelEntityUUID, AliasCode\n");

            stmtBuff.append("FROM GeoPackLevelEntityAliasCode\n");
            stmtBuff.append("WHERE AliasUUID = ");
            stmtBuff.append(UtilString.toSQL(aliasUUID));
            stmtBuff.append(" AND PackLevelEntityUUID = ");
            stmtBuff.append(UtilString.toSQL(packLevelEntityUUID));
            stmtBuff.append("");

            if (logger.isDebugEnabled()) {
                logger.debug("GeoPackLevelEntityAliasCode SELECT SQL: \n" + stmtBuff.toString() +
                             "\n");
            }

            action.setStmtString(stmtBuff.toString());

            results = action.doSelect();

            // An if rather than a while, so at most one bean is built.
            if (results.next()) {
                geoPackLevelAliasBean =
                        new GeoPackLevelEntityAliasCodeBean(results.getString(1), results.getString(2),
                                                            results.getString(3), results.getString(4));

                // Reset the change status for the returned bean
                geoPackLevelAliasBean.resetEBChangeStat();
            }

            logger.debug("Method selectGeoPackLevelEntityAliasCode() completed successfully");

            // Null here means no matching row; errors never reach this line because the catch
            // rethrows them.
            return geoPackLevelAliasBean;
        } catch (Exception err) {
            logger.error("Errors occured obtaining GeoPackLevelEntityAliasCodeBean: " +
                         err.getMessage());
            logger.error("SQL Stmt: \n" + stmtBuff.toString());

            throw err;
        } finally {
            action.closeResultSet(results);
        } // end try
    }


    /**
     * Fetches one row by key. Only getAliasCodeUUID is read from objIdentifier; its other fields
     * are ignored and it is not modified. The result is a new bean, or null when no row has that
     * key.
     */
    public GeoPackLevelEntityAliasCodeBean selectGeoPackLevelEntityAliasCode(DBAction action,
                                                                             GeoPackLevelEntityAliasCodeBean objIdentifier) throws Exception {

        StringBuffer stmtBuff = new StringBuffer(1024);
        ResultSet results = null;
        GeoPackLevelEntityAliasCodeBean geoPackLevelAliasBean = null;

        logger.debug("Entering method selectGeoPackLevelEntityAliasCode()");

        try {
            stmtBuff.append("SELECT AliasCodeUUID, AliasUUID, PackLevelEntityUUID, AliasCode\n");

            stmtBuff.append("FROM GeoPackLevelEntityAliasCode\n");
            stmtBuff.append("WHERE AliasCodeUUID = ");
            stmtBuff.append(UtilString.toSQL(objIdentifier.getAliasCodeUUID()));

            if (logger.isDebugEnabled()) {
                logger.debug("GeoPackLevelEntityAliasCode SELECT SQL: \n" + stmtBuff.toString() +
                             "\n");
            }

            action.setStmtString(stmtBuff.toString());

            results = action.doSelect();

            // Update and delete also key on AliasCodeUUID alone, so one row per value is expected;
            // only the first row read is used.
            if (results.next()) {
                geoPackLevelAliasBean =
                        new GeoPackLevelEntityAliasCodeBean(results.getString(1), results.getString(2),
                                                            results.getString(3), results.getString(4));

                // Reset the change status for the returned bean
                geoPackLevelAliasBean.resetEBChangeStat();
            }

            logger.debug("Method selectGeoPackLevelEntityAliasCode() completed successfully");

            return geoPackLevelAliasBean;
        } catch (Exception err) {
            logger.error("Errors occured obtaining GeoPackLevelEntityAliasCodeBean: " +
                         err.getMessage());
            logger.error("SQL Stmt: \n" + stmtBuff.toString());

            throw err;
        } finally {
            action.closeResultSet(results);
        } // end try
    }


    /**
     * Lists every alias code attached to one pack level entity, across all aliases. Returns an
     * empty list, not null, when the entity has none; the order is whatever the database returns.
     */
    public ArrayList<GeoPackLevelEntityAliasCodeBean> selectGeoPackLevelEntityAliasCodesForPackLevelEntity(DBAction action,
                                                                                                           String packLevelEntityUUID) throws Exception {

        StringBuffer stmtBuff = new StringBuffer(1024);
        ResultSet results = null;
        GeoPackLevelEntityAliasCodeBean geoPackLevelAliasBean = null;

        logger.debug("Entering method selectGeoPackLevelEntityAliasCodesForPackLevelEntity()");

        try {
            stmtBuff.append("SELECT AliasCodeUUID, AliasUUID, PackLevelEntityUUID, AliasCode\n");

            stmtBuff.append("FROM GeoPackLevelEntityAliasCode\n");
            stmtBuff.append("WHERE PackLevelEntityUUID = ");
            stmtBuff.append(UtilString.toSQL(packLevelEntityUUID));

            if (logger.isDebugEnabled()) {
                logger.debug("GeoPackLevelEntityAliasCode SELECT SQL: \n" + stmtBuff.toString() +
                             "\n");
            }

            action.setStmtString(stmtBuff.toString());

            results = action.doSelect();

            ArrayList<GeoPackLevelEntityAliasCodeBean> geoPackLevelAliasBeans =
                new ArrayList<GeoPackLevelEntityAliasCodeBean>();

            // Each row becomes its own bean; the local variable is reused, but every pass adds a
            // new object to the list.
            while (results.next()) {
                geoPackLevelAliasBean =
                        new GeoPackLevelEntityAliasCodeBean(results.getString(1), results.getString(2),
                                                            results.getString(3), results.getString(4));

                // Reset the change status for the returned bean
                geoPackLevelAliasBean.resetEBChangeStat();
                geoPackLevelAliasBeans.add(geoPackLevelAliasBean);
            }

            logger.debug("Method selectGeoPackLevelEntityAliasCodesForPackLevelEntity() completed successfully");
            // The size equals the number of rows read, since each row adds exactly one bean.
            logger.debug(geoPackLevelAliasBeans.size() + " rows returned");

            return geoPackLevelAliasBeans;
        } catch (Exception err) {
            logger.error("Errors occured obtaining GeoPackLevelEntityAliasCodeBeans: " +
                         err.getMessage());
            logger.error("SQL Stmt: \n" + stmtBuff.toString());

            throw err;
        } finally {
            action.closeResultSet(results);
        } // end try
    }


    /**
     * Runs the same key lookup as selectGeoPackLevelEntityAliasCode but returns every matching row
     * as a list instead of only the first; an empty list means no match. The declared return type
     * is a raw ArrayList, so callers must cast its elements to GeoPackLevelEntityAliasCodeBean.
     */
    public ArrayList selectGeoPackLevelEntityAliasCodes(DBAction action,
                                                        GeoPackLevelEntityAliasCodeBean objIdentifier) throws Exception {

        StringBuffer stmtBuff = new StringBuffer(1024);
        ResultSet results = null;
        GeoPackLevelEntityAliasCodeBean geoPackLevelAliasBean = null;

        logger.debug("Entering method selectGeoPackLevelEntityAliasCodes()");

        try {
            stmtBuff.append("SELECT AliasCodeUUID, AliasUUID, PackLevelEntityUUID, AliasCode\n");

            stmtBuff.append("FROM GeoPackLevelEntityAliasCode\n");
            stmtBuff.append("WHERE AliasCodeUUID = ");
            // Only AliasCodeUUID from objIdentifier filters this query.
            stmtBuff.append(UtilString.toSQL(objIdentifier.getAliasCodeUUID()));

            if (logger.isDebugEnabled()) {
                logger.debug("GeoPackLevelEntityAliasCode SELECT SQL: \n" + stmtBuff.toString() +
                             "\n");
            }

            action.setStmtString(stmtBuff.toString());

            results = action.doSelect();

            ArrayList<GeoPackLevelEntityAliasCodeBean> geoPackLevelAliasBeans =
                new ArrayList<GeoPackLevelEntityAliasCodeBean>();

            while (results.next()) {
                geoPackLevelAliasBean =
                        new GeoPackLevelEntityAliasCodeBean(results.getString(1), results.getString(2),
                                                            results.getString(3), results.getString(4));

                // Reset the change status for the returned bean
                geoPackLevelAliasBean.resetEBChangeStat();
                geoPackLevelAliasBeans.add(geoPackLevelAliasBean);
            }

            logger.debug("Method selectGeoPackLevelEntityAliasCodes() completed successfully");
            logger.debug(geoPackLevelAliasBeans.size() + " rows returned");

            return geoPackLevelAliasBeans;
        } catch (Exception err) {
            logger.error("Errors occured obtaining GeoPackLevelEntityAliasCodeBeans: " +
                         err.getMessage());
            logger.error("SQL Stmt: \n" + stmtBuff.toString());

            throw err;
        } finally {
            action.closeResultSet(results);
        } // end try
    }


    /**
     * Inserts one row from all four bean values, the AliasCodeUUID key included, so the caller
     * must set the key before calling. Nothing is returned; a failure shows up only as the
     * rethrown exception.
     */
    public void insertGeoPackLevelEntityAliasCode(DBAction action,
                                                  GeoPackLevelEntityAliasCodeBean objIdentifier) throws Exception {

        StringBuffer stmtBuff = new StringBuffer(1024);

        logger.debug("Entering method insertGeoPackLevelEntityAliasCode()");

        try {
            stmtBuff.append("INSERT INTO GeoPackLevelEntityAliasCode (");
            // The values appended below must follow this column order: key, alias, pack level
            // entity, code.
            stmtBuff.append("   AliasCodeUUID, AliasUUID, PackLevelEntityUUID, AliasCode ) VALUES (\n");
            stmtBuff.append(UtilString.toSQL(objIdentifier.getAliasCodeUUID()));
            stmtBuff.append(",");
            stmtBuff.append(UtilString.toSQL(objIdentifier.getAliasUUID()));
            stmtBuff.append(",");
            stmtBuff.append(UtilString.toSQL(objIdentifier.getPackLevelEntityUUID()));
            stmtBuff.append(",");
            stmtBuff.append(UtilString.toSQL(objIdentifier.getAliasCode()));
            stmtBuff.append(")");

            if (logger.isDebugEnabled()) {
                logger.debug("GeoPackLevelEntityAliasCode INSERT SQL: \n" + stmtBuff.toString() +
                             "\n");
            }

            // Stored first; doInsert then runs the statement held on the action.
            action.setStmtString(stmtBuff.toString());
            // No ResultSet is opened, so unlike the queries there is no finally block to close
            // one.
            action.doInsert();

            logger.debug("Method insertGeoPackLevelEntityAliasCode() completed successfully");
        } catch (Exception err) {
            logger.error("Errors occured inserting into GeoPackLevelEntityAliasCode: " +
                         err.getMessage());
            logger.error("SQL Stmt: \n" + stmtBuff.toString());

            throw err;
        } // end try
    }

    /**
     * Rewrites AliasUUID, PackLevelEntityUUID and AliasCode on the row whose AliasCodeUUID matches
     * the bean; all three are written even when only one changed. Returns the count from doUpdate,
     * so 0 tells the caller that no row had that key.
     */
    public int updateGeoPackLevelEntityAliasCode(DBAction action,
                                                 GeoPackLevelEntityAliasCodeBean objIdentifier) throws Exception {

        StringBuffer stmtBuff = new StringBuffer(1024);

        logger.debug("Entering method updateGeoPackLevelEntityAliasCode()");

        try {
            stmtBuff.append("UPDATE GeoPackLevelEntityAliasCode \n");
            stmtBuff.append("SET AliasUUID = ");
            stmtBuff.append(UtilString.toSQL(objIdentifier.getAliasUUID()));
            stmtBuff.append(", PackLevelEntityUUID = ");
            stmtBuff.append(UtilString.toSQL(objIdentifier.getPackLevelEntityUUID()));
            stmtBuff.append(", AliasCode = ");
            stmtBuff.append(UtilString.toSQL(objIdentifier.getAliasCode()));
            stmtBuff.append("\n");
            // The key appears only in the WHERE clause and is never changed by this update.
            stmtBuff.append("WHERE AliasCodeUUID = ");
            stmtBuff.append(UtilString.toSQL(objIdentifier.getAliasCodeUUID()));

            if (logger.isDebugEnabled()) {
                logger.debug("GeoPackLevelEntityAliasCode UPDATE SQL: \n" + stmtBuff.toString() +
                             "\n");
            }

            action.setStmtString(stmtBuff.toString());

            // The count is logged and returned as-is; this method does not check it.
            int updateCount = action.doUpdate();

            logger.debug("Method updateGeoPackLevelEntityAliasCode() completed successfully");
            logger.debug(updateCount + " rows updated");

            return updateCount;
        } catch (Exception err) {
            logger.error("Errors occured updating GeoPackLevelEntityAliasCode: " + err.getMessage());
            logger.error("SQL Stmt: \n" + stmtBuff.toString());

            throw err;
        } // end try
    }

    /**
     * Deletes the row keyed by the bean's AliasCodeUUID and ignores the bean's other fields. The
     * count comes from doUpdate, which serves DELETE statements here as well as UPDATE.
     */
    public int deleteGeoPackLevelEntityAliasCode(DBAction action,
                                                 GeoPackLevelEntityAliasCodeBean objIdentifier) throws Exception {

        StringBuffer stmtBuff = new StringBuffer(1024);

        logger.debug("Entering method deleteGeoPackLevelEntityAliasCode()");

        try {
            stmtBuff.append("DELETE FROM GeoPackLevelEntityAliasCode\n");
            stmtBuff.append("WHERE AliasCodeUUID = ");
            stmtBuff.append(UtilString.toSQL(objIdentifier.getAliasCodeUUID()));

            if (logger.isDebugEnabled()) {
                logger.debug("GeoPackLevelEntityAliasCode DELETE SQL: \n" + stmtBuff.toString() +
                             "\n");
            }

            action.setStmtString(stmtBuff.toString());

            int updateCount = action.doUpdate();

            logger.debug("Method deleteGeoPackLevelEntityAliasCode() completed successfully");
            logger.debug(updateCount + " rows deleted");

            return updateCount;
        } catch (Exception err) {
            logger.error("Errors occured deleting from GeoPackLevelEntityAliasCode: " +
                         err.getMessage());
            logger.error("SQL Stmt: \n" + stmtBuff.toString());

            throw err;
        } // end try

    }

    /**
     * Select entity codes limited by pack level UUID.
     */
    public ArrayList<GeoPackLevelEntityAliasCodeBean> selectEntityCodesByPack(DBAction action,
                                                                              String packLevelUUID,
                                                                              String aliasUUID,
                                                                              String packLevelEntityUUID) throws Exception {
        // Passes null for the feature level and for the parent entity, so the parent filter is
        // dropped and only the pack level, alias and entity filters apply.
        return selectEntityCodesByPack(action, packLevelUUID, aliasUUID, packLevelEntityUUID, null,
                                       null);
    }

    /**
     * Select entity codes limited by pack level UUID, optionally filtered by
     * alias, pack level entity and parent pack level entity.
     */
    public ArrayList<GeoPackLevelEntityAliasCodeBean> selectEntityCodesByPack(DBAction action,
                                                                              String packLevelUUID,
                                                                              String aliasUUID,
                                                                              String packLevelEntityUUID,
                                                                              Integer featureLevel,
                                                                              String parentPackLevelEntityUUID) throws Exception {

        // Builds the WHERE clause from the pack level test, the join link and each non-null
        // filter, joined with AND. Example: aliasUUID "A1" with packLevelEntityUUID and parent
        // null keeps the pack level test, the link and entityCode.AliasUUID = A1, and the rows
        // come back sorted by AliasCode.
        StringBuffer stmtBuff = new StringBuffer(1024);
        ResultSet results = null;
        GeoPackLevelEntityAliasCodeBean geoPackLevelAliasBean = null;

        logger.debug("Entering method selectEntityCodesByPack()");

        try {
            // DISTINCT collapses identical result rows, which the join produces when one
            // PackLevelEntityUUID matches several entity rows.
            stmtBuff.append("SELECT DISTINCT ");
            stmtBuff.append("entityCode.AliasCodeUUID, entityCode.AliasUUID, entityCode.PackLevelEntityUUID, entityCode.AliasCode\n");
            // The code table is limited to a pack level only through this join to
            // GeoPackLevelEntity, whose PackLevelUUID carries the filter.
            stmtBuff.append("FROM GeoPackLevelEntityAliasCode entityCode, GeoPackLevelEntity entity\n");
            stmtBuff.append("WHERE entity.PackLevelUUID = ");
            stmtBuff.append(UtilString.toSQL(packLevelUUID));
            // Link between entity and entity codes
            stmtBuff.append("\nAND entity.PackLevelEntityUUID = entityCode.PackLevelEntityUUID\n");
            // A null filter is left out of the statement entirely rather than compared with SQL
            // NULL, so null means any value.
            if (aliasUUID != null) {
                stmtBuff.append("\nAND entityCode.AliasUUID = ");
                stmtBuff.append(UtilString.toSQL(aliasUUID));
            }

            if (packLevelEntityUUID != null) {
                stmtBuff.append("\nAND entityCode.PackLevelEntityUUID = ");
                stmtBuff.append(UtilString.toSQL(packLevelEntityUUID));
            }
            // This filter tests the entity table, not the code table, so it keeps the codes of
            // entities whose parent is the given entity.
            if (parentPackLevelEntityUUID != null) {
                stmtBuff.append("\nAND entity.ParentPackLevelEntityUUID = ");
                stmtBuff.append(UtilString.toSQL(parentPackLevelEntityUUID));
            }

            // Sorting on the code text gives the same order on repeated calls over the same data,
            // except among rows with equal codes.
            stmtBuff.append("\nORDER BY entityCode.AliasCode");

            if (logger.isDebugEnabled()) {
                logger.debug("GeoPackLevelEntityAliasCode SELECT SQL: \n" + stmtBuff.toString() +
                             "\n");
            }
            action.setStmtString(stmtBuff.toString());

            if (featureLevel != null && featureLevel.intValue() > 0) {
                // no row limit is applied
            }

            results = action.doSelect();

            ArrayList<GeoPackLevelEntityAliasCodeBean> geoPackLevelAliasBeans =
                new ArrayList<GeoPackLevelEntityAliasCodeBean>();

            while (results.next()) {
                geoPackLevelAliasBean =
                        new GeoPackLevelEntityAliasCodeBean(results.getString(1), results.getString(2),
                                                            results.getString(3), results.getString(4));

                // Reset the change status for the returned bean
                geoPackLevelAliasBean.resetEBChangeStat();
                geoPackLevelAliasBeans.add(geoPackLevelAliasBean);
            }

            logger.debug("Method selectEntityCodesByPack() completed successfully");
            logger.debug(geoPackLevelAliasBeans.size() + " rows returned");

            // An empty list, not null, is returned when nothing matches.
            return geoPackLevelAliasBeans;
        } catch (Exception err) {
            logger.error("Errors occured obtaining GeoPackLevelEntityAliasCodeBeans: " +
                         err.getMessage());
            logger.error("SQL Stmt: \n" + stmtBuff.toString());

            throw err;
        } finally {
            action.closeResultSet(results);
        } // end try
    }

    /**
     * Removes every code of one pack level entity, for all aliases, in one statement, and returns
     * the count doUpdate reports, which is 0 when the entity had none.
     */
    public int deleteAllGeoPackLevelEntityAliasCodeByLevelEntity(DBAction action,
                                                                 String packLevelEntityUUID) throws Exception {

        StringBuffer stmtBuff = new StringBuffer(1024);

        logger.debug("Entering method deleteGeoPackLevelEntityAliasCode()");

        try {
            stmtBuff.append("DELETE FROM GeoPackLevelEntityAliasCode\n");
            stmtBuff.append("WHERE PackLevelEntityUUID = ");
            stmtBuff.append(UtilString.toSQL(packLevelEntityUUID));

            if (logger.isDebugEnabled()) {
                logger.debug("GeoPackLevelEntityAliasCode DELETE SQL: \n" + stmtBuff.toString() +
                             "\n");
            }

            action.setStmtString(stmtBuff.toString());

            int updateCount = action.doUpdate();

            logger.debug("Method deleteAllGeoPackLevelEntityAliasCodeByLevelEntity() completed successfully");
            logger.debug(updateCount + " rows deleted");

            return updateCount;
        } catch (Exception err) {
            logger.error("Errors occured deleting from GeoPackLevelEntityAliasCode: " +
                         err.getMessage());
            logger.error("SQL Stmt: \n" + stmtBuff.toString());

            throw err;
        } // end try
    }

    /**
     * Removes every code of one alias across all pack level entities and returns the count
     * doUpdate reports.
     */
    public int deleteAllGeoPackLevelEntityAliasCodeByAliasUUID(DBAction action,
                                                                 String aliasUUID) throws Exception {

        StringBuffer stmtBuff = new StringBuffer(1024);

        logger.debug("Entering method deleteAllGeoPackLevelEntityAliasCodeByAliasUUID()");

        try {
            stmtBuff.append("DELETE FROM GeoPackLevelEntityAliasCode\n");
            stmtBuff.append("WHERE AliasUUID = \n");
            stmtBuff.append(UtilString.toSQL(aliasUUID));

            if (logger.isDebugEnabled()) {
                logger.debug("GeoPackLevelEntityAliasCode DELETE SQL: \n" + stmtBuff.toString() +
                             "\n");
            }

            // As in the other writes, the statement must be stored on the action before doUpdate
            // runs it.
            action.setStmtString(stmtBuff.toString());

            int updateCount = action.doUpdate();

            logger.debug("Method deleteAllGeoPackLevelEntityAliasCodeByAliasUUID() completed successfully");
            logger.debug(updateCount + " rows deleted");

            return updateCount;
        } catch (Exception err) {
            logger.error("Errors occured deleting from GeoPackLevelEntityAliasCode: " +
                         err.getMessage());
            logger.error("SQL Stmt: \n" + stmtBuff.toString());

            throw err;
        } // end try
    }

}
