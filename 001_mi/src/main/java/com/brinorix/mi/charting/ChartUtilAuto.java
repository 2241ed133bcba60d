package com.brinorix.mi.charting;

import com.brinorix.mi.charting.format.ChartFormatter;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.CategoryDataSet;
import com.brinorix.mi.util.GISDataSet;
import com.brinorix.mi.util.GroupHeatMapDataSet;
import com.brinorix.mi.util.MultipleCategoryDataSet;
import com.brinorix.mi.util.MultipleCombinedRangeDataset;
import com.brinorix.mi.util.MultipleTimeSeriesDataSet;
import com.brinorix.mi.util.MultipleXYZDataSet;
import com.brinorix.mi.util.SinglePointXYZDataSet;
import com.brinorix.mi.util.SubTrellisData;
import com.brinorix.mi.util.TimeSeriesDataSet;
import com.brinorix.mi.util.TreemapDataset;
import com.brinorix.mi.util.TrellisDataset;
import com.brinorix.mi.util.TrellisSubCategoryDataset;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.ValueDataset;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;

/**
 * The auto chart utilities provide functionality to create charts that change in response to the number and type of data provided for
 * them.
 */
public class ChartUtilAuto {

    /** Orders the decimal keys of the sub plots by value, as the auto plots sort them. */
    private static final Comparator<String> BY_NUMBER = new Comparator<String>() {
        public int compare(String a, String b) {
            return Integer.valueOf(a).compareTo(Integer.valueOf(b));
        }
    };

    /**
     * The Constant LOGGER.
     */
    private static final Logger LOGGER = Logger.getLogger(ChartUtilAuto.class.getName());

    /**
     * The percentage of the axis to leave unused on the ends of the bubble charts to prevent bubbles from being cut off at the
     * edges.
     */
    private static final double AXIS_MARGIN = 0.05d;

    /**
     * Create a new chart based on the data type. These charts may have variable number of plots and groupings of grouping fields.
     * These charts will adjust the layout size according to the type and number of data included.
     *
     * @param title
     *            the title
     * @param dataSet
     *            the data set
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the chart index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @param c
     *            the c
     * @param secondaryDataSet
     *            the second data set for combined charts
     * @return the j free chart
     * @throws Exception
     *             the exception
     */
    public static JFreeChart createAutoChart(final String title, final Dataset dataSet, final ReportWrapperBean wrapper,
            final int chartIndex, final LanguageInfo langInfo, final ChartType c, final Dataset secondaryDataSet)
            throws Exception {
        // trellisCols is used only to pick the scatter orientation.
        AutoPlotPlot rootP = null;
        final List<ChartFieldBean> trellisCols = wrapper.getChartFields(chartIndex, "TRELLISCOLUMN");
        PlotOrientation orientation;
        switch (c) {
        // Bar
            case HORIZONTALBAR:
            case COMBINEDRANGECATEGORYHORIZONTAL:
                orientation = PlotOrientation.HORIZONTAL;
                break;
            case VERTICALBAR:
            case COMBINEDRANGECATEGORYVERTICAL:
            case LINE:
            case COMBINEDRANGEXY:
                orientation = PlotOrientation.VERTICAL;
                break;
            case SCATTER:
                // With more than one column field the scatter plots are laid out horizontally;
                // with zero or one field they are laid out vertically.
                if (trellisCols.size() > 1) {
                    orientation = PlotOrientation.HORIZONTAL;
                    break;
                } else {
                    orientation = PlotOrientation.VERTICAL;
                    break;
                }
            case GROUPHEATMAP:
                orientation = PlotOrientation.VERTICAL;
                break;
            // Other
            default:
                // Any type not listed here throws before any plot is built.
                throw new Exception("Invalid auto chart sub chart type: " + c);
        }

        // Each case casts the data set to the type its plot builder expects. A data set of another
        // type fails with ClassCastException.
        switch (c) {
        // Bar
            case HORIZONTALBAR:
            case VERTICALBAR:
                final MultipleCategoryDataSet categoryDataSet = (MultipleCategoryDataSet) dataSet;
                rootP = new CategoryAutoPlotPlot(categoryDataSet, orientation);

                addCategoryDataSetPlots(categoryDataSet, orientation, wrapper, chartIndex, langInfo, rootP);
                // Secondary data attaches to subplots that already exist, so this step must follow
                // the plot builder.
                applySecondaryDataSets(rootP, wrapper, secondaryDataSet);
                break;
            case COMBINEDRANGECATEGORYHORIZONTAL:
            case COMBINEDRANGECATEGORYVERTICAL:
                final MultipleCombinedRangeDataset multipleCombinedRangeDataset = (MultipleCombinedRangeDataset) dataSet;
                rootP = new CombinedRangeCategoryAutoPlotPlot(multipleCombinedRangeDataset, orientation);

                addCombinedRangeCategoryPlots(multipleCombinedRangeDataset, wrapper, orientation, rootP, chartIndex, langInfo);

                applySecondaryDataSets(rootP, wrapper, secondaryDataSet);
                break;
            // Line
            case LINE:
                final MultipleTimeSeriesDataSet multipleTimeSeriesDataSet = (MultipleTimeSeriesDataSet) dataSet;

                // This must run before the root plot is built. A subplot is created per primary
                // key, and the secondary step looks plots up by key, so keys found only in the
                // secondary data need an empty primary entry first.
                addMissingDataSets(dataSet, secondaryDataSet);
                rootP = new XYAutoPlotPlot(multipleTimeSeriesDataSet, orientation);
                addTimeSeriesPlots(multipleTimeSeriesDataSet, wrapper, chartIndex, rootP, langInfo);

                applySecondaryDataSets(rootP, wrapper, secondaryDataSet);

                // This runs after the secondary data is attached, so the bounds it reads can
                // include that data. It also runs after every subplot exists, so all of them are
                // aligned.
                unifyDomainBounds((XYAutoPlotPlot) rootP);

                break;
            case COMBINEDRANGEXY:
                final MultipleCombinedRangeDataset multipleXYCombinedRangeDataset = (MultipleCombinedRangeDataset) dataSet;
                rootP = new CombinedRangeXYAutoPlotPlot(multipleXYCombinedRangeDataset, orientation);

                addCombinedRangeXYPlots(multipleXYCombinedRangeDataset, wrapper, rootP, chartIndex, langInfo);

                applySecondaryDataSets(rootP, wrapper, secondaryDataSet);
                break;
            case SCATTER:
                final MultipleXYZDataSet multipleXYZDataSet = (MultipleXYZDataSet) dataSet;

                // As for line charts, keys found only in the secondary data get an empty primary
                // entry before the subplots are created.
                addMissingDataSets(dataSet, secondaryDataSet);

                rootP = new XYBubbleAutoPlotPlot(multipleXYZDataSet, orientation);
                addBubblePlots(wrapper, chartIndex, multipleXYZDataSet, orientation, langInfo, rootP);
                applySecondaryDataSets(rootP, wrapper, secondaryDataSet);
                break;
            // Other
            default:
                throw new Exception("Invalid auto chart sub chart type: " + c);
        }

        return new JFreeChart(title, rootP);
    }

    /**
     * Sets the domain axis of every XY sub plot to the lowest lower bound and highest upper bound found among them. Applicable
     * only for line charts.
     *
     * @param pPlot
     *            the p plot
     */
    private static void unifyDomainBounds(final XYAutoPlotPlot pPlot) {
        // These sentinels are replaced by the first real bound found. If there is no XY subplot,
        // both stay infinite and the check below leaves the axes untouched.
        double lowerBound = Double.POSITIVE_INFINITY;
        double upperBound = Double.NEGATIVE_INFINITY;
        for (final Plot plot : pPlot.getPlotList()) {
            if (!(plot instanceof XYPlot)) {
                continue;
            }

            final ValueAxis axis = ((XYPlot) plot).getDomainAxis();

            if (axis.getLowerBound() < lowerBound) {
                lowerBound = axis.getLowerBound();
            }

            if (axis.getUpperBound() > upperBound) {
                upperBound = axis.getUpperBound();
            }

        }

        if (Double.isInfinite(lowerBound) || Double.isInfinite(upperBound)) {
            return;
        }

        // Example: subplots with domains 10 to 50 and 0 to 40 both become 0 to 50. Setting
        // explicit bounds turns off automatic ranging on these axes.
        for (final Plot plot : pPlot.getPlotList()) {
            if (!(plot instanceof XYPlot)) {
                continue;
            }

            final XYPlot xyPlot = (XYPlot) plot;

            xyPlot.getDomainAxis().setLowerBound(lowerBound);
            xyPlot.getDomainAxis().setUpperBound(upperBound);
        }

    }

    /**
     * Create a trellis chart of the given type.
     *
     * @param dataSet
     *            the rows data set
     * @param dataSet2
     *            the cols data set
     * @param title
     *            the title
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the chart index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @param subType
     *            The sub chart type
     * @return the j free chart
     */
    public static JFreeChart createAutoTrellis(final Dataset dataSet, final Dataset dataSet2, final String title,
            final ReportWrapperBean wrapper, final int chartIndex, final LanguageInfo langInfo, final ChartType subType) {
        AutoPlotPlot rootP = null;
        final JFreeChart trellisChart = null;
        final TrellisDataset rows = (TrellisDataset) dataSet;
        final TrellisDataset cols = (TrellisDataset) dataSet2;

        // The layout depends on how many row and column fields the rows data set reports: one/one,
        // one/two, two/one or two/two. Any other value returns no chart.
        switch (rows.getcType()) {
            case ONEONE:
                // The single-cell case first builds a plain trellis chart and then reuses its plot
                // inside the auto plot.
                final JFreeChart oOChart = ChartUtil.createTrellis(rows, cols, title, wrapper, "", "");
                rootP = createTrellisPlotForType(subType, rows, cols, chartIndex, wrapper, oOChart.getPlot(), langInfo);
                break;
            case ONETWO:
                rootP = createColumnTrellisPlot(rows, cols, title, wrapper, chartIndex, langInfo);
                break;
            case TWOONE:
                rootP = createRowTrellisPlot(rows, cols, title, wrapper, chartIndex, langInfo);
                break;
            case TWOTWO:
                rootP = createMultiTrellisPlot(rows, cols, title, wrapper, chartIndex, langInfo);
                break;
            default:
                return null;
        }

        return new JFreeChart(title, rootP);
    }

    /**
     * In multi charts, it's possible that some secondary data sets will be applied to a data set that doesn't exist in the first
     * data set. We need to add empty data sets for this situation.
     *
     * @param dataSet
     *            The original data set
     * @param secondaryDataSet
     *            The secondary data set which has some additional data
     */
    static void addMissingDataSets(final Dataset dataSet, final Dataset secondaryDataSet) {
        // This acts only when both data sets are the same multi type; any other pairing is left
        // unchanged. The primary data set is modified in place.
        if (dataSet instanceof MultipleTimeSeriesDataSet && secondaryDataSet instanceof MultipleTimeSeriesDataSet) {
            final MultipleTimeSeriesDataSet m1 = (MultipleTimeSeriesDataSet) dataSet;
            final MultipleTimeSeriesDataSet m2 = (MultipleTimeSeriesDataSet) secondaryDataSet;

            for (final String i : m2.getDatasets().keySet()) {
                if (m1.getDataSet(i) == null) {
                    // An empty series set gives the plot builder a subplot for this key, with no
                    // lines of its own.
                    m1.addDataSet(i, new TimeSeriesDataSet(), null);
                }
            }
        } else if (dataSet instanceof MultipleXYZDataSet && secondaryDataSet instanceof MultipleXYZDataSet) {
            final MultipleXYZDataSet m1 = (MultipleXYZDataSet) dataSet;
            final MultipleXYZDataSet m2 = (MultipleXYZDataSet) secondaryDataSet;

            for (final String i : m2.getDatasets().keySet()) {
                if (m1.getDatasets().get(i) == null) {
                    // Keys must be decimal integers here, because a non-numeric key throws
                    // NumberFormatException. The parsed value is passed as the new entry's index.
                    m1.addDataSet(i, new SinglePointXYZDataSet(), Integer.parseInt(i));
                }
            }
        }
    }

