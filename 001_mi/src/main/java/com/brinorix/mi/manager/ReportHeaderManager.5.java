package com.brinorix.mi.manager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Loads ReportHeader rows into ReportHeaderBean objects. Every query selects the same 54 columns
 * in the same order, and each constructor call reads them by position. Adding or moving a column
 * means changing the SELECT list and the argument list together, in all three row-reading methods.
 */
public class ReportHeaderManager
{
	static Category logger = Category.getInstance(ReportHeaderManager.class.getName());

	/**
	 * Returns the headers of one organisation. displayMethod, reportStatusCode and reportIda each
	 * narrow the result only when given. ADHOC and SUBQUERY reports are always left out, and the
	 * order is whatever the database returns.
	 */
	public ArrayList<ReportHeaderBean> selectReportHeaders(DBAction dbAction, Integer ipOrg,
		String displayMethod, String[] reportStatusCode, boolean excludeTextEntity,
		Set<Integer> reportIda)
		throws Exception
	{
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportHeaders()");

		try
		{
			sqlStmt.append("SELECT h.ReportId, h.IpOrg, h.IpOwner, h.ReportName, h.ReportDescription,\n");
			sqlStmt.append("   h.CategoryCode, h.SubCategoryCode, h.ActionFamilyCode, h.UpdateTypeCode,\n");
			sqlStmt.append("   h.AccessFilterCode, h.ChartTypeCode, h.ChartPlacementCode, h.ScheduleTypeCode,\n");
			sqlStmt.append("   h.ExecutionObjectName, h.ReportTemplateCode, h.ReportStatusCode,\n");
			sqlStmt.append("   h.RelatedReportsFlag, h.MaxRowReturnedCount, h.SQLText, h.HitCount,\n");
			sqlStmt.append("   h.AverageRunTime, h.ParentReportId, h.ReportChargeCode, h.IpLastModifier,\n");
			sqlStmt.append("   h.LastModifiedGMTDateTime, h.LastModifiedDate, h.LastModifiedTime, h.RoleCode,\n");
			sqlStmt.append("   h.DataOutputCode, h.RowGrandTotalFlag, h.ColumnGrandTotalFlag, h.ViewId,\n");
			sqlStmt.append("   h.TimeDimensionCode, h.IpApprover, h.ApprovalGMTDateTime, h.ApprovalDate,\n");
			sqlStmt.append("   h.ApprovalTime, h.ExternalAccessCode, h.ExternalSecurityCode, h.SourceId,\n");
			sqlStmt.append("   h.PageHeader, h.PageFooter, h.DisplayMethodCode,\n");
			sqlStmt.append("   h.XMLDocumentId, h.BroadcastAccessCode, h.DrillCode, h.AccessCode, h.PublishDate,\n");
			sqlStmt.append("   h.RefreshTime, h.PublishUUID, h.TranslationTimestamp, h.TranslationStatusCode,\n");
			sqlStmt.append("   h.IpCreator,h.AdhocEmailEnabled\n");
			sqlStmt.append("FROM ReportHeader h\n");
			// When excludeTextEntity is true, the inner join keeps only headers that have at least
			// one TextEntity row whose SourceId equals the ReportId.
			if (excludeTextEntity)
			{
				sqlStmt.append("INNER JOIN TextEntity t\n");
				sqlStmt.append("ON h.ReportId = t.SourceId\n");
			}
			sqlStmt.append("WHERE h.IpOrg = ");
			sqlStmt.append(UtilString.toSQL(ipOrg));

			if (displayMethod != null)
			{
				sqlStmt.append("\nAND h.DisplayMethodCode = ");
				sqlStmt.append(UtilString.toSQL(displayMethod));
			}

			// A null or empty array adds no filter. It is skipped rather than emitted as an IN ()
			// list with nothing in it.
			if (reportStatusCode != null && reportStatusCode.length > 0)
			{
				sqlStmt.append("\nAND h.ReportStatusCode IN (");
				for (int i = 0; i < reportStatusCode.length; i++)
				{
					if (i != 0)
					{
						sqlStmt.append(", ");
					}
					sqlStmt.append(UtilString.toSQL(reportStatusCode[i]));
				}
				sqlStmt.append(")");
			}
			
			// A null or empty set means every report id is allowed, not none.
			if (null != reportIda && reportIda.size() > 0)
			{
				sqlStmt.append("\nAND h.ReportId IN (");
				boolean first = true;
				for (Integer reportId : reportIda)
				{
					if (!first)
						sqlStmt.append(", ");
					
					first = false;
					sqlStmt.append(UtilString.toSQL(reportId));
				}
				sqlStmt.append(")");
			}

			// ignore adhoc and subquery selections
			sqlStmt.append("\nAND (h.RoleCode IS NULL OR (h.RoleCode != 'ADHOC' AND h.RoleCode != 'SUBQUERY'))\n");

			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");

			dbAction.setStmtString(sqlStmt.toString());
			rs = dbAction.doSelect();

			ArrayList<ReportHeaderBean> rhs = new ArrayList<ReportHeaderBean>();
			ReportHeaderBean rh = null;
			Set<Integer> rids = new HashSet<Integer>();
			while (rs.next())
			{
				Integer rid = ResultSetUtil.getInteger(rs.getObject(1));
				// The TextEntity join yields one row per matching TextEntity, so a report can
				// arrive several times. Only h columns are selected, so the repeats are identical
				// and keeping the first one loses nothing.
				if (!rids.add(rid))
					continue;	// repeated report id; skip
				rh = new ReportHeaderBean(
						rid,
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
				// Called once every field has been set from the row and before the bean is added
				// to the result.
				rh.resetEBChangeStat();
				rhs.add(rh);
			}

			logger.debug("Method selectReportHeaders() completed successfully");
			logger.debug(rhs.size() + " rows returned");

			return rhs;
		}
		catch (Exception ex)
		{
			// The full statement is logged next to the message so a failure can be reproduced. The
			// original exception is then rethrown unchanged.
			logger.error("Errors occured obtaining ReportHeaderBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;
		}
		finally
		{
			// Runs on both success and failure. rs is still null if the failure happened before
			// doSelect returned.
			dbAction.closeResultSet(rs);
		}
	}

	/**
	 * Same search with no RoleCode list restriction.
	 */
	public ArrayList<ReportHeaderBean> searchReportHeaders(DBAction dbAction, ReportHeaderBean base, String searchString)
		throws Exception
	{
		return searchReportHeaders(dbAction, base, searchString, null);
	}
	
	/**
	 * Every non-null field of base that is checked below becomes an equality filter, ANDed with
	 * the IpOrg match. Fields left null do not restrict the result. Rows are sorted by
	 * CategoryCode and then ReportName.
	 */
	public ArrayList<ReportHeaderBean> searchReportHeaders(DBAction dbAction, ReportHeaderBean base, String searchString,
		String[] roleCodes)
		throws Exception
	{
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method searchReportHeaders()");

		try
		{
			sqlStmt.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
			sqlStmt.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
			sqlStmt.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
			sqlStmt.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
			sqlStmt.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
			sqlStmt.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
			sqlStmt.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
			sqlStmt.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
			sqlStmt.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
			sqlStmt.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
			sqlStmt.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
			sqlStmt.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
			sqlStmt.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sqlStmt.append("   IpCreator,AdhocEmailEnabled\n");
			sqlStmt.append("FROM ReportHeader\n");
			sqlStmt.append("WHERE IpOrg = ");
			// base must not be null, and IpOrg is always part of the filter.
			sqlStmt.append(UtilString.toSQL(base.getIpOrg()));

			if (base.getCategoryCode() != null)
			{
				sqlStmt.append("\nAND CategoryCode = ");
				sqlStmt.append(UtilString.toSQL(base.getCategoryCode()));
			}


			if (base.getSubCategoryCode() != null)
			{
				sqlStmt.append("\nAND SubCategoryCode = ");
				sqlStmt.append(UtilString.toSQL(base.getSubCategoryCode()));
			}

			if (base.getSourceId() != null)
			{
				sqlStmt.append("\nAND SourceId = ");
				sqlStmt.append(UtilString.toSQL(base.getSourceId()));
			}

			if (base.getViewId() != null)
			{
				sqlStmt.append("\nAND ViewId = ");
				sqlStmt.append(UtilString.toSQL(base.getViewId()));
			}

			if (base.getReportTemplateCode() != null)
			{
				sqlStmt.append("\nAND ReportTemplateCode = ");
				sqlStmt.append(UtilString.toSQL(base.getReportTemplateCode()));
			}

			if (base.getDisplayMethodCode() != null)
			{
				sqlStmt.append("\nAND DisplayMethodCode = ");
				sqlStmt.append(UtilString.toSQL(base.getDisplayMethodCode()));
			}

			if (base.getReportStatusCode() != null)
			{
				sqlStmt.append("\nAND ReportStatusCode = ");
				sqlStmt.append(UtilString.toSQL(base.getReportStatusCode()));
			}
			
			if (base.getRoleCode() != null)
			{
				sqlStmt.append("\nAND RoleCode = ");
				sqlStmt.append(UtilString.toSQL(base.getRoleCode()));
			}
			
			// This is applied in addition to base.getRoleCode(). When both are set, a row must
			// satisfy both tests.
			if (roleCodes != null && roleCodes.length > 0)
			{
				sqlStmt.append("\nAND RoleCode IN (");
				boolean first = true;
				for (String roleCode : roleCodes)
				{
					if (!first)
						sqlStmt.append(",");
					else
						first = false;
					sqlStmt.append(UtilString.toSQL(roleCode));
				}
				sqlStmt.append(")");
			}

			// Whitespace-only text adds no filter. The text goes into LIKE unchanged, so any
			// wildcards have to be supplied by the caller.
			if (searchString != null && searchString.trim().length() > 0)
			{
				sqlStmt.append("\nAND (ReportName LIKE ");
				sqlStmt.append(UtilString.toSQL(searchString));
				sqlStmt.append("OR ReportDescription LIKE ");
				sqlStmt.append(UtilString.toSQL(searchString));
				sqlStmt.append(")");
			}

			//order by
			sqlStmt.append("\nORDER BY CategoryCode, ReportName\n");

			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");

			dbAction.setStmtString(sqlStmt.toString());
			rs = dbAction.doSelect();

			ArrayList<ReportHeaderBean> rhs = new ArrayList<ReportHeaderBean>();
			ReportHeaderBean rh = null;
			while (rs.next())
			{
				rh = new ReportHeaderBean(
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
				rh.resetEBChangeStat();
				rhs.add(rh);
			}

			logger.debug("Method selectReportHeaders() completed successfully");
			logger.debug(rhs.size() + " rows returned");

			return rhs;
		}
		catch (Exception ex)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;
		}
		finally
		{
			dbAction.closeResultSet(rs);
		}
	}
	
	/**
	 * Returns the OPEN and DRAFT reports for each requested view, keyed by ViewId. Views with no
	 * matching report get no entry, not an empty list.
	 */
	public Map<Integer, List<ReportHeaderBean>> selectReportHeaders(DBAction dbAction, Collection<Integer> viewIda)
	throws Exception
	{
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;
		
		// An empty collection returns an empty map without touching the database, since WHERE
		// ViewId IN () is not valid SQL.
		if (viewIda == null || viewIda.size() == 0)
			return new HashMap<Integer, List<ReportHeaderBean>>();
		
		logger.debug("Entering method selectReportHeaders()");
		
		try
		{
			sqlStmt.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
			sqlStmt.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
			sqlStmt.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
			sqlStmt.append("   ExecutionObjectName, ReportTemplateCode, ReportStatusCode,\n");
			sqlStmt.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText, HitCount,\n");
			sqlStmt.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
			sqlStmt.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
			sqlStmt.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
			sqlStmt.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
			sqlStmt.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode, SourceId,\n");
			sqlStmt.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
			sqlStmt.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
			sqlStmt.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sqlStmt.append("   IpCreator,AdhocEmailEnabled\n");
			sqlStmt.append("FROM ReportHeader\n");
			sqlStmt.append("WHERE ViewId IN (");
			boolean first = true;
			// Separators go between elements only. For example, ids 3 and 7 give "3, 7".
			for (Iterator<Integer> iter = viewIda.iterator(); iter.hasNext();)
			{
				if (!first)
					sqlStmt.append(", ");
				
				first = false;
				sqlStmt.append(UtilString.toSQL(iter.next()));
			}
			sqlStmt.append(")\n");
			sqlStmt.append("AND ReportStatusCode IN ('OPEN', 'DRAFT')\n");
			// This test has no IS NULL branch, so headers with a NULL RoleCode are not returned
			// here.
			sqlStmt.append("AND RoleCode != 'ADHOC'\n");
			sqlStmt.append("ORDER BY ReportName\n");
			
			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
			
			dbAction.setStmtString(sqlStmt.toString());
			rs = dbAction.doSelect();
			
			Map<Integer, List<ReportHeaderBean>> viewReportHeaders =
				new HashMap<Integer, List<ReportHeaderBean>>();
			ReportHeaderBean rh = null;
			List<ReportHeaderBean> rhs = null;
			while (rs.next())
			{
				rh = new ReportHeaderBean(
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
				rh.resetEBChangeStat();
				
				// Groups the headers by ViewId. Each list keeps the ReportName order from the
				// query. A NULL ViewId cannot satisfy the IN list, so no null key appears.
				rhs = viewReportHeaders.get(rh.getViewId());
				if (rhs == null)
				{
					rhs = new ArrayList<ReportHeaderBean>();
					viewReportHeaders.put(rh.getViewId(), rhs);
				}
				rhs.add(rh);
			}
			
			logger.debug("Method selectReportHeaders() completed successfully");
			
			return viewReportHeaders;
		}
		catch (Exception ex)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;
		}
		finally
		{
			dbAction.closeResultSet(rs);
		}
	}
	
	/**
	 * Counts the headers that are not DELETED in each view, across all organisations. All rows
	 * with a NULL ViewId fall into a single group, which HashMap stores under a null key.
	 */
	public Map<Integer, Integer> selectReportHeaderCounts(DBAction dbAction)
	throws Exception
	{
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;
		
		logger.debug("Entering method selectReportHeaderCounts()");
		
		try
		{
			// COUNT(ReportId) skips rows where ReportId is NULL.
			sqlStmt.append("SELECT ViewId, COUNT(ReportId)\n");
			sqlStmt.append("FROM ReportHeader\n");
			// Rows with a NULL ReportStatusCode fail != as well, so they are not counted.
			sqlStmt.append("WHERE ReportStatusCode != 'DELETED'\n");
			sqlStmt.append("GROUP BY ViewId\n");
			
			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString() + "\n");
			
			dbAction.setStmtString(sqlStmt.toString());
			rs = dbAction.doSelect();
			
			Map<Integer, Integer> viewReportCounts = new HashMap<Integer, Integer>();
			while (rs.next())
			{
				viewReportCounts.put(
					ResultSetUtil.getInteger(rs.getObject(1)), 
					ResultSetUtil.getInteger(rs.getObject(2)));
			}
			
			logger.debug("Method selectReportHeaderCounts() completed successfully");
			
			return viewReportCounts;
		}
		catch (Exception ex)
		{
			logger.error("Errors occured obtaining ReportHeaderBeans: " + ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;
		}
		finally
		{
			dbAction.closeResultSet(rs);
		}
	}

}
