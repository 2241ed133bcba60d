/*
 * Works out which data series a chart lets the user pick, and handles the requests that change
 * that pick. getSeriesSelectionInfo checks the report, chart format and fields, has a collector
 * build one SeriesOption per candidate field, then has applyDefaultSelection fix up the selection
 * before wrapping it in a SeriesSelectionInfo. The JSON builders turn that info into tab settings
 * and option lists with labels and colours. The nested parameter class parses the pipe-separated
 * subAction of an ajax request, and the process methods write the parsed choice back into the
 * report bean, which the getCurrentSelectedSeries methods read again later.
 */
package com.brinorix.mi.data;

import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.DataSetType;
import com.brinorix.mi.data.SeriesSelectionInfo.SeriesOption;
import com.brinorix.mi.data.SeriesSelectionInfo.SeriesSelectionType;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.action.HttpReportMap;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.widgetcanvas.WidgetCanvasUtils;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilColour;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Class to supply the necessary informations related to series selection for each available chart.
 *
 */
public final class ReportSeriesSelection {

    private static final Logger logger = Logger.getLogger(ReportSeriesSelection.class);
    /**
     * Fallback colour, used when no chart or field format gives a series colour and when a
     * configured colour cannot be decoded.
     */
    private static final String defaultSeriesColour = "#009eec";

        /**
         * Returns an empty object when the chart offers no series selection, so callers can always
         * read it. multiSelect is true only for the MULTIPLE type, meaning the pie, category,
         * panel and GIS pick types all behave as single choice. The language argument is not read
         * here.
         */
        public static org.json.JSONObject getSeriesSelectionTabbedInfoJSON(ReportWrapperBean bean, int chartId, LanguageInfo language) throws org.json.JSONException {
        org.json.JSONObject thisTab = new org.json.JSONObject();
        SeriesSelectionInfo ssi = getSeriesSelectionInfo(bean, chartId);
        if (null != ssi) {
            thisTab.put("multiSelect", SeriesSelectionType.MULTIPLE == ssi.getType());
            thisTab.put("reportId", bean.getReportId());
            thisTab.put("id", chartId);
        }
        return thisTab;
    }

    /**
     * Builds the JSON list of the visible series options for the chart.
     */
    public static org.json.JSONArray getSeriesSelectionOptionsJSON(ReportWrapperBean bean, int chartId, LanguageInfo language) throws org.json.JSONException {
        org.json.JSONArray jsonOptions = new org.json.JSONArray();
        SeriesSelectionInfo ssi = getSeriesSelectionInfo(bean, chartId);
        if (null != ssi) {
            // Only visible options are sent, and each one carries its field id, colours, selected
            // flag and translated label.
            for (SeriesOption so : ssi.getVisibleOptions()) {
                org.json.JSONObject options = new org.json.JSONObject();
                options.put("id", so.getRfb().getFieldId());
                options.put("backgroundColor", getSeriesColour(bean, so, chartId));
                // The text colour is chosen from the same resolved background colour, so the label
                // stays readable on its swatch.
                options.put("color", getSeriesTextColour(bean, so, chartId));
                options.put("selected", so.isSelected());
                options.put("displayName", getSeriesOptionLabel(bean, so, language));
                jsonOptions.put(options);
            }
        }
        return jsonOptions;
    }

    public static String getSeriesOptionLabel(ReportWrapperBean reportBean, SeriesOption so, LanguageInfo language) {
        TranslationCache trans = TranslationCache.getInstance(language);
        ReportFieldTemplateBean field = reportBean.getTemplateForField(so.getRfb().getFieldId());
        // The label is resolved through the translation cache from the published header and view
        // UUIDs, the field and its template, so it follows the user's language.
        String label = trans.getReportFieldName(reportBean.getReportHeader().getPublishUUID(), so.getRfb(), field, reportBean.getReportView().getPublishUUID());
        return label;
    }

