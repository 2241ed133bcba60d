package com.brinorix.mi.manager;

import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * DiscussionGroupManager is used to perform all database operations related 
 * to a DiscussionGroupBean.  (DiscussionGroup table)
 * Available methods are:
 * <ul>
 * <li>selectDiscussionGroup
 * <li>selectDiscussionGroups
 * <li>insertDiscussionGroup
 * <li>updateDiscussionGroup
 * <li>incrementHitCount
 * <li>deleteDiscussionGroup
 * <li>selectRecentDiscussionGroupViews
 * </ul>
 */
public class DiscussionGroupManager {

    static final private String revisionId = "$Id: DiscussionGroupManager.java,v 1.3 2013/05/27 02:21:13 devuser Exp $";
    
    static final private Logger logger = 
        Logger.getLogger(DiscussionGroupManager.class.getName());

    /**
     * This method is used to return the DiscussionGroup row in a DiscussionGroupBean.
     * 
     * @param dba DBAction object for executing SQL statements.  
     * @param groupId Id for the DiscussionGroup.
     * @return DiscussionGroupBean that contains the row with a GroupId equal to the parameter passed.
     * @throws Exception is passed up to the caller.
     */
    public DiscussionGroupBean selectDiscussionGroup(DBAction dba, Integer groupId) throws Exception {
        
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;
        
        logger.debug("Entering method selectDiscussionGroup()");
        
        try {
            // These 17 columns are read back by position, 1 to 17, and passed straight into the
            // DiscussionGroupBean constructor in the same order. Adding, removing or reordering a
            // column here shifts every later argument without any compile error, and the same list
            // is repeated in selectDiscussionGroups.
            sql.append("SELECT GroupId, IpOrg, GroupUUID, GroupName, GroupDescription,\n");
            sql.append("   ThumbnailImageId, AccessCode, StatusCode, IpCreator,\n");
            sql.append("   IpLastModifier, CreationTimestamp, PublishTimestamp, LastModifiedTimestamp,\n");
            sql.append("   HitCount, DefaultLayoutCode, DueDate, ProjectStatusCode\n");
            sql.append("FROM DiscussionGroup\n");
            sql.append("WHERE GroupId = ");
            sql.append(UtilString.toSQL(groupId));
          
            logger.debug("DiscussionGroup SELECT SQL: \n" + sql.toString() + "\n");
            dba.setStmtString(sql.toString());
            
            rs = dba.doSelect();
            // The bean stays null when no row has this GroupId, so callers must check for null.
            // Only the first row is read.
            DiscussionGroupBean eb = null;
            if (rs.next()) {
                // The argument order must match both the SELECT list and the constructor. Numeric
                // columns go through ResultSetUtil.getInteger on the raw object rather than
                // rs.getInt, because getInt would turn an SQL NULL into 0.
                eb = new DiscussionGroupBean(
                   ResultSetUtil.getInteger(rs.getObject(1)),
                   ResultSetUtil.getInteger(rs.getObject(2)),
                   rs.getString(3),
                   rs.getString(4),
                   rs.getString(5),
                   ResultSetUtil.getInteger(rs.getObject(6)),
                   rs.getString(7),
                   rs.getString(8),
                   ResultSetUtil.getInteger(rs.getObject(9)),
                   ResultSetUtil.getInteger(rs.getObject(10)),
                   rs.getTimestamp(11),
                   rs.getTimestamp(12),
                   rs.getTimestamp(13),
                   ResultSetUtil.getInteger(rs.getObject(14)),
                   rs.getString(15),
                   rs.getDate(16),
                   rs.getString(17)
                );
                
                // The bean is built from stored values, so its change state is reset before it is
                // handed back. Without this, a freshly loaded bean would not be in the same state
                // as one that was just saved.
                eb.resetEBChangeStat();
            }
            
            logger.debug("Method selectDiscussionGroup() completed successfully");
           
            return eb;
            
        } catch (Exception e) {
            logger.error("Errors occured obtaining DiscussionGroupBean: " 
                    + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            // The SQL text is logged first and then the same exception is rethrown, so callers
            // still see the original database error.
            throw e;
        } finally {
            // The result set is closed on both success and failure. rs is still null here if
            // doSelect threw.
            dba.closeResultSet(rs);
        }

    }
    
    /**
     * This is an enhanced version of the selectDiscussionGroup method
     * that returns the rows in the DiscussionGroup table associated with an organization,
     * excluding those with a DELETED status.
     *
     * @param dba DBAction object for executing SQL statements.  
     * @param ipOrg Organization Id.
     * @return ArrayList of DiscussionGroupBeans.
     * @throws Exception
     */
    public List<DiscussionGroupBean> selectDiscussionGroups(DBAction dba, Integer ipOrg) throws Exception {
        
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;
        
        logger.debug("Entering method selectDiscussionGroups()");
        
        try {
            
            // This must keep the same column order as selectDiscussionGroup, because the loop
            // below reads the columns by position.
            sql.append("SELECT GroupId, IpOrg, GroupUUID, GroupName, GroupDescription,\n");
            sql.append("   ThumbnailImageId, AccessCode, StatusCode, IpCreator,\n");
            sql.append("   IpLastModifier, CreationTimestamp, PublishTimestamp, LastModifiedTimestamp,\n");
            sql.append("   HitCount, DefaultLayoutCode, DueDate, ProjectStatusCode\n");
            sql.append("FROM DiscussionGroup\n");
            sql.append("WHERE IpOrg = ").append(UtilString.toSQL(ipOrg)).append("\n");
            // Rows with StatusCode 'DELETED' are skipped here. deleteDiscussionGroup removes the
            // row itself, so both removed and deleted groups stay out of this list.
            sql.append("AND StatusCode != 'DELETED'\n");
          
            logger.debug("DiscussionGroup SELECT SQL: \n" + sql.toString() + "\n");
            dba.setStmtString(sql.toString());
            
            rs = dba.doSelect();
            // The list is created before the loop, so an organization with no matching rows gets
            // an empty list, never null.
            List<DiscussionGroupBean> eblist = new ArrayList<DiscussionGroupBean>();
            DiscussionGroupBean eb = null;
            while (rs.next()) {
                eb = new DiscussionGroupBean(
                   ResultSetUtil.getInteger(rs.getObject(1)),
                   ResultSetUtil.getInteger(rs.getObject(2)),
                   rs.getString(3),
                   rs.getString(4),
                   rs.getString(5),
                   ResultSetUtil.getInteger(rs.getObject(6)),
                   rs.getString(7),
                   rs.getString(8),
                   ResultSetUtil.getInteger(rs.getObject(9)),
                   ResultSetUtil.getInteger(rs.getObject(10)),
                   rs.getTimestamp(11),
                   rs.getTimestamp(12),
                   rs.getTimestamp(13),
                   ResultSetUtil.getInteger(rs.getObject(14)),
                   rs.getString(15),
                   rs.getDate(16),
                   rs.getString(17)
                );
                
                eb.resetEBChangeStat();
                eblist.add(eb);
            }
            
            logger.debug("Method selectDiscussionGroups() completed successfully");
            logger.debug(eblist.size() + " rows returned");
           
            return eblist;
            
        } catch (Exception e) {
            logger.error("Errors occured obtaining DiscussionGroupBeans: " 
                    + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            dba.closeResultSet(rs);
        }

    }

    /**
     * Method to insert a row containing the DiscussionGroupBean into the DiscussionGroup table.
     * 
     * @param dba DBAction object for executing SQL statements.  
     * @param eb A DiscussionGroupBean which contains the row to be inserted into the DiscussionGroup table.
     * @throws Exception
     */
    public void insertDiscussionGroup(DBAction dba, DiscussionGroupBean eb) throws Exception {
        
        StringBuffer sql = new StringBuffer(1024);
        
        logger.debug("Entering method insertDiscussionGroup()");
        
        try { 
    
            // The column list and the VALUES list below must stay in the same order, since values
            // are matched to columns by position.
            sql.append("INSERT INTO DiscussionGroup (");
            sql.append("   GroupId, IpOrg, GroupUUID, GroupName, GroupDescription,\n");
            sql.append("   ThumbnailImageId, AccessCode, StatusCode, IpCreator, IpLastModifier,\n");
            sql.append("   CreationTimestamp, PublishTimestamp, LastModifiedTimestamp, HitCount,\n");
            sql.append("   DefaultLayoutCode, DueDate, ProjectStatusCode) VALUES (\n");
            // GroupId comes from the bean, so the caller must assign a unique id before inserting.
            // Every value is inlined into the SQL text by UtilString.toSQL.
            sql.append(UtilString.toSQL(eb.getGroupId()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getIpOrg()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getGroupUUID()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getGroupName()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getGroupDescription()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getThumbnailImageId()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getAccessCode()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getStatusCode()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getIpCreator()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getIpLastModifier()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getCreationTimestamp()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getPublishTimestamp()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getLastModifiedTimestamp()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getHitCount()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getDefaultLayoutCode()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getDueDate()));
            sql.append(",");
            sql.append(UtilString.toSQL(eb.getProjectStatusCode()));
            sql.append(")");
            
            // The full INSERT text is only built for the log when debug is enabled.
            if (logger.isDebugEnabled())
                logger.debug("DiscussionGroup INSERT SQL: \n" + sql.toString() + "\n");
            
            dba.setStmtString(sql.toString());
            dba.doInsert();
            
            logger.debug("Method insertDiscussionGroup() completed successfully");
            
        } catch (Exception e) {
            logger.error("Errors occured inserting into DiscussionGroup: " 
                    + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * Method that updates the DiscussionGroup row that is passed into the method.
     * 
     * @param dba DBAction object for executing SQL statements.  
     * @param eb DiscussionGroupBean that will be used to update the table row.
     * @return Returns the number of rows updated.
     * @throws Exception
     */
    public int updateDiscussionGroup(DBAction dba, DiscussionGroupBean eb) throws Exception {
    
        StringBuffer sql = new StringBuffer(1024);
        
        logger.debug("Entering method updateDiscussionGroup()");
        
        try {
    
            sql.append("UPDATE DiscussionGroup \n");
            sql.append("SET IpOrg = ");
            // Every column except GroupId is overwritten from the bean, so the bean must be fully
            // populated. For example, a bean with a null GroupName writes that value into the row.
            sql.append(UtilString.toSQL(eb.getIpOrg()));
            sql.append(", GroupUUID = ");
            sql.append(UtilString.toSQL(eb.getGroupUUID()));
            sql.append(", GroupName = ");
            sql.append(UtilString.toSQL(eb.getGroupName()));
            sql.append(", GroupDescription = ");
            sql.append(UtilString.toSQL(eb.getGroupDescription()));
            sql.append(", ThumbnailImageId = ");
            sql.append(UtilString.toSQL(eb.getThumbnailImageId()));
            sql.append(", AccessCode = ");
            sql.append(UtilString.toSQL(eb.getAccessCode()));
            sql.append(", StatusCode = ");
            sql.append(UtilString.toSQL(eb.getStatusCode()));
            sql.append(", IpCreator = ");
            sql.append(UtilString.toSQL(eb.getIpCreator()));
            sql.append(", IpLastModifier = ");
            sql.append(UtilString.toSQL(eb.getIpLastModifier()));
            sql.append(", CreationTimestamp = ");
            sql.append(UtilString.toSQL(eb.getCreationTimestamp()));
            sql.append(", PublishTimestamp = ");
            sql.append(UtilString.toSQL(eb.getPublishTimestamp()));
            sql.append(", LastModifiedTimestamp = ");
            sql.append(UtilString.toSQL(eb.getLastModifiedTimestamp()));
            // HitCount is written from the bean's value. Any hits added by incrementHitCount after
            // this bean was loaded are replaced. For example, if the bean held 10 and three views
            // followed, the stored 13 goes back to 10.
            sql.append(", HitCount = ");
            sql.append(UtilString.toSQL(eb.getHitCount()));
            sql.append(", DefaultLayoutCode = ");
            sql.append(UtilString.toSQL(eb.getDefaultLayoutCode()));
            sql.append(", DueDate = ");
            sql.append(UtilString.toSQL(eb.getDueDate()));
            sql.append(", ProjectStatusCode = ");
            sql.append(UtilString.toSQL(eb.getProjectStatusCode()));
            sql.append("\n");
            
            sql.append("WHERE GroupId = ");
            // GroupId only identifies the row and is never changed. A GroupId with no row returns
            // 0 rather than failing.
            sql.append(UtilString.toSQL(eb.getGroupId()));
        
            if (logger.isDebugEnabled())
                logger.debug("DiscussionGroup UPDATE SQL: \n" + sql.toString() + "\n");
            
            dba.setStmtString(sql.toString());
            int rows = dba.doUpdate();
            
            logger.debug("Method updateDiscussionGroup() completed successfully");
            logger.debug(rows + " rows updated");
            
            return rows;
            
    
        } catch (Exception e) {
            logger.error("Errors occured updating DiscussionGroup: " 
                    + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * Method that increments the HitCount by 1 in the DiscussionGroup table.
     * 
     * @param dba DBAction object for executing SQL statements.  
     * @param groupId The discussion Id.  
     * @return Returns the number of rows updated.
     * @throws Exception is passed up to the caller.
     */
    public int incrementHitCount(DBAction dba, Integer groupId) throws Exception {
        
        StringBuffer sql = new StringBuffer(1024);
        
        logger.debug("Entering method incrementHitCount()");
        
        try {
    
            sql.append("UPDATE DiscussionGroup \n");
            // The count is increased inside the database in a single statement, so views that run
            // at the same time each add 1. This avoids the lost counts of reading, adding and
            // saving from Java. Under SQL rules, a NULL HitCount stays NULL after this update.
            sql.append("SET HitCount = HitCount + 1\n");
            sql.append("WHERE GroupId = ");
            sql.append(UtilString.toSQL(groupId));
        
            if (logger.isDebugEnabled())
                logger.debug("DiscussionGroup UPDATE SQL: \n" + sql.toString() + "\n");
            
            dba.setStmtString(sql.toString());
            // The return value is 0 when no group has this id, so a missing group is not reported
            // as an error.
            int rows = dba.doUpdate();
            
            logger.debug("Method incrementHitCount() completed successfully");
            logger.debug(rows + " rows updated");
            
            return rows;
            
    
        } catch (Exception e) {
            logger.error("Errors occured updating DiscussionGroup: " 
                    + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * This method is used to delete a row of the DiscussionGroup table.
     * 
     * @param dba DBAction object for executing SQL statements.  
     * @param groupId Group Id of the DiscussionGroup that will be deleted.
     * @return The number of rows that were deleted.
     * @throws Exception is passed up to the caller.
     */
    public int deleteDiscussionGroup(DBAction dba, Integer groupId) throws Exception {
        StringBuffer sql = new StringBuffer(1024);
        
        logger.debug("Entering method deleteDiscussionGroup()");
        
        try {
            // This removes the row physically instead of setting StatusCode to 'DELETED', so the
            // row can no longer be read by selectDiscussionGroup either.
            sql.append("DELETE FROM DiscussionGroup\n");
            sql.append("WHERE GroupId = ");
            sql.append(UtilString.toSQL(groupId));
            
            if (logger.isDebugEnabled())
                logger.debug("DiscussionGroup DELETE SQL: \n" + sql.toString() + "\n");
            
            dba.setStmtString(sql.toString());
            // A DELETE goes through doUpdate, and the returned count is 0 when the id does not
            // exist.
            int rows = dba.doUpdate();
            
            logger.debug("Method deleteDiscussionGroup() completed successfully");
            logger.debug(rows + " rows deleted");
            
            return rows;
        } catch (Exception e) {
            logger.error("Errors occured deleting from DiscussionGroup: " 
                    + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        }
    }

    /**
     * This method is used to return the rows of the Event table where the 
     * Event type is DISCUSSIONGROUP and Event code is GROUPVIEW.  The 
     * ContentId is used to filter the rows along with a minimum 
     * timestamp, joined to the Person table on the event's source.  
     * @param dba DBAction object for executing SQL statements.  
     * @param contentId Content Id that is stored in the Event table.
     * @param sinceDateTime The date in question.
     * @return List of Maps that have the source Ip of the event, the datetime
     * and the person's full name.
     * @throws Exception is passed up to the caller.
     */
    public List<Map<String, Object>> selectRecentDiscussionGroupViews(DBAction dba, 
            Integer contentId,
            BigDecimal sinceDateTime) throws Exception {
        
        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;
        
        logger.debug("Entering method selectRecentDiscussionGroupViews()");
        
        try {
            sql.append("SELECT e.IpSource, e.GMTDateTime, p.FirstName, p.MiddleInitial, p.LastName\n");
            sql.append("FROM Event e, Person p\n");
            sql.append("WHERE e.EventTypeCode = 'DISCUSSIONGROUP'\n");
            sql.append("AND e.EventCode = 'GROUPVIEW'\n");
            // The lower bound is inclusive: an event whose GMTDateTime equals sinceDateTime is
            // returned. The value is compared in the same numeric form as the GMTDateTime column,
            // not as a timestamp.
            sql.append("AND e.GMTDateTime >= ");
            sql.append(UtilString.toSQL(sinceDateTime));
            sql.append("\nAND e.ContentId = ");
            sql.append(UtilString.toSQL(contentId));
            // Events with no source, or with source 0, are dropped before the join.
            sql.append("\nAND e.IpSource IS NOT NULL\n");
            sql.append("AND e.IpSource != 0\n");
            // This is an inner join, so a view whose IpSource has no Person row is left out of the
            // results entirely.
            sql.append("AND e.IpSource = p.IpPerson\n");
        
            logger.debug("Event SELECT SQL: \n" + sql.toString() + "\n");
            
            dba.setStmtString(sql.toString());
            
            rs = dba.doSelect();
            // The list is created before the loop, so no matching views gives an empty list, never
            // null.
            List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
            Map<String, Object> resultMap = null;
            while (rs.next()) {
                resultMap = new HashMap<String, Object>();
                
                // Callers look these values up by the upper-case keys IPSOURCE, GMTDATETIME and
                // FULLNAME. Renaming a key breaks those lookups.
                resultMap.put("IPSOURCE", 
                        ResultSetUtil.getInteger(rs.getObject(1)));
                resultMap.put("GMTDATETIME", 
                        ResultSetUtil.getBigDecimal(rs.getObject(2)));
                // The name is built from three separate columns, and any of them may be null, for
                // example a missing MiddleInitial.
                resultMap.put("FULLNAME", 
                        UtilString.formatFullName(
                                rs.getString(3), rs.getString(4), rs.getString(5))
                );
                
                results.add(resultMap);
                
            }
            
            logger.debug("Method selectRecentDiscussionGroupViews() completed successfully");
            logger.debug(results.size() + " results returned");
           
            return results;
            
        } catch (Exception e) {
            logger.error("Errors occured obtaining ReportGroupBeans: " 
                    + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            dba.closeResultSet(rs);
        }

    }
    
}
