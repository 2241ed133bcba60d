/*
 * Builds the settings model behind a chart's series-format screen, for one chart of a report and,
 * optionally, one selected chart field (the series being edited). Per-series getters look up a
 * stored format record by format code, chart id and the selected field's chart field id, while
 * chart-level getters look up a "CHART" format record for the chart id. Each turns the record into
 * a display string, a fixed default or null. The list builders walk the chart's fields, drop those
 * with chart field problems, and label each one with its translated report field name or, on
 * geo-pack layers, with the demographic's default name. getCustomValues assembles the drop-down
 * option lists under setting keys; apart from the values fixed in the constructor, nothing is
 * cached, so each call reads the wrapper's current state.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.HeatColourSets;
import com.brinorix.mi.charting.auto.ChartFieldProblem;
import com.brinorix.mi.charting.trending.ChartTrendSubType;
import com.brinorix.mi.charting.trending.ChartTrendType;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.data.ChartAnalyticFieldBean;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.geopack.GeoPackCache;
import com.brinorix.mi.geopack.GeoPackDemographic;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportChartProcess;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilColour;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * When the selected chart field is null, the per-series getters return null, false, an empty map
 * or, for the metric colour getters, an empty string; the chart-level getters and the field-list
 * builders still work, because they depend only on the chart id.
 */
public class ChartSeriesFormatModelImpl implements ChartSeriesFormatModel {

    private ReportWrapperBean rwb;
    private String chartType;
    private Integer chartId;
    private ChartFieldBean cfb;
    private SessionBean sb;
    private TranslationCache tc;
    /**
     * Both auto types are resolved only when the stored chart type is "AUTO"; for every other
     * chart type they stay null, and getAutoChartType and getAutoChartSubType then return null.
     */
    private ChartType autoChartType;
    private ChartType autoChartSubType;
    /**
     * These three flags are returned by their getters and nothing in this class assigns them, so
     * each stays Boolean.FALSE for the model's lifetime.
     */
    private Boolean colourOnly = Boolean.FALSE;
    private Boolean sortTypeOnly = Boolean.FALSE;
    private Boolean sortDirectionOnly = Boolean.FALSE;

    /**
     * The chart type is read from the wrapper once, here, so getChartType keeps returning this
     * value even if the wrapper's chart type changes later. cfb may be null, which builds a model
     * for the chart as a whole rather than for one series. For "AUTO" charts the concrete type and
     * subtype that ChartUtil derives for the chart are captured as well.
     */
    public ChartSeriesFormatModelImpl(final ReportWrapperBean rwb, final SessionBean sb, final Integer chartId, final ChartFieldBean cfb) {
        this.rwb = rwb;
        this.sb = sb;
        this.chartId = chartId;
        chartType = rwb.getChartType(chartId);
        this.cfb = cfb;
        if ("AUTO".equals(chartType)) {
            autoChartType = ChartUtil.getAutoChartType(rwb, chartId);
            autoChartSubType = ChartUtil.getAutoSubChartType(rwb, chartId);
        }
        // tc is fetched with the session passed in; every translated field name this class builds
        // goes through tc.getReportFieldName.
        tc = TranslationCache.getInstance(sb);
    }

    @Override
    public Integer getReportId() {
        return rwb.getReportId();
    }

    /**
     * Lists the chart's trend fields: chart fields that carry an analytic field UUID, whose
     * analytic function type ChartUtil accepts for this chart, and that have no chart field
     * problem. Each entry's value is the chart field id. Its label is the trend name prefix,
     * followed by the translated source field name in parentheses when the analytic field's source
     * field exists. For example, prefix P and field name N give "P (N)". The function type must
     * name a ChartTrendType constant, because Enum.valueOf throws for any other name.
     */
    public ArrayList<CustomValue<Integer>> getTrendingFields() {
        final ArrayList<CustomValue<Integer>> retval = new ArrayList<CustomValue<Integer>>();
        //Ignore it if it has a chart problem
        final Set<Integer> problemFieldIds = rwb.getChart(chartId).getFieldProblemsAsMap().keySet();
        final List<ChartFieldBean> chartFieldBeans = rwb.getChartFields(chartId);
        for (final ChartFieldBean cfb : chartFieldBeans) {
            // Plain (non-analytic) fields are never trend fields, so they are skipped before the
            // analytic field lookup.
            if (cfb.getChartAnalyticFieldUUID() == null) {
                continue;
            }
            final ChartAnalyticFieldBean analyticField = rwb.getChart(chartId).getAnalyticField(cfb.getChartAnalyticFieldUUID());
            if (ChartUtil.isTrendTypeValidForChart(rwb, chartId, ChartTrendType.valueOf(analyticField.getFunctionType()))) {
                if (problemFieldIds.contains(cfb.getChartFieldId())) {
                    continue;
                }
                final ReportFieldBean field = rwb.getFields().get(analyticField.getFieldId());

                final String namePrefix = ChartUtil.getTrendFieldNamePrefix(analyticField);
                String fieldName;
                // A trend whose analytic field has no matching report field is still listed, but
                // its label is just the prefix, without parentheses.
                if (field == null) {
                    fieldName = namePrefix;
                } else {
                    final String reportFieldName = tc.getReportFieldName(rwb.getReportHeader().getPublishUUID(), field,
                            rwb.getTemplateForField(field.getFieldId()), rwb.getReportView().getPublishUUID());
                    fieldName = namePrefix + " (" + reportFieldName + ")";
                }
                retval.add(new CustomValue<Integer>(cfb.getChartFieldId(), fieldName));
            }
        }
        return retval;
    }

    /**
     * Returns only the sortable chart fields that are not already shown in one of the other field
     * lists. retval gathers the series, colour, size and time-animation entries purely to exclude
     * them, and is never returned. For example, if chart field 10 is a series field and chart
     * field 11 is sortable but in no other list, the result holds only 11. The order of the result
     * follows rwb.getChartFields.
     */
    public ArrayList<CustomValue<Integer>> getSortingFields() {
        final ArrayList<CustomValue<Integer>> retval = new ArrayList<CustomValue<Integer>>();
        //Ignore it if it has a chart problem
        final Set<Integer> problemFieldIds = rwb.getChart(chartId).getFieldProblemsAsMap().keySet();
        final List<ChartFieldBean> chartFieldBeans;

        // FIELDS
        retval.addAll(getReportFields());

        // COLOURS
        retval.addAll(getColourFields());

        // SIZES
        retval.addAll(getSizeFields());

        // TIME ANIMATIONS
        retval.addAll(getTimeAnimationFields());

        // SORTING FIELDS (that are not already in the Series Field list)
        final ArrayList<CustomValue<Integer>> sortingFields = new ArrayList<CustomValue<Integer>>();
        chartFieldBeans = rwb.getChartFields(chartId);
        for (final ChartFieldBean cfb : chartFieldBeans) {
            // ChartUtil.fieldHasSort decides sortability; fields that fail it are skipped before
            // the problem and duplicate checks.
            if (!isHasSortingOptions(cfb)) {
                continue;
            }
            if (problemFieldIds.contains(cfb.getChartFieldId())) {
                continue;
            }
            boolean isSeriesField = false;
            final ReportFieldBean reportFieldBean = rwb.getFields().get(cfb.getFieldId());
            // This is a linear scan over every list gathered above, matched on chart field id, so
            // the cost grows with the number of fields times the number of gathered entries.
            for (final CustomValue<Integer> val : retval) {
                if (Objects.equals(val.getValue(), cfb.getChartFieldId())) {
                    //this field is already in the series list, so don't duplicate below
                    isSeriesField = true;
                    break;
                }
            }
            if (!isSeriesField) {
                sortingFields.add(new CustomValue<Integer>(cfb.getChartFieldId(), getFieldName(reportFieldBean)));
            }
        }
        return sortingFields;
    }

