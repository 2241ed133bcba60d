/*
 * Formats an event chart built as a CombinedDomainXYPlot with two subplots sharing one date domain
 * axis. The first subplot holds a time series on a numeric range axis, and the second holds an
 * XYTaskDataset of events. applyFormats runs the shared helpers on both subplots first. It then
 * sets the domain margins, the subplots' relative heights, the event bar width and the series
 * colours, and finally the date format of the shared axis. Series colours are cycled from the
 * organisation's custom colour scheme, then overridden per event series whose style is SOLID.
 * formatToolTip attaches a plain value tooltip to the first subplot and an
 * EventChartToolTipGenerator to the second. The event tooltip generator also gets the first
 * subplot's time series collection.
 */
package com.brinorix.mi.charting.format;

import com.brinorix.mi.charting.EventChartToolTipGenerator;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.report.ReportContext;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.awt.Color;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.gantt.XYTaskDataset;
import org.jfree.data.time.TimeSeriesCollection;

public class EventFormatter extends AbstractXYFormatter {

    
    
    public EventFormatter(JFreeChart fjfc, ReportContext frwb, int fchartId) {
        super(fjfc, frwb, fchartId);
    }

    @Override
    protected void applyFormats() {
        
        ReportFormatBean rfb = null;
        // Any exception in this block stops the remaining formatting; it is printed and then
        // reported along with the last format read.
        try { 
                        
            CombinedDomainXYPlot cdxyp = (CombinedDomainXYPlot) chart.getPlot();
            // The subplot order matters: index 0 is cast to a numeric time series plot, and index
            // 1 to a task dataset plot, further down.
            XYPlot xyp0 = (XYPlot) cdxyp.getSubplots().get(0);
            XYPlot xyp1 = (XYPlot) cdxyp.getSubplots().get(1);

            // ...and set the graph elements using generic functions
            generateTitle(this.chart);
            generateLegend(this.chart);
            generatePlot(xyp0);
            generatePlot(xyp1);
            generateAxisTitleFontsXY(xyp0);
            generateAxisTitleFontsXY(xyp1);
            generateAxisLabelFontsXY(xyp0);
            generateAxisLabelFontsXY(xyp1);
            setXYAxisFormats(xyp0);
            setXYAxisFormats(xyp1);
            hideShowAxes(xyp0);
            hideShowAxes(xyp1);

            
            // Y-axis formats apply only to the time series subplot.
            setYFormats(xyp0);
            setChartBackgroundImage(chart);
            this.setPlotBackgroundImage(xyp0);
            this.setPlotBackgroundImage(xyp1);

            
            
            // The same fraction is used on both ends of each subplot's domain axis; for example,
            // "0.05" adds 5% on each side. Non-numeric text throws and is caught by the outer
            // handler.
            rfb = getFormat("XAXISMARGIN");
            if (rfb != null  && rfb.getFormatCode()!=null){
                xyp0.getDomainAxis().setLowerMargin(Double.parseDouble(rfb.getFormatCode()));
                xyp0.getDomainAxis().setUpperMargin(Double.parseDouble(rfb.getFormatCode()));
                xyp1.getDomainAxis().setLowerMargin(Double.parseDouble(rfb.getFormatCode()));
                xyp1.getDomainAxis().setUpperMargin(Double.parseDouble(rfb.getFormatCode()));
            }
                      
            
            // The weights total 10 and set the relative heights; the default of 3 gives the series
            // subplot 7 and the event subplot 3, so events take 30% of the height.
            int weightFactor = 3;
            rfb = getFormat("EVENTAREAWIDTH");
            if (rfb != null && rfb.getFormatValue()!=null){
                weightFactor = rfb.getFormatValue();
            }
            
            xyp0.setWeight(10-weightFactor);
            xyp1.setWeight(weightFactor);
            
            // EVENTWIDTH is stored in tenths; for example, 8 becomes a series width of 0.8, and
            // the default is 0.5.
            double seriesWidth = 0.5;
            rfb = getFormat("EVENTWIDTH");
            if (rfb != null && rfb.getFormatValue()!=null){
                seriesWidth = ((double)rfb.getFormatValue())/10;
            }
            
            ((XYTaskDataset)xyp1.getDataset()).setSeriesWidth(seriesWidth);
            
            // This block has its own catch, so a bad colour scheme leaves the default colours but
            // the remaining formatting still runs.
            try { 
                String strCSColours = OrgCache.getInstance().getOrgParm(this.getIpClientOrg(), "CUSTOMSCHEME");
                if (!UtilString.isNullOrEmpty(strCSColours)){
                    List<Color> colorList = UtilString.decodeColorString(strCSColours);
                    
                    if (colorList!=null && !colorList.isEmpty()){
                    
                        // One iterator is shared by both subplots, so colours carry on across
                        // them. With 3 colours and 2 series in the first subplot, the event series
                        // start at colour 3 and then wrap to colour 1.
                        Iterator<Color> itLol = colorList.iterator();
                        
                        int ii=xyp0.getDataset().getSeriesCount();
                        for (int i=0;i<ii;i++ ){
                            
                            Color c = itLol.next();
                            
                            xyp0.getRenderer().setSeriesPaint(i, c);
                            
                            // Restarting the iterator when it runs out makes the list cycle for
                            // any number of series.
                            if (!itLol.hasNext()) itLol = colorList.iterator();
                        }
                        
                        ii=xyp1.getDataset().getSeriesCount();
                        for (int i=0;i<ii;i++ ){
                            
                            Color c = itLol.next();
                            
                            xyp1.getRenderer().setSeriesPaint(i, c);
                            
                            if (!itLol.hasNext()) itLol = colorList.iterator();
                        }
                    
                        
                    }
                    
                }
                
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            
            ((NumberAxis) xyp0.getRangeAxis()).setAutoRangeIncludesZero(false);
            
            List<ChartFieldBean> seriesInformationList = rwb.getChartFields(chartId, "Y");
            
            int ii = xyp1.getDataset().getSeriesCount();
                
            for (int i=0;i<ii;i++ ){
                // Event series i takes its style and colour from the i-th Y chart field.
                ChartFieldBean cfb = seriesInformationList.get(i);
                
                String seriesStyle = "";
                String seriesColour = "";
       
                rfb = getFormat("SERIESSTYLE",cfb.getChartFieldId());
                if ((rfb != null) && (!rfb.getFormatCode().equals("")))
                    // Found it
                    seriesStyle = rfb.getFormatCode();

                rfb = getFormat("SERIESCOLOR",cfb.getChartFieldId());
                if ((rfb != null) && (!rfb.getFormatCode().equals("")))
                    // Found it
                    seriesColour = rfb.getFormatCode();

                // Only SOLID series replace the scheme colour, and a colour that parses to null
                // leaves the scheme colour in place.
                if(seriesStyle.equals("SOLID")){
                    
                    Color c=UtilString.getColour(seriesColour);
                    if (c!=null){
                        xyp1.getRenderer().setSeriesPaint(i, c);
                    }
                }        
            }
            

          

        DateFormat df = null;
        int dateFieldId = -1;
        
        // The date format comes from the X field's settings and is applied to the shared domain
        // axis, which both subplots use.
        ChartFieldBean cfb = rwb.getChartField(chartId, "X");
        if (cfb != null)
            dateFieldId = cfb.getFieldId();
        
        df = generateDateFormatForField(dateFieldId);
            
        DateAxis da = (DateAxis)cdxyp.getDomainAxis();
        
        da.setDateFormatOverride(df);
        }
        catch (Exception ex){
            ex.printStackTrace();
            printChartErrorInfo(rfb);
        }

    
        
    }

    @Override
    protected void formatToolTip() {
        CombinedDomainXYPlot cdxyp = (CombinedDomainXYPlot) chart.getPlot();
        XYPlot xyp0 = (XYPlot) cdxyp.getSubplots().get(0);
        XYPlot xyp1 = (XYPlot) cdxyp.getSubplots().get(1);
        
        
        // Text displayed in tooltip
        int eventValueFieldId = -1;
        int eventDateFieldId = -1;        

        // These localized labels are built into the event tooltip template.
        String stk_Start = UtilString.getResourceString("mi.text.start");                                    
        String stk_End = UtilString.getResourceString("mi.text.end");                                    
        String stk_Change = UtilString.getResourceString("mi.text.change");                                    
        
        ChartFieldBean cfb = rwb.getChartField(chartId, "EVENTVALUE");
        if (cfb != null)
            eventValueFieldId = cfb.getFieldId();            
        
        cfb = rwb.getChartField(chartId, "X");
        if (cfb != null)
            eventDateFieldId = cfb.getFieldId();            
        
        

        DecimalFormat df = generateDecimalFormatForField(eventValueFieldId);
        DateFormat dcf=generateDateFormatForField(eventDateFieldId);
        
        // In this pattern, {0} is the series key and {2} is the y value formatted with df, while
        // the x value {1} is not shown.
        xyp0.getRenderer().setBaseToolTipGenerator(new StandardXYToolTipGenerator("<b>{0}:</b> {2}", dcf, df));
        
        // The generator receives the date format, the first subplot's time series collection and
        // the number format, and the {6} value is shown followed by a percent sign.
        xyp1.getRenderer().setBaseToolTipGenerator(new EventChartToolTipGenerator("<b>{0}</b>: {1} - {2}" + 
        		"<br /><b>{3} "+stk_Start+":</b> {4}" +
                "<br /><b>{3} "+stk_End+":</b> {5}" +
                "<br /><b>{3} "+stk_Change+"</b>: {6}%" 
                , dcf, (TimeSeriesCollection) xyp0.getDataset(), df));

    }

}
