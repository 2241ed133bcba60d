/*
 * Persists an edited report held in a ReportWrapperBean to the database, then handles the side
 * effects of that save. The form-driven saveReport sets the header status from the requested
 * action. It then calls the transactional saveReport, which opens one DBAction, runs
 * saveReportData and commits. saveReportData reconciles each part of the report in the same way:
 * load the stored rows, update the ones that match, insert the new ones and delete what is left.
 * After the commit, the outer method deals with any parent report, view availability, KPI
 * scheduling, broadcast rules, cache eviction and reloading the report into the form. Failures
 * travel as ActionErrorsException and come back as ActionErrors, with null meaning success.
 */
package com.brinorix.mi.process;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.content.manager.ContentTagManager;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ChartBean;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportSummaryEntityBean;
import com.brinorix.mi.data.ReportSummaryFormatBean;
import com.brinorix.mi.data.ReportViewLevelFilterBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupDataSource;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.geopack.GeoPackCache;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.manager.ChartFieldManager;
import com.brinorix.mi.manager.ChartManager;
import com.brinorix.mi.manager.ReportAlertManager;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportFieldConverterManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportSummaryManager;
import com.brinorix.mi.models.report.ReportDefinitionModel;
import com.brinorix.mi.models.report.ReportSaveInfoModel;
import com.brinorix.mi.servlet.TaskScheduler;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.ConverterList;
import com.brinorix.mi.util.CustomFormatterList;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.FormatTables;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ReportFilterUtils;
import com.brinorix.mi.util.ReportThumbnailCache;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Holds only static routines and a logger. Every manager is created inside the method that uses
 * it, so calls share no state apart from the singleton caches they update.
 */
public class ReportSaveProcess {

  private static final Logger logger = Logger.getLogger(ReportSaveProcess.class.getName());