    /**
     * For pivot reports, walks the PIVOTFORMAT records by series index 1, 2, 3 and so on, stopping
     * at the first index with no record. Each entry's value is the index and its label is the
     * record's description, or "" when that is null. For example, records at indexes 1 and 2 give
     * two entries; if index 2 is missing, the walk stops after 1 even when index 3 exists.
     * Non-pivot reports get the fields whose series setting is SERIES.
     */
    @Override
    public ArrayList<CustomValue<Integer>> getReportFields() {
        if ("PIVOT".equals(rwb.getReportHeader().getDataOutputCode())) {
            //create the pivot format record for displays.
            int counter = 1;
            ReportFormatBean pivotFormatBean = rwb.getReportFormatForChartSeries("PIVOTFORMAT", chartId, 1);
            final ArrayList<CustomValue<Integer>> retval = new ArrayList<CustomValue<Integer>>();
            while (pivotFormatBean != null) {
                String description = "";
                if (pivotFormatBean.getDescription() == null) {
                    description = "";
                } else {
                    description = pivotFormatBean.getDescription();
                }
                retval.add(new CustomValue<Integer>(counter, description));
                //go to the next pivot.
                counter++;
                pivotFormatBean = rwb.getReportFormatForChartSeries("PIVOTFORMAT", chartId, counter);
            }
            return retval;
        }
        return getSeriesFields(ChartUtil.SeriesSettingType.SERIES);
    }

    /**
     * rfb must be non-null, since its field id is read before any lookup; the name is translated
     * against the field's template and the publish UUIDs of both the report header and the report
     * view.
     */
    private String getFieldName(final ReportFieldBean rfb) {
        final ReportFieldTemplateBean rftb = rwb.getTemplateForField(rfb.getFieldId());
        final String reportPUUID = rwb.getReportHeader().getPublishUUID();
        final String viewPUUID = rwb.getReportView().getPublishUUID();
        return tc.getReportFieldName(reportPUUID, rfb, rftb, viewPUUID);
    }

    @Override
    public ArrayList<CustomValue<Integer>> getColourFields() {
        return getSeriesFields(ChartUtil.SeriesSettingType.COLOUR);
    }

    public ArrayList<CustomValue<Integer>> getMetricColourFields() {
        return getSeriesFields(ChartUtil.SeriesSettingType.METRICCOLOUR);
    }

    @Override
    public ArrayList<CustomValue<Integer>> getSizeFields() {
        return getSeriesFields(ChartUtil.SeriesSettingType.SIZE);
    }

    /**
     * Shared builder for the series, colour, metric colour, size and animation lists. It keeps the
     * chart fields whose ChartUtil series setting equals the requested one, skipping problem
     * fields and trend fields. On geo-pack layers, only fields with a demographic UUID are listed,
     * labelled with the demographic's default name; fields without one are left out entirely.
     * Every other field is labelled with its translated report field name. The geo-pack test uses
     * the field's own chart id rather than the model's chartId.
     */
    private ArrayList<CustomValue<Integer>> getSeriesFields(final ChartUtil.SeriesSettingType setting) {
        //Ignore it if it has a chart problem
        final Set<Integer> problemFieldIds = rwb.getChart(chartId).getFieldProblemsAsMap().keySet();
        final ArrayList<CustomValue<Integer>> retval = new ArrayList<CustomValue<Integer>>();
        // getAutoChartSubType is null unless the chart is "AUTO", so this early empty return for
        // SIZE applies only to auto charts whose subtype resolved to TREEMAP; every other setting
        // still proceeds for a treemap.
        if ("TREEMAP".equals(getAutoChartSubType())) {
            if (ChartUtil.SeriesSettingType.SIZE == setting) {
                return retval;
            }
        }

        final List<ChartFieldBean> chartFieldBeans = rwb.getChartFields(chartId);
        for (final ChartFieldBean cfb : chartFieldBeans) {
            if (problemFieldIds.contains(cfb.getChartFieldId())) {
                continue;
            }
            if (cfb.getChartAnalyticFieldUUID() != null) {
                continue;
            }
            final ChartUtil.SeriesSettingType chartSetting = ChartUtil.getFieldSeriesSettingsType(rwb, chartId, cfb.getChartFieldId());
            if (chartSetting == setting) {
                final ReportFieldBean reportFieldBean = rwb.getFields().get(cfb.getFieldId());
                if (rwb.isGeoPackLayer(cfb.getChartId())) {
                    if (cfb.getGeoPackDemographicUUID() != null) {
                        final GeoPackDemographic demographic = GeoPackCache.GetDemographic(cfb.getGeoPackDemographicUUID());
                        retval.add(new CustomValue<Integer>(cfb.getChartFieldId(), demographic.getDefaultName()));
                    }
                } else {
                    retval.add(new CustomValue<Integer>(cfb.getChartFieldId(), getFieldName(reportFieldBean)));
                }
            }
        }
        return retval;
    }

    public ArrayList<CustomValue<Integer>> getTimeAnimationFields() {
        return getSeriesFields(ChartUtil.SeriesSettingType.ANIMATION);
    }

    /**
     * Per-series getters follow one pattern: null when no field is selected, otherwise the format
     * code of the record keyed by this code, the chart id and the selected chart field id, or null
     * when no such record exists.
     */
    @Override
    public String getSeriescolor() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean colour = rwb.getReportFormatForChartSeries("SERIESCOLOR", chartId, cfb.getChartFieldId());
        if (colour != null) {
            retval = colour.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSeriesbordercolour() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean colour = rwb.getReportFormatForChartSeries("SERIESBORDERCOLOUR", chartId, cfb.getChartFieldId());
        if (colour != null) {
            retval = colour.getFormatCode();
        }
        return retval;
    }

