/*
 * Reads and writes rows of the ReportTemplate table for a caller that supplies a DBAction handle
 * and a ReportTemplateBean. Each public method builds its SQL in a StringBuffer, logs it at debug
 * level and runs it through the handle. On any exception it logs the message and the SQL, then
 * rethrows the same exception. The key lookup, insert, update and delete splice bean values into
 * the SQL text through UtilString.toSQL. The multi-row search instead fills PreparedStatement
 * placeholders in the order appendCriteria recorded them, and beans built from rows have
 * resetEBChangeStat called before they are returned.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportTemplateBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for manipulating the database information stored in the
 * ReportTemplate table.
  <br>
 * <table>
 *   <tr><th>Function</th><th>Description</th></tr>
 *   <tr><td>1</td><td>Retrieve a ReportTemplate record</td></tr>
 *   <tr><td>2</td><td>Retrieve a list of ReportTemplate records </td></tr>
 *   <tr><td>3</td><td>Insert a ReportTemplate record </td></tr>
 *   <tr><td>4</td><td>Update a ReportTemplate record </td></tr>
 *   <tr><td>5</td><td>Delete a ReportTemplate record </td></tr>
 * </table>
 *
 */
public class ReportTemplateManager {

    private static final String revisionTag = "$Id: ReportTemplateManager.java,v 1.1 2008/06/11 02:01:02 devuser Exp $";
    /**
     * A single logger shared by every method; debug output carries the full SQL text, and error
     * output carries the exception message followed by the SQL.
     */
    static org.apache.log4j.Category log = org.apache.log4j.Category.getInstance(ReportTemplateManager.class.getName());

    /**
     * Retrieve a ReportTemplateBean
     */
    public ReportTemplateBean selectReportTemplate(DBAction dbh, ReportTemplateBean bean) throws Exception {
        // 1024 is only the starting capacity; a longer statement still fits because StringBuffer
        // grows as needed.
        StringBuffer stmt = new StringBuffer(1024);
        ReportTemplateBean result = null;
        ResultSet rsPop = null;

        log.debug("Entering method selectReportTemplate()");

        try {
            stmt.append("SELECT ReportTemplateId, Name, Description, LevelCode,\n");
            stmt.append("   IpOrg, DefaultFlag, OwnerId, OwnerTypeCode, LastModifierId,\n");
            stmt.append("   ApproverId\n");
            stmt.append("FROM ReportTemplate\n");
            stmt.append("WHERE ReportTemplateId = ");
            // Only the key identifies the row, so the other bean fields play no part in this
            // lookup.
            stmt.append(UtilString.toSQL(bean.getReportTemplateId()));


            // The guard skips building the concatenated log string when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("ReportTemplate SELECT SQL: \n" + stmt.toString() + "\n");
            }

            dbh.setStmtString(stmt.toString());
            // doSelect runs the statement text that setStmtString stored just before, so the two
            // calls keep this order.
            rsPop = dbh.doSelect();

            // Only the first row is read; when no row matches, result stays null and null is
            // returned.
            if (rsPop.next()) {
                // Constructor arguments follow the SELECT column order: positions 1, 5, 7, 9 and
                // 10 are read as Integer, 6 (DefaultFlag) as Boolean and the rest as String, so
                // adding a column means changing the column list and this argument list together.
                result = new ReportTemplateBean(
                                      ResultSetUtil.getInteger(rsPop.getObject(1)),
                                      rsPop.getString(2),
                                      rsPop.getString(3),
                                      rsPop.getString(4),
                                      ResultSetUtil.getInteger(rsPop.getObject(5)),
                                      ResultSetUtil.getBoolean(rsPop.getObject(6)),
                                      ResultSetUtil.getInteger(rsPop.getObject(7)),
                                      rsPop.getString(8),
                                      ResultSetUtil.getInteger(rsPop.getObject(9)),
                                      ResultSetUtil.getInteger(rsPop.getObject(10)));
                // Called on each bean built from a row, here and in selectReportTemplates, before
                // the bean reaches the caller.
                result.resetEBChangeStat();
            }

            log.debug("Method selectReportTemplate() completed successfully");

        } catch (Exception e) {
            log.error("Errors occured obtaining ReportTemplateBean: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            // The original exception is rethrown after logging, so callers see the real failure
            // along with the logged SQL that caused it.
            throw e;
        } finally {
            // Runs on success and failure alike; rsPop is still null here if the failure happened
            // before doSelect returned.
            dbh.closeResultSet(rsPop);
        }

        return result;
    }

    /**
     * Retrieve a list of ReportTemplateBeans based on a ReportTemplateBean selection criteria
     */
    public ArrayList<ReportTemplateBean> selectReportTemplates(DBAction dbh, ReportTemplateBean bean) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        ReportTemplateBean temp = null;
        ArrayList<ReportTemplateBean> result = null;
        ResultSet rsPop = null;

