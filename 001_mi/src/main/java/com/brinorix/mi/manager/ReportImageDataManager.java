package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportImageDataBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Implementation of the Manager layer for the ReportImageData table.
 * <br><br>
 * Here are the columns in the table and their mappings to Java:<br>
 * <ul>
 * <li> ImageId -> Integer
 * <li> ChunkId -> Integer
 * <li> ImageData -> String
 * </ul>
 *
 */
public class ReportImageDataManager
{
  private static final String revisionId =
    "$Id: ReportImageDataManager.java,v 1.4 2013/03/15 01:16:54 devuser Exp $";

  /**
   * One static logger serves every instance of this manager. The isDebugEnabled checks skip
   * building the logged SQL text when debug output is off.
   */
  static Category log = Category.getInstance(ReportImageDataManager.class.getName());

/**
 * Obtains a single ReportImageDataBean based on its primary key.
 *
 * @param action the DBAction to use for executing the statement
 * @param controlBean A ReportImageDataBean, containing values in key fields.<br>
 * @return a ReportImageDataBean, or null if no bean could be found.
 * @throws Exception if errors occur accessing the database.
 */
   public ReportImageDataBean selectReportImageData(DBAction action,
      ReportImageDataBean controlBean) throws Exception
   {
      // The buffer is declared before the try so the catch block can log the statement as far as
      // it was built.
      StringBuffer selectData = new StringBuffer(1024);
	  ResultSet rs = null;

      log.debug("Entering method selectReportImageData()");

      try
      {
         selectData.append("SELECT ImageId, ChunkId, ImageData\n");
         selectData.append("FROM ReportImageData\n");
         // ImageId and ChunkId together address one row. The other select, update and delete
         // methods taking a bean use the same pair.
         selectData.append("WHERE ImageId = "  + UtilString.toSQL(controlBean.getImageId()));
		 selectData.append("   AND ChunkId = "  + UtilString.toSQL(controlBean.getChunkId()) );
 
         if (log.isDebugEnabled())
            log.debug("ReportImageData SELECT SQL: \n" + selectData.toString() + "\n");

         action.setStmtString(selectData.toString());
          
         rs = action.doSelect();

         ReportImageDataBean returnBean = null;
	     // Only the first row is read. When nothing matches, the method returns null.
	     if (rs.next())
         {
            // Both key columns are read through getObject rather than getInt. A NULL column
            // therefore reaches ResultSetUtil.getInteger as null rather than as 0.
            returnBean = new ReportImageDataBean(
               ResultSetUtil.getInteger( rs.getObject(1) ),
               ResultSetUtil.getInteger( rs.getObject(2) ),
               rs.getString(3) );
            returnBean.resetEBChangeStat();
         }
         log.debug("Method selectReportImageData() completed successfully");
		 return returnBean;
      }
      catch (Exception exc)
      {
         log.error("Errors occured obtaining ReportImageDataBean: " + exc.getMessage() );
         log.error("SQL Stmt: \n" + selectData.toString() );
         throw exc;
      }
	  finally {
	  	 // This runs on both success and failure. rs is still null here when doSelect itself
	  	 // failed.
	  	 action.closeResultSet(rs);
	  }
   }

/**
 * Obtains an ArrayList of ReportImageDataBeans based on ImageId, ordered by ChunkId.
 *
 * @param action the DBAction to use for executing the statement
 * @param controlBean A Integer. Returns rows that match this ImageId.<br>
 * @return a ArrayList of ReportImageDataBean objects.
 * @throws Exception if errors occur accessing the database.
 */
   public ArrayList<ReportImageDataBean> selectReportImageDatas(DBAction action,
      Integer controlBean) throws Exception 
   {
      // Here controlBean is the ImageId value itself, not a bean. This overload and the Collection
      // overload both accept a reference type, so a literal null argument is ambiguous and does
      // not compile.
      StringBuffer selectData = new StringBuffer(1024);
	  ResultSet rs = null;

      log.debug("Entering method selectReportImageDatas()");

      try
      {
         selectData.append("SELECT ImageId, ChunkId, ImageData\n");
         selectData.append("FROM ReportImageData\n");
         // ORDER BY ChunkId returns one image's rows in ascending ChunkId order. Without it, the
         // database may return them in any order.
         selectData.append("WHERE ImageId = "  + UtilString.toSQL(controlBean) + " ORDER BY ChunkId ");
 
         if (log.isDebugEnabled())
            log.debug("ReportImageData SELECT SQL: \n" + selectData.toString() + "\n");

         action.setStmtString(selectData.toString());
          
         rs = action.doSelect();

         // The result is never null; when no rows match, the list is empty.
         ArrayList<ReportImageDataBean> returnList = new ArrayList<ReportImageDataBean>();
         ReportImageDataBean returnBean = null;
	     while (rs.next())
         {
            returnBean = new ReportImageDataBean(
               ResultSetUtil.getInteger( rs.getObject(1) ),
               ResultSetUtil.getInteger( rs.getObject(2) ),
               rs.getString(3) );
            returnBean.resetEBChangeStat();
  		    returnList.add(returnBean);
         }
         log.debug("Method selectReportImageDatas() completed successfully");
         log.debug(returnList.size() + " rows returned");
		 return returnList;
      }
      catch (Exception exc)
      {
         log.error("Errors occured obtaining ReportImageDataBeans: " + exc.getMessage() );
         log.error("SQL Stmt: \n" + selectData.toString() );
         throw exc;
      }
	  finally {
	  	 action.closeResultSet(rs);
	  }
   }
   
