/*
 * Turns what the report's format dialogs send into format beans on the wrapper and, for charts,
 * into stored rows. Each chart method passes every setting through setChartFormat or
 * setSeriesFormat into setFormat, which finds or makes the matching CHART bean in the wrapper's
 * format list and writes one of its three columns. storeChartFormats then replaces the chart's
 * stored rows with those beans in one transaction. Column and conditional methods change only the
 * wrapper's mapped formats and the field's alerts. The wrapper, field id and chart field are fixed
 * when the process is made and shared by every call.
 */
package com.brinorix.mi.process;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.custom.format.DateFormatter;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.models.report.AdvConditionalFormatModel;
import com.brinorix.mi.models.report.ChartAxisFormatModel;
import com.brinorix.mi.models.report.ChartBackgroundFormatModel;
import com.brinorix.mi.models.report.ChartCombiFormatModel;
import com.brinorix.mi.models.report.ChartDefinitionModel;
import com.brinorix.mi.models.report.ChartGISFormatModel;
import com.brinorix.mi.models.report.ChartLabelFormatModel;
import com.brinorix.mi.models.report.ChartLegendFormatModel;
import com.brinorix.mi.models.report.ChartSeriesFormatModel;
import com.brinorix.mi.models.report.ChartSettingsFormatModel;
import com.brinorix.mi.models.report.ChartTitleFormatModel;
import com.brinorix.mi.models.report.ColumnFormatModel;
import com.brinorix.mi.models.report.ConditionalFormatModel;
import com.brinorix.mi.models.report.ConditionalFormatObject;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.models.report.FilterLogicModel;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.FontUtil;
import com.brinorix.mi.util.FormatTables;
import com.brinorix.mi.util.ReportFormatFilter;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/******************************************************************************
* ReportFormatSaveProcess puts what the format dialogs of a report send (the
* format models of a chart, a column, its conditional formats) into the
* formats of the report, the inverse of the models' readings: each setting
* goes under the format type code the model reads it from.
*
* Chart settings are CHART formats of the chart (series settings carry the
* chart field as series id) and are stored at once; column and conditional
* settings stay on the report, for the callers to store.
******************************************************************************/
public class ReportFormatSaveProcess
{
	/**
	 * Read only by storeChartFormats, to report a failed save and to disconnect its database
	 * action.
	 */
	private static final Logger log = Logger.getLogger(ReportFormatSaveProcess.class.getName());

	/** The column of a format a setting is kept in. */
	private static final int CODE = 1;
	/**
	 * The setting is trimmed and parsed into the integer format value; text that does not parse
	 * removes the format instead (see setFormat).
	 */
	private static final int VALUE = 2;
	/**
	 * The setting goes to the description of the format as free text; the titles and the series
	 * pivot format use it.
	 */
	private static final int DESCRIPTION = 3;

	/** The settings of a GIS layer, held with the layer number appended. */
	private static final String[] GIS_LAYER_CODES = {
		"GISLAYER", "GISWMSLAYER", "GISLCOLOUR", "GISABOVE", "GISBOTTOMLEVEL", "GISTOPLEVEL", "GISLABEL", "GISPOINTSIZE",
		"GISBUBBLESHADING", "GISLOPACITY", "GISSELECTABLE", "GISSELECTDEFAULT", "GISLTRANSPARENCY", "GISHEATLAYERCOLSET",
		"GISLAYERBUBBLESIZEMIN", "GISLAYERBUBBLESIZEMAX", "GISLAYERBOUND"
	};

	/**
	 * The report being edited: its format list, mapped formats and fields are read and changed in
	 * place. Every method except the font and date lists uses it.
	 */
	private ReportWrapperBean rwb = null;
	private SessionBean sb = null;
	/**
	 * Key of the report field that the column and conditional methods look up in rwb.getFields().
	 * It also forms the middle of each mapped column-format key, such as
	 * REPORTFIELD|42|DATAFONTSIZE for field 42.
	 */
	private Integer fieldId = null;
	/**
	 * Read only by applyChartSeriesFormats; its chart field id becomes the series id of every
	 * series format that method writes.
	 */
	private ChartFieldBean chartField = null;

	/**
	 * For chart dialogs other than the series one: both the field id and the chart field stay
	 * null.
	 */
	public ReportFormatSaveProcess(ReportWrapperBean rwb, SessionBean sb)
	{
		this(rwb, sb, null, null);
	}

	/**
	 * @param fieldId the report field whose formats are set (column and conditional formats)
	 */
	public ReportFormatSaveProcess(ReportWrapperBean rwb, SessionBean sb, Integer fieldId)
	{
		this(rwb, sb, fieldId, null);
	}

	/**
	 * @param chartField the chart field whose series formats are set
	 */
	public ReportFormatSaveProcess(ReportWrapperBean rwb, SessionBean sb, Integer fieldId, ChartFieldBean chartField)
	{
		// The wrapper and chart field are kept by reference, so every change the apply methods
		// make shows in the caller's wrapper at once.
		this.rwb = rwb;
		this.sb = sb;
		this.fieldId = fieldId;
		this.chartField = chartField;
	}

	// ------------------------------------------------------------------ charts

	/**
	 * Drops the formats of a chart that do not apply to the type it is given (when the type
	 * changes), and stores the chart's formats.
	 */
	public void applyCoreChartFormats(ChartDefinitionModel model, Integer chartId) throws ActionErrorsException
	{
		// Nothing is dropped or stored when the chart is not on the report, the model sends no
		// type, or the type equals the current one. So this method reaches the database only on a
		// real change of type.
		ChartObject chart = rwb.getChart(chartId);
		String newType = model.getChartType();
		if (null == chart || null == newType || newType.equals(chart.getChart().getChartType()))
		{
			return;
		}
		String dataSetType = null;
		try
		{
			// valueOf throws IllegalArgumentException for a name the enum lacks; such a type is
			// treated as having no data set type, and the filters below still run with null.
			ChartType type = ChartType.valueOf(newType);
			// The data set type is passed on by its enum name, or as null when the chart type has
			// none.
			dataSetType = null == type.getDataSetType() ? null : type.getDataSetType().name();
		}
		catch (IllegalArgumentException e)
		{
			dataSetType = null;
		}
		// chartFormats returns a new list, so the stale formats are gathered while walking it and
		// taken off the wrapper's list in one removeAll afterwards.
		List<ReportFormatBean> stale = new ArrayList<ReportFormatBean>();
		for (ReportFormatBean format : chartFormats(chartId))
		{
			// A format whose code has no filter in FormatTables is kept whatever the new type is.
			// Only a filter that rejects the new type, with its data set type and the report,
			// marks the format stale.
			ReportFormatFilter filter = FormatTables.findFilter("CHART", format.getFormatTypeCode());
			if (null != filter && !filter.appliesTo(newType, dataSetType, rwb))
			{
				stale.add(format);
			}
		}
		// Removing the stale beans before storing matters: storeChartFormats deletes all of the
		// chart's stored CHART rows and inserts only what is still in the list, so they leave the
		// database too.
		rwb.getReportFormatList().removeAll(stale);
		storeChartFormats(chartId);
	}

	public void applyChartLegendFormats(ChartLegendFormatModel model, Integer chartId) throws ActionErrorsException
	{
		// Every setting follows setFormat's rule: a null getter result leaves the format as it is,
		// an empty string removes it, and any other text becomes its format code. For example,
		// SHOWLEGEND sent as "" deletes the legend switch, so its default applies.
		setChartFormat(chartId, "SHOWLEGEND", model.getShowlegend(), CODE);
		setChartFormat(chartId, "LEGENDPOSITION", model.getLegendposition(), CODE);
		setChartFormat(chartId, "LEGENDTITLESTYLE", model.getLegendtitlestyle(), CODE);
		setChartFormat(chartId, "LEGENDTITLEFONTFAMILY", model.getLegendtitlefontfamily(), CODE);
		setChartFormat(chartId, "LEGENDTITLEFONTSIZE", model.getLegendtitlefontsize(), CODE);
		setChartFormat(chartId, "LEGENDTITLEFONTCOLOUR", model.getLegendtitlefontcolour(), CODE);
		setChartFormat(chartId, "LEGENDTITLEFONTWEIGHT", model.getLegendtitlefontweight(), CODE);
		setChartFormat(chartId, "LEGENDTITLEFONTSTYLE", model.getLegendtitlefontstyle(), CODE);
		setChartFormat(chartId, "LEGENDFONTFAMILY", model.getLegendfontfamily(), CODE);
		setChartFormat(chartId, "LEGENDFONTSIZE", model.getLegendfontsize(), CODE);
		setChartFormat(chartId, "LEGENDFONTCOLOUR", model.getLegendfontcolour(), CODE);
		setChartFormat(chartId, "LEGENDBACKGROUNDCOLOUR", model.getLegendbackgroundcolour(), CODE);
		setChartFormat(chartId, "LEGENDBORDERSTYLE", model.getLegendborderstyle(), CODE);
		setChartFormat(chartId, "LEGENDBORDERCOLOUR", model.getLegendbordercolour(), CODE);
		setChartFormat(chartId, "LEGENDBORDERWIDTH", model.getLegendborderwidth(), CODE);
		setChartFormat(chartId, "SHOWANNOTATIONKEY", model.getShowannotationkey(), CODE);
		// Stored once after all settings are set, so the legend changes are written in a single
		// delete-and-insert transaction.
		storeChartFormats(chartId);
	}

