package com.brinorix.mi.charting.format;

import com.brinorix.mi.charting.BandedNumberAxis;
import com.brinorix.mi.charting.ColourConditionalController;
import com.brinorix.mi.charting.CustomXYLineAndShapeRenderer;
import com.brinorix.mi.charting.LegendItemSorter;
import com.brinorix.mi.charting.QuarterDateFormatter;
import com.brinorix.mi.custom.format.NumericFormatter;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.util.FontCache;
import com.brinorix.mi.util.ImageCache;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.report.ReportContext;
import com.brinorix.util.Const;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.StandardGradientPaintTransformer;

/**
 * Base of the chart formatters: applies the report's chart formats (the CHART report formats
 * of one chart) to a chart that has been built. format() runs the formatter's applyFormats()
 * and then formatToolTip(). The helpers read formats, turn field formats into number and date
 * formats, and set the parts every chart has (title, legend, backgrounds).
 */
public abstract class ChartFormatter {
	private static final Logger logger = Logger.getLogger(ChartFormatter.class);

	/** The colour used when no monochrome base colour is set. */
	private static final Color DEFAULT_MONO_BASE = new Color(0x00, 0x9E, 0xEC);

	protected JFreeChart chart;
	protected ReportContext context;
	protected ReportWrapperBean rwb;
	protected int chartId;

	public ChartFormatter(JFreeChart chart, ReportContext context, int chartId) {
		this.chart = chart;
		this.context = context;
		this.rwb = context.getReport();
		this.chartId = chartId;
	}

	/**
	 * Applies the chart's formats and then its tool tips.
	 */
	public void format() {
		try {
			applyFormats();
		} catch (Exception e) {
			logger.error("Error applying chart formats: " + e, e);
		}
		try {
			formatToolTip();
		} catch (Exception e) {
			logger.error("Error setting chart tool tips: " + e, e);
		}
	}

	protected abstract void applyFormats();

	protected abstract void formatToolTip();

	protected Integer getIpClientOrg() {
		return context.getIpClientOrg();
	}

	protected LanguageInfo getLanguageInfo() {
		return context.getLanguageInfo();
	}

	/**
	 * The chart format of the code, or null.
	 */
	protected ReportFormatBean getFormat(String formatCode) {
		return rwb.getReportFormat("CHART", null, formatCode, null, Integer.valueOf(chartId));
	}

	/**
	 * The chart format of the code for one series (chart field), or null.
	 */
	protected ReportFormatBean getFormat(String formatCode, Integer seriesId) {
		if (seriesId == null)
			return getFormat(formatCode);
		return rwb.getReportFormatForChartSeries(formatCode, Integer.valueOf(chartId), seriesId);
	}

	protected ReportFormatBean getFormat(String formatCode, int seriesId) {
		return getFormat(formatCode, Integer.valueOf(seriesId));
	}

	/**
	 * The chart format of the code stored against a field id (byField) or a series id.
	 */
	protected ReportFormatBean getFormat(String formatCode, int id, boolean byField) {
		if (byField)
			return rwb.getReportFormat("CHART", null, formatCode, Integer.valueOf(id), Integer.valueOf(chartId));
		return getFormat(formatCode, Integer.valueOf(id));
	}

	/**
	 * Logs a format that could not be applied.
	 */
	protected void printChartErrorInfo(ReportFormatBean rfb) {
		if (rfb == null)
			logger.error("Error applying a chart format of chart " + chartId);
		else
			logger.error("Error applying chart format of chart " + chartId + ": code " + rfb.getFormatCode() + ", value " + rfb.getFormatValue());
	}

	private static boolean isTrue(ReportFormatBean rfb, boolean defaultValue) {
		if (rfb == null || rfb.getFormatCode() == null)
			return defaultValue;
		return "TRUE".equalsIgnoreCase(rfb.getFormatCode()) || "YES".equalsIgnoreCase(rfb.getFormatCode());
	}

	private Color colour(String formatCode, Color defaultColour) {
		ReportFormatBean rfb = getFormat(formatCode);
		if (rfb == null || UtilString.isNullOrEmpty(rfb.getFormatCode()))
			return defaultColour;
		Color c = UtilString.getColour(rfb.getFormatCode());
		return c != null ? c : defaultColour;
	}

