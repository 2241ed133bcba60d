/*
 * Applies a report's formatting settings to a JFreeChart XY plot, and its item-label settings to a
 * category plot as well. The settings cover item-label and axis fonts, the range-axis number
 * format, axis visibility, axis line colour and thickness, reference-line markers, bar painting,
 * date annotations and gridlines. Each method reads named format codes through the inherited
 * getFormat and, where a style is not CUSTOM or a value is absent, falls back to organisation
 * parameters from OrgCache or to fixed defaults. It then changes the plot, its axes or its
 * renderer in place. None of the methods reads a value that another one sets. Failures in most
 * methods are logged and swallowed, and printChartErrorInfo receives whichever format bean was
 * read last.
 */
package com.brinorix.mi.charting.format;

import com.brinorix.mi.charting.DateAnnotation;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.FontCache;
import com.brinorix.report.ReportContext;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.GradientXYBarPainter;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

public abstract class AbstractXYFormatter extends ChartFormatter {
	private static final String revisionId = "$Id: AbstractXYFormatter.java,v 1.28 2014/11/13 23:29:53 devuser Exp $";

	private static final Logger logger = Logger.getLogger(AbstractXYFormatter.class.getName());
	
	/**
	 * Hands the chart, report context and report definition id to ChartFormatter; this class keeps
	 * no per-instance state of its own.
	 */
	public AbstractXYFormatter(JFreeChart chart, ReportContext context, int reportDefId)
	{
		super(chart, context, reportDefId);
	}	
	
