package com.brinorix.mi.data;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.ChartFieldDefinition;
import com.brinorix.mi.charting.ChartFieldDefinitions;
import com.brinorix.mi.charting.trending.ChartTrendType;
import com.brinorix.mi.models.report.ChartAxisFormatModel;
import com.brinorix.mi.models.report.ChartAxisFormatModelImpl;
import com.brinorix.mi.models.report.ChartBackgroundFormatModel;
import com.brinorix.mi.models.report.ChartBackgroundFormatModelImpl;
import com.brinorix.mi.models.report.ChartCombiFormatModel;
import com.brinorix.mi.models.report.ChartCombiFormatModelImpl;
import com.brinorix.mi.models.report.ChartGISFormatModel;
import com.brinorix.mi.models.report.ChartGISFormatModelImpl;
import com.brinorix.mi.models.report.ChartLabelFormatModel;
import com.brinorix.mi.models.report.ChartLabelFormatModelImpl;
import com.brinorix.mi.models.report.ChartLegendFormatModel;
import com.brinorix.mi.models.report.ChartLegendFormatModelImpl;
import com.brinorix.mi.models.report.ChartSeriesFormatModel;
import com.brinorix.mi.models.report.ChartSeriesFormatModelImpl;
import com.brinorix.mi.models.report.ChartSettingsFormatModel;
import com.brinorix.mi.models.report.ChartSettingsFormatModelImpl;
import com.brinorix.mi.models.report.ChartTitleFormatModel;
import com.brinorix.mi.models.report.ChartTitleFormatModelImpl;
import com.brinorix.mi.models.report.ColumnFormatModel;
import com.brinorix.mi.models.report.ColumnFormatModelImpl;
import com.brinorix.mi.models.report.ConditionalFormatModel;
import com.brinorix.mi.models.report.ConditionalFormatModelImpl;
import com.brinorix.mi.models.report.FilterFormatModel;
import com.brinorix.mi.models.report.FilterFormatModelImpl;
import com.brinorix.mi.models.report.KpiFormatModel;
import com.brinorix.mi.models.report.KpiFormatModelImpl;
import com.brinorix.mi.models.report.RelatedReportsFormatModel;
import com.brinorix.mi.models.report.RelatedReportsFormatModelImpl;
import com.brinorix.mi.models.report.ReportAnnotationsModel;
import com.brinorix.mi.models.report.ReportAnnotationsModelImpl;
import com.brinorix.mi.models.report.ReportFormatModel;
import com.brinorix.mi.models.report.ReportFormatModelImpl;
import com.brinorix.mi.models.report.SectionFormatModel;
import com.brinorix.mi.models.report.SectionFormatModelImpl;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.reportsummary.ReportSummary;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.FilterEntryViewModel;
import com.brinorix.util.LanguageInfo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Category;
import org.jgroups.util.UUID;

/**
 * Wraps one report definition together with per-view state: brushing selections, the filter
 * context, image ids and sort overrides. It also creates the format models that edit the report.
 */
public class ReportWrapperBean implements Serializable {

    static Category log = Category.getInstance(ReportWrapperBean.class.getName());

    private ReportDefinitionBean reportDefinition = null;
    private final AdvAnalyticalFuncPromptedParameterCollection advFuncUserPromptedParams = new AdvAnalyticalFuncPromptedParameterCollection();
    private SortedSet<Comparable> brushableDomainSelection = null;
    private SortedSet<Comparable> brushableRangeSelection = null;
    private boolean brushingExclude = false;

    private int animatedTimes = 0;

    private boolean colouredRefCode = false;

    public boolean isColouredRefCode() {
        return colouredRefCode;
    }

    public void setColouredRefCode(boolean colouredRefCode) {
        this.colouredRefCode = colouredRefCode;
    }

    private boolean colouredMetric = false;

    public boolean isColouredMetric() {
        return colouredMetric;
    }

    public void setColouredMetric(boolean colouredMetric) {
        this.colouredMetric = colouredMetric;
    }

    private FilterContext filterContext = null;

    private Integer overrideSortFieldId = null;
    private String overrideSortDirection = null;
    private Map<String, String> imageIds = null;
    private Map<String, BinaryObject> otherImages = null;

