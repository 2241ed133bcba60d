package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The DBManager for ReportGroupFormatBean.
 */
public class ReportGroupFormatManager {

    /**
     * Holds the revision string.
     */
    private static final String revisionId = "$Id: ReportGroupFormatManager.java,v 1.10 2014/11/13 03:42:38 devuser Exp $";

    /**
     * Logger for this class.
     */
    private static Logger logger = Logger.getLogger(ReportGroupFormatManager.class);

    /**
     * Select a ReportGroupFormatBean from the database.
     *
     * @param dbAction DBAction to use for DB access.
     * @param criteria A ReportGroupFormatBean whose key properties are used as criteria; a null ComponentTypeCode
     *        matches null values, a null ComponentId is ignored.
     * @return A populated ReportGroupFormatBean, or <code>null</code> if none found.
     * @throws Exception
     *             If any SQL or other error occurs.
     */
    public ReportGroupFormatBean selectReportGroupFormat(final DBAction dbAction, final ReportGroupFormatBean criteria)
            throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;

        logger.debug("Entering method selectReportGroupFormat()");

        try {
            // Setup the Select Statement
            sql.append("SELECT GroupId, EntityTypeCode, EntityId, ComponentTypeCode, ComponentId, \n");
            sql.append("   FormatKey, FormatValue\n");
            sql.append("FROM ReportGroupFormat\n");
            sql.append("WHERE GroupId = ");
            sql.append(UtilString.toSQL(criteria.getGroupId()));
            sql.append("\nAND EntityTypeCode = ");
            sql.append(UtilString.toSQL(criteria.getEntityTypeCode()));
            sql.append("\nAND EntityId = ");
            sql.append(UtilString.toSQL(criteria.getEntityId()));
            // Equality with NULL is never true in SQL, so a null ComponentTypeCode needs IS NULL
            // to match rows stored without a component type.
            if (criteria.getComponentTypeCode() == null) {
                sql.append("\nAND ComponentTypeCode IS NULL");
            } else {
                sql.append("\nAND ComponentTypeCode = ");
                sql.append(UtilString.toSQL(criteria.getComponentTypeCode()));
            }
            // A null ComponentId drops this condition, so rows with any ComponentId match. Only
            // the first of them is returned below.
            if (criteria.getComponentId() != null) {
                sql.append("\nAND ComponentId = ");
                sql.append(UtilString.toSQL(criteria.getComponentId()));
            }
            sql.append("\nAND FormatKey = ");
            sql.append(UtilString.toSQL(criteria.getFormatKey()));

            // The check avoids building the debug string when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat SELECT SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            rs = dbAction.doSelect();

            ReportGroupFormatBean bean = null;

            // Only the first row is read. With no ORDER BY, the row picked when several match is
            // not fixed.
            if (rs.next()) {
                bean = new ReportGroupFormatBean(
                    ResultSetUtil.getInteger(rs.getObject(1)), // GroupID
                    rs.getString(2), // EntityTypeCode
                    ResultSetUtil.getInteger(rs.getObject(3)), // EntityId
                    rs.getString(4), // ComponentTypeCode
                    ResultSetUtil.getInteger(rs.getObject(5)), // ComponentId
                    rs.getString(6), // FormatKey
                    rs.getString(7)); // FormatValue

                // The Bean returned has no unsaved changes
                bean.resetEBChangeStat();
            }

            logger.debug("Method selectReportGroupFormat() completed successfully");
            return bean;

        } catch (Exception e) {
            // The statement is logged as far as it was built, which helps locate the failing
            // value.
            logger.error("Errors occured obtaining ReportGroupFormatBean: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            // The original exception is rethrown after logging, so callers still see the real SQL
            // failure.
            throw e;
        } finally {
            // Runs on both success and failure. rs is still null here if the failure happened
            // before doSelect returned.
            dbAction.closeResultSet(rs);
        }
    }


