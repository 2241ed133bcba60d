/*
 * Applies stored report formats to a meter chart drawn as a JFreeChart dial. The dial is built as
 * a top semicircle: a circular frame with grey and blue gradients, a scale from left to right over
 * the top, and one needle pointer. The scale's range starts from the default meter range. When
 * meter intervals exist, their combined bounds replace that range. Title, legend and plot styling
 * come from shared helpers, which run first. Tooltip formatting is separate and expects the plot
 * to be a CustomDialPlot.
 */
package com.brinorix.mi.charting.format;

import com.brinorix.mi.charting.CircularDialFrame;
import com.brinorix.mi.charting.CircularDialPointer;
import com.brinorix.mi.charting.CircularDialScale;
import com.brinorix.mi.charting.CustomDialPlot;
import com.brinorix.mi.charting.DiagonalGradientPaintTransformer;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.util.FontCache;
import com.brinorix.mi.util.MeterDataSet;
import com.brinorix.report.ReportContext;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.data.Range;

public class DialFormatter extends AbstractMeterFormatter {

    public DialFormatter(JFreeChart fjfc, ReportContext frwb, MeterDataSet stds,
            int fchartId, int fImageFileId) {
        super(fjfc, frwb, stds, fchartId, fImageFileId);

    }

    @Override
    protected void applyFormats() {

        // Holds the last format bean read, so the catch block can report which setting was being
        // handled when something failed.
        ReportFormatBean rfb = null;
        try {

            // The measure field id is used near the end to choose the tick label number format.
            ChartFieldBean cfb = rwb.getChartField(chartId, "MEASURE");
            int measureId = cfb.getFieldId();

            // Any failure from here on, including this cast, is caught below, and the settings
            // applied up to that point are kept.
            DialPlot dp = (DialPlot) chart.getPlot();

            generateTitle(this.chart);
            generateLegend(this.chart);
            generatePlot(dp);

            // The needle stays red unless NEEDLECOLOUR has a non-empty code.
            Color needleColor = Color.RED;
            rfb = getFormat("NEEDLECOLOUR");
            if (rfb != null && !rfb.getFormatCode().equals(""))
                needleColor = UtilString.getColour(rfb.getFormatCode());

            ArrayList<MeterInterval> intervals = loadIntervals();

            Range r = getDefaultRange();

            setChartBackgroundImage(chart);
            this.setPlotBackgroundImage(dp);

            // Shows the full width and only the top 80% of the dial area, which trims the empty
            // space below the semicircular scale.
            dp.setView(0.0, 0.0, 1.0, 0.8);

            CircularDialFrame cdf = new CircularDialFrame();

            // With an inner radius of zero, the frame's window is filled right to the centre.
            cdf.setInnerRadius(0.0);
            cdf.setOuterRadius(0.8);

            cdf.setStroke(new BasicStroke(3f));
            dp.setDialFrame(cdf);
            
            

            cdf.setOuterRadiusMargin(0.04);
            
           
            
            // Both grey gradients run light to dark, and the diagonal transformers then turn them
            // to run corner to corner.
            cdf.setOuterWindowPaint(UtilString.getGradient(
                    "GRADIENT",
                    "#CCCCCC", "#666666",
                    "LEFTTORIGHT",
                    500, 500));
            cdf.setOuterSgpt(new DiagonalGradientPaintTransformer(
                    DiagonalGradientPaintTransformer.DiagonalGradientPaintTransformType.TOPLEFTTOBOTTOMRIGHT));

            cdf.setBevelPaint(UtilString.getGradient(
                    "GRADIENT",
                    "#CCCCCC", "#666666",
                    "LEFTTORIGHT",
                    500, 500));
            // Only the inner bevel is drawn, and it is drawn with the 20-unit border width set
            // next.
            cdf.setHasOuterBevel(false);
            cdf.setHasInnerBevel(true);
            cdf.setBorderWidth(20);

            cdf.setBevelSgpt(new DiagonalGradientPaintTransformer(
                    DiagonalGradientPaintTransformer.DiagonalGradientPaintTransformType.BOTTOMRIGHTTOTOPLEFT));

            GradientPaint gp = (GradientPaint) UtilString.getGradient(
                    "GRADIENT",
                    "#FFFFFF", "#9999FF",
                    "LEFTTORIGHT",
                    500, 500, 100, 100);
            
                cdf.setWindowPaint(gp);


            cdf.setWindowSgpt(new DiagonalGradientPaintTransformer(
                    DiagonalGradientPaintTransformer.DiagonalGradientPaintTransformType.BOTTOMRIGHTTOTOPLEFT));

            // A start angle of 180 with an extent of -180 sweeps clockwise from the left over the
            // top to the right, so the lower bound sits at the left.
            CircularDialScale dscCircularDialScale = new CircularDialScale(r
                    .getLowerBound(), r.getUpperBound(), 180.0, -180.0);

            dscCircularDialScale.setTickRadius(0.7);

            // Splits the range into four equal steps; for example, 0 to 100 gives an increment of
            // 25, with ticks at 0, 25, 50, 75 and 100.
            dscCircularDialScale.setMajorTickIncrement((r.getUpperBound() - r
                    .getLowerBound()) / 4);

            ArrayList<ReportFormatBean> formats = rwb.getReportFormats("METER",
                    null, "METERUNITS", null);
            if (formats != null && formats.size() > 0) {
                rfb = formats.get(0);
            }

            // The style starts as plain, and BOLD and ITALIC are OR-ed in separately, so both can
            // apply together.
            int style = Font.PLAIN;

            // Custom label fonts are used only when VALUESTYLE is CUSTOM; any other value gives
            // plain SansSerif at size 10.
            rfb = getFormat("VALUESTYLE");
            if (rfb != null && rfb.getFormatCode() != null
                    && rfb.getFormatCode().equals("CUSTOM")) {

                // The font is set only when both family and size exist, but the colour below is
                // applied whether or not the font was set.
                if (getFormat("VALUEFONTFAMILY") != null
                        && getFormat("VALUEFONTSIZE") != null) {
                    // For a size of "12pt", the text before "pt" gives 12. A size without "pt"
                    // makes the substring call throw, and the outer catch handles it.
                    String strFontSize = getFormat("VALUEFONTSIZE")
                            .getFormatCode();
                    // the font size is stored with a trailing "pt"
                    int i = Integer
                            .parseInt(strFontSize.substring(0, strFontSize
                                    .indexOf("pt")));
                    String strFontFamily = getFormat("VALUEFONTFAMILY")
                            .getFormatCode();

                    rfb = getFormat("VALUEFONTWEIGHT");
                    if (rfb != null && rfb.getFormatCode() != null
                            && rfb.getFormatCode().equals("BOLD"))
                        style |= Font.BOLD;

                    rfb = getFormat("VALUEFONTSTYLE");
                    if (rfb != null && rfb.getFormatCode() != null
                            && rfb.getFormatCode().equals("ITALIC"))
                        style |= Font.ITALIC;

                    dscCircularDialScale.setTickLabelFont(FontCache.getFont(strFontFamily, style, i));

                }

                rfb = getFormat("VALUEFONTCOLOUR");
                if (rfb != null && !rfb.getFormatCode().equals(""))
                    dscCircularDialScale.setTickLabelPaint(UtilString
                            .getColour(rfb.getFormatCode()));
            } else
                dscCircularDialScale.setTickLabelFont(new Font("SansSerif",
                        Font.PLAIN, 10));

            // Intervals are assigned before the bounds, which may still be replaced below.
            dscCircularDialScale.setIntervals(intervals);

            dscCircularDialScale.setLowerBound(r.getLowerBound());
            dscCircularDialScale.setUpperBound(r.getUpperBound());

            // The extreme starting values make sure the first interval always replaces both of
            // them.
            int lowerValue = Integer.MAX_VALUE;
            int upperValue = Integer.MIN_VALUE;

            if (intervals != null && intervals.size() > 0) { //if there are intervals than set max and min range of dial based on intervals
                for (MeterInterval mi : intervals) {
                    // For example, intervals 0.5–40 and 40–99.2 give bounds 0 and 100.
                    if (mi.getRange().getLowerBound() < lowerValue)
                        lowerValue = (int) Math.floor(mi.getRange().getLowerBound());
                    if (mi.getRange().getUpperBound() > upperValue)
                        upperValue = (int) Math.ceil(mi.getRange().getUpperBound());
                }
            
	            // The test uses integer division, so a span under 4 keeps the increment taken from
	            // the default range. A span of 10 passes the test, and the float division then
	            // gives an increment of 2.5.
	            if ((upperValue - lowerValue) / 4 > 0) { 
	                dscCircularDialScale
	                        .setMajorTickIncrement((upperValue - lowerValue) / 4f);
	            }

                dscCircularDialScale.setLowerBound(lowerValue);
                dscCircularDialScale.setUpperBound(upperValue);
            }     

            dp.addScale(0, dscCircularDialScale);

            CircularDialPointer dpCustomDialPointer = new CircularDialPointer();
            dpCustomDialPointer.setPaint(needleColor);
            dp.addLayer(dpCustomDialPointer);

            // A null format leaves the scale's own tick labels unchanged.
            DecimalFormat dcf = this.generateDecimalFormatForField(measureId);
            if (dcf != null) {
                dscCircularDialScale.setTickLabelFormatter(dcf);
            }

        } catch (Exception ex) {
            // The failing format is reported before the stack trace is printed.
            printChartErrorInfo(rfb);
            ex.printStackTrace();
        }

    }

    @Override
    protected void formatToolTip() {

        // This method has no catch, so a plot of another type or a missing MEASURE field throws to
        // the caller.
        CustomDialPlot dp = (CustomDialPlot) chart.getPlot();

        ChartFieldBean cfb = rwb.getChartField(chartId, "MEASURE");
        int measureId = cfb.getFieldId();

        dp.setTtFormat(generateDecimalFormatForField(measureId));
        dp.setDrillImageStr(getDrillImageString(measureId));

    }

}