	public void applyChartTitleFormats(ChartTitleFormatModel model, Integer chartId) throws ActionErrorsException
	{
		// The title is free text and goes to the description column; the source, style, font and
		// alignment settings that follow are codes.
		setChartFormat(chartId, "TITLE", model.getTitle(), DESCRIPTION);
		setChartFormat(chartId, "CHARTTITLESOURCE", model.getCharttitlesource(), CODE);
		setChartFormat(chartId, "CHARTTITLESTYLE", model.getCharttitlestyle(), CODE);
		setChartFormat(chartId, "CHARTTITLEALIGNMENT", model.getCharttitlealignment(), CODE);
		setChartFormat(chartId, "TITLESTYLE", model.getTitlestyle(), CODE);
		setChartFormat(chartId, "TITLEFONTFAMILY", model.getTitlefontfamily(), CODE);
		setChartFormat(chartId, "TITLEFONTSIZE", model.getTitlefontsize(), CODE);
		setChartFormat(chartId, "TITLEFONTCOLOUR", model.getTitlefontcolour(), CODE);
		setChartFormat(chartId, "TITLEFONTWEIGHT", model.getTitlefontweight(), CODE);
		setChartFormat(chartId, "TITLEFONTSTYLE", model.getTitlefontstyle(), CODE);
		setChartFormat(chartId, "HORIZONTALALIGN", model.getHorizontalalign(), CODE);
		setChartFormat(chartId, "VERTICALALIGN", model.getVerticalalign(), CODE);
		storeChartFormats(chartId);
	}

	public void applyChartBackgroundFormats(ChartBackgroundFormatModel model, Integer chartId) throws ActionErrorsException
	{
		// All background settings are codes, so numbers such as BORDERWIDTH or CHARTBGIMGOPACITY
		// are kept as text rather than parsed into the integer value column.
		setChartFormat(chartId, "BACKGROUNDSTYLE", model.getBackgroundstyle(), CODE);
		setChartFormat(chartId, "BACKGROUNDCOLOUR", model.getBackgroundcolour(), CODE);
		setChartFormat(chartId, "BACKGROUNDCOLOUR2", model.getBackgroundcolour2(), CODE);
		setChartFormat(chartId, "BACKGROUNDGRADIENTSTYLE", model.getBackgroundgradientstyle(), CODE);
		setChartFormat(chartId, "BORDERSTYLE", model.getBorderstyle(), CODE);
		setChartFormat(chartId, "BORDERCOLOUR", model.getBordercolour(), CODE);
		setChartFormat(chartId, "BORDERWIDTH", model.getBorderwidth(), CODE);
		setChartFormat(chartId, "PLOTBACKGROUNDSTYLE", model.getPlotbackgroundstyle(), CODE);
		setChartFormat(chartId, "PLOTBACKGROUNDCOLOUR", model.getPlotbackgroundcolour(), CODE);
		setChartFormat(chartId, "PLOTBACKGROUNDCOLOUR2", model.getPlotbackgroundcolour2(), CODE);
		setChartFormat(chartId, "PLOTBACKGROUNDGRADIENTSTYLE", model.getPlotbackgroundgradientstyle(), CODE);
		setChartFormat(chartId, "PLOTBORDERSTYLE", model.getPlotborderstyle(), CODE);
		setChartFormat(chartId, "PLOTBORDERCOLOUR", model.getPlotbordercolour(), CODE);
		setChartFormat(chartId, "PLOTBORDERWIDTH", model.getPlotborderwidth(), CODE);
		setChartFormat(chartId, "CHARTBGIMG", model.getChartbgimg(), CODE);
		setChartFormat(chartId, "CHARTBGIMGOPACITY", model.getChartbgimgopacity(), CODE);
		setChartFormat(chartId, "PLOTBGIMG", model.getPlotbgimg(), CODE);
		setChartFormat(chartId, "PLOTBGIMGOPACITY", model.getPlotbgimgopacity(), CODE);
		setChartFormat(chartId, "BACKGROUNDIMAGELOCATION", model.getBackgroundimagelocation(), CODE);
		setChartFormat(chartId, "SHOWGRIDLINES", model.getShowgridlines(), CODE);
		setChartFormat(chartId, "RADARGRID", model.getRadargrid(), CODE);
		setChartFormat(chartId, "RADARTICKS", model.getRadarticks(), CODE);
		setChartFormat(chartId, "OUTLINECOLOUR", model.getOutlinecolour(), CODE);
		setChartFormat(chartId, "OUTLINEOPACITY", model.getOutlineopacity(), CODE);
		setChartFormat(chartId, "SHADOWSIZE", model.getShadowsize(), CODE);
		storeChartFormats(chartId);
	}

	public void applyChartLabelFormats(ChartLabelFormatModel model, Integer chartId) throws ActionErrorsException
	{
		// Label settings are all chart-level codes with no series id. SERIESLABEL here is
		// therefore a different format from the per-series SERIESLABEL that
		// applyChartSeriesFormats writes with a series id.
		setChartFormat(chartId, "LABELDISPLAY", model.getLabeldisplay(), CODE);
		setChartFormat(chartId, "LABELDISPLAYCATEGORY", model.getLabeldisplaycategory(), CODE);
		setChartFormat(chartId, "LABELDISPLAYVALUE", model.getLabeldisplayvalue(), CODE);
		setChartFormat(chartId, "LABELDISPLAYPERCENTAGE", model.getLabeldisplaypercentage(), CODE);
		setChartFormat(chartId, "LABELFIELDS", model.getLabelfields(), CODE);
		setChartFormat(chartId, "LABELTITLESTYLE", model.getLabeltitlestyle(), CODE);
		setChartFormat(chartId, "LABELTITLEHIDELINE", model.getLabeltitlehideline(), CODE);
		setChartFormat(chartId, "LABELTITLESHADOWCOLOUR", model.getLabeltitleshadowcolour(), CODE);
		setChartFormat(chartId, "LABELBACKGROUNDSTYLE", model.getLabelbackgroundstyle(), CODE);
		setChartFormat(chartId, "LABELBACKGROUNDCOLOUR", model.getLabelbackgroundcolour(), CODE);
		setChartFormat(chartId, "LABELBACKGROUNDCOLOUR2", model.getLabelbackgroundcolour2(), CODE);
		setChartFormat(chartId, "LABELBACKGROUNDGRADIENTSTYLE", model.getLabelbackgroundgradientstyle(), CODE);
		setChartFormat(chartId, "LABELBORDERSTYLE", model.getLabelborderstyle(), CODE);
		setChartFormat(chartId, "LABELBORDERCOLOUR", model.getLabelbordercolour(), CODE);
		setChartFormat(chartId, "LABELBORDERWIDTH", model.getLabelborderwidth(), CODE);
		setChartFormat(chartId, "VALUESTYLE", model.getValuestyle(), CODE);
		setChartFormat(chartId, "VALUEFONTFAMILY", model.getValuefontfamily(), CODE);
		setChartFormat(chartId, "VALUEFONTSIZE", model.getValuefontsize(), CODE);
		setChartFormat(chartId, "VALUEFONTCOLOUR", model.getValuefontcolour(), CODE);
		setChartFormat(chartId, "VALUEFONTWEIGHT", model.getValuefontweight(), CODE);
		setChartFormat(chartId, "VALUEFONTSTYLE", model.getValuefontstyle(), CODE);
		setChartFormat(chartId, "NUMBERVALUESTYLE", model.getNumbervaluestyle(), CODE);
		setChartFormat(chartId, "NUMBERVALUEFONTFAMILY", model.getNumbervaluefontfamily(), CODE);
		setChartFormat(chartId, "NUMBERVALUEFONTSIZE", model.getNumbervaluefontsize(), CODE);
		setChartFormat(chartId, "NUMBERVALUEFONTCOLOUR", model.getNumbervaluefontcolour(), CODE);
		setChartFormat(chartId, "NUMBERVALUEFONTWEIGHT", model.getNumbervaluefontweight(), CODE);
		setChartFormat(chartId, "NUMBERVALUEFONTSTYLE", model.getNumbervaluefontstyle(), CODE);
		setChartFormat(chartId, "PIELABEL", model.getPielabel(), CODE);
		setChartFormat(chartId, "BARLABEL", model.getBarlabel(), CODE);
		setChartFormat(chartId, "STACKEDTOTAL", model.getStackedtotal(), CODE);
		setChartFormat(chartId, "SERIESLABEL", model.getSerieslabel(), CODE);
		storeChartFormats(chartId);
	}

