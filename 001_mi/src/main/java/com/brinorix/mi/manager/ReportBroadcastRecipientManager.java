/*
 * Reads, writes and counts rows of the ReportBroadcastRecipient table by building SQL text in a
 * StringBuffer and running it through a DBAction supplied by the caller. Every method follows the
 * same sequence: append clauses with each value passed through UtilString.toSQL, hand the text to
 * setStmtString, then call doSelect, doInsert or doUpdate. Rows that are read come back in one
 * fixed eight-column order and are mapped by position into ReportBroadcastRecipientBean, and
 * resetEBChangeStat is called on each bean before it leaves the class. Most methods find a
 * recipient either by BroadcastId, RecipientTypeCode and RecipientId, or, in the EmailType
 * variants, by BroadcastId, RecipientTypeCode and EmailAddress. On any exception a method logs the
 * message and the SQL text, then rethrows the exception.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.util.Const;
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
 * Holds no instance fields. Each method works only through the DBAction it is given and the shared
 * static logger, so nothing carries over from one call to the next.
 */
public class ReportBroadcastRecipientManager {
    private static final String versionId = "$Id: ReportBroadcastRecipientManager.java,v 1.11 2013/08/21 23:51:12 jdoe Exp $";

    /**
     * One log4j Category named after the class and shared by every instance. Its debug output
     * includes each generated SQL statement, and its error output repeats the statement when a
     * call fails.
     */
    static Category logger = Category.getInstance(ReportBroadcastRecipientManager.class.getName());

    /* **********************************************************************************************
     * Method to select ReportBroadcastRecipient record
     * **********************************************************************************************/
    public ReportBroadcastRecipientBean selectReportBroadcastRecipient(DBAction db, ReportBroadcastRecipientBean key) 
        throws Exception {
        // The buffer holds the whole statement so that the catch block can log the exact text that
        // was built, even when the failure happened partway through building it.
        StringBuffer  sql = new StringBuffer(1024);
        ResultSet     rs = null;
        ReportBroadcastRecipientBean ret = null;
        logger.debug("Entering method selectReportBroadcastRecipient()");
        
        try {
            sql.append("SELECT BroadcastId, RecipientTypeCode, RecipientId, SubscriptionCode,\n");
            sql.append("   CreationGMTDateTime, CreationDate, CreationTime, EmailAddress\n");
            sql.append("FROM ReportBroadcastRecipient\n");
            // Only the broadcast id from key filters the select. The recipient type and recipient
            // id in key do not narrow it.
            sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(key.getBroadcastId()));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportBroadcastRecipient SELECT SQL: \n" + sql.toString() + "\n");
            }

            // The statement text must be set on db before doSelect runs it, and every method here
            // keeps that order.
            db.setStmtString(sql.toString());
            rs = db.doSelect();
            
