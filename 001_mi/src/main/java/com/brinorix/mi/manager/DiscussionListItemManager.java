/*
 * Reads and writes rows of the DiscussionListItem table, which pairs a DiscussionListId with an
 * ItemId and a SortOrder. Every method takes a DBAction from the caller and builds one SQL
 * statement as text, with each value passed through UtilString.toSQL. It sets that text on the
 * action with setStmtString, then runs doSelect, doInsert or doUpdate. Reads turn rows into
 * DiscussionListItemBean objects, and writes other than insert return the affected row count. The
 * class keeps no state between calls apart from the shared logger, so one instance can serve any
 * number of calls.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.DiscussionListItemBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public class DiscussionListItemManager {
	private static final String revisionTag = "$Id: $";

    /**
     *
	 * Log4J instance for logging
	 */
	static Category logger = Category.getInstance(DiscussionListItemManager.class.getName());

    /**
     * Looks up one link by its pair key: both DiscussionListId and ItemId of criteriaBean go into
     * the WHERE clause, so the bean's SortOrder is ignored. Returns null when no row matches, and
     * only the first row if several do.
     */
    public DiscussionListItemBean selectDiscussionListItem(DBAction action, DiscussionListItemBean criteriaBean)
            throws Exception
    {
        // Declared before the try so the catch block can log however much of the statement had
        // been built when the failure happened.
        StringBuffer sql = new StringBuffer(1024);
        ResultSet result = null;

        logger.debug("Entering method selectDiscussionListItem()");

        try {
            sql.append("SELECT DiscussionListId, ItemId, SortOrder\n");
            sql.append("FROM DiscussionListItem\n");

            // criteriaBean must be non-null, since both getters are called on it unconditionally.
            sql.append("WHERE DiscussionListId = ");
            sql.append(UtilString.toSQL(criteriaBean.getDiscussionListId()));
            sql.append("   AND ItemId = ");
            sql.append(UtilString.toSQL(criteriaBean.getItemId()));

            if (logger.isDebugEnabled()) logger.debug("DiscussionListItem SELECT SQL: \n" + sql.toString() + "\n");
            action.setStmtString(sql.toString());
            // doSelect runs whatever statement was last given to setStmtString, so the statement
            // must be set on this same action first.
            result = action.doSelect();

            DiscussionListItemBean DiscussionListItem = null;

            if (result.next()) {
                // Columns are read by position in SELECT order: 1 DiscussionListId and 3 SortOrder
                // go through ResultSetUtil.getInteger, and 2 ItemId is read as a String.
                // Reordering the SELECT list means changing these indexes too.
                DiscussionListItem = new DiscussionListItemBean( //
                    ResultSetUtil.getInteger(result.getObject(1)),
                    result.getString(2),
                    ResultSetUtil.getInteger(result.getObject(3)));
                // Called on every bean built from a row, right after construction, so beans handed
                // out by this manager start with their EB change status reset.
                DiscussionListItem.resetEBChangeStat();
            }
            logger.debug("Method selectDiscussionListItem() completed successfully");
            return DiscussionListItem;

        } catch (Exception e) {
            logger.error("Errors occured obtaining DiscussionListItemBean: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            // The caught exception is rethrown unchanged after logging, so callers see the same
            // type and message.
            throw e;
        } finally {
			// Runs on success and failure alike; result is still null here if the failure happened
			// before doSelect returned.
			action.closeResultSet(result);
		}
    }

    /**
     * Finds a link by ItemId alone. If the item appears in several lists only the first row
     * returned is used, and with no ORDER BY which row that is is not fixed. Returns null when the
     * item is in no list.
     */
    public DiscussionListItemBean selectDiscussionListItemByItemId(DBAction action, String ItemId)
    	throws Exception
	{
		StringBuffer sql = new StringBuffer(1024);
		ResultSet result = null;

		logger.debug("Entering method selectDiscussionListItemByItemId()");

		try {
            sql.append("SELECT DiscussionListId, ItemId, SortOrder\n");
            sql.append("FROM DiscussionListItem\n");

            sql.append("WHERE ItemId = ");
            sql.append(UtilString.toSQL(ItemId));

			if (logger.isDebugEnabled()) logger.debug("DiscussionListItem SELECT SQL: \n" + sql.toString() + "\n");
			action.setStmtString(sql.toString());
			result = action.doSelect();

			DiscussionListItemBean DiscussionListItem = null;

			if (result.next()) {
			    DiscussionListItem = new DiscussionListItemBean( //
                    ResultSetUtil.getInteger(result.getObject(1)),
                    result.getString(2),
                    ResultSetUtil.getInteger(result.getObject(3)));
				DiscussionListItem.resetEBChangeStat();
			}
			logger.debug("Method selectDiscussionListItemByItemId() completed successfully");
			return DiscussionListItem;

		} catch (Exception e) {
			logger.error("Errors occured obtaining DiscussionListItemBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			action.closeResultSet(result);
		}
	}

    /**
     * Returns every item of one list, as an empty ArrayList rather than null when the list has
     * none. The query has no ORDER BY, so SortOrder is not applied and row order is up to the
     * database.
     */
    public List<DiscussionListItemBean> selectDiscussionListItemsByDiscussionListId(DBAction action, Integer DiscussionListId)
            throws Exception
    {
        StringBuffer sql = new StringBuffer(1024);
        ResultSet result = null;

        logger.debug("Entering method selectDiscussionListItemsByDiscussionListId()");

        try {
            sql.append("SELECT DiscussionListId, ItemId, SortOrder\n");
            sql.append("FROM DiscussionListItem\n");

            sql.append("WHERE DiscussionListId = ");
            sql.append(UtilString.toSQL(DiscussionListId));

            if (logger.isDebugEnabled()) logger.debug("DiscussionListItem SELECT SQL: \n" + sql.toString() + "\n");
            action.setStmtString(sql.toString());
            result = action.doSelect();

            List<DiscussionListItemBean> DiscussionListItems = new ArrayList<DiscussionListItemBean>();
            DiscussionListItemBean DiscussionListItem = null;

            // A while loop, unlike the single-row lookups' if, so every matching row is collected.
            while (result.next()) {
                DiscussionListItem = new DiscussionListItemBean( //
                    ResultSetUtil.getInteger(result.getObject(1)),
                    result.getString(2),
                    ResultSetUtil.getInteger(result.getObject(3)));
                DiscussionListItem.resetEBChangeStat();
                DiscussionListItems.add(DiscussionListItem);
            }
            logger.debug("Method selectDiscussionListItemsByDiscussionListId() completed successfully");
            logger.debug(DiscussionListItems.size() + " rows returned");

            return DiscussionListItems;

        } catch (Exception e) {
            logger.error("Errors occured obtaining DiscussionListItemBeans: " + e.getMessage());
            logger.error("SQL Stmt: \n" + sql.toString());
            throw e;
        } finally {
            action.closeResultSet(result);
        }
    }

	/**
	 * Inserts one row with all three columns taken from the bean. Nothing is returned, so a
	 * failure reported by doInsert only shows up as the rethrown exception.
	 */
	public void insertDiscussionListItem(DBAction action, DiscussionListItemBean DiscussionListItem)
			throws Exception
	{
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method insertDiscussionListItem()");

		try {
		    // The column list and the VALUES that follow must stay in the same order:
		    // DiscussionListId, ItemId, SortOrder.
		    sql.append("INSERT INTO DiscussionListItem (");
            sql.append("   DiscussionListId, ItemId, SortOrder ) VALUES (\n");
		    sql.append(UtilString.toSQL(DiscussionListItem.getDiscussionListId()));
			sql.append(",");
            sql.append(UtilString.toSQL(DiscussionListItem.getItemId()));
            sql.append(",");
            sql.append(UtilString.toSQL(DiscussionListItem.getSortOrder()));
			sql.append(")");

			if (logger.isDebugEnabled()) logger.debug("DiscussionListItem INSERT SQL: \n" + sql.toString() + "\n");
			action.setStmtString(sql.toString());
			action.doInsert();

			logger.debug("Method insertDiscussionListItem() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured inserting into DiscussionListItem: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}


	/**
	 * Returns the row count from doUpdate, which is 0 when no row has the bean's DiscussionListId
	 * and ItemId.
	 */
	public int updateDiscussionListItem(DBAction action, DiscussionListItemBean DiscussionListItem)
			throws Exception
	{
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method updateDiscussionListItem()");

		try {
		    sql.append("UPDATE DiscussionListItem \n");
            // The same getItemId() value feeds both SET ItemId and WHERE ItemId, so a matched row
            // keeps its ItemId and only SortOrder takes a new value. For example, a bean (5,
            // "A12", 3) sets SortOrder to 3 on the row for list 5 and item "A12".
            sql.append("SET ItemId = ");
            sql.append(UtilString.toSQL(DiscussionListItem.getItemId()));
            sql.append(", SortOrder = ");
            sql.append(UtilString.toSQL(DiscussionListItem.getSortOrder()));
            sql.append("\n");

            sql.append("WHERE DiscussionListId = ");
            sql.append(UtilString.toSQL(DiscussionListItem.getDiscussionListId()));
            sql.append("   AND ItemId = ");
            sql.append(UtilString.toSQL(DiscussionListItem.getItemId()));

			if (logger.isDebugEnabled()) logger.debug("DiscussionListItem UPDATE SQL: \n" + sql.toString() + "\n");
			action.setStmtString(sql.toString());
			int rowsUpdated = action.doUpdate();

			logger.debug("Method updateDiscussionListItem() completed successfully");
			logger.debug(rowsUpdated + " rows updated");
			return rowsUpdated;
		} catch (Exception e) {
			logger.error("Errors occured updating DiscussionListItem: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}

	/**
	 * Deletes the link named by the bean's DiscussionListId and ItemId through doUpdate, and
	 * returns the number of rows removed, 0 if none matched.
	 */
	public int deleteDiscussionListItem(DBAction action, DiscussionListItemBean DiscussionListItem)
			throws Exception
	{
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method deleteDiscussionListItem()");

		try {
			sql.append("DELETE FROM DiscussionListItem\n");
            sql.append("WHERE DiscussionListId = ");
            sql.append(UtilString.toSQL(DiscussionListItem.getDiscussionListId()));
            sql.append("   AND ItemId = ");
            sql.append(UtilString.toSQL(DiscussionListItem.getItemId()));

			if (logger.isDebugEnabled()) logger.debug("DiscussionListItem DELETE SQL: \n" + sql.toString() + "\n");
			action.setStmtString(sql.toString());
			int rowsDeleted = action.doUpdate();

			logger.debug("Method deleteDiscussionListItem() completed successfully");
			logger.debug(rowsDeleted + " rows deleted");
			return rowsDeleted;
		} catch (Exception e) {
			logger.error("Errors occured deleting from DiscussionListItem: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}

	/**
	 * Matches only ItemId, so this removes the item from every list it belongs to; returns how
	 * many links were deleted.
	 */
	public int deleteDiscussionListItemByItemId(DBAction action, String ItemId)
    		throws Exception
    {
    	StringBuffer sql = new StringBuffer(1024);

    	logger.debug("Entering method deleteDiscussionListItemByItemId()");

    	try {
    		sql.append("DELETE FROM DiscussionListItem\n");
            sql.append("WHERE ItemId = ");
            sql.append(UtilString.toSQL(ItemId));

    		if (logger.isDebugEnabled()) logger.debug("DiscussionListItem DELETE SQL: \n" + sql.toString() + "\n");
    		action.setStmtString(sql.toString());
    		int rowsDeleted = action.doUpdate();

    		logger.debug("Method deleteDiscussionListItemByItemId() completed successfully");
    		logger.debug(rowsDeleted + " rows deleted");
    		return rowsDeleted;
    	} catch (Exception e) {
    		logger.error("Errors occured deleting from DiscussionListItem: " + e.getMessage());
    		logger.error("SQL Stmt: \n" + sql.toString());
    		throw e;
    	}
    }

	/**
	 * Empties one list by deleting all of its links, while the DiscussionList row itself is not
	 * touched here. Returns the number of links removed, 0 for a list that had none.
	 */
	public int deleteDiscussionListItemByDiscussionListId(DBAction action, Integer DiscussionListId)
    		throws Exception
    {
    	StringBuffer sql = new StringBuffer(1024);

    	logger.debug("Entering method deleteDiscussionListItemByDiscussionListId()");

    	try {
    		sql.append("DELETE FROM DiscussionListItem\n");
            sql.append("WHERE DiscussionListId = ");
            sql.append(UtilString.toSQL(DiscussionListId));

    		if (logger.isDebugEnabled()) logger.debug("DiscussionListItem DELETE SQL: \n" + sql.toString() + "\n");
    		action.setStmtString(sql.toString());
    		int rowsDeleted = action.doUpdate();

    		logger.debug("Method deleteDiscussionListItemByDiscussionListId() completed successfully");
    		logger.debug(rowsDeleted + " rows deleted");
    		return rowsDeleted;
    	} catch (Exception e) {
    		logger.error("Errors occured deleting from DiscussionListItem: " + e.getMessage());
    		logger.error("SQL Stmt: \n" + sql.toString());
    		throw e;
    	}
    }

}