    /**
     * Unlike its neighbours, this getter returns the record's numeric format value as text rather
     * than its format code.
     */
    @Override
    public String getSeriesborderwidth() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean width = rwb.getReportFormatForChartSeries("SERIESBORDERWIDTH", chartId, cfb.getChartFieldId());
        if (width != null) {
            retval = width.getFormatValue().toString();
        }
        return retval;
    }

    @Override
    public String getSeriesshowalerts() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean alertsBean = rwb.getReportFormatForChartSeries("SERIESSHOWALERTS", chartId, cfb.getChartFieldId());
        if (alertsBean != null) {
            retval = alertsBean.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSeriesalertposition() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean alertsBean = rwb.getReportFormatForChartSeries("SERIESALERTPOSITION", chartId, cfb.getChartFieldId());
        if (alertsBean != null) {
            retval = alertsBean.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSeriesalertstyle() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean alertsBean = rwb.getReportFormatForChartSeries("SERIESALERTSTYLE", chartId, cfb.getChartFieldId());
        if (alertsBean != null) {
            retval = alertsBean.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSerieschart() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormatForChartSeries("SERIESCHART", chartId, cfb.getChartFieldId());
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSeriesstyle() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormatForChartSeries("SERIESSTYLE", chartId, cfb.getChartFieldId());
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSerieslinethickness() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormatForChartSeries("SERIESLINETHICKNESS", chartId, cfb.getChartFieldId());
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    /**
     * An empty or missing line style falls back to "DASHED", but only for trend fields. For a
     * plain field, the stored value is returned as it is: null when there is no record, or "" when
     * an empty code is stored.
     */
    @Override
    public String getSerieslinestyle() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormatForChartSeries("SERIESLINESTYLE", chartId, cfb.getChartFieldId());
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        if (UtilString.isNullOrEmpty(retval)) {
            if (cfb.getChartAnalyticFieldUUID() != null) {
                return "DASHED";
            }
            return retval;
        }
        return retval;
    }

    @Override
    public String getShowlineshapes() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormatForChartSeries("SHOWLINESHAPES", chartId, cfb.getChartFieldId());
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSeriesbackgroundcolour() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormatForChartSeries("SERIESBACKGROUNDCOLOUR", chartId, cfb.getChartFieldId());
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSeriesopacity() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormatForChartSeries("SERIESOPACITY", chartId, cfb.getChartFieldId());
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getRadarseriesopacity() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormatForChartSeries("RADARSERIESOPACITY", chartId, cfb.getChartFieldId());
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSeriesborderstyle() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormatForChartSeries("SERIESBORDERSTYLE", chartId, cfb.getChartFieldId());
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSerieslabel() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormatForChartSeries("SERIESLABEL", chartId, cfb.getChartFieldId());
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSeriessecondaryaxis() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormatForChartSeries("SERIESSECONDARYAXIS", chartId, cfb.getChartFieldId());
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSeriesstylegradient() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean consistentSize = rwb.getReportFormatForChartSeries("SERIESSTYLEGRADIENT", chartId, cfb.getChartFieldId());
        if (consistentSize != null) {
            retval = consistentSize.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSeriescolortwo() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean otherColour = rwb.getReportFormatForChartSeries("SERIESCOLORTWO", chartId, cfb.getChartFieldId());
        if (otherColour != null) {
            retval = otherColour.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getSeriestrend() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean trend = rwb.getReportFormatForChartSeries("SERIESTREND", chartId, cfb.getChartFieldId());
        if (trend != null) {
            retval = trend.getFormatCode();
        }
        return retval;
    }

    /**
     * Returns the record's description, not its format code. The selected chart field id is used
     * as the series index, which getReportFields numbers 1, 2, 3 and so on for pivot reports.
     */
    @Override
    public String getPivotformat() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean formatBean = rwb.getReportFormatForChartSeries("PIVOTFORMAT", chartId, cfb.getChartFieldId());
        if (formatBean != null) {
            retval = formatBean.getDescription();
        }
        return retval;
    }

    /**
     * Chart-level getters like this one key the record on the "CHART" type and the chart id alone,
     * so they work the same whether or not a field is selected.
     */
    @Override
    public String getMaxcolour() {
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormat("CHART", null, "MAXCOLOUR", null, chartId);
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getAnimationspeed() {
        String retval = null;
        final ReportFormatBean animationSpeedFormatBean = rwb.getReportFormat("CHART", null, "ANIMATIONSPEED", null, chartId);
        if (animationSpeedFormatBean != null) {
            retval = animationSpeedFormatBean.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getColdivergetype() {
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormat("CHART", null, "COLDIVERGETYPE", null, chartId);
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getDivergetop() {
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormat("CHART", null, "DIVERGETOP", null, chartId);
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getDivergebottom() {
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormat("CHART", null, "DIVERGEBOTTOM", null, chartId);
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getDivergemiddle() {
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormat("CHART", null, "DIVERGEMIDDLE", null, chartId);
        if (subChart != null) {
            retval = subChart.getFormatCode();
        }
        return retval;
    }

    /**
     * Unlike getMapbandcolour, this passes a non-null final argument to UtilColour.getColourList
     * and returns the list as it is, with no check on its size.
     */
    @Override
    public ArrayList<String> getGroupheatcolourscheme() {
        final ArrayList<String> hexValues = UtilColour.getColourList(rwb, "GROUPHEATCOLOURSCHEME", chartId, "CT0");
        return hexValues;
    }

    @Override
    public String getBubbleshading() {
        String retval = null;
        final ReportFormatBean shading = rwb.getReportFormat("CHART", null, "BUBBLESHADING", null, chartId);
        if (shading != null) {
            retval = shading.getFormatCode();
        }
        return retval;
    }

    /**
     * The GIS base point size, opacity and polygon opacity are stored as numeric format values and
     * returned as their string form, rather than as format codes.
     */
    @Override
    public String getGisbasepointsize() {
        String retval = null;
        final ReportFormatBean basePointSize = rwb.getReportFormat("CHART", null, "GISBASEPOINTSIZE", null, chartId);
        if (basePointSize != null) {
            retval = basePointSize.getFormatValue().toString();
        }
        return retval;
    }

    @Override
    public String getGisopacity() {
        String retval = null;
        final ReportFormatBean opacity = rwb.getReportFormat("CHART", null, "GISOPACITY", null, chartId);
        if (opacity != null) {
            retval = opacity.getFormatValue().toString();
        }
        return retval;
    }

    @Override
    public String getGisbordercolour() {
        String retval = null;
        final ReportFormatBean borderColour = rwb.getReportFormat("CHART", null, "GISBORDERCOLOUR", null, chartId);
        if (borderColour != null) {
            retval = borderColour.getFormatCode();
        }
        return retval;
    }

    @Override
    public String getGispolygonopacity() {
        String retval = null;
        final ReportFormatBean basePointSize = rwb.getReportFormat("CHART", null, "GISPOLYGONOPACITY", null, chartId);
        if (basePointSize != null) {
            retval = basePointSize.getFormatValue().toString();
        }
        return retval;
    }

    /**
     * Reads the CUSTOMGISCOLOURS org parameter for the session's person-search IP org and splits
     * it into colours; any exception from the lookup or the split is swallowed and leaves the list
     * empty. The result is then padded to at least two colours: an empty list becomes ["#FFFFFF",
     * "#FF0000"], and a single colour c becomes [c, "#FF0000"]. Lists with two or more colours are
     * returned unchanged.
     */
    public ArrayList<String> getConfigmapbandcolours() {
        final ArrayList<String> retval = new ArrayList<String>();
        try {
            final ArrayList<String> colours = UtilString.splitColorString(OrgCache.getInstance().getOrgParm(
                    sb.getPersonSearchIpOrg(), "CUSTOMGISCOLOURS"));
            for (final String colour : colours) {
                retval.add(colour);
            }
        } catch (final Exception e) {
            //ignore, we are not using the config parm value
        }
        if (retval.size() == 0) {
            retval.add("#FFFFFF");
        }
        if (retval.size() == 1) {
            retval.add("#FF0000");
        }
        return retval;
    }

    /**
     * Guarantees at least two band colours: a scheme with fewer than two colours is replaced
     * entirely by the org-configured list, which getConfigmapbandcolours always pads to two or
     * more.
     */
    @Override
    public ArrayList<String> getMapbandcolour() {
        final ArrayList<String> hexValues = new ArrayList<String>();

        final ArrayList<String> fromColourScheme = UtilColour.getColourList(rwb, "MAPBANDCOLOUR", chartId, null);
        if (fromColourScheme.size() < 2) { //not enough colours, use the configurable master parms
            return getConfigmapbandcolours();
        }
        return fromColourScheme;
    }

    @Override
    public String getColourclasses() {
        String retval = null;
        final ReportFormatBean colourClasses = rwb.getReportFormat("CHART", null, "COLOURCLASSES", null, chartId);
        if (colourClasses != null) {
            retval = colourClasses.getFormatCode();
        }
        return retval;
    }

    /**
     * The class count is stored as a numeric format value and is returned as its string form.
     */
    @Override
    public String getClasscount() {
        String retval = null;
        final ReportFormatBean classCount = rwb.getReportFormat("CHART", null, "CLASSCOUNT", null, chartId);
        if (classCount != null) {
            retval = classCount.getFormatValue().toString();

        }
        return retval;
    }

    /**
     * Returns "YES" whenever a SLIDERSERIES record exists with a non-null numeric value, whatever
     * that value is, so a stored 0 also gives "YES". A missing record, or one without a value,
     * gives "NO".
     */
    @Override
    public String getSliderseries() {
        String retval = null;
        String sliderSeries = null;
        final ReportFormatBean sliderSeriesFlag = rwb.getReportFormat("CHART", null, "SLIDERSERIES", null, chartId);
        if (sliderSeriesFlag != null) {
            if (sliderSeriesFlag.getFormatValue() != null) {
                sliderSeries = "YES";
            } else {
                sliderSeries = "NO";
            }
        } else {
            sliderSeries = "NO";
        }

        retval = sliderSeries;
        return retval;
    }

    @Override
    public String getChartType() {
        return chartType;
    }

    /**
     * Both auto getters return the enum constant's name, or null for charts that are not "AUTO".
     */
    public String getAutoChartType() {
        return autoChartType == null ? null : autoChartType.name();
    }

    public String getAutoChartSubType() {
        return autoChartSubType == null ? null : autoChartSubType.name();
    }

    /**
     * Returns the analytic field's function type, the same string getTrendingFields parses as a
     * ChartTrendType; it is null when no field is selected or the selected field is not a trend.
     */
    public String getSeriesTrendType() {
        if ((cfb == null) || (cfb.getChartAnalyticFieldUUID() == null)) {
            //not applicable
            return null;
        }
        return rwb.getChart(chartId).getAnalyticField(cfb.getChartAnalyticFieldUUID()).getFunctionType();
    }

    /**
     * Where getSeriesTrendType returns the function type, this returns the analytic field's trend
     * type, the value that isConstantIntervalModel parses as a ChartTrendSubType.
     */
    public String getSeriesTrendSubType() {
        if ((cfb == null) || (cfb.getChartAnalyticFieldUUID() == null)) {
            //not applicable
            return null;
        }
        //stored on the analytic field
        return rwb.getChart(chartId).getAnalyticField(cfb.getChartAnalyticFieldUUID()).getTrendType();
    }

    /**
     * Builds the drop-down option lists for the selected series, keyed by setting name:
     * seriesstyle, seriesborderwidth, serieschart, mapbandcolour, groupheatcolourscheme,
     * seriesalertstyle (only when it has options), seriesSortType, seriesSortTarget and
     * seriesSortDirection. The map is empty when no field is selected, since most of the lists
     * depend on that field.
     */
    @Override
    public Map<String, ArrayList<CustomValue>> getCustomValues() {
        final Map<String, ArrayList<CustomValue>> retval = new HashMap<String, ArrayList<CustomValue>>();

        if (cfb == null) {
            return retval;
        }

        final ArrayList<CustomValue> styles = new ArrayList<CustomValue>();
        styles.add(new CustomValue("", UtilString.getResourceString("mi.text.default")));
        styles.add(new CustomValue("SOLID", UtilString.getResourceString("mi.text.solid")));
        final String autoCustomChartType = getChartType();
        // Gradient is offered only for these bar and column types, and never for trend fields. The
        // comparison uses the stored chart type, so "AUTO" charts never get the gradient option
        // here, whatever type they resolve to.
        if (("HORIZONTALBAR".equals(autoCustomChartType) || "STACKEDHORIZONTALBAR".equals(autoCustomChartType)
                || "HORIZONTALCYLINDER".equals(autoCustomChartType) || "VERTICALBAR".equals(autoCustomChartType)
                || "STACKEDVERTICALBAR".equals(autoCustomChartType) || "CYLINDER".equals(autoCustomChartType)
                || "LAYEREDBAR".equals(autoCustomChartType) || "LAYEREDHORIZONTALBAR".equals(autoCustomChartType))
                && (cfb.getChartAnalyticFieldUUID() == null)) {
            //don't allow gradient on trend fields
            styles.add(new CustomValue("GRADIENT", UtilString.getResourceString("mi.text.gradient")));
        }
        retval.put("seriesstyle", styles);

        // The option values "1" to "3" are the widths that getSeriesborderwidth later returns as
        // text.
        final ArrayList<CustomValue> borderWidths = new ArrayList<CustomValue>();
        borderWidths.add(new CustomValue("1", UtilString.getResourceString("mi.text.thin")));
        borderWidths.add(new CustomValue("2", UtilString.getResourceString("mi.text.medium")));
        borderWidths.add(new CustomValue("3", UtilString.getResourceString("mi.text.thick")));
        retval.put("seriesborderwidth", borderWidths);

        // Offers one entry per MULTICHARTTYPEn record on the chart; the entry values are the same
        // format codes that getComboType resolves.
        final ArrayList<CustomValue> subCharts = makeAvailableSubChartsMap();
        retval.put("serieschart", subCharts);

        final List<String> gisMappingColours = null;
        final Map<String, ColourSetDisplayModel> gisColourSets = null;
        final ArrayList<CustomValue> bandColours = new ArrayList<CustomValue>();
        final ArrayList<CustomValue> groupHeatColours;

        /*
         * Calculate the custom band colours for GIS
         */
        String gisColours = "";
        // Here the org comes from the report header's IP org, not from the session's person-search
        // org that getConfigmapbandcolours uses. On any exception, gisColours stays "" and is
        // still passed to splitColorString.
        try {
            gisColours = OrgCache.getInstance().getOrgParm(rwb.getReportHeader().getIpOrg(), "CUSTOMGISCOLOURS");
        } catch (final Exception e) {
            //ignore, we went ahead with a default
        }
        final ArrayList<String> colours = UtilString.splitColorString(gisColours);

        // When the org defines colours, they become a "DEFAULT" set with sort order 0, which puts
        // it ahead of any heat set with a higher sort order once the list is sorted.
        if ((colours != null) && (colours.size() > 0)) {
            final ColourSetDisplayModel colourSetModel = new ColourSetDisplayModel("DEFAULT", colours);
            bandColours.add(new CustomValue(colourSetModel, "", 0));
        }

        //get the colour sets
        final Map<String, ColourSetDisplayModel> displayColourSets = new HashMap<String, ColourSetDisplayModel>();
        // The five-colour heat sets go only into the map band list, and the three-colour sets
        // below go into the group heat list; after the addAll, the map band list also holds every
        // three-colour set and the CUSTOM entry.
        HashMap<String, HeatColourSets.HeatColourSet> heatColourSets = HeatColourSets.getColourSets(5);
        for (final String lookup : heatColourSets.keySet()) {
            final HeatColourSets.HeatColourSet hcs = heatColourSets.get(lookup);
            final ColourSetDisplayModel colourSetModel = new ColourSetDisplayModel(lookup, hcs.getColours());
            bandColours.add(new CustomValue(colourSetModel, "", hcs.getSortOrder()));
        }
        heatColourSets = HeatColourSets.getColourSets(3);
        groupHeatColours = new ArrayList<CustomValue>();
        for (final String lookup : heatColourSets.keySet()) {
            final HeatColourSets.HeatColourSet hcs = heatColourSets.get(lookup);
            final ColourSetDisplayModel colourSetModel = new ColourSetDisplayModel(lookup, hcs.getColours());
            groupHeatColours.add(new CustomValue(colourSetModel, "", hcs.getSortOrder()));
        }
        //Finally the custom set
        final ColourSetDisplayModel customSet = new ColourSetDisplayModel("CUSTOM", UtilString.getResourceString("mi.text.custom.set"), null,
                null);
        groupHeatColours.add(new CustomValue(customSet, "", 100));

        bandColours.addAll(groupHeatColours);

        // Collections.sort is stable, so sets with equal sort orders keep their insertion order,
        // which for the heat sets follows the HashMap's key iteration order.
        Collections.sort(bandColours, new Comparator<CustomValue>() {
            @Override
            public int compare(final CustomValue arg0, final CustomValue arg1) {
                return arg0.getSortOrder().compareTo(arg1.getSortOrder());
            }

        });
        // The two lists are separate ArrayLists that share the same CustomValue objects, so
        // sorting one does not reorder the other; each needs its own sort.
        Collections.sort(groupHeatColours, new Comparator<CustomValue>() {
            @Override
            public int compare(final CustomValue arg0, final CustomValue arg1) {
                return arg0.getSortOrder().compareTo(arg1.getSortOrder());
            }

        });

        retval.put("mapbandcolour", bandColours);
        retval.put("groupheatcolourscheme", groupHeatColours);

        final String chartCategory = rwb.getChartCategory(chartId);
        final boolean useTimeSeries;
        useTimeSeries = rwb.hasTimeSeriesChart(chartId);
        final ChartFieldBean colourField = rwb.getChartColourField(chartId);

        // Only the field's first alert is examined. If its value type code is anything other than
        // "VALUE", the AREA and LINE alert styles are withheld.
        boolean hasNonValueAlerts = false;
        final List<ReportAlertBean> alerts = rwb.getAlertsForField(cfb.getFieldId());
        if ((alerts != null) && (alerts.size() > 0)) {
            final ReportAlertBean alert = alerts.get(0);
            if (!"VALUE".equals(alert.getValueTypeCode())) {
                hasNonValueAlerts = true;
            }
        }
        final ArrayList<CustomValue> alertStyles = new ArrayList<CustomValue>();
        if (!hasNonValueAlerts) {
            alertStyles.add(new CustomValue("AREA", UtilString.getResourceString("mi.text.area")));
        }
        final List<ChartFieldProblem> chartFieldProblems = ChartUtil.getChartFieldProblems(rwb, chartId);

        // BAR is offered only outside line, area and combination categories and scatter charts,
        // and then only when the chart has no colour field or any of its fields has a
        // COLOURNOTAPPLICABLE problem. For example, a column chart with a colour field and no such
        // problem gets no BAR option; if the first alert is also a non-value one, no styles remain
        // and the seriesalertstyle key is left out.
        if (!"LINE".equals(chartCategory) && !"AREA".equals(chartCategory) && !"SCATTER".equals(autoCustomChartType)
                && !"COMBICHARTS".equals(chartCategory)) {
            boolean hasAreaProblem = false;
            if (chartFieldProblems != null) {
                for (final ChartFieldProblem chartFieldProblem : chartFieldProblems) {
                    if (chartFieldProblem.getProblemType() == ChartFieldProblem.ProblemType.COLOURNOTAPPLICABLE) {
                        hasAreaProblem = true;
                    }
                }
            }
            if ((colourField == null) || (hasAreaProblem)) {
                alertStyles.add(new CustomValue("BAR", UtilString.getResourceString("mi.text.bar")));
            }
        }
        if (!hasNonValueAlerts) {
            alertStyles.add(new CustomValue("LINE", UtilString.getResourceString("mi.text.line")));
        }

        if (alertStyles.size() > 0) {
            retval.put("seriesalertstyle", alertStyles);
        }

        final ArrayList<CustomValue> cvList = new ArrayList<CustomValue>();
        final ArrayList<CustomValue> sortTargets = new ArrayList<CustomValue>();
        final ArrayList<CustomValue> sortDirection = new ArrayList<CustomValue>();

        // getSortTypes dereferences cfb, which is safe at this point only because of the null
        // check at the top of this method.
        final ArrayList<CustomValue> sortTypes = getSortTypes();

        //Ignore it if it has a chart problem
        final Set<Integer> problemFieldIds = new TreeSet<Integer>();

        // These problem ids come from ChartUtil.getChartFieldProblems, whereas the list builders
        // above use the chart's own problem map.
        for (final ChartFieldProblem cfp : chartFieldProblems) {
            problemFieldIds.add(cfp.getChartFieldBean().getChartFieldId());
        }

        final Set<Integer> usedReportFields = new TreeSet<Integer>();

        final List<ChartFieldBean> chartFieldBeans = rwb.getChartFields(chartId);
        // Sort targets are the chart's measure fields without problems, with one entry per report
        // field: when two chart fields share a report field, only the first one in getChartFields
        // order is listed. For example, chart fields 21 and 22 that both use report field 7 yield
        // only 21. Chart fields whose report field is missing are skipped.
        for (final ChartFieldBean cfb : chartFieldBeans) {
            final ReportFieldBean reportFieldBean = rwb.getFields().get(cfb.getFieldId());
            if (reportFieldBean == null) {
                continue;
            }
            //only measures can be sort targets
            final boolean hasAnalyticalFunction = rwb.getAnalyticalFunction(reportFieldBean.getFieldId()) == null ? false : true;

            if (!reportFieldBean.isFieldMeasure(hasAnalyticalFunction)) {
                continue;
            }
            if (problemFieldIds.contains(cfb.getChartFieldId())) {
                continue;
            }
            if (usedReportFields.contains(cfb.getFieldId())) {
                //we don't want duplicate report fields
                continue;
            }
            sortTargets.add(new CustomValue(cfb.getChartFieldId(), getFieldName(reportFieldBean)));
            usedReportFields.add(cfb.getFieldId());

        }
        sortDirection.add(new CustomValue("ASCENDING", UtilString.getResourceString("mi.text.ascending")));
        sortDirection.add(new CustomValue("DESCENDING", UtilString.getResourceString("mi.text.descending")));

        // "NONE" is offered only when the chart is a bubble type and the selected field is a
        // measure; for every other case the directions are just ascending and descending.
        boolean offerNone = false;
        if (!isBubbles() || !cfb.isFieldMeasure(rwb)) {
            //sort none only for metric bubbles
        } else {
            offerNone = true;
        }

        if (offerNone) {
            sortDirection.add(new CustomValue("NONE", UtilString.getResourceString("mi.text.none")));
        }

        retval.put("seriesSortType", sortTypes);
        retval.put("seriesSortTarget", sortTargets);
        retval.put("seriesSortDirection", sortDirection);

        return retval;
    }

    /**
     * Is this chart of a type that allows series alerts?
     */
    public boolean isChartTypeAllowedSeriesAlerts() {
        if (cfb == null) {
            return false;
        }
        final String dataSetCode = getDataSetCode();
        final String chartType = getChartType();
        // This category lookup passes true as its second argument, unlike getChartCategory, which
        // uses the one-argument form.
        final String chartCategory = rwb.getChartCategory(chartId, true);

        if (isPivotReport()) {
            return false;
        }
        if ("MULTICATEGORYDATASET".equals(dataSetCode)) {
            //we aren't doing series alerts on any combi charts
            return false;
        }
        if ("PROPORTIONALBAR".equals(chartType) || "SPIDER".equals(chartType) || "CATEGORYPIE".equals(chartType)
                || "BOXANDWHISKER".equals(chartType) || "GROUPHEATMAP".equals(chartType) || "PIE".equals(chartType)
                || "IMGBAR".equals(chartType) || "IMGPROPCHART".equals(chartType) || "AUTO".equals(chartType)) {
            return false;
        } else if ("GISMAP".equals(chartType) || "MAP".equals(chartType) || "GISGMAP".equals(chartType) || "GMAP".equals(chartType)
                || "GISHEATMAP".equals(chartType) || "GISBUBBLEMAP".equals(chartType)) {
            return false;
        } else {
            //we need to check the alert schemes for this field and only allow non-value alerts on column/bar charts
            final List<ReportAlertBean> alerts = rwb.getAlertsForField(cfb.getFieldId());
            if ((alerts != null) && (alerts.size() > 0)) {
                final ReportAlertBean alert = alerts.get(0);
                if (!"VALUE".equals(alert.getValueTypeCode())) {
                    if (("COLUMN".equals(chartCategory)) || ("BAR".equals(chartCategory))) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gives false when no field is selected or when the selected field is the chart's colour
     * field. It also gives false when the chart has a colour field, the field's first alert is a
     * non-value one, and no COLOURNOTAPPLICABLE problem exists. Every other case gives true. A
     * COLOURNOTAPPLICABLE problem on any field of the chart, not just this one, is enough to lift
     * the colour field restriction.
     */
    public boolean isHasValidChartAlert() {
        if (cfb == null) {
            return false;
        }
        final List<ChartFieldProblem> chartFieldProblems = ChartUtil.getChartFieldProblems(rwb, chartId);
        final ChartFieldBean colourField = rwb.getChartColourField(chartId);
        //no alerts on the colour field itself
        if ((colourField != null) && (colourField.getChartFieldId().equals(cfb.getChartFieldId()))) {
            return false;
        }
        boolean alertable = false;
        boolean hasNonValueAlerts = false;
        final List<ReportAlertBean> alerts = rwb.getAlertsForField(cfb.getFieldId());
        if ((alerts != null) && (alerts.size() > 0)) {
            final ReportAlertBean alert = alerts.get(0);
            if (!"VALUE".equals(alert.getValueTypeCode())) {
                hasNonValueAlerts = true;
            }
        }
        if (chartFieldProblems != null) {
            for (final ChartFieldProblem chartFieldProblem : chartFieldProblems) {
                if (chartFieldProblem.getProblemType() == ChartFieldProblem.ProblemType.COLOURNOTAPPLICABLE) {
                    alertable = true;
                }
            }
        }
        if ((colourField != null) && (!alertable) && hasNonValueAlerts) {
            //cannot alert with separate colour field unless colour not applicable
            return false;
        }
        return true;
    }

    public boolean isHasSortTypes() {
        return isHasSortTypes(cfb);
    }

    /**
     * Any non-null field has sort types, except on bubble charts, where only fields whose
     * effective type is "DIMENSION" do. The field's report field must exist, because its field id
     * is read without a null check.
     */
    public boolean isHasSortTypes(final ChartFieldBean testChartField) {
        if (testChartField == null) {
            return false;
        }
        final ReportFieldBean reportFieldBean = rwb.getFields().get(testChartField.getFieldId());

        final boolean hasAnalyticalFunction = rwb.getAnalyticalFunction(reportFieldBean.getFieldId()) == null ? false : true;
        final String effectiveFieldType = reportFieldBean.getEffectiveFieldTypeCode(hasAnalyticalFunction);

        if (isBubbles()) {
            //we only support dimension sorting for bubbles
            if (!"DIMENSION".equals(effectiveFieldType)) {
                return false;
            }
        }

        return true;

    }

    public boolean isHasSortingOptions() {
        return isHasSortingOptions(cfb);
    }

    private boolean isHasSortingOptions(final ChartFieldBean testCfb) {

        return ChartUtil.fieldHasSort(rwb, chartId, testCfb);
    }

    /**
     * Option order is the display order. Pivot reports and trend fields get an empty list. Every
     * other field gets DEFAULT and ALPHANUMERIC, then REFCODE when the field's merged
     * OrgRefCodeFormatter parameters contain REFTYPECODE, then SERIES when ChartUtil allows series
     * sorting for the field. cfb must be non-null.
     */
    private ArrayList<CustomValue> getSortTypes() {
        final ArrayList<CustomValue> sortTypes = new ArrayList<CustomValue>();

        if ("PIVOT".equals(rwb.getReportHeader().getDataOutputCode())) {
            return sortTypes;
        }

        final boolean isTrendField = cfb.getChartAnalyticFieldUUID() != null ? true : false;
        if (isTrendField) {
            return sortTypes;
        }

        sortTypes.add(new CustomValue("DEFAULT", UtilString.getResourceString("mi.text.dataorder")));
        sortTypes.add(new CustomValue("ALPHANUMERIC", UtilString.getResourceString("mi.text.alphanumeric")));

        final ReportFieldBean reportFieldBean = rwb.getFields().get(cfb.getFieldId());
        if (reportFieldBean != null) {
            final Map<String, ?> cmplxParms = rwb.getMergedFieldParameters(reportFieldBean.getFieldId(),
                    OrgRefCodeFormatter.class.getName());
            final Object refType = cmplxParms.get("REFTYPECODE");
            if (refType != null) {
                sortTypes.add(new CustomValue("REFCODE", UtilString.getResourceString("mi.text.refcode")));
            }
        }

        if (ChartUtil.isSeriesSortValidForField(rwb, chartId, cfb)) {
            sortTypes.add(new CustomValue("SERIES", UtilString.getResourceString("mi.text.series")));
        }

        return sortTypes;
    }

    /**
     * Gives a single DESCRIPTION entry under coldivergetype, whose text depends on whether the
     * chart's own record has type "GROUPHEATMAP". That type is read fresh from the chart record
     * rather than taken from the chartType field captured at construction.
     */
    public Map<String, ArrayList<CustomValue<String>>> getCustomDescriptions() {
        final Map<String, ArrayList<CustomValue<String>>> retval = new HashMap<String, ArrayList<CustomValue<String>>>();
        final ArrayList<CustomValue<String>> coldivergetypeDesc = new ArrayList<CustomValue<String>>();

        if ("GROUPHEATMAP".equals(rwb.getChart(chartId).getChart().getChartType())) {
            coldivergetypeDesc.add(new CustomValue("DESCRIPTION", UtilString
                    .getResourceString("mi.text.chart.settings.colourset.colourset.desc")));
        } else {
            coldivergetypeDesc.add(new CustomValue("DESCRIPTION", UtilString
                    .getResourceString("mi.text.chart.settings.colourset.bounds.desc")));
        }

        retval.put("coldivergetype", coldivergetypeDesc);
        return retval;
    }

    @Override
    public Integer getChartId() {
        return chartId;
    }

    /**
     * The heading is the selected field's translated report field name, built the same way as in
     * getFieldName.
     */
    public String getMenuFieldHeading() {
        if (cfb == null) {
            return null;
        }
        final ReportFieldBean field = rwb.getFields().get(cfb.getFieldId());
        final ReportFieldTemplateBean templateBean = rwb.getTemplateForField(cfb.getFieldId());

        return tc.getReportFieldName(rwb.getReportHeader().getPublishUUID(), field, templateBean, rwb.getReportView().getPublishUUID());
    }

    /**
     * True only when a field is selected, the chart has a colour field, that colour field is the
     * selected field (compared by chart field id), and the field is a measure.
     */
    public boolean isMetricColourSeries() {
        if (cfb == null) {
            return false;
        }
        final ChartFieldBean colourField = rwb.getChartColourField(chartId);
        if (colourField == null) {
            return false;
        }
        if (!colourField.getChartFieldId().equals(cfb.getChartFieldId())) {
            return false;
        }
        if (!cfb.isFieldMeasure(rwb)) {
            return false;
        }

        return true;
    }

    /**
     * A pivot report with no selected field is treated as a "Y" location; a non-pivot report with
     * no selection gives null, and otherwise the selected field's own location is returned.
     */
    public String getChartLocationType() {
        if ((cfb == null) && "PIVOT".equals(rwb.getReportHeader().getDataOutputCode())) {
            //return the location as a pivot series field.
            //this needs the location field to be 'Y'
            return "Y";
        }
        if (cfb == null) {
            return null;
        }
        return cfb.getLocation();
    }

    /**
     * Return a string 'true' or 'false' depending on whether the Date range
     * slider should be turned on for this report
     */
    public String getShowSliderSeries() {

        boolean showSliderSeries = false;
        final ReportFormatBean showDateSliderBean = rwb.getReportFormat("CHART", null, "SHOWDATESLIDER");
        final boolean hasTimeSeriesChart = rwb.hasTimeSeriesChart(rwb.getDefaultChartId());
        if (!"PIVOT".equals(rwb.getReportHeader().getDataOutputCode()) && hasTimeSeriesChart && (showDateSliderBean != null)
                && "YES".equals(showDateSliderBean.getFormatCode())) {
            //cannot be pivot
            // check to make sure we have x-axis timeseries fields from the report
            final List<ChartFieldBean> xtimeseries = rwb.getChartFields(chartId, "Y");
            if (xtimeseries.size() > 0) {
                showSliderSeries = true;
            }
        }

        return showSliderSeries ? "true" : "false";
    }

    @Override
    public Boolean isPivotReport() {
        return "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());
    }

    /**
     * Walks MULTICHARTTYPE1, MULTICHARTTYPE2 and so on until the first missing record. Each
     * entry's value is the format code name, and its label is a resource string built from the
     * counter and the sub-chart's name. For example, records 1 and 2 give two entries, with values
     * "MULTICHARTTYPE1" and "MULTICHARTTYPE2"; if record 1 is missing, the list is empty even when
     * record 2 exists.
     */
    public ArrayList<CustomValue> makeAvailableSubChartsMap() {
        final ArrayList<CustomValue> retval = new ArrayList<CustomValue>();

        int counter = 1;
        ReportFormatBean bean = rwb.getReportFormat("CHART", null, "MULTICHARTTYPE" + counter, null, chartId);

        while (bean != null) {
            final String chartName = ReportChartProcess.GetMultiSubChartName(bean.getFormatCode());
            retval.add(new CustomValue("MULTICHARTTYPE" + counter,
                    UtilString.getResourceString("mi.text.chart.n.type", new String[]{Integer.toString(counter), chartName})));
            counter++;

            bean = rwb.getReportFormat("CHART", null, "MULTICHARTTYPE" + counter, null, chartId);
        }

        return retval;
    }

    public Boolean isHasAlerts() {
        return ChartUtil.isFieldHasConditionalFormatting(cfb, rwb);
    }

    /**
     * get the map type
     *
     * @return map type
     */
    public String getMapType() {
        final ReportFormatBean mapTypeBean = rwb.getReportFormat("CHART", null, "MAPTYPE", null, chartId);
        String mapType = "THEMATIC"; //default

        if ((mapTypeBean != null) && !UtilString.isNullOrEmpty(mapTypeBean.getFormatCode())) {
            mapType = mapTypeBean.getFormatCode();
        }

        //if we have a trellis size field, we must be point
        if (rwb.getChartField(chartId, "TRELLISSIZE") != null) {
            mapType = "POINT";
        }

        return mapType;
    }

    /**
     * Any exception thrown while resolving the chart type or its data set type yields null rather
     * than propagating.
     */
    public String getDataSetCode() {
        String retval = null;
        try {
            retval = ChartUtil.getChartType(rwb, chartId).getDataSetType().toString();
        } catch (final Exception e) {

        }
        return retval;
    }

    /**
     * Gives "OFF" when no record exists. A stored "AUTOON" becomes "ON" for LINE, STEPPED and AUTO
     * chart types and stays "AUTOON" for all others; any other stored code, including null, is
     * returned unchanged.
     */
    @Override
    public String getTimeSeries() {
        String retval = "OFF";
        final ReportFormatBean timeseries = rwb.getReportFormat("CHART", null, "USINGTIMESERIES", null, chartId);
        if (timeseries != null) {
            retval = timeseries.getFormatCode();
        }
        if ("AUTOON".equals(retval)) {
            final String chartType = getChartType();
            if ("LINE".equals(chartType) || "STEPPED".equals(chartType) || "AUTO".equals(chartType)) {
                retval = "ON";
            }
        }
        return retval;
    }

    /**
     * Uses a two-step lookup that applies only to overlaid and combined category charts. The
     * series' SERIESCHART code, such as "MULTICHARTTYPE2" from makeAvailableSubChartsMap, names a
     * chart-level record, and that record's code is the result. A missing record or null code at
     * either step gives "".
     */
    public String getComboType() {
        if ((cfb != null) && ("OVERLAIDCATEGORY".equals(getChartType()) || "COMBINEDCATEGORY".equals(getChartType()))) {
            final ReportFormatBean typeBean = rwb.getReportFormatForChartSeries("SERIESCHART", chartId, cfb.getChartFieldId());
            if (typeBean != null) {
                if (typeBean.getFormatCode() != null) {
                    final ReportFormatBean typeDefaultBean = rwb.getReportFormat("CHART", null, typeBean.getFormatCode());
                    if (typeDefaultBean != null) {
                        if (typeDefaultBean.getFormatCode() != null) {
                            return typeDefaultBean.getFormatCode();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * A stored, non-empty summary type wins; otherwise the report field's group function code is
     * used, so the selected field's report field must exist for that fallback.
     */
    @Override
    public String getSeriesSummaryType() {
        if (cfb == null) {
            return null;
        }
        String retval = null;
        final ReportFormatBean subChart = rwb.getReportFormatForChartSeries("SERIESSUMMARYTYPE", chartId, cfb.getChartFieldId());
        if ((subChart != null) && !UtilString.isNullOrEmpty(subChart.getFormatCode())) {
            retval = subChart.getFormatCode();
        } else {
            final ReportFieldBean reportFieldBean = rwb.getFields().get(cfb.getFieldId());

            retval = reportFieldBean.getGroupFunctionCode();
        }
        return retval;

    }

    @Override
    public String getSelectionStyle() {

        String retval = null;

        final ReportFormatBean ref = rwb.getReportFormat("CHART", null, "SELECTIONSTYLE", null, chartId);
        if (ref != null) {
            retval = ref.getFormatCode();
        }
        return retval;

    }

    /**
     * The bubble size percentages are stored as Integer format values; a missing record or a null
     * value gives null.
     */
    @Override
    public String getMinBubbleSize() {
        String retval = null;

        Integer percentage = null;
        final ReportFormatBean percentageBean = rwb.getReportFormat("CHART", null, "MINBUBBLESIZE", null, chartId);
        if (percentageBean != null) {
            percentage = percentageBean.getFormatValue();
        }
        retval = percentage == null ? null : percentage.toString();
        return retval;
    }

    @Override
    public String getMaxBubbleSize() {
        String retval = null;

        Integer percentage = null;
        final ReportFormatBean percentageBean = rwb.getReportFormat("CHART", null, "MAXBUBBLESIZE", null, chartId);
        if (percentageBean != null) {
            percentage = percentageBean.getFormatValue();
        }
        retval = percentage == null ? null : percentage.toString();
        return retval;
    }

    public String getScatterBubbleSize() {
        String retval = null;

        Integer percentage = null;
        final ReportFormatBean percentageBean = rwb.getReportFormat("CHART", null, "SCATTERBUBBLESIZE", null, chartId);
        if (percentageBean != null) {
            percentage = percentageBean.getFormatValue();
        }
        retval = percentage == null ? null : percentage.toString();
        return retval;
    }

    /**
     * True for a SCATTER chart that has no "Z" field. For an AUTO chart, it is false when the
     * trellis column field has a GISGEOMETRY data type or a DIMENSION field type, or when a
     * TRELLISSIZE field exists; otherwise it is true only when the selected field sits at
     * TRELLISROW. For example, an AUTO chart with a measure trellis column and the selected field
     * at TRELLISROW gives true. Every other chart type gives false.
     */
    public boolean isFixedSizeScatter() {
        if (cfb == null) {
            return false;
        }
        if ("SCATTER".equals(chartType) && (rwb.getChartField(chartId, "Z") == null)) {
            return true;
        }
        if ("AUTO".equals(chartType)) {
            final ChartFieldBean trellisColumn = rwb.getChartField(chartId, "TRELLISCOLUMN");
            if (trellisColumn != null) {
                final ReportFieldBean trellisReportField = rwb.getFields().get(trellisColumn.getFieldId());
                if (trellisReportField != null) {
                    if ("GISGEOMETRY".equals(trellisReportField.getConvertedDataType())
                            || "DIMENSION".equals(trellisReportField.getFieldTypeCode())) {
                        return false;
                    }

                }
            }
            if (rwb.getChartField(chartId, "TRELLISSIZE") != null) {
                return false;
            }
            if ("TRELLISROW".equals(cfb.getLocation())) {
                return true;
            }
        }
        return false;
    }

    public boolean isBubbles() {
        return ChartUtil.chartIsBubbleType(rwb, chartId);
    }

    @Override
    public String getHeatMinBubbleSize() {
        final ReportFormatBean minBubble = rwb.getReportFormat("CHART", null, "HEATMINBUBBLESIZE", null, chartId);
        String retval = null;
        if ((minBubble != null) && (minBubble.getFormatValue() != null)) {
            retval = minBubble.getFormatValue().toString();
        }
        return retval;
    }

    /**
     * The stored "CONDITIONAL" colour type is passed through only when the colour field actually
     * has conditional formatting; every other combination is reported as "NOTCONDITIONAL".
     */
    @Override
    public String getColourTypeConditional() {
        final String colourType = getColourType();
        if ("CONDITIONAL".equals(colourType) && getColourFieldHasConditionalFormatting()) {
            return colourType;
        } else {
            return "NOTCONDITIONAL";
        }
    }

    @Override
    public String getColourType() {
        String retval = null;
        final ReportFormatBean colourType = rwb.getReportFormat("CHART", null, "COLOURTYPE", null, chartId);
        if (colourType != null) {
            retval = colourType.getFormatCode();
        }
        return retval;
    }

    public Boolean getColourFieldHasConditionalFormatting() {

        return ChartUtil.isColourFieldHasConditionalFormatting(rwb, rwb.getChart(chartId));
    }

    public Boolean getColourFieldHasRefCodeColour() {

        return ChartUtil.isColourFieldHasReferenceCodeColour(rwb, rwb.getChart(chartId));

    }

    /**
     * Any exception thrown while resolving the colour field or reading its location yields null;
     * the pivot flag is passed because the colour field is looked up differently for pivot
     * reports.
     */
    public String getColourFieldLocation() {
        try {
            final boolean isPivot = "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());
            return rwb.getChart(chartId).getColourField(isPivot).getLocation();
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public Boolean getColourOnly() {
        return colourOnly;
    }

    /**
     * The stored "REFCODE" colour type is passed through only when the colour field has a
     * reference code colour; every other case is reported as "NOTREFCODE".
     */
    @Override
    public String getColourTypeRefcode() {
        final String colourType = getColourType();
        if ("REFCODE".equals(colourType) && getColourFieldHasRefCodeColour()) {
            return colourType;
        } else {
            return "NOTREFCODE";
        }
    }

    /**
     * The stored "MONO" colour type is kept only for PIE categories, for IMGBAR and IMGPROPCHART
     * chart types, or for pivot reports whose category is AREA, BAR, COLUMN or PIE. For example,
     * MONO on a non-pivot COLUMN chart gives "NOTMONO".
     */
    @Override
    public String getColourTypeMonochrome() {
        final String colourType = getColourType();
        final String chartCategory = getChartCategory();
        boolean isPivotChart = false;
        if ("PIVOT".equals(rwb.getReportHeader().getDataOutputCode())
                && ("AREA".equals(chartCategory) || "BAR".equals(chartCategory) || "COLUMN".equals(chartCategory) || "PIE"
                .equals(chartCategory))) {
            //pivot charts are of a category for which MONO is applicable
            isPivotChart = true;
        }

        if ("MONO".equals(colourType)
                && ("PIE".equals(getChartCategory()) || "IMGBAR".equals(chartType) || "IMGPROPCHART".equals(chartType) || isPivotChart)) {
            return colourType;
        } else {
            return "NOTMONO";
        }
    }

    /**
     * A null category becomes "", so callers can compare it with equals without a null check.
     */
    public String getChartCategory() {
        final String retval = rwb.getChartCategory(chartId);
        if (retval == null) {
            return "";
        } else {
            return retval;
        }
    }

    /**
     * A record counts only when its numeric format value is set, but the value returned is the
     * record's format code.
     */
    @Override
    public String getMonoBase() {
        final ReportFormatBean monoBase = rwb.getReportFormat("CHART", null, "MONOBASE", null, chartId);
        String retval = null;
        if ((monoBase != null) && (monoBase.getFormatValue() != null)) {
            retval = monoBase.getFormatCode();
        }
        return retval;
    }

    /**
     * False when no field is selected or the selected field has no report field; otherwise
     * MIReportProcess decides from the converted data type.
     */
    public Boolean getIsDate() {
        if (cfb == null) {
            return false;
        }
        boolean isDate = false;
        final ReportFieldBean rfb = rwb.getFields().get(cfb.getFieldId());
        if (rfb != null) {
            isDate = MIReportProcess.isDate(rfb.getConvertedDataType());
        }

        return isDate;
    }

    /**
     * The three sort getters key on the field's own chart id and treat an empty stored code as
     * missing, falling back to "DEFAULT", "ASCENDING" and null respectively.
     */
    @Override
    public String getSeriesSortType() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean mt = rwb.getReportFormatForChartSeries("SERIESSORTTYPE", cfb.getChartId(), cfb.getChartFieldId());
        if ((mt != null) && !UtilString.isNullOrEmpty(mt.getFormatCode())) {
            return mt.getFormatCode();
        }

        return "DEFAULT";
    }

    @Override
    public String getSeriesSortDirection() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean mt = rwb.getReportFormatForChartSeries("SERIESSORTDIRECTION", cfb.getChartId(), cfb.getChartFieldId());
        if ((mt != null) && !UtilString.isNullOrEmpty(mt.getFormatCode())) {
            return mt.getFormatCode();
        }

        return "ASCENDING";
    }

    @Override
    public String getSeriesSortTarget() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean mt = rwb.getReportFormatForChartSeries("SERIESSORTTARGET", cfb.getChartId(), cfb.getChartFieldId());
        if ((mt != null) && !UtilString.isNullOrEmpty(mt.getFormatCode())) {
            return mt.getFormatCode();
        }

        return null;
    }

    @Override
    public Boolean getSortTypeOnly() {
        return sortTypeOnly;
    }

    @Override
    public Boolean getSortDirectionOnly() {
        return sortDirectionOnly;
    }

    /**
     * Gives "" when no field is selected and "DEFAULT" when the record is missing or empty; the
     * three flag getters below compare against this value.
     */
    @Override
    public String getMetricColourType() {
        String retval = "";
        if (cfb != null) {
            final ReportFormatBean metricColourType = rwb.getReportFormatForChartSeries("METRICCOLOURTYPE", chartId, cfb.getChartFieldId());
            if ((metricColourType != null) && !UtilString.isNullOrEmpty(metricColourType.getFormatCode())) {
                retval = metricColourType.getFormatCode();
            } else {
                retval = "DEFAULT";
            }
        }
        return retval;
    }

    /**
     * Each of the three metric flag getters maps one stored type to its own pair of strings. For
     * example, a stored "METRIC" gives "COLOURVIEWMETRIC" here and in getColourTypeMetricView,
     * while the conditional and custom getters report their "NOT" values.
     */
    @Override
    public String getColourTypeMetricConditional() {
        final String metricColourType = getMetricColourType();
        String retval = "NOTCONDITIONALMETRIC";
        if ("CONDITIONAL".equals(metricColourType)) {
            retval = "CONDITIONALMETRIC";
        }
        return retval;
    }

    @Override
    public String getColourTypeMetricView() {
        final String metricColourType = getMetricColourType();
        String retval = "NOTCOLOURVIEWMETRIC";
        if ("METRIC".equals(metricColourType)) {
            retval = "COLOURVIEWMETRIC";
        }
        return retval;
    }

    @Override
    public String getColourTypeMetricCustom() {
        final String metricColourType = getMetricColourType();
        String retval = "NOTCOLOURMETRICCUSTOM";
        if ("CUSTOM".equals(metricColourType)) {
            retval = "COLOURMETRICCUSTOM";
        }
        return retval;
    }

    /**
     * Returns "" rather than null when no field is selected or no colour is stored.
     */
    @Override
    public String getMetricColour() {
        String retval = "";
        if (cfb != null) {
            final ReportFormatBean colour = rwb.getReportFormatForChartSeries("METRICCOLOUR", chartId, cfb.getChartFieldId());
            if ((colour != null) && !UtilString.isNullOrEmpty(colour.getFormatCode())) {
                retval = colour.getFormatCode();
            }
        }
        return retval;
    }

    /**
     * False with no selection; otherwise the field itself decides whether it is a measure, using
     * the wrapper.
     */
    public Boolean getChartFieldMetric() {
        if (cfb == null) {
            return false;
        }
        return cfb.isFieldMeasure(rwb);
    }

    public String getChartColourScheme() {
        final ReportFormatBean colourScheme = rwb.getReportFormat("CHART", null, "CHARTCOLOURSCHEME", null, chartId);
        if ((colourScheme != null) && !UtilString.isNullOrEmpty(colourScheme.getFormatCode())) {
            return colourScheme.getFormatCode();
        }
        return null;
    }

    /**
     * The trending getters return the stored code whenever it is non-null, even when it is empty,
     * unlike the sort getters. When the code is missing, a few fall back to fixed defaults ("AUTO"
     * here, "HUNTERS", "YES" or "NO", ".95"), and the rest return null.
     */
    @Override
    public String getTrendingvariables() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLES", chartId, cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }

        return "AUTO";
    }

    @Override
    public String getTrendingvariablealpha() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLEALPHA", chartId, cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }

        return null;
    }

    @Override
    public String getTrendingvariablebeta() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLEBETA", chartId, cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }

        return null;
    }

    @Override
    public String getTrendingvariablegamma() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLEGAMMA", chartId, cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }

        return null;
    }

    @Override
    public String getTrendingvariableapproach() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLEAPPROACH", chartId, cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }

        return "HUNTERS";
    }

    @Override
    public String getTrendingvariablenumperiods() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLENUMPERIODS", chartId, cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }

        return null;
    }

    @Override
    public String getTrendingvariableorder() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLEORDER", chartId, cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }

        return null;
    }

    @Override
    public String getTrendingvariableperiodsforward() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLEPERIODSFORWARD", chartId,
                cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }

        return null;
    }

    @Override
    public String getTrendingvariablemissingvalues() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLEMISSINGVALUES", chartId,
                cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }

        return null;
    }

    @Override
    public String getTrendingvariablecontinuereal() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLECONTINUEREAL", chartId,
                cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }

        return "YES";
    }

    @Override
    public String getTrendingcombinedseries() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGCOMBINEDSERIES", chartId,
                cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }

        return "NO";
    }

    /**
     * False when no field is selected or the selected field is not a trend. Otherwise the analytic
     * field's trend type is parsed as a ChartTrendSubType and that subtype's
     * requiresConsistentIntervals flag decides the result.
     */
    public boolean isConstantIntervalModel() {
        if ((cfb == null) || (cfb.getChartAnalyticFieldUUID() == null)) {
            //not applicable
            return false;
        }
        final ChartTrendSubType chartTrendGen = ChartTrendSubType
                .valueOf(rwb.getChart(chartId).getAnalyticField(cfb.getChartAnalyticFieldUUID()).getTrendType());
        if (chartTrendGen == null) {
            return true;
        } else {
            return chartTrendGen.requiresConsistentIntervals;
        }
    }

    /**
     * True only when the selected field's report field has a template whose field colour is
     * non-empty; a missing report field or template gives false.
     */
    public Boolean getHasMetricColour() {
        if (cfb == null) {
            return false;
        }
        final ReportFieldBean field = rwb.getFields().get(cfb.getFieldId());
        if (field != null) {
            final ReportFieldTemplateBean templateBean = rwb.getTemplateForField(field.getFieldId());
            return templateBean != null && !UtilString.isNullOrEmpty(templateBean.getFieldColour());
        } else {
            return false;
        }

    }

    /**
     * A selected field is a trend field exactly when it carries an analytic field UUID; this is
     * the same test the list builders use to tell trend fields apart.
     */
    public boolean isTrendField() {
        return (cfb != null) && (cfb.getChartAnalyticFieldUUID() != null);
    }

    @Override
    public String getTrendingvariableconfidenceintervals() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLECONFIDENCEINTERVALS", chartId,
                cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }
        return "NO";
    }

    @Override
    public String getTrendingvariablepredictionintervals() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLEPREDICTIONINTERVALS", chartId,
                cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }
        return "YES";
    }

    @Override
    public String getTrendingvariableintervalrange() {
        if (cfb == null) {
            return null;
        }
        final ReportFormatBean reportFormatForChartSeries = rwb.getReportFormatForChartSeries("TRENDINGVARIABLEINTERVALRANGE", chartId,
                cfb.getChartFieldId());
        if ((reportFormatForChartSeries != null) && (reportFormatForChartSeries.getFormatCode() != null)) {
            return reportFormatForChartSeries.getFormatCode();
        }
        // When no interval range is stored, the default is the string ".95", not a number.
        return ".95";
    }

    public Boolean getCombinedSeriesAllowed() {
        return ChartUtil.isCombinedSeriesAllowed(rwb, chartId);
    }

}
