/*
 * Styles a spider web (radar) chart from the report's format settings once the chart and its
 * dataset exist. applyFormats casts the chart's plot to SpiderWebPlot and runs the shared plot,
 * title, legend and label steps. It then colours each series from an organisation colour scheme, a
 * mono scheme or per-series format codes, and then sets the grid, ticks, bands, alert label
 * colours and reference lines. The section index given at construction chooses which result set
 * section applyAlertLabelColours scans. formatToolTip separately builds an HTML tooltip pattern
 * for the same plot.
 */
package com.brinorix.mi.charting.format;

import com.brinorix.mi.charting.SpiderWebPlot;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.util.FontCache;
import com.brinorix.report.ReportContext;
import com.brinorix.report.result.AlertMatcher;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ReportResultSetSection;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilColour;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;

/**
 * 
 * ChartFormatter for spider web (radar) charts
 * 
 */
public class SpiderwebFormatter extends ChartFormatter
{
   /**
    * Index into the result set's sections; applyAlertLabelColours reads only that section's rows
    * when matching alerts.
    */
   private int sectionIndex;

   public SpiderwebFormatter(JFreeChart chart, ReportContext context, int chartId, int sectionIndex)
   {
      super(chart, context, chartId);

      this.sectionIndex = sectionIndex;
   }

