package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Builds and runs SELECTs on ReportHeader, Event and Person through the caller's DBAction. Each
 * method logs the SQL, logs and rethrows any failure with the statement text, and closes its
 * result set in finally.
 */
public class ReportHeaderManager {
	static Category logger = Category.getInstance(ReportHeaderManager.class
			.getName());

	/**
	 * Selects a list of ReportHeaderBeans based on the ipSource for reports
	 * executed within the last 20 days.
	 * 
	 * @param action
	 *            The database action
	 * @param ipSource
	 *            The individual who ran the report.
	 * @param maxReportsReturned
	 *            The maximum number of reports to return
	 * @return SQL Result set information.
	 */
	public ArrayList<ReportHeaderBean> selectRecentReports(DBAction action,
			Integer ipSource, int maxReportsReturned) throws Exception {
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectRecentReports()");

		// The cutoff is now minus 20 days, compared inclusively with EventDate. For example, a
		// call on day 30 of the year keeps runs from day 10 onward.
		int daysRecent = 20;
		GregorianCalendar minRunDate = new GregorianCalendar();
		minRunDate.add(GregorianCalendar.DAY_OF_YEAR, -daysRecent);

		try {
			sqlStmt
					.append("SELECT h.ReportId, h.IpOrg, h.IpOwner, h.ReportName, h.ReportDescription,\n");
			sqlStmt
					.append("   h.CategoryCode, h.SubCategoryCode, h.ActionFamilyCode, h.UpdateTypeCode,\n");
			sqlStmt
					.append("   h.AccessFilterCode, h.ChartTypeCode, h.ChartPlacementCode, h.ScheduleTypeCode,\n");
			sqlStmt
					.append("   h.ExecutionObjectName, h.ReportTemplateCode, h.ReportStatusCode,\n");
			sqlStmt
					.append("   h.RelatedReportsFlag, h.MaxRowReturnedCount, h.SQLText, h.HitCount,\n");
			sqlStmt
					.append("   h.AverageRunTime, h.ParentReportId, h.ReportChargeCode, h.IpLastModifier,\n");
			sqlStmt
					.append("   h.LastModifiedGMTDateTime, h.LastModifiedDate, h.LastModifiedTime, h.RoleCode,\n");
			sqlStmt
					.append("   h.DataOutputCode, h.RowGrandTotalFlag, h.ColumnGrandTotalFlag, h.ViewId,\n");
			sqlStmt
					.append("   h.TimeDimensionCode, h.IpApprover, h.ApprovalGMTDateTime, h.ApprovalDate,\n");
			sqlStmt
					.append("   h.ApprovalTime, h.ExternalAccessCode, h.ExternalSecurityCode, h.SourceId,\n");
			sqlStmt
					.append("   h.PageHeader, h.PageFooter, h.DisplayMethodCode,\n");
			sqlStmt
					.append("   h.XMLDocumentId, h.BroadcastAccessCode, h.DrillCode, h.AccessCode, h.PublishDate,\n");
			sqlStmt
					.append("   h.RefreshTime, h.PublishUUID, h.TranslationTimestamp, h.TranslationStatusCode,\n");
			sqlStmt.append("   h.IpCreator, e.GMTDateTime\n, h.AdhocEmailEnabled\n");

			sqlStmt.append("FROM Event e, ReportHeader h\n");

			sqlStmt.append("WHERE e.EventTypeCode = 'REPORT'\n");
			sqlStmt.append("AND e.EventCode = 'RPTRUN'\n");
			// ipSource goes into the statement as a literal built by UtilString.toSQL, not as a
			// bind parameter.
			sqlStmt.append("AND IpSource = ").append(
					UtilString.toSQL(ipSource));

			sqlStmt.append("\nAND e.EventDate >= ").append(
					UtilString.toSQL(new java.sql.Date(minRunDate
							.getTimeInMillis())));
			sqlStmt.append("\nAND e.ContentId = h.ReportId\n");

			// only open reports please
			sqlStmt.append("AND h.ReportStatusCode = 'OPEN'\n");

			// filter out sub queries
			sqlStmt.append("AND h.RoleCode != 'SUBQUERY'\n");

			// The newest-first order is what makes the duplicate filter below keep the latest run
			// and makes the size limit keep the most recent reports.
			sqlStmt.append("ORDER BY e.GMTDateTime DESC\n");

			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString()
					+ "\n");
			action.setStmtString(sqlStmt.toString());
			rs = action.doSelect();
			ArrayList<ReportHeaderBean> al = new ArrayList<ReportHeaderBean>();

			// a filter hash to remove duplicate events
			Map<Integer, Integer> filter = new HashMap<Integer, Integer>();
			Integer reportId = null;

			// Each run event joins to its report, so a report run several times appears several
			// times. Because rows arrive newest first, the first row kept per report carries its
			// latest run.
			while (rs.next()) {
				reportId = ResultSetUtil.getInteger(rs.getObject(1));
				if (filter.containsKey(reportId)) {
					continue; // we already have this one
				}
				filter.put(reportId, reportId);

				// Column positions must follow the SELECT list exactly. Here column 54 is
				// e.GMTDateTime, which sits between IpCreator and AdhocEmailEnabled, so the last
				// constructor argument reads column 55, not 54. Adding or moving a selected column
				// shifts every later index.
				ReportHeaderBean rhb = new ReportHeaderBean(reportId,
				// 1
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						rs.getString(4), // 4
						rs.getString(5), rs.getString(6), rs.getString(7), rs
								.getString(8), rs.getString(9), rs
								.getString(10), // 10
						rs.getString(11), rs.getString(12), rs.getString(13),
						rs.getString(14), rs.getString(15), rs.getString(16),// 16
						ResultSetUtil.getBoolean(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)), rs
								.getString(19),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),// 21
						ResultSetUtil.getInteger(rs.getObject(22)), rs
								.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)),
						ResultSetUtil.getBigDecimal(rs.getObject(25)),// 25
						rs.getDate(26),
						ResultSetUtil.getInteger(rs.getObject(27)),
						rs.getString(28), rs.getString(29),
						ResultSetUtil.getBoolean(rs.getObject(30)),// 30
						ResultSetUtil.getBoolean(rs.getObject(31)),
						ResultSetUtil.getInteger(rs.getObject(32)), rs
								.getString(33),
						ResultSetUtil.getInteger(rs.getObject(34)),
						ResultSetUtil.getBigDecimal(rs.getObject(35)),// 35
						rs.getDate(36),
						ResultSetUtil.getInteger(rs.getObject(37)),
						rs.getString(38), rs.getString(39),
						ResultSetUtil.getInteger(rs.getObject(40)),// 40
						rs.getString(41), rs.getString(42), rs.getString(43),
						ResultSetUtil.getInteger(rs.getObject(44)),
						rs.getString(45),// 45
						rs.getString(46), rs.getString(47), rs.getDate(48),
						ResultSetUtil.getInteger(rs.getObject(49)),
						rs.getString(50),// 50
						rs.getTimestamp(51), rs.getString(52),
						ResultSetUtil.getInteger(rs.getObject(53)),
						ResultSetUtil.getBoolean(rs.getObject(55)));// 53, 55

				// column 54 is the event's GMTDateTime
				rhb.setEventDateTime(ResultSetUtil.getBigDecimal(rs
						.getObject(54)));

				// Called after every column is set and before the bean is added to the list.
				rhb.resetEBChangeStat();
				al.add(rhb);

				// The limit is checked only after adding, so a maxReportsReturned of zero or less
				// still returns one report when any row matches.
				if (al.size() >= maxReportsReturned) {
					break;
				}
			}

			logger.debug("Method selectRecentReports() completed successfully");
			logger.debug(al.size() + " reports returned");
			return al;

		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportHeaderBeans: "
					+ ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			// The original exception is rethrown unchanged, so callers see the database error and
			// not a wrapper.
			throw ex;

		} finally {
			// rs is still null here when the failure happened before doSelect returned.
			action.closeResultSet(rs);
		}
	}

	/**
	 * Selects the ids of open reports run by the ipSource since the given
	 * time, each with the time of its latest run, newest first.
	 * 
	 * @param action
	 *            The database action
	 * @param ipSource
	 *            The individual who ran the report.
	 * @param mtsLowerBound
	 *            The earliest run time to include
	 * @return Report ids paired with their latest run time.
	 */
	public ArrayList<KeyValuePair<BigDecimal>> selectRecentReports(
			DBAction action, Integer ipSource, BigDecimal mtsLowerBound)
			throws Exception {
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectRecentReports()");

		int daysRecent = 20;
		GregorianCalendar minRunDate = new GregorianCalendar();
		minRunDate.add(GregorianCalendar.DAY_OF_YEAR, -daysRecent);

		try {
			// Grouping by report with max(GMTDateTime) gives one row per report, holding the time
			// of its latest run.
			sqlStmt.append("SELECT h.ReportId, max(e.GMTDateTime)\n");

			sqlStmt.append("FROM ReportHeader h, Event e\n");
			sqlStmt.append("WHERE e.EventTypeCode = 'REPORT'\n");
			sqlStmt.append("AND e.EventCode = 'RPTRUN'\n");
			// The lower bound is inclusive. Unlike the other overload, it is compared with the
			// event's GMTDateTime rather than its EventDate.
			sqlStmt.append("AND e.GMTDateTime >= ").append(
					UtilString.toSQL(mtsLowerBound));
			sqlStmt.append("\nAND e.IpSource = ").append(
					UtilString.toSQL(ipSource));
			sqlStmt.append("\nAND e.ContentId = h.ReportId\n");

			// only open reports please
			sqlStmt.append("AND h.ReportStatusCode = 'OPEN'\n");

			// filter out sub queries
			sqlStmt.append("AND h.RoleCode != 'SUBQUERY'\n");
			sqlStmt.append("GROUP BY h.ReportId\n");
			// Orders by the second select column, the latest run time, newest first.
			sqlStmt.append("ORDER BY 2 DESC\n");

			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString()
					+ "\n");
			action.setStmtString(sqlStmt.toString());
			rs = action.doSelect();
			ArrayList<KeyValuePair<BigDecimal>> al = new ArrayList<KeyValuePair<BigDecimal>>();

			while (rs.next()) {
				// The report id becomes the string key and the latest run time becomes the value.
				al.add(new KeyValuePair<BigDecimal>(ResultSetUtil
						.getInteger(rs.getObject(1)).toString(), ResultSetUtil
						.getBigDecimal(rs.getObject(2))));
			}

			logger.debug("Method selectRecentReports() completed successfully");
			logger.debug(al.size() + " reports returned");
			return al;

		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportHeaderBeans: "
					+ ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;

		} finally {
			action.closeResultSet(rs);
		}
	}

	/**
	 * Selects the runs of a report since the given time by people who
	 * currently belong to the given parent.
	 * 
	 * @param action
	 *            The database action
	 * @param contentId
	 *            The report that was run.
	 * @param mtsLowerBound
	 *            The earliest run time to include
	 * @param initialFreeReportId
	 *            If not null, only runs with this reference id are selected
	 * @param parentIpId
	 *            The parent of the people who ran the report
	 * @return One map per run with the keys IPSOURCE, GMTDATETIME and
	 *         FULLNAME.
	 */
	public List<Map<String, Object>> selectRecentReportRuns(DBAction action,
			Integer contentId, BigDecimal mtsLowerBound,
			Integer initialFreeReportId, Integer parentIpId) throws Exception {
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;
		// A relationship counts only if it has no end date or ends after the moment of this call.
		Date currDate = new Date(System.currentTimeMillis());

		logger.debug("Entering method selectRecentReportRuns()");

		try {
			sqlStmt
					.append("SELECT e.IpSource, e.GMTDateTime, p.FirstName, p.MiddleInitial, p.LastName\n");
			sqlStmt.append("FROM Event e, Person p, IpRltshp ip\n");
			sqlStmt.append("WHERE e.EventTypeCode = 'REPORT'\n");
			sqlStmt.append("AND e.EventCode = 'RPTRUN'\n");
			sqlStmt.append("AND e.GMTDateTime >= ").append(
					UtilString.toSQL(mtsLowerBound));
			sqlStmt.append("\nAND e.ContentId = ").append(
					UtilString.toSQL(contentId));
			// Runs with no source, or a source of zero, are dropped before the join to Person.
			sqlStmt.append("\nAND e.IpSource IS NOT NULL\n");
			sqlStmt.append("AND e.IpSource != 0\n");
			sqlStmt.append("AND e.IpSource = p.IpPerson\n");
			// With a null initialFreeReportId, runs with any reference id are returned.
			if (initialFreeReportId != null) {
				sqlStmt.append("AND e.ReferenceId = ").append(
						UtilString.toSQL(initialFreeReportId)).append("\n");
			}

			// Rows are not de-duplicated. A person with more than one relationship row to
			// parentIpId that matches the date test yields each run once per such row.
			sqlStmt.append("AND ip.IpChild = p.IpPerson\n");
			sqlStmt.append("AND ip.IpParent = ").append(
					UtilString.toSQL(parentIpId));
			sqlStmt.append("\nAND (ip.EndDate IS NULL OR ip.EndDate > ")
					.append(UtilString.toSQL(currDate)).append(")\n");

			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString()
					+ "\n");
			action.setStmtString(sqlStmt.toString());
			rs = action.doSelect();
			List<Map<String, Object>> al = new ArrayList<Map<String, Object>>();

			Map<String, Object> p = null;

			// One map per row, in the order the database returns them; no ORDER BY is given.
			while (rs.next()) {
				p = new HashMap<String, Object>();
				p.put("IPSOURCE", ResultSetUtil.getInteger(rs.getObject(1)));
				p.put("GMTDATETIME", ResultSetUtil.getBigDecimal(rs
						.getObject(2)));
				// The three name parts are passed to formatFullName as first name, middle initial,
				// last name.
				p.put("FULLNAME", UtilString.formatFullName(rs.getString(3), rs
						.getString(4), rs.getString(5)));

				al.add(p);
			}

			logger
					.debug("Method selectRecentReportRuns() completed successfully");
			logger.debug(al.size() + " results returned");
			return al;

		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportHeaderBeans: "
					+ ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;

		} finally {
			action.closeResultSet(rs);
		}
	}

	/**
	 * Selects a list of ReportHeaderBeans based on the ReportHeaderBean
	 * criteria.
	 * 
	 * @param action
	 *            The database action
	 * @param criteria
	 *            The selection criteria
	 * @param statusCodes
	 *            Statuses of the reports to load
	 * @param orgCategory
	 *            The category code of the reports.
	 * @param orgIds
	 *            The sub category code of the reports; if null, all are
	 *            selected.
	 */
	public ArrayList<ReportHeaderBean> selectReportHeaders(DBAction action,
			ReportHeaderBean criteria, String[] statusCodes, String orgCategory,
			String orgIds) throws Exception {
		StringBuffer sqlStmt = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportHeaders()");

		try {
			sqlStmt
					.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
			sqlStmt
					.append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
			sqlStmt
					.append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
			sqlStmt
					.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
			sqlStmt
					.append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
			sqlStmt
					.append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
			sqlStmt
					.append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
			sqlStmt
					.append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
			sqlStmt
					.append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
			sqlStmt
					.append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
			sqlStmt
					.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
			sqlStmt
					.append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
			sqlStmt
					.append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
			sqlStmt.append("   IpCreator,AdhocEmailEnabled\n");
			sqlStmt.append("FROM ReportHeader\n");

			// IpOrg is always filtered, so criteria must carry an org. Only the org and display
			// method are read from criteria.
			sqlStmt.append("WHERE IpOrg = ").append(
					UtilString.toSQL(criteria.getIpOrg()));

			if (criteria.getDisplayMethodCode() != null) {
				sqlStmt.append("\nAND DisplayMethodCode = ").append(
						UtilString.toSQL(criteria.getDisplayMethodCode()));
			}

			// A null or empty statusCodes array leaves the status unfiltered. With two codes the
			// clause has two literals separated by a comma.
			if (statusCodes != null && statusCodes.length > 0) {
				sqlStmt.append("\nAND ReportStatusCode IN (");
				for (int i = 0; i < statusCodes.length; i++) {
					if (i != 0) {
						sqlStmt.append(", ");
					}
					sqlStmt.append(UtilString.toSQL(statusCodes[i]));
				}
				sqlStmt.append(")");
			}

			// filter out adhocs
			sqlStmt.append("\nAND (RoleCode IS NULL OR RoleCode != 'ADHOC')\n");

			// only corporate or personal reports
			sqlStmt.append("\nAND (ExternalAccessCode = 'CORPORATE'").append(
					" OR (ExternalAccessCode = 'PERSONAL' \n").append(")) ");

			// The category is always filtered, while the sub category is filtered only when orgIds
			// is not null.
			sqlStmt.append("\nAND CategoryCode = ").append(
					UtilString.toSQL(orgCategory));

			if (orgIds != null) {
				sqlStmt.append("\nAND SubCategoryCode = ").append(
						UtilString.toSQL(orgIds));
			}

			logger.debug("ReportHeader SELECT SQL: \n" + sqlStmt.toString()
					+ "\n");
			action.setStmtString(sqlStmt.toString());
			rs = action.doSelect();
			ArrayList<ReportHeaderBean> al = new ArrayList<ReportHeaderBean>();

			ReportHeaderBean rhb = null;

			while (rs.next()) {
				// No event column is selected here, so AdhocEmailEnabled is column 54, one earlier
				// than in selectRecentReports. Indexes up to 53 match between the two methods.
				rhb = new ReportHeaderBean(ResultSetUtil.getInteger(rs
						.getObject(1)),
						// 1
						ResultSetUtil.getInteger(rs.getObject(2)),
						ResultSetUtil.getInteger(rs.getObject(3)),
						rs.getString(4),
						// 4
						rs.getString(5), rs.getString(6), rs.getString(7), rs
								.getString(8), rs.getString(9), rs
								.getString(10), // 10
						rs.getString(11), rs.getString(12), rs.getString(13),
						rs.getString(14), rs.getString(15), rs.getString(16),
						// 16
						ResultSetUtil.getBoolean(rs.getObject(17)),
						ResultSetUtil.getInteger(rs.getObject(18)), rs
								.getString(19),
						ResultSetUtil.getInteger(rs.getObject(20)),
						ResultSetUtil.getInteger(rs.getObject(21)),
						// 21
						ResultSetUtil.getInteger(rs.getObject(22)), rs
								.getString(23),
						ResultSetUtil.getInteger(rs.getObject(24)),
						ResultSetUtil.getBigDecimal(rs.getObject(25)),
						// 25
						rs.getDate(26),
						ResultSetUtil.getInteger(rs.getObject(27)),
						rs.getString(28),
						rs.getString(29),
						ResultSetUtil.getBoolean(rs.getObject(30)),
						// 30
						ResultSetUtil.getBoolean(rs.getObject(31)),
						ResultSetUtil.getInteger(rs.getObject(32)), rs
								.getString(33),
						ResultSetUtil.getInteger(rs.getObject(34)),
						ResultSetUtil.getBigDecimal(rs.getObject(35)),
						// 35
						rs.getDate(36),
						ResultSetUtil.getInteger(rs.getObject(37)),
						rs.getString(38),
						rs.getString(39),
						ResultSetUtil.getInteger(rs.getObject(40)),
						// 40
						rs.getString(41), rs.getString(42), rs.getString(43),
						ResultSetUtil.getInteger(rs.getObject(44)),
						rs.getString(45),
						// 45
						rs.getString(46), rs.getString(47), rs.getDate(48),
						ResultSetUtil.getInteger(rs.getObject(49)),
						rs.getString(50),
						// 50
						rs.getTimestamp(51), rs.getString(52),
						ResultSetUtil.getInteger(rs.getObject(53)),
						ResultSetUtil.getBoolean(rs.getObject(54)));

				// 54
				rhb.resetEBChangeStat();
				al.add(rhb);
			}

			logger.debug("Method selectReportHeaders() completed successfully");
			logger.debug(al.size() + " rows returned");
			return al;
		} catch (Exception ex) {
			logger.error("Errors occured obtaining ReportHeaderBeans: "
					+ ex.getMessage());
			logger.error("SQL Stmt: \n" + sqlStmt.toString());
			throw ex;

		} finally {
			action.closeResultSet(rs);
		}
	}

	/**
	 * Selects a list of ReportHeaderBeans; delegates to the overload with a
	 * null set as its last argument.
	 * 
	 * @param action
	 *            The database action
	 * @param orgId
	 *            The owning organization Id.
	 * @param reportStatusCode
	 *            Status of the reports to load
	 * @param reportDisplayMethods
	 *            Display methods of the reports to load
	 * @param isPublic
	 *            Passed on to the delegate
	 */
	public ArrayList<ReportHeaderBean> selectReportHeaders(DBAction action,
			Integer orgId, String reportStatusCode,
			String[] reportDisplayMethods, boolean isPublic) throws Exception {
		return selectReportHeaders(action, orgId, reportStatusCode,
				reportDisplayMethods, isPublic, null);
	}

}