    /**
     * Created empty on first access, so the getter never returns null, even after a null is set.
     */
    public SortedSet<Comparable> getBrushableDomainSelection() {
        if (brushableDomainSelection == null) {
            brushableDomainSelection = new TreeSet<>();
        }
        return brushableDomainSelection;
    }

    public void setBrushableDomainSelection(SortedSet<Comparable> brushableDomainSelection) {
        this.brushableDomainSelection = brushableDomainSelection;
    }

    /**
     * Same lazy creation as the domain selection.
     */
    public SortedSet<Comparable> getBrushableRangeSelection() {
        if (brushableRangeSelection == null) {
            brushableRangeSelection = new TreeSet<>();
        }
        return brushableRangeSelection;
    }

    public void setBrushableRangeSelection(SortedSet<Comparable> brushableRangeSelection) {
        this.brushableRangeSelection = brushableRangeSelection;
    }

    public boolean getBrushingExclude() {
        return brushingExclude;
    }

    public void setBrushingExclude(boolean _brushingExclude) {
        this.brushingExclude = _brushingExclude;
    }

    /**
     * Created on first use and bound to this wrapper. Every later call returns the same context.
     */
    public FilterContext getFilterContext() {
        if (null == filterContext) {
            filterContext = new ReportLevelFilterContext(this);
        }
        return (filterContext);
    }

    public int getAnimatedTimes() {
        return animatedTimes;
    }

    public void setAnimatedTimes(int animatedTimes) {
        this.animatedTimes = animatedTimes;
    }

    /**
     * Creates an empty summary and stores it on the definition the first time, so later calls
     * return the same instance. reportDefinition must be set before this is called.
     */
    public ReportSummary getReportSummary() {
        if (reportDefinition.getReportSummary() == null) {
            reportDefinition.setReportSummary(new ReportSummary());
        }

        return reportDefinition.getReportSummary();
    }

    public void setReportSummary(ReportSummary reportSummary) {
        reportDefinition.setReportSummary(reportSummary);
    }

    public com.brinorix.mi.data.AdvAnalyticalFuncPromptedParameterCollection getAdvFuncUserPromptedParams() {
        return advFuncUserPromptedParams;
    }

    public Integer getReportId() {
        return getReportHeader().getReportId();
    }

    /**
     * Created on first access. getImageId and putImageId both go through this map.
     */
    public Map<String, String> getImageIdMap() {
        if (imageIds == null) {
            imageIds = new HashMap<>();
        }

        return imageIds;
    }

    public String getImageId(String imageRef) {
        return getImageIdMap().get(imageRef);
    }

    public void putImageId(String imageRef, String imageId) {
        getImageIdMap().put(imageRef, imageId);
    }

    /**
     * A null set through the setter is replaced by a new empty map on the next call.
     */
    public Map<String, BinaryObject> getOtherImages() {
        if (otherImages == null) {
            otherImages = new HashMap<>();
        }

        return otherImages;
    }

    public void setOtherImages(Map<String, BinaryObject> otherImages) {
        this.otherImages = otherImages;
    }

    /**
     * True only when a filter bean exists for this id.
     */
    public boolean isAnalyticalFuncParameterPrompt(Integer analyticalFuncParameterFilterId) {

        final boolean retVal = null != getAdvAnalyticalFuncParameterFilterBean(analyticalFuncParameterFilterId);
        return retVal;

    }

    @Override
    public String toString() {
        return ("Report Id: " + getReportId()) + "\nReport Name: " + getReportHeader().getReportName();
    }

    /**
     * Returns 0, never null, when no chart has order 1. Callers treat 0 as "no default chart".
     */
    public Integer getDefaultChartId() {
        // the default chart is the one with order 1
        for (ChartObject chartObject : getReportDefinition().getChartObjects().values()) {
            if (null != chartObject.getChart().getChartOrder() && chartObject.getChart().getChartOrder() == 1) {
                return (chartObject.getChart().getChartId());
            }
        }
        return 0;
    }

