package com.brinorix.mi.manager;

import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public class ChartFieldManager {
	
   private static final String cvsVersionTag = "$Id: ChartFieldManager.java,v 1.7 2014/05/16 01:38:43 jdoe Exp $";
   
   /**
    * Category logger
    */
   static Category logger =  Category.getInstance(ChartFieldManager.class.getName());
   
   /**
    * Select all <code>ChartFieldBeans</code> for a given 
    * <code>ChartId</code>.
    * 
    * @param action <code>DBAction</code> the open <code>DBAction</code>
    * @param aChartId <code>Integer</code> the id of the chart whose
    *        fields are selected
    * @return <code>List</code> a collection of zero or more 
    *         <code>ChartFieldBeans</code> containing the information of
    *         the chart fields desired.
    * @throws Exception, any general exception
   */
   public List<ChartFieldBean> selectChartFieldsForChart(DBAction action,
                                                         Integer aChartId) 
                                                                  throws Exception {
      
      // 1024 is only the starting capacity; the buffer grows if the statement is longer.
      StringBuffer stmt = new StringBuffer(1024);
      ChartFieldBean bean;
      ResultSet rs = null;

      logger.debug("Entering method selectChartFieldsForReport()");

      try {

         // Build the SELECT statement
         stmt.append("SELECT ReportId, FieldId, ChartId, Location,\n");
         stmt.append("   LocationOrder, ChartFieldId, GeoPackDemographicUUID, GeoPackAliasUUID, ChartAnalyticFieldUUID\n");
         stmt.append("FROM ChartField\n");
         stmt.append("WHERE ChartId = ");
         // The id is appended as plain text rather than through toSQL. A null id gives "ChartId =
         // null", which matches no row in SQL, so an empty list is returned.
         stmt.append(aChartId);

         // This guard keeps the SQL text from being copied into a log string when debug output is
         // off.
         if (logger.isDebugEnabled()) {
            logger.debug("ChartField SELECT SQL: \n" + stmt.toString() + "\n");
         }

         // Execute the statement
         action.setStmtString(stmt.toString());
         rs = action.doSelect();


         ArrayList<ChartFieldBean> beanList = new ArrayList<ChartFieldBean>();

         // Loop through the result set and fill
         // the field array list
         while (rs.next()) {
            // The arguments are read by column position, so they must follow the order of the
            // SELECT list above. Adding, removing or reordering a column there means renumbering
            // indexes 1 to 9 here.
            bean = new ChartFieldBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                      ResultSetUtil.getInteger(rs.getObject(2)),
                                      ResultSetUtil.getInteger(rs.getObject(3)),
                                      rs.getString(4),
                                      ResultSetUtil.getInteger(rs.getObject(5)),
                                      ResultSetUtil.getInteger(rs.getObject(6)),
                                      rs.getString(7),
                                      rs.getString(8),
                                      rs.getString(9));
            // Each bean is reset right after construction, before it is handed to the caller.
            bean.resetEBChangeStat();
            beanList.add(bean);
         }

         logger.debug("Method selectChartFieldsForReport() completed successfully");

         return beanList;
      } catch (Exception e) {
         // Send exception message to log file
         logger.error("Errors occured obtaining ChartFieldBean: " +
                      e.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         // The same exception is rethrown after logging, so the caller sees the original failure.
         // The log keeps the SQL that was built up to the point of failure.
         throw e;
      } finally {

         // rs is still null here when doSelect threw before returning. The result set is closed on
         // both the success and the failure path, after beanList has been filled.
         action.closeResultSet(rs);
      }
   }
   
   /**
    * Select a single <code>ChartFieldBean</code> for a given
    * <code>ChartFieldBean</code> as input and matching the 
    * values of the fields for selection. This method assumes
    * that no more that one row is selected and returns the bean
    * representing the selected row.
    * 
    * @param action <code>DBAction</code> the open <code>DBAction</code>
    * @param aChartField <code>ChartFieldBean</code> the charf field bean
    *          containing the information for selection.
    * @return <code>ChartFieldBean</code> the first matching chart field,
    *         or <code>null</code> if no row matches.
    * @throws Exception, any general exception
   */
   public ChartFieldBean selectChartField(DBAction action, 
                                          ChartFieldBean aChartField) 
                                                             throws Exception {

      StringBuffer stmt = new StringBuffer(1024);
      ChartFieldBean bean = null;
      ResultSet rs = null;

      logger.debug("Entering method selectChartField()");

      try {

         // Build the SELECT statement
         stmt.append("SELECT ReportId, FieldId, ChartId, Location,\n");
         stmt.append("   LocationOrder, ChartFieldId, GeoPackDemographicUUID, GeoPackAliasUUID, ChartAnalyticFieldUUID\n");
         stmt.append("FROM ChartField\n");
         stmt.append("WHERE ReportId = ");
         stmt.append(UtilString.toSQL(aChartField.getReportId()));
         // Each AND starts with spaces because the value appended before it ends with no space or
         // newline.
         stmt.append("   AND FieldId = ");
         stmt.append(UtilString.toSQL(aChartField.getFieldId()));
         stmt.append("   AND ChartId = ");
         stmt.append(UtilString.toSQL(aChartField.getChartId()));
         stmt.append("   AND Location = ");
         stmt.append(UtilString.toSQL(aChartField.getLocation()));
         stmt.append("   AND LocationOrder = ");
         stmt.append(UtilString.toSQL(aChartField.getLocationOrder()));

         if (logger.isDebugEnabled()) {
            logger.debug("ChartField SELECT SQL: \n" + stmt.toString() + "\n");
         }

         // Execute the statement
         action.setStmtString(stmt.toString());
         rs = action.doSelect();


         // Read the first row of the result set, if any
         if (rs.next()) {
            // Only the first row is read and any further matches are ignored. If no row matches,
            // bean stays null and null is returned.
            bean = new ChartFieldBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                      ResultSetUtil.getInteger(rs.getObject(2)),
                                      ResultSetUtil.getInteger(rs.getObject(3)),
                                      rs.getString(4),
                                      ResultSetUtil.getInteger(rs.getObject(5)),
                                      ResultSetUtil.getInteger(rs.getObject(6)),
                                      rs.getString(7),
                                      rs.getString(8),
                                      rs.getString(9));
            bean.resetEBChangeStat();
         }

         logger.debug("Method selectChartField() completed successfully");

         return bean;
      } catch (Exception e) {
         // Send exception message to log file
         logger.error("Errors occured obtaining ChartFieldBean: " +
                      e.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw e;
      } finally {

         // Closed after the single row, if any, has been copied into the bean. Any further rows
         // are never read.
         action.closeResultSet(rs);
      }
   }
   
   /**
    * Select a <code>ChartFieldBean(s)</code> for a given
    * <code>ChartFieldBean</code> as input and matching the 
    * values of the fields for selection. This method does not assume
    * that no more that one row is selected. 
    * 
    * @param action <code>DBAction</code> the open <code>DBAction</code>
    * @param aChartField <code>ChartFieldBean</code> the charf field bean
    *          containing the information for selection.
    * @return <code>List</code> a collection of zero or more 
    *         <code>ChartFieldBeans</code> containing the information of
    *         the chart fields desired.
    * @throws Exception, any general exception
   */
   public List<ChartFieldBean> selectChartFields(DBAction action, 
                                                 ChartFieldBean aChartField) 
                                                             throws Exception {

      StringBuffer stmt = new StringBuffer(1024);
      ResultSet rs = null;

      logger.debug("Entering method selectChartFields()");

      try {

         // Build the SELECT statement
         stmt.append("SELECT ReportId, FieldId, ChartId, Location,\n");
         stmt.append("   LocationOrder, ChartFieldId, GeoPackDemographicUUID, GeoPackAliasUUID, ChartAnalyticFieldUUID\n");
         stmt.append("FROM ChartField\n");
         stmt.append("WHERE ReportId = ");
         stmt.append(UtilString.toSQL(aChartField.getReportId()));
         stmt.append("   AND FieldId = ");
         stmt.append(UtilString.toSQL(aChartField.getFieldId()));
         stmt.append("   AND ChartId = ");
         stmt.append(UtilString.toSQL(aChartField.getChartId()));
         stmt.append("   AND Location = ");
         stmt.append(UtilString.toSQL(aChartField.getLocation()));
         stmt.append("   AND LocationOrder = ");
         stmt.append(UtilString.toSQL(aChartField.getLocationOrder()));

         if (logger.isDebugEnabled()) {
            logger.debug("ChartField SELECT SQL: \n" + stmt.toString() + "\n");
         }

         // Execute the statement
         action.setStmtString(stmt.toString());
         rs = action.doSelect();

         // An empty list, never null, is returned when no row matches.
         List<ChartFieldBean> retBeanList = new ArrayList<ChartFieldBean>();
		 
		 ChartFieldBean bean = null;
         // Loop through the result set and fill
         // the field array list
         while (rs.next()) {
            bean = new ChartFieldBean(ResultSetUtil.getInteger(rs.getObject(1)),
                                      ResultSetUtil.getInteger(rs.getObject(2)),
                                      ResultSetUtil.getInteger(rs.getObject(3)),
                                      rs.getString(4),
                                      ResultSetUtil.getInteger(rs.getObject(5)),
                                      ResultSetUtil.getInteger(rs.getObject(6)),
                                      rs.getString(7),
                                      rs.getString(8),
                                      rs.getString(9));
            bean.resetEBChangeStat();
            retBeanList.add(bean);
         }

         logger.debug("Method selectChartFields() completed successfully");
         logger.debug(retBeanList.size() + " rows returned");

         return retBeanList;
      } catch (Exception e) {
         // Send exception message to log file
         logger.error("Errors occured obtaining ChartFieldBeans: " +
                      e.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw e;
      } finally {

         // rs may still be null here if the statement failed before a result set was returned.
         action.closeResultSet(rs);
      }
   }
   
   /**
    * Insert the given <code>ChartFieldBean</code> into the 
    * <code>ChartField</code> table.
    * 
    * @param action <code>DBAction</code> the open <code>DBAction</code>
    * @param aChartField <code>ChartFieldBean</code> the chart field bean to insert
    * @throws Exception, any general exception
   */
   public void insertChartField(DBAction action, ChartFieldBean aChartField) 
                                                               throws Exception {

      StringBuffer stmt = new StringBuffer(1024);

      logger.debug("Entering method insertChartField()");

      try {
         // Build the INSERT statement
         stmt.append("INSERT INTO ChartField (");
         stmt.append("   ReportId, FieldId, ChartId, Location,\n");
         stmt.append("   LocationOrder, ChartFieldId, GeoPackDemographicUUID, GeoPackAliasUUID, ChartAnalyticFieldUUID ) VALUES (\n");
         // The values are appended in the same order as the column list above. A column added to
         // one list must be added at the same position in the other.
         stmt.append(UtilString.toSQL(aChartField.getReportId()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(aChartField.getFieldId()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(aChartField.getChartId()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(aChartField.getLocation()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(aChartField.getLocationOrder()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(aChartField.getChartFieldId()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(aChartField.getGeoPackDemographicUUID()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(aChartField.getGeoPackAliasUUID()));
         stmt.append(",");
         stmt.append(UtilString.toSQL(aChartField.getChartAnalyticFieldUUID()));
         stmt.append(")");

         if (logger.isDebugEnabled()) {
            logger.debug("ChartField INSERT SQL: \n" + stmt.toString() + "\n");
         }

         // Execute the statement
         action.setStmtString(stmt.toString());
         // The statement is complete only after all nine values are appended, so it must be set on
         // the action before this call.
         action.doInsert();
         
         // This runs only after doInsert returns. If the insert throws, the bean is left as it
         // was.
         aChartField.resetEBChangeStat();

         logger.debug("Method insertChartField() completed successfully");

      } catch (Exception e) {
         // Send exception message to log file
         logger.error("Errors occured inserting into ChartField: " +
                      e.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw e;
      }
   }
   
   /**
    * Deletes all <code>ChartFieldBeans</code> for a given 
    * set of <code>ChartFieldBean</code> input for selction. 
    * 
    * @param action <code>DBAction</code> the open <code>DBAction</code>
    * @param aChartField <code>ChartFieldBean</code>
    * @return <code>int</code> the number of rows deleted
    * @throws Exception, any general exception
   */
   public int deleteChartFields(DBAction action, ChartFieldBean aChartField) 
                                 throws Exception {

      StringBuffer stmt = new StringBuffer(1024);
      int retVal = 0;

      logger.debug("Entering method deleteChartField()");

      try {
         // Build the DELETE statement
         stmt.append("DELETE FROM ChartField\n");
         stmt.append("WHERE ReportId = ");
         stmt.append(UtilString.toSQL(aChartField.getReportId()));
         
         if (aChartField.getFieldId() != null) {
            // Each optional filter starts with spaces because the value before it ends with no
            // separator. Only ReportId is always a filter; every other column narrows the delete
            // only when its field is non-null. A bean holding just a ReportId deletes every row of
            // that report. GeoPackAliasUUID is never a filter, so rows that differ only in it are
            // deleted together.
            stmt.append("   AND FieldId = ");
            stmt.append(UtilString.toSQL(aChartField.getFieldId()));
         }
         
         if (aChartField.getChartId() != null) {
            stmt.append("   AND ChartId = ");
            stmt.append(UtilString.toSQL(aChartField.getChartId()));
         }
         
         if (aChartField.getLocation() != null) {
            stmt.append("   AND Location = ");
            stmt.append(UtilString.toSQL(aChartField.getLocation()));
         }
         
         if (aChartField.getLocationOrder() != null) {
            stmt.append("   AND LocationOrder = ");
            stmt.append(UtilString.toSQL(aChartField.getLocationOrder()));
         }
         
         if (aChartField.getChartFieldId() != null) {
            stmt.append("   AND ChartFieldId = ");
            stmt.append(UtilString.toSQL(aChartField.getChartFieldId()));
         }
         
         if (aChartField.getGeoPackDemographicUUID() != null) {
            stmt.append("   AND GeoPackDemographicUUID = ");
            stmt.append(UtilString.toSQL(aChartField.getGeoPackDemographicUUID()));
         }
         
         if (aChartField.getChartAnalyticFieldUUID() != null) {
            stmt.append("   AND ChartAnalyticFieldUUID = ");
            stmt.append(UtilString.toSQL(aChartField.getChartAnalyticFieldUUID()));
         }

         if (logger.isDebugEnabled()) {
            logger.debug("ChartField DELETE SQL: \n" + stmt.toString() + "\n");
         }

         // Execute the statement
         action.setStmtString(stmt.toString());
         // doUpdate also runs the DELETE and returns the number of rows it removed. Zero means
         // nothing matched.
         retVal = action.doUpdate();
         
         logger.debug("Method deleteChartField() completed successfully");
         logger.debug(retVal + " rows deleted");

         return retVal;

      } catch (Exception e) {
         // Send exception message to log file
         logger.error("Errors occured deleting from ChartField: " +
                      e.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw e;
      }
   }
   
   /**
    * deletes all the ChartFields associated with the given <code>Integer</code>
    * @param action the open <code>DBAction</code>
    * @param aReportId the report id whose chart fields are deleted
    * @return the number of rows deleted
    * @throws Exception, any general exception
    */
   public int deleteAllChartFieldsForReport(DBAction action, Integer aReportId) 
                                                                  throws Exception {
      
      logger.debug("Entering method deleteAllChartFieldsForReport()");


      // Build the ChartField bean 
      ChartFieldBean chartFieldBean = new ChartFieldBean();

      chartFieldBean.setReportId(aReportId);
   
      // Only ReportId is set here. If the new bean leaves its other fields null, no further filter
      // is added and every chart field row of the report is deleted.
      return this.deleteChartFields(action, chartFieldBean);
      
   }
   
   /**
    * Updates the <code>ChartFieldBean</code> matching its
    * <code>ReportId</code>, <code>FieldId</code>, <code>ChartId</code>
    * and, when set, <code>ChartFieldId</code>.
    * 
    * @param action <code>DBAction</code> the open DBAction
    * @param aChartField <code>ChartFieldBean</code> the chart field
    *          bean to update.
    * @return <code>int<code> the number of rows updated
    * @throws Exception, the general exception
   */
   public int updateChartField(DBAction action, ChartFieldBean aChartField) 
                                                               throws Exception {

      StringBuffer stmt = new StringBuffer(1024);

      logger.debug("Entering method updateChartField()");

      try {
         // Build the UPDATE statement
         stmt.append("UPDATE ChartField \n");
         stmt.append("SET ReportId = ");
         stmt.append(UtilString.toSQL(aChartField.getReportId()));
         stmt.append(", ChartId = ");
         stmt.append(UtilString.toSQL(aChartField.getChartId()));
         stmt.append(", FieldId = ");
         stmt.append(UtilString.toSQL(aChartField.getFieldId()));
         stmt.append(", Location = ");
         stmt.append(UtilString.toSQL(aChartField.getLocation()));
         stmt.append(", LocationOrder = ");
         stmt.append(UtilString.toSQL(aChartField.getLocationOrder()));
         stmt.append(", ChartFieldId = ");
         stmt.append(UtilString.toSQL(aChartField.getChartFieldId()));
         stmt.append(", GeoPackDemographicUUID = ");
         stmt.append(UtilString.toSQL(aChartField.getGeoPackDemographicUUID()));
         stmt.append(", GeoPackAliasUUID = ");
         stmt.append(UtilString.toSQL(aChartField.getGeoPackAliasUUID()));
         stmt.append(", ChartAnalyticFieldUUID = ");
         stmt.append(UtilString.toSQL(aChartField.getChartAnalyticFieldUUID()));
         // The WHERE uses the same ReportId, FieldId and ChartId values as the SET, so these three
         // columns end up unchanged and only serve to locate the row. When ChartFieldId is null,
         // every row with those three keys is matched and given the same values, including the
         // null ChartFieldId.
         stmt.append("\n WHERE ReportId = ");
         stmt.append(UtilString.toSQL(aChartField.getReportId()));
         stmt.append("   AND FieldId = ");
         stmt.append(UtilString.toSQL(aChartField.getFieldId()));
         stmt.append("   AND ChartId = ");
         stmt.append(UtilString.toSQL(aChartField.getChartId()));
         // ChartFieldId narrows the match only when it is set. Unlike the other keys, it is still
         // written in the SET even when it is null.
         if (aChartField.getChartFieldId() != null) {
             stmt.append("   AND ChartFieldId = ");
             stmt.append(UtilString.toSQL(aChartField.getChartFieldId()));            
         }
         stmt.append("\n");

         if (logger.isDebugEnabled()) {
            logger.debug("Chart update SQL: \n" + stmt.toString() + "\n");
         }

         // Execute the statement
         action.setStmtString(stmt.toString());
         int numRows = action.doUpdate();
         // This runs only after doUpdate returns, even when zero rows were updated. A failed
         // update skips it.
         aChartField.resetEBChangeStat();

         logger.debug("Method updateChartField() completed successfully");
         logger.debug(numRows + " rows updated");
         
         return numRows;

      } catch (Exception e) {
         // Send exception message to log file
         logger.error("Errors occured inserting into Chart: " +
                      e.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw e;
      }
   }
   
   /**
    * Select the report ids of the charts using a demographic
    * of the given geo pack
    * 
    * @param action the open <code>DBAction</code>
    * @param packUUID the UUID of the geo pack
    * @return the report ids of the matching chart fields
    * @throws Exception, any general exception
    */
   public ArrayList<Integer> selectChartReportsUsingDemographic(DBAction action, 
		   														 String packUUID) throws Exception {
      
      StringBuffer stmt = new StringBuffer(1024);
      ResultSet rs = null;

      logger.debug("Entering method selectGeoPacks()");

      try {

         // Build the SELECT statement
         stmt.append("SELECT a.ReportId\n");
         // The join yields one row per matching chart field, and there is no DISTINCT. A report
         // with several fields on demographics of the pack therefore appears several times in the
         // list.
         stmt.append("FROM ChartField a, GeoPackDemographic b\n");
         stmt.append("WHERE a.GeoPackDemographicUUID = b.PackDemographicUUID\n");
         stmt.append("AND b.PackUUID = ");
         stmt.append(UtilString.toSQL(packUUID));


         if (logger.isDebugEnabled()) {
            logger.debug("GeoPack SELECT SQL: \n" + stmt.toString() + "\n");
         }

         // Execute the statement
         action.setStmtString(stmt.toString());
         rs = action.doSelect();


         ArrayList<Integer> beanList = new ArrayList<Integer>();

         // Loop through the result set and fill
         // the report id list
         while (rs.next()) {
           // Each entry is whatever ResultSetUtil.getInteger makes of the ReportId column, one
           // entry per joined row.
           beanList.add( ResultSetUtil.getInteger(rs.getObject(1)));
         }

         logger.debug("Method selectGeoPacks() completed successfully");
         logger.debug(beanList.size() + " rows returned");

         return beanList;
      } catch (Exception e) {
         // Send exception message to log file
         logger.error("Errors occured obtaining GeoPackBeans: " +
                      e.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw e;
      } finally {

         action.closeResultSet(rs);
      }
   }
   

}