            // retrieve only first row
            if (rs.next()) {
                // The query has no ORDER BY, so when a broadcast has several recipients the row
                // mapped here is whichever the database returns first. When there are no rows, ret
                // stays null and null is returned.
                ret = new ReportBroadcastRecipientBean(ResultSetUtil.getInteger(rs.getObject(1)),
                        rs.getString(2), ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4),
                        ResultSetUtil.getBigDecimal(rs.getObject(5)), rs.getDate(6), 
                        ResultSetUtil.getInteger(rs.getObject(7)), rs.getString(8));
                // Called right after construction and before the bean is returned, as for every
                // row read in this class.
                ret.resetEBChangeStat();
            }

            logger.debug("Method selectReportBroadcastRecipient() completed successfully");
            return ret;

        } catch (Exception e) {
            // Logs the message and the SQL, then rethrows the same exception object, so the caller
            // still sees the original type and stack trace.
            logger.error("Errors occured obtaining ReportBroadcastRecipientBean: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            // Runs on success and on failure alike. If doSelect threw before returning a result
            // set, rs is still null when it reaches closeResultSet.
            db.closeResultSet(rs);
        }
    }

    /* **********************************************************************************************
     * Method to select ReportBroadcastRecipient records
     * **********************************************************************************************/
    public ArrayList<ReportBroadcastRecipientBean> selectReportBroadcastRecipients(DBAction db, Integer broadcastId) 
        throws Exception {
        StringBuffer  sql = new StringBuffer(1024);
        ResultSet     rs = null;
        ArrayList<ReportBroadcastRecipientBean> ret = null;
        ReportBroadcastRecipientBean record = null;
        logger.debug("Entering method selectReportBroadcastRecipients()");
        
        try {
            sql.append("SELECT BroadcastId, RecipientTypeCode, RecipientId, SubscriptionCode,\n");
            sql.append("   CreationGMTDateTime, CreationDate, CreationTime, EmailAddress\n");
            sql.append("FROM ReportBroadcastRecipient\n");
            // Uses the same select and filter as selectReportBroadcastRecipient, but every
            // matching row is mapped instead of only the first.
            sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(broadcastId));

            logger.debug("ReportBroadcastRecipient SELECT SQL: \n" + sql.toString() + "\n");

            db.setStmtString(sql.toString());
            rs = db.doSelect();
    
            // The list is created only after doSelect succeeds. A broadcast with no rows therefore
            // gives an empty list, never null, while a failed select throws instead of returning.
            ret = new ArrayList<ReportBroadcastRecipientBean>();
            while (rs.next()) {
                // Arguments follow the select's column order. Columns 1 BroadcastId, 3 RecipientId
                // and 7 CreationTime go through ResultSetUtil.getInteger, 5 CreationGMTDateTime
                // goes through getBigDecimal, 6 is read as a java.sql.Date, and 2, 4 and 8 are
                // read as strings. Adding or moving a select column means shifting these indexes
                // in all three select methods.
                record = new ReportBroadcastRecipientBean(ResultSetUtil.getInteger(rs.getObject(1)),
                    rs.getString(2), ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4),
                    ResultSetUtil.getBigDecimal(rs.getObject(5)), rs.getDate(6), 
                    ResultSetUtil.getInteger(rs.getObject(7)), rs.getString(8));
                // As in the single-row select, each bean has resetEBChangeStat called before it is
                // added to the list.
                record.resetEBChangeStat();
                ret.add(record);
            }

            logger.debug("Method selectReportBroadcastRecipients() completed successfully");
            logger.debug(ret.size() + " rows returned");
            return ret;

        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportBroadcastRecipientBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            db.closeResultSet(rs);
        }
    }

    /* **********************************************************************************************
     * Method to select ReportBroadcastRecipient records for several broadcasts, grouped by broadcast
     * **********************************************************************************************/
    public Map<Integer, List<ReportBroadcastRecipientBean>> selectReportBroadcastRecipients(DBAction db, 
            Collection<Integer> broadcastIds) 
        throws Exception {
        StringBuffer  sql = new StringBuffer(1024);
        ResultSet     rs = null;
        // The map is created before the guard so that a null or empty id collection returns an
        // empty map rather than null.
        Map<Integer, List<ReportBroadcastRecipientBean>> ret = new HashMap<Integer, List<ReportBroadcastRecipientBean>>();
        ReportBroadcastRecipientBean record = null;
        logger.debug("Entering method selectReportBroadcastRecipients()");
        
        // This check sits outside the try, so for null or empty input no SQL is built or run. It
        // also keeps an empty "IN ( )" list, which SQL rejects, from ever being produced.
        if ((broadcastIds == null) || broadcastIds.isEmpty()) {
            return ret;
        }
        
        try {
            sql.append("SELECT BroadcastId, RecipientTypeCode, RecipientId, SubscriptionCode,\n");
            sql.append("   CreationGMTDateTime, CreationDate, CreationTime, EmailAddress\n");
            sql.append("FROM ReportBroadcastRecipient\n");
            sql.append("WHERE BroadcastId IN ( ");

            // The first flag skips the separator before the first id. For ids 3 and 7 the clause
            // becomes "IN ( " + toSQL(3) + ", " + toSQL(7) + " )". A duplicate id is simply listed
            // twice, and IN still matches each row only once.
            boolean first = true;
            for (Integer id : broadcastIds) {
                if (!first) {
                    sql.append(", ");
                }
                sql.append(UtilString.toSQL(id));
                first = false;
            }
            sql.append(" )");

            logger.debug("ReportBroadcastRecipient SELECT SQL: \n" + sql.toString() + "\n");

            db.setStmtString(sql.toString());
            rs = db.doSelect();
    
            int rowCount = 0;
            List<ReportBroadcastRecipientBean> records = null;
            while (rs.next()) {
                record = new ReportBroadcastRecipientBean(ResultSetUtil.getInteger(rs.getObject(1)),
                    rs.getString(2), ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4),
                    ResultSetUtil.getBigDecimal(rs.getObject(5)), rs.getDate(6), 
                    ResultSetUtil.getInteger(rs.getObject(7)), rs.getString(8));
                record.resetEBChangeStat();
                // Rows are grouped by the bean's broadcast id, the value read from column 1, and a
                // list is created and stored the first time an id appears. Ids passed in that have
                // no rows get no key in the map, so a missing key means no recipients.
                records = ret.get(record.getBroadcastId());
                if (records == null) {
                    records = new ArrayList<ReportBroadcastRecipientBean>();
                    ret.put(record.getBroadcastId(), records);
                }
                // Within each list, rows keep the order in which the result set returned them.
                records.add(record);
                
                // rowCount is the total across all lists and feeds only the debug log line below.
                rowCount++;
            }

            logger.debug("Method selectReportBroadcastRecipients() completed successfully");
            logger.debug(rowCount + " rows returned");
            return ret;

        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportBroadcastRecipientBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            // Runs only for calls that got past the guard, because the early return happens before
            // the try is entered.
            db.closeResultSet(rs);
        }
    }

    /* **********************************************************************************************
     * Method to insert ReportBroadcastRecipient record
     * **********************************************************************************************/
    public void insertReportBroadcastRecipient(DBAction db, ReportBroadcastRecipientBean record) 
        throws Exception {
        StringBuffer  sql = new StringBuffer(1024);
        logger.debug("Entering method insertReportBroadcastRecipient()");
        
        try {
            // The column list and the VALUES list below are in the same order. Each bean value is
            // appended through UtilString.toSQL in the same position as its column, so reordering
            // one list means reordering the other.
            sql.append("INSERT INTO ReportBroadcastRecipient (");
            sql.append("   BroadcastId, RecipientTypeCode, RecipientId, SubscriptionCode,\n");
            sql.append("   CreationGMTDateTime, CreationDate, CreationTime, EmailAddress ) VALUES (\n");
            sql.append(UtilString.toSQL(record.getBroadcastId())).append(",");
            sql.append(UtilString.toSQL(record.getRecipientTypeCode())).append(",");
            sql.append(UtilString.toSQL(record.getRecipientId())).append(",");
            sql.append(UtilString.toSQL(record.getSubscriptionCode())).append(",");
            sql.append(UtilString.toSQL(record.getCreationGMTDateTime())).append(",");
            sql.append(UtilString.toSQL(record.getCreationDate())).append(",");
            sql.append(UtilString.toSQL(record.getCreationTime())).append(",");
            sql.append(UtilString.toSQL(record.getEmailAddress())).append(")");

            if (logger.isDebugEnabled()) {
                logger.debug("ReportBroadcastRecipient INSERT SQL: \n" + sql.toString() + "\n");
            }
            db.setStmtString(sql.toString());
            // The method returns nothing, so a failed insert reaches the caller only as the
            // exception rethrown below.
            db.doInsert();

            logger.debug("Method insertReportBroadcastRecipient() completed successfully");
            return;

        } catch (Exception e) {
            // There is no finally block here because no result set is opened. The catch only logs
            // and rethrows.
            logger.error("Errors occured inserting into ReportBroadcastRecipient: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /* **********************************************************************************************
     * Method to update ReportBroadcastRecipient record
     * **********************************************************************************************/
    public int updateReportBroadcastRecipient(DBAction db, ReportBroadcastRecipientBean record) 
        throws Exception {
        StringBuffer  sql = new StringBuffer(1024);
        int           rsCount = 0;
        logger.debug("Entering method updateReportBroadcastRecipient()");
        
        try {
            sql.append("UPDATE ReportBroadcastRecipient \n");
            // Only SubscriptionCode and the three creation fields change. EmailAddress and the key
            // columns keep their stored values.
            sql.append("SET SubscriptionCode = ").append(UtilString.toSQL(record.getSubscriptionCode()));
            sql.append(", CreationGMTDateTime = ").append(UtilString.toSQL(record.getCreationGMTDateTime()));
            sql.append(", CreationDate = ").append(UtilString.toSQL(record.getCreationDate()));
            sql.append(", CreationTime = ").append(UtilString.toSQL(record.getCreationTime())).append("\n");
            // Rows are matched on BroadcastId, RecipientTypeCode and RecipientId together, the
            // same key that the bean-based delete uses.
            sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(record.getBroadcastId()));
            sql.append("\nAND RecipientTypeCode = ").append(UtilString.toSQL(record.getRecipientTypeCode()));
            sql.append("\nAND RecipientId = ").append(UtilString.toSQL(record.getRecipientId()));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportBroadcastRecipient UPDATE SQL: \n" + sql.toString() + "\n");
            }

            db.setStmtString(sql.toString());
            rsCount = db.doUpdate();

            logger.debug("Method updateReportBroadcastRecipient() completed successfully");
            logger.debug(rsCount + " rows updated");
            // The int from doUpdate is returned unchanged; it is the same number the debug line
            // logs as rows updated.
            return rsCount;

        } catch (Exception e) {
            logger.error("Errors occured updating ReportBroadcastRecipient: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /* **********************************************************************************************
     * Method to update ReportBroadcastRecipient - EmailAddress field - record
     * **********************************************************************************************/
    public int updateReportBroadcastRecipientEmailType(DBAction db, ReportBroadcastRecipientBean record, 
            String oldEmailAddress) 
        throws Exception {
        StringBuffer  sql = new StringBuffer(1024);
        int           rsCount = 0;
        logger.debug("Entering method updateReportBroadcastRecipientEmailType()");
        
        try {
            sql.append("UPDATE ReportBroadcastRecipient \n");
            sql.append("SET SubscriptionCode = ").append(UtilString.toSQL(record.getSubscriptionCode()));
            sql.append(", CreationGMTDateTime = ").append(UtilString.toSQL(record.getCreationGMTDateTime()));
            sql.append(", CreationDate = ").append(UtilString.toSQL(record.getCreationDate()));
            sql.append(", CreationTime = ").append(UtilString.toSQL(record.getCreationTime()));
            // Unlike updateReportBroadcastRecipient, this method also writes EmailAddress, taking
            // the new value from the bean.
            sql.append(", EmailAddress = ").append(UtilString.toSQL(record.getEmailAddress())).append("\n");
            sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(record.getBroadcastId()));
            sql.append("\nAND RecipientTypeCode = ").append(UtilString.toSQL(record.getRecipientTypeCode()));
            // The row is found by its current address, which is passed separately as
            // oldEmailAddress because the bean already holds the new one. RecipientId plays no
            // part in the match. For example, to move a broadcast's email recipient from address A
            // to address B, set B on the bean and pass A here.
            sql.append("\nAND EmailAddress = ").append(UtilString.toSQL(oldEmailAddress));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportBroadcastRecipient UPDATE SQL: \n" + sql.toString() + "\n");
            }

            db.setStmtString(sql.toString());
            rsCount = db.doUpdate();

            logger.debug("Method updateReportBroadcastRecipientEmailType() completed successfully");
            logger.debug(rsCount + " rows updated");
            return rsCount;

        } catch (Exception e) {
            logger.error("Errors occured updating ReportBroadcastRecipient: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /* **********************************************************************************************
     * Method to delete ReportBroadcastRecipient record
     * **********************************************************************************************/
    public int deleteReportBroadcastRecipient(DBAction db, Integer recipientId, String emailAddress) 
        throws Exception {
        StringBuffer  sql = new StringBuffer(1024);
        int           rsCount = 0;
        logger.debug("Entering method deleteReportBroadcastRecipient()");
        
        try {
            sql.append("DELETE FROM ReportBroadcastRecipient\n");
            // The delete is not limited to one broadcast. Every row with this RecipientId is
            // removed, across all broadcasts and recipient types.
            sql.append("WHERE RecipientId = ").append(UtilString.toSQL(recipientId));
            // With a non-null address, rows with that EmailAddress are removed as well, whatever
            // their RecipientId or broadcast. With null, only the RecipientId condition applies.
            if (emailAddress != null) {
                sql.append("\nOR EmailAddress = ").append(UtilString.toSQL(emailAddress));
            }

            if (logger.isDebugEnabled()) {
                logger.debug("ReportBroadcastRecipient DELETE SQL: \n" + sql.toString() + "\n");
            }

            db.setStmtString(sql.toString());
            // DELETE statements also go through doUpdate, as in the other delete methods. The
            // returned number is logged as rows deleted and handed back unchanged.
            rsCount = db.doUpdate();

            logger.debug("Method deleteReportBroadcastRecipient() completed successfully");
            logger.debug(rsCount + " rows deleted");
            return rsCount;

        } catch (Exception e) {
            logger.error("Errors occured deleting from ReportBroadcastRecipient: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } 
    }

    /* **********************************************************************************************
     * Method to delete ReportBroadcastRecipient record
     * **********************************************************************************************/
    public int deleteReportBroadcastRecipient(DBAction db, ReportBroadcastRecipientBean key) 
        throws Exception {
        StringBuffer  sql = new StringBuffer(1024);
        int           rsCount = 0;
        logger.debug("Entering method deleteReportBroadcastRecipient()");
        
        try {
            sql.append("DELETE FROM ReportBroadcastRecipient\n");
            // Deletes only rows matching all three key columns, the same key that
            // updateReportBroadcastRecipient uses. The other fields of key are ignored.
            sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(key.getBroadcastId()));
            sql.append("\nAND RecipientTypeCode = ").append(UtilString.toSQL(key.getRecipientTypeCode()));
            sql.append("\nAND RecipientId = ").append(UtilString.toSQL(key.getRecipientId()));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportBroadcastRecipient DELETE SQL: \n" + sql.toString() + "\n");
            }

            db.setStmtString(sql.toString());
            rsCount = db.doUpdate();

            logger.debug("Method deleteReportBroadcastRecipient() completed successfully");
            logger.debug(rsCount + " rows deleted");
            return rsCount;

        } catch (Exception e) {
            logger.error("Errors occured deleting from ReportBroadcastRecipient: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } 
    }

    /* **********************************************************************************************
     * Method to delete ReportBroadcastRecipient records
     * **********************************************************************************************/
    public int deleteReportBroadcastRecipients(DBAction db, Integer broadcastId) 
        throws Exception {
        StringBuffer  sql = new StringBuffer(1024);
        int           rsCount = 0;
        logger.debug("Entering method deleteReportBroadcastRecipients()");
        
        try {
            sql.append("DELETE FROM ReportBroadcastRecipient\n");
            // Removes every recipient row of the broadcast, whatever its type or recipient id.
            sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(broadcastId));

            logger.debug("ReportBroadcastRecipient DELETE SQL: \n" + sql.toString() + "\n");

            db.setStmtString(sql.toString());
            rsCount = db.doUpdate();

            logger.debug("Method deleteReportBroadcastRecipients() completed successfully");
            logger.debug(rsCount + " rows deleted");
            return rsCount;

        } catch (Exception e) {
            logger.error("Errors occured deleting from ReportBroadcastRecipient: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } 
    }

    /* **********************************************************************************************
     * Method to delete ReportBroadcastRecipient - EmailAddress field - record
     * **********************************************************************************************/
    public int deleteReportBroadcastRecipientEmailType(DBAction db, ReportBroadcastRecipientBean key) 
        throws Exception {
        StringBuffer  sql = new StringBuffer(1024);
        int           rsCount = 0;
        logger.debug("Entering method deleteReportBroadcastRecipientEmailType()");
        
        try {
            sql.append("DELETE FROM ReportBroadcastRecipient\n");
            // Matches by address instead of RecipientId, which pairs this method with
            // updateReportBroadcastRecipientEmailType.
            sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(key.getBroadcastId()));
            sql.append("\nAND RecipientTypeCode = ").append(UtilString.toSQL(key.getRecipientTypeCode()));
            sql.append("\nAND EmailAddress = ").append(UtilString.toSQL(key.getEmailAddress()));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportBroadcastRecipient DELETE SQL: \n" + sql.toString() + "\n");
            }

            db.setStmtString(sql.toString());
            rsCount = db.doUpdate();

            logger.debug("Method deleteReportBroadcastRecipientEmailType() completed successfully");
            logger.debug(rsCount + " rows deleted");
            return rsCount;

        } catch (Exception e) {
            logger.error("Errors occured deleting from ReportBroadcastRecipient: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } 
    }

    /* **********************************************************************************************
     * Method to determine if a ReportBroadcastRecipient record already exists
     * **********************************************************************************************/
    public Integer checkDuplicateReportBroadcastRecipient(DBAction db, Integer recipientId, Integer broadcastId) 
        throws Exception {
        StringBuffer  sql = new StringBuffer(1024);
        ResultSet     rs = null;
        // Const.ZERO is returned only if the query yields no row at all.
        Integer       ret = Const.ZERO;
        logger.debug("Entering method checkDuplicateReportBroadcastRecipient()");
        
        try {
            // A COUNT with no GROUP BY returns exactly one row, so ret normally comes from the
            // database. Any value above zero means this recipient id is already on the broadcast,
            // under any recipient type, since RecipientTypeCode is not part of the filter.
            sql.append("SELECT COUNT(BroadcastId) FROM ReportBroadcastRecipient\n");
            sql.append("WHERE RecipientId = ").append(UtilString.toSQL(recipientId));
            sql.append("\nAND BroadcastId = ").append(UtilString.toSQL(broadcastId));

            if (logger.isDebugEnabled()) {
                logger.debug("ReportBroadcastRecipient checkDuplicate SQL: \n" + sql.toString() + "\n");
            }

            db.setStmtString(sql.toString());
            rs = db.doSelect();
            if (rs.next()) {
                ret = ResultSetUtil.getInteger(rs.getObject(1));
            }
            logger.debug("Method checkDuplicateReportBroadcastRecipient() completed successfully");
            return ret;

        } catch (Exception e) {
            logger.error("Errors occured checkingDuplicates from ReportBroadcastRecipient: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            // Closes the count result set on every path, including when doSelect threw and rs is
            // still null.
            db.closeResultSet(rs);
        }
    }

    /* **********************************************************************************************
     * Method to determine if a ReportBroadcastRecipient EmailAddress - email type - 
     * record already exists
     * **********************************************************************************************/
    public Integer checkDuplicateReportBroadcastRecipientEmailType(DBAction db, 
            String emailAddress, Integer broadcastId) 
        throws Exception {
        StringBuffer  sql = new StringBuffer(1024);
        ResultSet     rs = null;
        Integer       ret = Const.ZERO;
        logger.debug("Entering method checkDuplicateReportBroadcastRecipientEmailType()");
        
        try {
            sql.append("SELECT COUNT(BroadcastId) FROM ReportBroadcastRecipient\n");
            // This is the same count as checkDuplicateReportBroadcastRecipient but keyed by
            // EmailAddress. A result above zero means the address is already listed for the
            // broadcast under some recipient type.
            sql.append("WHERE EmailAddress = ").append(UtilString.toSQL(emailAddress));
            sql.append("\nAND BroadcastId = ").append(UtilString.toSQL(broadcastId));

            if (logger.isDebugEnabled()) {
                logger.debug("checkDuplicateReportBroadcastRecipientEmailType checkDuplicate SQL: \n" + 
                        sql.toString() + "\n");
            }

            db.setStmtString(sql.toString());
            rs = db.doSelect();
            if (rs.next()) {
                ret = ResultSetUtil.getInteger(rs.getObject(1));
            }
            logger.debug("Method checkDuplicateReportBroadcastRecipientEmailType() completed successfully");
            return ret;

        } catch (Exception e) {
            logger.error("Errors occured checkingDuplicates from ReportBroadcastRecipient: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            // Closes the count result set whether the count was read or an exception is being
            // rethrown.
            db.closeResultSet(rs);
        }
    }
    
}