    /**
     * A null id falls back to the default chart. The result is null when no chart has that id,
     * including id 0.
     */
    public ChartObject getChart(Integer chartId) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        return getReportDefinition().getChartObjects().get(chartId);
    }

    /**
     * An id of 0 means no chart has order 1, so there is no default type.
     */
    public String getDefaultChartType() {
        Integer id = getDefaultChartId();
        if (id == null || id == 0) {
            return null;
        } else {
            String returnValue = null;
            ChartObject chartObject = getChart(id);
            if (chartObject != null) {
                returnValue = chartObject.getChart().getChartType();
            }

            return returnValue;
        }
    }

    public String getChartType(Integer chartId) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        if (chartId == null) {
            return null;
        } else {
            final ChartObject chartObject = getChart(chartId);
            if (chartObject != null && chartObject.getChart() != null) {
                return chartObject.getChart().getChartType();
            } else {
                return null;
            }
        }

    }

    public void removeCharts() {
        getReportDefinition().setChartObjects(null);
    }


    public ColumnFormatModel createColumnFormatModel(SessionBean session, Integer columnId) {
        return new ColumnFormatModelImpl(this, session, columnId);
    }

    public RelatedReportsFormatModel createRelatedReportsColumnFormatModel(SessionBean session, Integer columnId) {
        return new RelatedReportsFormatModelImpl(this, session, columnId);
    }

    public ReportFormatModel createReportFormatModel(SessionBean session) {
        return new ReportFormatModelImpl(this, session);
    }

    public FilterFormatModel createFilterFormatModel(SessionBean session, Integer field, FilterEntryViewModel filterEntryViewmodel, MIForm form) {
        return new FilterFormatModelImpl(this, field, session, filterEntryViewmodel, form);
    }

    /**
     * The chart must exist. A field id the chart does not hold passes a null field bean to the
     * model.
     */
    public ChartSeriesFormatModel createChartSeriesFormatModel(SessionBean session, Integer chartId, Integer field) {
        ChartFieldBean cbf = getChart(chartId).getChartFieldById(field);
        return new ChartSeriesFormatModelImpl(this, session, chartId, cbf);
    }

    public ChartSeriesFormatModel createPivotChartSeriesFormatModel(SessionBean session, Integer chartId, Integer field) {
        ChartFieldBean cbf = getChartField(chartId, field);

        if(cbf==null) {
            // no stored chart field for this id: use a placeholder Y-axis field
            ChartFieldBean cfb = new ChartFieldBean();
            cfb.setLocation("Y");
            cfb.setChartFieldId(field);
            cbf=cfb;
        }

        return new ChartSeriesFormatModelImpl(this, session, chartId, cbf);

    }

    public ChartSettingsFormatModel createChartSettingsFormatModel(SessionBean session, Integer chartId) {
        return new ChartSettingsFormatModelImpl(this, chartId, session);
    }

    public ChartTitleFormatModel createChartTitleFormatModel(SessionBean session, Integer chartId) {
        return new ChartTitleFormatModelImpl(this, chartId, session);
    }

    public ChartLegendFormatModel createChartLegendFormatModel(SessionBean session, Integer chartId) {
        return new ChartLegendFormatModelImpl(this, chartId, session);
    }

    public ChartAxisFormatModel createChartAxisFormatModel(SessionBean session, Integer chartId, Integer axis) {
        return new ChartAxisFormatModelImpl(this, chartId, session, axis);
    }

    public ChartBackgroundFormatModel createChartBackgroundFormatModel(SessionBean session, Integer chartId) {
        return new ChartBackgroundFormatModelImpl(this, chartId, session);
    }

    public ChartLabelFormatModel createChartLabelFormatModel(SessionBean session, Integer chartId) {
        return new ChartLabelFormatModelImpl(this, chartId, session);
    }

    public ChartGISFormatModel createChartGISFormatModel(Integer chartId, Integer limit, LanguageInfo languageInfo) {
        return new ChartGISFormatModelImpl(this, chartId, limit, languageInfo);
    }

    public SectionFormatModel createSectionFormatModel(SessionBean session, Integer sectionId) {
        return new SectionFormatModelImpl(this, session, sectionId);
    }

    public ConditionalFormatModel createConditionalFormatModel(SessionBean session, Integer conditionalId) {
        return new ConditionalFormatModelImpl(this, session, conditionalId);
    }

    public ReportAnnotationsModel createReportAnnotationsModel(SessionBean session, MIForm mIForm) {
        return new ReportAnnotationsModelImpl(this, session, mIForm);
    }

    public ChartCombiFormatModel createCombiFormatModel(SessionBean session, Integer chartId, int combiId) {
        return new ChartCombiFormatModelImpl(this, combiId, chartId);
    }


    public KpiFormatModel createKpiFormatModel(SessionBean session) {
        return new KpiFormatModelImpl(this, session);
    }

    public boolean hasChart() {
        return getReportDefinition().hasChart();
    }

    public boolean hasUsableChart() {
        return getReportDefinition().hasUsableChart();
    }

    /**
     * The chart, or the default chart when chartId is null, must exist.
     */
    public void setChartType(Integer chartId, String chartType) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        getChart(chartId).getChart().setChartType(chartType);
    }

    /**
     * Sorts the given list in place by ascending location order and returns that same list.
     */
    private List<ChartFieldBean> sortChartFields(List<ChartFieldBean> list) {

        Collections.sort(list, new Comparator<ChartFieldBean>() {
            @Override
            public int compare(ChartFieldBean s1, ChartFieldBean s2) {
                // Sort by location order
                return s1.getLocationOrder() - s2.getLocationOrder();
            }
        });

        return list;
    }

    /**
     * Returns fields in ascending location order, and an empty list when the chart does not exist.
     * Every field's location must be non-null, since equals is called on it.
     */
    public List<ChartFieldBean> getChartFields(Integer chartId, String location) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        if(getChart(chartId)==null)
            return new ArrayList<ChartFieldBean>();

        List<ChartFieldBean> list = new ArrayList();

        for (Iterator<ChartFieldBean> iterator = getChart(chartId).getAllChartFieldsIdMap().values().iterator(); iterator.hasNext(); ) {
            ChartFieldBean element = iterator.next();
            if (element.getLocation().equals(location)) {
                list.add(element);
            }
        }

        return sortChartFields(list);
    }

    /*
     * Returns the chart fields for the given chartId and location that are not
     * analytic chart fields (chartAnalyticFieldUUID = null).
     */
    public List<ChartFieldBean> getChartFields(Integer chartId, String location, boolean excludeAnalytic) {
        List<ChartFieldBean> results = new ArrayList<ChartFieldBean>();
        List<ChartFieldBean> allFieldsInLocation = getChartFields(chartId, location);

        for (ChartFieldBean chartFieldBean : allFieldsInLocation) {
            if (chartFieldBean.getChartAnalyticFieldUUID() == null) {// skip analytic fields
                results.add(chartFieldBean);
            }
        }

        return results;
    }

    /**
     * Returns every field of the chart in map order, not sorted. The chart must exist.
     */
    public List<ChartFieldBean> getChartFields(Integer chartId) {
        ChartObject co = getChart(chartId);
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        return new ArrayList(co.getAllChartFieldsIdMap().values());
    }

    /**
     * Returns the first field at the location whose order equals locationOrder, or null.
     * locationOrder must not be null.
     */
    public ChartFieldBean getChartField(Integer chartId, String location, Integer locationOrder) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        List<ChartFieldBean> list = getChartFields(chartId, location);
        ChartFieldBean cb = null;

        if (list != null) {
            for (Iterator<ChartFieldBean> iterator = list.iterator(); iterator.hasNext(); ) {
                ChartFieldBean element = iterator.next();
                if (locationOrder.equals(element.getLocationOrder())) {
                    cb = element;
                    break;
                }
            }
        }

        return cb;
    }

    /**
     * The list is sorted, so this is the field with the lowest location order at that location, or
     * null if there is none.
     */
    public ChartFieldBean getChartField(Integer chartId, String location) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        List<ChartFieldBean> list = getChartFields(chartId, location);
        ChartFieldBean cb = null;
        if (list != null && list.size() > 0) {
            cb = list.get(0);
        }

        return cb;
    }

    /**
     * Returns null both for a missing chart and for a field id the chart does not hold.
     */
    public ChartFieldBean getChartField(Integer chartId, Integer field) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }


        ChartObject co = getChart(chartId);
        if(co==null)
            return null;
        else
            return  co.getChartFieldById(field);
    }

    /**
     * The new bean takes the next id from MIReportProcess.getNextSequenceId(). The target chart,
     * or the default chart when chartId is null, must exist.
     */
    public void addChartField(Integer field, Integer chartId, String location, Integer fieldId, String limit, String gisCountry, String dbName) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        ChartFieldBean cb = null;
        cb = new ChartFieldBean(getReportId(), field, chartId, location, fieldId, MIReportProcess.getNextSequenceId(), limit, gisCountry, dbName);
        getChart(chartId).addChartField(cb);
    }

    /**
     * chartId is not defaulted here, so it must name an existing chart. The random UUID is the
     * only handle returned to the caller for the new trend.
     */
    public String addChartAnalyticField(Integer field, Integer chartId, ChartTrendType type) {
        final String uuid = UUID.randomUUID().toString();
        ChartAnalyticFieldBean topField = new ChartAnalyticFieldBean(uuid, field, type.name(), null);

        getChart(chartId).addChartTrend(topField);
        return topField.getChartAnalyticFieldUUID();
    }

    /**
     * The change status is set on the bean itself before the bean is detached from its chart.
     */
    public void removeChartField(ChartFieldBean field) {
        field.setEBChangeStat((byte) 3);
        getChart(field.getChartId()).removeChartField(field);
    }

    /**
     * The chart must exist. The int field is boxed to look up the location's field map.
     */
    public ChartFieldBean getChartFieldByLocationFieldId(Integer chartId, String location, int field) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }
        return getChart(chartId).getChartFieldMap(location).get(field);
    }

    /**
     * Which field carries colour depends on whether the output code is "PIVOT" and on the chart
     * type. The result is null when no colour definition applies.
     */
    public ChartFieldBean getChartColourField(Integer chartId) {
        ChartFieldDefinition def = ChartFieldDefinitions.getColourFieldDefinition("PIVOT".equals(getReportHeader().getDataOutputCode()), getChartType(chartId));
        ChartFieldBean cbf = null;
        if (def != null) {
            cbf = getChartField(chartId, def.getAxisCode());
        }
        return cbf;
    }

    /**
     * Logs a warning and returns null for a missing chart, and returns null when no field at the
     * location has that order.
     */
    public ChartFieldBean getChartFieldByLocationOrder(Integer chartId, String location, int locationOrder) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        ChartObject co = getChart(chartId);
        if (co == null) {
            log.warn("Chart not found : "+chartId);
            return null;
        } else {
            for(ChartFieldBean cb : co.getChartFieldMap(location).values()) {
                if (locationOrder == cb.getLocationOrder())
                    return cb;
            }
        }
        return null;
    }

    /**
     * Fields with a null field id are skipped. The others are unboxed and compared by value
     * against fieldId.
     */
    public List<ChartFieldBean> getChartFieldsForId(Integer chartId, int fieldId) {
        ChartObject co = getChart(chartId);
        ArrayList<ChartFieldBean> list = new ArrayList<>();
        if (co != null) {
            for(ChartFieldBean bean : co.getAllChartFieldsIdMap().values()) {
                if (bean.getFieldId() != null) {
                    if (bean.getFieldId() == fieldId) {
                        list.add(bean);
                    }
                }
            }
        }
        return list;
    }

    public Map<Integer, ChartFieldBean> getChartFieldsAsMap(Integer chartId, String location) {
        List<ChartFieldBean> list = getChartFields(chartId, location);

        // Keyed by field id. Because the list is sorted by location order, a later field with the
        // same id replaces an earlier one.
        Map<Integer, ChartFieldBean> map = new HashMap();

        for (Iterator<ChartFieldBean> iterator = list.iterator(); iterator.hasNext(); ) {
            ChartFieldBean chartFieldBean = iterator.next();
            map.put(chartFieldBean.getFieldId(), chartFieldBean);
        }

        return map;
    }

    /**
     * Sets a single-level sort. Levels 2 to 5 are always cleared, so any earlier multi-level sort
     * is dropped. A null field, or one findColumn does not place (below 0), clears level 1 as
     * well.
     */
    public void setSortField(Integer field, String direction) {
        int col = -1;

        if (field != null) {
            col = findColumn(field);
        }

        if (col < 0) {
            setMappedFormat("REPORT||SORTCOLBYFIELD", "");
            setMappedFormat("REPORT||SORTDIRECTION", "");
        } else {
            setMappedFormat("REPORT||SORTCOLBYFIELD", String.valueOf(field));
            setMappedFormat("REPORT||SORTDIRECTION", direction);
        }

        setMappedFormat("REPORT||SORTCOL2BYFIELD", "");
        setMappedFormat("REPORT||SORTCOL3BYFIELD", "");
        setMappedFormat("REPORT||SORTCOL4BYFIELD", "");
        setMappedFormat("REPORT||SORTCOL5BYFIELD", "");
        setMappedFormat("REPORT||SORTDIRECTION2", "");
        setMappedFormat("REPORT||SORTDIRECTION3", "");
        setMappedFormat("REPORT||SORTDIRECTION4", "");
        setMappedFormat("REPORT||SORTDIRECTION5", "");
    }

    /**
     * Removes one field from the five-level sort held in report formats and moves lower levels up
     * one place.
     */
    public void removeSortField(Integer field) {
        List<Object> fields = new ArrayList<Object>();
        List<String> directions = new ArrayList<String>();

        ReportFormatBean field1 = getReportFormat("REPORT", null, "SORTCOLBYFIELD");
        fields.add(field1 == null ? null : field1.getFormatValue());
        ReportFormatBean field2 = getReportFormat("REPORT", null, "SORTCOL2BYFIELD");
        fields.add(field2 == null ? null : field2.getFormatValue());
        ReportFormatBean field3 = getReportFormat("REPORT", null, "SORTCOL3BYFIELD");
        fields.add(field3 == null ? null : field3.getFormatValue());
        ReportFormatBean field4 = getReportFormat("REPORT", null, "SORTCOL4BYFIELD");
        fields.add(field4 == null ? null : field4.getFormatValue());
        ReportFormatBean field5 = getReportFormat("REPORT", null, "SORTCOL5BYFIELD");
        fields.add(field5 == null ? null : field5.getFormatValue());

        ReportFormatBean direction1 = getReportFormat("REPORT", null, "SORTDIRECTION");
        directions.add(direction1 == null ? null : direction1.getFormatCode());
        ReportFormatBean direction2 = getReportFormat("REPORT", null, "SORTDIRECTION2");
        directions.add(direction2 == null ? null : direction2.getFormatCode());
        ReportFormatBean direction3 = getReportFormat("REPORT", null, "SORTDIRECTION3");
        directions.add(direction3 == null ? null : direction3.getFormatCode());
        ReportFormatBean direction4 = getReportFormat("REPORT", null, "SORTDIRECTION4");
        directions.add(direction4 == null ? null : direction4.getFormatCode());
        ReportFormatBean direction5 = getReportFormat("REPORT", null, "SORTDIRECTION5");
        directions.add(direction5 == null ? null : direction5.getFormatCode());

        // Stays -1 when the field is in none of the five slots, and then no slot is rewritten. The
        // field must not be null, because it is the receiver of equals.
        int i = -1;
        for (int k = 0; k < fields.size(); k++) {
            if (field.equals(fields.get(k))) {
                i = k;
                break;
            }
        }

        // Both lists were filled slot by slot, so index i names the same sort level in each.
        // Removing at i from both keeps every field paired with its direction. For example, slots
        // [7, 3, 9, null, null] with field 3 removed become [7, 9, null, null].
        if (i >= 0) {
            fields.remove(i);
            directions.remove(i);

            // shift the remaining sort fields up one position
            for (int j = 0; j < fields.size(); j++) {
                // Slot 1 has no number in its key and slots 2 to 4 do ("SORTCOL2BYFIELD" and so
                // on). The four remaining entries are written back into slots 1 to 4.
                setMappedFormat("REPORT||SORTCOL" + (j == 0 ? "" : String.valueOf(j + 1)) + "BYFIELD", fields.get(j) == null ? null : ((Integer) fields.get(j)).toString());
                setMappedFormat("REPORT||SORTDIRECTION" + (j == 0 ? "" : String.valueOf(j + 1)), directions.get(j));
            }

            // After the shift, slot 5 still holds the old value, so its entries are deleted from
            // the format list. The loop above never writes slot 5.
            ReportFormatBean bean = getReportFormat("REPORT", null, "SORTCOL5BYFIELD");
            if (bean != null) {
                getReportFormatList().remove(bean);
            }

            bean = getReportFormat("REPORT", null, "SORTDIRECTION5");

            if (bean != null) {
                getReportFormatList().remove(bean);
            }
        }

        // The override sort is cleared whether or not the field was found in the stored slots.
        if (field.equals(overrideSortFieldId)) {
            overrideSortFieldId = null;
            overrideSortDirection = null;
        }
    }

}
