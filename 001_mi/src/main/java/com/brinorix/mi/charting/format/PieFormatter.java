/*
 * Applies report format settings to a pie-family chart: plain, 3D, ring, funnel or
 * image-proportion plots, and multiple-pie plots. applyFormats drives everything. It runs the
 * shared chart steps and then formatLabels and setPieColours, reading named ReportFormatBean
 * entries through getFormat and pushing them onto the PiePlot. A multiple-pie chart is formatted
 * through a single CustomPiePlot that createSubChart then installs as the per-pie template.
 * Tooltips are set separately by formatToolTip. getColourController also fixes legend items on the
 * custom plots as a side effect whenever it returns a controller.
 */
package com.brinorix.mi.charting.format;

import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.ColourConditionalController;
import com.brinorix.mi.charting.ConditionalLegendItemSource;
import com.brinorix.mi.charting.CustomPiePlot;
import com.brinorix.mi.charting.CustomPiePlot3D;
import com.brinorix.mi.charting.CustomPieToolTipGenerator;
import com.brinorix.mi.charting.CustomRingPlot;
import com.brinorix.mi.charting.FunnelPlot;
import com.brinorix.mi.charting.ImageProportionPlot;
import com.brinorix.mi.charting.MultiPieTooltipGenerator;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportSeriesSelection;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.util.FontCache;
import com.brinorix.mi.util.ImageCache;
import com.brinorix.mi.util.OlapDataSet;
import com.brinorix.mi.util.PieDataSet;
import com.brinorix.report.ReportContext;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilColour;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.DefaultKeyedValues;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Format a pie or doughnut chart.
 */
public class PieFormatter extends ChartFormatter {

	public PieFormatter(JFreeChart jfreeChart, ReportContext context, int id) {
		super(jfreeChart, context, id);
	}

	private static final String cvsId = "$Id: PieFormatter.java,v 1.44 2014/11/05 04:22:34 dev Exp $";
	private static final Logger logger = Logger.getLogger(PieFormatter.class.getName());