    /**
     * Get series selection info for the chart referenced by id. A null is returned if the chart is
     * not found, or if no options exist (in which case series selection is disabled).
     */
    public static SeriesSelectionInfo getSeriesSelectionInfo(ReportWrapperBean bean, int chartId) {

        // Checks run from cheapest to most involved, and any failed check ends the work before
        // options are built: plain report view, SHOWVISSERIES not set to YES, unknown data set
        // type, or any field output at BREAK.
        if ("REPORT".equals(bean.getReportHeader().getReportTemplateCode())) {
            return null;
        }

        ReportFormatBean rfb = bean.getReportFormat("CHART", null, "SHOWVISSERIES", null, chartId);

        if (null == rfb || !"YES".equals(rfb.getFormatCode())) {
            return null;
        }
        ChartType ct = ChartUtil.getChartType(bean, chartId);
        DataSetType dst = ct == null ? null : ct.getDataSetType();
        if (null == dst) {
            return null;
        }

        //Series selection is not offered when break output locations exist
        for (ReportFieldBean rfb2 : bean.getFields().values()) {
            if ("BREAK".equals(rfb2.getOutputLocationCode())) {
                return null;
            }
        }

        List<SeriesOption> options = new ArrayList<SeriesOption>();
        SeriesSelectionType type = null;

        // Only category data sets and the pie-like data sets (pie, map, meter, GISGMAP) get
        // options; any other type leaves type null, and the method returns null.
        switch (dst) {
            case CATEGORY:
                type = collectCategorySeries(bean, chartId, options);
                break;
            case PIE:
            case MAP:
            case METER:
            case GISGMAP:
                type = collectPieSeries(bean, chartId, options);
                break;
            default:
                break;
        }

        // Runs before the emptiness check; it does nothing itself when type is null or no options
        // exist.
        applyDefaultSelection(bean, chartId, options, type);

        /*
         * If we have at least one selectable series option then we have a valid options
         * list, otherwise we avoid returning a modifiable selection as there are none.
         */
        if (null != type && 0 < options.size()) {
            boolean hasBackgrounds = WidgetCanvasUtils.isReportWidgetCanvasEnabledForReport(bean);
            return new SeriesSelectionInfo(type, options, hasBackgrounds);
        }

        return null; //no series to offer
    }

