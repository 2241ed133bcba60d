package com.brinorix.mi.process;

import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFromReportDependencyBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.manager.ReportConstraintManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess {
   private static final Logger logger = Logger.getLogger(MIViewProcess.class);
   
   private static final String lockCloningKey = "LOCK_CLONING";
    
   /**
    * Stores in the form's result map, for each template, how many distinct reports use it through
    * fields or filters. UNATTACHED and DISCONNECTED templates count 0. Returns null on success or
    * a load error.
    */
   public static ActionErrors preDeleteViewFields(MIForm theForm, Collection<ReportFieldTemplateBean> resultList) {
      DBAction dbAction = null;
      
      logger.debug("Entering preDeleteViewFields()");
      
      try {
         dbAction = new DBAction();
         ReportFieldManager rfm = new ReportFieldManager();
         ReportFilterManager rfim = new ReportFilterManager();
         ReportHeaderManager rhm = new ReportHeaderManager();
         Map<ReportFieldTemplateBean, Integer> resultMap = new HashMap<ReportFieldTemplateBean, Integer>();
         List<Integer> reportIDList = null;
         Iterator<ReportFieldTemplateBean> resultletIter = resultList.iterator();
         
         while (resultletIter.hasNext()) {
            ReportFieldTemplateBean rftb = resultletIter.next();
            reportIDList = new ArrayList<Integer>();
            if (!"UNATTACHED".equals(rftb.getStatusCode()) &&
                !"DISCONNECTED".equals(rftb.getStatusCode())) {
               reportIDList.addAll(rfm.getReportsIds(dbAction, rftb.getFieldTemplateId()));
               reportIDList.addAll(rfim.getReportIds(dbAction, rftb.getFieldTemplateId()));
            }
            // A report that uses the template as both a field and a filter counts once: ids [4, 9,
            // 4] give 2.
            Map<Integer, Object> rptIdMap = new HashMap<Integer, Object>();
            for (int i = 0; i < reportIDList.size(); i++) {
               rptIdMap.put(reportIDList.get(i), reportIDList.get(i));
            }
            resultMap.put(rftb, new Integer(rptIdMap.size()));
         }
         
         theForm.setResultMap(resultMap);
      } catch (Exception e) {
         logger.error("Error: " + e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         return errors; 
      } finally {
         try {
            if (dbAction != null) dbAction.disconnect();
         } catch (Exception e) {
            logger.error(e);
         }
      }
      
      logger.debug("preDeleteViewFields() completed successfully");
   
      return null;
   }
   
   /**
    * Deletes the attached templates among the result map keys filled by preDeleteViewFields, with
    * their constraints, the reports that use them and child links to them. Everything shares one
    * DBAction and is committed only after every step succeeds. UNATTACHED and DISCONNECTED
    * templates are skipped. Returns null on success or a save error.
    */
   public static ActionErrors deleteViewFields(MIForm theForm) {
      DBAction dbAction = null;
      
      logger.debug("Entering deleteViewFields()");
      
      try {
         dbAction = new DBAction();
         ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
         ReportFieldManager rfm = new ReportFieldManager();
         ReportFilterManager rfim = new ReportFilterManager();
         ReportViewManager rvm = new ReportViewManager();
         ReportHeaderManager rhm = new ReportHeaderManager();
         ReportConstraintManager rcm = new ReportConstraintManager();
         ReportFieldTemplateBean rftb = null;
         List<Integer> tempList = null;
         Map<Integer, Integer> subViewIdMap = new HashMap<Integer, Integer>();
         Iterator<ReportFieldTemplateBean> attributeIter = null;
         Iterator<Integer> subViewIdIter = null;
         Map<Integer, Object> rptIdMap = new HashMap<Integer, Object>();
         for (ReportFieldTemplateBean resultTemplate : theForm.getResultMap().keySet()) {
            if (!"UNATTACHED".equals(resultTemplate.getStatusCode()) &&
                !"DISCONNECTED".equals(resultTemplate.getStatusCode())) {
               logger.info("Deleting ReportFieldTemplates from Parent View " + theForm.getRvb().getViewId() + ". Field should have been manually deleted to call this function");
               rftm.deleteReportFieldTemplate(dbAction, resultTemplate);
               rcm.deleteReportConstraints(dbAction, theForm.getRvb().getViewId(), resultTemplate.getFieldTemplateId());

               // Other templates stay in the template map, reset to UNATTACHED with no child link
               // or sort order and change status 2. Calculated, SQL and custom-function templates
               // are instead removed from the map by upper-cased column name.
               if (!"CALCFIELD".equals(resultTemplate.getRefRltshpTypeCode()) &&
                   !"SQL".equals(resultTemplate.getRefRltshpTypeCode()) &&
                   !"CUSTOMFUNCTION".equals(resultTemplate.getRefRltshpTypeCode())) {
                  resultTemplate.setStatusCode("UNATTACHED");
                  resultTemplate.setChildFieldTemplateId(null);
                  resultTemplate.setSortOrder(null);
                  resultTemplate.setEBChangeStat((byte) 2);
               } else {
                  theForm.getTemplateMap().remove(resultTemplate.getColumnName().toUpperCase());
               }
               // Sub views are only tracked for drag-and-drop views; each one is checked after the
               // loop for remaining templates.
               if ((resultTemplate.getSubViewId() != null) &&
                   !Const.ZERO.equals(resultTemplate.getSubViewId())&&
                   "DRAGANDDROP".equals(theForm.getRvb().getViewTypeCode())) {
                  subViewIdMap.put(resultTemplate.getSubViewId(), resultTemplate.getSubViewId());
               }

               // Clears every child link that points at the deleted template, so no template in
               // the map keeps its id as a child.
               attributeIter = theForm.getTemplateMap().values().iterator();
               while (attributeIter.hasNext()) {
                  rftb = attributeIter.next();
                  if ((rftb.getChildFieldTemplateId() != null) &&
                          rftb.getChildFieldTemplateId().equals(resultTemplate.getFieldTemplateId())) {
                     rftb.setChildFieldTemplateId(null);
                  }
               }
               
               // Report ids from fields and filters go into one map, so each report header is
               // deleted once even when several deleted templates share it.
               tempList = rfm.getReportsIds(dbAction, resultTemplate.getFieldTemplateId());
               for (int i = 0; i < tempList.size(); i++) {
                  rptIdMap.put(tempList.get(i), tempList.get(i));
               }
               
               tempList = rfim.getReportIds(dbAction, resultTemplate.getFieldTemplateId());
               for (int i = 0; i < tempList.size(); i++) {
                  rptIdMap.put(tempList.get(i), tempList.get(i));
               }
            }
         }
         
         // Headers are deleted once, after the loop, for all collected reports, and the same
         // reports are dropped from the form's cache.
         rhm.deleteReportHeaders(dbAction, rptIdMap.keySet());
         theForm.removeCachedReports(rptIdMap.keySet());

         
         subViewIdIter = subViewIdMap.keySet().iterator();
         List<ReportFieldTemplateBean> rftbList = null;
         ReportViewBean rvb = null;
         while (subViewIdIter.hasNext()) {
            Integer id = subViewIdIter.next();
            rftbList = rftm.selectReportFieldTemplates(dbAction, theForm.getRvb().getViewId(), id, false);
            // A sub view left with no templates is set back to OPEN; one with no wrapper in the
            // form's view elements is skipped.
            if (rftbList.size() == 0) {
               ViewElementWrapperBean wrapper = (ViewElementWrapperBean) theForm.getViewElements().get(id.toString());
               if (wrapper == null) {
                  continue;
               }
               rvb = wrapper.getReportView();
               rvb.setViewStatusCode("OPEN");
               rvm.updateReportView(dbAction, rvb);
               rvb.resetEBChangeStat();
            }
         }
         
         // Reloaded so the form reflects the constraints deleted above.
         theForm.setConstraintList(rcm.selectReportConstraints(dbAction, theForm.getRvb().getViewId()));
         
         dbAction.commit();
      } catch (Exception e) {
         logger.error("Error: " + e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors; 
      } finally {
         try {
            if (dbAction != null) dbAction.disconnect();
         } catch (Exception e) {
            logger.error(e);
         }
      }
      
      logger.debug("deleteViewFields() completed successfully");
   
      return null;
   }
   
   // Numbers each chain of child field templates, starting at 1 from every field that is no other field's child.
   private static void assignHierarchyLevels(MIForm theForm) throws Exception {
      Iterator<ReportFieldTemplateBean> attributeIter = null;
      ReportFieldTemplateBean rftb = null;
      ReportFieldTemplateBean rootRftb = null;
      Map<Integer, ReportFieldTemplateBean> childTemplateIds = new HashMap<Integer, ReportFieldTemplateBean>();
      
      attributeIter = theForm.getTemplateMap().values().iterator();
      while (attributeIter.hasNext()) {
         rftb = attributeIter.next();
         
         // The form's current bean replaces the map entry with the same id, so its child link is
         // the one read.
         if (rftb.getFieldTemplateId().equals(theForm.getRftb().getFieldTemplateId())) {
            rftb = theForm.getRftb();
         }
         
         if ((rftb.getChildFieldTemplateId() != null) &&
             !Const.ZERO.equals(rftb.getChildFieldTemplateId())) {
            childTemplateIds.put(rftb.getChildFieldTemplateId(), rftb);
         } 
      }
      
      for (ReportFieldTemplateBean rootBean : theForm.getTemplateMap().values()) {
         // A field named as another field's child is never a root, so levels always start from the
         // top of a chain.
         if (childTemplateIds.containsKey(rootBean.getFieldTemplateId())) continue;
         
         // Example: chain A to B to C gives A 1, B 2, C 3. A null or zero child id ends the chain,
         // as does a child id missing from the template map.
         int nextHierarchyLevel = 1;
         rootRftb = rootBean;
         while (true) {
            // The form's current bean receives the level in place of the map entry with the same
            // id.
            if (rootRftb.getFieldTemplateId().equals(theForm.getRftb().getFieldTemplateId())) {
               rootRftb = theForm.getRftb();
            }
            rootRftb.setHierarchyLevel(new Integer(nextHierarchyLevel));
            if (rootRftb.getChildFieldTemplateId() == null ||
                Const.ZERO.equals(rootRftb.getChildFieldTemplateId())) {
               break;
            }
            rootRftb = theForm.getTemplateMap().get(rootRftb.getChildFieldTemplateId());
            if (rootRftb == null) {
               break;
            }
            nextHierarchyLevel++;
         }
      }
   }
   
   /**
    * reportView is linked to its parent view by CLONED relationships. Returns the parent's reports
    * under "REPORTS" and subqueries under "SUBQUERIES". "DELETEDFIELDS" holds one row per parent
    * field whose linked field is missing from reportView, with the reports and subqueries that use
    * it.
    */
   public static Map<String,Object> checkViewForActivate(ReportViewBean reportView)
         throws ActionErrorsException {
      Map<String,Object> scheduledActions = new HashMap<String,Object>();
      
      ViewCache cache = ViewCache.getInstance();
      ReportViewBean pendingView = cache.getReportView(null, reportView.getParentViewId());
      
      Map<Integer, ReportViewBean> viewMap = new HashMap<Integer, ReportViewBean>();
      Map<ReportViewBean, List<ReportHeaderBean>> reportMap = new HashMap<ReportViewBean, List<ReportHeaderBean>>();
      Map<ReportHeaderBean, List<ReportHeaderBean>> subqueryMap = new HashMap<ReportHeaderBean, List<ReportHeaderBean>>();
      viewMap.put(pendingView.getViewId(), pendingView);
      
      ActionErrors errors = loadViewReports(viewMap, reportMap, subqueryMap);
      if (errors != null)
         throw new ActionErrorsException(errors);
      
      scheduledActions.put("REPORTS", reportMap.get(pendingView));
      scheduledActions.put("SUBQUERIES", subqueryMap);
      
      DBAction dbAction = null;
      try {
         dbAction = new DBAction();
         Map<Integer, ReportFieldTemplateBean> pendingFieldMap = cache.getReportFieldTemplates(dbAction, reportView.getParentViewId(), null, false);
         Map<Integer, ReportFieldTemplateBean> fetchedFieldMap = cache.getReportFieldTemplates(dbAction, reportView.getViewId(), null, false);
         
         List<ReportViewRltshpBean> rltshpList = new ReportViewRltshpManager().selectReportViewRltshps(dbAction, reportView.getParentViewId(), reportView.getViewId(), new String[] { "CLONED" });
         Map<Integer, ReportViewRltshpBean> rltshpMap = new HashMap<Integer, ReportViewRltshpBean>();
         for (ReportViewRltshpBean rltshp : rltshpList) {
            // CLONED relationships hold field template ids as text: the parent column name has the
            // parent's id and the child column name the linked field's id. A non-numeric value
            // ends in a load error.
            rltshpMap.put(Integer.valueOf(rltshp.getParentColumnName()), rltshp);
         }
         
         List<ReportFieldTemplateBean> deletedFields = new ArrayList<ReportFieldTemplateBean>();
         ReportViewRltshpBean rltshp = null;
         for (ReportFieldTemplateBean checkField : pendingFieldMap.values()) {
            rltshp = rltshpMap.get(checkField.getFieldTemplateId());
            // Parent fields with no CLONED relationship are never reported as deleted.
            if (rltshp == null)
               continue;
            if (!fetchedFieldMap.containsKey(Integer.valueOf(rltshp.getChildColumnName()))) {
               deletedFields.add(checkField);
            }
         }
         
         Map<String, Object> fieldRow = null;
         ArrayList<Map<String, Object>> deletedRows = new ArrayList<Map<String, Object>>();
         List<ReportHeaderBean> fieldReports = null;
         Map<ReportHeaderBean, List<ReportHeaderBean>> fieldSubqueryMap = null;
         
         for (ReportFieldTemplateBean deleteField : deletedFields) {
            fieldReports = new ArrayList<ReportHeaderBean>();
            fieldSubqueryMap = new HashMap<ReportHeaderBean, List<ReportHeaderBean>>();
            errors = loadViewFieldReports(dbAction, deleteField.getFieldTemplateId(), fieldReports, fieldSubqueryMap, null);
            if (errors != null)
               throw new ActionErrorsException(errors);
            
            fieldRow = new HashMap<String, Object>();
            fieldRow.put("FIELD", deleteField);
            fieldRow.put("REPORTS", fieldReports);
            fieldRow.put("SUBQUERIES", fieldSubqueryMap);
            deletedRows.add(fieldRow);
         }
         scheduledActions.put("DELETEDFIELDS", deletedRows);
      } catch (ActionErrorsException e) {
         throw e;
      } catch (Exception e) {
         logger.error("Error: " + e, e);
         e.printStackTrace();
         throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
               new ActionError("error.process.load"));
      } finally {
         try {
            if (dbAction != null)
               dbAction.disconnect();
         } catch (Exception e) {
            logger.error(e, e);
         }
      }
      return scheduledActions;
   }
   /**
    * Returns the view's reports and subqueries. When the view has a non-zero parent id that the
    * cache resolves, also returns "ROLLBACKADDEDFIELDS": one row per field of this view that no
    * CLONED relationship links to the parent, with the reports and subqueries that use it.
    */
   public static Map<String,Object> checkViewForEdit(ReportViewBean pendingView)
         throws ActionErrorsException {
      Map<String,Object> scheduledActions = new HashMap<String,Object>();
      
      ViewCache cache = ViewCache.getInstance();
      
      Map<Integer, ReportViewBean> viewMap = new HashMap<Integer, ReportViewBean>();
      Map<ReportViewBean, List<ReportHeaderBean>> reportMap = new HashMap<ReportViewBean, List<ReportHeaderBean>>();
      Map<ReportHeaderBean, List<ReportHeaderBean>> subqueryMap = new HashMap<ReportHeaderBean, List<ReportHeaderBean>>();
      viewMap.put(pendingView.getViewId(), pendingView);
      
      ActionErrors errors = loadViewReports(viewMap, reportMap, subqueryMap);
      if (errors != null)
         throw new ActionErrorsException(errors);
      
      scheduledActions.put("REPORTS", reportMap.get(pendingView));
      scheduledActions.put("SUBQUERIES", subqueryMap);
      
      ReportViewBean parentView = null;
      DBAction dbAction = null;
      
      if ((pendingView.getParentViewId() != null) &&
          !Const.ZERO.equals(pendingView.getParentViewId())) {
         parentView = ViewCache.getInstance().getReportView(null, pendingView.getParentViewId());
      }
      
      if (parentView != null) {
         try {
            dbAction = new DBAction();
            Map<Integer, ReportFieldTemplateBean> fetchedFieldMap = cache.getReportFieldTemplates(dbAction, pendingView.getViewId(), null, false);
            
            List<ReportViewRltshpBean> rltshpList = new ReportViewRltshpManager().selectReportViewRltshps(dbAction, parentView.getViewId(), pendingView.getViewId(), new String[] { "CLONED" });
            Map<Integer, ReportViewRltshpBean> rltshpMap = new HashMap<Integer, ReportViewRltshpBean>();
            for (ReportViewRltshpBean rltshp : rltshpList) {
               // Keyed by child column name, this view's field id, where checkViewForActivate keys
               // by the parent's.
               rltshpMap.put(Integer.valueOf(rltshp.getChildColumnName()), rltshp);
            }
            
            List<ReportFieldTemplateBean> addedFields = new ArrayList<ReportFieldTemplateBean>();
            ReportViewRltshpBean rltshp = null;
            for (ReportFieldTemplateBean checkField : fetchedFieldMap.values()) {
               rltshp = rltshpMap.get(checkField.getFieldTemplateId());
               if (rltshp == null) {
                  addedFields.add(checkField);
               }
            }
            
            Map<String, Object> fieldRow = null;
            ArrayList<Map<String, Object>> rolledbackRows = new ArrayList<Map<String, Object>>();
            List<ReportHeaderBean> fieldReports = null;
            Map<ReportHeaderBean, List<ReportHeaderBean>> fieldSubqueryMap = null;
            
            for (ReportFieldTemplateBean newField : addedFields) {
               fieldReports = new ArrayList<ReportHeaderBean>();
               fieldSubqueryMap = new HashMap<ReportHeaderBean, List<ReportHeaderBean>>();
               errors = loadViewFieldReports(dbAction, newField.getFieldTemplateId(), fieldReports, fieldSubqueryMap, null);
               if (errors != null)
                  throw new ActionErrorsException(errors);
               
               fieldRow = new HashMap<String, Object>();
               fieldRow.put("FIELD", newField);
               fieldRow.put("REPORTS", fieldReports);
               fieldRow.put("SUBQUERIES", fieldSubqueryMap);
               rolledbackRows.add(fieldRow);
            }
            scheduledActions.put("ROLLBACKADDEDFIELDS", rolledbackRows);
         } catch (ActionErrorsException e) {
            throw e;
         } catch (Exception e) {
            logger.error("Error: " + e, e);
            e.printStackTrace();
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.process.load"));
         } finally {
            try {
               if (dbAction != null)
                  dbAction.disconnect();
            } catch (Exception e) {
               logger.error(e, e);
            }
         }
      }      
      return scheduledActions;
   }
   
   public static ActionErrors loadViewReports(ReportViewBean reportView, Map<ReportViewBean, List<ReportHeaderBean>> viewReportMap, Map<ReportHeaderBean, List<ReportHeaderBean>> subqueryReportMap) {
      Map<Integer, ReportViewBean> viewIdMap = new HashMap<Integer, ReportViewBean>();
      viewIdMap.put(reportView.getViewId(), reportView);
      return loadViewReports(viewIdMap, viewReportMap, subqueryReportMap);
   }
   
   public static ActionErrors loadViewReports(Map<Integer, ReportViewBean> viewIdMap, Map<ReportViewBean, List<ReportHeaderBean>> viewReportMap, Map<ReportHeaderBean, List<ReportHeaderBean>> subqueryReportMap) {
      return loadViewReports(viewIdMap, viewReportMap, subqueryReportMap, null, false);
   }
   
   /**
    * Collects, for each requested view, the reports built on it directly or through chains of
    * report-on-report dependencies, with subquery reports split out by parent report. Both output
    * maps are cleared first, so after an error they may hold partial results. Returns null on
    * success or a load error.
    */
   public static ActionErrors loadViewReports(Map<Integer, ReportViewBean> viewIdMap, Map<ReportViewBean, List<ReportHeaderBean>> viewReportMap, 
         Map<ReportHeaderBean, List<ReportHeaderBean>> subqueryReportMap, 
         Map<Integer, Map<Integer, ReportViewBean>> extraViewMap, boolean includeChartMap) {
      DBAction dbAction = null;
      Map<Integer, ReportFromReportDependencyBean> dependencyMap = null;
      logger.debug("Entering loadViewReports()");

      if (viewReportMap != null) {
         viewReportMap.clear();
      }
      if (subqueryReportMap != null) {
         subqueryReportMap.clear();
      }
      
      try {
         dbAction = new DBAction();
         ReportHeaderManager rhm = new ReportHeaderManager();
         
         Map<Integer, List<ReportHeaderBean>> viewRptsMap = null;        
         viewRptsMap = rhm.selectReportHeaders(dbAction, viewIdMap.keySet());
         
         Set<Integer> processViewIds = new HashSet<Integer>();
         Set<Integer> processedViewIds = new HashSet<Integer>();
         processViewIds.addAll(viewIdMap.keySet());
         
         // dependent view id -> view id it was reached from
         Map<Integer, Integer> allProcessIdMap = new HashMap<Integer, Integer>();
         
         // Breadth-first walk over dependent views. Each round queries the current frontier, marks
         // it processed and queues only views not yet processed, so a dependency cycle still ends.
         while (!processViewIds.isEmpty()) {
            dependencyMap = null;
            if (includeChartMap) {
               dependencyMap = rhm.selectReportsFromReportsDependenciesByView(dbAction, processViewIds);
            } else {
               dependencyMap = rhm.selectReportsFromReportsByView(dbAction, processViewIds);
            }
            
            processedViewIds.addAll(processViewIds);
            processViewIds.clear();
            
            List<ReportHeaderBean> viewRptList = null;
            Map<Integer, ReportHeaderBean> rptMap = null;
            Map<Integer, List<ReportHeaderBean>> parentRptsMap = null;
            Set<Integer> depIds = new HashSet<Integer>();
            Set<Integer> viewIds = new HashSet<Integer>();
            for (ReportFromReportDependencyBean dep : dependencyMap.values()) {
               depIds.add(dep.getReportId());
               viewIds.add(dep.getReportOnReportViewId());
            }
            
            if (!depIds.isEmpty()) {
               rptMap = rhm.selectReportHeadersById(dbAction, depIds);
            }
   
            // With includeChartMap set, a different dependency query is used and the reports of
            // the depending views themselves are not added.
            if (!includeChartMap && !viewIds.isEmpty()) {
               parentRptsMap = rhm.selectReportHeaders(dbAction, viewIds);
            }
            
            for (ReportFromReportDependencyBean dep : dependencyMap.values()) {
               if (!processedViewIds.contains(dep.getReportOnReportViewId())) {
                  allProcessIdMap.put(dep.getReportOnReportViewId(), dep.getViewId());
                  processViewIds.add(dep.getReportOnReportViewId());
                  logger.debug("Will Process: " + dep.getReportOnReportViewId());
               }
               
               // follow the chain back to the originally requested view
               Integer dependViewId = dep.getViewId();
               // Example: requested view 10, view 20 reached from 10, view 30 reached from 20. A
               // dependency found while querying 30 walks 30 to 20 to 10 and is filed under view
               // 10.
               if (!viewIdMap.containsKey(dependViewId)) {
                  while (allProcessIdMap.containsKey(dependViewId)) {
                     dependViewId = allProcessIdMap.get(dependViewId);
                  }
               }
               viewRptList = viewRptsMap.get(dependViewId);
               if (viewRptList == null) {
                  viewRptList = new ArrayList<ReportHeaderBean>();
               }
               if ((parentRptsMap != null) && parentRptsMap.containsKey(dep.getReportOnReportViewId())) {
                  viewRptList.addAll(parentRptsMap.get(dep.getReportOnReportViewId()));
               }
               // rptMap is always assigned when this loop runs, since every dependency puts its
               // report id into depIds.
               if (rptMap.containsKey(dep.getReportId())) {
                  viewRptList.add(rptMap.get(dep.getReportId()));
                  viewRptsMap.put(dependViewId, viewRptList);
               }
            }         
         }
         
         ReportHeaderBean rhb = null;
         List<ReportHeaderBean> headerList = null;
         Map<Integer, ReportHeaderBean> subqueryIdMap = new HashMap<Integer, ReportHeaderBean>();
         
         for (Integer reportViewId : viewIdMap.keySet()) {
            headerList = viewRptsMap.get(reportViewId);
            if (headerList == null) {
               if (viewReportMap != null) {
                  viewReportMap.put(viewIdMap.get(reportViewId), new ArrayList<ReportHeaderBean>());
               }
            } else {
               // Walks backwards so removing at index i does not shift entries not yet visited.
               for (int i = headerList.size() - 1; i >= 0; i--) {
                  rhb = headerList.get(i);
                  // Subquery reports never stay in a view's own list; they can reach the caller
                  // only through subqueryReportMap.
                  if ("SUBQUERY".equals(rhb.getRoleCode())) {
                     subqueryIdMap.put(rhb.getReportId(), rhb);
                     headerList.remove(i);
                  }
               }
               
               if (viewReportMap != null) {
                  viewReportMap.put(viewIdMap.get(reportViewId), headerList);
               }
            }
         }
         
         if ((subqueryReportMap != null) && (subqueryIdMap.size() > 0)) {
            Map<Integer, Object> parentReportIdMap = new HashMap<Integer, Object>();
            for (ReportHeaderBean subreport : subqueryIdMap.values()) {
               parentReportIdMap.put(subreport.getParentReportId(), subreport.getParentReportId());
            }
            Map<Integer, ReportHeaderBean> parentIdMap = rhm.selectReportHeadersById(dbAction, parentReportIdMap.keySet());
            ReportHeaderBean parentRhb = null;
            List<ReportHeaderBean> subList = null;
            
            for (ReportHeaderBean subreport : subqueryIdMap.values()) {
               parentRhb = parentIdMap.get(subreport.getParentReportId());
               // A subquery whose parent report is not found, or that sits in the same view as its
               // parent, is not attributed to the parent.
               if (parentRhb == null) continue;
               if (subreport.getViewId().equals(parentRhb.getViewId())) {
                  continue;
               }
               subList = subqueryReportMap.get(parentRhb);
               if (subList == null) {
                  subList = new ArrayList<ReportHeaderBean>();
                  subqueryReportMap.put(parentRhb, subList);
               }
               subList.add(subreport);
            }
         }         
         
         // Each view reached through dependencies but not requested is filed under the requested
         // view its chain leads back to.
         if (extraViewMap != null) {
            Integer extraViewId = null;
            Map<Integer, ReportViewBean> extraViewIds = null;
            ViewCache cache = ViewCache.getInstance();
            ReportViewBean extraView = null;
            for (Integer parentViewId : processedViewIds) {
               if (viewIdMap.containsKey(parentViewId)) continue;
               extraViewId = parentViewId;
               while (allProcessIdMap.containsKey(extraViewId)) {
                  extraViewId = allProcessIdMap.get(extraViewId);
               }
               extraViewIds = extraViewMap.get(extraViewId);
               if (extraViewIds == null) {
                  extraViewIds = new HashMap<Integer, ReportViewBean>();
               }
               extraView = cache.getReportView(dbAction, parentViewId);
               extraViewIds.put(parentViewId, extraView);
               extraViewMap.put(extraViewId, extraViewIds);
            }
         }
         
         if (viewReportMap != null) {
            Map<Integer, Object> rptReportIdMap = null;
            for (ReportViewBean key : viewReportMap.keySet()) {
               List<ReportHeaderBean> keyList = viewReportMap.get(key);
               rptReportIdMap = new HashMap<Integer, Object>();
               // Keeps one entry per report id, the last occurrence: ids [5, 7, 5] become [7, 5].
               for (int i = keyList.size() - 1; i >= 0; i--) {
                  rhb = keyList.get(i);
                  if (rptReportIdMap.containsKey(rhb.getReportId())) {
                     keyList.remove(i);
                  } else {
                     rptReportIdMap.put(rhb.getReportId(), rhb.getReportId());
                  }
               }
            }
         }         
      } catch (Exception e) {
         logger.error("Error: " + e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         return errors; 
      } finally {
         try {
            if (dbAction != null) dbAction.disconnect();
         } catch (Exception e) {
            logger.error(e);
         }
      }
      
      logger.debug("loadViewReports() completed successfully");
   
      return null;
   }
   
   /**
    * A null viewParentMap returns null without querying. Otherwise it is cleared and refilled with
    * the composite child views of the given views. Returns null on success or a load error.
    */
   public static ActionErrors countCompositeViews(Map<Integer, ReportViewBean> viewIdMap, Map<Integer, ArrayList<Integer>> viewParentMap) {
      if (viewParentMap == null) return null;
      DBAction dbAction = null;
      
      logger.debug("Entering countCompositeViews()");

      viewParentMap.clear();      
      
      try {
         dbAction = new DBAction();
         ReportViewManager rvm = new ReportViewManager();
         
         viewParentMap.putAll(rvm.selectCompositeChildViews(dbAction, viewIdMap.keySet()));
      } catch (Exception e) {
         logger.error("Error: " + e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         return errors; 
      } finally {
         try {
            if (dbAction != null) dbAction.disconnect();
         } catch (Exception e) {
            logger.error(e);
         }
      }
      
      logger.debug("countCompositeViews() completed successfully");
   
      return null;
   }
   
}