	/**
	 * Picks the PiePlot to format, runs the shared and pie-specific steps, then applies the
	 * per-plot-type settings inside one try. An exception there skips every setting after the
	 * failing one.
	 */
	@Override
	protected void applyFormats() {
		Plot plot = chart.getPlot();
		PiePlot piePlot = null;
		// For a multiple-pie chart, piePlot is a separate CustomPiePlot and not the chart's own
		// plot, so the settings below land on the template that createSubChart installs at the
		// end.
		boolean isMultiPiePlot = plot instanceof MultiplePiePlot;

		if (plot instanceof CustomPiePlot) {
			piePlot = (CustomPiePlot) plot;
		}
		else if (plot instanceof MultiplePiePlot) {
			MultiplePiePlot multiPie = (MultiplePiePlot) chart.getPlot();
			CategoryDataset catDataSet = multiPie.getDataset();
			// Builds a one-value-per-row-key pie dataset, so the template plot has one section key
			// for each category row key of the multiple-pie dataset.
			DefaultKeyedValues kvs = new DefaultKeyedValues();
			for (int i = 0; i < catDataSet.getRowKeys().size(); i++) {
				kvs.addValue(catDataSet.getRowKey(i), catDataSet.getValue(catDataSet.getRowKey(0), catDataSet
						.getColumnKey(0)));
			}

			PieDataset pieDataSet = new DefaultPieDataset(kvs);
			piePlot = new CustomPiePlot(pieDataSet);
		}
		else {
			piePlot = (PiePlot) plot;
		}

		// Exploding extremes needs real section values, so it only runs on a single pie; the
		// multi-pie branch calls applyMultiPieFormats instead.
		if (!isMultiPiePlot) {
			explodeExtremes(piePlot);
		}
		else {
			applyMultiPieFormats((MultiplePiePlot) plot);
		}

		// Title, legend and plot use chart.getPlot(), while labels, backgrounds and colours use
		// piePlot; for a multi-pie chart these are two different objects.
		generateTitle(chart);
		generateLegend(chart);
		generatePlot(chart.getPlot());
		formatLabels(piePlot);
		setChartBackgroundImage(chart);
		setPlotBackgroundImage(piePlot);
		piePlot.setNoDataMessagePaint(Color.RED);
		piePlot.setNoDataMessage(UtilString.getResourceString("error.reports.pieempty"));
		this.setPieColours(piePlot);

		// JFreeChart takes both as fractions: labels may use up to 18% of the plot width and the
		// pie keeps a 1% gap inside the plot area.
		piePlot.setMaximumLabelWidth(.18);
		piePlot.setInteriorGap(0.01);

		// rfb is reassigned by each lookup, so when the catch runs, printChartErrorInfo receives
		// the format that was read last before the failure.
		ReportFormatBean rfb = null;
		// Pie plots
		try {

			// Shadow set up
			if (piePlot instanceof CustomPiePlot || piePlot instanceof RingPlot) {
				// A PIESHOWSHADOW code of FALSE hides the shadow by zeroing both offsets; any
				// other value, or no format, keeps the plot's current offsets.
				rfb = getFormat("PIESHOWSHADOW");
				if (rfb != null && "FALSE".equals(rfb.getFormatCode())) {
					piePlot.setShadowXOffset(0);
					piePlot.setShadowYOffset(0);
				}
			}

			if (piePlot instanceof CustomPiePlot) {
				ReportFormatBean styleFormat = getFormat("PIESTYLE");
				CustomPiePlot cpp = (CustomPiePlot) piePlot;
				// No PIESTYLE format or NONE gives no shading, SHADED gives shading, and any other
				// code falls through to INSET.
				if (styleFormat == null || "NONE".equals(styleFormat.getFormatCode()))
					cpp.setShadeStyle(CustomPiePlot.ShadeStyle.NONE);
				else if ("SHADED".equals(styleFormat.getFormatCode()))
					cpp.setShadeStyle(CustomPiePlot.ShadeStyle.SHADED);
				else
					cpp.setShadeStyle(CustomPiePlot.ShadeStyle.INSET);
			}
			else if (piePlot instanceof PiePlot3D) {

				PiePlot3D piePlot3D = (PiePlot3D) piePlot;

				// The 3D pie is kept circular only for an explicit TRUE; a missing format turns
				// circular off.
				rfb = getFormat("KEEPCIRCULAR");
				if (rfb != null && "TRUE".equals(rfb.getFormatCode()))
					piePlot3D.setCircular(true);
				else
					piePlot3D.setCircular(false);

				// PIEDEPTHVALUE is a percentage, e.g. 20 becomes a depth factor of 0.2; 100 is
				// skipped and leaves the plot's current depth factor.
				rfb = getFormat("PIEDEPTHVALUE");
				if (rfb != null && rfb.getFormatValue() != null && !rfb.getFormatValue().equals(new Integer(100)))
					piePlot3D.setDepthFactor(rfb.getFormatValue().floatValue() / (float) 100);

			}
			else if (piePlot instanceof FunnelPlot) {
				FunnelPlot funnelPlot = (FunnelPlot) piePlot;

				// Only a YES code splits funnel sections; SECTIONGAP, SHADOWSIZE and
				// SECTIONSHADING are each applied only when their format exists.
				rfb = getFormat("SECTIONSPLIT");
				if (rfb != null && "YES".equals(rfb.getFormatCode()))
					funnelPlot.setSplit(true);
				else
					funnelPlot.setSplit(false);

				rfb = getFormat("SECTIONGAP");
				if (rfb != null && null != rfb.getFormatValue())
					funnelPlot.setSplitSize(rfb.getFormatValue());

				// Funnel Size
				rfb = getFormat("SHADOWSIZE");
				if (rfb != null && null != rfb.getFormatValue())
					funnelPlot.setShadowWidth(rfb.getFormatValue());

				// Funnel Shading
				rfb = getFormat("SECTIONSHADING");
				if (rfb != null)
					funnelPlot.setShowShading("YES".equals(rfb.getFormatCode()));

			}
			else if (piePlot instanceof RingPlot) {
				((RingPlot) piePlot).setSectionDepth(.5);

				// Pie Plot Segment Lines
				rfb = getFormat("PIESHOWSEGMENTLINES");
				if (rfb != null && "FALSE".equals(rfb.getFormatCode())) {
					((RingPlot) piePlot).setSeparatorsVisible(false);
				}
			}
			else if (piePlot instanceof ImageProportionPlot) {
				setBaseImage((ImageProportionPlot) piePlot);
				// PROPTOTALVAL is parsed as a double from the format code; a blank code is skipped
				// and a non-numeric code is ignored, leaving the plot's total as it was.
				rfb = getFormat("PROPTOTALVAL");
				if (rfb != null && rfb.getFormatCode() != null && rfb.getFormatCode().trim().length() > 0) {
					try {
						((ImageProportionPlot) piePlot).setTotalVal(Double.parseDouble(rfb.getFormatCode()));
					}
					catch (NumberFormatException ex) {
					}
				}
				// PROPEMPTYCOL is a colour code for the unused part of the image; blank or missing
				// codes leave the plot's default.
				rfb = getFormat("PROPEMPTYCOL");
				if (rfb != null && rfb.getFormatCode() != null && rfb.getFormatCode().trim().length() > 0) {
					((ImageProportionPlot) piePlot).setUnusedColor(UtilString.getColour(rfb.getFormatCode()));
				}

				// Only VERTICAL changes the orientation, so the plot stays horizontal by default;
				// MAINTAINASPECT is true only for the code TRUE.
				rfb = getFormat("IMGPROPORIENTATION");
				if (rfb != null && "VERTICAL".equals(rfb.getFormatCode())) {
					((ImageProportionPlot) piePlot).setHorizontal(false);
				}

				rfb = getFormat("MAINTAINASPECT");
				if (rfb != null && rfb.getFormatCode() != null) {
					((ImageProportionPlot) piePlot).setKeepAspect("TRUE".equals(rfb.getFormatCode()) ? true : false);
				}
			}

			// Pie Start
			rfb = getFormat("PIESTART");
			// Without a PIESTART value the start angle is reset to 0 degrees instead of keeping
			// the plot's own default.
			if (rfb != null && rfb.getFormatValue() != null)
				piePlot.setStartAngle(rfb.getFormatValue().doubleValue());
			else
				piePlot.setStartAngle(0);

			rfb = getFormat("PIEOUTLINECOLOUR");
			if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
				piePlot.setBaseSectionOutlinePaint(UtilString.getColour(rfb.getFormatCode()));
			}

			rfb = getFormat("PIEOUTLINEWIDTH");
			// A width of 100 is skipped; any other value becomes a BasicStroke of that
			// whole-number width, e.g. 3 gives a 3-pixel outline.
			if (rfb != null && rfb.getFormatValue() != null && !rfb.getFormatValue().equals(new Integer(100))) {
				piePlot.setBaseSectionOutlineStroke(new BasicStroke(rfb.getFormatValue().intValue()));
			}

			rfb = getFormat("PIETRANSPARENCY");
			// PIETRANSPARENCY is a percentage turned into an alpha, e.g. 60 gives 0.6; 100 leaves
			// the current foreground alpha.
			if (rfb != null && rfb.getFormatValue() != null && !rfb.getFormatValue().equals(new Integer(100))) {
				piePlot.setForegroundAlpha(rfb.getFormatValue().floatValue() / (float) 100);
			}
			// Sections always get a shadow paint: the configured colour, or #444444 when none is
			// given.
			rfb = getFormat("PIESHADOWCOLOUR");
			if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
				piePlot.setShadowPaint(UtilString.getColour(rfb.getFormatCode()));
			}
			else {
				piePlot.setShadowPaint(UtilString.getColour("#444444"));
			}
			rfb = getFormat("PLOTBORDERSTYLE");
			// The plot outline is hidden unless a PLOTBORDERSTYLE other than NONE is present.
			if (rfb == null || "NONE".equals(rfb.getFormatCode())) {
				piePlot.setOutlineVisible(false);
			}

		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb);
		}

		// Runs after every setting so that the fully formatted template is what the multiple-pie
		// plot draws for each pie.
		if (isMultiPiePlot) {
			createSubChart(piePlot);
		}

	}

	/**
	 * Method for labels options for pie and finction charts
	 * 
	 * @param piePlot
	 */
	private void formatLabels(PiePlot piePlot) {

		// Builds the section label pattern and font settings. LABELTITLESTYLE or LABELDISPLAY set
		// to NO removes labels. CUSTOM reads the LABEL* report formats, and DEFAULT reads
		// organisation parameters for the client org.
		ReportFormatBean rfb = null;

		try {
			rfb = getFormat("LABELTITLESTYLE");
			String labelTitleStyle = null;
			String labelDisplay = null;
			if (rfb != null)
				labelTitleStyle = rfb.getFormatCode();
			rfb = getFormat("LABELDISPLAY");
			if (rfb != null)
				labelDisplay = rfb.getFormatCode();
			// A null label generator turns section labels off; the next block is skipped in that
			// case, so it never casts a null generator.
			if ("NO".equals(labelTitleStyle) || "NO".equals(labelDisplay)) {
				piePlot.setLabelGenerator(null);
			}

			// defaults
			int fontStyle = Font.PLAIN;
			// Fallback font values for the CUSTOM branch; the DEFAULT branch replaces size, family
			// and colour with its own defaults.
			int fontSize = 25;
			String fontFamily = "";
			String fontColour = "#000000";

			if (!"NO".equals(labelTitleStyle) && !"NO".equals(labelDisplay)) {

				// The number format follows the chart's Y field unless a series selection is
				// active and reports a positive series id, which then wins.
				int selyId = -1;

				ChartFieldBean chartField = rwb.getChartField(new Integer(chartId), "Y");
				if (chartField != null) {
					selyId = chartField.getFieldId();
				}
				if (getSeriesSelectionOptions().size() > 0) {
					int currentSelectedSeries = ReportSeriesSelection.getCurrentSelectedSeries(rwb, chartId);
					selyId = (currentSelectedSeries > 0 ? currentSelectedSeries : selyId);
				}

				// Without a Y field a plain DecimalFormat is used for the values.
				DecimalFormat labelDecimalFormat = new DecimalFormat();
				if (selyId != -1)
					labelDecimalFormat = generateDecimalFormatForField(new Integer(selyId));

				// bLab, pLab and vLab are 0/1 flags from LABELDISPLAYCATEGORY, LABELDISPLAYVALUE
				// and LABELDISPLAYPERCENTAGE; only the exact code YES sets them.
				int bLab = 0;
				int pLab = 0;
				int vLab = 0;
				StringBuffer sFormat = new StringBuffer();
				rfb = getFormat("LABELDISPLAYCATEGORY");
				if (rfb != null && rfb.getFormatCode() != null && rfb.getFormatCode().equals("YES")) {
					bLab = 1;
				}

				rfb = getFormat("LABELDISPLAYVALUE");
				if (rfb != null && rfb.getFormatCode() != null && rfb.getFormatCode().equals("YES")) {
					pLab = 1;
				}

				rfb = getFormat("LABELDISPLAYPERCENTAGE");
				if (rfb != null && rfb.getFormatCode() != null && rfb.getFormatCode().equals("YES")) {
					vLab = 1;
				}

				// In the pattern, {0} is the key, {1} the value and {2} the percentage. With all
				// three flags on it reads {0}: {1} ({2}); with category and percentage it reads
				// {0}: {2}. Value and percentage give {1} ({2}), and no flags fall back to {0}
				// alone.
				if (bLab == 1 || (bLab == 0 && pLab == 0 && vLab == 0)) {
					sFormat.append("{0}");
				}

				if (pLab == 1) {
					if (bLab == 1) {
						sFormat.append(": ");
					}
					sFormat.append("{1}");
				}

				if (vLab == 1) {

					if (bLab == 1 && pLab == 0) {
						sFormat.append(": ");
					}
					else if (pLab == 1) {
						sFormat.append(" (");
					}

					sFormat.append("{2}");

					if (pLab == 1) {
						sFormat.append(")");
					}
				}
				// The new generator keeps the percent format of the plot's current generator and
				// swaps in the pattern and the field's number format.
				StandardPieSectionLabelGenerator generator = new StandardPieSectionLabelGenerator(sFormat.toString(),
						labelDecimalFormat,
						((StandardPieSectionLabelGenerator) piePlot.getLabelGenerator()).getPercentFormat());
				piePlot.setLabelGenerator(generator);
			}

			// The CUSTOM style reads every label appearance format; any absent one keeps the
			// default set here or earlier.
			if ("CUSTOM".equals(labelTitleStyle)) {
				String bgColour = null;
				String bgColour2 = null;
				String bgStyle;
				String gradStyle = "";
				String brdStyle;
				String brdColour = null;
				Color bColour = null;
				double lineWidth = 1;

				rfb = getFormat("LABELTITLEHIDELINE");

				if (rfb != null && rfb.getFormatCode().equals("YES")) {
					piePlot.setLabelLinksVisible(false);
				}

				// Without LABELTITLESHADOWCOLOUR the label shadow is fully transparent (alpha 0),
				// which hides it.
				rfb = getFormat("LABELTITLESHADOWCOLOUR");
				if (rfb != null) {
					piePlot.setLabelShadowPaint(UtilString.getColour(rfb.getFormatCode()));
				}
				else {
					piePlot.setLabelShadowPaint(new Color(0, 0, 0, 0));
				}
				// Font Style
				rfb = getFormat("LABELTITLEFONTSTYLE");
				// Font styles are added as bit values: PLAIN is 0, ITALIC 2 and BOLD 1, so italic
				// plus bold gives 3.
				if (rfb != null) {
					if ("ITALIC".equals(rfb.getFormatCode())) {
						fontStyle = Font.ITALIC;
					}
				}

				// Font Weight
				rfb = getFormat("LABELTITLEFONTWEIGHT");
				if (rfb != null) {
					if ("BOLD".equals(rfb.getFormatCode())) {
						fontStyle += Font.BOLD;
					}

				}

				// Font Size
				rfb = getFormat("LABELTITLEFONTSIZE");
				// The size code must carry a pt suffix, e.g. 12pt yields 12; a code without pt
				// makes substring throw, and the outer catch then ends formatLabels.
				if (rfb != null) {
					fontSize = Integer
							.parseInt(rfb.getFormatCode().substring(0, rfb.getFormatCode().indexOf("pt")));
				}

				// Font Family
				rfb = getFormat("LABELTITLEFONTFAMILY");
				if (rfb != null) {
					fontFamily = rfb.getFormatCode();
				}

				// Font Colour
				rfb = getFormat("LABELTITLEFONTCOLOUR");
				if (rfb != null) {
					fontColour = rfb.getFormatCode();
				}

				if ("CUSTOM".equals(labelTitleStyle)) {
					piePlot.setLabelFont(FontCache.getFont(fontFamily, fontStyle, fontSize));

					if (!"".equals(fontColour))
						piePlot.setLabelPaint(UtilString.getColour(fontColour));
				}

				// Background Colour
				rfb = getFormat("LABELBACKGROUNDCOLOUR");
				if (rfb != null) {
					bgColour = rfb.getFormatCode();
				}

				// Background Colour 2
				rfb = getFormat("LABELBACKGROUNDCOLOUR2");
				if (rfb != null) {
					bgColour2 = rfb.getFormatCode();
				}

				// Background Style
				rfb = getFormat("LABELBACKGROUNDSTYLE");
				if (rfb != null) {
					bgStyle = rfb.getFormatCode();
				}
				else
					bgStyle = "SOLID";

				// Background Gradient Style
				rfb = getFormat("LABELBACKGROUNDGRADIENTSTYLE");
				if (rfb != null) {
					gradStyle = rfb.getFormatCode();
				}
				// Border Style
				rfb = getFormat("LABELBORDERSTYLE");
				if (rfb != null) {
					brdStyle = rfb.getFormatCode();
				}
				else
					brdStyle = "SOLID";
				// Border Colour
				rfb = getFormat("LABELBORDERCOLOUR");
				if (rfb != null) {
					brdColour = rfb.getFormatCode();
				}
				// Border Width
				rfb = getFormat("LABELBORDERWIDTH");
				if (rfb != null) {
					lineWidth = rfb.getFormatValue().floatValue();
				}
				else
					lineWidth = 1;
				// The label background is a gradient built from style, two colours and gradient
				// style over a 500 by 500 area; with no first colour it is transparent.
				if (bgColour != null) {
					piePlot.setLabelBackgroundPaint(UtilString.getGradient(bgStyle, bgColour, bgColour2, gradStyle,
							500, 500));
				}
				else
					piePlot.setLabelBackgroundPaint(new Color(0, 0, 0, 0));

				if (brdColour != null)
					bColour = UtilString.getColour(brdColour);
				else
					bColour = new Color(0, 0, 0, 0);

				// A NONE border style wins over any border colour or width by drawing a
				// zero-width, fully transparent outline.
				if (brdStyle.equals("NONE")) {
					lineWidth = 0;
					bColour = new Color(0, 0, 0, 0);
				}

				piePlot.setLabelOutlinePaint(bColour);
				piePlot.setLabelOutlineStroke(new BasicStroke((float) lineWidth));
			}
			else if ("DEFAULT".equals(labelTitleStyle)) {
				// Its own try means a failure reading organisation parameters only logs, without
				// going to printChartErrorInfo.
				try {
					OrgCache ocInstance = OrgCache.getInstance();

					// LABELFONTSIZE uses the same pt suffix form as the custom size, e.g. 10pt
					// gives 10; missing parameters fall back to 11, SansSerif and #000000.
					String labelSize = ocInstance.getOrgParm(getIpClientOrg(), "LABELFONTSIZE");

					if (labelSize != null) {
						fontSize = Integer.parseInt(labelSize.substring(0, labelSize.indexOf("pt")));
					}
					else
						fontSize = 11;

					String labelFont = ocInstance.getOrgParm(getIpClientOrg(), "LABELFONTFAMILY");

					if (labelFont != null)
						fontFamily = labelFont;
					else
						fontFamily = "SansSerif";

					String labelColour = ocInstance.getOrgParm(getIpClientOrg(), "LABELFONTCOLOUR");

					if (labelColour != null)
						fontColour = labelColour;
					else
						fontColour = "#000000";

					piePlot.setLabelFont(FontCache.getFont(fontFamily, Font.PLAIN, fontSize));

					if (!fontColour.equals(""))
						piePlot.setLabelPaint(UtilString.getColour(fontColour));

				}
				catch (Exception e) {
					logger.error("Error setting label defaults for chart.", e);
				}

			}

		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb);
		}
	}

	/**
	 * Sets the colours of a pie chart based on report format.
	 * 
	 * @param piePlot
	 */
	public void setPieColours(PiePlot piePlot) {
		// Chooses one paint per section. Mono mode blends a base colour toward white. Otherwise
		// each section takes the first non-null of the metric-condition colour, ref code colour,
		// series format colour and custom palette entry. Nothing is painted here when the
		// organisation has no CUSTOMSCHEME palette or it decodes to no colours.
		try {
			// get conditional colour controller.
			ColourConditionalController controller = getColourController();

			// get conditional colour (order of precedence) // never used
			HashMap colRGBCodes = new HashMap();

			// Get refcode colours
			HashMap refCodeColours = OrgCache.getInstance().getRefCodeColours(
						        rwb.getReportHeader().getIpOrg());

			// Both flags are cleared on every call and raised again when a section key matches a
			// ref code colour or sections are coloured by a metric condition.
			rwb.setColouredRefCode(false);
			rwb.setColouredMetric(false);
			ReportFormatBean rfb = getFormat("CHARTCOLOURSCHEME");

			// CHARTCOLOURSCHEME sets the initial mode; conditionalByMetric starts true, so without
			// COLOURTYPE only the controller decides metric colouring.
			boolean reflst = rfb != null && "REFCODE".equals(rfb.getFormatCode());
			boolean mono = rfb != null && "MONO".equals(rfb.getFormatCode());
			boolean conditionalByMetric = true;

			// COLOUR TYPE overrides CHARTCOLOURSCHEME
			rfb = getFormat("COLOURTYPE");
			// A non-empty COLOURTYPE replaces all three modes, so a code that matches none of them
			// turns them all off.
			if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
				reflst = "REFCODE".equals(rfb.getFormatCode());
				mono = "MONO".equals(rfb.getFormatCode());
				conditionalByMetric = "CONDITIONAL".equals(rfb.getFormatCode());
			}

			// In mono mode each section is tinted from getMonoBase toward white, and ref code
			// colours only raise the rwb flag without changing the paint.
			if (mono) {
				rfb = getFormat("MONOBASE");
				PieDataset pieDataSet = piePlot.getDataset();

				int totRecs = pieDataSet.getItemCount();
				// The blend step is 100 divided by the section count: with 4 sections the factors
				// passed are 0, 0.25, 0.5 and 0.75. With no sections the loop body never runs.
				double cCInt = 100;
				if (totRecs > 0)
					cCInt = cCInt / (double) totRecs; // set colour increment

				Color baseCol = getMonoBase();
				for (int i = 0; i < totRecs; i++) {
					String refCol = (String) refCodeColours.get(pieDataSet.getKey(i).toString().toLowerCase());
					if (refCol != null) {
						rwb.setColouredRefCode(true);
					}
					Color newCol = UtilColour.getIntermediateColor(baseCol, Color.WHITE, (cCInt * i) / 100);

					piePlot.setSectionPaint(piePlot.getDataset().getKey(i), newCol);

				}
			}
			else {
				// apply custom scheme is available
				String mpiePal = OrgCache.getInstance().getOrgParm(getIpClientOrg(), "CUSTOMSCHEME");
				ArrayList pal = null;

				// The palette comes from the client org's CUSTOMSCHEME parameter and also serves
				// as the last fallback for every section.
				if (mpiePal != null) {
					pal = UtilString.decodeColorString(mpiePal);
				}

				if (pal != null && pal.size() != 0) {
					Iterator palIter = pal.iterator();

					// Metric colouring needs a non-OLAP report dataset, a PieDataSet for the plot,
					// conditional mode and a controller from getColourController.
					boolean colourByMetric = false;
					DefaultPieDataset ds = (DefaultPieDataset) piePlot.getDataset();

					//no support by olap reports for conditional in the series data colouring.
                	if (!(rwb.getDataSet() instanceof OlapDataSet)) {
                		if (ds instanceof PieDataSet) {
                    		if(conditionalByMetric && controller != null) {
                    			colourByMetric = true;
                    		}
                    	}
                	}

					int totRecs = ds.getItemCount();
					List fields = null;
					boolean isPivot = "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());

					fields = rwb.getChartFields(new Integer(chartId), "Y");
					// Precedence per section: the metric colour is taken first; a ref code colour
					// (matched on the lower-cased key) applies only if that left c null. Series
					// formats and then the palette come next.
					for (int i = 0; i < totRecs; i++) {
						Paint c = null;
						String refCol = null;
						if (reflst) {
							refCol = (String) refCodeColours.get(ds.getKey(i).toString().toLowerCase());
						}

						// conditional colors
						if (colourByMetric && ds instanceof PieDataSet) {
							rwb.setColouredMetric(true);
							c = controller.getColorForVal(((PieDataSet) ds).getColourObject(i));
						}

						if (refCol != null) {
							rwb.setColouredRefCode(true);
							if (c == null) {
								c = UtilString.getGradient("SOLID", refCol, null, null, 0, 0);
							}
						}

						if (c == null) {
							String cf = "";
							int colourId = -1;
							rfb = null;
							// A PieDataSet section i reads SERIESCOLOR followed by i+1, e.g.
							// SERIESCOLOR3 for the third. Other datasets use id i+1 for pivot
							// output, otherwise the i-th Y field's chart field id, and need
							// SERIESSTYLE SOLID before SERIESCOLOR is read.
							if (ds instanceof PieDataSet) {
								rfb = getFormat("SERIESCOLOR" + Integer.toString(i + 1));
							}
							else {
								if (isPivot) {
									colourId = i + 1;
								}
								else {
									colourId = ((ChartFieldBean) fields.get(i)).getChartFieldId().intValue();
								}
								rfb = getFormat("SERIESSTYLE", new Integer(colourId));
								if (rfb != null && "SOLID".equals(rfb.getFormatCode())) {
									rfb = getFormat("SERIESCOLOR", new Integer(colourId));
								}
								else {
									rfb = null;
								}
							}

							if (rfb != null) {
								cf = rfb.getFormatCode();
								c = UtilString.getGradient("SOLID", cf, null, null, 0, 0);
							}
						}

						// The palette iterator restarts when exhausted and advances only for
						// sections that reach this step; with 3 colours and 5 such sections, the
						// fourth and fifth reuse the first and second colours.
						if (c == null) {
							if (pal.size() > 0) {
								if (!palIter.hasNext()) {
									palIter = pal.iterator();
								}
								c = (Paint) palIter.next();
							}
						}

						if (c != null) {
							piePlot.setSectionPaint(piePlot.getDataset().getKey(i), c);
						}

					}
				}
			}
		}
		catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * Explode the smallest or largest segement (or both).
	 * 
	 * @param piePlot
	 */
	private void explodeExtremes(PiePlot piePlot) {
		// Finds the largest and smallest section keys in one pass and explodes the one(s)
		// PIEEXPLODE names (MIN, MAX or BOTH) by a factor of 0.2. A missing format or NONE leaves
		// every section in place.
		Comparable keyMax = null;
		Comparable keyMin = null;
		ReportFormatBean rfb = null;

		try {
			rfb = getFormat("PIEEXPLODE");
			if (rfb != null) {
				String segment = rfb.getFormatCode();

				if (!"NONE".equals(segment)) {
					double max = 0;
					double min = 0;
					PieDataset pieDataSet = piePlot.getDataset();

					// Strict comparisons keep the first key on ties, e.g. values 5, 9, 2, 9 pick
					// the second item as max and the third as min. An empty dataset leaves both
					// keys null, so nothing is exploded.
					for (int i = 0, totRecs = pieDataSet.getItemCount(); i < totRecs; i++) {

						Comparable key = pieDataSet.getKey(i);
						Number value = pieDataSet.getValue(key);

						if (i == 0) {
							max = value.doubleValue();
							min = value.doubleValue();
						}

						if (value.doubleValue() > max) {
							max = value.doubleValue();
							keyMax = key;
						}
						else if (keyMax == null) {
							keyMax = key;
						}

						if (value.doubleValue() < min) {
							min = value.doubleValue();
							keyMin = key;
						}
						else if (keyMin == null) {
							keyMin = key;
						}
					}
					// When every value is equal, both keys are the first section, so BOTH explodes
					// that one section.
					if ("BOTH".equals(segment) || "MIN".equals(segment)) {
						if (keyMin != null)
							piePlot.setExplodePercent(keyMin, .2);
					}
					if ("BOTH".equals(segment) || "MAX".equals(segment)) {
						if (keyMax != null)
							piePlot.setExplodePercent(keyMax, .2);
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb);
		}
	}

	private void applyMultiPieFormats(MultiplePiePlot mPiePlot) {

	}

	/**
	 * Create the sub chart.
	 * 
	 * @param piePlot
	 *            plot
	 */
	private void createSubChart(PiePlot piePlot) {
		// The template chart has a transparent background, no legend and an empty 12-point plain
		// title placed at the bottom; setPieChart makes the multiple-pie plot draw each pie with
		// it.
		JFreeChart subChart = new JFreeChart(piePlot);
		TextTitle mTitle = this.chart.getTitle();
		subChart.setBackgroundPaint(new Color(0, 0, 0, 0));
		subChart.removeLegend();
		subChart.setTitle(new TextTitle(""));
		subChart.getTitle().setFont(new Font(subChart.getTitle().getFont().getName(), Font.PLAIN, 12));
		subChart.getTitle().setPosition(RectangleEdge.BOTTOM);
		((MultiplePiePlot) chart.getPlot()).setPieChart(subChart);
	}

	/**
	 * Single pies get a CustomPieToolTipGenerator and multiple pies a MultiPieTooltipGenerator set
	 * on the template plot. Both use the same Y-field number format choice as formatLabels and the
	 * default percent format.
	 */
	@Override
	protected void formatToolTip() {

		int selyId = -1;
		if (chart.getPlot() instanceof PiePlot) {

			PiePlot plot = (PiePlot) chart.getPlot();

			ChartFieldBean chartField = rwb.getChartField(new Integer(chartId), "Y");
			if (chartField != null) {
				selyId = chartField.getFieldId();
			}
			if (getSeriesSelectionOptions().size() > 0) {
				int currentSelectedSeries = ReportSeriesSelection.getCurrentSelectedSeries(rwb, chartId);
				selyId = (currentSelectedSeries > 0 ? currentSelectedSeries : selyId);
			}

			DecimalFormat labelDecimalFormat = generateDecimalFormatForField(new Integer(selyId));

			// The tooltip starts with the drill image markup for the X field, then key in bold,
			// value and percentage in brackets.
			String tt = getDrillImageString(rwb.getChartField(new Integer(chartId), "X").getFieldId());
			tt = tt + "<b>{0}</b>: {1} ({2})";
			ChartFieldBean rcfDate = rwb.getChartField(new Integer(chartId), "TIMEANIMATION");
			DateFormat dfmt = null;
			// A time-animation field adds a second line with its title and placeholder {4},
			// formatted with that field's date format; multi-chart reports leave it out and pass a
			// null date format.
			if (rcfDate != null && !rwb.isMultiChart()) {
				tt = tt + "<br />" + "<b>" + getFieldTitleWithDrillDown(rcfDate.getFieldId()) + "</b>: {4}";
				dfmt = generateDateFormatForField(rcfDate.getFieldId().intValue());
			}

			plot.setToolTipGenerator(new CustomPieToolTipGenerator(tt, labelDecimalFormat, NumberFormat
					.getPercentInstance(), dfmt));
		}
		else if (chart.getPlot() instanceof MultiplePiePlot) {
			MultiplePiePlot plot = (MultiplePiePlot) chart.getPlot();

			ChartFieldBean chartField = rwb.getChartField(new Integer(chartId), "Y");
			if (chartField != null) {
				selyId = chartField.getFieldId();
			}
			if (getSeriesSelectionOptions().size() > 0) {
				int currentSelectedSeries = ReportSeriesSelection.getCurrentSelectedSeries(rwb, chartId);
				selyId = (currentSelectedSeries > 0 ? currentSelectedSeries : selyId);
			}

			DecimalFormat labelDecimalFormat = generateDecimalFormatForField(new Integer(selyId));
			ChartFieldBean rcfX = rwb.getChartField(new Integer(chartId), "X");
			StringBuilder sb = new StringBuilder();
			sb.append(getDrillImageString(rcfX.getFieldId()));
			// The multi-pie pattern puts the X field title with placeholder {4} on a first line,
			// then key, value and percentage.
			sb.append("<b>" + getFieldTitleWithDrillDown(rcfX.getFieldId()) + ":</b> {4} <br />");
			sb.append("<b>{0}:</b> {1} ({2})");

			((PiePlot) plot.getPieChart().getPlot()).setToolTipGenerator(new MultiPieTooltipGenerator(sb.toString(),
					labelDecimalFormat, NumberFormat.getPercentInstance()));
		}
	}

	/**
	 * Set the Chart Base Image for the proportional chart.
	 * 
	 * @param plot
	 */
	private void setBaseImage(ImageProportionPlot plot) {
		// CHARTBASEIMG holds an image id; only ids above 0 are looked up in ImageCache, and images
		// whose status is DELETED are not set on the plot.
		ReportFormatBean rfb = null;

		try {
			rfb = getFormat("CHARTBASEIMG");
			if (rfb != null) {
				if (rfb.getFormatValue().intValue() > 0) {
					Integer imageId = rfb.getFormatValue();
					ReportImageItemBean cachedImage = ImageCache.getInstance().getImage(null, imageId);
					byte[] logBytes = null;
					logBytes = cachedImage.getBinaryData();
					// Decoding errors from ByteArrayToImage are ignored, so the plot then keeps
					// whatever image it had before.
					if (!"DELETED".equals(cachedImage.getImageStatusCode())) {
						try {

							plot.setImage(MIImageProcess.ByteArrayToImage(logBytes));

						}
						catch (Exception e) {
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb);
		}
	}

	/**
	 * Returns a controller only when the chart has a colour field, COLOURTYPE is CONDITIONAL and
	 * that field has conditional formatting; any other case returns null.
	 */
	private ColourConditionalController getColourController() {
		ChartFieldBean cfb = rwb.getChartColourField(chartId);
		if (cfb == null) {
			return null;
		}
		ReportFormatBean rfb = getFormat("COLOURTYPE");
		if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode())) {
			if ("CONDITIONAL".equals(rfb.getFormatCode())) {
				// Without conditional formatting on the colour field there are no conditions to
				// map, so setPieColours falls back to ref codes, series colours and the palette.
				if(!ChartUtil.isColourFieldHasConditionalFormatting(rwb, rwb.getChart(chartId))) {
					return null;
				}
				ColourConditionalController colourController = new ColourConditionalController(rwb, cfb.getFieldId());
				ConditionalLegendItemSource legendSourceInformation = new ConditionalLegendItemSource(
				        colourController.getColours(), ConditionalLegendItemSource.Style.CIRCLE);

				// On the three custom plot types the legend is fixed to the controller's condition
				// colours drawn as circles; other plot types keep their own legend items.
				Plot plot = chart.getPlot();
				if (plot instanceof CustomPiePlot) {
					CustomPiePlot piePlot = (CustomPiePlot) plot;
					piePlot.setFixedLegendItems(legendSourceInformation.getLegendItems());
				}
				else if (plot instanceof CustomPiePlot3D) {
					CustomPiePlot3D piePlot3d = (CustomPiePlot3D) plot;
					piePlot3d.setFixedLegendItems(legendSourceInformation.getLegendItems());
				}
				else if (plot instanceof CustomRingPlot) {
					CustomRingPlot ringPlot = (CustomRingPlot) plot;
					ringPlot.setFixedLegendItems(legendSourceInformation.getLegendItems());
				}

				return colourController;
			}
		}
		return null;
	}
}
