/*
 * Reads, copies, inserts, deletes and rewrites rows of the ReportAssociateField table. Each row
 * ties an association id to a parent field id, a child filter id, an SQL where clause and a
 * hierarchy level. Every method takes a DBAction from the caller, builds SQL text in a buffer with
 * values rendered by UtilString.toSQL, sets it on the DBAction and runs it through doSelect,
 * doInsert or doUpdate. Select methods turn each row into a ReportAssociateFieldBean, call
 * resetEBChangeStat on it, and collect the beans in a list or in lists keyed by association id or
 * report group id. On any exception a method logs the message and the SQL built so far, then
 * rethrows. The class keeps no state beyond its static logger, and some filter-id rewrite methods
 * run several statements in a fixed order on one DBAction.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

public class ReportAssociateFieldManager {
	private final static String revisionTag = "$Id: ReportAssociateFieldManager.java,v 1.21 2014/06/19 07:07:41 devuser Exp $";

	/**
	 * Shared log4j category for all instances. Each method logs its full SQL text at debug level
	 * before running it, and logs it again at error level when the statement fails.
	 */
	static Category logger = Category.getInstance(ReportAssociateFieldManager.class.getName());
	
	/**
	 * Returns the fields of one association sorted by HierarchyLevel, ascending, so the lowest
	 * level comes first. The list is empty, never null, when no row matches.
	 */
	public ArrayList<ReportAssociateFieldBean> selectFieldsByAssociation(DBAction dbAction, Integer assocId) throws Exception {
		StringBuffer selectStmt = new StringBuffer(1024);
		ResultSet rSet = null;
		logger.debug("Entering method selectReportAssociateFields()");
		try {
			selectStmt.append("SELECT AssociationId, ParentFieldId, ChildFilterId, SQLWhereClause, HierarchyLevel\n");
			selectStmt.append("FROM ReportAssociateField\n");
			// The id is turned into literal SQL text by UtilString.toSQL and spliced into the
			// statement. No bind parameters are used anywhere in this class.
			selectStmt.append("WHERE AssociationId = ").append(UtilString.toSQL(assocId)).append("\n");
			selectStmt.append("ORDER BY HierarchyLevel\n");
			logger.debug("ReportAssociateField SELECT SQL: \n" + selectStmt.toString() + "\n");
			// The text must be set on dbAction before doSelect, which runs the statement just set.
			dbAction.setStmtString(selectStmt.toString());
			rSet = dbAction.doSelect();
			ArrayList<ReportAssociateFieldBean> beans = new ArrayList<ReportAssociateFieldBean>();
			Integer id, childId, parentId, level;
			String whereClause;
			id = childId = parentId = level = null;
			whereClause = null;
			while (rSet.next()) {
				// Columns are read by position, so the constructor order (association id, parent
				// field id, child filter id, where clause, hierarchy level) must match the SELECT
				// list. ResultSetUtil.getInteger converts each raw column object to an Integer.
				ReportAssociateFieldBean raf = new ReportAssociateFieldBean(
						ResultSetUtil.getInteger(rSet.getObject(1)),
						ResultSetUtil.getInteger(rSet.getObject(2)),
						ResultSetUtil.getInteger(rSet.getObject(3)),
						rSet.getString(4),
						ResultSetUtil.getInteger(rSet.getObject(5)));
				// Every bean built from a row in this class gets resetEBChangeStat before it is
				// returned. A new select path should do the same to hand out beans in the same
				// state.
				raf.resetEBChangeStat();
				beans.add(raf);
			}
			logger.debug("Method selectReportAssociateField() completed successfully");
			// Here the size equals the row count, since each row adds exactly one bean.
			logger.debug(beans.size() + " rows returned");
			return beans;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportAssociateFieldBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + selectStmt.toString());
			// The original exception is rethrown after logging, so the caller sees its own type
			// and message.
			throw e;
		} finally {
			// Runs on success and on failure. If setup or doSelect threw, rSet is still null when
			// it reaches closeResultSet.
			dbAction.closeResultSet(rSet);
		}
	}

	/**
	 * Loads the fields of several associations in one query and groups them by association id. A
	 * null or empty list returns an empty map without touching the database. Ids with no rows get
	 * no key, so callers must expect a null from get as well as a list.
	 */
	public HashMap<Integer, ArrayList<ReportAssociateFieldBean >> selectFieldsByAssociationList(DBAction dbAction, List<Integer> assocIds) throws Exception {
		HashMap<Integer, ArrayList<ReportAssociateFieldBean >> beans = new HashMap<Integer, ArrayList<ReportAssociateFieldBean>>();
		if (assocIds == null || assocIds.isEmpty())
			return beans;
		StringBuffer selectStmt = new StringBuffer(1024);
		ResultSet rSet = null;
		logger.debug("Entering method selectReportAssociateFields()");
		try {
			selectStmt.append("SELECT AssociationId, ParentFieldId, ChildFilterId, SQLWhereClause, HierarchyLevel\n");
			selectStmt.append("FROM ReportAssociateField\n");
			// The IN list opens with the literal -1 so every real id can be appended with a
			// leading comma and the list is never empty. For ids 5 and 9 the clause reads IN
			// (-1,5,9). A row whose AssociationId is -1 would also be returned.
			selectStmt.append("WHERE AssociationId IN (-1");
			for (Integer aId : assocIds)
				selectStmt.append(",").append(UtilString.toSQL(aId));
			selectStmt.append(")");
			// Sorting the whole result by HierarchyLevel means each per-association list, filled
			// in row order, is also sorted by level.
			selectStmt.append("\nORDER BY HierarchyLevel\n");
			logger.debug("ReportAssociateField SELECT SQL: \n" + selectStmt.toString() + "\n");
			dbAction.setStmtString(selectStmt.toString());

			rSet = dbAction.doSelect();
			Integer id = null;
			String whereClause = null;
			while (rSet.next()) {
				ReportAssociateFieldBean raf = new ReportAssociateFieldBean(
						ResultSetUtil.getInteger(rSet.getObject(1)),
						ResultSetUtil.getInteger(rSet.getObject(2)),
						ResultSetUtil.getInteger(rSet.getObject(3)),
						rSet.getString(4),
						ResultSetUtil.getInteger(rSet.getObject(5)));
				raf.resetEBChangeStat();
				// Fetches the list for the row's association or starts a new one on first sight.
				// The put runs on every row but just stores the same list again.
				ArrayList<ReportAssociateFieldBean> rfs = beans.get(raf.getAssociationId());
				if (rfs == null) rfs = new ArrayList<ReportAssociateFieldBean>();
				rfs.add(raf);
				beans.put(raf.getAssociationId(), rfs);
			}
			logger.debug("Method selectReportAssociateField() completed successfully");
			// The size is the number of distinct association ids, not rows. For example, three
			// rows over two associations log 2.
			logger.debug(beans.size() + " rows returned");
			return beans;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportAssociateFieldBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + selectStmt.toString());
			throw e;
		} finally {
			dbAction.closeResultSet(rSet);
		}
	}
	
	/**
	 * Joins ReportAssociate to find every association whose ParentReportId is reportId, and groups
	 * their field rows by association id. The query sorts by the associations' SortOrder only.
	 * Within one association the row order is whatever the database returns, since HierarchyLevel
	 * is not in the ORDER BY.
	 */
	public HashMap<Integer, ArrayList<ReportAssociateFieldBean>> selectReportAssociateFields(DBAction dbAction, Integer reportId) throws Exception {
		StringBuffer selectStmt = new StringBuffer(1024);
		ResultSet rSet = null;
		logger.debug("Entering method selectReportAssociateFields()");
		try {
			selectStmt.append("SELECT b.AssociationId, b.ParentFieldId, b.ChildFilterId, b.SQLWhereClause, b.HierarchyLevel\n");
			selectStmt.append("FROM ReportAssociate a, ReportAssociateField b\n");
			selectStmt.append("WHERE a.ParentReportId = ").append(UtilString.toSQL(reportId)).append("\n");
			selectStmt.append("AND a.AssociationId = b.AssociationId\n");
			selectStmt.append("ORDER BY a.SortOrder\n");
			logger.debug("ReportAssociateField SELECT SQL: \n" + selectStmt.toString() + "\n");
			dbAction.setStmtString(selectStmt.toString());
			rSet = dbAction.doSelect();
			// A HashMap keeps no insertion order, so the SortOrder from the query does not carry
			// over to the order of keys.
			HashMap<Integer, ArrayList<ReportAssociateFieldBean>> beans = new HashMap<Integer, ArrayList<ReportAssociateFieldBean>>();
			Integer id, childId, parentId, level;
			id = childId = parentId = level = null;
			String whereClause = null;
			// Counts rows rather than map keys, so the log shows the row total.
			int numResults = 0;
			while (rSet.next()) {
				ReportAssociateFieldBean raf = new ReportAssociateFieldBean(
						ResultSetUtil.getInteger(rSet.getObject(1)),
						ResultSetUtil.getInteger(rSet.getObject(2)),
						ResultSetUtil.getInteger(rSet.getObject(3)),
						rSet.getString(4),
						ResultSetUtil.getInteger(rSet.getObject(5)));
				raf.resetEBChangeStat();
				ArrayList<ReportAssociateFieldBean> rel = beans.get(raf.getAssociationId());
				if (rel == null) {
					rel = new ArrayList<ReportAssociateFieldBean>();
					beans.put(raf.getAssociationId(), rel);
				}
				rel.add(raf);
				numResults++;
			}
			logger.debug("Method selectReportAssociateFields() completed successfully");
			logger.debug(numResults + " results returned");
			return beans;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportAssociateFieldBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + selectStmt.toString());
			throw e;
		} finally {
			dbAction.closeResultSet(rSet);
		}
	}
	
		/**
		 * Same join and grouping as the single-report form, but for any number of parent reports
		 * in one query. Associations from different reports end up side by side in one map keyed
		 * by association id. No ORDER BY is used, so the bean order inside each list is whatever
		 * the database returns.
		 */
		public Map<Integer, ArrayList<ReportAssociateFieldBean>> selectReportAssociateFields(DBAction dbAction, Collection<Integer> reportIds) throws Exception {
		StringBuffer selectStmt = new StringBuffer(1024);
		ResultSet rSet = null;
		logger.debug("Entering method selectReportAssociateFields()");
		// Null or empty input returns an empty map before any SQL is built, which also keeps the
		// IN list below from being empty.
		if (reportIds == null || reportIds.size() == 0)
			return new HashMap<Integer, ArrayList<ReportAssociateFieldBean>>();
		try {
			selectStmt.append("SELECT b.AssociationId, b.ParentFieldId, b.ChildFilterId, b.SQLWhereClause, b.HierarchyLevel\n");
			selectStmt.append("FROM ReportAssociate a, ReportAssociateField b\n");
			selectStmt.append("WHERE a.ParentReportId IN (");

			// first suppresses the separator before the first id, so ids 3 and 7 give IN (3, 7).
			boolean first = true;
			for (Integer reportId : reportIds) {
				if (!first) selectStmt.append(", ");
				selectStmt.append(UtilString.toSQL(reportId));
				first = false;
			}
			selectStmt.append(")\n");
			selectStmt.append("AND a.AssociationId = b.AssociationId\n");
			logger.debug("ReportAssociateField SELECT SQL: \n" + selectStmt.toString() + "\n");
			dbAction.setStmtString(selectStmt.toString());

			rSet = dbAction.doSelect();
			Map<Integer, ArrayList<ReportAssociateFieldBean>> beanMap = new HashMap<Integer, ArrayList<ReportAssociateFieldBean>>();
			Integer id, childId, parentId, level;
			id = childId = parentId = level = null;
			String whereClause = null;
			while (rSet.next()) {
				ReportAssociateFieldBean raf = new ReportAssociateFieldBean(
						ResultSetUtil.getInteger(rSet.getObject(1)),
						ResultSetUtil.getInteger(rSet.getObject(2)),
						ResultSetUtil.getInteger(rSet.getObject(3)),
						rSet.getString(4),
						ResultSetUtil.getInteger(rSet.getObject(5)));
				raf.resetEBChangeStat();
				ArrayList<ReportAssociateFieldBean> field = beanMap.get(raf.getAssociationId());
				if (field == null) {
					field = new ArrayList<ReportAssociateFieldBean>();
					beanMap.put(raf.getAssociationId(), field);
				}
				field.add(raf);
			}
			logger.debug("Method selectReportAssociateFields() completed successfully");
			return beanMap;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportAssociateFieldBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + selectStmt.toString());
			throw e;
		} finally {
			dbAction.closeResultSet(rSet);
		}
	}

	/**
	 * Copies every field row of fromAssId to toAssId in one INSERT ... SELECT. Parent field, child
	 * filter, where clause and level are kept, and only the association id is replaced. No rows
	 * are read into Java. A source with no rows inserts nothing and raises no error here. Calling
	 * it twice with the same pair issues the same insert twice, and whether the duplicates are
	 * refused depends on the table's keys.
	 */
	public void cloneAssociateFields(DBAction dbAction, Integer fromAssId, Integer toAssId) throws Exception {
		StringBuffer insertStmt = new StringBuffer(1024);
		logger.debug("Entering method cloneAssociateFields()");
		try {
			insertStmt.append("INSERT INTO ReportAssociateField\n");
			insertStmt.append("   (AssociationId, ParentFieldId, ChildFilterId, SQLWhereClause, HierarchyLevel)\n");
			// toAssId is written as a literal in the SELECT list, so every copied row takes the
			// new id.
			insertStmt.append("SELECT ").append(UtilString.toSQL(toAssId)).append(", ParentFieldId, ChildFilterId, SQLWhereClause, HierarchyLevel\n");
			insertStmt.append("FROM ReportAssociateField\n");
			insertStmt.append("WHERE AssociationId = ").append(UtilString.toSQL(fromAssId));
			logger.debug("ReportAssociateField INSERT SQL: \n" + insertStmt.toString() + "\n");
			dbAction.setStmtString(insertStmt.toString());
			dbAction.doInsert();
			logger.debug("Method cloneAssociateFields() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportAssociateFieldBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + insertStmt.toString());
			throw e;
		}
	}
	
	/**
	 * Inserts one row from the bean's five getters, in the same order as the column list. Each
	 * value, including the free-text where clause, is rendered by UtilString.toSQL. The bean's
	 * change state is not touched here.
	 */
	public void insertReportAssociateField(DBAction dbAction, ReportAssociateFieldBean raf) throws Exception {
		StringBuffer insertStmt = new StringBuffer(1024);
		logger.debug("Entering method insertReportAssociateField()");
		try {
			insertStmt.append("INSERT INTO ReportAssociateField (\n");
			insertStmt.append("   AssociationId, ParentFieldId, ChildFilterId, SQLWhereClause, HierarchyLevel) VALUES (\n");
			insertStmt.append(UtilString.toSQL(raf.getAssociationId())).append(", ");
			insertStmt.append(UtilString.toSQL(raf.getParentFieldId())).append(", ");
			insertStmt.append(UtilString.toSQL(raf.getChildFilterId())).append(", ");
			insertStmt.append(UtilString.toSQL(raf.getSQLWhereClause())).append(", ");
			insertStmt.append(UtilString.toSQL(raf.getHierarchyLevel())).append(")\n");
			logger.debug("ReportAssociateField INSERT SQL: \n" + insertStmt.toString() + "\n");
			dbAction.setStmtString(insertStmt.toString());
			dbAction.doInsert();
			logger.debug("Method insertReportAssociateField() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured inserting into ReportAssociateField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + insertStmt.toString());
			throw e;
		}
	}
	
	/**
	 * Matches on association, parent field and child filter ids only; SQLWhereClause and
	 * HierarchyLevel play no part. Returns the doUpdate count, which is 0 when nothing matched and
	 * can exceed 1 if several rows share those three ids.
	 */
	public int deleteReportAssociateField(DBAction dbAction, ReportAssociateFieldBean raf) throws Exception {
		StringBuffer deleteStmt = new StringBuffer(1024);
		logger.debug("Entering method deleteReportAssociateField()");
		try {
			deleteStmt.append("DELETE FROM ReportAssociateField\n");
			deleteStmt.append("WHERE AssociationId = ").append(UtilString.toSQL(raf.getAssociationId())).append("\n");
			deleteStmt.append("AND ParentFieldId = ").append(UtilString.toSQL(raf.getParentFieldId())).append("\n");
			deleteStmt.append("AND ChildFilterId = ").append(UtilString.toSQL(raf.getChildFilterId())).append("");
			logger.debug("ReportAssociateField DELETE SQL: \n" + deleteStmt.toString() + "\n");
			dbAction.setStmtString(deleteStmt.toString());
			int rowCount = dbAction.doUpdate();
			logger.debug("Method deleteReportAssociateField() completed successfully");
			logger.debug(rowCount + " rows deleted");
			return rowCount;
		} catch (Exception e) {
			logger.error("Errors occured deleting from ReportAssociateField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + deleteStmt.toString());
			throw e;
		}
	}
	
	/**
	 * Removes every field row of one association and returns how many went. A caller that rebuilds
	 * an association's fields with cloneAssociateFields or insertReportAssociateField runs this
	 * first, so the old rows are not kept beside the new ones.
	 */
	public int deleteReportAssociateFields(DBAction dbAction, Integer assocId) throws Exception {
		StringBuffer deleteStmt = new StringBuffer(1024);
		logger.debug("Entering method deleteReportAssociateFields()");
		try {
			deleteStmt.append("DELETE FROM ReportAssociateField\n");
			deleteStmt.append("WHERE AssociationId = ").append(UtilString.toSQL(assocId)).append("");
			logger.debug("ReportAssociateField DELETE SQL: \n" + deleteStmt.toString() + "\n");
			dbAction.setStmtString(deleteStmt.toString());
			int rowCount = dbAction.doUpdate();
			logger.debug("Method deleteReportAssociateField() completed successfully");
			logger.debug(rowCount + " rows deleted");
			return rowCount;
		} catch (Exception e) {
			logger.error("Errors occured deleting from ReportAssociateField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + deleteStmt.toString());
			throw e;
		}
	}

	// ***** METHOD - selectDashboardFilterLinks ************************************************************/
	// *	Searches through dataset for applicable filter links, builds and returns HashMap of results	   */
	// *	@param dbAction - DB Connection																   */	
	// *	@param placement - placement code of the applicable dashboard associations						   */
	// *	@param filterIds - List of filters to search for										       */
	// *												                  								   */
	// *	returns HashMap<Integer, List<ReportAssociateFieldBean>> -  collected results				   */
	// *************************************************************************************************** */
	public Map<Integer, List<ReportAssociateFieldBean>> selectDashboardFilterLinks(DBAction dbAction, String placement, Collection<Integer> filterIds) throws Exception {
		
		// test for null/empty list of filterIds
		if (filterIds == null || filterIds.size() == 0)
			return new HashMap<Integer, List<ReportAssociateFieldBean>>();
		
		// build string of filterIds
		StringBuilder filterIdString = new StringBuilder();
		// The id list is rendered once and reused in both IN clauses below. For ids 4 and 8,
		// filterStr is (4, 8).
		filterIdString.append("(");
		boolean first = true;
		for (Integer filterId : filterIds) {
			if (!first) filterIdString.append(", ");
			filterIdString.append(UtilString.toSQL(filterId));
			first = false;
		}
		filterIdString.append(")");
		String filterStr = filterIdString.toString();
		
		// setup stmt buffer and result set objects
		StringBuilder selectStmt = new StringBuilder(1024);
		ResultSet rSet = null;
		
		logger.debug("Entering method selectDashboardFilterLinks()");
		try {
			
			// build the SQL Statement
			selectStmt.append("SELECT a.ReportGroupId, b.AssociationId, b.ParentFieldId, b.ChildFilterId, b.SQLWhereClause, b.HierarchyLevel\n");
			selectStmt.append("FROM ReportAssociate a, ReportAssociateField b\n");
			// Only associations of relationship type ANALYTICDASHBOARD with the given placement
			// code take part.
			selectStmt.append("WHERE a.RltshpTypeCode = 'ANALYTICDASHBOARD'\n");
			selectStmt.append("AND a.PlacementCode = ").append(UtilString.toSQL(placement)).append("\n");
			selectStmt.append("AND a.AssociationId = b.AssociationId\n");
			// The match conditions are wrapped in parentheses so the optional OR stays inside
			// them. Without the parentheses, a FILTER placement would match any row whose
			// ParentFieldId is in the list, ignoring type, placement and the join. For FILTER a
			// row matches on either column; other placements match on ChildFilterId only.
			selectStmt.append("AND (\n");
			
			// childFilterId in list
			selectStmt.append("   b.ChildFilterId IN ").append(filterStr).append("\n");
			
			// parent field if a filter
			if ("FILTER".equals(placement))
				selectStmt.append("   OR b.ParentFieldId IN ").append(filterStr).append("\n");
			
			selectStmt.append(")\n");
			
			// log the stmt and execute into dbAction
			logger.debug("ReportAssociateField SELECT SQL: \n" + selectStmt.toString() + "\n");
			dbAction.setStmtString(selectStmt.toString());
			rSet = dbAction.doSelect();
			
			// create variables to hold values and return map
			Map<Integer, List<ReportAssociateFieldBean>> beanMap = new HashMap<Integer, List<ReportAssociateFieldBean>>();
			// The map key is the report group id, not the association id, so beans from different
			// associations in one report group share one list.
			Integer reportGroupId = null;
			Integer id, childId, parentId, level;
			id = childId = parentId = level = null;
			String whereClause = null;
			
			// iterate through rows and add to map
			while (rSet.next()) {
				
				// get the report group id and then get the list out of the map
				reportGroupId = ResultSetUtil.getInteger(rSet.getObject(1));
				// If ResultSetUtil.getInteger yields null for a row, HashMap accepts the null key
				// and all such rows share one list.
				List<ReportAssociateFieldBean> field = beanMap.get(reportGroupId);
				
				// if the list is null, create a new list and put it in the map
				if (field == null) {
					field = new ArrayList<ReportAssociateFieldBean>();
					beanMap.put(reportGroupId, field);
				}
				
				// create report associate field bean and add to the map
				ReportAssociateFieldBean raf = new ReportAssociateFieldBean(
						ResultSetUtil.getInteger(rSet.getObject(2)),
						ResultSetUtil.getInteger(rSet.getObject(3)),
						ResultSetUtil.getInteger(rSet.getObject(4)),
						rSet.getString(5),
						ResultSetUtil.getInteger(rSet.getObject(6))
				);
				// The bean above reads positions two to six, one later than the other selects,
				// because position one holds ReportGroupId.
				raf.resetEBChangeStat();
				field.add(raf);
			}
			
			// return the map
			logger.debug("Method selectDashboardFilterLinks() completed successfully");
			// The size counts report groups, not rows.
			logger.debug(beanMap.size() + " results returned");
			return beanMap;
			
		} catch (Exception e) {
			
			// catch and print errors to the logger
			logger.error("Errors occured obtaining ReportAssociateFieldBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + selectStmt.toString());
			throw e;
			
		} finally {
			dbAction.closeResultSet(rSet);
		}
	}

	// METHOD:	updateDashboardReportFilterAssociations										  =
	// 		PURPOSE: Updates ReportAssociateField Rows when a filterId changes				  =
	// 				must update parent and child column. Parent column only updated if 		  =
	//					report association to selected MI dashboard			 				  =
	//																					  =
	//				PARAMS - 																  =
	//					DBAction dbAction	- database connection/session						  =
	//					Integer filterId	- filter to be updated							  =
	//					Integer latestId	- new filterId										  =
	//								    			                                  	  =
	// **************************************************************************************=

	public int updateDashboardReportFilterAssociations(DBAction dbAction, Integer filterId, Integer latestId)  throws Exception {
		// Runs two updates, one select, and then one further update per qualifying row, all on the
		// same dbAction. It returns the sum of every update's row count. The statements run one
		// after another, and any transaction around them comes from the caller's dbAction, not
		// from this method.
		StringBuffer deleteStmt = new StringBuffer(1024);
		logger.debug("Entering method updateDashboardReportFilterAssociations()");
		ResultSet rSet = null;
		try {
			
			deleteStmt.append("UPDATE ReportAssociateField\n");  // update row on condition parentFieldId value -> filterID
			deleteStmt.append("SET ParentFieldId = ").append(UtilString.toSQL(latestId)).append("\n");
			deleteStmt.append("WHERE ParentFieldId = ").append(UtilString.toSQL(filterId)).append("\n");
			// The subquery limits the parent rewrite to ANALYTICDASHBOARD associations placed as
			// FILTER. That is the same placement for which selectDashboardFilterLinks also matches
			// on ParentFieldId.
			deleteStmt.append("AND AssociationId IN (\n");
			deleteStmt.append("   SELECT AssociationId\n");
			deleteStmt.append("   FROM ReportAssociate\n");
			deleteStmt.append("   WHERE RltshpTypeCode = 'ANALYTICDASHBOARD'\n");
			deleteStmt.append("   AND PlacementCode = 'FILTER'\n");
			deleteStmt.append(")\n");
			logger.debug("ReportAssociateField DELETE SQL: \n" + deleteStmt.toString() + "\n");
			dbAction.setStmtString(deleteStmt.toString());
			
			int rowCount = dbAction.doUpdate();
			// A fresh buffer is needed because append would otherwise add to the previous
			// statement. The catch block logs whichever buffer is current, which is the statement
			// that failed.
			deleteStmt = new StringBuffer(1024);
			
			// update the ChildFilterId column for all filters
			deleteStmt.append("UPDATE ReportAssociateField\n");
			deleteStmt.append("SET ChildFilterId = ").append(UtilString.toSQL(latestId)).append("\n");
			deleteStmt.append("WHERE ChildFilterId = ").append(UtilString.toSQL(filterId)).append("\n");
			deleteStmt.append("AND AssociationId IN (\n");
			deleteStmt.append("   SELECT AssociationId\n");
			deleteStmt.append("   FROM ReportAssociate\n");
			deleteStmt.append("   WHERE RltshpTypeCode = 'ANALYTICDASHBOARD'\n");
			// Child ids are changed for these four filter placements. LINKEDDATA placements are
			// left to the row-by-row pass below.
			deleteStmt.append("   AND PlacementCode IN ('FILTER', 'SLIDERFILTER', 'DRILLFILTER', 'BRUSHFILTER')\n");
			deleteStmt.append(")\n");
			logger.debug("ReportAssociateField DELETE SQL: \n" + deleteStmt.toString() + "\n");
			dbAction.setStmtString(deleteStmt.toString());

			rowCount += dbAction.doUpdate();
			deleteStmt = new StringBuffer(1024);
			
			// LINKEDDATA rows still pointing at filterId are read first, so their SQLWhereClause
			// can be tested in Java before each one is updated.
			deleteStmt.append("SELECT AssociationId, ParentFieldId, SQLWhereClause\n");
			deleteStmt.append("FROM ReportAssociateField\n");
			deleteStmt.append("WHERE ChildFilterId = ").append(UtilString.toSQL(filterId)).append("\n");
			deleteStmt.append("AND AssociationId IN (\n");
			deleteStmt.append("   SELECT AssociationId\n");
			deleteStmt.append("   FROM ReportAssociate\n");
			deleteStmt.append("   WHERE RltshpTypeCode = 'ANALYTICDASHBOARD'\n");
			deleteStmt.append("   AND PlacementCode = 'LINKEDDATA'\n");
			deleteStmt.append(")\n");
			logger.debug("ReportAssociateField DELETE SQL: \n" + deleteStmt.toString() + "\n");
			dbAction.setStmtString(deleteStmt.toString());
			// The loop below issues further updates through the same dbAction while rSet is still
			// being read.
			rSet = dbAction.doSelect();
			// linked data rows are only updated where the where clause is marked REPORTFILTER
			while (rSet.next()){

				Integer assocId = ResultSetUtil.getInteger(rSet.getObject(1));
				Integer parentId = ResultSetUtil.getInteger(rSet.getObject(2));

				// Matches only the exact text REPORTFILTER. equals is case-sensitive, and a null
				// clause never matches.
				if ("REPORTFILTER".equals(rSet.getString(3))) {
					deleteStmt = new StringBuffer(1024);
					deleteStmt.append("UPDATE ReportAssociateField\n");
					deleteStmt.append("SET ChildFilterId = ").append(UtilString.toSQL(latestId)).append("\n");
					deleteStmt.append("WHERE AssociationId = ").append(UtilString.toSQL(assocId)).append("\n");
					deleteStmt.append("AND ParentFieldId = ").append(UtilString.toSQL(parentId)).append("\n");
					// Keyed on association, parent field and the old child id, so only the row
					// just read, plus any exact duplicates of it, is changed.
					deleteStmt.append("AND ChildFilterId = ").append(UtilString.toSQL(filterId)).append("\n");
					logger.debug("ReportAssociateField DELETE SQL: \n" + deleteStmt.toString() + "\n");
					dbAction.setStmtString(deleteStmt.toString());

					rowCount += dbAction.doUpdate();
				}// ***** END IF *********************************************************
			}// ***** END WHILE LOOP **************************************************
			
			logger.debug("Method updateDashboardReportFilterAssociations() completed successfully");
			logger.debug(rowCount + " rows updated");
			// Example: two FILTER parent rows, three filter child rows and one REPORTFILTER linked
			// row return 6.
			return rowCount;
		} catch (Exception e) {
			logger.error("Errors occured deleting from ReportAssociateField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + deleteStmt.toString());
			throw e;
		} finally {
			// rSet is null when either earlier update failed before the select ran, and then the
			// close is skipped.
			if (rSet != null)
				dbAction.closeResultSet(rSet);
		}
	}
	
	
	/**
	 * This method points the child filter of co-display, tabbed filter and drill associations at a new filter id.
	 * @param dbAction
	 * @param filterId
	 * @param latestId
	 * @return
	 * @throws Exception
	 */
	public int updateReportFilterAssociations(DBAction dbAction, Integer filterId, Integer latestId)  throws Exception {
		// Only ChildFilterId is rewritten. ParentFieldId values equal to filterId in these
		// association types keep the old id. Returns 0 when no row points at filterId.
		StringBuffer deleteStmt = new StringBuffer(1024);
		logger.debug("Entering method updateReportFilterAssociations()");

		try {
			deleteStmt.append("UPDATE ReportAssociateField\n");
			deleteStmt.append("SET ChildFilterId = ").append(UtilString.toSQL(latestId)).append("\n");
			deleteStmt.append("WHERE ChildFilterId = ").append(UtilString.toSQL(filterId)).append("\n");
			deleteStmt.append("AND AssociationId IN (\n");
			deleteStmt.append("   SELECT AssociationId\n");
			deleteStmt.append("   FROM ReportAssociate\n");
			// Covers five relationship types. Dashboard and broadcast associations are rewritten
			// by their own methods in this class.
			deleteStmt.append("   WHERE RltshpTypeCode IN ('CODISPLAY', 'CODISPLAYFILTER', 'TABBEDFILTER', 'DRILL', 'CONDITIONALDRILL')\n");
			deleteStmt.append(")\n");
			logger.debug("ReportAssociateField DELETE SQL: \n" + deleteStmt.toString() + "\n");
			dbAction.setStmtString(deleteStmt.toString());
			int rowCount = dbAction.doUpdate();
			logger.debug("Method updateReportFilterAssociations() completed successfully");
			logger.debug(rowCount + " rows updated");
			return rowCount;
		} catch (Exception e) {
			logger.error("Errors occured deleting from ReportAssociateField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + deleteStmt.toString());
			throw e;
		}
	}

	/**
	 * This method replaces a filter id in the ChildFilterId and ParentFieldId columns of all ReportAssociateField rows.
	 * @param dbAction
	 * @param filterId
	 * @param latestId
	 * @return number of rows updated
	 * @throws Exception
	 */
	public int updateReportAssociateFields(DBAction dbAction, Integer filterId, Integer latestId) throws Exception {
		// Neither update is filtered by association or relationship type, so every row in the
		// table that refers to filterId is changed. A row with both columns equal to filterId is
		// counted by each update, adding 2 to the result.
		StringBuffer updateStmt = new StringBuffer(1024);
		logger.debug("Entering method updateReportAssociateFields()");
		try {

			// Update rows in Report Section with ChildFilterId condition
			updateStmt.append("UPDATE ReportAssociateField\n");
			updateStmt.append("SET ChildFilterId = ").append(UtilString.toSQL(latestId)).append("\n");
			updateStmt.append("WHERE ChildFilterId = ").append(UtilString.toSQL(filterId)).append("\n"); // where child filter id is set to selected filterId
			logger.debug("ReportAssociateField DELETE SQL: \n" + updateStmt.toString() + "\n");
			dbAction.setStmtString(updateStmt.toString());
			int rowCount = dbAction.doUpdate();
			// A new buffer keeps the second statement from being appended to the first, and lets
			// the catch block log the statement that failed.
			updateStmt = new StringBuffer(1024);

			// Update rows in Report section with ParentId condition
			updateStmt.append("UPDATE ReportAssociateField\n");
			updateStmt.append("SET ParentFieldId = ").append(UtilString.toSQL(latestId)).append("\n");
			updateStmt.append("WHERE ParentFieldId = ").append(UtilString.toSQL(filterId)).append("\n"); // where parentFieldId value is set to selected filterId
			logger.debug("ReportAssociateField DELETE SQL: \n" + updateStmt.toString() + "\n");
			dbAction.setStmtString(updateStmt.toString());
			rowCount += dbAction.doUpdate();
			
			logger.debug("Method updateReportAssociateFields() completed successfully");
			logger.debug(rowCount + " rows updated");
			return rowCount;
		} catch (Exception e) {
			logger.error("Errors occured updating ReportAssociateField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + updateStmt.toString());
			throw e;
		}
	}
	/**
	 * Rewrites only ParentFieldId, and only in BROADCAST associations. ChildFilterId in those rows
	 * keeps filterId. Returns the number of rows changed, 0 when none matched.
	 */
	public int updateBroadcastReportAssociateFields(DBAction dbAction, Integer filterId, Integer latestId) throws Exception {
		StringBuffer deleteStmt = new StringBuffer(1024);
		logger.debug("Entering method updateBroadcastReportAssociateFields()");
		try {
			deleteStmt.append("UPDATE ReportAssociateField\n");  // update row on condition parentFieldId value -> filterID
			deleteStmt.append("SET ParentFieldId = ").append(UtilString.toSQL(latestId)).append("\n");
			deleteStmt.append("WHERE ParentFieldId = ").append(UtilString.toSQL(filterId)).append("\n"); // where parentFieldId value is set to selected filterId
			deleteStmt.append("AND AssociationId IN (\n");
			deleteStmt.append("   SELECT AssociationId\n");
			deleteStmt.append("   FROM ReportAssociate\n");
			deleteStmt.append("   WHERE RltshpTypeCode = 'BROADCAST'\n");
			deleteStmt.append(")\n");
			logger.debug("ReportAssociateField UPDATE SQL: \n" + deleteStmt.toString() + "\n");
			dbAction.setStmtString(deleteStmt.toString());
			
			int rowCount = dbAction.doUpdate();
			logger.debug("Method updateBroadcastReportAssociateFields() completed successfully");
			logger.debug(rowCount + " rows updated");
			return rowCount;
		} catch (Exception e) {
			logger.error("Errors occured deleting from ReportAssociateField: " + e.getMessage());
			logger.error("SQL Stmt: \n" + deleteStmt.toString());
			throw e;
		}
	}
};
