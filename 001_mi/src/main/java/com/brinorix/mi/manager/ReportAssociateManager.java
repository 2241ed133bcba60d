/*
 * Reads and writes rows of the ReportAssociate table, which links a parent report to a child
 * report under a relationship type code, and maps each row to a ReportAssociateBean. Every method
 * takes a caller-supplied DBAction and builds one SQL statement as text, appending each value
 * after running it through UtilString.toSQL. It hands the text over with setStmtString and then
 * runs it with doSelect, doUpdate or doInsert. Select methods read the same nine columns in a
 * fixed order into the bean constructor, call resetEBChangeStat on each new bean, and close the
 * result set in a finally block. The class holds no instance state, so each call depends only on
 * its arguments and the methods can be called in any order.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Has no instance fields and an empty constructor, so one instance gives the same results as any
 * other; only the two static fields are shared.
 */
public class ReportAssociateManager {

	private final static String cvsRevisionId = "$Id: ReportAssociateManager.java,v 1.28 2014/09/11 07:44:52 devuser Exp $";
	/**
	 * Shared by every method: each statement is logged at debug level before it runs and again at
	 * error level if it fails, so the failing SQL text reaches the log.
	 */
	private static final Logger logger = Logger.getLogger(ReportAssociateManager.class.getName());

	//******************************************************************************
	// Constructors
	//******************************************************************************

	public ReportAssociateManager () {
	}




	/**************************************************************************
	 * ReportAssociate Queries.
	 **************************************************************************/
	public ReportAssociateBean selectReportAssociateForBroadcast(DBAction dba, Integer broadcastId,
			Integer parentReportId) throws Exception {
		// Builds a probe bean with only the parent report and broadcast set, so
		// selectReportAssociate filters on those two columns alone; if both arguments are null, no
		// filter is added and the first row of the whole table comes back.
		ReportAssociateBean assocBean = new ReportAssociateBean();
		assocBean.setParentReportId(parentReportId);
		assocBean.setBroadcastId(broadcastId);
		return selectReportAssociate(dba, assocBean);
	}




	/**
	 * Query-by-example lookup: each non-null field of desired among AssociationId, BroadcastId,
	 * ParentReportId, ChildReportId, PlacementCode, RltshpTypeCode and ReportGroupId adds one
	 * equality condition, while SortOrder and HyperlinkFieldId are never used as filters. It
	 * returns only the first row the database yields, or null when nothing matches. With no ORDER
	 * BY, which row comes first among several matches is not fixed.
	 */
	public ReportAssociateBean selectReportAssociate(DBAction dba, ReportAssociateBean desired) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;
		// Stays null unless a row is read, and that null is what the caller receives when nothing
		// matches.
		ReportAssociateBean reportAssociateBean = null;

