/*
 * Reads and writes rows of the ReportBroadcast table, joining ReportBroadcastRecipient and
 * TaskSchedule where needed, through a DBAction the caller passes into each method. Every database
 * method builds its SQL as literal text in a StringBuffer, with each value rendered by
 * UtilString.toSQL, then hands the text to the DBAction with setStmtString and runs doSelect,
 * doInsert or doUpdate. Select methods map the 30 selected columns by position into the
 * ReportBroadcastBean constructor, call resetEBChangeStat on each bean, and return a single bean
 * or null, a list, a map or a count. Several queries keep only rows whose EndDate is on or after
 * the current GMT date. On failure each database method logs the exception message and the SQL
 * text, masking the password value for insert and update, then rethrows; result sets are closed in
 * finally blocks.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds no instance state, and no reference to a DBAction outlives a call, so the connection and
 * its statement belong to the caller for the duration of each method.
 */
public class ReportBroadcastManager
{
   /**
    * One logger for the class; debug output traces method entry, the full SQL text and row counts,
    * and error output records the failing SQL before the exception is rethrown.
    */
   private static final Logger logger = Logger.getLogger(ReportBroadcastManager.class.getName());
   
   /**
    * Nothing to initialize, because every method works only from its arguments.
    */
   public ReportBroadcastManager()
   {
   }
   
