package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.CachedFilterBean;
import com.brinorix.mi.data.CachedFilterValueBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.interfaces.ssrs.ReportServicesReportFilter;
import com.brinorix.mi.interfaces.ssrs.ReportServicesReportResult;
import com.brinorix.mi.manager.CachedFilterManager;
import com.brinorix.mi.manager.CachedFilterValueManager;
import com.brinorix.mi.manager.ReportConstraintManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.servlet.TaskScheduler;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBType;
import com.brinorix.pool.DBUtil;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess
{
   private static final Logger logger = Logger.getLogger(MIViewProcess.class);
   /**
    * Reloads the cached values of the report's latest cached filter from the SSRS result. Any
    * missing org ref code is created under the session's person search org, with the filter name
    * in upper case and the label used for both descriptions. On an exception it is only logged and
    * the commit is skipped.
    */
   public static void saveNewSSRSCachedValues(ReportServicesReportResult rsResults, Integer fixReportId, SessionBean sessionData)
   {
      DBAction action = null;
      try
      {
         action = new DBAction();
         CachedFilterValueManager manager = new CachedFilterValueManager();
         CachedFilterManager cManager = new CachedFilterManager();
         ArrayList<ReportServicesReportFilter> rsFilters = rsResults.getFilters();
         OrgCache orgCache = OrgCache.getInstance();
         CachedFilterBean newFilter = new CachedFilterBean();
         newFilter.setReportId(fixReportId);
         CachedFilterBean lastCreated = cManager.selectCachedFilter(action, newFilter);
         // Old values of the latest cached filter for this report are removed before any insert.
         // Every filter below then writes into that same cachedFilterId, so a reload replaces the
         // values instead of adding to them.
         manager.deleteCachedFilterValues(action, lastCreated.getCachedFilterId());
         for (ReportServicesReportFilter rsFilter : rsFilters)
         {
            ArrayList<CachedFilterValueBean> values = new ArrayList<>();
            // The sequence restarts for each filter, so keys A, B, C of one filter get 0, 1, 2.
            int i = 0;

            Set<String> validValueKeys = rsFilter.getValidValues() != null ? rsFilter.getValidValues().keySet() : null;
            Iterator keysItr = validValueKeys.iterator();

            while (keysItr.hasNext())
            {
               String key = (String) keysItr.next();
               if (orgCache.getOrgRefCode(sessionData.getPersonSearchIpOrg(), rsFilter.getName().toUpperCase(), key) == null)
               {
                  OrgRefCodeProcess.createOrgRefCode(action, sessionData.getPersonSearchIpOrg(), key, rsFilter.getName().toUpperCase(), (String) rsFilter.getValidValues().get(key), (String) rsFilter.getValidValues().get(key));
               }
               CachedFilterValueBean cfReplace = new CachedFilterValueBean(lastCreated.getCachedFilterId(), Integer.valueOf(1), Integer.valueOf(i++), null, key);
               values.add(cfReplace);
            }
            manager.insertCachedFilterValues(action, lastCreated.getCachedFilterId(), values);
         }

         // Refresh runs after all ref codes are created, so later getOrgRefCode lookups see them.
         // It is part of the same action and comes before the commit.
         orgCache.refreshCache(action, OrgCache.CacheType.REFCODE);

         action.commit();
      }
      catch (Exception ex)
      {
         logger.error(ex);
         ex.printStackTrace();
      }
      finally
      {
         try
         {
            if (action != null) action.disconnect();
         }
         catch(Exception ex) { logger.error(ex); }
      }
   }


   public static ActionErrors loadSSRSContent(ReportHeaderBean reportHeader, SessionBean sessionBean)
   {
      return loadSSRSContent(reportHeader, sessionBean, null, false);
   }


   /**
    * Order matters here. The view is generated first, then the cached view is evicted before the
    * header is saved, so the next read rebuilds it, and cached filters are refreshed last. Returns
    * null on success.
    */
   public static ActionErrors loadSSRSContent(ReportHeaderBean reportHeader, SessionBean sessionBean, String reportPath, boolean cacheView)
   {
      ActionErrors errors = null;

      ArrayList<ReportServicesReportFilter> rsFilters = MISSRSProcess.loadSSRSReportFilters(reportHeader, reportPath, cacheView);

      errors = generateViewForSSRSReport(null, reportHeader, sessionBean, rsFilters);
      if(errors != null)
      {
         return errors;
      }
      else
      {
         ViewCache.getInstance().removeView(reportHeader.getViewId());
         errors = ReportHeaderProcess.saveReportHeader(reportHeader, sessionBean.getPrsnBean().getIpPerson());

         if(errors != null)
         {
            return errors;
         }
         else
         {
            try
            {
               CachedFilterProcess cfp = CachedFilterProcess.createForReport(reportHeader.getReportId());
               cfp.refreshCachedFilters();
            }
            catch(ActionErrorsException ex)
            {
               // a failed cached filter refresh does not fail the load
            }
         }
      }
      // Always null at this point.
      return errors;
   }
   

   /**
    * Creates missing org ref codes only for filters that are both cached and org-ref cached. It
    * uses the caller's action and neither commits nor refreshes the ref code cache. Always returns
    * null, and exceptions are only printed.
    */
   public static ActionErrors checkSSRSFieldRefCodes(ReportHeaderBean reportHeader, SessionBean sessionData, DBAction action)
   {
      ActionErrors errors = null;
      ArrayList<ReportServicesReportFilter> rsFilters = MISSRSProcess.loadSSRSReportFilters(reportHeader, "", false);
      try
      {
      OrgCache orgCache = OrgCache.getInstance();
      for (ReportServicesReportFilter rsFilter : rsFilters)
      {
         if(rsFilter.isCachedFilter() && rsFilter.isOrgRefCachedFilter())
         {
            Set<String> validValueKeys = rsFilter.getValidValues() != null ? rsFilter.getValidValues().keySet() : null;
            Iterator keysItr = validValueKeys.iterator();

            while(keysItr.hasNext())
            {
               String key = (String)keysItr.next();
               if(orgCache.getOrgRefCode(sessionData.getPersonSearchIpOrg(), rsFilter.getName().toUpperCase(), key) == null)
               {
                  OrgRefCodeProcess.createOrgRefCode(action, sessionData.getPersonSearchIpOrg(), key, rsFilter.getName().toUpperCase(), (String)rsFilter.getValidValues().get(key), (String)rsFilter.getValidValues().get(key));
               }
            }
         }
      }
      } catch (Exception e)
      {
            e.printStackTrace();
      }
      return errors;
   }



   /**
    * Renames the field template selected on the form (fixTableId, fixFieldColumnName) to
    * columnName, with both descriptions set to the same value. Sub-report field names are updated
    * in the same transaction.
    */
   public static ActionErrors replaceViewField(String columnName, MIForm theForm)
   {
      ActionErrors errors = null;
      DBAction action = null;
      ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
      try
      {
         action = new DBAction();
         ViewElementWrapperBean tableElement = theForm.getViewElements().get(theForm.getFixTableId());
         ReportFieldTemplateBean rft = tableElement.getReportFieldTemplateNameMap().get(theForm.getFixFieldColumnName());
         rft.setColumnName(columnName);
         rft.setShortDescription(columnName);
         rft.setLongDescription(columnName);
         manager.updateReportFieldTemplate(action, rft);
         manager.updateSubReportFieldTemplateNames(action, rft);
         // Re-keys the in-memory maps under the new name. The name map is keyed by the upper-cased
         // column name, while the id map is re-put under the unchanged template id.
         tableElement.getReportFieldTemplateNameMap().remove(theForm.getFixFieldColumnName());
         tableElement.getReportFieldTemplates().remove(new Integer(rft.getFieldTemplateId()));
         tableElement.getReportFieldTemplateNameMap().put(rft.getColumnName().toUpperCase(), rft);
         tableElement.getReportFieldTemplates().put(new Integer(rft.getFieldTemplateId()), rft);
         action.commit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.create.ipclass"));
         return errors;
      }
      finally
      {
         try
         {
            action.disconnect();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      return errors;
   }

   /**
    * Copies name and descriptions from template templateId onto the form's fixed field, reopens it
    * with status OPEN, and deletes the source template. If the source is missing, only a warning
    * is logged, nothing is committed and null is returned.
    */
   public static ActionErrors replaceOLAPViewField(Integer templateId, MIForm theForm)
   {
      ActionErrors errors = null;
      DBAction action = null;
      ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
      try
      {
         action = new DBAction();
         ReportFieldTemplateBean rftFrom = manager.selectReportFieldTemplate(action, templateId);
         ReportFieldTemplateBean rftTo = manager.selectReportFieldTemplate(action, theForm.getFixFieldId());

         if(rftFrom != null)
         {
            // Clears the error entry under the old upper-cased name before the name is
            // overwritten.
            theForm.getErrorFields().remove(rftTo.getColumnName().toUpperCase());

            rftTo.setColumnName(rftFrom.getColumnName());
            rftTo.setShortDescription(rftFrom.getShortDescription());
            rftTo.setLongDescription(rftFrom.getLongDescription());
            rftTo.setStatusCode("OPEN");
            manager.updateReportFieldTemplate(action, rftTo);
            manager.deleteReportFieldTemplate(action, rftFrom);
            action.commit();
         }
         else
         {
            logger.warn("Entry is null for fieldTemplate " + templateId);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.create.ipclass"));
         return errors;
      }
      finally
      {
         try
         {
            action.disconnect();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      return errors;
   }


   /**
    * Deletes the selected field template and the constraints of both it and its parent, all in one
    * commit. A missing table element or template only logs a warning and returns null.
    */
   public static ActionErrors deleteViewField(MIForm theForm, SessionBean sessionData)
   {
      ActionErrors errors = null;
      DBAction action = null;
      ReportFieldTemplateManager manager = null;
      ReportConstraintManager cManager = new ReportConstraintManager();
      try
      {
         action = new DBAction();
         ViewElementWrapperBean tableElement = theForm.getViewElements().get(theForm.getFixTableId());

         if (null != tableElement)
         {
            ReportFieldTemplateBean rft = tableElement.getReportFieldTemplateNameMap().get(theForm.getFixFieldColumnName());
            if (null != rft)
            {
               manager = new ReportFieldTemplateManager();
               manager.deleteReportFieldTemplate(action, rft);
               // Removed by the template's own upper-cased column name, which is the key the name
               // map uses.
               tableElement.getReportFieldTemplateNameMap().remove(rft.getColumnName().toUpperCase());
               tableElement.getReportFieldTemplates().remove(new Integer(rft.getFieldTemplateId()));
               ReportFieldTemplateBean lrftb = manager.selectParentReportFieldTemplate(action, rft.getFieldTemplateId());
               // Remove any constraints related to the child reportFieldTemplate.
               cManager.deleteReportConstraints(action, rft.getViewId(), rft.getFieldTemplateId());
               // Remove any constraints related to the parent reportFieldTemplate;
               if (lrftb != null)
               {
                  cManager.deleteReportConstraints(action, lrftb.getViewId(), lrftb.getFieldTemplateId());
               }
               action.commit();
            }
            else
            {
               logger.warn("ReportFieldTemplateBean not found.");
            }
         }
         else
         {
            logger.warn("ViewElementWrapperBean not found.");
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.create.ipclass"));
         return errors;
      }
      finally
      {
         try
         {
            action.disconnect();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      return errors;
   }


   public static ActionErrors deleteOLAPViewField(MIForm theForm, SessionBean sessionData)
   {
      ActionErrors errors = null;
      DBAction action = null;
      ReportConstraintManager cManager = new ReportConstraintManager();
      try
      {
         action = new DBAction();
         ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
         ReportFieldTemplateBean rft = manager.selectReportFieldTemplate(action, theForm.getFixFieldId());
         if(rft != null)
         {
            theForm.getErrorFields().remove(rft.getColumnName().toUpperCase());
            manager.deleteReportFieldTemplate(action, rft);
            ReportFieldTemplateBean lrftb = manager.selectParentReportFieldTemplate(action, rft.getFieldTemplateId());

            // Remove any constraints related to the child reportFieldTemplate.
            cManager.deleteReportConstraints(action, rft.getViewId(), rft.getFieldTemplateId());
            // Remove any constraints related to the parent reportFieldTemplate;
            if (lrftb != null)
            {
               cManager.deleteReportConstraints(action, lrftb.getViewId(), lrftb.getFieldTemplateId());
            }
         }
         // Runs even when no template was found, in which case nothing is pending.
         action.commit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.create.ipclass"));
         return errors;
      }
      finally
      {
         try
         {
            action.disconnect();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      return errors;
   }

   public static ActionErrors loadReportFieldTemplatesForViewField(MIForm theForm)
   {
      ActionErrors errors = null;
      DBAction action = null;
      try
      {
         action = new DBAction();
         ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
         ReportFieldTemplateBean flrftb = manager.selectParentReportFieldTemplate(action, theForm.getFixFieldId());

         ArrayList<ReportHeaderBean> reportHeaders = new ArrayList<>();
         Map<Integer, ArrayList<ReportHeaderBean>> resultMap = new HashMap<>();

         // Load the reports that use the parent field, if there is one.
         if (null != flrftb)
         {
            errors = loadViewFieldReports(null, flrftb.getFieldTemplateId(), reportHeaders, theForm.getSubQueryMap(), theForm.getNameMap());
            if (errors != null)
            {
               return errors;
            }
         }

         // The result map always holds exactly one entry, keyed by the fixed field id. Its list
         // stays empty when the field has no parent.
         resultMap.put(theForm.getFixFieldId(), reportHeaders);
         theForm.setResultMap(resultMap);

         ViewElementWrapperBean tableElement = theForm.getViewElements().get(theForm.getFixTableId());
         Map<String, Object> availableFields = tableElement.getAvailableFields();
         // Replacement candidates are available columns not already used by a template, compared
         // in upper case but kept in their own case. For example, available {Amount, Region} with
         // name map {AMOUNT} gives {Region}.
         Set<String> fixFieldReplacements = new HashSet<String>();

         if (availableFields != null && availableFields.size() > 0)
         {
            for (String key : tableElement.getAvailableFields().keySet())
            {
               if (!tableElement.getReportFieldTemplateNameMap().keySet().contains(key.toUpperCase()))
               {
                  fixFieldReplacements.add(key);
               }
            }
         }
         theForm.setFixFieldReplacements(fixFieldReplacements);
      }
      catch (Exception e)
      {
         // Cleared so a failed load leaves no partial result on the form.
         theForm.setResultMap(null);
         logger.error(e);
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.create.ipclass"));
         return errors;
      }
      finally
      {
         DBAction.safeDisconnect(action, logger);
      }
      return errors;
   }

   public static ActionErrors populateDragNDropAvailableViewFields(DBAction action, ReportViewBean reportView, ViewElementWrapperBean tableElement)
   {
      // A caller-supplied action is left open. Otherwise a config connection and a connection to
      // the view's source are opened here, and both are closed in finally.
      boolean hasAction = (null != action) ? true : false;

      ResultSet rs = null;
      DBAction ssAction = null;
      try
      {
         if (null == action)
         {
            ssAction = new DBAction();
            action = new DBAction(ssAction, reportView.getSourceId(), "Load View", false);
         }
         ReportViewBean.ViewDefinition vd = reportView.parseViewName();
         String ss = vd.SchemaName;
         String vn = vd.ViewName;
         ArrayList tableInfo = new ArrayList();
         // tableInfo is filled by getTables and its size decides how many columns of the first row
         // are read. Catalog and schema need at least 2, the name needs 3 and the type needs 4.
         // Only the first matching row is used, and BMCACTIONREQUEST sources skip this step
         // entirely.
         Object[][] rsList = DBUtil.getTables(action, null, ss, vn, new String[] {"TABLE", "VIEW"}, tableInfo);

         int tableValues = tableInfo.size();
         if (rsList.length > 0 && action.getDbType() != DBType.BMCACTIONREQUEST)
         {
            if(tableValues >= 2)
            {
               tableElement.setTableCatalog((String) rsList[0][0]);
               tableElement.setTableSchema((String) rsList[0][1]);
            }
            if(tableValues >= 3)
            {
               tableElement.setTableName((String) rsList[0][2]);
            }
            if(tableValues >= 4)
            {
               tableElement.setTableType((String) rsList[0][3]);
            }
         }

         // Falls back to the schema and view name parsed from the view when metadata gave no table
         // name.
         if(tableElement.getTableName() == null)
         {
            tableElement.setTableSchema(ss);
            tableElement.setTableName(vn);
         }

         String tableCatalog = null;
         // The catalog is passed only when the source's database needs a catalog prefix in
         // selects.
         if(action.getDBInfo().requiresCatalogPrefixForSelect())
         {
            tableCatalog = vd.CatalogName;
         }
         Object[][] columnList = DBUtil.getColumnsForTable(action, tableCatalog, tableElement.getTableSchema(), tableElement.getTableName());
         // Cleared so columns from an earlier table do not remain.
         tableElement.getAvailableFields().clear();

         for(int i = 0; i < columnList.length; i++)
         {
            // Column name at index 3 is the key. The int type code at 4 and the type name at 5
            // decide the stored column type.
            tableElement.getAvailableFields().put((String) columnList[i][3], MIReportProcess.getColumnType(((Integer) columnList[i][4]).intValue(), action.getSourceId(), (String) columnList[i][5]));
         }

         // Populate Primary Keys:
         try
         {
         rs = action.getMetaData().getPrimaryKeys(null, tableElement.getTableSchema(), tableElement.getTableName());
         while (rs.next())
         {
            // In JDBC getPrimaryKeys, column 4 is COLUMN_NAME. Keys are stored upper-cased and map
            // to the original name.
            String primaryKey = rs.getString(4);
            tableElement.getPrimaryKeys().put(primaryKey.toUpperCase(), primaryKey);
         }
         }
         catch(SQLException se)
         {
            logger.warn("Unable to retrieve Primary Keys");
         }
      }
      catch (Exception ex)
      {
         logger.debug("Error getting primary keys: " + ex);
         ex.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         return errors;
      }

      finally
      {
         if (rs != null)
            action.closeResultSet(rs);
         DBAction.safeDisconnect(action, hasAction, logger);
         DBAction.safeDisconnect(ssAction, logger);
      }
      return null;
   }

   /**
    * Uses the caller's action without closing it, or else opens and closes its own. Returns null
    * when nothing is found or on any error.
    */
   public static ReportFieldTemplateBean getFieldWithUUID(DBAction action, String keyUUID)
   {
      boolean hasAction = false;
      if (action != null)
      {
         hasAction = true;
      }
      ReportFieldTemplateBean reportFieldTemplate = null;

      try
      {
         if (!hasAction)
         {
            action = new DBAction();
         }
         ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
         reportFieldTemplate = manager.selectReportFieldTemplateUsingViewIdUUID(action, keyUUID, true);

      }
      catch(Exception ex)
      {
         logger.error(ex);
         ex.printStackTrace();
      }
      finally
      {
         try
         {
            if(!hasAction)
            {
               action.disconnect();
            }
         }
         catch (Exception dbe)
         {
            logger.error(dbe);
         }
      }
      return reportFieldTemplate;
   }

   /**
    * Deletes cached filters and their values for templates of type VIEWLEVELCACHEDFILTERGROUP
    * only. It commits only when it opened the action itself, so a caller passing an action must
    * commit.
    */
   public static ActionErrors deleteCachedFiltersForView(DBAction action, Integer viewId)
   {
      boolean hasAction = false;
      if (action != null)
      {
         hasAction = true;
      }
      ActionErrors errors = null;
      try
      {
         if (!hasAction)
            action = new DBAction();

         Map<Integer, ReportFieldTemplateBean> templateMap = ViewCache.getInstance().getReportFieldTemplates(action, viewId, null, false);
         Collection<ReportFieldTemplateBean> templates = templateMap.values();
         ArrayList<Integer> cachedFilterIds = null;
         ArrayList<CachedFilterBean> cachedFilters = null;
         CachedFilterManager manager = new CachedFilterManager();
         CachedFilterValueManager cfvManager = new CachedFilterValueManager();
         for (ReportFieldTemplateBean template : templates)
         {
            if ("VIEWLEVELCACHEDFILTERGROUP".equals(template.getFieldTypeCode()))
            {
               cachedFilterIds = manager.selectCachedFilterIdsForReport(action, template.getFieldTemplateId());
               if (cachedFilterIds != null && cachedFilterIds.size() > 0)
               {
                  for (Integer cfId : cachedFilterIds)
                  {
                     manager.deleteCachedFilters(action, cfId);
                     cfvManager.deleteCachedFilterValues(action, cfId);
                  }
               }
            }
         }
         if (!hasAction)
            action.commit();
      }
      catch(Exception ex)
      {
         logger.error(ex);
         ex.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
      }
      finally
      {
         try
         {
            if (!hasAction)
               action.disconnect();
         }
         catch(Exception ex) {
            logger.error(ex);
         }
      }
      return errors;
   }

   /**
    * Same check without composite views.
    */
   public static boolean isCacheViewPopulated(int reportViewId, DBAction action) throws Exception
   {
      return isCacheViewPopulated(reportViewId, action, false);
   }

   /**
    * Returns true only when every check passes. The view must be found as a cached view, or as a
    * composite when includeComposites is set. A COMPOSITEVIEW schedule must exist for its view id,
    * and the scheduler must be enabled. The first schedule found must be neither running nor
    * queued and must have a non-zero last run time. Finally, a table named exactly like the view
    * must exist in the view's source. Exceptions propagate to the caller.
    */
   public static boolean isCacheViewPopulated(int reportViewId, DBAction action, boolean includeComposites) throws Exception
   {
      boolean hasAction = false;
      if (action != null)
      {
         hasAction = true;
      }

      DBAction dbAction4JDBC = null;
      try {
         ViewCache vc = ViewCache.getInstance();
         if (!hasAction)
            action = new DBAction();
         ReportViewBean rvb = vc.getCachedView(action, reportViewId);
         if (rvb == null) {
            if(includeComposites)
               rvb = vc.getCompositeView(action, reportViewId);
            if(rvb == null)
               return false;
         }

         TaskScheduleManager manager = new TaskScheduleManager();
         ArrayList<TaskScheduleBean> results = manager.selectTaskSchedules(action, "COMPOSITEVIEW", "VIEWID", rvb.getViewId());        

         if(results.size() > 0)
         {
            // Only the first matching schedule is considered.
            TaskScheduleBean tsb = results.get(0);
            TaskScheduler ts = TaskScheduler.getInstance();
            if(!ts.isDisabled())
            {
               // the view only counts as populated once its schedule has run and is idle
               if (ts.isTaskRunning(tsb) || ts.isTaskQueued(tsb) || tsb.getLastRunGMTDateTime() == null || tsb.getLastRunGMTDateTime().compareTo(Const.BDZERO) == 0)
               {
                  return false;
               }
            }
            else
               return false;
         }
         else
            return false;

         // A separate connection to the view's own source is opened for the table lookup. It is
         // closed in finally, while a caller's action stays open.
         dbAction4JDBC = new DBAction(action, rvb.getSourceId(), "ReportSource for ReportView" + rvb.getViewId(), false);
         Object[][] rsTable = DBUtil.getTables(dbAction4JDBC, null, null, null, null, null);

         for(int i = 0; i < rsTable.length; i++)
         {
            // Index 2 holds the table name, and the match against the view name is case-sensitive.
            if(rsTable[i][2] != null && rvb.getViewName().equals(rsTable[i][2]))
               return true;
         }
         return false;
      }
      finally
      {
          try
          {
             if(dbAction4JDBC != null)
                dbAction4JDBC.disconnect();
             if(!hasAction)
                action.disconnect();
          }
          catch(Exception ex)
          {
             logger.error(ex);
          }
      }
   }

}