		logger.debug("Entering method selectReportAssociate()");
		try {
			// Build and execute SQL statement
			stmt.append("SELECT AssociationId, ParentReportId, ChildReportId, RltshpTypeCode,\n");
			stmt.append("   SortOrder, PlacementCode, HyperlinkFieldId, BroadcastId, ReportGroupId\n");
			stmt.append("FROM ReportAssociate\n");
			// A fixed starting condition so that every optional filter below can begin with AND;
			// for example a desired bean holding only ParentReportId gives WHERE AssociationId IS
			// NOT NULL AND ParentReportId = followed by its value.
			stmt.append("WHERE AssociationId IS NOT NULL ");
			if (desired.getAssociationId() != null) {
				// Values are appended directly into the statement text after passing through
				// UtilString.toSQL; the same pattern holds for every filter and every method in
				// this class.
				stmt.append(" AND AssociationId = ").append(UtilString.toSQL(desired.getAssociationId()));
			}
			if (desired.getBroadcastId() != null) {
				stmt.append(" AND BroadcastId = ").append(UtilString.toSQL(desired.getBroadcastId()));
			}
			if (desired.getParentReportId() != null) {
				stmt.append(" AND ParentReportId = ").append(UtilString.toSQL(desired.getParentReportId()));
			}
			if (desired.getChildReportId() != null) {
				stmt.append(" AND ChildReportId = ").append(UtilString.toSQL(desired.getChildReportId()));
			}
			if (desired.getPlacementCode() != null) {
				stmt.append(" AND PlacementCode = ").append(UtilString.toSQL(desired.getPlacementCode()));
			}
			if (desired.getRltshpTypeCode() != null) {
				stmt.append(" AND RltshpTypeCode = ").append(UtilString.toSQL(desired.getRltshpTypeCode()));
			}
			if (desired.getReportGroupId() != null) {
				stmt.append(" AND ReportGroupId = ").append(UtilString.toSQL(desired.getReportGroupId()));
			}
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			// The text is set on dba first and doSelect is called only afterwards, the same
			// two-step order every method here follows.
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			if (resultSet.next()) {
				// Constructor arguments follow the SELECT list position by position:
				// AssociationId, ParentReportId, ChildReportId, RltshpTypeCode, SortOrder,
				// PlacementCode, HyperlinkFieldId, BroadcastId, ReportGroupId. Columns 4 and 6 are
				// read as strings, the rest through ResultSetUtil.getInteger. Reordering the
				// select list without reordering these arguments would put values into the wrong
				// fields without any error.
				reportAssociateBean = new ReportAssociateBean(
						ResultSetUtil.getInteger(resultSet.getObject(1)),
						ResultSetUtil.getInteger(resultSet.getObject(2)),
						ResultSetUtil.getInteger(resultSet.getObject(3)),
						resultSet.getString(4),
						ResultSetUtil.getInteger(resultSet.getObject(5)),
						resultSet.getString(6),
						ResultSetUtil.getInteger(resultSet.getObject(7)),
						ResultSetUtil.getInteger(resultSet.getObject(8)),
						ResultSetUtil.getInteger(resultSet.getObject(9))
						);
				// Applied to the freshly built bean after all nine values are in place and before
				// it leaves this method, so the caller always receives a bean that has already had
				// resetEBChangeStat called.
				reportAssociateBean.resetEBChangeStat();
			}
			logger.debug("Method selectReportAssociate() completed successfully");
			return reportAssociateBean;
		} catch (Exception ex) {
			// The message and the statement text are logged and the original exception is rethrown
			// unchanged, so callers still see the real cause.
			logger.error("Errors occured obtaining ReportAssociateBean: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			// Runs on success and failure alike; if building the statement or doSelect threw,
			// resultSet is still null when it is passed to closeResultSet.
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}




	/**
	 * Returns every association whose parent is reportId, leaving out the ANALYTICDASHBOARD,
	 * LINKEDSERIESSEL and CLONEREPORTFILTERLINK types. SUBQUERY rows are kept here, unlike in
	 * selectParentReportAssociates. The result is in whatever order the database returns.
	 */
	public ArrayList<ReportAssociateBean> selectReportAssociates(DBAction dba, Integer reportId) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;

		logger.debug("Entering method selectReportAssociates()");
		try {
			// Build and execute SQL statement
			stmt.append("SELECT AssociationId, ParentReportId, ChildReportId, RltshpTypeCode,\n");
			stmt.append("   SortOrder, PlacementCode, HyperlinkFieldId, BroadcastId, ReportGroupId\n");
			stmt.append("FROM ReportAssociate\n");
			stmt.append("WHERE ParentReportId = ").append(UtilString.toSQL(reportId)).append("\n");
			// The exclusions are ANDed after the single parent condition and only narrow it;
			// parentheses are not needed because this WHERE clause has no OR.
			stmt.append("AND RltshpTypeCode != 'ANALYTICDASHBOARD'\n");
			stmt.append("AND RltshpTypeCode != 'LINKEDSERIESSEL'\n");
			stmt.append("AND RltshpTypeCode != 'CLONEREPORTFILTERLINK'\n");
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			ReportAssociateBean reportAssociateBean = null;
			// Created before the loop, so a query with no matching rows returns an empty list,
			// never null.
			ArrayList<ReportAssociateBean> beanList = new ArrayList<ReportAssociateBean>();
			while (resultSet.next()) {
				reportAssociateBean = new ReportAssociateBean(
						ResultSetUtil.getInteger(resultSet.getObject(1)),
						ResultSetUtil.getInteger(resultSet.getObject(2)),
						ResultSetUtil.getInteger(resultSet.getObject(3)),
						resultSet.getString(4),
						ResultSetUtil.getInteger(resultSet.getObject(5)),
						resultSet.getString(6),
						ResultSetUtil.getInteger(resultSet.getObject(7)),
						ResultSetUtil.getInteger(resultSet.getObject(8)),
						ResultSetUtil.getInteger(resultSet.getObject(9))
						);
				// Every bean added to the list has had resetEBChangeStat called, matching the
				// single-row lookup above.
				reportAssociateBean.resetEBChangeStat();
				beanList.add(reportAssociateBean);
				reportAssociateBean = null;
			}
			logger.debug("Method selectReportAssociates() completed successfully");
			logger.debug(beanList.size() + " results returned");
			return beanList;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportAssociateBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}




	/**
	 * Finds associations that touch any of the given reports from either side, as parent or as
	 * child. Each flag set to true keeps one relationship type that is otherwise excluded:
	 * includeDashboard keeps ANALYTICDASHBOARD and includeSubQuery keeps SUBQUERY. Other types,
	 * such as LINKEDSERIESSEL, are not filtered out by this overload.
	 */
	public ArrayList<ReportAssociateBean> selectReportAssociates(DBAction dba, Collection<Integer> reportIds,
			boolean includeDashboard, boolean includeSubQuery) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;

		// An empty IN list is not valid SQL, so a null or empty collection returns an empty list
		// at once, without using dba.
		if (reportIds == null || reportIds.size() == 0) {
			return new ArrayList<ReportAssociateBean>();
		}

		logger.debug("Entering method selectReportAssociates()");
		try {
			// Build and execute SQL statement
			stmt.append("SELECT AssociationId, ParentReportId, ChildReportId, RltshpTypeCode,\n");
			stmt.append("   SortOrder, PlacementCode, HyperlinkFieldId, BroadcastId, ReportGroupId\n");
			stmt.append("FROM ReportAssociate\n");
			// The two IN tests are wrapped in parentheses so the type exclusions added below apply
			// to both. Without them, AND binds tighter than OR and the exclusions would constrain
			// only the child test.
			stmt.append("WHERE (\n");
			stmt.append("   ParentReportId IN (");
			boolean first = true;
			// Comma-joins the ids: the first is written alone and each later one is preceded by ",
			// ", so two ids give "IN (a, b)" with no leading or trailing comma.
			for (Integer reportId : reportIds) {
				if (!first) {
					stmt.append(", ");
				}
				stmt.append(UtilString.toSQL(reportId));
				first = false;
			}
			stmt.append(")\n");
			stmt.append("   OR ChildReportId IN (");
			// Reset before the second pass so the child list is joined the same way as the parent
			// list.
			first = true;
			for (Integer reportId : reportIds) {
				if (!first) {
					stmt.append(", ");
				}
				stmt.append(UtilString.toSQL(reportId));
				first = false;
			}
			stmt.append(")\n");
			stmt.append(")\n");
			// Each flag left false appends one exclusion; with both flags true, no relationship
			// type is excluded.
			if (!includeDashboard) {
				stmt.append("AND RltshpTypeCode != 'ANALYTICDASHBOARD'\n");
			}
			if (!includeSubQuery) {
				stmt.append("AND RltshpTypeCode != 'SUBQUERY'\n");
			}
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			ReportAssociateBean reportAssociateBean = null;
			ArrayList<ReportAssociateBean> beanList = new ArrayList<ReportAssociateBean>();
			// A row linking two reports that are both in reportIds matches the OR once and so
			// appears once in the list.
			while (resultSet.next()) {
				reportAssociateBean = new ReportAssociateBean(
						ResultSetUtil.getInteger(resultSet.getObject(1)),
						ResultSetUtil.getInteger(resultSet.getObject(2)),
						ResultSetUtil.getInteger(resultSet.getObject(3)),
						resultSet.getString(4),
						ResultSetUtil.getInteger(resultSet.getObject(5)),
						resultSet.getString(6),
						ResultSetUtil.getInteger(resultSet.getObject(7)),
						ResultSetUtil.getInteger(resultSet.getObject(8)),
						ResultSetUtil.getInteger(resultSet.getObject(9))
						);
				reportAssociateBean.resetEBChangeStat();
				beanList.add(reportAssociateBean);
				reportAssociateBean = null;
			}
			logger.debug("Method selectReportAssociates() completed successfully");
			logger.debug(beanList.size() + " records returned");
			return beanList;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportAssociateBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}




	/**
	 * Run a single query to get all report association beans for the collection of reportIds passed.
	 */
	public Map<Integer, ArrayList<ReportAssociateBean>> selectReportAssociates(DBAction dba,
			Collection<Integer> reportIds, boolean includeChild, boolean includeDashboard, boolean includeSubQuery,
			boolean includeLinkedSeries) throws Exception {
		// Groups associations by ParentReportId in one query. Unlike the list overload, only the
		// parent side is tested against reportIds; includeChild adds a second, ANDed requirement
		// that the child is also in reportIds. The other three flags each keep one relationship
		// type, ANALYTICDASHBOARD, SUBQUERY or LINKEDSERIESSEL, that is otherwise excluded.
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;

		// A null or empty collection yields an empty map before any SQL is built, avoiding an
		// empty IN list.
		if (reportIds == null || reportIds.size() == 0) {
			return new HashMap<Integer, ArrayList<ReportAssociateBean>>();
		}

		logger.debug("Entering method selectReportAssociates()");
		try {
			// Build and execute SQL statement
			stmt.append("SELECT AssociationId, ParentReportId, ChildReportId, RltshpTypeCode,\n");
			stmt.append("   SortOrder, PlacementCode, HyperlinkFieldId, BroadcastId, ReportGroupId\n");
			stmt.append("FROM ReportAssociate\n");
			stmt.append("WHERE ParentReportId IN (");
			boolean first = true;
			for (Integer reportId : reportIds) {
				if (!first) {
					stmt.append(", ");
				}
				stmt.append(UtilString.toSQL(reportId));
				first = false;
			}
			stmt.append(")\n");
			// The child test is ANDed, not ORed. For reportIds {3, 7}, a row with parent 3 and
			// child 9 is dropped when includeChild is true and kept when it is false, so with the
			// flag set only links between two reports of the set come back.
			if (includeChild) {
				stmt.append("AND ChildReportId IN (");
				first = true;
				for (Integer reportId : reportIds) {
					if (!first) {
						stmt.append(", ");
					}
					stmt.append(UtilString.toSQL(reportId));
					first = false;
				}
				stmt.append(")\n");
			}
			// Each of these three flags left false appends one exclusion; CLONEREPORTFILTERLINK
			// rows are never excluded by this overload.
			if (!includeDashboard) {
				stmt.append("AND RltshpTypeCode != 'ANALYTICDASHBOARD'\n");
			}
			if (!includeSubQuery) {
				stmt.append("AND RltshpTypeCode != 'SUBQUERY'\n");
			}
			if (!includeLinkedSeries) {
				stmt.append("AND RltshpTypeCode != 'LINKEDSERIESSEL'\n");
			}
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			ReportAssociateBean reportAssociateBean = null;
			// Keyed by ParentReportId. For rows arriving with parents 3, 3 and 7, the map ends as
			// {3: [first, second], 7: [third]}. A requested id with no rows gets no key at all, so
			// callers must handle get returning null rather than an empty list.
			Map<Integer, ArrayList<ReportAssociateBean>> beanListMap = new HashMap<Integer, ArrayList<ReportAssociateBean>>();
			ArrayList<ReportAssociateBean> beanList = null;
			// Counts rows only for the completion log message; the map size would instead give the
			// number of distinct parents.
			int fetchCount = 0;
			while (resultSet.next()) {
				fetchCount++;
				reportAssociateBean = new ReportAssociateBean(
						ResultSetUtil.getInteger(resultSet.getObject(1)),
						ResultSetUtil.getInteger(resultSet.getObject(2)),
						ResultSetUtil.getInteger(resultSet.getObject(3)),
						resultSet.getString(4),
						ResultSetUtil.getInteger(resultSet.getObject(5)),
						resultSet.getString(6),
						ResultSetUtil.getInteger(resultSet.getObject(7)),
						ResultSetUtil.getInteger(resultSet.getObject(8)),
						ResultSetUtil.getInteger(resultSet.getObject(9))
						);
				reportAssociateBean.resetEBChangeStat();
				// Looks up the bucket for this row's parent and creates it the first time that
				// parent is seen, so rows sharing a parent collect in arrival order.
				beanList = beanListMap.get(reportAssociateBean.getParentReportId());
				if (beanList == null) {
					beanList = new ArrayList<ReportAssociateBean>();
					beanListMap.put(reportAssociateBean.getParentReportId(), beanList);
				}
				beanList.add(reportAssociateBean);
				reportAssociateBean = null;
			}
			logger.debug("Method selectReportAssociates() completed successfully. Rows Loaded:" + fetchCount);
			return beanListMap;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportAssociateBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}




	/**
	 * Reverse lookup: associations in which reportId is the child. Four relationship types are
	 * excluded here. That is one more than selectReportAssociates(dba, reportId) excludes on the
	 * parent side, because SUBQUERY is also left out.
	 */
	public ArrayList<ReportAssociateBean> selectParentReportAssociates(DBAction dba, Integer reportId)
			throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;

		logger.debug("Entering method selectParentReportAssociates()");
		try {
			// Build and execute SQL statement
			stmt.append("SELECT AssociationId, ParentReportId, ChildReportId, RltshpTypeCode,\n");
			stmt.append("   SortOrder, PlacementCode, HyperlinkFieldId, BroadcastId, ReportGroupId\n");
			stmt.append("FROM ReportAssociate\n");
			stmt.append("WHERE ChildReportId = ").append(UtilString.toSQL(reportId)).append("\n");
			stmt.append("AND RltshpTypeCode != 'ANALYTICDASHBOARD'\n");
			stmt.append("AND RltshpTypeCode != 'SUBQUERY'\n");
			stmt.append("AND RltshpTypeCode != 'LINKEDSERIESSEL'\n");
			stmt.append("AND RltshpTypeCode != 'CLONEREPORTFILTERLINK'\n");
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			ReportAssociateBean reportAssociateBean = null;
			// The list is empty, never null, when the report is nobody's child.
			ArrayList<ReportAssociateBean> beanList = new ArrayList<ReportAssociateBean>();
			while (resultSet.next()) {
				reportAssociateBean = new ReportAssociateBean(
						ResultSetUtil.getInteger(resultSet.getObject(1)),
						ResultSetUtil.getInteger(resultSet.getObject(2)),
						ResultSetUtil.getInteger(resultSet.getObject(3)),
						resultSet.getString(4),
						ResultSetUtil.getInteger(resultSet.getObject(5)),
						resultSet.getString(6),
						ResultSetUtil.getInteger(resultSet.getObject(7)),
						ResultSetUtil.getInteger(resultSet.getObject(8)),
						ResultSetUtil.getInteger(resultSet.getObject(9))
						);
				reportAssociateBean.resetEBChangeStat();
				beanList.add(reportAssociateBean);
				reportAssociateBean = null;
			}
			logger.debug("Method selectParentReportAssociates() completed successfully");
			logger.debug(beanList.size() + " results returned");
			return beanList;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportAssociateBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}




	/**
	 * Builds a map from ParentFieldId to the AssociationIds that use that field, for associations
	 * whose parent is reportId and whose type is not ANALYTICDASHBOARD. The inner join with
	 * ReportAssociateField on AssociationId means associations with no field rows do not appear at
	 * all.
	 */
	public Map<Integer, ArrayList<Integer>> selectAssociationsByField(DBAction dba, Integer reportId)
			throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;

		logger.debug("Entering method selectAssociationsByField()");
		try {
			stmt.append("SELECT ra.AssociationId, rf.ParentFieldId\n");
			stmt.append("FROM ReportAssociate ra, ReportAssociateField rf\n");
			stmt.append("WHERE ra.AssociationId = rf.AssociationId\n");
			stmt.append("AND ra.ParentReportId = ").append(UtilString.toSQL(reportId));
			stmt.append("\nAND ra.RltshpTypeCode != 'ANALYTICDASHBOARD'\n");
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			Map<Integer, ArrayList<Integer>> assocByFieldIdMap = new HashMap<Integer, ArrayList<Integer>>();
			Integer associationId = null;
			Integer parentFieldId = null;
			ArrayList<Integer> assocList = null;
			while (resultSet.next()) {
				associationId = ResultSetUtil.getInteger(resultSet.getObject(1));
				parentFieldId = ResultSetUtil.getInteger(resultSet.getObject(2));

				// Field rows (a1, f10), (a2, f10), (a1, f11) give {f10: [a1, a2], f11: [a1]}. An
				// association linked through two fields is listed under both, and nothing removes
				// duplicates if the same pair occurs twice.
				assocList = assocByFieldIdMap.get(parentFieldId);
				if (assocList == null) {
					assocList = new ArrayList<Integer>();
					assocByFieldIdMap.put(parentFieldId, assocList);
				}
				assocList.add(associationId);
			}
			logger.debug("Method selectAssociationsByField() completed successfully");
			return assocByFieldIdMap;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportAssociateBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}




	/**
	 * Mirror of selectAssociationsByField from the child side: maps ChildFilterId to
	 * AssociationIds for associations whose child is reportId, excluding the ANALYTICDASHBOARD and
	 * CLONEREPORTFILTERLINK types.
	 */
	public Map<Integer, ArrayList<Integer>> selectAssociationsByFilter(DBAction dba, Integer reportId)
			throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;

		logger.debug("Entering method selectAssociationsByFilter()");
		try {
			stmt.append("SELECT ra.AssociationId, rf.ChildFilterId\n");
			stmt.append("FROM ReportAssociate ra, ReportAssociateField rf\n");
			stmt.append("WHERE ra.AssociationId = rf.AssociationId\n");
			stmt.append("AND ra.ChildReportId = ").append(UtilString.toSQL(reportId));
			stmt.append("\nAND ra.RltshpTypeCode != 'ANALYTICDASHBOARD'\n");
			stmt.append("\nAND ra.RltshpTypeCode != 'CLONEREPORTFILTERLINK'\n");
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			Map<Integer, ArrayList<Integer>> assocByFiterIdMap = new HashMap<Integer, ArrayList<Integer>>();
			Integer associationId = null;
			Integer childFilterId = null;
			ArrayList<Integer> assocList = null;
			while (resultSet.next()) {
				associationId = ResultSetUtil.getInteger(resultSet.getObject(1));
				childFilterId = ResultSetUtil.getInteger(resultSet.getObject(2));

				// Same grouping as the field map: the first row seen for a filter id creates its
				// list, and later rows with that id append to it.
				assocList = assocByFiterIdMap.get(childFilterId);
				if (assocList == null) {
					assocList = new ArrayList<Integer>();
					assocByFiterIdMap.put(childFilterId, assocList);
				}
				assocList.add(associationId);
			}
			logger.debug("Method selectAssociationsByFilter() completed successfully");
			return assocByFiterIdMap;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportAssociateBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}




	/**
	 * Select the data source association for the report group id.
	 */
	public ReportAssociateBean selectSSDashboardMasterAssociate(DBAction dba, Integer reportGroupId)
			throws Exception {
		// Fetches the LINKEDSERIESSEL association whose PlacementCode is MASTER within
		// reportGroupId. If several rows qualify, only the first one returned is used; null comes
		// back when none does.
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;
		ReportAssociateBean reportAssociateBean = null;

		logger.debug("Entering method selectSSDashboardMasterAssociate()");
		try {
			// Build and execute SQL statement
			stmt.append("SELECT AssociationId, ParentReportId, ChildReportId, RltshpTypeCode,\n");
			stmt.append("   SortOrder, PlacementCode, HyperlinkFieldId, BroadcastId, ReportGroupId\n");
			stmt.append("FROM ReportAssociate\n");
			stmt.append("WHERE RltshpTypeCode = 'LINKEDSERIESSEL'\n");
			stmt.append("AND PlacementCode = 'MASTER'\n");
			stmt.append("AND ReportGroupId = ").append(UtilString.toSQL(reportGroupId));
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			if (resultSet.next()) {
				reportAssociateBean = new ReportAssociateBean(
						ResultSetUtil.getInteger(resultSet.getObject(1)),
						ResultSetUtil.getInteger(resultSet.getObject(2)),
						ResultSetUtil.getInteger(resultSet.getObject(3)),
						resultSet.getString(4),
						ResultSetUtil.getInteger(resultSet.getObject(5)),
						resultSet.getString(6),
						ResultSetUtil.getInteger(resultSet.getObject(7)),
						ResultSetUtil.getInteger(resultSet.getObject(8)),
						ResultSetUtil.getInteger(resultSet.getObject(9))
						);
				reportAssociateBean.resetEBChangeStat();
			}
			logger.debug("Method selectSSDashboardMasterAssociate() completed successfully");
			return reportAssociateBean;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportAssociateBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}




	/**
	 * Select the data source association for the report group id.
	 */
	public ArrayList<ReportAssociateBean> selectSSDashboardAssociates(DBAction dba, Integer reportGroupId)
			throws Exception {
		// Returns every LINKEDSERIESSEL association in reportGroupId whatever its placement code,
		// so the MASTER row found by selectSSDashboardMasterAssociate is part of this list too.
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;

		logger.debug("Entering method selectSSDashboardAssociates()");
		try {
			// Build and execute SQL statement
			stmt.append("SELECT AssociationId, ParentReportId, ChildReportId, RltshpTypeCode,\n");
			stmt.append("   SortOrder, PlacementCode, HyperlinkFieldId, BroadcastId, ReportGroupId\n");
			stmt.append("FROM ReportAssociate\n");
			stmt.append("WHERE RltshpTypeCode = 'LINKEDSERIESSEL'\n");
			stmt.append("AND ReportGroupId = ").append(UtilString.toSQL(reportGroupId));
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			ReportAssociateBean reportAssociateBean = null;
			ArrayList<ReportAssociateBean> beanList = new ArrayList<ReportAssociateBean>();
			while (resultSet.next()) {
				reportAssociateBean = new ReportAssociateBean(
						ResultSetUtil.getInteger(resultSet.getObject(1)),
						ResultSetUtil.getInteger(resultSet.getObject(2)),
						ResultSetUtil.getInteger(resultSet.getObject(3)),
						resultSet.getString(4),
						ResultSetUtil.getInteger(resultSet.getObject(5)),
						resultSet.getString(6),
						ResultSetUtil.getInteger(resultSet.getObject(7)),
						ResultSetUtil.getInteger(resultSet.getObject(8)),
						ResultSetUtil.getInteger(resultSet.getObject(9))
						);
				reportAssociateBean.resetEBChangeStat();
				beanList.add(reportAssociateBean);
				reportAssociateBean = null;
			}
			logger.debug("Method selectSSDashboardAssociates() completed successfully");
			logger.debug(beanList.size() + " results returned");
			return beanList;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportAssociateBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}




	/**
	 * Select the report associates to the dashboard.
	 */
	public ArrayList<ReportAssociateBean> selectDashboardAssociates(DBAction dba, Integer dashboardId)
			throws Exception {
		// Matches ANALYTICDASHBOARD rows on the ReportGroupId column, compared with dashboardId,
		// rather than on the parent or child report columns.
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;

		logger.debug("Entering method selectDashboardAssociates()");
		try {
			// Build and execute SQL statement
			stmt.append("SELECT AssociationId, ParentReportId, ChildReportId, RltshpTypeCode,\n");
			stmt.append("   SortOrder, PlacementCode, HyperlinkFieldId, BroadcastId, ReportGroupId\n");
			stmt.append("FROM ReportAssociate\n");
			stmt.append("WHERE RltshpTypeCode = 'ANALYTICDASHBOARD'\n");
			stmt.append("AND ReportGroupId = ").append(UtilString.toSQL(dashboardId));
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			ReportAssociateBean reportAssociateBean = null;
			ArrayList<ReportAssociateBean> beanList = new ArrayList<ReportAssociateBean>();
			while (resultSet.next()) {
				reportAssociateBean = new ReportAssociateBean(
						ResultSetUtil.getInteger(resultSet.getObject(1)),
						ResultSetUtil.getInteger(resultSet.getObject(2)),
						ResultSetUtil.getInteger(resultSet.getObject(3)),
						resultSet.getString(4),
						ResultSetUtil.getInteger(resultSet.getObject(5)),
						resultSet.getString(6),
						ResultSetUtil.getInteger(resultSet.getObject(7)),
						ResultSetUtil.getInteger(resultSet.getObject(8)),
						ResultSetUtil.getInteger(resultSet.getObject(9))
						);
				reportAssociateBean.resetEBChangeStat();
				beanList.add(reportAssociateBean);
				reportAssociateBean = null;
			}
			logger.debug("Method selectDashboardAssociates() completed successfully");
			logger.debug(beanList.size() + " results returned");
			return beanList;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportAssociateBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}




	/**
	 * Select the dashboards for the child report selected
	 */
	public ArrayList<ReportAssociateBean> selectDashboardAssociatesByChildReport(DBAction dba, Integer chilReportId)
			throws Exception {
		// Finds ANALYTICDASHBOARD associations whose child is the given report. Each returned
		// bean's ReportGroupId is the column selectDashboardAssociates filters on, so it leads
		// back from the report to its dashboards.
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;

		logger.debug("Entering method selectDashboardAssociatesForChildReport()");
		try {
			// Build and execute SQL statement
			stmt.append("SELECT AssociationId, ParentReportId, ChildReportId, RltshpTypeCode,\n");
			stmt.append("   SortOrder, PlacementCode, HyperlinkFieldId, BroadcastId, ReportGroupId\n");
			stmt.append("FROM ReportAssociate\n");
			stmt.append("WHERE RltshpTypeCode = 'ANALYTICDASHBOARD'\n");
			stmt.append("AND ChildReportId = ").append(UtilString.toSQL(chilReportId));
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			ReportAssociateBean reportAssociateBean = null;
			ArrayList<ReportAssociateBean> beanList = new ArrayList<ReportAssociateBean>();
			while (resultSet.next()) {
				reportAssociateBean = new ReportAssociateBean(
						ResultSetUtil.getInteger(resultSet.getObject(1)),
						ResultSetUtil.getInteger(resultSet.getObject(2)),
						ResultSetUtil.getInteger(resultSet.getObject(3)),
						resultSet.getString(4),
						ResultSetUtil.getInteger(resultSet.getObject(5)),
						resultSet.getString(6),
						ResultSetUtil.getInteger(resultSet.getObject(7)),
						ResultSetUtil.getInteger(resultSet.getObject(8)),
						ResultSetUtil.getInteger(resultSet.getObject(9))
						);
				reportAssociateBean.resetEBChangeStat();
				beanList.add(reportAssociateBean);
				reportAssociateBean = null;
			}
			logger.debug("Method selectDashboardAssociatesForChildReport() completed successfully");
			logger.debug(beanList.size() + " results returned");
			return beanList;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportAssociateBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}




	/**************************************************************************
	 * ReportAssociate Update/Insert/Delete.
	 **************************************************************************/
	public void insertReportAssociate(DBAction dba, ReportAssociateBean reportAssociateBean)
			throws Exception {
		// Inserts one row with all nine columns. AssociationId is written from the bean as given;
		// this method assigns none. The value list must stay in the same order as the column list
		// above it. There is no finally block because no result set is opened.
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method insertReportAssociate()");
		try {
			// Build and execute SQL statement
			stmt.append("INSERT INTO  ReportAssociate (\n");
			stmt.append("   AssociationId, ParentReportId, ChildReportId, RltshpTypeCode,\n");
			stmt.append("   SortOrder, PlacementCode, HyperlinkFieldId, BroadcastId, ReportGroupId) VALUES (\n");
			stmt.append(UtilString.toSQL(reportAssociateBean.getAssociationId())).append(", ");
			stmt.append(UtilString.toSQL(reportAssociateBean.getParentReportId())).append(", ");
			stmt.append(UtilString.toSQL(reportAssociateBean.getChildReportId())).append(", ");
			stmt.append(UtilString.toSQL(reportAssociateBean.getRltshpTypeCode())).append(", ");
			stmt.append(UtilString.toSQL(reportAssociateBean.getSortOrder())).append(", ");
			stmt.append(UtilString.toSQL(reportAssociateBean.getPlacementCode())).append(", ");
			stmt.append(UtilString.toSQL(reportAssociateBean.getHyperlinkFieldId())).append(", ");
			stmt.append(UtilString.toSQL(reportAssociateBean.getBroadcastId())).append(", ");
			stmt.append(UtilString.toSQL(reportAssociateBean.getReportGroupId())).append(")\n");
			logger.debug("ReportAssociate INSERT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			dba.doInsert();
			logger.debug("Method insertReportAssociate() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured inserting into ReportAssociate: " + e.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw e;
		}
	}




	/**
	 * Writes all eight non-key columns from the bean into the row whose AssociationId matches,
	 * whether or not each field was changed. Callers should therefore pass a fully populated bean,
	 * typically one read first. It returns the count doUpdate reports, which is 0 when no row has
	 * that id.
	 */
	public int updateReportAssociate(DBAction dba, ReportAssociateBean reportAssociateBean) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method updateReportAssociate()");
		try {
			// Build and execute SQL statement
			stmt.append("UPDATE ReportAssociate\n");
			stmt.append("SET ParentReportId = ").append(UtilString.toSQL(reportAssociateBean.getParentReportId()));
			stmt.append(",\nChildReportId = ").append(UtilString.toSQL(reportAssociateBean.getChildReportId()));
			stmt.append(",\nRltshpTypeCode = ").append(UtilString.toSQL(reportAssociateBean.getRltshpTypeCode()));
			stmt.append(",\nSortOrder = ").append(UtilString.toSQL(reportAssociateBean.getSortOrder()));
			stmt.append(",\nPlacementCode = ").append(UtilString.toSQL(reportAssociateBean.getPlacementCode()));
			stmt.append(",\nHyperlinkFieldId = ").append(UtilString.toSQL(reportAssociateBean.getHyperlinkFieldId()));
			stmt.append(",\nBroadcastId = ").append(UtilString.toSQL(reportAssociateBean.getBroadcastId()));
			stmt.append(",\nReportGroupId = ").append(UtilString.toSQL(reportAssociateBean.getReportGroupId()));
			stmt.append("\nWHERE AssociationId = ").append(UtilString.toSQL(reportAssociateBean.getAssociationId()));
			logger.debug("ReportAssociate UPDATE SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			int numrows = dba.doUpdate();
			logger.debug("Method updateReportAssociate() completed successfully");
			logger.debug(numrows + " rows updated");
			return numrows;
		} catch (Exception ex) {
			logger.error("Errors occured updating ReportAssociate: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		}
	}




	/**
	 * Removes the row or rows carrying this AssociationId and returns the count reported by
	 * doUpdate, which serves deletes here as well as updates.
	 */
	public int deleteReportAssociate(DBAction dba, Integer associationId) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method deleteReportAssociate()");
		try {
			// Build and execute SQL statement
			stmt.append("DELETE FROM ReportAssociate\n");
			stmt.append("WHERE AssociationId = ");
			stmt.append(UtilString.toSQL(associationId));
			logger.debug("ReportAssociate DELETE SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			int numrows = dba.doUpdate();
			logger.debug("Method deleteReportAssociate() completed successfully");
			logger.debug(numrows + " rows deleted");
			return numrows;
		} catch (Exception ex) {
			logger.error("Errors occured deleting from ReportAssociate: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		}
	}




	/**
	 * Deletes every association touching reportId from either side, of any relationship type; a
	 * row that is both parent and child matches once and is counted once.
	 */
	public int deleteReportAssociates(DBAction dba, Integer reportId) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method deleteReportAssociates()");
		try {
			// Build and execute SQL statement
			stmt.append("DELETE FROM ReportAssociate\n");
			stmt.append("WHERE ParentReportId = ").append(UtilString.toSQL(reportId));
			stmt.append("\nOR ChildReportId = ").append(UtilString.toSQL(reportId));
			logger.debug("ReportAssociate DELETE SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			int numrows = dba.doUpdate();
			logger.debug("Method deleteReportAssociate() completed successfully");
			logger.debug(numrows + " rows deleted");
			return numrows;
		} catch (Exception ex) {
			logger.error("Errors occured deleting from ReportAssociate: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		}
	}




	/**
	 * Repoints ANALYTICDASHBOARD, LINKEDSERIESSEL and BRUSHFILTER associations from
	 * currentReportId to newReportId, first on the parent side and then on the child side, and
	 * returns the sum of both counts. A row whose parent and child are both currentReportId is
	 * changed by both statements and counted twice.
	 */
	public int updateDashboardReportAssociates(DBAction dba, Integer currentReportId, Integer newReportId)
			throws Exception {
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method updateDashboardReportAssociates()");
		try {
			// Build and execute SQL statement
			stmt.append("UPDATE ReportAssociate\n");
			stmt.append("SET ParentReportId = ").append(UtilString.toSQL(newReportId)).append("\n");
			stmt.append("WHERE ParentReportId = ").append(UtilString.toSQL(currentReportId)).append("\n");
			stmt.append("AND RltshpTypeCode IN ('ANALYTICDASHBOARD', 'LINKEDSERIESSEL', 'BRUSHFILTER')\n");
			logger.debug("ReportAssociate UPDATE SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			int numrows = dba.doUpdate();

			// Build and execute SQL statement
			stmt = new StringBuffer(1024);
			stmt.append("UPDATE ReportAssociate\n");
			stmt.append("SET ChildReportId = ").append(UtilString.toSQL(newReportId)).append("\n");
			stmt.append("WHERE ChildReportId = ").append(UtilString.toSQL(currentReportId)).append("\n");
			stmt.append("AND RltshpTypeCode IN ('ANALYTICDASHBOARD', 'LINKEDSERIESSEL', 'BRUSHFILTER')\n");
			logger.debug("ReportAssociate UPDATE SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			numrows += dba.doUpdate();

			logger.debug("Method updateDashboardReportAssociates() completed successfully");
			logger.debug(numrows + " rows updated");
			return numrows;
		} catch (Exception ex) {
			logger.error("Errors occured updating ReportAssociate: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		}
	}




	/**
	 * Update associations for the current report (param currentReportId) by replacing it with the new report (param newReportId).
	 * All associations except sub query, dashboard, linked series and clone report filter link will be updated if the
	 * existing report is being replaced (see ChildReportId below) .
	 */
	public int updateReportAssociates(DBAction dba, Integer currentReportId, Integer newReportId)
			throws Exception {
		// Only the child side is repointed; rows where currentReportId is the parent keep it. For
		// example, when report 5 is replaced by report 9, an association from report 20 to report
		// 5 becomes one from 20 to 9, unless its type is one of the four excluded here.
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method updateReportAssociates()");
		try {
			// Build and execute SQL statement
			stmt.append("UPDATE ReportAssociate\n");
			stmt.append("SET ChildReportId = ").append(UtilString.toSQL(newReportId)).append("\n");
			stmt.append("WHERE ChildReportId = ").append(UtilString.toSQL(currentReportId)).append("\n");
			stmt.append("AND RltshpTypeCode != 'SUBQUERY'\n");
			stmt.append("AND RltshpTypeCode != 'ANALYTICDASHBOARD'\n");
			stmt.append("AND RltshpTypeCode != 'LINKEDSERIESSEL'\n");
			stmt.append("AND RltshpTypeCode != 'CLONEREPORTFILTERLINK'\n");
			logger.debug("ReportAssociate UPDATE SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			int numrows = dba.doUpdate();
			logger.debug("Method updateReportAssociates() completed successfully");
			logger.debug(numrows + " rows updated");
			return numrows;
		} catch (Exception ex) {
			logger.error("Errors occured updating ReportAssociate: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		}
	}




	/**
	 * Delete all child associations for the parent report id selected.
	 */
	public int deleteChildReportAssociates(DBAction dba, Integer reportId) throws Exception {
		// Removes rows where reportId is the parent, whatever their relationship type. Unlike
		// deleteReportAssociates, rows that name it only as the child are kept.
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method deleteChildReportAssociates()");
		try {
			// Build and execute SQL statement
			stmt.append("DELETE FROM ReportAssociate\n");
			stmt.append("WHERE ParentReportId = ").append(UtilString.toSQL(reportId));
			logger.debug("ReportAssociate DELETE SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			int numrows = dba.doUpdate();
			logger.debug("Method deleteChildReportAssociates() completed successfully");
			logger.debug(numrows + " rows deleted");
			return numrows;
		} catch (Exception ex) {
			logger.error("Errors occured deleting from ReportAssociate: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		}
	}




	/**
	 * Moves only BROADCAST associations whose parent is currentReportId over to newReportId; the
	 * child side and all other types are left as they are.
	 */
	public int updateBroadcastReportAssociates(DBAction dba, Integer currentReportId, Integer newReportId)
			throws Exception {
		StringBuffer stmt = new StringBuffer(1024);

		logger.debug("Entering method updateBroadcastReportAssociates()");
		try {
			// Build and execute SQL statement
			stmt.append("UPDATE ReportAssociate\n");
			stmt.append("SET ParentReportId = ").append(UtilString.toSQL(newReportId)).append("\n");
			stmt.append("WHERE ParentReportId = ").append(UtilString.toSQL(currentReportId)).append("\n");
			stmt.append("AND RltshpTypeCode = 'BROADCAST'\n");
			logger.debug("ReportAssociate UPDATE SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			int numrows = dba.doUpdate();
			logger.debug("Method updateBroadcastReportAssociates() completed successfully");
			logger.debug(numrows + " rows updated");
			return numrows;
		} catch (Exception ex) {
			logger.error("Errors occured updating ReportAssociate: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		}
	}




	/**
	 * Get all the report associates for the reportId passed.This will select all report associated with the report Id
	 * passed in.
	 */
	public ArrayList<ReportAssociateBean> selectAllReportAssociatesForReport(DBAction dba, Integer reportId)
			throws Exception {
		// Unfiltered counterpart of the single-report selects: every association in which reportId
		// is parent or child, of any relationship type.
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;

		logger.debug("Entering method selectAllReportAssociatesForParentReport()");
		try {
			// Build and execute SQL statement
			stmt.append("SELECT AssociationId, ParentReportId, ChildReportId, RltshpTypeCode,\n");
			stmt.append("   SortOrder, PlacementCode, HyperlinkFieldId, BroadcastId, ReportGroupId\n");
			stmt.append("FROM ReportAssociate\n");
			stmt.append("WHERE ParentReportId = ").append(UtilString.toSQL(reportId)).append("\n");
			stmt.append("OR ChildReportId = ").append(UtilString.toSQL(reportId)).append("\n");
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			ReportAssociateBean reportAssociateBean = null;
			ArrayList<ReportAssociateBean> beanList = new ArrayList<ReportAssociateBean>();
			while (resultSet.next()) {
				reportAssociateBean = new ReportAssociateBean(
						ResultSetUtil.getInteger(resultSet.getObject(1)),
						ResultSetUtil.getInteger(resultSet.getObject(2)),
						ResultSetUtil.getInteger(resultSet.getObject(3)),
						resultSet.getString(4),
						ResultSetUtil.getInteger(resultSet.getObject(5)),
						resultSet.getString(6),
						ResultSetUtil.getInteger(resultSet.getObject(7)),
						ResultSetUtil.getInteger(resultSet.getObject(8)),
						ResultSetUtil.getInteger(resultSet.getObject(9))
						);
				reportAssociateBean.resetEBChangeStat();
				beanList.add(reportAssociateBean);
				reportAssociateBean = null;
			}
			logger.debug("Method selectAllReportAssociatesForParentReport() completed successfully");
			logger.debug(beanList.size() + " results returned");
			return beanList;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportAssociateBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}




	/**
	 * Collects the ChildReportId of every SUBQUERY association whose parent is in parentReportIds.
	 * The list is not deduplicated, so a report used as a sub query by two listed parents appears
	 * twice. Only one level is followed: sub queries of the returned ids are not looked up.
	 */
	public List<Integer> selectSubQueryIds(DBAction dba, List<Integer> parentReportIds) throws Exception {
		StringBuffer stmt = new StringBuffer(1024);
		ResultSet resultSet = null;
		Integer subQueryId = null;
		List<Integer> subQueryIds = new ArrayList<Integer>();

		logger.debug("Entering method selectSubQueryIds()");
		// Returns the empty list created above for null or empty input, before any SQL is built;
		// the entering message has already been logged either way.
		if(parentReportIds == null || parentReportIds.size() == 0) {
			return subQueryIds;
		}
		try {
			// Build and execute SQL statement
			stmt.append("SELECT ChildReportId\n");
			stmt.append("FROM ReportAssociate\n");
			stmt.append("WHERE ParentReportId IN (");
			boolean first = true;
			for (Integer parentReportId : parentReportIds) {
				if (!first) {
					stmt.append(", ");
				}
				// Clears first before appending rather than after, the reverse of the other loops,
				// with the same comma-separated result.
				first = false;
				stmt.append(UtilString.toSQL(parentReportId));
			}
			stmt.append(")\n");
			stmt.append("AND RltshpTypeCode = 'SUBQUERY'\n");
			logger.debug("ReportAssociate SELECT SQL: \n" + stmt.toString() + "\n");
			dba.setStmtString(stmt.toString());
			resultSet = dba.doSelect();

			// Get data
			while (resultSet.next()) {
				// Each row contributes one id in result order, so the output size equals the
				// number of SUBQUERY rows found.
				subQueryId = ResultSetUtil.getInteger(resultSet.getObject(1));
				subQueryIds.add(subQueryId);
			}
			logger.debug("Method selectSubQueryIds() completed successfully");
			logger.debug(subQueryIds.size() + " results returned");
			return subQueryIds;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining Integers: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + stmt.toString());
			throw ex;
		} finally {
			dba.closeResultSet(resultSet);
			resultSet = null;
		}
	}



}