   /**
    * Obtains a list of ReportImageDataBean based on image IDs.
    *
    * @param action the DBAction to use for executing the statement
    * @param imageId A collection of Integers. Returns rows that match those IDs 
    * @return a list of ReportImageDataBeans, empty if no IDs are given.
    * @throws Exception if errors occur accessing the database.
    */
    public List<ReportImageDataBean> selectReportImageDatas(DBAction action, Collection<Integer> imageId) throws Exception
    {
       // The method returns before touching the database because an empty IN list, "IN ()", is not
       // valid SQL. A null collection is treated the same as an empty one.
       if (imageId == null || imageId.size() == 0)
       {
         return new ArrayList<ReportImageDataBean>();
       }
       
       StringBuffer selectData = new StringBuffer(1024);
       ResultSet rs = null;

       log.debug("Entering method selectReportImageDatas()");

       try
       {
          // There is no ORDER BY here. Rows for several ImageIds may come back interleaved and
          // with ChunkIds in any order, so callers must group and sort by the key columns
          // themselves.
          selectData.append("SELECT ImageId, ChunkId, ImageData\n");
          selectData.append("FROM ReportImageData\n");
          selectData.append("WHERE ImageId IN (");
          
          // The separator ", " goes before every id except the first. For example, three ids give
          // three values with two separators between them.
          boolean first = true;
          // The collection's iteration order affects only the text of the IN list, not which rows
          // match. Duplicate ids add repeated entries, but each row still matches once.
          for (Integer id : imageId)
          {
            if (!first)
            {
              selectData.append(", ");
            }
            selectData.append(UtilString.toSQL(id));
            first = false;
          }
          
          selectData.append(")\n");
 
          if (log.isDebugEnabled())
             log.debug("ReportImageData SELECT SQL: \n" + selectData.toString() + "\n");

          action.setStmtString(selectData.toString());
          
          rs = action.doSelect();

          List<ReportImageDataBean> returnList = new ArrayList<ReportImageDataBean>();
          ReportImageDataBean returnBean = null;
          while (rs.next())
          {
            returnBean = new ReportImageDataBean(
               ResultSetUtil.getInteger( rs.getObject(1) ),
               ResultSetUtil.getInteger( rs.getObject(2) ),
               rs.getString(3) );
            returnBean.resetEBChangeStat();
            returnList.add(returnBean);
          }
          log.debug("Method selectReportImageDatas() completed successfully");
          log.debug(returnList.size() + " rows returned");
          return returnList;
       }
       catch (Exception exc)
       {
          log.error("Errors occured obtaining ReportImageDataBeans: " + exc.getMessage() );
          log.error("SQL Stmt: \n" + selectData.toString() );
          throw exc;
       }
       finally {
        // This runs on both success and failure. rs is still null here when doSelect itself
        // failed.
        action.closeResultSet(rs);
       }
    }
   
      
/**
 * Inserts a ReportImageDataBean into the ReportImageData table.
 *
 * @param action the DBAction to use for executing the statement
 * @param insertBean The ReportImageDataBean to insert.<br>
 * @throws Exception if errors occur accessing the database.
*/
   public void insertReportImageData(DBAction action,
      ReportImageDataBean insertBean) throws Exception
   {
      StringBuffer insertStmt = new StringBuffer(1024);

      log.debug("Entering method insertReportImageData()");

      try
      {
         // The column list and the VALUES list are matched by position. Both must keep the same
         // order: ImageId, ChunkId, ImageData.
         insertStmt.append("INSERT INTO ReportImageData (");
         insertStmt.append("   ImageId, ChunkId, ImageData ) VALUES (\n");
         insertStmt.append(UtilString.toSQL( insertBean.getImageId() ) + ",");
         insertStmt.append(UtilString.toSQL( insertBean.getChunkId() ) + ",");
         insertStmt.append(UtilString.toSQL( insertBean.getImageData() ) );
         insertStmt.append(")");

         if (log.isDebugEnabled())
            log.debug("ReportImageData INSERT SQL: \n" + insertStmt.toString() + "\n");
		
		 action.setStmtString(insertStmt.toString());
		 action.doInsert();
         log.debug("Method insertReportImageData() completed successfully");
      }
      catch (Exception exc)
      {
         log.error("Errors occured inserting into ReportImageData: " + exc.getMessage() );
         log.error("SQL Stmt: \n" + insertStmt.toString() );
         throw exc;
      }
   }

/**
 * Updates a ReportImageDataBean in the ReportImageData table.
 * ImageData is set on the row matching the key fields of the
 * supplied ReportImageDataBean.
 *
 * @param action the DBAction to use for executing the statement
 * @param updateBean The ReportImageDataBean to use in setting values.<br>
 * @return the number of rows in the ReportImageData table that were updated.
 * @throws Exception if errors occur accessing the database.
 */
   public int updateReportImageData(DBAction action, 
      ReportImageDataBean updateBean) throws Exception
   {
      StringBuffer updateStmt = new StringBuffer(1024);

      log.debug("Entering method updateReportImageData()");

      try
      {
         updateStmt.append("UPDATE ReportImageData \n");
         // Only ImageData is set. ImageId and ChunkId appear only in the WHERE clause, so an
         // update never renumbers a row.
         updateStmt.append("SET ImageData = ");
         updateStmt.append(UtilString.toSQL( updateBean.getImageData() ) + "\n");
         updateStmt.append("WHERE ImageId = ");
         updateStmt.append(UtilString.toSQL( updateBean.getImageId() ) );
		 updateStmt.append("   AND ChunkId = ");
         updateStmt.append(UtilString.toSQL( updateBean.getChunkId() ) );

         if (log.isDebugEnabled())
            log.debug("ReportImageData UPDATE SQL: \n" + updateStmt.toString() + "\n");

         action.setStmtString(updateStmt.toString());
		 // A count of 0 means no row exists for this ImageId and ChunkId pair. Nothing is inserted
		 // in that case.
		 int count = action.doUpdate();

		 log.debug("Method updateReportImageData() completed successfully");
         log.debug(count + " rows updated");
         return count;
      }
      catch (Exception exc)
      {
         log.error("Errors occured updating ReportImageData: " + exc.getMessage() );
         log.error("SQL Stmt: \n" + updateStmt.toString() );
         throw exc;
      }
   }


/**
 * Deletes rows from the ReportImageData table that match the key
 * fields of the supplied ReportImageDataBean.
 *
 * @param action the DBAction to use for executing the statement
 * @param controlBean Values of this ReportImageDataBean's key fields control the DELETE.<br>
 * @return the number of rows in the ReportImageData table that were deleted
 * @throws Exception if errors occur accessing the database.
 */
   public int deleteReportImageData(DBAction action,
      ReportImageDataBean controlBean) throws Exception
   {
      StringBuffer deleteStmt = new StringBuffer(1024);
      // count is returned only on the success path. Any failure leaves through the rethrow
      // instead.
      int count = 0;

      log.debug("Entering method deleteReportImageData()");

      try
      {
         deleteStmt.append("DELETE FROM ReportImageData\n");
         // This removes at most the single row addressed by the ImageId and ChunkId pair. Other
         // rows for the same ImageId are left in place.
         deleteStmt.append("WHERE ImageId = "  + UtilString.toSQL(controlBean.getImageId()));
		 deleteStmt.append("   AND ChunkId = "  + UtilString.toSQL(controlBean.getChunkId()) );
 
         if (log.isDebugEnabled())
            log.debug("ReportImageData DELETE SQL: \n" + deleteStmt.toString() + "\n");
 
         action.setStmtString(deleteStmt.toString());
         count = action.doUpdate();
           
         log.debug("Method deleteReportImageData() completed successfully");
         log.debug(count + " rows deleted");
		 return count;
         }
      catch (Exception exc)
      {
         log.error("Errors occured deleting from ReportImageData: " + exc.getMessage() );
         log.error("SQL Stmt: \n" + deleteStmt.toString() );
         throw exc;
	  }
   }

/**
 * Deletes all rows from the ReportImageData table that match the
 * supplied image id.
 *
 * @param action the DBAction to use for executing the statement
 * @param id Value of this image id controls the DELETE.<br>
 * @return the number of rows in the ReportImageData table that were deleted
 * @throws Exception if errors occur accessing the database.
 */
   public int deleteReportImageData(DBAction action,
      Integer id) throws Exception
   {
      // Both delete overloads take a reference type as the second argument, so a literal null
      // there is ambiguous and does not compile.
      StringBuffer deleteStmt = new StringBuffer(1024);
      int count = 0;

      log.debug("Entering method deleteReportImageData()");

      try
      {
         deleteStmt.append("DELETE FROM ReportImageData\n");
         // Only ImageId is filtered on, so every row stored for this image is removed, whatever
         // its ChunkId.
         deleteStmt.append("WHERE ImageId = "  + UtilString.toSQL(id));
 
         if (log.isDebugEnabled())
            log.debug("ReportImageData DELETE SQL: \n" + deleteStmt.toString() + "\n");
 
         action.setStmtString(deleteStmt.toString());
         // doUpdate also runs the DELETE. Its count is the number of rows removed, and it is 0
         // when the image had no rows.
         count = action.doUpdate();
           
         log.debug("Method deleteReportImageData() completed successfully");
         log.debug(count + " rows deleted");
       return count;
         }
      catch (Exception exc)
      {
         log.error("Errors occured deleting from ReportImageData: " + exc.getMessage() );
         log.error("SQL Stmt: \n" + deleteStmt.toString() );
         // The original exception is rethrown unchanged after logging, so callers see the database
         // error itself.
         throw exc;
    }
   }
   
}
