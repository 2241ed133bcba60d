package com.brinorix.mi.web.action;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportChartProcess;
import com.brinorix.mi.util.DashboardUtilObject;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.QueueItem;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.util.background.ReportQueueItem;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.DashboardTabForm.AnalyticBrushingBetweenContainer;
import com.brinorix.mi.web.form.DashboardTabForm.AnalyticBrushingContainer;
import com.brinorix.mi.web.form.DashboardTabForm.AnalyticBrushingInlistContainer;
import com.brinorix.mi.web.form.DashboardTabForm.AnalyticBrushingOmitContainer;
import com.brinorix.mi.web.form.DashboardTabForm.AnalyticSliderContainer;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.UtilArray;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MIDashboardAjaxAction
    extends AbstractReportOutputAjaxAction
    implements HttpReportMap {
    /**
     * Orders entity ids by dashboard column, then by sequence number within the column.
     */
    private class EntityOrderComparator
        implements Comparator<Integer> {

        private DashboardTabForm tabForm = null;

        public EntityOrderComparator(DashboardTabForm form) {
            tabForm = form;
        }

        @Override
        public int compare(Integer entityId1, Integer entityId2) {
            // Equal ids return 0 early. Otherwise the else-if below would never fill the second
            // slot for them.
            if (entityId1.equals(entityId2)) {
                return 0;
            }

            int column1 = -1, column2 = -1;
            int sequence1 = -1, sequence2 = -1;
            ReportGroupEntityBean entity = null;
            for (ReportGroupEntityBean ent : tabForm.getEntityList()) {
                if (tabForm.getReportIdForEntity(ent) == null) {
                    continue;
                }

                if (entityId1.equals(ent.getEntityId())) {
                    column1 = ent.getColumnNumber();
                    sequence1 = ent.getSequenceNumber();
                } else if (entityId2.equals(ent.getEntityId())) {
                    column2 = ent.getColumnNumber();
                    sequence2 = ent.getSequenceNumber();
                }
            }

            // An id with no placed entity keeps column and sequence -1, so it sorts before every
            // placed one. Entities with no report id are skipped, so their ids fall into that
            // group too.
            int retval = column1 - column2;
            if (retval == 0) {
                retval = sequence1 - sequence2;
            }

            return retval;
        }
    }

    /**
     * Stores the edited description, list display, defaults and group state of one dashboard
     * filter as format beans. An existing bean is updated in place, and a missing one is created
     * and added to the form's format list.
     */
    private void saveFilterEdits(HttpServletRequest request, DashboardTabForm tabForm) {
        String filterKey = request.getParameter("filterEditKey");
        // The key is "<x>|<entityId>|<kind>|<componentId>". The -1 limit keeps trailing empty
        // parts, and at least four parts are required or the indexing below throws.
        String[] filterKeyParts = filterKey.split("\\|", -1);
        SessionBean sessionBean = (SessionBean) request.getSession().getAttribute("SessionData");
        String componentType = null, entityType = null;
        // componentId comes from part 3 for every kind, including FILTERGROUP, where part 1 is not
        // used.
        Integer entityId = null, componentId = Integer.valueOf(filterKeyParts[3]);
        // Drill filters are stored as report fields of the report.
        if ("DRILL".equals(filterKeyParts[2])) {
            entityType = "REPORT";
            entityId = Integer.valueOf(filterKeyParts[1]);
            componentType = "REPORTFIELD";
        }
        else if ("FILTER".equals(filterKeyParts[2]) || "PARAMETER".equals(filterKeyParts[2])) {
            entityType = "REPORT";
            entityId = Integer.valueOf(filterKeyParts[1]);
            componentType = filterKeyParts[2];
        }
        else if ("FILTERGROUP".equals(filterKeyParts[2])) {
            entityType = "REPORTGROUP";
            // Filter groups belong to the dashboard itself, so the group id replaces the id from
            // the key.
            entityId = tabForm.getRgb().getGroupId();
            componentType = "FILTERGROUP";
        }

        ReportWrapperBean report = null;
        if ("REPORT".equals(entityType)) {
            report = tabForm.getReport(entityId);
        }

        String description = request.getParameter("filterEditDesc");
        ReportGroupFormatBean descriptionFormat = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "DESCRIPTION");
        if (descriptionFormat == null) {
            descriptionFormat = new ReportGroupFormatBean();
            descriptionFormat.setGroupId(tabForm.getRgb().getGroupId());
            descriptionFormat.setEntityTypeCode(entityType);
            descriptionFormat.setEntityId(entityId);
            descriptionFormat.setComponentTypeCode(componentType);
            descriptionFormat.setComponentId(componentId);
            descriptionFormat.setFormatKey("DESCRIPTION");
            tabForm.getFormatList().add(descriptionFormat);
        }
        descriptionFormat.setFormatValue(description);

        // Only FILTER and PARAMETER keys resolve a prompt. DRILL and FILTERGROUP edits store the
        // description plus, for groups, the open state.
        PromptFilter pf = null;
        if ("FILTER".equals(filterKeyParts[2])) {
            pf = MIReportProcess.getPromptFilter(report, Integer.valueOf(filterKeyParts[3]), sessionBean);
        }
        else if ("PARAMETER".equals(filterKeyParts[2])) {
            pf = MIReportProcess.getPromptParameter(report, Integer.valueOf(filterKeyParts[3]), sessionBean);
        }

        // List display and size apply only to dropdown prompts that accept a list.
        if (pf != null && pf.isDropdownList() && pf.isList()) {
            String listDisplay = request.getParameter("filterEditListDisplay");
            ReportGroupFormatBean listDisplayFormat = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "LISTDISPLAY");
            if (listDisplayFormat == null) {
                listDisplayFormat = new ReportGroupFormatBean();
                listDisplayFormat.setGroupId(tabForm.getRgb().getGroupId());
                listDisplayFormat.setEntityTypeCode(entityType);
                listDisplayFormat.setEntityId(entityId);
                listDisplayFormat.setComponentTypeCode(componentType);
                listDisplayFormat.setComponentId(componentId);
                listDisplayFormat.setFormatKey("LISTDISPLAY");
                tabForm.getFormatList().add(listDisplayFormat);
            }
            listDisplayFormat.setFormatValue(listDisplay);

            String listSize = request.getParameter("filterEditListSize");
            ReportGroupFormatBean listSizeFormat = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "LISTSIZE");
            if (listSizeFormat == null) {
                listSizeFormat = new ReportGroupFormatBean();
                listSizeFormat.setGroupId(tabForm.getRgb().getGroupId());
                listSizeFormat.setEntityTypeCode(entityType);
                listSizeFormat.setEntityId(entityId);
                listSizeFormat.setComponentTypeCode(componentType);
                listSizeFormat.setComponentId(componentId);
                listSizeFormat.setFormatKey("LISTSIZE");
                tabForm.getFormatList().add(listSizeFormat);
            }
            listSizeFormat.setFormatValue(listSize);
        }

        if (pf != null) {
            String defaultValue1 = null;
            try {
                // Default values arrive URL-encoded under "default|<filterKey>|value1" and
                // "|value2".
                defaultValue1 = URLDecoder.decode(request.getParameter("default|" + filterKey + "|value1"), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // should not happen
            }

            ReportGroupFormatBean defaultValue1Format = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "DEFAULTVALUE1");
            if (defaultValue1Format == null) {
                defaultValue1Format = new ReportGroupFormatBean();
                defaultValue1Format.setGroupId(tabForm.getRgb().getGroupId());
                defaultValue1Format.setEntityTypeCode(entityType);
                defaultValue1Format.setEntityId(entityId);
                defaultValue1Format.setComponentTypeCode(componentType);
                defaultValue1Format.setComponentId(componentId);
                defaultValue1Format.setFormatKey("DEFAULTVALUE1");
                tabForm.getFormatList().add(defaultValue1Format);
            }
            defaultValue1Format.setFormatValue(defaultValue1);

            String defaultValue2 = null;
            try {
                defaultValue2 = URLDecoder.decode(request.getParameter("default|" + filterKey + "|value2"), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // should not happen
            }

            ReportGroupFormatBean defaultValue2Format = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "DEFAULTVALUE2");
            if (defaultValue2Format == null) {
                defaultValue2Format = new ReportGroupFormatBean();
                defaultValue2Format.setGroupId(tabForm.getRgb().getGroupId());
                defaultValue2Format.setEntityTypeCode(entityType);
                defaultValue2Format.setEntityId(entityId);
                defaultValue2Format.setComponentTypeCode(componentType);
                defaultValue2Format.setComponentId(componentId);
                defaultValue2Format.setFormatKey("DEFAULTVALUE2");
                tabForm.getFormatList().add(defaultValue2Format);
            }
            defaultValue2Format.setFormatValue(defaultValue2);

            // A relative-date unit is kept only for date prompts. A missing parameter is stored as
            // null without decoding.
            if (pf.getDisplay() == PromptFilter.Display.DATE) {
                String unitCode = request.getParameter("default|" + filterKey + "|unitCode");
                try {
                    if (unitCode != null) {
                        unitCode = URLDecoder.decode(unitCode, "UTF-8");
                    }
                }
                catch (UnsupportedEncodingException e) {
                    // should not happen
                }

                ReportGroupFormatBean unitCodeFormat = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "DATEUNITCODE");
                if (unitCodeFormat == null) {
                    unitCodeFormat = new ReportGroupFormatBean();
                    unitCodeFormat.setGroupId(tabForm.getRgb().getGroupId());
                    unitCodeFormat.setEntityTypeCode(entityType);
                    unitCodeFormat.setEntityId(entityId);
                    unitCodeFormat.setComponentTypeCode(componentType);
                    unitCodeFormat.setComponentId(componentId);
                    unitCodeFormat.setFormatKey("DATEUNITCODE");
                    tabForm.getFormatList().add(unitCodeFormat);
                }
                unitCodeFormat.setFormatValue(unitCode);
            }
        }

        if ("FILTERGROUP".equals(filterKeyParts[2])) {
            String defaultState = request.getParameter("filterEditGroupState");
            // Anything other than "CLOSED", including a missing parameter, is stored as "OPEN".
            if (!"CLOSED".equals(defaultState)) {
                defaultState = "OPEN";
            }

            ReportGroupFormatBean defaultGroupStateFormat = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "DEFAULTGROUPSTATE");
            if (defaultGroupStateFormat == null) {
                defaultGroupStateFormat = new ReportGroupFormatBean();
                defaultGroupStateFormat.setGroupId(tabForm.getRgb().getGroupId());
                defaultGroupStateFormat.setEntityTypeCode(entityType);
                defaultGroupStateFormat.setEntityId(entityId);
                defaultGroupStateFormat.setComponentTypeCode(componentType);
                defaultGroupStateFormat.setComponentId(componentId);
                defaultGroupStateFormat.setFormatKey("DEFAULTGROUPSTATE");
                tabForm.getFormatList().add(defaultGroupStateFormat);
            }
            defaultGroupStateFormat.setFormatValue(defaultState);
        }
    }

    /**
     * Builds one brushing container per BRUSHFILTER associate whose parent is this report and
     * which has at least one field. Only the first field is used.
     */
    public ArrayList<AnalyticBrushingContainer> setupAnalyticBrushing(DashboardTabForm tabForm, ReportWrapperBean reportWrapper) {
        ArrayList<AnalyticBrushingContainer> abContainers = new ArrayList<AnalyticBrushingContainer>();

        for (ReportAssociateBean associate : tabForm.getAssociateList()) {
            if (!"BRUSHFILTER".equals(associate.getPlacementCode()) || !(reportWrapper.getReportHeader().getReportId().equals(associate.getParentReportId())) ||
                associate.getReportAssociateFields().size() == 0) {
                continue;
            }

            ReportWrapperBean child = tabForm.getReport(associate.getChildReportId());
            if (child == null) {
                continue;
            }

            ReportFilterBean filter = null;
            ReportAssociateFieldBean field = associate.getReportAssociateFields().get(0);

            // The child's dashboard filters take precedence over its prompt filters for the same
            // id.
            if (child.getDashFilters().get(field.getChildFilterId()) != null) {
                filter = child.getDashFilters().get(field.getChildFilterId());
            }
            else if (child.getPromptFilter(field.getChildFilterId()) != null) {
                filter = child.getPromptFilter(field.getChildFilterId());
            }

            SortedSet<Comparable<?>> brushValues = ReportChartProcess.getBrushValuesForField(reportWrapper.getFields().get(field.getParentFieldId()), reportWrapper);
            ReportFieldBean parentField = reportWrapper.getFields().get(field.getParentFieldId());
            // No brush values means the child filter is left out rather than applied empty.
            if (brushValues == null || brushValues.size() == 0) {
                AnalyticBrushingContainer abc = new AnalyticBrushingOmitContainer(associate.getParentReportId(), field.getParentFieldId(), associate.getChildReportId(),
                    field.getChildFilterId(), parentField.getGroupFunctionCode());
                abContainers.add(abc);
            }
            else if ("INLIST".equals(filter.getColumnOperator()) || "NOTINLIST".equals(filter.getColumnOperator())) {
                // include all possible values
                AnalyticBrushingContainer abc =
                    new AnalyticBrushingInlistContainer(associate.getParentReportId(), field.getParentFieldId(), associate.getChildReportId(), field.getChildFilterId(),
                        parentField.getGroupFunctionCode(), brushValues);
                abContainers.add(abc);
            }
            else {
                // use first and last value for "between"
                AnalyticBrushingContainer abc =
                    new AnalyticBrushingBetweenContainer(associate.getParentReportId(), field.getParentFieldId(), associate.getChildReportId(), field.getChildFilterId(),
                        parentField.getGroupFunctionCode(), brushValues.first(), brushValues.last());
                abContainers.add(abc);
            }
        }

        return abContainers;
    }

    /**
     * Builds one slider container per SLIDERFILTER associate of this report, sending the start and
     * end times as text in the child filter's format.
     */
    public ArrayList<AnalyticSliderContainer> getSliderFilterValues(String startTime, String endTime, DashboardTabForm tabForm, ReportWrapperBean reportWrapper) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // startTime and endTime are epoch milliseconds as decimal strings. A non-numeric value
        // throws NumberFormatException. They are formatted in the JVM default time zone, so
        // "86400000" gives 1970-01-02 only where that zone is UTC.
        Date startDate = new Date(Long.parseLong(startTime));
        Date endDate = new Date(Long.parseLong(endTime));
        ArrayList<ReportAssociateBean> associates = tabForm.getAssociateList();
        ArrayList<AnalyticSliderContainer> sfContainers = new ArrayList<AnalyticSliderContainer>();
        for (ReportAssociateBean associate : associates) {
            if (!"SLIDERFILTER".equals(associate.getPlacementCode()) || !(reportWrapper.getReportHeader().getReportId().equals(associate.getParentReportId())) ||
                associate.getReportAssociateFields().size() == 0) {
                continue;
            }

            ReportWrapperBean child = tabForm.getReport(associate.getChildReportId());
            if (child == null) {
                continue;
            }

            ReportFilterBean filter = null;
            // Dashboard filters are checked before prompt filters for the first associate field.
            if (child.getDashFilters().get(associate.getReportAssociateFields().get(0).getChildFilterId()) != null) {
                filter = child.getDashFilters().get(associate.getReportAssociateFields().get(0).getChildFilterId());
            }
            else if (child.getPromptFilter(associate.getReportAssociateFields().get(0).getChildFilterId()) != null) {
                filter = child.getPromptFilter(associate.getReportAssociateFields().get(0).getChildFilterId());
            }


            // When the filter's data type is none of TIMESTAMP, TIME or DATE, the formatter keeps
            // the pattern chosen for the previous associate, or "yyyy-MM-dd" on the first pass.
            if ("TIMESTAMP".equals(filter.getConvertedDataType())) {
                dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            else if ("TIME".equals(filter.getConvertedDataType())) {
                dateFormatter = new SimpleDateFormat("HH:mm:ss");
            }
            else if ("DATE".equals(filter.getConvertedDataType())) {
                dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            }

            AnalyticSliderContainer sfc =
                new AnalyticSliderContainer(associate.getParentReportId(), associate.getChildReportId(), associate.getReportAssociateFields().get(0).getChildFilterId(),
                    dateFormatter.format(startDate), dateFormatter.format(endDate));

            sfContainers.add(sfc);
        }

        return sfContainers;
    }

    private JSONArray buildReportJsonArrayWithRequest(Collection<Integer> reportIds, MIForm mif, DashboardTabForm tabForm, SessionBean sessionBean, HttpServletRequest request) throws Exception {
        return buildReportJsonArray(reportIds, mif, tabForm, sessionBean);
    }

    /**
     * Returns one JSON entry per report to run: the given ids plus their linked data children, in
     * dependency order.
     */
    private JSONArray buildReportJsonArray(Collection<Integer> reportIds, MIForm mif, DashboardTabForm tabForm, SessionBean sessionBean) throws Exception {
        // include all linked data children in the set
        Set<Integer> linkedChildren = tabForm.getLinkedDataChildReports(reportIds);
        // The HashSet drops duplicate ids and any caller order. The dependency sort below alone
        // decides run order.
        Set<Integer> allReportIds = new HashSet<Integer>(reportIds);
        allReportIds.addAll(linkedChildren);

        // sort them by their dependencies
        List<Integer> reportIdsToRun = new ArrayList<Integer>(allReportIds);
        DashboardUtilObject dashUtilObj = new DashboardUtilObject(mif, tabForm, sessionBean);
        dashUtilObj.sortReportListByDepenencies(tabForm, reportIdsToRun);

        // create the json objects
        List<JSONObject> rtnReportList = new ArrayList<JSONObject>();
        QueueListener listener = null;

        Integer mainTabId = tabForm.getRgb().getGroupId();
        Integer currentSubtabId = tabForm.getCurrentSubtabId();
        // With no subtab selected, the main tab id is sent as the subtab.
        if (null == currentSubtabId) {
            currentSubtabId = mainTabId;
        }

        for (Integer reportId : reportIdsToRun) {
            JSONObject report = new JSONObject();
            report.put("reportId", reportId);
            // -1 is sent as the refresh time for every entry.
            report.put("refreshTime", -1);
            report.put("dashId", mainTabId);
            report.put("subTabId", currentSubtabId);

            // Null when no background queue item is running this report.
            String listenerUuid = findRunningListenerUuid(tabForm, reportId);
            report.put("listenerId", listenerUuid);

            report.put("prereqReport", dashUtilObj.getPrerequisiteRunReports(tabForm, reportId));
            rtnReportList.add(report);
        }

        return new JSONArray(rtnReportList);
    }

    /**
     * Returns every report reachable by drill, filter or slider links from this one, excluding
     * itself, in layout order.
     */
    private List<Integer> collectDrillReportIds(MIForm mif, DashboardTabForm tabForm, ReportWrapperBean reportWrapper) {
        Set<Integer> reportIds = new HashSet<Integer>();
        collectDrillChildReports(mif, tabForm, reportWrapper, reportIds);
        // The starting report can come back through a cycle, so it is removed to keep only its
        // drill children.
        reportIds.remove(reportWrapper.getReportHeader().getReportId());

        List<Integer> reportIdsToRun = new ArrayList<Integer>(reportIds);
        // Run order follows the layout: column first, then sequence within the column.
        UtilArray.sortList(reportIdsToRun, new EntityOrderComparator(tabForm));

        return reportIdsToRun;
    }

    /**
     * Adds to allIds the children linked by DRILLDOWN, DRILLFILTER, FILTER or SLIDERFILTER, then
     * recurses into each newly found child.
     */
    private void collectDrillChildReports(MIForm mif, DashboardTabForm tabForm, ReportWrapperBean reportWrapper, Set<Integer> allIds) {
        Set<Integer> idsToProcess = new HashSet<Integer>();
        List<ReportAssociateBean> associates = tabForm.getAssociates("DRILLDOWN", reportWrapper.getReportHeader().getReportId(), null);
        for (ReportAssociateBean associate : associates) {
            if (!allIds.contains(associate.getChildReportId())) {
                // Ids are added to allIds before recursing. A report reached twice, or through a
                // cycle, is therefore descended only once, which keeps the recursion finite.
                idsToProcess.add(associate.getChildReportId());
                allIds.add(associate.getChildReportId());
            }
        }

        associates = tabForm.getAssociates("DRILLFILTER", reportWrapper.getReportHeader().getReportId(), null);
        for (ReportAssociateBean associate : associates) {
            if (!allIds.contains(associate.getChildReportId())) {
                idsToProcess.add(associate.getChildReportId());
                allIds.add(associate.getChildReportId());
            }
        }

        associates = tabForm.getAssociates("FILTER", reportWrapper.getReportHeader().getReportId(), null);
        for (ReportAssociateBean associate : associates) {
            if (!allIds.contains(associate.getChildReportId())) {
                idsToProcess.add(associate.getChildReportId());
                allIds.add(associate.getChildReportId());
            }
        }

        associates = tabForm.getAssociates("SLIDERFILTER", reportWrapper.getReportHeader().getReportId(), null);
        for (ReportAssociateBean associate : associates) {
            if (!allIds.contains(associate.getChildReportId())) {
                idsToProcess.add(associate.getChildReportId());
                allIds.add(associate.getChildReportId());
            }
        }

        for (Integer childReportId : idsToProcess) {
            // Children are looked up on the form's current tab. A child missing there is still
            // collected but its own children are not.
            ReportWrapperBean child = mif.getCurrentTab().getReport(childReportId);
            if (null != child) {
                collectDrillChildReports(mif, tabForm, child, allIds);
            }
        }
    }

    @Override
    public ReportWrapperBean reportMapFindReport(MIForm mif, HttpServletRequest request, Integer reportId) {
        ReportWrapperBean report = mif.getCurrentTab().getReport(reportId);
        // A tab lookup can return the report that owns reportId as a related report. In that case
        // the id is resolved through that report's related-report map.
        if (!reportId.equals(report.getReportHeader().getReportId())) {
            report = report.getRelatedReports().get(reportId);
        }

        return report;
    }

    private String findRunningListenerUuid(DashboardTabForm tabForm, Integer reportId) {
        String listenerUuid = null;
        ExecutionQueue queue = ExecutionQueue.getInstance();
        // If several listeners run the same report, the first one found wins. HashSet order makes
        // which one unspecified.
        Set<String> listeners = new HashSet<String>(tabForm.getBackgroundListeners().keySet());
        for (String listenerId : listeners) {
            QueueListener listener = tabForm.getBackgroundListeners().get(listenerId);
            // A queue item that is gone yields null, which fails the instanceof test and is
            // skipped.
            QueueItem item = queue.getAllItems().get(listener.getQueueItemUuid());
            if (item instanceof ReportQueueItem && reportId.equals(((ReportQueueItem) item).getReportId())) {
                listenerUuid = listener.getUUID().toString();
                break;
            }
        }

        return listenerUuid;
    }

    private void removeAllBackgroundListeners(DashboardTabForm tabForm) {
        // The key set is copied because each removal deletes from the listener map while the loop
        // runs.
        Set<String> listeners = new HashSet<String>(tabForm.getBackgroundListeners().keySet());
        for (String listenerId : listeners) {
            removeBackgroundListener(tabForm, listenerId);
        }
    }

    private void removeBackgroundListener(DashboardTabForm tabForm, String listenerId) {
        ExecutionQueue queue = ExecutionQueue.getInstance();
        QueueListener listener = tabForm.getBackgroundListeners().get(listenerId);
        // An unknown listener id does nothing. Otherwise the queue item is removed before the form
        // forgets its listener.
        if (listener != null) {
            queue.removeQueueItem(listener.getQueueItemUuid());
            tabForm.removeBackgroundListener(listenerId);
        }
    }

    @Override
    protected QueueListener removeQueueItem(HttpSession session) {
        MIForm mif = (MIForm) session.getAttribute("MIForm");
        DashboardTabForm tabForm = mif.getCurrentTab();
        removeAllBackgroundListeners(tabForm);
        return null;
    }
}