   @Override
   protected void applyFormats()
   {
      try
      {
         // The cast requires the chart to have been built with a SpiderWebPlot; any other plot
         // type throws ClassCastException, which the outer catch prints, and no later format is
         // applied.
         SpiderWebPlot plot = (SpiderWebPlot) chart.getPlot();

         generatePlot(plot);
         generateTitle(chart);
         generateLegend(chart);
         // applyLabelStyles ends by calling setupAxisRanges, so the axis range settings are
         // applied at this point too.
         applyLabelStyles(plot);

         setChartBackgroundImage(chart);

         plot.setAxisLinePaint(Color.DARK_GRAY);

         // set series colours
         // see if there is a custom colour scheme
         String customColorArray = OrgCache.getInstance().getOrgParm(this.getIpClientOrg(), "CUSTOMSCHEME");

         // A non-empty CUSTOMSCHEME parameter for the client organisation is decoded into a list
         // of colours that fills and outlines the series before any report-level colour settings
         // are read.
         if (customColorArray != null && !customColorArray.equals(""))
         {
            ArrayList colourList = UtilString.decodeColorString(customColorArray);

            if (colourList != null && colourList.size() != 0)
            {
               int rowCount = plot.getDataset().getRowCount();
               Iterator it = colourList.iterator();
               // Colours are reused in a cycle because the iterator restarts whenever it runs out:
               // with three colours and five series, series 0 to 4 get colours 0, 1, 2, 0, 1.
               for (int index = 0; index < rowCount; index++)
               {
                  Paint nextColour = (Paint) it.next();

                  plot.setSeriesPaint(index, nextColour);
                  plot.setSeriesOutlinePaint(index, nextColour);

                  if (!it.hasNext())
                  {
                     it = colourList.iterator();
                  }
               }

            }
         }

         // These settings run after the custom scheme, so a MONO scheme or a SOLID series colour
         // replaces the scheme's fill for that series, while the outline paint from the scheme
         // stays.
         int rowCount = plot.getDataset().getRowCount();
         // The Y chart fields are read by series index below, so this list must hold an entry for
         // each dataset row, in the same order as the rows.
         List chartFields = rwb.getChartFields(chartId, "Y");

         ReportFormatBean colourScheme = getFormat("CHARTCOLOURSCHEME");

         if (colourScheme != null && "MONO".equals(colourScheme.getFormatCode()))
         {
            ReportFormatBean monoBaseBean = getFormat("MONOBASE");
            Color baseColour = getMonoBase();

            // Mono shading spreads the series from the base colour towards white. With 4 series
            // the slice is 25, so series 0 to 3 get fractions 0, 0.25, 0.5 and 0.75. Integer
            // division makes 3 series use a slice of 33, giving 0, 0.33 and 0.66.
            int slice = 100 / rowCount;

            for (int index = 0; index < rowCount; index++)
            {
               plot.setSeriesPaint(index, UtilColour.getIntermediateColor(baseColour, Color.WHITE, (1.0 * index * slice / 100)));
            }
         }
         else
         {
            for (int index = 0; index < rowCount; index++)
            {
               // A series colour is applied only when its SERIESSTYLE is SOLID and a non-empty
               // SERIESCOLOR code exists; otherwise the paint set earlier stays.
               ReportFormatBean seriesStyleBean = getFormat("SERIESSTYLE", ((ChartFieldBean) chartFields.get(index)).getChartFieldId());

               if (seriesStyleBean != null && "SOLID".equals(seriesStyleBean.getFormatCode()))
               {
                  ReportFormatBean seriesColourBean = getFormat("SERIESCOLOR", ((ChartFieldBean) chartFields.get(index)).getChartFieldId());

                  if (seriesColourBean != null && seriesColourBean.getFormatCode() != null && !seriesColourBean.getFormatCode().equals(""))
                  {
                     plot.setSeriesPaint(index, UtilString.getColour(seriesColourBean.getFormatCode()));
                  }
               }
               
               ReportFormatBean opacityBean = getFormat("RADARSERIESOPACITY", ((ChartFieldBean) chartFields.get(index)).getChartFieldId());

               if (opacityBean != null && opacityBean.getFormatCode() != null && !opacityBean.getFormatCode().equals(""))
               {
                  // Opacity is stored as a percentage, so a code of 40 is passed to the plot as
                  // 0.4.
                  plot.setSeriesOpacity(index, (Double.parseDouble(opacityBean.getFormatCode()) / 100));
               }

               Stroke stroke = getSeriesStroke(((ChartFieldBean) chartFields.get(index)).getChartFieldId(), 0);

               plot.setSeriesOutlineStroke(index, stroke);
            }
         }

         setChartBackgroundImage(chart);
         setPlotBackgroundImage(plot);

         // The first Y chart field, if there is one, supplies the number format for the tick
         // labels; with no Y field, generateDecimalFormatForField receives null.
         Integer Y_FIELD_ID = null;
         ChartFieldBean cf = rwb.getChartField(chartId, "Y");

         if (cf != null)
         {
            Y_FIELD_ID = cf.getFieldId();
         }

         plot.setTickDecimalFormat(this.generateDecimalFormatForField(Y_FIELD_ID));

         ReportFormatBean formatBean = null;

         // Grid, tick and band settings share one try. A bad code, such as a non-numeric band
         // opacity, stops the remaining settings in this block, and printChartErrorInfo reports
         // the format bean that was read last.
         try
         {
            formatBean = this.getFormat("RADARGRID");

            // Grid lines show only for an exact YES; a missing bean, an empty code or any other
            // code turns them off.
            if (formatBean != null && !UtilString.isNullOrEmpty(formatBean.getFormatCode()) && "YES".equals(formatBean.getFormatCode()))
            {
               plot.setShowGridLines(Boolean.TRUE);
            }
            else
            {
               plot.setShowGridLines(Boolean.FALSE);
            }

            formatBean = this.getFormat("RADARTICKS");

            if (formatBean != null && formatBean.getFormatCode() != null && !UtilString.isNullOrEmpty(formatBean.getFormatCode()) && formatBean.getFormatCode().equals("YES"))
            {
               plot.setShowTicks(Boolean.TRUE);
            }
            else
            {
               plot.setShowTicks(Boolean.FALSE);
            }

            formatBean = this.getFormat("BANDCOLOUR");

            // A non-blank BANDCOLOUR turns bands on. BANDOPACITY is a percentage, defaulting to
            // 100, that becomes the alpha channel: 50 gives 127.5, which the int cast truncates to
            // 127.
            if (formatBean != null && formatBean.getFormatCode() != null && formatBean.getFormatCode().trim().length() > 0)
            {
               plot.setShowBands(Boolean.TRUE);

               String hex = formatBean.getFormatCode();
               String opacity = "100";

               formatBean = this.getFormat("BANDOPACITY");

               if (formatBean != null)
               {
                  opacity = formatBean.getFormatCode();
               }

               Color color = UtilString.getColour(hex);
               double alpha = ((Double.parseDouble(opacity) / 100) * 255);

               Color transparentBandColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) alpha);

               plot.setBandColour(transparentBandColor);
            }

         }
         catch (Exception e)
         {
            e.printStackTrace();

            this.printChartErrorInfo(formatBean);
         }

