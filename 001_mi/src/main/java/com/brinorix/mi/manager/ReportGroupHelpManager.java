package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportGroupHelpBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Implementation of the Manager layer for the ReportGroupHelp table.
 * <br><br>
 * Here are the columns in the table and their mappings to Java:<br>
 * <ul>
 * <li> IpPerson -> Integer
 * <li> HelpId -> String
 * <li> HelpTypeCode -> String
 * <li> Version -> String
 * <li> ShownDate -> Timestamp
 * <li> Status -> String
 * </ul>
 *
 */
public class ReportGroupHelpManager
{
  /**
   * This constant is a private string that nothing in this class reads.
   */
  private static final String revisionId =
    "$Id: ReportGroupHelpManager.java,v 1.2 2013/04/19 01:14:32 devuser Exp $";

  /**
   * One static logger serves every instance of this manager. The isDebugEnabled checks below skip
   * building the logged SQL text when debug output is off for this category.
   */
  static Category log = Category.getInstance(ReportGroupHelpManager.class.getName());

/**
 * Obtains a ArrayList of ReportGroupHelpBeans based on IpPerson.
 *
 * @param action the DBAction to use for executing the statement
 * @param pIpPerson A Integer. Returns rows that match this IpPerson.<br>
 * @return a ArrayList of ReportGroupHelpBean objects.
 * @throws Exception if errors occur accessing the database.
 */
   public ArrayList<ReportGroupHelpBean> selectReportGroupHelpsForUser(DBAction action,
      Integer pIpPerson) throws Exception
   {
      // The buffer is declared before the try so the catch block can log whatever statement text
      // was built before the failure. That text may be only part of the statement.
      StringBuffer selectData = new StringBuffer(1024);
	  // rs stays null if doSelect throws, so the finally block can be reached with no result set
	  // to close.
	  ResultSet rs = null;
	  ArrayList<ReportGroupHelpBean> retVals = new ArrayList<ReportGroupHelpBean>();

      log.debug("Entering method selectReportGroupHelpsForUser()");

      try
      {
         selectData.append("SELECT IpPerson, HelpId, HelpTypeCode, Version,\n");
         selectData.append("   ShownDate, Status\n");
         selectData.append("FROM ReportGroupHelp\n");
         // pIpPerson is joined by plain string concatenation rather than through UtilString.toSQL.
         // A null argument therefore yields "IpPerson = null", which matches no row in SQL and
         // gives an empty list.
         selectData.append("WHERE IpPerson = "  + pIpPerson);
 
         if (log.isDebugEnabled())
            log.debug("ReportGroupHelp SELECT SQL: \n" + selectData.toString() + "\n");

         action.setStmtString(selectData.toString());
          
         rs = action.doSelect();

         ReportGroupHelpBean returnBean = null;
	     // Column positions 1 to 6 follow the SELECT list above. Reordering that list without
	     // changing the getters shifts values into the wrong bean fields.
	     while (rs.next())
         {
            // IpPerson is read through getObject rather than getInt. A NULL column therefore
            // reaches ResultSetUtil.getInteger as null instead of as the 0 that getInt would
            // return.
            returnBean = new ReportGroupHelpBean(
               ResultSetUtil.getInteger( rs.getObject(1) ),
               rs.getString(2),
               rs.getString(3),
               rs.getString(4),
               rs.getTimestamp(5),
               rs.getString(6) );
            returnBean.resetEBChangeStat();
  		    retVals.add(returnBean);
         }
         log.debug("Method selectReportGroupHelpsForUser() completed successfully");
		 // The result is never null; when no rows match, the list is empty.
		 return retVals;
      }
      catch (Exception exc)
      {
         log.error("Errors occured obtaining ReportGroupHelpBeans: " + exc.getMessage() );
         log.error("SQL Stmt: \n" + selectData.toString() );
         // The original exception is rethrown unchanged after logging, so callers see the database
         // error itself.
         throw exc;
      }
	  finally {
		 // This runs on both success and failure. rs is still null here when doSelect itself
		 // failed.
		 action.closeResultSet(rs);
	  }
   }

/**
 * Obtains a single ReportGroupHelpBean based on its primary key.
 *
 * @param action the DBAction to use for executing the statement
 * @param controlBean A ReportGroupHelpBean, containing values in key fields.<br>
 * @return a ReportGroupHelpBean, or null if no bean could be found.
 * @throws Exception if errors occur accessing the database.
 */
   public ReportGroupHelpBean selectReportGroupHelp(DBAction action,
      ReportGroupHelpBean controlBean) throws Exception
   {
      StringBuffer selectData = new StringBuffer(1024);
	  ResultSet rs = null;

      log.debug("Entering method selectReportGroupHelp()");

      try
      {
         selectData.append("SELECT IpPerson, HelpId, HelpTypeCode, Version,\n");
         selectData.append("   ShownDate, Status\n");
         selectData.append("FROM ReportGroupHelp\n");
         // These are the same three key columns used by the update and delete below, so one bean
         // addresses the same row in each of them.
         selectData.append("WHERE IpPerson = "  + UtilString.toSQL(controlBean.getIpPerson()));
		 // No newline follows the previous value, so the leading spaces are what keep that value
		 // apart from AND.
		 selectData.append("   AND HelpId = "  + UtilString.toSQL(controlBean.getHelpId()));
		 selectData.append("   AND HelpTypeCode = "  + UtilString.toSQL(controlBean.getHelpTypeCode()) );
 
         if (log.isDebugEnabled())
            log.debug("ReportGroupHelp SELECT SQL: \n" + selectData.toString() + "\n");

         action.setStmtString(selectData.toString());
          
         rs = action.doSelect();

         ReportGroupHelpBean returnBean = null;
	     // Only the first row is read. If several rows share these keys the rest are ignored, and
	     // when no row matches, returnBean stays null.
	     if (rs.next())
         {
            returnBean = new ReportGroupHelpBean(
               ResultSetUtil.getInteger( rs.getObject(1) ),
               rs.getString(2),
               rs.getString(3),
               rs.getString(4),
               rs.getTimestamp(5),
               rs.getString(6) );
            returnBean.resetEBChangeStat();
         }
         log.debug("Method selectReportGroupHelp() completed successfully");
		 return returnBean;
      }
      catch (Exception exc)
      {
         log.error("Errors occured obtaining ReportGroupHelpBean: " + exc.getMessage() );
         log.error("SQL Stmt: \n" + selectData.toString() );
         throw exc;
      }
	  finally {
	  	 action.closeResultSet(rs);
	  }
   }

/**
 * Obtains a ArrayList of ReportGroupHelpBeans matching the key fields
 * (IpPerson, HelpId, HelpTypeCode) of the supplied bean.
 *
 * @param action the DBAction to use for executing the statement
 * @param controlBean A ReportGroupHelpBean, containing values in its key fields.<br>
 * @return a ArrayList of ReportGroupHelpBean objects.
 * @throws Exception if errors occur accessing the database.
 */
   public ArrayList selectReportGroupHelps(DBAction action,
      ReportGroupHelpBean controlBean) throws Exception 
   {
      StringBuffer selectData = new StringBuffer(1024);
	  ResultSet rs = null;

      log.debug("Entering method selectReportGroupHelps()");

      try
      {
         selectData.append("SELECT IpPerson, HelpId, HelpTypeCode, Version,\n");
         selectData.append("   ShownDate, Status\n");
         selectData.append("FROM ReportGroupHelp\n");
         // This is the same WHERE clause as in selectReportGroupHelp, but every matching row is
         // returned instead of only the first.
         selectData.append("WHERE IpPerson = "  + UtilString.toSQL(controlBean.getIpPerson()));
		 selectData.append("   AND HelpId = "  + UtilString.toSQL(controlBean.getHelpId()));
		 selectData.append("   AND HelpTypeCode = "  + UtilString.toSQL(controlBean.getHelpTypeCode()) );
 
         if (log.isDebugEnabled())
            log.debug("ReportGroupHelp SELECT SQL: \n" + selectData.toString() + "\n");

         action.setStmtString(selectData.toString());
          
         rs = action.doSelect();

         // The result is never null; when no rows match, the list is empty.
         ArrayList<ReportGroupHelpBean> returnList = new ArrayList<ReportGroupHelpBean>();
         ReportGroupHelpBean returnBean = null;
	     while (rs.next())
         {
            returnBean = new ReportGroupHelpBean(
               ResultSetUtil.getInteger( rs.getObject(1) ),
               rs.getString(2),
               rs.getString(3),
               rs.getString(4),
               rs.getTimestamp(5),
               rs.getString(6) );
            returnBean.resetEBChangeStat();
  		    returnList.add(returnBean);
         }
         log.debug("Method selectReportGroupHelps() completed successfully");
         log.debug(returnList.size() + " rows returned");
		 return returnList;
      }
      catch (Exception exc)
      {
         log.error("Errors occured obtaining ReportGroupHelpBeans: " + exc.getMessage() );
         log.error("SQL Stmt: \n" + selectData.toString() );
         throw exc;
      }
	  finally {
	  	 action.closeResultSet(rs);
	  }
   }

/**
 * Inserts a ReportGroupHelpBean into the ReportGroupHelp table.
 *
 * @param action the DBAction to use for executing the statement
 * @param insertBean The ReportGroupHelpBean to insert.<br>
 * @throws Exception if errors occur accessing the database.
*/
   public void insertReportGroupHelp(DBAction action,
      ReportGroupHelpBean insertBean) throws Exception
   {
      StringBuffer insertStmt = new StringBuffer(1024);

      log.debug("Entering method insertReportGroupHelp()");

      try
      {
         // The column list and the VALUES list are matched by position. Both must keep the same
         // order.
         insertStmt.append("INSERT INTO ReportGroupHelp (");
         insertStmt.append("   IpPerson, HelpId, HelpTypeCode, Version,\n");
         insertStmt.append("   ShownDate, Status ) VALUES (\n");
         insertStmt.append(UtilString.toSQL( insertBean.getIpPerson() ) + ",");
         insertStmt.append(UtilString.toSQL( insertBean.getHelpId() ) + ",");
         insertStmt.append(UtilString.toSQL( insertBean.getHelpTypeCode() ) + ",");
         // getYFVersion supplies the Version column here and also in the update.
         insertStmt.append(UtilString.toSQL( insertBean.getYFVersion() ) + ",");
         insertStmt.append(UtilString.toSQL( insertBean.getShownDate() ) + ",");
         insertStmt.append(UtilString.toSQL( insertBean.getStatus() ) );
         insertStmt.append(")");

         if (log.isDebugEnabled())
            log.debug("ReportGroupHelp INSERT SQL: \n" + insertStmt.toString() + "\n");
		
		 action.setStmtString(insertStmt.toString());
		 action.doInsert();
         log.debug("Method insertReportGroupHelp() completed successfully");
      }
      catch (Exception exc)
      {
         log.error("Errors occured inserting into ReportGroupHelp: " + exc.getMessage() );
         log.error("SQL Stmt: \n" + insertStmt.toString() );
         throw exc;
      }
   }

/**
 * Updates a ReportGroupHelpBean in the ReportGroupHelp table.
 * Version, ShownDate and Status are set on the row matching the
 * key fields of the supplied ReportGroupHelpBean.
 *
 * @param action the DBAction to use for executing the statement
 * @param updateBean The ReportGroupHelpBean to use in setting values.<br>
 * @return the number of rows in the ReportGroupHelp table that were updated.
 * @throws Exception if errors occur accessing the database.
 */
   public int updateReportGroupHelp(DBAction action, 
      ReportGroupHelpBean updateBean) throws Exception
   {
      StringBuffer updateStmt = new StringBuffer(1024);

      log.debug("Entering method updateReportGroupHelp()");

      try
      {
         // Only Version, ShownDate and Status are set. The three key columns appear only in the
         // WHERE clause, so an update never moves a row to different keys.
         updateStmt.append("UPDATE ReportGroupHelp \n");
         updateStmt.append("SET Version = ");
         updateStmt.append(UtilString.toSQL( updateBean.getYFVersion() ) );
         updateStmt.append(", ShownDate = ");
         updateStmt.append(UtilString.toSQL( updateBean.getShownDate() ) );
         updateStmt.append(", Status = ");
         updateStmt.append(UtilString.toSQL( updateBean.getStatus() ) + "\n");
         updateStmt.append("WHERE IpPerson = ");
         updateStmt.append(UtilString.toSQL( updateBean.getIpPerson() ) );
		 updateStmt.append("   AND HelpId = ");
         updateStmt.append(UtilString.toSQL( updateBean.getHelpId() ) );
		 updateStmt.append("   AND HelpTypeCode = ");
         updateStmt.append(UtilString.toSQL( updateBean.getHelpTypeCode() ) );

         if (log.isDebugEnabled())
            log.debug("ReportGroupHelp UPDATE SQL: \n" + updateStmt.toString() + "\n");

         action.setStmtString(updateStmt.toString());
		 // A count of 0 means no row held these key values. Nothing is inserted in that case.
		 int count = action.doUpdate();

		 log.debug("Method updateReportGroupHelp() completed successfully");
         log.debug(count + " rows updated");
         return count;
      }
      catch (Exception exc)
      {
         log.error("Errors occured updating ReportGroupHelp: " + exc.getMessage() );
         log.error("SQL Stmt: \n" + updateStmt.toString() );
         throw exc;
      }
   }


/**
 * Deletes rows from the ReportGroupHelp table that match the key
 * fields of the supplied ReportGroupHelpBean.
 *
 * @param action the DBAction to use for executing the statement
 * @param controlBean Values of this ReportGroupHelpBean's key fields control the DELETE.<br>
 * @return the number of rows in the ReportGroupHelp table that were deleted
 * @throws Exception if errors occur accessing the database.
 */
   public int deleteReportGroupHelp(DBAction action,
      ReportGroupHelpBean controlBean) throws Exception
   {
      StringBuffer deleteStmt = new StringBuffer(1024);
      // count is returned only on the success path. Any failure leaves through the rethrow
      // instead.
      int count = 0;

      log.debug("Entering method deleteReportGroupHelp()");

      try
      {
         deleteStmt.append("DELETE FROM ReportGroupHelp\n");
         deleteStmt.append("WHERE IpPerson = "  + UtilString.toSQL(controlBean.getIpPerson()));
		 deleteStmt.append("   AND HelpId = "  + UtilString.toSQL(controlBean.getHelpId()));
		 deleteStmt.append("   AND HelpTypeCode = "  + UtilString.toSQL(controlBean.getHelpTypeCode()) );
 
         if (log.isDebugEnabled())
            log.debug("ReportGroupHelp DELETE SQL: \n" + deleteStmt.toString() + "\n");
 
         action.setStmtString(deleteStmt.toString());
         // doUpdate also runs the DELETE; its count is the number of rows removed.
         count = action.doUpdate();
           
         log.debug("Method deleteReportGroupHelp() completed successfully");
         log.debug(count + " rows deleted");
		 return count;
         }
      catch (Exception exc)
      {
         log.error("Errors occured deleting from ReportGroupHelp: " + exc.getMessage() );
         log.error("SQL Stmt: \n" + deleteStmt.toString() );
         throw exc;
	  }
   }

}
