package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportFromReportDependencyBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

// Loads report header records and related report dependencies from the database.
public class ReportHeaderManager {
	/**
	 * Shared by every instance. Each method logs its SQL at debug level and logs it again at error
	 * level before rethrowing.
	 */
	static Category logger = Category.getInstance(ReportHeaderManager.class.getName());
	
	
	
	/**
	 * Reads all report header records owned by a given organization that are not deleted.
	 * If publishUuid is specified, then only the report header records with the publishUuid are returned.
	 *
	 * @return an ArrayList of ReportHeaderBean object representing the result set.
	 * @throws Exception
	 */
	public ArrayList<ReportHeaderBean> selectReportHeaders(DBAction dbAction, Integer orgId, String publishUuid)
		throws Exception {

		ResultSet rs = null;
		// Declared outside the try so the catch block can log whatever SQL had been built when the
		// failure happened.
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method selectReportHeaders()");

		try {
			sql.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
			sql.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
			sql.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
			sql.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
			sql.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
			sql.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
			sql.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
			sql.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
			sql.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
			sql.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
			sql.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
			sql.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
			sql.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   IpCreator,AdhocEmailEnabled\n");
			sql.append("FROM ReportHeader\n");
			// Deleted reports are always excluded. A null publishUuid adds no PublishUUID filter,
			// so all of the organization's reports are returned.
			sql.append("WHERE IpOrg = ");
			sql.append(UtilString.toSQL(orgId));
			sql.append("\nAND ReportStatusCode != 'DELETED'");
			if (null != publishUuid) {
				sql.append("\nAND PublishUUID = ");
				sql.append(UtilString.toSQL(publishUuid));
			}
			// The ArrayList keeps this row order, so callers receive headers grouped by category
			// and then sub-category.
			sql.append("\nORDER BY CategoryCode, SubCategoryCode, PublishDate, TranslationTimestamp\n");
			logger.debug("ReportHeader SELECT SQL: \n" + sql.toString() + "\n");

			// Execute select statement
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			// Load report header beans.
			ArrayList<ReportHeaderBean> returnRows = new ArrayList<ReportHeaderBean>();
			ReportHeaderBean iBean = null;
			while (rs.next()) {
				// Constructor arguments are positional and follow the 54 columns of the SELECT
				// list exactly. Adding, removing or reordering a column means shifting every later
				// index here and in selectReportHeadersById.
				iBean =
					new ReportHeaderBean(
						ResultSetUtil.getInteger(rs.getObject(1)),
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						rs.getString(4),
						rs.getString(5),
						rs.getString(6),
						rs.getString(7),
						rs.getString(8),
						rs.getString(9),
						rs.getString(10),
						rs.getString(11),
						rs.getString(12),
						rs.getString(13),
						rs.getString(14),
						rs.getString(15),
						rs.getString(16),
						ResultSetUtil.getBoolean(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)),
						rs.getString(19),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						ResultSetUtil.getInteger(rs.getObject(22)),
						rs.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)),
						ResultSetUtil.getBigDecimal(rs.getObject(25)),
						rs.getDate(26),
						ResultSetUtil.getInteger(rs.getObject(27)),
						rs.getString(28),
						rs.getString(29),
						ResultSetUtil.getBoolean(rs.getObject(30)),
						ResultSetUtil.getBoolean(rs.getObject(31)),
						ResultSetUtil.getInteger(rs.getObject(32)),
						rs.getString(33),
						ResultSetUtil.getInteger(rs.getObject(34)),
						ResultSetUtil.getBigDecimal(rs.getObject(35)),
						rs.getDate(36),
						ResultSetUtil.getInteger(rs.getObject(37)),
						rs.getString(38),
						rs.getString(39),
						ResultSetUtil.getInteger(rs.getObject(40)),
						rs.getString(41),
						rs.getString(42),
						rs.getString(43),
						ResultSetUtil.getInteger(rs.getObject(44)),
						rs.getString(45),
						rs.getString(46),
						rs.getString(47),
						rs.getDate(48),
						ResultSetUtil.getInteger(rs.getObject(49)),
						rs.getString(50),
						rs.getTimestamp(51),
						rs.getString(52),
						ResultSetUtil.getInteger(rs.getObject(53)),
						ResultSetUtil.getBoolean(rs.getObject(54)));

