/*
 * Applies a report's stored format settings to an already built JFreeChart XY plot (line, area,
 * bar, scatter/bubble or ZCHART) for one chart in one result set section. applyFormats is the main
 * pass: it builds titles, legend, plot and labels, sets default colours for the normal and
 * forecast renderers, applies forecast series formats, then sets renderer options, swaps in a
 * banded range axis, fixes axis bounds and tick units, styles gridlines and axis titles, installs
 * colour controllers, series alerts and a legend sorter. setDefaultColours chooses base series
 * paints from org colour schemes, field colours and reference code colours, and applySeriesFormats
 * then overrides single series from SERIES* formats. formatToolTip installs tooltip generators on
 * each renderer. The pivot flag, set in the constructor, changes how series positions map to
 * format ids in every pass.
 */
package com.brinorix.mi.charting.format;

import com.brinorix.mi.charting.BandedNumberAxis;
import com.brinorix.mi.charting.BandedNumberAxis3D;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.ColourConditionalController;
import com.brinorix.mi.charting.ColourRangeController;
import com.brinorix.mi.charting.CustomCategoryRenderer;
import com.brinorix.mi.charting.CustomXYAreaRenderer;
import com.brinorix.mi.charting.CustomXYBarRenderer;
import com.brinorix.mi.charting.CustomXYBubbleRenderer;
import com.brinorix.mi.charting.CustomXYLineAndShapeRenderer;
import com.brinorix.mi.charting.CustomXYZToolTipGenerator;
import com.brinorix.mi.charting.LegendItemSorter;
import com.brinorix.mi.charting.ScatterToolTipGenerator;
import com.brinorix.mi.charting.SortableLegendPlot;
import com.brinorix.mi.charting.ValueRangeProvider;
import com.brinorix.mi.charting.YfXYToolTipGenerator;
import com.brinorix.mi.charting.datasetgenerator.DataReaggregator;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportChartProcess;
import com.brinorix.mi.util.SinglePointXYZDataSet;
import com.brinorix.mi.util.TimeSeriesDataSet;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.util.XYZDataSet;
import com.brinorix.report.ReportContext;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ReportResultSetSection;
import com.brinorix.util.Const;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilColour;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.chart.Effect3D;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYBubbleRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.AbstractXYZDataset;
import org.jfree.ui.StandardGradientPaintTransformer;

/**
 * Raw types are allowed because the colour iterators and some chart field lists below are untyped.
 */
@SuppressWarnings("rawtypes")
public class XYChartFormatter extends AbstractXYFormatter {

    static private final String cvsId = "$Id: XYChartFormatter.java,v 1.113 2014/12/03 03:33:54 devuser Exp $"; //$NON-NLS-1$
    static private final Logger logger2 = Logger.getLogger(XYChartFormatter.class.getName());
    /**
     * True when the report header's data output code is "PIVOT"; in that mode series are matched
     * to formats by their 1-based position or by PIVOTFORMAT names rather than by chart field ids.
     */
    protected boolean pivot;
    /**
     * When false, applySeriesFormats returns before touching any series; the only writer is
     * setCanApplySeriesFormats, so the default is to apply them.
     */
    private boolean canApplySeriesFormats = true;
    /**
     * Index into the result set's section list; the section at this index supplies the raw rows
     * for the animation axis bounds and the data-driven colour ranges.
     */
    private int sectionIndex;

    /**
     * rwb, chart and chartId come from the superclass constructor, so the pivot test below can
     * read the report header straight away.
     */
    public XYChartFormatter(JFreeChart chart, ReportContext context, int sectionIndex, int chartId) {
        super(chart, context, chartId);
        this.sectionIndex = sectionIndex;
        // Evaluated once; changing the report's output code afterwards does not change how this
        // formatter addresses series.
        pivot = "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());
    }

