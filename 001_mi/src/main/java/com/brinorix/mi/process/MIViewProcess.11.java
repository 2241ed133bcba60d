package com.brinorix.mi.process;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewLevelFilterBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupDataSource;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportFilterUtils;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.SublistIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class MIViewProcess {
    private static final Logger logger = Logger.getLogger(MIViewProcess.class);
    private static final String lockCloningKey = "LOCK_CLONING";
	
    /**
     * This method updates the filters for each report header block of the view
     * to ensure consistency between the view-level filters and the report-level filters. 
     * This implies deleting the existing view-level filters and creating them again
     * from the view's filter templates.
     * These changes are propagated to every filter group component, removing the 
     * cached dashboard definitions of the affected groups.
     * 
     * @param action instance of the DBAction class
     * @param viewId view identifier
     * @throws Exception if any error occurs
     */
    private static void cloneViewLevelFilters(DBAction action, Integer viewId) throws Exception {
        ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
        ReportGroupFormatManager reportGroupFormatManager = new ReportGroupFormatManager();
        ReportFilterManager reportFilterManager = new ReportFilterManager();
        
        List<Integer> viewIdList = new ArrayList<Integer>();
        viewIdList.add(viewId);
        // retrieves the report header blocks related to the view 
        Map<Integer, Collection<ReportHeaderBean>> reportHeaderMap = reportHeaderManager.selectReportHeaders(action, viewIdList);
        List<ReportHeaderBean> reportHeaderList = (List<ReportHeaderBean>) reportHeaderMap.get(viewId);
        
        if (reportHeaderList == null) {
            // stops if the view has no report blocks
            return;
        }
        
        Map<Integer, ReportFilterBean> viewLevelFilterMap = new HashMap<Integer, ReportFilterBean>();
        Map<Integer, List<ReportFilterBean>> linkFilterMap = new HashMap<Integer, List<ReportFilterBean>>();
        for (Iterator<ReportHeaderBean> reportHeaderIterator = reportHeaderList.iterator(); reportHeaderIterator.hasNext();) {
            ReportHeaderBean reportHeaderOfView = (ReportHeaderBean) reportHeaderIterator.next();
            
            // retrieves the subquery blocks for each main block
            for (ReportHeaderBean subqueryHeader : reportHeaderManager.selectSubQueries(action, reportHeaderOfView.getReportId())) {
                // Subquery blocks of the same view are skipped, so linkFilterMap only gathers link
                // filters from other views that point at this view's filters.
                if (subqueryHeader.getViewId().equals(viewId)) {
                    continue;
                }
                Map<Integer, ReportFilterBean> filterMap = reportFilterManager.selectFilterMap(action, subqueryHeader.getReportId());
                for (Map.Entry<Integer, ReportFilterBean> entry : filterMap.entrySet()) {
                    // link filters compare filterable fields in different views
                    if ("LINKFILTER".equals(entry.getValue().getColumnOperator())) {
                        // Link filters are grouped by compareFieldId, which holds the filter id
                        // they compare against; the groups are re-pointed once the old view-level
                        // filters get new ids.
                        if (linkFilterMap.get(entry.getValue().getCompareFieldId()) == null) {
                            linkFilterMap.put(entry.getValue().getCompareFieldId(), new ArrayList<ReportFilterBean>());
                        }
                        List<ReportFilterBean> linkFilters = linkFilterMap.get(entry.getValue().getCompareFieldId());
                        linkFilters.add(entry.getValue());
                    }
                }
            }
        }
        
        Map<Integer, ReportFieldTemplateBean> rftMap = ViewCache.getInstance().getReportFieldTemplates(action, viewId, null, false);
        Set<Integer> fieldTemplateIds = new HashSet<Integer>();
        for (ReportFieldTemplateBean reportFieldTemplate : rftMap.values()) {
        	if (ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(reportFieldTemplate)) {
        		fieldTemplateIds.add(reportFieldTemplate.getFieldTemplateId());
        	}
        }
        // With no view-level filter group templates, the method returns before anything is
        // deleted, so the existing view-level filters stay in place.
        if (fieldTemplateIds.isEmpty()) {
        	return;
        }
        
        // retrieves the template filters for each filterable field
        SublistIterator subList = new SublistIterator(fieldTemplateIds, 20);
        Map<Integer, ReportFilterBean> templateFiltersMap = new HashMap<Integer, ReportFilterBean>();
        for (Iterator<List<Integer>> iterator = subList.iterator(); iterator.hasNext();) {
            List<Integer> batchOfIds = (List<Integer>) iterator.next();
            templateFiltersMap.putAll(reportFilterManager.selectViewLevelFilterTemplates(action, batchOfIds));
        }
        
        // stores the template filters in a new map using the filter group as key
        Map<Integer, List<ReportFilterBean>> groupViewLevelFilterMap = new HashMap<Integer, List<ReportFilterBean>>();
        for (Map.Entry<Integer, ReportFilterBean> entry : templateFiltersMap.entrySet()) {
            ReportFilterBean templateFilter = entry.getValue();
            // Templates are grouped by their cached filter group id; the lookup further down
            // matches this key against the field template id of each group's filter.
            if (!groupViewLevelFilterMap.containsKey(templateFilter.getViewLevelCachedFilterGroupId())) {
                groupViewLevelFilterMap.put(templateFilter.getViewLevelCachedFilterGroupId(), new ArrayList<ReportFilterBean>());
            }
            List<ReportFilterBean> list = groupViewLevelFilterMap.get(templateFilter.getViewLevelCachedFilterGroupId());
            list.add(templateFilter);
        }
        
        Map<Integer, ReportFilterBean> mappedFilters = new HashMap<Integer, ReportFilterBean>();
        List<ReportFilterBean> linkFilterList = new ArrayList<ReportFilterBean>();
        Map<Integer, List<ReportGroupFormatBean>> filterBasedGroupFormatMap = new HashMap<Integer, List<ReportGroupFormatBean>>();
        for (ReportHeaderBean reportHeaderBean: reportHeaderList) {
            Map<Integer, ReportViewLevelFilterGroupBean> groupMap = new ReportViewLevelFilterGroupDataSource().getGroups(action, reportHeaderBean.getReportId());
            
            List<ReportGroupFormatBean> reportGroupFormatList = reportGroupFormatManager.selectReportGroupFormatsByEntityId(action, reportHeaderBean.getReportId());
            for (ReportGroupFormatBean reportGroupFormatBean : reportGroupFormatList) {
                String componentType = reportGroupFormatBean.getComponentTypeCode();
                if ("FILTER".equals(componentType)) {
                    Integer componentId = reportGroupFormatBean.getComponentId();
                    if (!filterBasedGroupFormatMap.containsKey(componentId)) {
                        filterBasedGroupFormatMap.put(componentId, new ArrayList<ReportGroupFormatBean>());
                    }
                    List<ReportGroupFormatBean> list = filterBasedGroupFormatMap.get(componentId);
                    list.add(reportGroupFormatBean);
                }
            }
            
            // Every report block is fully processed here (old filters deleted, new ones inserted)
            // before any remapping below, because the remapping needs mappedFilters to be
            // complete.
            Map<Integer, ReportFilterBean> oldFilterMap = reportFilterManager.selectFilterMap(action, reportHeaderBean.getReportId());
            for (ReportFilterBean reportFilterInRH : oldFilterMap.values()) {
                if (ReportViewLevelFilterBean.isViewLevelFilter(reportFilterInRH)) {
                    reportFilterManager.deleteReportFilter(action, reportFilterInRH);
                    // The deleted filter is kept by field template id so its replacement can
                    // inherit its UUID; a later block with the same field template overwrites the
                    // entry.
                    viewLevelFilterMap.put(reportFilterInRH.getFieldTemplateId(), reportFilterInRH);
                } else if (reportFilterInRH.getCompareFieldId() != null && !Const.ZERO.equals(reportFilterInRH.getCompareFieldId())) {
                    linkFilterList.add(reportFilterInRH);
                }
            }
            for (ReportViewLevelFilterGroupBean groupBean : groupMap.values()) {
                if (groupViewLevelFilterMap.get(groupBean.getFilterBean().getFieldTemplateId()) != null) {
                    List<ReportFilterBean> viewLevelFilterList = groupViewLevelFilterMap.get(groupBean.getFilterBean().getFieldTemplateId());
                    for (ReportFilterBean templateFilter : viewLevelFilterList) {
                        ReportFilterBean newFilter = (ReportFilterBean)templateFilter.duplicate();
                        ReportFilterBean cachedViewLevelFilter = (ReportFilterBean) viewLevelFilterMap.get(newFilter.getFieldTemplateId());
                        // The copy gets a fresh id from the sequence because the old filter row
                        // was deleted above.
                        newFilter.setFilterId(SeqManager.getNextObjectiveId(action));
                        newFilter.setReportId(reportHeaderBean.getReportId());
                        if (cachedViewLevelFilter != null) {
                        	// The UUID of the deleted filter is reused so that anything referring
                        	// to the filter by UUID still resolves after the rebuild.
                        	newFilter.setFilterUUID(cachedViewLevelFilter.getFilterUUID());
                            // The old-to-new id mapping drives the later updates of group formats,
                            // link filters and associate fields; e.g. old filter 10 replaced by
                            // new 57 turns every reference to 10 into 57.
                            mappedFilters.put(cachedViewLevelFilter.getFilterId(), newFilter);
                        } else {
                        	logger.warn("View level filter bean not found. Please, check if the view is working properly.");
                        	// Without a matching old filter there is nothing to remap, so the copy
                        	// gets a new random UUID and no entry in mappedFilters.
                        	newFilter.setFilterUUID(UUID.randomUUID().toString());
                        }
                        reportFilterManager.insertReportFilter(action, newFilter);
                        // The change state is reset once the insert has been written.
                        newFilter.resetEBChangeStat();
                    }
                }
            }
        }
        
        // A set is used so each affected group's cached dashboard definition is removed only once,
        // even when several of its formats are remapped.
        Set<Integer> groupsToBeUpdated = new HashSet<Integer>();
        for (Map.Entry<Integer, ReportFilterBean> entry : mappedFilters.entrySet()) {
            ReportFilterBean filter = entry.getValue();
            
            List<ReportGroupFormatBean> relatedFilterFormats = filterBasedGroupFormatMap.get(entry.getKey());
            if (relatedFilterFormats != null) {
                logger.debug("Mapping report view filters from filterId " + entry.getKey() + " to " + filter);
                // Group formats of the filter component are switched in one update from the old
                // filter id to the new one.
                reportGroupFormatManager.updateFilterFormats(action, entry.getKey(), filter.getFilterId());
                
                for (ReportGroupFormatBean reportGroupFormatBean : relatedFilterFormats) {
                    groupsToBeUpdated.add(reportGroupFormatBean.getGroupId());
                }
            }
        }
        // The cached definitions still point at the old filter ids, so they are dropped to be
        // rebuilt.
        for (Integer groupId : groupsToBeUpdated) {
            DashboardDefinitionCache.getInstance().removeDashboardDefinition(groupId);
        }
        
        for (ReportFilterBean linkFilter : linkFilterList) {
            // Only link filters comparing against a replaced filter are updated; all others keep
            // their compareFieldId.
            if (mappedFilters.containsKey(linkFilter.getCompareFieldId())) {
                linkFilter.setCompareFieldId(mappedFilters.get(linkFilter.getCompareFieldId()).getFilterId());
                reportFilterManager.updateReportFilter(action, linkFilter);
                linkFilter.resetEBChangeStat();
            }
        }
        
        ReportAssociateFieldManager reportAssociateFieldManager = new ReportAssociateFieldManager();
        for (Map.Entry<Integer, ReportFilterBean> mappingEntry : mappedFilters.entrySet()) {
            Integer oldFilterColumnId = (Integer) mappingEntry.getKey();
            Integer newFilterColumnId = mappingEntry.getValue().getFilterId();
            reportAssociateFieldManager.updateReportAssociateFields(action, oldFilterColumnId, newFilterColumnId);
            
            // links between view level filters and report level filters are then copied
            List<ReportFilterBean> linkedFilters = linkFilterMap.get(oldFilterColumnId);
            if (linkedFilters != null) {
                for (Iterator<ReportFilterBean> it = linkedFilters.iterator(); it.hasNext();) {
                    ReportFilterBean linkedFilter = it.next();
                    linkedFilter.setCompareFieldId(newFilterColumnId);
                    reportFilterManager.updateReportFilter(action, linkedFilter);
                }
            }
        }
        
        List<ReportHeaderBean> updatedIntegratedReportHeaders = new ArrayList<ReportHeaderBean>();
        for (ReportHeaderBean reportHeaderBean : reportHeaderList) {
            // Filter sorting and grouping are reapplied to main blocks only; subquery blocks are
            // skipped.
            if (!"SUBQUERY".equals(reportHeaderBean.getRoleCode())) {
                ReportFilterUtils.applyFilterSortingAndGrouping(action, reportHeaderBean.getReportId());
            }
        }
    }
}
