/*
 * Reads and writes rows of the DecisionResponse table through a DBAction supplied by the caller,
 * converting between result rows and DecisionResponseBean objects. Each method follows the same
 * path: build the SQL text by appending UtilString.toSQL renderings of the values, hand that text
 * to the DBAction with setStmtString, then run doSelect, doInsert or doUpdate on it. The class
 * holds no state of its own besides the logger, so the DBAction and the database work it wraps
 * stay with the caller. Any failure is logged together with the SQL text built so far and then
 * rethrown unchanged.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * All methods are static and take the DBAction as an argument, so one DBAction can serve several
 * calls in sequence, each call replacing the statement text set by the one before.
 */
public class DecisionResponseManager {

    private static final String cvsId = "$Id: DecisionResponseManager.java,v 1.7 2013/07/01 03:30:41 devuser Exp $";

    /**
     * Shared by every method for entry, SQL-text and error logging.
     */
    static Category logger = Category.getInstance(DecisionResponseManager.class.getName());

    /**
     * Looks up one response row by key fields taken from primKey and returns it as a new bean, or
     * null when no row matches.
     */
    public static DecisionResponseBean selectDecisionResponse (DBAction dba, DecisionResponseBean primKey)
    throws Exception {
        // Declared outside the try so the catch block can log whatever part of the statement was
        // built before the failure.
        StringBuffer sqlStmt = new StringBuffer(1024);
        // Starts as null so the finally block can run even when the failure happens before
        // doSelect assigns it.
        ResultSet rs = null;
        logger.debug("Entering method selectDecisionResponse()");
        try {
            // --- Build the SQL query statement string
            sqlStmt.append("SELECT EntityId, EntityTypeCode, ResponseType, ResponseCode,\n");
            sqlStmt.append("   ResponseNbr, IpResponder, StatusCode, ResponseDate, ResponseText\n");
            sqlStmt.append("FROM DecisionResponse\n");
            // EntityId, EntityTypeCode and ResponseType are always filtered on, whatever their
            // values in primKey.
            sqlStmt.append("WHERE EntityId = "); sqlStmt.append(UtilString.toSQL(primKey.getEntityId()));
            sqlStmt.append("   AND EntityTypeCode = "); sqlStmt.append(UtilString.toSQL(primKey.getEntityTypeCode()));
            sqlStmt.append("   AND ResponseType = "); sqlStmt.append(UtilString.toSQL(primKey.getResponseType()));
            // ResponseCode, ResponseNbr and StatusCode only narrow the match when set; for
            // example, a key with ResponseCode null and ResponseNbr 2 filters on ResponseNbr alone
            // and accepts any ResponseCode.
            if (primKey.getResponseCode() != null) {
                sqlStmt.append("   AND ResponseCode = "); sqlStmt.append(UtilString.toSQL(primKey.getResponseCode()));
            }
            if (primKey.getResponseNbr() != null) {
                sqlStmt.append("   AND ResponseNbr = "); sqlStmt.append(UtilString.toSQL(primKey.getResponseNbr()));
            }
            if (primKey.getStatusCode() != null) {
                sqlStmt.append("   AND StatusCode = "); sqlStmt.append(UtilString.toSQL(primKey.getStatusCode()));
            }
            // Unlike the three optional filters above, IpResponder is appended even when it is
            // null.
            sqlStmt.append("   AND IpResponder = "); sqlStmt.append(UtilString.toSQL(primKey.getIpResponder()));

            // --- Set the SQL string in the DBAction object
            if (logger.isDebugEnabled()) {
                logger.debug("DecisionResponse SELECT SQL: \n" + sqlStmt.toString() + "\n");
            }
            // The statement reaches the DBAction only through this call, so it has to come before
            // doSelect.
            dba.setStmtString(sqlStmt.toString());

            // --- Execute the query
            rs = dba.doSelect();

            // --- Return the results
            DecisionResponseBean obj = null;
            // Uses if rather than while, so only the first row is read even when the optional
            // filters were left out and several rows match. Result columns 1 to 9 map by position
            // to the SELECT list, so reordering that list means reordering these constructor
            // arguments. Columns 1, 5 and 6 are read with getObject and converted by
            // ResultSetUtil.getInteger.
            if (rs.next()) {
                // --- Copy the field values into a new bean object
                obj = new DecisionResponseBean(
                        ResultSetUtil.getInteger(rs.getObject(1)),
                        rs.getString(2),
                        rs.getString(3),
                        rs.getString(4),
                        ResultSetUtil.getInteger(rs.getObject(5)),
                        ResultSetUtil.getInteger(rs.getObject(6)),
                        rs.getString(7),
                        rs.getTimestamp(8),
                        rs.getString(9));
                // Called on the bean right after it is filled from the row, before it is returned.
                obj.resetEBChangeStat();
            }
            logger.debug("Method selectDecisionResponse() completed successfully");
            return obj;
         }
         catch (Exception e) {
            // Logs the message and the SQL text, then rethrows the same exception so the caller
            // still sees the failure.
            logger.error("Errors occured obtaining DecisionResponseBean: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
         }
         finally {
            // Runs on success and on failure, so the result set is handed back to the DBAction on
            // every path.
            dba.closeResultSet(rs);
         }
    }

    /**
     * Returns every response row for one entity, in the order the query yields them, narrowed by
     * whichever of the optional arguments are non-null.
     */
    public static ArrayList<DecisionResponseBean> selectDecisionResponses(
            DBAction dba,
            Integer entityId,
            String entityTypeCode,
            String responseType,
            String responseCode,
            Integer ipResponder,
            String statusCode)
    throws Exception {
        StringBuffer sqlStmt = new StringBuffer(1024);
        ResultSet rs = null;
        logger.debug("Entering method selectDecisionResponses()");
        try {
            // --- Build the SQL query statement string
            sqlStmt.append("SELECT EntityId, EntityTypeCode, ResponseType, ResponseCode,\n");
            sqlStmt.append("   ResponseNbr, IpResponder, StatusCode, ResponseDate, ResponseText\n");
            sqlStmt.append("FROM DecisionResponse\n");
            // entityId and entityTypeCode are always appended; the remaining four arguments only
            // add a filter when non-null.
            sqlStmt.append("WHERE EntityId = "); sqlStmt.append(UtilString.toSQL(entityId));
            sqlStmt.append("   AND EntityTypeCode = "); sqlStmt.append(UtilString.toSQL(entityTypeCode));
            // There is no ResponseNbr argument, so rows differing only in ResponseNbr are always
            // returned together.
            if (responseType != null) {
                sqlStmt.append("   AND ResponseType = "); sqlStmt.append(UtilString.toSQL(responseType));
            }
            if (responseCode != null) {
                sqlStmt.append("   AND ResponseCode = "); sqlStmt.append(UtilString.toSQL(responseCode));
            }
            if (ipResponder != null) {
                sqlStmt.append("   AND IpResponder = "); sqlStmt.append(UtilString.toSQL(ipResponder));
            }
            if (statusCode != null) {
                sqlStmt.append("   AND StatusCode = "); sqlStmt.append(UtilString.toSQL(statusCode));
            }

            // --- Set the SQL string in the DBAction object
            if (logger.isDebugEnabled()) {
                logger.debug("DecisionResponse SELECT SQL: \n" + sqlStmt.toString() + "\n");
            }
            dba.setStmtString(sqlStmt.toString());

            // --- Execute the query
            rs = dba.doSelect();

            // --- Return the results
            ArrayList<DecisionResponseBean> objList = new ArrayList<DecisionResponseBean>();
            // Reassigned on each row; every list entry is a separate bean built from its own row.
            DecisionResponseBean obj = null;
            // When no row matches, the loop does not run and an empty list is returned, never
            // null.
            while (rs.next()) {
                // --- Copy the field values into a new bean object
                obj = new DecisionResponseBean(
                        ResultSetUtil.getInteger(rs.getObject(1)),
                        rs.getString(2),
                        rs.getString(3),
                        rs.getString(4),
                        ResultSetUtil.getInteger(rs.getObject(5)),
                        ResultSetUtil.getInteger(rs.getObject(6)),
                        rs.getString(7),
                        rs.getTimestamp(8),
                        rs.getString(9));
                obj.resetEBChangeStat();
                objList.add(obj);
            }
            logger.debug("Method selectDecisionResponses() completed successfully");
            // The row count equals the list size because each row adds exactly one bean.
            logger.debug(objList.size() + " rows returned");
            return objList;
        }
        catch (Exception e) {
            logger.error("Errors occured obtaining DecisionResponseBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally {
            dba.closeResultSet(rs);
        }
    }

    /**
     * Loads the responses for many TEXTENTITY entities in one query and groups them by EntityId.
     */
    public static Map<Integer, List<DecisionResponseBean>> selectTextDecisionResponses(
            DBAction dba,
            Collection<Integer> textIds)
    throws Exception {
        // A null or empty id collection returns an empty map without touching the database, and it
        // also prevents an empty IN () list from being built.
        if (textIds == null || textIds.size() == 0) return new HashMap<Integer, List<DecisionResponseBean>>();

        // Built the same way as the StringBuffer statements in the other methods.
        StringBuilder sqlStmt = new StringBuilder(1024);
        ResultSet rs = null;
        logger.debug("Entering method selectTextDecisionResponses()");
        try {
            // --- Build the SQL query statement string
            sqlStmt.append("SELECT EntityId, EntityTypeCode, ResponseType, ResponseCode,\n");
            sqlStmt.append("   ResponseNbr, IpResponder, StatusCode, ResponseDate, ResponseText\n");
            sqlStmt.append("FROM DecisionResponse\n");
            // The entity type is fixed in the SQL, so only TEXTENTITY rows are read, whatever ids
            // are passed.
            sqlStmt.append("WHERE EntityTypeCode = 'TEXTENTITY'\n");
            sqlStmt.append("AND EntityId IN (");
            // Puts the separator only between ids: for ids 3, 7 and 9 the list gets three toSQL
            // values joined by two ", " separators.
            boolean firstTextId = true;
            for (Integer id : textIds) {
                if (!firstTextId) sqlStmt.append(", ");
                sqlStmt.append(UtilString.toSQL(id));
                firstTextId = false;
            }
            // Closes the IN list; the loop above always added at least one id, because empty input
            // returned early.
            sqlStmt.append(")\n");

            // --- Set the SQL string in the DBAction object
            if (logger.isDebugEnabled()) {
                logger.debug("DecisionResponse SELECT SQL: \n" + sqlStmt.toString() + "\n");
            }
            dba.setStmtString(sqlStmt.toString());

            // --- Execute the query
            rs = dba.doSelect();

            // --- Return the results
            Map<Integer, List<DecisionResponseBean>> objMap = new HashMap<Integer, List<DecisionResponseBean>>();
            DecisionResponseBean obj = null;
            List<DecisionResponseBean> objList = null;
            // Each row is added to the list under its own EntityId, so for ids 3 and 7 with two
            // rows for 3 and one for 7 the map holds a two-bean list at key 3 and a one-bean list
            // at key 7.
            while (rs.next()) {
                // --- Copy the field values into a new bean object
                obj = new DecisionResponseBean(
                        ResultSetUtil.getInteger(rs.getObject(1)),
                        rs.getString(2),
                        rs.getString(3),
                        rs.getString(4),
                        ResultSetUtil.getInteger(rs.getObject(5)),
                        ResultSetUtil.getInteger(rs.getObject(6)),
                        rs.getString(7),
                        rs.getTimestamp(8),
                        rs.getString(9));
                obj.resetEBChangeStat();
                // The list is created on the first row seen for an EntityId and reused for the
                // rows after it.
                objList = objMap.get(obj.getEntityId());
                if (objList == null) {
                    objList = new ArrayList<DecisionResponseBean>();
                    objMap.put(obj.getEntityId(), objList);
                }
                objList.add(obj);
            }
            logger.debug("Method selectTextDecisionResponses() completed successfully");
            // Ids with no matching rows get no key in the map, so callers should treat a missing
            // key as an empty result.
            return objMap;
        }
        catch (Exception e) {
            logger.error("Errors occured obtaining DecisionResponseBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
        finally {
            dba.closeResultSet(rs);
        }
    }

    /**
     * Adds one row holding all nine bean fields; nothing is returned, so failure is reported only
     * by the rethrown exception.
     */
    public static void insertDecisionResponse (DBAction dba, DecisionResponseBean obj)
    throws Exception {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method insertDecisionResponse()");
        try {
            // -- Build the INSERT statement string
            sqlStmt.append("INSERT INTO DecisionResponse (");
            sqlStmt.append("   EntityId, EntityTypeCode, ResponseType, ResponseCode,\n");
            sqlStmt.append("   ResponseNbr, IpResponder, StatusCode, ResponseDate, ResponseText ) VALUES (\n");
            // The value order must match the column list above; every value is appended, whether
            // it is null or not.
            sqlStmt.append(UtilString.toSQL(obj.getEntityId())); sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(obj.getEntityTypeCode())); sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(obj.getResponseType())); sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(obj.getResponseCode())); sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(obj.getResponseNbr())); sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(obj.getIpResponder())); sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(obj.getStatusCode())); sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(obj.getResponseDate())); sqlStmt.append(",");
            sqlStmt.append(UtilString.toSQL(obj.getResponseText())); sqlStmt.append(")");

            // --- Set the SQL string in the DBAction object
            if (logger.isDebugEnabled()) {
                logger.debug("DecisionResponse INSERT SQL: \n" + sqlStmt.toString() + "\n");
            }
            dba.setStmtString(sqlStmt.toString());

            // --- Execute the insert
            dba.doInsert();
            // Reached only when doInsert returns without throwing.
            logger.debug("Method insertDecisionResponse() completed successfully");
        }
        catch (Exception e) {
            logger.error("Errors occured inserting into DecisionResponse: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

    /**
     * Rewrites StatusCode, ResponseDate and ResponseText of the row matched by the bean's other
     * six fields, and returns how many rows changed.
     */
    public static int updateDecisionResponse (DBAction dba, DecisionResponseBean obj)
    throws Exception {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method updateDecisionResponse()");
        try {
            // -- Build the UPDATE statement string
            sqlStmt.append("UPDATE DecisionResponse \n");
            // Only these three columns are written; the key columns in the WHERE clause cannot be
            // changed with this method.
            sqlStmt.append("SET StatusCode = "); sqlStmt.append(UtilString.toSQL(obj.getStatusCode()));
            sqlStmt.append(", ResponseDate = "); sqlStmt.append(UtilString.toSQL(obj.getResponseDate()));
            sqlStmt.append(", ResponseText = "); sqlStmt.append(UtilString.toSQL(obj.getResponseText()));
            sqlStmt.append("\n");
            // All six key conditions are always appended, including null values, and StatusCode is
            // not among them, so the match does not depend on the current status.
            sqlStmt.append("WHERE EntityId = "); sqlStmt.append(UtilString.toSQL(obj.getEntityId()));
            sqlStmt.append("   AND EntityTypeCode = "); sqlStmt.append(UtilString.toSQL(obj.getEntityTypeCode()));
            sqlStmt.append("   AND ResponseType = "); sqlStmt.append(UtilString.toSQL(obj.getResponseType()));
            sqlStmt.append("   AND ResponseCode = "); sqlStmt.append(UtilString.toSQL(obj.getResponseCode()));
            sqlStmt.append("   AND ResponseNbr = "); sqlStmt.append(UtilString.toSQL(obj.getResponseNbr()));
            sqlStmt.append("   AND IpResponder = "); sqlStmt.append(UtilString.toSQL(obj.getIpResponder()));

            // --- Set the SQL string in the DBAction object
            if (logger.isDebugEnabled()) {
                logger.debug("DecisionResponse UPDATE SQL: \n" + sqlStmt.toString() + "\n");
            }
            dba.setStmtString(sqlStmt.toString());

            // --- Execute the update
            int rowCount = dba.doUpdate();
            logger.debug("Method updateDecisionResponse() completed successfully");
            logger.debug(rowCount + " rows updated");
            // Returns 0 when no row matched, so callers can tell an update from a miss.
            return rowCount;
        }
        catch (Exception e) {
            logger.error("Errors occured updating DecisionResponse: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

    /**
     * Sets one status on every response row of an entity, whatever its type, code or number, and
     * returns the number of rows changed.
     */
    public static int updateDecisionResponseStatuses (DBAction dba, Integer entityId, String entityTypeCode, String statusCode)
    throws Exception {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method updateDecisionResponse()");
        try {
            // -- Build the UPDATE statement string
            sqlStmt.append("UPDATE DecisionResponse \n");
            // statusCode is appended as given, with no null check.
            sqlStmt.append("SET StatusCode = "); sqlStmt.append(UtilString.toSQL(statusCode));
            sqlStmt.append("\n");
            // Only entityId and entityTypeCode select the rows, so a single call covers all of the
            // entity's responses.
            sqlStmt.append("WHERE EntityId = "); sqlStmt.append(UtilString.toSQL(entityId));
            sqlStmt.append("   AND EntityTypeCode = "); sqlStmt.append(UtilString.toSQL(entityTypeCode));

            // --- Set the SQL string in the DBAction object
            if (logger.isDebugEnabled()) {
                logger.debug("DecisionResponse UPDATE SQL: \n" + sqlStmt.toString() + "\n");
            }
            dba.setStmtString(sqlStmt.toString());

            // --- Execute the update
            int rowCount = dba.doUpdate();
            logger.debug("Method updateDecisionResponse() completed successfully");
            logger.debug(rowCount + " rows updated");
            return rowCount;
        }
        catch (Exception e) {
            logger.error("Errors occured updating DecisionResponse: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

    /**
     * Deletes the rows matching primKey and returns how many were removed.
     */
    public static int deleteDecisionResponse (DBAction dba, DecisionResponseBean primKey)
    throws Exception {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method deleteDecisionResponse()");
        try {
            // --- Build the DELETE statement string
            sqlStmt.append("DELETE FROM DecisionResponse\n");
            // EntityId and EntityTypeCode always filter; the other five fields filter only when
            // non-null, so a key with just those two set removes every response of the entity,
            // like deleteDecisionResponses.
            sqlStmt.append("WHERE EntityId = "); sqlStmt.append(UtilString.toSQL(primKey.getEntityId()));
            sqlStmt.append("   AND EntityTypeCode = "); sqlStmt.append(UtilString.toSQL(primKey.getEntityTypeCode()));
            if (primKey.getResponseType() != null) {
                sqlStmt.append("   AND ResponseType = "); sqlStmt.append(UtilString.toSQL(primKey.getResponseType()));
            }
            if (primKey.getStatusCode() != null) {
                sqlStmt.append("   AND StatusCode = "); sqlStmt.append(UtilString.toSQL(primKey.getStatusCode()));
            }
            if (primKey.getResponseNbr() != null) {
                sqlStmt.append("   AND ResponseNbr = "); sqlStmt.append(UtilString.toSQL(primKey.getResponseNbr()));
            }
            if (primKey.getIpResponder() != null) {
                sqlStmt.append("   AND IpResponder = "); sqlStmt.append(UtilString.toSQL(primKey.getIpResponder()));
            }
            if (primKey.getResponseCode() != null) {
                sqlStmt.append("   AND ResponseCode = "); sqlStmt.append(UtilString.toSQL(primKey.getResponseCode()));
            }

            // --- Set the SQL string in the DBAction object
            if (logger.isDebugEnabled()) {
                logger.debug("DecisionResponse DELETE SQL: \n" + sqlStmt.toString() + "\n");
            }
            dba.setStmtString(sqlStmt.toString());

            // --- Execute the delete
            int rowCount = dba.doUpdate();
            logger.debug("Method deleteDecisionResponse() completed successfully");
            logger.debug(rowCount + " rows deleted");
            // doUpdate also runs the DELETE, and its count is returned, with 0 meaning nothing
            // matched.
            return rowCount;
        }
        catch (Exception e) {
            logger.error("Errors occured deleting from DecisionResponse: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

    /**
     * Removes every response row of one entity, whatever its type, code, status or responder.
     */
    public static int deleteDecisionResponses (DBAction dba, Integer entityId, String entityTypeCode)
    throws Exception {
        StringBuffer sqlStmt = new StringBuffer(1024);
        logger.debug("Entering method deleteDecisionResponse()");
        try {
            // --- Build the DELETE statement string
            sqlStmt.append("DELETE FROM DecisionResponse\n");
            sqlStmt.append("WHERE EntityId = "); sqlStmt.append(UtilString.toSQL(entityId));
            sqlStmt.append("   AND EntityTypeCode = "); sqlStmt.append(UtilString.toSQL(entityTypeCode));

            // --- Set the SQL string in the DBAction object
            if (logger.isDebugEnabled()) {
                logger.debug("DecisionResponse DELETE SQL: \n" + sqlStmt.toString() + "\n");
            }
            dba.setStmtString(sqlStmt.toString());

            // --- Execute the delete
            int rowCount = dba.doUpdate();
            logger.debug("Method deleteDecisionResponse() completed successfully");
            logger.debug(rowCount + " rows deleted");
            // The count returned lets the caller see how many responses the entity had.
            return rowCount;
        }
        catch (Exception e) {
            logger.error("Errors occured deleting from DecisionResponse: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sqlStmt.toString());
            throw e;
        }
    }

}
