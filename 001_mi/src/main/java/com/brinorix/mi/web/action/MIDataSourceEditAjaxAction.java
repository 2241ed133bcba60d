/*
 * Serves the AJAX calls of the data source editor page: connection settings, connection tests,
 * access (source) filters, filter type codes and access-load validation. runAction reads the
 * "action" request parameter and runs one branch. Most branches parse JSON from the "json"
 * parameter into a model, copy it onto the session-held MIForm through the apply methods, call the
 * MIAdminProcess and MIReportProcess layer, and answer with JSON built from a model rebuilt from
 * the form. The form is the state shared between calls, so order matters: loadSourceFilter sets up
 * form.getRtb() and the schedules that save and run then read, and uploadSourceFilterCsv leaves
 * the upload that saving or validating a CSV filter uses.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.ReportGroupHelpBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.models.AccessFilterTypesSetUpModelSessionImpl;
import com.brinorix.mi.models.ConnectionPoolModel;
import com.brinorix.mi.models.CsvSourceFilterModel;
import com.brinorix.mi.models.JdbcConnectionModel;
import com.brinorix.mi.models.JndiConnectionModel;
import com.brinorix.mi.models.ManualSourceFilterModel;
import com.brinorix.mi.models.ManualSourceFilterModelSessionImpl;
import com.brinorix.mi.models.OlapConnectionModel;
import com.brinorix.mi.models.ReportSourceFilterModel;
import com.brinorix.mi.models.ReportSourceFilterModelSessionImpl;
import com.brinorix.mi.models.SourceConnectionModel;
import com.brinorix.mi.models.SourceConnectionModelImpl;
import com.brinorix.mi.models.SourceConnectionModelSessionImpl;
import com.brinorix.mi.models.SourceFilterModel;
import com.brinorix.mi.models.SourceFilterModelImpl;
import com.brinorix.mi.models.SourceFilterModelSessionImpl;
import com.brinorix.mi.models.SourceFilterRecordModel;
import com.brinorix.mi.models.SourceFilterRecordModelImpl;
import com.brinorix.mi.models.SqlSourceFilterModel;
import com.brinorix.mi.models.SqlSourceFilterModelSessionImpl;
import com.brinorix.mi.models.SsrsConnectionModel;
import com.brinorix.mi.models.ThirdPartyConnectionModel;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.util.AccessFilterValidationInfo;
import com.brinorix.mi.util.DashboardHelpItem;
import com.brinorix.mi.util.ReportThumbnailCache;
import com.brinorix.mi.util.ReportThumbnailId;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.sources.JDBCSourcePlatformImplementation;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Const;
import com.brinorix.util.ObjectByReference;
import com.brinorix.util.OrgCache;
import com.brinorix.util.TimeStr;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Action that handles dynamic (AJAX) requests for the entire page.
 * <br>
 */
