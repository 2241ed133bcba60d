/*
 * Reads and writes rows of the CachedFilter table by building each SQL statement as text and
 * running it through the caller's DBAction, with every value passed through UtilString.toSQL. Each
 * method hands the finished text to setStmtString and only then calls doSelect, doInsert or
 * doUpdate, because those run calls take no SQL of their own. Select methods map the ten
 * CachedFilter columns, in select-list order, to the CachedFilterBean constructor, then call
 * resetEBChangeStat on each bean once it is filled. Update and delete pick a row by
 * CachedFilterId, ReportId and FilterIndex together. The class keeps no state besides its static
 * logger.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.CachedFilterBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Database Operator for CachedFilterBeans.
 *
 * <br><i>Argument <b>action</b> of type <code>DBAction</code> is assumed
 * to encapsulate a connection to an open database.
 *
 */
public class CachedFilterManager
{
   private static final String	revisionId	= "$Id: CachedFilterManager.java,v 1.2 2012/03/27 02:13:36 builder Exp $";
   /** Class logger.  */
   static Category						logger	= Category.getInstance(CachedFilterManager.class.getName());

   /**
    * Standard constructor.
    */
   public CachedFilterManager()
   {
   }

   /**
    * Select one CachedFilter.
    *
    * @param action <code>DBAction</code>
    * @param bean A <code>CachedFilterBean</code>
    * 
    * @return CachedFilterBean
    *
    * @exception Exception
    */
   public CachedFilterBean selectCachedFilter(DBAction action, CachedFilterBean bean)
      throws Exception
   {
      // The buffer is declared before the try so the catch block can log whatever SQL had been
      // built when a failure occurred.
      StringBuffer sql	   = new StringBuffer(1024);
      // rs starts as null so the finally block can pass it to closeResultSet even when the query
      // never ran.
      ResultSet    rs		   = null;
      // Stays null when no row matches, and null is then what the method returns.
      CachedFilterBean aDTO = null;

      logger.debug("Entering method selectCachedFilter()");

      try
      {
         sql.append("SELECT CachedFilterId, ReportId, FilterIndex, FilterId,\n");
         sql.append("   AccessFilterCode, ParentIndex, CachedFilterTypeCode, SourceId, TextId, CacheTime \n");
         sql.append("FROM CachedFilter\n");
         // CachedFilterId IS NOT NULL gives the WHERE clause a base condition, so each optional
         // filter below can begin with AND whatever mix of bean fields is set. Example: a bean
         // with only ReportId 7 set yields WHERE CachedFilterId IS NOT NULL AND ReportId =
         // followed by the toSQL text for 7. With no field set, every row with an id qualifies,
         // and only the first one read is returned.
         sql.append("WHERE CachedFilterId IS NOT NULL \n");
         // Only non-null bean fields add a condition. FilterId and the other bean values are never
         // used as search keys here.
         if (bean.getCachedFilterId() != null)
         {
            sql.append("   AND CachedFilterId = ");
            sql.append(UtilString.toSQL(bean.getCachedFilterId()));
         }
         // Each condition starts with spaces rather than a newline, which still keeps it apart
         // from the value appended before it.
         if (bean.getReportId() != null)
         {
            sql.append("   AND ReportId = ");
            sql.append(UtilString.toSQL(bean.getReportId()));
         }
         if (bean.getFilterIndex() != null)
         {
            sql.append("   AND FilterIndex = ");
            sql.append(UtilString.toSQL(bean.getFilterIndex()));
         }

         // The check avoids building the long log string when debug logging is off.
         if (logger.isDebugEnabled())
         {
            logger.debug("CachedFilter SELECT SQL: \n" + sql.toString() + "\n");
         }

         // setStmtString must come before doSelect, which runs whatever statement text the
         // DBAction currently holds.
         action.setStmtString(sql.toString());
         rs = action.doSelect();

         // Only the first row is read. No ORDER BY is given, so when several rows match, the
         // database decides which one comes first.
         if (rs.next())
         {
            // Argument order follows the select list. Positions 1 to 4, 6, 8 and 9 are numeric
            // columns read through ResultSetUtil.getInteger, 5 and 7 are strings, and 10 is the
            // cache timestamp. Adding or reordering a column means changing the select list and
            // this call together.
            aDTO = new CachedFilterBean(
               ResultSetUtil.getInteger(rs.getObject(1)),
               ResultSetUtil.getInteger(rs.getObject(2)),
               ResultSetUtil.getInteger(rs.getObject(3)),
               ResultSetUtil.getInteger(rs.getObject(4)),
               rs.getString(5),
               ResultSetUtil.getInteger(rs.getObject(6)),
               rs.getString(7),
               ResultSetUtil.getInteger(rs.getObject(8)),
               ResultSetUtil.getInteger(rs.getObject(9)),
               rs.getTimestamp(10));

            // Called only once the constructor has set every loaded value.
            aDTO.resetEBChangeStat();
         }

         logger.debug("Method selectCachedFilter() completed successfully");

         return aDTO;
      }
      catch (Exception e)
      {
         // The exception is logged with the SQL text, then rethrown unchanged so callers still see
         // the original type and message.
         logger.error("Errors occured obtaining CachedFilterBean: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         // Runs on success and on failure alike. If setStmtString or doSelect threw, rs is still
         // null when it gets here.
         action.closeResultSet(rs);
      }
   }
   
   /**
    * Select one CachedFilter by filterId.
    *
    * @param action <code>DBAction</code>
    * @param reportId <code>Integer</code>
    * @param filterId <code>Integer</code>
    * 
    * @return CachedFilterBean
    *
    * @exception Exception
    */
   public CachedFilterBean selectCachedFilterByFilterId(DBAction action, 
                                                        Integer reportId,
                                                        Integer filterId)
      throws Exception
   {
      StringBuffer sql	   = new StringBuffer(1024);
      ResultSet    rs		   = null;
      CachedFilterBean aDTO = null;

      logger.debug("Entering method selectCachedFilterByFilterId()");

      try
      {
         sql.append("SELECT CachedFilterId, ReportId, FilterIndex, FilterId,\n");
         sql.append("   AccessFilterCode, ParentIndex, CachedFilterTypeCode, SourceId, TextId, CacheTime \n");
         sql.append("FROM CachedFilter\n");
         // Both conditions are always added, unlike the optional ones in selectCachedFilter, so
         // reportId and filterId are passed to toSQL even when null.
         sql.append("WHERE ReportId = ");
         sql.append(UtilString.toSQL(reportId));
         sql.append("\nAND FilterId = ");
         sql.append(UtilString.toSQL(filterId));

         if (logger.isDebugEnabled())
         {
            logger.debug("CachedFilter SELECT SQL: \n" + sql.toString() + "\n");
         }

         action.setStmtString(sql.toString());
         rs = action.doSelect();

         // As in selectCachedFilter, at most one row is mapped. With no match the method returns
         // null.
         if (rs.next())
         {
            aDTO = new CachedFilterBean(
                     ResultSetUtil.getInteger(rs.getObject(1)),
                     ResultSetUtil.getInteger(rs.getObject(2)),
                     ResultSetUtil.getInteger(rs.getObject(3)),
                     ResultSetUtil.getInteger(rs.getObject(4)),
                     rs.getString(5),
                     ResultSetUtil.getInteger(rs.getObject(6)),
                     rs.getString(7),
                     ResultSetUtil.getInteger(rs.getObject(8)),
                     ResultSetUtil.getInteger(rs.getObject(9)),
                     rs.getTimestamp(10));

            aDTO.resetEBChangeStat();
         }

         logger.debug("Method selectCachedFilterByFilterId() completed successfully");

         return aDTO;
      }
      catch (Exception e)
      {
         logger.error("Errors occured obtaining CachedFilterBean: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         action.closeResultSet(rs);
      }
   }

   /**
    * Select all the CachedFilters for cachedFilterId.<br>
    *
    * @param action The DBAction.
    * @param cachedFilterId The id of the cachedFilter to retrieve.
    *
    * @return An <code>ArrayList</code> of <code>CachedFilterBean</code>s.
    *
    * @exception Exception
    */
   public ArrayList<CachedFilterBean> selectCachedFilters(DBAction action, Integer cachedFilterId)
      throws Exception
   {
      // A fresh bean with only the id set means the delegate adds no ReportId or FilterIndex
      // condition, so every row for the id comes back.
      CachedFilterBean aDTO = new CachedFilterBean();

      // Populate the CachedFilterBean.
      aDTO.setCachedFilterId(cachedFilterId);
      
      // Delegating to selectCachedFiltersWithDataType means these beans also carry the converted
      // data type, unlike those from the bean-taking overload of selectCachedFilters.
      return selectCachedFiltersWithDataType(action, aDTO);
   }
   
   /**
    * Select all the CachedFilters for cachedFilter.<br>
    *
    * @param action The DBAction.
    * @param cachedFilter The cached filter to requery on.
    *
    * @return An <code>ArrayList</code> of <code>CachedFilterBean</code>s.
    *
    * @exception Exception
    */
   public ArrayList<CachedFilterBean> selectCachedFiltersWithDataType(DBAction action, 
                                                                      CachedFilterBean cachedFilter)
      throws Exception
   {
     StringBuffer sql	  = new StringBuffer(1024);
     ResultSet    rs		= null;

     logger.debug("Entering method selectCachedFilters()");

     try
     {
        sql.append("SELECT a.CachedFilterId, a.ReportId, a.FilterIndex, a.FilterId,\n");
        sql.append("   a.AccessFilterCode, a.ParentIndex, a.CachedFilterTypeCode, a.SourceId, a.TextId, a.CacheTime, b.converteddatatype\n");
        // Both joins are LEFT OUTER, so every matching CachedFilter row is returned even without a
        // ReportFilter or ReportFieldTemplate match, and its data type column is then null. The
        // c.FilterId <> 0 condition keeps rows whose FilterId is 0 from joining at all, so those
        // rows always get a null data type.
        sql.append("FROM CachedFilter a LEFT OUTER JOIN ReportFilter c ON (a.FilterId = c.FilterId AND c.FilterId <> 0) LEFT OUTER JOIN ReportFieldTemplate b ON (c.fieldtemplateid = b.fieldtemplateid)");
        // Unlike selectCachedFilter, the id condition is always present, so the cached filter id
        // is passed to toSQL even when the bean holds null.
        sql.append("WHERE a.CachedFilterId = ");
        sql.append(UtilString.toSQL(cachedFilter.getCachedFilterId()));
        // ReportId and FilterIndex narrow the rows only when set. They are qualified with the
        // alias a so they name the CachedFilter columns in this joined query.
        if (cachedFilter.getReportId() != null)
        {
           sql.append("   AND a.ReportId = ");
           sql.append(UtilString.toSQL(cachedFilter.getReportId()));
        }
        if (cachedFilter.getFilterIndex() != null)
        {
           sql.append("   AND a.FilterIndex = ");
           sql.append(UtilString.toSQL(cachedFilter.getFilterIndex()));
        }

        if (logger.isDebugEnabled())
        {
           logger.debug("CachedFilter SELECT SQL: \n" + sql.toString() + "\n");
        }

        action.setStmtString(sql.toString());
        rs = action.doSelect();

        // An empty list, not null, is returned when no row matches.
        ArrayList<CachedFilterBean> rval = new ArrayList<CachedFilterBean>();
        CachedFilterBean aDTO = null;

        // Each joined row becomes its own bean. If the joins match several template rows for one
        // filter, that cached filter appears once per match.
        while(rs.next())
        {
           aDTO = new CachedFilterBean(
                  ResultSetUtil.getInteger(rs.getObject(1)),
                  ResultSetUtil.getInteger(rs.getObject(2)),
                  ResultSetUtil.getInteger(rs.getObject(3)),
                  ResultSetUtil.getInteger(rs.getObject(4)),
                  rs.getString(5),
                  ResultSetUtil.getInteger(rs.getObject(6)),
                  rs.getString(7),
                  ResultSetUtil.getInteger(rs.getObject(8)),
                  ResultSetUtil.getInteger(rs.getObject(9)),
                  rs.getTimestamp(10));
           
           // Column 11 is the converted data type from the joined template. It is set after the
           // constructor because the constructor has no parameter for it.
           aDTO.setDataType(rs.getString(11));

           // resetEBChangeStat comes after setDataType, so the data type is already in the bean
           // when the change status is reset.
           aDTO.resetEBChangeStat();

           rval.add(aDTO);
        }

        logger.debug("Method selectCachedFilters() completed successfully");
        logger.debug(rval.size() + " rows returned");

        // The list is returned inside the try, so the finally block closes the result set only
        // after every row has been read.
        return rval;
     }
     catch(Exception e)
     {
        logger.error("Errors occured obtaining CachedFilterBeans: " + e.getMessage());
        logger.error("SQL Stmt: \n" + sql.toString());
        throw e;
     }
     finally
     {
        action.closeResultSet(rs);
     }
   }

   /**
    * Select all the CachedFilters for cachedFilter.<br>
    *
    * @param action The DBAction.
    * @param cachedFilter The cached filter to requery on.
    *
    * @return An <code>ArrayList</code> of <code>CachedFilterBean</code>s.
    *
    * @exception Exception
    */
   public ArrayList<CachedFilterBean> selectCachedFilters(DBAction action, CachedFilterBean cachedFilter)
      throws Exception
   {
     StringBuffer sql	  = new StringBuffer(1024);
     ResultSet    rs		= null;

     logger.debug("Entering method selectCachedFilters()");

     try
     {
        // This overload reads the same ten columns with no joins, so the beans it returns have no
        // data type set.
        sql.append("SELECT CachedFilterId, ReportId, FilterIndex, FilterId,\n");
        sql.append("   AccessFilterCode, ParentIndex, CachedFilterTypeCode, SourceId, TextId, CacheTime \n");
        sql.append("FROM CachedFilter\n");
        // The id condition is always present here. Only ReportId and FilterIndex are optional.
        sql.append("WHERE CachedFilterId = ");
        sql.append(UtilString.toSQL(cachedFilter.getCachedFilterId()));
        if (cachedFilter.getReportId() != null)
        {
           sql.append("   AND ReportId = ");
           sql.append(UtilString.toSQL(cachedFilter.getReportId()));
        }
        if (cachedFilter.getFilterIndex() != null)
        {
           sql.append("   AND FilterIndex = ");
           sql.append(UtilString.toSQL(cachedFilter.getFilterIndex()));
        }

        if (logger.isDebugEnabled())
        {
           logger.debug("CachedFilter SELECT SQL: \n" + sql.toString() + "\n");
        }

        // The statement must be stored on the DBAction before doSelect runs it.
        action.setStmtString(sql.toString());
        rs = action.doSelect();

        ArrayList<CachedFilterBean> rval = new ArrayList<CachedFilterBean>();
        CachedFilterBean aDTO = null;

        // Rows are added in the order the database returns them, since the query has no ORDER BY.
        while(rs.next())
        {
           aDTO = new CachedFilterBean(
                  ResultSetUtil.getInteger(rs.getObject(1)),
                  ResultSetUtil.getInteger(rs.getObject(2)),
                  ResultSetUtil.getInteger(rs.getObject(3)),
                  ResultSetUtil.getInteger(rs.getObject(4)),
                  rs.getString(5),
                  ResultSetUtil.getInteger(rs.getObject(6)),
                  rs.getString(7),
                  ResultSetUtil.getInteger(rs.getObject(8)),
                  ResultSetUtil.getInteger(rs.getObject(9)),
                  rs.getTimestamp(10));

           aDTO.resetEBChangeStat();

           rval.add(aDTO);
        }

        logger.debug("Method selectCachedFilters() completed successfully");
        logger.debug(rval.size() + " rows returned");

        return rval;
     }
     catch(Exception e)
     {
        logger.error("Errors occured obtaining CachedFilterBeans: " + e.getMessage());
        logger.error("SQL Stmt: \n" + sql.toString());
        throw e;
     }
     finally
     {
        action.closeResultSet(rs);
     }
   }

   /**
    * Select all the CachedFilters for a report.<br>
    *
    * @param action The DBAction.
    * @param reportId The report to requery on.
    *
    * @return An <code>ArrayList</code> of <code>CachedFilterBean</code>s.
    *
    * @exception Exception
    */
   public ArrayList<CachedFilterBean> selectCachedFiltersForReport(DBAction action, Integer reportId)
      throws Exception
   {
      StringBuffer sql	  = new StringBuffer(1024);
      ResultSet    rs		= null;

      logger.debug("Entering method selectCachedFiltersForReport()");

      try
      {
         sql.append("SELECT CachedFilterId, ReportId, FilterIndex, FilterId,\n");
         sql.append("   AccessFilterCode, ParentIndex, CachedFilterTypeCode, SourceId, TextId, CacheTime \n");
         sql.append("FROM CachedFilter\n");
         // Only ReportId restricts the query, so every cached filter row of the report is
         // returned, across all cached filter ids.
         sql.append("WHERE ReportId = ");
         sql.append(UtilString.toSQL(reportId));

         if (logger.isDebugEnabled())
         {
            logger.debug("CachedFilter SELECT SQL: \n" + sql.toString() + "\n");
         }

         action.setStmtString(sql.toString());
         rs = action.doSelect();

         ArrayList<CachedFilterBean> rval = new ArrayList<CachedFilterBean>();
         CachedFilterBean aDTO = null;

         while(rs.next())
         {
            aDTO = new CachedFilterBean(
                     ResultSetUtil.getInteger(rs.getObject(1)),
                     ResultSetUtil.getInteger(rs.getObject(2)),
                     ResultSetUtil.getInteger(rs.getObject(3)),
                     ResultSetUtil.getInteger(rs.getObject(4)),
                     rs.getString(5),
                     ResultSetUtil.getInteger(rs.getObject(6)),
                     rs.getString(7),
                     ResultSetUtil.getInteger(rs.getObject(8)),
                     ResultSetUtil.getInteger(rs.getObject(9)),
                     rs.getTimestamp(10));

            aDTO.resetEBChangeStat();

            rval.add(aDTO);
         }

         logger.debug("Method selectCachedFiltersForReport() completed successfully");
         logger.debug(rval.size() + " rows returned");

         return rval;
      }
      catch(Exception e)
      {
         logger.error("Errors occured obtaining CachedFilterBeans: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         action.closeResultSet(rs);
      }
   }

   /**
    * Select all the unique cached filter ids for a report.
    *
    * @param action The DBAction.
    * @param reportId The report to requery on.
    *
    * @return An <code>ArrayList</code> of <code>Integer</code>s.
    *
    * @exception Exception
    */
   public ArrayList<Integer> selectCachedFilterIdsForReport(DBAction action, Integer reportId)
      throws Exception
   {
      StringBuffer sql	  = new StringBuffer(1024);
      ResultSet    rs		= null;

      logger.debug("Entering method selectCachedFilterIdsForReport()");

      try
      {
         // DISTINCT collapses rows that share an id. Example: rows (5, report 7, index 0), (5,
         // report 7, index 1) and (6, report 7, index 0) give the list [5, 6], in whatever order
         // the database returns them.
         sql.append("SELECT DISTINCT CachedFilterId\n");
         sql.append("FROM CachedFilter\n");
         sql.append("WHERE ReportId = ");
         sql.append(UtilString.toSQL(reportId));

         if (logger.isDebugEnabled())
         {
            logger.debug("CachedFilter SELECT SQL: \n" + sql.toString() + "\n");
         }

         // Same order as the other selects: statement text first, then doSelect.
         action.setStmtString(sql.toString());
         rs = action.doSelect();

         ArrayList<Integer> rval = new ArrayList<Integer>();

         while(rs.next()){
            // ResultSetUtil.getInteger turns the raw column object into the Integer stored in the
            // list.
            rval.add(ResultSetUtil.getInteger(rs.getObject(1)));
         }

         logger.debug("Method selectCachedFilterIdsForReport() completed successfully");
         logger.debug(rval.size() + " rows returned");

         return rval;
      }
      catch(Exception e)
      {
         logger.error("Errors occured obtaining CachedFilterBeans: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         action.closeResultSet(rs);
      }
   }

   /**
    * Insert a CachedFilterBean into the database.
    *
    * @param action The DBAction.
    * @param aDTO The CachedFilterBean to insert.
    *
    * @exception Exception
    */
   public void insertCachedFilter(DBAction action, CachedFilterBean aDTO)
      throws Exception
   {
      StringBuffer sql	= new StringBuffer(1024);

      logger.debug("Entering method insertCachedFilter()");

      try
      {
         sql.append("INSERT INTO CachedFilter (");
         sql.append("   CachedFilterId, ReportId, FilterIndex, FilterId,\n");
         sql.append("   AccessFilterCode, ParentIndex, CachedFilterTypeCode, SourceId, TextId, CacheTime  ) VALUES (\n");
         
         // Values are appended in the same order as the column list above. A column added to one
         // must be added to the other at the same position.
         sql.append(UtilString.toSQL(aDTO.getCachedFilterId()));
         sql.append(",");
         sql.append(UtilString.toSQL(aDTO.getReportId()));
         sql.append(",");
         sql.append(UtilString.toSQL(aDTO.getFilterIndex()));
         sql.append(",");
         sql.append(UtilString.toSQL(aDTO.getFilterId()));
         sql.append(",");
         sql.append(UtilString.toSQL(aDTO.getAccessFilterCode()));
         sql.append(",");
         sql.append(UtilString.toSQL(aDTO.getParentIndex()));
         sql.append(",");
         sql.append(UtilString.toSQL(aDTO.getCachedFilterTypeCode()));
         sql.append(",");
         sql.append(UtilString.toSQL(aDTO.getSourceId()));
         sql.append(",");
         sql.append(UtilString.toSQL(aDTO.getTextId()));
         sql.append(",");
         // The closing parenthesis ends the VALUES list that was opened at the end of the column
         // list.
         sql.append(UtilString.toSQL(aDTO.getCacheTime()));
         sql.append(")");

         if (logger.isDebugEnabled())
         {
            logger.debug("CachedFilter INSERT SQL: \n" + sql.toString() + "\n");
         }

         action.setStmtString(sql.toString());
         // No result set is opened, so unlike the select methods there is no finally block to
         // close one.
         action.doInsert();

         logger.debug("Method insertCachedFilter() completed successfully");
      }
      catch (Exception e)
      {
         logger.error("Errors occured inserting into CachedFilter: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
   }

   /**
    * Update a CachedFilterBean in the database
    *
    * @param action The DBAction.
    * @param bean The CachedFilterBean to update.
    *
    * @return The number of affected rows.
    *
    * @exception Exception
    */
   public int updateCachedFilter(DBAction action, CachedFilterBean bean)
      throws Exception
   {
      StringBuffer sql	= new StringBuffer(1024);

      logger.debug("Entering method updateCachedFilter()");

      try
      {
         sql.append("UPDATE CachedFilter \n");
         // Only the seven non-key columns are set. CachedFilterId, ReportId and FilterIndex stay
         // as they are and serve as the row key in the WHERE clause below.
         sql.append("SET FilterId = ");
         sql.append(UtilString.toSQL(bean.getFilterId()));
         sql.append(", AccessFilterCode = ");
         sql.append(UtilString.toSQL(bean.getAccessFilterCode()));
         sql.append(", ParentIndex = ");
         sql.append(UtilString.toSQL(bean.getParentIndex()));
         sql.append(", CachedFilterTypeCode = ");
         sql.append(UtilString.toSQL(bean.getCachedFilterTypeCode()));
         sql.append(", SourceId = ");
         sql.append(UtilString.toSQL(bean.getSourceId()));
         sql.append(", TextId = ");
         sql.append(UtilString.toSQL(bean.getTextId()));
         sql.append(", CacheTime = ");
         sql.append(UtilString.toSQL(bean.getCacheTime()));
         sql.append("\n");
         sql.append("WHERE CachedFilterId = ");
         // All three key values are always applied. The bean must hold the key of an existing row,
         // or nothing is updated.
         sql.append(UtilString.toSQL(bean.getCachedFilterId()));
         sql.append("   AND ReportId = ");
         sql.append(UtilString.toSQL(bean.getReportId()));
         sql.append("   AND FilterIndex = ");
         sql.append(UtilString.toSQL(bean.getFilterIndex()));

         if (logger.isDebugEnabled())
         {
            logger.debug("CachedFilter UPDATE SQL: \n" + sql.toString() + "\n");
         }

         action.setStmtString(sql.toString());
         // The count is whatever doUpdate reports. 0 means no row had the bean's key combination.
         int rval = action.doUpdate();

         logger.debug("Method updateCachedFilter() completed successfully");
         logger.debug(rval + " rows updated");

         return rval;
      }
      catch (Exception e)
      {
         logger.error("Errors occured updating CachedFilter: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
   }

     /**
    * Delete a CachedFilter from the database.
    *
    * @param action The DBAction.
    * @param aDTO The CachedFilterBean to delete.
    *
    * @return The number of affected rows in the database.
    *
    * @exception Exception
    */
   public int deleteCachedFilter(DBAction action, CachedFilterBean aDTO)
      throws Exception
   {
      StringBuffer sql	= new StringBuffer(1024);

      logger.debug("Entering method deleteCachedFilter()");

      try
      {
         // The same three-part key as updateCachedFilter selects the rows to remove. Other bean
         // values play no part.
         sql.append("DELETE FROM CachedFilter\n");
         sql.append("WHERE CachedFilterId = ");
         sql.append(UtilString.toSQL(aDTO.getCachedFilterId()));
         sql.append("   AND ReportId = ");
         sql.append(UtilString.toSQL(aDTO.getReportId()));
         sql.append("   AND FilterIndex = ");
         sql.append(UtilString.toSQL(aDTO.getFilterIndex()));

         if (logger.isDebugEnabled())
         {
            logger.debug("CachedFilter DELETE SQL: \n" + sql.toString() + "\n");
         }

         action.setStmtString(sql.toString());
         // A delete also runs through doUpdate, and its return is logged and returned as the
         // number of rows removed.
         int rval = action.doUpdate();

         logger.debug("Method deleteCachedFilter() completed successfully");
         logger.debug(rval + " rows deleted");

         return rval;
      }
      catch (Exception e)
      {
         logger.error("Errors occured deleting from CachedFilter: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
   }

   /**
    * Delete all the CachedFilters having cachedFilterId from the database.
    *
    * @param action The DBAction.
    * @param cachedFilterId The id of the CachedFilters to delete.
    *
    * @return The number of affected rows in the database.
    *
    * @exception Exception
    */
   public int deleteCachedFilters(DBAction action, Integer cachedFilterId)
      throws Exception
   {
      StringBuffer sql	= new StringBuffer(1024);

      logger.debug("Entering method deleteCachedFilters()");

      try
      {
         // Only the id restricts the delete, so every row with this id is removed, whatever its
         // ReportId or FilterIndex.
         sql.append("DELETE FROM CachedFilter\n");
         sql.append("WHERE CachedFilterId = ");
         sql.append(UtilString.toSQL(cachedFilterId));

         if (logger.isDebugEnabled())
         {
            logger.debug("CachedFilter DELETE SQL: \n" + sql.toString() + "\n");
         }

         action.setStmtString(sql.toString());
         int rval = action.doUpdate();

         logger.debug("Method deleteCachedFilters() completed successfully");
         logger.debug(rval + " rows deleted");

         // Returns the number of rows removed, which is 0 when no row had the id.
         return rval;
      }
      catch (Exception e)
      {
         logger.error("Errors occured deleting from CachedFilter: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
   }



}