	public void applyChartSettingsFormats(ChartSettingsFormatModel model, Integer chartId) throws ActionErrorsException
	{
		// Width and height are kept as code text. Nothing here checks their range or that they are
		// numbers.
		setChartFormat(chartId, "WIDTH", model.getWidth(), CODE);
		setChartFormat(chartId, "HEIGHT", model.getHeight(), CODE);
		setChartFormat(chartId, "MAINTAINASPECT", model.getMaintainaspect(), CODE);
		setChartFormat(chartId, "SUPPRESSNULLS", model.getSuppressnulls(), CODE);
		setChartFormat(chartId, "CHARTPLACEMENT", model.getChartplacement(), CODE);
		// The series dialog writes the same USINGTIMESERIES format from its own getter, so
		// whichever dialog is saved last decides it.
		setChartFormat(chartId, "USINGTIMESERIES", model.getUsingtimeseries(), CODE);
		setChartFormat(chartId, "SHOWDATESLIDER", model.getShowdateslider(), CODE);
		setChartFormat(chartId, "DATESLIDERPOSITION", model.getDatesliderposition(), CODE);
		setChartFormat(chartId, "SLIDERSTARTPOS", model.getSliderstartpos(), CODE);
		setChartFormat(chartId, "UNITSELECTION", model.getUnitselection(), CODE);
		setChartFormat(chartId, "TIMEGRANULARITY", model.getTimegranularity(), CODE);
		setChartFormat(chartId, "SHOWVISSERIES", model.getShowvisseries(), CODE);
		setChartFormat(chartId, "ANIMATIONON", model.getAnimationon(), CODE);
		// ANIMATIONSPEED is also written by applyChartSeriesFormats; both dialogs share the one
		// chart-level format.
		setChartFormat(chartId, "ANIMATIONSPEED", model.getAnimationspeed(), CODE);
		setChartFormat(chartId, "LINKTARGET", model.getLinktarget(), CODE);
		setChartFormat(chartId, "SPLITYEARS", model.getSplityears(), CODE);
		setChartFormat(chartId, "PIESTYLE", model.getPiestyle(), CODE);
		setChartFormat(chartId, "PIEDEPTHVALUE", model.getPiedepthvalue(), CODE);
		setChartFormat(chartId, "PIEEXPLODE", model.getPieexplode(), CODE);
		setChartFormat(chartId, "PIESTART", model.getPiestart(), CODE);
		setChartFormat(chartId, "PIEOTHER", model.getPieother(), CODE);
		setChartFormat(chartId, "PIESHOWSEGMENTLINES", model.getPieshowsegmentlines(), CODE);
		setChartFormat(chartId, "PIESHOWSHADOW", model.getPieshowshadow(), CODE);
		setChartFormat(chartId, "PIESHADOWCOLOUR", model.getPieshadowcolour(), CODE);
		setChartFormat(chartId, "PIEOUTLINECOLOUR", model.getPieoutlinecolour(), CODE);
		setChartFormat(chartId, "PIEOUTLINEWIDTH", model.getPieoutlinewidth(), CODE);
		setChartFormat(chartId, "PIETRANSPARENCY", model.getPietransparency(), CODE);
		setChartFormat(chartId, "KEEPCIRCULAR", model.getKeepcircular(), CODE);
		setChartFormat(chartId, "METERTYPE", model.getMetertype(), CODE);
		setChartFormat(chartId, "METERTRANSPARENCY", model.getMetertransparency(), CODE);
		setChartFormat(chartId, "NEEDLECOLOUR", model.getNeedlecolour(), CODE);
		setChartFormat(chartId, "NORMALRANGE", model.getNormalrange(), CODE);
		setChartFormat(chartId, "WARNINGRANGE", model.getWarningrange(), CODE);
		setChartFormat(chartId, "CRITICALRANGE", model.getCriticalrange(), CODE);
		setChartFormat(chartId, "INNERCOLOUR", model.getInnercolour(), CODE);
		setChartFormat(chartId, "BARSCURVED", model.getBarscurved(), CODE);
		setChartFormat(chartId, "BARGLOW", model.getBarglow(), CODE);
		setChartFormat(chartId, "BARSHADOW", model.getBarshadow(), CODE);
		setChartFormat(chartId, "AREASHADING", model.getAreashading(), CODE);
		setChartFormat(chartId, "BUBBLEOPACITY", model.getBubbleopacity(), CODE);
		setChartFormat(chartId, "SECTIONSPLIT", model.getSectionsplit(), CODE);
		setChartFormat(chartId, "SECTIONSHADING", model.getSectionshading(), CODE);
		setChartFormat(chartId, "SECTIONGAP", model.getSectiongap(), CODE);
		setChartFormat(chartId, "WEEKSTARTDAY", model.getWeekstartday(), CODE);
		setChartFormat(chartId, "DAYCOLOUR", model.getDaycolour(), CODE);
		setChartFormat(chartId, "SHOWOFFSEGMENTS", model.getShowoffsegments(), CODE);
		setChartFormat(chartId, "NUMERICDISPCOLOUR", model.getNumericdispcolour(), CODE);
		setChartFormat(chartId, "EVENTWIDTH", model.getEventwidth(), CODE);
		setChartFormat(chartId, "EVENTAREAWIDTH", model.getEventareawidth(), CODE);
		setChartFormat(chartId, "UPCOLOUR", model.getUpcolour(), CODE);
		setChartFormat(chartId, "DOWNCOLOUR", model.getDowncolour(), CODE);
		setChartFormat(chartId, "OPENCOLOUR", model.getOpencolour(), CODE);
		setChartFormat(chartId, "CLOSECOLOUR", model.getClosecolour(), CODE);
		setChartFormat(chartId, "VOLUMECOLOUR", model.getVolumecolour(), CODE);
		setChartFormat(chartId, "VOLUMEAXISPOS", model.getVolumeaxispos(), CODE);
		setChartFormat(chartId, "CTLINETHICKNESS", model.getCtlinethickness(), CODE);
		setChartFormat(chartId, "CTLINESHAPES", model.getCtlineshapes(), CODE);
		setChartFormat(chartId, "UNITQUANTITY", model.getUnitquantity(), CODE);
		setChartFormat(chartId, "HIGHLIGHTBORDERS", model.getHighlightborders(), CODE);
		setChartFormat(chartId, "BANDOPACITY", model.getBandopacity(), CODE);
		setChartFormat(chartId, "BANDCOLOUR", model.getBandcolour(), CODE);
		setChartFormat(chartId, "MULTICHARTTYPEORIENTATION", model.getMulticharttypeorientation(), CODE);
		storeChartFormats(chartId);
	}