    /**
     * Applies the secondary data set to the appropriate {@link Plot}s.
     *
     * @param rootP
     *            the root p
     * @param wrapper
     *            the report wrapper
     * @param secondaryDataSet
     *            the secondary data set
     */
    @SuppressWarnings("unchecked")
    static void applySecondaryDataSets(final Plot rootP, final ReportWrapperBean wrapper, final Dataset secondaryDataSet) {
        // With nothing to attach, the plots keep only their primary data.
        if (secondaryDataSet == null) {

            return;
        }

        // Each branch runs only when the secondary data type matches the root plot type. Any other
        // pairing attaches nothing.
        if (secondaryDataSet instanceof MultipleCombinedRangeDataset && rootP instanceof CombinedRangeXYAutoPlotPlot) {
            final MultipleCombinedRangeDataset multipleCombinedRangeDataset = (MultipleCombinedRangeDataset) secondaryDataSet;
            final CombinedRangeXYAutoPlotPlot crXYPlot = (CombinedRangeXYAutoPlotPlot) rootP;

            Double timeSeriesMax = Double.NEGATIVE_INFINITY;

            for (final Integer r : multipleCombinedRangeDataset.getDatasets().keySet()) {
                final CustomCombinedRangeXYPlot cXYPlot = (CustomCombinedRangeXYPlot) crXYPlot.getPlot(r);

                // index walks the subplots in the same order as the secondary data set's sorted
                // axis keys, so both sides must be sorted the same way.
                int index = 0;
                for (final String c : multipleCombinedRangeDataset.getDatasets().get(r).getSortedKeys()) {
                    final XYDataset ds = (XYDataset) multipleCombinedRangeDataset.getDatasets().get(r).getDataSets().get(c);
                    final XYPlot xyPlot = (XYPlot) cXYPlot.getSubplots().get(index);

                    // Dataset index 1 is the secondary slot. A subplot that already has data there
                    // keeps it, and in that case index is not advanced.
                    if (xyPlot.getDataset(1) != null) {

                        continue;
                    }

                    xyPlot.setDataset(1, ds);
                    xyPlot.setRenderer(1, new CustomXYLineAndShapeRenderer(wrapper, true));
                    // FORWARD renders dataset 0 first, so the secondary lines are drawn on top of
                    // the primary data.
                    xyPlot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
                    // This tracks the latest x value among all secondary time series, so that
                    // every subplot can be stretched far enough to show it.
                    if (ds instanceof TimeSeriesCollection
                            && ((TimeSeriesCollection) ds).getDomainUpperBound(false) > timeSeriesMax) {
                        timeSeriesMax = ((TimeSeriesCollection) ds).getDomainUpperBound(false);
                    }
                    index++;

                    if (ds instanceof TimeSeriesDataSet && xyPlot instanceof CustomXYPlot) {
                        ChartUtil.addAccumulationAxis((CustomXYPlot) xyPlot, (TimeSeriesDataSet) ds, true);
                    }
                }
            }

            // Only the upper bound is pushed out; lower bounds stay as they were. timeSeriesMax
            // stays infinite, and nothing changes, when no secondary set was a
            // TimeSeriesCollection.
            if (!Double.isInfinite(timeSeriesMax)) {
                for (final Plot p : crXYPlot.getPlotList()) {
                    final CustomCombinedRangeXYPlot xyPlot = (CustomCombinedRangeXYPlot) p;

                    for (final XYPlot plot : (List<XYPlot>) xyPlot.getSubplots()) {
                        plot.getDomainAxis().setUpperBound(timeSeriesMax);
                    }
                }
            }
        } else if (secondaryDataSet instanceof MultipleCombinedRangeDataset
                && rootP instanceof CombinedRangeCategoryAutoPlotPlot) {
            final MultipleCombinedRangeDataset multipleCombinedRangeDataset = (MultipleCombinedRangeDataset) secondaryDataSet;
            final CombinedRangeCategoryAutoPlotPlot crCatPlot = (CombinedRangeCategoryAutoPlotPlot) rootP;

            for (final Integer r : multipleCombinedRangeDataset.getDatasets().keySet()) {
                final CustomCombinedRangeCategoryPlot cXYPlot = (CustomCombinedRangeCategoryPlot) crCatPlot.getPlot(r);

                int index = 0;
                for (final String c : multipleCombinedRangeDataset.getDatasets().get(r).getSortedKeys()) {
                    final CategoryDataSet ds = (CategoryDataSet) multipleCombinedRangeDataset.getDatasets().get(r).getDataSets()
                            .get(c);
                    final CategoryPlot catPlot = (CategoryPlot) cXYPlot.getSubplots().get(index);

                    if (catPlot.getDataset(1) != null) {

                        continue;
                    }

                    catPlot.setDataset(1, ds);
                    catPlot.setRenderer(1, new CustomLineAndShapeRenderer());
                    catPlot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

                    index++;

                    // index is incremented before this call, so the flag is true only for the last
                    // subplot of each combined plot. Example: with three subplots, only the third
                    // call passes true.
                    ChartUtil.addAccumulationAxis(catPlot, ds, index == cXYPlot.getSubplots().size());
                }
            }
        } else if (secondaryDataSet instanceof MultipleTimeSeriesDataSet && rootP instanceof XYAutoPlotPlot) {
            final MultipleTimeSeriesDataSet multipleTimeSeriesDataSet = (MultipleTimeSeriesDataSet) secondaryDataSet;
            final XYAutoPlotPlot xyPlot = (XYAutoPlotPlot) rootP;

            for (final String key : multipleTimeSeriesDataSet.getDatasets().keySet()) {
                // Secondary keys must be decimal integers that match the plot indexes.
                // addMissingDataSets has already run for line charts, so every key has a plot.
                final XYPlot plot = (XYPlot) xyPlot.getPlot(Integer.valueOf(Integer.parseInt(key)));

                plot.setDataset(1, multipleTimeSeriesDataSet.getDataSet(key));
                plot.setRenderer(1, new CustomXYLineAndShapeRenderer(wrapper, true));
                plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
            }
        } else if (secondaryDataSet instanceof MultipleXYZDataSet && rootP instanceof XYBubbleAutoPlotPlot) {
            final MultipleXYZDataSet mXYZTrellis = (MultipleXYZDataSet) secondaryDataSet;
            final XYBubbleAutoPlotPlot xysPlot = (XYBubbleAutoPlotPlot) rootP;

            // Keys must be decimal integers that match the plot indexes. addMissingDataSets has
            // already given every key a plot.
            for (final String key : mXYZTrellis.getDatasets().keySet()) {
                final XYPlot plot = (XYPlot) xysPlot.getPlot(Integer.valueOf(Integer.parseInt(key)));

                plot.setDataset(1, mXYZTrellis.getDatasets().get(key));
                plot.setRenderer(1, new CustomXYLineAndShapeRenderer(wrapper));
                plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
            }
        } else if (secondaryDataSet instanceof MultipleCategoryDataSet && rootP instanceof CategoryAutoPlotPlot) {
            final MultipleCategoryDataSet mCatDS = (MultipleCategoryDataSet) secondaryDataSet;
            final CategoryAutoPlotPlot catPlot = (CategoryAutoPlotPlot) rootP;

            // Bar charts do not go through addMissingDataSets, so plots exist only for keys
            // present in the primary data.
            for (final String key : mCatDS.getDatasets().keySet()) {
                final CategoryPlot plot = (CategoryPlot) catPlot.getPlot(Integer.valueOf(Integer.parseInt(key)));
                final CategoryDataSet ds = mCatDS.getDatasets().get(key);
                plot.setDataset(1, ds);
                plot.setRenderer(1, new CustomLineAndShapeRenderer());

                ChartUtil.addAccumulationAxis(plot, ds, true);

                plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
            }
        }
    }

    /**
     * Creates an auto value type chart.
     *
     * @param dataSet
     *            the data set
     * @param title
     *            the title
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the chart index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return the j free chart
     */
    public static JFreeChart createAutoValue(final ValueDataset dataSet, final String title, final ReportWrapperBean wrapper,
            final int chartIndex, final LanguageInfo langInfo) {

        final AutoPlotPlot rootPlot = new ValueAutoPlotPlot(PlotOrientation.VERTICAL);

        rootPlot.addPlot(new ValueNumberPlot(dataSet));

        return new JFreeChart(title, rootPlot);
    }

    /**
     * Creates an auto treemap type chart.
     *
     * @param dataSet
     *            The tree map data set
     * @param title
     *            The chart title
     * @param wrapper
     *            The report wrapper bean
     * @param chartIndex
     *            The chart index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return The new chart
     */
    public static JFreeChart createAutoTreemap(final TreemapDataset dataSet, final String title,
            final ReportWrapperBean wrapper, final int chartIndex, final LanguageInfo langInfo) {

        final AutoPlotPlot rootPlot = new TreeMapAutoPlotPlot(PlotOrientation.VERTICAL);

        final Plot plot = new SquarifiedTreemapPlot(dataSet);
        final JFreeChart chart = new JFreeChart("", plot);

        rootPlot.addPlot(chart.getPlot());

        return new JFreeChart(title, rootPlot);
    }

    /**
     * Create a group heat map chart.
     *
     * @param dataSet
     *            the data set
     * @param title
     *            the title
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the chart index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return the j free chart
     */
    public static JFreeChart createAutoGroupHeatMap(final GroupHeatMapDataSet dataSet, final String title,
            final ReportWrapperBean wrapper, final int chartIndex, final LanguageInfo langInfo) {
        final AutoPlotPlot groupHeatPlotPlot = new GroupHeatAutoPlotPlot(PlotOrientation.VERTICAL);

        final MultiCrossTabPlot currPlot = new MultiCrossTabPlot(dataSet, wrapper, chartIndex);
        final JFreeChart chart = new JFreeChart("", currPlot);

        groupHeatPlotPlot.addPlot(chart.getPlot());

        // Get the axis labels ready
        final ChartFieldBean columnFirst = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 1);
        final ChartFieldBean rowFirst = wrapper.getChartField(chartIndex, "TRELLISROW", 1);

        final String firstColumnTitle = ChartFormatter.getFieldTitleWithDrillDown(columnFirst.getFieldId(), wrapper, langInfo);
        final String firstRowTitle = ChartFormatter.getFieldTitleWithDrillDown(rowFirst.getFieldId(), wrapper, langInfo);