@SuppressWarnings("unchecked")
public class MIDataSourceEditAjaxAction
    extends AjaxAction
{
  /**
   * Used for entry and action tracing in runAction and for password encryption errors in
   * buildSourceBean.
   */
  private static final Logger logger = Logger.getLogger(MIDataSourceEditAjaxAction.class.getName());
  /**
   * Raw character count after which report descriptions are cut in the loadViewReportUsage
   * response.
   */
  private static final int maxDescriptionLength = 100;

  /**
   * Dispatches on the "action" parameter to one branch, each ending in a JSON, plain-text or empty
   * result; an unknown or missing action, and branches that do not return, reach the final return
   * null. Errors reported by the process layer are raised through throwErrors, and unparsable
   * required ids throw NumberFormatException out of this method.
   */
  @Override
  protected AjaxResult runAction(
          ActionMapping mapping, ActionForm action, HttpServletRequest req, HttpServletResponse resp)
      throws Exception
  {
    logger.info("MIDataSourceEditAjaxAction entered");
    // The session bean gives the process calls and session models the logged-on user and the helps
    // already seen.
    SessionBean sessb = (SessionBean)req.getSession().getAttribute("SessionData");
    // The form is session-scoped, so every branch reads and writes the state left by earlier
    // requests.
    MIForm form = (MIForm)action;

    // Compared with string literals only, so action names are case-sensitive.
    String requestedAction = req.getParameter("action");
    logger.debug("Requested action: " + requestedAction);
    
    // ***** Generic Editor methods *****
    
    if ("loadSourceConnection".equals(requestedAction))
    {
      // JSONObject's bean constructor serialises the model through its getters, giving the client
      // the editor state held on the form.
      SourceConnectionModel model = SourceConnectionModelSessionImpl.newInstance(sessb, form);
      return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
    }
    else if ("saveSourceConnection".equals(requestedAction))
    {
      // The model subclass returned by fromJson picks which type-specific apply method runs inside
      // applySourceConnection.
      SourceConnectionModel model = SourceConnectionModelImpl.fromJson(req.getParameter("json"));
      
      applySourceConnection(form, model);
      
      // The model is rebuilt from the form after applying, so the client receives the state as
      // stored on the form rather than an echo of its own JSON.
      model = SourceConnectionModelSessionImpl.newInstance(sessb, form);
      return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
    }
    else if ("testConnection".equals(requestedAction))
    {
      // Unlike saveSourceConnection, nothing is applied to the form's source bean; the test runs
      // against a built copy.
      SourceConnectionModel model = SourceConnectionModelImpl.fromJson(req.getParameter("json"));
      
      // For a JDBC model this also replaces the form's connection meta data, which the following
      // test call and later buttonPressed calls use.
      ReportViewSourceBean testBean = buildSourceBean(form, model);
      
      // Test connect - this will load reports tables etc if available
      Map<String, String> results = new LinkedHashMap<String, String>();
      // testConnection fills the results map and the form's schema, OLAP data source, catalog and
      // isolation level lists; the LinkedHashMap keeps results in the order they were added for
      // the response.
      throwErrors(MIAdminProcess.testConnection(testBean, form.getConnectionMetaData(), results,
          form.getSchemaList(), form.getOlapDataSources(), form.getOlapCatalogs(), form.getIsolationLevels()));
      testBean.setConnectionMetaData(form.getConnectionMetaData());
      
      // Load the tables, cubes or reports available on the source.
      Map<String, Map<String, String>> availableTables = new HashMap<String, Map<String, String>>();
      // Only the presence of an "ERROR" key decides availability; any other result keys still
      // count as a successful connection.
      if (results.get("ERROR") == null)
      {
        // Relational sources load tables, XMLAOLAP loads cubes and SSRS loads reports; any other
        // connection method leaves the list empty, so available_tables is sent as an empty object.
        form.setAvailability("AVAILABLE");
        
        List<Map<String, String>> avTables = new ArrayList<Map<String, String>>();
        if (testBean.isRelationalSource())
          throwErrors(MIReportProcess.loadTables(testBean, avTables));
        else if ("XMLAOLAP".equals(testBean.getConnectionMethodCode()))
          throwErrors(MIReportProcess.loadCubes(avTables, testBean, false));
        else if ("SSRS".equals(testBean.getConnectionMethodCode()))
          throwErrors(MIReportProcess.loadSSRSReports(avTables, testBean));
        
        // Index available tables on TABLE_NAME to quickly check in client
        for (Map<String, String> t : avTables)
        {
          // Entries without TABLE_NAME are dropped. Keys are upper-cased, so "Orders" and "ORDERS"
          // collapse into one "ORDERS" entry holding whichever came last.
          String name = t.get("TABLE_NAME");
          if (name == null)
            continue;
          availableTables.put(name.toUpperCase(), t);
        }
      }
      else
        form.setAvailability("UNAVAILABLE");
      
      // The lists come from the form as the test call left them, so they are included even when
      // the test failed.
      JSONObject returnJson = new JSONObject();
      returnJson.put("results", results);
      returnJson.put("schemas", form.getSchemaList());
      returnJson.put("data_sources", form.getOlapDataSources());
      returnJson.put("catalogs", form.getOlapCatalogs());
      returnJson.put("isolation_levels", form.getIsolationLevels());
      returnJson.put("available_tables", availableTables);
      
      return AjaxResult.createResult(returnJson.toString(), "application/json");
    }
    else if ("buttonPressed".equals(requestedAction))
    {
      // The JSON holds the current values of the connection parameters keyed by each parameter's
      // unique key.
      String paramString = req.getParameter("json");
      String button = req.getParameter("buttonName");
      
      // Throws on a missing or malformed json parameter before any meta data changes.
      JSONObject paramJson = new JSONObject(paramString);
      
      // Use the connection meta data currently held on the form.
      JDBCMetaData metaData = form.getConnectionMetaData();
      
      // Load the meta data with any parameters from JSON
      List<UserInputParameters.Parameter> params = (List) metaData.getParameters();
      // Only keys present in the JSON are copied; parameters the client did not send keep the
      // values already on the meta data.
      for (UserInputParameters.Parameter param : params)
      {
        if (paramJson.has(param.getUniqueKey()))
          metaData.setParameterValue(param.getUniqueKey(), paramJson.get(param.getUniqueKey()));
      }
      
      // Execute the button action; success is false if it throws an exception
      boolean success = false;
      String information = null;
      try
      {
        // Any exception from the button handler is swallowed and reported only as success false,
        // with no information key since information stays null.
        information = metaData.buttonPressed(button);
        success = true;
      }
      catch (Exception e)
      {
        success = false;
      }
      
      // Check result and prepare response JSON
      JSONObject returnJson = new JSONObject();
      returnJson.put("success", success);
      // The information text is added whenever the handler returned one.
      if (information != null)
        returnJson.put("information", information);
      
      // The refreshed parameter list is sent only on success, because the button may have changed
      // values or options of other parameters.
      if (success)
      {
        List<Map<String, Object>> parameterList = new ArrayList<Map<String, Object>>();
        
        // After the button is pressed, add the current value as an option of dropdown parameters without options.
        for (UserInputParameters.Parameter param : params)
        {
        	// The display type is read from the meta data's own parameter, while the option is
        	// added to the parameter object from the list; when display type 6 has no options and
        	// a value exists, that value becomes its single option so the client can show it.
        	if (metaData.getParameter(param.getUniqueKey()).getDisplayType() == 6 
        			&& (param.getOptions() == null || param.getOptions().size() == 0))
        	{
        		Object paramValue = metaData.getParameterValue(param.getUniqueKey());
        		if (paramValue != null)
        			param.addOption(paramValue.toString());
        	}

          Map<String, Object> jsonParam = new HashMap<String, Object>();
          jsonParam.put("dataType", param.getDataType());
          jsonParam.put("defaultValue", param.getDefaultValue());
          jsonParam.put("description", param.getDescription());
          jsonParam.put("displayName", param.getDisplayName()); 
          jsonParam.put("displayType", param.getDisplayType());
          jsonParam.put("options", param.getOptions());
          jsonParam.put("uniqueKey", param.getUniqueKey());
          // Required and dependency flags come from the meta data, which can judge them from the
          // other parameters' current values.
          jsonParam.put("required", metaData.isParameterRequired(param.getUniqueKey()));
          // Display type 12 is sent to the client as hidden.
          jsonParam.put("hidden", param.getDisplayType() == 12);
          jsonParam.put("value", metaData.getParameterValue(param.getUniqueKey()));
          
          jsonParam.put("hasDependentParameters", metaData.hasDependentParameters(param.getUniqueKey()));
          
          parameterList.add(jsonParam);
        }
        
        returnJson.put("parameters", parameterList);
      }
      
      return AjaxResult.createResult(returnJson.toString(), "application/json");
    }
    else if ("getAvailableClientSources".equals(requestedAction))
    {
      // Integer.parseInt throws NumberFormatException on a missing or non-numeric clientId, which
      // propagates out of runAction.
      Integer clientId = Integer.parseInt(req.getParameter("clientId"));
      
      JSONArray array = new JSONArray();
      // Only id and name of each source are sent, as an array in the order the process returns
      // them.
      for (ReportViewSourceBean source : MIAdminProcess.loadAvailableSourcesForClient(clientId))
      {
        JSONObject obj = new JSONObject();
        obj.put("sourceId", source.getSourceId());
        obj.put("sourceName", source.getSourceName());
        array.put(obj);
      }
      
      return AjaxResult.createResult(array.toString(), "application/json");
    }
    else if ("saveClientSource".equals(requestedAction))
    {
      // Link the selected source to the client, or remove the client's link when no source is selected
      String clientIdString = req.getParameter("clientId");
      // Unparsable ids are left null rather than failing the request.
      Integer clientId = null;
      String sourceIdString = req.getParameter("sourceId");
      Integer sourceId = null;
      
      try
      {
        sourceId = Integer.parseInt(sourceIdString);
      }
      catch (NumberFormatException e)
      { }
      try
      {
        clientId = Integer.parseInt(clientIdString);
      }
      catch (NumberFormatException e)
      { }
      
      // The form's source bean is the one being edited; its id is the first argument when linking.
      ReportViewSourceBean bean = form.getRvsb();
      // A null or zero source id means no source was selected, so the existing link for the client
      // is removed instead of a new one saved.
      if (sourceId == null || sourceId == 0)
      {
        ReportViewSourceBean clientSource = null;
        // Source 0 (the none option) has been selected. If a client source exists, we remove it
        for (ReportViewSourceBean existSource : form.getClientSourceList())
        {
          // The first client source whose organisation equals clientId is removed; with a null
          // clientId nothing matches and nothing is removed.
          if (existSource.getIpOrg().equals(clientId))
          {
            clientSource = existSource;
            break;
          }
        }
        if (clientSource != null)
          throwErrors(MIAdminProcess.saveClientSource(null, clientSource.getSourceId()));
        
        // The removal path answers with no result content.
        return null;
      }
      else
        throwErrors(MIAdminProcess.saveClientSource(bean.getSourceId(), sourceId));
    }
    
    // ***** End Generic Editor methods *****
    
    // ***** Start Filter Editor methods *****
    
    else if ("loadViewReportUsage".equals(requestedAction))
    {
      // An unparsable viewId stays null; findViewReports then finds no view and the response is an
      // empty array.
      String viewIdString = req.getParameter("viewId");
      Integer viewId = null;
      
      try
      {
        viewId = Integer.parseInt(viewIdString);
      }
      catch (NumberFormatException e) { }
      
      JSONArray array = new JSONArray();
      // Reports come from the form's result map, so only views already loaded into the form can be
      // answered.
      List<ReportHeaderBean> reports = findViewReports(viewId, form);
      if (reports != null)
      {
        for (ReportHeaderBean bean : reports)
        {
          JSONObject obj = new JSONObject();
          obj.put("reportId", bean.getReportId());
          obj.put("reportName", bean.getReportName());
          // A missing description is treated as empty so it can be measured and escaped.
          String description = bean.getReportDescription();
          if (description == null)
            description = "";
          // The description is cut before it is escaped, so the 100 character limit counts the raw
          // text; a 130 character description keeps its first 100 characters followed by "&hellip;".
          if (description.length() > maxDescriptionLength) 
          {
            StringBuffer sb = new StringBuffer();
            sb.append(UtilString.escapeText(description.substring(0, maxDescriptionLength), "xml"));
            sb.append("&hellip;");
            description = sb.toString();
          }
          else
            description = UtilString.escapeText(description, "xml");
          obj.put("reportDescription", description);
          // Thumbnail URLs use the 120 by 70 size.
          obj.put("reportThumbnailUrl", ReportThumbnailCache.instance().getReportThumbnailURL(bean, ReportThumbnailId.ReportThumbSize.THUMB_120_70));
          array.put(obj);
        }
      }
      
      return AjaxResult.createResult(array.toString(), "application/json");
    }
    else if ("loadSourceFilter".equals(requestedAction))
    {
      // An unparsable or missing id stays zero, which selects the new-filter path below.
      String sourceFilterIdString = req.getParameter("sourceFilterId");
      Integer filterId = Const.ZERO;

      try
      {
        filterId = Integer.parseInt(sourceFilterIdString);
      }
      catch (NumberFormatException e) { }
      
      // Mark the helps the user has already seen in the session.
      for (ReportGroupHelpBean seenHelp : DashboardProcess.getHelpsSeen(sessb))
        sessb.getSeenHelps().add(seenHelp.getHelpId());
      
      // A non-zero id edits a filter from the form's list; zero prepares a blank filter of the
      // requested load type.
      if (!Const.ZERO.equals(filterId))
      {
        // The index is stored with setEdit so a later save knows which list entry it replaces; it
        // stays -1 when the id is not in the list.
        int foundIndex = -1;
        ReportTaskBean foundSourceFilter = null;
        
        // Find source filter in form array. Get index so that we can identify it on save.
        for (int i = 0; i < form.getSourceFilters().size(); i++)
        {
          ReportTaskBean bean = (ReportTaskBean) form.getSourceFilters().get(i);
          if (filterId.equals(bean.getTaskId()))
          {
            foundIndex = i;
            foundSourceFilter = bean;
            break;
          }
        }
        
        // Edits go to a duplicate, so the list entry stays unchanged until the filter is saved.
        form.setRtb(foundSourceFilter.duplicate());
        
        // SCHEDULE and REPORT filters use the auto-update schedule, MANUAL and UPLOAD the reminder
        // schedule; a SCHEDULE filter also loads its SQL from the text map through the task's text
        // id.
        if ("SCHEDULE".equals(foundSourceFilter.getRunType()))
        {
          // Set SQL text
          form.setFilterSql(((TextEntityBean) form.getTextMap().get(foundSourceFilter.getTextId())).getText());
          
          // Get existing auto update schedule or a default.
          TaskScheduleBean tsb = form.getScheduleMap().get(foundSourceFilter.getTaskId());
          // With no stored schedule for the task, defaults are applied, which also leave
          // auto-update and reminder disabled.
          if (tsb == null)
            applyDefaultSchedules(form);
          else
          {
            form.setAutoUpdateEnabled(true);
            // Separate duplicates go to tsb and the specific schedule, so edits to one change
            // neither the other nor the stored schedule map.
            form.setTsb(tsb.duplicate());
            form.setAutoUpdateSchedule(tsb.duplicate());
          }
        }
        // Get existing auto update schedule or a default.
        else if ("REPORT".equals(foundSourceFilter.getRunType()))
        {
          // Same lookup as the SCHEDULE case, keyed on the task id.
          TaskScheduleBean tsb = form.getScheduleMap().get(foundSourceFilter.getTaskId());
          if (tsb == null)
            applyDefaultSchedules(form);
          else
          {
            form.setAutoUpdateEnabled(true);
            form.setTsb(tsb.duplicate());
            form.setAutoUpdateSchedule(tsb.duplicate());
          }
        }
        // Get existing reminder schedule or a default. 
        else if ("MANUAL".equals(foundSourceFilter.getRunType()))
        {
          // A stored schedule for a MANUAL filter turns on the reminder task rather than
          // auto-update.
          TaskScheduleBean tsb = form.getScheduleMap().get(foundSourceFilter.getTaskId());
          if (tsb == null)
            applyDefaultSchedules(form);
          else
          {
            form.setReminderTaskEnabled(true);
            form.setTsb(tsb.duplicate());
            form.setReminderTaskSchedule(tsb.duplicate());
          }
        }
        else if ("UPLOAD".equals(foundSourceFilter.getRunType()))
        {
          // UPLOAD filters are handled exactly like MANUAL ones.
          TaskScheduleBean tsb = form.getScheduleMap().get(foundSourceFilter.getTaskId());
          if (tsb == null)
            applyDefaultSchedules(form);
          else
          {
            form.setReminderTaskEnabled(true);
            form.setTsb(tsb.duplicate());
            form.setReminderTaskSchedule(tsb.duplicate());
          }
        }
        else
        {
          // Any other run type gets no schedule and no SQL text.
          form.setTsb(null);
          form.setFilterSql(null);
        }
        
        // Cleared so a manual record list or CSV upload from a previously edited filter does not
        // carry into this one.
        form.setManualFilterList(null);
        form.setUpload(null);
        
        // Set other schedule related items.
        if ("WEEKLY".equals(form.getTsb().getFrequencyTypeCode()) || "FORTNIGHTLY".equals(form.getTsb().getFrequencyTypeCode()))
        {
          if (form.getTsb().getFrequencyUnit() != null)
          {
            // Days of the week are numbered from Sunday = 0
            switch (form.getTsb().getFrequencyUnit())
            {
            case 0: form.setDayOfWeek("SUNDAY"); break;
            case 1: form.setDayOfWeek("MONDAY"); break;
            case 2: form.setDayOfWeek("TUESDAY"); break;
            case 3: form.setDayOfWeek("WEDNESDAY"); break;
            case 4: form.setDayOfWeek("THURSDAY"); break;
            case 5: form.setDayOfWeek("FRIDAY"); break;
            case 6: form.setDayOfWeek("SATURDAY"); break;
            }
          }
          else
            form.setDayOfWeek(null);
        }
        else
        {
          form.setDayOfWeek(null);
        }
        
        // Minutes default to 0 and take the frequency unit only for a MINUTES schedule, so a 30
        // minute schedule gives 30.
        form.setMinutes(0);
        if ("MINUTES".equals(form.getTsb().getFrequencyTypeCode()) && form.getTsb().getFrequencyUnit() != null)
          form.setMinutes(form.getTsb().getFrequencyUnit());
        // A schedule saved without a time zone falls back to the source's local time zone before
        // the start time is derived.
        if (form.getTsb().getLocalTimezoneCode() == null)
          form.getTsb().setLocalTimezoneCode(form.getRvsb().getLocalTimezoneCode()); // Client timezone
        form.setStartTime(new TimeStr(form.getTsb().getScheduledLocalRunTime()));
        
        // From here on the form is in edit mode for the filter at foundIndex.
        form.setEdit(foundIndex);
        
        // Load existing access filters and assignments
        form.setExistingFilters(null);
        // The existing filter list is reset first, so the load fills it with only this source and
        // task's assignments together with the name map.
        throwErrors(MIAdminProcess.loadExistingFilters(
            form.getRvsb().getSourceId(), foundSourceFilter.getTaskId(), 
            form.getExistingFilters(), form.getNameMap()));
        
        // Load parameters, this will also load parameters for reports that could be used.
        throwErrors(MIAdminProcess.loadReportTaskParameters(null, form));
        
        // Only report-loaded filters need the list of reports the user may load access filters
        // from.
        if ("REPORT".equals(form.getRtb().getRunType()))
        {
          List<ReportHeaderBean> reportsWithParamFilterLoadEnabled = MIAdminProcess
              .getReportsWithAccessFilterLoadEnabledForLoggedUser(null, sessb);
          form.setReportsWithAccessFilterLoadEnabled(reportsWithParamFilterLoadEnabled);
        }
      }
      else
      {
        // A new filter takes its load type from the request, defaulting to MANUAL.
        String loadType = req.getParameter("loadType");
        if (loadType == null)
          loadType = "MANUAL";
        
        // Setting rtb to null before configuring it through getRtb() starts the new filter from a
        // fresh task; task type SOURCEFILTER and refresh code UPDATE are fixed for new filters.
        form.setRtb(null);
        form.getRtb().setRunType(loadType);
        form.getRtb().setTaskType("SOURCEFILTER");
        form.getRtb().setRefreshCode("UPDATE");
        form.setTsb(null);
        form.setFilterSql(null);
        // An edit index of -1 marks the form as holding a new filter.
        form.setEdit(-1);
        
        // New filters always start with the default schedules and no parameters or existing
        // assignments.
        applyDefaultSchedules(form);
        
        form.setExistingFilters(null);
        form.setRtbParameters(null);

        // Unlike the edit path, the report list is loaded for every load type, since the client
        // may switch a new filter to REPORT.
        List<ReportHeaderBean> reportsWithParamFilterLoadEnabled = MIAdminProcess.getReportsWithAccessFilterLoadEnabledForLoggedUser(null, sessb);
        form.setReportsWithAccessFilterLoadEnabled(reportsWithParamFilterLoadEnabled);
      }
      
      // The response model is built from the form state set above, whichever path ran.
      SourceFilterModel model = SourceFilterModelSessionImpl.newInstance(sessb, form);
      return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
    } 
    else if ("saveSourceFilter".equals(requestedAction))
    {
      // applySourceFilter resets the form's task when the model has no id, so a save without a
      // prior load still creates a filter.
      SourceFilterModel model = SourceFilterModelImpl.fromJson(req.getParameter("json"));
      applySourceFilter(form, model);
     
      // The filter is saved before any refresh, so the refresh works on the stored task.
      throwErrors(MIAdminProcess.saveSourceFilter(form));

      // If it is a report filter or scheduled SQL filter then run it
      // Always run task if a CSV file was uploaded
      if ("REPORT".equals(form.getRtb().getRunType()) 
          || "SCHEDULE".equals(form.getRtb().getRunType())
          || ("UPLOAD".equals(form.getRtb().getRunType()) && (form.getUpload() != null)))
      {
        // After the refresh, the form's existing filter list is reloaded so the response shows the
        // new assignments.
        throwErrors(MIAdminProcess.refreshAccessFilters(form));
        throwErrors(MIAdminProcess.loadExistingFilters(
            form.getRvsb().getSourceId(), form.getRtb().getTaskId(), form.getExistingFilters(), form.getNameMap()));
      }
      
      // Reload the task parameters
      throwErrors(MIAdminProcess.loadReportTaskParameters(null, form));
      
      form.setUpload(null); // Remove uploaded CSV file to prevent reusage
      
      model = SourceFilterModelSessionImpl.newInstance(sessb, form);
      return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
    }
    else if ("saveManualAccessFilterRecords".equals(requestedAction))
    {
      // Each parsed record is given the filter code stored on the form's task parameters, so the
      // code used is the one from the last load or save, not one sent with the records.
      List<SourceFilterRecordModel> records = SourceFilterRecordModelImpl.fromJsonArray(
          req.getParameter("json"), form.getRtbParameters().get("SOURCEFILTER_MANUAL_FILTERCODE"));
      // Records with no reference id are dropped inside applyManualFilterRecords before the
      // refresh.
      applyManualFilterRecords(form, records);
      
      // The refresh applies the manual list just placed on the form, then the assignments are
      // reloaded for the response.
      throwErrors(MIAdminProcess.refreshAccessFilters(form));
      throwErrors(MIAdminProcess.loadExistingFilters(
          form.getRvsb().getSourceId(), form.getRtb().getTaskId(), form.getExistingFilters(), form.getNameMap()));
      
      SourceFilterModel model = SourceFilterModelSessionImpl.newInstance(sessb, form);
      return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
    }
    else if ("runSourceFilter".equals(requestedAction))
    {
      // Only filters stored on the form as REPORT or SCHEDULE can be run; other types get an empty
      // result without parsing the JSON.
      if (!"REPORT".equals(form.getRtb().getRunType()) && !"SCHEDULE".equals(form.getRtb().getRunType()))
        return AjaxResult.emptyResult();
      
      // The run uses the values sent from the editor, which need not have been saved yet.
      SourceFilterModelImpl model = SourceFilterModelImpl.fromJson(req.getParameter("json"));
      
      // The task is a duplicate carrying the posted name, load type and refresh code, but the
      // type-specific apply methods called inside write to the form, not to this copy.
      ReportTaskBean tempBean = buildSourceFilterTask(form, model);

      // The branch follows the posted load type, which may differ from the stored one checked
      // above.
      if ("REPORT".equals(tempBean.getRunType()))
      {
        if (tempBean.getTextId() != null && !Const.ZERO.equals(tempBean.getTextId())) // Just in case, don't lose key ids
          MIAdminProcess.runSourceFilterReport(null, tempBean);
      }
      else if ("SCHEDULE".equals(tempBean.getRunType()))
      {
        // The cast throws ClassCastException unless fromJson returned a SQL model for a SCHEDULE
        // load type.
        SqlSourceFilterModel sqlFilterModel = (SqlSourceFilterModel) model; // If schedule, it HAS to be SQL Model
        // The SQL runs against the source named by the model; when the cache has no such source
        // the refresh is skipped and only the reload below runs.
        ReportViewSourceBean filterCollectSource = ViewCache.getInstance().
          getSourceBean(null, sqlFilterModel.getSqlQuerySource());
        if (filterCollectSource != null)
        {
          throwErrors(MIAdminProcess.refreshSqlAccessFilter(tempBean, sqlFilterModel.getSqlQuery(),
              filterCollectSource.getIpOrg(), filterCollectSource));
        }
      }
      
      // Assignments are reloaded for the form's stored task id, not for the posted one.
      throwErrors(MIAdminProcess.loadExistingFilters(
          form.getRvsb().getSourceId(), form.getRtb().getTaskId(), form.getExistingFilters(), form.getNameMap()));
      
      // Only records and usage summary are returned, not the full filter model.
      SourceFilterModel sessionModel = SourceFilterModelSessionImpl.newInstance(sessb, form);
      JSONObject returnJson = new JSONObject();
      returnJson.put("records", sessionModel.getRecords());
      returnJson.put("usageSummary", new JSONObject(sessionModel.getUsageSummary()));
      return AjaxResult.createResult(returnJson.toString(), "application/json");
    }
    else if ("getDeleteSourceFilterConfirmMessage".equals(requestedAction))
    {
      // Zero, the default for a missing or bad id, yields an empty result.
      String filterIdString = req.getParameter("sourceFilterId");
      Integer filterId = Const.ZERO;
      
      try
      {
        filterId = Integer.parseInt(filterIdString);
      }
      catch (NumberFormatException e) { }
      
      if (!Const.ZERO.equals(filterId))
      {
        // computeSourceFilterUsage fills these maps, keyed by the id of each using view, composite
        // field and report.
        Map<Integer, ReportViewBean> accessCounts = new HashMap<Integer, ReportViewBean>();
        Map<Integer, ReportFieldTemplateBean> sourceCompositeUsage = new HashMap<Integer, ReportFieldTemplateBean>();
        Map<Integer, ReportHeaderBean> sourceUsage = new HashMap<Integer, ReportHeaderBean>();
        
        
        // Look up the filter by its id.
        for (int i = 0; i < form.getSourceFilters().size(); i++)
        {
          ReportTaskBean bean = (ReportTaskBean) form.getSourceFilters().get(i);
          if (bean.getTaskId().equals(filterId))
          {
            // The message uses only the filter name and the sizes of accessCounts and sourceUsage;
            // 3 views and 2 reports give the arguments "3" and "2".
            MIAdminProcess.computeSourceFilterUsage(null, bean, accessCounts, sourceCompositeUsage, sourceUsage);
            
            String text = null;
            
            // The warning with counts is shown when either map is non-empty; otherwise the
            // plain warning is used.
            if (!accessCounts.isEmpty() || !sourceUsage.isEmpty())
            {
              text = UtilString.getResourceString(
                  req, "mi.text.sourcefilters.delete.warning.used",
                  new String [] {
                      bean.getShortDescription(), Integer.toString(accessCounts.size()),
                      Integer.toString(sourceUsage.size())});
            }
            else
              text = UtilString.getResourceString(req, "mi.text.sourcefilters.delete.warning.notused");
            
            // The text goes back as plain text for the confirm dialog; an id not in the form's
            // list falls through to an empty result.
            return AjaxResult.createResult(text, "text/plain");
          }
        }
      }
      
      return AjaxResult.emptyResult();
    }
    else if ("deleteSourceFilter".equals(requestedAction))
    {
      // Same id parsing as the confirm message: zero skips the delete.
      String filterIdString = req.getParameter("sourceFilterId");
      Integer filterId = Const.ZERO;
      
      try
      {
        filterId = Integer.parseInt(filterIdString);
      }
      catch (NumberFormatException e) { }
      
      if (!Const.ZERO.equals(filterId))
      {
        // deleteSourceFilters works on selected row positions held in chk, so the filter's
        // position is passed as a one-element selection; a filter at position 2 gives {"2"}.
        String [] chk = new String[1];
      
        // Look up the filter by its id.
        for (int i = 0; i < form.getSourceFilters().size(); i++)
        {
          ReportTaskBean bean = (ReportTaskBean) form.getSourceFilters().get(i);
          if (bean.getTaskId().equals(filterId))
          {
            chk[0] = Integer.toString(i);
            break;
          }
        }
        
        form.setChk(chk);
        
        throwErrors(MIAdminProcess.deleteSourceFilters(sessb, form));
        
        // Cleared so a later call does not reuse this selection.
        form.setChk(null);
        
        // The list is reloaded so the form's positions match the stored filters for later calls.
        throwErrors(MIAdminProcess.loadSourceFilters(form));
      }
      
      return AjaxResult.emptyResult();
    }
    // ***** End Filter Editor methods *****
    
    // ***** Start access filter types set up methods *****

    else if ("loadAccessFilterTypesSetUp".equals(requestedAction))
    {
      // Built from the session and form; no request parameters are read.
      AccessFilterTypesSetUpModelSessionImpl model = new AccessFilterTypesSetUpModelSessionImpl(sessb, form);
      return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
    }
    else if ("addFilterTypeCode".equals(requestedAction))
    {
      String filterType = req.getParameter("filterTypeCode");
      
      // A missing or blank code is ignored.
      if (filterType == null || filterType.trim().length() == 0)
        return AjaxResult.emptyResult();
      
      // Check that the filter value being added isn't a duplicate
      boolean filterCodeExists = false;
      try
      {
        // The duplicate check compares the new code with each existing code's second value,
        // exactly and case-sensitively.
        List<RefCodeUtilBean> currentFilterTypes = 
            OrgCache.getInstance().getOrgRefCodes(form.getIpOrg(), "FILTERREFTYPE");
        if (currentFilterTypes != null)
        {
          for (RefCodeUtilBean b : currentFilterTypes)
          {
            if (filterType.equals(b.getValue2()))
            {
              filterCodeExists = true;
              break;
            }
          }
        }
      }
      catch (Exception e) {}
      
      // A duplicate gives an empty result and creates nothing.
      if (filterCodeExists)
        return AjaxResult.emptyResult();
      
      // The code supplies three of the reference code's values, so the new entry's value and
      // description both equal the code.
      OrgRefCodeProcess.createOrgRefCode(
          form.getIpOrg(), filterType, "FILTERREFTYPE", 
          filterType, filterType, null, null, 0, 0, null);
      // The cache is refreshed so the model built next lists the new code.
      OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.REFCODE);
      
      ManualSourceFilterModel model = new ManualSourceFilterModelSessionImpl(sessb, form);
      JSONObject result = new JSONObject();
      result.put("availableFilterCodes", model.getAvailableFilterCodes());
      return AjaxResult.createResult(result.toString(), "application/json");
    }
    else if ("deleteFilterTypeCode".equals(requestedAction))
    {
      String filterType = req.getParameter("filterTypeCode");
      
      if (filterType == null || filterType.trim().length() == 0)
        return AjaxResult.emptyResult();
      
      // The reference code is removed first, then the cache is refreshed so the returned list no
      // longer has it.
      OrgRefCodeProcess.deleteOrgRefCode(null, form.getIpOrg(), "FILTERREFTYPE", filterType);
      OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.REFCODE);
      
      List<String> filterTypes = new ArrayList<String>();
      filterTypes.add(filterType);
      // Access filter references of the deleted type are removed as well.
      MIAdminProcess.deleteAccessFilterReferences(null, filterTypes);
      
      ManualSourceFilterModel model = new ManualSourceFilterModelSessionImpl(sessb, form);
      JSONObject result = new JSONObject();
      result.put("availableFilterCodes", model.getAvailableFilterCodes());
      return AjaxResult.createResult(result.toString(), "application/json");
    }
    
    // ***** End access filter types set up methods *****
    
    // ***** Start Filter List methods *****
    
    else if ("loadSourceFilters".equals(requestedAction))
    {
      // The list is reloaded from storage into the form before the model reads it, and only the
      // filter list goes back.
      throwErrors(MIAdminProcess.loadSourceFilters(form));
      
      SourceConnectionModel model = SourceConnectionModelSessionImpl.newInstance(sessb, form);
      return AjaxResult.createResult(new JSONArray(model.getSourceFilters()).toString(), "application/json");
    }
    else if ("uploadSourceFilterCsv".equals(requestedAction))
    {
      JSONObject resultJson = new JSONObject();
      // An upload counts only with a non-blank file name and a size above zero; otherwise it is
      // cleared and failure is returned without a message.
      if (form.getUpload() != null && form.getUpload().getFileName() != null && 
          form.getUpload().getFileName().trim().length() > 0 && form.getUpload().getFileSize() > 0) 
      {
        String filename = form.getUpload().getFileName();
        // The extension test is case-insensitive, so "Data.XLSX" is rejected and cleared, with the
        // resource message.
        if (filename.toLowerCase().endsWith(".xls") || filename.toLowerCase().endsWith(".xlsx"))
        {
          resultJson.put("result", "failure");
          resultJson.put("message", UtilString.getResourceString(req, "error.excel.xlsformat"));
          form.setUpload(null);
        }
        else
        {
          // On success the upload stays on the form for a later saveSourceFilter or validateCsv.
          resultJson.put("result", "success");
          resultJson.put("fileName", form.getUpload().getFileName());
          resultJson.put("fileSize", form.getUpload().getFileSize());
          resultJson.put("contentType", form.getUpload().getContentType());
        }
      }
      else
      {
        resultJson.put("result", "failure");
        form.setUpload(null);
      }
      return AjaxResult.createResult(resultJson.toString(), "application/json");
    }
    else if ("testSourceFilterQuery".equals(requestedAction))
    {
      // The cast throws ClassCastException unless the JSON parses to a SQL filter model.
      SqlSourceFilterModel model = (SqlSourceFilterModel)SourceFilterModelImpl.fromJson(req.getParameter("json"));
      
      // If query parameters were passed in, put them in the form's filter parameters.
      String queryParams = req.getParameter("parameters");
      // An absent value or the literal text "null" clears the parameters; otherwise posted keys
      // are added to, or overwrite, those already on the form.
      if ((queryParams != null) && !("null".equals(queryParams)))
      {
        JSONObject paramsJson = new JSONObject(queryParams);
        for (String key : paramsJson.keySet())
        {
          form.getFilterParameters().put(key, paramsJson.get(key));
        }
      }
      else
        form.getFilterParameters().clear();
      
      // Check if parameters ?USERID?, ?EMAIL? or ?YFPERSONID? are present in the query.
      // Also create new key-value map to place the parameters in.
      boolean executeSql = true;
      
      // Tokens are looked for only when refresh on user creation is on and no parameters were
      // supplied, so a second call carrying values runs the query.
      if (model.isRefreshOnUserCreationEnabled() && form.getFilterParameters().isEmpty())
      {
        // For a query containing "?EMAIL?" twice and "?USERID?" once, the map ends as EMAIL and
        // USERID with empty values, since repeated tokens share one key.
        String regex = "\\?(USERID|EMAIL|YFPERSONID)\\?";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(model.getSqlQuery());
        
        final String emptyVal = "";
        Map<String, Object> paramMap = new HashMap<String, Object>();
        while (matcher.find())
          paramMap.put(matcher.group(1), emptyVal);
        
        // If at least one parameter reference is present in the query then prompt the user to input parameters.
        if (paramMap.size() > 0)
        {
          // When tokens are found the query is not run; the empty map is stored on the form and
          // returned so the client can ask for values.
          executeSql = false;
          form.setFilterParameters(paramMap);
        }
      }
      
      if (executeSql)
      {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        
        // testFilterQuery fills the result map with an "ERROR" message, or with "RESULTS" rows and
        // the "SQL" it ran.
        throwErrors(MIAdminProcess.testFilterQuery(form, model, resultMap));
        
        if (resultMap != null)
        {
          JSONObject jsonResult = new JSONObject();
          if (resultMap.containsKey("ERROR"))
            jsonResult.put("error", resultMap.get("ERROR"));
          else
          {
            JSONArray results = new JSONArray();
            // Each row is a list of column strings added as a JSON array.
            for (List<String> result : (List<List<String>>)resultMap.get("RESULTS"))
              results.put(result);
              
            jsonResult.put("results", results);
            jsonResult.put("sql", resultMap.get("SQL"));
          }
          return AjaxResult.createResult(jsonResult.toString(), "application/json");
        }
      }
      else
      {
        // Returned when the query was held back for parameter values.
        JSONObject jsonResult = new JSONObject();
        jsonResult.put("parameters", form.getFilterParameters());
        return AjaxResult.createResult(jsonResult.toString(), "application/json");
      }
    }
    else if ("searchSourceFilterReports".equals(requestedAction))
    {
      // The search is limited to the form's primary and current organisations.
      String searchText = req.getParameter("searchText");
      
      List<ReportHeaderBean> reports = MIReportProcess.searchForSourceFilterReports(
          null, form.getIpPrimaryOrg(), form.getIpOrg(), searchText);
      
      JSONArray results = new JSONArray();
      for (ReportHeaderBean report : reports)
      {
        JSONObject result = new JSONObject();
        result.put("reportId", report.getReportId());
        result.put("reportName", report.getReportName());
        results.put(result);
      }
      
      return AjaxResult.createResult(results.toString(), "application/json");
    }
    else if ("dismissAccessFilterHelp".equals(requestedAction))
    {
      // The help is stored as dismissed for the current user.
      throwErrors(DashboardProcess.markHelpSeen("ACCESSFILTER", DashboardHelpItem.ItemType.GENERIC.name(), sessb, "DISMISSED"));
      return AjaxResult.emptyResult();
    }
    // ***** End Filter List methods *****
    
    // ***** Start access load methods
    
    else if ("validateReport".equals(requestedAction))
    {
      // parseInt throws on a missing or non-numeric reportId.
      Integer reportId = Integer.parseInt(req.getParameter("reportId"));
      
      // The form's task is replaced by a duplicate set as a REPORT filter with the report id in
      // its text id, because the session model reads the report from the form's task.
      ReportTaskBean tempRtb = form.getRtb();
      form.setRtb(form.getRtb().duplicate());
      form.getRtb().setRunType("REPORT");
      form.getRtb().setTextId(reportId);
      
      ReportSourceFilterModel model = new ReportSourceFilterModelSessionImpl(sessb, form);
      AccessFilterValidationInfo info = MIAdminProcess.validateReportForAccessFilterLoad(
          null, sessb, form.getRvsb().getSourceId(), model);
      
      // The original task is put back, so the validation leaves the form's task as it was.
      form.setRtb(tempRtb);
      return AjaxResult.createResult(new JSONObject(info).toString(), "application/json");
    }
    else if ("validateSql".equals(requestedAction))
    {
      // parseInt throws on a missing or non-numeric sqlQuerySource.
      Integer filterCollectSourceId = Integer.parseInt(req.getParameter("sqlQuerySource"));
      String sqlQuery = req.getParameter("sqlQuery");
      // Any value other than "true", ignoring case, including a missing one, counts as false.
      boolean refreshOnUserCreationEnabled = Boolean.parseBoolean(req.getParameter("refreshOnUserCreationEnabled"));
      String tokenParametersString = req.getParameter("sqlTokenParameters");
      
      // Token values are read with getString, so each posted value must be a JSON string.
      Map<String, String> tokenParameters = new HashMap<String, String>();
      if (tokenParametersString != null)
      {
        JSONObject tokenParametersJson = new JSONObject(tokenParametersString);
        for (String key : tokenParametersJson.keySet())
          tokenParameters.put(key, tokenParametersJson.getString(key));
      }
      
      // The model is built from the posted values rather than the form's task, so unsaved SQL can
      // be validated.
      SqlSourceFilterModel model = new SqlSourceFilterModelSessionImpl(
          sessb, form, filterCollectSourceId, sqlQuery, refreshOnUserCreationEnabled);
      AccessFilterValidationInfo info = MIAdminProcess.validateSqlForAccessFilterLoad(
          null, sessb, form.getRvsb().getSourceId(), model, tokenParameters);
      
      return AjaxResult.createResult(new JSONObject(info).toString(), "application/json");
    }
    else if ("validateCsv".equals(requestedAction))
    {
      // Validates the file left on the form by uploadSourceFilterCsv.
      AccessFilterValidationInfo info = MIAdminProcess.validateCsvForAccessFilterLoad(
          null, sessb, form.getRvsb().getSourceId(), form.getUpload());
      
      return AjaxResult.createResult(new JSONObject(info).toString(), "application/json");
    }
    
    // ***** End access load methods
    
    return null;
  }
  
  /**
   * Resets tsb, day of week, minutes and start time, then configures each schedule through its
   * getter: the main and auto-update schedules every 30 minutes, the reminder monthly with unit 1,
   * all in the source's local time zone. Auto-update and reminder are both disabled, so a filter
   * with no stored schedule loads with both off.
   */
  private void applyDefaultSchedules(MIForm form)
  {
    form.setTsb(null);
    form.setDayOfWeek(null);
    form.setMinutes(0);
    form.setStartTime(null);
    
    form.getTsb().setFrequencyTypeCode("MINUTES");
    form.getTsb().setFrequencyUnit(30);
    form.getTsb().setLocalTimezoneCode(form.getRvsb().getLocalTimezoneCode()); // Client timezone
    
    form.setReminderTaskEnabled(false);
    form.setReminderTaskSchedule(null);
    form.getReminderTaskSchedule().setFrequencyTypeCode("MONTHLY");
    form.getReminderTaskSchedule().setFrequencyUnit(1);
    form.getReminderTaskSchedule().setLocalTimezoneCode(form.getRvsb().getLocalTimezoneCode()); // Client timezone
    
    form.setAutoUpdateEnabled(false);
    form.setAutoUpdateSchedule(null);
    form.getAutoUpdateSchedule().setFrequencyTypeCode("MINUTES");
    form.getAutoUpdateSchedule().setFrequencyUnit(30);
    form.getAutoUpdateSchedule().setLocalTimezoneCode(form.getRvsb().getLocalTimezoneCode()); // Client timezone
  }
  
  /**
   * Returns true unconditionally to the AjaxAction base class.
   */
  @Override
  protected boolean checkLogon ()
  {
    return true;
  }
  
  /**
   * Returns the function code "MIREPORT" to the AjaxAction base class.
   */
  @Override
  protected String checkLogonFunction ()
  {
    return "MIREPORT";
  }
  
  // ***** Apply model methods *****
  
  private void applyJdbcConnection(MIForm form, JdbcConnectionModel model) throws Exception
  {
    // Copies JDBC settings onto the form's source bean and connection meta data; called only from
    // applySourceConnection after the shared settings.
    ReportViewSourceBean rvsb = form.getRvsb();
    
    rvsb.setDatabasePath(model.getSchema());
    
    JDBCMetaData metaData = form.getConnectionMetaData();
    // Only parameters that carry a "value" key are set; the rest keep their current meta data
    // values.
    for (Map<String, Object> paramModel : model.getConnectionParameters())
    {
      String key = (String)paramModel.get("uniqueKey");
      if (paramModel.containsKey("value"))
        metaData.setParameterValue(key, paramModel.get("value"));
    }
    // apply the (now changed) context to the meta data.
    form.getConnectionMetaData().ensureParametersAreValid();
    
    // Set the isolation level parameter if one was given
    if (model.getIsolationLevel() != null)
    {
      // The isolation level is set after validation and only when one was posted.
      metaData.setParameterValue("ISOLATIONLEVEL", model.getIsolationLevel());
    }
    
    // Reset the connection settings and meta data when the database type has changed.
    boolean doSync = false;
    // The first line sets doSync when both database types are null; the second sets it unless the
    // posted type is non-null and equal to the stored one. Stored "A" with posted "A" keeps the
    // settings; posted "B", or a null posted type, clears driver and path and gives the form new
    // meta data for the type.
    doSync |= ((model.getDatabaseType() == null && rvsb.getDatabaseTypeCode() == null) ? true : false);
    doSync |= ((model.getDatabaseType() != null && model.getDatabaseType().equals(rvsb.getDatabaseTypeCode())) ? false : true);
    if (doSync)
    {
      rvsb.setDatabaseTypeCode(model.getDatabaseType());
      rvsb.setConnectionDriver(null);
      rvsb.setDatabasePath(null);
      form.setConnectionMetaData(DBType.getMetaDataClassForType(DBType.identify(rvsb.getDatabaseTypeCode())));
    }

    // Max rows are set to zero when the limit is off or the connection method is XMLAOLAP,
    // MONDRIANOLAP, MSOLAP or THIRDPARTY; otherwise a posted count is copied and a null count
    // leaves the stored value.
    if (!model.isMaxRowsLimited() || "XMLAOLAP".equals(form.getRvsb().getConnectionMethodCode()) || 
    "MONDRIANOLAP".equals(form.getRvsb().getConnectionMethodCode()) || 
    ("MSOLAP".equals(form.getRvsb().getConnectionMethodCode())) ||
    ("THIRDPARTY".equals(form.getRvsb().getConnectionMethodCode()))
      )
    {
      rvsb.setMaxRowCount(Const.ZERO);
    }
    else if (model.getMaxRowsCount() != null)
      rvsb.setMaxRowCount(model.getMaxRowsCount());
    
    // A writable source gets platform type TARGET, a non-writable one null; the log indicator
    // needs both writable and CSV default.
    if(model.isWritable())
      rvsb.setPlatformTypeCode("TARGET");
    else
      rvsb.setPlatformTypeCode(null);
    rvsb.setSourceLogIndicator(model.isWritable() && model.isCsvDefault());
    
    // Permission 1 follows the broadcast flag and permission 2 the subscription flag.
    rvsb.setPermitted(1, model.isBroadcastPermitted());
    rvsb.setPermitted(2, model.isSubscriptionPermitted());
    
    ConnectionPoolModel poolModel = model.getSecondaryConnectionPool();
    // With the secondary pool disabled, only the pooling flag is set to NO and the data-load bean
    // keeps its values.
    if (poolModel.isEnabled()) // We only save it if we use it
    {
      form.setDataLoadPooling("YES");
      
      ReportViewSourceBean dlBean = form.getDlrvsb();
      // Each pool setting is copied only when posted, so null fields keep their stored values.
      if (poolModel.getMinConnections() != null)
        dlBean.setMinConnections(poolModel.getMinConnections());
      if (poolModel.getMaxConnections() != null)
        dlBean.setMaxConnections(poolModel.getMaxConnections());
      if (poolModel.getRefreshTime() != null)
        dlBean.setConnectionRefreshTime(poolModel.getRefreshTime());
      if (poolModel.getTimeOut() != null)
        dlBean.setConnectionTimeOut(poolModel.getTimeOut());
    }
    else
    {
      form.setDataLoadPooling("NO");
    }
  }
  
  /**
   * OLAP sources keep the connection URL, data source and catalog in the URL, driver and path
   * fields.
   */
  private void applyOlapConnection(MIForm form, OlapConnectionModel model) throws Exception
  {
    ReportViewSourceBean rvsb = form.getRvsb();
    
    rvsb.setDatabaseURL(model.getConnectionURL());
    rvsb.setConnectionDriver(model.getDataSource());
    rvsb.setDatabasePath(model.getCatalog());
  }
  
  /**
   * A JNDI source keeps only its data source name, in the URL field.
   */
  private void applyJndiConnection(MIForm form, JndiConnectionModel model) throws Exception
  {
    form.getRvsb().setDatabaseURL(model.getDataSource());
  }
  
  /**
   * An SSRS source keeps its connection domain in the driver field.
   */
  private void applySsrsConnection(MIForm form, SsrsConnectionModel model) throws Exception
  {
    ReportViewSourceBean rvsb = form.getRvsb();
    rvsb.setDatabaseURL(model.getConnectionURL());
    rvsb.setConnectionDriver(model.getConnectionDomain());
  }
  
  /**
   * Unlike the JDBC case, every posted parameter, null values included, is set on the form's
   * existing meta data before validation. Parameter beans are then rebuilt from the meta data's
   * values after validation, and the URL and driver come from the meta data.
   */
  private void applyThirdPartyConnection(MIForm form, ThirdPartyConnectionModel model)
  {
    ReportViewSourceBean rvsb = form.getRvsb();
    
    rvsb.setDatabaseTypeCode(model.getDatabaseType());  
    JDBCMetaData metaData = form.getConnectionMetaData();
    
    Map<String, Object> connParms = new HashMap<String, Object>();
    for (Map<String, Object> paramModel: model.getConnectionParameters())
    {
      String key = (String) paramModel.get("uniqueKey");
      Object value = paramModel.get("value");
      connParms.put(key, value);
      metaData.setParameterValue(key, value);
    }
    metaData.ensureParametersAreValid();
    
    List<ReportViewSourceParameterBean> parmBeans = new ArrayList<ReportViewSourceParameterBean>();
    String dbUser = null;
    String dbPwd = null;
    if (metaData.getParameters() != null)
    {
      for (UserInputParameters.Parameter parm : (List<UserInputParameters.Parameter>) (List) metaData.getParameters())
      {
        Object value = metaData.getParameterValue(parm.getUniqueKey());
        ReportViewSourceParameterBean newParm = new ReportViewSourceParameterBean();
        newParm.setParameterKey(parm.getUniqueKey());
        // Null values stay null in the bean; others are stored as their string form.
        newParm.setParameterValue(value == null ? null : value.toString());
        parmBeans.add(newParm);
      }
    }
    rvsb.setParameterList(parmBeans);
    
    rvsb.setDatabaseURL(metaData.buildConnectionString());
    rvsb.setConnectionDriver(metaData.getConnectingDriver());
  }

  /**
   * Writes a posted connection model onto the form's source bean, tags and access levels, then
   * hands off to the type-specific apply method. Name and description are overwritten only when
   * non-empty, while user name, connection method and authentication type are always overwritten.
   */
  private void applySourceConnection(MIForm form, SourceConnectionModel model) throws Exception
  {
    ReportViewSourceBean rvsb = form.getRvsb();
    
    if (!UtilString.isNullOrEmpty(model.getName()))
      rvsb.setSourceName(model.getName());
    if (!UtilString.isNullOrEmpty(model.getDescription()))
      rvsb.setSourceDescription(model.getDescription());
    
    // Load tags
    form.getTags().clear();
    // Tags are rebuilt from scratch each save; a tag with no "code" key is skipped and a missing
    // description becomes empty. A repeated code keeps the last tag, since the map is keyed on
    // code.
    if ((model.getTags() != null) && !model.getTags().isEmpty())
    {
      for (Map<String, Object> tag : model.getTags())
      {
        if (!tag.containsKey("code")) // Don't allow null codes
          continue;
        
        String code = tag.get("code").toString();
        String description = null;
        if (tag.containsKey("description"))
          description = tag.get("description").toString();
        else
          description = "";
        
        RefCodeUtilBean rcub = new RefCodeUtilBean("TAG", code, description);
        form.getTags().put(code, rcub);
      }
    }
    
    rvsb.setConnectionMethodCode(model.getConnectionMethod());
    rvsb.setConnectionTypeCode(model.getAuthenticationType());
    rvsb.setUserName(model.getUserName());
    // The password is re-encrypted onto the bean only when flagged for update; a null password is
    // encrypted as empty, and otherwise the stored one stays.
    if (model.isPasswordUpdateRequired())
    {
      String password = model.getPassword();
      if (password == null)
        password = "";
      DBConnectionManager.encryptPassword(rvsb, password);
    }
    
    ConnectionPoolModel poolModel = model.getPrimaryConnectionPool();
    // Each pool value is copied only when posted.
    if (poolModel.getMinConnections() != null)
      rvsb.setMinConnections(poolModel.getMinConnections());
    if (poolModel.getMaxConnections() != null)
      rvsb.setMaxConnections(poolModel.getMaxConnections());
    if (poolModel.getRefreshTime() != null)
      rvsb.setConnectionRefreshTime(poolModel.getRefreshTime());
    if (poolModel.getTimeOut() != null)
      rvsb.setConnectionTimeOut(poolModel.getTimeOut());
    
    // Secure sources reconcile access levels: matched existing beans are updated, unmatched ones
    // are kept but marked for deletion so the save can remove them, and remaining posted entries
    // become new beans.
    if (model.isSecure())
    {
      rvsb.setAccessCode("ACCESSLEVEL");
      HashMap<Integer, Map<String, Object>> accessLevels = new HashMap<Integer, Map<String, Object>>();
      ArrayList<AccessLevelBean> existingAccess = new ArrayList<AccessLevelBean>();
      
      // Map all access levels into entity id
      for (Map<String, Object> accessLevel : model.getAccessLevelList())
        accessLevels.put(((Double)accessLevel.get("subjectId")).intValue(), accessLevel);
      
      // First process those which exist in current access list, have we removed them?
      for (AccessLevelBean bean : form.getAccessLevelList())
      {
        // Existing groups 5 and 7 with posted 7 and 9 give: 7 updated, 5 marked deleted, 9 added
        // as new below.
        if (accessLevels.containsKey(bean.getAccessGroupId()))
        {
          // Removing the match leaves only unmatched posted entries for the new-bean loop.
          Map<String, Object> map = accessLevels.remove(bean.getAccessGroupId());
          bean.setAccessGroupId(((Double)map.get("subjectId")).intValue());
          bean.setAccessLevelCode((String)map.get("accessLevel"));
          bean.setAccessSubjectCode((String)map.get("subjectType"));
        }
        else
          bean.setEBChangeStat(EntityBean.EBC_DELETE);
        
        existingAccess.add(bean);
      }
      // Lets add new ones.
      for (Map<String, Object> map : accessLevels.values())
      {
        AccessLevelBean bean = new AccessLevelBean();
        Integer groupId = ((Double)map.get("subjectId")).intValue();
        
        // New beans are tied to this source by its id and the REPORTVIEWSOURCE entity type.
        bean.setEntityId(rvsb.getSourceId());
        bean.setEntityTypeCode("REPORTVIEWSOURCE");
        bean.setAccessGroupId(groupId);
        bean.setAccessLevelCode((String)map.get("accessLevel"));
        bean.setAccessSubjectCode((String)map.get("subjectType"));

        existingAccess.add(bean);
      }
      form.setAccessLevelList(existingAccess);
    }
    else
    {
      // An unsecured source keeps its access level list untouched; only the access code changes.
      rvsb.setAccessCode("UNSECURE");
    }
   
    rvsb.setLocalTimezoneCode(model.getLocalTimeZone());
    rvsb.setInheritChildSourceFilters(model.isChildSourceFiltersInherited());

    // Apply the settings specific to the connection type
    if (model instanceof JdbcConnectionModel)
      applyJdbcConnection(form, (JdbcConnectionModel)model);
    else if (model instanceof OlapConnectionModel)
      applyOlapConnection(form, (OlapConnectionModel)model);
    else if (model instanceof JndiConnectionModel) 
      applyJndiConnection(form, (JndiConnectionModel)model);
    else if (model instanceof SsrsConnectionModel) 
      applySsrsConnection(form, (SsrsConnectionModel)model);
    else if (model instanceof ThirdPartyConnectionModel)  
      applyThirdPartyConnection(form, (ThirdPartyConnectionModel)model);
  }
  
  // ***** Test models *****

  private ReportViewSourceBean buildSourceBean(MIForm form, SourceConnectionModel model) throws Exception
  {
    // Work on a copy of the existing bean.
    ReportViewSourceBean rvsb = form.getRvsb().duplicate();
    
    // Builds a test copy of the form's source bean from a posted model, so testConnection never
    // changes the stored bean. Null name and user name become empty, and a failed password
    // encryption is logged and the copy keeps its stored password.
    rvsb.setSourceName(model.getName() == null ? "" : model.getName());
    rvsb.setSourceDescription(model.getDescription());
    rvsb.setUserName(model.getUserName() == null ? "" : model.getUserName());
    if (model.isPasswordUpdateRequired())
    {
      String password = model.getPassword();
      if (password == null)
        password = "";
      try
      {
        rvsb.setPassword(DBConnectionManager.encryptPassword(password));
      }
      catch (Exception e)
      {
        logger.error("Error: " + e, e);
      }
    }
    
    if (model instanceof JdbcConnectionModel)  
    {
      // The JDBC fill builds new meta data, which is returned through the box and stored on the
      // form for the test call.
      ObjectByReference<JDBCMetaData> metaDataBox = new ObjectByReference<JDBCMetaData>();
      fillJdbcConnection(rvsb, (JdbcConnectionModel)model, metaDataBox);
      form.setConnectionMetaData(metaDataBox.value());
    }
    else if (model instanceof OlapConnectionModel)
      fillOlapConnection(rvsb, (OlapConnectionModel)model);
    else if (model instanceof JndiConnectionModel) 
      fillJndiConnection(rvsb, (JndiConnectionModel)model);
    else if (model instanceof SsrsConnectionModel)
      fillSsrsConnection(rvsb, (SsrsConnectionModel)model);
    else if (model instanceof ThirdPartyConnectionModel)
      fillThirdPartyConnection(rvsb, (ThirdPartyConnectionModel)model);
    

    return rvsb;
  }

  
  // ***** Filter Models *****

  private ReportTaskBean buildSourceFilterTask(MIForm form, SourceFilterModel model) throws Exception
  {
    // Builds a duplicate task with the posted name, load type and refresh code for
    // runSourceFilter. The type-specific apply methods then update the form, its task parameters
    // and schedules, not the duplicate; a CSV model has no case here and only the common fields
    // are set.
    ReportTaskBean rtb = form.getRtb().duplicate();
    
    rtb.setShortDescription(model.getFilterName());
    rtb.setRunType(model.getLoadType());
    rtb.setRefreshCode(model.getRefreshType());
    
    if (model instanceof ManualSourceFilterModel)
      applyManualSourceFilter(form, (ManualSourceFilterModel)model);
    else if (model instanceof ReportSourceFilterModel)
      applyReportSourceFilter(form, (ReportSourceFilterModel)model);
    else if (model instanceof SqlSourceFilterModel)
      applySqlSourceFilter(form, (SqlSourceFilterModel)model);
    
    return rtb;
  }

  // ***** Fill models ******
  
  private void fillJdbcConnection(
      ReportViewSourceBean rvsb,
      JdbcConnectionModel model, 
      ObjectByReference<JDBCMetaData> outMetaData)
  {
    // Builds new meta data for the posted database type and a parameter bean for each parameter
    // that meta data defines, taking values from the posted list; posted keys it does not define
    // are ignored.
    rvsb.setDatabaseTypeCode(model.getDatabaseType());
    JDBCMetaData metaData = DBType.getMetaDataClassForCode(rvsb.getDatabaseTypeCode());
    
    Map<String, Object> connParms = new HashMap<String, Object>();
    for (Map<String, Object> paramModel : model.getConnectionParameters())
    {
      String key = (String)paramModel.get("uniqueKey");
      Object o = paramModel.get("value");
      connParms.put(key, o);
    }
    List<ReportViewSourceParameterBean> parmBeans = new ArrayList<ReportViewSourceParameterBean>();
    String dbUser = null;
    String dbPwd = null;
    for (UserInputParameters.Parameter p : (List<UserInputParameters.Parameter>) (List) metaData.getParameters())
    {
      Object o = connParms.get(p.getUniqueKey());
      ReportViewSourceParameterBean b = new ReportViewSourceParameterBean();
      b.setParameterKey(p.getUniqueKey());
      // Missing values stay null in the bean but are set on the meta data as empty, so the
      // connection string is built from a value for every parameter.
      b.setParameterValue(o == null ? null : o.toString());
      parmBeans.add(b);
      
      if (o == null)
        o = "";
      
      metaData.setParameterValue(b.getParameterKey(), o);
    }
    // The JDBC platform class name is set on the meta data before the connection string is built.
    metaData.setParameterValue("SOURCECLASSNAME", JDBCSourcePlatformImplementation.class.getCanonicalName());
    rvsb.setParameterList(parmBeans);
    
    // A null schema is stored as empty.
    rvsb.setDatabasePath(model.getSchema() == null ? "" : model.getSchema());
    rvsb.setDatabaseURL(metaData.buildConnectionString());
    rvsb.setConnectionDriver(metaData.getConnectingDriver());
    
    // The box is optional; with null the new meta data is only used to fill the bean.
    if (outMetaData != null)
      outMetaData.set(metaData);
  }
  
  /**
   * Same field mapping as applyOlapConnection, applied to the given bean instead of the form's.
   */
  private void fillOlapConnection(ReportViewSourceBean rvsb, OlapConnectionModel model)
  {
    rvsb.setDatabaseURL(model.getConnectionURL());
    rvsb.setConnectionDriver(model.getDataSource());
    rvsb.setDatabasePath(model.getCatalog());
  }
  
  /**
   * Same as applyJndiConnection, on the given bean.
   */
  private void fillJndiConnection(ReportViewSourceBean rvsb, JndiConnectionModel model)
  {
    rvsb.setDatabaseURL(model.getDataSource());
  }
  
  /**
   * Same as applySsrsConnection, on the given bean.
   */
  private void fillSsrsConnection(ReportViewSourceBean rvsb, SsrsConnectionModel model)
  {
    rvsb.setDatabaseURL(model.getConnectionURL());
    rvsb.setConnectionDriver(model.getConnectionDomain());
  }
  
  /**
   * Like fillJdbcConnection, but a meta data with no parameter list gives an empty parameter list;
   * no platform class or schema is set, and the meta data is not returned.
   */
  private void fillThirdPartyConnection(ReportViewSourceBean rvsb, ThirdPartyConnectionModel model)
  {
    rvsb.setDatabaseTypeCode(model.getDatabaseType());
    JDBCMetaData metaData = DBType.getMetaDataClassForCode(rvsb.getDatabaseTypeCode());
    
    Map<String, Object> connParms = new HashMap<String, Object>();
    for (Map<String, Object> paramModel: model.getConnectionParameters())
    {
      String key = (String) paramModel.get("uniqueKey");
      Object value = paramModel.get("value");
      connParms.put(key, value);
    }
    
    List<ReportViewSourceParameterBean> parmBeans = new ArrayList<ReportViewSourceParameterBean>();
    String dbUser = null;
    String dbPwd = null;
    if (metaData.getParameters() != null)
    {
      for (UserInputParameters.Parameter p : (List<UserInputParameters.Parameter>) (List) metaData.getParameters())
      {
        Object o = connParms.get(p.getUniqueKey());
        ReportViewSourceParameterBean b = new ReportViewSourceParameterBean();
        b.setParameterKey(p.getUniqueKey());
        b.setParameterValue(o == null ? null : o.toString());
        parmBeans.add(b);
        
        if (o == null)
          o = "";
        metaData.setParameterValue(b.getParameterKey(), o);
      }
    }
    rvsb.setParameterList(parmBeans);
    
    rvsb.setDatabaseURL(metaData.buildConnectionString());
    rvsb.setConnectionDriver(metaData.getConnectingDriver());
  }
  
  // ***** Other methods *****
  
  private List<ReportHeaderBean> findViewReports(Integer viewId, MIForm form)
  {
    // Returns the result map entry of the first view whose id equals viewId, or null when none
    // matches; a null viewId matches nothing.
    for (ReportViewBean view : form.getReportViewList())
    {
      if (view.getViewId().equals(viewId))
        return (List) form.getResultMap().get(view);
    }
    
    return null;
  }
  
  /**
   * Applies a posted filter to the form's task for saving: a null or zero id starts a new task,
   * otherwise the loaded task is changed in place. Unlike buildSourceFilterTask, CSV models are
   * handled here.
   */
  private void applySourceFilter(MIForm form, SourceFilterModel model)
  {
    if (model.getId() == null || Const.ZERO.equals(model.getId()))
    {
      // New. Reset
      form.setRtb(new ReportTaskBean());
    }
    
    ReportTaskBean rtb = form.getRtb();
    rtb.setShortDescription(model.getFilterName());
    rtb.setRunType(model.getLoadType());
    rtb.setRefreshCode(model.getRefreshType());
    
    if (model instanceof ManualSourceFilterModel)
      applyManualSourceFilter(form, (ManualSourceFilterModel)model);
    else if (model instanceof ReportSourceFilterModel)
      applyReportSourceFilter(form, (ReportSourceFilterModel)model);
    else if (model instanceof SqlSourceFilterModel)
      applySqlSourceFilter(form, (SqlSourceFilterModel)model);
    else if (model instanceof CsvSourceFilterModel)
      applyCsvSourceFilter(form, (CsvSourceFilterModel)model);
  }
    
  /**
   * Stores the filter code in the task parameters and applies the reminder schedule in the
   * source's time zone. The assignee is stored as subject type and recipient id joined by "|", so
   * subject type X and recipient 42 give "X|42"; it is removed when the reminder is off.
   */
  private void applyManualSourceFilter(MIForm form, ManualSourceFilterModel model)
  {
    form.getRtbParameters().put("SOURCEFILTER_MANUAL_FILTERCODE", model.getFilterCode());
    
    form.setReminderTaskEnabled(model.isReminderTaskEnabled());
    ReportBroadcastProcess.applyFrequencyScheduleModel(
        form.getReminderTaskSchedule(), model.getReminderTaskFrequencySchedule(), 
        form.getRvsb().getLocalTimezoneCode()); 
    
    if (model.isReminderTaskEnabled())
    {
      form.getRtbParameters().put("SOURCEFILTER_REMINDER_TASK_ASSIGNEE", 
          model.getReminderTaskAssignee().getSubjectType() + "|" + model.getReminderTaskAssignee().getRecipientId());
    }
    else
      form.getRtbParameters().remove("SOURCEFILTER_REMINDER_TASK_ASSIGNEE");
  }
  
  /**
   * The chosen report goes to the form's report id, and the auto-update schedule is applied to tsb
   * in the source's time zone.
   */
  private void applyReportSourceFilter(MIForm form, ReportSourceFilterModel model)
  {
    form.setReportId(model.getReportId());
    form.setAutoUpdateEnabled(model.isAutoUpdateEnabled());
    ReportBroadcastProcess.applyFrequencyScheduleModel(
        form.getTsb(), model.getAutoUpdateFrequencySchedule(), 
        form.getRvsb().getLocalTimezoneCode()); 
  }
  
  /**
   * Refresh on user creation is kept as priority code USERREFRESH, or empty when off, on the
   * form's task. The SQL and its source id are stored on the form, and the schedule is applied to
   * tsb.
   */
  private void applySqlSourceFilter(MIForm form, SqlSourceFilterModel model)
  {
    ReportTaskBean rtb = form.getRtb();
    if (model.isRefreshOnUserCreationEnabled())
      rtb.setPriorityCode("USERREFRESH");
    else
      rtb.setPriorityCode("");
    
    form.setFilterSql(model.getSqlQuery());
    form.getRtbParameters().put("SOURCEFILTER_SQL_SOURCEID", model.getSqlQuerySource().toString());
    
    form.setAutoUpdateEnabled(model.isAutoUpdateEnabled());
    ReportBroadcastProcess.applyFrequencyScheduleModel(
        form.getTsb(), model.getAutoUpdateFrequencySchedule(), 
        form.getRvsb().getLocalTimezoneCode());
  }
  
  /**
   * Same reminder handling as manual filters; a model without an uploaded file name also clears
   * the form's upload, so the save does not run the task.
   */
  private void applyCsvSourceFilter(MIForm form, CsvSourceFilterModel model)
  {
    form.setReminderTaskEnabled(model.isReminderTaskEnabled());
    ReportBroadcastProcess.applyFrequencyScheduleModel(
        form.getReminderTaskSchedule(), model.getReminderTaskFrequencySchedule(), 
        form.getRvsb().getLocalTimezoneCode()); 
    
    if (model.isReminderTaskEnabled())
    {
      form.getRtbParameters().put("SOURCEFILTER_REMINDER_TASK_ASSIGNEE", 
          model.getReminderTaskAssignee().getSubjectType() + "|" + model.getReminderTaskAssignee().getRecipientId());
    }
    else
      form.getRtbParameters().remove("SOURCEFILTER_REMINDER_TASK_ASSIGNEE");

    if (model.getUploadedFileName() == null) // No file uploaded for this filter
      form.setUpload(null);
  }
  
  /**
   * Replaces the form's manual filter list with one entry per record that has a non-blank
   * reference id: YFPERSONID, the person id, the reference type and the reference id, in that
   * order.
   */
  private void applyManualFilterRecords(MIForm form, List<SourceFilterRecordModel> models)
  {
    ArrayList<RefCodeUtilBean> updatedValues = new ArrayList<RefCodeUtilBean>();
    for (SourceFilterRecordModel model : models)
    {
      if (model.getReferenceId() == null || model.getReferenceId().trim().isEmpty())
        continue;
      
      RefCodeUtilBean rcubBean = new RefCodeUtilBean();
      rcubBean.setValue1("YFPERSONID");
      rcubBean.setValue2(model.getIpPerson().toString());
      rcubBean.setValue3(model.getReferenceType());
      rcubBean.setValue4(model.getReferenceId());
      updatedValues.add(rcubBean);
    }
    
    form.setManualFilterList(updatedValues);
  }
}
