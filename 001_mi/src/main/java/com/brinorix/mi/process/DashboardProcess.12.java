package com.brinorix.mi.process;
import com.brinorix.data.PersonBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.DataSetType;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.Email;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Utility methods dealing with Dashboards and Report Groups.
 */
public class DashboardProcess {

  private static Category logger = Logger.getLogger(DashboardProcess.class.getName());

  /**
   * Returns the numeric fields that are included in the visualisations so they can be used for linking
   * This code looks at the time series options and returns a Y field if needed as:
   *       a) it is a time series chart in its own right
   *       b) there are additional time series
   * Otherwise it returns any num fields that are in the y_axis like pie chart values etc.
   *
   */
  public static ArrayList<ReportFieldBean> createLinkableSeries(
      ReportWrapperBean reportWrapper, LanguageInfo languageInfo) {

    // Returns null when linking does not apply, and a list, possibly empty, when it does, so
    // callers have to handle both. Chart types outside the category, pie, map and meter data sets
    // fall through and give an empty list.
    ArrayList<ReportFieldBean> ar = new ArrayList<ReportFieldBean>();
    if (reportWrapper == null)
      return null;

    // Only the non-pivot category branch reads this flag.
    boolean isTimeSeries = reportWrapper.hasTimeSeriesChart(reportWrapper.getDefaultChartId());
 // Get Show Visualisation Series Flag.
    ReportFormatBean showSeries = reportWrapper.getReportFormat("CHART",null, "SHOWVISSERIES",null,reportWrapper.getDefaultChartId());
    // A missing SHOWVISSERIES format is treated the same as any value other than YES.
    if (showSeries == null) return null;
    if (!"YES".equals(showSeries.getFormatCode())) return null;

    // Reports whose template code is REPORT never offer linkable series.
    if ("REPORT".equals(
        reportWrapper.getReportHeader().getReportTemplateCode())) {
      return null;
    }
    Collator collator = null;
    try {
      // If the reference codes for this language cannot be loaded, the method gives up with null
      // instead of throwing.
      RefCodeList refCodeList = RefCodeList.getInstance(languageInfo);
    } catch (Exception e) {
      return null; // if no refcodes skip
    }

 // Check if this report is a pivot report
    boolean isPivot = "PIVOT".equals(reportWrapper.getReportHeader().getDataOutputCode());

    ChartType chartType = ChartUtil.getChartType(reportWrapper, reportWrapper.getDefaultChartId());
    DataSetType dataSetType = chartType == null ? null : chartType.getDataSetType();

    // Check for break fields. If found, exit.
    for (ReportFieldBean reportField : reportWrapper.getFields().values()) {
      // A single field placed at the BREAK location disables linking for the whole report.
      if ("BREAK".equals(reportField.getOutputLocationCode())) {
        return null;
      }
    }

    TranslationCache transCache = TranslationCache.getInstance(languageInfo);

    // The Y chart fields are keyed by field id and used to drop numeric fields that the chart
    // places on X or LABEL.
    if (dataSetType == DataSetType.CATEGORY) {
      Map<Integer, ChartFieldBean> fieldsMap = reportWrapper.getChartFieldsAsMap(reportWrapper.getDefaultChartId(), "Y");


      // Pivot reports take every displayed NUMERIC field in SortOrder. A field with no chart entry
      // gets an empty location and is kept.
      if (isPivot) {
        ReportFieldBean[] fields = new ReportFieldBean[0];
        fields = (ReportFieldBean[]) reportWrapper.getFields().values().toArray(fields);
        UtilArray.sortArray(fields, new UtilComparator("SortOrder"));
        for (int i = 0; i < fields.length; i++) {
          ReportFormatBean displayFormat = reportWrapper.getReportFormat("REPORTFIELD",
              fields[i].getFieldId(), "DISPLAYCOLUMN");
          if (displayFormat != null && "FALSE".equals(displayFormat.getFormatCode()))
            continue;

          if ("NUMERIC".equals(fields[i].getConvertedDataType())) {

            String location = "";
            ChartFieldBean chartField = (ChartFieldBean) fieldsMap.get(fields[i].getFieldId());
            if (chartField != null) {
              location = chartField.getLocation();

            }
            if ("X".equals(location) || "LABEL".equals(location))
              continue;

            ar.add(fields[i]);
          }
        }
      } else if (chartType != ChartType.BOXANDWHISKER) {
        // Box and whisker charts skip this branch and add nothing, so they end with an empty list.
        // The number of Y chart fields chooses between the branches below.
        int chartFieldsWithLocationY = reportWrapper.getChartFields(reportWrapper
            .getDefaultChartId(), "Y").size();

 // pick up time series option on charts
        ReportFormatBean formatBean = reportWrapper.getReportFormat("CHART", null, "SELECTIONSTYLE", null, reportWrapper.getDefaultChartId());
        // For a time series with a left or top selection panel, all chart fields are walked in
        // LocationOrder, but only displayed NUMERIC fields located on Y are kept. Chart fields
        // whose id is not among the report fields are skipped.
        if (isTimeSeries && formatBean != null && ("LEFTPANEL".equals(formatBean.getFormatCode()) || "TOPPANEL".equals(formatBean.getFormatCode()))) {
          // Sort fields by the field Position Order
          List<ChartFieldBean> chartFields = reportWrapper.getChartFields(reportWrapper.getDefaultChartId());
          Collections.sort(chartFields, new UtilComparator("LocationOrder"));
          int i = 0;
          ChartFieldBean chartField = null;
          for (Iterator<ChartFieldBean> cfItr = chartFields.iterator(); cfItr.hasNext();) {
            chartField = (ChartFieldBean) cfItr.next();

            ReportFieldBean reportField = (ReportFieldBean) reportWrapper.getFields().get(chartField.getFieldId());
            if (reportField == null) continue;

            ReportFormatBean displayFormat = reportWrapper.getReportFormat("REPORTFIELD", reportField.getFieldId(), "DISPLAYCOLUMN");
            if (displayFormat != null && "FALSE".equals(displayFormat.getFormatCode())) continue;

            if (!"NUMERIC".equals(reportField.getConvertedDataType())) continue;

            String location = chartField.getLocation();
            if ("X".equals(location) || "LABEL".equals(location)) continue;

            boolean defaultYField = false;
            if ("Y".equals(location)) {
              defaultYField = reportWrapper.getChartShowSeriesList().size() > 0 &&
                  (reportField.getFieldId().toString().equals((String) reportWrapper.getChartShowSeriesList().get(0)));
              ar.add(reportField);
            }

          }


        } else if (chartFieldsWithLocationY != 1 && !(chartType == ChartType.WATERFALL)) {
          // With zero, or two or more, Y fields on a non-waterfall chart, the Y chart fields are
          // taken in LocationOrder. Only hidden columns are dropped, and there is no data type
          // check. With zero Y fields the list stays empty.
          List<ChartFieldBean> chartFields = reportWrapper.getChartFields(
              reportWrapper.getDefaultChartId(), "Y");

          // Sort fields by the field Position Order
          Collections.sort(chartFields, new UtilComparator("LocationOrder"));
          for (Iterator<ChartFieldBean> cfItr = chartFields.iterator(); cfItr.hasNext();) {
            ChartFieldBean chartField = (ChartFieldBean) cfItr.next();
            ReportFieldBean reportField = (ReportFieldBean) reportWrapper.getFields().get(chartField.getFieldId());
            ReportFormatBean displayFormat = reportWrapper.getReportFormat("REPORTFIELD",
                reportField.getFieldId(), "DISPLAYCOLUMN");
            if (displayFormat != null && "FALSE".equals(displayFormat.getFormatCode()))
              continue;

            ar.add(reportField);
          }
        } else {
          // With exactly one Y field, or a waterfall chart, every displayed NUMERIC field is
          // offered in SortOrder, except those the chart places on X or LABEL.
          ReportFieldBean[] fields = new ReportFieldBean[0];
          fields = (ReportFieldBean[]) reportWrapper.getFields().values().toArray(fields);
          UtilArray.sortArray(fields, new UtilComparator("SortOrder"));
          for (int i = 0; i < fields.length; i++) {
            ReportFormatBean displayFormat = reportWrapper.getReportFormat("REPORTFIELD",
                fields[i].getFieldId(), "DISPLAYCOLUMN");
            if (displayFormat != null && "FALSE".equals(displayFormat.getFormatCode()))
              continue;

            if ("NUMERIC".equals(fields[i].getConvertedDataType())) {

              String location = "";
              ChartFieldBean chartField = (ChartFieldBean) fieldsMap.get(fields[i].getFieldId());
              if (chartField != null) {
                location = chartField.getLocation();

              }
              if ("X".equals(location) || "LABEL".equals(location))
                continue;

              ar.add(fields[i]);
            }
          }
        }
      }
    } else if ((dataSetType == DataSetType.PIE) || (dataSetType == DataSetType.MAP) || (dataSetType == DataSetType.METER)) {
      // Meter charts keep their value fields at the MEASURE location instead of Y.
      String locationWanted = "Y";
      if (dataSetType == DataSetType.METER) {
        locationWanted = "MEASURE"; // METER chart.
      }
      Map<Integer, ChartFieldBean> fieldsMap = reportWrapper.getChartFieldsAsMap(reportWrapper.getDefaultChartId(), locationWanted);


 // Only get involved if there are more than one numeric field
      int numFields = 0;
      // At least two numeric fields are required. A pie with one value field, for example, returns
      // null since there is nothing else to link to.
      for (ReportFieldBean rf : reportWrapper.getFields().values()) {
        if (MIReportProcess.isNumeric(rf.getConvertedDataType()))
          numFields++;
      }
      if (numFields <= 1)
        return null;

      ReportFieldBean[] fields = new ReportFieldBean[0];
      fields = (ReportFieldBean[]) reportWrapper.getFields().values().toArray(fields);
      // There is no sort here, so the order is the iteration order of the wrapper's field map.
      for (int i = 0; i < fields.length; i++) {
        ReportFormatBean displayFormat = reportWrapper.getReportFormat("REPORTFIELD", fields[i]
            .getFieldId(), "DISPLAYCOLUMN");
        if (displayFormat != null && "FALSE".equals(displayFormat.getFormatCode()))
              continue;

        if (!"NUMERIC".equals(fields[i].getConvertedDataType()))
          continue;

        String location = "";
        ChartFieldBean chartField = (ChartFieldBean) fieldsMap.get(fields[i].getFieldId());
        if (chartField != null) {
          location = chartField.getLocation();
        }
        if ("X".equals(location) || "LABEL".equals(location))
          continue;

        ar.add(fields[i]);

      }
    }

 // Now we need to work out the column headings
    for (ReportFieldBean rf : ar) {
      // The heading is written onto the same field beans the wrapper holds, so it stays on them
      // after this call.
      ReportFieldTemplateBean template = reportWrapper.getTemplateForField(rf.getFieldId());
      rf.setColumnHeading( transCache.getReportFieldName(reportWrapper.getReportHeader().getPublishUUID(), rf, template, reportWrapper.getReportView().getPublishUUID()) );
    }

    return ar;
  }