	/**
	 * The axis settings of a chart; the reference lines are written as numbered positions,
	 * colours and texts ("position|colour|text" each).
	 */
	public void applyChartAxisFormats(ChartAxisFormatModel model, Integer chartId) throws ActionErrorsException
	{
		// Axis titles are free text kept in the description column; every other axis setting below
		// is a code.
		setChartFormat(chartId, "XTITLE", model.getXtitle(), DESCRIPTION);
		setChartFormat(chartId, "YTITLE", model.getYtitle(), DESCRIPTION);
		setChartFormat(chartId, "SECONDARYYAXISTITLE", model.getSecondaryyaxistitle(), DESCRIPTION);
		setChartFormat(chartId, "CATEGORYAXISTITLESTYLE", model.getCategoryaxistitlestyle(), CODE);
		setChartFormat(chartId, "CATEGORYAXISTITLEFONTFAMILY", model.getCategoryaxistitlefontfamily(), CODE);
		setChartFormat(chartId, "CATEGORYAXISTITLEFONTSIZE", model.getCategoryaxistitlefontsize(), CODE);
		setChartFormat(chartId, "CATEGORYAXISTITLEFONTCOLOUR", model.getCategoryaxistitlefontcolour(), CODE);
		setChartFormat(chartId, "CATEGORYAXISTITLEFONTWEIGHT", model.getCategoryaxistitlefontweight(), CODE);
		setChartFormat(chartId, "CATEGORYAXISTITLEFONTSTYLE", model.getCategoryaxistitlefontstyle(), CODE);
		setChartFormat(chartId, "RANGEAXISTITLESTYLE", model.getRangeaxistitlestyle(), CODE);
		setChartFormat(chartId, "RANGEAXISTITLEFONTFAMILY", model.getRangeaxistitlefontfamily(), CODE);
		setChartFormat(chartId, "RANGEAXISTITLEFONTSIZE", model.getRangeaxistitlefontsize(), CODE);
		setChartFormat(chartId, "RANGEAXISTITLEFONTCOLOUR", model.getRangeaxistitlefontcolour(), CODE);
		setChartFormat(chartId, "RANGEAXISTITLEFONTWEIGHT", model.getRangeaxistitlefontweight(), CODE);
		setChartFormat(chartId, "RANGEAXISTITLEFONTSTYLE", model.getRangeaxistitlefontstyle(), CODE);
		setChartFormat(chartId, "SHOWXAXIS", model.getShowxaxis(), CODE);
		setChartFormat(chartId, "XAXISCOLOUR", model.getXaxiscolour(), CODE);
		setChartFormat(chartId, "XAXISTHICKNESS", model.getXaxisthickness(), CODE);
		setChartFormat(chartId, "XAXISMARGIN", model.getXaxismargin(), CODE);
		setChartFormat(chartId, "AXISROTATION", model.getAxisrotation(), CODE);
		setChartFormat(chartId, "CATEGORYSPACING", model.getCategoryspacing(), CODE);
		setChartFormat(chartId, "AXISSPACING", model.getAxisspacing(), CODE);
		setChartFormat(chartId, "XAXISLABELSSTYLE", model.getXaxislabelsstyle(), CODE);
		setChartFormat(chartId, "XAXISLABELSFONTFAMILY", model.getXaxislabelsfontfamily(), CODE);
		setChartFormat(chartId, "XAXISLABELSFONTSIZE", model.getXaxislabelsfontsize(), CODE);
		setChartFormat(chartId, "XAXISLABELSFONTCOLOUR", model.getXaxislabelsfontcolour(), CODE);
		setChartFormat(chartId, "XAXISLABELSFONTWEIGHT", model.getXaxislabelsfontweight(), CODE);
		setChartFormat(chartId, "XAXISLABELSFONTSTYLE", model.getXaxislabelsfontstyle(), CODE);
		setChartFormat(chartId, "PIVOTXORDER", model.getPivotxorder(), CODE);
		setChartFormat(chartId, "SHOWYAXIS", model.getShowyaxis(), CODE);
		setChartFormat(chartId, "SHOWYAXISARROW", model.getShowyaxisarrow(), CODE);
		setChartFormat(chartId, "YAXISCOLOUR", model.getYaxiscolour(), CODE);
		setChartFormat(chartId, "YAXISTHICKNESS", model.getYaxisthickness(), CODE);
		setChartFormat(chartId, "YPREFIX", model.getYprefix(), CODE);
		setChartFormat(chartId, "YSUFFIX", model.getYsuffix(), CODE);
		setChartFormat(chartId, "YDECIMALPLACES", model.getYdecimalplaces(), CODE);
		setChartFormat(chartId, "DESIREDTREND", model.getDesiredtrend(), CODE);
		setChartFormat(chartId, "AXISLOCATION", model.getAxislocation(), CODE);
		setChartFormat(chartId, "YAXISLABELSSTYLE", model.getYaxislabelsstyle(), CODE);
		setChartFormat(chartId, "YAXISLABELSFONTFAMILY", model.getYaxislabelsfontfamily(), CODE);
		setChartFormat(chartId, "YAXISLABELSFONTSIZE", model.getYaxislabelsfontsize(), CODE);
		setChartFormat(chartId, "YAXISLABELSFONTCOLOUR", model.getYaxislabelsfontcolour(), CODE);
		setChartFormat(chartId, "YAXISLABELSFONTWEIGHT", model.getYaxislabelsfontweight(), CODE);
		setChartFormat(chartId, "YAXISLABELSFONTSTYLE", model.getYaxislabelsfontstyle(), CODE);
		setChartFormat(chartId, "SECONDARYYPREFIX", model.getSecondaryyprefix(), CODE);
		setChartFormat(chartId, "SECONDARYYSUFFIX", model.getSecondaryysuffix(), CODE);
		setChartFormat(chartId, "SECONDARYYDECIMALPLACES", model.getSecondaryydecimalplaces(), CODE);
		setChartFormat(chartId, "YAXISCONTROL", model.getYaxiscontrol(), CODE);
		setChartFormat(chartId, "AXISLOWERRANGE", model.getAxislowerrange(), CODE);
		setChartFormat(chartId, "AXISUPPERRANGE", model.getAxisupperrange(), CODE);
		setChartFormat(chartId, "YAXISSCALE", model.getYaxisscale(), CODE);
		setChartFormat(chartId, "DOMAINAXISLOWERRANGE", model.getDomainaxislowerrange(), CODE);
		setChartFormat(chartId, "DOMAINAXISUPPERRANGE", model.getDomainaxisupperrange(), CODE);
		setChartFormat(chartId, "XAXISSCALE", model.getXaxisscale(), CODE);
		setChartFormat(chartId, "AXISLOWERRANGE2", model.getAxislowerrange2(), CODE);
		setChartFormat(chartId, "AXISUPPERRANGE2", model.getAxisupperrange2(), CODE);
		setChartFormat(chartId, "YAXISSCALE2", model.getYaxisscale2(), CODE);
		setChartFormat(chartId, "XABBREVIATENAME", model.getXabbreviatename(), CODE);
		setChartFormat(chartId, "XAXISDEFAULT", model.getXaxisdefault(), CODE);
		setChartFormat(chartId, "YAXISDEFAULT", model.getYaxisdefault(), CODE);
		setChartFormat(chartId, "HIDENEGATIVEYPREFIX", model.getHidenegativeyprefix(), CODE);
		// The x reference line comes as one text, "position|colour|text". Appending two bars gives
		// at least three parts: "5|red" becomes "5|red||", which splits with limit -1 into
		// ["5","red","",""]. XREFLINETEXT is then empty and is removed, and text after a third bar
		// is dropped.
		String xRefLine = model.getXreflinevalue();
		if (null != xRefLine)
		{
			String[] parts = (xRefLine + "||").split("\\|", -1);
			setChartFormat(chartId, "XREFLINEPOSITION", parts[0], CODE);
			setChartFormat(chartId, "XREFLINECOLOUR", parts[1], CODE);
			setChartFormat(chartId, "XREFLINETEXT", parts[2], CODE);
		}
		List<String> yRefLines = model.getYRefLine();
		// Null leaves the stored y reference lines alone. Any list, even an empty one, first
		// clears them all, because the removal loop runs before any line is written.
		if (null != yRefLines)
		{
			// the stored lines are replaced by those sent
			for (int i = 0; removeChartFormat(chartId, numbered("YREFLINEPOSITION", i)); i++)
			{
				// The loop condition removes the position at index i and stops at the first index
				// with none. numbered gives the plain code for 0 and appends the index after that,
				// e.g. YREFLINECOLOUR2 for index 2.
				removeChartFormat(chartId, numbered("YREFLINECOLOUR", i));
				removeChartFormat(chartId, numbered("YREFLINETEXT", i));
			}
			// The counter restarts for the lines sent and moves on only for lines that have a
			// position, so the written lines are numbered from 0 without gaps. Sent ["3|red|a",
			// "", "7"], the empty line is skipped and YREFLINEPOSITION=3 and YREFLINEPOSITION1=7
			// are written; the empty colour and text of 7 are set to "", so none are stored.
			int i = 0;
			for (String line : yRefLines)
			{
				String[] parts = (line + "||").split("\\|", -1);
				if (parts[0].trim().length() == 0)
				{
					continue;
				}
				setChartFormat(chartId, numbered("YREFLINEPOSITION", i), parts[0], CODE);
				setChartFormat(chartId, numbered("YREFLINECOLOUR", i), parts[1], CODE);
				setChartFormat(chartId, numbered("YREFLINETEXT", i), parts[2], CODE);
				i++;
			}
		}
		// Only a selected field above 3 writes a title, under VERTICALAXISTITLE with one less than
		// its number. Selected 5 writes VERTICALAXISTITLE4; null or 3 and below write nothing.
		Integer selected = model.getSelectedField();
		if (null != selected && selected.intValue() > 3)
		{
			setChartFormat(chartId, "VERTICALAXISTITLE" + (selected.intValue() - 1), model.getXverticalaxistitle(), DESCRIPTION);
		}
		storeChartFormats(chartId);
	}

