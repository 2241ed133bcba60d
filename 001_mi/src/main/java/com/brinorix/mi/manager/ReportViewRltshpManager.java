package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Category;

/**
 * Data Access Model for managing data from the <code>ReportViewRltshp</code> table.
 */
public class ReportViewRltshpManager {

    private final static String revisionTag = "$Id$";

    //obtain logger instance
    static Category log = Category.getInstance(ReportViewRltshpManager.class.getName());

    public ReportViewRltshpManager() {
    }

    /**
     * Method that will obtain a row from the ReportViewRltshp table based on the specified key.
     *
     * @param da          the DBAction instance.
     * @param reportViewRltshpBean contains the key of the row to retrieve.
     * @return an ReportViewRltshpBean instance populated with the data from the row in the ReportViewRltshp whose
     * key matches the parameter reportViewRltshpBean, null if no data found.
     * @throws Exception all execeptions are trapped and then thrown up
     */
    public ReportViewRltshpBean selectReportViewRltshp(DBAction da, ReportViewRltshpBean reportViewRltshpBean)
            throws Exception {

        // The buffer is declared outside the try so the catch block can log the SQL built so far
        // when an exception is thrown.
        StringBuffer sql = new StringBuffer(1024);
        // Kept outside the try so the finally block can close it on both the return and the
        // rethrow path.
        ResultSet rs = null;

        log.debug("Entering method selectReportViewRltshp()");

        try {
            sql.append("SELECT ReportViewRltshpId, ParentViewId, ChildViewId, RelationshipTypeCode, ParentColumnName,\n");
            sql.append("   ChildColumnName, OrderNumber, ValueOne, ValueTwo, ColumnOperator,\n");
            sql.append("   WhereClauseOperator, BracketsBefore, BracketsAfter, SQLClause, CardinalityCode\n");
            sql.append("FROM ReportViewRltshp\n");
            // All four key columns must match, so the bean passed in needs its parent view id,
            // child view id, order number and relationship id set; its other fields are not used.
            sql.append(" WHERE ParentViewId = ").append(UtilString.toSQL(reportViewRltshpBean.getParentViewId()));
            sql.append("   AND ChildViewId = ").append(UtilString.toSQL(reportViewRltshpBean.getChildViewId()));
            sql.append("   AND OrderNumber = ").append(UtilString.toSQL(reportViewRltshpBean.getOrderNumber()));
            sql.append("   AND ReportViewRltshpId = ").append(UtilString.toSQL(reportViewRltshpBean.getReportViewRltshpId()));
            
            // Guarding the debug call means the SQL string is not built again when debug logging
            // is off.
            if (log.isDebugEnabled()) {
                log.debug("ReportViewRltshp SELECT SQL: \n" + sql.toString() + "\n");
            }

            da.setStmtString(sql.toString());
            rs = da.doSelect();
            ReportViewRltshpBean retVal = null;
            // Only the first row is read; when nothing matches, null is returned rather than an
            // empty bean.
            if (rs.next()) {
                retVal = new ReportViewRltshpBean(
                        ResultSetUtil.getInteger(rs.getObject(1)), // reportViewRltshpId
                        ResultSetUtil.getInteger(rs.getObject(2)), // parentViewId
                        ResultSetUtil.getInteger(rs.getObject(3)), // childViewId
                        rs.getString(4), // relationshipTypeCode
                        rs.getString(5), // parentColumnName
                        rs.getString(6), // childColumnName
                        ResultSetUtil.getInteger(rs.getObject(7)), // orderNumber
                        rs.getString(8), // valueOne
                        rs.getString(9), // valueTwo
                        rs.getString(10), // columnOperator
                        rs.getString(11), // whereClauseOperator
                        ResultSetUtil.getInteger(rs.getObject(12)), // bracketsBefore
                        ResultSetUtil.getInteger(rs.getObject(13)), // bracketsAfter
                        rs.getString(14), // sqlClause
                        rs.getString(15));        // cardinalityCode

                // The change status is reset after the bean is filled from the row, so a bean just
                // loaded does not start out marked as changed.
                retVal.resetEBChangeStat();
            }  // end if

            log.debug("Method selectReportViewRltshp() completed successfully");
            return retVal;
        } catch (Exception ex) {
            log.error("Errors occured obtaining ReportViewRltshpBean: " + ex.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            // The original exception is thrown on unchanged after being logged, so callers see the
            // database error itself.
            throw ex;  // rethrow the exception for the upper layers to process
        } finally {
            // Runs after either return or rethrow, so the result set is always handed back to the
            // DBAction.
            da.closeResultSet(rs);
        }  // end finally
    }  // end selectReportViewRltshp()  ---------------------------------------

    /**
     * Retrieve all the filters for a given reportview
     * @param da the DBAction instance.
     * @param parentViewId the parent view Id of the filters to retrieve.
     * @throws Exception all execeptions are trapped and then thrown up
     */
    public ArrayList<ReportViewRltshpBean> selectReportViewFilters(DBAction da, Integer parentViewId) throws Exception {
        // Filters are stored as rows of type FILTER or DYNAMICFILTER under the report view's id.
        String[] s = {"FILTER", "DYNAMICFILTER"};
        return selectReportViewRltshps(da, parentViewId, s);
    }

    /**
     * Method that will obtain rows from the ReportViewRltshp table based on the specified parentViewId and 
     * relationship type codes.
     *
     * @param da          the DBAction instance.
     * @param parentViewId the parent view Id of the rows to retrieve.
     * @param relationshipTypeCodes the relationship type codes of the rows to retrieve.
     * @return an ArrayList with any rows from the ReportViewRltshp table whose parent view id matches
     * the parameter parentViewId and relationship type code matches, an empty ArrayList if no matching rows are found.
     * @throws Exception all execeptions are trapped and then thrown up
     */
    public ArrayList<ReportViewRltshpBean> selectReportViewRltshps(DBAction da, Integer parentViewId, String[] relationshipTypeCodes)
            throws Exception {
        // Passing a null child view id leaves out the child condition, so all children of the
        // parent view are returned.
        return selectReportViewRltshps(da, parentViewId, null, relationshipTypeCodes);
    }

    /**
     * Method that will obtain rows from the ReportViewRltshp table based on the specified parentViewId and child viewId and
     * relationship type codes.
     *
     * @param da          the DBAction instance.
     * @param relationshipTypeCodes the relationship type codes of the rows to retrieve.
     * @return an ArrayList with any rows from the ReportViewRltshp table whose parent view id matches
     * the parameter parentViewId and child viewId and relationshiptype matches, an empty ArrayList if no matching rows are found.
     * @throws Exception all execeptions are trapped and then thrown up
     */
    public ArrayList<ReportViewRltshpBean> selectReportViewRltshps(DBAction da, Integer parentViewId, Integer childViewId, String[] relationshipTypeCodes)
            throws Exception {
        // An empty code list would produce "IN ()", so the query is skipped and an empty list
        // returned. A null or zero parent id also returns an empty list without touching the
        // database.
        if (relationshipTypeCodes == null || relationshipTypeCodes.length == 0) {
            return new ArrayList<ReportViewRltshpBean>();
        }
        if (parentViewId == null || Const.ZERO.equals(parentViewId)) {
            return new ArrayList<ReportViewRltshpBean>();
        }

        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;

        log.debug("Entering method selectReportViewRltshps()");

        try {
            sql.append("SELECT ReportViewRltshpId, ParentViewId, ChildViewId, RelationshipTypeCode,\n");
            sql.append("   ParentColumnName, ChildColumnName, OrderNumber, ValueOne, ValueTwo,\n");
            sql.append("   ColumnOperator, WhereClauseOperator, BracketsBefore, BracketsAfter, SQLClause,\n");
            sql.append("   CardinalityCode\n");
            sql.append("FROM ReportViewRltshp\n");
            sql.append("WHERE ParentViewId = ").append(UtilString.toSQL(parentViewId));
            // A null childViewId leaves out the child condition, so every child of the parent view
            // is matched.
            if (childViewId != null) {
                sql.append("\nAND ChildViewId = ").append(UtilString.toSQL(childViewId));
            }
            sql.append("\nAND RelationshipTypeCode IN (");
            // Codes are joined with ", " only between entries, so {"FILTER", "DYNAMICFILTER"}
            // yields IN ('FILTER', 'DYNAMICFILTER') with each code passed through
            // UtilString.toSQL.
            for (int i=0;i<relationshipTypeCodes.length;i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(UtilString.toSQL(relationshipTypeCodes[i]));
            }
            sql.append(")\n");
            // Rows come back sorted by OrderNumber, which callers can rely on for the list's
            // order.
            sql.append("ORDER BY OrderNumber\n");

            log.debug("ReportViewRltshp SELECT SQL: \n" + sql.toString() + "\n");

            da.setStmtString(sql.toString());
            rs = da.doSelect();

            // An empty list, never null, is returned when no rows match.
            ArrayList<ReportViewRltshpBean> resultList = new ArrayList<ReportViewRltshpBean>();
            ReportViewRltshpBean retVal = null;
            while (rs.next()) {
                retVal = new ReportViewRltshpBean(
                        ResultSetUtil.getInteger(rs.getObject(1)), // reportViewRltshpId
                        ResultSetUtil.getInteger(rs.getObject(2)), // parentViewId
                        ResultSetUtil.getInteger(rs.getObject(3)), // childViewId
                        rs.getString(4), // relationshipTypeCode
                        rs.getString(5), // parentColumnName
                        rs.getString(6), // childColumnName
                        ResultSetUtil.getInteger(rs.getObject(7)), // orderNumber
                        rs.getString(8), // valueOne
                        rs.getString(9), // valueTwo
                        rs.getString(10), // columnOperator
                        rs.getString(11), // whereClauseOperator
                        ResultSetUtil.getInteger(rs.getObject(12)), // bracketsBefore
                        ResultSetUtil.getInteger(rs.getObject(13)), // bracketsAfter
                        rs.getString(14), // sqlClause
                        rs.getString(15));        // cardinalityCode

                // The change status is reset before the bean is added, so every bean in the list
                // starts out as freshly loaded.
                retVal.resetEBChangeStat();
                resultList.add(retVal);
            }  // end while

            log.debug("Method selectReportViewRltshps() completed successfully");
            log.debug(resultList.size() + " rows returned");
            return resultList;

        } catch (Exception ex) {
            log.error("Errors occured obtaining ReportViewRltshpBeans: " + ex.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw ex;  // rethrow the exception for the upper layers to process
        } finally {
            da.closeResultSet(rs);
        }  // end finally

    }  // end selectReportViewRltshps()  ------------------------------

    /**
     * Method that will retrieve the join (inner, outer and cross) relationships as a tree
     * @param da the DBAction instance.
     * @param viewId the parent view Id of the relationships to retrieve.
     * @throws Exception all execeptions are trapped and then thrown up
     */
    @SuppressWarnings("unchecked")
	public TreeMap<String, ReportViewRltshpBean> selectJoinRltshps(DBAction da, Integer viewId) throws Exception {
        // The three join types are read together so one tree holds every join of the view.
        String[] s = {"INNERJOIN", "OUTERJOIN", "CROSSJOIN"};
        return selectReportViewRltshpTree(da, viewId, s);
    }

    /**
     * Retrieve the procedure parameters tree for a given procedure view id
     * @param da the DBAction instance.
     * @param viewId the procedure view Id.
     * @throws Exception all execeptions are trapped and then thrown up
     */
    @SuppressWarnings("unchecked")
	public TreeMap<String, ReportViewRltshpBean> selectProcedureRltshps(DBAction da, Integer viewId) throws Exception {
        // The procedure's typed parameters and its RETURN row are read into the same tree.
        String[] s = {"PARAMETER_INTEGER", "PARAMETER_NUMERIC", "PARAMETER_TIMESTAMP", "PARAMETER_DATE", 
	"PARAMETER_TEXT", "PARAMETER_BOOLEAN", "RETURN"};
        return selectReportViewRltshpTree(da, viewId, s);
    }

    /**
     * Method that will retrieve the report view relationships for a given relationship type code and parent viewId as a tree.
     * The tree is keyed on reportViewRltshpId|parentColumnName|columnOperator|childColumnName,
     * with the column names URL encoded.
     * @param da the DBAction instance.
     * @param viewId the parent view Id of the relationships to retrieve.
     * @param relationshipTypeCodes the relationship type codes of the rows to retrieve.
     * @throws Exception all execeptions are trapped and then thrown up
     */
    @SuppressWarnings("unchecked")
	public TreeMap<String, ReportViewRltshpBean> selectReportViewRltshpTree(DBAction da, Integer viewId, String[] relationshipTypeCodes) throws Exception {
        // The list comes back in OrderNumber order, and an empty list is returned without a query
        // when viewId is null or zero or no codes are given, so the tree is then empty too.
        ArrayList<ReportViewRltshpBean> list = selectReportViewRltshps(da, viewId, relationshipTypeCodes);
        TreeMap<String, ReportViewRltshpBean> tree = new TreeMap<String, ReportViewRltshpBean>();
        ReportViewRltshpBean bean = null;
        for (Iterator i = list.iterator(); i.hasNext();) {
            bean = (ReportViewRltshpBean) i.next();
            // The key is the relationship id, the URL-encoded parent column name, the column
            // operator as it stands and the URL-encoded child column name, joined by "|". The
            // TreeMap orders these as strings, not numbers, so the OrderNumber ordering of the
            // list is lost. For example, "10|..." sorts before "1|..." because '0' is less than
            // '|', and "10|..." also sorts before "9|...".
            tree.put(bean.getReportViewRltshpId() + "|" + UtilString.URLEncode(bean.getParentColumnName()) + "|" +
                    bean.getColumnOperator() + "|" + UtilString.URLEncode(bean.getChildColumnName()), bean);
        }  // end for(..)
        return tree;
    }  // end selectReportViewRltshpTree()  -----------------

    /**
     * Method that will obtain rows from the ReportViewRltshp table based on the 
     * specified viewId and relationship codes.
     * This method will retrieve the report view relationships where the viewId specified is either a parent or child
     *
     * @param da the DBAction instance.
     * @param relationshipTypeCodes the relationship type codes of the rows to retrieve.
     * @return an ArrayList with any rows from the ReportViewRltshp table with parent or child viewid,
     *         an empty ArrayList if no matching rows are found.
     * @throws Exception all execeptions are trapped and then thrown up
     */
    public ArrayList<ReportViewRltshpBean> selectAllReportViewRltshps(DBAction da, Integer viewId, String[] relationshipTypeCodes)
            throws Exception {
        // As in selectReportViewRltshps, no codes or a null or zero view id give an empty list
        // without running a query, since "IN ()" could not be sent.
        if (relationshipTypeCodes == null || relationshipTypeCodes.length == 0) {
            return new ArrayList<ReportViewRltshpBean>();
        }
        if (viewId == null || Const.ZERO.equals(viewId)) {
            return new ArrayList<ReportViewRltshpBean>();
        }

        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;

        log.debug("Entering method selectAllReportViewRltshps()");

        try {
            sql.append("SELECT ReportViewRltshpId, ParentViewId, ChildViewId, RelationshipTypeCode,\n");
            sql.append("   ParentColumnName, ChildColumnName, OrderNumber, ValueOne, ValueTwo,\n");
            sql.append("   ColumnOperator, WhereClauseOperator, BracketsBefore, BracketsAfter, SQLClause,\n");
            sql.append("   CardinalityCode\n");
            sql.append("FROM ReportViewRltshp\n");
            // The OR is bracketed so that the RelationshipTypeCode filter below applies to both
            // the parent and the child match, not only to the child one.
            sql.append("WHERE (ParentViewId = ").append(UtilString.toSQL(viewId));
            sql.append("\nOR ChildViewId = ").append(UtilString.toSQL(viewId));
            sql.append(")\n");
            sql.append("AND RelationshipTypeCode IN (");
            for (int i=0;i<relationshipTypeCodes.length;i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(UtilString.toSQL(relationshipTypeCodes[i]));
            }
            // This query has no ORDER BY, so unlike the other list selects the row order is
            // whatever the database returns.
            sql.append(")\n");

            if (log.isDebugEnabled()) {
                log.debug("ReportViewRltshp SELECT SQL: \n" + sql.toString() + "\n");
            }

            da.setStmtString(sql.toString());
            rs = da.doSelect();

            ArrayList<ReportViewRltshpBean> resultList = new ArrayList<ReportViewRltshpBean>();
            ReportViewRltshpBean retVal = null;
            while (rs.next()) {
                retVal = new ReportViewRltshpBean(
                        ResultSetUtil.getInteger(rs.getObject(1)), // reportViewRltshpId
                        ResultSetUtil.getInteger(rs.getObject(2)), // parentViewId
                        ResultSetUtil.getInteger(rs.getObject(3)), // childViewId
                        rs.getString(4), // relationshipTypeCode
                        rs.getString(5), // parentColumnName
                        rs.getString(6), // childColumnName
                        ResultSetUtil.getInteger(rs.getObject(7)), // orderNumber
                        rs.getString(8), // valueOne
                        rs.getString(9), // valueTwo
                        rs.getString(10), // columnOperator
                        rs.getString(11), // whereClauseOperator
                        ResultSetUtil.getInteger(rs.getObject(12)), // bracketsBefore
                        ResultSetUtil.getInteger(rs.getObject(13)), // bracketsAfter
                        rs.getString(14), // sqlClause
                        rs.getString(15));        // cardinalityCode

                retVal.resetEBChangeStat();
                resultList.add(retVal);
            }  // end while

            log.debug("Method selectAllReportViewRltshps() completed successfully");
            log.debug(resultList.size() + " rows returned");
            return resultList;

        } catch (Exception ex) {
            log.error("Errors occured obtaining ReportViewRltshpBeans: " + ex.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw ex;  // rethrow the exception for the upper layers to process
        } finally {
            da.closeResultSet(rs);
        }  // end finally

    }  // end selectAllReportViewRltshps()  ------------------------------

    /**
     * Method that will insert a row into the ReportViewRltshp table.
     *
     * @param da          the DBAction instance.
     * @param reportViewRltshpBean contains the data to insert.
     * @throws Exception all execeptions are trapped and then thrown up
     */
    public void insertReportViewRltshp(DBAction da, ReportViewRltshpBean reportViewRltshpBean)
            throws Exception {

        StringBuffer sql = new StringBuffer(1024);

        log.debug("Entering method insertReportViewRltshp()");

        try {
            // The column list and the VALUES list must stay in the same order, fifteen columns
            // each; every value is passed through UtilString.toSQL before being appended.
            sql.append("INSERT INTO ReportViewRltshp (");
            sql.append("   ReportViewRltshpId, ParentViewId, ChildViewId, RelationshipTypeCode, ParentColumnName,\n");
            sql.append("   ChildColumnName, OrderNumber, ValueOne, ValueTwo, ColumnOperator,\n");
            sql.append("   WhereClauseOperator, BracketsBefore, BracketsAfter, SQLClause, CardinalityCode ) VALUES (\n");
            sql.append(UtilString.toSQL(reportViewRltshpBean.getReportViewRltshpId()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getParentViewId()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getChildViewId()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getRelationshipTypeCode()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getParentColumnName()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getChildColumnName()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getOrderNumber()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getValueOne()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getValueTwo()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getColumnOperator()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getWhereClauseOperator()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getBracketsBefore()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getBracketsAfter()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getSQLClause()));
            sql.append(",").append(UtilString.toSQL(reportViewRltshpBean.getCardinalityCode()));
            sql.append(")");

            if (log.isDebugEnabled()) {
                log.debug("ReportViewRltshp INSERT SQL: \n" + sql.toString() + "\n");
            }

            // Insert, update and delete read no result set, so unlike the selects they have no
            // finally block.
            da.setStmtString(sql.toString());
            da.doInsert();
            log.debug("Method insertReportViewRltshp() completed successfully");

        } catch (Exception ex) {
            log.error("Errors occured inserting into ReportViewRltshp: " + ex.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw ex;  // rethrow the exception for the upper layers to process
        }

    }  // end insertReportViewRltshp()  ---------------------------------------

    /**
     * Method that will update a row from the ReportViewRltshp table based on the values
     * in the specified ReportViewRltshpBean.
     *
     * @param da          the DBAction instance.
     * @param reportViewRltshpBean contains the data for the row to update
     * @return Indicates the numbers of rows updated (should be 1 for a successfull update).
     * @throws Exception all execeptions are trapped and then thrown up
     */
    public int updateReportViewRltshp(DBAction da, ReportViewRltshpBean reportViewRltshpBean)
            throws Exception {

        StringBuffer sql = new StringBuffer(1024);

        log.debug("Entering method updateReportViewRltshp()");

        try {
            // ReportViewRltshpId, ParentViewId, ChildViewId and RelationshipTypeCode are never set
            // here; they only take part in locating the row, so the update cannot move a row to
            // another view or type.
            sql.append("UPDATE ReportViewRltshp \n");
            sql.append("SET ParentColumnName = ");
            sql.append(UtilString.toSQL(reportViewRltshpBean.getParentColumnName()));
            sql.append(", ChildColumnName = ");
            sql.append(UtilString.toSQL(reportViewRltshpBean.getChildColumnName()));
            sql.append(", OrderNumber = ");
            sql.append(UtilString.toSQL(reportViewRltshpBean.getOrderNumber()));
            sql.append(", ValueOne = ");
            sql.append(UtilString.toSQL(reportViewRltshpBean.getValueOne()));
            sql.append(", ValueTwo = ");
            sql.append(UtilString.toSQL(reportViewRltshpBean.getValueTwo()));
            sql.append(", ColumnOperator = ");
            sql.append(UtilString.toSQL(reportViewRltshpBean.getColumnOperator()));
            sql.append(", WhereClauseOperator = ");
            sql.append(UtilString.toSQL(reportViewRltshpBean.getWhereClauseOperator()));
            sql.append(", BracketsBefore = ");
            sql.append(UtilString.toSQL(reportViewRltshpBean.getBracketsBefore()));
            sql.append(", BracketsAfter = ");
            sql.append(UtilString.toSQL(reportViewRltshpBean.getBracketsAfter()));
            sql.append(", SQLClause = ");
            sql.append(UtilString.toSQL(reportViewRltshpBean.getSQLClause()));
            sql.append(", CardinalityCode = ");
            sql.append(UtilString.toSQL(reportViewRltshpBean.getCardinalityCode()));
            // The row is located by the key columns of selectReportViewRltshp other than
            // OrderNumber, which is set above; a filter or incremental key has no child view.
            // The count returned is the number of rows that matched.
            sql.append(" WHERE ParentViewId = ").append(UtilString.toSQL(reportViewRltshpBean.getParentViewId()));
            sql.append("   AND ChildViewId ").append(reportViewRltshpBean.getChildViewId() == null ? "IS NULL"
                    : "= " + UtilString.toSQL(reportViewRltshpBean.getChildViewId()));
            sql.append("   AND ReportViewRltshpId = ").append(UtilString.toSQL(reportViewRltshpBean.getReportViewRltshpId()));

            if (log.isDebugEnabled()) {
                log.debug("ReportViewRltshp UPDATE SQL: \n" + sql.toString() + "\n");
            }

            da.setStmtString(sql.toString());
            // doUpdate returns the affected row count, which is 1 when the key matches and 0 when
            // it does not.
            int retVal = da.doUpdate();
            log.debug("Method updateReportViewRltshp() completed successfully");
            log.debug(retVal + " rows updated");

            return retVal;

        } catch (Exception ex) {
            log.error("Errors occured updating ReportViewRltshp: " + ex.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw ex;  // rethrow the exception for the upper layers to process
        }

    }  // end updateReportViewRltshp()  ---------------------------------------

    /**
     * Method that will delete a row from the ReportViewRltshp table based on the
     * specified reportViewRltshpId.
     *
     * @param da          the DBAction instance.
     * @param reportViewRltshpId the reportViewRltshpId of the report view relationship to delete
     * @return Indicates the numbers of rows deleted (should be 1 for a successfull update).
     * @throws Exception all execeptions are trapped and then thrown up
     */
    public int deleteReportViewRltshp(DBAction da, Integer reportViewRltshpId)
            throws Exception {

        StringBuffer sql = new StringBuffer(1024);

        log.debug("Entering method deleteReportViewRltshp()");

        try {
            sql.append("DELETE FROM ReportViewRltshp\n");
            // Only the relationship id is used, so one call removes a single relationship whatever
            // its views or order number.
            sql.append(" WHERE ReportViewRltshpId = ").append(UtilString.toSQL(reportViewRltshpId));

            if (log.isDebugEnabled()) {
                log.debug("ReportViewRltshp DELETE SQL: \n" + sql.toString() + "\n");
            }

            da.setStmtString(sql.toString());
            // Deletes go through doUpdate as well, and the count returned is the number of rows
            // removed.
            int retVal = da.doUpdate();
            log.debug("Method deleteReportViewRltshp() completed successfully");
            log.debug(retVal + " rows deleted");

            return retVal;

        } catch (Exception ex) {
            log.error("Errors occured deleting from ReportViewRltshp: " + ex.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw ex;  // rethrow the exception for the upper layers to process
        }

    }  // deleteReportViewRltshp() --------------------------------------------------

    /**
     * Delete all the rows for a given parent report view
     * @param da the DBAction instance.
     * @param parentViewId the parent view Id of the rows to delete.
     * @return the number of rows deleted.
     * @throws Exception all execeptions are trapped and then thrown up
     */
    public int deleteReportViewRltshpByParentView(DBAction da, Integer parentViewId)
            throws Exception {

        StringBuffer sql = new StringBuffer(1024);

        log.debug("Entering method deleteReportViewRltshp()");

        try {
            sql.append("DELETE FROM ReportViewRltshp\n");
            // Every row with this parent is removed whatever its relationship type, which covers
            // joins, filters and parameters alike; rows where the view is only the child are left
            // in place.
            sql.append(" WHERE ParentViewId = ").append(UtilString.toSQL(parentViewId));

            if (log.isDebugEnabled()) {
                log.debug("ReportViewRltshp DELETE SQL: \n" + sql.toString() + "\n");
            }

            da.setStmtString(sql.toString());
            int retVal = da.doUpdate();
            log.debug("Method deleteReportViewRltshp() completed successfully");
            log.debug(retVal + " rows deleted");

            return retVal;

        } catch (Exception ex) {
            log.error("Errors occured deleting from ReportViewRltshp: " + ex.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw ex;  // rethrow the exception for the upper layers to process
        }

    }  // deleteReportViewRltshpByParentView() --------------------------------------------------

    /**
     * Method that will obtain rows from the ReportViewRltshp table based on the specified childViewId and/or childColumnName and
     * relationship type codes.
     *
     * @param da the DBAction instance.
     * @param relationshipTypeCodes the relationship type codes of the rows to retrieve.
     * @return an ArrayList with any rows from the ReportViewRltshp table whose child view id and/or child column name match
     * the given parameters and relationship type code matches, an empty ArrayList if no matching rows are found.
     * @throws Exception all execeptions are trapped and then thrown up
     */
    public ArrayList<ReportViewRltshpBean> selectReportViewRltshpsByChild(DBAction da, Integer childViewId,
              String childColumnName, String[] relationshipTypeCodes)
            throws Exception {
        // No codes give an empty list without a query, because the IN list below needs at least
        // one entry.
        if (relationshipTypeCodes == null || relationshipTypeCodes.length == 0) {
            return new ArrayList<ReportViewRltshpBean>();
        }
        boolean bHaveChildID = true;
        if (childViewId == null || Const.ZERO.equals(childViewId)) {
            bHaveChildID = false;
        }
        boolean bHaveChildColumnName = true;
        if(UtilString.isNullOrEmpty(childColumnName)) {
            bHaveChildColumnName = false;
        }
        // With neither a child id nor a child column name there would be no WHERE clause, and the
        // "AND RelationshipTypeCode" appended below would then follow FROM directly. Returning
        // early keeps that AND always preceded by a WHERE.
        if(!bHaveChildID && !bHaveChildColumnName) {
            return new ArrayList<ReportViewRltshpBean>();
        }

        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;

        log.debug("Entering method selectReportViewRltshpsByChild()");

        try {
            sql.append("SELECT ReportViewRltshpId, ParentViewId, ChildViewId, RelationshipTypeCode,\n");
            sql.append("   ParentColumnName, ChildColumnName, OrderNumber, ValueOne, ValueTwo,\n");
            sql.append("   ColumnOperator, WhereClauseOperator, BracketsBefore, BracketsAfter, SQLClause,\n");
            sql.append("   CardinalityCode\n");
            sql.append("FROM ReportViewRltshp\n");
            // A zero or null child id counts as absent, so the WHERE clause is made of the child
            // id, the child column name, or both, joined by AND.
            if(bHaveChildID) {
              sql.append("WHERE ChildViewId = ").append(UtilString.toSQL(childViewId));
            }
            if(bHaveChildColumnName) {
                if(!bHaveChildID) {
                    sql.append("WHERE ");
                } else {
                    sql.append("\nAND ");
                }
              // The child column name is compared exactly as given, with no change of case.
              sql.append("ChildColumnName = ").append(UtilString.toSQL(childColumnName));
            }
            sql.append("\nAND RelationshipTypeCode IN (");
            for (int i=0;i<relationshipTypeCodes.length;i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(UtilString.toSQL(relationshipTypeCodes[i]));
            }
            sql.append(")\n");
            sql.append("ORDER BY OrderNumber\n");
           
            log.debug("ReportViewRltshp SELECT SQL: \n" + sql.toString() + "\n");

            da.setStmtString(sql.toString());
            rs = da.doSelect();

            ArrayList<ReportViewRltshpBean> resultList = new ArrayList<ReportViewRltshpBean>();
            ReportViewRltshpBean retVal = null;
            while (rs.next()) {
                retVal = new ReportViewRltshpBean(
                        ResultSetUtil.getInteger(rs.getObject(1)), // reportViewRltshpId
                        ResultSetUtil.getInteger(rs.getObject(2)), // parentViewId
                        ResultSetUtil.getInteger(rs.getObject(3)), // childViewId
                        rs.getString(4), // relationshipTypeCode
                        rs.getString(5), // parentColumnName
                        rs.getString(6), // childColumnName
                        ResultSetUtil.getInteger(rs.getObject(7)), // orderNumber
                        rs.getString(8), // valueOne
                        rs.getString(9), // valueTwo
                        rs.getString(10), // columnOperator
                        rs.getString(11), // whereClauseOperator
                        ResultSetUtil.getInteger(rs.getObject(12)), // bracketsBefore
                        ResultSetUtil.getInteger(rs.getObject(13)), // bracketsAfter
                        rs.getString(14), // sqlClause
                        rs.getString(15));        // cardinalityCode

                retVal.resetEBChangeStat();
                resultList.add(retVal);
            }  // end while

            log.debug("Method selectReportViewRltshpsByChild() completed successfully");
            log.debug(resultList.size() + " rows returned");
            return resultList;

        } catch (Exception ex) {
            log.error("Errors occured obtaining ReportViewRltshpBeans: " + ex.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw ex;  // rethrow the exception for the upper layers to process
        } finally {
            da.closeResultSet(rs);
        }  // end finally

    }  // end selectReportViewRltshpsByChild()  ------------------------------

    /**
     * Method that will obtain the rows from the ReportViewRltshp table that link viewId and otherView,
     * in either direction. The relationship type codes must be non-empty but do not filter the rows.
     *
     * @param da          the DBAction instance.
     * @param viewId the view Id whose side of each relationship gives the map key.
     * @param otherView the other view Id of the relationships.
     * @param relationshipTypeCodes the relationship type codes; nothing is retrieved if null or empty.
     * @return a Map of the matching rows keyed by the column name on the viewId side,
     * an empty Map if no matching rows are found.
     * @throws Exception all execeptions are trapped and then thrown up
     */
    public Map<String, ReportViewRltshpBean> selectRltshpsForView(DBAction da, Integer viewId,  Integer otherView, String[] relationshipTypeCodes)
            throws Exception {
        // The relationship type codes are only checked for null or empty here; they do not narrow
        // the rows the query returns.
        if (relationshipTypeCodes == null || relationshipTypeCodes.length == 0) {
            return new HashMap<String, ReportViewRltshpBean>();
        }
        if (viewId == null || Const.ZERO.equals(viewId)) {
            return new HashMap<String, ReportViewRltshpBean>();
        }

        StringBuffer sql = new StringBuffer(1024);
        ResultSet rs = null;

        log.debug("Entering method selectReportViewRltshps()");

        try {
            sql.append("SELECT ReportViewRltshpId, ParentViewId, ChildViewId, RelationshipTypeCode,\n");
            sql.append("   ParentColumnName, ChildColumnName, OrderNumber, ValueOne, ValueTwo,\n");
            sql.append("   ColumnOperator, WhereClauseOperator, BracketsBefore, BracketsAfter, SQLClause,\n");
            sql.append("   CardinalityCode\n");
            sql.append("FROM ReportViewRltshp\n");
            // Each bracket pairs one direction of the link, so rows from viewId to otherView and
            // from otherView to viewId both match. The relationship type codes are not added to
            // this WHERE clause, so rows of every type between the two views are returned.
            sql.append("WHERE (ParentViewId = ").append(UtilString.toSQL(viewId));
            sql.append("\nAND ChildViewId = ").append(UtilString.toSQL(otherView));
            sql.append(") OR (ParentViewId = ").append(UtilString.toSQL(otherView));
            sql.append("\nAND ChildViewId = ").append(UtilString.toSQL(viewId));
            sql.append(")");
            sql.append("ORDER BY OrderNumber\n");
            log.debug("ReportViewRltshp SELECT SQL: \n" + sql.toString() + "\n");

            da.setStmtString(sql.toString());
            rs = da.doSelect();

            // An empty map, never null, is returned when no rows match.
            Map<String, ReportViewRltshpBean> resultList = new HashMap<String, ReportViewRltshpBean>();
            ReportViewRltshpBean retVal = null;
            while (rs.next()) {
                retVal = new ReportViewRltshpBean(
                        ResultSetUtil.getInteger(rs.getObject(1)), // reportViewRltshpId
                        ResultSetUtil.getInteger(rs.getObject(2)), // parentViewId
                        ResultSetUtil.getInteger(rs.getObject(3)), // childViewId
                        rs.getString(4), // relationshipTypeCode
                        rs.getString(5), // parentColumnName
                        rs.getString(6), // childColumnName
                        ResultSetUtil.getInteger(rs.getObject(7)), // orderNumber
                        rs.getString(8), // valueOne
                        rs.getString(9), // valueTwo
                        rs.getString(10), // columnOperator
                        rs.getString(11), // whereClauseOperator
                        ResultSetUtil.getInteger(rs.getObject(12)), // bracketsBefore
                        ResultSetUtil.getInteger(rs.getObject(13)), // bracketsAfter
                        rs.getString(14), // sqlClause
                        rs.getString(15));        // cardinalityCode

                retVal.resetEBChangeStat();
                // A row whose parent is viewId is keyed by its parent column, any other row by its
                // child column, so the key is always the column on the viewId side. When viewId
                // equals otherView, every row takes the parent branch. Rows sharing a key
                // overwrite each other in the HashMap, so the last one read, the highest
                // OrderNumber, is kept.
                if(retVal.getParentViewId().equals(viewId)) {
                    resultList.put(retVal.getParentColumnName(), retVal);
                } else {
                    resultList.put(retVal.getChildColumnName(), retVal);
                }
            }  // end while

            log.debug("Method selectReportViewRltshps() completed successfully");
            log.debug(resultList.size() + " rows returned");
            return resultList;

        } catch (Exception ex) {
            log.error("Errors occured obtaining ReportViewRltshpBeans: " + ex.getMessage());
            log.error("SQL Stmt: \n" + sql.toString());
            throw ex;  // rethrow the exception for the upper layers to process
        } finally {
            da.closeResultSet(rs);
        }  // end finally

    }  // end selectRltshpsForView()  ------------------------------




} // end of class
