/*
 * Reads and inserts rows of the ReportParameter table, mapping its seven columns to
 * ReportParameterBean by position through a caller-supplied DBAction. A row is identified by the
 * pair ReportInstanceId and ReportParameterId. The single-row select binds that pair as
 * placeholders on a PreparedStatement obtained from the DBAction, while the list select and the
 * insert build full SQL text and run it with setStmtString followed by doSelect or doInsert. The
 * instance methods share no fields, and each logs its SQL and rethrows any failure.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportParameterBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class ReportParameterManager {

    private static final String revisionId = 
            "$Id: ReportParameterManager.java,v 1.4 2006/03/29 02:06:58 devuser Exp $";
    /**
     * Shared log4j category: debug output includes each generated statement, error output the
     * failing one.
     */
    static Category logger = Category.getInstance(
                            ReportParameterManager.class.getName());


    /**
     *  Select one ReportParameterBean Object with given DBAction Object.
     */
    public ReportParameterBean selectReportParameter(DBAction dbact, ReportParameterBean eb) 
                throws Exception {

        // Remains null when no row has both ids.
        ReportParameterBean retBean = null;
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rset = null;
        logger.debug("Entering method selectReportParameter()");

        try {

            // The select order fixes the positions used below: 1 and 2 are the two key ids, 3 and
            // 4 the sequence number and child id, and 5 to 7 the key and the two value strings.
            sql.append("SELECT ReportInstanceId, ReportParameterId, ParameterSeqNbr, ChildParameterId");
            sql.append(", ParameterKey, ValueDataOne, ValueDataTwo");
            sql.append("  FROM ReportParameter");
            // Both ids are placeholders, so their values are bound rather than written into the
            // text, and the debug log shows question marks instead of the ids.
            sql.append(" WHERE ReportInstanceId = ?");
            sql.append("   AND ReportParameterId = ?");
            
            if (logger.isDebugEnabled())
                logger.debug("ReportParameter SELECT SQL: \n"+sql.toString()+"\n");

            PreparedStatement ps = dbact.prepareStatement(sql.toString());
            // Both ids are bound as SQL INTEGER in placeholder order, instance id first and
            // parameter id second, to match the two question marks above.
            ps.setObject(1, eb.getReportInstanceId(), Types.INTEGER);
            ps.setObject(2, eb.getReportParameterId(), Types.INTEGER);
            rset = ps.executeQuery();

            // If several rows share the pair, only the first is used.
            if (rset.next()) {
                retBean = new ReportParameterBean(
                            ResultSetUtil.getInteger(rset.getObject(1)),
                            ResultSetUtil.getInteger(rset.getObject(2)),
                            ResultSetUtil.getInteger(rset.getObject(3)),
                            ResultSetUtil.getInteger(rset.getObject(4)),
                            rset.getString(5),
                            rset.getString(6),
                            rset.getString(7)
                           );  
                retBean.resetEBChangeStat();
            }

            logger.debug("Method selectReportParameter() completed successfully"); 

        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportParameterBean: "+e.getMessage());
            logger.error("SQL Stmt: \n"+sql.toString());
            throw e;
        } finally {
            // Closes the result set through DBAction on both the success and the failure path.
            dbact.closeResultSet(rset);
        }

        return retBean;
    }


    /**
     *  Select multiple ReportParameterBean Object with given DBAction Object.
     */
    public ArrayList selectReportParameters(DBAction dbact, ReportParameterBean eb) 
                throws Exception {

        ArrayList retBeanList = null;
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rset = null;
        logger.debug("Entering method selectReportParameters()");

        try {

            sql.append("SELECT ReportInstanceId, ReportParameterId, ParameterSeqNbr, ChildParameterId");
            sql.append(", ParameterKey, ValueDataOne, ValueDataTwo");
            // There is no WHERE clause, so every row of the table comes back, in whatever order
            // the database returns it.
            sql.append("  FROM ReportParameter");
            
            if (logger.isDebugEnabled())
                logger.debug("ReportParameter SELECT SQL: \n"+sql.toString()+"\n");

            dbact.setStmtString(sql.toString());

            rset = dbact.doSelect();
            
            ReportParameterBean retBean = null;
            // Created before the loop so an empty table yields an empty list.
            retBeanList = new ArrayList();
            while (rset.next()) {
                // Uses the same positional mapping as the single-row select.
                retBean = new ReportParameterBean(
                            ResultSetUtil.getInteger(rset.getObject(1)),
                            ResultSetUtil.getInteger(rset.getObject(2)),
                            ResultSetUtil.getInteger(rset.getObject(3)),
                            ResultSetUtil.getInteger(rset.getObject(4)),
                            rset.getString(5),
                            rset.getString(6),
                            rset.getString(7)
                           );
                retBean.resetEBChangeStat();
                retBeanList.add(retBean);
            }

            logger.debug("Method selectReportParameters() completed successfully"); 

        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportParameterBeans: "+e.getMessage());
            logger.error("SQL Stmt: \n"+sql.toString());
            throw e;
        } finally {
            dbact.closeResultSet(rset);
        }

        return retBeanList;
    }


    /**
     *  Insert one ReportParameterBean Object with given DBAction Object.
     */
    public void insertReportParameter(DBAction dbact, ReportParameterBean eb) 
                throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        logger.debug("Entering method insertReportParameter()");

        try {

            // The seven column names and the seven values must stay in the same order; both key
            // ids come from the bean, so the caller supplies them.
            sql.append("INSERT INTO  ReportParameter (");
            sql.append("  ReportInstanceId, ReportParameterId, ParameterSeqNbr, ChildParameterId");
            sql.append(", ParameterKey, ValueDataOne, ValueDataTwo ) VALUES (");
            // Unlike the single-row select, values here are rendered by UtilString.toSQL and
            // concatenated into the statement text.
            sql.append(UtilString.toSQL(eb.getReportInstanceId()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getReportParameterId()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getParameterSeqNbr()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getChildParameterId()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getParameterKey()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getValueDataOne()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getValueDataTwo()));
            sql.append(")");
            
            if (logger.isDebugEnabled())
                logger.debug("ReportParameter INSERT SQL: \n"+sql.toString()+"\n");

            dbact.setStmtString(sql.toString());

            dbact.doInsert();

            logger.debug("Method insertReportParameter() completed successfully"); 

        } catch (Exception e) {
            // The partly or fully built statement is logged before the same exception is rethrown.
            logger.error("Errors occured inserting into ReportParameter: "+e.getMessage());
            logger.error("SQL Stmt: \n"+sql.toString());
            throw e;
        } 

    }

}