        log.debug("Entering method selectReportTemplates()");

        try {
      		stmt.append("SELECT ReportTemplateId, Name, Description, LevelCode,\n");
    	   	stmt.append("   IpOrg, DefaultFlag, OwnerId, OwnerTypeCode, LastModifierId,\n");
    	   	stmt.append("   ApproverId\n");
            stmt.append("FROM ReportTemplate\n");
            // The always-true condition lets every criterion appended below begin with AND; with
            // no criteria set, the query returns the whole table.
            stmt.append("WHERE 1 = 1\n");
            // values collects the bound parameters in exactly the order the ? placeholders are
            // appended to stmt.
            List<Object> values = new ArrayList<Object>();
            // Only non-null bean fields become conditions, joined with AND, and Description is not
            // among them. Example: a bean with only Name "Monthly" and OwnerId 7 set yields "AND
            // Name = ?" and "AND OwnerId = ?" with values ["Monthly", 7].
            appendCriteria(stmt, values, "ReportTemplateId", bean.getReportTemplateId());
            appendCriteria(stmt, values, "Name", bean.getName());
            appendCriteria(stmt, values, "LevelCode", bean.getLevelCode());
            appendCriteria(stmt, values, "IpOrg", bean.getIpOrg());
            appendCriteria(stmt, values, "DefaultFlag", bean.getDefaultFlag());
            appendCriteria(stmt, values, "OwnerId", bean.getOwnerId());
            appendCriteria(stmt, values, "OwnerTypeCode", bean.getOwnerTypeCode());
            appendCriteria(stmt, values, "LastModifierId", bean.getLastModifierId());
            appendCriteria(stmt, values, "ApproverId", bean.getApproverId());


            if (log.isDebugEnabled()) {
                log.debug("ReportTemplate SELECT SQL: \n" + stmt.toString() + "\n");
            }

            PreparedStatement ps = dbh.prepareStatement(stmt.toString());
            for (int i = 0; i < values.size(); i++) {
                // JDBC parameter indexes start at 1, so list element i fills placeholder i + 1; in
                // the example above "Monthly" goes to 1 and 7 to 2.
                ps.setObject(i + 1, values.get(i));
            }
            rsPop = ps.executeQuery();
            // The list is created only after the query has run, so a normal return always gives a
            // list, empty when nothing matches.
            result = new ArrayList<ReportTemplateBean>();
            temp = null;

            while (rsPop.next()) {
               temp = new ReportTemplateBean(
                                      ResultSetUtil.getInteger(rsPop.getObject(1)),
                                      rsPop.getString(2),
                                      rsPop.getString(3),
                                      rsPop.getString(4),
                                      ResultSetUtil.getInteger(rsPop.getObject(5)),
                                      ResultSetUtil.getBoolean(rsPop.getObject(6)),
                                      ResultSetUtil.getInteger(rsPop.getObject(7)),
                                      rsPop.getString(8),
                                      ResultSetUtil.getInteger(rsPop.getObject(9)),
                                      ResultSetUtil.getInteger(rsPop.getObject(10)));
               temp.resetEBChangeStat();
               result.add(temp);
            }

            log.debug("Method selectReportTemplates() completed successfully");
            // Logs the number of beans collected, which equals the number of rows read.
            log.debug(result.size() + " rows returned");

        } catch (Exception e) {
            log.error("Errors occured obtaining ReportTemplateBeans: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            throw e;
        } finally {
            dbh.closeResultSet(rsPop);
        }

        return result;
    }

    /**
     * Appends an AND condition for the column when the criteria value is set.
     */
    private static void appendCriteria(StringBuffer stmt, List<Object> values, String column, Object value) {
        // A null value means no filter on that column, so this search cannot ask for rows where a
        // column is NULL.
        if (value != null) {
            stmt.append(" AND ").append(column).append(" = ?\n");
            values.add(value);
        }
    }