    /**
     * Select the ReportGroupFormatBeans of a group from the database.
     *
     * @param dbAction DBAction to use for DB access.
     * @param oid The group ID for which to select the formats
     * @return A list of populated ReportGroupFormatBeans, empty if none found.
     * @throws Exception
     *             If any SQL or other error occurs.
     */
    public ArrayList<ReportGroupFormatBean> selectReportGroupFormats(final DBAction dbAction, final Integer oid)
            throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;

        logger.debug("Entering method selectReportGroupFormats()");

        try {
            // Setup the Select Statement
            sql.append("SELECT GroupId, EntityTypeCode, EntityId, ComponentTypeCode, ComponentId, \n");
            sql.append("   FormatKey, FormatValue\n");
            sql.append("FROM ReportGroupFormat\n");
            sql.append("WHERE GroupId = ");
            // Returns every format row of the group, whatever its entity or component.
            sql.append(UtilString.toSQL(oid));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat SELECT SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            rs = dbAction.doSelect();

            ArrayList<ReportGroupFormatBean> list = new ArrayList<ReportGroupFormatBean>();
            // Create Bean from the result
            ReportGroupFormatBean bean = null;
            // Every row becomes one bean. When no rows match, the returned list is empty, never
            // null.
            while (rs.next()) {
                bean = new ReportGroupFormatBean(
                    ResultSetUtil.getInteger(rs.getObject(1)), // GroupID
                    rs.getString(2), // EntityTypeCode
                    ResultSetUtil.getInteger(rs.getObject(3)), // EntityId
                    rs.getString(4), // ComponentTypeCode
                    ResultSetUtil.getInteger(rs.getObject(5)), // ComponentId
                    rs.getString(6), // FormatKey
                    rs.getString(7)); // FormatValue

                // The Bean returned has no unsaved changes
                bean.resetEBChangeStat();
                list.add(bean);
            }

            logger.debug("Method selectReportGroupFormats() completed successfully");
            logger.debug(list.size() + " rows returned");

            return list;

        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportGroupFormatBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            dbAction.closeResultSet(rs);
        }
    }

    /**
     * Select the ReportGroupFormatBeans of an entity from the database.
     *
     * @param dbAction DBAction to use for DB access.
     * @param oid The entity ID for which to select the formats
     * @return A list of populated ReportGroupFormatBeans, empty if none found.
     * @throws Exception
     *             If any SQL or other error occurs.
     */
    public ArrayList<ReportGroupFormatBean> selectReportGroupFormatsByEntityId(final DBAction dbAction, final Integer oid)
            throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;

        logger.debug("Entering method selectReportGroupFormats()");

        try {
            // Setup the Select Statement
            sql.append("SELECT GroupId, EntityTypeCode, EntityId, ComponentTypeCode, ComponentId, \n");
            sql.append("   FormatKey, FormatValue\n");
            sql.append("FROM ReportGroupFormat\n");
            // Filters on EntityId only. Rows of any entity type that share this ID are all
            // returned.
            sql.append("WHERE EntityId = ");
            sql.append(UtilString.toSQL(oid));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat SELECT SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            rs = dbAction.doSelect();

            ArrayList<ReportGroupFormatBean> list = new ArrayList<ReportGroupFormatBean>();
            // Create Bean from the result
            ReportGroupFormatBean bean = null;
            while (rs.next()) {
                bean = new ReportGroupFormatBean(
                    ResultSetUtil.getInteger(rs.getObject(1)), // GroupID
                    rs.getString(2), // EntityTypeCode
                    ResultSetUtil.getInteger(rs.getObject(3)), // EntityId
                    rs.getString(4), // ComponentTypeCode
                    ResultSetUtil.getInteger(rs.getObject(5)), // ComponentId
                    rs.getString(6), // FormatKey
                    rs.getString(7)); // FormatValue

                // The Bean returned has no unsaved changes
                bean.resetEBChangeStat();
                list.add(bean);
            }

            logger.debug("Method selectReportGroupFormats() completed successfully");
            logger.debug(list.size() + " rows returned");

            return list;

        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportGroupFormatBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            dbAction.closeResultSet(rs);
        }
    }

    /**
     * Insert a ReportGroupFormatBean into the database.
     *
     * @param dbAction DBAction to use for DB access.
     * @param insert A ReportGroupFormatBean containing data for the new record.
     * @throws Exception
     *             If any SQL or other error occurs.
     */
    public void insertReportGroupFormat(final DBAction dbAction, final ReportGroupFormatBean insert) throws Exception {
        StringBuffer sql = new StringBuffer(1024);

        logger.debug("Entering method insertReportGroupFormat()");

        try {
            // Setup the Insert Statement
            sql.append("INSERT INTO ReportGroupFormat (\n");
            sql.append("   GroupId, EntityTypeCode, EntityId, ComponentTypeCode, ComponentId, \n");
            sql.append("   FormatKey, FormatValue) VALUES (\n");

            // The values must stay in the same order as the column list above, since they are
            // matched by position.
            sql.append(UtilString.toSQL(insert.getGroupId()));
            sql.append(",\n");
            sql.append(UtilString.toSQL(insert.getEntityTypeCode()));
            sql.append(",\n");
            sql.append(UtilString.toSQL(insert.getEntityId()));
            sql.append(",\n");
            sql.append(UtilString.toSQL(insert.getComponentTypeCode()));
            sql.append(",\n");
            sql.append(UtilString.toSQL(insert.getComponentId()));
            sql.append(",\n");
            sql.append(UtilString.toSQL(insert.getFormatKey()));
            sql.append(",\n");
            sql.append(UtilString.toSQL(insert.getFormatValue()));

            sql.append(")\n");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat INSERT SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            dbAction.doInsert();

            logger.debug("Method insertReportGroupFormat() completed successfully");
        } catch (Exception e) {
            logger.error("Errors occured inserting into ReportGroupFormat: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * Update the FormatValue of a ReportGroupFormatBean in the database.
     *
     * @param dbAction DBAction to use for DB access.
     * @param update A ReportGroupFormatBean containing the new FormatValue and the key properties of the record.
     * @return The number of rows updated.
     * @throws Exception
     *             If any SQL or other error occurs.
     */
    public int updateReportGroupFormat(final DBAction dbAction, final ReportGroupFormatBean update) throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        int count;

        logger.debug("Entering method updateReportGroupFormat()");

        try {
            // Setup the Update Statement
            sql.append("UPDATE ReportGroupFormat \n");
            sql.append("\nSET FormatValue = ");
            // Only FormatValue changes. The key columns below identify the row and are left
            // untouched.
            sql.append(UtilString.toSQL(update.getFormatValue()));
            sql.append("\n");
            sql.append("WHERE GroupId = ");
            sql.append(UtilString.toSQL(update.getGroupId()));
            sql.append("\nAND EntityTypeCode = ");
            sql.append(UtilString.toSQL(update.getEntityTypeCode()));
            sql.append("\nAND EntityId = ");
            sql.append(UtilString.toSQL(update.getEntityId()));
            // Same null rule as in selectReportGroupFormat, so update and select find the same
            // rows for a given bean.
            if (update.getComponentTypeCode() == null) {
                sql.append("\nAND ComponentTypeCode IS NULL");
            } else {
                sql.append("\nAND ComponentTypeCode = ");
                sql.append(UtilString.toSQL(update.getComponentTypeCode()));
            }
            // A null ComponentId drops this condition, so every row matching the other keys gets
            // the new FormatValue. The returned count can then exceed 1.
            if (update.getComponentId() != null) {
                sql.append("\nAND ComponentId = ");
                sql.append(UtilString.toSQL(update.getComponentId()));
            }
            sql.append("\nAND FormatKey = ");
            sql.append(UtilString.toSQL(update.getFormatKey()));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat UPDATE SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            count = dbAction.doUpdate();

            logger.debug("Method updateReportGroupFormat() completed successfully");
            logger.debug(count + " rows updated");
            return count;
        } catch (Exception e) {
            logger.error("Errors occured updating ReportGroupFormat: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * Replace a filter or parameter ID in the ComponentId of the ReportGroupFormat rows.
     *
     * @param dbAction DBAction to use for DB access.
     * @param oldFilterId The old filter ID
     * @param newFilterId The new filter ID
     * @return The number of rows updated.
     * @throws Exception
     *             If any SQL or other error occurs.
     */
    public int updateFilterFormats(final DBAction dbAction, final Integer oldFilterId, final Integer newFilterId)
            throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        int count;

        logger.debug("Entering method updateFilterFormats()");

        try {
            sql.append("UPDATE ReportGroupFormat\n");
            sql.append("\nSET ComponentId = ").append(UtilString.toSQL(newFilterId)).append("\n");
            // Only FILTER and PARAMETER component rows are renumbered. Rows of other component
            // types with the same ComponentId are left as they are.
            sql.append("WHERE ComponentTypeCode IN ('FILTER', 'PARAMETER')\n");
            sql.append("AND ComponentId = ").append(UtilString.toSQL(oldFilterId)).append("\n");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat UPDATE SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            count = dbAction.doUpdate();

            logger.debug("Method updateFilterFormats() completed successfully");
            logger.debug(count + " rows updated");
            return count;
        } catch (Exception e) {
            logger.error("Errors occured updating ReportGroupFormat: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * Replace a report ID, and the filter IDs of that report, in the ReportGroupFormat rows.
     *
     * @param dbAction DBAction to use for DB access.
     * @param oldId The old report ID
     * @param newId The new report ID
     * @param oldToNewFilterIds A map of filter ID renumberings
     * @return The number of rows updated.
     * @throws Exception
     *             If any SQL or other error occurs.
     */
    public int updateReportGroupFormats(final DBAction dbAction, final Integer oldId, final Integer newId, final Map<Integer, Integer> oldToNewFilterIds)
            throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        int count = 0;

        logger.debug("Entering method updateReportGroupFormats()");

        try {
            // Fix EntityId values
            sql.append("UPDATE ReportGroupFormat\n");
            // Each statement runs through the same dbAction. This method neither commits nor rolls
            // back, so if a later statement throws, the earlier updates are left to the caller's
            // dbAction to handle.
            sql.append("\nSET EntityId = ").append(UtilString.toSQL(newId)).append("\n");
            sql.append("WHERE EntityTypeCode = 'REPORT'\n");
            sql.append("AND EntityId = ").append(UtilString.toSQL(oldId)).append("\n");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat UPDATE SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            // The returned count is the sum of all the statements below, not a count of distinct
            // rows. A row touched by two statements is counted twice. For example, 2 EntityId
            // rows, 1 LINKEDDATA row, 0 brush keys, 1 REPORTGROUP row and 3 filter rows give 7.
            count = dbAction.doUpdate();

            // Fix ComponentId values
            sql = new StringBuffer(1024);
            sql.append("UPDATE ReportGroupFormat\n");
            sql.append("\nSET ComponentId = ").append(UtilString.toSQL(newId)).append("\n");
            // LINKEDDATA rows refer to the report through ComponentId, whatever their entity type,
            // so they are renumbered separately from the EntityId rows above.
            sql.append("WHERE ComponentTypeCode = 'LINKEDDATA'\n");
            sql.append("AND ComponentId = ").append(UtilString.toSQL(oldId)).append("\n");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat UPDATE SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            count += dbAction.doUpdate();

            // Fix brush filter FormatKey values
            sql = new StringBuffer(1024);
            sql.append("UPDATE ReportGroupFormat\n");
            // The brush-filter key carries the report ID after a bar. With oldId 12 and newId 57,
            // "SHOWBRUSHFILTERS|12" becomes "SHOWBRUSHFILTERS|57". Only REPORTGROUP rows with a
            // FILTER component are changed.
            sql.append("SET FormatKey = ").append(UtilString.toSQL("SHOWBRUSHFILTERS|" + newId)).append("\n");
            sql.append("WHERE EntityTypeCode = 'REPORTGROUP'\n");
            sql.append("AND ComponentTypeCode = 'FILTER'\n");
            sql.append("AND FormatKey = ").append(UtilString.toSQL("SHOWBRUSHFILTERS|" + oldId)).append("\n");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat UPDATE SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            count += dbAction.doUpdate();

            // Fix ComponentId values
            sql = new StringBuffer(1024);
            sql.append("UPDATE ReportGroupFormat\n");
            // A report placed inside a report group is stored as a REPORTGROUP row whose
            // ComponentId is the report ID.
            sql.append("SET ComponentId = ").append(UtilString.toSQL(newId)).append("\n");
            sql.append("WHERE EntityTypeCode = 'REPORTGROUP'\n");
            sql.append("AND ComponentTypeCode = 'REPORT'\n");
            sql.append("AND ComponentId = ").append(UtilString.toSQL(oldId)).append("\n");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat UPDATE SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            count += dbAction.doUpdate();

            // Fix ComponentIds for filters and parameters
            for (Integer oldFilterId: oldToNewFilterIds.keySet()) {
                // The filter counts are added to the report counts, so the total covers both kinds
                // of update.
                count += updateFilterFormats(dbAction, oldFilterId, oldToNewFilterIds.get(oldFilterId));
            }

            logger.debug("Method updateReportGroupFormats() completed successfully");
            logger.debug(count + " rows updated");
            return count;
        } catch (Exception e) {
            logger.error("Errors occured updating ReportGroupFormat: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * Delete a ReportGroupFormatBean from the database.
     *
     * @param dbAction DBAction to use for DB access.
     * @param delete A ReportGroupFormatBean containing the key properties of the record to be deleted.
     * @return The number of rows deleted.
     * @throws Exception
     *             If any SQL or other error occurs.
     */
    public int deleteReportGroupFormat(final DBAction dbAction, final ReportGroupFormatBean delete) throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        int count;

        logger.debug("Entering method deleteReportGroupFormat()");

        try {
            // Setup the Delete Statement
            sql.append("DELETE FROM ReportGroupFormat\n");
            sql.append("WHERE GroupId = ");
            sql.append(UtilString.toSQL(delete.getGroupId()));
            sql.append("\nAND EntityTypeCode = ");
            sql.append(UtilString.toSQL(delete.getEntityTypeCode()));
            sql.append("\nAND EntityId = ");
            sql.append(UtilString.toSQL(delete.getEntityId()));
            // Matches rows stored with no component type, since equality with NULL never holds in
            // SQL.
            if (delete.getComponentTypeCode() == null) {
                sql.append("\nAND ComponentTypeCode IS NULL");
            } else {
    	        sql.append("\nAND ComponentTypeCode = ");
    	        sql.append(UtilString.toSQL(delete.getComponentTypeCode()));
            }
            // A null ComponentId drops this condition, so every row matching the other keys is
            // deleted, whatever its ComponentId.
            if (delete.getComponentId() != null) {
                sql.append("\nAND ComponentId = ");
                sql.append(UtilString.toSQL(delete.getComponentId()));
            }
            sql.append("\nAND FormatKey = ");
	        sql.append(UtilString.toSQL(delete.getFormatKey()));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat DELETE SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            // doUpdate also runs the DELETE, and its result is returned as the number of rows
            // deleted.
            count = dbAction.doUpdate();

            logger.debug("Method deleteReportGroupFormat() completed successfully");
            logger.debug(count + " rows deleted");
            return count;

        } catch (Exception e) {
            logger.error("Errors occured deleting from ReportGroupFormat: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * Delete all of the ReportGroupFormat rows for a given GroupId.
     *
     * @param dbAction DBAction to use for DB access.
     * @param groupId The group ID to use
     * @return The number of rows deleted.
     * @throws Exception
     *             If any SQL or other error occurs.
     */
    public int deleteReportGroupFormats(final DBAction dbAction, final Integer groupId)
            throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        int count;

        logger.debug("Entering method deleteReportGroupFormats()");

        try {
            // Setup the Delete Statement
            sql.append("DELETE FROM ReportGroupFormat\n");
            // Removes every format row of the group in one statement, whatever its entity or
            // component.
            sql.append("WHERE GroupId = ");
            sql.append(UtilString.toSQL(groupId));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat DELETE SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            // doUpdate runs the DELETE, and its result is returned as the number of rows deleted.
            count = dbAction.doUpdate();

            logger.debug("Method deleteReportGroupFormats() completed successfully");
            logger.debug(count + " rows deleted");
            return count;

        } catch (Exception e) {
            logger.error("Errors occured deleting from ReportGroupFormat: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * Select ReportGroupFormatBeans from the database.
     *
     * @param dbAction DBAction to use for DB access.
     * @param entityTypeCode Entity Type Code
     * @param componentTypeCode Component Type Code
     * @param componentIds Component IDs
     * @param formatKey Format Key
     * @return A list of populated ReportGroupFormatBeans, empty if none found or no component IDs are given.
     * @throws Exception
     *             If any SQL or other error occurs.
     */
    public List<ReportGroupFormatBean> selectReportGroupFormats(final DBAction dbAction, final String entityTypeCode,
                final String componentTypeCode, final Collection<Integer> componentIds, final String formatKey)
            throws Exception {
        // Returns an empty list without querying when componentIds is null or empty. This also
        // avoids building "IN ()", which is not valid SQL.
        if (componentIds == null || componentIds.size() == 0) {
            return new ArrayList<ReportGroupFormatBean>();
        }

        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;

        logger.debug("Entering method selectReportGroupFormats()");

        try {
            // Setup the Select Statement
            sql.append("SELECT GroupId, EntityTypeCode, EntityId, ComponentTypeCode, ComponentId, \n");
            sql.append("   FormatKey, FormatValue\n");
            sql.append("FROM ReportGroupFormat\n");
            sql.append("WHERE EntityTypeCode = ").append(UtilString.toSQL(entityTypeCode)).append("\n");
            // Unlike selectReportGroupFormat, there is no IS NULL branch here, so
            // componentTypeCode is always compared with equality.
            sql.append("AND ComponentTypeCode = ").append(UtilString.toSQL(componentTypeCode)).append("\n");
            sql.append("AND ComponentId IN (");
            // Writes a comma before every value except the first, so the list has no leading or
            // trailing separator.
            boolean first = true;
            for (Integer oid: componentIds) {
                if (!first) {
                    sql.append(", ");
                }
                sql.append(UtilString.toSQL(oid));
                first = false;
            }
            sql.append(")\n");
            sql.append("AND FormatKey = ").append(UtilString.toSQL(formatKey)).append("\n");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportGroupFormat SELECT SQL: \n" + sql.toString() + "\n");
            }

            dbAction.setStmtString(sql.toString());
            rs = dbAction.doSelect();

            List<ReportGroupFormatBean> list = new ArrayList<ReportGroupFormatBean>();
            // Create Bean from the result
            ReportGroupFormatBean bean = null;
            // Each row becomes one bean. An empty result gives an empty list.
            while (rs.next()) {
                bean = new ReportGroupFormatBean(
                    ResultSetUtil.getInteger(rs.getObject(1)), // GroupID
                    rs.getString(2), // EntityTypeCode
                    ResultSetUtil.getInteger(rs.getObject(3)), // EntityId
                    rs.getString(4), // ComponentTypeCode
                    ResultSetUtil.getInteger(rs.getObject(5)), // ComponentId
                    rs.getString(6), // FormatKey
                    rs.getString(7)); // FormatValue

                // The Bean returned has no unsaved changes
                bean.resetEBChangeStat();
                list.add(bean);
            }

            logger.debug("Method selectReportGroupFormats() completed successfully");
            logger.debug(list.size() + " rows returned");

            return list;

        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportGroupFormatBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            dbAction.closeResultSet(rs);
        }
    }

}
