/*
 * Styles a thermometer chart from report format settings and meter intervals. applyFormats runs
 * the shared title, legend, plot and background steps. Then, inside one try, it sets the range
 * from the loaded intervals, the colours, transparency, fixed geometry, extra tick units, and the
 * value font and number format. A failure there prints the format bean read last and leaves the
 * later settings unapplied. formatToolTip separately gives the plot the measure field's number
 * format and drill image string.
 */
package com.brinorix.mi.charting.format;

import com.brinorix.mi.charting.CustomThermometerPlot;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.util.FontCache;
import com.brinorix.mi.util.MeterDataSet;
import com.brinorix.report.ReportContext;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Iterator;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.data.Range;

/**
 * 
 * 
 * ChartFormatter for thermometer charts
 */

public class ThermometerFormatter extends AbstractMeterFormatter
{

   public ThermometerFormatter(JFreeChart chart, ReportContext context, MeterDataSet meterDataSet, int chartId, int sectionIndex)
   {
      super(chart, context, meterDataSet, chartId, sectionIndex);
   }

   @Override
   protected void applyFormats()
   {
      CustomThermometerPlot plot = (CustomThermometerPlot) chart.getPlot();

      generateTitle(chart);

      generateLegend(chart);

      generatePlot(plot);

      setChartBackgroundImage(chart);
      setPlotBackgroundImage(plot);

      ReportFormatBean itemBean = null;

      try
      {
         // Get measure field id, used for number formating
         int measFieldId = rwb.getChartField(chartId, "MEASURE").getFieldId();

         // load the meter intervals
         ArrayList intervals = this.loadIntervals();
         plot.setMeterIntervals(intervals);

         // The default range is set first; when intervals exist, their combined span replaces it,
         // so intervals 0 to 50 and 40 to 120 give a range of 0 to 120.
         Range r = getDefaultRange();
         plot.setRange(r.getLowerBound(), r.getUpperBound());

         double maxFromMeter = Double.NEGATIVE_INFINITY;
         double minFromMeter = Double.POSITIVE_INFINITY;

         if (intervals != null && intervals.size() > 0)
         {
            for (Iterator iter = intervals.iterator(); iter.hasNext();)
            {
               MeterInterval interval = (MeterInterval) iter.next();

               if (interval.getRange().getLowerBound() < minFromMeter)
               {
                  minFromMeter = interval.getRange().getLowerBound();
               }

               if (interval.getRange().getUpperBound() > maxFromMeter)
               {
                  maxFromMeter = interval.getRange().getUpperBound();
               }
            }

            plot.setRange(minFromMeter, maxFromMeter);
         }
         else
         {
            // if there are no intervals set then set a default interval
            ArrayList defaultIntervals = new ArrayList();
            // With no intervals, the plot keeps the default range and receives a single unlabelled
            // light grey interval that covers it.
            defaultIntervals.add(
            		new MeterInterval("", r,
                  new Color(240, 240, 240),
                  new BasicStroke(1.0f),
                  new Color(240, 240, 240)));
            plot.setMeterIntervals(defaultIntervals);
         }

         Color c = Color.DARK_GRAY;
         itemBean = this.getFormat("INNERCOLOUR");
         if (itemBean != null && itemBean.getFormatCode() != null && !itemBean.getFormatCode().equals(""))
         {
            c = UtilString.getColour(itemBean.getFormatCode());
         }
         // INNERCOLOUR overrides the dark grey default only when its code is non-empty.
         plot.setInnerColor(c);

         plot.setUnits(0);

         int alpha = 255;
         itemBean = this.getFormat("METERTRANSPARENCY");

         // METERTRANSPARENCY is a percentage that maps to alpha: 100 keeps 255, and 40 gives 0.4 ×
         // 255 = 102. Any bean that is present must carry a non-null format value for this
         // comparison.
         if (itemBean != null && !itemBean.getFormatValue().equals(new Integer(100)))
         {
            alpha = (int) ((itemBean.getFormatValue().floatValue() / 100) * 255);
         }

         plot.setAlpha(alpha);
         plot.setThermometerPaint(Color.LIGHT_GRAY);
         plot.setThermometerStroke(new BasicStroke(2.0f));
         plot.setColumnRadius(30);
         plot.setGap(3);
         plot.setBulbRadius(55);

         // add tick units in the tens of billions
         if (plot.getRangeAxis().getStandardTickUnits() instanceof TickUnits)
         {
            // Tick units of 20, 50 and 100 billion are added to the axis's standard collection, so
            // automatic tick selection can pick these sizes for very large values.
            TickUnits units = (TickUnits) plot.getRangeAxis().getStandardTickUnits();
            units.add(new NumberTickUnit(20000000000d));
            units.add(new NumberTickUnit(50000000000d));
            units.add(new NumberTickUnit(100000000000d));
         }

         //thermometer value font attributes
         int fontStyle = 0;
         itemBean = this.getFormat("VALUESTYLE");
         // The value font is replaced only when VALUESTYLE is CUSTOM and both family and size are
         // set. Weight and style bits are combined with OR. The value colour applies under CUSTOM
         // even without a family or size.
         if (itemBean != null && itemBean.getFormatCode() != null && itemBean.getFormatCode().equals("CUSTOM"))
         {

            if (this.getFormat("VALUEFONTFAMILY") != null && this.getFormat("VALUEFONTSIZE") != null)
            {
               String valueFontSize = this.getFormat("VALUEFONTSIZE").getFormatCode();
               // Sizes carry a pt suffix, so 12pt parses to 12.
               int fontSize = Integer.parseInt(valueFontSize.substring(0, valueFontSize.indexOf("pt")));
               String fontFamily = this.getFormat("VALUEFONTFAMILY").getFormatCode();

               if ((itemBean = this.getFormat("VALUEFONTWEIGHT")) != null && itemBean.getFormatCode() != null && itemBean.getFormatCode().equals("BOLD"))
               {
                  fontStyle |= Font.BOLD;
               }
               if ((itemBean = this.getFormat("VALUEFONTSTYLE")) != null && itemBean.getFormatCode() != null && itemBean.getFormatCode().equals("ITALIC"))
               {
                  fontStyle |= Font.ITALIC;
               }

               plot.setValueFont(FontCache.getFont(fontFamily, fontStyle, fontSize));

            }

            if ((itemBean = this.getFormat("VALUEFONTCOLOUR")) != null && !itemBean.getFormatCode().equals(""))
            {
               plot.setValuePaint(UtilString.getColour(itemBean.getFormatCode()));
            }

         }
         // else use default styles

         // set value number format
         plot.setValueFormat(this.generateDecimalFormatForField(measFieldId));

      }

      catch (Exception e)
      {
         // printChartErrorInfo receives whichever bean was assigned last, which may come from a
         // step before the one that failed.
         this.printChartErrorInfo(itemBean);
         e.printStackTrace();
      }

   }

   @Override
   protected void formatToolTip()
   {
      CustomThermometerPlot plot = (CustomThermometerPlot) chart.getPlot();

      // Get measure field id, used for number formating
      int measFieldId = rwb.getChartField(chartId, "MEASURE").getFieldId();

      // set tt number format
      plot.setTtFormat(this.generateDecimalFormatForField(measFieldId));
      // set tt drill show format
      plot.setDrillImageStr(this.getDrillImageString(Integer.valueOf(measFieldId)));
   }

}