				// Every loaded bean gets resetEBChangeStat before it is handed out. Any new load
				// path should do the same.
				iBean.resetEBChangeStat();
				returnRows.add(iBean);
			}

			logger.debug("Method selectReportHeaders() completed successfully");
			logger.debug(returnRows.size() + " rows returned");
			return (returnRows);
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportHeaderBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			// Runs on success and on failure. rs is still null if doSelect threw.
			dbAction.closeResultSet(rs);
		}
	}
	
	/**
	 * Reads report from report dependecies based on view id.
	 * If viewIds is an empty collection or null, an empty collection is returned.
	 *
	 * @return a Map of ReportFromReportDependencyBean object representing the result set.
	 *         Map key is report from report view id.
	 * @throws Exception
	 */
	public Map<Integer, ReportFromReportDependencyBean> selectReportsFromReportsByView(DBAction dbAction, Collection<Integer> viewIds)
	throws Exception {
		Map<Integer, ReportFromReportDependencyBean> returnMap = new HashMap<Integer, ReportFromReportDependencyBean>();
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportHeadersById()");
		// Returning early avoids building an empty "IN ()" list, which is not valid SQL. Null and
		// empty input both yield a new empty, modifiable map.
		if (viewIds == null || viewIds.size() == 0) {
			return returnMap;
		}

		// The id list is built once and reused in both IN clauses. For three ids it holds three
		// toSQL values separated by two ", " separators.
		StringBuffer viewIdBuff = new StringBuffer(1024);
		Iterator<Integer> i = viewIds.iterator();
		boolean first = true;
		while (i.hasNext()) {
			if (!first) {
				viewIdBuff.append(", ");
			}
			viewIdBuff.append(UtilString.toSQL(i.next()));
			first = false;
		}

		try {
			sql.append("SELECT v1.ViewId, h.ViewId, h.ReportId, v2.ViewId, h.AccessFilterCode, h.ReportName \n");
			sql.append("FROM ReportView v1 \n");
			// First half: top-level reports (ParentReportId = 0) in the given views, paired with
			// non-deleted REPORT views whose ParentViewId is that report's id.
			sql.append("INNER JOIN ReportHeader h ON (ParentReportId = 0 AND v1.ViewId = h.ViewId) \n");
			sql.append("INNER JOIN ReportView v2 ON (v2.ParentViewId = h.ReportId) \n");
			sql.append("WHERE v2.ViewTypecode = 'REPORT' \n");
			sql.append("AND v2.ViewStatusCode <> 'DELETED' \n");
			sql.append("AND h.ReportStatusCode = 'OPEN' \n");
			sql.append("AND v1.ViewId IN (");
			sql.append(viewIdBuff);
			sql.append(")\n");
			
			// UNION
			sql.append("UNION \n");
			
			// Second half: open child reports h2 in the given views whose parent report h has
			// non-deleted REPORT views.
			sql.append("SELECT h2.ViewId, h.ViewId, h2.ReportId, v2.ViewId, h2.AccessFilterCode, h2.ReportName \n");
			sql.append("FROM ReportHeader h2 \n");
			sql.append(" INNER JOIN ReportHeader h ON (h2.ParentReportId = h.ReportId) \n");
			sql.append(" INNER JOIN ReportView v2 ON (v2.ParentViewId = h.ReportId) \n");
			sql.append("WHERE v2.ViewTypecode = 'REPORT' \n");
			sql.append("AND v2.ViewStatusCode <> 'DELETED' \n");
			sql.append("AND h2.ReportStatusCode = 'OPEN' \n");
			sql.append("AND h2.ViewId IN (");
			sql.append(viewIdBuff);
			sql.append(")\n");
			logger.debug("ReportHeader SELECT SQL: \n" + sql.toString() + "\n");

			// Execute select statement
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			
			// Load dependency beans.
			ReportFromReportDependencyBean iBean = null;
			while(rs.next()) {
				iBean = new ReportFromReportDependencyBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
					ResultSetUtil.getInteger(rs.getObject(2)),
					ResultSetUtil.getInteger(rs.getObject(3)),
					ResultSetUtil.getInteger(rs.getObject(4)),
					rs.getString(5));
				
				// Keyed by getReportOnReportViewId. If several rows give the same key, the last
				// row read replaces the earlier ones, and no order is imposed on the result set.
				returnMap.put(iBean.getReportOnReportViewId(), iBean);
			}

			logger.debug("Method selectReportHeadersById() completed successfully");
			
			return returnMap;
		}
		catch(Exception e)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}
	
	
	/**
	 * Reads report from report dependecies based on view id.
	 * If viewIds is an empty collection or null, an empty collection is returned.
	 *
	 * @return a Map of ReportFromReportDependencyBean object representing the result set.
	 *         Map key is report from report view id.
	 * @throws Exception
	 */
	public Map<Integer, ReportFromReportDependencyBean> selectReportsFromReportsDependenciesByView(DBAction dbAction, Collection<Integer> viewIds)
	throws Exception {
		Map<Integer, ReportFromReportDependencyBean> returnMap = new HashMap<Integer, ReportFromReportDependencyBean>();
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportHeadersById()");
		if (viewIds == null || viewIds.size() == 0) {
			return returnMap;
		}

		StringBuffer viewIdBuff = new StringBuffer(1024);
		Iterator<Integer> i = viewIds.iterator();
		boolean first = true;
		while (i.hasNext()) {
			if (!first) {
				viewIdBuff.append(", ");
			}
			viewIdBuff.append(UtilString.toSQL(i.next()));
			first = false;
		}

		try {
			// First half: non-deleted REPORT views in the list whose ParentViewId is an open
			// report. The report's own ViewId fills both the second and fourth columns.
			sql.append("SELECT v1.ViewId, h.ViewId, h.ReportId, h.ViewId, h.AccessFilterCode, h.ReportName \n");
			sql.append("FROM ReportView v1 \n");
			sql.append("INNER JOIN ReportHeader h ON (v1.ParentViewId = h.ReportId) \n");
			sql.append("WHERE v1.ViewTypecode = 'REPORT' \n");
			sql.append("AND v1.ViewStatusCode <> 'DELETED' \n");
			sql.append("AND h.ReportStatusCode = 'OPEN' \n");
			sql.append("AND v1.ViewId IN (");
			sql.append(viewIdBuff);
			sql.append(")\n");
			
			// UNION
			sql.append("UNION \n");
			
			// Second half: the view's parent report h2 must be open, and each child report h of h2
			// is returned. The fourth column carries the parent's ViewId. The child's own status
			// is not filtered.
			sql.append("SELECT v1.ViewId, h.ViewId, h.ReportId, h2.ViewId, h.AccessFilterCode, h.ReportName \n");
			sql.append("FROM ReportView v1 \n");
			sql.append("INNER JOIN ReportHeader h2 ON (v1.ParentViewId = h2.ReportId) \n");
			sql.append("INNER JOIN ReportHeader h ON (h.ParentReportId = h2.ReportId) \n");
			sql.append("WHERE v1.ViewTypecode = 'REPORT' \n");
			sql.append("AND v1.ViewStatusCode <> 'DELETED' \n");
			sql.append("AND h2.ReportStatusCode = 'OPEN' \n");
			sql.append("AND v1.ViewId IN (");
			sql.append(viewIdBuff);
			sql.append(")\n");
			logger.debug("ReportHeader SELECT SQL: \n" + sql.toString() + "\n");

			// Execute select statement
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			// Load dependency beans.
			ReportFromReportDependencyBean iBean = null;
			while(rs.next()) {
				iBean = new ReportFromReportDependencyBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
					ResultSetUtil.getInteger(rs.getObject(2)),
					ResultSetUtil.getInteger(rs.getObject(3)),
					ResultSetUtil.getInteger(rs.getObject(4)),
					rs.getString(5));
				
				// Same keying rule as selectReportsFromReportsByView: on duplicate keys the last
				// row wins.
				returnMap.put(iBean.getReportOnReportViewId(), iBean);
			}

			logger.debug("Method selectReportHeadersById() completed successfully");
			
			return returnMap;
		}
		catch(Exception e)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}
	
	/**
	 * Retrieves the information from the ReportHeader table for a given Report ID collection.
	 * If reportIds is an empty collection or null, an empty collection is returned.
	 *
	 * @return a HashMap of ReportHeaderBean object representing the result set.
	 *         Map key is report id.
	 * @throws Exception
	 */
	public Map<Integer, ReportHeaderBean> selectReportHeadersById(DBAction dbAction, Collection<Integer> reportIds) throws Exception {
		// Default behaviour excludes deleted reports.
		return selectReportHeadersById(dbAction, reportIds, false);
	}


	/**
	 * includeDeleted = true drops the status filter, so deleted headers can also be returned. Null
	 * or empty reportIds returns an empty map without querying.
	 */
	public Map<Integer, ReportHeaderBean> selectReportHeadersById(DBAction dbAction, Collection<Integer> reportIds, boolean includeDeleted) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportHeadersById()");
		if (reportIds == null || reportIds.size() == 0) {
			return new HashMap<Integer, ReportHeaderBean>();
		}

		try {
			sql.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
			sql.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
			sql.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
			sql.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
			sql.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
			sql.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
			sql.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
			sql.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
			sql.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
			sql.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
			sql.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
			sql.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
			sql.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sql.append("   IpCreator,AdhocEmailEnabled\n");
			sql.append("FROM ReportHeader\n");
			sql.append("WHERE ReportId IN (");

			// The ids are written straight into the IN list. An id that appears twice in reportIds
			// produces only one row per report, and that row maps to its ReportId.
			Iterator<Integer> i = reportIds.iterator();
			boolean first = true;
			while (i.hasNext()) {
				if (!first) {
					sql.append(", ");
				}
				sql.append(UtilString.toSQL(i.next()));
				first = false;
			}
			
			sql.append(")\n");
			
			if (!includeDeleted) {
				sql.append("AND ReportStatusCode != 'DELETED'\n");
			}
			sql.append("ORDER BY CategoryCode, SubCategoryCode, PublishDate\n");
			logger.debug("ReportHeader SELECT SQL: \n" + sql.toString() + "\n");

			// Execute select statement
			dbAction.setStmtString(sql.toString());
			rs = dbAction.doSelect();

			Map<Integer, ReportHeaderBean> returnMap = new HashMap<Integer, ReportHeaderBean>();
			
			// Load report header beans.
			ReportHeaderBean iBean = null;
			while(rs.next()) {
				iBean = new ReportHeaderBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
					ResultSetUtil.getInteger(rs.getObject(2)),
					ResultSetUtil.getInteger(rs.getObject(3)),
					rs.getString(4),
					rs.getString(5),
					rs.getString(6),
					rs.getString(7),
					rs.getString(8),
					rs.getString(9),
					rs.getString(10),
					rs.getString(11),
					rs.getString(12),
					rs.getString(13),
					rs.getString(14),
					rs.getString(15),
					rs.getString(16),
					ResultSetUtil.getBoolean(rs.getObject(17)),
					ResultSetUtil.getInteger(rs.getObject(18)),
					rs.getString(19),
					ResultSetUtil.getInteger(rs.getObject(20)),
					ResultSetUtil.getInteger(rs.getObject(21)),
					ResultSetUtil.getInteger(rs.getObject(22)),
					rs.getString(23),
					ResultSetUtil.getInteger(rs.getObject(24)),
					ResultSetUtil.getBigDecimal(rs.getObject(25)),
					rs.getDate(26),
					ResultSetUtil.getInteger(rs.getObject(27)),
					rs.getString(28),
					rs.getString(29),
					ResultSetUtil.getBoolean(rs.getObject(30)),
					ResultSetUtil.getBoolean(rs.getObject(31)),
					ResultSetUtil.getInteger(rs.getObject(32)),
					rs.getString(33),
					ResultSetUtil.getInteger(rs.getObject(34)),
					ResultSetUtil.getBigDecimal(rs.getObject(35)),
					rs.getDate(36),
					ResultSetUtil.getInteger(rs.getObject(37)),
					rs.getString(38),
					rs.getString(39),
					ResultSetUtil.getInteger(rs.getObject(40)),
					rs.getString(41),
					rs.getString(42),
					rs.getString(43),
					ResultSetUtil.getInteger(rs.getObject(44)),
					rs.getString(45),
					rs.getString(46),
					rs.getString(47),
					rs.getDate(48),
					ResultSetUtil.getInteger(rs.getObject(49)),
					rs.getString(50),
					rs.getTimestamp(51),
					rs.getString(52),
					ResultSetUtil.getInteger(rs.getObject(53)),
					ResultSetUtil.getBoolean(rs.getObject(54)));
			
				// Keyed by ReportId, so at most one bean per report.
				iBean.resetEBChangeStat();
				returnMap.put(iBean.getReportId(), iBean);
			}

			logger.debug("Method selectReportHeadersById() completed successfully");
			return (returnMap);
		}
		catch(Exception e)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		finally {
			dbAction.closeResultSet(rs);
		}
	}
	
	/**
	 * Collects the report headers of every given client organization.
	 */
	public Collection<ReportHeaderBean> getReportHeadersForClientOrgs(DBAction dbAction, Set<Integer> clientOrgIds) throws Exception {
		// An empty set returns an empty collection. Headers are appended per organization, in the
		// set's iteration order, without removing duplicates.
		Collection<ReportHeaderBean> ret = new ArrayList<ReportHeaderBean>();
		Iterator<Integer> orgIdIter = clientOrgIds.iterator();
		while (orgIdIter.hasNext()) {
			ArrayList<?> headers = selectReportHeaders(dbAction, orgIdIter.next());
			Iterator<?> headerIter = headers.iterator();
			while (headerIter.hasNext()) {
				ret.add((ReportHeaderBean) headerIter.next());
			}
		}
		return ret;
	}
	
}
