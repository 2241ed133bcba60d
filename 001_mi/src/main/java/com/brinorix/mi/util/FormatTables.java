/*
 * Holds the report designer's catalogue of format settings as nine lazily built maps, one per kind
 * of entity, each keyed by format code and valued by a ReportFormatFilter, plus a lazily loaded
 * array of IconSet plugins. Each synchronized getter builds its map on first use by calling the
 * matching load method, which turns a literal array of filters into a HashMap. findFilter chooses
 * a map from an entity code, tries the format type as an exact key, and then falls back to suffix
 * or prefix matching based on each filter's operator. isEmptyValue, isDefaultValue and
 * getFilterDefaultValue all resolve their filter through findFilter and read the bean field that
 * filter names. Icon sets are loaded once through SpiLoader and then searched by their code.
 */
package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.IconSet;
import com.brinorix.util.SpiLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains the master list of formatting objects that are available to be used within the report designer
 */
public class FormatTables {

	/**
	 * Chart settings keyed by format code. It stays null until getChartFilters first runs, and
	 * nothing in this class sets it back to null, so the table is built at most once while the
	 * class is loaded.
	 */
	private static Map<String, ReportFormatFilter> chartFilters = null;
	/**
	 * Table settings keyed by format code, filled by loadTableFilters. That loader is public, so
	 * it can also be called directly, and its null guard stops a second call from replacing the
	 * map.
	 */
	private static Map<String, ReportFormatFilter> tableFilters = null;
	/**
	 * Data cell settings keyed by format code, reached through findFilter with the DATA entity
	 * code.
	 */
	private static Map<String, ReportFormatFilter> dataFilters = null;
	/**
	 * Report-level settings such as sort columns, prompt behaviour and refresh mode, reached
	 * through findFilter with the REPORT entity code.
	 */
	private static Map<String, ReportFormatFilter> reportFilters = null;
	/**
	 * Settings for sub and related reports, reached with the RELATED entity code. Once loaded it
	 * holds four entries, one per distinct key in its literal array.
	 */
	private static Map<String, ReportFormatFilter> relatedFilters = null;
	/**
	 * Title and description settings, reached with the TITLE entity code. Keys such as
	 * BACKGROUNDCOLOUR and BORDERWIDTH also appear in other maps, but findFilter consults only one
	 * map per entity code, so the same names never collide.
	 */
	private static Map<String, ReportFormatFilter> titleFilters = null;
	/**
	 * KPI settings, reached with the KPI entity code.
	 */
	private static Map<String, ReportFormatFilter> kpiFilters = null;
	/**
	 * Annotation settings, a single-entry map reached with the ANNOTATION entity code.
	 */
	private static Map<String, ReportFormatFilter> annotationFilters = null;
	/**
	 * Per-field settings for report columns, reached with the REPORTFIELD entity code.
	 */
	private static Map<String, ReportFormatFilter> reportFieldFilters = null;
	/**
	 * Plugin icon sets. The field is volatile because getIconSets and getIconSet read it without
	 * holding the class lock; a reader that sees it non-null also sees the array assigned inside
	 * the synchronized loadIconSets.
	 */
	private static volatile IconSet[] iconSets = null;

	/**
	 * Get the list of chart formatting filters
	 */
	public static synchronized Map<String, ReportFormatFilter> getChartFilters() {
		// The getter is synchronized on the FormatTables class, so the null test and the build in
		// loadChartFilters run as one step, and two callers cannot both start filling a new map.
		if (FormatTables.chartFilters == null) {
			// loadChartFilters is private and this is its only caller, so its own null guard is a
			// second check made under the same lock.
			FormatTables.loadChartFilters();
		}
		// Returns the shared map itself, not a copy. A put or remove by any caller therefore
		// changes what findFilter, isEmptyValue and isDefaultValue see from then on.
		return FormatTables.chartFilters;
	}