  /**
   * Applies the edited models to the form's wrapper and sets the header status. "activate" gives
   * OPEN, "requestApproval" gives PENDING, and any other value, including null, gives DRAFT. It
   * then persists through the four-argument overload and runs the post-save steps. It returns the
   * first ActionErrors met and skips the remaining steps. The main save has already committed by
   * then, so a later failure leaves the saved report in place.
   */
  public static ActionErrors saveReport(MIForm form, SessionBean sessionBean, String action,
      ReportDefinitionModel rdModel, ReportSaveInfoModel rsiModel, boolean detachFlag) {
    logger.debug("Entering saveReport()");

    try {                
      ReportWrapperBean rwb = form.getRwb();

      // rdModel is optional: when it is null, the definition already in the wrapper is kept and
      // only the save info is applied.
      if (rdModel != null) {
        ReportDefinitionProcess.applyReportModel(rwb, rdModel, sessionBean);
        ReportDefinitionProcess.applySectionStatuses(form, rdModel);        
      }
      
      // rsiModel is used here and again for the data source check, so callers must pass a non-null
      // model.
      ReportDefinitionProcess.applyReportSaveModel(rwb, rsiModel, sessionBean);
      if ("activate".equals(action)) {
        rwb.getReportHeader().setReportStatusCode("OPEN");
      } else if ("requestApproval".equals(action)) {
        rwb.getReportHeader().setReportStatusCode("PENDING");
      } else {
        rwb.getReportHeader().setReportStatusCode("DRAFT");
      }
      
      // clearAlerts is false, so the ADHOC early return in saveReportData does not apply and an ad
      // hoc report is really written, being renamed to OPERATIONAL on the way.
      ActionErrors saveErrors = saveReport(form, rwb, sessionBean, false);
      if (saveErrors != null) {
        return saveErrors;
      }
      
      // If we are a child report then perform various processing on our parent
      ReportHeaderBean parent = MIReportProcess.loadReportHeader(null, rwb.getReportHeader().getParentReportId());
      // A null header means there is no parent to detach from or replace, and the whole parent
      // block is skipped.
      if (parent != null) {
        // SET A .. detached from the parent
        if (detachFlag) {
          // Remove the parent/child relationship
          rwb.getReportHeader().setParentReportId(null);
          
          // Personal reports are owned by the current user
          if ("PERSONAL".equals(rwb.getReportHeader().getExternalAccessCode())) {
            // Only PERSONAL reports change owner here; other access codes keep the owner set
            // during the main save.
            rwb.getReportHeader().setIpOwner(sessionBean.getPrsnBean().getIpPerson());
          }
          
          // Save the report header with the new details
          ActionErrors headerErrors = ReportHeaderProcess.saveReportHeader(null, rwb.getReportHeader(), sessionBean.getPrsnBean().getIpPerson(), true, true);
          if (headerErrors != null) {
            return headerErrors;
          }
        } else {
          //  SET B .. replacing the parent, only perform when we are activating
          if ("OPEN".equals(rwb.getReportHeader().getReportStatusCode())) {
            // See if the parent was originally a KPI but the child isn't
            boolean cleanupKpi = false;
            // For example, a parent with role KPI replaced by a child with role OPERATIONAL sets
            // cleanupKpi, while a KPI child replacing a KPI parent does not.
            if ("KPI".equals(parent.getRoleCode()) && !"KPI".equals(rwb.getReportHeader().getRoleCode())) {
              cleanupKpi = true;
            }
            
            // Delete/Archive the original Parent report
            MIReportProcess.replaceActiveReport(null, parent.getReportId(), rwb.getReportId(), sessionBean.getPrsnBean().getIpPerson());
            
            // Delete the original report's component parts
            ActionErrors headerErrors = deleteReportRelatedData2(parent.getReportId(), sessionBean);
            if (headerErrors != null) {
              return headerErrors;
            }
            
            // Hunt down all references to this report on KPI dash boards and refresh their state
            if (cleanupKpi) {
              // Throws ActionErrorsException on failure, which the catch at the end of this method
              // turns into the returned errors.
              updateDashboardsForReport(null, rwb.getReportId(), sessionBean);
            }
            
            // These flags tell the form to refresh its cached report, favourite and dashboard
            // lists after a parent was replaced.
            form.setReloadReports(true);
            form.setReloadFavourites(true);
            form.setReloadDashboard(true);
          }
        }
      }

      
      // Process Availability as a Data Source
      ViewCache viewCache = ViewCache.getInstance();
      // A null id means no view is yet built on this report. If the report is not marked as
      // available, an existing view is left as it is.
      Integer viewId = viewCache.getViewIdForViewBasedOnReport(null, rwb.getReportId());
      if (rsiModel.isAvailableAsSource()) {
        if (viewId == null) {
          ReportFromReportProcess.createViewFromReport(null, rwb.getReportId(), sessionBean, null);
        } else {
          ReportFromReportProcess.updateViewFromReport(null, rwb.getReportId(), viewId, sessionBean);
        }
      }
      
      // Queue the task schedule of an open KPI report that has never been run
      if ("OPEN".equals(rwb.getReportHeader().getReportStatusCode())) {
        if ("KPI".equals(rwb.getReportHeader().getRoleCode())) {
          // Check additionally that this KPI has never been run
          TaskScheduleBean scheduler = rwb.getRefresh().getTsb();
          if (scheduler != null && scheduler.getLastRunGMTDateTime() == null) {
            try {
              // Queueing failures are printed and ignored, so they never fail the save.
              TaskScheduler.getInstance().addTaskToQueue(scheduler);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
      
      // Delete broadcasts/subscriptions that are no longer allowed
      ReportHeaderBean rhb = rwb.getReportHeader();
      // For example, broadcast access "NONE" deletes both broadcasts and subscriptions,
      // "SUBSCRIBEONLY" deletes only broadcasts, "BROADCASTONLY" deletes only subscriptions, and
      // any other code keeps both.
      if ("NONE".equals(rhb.getBroadcastAccessCode()) || "SUBSCRIBEONLY".equals(rhb.getBroadcastAccessCode())) {
        // Delete all the broadcasts for this report
        ActionErrors deleteErrors = ReportBroadcastProcess.deleteBroadcastsForReport(rwb, sessionBean.getPersonSearchIpOrg()); 
        if (deleteErrors != null) {
          return deleteErrors;
        }
      }
      
      if ("NONE".equals(rhb.getBroadcastAccessCode()) || "BROADCASTONLY".equals(rhb.getBroadcastAccessCode())) {
        // Delete all the subscriptions for this report
        ActionErrors deleteErrors = ReportBroadcastProcess.deleteSubscriptionsForReport(rwb, sessionBean.getPersonSearchIpOrg());
        if (deleteErrors != null) {
          return deleteErrors;
        }
      }
      
      // Check if there is a newer view in place and redirect the report
      if (rwb.getReportView() != null) {
        // A zero or null active view id means nothing newer is published. A different id moves the
        // stored report onto that view after the save has committed.
        Integer currentViewId = MIReportProcess.getActiveViewId(null, rwb.getReportView().getPublishUUID());
        if (currentViewId != null && !Const.ZERO.equals(currentViewId) && !currentViewId.equals(rwb.getReportView().getViewId())) {
          MIReportProcess.updateReportToNewView(null, rwb, currentViewId, rwb.getReportView().getViewId(), null);
        }
      }
      
      // Evicting the cached definition stops readers from picking up the version that existed
      // before this save.
      ReportDefinitionCache.getInstance().removeReportDefinition(rwb.getReportId());

      // The form's working and current wrappers are replaced with the freshly loaded report, and
      // edit mode is turned off.
      rwb = MIReportProcess.loadReport(null, rwb.getReportId(), sessionBean.getPersonSearchIpOrg());
      form.setRwb(rwb);
      form.setCurrentRwb(rwb);
      form.setInEdit(false);

      // Any action other than requestApproval closes open approval tasks; requestApproval instead
      // marks the report as awaiting approval.
      if (!"requestApproval".equals(action)) {
        // Let's close off all approval related activity stream tasks
        ActivityStreamProcess.closeApprovalTask(rwb, sessionBean);
        
        return null;
      } else {
        // Mark the report as in need of approval
        ActionErrors approvalErrors = MIReportProcess.markReportForApproval(rwb, sessionBean);
        if (approvalErrors == null) {
          return null;
        } else {
          return approvalErrors;
        }
      }
    } catch (ActionErrorsException ace) {
      // Only ActionErrorsException is turned into a result here; other runtime exceptions from the
      // post-save steps propagate to the caller.
      return ace.getErrors();
    }
  }

  /**
   * The convenience form passes no form and clearAlerts true, so an ADHOC report writes nothing,
   * although the empty transaction still commits and the thumbnail is updated.
   */
  public static ActionErrors saveReport(ReportWrapperBean rwb, SessionBean sb) {
    return saveReport(null, rwb, sb, true);
  }

  /**
   * Wraps saveReportData in one DBAction. Any non-ActionErrors exception is logged and reported as
   * the generic "error.process.save" message. It returns null on success.
   */
  public static ActionErrors saveReport(MIForm form, ReportWrapperBean rwb, SessionBean sessionBean, boolean clearAlerts) {
    DBAction cwDBA = null;
    ActionErrors actionErrors = null;

    logger.debug("Entering saveReport()");

    try {
      cwDBA = new DBAction();

      saveReportData(form, cwDBA, rwb, sessionBean, clearAlerts);

      cwDBA.commit();
      cwDBA.disconnect();
      // Clearing the reference after disconnecting keeps the finally block from disconnecting a
      // second time. On a failure before the commit, only the finally block disconnects.
      cwDBA = null;

      // Update the report thumbnail cache
      ReportThumbnailCache.instance().updateReportThumbnail(rwb, "OPEN".equals(rwb.getReportHeader().getReportStatusCode()));
      
    } catch (ActionErrorsException aee) {
      actionErrors = aee.getErrors();

    } catch (Exception e) {
      logger.error("Error: " + e, e);
      actionErrors = new ActionErrors();
      actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
      
    } finally {
      try {
        if (cwDBA != null) {
          cwDBA.disconnect();
        }
      } catch (Exception e) {
        logger.error(e, e);
      }
    }

    if (actionErrors != null) {
      return actionErrors;
    }

    logger.debug("saveReport() completed successfully");
    return null;
  }

  /**
   * Deletes a report's component rows in its own transaction. Every exception, including
   * ActionErrorsException, is caught and returned as ActionErrors, so callers check the result
   * rather than catch.
   */
  private static ActionErrors deleteReportRelatedData2(Integer parentReportId, SessionBean sb) throws ActionErrorsException{
    DBAction cwDBA = null;
    ActionErrors actionErrors = null;
    logger.debug("Entering deleteReportRelatedData()");

    try {
      cwDBA = new DBAction();
      deleteReportContents(cwDBA, parentReportId, sb);
      // The commit covers every deletion made by deleteReportContents, including those for nested
      // sub-query reports.
      cwDBA.commit();
    } catch (ActionErrorsException aee) {
      actionErrors = aee.getErrors();

    } catch (Exception e) {
      logger.error("Error: " + e, e);
      actionErrors = new ActionErrors();
      actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
      
    } finally {
      try {
        if (cwDBA != null) {
          cwDBA.disconnect();
        }
      } catch (Exception e) {
        logger.error(e, e);
      }
    }

    if (actionErrors != null) {
      return actionErrors;
    }

    logger.debug("deleteReportRelatedData() completed successfully");
    return null;
  }
  
  /**
   * Deletes every component of a report, recursing into the sub-query reports it owns, on the
   * caller's connection. The header is read first because its view id and org are needed for the
   * converter, parameter, template and tag deletions after the other rows are gone.
   */
  private static void deleteReportContents(DBAction cwDBA, Integer parentReportId, SessionBean sb) throws Exception {
    ReportFieldManager rfm;
    ReportFilterManager rfiltermgr;
    ReportAssociateManager rassocmgr;
    ReportAssociateFieldManager rafmgr;
    ReportAlertManager ramgr;
    ReportHeaderManager rhm;
    AccessLevelManager accessManager;
    ChartManager cm;
    ReportFieldConverterManager rfcm;
    ReportFieldParameterManager rfpm;
    ReportFieldTemplateManager rftm;
    ReportFormatManager rfmtm;
    ReportHeaderBean rhb;
    boolean viewRemoved = false;
      
    rfm = new ReportFieldManager();
    rfiltermgr = new ReportFilterManager();
    rassocmgr = new ReportAssociateManager();
    rafmgr = new ReportAssociateFieldManager();
    ramgr = new ReportAlertManager();
    accessManager = new AccessLevelManager();
    cm = new ChartManager();
    rfcm = new ReportFieldConverterManager();
    rfpm = new ReportFieldParameterManager();
    rftm = new ReportFieldTemplateManager();
    rfmtm = new ReportFormatManager();
    rhm = new ReportHeaderManager();
    rhb = MIReportProcess.loadReportHeader(cwDBA, parentReportId);

    //Remove fields associated with this report
    rfm.deleteReportFields(cwDBA, parentReportId);

    //Walk through the full list of filters and remove them
    rfiltermgr.deleteAllReportFilters(cwDBA, parentReportId);

    //Walk through full list of related reports and remove the affiliations and hyperlinks
    for (ReportAssociateBean rassoc : rassocmgr.selectAllReportAssociatesForReport(cwDBA, parentReportId)) {
      // Remove and archive sub query reports owned by this report
      if ("SUBQUERY".equals(rassoc.getRltshpTypeCode()) && parentReportId.equals(rassoc.getParentReportId())) {
        // Recursion goes depth first, so a chain of nested sub-queries is emptied from the
        // innermost report outwards.
        deleteReportContents(cwDBA, rassoc.getChildReportId(), sb);
        rhm.archiveReportHeader(cwDBA, rassoc.getChildReportId());
      }

      rassocmgr.deleteReportAssociate(cwDBA, rassoc.getAssociationId());
      rafmgr.deleteReportAssociateFields(cwDBA, rassoc.getAssociationId());
    }

    // Delete all Formats for this report
    rfmtm.deleteReportFormats(cwDBA, parentReportId, null, null);

    //Walk through all the report alerts and remove
    ramgr.deleteReportAlerts(cwDBA, parentReportId);

    // Clears the private-report sharing list held under the PRIVATEREPORT access type for this
    // report.
    accessManager.deleteAccessLevels(cwDBA, parentReportId, "PRIVATEREPORT");

    //Delete Charts for the Selected Report
    for (ChartBean chartBean : cm.selectChartsForReport(cwDBA, parentReportId)) {
      cm.deleteCharts(cwDBA, chartBean);
    }

    // Delete Field Converters
    ArrayList<ReportFieldConverterBean> rfcb_list = rfcm.selectReportFieldConverters(cwDBA, rhb.getViewId(), parentReportId);
    // Only rows whose report id equals this report are deleted; any other row the query returns is
    // kept.
    for (ReportFieldConverterBean rfctb : rfcb_list) {
      if (parentReportId.equals(rfctb.getReportId())) {
        rfcm.deleteReportFieldConverter(cwDBA, rfctb);
      }
    }

    // Delete Field Parameters
    ArrayList<ReportFieldParameterBean> rfpb_list = rfpm.selectReportFieldParameters(cwDBA, rhb.getViewId(), parentReportId);
    for (ReportFieldParameterBean rfpb : rfpb_list) {
      if (parentReportId.equals(rfpb.getReportId())) {
        rfpm.deleteReportFieldParameter(cwDBA, rfpb);
      }
    }

    // Delete KPI Templates
    for(ReportFieldTemplateBean rftb : rftm.selectReportFieldTemplates(cwDBA, parentReportId, rhb.getViewId()).values()) {
      rftm.deleteReportFieldTemplate(cwDBA, rftb);
      viewRemoved = true;
    }

    if (viewRemoved) {
      ViewCache.getInstance().removeView(cwDBA, rhb.getViewId());
    }
    
    // Delete all of the tags for this report
    ContentTagManager.deleteContentTags(cwDBA, rhb.getIpOrg(), "REPORT", parentReportId);

    // Clear the report from the cache
    ReportDefinitionCache.getInstance().removeReportDefinition(cwDBA, parentReportId);
  }

  /**
   * Reconciles each part of the report with the database on the caller's connection and never
   * commits. Most parts are handled as a map of stored rows keyed by id: a match is updated, a new
   * one is inserted, and whatever remains in the map is deleted. Saved beans have their change
   * state reset. Sub-query reports are saved by calling this method again for each child wrapper.
   */
  @SuppressWarnings({ "unchecked" })
  private static void saveReportData(MIForm form, DBAction cwDBA, ReportWrapperBean rwb, SessionBean sessionBean, boolean clearAlerts) throws Exception {
    
    // Only the two-argument saveReport passes clearAlerts true, so for ADHOC reports that call
    // writes nothing.
    if (clearAlerts && "ADHOC".equals(rwb.getReportHeader().getRoleCode())) {
      return;
    }
    
    ReportFieldManager rfm;
    ReportFilterManager rfiltermgr;
    ReportAssociateManager rassocmgr;
    ReportAssociateFieldManager rafmgr;
    ReportAlertManager ramgr;
    ReportHeaderManager rhm;
    AccessLevelManager accessManager;
    ChartManager cm;
    ReportFieldConverterManager rfcm;
    ReportFieldParameterManager rfpm;
    ReportFieldTemplateManager rftm;
    ReportFilterBean rfb_temp;
    Map<Integer, ArrayList<Integer>> ar = null;

    rfm = new ReportFieldManager();
    rfiltermgr = new ReportFilterManager();
    rassocmgr = new ReportAssociateManager();
    rafmgr = new ReportAssociateFieldManager();
    ramgr = new ReportAlertManager();
    rhm = new ReportHeaderManager();
    accessManager = new AccessLevelManager();
    cm = new ChartManager();

    rfcm = new ReportFieldConverterManager();
    rfpm = new ReportFieldParameterManager();

    rftm = new ReportFieldTemplateManager();

    Integer reportId = rwb.getReportId();

    // When the published view has moved on, the wrapper is replaced by the stored report loaded on
    // this connection, and the rest of the save works on that copy. The form, if any, is pointed
    // at it as well.
    if (rwb.getReportView() != null) {
      Integer currentViewId = MIReportProcess.getActiveViewId(null, rwb.getReportView().getPublishUUID());
      if (currentViewId != null && !Const.ZERO.equals(currentViewId) && !currentViewId.equals(rwb.getReportView().getViewId())) {
        rwb = MIReportProcess.loadReport(cwDBA, rwb.getReportId());
        if (form != null) {
          form.setRwb(rwb);
        }
      }
    }

    // Maps each field id to the ids of the associations that use it; removeReportField uses it to
    // fix or drop those associations.
    ar = rassocmgr.selectAssociationsByField(cwDBA, reportId);

    //Manage the alerts and report fields which are associated with a particular report
    ArrayList<ReportFieldBean> rsfl_temp = rfm.selectReportFields(cwDBA, reportId);
    HashMap<Integer, ReportFieldBean> reportToUpdate = new HashMap<Integer, ReportFieldBean>();

    for (ReportFieldBean rfb : rsfl_temp) {
      reportToUpdate.put(rfb.getFieldId(), rfb);
    }

    // Validate converters, update the format and clear the header translation when you save
    for (ReportFieldBean rsb2 : rwb.getFields().values()) {
      removeInvalidConverters(rwb, rsb2.getFieldId());
      updateFieldFormat(rwb, rsb2.getFieldId());
      clearUntranslatedHeading(sessionBean, rwb, rsb2.getFieldId());

      if (reportToUpdate.containsKey(rsb2.getFieldId())) {
        rfm.updateReportField(cwDBA, rsb2);
        rsb2.resetEBChangeStat();
      } else {
        rfm.insertReportField(cwDBA, rsb2);
        rsb2.resetEBChangeStat();
      }

      // Removing each saved id leaves only the stored fields that are no longer in the report.
      reportToUpdate.remove(rsb2.getFieldId());
    }

    // Iterates the stale map rather than rwb.getFields(), because removeReportField also removes
    // entries from the wrapper's field map.
    for (ReportFieldBean rfb : reportToUpdate.values()) {
      removeReportField(cwDBA, rwb, rfb, ar);
    }

    //Manage the alerts which are associated with the report fields (Update the already existing alerts and add the new ones)
    HashMap<Integer, ReportAlertBean> tempAlerts = ramgr.selectAlertsForReports(cwDBA, reportId, null);
    MIReportProcess.loadAlertFilters(cwDBA, reportId, tempAlerts.values());

    //For Alerts
    for (ReportFieldBean rfb : rwb.getFields().values()) {
      // Stored alerts are grouped per field. For example, stored alerts 5 and 6 on field 10, with
      // only alert 5 still on the field, update 5 and delete 6.
      HashMap<Integer, ReportAlertBean> ral = new HashMap<Integer, ReportAlertBean>();

      //Process to fill in array
      for (ReportAlertBean rab : tempAlerts.values()) {
        if (rab.getFieldId().equals(rfb.getFieldId())) {
          ral.put(rab.getAlertId(), rab);
        }
      }

      for (ReportAlertBean ral_temp : rfb.getAlerts()) {
        if (ral.containsKey(ral_temp.getAlertId())) {
          saveReportAlert(cwDBA, rwb, ral.get(ral_temp.getAlertId()), ral_temp);
        }
        //perform and insert
        else {
          // A new alert is inserted before its logic filters, which are then inserted one by one.
          ramgr.insertReportAlert(cwDBA, ral_temp);
          ral_temp.resetEBChangeStat();
          
          for (ReportFilterBean rfb2 : ral_temp.getLogicFilters()) {
            rfiltermgr.insertReportFilter(cwDBA, rfb2);
            rfb2.resetEBChangeStat();
          }
        }

        //Remove from map which is left with the alerts which need to be deleted
        ral.remove(ral_temp.getAlertId());
      }

      // Each deleted alert also has its filters removed using the report id and alert id.
      for (ReportAlertBean rab2 : ral.values()) {
        ramgr.deleteReportAlert(cwDBA, rab2.getAlertId());
        rfiltermgr.deleteAlerts(cwDBA, reportId, rab2.getAlertId());
      }
    }

    //For Advanced Filters
    Map<Integer, ReportFilterBean> reportToUpdateFilter = rfiltermgr.selectGroupFilterMap(cwDBA, reportId, null);

    for (ReportFilterBean rfb2 : rwb.getGroupFilters().values()) {
      if (reportToUpdateFilter.containsKey(rfb2.getFilterId())) {
        rfiltermgr.updateReportFilter(cwDBA, rfb2);
        rfb2.resetEBChangeStat();
      } else {
        rfiltermgr.insertReportFilter(cwDBA, rfb2);
        rfb2.resetEBChangeStat();
      }

      reportToUpdateFilter.remove(rfb2.getFilterId());
    }

    for (ReportFilterBean rfb2 : reportToUpdateFilter.values()) {
      rfiltermgr.deleteReportFilter(cwDBA, rfb2);
    }

    // Create and Update Filters
    Map<Integer, ArrayList<Integer>> filterAssociationMap = rassocmgr.selectAssociationsByFilter(cwDBA, reportId);
    Map<Integer, ReportFilterBean> existingFilters = rfiltermgr.selectFilterMap(cwDBA, reportId);
    Map<Integer, List<ReportFilterBean>> removedViewLevelFilters = new HashMap<Integer, List<ReportFilterBean>>();
    ReportFieldTemplateBean rftb;

    // Transient filters are neither saved nor taken out of the stored map. View-level filters are
    // skipped here and handled through their groups below.
    for (ReportFilterBean newFilterBean : ((Map<Integer, ReportFilterBean>) rwb.getFilters()).values()) {
      if (!newFilterBean.isTransientBean()) {
        if (ReportViewLevelFilterBean.isViewLevelFilter(newFilterBean)) {
          continue;
        }

        String operator = newFilterBean.getColumnOperator();

        // If we are a column compare operator then check to make sure the datatypes are the same, otherwise blank the field and continue
        // Or if we are a link filter ensure that the linked filter remains of the same datatype
        if ("EQUALCOLUMN".equals(operator) ||
            "NOTEQUALCOLUMN".equals(operator) ||
            "LESSCOLUMN".equals(operator) ||
            "GREATERCOLUMN".equals(operator) ||
            "LESSEQUALCOLUMN".equals(operator) ||
            "GREATEREQUALCOLUMN".equals(operator) ||
            "LINKFILTER".equals(operator)) {
          String filterDataType = newFilterBean.getConvertedDataType();

          // An empty converted type on the filter falls back to the converted type of the filter's
          // template.
          if (UtilString.isNullOrEmpty(filterDataType)) {
            filterDataType = rwb.getTemplateForFilter(newFilterBean.getFilterId()).getConvertedDataType();
          }

          // Take aggregate functions into account
          if ("COUNT".equals(newFilterBean.getGroupDescription()) || "COUNTDISTINCT".equals(newFilterBean.getGroupDescription())) {
            filterDataType = "NUMERIC";
          }

          // LINKFILTER compares against the type of the linked filter's template, with the same
          // COUNT rule. The other operators compare against the template named by the compare
          // template id.
          if ("LINKFILTER".equals(operator)) {
            // Compare against the linked filter datatype
            ReportFilterBean compareFilter = rwb.getFilterBean(newFilterBean.getCompareFieldId());

            // When no linked filter is found, the compare ids are kept unchanged.
            if (compareFilter != null) {
              String compareFilterDataType = rwb.getTemplateForFilter(compareFilter.getFilterId()).getConvertedDataType();

              // Take aggregate functions into account
              if ("COUNT".equals(compareFilter.getGroupDescription()) || "COUNTDISTINCT".equals(compareFilter.getGroupDescription())) {
                compareFilterDataType = "NUMERIC";
              }

              // Both the compare field id and the compare template id are cleared, so the filter
              // no longer compares against any column.
              if (!filterDataType.equals(compareFilterDataType)) {
                // Mismatch, do not allow this column filter
                newFilterBean.setCompareFieldId(null);
                newFilterBean.setCompareTemplateId(null);
              }
            }
          } else {
            // Compare against the specified template
            ReportFieldTemplateBean compareTemplate = rwb.getReportFieldTemplates().get(newFilterBean.getCompareTemplateId());

            // When no compare template is found, the compare ids are kept unchanged.
            if (compareTemplate != null) {
              if (!filterDataType.equals(compareTemplate.getConvertedDataType())) {
                // Mismatch, do not allow this column filter
                newFilterBean.setCompareFieldId(null);
                newFilterBean.setCompareTemplateId(null);
              }
            }
          }
        }

        if (existingFilters.containsKey(newFilterBean.getFilterId())) {
          rfiltermgr.updateReportFilter(cwDBA, newFilterBean);
          newFilterBean.resetEBChangeStat();
        } else {
          rfiltermgr.insertReportFilter(cwDBA, newFilterBean);
          newFilterBean.resetEBChangeStat();
        }

        // Taking saved ids out leaves only the stored filters that are no longer in the report.
        existingFilters.remove(newFilterBean.getFilterId());
      }
    }

    // Remove the filters which are no longer part of the report
    for (ReportFilterBean rfb : existingFilters.values()) {
      // Stored transient filters are never deleted by this pass.
      if (rfb.isTransientBean()) {
        continue;
      }

      // For third-party reports, a stored filter whose template is a FILTER-group PARAMETER
      // template is kept even when the report no longer lists it.
      if (rwb.isThirdParty()) {
        rftb = rwb.getReportFieldTemplates().get(rfb.getFieldTemplateId());

        if (rftb != null && "FILTER".equals(rftb.getGroupCode()) && "PARAMETER".equals(rftb.getRefRltshpTypeCode())) {
          continue;
        }
      }

      // View-level filters are collected under their cached group id rather than deleted. The
      // group loop below looks this key up with the group filter bean's field template id.
      if (ReportViewLevelFilterBean.isViewLevelFilter(rfb)) {
        // Collect the view level filters by their group for later processing
        if (!removedViewLevelFilters.containsKey(rfb.getViewLevelCachedFilterGroupId())) {
          removedViewLevelFilters.put(rfb.getViewLevelCachedFilterGroupId(), new ArrayList<ReportFilterBean>());
        }

        removedViewLevelFilters.get(rfb.getViewLevelCachedFilterGroupId()).add(rfb);
        continue;
      }

      removeReportFilter(cwDBA, rwb, rfb, filterAssociationMap);
    }

    // View Level Filters
    ReportViewLevelFilterGroupDataSource viewLevelFilterGroupSource = new ReportViewLevelFilterGroupDataSource();
    // The stored view-level groups, keyed by filter id; whatever remains after the loop is
    // deleted.
    Map<Integer, ReportViewLevelFilterGroupBean> viewLevelFilterGroups = viewLevelFilterGroupSource.getGroups(cwDBA, reportId);

    for (ReportViewLevelFilterGroupBean rvlfgb : rwb.getViewLevelFilterGroups().values()) {
      // Reads the group's underlying filters from the database, which are used either to restore
      // formatting or as the source for copies.
      Map<Integer, ReportFilterBean> updatedViewLevelFilters = rfiltermgr.selectViewLevelFilters(cwDBA, rvlfgb);

      // For an existing group, the container filter is updated and the collected filters of the
      // group are updated back, not deleted, with brackets taken from the stored copy with the
      // same field template id.
      if (viewLevelFilterGroups.containsKey(rvlfgb.getFilterId())) {
        // View level filter group bean (the filter container)
        rfiltermgr.updateReportFilter(cwDBA, rvlfgb.getFilterBean());
        rvlfgb.getFilterBean().resetEBChangeStat();

        // Retain the formatting for view level filters
        Map<Integer, ReportFilterBean> existingViewLevelFilters = new HashMap<Integer, ReportFilterBean>();

        for (Map.Entry<Integer, ReportFilterBean> entry : updatedViewLevelFilters.entrySet()) {
          ReportFilterBean rfb = entry.getValue();
          existingViewLevelFilters.put(rfb.getFieldTemplateId(), rfb);
        }

        List<ReportFilterBean> collectedViewLevelFilters = removedViewLevelFilters.get(rvlfgb.getFilterBean().getFieldTemplateId());

        for (ReportFilterBean vlrfb : collectedViewLevelFilters != null ? collectedViewLevelFilters : new ArrayList<ReportFilterBean>()) {
          rfb_temp = existingViewLevelFilters.get(vlrfb.getFieldTemplateId());
          // Retain the bracket formatting
          vlrfb.setBracketsBefore(rfb_temp.getBracketsBefore());
          vlrfb.setBracketsAfter(rfb_temp.getBracketsAfter());
          rfiltermgr.updateReportFilter(cwDBA, vlrfb);
          vlrfb.resetEBChangeStat();
        }
      } else {
        rfiltermgr.insertReportFilter(cwDBA, rvlfgb.getFilterBean());
        rvlfgb.getFilterBean().resetEBChangeStat();

        // Make an instance of each of the underlying filters with a new filter id
        for (Map.Entry<Integer, ReportFilterBean> entry : updatedViewLevelFilters.entrySet()) {
          rfb_temp = entry.getValue().duplicate();
          rfb_temp.setFilterId(SeqManager.getNextObjectiveId(cwDBA));
          rfb_temp.setFilterUUID(UUID.randomUUID().toString());
          rfb_temp.setReportId(reportId);
          rfiltermgr.insertReportFilter(cwDBA, rfb_temp);
          rfb_temp.resetEBChangeStat();
        }
      }

      viewLevelFilterGroups.remove(rvlfgb.getFilterId());
    }

    // Check if there are any remaining view level filters that need removing
    for (ReportViewLevelFilterGroupBean rvlfgb : viewLevelFilterGroups.values()) {
      removeReportFilter(cwDBA, rwb, rvlfgb.getFilterBean(), filterAssociationMap);

      // Remove all the underlying view level filters of this group
      List<ReportFilterBean> temp = removedViewLevelFilters.get(rvlfgb.getFilterBean().getFieldTemplateId());

      if (temp != null) {
        for (ReportFilterBean rfb : temp) {
          removeReportFilter(cwDBA, rwb, rfb, filterAssociationMap);
        }
      }
    }

    // Parameter filters
    Map<Integer, ReportFilterBean> existingParameters = rfiltermgr.selectParamFilterMap(cwDBA, reportId);

    for (ReportFilterBean newParameterBean : rwb.getParamFilters().values()) {
      if (existingParameters.containsKey(newParameterBean.getFilterId())) {
        rfiltermgr.updateReportFilter(cwDBA, newParameterBean);
        newParameterBean.resetEBChangeStat();
      } else {
        rfiltermgr.insertReportFilter(cwDBA, newParameterBean);
        newParameterBean.resetEBChangeStat();
      }

      existingParameters.remove(newParameterBean.getFilterId());
    }

    for (ReportFilterBean rfb : existingParameters.values()) {
      removeReportFilter(cwDBA, rwb, rfb, filterAssociationMap);
    }

    // Reload all of the filters
    MIReportProcess.loadFilters(cwDBA, rwb.getReportDefinition());

    // Reload all of the view level filters as well
    rwb.setViewLevelFilterGroups(viewLevelFilterGroupSource.getGroups(cwDBA, reportId));
    MIReportProcess.loadViewLevelFilterGroupFormats(cwDBA, rwb.getReportDefinition());

    //Remove the co-display, tabbed and drill associations that are not to be stored
    List<ReportAssociateBean> hiddenAssociateBeans = new ArrayList<ReportAssociateBean>();

    for (ReportAssociateBean rabTemp : rwb.getRabList()) {
      if ("SUBQUERY".equals(rabTemp.getRltshpTypeCode())) {
        continue;
      }

      if ("CODISPLAY".equals(rabTemp.getRltshpTypeCode()) ||
          "CODISPLAYFILTER".equals(rabTemp.getRltshpTypeCode()) ||
          "TABBED".equals(rabTemp.getRltshpTypeCode()) ||
          "TABBEDFILTER".equals(rabTemp.getRltshpTypeCode())) {

        if (rwb.getReportHeader().getRelatedReportsFlag() != null && rwb.getReportHeader().getRelatedReportsFlag()) {
          continue;
        }

        hiddenAssociateBeans.add(rabTemp);
        continue;
      }

      if ("DRILL".equals(rabTemp.getRltshpTypeCode()) ||
          "CONDITIONALDRILL".equals(rabTemp.getRltshpTypeCode()) ||
          "DIRECT".equals(rabTemp.getRltshpTypeCode()) ||
          "CONDITIONALDIRECT".equals(rabTemp.getRltshpTypeCode())) {

        if ("DRILLTHROUGH".equals(rwb.getReportHeader().getDrillCode())) {
          continue;
        }

        hiddenAssociateBeans.add(rabTemp);
        continue;
      }
    }

    // Hidden associations are removed from the list before reconciling, so their stored rows are
    // deleted by the leftover pass below.
    rwb.getRabList().removeAll(hiddenAssociateBeans);

    List<ReportAssociateBean> existingAssociates = rassocmgr.selectReportAssociates(cwDBA, reportId);

    Map<Integer, ? extends List<ReportAssociateFieldBean>> existingFields = rafmgr.selectReportAssociateFields(cwDBA, reportId);
    Map<Integer, ReportAssociateBean> existingRawb = new HashMap<Integer, ReportAssociateBean>();

    for (ReportAssociateBean rawb_temp : existingAssociates) {
      existingRawb.put(rawb_temp.getAssociationId(), rawb_temp);
      // Each stored association gets its stored fields attached, so saveReportAssociate can diff
      // the fields against the edited ones.
      rawb_temp.setReportAssociateFields(existingFields.get(rawb_temp.getAssociationId()));
    }

    for (ReportAssociateBean rab : rwb.getRabList()) {
      if (existingRawb.containsKey(rab.getAssociationId())) {
        // update
        saveReportAssociate(cwDBA, existingRawb.get(rab.getAssociationId()), rab);
      } else {
        //insert
        rassocmgr.insertReportAssociate(cwDBA, rab);
        rab.resetEBChangeStat();
        for (ReportAssociateFieldBean rafb2 : rab.getReportAssociateFields()) {
          rafmgr.insertReportAssociateField(cwDBA, rafb2);
          rafb2.resetEBChangeStat();
        }
      }

      existingRawb.remove(rab.getAssociationId());
    }

    // Each leftover association has its row and its field rows deleted.
    for (ReportAssociateBean rafb2 : existingRawb.values()) {
      rassocmgr.deleteReportAssociate(cwDBA, rafb2.getAssociationId());
      rafmgr.deleteReportAssociateFields(cwDBA, rafb2.getAssociationId());
    }

    // Save the report formats
    saveReportFormats(cwDBA, rwb);
    
    // Validate the alerts for pivot reports
    if ("PIVOT".equals(rwb.getReportHeader().getDataOutputCode())) {
      for (ReportAlertBean item : rwb.getAllAlerts()) {
        ReportFieldBean field = rwb.getFields().get(item.getFieldId());
        
        if ("ALERT".equals(item.getAlertType()) && !"MEASURE".equals(field.getOutputLocationCode()) && !"ROWMEASURE".equals(field.getOutputLocationCode())) {
          item.setEBChangeStat(EntityBean.EBC_DELETE);
        }
      }
    }
    
    //Save alerts
    MIReportProcess.saveAlerts(cwDBA, rwb, rwb.getAllAlerts());

    //Remove the sub query reports which are no longer used
    Set<Integer> childReportIdsForDeletion = new HashSet<Integer>();

    for (ReportAssociateBean master : existingAssociates) {
      boolean isPresent = false;

      if ("SUBQUERY".equals(master.getRltshpTypeCode())) {
        for (ReportAssociateBean child : rwb.getSubQueryList()) {
          if (child.getChildReportId().equals(master.getChildReportId())) {
            isPresent = true;
          }
        }

        if (!isPresent) {
          childReportIdsForDeletion.add(master.getChildReportId());
        }
      }

    }

    rhm.deleteReportHeaders(cwDBA, childReportIdsForDeletion);

    // Each child is saved recursively on the shared connection through saveSubQueryReport.
    for (ReportAssociateBean subQuery : rwb.getSubQueryList()) {
      saveSubQueryReport(cwDBA, rwb, subQuery, sessionBean);
    }

    // Sub query filters
    Map<Integer, ReportFilterBean> reportToUpdateFilters = rfiltermgr.selectSubQueryFilters(cwDBA, reportId);

    for (ReportFilterBean rfb : rwb.getSubFilters().values()) {
      if (reportToUpdateFilters.containsKey(rfb.getFilterId())) {
        rfiltermgr.updateReportFilter(cwDBA, rfb);
        rfb.resetEBChangeStat();
      } else {
        rfiltermgr.insertReportFilter(cwDBA, rfb);
        rfb.resetEBChangeStat();
      }

      reportToUpdateFilters.remove(rfb.getFilterId());
    }

    for (ReportFilterBean rfb : reportToUpdateFilters.values()) {
      removeReportFilter(cwDBA, rwb, rfb, null);
    }

    // Save the report summary
    saveReportSummary(cwDBA, rwb);

    // Do not perform advanced functionality for pulling details from a sub query report
    if (!"SUBQUERY".equals(rwb.getReportHeader().getRoleCode())) {
      // Perform calculation on all filters grouping / sorting and layout
      ReportFilterUtils.applyFilterSortingAndGrouping(rwb);

      // Store the updated filters, including the parameters
      ArrayList<ReportFilterBean> pendingFilters = rwb.getAllFilters();
      pendingFilters.addAll(rwb.getParamFilters().values());

      // Every filter and parameter is written again so the ordering and grouping computed above
      // are stored.
      for (ReportFilterBean filterBean : pendingFilters) {
        rfiltermgr.updateReportFilter(cwDBA, filterBean);
        filterBean.resetEBChangeStat();
      }
    }

    //Save task schedule
    ReportHeaderBean rhb = rwb.getReportHeader();

    // Only MI and KPI reports keep a schedule type; every other role is forced to MANUAL before
    // the schedule is saved.
    if (!"MI".equals(rhb.getRoleCode()) && !"KPI".equals(rhb.getRoleCode())) {
      rhb.setScheduleTypeCode("MANUAL");
    }

    // Throwing here aborts the whole save before the caller commits.
    ActionErrors errors = MIReportProcess.saveTaskSchedule(cwDBA, rwb);

    if (errors != null) {
      throw new ActionErrorsException(errors);
    }

    //Save essential header
    // This is an important step, we don't want the user to override the role code of sub reports
    if (!"SUBQUERY".equals(rhb.getRoleCode())) {
      // Before we plough into this, lets store off the status of the report before we commit the changes
      ReportHeaderBean previousReport = rhm.selectReportHeader(cwDBA, reportId);
      // previousReport is the stored header, so activate is true only on a change into OPEN. For
      // example, stored DRAFT, now OPEN and no publish date gives activate and publish both true.
      boolean activate = "OPEN".equals(rhb.getReportStatusCode()) && !"OPEN".equals(previousReport.getReportStatusCode());
      boolean publish = activate && rhb.getPublishDate() == null;

      // Open KPI reports are always published
      if ("OPEN".equals(rhb.getReportStatusCode()) && "KPI".equals(rhb.getRoleCode())) {
        publish = true;
      }

      if (publish) {
        rhb.setPublishDate(i4DateTime.getCurrentDate("GMT"));
      }

      // Based upon the latest report header, apply the owner
      if ("PERSONAL".equals(rhb.getExternalAccessCode())) {
        if (rhb.getIpOwner() == null || Const.ZERO.equals(rhb.getIpOwner())) {
          rhb.setIpOwner(sessionBean.getPrsnBean().getIpPerson());
        }
      } else if ("CORPORATE".equals(rhb.getExternalAccessCode())) {
        rhb.setIpOwner(sessionBean.getPersonSearchIpOrg());
      }

      //Save Access for private report access list
      accessManager.deleteAccessLevels(cwDBA, reportId, "PRIVATEREPORT");

      if ("PERSONAL".equals(rhb.getExternalAccessCode())) {
        boolean privateReportShare = Boolean.parseBoolean(OrgCache.getInstance().getOrgParm(sessionBean.getPersonSearchIpOrg(), "PRIVATEREPORTSHARE"));

        if (privateReportShare) {
          List<AccessLevelBean> accessList = rwb.getPrivateReportAccessList();

          if (accessList != null) {
            for (AccessLevelBean al : accessList) {
              accessManager.insertAccessLevel(cwDBA, al);
            }
          }
        }
      }

      // Saving turns an ad hoc report into an OPERATIONAL one. Its default name is replaced with a
      // new-report or draft-report resource string, depending on the status.
      if ("ADHOC".equals(rhb.getRoleCode())) {
        rhb.setRoleCode("OPERATIONAL");

        if (rhb.getReportName().equals("Ad Hoc Report")) {
          if ("OPEN".equals(rhb.getReportStatusCode())) {
            rhb.setReportName(UtilString.getResourceString("mi.text.new.report"));

          } else if ("DRAFT".equals(rhb.getReportStatusCode())) {
            rhb.setReportName(UtilString.getResourceString("mi.text.draftreport"));
          }
        }
      }

      // Publish takes precedence, so a save raises at most one event: RPTPUBLISH, or RPTACTIVATE
      // when it only activates.
      if (publish) {
        List<KeyValuePair> eventData = new ArrayList<KeyValuePair>();
        eventData.add(new KeyValuePair("reportId", rhb.getReportId()));
        eventData.add(new KeyValuePair("reportName", rhb.getReportName()));

        EventManager.createEvent(null, "REPORT", "RPTPUBLISH", eventData, sessionBean.getPrsnBean().getIpPerson(), rhb.getReportId(), sessionBean.getOrgBean().getIpOrg(), sessionBean.getRemoteHost(), rhb.getReportId());

      } else if (activate) {
        List<KeyValuePair> eventData = new ArrayList<KeyValuePair>();
        eventData.add(new KeyValuePair("reportId", rhb.getReportId()));
        eventData.add(new KeyValuePair("reportName", rhb.getReportName()));

        EventManager.createEvent(null, "REPORT", "RPTACTIVATE", eventData, sessionBean.getPrsnBean().getIpPerson(), rhb.getReportId(), sessionBean.getOrgBean().getIpOrg(), sessionBean.getRemoteHost(), rhb.getReportId());
      }
    }

    //Save charts
    List<ChartBean> existingCharts = cm.selectChartsForReport(cwDBA, reportId);
    Map<Integer, ChartBean> existingChartsMap = new HashMap<Integer, ChartBean>();

    for (ChartBean cb : existingCharts) {
      existingChartsMap.put(cb.getChartId(), cb);
    }

    for (ChartObject chartObject : rwb.getReportDefinition().getChartObjects().values()) {
      if (existingChartsMap.containsKey(chartObject.getChart().getChartId())) {
        cm.updateChart(cwDBA, chartObject.getChart());
        chartObject.getChart().resetEBChangeStat();
      } 

      existingChartsMap.remove(chartObject.getChart().getChartId());
    }

    for (ChartBean cb : existingChartsMap.values()) {
      cm.deleteCharts(cwDBA, cb);
    }

    //Save report field converters and field parameters
    List<ReportFieldConverterBean> existingFieldConvertersList = rfcm.selectReportFieldConverters(cwDBA, rhb.getViewId(), reportId);

    Map<String, ReportFieldConverterBean> existingFieldConvertersMap = new HashMap<String, ReportFieldConverterBean>();
    String key = null;

    for (ReportFieldConverterBean cb : existingFieldConvertersList) {
      if (!"REPORTFIELD".equals(cb.getEntityTypeCode())) {
        continue;
      }

      // Converters are matched by content, not id. For example, entity 12, type CONVERTER,
      // sequence 1 and class C give the key "12|CONVERTER|1|C". Only REPORTFIELD converters take
      // part.
      key = cb.getEntityId() + "|" + cb.getConverterTypeCode() + "|" + cb.getSequenceNumber() + "|" + cb.getClassName();
      existingFieldConvertersMap.put(key, cb);
    }

    Set<String> duplicateKeysFound = new HashSet<String>();
    Set<String> allInsertedFieldConvertKeys = new HashSet<String>();

    // The first converter with a key is updated or inserted. A second one with the same key is
    // deleted and reinserted, and the key is marked as duplicate. Any further ones with that key
    // are skipped.
    for (ReportFieldConverterBean convert : rwb.getConverters()) {
      if (!"REPORTFIELD".equals(convert.getEntityTypeCode())) {
        continue;
      }

      key = convert.getEntityId() + "|" + convert.getConverterTypeCode() + "|" + convert.getSequenceNumber() + "|" + convert.getClassName();

      if (duplicateKeysFound.contains(key)) {
        continue;
      }

      if (allInsertedFieldConvertKeys.contains(key)) {
        // Delete and Insert
        rfcm.deleteReportFieldConverter(cwDBA, convert);
        rfcm.insertReportFieldConverter(cwDBA, convert);
        duplicateKeysFound.add(key);
        continue;

      } else {
        // Update or Insert
        if (existingFieldConvertersMap.containsKey(key)) {
          rfcm.updateReportFieldConverter(cwDBA, convert);
        } else {
          rfcm.insertReportFieldConverter(cwDBA, convert);
        }
      }

      allInsertedFieldConvertKeys.add(key);
      convert.resetEBChangeStat();
      existingFieldConvertersMap.remove(key);
    }

    Set<String> processedKeys = new HashSet<String>();

    // Stored converters whose key no longer appears in the wrapper are deleted.
    for (String fieldConverterKey : existingFieldConvertersMap.keySet()) {
      if (processedKeys.contains(fieldConverterKey)) {
        continue;
      }

      rfcm.deleteReportFieldConverter(cwDBA, existingFieldConvertersMap.get(fieldConverterKey));
      processedKeys.add(fieldConverterKey);
    }

    // Report Field Parameters
    key = null;

    List<ReportFieldParameterBean> existingFieldParametersList = rfpm.selectReportFieldParameters(cwDBA, rhb.getViewId(), reportId);
    Map<String, ReportFieldParameterBean> existingFieldParametersMap = new HashMap<String, ReportFieldParameterBean>();

    for (ReportFieldParameterBean rfpb : existingFieldParametersList) {
      if (!"REPORTFIELD".equals(rfpb.getEntityTypeCode())) {
        continue;
      }

      // Parameters are matched by entity id, class name and parameter key. For example, entity 12,
      // class C and key "scale" give "12|C|scale".
      key = rfpb.getEntityId() + "|" + rfpb.getClassName() + "|" + rfpb.getParameterKey();
      existingFieldParametersMap.put(key, rfpb);
    }

    // The duplicate set is reused from the converter pass, so it is cleared before the parameter
    // pass.
    duplicateKeysFound.clear();

    Set<String> allInsertedFieldParamaterKeys = new HashSet<String>();

    // Parameters follow the same first-update, second-reinsert, later-skip rule as converters.
    for (ReportFieldParameterBean parameter : rwb.getReportFieldParameters()) {
      if (!"REPORTFIELD".equals(parameter.getEntityTypeCode())) {
        continue;
      }

      key = parameter.getEntityId() + "|" + parameter.getClassName() + "|" + parameter.getParameterKey();

      if (duplicateKeysFound.contains(key)) {
        continue;
      }

      if (allInsertedFieldParamaterKeys.contains(key)) {
        // Delete and Insert
        rfpm.deleteReportFieldParameter(cwDBA, parameter);
        rfpm.insertReportFieldParameter(cwDBA, parameter);
        duplicateKeysFound.add(key);
        continue;

      } else {
        // Update or Insert
        if (existingFieldParametersMap.containsKey(key)) {
          rfpm.updateReportFieldParameter(cwDBA, parameter);
        } else {
          rfpm.insertReportFieldParameter(cwDBA, parameter);
        }
      }

      allInsertedFieldParamaterKeys.add(key);
      parameter.resetEBChangeStat();
      existingFieldParametersMap.remove(key);
    }

    processedKeys.clear();

    // Stored parameters whose key no longer appears in the wrapper are deleted.
    for (String fieldParamKey : existingFieldParametersMap.keySet()) {
      if (processedKeys.contains(fieldParamKey)) {
        continue;
      }

      rfpm.deleteReportFieldParameter(cwDBA, existingFieldParametersMap.get(fieldParamKey));
      processedKeys.add(fieldParamKey);
    }

    // Resets the definition's parameter lookup by entity id, because the parameter list has just
    // changed.
    rwb.getReportDefinition().resetReportFieldsParametersByEnityId();

    //Save calculated KPI Templates
    Map<Integer, ReportFieldTemplateBean> existingFieldTemplatesMap = rftm.selectReportFieldTemplates(cwDBA, reportId, rwb.getReportHeader().getViewId());
    boolean deletedCalcFieldFound = false;

    // Only CALCFIELDSIMPLE, CUSTOMFUNCTIONREPORT and SQLREPORT templates are saved here. A stored
    // template of any other kind stays in the map and is removed below.
    for (ReportFieldTemplateBean rftb2 : rwb.getReportFieldTemplates().values()) {
      if ("CALCFIELDSIMPLE".equals(rftb2.getRefRltshpTypeCode()) || "CUSTOMFUNCTIONREPORT".equals(rftb2.getRefRltshpTypeCode()) || "SQLREPORT".equals(rftb2.getRefRltshpTypeCode())) {
        if (existingFieldTemplatesMap.containsKey(rftb2.getFieldTemplateId())) {
          rftm.updateReportFieldTemplate(cwDBA, rftb2);
          rftb2.resetEBChangeStat();
          // Any update or insert also sets the flag, so the view is evicted whenever the report
          // has a calculated template.
          deletedCalcFieldFound = true;

        } else {
          rftm.insertReportFieldTemplate(cwDBA, rftb2);
          rftb2.resetEBChangeStat();
          deletedCalcFieldFound = true;
        }

        existingFieldTemplatesMap.remove(rftb2.getFieldTemplateId());
      }
    }

    // Each leftover template is deleted with its fields and clone link rows, then its calculated
    // field is dropped from the wrapper.
    for (ReportFieldTemplateBean rftb2 : existingFieldTemplatesMap.values()) {
      removeReportFieldTemplate(cwDBA, rwb, rftb2, filterAssociationMap);
      ReportDefinitionProcess.deleteCalculatedField(rwb, rftb2.getFieldTemplateId());
      deletedCalcFieldFound = true;
    }

    if (deletedCalcFieldFound) {
      ViewCache.getInstance().removeView(cwDBA, rwb.getReportHeader().getViewId());
    }

    // Save all tags for this report
    ContentTagManager.deleteContentTags(cwDBA, rhb.getIpOrg(), "REPORT", reportId);
    ContentTagBean tab = new ContentTagBean();
    tab.setIpOrg(rhb.getIpOrg());
    tab.setEntityTypeCode("REPORT");
    tab.setEntityId(reportId);

    for (String tag : rhb.getTags().keySet()) {
      tab.setTagCode(tag);
      ContentTagManager.insertContentTag(cwDBA, tab);
    }

    // The report's cached definition is evicted only after its last-modifier update.
    ReportHeaderProcess.updateLastModifier(cwDBA, rwb, sessionBean.getPrsnBean().getIpPerson());
    ReportDefinitionCache.getInstance().removeReportDefinition(cwDBA, reportId);    
  }
  
  /**
   * Reconciles summary entities: missing ones are deleted with their formats, new ones are
   * inserted, and kept ones have their formats deleted and reinserted while the entity row itself
   * is not updated. For example, stored entities 1 and 2 with edited 2 and 3 delete 1, reformat 2
   * and insert 3.
   */
  private static void saveReportSummary(DBAction cwDBA, ReportWrapperBean rwb) throws Exception {
    ReportSummaryEntityBean rseb;
    boolean formatsDeleted = false;
    ReportFormatManager rfmtm = new ReportFormatManager();
    Integer reportId = rwb.getReportHeader().getReportId();

    Map<Integer, ReportSummaryEntityBean> existing = ReportSummaryManager.selectReportSummaryEntities(cwDBA, rwb.getReportId(), null);
    Map<Integer, ReportSummaryEntityBean> updated = rwb.getReportSummary().getEntityBeans();

    for (Integer id : existing.keySet()) {
      if (!updated.containsKey(id)) {
        ReportSummaryManager.deleteReportSummaryFormat(cwDBA, id);
        ReportSummaryManager.deleteReportSummaryEntity(cwDBA, reportId, id, null);
        formatsDeleted = true;
      }
    }

    for (Integer id : updated.keySet()) {
      rseb = updated.get(id);

      if (existing.containsKey(id)) {
        ReportSummaryManager.deleteReportSummaryFormat(cwDBA, id);

      } else {
        ReportSummaryManager.insertReportSummaryEntity(cwDBA, rseb);
      }

      //Save formats
      for (ReportSummaryFormatBean rsfb : rseb.getFormats()) {
        ReportSummaryManager.insertReportSummaryFormat(cwDBA, rsfb);
      }
    }

    // When entities were deleted and none remain, the REPORTSUMMARY report formats are cleared as
    // well.
    if (formatsDeleted && updated.size() == 0) {
      rfmtm.deleteReportFormats(cwDBA, reportId, "REPORTSUMMARY", null);
    }
  }

  /**
   * Deletes a calculated template, removes every field of the wrapper built on it, and drops the
   * clone link rows marked CALCFIELDTEMPLATE whose child filter id holds this template's id.
   */
  private static void removeReportFieldTemplate(DBAction cwDBA,
      ReportWrapperBean rwb,
      ReportFieldTemplateBean rftb,
      Map<Integer, ArrayList<Integer>> ar) throws Exception {
    ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
    ReportAssociateManager rasm = new ReportAssociateManager();
    ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();

    rftm.deleteReportFieldTemplate(cwDBA, rftb);

    // A copy is iterated because removeReportField removes entries from the wrapper's field map.
    for (ReportFieldBean rfb : new ArrayList<ReportFieldBean>(rwb.getFields().values())) {
      if (rfb.getFieldTemplateId().equals(rftb.getFieldTemplateId())) {
        removeReportField(cwDBA, rwb, rfb, ar);
      }
    }

    // Remove any associated clone filter
    ReportAssociateBean rasb = new ReportAssociateBean();
    // The clone link is found by this report's parent id, its own id and the CLONEREPORTFILTERLINK
    // type; a null result means there is no clone link to tidy.
    rasb.setParentReportId(rwb.getReportHeader().getParentReportId());
    rasb.setChildReportId(rwb.getReportId());
    rasb.setRltshpTypeCode("CLONEREPORTFILTERLINK");
    rasb = rasm.selectReportAssociate(cwDBA, rasb);

    if (rasb != null) {
      rasb.setReportAssociateFields(rafm.selectFieldsByAssociation(cwDBA, rasb.getAssociationId()));

      for (ReportAssociateFieldBean rafb : rasb.getReportAssociateFields()) {
        if ("CALCFIELDTEMPLATE".equals(rafb.getSQLWhereClause()) && rftb.getFieldTemplateId().equals(rafb.getChildFilterId())) {
          rafm.deleteReportAssociateField(cwDBA, rafb);
        }
      }
    }
  }

  /**
   * Deletes a field's row, its alerts and their filters, the filters using it, its formats,
   * converters, parameters and chart fields, and fixes the associations that used it. The field is
   * then removed from the wrapper.
   */
  private static void removeReportField(DBAction cwDBA, ReportWrapperBean rwb, ReportFieldBean rfb, Map<Integer, ArrayList<Integer>> ar) throws Exception {
    ReportFieldManager rfm = new ReportFieldManager();
    ReportAlertManager ram = new ReportAlertManager();
    ReportFilterManager rfilm = new ReportFilterManager();
    ReportAssociateManager rassocm = new ReportAssociateManager();
    ReportAssociateFieldManager rasfm = new ReportAssociateFieldManager();
    ReportFormatManager rfmtm = new ReportFormatManager();
    ReportFieldConverterManager rfcm = new ReportFieldConverterManager();
    ReportFieldParameterManager rfpm = new ReportFieldParameterManager();
    ChartFieldManager cfm = new ChartFieldManager();

    // The in-memory association list decides whether an association using the field is repaired or
    // deleted.
    Map<Integer, ReportAssociateBean> raMap = new HashMap<Integer, ReportAssociateBean>();

    for (ReportAssociateBean rab : rwb.getRabList()) {
      raMap.put(rab.getAssociationId(), rab);
    }

    rfm.deleteReportField(cwDBA, rfb.getReportId(), rfb.getFieldId());

    for (ReportAlertBean rfa : rfb.getAlerts()) {
      ram.deleteReportAlert(cwDBA, rfa.getAlertId());
      rfilm.deleteAlerts(cwDBA, rfb.getReportId(), rfa.getAlertId());
    }

    rfilm.deleteFiltersUsingField(cwDBA, rfb.getReportId(), rfb.getFieldId());

    List<Integer> deletedAssocationIds = null;

    // With no association map, or no entry for the field, association cleanup is skipped.
    if (ar != null)
      deletedAssocationIds = ar.get(rfb.getFieldId());

    if (deletedAssocationIds == null)
      deletedAssocationIds = new ArrayList<Integer>();

    // Update the associations still in the report, delete the others
    ReportAssociateBean rab = null;

    for (Integer associationId : deletedAssocationIds) {
      rab = raMap.get(associationId);

      // Do not update sub query associations
      if (rab != null && "SUBQUERY".equals(rab.getRltshpTypeCode())) {
        continue;
      }

      // An association still in the wrapper is kept: a hyperlink to the field is reset to 0. Its
      // field rows are deleted and reinserted, with level -1 rows that point at the field losing
      // their parent and where clause.
      if (rab != null) {
        if (rab.getHyperlinkFieldId().equals(rfb.getFieldId())) {
          rab.setHyperlinkFieldId(0);
          rassocm.updateReportAssociate(cwDBA, rab);
        }

        // Re-insert the associate fields
        rasfm.deleteReportAssociateFields(cwDBA, associationId);

        for (ReportAssociateFieldBean rafb : rab.getReportAssociateFields()) {
          if (rafb.getHierarchyLevel() != null && rafb.getHierarchyLevel().intValue() == -1 && rafb.getParentFieldId().equals(rfb.getFieldId())) {
            rafb.setParentFieldId(0);
            rafb.setSQLWhereClause("");
          }

          rasfm.insertReportAssociateField(cwDBA, rafb);
        }
      } else {
        // An association no longer in the wrapper has its row and its field rows deleted.
        rassocm.deleteReportAssociate(cwDBA, associationId);
        rasfm.deleteReportAssociateFields(cwDBA, associationId);
      }
    }

    // Remove any associated formatting
    rfmtm.deleteReportFormats(cwDBA, rfb.getReportId(), "REPORTFIELD", rfb.getFieldId());

    //Delete related converters
    rfcm.deleteReportFieldConverters(cwDBA, rwb.getReportHeader().getViewId(), rfb.getReportId(), rfb.getFieldId());

    //Delete related field parameters
    rfpm.deleteReportFieldParameters(cwDBA, rwb.getReportHeader().getViewId(), rfb.getReportId(), rfb.getFieldId());

    // Remove from any chart fields
    for (Integer chartId : rwb.getReportDefinition().getChartObjects().keySet()) {
      List<ChartFieldBean> chartFields = rwb.getChartFieldsForId(chartId, rfb.getFieldId());

      for (ChartFieldBean cfb : chartFields) {
        rwb.removeChartField(cfb);

        // Closes the gap left in the chart location. For example, with orders 1 to 4 and order 2
        // removed, 3 becomes 2 and 4 becomes 3. nextOrder is read before the decrement so the walk
        // keeps following the original orders.
        ChartFieldBean cfbShift = rwb.getChartFieldByLocationOrder(chartId, cfb.getLocation(), cfb.getLocationOrder().intValue() + 1);

        // Shift the following chart fields down by one position
        while (cfbShift != null) {
          int nextOrder = cfbShift.getLocationOrder().intValue() + 1;
          cfbShift.setLocationOrder(cfbShift.getLocationOrder() - 1);
          cfm.updateChartField(cwDBA, cfbShift);
          cfbShift = rwb.getChartFieldByLocationOrder(chartId, cfbShift.getLocation(), nextOrder);
        }

        cfm.deleteChartFields(cwDBA, cfb);
      }
    }

    // The stored row was deleted first; this step only drops the field from the wrapper.
    rwb.getFields().remove(rfb.getFieldId());
  }

  /**
   * Deletes a filter row and any non-sub-query associations keyed to it, removing them from both
   * the association list and the related reports. It then deletes the filter's formats, drops it
   * from the prompt, parameter or filter maps, and removes its clone link rows.
   */
  private static void removeReportFilter(DBAction cwDBA, ReportWrapperBean rwb, ReportFilterBean rfb, Map<Integer, ArrayList<Integer>> ar) throws Exception {
    ReportFilterManager rfilm = new ReportFilterManager();
    ReportAssociateManager rassocm = new ReportAssociateManager();
    ReportAssociateFieldManager rasfm = new ReportAssociateFieldManager();
    ReportFormatManager rfmtm = new ReportFormatManager();

    rfilm.deleteReportFilter(cwDBA, rfb);

    Map<Integer, ReportAssociateBean> raMap = new HashMap<Integer, ReportAssociateBean>();

    for (ReportAssociateBean rab : rwb.getRabList()) {
      raMap.put(rab.getAssociationId(), rab);
    }

    List<Integer> deletedAssociations = null;

    // A null map skips association cleanup, which the sub-query filter pass relies on.
    if (ar != null) {
      deletedAssociations = ar.get(rfb.getFilterId());

      if (deletedAssociations != null) {
        for (Integer associationId : deletedAssociations) {
          ReportAssociateBean rab = raMap.get(associationId);

          // Do not update sub query associations
          if (rab != null && "SUBQUERY".equals(rab.getRltshpTypeCode())) {
            continue;
          }

          rassocm.deleteReportAssociate(cwDBA, associationId);
          rasfm.deleteReportAssociateFields(cwDBA, associationId);
          ReportAssociateBean temp = raMap.get(associationId);

          if (temp != null) {
            rwb.getRabList().remove(temp);
          }

          rwb.getRelatedReports().remove(associationId);
        }
      }
    }

    rfmtm.deleteReportFormats(cwDBA, rfb.getReportId(), "FILTER", rfb.getFilterId());

    rwb.removePromptFilter(rfb.getFilterId());

    // A parameter is removed only from the parameter map. Other filters are also removed from any
    // view-level group they head.
    if (rfb.isParameter()) {
      rwb.getParamFilters().remove(rfb.getFilterId());

    } else {
      rwb.getFilters().remove(rfb.getFilterId());

      // Remove any view level filter group if required
      rwb.removeViewLevelFilterGroups(rfb.getFilterId());
    }

    // Remove any associated clone filter
    ReportAssociateBean rasb = new ReportAssociateBean();
    rasb.setParentReportId(rwb.getReportHeader().getParentReportId());
    rasb.setChildReportId(rwb.getReportId());
    rasb.setRltshpTypeCode("CLONEREPORTFILTERLINK");
    rasb = rassocm.selectReportAssociate(cwDBA, rasb);

    if (rasb != null) {
      rasb.setReportAssociateFields(rasfm.selectFieldsByAssociation(cwDBA, rasb.getAssociationId()));

      for (ReportAssociateFieldBean rafb : rasb.getReportAssociateFields()) {
        // Clone link rows for filters have an empty where clause, which keeps them apart from the
        // CALCFIELDTEMPLATE rows used for calculated templates.
        if (UtilString.isNullOrEmpty(rafb.getSQLWhereClause()) && rfb.getFilterId().equals(rafb.getChildFilterId())) {
          rasfm.deleteReportAssociateField(cwDBA, rafb);
        }
      }
    }
  }

  /**
   * Updates the association row, then diffs its fields by content rather than id: stored fields
   * with no matching key are deleted and edited fields with no stored match are inserted. For
   * example, changing a field's where clause gives a delete of the old row and an insert of the
   * new one.
   */
  private static void saveReportAssociate(DBAction cwDBA, ReportAssociateBean old, ReportAssociateBean updated) throws Exception {
    ReportAssociateManager rassocm = new ReportAssociateManager();
    ReportAssociateFieldManager rafmgr = new ReportAssociateFieldManager();

    rassocm.updateReportAssociate(cwDBA, updated);
    updated.resetEBChangeStat();

    List<ReportAssociateFieldBean> rafl_temp = updated.getReportAssociateFields();
    List<ReportAssociateFieldBean> original_fields_list = old.getReportAssociateFields();

    Map<String, ReportAssociateFieldBean> exsiting_fields_map = new HashMap<String, ReportAssociateFieldBean>();
    String key = null;

    for (ReportAssociateFieldBean temp : original_fields_list) {
      key = temp.getParentFieldId() + "|" + temp.getChildFilterId() + "|" + temp.getSQLWhereClause() + "|" + temp.getHierarchyLevel();
      exsiting_fields_map.put(key, temp);
    }

    List<ReportAssociateFieldBean> insert_list = new ArrayList<ReportAssociateFieldBean>();
    Map<String, String> key_map = new HashMap<String, String>();

    for (ReportAssociateFieldBean temp2 : rafl_temp) {
      key = temp2.getParentFieldId() + "|" + temp2.getChildFilterId() + "|" + temp2.getSQLWhereClause() + "|" + temp2.getHierarchyLevel();

      if (!exsiting_fields_map.containsKey(key)) {
        insert_list.add(temp2);
      }

      key_map.put(key, key);
    }

    // After this removal, the map holds only the stored fields absent from the edited list.
    exsiting_fields_map.keySet().removeAll(key_map.keySet());

    for (ReportAssociateFieldBean temp2 : exsiting_fields_map.values()) {
      rafmgr.deleteReportAssociateField(cwDBA, temp2);
    }

    for (ReportAssociateFieldBean temp2 : insert_list) {
      rafmgr.insertReportAssociateField(cwDBA, temp2);
    }
  }

  /**
   * Updates the alert, then diffs its logic filters by filter id. Matches are updated, stored
   * filters no longer present are deleted, and new filters are inserted last, after the deletions.
   */
  private static void saveReportAlert(DBAction cwDBA, ReportWrapperBean rwb, ReportAlertBean old, ReportAlertBean updated) throws Exception {

    ReportAlertManager ramgr = new ReportAlertManager();
    ReportFilterManager rfmgr = new ReportFilterManager();

    ramgr.updateReportAlert(cwDBA, updated);
    updated.resetEBChangeStat();

    Map<Integer, ReportFilterBean> reportToUpdateFilters = new HashMap<Integer, ReportFilterBean>();

    for (ReportFilterBean rfb : old.getLogicFilters()) {
      reportToUpdateFilters.put(rfb.getFilterId(), rfb);
    }

    ArrayList<ReportFilterBean> new_filters_list = new ArrayList<ReportFilterBean>();

    for (ReportFilterBean rfb : updated.getLogicFilters()) {
      if (reportToUpdateFilters.containsKey(rfb.getFilterId())) {
        rfmgr.updateReportFilter(cwDBA, rfb);
        rfb.resetEBChangeStat();

      } else {
        new_filters_list.add(rfb);
      }

      reportToUpdateFilters.remove(rfb.getFilterId());
    }

    for (ReportFilterBean rfb : reportToUpdateFilters.values()) {
      rfmgr.deleteReportFilter(cwDBA, rfb);
    }

    for (ReportFilterBean nfb : new_filters_list) {
      rfmgr.insertReportFilter(cwDBA, nfb);
      nfb.resetEBChangeStat();
    }
  }

  // Remove the converters, analytical function and their parameters which no longer accept the field's data type
  private static void removeInvalidConverters(ReportWrapperBean rwb, Integer fieldId) throws Exception {
    ReportFieldBean rfb = rwb.getFields().get(fieldId);
    ReportFieldTemplateBean rftb = rwb.getTemplateForField(fieldId);
    String nativeTypeString;

    if (rfb.getGeoPackAliasUUID() == null && rfb.getGeoPackDemographicUUID() == null) {
      if (rfb.getGroupFunctionCode() != null && rfb.getGroupFunctionCode().trim().length() != 0) {
        if (!"COUNT".equals(rfb.getGroupFunctionCode()) && !"COUNTDISTINCT".equals(rfb.getGroupFunctionCode())) {
          nativeTypeString = MIReportProcess.getMatchingNativeTypeString(rftb.getDataTypeCode());
        } else {
          nativeTypeString = "NUMERIC";
        }
      } else {
        nativeTypeString = rftb.getConvertedDataType();
      }
    } else if (rfb.getGeoPackDemographicUUID() != null) {
      if ("MEASURE".equals(GeoPackCache.GetDemographic(rfb.getGeoPackDemographicUUID()).getDemographicType())) {
        nativeTypeString = "NUMERIC";
      } else {
        nativeTypeString = "TEXT";
      }
    } else {
      nativeTypeString = "TEXT";
    }

    AnalyticalFunctionList afl = AnalyticalFunctionList.getInstance();
    ConverterList cl = ConverterList.getInstance();
    List<ReportFieldConverterBean> removedConverters = new ArrayList<ReportFieldConverterBean>();
    List<ReportFieldParameterBean> removedParameters = new ArrayList<ReportFieldParameterBean>();
    List<ReportFieldConverterBean> converters = rwb.getConverters("REPORTFIELD", rfb.getFieldId(), "CONVERTER");

    // Only the first converter is tested against the field type. If it rejects the type, every
    // converter, the analytical function and all of the field's parameters are removed.
    if (converters.size() > 0) {
      if (!cl.getConverter(converters.get(0).getClassName()).acceptsNativeType(Converter.getNativeType(nativeTypeString))) {
        removedConverters.addAll(converters);
        ReportFieldConverterBean analyticalFunction = rwb.getAnalyticalFunction(fieldId);

        if (analyticalFunction != null) {
          removedConverters.add(analyticalFunction);
        }

        removedParameters.addAll(rwb.getReportFieldParameters(rwb.getReportHeader().getViewId(), rwb.getReportId(), "REPORTFIELD", fieldId, null).values());
      }
    } else {
      // With no converters, only the analytical function is tested, and on rejection it and the
      // field's parameters are removed.
      ReportFieldConverterBean analyticalFunction = rwb.getAnalyticalFunction(fieldId);

      if (analyticalFunction != null && !afl.getAnalyticalFunction(analyticalFunction.getClassName()).acceptsNativeType(AnalyticalFunction.getNativeType(nativeTypeString))) {
        removedConverters.add(analyticalFunction);
        removedParameters.addAll(rwb.getReportFieldParameters(rwb.getReportHeader().getViewId(), rwb.getReportId(), "REPORTFIELD", fieldId, null).values());
      }
    }

    // Only the wrapper's lists change here; the stored rows go later through the converter and
    // parameter reconciliation in saveReportData.
    rwb.getConverters().removeAll(removedConverters);
    rwb.getReportFieldParameters().removeAll(removedParameters);
  }

  /**
   * Works out the field's output type in a chain: base type, then the last converter's return
   * type, then the analytical function's return type, each overriding the one before. For example,
   * a NUMERIC field whose last converter returns text ends as text. It then refreshes the
   * type-dependent state and picks a formatter.
   */
  static void updateFieldFormat(ReportWrapperBean rwb, Integer fieldId) throws Exception {
    ReportFieldBean rfb = rwb.getFields().get(fieldId);
    ReportFieldTemplateBean rftb = rwb.getTemplateForField(fieldId);
    String convertedDataType = null;

    // Geo-pack fields get no base type, so their type comes only from a converter or analytical
    // function, if any.
    if (rfb.getGeoPackDemographicUUID() == null && rfb.getGeoPackAliasUUID() == null) {
      if (rfb.getGroupFunctionCode() == null || rfb.getGroupFunctionCode().trim().length() == 0) {
        // Non-aggregated fields will have a converted data type equal to that of the template
        convertedDataType = rftb.getConvertedDataType();
      } else {
        if ("COUNT".equals(rfb.getGroupFunctionCode()) || "COUNTDISTINCT".equals(rfb.getGroupFunctionCode())) {
          convertedDataType = "NUMERIC";
        } else {
          // Aggregate fields are limited to the aggregate function data type
          convertedDataType = MIReportProcess.getMatchingNativeTypeString(rftb.getDataTypeCode());
        }
      }
    }

    // Obtain the current converters for this field
    List<ReportFieldConverterBean> converters = rwb.getConverters(fieldId);

    if (converters.size() > 0) {
      // Obtain the last converter and use the output of this as the data type
      ReportFieldConverterBean rfcb = converters.get(converters.size() - 1);
      Converter converter = ConverterList.getInstance().getConverter(rfcb.getClassName());
      convertedDataType = Converter.getNativeType(converter.getReturnType());
    }

    // Obtain the current analytical converter
    ReportFieldConverterBean rfcb = rwb.getAnalyticalFunction(fieldId);

    if (rfcb != null) {
      AnalyticalFunction af = AnalyticalFunctionList.getInstance().getAnalyticalFunction(rfcb.getClassName());
      convertedDataType = AnalyticalFunction.getNativeType(af.getReturnType());
    }

    // Geo-pack fields take their format properties from the pack and skip the type and formatter
    // update below.
    if (rfb.getGeoPackDemographicUUID() != null || rfb.getGeoPackAliasUUID() != null) {
      ReportDefinitionProcess.setPackFieldFormatProperties(rfb, rwb);
    } else {
      // Update the converted datatype
      if (rfb.getConvertedDataType() == null || !rfb.getConvertedDataType().equals(convertedDataType)) {
        rfb.setConvertedDataType(convertedDataType);
        rfb.setAlerts(null);

        //Update drill down/anywhere objects
        ReportFieldTemplateBean temp = rftb;

        // Walks the template chain through each child template id, removing every drill-down entry
        // until a child is not found.
        while (temp != null) {
          rwb.getDrillDownMap().remove(temp.getFieldTemplateId());
          temp = rwb.getReportFieldTemplates().get(temp.getChildFieldTemplateId());
        }

        rwb.resetDrillAnywhereObject(fieldId);
      }

      // Update the format
      int nativeType = CustomFormatter.getNativeType(convertedDataType);
      CustomFormatterList cfl = CustomFormatterList.getInstance();
      CustomFormatter cf = cfl.getCustomFormatter(rfb.getCustomDataType());

      // An incompatible formatter loses its parameters. It is replaced by the template's formatter
      // when that one accepts the type, and otherwise by the default formatter for that type.
      if (cf == null || !cf.acceptsNativeType(nativeType)) {
        if (rfb.getCustomDataType() != null) {
          // Remove the parameters of the existing custom formatter
          Map temp = rwb.getReportFieldParameters(rwb.getReportHeader().getViewId(), rwb.getReportId(), "REPORTFIELD", fieldId, rfb.getCustomDataType());
          rwb.getReportFieldParameters().removeAll(temp.values());
        }

        CustomFormatter templateCf = cfl.getCustomFormatter(rftb.getCustomDataType());

        if (templateCf != null && templateCf.acceptsNativeType(nativeType)) {
          rfb.setCustomDataType(rftb.getCustomDataType());
        } else {
          // We have no apt formatter, default
          rfb.setCustomDataType(CustomFormatterList.getDefaultFormatterName(CustomFormatter.getNativeType(convertedDataType)));
        }
      }
    }
  }

  // Clear the column heading when it is not to be saved as a custom heading
  private static void clearUntranslatedHeading(SessionBean sessionBean, ReportWrapperBean rwb, Integer fieldId) {
    ReportFieldBean rfb = rwb.getFields().get(fieldId);
    ReportFieldTemplateBean rftb = rwb.getTemplateForField(fieldId);
    Locale locale = sessionBean.getPreferredLanguageLocale();
    String translatedName = TranslationCache.getInstance(sessionBean).getViewFieldName(rwb.getReportView().getPublishUUID(),
        rftb.getFieldTemplateId(), rftb.getShortDescription());

    if (!TranslationProcess.isSaveReportFieldHeading(rfb.getColumnHeading(), translatedName, rftb, rfb, locale, rwb.getReportHeader().getActionFamilyCode())) {
      rfb.setColumnHeading("");
    }
  }
  
  /**
   * Saves the child wrapper through saveReportData on the shared connection, with no form and
   * clearAlerts false. It then copies the parent's category, subcategory, template and output
   * codes onto the child header and stores them through updateLastModifier.
   */
  private static void saveSubQueryReport(DBAction cwDBA, ReportWrapperBean rwb, ReportAssociateBean rab, SessionBean sb) throws Exception {
    Integer childReportId = rab.getChildReportId();
    ReportWrapperBean childRWB = rwb.getRelatedReports().get(childReportId);
    saveReportData(null, cwDBA, childRWB, sb, false);
    // Propagate details from the parent onto the sub report
    ReportHeaderBean rhb = childRWB.getReportHeader();
    rhb.setCategoryCode(rwb.getReportHeader().getCategoryCode());
    rhb.setSubCategoryCode(rwb.getReportHeader().getSubCategoryCode());
    rhb.setReportTemplateCode(rwb.getReportHeader().getReportTemplateCode());
    rhb.setDataOutputCode(rwb.getReportHeader().getDataOutputCode());
    ReportHeaderProcess.updateLastModifier(cwDBA, rhb, sb.getPrsnBean().getIpPerson());
  }

  /**
   * Rewrites all of a report's formats, either on the caller's connection or on its own one, which
   * it commits. Formats are de-duplicated by report key, and the last one in the list wins.
   * Default or empty formats are neither stored nor kept in the wrapper. A format with report id
   * zero is kept in the wrapper but not inserted.
   */
  public static void saveReportFormats(DBAction cwDBA, ReportWrapperBean rwb) throws ActionErrorsException {
    boolean isExternalDBA = cwDBA != null;

    try {
      if (!isExternalDBA) {
        cwDBA = new DBAction();
      }

      ReportFormatManager rfmtm = new ReportFormatManager();
      // The formats are deleted and reinserted
      rfmtm.deleteReportFormats(cwDBA, rwb.getReportId(), null, null);

      Map<Object, ReportFormatBean> rfbMap = new HashMap<Object, ReportFormatBean>();

      for (ReportFormatBean rfb : rwb.getReportFormatList()) {
        rfbMap.put(rfb.getReportKey(), rfb);
      }

      ArrayList<ReportFormatBean> rfbList = new ArrayList<ReportFormatBean>();

      for (ReportFormatBean rfb : rfbMap.values()) {
        if (!FormatTables.isDefaultValue(rfb) && !FormatTables.isEmptyValue(rfb)) {
          if (!Const.ZERO.equals(rfb.getReportId())) {
            rfmtm.insertReportFormat(cwDBA, rfb);
            rfb.resetEBChangeStat();
          }

          rfbList.add(rfb);
        }
      }

      rwb.setReportFormatList(rfbList);

      if (!isExternalDBA) {
        cwDBA.commit();
      }

    } catch (Exception e) {
      logger.error("Error: " + e, e);
      // Any failure is logged and rethrown as the generic save error, with the cause attached.
      throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);

    } finally {
      try {
        // Only a connection opened here is disconnected; a caller's connection stays open for its
        // own commit.
        if ((!isExternalDBA) && cwDBA != null) {
          cwDBA.disconnect();
        }
      } catch (Exception e) {
        logger.error(e, e);
      }
    }
  }

  /**
   * Removes a report from each KPI dashboard that contains it, whether it sits directly on the
   * dashboard or on one of its sub-tabs. Each matching entity is marked for deletion and passed to
   * saveGroupEntity, and the dashboard's cached definition is evicted. Every failure, including
   * errors from saveGroupEntity, comes back as the generic save error.
   */
  private static void updateDashboardsForReport(DBAction cwDBA, Integer reportId, SessionBean sb) throws ActionErrorsException {
    boolean isExternalDBA = cwDBA != null;
    ActionErrors actionErrors = null;

    try {
      if (!isExternalDBA) {
        cwDBA = new DBAction();
      }

      ReportGroupEntityManager rgem = new ReportGroupEntityManager();
      List<ReportGroupEntityBean> allEntities;
      List<ReportGroupBean> containerGroups = DashboardProcess.getReportGroupsForReport(cwDBA, reportId);

      for (ReportGroupBean container : containerGroups) {
        // Only KPI dashboards are processed
        if (!"KPI".equals(container.getGroupTypeCode())) {
          continue;
        }

        // The report may be on the dashboard more than once, so every entity is checked
        allEntities = new ArrayList<ReportGroupEntityBean>();
        List<ReportGroupEntityBean> rgeb_rows = rgem.selectReportGroupEntitys(cwDBA, container.getGroupId(), "SUBTAB");

        // Extract all tabmates
        for (ReportGroupEntityBean rgeb : rgeb_rows) {
          // Each sub-tab's own entities are gathered, so a report placed inside a tab is found as
          // well.
          allEntities.addAll(rgem.selectReportGroupEntitys(cwDBA, rgeb.getEntityId()));
        }

        // Extract all reports
        allEntities.addAll(rgem.selectReportGroupEntitys(cwDBA, container.getGroupId(), "REPORT"));

        // Pass the batch of entities (reports and tabmates) through the saving routine
        for (ReportGroupEntityBean entity : allEntities) {
          if (!reportId.equals(entity.getEntityId())) {
            continue;
          }

          // Every entity pointing at the report is removed, because the same report can appear
          // more than once on a dashboard.
          entity.setEBChangeStat(EntityBean.EBC_DELETE);
          ActionErrors errors = MIReportProcess.saveGroupEntity(cwDBA, entity, sb);

          if (errors != null) {
            throw new ActionErrorsException(errors);
          }
        }

        DashboardDefinitionCache.getInstance().removeDashboardDefinition(container.getGroupId());
      }

      // Only a connection opened here is committed; a caller-supplied one is left for the caller
      // to commit.
      if (!isExternalDBA) {
        cwDBA.commit();
      }

    } catch (Exception e) {
      logger.error("Error: " + e);
      e.printStackTrace();
      actionErrors = new ActionErrors();
      actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));

      throw new ActionErrorsException(actionErrors);
    } finally {
      try {
        if ((!isExternalDBA) && cwDBA != null) {
          cwDBA.disconnect();
        }

      } catch (Exception e) {
        logger.error(e);
      }
    }
  }

}
