package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Category;

/**
 * ReportHeaderManager encapsulates the SQL statements for
 * ReportHeader/ReportHeaderBean.
 * 
 * @see ReportHeaderBean
 */
public class ReportHeaderManager {

  /**
   * Shared by all methods. At debug level it logs every full SQL statement built here.
   */
  static Category logger = Category
      .getInstance(ReportHeaderManager.class.getName());

  /**
   * Selects the Report Header Row matching the given execution object name
   * from the ReportHeaderTable. If no row is found, null is returned.
   * 
   * @param action
   *          Reference to the DBAction instance.
   * 
   * @param userIpOrg
   *          The ipOrg to search in.
   * 
   * @param ipOrg
   *          A second ipOrg to search in, if it differs from userIpOrg.
   * 
   * @param executionObject
   *          The execution object name (or publish UUID when include is set).
   * 
   * @param include
   *          Restricts the search to open reports and also matches the
   *          publish UUID.
   * 
   * @return ReportHeaderBean
   * 
   * @throws Exception
   */
  public ReportHeaderBean selectReportHeader(DBAction action, Integer userIpOrg,
      Integer ipOrg, String executionObject, boolean include) throws Exception {
    StringBuffer buf = new StringBuffer(1024);
    ResultSet rs = null;
    ReportHeaderBean bean = null;
    logger.debug("Entering method selectReportHeader()");

    try {
      buf.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
      buf
          .append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
      buf
          .append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
      buf.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
      buf
          .append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
      buf
          .append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
      buf
          .append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
      buf
          .append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
      buf
          .append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
      buf
          .append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
      buf.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
      buf
          .append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
      buf
          .append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
      buf.append("   IpCreator,AdhocEmailEnabled\n");
      buf.append("FROM ReportHeader\n");
      // Every value is written into the SQL text through UtilString.toSQL, not bound as a
      // parameter. New conditions are built the same way.
      buf.append("WHERE (IpOrg = ");
      buf.append(UtilString.toSQL(userIpOrg));
      // ipOrg is dereferenced here, so it must not be null. The second org is added only when it
      // differs from userIpOrg, so equal values give a single IpOrg test.
      if (!ipOrg.equals(userIpOrg)) {
        buf.append(" OR IpOrg = ");
        buf.append(UtilString.toSQL(ipOrg));
      }
      // This parenthesis closes the org OR group. Without it, SQL's AND would bind tighter than
      // OR, and the status and name filters would apply only to the second org.
      buf.append(")\n");
      //open reports only
      if(include){
      	// With include set, this already excludes DELETED. The next line applies in both cases.
      	buf.append("AND ReportStatusCode = 'OPEN'\n");
      }     
      buf.append("AND ReportStatusCode != 'DELETED'\n");
      buf.append("AND (ExecutionObjectName = ");
      buf.append(UtilString.toSQL(executionObject));
      // With include set, the same value is matched against both ExecutionObjectName and
      // PublishUUID. That is why the parentheses opened above and closed below keep this OR apart
      // from the status filters.
      if(include){
      	buf.append(" OR PublishUUID = ");
      	buf.append(UtilString.toSQL(executionObject));
      }
      buf.append(")");

      logger
          .debug("ReportHeader SELECT SQL: \n" + buf.toString() + "\n");

      action.setStmtString(buf.toString());
      rs = action.doSelect();

      // Only the first row is used. Two orgs, or a name in one row and a UUID in another, can
      // match several rows, and with no ORDER BY the row returned depends on the database.
      if (rs.next()) {
        // Argument positions follow the SELECT column order 1 to 54. For example, 25
        // LastModifiedGMTDateTime is read as BigDecimal, 26 LastModifiedDate as a date and 27
        // LastModifiedTime as an Integer. selectChildReports and selectSubQueries repeat this list
        // and mapping, so any column change must be made in all three.
        bean = new ReportHeaderBean(ResultSetUtil.getInteger(rs
            .getObject(1)), ResultSetUtil.getInteger(rs.getObject(2)),
            ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4), rs
                .getString(5), rs.getString(6), rs.getString(7), rs
                .getString(8), rs.getString(9), rs.getString(10), rs
                .getString(11), rs.getString(12), rs.getString(13), rs
                .getString(14), rs.getString(15), rs.getString(16), ResultSetUtil
                .getBoolean(rs.getObject(17)), ResultSetUtil
                .getInteger(rs.getObject(18)), rs.getString(19),
            ResultSetUtil.getInteger(rs.getObject(20)), ResultSetUtil
                .getInteger(rs.getObject(21)), ResultSetUtil
                .getInteger(rs.getObject(22)), rs.getString(23),
            ResultSetUtil.getInteger(rs.getObject(24)), ResultSetUtil
                .getBigDecimal(rs.getObject(25)), rs.getDate(26),
            ResultSetUtil.getInteger(rs.getObject(27)), rs.getString(28),
            rs.getString(29), ResultSetUtil.getBoolean(rs.getObject(30)),
            ResultSetUtil.getBoolean(rs.getObject(31)), ResultSetUtil
                .getInteger(rs.getObject(32)), rs.getString(33),
            ResultSetUtil.getInteger(rs.getObject(34)), ResultSetUtil
                .getBigDecimal(rs.getObject(35)), rs.getDate(36),
            ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38),
            rs.getString(39), ResultSetUtil.getInteger(rs.getObject(40)),
            rs.getString(41), rs.getString(42), rs.getString(43),
            ResultSetUtil.getInteger(rs.getObject(44)), rs.getString(45),
            rs.getString(46), rs.getString(47), rs.getDate(48),
            ResultSetUtil.getInteger(rs.getObject(49)), rs.getString(50),
            rs.getTimestamp(51), rs.getString(52),
            ResultSetUtil.getInteger(rs.getObject(53)), ResultSetUtil
                .getBoolean(rs.getObject(54)));

        bean.resetEBChangeStat();
      }
      logger.debug("Method selectReportHeader() completed successfully");
    } catch (Exception sqlex) {
      logger.error("Errors occured obtaining ReportHeaderBean: "
          + sqlex.getMessage());
      logger.error("SQL Stmt: \n" + buf.toString());
      throw sqlex;
    } finally {
      // rs is still null here if the failure happened before doSelect returned. The result set is
      // closed on both success and failure.
      action.closeResultSet(rs);
    }
    // Null when no row matched.
    return bean;
  }

  /**
   * Selects the ReportIds of all open reports from the ReportHeader table.
   * A list of ReportId is returned. If no row is found, returned list will
   * have 0 elements
   * 
   * @param action
   *          Reference to the DBAction instance.
   * 
   * @return ArrayList of ReportIds with type Integer.
   * 
   * @throws Exception
   */
  public ArrayList<Integer> selectReportIds(DBAction action) throws Exception {
    StringBuffer buf = new StringBuffer(1024);
    ResultSet rs = null;
    ArrayList<Integer> alReportId = new ArrayList<Integer>();
    Integer reportId;

    logger.debug("Entering method selectReportIds()");

    try {
      buf.append("SELECT ReportId\n");
      buf.append("FROM ReportHeader\n");
      // There is no IpOrg filter, so open reports of every org are returned.
      buf.append("WHERE ReportStatusCode = 'OPEN'\n");

      logger
          .debug("ReportHeader SELECT SQL: \n" + buf.toString() + "\n");

      action.setStmtString(buf.toString());
      rs = action.doSelect();

      while (rs.next()) {
        reportId = ResultSetUtil.getInteger(rs.getObject(1));
        alReportId.add(reportId);
      }

      logger.debug("Method selectReportIds() completed successfully");
      logger.debug(alReportId.size() + " rows returned");
    } catch (Exception sqlex) {
      logger
          .error("Errors occured obtaining Report Ids: " + sqlex.getMessage());
      logger.error("SQL Stmt: \n" + buf.toString());
      throw sqlex;
    } finally {
      action.closeResultSet(rs);
    }

    return alReportId;
  }

  /**
   * Selects the UsageStatus of all draft and open reports from the ReportHeader table. A list of usage status array is returned. If no row is found, returned list will have 0 elements
   * @param action Reference to the DBAction instance.
   * 
   * @return ArrayList of Object[] with type Object[0] is HitCount (Integer), and Object[1] is LastModifiedDate (java.util.Date).
   * 
	 * @throws Exception
   */
  public ArrayList<Object[]> selectUsageStatus(DBAction action) throws Exception
  {
  	StringBuffer buf = new StringBuffer(1024);
    ResultSet rs = null;
    ArrayList<Object[]> alUsageStatus = new ArrayList<Object[]>();
    Integer hitCount;
    Object[] usageInfo = null;
    Date usageDate;

    logger.debug("Entering method selectUsageStatus()");

    try {
      buf.append("SELECT HitCount, LastModifiedDate\n");
      buf.append("FROM ReportHeader\n");
      // Both DRAFT and OPEN reports are counted, across all orgs, with no IpOrg filter.
      buf.append("WHERE ReportStatusCode IN ('DRAFT', 'OPEN')\n");

      logger.debug("ReportHeader SELECT SQL: \n" + buf.toString() + "\n");

      action.setStmtString(buf.toString());
      rs = action.doSelect();

      while (rs.next()) {
        hitCount = ResultSetUtil.getInteger(rs.getObject(1));
        // getDate returns java.sql.Date, a subclass of java.util.Date, which matches the type
        // given for Object[1].
        usageDate = rs.getDate(2);
        // A new array is made for every row. Reusing one array would make every list entry refer
        // to the last row's values.
        usageInfo = new Object[2];
        usageInfo[0] = hitCount;
        usageInfo[1] = usageDate;
        alUsageStatus.add(usageInfo);
      }

      logger.debug("Method selectUsageStatus() completed successfully");
      logger.debug(alUsageStatus.size() + " rows returned");
    } catch (Exception sqlex) {
      logger
         .error("Errors occured obtaining Report Ids: " + sqlex.getMessage());
      logger.error("SQL Stmt: \n" + buf.toString());
      throw sqlex;
    } finally {
      action.closeResultSet(rs);
    }
    return alUsageStatus;
  }

  /**
   * Update the Average Run Time of the specified row in the
   * ReportHeaderTable. If no row is updated, 0 is returned.
   * 
   * @param action
   *          Reference to the DBAction instance.
   * @param reportId
   *          Report Id of the row.
   * @param averageRunTime
   *          Average Run Time.
   * 
   * @return the number of rows updated.
   * 
   * @throws Exception
   */
  public int updateAverageRunTime(DBAction action, Integer reportId,
      int averageRunTime) throws Exception {
    StringBuffer buf = new StringBuffer(1024);
    int count = 0;
    // Boxed so the value can be passed to the Integer form of UtilString.toSQL.
    Integer iAverageRunTime = new Integer(averageRunTime);

    logger.debug("Entering method updateAverageRunTime()");

    try {
      buf.append("UPDATE ReportHeader\n");
      buf.append("SET AverageRunTime = ");
      buf.append(UtilString.toSQL(iAverageRunTime));
      buf.append("\nWHERE ReportId = ");
      buf.append(UtilString.toSQL(reportId));
      buf.append("\n");
      // The guard skips building the SQL log string when debug is off.
      if (logger.isDebugEnabled()) {
        logger.debug("ReportHeader UPDATE SQL: \n" + buf.toString()
            + "\n");
      }
      action.setStmtString(buf.toString());
      // 0 when no row has this ReportId. There is no result set here, so no finally block is
      // needed.
      count = action.doUpdate();
      logger.debug("Method updateAverageRunTime() completed successfully");
      logger.debug(count + " rows updated");
    } catch (Exception sqlex) {
      logger.error("Errors occured updating ReportHeader: "
          + sqlex.getMessage());
      logger.error("SQL Stmt: \n" + buf.toString());
      throw sqlex;
    }

    return count;
  }

  /**
   * Selects all the child ReportHeader Rows associated with a parent report
   * from the ReportHeaderTable. If no row is found, an empty list is
   * returned.
   * 
   * @param action
   *          Reference to the DBAction instance.
   * 
   * @param ipOrg
   *          The ipOrg of the object
   * 
   * @param parentReportId
   *          The parent reportId for the report
   * 
   * @return ArrayList of ReportHeaderBean
   * 
   * @throws Exception
   */
  public ArrayList<ReportHeaderBean> selectChildReports(DBAction action,
      Integer ipOrg, Integer parentReportId) throws Exception {
    StringBuffer buf = new StringBuffer(1024);
    ResultSet rs = null;
    logger.debug("Entering method selectChildReports()");

    try {
      buf.append("SELECT ReportId, IpOrg, IpOwner, ReportName, ReportDescription,\n");
      buf
          .append("   CategoryCode, SubCategoryCode, ActionFamilyCode, UpdateTypeCode,\n");
      buf
          .append("   AccessFilterCode, ChartTypeCode, ChartPlacementCode, ScheduleTypeCode,\n");
      buf.append("   ExecutionObjectName,ReportTemplateCode, ReportStatusCode,\n");
      buf
          .append("   RelatedReportsFlag, MaxRowReturnedCount, SQLText,HitCount,\n");
      buf
          .append("   AverageRunTime, ParentReportId, ReportChargeCode, IpLastModifier,\n");
      buf
          .append("   LastModifiedGMTDateTime, LastModifiedDate, LastModifiedTime, RoleCode,\n");
      buf
          .append("   DataOutputCode, RowGrandTotalFlag, ColumnGrandTotalFlag, ViewId,\n");
      buf
          .append("   TimeDimensionCode, IpApprover, ApprovalGMTDateTime, ApprovalDate,\n");
      buf
          .append("   ApprovalTime, ExternalAccessCode, ExternalSecurityCode,SourceId,\n");
      buf.append("   PageHeader, PageFooter, DisplayMethodCode,\n");
      buf
          .append("   XMLDocumentId, BroadcastAccessCode, DrillCode, AccessCode, PublishDate,\n");
      buf
          .append("   RefreshTime, PublishUUID, TranslationTimestamp, TranslationStatusCode,\n");
      buf.append("   IpCreator,AdhocEmailEnabled\n");
      buf.append("FROM ReportHeader\n");
      // A single org is tested, so no parentheses are needed around the org condition.
      buf.append("WHERE IpOrg = ");
      buf.append(UtilString.toSQL(ipOrg));
      buf.append("\nAND ParentReportId = ");
      buf.append(UtilString.toSQL(parentReportId));
      // DELETED rows are excluded, but ARCHIVED child rows are still returned.
      buf.append("\nAND ReportStatusCode != 'DELETED'\n");

      logger
          .debug("ReportHeader SELECT SQL: \n" + buf.toString() + "\n");
      action.setStmtString(buf.toString());
      rs = action.doSelect();

      ReportHeaderBean bean = null;
      ArrayList<ReportHeaderBean> al = new ArrayList<ReportHeaderBean>();

      while (rs.next()) {
        bean = new ReportHeaderBean(ResultSetUtil.getInteger(rs
            .getObject(1)), ResultSetUtil.getInteger(rs.getObject(2)),
            ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4), rs
                .getString(5), rs.getString(6), rs.getString(7), rs
                .getString(8), rs.getString(9), rs.getString(10), rs
                .getString(11), rs.getString(12), rs.getString(13), rs
                .getString(14), rs.getString(15), rs.getString(16), ResultSetUtil
                .getBoolean(rs.getObject(17)), ResultSetUtil
                .getInteger(rs.getObject(18)), rs.getString(19),
            ResultSetUtil.getInteger(rs.getObject(20)), ResultSetUtil
                .getInteger(rs.getObject(21)), ResultSetUtil
                .getInteger(rs.getObject(22)), rs.getString(23),
            ResultSetUtil.getInteger(rs.getObject(24)), ResultSetUtil
                .getBigDecimal(rs.getObject(25)), rs.getDate(26),
            ResultSetUtil.getInteger(rs.getObject(27)), rs.getString(28),
            rs.getString(29), ResultSetUtil.getBoolean(rs.getObject(30)),
            ResultSetUtil.getBoolean(rs.getObject(31)), ResultSetUtil
                .getInteger(rs.getObject(32)), rs.getString(33),
            ResultSetUtil.getInteger(rs.getObject(34)), ResultSetUtil
                .getBigDecimal(rs.getObject(35)), rs.getDate(36),
            ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38),
            rs.getString(39), ResultSetUtil.getInteger(rs.getObject(40)),
            rs.getString(41), rs.getString(42), rs.getString(43),
            ResultSetUtil.getInteger(rs.getObject(44)), rs.getString(45),
            rs.getString(46), rs.getString(47), rs.getDate(48),
            ResultSetUtil.getInteger(rs.getObject(49)), rs.getString(50),
            rs.getTimestamp(51), rs.getString(52),
            ResultSetUtil.getInteger(rs.getObject(53)), ResultSetUtil
                .getBoolean(rs.getObject(54)));
        bean.resetEBChangeStat();
        al.add(bean);
      }

      logger.debug("Method selectChildReports() completed successfully");
      logger.debug(al.size() + " rows returned");

      // Returning from inside try still runs the finally block, which closes the result set.
      return al;
    } catch (Exception sqlex) {
      logger.error("Errors occured obtaining ReportHeaderBean: "
          + sqlex.getMessage());
      logger.error("SQL Stmt: \n" + buf.toString());
      throw sqlex;
    } finally {
      action.closeResultSet(rs);
    }
  }

  /**
   * Selects all the ReportHeader Rows associated with a parent report in
   * ReportAssociate from the ReportHeaderTable. If no row is found, an
   * empty list is returned.
   * 
   * @param action
   *          Reference to the DBAction instance.
   * 
   * @param parentReportId
   *          The parent reportId for the report
   * 
   * @return ArrayList of ReportHeaderBean
   * 
   * @throws Exception
   */
  public ArrayList<ReportHeaderBean> selectSubQueries(DBAction action, Integer parentReportId) throws Exception {
    StringBuffer buf = new StringBuffer(1024);
    ResultSet rs = null;
    ReportHeaderBean bean = null;
    logger.debug("Entering method  selectSubQueries()");

    try {
      buf.append("SELECT rh.ReportId, rh.IpOrg, rh.IpOwner, rh.ReportName, rh.ReportDescription,\n");
      buf.append("   rh.CategoryCode, rh.SubCategoryCode, rh.ActionFamilyCode, rh.UpdateTypeCode,\n");
      buf.append("   rh.AccessFilterCode, rh.ChartTypeCode, rh.ChartPlacementCode, rh.ScheduleTypeCode,\n");
      buf.append("   rh.ExecutionObjectName,rh.ReportTemplateCode, rh.ReportStatusCode,\n");
      buf.append("   rh.RelatedReportsFlag, rh.MaxRowReturnedCount, rh.SQLText,rh.HitCount,\n");
      buf.append("   rh.AverageRunTime, rh.ParentReportId, rh.ReportChargeCode, rh.IpLastModifier,\n");
      buf.append("   rh.LastModifiedGMTDateTime, rh.LastModifiedDate, rh.LastModifiedTime, rh.RoleCode,\n");
      buf.append("   rh.DataOutputCode, rh.RowGrandTotalFlag, rh.ColumnGrandTotalFlag, rh.ViewId,\n");
      buf.append("   rh.TimeDimensionCode, rh.IpApprover, rh.ApprovalGMTDateTime, rh.ApprovalDate,\n");
      buf.append("   rh.ApprovalTime, rh.ExternalAccessCode, rh.ExternalSecurityCode,rh.SourceId,\n");
      buf.append("   rh.PageHeader, rh.PageFooter, rh.DisplayMethodCode,\n");
      buf.append("   rh.XMLDocumentId, rh.BroadcastAccessCode, rh.DrillCode, rh.AccessCode, rh.PublishDate,\n");          
      buf.append("   rh.RefreshTime, rh.PublishUUID, rh.TranslationTimestamp, rh.TranslationStatusCode,\n");
      buf.append("   rh.IpCreator,rh.AdhocEmailEnabled\n");
      buf.append("FROM ReportHeader rh, ReportAssociate ra\n");
      buf.append("WHERE ra.ParentReportId = ");               
      buf.append(UtilString.toSQL(parentReportId));
      // This join condition ties each association to its child header. Without it the comma join
      // would pair every ReportHeader row with every matching ReportAssociate row.
      buf.append("\nAND rh.ReportId = ra.ChildReportId");
      // ReportStatusCode is unqualified. It resolves to rh only while ReportAssociate has no
      // column of that name, or the statement becomes ambiguous. Unlike selectChildReports,
      // ARCHIVED rows are also excluded here.
      buf.append("\nAND (ReportStatusCode != 'DELETED' AND ReportStatusCode != 'ARCHIVED')\n");  

      logger.debug("ReportHeader SELECT SQL: \n" + buf.toString() + "\n");
      action.setStmtString(buf.toString());
      rs = action.doSelect();

      bean = null;
      ArrayList<ReportHeaderBean> al = new ArrayList<ReportHeaderBean>();

      while (rs.next()) {
        bean = new ReportHeaderBean(ResultSetUtil.getInteger(rs.getObject(1)),
            ResultSetUtil.getInteger(rs.getObject(2)),
            ResultSetUtil.getInteger(rs.getObject(3)), rs.getString(4), 
            rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), 
            rs.getString(9), rs.getString(10), rs.getString(11), rs.getString(12), 
            rs.getString(13), rs.getString(14), rs.getString(15), rs.getString(16), 
            ResultSetUtil.getBoolean(rs.getObject(17)), ResultSetUtil.getInteger(rs.getObject(18)), 
            rs.getString(19), ResultSetUtil.getInteger(rs.getObject(20)),
            ResultSetUtil.getInteger(rs.getObject(21)), 
            ResultSetUtil.getInteger(rs.getObject(22)),            
            rs.getString(23),
            ResultSetUtil.getInteger(rs.getObject(24)), 
            ResultSetUtil.getBigDecimal(rs.getObject(25)), rs.getDate(26), 
            ResultSetUtil.getInteger(rs.getObject(27)), rs.getString(28), 
            rs.getString(29), ResultSetUtil.getBoolean(rs.getObject(30)), 
            ResultSetUtil.getBoolean(rs.getObject(31)), ResultSetUtil.getInteger(rs.getObject(32)), 
            rs.getString(33), ResultSetUtil.getInteger(rs.getObject(34)), 
            ResultSetUtil.getBigDecimal(rs.getObject(35)), rs.getDate(36), 
            ResultSetUtil.getInteger(rs.getObject(37)), rs.getString(38), 
            rs.getString(39), ResultSetUtil.getInteger(rs.getObject(40)), 
            rs.getString(41), rs.getString(42), rs.getString(43), 
            ResultSetUtil.getInteger(rs.getObject(44)), 
            rs.getString(45), rs.getString(46), rs.getString(47), 
            rs.getDate(48), ResultSetUtil.getInteger(rs.getObject(49)), 
            rs.getString(50), rs.getTimestamp(51), 
            rs.getString(52),ResultSetUtil.getInteger(rs.getObject(53)),
            ResultSetUtil.getBoolean(rs.getObject(54)));
        bean.resetEBChangeStat();
        al.add(bean);
      }

      logger.debug("Method selectChildReports() completed successfully");
      logger.debug(al.size() + " rows returned");
      return al;
    } catch (Exception sqlex) {
      logger.error("Errors occured obtaining ReportHeaderBean: " + sqlex.getMessage());
      logger.error("SQL Stmt: \n" + buf.toString());
      throw sqlex;
    } finally {
      action.closeResultSet(rs);
    } 
  }

  /**
   * Selects the ReportHeader Rows for the given ipOrg, with no further
   * filter string.
   * 
   * @param action
   *          Reference to the DBAction instance.
   * 
   * @param ipOrg
   *          The ipOrg of the reports
   * 
   * @return ArrayList of ReportHeaderBean
   * 
   * @throws Exception
   */
  public ArrayList<ReportHeaderBean> selectReportHeaders(DBAction action, Integer ipOrg) throws Exception {
    // Passes null as the filter argument of the three-argument overload, so only the ipOrg
    // condition applies.
    return selectReportHeaders(action, ipOrg, null);
  }

}