	private int intFormat(String formatCode, int defaultValue) {
		ReportFormatBean rfb = getFormat(formatCode);
		if (rfb == null)
			return defaultValue;
		if (rfb.getFormatValue() != null)
			return rfb.getFormatValue().intValue();
		if (rfb.getFormatCode() != null) {
			try {
				return Integer.parseInt(rfb.getFormatCode().replace("px", "").trim());
			} catch (NumberFormatException e) {
				// fall back to the default
			}
		}
		return defaultValue;
	}

	/**
	 * A font from the family, size (such as "14px"), weight (BOLD) and style (ITALIC) formats.
	 */
	private Font font(String familyCode, String sizeCode, String weightCode, String styleCode, Font defaultFont) {
		ReportFormatBean family = getFormat(familyCode);
		if (family == null || UtilString.isNullOrEmpty(family.getFormatCode()))
			return defaultFont;
		int size = intFormat(sizeCode, defaultFont.getSize());
		int style = Font.PLAIN;
		ReportFormatBean weight = getFormat(weightCode);
		if (weight != null && "BOLD".equals(weight.getFormatCode()))
			style |= Font.BOLD;
		ReportFormatBean italic = getFormat(styleCode);
		if (italic != null && "ITALIC".equals(italic.getFormatCode()))
			style |= Font.ITALIC;
		return FontCache.getFont(family.getFormatCode(), style, size);
	}