	/**
	 * The series settings of the chart field this process was made for, and the chart settings the
	 * series dialog carries.
	 */
	public void applyChartSeriesFormats(ChartSeriesFormatModel model, Integer chartId) throws ActionErrorsException
	{
		// Without a chart field the per-series settings are skipped, but the chart-level settings
		// the dialog carries are still written and stored.
		if (null != chartField)
		{
			// The chart field id is the series id of each format written in this block, so every
			// field of the chart keeps its own copy of these codes.
			Integer seriesId = chartField.getChartFieldId();
			setSeriesFormat(chartId, seriesId, "SERIESCOLOR", model.getSeriescolor(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESBORDERCOLOUR", model.getSeriesbordercolour(), CODE);
			// The border width goes to the integer value column. " 2 " is stored as 2, while "2px"
			// fails to parse and removes the series' border width format.
			setSeriesFormat(chartId, seriesId, "SERIESBORDERWIDTH", model.getSeriesborderwidth(), VALUE);
			setSeriesFormat(chartId, seriesId, "SERIESSHOWALERTS", model.getSeriesshowalerts(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESALERTPOSITION", model.getSeriesalertposition(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESALERTSTYLE", model.getSeriesalertstyle(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESCHART", model.getSerieschart(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESSTYLE", model.getSeriesstyle(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESLINETHICKNESS", model.getSerieslinethickness(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESLINESTYLE", model.getSerieslinestyle(), CODE);
			setSeriesFormat(chartId, seriesId, "SHOWLINESHAPES", model.getShowlineshapes(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESBACKGROUNDCOLOUR", model.getSeriesbackgroundcolour(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESOPACITY", model.getSeriesopacity(), CODE);
			setSeriesFormat(chartId, seriesId, "RADARSERIESOPACITY", model.getRadarseriesopacity(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESBORDERSTYLE", model.getSeriesborderstyle(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESLABEL", model.getSerieslabel(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESSECONDARYAXIS", model.getSeriessecondaryaxis(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESSTYLEGRADIENT", model.getSeriesstylegradient(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESCOLORTWO", model.getSeriescolortwo(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESTREND", model.getSeriestrend(), CODE);
			// The pivot format is free text, so it goes to the description column of the series
			// format.
			setSeriesFormat(chartId, seriesId, "PIVOTFORMAT", model.getPivotformat(), DESCRIPTION);
			setSeriesFormat(chartId, seriesId, "SERIESSUMMARYTYPE", model.getSeriesSummaryType(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESSORTTYPE", model.getSeriesSortType(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESSORTDIRECTION", model.getSeriesSortDirection(), CODE);
			setSeriesFormat(chartId, seriesId, "SERIESSORTTARGET", model.getSeriesSortTarget(), CODE);
			setSeriesFormat(chartId, seriesId, "METRICCOLOURTYPE", model.getMetricColourType(), CODE);
			setSeriesFormat(chartId, seriesId, "METRICCOLOUR", model.getMetricColour(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLES", model.getTrendingvariables(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLEALPHA", model.getTrendingvariablealpha(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLEBETA", model.getTrendingvariablebeta(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLEGAMMA", model.getTrendingvariablegamma(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLEAPPROACH", model.getTrendingvariableapproach(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLENUMPERIODS", model.getTrendingvariablenumperiods(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLEORDER", model.getTrendingvariableorder(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLEPERIODSFORWARD", model.getTrendingvariableperiodsforward(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLEMISSINGVALUES", model.getTrendingvariablemissingvalues(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLECONTINUEREAL", model.getTrendingvariablecontinuereal(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGCOMBINEDSERIES", model.getTrendingcombinedseries(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLECONFIDENCEINTERVALS", model.getTrendingvariableconfidenceintervals(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLEPREDICTIONINTERVALS", model.getTrendingvariablepredictionintervals(), CODE);
			setSeriesFormat(chartId, seriesId, "TRENDINGVARIABLEINTERVALRANGE", model.getTrendingvariableintervalrange(), CODE);
		}
		// From here on the settings have no series id and belong to the whole chart, whichever
		// series the dialog was opened for.
		setChartFormat(chartId, "MAXCOLOUR", model.getMaxcolour(), CODE);
		setChartFormat(chartId, "ANIMATIONSPEED", model.getAnimationspeed(), CODE);
		setChartFormat(chartId, "COLDIVERGETYPE", model.getColdivergetype(), CODE);
		setChartFormat(chartId, "DIVERGETOP", model.getDivergetop(), CODE);
		setChartFormat(chartId, "DIVERGEBOTTOM", model.getDivergebottom(), CODE);
		setChartFormat(chartId, "DIVERGEMIDDLE", model.getDivergemiddle(), CODE);
		setChartFormat(chartId, "BUBBLESHADING", model.getBubbleshading(), CODE);
		// The sizes, opacities, class count and mono base below are integer settings; text that is
		// not a whole number removes the format.
		setChartFormat(chartId, "GISBASEPOINTSIZE", model.getGisbasepointsize(), VALUE);
		setChartFormat(chartId, "GISOPACITY", model.getGisopacity(), VALUE);
		setChartFormat(chartId, "GISBORDERCOLOUR", model.getGisbordercolour(), CODE);
		setChartFormat(chartId, "GISPOLYGONOPACITY", model.getGispolygonopacity(), VALUE);
		setChartFormat(chartId, "COLOURCLASSES", model.getColourclasses(), CODE);
		setChartFormat(chartId, "CLASSCOUNT", model.getClasscount(), VALUE);
		setChartFormat(chartId, "USINGTIMESERIES", model.getTimeSeries(), CODE);
		setChartFormat(chartId, "SELECTIONSTYLE", model.getSelectionStyle(), CODE);
		setChartFormat(chartId, "MINBUBBLESIZE", model.getMinBubbleSize(), VALUE);
		setChartFormat(chartId, "MAXBUBBLESIZE", model.getMaxBubbleSize(), VALUE);
		setChartFormat(chartId, "HEATMINBUBBLESIZE", model.getHeatMinBubbleSize(), VALUE);
		setChartFormat(chartId, "COLOURTYPE", model.getColourType(), CODE);
		setChartFormat(chartId, "MONOBASE", model.getMonoBase(), VALUE);
		// Only a non-empty list is written, joined with commas. It is the only setting in this
		// method given an axis code, CT0, so setFormat looks up and creates the format under that
		// axis code rather than none.
		List<String> heatColours = model.getGroupheatcolourscheme();
		if (null != heatColours && !heatColours.isEmpty())
		{
			setFormat(chartId, null, "GROUPHEATCOLOURSCHEME", "CT0", join(heatColours), CODE);
		}
		List<String> bandColours = model.getMapbandcolour();
		// Band colours need at least two entries, and a single entry is ignored like null.
		// ["red","green"] is stored as the code "red,green".
		if (null != bandColours && bandColours.size() >= 2)
		{
			setChartFormat(chartId, "MAPBANDCOLOUR", join(bandColours), CODE);
		}
		storeChartFormats(chartId);
	}

	/**
	 * The settings of one part of a combination chart (part 1 under the plain codes, later parts
	 * with their number appended); part 0 sets nothing.
	 */
	public void applyCombinationFormats(ChartCombiFormatModel model, Integer chartId, Integer part) throws ActionErrorsException
	{
		// A null, zero or negative part returns before anything is set or stored.
		if (null == part || part.intValue() <= 0)
		{
			return;
		}
		// combiCode leaves part 1 under the plain codes and appends the number after that. Part 3
		// writes MULTICHARTTYPE3, and part 1's orientation is the same MULTICHARTTYPEORIENTATION
		// format that applyChartSettingsFormats writes.
		int n = part.intValue();
		setChartFormat(chartId, combiCode("MULTICHARTTYPE", n), model.getMultichartType(), CODE);
		setChartFormat(chartId, combiCode("SERIESCHART", n), model.getSerieschart(), CODE);
		setChartFormat(chartId, combiCode("SERIESSECONDARYAXIS", n), model.getSeriessecondaryaxis(), CODE);
		setChartFormat(chartId, combiCode("MULTICHARTTYPEORIENTATION", n), model.getMultichartTypeOrientation(), CODE);
		storeChartFormats(chartId);
	}

	/**
	 * The settings of a layer of a GIS chart (the layer's number appended to each code) and of the
	 * chart.
	 *
	 * @param layer the layer, from 1
	 */
	public void applyChartGISFormats(ChartGISFormatModel model, Integer chartId, Integer layer, SessionBean session) throws ActionErrorsException
	{
		// The layer number is appended to each code without a separator: layer 2 writes
		// GISLCOLOUR2. A null, zero or negative layer skips these, but the chart-wide GIS settings
		// below are still written and stored.
		if (null != layer && layer.intValue() > 0)
		{
			int n = layer.intValue();
			setChartFormat(chartId, "GISLCOLOUR" + n, model.getGislcolour(), CODE);
			setChartFormat(chartId, "GISABOVE" + n, model.getGisabove(), CODE);
			setChartFormat(chartId, "GISBOTTOMLEVEL" + n, model.getGisbottomlevel(), CODE);
			setChartFormat(chartId, "GISTOPLEVEL" + n, model.getGistoplevel(), CODE);
			setChartFormat(chartId, "GISLABEL" + n, model.getGislabel(), CODE);
			setChartFormat(chartId, "GISPOINTSIZE" + n, model.getGispointsize(), CODE);
			setChartFormat(chartId, "GISBUBBLESHADING" + n, model.getGisbubbleshading(), CODE);
			setChartFormat(chartId, "GISLOPACITY" + n, model.getGislopacity(), CODE);
			setChartFormat(chartId, "GISSELECTABLE" + n, model.getGisselectable(), CODE);
			setChartFormat(chartId, "GISSELECTDEFAULT" + n, model.getGisselectdefault(), CODE);
			setChartFormat(chartId, "GISLTRANSPARENCY" + n, model.getGisltransparency(), CODE);
			setChartFormat(chartId, "GISHEATLAYERCOLSET" + n, model.getGisheatlayercolset(), CODE);
			setChartFormat(chartId, "GISLAYERBUBBLESIZEMIN" + n, model.getGislayerbubblesizemin(), CODE);
			setChartFormat(chartId, "GISLAYERBUBBLESIZEMAX" + n, model.getGislayerbubblesizemax(), CODE);
			setChartFormat(chartId, "GISLAYERBOUND" + n, model.getGislayerbound(), CODE);
		}
		// GISBASEPOINTSIZE is an integer setting that the series dialog also writes, so the last
		// dialog saved wins.
		setChartFormat(chartId, "GISBASEPOINTSIZE", model.getGisbasepointsize(), VALUE);
		setChartFormat(chartId, "GISBOTTOMNAVIGATION", model.getGisbottomnavigation(), CODE);
		setChartFormat(chartId, "GISHOVERNAVIGATION", model.getGishovernavigation(), CODE);
		setChartFormat(chartId, "GISHOVERNAVIGATIONCOLOR", model.getGishovernavigationcolor(), CODE);
		storeChartFormats(chartId);
	}

	/**
	 * Adds a layer to a GIS chart: a report, or a WMS image.
	 *
	 * @param layer the number of the new layer
	 * @param wms whether the layer is a WMS image (else a report)
	 * @param layerId the report or image shown on the layer
	 */
	public void addChartGISLayer(Integer chartId, Integer layer, boolean wms, Integer layerId) throws ActionErrorsException
	{
		// A missing layer number or layer id returns with no format made and nothing stored.
		if (null == layer || null == layerId)
		{
			return;
		}
		// The GISLAYER format is made if missing and holds the id twice, as code text and as
		// integer value. delChartGISLayer and clearGISLayers read the value back to drop the id
		// from the display layers.
		ReportFormatBean format = chartFormat(chartId, "GISLAYER" + layer, true);
		format.setFormatCode(layerId.toString());
		format.setFormatValue(layerId);
		// String.valueOf gives "true" or "false", never empty, so the WMS flag format is always
		// set.
		setChartFormat(chartId, "GISWMSLAYER" + layer, String.valueOf(wms), CODE);
		// Records the layer's report or image id in the wrapper's display layers as shown.
		rwb.getDisplayLayers().put(layerId, Boolean.TRUE);
		storeChartFormats(chartId);
	}

	/**
	 * Takes a layer off a GIS chart; the layers after it move down.
	 *
	 * @param layer the number of the layer
	 */
	public void delChartGISLayer(Integer chartId, String layer) throws ActionErrorsException
	{
		int n;
		try
		{
			// A null layer makes trim throw NullPointerException, which the broad catch takes with
			// a parse failure; either way the method returns with no change.
			n = Integer.parseInt(layer.trim());
		}
		catch (Exception e)
		{
			return;
		}
		// Only a layer whose GISLAYER format exists is deleted; an unknown number changes and
		// stores nothing.
		ReportFormatBean removed = chartFormat(chartId, "GISLAYER" + n, false);
		if (null == removed)
		{
			return;
		}
		// The value is the id set by addChartGISLayer; it is removed from the display layers only
		// when present.
		if (removed.getFormatValue() != null)
		{
			rwb.getDisplayLayers().remove(removed.getFormatValue());
		}
		// Removes every setting of layer n, including its GISLAYERn format, since GIS_LAYER_CODES
		// holds GISLAYER too.
		for (String code : GIS_LAYER_CODES)
		{
			removeChartFormat(chartId, code + n);
		}
		// Each later layer m is found by its old number and has all its codes renamed to m - 1.
		// Deleting layer 2 of 4 renames GISLAYER3 to GISLAYER2 and GISLAYER4 to GISLAYER3. A
		// rename never clashes, because the slot below was emptied by the removal or by the rename
		// before it.
		for (int m = n + 1; null != chartFormat(chartId, "GISLAYER" + m, false); m++)
		{
			for (String code : GIS_LAYER_CODES)
			{
				ReportFormatBean format = chartFormat(chartId, code + m, false);
				if (null != format)
				{
					// Settings a layer does not have are skipped; only the type code changes, so
					// value, code and description move with the layer.
					format.setFormatTypeCode(code + (m - 1));
				}
			}
		}
		storeChartFormats(chartId);
	}

	/**
	 * Takes every layer off a GIS chart.
	 */
	public void clearGISLayers(Integer chartId) throws ActionErrorsException
	{
		// Walks the layers from 1 up to the first number with no GISLAYER format, dropping each
		// layer's id from the display layers and removing its other settings.
		for (int n = 1; null != chartFormat(chartId, "GISLAYER" + n, false); n++)
		{
			ReportFormatBean layer = chartFormat(chartId, "GISLAYER" + n, false);
			if (null != layer.getFormatValue())
			{
				rwb.getDisplayLayers().remove(layer.getFormatValue());
			}
			for (String code : GIS_LAYER_CODES)
			{
				if (!"GISLAYER".equals(code))
				{
					removeChartFormat(chartId, code + n);
				}
			}
		}
		// The final sweep removes every GISLAYER format of the chart by pattern, so a layer
		// numbered past a gap in the walk loses its GISLAYER format too.
		List<ReportFormatBean> layers = new ArrayList<ReportFormatBean>();
		for (ReportFormatBean format : chartFormats(chartId))
		{
			// matches needs the whole code to fit, so GISLAYER12 is taken while GISLAYERBOUND2 or
			// GISLAYERBUBBLESIZEMIN1 are not.
			if (null != format.getFormatTypeCode() && format.getFormatTypeCode().matches("GISLAYER[0-9]+"))
			{
				layers.add(format);
			}
		}
		rwb.getReportFormatList().removeAll(layers);
		storeChartFormats(chartId);
	}

	// ------------------------------------------------------------------ columns

	/**
	 * The formats of the field this process was made for, its formatter with its parameters, its
	 * aggregation and its sorting; kept on the report.
	 */
	public void applyColumnFormats(ColumnFormatModel model)
	{
		// When the field is not on the report, the method returns before any format is set and
		// without flagging a data refresh.
		ReportFieldBean field = rwb.getFields().get(fieldId);
		if (null == field)
		{
			return;
		}
		// setFieldFormat writes only non-null values, under REPORTFIELD|fieldId|code; field 42's
		// font size goes under REPORTFIELD|42|DATAFONTSIZE. An empty string is passed to
		// setMappedFormat as it is.
		setFieldFormat("DISPLAYCOLUMN", model.getDisplayColumn());
		setFieldFormat("DISPLAYEMPTYVALUES", model.getDisplayEmptyValues());
		setFieldFormat("SORTVALUE", model.getSortValue());
		setFieldFormat("DATAFONT", model.getDataFont());
		setFieldFormat("DATAFONTFAMILY", model.getDataFontFamily());
		setFieldFormat("DATAFONTSIZE", model.getDataFontSize());
		setFieldFormat("DATAFONTCOLOUR", model.getDataFontColour());
		setFieldFormat("DATAFONTWEIGHT", model.getDataFontWeight());
		setFieldFormat("DATAFONTSTYLE", model.getDataFontStyle());
		setFieldFormat("DATATEXTDECORATION", model.getDataTextDecoration());
		setFieldFormat("TEXTALIGN", model.getTextAlign());
		setFieldFormat("BACKGROUNDCOLOUR", model.getBackgroundColour());
		setFieldFormat("MAXLENGTH", model.getMaxLength());
		setFieldFormat("LEFTBORDER", model.getLeftBorder());
		setFieldFormat("RIGHTBORDER", model.getRightBorder());
		setFieldFormat("TOPBORDER", model.getTopBorder());
		setFieldFormat("BOTTOMBORDER", model.getBottomBorder());
		setFieldFormat("BORDERCOLOUR", model.getBorderColour());
		setFieldFormat("BORDERWIDTH", model.getBorderWidth());
		setFieldFormat("DATAFONTWHITESPACE", model.getDataFontWhiteSpace());
		setFieldFormat("TOTALTYPE", model.getTotalType());
		setFieldFormat("LABELSUMMARIES", model.getLabelSummaries());
		setFieldFormat("SUBTOTAL", model.getSubTotal());
		setFieldFormat("TOTALSTYLE", model.getTotalStyle());
		setFieldFormat("TOTALFONTFAMILY", model.getTotalFontFamily());
		setFieldFormat("TOTALFONTSIZE", model.getTotalFontSize());
		setFieldFormat("TOTALFONTCOLOUR", model.getTotalFontColour());
		setFieldFormat("TOTALFONTWEIGHT", model.getTotalFontWeight());
		setFieldFormat("TOTALFONTSTYLE", model.getTotalFontStyle());
		setFieldFormat("TOTALTEXTDECORATION", model.getTotalTextDecoration());
		setFieldFormat("TOTALTEXTALIGN", model.getTotalTextAlign());
		setFieldFormat("TOTALBACKGROUNDCOLOUR", model.getTotalBackgroundColour());
		setFieldFormat("SUPPRESSDUPS", model.getSuppressDups());
		setFieldFormat("COLUMNWIDTH", model.getColumnWidth());
		setFieldFormat("ANALYTICALSUMMARY", model.getAnalyticalSummary());
		setFieldFormat("FIELDTOTAL", model.getFieldTotal());
		setFieldFormat("NULLZERO", model.getNullsAsZeros());
		// Null keeps the field's formatter, an empty string clears it to null, and any other text
		// becomes the formatter class name.
		String formatter = model.getMenuFieldFormatter();
		if (null != formatter)
		{
			field.setCustomDataType(formatter.length() == 0 ? null : formatter);
		}
		// Runs after the formatter step so that the parameters are keyed by the formatter just
		// chosen, as fieldId|formatter|name. With no formatter left on the field, no parameter is
		// written.
		Map<String, String> parameters = model.getMappedFormatParameter();
		if (null != parameters && null != field.getCustomDataType())
		{
			for (Map.Entry<String, String> entry : parameters.entrySet())
			{
				rwb.setMappedFormatParameter(fieldId + "|" + field.getCustomDataType() + "|" + entry.getKey(), entry.getValue());
			}
		}
		String aggregation = model.getAggregationType();
		if (null != aggregation)
		{
			field.setGroupFunctionCode(aggregation.length() == 0 ? null : aggregation);
		}

		// Pivot output keeps sorting per field; other outputs sort through report-level mapped
		// formats.
		boolean pivot = "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());
		String sortOrder = model.getSortOrder();
		if (null != sortOrder)
		{
			// Pivot reports and fields using OrgRefCodeFormatter keep a sort order per field.
			// Other fields write the one report-wide REPORTFIELD||SORTORDER, which every such
			// field shares, so the last field saved sets it.
			if (pivot || "com.brinorix.mi.custom.format.OrgRefCodeFormatter".equals(field.getCustomDataType()))
			{
				setFieldFormat("SORTORDER", sortOrder);
			}
			else
			{
				rwb.setMappedFormat("REPORTFIELD||SORTORDER", sortOrder);
			}
		}
		String sortDirection = model.getSortDirection();
		if (null != sortDirection)
		{
			// In a pivot the direction is kept per field, and the report-level sort keys are not
			// touched.
			if (pivot)
			{
				setFieldFormat("SORTDIRECTION", sortDirection);
			}
			else if ("NONE".equals(sortDirection) || sortDirection.length() == 0)
			{
				// Clearing the direction (NONE or empty) clears the report's sort only when this
				// field is the one it sorts by; a sort on another field stays.
				if (fieldId.toString().equals(rwb.getMappedFormat("REPORT||SORTCOLBYFIELD")))
				{
					rwb.setMappedFormat("REPORT||SORTCOLBYFIELD", null);
					rwb.setMappedFormat("REPORT||SORTCOL", null);
					rwb.setMappedFormat("REPORT||SORTDIRECTION", null);
				}
			}
			else
			{
				// Choosing a direction makes this field the report's sort field and clears
				// SORTCOL. For field 42 sent DESC, SORTCOLBYFIELD becomes "42" and SORTDIRECTION
				// "DESC".
				rwb.setMappedFormat("REPORT||SORTCOL", null);
				rwb.setMappedFormat("REPORT||SORTCOLBYFIELD", fieldId.toString());
				rwb.setMappedFormat("REPORT||SORTDIRECTION", sortDirection);
			}
		}
		// Any call that finds the field sets this flag, even when every value in the model was
		// null.
		rwb.setDataRefreshRequired(true);
	}

	// ------------------------------------------------------------------ conditional formats

	/**
	 * The simple (colour) alerts of the field this process was made for, from the model's list: an
	 * alert listed replaces the one with its id, a new one is added, one no longer listed is marked
	 * for deletion. The alerts are kept on the field, for MIReportProcess.saveSimpleAlerts.
	 *
	 * @return the model
	 */
	public ConditionalFormatModel applyConditionalFormats(ConditionalFormatModel model)
	{
		// A missing field or a null alert list returns the model with no alert added, changed or
		// marked.
		ReportFieldBean field = rwb.getFields().get(fieldId);
		if (null == field || null == model.getAlertList())
		{
			return model;
		}
		// Only saved simple alerts, those with an id, are indexed. An alert still without an id
		// can never be matched below, and is never marked for deletion.
		Map<Integer, ReportAlertBean> existing = new HashMap<Integer, ReportAlertBean>();
		for (ReportAlertBean alert : field.getAlerts())
		{
			if ("SIMPLEALERT".equals(alert.getAlertType()) && null != alert.getAlertId())
			{
				existing.put(alert.getAlertId(), alert);
			}
		}

		List<ReportAlertBean> kept = new ArrayList<ReportAlertBean>();
		int order = 0;
		for (ConditionalFormatObject object : model.getAlertList())
		{
			// An object with no conditional id, or with an id not among the field's simple alerts,
			// gets a new alert appended to the field's list. Two objects with the same id update
			// the one alert, and the later one's values win.
			ReportAlertBean alert = null == object.getConditionalId() ? null : existing.get(object.getConditionalId());
			if (null == alert)
			{
				alert = new ReportAlertBean();
				alert.setReportId(rwb.getReportId());
				alert.setFieldId(fieldId);
				alert.setAlertType("SIMPLEALERT");
				field.getAlerts().add(alert);
			}
			// Colour and rule come from each object, while display type, format code, value type
			// and compare field come from the model and are the same on every alert of the list.
			alert.setColourCode(object.getStyleCode());
			alert.setDisplayType(model.getAlertDisplayType());
			alert.setFormatCode(model.getAlertFormatCode());
			alert.setValueTypeCode(model.getAlertValueTypeCode());
			// Sort orders follow the list position from 1: the third object's alert gets 3,
			// whatever order it had before.
			alert.setSortOrder(Integer.valueOf(++order));

			// An existing alert keeps its first logic filter, which is updated in place; any
			// further filters it has are left as they are.
			ReportFilterBean filter = null;
			if (null != alert.getLogicFilters() && !alert.getLogicFilters().isEmpty())
			{
				filter = alert.getLogicFilters().get(0);
			}
			else
			{
				// A new filter joins with AND and carries the ALERT code, so each simple alert
				// holds exactly one condition.
				filter = new ReportFilterBean();
				filter.setReportId(rwb.getReportId());
				filter.setFieldId(fieldId);
				filter.setFilterAlertCode("ALERT");
				filter.setWhereClauseOperator("AND");
				ArrayList<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();
				filters.add(filter);
				alert.setLogicFilters(filters);
			}
			filter.setColumnOperator(object.getRuleCode());
			filter.setValueDataOne(object.getValueOne());
			filter.setValueDataTwo(object.getValueTwo());
			filter.setValueUnitCode(object.getValueUnitCode());
			// List elements are replaced only when the object sends some; null keeps the filter's
			// old list.
			if (null != object.getListElements())
			{
				filter.setListElements(object.getListElements());
			}
			filter.setCompareFieldId(model.getAlertCompareFieldId());
			kept.add(alert);
		}

		// A saved simple alert no longer in the list stays on the field but is marked EBC_DELETE,
		// leaving its removal to whoever saves the field's alerts.
		for (ReportAlertBean alert : existing.values())
		{
			if (!kept.contains(alert))
			{
				alert.setEBChangeStat(EntityBean.EBC_DELETE);
			}
		}
		return model;
	}

	/**
	 * An advanced alert of the field this process was made for: the one at the given position among
	 * its advanced alerts, or a new one when the position is past them. Kept on the field.
	 */
	public void applyAdvConditionalFormats(AdvConditionalFormatModel model, int index)
	{
		ReportFieldBean field = rwb.getFields().get(fieldId);
		if (null == field)
		{
			return;
		}
		// Positions count only advanced alerts not marked for deletion, in the field's list order;
		// index 0 is the first such alert.
		List<ReportAlertBean> advanced = new ArrayList<ReportAlertBean>();
		for (ReportAlertBean alert : field.getAlerts())
		{
			if ("ALERT".equals(alert.getAlertType()) && alert.getEBChangeStat() != EntityBean.EBC_DELETE)
			{
				advanced.add(alert);
			}
		}
		// An index at or past the count makes a new advanced alert. A negative index reaches
		// List.get and throws IndexOutOfBoundsException, so callers pass 0 or more.
		ReportAlertBean alert = index < advanced.size() ? advanced.get(index) : null;
		if (null == alert)
		{
			alert = new ReportAlertBean();
			alert.setReportId(rwb.getReportId());
			alert.setFieldId(fieldId);
			alert.setAlertType("ALERT");
			field.getAlerts().add(alert);
		}
		alert.setColourCode(model.getColourCode());
		alert.setDisplayType(model.getDisplayType());
		alert.setFormatCode(model.getFormatCode());
		alert.setValueTypeCode(model.getValueTypeCode());
		// Without a sort order from the model, the position gives one: index 2 gets 3.
		alert.setSortOrder(null != model.getSortOrder() ? model.getSortOrder() : Integer.valueOf(index + 1));

		// A null list keeps the alert's filters. Any list, even an empty one, replaces them all.
		if (null != model.getLogicFilters())
		{
			ArrayList<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();
			Integer previousIndent = null;
			for (FilterLogicModel logic : model.getLogicFilters())
			{
				// A filter bean carried by the logic row is reused, so its identity and saved
				// state stay; otherwise a fresh one is made.
				ReportFilterBean filter = null != logic.getReportFilterBean() ? logic.getReportFilterBean() : new ReportFilterBean();
				filter.setReportId(rwb.getReportId());
				// A row with no field of its own tests the field this process was made for.
				filter.setFieldId(null != logic.getFieldId() ? logic.getFieldId() : fieldId);
				filter.setFilterAlertCode("ALERT");
				filter.setWhereClauseOperator(null != logic.getWhereClauseOperator() ? logic.getWhereClauseOperator() : "AND");
				filter.setColumnOperator(logic.getColumnOperator());
				filter.setValueDataOne(logic.getValueOne());
				filter.setValueDataTwo(logic.getValueTwo());
				filter.setCompareFieldId(logic.getCompareFieldId());
				// the indentation of the logic gives the brackets around the conditions
				int indent = null == logic.getIndent() ? 0 : logic.getIndent().intValue();
				int nextIndent = null == logic.getNextIndent() ? 0 : logic.getNextIndent().intValue();
				// Brackets come from changes in indent. Indents 0,1,1,0 give before 0,1,0,0 and
				// after 0,0,1,0, i.e. A AND (B AND C) AND D. The first row opens as many brackets
				// as its indent, and each later row opens only the rise from the one before.
				int before = previousIndent == null ? indent : Math.max(0, indent - previousIndent.intValue());
				filter.setBracketsBefore(Integer.valueOf(before));
				// A row closes the fall to the next row's indent, with a missing next indent read
				// as 0; a last row of indent 1 therefore closes one bracket.
				filter.setBracketsAfter(Integer.valueOf(Math.max(0, indent - nextIndent)));
				previousIndent = Integer.valueOf(indent);
				filters.add(filter);
			}
			alert.setLogicFilters(filters);
		}
		// Only an unchanged alert is moved to update. A new alert keeps the status its constructor
		// gives, and one marked otherwise keeps its mark.
		if (alert.getEBChangeStat() == EntityBean.EBC_UNCHANGED)
		{
			alert.setEBChangeStat(EntityBean.EBC_UPDATE);
		}
	}

	/**
	 * The title, description and display of the conditional format key of the report (TITLE formats
	 * ALERTTITLE, ALERTDESC and ALERTDISPLAY); kept on the report.
	 */
	public void applyGeneralConditionalFormatOptions(ConditionalFormatModel model)
	{
		// Each part is written only when sent; null leaves the stored title, description or
		// display as it is.
		if (null != model.getAlertTitle())
		{
			rwb.setMappedFormat("TITLE||ALERTTITLE", model.getAlertTitle());
		}
		if (null != model.getAlertDesc())
		{
			rwb.setMappedFormat("TITLE||ALERTDESC", model.getAlertDesc());
		}
		if (null != model.getAlertDisplay())
		{
			rwb.setMappedFormat("TITLE||ALERTDISPLAY", model.getAlertDisplay());
		}
	}

	// ------------------------------------------------------------------ menus

	/**
	 * The font families the server has, after the default (no family).
	 */
	public ArrayList<CustomValue> getFontList()
	{
		// The default entry comes first with an empty code. The TreeSet puts the families in
		// String order, with upper case before lower case.
		ArrayList<CustomValue> fonts = new ArrayList<CustomValue>();
		fonts.add(new CustomValue("", UtilString.getResourceString("mi.text.default")));
		for (String family : new TreeSet<String>(FontUtil.getInstance().getFontDisplayMap().keySet()))
		{
			fonts.add(new CustomValue(family, family));
		}
		return fonts;
	}

	/**
	 * The font families the server has, after the default (no family).
	 */
	public ArrayList<CustomValue<String>> getFontFamilyList()
	{
		// The same list as getFontList, built with typed CustomValue entries.
		ArrayList<CustomValue<String>> fonts = new ArrayList<CustomValue<String>>();
		fonts.add(new CustomValue<String>("", UtilString.getResourceString("mi.text.default")));
		for (String family : new TreeSet<String>(FontUtil.getInstance().getFontDisplayMap().keySet()))
		{
			fonts.add(new CustomValue<String>(family, family));
		}
		return fonts;
	}

	/**
	 * The reference code types the fields of the report's view use, after none.
	 */
	public ArrayList<CustomValue> getRefCodes()
	{
		ArrayList<CustomValue> codes = new ArrayList<CustomValue>();
		codes.add(new CustomValue("", UtilString.getResourceString("mi.text.none")));
		// The TreeSet drops repeats and sorts: three fields of one reference type give one entry.
		// Templates with a null or empty type add nothing.
		TreeSet<String> types = new TreeSet<String>();
		if (null != rwb.getReportFieldTemplates())
		{
			for (ReportFieldTemplateBean template : rwb.getReportFieldTemplates().values())
			{
				if (!UtilString.isNullOrEmpty(template.getRefTypeCode()))
				{
					types.add(template.getRefTypeCode());
				}
			}
		}
		for (String type : types)
		{
			codes.add(new CustomValue(type, type));
		}
		return codes;
	}

	/**
	 * The date patterns the date formatter offers.
	 */
	public ArrayList<CustomValue> getDateFormats()
	{
		ArrayList<CustomValue> formats = new ArrayList<CustomValue>();
		// The options come from the DATEFORMAT parameter of a new DateFormatter. Without that
		// parameter or its options, the list is empty and, unlike the font lists, has no default
		// entry.
		UserInputParameters.Parameter parameter = new DateFormatter().getParameter("DATEFORMAT");
		if (null != parameter && null != parameter.getOptions())
		{
			for (UserInputParameters.Option option : parameter.getOptions())
			{
				formats.add(new CustomValue(option.getValue(), option.getDescription()));
			}
		}
		return formats;
	}

	// ------------------------------------------------------------------ helpers

	private static String numbered(String code, int i)
	{
		// Index 0 or below keeps the plain code and any higher index is appended: YREFLINEPOSITION
		// for 0, YREFLINEPOSITION3 for 3.
		return i > 0 ? code + i : code;
	}

	private static String combiCode(String code, int part)
	{
		// Part 1 or below keeps the plain code, and from part 2 the number is appended, e.g.
		// SERIESCHART2.
		return part <= 1 ? code : code + part;
	}

	private static String join(List<String> values)
	{
		// Joins with commas and no trailing separator: ["a","b","c"] gives "a,b,c". An empty list
		// gives "", and StringBuffer appends a null entry as "null".
		StringBuffer buf = new StringBuffer();
		for (String value : values)
		{
			if (buf.length() > 0)
			{
				buf.append(',');
			}
			buf.append(value);
		}
		return buf.toString();
	}

	private void setFieldFormat(String code, String value)
	{
		// Null means not sent and leaves the mapped format as it is; any other value, empty
		// included, is written.
		if (null != value)
		{
			rwb.setMappedFormat("REPORTFIELD|" + fieldId + "|" + code, value);
		}
	}

	private void setChartFormat(Integer chartId, String code, String value, int column)
	{
		// A chart-level format: no series id and no axis code.
		setFormat(chartId, null, code, null, value, column);
	}

	private void setSeriesFormat(Integer chartId, Integer seriesId, String code, String value, int column)
	{
		// A series format of the chart: the series id is the chart field id, with no axis code.
		setFormat(chartId, seriesId, code, null, value, column);
	}

	/**
	 * Sets a CHART format of a chart (of a series, under an axis code, where given): null leaves it
	 * as it is, an empty value removes it.
	 */
	private void setFormat(Integer chartId, Integer seriesId, String code, String axisCode, String value, int column)
	{
		if (null == value)
		{
			return;
		}
		// The wrapper's lookup is used first. If a request for no series or no axis comes back
		// with a format that has a series id or an axis code, the exact search replaces it, so a
		// series format never stands in for the chart's own.
		ReportFormatBean format = rwb.getReportFormat("CHART", null, code, null, chartId, seriesId, axisCode);
		if (null != format && ((null == seriesId && null != format.getSeriesId()) || (null == axisCode && null != format.getAxisCode())))
		{
			format = exactFormat(chartId, seriesId, code, axisCode);
		}
		// An empty value removes the format found; when there is none, nothing is made.
		if (value.length() == 0)
		{
			if (null != format)
			{
				rwb.getReportFormatList().remove(format);
			}
			return;
		}
		// A new format is added to the wrapper's list with all its keys set, so a later lookup
		// with the same keys finds it again.
		if (null == format)
		{
			format = new ReportFormatBean();
			format.setReportId(rwb.getReportId());
			format.setEntityCode("CHART");
			format.setFormatTypeCode(code);
			format.setChartId(chartId);
			format.setSeriesId(seriesId);
			format.setAxisCode(axisCode);
			rwb.getReportFormatList().add(format);
		}
		switch (column)
		{
			case VALUE:
				try
				{
					// The value is trimmed first: " 12 " stores 12. "12px" throws
					// NumberFormatException and the format leaves the list, even one just added
					// above.
					format.setFormatValue(Integer.valueOf(value.trim()));
				}
				catch (NumberFormatException e)
				{
					rwb.getReportFormatList().remove(format);
				}
				break;
			case DESCRIPTION:
				format.setDescription(value);
				break;
			// CODE and any other column number write the format code.
			default:
				format.setFormatCode(value);
				break;
		}
	}

	private ReportFormatBean exactFormat(Integer chartId, Integer seriesId, String code, String axisCode)
	{
		// A linear scan that returns the first CHART format matching code, chart, series and axis,
		// where null matches only null.
		for (ReportFormatBean format : rwb.getReportFormatList())
		{
			if ("CHART".equals(format.getEntityCode()) && code.equals(format.getFormatTypeCode()) && equal(chartId, format.getChartId())
					&& equal(seriesId, format.getSeriesId()) && equal(axisCode, format.getAxisCode()))
			{
				return format;
			}
		}
		return null;
	}

	private static boolean equal(Object a, Object b)
	{
		// Null-safe equality: two nulls are equal, and a null never equals a value.
		return null == a ? null == b : a.equals(b);
	}

	/**
	 * The chart format (of no series) with a code; created when asked.
	 */
	private ReportFormatBean chartFormat(Integer chartId, String code, boolean create)
	{
		// Looks only at formats with no series and no axis, so per-series formats of the same code
		// are never returned or made here.
		ReportFormatBean format = exactFormat(chartId, null, code, null);
		if (null == format && create)
		{
			format = new ReportFormatBean();
			format.setReportId(rwb.getReportId());
			format.setEntityCode("CHART");
			format.setFormatTypeCode(code);
			format.setChartId(chartId);
			rwb.getReportFormatList().add(format);
		}
		return format;
	}

	/**
	 * Removes the chart format (of no series) with a code.
	 *
	 * @return whether there was one
	 */
	private boolean removeChartFormat(Integer chartId, String code)
	{
		// Removes only the first exact match; the boolean lets callers loop over numbered codes
		// until one is missing.
		ReportFormatBean format = exactFormat(chartId, null, code, null);
		if (null == format)
		{
			return false;
		}
		rwb.getReportFormatList().remove(format);
		return true;
	}

	private List<ReportFormatBean> chartFormats(Integer chartId)
	{
		// Includes the chart's series and axis formats too. The list is new, so callers may change
		// the wrapper's list while walking it.
		List<ReportFormatBean> formats = new ArrayList<ReportFormatBean>();
		for (ReportFormatBean format : rwb.getReportFormatList())
		{
			if ("CHART".equals(format.getEntityCode()) && equal(chartId, format.getChartId()))
			{
				formats.add(format);
			}
		}
		return formats;
	}

	/**
	 * Stores the formats of a chart, in place of the stored ones (empty and default values are not
	 * stored).
	 */
	private void storeChartFormats(Integer chartId) throws ActionErrorsException
	{
		// A report not yet saved, or a null chart id, stores nothing and throws nothing; the
		// changes stay only in memory.
		if (null == rwb.getReportId() || null == chartId)
		{
			return;
		}
		DBAction action = null;
		try
		{
			// One action carries the delete and every insert, committed once at the end, so the
			// chart's rows are replaced together.
			action = new DBAction();
			ReportFormatManager manager = new ReportFormatManager();
			ReportFormatBean criteria = new ReportFormatBean();
			criteria.setReportId(rwb.getReportId());
			criteria.setEntityCode("CHART");
			criteria.setChartId(chartId);
			// Deletes all of the chart's stored CHART rows, series ones included, so every format
			// still in memory must be inserted again below.
			manager.deleteReportFormat(action, criteria);
			// Beans sharing a report key are reduced to one, the later in list order replacing the
			// earlier in the map, so each key is inserted once.
			Map<String, ReportFormatBean> byKey = new HashMap<String, ReportFormatBean>();
			for (ReportFormatBean format : chartFormats(chartId))
			{
				byKey.put(format.getReportKey(), format);
			}
			for (ReportFormatBean format : byKey.values())
			{
				// Empty and default formats are not inserted but stay in the wrapper's list, so
				// the default applies once the report is read back.
				if (FormatTables.isEmptyValue(format) || FormatTables.isDefaultValue(format))
				{
					continue;
				}
				format.setReportId(rwb.getReportId());
				manager.insertReportFormat(action, format);
				// An inserted bean is reset to unchanged, so a later save of the report does not
				// write it again as new or changed.
				format.resetEBChangeStat();
			}
			action.commit();
		}
		catch (Exception e)
		{
			// Any failure, of the database or a bean, is logged with chart and report and rethrown
			// as a global error.process.save message; commit is not reached.
			log.error("Unable to save the formats of chart " + chartId + " of report " + rwb.getReportId() + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
		}
		finally
		{
			// Runs on success and failure alike, and also when the action was never made, since it
			// is handed null then.
			DBAction.safeDisconnect(action, log);
		}
	}
}
