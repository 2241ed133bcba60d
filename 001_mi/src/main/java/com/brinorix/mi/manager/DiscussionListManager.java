/*
 * Reads and writes rows of the DiscussionList table, whose rows carry a DiscussionListId, an
 * owning DiscussionGroupId, a Name, Description, Colour and SortOrder. Most methods build one SQL
 * statement as text, with values passed through UtilString.toSQL, set it on the caller's DBAction
 * and run doSelect, doInsert or doUpdate. Rows read become DiscussionListBean objects with their
 * EB change status reset. Single-row operations key on the pair DiscussionListId and
 * DiscussionGroupId, while the ById and ByDiscussionGroupId variants match one column, and an
 * aggregate query counts lists per group for a batch of group ids. Apart from the shared logger
 * the class keeps no state between calls.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.DiscussionListBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

public class DiscussionListManager {
	private static final String revisionTag = "$Id: $";

    /**
     *
	 * Log4J instance for logging
	 */
	static Category logger = Category.getInstance(DiscussionListManager.class.getName());

    /**
     * Fetches one list by the DiscussionListId and DiscussionGroupId pair from criteriaBean, which
     * must be non-null. Returns null when no row matches, and the first row if several do.
     */
    public DiscussionListBean selectDiscussionList(DBAction action, DiscussionListBean criteriaBean)
            throws Exception
    {
        StringBuffer sql = new StringBuffer(1024);
        ResultSet result = null;

        logger.debug("Entering method selectDiscussionList()");

        try {
            sql.append("SELECT DiscussionListId, DiscussionGroupId, Name, Description,\n");
            sql.append("   Colour, SortOrder\n");
            sql.append("FROM DiscussionList\n");

            sql.append("WHERE DiscussionListId = ");
            sql.append(UtilString.toSQL(criteriaBean.getDiscussionListId()));
            sql.append("   AND DiscussionGroupId = ");
            sql.append(UtilString.toSQL(criteriaBean.getDiscussionGroupId()));

            if (logger.isDebugEnabled()) logger.debug("DiscussionList SELECT SQL: \n" + sql.toString() + "\n");
            action.setStmtString(sql.toString());
            result = action.doSelect();

            DiscussionListBean DiscussionList = null;

            if (result.next()) {
                // The six columns are read by position in SELECT order: 1, 2 and 6 go through
                // ResultSetUtil.getInteger, while 3 Name, 4 Description and 5 Colour are read as
                // Strings. Changing the SELECT list means changing these indexes.
                DiscussionList = new DiscussionListBean( //
                    ResultSetUtil.getInteger(result.getObject(1)), //
                    ResultSetUtil.getInteger(result.getObject(2)),
                    result.getString(3),
                    result.getString(4),
                    result.getString(5),
                    ResultSetUtil.getInteger(result.getObject(6)));
                // Every bean built here gets its EB change status reset right after construction,
                // before it reaches the caller.
                DiscussionList.resetEBChangeStat();
            }
            logger.debug("Method selectDiscussionList() completed successfully");
            return DiscussionList;

        } catch (Exception e) {
            logger.error("Errors occured obtaining DiscussionListBean: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            // Rethrown unchanged, so callers see the exception doSelect or the row reading
            // produced.
            throw e;
        } finally {
			// Runs on success and failure alike; result is still null if doSelect never returned.
			action.closeResultSet(result);
		}
    }

    /**
     * Runs the same pair-keyed query as selectDiscussionList but collects every matching row into
     * a raw ArrayList of DiscussionListBean. The list is empty rather than null when nothing
     * matches, and callers must cast its elements.
     */
    public ArrayList selectDiscussionLists(DBAction action, DiscussionListBean criteriaBean)
            throws Exception
    {
        StringBuffer sql = new StringBuffer(1024);
        ResultSet result = null;

        logger.debug("Entering method selectDiscussionLists()");

        try {
            sql.append("SELECT DiscussionListId, DiscussionGroupId, Name, Description,\n");
            sql.append("   Colour, SortOrder\n");
            sql.append("FROM DiscussionList\n");

            sql.append("WHERE DiscussionListId = ");
            sql.append(UtilString.toSQL(criteriaBean.getDiscussionListId()));
            sql.append("   AND DiscussionGroupId = ");
            sql.append(UtilString.toSQL(criteriaBean.getDiscussionGroupId()));

            if (logger.isDebugEnabled()) logger.debug("DiscussionList SELECT SQL: \n" + sql.toString() + "\n");
            action.setStmtString(sql.toString());
            result = action.doSelect();

            ArrayList DiscussionLists = new ArrayList();
            DiscussionListBean DiscussionList = null;

            while (result.next()) {
                DiscussionList = new DiscussionListBean( //
                    ResultSetUtil.getInteger(result.getObject(1)), //
                    ResultSetUtil.getInteger(result.getObject(2)),
                    result.getString(3),
                    result.getString(4),
                    result.getString(5),
                    ResultSetUtil.getInteger(result.getObject(6)));
                DiscussionList.resetEBChangeStat();
                DiscussionLists.add(DiscussionList);
            }
            logger.debug("Method selectDiscussionLists() completed successfully");
            logger.debug(DiscussionLists.size() + " rows returned");

            return DiscussionLists;

        } catch (Exception e) {
            logger.error("Errors occured obtaining DiscussionListBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            action.closeResultSet(result);
        }
    }

    /**
     * Returns all lists of one group in a typed List, empty when the group has none. No ORDER BY
     * is given, so SortOrder is not applied and row order is up to the database.
     */
    public List<DiscussionListBean> selectDiscussionListsByDiscussionGroupId(DBAction action, Integer DiscussionGroupId)
            throws Exception
    {
        StringBuffer sql = new StringBuffer(1024);
        ResultSet result = null;

        logger.debug("Entering method selectDiscussionListsByDiscussionGroupId()");

        try {
            sql.append("SELECT DiscussionListId, DiscussionGroupId, Name, Description,\n");
            sql.append("   Colour, SortOrder\n");
            sql.append("FROM DiscussionList\n");

            sql.append("WHERE DiscussionGroupId = ");
            sql.append(UtilString.toSQL(DiscussionGroupId));

            if (logger.isDebugEnabled()) logger.debug("DiscussionList SELECT SQL: \n" + sql.toString() + "\n");
            action.setStmtString(sql.toString());
            result = action.doSelect();

            List<DiscussionListBean> DiscussionLists = new ArrayList<DiscussionListBean>();
            DiscussionListBean DiscussionList = null;

            while (result.next()) {
                DiscussionList = new DiscussionListBean( //
                    ResultSetUtil.getInteger(result.getObject(1)), //
                    ResultSetUtil.getInteger(result.getObject(2)),
                    result.getString(3),
                    result.getString(4),
                    result.getString(5),
                    ResultSetUtil.getInteger(result.getObject(6)));
                DiscussionList.resetEBChangeStat();
                DiscussionLists.add(DiscussionList);
            }
            logger.debug("Method selectDiscussionListsByDiscussionGroupId() completed successfully");
            logger.debug(DiscussionLists.size() + " rows returned");

            return DiscussionLists;

        } catch (Exception e) {
            logger.error("Errors occured obtaining DiscussionListBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            action.closeResultSet(result);
        }
    }

	/**
	 * Inserts one row with every column taken from the bean, so DiscussionListId must be set by
	 * the caller. Nothing is returned, and a failure shows only as the exception rethrown from
	 * doInsert.
	 */
	public void insertDiscussionList(DBAction action, DiscussionListBean DiscussionList)
			throws Exception
	{
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method insertDiscussionList()");

		try {
		    // The column list and the VALUES appended below must stay in the same order:
		    // DiscussionListId, DiscussionGroupId, Name, Description, Colour, SortOrder.
		    sql.append("INSERT INTO DiscussionList (");
            sql.append("   DiscussionListId, DiscussionGroupId, Name, Description,\n");
		    sql.append("   Colour, SortOrder ) VALUES (\n");
		    sql.append(UtilString.toSQL(DiscussionList.getDiscussionListId()));
			sql.append(",");
			sql.append(UtilString.toSQL(DiscussionList.getDiscussionGroupId()));
			sql.append(",");
			sql.append(UtilString.toSQL(DiscussionList.getName()));
			sql.append(",");
            sql.append(UtilString.toSQL(DiscussionList.getDescription()));
            sql.append(",");
            sql.append(UtilString.toSQL(DiscussionList.getColour()));
            sql.append(",");
            sql.append(UtilString.toSQL(DiscussionList.getSortOrder()));
			sql.append(")");

			if (logger.isDebugEnabled()) logger.debug("DiscussionList INSERT SQL: \n" + sql.toString() + "\n");
			action.setStmtString(sql.toString());
			action.doInsert();

			logger.debug("Method insertDiscussionList() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured inserting into DiscussionList: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}


	/**
	 * Rewrites Name, Description, Colour and SortOrder on the row keyed by the bean's
	 * DiscussionListId and DiscussionGroupId. The key columns are never changed, so this method
	 * cannot move a list to another group. Returns the rows matched, 0 if none.
	 */
	public int updateDiscussionList(DBAction action, DiscussionListBean DiscussionList)
			throws Exception
	{
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method updateDiscussionList()");

		try {
		    sql.append("UPDATE DiscussionList \n");
            sql.append("SET Name = ");
            sql.append(UtilString.toSQL(DiscussionList.getName()));
            sql.append(", Description = ");
            sql.append(UtilString.toSQL(DiscussionList.getDescription()));
            sql.append(", Colour = ");
            sql.append(UtilString.toSQL(DiscussionList.getColour()));
            sql.append(", SortOrder = ");
            sql.append(UtilString.toSQL(DiscussionList.getSortOrder()));
            sql.append("\n");

            sql.append("WHERE DiscussionListId = ");
            sql.append(UtilString.toSQL(DiscussionList.getDiscussionListId()));
            sql.append("   AND DiscussionGroupId = ");
            sql.append(UtilString.toSQL(DiscussionList.getDiscussionGroupId()));

			if (logger.isDebugEnabled()) logger.debug("DiscussionList UPDATE SQL: \n" + sql.toString() + "\n");
			action.setStmtString(sql.toString());
			int rowsUpdated = action.doUpdate();

			logger.debug("Method updateDiscussionList() completed successfully");
			logger.debug(rowsUpdated + " rows updated");
			return rowsUpdated;
		} catch (Exception e) {
			logger.error("Errors occured updating DiscussionList: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}

	/**
	 * Deletes by the bean's id pair and returns the row count from doUpdate, 0 when nothing
	 * matched. Links in DiscussionListItem are not removed by this statement.
	 */
	public int deleteDiscussionList(DBAction action, DiscussionListBean DiscussionList)
			throws Exception
	{
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method deleteDiscussionList()");

		try {
			sql.append("DELETE FROM DiscussionList\n");
            sql.append("WHERE DiscussionListId = ");
            sql.append(UtilString.toSQL(DiscussionList.getDiscussionListId()));
            sql.append("   AND DiscussionGroupId = ");
            sql.append(UtilString.toSQL(DiscussionList.getDiscussionGroupId()));

			if (logger.isDebugEnabled()) logger.debug("DiscussionList DELETE SQL: \n" + sql.toString() + "\n");
			action.setStmtString(sql.toString());
			int rowsDeleted = action.doUpdate();

			logger.debug("Method deleteDiscussionList() completed successfully");
			logger.debug(rowsDeleted + " rows deleted");
			return rowsDeleted;
		} catch (Exception e) {
			logger.error("Errors occured deleting from DiscussionList: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}

	/**
	 * Matches DiscussionListId alone, so no group id is needed; returns the number of rows
	 * deleted.
	 */
	public int deleteDiscussionListById(DBAction action, Integer DiscussionListId)
    		throws Exception
    {
    	StringBuffer sql = new StringBuffer(1024);

    	logger.debug("Entering method deleteDiscussionListById()");

    	try {
    		sql.append("DELETE FROM DiscussionList\n");
            sql.append("WHERE DiscussionListId = ");
            sql.append(UtilString.toSQL(DiscussionListId));

    		if (logger.isDebugEnabled()) logger.debug("DiscussionList DELETE SQL: \n" + sql.toString() + "\n");
    		action.setStmtString(sql.toString());
    		int rowsDeleted = action.doUpdate();

    		logger.debug("Method deleteDiscussionListById() completed successfully");
    		logger.debug(rowsDeleted + " rows deleted");
    		return rowsDeleted;
    	} catch (Exception e) {
    		logger.error("Errors occured deleting from DiscussionList: " + e.getMessage());
    		logger.error("SQL Stmt: \n" + sql.toString());
    		throw e;
    	}
    }

	/**
	 * Deletes every list of one group in a single statement. Their DiscussionListItem rows are
	 * left in place, and removing them takes a separate deleteDiscussionListItemByDiscussionListId
	 * call per list.
	 */
	public int deleteDiscussionListByDiscussionGroupId(DBAction action, Integer DiscussionGroupId)
    		throws Exception
    {
    	StringBuffer sql = new StringBuffer(1024);

    	logger.debug("Entering method deleteDiscussionListByDiscussionGroupId()");

    	try {
    		sql.append("DELETE FROM DiscussionList\n");
            sql.append("WHERE DiscussionGroupId = ");
            sql.append(UtilString.toSQL(DiscussionGroupId));

    		if (logger.isDebugEnabled()) logger.debug("DiscussionList DELETE SQL: \n" + sql.toString() + "\n");
    		action.setStmtString(sql.toString());
    		int rowsDeleted = action.doUpdate();

    		logger.debug("Method deleteDiscussionListByDiscussionGroupId() completed successfully");
    		logger.debug(rowsDeleted + " rows deleted");
    		return rowsDeleted;
    	} catch (Exception e) {
    		logger.error("Errors occured deleting from DiscussionList: " + e.getMessage());
    		logger.error("SQL Stmt: \n" + sql.toString());
    		throw e;
    	}
    }

   /**
    * Counts lists per group for a batch of group ids in one GROUP BY query and maps each group id
    * to its count. A group with no lists yields no row, so it is missing from the map rather than
    * mapped to 0. Duplicate ids in the collection collapse inside the IN list.
    */
   public Map<Integer, Integer> getDiscussionListCountByDiscussionGroup(DBAction action,
           Collection<Integer> discussionGroupIds)
       throws Exception
   {
       logger.debug("Entering method getItemsCountByDiscussionList()");

       Map<Integer, Integer> itemsCountMap = new HashMap<Integer, Integer>();

       // Null or empty input returns the empty map before any SQL is built or run, which also
       // guarantees that the first iter.next() below has an element.
       if ((discussionGroupIds == null) || discussionGroupIds.isEmpty())
           return itemsCountMap;

       StringBuffer sql = new StringBuffer(1024);
       ResultSet result = null;
       try {
           sql.append("SELECT dl.DiscussionGroupId, COUNT(dl.DiscussionListId)\n");
           sql.append("FROM DiscussionList dl\n");
           sql.append("WHERE dl.DiscussionGroupId IN (\n");

           // add Ids to sql
           Iterator<Integer> iter = discussionGroupIds.iterator();
           // Ids are appended with StringBuffer.append, in their toString form rather than through
           // UtilString.toSQL. The first id goes alone and each later one gets a ", " prefix, so
           // no trailing comma remains: ids 3, 7, 9 give "IN (\n3, 7, 9)".
           sql.append(iter.next());
           while (iter.hasNext()) {
               sql.append(", ").append(iter.next());
           }

           sql.append(")\n");
           sql.append("GROUP BY DiscussionGroupId\n");

           // Unlike the other methods, this one writes no debug log of its SQL, so the statement
           // appears in the log only on failure.
           action.setStmtString(sql.toString());
           result = action.doSelect();

           while (result.next()) {
               // Column 1 is the group id and column 2 is the COUNT, and both are converted by
               // ResultSetUtil.getInteger. With ids 3 and 7, where group 3 has two lists and group
               // 7 none, the map ends as {3=2}.
               itemsCountMap.put(ResultSetUtil.getInteger(result.getObject(1)), ResultSetUtil.getInteger(result.getObject(2)));
           }
           return itemsCountMap;

       } catch (Exception e) {
           logger.error("Errors occured selecting from DiscussionList, DiscussionListItem: " + e.getMessage());
           logger.error("SQL Stmt: \n" + sql.toString());
           throw e;
       } finally {
           // Runs also when the query failed; result is null if doSelect never returned.
           action.closeResultSet(result);
       }
   }
}