  /**
   * Loops through all places where a report can be used to display
   * associations/bookmarks e.g. report groups, dashboards, sub-tabs, etc
   * and replaces the old report with the new report. The filterIdMap map contains a
   * mapping of the IDs of the old filters to the IDs of the corresponding new filters.
   * The last argument contains a list of old filter IDs to exclude from processing
   *
   */
  public static ActionErrors replaceDashboardReport(DBAction action, Integer oldReportId, Integer newReportId, Map<Integer, Integer> filterIdMap, Collection<Integer> oldFiltersToExclude) {

    ReportGroupEntityManager rgeManager = null;
    ReportGroupFormatManager rgfManager = null;
    ReportAssociateManager raManager = null;
    ReportAssociateFieldManager rafManager = null;
    ReportInstanceManager riManager = null;

    List<Integer> groupIds = null;
    List<Integer> subTabIds = null;
    // When the caller passes an action, the caller owns the transaction, and this method neither
    // commits nor disconnects it.
    boolean passedInAction = !(action == null);

    logger.debug("Entering replaceDashboardReport()");

    try {

      if (!passedInAction)
        action = new DBAction();
      rgeManager = new ReportGroupEntityManager();
      rgfManager = new ReportGroupFormatManager();
      raManager = new ReportAssociateManager();
      rafManager = new ReportAssociateFieldManager();
      riManager = new ReportInstanceManager();
      // First we get the report group IDs that reference the old report, its bookmarks or the new report's bookmarks
      groupIds = rgeManager.selectReportGroupIdsByEntityId(action, "REPORT", oldReportId);
      List<ReportInstanceBean> oldBookmarks = riManager.selectAllReportBookmarks(action, oldReportId, "BOOKMARK");
      for (ReportInstanceBean instance : oldBookmarks) {
        groupIds.addAll(rgeManager.selectReportGroupIdsByEntityId(action, "BOOKMARK", instance.getReportInstanceId()));
      }
      List<ReportInstanceBean> newBookmarks = riManager.selectAllReportBookmarks(action, newReportId, "BOOKMARK");
      for (ReportInstanceBean instance : newBookmarks) {
        groupIds.addAll(rgeManager.selectReportGroupIdsByEntityId(action, "BOOKMARK", instance.getReportInstanceId()));
      }
      // We will need all these ids for later.
      List<Integer> tabAndSubTabIds = new ArrayList<Integer>(groupIds);
      // The loop reads groupIds while adding to the copy, so only sub tabs one level under the
      // collected groups are included.
      for (Integer groupId : groupIds) {
        subTabIds = rgeManager.selectReportGroupIdsByEntityId(action, "SUBTAB", groupId);
        tabAndSubTabIds.addAll(subTabIds);
      }
      // Now update all report entities that have the old report id to be the new report id.
      rgeManager.updateReportEntities(action, oldReportId, newReportId);
      // Now update all filters values that have the old report id to the new report id. We provide the map to the manager to do this
      // as well as updating the filter reference value.
      rgfManager.updateReportGroupFormats(action, oldReportId, newReportId, filterIdMap);
      // Now update any associate records that use the old report to use the new report.
      raManager.updateDashboardReportAssociates(action, oldReportId, newReportId);
      // Now we need to also update the child report filter of the filter links.
      Set<Integer> oldFilterIds = filterIdMap.keySet();
      // filterIdMap must not be null. An empty map skips these updates, and filter links checked
      // below are then kept only through oldFiltersToExclude.
      for (Integer oldFilterId : oldFilterIds) {
        rafManager.updateDashboardReportFilterAssociations(action, oldFilterId, filterIdMap.get(oldFilterId));
      }
      // Remove the updated groups (including their sub tabs) from the dashboard definition cache.
      for (Integer groupId : tabAndSubTabIds) {
        // Cached definitions are dropped only after all updates, so the next load reads the
        // replaced report and filters.
        DashboardDefinitionCache.getInstance().removeDashboardDefinition(groupId);
      }
      // Now delete any filter links to the new report whose child filters could not be mapped.
      List<ReportAssociateBean> links = raManager.selectDashboardAssociatesByChildReport(action, newReportId);
      // Only FILTER, DRILLFILTER and BRUSHFILTER links to the new report are checked. A link
      // survives if any of its fields has a child filter that is a mapped new id or an excluded
      // old id. A link with no fields is deleted.
      for (ReportAssociateBean link : links) {
        if (!"FILTER".equals(link.getPlacementCode()) && !"DRILLFILTER".equals(link.getPlacementCode()) && !"BRUSHFILTER".equals(link.getPlacementCode()))
          continue;

        // Load the fields
        link.setReportAssociateFields(rafManager.selectFieldsByAssociation(action, link.getAssociationId()));
        boolean mappedFilter = false;
        for (ReportAssociateFieldBean raf : link.getReportAssociateFields()) {
          if (filterIdMap.containsValue(raf.getChildFilterId()))
            mappedFilter = true;
          if (oldFiltersToExclude.contains(raf.getChildFilterId()))
            mappedFilter = true;
          if (mappedFilter)
            break;
        }

        if (!mappedFilter) {
          deleteAssociation(action, link);
        }
      }


      if (!passedInAction)
        action.commit();
    } catch (Exception e) {
      // Any failure returns a single error.process.save message, while success returns null.
      logger.error("Error: " + e, e);
      ActionErrors errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE,
          new ActionError("error.process.save"));
      return errors;
    } finally {
      try {
        if (!passedInAction && (action != null))
          action.disconnect();
      } catch (Exception e) {
        logger.error(e, e);
      }
    }