	/**
	 * Title: shown unless TITLEDISPLAY is false, in the title font and colour formats, aligned
	 * by CHARTTITLEALIGNMENT.
	 */
	protected void generateTitle(JFreeChart chart) {
		ReportFormatBean rfb = null;
		try {
			rfb = getFormat("TITLEDISPLAY");
			if (!isTrue(rfb, true)) {
				chart.setTitle((TextTitle) null);
				return;
			}
			TextTitle title = chart.getTitle();
			if (title == null)
				return;
			title.setFont(font("TITLEFONTFAMILY", "TITLEFONTSIZE", "TITLEFONTWEIGHT", "TITLEFONTSTYLE", title.getFont()));
			title.setPaint(colour("TITLEFONTCOLOUR", (Color) (title.getPaint() instanceof Color ? title.getPaint() : Color.DARK_GRAY)));
			rfb = getFormat("CHARTTITLEALIGNMENT");
			if (rfb != null && "LEFT".equals(rfb.getFormatCode()))
				title.setHorizontalAlignment(HorizontalAlignment.LEFT);
			else if (rfb != null && "RIGHT".equals(rfb.getFormatCode()))
				title.setHorizontalAlignment(HorizontalAlignment.RIGHT);
			else
				title.setHorizontalAlignment(HorizontalAlignment.CENTER);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb);
		}
	}

	/**
	 * Legend: hidden when SHOWLEGEND is false, else placed by LEGENDPOSITION (NORTH, SOUTH,
	 * EAST, WEST) with the legend background and border formats.
	 */
	protected void generateLegend(JFreeChart chart) {
		ReportFormatBean rfb = null;
		try {
			LegendTitle legend = chart.getLegend();
			if (legend == null)
				return;
			rfb = getFormat("SHOWLEGEND");
			legend.setVisible(isTrue(rfb, true));
			rfb = getFormat("LEGENDPOSITION");
			String position = rfb == null || rfb.getFormatCode() == null ? "SOUTH" : rfb.getFormatCode();
			if ("NORTH".equals(position))
				legend.setPosition(RectangleEdge.TOP);
			else if ("EAST".equals(position))
				legend.setPosition(RectangleEdge.RIGHT);
			else if ("WEST".equals(position))
				legend.setPosition(RectangleEdge.LEFT);
			else
				legend.setPosition(RectangleEdge.BOTTOM);
			Color background = colour("LEGENDBACKGROUNDCOLOUR", null);
			if (background != null)
				legend.setBackgroundPaint(background);
			rfb = getFormat("LEGENDBORDERSTYLE");
			if (rfb != null && "NONE".equals(rfb.getFormatCode())) {
				legend.setFrame(BlockBorder.NONE);
			} else {
				Color border = colour("LEGENDBORDERCOLOUR", null);
				if (border != null) {
					int width = intFormat("LEGENDBORDERWIDTH", 1);
					legend.setFrame(new BlockBorder(width, width, width, width, border));
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb);
		}
	}

	/**
	 * Plot: background colour (a gradient with PLOTBACKGROUNDSTYLE GRADIENT) and border from the
	 * plot background and border formats.
	 */
	protected void generatePlot(Plot plot) {
		ReportFormatBean rfb = null;
		try {
			Color background = colour("PLOTBACKGROUNDCOLOUR", null);
			if (background != null) {
				rfb = getFormat("PLOTBACKGROUNDSTYLE");
				Color background2 = colour("PLOTBACKGROUNDCOLOUR2", null);
				if (rfb != null && "GRADIENT".equals(rfb.getFormatCode()) && background2 != null)
					plot.setBackgroundPaint(new GradientPaint(0, 0, background, 0, 1000, background2));
				else
					plot.setBackgroundPaint(background);
			}
			rfb = getFormat("PLOTBORDERSTYLE");
			if (rfb != null && "NONE".equals(rfb.getFormatCode())) {
				plot.setOutlineVisible(false);
			} else {
				Color border = colour("PLOTBORDERCOLOUR", null);
				if (border != null) {
					plot.setOutlineVisible(true);
					plot.setOutlinePaint(border);
					plot.setOutlineStroke(new BasicStroke(intFormat("PLOTBORDERWIDTH", 1)));
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb);
		}
	}

	/**
	 * Chart background: the BACKGROUNDCOLOUR (a gradient with BACKGROUNDSTYLE GRADIENT) and the
	 * CHARTBGIMG image at CHARTBGIMGOPACITY percent.
	 */
	protected void setChartBackgroundImage(JFreeChart chart) {
		ReportFormatBean rfb = null;
		try {
			Color background = colour("BACKGROUNDCOLOUR", null);
			if (background != null) {
				rfb = getFormat("BACKGROUNDSTYLE");
				Color background2 = colour("BACKGROUNDCOLOUR2", null);
				if (rfb != null && "GRADIENT".equals(rfb.getFormatCode()) && background2 != null)
					chart.setBackgroundPaint(new GradientPaint(0, 0, background, 0, 1000, background2));
				else
					chart.setBackgroundPaint(background);
			}
			rfb = getFormat("CHARTBGIMG");
			Image image = loadImage(rfb);
			if (image != null) {
				chart.setBackgroundImage(image);
				chart.setBackgroundImageAlpha(intFormat("CHARTBGIMGOPACITY", 50) / 100f);
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb);
		}
	}

	/**
	 * Plot background image: PLOTBGIMG at PLOTBGIMGOPACITY percent.
	 */
	protected void setPlotBackgroundImage(Plot plot) {
		ReportFormatBean rfb = null;
		try {
			rfb = getFormat("PLOTBGIMG");
			Image image = loadImage(rfb);
			if (image != null) {
				plot.setBackgroundImage(image);
				plot.setBackgroundImageAlpha(intFormat("PLOTBGIMGOPACITY", 50) / 100f);
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb);
		}
	}

	/**
	 * The image whose id a format holds as its value; null when there is none or it is deleted.
	 */
	private Image loadImage(ReportFormatBean rfb) throws Exception {
		if (rfb == null || rfb.getFormatValue() == null || rfb.getFormatValue().intValue() <= 0)
			return null;
		ReportImageItemBean cachedImage = ImageCache.getInstance().getImage(null, Integer.valueOf(rfb.getFormatValue().intValue()));
		if (cachedImage == null || "DELETED".equals(cachedImage.getImageStatusCode()))
			return null;
		return MIImageProcess.ByteArrayToImage(cachedImage.getBinaryData());
	}

	/**
	 * Bands every other tick interval of the axis in BANDCOLOUR at BANDOPACITY percent, when a
	 * band colour is set and the axis can draw bands.
	 */
	protected void setBandStriping(ValueAxis axis) {
		ReportFormatBean rfb = null;
		try {
			if (!(axis instanceof BandedNumberAxis))
				return;
			rfb = getFormat("BANDCOLOUR");
			if (rfb == null || UtilString.isNullOrEmpty(rfb.getFormatCode()))
				return;
			Color band = UtilString.getColour(rfb.getFormatCode());
			if (band == null)
				return;
			int opacity = Math.max(0, Math.min(100, intFormat("BANDOPACITY", 100)));
			((BandedNumberAxis) axis).setBandPaint(new Color(band.getRed(), band.getGreen(), band.getBlue(), opacity * 255 / 100));
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			printChartErrorInfo(rfb);
		}
	}

	/**
	 * Where grid lines are shown (SHOWGRIDLINES: ALL, NONE, HORIZONTAL, VERTICAL); with
	 * GRIDLINESDEFAULT DEFAULT, the organisation's setting.
	 */
	protected String getShowGridlineLocation() throws Exception {
		ReportFormatBean defaults = getFormat("GRIDLINESDEFAULT");
		if (defaults == null || "DEFAULT".equals(defaults.getFormatCode())) {
			String orgValue = OrgCache.getInstance().getOrgParm(getIpClientOrg(), "SHOWGRIDLINES");
			if (!UtilString.isNullOrEmpty(orgValue))
				return orgValue;
		}
		ReportFormatBean rfb = getFormat("SHOWGRIDLINES");
		return rfb == null || rfb.getFormatCode() == null ? "ALL" : rfb.getFormatCode();
	}

	/**
	 * A colour from the chart format, or from the organisation parameter when the chart's
	 * default format says to use the default.
	 * @throws Exception when neither gives a colour
	 */
	protected Color getColorValueFromOrg(String formatCode, String orgParameter, String defaultFormatCode) throws Exception {
		String value = valueFromOrg(formatCode, orgParameter, defaultFormatCode);
		Color c = UtilString.getColour(value);
		if (c == null)
			throw new Exception("No colour for " + formatCode);
		return c;
	}

	/**
	 * A whole number from the chart format, or from the organisation parameter when the chart's
	 * default format says to use the default.
	 * @throws Exception when neither gives a number
	 */
	protected Integer getIntegerValueFromOrg(String formatCode, String orgParameter, String defaultFormatCode) throws Exception {
		return Integer.valueOf(valueFromOrg(formatCode, orgParameter, defaultFormatCode).replace("px", "").trim());
	}

	private String valueFromOrg(String formatCode, String orgParameter, String defaultFormatCode) throws Exception {
		ReportFormatBean defaults = getFormat(defaultFormatCode);
		if (defaults == null || "DEFAULT".equals(defaults.getFormatCode()) || isTrue(defaults, false)) {
			String orgValue = OrgCache.getInstance().getOrgParm(getIpClientOrg(), orgParameter);
			if (!UtilString.isNullOrEmpty(orgValue))
				return orgValue;
		}
		ReportFormatBean rfb = getFormat(formatCode);
		if (rfb != null && !UtilString.isNullOrEmpty(rfb.getFormatCode()))
			return rfb.getFormatCode();
		if (rfb != null && rfb.getFormatValue() != null)
			return rfb.getFormatValue().toString();
		throw new Exception("No value for " + formatCode);
	}

	/**
	 * The number format of a field's numeric format parameters (decimal places, prefix, suffix).
	 */
	protected DecimalFormat generateDecimalFormatForField(Integer fieldId) {
		DecimalFormat result = new DecimalFormat();
		if (fieldId == null)
			return result;
		Map<String, ReportFieldParameterBean> parameters = rwb.getMergedFieldParameters(fieldId, NumericFormatter.class.getName());
		if (parameters == null)
			return result;
		ReportFieldParameterBean rfpb = parameters.get("DECIMALPLACES");
		if (rfpb != null && rfpb.getParameterValue() != null) {
			try {
				int places = Integer.parseInt(rfpb.getParameterValue());
				result.setMaximumFractionDigits(places);
				result.setMinimumFractionDigits(places);
			} catch (NumberFormatException e) {
				// keep the default
			}
		}
		rfpb = parameters.get("PREFIX");
		if (rfpb != null && rfpb.getParameterValue() != null) {
			result.setPositivePrefix(rfpb.getParameterValue());
			result.setNegativePrefix(rfpb.getParameterValue() + "-");
		}
		rfpb = parameters.get("SUFFIX");
		if (rfpb != null && rfpb.getParameterValue() != null) {
			result.setPositiveSuffix(rfpb.getParameterValue());
			result.setNegativeSuffix(rfpb.getParameterValue());
		}
		return result;
	}

	protected DecimalFormat generateDecimalFormatForField(int fieldId) {
		return generateDecimalFormatForField(Integer.valueOf(fieldId));
	}

	/**
	 * Applies the decimal places, prefix and suffix formats to the number format; with the hide
	 * format set, negative values have no prefix.
	 */
	protected void setDecimalFormatForReportFormat(ReportFormatBean decimalPlaces, ReportFormatBean prefix, ReportFormatBean suffix,
			ReportFormatBean hideNegativePrefix, DecimalFormat format) {
		if (decimalPlaces != null && decimalPlaces.getFormatCode() != null) {
			try {
				int places = Integer.parseInt(decimalPlaces.getFormatCode());
				format.setMaximumFractionDigits(places);
				format.setMinimumFractionDigits(places);
			} catch (NumberFormatException e) {
				printChartErrorInfo(decimalPlaces);
			}
		}
		if (prefix != null && prefix.getFormatCode() != null) {
			format.setPositivePrefix(prefix.getFormatCode());
			if (isTrue(hideNegativePrefix, false))
				format.setNegativePrefix("-");
			else
				format.setNegativePrefix(prefix.getFormatCode() + "-");
		}
		if (suffix != null && suffix.getFormatCode() != null) {
			format.setPositiveSuffix(suffix.getFormatCode());
			format.setNegativeSuffix(suffix.getFormatCode());
		}
	}

	/**
	 * The date format the field is shown in, from its date, time, timestamp or date part
	 * formatter; null when the field has none.
	 */
	protected DateFormat generateDateFormatForField(Integer fieldId) {
		if (fieldId == null)
			return null;
		try {
			ReportFieldBean rfb = rwb.getFields().get(fieldId);
			if (rfb == null || rfb.getCustomDataType() == null)
				return null;
			String cdt = rfb.getCustomDataType();
			Map<String, ReportFieldParameterBean> parameters = rwb.getMergedFieldParameters(fieldId, cdt);
			String datePattern = "";
			String timePattern = "";
			String divider = "";
			if (cdt.endsWith(".DateFormatter")) {
				datePattern = parameter(parameters, "DATEFORMAT");
			} else if (cdt.endsWith(".TimeFormatter")) {
				timePattern = rwb.getMappedFormatParameter(fieldId + "|" + cdt + "|TIMEFORMAT");
			} else if (cdt.endsWith(".TimestampFormatter")) {
				datePattern = parameter(parameters, "DATEFORMAT");
				timePattern = rwb.getMappedFormatParameter(fieldId + "|" + cdt + "|TIMEFORMAT");
				divider = " ";
			} else if (cdt.endsWith(".DatePartFormatter")) {
				String part = parameter(parameters, "FORMAT");
				if ("QUARTER".equals(part))
					return new QuarterDateFormatter();
				if ("YEAR".equals(part))
					datePattern = "yyyy";
				else if ("MONTHNAME".equals(part))
					datePattern = "MMMM";
				else if ("MONTH".equals(part))
					datePattern = "M";
				else if ("WEEKOFYEAR".equals(part))
					datePattern = "w";
				else if ("DAYOFMONTH".equals(part))
					datePattern = "d";
				else if ("DAYOFWEEK".equals(part))
					datePattern = "u";
				else if ("DAYNAME".equals(part))
					datePattern = "EEEE";
			}
			if ("CUSTOM".equals(datePattern))
				datePattern = rwb.getMappedFormatParameter(fieldId + "|" + cdt + "|CUSTOMFORMAT");
			String pattern = (datePattern == null ? "" : datePattern) + divider + (timePattern == null ? "" : timePattern);
			return pattern.trim().length() == 0 ? null : new SimpleDateFormat(pattern.trim());
		} catch (Exception e) {
			logger.error("Error setting date format for field " + fieldId + ": " + e, e);
			return null;
		}
	}

	protected DateFormat generateDateFormatForField(int fieldId) {
		return generateDateFormatForField(Integer.valueOf(fieldId));
	}

	private static String parameter(Map<String, ReportFieldParameterBean> parameters, String name) {
		if (parameters == null)
			return "";
		ReportFieldParameterBean p = parameters.get(name);
		return p == null || p.getParameterValue() == null ? "" : p.getParameterValue();
	}

	/**
	 * The name of the field as shown on the chart, in the user's language. When the field is
	 * drilled down, the name of the level it has been drilled to.
	 */
	public static String getFieldTitleWithDrillDown(Integer fieldId, ReportWrapperBean rwb, LanguageInfo languageInfo) {
		if (fieldId == null)
			return "";
		ReportFieldBean field = rwb.getFields().get(fieldId);
		if (field == null)
			return "";
		ReportFieldTemplateBean template = rwb.getTemplateForField(fieldId);
		if (template != null && rwb.getDrillDownMap() != null) {
			ReportFieldTemplateBean drilled = template;
			while (drilled != null && rwb.getDrillDownMap().containsKey(drilled.getFieldTemplateId())) {
				if (drilled.getChildFieldTemplateId() == null || Const.ZERO.equals(drilled.getChildFieldTemplateId()))
					break;
				ReportFieldTemplateBean child = rwb.getReportFieldTemplates().get(drilled.getChildFieldTemplateId());
				if (child == null)
					break;
				drilled = child;
			}
			template = drilled;
		}
		return TranslationCache.getInstance(languageInfo).getReportFieldName(rwb.getReportHeader().getPublishUUID(), field, template,
				rwb.getReportView().getPublishUUID());
	}

	protected String getFieldTitleWithDrillDown(Integer fieldId) {
		return getFieldTitleWithDrillDown(fieldId, rwb, getLanguageInfo());
	}

	/**
	 * The drill icon put in front of a tool tip when the field can be drilled into; "" otherwise.
	 */
	protected String getDrillImageString(Integer fieldId) {
		if (fieldId == null)
			return "";
		ReportFieldTemplateBean template = rwb.getTemplateForField(fieldId);
		if (template == null || template.getChildFieldTemplateId() == null || Const.ZERO.equals(template.getChildFieldTemplateId()))
			return "";
		return "<img src=\"images/drill_down.png\" alt=\"\" /> ";
	}

	protected String getDrillImageString(int fieldId) {
		return getDrillImageString(Integer.valueOf(fieldId));
	}

	/**
	 * A tool tip template with one line per field: the field's name and its placeholder, such
	 * as "<b>Region:</b> {0}".
	 */
	protected String createStandardTooltipTemplate(List<KeyValuePair> fields) {
		StringBuffer sb = new StringBuffer();
		for (KeyValuePair pair : fields) {
			Object value = pair.getValue();
			if (!(value instanceof Integer))
				continue;
			if (sb.length() > 0)
				sb.append("<br />");
			sb.append(getDrillImageString((Integer) value));
			sb.append("<b>").append(getFieldTitleWithDrillDown((Integer) value)).append(":</b> ").append(pair.getKey());
		}
		return sb.toString();
	}

	/**
	 * The series the user can pick from in series selection (empty when the chart offers none).
	 */
	protected List<String> getSeriesSelectionOptions() {
		List<String> options = rwb.getChartShowSeriesList(Integer.valueOf(chartId));
		return options != null ? options : new ArrayList<String>();
	}

	/**
	 * The base colour of a monochrome chart: MONOBASE, or the organisation's default.
	 */
	protected Color getMonoBase() {
		Color base = colour("MONOBASE", null);
		if (base != null)
			return base;
		try {
			Color orgBase = UtilString.getColour(OrgCache.getInstance().getOrgParm(getIpClientOrg(), "MONOBASE"));
			if (orgBase != null)
				return orgBase;
		} catch (Exception e) {
			logger.debug("No organisation monochrome colour: " + e);
		}
		return DEFAULT_MONO_BASE;
	}

	/**
	 * True for a pivot chart coloured in shades of one colour (COLOURTYPE MONO).
	 */
	protected boolean isMonochromePivot() {
		if (!"PIVOT".equals(rwb.getReportHeader().getDataOutputCode()))
			return false;
		ReportFormatBean rfb = getFormat("COLOURTYPE");
		return rfb != null && "MONO".equals(rfb.getFormatCode());
	}

	/**
	 * The line of a series from SERIESLINETHICKNESS and SERIESLINESTYLE (SOLID, DASHED,
	 * DOTTED); null when neither is set.
	 */
	protected Stroke getSeriesStroke(Integer seriesId) {
		return getSeriesStroke(seriesId, 0);
	}

	/**
	 * As getSeriesStroke, at least minimumWidth wide.
	 */
	protected Stroke getSeriesStroke(Integer seriesId, int minimumWidth) {
		ReportFormatBean thickness = getFormat("SERIESLINETHICKNESS", seriesId);
		ReportFormatBean style = getFormat("SERIESLINESTYLE", seriesId);
		if (thickness == null && style == null && minimumWidth <= 0)
			return null;
		float width = 1f;
		if (thickness != null) {
			if (thickness.getFormatValue() != null)
				width = thickness.getFormatValue().floatValue();
			else if (thickness.getFormatCode() != null) {
				try {
					width = Float.parseFloat(thickness.getFormatCode());
				} catch (NumberFormatException e) {
					printChartErrorInfo(thickness);
				}
			}
		}
		width = Math.max(width, minimumWidth);
		String lineStyle = style == null ? null : style.getFormatCode();
		if ("DASHED".equals(lineStyle))
			return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f, new float[] { 6f * width, 4f * width }, 0f);
		if ("DOTTED".equals(lineStyle))
			return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[] { 1f, 3f * width }, 0f);
		return new BasicStroke(width);
	}

	/**
	 * The default shape of the series at the position, taken from the standard sequence.
	 */
	protected Shape getSeriesLineShapes(int position) {
		Shape[] shapes = DefaultDrawingSupplier.createStandardSeriesShapes();
		return shapes[Math.abs(position) % shapes.length];
	}

	/**
	 * Gives each forecast series the paint of the series of the same name drawn by the chart's
	 * own renderer.
	 */
	protected void setupMatchingForecastColours(XYPlot plot) {
		XYItemRenderer normal = plot.getRenderer(RendererOrder.NORMAL.renderOrder);
		XYItemRenderer forecast = plot.getRenderer(RendererOrder.FORECAST.renderOrder);
		if (normal == null || forecast == null || plot.getDataset(RendererOrder.NORMAL.renderOrder) == null
				|| plot.getDataset(RendererOrder.FORECAST.renderOrder) == null)
			return;
		Map<Comparable, Integer> normalSeries = new HashMap<Comparable, Integer>();
		for (int i = 0; i < plot.getDataset(RendererOrder.NORMAL.renderOrder).getSeriesCount(); i++)
			normalSeries.put(plot.getDataset(RendererOrder.NORMAL.renderOrder).getSeriesKey(i), Integer.valueOf(i));
		for (int i = 0; i < plot.getDataset(RendererOrder.FORECAST.renderOrder).getSeriesCount(); i++) {
			Integer match = normalSeries.get(plot.getDataset(RendererOrder.FORECAST.renderOrder).getSeriesKey(i));
			if (match != null)
				forecast.setSeriesPaint(i, normal.getSeriesPaint(match.intValue()) != null ? normal.getSeriesPaint(match.intValue())
						: normal.getItemPaint(match.intValue(), 0));
		}
	}

	/**
	 * The chart field ids drawn by each renderer: trends (fields with an analytic function or
	 * on the trend location) by the forecast renderer, every other field by the normal one.
	 */
	protected EnumMap<RendererOrder, List<Integer>> getFieldsForRenderers(String trendLocation) {
		EnumMap<RendererOrder, List<Integer>> map = new EnumMap<RendererOrder, List<Integer>>(RendererOrder.class);
		map.put(RendererOrder.NORMAL, new ArrayList<Integer>());
		map.put(RendererOrder.FORECAST, new ArrayList<Integer>());
		for (ChartFieldBean cfb : rwb.getChartFields(Integer.valueOf(chartId))) {
			if (cfb.getChartAnalyticFieldUUID() != null || (trendLocation != null && trendLocation.equals(cfb.getLocation())))
				map.get(RendererOrder.FORECAST).add(cfb.getChartFieldId());
			else
				map.get(RendererOrder.NORMAL).add(cfb.getChartFieldId());
		}
		return map;
	}

	/**
	 * The paint of a series: the colour alone for SOLID, a gradient from the colour to the
	 * second colour (or to a lighter shade of it) for GRADIENT, laid across the series' width
	 * and height as the gradient style (HORIZONTAL, VERTICAL, CENTER...) says.
	 */
	protected Paint generateGradient(String style, String colour, String colour2, String gradientStyle, int width, int height) {
		Color c1 = UtilString.getColour(colour);
		if (c1 == null)
			c1 = Color.GRAY;
		if (!"GRADIENT".equals(style))
			return c1;
		Color c2 = UtilString.getColour(colour2);
		if (c2 == null)
			c2 = c1.brighter().brighter();
		if ("HORIZONTAL".equals(gradientStyle) || "CENTER_HORIZONTAL".equals(gradientStyle))
			return new GradientPaint(0, 0, c1, Math.max(width, 1), 0, c2);
		return new GradientPaint(0, 0, c1, 0, Math.max(height, 1), c2);
	}

	/**
	 * The transformer that lays a gradient across each bar: HORIZONTAL, VERTICAL,
	 * CENTER_HORIZONTAL or CENTER_VERTICAL; null for any other style.
	 */
	protected StandardGradientPaintTransformer generatePaintTransformer(String gradientStyle) {
		if ("HORIZONTAL".equals(gradientStyle))
			return new StandardGradientPaintTransformer(GradientPaintTransformType.HORIZONTAL);
		if ("VERTICAL".equals(gradientStyle))
			return new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL);
		if ("CENTER_HORIZONTAL".equals(gradientStyle))
			return new StandardGradientPaintTransformer(GradientPaintTransformType.CENTER_HORIZONTAL);
		if ("CENTER_VERTICAL".equals(gradientStyle))
			return new StandardGradientPaintTransformer(GradientPaintTransformType.CENTER_VERTICAL);
		return null;
	}

	/**
	 * Colours the items of the chart field's series by the field's alerts (each item takes the
	 * colour of the alert its value meets), when the plot's renderer can colour items.
	 */
	protected void generateSeriesStyleAlertsForField(ChartFieldBean cfb, XYPlot plot, int series) {
		if (cfb == null || plot == null)
			return;
		List<ReportAlertBean> alerts = rwb.getAlertsForField(cfb.getFieldId());
		if (alerts == null || alerts.isEmpty())
			return;
		XYItemRenderer renderer = plot.getRenderer();
		if (renderer instanceof CustomXYLineAndShapeRenderer && ((CustomXYLineAndShapeRenderer) renderer).getColourConditionalController() == null)
			((CustomXYLineAndShapeRenderer) renderer).setColourConditionalController(new ColourConditionalController(rwb, cfb.getFieldId()));
	}

	/**
	 * Orders the legend by the field's series sort (SERIESSORTTYPE, SERIESSORTDIRECTION):
	 * alphanumerically, or by data order when DEFAULT.
	 */
	protected LegendItemSorter getLegendSorter(ChartFieldBean cfb) {
		ReportFormatBean type = getFormat("SERIESSORTTYPE", cfb.getChartFieldId());
		ReportFormatBean direction = getFormat("SERIESSORTDIRECTION", cfb.getChartFieldId());
		boolean ascending = direction == null || !"DESCENDING".equals(direction.getFormatCode());
		if (type != null && "DEFAULT".equals(type.getFormatCode()))
			return null;
		return new LegendItemSorter(ascending);
	}
}
