package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Database manager class for ReportViewSourceParameterBean beans
 * 
 */
public class ReportViewSourceParameterManager
{
   /**
    * The revision tag is kept as a constant and is not read anywhere in this class.
    */
   private static final String revisionTag = "$Id: ReportViewSourceParameterManager.java,v 1.4 2010/12/06 23:42:06 devuser Exp $";

   /**
    * One logger is shared by all instances, so every method's SQL goes to the same log category.
    */
   static Category logger = Category.getInstance(ReportViewSourceParameterManager.class.getName());

   /**
    * Select an specific report view source parameter from the database.
    * 
    * @param dba - database action object
    * @param rvspBean - identifies the report view source parameter to select
    * @return NULL or the selected report view source parameter
    * @throws Exception
    */
   public ReportViewSourceParameterBean selectReportViewSourceParameter(DBAction dba, ReportViewSourceParameterBean rvspBean) throws Exception
   {
      StringBuffer stmt = new StringBuffer(1024);
      ResultSet rs = null;

      logger.debug("Entering method selectReportViewSourceParameter()");
      try
      {
         // Construct the SELECT stmt
         stmt.append("SELECT SourceId, ParameterKey, ParameterIndex, ParameterTypeCode,\n");
         stmt.append("   ParameterValue, DocumentId, UserVisible\n");
         stmt.append("FROM ReportViewSourceParameter\n");
         // The three key columns together pick out one row, so no ORDER BY is needed and only the
         // first row is read.
         stmt.append("WHERE SourceId = ").append(UtilString.toSQL(rvspBean.getSourceId()));
         stmt.append("   AND ParameterKey = ").append(UtilString.toSQL(rvspBean.getParameterKey()));
         stmt.append("   AND ParameterIndex = ").append(UtilString.toSQL(rvspBean.getParameterIndex()));
         if (logger.isDebugEnabled())
            logger.debug("ReportViewSourceParameter SELECT SQL: \n" + stmt.toString() + "\n");

         // Execute the select statement
         dba.setStmtString(stmt.toString());
         rs = dba.doSelect();

         // Load the report view source parameter into the bean
         rvspBean = null;
         // Returns null when no row matches, because the caller's bean was cleared above; callers
         // must check for null rather than expect their own bean back.
         if (rs.next())
         {
            // The column numbers follow the SELECT list, and the constructor takes its arguments
            // in the same order, so reordering either one means changing the other.
            rvspBean = new ReportViewSourceParameterBean(ResultSetUtil.getInteger(rs.getObject(1)),
                  rs.getString(2), ResultSetUtil.getInteger(rs.getObject(3)),
                  rs.getString(4), rs.getString(5), 
                  ResultSetUtil.getInteger(rs.getObject(6)), ResultSetUtil.getBoolean(rs.getObject(7)));
            // Each bean built from a row has its change status reset before it is returned; both
            // select methods do this.
            rvspBean.resetEBChangeStat();
         }

         logger.debug("Method selectReportViewSourceParameter() completed successfully");
         return rvspBean;
      }
      catch (Exception ex)
      {
         logger.error("Errors occured obtaining ReportViewSourceParameterBean: " + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         // The same exception is rethrown after the SQL is logged, so callers still see the
         // failure.
         throw ex;
      }
      finally
      {
         // Runs on success and on failure; rs is still null if the failure came before doSelect,
         // so closeResultSet is handed null in that case.
         dba.closeResultSet(rs);
      }
   }

   /**
    * Select all the report view source parameters of a report view source.
    * 
    * @param dba - database action object
    * @param viewSourceId - id of the report view source
    * @return the parameters of the report view source
    * @throws Exception
    */
   public ArrayList<ReportViewSourceParameterBean> selectReportViewSourceParameters(DBAction dba, Integer viewSourceId) throws Exception
   {
      // Only SourceId is set, so key and index stay null and the general select below adds no
      // filter for them, returning every parameter of the source.
      ReportViewSourceParameterBean rvspBean = new ReportViewSourceParameterBean();
      rvspBean.setSourceId(viewSourceId);
      return selectReportViewSourceParameters(dba, rvspBean);
   }

   /**
    * Select some or all the report view source paramters of a report view source. Use the criteria in the parameters
    * bean to decide which parameters to return.
    * 
    * @param dba - database action object
    * @param rvspSelBean - criteria for selecting report view source paramters
    * @return the matching report view source parameters
    * @throws Exception
    */
   public ArrayList<ReportViewSourceParameterBean> selectReportViewSourceParameters(DBAction dba,
      ReportViewSourceParameterBean rvspSelBean) throws Exception
   {
      StringBuffer stmt = new StringBuffer(1024);
      ResultSet rs = null;

      logger.debug("Entering method selectReportViewSourceParameters()");
      try
      {
         // Construct the SELECT stmt
         stmt.append("SELECT SourceId, ParameterKey, ParameterIndex, ParameterTypeCode,\n");
         stmt.append("   ParameterValue, DocumentId, UserVisible\n");
         stmt.append("FROM ReportViewSourceParameter\n");
         stmt.append("WHERE SourceId = ").append(UtilString.toSQL(rvspSelBean.getSourceId()));
         if (rvspSelBean.getParameterKey() != null)
            stmt.append("   AND ParameterKey = ").append(UtilString.toSQL(rvspSelBean.getParameterKey()));
         if (rvspSelBean.getParameterIndex() != null)
            stmt.append("   AND ParameterIndex = ").append(UtilString.toSQL(rvspSelBean.getParameterIndex()));
         if (logger.isDebugEnabled())
            logger.debug("ReportViewSourceParameter SELECT SQL: \n" + stmt.toString() + "\n");

         // Execute the select statement
         dba.setStmtString(stmt.toString());
         rs = dba.doSelect();

         // Load the report view source parameters into the list
         ArrayList<ReportViewSourceParameterBean> rvspBeanList = new ArrayList<ReportViewSourceParameterBean>();
         ReportViewSourceParameterBean rvspBean = null;
         // An empty result gives an empty list, never null.
         while (rs.next())
         {
            rvspBean = new ReportViewSourceParameterBean(ResultSetUtil.getInteger(rs.getObject(1)),
                  rs.getString(2), ResultSetUtil.getInteger(rs.getObject(3)),
                  rs.getString(4), rs.getString(5), 
                  ResultSetUtil.getInteger(rs.getObject(6)), ResultSetUtil.getBoolean(rs.getObject(7)));
            rvspBean.resetEBChangeStat();
            rvspBeanList.add(rvspBean);
         }

         logger.debug("Method selectReportViewSourceParameters() completed successfully");
         logger.debug(rvspBeanList.size() + " rows returned");
         return rvspBeanList;
      }
      catch (Exception ex)
      {
         logger.error("Errors occured obtaining ReportViewSourceParameterBeans: " + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }
      finally
      {
         dba.closeResultSet(rs);
      }
   }

   /**
    * Insert a new record.
    * 
    * @param dba - database action object
    * @param rvspBean - the report view source parameter to insert
    * @throws Exception
    */
   public void insertReportViewSourceParameter(DBAction dba, ReportViewSourceParameterBean rvspBean) throws Exception
   {
      // An insert returns no result set, so unlike the selects there is no finally block to close
      // one.
      StringBuffer stmt = new StringBuffer(1024);

      logger.debug("Entering method insertReportViewSourceParameter()");
      try
      {
         // Construct the INSERT stmt
         stmt.append("INSERT INTO ReportViewSourceParameter (");
         stmt.append("   SourceId, ParameterKey, ParameterIndex, ParameterTypeCode,\n");
         stmt.append("   ParameterValue, DocumentId, UserVisible ) VALUES (\n");
         // Values are appended in the same order as the column list above and separated by commas;
         // any change to the columns must keep both lists aligned.
         stmt.append(UtilString.toSQL(rvspBean.getSourceId()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(rvspBean.getParameterKey()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(rvspBean.getParameterIndex()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(rvspBean.getParameterTypeCode()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(rvspBean.getParameterValue()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(rvspBean.getDocumentId()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(rvspBean.getUserVisible()));
         stmt.append(")");
         if (logger.isDebugEnabled())
            logger.debug("ReportViewSourceParameter INSERT SQL: \n" + stmt.toString() + "\n");

         // Execute the Insert statement
         dba.setStmtString(stmt.toString());
         dba.doInsert();

         logger.debug("Method insertReportViewSourceParameter() completed successfully");
         return;
      }
      catch (Exception ex)
      {
         logger.error("Errors occured inserting into ReportViewSourceParameter: " + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }
   }

   /**
    * Update an existing Report View Source Parameter row
    * 
    * @param dba - database action object
    * @param rvspBean - identifies the report view source parameter to update
    * @return number of rows updated
    * @throws Exception
    */
   public int updateReportViewSourceParameter(DBAction dba, ReportViewSourceParameterBean rvspBean) throws Exception
   {
      StringBuffer stmt = new StringBuffer(1024);

      logger.debug("Entering method updateReportViewSourceParameter()");
      try
      {
         // Construct the UPDATE stmt
         stmt.append("UPDATE ReportViewSourceParameter \n");
         stmt.append("SET ParameterTypeCode = ").append(UtilString.toSQL(rvspBean.getParameterTypeCode()));
         stmt.append(", ParameterValue = ").append(UtilString.toSQL(rvspBean.getParameterValue()));
         stmt.append(", DocumentId = ").append(UtilString.toSQL(rvspBean.getDocumentId()));
         stmt.append(", UserVisible = ").append(UtilString.toSQL(rvspBean.getUserVisible()));
         stmt.append("\n");
         stmt.append("WHERE SourceId = ").append(UtilString.toSQL(rvspBean.getSourceId()));
         stmt.append("   AND ParameterKey = ").append(UtilString.toSQL(rvspBean.getParameterKey()));
         stmt.append("   AND ParameterIndex = ").append(UtilString.toSQL(rvspBean.getParameterIndex()));
         if (logger.isDebugEnabled())
            logger.debug("ReportViewSourceParameter UPDATE SQL: \n" + stmt.toString() + "\n");

         // Execute the Update statement
         dba.setStmtString(stmt.toString());
         // Returns 0 when no row has the given key, and the caller sees no exception for that
         // case.
         int rows = dba.doUpdate();

         logger.debug("Method updateReportViewSourceParameter() completed successfully");
         logger.debug(rows + " rows updated");
         return rows;
      }
      catch (Exception ex)
      {
         logger.error("Errors occured updating ReportViewSourceParameter: " + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }
   }

   /**
    * Delete a specific report view source parameter record from the database.
    * 
    * @param dba - database action object
    * @param sourceId - id of the report view source
    * @param parameterKey - key of the paramter to delete
    * @param parameterIndex - index of the parameter to delete
    * @return number of rows deleted
    * @throws Exception
    */
   public int deleteReportViewSourceParameter(DBAction dba, Integer sourceId, String parameterKey, Integer parameterIndex)
         throws Exception
   {
      // A null parameterKey or parameterIndex passed here drops that filter in the method below,
      // so the delete then covers every matching key or index of the source.
      ReportViewSourceParameterBean rvspBean = new ReportViewSourceParameterBean();
      rvspBean.setSourceId(sourceId);
      rvspBean.setParameterKey(parameterKey);
      rvspBean.setParameterIndex(parameterIndex);
      return deleteReportViewSourceParameter(dba, rvspBean);
   }

   /**
    * Delete report view source parameter records. Use the criteria in the bean to identify the records to delete.
    * 
    * @param dba - database action object
    * @param rvspSelBean - A bean containing the source id, key and index define the report view source parameters to
    *           delete
    * @return number of rows deleted
    * @throws Exception
    */
   public int deleteReportViewSourceParameter(DBAction dba, ReportViewSourceParameterBean rvspSelBean) throws Exception
   {
      StringBuffer stmt = new StringBuffer(1024);

      logger.debug("Entering method deleteReportViewSourceParameter()");
      try
      {
         // Construct the Delete stmt
         stmt.append("DELETE FROM ReportViewSourceParameter\n");
         stmt.append("WHERE SourceId = ").append(UtilString.toSQL(rvspSelBean.getSourceId()));
         if (rvspSelBean.getParameterKey() != null)
            stmt.append("   AND ParameterKey = ").append(UtilString.toSQL(rvspSelBean.getParameterKey()));
         if (rvspSelBean.getParameterIndex() != null)
            stmt.append("   AND ParameterIndex = ").append(UtilString.toSQL(rvspSelBean.getParameterIndex()));
         if (logger.isDebugEnabled())
            logger.debug("ReportViewSourceParameter DELETE SQL: \n" + stmt.toString() + "\n");

         // Execute the Delete statement
         dba.setStmtString(stmt.toString());
         // doUpdate is used for the DELETE as well and returns the number of rows removed.
         int rows = dba.doUpdate();

         logger.debug("Method deleteReportViewSourceParameter() completed successfully");
         logger.debug(rows + " rows deleted");
         return rows;
      }
      catch (Exception ex)
      {
         logger.error("Errors occured deleting from ReportViewSourceParameter: " + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }
   }
}
