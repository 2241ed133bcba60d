/*
 * Reads and writes SlideComponent rows, each of which links a slide to a component of some type
 * code and id, with creation and end dates and a status code. Every method builds its SQL as text,
 * formatting values with UtilString.toSQL, passes it to the caller's DBAction through
 * setStmtString, then runs doSelect, doInsert or doUpdate; on any exception it logs the message
 * and the SQL and rethrows. Status codes carry the lifecycle: DRAFT and OPEN rows are live,
 * deleteSlideComponent turns a DRAFT row into DELETED, archiveSlideComponents turns OPEN rows into
 * ARCHIVED, and deleteArchiveSlideComponents physically removes ARCHIVED rows. The class keeps no
 * state besides its logger, so each call stands alone.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.SlideComponentBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

public class SlideComponentManager
{
   /**
    * Shared by all instances; SQL text is logged only when debug is enabled, and always on error.
    */
   static Category logger = Category.getInstance(SlideComponentManager.class.getName());

   /**
    * Insert a slide component into the database.
    * 
    * @param dba
    * @param slideComponentBean
    * @throws Exception
    */
   public void insertSlideComponent(DBAction dba,
      SlideComponentBean slideComponentBean) throws Exception
   {
      // Declared before the try so the catch block can log whatever SQL had been built when the
      // failure happened.
      StringBuffer stmt = new StringBuffer(1024);

      logger.debug("Entering method insertSlideComponent()");
      try
      {
         // Construct the Insert stmt
         stmt = new StringBuffer(1024);
         // Column order here must match the order of the values appended below, since the VALUES
         // list is positional.
         stmt.append("INSERT INTO SlideComponent (\n");
         stmt.append("   SlideId, ComponentTypeCode, ComponentId, CreationDate, EndDate, StatusCode) VALUES (\n");
         stmt.append(UtilString.toSQL(slideComponentBean.getSlideId()));
         stmt.append(",\n");
         stmt.append(UtilString.toSQL(slideComponentBean.getComponentTypeCode()));
         stmt.append(",\n");
         stmt.append(UtilString.toSQL(slideComponentBean.getComponentId()));
         stmt.append(",\n");
         stmt.append(UtilString.toSQL(slideComponentBean.getCreationDate()));
         stmt.append(",\n");
         stmt.append(UtilString.toSQL(slideComponentBean.getEndDate()));
         stmt.append(",\n");
         stmt.append(UtilString.toSQL(slideComponentBean.getStatusCode()));
         stmt.append(")\n");

         if (logger.isDebugEnabled())
            logger.debug("SlideComponent INSERT SQL: \n"
                  + stmt.toString() + "\n");

         // Execute the Insert statement
         dba.setStmtString(stmt.toString());
         dba.doInsert();

         // After a successful insert the bean's change status is cleared, so it reads as matching
         // the stored row; if doInsert throws, this line is skipped and the bean keeps its change
         // status.
         slideComponentBean.resetEBChangeStat();

         logger.debug("Method insertSlideComponent() completed successfully");

         return;
      }
      catch (Exception ex)
      {
         logger.error("Errors occured inserting into SlideComponent: "
               + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }
   }

   /**
    * Returns every component of one slide, optionally filtered by status; an empty list, never
    * null, when nothing matches.
    */
   public List<SlideComponentBean> selectSlideComponents(DBAction dba,
      Integer slideId, boolean includeDeleted, String statusCode) throws Exception
   {
      StringBuffer stmt = new StringBuffer(1024);
      ResultSet rs = null;

      logger.debug("Entering method selectSlideComponents()");
      try
      {
         // Construct the SELECT stmt
         stmt.append("SELECT SlideId, ComponentTypeCode, ComponentId, CreationDate, EndDate, StatusCode");
         stmt.append(" FROM SlideComponent\n");
         stmt.append(" WHERE SlideId = ");
         // The slide id is appended as its plain string form, unlike the other values in this
         // class, which go through UtilString.toSQL.
         stmt.append(slideId);
         // Both filters can apply together; for example includeDeleted false with statusCode
         // "DRAFT" yields StatusCode <> 'DELETED' AND StatusCode = 'DRAFT', while statusCode
         // "DELETED" with includeDeleted false matches no rows.
         if (!includeDeleted)
            stmt.append("\n AND StatusCode <> 'DELETED'");
         if (statusCode != null)
           stmt.append("\n AND StatusCode = ").append(UtilString.toSQL(statusCode)).append(" ");
         if (logger.isDebugEnabled())
            logger.debug("SlideComponent SELECT SQL: \n"
                  + stmt.toString() + "\n");

         // Execute the select statement
         dba.setStmtString(stmt.toString());
         rs = dba.doSelect();

         // Load slide components into the list
         List<SlideComponentBean> slideComponentList = new ArrayList<SlideComponentBean>();
         SlideComponentBean slideComponentBean = null;
         while (rs.next())
         {
            // Columns are read by position, so they must stay in the order of the SELECT list
            // above: slide id, type code, component id, creation date, end date, status.
            slideComponentBean = new SlideComponentBean(ResultSetUtil.getInteger(rs.getObject(1)),
                  rs.getString(2), 
                  ResultSetUtil.getInteger(rs.getObject(3)), 
                  rs.getTimestamp(4), rs.getTimestamp(5), rs.getString(6));
            // Freshly loaded beans are marked unchanged so later change tracking only reflects
            // edits made after loading.
            slideComponentBean.resetEBChangeStat();
            slideComponentList.add(slideComponentBean);
         }

         logger.debug("Method selectSlideComponents() completed successfully");
         return slideComponentList;
      }
      catch (Exception ex)
      {
         logger.error("Errors occured obtaining SlideComponent: " + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }
      finally
      {
         // Runs on both success and failure, so the result set is released even when reading a row
         // throws.
         dba.closeResultSet(rs); // ... so we don't leave loose result sets around
      }
   }

   /**
    * 
    * @param dba
    * @param storyboardIds
    * @return  Mapping of 
    *             storyboard ID -> Set of reports accessed from the storyboard, slides only
    * @throws Exception
    */
   public Map<Integer, Map<Integer, Integer>> loadUsedReportIds(DBAction dba, 
         Collection<Integer> storyboardIds) throws Exception
   {
      // A null or empty collection returns an empty map without querying, which also avoids
      // building an empty IN () list.
      if ( storyboardIds == null  ||  storyboardIds.size() == 0 )
         return new HashMap<Integer, Map<Integer, Integer>>();
      
      StringBuffer stmt = new StringBuffer(1024);
      ResultSet rs = null;

      logger.debug("Entering method loadUsedReportIds()");
      try
      {
         // Construct the SELECT stmt
         stmt.append("SELECT sl.StoryboardId, sc.ComponentId\n");
         stmt.append("FROM Slide sl, SlideComponent sc\n");
         // Ids are joined with commas; for storyboards {7, 9} this yields "IN (7, 9)", in the
         // collection's iteration order.
         stmt.append("WHERE sl.StoryboardId IN (");
         boolean first = true;
         for ( Integer storyboardId : storyboardIds )
         {
            if ( ! first )
               stmt.append(", ");
            stmt.append(UtilString.toSQL(storyboardId));
            first = false;
         }
         stmt.append(")\n");
         // A component counts for a slide when it sits on that slide itself or on the slide's
         // parent, so reports on a parent slide are credited to every child slide's storyboard.
         stmt.append("AND (\n");
         stmt.append("   sl.SlideId = sc.SlideId\n");
         stmt.append("   OR sl.ParentSlideId = sc.SlideId\n");
         stmt.append(")\n");
         // Zero ids are excluded on both the slide and component side, as are slides and
         // components outside DRAFT and OPEN, and any component whose type is not REPORT.
         stmt.append("AND sc.SlideId != 0\n");
         stmt.append("AND sl.StatusCode IN ('DRAFT', 'OPEN')\n");
         stmt.append("AND sc.ComponentTypeCode = 'REPORT'\n");
         stmt.append("AND sc.StatusCode IN ('DRAFT', 'OPEN')\n");
         stmt.append("AND sc.ComponentId != 0\n");
         if (logger.isDebugEnabled())
            logger.debug("SlideComponent SELECT SQL: \n" + stmt.toString() + "\n");

         // Execute the select statement
         dba.setStmtString(stmt.toString());
         rs = dba.doSelect();

         // Map storyboard IDs to report IDs
         Map<Integer,Map<Integer, Integer>> reportUsage = new HashMap<Integer, Map<Integer, Integer>>();
         Integer storyboardId = null;
         Integer reportId = null;
         Map<Integer, Integer> reportIds = null;
         while (rs.next())
         {
            storyboardId = ResultSetUtil.getInteger(rs.getObject(1)) ;
            reportId = ResultSetUtil.getInteger(rs.getObject(2)) ;
            reportIds = reportUsage.get(storyboardId);
            // The inner map is created on the first row of each storyboard, so storyboards with no
            // matching rows are absent from the result rather than mapped to an empty set.
            if ( reportIds == null )
            {
               reportIds = new HashMap<Integer, Integer>();
               reportUsage.put(storyboardId, reportIds );
            }
            reportIds.put(reportId, reportId);
         }

         logger.debug("Method loadUsedReportIds() completed successfully");
         return reportUsage;
      }
      catch (Exception ex)
      {
         logger.error("Errors occured obtaining SlideComponent: " + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }
      finally
      {
         dba.closeResultSet(rs); // ... so we don't leave loose result sets around
      }
   }

   /**
    * Update a slide component in the database
    * 
    * @param dba
    * @param slideComponentBean
    * @param componentStatus != null ? only update the component if it has this status
    * @return number of rows updated
    * @throws Exception
    */
   public int updateSlideComponent(DBAction dba,
      SlideComponentBean slideComponentBean, String componentStatus) throws Exception
   {
      int rowcount = 0;

      StringBuffer stmt = new StringBuffer(1024);

      logger.debug("Entering method updateSlideComponent()");
      try
      {
         // Construct the update stmt
         stmt = new StringBuffer(1024);
         stmt.append("UPDATE SlideComponent \n");
         stmt.append("SET EndDate = ").append(UtilString.toSQL(slideComponentBean.getEndDate()));
         stmt.append(", StatusCode = ").append(UtilString.toSQL(slideComponentBean.getStatusCode()));
         stmt.append("\n");
         stmt.append(" WHERE SlideId = ").append(UtilString.toSQL(slideComponentBean.getSlideId()));
         stmt.append("\n AND ComponentTypeCode = ").append(UtilString.toSQL(slideComponentBean.getComponentTypeCode()));
         stmt.append("\n AND ComponentId = ").append(UtilString.toSQL(slideComponentBean.getComponentId()));
         // With a non-null componentStatus the update applies only while the row still has that
         // status, and a row in any other status gives a count of zero; deleteSlideComponent
         // relies on this with "DRAFT".
         if (componentStatus != null ) 
           stmt.append("\n AND StatusCode = ").append(UtilString.toSQL(componentStatus));
         stmt.append("\n");
         if (logger.isDebugEnabled())
            logger.debug("Slide update SQL: \n" + stmt.toString() + "\n");
         
         // Execute the update statement
         dba.setStmtString(stmt.toString());
         rowcount = dba.doUpdate();

         // The bean is marked unchanged even when no row matched, so callers must check the
         // returned count to know whether the database changed.
         slideComponentBean.resetEBChangeStat();

         logger.debug("Method updateSlideComponent() - number rows updated"
               + rowcount);

         return rowcount;

      }
      catch (Exception ex)
      {
         logger.error("Errors occured updating SlideComponent: " + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }

   }

   /**
    * Update a slide component in the database, identified by its slide and its
    * previous type code and component id
    * 
    * @param dba
    * @param slideComponentBean
    * @param oldComponentTypeCode
    * @param oldComponentId
    * @return number of rows updated
    * @throws Exception
    */
   public int updateSlideComponent(DBAction dba,
      SlideComponentBean slideComponentBean, String oldComponentTypeCode, Integer oldComponentId) throws Exception
   {
      int rowcount = 0;

      StringBuffer stmt = new StringBuffer(1024);

      logger.debug("Entering method updateSlideComponent()");
      try
      {
         // Construct the update stmt
         stmt = new StringBuffer(1024);
         stmt.append("UPDATE SlideComponent \n");
         stmt.append("SET EndDate = ").append(UtilString.toSQL(slideComponentBean.getEndDate()));
         stmt.append(", StatusCode = ").append(UtilString.toSQL(slideComponentBean.getStatusCode()));
         stmt.append(", ComponentTypeCode = ").append(UtilString.toSQL(slideComponentBean.getComponentTypeCode()));
         stmt.append(", ComponentId = ").append(UtilString.toSQL(slideComponentBean.getComponentId()));
         stmt.append("\n");
         stmt.append(" WHERE SlideId = ").append(UtilString.toSQL(slideComponentBean.getSlideId()));
         // Unlike the three-argument overload there is no status condition, so the row is updated
         // whatever its current status.
         stmt.append("\n AND ComponentTypeCode = ").append(UtilString.toSQL(oldComponentTypeCode));
         stmt.append("\n AND ComponentId = ").append(UtilString.toSQL(oldComponentId));
         stmt.append("\n");
         if (logger.isDebugEnabled())
            logger.debug("Slide update SQL: \n" + stmt.toString() + "\n");
         
         // Execute the update statement
         dba.setStmtString(stmt.toString());
         rowcount = dba.doUpdate();

         slideComponentBean.resetEBChangeStat();

         logger.debug("Method updateSlideComponent() - number rows updated"
               + rowcount);

         return rowcount;
      }
      catch (Exception ex)
      {
         logger.error("Errors occured updating SlideComponent: " + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }

   }
   
   /**
    * Update references to a report (component) in slides.
    * @param dba
    * @param oldComponentId
    * @param newComponentId
    * @return number of rows updated
    * @throws Exception
    */
   public int updateSlideComponents(DBAction dba, 
         Integer oldComponentId, Integer newComponentId) throws Exception
   {
      int rowcount = 0;

      StringBuffer stmt = new StringBuffer(1024);

      logger.debug("Entering method updateSlideComponents()");
      try
      {
         // Construct the update stmt
         stmt = new StringBuffer(1024);
         stmt.append("UPDATE SlideComponent\n");
         stmt.append("SET ComponentId = ").append(UtilString.toSQL(newComponentId)).append("\n");
         // Restricted to REPORT rows so that a component of another type that happens to share the
         // numeric id is left alone.
         stmt.append("WHERE ComponentTypeCode = 'REPORT'\n");
         stmt.append("AND ComponentId = ").append(UtilString.toSQL(oldComponentId)).append("\n");
         if (logger.isDebugEnabled())
            logger.debug("Slide update SQL: \n" + stmt.toString() + "\n");
         
         // Execute the update statement
         dba.setStmtString(stmt.toString());
         rowcount = dba.doUpdate();

         logger.debug("Method updateSlideComponent() - number rows updated: " + rowcount);

         return rowcount;
      }
      catch (Exception ex)
      {
         logger.error("Errors occured updating SlideComponent: " + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }     
   }

   /**
    * Delete a component from the database. The delete function is a logical
    * delete. We update the status to be deleted but do not actually remove the
    * record.
    * 
    * @param dba
    * @param slideComponentBean
    * @return number of rows updated
    * @throws Exception
    */
   public int deleteSlideComponent(DBAction dba,
      SlideComponentBean slideComponentBean) throws Exception
   {
      StringBuffer stmt = new StringBuffer(1024);

      logger.debug("Entering method deleteSlideComponent()");
      try
      {
         // Update the bean to reflect it has been deleted. This preserves the
         // record but hides it from display.
         slideComponentBean.setStatusCode("DELETED");
         // The end date is the current time taken in GMT, converted to a Timestamp.
         slideComponentBean.setEndDate(new Timestamp ( i4DateTime.getCurrentDate("GMT").getTime() ));
         
         // Only slide components that are still in draft are deleted.
         int rowcount = updateSlideComponent(dba, slideComponentBean, "DRAFT");

         logger.debug("Method deleteSlideComponent() completed successfully");
         // updateSlideComponent has already cleared the change status on success; this call
         // repeats it.
         slideComponentBean.resetEBChangeStat();
         return rowcount;
      }
      catch (Exception ex)
      {
         logger.error("Errors occured deleting from SlideComponent: "
               + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }

   }

   /**
    * Archive the open components of the given slides: set their end date and
    * mark them as archived.
    * 
    * @throws Exception
    */
   public void archiveSlideComponents(DBAction dba, Timestamp endDate, 
         Integer archiveSlideId, List<SlideBean> slideBeanList) throws Exception
   {
      StringBuffer stmt = new StringBuffer(1024);

      logger.debug("Entering method archiveSlideComponents()");
      try
      {
         // If one slide's update throws, the updates already run for earlier slides in the list
         // were issued before the exception, and the logged SQL is that of the failing slide.
         for ( SlideBean slideBean : slideBeanList )
         {
            // Construct the update stmt
            stmt = new StringBuffer(1024);
            stmt.append("UPDATE SlideComponent \n");
            // Every archived component gets the same end date passed in by the caller, not the
            // current time.
            stmt.append("SET EndDate = ").append(UtilString.toSQL(endDate));
            stmt.append(", StatusCode = ").append(UtilString.toSQL("ARCHIVED"));
            stmt.append("\n");
            stmt.append(" WHERE SlideId = ").append(slideBean.getSlideId());
            stmt.append("\n AND StatusCode = 'OPEN'");
            stmt.append("\n");

            if (logger.isDebugEnabled())
               logger.debug("Slide update SQL: \n" + stmt.toString() + "\n");

            // Execute the update statement
            dba.setStmtString(stmt.toString());
            int rowcount = dba.doUpdate();

            logger.debug("Method archiveSlideComponents() - number rows updated"
                  + rowcount);

         }
         return;
      }
      catch (Exception ex)
      {
         logger.error("Errors occured updating SlideComponent: " + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }

   }

   /**
    * delete slide components that are archived.
    * 
    * @param dba
    * @param slideId
    * @throws Exception
    */
   public void deleteArchiveSlideComponents(DBAction dba, Integer slideId) throws Exception
   {
      StringBuffer stmt = new StringBuffer(1024);
      ResultSet rs = null;

      logger.debug("Entering method deleteArchiveSlideComponents()");
      try
      {
         // Construct the DELETE stmt
         stmt.append("DELETE FROM SlideComponent\n");
         stmt.append("WHERE SlideId = ").append(UtilString.toSQL(slideId));
         stmt.append("\nAND StatusCode = 'ARCHIVED'\n");
         if (logger.isDebugEnabled())
            logger.debug("Storyboard SELECT SQL: \n" + stmt.toString() + "\n");

         // Execute the delete statement
         dba.setStmtString(stmt.toString());
         // doUpdate runs the DELETE; the affected row count it returns is not passed back to the
         // caller.
         dba.doUpdate();

         logger.debug("Method deleteArchiveSlideComponents() completed successfully");
      }
      catch (Exception ex)
      {
         logger.error("Errors occured obtaining Storyboard: " + ex.getMessage());
         logger.error("SQL Stmt: \n" + stmt.toString());
         throw ex;
      }
      finally
      {
         dba.closeResultSet(rs);
      }
   }
}