   /**
    * Select a ReportBroadcast
    */
   public ReportBroadcastBean selectReportBroadcast(DBAction dbAction, Integer broadcastId) throws Exception
   {
      // Builds one SELECT keyed on BroadcastId and returns the bean for the first row, or null
      // when no row matches. The buffer starts at 1024 characters, which covers the column list
      // without regrowth.
      StringBuffer sql = new StringBuffer(1024);
      ReportBroadcastBean bean = null;
      ResultSet rs = null;
      logger.debug("Entering method selectReportBroadcast()");   
      try
      {
         sql.append("SELECT BroadcastId, ReportId, BroadcastTypeCode, BroadcastCode,\n");
         sql.append("   ServerAddress, ServerDirectory, UserName, Password, FileName,\n");
         sql.append("   SubjectLine, BodyText, DeliverySQL, IpLastModifier, LastModifiedGMTDateTime,\n");
         sql.append("   LastModifiedDate, LastModifiedTime, IpStatusNotify, StatusNotificationCode,\n");
         sql.append("   RecipientFieldId, RecipientSourceCode, DeliveryRuleTypeCode, FilterCode,\n");
         sql.append("   FilterSourceCode, DataFilterId, StartDate, EndDate, RequestTypeCode,\n");
         sql.append("   StartTimestamp, DateFieldId, PriorityCode\n");
         sql.append("FROM ReportBroadcast\n");
         // The statement is sent as one literal string, so the id goes into the text through
         // UtilString.toSQL instead of being bound as a parameter.
         sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(broadcastId));
         logger.debug("ReportBroadcast SELECT SQL: \n" + sql.toString() + "\n");
         // doSelect takes no arguments and runs the statement set here, so this call has to come
         // before it.
         dbAction.setStmtString(sql.toString());
         rs = dbAction.doSelect();
         
         // Uses if rather than while, so at most one bean is built even if more than one row came
         // back.
         if (rs.next())
         {
            // Java evaluates constructor arguments left to right, so each ++cnt reads the next
            // column: the first argument reads column 1 (BroadcastId) and the thirtieth reads
            // column 30 (PriorityCode). The SELECT column order must therefore match the
            // constructor's parameter order; adding or moving a column in one without the other
            // shifts every later value.
            int cnt = 0;
            // Column types as read: 13 IpLastModifier as Integer, 14 LastModifiedGMTDateTime as
            // BigDecimal, 15 LastModifiedDate as Date, 16 LastModifiedTime as Integer, 28
            // StartTimestamp as Timestamp. Integer columns go through getObject, which keeps SQL
            // NULL as a null object for ResultSetUtil to convert, where JDBC getInt would turn
            // NULL into 0.
            bean = new ReportBroadcastBean((ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getBigDecimal(rs.getObject(++cnt))), (rs.getDate(++cnt)), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getDate(++cnt)), 
                  (rs.getDate(++cnt)), 
                  (rs.getString(++cnt)), 
                  (rs.getTimestamp(++cnt)),
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))),
                  (rs.getString(++cnt)) );
            // resetEBChangeStat is called on every bean built from a row before it is handed back.
            bean.resetEBChangeStat();
         }      
         logger.debug("Method selectReportBroadcast() completed successfully");
         // bean is still null here when the query matched no row, so callers must check for null.
         return bean;
      }
      catch (Exception e)
      {
         // The same exception is rethrown after logging; sql may hold only part of the statement
         // if the failure came while it was being built.
         logger.error("Errors occured obtaining ReportBroadcastBean: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         // Runs on success and on failure; rs is still null here if the failure came before
         // doSelect returned.
         dbAction.closeResultSet(rs);
      }      
   }

   
   /**
    * Select all active subscribe requests for a report.
    */
   public Map<Integer,ReportBroadcastBean> selectReportBroadcastSubscriptions(DBAction dbAction, Integer reportId)
      throws Exception
   {
      // Collects SUBSCRIBE broadcasts of one report that have not ended and that have a PERSON
      // recipient row, keyed by that recipient's id. Each joined row yields its own bean, so a
      // broadcast with three PERSON recipients produces three beans with the same broadcast
      // values.
      StringBuffer sql = new StringBuffer(1024);
      ReportBroadcastBean bean = null;
      Map<Integer,ReportBroadcastBean> beans = null;
      ResultSet rs = null;
      logger.debug("Entering method selectReportBroadcastSubscriptions()");   
      // Computed before the try, so a failure here propagates without the SQL error logging below.
      Date curDate = i4DateTime.getCurrentDate("GMT");
      try
      {
         sql.append("SELECT a.BroadcastId, a.ReportId, a.BroadcastTypeCode, a.BroadcastCode,\n");
         sql.append("   a.ServerAddress, a.ServerDirectory, a.UserName, a.Password, a.FileName,\n");
         sql.append("   a.SubjectLine, a.BodyText, a.DeliverySQL, a.IpLastModifier, a.LastModifiedGMTDateTime,\n");
         sql.append("   a.LastModifiedDate, a.LastModifiedTime, a.IpStatusNotify, a.StatusNotificationCode,\n");
         sql.append("   a.RecipientFieldId, a.RecipientSourceCode, a.DeliveryRuleTypeCode, a.FilterCode,\n");
         sql.append("   a.FilterSourceCode, a.DataFilterId, a.StartDate, a.EndDate, a.RequestTypeCode,\n");
         sql.append("   a.StartTimestamp, a.DateFieldId, a.PriorityCode, b.RecipientId\n");
         // An implicit join through the WHERE clause: a broadcast with no ReportBroadcastRecipient
         // row drops out of the result entirely.
         sql.append("FROM ReportBroadcast a, ReportBroadcastRecipient b\n");
         sql.append("WHERE a.ReportId = ").append(UtilString.toSQL(reportId)).append("\n");
         sql.append("AND a.RequestTypeCode = 'SUBSCRIBE'\n");
         sql.append("AND a.BroadcastId = b.BroadcastId\n");
         // Filter out subscriptions with a past end date
         sql.append("AND a.EndDate >= ").append(UtilString.toSQL(curDate)).append("\n");
         // Only PERSON recipients
         sql.append("AND b.RecipientTypeCode = 'PERSON'\n");
         logger.debug("ReportBroadcast SELECT SQL: \n" + sql.toString() + "\n");
         dbAction.setStmtString(sql.toString());
         rs = dbAction.doSelect();
         
         // Created only after the query succeeded; an empty map comes back when no row matches,
         // and null is never returned on a normal exit.
         beans = new HashMap<Integer,ReportBroadcastBean>();
         while (rs.next())
         {
            int cnt = 0;
            bean = new ReportBroadcastBean((ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getBigDecimal(rs.getObject(++cnt))), (rs.getDate(++cnt)), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getDate(++cnt)), 
                  (rs.getDate(++cnt)), 
                  (rs.getString(++cnt)), 
                  (rs.getTimestamp(++cnt)),
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))),
                  (rs.getString(++cnt)) );
            bean.resetEBChangeStat();
            // After the constructor cnt is 30, so ++cnt reads column 31, b.RecipientId. put
            // replaces any earlier entry with the same key, and the query has no ORDER BY: rows
            // (broadcast 7, recipient 42) then (broadcast 9, recipient 42) leave only 42 to the
            // bean for broadcast 9.
            beans.put(ResultSetUtil.getInteger(rs.getObject(++cnt)), bean);
         }      
         logger.debug("Method selectReportBroadcastSubscriptions() completed successfully");
         return beans;
      }
      catch (Exception e)
      {
         logger.error("Errors occured obtaining ReportBroadcastBean: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         dbAction.closeResultSet(rs);
      }      
   }

   
   /**
    * Select a ReportBroadcast subscription
    */
   public ReportBroadcastBean selectReportBroadcastSubscription(DBAction dbAction, Integer reportId, 
      Integer recipientId) throws Exception
   {
      // Same filters as the map version plus one recipient id, returning the first matching bean
      // or null. When the recipient has several active subscriptions to the report, which one is
      // returned follows the database's row order, since no ORDER BY is given.
      StringBuffer sql = new StringBuffer(1024);
      ReportBroadcastBean bean = null;
      ResultSet rs = null;
      logger.debug("Entering method selectReportBroadcastSubscription()");   
      Date curDate = i4DateTime.getCurrentDate("GMT");
      try
      {
         sql.append("SELECT a.BroadcastId, a.ReportId, a.BroadcastTypeCode, a.BroadcastCode,\n");
         sql.append("   a.ServerAddress, a.ServerDirectory, a.UserName, a.Password, a.FileName,\n");
         sql.append("   a.SubjectLine, a.BodyText, a.DeliverySQL, a.IpLastModifier, a.LastModifiedGMTDateTime,\n");
         sql.append("   a.LastModifiedDate, a.LastModifiedTime, a.IpStatusNotify, a.StatusNotificationCode,\n");
         sql.append("   a.RecipientFieldId, a.RecipientSourceCode, a.DeliveryRuleTypeCode, a.FilterCode,\n");
         sql.append("   a.FilterSourceCode, a.DataFilterId, a.StartDate, a.EndDate, a.RequestTypeCode,\n");
         sql.append("   a.StartTimestamp, a.DateFieldId, a.PriorityCode, b.RecipientId\n");
         sql.append("FROM ReportBroadcast a, ReportBroadcastRecipient b\n");
         sql.append("WHERE a.ReportId = ").append(UtilString.toSQL(reportId)).append("\n");
         sql.append("AND a.RequestTypeCode = 'SUBSCRIBE'\n");
         sql.append("AND a.BroadcastId = b.BroadcastId\n");
         // Filter out subscriptions with a past end date
         sql.append("AND a.EndDate >= ").append(UtilString.toSQL(curDate)).append("\n");
         // Only PERSON recipients
         sql.append("AND b.RecipientTypeCode = 'PERSON'\n");
         // The recipient condition is the last clause, so no trailing newline is added after it.
         sql.append("AND b.RecipientId = ").append(UtilString.toSQL(recipientId));
         logger.debug("ReportBroadcast SELECT SQL: \n" + sql.toString() + "\n");
         dbAction.setStmtString(sql.toString());
         rs = dbAction.doSelect();
         
         // Only the first row is turned into a bean; column 31 is not read, because the recipient
         // id is already known from the argument.
         if (rs.next())
         {
            int cnt = 0;
            bean = new ReportBroadcastBean((ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getBigDecimal(rs.getObject(++cnt))), (rs.getDate(++cnt)), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getDate(++cnt)), 
                  (rs.getDate(++cnt)), 
                  (rs.getString(++cnt)), 
                  (rs.getTimestamp(++cnt)),
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))),
                  (rs.getString(++cnt)) );
            bean.resetEBChangeStat();
         }      
         logger.debug("Method selectReportBroadcastSubscription() completed successfully");
         // Null here means the recipient has no active PERSON subscription to the report.
         return bean;
      }
      catch (Exception e)
      {
         logger.error("Errors occured obtaining ReportBroadcastBean: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         dbAction.closeResultSet(rs);
      }      
   }

   
   /**
    * Select all active subscribe requests for a user.
    */
   public ArrayList<ReportBroadcastBean> selectUserSubscriptions(DBAction dbAction, Integer recipientId)
      throws Exception
   {
      // Lists active subscriptions for one recipient across all reports, in database row order.
      // There is no ReportId condition, and each joined row gives its own bean.
      StringBuffer sql = new StringBuffer(1024);
      ReportBroadcastBean bean = null;
      ArrayList<ReportBroadcastBean> beans = null;
      ResultSet rs = null;
      logger.debug("Entering method selectUserSubscriptions()");   
      Date curDate = i4DateTime.getCurrentDate("GMT");
      try
      {
         sql.append("SELECT a.BroadcastId, a.ReportId, a.BroadcastTypeCode, a.BroadcastCode,\n");
         sql.append("   a.ServerAddress, a.ServerDirectory, a.UserName, a.Password, a.FileName,\n");
         sql.append("   a.SubjectLine, a.BodyText, a.DeliverySQL, a.IpLastModifier, a.LastModifiedGMTDateTime,\n");
         sql.append("   a.LastModifiedDate, a.LastModifiedTime, a.IpStatusNotify, a.StatusNotificationCode,\n");
         sql.append("   a.RecipientFieldId, a.RecipientSourceCode, a.DeliveryRuleTypeCode, a.FilterCode,\n");
         sql.append("   a.FilterSourceCode, a.DataFilterId, a.StartDate, a.EndDate, a.RequestTypeCode,\n");
         sql.append("   a.StartTimestamp, a.DateFieldId, a.PriorityCode\n");
         sql.append("FROM ReportBroadcast a, ReportBroadcastRecipient b\n");
         // The leading newline only adds a blank line to the logged text; RequestTypeCode is the
         // first condition because no report filter applies.
         sql.append("\nWHERE a.RequestTypeCode = 'SUBSCRIBE'\n");
         sql.append("AND a.BroadcastId = b.BroadcastId\n");
         // Filter out subscriptions with a past end date
         sql.append("AND a.EndDate >= ").append(UtilString.toSQL(curDate)).append("\n");
         // Only PERSON recipients
         sql.append("AND b.RecipientTypeCode = 'PERSON'\n");
         sql.append("AND b.RecipientId = ").append(UtilString.toSQL(recipientId));
         logger.debug("ReportBroadcast SELECT SQL: \n" + sql.toString() + "\n");
         dbAction.setStmtString(sql.toString());
         rs = dbAction.doSelect();
         
         // An empty list is returned when the recipient has no active subscriptions; the list is
         // never null on a normal exit.
         beans = new ArrayList<ReportBroadcastBean>();
         while (rs.next())
         {
            int cnt = 0;
            bean = new ReportBroadcastBean((ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getBigDecimal(rs.getObject(++cnt))), (rs.getDate(++cnt)), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getDate(++cnt)), 
                  (rs.getDate(++cnt)), 
                  (rs.getString(++cnt)), 
                  (rs.getTimestamp(++cnt)),
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))),
                  (rs.getString(++cnt)) );
            bean.resetEBChangeStat();
            beans.add(bean);
         }      
         logger.debug("Method selectUserSubscriptions() completed successfully");
         // Logs the number of beans built, which equals the number of joined rows read.
         logger.debug(beans.size() + " records returned");
         return beans;
      }
      catch (Exception e)
      {
         logger.error("Errors occured obtaining ReportBroadcastBean: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         dbAction.closeResultSet(rs);
      }      
   }

   /**
    * Select ReportBroadcasts
    */
   public ArrayList<ReportBroadcastBean> selectReportBroadcasts(DBAction dbAction, ReportHeaderBean beanReportHeader) throws Exception
   {
      // Returns every broadcast of the header's report, with no RequestTypeCode or EndDate filter,
      // so ended broadcasts and all request types are included. Only getReportId is read from the
      // header, and a null header throws NullPointerException when the WHERE clause is built.
      StringBuffer sql = new StringBuffer(1024);
      ReportBroadcastBean bean = null;
      ArrayList<ReportBroadcastBean> beans = null;
      ResultSet rs = null;
      logger.debug("Entering method selectReportBroadcasts()");   
      try
      {
         sql.append("SELECT BroadcastId, ReportId, BroadcastTypeCode, BroadcastCode,\n");
         sql.append("   ServerAddress, ServerDirectory, UserName, Password, FileName,\n");
         sql.append("   SubjectLine, BodyText, DeliverySQL, IpLastModifier, LastModifiedGMTDateTime,\n");
         sql.append("   LastModifiedDate, LastModifiedTime, IpStatusNotify, StatusNotificationCode,\n");
         sql.append("   RecipientFieldId, RecipientSourceCode, DeliveryRuleTypeCode, FilterCode,\n");
         sql.append("   FilterSourceCode, DataFilterId, StartDate, EndDate, RequestTypeCode,\n");
         sql.append("   StartTimestamp, DateFieldId, PriorityCode\n");
         sql.append("FROM ReportBroadcast\n");
         sql.append("WHERE ReportId = ").append(UtilString.toSQL(beanReportHeader.getReportId()));
         // The guard skips building the large log string when debug output is off.
         if (logger.isDebugEnabled())
         {
            logger.debug("ReportBroadcast SELECT SQL: \n" + sql.toString() + "\n");
         }
         dbAction.setStmtString(sql.toString());
         rs = dbAction.doSelect();
         
         // Empty list when the report has no broadcasts.
         beans = new ArrayList<ReportBroadcastBean>();
         while (rs.next())
         {
            int cnt = 0;
            bean = new ReportBroadcastBean((ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getBigDecimal(rs.getObject(++cnt))), (rs.getDate(++cnt)), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getDate(++cnt)), 
                  (rs.getDate(++cnt)), 
                  (rs.getString(++cnt)), 
                  (rs.getTimestamp(++cnt)),
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))),
                  (rs.getString(++cnt)) );
            bean.resetEBChangeStat();
            beans.add(bean);
         }
         logger.debug("Method selectReportBroadcasts() completed successfully");  
         logger.debug(beans.size() + " rows returned"); 
         return beans;
      }
      catch (Exception e)
      {
         logger.error("Errors occured obtaining ReportBroadcastBeans: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         dbAction.closeResultSet(rs);
      }      
   }

   /**
    * Select ReportBroadcasts
    */
   public ArrayList<ReportBroadcastBean> selectReportBroadcasts(DBAction dbAction, ReportBroadcastBean ebean) throws Exception
   {
      // Looks up rows by the BroadcastId of the bean passed in and returns them as a list of new
      // beans; the argument bean is only read for its id and is neither changed nor included in
      // the result.
      StringBuffer sql = new StringBuffer(1024);
      ReportBroadcastBean bean = null;
      ArrayList<ReportBroadcastBean> beans = null;
      ResultSet rs = null;
      logger.debug("Entering method selectReportBroadcasts()");   
      try
      {
         sql.append("SELECT BroadcastId, ReportId, BroadcastTypeCode, BroadcastCode,\n");
         sql.append("   ServerAddress, ServerDirectory, UserName, Password, FileName,\n");
         sql.append("   SubjectLine, BodyText, DeliverySQL, IpLastModifier, LastModifiedGMTDateTime,\n");
         sql.append("   LastModifiedDate, LastModifiedTime, IpStatusNotify, StatusNotificationCode,\n");
         sql.append("   RecipientFieldId, RecipientSourceCode, DeliveryRuleTypeCode, FilterCode,\n");
         sql.append("   FilterSourceCode, DataFilterId, StartDate, EndDate, RequestTypeCode,\n");
         sql.append("   StartTimestamp, DateFieldId, PriorityCode\n");
         sql.append("FROM ReportBroadcast\n");
         sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(ebean.getBroadcastId()));
         // Same debug guard as the other overload: the log string is built only when debug is
         // enabled.
         if (logger.isDebugEnabled())
         {
            logger.debug("ReportBroadcast SELECT SQL: \n" + sql.toString() + "\n");
         }
         dbAction.setStmtString(sql.toString());
         rs = dbAction.doSelect();
         
         beans = new ArrayList<ReportBroadcastBean>();
         // A loop rather than a single read, so every row matching the id is returned, and an
         // empty list means none did.
         while (rs.next())
         {
            int cnt = 0;
            bean = new ReportBroadcastBean((ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getBigDecimal(rs.getObject(++cnt))), (rs.getDate(++cnt)), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getDate(++cnt)), 
                  (rs.getDate(++cnt)), 
                  (rs.getString(++cnt)), 
                  (rs.getTimestamp(++cnt)),
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))),
                  (rs.getString(++cnt)) );
            bean.resetEBChangeStat();
            beans.add(bean);
         }
         logger.debug("Method selectReportBroadcasts() completed successfully");  
         logger.debug(beans.size() + " rows returned"); 
         return beans;
      }
      catch (Exception e)
      {
         logger.error("Errors occured obtaining ReportBroadcastBeans: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         dbAction.closeResultSet(rs);
      }      
   }

   /**
    * Select ReportBroadcasts by ReportId
    */
   public ArrayList<ReportBroadcastBean> selectReportBroadcastsByReportId(DBAction dbAction, Integer reportId, String requestTypeCode, Integer ipOrg) throws Exception
   {
      // Returns broadcasts of one report that have a TaskSchedule row for the given organization
      // and an EndDate not in the past. The join matches TaskSchedule.ScheduleUnitId to
      // BroadcastId, so a broadcast with no schedule row for that organization is left out, and
      // one with two such rows appears twice.
      StringBuffer sql = new StringBuffer(1024);
      ReportBroadcastBean bean = null;
      ArrayList<ReportBroadcastBean> beans = null;
      ResultSet rs = null;
      logger.debug("Entering method selectReportBroadcasts()");
      
      // Taken once before the try, so every row is compared against the same GMT date.
      Date curDate = i4DateTime.getCurrentDate("GMT");
      try
      {
         sql.append("SELECT rb.BroadcastId, rb.ReportId, rb.BroadcastTypeCode, rb.BroadcastCode, \n");
         sql.append("   rb.ServerAddress, rb.ServerDirectory, rb.UserName, rb.Password, rb.FileName, \n");
         sql.append("   rb.SubjectLine, rb.BodyText, rb.DeliverySQL, rb.IpLastModifier, rb.LastModifiedGMTDateTime, \n");
         sql.append("   rb.LastModifiedDate, rb.LastModifiedTime, rb.IpStatusNotify, rb.StatusNotificationCode, \n");
         sql.append("   rb.RecipientFieldId, rb.RecipientSourceCode, rb.DeliveryRuleTypeCode, rb.FilterCode, \n");
         sql.append("   rb.FilterSourceCode, rb.DataFilterId, rb.StartDate, rb.EndDate, rb.RequestTypeCode,\n");
         sql.append("   rb.StartTimestamp, rb.DateFieldId, rb.PriorityCode\n");
         sql.append(" FROM ReportBroadcast rb \n");
         sql.append(" JOIN TaskSchedule ts \n");
         sql.append(" ON rb.BroadcastId = ts.ScheduleUnitId \n");
         sql.append(" WHERE rb.ReportId = ").append(UtilString.toSQL(reportId));
         // Filter out subscriptions with a past end date
         sql.append("\n AND rb.EndDate >= ").append(UtilString.toSQL(curDate));
         // A null requestTypeCode drops this condition and returns all request types; a value such
         // as 'SUBSCRIBE' keeps only broadcasts with exactly that code.
         if(requestTypeCode != null)
         {
        	 sql.append("\n AND rb.RequestTypeCode = ").append(UtilString.toSQL(requestTypeCode));
         }
         // Unlike requestTypeCode, ipOrg has no null check, so this condition is always appended.
         sql.append("\n AND ts.IpOrg = ").append(UtilString.toSQL(ipOrg));
         if (logger.isDebugEnabled())
         {
            logger.debug("ReportBroadcast SELECT SQL: \n" + sql.toString() + "\n");
         }
         dbAction.setStmtString(sql.toString());
         rs = dbAction.doSelect();
         
         // Empty list when nothing matches; the list is never null on a normal exit.
         beans = new ArrayList<ReportBroadcastBean>();
         while (rs.next())
         {
            int cnt = 0;
            bean = new ReportBroadcastBean((ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getBigDecimal(rs.getObject(++cnt))), (rs.getDate(++cnt)), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getDate(++cnt)), 
                  (rs.getDate(++cnt)), 
                  (rs.getString(++cnt)), 
                  (rs.getTimestamp(++cnt)),
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))),
                  (rs.getString(++cnt)) );
            bean.resetEBChangeStat();
            beans.add(bean);
         }
         logger.debug("Method selectReportBroadcasts() completed successfully");  
         logger.debug(beans.size() + " rows returned"); 
         return beans;
      }
      catch (Exception e)
      {
         logger.error("Errors occured obtaining ReportBroadcastBeans: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         dbAction.closeResultSet(rs);
      }      
   }
    
   
   
   /**
    * Select ReportBroadcasts by Report Ids.
    */
   public ArrayList<ReportBroadcastBean> selectReportBroadcasts(DBAction dbAction, 
         Collection<Integer> reportIds) throws Exception
   {
      // Returns active broadcasts for any of the given report ids in a single statement, using an
      // IN list and the same GMT EndDate filter as the subscription queries.
      StringBuffer sql = new StringBuffer(1024);
      ReportBroadcastBean bean = null;
      ArrayList<ReportBroadcastBean> beans = null;
      ResultSet rs = null;
      logger.debug("Entering method selectReportBroadcasts()");   
      // Returning early avoids building an empty IN () list, which SQL rejects, and skips the
      // database round trip; callers get a new empty list just as when nothing matches.
      if (reportIds == null || reportIds.size() == 0)
      {
         return new ArrayList<ReportBroadcastBean>();
      }
      Date curDate = i4DateTime.getCurrentDate("GMT");
      try
      {
         sql.append("SELECT BroadcastId, ReportId, BroadcastTypeCode, BroadcastCode,\n");
         sql.append("   ServerAddress, ServerDirectory, UserName, Password, FileName,\n");
         sql.append("   SubjectLine, BodyText, DeliverySQL, IpLastModifier, LastModifiedGMTDateTime,\n");
         sql.append("   LastModifiedDate, LastModifiedTime, IpStatusNotify, StatusNotificationCode,\n");
         sql.append("   RecipientFieldId, RecipientSourceCode, DeliveryRuleTypeCode, FilterCode,\n");
         sql.append("   FilterSourceCode, DataFilterId, StartDate, EndDate, RequestTypeCode,\n");
         sql.append("   StartTimestamp, DateFieldId, PriorityCode\n");
         sql.append("FROM ReportBroadcast\n");
         sql.append("WHERE ReportId IN (");
         // The separator is written before every id except the first: for ids 5, 9 and 12 the text
         // becomes the toSQL value of 5, then ", " and the value of 9, then ", " and the value of
         // 12, giving two separators for three ids. Repeated ids in the collection still match
         // each row only once under IN.
         boolean passedFirst = false;
         for(Integer curId : reportIds)
         {
            if (passedFirst)
            {
               sql.append(", ");
            }
            // Each element goes through toSQL as it is; the collection is not filtered for null
            // elements first.
            sql.append(UtilString.toSQL(curId));
            passedFirst = true;
         }
         // The EndDate test appended next keeps broadcasts ending today or later in GMT, as the
         // other end-date filters in this class do.
         sql.append(")\n");
         // Filter out subscriptions with a past end date
         sql.append("AND EndDate >= ").append(UtilString.toSQL(curDate));
         
         logger.debug("ReportBroadcast SELECT SQL: \n" + sql.toString() + "\n");
         dbAction.setStmtString(sql.toString());
         rs = dbAction.doSelect();
         
         // Rows come back in database order across all the requested reports, one bean per
         // broadcast row.
         beans = new ArrayList<ReportBroadcastBean>();
         while (rs.next())
         {
            int cnt = 0;
            bean = new ReportBroadcastBean((ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getBigDecimal(rs.getObject(++cnt))), (rs.getDate(++cnt)), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getDate(++cnt)), 
                  (rs.getDate(++cnt)), 
                  (rs.getString(++cnt)), 
                  (rs.getTimestamp(++cnt)),
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))),
                  (rs.getString(++cnt)) );
            bean.resetEBChangeStat();
            beans.add(bean);
         }
         logger.debug("Method selectReportBroadcasts() completed successfully");  
         logger.debug(beans.size() + " rows returned"); 
         return beans;
      }
      catch (Exception e)
      {
         logger.error("Errors occured obtaining ReportBroadcastBeans: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         dbAction.closeResultSet(rs);
      }      
   }
   
   /**
    * Select ReportBroadcasts by Broadcast Ids.
    */
   public Map<Integer,ReportBroadcastBean> selectReportBroadcastsById(DBAction dbAction, 
         Collection<Integer> broadcastIds) throws Exception
   {
      // Loads active broadcasts for a set of broadcast ids and keys them by BroadcastId. Ids that
      // do not exist, or whose EndDate is before the current GMT date, are simply absent from the
      // map, so callers can test with containsKey.
      StringBuffer sql = new StringBuffer(1024);
      ReportBroadcastBean bean = null;
      Map<Integer,ReportBroadcastBean> beans = null;
      ResultSet rs = null;
      logger.debug("Entering method selectReportBroadcastsById()");
      
      // Same early exit as the report-id overload: no IN () is built, and a new empty map comes
      // back.
      if (broadcastIds == null || broadcastIds.size() == 0)
      {
         return new HashMap<Integer,ReportBroadcastBean>();
      }
      
      Date curDate = i4DateTime.getCurrentDate("GMT");
      try
      {
         sql.append("SELECT BroadcastId, ReportId, BroadcastTypeCode, BroadcastCode,\n");
         sql.append("   ServerAddress, ServerDirectory, UserName, Password, FileName,\n");
         sql.append("   SubjectLine, BodyText, DeliverySQL, IpLastModifier, LastModifiedGMTDateTime,\n");
         sql.append("   LastModifiedDate, LastModifiedTime, IpStatusNotify, StatusNotificationCode,\n");
         sql.append("   RecipientFieldId, RecipientSourceCode, DeliveryRuleTypeCode, FilterCode,\n");
         sql.append("   FilterSourceCode, DataFilterId, StartDate, EndDate, RequestTypeCode,\n");
         sql.append("   StartTimestamp, DateFieldId, PriorityCode\n");
         sql.append("FROM ReportBroadcast\n");
         sql.append("WHERE BroadcastId IN (");
         // Builds the IN list with the same first-element flag, so n ids give n - 1 ", "
         // separators.
         boolean passedFirst = false;
         for(Integer curId : broadcastIds)
         {
            if (passedFirst)
            {
               sql.append(", ");
            }
            sql.append(UtilString.toSQL(curId));
            passedFirst = true;
         }
         sql.append(")\n");
         // Filter out subscriptions with a past end date
         sql.append("AND EndDate >= ").append(UtilString.toSQL(curDate));
         
         logger.debug("ReportBroadcast SELECT SQL: \n" + sql.toString() + "\n");
         dbAction.setStmtString(sql.toString());
         rs = dbAction.doSelect();
         
         // HashMap does not keep the database row order; iterate the result only when order does
         // not matter.
         beans = new HashMap<Integer,ReportBroadcastBean>();
         while (rs.next())
         {
            int cnt = 0;
            bean = new ReportBroadcastBean((ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (ResultSetUtil.getBigDecimal(rs.getObject(++cnt))), (rs.getDate(++cnt)), 
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getString(++cnt)), (rs.getString(++cnt)), (rs.getString(++cnt)), 
                  (rs.getString(++cnt)), (ResultSetUtil.getInteger(rs.getObject(++cnt))), 
                  (rs.getDate(++cnt)), 
                  (rs.getDate(++cnt)), 
                  (rs.getString(++cnt)), 
                  (rs.getTimestamp(++cnt)),
                  (ResultSetUtil.getInteger(rs.getObject(++cnt))),
                  (rs.getString(++cnt)) );
            bean.resetEBChangeStat();
            // The key is column 1 read back from the bean; if the same BroadcastId came back
            // twice, the later row would replace the earlier one.
            beans.put(bean.getBroadcastId(), bean);
         }
         logger.debug("Method selectReportBroadcastsById() completed successfully");  
         logger.debug(beans.size() + " rows returned"); 
         return beans;
      }
      catch (Exception e)
      {
         logger.error("Errors occured obtaining ReportBroadcastBeans: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         dbAction.closeResultSet(rs);
      }      
   }
   
   
   /**
    * Insert a ReportBroadcast
    */
   public void insertReportBroadcast(DBAction dbAction, ReportBroadcastBean bean) throws Exception
   {
      // Writes all 30 columns of the bean as a new row and returns nothing. No check for an
      // existing BroadcastId is made here; checkDuplicateReportBroadcast counts rows with a given
      // id and can be run first.
      StringBuffer sql = new StringBuffer(1024);
      logger.debug("Entering method insertReportBroadcast()");
      try
      {
         // The column list must stay in the same order as the values appended below, since the
         // INSERT matches them by position.
         sql.append("INSERT INTO ReportBroadcast (");
         sql.append("   BroadcastId, ReportId, BroadcastTypeCode, BroadcastCode,\n");
         sql.append("   ServerAddress, ServerDirectory, UserName, Password, FileName,\n");
         sql.append("   SubjectLine, BodyText, DeliverySQL, IpLastModifier, LastModifiedGMTDateTime,\n");
         sql.append("   LastModifiedDate, LastModifiedTime, IpStatusNotify, StatusNotificationCode,\n");
         sql.append("   RecipientFieldId, RecipientSourceCode, DeliveryRuleTypeCode, FilterCode,\n");
         sql.append("   FilterSourceCode, DataFilterId, StartDate, EndDate, RequestTypeCode,\n");
         sql.append("   StartTimestamp, DateFieldId, PriorityCode) VALUES (\n");
         // Every value is followed by a comma except the last, PriorityCode, which is followed by
         // the closing parenthesis; adding a column means adding its name to the list and its
         // value at the same position here.
         sql.append(UtilString.toSQL(bean.getBroadcastId())).append(",");
         sql.append(UtilString.toSQL(bean.getReportId())).append(",");
         sql.append(UtilString.toSQL(bean.getBroadcastTypeCode())).append(",");
         sql.append(UtilString.toSQL(bean.getBroadcastCode())).append(",");
         sql.append(UtilString.toSQL(bean.getServerAddress())).append(",");
         sql.append(UtilString.toSQL(bean.getServerDirectory())).append(",");
         sql.append(UtilString.toSQL(bean.getUserName())).append(",");
         sql.append(UtilString.toSQL(bean.getPassword())).append(",");
         sql.append(UtilString.toSQL(bean.getFileName())).append(",");
         sql.append(UtilString.toSQL(bean.getSubjectLine())).append(",");
         sql.append(UtilString.toSQL(bean.getBodyText())).append(",");
         sql.append(UtilString.toSQL(bean.getDeliverySQL())).append(",");
         sql.append(UtilString.toSQL(bean.getIpLastModifier())).append(",");
         sql.append(UtilString.toSQL(bean.getLastModifiedGMTDateTime())).append(",");
         sql.append(UtilString.toSQL(bean.getLastModifiedDate())).append(",");
         sql.append(UtilString.toSQL(bean.getLastModifiedTime())).append(",");
         sql.append(UtilString.toSQL(bean.getIpStatusNotify())).append(",");
         sql.append(UtilString.toSQL(bean.getStatusNotificationCode())).append(",");
         sql.append(UtilString.toSQL(bean.getRecipientFieldId())).append(",");
         sql.append(UtilString.toSQL(bean.getRecipientSourceCode())).append(",");
         sql.append(UtilString.toSQL(bean.getDeliveryRuleTypeCode())).append(",");
         sql.append(UtilString.toSQL(bean.getFilterCode())).append(",");
         sql.append(UtilString.toSQL(bean.getFilterSourceCode())).append(",");
         sql.append(UtilString.toSQL(bean.getDataFilterId())).append(",");
         sql.append(UtilString.toSQL(bean.getStartDate())).append(",");
         sql.append(UtilString.toSQL(bean.getEndDate())).append(",");
         sql.append(UtilString.toSQL(bean.getRequestTypeCode())).append(",");
         sql.append(UtilString.toSQL(bean.getStartTimestamp())).append(",");
         sql.append(UtilString.toSQL(bean.getDateFieldId())).append(",");
         sql.append(UtilString.toSQL(bean.getPriorityCode()));         
         sql.append(")");
         // The password value is masked only in the logged copy; the statement text set on the
         // DBAction below still carries it.
         if (logger.isDebugEnabled())
         {
            logger.debug("ReportBroadcast INSERT SQL: \n" + maskPassword(sql.toString(), bean) + "\n");
         }
         // Unlike the selects, there is no result set to close, so this method has no finally
         // block.
         dbAction.setStmtString(sql.toString());
         dbAction.doInsert();
         logger.debug("Method insertReportBroadcast() completed successfully");
      }
      catch (Exception e)
      {
         logger.error("Errors occured inserting into ReportBroadcast: " + e.getMessage());
         // The error log goes through maskPassword as well, so a failed insert does not write the
         // stored password into the log.
         logger.error("SQL Stmt: \n" + maskPassword(sql.toString(), bean));
         throw e;
      }
   }
   
   /**
    * Update an ReportBroadcast
    */
   public int updateReportBroadcast(DBAction dbAction, ReportBroadcastBean bean) throws Exception
   {
      // Overwrites every column except BroadcastId with the bean's values and returns the row
      // count reported by doUpdate; 0 means no row had that id. Every field is written, so a field
      // the caller left unset is not skipped.
      StringBuffer sql = new StringBuffer(1024);
      int rowsUpdated = 0;
      logger.debug("Entering method updateReportBroadcast()");
      try
      {
         sql.append("UPDATE ReportBroadcast \n");
         // Each assignment ends with a comma except PriorityCode at the end of the SET list; keep
         // that pattern when adding a column.
         sql.append("SET ReportId = ").append(UtilString.toSQL(bean.getReportId())).append(",");
         sql.append(" BroadcastTypeCode = ").append(UtilString.toSQL(bean.getBroadcastTypeCode())).append(",");
         sql.append(" BroadcastCode = ").append(UtilString.toSQL(bean.getBroadcastCode())).append(",");
         sql.append(" ServerAddress = ").append(UtilString.toSQL(bean.getServerAddress())).append(",");
         sql.append(" ServerDirectory = ").append(UtilString.toSQL(bean.getServerDirectory())).append(",");
         sql.append(" UserName = ").append(UtilString.toSQL(bean.getUserName())).append(",");
         sql.append(" Password = ").append(UtilString.toSQL(bean.getPassword())).append(",");
         sql.append(" FileName = ").append(UtilString.toSQL(bean.getFileName())).append(",");
         sql.append(" SubjectLine = ").append(UtilString.toSQL(bean.getSubjectLine())).append(",");
         sql.append(" BodyText = ").append(UtilString.toSQL(bean.getBodyText())).append(",");
         sql.append(" DeliverySQL = ").append(UtilString.toSQL(bean.getDeliverySQL())).append(",");
         sql.append(" IpLastModifier = ").append(UtilString.toSQL(bean.getIpLastModifier())).append(",");
         sql.append(" LastModifiedGMTDateTime = ").append(UtilString.toSQL(bean.getLastModifiedGMTDateTime())).append(",");
         sql.append(" LastModifiedDate = ").append(UtilString.toSQL(bean.getLastModifiedDate())).append(",");
         sql.append(" LastModifiedTime = ").append(UtilString.toSQL(bean.getLastModifiedTime())).append(",");
         sql.append(" IpStatusNotify = ").append(UtilString.toSQL(bean.getIpStatusNotify())).append(",");
         sql.append(" StatusNotificationCode = ").append(UtilString.toSQL(bean.getStatusNotificationCode())).append(",");
         sql.append(" RecipientFieldId = ").append(UtilString.toSQL(bean.getRecipientFieldId())).append(",");
         sql.append(" RecipientSourceCode = ").append(UtilString.toSQL(bean.getRecipientSourceCode())).append(",");
         sql.append(" DeliveryRuleTypeCode = ").append(UtilString.toSQL(bean.getDeliveryRuleTypeCode())).append(",");
         sql.append(" FilterCode = ").append(UtilString.toSQL(bean.getFilterCode())).append(",");
         sql.append(" FilterSourceCode = ").append(UtilString.toSQL(bean.getFilterSourceCode())).append(",");
         sql.append(" DataFilterId = ").append(UtilString.toSQL(bean.getDataFilterId())).append(",");
         sql.append(" StartDate = ").append(UtilString.toSQL(bean.getStartDate())).append(",");
         sql.append(" EndDate = ").append(UtilString.toSQL(bean.getEndDate())).append(",");
         sql.append(" RequestTypeCode = ").append(UtilString.toSQL(bean.getRequestTypeCode())).append(",");
         sql.append(" StartTimestamp = ").append(UtilString.toSQL(bean.getStartTimestamp())).append(",");
         sql.append(" DateFieldId = ").append(UtilString.toSQL(bean.getDateFieldId())).append(",");
         sql.append(" PriorityCode = ").append(UtilString.toSQL(bean.getPriorityCode()));
         sql.append("\n");
         // BroadcastId appears only in the WHERE clause, so this method can never change a row's
         // id.
         sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(bean.getBroadcastId()));                
         if (logger.isDebugEnabled())
         {
            // The logged statement goes through maskPassword because the SET list includes the
            // Password value.
            logger.debug("ReportBroadcast UPDATE SQL: \n" + maskPassword(sql.toString(), bean) + "\n");
         }
         dbAction.setStmtString(sql.toString());
         // The count is returned to the caller as well as logged, so callers can tell an update
         // that matched no row from one that did.
         rowsUpdated = dbAction.doUpdate();                     
         logger.debug("Method updateReportBroadcast() completed successfully");  
         logger.debug(rowsUpdated + " rows updated");
         return rowsUpdated;
      }
      catch (Exception e)
      {
         logger.error("Errors occured updating ReportBroadcast: " + e.getMessage());
         logger.error("SQL Stmt: \n" + maskPassword(sql.toString(), bean));
         throw e;
      }
   }
   
   /** Update ReportId on rows in bulk.
    */
   public int updateReportBroadcasts(DBAction dbAction, Integer oldReportId, 
      Integer newReportId) throws Exception
   {
      // Moves every broadcast of one report to another report id in a single statement, whatever
      // its RequestTypeCode or EndDate, and returns the number of rows changed. When both ids are
      // equal the rows are still matched and counted.
      StringBuffer sql = new StringBuffer(1024);
      int rowsUpdated = 0;
      
      logger.debug("Entering method updateReportBroadcasts()");
      try
      {
         sql.append("UPDATE ReportBroadcast\n");
         sql.append("SET ReportId = ").append(UtilString.toSQL(newReportId)).append("\n");
         sql.append("WHERE ReportId = ").append(UtilString.toSQL(oldReportId)).append("\n");

         // This statement carries no password, so it is logged as is without maskPassword.
         if (logger.isDebugEnabled())
         {
            logger.debug("ReportBroadcast UPDATE SQL: \n" + sql.toString() + "\n");
         }
         dbAction.setStmtString(sql.toString());
         // doUpdate reports the affected row count, which is 0 when the old report had no
         // broadcasts.
         rowsUpdated = dbAction.doUpdate();
         
         logger.debug("Method updateReportBroadcasts() completed successfully");  
         logger.debug(rowsUpdated + " rows updated");
         return rowsUpdated;
      }
      catch (Exception e)
      {
         logger.error("Errors occured updating ReportBroadcast: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
   }
     
   /**
    * Delete an ReportBroadcast
    */
   public int deleteReportBroadcast(DBAction dbAction, ReportBroadcastBean bean) throws Exception
   {
      // Deletes by the BroadcastId of the given bean; no other field of the bean is read. The
      // statement touches only ReportBroadcast, so rows in ReportBroadcastRecipient for the same
      // id are not removed by it.
      StringBuffer sql = new StringBuffer(1024);
      int rowsDeleted = 0;
      logger.debug("Entering method deleteReportBroadcast()");
      try
      {
         sql.append("DELETE FROM ReportBroadcast\n");                 
         sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(bean.getBroadcastId()));
         if (logger.isDebugEnabled())
         {
            logger.debug("ReportBroadcast DELETE SQL: \n" + sql.toString() + "\n");
         }
         dbAction.setStmtString(sql.toString());
         // DELETE goes through doUpdate, which returns the affected row count; 0 means no row had
         // that id.
         rowsDeleted = dbAction.doUpdate();
         logger.debug("Method deleteReportBroadcast() completed successfully");
         logger.debug(rowsDeleted + " rows deleted");
         return rowsDeleted;
      }
      catch (Exception e)
      {
         logger.error("Errors occured deleting from ReportBroadcast: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
   }
   
   /**
    * Check duplicates in the ReportBroadcast table.
    */   
   public Integer checkDuplicateReportBroadcast(DBAction dbAction, Integer broadcastId) throws Exception
   {
      // Returns how many rows already use the given BroadcastId; a result above zero means the id
      // is taken.
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      logger.debug("Entering method checkDuplicateReportBroadcast()");
      try
      {
         sql.append("SELECT COUNT(BroadcastId) FROM ReportBroadcast\n");
         sql.append("WHERE BroadcastId = ").append(UtilString.toSQL(broadcastId));
         if (logger.isDebugEnabled())
         {
            logger.debug("ReportBroadcast checkDuplicate SQL: \n" + sql.toString() + "\n");
         }
         dbAction.setStmtString(sql.toString());
         rs = dbAction.doSelect();
         // Const.ZERO is kept only if no row comes back; COUNT without GROUP BY always yields one
         // row, so it is normally replaced.
         Integer cnt = Const.ZERO;
         if (rs.next())
         {
            // Read through getObject so ResultSetUtil converts whatever numeric type the driver
            // returns for COUNT into an Integer.
            cnt = ResultSetUtil.getInteger(rs.getObject(1)); 
         }
         logger.debug("Method checkDuplicateReportBroadcast() completed successfully");
         return cnt;
      }
      catch (Exception e)
      {
         logger.error("Errors occured checkingDuplicates from ReportBroadcast: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         dbAction.closeResultSet(rs);
      }
   }
   
   /**
    * Counts SUBSCRIBE broadcasts of a report that still name the recipient. Unlike the
    * subscription selects, it compares EndDate strictly against the database's SYSDATE instead of
    * the GMT date computed in Java, and it has no RecipientTypeCode condition, so recipient rows
    * of any type are counted.
    */
   public Integer checkDuplicateSubscribe(DBAction dbAction, Integer reportId, Integer recipientId) throws Exception
   {
      StringBuffer sql = new StringBuffer(1024);
      ResultSet rs = null;
      logger.debug("Entering method checkDuplicateSubscribe()");
      try
      {
         sql.append("SELECT COUNT(a.BroadcastId) FROM ReportBroadcast a, ReportBroadcastRecipient b\n");
         sql.append("WHERE a.ReportId = ").append(UtilString.toSQL(reportId));
         sql.append("\nAND a.RequestTypeCode = 'SUBSCRIBE'");
         sql.append("\nAND a.EndDate > SYSDATE");
         sql.append("\nAND a.BroadcastId = b.BroadcastId");
         sql.append("\nAND b.RecipientId = ").append(UtilString.toSQL(recipientId));
         if (logger.isDebugEnabled())
         {
            logger.debug("ReportBroadcast checkDuplicate SQL: \n" + sql.toString() + "\n");
         }
         dbAction.setStmtString(sql.toString());
         rs = dbAction.doSelect();
         // Starts at Const.ZERO so a missing row still yields a number rather than null.
         Integer cnt = Const.ZERO;
         if (rs.next())
         {
            cnt = ResultSetUtil.getInteger(rs.getObject(1)); 
         }
         logger.debug("Method checkDuplicateSubscribe() completed successfully");
         // A count above zero tells the caller the recipient already holds an active subscription
         // to this report.
         return cnt;
      }
      catch (Exception e)
      {
         logger.error("Errors occured checkDuplicateSubscribe from ReportBroadcast: " + e.getMessage());
         logger.error("SQL Stmt: \n" + sql.toString());
         throw e;
      }
      finally
      {
         dbAction.closeResultSet(rs);
      }
   }

   /**
    * Masks the password value in SQL text that is written to the log.
    */
   private static String maskPassword(String sqlText, ReportBroadcastBean bean)
   {
      // With no bean there is no password to look for, so the text is returned unchanged.
      if (bean == null)
      {
         return sqlText;
      }
      String password = bean.getPassword();
      // A null or empty password also leaves the text unchanged.
      if (password == null || password.isEmpty())
      {
         return sqlText;
      }
      // The password is rendered with the same UtilString.toSQL call that insert and update use,
      // so the search text matches exactly what was put into the statement. String.replace changes
      // every occurrence, so another column rendering to the same text is masked too, and the
      // fixed eight asterisks do not reveal the password's length.
      return sqlText.replace(UtilString.toSQL(password), "'********'");
   }

}