    logger.debug("replaceDashboardReport() completed successfully");
    return null;
  }

  /**
   * Loads the selected report group.
   */
  public static ReportGroupBean loadReportGroup(Integer reportGroupId) throws ActionErrorsException {
    // Uses its own database action.
    return loadReportGroup(null, reportGroupId);
  }

  /**
   * Loads the selected report group.
   */
  public static ReportGroupBean loadReportGroup(DBAction action, Integer reportGroupId) throws ActionErrorsException {
    ReportGroupBean reportGroup = null;
    boolean passedInAction = !(action == null);

    logger.debug("Entering loadReportGroup()");

    try {
      if (!passedInAction)
        action = new DBAction();
      ReportGroupManager reportGroupManager = new ReportGroupManager();
      reportGroup = reportGroupManager.selectReportGroup(action, reportGroupId);
      // A group whose status is neither OPEN nor DRAFT is returned as null, the same as a missing
      // group.
      if ((reportGroup != null) && !"OPEN".equals(reportGroup.getStatusCode())
          && !"DRAFT".equals(reportGroup.getStatusCode())) {
        reportGroup = null;
      }
    } catch (Exception e) {
      logger.error("Error: " + e, e);
      throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
          new ActionError("error.process.load"));
    } finally {
      try {
        if (!passedInAction && (action != null))
          action.disconnect();
      } catch (Exception e) {
        logger.error(e);
      }
    }

    return reportGroup;
  }

  /**
   * Loads the selected report group.
   */
  public static ReportGroupBean loadReportGroup(DBAction action, String url) throws ActionErrorsException {
    ReportGroupBean reportGroup = null;
    boolean passedInAction = !(action == null);

    logger.debug("Entering loadReportGroup()");

    try {
      if (!passedInAction)
        action = new DBAction();
      ReportGroupManager reportGroupManager = new ReportGroupManager();
      reportGroup = reportGroupManager.selectActiveReportGroup(action, url);
      // The active group for the URL wins, and the draft is only looked up when there is no active
      // one.
      if (reportGroup == null)
        reportGroup = reportGroupManager.selectDraftReportGroup(action, url);
    } catch (Exception e) {
      logger.error("Error: " + e, e);
      throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
          new ActionError("error.process.load"));
    } finally {
      try {
        if (!passedInAction && (action != null))
          action.disconnect();
      } catch (Exception e) {
        logger.error(e);
      }
    }

    return reportGroup;
  }

  /**
   * Update the hit count of the selected report group.
   */
  public static ActionErrors updateHitCount(ReportGroupBean reportGroup) {

    DBAction action = null;

    logger.debug("Entering updateHitCount()");

    try {
      action = new DBAction();
      ReportGroupManager reportGroupManager = new ReportGroupManager();
      // A null hit count counts as 0, so the first hit stores 1.
      int hitCount = reportGroup.getHitCount() == null?0:reportGroup.getHitCount().intValue();
// Save the EBCHange stamp, so that it does not get messed up.
      byte cs = reportGroup.getEBChangeStat();
      // The bean is incremented before the update, so it keeps the new count even if the update
      // fails and an error is returned.
      reportGroup.setHitCount(new Integer(hitCount + 1));
      reportGroupManager.updateHitCount(action, reportGroup.getGroupId(), reportGroup.getHitCount());
      reportGroup.setEBChangeStat(cs);
      action.commit();
    } catch (Exception e) {
      logger.error("Error: " + e, e);
      ActionErrors errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE,
          new ActionError("error.process.save"));
      return errors;
    } finally {
      try {
        if (action != null)
          action.disconnect();
      } catch (Exception e) {
        logger.error(e);
      }
    }

    logger.debug("updateHitCount() completed successfully");

    return null;
  }

  /**
   * This method inserts a person favourite record. This will
   * notify the last modifier of the report/dashboard about the deletion of the draft.
   */
  public ActionErrors notifyLastModifier(Integer reportInstanceId, Integer reportId, SessionBean sBean) {

    DBAction action = null;
    ActionErrors errors = null;
    logger.debug("Entering notifyLastModifier()");
    PersonFavouriteBean favouriteBean = new PersonFavouriteBean();
    PersonFavouriteManager favouriteManager = new PersonFavouriteManager();
    try {
      action = new DBAction();
      ReportDefinitionBean reportDefinition = ReportDefinitionCache.getInstance().getReportDefinition(action, reportId);

      PersonFavouriteBean favourite = new PersonFavouriteBean();
      favourite.setIpPerson(reportDefinition.getReportHeader().getIpLastModifier());
      favourite.setContentTypeCode("REPORT");
      favourite.setContentId(reportId);
      favourite.setStartDate(i4DateTime.getCurrentDate("GMT"));
      favourite.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
      favourite.setCreateByCode("NOTIFYDRAFT");
      favourite.setFavouriteTypeCode("INBOX");
      favourite.setPortletStatusCode("UNREAD");
      favourite.setCreatorId(sBean.getPrsnBean().getIpPerson());
      favourite.setInstanceId(reportInstanceId);
      PersonFavouriteBean existingFavourite = favouriteManager.selectPersonFavourite(action, favourite);
      // Only a newly inserted inbox entry triggers the email, so repeated calls with the same
      // details notify once.
      if (existingFavourite == null) {
        favouriteManager.insertPersonFavourite(action, favourite);
        // Now we try to send an email to the last modifier.
        // Get FullName of current user
        PersonManager personManager = new PersonManager();
        Email email = new Email();

        PersonBean modifier = personManager.selectPerson(action, reportDefinition.getReportHeader().getIpLastModifier());
        if (modifier == null)
          throw new Exception("Last Modifier Person not found");

        String fromFullName = sBean.getPrsnBean().getFormattedFullName();
        String fromEmail = loadEmailAddress(action, sBean.getPrsnBean().getIpPerson());
        String toFullName = modifier.getFormattedFullName(), toEmail = "";
        toEmail = loadEmailAddress(action, modifier.getIpPerson());
        if (toEmail == null)
          throw new Exception("Last modifier Email not found");

        String language = TranslationProcess.getPreferredLanguage(modifier.getIpPerson());
        TranslationCache transCache = TranslationCache.getInstance(new LanguageInfoImpl(language, sBean.isMultiLanguage()));
        String reportName = transCache.getReportName(reportDefinition.getReportHeader().getPublishUUID(), reportDefinition.getReportHeader().getReportName());
        Locale locale = null;
        // Use the preferred language of the last modifier when multi-language is enabled.
        if (sBean.isMultiLanguage()) {
          // With multi-language on, the mail text uses the modifier's preferred language,
          // otherwise the server default locale. The report name above is translated with the
          // modifier's language either way.
          locale = UtilString.generateLocaleFromString(language);
        } else {
          locale = Locale.getDefault();
        }
        email.setSubject(UtilString.getResourceString(locale, "mi.text.email.dashboard.draft"));
        StringBuffer buffer = new StringBuffer(200);
        buffer.append(
            UtilString.getResourceString(locale, "mi.text.email.dashboard.draft.greeting",
            new Object[]{toFullName}));
        buffer.append("\n\n");
        buffer.append(UtilString.getResourceString(locale,
            "mi.text.email.dashboard.draft.message", new Object[]{reportName}));
        buffer.append("\n\n");
        buffer.append(UtilString.getResourceString(locale,
            "mi.text.email.dashboard.draft.message2", new Object[]{fromFullName}));
        buffer.append("\n\n");
        buffer.append(UtilString.getResourceString(locale, "mi.text.email.approval.delete.thankyou"));
        email.setMessage(buffer.toString(), null);
        email.addRecipient(toEmail, toFullName); // Set the --TO-- field
        email.setFrom(fromEmail, fromFullName);
        email.send();
      }

      // The commit follows the send, so the favourite is stored only after the email call returns.
      action.commit();
    } catch (ActionErrorsException e) {
      errors = e.getErrors();
      return errors;

    } catch (Exception e) {
      logger.error("Error: " + e);
      e.printStackTrace();
      errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE,
          new ActionError("error.process.save"));
      return errors;
    } finally {
      try {
        if (action != null)
          action.disconnect();
      } catch (Exception e) {
        logger.error(e);
      }
    }

    logger.debug("notifyLastModifier() completed successfully");
    // Null means success.
    return errors;
  }

  /**
   * Retrieves the email address of the given person. If the person has marked one of them
   * as preferred, that entry will be used. Otherwise, the first email address from the list
   * will be taken. Again if the return value is null, that means no email is found meaning
   * no email can be sent.
   */
  public static String loadEmailAddress(DBAction action, Integer ipPerson) {
    // Returns null when the person has no email contact or the lookup fails. The failure is
    // logged, not thrown.
    String result = null;
    boolean passedInAction = !(action == null);

    try {
      if (!passedInAction)
        action = new DBAction();
      IpContactManager ipManager = new IpContactManager();

      ArrayList<IpContactBean> emails = ipManager.selectIpContactsByContactType(action, ipPerson, "EMAIL");
      IpContactBean emailBean = null;
      for (int i = 0; i < emails.size(); i++) {
        emailBean = (IpContactBean) emails.get(i);
        // The first contact marked preferred wins, and later preferred entries are ignored.
        if (emailBean.getPreferredContact() != null && emailBean.getPreferredContact() == true) {
          result = emailBean.getEmailAddress();
          return result;
        }
      }

      // If none of the email addresses are chosen to be the preferred, then the first one will do.
      if (emails.size() > 0) {
        emailBean = (IpContactBean) emails.get(0);
        result = emailBean.getEmailAddress();
      }
    } catch (Exception e) {
      logger.error("Error: " + e);
      e.printStackTrace();
      return null;
    } finally {
      try {
        if (!passedInAction && (action != null))
          action.disconnect();
      } catch (Exception e) {
        logger.error(e);
      }
    }
    return result;
  }
}