        final ChartFieldBean columnSec = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 2);
        final ChartFieldBean rowSec = wrapper.getChartField(chartIndex, "TRELLISROW", 2);

        String horLabel = "";
        String vertLabel = "";

        horLabel += firstColumnTitle;
        vertLabel += firstRowTitle;

        // With two column fields, the combined column title goes to the top legend; with one, it
        // goes to the bottom.
        if (columnSec != null) {
            final String secondColumnTitle = ChartFormatter.getFieldTitleWithDrillDown(columnSec.getFieldId(), wrapper, langInfo);

            horLabel = horLabel + " / " + secondColumnTitle;

            groupHeatPlotPlot.setTopLegendTitle(horLabel);
        } else {
            groupHeatPlotPlot.setBottomLegendTitle(horLabel);
        }

        if (rowSec != null) {
            final String secondRowTitle = ChartFormatter.getFieldTitleWithDrillDown(rowSec.getFieldId(), wrapper, langInfo);

            vertLabel += " / " + secondRowTitle;
        }

        groupHeatPlotPlot.setVerticalLegendTitle(vertLabel);

        return new JFreeChart(title, groupHeatPlotPlot);
    }

    /**
     * Create a geographical chart that could represent a bubble, heat map or thematic map.
     *
     * @param title
     *            the chart title
     * @param dataSet
     *            the data set
     * @param wrapper
     *            The report wrapper bean
     * @param chartIndex
     *            The chart index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return A new auto GIS chart
     */
    public static JFreeChart createAutoGISChart(final String title, final Dataset dataSet, final ReportWrapperBean wrapper,
            final int chartIndex, final LanguageInfo langInfo) {
        // Get the format bean
        final ReportFormatBean mapTypeBean = wrapper.getReportFormat("CHART", null, "MAPTYPE", null, chartIndex);

        // Initially, assume it's a thematic map
        String mapType = "THEMATIC";

        // A null bean or a blank format code keeps the THEMATIC default.
        if (mapTypeBean != null && !UtilString.isNullOrEmpty(mapTypeBean.getFormatCode())) {
            mapType = mapTypeBean.getFormatCode();
        }

        // Choose the plot based on the map format bean
        GISMapPlot mapPlot = null;

        // Only HEAT, POINT and THEMATIC select a plot.
        if ("HEAT".equals(mapType)) {
            mapPlot = new GISHeatMapPlot((GISDataSet) dataSet, true);
        } else if ("POINT".equals(mapType)) {
            // Check to see if this bubble map shows a size field
            final List<ChartFieldBean> sizeCfbs = wrapper.getChartFields(chartIndex, "TRELLISSIZE");

            boolean useMarker = true;

            // A configured size field turns the markers off.
            if (sizeCfbs != null && sizeCfbs.size() > 0) {
                useMarker = false;
            }

            mapPlot = new GISBubbleMapPlot((GISDataSet) dataSet, true, useMarker);
        } else if ("THEMATIC".equals(mapType)) {
            mapPlot = new GISMapPlot((GISDataSet) dataSet, true);
        }

        return new JFreeChart(title, mapPlot);

    }

    /**
     * Given a trellis chart type, create sub plots from trellis data sets. This method should delegate most of the work to the
     * singular methods based on the data type.
     *
     * @param subType
     *            the chart type
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param chartIndex
     *            the trellisDS index
     * @param wrapper
     *            the wrapper
     * @param trellisPlot
     *            the resulting trellis Plot
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return the trellis plot plot
     */
    private static AutoPlotPlot createTrellisPlotForType(final ChartType subType, final TrellisDataset trellisDS,
            final TrellisDataset trellisSecondDS, final int chartIndex, final ReportWrapperBean wrapper, final Plot trellisPlot,
            final LanguageInfo langInfo) {
        AutoPlotPlot trellisPlotPlot = null;
        // Types without a case return null.
        switch (subType) {
        // Bar charts
            case HORIZONTALBAR:
            case VERTICALBAR:
                trellisPlotPlot = createCategoryTrellisFromPlot(trellisDS, trellisSecondDS, chartIndex, wrapper, trellisPlot,
                        langInfo);
                break;
            // Line charts
            case LINE:
                trellisPlotPlot = createXYTrellisFromPlot(trellisDS, trellisSecondDS, trellisPlot, wrapper, chartIndex, langInfo,
                        subType);
                break;
            case SCATTER:
                trellisPlotPlot = createXYTrellisFromPlot(trellisDS, trellisSecondDS, trellisPlot, wrapper, chartIndex, langInfo,
                        subType);
                break;
            default:
                // no action for invalid types
        }
        return trellisPlotPlot;
    }

    /**
     * Given trellis data sets which have only a single column, create a more dynamic plot. This plot starts as a combined plot,
     * either of combined category or combined xy depending on the sub chart type. Within these, each row has a category or time
     * series plot. The number of rows given in the data set creates the number of subplots to show in the combined plot.
     *
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param title
     *            the title
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the trellisDS index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return the trellis auto plot plot
     */
    private static AutoPlotPlot createColumnTrellisPlot(final TrellisDataset trellisDS, final TrellisDataset trellisSecondDS,
            final String title, final ReportWrapperBean wrapper, final int chartIndex, final LanguageInfo langInfo) {
        // With one column, horizontal bars share one value axis across the rows, vertical bars
        // share one category axis, and line and scatter charts share the x axis. Unsupported types
        // are logged and null is returned.
        AutoPlotPlot trellisPlotPlot = null;
        switch (trellisDS.getType()) {
        // Bar Charts
            case HORIZONTALBAR:
                trellisPlotPlot = createCombinedRangeCategoryPlot(trellisDS, trellisSecondDS, wrapper, chartIndex, langInfo);
                break;
            case VERTICALBAR:
                trellisPlotPlot = createCombinedDomainCategoryPlot(trellisDS, trellisSecondDS, wrapper, chartIndex, langInfo);
                break;
            // Line Charts
            case LINE:
                trellisPlotPlot = createCombinedDomainXYPlot(trellisDS, trellisSecondDS, wrapper, chartIndex, langInfo,
                        trellisDS.getType());
                break;
            case SCATTER:
                trellisPlotPlot = createCombinedDomainXYPlot(trellisDS, trellisSecondDS, wrapper, chartIndex, langInfo,
                        trellisDS.getType());
                break;
            default:
                LOGGER.error("Invalid type for trellis: " + trellisDS.getType());
        }
        return trellisPlotPlot;
    }

    /**
     * Create a combined domain xy plot for a time series trellis.
     *
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the trellisDS index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return the combined domain xy auto plot plot
     */
    private static AutoPlotPlot createCombinedDomainXYPlot(final TrellisDataset trellisDS, final TrellisDataset trellisSecondDS,
            final ReportWrapperBean wrapper, final int chartIndex, final LanguageInfo langInfo, final ChartType type) {
        AutoPlotPlot trellisPlotPlot;

        final String firstCol = trellisDS.getColumnKey(0);
        CustomCombinedDomainXYPlot combinedDomainXYPlot;

        // Scatter subplots share a numeric x axis, while line subplots share a date axis.
        if (type == ChartType.SCATTER) {
            // Create a new combined domain xy plot with a value axis for the
            // domain
            final NumberAxis domainAxis = new NumberAxis("");

            combinedDomainXYPlot = new CustomCombinedDomainXYPlot(domainAxis);
        } else {
            // Create a new combined domain xy plot with a date axis for the
            // domain
            final CustomDateAxis domainAxis = new CustomDateAxis("");

            combinedDomainXYPlot = new CustomCombinedDomainXYPlot((DateAxis) domainAxis);
        }

        trellisPlotPlot = new CombinedDomainXYAutoPlotPlot(trellisDS, PlotOrientation.VERTICAL);

        final ChartFieldBean colFieldOne = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 1);
        final ChartFieldBean rowFieldOne = wrapper.getChartField(chartIndex, "TRELLISROW", 1);
        final ChartFieldBean rowFieldTwo = wrapper.getChartField(chartIndex, "TRELLISROW", 2);

        ChartFieldBean rangeCfb = null;
        ChartFieldBean legendCfb = null;

        for (final String row : trellisDS.getSortedKeys(TrellisDataset.Direction.ROW)) {
            final CustomXYPlot xyPlot = new CustomXYPlot();
            // Every row gets the same range, so the rows compare directly. The lower bound never
            // rises above zero: a row minimum of 5 gives 0, and a minimum of -3 gives -3.
            final BandedNumberAxis rangeNumber = new BandedNumberAxis("");
            rangeNumber.setUpperBound(trellisDS.getRowMax());
            rangeNumber.setLowerBound((trellisDS.getRowMin().doubleValue() < 0 ? trellisDS.getRowMin().doubleValue() : 0));

            final XYItemRenderer renderer;
            if (type == ChartType.SCATTER) {
                renderer = new CustomXYBubbleRenderer(wrapper);

                xyPlot.setDataset((SinglePointXYZDataSet) trellisDS.getDataSet(row, firstCol));

                if (trellisSecondDS != null) {
                    ChartUtil.applySecondaryDataSet(xyPlot, wrapper,
                            (SinglePointXYZDataSet) trellisSecondDS.getDataSet(row, firstCol));
                }
            } else {
                // Create the renderer
                renderer = new CustomXYLineAndShapeRenderer(wrapper);

                xyPlot.setDataset((TimeSeriesCollection) trellisDS.getDataSet(row, firstCol));

                if (trellisSecondDS != null) {
                    ChartUtil.applySecondaryDataSet(xyPlot, wrapper,
                            (TimeSeriesCollection) trellisSecondDS.getDataSet(row, firstCol));
                }
            }

            xyPlot.setRenderer(renderer);
            xyPlot.setRangeAxis(rangeNumber);

            // Store the map row value on the plot so we have access later
            xyPlot.getRangeAxis().setLabel(row);

            // Whichever row field is numeric supplies the range field, and the other supplies the
            // legend field. The check is repeated for each row but gives the same result every
            // time.
            if ("NUMERIC".equals(wrapper.getFields().get(rowFieldOne.getFieldId())
                    .getConvertedDataType())) {
                rangeCfb = rowFieldOne;
                legendCfb = rowFieldTwo;
            } else {
                rangeCfb = rowFieldTwo;
                legendCfb = rowFieldOne;
            }

            xyPlot.setRangeCfb(rangeCfb);

            combinedDomainXYPlot.add(xyPlot);
        }

        // rangeCfb and legendCfb are set inside the loop, so the data set needs at least one row.
        final String domainLabel = ChartFormatter.getFieldTitleWithDrillDown(colFieldOne.getFieldId(), wrapper, langInfo);
        combinedDomainXYPlot.getDomainAxis().setLabel(domainLabel);

        final String rangeFirstLabel = ChartFormatter.getFieldTitleWithDrillDown(rangeCfb.getFieldId(), wrapper, langInfo);
        final String legendFirstLabel = ChartFormatter.getFieldTitleWithDrillDown(legendCfb.getFieldId(), wrapper, langInfo);
        trellisPlotPlot.setVerticalLegendTitle(legendFirstLabel + " / " + rangeFirstLabel);

        trellisPlotPlot.addPlot(combinedDomainXYPlot);

        return trellisPlotPlot;
    }

    /**
     * Create a combined domain category plot for a bar chart trellis.
     *
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the trellisDS index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return the combined domain category plot
     */
    private static AutoPlotPlot createCombinedDomainCategoryPlot(final TrellisDataset trellisDS,
            final TrellisDataset trellisSecondDS, final ReportWrapperBean wrapper, final int chartIndex,
            final LanguageInfo langInfo) {
        AutoPlotPlot trellisPlotPlot;

        final String firstCol = trellisDS.getColumnKey(0);
        final CategoryAxis domainAxis = new CategoryAxis("");
        final CustomCombinedDomainCategoryPlot combinedDomainCatPlot = new CustomCombinedDomainCategoryPlot(domainAxis);

        trellisPlotPlot = new CombinedDomainCategoryAutoPlotPlot(trellisDS, PlotOrientation.VERTICAL);

        // get the three necessary chart fields
        final ChartFieldBean colFieldOne = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 1);
        final ChartFieldBean rowFieldOne = wrapper.getChartField(chartIndex, "TRELLISROW", 1);
        final ChartFieldBean rowFieldTwo = wrapper.getChartField(chartIndex, "TRELLISROW", 2);

        ChartFieldBean rangeCfb = null;
        ChartFieldBean legendCfb = null;

        for (final String key : trellisDS.getSortedKeys(TrellisDataset.Direction.ROW)) {

            final CategoryDataset dataSet = (CategoryDataset) trellisDS.getDataSet(key, firstCol);

            final CustomCategoryPlot catPlot = new CustomCategoryPlot();
            final BandedNumberAxis rangeNumber = new BandedNumberAxis(key);

            if (dataSet instanceof TrellisSubCategoryDataset) {
                catPlot.addHideItems(((TrellisSubCategoryDataset) dataSet).getSkipDrawCols());
            }

            // All rows share the row extremes, with the lower bound capped at zero as in the XY
            // case.
            rangeNumber.setUpperBound(trellisDS.getRowMax());
            rangeNumber
                    .setLowerBound((trellisDS.getRowMin().doubleValue() < 0 ? trellisDS.getRowMin().doubleValue() : 0));

            final CustomStackedBarRenderer renderer = new CustomStackedBarRenderer(wrapper);
            renderer.setBarPainter(new StandardBarPainter());
            renderer.setShadowVisible(false);

            catPlot.setRenderer(renderer);
            catPlot.setRangeAxis(rangeNumber);
            catPlot.setDataset(dataSet);

            // The numeric row field becomes the range field, and the other row field becomes the
            // legend field.
            if ("NUMERIC".equals(wrapper.getFields().get(rowFieldOne.getFieldId())
                    .getConvertedDataType())) {
                rangeCfb = rowFieldOne;
                legendCfb = rowFieldTwo;
            } else {
                rangeCfb = rowFieldTwo;
                legendCfb = rowFieldOne;
            }

            catPlot.setRangeCfb(rangeCfb);

            combinedDomainCatPlot.add(catPlot);

            if (trellisSecondDS != null) {
                ChartUtil.applySecondaryDataSet(catPlot, wrapper,
                        (TrellisSubCategoryDataset) trellisSecondDS.getDataSet(key, firstCol));
            }
        }

        // Generate the Column labels
        final String firstColLabel = ChartFormatter.getFieldTitleWithDrillDown(colFieldOne.getFieldId(), wrapper, langInfo);
        // rangeCfb and legendCfb are set inside the loop, so at least one row is required.
        final String legendFirstLabel = ChartFormatter.getFieldTitleWithDrillDown(legendCfb.getFieldId(), wrapper, langInfo);
        final String rangeFirstLabel = ChartFormatter.getFieldTitleWithDrillDown(rangeCfb.getFieldId(), wrapper, langInfo);

        trellisPlotPlot.setBottomLegendTitle(firstColLabel);
        trellisPlotPlot.setVerticalLegendTitle(legendFirstLabel + " / " + rangeFirstLabel);

        trellisPlotPlot.addPlot(combinedDomainCatPlot);

        return trellisPlotPlot;
    }

    /**
     * Create a combined range category plot for a bar chart trellis.
     *
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the trellisDS index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return the combined range category plot
     */
    private static AutoPlotPlot createCombinedRangeCategoryPlot(final TrellisDataset trellisDS,
            final TrellisDataset trellisSecondDS, final ReportWrapperBean wrapper, final int chartIndex,
            final LanguageInfo langInfo) {
        AutoPlotPlot trellisPlotPlot;

        final String firstCol = trellisDS.getColumnKey(0);
        // One value axis is shared by all rows, and each row gets its own category axis titled by
        // its key.
        final BandedNumberAxis rangeAxis = new BandedNumberAxis("");
        final CustomCombinedRangeCategoryPlot combinedRangeCatPlot = new CustomCombinedRangeCategoryPlot(rangeAxis);
        combinedRangeCatPlot.setOrientation(PlotOrientation.HORIZONTAL);

        trellisPlotPlot = new CombinedRangeCategoryAutoPlotPlot(trellisDS, PlotOrientation.HORIZONTAL);

        final ChartFieldBean colFieldOne = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 1);
        final ChartFieldBean rowFieldOne = wrapper.getChartField(chartIndex, "TRELLISROW", 1);
        final ChartFieldBean rowFieldTwo = wrapper.getChartField(chartIndex, "TRELLISROW", 2);

        for (final String key : trellisDS.getSortedKeys(TrellisDataset.Direction.ROW)) {

            final CategoryDataset dataSet = (CategoryDataset) trellisDS.getDataSet(key, firstCol);

            final CustomCategoryPlot catPlot = new CustomCategoryPlot();

            final CustomStackedBarRenderer renderer = new CustomStackedBarRenderer(wrapper);

            if (dataSet instanceof TrellisSubCategoryDataset) {
                catPlot.addHideItems(((TrellisSubCategoryDataset) dataSet).getSkipDrawCols());
            }

            renderer.setBarPainter(new StandardBarPainter());
            renderer.setShadowVisible(false);

            catPlot.setRenderer(renderer);
            catPlot.setDomainAxis(new CategoryAxis(key));
            catPlot.setDataset(dataSet);
            catPlot.setOrientation(PlotOrientation.HORIZONTAL);
            // In this layout the range field is always the first column field.
            catPlot.setRangeCfb(colFieldOne);

            combinedRangeCatPlot.add(catPlot);

            // This is the same label on every pass, so the title does not depend on the number of
            // rows.
            final String firstColLabel = ChartFormatter.getFieldTitleWithDrillDown(colFieldOne.getFieldId(), wrapper, langInfo);
            combinedRangeCatPlot.getRangeAxis().setLabel(firstColLabel);

            if (trellisSecondDS != null) {
                ChartUtil.applySecondaryDataSet(catPlot, wrapper,
                        (TrellisSubCategoryDataset) trellisSecondDS.getDataSet(key, firstCol));
            }
        }

        // Generate the Column labels
        final String rangeFirstLabel = ChartFormatter.getFieldTitleWithDrillDown(rowFieldOne.getFieldId(), wrapper, langInfo);
        // Unlike the vertical case, there is no numeric check here: the first row field always
        // comes first in the title.
        final String legendFirstLabel = ChartFormatter.getFieldTitleWithDrillDown(rowFieldTwo.getFieldId(), wrapper, langInfo);

        trellisPlotPlot.setVerticalLegendTitle(rangeFirstLabel + " / " + legendFirstLabel);

        trellisPlotPlot.addPlot(combinedRangeCatPlot);

        return trellisPlotPlot;
    }

    /**
     * Given trellis data sets which have only a single row, create a more dynamic plot. This plot starts as a combined plot, either
     * of combined range category or combined xy depending on the sub chart type. Within these, each column has a category or time
     * series plot. The number of columns given in the data set creates the number of subplots to show in the combined plot.
     *
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param title
     *            the title
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the trellisDS index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return The plot plot
     */
    private static AutoPlotPlot createRowTrellisPlot(final TrellisDataset trellisDS, final TrellisDataset trellisSecondDS,
            final String title, final ReportWrapperBean wrapper, final int chartIndex, final LanguageInfo langInfo) {
        // With one row, horizontal bars share the category axis and vertical bars share the value
        // axis. Unsupported types are logged and null is returned.
        AutoPlotPlot trellisPlotPlot = null;
        switch (trellisDS.getType()) {
        // Bar Charts
            case HORIZONTALBAR:
                trellisPlotPlot = createCombinedDomainCategoryColPlot(trellisDS, trellisSecondDS, wrapper, chartIndex, langInfo);
                break;
            case VERTICALBAR:
                trellisPlotPlot = createCombinedRangeCategoryColPlot(trellisDS, trellisSecondDS, wrapper, chartIndex, langInfo);
                break;
            // Line Charts
            case LINE:
                trellisPlotPlot = createCombinedRangeXYPlot(trellisDS, trellisSecondDS, wrapper, chartIndex, langInfo,
                        trellisDS.getType());
                break;
            case SCATTER:
                trellisPlotPlot = createCombinedRangeXYPlot(trellisDS, trellisSecondDS, wrapper, chartIndex, langInfo,
                        trellisDS.getType());
                break;
            // Invalid trellis
            default:
                LOGGER.error("Invalid type for trellis: " + trellisDS.getType());
        }
        return trellisPlotPlot;
    }

    /**
     * Create a combined range xy plot for a single row trellis.
     *
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the trellisDS index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return the combined range xy auto plot plot
     */
    private static AutoPlotPlot createCombinedRangeXYPlot(final TrellisDataset trellisDS, final TrellisDataset trellisSecondDS,
            final ReportWrapperBean wrapper, final int chartIndex, final LanguageInfo langInfo, final ChartType type) {
        AutoPlotPlot trellisPlotPlot;

        // Only the first row is read; each column gets a subplot.
        final String firstRow = trellisDS.getRowKey(0);
        CustomCombinedRangeXYPlot combinedRangeXYPlot;

        NumberAxis domainNumber = null;

        // Both branches build the same shared axis. Each column plot then sets its own x axis
        // below.
        if (type == ChartType.SCATTER) {
            domainNumber = new BandedNumberAxis("");

            combinedRangeXYPlot = new CustomCombinedRangeXYPlot(domainNumber);
        } else {
            domainNumber = new BandedNumberAxis("");

            combinedRangeXYPlot = new CustomCombinedRangeXYPlot(domainNumber);
        }

        trellisPlotPlot = new CombinedRangeXYAutoPlotPlot(trellisDS, PlotOrientation.VERTICAL);

        final ChartFieldBean colFieldOne = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 1);
        final ChartFieldBean colFieldTwo = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 2);

        ChartFieldBean rangeCfb = null;
        ChartFieldBean legendCfb = null;

        final ChartFieldBean rowFieldOne = wrapper.getChartField(chartIndex, "TRELLISROW", 1);

        for (final String col : trellisDS.getSortedKeys(TrellisDataset.Direction.COL)) {
            final CustomXYPlot xyPlot = new CustomXYPlot();

            final XYItemRenderer renderer;
            if (type == ChartType.SCATTER) {
                // For scatter charts, x spans the column extremes with the lower bound capped at
                // zero.
                domainNumber = new NumberAxis("");
                xyPlot.setDomainAxis(domainNumber);
                domainNumber.setUpperBound(trellisDS.getColMax());
                domainNumber
                        .setLowerBound((trellisDS.getColMin().doubleValue() < 0 ? trellisDS.getColMin().doubleValue() : 0));
                renderer = new CustomXYBubbleRenderer(wrapper);

                xyPlot.setDataset((SinglePointXYZDataSet) trellisDS.getDataSet(firstRow, col));

                if (trellisSecondDS != null) {
                    ChartUtil.applySecondaryDataSet(xyPlot, wrapper,
                            (SinglePointXYZDataSet) trellisSecondDS.getDataSet(firstRow, col));
                }
            } else {
                // The date axis spans the column extremes and is widened when the secondary data
                // reaches further. Example: primary 100 to 500 and secondary 50 to 400 give 50 to
                // 500.
                final DateAxis dateAxis = new CustomDateAxis("");
                xyPlot.setDomainAxis(dateAxis);
                dateAxis.setUpperBound(trellisDS.getColMax());
                dateAxis.setLowerBound(trellisDS.getColMin());

                if (trellisSecondDS != null) {
                    if (trellisSecondDS.getColMin() < trellisDS.getColMin()) {
                        dateAxis.setLowerBound(trellisSecondDS.getColMin());
                    }

                    if (trellisSecondDS.getColMax() > trellisDS.getColMax()) {
                        dateAxis.setUpperBound(trellisSecondDS.getColMax());
                    }
                }

                // Create the renderer
                renderer = new CustomXYLineAndShapeRenderer(wrapper);

                xyPlot.setDataset((TimeSeriesCollection) trellisDS.getDataSet(firstRow, col));

                if (trellisSecondDS != null) {
                    ChartUtil.applySecondaryDataSet(xyPlot, wrapper,
                            (TimeSeriesCollection) trellisSecondDS.getDataSet(firstRow, col));
                }
            }

            xyPlot.setRenderer(renderer);
            combinedRangeXYPlot.add(xyPlot);

            // Store the map column value on the plot so we have access later
            xyPlot.getDomainAxis().setLabel(col);

            if ("NUMERIC".equals(wrapper.getFields().get(colFieldOne.getFieldId())
                    .getConvertedDataType())) {
                rangeCfb = colFieldOne;
                legendCfb = colFieldTwo;
            } else {
                rangeCfb = colFieldTwo;
                legendCfb = colFieldOne;
            }

            // For line charts the range field is always the first row field, whatever the numeric
            // check chose. The legend field keeps that check's choice.
            if (type == ChartType.LINE) {
                rangeCfb = rowFieldOne;
            }

            xyPlot.setRangeCfb(rangeCfb);
        }

        // The shared value axis is titled by the first row field.
        final String rangeLabel = ChartFormatter.getFieldTitleWithDrillDown(rowFieldOne.getFieldId(), wrapper, langInfo);
        combinedRangeXYPlot.getRangeAxis().setLabel(rangeLabel);

        final String rangeFirstLabel = ChartFormatter.getFieldTitleWithDrillDown(rangeCfb.getFieldId(), wrapper, langInfo);
        final String legendFirstLabel = ChartFormatter.getFieldTitleWithDrillDown(legendCfb.getFieldId(), wrapper, langInfo);

        trellisPlotPlot.setTopLegendTitle(legendFirstLabel + " / " + rangeFirstLabel);

        trellisPlotPlot.addPlot(combinedRangeXYPlot);

        return trellisPlotPlot;
    }

    /**
     * Create a combined range category plot for a bar chart trellis.
     *
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the trellisDS index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return the combined range category plot
     */
    private static AutoPlotPlot createCombinedRangeCategoryColPlot(final TrellisDataset trellisDS,
            final TrellisDataset trellisSecondDS, final ReportWrapperBean wrapper, final int chartIndex,
            final LanguageInfo langInfo) {
        AutoPlotPlot trellisPlotPlot;
        // In this layout the column-location fields supply the top legend, and the row-location
        // field supplies both the range label and the range field.
        final String firstRow = trellisDS.getRowKey(0);

        // Get the range axis ready
        final BandedNumberAxis rangeAxis = new BandedNumberAxis("");

        // Create the plot
        final CustomCombinedRangeCategoryPlot combinedRangeCatPlot = new CustomCombinedRangeCategoryPlot(rangeAxis);

        // Create the chart using the specific plot
        trellisPlotPlot = new CombinedRangeCategoryAutoPlotPlot(trellisDS, PlotOrientation.VERTICAL);
        trellisPlotPlot.setHasTopDomainLabel(true);

        final ChartFieldBean rowFieldOne = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 1);
        final ChartFieldBean rowFieldTwo = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 2);
        final ChartFieldBean colFieldOne = wrapper.getChartField(chartIndex, "TRELLISROW", 1);

        for (final String col : trellisDS.getSortedKeys(TrellisDataset.Direction.COL)) {
            final CategoryDataset dataSet = (CategoryDataset) trellisDS.getDataSet(firstRow, col);

            final CustomCategoryPlot catPlot = new CustomCategoryPlot();

            final CategoryAxis domainAxis = new CategoryAxis("");

            if (dataSet instanceof TrellisSubCategoryDataset) {
                catPlot.addHideItems(((TrellisSubCategoryDataset) dataSet).getSkipDrawCols());
            }

            final CustomStackedBarRenderer renderer = new CustomStackedBarRenderer(wrapper);
            renderer.setBarPainter(new StandardBarPainter());
            renderer.setShadowVisible(false);

            catPlot.setRenderer(renderer);
            catPlot.setDomainAxis(domainAxis);
            catPlot.setDataset(dataSet);

            combinedRangeCatPlot.add(catPlot);

            // Store the map column value on the plot so we have access later
            catPlot.getDomainAxis().setLabel(col);
            catPlot.setRangeCfb(wrapper.getChartField(chartIndex, "TRELLISROW"));

            if (trellisSecondDS != null) {
                ChartUtil.applySecondaryDataSet(catPlot, wrapper,
                        (TrellisSubCategoryDataset) trellisSecondDS.getDataSet(firstRow, col));
            }

            // These labels are recomputed for each column with the same values, so the result does
            // not depend on the column count.
            final String firstColLabel = ChartFormatter.getFieldTitleWithDrillDown(rowFieldOne.getFieldId(), wrapper, langInfo);
            final String secondColLabel = ChartFormatter.getFieldTitleWithDrillDown(rowFieldTwo.getFieldId(), wrapper, langInfo);

            final String rangeLabel = ChartFormatter.getFieldTitleWithDrillDown(colFieldOne.getFieldId(), wrapper, langInfo);
            combinedRangeCatPlot.getRangeAxis().setLabel(rangeLabel);

            trellisPlotPlot.setTopLegendTitle(firstColLabel + " / " + secondColLabel);
        }

        trellisPlotPlot.addPlot(combinedRangeCatPlot);

        return trellisPlotPlot;
    }

    /**
     * Create a combined domain category plot for a single row sub category bar chart trellis.
     *
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the trellisDS index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return the combined domain category plot
     */
    private static AutoPlotPlot createCombinedDomainCategoryColPlot(final TrellisDataset trellisDS,
            final TrellisDataset trellisSecondDS, final ReportWrapperBean wrapper, final int chartIndex,
            final LanguageInfo langInfo) {
        // This builds horizontal bars, one subplot per column of the first row, all sharing one
        // category axis.
        AutoPlotPlot trellisPlotPlot;

        final String firstRow = trellisDS.getRowKey(0);
        final CategoryAxis domainAxis = new CategoryAxis("");
        final CustomCombinedDomainCategoryPlot combinedDomainCatPlot = new CustomCombinedDomainCategoryPlot(domainAxis);
        combinedDomainCatPlot.setOrientation(PlotOrientation.HORIZONTAL);

        trellisPlotPlot = new CombinedDomainCategoryAutoPlotPlot(trellisDS, PlotOrientation.HORIZONTAL);

        // get the three necessary chart fields
        final ChartFieldBean colFieldOne = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 1);
        final ChartFieldBean colFieldTwo = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 2);
        final ChartFieldBean rowFieldOne = wrapper.getChartField(chartIndex, "TRELLISROW", 1);

        ChartFieldBean rangeCfb = null;
        ChartFieldBean legendCfb = null;

        for (final String col : trellisDS.getSortedKeys(TrellisDataset.Direction.COL)) {
            final CategoryDataset dataSet = (CategoryDataset) trellisDS.getDataSet(firstRow, col);

            final CustomCategoryPlot catPlot = new CustomCategoryPlot();
            final NumberAxis rangeNumber = new BandedNumberAxis("");

            if (dataSet instanceof TrellisSubCategoryDataset) {
                catPlot.addHideItems(((TrellisSubCategoryDataset) dataSet).getSkipDrawCols());
            }

            final CustomStackedBarRenderer renderer = new CustomStackedBarRenderer(wrapper);
            renderer.setBarPainter(new StandardBarPainter());
            renderer.setShadowVisible(false);

            catPlot.setRenderer(renderer);
            catPlot.setDataset(dataSet);
            catPlot.setRangeAxis(rangeNumber);

            catPlot.setOrientation(PlotOrientation.HORIZONTAL);

            // Each column plot spans the column extremes, with the lower bound capped at zero.
            rangeNumber.setUpperBound(trellisDS.getColMax());
            rangeNumber
                    .setLowerBound((trellisDS.getColMin().doubleValue() < 0 ? trellisDS.getColMin().doubleValue() : 0));

            combinedDomainCatPlot.add(catPlot);

            // Store the map column value on the plot so we have access later
            catPlot.getRangeAxis().setLabel(col);

            // The numeric column field becomes the range field, and the other column field becomes
            // the legend field.
            if ("NUMERIC".equals(wrapper.getFields().get(colFieldOne.getFieldId())
                    .getConvertedDataType())) {
                rangeCfb = colFieldOne;
                legendCfb = colFieldTwo;
            } else {
                rangeCfb = colFieldTwo;
                legendCfb = colFieldOne;
            }

            catPlot.setRangeCfb(rangeCfb);

            if (trellisSecondDS != null) {
                ChartUtil.applySecondaryDataSet(catPlot, wrapper,
                        (TrellisSubCategoryDataset) trellisSecondDS.getDataSet(firstRow, col));
            }
        }

        // Generate the Column labels
        final String bottomLabel = ChartFormatter.getFieldTitleWithDrillDown(rangeCfb.getFieldId(), wrapper, langInfo);
        final String firstColLabel = ChartFormatter.getFieldTitleWithDrillDown(legendCfb.getFieldId(), wrapper, langInfo);
        final String secondColLabel = ChartFormatter.getFieldTitleWithDrillDown(rowFieldOne.getFieldId(), wrapper, langInfo);

        trellisPlotPlot.setBottomLegendTitle(bottomLabel + " / " + firstColLabel);
        trellisPlotPlot.setVerticalLegendTitle(secondColLabel);

        trellisPlotPlot.addPlot(combinedDomainCatPlot);

        return trellisPlotPlot;
    }

    /**
     * Given trellis data sets which have more than a single row and single column, create a more dynamic plot. Each plot is of the
     * same type (bar chart, xy chart) with shared x and y axes.
     *
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param title
     *            the title
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the trellisDS index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return the trellis auto plot plot
     */
    private static AutoPlotPlot createMultiTrellisPlot(final TrellisDataset trellisDS, final TrellisDataset trellisSecondDS,
            final String title, final ReportWrapperBean wrapper, final int chartIndex, final LanguageInfo langInfo) {
        AutoPlotPlot plotPlot;
        DataSetType type = null;

        // Determine the rows and columns used for this chart
        final List<String> colList = trellisDS.getSortedKeys(TrellisDataset.Direction.COL);
        final List<String> rowList = trellisDS.getSortedKeys(TrellisDataset.Direction.ROW);

        PlotOrientation orientation = PlotOrientation.VERTICAL;
        // Only horizontal bars flip the grid; every other type is laid out vertically.
        if (trellisDS.getType() == ChartType.HORIZONTALBAR) {
            orientation = PlotOrientation.HORIZONTAL;
        }

        final MultiAutoPlotPlot multiTrellis = new MultiAutoPlotPlot(trellisDS, orientation, rowList, colList, trellisDS.getType());
        plotPlot = multiTrellis;

        // Get the axis labels ready
        final ChartFieldBean columnFirst = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 1);
        final ChartFieldBean columnSec = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 2);

        final String firstColTitle = ChartFormatter.getFieldTitleWithDrillDown(columnFirst.getFieldId(), wrapper, langInfo);
        final String secondColTitle = ChartFormatter.getFieldTitleWithDrillDown(columnSec.getFieldId(), wrapper, langInfo);

        final ChartFieldBean rowFirst = wrapper.getChartField(chartIndex, "TRELLISROW", 1);
        final ChartFieldBean rowSec = wrapper.getChartField(chartIndex, "TRELLISROW", 2);

        final String firstRowTitle = ChartFormatter.getFieldTitleWithDrillDown(rowFirst.getFieldId(), wrapper, langInfo);
        final String secondRowTitle = ChartFormatter.getFieldTitleWithDrillDown(rowSec.getFieldId(), wrapper, langInfo);

        // The vertical title lists the second row field first: rows Region then Country read
        // "Country / Region".
        multiTrellis.setVerticalLegendTitle(secondRowTitle + " / " + firstRowTitle);
        multiTrellis.setTopLegendTitle(firstColTitle + " / " + secondColTitle);

        switch (trellisDS.getType()) {
            case HORIZONTALBAR:
                type = DataSetType.CATEGORY;
                addRowCategoryTrellisPlots(multiTrellis, colList, rowList, trellisDS, trellisSecondDS, wrapper, chartIndex);
                break;
            case VERTICALBAR:
                type = DataSetType.CATEGORY;
                addColumnCategoryTrellisPlots(multiTrellis, colList, rowList, trellisDS, trellisSecondDS, wrapper, chartIndex);
                break;
            case LINE:
                type = DataSetType.XY;
                addXYTrellisPlots(multiTrellis, colList, rowList, trellisDS, trellisSecondDS, wrapper, chartIndex,
                        trellisDS.getType());
                break;
            case SCATTER:
                type = DataSetType.XY;
                addXYTrellisPlots(multiTrellis, colList, rowList, trellisDS, trellisSecondDS, wrapper, chartIndex,
                        trellisDS.getType());
                break;
            default:
                LOGGER.error("Invalid type for trellis: " + trellisDS.getType());
                break;
        }
        // This is set after the plots are added, and it stays null for an unsupported type.
        multiTrellis.setDatasetType(type);

        return plotPlot;
    }

    /**
     * Add xy trellis sub plots to the larger multi-trellis.
     *
     * @param multiTrellis
     *            the multi-trellis to add to
     * @param colList
     *            the column list
     * @param rowList
     *            the row list
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the trellisDS index
     * @param type
     *            The type of XY chart
     */
    private static void addXYTrellisPlots(final MultiAutoPlotPlot multiTrellis, final List<String> colList,
            final List<String> rowList, final TrellisDataset trellisDS, final TrellisDataset trellisSecondDS,
            final ReportWrapperBean wrapper, final int chartIndex, final ChartType type) {
        ValueAxis rangeNumber;
        final ChartFieldBean rowField = wrapper.getChartField(chartIndex, "TRELLISROW", 1);
        final ChartFieldBean rowSecondField = wrapper.getChartField(chartIndex, "TRELLISROW", 2);

        // For each column
        for (int c = 0; c < colList.size(); c++) {

            // Index the column
            final String col = colList.get(c);

            for (int r = 0; r < rowList.size(); r++) {

                // Index the row
                final String row = rowList.get(r);
                final SubTrellisData trellisSubDS = trellisDS.getDataSet(row, col);

                final CustomXYPlot xyPlot;
                if (type == ChartType.SCATTER) {
                    // Create the renderer
                    final CustomXYBubbleRenderer itemRenderer = new CustomXYBubbleRenderer(wrapper);

                    xyPlot = new CustomXYPlot((SinglePointXYZDataSet) trellisSubDS, new NumberAxis(""), new BandedNumberAxis(""),
                            itemRenderer);

                    if (trellisSecondDS != null) {
                        ChartUtil.applySecondaryDataSet(xyPlot, wrapper,
                                (SinglePointXYZDataSet) trellisSecondDS.getDataSet(row, col));
                    }
                } else {
                    // Create the renderer
                    final CustomXYLineAndShapeRenderer itemRenderer = new CustomXYLineAndShapeRenderer(wrapper);

                    xyPlot = new CustomXYPlot((TimeSeriesCollection) trellisSubDS, new CustomDateAxis(""), new NumberAxis(""),
                            itemRenderer);

                    // Grid cells draw lines only, without item shapes.
                    itemRenderer.setBaseLinesVisible(true);
                    itemRenderer.setBaseShapesVisible(false);

                    if (trellisSecondDS != null) {
                        ChartUtil.applySecondaryDataSet(xyPlot, wrapper,
                                (TimeSeriesCollection) trellisSecondDS.getDataSet(row, col));
                    }
                }
                // All cells share the same value range so the grid compares directly, with the
                // lower bound capped at zero.
                rangeNumber = xyPlot.getRangeAxis();
                rangeNumber.setUpperBound(trellisDS.getRowMax());
                rangeNumber.setLowerBound((trellisDS.getRowMin().doubleValue() < 0 ? trellisDS.getRowMin().doubleValue() : 0));

                // All cells share the column extremes on x, widened to cover the secondary data.
                // For line charts these numbers are bounds on a date axis.
                final ValueAxis domainNumber = xyPlot.getDomainAxis();
                domainNumber.setUpperBound(trellisDS.getColMax());
                domainNumber.setLowerBound(trellisDS.getColMin());

                if (trellisSecondDS != null) {
                    if (trellisSecondDS.getColMin() < trellisDS.getColMin()) {
                        domainNumber.setLowerBound(trellisSecondDS.getColMin());
                    }

                    if (trellisSecondDS.getColMax() > trellisDS.getColMax()) {
                        domainNumber.setUpperBound(trellisSecondDS.getColMax());
                    }
                }

                final CustomXYPlot rowPlot = xyPlot;

                // Unless the column is the furthest left column,
                // don't show the range axis
                if (c > 0) {
                    xyPlot.getRangeAxis().setVisible(false);
                }

                // Unless the row is the bottom, don't show the domain
                // axis
                if (r != trellisDS.getRowKeyCount() - 1) {
                    xyPlot.getDomainAxis().setVisible(false);
                }

                // Determine the order for the labels
                ChartFieldBean rangeCfb = null;
                // A numeric first row field becomes the range field unless both row fields are
                // measures. A non-numeric first row field always hands the range to the second
                // field.
                if ("NUMERIC".equals(wrapper.getFields().get(rowField.getFieldId())
                        .getConvertedDataType())) {
                    // Don't use two value count axes at once
                    if (rowField.isFieldMeasure(wrapper) && rowSecondField.isFieldMeasure(wrapper)) {
                        rangeCfb = rowSecondField;
                    } else {
                        rangeCfb = rowField;
                    }
                } else {
                    rangeCfb = rowSecondField;
                }

                xyPlot.setRangeCfb(rangeCfb);

                // Set the column label
                xyPlot.getDomainAxis().setLabel(col);
                xyPlot.getRangeAxis().setLabel(row);

                multiTrellis.addPlot(c, r, rowPlot);
            }
        }
    }

    /**
     * Adds the column category trellis plots to the multi trellis provided.
     *
     * @param multiTrellis
     *            the multi trellis
     * @param colList
     *            the col list
     * @param rowList
     *            the row list
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param wrapper
     *            The report wrapper
     * @param chartIndex
     *            The chart index
     */
    @SuppressWarnings("deprecation")
    private static void addColumnCategoryTrellisPlots(final MultiAutoPlotPlot multiTrellis, final List<String> colList,
            final List<String> rowList, final TrellisDataset trellisDS, final TrellisDataset trellisSecondDS,
            final ReportWrapperBean wrapper, final int chartIndex) {
        final ChartFieldBean rowField = wrapper.getChartField(chartIndex, "TRELLISROW", 1);
        final ChartFieldBean rowFieldTwo = wrapper.getChartField(chartIndex, "TRELLISROW", 2);

        // For each column
        for (int c = 0; c < colList.size(); c++) {

            // Index the column
            final String col = colList.get(c);

            for (int r = 0; r < rowList.size(); r++) {
                final String row = rowList.get(r);

                final SubTrellisData trellisDataSet = trellisDS.getDataSet(row, col);

                final BarRenderer itemRenderer = new CustomStackedBarRenderer(wrapper);

                final CustomCategoryPlot cPlot = new CustomCategoryPlot((CategoryDataset) trellisDataSet, new CategoryAxis(""),
                        new BandedNumberAxis(""), itemRenderer);
                cPlot.setOrientation(PlotOrientation.VERTICAL);

                final NumberAxis rangeNumber = (NumberAxis) cPlot.getRangeAxis();
                // Every cell shares the row extremes on the value axis, with the lower bound
                // capped at zero.
                rangeNumber.setUpperBound(trellisDS.getRowMax());
                rangeNumber
                        .setLowerBound((trellisDS.getRowMin().doubleValue() < 0 ? trellisDS.getRowMin().doubleValue() : 0));

                final CustomCategoryPlot rowPlot = cPlot;

                // Unless the column is the furthest left column,
                // don't show the range axis
                if (c > 0) {
                    rangeNumber.setVisible(false);
                }

                // Unless the row is the bottom, don't show the domain
                // axis
                if (r != trellisDS.getRowKeyCount() - 1) {
                    cPlot.getDomainAxis().setVisible(false);
                }

                itemRenderer.setBarPainter(new StandardBarPainter());
                itemRenderer.setShadowVisible(false);

                // Determine the order for the labels
                if ("NUMERIC".equals(wrapper.getFields().get(rowField.getFieldId())
                        .getConvertedDataType())) {
                    cPlot.setRangeCfb(rowField);
                } else {
                    cPlot.setRangeCfb(rowFieldTwo);
                }

                // Set the column label
                cPlot.getDomainAxis().setLabel(col);
                cPlot.getRangeAxis().setLabel(row);

                if (trellisSecondDS != null) {
                    ChartUtil.applySecondaryDataSet(cPlot, wrapper,
                            (TrellisSubCategoryDataset) trellisSecondDS.getDataSet(row, col));
                }

                multiTrellis.addPlot(c, r, rowPlot);
            }
        }
    }

    /**
     * Adds the row category trellis plots to the multi trellis provided.
     *
     * @param multiTrellis
     *            the multi trellis
     * @param colList
     *            the col list
     * @param rowList
     *            the row list
     * @param trellisDS
     *            the trellis data set
     * @param trellisSecondDS
     *            the trellis secondary data set
     * @param wrapper
     *            The report wrapper
     * @param chartIndex
     *            The chart index
     */
    @SuppressWarnings("deprecation")
    private static void addRowCategoryTrellisPlots(final MultiAutoPlotPlot multiTrellis, final List<String> colList,
            final List<String> rowList, final TrellisDataset trellisDS, final TrellisDataset trellisSecondDS,
            final ReportWrapperBean wrapper, final int chartIndex) {
        // For horizontal bars the value axis follows the column location, so the column fields
        // decide the range field.
        final ChartFieldBean rowField = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 1);
        final ChartFieldBean rowFieldTwo = wrapper.getChartField(chartIndex, "TRELLISCOLUMN", 2);

        // For each column
        for (int c = 0; c < colList.size(); c++) {

            // Index the column
            final String col = colList.get(c);

            for (int r = 0; r < rowList.size(); r++) {
                final String row = rowList.get(r);

                final SubTrellisData trellisDataSet = trellisDS.getDataSet(row, col);

                final BarRenderer itemRenderer = new CustomStackedBarRenderer(wrapper);

                final CustomCategoryPlot cPlot = new CustomCategoryPlot((CategoryDataset) trellisDataSet, new CategoryAxis(""),
                        new BandedNumberAxis(""), itemRenderer);
                cPlot.setOrientation(PlotOrientation.HORIZONTAL);

                final NumberAxis rangeNumber = (NumberAxis) cPlot.getRangeAxis();
                // Every cell shares the column extremes on the value axis, with the lower bound
                // capped at zero.
                rangeNumber.setUpperBound(trellisDS.getColMax());
                rangeNumber
                        .setLowerBound((trellisDS.getColMin().doubleValue() < 0 ? trellisDS.getColMin().doubleValue() : 0));

                final CustomCategoryPlot rowPlot = cPlot;

                // Unless the row is the bottom, don't show the range
                // axis
                if (r != trellisDS.getRowKeyCount() - 1) {
                    rangeNumber.setVisible(false);
                }

                // Unless the column is the furthest left column,
                // don't show the domain axis
                if (c > 0) {
                    cPlot.getDomainAxis().setVisible(false);
                }

                itemRenderer.setBarPainter(new StandardBarPainter());
                itemRenderer.setShadowVisible(false);

                // Determine the order for the labels
                if ("NUMERIC".equals(wrapper.getFields().get(rowField.getFieldId())
                        .getConvertedDataType())) {
                    cPlot.setRangeCfb(rowField);
                } else {
                    cPlot.setRangeCfb(rowFieldTwo);
                }

                // Set the column label
                cPlot.getDomainAxis().setLabel(row);
                cPlot.getRangeAxis().setLabel(col);

                if (trellisSecondDS != null) {
                    ChartUtil.applySecondaryDataSet(cPlot, wrapper,
                            (TrellisSubCategoryDataset) trellisSecondDS.getDataSet(row, col));
                }

                multiTrellis.addPlot(c, r, rowPlot);
            }
        }
    }

    /**
     * Given the category data set and the report wrapper, this method adds a sub-plot for each level of the innermost grouping
     * field.
     *
     * @param categoryDataSet
     *            the data set
     * @param orientation
     *            The plot orientation to use
     * @param wrapper
     *            The report wrapper bean
     * @param chartIndex
     *            The chart index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @param rootP
     *            The root plot to add the sub plots to
     */
    private static void addCategoryDataSetPlots(final MultipleCategoryDataSet categoryDataSet, final PlotOrientation orientation,
            final ReportWrapperBean wrapper, final int chartIndex, final LanguageInfo langInfo, final AutoPlotPlot rootP) {
        final List<String> keys = new ArrayList<String>(categoryDataSet.getDatasets().keySet());

        // Keys are decimal integers, sorted by value as the root plot sorts them, so "2" comes before "10".
        Collections.sort(keys, BY_NUMBER);
        ChartFieldBean domainCB = null;

        // Vertical bars take the category title from the first column field and the value fields
        // from the rows; horizontal bars swap the two.
        if (orientation.equals(PlotOrientation.VERTICAL)) {
            domainCB = wrapper.getChartFieldByLocationOrder(chartIndex, "TRELLISCOLUMN", 1);
        } else {
            domainCB = wrapper.getChartFieldByLocationOrder(chartIndex, "TRELLISROW", 1);
        }

        final String domainAxisLabel = ChartFormatter.getFieldTitleWithDrillDown(domainCB.getFieldId(), wrapper, langInfo);
        for (final String key : keys) {
            final CategoryDataset categoryDS = categoryDataSet.getDataSet(key);
            final BarRenderer barRenderer = new CustomStackedBarRenderer(wrapper);

            // The value axis starts out titled by the first row key, so every data set needs at
            // least one row. A value field found below replaces that title.
            final CustomCategoryPlot catPlot = new CustomCategoryPlot(categoryDS, new CategoryAxis(""),
                    new BandedNumberAxis((String) categoryDS.getRowKeys().get(0)), barRenderer);
            catPlot.setOrientation(orientation);
            final BandedNumberAxis rangeAxis = null;
            final int rangeIndex = Integer.parseInt(key);

            ChartFieldBean rangeBean = null;
            if (orientation.equals(PlotOrientation.VERTICAL)) {
                // Keys are decimal integers. The 0-based key maps to the 1-based location order,
                // so key "0" uses the first field.
                rangeBean = wrapper.getChartFieldByLocationOrder(chartIndex, "TRELLISROW", rangeIndex + 1);
            } else {
                rangeBean = wrapper.getChartFieldByLocationOrder(chartIndex, "TRELLISCOLUMN", rangeIndex + 1);
            }

            catPlot.setRangeCfb(rangeBean);

            if (rangeBean != null) {
                catPlot.getRangeAxis().setLabel(
                        ChartFormatter.getFieldTitleWithDrillDown(rangeBean.getFieldId(), wrapper, langInfo));
            }
            catPlot.getDomainAxis().setLabel(domainAxisLabel);

            barRenderer.setBarPainter(new StandardBarPainter());
            barRenderer.setShadowVisible(false);

            rootP.addPlot(catPlot);
        }
    }

    /**
     * Given the bubble data set and the report wrapper, this method adds a sub-plot for each of its data sets.
     *
     * @param zDataSet
     *            the data set
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the trellisDS index
     * @param orientation
     *            the orientation
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @param rootP
     *            the root p
     */
    private static void addBubblePlots(final ReportWrapperBean wrapper, final int chartIndex, final MultipleXYZDataSet zDataSet,
            final PlotOrientation orientation, final LanguageInfo langInfo, final AutoPlotPlot rootP) {
        final List<String> keys = new ArrayList<String>(zDataSet.getDatasets().keySet());
        ChartFieldBean domainsCB = null;
        String domainsField = "";

        // With exactly one row field, the per-plot fields come from the column location and the
        // shared label comes from the row field. With any other count of row fields the two roles
        // swap.
        if (wrapper.getChartFields(chartIndex, "TRELLISROW").size() == 1) {
            domainsField = "TRELLISCOLUMN";
            domainsCB = wrapper.getChartField(chartIndex, "TRELLISROW");
        } else {
            domainsField = "TRELLISROW";
            domainsCB = wrapper.getChartField(chartIndex, "TRELLISCOLUMN");
        }

        final Double minValue = zDataSet.getMinXValue();
        final Double maxValue = zDataSet.getMaxXValue();

        // A missing x extreme counts as 0, so a data set without x values yields the range 0 to 0.
        final double lowerBound = minValue == null ? 0 : minValue;
        final double upperBound = maxValue == null ? 0 : maxValue;
        double min = lowerBound;
        double max = Math.ceil(upperBound);

        // need to check the max value, a very small value will not show positive
        // values on the axis
        if (min >= 0 && max >= 1 && max < 10) {
            max += 0.01;
        }

        final double delta = 0;
        boolean setMargin = false;

        // All points share one x value, which would give the axis zero length. The code widens it
        // by a tenth of that value on each side, so 50 gives 45 to 55. When the value is 0 the
        // added width is also 0.
        if (min == max) {
            final double logOfDelta = Math.abs(min / 10);
            min -= logOfDelta;
            max += logOfDelta;
        } else {
            // Margins are used only when the lower margin would stay above zero. Example: min 100
            // and max 200 give 100 - 100 * 0.05 = 95, which is above zero, so margins apply. Min 2
            // and max 200 give 2 - 9.9, which is below zero, so the exact bounds are kept and the
            // axis does not dip below zero.
            if ((min - (max - min) * AXIS_MARGIN) > 0) {
                setMargin = true;
            }
        }

        // Every plot gets the same x bounds computed above, so bubbles line up across the plots.
        for (final String key : keys) {
            final XYZDataset dataSet = zDataSet.getDatasets().get(key);
            // Create the plot
            final CustomXYPlot bubblePlot = new CustomXYPlot();
            bubblePlot.setOrientation(orientation);

            bubblePlot.setDataset(dataSet);

            // Create the domain axis
            final NumberAxis rangeAxis = new NumberAxis("");
            // This axis becomes each plot's x axis. Zero is not forced into its range, so
            // clustered values fill the axis.
            rangeAxis.setAutoRangeIncludesZero(false);

            // If we set a margin for a larger range, set it, else draw the set
            // points
            if (setMargin) {
                rangeAxis.setLowerMargin(AXIS_MARGIN);
                rangeAxis.setRangeWithMargins(min, max);

            } else {
                rangeAxis.setLowerBound(min);
                rangeAxis.setUpperBound(max);
            }

            bubblePlot.setDomainAxis(rangeAxis);

            // Create the range axis
            final NumberAxis dAxisNumber = new NumberAxis("");
            dAxisNumber.setAutoRangeIncludesZero(false);

            bubblePlot.setRangeAxis(dAxisNumber);

            final CustomXYBubbleRenderer bubbleRenderer = new CustomXYBubbleRenderer(wrapper);

            bubblePlot.setRenderer(bubbleRenderer);

            // Get the chart field assigned to this data set
            final int currentFieldIndex = zDataSet.getIndex(key);
            // Data set indexes are 0-based, while chart field positions start at 1, hence the + 1.
            // If no field exists at that position, the range field stays null and the axis keeps
            // an empty title.
            final ChartFieldBean sizeCFB = wrapper.getChartField(chartIndex, domainsField, currentFieldIndex + 1);

            bubblePlot.setRangeCfb(sizeCFB);

            // Set the range axis
            if (sizeCFB != null) {
                bubblePlot.getRangeAxis().setLabel(
                        ChartFormatter.getFieldTitleWithDrillDown(sizeCFB.getFieldId(), wrapper, langInfo));
            }

            final String vLabel = ChartFormatter.getFieldTitleWithDrillDown(domainsCB.getFieldId(), wrapper, langInfo);

            // vLabel is the same on every pass, so setting it once per plot leaves one stable
            // title.
            if (orientation == PlotOrientation.VERTICAL) {
                // Set the domain label
                rootP.setBottomLegendTitle(vLabel);
            } else {
                rootP.setVerticalLegendTitle((vLabel));
            }

            // Add the plot
            rootP.addPlot(bubblePlot);
        }
    }

    /**
     * Given the number of top level groupings (from wrapper.getChartFields) and numerical plots within each, add the plots to the
     * AutoPlotPlot. These plots are combined range plots with categorical extends.
     *
     * @param categoryDataSet
     *            the multiple combined range category data set
     * @param wrapper
     *            the wrapper
     * @param orientation
     *            the orientation for the plots
     * @param rootP
     *            the AutoPlotPlot to add the new plots to
     * @param chartIndex
     *            the chart index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     */
    private static void addCombinedRangeCategoryPlots(final MultipleCombinedRangeDataset categoryDataSet,
            final ReportWrapperBean wrapper, final PlotOrientation orientation, final AutoPlotPlot rootP, final int chartIndex,
            final LanguageInfo langInfo) {

        final Map<Integer, MultipleCombinedRangeDataset.Data> datasets = categoryDataSet.getDatasets();
        final List<Integer> keys = new ArrayList<Integer>(datasets.keySet());

        // The data sets may have different category lengths. Find the longest
        // category list per axis so that missing categories can be added to the data.
        Collections.sort(keys);

        final Map<String, List<String>> longestCategories = new HashMap<String, List<String>>();

        List<String> maxSortedKeys = null;
        final Set<String> colWithDifferentColumns = new HashSet<String>();

        // One pass over the groups in key order records two things per axis name: the longest
        // column-key list seen, and whether any list for that axis had a different length.
        // maxSortedKeys ends as the axis list of the group with the most axes, and on a tie the
        // first such group is kept.
        for (final Integer index : keys) {
            final MultipleCombinedRangeDataset.Data data = datasets.get(index);
            final Map<String, CategoryDataSet> dataSets = data.getDataSets();
            final List<String> currSortedKeys = data.getSortedKeys();

            if (maxSortedKeys == null || currSortedKeys.size() > maxSortedKeys.size()) {
                maxSortedKeys = currSortedKeys;
            }

            for (final String axisName : currSortedKeys) {
                final CategoryDataSet currCDS = dataSets.get(axisName);

                if (currCDS == null) {

                    continue;
                }

                final List<String> currColumns = currCDS.getColumnKeys();
                final List<String> longest = longestCategories.get(axisName);

                if (longest == null || longest.size() < currColumns.size()) {
                    longestCategories.put(axisName, currColumns);
                }

                // This compares against the longest list seen before this data set, so an axis is
                // flagged as soon as two lengths differ. Example: lengths 3 then 2 flag the axis,
                // while 3 then 3 do not.
                if (longest != null && longest.size() != currColumns.size()) {
                    colWithDifferentColumns.add(axisName);
                }
            }
        }

        // If we have different columns, add null values to the data sets so that they have all the same columns.
        // This keeps the number of renderers equal to the number of columns in the corresponding data set.
        if (colWithDifferentColumns.size() > 0) {
            for (final Integer index : keys) {

                final Map<String, CategoryDataSet> currDataSets = datasets.get(index).getDataSets();

                // Only go through axis with different columns.
                for (final String axisName : colWithDifferentColumns) {
                    final CategoryDataSet currCDS = currDataSets.get(axisName);

                    if (currCDS == null) {

                        continue;
                    }

                    final List<String> currColumns = currCDS.getColumnKeys();
                    boolean changedCDS = false;
                    // Only columns from the longest list are added, and a data set keeps any
                    // column that list lacks. Example: if the longest list for an axis is [A, B,
                    // C] and this data set has [A, C], then B is added with a null value under an
                    // empty row key.
                    final List<String> removedColumns = new ArrayList<String>(longestCategories.get(axisName));

                    if (removedColumns != null) {
                        removedColumns.removeAll(currColumns);
                        for (final String value : removedColumns) {
                            currCDS.addValue(null, "", value);

                            changedCDS = true;
                        }
                    }

                    if (changedCDS) {
                        // we changed the order of the columns, need to sort the
                        // dataset, else the plots don't show the columns in the
                        // correct order
                        currCDS.sortDataSet();
                    }
                }
            }
        }

        for (final Integer index : keys) {
            final MultipleCombinedRangeDataset.Data data = datasets.get(index);
            final CustomCombinedRangeCategoryPlot catPlot = new CustomCombinedRangeCategoryPlot();
            final Map<String, CategoryDataSet> dataSets = data.getDataSets();

            // Every combined plot gets one subplot per axis name in maxSortedKeys, in that order,
            // so the groups line up. An axis missing from this group becomes an empty subplot, and
            // axis names that appear only in groups with fewer axes are not shown.
            for (final String axisName : maxSortedKeys) {
                final CategoryAxis categoryAxis = new CategoryAxis();
                CategoryDataSet rangeData = dataSets.get(axisName);

                if (rangeData == null) {
                    // If there was no data and therefore no data set for this axis set,
                    // add an empty data set
                    rangeData = new CategoryDataSet();
                }

                final BarRenderer catRenderer = new CustomStackedBarRenderer(wrapper);
                catRenderer.setBarPainter(new StandardBarPainter());
                catRenderer.setShadowVisible(false);

                // A null value axis is passed, so the subplot relies on the shared axis of the
                // combined plot, which is labelled below.
                final CustomCategoryPlot rangePlot = new CustomCategoryPlot(rangeData, categoryAxis, null, catRenderer);
                rangePlot.setRangeCfb(data.getCfb());
                rangePlot.getDomainAxis().setLabel(axisName);
                rangePlot.addHideItems(rangeData.getSkipDrawCols());

                catPlot.add(rangePlot);
            }

            catPlot.setOrientation(orientation);
            catPlot.getRangeAxis().setLabel(data.getColumnName());

            rootP.addPlot(catPlot);
        }

        ChartFieldBean domainAxisField = null;
        ChartFieldBean legendCfb = null;

        // Vertical plots take both legend fields from the column location and horizontal plots
        // from the row location. Both fields must exist.
        if (orientation.equals(PlotOrientation.VERTICAL)) {
            domainAxisField = wrapper.getChartFieldByLocationOrder(chartIndex, "TRELLISCOLUMN", 1);
            legendCfb = wrapper.getChartFieldByLocationOrder(chartIndex, "TRELLISCOLUMN", 2);
        } else {
            domainAxisField = wrapper.getChartFieldByLocationOrder(chartIndex, "TRELLISROW", 1);
            legendCfb = wrapper.getChartFieldByLocationOrder(chartIndex, "TRELLISROW", 2);
        }

        final String firstLabel = ChartFormatter.getFieldTitleWithDrillDown(domainAxisField.getFieldId(), wrapper, langInfo);
        final String secondLabel = ChartFormatter.getFieldTitleWithDrillDown(legendCfb.getFieldId(), wrapper, langInfo);

        rootP.setTopLegendTitle(firstLabel + " / " + secondLabel);
    }

    /**
     * Given the number of top level groupings (from wrapper.getChartFields) and numerical plots within each, add the plots to the
     * AutoPlotPlot. These plots are XY series.
     *
     * @param xyDataSet
     *            the multiple combined range xy data set
     * @param wrapper
     *            the wrapper
     * @param rootP
     *            the AutoPlotPlot to add the new plots to
     * @param chartIndex
     *            the chart index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     */
    private static void addCombinedRangeXYPlots(final MultipleCombinedRangeDataset xyDataSet, final ReportWrapperBean wrapper,
            final AutoPlotPlot rootP, final int chartIndex, final LanguageInfo langInfo) {
        final Map<Integer, MultipleCombinedRangeDataset.Data> datasets = xyDataSet.getDatasets();
        final List<Integer> keys = new ArrayList<Integer>(datasets.keySet());

        Collections.sort(keys);

        // Find the largest set of measure axes so that every combined plot gets all of them
        final Set<String> longestKeys = new LinkedHashSet<String>();
        // The minimum and maximum time periods per axis
        final Map<String, RegularTimePeriod[][]> longestTSs = new HashMap<String, RegularTimePeriod[][]>();

        // longestKeys is cleared whenever a group has more axes than collected so far; otherwise
        // the group's axes are merged in, keeping first-insertion order. Example: groups [A, B],
        // [C], [D, E, F, G] give {A, B} after the first pass, {A, B, C} after the second, and {D,
        // E, F, G} after the third.
        for (final Integer index : keys) {
            final MultipleCombinedRangeDataset.Data data = datasets.get(index);
            if (data.getSortedKeys().size() > longestKeys.size()) {
                // remove all and start counting from the beginning
                longestKeys.clear();
            }

            longestKeys.addAll(data.getSortedKeys());
            final Map<String, TimeSeriesDataSet> dataSets = data.getDataSets();

            // Look for the minimum and maximum time periods
            for (final String axisName : longestKeys) {
                final TimeSeriesDataSet tsds = dataSets.get(axisName);

                if (tsds != null) {
                    final RegularTimePeriod minTs = tsds.getMinTimeInterval();
                    final RegularTimePeriod maxTs = tsds.getMaxTimeInterval();

                    RegularTimePeriod[][] currCatTSBounds = longestTSs.get(axisName);

                    if (currCatTSBounds == null) {
                        // Slot [0][0] holds the earliest period seen for the axis and [0][1] the
                        // latest. Either slot stays null until a data set supplies a non-null
                        // period.
                        currCatTSBounds = new RegularTimePeriod[1][2];
                    }

                    final RegularTimePeriod existingMin = currCatTSBounds[0][0];
                    final RegularTimePeriod existingMax = currCatTSBounds[0][1];

                    if (minTs != null && (existingMin == null || minTs.compareTo(existingMin) < 0)) {
                        currCatTSBounds[0][0] = minTs;
                    }

                    if (maxTs != null && (existingMax == null || maxTs.compareTo(existingMax) > 0)) {
                        currCatTSBounds[0][1] = maxTs;
                    }

                    longestTSs.put(axisName, currCatTSBounds);
                }
            }
        }

        for (final Integer index : keys) {
            final MultipleCombinedRangeDataset.Data data = datasets.get(index);
            final CustomCombinedRangeXYPlot xyPlot = new CustomCombinedRangeXYPlot();
            final Map<String, TimeSeriesDataSet> dataSets = data.getDataSets();

            for (final String axisName : longestKeys) {
                TimeSeriesDataSet valueData = dataSets.get(axisName);

                // An axis with no data set in this group gets an empty subplot so the groups line
                // up. A data set that exists but has no items is skipped, so that group has one
                // subplot fewer.
                if (valueData == null) {
                    valueData = new TimeSeriesDataSet();
                } else {
                    if (valueData.getAllSeriesItemCount() == 0) {
                        // no items in the data set
                        continue;
                    }
                }

                // Setup some objects
                final CustomXYLineAndShapeRenderer lineRenderer = new CustomXYLineAndShapeRenderer(wrapper);
                final CustomXYPlot xyRangePlot = new CustomXYPlot();
                final BandedNumberAxis rangeAxis = new BandedNumberAxis(axisName);
                final CustomDateAxis domainAxis = new CustomDateAxis("");

                final RegularTimePeriod[][] currTsBounds = longestTSs.get(axisName);

                // The domain runs from the first millisecond of the earliest period to the last
                // millisecond of the latest, plus the axis margins. It is the same for this axis
                // name in every group. Example: monthly periods from the first to the third month
                // span the start of the first month to the end of the third. If either end is
                // null, the axis keeps automatic ranging.
                if (currTsBounds != null && currTsBounds.length > 0 && currTsBounds[0].length > 0) {
                    final RegularTimePeriod periodMin = currTsBounds[0][0];
                    final RegularTimePeriod periodMax = currTsBounds[0][1];

                    Long minMillis = null;
                    Long maxMillis = null;

                    if (periodMin != null && periodMax != null) {
                        minMillis = periodMin.getFirstMillisecond();
                        maxMillis = periodMax.getLastMillisecond();
                    }

                    if (minMillis != null && maxMillis != null) {
                        domainAxis.setRangeWithMargins(minMillis, maxMillis);
                    }
                }

                xyRangePlot.setDomainAxis(domainAxis);
                xyRangePlot.getDomainAxis().setLabel(axisName);
                xyRangePlot.setRenderer(lineRenderer);
                xyRangePlot.setRangeAxis(rangeAxis);
                xyRangePlot.setDataset(valueData);
                xyRangePlot.setRangeCfb(data.getCfb());
                xyPlot.add(xyRangePlot);
            }

            // Only add combined plots that have sub plots
            if (xyPlot.getSubplots() != null && xyPlot.getSubplots().size() > 0) {
                // The combined plot's shared value axis is set only after its subplots are added,
                // and it is titled by the group's column name.
                xyPlot.setRangeAxis(new BandedNumberAxis(data.getColumnName()));
                rootP.addPlot(xyPlot);
            }
        }

        // Both column fields must exist, because their ids are read without a null check.
        final ChartFieldBean firstCFB = wrapper.getChartFieldByLocationOrder(chartIndex, "TRELLISCOLUMN", 1);
        final ChartFieldBean secondCFB = wrapper.getChartFieldByLocationOrder(chartIndex, "TRELLISCOLUMN", 2);

        final String firstLabel = ChartFormatter.getFieldTitleWithDrillDown(firstCFB.getFieldId(), wrapper, langInfo);
        final String secondLabel = ChartFormatter.getFieldTitleWithDrillDown(secondCFB.getFieldId(), wrapper, langInfo);

        rootP.setTopLegendTitle(firstLabel + " / " + secondLabel);
    }

    /**
     * Given the number of top level groupings (from wrapper.getChartFields) and numerical plots within each, add the plots to the
     * AutoPlotPlot. These plots are time series plots.
     *
     * @param tsDataSet
     *            the multiple time series data set
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the chart index
     * @param rootP
     *            the AutoPlotPlot to add the new plots to
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     */
    private static void addTimeSeriesPlots(final MultipleTimeSeriesDataSet tsDataSet, final ReportWrapperBean wrapper,
            final int chartIndex, final AutoPlotPlot rootP, final LanguageInfo langInfo) {

        final List<String> keys = new ArrayList<String>(tsDataSet.getDatasets().keySet());
        // Keys are sorted by number, as XYAutoPlotPlot sorts them, so "2" comes before "10".
        Collections.sort(keys, BY_NUMBER);

        final ChartFieldBean domainAxisField = wrapper.getChartFieldByLocationOrder(chartIndex, "TRELLISCOLUMN", 1);
        // Set the value for the domain axis
        final String domainAxisLabel = ChartFormatter.getFieldTitleWithDrillDown(domainAxisField.getFieldId(), wrapper, langInfo);

        for (final String key : keys) {
            final TimeSeriesDataSet timeSeriesDS = tsDataSet.getDataSet(key);

            // Setup some objects
            final CustomXYLineAndShapeRenderer lineRenderer = new CustomXYLineAndShapeRenderer(wrapper);

            final CustomXYPlot xyRangePlot = new CustomXYPlot();

            final int rangeIndex = Integer.parseInt(key);
            ChartFieldBean axisGroup;
            // The 0-based key maps to the 1-based location order. A missing field gives an empty
            // axis title and a null range field.
            axisGroup = wrapper.getChartFieldByLocationOrder(chartIndex, "TRELLISROW", rangeIndex + 1);

            final String labelValue = axisGroup == null ? "" : ChartFormatter.getFieldTitleWithDrillDown(axisGroup.getFieldId(),
                    wrapper, langInfo);

            final BandedNumberAxis rangeAxis = new BandedNumberAxis(labelValue);
            final CustomDateAxis dateAxis = new CustomDateAxis("");

            xyRangePlot.setDomainAxis(dateAxis);
            xyRangePlot.setRenderer(lineRenderer);
            xyRangePlot.setRangeAxis(rangeAxis);
            xyRangePlot.setDataset(timeSeriesDS);
            xyRangePlot.setRangeCfb(axisGroup);
            xyRangePlot.getDomainAxis().setLabel(domainAxisLabel);
            rootP.addPlot(xyRangePlot);
        }
    }

    /**
     * Create an AutoPlotPlot given an originating XY plot.
     *
     * @param autoDS
     *            the AutoPlotDataSet corresponding to the AutoPlotPlot being created
     * @param seconDS
     *            the AutoPlotDataSet for the secondary data set
     * @param theoPlot
     *            the originating XY Plot
     * @param wrapper
     *            the wrapper
     * @param chartIndex
     *            the chart index
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @param type
     *            The chart type
     * @return the AutoPlotPlot
     */
    private static AutoPlotPlot createXYTrellisFromPlot(final TrellisDataset autoDS, final TrellisDataset seconDS,
            final Plot theoPlot, final ReportWrapperBean wrapper, final int chartIndex, final LanguageInfo langInfo,
            final ChartType type) {
        AutoPlotPlot autoP = null;
        final XYPlot xyPlot = (XYPlot) theoPlot;
        final PlotOrientation orientation = PlotOrientation.VERTICAL;

        final String domainLabel = ChartFormatter.getFieldTitleWithDrillDown(wrapper
                .getChartFieldByLocationOrder(chartIndex, "TRELLISCOLUMN", 1).getFieldId(), wrapper, langInfo);

        // Create a plot for this row and column
        final CustomXYPlot xyRangePlot = new CustomXYPlot();
        xyRangePlot.setOrientation(orientation);

        // The new plot takes the source plot's dataset, axes and renderer objects themselves, not
        // copies.
        xyRangePlot.setDataset(xyPlot.getDataset());
        xyRangePlot.setDomainAxis(xyPlot.getDomainAxis());
        xyRangePlot.setRangeAxis(xyPlot.getRangeAxis());
        xyRangePlot.setRenderer(xyPlot.getRenderer());

        // Get the row chart field
        final ChartFieldBean rowCFB = wrapper.getChartField(chartIndex, "TRELLISROW");
        xyRangePlot.setRangeCfb(rowCFB);

        xyRangePlot.getDomainAxis().setLabel(domainLabel);
        if (rowCFB != null) {
            xyRangePlot.getRangeAxis().setLabel(
                    ChartFormatter.getFieldTitleWithDrillDown(rowCFB.getFieldId(), wrapper, langInfo));
        }

        // Only LINE, BUBBLE and SCATTER create a root plot.
        if (type == ChartType.LINE) {
            autoP = new XYAutoPlotPlot(autoDS, orientation);

            if (seconDS != null) {
                ChartUtil.applySecondaryDataSet(xyRangePlot, wrapper, (TimeSeriesCollection) seconDS.getDataSet("", ""));
            }
        } else if (type == ChartType.BUBBLE || type == ChartType.SCATTER) {
            autoP = new XYBubbleAutoPlotPlot(orientation);

            if (seconDS != null) {
                ChartUtil.applySecondaryDataSet(xyRangePlot, wrapper, (SinglePointXYZDataSet) seconDS.getDataSet("", ""));
            }
        }
        autoP.addPlot(xyRangePlot);

        return autoP;
    }

    /**
     * Create an AutoPlotPlot given an originating category plot.
     *
     * @param autoDS
     *            the AutoPlotDataSet corresponding to the AutoPlotPlot being created
     * @param seconDS
     *            the AutoPlotDataSet for the secondary data set
     * @param chartIndex
     *            the chart index
     * @param wrapper
     *            the wrapper
     * @param theoPlot
     *            the originating category Plot
     * @param langInfo
     *            language for X-, Y-, Axis-Labels
     * @return the AutoPlotPlot
     */
    private static AutoPlotPlot createCategoryTrellisFromPlot(final TrellisDataset autoDS, final TrellisDataset seconDS,
            final int chartIndex, final ReportWrapperBean wrapper, final Plot theoPlot, final LanguageInfo langInfo) {
        AutoPlotPlot autoP;

        final ChartFieldBean rangeCB = null;
        ChartFieldBean colCFB = null;
        ChartFieldBean rowCFB = null;
        PlotOrientation orientation = null;
        String colLabel = null;

        // Reverse the orientation if necessary
        if (autoDS.getType() == ChartType.HORIZONTALBAR) {
            orientation = PlotOrientation.HORIZONTAL;
            colCFB = wrapper.getChartField(chartIndex, "TRELLISCOLUMN");
            rowCFB = wrapper.getChartField(chartIndex, "TRELLISROW");
        } else {
            orientation = PlotOrientation.VERTICAL;
            colCFB = wrapper.getChartField(chartIndex, "TRELLISROW");
            rowCFB = wrapper.getChartField(chartIndex, "TRELLISCOLUMN");
        }

        // Typecast the plot
        final CategoryPlot colPlot = (CategoryPlot) theoPlot;

        // Create the category plot
        final CustomCategoryPlot catPlotSingleRange = new CustomCategoryPlot(colPlot.getDataset(), colPlot.getDomainAxis(),
                colPlot.getRangeAxis(), colPlot.getRenderer());

        catPlotSingleRange.setOrientation(orientation);

        if (colCFB != null) {
            catPlotSingleRange.getRangeAxis().setLabel(
                    ChartFormatter.getFieldTitleWithDrillDown(colCFB.getFieldId(), wrapper, langInfo));
            // Set the chart field corresponding to this level
            catPlotSingleRange.setRangeCfb(colCFB);
        }

        // Check if a second variable is on this chart
        if (rowCFB != null) {
            colLabel = ChartFormatter.getFieldTitleWithDrillDown(rowCFB.getFieldId(), wrapper, langInfo);
        }

        // Without a row field, the category axis label is set to null.
        catPlotSingleRange.getDomainAxis().setLabel(colLabel);

        if (seconDS != null) {
            ChartUtil.applySecondaryDataSet(catPlotSingleRange, wrapper, (CategoryDataSet) seconDS.getDataSet("", ""));
        }

        // Begin building
        autoP = new CategoryAutoPlotPlot(autoDS, orientation);
        autoP.addPlot(catPlotSingleRange);

        return autoP;
    }
}