    /**
     * Insert a ReportTemplateBean
     */
    public void insertReportTemplate(DBAction dbh, ReportTemplateBean bean) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);

        log.debug("Entering method insertReportTemplate()");

        try {
            // The column list and the VALUES list are written in the same order, so a new column
            // must be added at the same position in both.
            stmt.append("INSERT INTO ReportTemplate (");
    	   	stmt.append("   ReportTemplateId, Name, Description, LevelCode,\n");
    	   	stmt.append("   IpOrg, DefaultFlag, OwnerId, OwnerTypeCode, LastModifierId,\n");
    	   	stmt.append("   ApproverId ) VALUES (\n");
            // The key is written from the bean as supplied; no generated key is read back into the
            // bean.
            stmt.append(UtilString.toSQL(bean.getReportTemplateId()));
            stmt.append(",");
            stmt.append(UtilString.toSQL(bean.getName()));
            stmt.append(",");
            stmt.append(UtilString.toSQL(bean.getDescription()));
            stmt.append(",");
            stmt.append(UtilString.toSQL(bean.getLevelCode()));
            stmt.append(",");
            stmt.append(UtilString.toSQL(bean.getIpOrg()));
            stmt.append(",");
            stmt.append(UtilString.toSQL(bean.getDefaultFlag()));
            stmt.append(",");
            stmt.append(UtilString.toSQL(bean.getOwnerId()));
            stmt.append(",");
            stmt.append(UtilString.toSQL(bean.getOwnerTypeCode()));
            stmt.append(",");
            stmt.append(UtilString.toSQL(bean.getLastModifierId()));
            stmt.append(",");
            stmt.append(UtilString.toSQL(bean.getApproverId()));
            stmt.append(")");

            if (log.isDebugEnabled()) {
                log.debug("ReportTemplate INSERT SQL: \n" + stmt.toString() + "\n");
            }

            dbh.setStmtString(stmt.toString());
            // Nothing is returned, so the caller learns of a failure only through the rethrown
            // exception.
            dbh.doInsert();

            log.debug("Method insertReportTemplate() completed successfully");

        } catch (Exception e) {
            log.error("Errors occured inserting into ReportTemplate: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            throw e;
        }
    }

    /**
     * UPDATEs a ReportTemplateBean.
     */
    public int updateReportTemplate(DBAction dbh, ReportTemplateBean bean) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        int count = 0;

        log.debug("Entering method updateReportTemplate()");

        try {
            stmt.append("UPDATE ReportTemplate \n");
            // Every non-key column is overwritten from the bean; a field left null in the bean is
            // written as whatever UtilString.toSQL produces for null, not kept at its stored
            // value.
            stmt.append("SET Name = ");
            stmt.append(UtilString.toSQL(bean.getName()));
            stmt.append(", Description = ");
            stmt.append(UtilString.toSQL(bean.getDescription()));
            stmt.append(", LevelCode = ");
            stmt.append(UtilString.toSQL(bean.getLevelCode()));
            stmt.append(", IpOrg = ");
            stmt.append(UtilString.toSQL(bean.getIpOrg()));
            stmt.append(", DefaultFlag = ");
            stmt.append(UtilString.toSQL(bean.getDefaultFlag()));
            stmt.append(", OwnerId = ");
            stmt.append(UtilString.toSQL(bean.getOwnerId()));
            stmt.append(", OwnerTypeCode = ");
            stmt.append(UtilString.toSQL(bean.getOwnerTypeCode()));
            stmt.append(", LastModifierId = ");
            stmt.append(UtilString.toSQL(bean.getLastModifierId()));
            stmt.append(", ApproverId = ");
            stmt.append(UtilString.toSQL(bean.getApproverId()));
            stmt.append("\n");
            // ReportTemplateId only selects the row and is never changed by this update.
            stmt.append("WHERE ReportTemplateId = ");
            stmt.append(UtilString.toSQL(bean.getReportTemplateId()));

            if (log.isDebugEnabled()) {
                log.debug("ReportTemplate UPDATE SQL: \n" + stmt.toString() + "\n");
            }

            dbh.setStmtString(stmt.toString());
            // count is the value doUpdate returns; it is logged as rows updated and handed back to
            // the caller.
            count = dbh.doUpdate();

            log.debug("Method updateReportTemplate() completed successfully");
            log.debug(count + " rows updated");

        } catch (Exception e) {
            log.error("Errors occured updating ReportTemplate: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            throw e;
        }
        return count;
    }

    /**
     * DELETES a ReportTemplateBean.
     */
    public int deleteReportTemplate(DBAction dbh, ReportTemplateBean bean) throws Exception {
        StringBuffer stmt = new StringBuffer(1024);
        int count = 0;

        log.debug("Entering method deleteReportTemplate()");

        try {
            stmt.append("DELETE FROM ReportTemplate\n");
            stmt.append("WHERE ReportTemplateId = ");
            // The row is removed by key alone; the other bean fields are ignored.
            stmt.append(UtilString.toSQL(bean.getReportTemplateId()));

            if (log.isDebugEnabled()) {
                log.debug("ReportTemplate DELETE SQL: \n" + stmt.toString() + "\n");
            }

            dbh.setStmtString(stmt.toString());
            // The DELETE also runs through doUpdate, and its result is returned as the deleted-row
            // count.
            count = dbh.doUpdate();

            log.debug("Method deleteReportTemplate() completed successfully");
            log.debug(count + " rows deleted");

        } catch (Exception e) {
            log.error("Errors occured deleting from ReportTemplate: " + e.getMessage());
            log.error("SQL Stmt: \n" + stmt.toString());
            throw e;
        }
        return count;
    }

}