	/**
	 * Sets the visibility, font and colour of item labels on the plot's primary renderer; only
	 * CategoryPlot and XYPlot are handled, and any other plot type is left untouched.
	 */
	protected void generateLabels(Plot plot) {
		ReportFormatBean rfb = null; 
		try { 
			rfb = getFormat("LABELTITLESTYLE");
			String labelStyle = null; 
			String labelDisplay = null; 
			if (rfb != null) {
				labelStyle = rfb.getFormatCode();
			}
			
			rfb = getFormat("LABELDISPLAY"); 
			if (rfb != null) {
				labelDisplay = rfb.getFormatCode();
			}
			
			// Either setting being "NO" hides the labels; the font code below still runs, so a
			// CUSTOM style with LABELDISPLAY "NO" styles labels that stay hidden.
			if ("NO".equals(labelStyle) || "NO".equals(labelDisplay)) {
				if (plot instanceof CategoryPlot) {
					((CategoryPlot)plot).getRenderer().setBaseItemLabelsVisible(false);
				} else if (plot instanceof XYPlot) {
					((XYPlot)plot).getRenderer().setBaseItemLabelsVisible(false);
				}
			}
		
			if (plot instanceof CategoryPlot || plot instanceof XYPlot) {
				int style = 0; // combination of Font.BOLD and Font.ITALIC
				// Used only when the style is CUSTOM and no LABELTITLEFONTSIZE format exists.
				int fontSize = 25; 
				String fontFamily = ""; 
				String fontColour = "#000000";
				
				rfb = getFormat("LABELTITLEFONTSTYLE");
				if (rfb != null && "ITALIC".equals(rfb.getFormatCode())) {
					style = Font.ITALIC;
				}
				
				rfb = getFormat("LABELTITLEFONTWEIGHT");
				if (rfb != null && "BOLD".equals(rfb.getFormatCode())) {
					// Font.PLAIN is 0, Font.BOLD is 1 and Font.ITALIC is 2, so bold alone gives 1
					// and italic plus bold gives 2 + 1 = 3, which is BOLD|ITALIC.
					style++; 
				}
				
				rfb = getFormat("LABELTITLEFONTSIZE");
				if (rfb != null) {
					// A code such as "14pt" is cut before "pt" and gives 14; a code without "pt"
					// makes indexOf return -1, substring throws, and the outer catch ends the
					// method, even when the style turns out to be DEFAULT.
					fontSize = Integer.parseInt( rfb.getFormatCode().substring(0, rfb.getFormatCode().indexOf("pt")));
				}
				
				rfb = getFormat("LABELTITLEFONTFAMILY");
				if (rfb != null) {
					fontFamily = rfb.getFormatCode();
				}
				
				rfb = getFormat("LABELTITLEFONTCOLOUR");
				if (rfb != null) {
					fontColour = rfb.getFormatCode();
				}
				
				// Only CUSTOM and DEFAULT change the font; "NO", an absent format or any other
				// value leaves the renderer's label font as it was.
				if ("CUSTOM".equals(labelStyle)) {
					if (plot instanceof CategoryPlot) {
						CategoryItemRenderer renderer  = ((CategoryPlot)plot).getRenderer(); 
						renderer.setBaseItemLabelFont(FontCache.getFont(fontFamily, style, fontSize));
						
						// An empty colour code leaves the renderer's current label paint in place.
						if (!fontColour.equals("")) {
							renderer.setBaseItemLabelPaint(UtilString.getColour(fontColour));
						}
						
					} else if (plot instanceof XYPlot) {
						XYItemRenderer renderer = ((XYPlot) plot).getRenderer();
						renderer.setBaseItemLabelFont(FontCache.getFont(fontFamily, style, fontSize));
						
						if (!fontColour.equals("")) {
							renderer.setBaseItemLabelPaint(UtilString.getColour(fontColour));
						}
					}
					
				} else if ("DEFAULT".equals(labelStyle)) {
					// The DEFAULT style ignores every LABELTITLEFONT* value read above and takes
					// size, family and colour from organisation parameters, falling back to 11,
					// SansSerif and black.
					try { 
						OrgCache oc = OrgCache.getInstance();
						String fontSizeStr = oc.getOrgParm(getIpClientOrg(), "LABELFONTSIZE"); 
						if (fontSizeStr != null) {
							fontSize = Integer.parseInt(fontSizeStr.substring(0, fontSizeStr.indexOf("pt")));	
						} else {
							fontSize = 11; 
						} 
						
						fontFamily = oc.getOrgParm(getIpClientOrg(), "LABELFONTFAMILY");
						
						if (fontFamily == null) {
							fontFamily = "SansSerif";
						}
						
						fontColour = oc.getOrgParm(getIpClientOrg(), "LABELFONTCOLOUR");
						
						if (fontColour == null) {
							fontColour = "#000000"; 
						}
						
						// A style of 0 gives a plain font, so italic and bold settings have no
						// effect in DEFAULT mode.
						Font f = FontCache.getFont(fontFamily, 0, fontSize);
						if (plot instanceof CategoryPlot) {
							CategoryItemRenderer catRenderer = ((CategoryPlot) plot).getRenderer();
							catRenderer.setBaseItemLabelFont(f);
							if (!fontColour.equals("")) {
								catRenderer.setBaseItemLabelPaint(UtilString.getColour(fontColour));
							}
							// Returning here means the cast below only runs for the XYPlot case,
							// which the enclosing instanceof test guarantees.
							return;
						}
						XYItemRenderer renderer = ((XYPlot) plot).getRenderer();
						renderer.setBaseItemLabelFont(f);
						
						if (!fontColour.equals("")) {
							renderer.setBaseItemLabelPaint(UtilString.getColour(fontColour));
						}
					} catch (Exception e) {
						logger.error("Error setting label defaults for chart.", e);
					}
				}
			}
		} catch (Exception e) {
			// Logs and reports the last format read, so a failing size parse reports that size
			// format.
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb); 
		}
	}

	/**
	 * Builds one DecimalFormat from the decimal-place, prefix, suffix and hidden-negative-prefix
	 * formats and installs it as the primary range axis's tick format; a non-numeric range axis,
	 * such as a DateAxis, keeps its own format.
	 */
	protected void setYFormats(XYPlot plot) {
		DecimalFormat decFormat = new DecimalFormat(); 
		setDecimalFormatForReportFormat(getFormat("YDECIMALPLACES"), getFormat("YPREFIX"), getFormat("YSUFFIX"), getFormat("HIDENEGATIVEYPREFIX"), decFormat);
		
		if (plot.getRangeAxis() instanceof NumberAxis) {
			((NumberAxis) plot.getRangeAxis()).setNumberFormatOverride(decFormat);
		}
	}
	
	/**
	 * Sets domain and range axis visibility: "NO" hides an axis, any other non-null code shows it,
	 * and a missing format or null code leaves that axis as it was.
	 */
	protected void hideShowAxes(XYPlot plot) {
		ReportFormatBean rfb = getFormat("SHOWXAXIS");
		if (rfb != null && rfb.getFormatCode() != null) {
			if (rfb.getFormatCode().equals("NO")) {
				plot.getDomainAxis().setVisible(false);
			} else {
				plot.getDomainAxis().setVisible(true);
			}
		}

		rfb = getFormat("SHOWYAXIS");
		if (rfb != null && rfb.getFormatCode() != null) {
			if (rfb.getFormatCode().equals("NO")) {
				plot.getRangeAxis().setVisible(false);
			} else {
				plot.getRangeAxis().setVisible(true);
			}
		}
	}
	
	/**
	 * Sets the font and colour of the domain and range axis titles, from the CUSTOM formats when
	 * the style is CUSTOM and otherwise from organisation defaults.
	 */
	protected void generateAxisTitleFontsXY(XYPlot plot) {
		ReportFormatBean rfb = null;
		try { 
			rfb = getFormat("CATEGORYAXISTITLESTYLE");
			// Any style other than CUSTOM, including a missing format, falls through to the
			// organisation defaults.
			if (rfb != null && rfb.getFormatCode() != null && rfb.getFormatCode().equals("CUSTOM")) {
				
				ValueAxis domainAxis = plot.getDomainAxis();
				
				int style = 0; 
				int fontSize = 25; 
				String fontFamily = ""; 
				String fontColour = "#000000";
				
				rfb = getFormat("CATEGORYAXISTITLEFONTSTYLE");
				if (rfb != null && "ITALIC".equals(rfb.getFormatCode())) {
					style = Font.ITALIC;
				}
				
				rfb = getFormat("CATEGORYAXISTITLEFONTWEIGHT");
				if (rfb != null && "BOLD".equals(rfb.getFormatCode())) {
					style++; 
				}
				
				rfb = getFormat("CATEGORYAXISTITLEFONTSIZE");
				if (rfb != null) {
					fontSize = Integer.parseInt( rfb.getFormatCode().substring(0, rfb.getFormatCode().indexOf("pt")));
				}
				
				rfb = getFormat("CATEGORYAXISTITLEFONTFAMILY");
				if (rfb != null) {
					fontFamily = rfb.getFormatCode();
				}
				
				rfb = getFormat("CATEGORYAXISTITLEFONTCOLOUR");
				if (rfb != null) {
					fontColour = rfb.getFormatCode();
				}
				
				Font font = FontCache.getFont(fontFamily, style, fontSize);
				Color c = UtilString.getColour(fontColour);
				// getColour may give null for an unreadable code, in which case the title keeps
				// its current paint but still gets the new font.
				if (c != null) {
					domainAxis.setLabelPaint(c);
				}
				domainAxis.setLabelFont(font);
			} else {
				// Organisation defaults are 12 pt, SansSerif and black with a plain style; errors
				// here are logged at debug level only and do not stop the range-axis part below.
				try {
					OrgCache oc = OrgCache.getInstance(); 
					ValueAxis domainAxis = plot.getDomainAxis();
					
					String fontSizeStr = oc.getOrgParm(getIpClientOrg(), "AXISTITLEFONTSIZE"); 
					
					int fontSize = 12;  
					if (fontSizeStr != null) {
						fontSize = Integer.parseInt(fontSizeStr.substring(0, fontSizeStr.indexOf("pt")));	
					} 
					
					String fontFamily = oc.getOrgParm(getIpClientOrg(), "AXISTITLEFONTFAMILY");
					
					if (fontFamily == null) {
						fontFamily = "SansSerif";
					}
					
					String fontColour = oc.getOrgParm(getIpClientOrg(), "AXISTITLEFONTCOLOUR");
					
					if (fontColour == null) {
						fontColour = "#000000";
					}
					
					Font f = FontCache.getFont(fontFamily, 0, fontSize);
					Color c = UtilString.getColour(fontColour);
					if (c != null) {
						domainAxis.setLabelPaint(c);
					}
					domainAxis.setLabelFont(f);
				} catch (Exception e) {
					logger.debug("Error setting default category labels.", e);
				}
			}
		
			rfb = getFormat("RANGEAXISTITLESTYLE");
			if (rfb != null && rfb.getFormatCode() != null && rfb.getFormatCode().equals("CUSTOM")) {
				
				ValueAxis rangeAxis = plot.getRangeAxis();
				// The secondary range axis at index 1 gets the same font and colour when the plot
				// has one.
				ValueAxis rangeAxis1 = plot.getRangeAxis(1); 
				
				int style = 0; 
				int fontSize = 25; 
				String fontFamily = ""; 
				String fontColour = "#000000";
				
				rfb = getFormat("RANGEAXISTITLEFONTSTYLE");
				if (rfb != null && "ITALIC".equals(rfb.getFormatCode())) {
					style = Font.ITALIC;
				}
				
				rfb = getFormat("RANGEAXISTITLEFONTWEIGHT");
				if (rfb != null && "BOLD".equals(rfb.getFormatCode())) {
					style++; 
				}
				
				rfb = getFormat("RANGEAXISTITLEFONTSIZE");
				if (rfb != null) {
					fontSize = Integer.parseInt( rfb.getFormatCode().substring(0, rfb.getFormatCode().indexOf("pt")));
				}
				
				rfb = getFormat("RANGEAXISTITLEFONTFAMILY");
				if (rfb != null) {
					fontFamily = rfb.getFormatCode();
				}
				
				rfb = getFormat("RANGEAXISTITLEFONTCOLOUR");
				if (rfb != null) {
					fontColour = rfb.getFormatCode();
				}
				
				Font font = FontCache.getFont(fontFamily, style, fontSize);
				Color c = UtilString.getColour(fontColour);
				if (c != null) {
					rangeAxis.setLabelPaint(c);
				}
				
				rangeAxis.setLabelFont(font);
				
				if (rangeAxis1 != null) {
					if (c != null) {
						rangeAxis1.setLabelPaint(c);
					}
					rangeAxis1.setLabelFont(font);
				}
			} else {
				// In this default branch only the primary range axis is set; an axis at index 1
				// keeps its own title font.
				try {
					OrgCache oc = OrgCache.getInstance(); 
					ValueAxis rangeAxis = plot.getRangeAxis();
					
					String fontSizeStr = oc.getOrgParm(getIpClientOrg(), "AXISTITLEFONTSIZE"); 
					
					int fontSize = 12;  
					if (fontSizeStr != null) {
						fontSize = Integer.parseInt(fontSizeStr.substring(0, fontSizeStr.indexOf("pt")));	
					} 
					
					String fontFamily = oc.getOrgParm(getIpClientOrg(), "AXISTITLEFONTFAMILY");
					
					if (fontFamily == null) {
						fontFamily = "SansSerif";
					}
					
					String fontColour = oc.getOrgParm(getIpClientOrg(), "AXISTITLEFONTCOLOUR");
					
					if (fontColour == null) {
						fontColour = "#000000";
					}
					
					Font f = FontCache.getFont(fontFamily, 0, fontSize);
					Color c = UtilString.getColour(fontColour);
					if (c != null) {
						rangeAxis.setLabelPaint(c);
					}
					rangeAxis.setLabelFont(f);
				} catch (Exception e) {
					logger.debug("Error setting default range labels.", e);
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb); 
		}
	}

	/**
	 * Sets tick-label fonts and colours on the domain and range axes, following the same
	 * CUSTOM-or-organisation-default pattern as the axis titles.
	 */
	protected void generateAxisLabelFontsXY(XYPlot plot) {
		ReportFormatBean rfb = null;
		try { 
			rfb = getFormat("XAXISLABELSSTYLE");
			if (rfb != null && rfb.getFormatCode() != null && rfb.getFormatCode().equals("CUSTOM")) {
				
				ValueAxis domainAxis = plot.getDomainAxis();
				
				int style = 0; 
				int fontSize = 25; 
				String fontFamily = ""; 
				String fontColour = "#000000";
				
				rfb = getFormat("XAXISLABELSFONTSTYLE");
				if (rfb != null && "ITALIC".equals(rfb.getFormatCode())) {
					style = Font.ITALIC;
				}
				
				rfb = getFormat("XAXISLABELSFONTWEIGHT");
				if (rfb != null && "BOLD".equals(rfb.getFormatCode())) {
					style++; 
				}
				
				rfb = getFormat("XAXISLABELSFONTSIZE");
				if (rfb != null) {
					fontSize = Integer.parseInt( rfb.getFormatCode().substring(0, rfb.getFormatCode().indexOf("pt")));
				}
				
				rfb = getFormat("XAXISLABELSFONTFAMILY");
				if (rfb != null) {
					fontFamily = rfb.getFormatCode();
				}
				
				rfb = getFormat("XAXISLABELSFONTCOLOUR");
				if (rfb != null) {
					fontColour = rfb.getFormatCode();
				}
				
				Font font = FontCache.getFont(fontFamily, style, fontSize);
				// The bars around the colour make leading or trailing spaces visible in the debug
				// log.
				logger.debug("FontColour: |" + fontColour + "|");
				Color c = UtilString.getColour(fontColour);
				if (c != null) {
					domainAxis.setTickLabelPaint(c);
				}
				domainAxis.setTickLabelFont(font);
			} else {
				try {
					OrgCache oc = OrgCache.getInstance(); 
					
					ValueAxis domainAxis = plot.getDomainAxis();
					String fontSizeStr = oc.getOrgParm(getIpClientOrg(), "AXISLABELFONTSIZE"); 
					
					// Tick labels default to 11 pt when the organisation parameter is missing.
					int fontSize = 11;  
					if (fontSizeStr != null) {
						fontSize = Integer.parseInt(fontSizeStr.substring(0, fontSizeStr.indexOf("pt")));	
					} 
					
					String fontFamily = oc.getOrgParm(getIpClientOrg(), "AXISLABELFONTFAMILY");
					
					if (fontFamily == null) {
						fontFamily = "SansSerif";
					}
					
					String fontColour = oc.getOrgParm(getIpClientOrg(), "AXISLABELFONTCOLOUR");
					
					if (fontColour == null) {
						fontColour = "#000000";
					}
					
					Font f = FontCache.getFont(fontFamily, 0, fontSize);
					Color c = UtilString.getColour(fontColour);
					if (c != null) {
						domainAxis.setTickLabelPaint(c);
					}
					domainAxis.setTickLabelFont(f);
				} catch (Exception e) {
					logger.debug("Error setting default domain axis label font.", e);
				}
			}
	
			rfb = getFormat("YAXISLABELSSTYLE");
			if (rfb != null && rfb.getFormatCode() != null && rfb.getFormatCode().equals("CUSTOM")) {
				ValueAxis rangeAxis = plot.getRangeAxis();
				ValueAxis rangeAxis1 = plot.getRangeAxis(1); 
				
				int style = 0; 
				int fontSize = 25; 
				String fontFamily = ""; 
				String fontColour = "#000000";
				rfb = getFormat("YAXISLABELSFONTSTYLE");
				if (rfb != null && "ITALIC".equals(rfb.getFormatCode())) {
					style = Font.ITALIC;
				}
				
				rfb = getFormat("YAXISLABELSFONTWEIGHT");
				if (rfb != null && "BOLD".equals(rfb.getFormatCode())) {
					style++; 
				}
				
				rfb = getFormat("YAXISLABELSFONTSIZE");
				if (rfb != null) {
					fontSize = Integer.parseInt( rfb.getFormatCode().substring(0, rfb.getFormatCode().indexOf("pt")));
				}
				
				rfb = getFormat("YAXISLABELSFONTFAMILY");
				if (rfb != null) {
					fontFamily = rfb.getFormatCode();
				}
				
				rfb = getFormat("YAXISLABELSFONTCOLOUR");
				if (rfb != null) {
					fontColour = rfb.getFormatCode();
				}
				
				Font font = FontCache.getFont(fontFamily, style, fontSize);
				logger.debug("FontColour: |" + fontColour + "|");
				Color c = UtilString.getColour(fontColour);
				if (c != null) {
					rangeAxis.setTickLabelPaint(c);
				}
				rangeAxis.setTickLabelFont(font);
				
				if (rangeAxis1 != null) {
					if (c != null) {
						rangeAxis1.setTickLabelPaint(c);
					}
					rangeAxis1.setTickLabelFont(font);
				}
			} else {
				try {
					OrgCache oc = OrgCache.getInstance(); 
					ValueAxis rangeAxis = plot.getRangeAxis();
					// Here the default font and colour reach the secondary range axis too, when
					// one exists.
					ValueAxis rangeAxis1 = plot.getRangeAxis(1);
					
					String fontSizeStr = oc.getOrgParm(getIpClientOrg(), "AXISLABELFONTSIZE"); 
					
					int fontSize = 11;  
					if (fontSizeStr != null) {
						fontSize = Integer.parseInt(fontSizeStr.substring(0, fontSizeStr.indexOf("pt")));	
					} 
					
					String fontFamily = oc.getOrgParm(getIpClientOrg(), "AXISLABELFONTFAMILY");
					
					if (fontFamily == null) {
						fontFamily = "SansSerif";
					}
					
					String fontColour = oc.getOrgParm(getIpClientOrg(), "AXISLABELFONTCOLOUR");
					
					if (fontColour == null) {
						fontColour = "#000000";
					}
					
					Font f = FontCache.getFont(fontFamily, 0, fontSize);
					Color c = UtilString.getColour(fontColour);
					if (c != null) {
						rangeAxis.setTickLabelPaint(c);
					}
					rangeAxis.setTickLabelFont(f);
					
					if (rangeAxis1 != null) {	
						if (c != null) {
							rangeAxis1.setTickLabelPaint(c);
						}
						rangeAxis1.setTickLabelFont(f);
					}
				} catch (Exception e) {
					logger.debug("Error setting default range axis label font.", e);
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb); 
		}
	}

	/**
	 * Applies axis line colour and thickness, tick label rotation, the range-axis arrow, and range
	 * and domain reference-line markers.
	 */
	public void setXYAxisFormats(XYPlot plot) {
		ReportFormatBean rfb = null; 
		
		// reference lines are only drawn when the chart type is not AUTO
		boolean autoChart = "AUTO".equals(rwb.getChartType(chartId)); 
		
		try {
			Color colour = null;
			
			try { 
				// A failing lookup falls back to black, while a null result leaves the axis line
				// paint unchanged.
				colour = getColorValueFromOrg("XAXISCOLOUR", "XAXISCOLOUR", "XAXISDEFAULT");
			} catch (Exception e) {
				colour = Color.BLACK;
			}
			
			if (colour != null) {
				plot.getDomainAxis().setAxisLinePaint(colour);
			}
			
			colour = null; 
			
			try {
				colour = getColorValueFromOrg("YAXISCOLOUR", "YAXISCOLOUR", "YAXISDEFAULT");
			} catch (Exception e) {
				colour = Color.BLACK;
			} 
			
			if (colour != null) {
				plot.getRangeAxis().setAxisLinePaint(colour);
				// Colour and stroke are copied to the secondary range axis only if the plot has
				// one.
				if (plot.getRangeAxis(1) != null) {	
					plot.getRangeAxis(1).setAxisLinePaint(colour);
				}
			}
			
			Integer thickness = null; 
			
			try {
				thickness = getIntegerValueFromOrg("XAXISTHICKNESS", "XAXISTHICKNESS", "XAXISDEFAULT");
			} catch (Exception e) {
				thickness = Integer.valueOf(1);
			}
			
			if (thickness != null) {
				// The thickness becomes the stroke width in pixels, so a value of 3 draws a
				// 3-pixel axis line.
				plot.getDomainAxis().setAxisLineStroke(new BasicStroke(thickness.intValue()));
			}
			
			thickness = null;
			
			try {
				thickness = getIntegerValueFromOrg("YAXISTHICKNESS", "YAXISTHICKNESS", "YAXISDEFAULT");
			} catch (Exception e) {
				thickness = Integer.valueOf(1);
			}
			
			if (thickness != null) {
				plot.getRangeAxis().setAxisLineStroke(new BasicStroke(thickness.intValue()));
				if (plot.getRangeAxis(1) != null) {	
					plot.getRangeAxis(1).setAxisLineStroke(new BasicStroke(thickness.intValue()));
				}
			}			
			
			rfb = getFormat("AXISROTATION"); 
			
			if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
				ValueAxis domainAxis = plot.getDomainAxis();
				// Only "90UP" has an effect; any other value leaves the tick label orientation as
				// it was rather than resetting it.
				if ("90UP".equals(rfb.getFormatCode())) {
					domainAxis.setVerticalTickLabels(true);
				}
			}
			
			rfb = getFormat("SHOWYAXISARROW"); 
			if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
				if ("YES".equals(rfb.getFormatCode())) {
					plot.getRangeAxis().setPositiveArrowVisible(true);
				}
			}
			
			rfb = getFormat("YREFLINEPOSITION");
			
			// The unnumbered position gives one range marker; a value that does not parse as a
			// double is logged and skipped.
			if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode()) && !autoChart) {
				try {
					double rangeVal = Double.parseDouble(rfb.getFormatCode());
					
					Color marketLineColour = Color.black;
					String marketLineText = null;
					int lineWidth = 2;
							
					rfb = getFormat("YREFLINECOLOUR");
					
					if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
						try {
							// If parsing the colour throws or gives no colour, the marker stays black.
							Color parsedColour = UtilString.getColour(rfb.getFormatCode());
							if (parsedColour != null) {
								marketLineColour = parsedColour;
							}
						} catch (Exception e) {
							logger.error("Error: " + e, e);
						}
					}
					
					rfb = getFormat("YREFLINETEXT"); 
					
					if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
						marketLineText = rfb.getFormatCode();
					}
					
					ValueMarker valMarker = new ValueMarker(rangeVal, marketLineColour, new BasicStroke(lineWidth));
					
					// Keeps the marker's default label font name and size but makes it bold.
					valMarker.setLabelFont(new Font(valMarker.getLabelFont().getName(), Font.BOLD, valMarker.getLabelFont().getSize()));
					
					if (marketLineText != null) {
						valMarker.setLabelPaint(marketLineColour);
						// In a vertical plot the range line is horizontal, so the label sits above
						// its right end; in a horizontal plot the line is vertical and the label
						// sits at its bottom.
						if (plot.getOrientation() == PlotOrientation.VERTICAL) {
							valMarker.setLabelAnchor(RectangleAnchor.TOP_RIGHT); 
							valMarker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
						} else {
							valMarker.setLabelAnchor(RectangleAnchor.BOTTOM_RIGHT); 
							valMarker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
						}
						valMarker.setLabel(marketLineText);
					}
					
					plot.addRangeMarker(valMarker, Layer.FOREGROUND);
				} catch (NumberFormatException e) {
					logger.error("Error: " + e, e);
				}
			}
			
			int index = 1; 
				
			// Numbered range markers start at suffix 1, which matches the starting value of index.
			rfb = getFormat("YREFLINEPOSITION" + 1);
			
			// The loop stops at the first missing or null position, so with positions 1, 2 and 4
			// only 1 and 2 are drawn. An empty or non-numeric position is logged and skipped, and
			// the loop still goes on to the next index.
			while (rfb != null && rfb.getFormatCode() != null && !autoChart) {
				try {
					double rangeVal = Double.parseDouble(rfb.getFormatCode());
					
					Color marketLineColour = Color.black;
					String marketLineText = null;
					int lineWidth = 2;
							
					rfb = getFormat("YREFLINECOLOUR" + index);
					
					if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
						try {
							marketLineColour = UtilString.getColour(rfb.getFormatCode());
						} catch (Exception e) {
							logger.error("Error: " + e, e);
						}
					}
					
					rfb = getFormat("YREFLINETEXT" + index); 
					
					if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
						marketLineText = rfb.getFormatCode();
					}
					
					ValueMarker valMarker = new ValueMarker(rangeVal, marketLineColour, new BasicStroke(lineWidth));
					
					valMarker.setLabelFont(new Font(valMarker.getLabelFont().getName(), Font.BOLD, valMarker.getLabelFont().getSize()));

					if (marketLineText != null) {
						valMarker.setLabelPaint(marketLineColour);
						if (plot.getOrientation() == PlotOrientation.VERTICAL) {
							valMarker.setLabelAnchor(RectangleAnchor.TOP_RIGHT); 
							valMarker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
						} else {
							valMarker.setLabelAnchor(RectangleAnchor.BOTTOM_RIGHT); 
							valMarker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
						}
						valMarker.setLabel(marketLineText);
					}
					
					plot.addRangeMarker(valMarker, Layer.FOREGROUND);
				} catch (NumberFormatException e) {
					logger.error("Error: " + e, e);
				}
				
				// Pre-increment moves to the next suffix before the lookup, so the key after 1 is
				// "YREFLINEPOSITION2".
				rfb = getFormat("YREFLINEPOSITION" + ++index);
			}
			
			rfb = getFormat("XREFLINEPOSITION");
			
			// Besides empty codes, the literal text "null" is also treated as no domain reference
			// line.
			if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode()) && !"null".equals(rfb.getFormatCode()) && !autoChart) {
				try {
					double domainVal = Double.parseDouble(rfb.getFormatCode());
					
					Color marketLineColour = Color.black;
					String marketLineText = null;
					int lineWidth = 2;
				
					rfb = getFormat("XREFLINECOLOUR");
					
					if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
						try {
							marketLineColour = UtilString.getColour(rfb.getFormatCode());
						} catch (Exception e) {
							logger.error("Error: " + e, e);
						}
					}
					
					ValueMarker valMarker = new ValueMarker(domainVal, marketLineColour, new BasicStroke(lineWidth));
					
					valMarker.setLabelFont(new Font(valMarker.getLabelFont().getName(), Font.BOLD, valMarker.getLabelFont().getSize()));
					
					rfb = getFormat("XREFLINETEXT"); 
					
					if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
						marketLineText = rfb.getFormatCode();
						if (marketLineText != null) {
							valMarker.setLabelPaint(marketLineColour);
							// Domain marker labels use the same anchors whatever the plot
							// orientation.
							valMarker.setLabelAnchor(RectangleAnchor.BOTTOM_RIGHT); 
							valMarker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
							valMarker.setLabel(marketLineText);
						}
					}
					
					plot.addDomainMarker(valMarker, Layer.FOREGROUND);
				} catch (NumberFormatException e) {
					logger.error("Error: " + e, e);
				}
			}
		} catch (Exception e) {
			// Any other failure stops the remaining steps; markers already added stay on the plot.
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb); 
		}
	}

	/**
	 * Sets shadow and painter only for XYBarRenderer plots; other renderers are left alone.
	 */
	protected void setBarFormats(XYPlot plot) {
		ReportFormatBean rfb = null; 
		
		try {
			if (plot.getRenderer() instanceof XYBarRenderer) {
				XYBarRenderer renderer = (XYBarRenderer)plot.getRenderer(); 	
				// Stacked bar renderers never get a shadow, whatever BARSHADOW says.
				if (!(renderer instanceof StackedXYBarRenderer)) {
					rfb = getFormat("BARSHADOW");
					if (rfb != null && "TRUE".equals(rfb.getFormatCode())) {
						renderer.setShadowVisible(true);
					} else {
						renderer.setShadowVisible(false);
					}
				} else {
					renderer.setShadowVisible(false);
				}
				
				rfb = getFormat("BARGLOW");
				if (rfb != null && "TRUE".equals(rfb.getFormatCode())) {
					// The painter is always replaced, so without BARGLOW "TRUE" any painter set
					// earlier becomes a StandardXYBarPainter.
					renderer.setBarPainter(new GradientXYBarPainter());
				} else {
					renderer.setBarPainter(new StandardXYBarPainter());
				} 
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb);
		}
	}
	
	/**
	 * Adds the report's visible date annotations to the plot, and shades date ranges where the
	 * annotation spans one. This runs only for a vertical plot with a DateAxis domain.
	 */
	protected void loadDateAnnotations(XYPlot plot) {
		try {
			// This switch is read at report level straight from the wrapper, not through
			// getFormat.
			ReportFormatBean rfb = rwb.getReportFormat("REPORT", null, "SHOWCHARTANNOS"); 
			
			if (rfb != null && "TRUE".equals(rfb.getFormatCode())) {
				if (plot.getDomainAxis() instanceof DateAxis) { 
					if (plot.getOrientation() == PlotOrientation.VERTICAL) {
						int offset = 0;
						
						Color defaultColor = null;
						
						try {
							OrgCache oc = OrgCache.getInstance(); 
							defaultColor = UtilString.getColour(oc.getOrgParm(getIpClientOrg(), "ANNORANGECOLOUR"));
						} catch (Exception e) {
							logger.error("Error: " + e, e);
						}
						
						if (defaultColor == null) {
							defaultColor = Color.RED;
						}
						
						// Keeps the RGB of the default colour with alpha 64 of 255, about one
						// quarter opacity; red becomes (255, 0, 0, 64).
						Color shadedColor = new Color(defaultColor.getRed(), defaultColor.getGreen(), defaultColor.getBlue(), 64);
						
						// Annotations are handled in the order that values() of the annotation map
						// returns.
						for (ReportWrapperBean.DateAnnotation annotation : rwb.getDateAnnotations().values()) {
							if (annotation.getVisible()) {
								boolean isPrivate = false; 
								
								// An annotation counts as private if it is marked PRIVATE or is
								// limited to at least one group or user.
								if ("PRIVATE".equals(annotation.getVisibility()) || annotation.getVisToGroups().size() > 0 || annotation.getVisToUsers().size() > 0) {
									isPrivate = true;
								}
								
								plot.addAnnotation(new DateAnnotation(annotation.getKey(), annotation.getTeb().getSubjectLine(), annotation.getText(), 
										annotation.getStartDate(), offset, isPrivate, annotation.getParentOwned()));
								
								// The offset counts visible annotations only, so successive
								// visible ones get 0, 1, 2 and so on, whether or not they are
								// ranges.
								offset++; 
								if (annotation.getStartDate() != null && annotation.getEndDate() != null && "DATERANGE".equals(annotation.getDateType())) {
									// DateAxis values are milliseconds since the epoch, which is
									// why the interval uses getTime() on both dates.
									IntervalMarker marker = new IntervalMarker(annotation.getStartDate().getTime(), annotation.getEndDate().getTime(), shadedColor);
									
									marker.setLabel(annotation.getTeb().getSubjectLine());
									marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
				    				marker.setLabelOffset(new RectangleInsets(10, 0, 0, 0));
				    				marker.setLabelTextAnchor(TextAnchor.BASELINE_LEFT);
				    				
				    				// A readable per-annotation colour replaces the translucent
				    				// default as is, with no alpha applied.
				    				if (annotation.getRangeColour() != null) {
				    					Color c = UtilString.getColour(annotation.getRangeColour());
				    					if (c != null) {
				    						marker.setPaint(c);
				    					}
				    				}
				    				// The background layer draws the shaded band beneath the data
				    				// series.
				    				plot.addDomainMarker(marker, Layer.BACKGROUND);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// An error stops the loop; annotations and markers already added stay on the plot.
			logger.error("Error loading annotations", e);
		}
	}
	
	/**
	 * Sets which gridlines show, and their colours, from the inherited gridline location setting.
	 */
	protected void setXYGridLines(XYPlot plot) {
		String showLoc = null;
		
		try { 
			showLoc = getShowGridlineLocation();
		} catch (Exception e) {
			// If the location cannot be read, both sets of gridlines are shown.
			showLoc = "ALL";
		}
		
		// Both sets are cleared first, so a location such as "DOMAIN" shows domain lines only, and
		// an unknown value shows none.
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinesVisible(false);
		
		if ("ALL".equals(showLoc) || "DOMAIN".equals(showLoc)) {
			plot.setDomainGridlinesVisible(true);
		}
		
		if ("ALL".equals(showLoc) || "RANGE".equals(showLoc)) {
			plot.setRangeGridlinesVisible(true);
		}
		
		Color gridMajorColour = null; 
		
		try {
			// A failing lookup falls back to light grey, while a null result leaves the plot's
			// gridline paint as it was.
			gridMajorColour = getColorValueFromOrg("XGRIDLINECOLOUR", "XGRIDLINECOLOUR", "GRIDLINESDEFAULT");
		} catch (Exception e) {
			gridMajorColour = Color.LIGHT_GRAY;
		}
		
		if (gridMajorColour != null) {
			plot.setDomainGridlinePaint(gridMajorColour);
		}
		
		gridMajorColour = null;
		
		try {
			gridMajorColour = getColorValueFromOrg("YGRIDLINECOLOUR", "YGRIDLINECOLOUR", "GRIDLINESDEFAULT");
		} catch (Exception e) {
			gridMajorColour = Color.LIGHT_GRAY;
		}
		
		if (gridMajorColour != null) {
			plot.setRangeGridlinePaint(gridMajorColour);
		}
	}
}