    @Override
    protected void applyFormats() {
        // The plot must be an XYPlot; the cast throws ClassCastException for any other plot type,
        // before any formatting is done.
        XYPlot plot = (XYPlot) chart.getPlot();
        String ct = rwb.getChartType(chartId);
        // Time series datasets keep their own date domain, so later steps skip the explicit domain
        // bounds and number format when this is true.
        boolean isTimeSeries = (plot.getDataset() instanceof TimeSeriesDataSet);
        // initialise the translation cache
        TranslationCache tc = TranslationCache.getInstance(getLanguageInfo());

        // Shared generation steps run first and outside the try block, so an exception in them
        // leaves applyFormats without the logging done by the catch at the end.
        generateTitle(chart);
        generateLegend(chart);
        generatePlot(plot);
        generateLabels(plot);

        setChartBackgroundImage(chart);
        setPlotBackgroundImage(plot);

        // Y fields grouped by the renderer that draws them; only the FORECAST list is used in this
        // method.
        EnumMap<RendererOrder, List<Integer>> rendererFieldMap = getFieldsForRenderers("TREND");

        // Default paints are set for both renderers before the forecast series formats, so
        // explicit SERIESCOLOR and style settings can overwrite the defaults rather than be
        // overwritten by them.
        setDefaultColours(plot, RendererOrder.NORMAL);
        setDefaultColours(plot, RendererOrder.FORECAST);
        // Uses the four-argument overload so every forecast field is given the full series count
        // of the primary dataset; with 2 fields and 3 series that writes positions 0 to 5.
        applySeriesFormats(plot, RendererOrder.FORECAST, rendererFieldMap.get(RendererOrder.FORECAST), plot.getDataset().getSeriesCount());

        // Reused for every format lookup; if anything later throws, the catch reports whichever
        // bean was looked up last, which points to the failing setting.
        ReportFormatBean bean = null;
        Stroke stroke;
        // Series count of the primary dataset only; forecast data on other dataset indices is not
        // counted here.
        int seriesCount = plot.getDataset().getSeriesCount();
        try {

            // adjust domain gap if this is a bar chart
            bean = getFormat("XAXISMARGIN");

            // The same XAXISMARGIN code sets both domain margins as a fraction of the axis range,
            // so "0.05" pads 5% at each end; a non-numeric code throws and the outer catch then
            // skips every later step.
            if (bean != null && bean.getFormatCode() != null) {
                plot.getDomainAxis().setLowerMargin(Double.parseDouble(bean.getFormatCode()));
                plot.getDomainAxis().setUpperMargin(Double.parseDouble(bean.getFormatCode()));
            }

            // Bubble and scatter charts share this renderer; the block sets the bubble scale and,
            // for non-ZCHART charts, optional monochrome shading.
            if (plot.getRenderer() instanceof CustomXYBubbleRenderer) {
                // set largest z value
                if (plot.getDataset() instanceof org.jfree.data.xy.AbstractXYZDataset) {
                    org.jfree.data.xy.AbstractXYZDataset xyzDataset = (AbstractXYZDataset) plot.getDataset();
                    // The search starts at 0, so a dataset whose Z values are all negative reports
                    // 0 as its largest value.
                    double max = 0;
                    for (int i = 0; i < xyzDataset.getSeriesCount(); i++) {
                        for (int j = 0; j < xyzDataset.getItemCount(i); j++) {
                            if (xyzDataset.getZValue(i, j) > max) {
                                max = xyzDataset.getZValue(i, j);
                            }
                        }
                    }
                    // The largest Z is passed on only for a SinglePointXYZDataSet that actually
                    // carries Z values; other XYZ datasets still have their maximum computed but
                    // it is not used.
                    if ((xyzDataset instanceof SinglePointXYZDataSet) && ((SinglePointXYZDataSet) xyzDataset).getHasZ()) {
                        ((CustomXYBubbleRenderer) plot.getRenderer()).setLargestVal(max);
                    }
                }
                // not a zchart

                if (!"ZCHART".equals(ct)) {
                    // check if there's a conditional colour (priority to this)
                    boolean conditionalColour = false;
                    // check if there's a colour field
                    if (rwb.getChartColourField(chartId) == null) {
                        // check if there's a SCATTERBUBBLECOLOUR
                        ReportFormatBean colourSchemeBean = getFormat("SCATTERBUBBLECOLOUR");
                        // A non-empty SCATTERBUBBLECOLOUR counts as a conditional colour only when
                        // there is no colour field, and it suppresses the monochrome shading
                        // below.
                        if (colourSchemeBean != null && !UtilString.isNullOrEmpty(colourSchemeBean.getFormatCode())) {
                            conditionalColour = true;
                        }
                    }
                    // check colours are monochrome
                    bean = getFormat("CHARTCOLOURSCHEME");

                    // Monochrome shading needs at least one series, which also keeps the division
                    // below away from zero.
                    if (bean != null && "MONO".equals(bean.getFormatCode()) && !conditionalColour && seriesCount > 0) {
                        bean = getFormat("MONOBASE");
                        Color baseCol = getMonoBase();
                        // The division is on ints before widening, so 4 series give 25 and 3
                        // series give 33.
                        double tint = 100 / seriesCount;
                        for (int i = 0; i < seriesCount; i++) {
                            // Series i gets the base colour blended toward white by tint*i/100;
                            // with 4 series the fractions are 0, 0.25, 0.5 and 0.75, so the first
                            // series keeps the base colour.
                            Color oCol = UtilColour.getIntermediateColor(baseCol, Color.WHITE, (tint * i / 100));
                            plot.getRenderer().setSeriesPaint(i, oCol);
                        }
                    }
                }
            }

            // ct must be non-null here because equals is called on it directly.
            if (ct.equals("ZCHART")) {
                // For ZCHART the empty-plot message is shown in red using the resource text
                // "error.reports.zchartdata".
                plot.setNoDataMessagePaint(Color.RED);
                plot.setNoDataMessage(UtilString.getResourceString("error.reports.zchartdata"));
            }

            // Bubble settings run for every chart using this renderer, including ZCHART, unlike
            // the colour block above.
            if (plot.getRenderer() instanceof CustomXYBubbleRenderer) {
                // check bubble opacity
                bean = getFormat("BUBBLEOPACITY");
                if (bean != null && bean.getFormatValue() != null) {
                    // BUBBLEOPACITY is stored as a percentage and converted to a 0-1 fraction, so
                    // 60 becomes 0.6.
                    float opacity = bean.getFormatValue().floatValue() / 100.0f;
                    ((CustomXYBubbleRenderer) plot.getRenderer()).setGlobalBubbleOpacity(opacity);
                }

                // check bubble gradient
                String bubbleGradient = "FLAT";
                try {
                    // A null org parameter or "FLAT" gives flat bubbles, any other value gives
                    // gradient bubbles; a lookup failure is swallowed and leaves the renderer's
                    // current setting.
                    bubbleGradient = OrgCache.getInstance().getOrgParm(rwb.getReportHeader().getIpOrg(), "CHARTBUBBLEGRADIENTFLAT");
                    boolean flat = ((bubbleGradient == null) || ("FLAT".equals(bubbleGradient)));
                    ((CustomXYBubbleRenderer) plot.getRenderer()).setFlatBubbleColour(flat);
                } catch (Exception e) {
                }

                // Each bubble size uses the format's value truncated to an int, with 5, 15 and 40
                // as defaults when the format is absent; a present format must carry a value,
                // otherwise the call throws into the outer catch.
                bean = getFormat("MINBUBBLESIZE");
                if (bean != null) {
                    ((CustomXYBubbleRenderer) plot.getRenderer()).setMinBubbleSize(bean.getFormatValue().intValue());
                } else {
                    ((CustomXYBubbleRenderer) plot.getRenderer()).setMinBubbleSize(5.0);
                }

                bean = getFormat("SCATTERBUBBLESIZE");
                if (bean != null) {
                    ((CustomXYBubbleRenderer) plot.getRenderer()).setScatterBubbleSize(bean.getFormatValue().intValue());
                } else {
                    ((CustomXYBubbleRenderer) plot.getRenderer()).setScatterBubbleSize(15.0);
                }

                bean = getFormat("MAXBUBBLESIZE");
                if (bean != null) {
                    ((CustomXYBubbleRenderer) plot.getRenderer()).setMaxBubbleSize(bean.getFormatValue().intValue());
                } else {
                    ((CustomXYBubbleRenderer) plot.getRenderer()).setMaxBubbleSize(40.0);
                }
            }

            // AREA charts are assumed to use CustomXYAreaRenderer; shading is on only for "YES",
            // so a missing format turns it off.
            if ("AREA".equals(rwb.getChartType(chartId))) {
                // check if shading off
                bean = getFormat("AREASHADING");
                if (bean != null && "YES".equals(bean.getFormatCode())) {
                    ((CustomXYAreaRenderer) plot.getRenderer()).setShaded(true);
                } else {
                    ((CustomXYAreaRenderer) plot.getRenderer()).setShaded(false);
                }
            }

            // check if year on year line thickness is true (charts) 
            int pivotField = -1;
            // Keyed by location order, so two Y fields sharing an order keep only the later field
            // id.
            HashMap<Integer, Integer> fields = new HashMap<Integer, Integer>(); //place the fields and location into a map as multi-purpose
            List<ChartFieldBean> chartFields = rwb.getChartFields(Integer.valueOf(chartId), "Y");

            for (ChartFieldBean cfBean : chartFields) {
                fields.put(cfBean.getLocationOrder(), cfBean.getFieldId());
                // In pivot mode this ends as the field id of the last Y field, and stays -1 when
                // there are no Y fields.
                if (pivot) {
                    pivotField = cfBean.getFieldId();
                }
            }

            //check if year on year OR pivot table for line thickness
            if (ChartUtil.hasYearlyComparison(rwb, chartId) || (pivot && pivotField != -1)) {
                // Line thickness applies only to year-on-year charts or pivots with a Y field; a
                // value of 3 gives a 3-pixel base stroke, while 0 or missing leaves the renderer's
                // stroke.
                bean = getFormat("CTLINETHICKNESS");

                if (bean != null && bean.getFormatValue() != null && bean.getFormatValue().intValue() > 0) {
                    stroke = new BasicStroke(bean.getFormatValue().intValue());
                    plot.getRenderer().setBaseStroke(stroke);
                }

                // check if line shapes turned off (charts)
                if (plot.getRenderer() instanceof XYLineAndShapeRenderer) {
                    // Shapes are shown only for "YES"; series strokes are no longer auto-filled so
                    // every series falls back to the base stroke set above.
                    bean = getFormat("CTLINESHAPES");
                    if (bean != null && "YES".equals(bean.getFormatCode())) {
                        ((XYLineAndShapeRenderer) plot.getRenderer()).setBaseShapesVisible(true);
                    } else {
                        ((XYLineAndShapeRenderer) plot.getRenderer()).setBaseShapesVisible(false);
                    }
                    // don't follow the inherited series stroke
                    ((XYLineAndShapeRenderer) plot.getRenderer()).setAutoPopulateSeriesStroke(false);
                }
            }
            // Bar charts get an item label generator; labels are hidden when LABELDISPLAY is
            // missing or "NO" and shown for any other code.
            if (plot.getRenderer() instanceof XYBarRenderer) {
                XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
                renderer.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());

                bean = getFormat("LABELDISPLAY");
                if (bean == null) {
                    renderer.setBaseItemLabelsVisible(false);
                } else if (!bean.getFormatCode().equals("NO")) {
                    renderer.setBaseItemLabelsVisible(true);
                } else {
                    renderer.setBaseItemLabelsVisible(false);
                }
            }

            // axis
            ValueAxis axis;
            // The range axis is replaced, keeping only its label; renderers implementing Effect3D
            // get the 3D banded axis so bands line up with the depth offset.
            if (plot.getRenderer() instanceof Effect3D) {
                axis = new BandedNumberAxis3D(plot.getRangeAxis().getLabel());
            } else {
                axis = new BandedNumberAxis(plot.getRangeAxis().getLabel());
            }

            plot.setRangeAxis(axis);
            // Band striping must be set on the new axis; anything set on the replaced axis is
            // lost.
            setBandStriping(axis);

            // The DESIREDTREND code must be the exact name of a TrendDirection constant, since
            // valueOf throws IllegalArgumentException for any other text.
            bean = getFormat("DESIREDTREND");
            if (bean != null && bean.getFormatCode() != null) {
                BandedNumberAxis.TrendDirection dt = BandedNumberAxis.TrendDirection.valueOf(bean.getFormatCode());
                if (dt != null) {
                    ((BandedNumberAxis) axis).setTrend(dt);
                }
            }

            // Switched on here but reset below from the gridline setting, which has the final say.
            plot.setDomainGridlinesVisible(true);

            // Bounds start from 0, except that a negative automatic lower bound is kept; the Set
            // flags record which bounds will actually be forced onto the axes.
            double upperRange = 0;
            boolean upperRangeSet = false;
            boolean lowerRangeSet = false;
            double lowerRange = 0;
            if (0 > plot.getRangeAxis().getLowerBound()) {
                lowerRange = plot.getRangeAxis().getLowerBound();
            }

            // Same defaults for the domain axis: 0, or its lower bound when that is negative.
            double upperDomainRange = 0;
            boolean upperDomainRangeSet = false;
            boolean lowerDomainRangeSet = false;
            double lowerDomainRange = 0;
            if (0 > plot.getDomainAxis().getLowerBound()) {
                lowerDomainRange = plot.getDomainAxis().getLowerBound();
            }

            // With time animation the axes must stay fixed across frames, so bounds are taken from
            // the whole section rather than left to autorange.
            boolean timeSeriesAnimation = ReportChartProcess.hasAnimation(rwb, chartId);
            // Infinities make the first numeric value both the minimum and the maximum.
            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            ReportResultSet rSet = rwb.getResultSet();
            // The section's raw rows feed the reaggregation below.
            ReportResultSetSection section = rSet.getSections().get(sectionIndex);
            //only do this is animation set
            if (timeSeriesAnimation) {
                // Find the maximum values in the section for the X and Y axes 
                int animationCol = -1;

                List<Integer> yList = new ArrayList<Integer>();

                // Animation needs an X field: if none is found animationCol stays -1 and indexing
                // a row with it throws, ending formatting through the outer catch.
                ChartFieldBean xField = rwb.getChartField(Integer.valueOf(chartId), "X");
                if (xField != null) {
                    animationCol = rSet.getColumnForField(xField.getFieldId());
                }

                // Only Y fields present in the result set are scanned; a negative column means the
                // field is not there and is skipped.
                for (Object yCol : rwb.getChartFields(Integer.valueOf(chartId), "Y")) {
                    ChartFieldBean yCFBean = (ChartFieldBean) yCol;
                    int col = rSet.getColumnForField(yCFBean.getFieldId());
                    if (col >= 0) {
                        yList.add(col);
                    }
                }

                boolean xRangeFound = false;
                boolean yRangeFound = false;

                // cols holds the grouping columns for reaggregation and yAllCols the value columns
                // being summarised.
                List<Integer> cols = new ArrayList<Integer>();
                List<Integer> yAllCols = new ArrayList<Integer>();

                List<ChartFieldBean> xFields = rwb.getChartFields(Integer.valueOf(chartId), "X");

                for (ChartFieldBean xBean : xFields) {
                    cols.add(rSet.getColumnForField(xBean.getFieldId()));
                }

                // Multi charts leave the TIMEANIMATION fields out of the grouping, so their rows
                // merge across animation frames.
                if (!rwb.isMultiChart()) {
                    //if not multi chart then add all the animation fields
                    for (Object aField : rwb.getChartFields(Integer.valueOf(chartId), "TIMEANIMATION")) {
                        ChartFieldBean xBean = (ChartFieldBean) aField;
                        cols.add(rSet.getColumnForField(xBean.getFieldId()));
                    }
                }

                for (Object yField : rwb.getChartFields(Integer.valueOf(chartId), "Y", true)) {
                    ChartFieldBean xBean = (ChartFieldBean) yField;
                    yAllCols.add(rSet.getColumnForField(xBean.getFieldId()));
                }

                ReportDataValue[][] rawArr = section.getData();
                // Bounds are measured on the reaggregated rows, not on the raw section, so they
                // match the grouped values rather than individual records.
                ReportDataValue[][] resultArr = DataReaggregator.reaggregate(rawArr, cols, yAllCols, context);

                // Each row contributes its X value and the value of every Y column; non-numeric
                // cells are ignored.
                for (int i = 0; i < resultArr.length; i++) {
                    Object a = resultArr[i][animationCol].getRawValue();
                    double value = -1;

                    boolean matched = true;

                    // Example: X values 2, 7 and a text cell give minX 2 and maxX 7, with the text
                    // cell skipped.
                    if (a instanceof Number) {
                        value = ((Number) a).doubleValue();
                    } else {
                        matched = false;
                    }
                    if (matched && value < minX) {
                        minX = value;
                        xRangeFound = true;
                    }
                    if (matched && value > maxX) {
                        maxX = value;
                        xRangeFound = true;
                    }

                    //loop through each column there is a y value for and get the largest and smallest values
                    for (int yCol : yList) {
                        // All Y columns share one minimum and maximum, so the range axis spans
                        // every plotted measure.
                        a = resultArr[i][yCol].getRawValue();
                        double value2 = -1;
                        matched = true;
                        if (a instanceof Number) {
                            value2 = ((Number) a).doubleValue();
                        } else {
                            matched = false;
                        }

                        if (matched && value2 < minY) {
                            minY = value2;
                            yRangeFound = true;
                        }
                        if (matched && value2 > maxY) {
                            maxY = value2;
                            yRangeFound = true;
                        }
                    }
                }

                // If there is at least something for y, re-set the range to be the max and min returned
                // if we didn't find anything in our result set, don't change the limits
                if (yRangeFound) {
                    // Both bounds are forced together, so a single numeric Y value gives equal
                    // upper and lower bounds.
                    upperRange = maxY;
                    upperRangeSet = true;
                    lowerRange = minY;
                    lowerRangeSet = true;
                }
                if (xRangeFound) {
                    upperDomainRange = maxX;
                    upperDomainRangeSet = true;
                    lowerDomainRange = minX;
                    lowerDomainRangeSet = true;
                }
            }

            // if user over-rides then use those values instead
            bean = getFormat("AXISUPPERRANGE");
            if (bean != null) {
                // A non-empty code wins over the numeric value, and a value of 0 is ignored, so a
                // zero bound can only be forced through the code, for example "0".
                if (!UtilString.isNullOrEmpty(bean.getFormatCode())) {
                    upperRange = Double.parseDouble(bean.getFormatCode());
                    upperRangeSet = true;
                } else if (bean.getFormatValue() != null && bean.getFormatValue().intValue() != 0) {
                    upperRange = bean.getFormatValue().doubleValue();
                    upperRangeSet = true;
                }
            }

            // Same precedence as the upper bound: code first, then a non-zero value.
            bean = getFormat("AXISLOWERRANGE");
            if (bean != null) {
                if (!UtilString.isNullOrEmpty(bean.getFormatCode())) {
                    lowerRange = Double.parseDouble(bean.getFormatCode());
                    lowerRangeSet = true;
                } else if (bean.getFormatValue() != null && bean.getFormatValue().intValue() != 0) {
                    lowerRange = bean.getFormatValue().doubleValue();
                    lowerRangeSet = true;
                }
            }

            // Domain bounds are read only from the code; a non-numeric code throws into the outer
            // catch.
            bean = getFormat("DOMAINAXISUPPERRANGE");
            if (bean != null && !UtilString.isNullOrEmpty(bean.getFormatCode())) {
                upperDomainRange = Double.parseDouble(bean.getFormatCode());
                upperDomainRangeSet = true;
            }
            bean = getFormat("DOMAINAXISLOWERRANGE");
            if (bean != null && !UtilString.isNullOrEmpty(bean.getFormatCode())) {
                lowerDomainRange = Double.parseDouble(bean.getFormatCode());
                lowerDomainRangeSet = true;
            }

            // revert to Jfree built-in axis code
            ValueAxis domainAxis = plot.getDomainAxis();

            // Bounds are applied unless YAXISCONTROL is "AUTO"; animation forces this branch even
            // for "AUTO" so the frames keep a fixed scale.
            bean = getFormat("YAXISCONTROL");
            if (bean == null || !"AUTO".equals(bean.getFormatCode()) || timeSeriesAnimation) {
                // "RANGE" lets the axis fit the data without zero and ignores the bounds gathered
                // above.
                if (bean != null && "RANGE".equals(bean.getFormatCode())) {
                    //remove zero line
                    if (plot.getRenderer() instanceof BarRenderer) {
                        ((BarRenderer) plot.getRenderer()).setIncludeBaseInRange(false);
                    }
                    ((NumberAxis) axis).setAutoRangeIncludesZero(false);
                } else {
                    // Only the bounds that were set are forced; the other side keeps the axis's
                    // own value.
                    if (upperRangeSet) {
                        axis.setUpperBound(upperRange);
                    }
                    if (lowerRangeSet) {
                        axis.setLowerBound(lowerRange);
                    }
                    // With no bounds set, scatter charts drop zero from the auto range so
                    // clustered points are not squashed against the origin.
                    if (!lowerRangeSet && !upperRangeSet) {
                        if ("SCATTER".equals(ct)) {
                            ((NumberAxis) axis).setAutoRangeIncludesZero(false);
                        }
                    }
                }
            }

            // The first Y and X chart fields supply the number and date formats for the axes; -1
            // means no such field.
            int yFieldId = -1;
            int xFieldId = -1;
            ChartFieldBean yBean = rwb.getChartField(Integer.valueOf(chartId), "Y");
            if (yBean != null) {
                yFieldId = yBean.getFieldId();
            }

            ChartFieldBean xBean = rwb.getChartField(Integer.valueOf(chartId), "X");
            if (xBean != null) {
                xFieldId = xBean.getFieldId();
            }

            // Domain bounds and number formatting are skipped for time series datasets, whose
            // domain is handled by the date axis.
            if (!isTimeSeries) {
                if (upperDomainRangeSet) {
                    domainAxis.setUpperBound(upperDomainRange);
                }

                if (lowerDomainRangeSet) {
                    domainAxis.setLowerBound(lowerDomainRange);
                }

                if (domainAxis instanceof NumberAxis) {

                    // get decimal format for the xaxis
                    if (xFieldId != -1) {
                        // The X axis labels use the X field's own decimal format.
                        DecimalFormat decimalFormat = generateDecimalFormatForField(Integer.valueOf(xFieldId));
                        ((NumberAxis) domainAxis).setNumberFormatOverride(decimalFormat);
                    }
                }
            }
            // Date axes get the X field's date format; this runs regardless of the time series
            // flag.
            if (domainAxis instanceof DateAxis) {
                if (xFieldId != -1) {
                    // get date format
                    DateFormat dateFormat = generateDateFormatForField(xFieldId);
                    ((DateAxis) domainAxis).setDateFormatOverride(dateFormat);
                    if (dateFormat == null) {
                        dateFormat = new SimpleDateFormat();
                    }
                }
            }

            // if user set a scale, change that too
            bean = getFormat("YAXISSCALE");
            // Parsing errors in the scale are swallowed here, so a bad YAXISSCALE only loses the
            // custom tick units.
            try {
                if (bean != null && !UtilString.isNullOrEmpty(bean.getFormatCode())) {
                    // Example: range 0 to 50 with scale 10 gives a ratio of 5, under the 100
                    // limit, so tick units 0, 10, 20, 30 and 40 are offered to the axis.
                    double desired = Double.parseDouble(bean.getFormatCode());

                    // Tick units are built as standard units, so the axis still picks among them
                    // by available space rather than using one fixed step.
                    TickUnits team = new TickUnits();

                    // not bothered about wasting memory as these aren't going to be very big numbers in this app
                    if (desired > 0 && (((plot.getRangeAxis().getUpperBound() - plot.getRangeAxis().getLowerBound()) / desired) < 100)) {
                        // never show more than 100 markers
                        if (((plot.getRangeAxis().getUpperBound() - plot.getRangeAxis().getLowerBound()) / desired) > 100) {
                            desired = (plot.getRangeAxis().getUpperBound()) / 100;
                        }

                        // Steps cover the span from lower to upper bound, starting at 0 and
                        // stopping below the span.
                        for (double i = 0; i < (plot.getRangeAxis().getUpperBound() - plot.getRangeAxis().getLowerBound()); i += desired) {
                            team.add(new NumberTickUnit(i));
                        }
                        plot.getRangeAxis().setStandardTickUnits(team);

                        // Bubble charts also take the Y field's decimal format, but only when a Y
                        // scale was given.
                        if (plot.getRenderer() instanceof XYBubbleRenderer) {

                            // get decimal format for the yaxis
                            if (plot.getRangeAxis() instanceof NumberAxis) {
                                // get decimal format
                                if (yFieldId != -1) {
                                    DecimalFormat decimalFormat = generateDecimalFormatForField(Integer.valueOf(yFieldId));
                                    ((NumberAxis) plot.getRangeAxis()).setNumberFormatOverride(decimalFormat);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Y formats are applied after the scale so they work on the final range axis.
            setYFormats(plot);

            // The X scale uses only the upper bound, not the span, so a negative lower bound does
            // not enlarge the tick count.
            bean = getFormat("XAXISSCALE");
            try {
                if (bean != null && bean.getFormatCode() != null && bean.getFormatCode().trim().length() > 0) {
                    // Example: upper bound 20 with scale 5 gives tick units 0, 5, 10 and 15.
                    double desired = Double.parseDouble(bean.getFormatCode());

                    TickUnits team = new TickUnits();

                    // not bothered about wasting memory as these aren't going to be very big numbers in this app
                    if (desired > 0 && ((plot.getDomainAxis().getUpperBound() / desired) < 100)) {
                        // never show more than 100 markers
                        if ((plot.getDomainAxis().getUpperBound() / desired) > 100) {
                            desired = (plot.getDomainAxis().getUpperBound()) / 100;
                        }

                        for (double i = 0; i < plot.getDomainAxis().getUpperBound(); i += desired) {
                            team.add(new NumberTickUnit(i));
                        }
                        plot.getDomainAxis().setStandardTickUnits(team);
                    }
                }
            } catch (Exception e) {
            }

            // range axis location
            String axisLoc = null;
            // Without an AXISLOCATION format the range axis goes top-or-left; an unknown code
            // leaves the plot's location unchanged.
            bean = getFormat("AXISLOCATION");
            if (bean == null) {
                axisLoc = "TOPORLEFT";
            } else {
                axisLoc = bean.getFormatCode();
            }

            if ("BOTTOMORLEFT".equals(axisLoc)) {
                plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
            } else if ("BOTTOMORRIGHT".equals(axisLoc)) {
                plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
            } else if ("TOPORLEFT".equals(axisLoc)) {
                plot.setRangeAxisLocation(AxisLocation.TOP_OR_LEFT);
            } else if ("TOPORRIGHT".equals(axisLoc)) {
                plot.setRangeAxisLocation(AxisLocation.TOP_OR_RIGHT);
            }

            // show gridlines
            String showGridlines = null;

            // A failure reading the gridline setting falls back to showing every gridline.
            try {
                showGridlines = getShowGridlineLocation();
            } catch (Exception e) {
                showGridlines = "ALL";
            }

            // Both sets are hidden first, so only "ALL", "DOMAIN" or "RANGE" turn any back on and
            // any other value hides all gridlines.
            plot.setDomainGridlinesVisible(false);
            plot.setRangeGridlinesVisible(false);

            if ("ALL".equals(showGridlines) || "DOMAIN".equals(showGridlines)) {

                plot.setDomainGridlinesVisible(true);

            }

            if ("ALL".equals(showGridlines) || "RANGE".equals(showGridlines)) {

                plot.setRangeGridlinesVisible(true);

            }

            Color cl = null;
            // X Axis Gridline styles
            try {
                // Colour from the chart format or org parameter, with light grey if the lookup
                // throws; a null result keeps the plot's existing paint.
                cl = getColorValueFromOrg("XGRIDLINECOLOUR", "XGRIDLINECOLOUR", "GRIDLINESDEFAULT");
            } catch (Exception e) {
                cl = Color.LIGHT_GRAY;
            }
            if (cl != null) {
                plot.setDomainGridlinePaint(cl);
            }

            cl = null;
            // y axis styles
            try {
                // Same fallback chain as the X gridlines, using the Y keys.
                cl = getColorValueFromOrg("YGRIDLINECOLOUR", "YGRIDLINECOLOUR", "GRIDLINESDEFAULT");
            } catch (Exception e) {
                cl = Color.LIGHT_GRAY;
            }
            if (cl != null) {
                plot.setRangeGridlinePaint(cl);
            }

            // Axis formats are applied after gridlines and before titles and fonts.
            setXYAxisFormats(plot);

            bean = getFormat("XTITLE");
            if (bean != null) {
                // The X title text goes through the translation cache for this published report
                // and chart, with the format's description passed in.
                plot.getDomainAxis().setLabel(tc.getChartXAxis(rwb.getReportHeader().getPublishUUID(), chartId, bean.getDescription()));
            }

            bean = getFormat("YTITLE");
            if (bean != null) {
                // The Y title is set on the banded axis installed above, since the original range
                // axis was replaced.
                plot.getRangeAxis().setLabel((tc.getChartYAxis(rwb.getReportHeader().getPublishUUID(), chartId, bean.getDescription())));
            }

            // Fonts are applied after the titles are set so they style the final labels.
            generateAxisTitleFontsXY(plot);
            generateAxisLabelFontsXY(plot);
            hideShowAxes(plot);

            // Date annotations and hollow shapes apply only to non-ZCHART charts.
            if (!"ZCHART".equals(ct)) {
                loadDateAnnotations(plot);

                // hollow shapes
                bean = getFormat("HOLLOWSHAPES");
                // Hollow shapes fill every series with white, keeping their outline in the series
                // colour; other renderers ignore the setting.
                if (bean != null && "TRUE".equals(bean.getFormatCode())) {
                    if (plot.getRenderer() instanceof XYLineAndShapeRenderer) {
                        int count = plot.getDataset().getSeriesCount();
                        for (int i = 0; i < count; i++) {
                            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesFillPaint(i, Color.WHITE);
                            ((XYLineAndShapeRenderer) plot.getRenderer()).setUseFillPaint(true);
                        }
                    }
                }
            }

            // Bar formats are applied after the range axis has been replaced.
            setBarFormats(plot);

            // Colour Range Settings
            if (!setupConditionalColour(plot)) {
                setupColourRange(plot);
            }

            Integer fieldId = null;
            List<ChartFieldBean> cfBeans = rwb.getChartFields(Integer.valueOf(chartId), "Y");

            // Series shown in the chart, held as field id strings, used to skip hidden fields when
            // applying alerts.
            final List<String> showList = rwb.getChartShowSeriesList(Integer.valueOf(chartId));

            // show series alerts
            for (int i = 0; i < cfBeans.size(); i++) {
                fieldId = null;

                // Pivot series are addressed by 1-based position: the first series uses format id
                // 1.
                if (pivot) {
                    // for pivot need to get correct series
                    fieldId = (i + 1);
                } else {
                    ChartFieldBean cfBean = cfBeans.get(i);
                    // Analytic fields and fields not in the show list get no alerts.
                    if (cfBean.getChartAnalyticFieldUUID() != null || !showList.contains(cfBean.getFieldId().toString())) {
                        continue;
                    } else {
                        fieldId = cfBean.getChartFieldId();
                    }
                }
                // Alerts are drawn only when SERIESSHOWALERTS is "TRUE" for that series.
                bean = getFormat("SERIESSHOWALERTS", fieldId);
                if (bean != null && "TRUE".equals(bean.getFormatCode())) {
                    generateSeriesStyleAlertsForField(rwb.getChartField(Integer.valueOf(chartId), bean.getSeriesId()), plot, i);
                }
            }
            // A legend sorter is set only for a non-measure BUBBLECAT field on charts without a
            // function field.
            if (plot instanceof SortableLegendPlot) {

                ChartFieldBean bubbleCat = rwb.getChartField(Integer.valueOf(chartId), "BUBBLECAT");
                if (bubbleCat != null && !bubbleCat.isFieldMeasure(rwb) && !ChartUtil.hasFunctionField(rwb, chartId)) {
                    LegendItemSorter sorter = getLegendSorter(bubbleCat);
                    ((SortableLegendPlot) plot).setLegendSorter(sorter);
                }
            }

        } catch (Exception e) {
            // Any failure in the block is logged and reported against the last format bean read,
            // and the remaining steps are skipped.
            logger2.error("Error: " + e, e);
            printChartErrorInfo(bean);
        }
    }

    /**
     * Installs a conditional colour controller on the bubble renderer and returns true only when
     * COLOURTYPE is "CONDITIONAL", a colour field exists and that field has conditional
     * formatting; otherwise returns false so the caller can try a colour range instead.
     */
    private boolean setupConditionalColour(XYPlot plot) throws Exception {

        CustomXYBubbleRenderer renderer;
        if (plot.getRenderer() instanceof CustomXYBubbleRenderer) {
            renderer = (CustomXYBubbleRenderer) plot.getRenderer();
        } else {
            return false;
        }

        // COLOURTYPE is read straight from the report formats for this chart, not through
        // getFormat.
        ReportFormatBean colourScheme = rwb.getReportFormat("CHART", null, "COLOURTYPE", null, Integer.valueOf(chartId));

        if ((colourScheme != null) && !UtilString.isNullOrEmpty(colourScheme.getFormatCode()) && "CONDITIONAL".equals(colourScheme.getFormatCode())) {

            ChartFieldBean cfb = rwb.getChartColourField(chartId);
            // With no colour field any previous controller is cleared before returning false.
            if (cfb == null) {
                renderer.setColourConditionalController(null);
                return false;
            }

            if (!ChartUtil.isColourFieldHasConditionalFormatting(rwb, rwb.getChart(chartId))) {
                return false;
            }

            // The controller is built from the colour field's id and is shared with the forecast
            // renderer below.
            ColourConditionalController controller = new ColourConditionalController(rwb, cfb.getFieldId());
            renderer.setColourConditionalController(controller);

            // for forecasting - sort out colour for forecast series...
            XYItemRenderer comparisonRenderer = plot.getRenderer(RendererOrder.FORECAST.renderOrder);
            if ((comparisonRenderer != null) && (comparisonRenderer instanceof CustomXYLineAndShapeRenderer)) {
                ((CustomXYLineAndShapeRenderer) comparisonRenderer).setColourConditionalController(controller);
            }
            return true;
        } else {
            renderer.setColourConditionalController(null);
            return false;
        }
    }

    /**
     * Installs a colour range controller on the bubble renderer when the chart has a numeric,
     * non-date BUBBLECAT measure and an X field; each missing condition returns without changing
     * the renderer.
     */
    protected void setupColourRange(XYPlot plot) throws Exception {
        ReportResultSet rSet = rwb.getResultSet();
        ReportResultSetSection section = rSet.getSections().get(sectionIndex);

        CustomXYBubbleRenderer renderer;
        if (plot.getRenderer() instanceof CustomXYBubbleRenderer) {
            renderer = (CustomXYBubbleRenderer) plot.getRenderer();
        } else {
            return;
        }

        ChartFieldBean cfBean = rwb.getChartField(Integer.valueOf(chartId), "BUBBLECAT");
        if (cfBean == null) {
            return;
        } else {
            Integer fieldId = cfBean.getFieldId();
            if (rwb.getChartField(Integer.valueOf(chartId), "X") == null) {
                return;
            }

            // Column index of the BUBBLECAT field in the result set, used for the data-driven
            // ranges.
            int varIdx = rSet.getColumnForField(fieldId);

            ReportFieldBean rfb = rwb.getFields().get(fieldId);
            boolean hasFunction = (rwb.getAnalyticalFunction(cfBean.getFieldId()) != null);
            boolean isDate = MIReportProcess.isDate(rfb.getConvertedDataType());
            if (rfb.isFieldMeasure(hasFunction) && !isDate) {

                // do ranges...
                ArrayList<Color> colourList = UtilColour.getColourListColour(rwb, "GROUPHEATCOLOURSCHEME", chartId, "CT0");
                // Example: 5 colours give middle 2 and last 4; 2 colours give middle 0, so the
                // centre colour equals the bottom colour.
                int middle = (colourList.size() - 1) / 2;
                int last = colourList.size() - 1;
                Color bottom = colourList.get(0);
                Color centre = colourList.get(middle);
                Color top = colourList.get(last);
                // Stays "AUTO" when COLDIVERGETYPE is missing or has no code.
                String calculationType = "AUTO";

                ReportFormatBean divergeTypeBean = getFormat("COLDIVERGETYPE");
                if (divergeTypeBean != null && divergeTypeBean.getFormatCode() != null) {
                    calculationType = divergeTypeBean.getFormatCode();
                }

                ColourRangeController controller;
                // "RANGE" uses fixed bounds from the formats, defaulting to 0 and 1.
                if ("RANGE".equals(calculationType)) {
                    // range (min, max, centre)
                    BigDecimal max = new BigDecimal("1");
                    BigDecimal min = Const.BDZERO;
                    // A bad DIVERGEBOTTOM throws before DIVERGETOP is read, so both keep their
                    // defaults of 0 and 1.
                    try {
                        ReportFormatBean rfm = getFormat("DIVERGEBOTTOM");
                        if (rfm != null && rfm.getFormatCode() != null) {
                            min = new BigDecimal(rfm.getFormatCode());
                        }
                        rfm = getFormat("DIVERGETOP");
                        if (rfm != null && rfm.getFormatCode() != null) {
                            max = new BigDecimal(rfm.getFormatCode());
                        }
                    } catch (NumberFormatException nfe) {
                    }

                    ValueRangeProvider rangeProvider = new ValueRangeProvider(min, max);
                    controller = new ColourRangeController(rangeProvider, bottom, centre, top, false);
                } else if ("CENTRE".equals(calculationType)) {
                    // centre and two ranges...
                    BigDecimal centreValue = Const.BDZERO;
                    try {
                        ReportFormatBean rfm = getFormat("DIVERGEMIDDLE");
                        if (rfm != null && rfm.getFormatCode() != null) {
                            centreValue = new BigDecimal(rfm.getFormatCode());
                        }
                    } catch (NumberFormatException nfe) {
                    }
                    // The range comes from the BUBBLECAT column of the section's rows.
                    ValueRangeProvider rangeProvider = ValueRangeProvider.dataSetRangeProvider(varIdx, -1, section.getData(), "");
                    controller = new ColourRangeController(rangeProvider, centreValue, bottom, centre, top);
                } else {
                    // default
                    ValueRangeProvider rangeProvider = ValueRangeProvider.dataSetRangeProvider(varIdx, -1, section.getData(), "");
                    controller = new ColourRangeController(rangeProvider, bottom, centre, top, true, true);
                }

                // The renderer also gets the field's decimal format alongside the controller.
                DecimalFormat decf = generateDecimalFormatForField(cfBean.getFieldId());
                renderer.setColourRangeController(controller, decf);
            }
        }
    }

    /**
     * Chooses the series count per field: in pivot mode every field spreads over all dataset
     * series (1 when there is no plot or dataset), otherwise each field gets a single series
     * position.
     */
    protected void applySeriesFormats(XYPlot plot, RendererOrder renderer, List<Integer> list) {
        int seriesCount = 0;
        if (pivot) {
            if (plot == null || plot.getDataset() == null) {
                seriesCount = 1;
            } else {
                seriesCount = plot.getDataset().getSeriesCount();
            }
        } else {
            seriesCount = 1;
        }
        this.applySeriesFormats(plot, renderer, list, seriesCount);
    }

    /**
     * For each chart field key in list it finds a format field id and decimal format, then formats
     * seriesCount series at position seriesCount*m + k; with seriesCount 3, m 1 and k 2 the
     * position is 5. Paint, shapes, outlines, strokes and area opacity are taken from SERIES*
     * formats.
     */
    protected void applySeriesFormats(XYPlot plot, RendererOrder renderer, List<Integer> list, int seriesCount) {
        ReportFormatBean bean = null;
        DecimalFormat decf = null;

        final int ren = renderer.renderOrder;
        // A renderer index with no renderer has nothing to format.
        final XYItemRenderer xyRen = plot.getRenderer(ren);
        if (xyRen == null) {
            return;
        }

        String ct = rwb.getChartType(chartId);
        // this is set by other code if the series-based formats should not be applied!
        if (!canApplySeriesFormats) {
            return;
        }

        for (int m = 0; m < list.size(); m++) {

            // Chart field looked up by the list entry; it may be null, which is logged below.
            ChartFieldBean cfb = rwb.getChartField(Integer.valueOf(chartId), (list.get(m)));

            //placeholders for the Y or Z axis items
            String prefix = "";
            String suffix = "";
            int fieldId = -1;

            if (pivot) {
                // In pivot mode 1 is a placeholder so the series loop runs; each series' real
                // format id is found by name through PIVOTFORMAT.
                fieldId = 1;
                int pivotYFieldId = -1;
                ChartFieldBean pivotCFB = rwb.getChartField(Integer.valueOf(chartId), "Y");
                if (pivotCFB != null) {
                    pivotYFieldId = pivotCFB.getFieldId();
                }
                if (pivotYFieldId == -1) {
                    decf = new DecimalFormat();
                } else {
                    decf = generateDecimalFormatForField(Integer.valueOf(pivotYFieldId));
                }
            } else {
                // When metrics are selected, the normal renderer maps position m to the m-th shown
                // metric; positions past the end of the show list are skipped.
                if (rwb.getShowMetricsSet(chartId) && (RendererOrder.NORMAL.renderOrder == renderer.renderOrder)) {

                    // check in list of metrics to see if it exists
                    // list position has zero index                         
                    if (m >= rwb.getChartShowSeriesList(Integer.valueOf(chartId)).size()) {
                        continue;
                    }
                    Integer id = Integer.parseInt(rwb.getChartShowSeriesList(Integer.valueOf(chartId)).get(m));

                    Map<Integer, ReportFieldBean> rfbMap = rwb.getFields();
                    ReportFieldBean rfb = rfbMap.get(id);

                    //if the id was a Y field then it will be set
                    if (rfb != null) {
                        // Uses the Y chart field for that metric, falling back to the Y field at
                        // location order 1.
                        ChartFieldBean cfBFG = rwb.getChartFieldByLocationFieldId(chartId, "Y", rfb.getFieldId());
                        if (cfBFG == null) {
                            cfBFG = rwb.getChartFieldByLocationOrder(chartId, "Y", 1);
                        }
                        if (cfBFG != null) {
                            fieldId = cfBFG.getChartFieldId();
                        } else {
                            logger2.warn("cfb is null");
                        }
                    }

                } else {
                    if (cfb != null) {
                        fieldId = cfb.getChartFieldId();
                    } else {
                        logger2.warn("cfb is null");
                    }
                }
                // The number format still comes from the listed chart field, even when the format
                // id came from the show list.
                decf = (cfb != null) ? generateDecimalFormatForField(cfb.getFieldId()) : null;
            }

            // if set to monochrome then set colour before generating special colors
            Color oCol = null;
            // check colours are monochrome
            boolean applyMono = false;

            // this is for the pivot table scenario
            ReportFormatBean colourSchemeBean = getFormat("CHARTCOLOURSCHEME");

            // Monochrome from CHARTCOLOURSCHEME applies only outside pivot mode; pivots use
            // isMonochromePivot instead.
            if (!pivot && (colourSchemeBean != null) && "MONO".equals(colourSchemeBean.getFormatCode())) {
                applyMono = true;
            }

            // check the mono bar charts
            boolean monochromePivot = isMonochromePivot();
            // Example: 2 fields with one series each give tint 50, so position 1 is blended
            // halfway toward white.
            double tint = 100;
            if (monochromePivot || applyMono) {
                tint = tint / (seriesCount * list.size());
            }

            // Fields without a format id are skipped, except on ZCHART, which is formatted even
            // with id -1.
            if (fieldId != -1 || "ZCHART".equals(ct)) {
                // fall back to a default format
                if (decf == null) {
                    // A default DecimalFormat keeps the label generator valid when the field has
                    // no format.
                    decf = new DecimalFormat();
                }

                for (int k = 0; k < seriesCount; k++) {
                    ReportFormatBean rfb = null;
                    String color = null;
                    String color2 = null;
                    String style = null;
                    String style2 = null;
                    String lsvp = null;
                    Integer outlineWidth = null;
                    String outlineColour = null;
                    Stroke stroke = null;

                    // Positions count across all fields, so field m owns the block from
                    // seriesCount*m to seriesCount*m + seriesCount - 1.
                    int position = (seriesCount * m + k);

                    // Scans PIVOTFORMAT entries 1 to seriesCount for one whose description (or
                    // code, when the description is empty) matches the series key ignoring case;
                    // the matching position becomes the format id, and no match leaves -1.
                    if (pivot) {
                        fieldId = -1;
                        int pos = 1;
                        bean = getFormat("PIVOTFORMAT", pos, true);
                        while (bean != null && pos <= seriesCount) {
                            // correct for which parameter set is used for metric series
                            String pivotStyleName = bean.getDescription();
                            // if there is no description, use the code column as fallback
                            if (UtilString.isNullOrEmpty(pivotStyleName)) {
                                pivotStyleName = bean.getFormatCode();
                            }
                            String pivotSeriesName = plot.getDataset().getSeriesKey(k).toString();
                            if (pivotStyleName != null && pivotStyleName.toUpperCase().equals(pivotSeriesName.toUpperCase())) {
                                fieldId = pos;
                                break;
                            }
                            pos++;
                            bean = getFormat("PIVOTFORMAT", pos, true);
                        }
                    }
                    // The label pattern "{2}" shows the item's Y value formatted with the field's
                    // decimal format.
                    xyRen.setSeriesItemLabelGenerator(position, new StandardXYItemLabelGenerator(prefix + "{2}" + suffix, decf, decf));
                    // Each series format is read for the same id; blank codes leave the value null
                    // so later steps fall back.
                    rfb = getFormat("SERIESCOLOR", fieldId);
                    if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
                        color = rfb.getFormatCode();
                    }
                    rfb = getFormat("SERIESCOLORTWO", fieldId);
                    if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
                        color2 = rfb.getFormatCode();
                    }

                    rfb = getFormat("SERIESSTYLE", fieldId);
                    if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
                        style = rfb.getFormatCode();
                    }

                    rfb = getFormat("SERIESSTYLEGRADIENT", fieldId);
                    if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
                        style2 = rfb.getFormatCode();
                    }

                    // "DEFAULT" or a missing SHOWLINESHAPES falls back to the org LINESHAPES
                    // parameter; a lookup failure leaves lsvp null, which hides shapes.
                    rfb = getFormat("SHOWLINESHAPES", fieldId);
                    if (rfb != null && !"DEFAULT".equals(rfb.getFormatCode())) {
                        lsvp = rfb.getFormatCode();
                    } else {
                        // Check line styles org param
                        try {
                            lsvp = OrgCache.getInstance().getOrgParm(getIpClientOrg(), "LINESHAPES");
                        } catch (Exception e) {
                        }
                    }

                    rfb = getFormat("SERIESBORDERCOLOUR", fieldId);
                    if (rfb != null) {
                        outlineColour = rfb.getFormatCode();
                    }
                    rfb = getFormat("SERIESBORDERWIDTH", fieldId);
                    if (rfb != null) {
                        outlineWidth = rfb.getFormatValue();
                    }

                    if (xyRen instanceof XYLineAndShapeRenderer) {

                        // SCATTER charts on any renderer other than FORECAST always show shapes.
                        boolean scatterForecast = false;
                        if ("SCATTER".equals(rwb.getChartType(Integer.valueOf(chartId))) && renderer != RendererOrder.FORECAST) {
                            scatterForecast = true;
                        }

                        // Shapes are visible only for "YES", or when the scatter flag is set.
                        if ("YES".equals(lsvp) || scatterForecast) {
                            ((XYLineAndShapeRenderer) plot.getRenderer(ren)).setSeriesShapesVisible(position, true);
                        } else {
                            ((XYLineAndShapeRenderer) plot.getRenderer(ren)).setSeriesShapesVisible(position, false);
                        }
                    } else {
                        if (xyRen instanceof CustomXYAreaRenderer) {
                            if ("YES".equals(lsvp)) {
                                ((CustomXYAreaRenderer) plot.getRenderer(ren)).setSeriesShapesVisible(position, true);
                            } else {
                                ((CustomXYAreaRenderer) plot.getRenderer(ren)).setSeriesShapesVisible(position, false);
                            }
                        }
                    }

                    // With no border colour the outline paint is fully transparent (alpha 0), so
                    // no outline shows.
                    if (!UtilString.isNullOrEmpty(outlineColour)) {
                        plot.getRenderer(ren).setSeriesOutlinePaint(position, UtilString.getColour(outlineColour));
                        if (xyRen instanceof XYBarRenderer) {
                            ((XYBarRenderer) xyRen).setDrawBarOutline(true);
                        }
                    } else {
                        plot.getRenderer(ren).setSeriesOutlinePaint(position, new Color(0, 0, 0, 0));
                    }
                    // Border width is used as a stroke width in pixels.
                    if (outlineWidth != null) {
                        stroke = new BasicStroke(outlineWidth);
                        plot.getRenderer(ren).setSeriesOutlineStroke(position, stroke);
                    }

                    // Explicit styles apply when not monochrome; ZCHART always takes this path.
                    if ((!applyMono && !monochromePivot) || "ZCHART".equals(ct)) {
                        // check we have a style
                        if ((style != null) && (style.trim().length() > 0) && color != null) {

                            // The gradient is sized to the renderer's base shape bounds.
                            int seriesHeight = (int) plot.getRenderer(ren).getBaseShape().getBounds2D().getHeight();

                            Paint seriesPaint = generateGradient(style, color, color2, style2, (int) plot.getRenderer(ren).getBaseShape().getBounds2D().getWidth(), seriesHeight);
                            plot.getRenderer(ren).setSeriesPaint(position, seriesPaint);

                            // Custom bar renderers also get a transformer matching the gradient
                            // direction in style2.
                            if (xyRen instanceof CustomXYBarRenderer) {
                                StandardGradientPaintTransformer trans = generatePaintTransformer(style2);

                                // shade in a gradient 
                                ((CustomXYBarRenderer) xyRen).setGradientPaintTransformer(trans);
                            }
                        }
                    } else {
                        // calculate colour between two points based on tint
                        bean = getFormat("MONOBASE");
                        // Example: tint 25 at position 2 passes 0.5 as the blend fraction toward
                        // white.
                        oCol = UtilColour.getIntermediateColor(getMonoBase(), Color.WHITE, (tint * position / 100));
                        plot.getRenderer(ren).setSeriesPaint(position, oCol);
                    }

                    // The series stroke, when set, overrides the line stroke; errors while
                    // applying it are swallowed.
                    Stroke aStroke = getSeriesStroke(fieldId);
                    if (aStroke != null) {
                        try {
                            plot.getRenderer(ren).setSeriesStroke(position, aStroke);
                            if (plot.getRenderer() instanceof XYLineAndShapeRenderer) {
                                ((XYLineAndShapeRenderer) xyRen).setSeriesOutlineStroke(position, new BasicStroke(0.0f));
                            }
                            // check if line shapes turned on (charts)
                            if (renderer == RendererOrder.FORECAST) {
                                // Forecast series also get their line shapes from the series
                                // settings.
                                getSeriesLineShapes(position);
                            }
                        } catch (Exception e) {
                        }
                    }

                    // alter shading
                    if (plot.getRenderer(ren) instanceof XYAreaRenderer2) {
                        // Opacity defaults to fully opaque; SERIESOPACITY is a percentage, so 40
                        // gives 0.4 and an alpha of 102.
                        int opacity = 255;
                        // alter renderer
                        rfb = getFormat("SERIESOPACITY", fieldId);
                        if (rfb != null) {
                            float alphaFloat = (Float.parseFloat(rfb.getFormatCode()) / 100.0f);
                            opacity = (int) (255.0f * alphaFloat);
                        }

                        // Gradient paints keep their points and get the alpha on both end colours.
                        if (plot.getRenderer(ren).getSeriesPaint(position) instanceof GradientPaint) {
                            GradientPaint gp = (GradientPaint) plot.getRenderer(ren).getSeriesPaint(position);
                            Color cl1a = gp.getColor1();
                            Color cl2a = gp.getColor2();
                            Color cl1 = new Color(cl1a.getRed(), cl1a.getGreen(), cl1a.getBlue(), opacity);
                            Color cl2 = new Color(cl2a.getRed(), cl2a.getGreen(), cl2a.getBlue(), opacity);
                            plot.getRenderer(ren).setSeriesPaint(position, new GradientPaint(gp.getPoint1(), cl1, gp.getPoint2(), cl2));
                        } else if (plot.getRenderer(ren).getSeriesPaint(position) instanceof Paint) {
                            // setting opacity of lines and shapes - saves messing with gradients
                            Color clas = (Color) plot.getRenderer(ren).getSeriesPaint(position);
                            // Plain paints are treated as Color and rebuilt with the new alpha.
                            plot.getRenderer(ren).setSeriesPaint(position, new Color(clas.getRed(), clas.getGreen(), clas.getBlue(), opacity));

                            // Set the Outline to the opaque paint colour
                            plot.getRenderer(ren).setSeriesOutlinePaint(position, new Color(clas.getRed(), clas.getGreen(), clas.getBlue()));

                            // Set the Outline Stroke
                            Stroke strk = getSeriesStroke(fieldId);
                            if (rfb != null) {
                                try {
                                    plot.getRenderer(ren).setSeriesOutlineStroke(position, strk);
                                } catch (Exception e) {
                                }
                            }

                        }
                        // draw the area outline
                        ((XYAreaRenderer2) plot.getRenderer(ren)).setOutline(true);
                    }
                } // for k
            } // if field id != -1      
        } // for each field
    }

    /**
     * Sets the base paint of every series on the given renderer from org colour schemes, field
     * colours, reference code colours and gradients; the forecast renderer instead copies matching
     * colours from the main series. Each series takes the next scheme colour and the scheme
     * restarts when it runs out.
     */
    public void setDefaultColours(XYPlot plot, RendererOrder renderer) {
        ReportFormatBean bean = null;
        try {

            int ren = renderer.renderOrder;
            Paint paint;
            OrgCache oc = OrgCache.getInstance();
            // Custom colour scheme, gradient scheme and default style come from the client org
            // parameters.
            String colourScheme = oc.getOrgParm(getIpClientOrg(), "CUSTOMSCHEME");
            String gradientScheme = oc.getOrgParm(getIpClientOrg(), "CUSTOMGRADIENTSCHEME");
            String gradientStyle = oc.getOrgParm(getIpClientOrg(), "CHARTCOLOURSTYLE");

            // Nothing is done when there is no renderer at this order.
            if (plot.getRenderer(ren) == null) {
                return;
            }

            String style = null;
            String style2 = null;

            // Base shape bounds size any gradient paints built below.
            int seriesHeight = (int) plot.getRenderer(ren).getBaseShape().getBounds2D().getHeight();
            int seriesWidth = (int) plot.getRenderer(ren).getBaseShape().getBounds2D().getWidth();
            // Reference code colours for the report's org, looked up below by lower-cased series
            // key.
            HashMap<String, String> metricColours = oc.getRefCodeColours(rwb.getReportHeader().getIpOrg());
            Map<Integer, ChartFieldBean> cfBeanMap = rwb.getChartFieldsAsMap(chartId, "Y");
            boolean hasReferenceCode = false;

            // Reference code colouring needs a non-measure colour field, COLOURTYPE "REFCODE" and
            // reference code colours on that field.
            ChartFieldBean fieldToMatchDB = rwb.getChartColourField(chartId);
            //check if colouring by reference code
            if (fieldToMatchDB != null) {
                bean = rwb.getReportFormat("CHART", null, "COLOURTYPE", null, Integer.valueOf(chartId));
                if (bean != null && "REFCODE".equals(bean.getFormatCode())) {
                    if (!fieldToMatchDB.isFieldMeasure(rwb) && ChartUtil.isColourFieldHasReferenceCodeColour(rwb, rwb.getChart(chartId))) {
                        hasReferenceCode = true;
                    }
                }
            }

            // Both flags are reset on each call and set again only if some series matches a field
            // or reference code colour.
            rwb.setColouredMetric(false);
            rwb.setColouredRefCode(false);

            List<String> colours = new ArrayList<String>();
            ReportFormatBean rfb;

            // CHECK if any fill colour is set on the chart
            if (fieldToMatchDB == null) {
                rfb = getFormat("SCATTERBUBBLECOLOUR");
                if (rfb != null && rfb.getFormatCode() != null && rfb.getFormatCode().trim().length() > 0) {
                    colours.add(rfb.getFormatCode());
                }
            }

            //if not scatter, use default OR custom series parameters
            if ((colours.size() == 0) && ((colourScheme != null) && (colourScheme.trim().length() > 0))) {
                // Otherwise the org custom scheme supplies the list.
                colours = UtilString.splitColorString(colourScheme);
            }

            //if there is a default OR custom series it will be calculated here
            if ((colours.size() > 0) || hasReferenceCode) {
                ArrayList<String> gradientColours = null;
                if (gradientScheme != null) {
                    gradientColours = UtilString.splitColorString(gradientScheme);
                }

                HashMap<String, String> colourHM = new HashMap<String, String>();
                String stitleMap = null;

                int locationInList = -1;
                boolean single = false;
                String nonMetricColour = null;
                // For a single-series chart the series key is kept to find which field it belongs
                // to.
                if (plot.getDataset().getSeriesCount() == 1) {
                    single = true;
                    nonMetricColour = plot.getDataset().getSeriesKey(0).toString();
                }

                //initialise the translation cache
                TranslationCache tc = TranslationCache.getInstance(getLanguageInfo());

                // Field colours are collected for non-bubble renderers only, keyed by translated
                // field name.
                if (!(plot.getRenderer(ren) instanceof CustomXYBubbleRenderer)) {
                    for (ReportFieldBean rfb1 : rwb.getFieldArr()) {
                        Integer locationOrder = null;

                        ChartFieldBean yFieldDB = cfBeanMap.get(rfb1.getFieldId());
                        if (yFieldDB != null) {
                            locationOrder = yFieldDB.getLocationOrder();
                        }

                        ReportFieldTemplateBean rftb = rwb.getTemplateForField(rfb1.getFieldId());

                        boolean hasFunction = (rwb.getAnalyticalFunction(rfb1.getFieldId()) != null);
                        // Only measures with a template can carry a field colour.
                        if (rftb == null || !rfb1.isFieldMeasure(hasFunction)) {
                            continue;
                        }
                        // set up translated title
                        stitleMap = tc.getReportFieldName(rwb.getReportHeader().getPublishUUID(), rfb1, rftb, rwb.getReportView().getPublishUUID());

                        // for a single series, remember the location of the matching field
                        if (single && nonMetricColour.equals( stitleMap) && locationOrder != null) {
                            // The matching field's location order later picks the same scheme
                            // colour that field would get in a multi-series chart.
                            locationInList = locationOrder;
                        }
                        // add to colour hashmap
                        if (rftb.getFieldColour() != null) {
                            colourHM.put(stitleMap.trim(), rftb.getFieldColour());
                        }
                    }
                }

                // Forecast series copy colours from the main series rather than taking new scheme
                // colours.
                if (renderer == RendererOrder.FORECAST) {
                    setupMatchingForecastColours(plot);
                } else {
                    // MAIN RENDERER
                    // set up colours
                    int sc = plot.getDataset().getSeriesCount();
                    Iterator colourIter = colours.iterator();
                    Iterator gradientIter = null;
                    if (gradientColours != null) {
                        gradientIter = gradientColours.iterator();
                    }

                    String colourName = null;
                    List<ChartFieldBean> ycfBeans = rwb.getChartFields(Integer.valueOf(chartId), "Y");

                    for (int s = 0; s < sc; s++) {
                        //look up formats on the field to get colour and style otherwise use the default
                        Integer chartFieldId = null;
                        // Pivot series use 1-based positions as format ids; other series use the
                        // s-th Y chart field, or null past the end of the Y list.
                        if (pivot) {
                            chartFieldId = s + 1;
                        } else {
                            if (s < ycfBeans.size()) {
                                ChartFieldBean cfb = ycfBeans.get(s);
                                chartFieldId = cfb.getChartFieldId();
                            }
                        }
                        //use series style where possible
                        style = null;
                        rfb = getFormat("SERIESSTYLE", chartFieldId);
                        if (rfb != null) {
                            style = rfb.getFormatCode();
                        }
                        // Falls back to the org CHARTCOLOURSTYLE when the series has no style.
                        if (UtilString.isNullOrEmpty(style)) {
                            style = gradientStyle;
                        }
                        colourName = plot.getDataset().getSeriesKey(s).toString();
                        boolean pivotOrWhite = false;

                        bean = getFormat("CHARTCOLOURSCHEME");

                        // A field colour for this series key marks the report as coloured by
                        // metric.
                        String fetchedPaint = colourHM.get(plot.getDataset().getSeriesKey(s).toString().trim());
                        if (fetchedPaint != null) {
                            rwb.setColouredMetric(true);
                        }

                        // "PLAIN" with a field colour forces the solid branch so the field colour
                        // is used.
                        if ((bean != null) && bean.getFormatCode().equals("PLAIN") && fetchedPaint != null) {
                            pivotOrWhite = true;
                        }

                        // see if we're colouring by reference code
                        boolean refCodeSet = false;
                        // Reference code colours are matched by the lower-cased series key and
                        // replace any field colour in fetchedPaint.
                        if (colourName != null) {
                            String lcn = colourName.toLowerCase();
                            fetchedPaint = metricColours.get(lcn);
                            if (fetchedPaint != null) {
                                rwb.setColouredRefCode(true);
                                if (bean != null && "REFCODE".equals(bean.getFormatCode())) {
                                    refCodeSet = true;
                                }
                            }
                        }
                        if (hasReferenceCode) {
                            rwb.setColouredRefCode(true);
                            refCodeSet = true;
                        }
                        // A gradient is drawn only for "GRADIENT" style on bar renderers, while
                        // gradient colours remain, and never for plain-with-field-colour or
                        // reference-coded series.
                        if (!("SOLID".equals(style)) && gradientIter != null && gradientIter.hasNext() && "GRADIENT".equals(style) && plot.getRenderer(ren) instanceof XYBarRenderer && !pivotOrWhite && !refCodeSet) {
                            // gradient style 
                            bean = getFormat("SERIESSTYLEGRADIENT", chartFieldId);
                            // The gradient direction comes from SERIESSTYLEGRADIENT, defaulting to
                            // left to right.
                            if (bean != null && "GRADIENT".equals(style)) {
                                style2 = bean.getFormatCode();
                            } else {
                                style2 = "LEFTTORIGHT";
                            }

                            // if user has set a field colour on a mono bar chart use it for all series
                            if (single && locationInList != -1) {
                                // Example: location 3 skips 2 entries, so the single series takes
                                // the third scheme and gradient colours.
                                for (int z = 0; z < locationInList - 1; z++) {
                                    colourIter.next();
                                    gradientIter.next();
                                }
                            }

                            paint = generateGradient("GRADIENT", (String) colourIter.next(), (String) gradientIter.next(), style2, seriesWidth, seriesHeight);
                            StandardGradientPaintTransformer trans = generatePaintTransformer(style2);

                            // Category renderers take a transformer per series; XY bar renderers
                            // share one transformer.
                            if (trans != null && plot.getRenderer(ren) instanceof CustomCategoryRenderer) {
                                ((CustomCategoryRenderer) plot.getRenderer(ren)).setSeriesGradientPaintTransformer(s, trans);
                            } else if (trans != null) {
                                ((XYBarRenderer) plot.getRenderer(ren)).setGradientPaintTransformer(trans);
                            }

                        } else {
                            // advance the gradient iterator regardless of what's happening with it!
                            if (gradientIter != null && gradientIter.hasNext()) {
                                // Advancing here keeps the gradient list in step with the series
                                // index.
                                gradientIter.next();
                            }
                            // position only matters for a single series, where it is the field's
                            // location order.
                            int position = s + 1;
                            if (single) {
                                position = locationInList;
                            }
                            if (!refCodeSet) {
                                // Unless a reference code colour was found, the field colour for
                                // this series key is used.
                                fetchedPaint = colourHM.get(plot.getDataset().getSeriesKey(s).toString().trim());
                            }
                            bean = getFormat("CHARTCOLOURSCHEME");
                            // "ORGCOLOUR" ignores field colours and takes the next scheme colour.
                            if (bean != null && "ORGCOLOUR".equals(bean.getFormatCode())) {
                                if (single) {
                                    for (int z = 0; z < position - 1; z++) {
                                        colourIter.next();
                                    }
                                }
                                paint = UtilString.getColour((String) colourIter.next());
                            } else if (bean != null && "REFCODE".equals(bean.getFormatCode())) {
                                // "REFCODE" prefers the reference code colour but still consumes a
                                // scheme colour to keep later series aligned.
                                if (fetchedPaint != null) {
                                    paint = UtilString.getColour(fetchedPaint);
                                    if (colourIter.hasNext()) {
                                        colourIter.next();
                                    }
                                } else {
                                    paint = UtilString.getColour((String) colourIter.next());
                                }
                            } else {
                                // Any other scheme uses the field colour when it parses, otherwise
                                // the next scheme colour.
                                paint = UtilString.getColour(fetchedPaint);
                                if (paint == null) {
                                    if (single) {
                                        for (int z = 0; z < position - 1; z++) {
                                            colourIter.next();
                                        }
                                    }
                                    paint = UtilString.getColour((String) colourIter.next());
                                } else if (colourIter.hasNext()) {
                                    colourIter.next();
                                }
                            }

                            // Scatter bubbles are made fully opaque, since opacity is set globally
                            // on the renderer, and drawn as 7-pixel ellipses centred near the
                            // point.
                            if ("SCATTER".equals(rwb.getChartType(chartId))) {
                                if (plot.getRenderer(ren) instanceof CustomXYBubbleRenderer) {
                                    CustomXYBubbleRenderer curncb = (CustomXYBubbleRenderer) plot.getRenderer(ren);
                                    // (Opacity is dealt with at a global level...)                           
                                    Color clas = (Color) paint;
                                    paint = new Color(clas.getRed(), clas.getGreen(), clas.getBlue(), 255);
                                    curncb.setSeriesShape(s, new Ellipse2D.Double(-3.0, -3.0, 7.0, 7.0));
                                }
                            }
                        }
                        plot.getRenderer(ren).setSeriesPaint(s, paint);

                        // set colour back to first from org parameter if reached the end
                        if (!colourIter.hasNext()) {
                            colourIter = colours.iterator();
                        }
                    } // for each
                }
            }
        } catch (Exception e) {
            // Errors are logged with the last format bean read and leave the remaining series
            // unchanged.
            logger2.error("Error: " + e, e);
            printChartErrorInfo(bean);
        }
    }

    /**
     * Called from outside to stop applySeriesFormats from overriding series formats.
     */
    public void setCanApplySeriesFormats(boolean canApplySeriesFormats) {
        this.canApplySeriesFormats = canApplySeriesFormats;
    }

    /**
     * Tooltips are set for the normal renderer and then for the forecast renderer.
     */
    @Override
    protected void formatToolTip() {
        formatToolTip(RendererOrder.NORMAL);
        formatToolTip(RendererOrder.FORECAST);
    }

    /**
     * Installs tooltip generators on one renderer, choosing by mode: pivot, bubble or scatter
     * templates built from the chart's field roles, forecast series, or per-field Y formats for
     * the remaining renderers.
     */
    protected void formatToolTip(RendererOrder renderer) {
        // set tooltip display    
        boolean forecastRenderer = (renderer == RendererOrder.FORECAST);
        int ren = renderer.renderOrder;

        String ct = rwb.getChartType(chartId);

        final XYPlot xyPlot = chart.getXYPlot();
        // No renderer at this order means there is nothing to attach tooltips to.
        if (xyPlot.getRenderer(ren) == null) {
            return;
        }

        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        DecimalFormat decf = null;
        Integer xFieldId = null;
        Integer yFieldId = null;
        Integer zFieldId = null;
        boolean xIsDateField = false;
        boolean isTimeSeries = false;
        DateFormat df2 = null;

        // Only the custom XYZ datasets report a time series flag; any other dataset counts as not
        // time series.
        if (xyPlot.getDataset() instanceof SinglePointXYZDataSet) {
            isTimeSeries = ((SinglePointXYZDataSet) xyPlot.getDataset()).getIsTimeSeries();
        } else if (xyPlot.getDataset() instanceof XYZDataSet) {
            isTimeSeries = ((XYZDataSet) xyPlot.getDataset()).getIsTimeSeries();
        }

        // The map holds at most one entry, the first Y field keyed by its location order.
        ChartFieldBean bean = rwb.getChartField(Integer.valueOf(chartId), "Y");
        if (bean != null) {
            map.put(bean.getLocationOrder(), bean.getFieldId());
            yFieldId = bean.getFieldId();
        }

        ChartFieldBean xBean = rwb.getChartField(Integer.valueOf(chartId), "X");
        if (xBean != null) {
            xFieldId = xBean.getFieldId();
            // The X field must exist in the report fields, since its data type is read without a
            // null check.
            xIsDateField = MIReportProcess.isDate(rwb.getFields().get(xFieldId).getConvertedDataType());
        }

        ChartFieldBean zBean = rwb.getChartField(Integer.valueOf(chartId), "Z");
        if (zBean != null) {
            zFieldId = zBean.getFieldId();
        }

        DateFormat dateFormat = null;
        // A date X field gets a date format and leaves decf null; otherwise the X decimal format
        // is used.
        if (xIsDateField) {
            dateFormat = generateDateFormatForField(xFieldId);
        } else {
            decf = generateDecimalFormatForField(xFieldId);
        }

        // Time series tooltips need some date format, so a default SimpleDateFormat stands in when
        // the X field has none.
        df2 = generateDateFormatForField(xFieldId);

        // generate date format for timeline graph         
        if (isTimeSeries) {
            if (df2 == null) {
                df2 = new SimpleDateFormat();
            }
        }

        if (this.pivot) {
            DecimalFormat forDF = generateDecimalFormatForField(yFieldId);
            if (forDF == null) {
                forDF = new DecimalFormat();
            }
            // Pivot tooltips show only the Y value ("{2}") with the Y field's format.
            xyPlot.getRenderer(ren).setBaseToolTipGenerator(new StandardXYToolTipGenerator("{2}", decf, forDF));
        } else if (xyPlot.getRenderer(ren) instanceof CustomXYBubbleRenderer) {
            // Bubble tooltips format Y, Z and colour values separately; Z falls back to a default
            // format.
            DecimalFormat yFO = generateDecimalFormatForField(yFieldId);
            DecimalFormat zFO;
            if (zFieldId != null) {
                zFO = generateDecimalFormatForField(zFieldId);
            } else {
                zFO = new DecimalFormat();
            }

            DecimalFormat cFO = null;
            DateFormat df3 = null;

            ChartFieldBean colourBean = rwb.getChartColourField(chartId);
            if (colourBean != null) {
                cFO = generateDecimalFormatForField(colourBean.getFieldId());
            }

            // TIME ANIMATION field
            ChartFieldBean isTimeSeriesBean = rwb.getChartField(Integer.valueOf(chartId), "TIMEANIMATION");

            // The animation date format is used only on single charts.
            if (isTimeSeriesBean != null && !rwb.isMultiChart()) {
                df3 = generateDateFormatForField(isTimeSeriesBean.getFieldId());
            }
            // Scatter placeholders are {0} X, {1} Y, {2} colour, {3} Z and {4} animation field,
            // the last only when not a time series.
            if ("SCATTER".equals(ct)) {
                DateFormat cDF = null;

                List<KeyValuePair> fieldList = new ArrayList<KeyValuePair>();
                fieldList.add(new KeyValuePair("{0}", xFieldId));
                fieldList.add(new KeyValuePair("{1}", yFieldId));

                if (colourBean != null) {
                    fieldList.add(new KeyValuePair("{2}", colourBean.getFieldId()));

                    // if the field was a date field set the date format
                    if (MIReportProcess.isDate(rwb.getFields().get(colourBean.getFieldId()).getConvertedDataType())) {
                        cDF = generateDateFormatForField(colourBean.getFieldId());
                    }

                }

                if (zFieldId != null) {
                    fieldList.add(new KeyValuePair("{3}", zFieldId));
                }

                if (!isTimeSeries && isTimeSeriesBean != null) {
                    fieldList.add(new KeyValuePair("{4}", isTimeSeriesBean.getFieldId()));
                }

                String template = createStandardTooltipTemplate(fieldList);

                ScatterToolTipGenerator generator = null;
                // A date colour field uses its date format in place of the decimal colour format,
                // and a date X field uses its date format in place of decf.
                if (cDF != null) {
                    if (dateFormat != null) {
                        generator = new ScatterToolTipGenerator(template, dateFormat, yFO, zFO, cDF, df3);
                    } else {
                        generator = new ScatterToolTipGenerator(template, decf, yFO, zFO, cDF, df3);
                    }
                } else {
                    if (dateFormat != null) {
                        generator = new ScatterToolTipGenerator(template, dateFormat, yFO, zFO, cFO, df3);
                    } else {
                        generator = new ScatterToolTipGenerator(template, decf, yFO, zFO, cFO, df3);
                    }
                }

                xyPlot.getRenderer(ren).setBaseToolTipGenerator(generator);
            } else {

                // Other bubble charts use {0} colour, {1} X, {2} Y, {3} Z and {5} animation field.
                List<KeyValuePair> fieldList = new ArrayList<KeyValuePair>();
                if (colourBean != null) {
                    fieldList.add(new KeyValuePair("{0}", colourBean.getFieldId()));
                }
                fieldList.add(new KeyValuePair("{1}", xFieldId));
                fieldList.add(new KeyValuePair("{2}", yFieldId));
                if (zFieldId != null) {
                    fieldList.add(new KeyValuePair("{3}", zFieldId));
                }

                if (!isTimeSeries && isTimeSeriesBean != null) {
                    fieldList.add(new KeyValuePair("{5}", isTimeSeriesBean.getFieldId()));
                }

                String template = createStandardTooltipTemplate(fieldList);

                // Time series bubbles use the date tooltip generator with the X date format.
                if (isTimeSeries) {
                    xyPlot.getRenderer(ren).setBaseToolTipGenerator(new DateXXYZToolTipGenerator(template, df2, yFO, zFO, cFO));
                } else {
                    xyPlot.getRenderer(ren).setBaseToolTipGenerator(new CustomXYZToolTipGenerator(template, decf, yFO, zFO, cFO, df3));
                }
            }

        } else {
            // Forecast series show the bold series name and the Y value with a default number
            // format, using the date X format on time series.
            if (forecastRenderer) {
                for (int i = 0; i < xyPlot.getDataset(ren).getSeriesCount(); i++) {
                    DecimalFormat yl2NumberFormat = new DecimalFormat();

                    if (isTimeSeries) {
                        xyPlot.getRenderer(ren).setSeriesToolTipGenerator(i, new StandardXYToolTipGenerator("<b>{0}:</b> {2}", df2, yl2NumberFormat));
                    } else {
                        xyPlot.getRenderer(ren).setSeriesToolTipGenerator(i, new YfXYToolTipGenerator("<b>{0}:</b> {2}", decf, yl2NumberFormat));
                    }

                }
            } else {
                // Only when the Y field's location order is 1 does series 0 get a tooltip, with
                // that field's format.
                for (int i = 0; i < map.size(); i++) {
                    if (map.get(i + 1) != null) {
                        DecimalFormat forYgnf = generateDecimalFormatForField(map.get(i + 1));
                        if (forYgnf == null) {
                            forYgnf = new DecimalFormat();
                        }
                        xyPlot.getRenderer(ren).setSeriesToolTipGenerator(i, new StandardXYToolTipGenerator("{2}", decf, forYgnf));
                    }
                }
            }
        }

    }
}