         // Alert colours and reference lines run outside the inner try, so they still apply when a
         // grid, tick or band setting has failed.
         applyAlertLabelColours(plot);
         setupReflines(plot);

      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Colours axis labels according to the alerts defined on the grouping field named by
    * RADARGROUPINGFIELD. For each alert with at least one logic filter, every row of the chosen
    * section is tested against that alert's first filter, using the row's grouping value. A match
    * stores the alert colour in the plot's label colour map, keyed by the row's formatted X value.
    * Because alerts form the outer loop, a later matching alert overwrites an earlier one for the
    * same label.
    */
   private void applyAlertLabelColours(SpiderWebPlot plot)
   {

      ReportFormatBean fieldFormat = this.getFormat("RADARGROUPINGFIELD");

      Integer groupingFieldID = null;
      ReportResultSet rrs = rwb.getResultSet();
      // The section index must be within the section list; get throws otherwise, and that
      // exception reaches the outer catch in applyFormats.
      ReportResultSetSection section = rrs.getSections().get(sectionIndex);

      int axisColumn;
      int groupAxisColumn;

      // The axis column is the result set column of the first X chart field in location order;
      // label colours are keyed by the formatted value in this column.
      int index = rrs.getColumnForField(rwb.getChartFieldByLocationOrder(chartId, "X", 1).getFieldId());

      axisColumn = index;

      if (fieldFormat != null && fieldFormat.getFormatCode() != null)
      {
         groupingFieldID = UtilInteger.TryParse(fieldFormat.getFormatCode());
      }

      // When RADARGROUPINGFIELD is absent or its code is null, groupingFieldID stays null and no
      // label colours are set.
      if (groupingFieldID != null)
      {
         // The parsed format code is used as the key into rwb.getFields() to find the grouping
         // field.
         ReportFieldBean groupAxisBean = rwb.getFields().get(groupingFieldID);

         groupAxisColumn = rrs.getColumnForField(groupAxisBean.getFieldId());

         List rab = groupAxisBean.getAlerts();

         if (rab != null && rab.size() > 0) // if there are alerts on the group by field
         {
            Iterator it = groupAxisBean.getAlerts().iterator();

            for (; it.hasNext();)
            {
               ReportAlertBean alert = (ReportAlertBean) it.next();

               for (int idx = 0; idx < section.getData().length; idx++)
               {
                  if (alert.getLogicFilters() != null && alert.getLogicFilters().size() >= 1)
                  {
                     Object groupingFieldValue = section.getData()[idx][groupAxisColumn].getRawValue();

                     Object axisValue = section.getData()[idx][axisColumn].getRawValue();

                     ReportFilterBean filter = alert.getLogicFilters().get(0);

                     // The filter is matched against the grouping column's raw value, while the
                     // key that is stored is the formatted X value of the same row.
                     if (AlertMatcher.filterLogicMatchesValue(context, filter, section.getData()[idx], groupingFieldValue) == true) // if row matches the alert grouping value
                     {
                        String searchKey = axisValue == null ? "null" : axisValue.toString();
                        String chartFieldKey = section.getData()[idx][axisColumn].getFormattedValue();
                        plot.getLabelColors().put(chartFieldKey, UtilString.getColour(alert.getColourCode()));
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Sets label visibility, font and colour from the LABELTITLE formats, then applies the axis
    * ranges. Labels are hidden when either LABELTITLESTYLE or LABELDISPLAY is NO. CUSTOM uses the
    * report's font settings. DEFAULT takes size, family and colour from organisation parameters,
    * falling back to 11pt, SansSerif and #000000. Any other style leaves the plot's font
    * unchanged. Report italic and bold flags apply under both CUSTOM and DEFAULT.
    */
   private void applyLabelStyles(SpiderWebPlot plot)
   {
      ReportFormatBean itemBean = null;

      /* apply label style */

      itemBean = this.getFormat("LABELTITLESTYLE");

      String titleStyle = null;
      String labelDisplay = null;

      if (itemBean != null)
      {
         titleStyle = itemBean.getFormatCode();
      }

      itemBean = this.getFormat("LABELDISPLAY");

      if (itemBean != null)
      {
         labelDisplay = itemBean.getFormatCode();
      }

      if ("NO".equals(titleStyle) || "NO".equals(labelDisplay))
      {
         plot.setShowLabels(false);
      }

      itemBean = this.getFormat("LABELTITLEFONTSTYLE");

      int fontStyle = Font.PLAIN;
      int fontSize = 25;
      String fontFamily = "";
      String fontColour = "#000000";

      if (itemBean != null && "ITALIC".equals(itemBean.getFormatCode()))
      {
         // Font.PLAIN is 0 and ITALIC and BOLD are separate bits, so adding them works like OR:
         // with both set, the style is BOLD plus ITALIC.
         fontStyle = fontStyle + Font.ITALIC;
      }

      itemBean = this.getFormat("LABELTITLEFONTWEIGHT");

      if (itemBean != null && "BOLD".equals(itemBean.getFormatCode()))
      {
         fontStyle = fontStyle + Font.BOLD;
      }

      itemBean = this.getFormat("LABELTITLEFONTSIZE");

      if (itemBean != null)
      {
         // Sizes are stored with a pt suffix, so 14pt parses to 14. A code without pt makes
         // indexOf return -1 and substring throw, and that exception reaches the outer catch in
         // applyFormats.
         fontSize = Integer.parseInt(itemBean.getFormatCode().substring(0, itemBean.getFormatCode().indexOf("pt")));
      }

      itemBean = this.getFormat("LABELTITLEFONTFAMILY");

      if (itemBean != null)
      {
         fontFamily = itemBean.getFormatCode();
      }

      itemBean = this.getFormat("LABELTITLEFONTCOLOUR");

      if (itemBean != null)
      {
         fontColour = itemBean.getFormatCode();
      }

      if ("CUSTOM".equals(titleStyle))
      {
         plot.setLabelFont(FontCache.getFont(fontFamily, fontStyle, fontSize));

         if (!fontColour.equals(""))
         {
            plot.setLabelPaint(UtilString.getColour(fontColour));
         }
      }
      else if ("DEFAULT".equals(titleStyle))
      {
         // A failure while reading or parsing the organisation parameters is printed, and the
         // remaining DEFAULT steps are skipped.
         try
         {
            OrgCache sessionCache = OrgCache.getInstance();

            String fontSizeString = sessionCache.getOrgParm(this.getIpClientOrg(), "LABELFONTSIZE");
            if (fontSizeString != null)
            {
               fontSize = Integer.parseInt(fontSizeString.substring(0, fontSizeString.indexOf("pt")));
            }
            else
            {
               fontSize = 11;
            }

            fontFamily = sessionCache.getOrgParm(this.getIpClientOrg(), "LABELFONTFAMILY");
            if (fontFamily == null)
            {
               fontFamily = "SansSerif";
            }

            fontColour = sessionCache.getOrgParm(this.getIpClientOrg(), "LABELFONTCOLOUR");
            if (fontColour == null)
            {
               fontColour = "#000000";
            }

            plot.setLabelFont(FontCache.getFont(fontFamily, fontStyle, fontSize));

            if (!fontColour.equals(""))
            {
               plot.setLabelPaint(UtilString.getColour(fontColour));
            }

         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }

      this.setupAxisRanges(plot);
   }

   /**
    * Reads the optional AXISUPPERRANGE and AXISLOWERRANGE bounds, then lets YAXISCONTROL decide
    * how they are used. AUTO sets nothing. RANGE sets the plot's start-at-low and end-at-high
    * flags and ignores the supplied bounds. Any other value, or no setting, applies whichever
    * bounds were given. YAXISSCALE sets the plot unit, with 0 passed to TryParse as the fallback.
    */
   protected void setupAxisRanges(SpiderWebPlot plot)
   {
      ReportFormatBean formatBean = this.getFormat("AXISUPPERRANGE");

      double upperRange = 0;
      double lowerRange = 0;
      boolean setUpper = false;
      boolean setLower = false;

      if (formatBean != null && formatBean.getFormatCode() != null && formatBean.getFormatCode().trim().length() > 0)
      {
         upperRange = Double.parseDouble(formatBean.getFormatCode());
         setUpper = true;
      }

      formatBean = this.getFormat("AXISLOWERRANGE");

      if (formatBean != null)
      {
         // The lower bound can come from the code text or, when the code is blank, from the
         // numeric format value, so a bound stored only as a number is still applied.
         if (formatBean.getFormatCode() != null && formatBean.getFormatCode().trim().length() > 0)
         {
            lowerRange = Double.parseDouble(formatBean.getFormatCode());
            setLower = true;
         }
         else if (formatBean.getFormatValue() != null)
         {
            lowerRange = formatBean.getFormatValue().doubleValue();
            setLower = true;
         }
      }

      // now check the axis control settings
      ReportFormatBean axisControlBean = this.getFormat("YAXISCONTROL");

      if (axisControlBean != null && "AUTO".equals(axisControlBean.getFormatCode()))
      {
         // set nothing as we will auto range
      }
      else if (axisControlBean != null && "RANGE".equals(axisControlBean.getFormatCode()))
      {
         plot.setStartAtLowVal(true);
         plot.setEndAtHighVal(true);
      }
      else
      {
         // use supplied values for upper and lower
         if (setUpper)
         {
            plot.setMaxValue(upperRange);
         }
         if (setLower)
         {
            plot.setMinValue(lowerRange);
         }
      }

      // check units setting
      ReportFormatBean unitsBean = this.getFormat("YAXISSCALE");

      if (unitsBean != null && unitsBean.getFormatCode() != null)
      {
         plot.setUnit(UtilInteger.TryParse(unitsBean.getFormatCode(), Integer.valueOf(0)).intValue());
      }
   }

   /**
    * 
    * This method adds the reference lines to the plot
    * 
    */
   protected void setupReflines(SpiderWebPlot plot)
   {
      ReportFormatBean yPosition = getFormat("YREFLINEPOSITION");
      if (yPosition != null && yPosition.getFormatCode() != null && !yPosition.getFormatCode().equals(""))
      {
         try
         {
            double nY = Double.parseDouble(yPosition.getFormatCode());
            Color nColor = Color.black;
            String nLabel = null;
            int nStroke = 2; // default to 2
            ReportFormatBean color = getFormat("YREFLINECOLOUR");
            // A colour code that fails to convert is printed, and the line stays black.
            if (color != null && color.getFormatCode() != null && !color.getFormatCode().equals(""))
            {
               try
               {
                  nColor = UtilString.getColour(color.getFormatCode());
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
            ReportFormatBean label = getFormat("YREFLINETEXT");
            if (label != null && label.getFormatCode() != null)
            {
               nLabel = label.getFormatCode();
            }
            plot.addRefLine(nY, nColor, nLabel);

         }
         catch (NumberFormatException npe)
         {
            // if we had a failure don't draw the line
            npe.printStackTrace();
         }
      }

      int refLineCounter = 1;

      // numbered reference lines
      yPosition = getFormat("YREFLINEPOSITION" + refLineCounter);

      // An empty position string still enters this loop; Double.parseDouble throws, that line is
      // skipped, and the loop goes on to the next number.
      while (yPosition != null && yPosition.getFormatCode() != null)
      {

         try
         {
            double nY = Double.parseDouble(yPosition.getFormatCode());
            Color nColor = Color.black;
            String nLabel = null;
            int nStroke = 2; // default to 2
            ReportFormatBean color = getFormat("YREFLINECOLOUR" + refLineCounter);
            if (color != null && color.getFormatCode() != null && !"".equals(color.getFormatCode()))
            {
               try
               {
                  nColor = UtilString.getColour(color.getFormatCode());
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }

            }
            ReportFormatBean label = getFormat("YREFLINETEXT" + refLineCounter);
            if (label != null && label.getFormatCode() != null)
            {
               nLabel = label.getFormatCode();
            }
            plot.addRefLine(nY, nColor, nLabel);

         }
         catch (NumberFormatException npe)
         {
            // if we had a failure don't draw the line
            npe.printStackTrace();
         }

         // The counter advances even after a parse failure, so one bad position does not end the
         // loop.
         refLineCounter++;

         yPosition = getFormat("YREFLINEPOSITION" + refLineCounter);
      }

   }

   @Override
   protected void formatToolTip()
   {

      SpiderWebPlot plot = (SpiderWebPlot) chart.getPlot();

      // No try surrounds these lookups, so both the X and the Y chart field must exist for this
      // chart.
      ChartFieldBean cfx = rwb.getChartField(this.chartId, "X");

      ChartFieldBean cfy = rwb.getChartField(this.chartId, "Y");

      // set number format
      DecimalFormat decimalFormat = this.generateDecimalFormatForField(cfy.getFieldId());

      String formatString = "";

      String drillDownString = this.getDrillImageString(cfx.getFieldId());

      formatString += drillDownString;
      // As StandardCategoryToolTipGenerator defines them, {0} is the series key, {1} the category
      // and {2} the value formatted with the Y field's DecimalFormat. For example, series Sales,
      // category North and value 1200 with a #,##0 format give the drill image string, the bold X
      // field title, ": North", a line break, a bold "Sales" and ": 1,200".
      formatString += "<b>" + this.getFieldTitleWithDrillDown(cfx.getFieldId()) + "</b>: {1}";

      formatString += "<br /><b>{0}</b>: {2}";

      StandardCategoryToolTipGenerator generator = new StandardCategoryToolTipGenerator(formatString, decimalFormat);

      plot.setToolTipGenerator(generator);
   }
}