	/**
	 * Private method to load the chart formatting filters
	 */
	private static void loadChartFilters() {
		// Makes the loader a no-op once the map exists, so the literal array below is built at
		// most once.
		if (FormatTables.chartFilters != null) {
			return;
		}
		// The field is assigned before any entry is put, so from here on the guard above treats
		// the table as built even though it is still empty until the loop at the end finishes.
		FormatTables.chartFilters = new HashMap<String, ReportFormatFilter>();

		// Custom filter which lets titles show if the report is a REPORTANDCHART template
		CustomFormatFilter titleFilter = new CustomFormatFilter() {
			// Overrides the CustomFormatFilter check. The same instance is passed to both the
			// HORIZONTALALIGN and the VERTICALALIGN entries in the array below, so changing this
			// condition affects both.
			@Override
			public boolean runCheck(ReportWrapperBean reportObj) {
				// The literal is the receiver of equals, so a null template code gives false
				// instead of failing, but a null reportObj or a null report header throws
				// NullPointerException. The comparison is case-sensitive, so a lower-case
				// reportandchart does not pass.
				if ("REPORTANDCHART".equals(reportObj.getReportHeader().getReportTemplateCode()) == true) {
					return true;
				}
				// Every other template code, including null or an empty string, ends here.
				return false;
			}
		};

		// Each entry is created once and kept for the life of the class. The order of this array
		// matters only when two entries share a format code, because the loop below lets the later
		// one replace the earlier one in the map.
		ReportFormatFilter[] filters = new ReportFormatFilter[] {
				// Basic fields to restrict size and format of titles
				new ReportFormatFilter("TITLESTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("TITLEFONTFAMILY", 3, null, null, null, null, 1), new ReportFormatFilter("USINGTIMESERIES", 3, null, null, null, null, 1),
				new ReportFormatFilter("SUPPRESSNULLS", 1, null, null, "FALSE", null, 1),

				// Basic text formatting (title font)
				new ReportFormatFilter("TITLEFONTCOLOUR", 3, null, null, null, null, 1), new ReportFormatFilter("TITLEFONTSIZE", 3, null, null, null, null, 1), new ReportFormatFilter("TITLEFONTSTYLE", 3, null, null, null, null, 1), new ReportFormatFilter("TITLEFONTWEIGHT", 3, null, null, null, null, 1),

				new ReportFormatFilter("MULTICHARTTYPE", 2, null, null, null, null, 1), new ReportFormatFilter("SERIESCHART", 2, null, null, null, null, 1), new ReportFormatFilter("SERIESSECONDARYAXIS", 2, null, null, null, null, 1),
				// Size of the chart, default for width = 800 and height = 600
				new ReportFormatFilter("WIDTH", 1, null, null, "800", null, 2), new ReportFormatFilter("HEIGHT", 1, null, null, "600", null, 2),

				// Width of the various borders
				new ReportFormatFilter("PLOTBORDERWIDTH", 1, null, null, null, null, 2), new ReportFormatFilter("SERIESBORDERWIDTH", 1, null, null, null, null, 2), new ReportFormatFilter("LEGENDBORDERWIDTH", 1, null, null, null, null, 2), new ReportFormatFilter("LABELBORDERWIDTH", 1, null, null, "1", null, 2), new ReportFormatFilter("PIETRANSPARENCY", 1, null, null, null, null, 2),
				new ReportFormatFilter("METERTRANSPARENCY", 1, null, null, null, null, 2), new ReportFormatFilter("PIEDEPTHVALUE", 1, null, null, "20", null, 2),
				new ReportFormatFilter("PIEOUTLINEWIDTH", 1, null, null, null, null, 2),
				new ReportFormatFilter("PIEOTHER", 1, new String[] { "PIE", "PIE3D", "CATEGORYPIE", "CATEGORYPIE3D", "RING" }, null, "0", null, 2),

				new ReportFormatFilter("CATEGORYAXISTITLESTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("RANGEAXISTITLESTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("BORDERWIDTH", 1, null, null, "1", null, 2),

				new ReportFormatFilter("TITLE", 1, null, null, null, null, 3), new ReportFormatFilter("SHOWLEGEND", 1, null, null, "TRUE", null, 1), new ReportFormatFilter("LEGENDPOSITION", 1, null, null, "SOUTH", null, 1), new ReportFormatFilter("BACKGROUNDCOLOUR", 1, null, null, null, null, 1, true),
				new ReportFormatFilter("BACKGROUNDCOLOUR2", 1, null, null, null, null, 1), new ReportFormatFilter("CHARTTITLESTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("CHARTTITLEALIGNMENT", 1, null, null, "CENTER", null, 1), new ReportFormatFilter("LEGENDTITLESTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("LABELBACKGROUNDCOLOUR", 1, null, null, null, null, 1),
				new ReportFormatFilter("LABELBACKGROUNDCOLOUR2", 1, null, null, null, null, 1), new ReportFormatFilter("LABELBACKGROUNDSTYLE", 1, null, null, "SOLID", null, 1), new ReportFormatFilter("BACKGROUNDSTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("PLOTBACKGROUNDSTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("BACKGROUNDGRADIENTSTYLE", 1, null, null, null, null, 1),
				new ReportFormatFilter("PLOTBACKGROUNDGRADIENTSTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("LABELBACKGROUNDGRADIENTSTYLE", 1, null, null, "LEFTTORIGHT", null, 1), new ReportFormatFilter("BORDERSTYLE", 1, null, null, "NONE", null, 1), new ReportFormatFilter("BORDERCOLOUR", 1, null, null, "#000000", null, 1),
				new ReportFormatFilter("LABELBORDERSTYLE", 1, null, null, "SOLID", null, 1), new ReportFormatFilter("LABELBORDERCOLOUR", 1, null, null, null, null, 1), new ReportFormatFilter("SERIESBACKGROUNDCOLOUR", 1, null, null, null, null, 1), new ReportFormatFilter("SERIESBORDERSTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("SERIESBORDERCOLOUR", 1, null, null, null, null, 1),
				new ReportFormatFilter("LEGENDBACKGROUNDCOLOUR", 1, null, null, null, null, 1), new ReportFormatFilter("LEGENDBORDERSTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("LEGENDBORDERCOLOUR", 1, null, null, null, null, 1), new ReportFormatFilter("PLOTBACKGROUNDCOLOUR", 1, null, null, null, null, 1, true),
				new ReportFormatFilter("PLOTBACKGROUNDCOLOUR2", 1, null, null, null, null, 1), new ReportFormatFilter("PLOTBORDERSTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("LABELTITLESTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("LABELDISPLAY", 1, null, null, "NO", null, 1), new ReportFormatFilter("LABELTITLEHIDELINE", 1, null, null, "NO", null, 1),
				new ReportFormatFilter("LABELTITLESHADOWCOLOUR", 1, null, null, null, null, 1), new ReportFormatFilter("PIESHOWSEGMENTLINES", 1, null, null, "TRUE", null, 1), new ReportFormatFilter("PIESHOWSHADOW", 1, null, null, "TRUE", null, 1), new ReportFormatFilter("PIESHADOWCOLOUR", 1, null, null, "#444444", null, 1), new ReportFormatFilter("PIEOUTLINECOLOUR", 1, null, null, "#444444", null, 1),
				new ReportFormatFilter("NORMALRANGE", 1, null, null, "#66FF66", null, 1), new ReportFormatFilter("WARNINGRANGE", 1, null, null, "#FFCC66", null, 1), new ReportFormatFilter("NEEDLECOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("CRITICALRANGE", 1, null, null, "#FF6666", null, 1), new ReportFormatFilter("PLOTBORDERCOLOUR", 1, null, null, null, null, 1),
				new ReportFormatFilter("XAXISCOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("YAXISCOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("XAXISTHICKNESS", 1, null, null, "1", null, 1), new ReportFormatFilter("YAXISTHICKNESS", 1, null, null, "1", null, 1), new ReportFormatFilter("YAXISSCALE", 1, null, null, null, null, 1),
				new ReportFormatFilter("YAXISSCALE2", 1, null, null, null, null, 1), new ReportFormatFilter("XAXISSCALE", 1, new String[] { "BUBBLE", "SCATTER" }, null, null, null, 1),
				new ReportFormatFilter("SHOWYAXISARROW", 1, null, null, "NO", null, 1), new ReportFormatFilter("OUTLINEOPACITY", 1, null, null, "100", null, 1), new ReportFormatFilter("OUTLINECOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("CATEGORYSPACING", 1, null, null, "0.1", null, 1), new ReportFormatFilter("VALUEFONTFAMILY", 1, null, null, null, null, 1),
				new ReportFormatFilter("VALUEFONTSIZE", 1, null, null, null, null, 1), new ReportFormatFilter("VALUEFONTSTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("VALUEFONTWEIGHT", 1, null, null, null, null, 1), new ReportFormatFilter("VALUEFONTCOLOUR", 1, null, null, null, null, 1), new ReportFormatFilter("VALUESTYLE", 1, null, null, "DEFAULT", null, 1),

				new ReportFormatFilter("NUMBERVALUEFONTFAMILY", 1, null, null, "SansSerif", null, 1), new ReportFormatFilter("NUMBERVALUEFONTSIZE", 1, null, null, "30", null, 1), new ReportFormatFilter("NUMBERVALUEFONTSTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("NUMBERVALUEFONTWEIGHT", 1, null, null, "BOLD", null, 1), new ReportFormatFilter("NUMBERVALUEFONTCOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("NUMBERVALUESTYLE", 1, null, null, "DEFAULT", null, 1),

				new ReportFormatFilter("SHOWDATESLIDER", 1, null, null, "NO", null, 1), new ReportFormatFilter("DATESLIDERPOSITION", 1, null, null, "BOTTOM", null, 1), new ReportFormatFilter("UNITSELECTION", 1, null, null, "NO", null, 1), new ReportFormatFilter("SHOWANNOTATIONKEY", 1, null, null, "YES", null, 1), new ReportFormatFilter("LABELDISPLAYCATEGORY", 1, null, null, "YES", null, 1),
				new ReportFormatFilter("LABELDISPLAYVALUE", 1, null, null, "NO", null, 1), new ReportFormatFilter("LABELDISPLAYPERCENTAGE", 1, null, null, "NO", null, 1), new ReportFormatFilter("TIMEGRANULARITY", 1, null, null, null, null, 1), new ReportFormatFilter("XTITLE", 1, null, new String[] { "CATEGORYDATASET", "XYDATASET", "MULTICATEGORYDATASET", "XYZDATASET", "HISTOGRAMDATASET", "TRELLISDATASET" }, null, null, 3), new ReportFormatFilter("YTITLE", 1, null, new String[] { "CATEGORYDATASET", "XYDATASET", "MULTICATEGORYDATASET", "XYZDATASET", "HISTOGRAMDATASET", "TRELLISDATASET" }, null, null, 3), new ReportFormatFilter("SECONDARYYAXISTITLE", 1, null, new String[] { "CATEGORYDATASET", "XYDATASET", "MULTICATEGORYDATASET", "XYZDATASET" }, null, null, 3),
				new ReportFormatFilter("VERTICALAXISTITLE", 2, null, new String[] { "CATEGORYDATASET", "XYDATASET", "MULTICATEGORYDATASET", "XYZDATASET" }, null, null, 3), new ReportFormatFilter("AXISLOCATION", 1, null, new String[] { "CATEGORYDATASET", "XYDATASET", "XYZDATASET" }, "BOTTOMORLEFT", null, 1), new ReportFormatFilter("AXISROTATION", 1, null, null, null, null, 1), new ReportFormatFilter("HIDETICKMARKS", 1, null, null, null, null, 1), new ReportFormatFilter("AXISUPPERRANGE", 1, null, null, null, null, 1),
				new ReportFormatFilter("AXISLOWERRANGE", 1, null, null, null, null, 1), new ReportFormatFilter("AXISLOWERRANGESTYLE", 1, null, null, "AUTO", null, 1), new ReportFormatFilter("AXISUPPERRANGE2", 1, null, null, null, null, 1), new ReportFormatFilter("AXISLOWERRANGE2", 1, null, null, null, null, 1), new ReportFormatFilter("DOMAINAXISUPPERRANGE", 1, null, new String[] { "XYDATASET", "XYZDATASET" }, null, null, 1), new ReportFormatFilter("DOMAINAXISLOWERRANGE", 1, null, new String[] { "XYDATASET", "XYZDATASET" }, null, null, 1),

				new ReportFormatFilter("SHOWLINESHAPES", 2, null, null, "DEFAULT", null, 1), new ReportFormatFilter("KEEPCIRCULAR", 1, new String[] { "PIE", "PIE3D", "CATEGORYPIE", "CATEGORYPIE3D" }, null, "FALSE", null, 1), new ReportFormatFilter("PIEEXPLODE", 1, new String[] { "PIE", "PIE3D", "CATEGORYPIE", "CATEGORYPIE3D", "RING" }, null, "NONE", null, 1), new ReportFormatFilter("PIELABEL", 1, new String[] { "PIE", "PIE3D", "CATEGORYPIE", "CATEGORYPIE3D", "RING", "FUNNEL" }, null, null, null, 1),

				new ReportFormatFilter("METERTYPE", 1, null, new String[] { "METERDATASET" }, null, null, 1), new ReportFormatFilter("SHOWGRIDLINES", 1, null, null, "ALL", null, 1, true), new ReportFormatFilter("BARLABEL", 1, null, new String[] { "CATEGORYDATASET" }, null, null, 1),

				new ReportFormatFilter("CHARTPLACEMENT", 1, null, null, "TOP", null, 1), new ReportFormatFilter("HORIZONTALALIGN", 1, null, null, "LEFT", titleFilter, 1), new ReportFormatFilter("VERTICALALIGN", 1, null, null, "BOTTOM", titleFilter, 1),

				new ReportFormatFilter("SHOWVISSERIES", 2, null, null, "NO", null, 1),
				new ReportFormatFilter("SERIESSTYLE", 2, null, new String[] { "MULTICATEGORYDATASET", "CATEGORYDATASET", "XYDATASET", "EVENTDATASET", "HISTOGRAMDATASET" }, null, null, 1),
				new ReportFormatFilter("SERIESCOLOR", 2, null, new String[] { "MULTICATEGORYDATASET", "CATEGORYDATASET", "XYDATASET", "EVENTDATASET", "HISTOGRAMDATASET" }, null, null, 1), new ReportFormatFilter("SERIESOPACITY", 2, new String[] { "AREA" }, null, null, null, 1), new ReportFormatFilter("SERIESSUMMARYTYPE", 1, null, null, null, null, 1), new ReportFormatFilter("RADARSERIESOPACITY", 2, new String[] { "SPIDER" }, null, "10", null, 1), new ReportFormatFilter("SERIESSHOWALERTS", 2, null, null, "FALSE", null, 1), new ReportFormatFilter("SERIESALERTPOSITION", 2, null, null, "BACKGROUND", null, 1), new ReportFormatFilter("SERIESALERTSTYLE", 2, null, null, "LINE", null, 1),

				new ReportFormatFilter("SERIESLINETHICKNESS", 2, null, new String[] { "MULTICATEGORYDATASET", "CATEGORYDATASET", "XYDATASET" }, null, null, 1), new ReportFormatFilter("SERIESLINESTYLE", 2, null, new String[] { "MULTICATEGORYDATASET", "CATEGORYDATASET", "XYDATASET" }, null, null, 1),

				new ReportFormatFilter("FOREGROUNDLAYER", 1, null, new String[] { "MAPDATASET" }, null, null, 2), new ReportFormatFilter("MAPIMAGE", 1, null, new String[] { "MAPDATASET" }, null, null, 2), new ReportFormatFilter("MAXCOLOUR", 1, null, new String[] { "MAPDATASET", "GISMAPDATASET" }, null, null, 1), new ReportFormatFilter("REGIONBORDERCOLOUR", 1, null, new String[] { "MAPDATASET" }, null, null, 1),

				new ReportFormatFilter("CHARTBGIMG", 1, null, null, null, null, 2), new ReportFormatFilter("CHARTBGIMGOPACITY", 1, null, null, "50", null, 1), new ReportFormatFilter("PLOTBGIMG", 1, null, null, null, null, 2), new ReportFormatFilter("PLOTBGIMGOPACITY", 1, null, null, "50", null, 1), new ReportFormatFilter("BACKGROUNDIMAGELOCATION", 1, null, null, "PLOT", null, 1),

				new ReportFormatFilter("HIGHLIGHTBORDERS", 1, new String[] { "MAP" }, null, "FALSE", null, 1),

				new ReportFormatFilter("BANDOPACITY", 1, null, new String[] { "CATEGORYDATASET", "XYDATASET", "MULTICATEGORYDATASET", "XYZDATASET", "TRELLISDATASET" }, "100", null, 1), new ReportFormatFilter("BANDCOLOUR", 1, null, new String[] { "CATEGORYDATASET", "XYDATASET", "MULTICATEGORYDATASET", "XYZDATASET", "TRELLISDATASET" }, null, null, 1),

				new ReportFormatFilter("SPLITYEARS", 1, new String[] { "LINE", "LINE3D" }, null, "NO", null, 1), new ReportFormatFilter("AXISSPACING", 1, null, null, "0.2", null, 1), new ReportFormatFilter("PIESTYLE", 1, new String[] { "PIE" }, null, "NONE", null, 1), new ReportFormatFilter("INNERCOLOUR", 1, new String[] { "THERMOMETER" }, null, "#333333", null, 1),

				new ReportFormatFilter("CHARTTITLESOURCE", 1, null, null, "NONE", null, 1), new ReportFormatFilter("MULTICHARTTYPEORIENTATION", 1, null, null, "VERTICAL", null, 1),

				new ReportFormatFilter("LINKTARGET", 1, null, null, "NEWWINDOW", null, 1), new ReportFormatFilter("GISLAYER", 2, null, new String[] { "GISMAPDATASET" }, null, null, 2), new ReportFormatFilter("GISLCOLOUR", 2, null, new String[] { "GISMAPDATASET" }, "#DDDDDD", null, 1), new ReportFormatFilter("GISABOVE", 2, null, new String[] { "GISMAPDATASET" }, null, null, 1), new ReportFormatFilter("GISBOTTOMLEVEL", 2, null, new String[] { "GISMAPDATASET" }, null, null, 2), new ReportFormatFilter("GISTOPLEVEL", 2, null, new String[] { "GISMAPDATASET" }, null, null, 2), new ReportFormatFilter("GISLABEL", 2, null, new String[] { "GISMAPDATASET" }, null, null, 1), new ReportFormatFilter("GISPOINTSIZE", 2, null, new String[] { "GISMAPDATASET" }, null, null, 2), new ReportFormatFilter("GISWMSLAYER", 2, null, new String[] { "GISMAPDATASET" }, null, null, 1), new ReportFormatFilter("GISBUBBLESHADING", 2, null, new String[] { "GISMAPDATASET" }, "FALSE", null, 1), new ReportFormatFilter("GISLOPACITY", 2, null, new String[] { "GISMAPDATASET" }, "10", null, 1), new ReportFormatFilter("GISSELECTABLE", 2, null, new String[] { "GISMAPDATASET" }, "NO", null, 1), new ReportFormatFilter("GISSELECTDEFAULT", 2, null, new String[] { "GISMAPDATASET" }, "SELECTED", null, 1), new ReportFormatFilter("GISBASEPOINTSIZE", 1, null, new String[] { "GISMAPDATASET" }, "6", null, 2),
				new ReportFormatFilter("GISLTRANSPARENCY", 2, null, new String[] { "GISMAPDATASET" }, null, null, 1), new ReportFormatFilter("GISHEATLAYERCOLSET", 2, null, new String[] { "GISMAPDATASET" }, "C0", null, 1), new ReportFormatFilter("GISLAYERBUBBLESIZEMIN", 2, null, new String[] { "GISMAPDATASET" }, null, null, 2), new ReportFormatFilter("GISLAYERBUBBLESIZEMAX", 2, null, new String[] { "GISMAPDATASET" }, null, null, 2),

				new ReportFormatFilter("GISLAYERBOUND", 1, null, null, null, null, 1),

				new ReportFormatFilter("SHOWXAXIS", 1, null, null, "YES", null, 1), new ReportFormatFilter("SHOWYAXIS", 1, null, null, "YES", null, 1), new ReportFormatFilter("RADARGRID", 1, new String[] { "SPIDER" }, null, "NO", null, 1), new ReportFormatFilter("RADARTICKS", 1, new String[] { "SPIDER" }, null, "NO", null, 1),

				new ReportFormatFilter("CTLINETHICKNESS", 1, new String[] { "LINE" }, null, null, null, 2), new ReportFormatFilter("CTLINESHAPES", 1, new String[] { "LINE" }, null, null, null, 1), new ReportFormatFilter("UNITQUANTITY", 1, new String[] { "ZCHART" }, null, "12", null, 2), new ReportFormatFilter("SERIESLABEL", 2, new String[] { "ZCHART" }, null, "", null, 1), new ReportFormatFilter("SECTIONSPLIT", 1, new String[] { "FUNNELCHART" }, null, "NO", null, 1),
				new ReportFormatFilter("SECTIONSHADING", 1, new String[] { "FUNNELCHART" }, null, "YES", null, 1), new ReportFormatFilter("SECTIONGAP", 1, new String[] { "FUNNELCHART" }, null, "2", null, 2), new ReportFormatFilter("SHADOWSIZE", 1, new String[] { "FUNNELCHART" }, null, "4", null, 2),

				new ReportFormatFilter("LABELFIELDS", 1, null, null, null, null, 1), new ReportFormatFilter("BUBBLESHADING", 1, null, null, "false", null, 1),

				new ReportFormatFilter("STACKEDTOTAL", 1, null, null, "NO", null, 1), new ReportFormatFilter("XAXISMARGIN", 1, null, null, "0.01", null, 1),

				new ReportFormatFilter("GISBOTTOMNAVIGATION", 1, null, null, "ON", null, 1), new ReportFormatFilter("GISHOVERNAVIGATION", 1, null, null, "OFF", null, 1), new ReportFormatFilter("GISHOVERNAVIGATIONCOLOR", 1, null, null, "GREY", null, 1),

				new ReportFormatFilter("PIVOTFORMAT", 2, null, null, null, null, 3, true), new ReportFormatFilter("MAPBANDCOLOUR", 2, null, null, null, null, 1),

				new ReportFormatFilter("COLOURCLASSES", 1, null, null, "NO", null, 1), new ReportFormatFilter("CLASSCOUNT", 1, null, null, "1", null, 2), new ReportFormatFilter("ANIMATIONON", 1, null, null, "NO", null, 1), new ReportFormatFilter("ANIMATIONSPEED", 1, null, null, "FAST", null, 1), new ReportFormatFilter("BUBBLEOPACITY", 1, null, null, "70", null, 2),

				new ReportFormatFilter("SLIDERSTARTPOS", 1, null, null, "100", null, 2),

				new ReportFormatFilter("MAINTAINASPECT", 1, null, null, "FALSE", null, 1),

				new ReportFormatFilter("BARGLOW", 1, null, null, "FALSE", null, 1), new ReportFormatFilter("BARSHADOW", 1, null, null, "FALSE", null, 1),

				new ReportFormatFilter("XAXISCONTROL", 1, null, null, "MANUAL", null, 1), new ReportFormatFilter("YAXISCONTROL", 1, null, null, "MANUAL", null, 1),

				new ReportFormatFilter("UPCOLOUR", 1, null, null, "#FFFFFF", null, 1), new ReportFormatFilter("DOWNCOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("OPENCOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("CLOSECOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter(
						"FINANCELINECOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("VOLUMECOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("VOLUMEAXISPOS", 1, null, null, "RIGHT", null, 1),

				new ReportFormatFilter("PIESTART", 1, null, null, "0", null, 2),

				new ReportFormatFilter("YPREFIX", 1, null, null, "", null, 1), new ReportFormatFilter("SECONDARYYPREFIX", 1, null, null, "", null, 1), new ReportFormatFilter("YSUFFIX", 1, null, null, "", null, 1), new ReportFormatFilter("HIDENEGATIVEYPREFIX", 1, null, null, "", null, 1), new ReportFormatFilter("SECONDARYYSUFFIX", 1, null, null, "", null, 1), new ReportFormatFilter("YDECIMALPLACES", 1, null, null, "", null, 1),
				new ReportFormatFilter("SECONDARYYDECIMALPLACES", 1, null, null, "", null, 1), new ReportFormatFilter("EVENTWIDTH", 1, null, null, "5", null, 2), new ReportFormatFilter("EVENTAREAWIDTH", 1, null, null, "3", null, 2),

				new ReportFormatFilter("DESIREDTREND", 1, null, null, "NONE", null, 1),

				new ReportFormatFilter("AREASHADING", 1, null, null, "YES", null, 1), new ReportFormatFilter("BARSCURVED", 1, null, null, "NO", null, 1),

				new ReportFormatFilter("PROPBARLABELSTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("PROPBARVALUESTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("PROPBARLABELFONTFAMILY", 1, null, null, null, null, 1), new ReportFormatFilter("PROPBARLABELFONTSIZE", 1, null, null, null, null, 1), new ReportFormatFilter("PROPBARLABELFONTCOLOUR", 1, null, null, null, null, 1),
				new ReportFormatFilter("PROPBARVALUEFONTFAMILY", 1, null, null, null, null, 1), new ReportFormatFilter("PROPBARVALUEFONTSIZE", 1, null, null, null, null, 1), new ReportFormatFilter("PROPBARVALUEFONTCOLOUR", 1, null, null, null, null, 1), new ReportFormatFilter("PROPBARVALUEFONTWEIGHT", 1, null, null, null, null, 1), new ReportFormatFilter("PROPBARVALUEFONTSTYLE", 1, null, null, null, null, 1),
				new ReportFormatFilter("PROPBARLABELFONTWEIGHT", 1, null, null, null, null, 1), new ReportFormatFilter("PROPBARLABELFONTSTYLE", 1, null, null, null, null, 1),

				new ReportFormatFilter("SHOWOFFSEGMENTS", 1, null, null, "YES", null, 1),

				new ReportFormatFilter("NUMERICDISPCOLOUR", 1, null, null, "#FF0000", null, 1),

				new ReportFormatFilter("WEEKSTARTDAY", 1, null, null, "SUNDAY", null, 1),

				new ReportFormatFilter("DAYCOLOUR", 2, null, null, null, null, 1),

				new ReportFormatFilter("XAXISLABELSSTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("XAXISLABELSFONTFAMILY", 1, null, null, null, null, 1), new ReportFormatFilter("XAXISLABELSFONTSIZE", 1, null, null, null, null, 1), new ReportFormatFilter("XAXISLABELSFONTCOLOUR", 1, null, null, null, null, 1), new ReportFormatFilter("XAXISLABELSFONTWEIGHT", 1, null, null, null, null, 1), new ReportFormatFilter(
						"XAXISLABELSFONTSTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("YAXISLABELSSTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("YAXISLABELSFONTFAMILY", 1, null, null, null, null, 1), new ReportFormatFilter("YAXISLABELSFONTSIZE", 1, null, null, null, null, 1), new ReportFormatFilter("YAXISLABELSFONTCOLOUR", 1, null, null, null, null, 1),
				new ReportFormatFilter("YAXISLABELSFONTWEIGHT", 1, null, null, null, null, 1), new ReportFormatFilter("YAXISLABELSFONTSTYLE", 1, null, null, null, null, 1),

				new ReportFormatFilter("BINCOUNT", 1, null, null, "VALUES", null, 1), new ReportFormatFilter("BINCOUNTNUMBER", 1, null, null, "", null, 1),

				new ReportFormatFilter("SHOWMEDIAN", 1, null, null, "YES", null, 1), new ReportFormatFilter("SHOWMEAN", 1, null, null, "YES", null, 1),

				new ReportFormatFilter("PIVOTXORDER", 1, null, null, "NATURAL", null, 1), new ReportFormatFilter("PIVOTLEGENDORDER", 1, null, null, "NATURAL", null, 1),

				new ReportFormatFilter("TRELLISFONTFORMAT", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("TRELLISFONTFAMILY", 1, null, null, null, null, 1), new ReportFormatFilter("TRELLISFONTSIZE", 1, null, null, null, null, 1), new ReportFormatFilter("TRELLISFONTCOLOUR", 1, null, null, null, null, 1), new ReportFormatFilter("TRELLISFONTWEIGHT", 1, null, null, null, null, 1), new ReportFormatFilter(
						"TRELLISFONTSTYLE", 1, null, null, null, null, 1),

				new ReportFormatFilter("YREFLINEPOSITION", 2, null, null, null, null, 1), new ReportFormatFilter("YREFLINETEXT", 2, null, null, null, null, 1), new ReportFormatFilter("YREFLINEWIDTH", 2, null, null, "1", null, 2), new ReportFormatFilter("XREFLINEPOSITION", 1, null, null, null, null, 1), new ReportFormatFilter("YREFLINECOLOUR", 2, null, null, "#000000", null, 1),
				new ReportFormatFilter("XREFLINECOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("XREFLINETEXT", 1, null, null, null, null, 1),

				new ReportFormatFilter("SLIDERSERIES", 1, null, null, null, null, 2),

				new ReportFormatFilter("SELECTIONSTYLE", 1, null, null, "SERIESSELECT", null, 1), new ReportFormatFilter("SELECTIONTREND", 1, null, null, "UP", null, 1),

				new ReportFormatFilter("GISOPACITY", 1, null, null, "40", null, 2), new ReportFormatFilter("GISBORDERCOLOUR", 1, null, null, "", null, 1), new ReportFormatFilter("SERIESTREND", 2, null, null, "UP", null, 1),

				new ReportFormatFilter("CHARTCOLOURSCHEME", 1, null, null, "PLAIN", null, 1),

				new ReportFormatFilter("COLOURTYPE", 1, null, null, null, null, 1), new ReportFormatFilter("MONOBASE", 1, null, null, "", null, 1),

				new ReportFormatFilter("CHARTBASEIMG", 1, null, null, null, null, 2),

				new ReportFormatFilter("IMGBARTEXTFIELD", 1, null, null, null, null, 2)

				, new ReportFormatFilter("PROPTOTALVAL", 1, null, null, "", null, 1), new ReportFormatFilter("PROPEMPTYCOL", 1, null, null, "#BBBBBB", null, 1),

				new ReportFormatFilter("HASIMGSCALE", 1, null, null, "NO", null, 1),

				new ReportFormatFilter("IMGSCALEFONTFORMAT", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("IMGSCALEFONTFAMILY", 1, null, null, null, null, 1), new ReportFormatFilter("IMGSCALEFONTSIZE", 1, null, null, null, null, 1),

				new ReportFormatFilter("IMGLABELFONTFORMAT", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("IMGLABELFONTFAMILY", 1, null, null, null, null, 1), new ReportFormatFilter("IMGLABELFONTSIZE", 1, null, null, null, null, 1),

				new ReportFormatFilter("IMGTEXTFONTFORMAT", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("IMGTEXTFONTFAMILY", 1, null, null, null, null, 1), new ReportFormatFilter("IMGTEXTFONTSIZE", 1, null, null, null, null, 1),

				new ReportFormatFilter("HOLLOWSHAPES", 1, null, null, "FALSE", null, 1),

				new ReportFormatFilter("CURVEDLINES", 1, null, null, "FALSE", null, 1),

				new ReportFormatFilter("XGRIDLINECOLOUR", 1, null, null, "#D3D3D3", null, 1), new ReportFormatFilter("YGRIDLINECOLOUR", 1, null, null, "#D3D3D3", null, 1),

				new ReportFormatFilter("IMGPROPORIENTATION", 1, null, null, "HORIZONTAL", null, 1), new ReportFormatFilter("GROUPHEATCOLOURSCHEME", 2, null, null, "CT0", null, 1),

				new ReportFormatFilter("LEGENDCONDITIONAL", 1, null, null, "NO", null, 1), new ReportFormatFilter("LEGENDCONDITIONALVAL", 1, null, null, "100", null, 2),

				new ReportFormatFilter("CHARTLINKFIELD", 1, null, null, "", null, 1),

				new ReportFormatFilter("CHARTLINKTARGET", 1, null, null, "CURRENT", null, 1),

				new ReportFormatFilter("COLOURSERIES", 1, null, null, "-1", null, 2),

				new ReportFormatFilter("COLDIVERGETYPE", 1, null, null, "AUTO", null, 1), new ReportFormatFilter("DIVERGETOP", 1, null, null, null, null, 1), new ReportFormatFilter("DIVERGEBOTTOM", 1, null, null, null, null, 1), new ReportFormatFilter("DIVERGEMIDDLE", 1, null, null, null, null, 1),

				new ReportFormatFilter("MAXLATITUDE", 1, null, null, null, null, 1), new ReportFormatFilter("MINLATITUDE", 1, null, null, null, null, 1), new ReportFormatFilter("MAXLONGITUDE", 1, null, null, null, null, 1), new ReportFormatFilter("MINLONGITUDE", 1, null, null, null, null, 1),

				new ReportFormatFilter("INITIALDISPLAY", 1, null, null, "MAP", null, 1),

				new ReportFormatFilter("XABBREVIATENAME", 1, null, null, "YES", null, 1),

				// Properties to determine whether a map is a sub chart or a foreground/background
				new ReportFormatFilter("SUBCHARTLAYERNAME", 1, null, null, "", null, 1), new ReportFormatFilter("SUBCHARTLAYERFOREGROUND", 1, null, null, "FALSE", null, 1),

				new ReportFormatFilter("MULTICHARTTYPEAXIS", 2, null, null, "FALSE", null, 1),

				new ReportFormatFilter("RADARGROUPINGFIELD", 1, null, null, null, null, 1), new ReportFormatFilter("MAPTYPE", 1, null, null, null, null, 1),

				new ReportFormatFilter("MINBUBBLESIZE", 1, null, null, "5", null, 2), new ReportFormatFilter("MAXBUBBLESIZE", 1, null, null, "40", null, 2),

				new ReportFormatFilter("SCATTERBUBBLESIZE", 1, null, null, "15", null, 2),

				new ReportFormatFilter("HEATMINBUBBLESIZE", 1, null, null, "10", null, 2),

				new ReportFormatFilter("SUBCHARTSELECTABLE", 1, null, null, "NO", null, 1), new ReportFormatFilter("SUBCHARTSELECTDEFAULT", 1, null, null, null, null, 1),

				new ReportFormatFilter("SUBCHARTBOTTOMLEVEL", 2, null, new String[] { "GISMAPDATASET" }, null, null, 2), new ReportFormatFilter("SUBCHARTTOPLEVEL", 2, null, new String[] { "GISMAPDATASET" }, null, null, 2),

				new ReportFormatFilter("SLIDERFONTSTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("SLIDERFONTFAMILY", 1, null, null, null, null, 1), new ReportFormatFilter("SLIDERFONTSIZE", 1, null, null, null, null, 1),

				new ReportFormatFilter("GISBASELAYER", 1, null, null, null, null, 1), new ReportFormatFilter("GISPOLYGONOPACITY", 1, null, null, "70", null, 2),

				new ReportFormatFilter("CATEGORYAXISTITLEFONTFAMILY", 1, null, null, "Arial", null, 1), new ReportFormatFilter("CATEGORYAXISTITLEFONTCOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("CATEGORYAXISTITLEFONTSIZE", 1, null, null, "12pt", null, 1),

				new ReportFormatFilter("RANGEAXISTITLEFONTFAMILY", 1, null, null, "Arial", null, 1), new ReportFormatFilter("RANGEAXISTITLEFONTCOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("RANGEAXISTITLEFONTSIZE", 1, null, null, "12pt", null, 1), new ReportFormatFilter("INNERLABELSTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("INNERLABELFONTFAMILY", 1, null, null, "Arial", null, 1),
				new ReportFormatFilter("INNERLABELFONTSIZE", 1, null, null, "12pt", null, 1), new ReportFormatFilter("INNERLABELFONTCOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("OUTERLABELSTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("OUTERLABELFONTFAMILY", 1, null, null, "Arial", null, 1),
				new ReportFormatFilter("OUTERLABELFONTSIZE", 1, null, null, "13pt", null, 1), new ReportFormatFilter("OUTERLABELFONTCOLOUR", 1, null, null, "#000000", null, 1),

				new ReportFormatFilter("XAXISDEFAULT", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("YAXISDEFAULT", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("GRIDLINESDEFAULT", 1, null, null, "DEFAULT", null, 1),

				new ReportFormatFilter("TRENDINGVARIABLES", 1, null, null, "AUTO", null, 1),

				new ReportFormatFilter("TRENDINGVARIABLEALPHA", 1, null, null, "", null, 1), new ReportFormatFilter("TRENDINGVARIABLEBETA", 1, null, null, "", null, 1), new ReportFormatFilter("TRENDINGVARIABLEGAMMA", 1, null, null, "", null, 1), new ReportFormatFilter("TRENDINGVARIABLEAPPROACH", 1, null, null, "HUNTERS", null, 1), new ReportFormatFilter("TRENDINGVARIABLENUMPERIODS", 1, null, null, "", null, 1), new ReportFormatFilter(
						"TRENDINGVARIABLEORDER", 1, null, null, "", null, 1), new ReportFormatFilter("TRENDINGVARIABLEPERIODSFORWARD", 1, null, null, "", null, 1), new ReportFormatFilter("TRENDINGVARIABLEMISSINGVALUES", 1, null, null, "LINEARINTERPOLATION", null, 1), new ReportFormatFilter("TRENDINGVARIABLECONTINUEREAL", 1, null, null, "YES", null, 1), new ReportFormatFilter(
						"TRENDINGVARIABLECONFIDENCEINTERVALS", 1, null, null, "NO", null, 1), new ReportFormatFilter("TRENDINGVARIABLEPREDICTIONINTERVALS", 1, null, null, "YES", null, 1), new ReportFormatFilter("TRENDINGVARIABLEINTERVALRANGE", 1, null, null, ".95", null, 1),

				new ReportFormatFilter("TRENDINGCOMBINEDSERIES", 1, null, null, "NO", null, 1),

				new ReportFormatFilter("SERIESSORTTYPE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("SERIESSORTDIRECTION", 1, null, null, "ASCENDING", null, 1), new ReportFormatFilter("SERIESSORTTARGET", 1, null, null, null, null, 2),

		};

		// Keys every filter by its getFormat() value. HashMap.put overwrites on a repeated key,
		// and the map keeps no trace of this array's order, so the fallback loop in findFilter
		// visits entries in hash order, not in the order written here.
		for (ReportFormatFilter filter : filters) {
			FormatTables.chartFilters.put(filter.getFormat(), filter);
		}
	}

	/**
	 * Get all the table filters
	 *
	 * @return The list of filters
	 */
	public static synchronized Map<String, ReportFormatFilter> getTableFilters() {
		// Same lazy pattern as getChartFilters and under the same class lock. The first call pays
		// the cost of building the table, and later calls go straight to the return.
		if (FormatTables.tableFilters == null) {
			// loadTableFilters also guards against a non-null field, so the check here only avoids
			// a needless method call.
			FormatTables.loadTableFilters();
		}

		// Hands out the live map, so callers share one mutable instance.
		return FormatTables.tableFilters;
	}

	/**
	 * Load all the table filters
	 */
	public static void loadTableFilters() {

		// This loader is public and not synchronized, unlike the private chart loader. The guard
		// makes any repeat call, whether from getTableFilters or made directly, return without
		// rebuilding or replacing the map.
		if (FormatTables.tableFilters != null) {
			return;
		}
		// Assigned before filling, so a second call that arrives after this line returns at the
		// guard above.
		FormatTables.tableFilters = new HashMap<String, ReportFormatFilter>();

		// Custom filter which lets table specific options show
		CustomFormatFilter tableFilter = new CustomFormatFilter() {
			// Table-only condition attached to the second ROWHEIGHT entry in the array below.
			@Override
			public boolean runCheck(ReportWrapperBean reportObj) {
				// Both flags read the same action family code. A string cannot equal both SQL and
				// JAVA, so at most one of these two flags is true, and a null code leaves both
				// false.
				boolean isSqlTable = "SQL".equals(reportObj.getReportHeader().getActionFamilyCode());
				boolean isJavaTable = "JAVA".equals(reportObj.getReportHeader().getActionFamilyCode());
				// ROW and COLUMN are likewise exclusive, so at most one of these two is true, and
				// a null output code leaves both false.
				boolean isRowJava = "ROW".equals(reportObj.getReportHeader().getDataOutputCode());
				boolean isColumnJava = "COLUMN".equals(reportObj.getReportHeader().getDataOutputCode());

				// SQL reports pass whatever their output code; JAVA reports pass only with ROW or
				// COLUMN output. For example, family JAVA with output COLUMN gives true, family
				// JAVA with any other output gives false, and any family other than SQL or JAVA
				// gives false.
				if ((isSqlTable == true) || ((isJavaTable == true) && (isColumnJava == true || isRowJava == true))) {
					return true;
				}
				return false;
			}
		};

		// ROWHEIGHT occurs twice in this array. When the loop puts them, the second entry, the one
		// built with tableFilter, replaces the first, so only that one is kept in the map.
		ReportFormatFilter[] filters = new ReportFormatFilter[] {
				// Basic options for row shading and highlighting
				new ReportFormatFilter("ROWSHADING", 1, null, null, "SYSTEM", null, 1), new ReportFormatFilter("ALTROWCOLOUR", 1, null, null, "#f0f0f0", null, 1), new ReportFormatFilter("ROWHIGHLIGHT", 1, null, null, "SYSTEM", null, 1),

				// Padding,spacing and height options
				new ReportFormatFilter("HEADERHEIGHT", 1, null, null, "", null, 2), new ReportFormatFilter("ROWHEIGHT", 1, null, null, "", null, 2), new ReportFormatFilter("PERPAGE", 1, null, null, "100", null, 2), new ReportFormatFilter("WIDTH", 1, null, null, "", null, 2), new ReportFormatFilter("HEADERPADDINGLEFT", 1, null, null, "4", null, 2), new ReportFormatFilter("HEADERPADDINGRIGHT", 1, null, null, "4", null, 2), new ReportFormatFilter("HEADERPADDINGTOP", 1, null, null, "4", null, 2),
				new ReportFormatFilter("HEADERPADDINGBOTTOM", 1, null, null, "4", null, 2),

				new ReportFormatFilter("HORIZONTALCELLSPACING", 1, null, null, "1", null, 2), new ReportFormatFilter("VERTICALCELLSPACING", 1, null, null, "1", null, 2), new ReportFormatFilter("ROWHEIGHT", 1, null, null, "", tableFilter, 2),

				// Applying borders on all table items
				new ReportFormatFilter("LEFTBORDER", 1, null, null, null, null, 1), new ReportFormatFilter("RIGHTBORDER", 1, null, null, null, null, 1), new ReportFormatFilter("TOPBORDER", 1, null, null, null, null, 1), new ReportFormatFilter("BOTTOMBORDER", 1, null, null, null, null, 1), new ReportFormatFilter("BORDERCOLOUR", 1, null, null, null, null, 1), new ReportFormatFilter("BORDERWIDTH", 1, null, null, "1", null, 2),

				// Cross tab options
				new ReportFormatFilter("MEASURELOCATION", 1, null, null, "COLUMN", null, 1), new ReportFormatFilter("CROSSTABCOLUMNS", 1, null, null, "REPORT", null, 1), new ReportFormatFilter("DASHFIXEDHEADER", 1, null, null, "TRUE", null, 1), new ReportFormatFilter("DASHFIXEDCOL", 1, null, null, "TRUE", null, 1) };

		// Same keying rule as the chart table: for a repeated format code the last entry in the
		// array wins.
		for (ReportFormatFilter filter : filters) {
			FormatTables.tableFilters.put(filter.getFormat(), filter);
		}

	}

	/**
	 * Get all the data formatting filters
	 *
	 * @return list of filters
	 */
	public static synchronized Map<String, ReportFormatFilter> getDataFilters() {
		// Lazy build under the class lock. Callers always receive a fully built map because the
		// whole load runs while they hold the lock.
		if (FormatTables.dataFilters == null) {
			FormatTables.loadDataFilters();
		}
		// Returns the shared map; callers must not assume they own it.
		return FormatTables.dataFilters;
	}

	/**
	 * Load all the data formatting filters
	 */
	public static void loadDataFilters() {
		// Returns at once when the map already exists, so calling this public loader more than
		// once leaves the existing map in place.
		if (FormatTables.dataFilters != null) {
			return;
		}
		// Assigned before filling, as in the other loaders.
		FormatTables.dataFilters = new HashMap<String, ReportFormatFilter>();

		// TITLEFONTFAMILY, TITLEFONTSIZE and the other title keys here are separate from the chart
		// entries with the same names, because DATA lookups read only this map.
		ReportFormatFilter[] filters = new ReportFormatFilter[] {
				// Basic data formatting properties
				new ReportFormatFilter("DATASTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("DATAFONTFAMILY", 1, null, null, "Arial", null, 3), new ReportFormatFilter("DATAFONTSIZE", 1, null, null, "12px", null, 1), new ReportFormatFilter("DATAFONTCOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("DATAFONTWEIGHT", 1, null, null, "NORMAL", null, 1),
				new ReportFormatFilter("DATAFONTSTYLE", 1, null, null, "NORMAL", null, 1), new ReportFormatFilter("DATAFONTWHITESPACE", 1, null, null, "NORMAL", null, 1), new ReportFormatFilter("DATATEXTDECORATION", 1, null, null, "NONE", null, 1),

				// Basic title font formatting properties
				new ReportFormatFilter("TITLEFONTFAMILY", 1, null, null, "Arial", null, 3), new ReportFormatFilter("TITLESTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("TITLEFONTSIZE", 1, null, null, "14px", null, 1), new ReportFormatFilter("TITLEFONTCOLOUR", 1, null, null, "#ffffff", null, 1), new ReportFormatFilter("TITLEFONTWEIGHT", 1, null, null, "NORMAL", null, 1), new ReportFormatFilter(
						"TITLEFONTSTYLE", 1, null, null, "NORMAL", null, 1), new ReportFormatFilter("TITLEFONTWHITESPACE", 1, null, null, "NORMAL", null, 1), new ReportFormatFilter("TITLEBACKGROUNDCOLOUR", 1, null, null, "#009EEC", null, 1), new ReportFormatFilter("TITLETEXTALIGN", 1, null, null, "CENTER", null, 1),
				new ReportFormatFilter("TITLETEXTDECORATION", 1, null, null, "NONE", null, 1),

				// Totalling options
				new ReportFormatFilter("COLTOTAL", 1, null, null, null, null, 1), new ReportFormatFilter("ROWTOTAL", 1, null, null, null, null, 1), new ReportFormatFilter("GRANDTOTAL", 1, null, null, "false", null, 1),

				// Cell padding
				new ReportFormatFilter("CELLPADDINGLEFT", 1, null, null, "2", null, 2), new ReportFormatFilter("CELLPADDINGRIGHT", 1, null, null, "2", null, 2), new ReportFormatFilter("CELLPADDINGTOP", 1, null, null, "2", null, 2), new ReportFormatFilter("CELLPADDINGBOTTOM", 1, null, null, "2", null, 2) };

		// Keys each data filter by its format code; the keys in this array are all distinct, so
		// every entry survives.
		for (ReportFormatFilter filter : filters) {
			FormatTables.dataFilters.put(filter.getFormat(), filter);
		}
	}

	/**
	 * Get all the filters related to the report
	 */
	public static synchronized Map<String, ReportFormatFilter> getReportFilters() {
		// Builds the report table on first use under the class lock, then returns the same
		// instance on every later call.
		if (FormatTables.reportFilters == null) {
			FormatTables.loadReportFilters();
		}
		return FormatTables.reportFilters;
	}

	/**
	 * Load up all the filters related to the report
	 */
	public static void loadReportFilters() {
		// Guard that keeps the first built map and skips the rebuild.
		if (FormatTables.reportFilters != null) {
			return;
		}
		// Assigned before filling, so a repeat call returns early.
		FormatTables.reportFilters = new HashMap<String, ReportFormatFilter>();

		// SORTCOL to SORTCOL5, with their BYFIELD and DIRECTION companions, are fifteen distinct
		// keys, so all of them survive the loop below.
		ReportFormatFilter[] filters = new ReportFormatFilter[] {
				// Sort order fields on reports
				new ReportFormatFilter("SORTCOL", 1, null, null, null, null, 2), new ReportFormatFilter("SORTCOL2", 1, null, null, null, null, 2), new ReportFormatFilter("SORTCOL3", 1, null, null, null, null, 2), new ReportFormatFilter("SORTCOL4", 1, null, null, null, null, 2), new ReportFormatFilter("SORTCOL5", 1, null, null, null, null, 2),

				new ReportFormatFilter("SORTCOLBYFIELD", 1, null, null, null, null, 2), new ReportFormatFilter("SORTCOL2BYFIELD", 1, null, null, null, null, 2), new ReportFormatFilter("SORTCOL3BYFIELD", 1, null, null, null, null, 2), new ReportFormatFilter("SORTCOL4BYFIELD", 1, null, null, null, null, 2), new ReportFormatFilter("SORTCOL5BYFIELD", 1, null, null, null, null, 2),

				new ReportFormatFilter("SORTDIRECTION", 1, null, null, "ASCENDING", null, 1), new ReportFormatFilter("SORTDIRECTION2", 1, null, null, "ASCENDING", null, 1), new ReportFormatFilter("SORTDIRECTION3", 1, null, null, "ASCENDING", null, 1), new ReportFormatFilter("SORTDIRECTION4", 1, null, null, "ASCENDING", null, 1), new ReportFormatFilter("SORTDIRECTION5", 1, null, null, "ASCENDING", null,
						1),
				new ReportFormatFilter("REMOVEDISTINCT", 1, null, null, "false", null, 1), new ReportFormatFilter("NONEMPTY", 1, null, null, "true", null, 1), new ReportFormatFilter("APPLYPARENTDRILLDOWN", 1, null, null, "false", null, 1),
				new ReportFormatFilter("PROMPTFILTERDISPLAY", 1, null, null, "DEFAULT", null, 1),
				new ReportFormatFilter("PROMPTFILTEROVERLAY", 1, null, null, "FALSE", null, 1),
				new ReportFormatFilter("PROMPTFILTERAPPLYLOCATION", 1, null, null, "BOTTOM", null, 1), new ReportFormatFilter("PROMPTFILTERWIDTH", 1, null, null, "SYSTEM", null, 1), new ReportFormatFilter("ALLOWCHANGESORT", 1, null, null, "true", null, 1),

				new ReportFormatFilter("FILTERDATEREF", 1, null, null, "SYSDATE", null, 1),

				new ReportFormatFilter("SHOWCHARTANNOS", 1, null, null, "FALSE", null, 1), new ReportFormatFilter("SHOWTABLEANNOS", 1, null, null, "FALSE", null, 1),

				new ReportFormatFilter("CUSTOMHDRFTR", 1, null, null, "DEFAULT", null, 1),
				new ReportFormatFilter("FILTERREFRESH", 1, null, null, "MANUAL", null, 1),

				new ReportFormatFilter("MINIMISEFILTERS", 1, null, null, "false", null, 1),

				new ReportFormatFilter("EDITROWLIMIT", 1, null, null, null, null, 2),

				new ReportFormatFilter("EDITDATAREFRESH", 1, null, null, "VIEW", null, 1) };

		// Keys each report filter by its format code.
		for (ReportFormatFilter filter : filters) {
			FormatTables.reportFilters.put(filter.getFormat(), filter);
		}
	}

	/**
	 * Get all the filters related to the sub and related reports
	 */
	public static synchronized Map<String, ReportFormatFilter> getRelatedFilters() {
		// Lazy build under the class lock for the related-report table.
		if (FormatTables.relatedFilters == null) {
			FormatTables.loadRelatedFilters();
		}
		// Returns the shared map.
		return FormatTables.relatedFilters;
	}

	/**
	 * Loads all the filters related to the sub and related reports
	 */
	public static void loadRelatedFilters() {
		// Returns early once the map exists, leaving the existing entries untouched.
		if (FormatTables.relatedFilters != null) {
			return;
		}
		// Assigned before filling.
		FormatTables.relatedFilters = new HashMap<String, ReportFormatFilter>();

		// Four entries with distinct keys, so the map ends up with exactly four.
		ReportFormatFilter[] filters = new ReportFormatFilter[] { new ReportFormatFilter("CODISPLAYBORDERWIDTH", 1, null, null, null, null, 1), new ReportFormatFilter("CODISPLAYTITLE", 1, null, null, "true", null, 1), new ReportFormatFilter("CODISPLAYFITPARENT", 1, null, null, "false", null, 1), new ReportFormatFilter("CODISPLAYDESC", 1, null, null, "true", null, 1) };

		// Keys each related-report filter by its format code.
		for (ReportFormatFilter filter : filters) {
			FormatTables.relatedFilters.put(filter.getFormat(), filter);
		}
	}

	/**
	 * Get all the filters related to title properties
	 */
	public static synchronized Map<String, ReportFormatFilter> getTitleFilters() {
		// Lazy build under the class lock for the title table.
		if (FormatTables.titleFilters == null) {
			FormatTables.loadTitleFilters();
		}
		// Returns the shared map.
		return FormatTables.titleFilters;
	}

	/**
	 * Load all the filters related to title properties
	 */
	public static void loadTitleFilters() {
		// Guard that makes a repeat call leave the existing map in place.
		if (FormatTables.titleFilters != null) {
			return;
		}
		// Assigned before filling.
		FormatTables.titleFilters = new HashMap<String, ReportFormatFilter>();

		// All keys in this array are distinct, so each entry ends up in the map. Entries that
		// share names with the chart or data tables stay separate because each map is looked up on
		// its own.
		ReportFormatFilter[] filters = new ReportFormatFilter[] {
				// Basic display options
				new ReportFormatFilter("TITLESTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("TITLEDISPLAY", 1, null, null, "TRUE", null, 1),

				// Title font formatting
				new ReportFormatFilter("TITLEFONTFAMILY", 1, null, null, "Arial", null, 3), new ReportFormatFilter("TITLEFONTSIZE", 1, null, null, "16px", null, 1), new ReportFormatFilter("TITLEFONTCOLOUR", 1, null, null, "#666666", null, 1), new ReportFormatFilter("TITLEFONTWEIGHT", 1, null, null, null, null, 1), new ReportFormatFilter("TITLEFONTSTYLE", 1, null, null, "NORMAL", null, 1),
				new ReportFormatFilter("TITLETEXTALIGN", 1, null, null, "LEFT", null, 1), new ReportFormatFilter("TITLETEXTDECORATION", 1, null, null, "NONE", null, 1),

				// Description font formatting
				new ReportFormatFilter("DESCDISPLAY", 1, null, null, "TRUE", null, 1), new ReportFormatFilter("DESCFONTFAMILY", 1, null, null, "arial, sans-serif", null, 3), new ReportFormatFilter("DESCFONTSIZE", 1, null, null, "14px", null, 1), new ReportFormatFilter("DESCFONTCOLOUR", 1, null, null, "#939393", null, 1),
				new ReportFormatFilter("DESCFONTWEIGHT", 1, null, null, "NORMAL", null, 1), new ReportFormatFilter("DESCFONTSTYLE", 1, null, null, "NORMAL", null, 1), new ReportFormatFilter("DESCTEXTALIGN", 1, null, null, "LEFT", null, 1), new ReportFormatFilter("DESCTEXTDECORATION", 1, null, null, "NONE", null, 1),

				// Background properties
				new ReportFormatFilter("BACKGROUNDCOLOUR", 1, null, null, "#ffffff", null, 1), new ReportFormatFilter("BACKGROUNDCOLOUR2", 1, null, null, null, null, 1),

				// Border properties
				new ReportFormatFilter("BORDERCOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("BORDERSTYLE", 1, null, null, "NONE", null, 1), new ReportFormatFilter("BORDERWIDTH", 1, null, null, "1", null, 2),

				// Plot properties
				new ReportFormatFilter("PLOTBACKGROUNDSTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("PLOTBACKGROUNDGRADIENTSTYLE", 1, null, null, null, null, 1), new ReportFormatFilter("BACKGROUNDSTYLE", 1, null, null, "SOLID", null, 1), new ReportFormatFilter("BACKGROUNDGRADIENTSTYLE", 1, null, null, null, null, 1),

				new ReportFormatFilter("FILTERDISPLAY", 1, null, null, "FALSE", null, 1),
				new ReportFormatFilter("ALERTDISPLAY", 1, null, null, "TRUE", null, 1),
				new ReportFormatFilter("SECTIONSUMMARY", 1, null, null, "", null, 1),
				new ReportFormatFilter("AUTORUN", 1, null, null, "TRUE", null, 1),
				new ReportFormatFilter("WAITFORPROMPT", 1, null, null, "FALSE", null, 1),
				new ReportFormatFilter("HIDEDRILLFILTERS", 1, null, null, "FALSE", null, 1),
				new ReportFormatFilter("APPLYBUTTON", 1, null, null, "TRUE", null, 1),
				new ReportFormatFilter("ALERTTITLE", 1, null, null, "", null, 1), new ReportFormatFilter("ALERTDESC", 1, null, null, "", null, 1) };

		// Keys each title filter by its format code.
		for (ReportFormatFilter filter : filters) {
			FormatTables.titleFilters.put(filter.getFormat(), filter);
		}

	}

	/**
	 * Get all the filters related to KPI properties
	 *
	 * @return the available filters
	 */
	public static synchronized Map<String, ReportFormatFilter> getKpiFilters() {
		// Lazy build under the class lock for the KPI table.
		if (FormatTables.kpiFilters == null) {
			FormatTables.loadKpiFilters();
		}
		// Returns the shared map.
		return FormatTables.kpiFilters;
	}

	/**
	 * Load all the filters related to KPI properties
	 */
	public static void loadKpiFilters() {
		// Returns early once the map exists.
		if (FormatTables.kpiFilters != null) {
			return;
		}
		// Assigned before filling.
		FormatTables.kpiFilters = new HashMap<String, ReportFormatFilter>();

		// DESIREDTREND also exists in the chart table; a KPI lookup reads only this map, so the
		// two entries are independent and editing one does not affect the other.
		ReportFormatFilter[] filters = new ReportFormatFilter[] {
				// Basic properties
				new ReportFormatFilter("METRICFIELD", 1, null, null, null, null, 2), new ReportFormatFilter("TARGETFIELD", 1, null, null, null, null, 2), new ReportFormatFilter("DESIREDTREND", 1, null, null, "NOCHANGE", null, 1), new ReportFormatFilter("TARGETTYPE", 1, null, null, "MANUAL", null, 1), new ReportFormatFilter("TARGETVALUE", 1, null, null, null, null, 1),

				new ReportFormatFilter("KPITYPE", 1, null, null, "SPOT", null, 1), new ReportFormatFilter("BASEDON", 1, null, null, null, null, 2) };

		// Keys each KPI filter by its format code.
		for (ReportFormatFilter filter : filters) {
			FormatTables.kpiFilters.put(filter.getFormat(), filter);
		}

	}

	/**
	 * Get a list of the filters that can be applied to annotations
	 *
	 * @return map of filters
	 */
	public static synchronized Map<String, ReportFormatFilter> getAnnotationFilters() {
		// Lazy build under the class lock for the annotation table.
		if (FormatTables.annotationFilters == null) {
			FormatTables.loadAnnotationFilters();
		}
		// Returns the shared map.
		return FormatTables.annotationFilters;
	}

	/**
	 * Load all the filters that can be applied to annotations
	 */
	public static void loadAnnotationFilters() {
		// Returns early once the map exists.
		if (FormatTables.annotationFilters != null) {
			return;
		}
		// Assigned before filling.
		FormatTables.annotationFilters = new HashMap<String, ReportFormatFilter>();

		// A one-entry table, so a partial match in findFilter can only come from this one filter.
		ReportFormatFilter[] filters = new ReportFormatFilter[] { new ReportFormatFilter("RPTANNOTATIONPOSITION", 1, null, null, "BOTTOM", null, 1) };

		// Keys the single annotation filter by its format code.
		for (ReportFormatFilter filter : filters) {
			FormatTables.annotationFilters.put(filter.getFormat(), filter);
		}
	}

	/**
	 * Get a list of the filters that can be applied to report fields
	 *
	 * @return list of the filters
	 */
	public static synchronized Map<String, ReportFormatFilter> getReportFieldFilters() {
		// Lazy build under the class lock for the per-field table.
		if (FormatTables.reportFieldFilters == null) {
			FormatTables.loadReportFieldFilters();
		}

		// Returns the shared map.
		return FormatTables.reportFieldFilters;
	}

	/**
	 * Load all the filters that can be applied to fields
	 */

	public static void loadReportFieldFilters() {

		// Returns early once the map exists, so direct calls to this public loader do not rebuild
		// it.
		if (FormatTables.reportFieldFilters != null) {
			return;
		}

		// Assigned before filling.
		FormatTables.reportFieldFilters = new HashMap<String, ReportFormatFilter>();

		// Keys such as BACKGROUNDCOLOUR, BORDERCOLOUR and SORTDIRECTION also appear in other
		// tables; REPORTFIELD lookups read only this map, so those entries stay independent.
		ReportFormatFilter[] filters = new ReportFormatFilter[] {
				// Basic data properties
				new ReportFormatFilter("DATAFONT", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("DATAFONTFAMILY", 1, null, null, "arial, sans-serif", null, 3), new ReportFormatFilter("DATAFONTSIZE", 1, null, null, "12px", null, 1), new ReportFormatFilter("DATAFONTSTYLE", 1, null, null, "NORMAL", null, 1),
				new ReportFormatFilter("DATAFONTWEIGHT", 1, null, null, "NORMAL", null, 1), new ReportFormatFilter("DATAFONTCOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("DATAFONTWHITESPACE", 1, null, null, "NORMAL", null, 1), new ReportFormatFilter("DATATEXTDECORATION", 1, null, null, "NONE", null, 1), new ReportFormatFilter("TEXTALIGN", 1, null, null, "LEFT", null, 1, true),

				new ReportFormatFilter("BACKGROUNDCOLOUR", 1, null, null, null, null, 1),

				// Basic border properties
				new ReportFormatFilter("LEFTBORDER", 1, null, null, null, null, 1), new ReportFormatFilter("RIGHTBORDER", 1, null, null, null, null, 1), new ReportFormatFilter("TOPBORDER", 1, null, null, null, null, 1), new ReportFormatFilter("BOTTOMBORDER", 1, null, null, "true", null, 1), new ReportFormatFilter("BORDERCOLOUR", 1, null, null, "#dee6ed", null, 1), new ReportFormatFilter("BORDERWIDTH", 1, null, null, "1", null, 2),

				// Size options
				new ReportFormatFilter("COLUMNWIDTH", 1, null, null, null, null, 2), new ReportFormatFilter("MAXLENGTH", 1, null, null, null, null, 2),

				// Totalling options
				new ReportFormatFilter("TOTALTYPE", 1, null, null, null, null, 1), new ReportFormatFilter("LABELSUMMARIES", 1, null, null, "FALSE", null, 1), new ReportFormatFilter("FIELDTOTAL", 1, null, null, "FALSE", null, 1), new ReportFormatFilter("FIELDTOTALLABELS", 1, null, null, "FALSE", null, 1), new ReportFormatFilter("LABELTYPE", 1, null, null, "BOTH", null, 1),

				// Properties to customise how the field is presented to the user
				new ReportFormatFilter("DISPLAYCOLUMN", 1, null, null, "true", null, 1), new ReportFormatFilter("DISPLAYEMPTYVALUES", 1, null, null, "true", null, 1), new ReportFormatFilter("SUPPRESSDUPS", 1, null, null, "FALSE", null, 1), new ReportFormatFilter("SUBTOTAL", 1, null, null, "FALSE", null, 1),

				// Totalling options
				new ReportFormatFilter("ROWTOTALTYPE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("COLTOTALTYPE", 1, null, null, "DEFAULT", null, 1),

				new ReportFormatFilter("TOTALSTYLE", 1, null, null, "DEFAULT", null, 1), new ReportFormatFilter("TOTALFONTFAMILY", 1, null, null, "arial, sans-serif", null, 3), new ReportFormatFilter("TOTALFONTSIZE", 1, null, null, "11px", null, 1), new ReportFormatFilter("TOTALFONTSTYLE", 1, null, null, "NORMAL", null, 1), new ReportFormatFilter("TOTALFONTWEIGHT", 1, null, null, "NORMAL", null, 1), new ReportFormatFilter(
						"TOTALFONTCOLOUR", 1, null, null, "#000000", null, 1), new ReportFormatFilter("TOTALTEXTALIGN", 1, null, null, "RIGHT", null, 1), new ReportFormatFilter("TOTALTEXTDECORATION", 1, null, null, "NONE", null, 1), new ReportFormatFilter("TOTALBACKGROUNDCOLOUR", 1, null, null, "#f3f3f3", null, 1),

				// Section titles and page breaks
				new ReportFormatFilter("CHARTSECTIONTITLE", 1, null, null, "FALSE", null, 1), new ReportFormatFilter("SECTIONCOLUMN", 1, null, null, "TRUE", null, 1), new ReportFormatFilter("SECTIONPAGE", 1, null, null, "FALSE", null, 1), new ReportFormatFilter("SECTIONTAB", 1, null, null, "FALSE", null, 1), new ReportFormatFilter("BREAKSTYLE", 1, null, null, "BODYTITLE", null, 1),

				new ReportFormatFilter("SORTORDER", 1, null, null, "INDEX", null, 1), new ReportFormatFilter("SORTDIRECTION", 1, null, null, "ASCENDING", null, 1), new ReportFormatFilter("SORTVALUE", 1, null, null, "DATAVALUE", null, 1),

				new ReportFormatFilter("ANALYTICALSUMMARY", 1, null, null, "ROW", null, 1),

				new ReportFormatFilter("NULLZERO", 1, null, null, "true", null, 1) };

		// Keys each field filter by its format code.
		for (ReportFormatFilter filter : filters) {
			FormatTables.reportFieldFilters.put(filter.getFormat(), filter);
		}
	}

	/**
	 * Find a format filter that matches a supplied entity code and format code
	 *
	 * @param entityCode - entity code we want to get the format filter for
	 * @param formatType - field format type we want to match
	 *
	 * @return the matching filter, or null if there is none
	 */
	public static ReportFormatFilter findFilter(String entityCode, String formatType) {

		// Stays null for every entity code not matched below, and a null map makes the method
		// return null.
		Map<String, ReportFormatFilter> filterMap = null;

		// Codes are compared case-sensitively, and a null entityCode matches none of them because
		// each literal is the receiver of equals, so it falls through to the null return.
		if ("ANNOTATION".equals(entityCode) == true) {
			filterMap = FormatTables.getAnnotationFilters();
		} else if ("CHART".equals(entityCode) == true) {
			// CHART resolves to the largest table, which also makes its fallback loop the longest
			// when no exact key matches.
			filterMap = FormatTables.getChartFilters();
		} else if ("DATA".equals(entityCode) == true) {
			filterMap = FormatTables.getDataFilters();
		} else if ("FILTER".equals(entityCode) == true) {
			// Filters have no format table

		} else if ("FUNCTIONFILTER".equals(entityCode) == true) {
			// Function filters have no format table

		} else if ("KPI".equals(entityCode) == true) {
			filterMap = FormatTables.getKpiFilters();
		} else if ("METER".equals(entityCode) == true) {
			// Meters have no format table of their own

		} else if ("PDF".equals(entityCode) == true) {
			// PDF has no format table

		} else if ("REPORT".equals(entityCode) == true) {
			filterMap = FormatTables.getReportFilters();
		} else if ("REPORTFIELD".equals(entityCode) == true) {
			filterMap = FormatTables.getReportFieldFilters();
		} else if ("TABLE".equals(entityCode) == true) {
			filterMap = FormatTables.getTableFilters();
		} else if ("TITLE".equals(entityCode) == true) {
			filterMap = FormatTables.getTitleFilters();
		} else if ("RELATED".equals(entityCode) == true) {
			filterMap = FormatTables.getRelatedFilters();
		}

		// FILTER, FUNCTIONFILTER, METER and PDF end here on purpose, as does any unknown code, so
		// every caller must handle a null result.
		if (filterMap == null) {
			return null;
		}

		// exact match
		if (filterMap.get(formatType) != null) {
			// An exact key always wins over the fallback loop; for example CHART with
			// TITLEFONTFAMILY returns that entry directly. A null formatType is accepted by
			// HashMap.get and simply misses here.
			return filterMap.get(formatType);
		}

		// these need to be run through after first to prevent short codes matching first
		// and not checking later formats; operator 3 matches the end, operator 2 the start
		for (ReportFormatFilter filter : filterMap.values()) {
			// Only operators 3 and 2 take part in partial matching; entries with any other
			// operator are found only by an exact key. Iteration follows hash order, so if several
			// entries match partially, which one is returned depends on the map and not on the
			// order written in the load method.
			if (filter.getFormatOperator() == 3) {
				// Suffix match: a filter whose format were FONT with operator 3 would match a
				// format type such as TITLEFONT. A null formatType throws NullPointerException
				// here, or at the startsWith below, as soon as an entry with operator 2 or 3 is
				// reached.
				if (formatType.endsWith(filter.getFormat())) {
					// The first partial match found ends the search; later entries are not
					// checked.
					return filter;
				}
			} else if (filter.getFormatOperator() == 2) {
				// Prefix match: a filter whose format were SORTCOL with operator 2 would match a
				// format type such as SORTCOL7.
				if (formatType.startsWith(filter.getFormat())) {
					// The first prefix match found ends the search.
					return filter;
				}
			}

		}

		// No exact key and no partial match in the chosen map, so the format type is unknown for
		// this entity.
		return null;
	}

	/**
	 * Compare two string together to check if they have the same value
	 *
	 * @param value1
	 * @param value2
	 *
	 * @return true if the match otherwise false
	 */
	private static boolean valuesMatch(String value1, String value2) {
		// Blank strings, including those made only of spaces, are turned into null so that blank
		// and missing compare as equal.
		if ((value1 != null) && (value1.trim().length() == 0)) {
			value1 = null;
		}
		// Same normalisation for the second value, so the comparison is symmetric.
		if ((value2 != null) && (value2.trim().length() == 0)) {
			value2 = null;
		}
		// Both missing or blank counts as a match; for example "  " against null gives true.
		if ((value1 == null) && (value2 == null)) {
			return true;
		}
		// Exactly one side missing or blank: for example "SOUTH" against null gives false.
		if ((value1 == null) || (value2 == null)) {
			return false;
		}
		// Both sides are trimmed again because only blank strings were replaced above; the
		// comparison stays case-sensitive, so " SOUTH " matches "SOUTH" while "south" does not.
		return value1.trim().equals(value2.trim());
	}

	/**
	 * Check whether the selected format is empty
	 *
	 * @param formatObj format object under inspection
	 *
	 * @return true if the format object is empty otherwise false
	 */
	public static boolean isEmptyValue(ReportFormatBean formatObj) {
		// Holds the stored text chosen by the filter's usingField; it stays null for a usingField
		// outside 1 to 3.
		String value = null;

		// A null formatObj throws NullPointerException here. The entity code and format type code
		// choose the table and entry exactly as findFilter does, including its prefix and suffix
		// fallback.
		ReportFormatFilter filter = FormatTables.findFilter(formatObj.getEntityCode(), formatObj.getFormatTypeCode());

		// A format with no known filter is never reported as empty.
		if (filter == null) {
			return false;
		}
		// Filters flagged to save with their default are never reported as empty, so callers keep
		// them.
		if (filter.isSaveWithDefault() == true) {
			return false;
		}

		// usingField picks which bean field holds the setting: 1 the format code, 2 the format
		// value, 3 the description. Any other number leaves value null, so the method then returns
		// true.
		switch (filter.getUsingField()) {
		case 1:
			value = formatObj.getFormatCode();
			break;
		case 2:
			// The format value is turned into text through its toString; only a null value stays
			// null.
			value = formatObj.getFormatValue() == null ? null : formatObj.getFormatValue().toString();
			break;
		case 3:
			// The description is used as it is, with no trimming.
			value = formatObj.getDescription();
			break;
		}

		// Only null counts as empty; an empty or blank string returns false here, unlike
		// valuesMatch, which treats blank as missing.
		if (value == null) {
			return true;
		}

		return false;
	}

	/**
	 * Compares the value of the format object to the default value
	 *
	 * @param formatObj the format object we want to compare against
	 *
	 * @return true if they are the same otherwise false
	 */
	public static boolean isDefaultValue(ReportFormatBean formatObj) {
		// Uses the same field selection as isEmptyValue, but compares the result with the filter's
		// default instead of testing for null.
		String value = null;
		// A null formatObj throws NullPointerException here; an unknown entity code or format type
		// gives a null filter.
		ReportFormatFilter filter = FormatTables.findFilter(formatObj.getEntityCode(), formatObj.getFormatTypeCode());

		// No filter means no default to compare against, so the value is never treated as a
		// default.
		if (filter == null) {
			return false;
		}
		// Entries that save with their default always report false, so they are never treated as
		// equal to the default.
		if (filter.isSaveWithDefault() == true) {
			return false;
		}

		// 1 reads the format code, 2 the format value as text, 3 the description. Any other
		// usingField leaves value null, which then matches only a null or blank default.
		switch (filter.getUsingField()) {
		case 1:
			value = formatObj.getFormatCode();
			break;
		case 2:
			// A null format value stays null, so it matches a null or blank default.
			value = formatObj.getFormatValue() == null ? null : formatObj.getFormatValue().toString();
			break;
		case 3:
			value = formatObj.getDescription();
			break;
		}

		// Blank and null are treated alike and both sides are trimmed: a stored " 800 " matches a
		// default "800", a blank stored value matches a null default, and "none" does not match
		// "NONE".
		return FormatTables.valuesMatch(value, filter.getDefaultValue());
	}

	/**
	 * Returns a list of all the available icon sets. Uses single instantiation so if an icon set is modified it will be modified on the following accesses of this method.
	 *
	 * @return Array of IconSets
	 */
	public static IconSet[] getIconSets() {
		// Lock-free fast path: once the volatile field is set, readers return it without entering
		// the synchronized loader.
		if (FormatTables.iconSets == null) {
			// Two threads may both see null here; loadIconSets checks again under the class lock,
			// so only the first one builds the array.
			FormatTables.loadIconSets();
		}
		// Returns the shared array itself, so writes into its slots are seen by every later caller
		// and by getIconSet.
		return FormatTables.iconSets;
	}

	/**
	 * Load all the list of Icons sets
	 */
	@SuppressWarnings("unchecked")
	private static synchronized void loadIconSets() {
		// Second check under the lock, for callers that passed the null test in getIconSets or
		// getIconSet at the same time as another caller.
		if (FormatTables.iconSets != null) {
			return;
		}

		try {
			// The plugin list comes from SpiLoader as a typed list of IconSet instances.
			List<IconSet> icons = SpiLoader.loadPluginsAndInstantiate(IconSet.class);
			// Passing a zero-length IconSet array makes toArray return a new array of the list's
			// size and of type IconSet[]. For three plugins the field ends up with length 3.
			FormatTables.iconSets = icons.toArray(new IconSet[0]);
		} catch (Exception ex) {
			// Any exception leaves an empty array rather than null, so loading is not tried again,
			// getIconSets returns a zero-length array, and getIconSet returns null for every code.
			FormatTables.iconSets = new IconSet[0];
		}

	}

	/**
	 * Return an instance of the IconSet selected via set code.
	 *
	 * @param iconSetCode IconSet identifier code
	 *
	 * @return IconSet
	 */
	public static IconSet getIconSet(String iconSetCode) {
		// Same lazy load as getIconSets, so this method can be called first without any separate
		// setup step.
		if (FormatTables.iconSets == null) {
			FormatTables.loadIconSets();
		}

		// Linear scan in array order; when several sets share a code, the first one in the array
		// wins.
		for (IconSet set : FormatTables.iconSets) {
			// Case-sensitive comparison. A null iconSetCode never matches a non-null code because
			// equals(null) is false, while a set whose own code is null throws
			// NullPointerException here.
			if (set.getIconSetCode().equals(iconSetCode)) {
				return set;
			}
		}

		// No set carries the requested code, which is also the result for every code when loading
		// failed and the array is empty.
		return null;
	}

	/**
	 * Gets the default value of a filter
	 *
	 * @param entityCode - entity code the filter belongs to
	 * @param formatType - the filter name you want
	 *
	 * @return default value as a string
	 */
	public static String getFilterDefaultValue(String entityCode, String formatType) {
		// The default comes straight from findFilter's result. When findFilter returns null, as it
		// does for FILTER, PDF, an unknown entity code or a format type with no match, this call
		// throws NullPointerException instead of returning null.
		return FormatTables.findFilter(entityCode, formatType).getDefaultValue();
	}

}