    private static void applyDefaultSelection(ReportWrapperBean bean, int chartId, List<SeriesOption> options, SeriesSelectionType type) {

        // Counts the options that are already selected, then repairs the selection only when it
        // breaks the rule for the type. MULTIPLE needs at least one selected option, and every
        // other type needs exactly one.
        if (null != type && 0 < options.size()) {

            int selected = 0;
            for (SeriesOption so : options) {
                selected += so.isSelected() ? 1 : 0;
            }

            if ((SeriesSelectionType.MULTIPLE == type && 0 == selected) //Be sure there is one selected
                    || (SeriesSelectionType.MULTIPLE != type && 1 != selected)) {

                /*
                 * Attempt to find the first 'Y' field to apply the selection to....
                 */
                ChartFieldBean cf = bean.getChartFieldByLocationOrder(chartId, "Y", 1);
                Integer selectedMeasureId = null;
                if (cf != null) {
                    selectedMeasureId = cf.getFieldId();
                    for (SeriesOption so : options) {
                        if (so.getRfb().getFieldId().equals(cf.getFieldId())) {
                            so.setSelected(true);
                            break;
                        }
                    }
                } else {

                    //Just fallback to the first available option
                    options.get(0).setSelected(true);
                    selectedMeasureId = options.get(0).getRfb().getFieldId();
                }

                //For single selectable number series, be sure nothing else is selected
                if (selectedMeasureId != null && SeriesSelectionType.MULTIPLE != type) {
                    for (int i = 0; i < options.size(); i++) {
                        if (!selectedMeasureId.equals(options.get(i).getRfb().getFieldId())) {
                            options.get(i).setSelected(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides the initial selected flag for one field and appends its option. When the user has
     * set metrics for the chart, only the field whose id equals the first stored show-series entry
     * is selected; that entry is parsed as an integer. Otherwise a field is selected when it sits
     * at location Y on the chart. -1 never matches a real field id, so it means not selected.
     */
    private static void addSeriesOption(ReportWrapperBean bean, int chartId, ReportFieldBean rfb, List<SeriesOption> options) {
        int selectedMeasureId = -1;
        if (bean.getShowMetricsSet(chartId)) {
            if (bean.getChartShowSeriesList(Integer.valueOf(chartId)).size() > 0) {
                selectedMeasureId = Integer.parseInt(bean.getChartShowSeriesList(Integer.valueOf(chartId)).get(0));
            }
        } else {
            ChartFieldBean cf = bean.getChartFieldByLocationFieldId(chartId, "Y", rfb.getFieldId());
            if (cf != null) {
                selectedMeasureId = rfb.getFieldId();
            }
        }
        // The Integer field id is unboxed, so this compares numeric values, not object identity.
        boolean selected = (selectedMeasureId == rfb.getFieldId());
        options.add(new SeriesOption(rfb, selected, isExcludedFromCharting(bean, rfb, chartId)));

    }

    /**
     * Counts numeric fields across all report fields, not only those on the chart. With one or
     * none there is nothing to switch between, so null is returned and no options are added.
     */
    private static SeriesSelectionType collectPieSeries(ReportWrapperBean bean, int chartId, List<SeriesOption> options) {

        Map<Integer, ChartFieldBean> chartFields = bean.getChartFieldsAsMap(chartId, "Y");
        int numOptions = 0;
        for (ReportFieldBean rfb : bean.getFields().values()) {
            if (MIReportProcess.isNumeric(rfb.getConvertedDataType())) {
                ++numOptions;
            }
        }

        //Not even enough numeric options for this to work as a series selection
        if (numOptions <= 1) {
            return null;
        }

        // Fields are sorted by SortOrder so the options appear in report column order.
        ReportFieldBean rfbs[] = new ReportFieldBean[0];
        rfbs = bean.getFields().values().toArray(rfbs);
        UtilArray.sortArray(rfbs, new UtilComparator("SortOrder"));

        ReportFieldBean measureColumn = null;
        Integer selectedMeasureId = null;
        // The MEASURE chart field is looked up, but the option flags below come from
        // addSeriesOption.
        ChartFieldBean selectedCf = bean.getChartField(Integer.valueOf(chartId), "MEASURE");
        if (selectedCf != null) {
            selectedMeasureId = selectedCf.getFieldId();
        }

        for (ReportFieldBean rfb : rfbs) {
            String location = "";
            ChartFieldBean cf = chartFields.get(rfb.getFieldId());
            if (cf != null) {
                location = cf.getLocation();
            }
            boolean isAnalFunction = bean.getAnalyticalFunction(rfb.getFieldId()) != null;
            // A field becomes an option when it counts as a measure (analytic function fields
            // included), is not placed on X or LABEL, and is not a date.
            if (rfb.isFieldMeasure(isAnalFunction)
                    && !"X".equals(location) && !"LABEL".equals(location)
                    && !MIReportProcess.isDate(rfb.getConvertedDataType())) {
                addSeriesOption(bean, chartId, rfb, options);
            }

        }
        return SeriesSelectionType.SINGLEPIE;
    }

    /**
     * Picks the selection type for category charts and fills options to match. Pivot reports give
     * SINGLEPIE. BOXANDWHISKER gives null and no options, which turns series selection off.
     * Time-series charts styled with a left or top panel get the panel type. Other charts get
     * MULTIPLE when the Y field count is not 1 and the chart is not WATERFALL, and SINGLECAT in
     * all remaining cases.
     */
    private static SeriesSelectionType collectCategorySeries(ReportWrapperBean bean, int chartId, List<SeriesOption> options) {

        Map<Integer, ChartFieldBean> chartFields = bean.getChartFieldsAsMap(chartId, "Y");

        String chartType = bean.getChartType(chartId);
        boolean isPivotReport = "PIVOT".equals(bean.getReportHeader().getDataOutputCode());

        SeriesSelectionType type = null;
        if (isPivotReport) {

            type = SeriesSelectionType.SINGLEPIE;

            ReportFieldBean rfbs[] = new ReportFieldBean[0];
            rfbs = bean.getFields().values().toArray(rfbs);
            UtilArray.sortArray(rfbs, new UtilComparator("SortOrder"));

            for (ReportFieldBean rfb : rfbs) {
                String location = "";
                ChartFieldBean cf = chartFields.get(rfb.getFieldId());
                if (cf != null) {
                    location = cf.getLocation();
                }
                boolean isAnalFunction = bean.getAnalyticalFunction(rfb.getFieldId()) != null;
                // For pivots, fields placed on COLUMN are left out as well as X and LABEL ones,
                // since that axis already holds the pivoted values.
                if (rfb.isFieldMeasure(isAnalFunction)
                        && !"X".equals(location) && !"LABEL".equals(location) && !"COLUMN".equals(location)
                        && !MIReportProcess.isDate(rfb.getConvertedDataType())) {
                    addSeriesOption(bean, chartId, rfb, options);
                }

            }

        } else if (!"BOXANDWHISKER".equals(chartType)) {

            int numSeriesOptions = bean.getChartFields(Integer.valueOf(chartId), "Y", true).size();

            ReportFormatBean rfb2 = bean.getReportFormat("CHART", null, "SELECTIONSTYLE", null, Integer.valueOf(chartId));

            // The panel styles apply only when the chart has a time series and SELECTIONSTYLE is
            // exactly LEFTPANEL or TOPPANEL; any other style goes on to the plain category
            // branches.
            if (bean.hasTimeSeriesChart(chartId) && rfb2 != null && ("LEFTPANEL".equals(rfb2.getFormatCode()) || "TOPPANEL".equals(rfb2.getFormatCode()))) {
                if ("LEFTPANEL".equals(rfb2.getFormatCode())) {
                    type = SeriesSelectionType.LEFTPANEL;
                } else {
                    type = SeriesSelectionType.TOPPANEL;
                }

                // Options follow chart field LocationOrder, so panel entries appear in the same
                // order as the Y series on the chart.
                List<ChartFieldBean> lcbs = bean.getChartFields(Integer.valueOf(chartId));
                Collections.sort(lcbs, new UtilComparator("LocationOrder"));

                ReportFieldBean measureColumn = null;
                Integer selectedMeasureId = null;

                for (ChartFieldBean cf : lcbs) {
                    // Chart fields whose report field no longer exists are skipped.
                    ReportFieldBean rfb1 = bean.getFields().get(cf.getFieldId());
                    if (rfb1 == null) {
                        continue;
                    }
                    String location = cf.getLocation();

                    boolean isAnalFunction = bean.getAnalyticalFunction(rfb1.getFieldId()) != null;
                    if (rfb1.isFieldMeasure(isAnalFunction)
                            && !"X".equals(location) && !"LABEL".equals(location)) {
                        if ("Y".equals(location)) {

                            // A panel option is selected only when its id matches the first stored
                            // show-series entry. With no stored entry, nothing is selected here
                            // and applyDefaultSelection picks the default.
                            boolean selected = (bean.getChartShowSeriesList(chartId).size() > 0 && rfb1.getFieldId().toString().equals(bean.getChartShowSeriesList(Integer.valueOf(chartId)).get(0))) ? true : false;

                            options.add(new SeriesOption(rfb1, selected, isExcludedFromCharting(bean, rfb1, chartId)));

                        }

                    }

                }

            } else if (numSeriesOptions != 1 && !"WATERFALL".equals(chartType)) {

                type = SeriesSelectionType.MULTIPLE;

                List<ChartFieldBean> lcbs = bean.getChartFields(Integer.valueOf(chartId));
                Collections.sort(lcbs, new UtilComparator("LocationOrder"));

                ReportFieldBean measureColumn = null;
                Integer selectedMeasureId = null;

                for (ChartFieldBean cf : lcbs) {
                    // Chart fields produced by an analytic function (those with an analytic UUID)
                    // are not offered as series to toggle.
                    if (cf.getChartAnalyticFieldUUID() != null) {
                        continue;
                    }

                    ReportFieldBean rfb1 = bean.getFields().get(cf.getFieldId());
                    if (rfb1 == null) {
                        continue;
                    }

                    if ("Y".equals(cf.getLocation())) {
                        //Selected unless a metric selection exists that leaves it out
                        boolean selected = !bean.getShowMetricsSet(chartId) || bean.getChartShowSeriesList(chartId).contains(rfb1.getFieldId().toString());
                        options.add(new SeriesOption(rfb1, selected, isExcludedFromCharting(bean, rfb1, chartId)));
                    }

                }
            } else {
                // Single category pick over all measure fields in SortOrder, including those not
                // yet on the chart.
                type = SeriesSelectionType.SINGLECAT;

                ReportFieldBean rfbs[] = new ReportFieldBean[0];
                rfbs = bean.getFields().values().toArray(rfbs);
                UtilArray.sortArray(rfbs, new UtilComparator("SortOrder"));

                for (ReportFieldBean rfb1 : rfbs) {
                    String location = "";
                    ChartFieldBean cf = chartFields.get(rfb1.getFieldId());
                    if (cf != null) {
                        location = cf.getLocation();
                    }
                    boolean isAnalFunction = bean.getAnalyticalFunction(rfb1.getFieldId()) != null;
                    if (rfb1.isFieldMeasure(isAnalFunction)
                            && !"X".equals(location) && !"LABEL".equals(location)
                            && !MIReportProcess.isDate(rfb1.getConvertedDataType())) {
                        // With no stored list, each field on Y starts selected, and
                        // applyDefaultSelection trims this to one. With a stored list, only the
                        // field matching its first entry is selected.
                        boolean selected = ("Y".equals(location) && bean.getChartShowSeriesList(chartId).size() == 0) || (bean.getChartShowSeriesList(chartId).size() > 0 && rfb1.getFieldId().toString().equals(bean.getChartShowSeriesList(Integer.valueOf(chartId)).get(0)));
                        options.add(new SeriesOption(rfb1, selected, isExcludedFromCharting(bean, rfb1, chartId)));
                    }

                }

            }

        }

        return type;
    }

    /**
     * Get series selection info for the chart referenced by id. A null is returned if the chart is
     * not found, or if no options exist (in which case series selection is disabled). For
     * GIS maps only
     */
    public static SeriesSelectionInfo getGISSeriesSelectionInfo(ReportWrapperBean bean, int chartId, String viewMode) {
        //Check view
        String viewType = bean.getReportHeader().getReportTemplateCode();
        if (viewMode != null) {
            viewType = viewMode;
        }

        if (!"CHART".equals(viewType) && !"REPORTANDCHART".equals(viewType)) {
            return null;
        }

        ChartType ct = ChartUtil.getChartType(bean, chartId);
        // Handles only the GISMAP data set; GISGMAP goes through getSeriesSelectionInfo instead.
        if (null == ct || ct.getDataSetType() != DataSetType.GISMAP) {
            return null;
        }

        ReportFormatBean rfb = bean.getReportFormat("CHART", null, "SHOWVISSERIES", null, chartId);

        if (null == rfb || !"YES".equals(rfb.getFormatCode())) {
            return null;
        }

        SeriesSelectionType type = null;
        type = SeriesSelectionType.SINGLEPIE;

        List<SeriesOption> options = new ArrayList<SeriesOption>();
        ReportFieldBean rfbs[] = new ReportFieldBean[0];
        // Fields keep map value order here and are not sorted. No default-selection pass follows,
        // so the flags set by addSeriesOption are final.
        rfbs = bean.getFields().values().toArray(rfbs);

        Integer selectedMeasureId = null;
        ChartFieldBean selectedCf = bean.getChartField(Integer.valueOf(chartId), "MEASURE");
        if (selectedCf != null) {
            selectedMeasureId = selectedCf.getFieldId();
        }
        Map<Integer, ChartFieldBean> chartFields = bean.getChartFieldsAsMap(chartId, "Y");
        for (ReportFieldBean rfb1 : rfbs) {
            String location = "";
            ChartFieldBean cf = chartFields.get(rfb1.getFieldId());
            if (cf != null) {
                location = cf.getLocation();
            }

            // Measures are recognised by field type code MEASURE or ROWMEASURE here, not by
            // isFieldMeasure.
            if (("MEASURE".equals(rfb1.getFieldTypeCode()) || "ROWMEASURE".equals(rfb1.getFieldTypeCode()))
                    && !"X".equals(location) && !"LABEL".equals(location)
                    && !MIReportProcess.isDate(rfb1.getConvertedDataType())) {
                addSeriesOption(bean, chartId, rfb1, options);
            }

        }

        /*
         * If we have at least one selectable series option then we have a valid options
         * list, otherwise we avoid returning a modifiable selection as there are none.
         */
        if (null != type && 0 < options.size()) {
            boolean hasBackgrounds = WidgetCanvasUtils.isReportWidgetCanvasEnabledForReport(bean);
            return new SeriesSelectionInfo(type, options, hasBackgrounds);
        }

        return null;
    }

    /**
     * An analytic function field that its function marks as suitable for charting is never
     * excluded, even if hidden. Any other field is excluded only when its DISPLAYCOLUMN format is
     * FALSE, in any letter case.
     */
    private static boolean isExcludedFromCharting(ReportWrapperBean bean, ReportFieldBean rfb, int chartId)
    {
        ReportFieldConverterBean rfcb = bean.getAnalyticalFunction(rfb.getFieldId());
        if (null != rfcb)
        {
            AnalyticalFunction af = AnalyticalFunctionList.getInstance().getAnalyticalFunction(rfcb.getClassName());
            if (null != af && af.isSuitableForCharting())
            {
                return false;
            }
        }

        ReportFormatBean hide = bean.getReportFormat("REPORTFIELD", rfb.getFieldId(), "DISPLAYCOLUMN");
        if (null != hide && "FALSE".equalsIgnoreCase(hide.getFormatCode()))
        {
            return true;
        }

        return false;
    }

    /**
     * A CHARTCOLOURSCHEME format for the chart takes precedence over the field's SERIESSTYLE.
     * ORGCOLOUR reads the SERIESCOLOR format, and PLAIN reads the field template colour. If either
     * comes back empty, or the type is something else, SERIESCOLOR is tried directly before the
     * default is used.
     */
    private static String getSeriesColour(ReportWrapperBean bean, SeriesOption so, int chartId) {
        String seriesColor = null;
        ReportFormatBean chartCol = bean.getReportFormat("CHART", null, "CHARTCOLOURSCHEME", null, chartId);
        ReportFormatBean rfb = bean.getReportFormat("CHART", null, "SERIESSTYLE", so.getRfb().getFieldId(), chartId);

        String type = null != chartCol ? chartCol.getFormatCode() : null != rfb ? rfb.getFormatCode() : null;

        if (!UtilString.isNullOrEmpty(type)) {
            if ("ORGCOLOUR".equals(type)) {
                ReportFormatBean rfb2 = bean.getReportFormat("CHART", null, "SERIESCOLOR", so.getRfb().getFieldId(), Integer.valueOf(chartId));
                if (rfb2 != null) {
                    seriesColor = rfb2.getFormatCode();
                }
            } else if ("PLAIN".equals(type)) {
                ReportFieldTemplateBean rftb = bean.getTemplateForField(so.getRfb().getFieldId());
                if (null != rftb) {
                    seriesColor = rftb.getFieldColour();
                }
            }
        }

        if ((UtilString.isNullOrEmpty(seriesColor))) {
            ReportFormatBean rfb3 = bean.getReportFormat("CHART", null, "SERIESCOLOR", so.getRfb().getFieldId(), Integer.valueOf(chartId));
            if (rfb3 != null) {
                seriesColor = rfb3.getFormatCode();
            }
        }

        return UtilString.isNullOrEmpty(seriesColor) ? defaultSeriesColour : seriesColor;
    }

    /**
     * Color.decode throws NumberFormatException for text it cannot read as a number, such as a
     * colour name, and the default colour is decoded instead.
     */
    private static java.awt.Color getSeriesColor(ReportWrapperBean bean, SeriesOption so, int chartId) {
        try {
            return java.awt.Color.decode(getSeriesColour(bean, so, chartId));
        } catch (NumberFormatException nfe) {
            return java.awt.Color.decode(defaultSeriesColour);
        }
    }

    private static String getSeriesTextColour(ReportWrapperBean bean, SeriesOption so, int chartId) {
        java.awt.Color back = getSeriesColor(bean, so, chartId);
        // Returns a CSS colour name for the option label, white on dark backgrounds and black
        // otherwise, as judged by UtilColour.
        return UtilColour.shouldUseLightTextColourForBackground(back) ? "white" : "black";
    }

    /**
     * Signals a missing or malformed subAction parameter, with the reason as the message.
     */
    public final static class SeriesSelectionAjaxSetParametersException extends Exception {

        private static final long serialVersionUID = 1L;

        SeriesSelectionAjaxSetParametersException(String failReason) {
            super(failReason);
        }
    }

    /**
     * Extraction class for series selection ajax requests
     */
    public final static class SeriesSelectionAjaxSetParameters {

        private final Integer reportId;
        private final Integer chartId; //optional, can be null
        /**
         * Field ids are kept as strings, as sent, and are not parsed.
         */
        private final List<String> selectedFields = new ArrayList<String>();

        public SeriesSelectionAjaxSetParameters(HttpServletRequest request) throws SeriesSelectionAjaxSetParametersException {
            if (null == request) {
                throw new IllegalArgumentException("request cannot be null.");
            }

            String sellist = request.getParameter("subAction");
            if (UtilString.isNullOrEmpty(sellist)) {
                throw new SeriesSelectionAjaxSetParametersException("subAction parameter not present in request.");
            }

            // String.split drops trailing empty strings, so "12|" yields one token and is rejected
            // as malformed.
            String subTokens[] = sellist.split("\\|");

            if (2 > subTokens.length) {
                throw new SeriesSelectionAjaxSetParametersException("subAction malformed - not enough tokens.");
            }

            this.reportId = UtilInteger.TryParse(subTokens[0]);
            if (null == this.reportId) {
                throw new SeriesSelectionAjaxSetParametersException("subAction malformed - reportId undefined.");
            }

            String selected = subTokens[1];
            if (null == selected) {
                throw new SeriesSelectionAjaxSetParametersException("subAction malformed - series undefined.");
            }

            // The chart id is optional; it is null when there is no third token, otherwise
            // whatever TryParse returns for it.
            this.chartId = (3 <= subTokens.length ? UtilInteger.TryParse(subTokens[2]) : null);

            // StringTokenizer skips empty pieces, so "5,,7" gives two fields and an empty middle
            // token gives none.
            StringTokenizer tok = new StringTokenizer(selected, ",");
            while (tok.hasMoreTokens()) {
                selectedFields.add(tok.nextToken());
            }
        }

        public Integer getReportId() {
            return this.reportId;
        }

        public Integer getChartId() {
            return this.chartId;
        }

        public List<String> getSelectedFields() {
            return this.selectedFields;
        }
    }

    /**
     * The request is parsed before the report lookup, so a malformed one throws without touching
     * any report. Only the first field is stored, as the unit selection for the chart id, which
     * may be null. The parsed parameters are returned even when no report is found.
     */
    public static SeriesSelectionAjaxSetParameters processAjaxSwitchGranRequest(MIForm miForm, HttpServletRequest request, HttpReportMap reportMap) throws SeriesSelectionAjaxSetParametersException {
        SeriesSelectionAjaxSetParameters rq = new SeriesSelectionAjaxSetParameters(request);
        ReportWrapperBean activeReport = reportMap.reportMapFindReport(miForm, request, rq.getReportId());

        if (null != activeReport) {
            //Store the first selected field as the unit selection
            if (0 < rq.getSelectedFields().size()) {
                activeReport.setUserUnitSelection(rq.getChartId(), rq.getSelectedFields().get(0));
            }
        }

        return rq;
    }

    public static SeriesSelectionAjaxSetParameters processAjaxSeriesSelectionRequest(MIForm miForm, HttpServletRequest request, HttpReportMap reportMap) throws SeriesSelectionAjaxSetParametersException {
        SeriesSelectionAjaxSetParameters rq = new SeriesSelectionAjaxSetParameters(request);
        ReportWrapperBean activeReport = reportMap.reportMapFindReport(miForm, request, rq.getReportId());

        if (null != activeReport) {

            // A single field is first handed to toggleChartMetric. The whole list is stored, and
            // the user-set metrics flag raised, only when more than one field (or none) was sent,
            // or when the toggle returns false. The || short-circuit means get(0) runs only when
            // exactly one field is present.
            if (1 != rq.getSelectedFields().size() || false == MIReportProcess.toggleChartMetric(rq.getChartId(), activeReport, rq.getSelectedFields().get(0))) {
                activeReport.setChartShowSeriesList(rq.getChartId(), rq.getSelectedFields());
                activeReport.setShowMetricsSet(true);
            }
        }

        return rq;

    }

    /**
     * A null chart id means the report's default chart. Returns the first stored show-series id,
     * parsed with -1 as the fallback, and -1 when the user has set no metrics or the list is
     * empty.
     */
    public static int getCurrentSelectedSeries(ReportWrapperBean activeReport, Integer chartId) {
        if (chartId == null) {
            chartId = activeReport.getDefaultChartId();
        }

        if (activeReport.getShowMetricsSet(chartId)) {
            if (activeReport.getChartShowSeriesList(chartId).size() > 0) {
                return UtilInteger.TryParse(activeReport.getChartShowSeriesList(chartId).get(0), -1);
            }
        }
        return -1;
    }

    /**
     * Same lookup as getCurrentSelectedSeries, but maps the stored field id to its result set
     * column. Integer.valueOf expects the stored entry to be numeric.
     */
    public static int getCurrentSelectedSeriesCol(ReportWrapperBean activeReport, Integer chartId) {
        if (chartId == null) {
            chartId = activeReport.getDefaultChartId();
        }

        if (activeReport.getShowMetricsSet(chartId)) {
            if (activeReport.getChartShowSeriesList(chartId).size() > 0) {
                Integer selectedMeasureId = Integer.valueOf(activeReport.getChartShowSeriesList(chartId).get(0));
                return activeReport.getResultSet().getColumnForField(selectedMeasureId);
            }
        }
        return -1;
    }

}
