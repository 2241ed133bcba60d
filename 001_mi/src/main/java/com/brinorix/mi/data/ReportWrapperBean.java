/*
 * Holds one report's stored definition together with the state of a single run: data set, result
 * set, prompt values, drill position, chart images and map views. Most definition accessors hand
 * through to the wrapped ReportDefinitionBean, and many create an empty collection on first read
 * so callers rarely see null. Sub-query, co-display and tabbed reports are further wrappers kept
 * in relatedReports under their child report id; filter, prompt and refresh lookups walk the
 * SUBQUERY associations from getRabList and recurse into those children. A prompt value is an
 * override bean stored in the overrideFilters or overrideParamFilters map of whichever report in
 * the tree owns the filter, found by getReportForFilter. Format settings are ReportFormatBean rows
 * searched in list order, with null arguments as wildcards, while holding the lock on this
 * wrapper.
 */
package com.brinorix.mi.data;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.charting.ChartPostProcessor;
import com.brinorix.mi.charting.GISLayer;
import com.brinorix.mi.interfaces.ReportFilteringSet;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.DataSet;
import com.brinorix.mi.util.DrillAnywhereObject;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.web.service.GISMap;
import com.brinorix.mi.web.service.GMap;
import com.brinorix.mi.widgetcanvas.WidgetCanvas;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.util.Const;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.log4j.Category;
import org.jfree.data.general.Dataset;
import com.brinorix.mi.util.ReportFieldComparator;
import java.util.Collection;
import java.util.Set;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.util.CacheDataSet;
import com.brinorix.mi.util.OlapDataSet;
import com.brinorix.mi.util.ReportFieldTemplateComparator;
import com.brinorix.mi.util.ResultSetDataSet;
import com.brinorix.mi.util.SSRSDataSet;
import com.brinorix.mi.util.ThirdPartyDataSet;
import com.brinorix.mi.util.XmlDocDataSet;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.OrgCache;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.interfaces.birt.BirtReportParameter;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.DatePeriod;
import com.brinorix.mi.util.PredefDateUtil;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.RefCodeList;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.sf.jasperreports.engine.JRParameter;
import java.util.Arrays;
import java.util.Iterator;
import org.jgroups.util.UUID;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.mi.custom.format.NumericFormatter;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.ConverterList;
import java.util.TreeMap;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.process.UserInputParametersProcess;
import com.brinorix.mi.util.FormatTables;
import com.brinorix.mi.util.ReportFormatFilter;
import com.brinorix.mi.interfaces.AdvAnalyticalFuncParameterFilter;
import com.brinorix.mi.interfaces.birt.BirtReport;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.SessionUtil;
import com.brinorix.util.i4RequestRegistry;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import javax.servlet.http.HttpServletRequest;
import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.DataSetType;
import com.brinorix.mi.custom.converter.WKTGeometryConverter;
import com.brinorix.mi.process.ReportChartProcess;
import com.brinorix.mi.util.ReportFilterUtils;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.pool.context.interfaces.ConnectionContext;
import com.brinorix.mi.charting.ChartFieldDefinition;
import com.brinorix.mi.charting.ChartFieldDefinitions;
import com.brinorix.mi.charting.trending.ChartTrendType;
import com.brinorix.mi.models.report.ChartAxisFormatModel;
import com.brinorix.mi.models.report.ChartAxisFormatModelImpl;
import com.brinorix.mi.models.report.ChartBackgroundFormatModel;
import com.brinorix.mi.models.report.ChartBackgroundFormatModelImpl;
import com.brinorix.mi.models.report.ChartCombiFormatModel;
import com.brinorix.mi.models.report.ChartCombiFormatModelImpl;
import com.brinorix.mi.models.report.ChartGISFormatModel;
import com.brinorix.mi.models.report.ChartGISFormatModelImpl;
import com.brinorix.mi.models.report.ChartLabelFormatModel;
import com.brinorix.mi.models.report.ChartLabelFormatModelImpl;
import com.brinorix.mi.models.report.ChartLegendFormatModel;
import com.brinorix.mi.models.report.ChartLegendFormatModelImpl;
import com.brinorix.mi.models.report.ChartSeriesFormatModel;
import com.brinorix.mi.models.report.ChartSeriesFormatModelImpl;
import com.brinorix.mi.models.report.ChartSettingsFormatModel;
import com.brinorix.mi.models.report.ChartSettingsFormatModelImpl;
import com.brinorix.mi.models.report.ChartTitleFormatModel;
import com.brinorix.mi.models.report.ChartTitleFormatModelImpl;
import com.brinorix.mi.models.report.ColumnFormatModel;
import com.brinorix.mi.models.report.ColumnFormatModelImpl;
import com.brinorix.mi.models.report.ConditionalFormatModel;
import com.brinorix.mi.models.report.ConditionalFormatModelImpl;
import com.brinorix.mi.models.report.FilterFormatModel;
import com.brinorix.mi.models.report.FilterFormatModelImpl;
import com.brinorix.mi.models.report.KpiFormatModel;
import com.brinorix.mi.models.report.KpiFormatModelImpl;
import com.brinorix.mi.models.report.RelatedReportsFormatModel;
import com.brinorix.mi.models.report.RelatedReportsFormatModelImpl;
import com.brinorix.mi.models.report.ReportAnnotationsModel;
import com.brinorix.mi.models.report.ReportAnnotationsModelImpl;
import com.brinorix.mi.models.report.ReportFormatModel;
import com.brinorix.mi.models.report.ReportFormatModelImpl;
import com.brinorix.mi.models.report.SectionFormatModel;
import com.brinorix.mi.models.report.SectionFormatModelImpl;
import com.brinorix.mi.reportsummary.ReportSummary;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.web.viewmodels.FilterEntryViewModel;
import java.util.Comparator;
import java.util.TreeSet;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.widgetcanvas.ReportChartWidget;
import com.brinorix.mi.widgetcanvas.WidgetItem;
import com.brinorix.process.TextProcess;
import com.brinorix.mi.custom.format.BinaryFormatter;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.util.CustomFunction;
import java.util.ListIterator;


/**
 * Serializable so it can be stored with the session; fields marked transient (chart data sets,
 * last map areas) come back null and are rebuilt lazily by their getters.
 */
public class ReportWrapperBean implements java.io.Serializable {

   public static final String cvsId = "$Id: ReportWrapperBean.java,v 1.477 2014/11/20 23:25:39 builder Exp $";

   /**
    * Shared log4j category for error and debug output from every instance.
    */
   static Category log = Category.getInstance(ReportWrapperBean.class.getName());

   /**
    * The cast picks the Integer constructor over the ReportDefinitionBean one; a null literal
    * alone would match both.
    */
   public ReportWrapperBean() {
      this((Integer) null);
   }

   /**
    * Starts with an empty definition. The org given here is later read by canBeExportedTo when it
    * falls back to the org parameter for export defaults.
    */
   public ReportWrapperBean(Integer contextIpOrg) {
      reportDefinition = new ReportDefinitionBean();
      this.contextIpOrg = contextIpOrg;
   }

   /**
    * Wraps a definition that already exists; contextIpOrg stays null in this case, so org-based
    * export defaults look up a null org.
    */
   public ReportWrapperBean(ReportDefinitionBean reportDefinition) {
      this.reportDefinition = reportDefinition;
   }

   /**
    * Outcome of a report run. Each constant carries a resource key for a message title and one for
    * the message body; RUN_NOERROR and RUN_NODISPLAY use the no-argument constructor and so have
    * no keys, and a few others pass null as their message key.
    */
   public enum RunError implements Serializable {
      RUN_NOERROR, RUN_NODISPLAY, RUN_NODISPLAYFILTERS("mi.text.reportfilters",
                                                       "mi.text.reportfilters.msg"), RUN_PROMPTFILTERS(
            "mi.text.incompletefilter", "mi.text.completefilterlist"), RUN_FILTERDATA(
            "mi.text.invaliddata", "mi.text.report.not.displayed"), RUN_SQLERROR(
            "mi.text.errorretrievingresults", "mi.text.errorretrievingresultsdb"), RUN_REQUESTORACCESS(
            "mi.text.noaccess", "mi.text.loggedintoviewreport"),

      RUN_ACCESSFILTERREC("mi.text.noaccess", "mi.text.nodataaccessfilter"), RUN_CONNECTIONERROR(
            "error.reports.run", "error.reports.connection"), RUN_DASHBOARDUP("mi.text.dashboard.warning",
                                                                              "mi.text.dashboard.filter.error"), RUN_DASHBOARDRNC(
            "mi.text.dashboard.warning", "mi.text.dashboard.template.error"), RUN_ANALYTICDASHFILTERS(
            "mi.text.incompletefilter",
            "mi.text.dashboard.analytic.filter.error"), RUN_OTHERERROR("mi.text.errorretrievingresults",
                                                                       "mi.text.errorretrievingresultsdb"), RUN_OUTOFMEMORY(
            "mi.text.out.of.memory", "mi.text.report.not.displayed"), RUN_OPTIMISED_NOTABLES(
            "mi.text.error.building.query", "mi.text.view.optimised.notables"), RUN_REPORTERROR(
            "mi.text.error.building.query", "mi.text.report.fields.required"), RUN_INMEMORYINTERSECT(
            "error.reports.run", "error.reports.inmemory.intersect"), RUN_GOOGLEDISABLED(
            "mi.text.error.google.disabled", "mi.text.error.google.disabled.info"), RUN_COLUMNSNOTACCESSIBLE(
            "mi.text.error.columns.inaccessible", "mi.text.error.columns.inaccessible.info"), RUN_DATABASEBUSY(
            "mi.text.error.database.is.busy", "mi.text.error.database.is.busy.info"), RUN_TABBED_CODISPLAY_PARENT_NOT_RUN(
            "mi.text.error.tabbedcodisplay.parentnotrun.title",
            "mi.text.error.tabbedcodisplay.parentnotrun.msg"), RUN_THIRDPARTY_DIFF_AGGREGATION(
            "mi.text.error.thirdparty.aggregation.title",
            "mi.text.error.thirdparty.aggregation.msg"), RUN_THIRDPARTY_CUSTOM_ERROR(
            "mi.text.error.thirdparty.connector.error", null), RUN_DASHBOARD_DRAFT_EDITABLE(
            "mi.text.draftreport.explanation", "mi.text.draftreport.activate"), RUN_DASHBOARD_DRAFT_NOTIFY(
            "mi.text.draftreport.explanation", "mi.text.draftreport.notify"), RUN_REPORT_CANCELLED(
            "error.reports.cancelled", null);

      /**
       * Both keys stay null for constants built with the no-argument constructor, so callers must
       * allow for null before resolving them.
       */
      private java.lang.String msgTitleKey = null;
      private java.lang.String msgKey = null;

      RunError(String msgTitle, String msgKey) {
         this.msgTitleKey = msgTitle;
         this.msgKey = msgKey;
      }

      RunError() {
      }

      /**
       * Returns the message title key.
       * 
       */
      public java.lang.String getMsgTitleKey() {
         return msgTitleKey;
      }

      /**
       * Returns the message key.
       * 
       */
      public java.lang.String getMsgKey() {
         return msgKey;
      }

   };

   /**
    * These are warnings about the running of the report - either design-time
    * issues or those resulting from filter settings user has made
    */
   public enum RunWarning implements Serializable {
      /**
       * Every warning constant is built with both a title key and a message key; warnings are
       * collected per run through addWarning.
       */
      WARN_TRUNCATED("mi.text.maxrowlimit", "mi.text.datatruncated"), WARN_NOPACKMATCH(
            "error.reports.pack.no.linkage",
            "error.reports.pack.no.linkage.desc"), WARN_KPIDIMENSION(
            "mi.text.dimensions.not.unique", "mi.text.dimensions.kpi.msg"), WARN_XMLTOOBIG(
            "error.reports.data.not.saved", "error.reports.xml.too.large"), WARN_XMLUPLOADERROR(
            "error.reports.data.not.saved", "error.reports.xml.uploading"), WARN_VIEW_POPULATING(
            "mi.text.report.data.populating",
            "mi.text.report.data.populating.msg"), WARN_VIEW_NOT_POPULATED(
            "mi.text.report.data.notpopulated",
            "mi.text.report.data.notpopulated.msg"), WARN_CODISPLAY_UNIQUENESS(
            "error.reports.processing.uniqueness", "mi.text.codisplay.unique.msg"), WARN_KPIPROMPTFILTERS(
            "error.reports.filter.kpi", "error.reports.filter.kpi.msg"), WARN_KPIREFRESHSCHEDULE(
            "error.reports.refresh.kpi", "error.reports.refresh.kpi.msg"), WARN_KPISPOTNOTUNIQUE(
            "error.reports.kpi.spot.notunique",
            "error.reports.kpi.spot.notunique.msg"), WARN_KPICATEGORYNOTUNIQUE(
            "error.reports.kpi.category.notunique",
            "error.reports.kpi.category.notunique.msg"), WARN_KPITIMENOTUNIQUE(
            "error.reports.kpi.time.notunique",
            "error.reports.kpi.time.notunique.msg"), WARN_KPINOTARGETDEFINED(
            "error.reports.kpi.target.notdefined",
            "error.reports.kpi.target.notdefined.msg"), WARN_KPITIMEBROKEN(
            "error.reports.kpi.time.broken", "error.reports.kpi.time.broken.msg"), WARN_KPIBROKEN_KEYEDONUNDEFINED(
            "error.reports.kpi.broken.keyedon.undefined",
            "error.reports.kpi.broken.keyedon.undefined.msg");

      private java.lang.String msgTitleKey = null;
      private java.lang.String msgKey = null;

      private RunWarning(String msgTitle, String msgKey) {
         this.msgTitleKey = msgTitle;
         this.msgKey = msgKey;
      }

      /**
       * Returns the message title key.
       * 
       */
      public java.lang.String getMsgTitleKey() {
         return msgTitleKey;
      }

      /**
       * Returns the message key.
       * 
       */
      public java.lang.String getMsgKey() {
         return msgKey;
      }
   }

   /**
    * These are warnings about the saving of the report - either design-time
    * issues or prompted filters
    */
   public enum KPIWarning implements Serializable {
      /**
       * Each KPI configuration warning has a single message key; getKPIWarnings builds the list of
       * these for KPI reports.
       */
      NO_ALERTS("mi.text.no.alerts.kpi.msg"), ALERT_TYPE("mi.text.kpi.alerttype.msg"), VALUE_TYPE(
            "mi.text.kpi.valuetype.msg"), TARGET_FIELD("mi.text.kpi.targetfield.msg"), ALERT_COUNT(
            "mi.text.kpi.alertcount.msg"), DISPLAY_ICON("mi.text.kpi.icon.msg"), NO_SCHEDULE(
            "mi.text.kpi.noschedule"), USER_PROMPT("error.reports.filter.kpi.msg");

      private java.lang.String messageKey = null;

      private KPIWarning(String messageKey) {
         this.messageKey = messageKey;
      }

      public java.lang.String getMessageKey() {
         return messageKey;
      }
	}

   /**
    * Numeric codes for a sort direction.
    */
   public static final int SORT_ASCENDING = 0;

   public static final int SORT_DESCENDING = 1;

   /**
    * Stored definition that most accessors read and write. getRabList returns null when this is
    * null; the other accessors call into it directly.
    */
   private ReportDefinitionBean reportDefinition = null;

   /**
    * Report whose filters are searched last by getReportForFilter and getFilterIdForUUID, and
    * which getFilterDisplayName, getParameterDescription and getFilterDescription prefer over this
    * report when it is set.
    */
   private ReportWrapperBean master = null;

   /**
    * Link to the enclosing report; getRootReport follows these links until one is null.
    */
   private ReportWrapperBean parent = null;

   /**
    * Define the parent report for this codisplayed table
    */
   private Integer codispParentReportId = null;

   /**
    * Stores text chunks that precede report text templates
    */
   private ArrayList<ReportTextLayoutBean> reportTextList = null;

   /**
    * Collection of ReportWrapperBeans for sub-queries and codisplays
    */
   private Map<Integer, ReportWrapperBean> relatedReports = null;

   /**
    * Indicates whether data for current graph can be displayed
    */
   private boolean graphValid = true;

   private String graphTitle = null;

   /**
    * Last SQL query statement generated for this report
    */
   private String lastSQLQuery = null;

   /**
    * Last error generated for this report
    */
   private java.lang.Throwable lastException = null;

   /**
    * Last query filter
    */
   private String lastQueryFilterString = null;

   /**
    * Filter values for override filters
    */
   private ConcurrentHashMap<Object, ReportFilterBean> overrideFilters = null;

   private ConcurrentHashMap<Object, ReportFilterBean> overrideParamFilters = null;

   /**
    * Filter values for dashboard filters
    */
   private Map<Integer, String[]> dashFilterValues = null;

   /**
    * Meter alerts
    */
   private Map<String, ReportFilterBean> meterAlerts = null;

   private ChartPostProcessor chartPostProcessor = null;

   /**
    * Transient, so after deserialisation it is null; getChartDataSet and setChartDataSet recreate
    * the map before use. Keys are chart ids, with a null id replaced by getDefaultChartId.
    */
   private transient Map<Integer, Dataset> chartDataSet = new HashMap<Integer, Dataset>();

   /**
    * Contains the report instances against this report.
    */
   private ArrayList<ReportInstanceBean> miInstances = null;

   /**
    * Contains the report broadcasts/subscriptions against this report.
    */
   private ArrayList<ReportBroadcastBean> broadcastList = null;

   private Map<Integer, ReportBroadcastBean> subscriptionMap = null;

   private DataSet dataSet = null;

   private ReportResultSet resultSet = null;

   /**
    * This report's own flag; isDataRefreshRequired also reports true when any sub-query report has
    * its flag set.
    */
   private boolean dataRefreshRequired = false;

   /**
    * Map to store a collection of generated graphs
    */
   private Map images = null;

   /**
    * Map to store a collection of generated svg's
    */
   private Map<String, String> svgImages = null;

   private String imagePrefix = null;

   /**
    * List to store chart data keys, used to index generated graphs
    */
   private ArrayList<String> chartKeys = null;

   /**
    * Per-chart GIS layer lists, keyed by chart id with null resolved to the default chart;
    * getGisLayers creates and stores an empty list for a chart seen for the first time.
    */
   private final Map<Integer, List<GISLayer>> chartGISLayerMap = new HashMap<Integer, List<GISLayer>>();

   /**
    * Drill-down state keyed by field template id; a template counts as drilled into while its id
    * is a key here, which getEffectiveFieldTemplateWithDrill and resetDrillDown rely on.
    */
   private Map<Object, Object> drillDownMap = null;

   private ReportInstanceBean lastRunInstance = null;

   private java.lang.Integer lastRunBookmarkId = null;

   private Integer nextRunInstance = null;

   private Map<String, TextEntityBean> annotations = null;

   private HashMap<Integer, DateAnnotation> dateAnnotations = null;

   /**
    * Prompted parameters of advanced analytical functions. Filter lookups, prompt resets and
    * getAllFilters include its filters alongside the report's own filters.
    */
   private final AdvAnalyticalFuncPromptedParameterCollection advFuncUserPromptedParams = new AdvAnalyticalFuncPromptedParameterCollection();

   private String sliderStartDate = null;

   private String sliderEndDate = null;

   private SortedSet<Comparable> brushableDomainSelection = null;

   private SortedSet<Comparable> brushableRangeSelection = null;

   private boolean brushingExclude = false;

   private boolean analyticalSort = false;

   private boolean analyticalFields = false;

   private boolean containsBreaks = false;

   /**
    * Tri-state: null has not been set yet and isContainsDeletes treats it like TRUE.
    */
   private Boolean containsDeletes = null;

   private boolean sortAction = false;

   private boolean analyticsDone = false;

   private boolean relatedreportsloaded = false;

   private HashMap<Integer, Integer> zoomLevel = null;

   private HashMap<Integer, Double> zoomX = null;

   private HashMap<Integer, Double> zoomY = null;

   /**
    * Map width/height recorded when the report was last run
    */
   private HashMap<Integer, Double> widthAtLastRun = null;

   private HashMap<Integer, Double> heightAtLastRun = null;

   /**
    * Last geographic area shown in the map
    */
   private transient HashMap<Integer, Rectangle2D> lastMapArea = null;

   /**
    * Starts at 0 rather than null, unlike most Integer fields here.
    */
   private java.lang.Integer periodTraverseOffset = 0;

   private int reportDisplayOffset = 0;

   private int virtualPages = 0;

   private int tabPages = 0;

   /**
    * The page size, absolute row count and data set size all start at -1 and keep that value until
    * their setters store another.
    */
   private int reportPageSize = -1;

   private int absoluteRows = -1;

   private int dataSetSize = -1;

   private boolean safeLinks = false;

   private java.lang.String linkPrefix = null;

   private java.lang.String binaryPrefix = null;

   private boolean otherSectionExploded = false;

   private int animatedTimes = 0;

   /**
    * Filter id whose TRAVERSAL formats describe period traversal; a non-null value is what
    * isPeriodTravesal reports as active.
    */
   private Integer periodTraversal = null;

   private HashMap<String, Object> periodTraversalAttributes = null;

   /**
    * Binary objects of the current output keyed by the unique key that addToBinaryStorage assigns.
    */
   private Map<String, BinaryObject> binaryStorage = null;

   /**
    * Starts as RUN_NOERROR; set by the run process through setRunError.
    */
   private RunError runError = RunError.RUN_NOERROR;

   /**
    * Created by addWarning or getWarnings and dropped again by clearWarnings.
    */
   private ArrayList<RunWarning> runWarnings = null;

   private ReportWrapperBean pTab = null;

   private HashMap<Integer, Boolean> displayLayers = null;

   private String sourceField = null;

   private Map<Integer, String> chartUserUnitSelection = new HashMap<Integer, String>();

   private ArrayList<ReportInstanceBean> bookmarks = null;

   private ArrayList<ReportInstanceBean> snapshots = null;

   /**
    * Two-level map: outer key is the chart view index, with null stored as Const.ZERO; inner key
    * is the chart id.
    */
   private final Map<Integer, Map<Integer, byte[]>> chartImageData = new HashMap<Integer, Map<Integer, byte[]>>();

   private final Map<Integer, Map<Integer, String>> chartImageMimeType = new HashMap<Integer, Map<Integer, String>>();

   private boolean chartAnimated = false;

   private String reportMarker = null;

   private boolean colouredRefCode = false;

   private boolean colouredMetric = false;

   /**
    * Head of a singly linked chain of drill-anywhere steps joined through getNextDrillAnywhere;
    * the chain methods near the end of the class append to, cut and unlink entries of it.
    */
   private DrillAnywhereObject drillAnywhereObject = null;

   /**
    * Overrides the row source for the report
    */
   private Integer substitutedSource = null;

   private Map<Integer, GISMap> gisMaps = null;

   private Map<Integer, GMap> googleMaps = null;

   /**
    * Map containing comments insightful set
    * in format<message id,<List<Tags>>
    */
   private Map<Integer, List<PersonFavouriteBean>> commentInsightfulMap;

   /**
    * List<user search group> represents
    * groups of users for use in filtering insightfulness
    */
   private ArrayList<PersonSearchBean> privatePersonGroupComments;

   /**
    * Cache of field template lists by category key; only stored and returned here.
    */
   private Map<String, ArrayList<ReportFieldTemplateBean>> cachedCategories = null;

   private FilterContext filterContext = null;

   private Map<Integer, List<String>> chartShowSeriesList = new HashMap<Integer, List<String>>();

   private boolean showMetricsSet = false;

   private ReportFilteringSet reportResultDataSetFilters = null;

   private WidgetCanvas widgetCanvas = null;

   private List<AccessLevelBean> privateReportAccessList = null;

   private String alertTitle = null;

   private String alertDesc = null;

   private Integer overrideSortFieldId = null;

   private String overrideSortDirection = null;

   /**
    * Store chart IDs.
    */
   private Map<String, String> imageIds = null;

   /**
    * Store images.
    */
   private Map<String, BinaryObject> otherImages = null;

   private Integer contextIpOrg;

   private Locale contextLocale;

   /**
    * Outer key sub-report id, inner key cached filter group id, value the filter rows chosen for
    * that group.
    */
   private Map<Integer, Map<Integer, Object[][]>> onDemandCacheFilters = null;

   private Boolean chartsAutoRefreshing = null;

   private boolean codisplayStopRun = false;

   /**
    * Last section title value selected; only stored and returned here.
    */
   private ReportDataValue previousSelectedSectionTitleDataValue = null;

   public boolean isGraphValid() {
      return graphValid;
   }

   /**
    * Lazily creates the map but, unlike setRelatedReports, does not mark related reports as
    * loaded.
    */
   public Map<Integer, ReportWrapperBean> getRelatedReports() {
      if (relatedReports == null) {
         relatedReports = new HashMap<Integer, ReportWrapperBean>();
      }
      return relatedReports;
   }

   /**
    * Gathers the field template id of every parameter filter, first of this report in SortOrder
    * order, then of every report held in relatedReports regardless of relationship type. Duplicate
    * ids are kept, so a template shared by parent and child appears twice.
    */
   public Integer[] getAllParameters() {
      ArrayList<Integer> parms = new ArrayList<Integer>();

      Integer s = null;
      if (getParamFilters() != null) {
         for (int i = 0; i < getParamFilterList().size(); i++) {
            s = getParamFilterList().get(i).getFieldTemplateId();
            parms.add(s);
         }
      }
      s = null;
      if (relatedReports != null) {
         for (ReportWrapperBean b : relatedReports.values()) {
            for (int i = 0; i < b.getParamFilterList().size(); i++) {
               s = b.getParamFilterList().get(i).getFieldTemplateId();
               parms.add(s);
            }
         }
      }
      return parms.toArray(new Integer[] {});
   }

   /**
    * Reports co-display when any association's relationship code is CODISPLAY or CODISPLAYFILTER;
    * the code is compared by calling equals on it, so every association here must have a
    * relationship code.
    */
   public boolean hasCoDisplayReports() {
      if (getRabList() == null) {
         return false;
      }

      for (ReportAssociateBean i : getRabList()) {
         if (i.getRltshpTypeCode().equals("CODISPLAY")
               || i.getRltshpTypeCode().equals("CODISPLAYFILTER")) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns the tabbed co-display children in display order; an empty list when there are no
    * associations or no related reports.
    */
   public ArrayList<ReportWrapperBean> getTabbedCodisplayList() {
      ArrayList<ReportWrapperBean> views = new ArrayList<ReportWrapperBean>();

      if ((getRabList() != null) && (relatedReports != null)) {
         ArrayList<ReportAssociateBean> abs = new ArrayList<ReportAssociateBean>();
         // pass 1 to collect the pertinent ABs

         for (ReportAssociateBean ab : getRabList()) {
            // First pass keeps TABBED and TABBEDFILTER associations that isIncomplete accepts, so
            // a tab whose links are not fully mapped is left out.
            if ("TABBED".equals(ab.getRltshpTypeCode())
                  || "TABBEDFILTER".equals(ab.getRltshpTypeCode())) {
               if (!isIncomplete(ab)) {
                  abs.add(ab);
               }
            }
         }
         // Sorted by the SortOrder property so tabs follow the designer's order rather than the
         // association list order.
         Collections.sort(abs, new UtilComparator("SortOrder"));
         // pass 2 to make sure the report is open and add to result collection

         ReportWrapperBean rw = null;
         for (ReportAssociateBean ab : abs) {
            rw = relatedReports.get(ab.getChildReportId());
            // Second pass keeps only children that are loaded and whose header status is OPEN; a
            // closed or missing child leaves no gap in the result.
            if (rw != null && "OPEN".equals(rw.getReportHeader().getReportStatusCode())) {
               views.add(rw);
            }
         }
      }
      return views;
   }

   /**
    * A hierarchy exists when any field template names a child template other than zero, which is
    * what drill-down mode walks.
    */
   public boolean hasHierarchies() {
      if (getReportFieldTemplates() == null) {
         return false;
      }
      for (ReportFieldTemplateBean rft : getReportFieldTemplates().values()) {
         if (rft.getChildFieldTemplateId() != null && !Const.ZERO.equals(rft.getChildFieldTemplateId()))
            return true;
      }

      return false;
   }

   /**
    * @param relatedReports the relatedReports to set
    */
   public void setRelatedReports(Map<Integer, ReportWrapperBean> relatedReports) {
      // Marks related reports as loaded even when the map passed in is empty or null.
      relatedreportsloaded = true;
      this.relatedReports = relatedReports;
   }

   /**
    * Returns null only when no definition is wrapped; otherwise creates and stores an empty
    * association list on first use, so later adds persist.
    */
   public ArrayList<ReportAssociateBean> getRabList() {
      if (reportDefinition == null) {
         return null;
      }
      if (reportDefinition.getRabList() == null) {
         reportDefinition.setRabList(new ArrayList<ReportAssociateBean>());
      }
      return reportDefinition.getRabList();
   }

   public void setRabList(ArrayList<ReportAssociateBean> abs) {
      reportDefinition.setRabList(abs);
   }

   /**
    * Sorts the freshly built sub-query list by SortOrder; the definition's own association list
    * keeps its order.
    */
   public ArrayList<ReportAssociateBean> getSubQueryList() {
      ArrayList<ReportAssociateBean> result = getSubQueryListUnsorted();
      if (result.size() > 0) {
         UtilArray.sortList(result, new UtilComparator("SortOrder"));
      }
      return result;
   }

   /**
    * Filters the association list to SUBQUERY relationships in stored order; never returns null.
    */
   public ArrayList<ReportAssociateBean> getSubQueryListUnsorted() {
      ArrayList<ReportAssociateBean> abs = new ArrayList<ReportAssociateBean>();
      if (getRabList() != null) {
         for (ReportAssociateBean ab : getRabList()) {
            if ("SUBQUERY".equals(ab.getRltshpTypeCode())) {
               abs.add(ab);
            }
         }
      }
      return abs;
   }

   /**
    * Only children that are actually loaded are returned. The result is a new HashMap, so
    * iteration does not follow SortOrder even though the sorted list is walked.
    */
   public Map<Integer, ReportWrapperBean> getSubQueryReports() {
      Map<Integer, ReportWrapperBean> reports = new HashMap<Integer, ReportWrapperBean>();
      if (null != relatedReports) {
         for (ReportAssociateBean ab : getSubQueryList()) {
            ReportWrapperBean rw = relatedReports.get(ab.getChildReportId());
            if (null != rw) {
               reports.put(ab.getChildReportId(), rw);
            }
         }
      }
      return reports;
   }

   /**
    * True only in DRILLTHROUGH mode when a DRILL, CONDITIONALDRILL or CONDITIONALDIRECT
    * association maps the field as a parent field. The id is used as the receiver of equals, so it
    * must not be null.
    */
   public boolean isDrillThroughEnabled(Integer fid) {
      if (!"DRILLTHROUGH".equals(getReportHeader().getDrillCode())) {
         return false;
      } else if (getRabList() != null) {
         for (ReportAssociateBean ab : getRabList()) {
            if ("DRILL".equals(ab.getRltshpTypeCode())
                  || "CONDITIONALDRILL".equals(ab.getRltshpTypeCode())
                  || "CONDITIONALDIRECT".equals(ab.getRltshpTypeCode())) {
               for (ReportAssociateFieldBean abf : ab.getReportAssociateFields()) {
                  if (fid.equals(abf.getParentFieldId())) {
                     return true;
                  }
               }
            }
         }
      }
      return false;

   }

   /**
    * Requires DRILLDOWN mode, a known field and a template whose child template id is not zero. A
    * null child id also passes, as only zero is rejected.
    */
   public boolean isDrillDownAvailable(Integer fieldId) {
      ReportFieldBean field = getFields().get(fieldId);
      if (null != field) {
         ReportFieldTemplateBean fieldTemplate = getReportFieldTemplates().get(field.getFieldTemplateId());
         if (null != fieldTemplate) {
            if ("DRILLDOWN".equals(getReportHeader().getDrillCode())) {
               if (!Const.ZERO.equals(fieldTemplate.getChildFieldTemplateId())) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Each check below can veto drill anywhere; the order matters only for cost, since any single
    * failure returns false.
    */
   public boolean isDrillAnywhereAvailable(Integer fieldId) {

      if (!"DRILLANYWHERE".equals(getReportHeader().getDrillCode())) {
         return false;
      }
      ReportFieldBean field = getFields().get(fieldId);
      if (field == null) {
         return false;
      }
      // drill anywhere is not available on geo fields

      if (field.getGeoPackAliasUUID() != null || field.getGeoPackDemographicUUID() != null) {
         return false;
      }

      // Fields that carry a group filter cannot be drilled anywhere.
      if (getGroupForField(fieldId)) {
         return false;
      }
      // Fields used to join an append sub-query keep their value so the join still matches.
      if (isAppendJoinField(fieldId)) {
         return false;
      }
      // Aggregated fields (any group function code) are excluded.
      if (!UtilString.isNullOrEmpty(field.getGroupFunctionCode())) {
         return false;
      }

      // Uses the template at the current drill position, so a field already drilled into is judged
      // by the template it now shows.
      ReportFieldTemplateBean template = getEffectiveFieldTemplateWithDrill(fieldId);
      if (!template.isAllowDrillAnywhere()) {
         return false;
      }
      // A missing DRILLANYWHEREENABLED format leaves the feature on; a present one enables it only
      // when its code parses as true ignoring case, so "yes" or an empty code disables it.
      ReportFormatBean rff = getReportFormat("REPORTFIELD", fieldId, "DRILLANYWHEREENABLED");
      if (rff != null) {
         if (!Boolean.parseBoolean(rff.getFormatCode())) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns SUBQUERY associations whose loaded child is judged an advanced sub-query by
    * MIReportProcess. An exception part way through is logged and the matches found so far are
    * still sorted and returned.
    */
   public ArrayList<ReportAssociateBean> getAdvancedSubQueryList() {

      ArrayList<ReportAssociateBean> result = new ArrayList<ReportAssociateBean>();
      if (getRabList() != null) {
         ReportWrapperBean r = null;
         try {

            for (ReportAssociateBean ab : getRabList()) {
               if ("SUBQUERY".equals(ab.getRltshpTypeCode())) {
                  r = getRelatedReports().get(ab.getChildReportId());
                  if (r != null) {
                     if (MIReportProcess.isAdvancedSubquery(null, this, ab)) {
                        result.add(ab);
                     }
                  }
               }
            }
         } catch (Exception de) {
            log.error("Error: " + de, de);
         }
         if (result.size() > 0) {
            Collections.sort(result, new UtilComparator("SortOrder"));
         }
      }
      return result;
   }

   /**
    * Read-only view of the definition's map, created empty on first use. Changes must go through
    * setReportFieldTemplates, addReportFieldTemplate or removeReportFieldTemplate, which write to
    * the underlying map and show through the view.
    */
   public Map<Integer, ReportFieldTemplateBean> getReportFieldTemplates() {
      if (reportDefinition.getReportFieldTemplates() == null) {
         reportDefinition.setReportFieldTemplates(new HashMap<Integer, ReportFieldTemplateBean>());
      }
      return Collections.unmodifiableMap(reportDefinition.getReportFieldTemplates());
   }

   /**
    * Sets multiple report field templates for this report
    * 
    * @param rftMap A map collection of ReportFieldTemplateBean keyed on field
    *            template id
    */
   public void setReportFieldTemplates(Map<Integer, ReportFieldTemplateBean> rftMap) {
      reportDefinition.setReportFieldTemplates(rftMap);
   }

   /**
    * Adds a report field template to this report's collection
    * 
    * @param fieldTemplateId Field template id
    * @param rft ReportFieldTemplateBean
    */
   public void addReportFieldTemplate(Integer fieldTemplateId, ReportFieldTemplateBean rft) {
      // Writes straight into the definition's map, which must already exist;
      // getReportFieldTemplates creates it when missing.
      reportDefinition.getReportFieldTemplates().put(fieldTemplateId, rft);
   }

   /**
    * Removes a report field template from this report's collection
    * 
    * @param fieldTemplateId Field template id
    */
   public void removeReportFieldTemplate(Integer fieldTemplateId) {
      // Same precondition as addReportFieldTemplate: the definition's template map must already
      // exist.
      reportDefinition.getReportFieldTemplates().remove(fieldTemplateId);
   }


	public ReportViewBean getReportView() {
		return this.reportDefinition.getReportView();
	}

	public void setReportView(final ReportViewBean reportView) {
		this.reportDefinition.setReportView(reportView);
	}

	public void setGraphValid(final boolean graphValid) { // ebean graph valid
		this.graphValid = graphValid;
	}

	/**
	 * Unlike the templates, this returns the definition's own modifiable map, created empty on
	 * first use.
	 */
	public Map<Integer, ReportFieldBean> getFields() {

		if (this.reportDefinition.getFields() == null) {
			this.reportDefinition.setFields(new HashMap<Integer, ReportFieldBean>());
		}

		return this.reportDefinition.getFields();
	}

	// return all fields that are part of the master query
	public Map<Integer, ReportFieldBean> getMasterQueryFields() {
		final Map<Integer, ReportFieldBean> allFields = getFields();
		final Map<Integer, ReportFieldBean> result = new HashMap<>();
		for (final ReportFieldBean rfb : allFields.values()) {
			if (isMasterQueryField(rfb)) {
				result.put(rfb.getFieldId(), rfb);
			}
		}
		return result;
	}

	/**
	 * A field belongs to the master query when it has no APPENDLINKFIELD format; a null id also
	 * counts as master because the lookup then returns null.
	 */
	public boolean isMasterQueryField(final Integer key) {
		return (this.getAppendChildFieldId(key) == null);
	}

	public boolean isMasterQueryField(final ReportFieldBean field) {
		return this.isMasterQueryField(field.getFieldId());
	}


	public void setFields(final Map<Integer, ReportFieldBean> fields) {

		this.reportDefinition.setFields(fields);
	}

	/**
	 * @return the report fields in the order of the result set, or sorted by the field comparator if no result set exists, or null if there are no fields
	 */
	public ReportFieldBean[] getFieldArr() {

		ReportFieldBean[] fieldArr = null;

		if (this.resultSet != null) {
			final Integer[] fieldIds = this.resultSet.getFieldIds();
			fieldArr = new ReportFieldBean[fieldIds.length];
			for (int i = 0; i < fieldIds.length; i++) {
				fieldArr[i] = this.getFields().get(fieldIds[i]);
			}
		} else if (this.getFields() != null) {
			fieldArr = new ReportFieldBean[this.getFields().size()];
			this.getFields().values().toArray(fieldArr);
			UtilArray.sortArray(fieldArr, new ReportFieldComparator());

		}

		return fieldArr;
	}

	/**
	 * Linear scan over a freshly built field array, so each call costs one getFieldArr. Returns
	 * the 0-based column index or -1, which alert matching treats as no match and setSortField as
	 * clearing the sort.
	 */
	public int findColumn(final Integer fieldId) {
		final ReportFieldBean[] fieldArr = this.getFieldArr();
		for (int i = 0; i < fieldArr.length; i++) {
			if (fieldId.equals(fieldArr[i].getFieldId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Out-of-range indexes, including -1 from findColumn, give null rather than an exception.
	 */
	public ReportFieldBean findField(final int col) {
		final ReportFieldBean[] fieldArr = this.getFieldArr();
		if ((col >= 0) && (col < fieldArr.length)) {
			return fieldArr[col];
		}
		return null;
	}

	/**
	 * Creates and stores an empty header on first use, so callers never get null while a
	 * definition is wrapped.
	 */
	public ReportHeaderBean getReportHeader() {
		if (this.reportDefinition.getReportHeader() == null) {
			this.reportDefinition.setReportHeader(new ReportHeaderBean());
		}
		return this.reportDefinition.getReportHeader();
	}

	public void setReportHeader(final ReportHeaderBean rhb) {
		this.reportDefinition.setReportHeader(rhb);
	}

	public ArrayList<ReportTextLayoutBean> getReportTextList() {
		if (this.reportTextList == null) {
			this.reportTextList = new ArrayList<>();
		}
		return this.reportTextList;
	}

	public void setReportTextList(final ArrayList<ReportTextLayoutBean> reportTextList) {
		this.reportTextList = reportTextList;
	}

	/**
	 * Each of these report-type tests compares the header's action family code with one literal;
	 * since getReportHeader creates a header when missing, the null test is always passed.
	 */
	public boolean isJasper() {
		return (this.getReportHeader() != null) && "JASPER".equals(this.getReportHeader().getActionFamilyCode());
	}

	public boolean isBirt() {
		return (this.getReportHeader() != null) && "BIRT".equals(this.getReportHeader().getActionFamilyCode());
	}

	public boolean isSSRS() {
		return (this.getReportHeader() != null) && "SSRS".equals(this.getReportHeader().getActionFamilyCode());
	}

	public boolean isMDX() {
		return (this.getReportHeader() != null) && "MDX".equals(this.getReportHeader().getActionFamilyCode());
	}

	public boolean isExcel() {
		return (this.getReportHeader() != null) && "EXCEL".equals(this.getReportHeader().getActionFamilyCode());
	}

	public boolean isSQL() {
		return (this.getReportHeader() != null) && "SQL".equals(this.getReportHeader().getActionFamilyCode());
	}

	/**
	 * Returns the first text layout whose code matches, skipping rows marked for deletion; null
	 * when the list was never created or the type is null.
	 */
	public ReportTextLayoutBean getText(final String textType) {
		ReportTextLayoutBean result = null;

		if ((this.reportTextList == null) || (textType == null)) {
			return null;
		}

		for (int i = 0; i < this.reportTextList.size(); i++) {
			final ReportTextLayoutBean rtlb = this.reportTextList.get(i);
			// skip entries marked as deleted
			if (rtlb.getEBChangeStat() == EntityBean.EBC_DELETE) {
				continue;
			}
			if (textType.equals(rtlb.getTextLayoutCode())) {
				result = rtlb;
				break;
			}
		}
		return result;

	}

	/**
	 * Moves one filter a bracket level deeper, joining it to the filter above. Example: rows A and
	 * B with no brackets and row 1 gives A one opening bracket and B one closing bracket, so the
	 * logic reads (A and B). If A already closed a bracket, that close is removed instead,
	 * extending A's group over B.
	 */
	public void moveFilterRight(final int row) {

		MIReportProcess.checkFilterBrackets(this.getReportFilterList());
		// The shared bracket check runs before the counts are read and again after they are
		// changed.
		final ArrayList<ReportFilterBean> rows = this.getReportFilterList();

		// do nothing to first or beyond end filters
		if ((row > 0) && (row < rows.size())) {
			// Row 0 and rows past the end leave the brackets as they are.
			ReportFilterBean rfb = null;
			int before;
			int after;

			// first step is to close the bracket that is before
			rfb = rows.get(row - 1);
			// Step one edits the row above: remove one of its closing brackets if it has any,
			// otherwise open a new bracket before it.
			before = rfb.getBracketsBefore();
			after = rfb.getBracketsAfter();
			if (after > 0) {
				// pull closing bracket to before one criteria
				rfb.setBracketsAfter(Integer.valueOf(after - 1));
			} else {
				// no open brackets to close, so open deeper
				rfb.setBracketsBefore(Integer.valueOf(before + 1));
			}

			// second step is to open a bracket that is after the one we move
			// into
			rfb = rows.get(row);
			// Step two edits the moved row: drop one of its opening brackets if it has any,
			// otherwise close a bracket after it.
			before = rfb.getBracketsBefore();
			after = rfb.getBracketsAfter();
			if (before > 0) {
				// push closing bracket to after one criteria
				rfb.setBracketsBefore(Integer.valueOf(before - 1));
			} else {
				// there are no brackets to open, so close a bracket new one
				rfb.setBracketsAfter(Integer.valueOf(after + 1));
			}

			// at end of process, brackets will either be balanced or there will
			// be either a leading { extra bracket
			MIReportProcess.checkFilterBrackets(this.getReportFilterList());
		}

	}

	/**
	 * Moves one filter a bracket level outward. Example: (A and B), moving row 1, removes A's
	 * opening bracket and B's closing bracket, giving A and B.
	 */
	public void moveFilterLeft(final int row) {
		MIReportProcess.checkFilterBrackets(this.getReportFilterList());
		final ArrayList<ReportFilterBean> criteria = this.getReportFilterList();
		ReportFilterBean rfb = null;
		int before;
		int after;
		int beforeAfterDiff;

		// cannot move the first one, nor beyond the last one
		if ((row > 0) && (row < criteria.size())) {
			// first step is to check there is a positive before after status of
			// row we are moving into
			beforeAfterDiff = 0;
			// Adds up opening minus closing brackets through the row above; a total of zero means
			// the moved row is not inside any bracket, so the method returns without changes.
			for (int i = 0; i < criteria.size(); i++) {
				rfb = criteria.get(i);
				beforeAfterDiff += rfb.getBracketsBefore();
				beforeAfterDiff -= rfb.getBracketsAfter();
				if (i != (row - 1)) {
					continue;
				}
				if (beforeAfterDiff == 0) {
					// do nothing when moving criteria into an unbracketed area
					return;
				} else {
					break;
				}
			}

			// now open before one below and close after the one we are moving
			// out of
			rfb = criteria.get(row - 1);
			// Row above: drop an opening bracket if present, otherwise close a bracket after it.
			before = rfb.getBracketsBefore();
			after = rfb.getBracketsAfter();
			if (before > 0) {
				// pull opening bracket to after one criteria
				rfb.setBracketsBefore(Integer.valueOf(before - 1));
			} else {
				// no open brackets to close, so close deeper
				rfb.setBracketsAfter(Integer.valueOf(after + 1));
			}

			// second step is to close after the one we are moving into
			rfb = criteria.get(row);
			// Moved row: drop a closing bracket if present, otherwise open one before it.
			before = rfb.getBracketsBefore();
			after = rfb.getBracketsAfter();
			if (after > 0) {
				// push closinging bracket back to before one criteria
				rfb.setBracketsAfter(Integer.valueOf(after - 1));
			} else {
				// there are no brackets to close, so open a new one
				rfb.setBracketsBefore(Integer.valueOf(before + 1));
			}

			// at end of process, brackets will either be balanced or there will
			// be either a leading { extra bracket
			MIReportProcess.checkFilterBrackets(this.getReportFilterList());
		}
	}

	/**
	 * Returns the deepest nesting of the filter list. Opening brackets of a row count before it is
	 * compared with the maximum and closing brackets after, so (A and (B)) gives 1 after A, 2
	 * after B's opening bracket, and returns 2. Null counts add nothing.
	 */
	public int maxFilterBracketDepth() {
		final ArrayList<ReportFilterBean> rows = this.getReportFilterList();
		int depth = 0;
		ReportFilterBean rfb = null;
		int max = 0;

		for (int i = 0; i < rows.size(); i++) {
			rfb = rows.get(i);
			if (rfb.getBracketsBefore() != null) {
				depth += rfb.getBracketsBefore();
			}
			if (depth > max) {
				max = depth;
			}
			if (rfb.getBracketsAfter() != null) {
				depth -= rfb.getBracketsAfter();
			}
		}
		return max;
	}


	/**
	 * @return all the alerts defined for any field in this report
	 */
	public ArrayList<ReportAlertBean> getAllAlerts() {
		final ArrayList<ReportAlertBean> result = new ArrayList<>();

		if (this.getFields() != null) {
			for (final ReportFieldBean field : this.getFields().values()) {
				final ArrayList<ReportAlertBean> fieldAlerts = field.getAlerts();
				result.addAll(fieldAlerts);
			}
		}

		return result;

	}



	/**
	 * Returns the field's own alert list, so adding to it changes the field; a null or unknown id
	 * gives a new empty list instead.
	 */
	public ArrayList<ReportAlertBean> getAlertsForField(final Integer fieldId) {

		ArrayList<ReportAlertBean> fieldAlerts = null;
		if (fieldId != null) {
			final ReportFieldBean field = this.getFields().get(fieldId);
			if (field != null) {
				fieldAlerts = field.getAlerts();
			}
		}

		if (fieldAlerts == null) {
			fieldAlerts = new ArrayList<>();
		}

		return fieldAlerts;
	}

	/**
	 * Returns the first alert of the field whose criteria match the row, or null. Alerts without
	 * criteria are skipped.
	 */
	public ReportAlertBean getMatchingAlert(final Integer fieldId, final Object fieldValue, final Object[] rowValues, final Object rowArr[][]) {

		final ArrayList<ReportAlertBean> alerts = this.getAlertsForField(fieldId);

		// Step through each alert
		ArrayList<ReportFilterBean> filters;
		ReportFilterBean filter;
		for (final ReportAlertBean alert : alerts) {

			filters = alert.getLogicFilters();

			// An alert without logic filters can never match and falls through to the next one.
			if (filters.size() == 0) {
				// we have an alert with no matching criteria
			} else if ("SIMPLEALERT".equals(alert.getAlertType()) && "VALUE".equals(alert.getValueTypeCode())) {
				// deal with this easier first option here for speed
				final Object value = fieldValue;
				// Fast path: a simple alert on the raw value tests only its first filter against
				// the cell value.
				filter = filters.get(0);
				if (filter.alertMatch(value, this, rowValues)) {
					return alert;
				}
			} else {

				// put criteria together for matching - deal with brackets using a tree structure
				final boolean showBrackets = filters.size() > 0;
				// Builds a tree from the bracket counts. Example: F1 opening one bracket, F2
				// closing one, then F3 gives root children [group(F1, F2), F3]; each opening
				// bracket makes a nested group and each closing bracket returns to the parent.
				final AlertFilterGroup root = new AlertFilterGroup(null);
				AlertFilterGroup current = root;
				int beforeCount = 0;
				for (final ReportFilterBean nextBean : alert.getLogicFilters()) {
					beforeCount = nextBean.getBracketsBefore();
					if (nextBean.getBracketsBefore() > 0) {
						for (int i = 0; i < beforeCount; i++) {
							current = current.addChildGroup();
						}
					}
					current.addFilter(nextBean);
					if (nextBean.getBracketsAfter() > 0) {
						for (int i = 0; i < nextBean.getBracketsAfter(); i++) {
							current = current.getParent2();
						}
					}
				}

				// Every cell value of the row, plus all rows for the percentage types, is
				// available to the tree.
				if (root.matches(rowValues, rowArr, alert)) {
					return alert;
				}
			}
		}

		return null;
	}

	public boolean isChildFilterWarning() {
		return this.reportDefinition.isChildFilterWarning();
	}

	public void setChildFilterWarning(final boolean childFilterWarning) {
		this.reportDefinition.setChildFilterWarning(childFilterWarning);
	}

	public ArrayList<ReportAssociateBean> getParentList() {
		return this.reportDefinition.getParentList();
	}

	public void setParentList(final ArrayList<ReportAssociateBean> parentList) {
		this.reportDefinition.setParentList(parentList);
	}

	/**
	 * Get the gislayers for this reportwrapper bean.
	 * 
	 * @return the mutable list of gislayers on the default chart
	 * @deprecated Chart of interest should be specified - see {@link #getGisLayers(Integer)}
	 */
	@Deprecated
	public List<GISLayer> getGisLayers() {
		return this.getGisLayers(null);
	}

	/**
	 * Get the gis layers for the specified chart in this report.
	 * 
	 * @param chartId
	 * @return the mutable list of gislayers for the specified chart
	 */
	public List<GISLayer> getGisLayers(Integer chartId) {
		if (null == chartId) {
			// no chart specified, so use the default chart Id
			chartId = getDefaultChartId();
		}

		// The stored list is returned, so layers added by the caller persist for that chart.
		List<GISLayer> gisLayers = chartGISLayerMap.get(chartId);
		if (null == gisLayers) {
			gisLayers = new ArrayList<>();
			chartGISLayerMap.put(chartId, gisLayers);
		}
		return gisLayers;
	}

	/**
	 * Set the gislayers for this reportwrapper bean.
	 * 
	 * @param gisLayers
	 * @deprecated Chart to add gis layers to should be specified. See {@link #setGisLayers(Integer, List)}
	 */
	@Deprecated
	public void setGisLayers(final List<GISLayer> gisLayers) {
		this.setGisLayers(null, gisLayers);
	}

	/**
	 * Set the gislayers for this reportwrapper bean.
	 * 
	 * @param chartId
	 * @param gisLayers
	 */
	public void setGisLayers(Integer chartId, final List<GISLayer> gisLayers) {
		if (null == chartId) {
			chartId = getDefaultChartId();
		}
		// A null chart id stores the list under the default chart id.
		this.chartGISLayerMap.put(chartId, gisLayers);
	}

	/**
	 * Creation and return happen under the lock on this wrapper, the same lock the format lookups
	 * and setMappedFormat take; the list returned is the live definition list.
	 */
	public ArrayList<ReportFormatBean> getReportFormatList() {
		// guard the list against concurrent modification
		synchronized (this) {
			if (this.reportDefinition.getReportFormatList() == null) {
				this.reportDefinition.setReportFormatList(new ArrayList<ReportFormatBean>());
			}
			return this.reportDefinition.getReportFormatList();
		}
	}

	public void setReportFormatList(final ArrayList<ReportFormatBean> reportFormatList) {
		synchronized (this) {
			this.reportDefinition.setReportFormatList(reportFormatList);
		}
	}

	/**
	 * Collects every format row matching all non-null criteria in list order. Example:
	 * ("REPORTFIELD", 5, null, null, ...) returns every format of field 5 whatever its type.
	 */
	public ArrayList<ReportFormatBean> getReportFormats(final String entityCode, final Integer entityId, final String formatTypeCode, final String formatCode, final Integer fieldId, final Integer chartId, final Integer seriesId, final String axisCode) {
		final ArrayList<ReportFormatBean> result = new ArrayList<ReportFormatBean>();

		// guard the list against concurrent modification
		synchronized (this) {
			final List<ReportFormatBean> reportFormatList = getReportFormatList();
			if (reportFormatList == null) {
				return result;
			}

			// Each argument is a wildcard when null, so a null entity code matches rows of any
			// entity.
			for (final ReportFormatBean next : reportFormatList) {
				// check each possible search parameter if not null (wildcard)
				if (((entityCode == null) || entityCode.equals(next.getEntityCode())) && ((entityId == null) || entityId.equals(next.getEntityId())) && ((formatTypeCode == null) || formatTypeCode.equals(next.getFormatTypeCode())) && ((formatCode == null) || formatCode.equals(next.getFormatCode())) && ((fieldId == null) || fieldId.equals(next.getFieldId()))&& ((chartId == null) || chartId.equals(next.getChartId()))&& ((seriesId == null) || seriesId.equals(next.getSeriesId()))&& ((axisCode == null) || axisCode.equals(next.getAxisCode()))) {
					result.add(next);
				}
			}

			return result;
		}
	}

	/**
	 * @param entityCode - when null this is a wild card, otherwise must also match entityCode
	 * @param entityId
	 * @param formatTypeCode
	 * @param formatCode
	 */
	public ArrayList<ReportFormatBean> getReportFormats(final String entityCode, final Integer entityId, final String formatTypeCode, final String formatCode) {
		return this.getReportFormats(entityCode, entityId, formatTypeCode, formatCode, null, null,null, null);
	}

	public ArrayList<ReportFormatBean> getReportFormats(final String entityCode, final Integer entityId, final String formatTypeCode, final String formatCode, final Integer chartId) {
		return this.getReportFormats(entityCode, entityId, formatTypeCode, formatCode, null, chartId,null, null);
	}

	public List<ReportFormatBean> getReportFormats(final String entityCode, final Integer fieldId, final Integer chartId) {
		return getReportFormats(entityCode, null, null, null, fieldId, chartId,null,null);
	}
	
	public List<ReportFormatBean> getReportFormatsForChartSeries(final String entityCode, final Integer chartId, final Integer seriesId) {
		return getReportFormats(entityCode, null, null, null, null, chartId,seriesId,null);
	}

	public ArrayList<ReportFormatBean> getReportFormats(final String entityCode) {
		return this.getReportFormats(entityCode, null, null, null, null, null,null, null);
	}

	/**
	 * Keys REPORTFIELD rows as entity|id|type, such as REPORTFIELD|5|TEXTALIGN, and other rows as
	 * entity|type, such as CHART|WIDTH. A later row with the same key replaces an earlier one, so
	 * with a null chart id the WIDTH rows of several charts collapse to the last in the list.
	 */
	public Map<String, ReportFormatBean> getReportFormatListAsMap(final Integer chartId) {
		final Map<String, ReportFormatBean> result = new HashMap<String, ReportFormatBean>();
		ReportFormatBean rfb = null;
		String key = null;
		for (int i = 0; i < this.getReportFormatList().size(); i++) {
			rfb = this.getReportFormatList().get(i);
			// A null chart id keeps every row; otherwise only rows with exactly that chart id.
			if (chartId == null || (rfb.getChartId() != null && chartId.intValue() == rfb.getChartId().intValue())) {
				key = null;
				if ("REPORTFIELD".equals(rfb.getEntityCode())) {
					key = rfb.getEntityCode() + '|' + rfb.getEntityId() + '|' + rfb.getFormatTypeCode();
				} else {
					key = rfb.getEntityCode() + '|' + rfb.getFormatTypeCode();
				}
				result.put(key, rfb);
			}
		}
		return result;
	}

	public Map<String, ReportFormatBean> getReportFormatListAsMap() {
		return this.getReportFormatListAsMap(null);
	}

	/**
	 * First matching row in list order, or null.
	 */
	public ReportFormatBean getReportFormat(final String entityCode, final Integer entityId, final String formatTypeCode) {

		return this.getReportFormat(entityCode, entityId, formatTypeCode, null, null);
	}

	public ReportFormatBean getReportFormat(final String entityCode, final Integer entityId, final String formatTypeCode, final Integer fieldId, final Integer chartId) {

		return this.getReportFormat(entityCode, entityId, formatTypeCode, fieldId, chartId, null, null);
	}
	
	public ReportFormatBean getReportFormatForChartSeries(final String formatTypeCode, final Integer chartId, final Integer seriesId) {
		return (getReportFormat("CHART", null, formatTypeCode, null, chartId,seriesId, null));
	}
	
	/**
	 * Same wildcard rule as getReportFormats, but stops at the first match in list order.
	 */
	public ReportFormatBean getReportFormat(final String entityCode, final Integer entityId, final String formatTypeCode, final Integer fieldId, final Integer chartId,final Integer seriesId, final String axisCode) {
		// guard the list against concurrent modification
		synchronized (this) {
			final List<ReportFormatBean> reportFormatList = getReportFormatList();
			if (reportFormatList == null) {
				return null;
			}

			for (final ReportFormatBean next : reportFormatList) {
				// check each possible search parameter if not null (wild card)
				if (((entityCode == null) || entityCode.equals(next.getEntityCode())) && ((entityId == null) || entityId.equals(next.getEntityId())) && ((formatTypeCode == null) || formatTypeCode.equals(next.getFormatTypeCode())) && ((fieldId == null) || fieldId.equals(next.getFieldId())) && ((chartId == null) || chartId.equals(next.getChartId())) && ((seriesId == null) || seriesId.equals(next.getSeriesId())) && ((axisCode == null) || axisCode.equals(next.getAxisCode()))) {
					return next;
				}
			}

			return null;
		}
	}

	/**
	 * The key is first normalised with ReportFormatBean.reconstructReportKey and then compared
	 * with each row's own report key.
	 */
	public ReportFormatBean getReportFormat(final String reportKey) {
		if (reportKey == null) {
			return null;
		}

		final String tempReportKey = ReportFormatBean.reconstructReportKey(reportKey);
		// guard the list against concurrent modification
		synchronized (this) {
			final List<ReportFormatBean> reportFormatList = getReportFormatList();
			if (reportFormatList == null) {
				return null;
			}

			for (final ReportFormatBean next : reportFormatList) {

				if (tempReportKey.equals(next.getReportKey())) {
					return next;
				}
			}

			return null;
		}
	}

	/**
	 * Raw map keyed by filter id. For JASPER reports the values are JRParameter, for BIRT
	 * BirtReportParameter, and otherwise ReportFilterBean, which is why many callers check or cast
	 * the value type.
	 */
	public Map getFilters() {

		if (this.reportDefinition.getFilters() == null) {
			this.reportDefinition.setFilters(new HashMap());
		}

		return this.reportDefinition.getFilters();
	}

	public void setFilters(final Map filters) {

		this.reportDefinition.setFilters(filters);
	}

	/**
	 * Unlike most getters, this can return null; otherwise it gives a read-only view of the
	 * definition's map.
	 */
	public Map<Integer, ReportViewLevelFilterGroupBean> getViewLevelFilterGroups() {
		//just return the unmodifiable map rather than the one from the
		//ReportDefinitionBean
		if (this.reportDefinition.getViewLevelFilterGroups() == null) {
			return null;
		}

		return Collections.unmodifiableMap(this.reportDefinition.getViewLevelFilterGroups());
	}

	/**
	 * This and the mutators below act on the definition's map directly, so it must exist first.
	 */
	public boolean retainAllViewLevelFilterGroups(final Set<Integer> keys) {

		return this.reportDefinition.getViewLevelFilterGroups().keySet().retainAll(keys);
	}

	public void addViewLevelFilterGroups(final Integer key, final ReportViewLevelFilterGroupBean group) {

		this.reportDefinition.getViewLevelFilterGroups().put(key, group);
	}

	public void removeViewLevelFilterGroups(final Integer key) {

		this.reportDefinition.getViewLevelFilterGroups().remove(key);
	}

	public void removeAllViewLevelFilterGroups() {

		this.reportDefinition.getViewLevelFilterGroups().clear();
	}

	/**
	 * Combines this report's view-level groups with those of every loaded sub-query child; a child
	 * entry replaces a parent entry with the same key.
	 */
	public Collection<ReportViewLevelFilterGroupBean> getAllViewLevelFilterGroups() {
		//the report itself and its children sub reports can have viewlevelfiltergroups,
		//combine all the groups

		final Map<Integer, ReportViewLevelFilterGroupBean> allGroups = new HashMap<Integer, ReportViewLevelFilterGroupBean>(this.getViewLevelFilterGroups());

		ReportWrapperBean childReport = null;
		for (final ReportAssociateBean subQueryBean : this.getSubQueryList()) {
			childReport = this.getRelatedReports().get(subQueryBean.getChildReportId());
			if (childReport == null) {
				continue;
			}

			allGroups.putAll(childReport.getViewLevelFilterGroups());
		}

		return allGroups.values();
	}

	public void setViewLevelFilterGroups(final Map<Integer, ReportViewLevelFilterGroupBean> viewLevelFilterGroups) {

		this.reportDefinition.setViewLevelFilterGroups(viewLevelFilterGroups);
	}

	public Map<Integer, ReportFilterBean> getParamFilters() {

		if (this.reportDefinition.getParamFilters() == null) {
			this.reportDefinition.setParamFilters(new HashMap<Integer, ReportFilterBean>());
		}

		return this.reportDefinition.getParamFilters();
	}

	public void setParamFilters(final Map<Integer, ReportFilterBean> paramFilters) {

		this.reportDefinition.setParamFilters(paramFilters);
	}

	/**
	 * Copy of the parameter filters sorted by SortOrder; changing the list does not change the
	 * definition.
	 */
	public ArrayList<ReportFilterBean> getParamFilterList() {

		final ArrayList<ReportFilterBean> result = new ArrayList<ReportFilterBean>(this.getParamFilters().values());
		Collections.sort(result, new UtilComparator("SortOrder"));
		return result;
	}

	/**
	 * Returned as the definition holds it, without lazy creation.
	 */
	public ArrayList<ReportFilterBean> getReportFilterList() {

		return this.reportDefinition.getReportFilterList();
	}

	public ReportFilteringSet getReportResultDataSetFilters() {
		return reportResultDataSetFilters;
	}

	public void setReportResultDataSetFilters(ReportFilteringSet reportResultDataSetFilters) {
		this.reportResultDataSetFilters = reportResultDataSetFilters;
	}



	/**
	 * Used to show the last SQL query that was run, null otherwise
	 */
	public String getLastSQLQuery() {
		return lastSQLQuery;
	}

	/**
	 * Set the last SQL query that was run
	 * 
	 * @param lastSQLQuery
	 */
	public void setLastSQLQuery(String lastSQLQuery) {
		this.lastSQLQuery = lastSQLQuery;
	}

	/**
	 * Created on first use; being a ConcurrentHashMap, it rejects null keys and values.
	 */
	public Map getOverrideFilters() {
		if (overrideFilters == null) {
			overrideFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
		}
		return overrideFilters;
	}

	public void setOverrideFilters(final ConcurrentHashMap overrideFilters) {
		this.overrideFilters = overrideFilters;
	}

	public Map<String, ReportFilterBean> getMeterAlerts() {
		if (meterAlerts == null) {
			meterAlerts = new HashMap<String, ReportFilterBean>();
		}
		return meterAlerts;
	}

	public void setMeterAlerts(final Map<String, ReportFilterBean> meterAlerts) {
		this.meterAlerts = meterAlerts;
	}

	public ChartPostProcessor getChartPostProcessor() {
		return chartPostProcessor;
	}

	public void setChartPostProcessor(final ChartPostProcessor chartPostProcessor) {
		this.chartPostProcessor = chartPostProcessor;
	}

	// GROUPING FILTERS
	public Map<Integer, ReportFilterBean> getGroupFilters() {

		// Created empty on first use and returned as the definition's own map.
		if (this.reportDefinition.getGroupFilters() == null) {
			this.reportDefinition.setGroupFilters(new HashMap<Integer, ReportFilterBean>());
		}

		return this.reportDefinition.getGroupFilters();
	}

	/**
	 * Gives an empty new map for a null or unknown child id, and the child's live map otherwise.
	 */
	public Map<Integer, ReportFilterBean> getChildGroupFilters(final Integer subReportId) {
		Map<Integer, ReportFilterBean> result = null;
		if (subReportId == null) {
			result = new HashMap<Integer, ReportFilterBean>();
		} else {
			final ReportWrapperBean childReport = this.getRelatedReports().get(subReportId);
			if (childReport == null) {
				result = new HashMap<Integer, ReportFilterBean>();
			} else {
				result = childReport.getGroupFilters();
			}
		}
		return result;
	}

	public void setGroupFilters(final Map<Integer, ReportFilterBean> groupFilters) {

		this.reportDefinition.setGroupFilters(groupFilters);
	}

	/**
	 * True when any group filter targets the field; each group filter must have a field id because
	 * equals is called on it.
	 */
	public boolean getGroupForField(final Integer fieldId) {

		if (this.getGroupFilters() == null) {
			return false;
		}

		for (final ReportFilterBean criteria : this.getGroupFilters().values()) {
			if (criteria.getFieldId().equals(fieldId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Lists every group filter on the field in map order.
	 */
	public ArrayList<ReportFilterBean> getGroupFilters(Integer field) {
		ArrayList<ReportFilterBean> groupFltrs = new ArrayList<>();
		if (null != getGroupFilters()) {
			for (ReportFilterBean rf : getGroupFilters().values()) {
				if (rf.getFieldId().equals(field)) {
					groupFltrs.add(rf);
				}
			}
		}
		return groupFltrs;
	}

	public RunError getRunError() {
		return runError;
	}

	public void setRunError(RunError runError) {
		this.runError = runError;
	}

	public ArrayList<ReportInstanceBean> getMiInstances() {
		if (miInstances == null) {
			miInstances = new ArrayList<ReportInstanceBean>();
		}
		return miInstances;
	}

	public void setMiInstances(ArrayList<ReportInstanceBean> miInstances) {
		this.miInstances = miInstances;
	}

	public ContentManagementBean getCmb() {
		return reportDefinition.getCmb();
	}

	public void setCmb(ContentManagementBean cmb) {
		reportDefinition.setCmb(cmb);
	}

	public ArrayList<ReportBroadcastBean> getBroadcastList() {
		if (broadcastList == null) {
			broadcastList = new ArrayList<ReportBroadcastBean>();
		}
		return broadcastList;
	}

	public void setBroadcastList(ArrayList<ReportBroadcastBean> broadcastList) {
		this.broadcastList = broadcastList;
	}

	public Map<Integer, ReportBroadcastBean> getSubscriptionMap() {
		if (subscriptionMap == null) {
			subscriptionMap = new HashMap<Integer, ReportBroadcastBean>();
		}
		return subscriptionMap;
	}

	public void setSubscriptionMap(Map<Integer, ReportBroadcastBean> subscriptionMap) {
		this.subscriptionMap = subscriptionMap;
	}

	public ReportViewSourceBean getSource() {
		return reportDefinition.getSource();
	}

	public void setSource(ReportViewSourceBean source) {
		reportDefinition.setSource(source);
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public void setDataSet(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	/**
	 * Unwraps XML and cache wrappers through getOriginal until a ResultSetDataSet is found.
	 * Example: a cache around an XML wrapper around a result set returns the result set; a cache
	 * around an OLAP set returns null.
	 */
	public ResultSetDataSet getResultSetDataSet() {
		if (dataSet == null) {
			return null;
		}
		DataSet ds = dataSet;
		while (ds != null && !(ds instanceof ResultSetDataSet)) {
			if (ds instanceof XmlDocDataSet) {
				ds = ((XmlDocDataSet) ds).getOriginal();
			} else if (ds instanceof CacheDataSet) {
				ds = ((CacheDataSet) ds).getOriginal();
			} else {
				ds = null;
			}
		}
		return (ResultSetDataSet) ds;
	}

	/**
	 * Same unwrapping as getResultSetDataSet, looking for an OLAP data set.
	 */
	public OlapDataSet getOlapDataSet() {
		if (dataSet == null) {
			return null;
		}
		DataSet ds = dataSet;
		while (ds != null && !(ds instanceof OlapDataSet)) {
			if (ds instanceof XmlDocDataSet) {
				ds = ((XmlDocDataSet) ds).getOriginal();
			} else if (ds instanceof CacheDataSet) {
				ds = ((CacheDataSet) ds).getOriginal();
			} else {
				ds = null;
			}
		}
		return (OlapDataSet) ds;
	}

	/**
	 * Same unwrapping, looking for an SSRS data set.
	 */
	public SSRSDataSet getSSRSDataSet() {
		if (dataSet == null) {
			return null;
		}
		DataSet ds = dataSet;
		while (ds != null && !(ds instanceof SSRSDataSet)) {
			if (ds instanceof XmlDocDataSet) {
				ds = ((XmlDocDataSet) ds).getOriginal();
			} else if (ds instanceof CacheDataSet) {
				ds = ((CacheDataSet) ds).getOriginal();
			} else {
				ds = null;
			}
		}
		return (SSRSDataSet) ds;
	}

	/**
	 * Checks only the outermost data set; no wrappers are unwrapped here.
	 */
	public ThirdPartyDataSet getThirdPartyDataSet() {
		if (dataSet == null) {
			return null;
		}
		DataSet ds = dataSet;
		if (ds instanceof ThirdPartyDataSet) {
			return (ThirdPartyDataSet) ds;
		}
		return null;
	}

	/**
	 * Returns the innermost data set that is neither an XML nor a cache wrapper.
	 */
	public DataSet getOriginalDataSet() {
		if (dataSet == null) {
			return null;
		}
		DataSet ds = dataSet;
		while (ds != null) {
			if (ds instanceof XmlDocDataSet) {
				ds = ((XmlDocDataSet) ds).getOriginal();
			} else if (ds instanceof CacheDataSet) {
				ds = ((CacheDataSet) ds).getOriginal();
			} else {
				break;
			}
		}
		return ds;
	}

	/**
	 * For SSRS reports each call copies the SSRS data set's images into the same map, so entries
	 * accumulate across calls until setImages replaces it.
	 */
	public Map getImages() {
		if (images == null) {
			images = new HashMap();
		}
		if ("SSRS".equals(getReportHeader().getActionFamilyCode()) && getSSRSDataSet() != null) {
			images.putAll(getSSRSDataSet().getImages());
		}
		return images;
	}

	public void setImages(Map images) {
		this.images = images;
	}

	public Map getSvgImages() {
		if (svgImages == null) {
			svgImages = new HashMap<String, String>();
		}
		return svgImages;
	}

	public void setSvgImages(Map svgImages) {
		this.svgImages = svgImages;
	}

	public ArrayList<String> getChartKeys() {
		if (chartKeys == null) {
			chartKeys = new ArrayList<String>();
		}
		return chartKeys;
	}

	public void setChartKeys(ArrayList<String> chartKeys) {
		this.chartKeys = chartKeys;
	}

	/**
	 * Builds the list of access filter choices; returns null when the org cache cannot be
	 * obtained.
	 */
	public ArrayList<RefCodeUtilBean> getAccessFilters(Integer ipOrg) {
		OrgCache oc = null;
		try {
			oc = OrgCache.getInstance();
		} catch (Exception e) {
			return null;
		}
		// With the CLIENTORGS org parameter at YES an extra client reference entry is offered.
		boolean clientFilter = "YES".equals(oc.getOrgParm(ipOrg, "CLIENTORGS"));
		ArrayList<RefCodeUtilBean> filters = null;
		// Drag-and-drop SQL reports offer every FILTERREFTYPE code of the source org.
		if (isDragDropSql()) {
			filters = new ArrayList<RefCodeUtilBean>(oc.getOrgRefCodes(getSource().getIpOrg(), "FILTERREFTYPE"));
			if (clientFilter) {
				filters.add(new RefCodeUtilBean(null, "CLIENTREFID", UtilString.getResourceString("mi.text.client.refid")));
			}
		} else {
			// Other reports offer only templates that carry an access filter code, in
			// ReportFieldTemplateComparator order.
			ReportFieldTemplateBean[] rfts = getReportFieldTemplates().values().toArray(new ReportFieldTemplateBean[0]);
			UtilArray.sortArray(rfts, new ReportFieldTemplateComparator());

			filters = new ArrayList<RefCodeUtilBean>();
			RefCodeUtilBean refCode = null;
			String desc = null;
			for (int i = 0; i < rfts.length; i++) {
				ReportFieldTemplateBean rft = rfts[i];
				if (rft.getAccessFilterCode() != null && rft.getAccessFilterCode().trim().length() != 0) {
					// The client code takes its text from the resource bundle instead of the org
					// reference codes.
					if (clientFilter && "CLIENTREFID".equals(rft.getAccessFilterCode())) {
						desc = UtilString.getResourceString("mi.text.client.refid");
					} else {
						desc = oc.getOrgRefCodeDesc(getSource().getIpOrg(), "FILTERREFTYPE", rft.getAccessFilterCode());
					}
					// Codes without a non-blank description are left out; kept ones record the
					// template id so the filter can be tied back to its field.
					if (desc != null && desc.trim().length() != 0) {
						refCode = new RefCodeUtilBean(null, rft.getAccessFilterCode(), desc, rft.getFieldTemplateId().intValue());
						filters.add(refCode);
					}
				}
			}
		}
		return filters;
	}

	public Map<Object, Object> getDrillDownMap() {
		if (drillDownMap == null) {
			drillDownMap = new HashMap<Object, Object>();
		}
		return drillDownMap;
	}

	public void setDrillDownMap(Map<Object, Object> drillDownMap) {
		this.drillDownMap = drillDownMap;
	}

	public boolean isAnalyticalSort() {
		return analyticalSort;
	}

	public void setAnalyticalSort(boolean analyticalSort) {
		this.analyticalSort = analyticalSort;
	}

	public boolean isContainsBreaks() {
		return containsBreaks;
	}

	public void setContainsBreaks(boolean containsBreaks) {
		this.containsBreaks = containsBreaks;
	}

	public boolean isSortAction() {
		return sortAction;
	}

	public void setSortAction(boolean sortAction) {
		this.sortAction = sortAction;
	}

	public boolean isAnalyticsDone() {
		return analyticsDone;
	}

	public void setAnalyticsDone(boolean analyticsDone) {
		this.analyticsDone = analyticsDone;
	}

	public int getReportDisplayOffset() {
		return reportDisplayOffset;
	}

	public void setReportDisplayOffset(int reportDisplayOffset) {
		this.reportDisplayOffset = reportDisplayOffset;
	}

	public int getReportPageSize() {
		return reportPageSize;
	}

	public void setReportPageSize(int reportPageSize) {
		this.reportPageSize = reportPageSize;
	}

	public boolean isContainsDeletes() {
		return (containsDeletes == null || containsDeletes.equals(Boolean.TRUE));
	}

	public void setContainsDeletes(boolean containsDeletes) {
		if (containsDeletes) {
			this.containsDeletes = Boolean.TRUE;
		} else {
			this.containsDeletes = Boolean.FALSE;
		}
	}

	public int getAbsoluteRows() {
		return absoluteRows;
	}

	public void setAbsoluteRows(int absoluteRows) {
		this.absoluteRows = absoluteRows;
	}

	public boolean isAnalyticalFields() {
		return analyticalFields;
	}

	public void setAnalyticalFields(boolean analyticalFields) {
		this.analyticalFields = analyticalFields;
	}

	public int getDataSetSize() {
		return dataSetSize;
	}

	public void setDataSetSize(int dataSetSize) {
		this.dataSetSize = dataSetSize;
	}

	public boolean isSectionPagenated() {
		ReportFormatBean pg = null;
		for (ReportFieldBean rf : getFields().values()) {
			pg = getReportFormat("REPORTFIELD", rf.getFieldId(), "SECTIONPAGE");
			if (pg != null && "TRUE".equals(pg.getFormatCode())) {
				return true;
			}
		}
		return false;
	}

	public ReportFieldBean getMultipageSectionField() {
		ReportFormatBean pg = null;
		for (ReportFieldBean rf : getFields().values()) {
			pg = getReportFormat("REPORTFIELD", rf.getFieldId(), "SECTIONPAGE");
			if (pg != null && "TRUE".equals(pg.getFormatCode())) {
				return rf;
			}
		}
		return null;
	}

	public Integer getTablePageSize() {
		ReportFormatBean result = getReportFormat("TABLE", Const.ZERO, "PERPAGE");
		return null != result ? result.getFormatValue() : null;
	}

	public String getLinkPrefix() {
		return linkPrefix;
	}

	public void setLinkPrefix(String linkPrefix) {
		this.linkPrefix = linkPrefix;
	}

	public boolean isSafeLinks() {
		return safeLinks;
	}

	public void setSafeLinks(boolean safeLinks) {
		this.safeLinks = safeLinks;
	}

	/**
	 * Wraps raw bytes with the generic octet-stream type and returns the object so the caller can
	 * read its assigned key.
	 */
	public BinaryObject addToBinaryStorage(byte[] storage) {
		BinaryObject bo = new BinaryObject(null, storage, "application/octet-stream");
		addToBinaryStorage(bo);
		return bo;
	}

	public void addToBinaryStorage(BinaryObject bo) {
		if (binaryStorage == null) {
			binaryStorage = new HashMap<String, BinaryObject>();
		}
		// The key is the report id, the text obin and the count already stored; with report 42 and
		// three objects stored, the next is 42obin3. Keys stay unique as long as nothing is taken
		// out of the map.
		bo.setUniqueKey(getReportHeader().getReportId() + "obin" + binaryStorage.size());
		binaryStorage.put(bo.getUniqueKey(), bo);
	}

	public BinaryObject getBinaryObject(String uniqueKey) {
		if (binaryStorage == null) {
			return null;
		}
		return binaryStorage.get(uniqueKey);
	}

	/**
	 * Only the prefix is reset here; stored objects remain in binaryStorage.
	 */
	public void clearBinaryStorage() {
		binaryPrefix = null;
	}

	public Collection<BinaryObject> getAllBinaryObjects() {
		if (binaryStorage == null) {
			binaryStorage = new HashMap<String, BinaryObject>();
		}
		return binaryStorage.values();
	}

	public String getBinaryPrefix() {
		return binaryPrefix;
	}

	public void setBinaryPrefix(String binaryPrefix) {
		this.binaryPrefix = binaryPrefix;
	}

	public boolean getOtherSectionExploded() {
		return otherSectionExploded;
	}

	public void setOtherSectionExploded(boolean otherSectionExploded) {
		this.otherSectionExploded = otherSectionExploded;
	}

	/**
	 * Returns an empty string rather than null when nothing was recorded.
	 */
	public String getLastQueryFilterString() {
		if (lastQueryFilterString == null) {
			lastQueryFilterString = new String("");
		}
		return lastQueryFilterString;
	}

	public void setLastQueryFilterString(String lastQueryFilterString) {
		this.lastQueryFilterString = lastQueryFilterString;
	}

	/**
	 * Edit access needs every check below to pass; guests are refused outright and the first
	 * failing check returns false.
	 */
	public boolean userHasEditAccess(SessionBean session, MIForm form) {
		// The org to compare against comes from the form when one is given, otherwise from the
		// session's person search org.
		ReportHeaderBean hb = getReportHeader();
		Integer ipOrg = null;
		if (form != null) {
			ipOrg = form.getIpOrg();
		} else {
			ipOrg = session.getPersonSearchIpOrg();
		}
		// The role must have update rights on MIREPORT.
		if (session.getCurrRole() == null || !session.getCurrRole().isCRUD("MIREPORT", "U")) {
			return false;
		}

		if (!session.getCurrRole().isGuest()) {
			// private reports need explicit edit access
			if ("PERSONAL".equals(hb.getExternalAccessCode()) && hb.getIpLastModifier() != null
					&& !Const.ZERO.equals(hb.getIpLastModifier())) {
				// PERSONAL reports with a non-zero last modifier need explicit private edit
				// access; a failed lookup denies access.
				try {
					if (!MIReportProcess.doesUserHavePrivateReportEditAccess(null, hb.getReportId(), session.getPrsnBean().getIpPerson())) {
						return false;
					}
				} catch (ActionErrorsException afe) {
					return false;
				}
			}

			// Any restricted column the user may not see blocks editing.
			if (!doesUserHaveAccessToAllFields(session)) {
				return false;
			}

			// Knowledge base update access on the report's category and sub-category is required.
			if (!session.hasKBAccess(hb.getIpOrg(), "REPORT", hb.getCategoryCode(), hb.getSubCategoryCode(), "UPDATE")) {
				return false;
			}

			// detailed reports need update access on the view
			if (("JAVA".equals(hb.getActionFamilyCode()) || "EXCEL".equals(hb.getActionFamilyCode()))
					&& !session.hasRVAccess(hb.getViewId(), "UPDATE")) {
				return false;
			}

			// CORPORATE reports also need update rights on REPORTCORPORATE.
			if ("CORPORATE".equals(hb.getExternalAccessCode()) && !session.getCurrRole().isCRUD("REPORTCORPORATE", "U")) {
				return false;
			}

			// Every family other than JAVA and EXCEL needs the RUNTYPE function.
			if (!"JAVA".equals(hb.getActionFamilyCode()) && !"EXCEL".equals(hb.getActionFamilyCode())) {
				if (!session.getCurrRole().hasFunction("RUNTYPE")) {
					return false;
				}
			}
			// SQL reports also need update access to their source.
			if ("SQL".equals(hb.getActionFamilyCode())) {
				if (!session.checkSourceAccess(hb.getSourceId(), "UPDATE")) {
					return false;
				}
			}

			// Finally the report must belong to the org chosen above.
			if (!hb.getIpOrg().equals(ipOrg)) {
				return false;
			}

			return true;
		}

		return false;
	}

	public String getGraphTitle() {
		return graphTitle;
	}

	public void setGraphTitle(String graphTitle) {
		this.graphTitle = graphTitle;
	}

	public int getVirtualPages() {
		return virtualPages;
	}

	public void setVirtualPages(int virtualPages) {
		this.virtualPages = virtualPages;
	}

	/**
	 * A report built on another report is not treated as OLAP even when its source is.
	 */
	public boolean isOlapSource() {
		ReportViewSourceBean source = getSource();
		return (source != null && source.isOlapSource() && !isReportFromReport());
	}

	/**
	 * Cube reports are OLAP sources whose view type is CUBE.
	 */
	public boolean isOlapCubeReport() {
		if (!isOlapSource()) {
			return false;
		}
		ReportViewBean rvb = getReportView();
		return (rvb != null && "CUBE".equals(rvb.getViewTypeCode()) && !isReportFromReport());
	}

	/**
	 * JAVA family reports on a PROCEDURE view, excluding report-on-report views.
	 */
	public boolean isStoredProcedure() {
		return (getReportHeader() != null && "JAVA".equals(getReportHeader().getActionFamilyCode()) && getReportView() != null
				&& "PROCEDURE".equals(getReportView().getViewTypeCode()) && !isReportFromReport());
	}

	public boolean isThirdParty() {
		ReportViewSourceBean source = getSource();
		return (source != null && source.isThirdPartySource() && !isReportFromReport());
	}

	public boolean isReportFromReport() {
		ReportViewBean rvb = getReportView();
		return (rvb != null && "REPORT".equals(rvb.getViewTypeCode()));
	}

	/**
	 * SQL family reports on a SQLREPORT view; access filters, prompts and omission rules treat
	 * these differently.
	 */
	public boolean isDragDropSql() {
		return (getReportHeader() != null && "SQL".equals(getReportHeader().getActionFamilyCode()) && getReportView() != null
				&& "SQLREPORT".equals(getReportView().getViewTypeCode()));
	}

	/**
	 * OLAP sources with the MDX family on an MDXREPORT view.
	 */
	public boolean isFreehandMDX() {
		if (!this.isOlapSource()) {
			return false;
		}
		ReportHeaderBean rhb = getReportHeader();
		ReportViewBean rvb = getReportView();
		return (rhb != null && "MDX".equals(rhb.getActionFamilyCode()) && rvb != null && "MDXREPORT".equals(rvb.getViewTypeCode()) && !isReportFromReport());
	}

	public boolean isCompositeSource() {
		return (getReportView() != null && "COMPOSITE".equals(getReportView().getViewTypeCode()) && !isReportFromReport());
	}

	public ReportWrapperBean getParent() {
		return parent;
	}

	public void setParent(ReportWrapperBean parent) {
		this.parent = parent;
	}

	public ReportInstanceBean getLastRunInstance() {
		return lastRunInstance;
	}

	public void setLastRunInstance(ReportInstanceBean lastRunInstance) {
		this.lastRunInstance = lastRunInstance;
	}

	/**
	 * Drops the list; getWarnings will start a new empty one.
	 */
	public void clearWarnings() {
		runWarnings = null;
	}

	public void addWarning(RunWarning warning) {
		if (runWarnings == null) {
			runWarnings = new ArrayList<RunWarning>();
		}
		runWarnings.add(warning);
	}

	public ArrayList<RunWarning> getWarnings() {
		if (runWarnings == null) {
			runWarnings = new ArrayList<RunWarning>();
		}
		return runWarnings;
	}

	/**
	 * False when no warning was ever added.
	 */
	public boolean hasWarning(RunWarning warning) {
		if (runWarnings == null) {
			return false;
		}
		return runWarnings.contains(warning);
	}

	public Map<String, TextEntityBean> getAnnotations() {
		if (annotations == null) {
			annotations = new HashMap<String, TextEntityBean>();
		}
		return annotations;
	}

	public void setAnnotations(Map<String, TextEntityBean> annotations) {
		this.annotations = annotations;
	}

	/**
	 * Annotation keys are built from the field id, such as type=field,field=7.
	 */
	public TextEntityBean getFieldAnnotation(Integer fieldId) {
		if (annotations == null) {
			return null;
		}
		String key = "type=field,field=" + fieldId;
		return annotations.get(key);
	}

	public TextEntityBean getCellAnnotation(Integer fieldId, Integer dateField, Object dateValue) {
		if (annotations == null) {
			return null;
		}
		// Cell keys combine field, date field and the date value's string form, so the caller must
		// pass the same value type that was used when storing.
		String key = "type=datebasedcell,field=" + fieldId + ",datefield=" + dateField + ",datevalue=" + dateValue;
		return annotations.get(key);
	}

	public TextEntityBean getReportAnnotation() {
		if (annotations == null) {
			return null;
		}
		return annotations.get("type=report");
	}

	public boolean isRelatedreportsloaded() {
		return relatedreportsloaded;
	}
	
	/**
	 * Produces the value part of a filter's summary text, such as a formatted value, a period name
	 * or a compared field's name; the field name itself is not included. Any exception is logged
	 * and gives an empty string.
	 */
	public String getFilterDisplayString(ReportFilterBean filter, String summaryType, LanguageInfo li, boolean pdfOutput) {
		try {
			
			ReportFieldTemplateBean tmplBn = null;
			String fieldLabel=null;

			// Field filters take the template of their field; others take the template found for
			// the filter id.
			if (filter.getFieldId() != null) {
				tmplBn = getTemplateForField(filter.getFieldId());
			} else {
				tmplBn = getTemplateForFilter(filter.getFilterId());
			}
			// Filter-only templates that are neither parameters nor optional filters show no value
			// text.
			if ("FILTER".equals(tmplBn.getFieldTypeCode()) && 
				!"PARAMETER".equals(tmplBn.getRefRltshpTypeCode()) &&
				!"OPTIONALFILTER".equals(tmplBn.getRefRltshpTypeCode())) {
				return "";
			}

			// Access filters of drag-and-drop SQL reports show the access filter's name in a
			// resource message instead of a value.
			if (isDragDropSql() && filter.isAccessFilter()) {
				for (RefCodeUtilBean afBean: getAccessFilters(Const.UNO)) {
					if (filter.getValueDataTwo().equals(afBean.getValue2())) {
						return UtilString.getResourceString("mi.text.access.filter.name", 
										new Object[] {afBean.getValue3()});
					}
				}
			}

			// Operators that test for null, empty strings or minimum and maximum dates need no
			// value, so the text is empty.
			if ("ISNULL".equals(filter.getColumnOperator()) ||
				"ISNOTNULL".equals(filter.getColumnOperator()) ||
				"ISEMPTYSTRING".equals(filter.getColumnOperator()) ||
				"ISNOTEMPTYSTRING".equals(filter.getColumnOperator()) || 
				"MINIMUMDATE".equals(filter.getColumnOperator()) ||
				"MAXIMUMDATE".equals(filter.getColumnOperator())) {
				
				return "";
				
			} else if ("COMPARECOLUMN".equals(summaryType) ||
					"EQUALCOLUMN".equals(filter.getColumnOperator()) ||
					"NOTEQUALCOLUMN".equals(filter.getColumnOperator()) ||
					"LESSCOLUMN".equals(filter.getColumnOperator()) ||
					"GREATERCOLUMN".equals(filter.getColumnOperator()) ||
					"LESSEQUALCOLUMN".equals(filter.getColumnOperator()) ||
					"GREATEREQUALCOLUMN".equals(filter.getColumnOperator()) ||
					"CONTAINSGEOMETRY".equals(filter.getColumnOperator()) ||
					"TOUCHESGEOMETRY".equals(filter.getColumnOperator()) ||
					"WITHINGEOMETRY".equals(filter.getColumnOperator()) ||
					"OVERLAPSGEOMETRY".equals(filter.getColumnOperator()) ||
					"CROSSESGEOMETRY".equals(filter.getColumnOperator()) ||
					"INTERSECTSGEOMETRY".equals(filter.getColumnOperator())) {

				// Column and geometry comparisons show the display name of the field compared
				// against.
				fieldLabel = getFieldDisplayName(filter.getCompareFieldId(), li);
				return fieldLabel;
				
			} else if ("ALERT".equals(filter.getFilterAlertCode()) ||
					"SIMPLEALERT".equals(filter.getFilterAlertCode())) {
				// alert filters always show their values, never the prompt marker
			} else if (filter.isUserPrompt(tmplBn, this)) {
				// Prompted filters show the prompt marker from the resource bundle instead of a
				// value; alert filters skip this branch and always show their values.
				return "[" + UtilString.getResourceString("mi.text.userprompt") + "]";
			}
			
			// Between operators get a second value joined with the translated and.
			boolean betweenCond = ("BETWEEN".equals(filter.getColumnOperator()) ||
									"NOTBETWEEN".equals(filter.getColumnOperator())); 
			boolean inlistCond = ("INLIST".equals(filter.getColumnOperator()) ||
					"NOTINLIST".equals(filter.getColumnOperator()));
				
			StringBuffer filterText= new StringBuffer();

			boolean hasPredef=false;
			ReportFieldBean rptFldBn = null;
			// Report field is only looked up for a non-zero field id; it drives custom formatting
			// below.
			if (filter.getFieldId() != null && !Const.ZERO.equals(filter.getFieldId())) {
				rptFldBn = getFields().get(filter.getFieldId());
			}
			
			// Percentage summaries print their number rounded to two places with a percent sign.
			// Example: 12.3456 has scale 4, becomes 12.35 and prints as 12.35%, followed by the
			// translated of-total, of-max or of-field text.
			if ("PERCENTOFTOTAL".equals(summaryType) || 
				"PERCENTOFMAX".equals(summaryType) || 
				"PERCENTOFCOLUMN".equals(summaryType)) {

				try {
					// A value that does not parse as a number ends this branch with whatever text
					// was built so far.
					BigDecimal bd1 = new BigDecimal(filter.getValueDataOne());
					if (bd1.scale() > 2) {
						bd1 = bd1.setScale(2, RoundingMode.HALF_UP);
					}
					filterText.append(bd1.toString()).append("%");
					
					if (betweenCond) {
						filterText.append(" ");
						filterText.append(UtilString.getResourceString("mi.text.and"));
						filterText.append(" ");					
						BigDecimal bd2 = new BigDecimal(filter.getValueDataTwo());
						if (bd2.scale() > 2) {
							bd2 = bd2.setScale(2, RoundingMode.HALF_UP);
						}
						filterText.append(bd2.toString()).append("%");
					}
					
					if ("PERCENTOFTOTAL".equals(summaryType)) {
						filterText.append(" ");
						filterText.append(UtilString.getResourceString("mi.text.of.total"));
					} else if ("PERCENTOFMAX".equals(summaryType)) {
						filterText.append(" ");
						filterText.append(UtilString.getResourceString("mi.text.of.max"));
					} else if ("PERCENTOFCOLUMN".equals(summaryType)) {
						fieldLabel = getFieldDisplayName(filter.getCompareFieldId(), li);
						filterText.append(" ");
						filterText.append(UtilString.getResourceString("mi.text.of.fieldname", 
								new Object[] {fieldLabel}));
					}
				} catch (Exception ex) {
					
				}
				return filterText.toString();
			}
			
			// Decides whether the value is a predefined date period code rather than a literal
			// date.
			hasPredef = filter.isPredefDate(tmplBn, this);
			// Org reference code fields show the stored value as it is.
			if (rptFldBn != null && OrgRefCodeFormatter.class.getName().equals(rptFldBn.getCustomDataType())) {
				if (!UtilString.isNullOrEmpty(filter.getValueDataOne())) {
					filterText.append(filter.getValueDataOne());
				}
			} else if (hasPredef && (filter.getGroupDescription() == null ||  
					filter.getGroupDescription().trim().length() == 0)) {
				// Between periods are looked up first among date periods, then among time periods,
				// by the code in value one; an unknown code adds nothing.
				if(filter.canUseBetweenDatePredef()){
					DatePeriod dp = PredefDateUtil.getInstance().getAllBetweenPeriods().get(filter.getValueDataOne());
					if(dp != null){
						filterText.append(dp.getName());
					} else{
						DatePeriod dptm = PredefDateUtil.getInstance().getAllBetweenTimePeriods().get(filter.getValueDataOne());
						if(dptm != null){
							filterText.append(dptm.getName());
						} 
					}
				} else if(filter.canUseSingleDatePredef()){
					DatePeriod dp = PredefDateUtil.getInstance().getAllSinglePeriods().get(filter.getValueDataOne());
					if(dp != null){
						filterText.append(dp.getName());
					}
				}
			}
			else {
				String valData1;
				// Other values are formatted by DataFormatter in mode 2.
				valData1 = DataFormatter.formatStringValue(filter.getValueDataOne(), this,
							2, tmplBn, rptFldBn, filter, null, inlistCond, pdfOutput);
				// Falls back to the raw value when the formatter gives nothing.
				if (UtilString.isNullOrEmpty(valData1)) {
					valData1 = filter.getValueDataOne();
				}
				filterText.append(valData1);
			}
			
			// A predefined period covers both ends of a range, so the second value is only added
			// for literal between values.
			if (betweenCond && !hasPredef) {
				String valData2;
				filterText.append(" ");
				filterText.append(UtilString.getResourceString("mi.text.and"));
				filterText.append(" ");
				valData2 = DataFormatter.formatStringValue(filter.getValueDataTwo(), this,
						2, tmplBn, rptFldBn, filter, null, inlistCond, pdfOutput);
				filterText.append(valData2);
			}
				
			return filterText.toString();
		} catch (Exception ex) {
			// The failure is logged and printed, and the caller sees an empty string.
			log.error(ex);
			ex.printStackTrace();
			return "";
		}
	}
	
	public String getFilterDisplayHtml(LanguageInfo li) throws Exception {
		return getFilterDisplayHtml(li, getReportFilterList());
	}

	/**
	 * Renders the filter logic as nested div and span markup with brackets, operators, field names
	 * and values; returns null for a null list or when every filter is marked deleted.
	 */
	public String getFilterDisplayHtml(LanguageInfo li,
			List<ReportFilterBean> reportFilterList) throws Exception {

		if (reportFilterList == null) {
			return null;
		}
		
		// Works on a copy so deleted rows can be dropped without touching the definition's list.
		List<ReportFilterBean> filterList = new ArrayList<ReportFilterBean>(reportFilterList);
		// drop filters marked as deleted
		for (int i = filterList.size() - 1; i >=0; i--) {
			if (filterList.get(i).getEBChangeStat() == EntityBean.EBC_DELETE) {
				filterList.remove(i);
			}
		}
		
		if (filterList.size() == 0) {
			return null;
		}
		
		// Reference code descriptions translate group function and operator codes into display
		// text.
		RefCodeList rcl = RefCodeList.getInstance(li);
		StringBuilder sb = new StringBuilder();
		
		TranslationCache lang = TranslationCache.getInstance(li);
		Locale loc = li.getPreferredLanguageLocale();
		if (li.isMultiLanguage()) {
			loc = li.getPreferredLanguageLocale();
		}
		
		ReportWrapperBean reportWrapper;
		Map<Integer, ReportFieldTemplateBean> htmlFieldTemplates=null;
		ReportFieldTemplateBean htmlFieldTemplateBn;
		String tempStr=null;
		Stack<Integer> bkSkStack = new Stack<Integer>();
		Stack<Integer> indentSkStack = new Stack<Integer>();
		int indentStat;
		int globalIdx = 0;
		
		for (int i = 0; i < filterList.size(); i++) {
			ReportFilterBean fltBn = filterList.get(i);
			// Appended fields belong to a sub-query, so their templates are read from that child
			// report.
			Integer c_relReptId = getAppendChildReportId(fltBn.getFieldId());
			if (c_relReptId == null) {
				reportWrapper = this;
			} else {
				reportWrapper = getSubQueryReports().get(c_relReptId);
			}
			htmlFieldTemplates = reportWrapper.getReportFieldTemplates();
			
			int startBracket = 0;
			int endBracket = 0;
			if (fltBn.getBracketsBefore() != null) {
				startBracket = fltBn.getBracketsBefore().intValue();
			}
			if (fltBn.getBracketsAfter() != null) {
				endBracket = fltBn.getBracketsAfter().intValue();
			}
			
			// Each filter opens a text div; every filter after the first begins with its where
			// clause operator such as AND or OR.
			sb.append("<div class=\"rptFilterLogicText\">\n");
			if (i != 0) {
				sb.append(fltBn.getWhereClauseOperator()).append("\n");
			}

			// Each opening bracket ends the current text div with a bracket span, pushes its index
			// so the matching close can reuse it, and opens indent divs. The first bracket of a
			// row opens two indents and later ones one, and the count is pushed so the close knows
			// how many to end.
			for (int j = 0; j < startBracket; j++) {
				sb.append("<span class=\"rptFilterLogicBracket\" type=\"open\" bracketIdx=\"");
				sb.append(globalIdx).append("\">(</span>");
				sb.append("</div>");
				sb.append("\n");
				bkSkStack.push(globalIdx);
				globalIdx++;
				if (j == 0) {
					sb.append("<div class=\"rptFilterLogicIndent\">\n");
					sb.append("<div class=\"rptFilterLogicIndent\">\n");
					indentStat = 2;
					indentSkStack.push(indentStat);
				} else {
					sb.append("<div class=\"rptFilterLogicIndent\">\n");
					indentStat = 1;
					indentSkStack.push(indentStat);
				}
				sb.append("<div class=\"rptFilterLogicText\">\n");
			}

			// Template lookup uses the map of the report that owns the field, chosen above.
			htmlFieldTemplateBn = htmlFieldTemplates.get(fltBn.getFieldTemplateId());
			// Filter-only templates show just their translated name, without operator or value.
			if ("FILTER".equals(htmlFieldTemplateBn.getFieldTypeCode()) && 
					!"PARAMETER".equals(htmlFieldTemplateBn.getRefRltshpTypeCode()) &&
					!"OPTIONALFILTER".equals(htmlFieldTemplateBn.getRefRltshpTypeCode())) {
				sb.append("<span class=\"rptFilterLogicIdentifier\">")
				.append(UtilString.escapeText(lang.getViewFieldName(getReportView().getPublishUUID(), 
						htmlFieldTemplateBn.getFieldTemplateId(), htmlFieldTemplateBn.getShortDescription()), "xml"))
						.append("</span>");
				sb.append("\n");
				
			} else {
				sb.append("<span class=\"rptFilterLogicIdentifier\">");
				boolean hasAggregFunc = false;
				// An aggregation is shown as the group function's description wrapping the field
				// name.
				if (fltBn.getGroupDescription() != null &&
						fltBn.getGroupDescription().trim().length() > 0) {
					sb.append(UtilString.escapeText(rcl.getRefCodeDesc("GROUPFUNCTION", fltBn.getGroupDescription()), "xml"));
					sb.append("(");
					hasAggregFunc = true;
				}
				sb.append(UtilString.escapeText(lang.getViewFieldName(getReportView().getPublishUUID(), 
						htmlFieldTemplateBn.getFieldTemplateId(), htmlFieldTemplateBn.getShortDescription()), "xml"));
				if (hasAggregFunc) {
					sb.append(")");
				}
				sb.append("</span>");
				sb.append("\n");
				sb.append(UtilString.escapeText(rcl.getRefCodeDesc("OPERATOR", fltBn.getColumnOperator()), "xml")).append("\n");
			
				// Link filters show the display name of the linked filter instead of a value.
				if ("LINKFILTER".equals(fltBn.getColumnOperator())) {
					tempStr = getFilterDisplayName(fltBn.getCompareFieldId(), li);
					if (tempStr != null) {
						sb.append("<span class=\"rptFilterLogicIdentifier\">")
						.append(UtilString.escapeText(tempStr, "xml"))
						.append("</span>");
						sb.append("\n");
					}
				} else {
					sb.append("<span class=\"rptFilterLogicIdentifier\">")
					.append(UtilString.escapeText(fltBn.getDisplayString(this, null, loc), "xml"))
					.append("</span>");
					sb.append("\n");
				}
			}
			sb.append("</div>").append("\n");
			
			// Each closing bracket ends the text div, pops the bracket index so the close span
			// carries the same bracketIdx as its open, and ends the extra indent when two were
			// opened.
			for (int j = 0; j < endBracket; j++) {
				sb.append("</div>").append("\n");
				int bkSk = bkSkStack.pop().intValue();
				sb.append("<div class=\"rptFilterLogicText\">");
				sb.append("<span class=\"rptFilterLogicBracket\" type=\"close\" bracketIdx=\"");
				sb.append(bkSk).append("\">)</span>");
				sb.append("</div>");
				sb.append("\n");
				
				indentStat = indentSkStack.pop().intValue();
				if (indentStat == 2) {
					sb.append("</div>").append("\n");
				}
				
			}
		}
		
		
		return sb.toString();
	}
	
	/**
	 * True when this report has regular or parameter filters, or when any sub-query child has
	 * filters, checked recursively.
	 */
	public boolean hasFilters() {
		if (getFilters() != null && getFilters().size() > 0) {
			return true;
		}

		if (getParamFilters() != null && getParamFilters().size() > 0) {
			return true;
		}

		ReportWrapperBean rw;
		for (ReportAssociateBean acb : getSubQueryList()) {
			rw = relatedReports.get(acb.getChildReportId());
			if (rw.hasFilters()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when any function parameter collection of this report or of any sub-query child is not
	 * empty.
	 */
	public boolean hasAdvFunctionParameterFilters() {
		for (AdvAnalyticalFuncPromptedParameterCollection.FunctionParamsCollection o : getAdvFuncUserPromptedParams()) {
            if (o.size() > 0) return true;
        }
		
		for (ReportWrapperBean rptWrp : getSubQueryReports().values()) {
			if (rptWrp.hasAdvFunctionParameterFilters()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the prompt override for one filter from the definition, discarding any value the
	 * user entered. Unknown ids and filters that are not prompts are ignored.
	 */
	public void resetPromptFilter(Integer filterId) {
		if (getFilters() == null) {
			return;
		}
		// JasperReports parameters become a new filter bean whose description is the parameter
		// description or, when blank, its name.
		if ("JASPER".equals(getReportHeader().getActionFamilyCode())) {
			JRParameter  param = (JRParameter) getFilters().get(filterId);
			if (param == null) {
				return;
			}
			ReportFilterBean bn = new ReportFilterBean();
			bn.setReportId(getReportId());
			bn.setFilterId(filterId);
			if (param.getDescription() == null || param.getDescription().trim().length() == 0) {
				bn.setFilterAltDescription(param.getName());
			} else {
				bn.setFilterAltDescription(param.getDescription());
			}
			// The parameter's value class selects the data type; classes not listed leave it
			// unset.
			if (String.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("TEXT");
			} else if (BigDecimal.class.equals(param.getValueClass()) || Float.class.equals(param.getValueClass()) || Double.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("NUMERIC");
			} else if (Boolean.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("BOOLEAN");
			} else if (Integer.class.equals(param.getValueClass()) || Long.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("NUMERIC");
			} else if (Date.class.equals(param.getValueClass()) || java.util.Date.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("DATE");
			} else if (Time.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("TIME");
			} else if (Timestamp.class.equals(param.getValueClass())) {
				bn.setConvertedDataType("TIMESTAMP");
			}
			
			// Sort order is the filter id, so report-server prompts are listed in id order.
			bn.setSortOrder(filterId);
			setPromptFilter(bn);
		} else if ("BIRT".equals(getReportHeader().getActionFamilyCode())) {
			// BIRT parameters are mapped the same way, always with the EQUAL operator.
			BirtReportParameter param = (BirtReportParameter) getFilters().get(filterId);
			if (param == null) {
				return;
			}
			ReportFilterBean bn = new ReportFilterBean();
			bn.setReportId(getReportId());
			bn.setFilterId(filterId);
			
			if (param.getDisplayName() == null || param.getDisplayName().trim().length() == 0) {
				bn.setFilterAltDescription(param.getName());
			} else {
				bn.setFilterAltDescription(param.getDisplayName());
			}
			bn.setColumnOperator("EQUAL");
			// Data types other than the five listed leave the type unset.
			switch (param.getDataType()) {
			case BOOLEAN:
				bn.setConvertedDataType("BOOLEAN");
				break;
			case TEXT:
				bn.setConvertedDataType("TEXT");
				break;
			case DATE:
				bn.setConvertedDataType("DATE");
				break;
			case INTEGER:
				bn.setConvertedDataType("INTEGER");
				break;
			case DECIMAL:
				bn.setConvertedDataType("NUMERIC");
				break;
			default:
				break;
			}
			
			bn.setSortOrder(filterId);
			setPromptFilter(bn);
		} else {
			// Regular filters are tried first, then parameter filters, then advanced function
			// prompts.
			ReportFilterBean bn = getFilterBean(filterId);
			if (bn == null) {
				bn = getParamFilterBean(filterId);
			}
            if (bn == null) {
                bn = getAdvFuncUserPromptedParams().getAllFilters().get(filterId);
            }
			if (bn == null) {
				return;
			}
			if (!bn.isUserPrompt(this)) {
				return;
			}
			// The override is a duplicate so edits to the prompt value do not change the stored
			// filter.
			bn = bn.duplicate();
			
			// Parameter prompts start from the DEFVALUE format, or the template's SQL clause when
			// no such format exists.
			if (bn.isParameter()) {
				ReportFormatBean rfb = null;
				ReportFieldTemplateBean tbn = getTemplateForParamFilter(bn.getFilterId());

				rfb = getFormatForParamFilter(bn.getFilterId(), "DEFVALUE");
				String sqlDateStr=null;
				
				if (rfb == null) {
					sqlDateStr = tbn.getSQLClause();
				} else {
					sqlDateStr= rfb.getFormatCode();
				}
				
				// resolve defaults of the form SYSDATE+n / SYSDATE-n to a concrete date
				if(sqlDateStr != null){
					// Only the whole text SYSDATE followed by a sign and digits matches. SYSDATE-7
					// becomes the date seven days before today and SYSDATE+3 three days after;
					// plain SYSDATE stays literal text.
					Pattern pt = Pattern.compile("SYSDATE(\\+|\\-)(\\d+)");
					Matcher m = pt.matcher(sqlDateStr);
					if(m.matches()){
						Calendar cal = new GregorianCalendar();
						int op = Integer.parseInt(m.group(2));
						if("-".equals(m.group(1))){
							op = -op;
						}
						cal.add(Calendar.DAY_OF_YEAR,op);
						
						// TIMESTAMP templates get a full timestamp string; other types get the
						// yyyy-mm-dd form of java.sql.Date.
						if("TIMESTAMP".equals(tbn.getDataTypeCode())){
							sqlDateStr = new Timestamp(cal.getTimeInMillis()).toString();
						} else {
							sqlDateStr = new Date(cal.getTimeInMillis()).toString();
						}
					}
				}
				
				bn.setValueDataOne(sqlDateStr);
				// A missing or blank default marks the parameter prompt as ignored.
				if(sqlDateStr == null){
					bn.setIgnore(true);
				}else if(sqlDateStr.trim().length() == 0){
					bn.setIgnore(true);
				}
				setParamPromptFilter(bn);
			} else {
				// Regular prompts with no stored value start as ignored.
				if (bn.getValueDataOne() == null || bn.getValueDataOne().trim().length() == 0) {
					bn.setIgnore(true);
				}
				setPromptFilter(bn);
			}
		}
	}
	
	public void resetPromptFilters() {
		// Fresh maps are made for this report and its direct sub-query children before the prompts
		// are rebuilt into whichever report owns them.
		overrideFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
		overrideParamFilters = new ConcurrentHashMap<Object, ReportFilterBean>();

		ReportWrapperBean rw;
		for (ReportAssociateBean acb : getSubQueryList()) {
			rw = relatedReports.get(acb.getChildReportId());
			if (rw != null) {
				rw.overrideFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
				rw.overrideParamFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
			}
		}

		// Report-server reports rebuild every parameter in their filter map.
		if ("JASPER".equals(getReportHeader().getActionFamilyCode()) ||
				"BIRT".equals(getReportHeader().getActionFamilyCode())) {
			if (getFilters() == null) {
				return;
			}
			for (Integer i : (Set<Integer>) getFilters().keySet()) {
				resetPromptFilter(i);
			}
		} else {
			// Other reports rebuild each prompt among all filters of the tree, including nested
			// children and advanced function prompts, and then each parameter prompt.
			for (ReportFilterBean bn : (ArrayList<ReportFilterBean>) getAllFilters()) {
				if (bn.isUserPrompt(this)) {
					resetPromptFilter(bn.getFilterId());
				}
			}
			
			for (ReportFilterBean bn : getAllParamFilters()) {
				if (bn.isUserPrompt(this)) {
					resetPromptFilter(bn.getFilterId());
				}
			}
		}
	}
	
	/**
	 * Compares the given id with each group's view-level group id and returns the first match.
	 */
	public ReportViewLevelFilterGroupBean getViewLevelGroupForFilter(Integer filterId) {
		for (ReportViewLevelFilterGroupBean vlv : getViewLevelFilterGroups().values()) {
			if (filterId.equals(vlv.getViewLevelGroupId())) {
				return vlv;
			}
		}
		return null;
	}

	/**
	 * Resolves the UUID to a filter id first; null when no report in the tree knows it.
	 */
	public ReportFilterBean getPromptFilter(String uuid)
	{
		Integer id = getFilterIdForUUID(uuid);
		if(id == null)
			return null;
		return getPromptFilter(id);
	}
	
    /**
     * Reads the override from the report that owns the filter, which may be a child or the master.
     */
    public ReportFilterBean getPromptFilter(Integer filterId) {
    	ReportWrapperBean rw = getReportForFilter(filterId);
    	ReportFilterBean f = null;
    	
        if(rw != null && rw.overrideFilters != null)
        	f = rw.overrideFilters.get(filterId);
        
        return f;
    }
    
    /**
     * Falls back to the templates of the appended sub-query when the field's template is not in
     * this report.
     */
    public ReportFieldTemplateBean getTemplateForField(Integer fieldId)
    {
    	if(getFields() == null)
    		return null;
    	
		ReportFieldBean field = getFields().get(fieldId);
		if(field == null)
			return null;

		ReportFieldTemplateBean ft = null;
		if(getReportFieldTemplates() != null)
			ft = getReportFieldTemplates().get(field.getFieldTemplateId());

		if(ft == null && relatedReports != null)
		{
			//could be a field from an appended sub query
			ReportWrapperBean rw = relatedReports.get(getAppendChildReportId(fieldId));
			if(rw != null)
			{
				ft = rw.getReportFieldTemplates().get(field.getFieldTemplateId());
			}			
		}		
		
		return ft;
    }

    /**
     * Determines if this field may be from an Advanced Analytical team, which means it is part of a sub query.
     * @return boolean
     */
    public boolean isFieldFromAdvancedSubQuery(Integer fieldId)
    {
    	if(relatedReports == null)
    		return false;
    	
		Integer childReportId = getAppendChildReportId(fieldId);
		if(childReportId == null || Const.ZERO.equals(childReportId))
			return false;  //normal
				
		ReportWrapperBean rw = relatedReports.get(childReportId);
		if(rw == null)
			return false;
		
		// Same source and same view means the child is only another query on the same data.
		if(rw.getReportHeader().getSourceId().equals(this.getReportHeader().getSourceId()) && rw.getReportHeader().getViewId().equals(this.getReportHeader().getViewId()))
		{
			//same source and view
			return false;
		}
		else
		{
			//different source or view
			return true;
		}
    }
    
    
    /**
     * Ensures all prompted filters are accounted for, in this report and all its sub-reports,
     * and removes overrides whose filters no longer exist.
     */
    public void ensurePromptFilters()
    {
    	if(!"JASPER".equals(getReportHeader().getActionFamilyCode()) && !"BIRT".equals(getReportHeader().getActionFamilyCode()))
    	{
	    	// Prompts without an override are reloaded; overrides whose filters stopped being
	    	// prompts are removed.
	    	for(ReportFilterBean rf : (Collection<ReportFilterBean>)(Collection)getAllFiltersUnsorted())
	    	{
	    		ReportFilterBean prompt = this.getPromptFilter(rf.getFilterId());
	    		
	        	if(rf.isUserPrompt(this.getFilterContext()))
	        	{
	        		if(prompt == null)
	        			this.resetPromptFilter(rf.getFilterId());  //reload it
	        	}
	        	else
	        	{
	        		//no longer a prompt - remove
	        		if(prompt != null)
	        			removePromptFilter(rf.getFilterId());
	        	}
	    	}
	    	
	    	// Parameter prompts are only added here, never removed.
	    	for(ReportFilterBean rf : getAllParamFilters())
	    	{
	        	if(rf.isUserPrompt(this))  //it's a prompt
	        	{
	        		if(getParamPromptFilter(rf.getFilterId()) == null)
	        			this.resetPromptFilter(rf.getFilterId()); //put it in
	        	}	    		
	    	}
    	}
	    else
	    {
	    	//for JASPER and BIRT reports
	    	Map filters = getFilters();
	    	// Report-server reports reload any parameter that has no override.
	    	if(filters != null)
	    	{
		    	for(Object id : getFilters().keySet())
		    	{
		    		ReportFilterBean prompt = getPromptFilter((Integer)id);
		    		if(prompt == null)
		    			resetPromptFilter((Integer)id);
		    	}
	    	}
	    }
    	
    	//now check for overrides whose filter no longer exists
    	if(this.overrideFilters != null)
    	{
    		// Removes override entries whose key is no longer a regular, parameter or advanced
    		// function filter; the concurrent map allows removal through its key iterator.
    		Iterator it = overrideFilters.keySet().iterator();
    		while(it.hasNext())
    		{
    			Object o = it.next();
    			if(getFilters() != null && getFilters().containsKey(o))
    				continue;
    			
    			if(getParamFilters() != null && getParamFilters().containsKey(o))
    				continue;
    			
    			if(getAdvFuncUserPromptedParams().getAllFilters().containsKey(o))
    				continue;
    			
    			//not found
    			it.remove();    			
    		}
    		
    		
    	}
    	
    	// Recurses so each child repeats the same repair on its own maps.
    	for(ReportAssociateBean child : getSubQueryListUnsorted())
    	{
    		ReportWrapperBean crw = relatedReports.get(child.getChildReportId());
    		if(crw == null)
    			continue;
    		crw.ensurePromptFilters();
    	}
    }

    /**
     * Remove prompt filter from the current level and from all sub-reports
     */
    public void removePromptFilter(Integer filterId)
    {
    	//override filters
    	if(overrideFilters != null)
    		overrideFilters.remove(filterId);
    	
    	// Parameter overrides of this report are cleared too, then the id is removed from every
    	// sub-query child.
    	if(overrideParamFilters != null)
    		overrideParamFilters.remove(filterId);

    	//remove from children
    	for(ReportWrapperBean crw : getSubQueryReports().values())
    		crw.removePromptFilter(filterId);
    }    
    
    /**
     * Get NON-PARAM prompt filters only, this and all the children's
     */
    public ArrayList<ReportFilterBean> getPromptFilters()
    {
    	return getPromptFilters(true);
    }
    
    public ArrayList<ReportFilterBean> getPromptFiltersUnsorted()
    {
    	return getPromptFilters(false);
    }    
    
    /**
     * Calls ensurePromptFilters first, so reading the prompts can create or remove overrides. This
     * report's prompts come first, sorted by SortOrder when asked, followed by each child's
     * prompts in turn, so children are never interleaved with the parent.
     */
    private ArrayList<ReportFilterBean> getPromptFilters(boolean sort)
    {    	
    	ensurePromptFilters();
    	ArrayList<ReportFilterBean> pFilters = new ArrayList<ReportFilterBean>();
    	if(overrideFilters != null && overrideFilters.size() > 0)
    	{
    		pFilters.addAll(overrideFilters.values());
    		if(sort)
    			Collections.sort(pFilters, new UtilComparator("SortOrder"));
    	}
    	
    	ArrayList<ReportAssociateBean> children = sort ? getSubQueryList() : getSubQueryListUnsorted();

    	for(ReportAssociateBean child : children)
    	{
    		ReportWrapperBean crw = relatedReports.get(child.getChildReportId());
    		if(crw == null)
    			continue;
    		
    		// The recursive call runs ensurePromptFilters again for the child.
    		pFilters.addAll(crw.getPromptFilters(sort));    		
    	}    	
    	
    	return pFilters;
    }
 
    /**
     * Get ALL the param prompt filters, this and all the children's
     */
    public ArrayList<ReportFilterBean> getParamPromptFilters()
    {
    	// Unlike getPromptFilters, this does not repair the maps first; it reads the parameter
    	// overrides as they are.
    	ArrayList<ReportFilterBean> pFilters = new ArrayList<ReportFilterBean>();
    	if(overrideParamFilters != null)
    	{
    		ReportFilterBean[] rfs = new ReportFilterBean[0];
    		rfs = overrideParamFilters.values().toArray(rfs);
    		// Sorted on each level by SortOrder; children follow in sub-query order.
    		UtilArray.sortArray(rfs, new UtilComparator("SortOrder"));
    		pFilters.addAll(Arrays.asList(rfs));
    	}

    	for(ReportAssociateBean child : getSubQueryList())
    	{
    		ReportWrapperBean crw = relatedReports.get(child.getChildReportId());
    		if(crw == null)
    			continue;
    		
    		pFilters.addAll(crw.getParamPromptFilters());    		
    	}    	
    	
    	return pFilters;
    	
    	
    }
    
    /**
     * Checks existing non-parameter overrides only, here and in each child; nothing is repaired
     * first.
     */
    public boolean hasPromptFilters()
    {
    	if(overrideFilters != null && overrideFilters.size() > 0)
    		return true;
    	
    	for(ReportAssociateBean child : getSubQueryList())
    	{
    		ReportWrapperBean crw = relatedReports.get(child.getChildReportId());
    		if(crw.hasPromptFilters())
    			return true;    		
    	} 
    	
    	return false;
    }
    
    public boolean hasMandatoryPromptFilters()
    {
    	if(hasPromptFilters() == false)
    		return false;
    		
    	int count = 0;
    	// Mandatory means an ALLOWOMIT format of MANDATORY on a filter bean; report-server
    	// parameter values are skipped.
    	for(Object o : getFilters().values())
    	{
    		if(!(o instanceof ReportFilterBean))
    			continue;
    			
    		ReportFormatBean rf = getFormatForFilter(((ReportFilterBean)o).getFilterId(), "ALLOWOMIT");
    		if(rf != null && rf.getFormatCode().equals("MANDATORY"))
    			return true;
    	}
    	
    	for(ReportAssociateBean child : getSubQueryList())
    	{
    		ReportWrapperBean crw = relatedReports.get(child.getChildReportId());
    		if(crw.hasMandatoryPromptFilters())
    			return true;    		
    	}     	
    	
    	return false;
    }
    
    /**
     * Like hasMandatoryPromptFilters, but a mandatory filter with a non-empty stored value one
     * counts as having a default.
     */
    public boolean hasMandatoryPromptFiltersNoDefault()
    {
    	if(hasPromptFilters() == false)
    		return false;
    		
    	for(Object o : getFilters().values())
    	{
    		if(!(o instanceof ReportFilterBean))
    			continue;
    			
    		ReportFormatBean rf = getFormatForFilter(((ReportFilterBean)o).getFilterId(), "ALLOWOMIT");
    		if(rf != null && rf.getFormatCode().equals("MANDATORY"))
    		{
    			// The filter is read back through the format's entity id, which is the filter id.
    			String valueDataOne = ((ReportFilterBean)getFilters().get(rf.getEntityId())).getValueDataOne();
    			if(valueDataOne != null && !valueDataOne.equals(""))
    				continue;
    			return true;
    		}
    	}
    	
    	for(ReportAssociateBean child : getSubQueryList())
    	{
    		ReportWrapperBean crw = relatedReports.get(child.getChildReportId());
    		if(crw.hasMandatoryPromptFiltersNoDefault())
    			return true;    		
    	}     	
    	
    	return false;
    }
    
    public boolean hasParamPromptFilters()
    {
    	// Looks at this report only; children are not consulted.
    	if(overrideParamFilters != null && overrideParamFilters.size() > 0)
    		return true;

    	return false;
    }

    /**
     * Finds the report that owns a filter id. The search order is this report's filter, dashboard
     * and parameter maps, result data set filters, advanced function prompts and view-level
     * groups, then each sub-query child recursively, then the master's filters; an id known to two
     * reports resolves to the first in this order.
     */
    public ReportWrapperBean getReportForFilter(Integer filterId)
    {    	
    	if(getFilters() != null && getFilters().containsKey(filterId))
    		return this;
    	else if(getDashFilters() != null && getDashFilters().containsKey(filterId))
    		return this;
    	else if(getParamFilters() != null && getParamFilters().containsKey(filterId))
    		return this;
    	ReportFilteringSet rfs = getReportResultDataSetFilters();
    	if(null != rfs && null != rfs.getFilter( getReportHeader().getReportId(), filterId ))
    		return this;
    	else if(getAdvFuncUserPromptedParams().getAllFilters().containsKey(filterId))
    		return this;
    	else
    	{
    		for(ReportViewLevelFilterGroupBean rgb : getViewLevelFilterGroups().values())
    		{
    			if(rgb.getFilterGroupFilters().containsKey(filterId))
    				return this;
    		}
    	}
    	
    	for(ReportAssociateBean child : getSubQueryListUnsorted())
    	{
    		ReportWrapperBean crw = relatedReports.get(child.getChildReportId());
    		ReportWrapperBean rfb = crw.getReportForFilter(filterId);
   			if(rfb != null)
   				return rfb;
    	} 
    	
    	if(getMaster() != null)
    	{
    		if(getMaster().getFilters().containsKey(filterId))
    			return getMaster();
    	}
    	
    	return null;  //not found
    }

    /**
     * Elements that are not ReportFilterBean, such as report-server parameters, are ignored.
     */
    public ReportFilterBean listContainsFilterUUID(Collection filters, String uuid)
    {
		if(filters == null)
			return null;
		for(Object filter : filters)
		{
			if(filter instanceof ReportFilterBean)
			{
				ReportFilterBean rfb = (ReportFilterBean)filter;
				if(uuid.equals(rfb.getFilterUUID()))
					return rfb;
		 	}    		
		}
		return null;      	
    }
    
    /**
     * Locates the filterId for the UUID passed in.
     */
    public Integer getFilterIdForUUID(String uuid)
    {
    	ReportFilterBean target = null;
    	
    	target = listContainsFilterUUID(getFilters().values(), uuid);
    	if(target != null)
    		return target.getFilterId();
    	
    	target = listContainsFilterUUID(getDashFilters().values(), uuid);
    	if(target != null)
    		return target.getFilterId();
    	
    	target = listContainsFilterUUID(getParamFilters().values(), uuid);
    	if(target != null)
    		return target.getFilterId();
    	
    	ReportFilteringSet rfs = getReportResultDataSetFilters();
    	if ( null != rfs )
    	{
    		target = listContainsFilterUUID( rfs.getFilters( getReportHeader().getReportId()), uuid);
    	}
    	if(target != null)
    		return target.getFilterId();    	
    	
    	target = listContainsFilterUUID(getAdvFuncUserPromptedParams().getAllFilters().values(), uuid);
    	if(target != null)
    		return target.getFilterId();    	       

    	//children
    	for(ReportAssociateBean child : getSubQueryListUnsorted())
    	{
    		// A child's match counts only when that child holds an override for it.
    		ReportWrapperBean crw = relatedReports.get(child.getChildReportId());
    		Integer childFilterId = crw.getFilterIdForUUID(uuid);
    		if(childFilterId == null)
    			continue;
    		
    		ReportFilterBean pf = crw.getPromptFilter(childFilterId);
    		if(pf != null)
    			return pf.getFilterId();
    		else
    			continue;
    	}
    	
    	//master
    	if(getMaster() != null && getMaster().getFilters() != null)
    	{
        	target = listContainsFilterUUID(getMaster().getFilters().values(), uuid);
        	if(target != null)
        		return target.getFilterId();	    		
    	}
    	
    	
    	return null;
    	
    }
    
	/**
	 * Parameter filters are found by the same search as other filters.
	 */
	public ReportWrapperBean getReportForParamFilter(Integer filterId)
	{
	    return getReportForFilter( filterId ) ;
	}    

    /**
     * Reads the parameter override from the owning report; null when no owner or no override
     * exists.
     */
    public ReportFilterBean getParamPromptFilter(Integer filterId) {
    	ReportWrapperBean rw = getReportForParamFilter(filterId);
    	ReportFilterBean f = null;
    	
        if(rw != null && rw.overrideParamFilters != null)
        	f = rw.overrideParamFilters.get(filterId);
        
        return f;

    }
    
    /**
     * Reads this report's override map only, with any key type.
     */
    public ReportFilterBean getAltPromptFilter(Object key)
    {
    	if(overrideFilters == null)
    		return null;
    	
    	return overrideFilters.get(key);
    }

    /**
     * Stores the override on the owning report; when no report owns the id the value is dropped
     * without notice.
     */
    public void setPromptFilter(ReportFilterBean prompt)
    {
    	ReportWrapperBean rw = getReportForFilter(prompt.getFilterId());
    	if(rw != null)
    	{
        	if(rw.overrideFilters == null)
        		rw.overrideFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
        	
        	rw.overrideFilters.put(prompt.getFilterId(), prompt);
    	}
    }

    public void setParamPromptFilter(ReportFilterBean prompt)
    {
    	ReportWrapperBean rw = getReportForParamFilter(prompt.getFilterId());
    	if(rw != null)
    	{
        	if(rw.overrideParamFilters == null)
        		rw.overrideParamFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
        	
        	rw.overrideParamFilters.put(prompt.getFilterId(), prompt);
    	}
    }

    
    /**
     * Stores on this report under the given key, without looking for an owner.
     */
    public void setAltPromptFilter(Object key, ReportFilterBean prompt)
    {
    	if(overrideFilters != null)
    		overrideFilters.put(key, prompt);
    	else
    	{
    		overrideFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
    		overrideFilters.put(key, prompt);
    	}
    }

	/**
	 * Finds the template of a filter through the owning report, trying regular filters, dashboard
	 * filters, advanced function prompts, result data set filters and view-level groups in that
	 * order.
	 */
	public ReportFieldTemplateBean getTemplateForFilter(Integer filterId)
	{
		ReportWrapperBean rw = getReportForFilter(filterId);

		ReportFieldTemplateBean ft = null;
	
		if(rw != null && rw.getFilters() != null)
		{
			Object o = rw.getFilters().get(filterId);
			if(o == null && rw.getDashFilters() != null)
				o = rw.getDashFilters().get(filterId);
			if(o == null)
			{
				// Advanced function prompts use the collection's own template map and return at
				// once.
				o = rw.getAdvFuncUserPromptedParams().getAllFilters().get(filterId);
				if(null != o)
				{
					ReportFilterBean rf = (ReportFilterBean)o;
					ft = rw.getAdvFuncUserPromptedParams().getAllFieldTemplates().get(rf.getFieldTemplateId());
					return ft;
				}
			}
			if( null == o )
			{
				// Result data set filters supply the template directly; it is kept unless a
				// view-level group filter is found afterwards.
				ReportFilteringSet rfs = rw.getReportResultDataSetFilters();
				if ( null != rfs)
					ft = rfs.getTemplateForFilter( rw.getReportHeader().getReportId(), filterId );
			}
			if(o == null)
			{
				for(ReportViewLevelFilterGroupBean rgb : rw.getViewLevelFilterGroups().values())
				{
					o = rgb.getFilterGroupFilters().get(filterId);
					if(o != null)
						break;
				}
			}
			
			// Filter beans found in the maps are resolved through the owning report's templates.
			if(o != null && o instanceof ReportFilterBean)
			{
				ReportFilterBean rf = (ReportFilterBean)o;
				if(rw.getReportFieldTemplates() != null)
					ft = rw.getReportFieldTemplates().get(rf.getFieldTemplateId());
			}
		}
		
		return ft;
	}	

	/**
	 * Builds a "BIRT template bean" from a BirtReportParameter object.
	 * @return An appropriately populated ReportFieldTemplateBean
	 */
	public ReportFieldTemplateBean getBirtTemplateForFilter(Integer filterId)
	{
		ReportWrapperBean rw = getReportForFilter(filterId);
	
		ReportFieldTemplateBean ft = null;	
		if(rw != null && rw.getFilters() != null)
		{
			Object o = rw.getFilters().get(filterId);
			if(o == null && rw.getDashFilters() != null)
			{
				o = rw.getDashFilters().get(filterId);
			}
			ft = new ReportFieldTemplateBean();
			
			BirtReportParameter birtParam = (BirtReportParameter)o;
			ft.setDataTypeCode( birtParam.getDataType().name() );
			ft.setConvertedDataType( birtParam.getDataType().name() );
			ft.setLongDescription( birtParam.getDisplayName() );
			ft.setShortDescription( birtParam.getDisplayName() );
			ft.setColumnName( birtParam.getName() );
			ft.setFieldTemplateId( birtParam.getParameterId() );
			// A random UUID is made on each call, so two calls for the same parameter give
			// different field UUIDs.
			ft.setFieldUUID( UUID.randomUUID().toString() );
			ft.setGroupCode( birtParam.getDataType().name() );

		}
		
		return ft;
	}	
	
	
	public String getFilterDisplayName(Integer filterId, LanguageInfo info)
	{
		// The master's formats and templates are used when a master is set.
		ReportWrapperBean rw = (getMaster() == null ? this : getMaster());
		ReportFormatBean format = rw.getFormatForFilter(filterId, "DESCRIPTION");
		TranslationCache cache = TranslationCache.getInstance(info);
		// A non-blank DESCRIPTION format wins and is translated under this report's publish UUID.
		if(format != null && format.getDescription() != null && format.getDescription().trim().length() > 0)
			return cache.getReportFilterName(getReportHeader().getPublishUUID(), filterId, format.getDescription());
		
		// Otherwise the template's short description is translated under the view's publish UUID;
		// null when no template is found.
		ReportFieldTemplateBean rfb = rw.getTemplateForFilter(filterId);
		if(rfb == null)
			return null;
		
		return cache.getViewFieldName(rw.getReportView().getPublishUUID(), rfb.getFieldTemplateId(), rfb.getShortDescription());
	}
	
	
	/**
	 * Parameter filters are resolved through the owning report's own template map.
	 */
	public ReportFieldTemplateBean getTemplateForParamFilter(Integer filterId)
	{
		ReportWrapperBean rw = getReportForParamFilter(filterId);
	
		ReportFieldTemplateBean ft = null;
	
		if(rw != null && rw.getParamFilters() != null)
		{
			ReportFilterBean rf = rw.getParamFilters().get(filterId);
			if(rf != null)
				ft = rw.getReportFieldTemplates().get(rf.getFieldTemplateId());
		}
		
		return ft;
	}		
	
	/**
	 * Gets a list of ALL formats matching this filter, could be on master or child.
	 */
	public ArrayList<ReportFormatBean> getFormatsForFilter(Integer filterId, String formatCode, String formatSubcode)
	{
		// Returns all FILTER format rows of the owning report matching the code and sub-code;
		// empty when no report owns the id.
		ReportWrapperBean rw = getReportForFilter(filterId);
		if(rw == null)
			rw = getReportForParamFilter(filterId);
		
		ArrayList<ReportFormatBean> rfbs = new ArrayList<ReportFormatBean>();
		
		if(rw != null)
			rfbs.addAll(rw.getReportFormats("FILTER", filterId, formatCode, formatSubcode));
		
		return rfbs;
	}    	
	
	/**
	 * Gets the format with the given code for the filter, from the report that holds the filter.
	 */
	public ReportFormatBean getFormatForFilter(Integer filterId, String formatCode)
	{
		ReportWrapperBean rw = getReportForFilter(filterId);
		ReportFormatBean rfb = null;
		
		if(rw != null)
			rfb = rw.getReportFormat("FILTER", filterId, formatCode);
		
		return rfb;				
	}

	
    /**
     * Same lookup as getFormatForFilter
     */
	public ReportFormatBean getFormatForParamFilter(Integer filterId, String formatCode)
	{
		return getFormatForFilter(filterId, formatCode);
	}
	
	
	/**
	 * 
	 * @return all filters (non numeric keys) plus advanced analytical prompts, sorted, including sub-reports.
	 */
	public ArrayList getAllFilters()
	{
		return new ArrayList<Object>(this.getAllFilters(true, true));
	}	
	
	public Collection<Object> getAllFiltersUnsorted()
	{
		return (this.getAllFilters(false, true));
	}
	
	/**
	 * 
	 * @param includeChildren whether the filters of sub-reports are included
	 * @return the sorted filters, but only non-numeric ones plus the advanced analytical ones.
	 */
	public List<Object> getAllFilters(boolean includeChildren)
	{
		return getAllFilters(true, includeChildren);
	}
	
	/**
	 * Lists regular filters, then advanced function prompts, then, when asked, the filters of
	 * every child. The children are walked in stored association order even when sorted is true,
	 * and each child adds its own children the same way.
	 */
	private List<Object> getAllFilters(boolean sorted, boolean includeChildren)
	{
		List<Object> allFilters = new ArrayList<Object>();
		allFilters.addAll(getRegularFilters(sorted));
		allFilters.addAll(getAdvFuncUserPromptedParams().getAllFilters().values());
	
		if(includeChildren)
		{
			List<Object> children = getAllChildFilters(sorted);
			allFilters.addAll(children);
		}
		
		return allFilters;
	}

	
	private List<Object> getAllChildFilters(boolean sorted)
	{
		List<Object> allFilters = new ArrayList<Object>();
		
		for(ReportAssociateBean child : this.getSubQueryListUnsorted())
		{
			if(relatedReports == null)
			{
				log.debug("RelatedReports is null - not loaded?");
				continue;
			}
			ReportWrapperBean subReport = relatedReports.get(child.getChildReportId());
			if(subReport == null)
			{
				log.debug("Child report " + child.getChildReportId() + " not found for parent " + child.getParentReportId());
				continue;
			}
			
			//all filters for a sub-report, including its own sub-reports
			allFilters.addAll(subReport.getAllFilters(sorted, true));
		}
		
		
		return allFilters;
	}
    
    /**
     * Report-server filter maps are ordered by key through a TreeMap, since their values carry no
     * SortOrder.
     */
    private List<Object> getRegularFilters(boolean sorted) {
        boolean isJasper = "JASPER".equals(getReportHeader().getActionFamilyCode());
        boolean isBirt = "BIRT".equals(getReportHeader().getActionFamilyCode());
        
        List<Object> list = new ArrayList<Object>();
        
        Map filters = getFilters();
        if(filters != null) {
            if(!isJasper && !isBirt) {
                if(sorted) {
                    ArrayList al = new ArrayList(filters.values());
                    Collections.sort(al, new UtilComparator("SortOrder"));
                    list.addAll(al);
                }
                else
                    list.addAll(filters.values());
            }
            else {
                TreeMap treeMap = new TreeMap(filters);
                list.addAll(Arrays.asList(treeMap.values().toArray()));
            }
        }
        return list;
    }

   
    /**
     * Get filter for one of these reports. 
     */
    public ReportFilterBean getFilterBean(Integer filterId) {
        return getFilterBean(ReportFilterBean.class, filterId);
    }

    /**
     * Get filter for one of these reports. 
     * 
     * This will use reflection on the clazz argument to cast
     * the filter to T. If it is not possible to cast the filter to T,
     * null is returned.
     */
    @SuppressWarnings("unchecked")
    public <T> T getFilterBean(Class<T> clazz, Integer filterId) {
        if (null == clazz) {
            throw new IllegalArgumentException("clazz cannot be null.");
        }
        if (null == filterId) {
            return null;
        }

        ReportWrapperBean reportWrapper = getReportForFilter(filterId);

        if (reportWrapper == null) {
            return null;
        }

        Map filters = reportWrapper.getFilters();
        Object object = filters.get(filterId);
        return (null != object && clazz.isAssignableFrom(object.getClass()))
            ? clazz.cast(object)
            : null;
    }

    /**
     * Reads the advanced function prompts of the owning report.
     */
    public ReportFilterBean getAdvAnalyticalFuncParameterFilterBean(Integer filterId) {
        ReportWrapperBean reportWrapper = getReportForFilter(filterId);
        if (reportWrapper == null) {
            return null;
        }        
        AdvAnalyticalFuncPromptedParameterCollection fpc = reportWrapper.getAdvFuncUserPromptedParams();
        return fpc.getAllFilters().get(filterId);
    }
    
    /**
     * The cast assumes the owning report stores BIRT parameters.
     */
    public BirtReportParameter getBirtFilterBean(Integer filterId) {
        ReportWrapperBean reportWrapper = getReportForFilter(filterId);
        if (reportWrapper == null) {
            return null;
        }
        return (BirtReportParameter)reportWrapper.getFilters().get(filterId);        
    }

    public ReportFilterBean getParamFilterBean(Integer paramFilterId) {
        ReportWrapperBean reportWrapper = getReportForParamFilter(paramFilterId);
        if (reportWrapper == null) {
            return null;
        }
        return reportWrapper.getParamFilters().get(paramFilterId);        
    }
    
    /**
     * This report's parameter filters sorted by SortOrder, followed by those of each loaded child
     * in sub-query order, recursively.
     */
    public ArrayList<ReportFilterBean> getAllParamFilters() {
        ArrayList<ReportFilterBean> al = new ArrayList<ReportFilterBean>();
        if(getParamFilters() != null) {
            al.addAll(getParamFilters().values());
            UtilArray.sortList(al, new UtilComparator("SortOrder"));
        }
        
        if(relatedReports != null) {
            ReportWrapperBean subReport;
            
            Iterator<ReportAssociateBean> itr = getSubQueryList().iterator();
            ReportAssociateBean report = null;
            while(itr.hasNext()) {
                report = itr.next();
        
                subReport = relatedReports.get(report.getChildReportId());
                if(subReport == null)
                    continue;
                al.addAll(subReport.getAllParamFilters());
            }
        }
        
        return al;
    }


    /** Note that this will always use the default visualisation so if a report contains multiple
     * charts then this should not be used anymore. */
    @Deprecated
    public List<String> getChartShowSeriesList() {
        return getChartShowSeriesList(null);
    }

    /**
     * Return the list of series shown for the given chart. If the chartId is null, then the 
     * default visualisation will be applied.
     */
    public List<String> getChartShowSeriesList(Integer chartId) {
        if (null == chartId) {
            chartId = getDefaultChartId();
        }
        
        List<String> list = chartShowSeriesList.get(chartId);
        if (list == null) {
            list = new ArrayList<String>();
            chartShowSeriesList.put(chartId, list);
        }
        return list;
    }

    /** Use the method which accepts a chart id. */
    @Deprecated
    public void setChartShowSeriesList(List<String> chartShowSeriesList) {
        setChartShowSeriesList(null, chartShowSeriesList);
    }
    public void setChartShowSeriesList(Integer chartId, List<String> chartShowSeriesList) {
        if (null == chartId) {
            chartId = getDefaultChartId();
        }

        this.chartShowSeriesList.put(chartId, chartShowSeriesList);
    }

    /**
     * The stored flag is only reported when the chart's SHOWVISSERIES format is YES.
     */
    public boolean getShowMetricsSet(Integer chartId) {
        ReportFormatBean bean = getReportFormat("CHART", null, "SHOWVISSERIES", null, chartId);
        if(bean == null || !"YES".equals(bean.getFormatCode())) {
            return false;
        }
        return showMetricsSet;
    }
    
    public void setShowMetricsSet(boolean showMetricsSet) {
        this.showMetricsSet = showMetricsSet;
    }
    
    /**
     * A map of subfilters
     *
     * @return Returns the subFilters.
     */
    public Map<Integer, ReportFilterBean> getSubFilters() {
        // make sure there is never a null
        // exception
        if (reportDefinition.getSubFilters() == null)
            reportDefinition.setSubFilters(new HashMap<Integer, ReportFilterBean>());

        return reportDefinition.getSubFilters();    
    }

    /**
     * A map of subfilters
     *
     * @param subFilters The subFilters to set.
     */
    public void setSubFilters(Map<Integer, ReportFilterBean> subFilters) {
        reportDefinition.setSubFilters(subFilters);
    }

    /**
     * Return the child report id the field is appended to. null if none.
     */
    public Integer getAppendChildReportId(Integer fieldId) {
        if (fieldId == null) {
            return null;
        }

        ReportFormatBean format = this.getReportFormat(
            "REPORTFIELD", 
            fieldId, 
            "APPENDLINKREPORT");

        if (format == null) {
            return null;
        }

        return format.getFormatValue();
    }

    /**
     * Return the child report field id the field is appended to. null if none.
     */
    public Integer getAppendChildFieldId(Integer fieldId) {
        if (fieldId == null) {
            return null;
        }

        ReportFormatBean format = this.getReportFormat(
            "REPORTFIELD", 
            fieldId, 
            "APPENDLINKFIELD");

        if (format == null) {
            return null;
        }

        return format.getFormatValue();
    }

    /**
     * Append join is the field which is joined to the child report of an append.
     * @param fieldId is the field id of the parent.
     */
    public boolean isAppendJoinField(Integer fieldId) {
        Iterator<ReportAssociateBean> itrReportAssociate = getSubQueryList().iterator();
        while (itrReportAssociate.hasNext()) {
            ReportAssociateBean associateBean = itrReportAssociate.next();
            if (!"APPEND".equals(associateBean.getPlacementCode()) &&
                !"APPENDLEFT".equals(associateBean.getPlacementCode()) &&
                !"APPENDINNER".equals(associateBean.getPlacementCode())) {
                continue;
            }
            
            // search through the fields to see if there is a match            
            Iterator<ReportAssociateFieldBean> itrAssociateField = associateBean.getReportAssociateFields().iterator();
            while (itrAssociateField.hasNext()) {
                ReportAssociateFieldBean associateFieldBean = itrAssociateField.next();
                
                if (associateFieldBean.getParentFieldId().equals(fieldId)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * @param fieldId is the child field id.
     * @return the parent field id.
     */
    public Integer findAppendParentFieldId(Integer fieldId) {
        if (fieldId == null) {
            return null;
        }
        
        // search through the fields to find the one with the child report/field id
        Iterator<ReportFieldBean> iterator = getFields().values().iterator();
        // Reverse lookup: returns the first parent field, in map order, whose append link points
        // at the given child field.
        while (iterator.hasNext()) {
            ReportFieldBean reportFieldBean = iterator.next();
            
            // need the child report field id
            Integer childFieldId = getAppendChildFieldId(reportFieldBean.getFieldId());
            if (fieldId.equals(childFieldId) ) {
                return reportFieldBean.getFieldId();
            }
        }        
        return null;
    }
    
    
    /**
     * List of ReportFieldParameterBeans
     * This accounts for entity_type_code of report_field_template as well as report_field.
     * 
     * @return Returns the reportFieldParameters.
     */
    public ArrayList<ReportFieldParameterBean> getReportFieldParameters() {
        // make sure there is never a null
        // exception
        if (reportDefinition.getReportFieldParameters() == null)
            reportDefinition.setReportFieldParameters(new ArrayList<ReportFieldParameterBean>());

        return reportDefinition.getReportFieldParameters();    
    }

    /**
     * @param entityId
     * @return All report_field_parameter rows for the given entity id.
     */
    public Collection<ReportFieldParameterBean> getReportFieldParameters(Integer entityId) {
        return reportDefinition.getReportFieldParameters(entityId);
    }

    /**
     * List of ReportFieldParameterBeans
     * This accounts for entity_type_code of report_field_template as well as report_field.
     * 
     * @param reportFieldParameters The reportFieldParameters to set.
     */
    public void setReportFieldParameters(ArrayList<ReportFieldParameterBean> reportFieldParameters) {
        reportDefinition.setReportFieldParameters(reportFieldParameters);
    }


    /**
     * Get a map of report_field_parameters for the key of the given converter.
     * 
     * @param converterBean
     * 
     * @return A map of ReportFieldParameterBean for a converter contained by a ReportFieldConverterBean
     */
    public Map<String, ReportFieldParameterBean> getReportFieldParameters(ReportFieldConverterBean converterBean) {
        return getReportFieldParameters(
            converterBean.getViewId(),
            converterBean.getReportId(),
            converterBean.getEntityTypeCode(),
            converterBean.getEntityId(),
            converterBean.getClassName());
    }

    /**
     * Get a map of report_field_parameters for the given key. Null values are allowed for
     * entityTypeCode and className which means that any value is ok to match. reportId is special:
     * null or 0 matches parameters without a report id, any other value matches parameters with a report id.
     * 
     * @return A map of ReportFieldParameterBean for a converter contained by a ReportFieldConverterBean
     */
    public Map<String, ReportFieldParameterBean> getReportFieldParameters(Integer viewId, Integer reportId, String entityTypeCode, Integer entityId, String className) {
        if (this.getReportFieldParameters() == null) {
            return new HashMap<String, ReportFieldParameterBean>();
        }

        Map<String, ReportFieldParameterBean> map = new HashMap<String, ReportFieldParameterBean>();
        
        Iterator<ReportFieldParameterBean> iterator = this.getReportFieldParameters(entityId).iterator();
        while (iterator.hasNext()) {
            ReportFieldParameterBean paramBean = iterator.next();
            // The view id is compared with equals on the argument, so it must not be null.
            if (viewId.equals(paramBean.getViewId()) &&
                (
                    (reportId == null || Const.ZERO.equals(reportId)) ?
                        (paramBean.getReportId() == null || Const.ZERO.equals(paramBean.getReportId()) ) :
                        (paramBean.getReportId() != null && !Const.ZERO.equals(paramBean.getReportId()))
                ) &&
                (entityTypeCode == null || entityTypeCode.equals(paramBean.getEntityTypeCode())) &&
                (className == null || className.equals(paramBean.getClassName())) 
                ) {
                map.put(paramBean.getParameterKey(), paramBean);
            }
        }
        
        return map;
    }

    /**
     * Merge parameters from report_field_template and report_field to get a complete list of parameters for 
     * a particular report_field and converter class.
     * 
     * @param reportFieldId
     * @param converterClassName Use null to merge parameters for all converter class names.
     * 
     * @return A map of ReportFieldParameterBean, where the key is the parameter key. parameters from report_field
     * will override parameters from report_field_template.
     */
    public Map<String, ReportFieldParameterBean> getMergedFieldParameters(Integer reportFieldId, String converterClassName) {
        if (this.getFields() == null) {
            return new HashMap<String, ReportFieldParameterBean>();
        }

        ReportFieldBean reportFieldBean = this.getFields().get(reportFieldId);
        if (reportFieldBean == null)
            return new HashMap<String, ReportFieldParameterBean>();

        Map<String, ReportFieldParameterBean> parameters = new HashMap<String, ReportFieldParameterBean>();
        
        // report_field_template
        if(this.getReportFieldTemplates().containsKey(reportFieldBean.getFieldTemplateId())) {
            // Template-level parameters come from this report when it owns the template.
            parameters.putAll(this.getReportFieldParameters(getReportHeader().getViewId(), null, "REPORTFIELDTEMPLATE", reportFieldBean.getFieldTemplateId(), converterClassName));
        }
        // try the related reports
        else {
            // Otherwise from the first related report, in map order, that owns the template.
            Iterator<Map.Entry<Integer, ReportWrapperBean>> itrReportWrapper = this.getRelatedReports().entrySet().iterator();            
            while (itrReportWrapper.hasNext()) {
                Map.Entry<Integer, ReportWrapperBean> entry2 = itrReportWrapper.next();

                ReportWrapperBean reportWrapper = entry2.getValue();
                if (reportWrapper.getReportFieldTemplates().containsKey(reportFieldBean.getFieldTemplateId())) {
                    // take this reports parameters
                    parameters.putAll(reportWrapper.getReportFieldParameters(reportWrapper.getReportHeader().getViewId(), null, "REPORTFIELDTEMPLATE", reportFieldBean.getFieldTemplateId(), converterClassName));
                    break;
                }
            }
        }

        // counts of a numeric formatter get fixed default parameters
        if (("COUNT".equals(reportFieldBean.getGroupFunctionCode()) || "COUNTDISTINCT".equals(reportFieldBean.getGroupFunctionCode()))
            && NumericFormatter.class.getName().equals(converterClassName)) {
            // Count and count-distinct fields formatted as numbers drop the template parameters
            // and get fixed defaults: empty prefix and suffix, no decimals, thousands separator,
            // half-up rounding.
            parameters = new HashMap<String, ReportFieldParameterBean>();

                
            ReportFieldParameterBean param;

            // add prefix!!            
            param = new ReportFieldParameterBean();
            param.setViewId(this.getReportHeader().getViewId());
            param.setReportId(this.getReportHeader().getReportId());
            param.setEntityTypeCode("REPORTFIELD");
            param.setEntityId(reportFieldBean.getFieldId());
            param.setUserVisible(Boolean.TRUE);
            param.setParameterKey("PREFIX");
            param.setParameterValue("");
            parameters.put(param.getParameterKey(), param);

            // Each default is a duplicate of the previous one with a new key and value.
            param = param.duplicate();
            param.setParameterKey("SUFFIX");
            param.setParameterValue("");
            parameters.put(param.getParameterKey(), param);
                
            param = param.duplicate();
            param.setParameterKey("DECIMALPLACES");
            param.setParameterValue("0");
            parameters.put(param.getParameterKey(), param);

            param = param.duplicate();
            param.setParameterKey("THOUSANDSEPARATOR");
            param.setParameterValue("true");
            parameters.put(param.getParameterKey(), param);

            param = param.duplicate();
            param.setParameterKey("ROUNDINGMODE");
            param.setParameterValue("ROUNDHALFUP");
            parameters.put(param.getParameterKey(), param);
        }
        
        // Report-field parameters are applied last, so they override both template values and
        // count defaults.
        parameters.putAll(this.getReportFieldParameters(getReportHeader().getViewId(), getReportHeader().getReportId(), "REPORTFIELD", reportFieldId, converterClassName));
        
        return parameters;        
    }

    /**
     * List of ReportFieldConverterBeans
     * 
     * @return Returns the converters.
     */
    public ArrayList<ReportFieldConverterBean> getConverters() {
        // make sure there is never a null
        // exception
        if (reportDefinition.getConverters() == null)
            reportDefinition.setConverters(new ArrayList<ReportFieldConverterBean>());

        return reportDefinition.getConverters();    
    }

    /**
     * List of ReportFieldConverterBeans
     * 
     * @param converters The converters to set.
     */
    public void setConverters(ArrayList<ReportFieldConverterBean> converters) {
        reportDefinition.setConverters(converters);
    }

    /**
     * Get converters based on entity_type_code, entity_id, and converter_type_code where null 
     * means that any value is ok to match.
     * 
     * @return A list of ReportFieldConverterBeans ordered by sequence number.
     */
    public ArrayList<ReportFieldConverterBean> getConverters(String entityTypeCode, Integer entityId, String converterTypeCode) {
        // Null arguments are wildcards. The result is sorted by SequenceNumber, which sets the
        // order converters are applied in.
        ArrayList<ReportFieldConverterBean> list = new ArrayList<ReportFieldConverterBean>();
        
        if(getConverters() != null) {
            ReportFieldConverterBean bean = null;
            for(int i = 0; i < getConverters().size(); i++) {
                bean = getConverters().get(i);
                if((entityTypeCode == null || entityTypeCode.equals(bean.getEntityTypeCode()))
                    && (entityId == null || entityId.equals(bean.getEntityId()))
                    && (converterTypeCode == null || converterTypeCode.equals(bean.getConverterTypeCode()))
                    )
                    list.add(bean);
            }
        }
        
        // sort the list             
        UtilArray.sortList(list, new UtilComparator("SequenceNumber"));

        return list;
    }

    /**
     * Get converters for the given field. Column converters found on report_field_template are only
     * used when the field is not grouped. Converters for report_field are always found regardless
     * of report_field_template.
     * 
     * @param reportFieldId
     * 
     * @return A list of ReportFieldConverterBeans, template converters first
     */
    public ArrayList<ReportFieldConverterBean> getConverters(Integer reportFieldId) {
        // Returns an empty list when the field is unknown or there are no converters.
        if (this.getFields() == null || this.getConverters() == null) {
            return new ArrayList<ReportFieldConverterBean>();
        }

        // get the field bean
        ReportFieldBean reportFieldBean = this.getFields().get(reportFieldId);

        // Template converters come first and only for ungrouped fields; the field's own converters
        // always follow.
        ArrayList<ReportFieldConverterBean> list = new ArrayList<ReportFieldConverterBean>();
        
        if (reportFieldBean == null)
            return list;
            
        // column converters are only valid when not grouping
        if(reportFieldBean.getGroupFunctionCode() == null || reportFieldBean.getGroupFunctionCode().trim().length() == 0) {
            // get converters
            list.addAll(this.getConverters("REPORTFIELDTEMPLATE", reportFieldBean.getFieldTemplateId(), "CONVERTER"));
        }

        // get converters for report_field itself too
        list.addAll(this.getConverters("REPORTFIELD", reportFieldId, "CONVERTER"));
        
        return list;
    }

    public ArrayList<Converter> setupConvertersForFilter(Integer filterId) throws Exception {
        // Builds ready-to-use converter objects for the filter's template. Each stored converter
        // row is turned into an object by class name and given the parameter values stored for it.
        ReportFieldTemplateBean template = this.getTemplateForFilter(filterId);

        ArrayList<Converter> list = new ArrayList<Converter>();

        if (template != null) {
            // get converters
            ArrayList<ReportFieldConverterBean> converterList = this.getConverters("REPORTFIELDTEMPLATE", template.getFieldTemplateId(), "CONVERTER");

            ConverterList converterFactory = ConverterList.getInstance();
            Map paramMap = null;

            ReportFieldConverterBean converterBean = null;
            ReportFieldParameterBean paramBean = null;
            Converter converter = null;            
            UserInputParameters.Parameter parameter = null;
            
            // loop through every converter
            Iterator<ReportFieldConverterBean> converterItr = converterList.iterator();
            while (converterItr.hasNext()) {
                converterBean = converterItr.next();
                
                // get the real converter object
                converter = converterFactory.getConverter(converterBean.getClassName());
                // A class name the factory does not know is logged and skipped, so the result can
                // be shorter than the stored list.
                if (converter == null) {
                    log.warn("Converter not found: " + converterBean.getClassName());
                    continue;
                }
                
                // look for parameter values
                if (converter.getParameters() != null) {
                    paramMap = this.getReportFieldParameters(converterBean);

                    // assign parameters
                    Iterator<UserInputParameters.Parameter> paramItr = converter.getParameters().iterator();
                    while (paramItr.hasNext()) {
                        parameter = paramItr.next();
                        
                        // does it have a matching value?
                        paramBean = (ReportFieldParameterBean)paramMap.get(parameter.getUniqueKey());
                        // Only parameters with a stored value are set; the rest keep the
                        // converter's defaults.
                        if (paramBean != null) {
                            converter.setParameterValue(parameter.getUniqueKey(), paramBean.getParameterValue());
                        }
                    }
                }
                
                // add the configured converter to the list
                list.add(converter);
            }            
        }
    
        return list;
    }

    /** Get the REPORTFIELD.ANALYTICALFUNCTION converter. */
    public ReportFieldConverterBean getAnalyticalFunction(Integer reportFieldId) {
        // Null and zero ids mean no field, so no lookup is made.
        if (reportFieldId == null || Const.ZERO.equals(reportFieldId)) {
            return null;
        }

        ArrayList<ReportFieldConverterBean> converters =
            this.getConverters("REPORTFIELD", reportFieldId,
                "ANALYTICALFUNCTION");

        ReportFieldConverterBean formatBean = null;
        // When several exist, the one with the lowest sequence number is taken.
        if (converters.size() > 0) {
            formatBean = converters.get(0);
        }

        return formatBean;
    }

    public void removeAnalyticalFunction (Integer reportFieldId) {
        // Removes the analytical function of a field together with its parameters.
        ReportFieldConverterBean bean = getAnalyticalFunction(reportFieldId);
        if(bean != null) {
            getConverters().remove(bean);
            // The parameter index by entity id is reset afterwards so later lookups do not see the
            // removed rows.
            getReportFieldParameters().removeAll(getReportFieldParameters(bean).values());
            
            // need to reset 
            reportDefinition.resetReportFieldsParametersByEnityId();
            
            // remove analytical function from child report of append
            Integer appendChildReportId = this.getAppendChildReportId(reportFieldId);
            // The linked field of an append sub-query loses its function as well, recursively.
            if (appendChildReportId != null) {
                ReportWrapperBean childWrapper = this.relatedReports.get(appendChildReportId);
                if (childWrapper != null) {
                    Integer appendChildFieldId = this.getAppendChildFieldId(reportFieldId);
                    if (appendChildFieldId != null) {
                        childWrapper.removeAnalyticalFunction(appendChildFieldId);
                    }
                }
            }            
            
            // if default column heading was set then remove it
            ReportFieldTemplateBean templateBean = getTemplateForField(reportFieldId);
            // A column heading equal to the one the function generated is cleared; a heading
            // edited by the user is kept.
            AnalyticalFunctionList list = AnalyticalFunctionList.getInstance();
            AnalyticalFunction function = list.getAnalyticalFunction(bean.getClassName());
            if (function != null && templateBean != null) {
                String heading = function.getColumnHeading(templateBean.getShortDescription());

                ReportFieldBean fieldBean = this.getFields().get(reportFieldId);
                if (fieldBean != null && fieldBean.getColumnHeading() != null) {
                    if (fieldBean.getColumnHeading().equals(heading)) {
                        fieldBean.setColumnHeading("");
                    }
                }
            }
        }
        
        // Prompted parameters for the field are cleared even when no function was found.
        getAdvFuncUserPromptedParams().clear(reportFieldId);
    }

    /**
     * Parameter filters of stored procedures and third-party sources cannot be omitted, and
     * neither can any filter of drag-and-drop SQL.
     */
    public boolean isAllowOmit(Integer filterId) {
        if((isStoredProcedure() || isThirdParty()) && "PARAMETER".equals(getTemplateForFilter(filterId).getRefRltshpTypeCode()))
            return false;
        else if(isDragDropSql())
            return false;
        
        // Without an ALLOWOMIT format a filter can be omitted; with one, only ALLOW and DEFAULT
        // allow it.
        ReportFormatBean format = getFormatForFilter(filterId, "ALLOWOMIT");
        if (format == null)
            return true;
            
        return "ALLOW".equals(format.getFormatCode()) 
            || "DEFAULT".equals(format.getFormatCode());
    }

    /**
     * Whether the user can be prompted for the values of the filter.
     * Filters of advanced function prompted parameters and DROPDOWN filters are never prompted.
     * 
     * @param filterId
     */
    public boolean isAllowPrompt(Integer filterId) {
        // Stored procedures, drag-and-drop SQL and advanced function prompts are never prompted
        // for freely.
        if(isStoredProcedure() || isDragDropSql() || getAdvFuncUserPromptedParams().getAllFilters().containsKey(filterId))
            return false;
        
        // Only filters with a prompt override can be prompted, and the override must allow it.
        ReportFilterBean filterBean = getPromptFilter(filterId);
        if(filterBean == null)
            return false;
        else if(!filterBean.allowPrompt(this))
            return false;

        ReportFieldTemplateBean templateBean = getTemplateForFilter(filterId);
        
        // Third-party sources must enable filter values for the column.
        if(isThirdParty())
        {
            if(!MIReportProcess.isThirdPartyFilterValueEnabled(getSource().getSourceId(), getReportView().getViewName(), templateBean.getColumnName()))
                return false;
        }
        
        // Date and timestamp metric fields are not prompted.
        if("METRIC".equals(templateBean.getFieldTypeCode()) && ("DATE".equals(templateBean.getDataTypeCode())
                || "TIMESTAMP".equals(templateBean.getDataTypeCode())))
            return false;
        
        ReportFormatBean fileterFormatBean = getFormatForFilter(filterId, "FILTERPROMPT");
        		
        String isAllowPrompt = null;
        
        if(fileterFormatBean==null){
        	isAllowPrompt=null;
        }else{
        	isAllowPrompt=fileterFormatBean.getFormatCode();
        }
        
        // Org reference code fields default to DROPDOWN when no FILTERPROMPT format is set, which
        // disables the free prompt.
        if(isAllowPrompt == null && OrgRefCodeFormatter.class.getName().equals(templateBean.getCustomDataType())) {
            isAllowPrompt = "DROPDOWN";
        }
        
        if("DROPDOWN".equals(isAllowPrompt)) {
            return false;
        }
        
        // Without an ALLOWPROMPT format, dates and timestamps are not prompted and other types
        // are; with one, only TRUE allows it.
        ReportFormatBean formatBean = getFormatForFilter(filterId, "ALLOWPROMPT");
        if (formatBean == null) {
            // only allow prompt if the data type is not a date
            if("DATE".equals(templateBean.getConvertedDataType()) || 
                    "TIMESTAMP".equals(templateBean.getConvertedDataType())) {
                return false;
            }
            return true;
        }
        return "TRUE".equals(formatBean.getFormatCode());
    }        

    /**
     * Refresh schedule of the report, never null.
     * 
     * @return Returns the refresh.
     */
    public ScheduleWrapperBean getRefresh() {
        if (reportDefinition.getRefresh() == null) {
            reportDefinition.setRefresh(new ScheduleWrapperBean());
        }
        
        return reportDefinition.getRefresh();
    }

    /**
     * Refresh schedule of the report
     * 
     * @param refresh The refresh to set.
     */
    public void setRefresh(ScheduleWrapperBean refresh) {
        reportDefinition.setRefresh(refresh);
    }

    /**
     * Refresh schedule of the filters, never null.
     * 
     * @return Returns the filterRefresh.
     */
    public ScheduleWrapperBean getFilterRefresh() {
        // Same lazy creation for the filter refresh schedule.
        if (reportDefinition.getFilterRefresh() == null) {
            reportDefinition.setFilterRefresh(new ScheduleWrapperBean());
        }
        
        return reportDefinition.getFilterRefresh();
    }

    /**
     * Refresh schedule of the filters
     * 
     * @param filterRefresh The filterRefresh to set.
     */
    public void setFilterRefresh(ScheduleWrapperBean filterRefresh) {
        reportDefinition.setFilterRefresh(filterRefresh);
    }

    /**
     * @return Returns the zoomLevel.
     */
    public HashMap<Integer, Integer> getZoomLevel() {
        // Zoom level, zoom position and last run size maps are created on first read and keyed by
        // chart id.
        if (zoomLevel == null)
            zoomLevel = new HashMap<Integer, Integer>();
        return zoomLevel;
    }

    /**
     * @param zoomLevel The zoomLevel to set.
     */
    public void setZoomLevel(HashMap<Integer, Integer> zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * @return Returns the zoomX.
     */
    public HashMap<Integer, Double> getZoomX() {
        if (zoomX == null)
            zoomX = new HashMap<Integer, Double>();
        return zoomX;
    }

    /**
     * @param zoomX The zoomX to set.
     */
    public void setZoomX(HashMap<Integer, Double> zoomX) {
        this.zoomX = zoomX;
    }

    /**
     * @return Returns the zoomY.
     */
    public HashMap<Integer, Double> getZoomY() {
        if (zoomY == null)
            zoomY = new HashMap<Integer, Double>();
        return zoomY;
    }

    /**
     * @param zoomY The zoomY to set.
     */
    public void setZoomY(HashMap<Integer, Double> zoomY) {
        this.zoomY = zoomY;
    }

    /**
     * @return Returns the widthAtLastRun.
     */
    public HashMap<Integer, Double> getWidthAtLastRun() {
        if (widthAtLastRun == null)
            widthAtLastRun = new HashMap<Integer, Double>();
        return widthAtLastRun;
    }
    /**
     * @param widthAtLastRun The widthAtLastRun to set.
     */
    public void setWidthAtLastRun(HashMap<Integer, Double> widthAtLastRun) {
        this.widthAtLastRun = widthAtLastRun;
    }

    /**
     * @return Returns the heightAtLastRun.
     */
    public HashMap<Integer, Double> getHeightAtLastRun() {
        if (heightAtLastRun == null)
            heightAtLastRun = new HashMap<Integer, Double>();
        return heightAtLastRun;
    }
    /**
     * @param heightAtLastRun The heightAtLastRun to set.
     */
    public void setHeightAtLastRun(HashMap<Integer, Double> heightAtLastRun) {
        this.heightAtLastRun = heightAtLastRun;
    }

    /**
     * Transient, so it is recreated empty after deserialisation.
     */
    public HashMap<Integer, Rectangle2D> getLastMapArea() {
        if (lastMapArea == null)
            lastMapArea = new HashMap<Integer, Rectangle2D>();
        return lastMapArea;
    }

	public void setLastMapArea(HashMap<Integer, Rectangle2D> lastMapArea) {
		this.lastMapArea = lastMapArea;
	}

	// key format: entityCode|entityId|formatTypeCode|...
	public String getMappedFormat(String key) {
		// Reads a format through a key of the form entity|id|type and applies the format table's
		// default when no row exists. Example: KPI||KPITYPE has an empty id, which fails to parse
		// and stays null.
		ReportFormatBean format = getReportFormat(key);
		String[] parts = key.split("\\|", -1);
		String entityCode = parts[0];
		Integer entityId = null;
		try {
			entityId = Integer.valueOf(parts[1]);
		} catch (Exception ex) {}
		String formatTypeCode = parts[2];
		// The format table says which column holds the value and gives a default; without a table
		// entry only the format code is used.
		ReportFormatFilter filter = FormatTables.findFilter(entityCode, formatTypeCode);
		if (filter == null) {
			if (format == null) {
				return null;
			}
			return format.getFormatCode();
		}
		if (format == null) {
			// Text alignment is derived when nothing is stored: pivot column fields centre, pivot
			// measures right align, and other measures right align.
			if ("REPORTFIELD".equals(entityCode) && "TEXTALIGN".equals(formatTypeCode)) {
				String align = null;
				ReportFieldBean rfb = getFields().get(entityId);
				if (rfb != null) {
					if ("PIVOT".equals(getReportHeader().getDataOutputCode())) {
						if ("COLUMN".equals(rfb.getOutputLocationCode())) {
							align = "CENTER";
						} else if ("MEASURE".equals(rfb.getOutputLocationCode())
								|| "ROWMEASURE".equals(rfb.getOutputLocationCode())) {
							align = "RIGHT";
						}
					} else {
						ReportFieldTemplateBean rftb = getReportFieldTemplates().get(rfb.getFieldTemplateId());
						// And binds tighter than or here, so count and count-distinct fields right
						// align even when no template is found.
						if (rftb != null && "MEASURE".equals(rftb.getFieldTypeCode())
								|| "COUNT".equals(rfb.getGroupFunctionCode())
								|| "COUNTDISTINCT".equals(rfb.getGroupFunctionCode())) {
							align = "RIGHT";
						}
					}
				}
				// Any other field is left aligned.
				if (align == null) {
					align = "LEFT";
				}
				return align;
			}
			return filter.getDefaultValue();
		}
		// Column 1 is the format code, 2 the integer value as text with empty text for null, and 3
		// the description.
		switch (filter.getUsingField()) {
			case 1:
				return format.getFormatCode();
			case 2:
				return format.getFormatValue() == null ? "" : format.getFormatValue().toString();
			case 3:
				return format.getDescription();
			default:
				return format.getFormatCode();
		}
	}

	public void setMappedFormat(String key, String value) {
		synchronized (this) {
			// Writes a format through the same key form, creating the row when missing. The lock
			// keeps the lookup and the add together.
			ReportFormatBean format = getReportFormat(key);
			// Parts 0 to 6 of the reconstructed key are entity, id, type, field, chart, series and
			// axis; blank text parts become null and numbers that fail to parse stay null.
			String[] parts = ReportFormatBean.reconstructReportKey(key).split("\\|", -1);
			String entityCode = parts[0];
			if (entityCode != null && entityCode.trim().length() == 0) {
				entityCode = null;
			}
			Integer entityId = null;
			try {
				entityId = Integer.valueOf(parts[1]);
			} catch (Exception ex) {}
			String formatTypeCode = parts[2];
			if (formatTypeCode != null && formatTypeCode.trim().length() == 0) {
				formatTypeCode = null;
			}
			Integer fieldId = null;
			try {
				fieldId = Integer.valueOf(parts[3]);
			} catch (Exception ex) {}
			Integer chartId = null;
			try {
				chartId = Integer.valueOf(parts[4]);
			} catch (Exception ex) {}
			Integer seriesId = null;
			try {
				seriesId = Integer.valueOf(parts[5]);
			} catch (Exception ex) {}
			String axisCode = parts[6];
			if (axisCode != null && axisCode.trim().length() == 0) {
				axisCode = null;
			}
			// A new row gets this report's id and is appended to the live format list.
			if (format == null) {
				format = new ReportFormatBean();
				format.setReportId(getReportHeader().getReportId());
				format.setEntityCode(entityCode);
				format.setEntityId(entityId);
				format.setFormatTypeCode(formatTypeCode);
				format.setFieldId(fieldId);
				format.setChartId(chartId);
				format.setSeriesId(seriesId);
				format.setAxisCode(axisCode);
				getReportFormatList().add(format);
			}
			ReportFormatFilter filter = FormatTables.findFilter(entityCode, formatTypeCode);
			if (filter == null) {
				format.setFormatCode(value);
			} else {
				// The table decides which column the value goes in, as in getMappedFormat.
				switch (filter.getUsingField()) {
					case 1:
						format.setFormatCode(value);
						break;
					case 2:
						// For integer-valued types a value that does not parse, such as an empty
						// string, removes the row, so setSortField's empty values delete such
						// rows.
						try {
							if (value == null) {
								format.setFormatValue(null);
							} else {
								format.setFormatValue(Integer.valueOf(value));
							}
						} catch (Exception ex) {
							getReportFormatList().remove(format);
						}
						break;
					case 3:
						format.setDescription(value);
						break;
					default:
						format.setFormatCode(value);
						break;
				}
			}
		}
	}

	// key format: fieldId|className|parameterKey
	public String getMappedFormatParameter(String key) {
		String[] parts = key.split("\\|", -1);
		ReportFieldParameterBean rfpb = getMergedFieldParameters(Integer.valueOf(parts[0]), parts[1]).get(parts[2]);
		if (rfpb == null) {
			return null;
		}
		return rfpb.getParameterValue();
	}

	/**
	 * Writes a report-level parameter for a field, reusing a matching row of this view, field,
	 * class and key with a non-zero report id.
	 */
	public void setMappedFormatParameter(String key, String value) {
		String[] parts = key.split("\\|", -1);
		Integer fieldId = Integer.valueOf(parts[0]);
		ReportFieldParameterBean rfpb = null;
		if (getReportFieldParameters() == null) {
			setReportFieldParameters(new ArrayList<ReportFieldParameterBean>());
		}
		for (ReportFieldParameterBean param : getReportFieldParameters()) {
			if (getReportHeader().getViewId().equals(param.getViewId()) && param.getReportId() != null
					&& !Const.ZERO.equals(param.getReportId()) && "REPORTFIELD".equals(param.getEntityTypeCode())
					&& fieldId.equals(param.getEntityId()) && parts[1].equals(param.getClassName())
					&& parts[2].equals(param.getParameterKey())) {
				rfpb = param;
				break;
			}
		}
		// A new row is user visible and added to the definition's list.
		if (rfpb == null) {
			rfpb = new ReportFieldParameterBean();
			rfpb.setViewId(getReportHeader().getViewId());
			rfpb.setReportId(getReportHeader().getReportId());
			rfpb.setEntityTypeCode("REPORTFIELD");
			rfpb.setEntityId(fieldId);
			rfpb.setClassName(parts[1]);
			rfpb.setParameterKey(parts[2]);
			rfpb.setUserVisible(Boolean.TRUE);
			getReportFieldParameters().add(rfpb);
			// Resets the entity-id index so lookups see the new row.
			reportDefinition.resetReportFieldsParametersByEnityId();
		}
		rfpb.setParameterValue(value);
	}
	
	/**
	 * Value object for one date or date range annotation on a chart, with its visibility, tag and
	 * filter settings.
	 */
	public static class DateAnnotation implements Serializable {

		private int key;
		private String text;
		private String dateType;
		private java.util.Date startDate;
		private java.util.Date endDate;
		private TextEntityBean teb;
		private String visibility;
		private String level;
		private String rangeColour;
		private String tag;
		private boolean visible;
		private boolean parentOwned;
		
		private String usingFilter;
		private String filterVal;
		private String filterDisplayVal;
		
		// List of users that this annotation is visible to
		private ArrayList<Integer> visToUsers;

		// List of groups that this annotation is visible to
		private ArrayList<Integer> visToGroups;
		
		private String modifierName;
		
		public DateAnnotation(
				int key
				, String text
				, String dateType
				, java.util.Date startDate
				, java.util.Date endDate
				, TextEntityBean teb
				, String visibility
				, String level
				, String rangeColour
				, String tag
				, boolean parentOwned 
				, String usingFilter
				, String filterVal
				, String filterDisplayVal
				, ArrayList<Integer> visToUsers
				, ArrayList<Integer> visToGroups
				, String modifierName
		) {
			this.key = key;
			this.text = text;
			this.dateType = dateType;
			this.startDate = startDate;
			this.endDate = endDate;
			this.teb = teb;
			this.visibility = visibility;
			this.level = level;
			this.rangeColour= rangeColour;
			this.tag = tag;
			// New annotations start hidden; getDateAnnotation ignores them until setVisible(true).
			this.visible = false;
			this.parentOwned = parentOwned;
			this.usingFilter = usingFilter;
			this.filterVal = filterVal;
			this.filterDisplayVal = filterDisplayVal;
			
			this.visToUsers = visToUsers;
			this.visToGroups = visToGroups;
			
			this.modifierName = modifierName;
		}
		
		public int getKey() {
			return key;
		}
		public void setKey(int key) {
			this.key = key;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		} 
		public String getDateType() {
			return dateType;
		}
		public void setDateType(String dateType) {
			this.dateType = dateType;
		}
		public java.util.Date getStartDate() {
			return startDate;
		}
		public void setStartDate(java.util.Date startDate) {
			this.startDate = startDate;
		}
		public java.util.Date getEndDate() {
			return endDate;
		}
		public void setEndDate(java.util.Date endDate) {
			this.endDate = endDate;
		}
		public TextEntityBean getTeb() {
			return teb;
		}
		public void setTeb(TextEntityBean teb) {
			this.teb = teb;
		}
		public String getVisibility() {
			return visibility;
		}
		public void setVisibility(String visibility) {
			this.visibility = visibility;
		}
		public String getLevel() {
			return level;
		}
		public void setLevel(String level) {
			this.level = level;
		}
		
		public String getRangeColour() {
			return rangeColour;
		}
		
		public void setRangeColour(String rangeColour) {
			this.rangeColour = rangeColour;
		}	
		
		public String getTag() {
			return tag;
		}
		
		public void setTag(String tag) {
			this.tag = tag;
		}
		
		public boolean getVisible() {
			return this.visible;
		}
		
		public void setVisible(boolean visible) {
			this.visible = visible;
		}
		
		/**
		 * Only read here; no setter changes it after construction.
		 */
		public boolean getParentOwned() {
			return this.parentOwned;
		}
		
		public String getUsingFilter() {
			return usingFilter;
		}

		public void setUsingFilter(String usingFilter) {
			this.usingFilter = usingFilter;
		}

		public String getFilterVal() {
			return filterVal;
		}

		public void setFilterVal(String filterVal) {
			this.filterVal = filterVal;
		}
		public String getFilterDisplayVal() {
			return filterDisplayVal;
		}

		public void setFilterDisplayVal(String filterDisplayVal) {
			this.filterDisplayVal = filterDisplayVal;
		}

		/**
		 * Created empty on first read and stored, so adds to the returned list persist.
		 */
		public ArrayList<Integer> getVisToUsers() {
			if (visToUsers==null) {
				visToUsers = new ArrayList<Integer>();
			}
			return visToUsers;
		}

		public void setVisToUsers(ArrayList<Integer> visToUsers) {
			this.visToUsers = visToUsers;
		}

		public ArrayList<Integer> getVisToGroups() {
			if (visToGroups==null) {
				visToGroups = new ArrayList<Integer>();
			}
			return visToGroups;
		}

		public void setVisToGroups(ArrayList<Integer> visToGroups) {
			this.visToGroups = visToGroups;
		}

		public String getModifierName() {
			return modifierName;
		}

		public void setModifierName(String modifierName) {
			this.modifierName = modifierName;
		}
	}

	/**
	 * Inner, not static, so matching can call the enclosing report's getFields, findColumn and
	 * getMappedFormatParameter. Children are filters or nested groups in bracket order, and parent
	 * lets the builder step back out when a bracket closes.
	 */
	private class AlertFilterGroup implements
			Serializable {
		private static final int OPERATOR_AND = 1;
		private static final int OPERATOR_OR = 2;
		
		/**
		 * List of either ReportFilterBeans or AlertFilterGroups
		 */
		private ArrayList<Object> children = null;
		/**
		 * Null for the root group.
		 */
		private AlertFilterGroup parent = null;

		public AlertFilterGroup(AlertFilterGroup parent) {
			this.parent = parent;
			this.children = new ArrayList<Object>();
		}

		public ArrayList<Object> getChildren() {
			return children;
		}

		public void setChildren(ArrayList<Object> children) {
			this.children = children;
		}
		
		/**
		 * Creates a nested group for an opening bracket and returns it so later filters go inside.
		 */
		public AlertFilterGroup addChildGroup() {
			AlertFilterGroup g = new AlertFilterGroup(this);
			children.add(g);
			return g;
		}
		
		public void addFilter(ReportFilterBean rfb) {
			children.add(rfb);
		}
		
		/**
		 * Returns to the enclosing group when a bracket closes.
		 */
		public AlertFilterGroup getParent2() {
			return parent;
		}

		public void setParent2(AlertFilterGroup parent) {
			this.parent = parent;
		}
		
		// NOTE: assumes each child has the same operation type
		public int getOperator() {
			// Taken from the first child, looking into a nested group when the first child is one.
			// A group needs at least one child here.
			Object child = children.get(0);
			if (child instanceof ReportFilterBean) {
				ReportFilterBean rfb = (ReportFilterBean) child;
				if (rfb.getWhereClauseOperator().equals("AND")) {
					return OPERATOR_AND;
				} else if (rfb.getWhereClauseOperator().equals("OR")) {
					return OPERATOR_OR;
				}
			} else if (child instanceof AlertFilterGroup) {
				AlertFilterGroup grp = (AlertFilterGroup) child;
				return grp.getOperator();	
			}
			// Any other operator or child type falls back to AND.
			log.warn("Unknown Child Type in Alert Child list");
			return OPERATOR_AND;	
		}
		
		/**
		 * Folds the children left to right without operator precedence. Example: children T, then
		 * F with OR, then F with AND give T or F, then that and F, so A OR B AND C acts as (A OR
		 * B) AND C. An empty group gives false.
		 */
		public boolean matches(Object[] row, Object[][] rows, ReportAlertBean rab) {
			Boolean r = null;
			Iterator<Object> it = children.iterator();
			while ( it.hasNext()) {
				Object child = it.next();
				Object indicatorValue = null;
				boolean rfbResult = false;			
				if (child instanceof ReportFilterBean) {
					ReportFilterBean rfb = (ReportFilterBean) child;
					
					// Custom formatters that compare against formatted text get this field's
					// parameters before rendering.
					ReportFieldBean rfdb = getFields().get(rfb.getFieldId());
					CustomFormatter cf = UserInputParametersProcess.getCustomFormatter(rfdb.getCustomDataType());
					if (cf.compareConditionalAgainstFormattedValue()) {
						for (UserInputParameters.Parameter param : cf.getParameters()) {
							cf.setParameterValue(param.getUniqueKey(), 
									getMappedFormatParameter(rfdb.getFieldId() +"|"+ rfdb.getCustomDataType() + "|" +  param.getUniqueKey()));			
						}
					}					
					
					// A field missing from the result columns makes the whole group fail at once.
					int colIdx = findColumn(rfb.getFieldId());
					if (colIdx<0) {
						return false;
					} else {
						// Compare-column alerts compare the cell with another cell of the same
						// row.
						if ("COMPARECOLUMN".equals(rab.getValueTypeCode())) {
							int compareColIdx = findColumn(rfb.getCompareFieldId());
							
							if (compareColIdx<0) {
								return false;
							}
							rfbResult = rfb.alertValueMatch(row[colIdx], row[compareColIdx]);
						} else {
							Object value = null;
							// Raw value alerts may compare the formatted text, rendered in mode 2,
							// instead of the stored value.
							if ("VALUE".equals(rab.getValueTypeCode())) {
								value = row[colIdx];
								
								if (null != cf && cf.compareConditionalAgainstFormattedValue()) {
									try {
										value = cf.render(value, 2);
									} catch (Exception ex) {
										log.error(ex,ex);
									}	
								}
							} else if ("PERCENTOFMAX".equals(rab.getValueTypeCode())) {
								// Percentage alerts compute the value against all rows or another
								// column before matching.
								value = getPercentOfMaxValue(rows, colIdx, row[colIdx]);
							} else if ("PERCENTOFTOTAL".equals(rab.getValueTypeCode())) {
								value = getPercentOfTotalValue(rows, colIdx, row[colIdx]);
							} else if ("PERCENTOFCOLUMN".equals(rab.getValueTypeCode())) {
								int compareColIdx = findColumn(rfb.getCompareFieldId());
								value = getPercentOfColumn(row, colIdx, compareColIdx);
							}
							rfbResult = rfb.alertMatch(value, ReportWrapperBean.this, row);
						} 
					}
					// The first child sets the result; later filters combine with their own where
					// clause operator.
					if (r==null) {
						r = rfbResult;
					} else {
						if (rfb.getWhereClauseOperator().equals("AND")) {
							r = r && rfbResult;
						} else if (rfb.getWhereClauseOperator().equals("OR")) {
							r = r || rfbResult;
						}
					}
				} else if (child instanceof AlertFilterGroup){
					AlertFilterGroup grp = (AlertFilterGroup) child;
					rfbResult = grp.matches(row, rows, rab);
					
					// Nested groups combine with the operator of their own first child.
					int operator = grp.getOperator();
					if (r==null) {
						r = new Boolean(rfbResult);
					} else {
						switch (operator) {
							case OPERATOR_AND:
								r = r && rfbResult;
									
								break;
							case OPERATOR_OR:
								r = r || rfbResult;
	
								break;
							default:
								break;
						}
					}
				} 
			}
			if (r==null) {
				return false;
			}
			return r.booleanValue();
		}

		/**
		 * Writes the tree as text: each filter as operator, column name, column operator and
		 * display value, and nested groups in parentheses. A missing template prints null as the
		 * column.
		 */
		public String toWhereClause(ReportWrapperBean rwb) {
			StringBuffer sb = new StringBuffer(2000);
			Iterator<Object> it = children.iterator();
			while ( it.hasNext()) {
				Object child = it.next();
				if (child instanceof ReportFilterBean) {
					ReportFilterBean rfb = (ReportFilterBean) child;
					ReportFieldTemplateBean rft = rwb.getTemplateForField(rfb.getFieldId());
					sb.append(rfb.getWhereClauseOperator());
					sb.append(" ");
					if (rft == null){
						sb.append("null");
					} else {
						sb.append(rft.getColumnName());
					}
					sb.append(" ");
					sb.append(rfb.getColumnOperator());
					sb.append(" ");
					sb.append(rfb.getDisplayString(rwb, null, null));
					sb.append(" ");
					
				} else if (child instanceof AlertFilterGroup){
					sb.append(" ( ");
					AlertFilterGroup grp = (AlertFilterGroup) child;
					sb.append(grp.toWhereClause(rwb));
					sb.append(" ) ");
				}
			}
			return sb.toString();
		}
	}
	
	
	/**
	 * Picks the percentage helper for the alert's value type; null for other types.
	 */
	public Number getPercentValue(ReportAlertBean rab, Object[][] rows, Object[] row, Object value) {
		int colIdx = findColumn(rab.getFieldId());
		if ("PERCENTOFMAX".equals(rab.getValueTypeCode())) {
			return getPercentOfMaxValue(rows, colIdx, value);
		} else if ("PERCENTOFTOTAL".equals(rab.getValueTypeCode())) {
			return getPercentOfTotalValue(rows, colIdx, value);
		} else if ("PERCENTOFCOLUMN".equals(rab.getValueTypeCode())) {
			// the first logic filter holds the compare column
			int compareColIdx = findColumn(rab.getLogicFilters().get(0).getCompareFieldId());
			// Percent of column reads the compare field from the alert's first logic filter.
			return getPercentOfColumn(row, colIdx, compareColIdx);
		}
		return null;
	}
	
	/**
	 * Returns value times 100 divided by the column maximum, to 10 decimal places. Example: cells
	 * 10, 40 and 20 with value 20 give 50.0000000000. Null cells are skipped; a null or
	 * non-numeric value or null rows give null.
	 */
	private BigDecimal getPercentOfMaxValue(Object[][] rows, int colIdx,
			Object compareValue) {
		if (compareValue == null) {
			return null;
		}
		if (!(compareValue instanceof Number)) {
			return null;
		}
		BigDecimal maxValue = null;
		Object value = null;
		
		if (rows == null) {
			return null;			
		}
		// Non-BigDecimal cells are converted through their string form.
		for (Object[] row: rows) {
			if (row[colIdx] != null) {
				if (row[colIdx] instanceof BigDecimal) {
					value = (BigDecimal) row[colIdx];
				} else {
					value = new BigDecimal(row[colIdx].toString());
				}
				if (maxValue == null) {
					maxValue = (BigDecimal) value;
				} else {
					maxValue = maxValue.max( (BigDecimal) value);
				}
			}
		}
		if (maxValue ==null) {
			return null;
		}
		// A zero maximum gives zero rather than dividing.
		if (maxValue.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal compareDecimal;
		if (compareValue instanceof BigDecimal) {
			compareDecimal = (BigDecimal) compareValue;
		} else {
			compareDecimal = new BigDecimal(compareValue.toString());
		}
		return compareDecimal.multiply(new BigDecimal("100")).divide(maxValue, 10, RoundingMode.HALF_UP);
	}
	
	/**
	 * Returns value times 100 divided by the column total, to 10 places. Example: cells 10, 40 and
	 * 50 with value 40 give 40.0000000000.
	 */
	private BigDecimal getPercentOfTotalValue(Object[][] rows, int colIdx,
			Object compareValue) {
		if (compareValue == null) {
			return null;
		}
		if (rows == null) {
			return null;			
		}
		if (!(compareValue instanceof Number)) {
			return null;
		}
		
		BigDecimal totalValue = Const.BDZERO;
		Object value = null;		
		for (Object[] row: rows) {
			if (row[colIdx] != null) {
				if (row[colIdx] instanceof BigDecimal) {
					value = (BigDecimal) row[colIdx];
				} else {
					value = new BigDecimal(row[colIdx].toString());
				}
				totalValue = totalValue.add((BigDecimal)value);				
			}
		}
		// Unlike the maximum helper, a zero total gives null.
		if (totalValue.compareTo(Const.BDZERO) == 0) {
			return null;
		}
		BigDecimal compareDecimal;
		if (compareValue instanceof BigDecimal) {
			compareDecimal = (BigDecimal) compareValue;
		} else {
			compareDecimal = new BigDecimal(compareValue.toString());
		}
		return compareDecimal.multiply(new BigDecimal("100")).divide(totalValue, 10, RoundingMode.HALF_UP);
	}
	
	/**
	 * Returns value times 100 divided by another cell of the row, to 10 places. Example: 30 and
	 * 120 give 25.0000000000.
	 */
	private Number getPercentOfColumn(Object[] row, int colIdx, int compareColIdx) {
		if (row == null) {
			return null;
		}
		Object value = row[colIdx];
		if (value == null) {
			return null;
		}
		
		if (!(value instanceof Number)) {
			return null;
		}

		Object compareValue = null;
		BigDecimal compareDecimal = null;
		BigDecimal valueDecimal;
		
		// A null compare cell, or one that does not parse as a number, gives null.
		if (row[compareColIdx] == null) {
			return null;
		}
		if (row[compareColIdx] instanceof BigDecimal) {
			compareDecimal = (BigDecimal) row[compareColIdx];
		} else {
			try {
				compareDecimal = new BigDecimal(row[compareColIdx].toString());
			} catch (Exception ex){
				return null;
			}
		}

		if (value instanceof BigDecimal) {
			valueDecimal = (BigDecimal) value;
		} else {
			valueDecimal = new BigDecimal(value.toString());
		}
		// A zero divisor gives positive infinity for a value of zero or more and negative infinity
		// below zero, so 5 over 0 is positive infinity and -5 over 0 negative infinity.
		if (compareDecimal.compareTo(BigDecimal.ZERO) == 0) {
			if (valueDecimal.compareTo(BigDecimal.ZERO) >= 0) {
				return Double.POSITIVE_INFINITY;
			}
			return Double.NEGATIVE_INFINITY;
		}

		return valueDecimal.multiply(new BigDecimal("100")).divide(compareDecimal, 10, RoundingMode.HALF_UP);
	}
	
	/**
	 * Created empty on first use and returned as the definition's own map.
	 */
	public Map<Integer, ReportFilterBean> getDashFilters() {
		if (reportDefinition.getDashFilters() == null) {
			reportDefinition.setDashFilters(new HashMap<Integer, ReportFilterBean>());
		}
		return reportDefinition.getDashFilters();
	}

	public void setDashFilters(Map<Integer, ReportFilterBean> dashFilters) {
		reportDefinition.setDashFilters(dashFilters);
	}
	
	public Map<Integer, String[]> getDashFilterValues() {
		if (dashFilterValues==null) {
			dashFilterValues = new HashMap<Integer, String[]>();
		}
		return dashFilterValues;
	}

	public void setDashFilterValues(Map<Integer, String[]> dashFilterValues) {
		this.dashFilterValues = dashFilterValues;
	}
	/**
	 * True when any SUBQUERY association is placed as APPEND, APPENDLEFT or APPENDINNER.
	 */
	public boolean hasAppendSubQueries() {
		if (getRabList() == null) {
			return false;
		}
		for (ReportAssociateBean rab:getRabList()) {
			if ("SUBQUERY".equals(rab.getRltshpTypeCode())) {
				if ("APPEND".equals(rab.getPlacementCode())
						|| "APPENDLEFT".equals(rab.getPlacementCode())
						|| "APPENDINNER".equals(rab.getPlacementCode()) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when any SUBQUERY association is placed as UNION or UNIONALL.
	 */
	public boolean hasUnionSubQueries() {
		if (getRabList() == null) {
			return false;
		}
		for (ReportAssociateBean rab:getRabList()) {
			if ("SUBQUERY".equals(rab.getRltshpTypeCode())) {
				if ("UNION".equals(rab.getPlacementCode())
						|| "UNIONALL".equals(rab.getPlacementCode())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * False when the field has no template anywhere in this report or its appended child.
	 */
	public boolean calcFieldUsesOtherSources(Integer fieldId) {
		ReportFieldTemplateBean rftb = getTemplateForField(fieldId);		
		if (rftb == null) {
			return false;
		}
		return calcFieldUsesOtherSources(rftb);
	}
	
	
	/**
	 * Determine if a calculated field uses fields from other sources
	 * 
	 * @param templateBean
	 * @return
	 */
	public boolean calcFieldUsesOtherSources(ReportFieldTemplateBean templateBean)  {
		
		// Check if this is a calculated field or not
		if (!"CALCFIELD".equals(templateBean.getRefRltshpTypeCode()) && !"CALCFIELDSIMPLE".equals(templateBean.getRefRltshpTypeCode()))
			return false;
		
		// Get the validation function
		if (templateBean.getValidationFunctionName() == null)
			return false;
		
		// We are dealing with a dynamic calculation
		Matcher matcher = MIReportGeneratorProcess.CALC_FIELD_PATTERN.matcher(templateBean.getValidationFunctionName());
	
		// Only CALCFIELD and CALCFIELDSIMPLE templates with a validation function are scanned;
		// each FIELDID reference of the expression is checked for an append sub-query.
		Integer parentReportId = null;
		ReportWrapperBean sourceReport = null;
		// Get the dependent report id if this is a child report field
		try {
			while (matcher.find()) {
				if ("FIELDID".equals(matcher.group(1)))  {
					// References to master query fields have no append child and are skipped.
					parentReportId = getAppendChildReportId(Integer.valueOf(matcher.group(2)));  // Returns the REPORTID of the source report
					if (parentReportId == null || Const.ZERO.equals(parentReportId))
						continue;
					
					sourceReport = relatedReports.get(parentReportId);
					
					// The calc field depends on something in the report field list then
					// if the related report is an adhoc, parameter or subquery
					if (this.isReportFromReport() || sourceReport.isReportFromReport()) {
						// Either side being a report-on-report counts as another source.
						return true;
					} else {
						// The calc field depends on another report so check if it is an inline subquery or not
						ReportAssociateBean myRab = null;
						// Otherwise the association of that child decides, through the advanced
						// sub-query test.
						for(ReportAssociateBean rab : getRabList())  {
							if (parentReportId.equals(rab.getChildReportId())) {
								myRab = rab;
								break;
							}	
						}
						
						if (MIReportProcess.isAdvancedSubquery(null, this, myRab))
							return true;
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and the method then returns false.
			log.error("Error: " + e, e);
		}
		
		return false;
	}
	
	public boolean isParentFilterWarning()  {
		return reportDefinition.isParentFilterWarning();
	}
	
	public void setParentFilterWarning(boolean flag)  {
		reportDefinition.setParentFilterWarning(flag);
	}
	
	public Integer getPeriodTraverseOffset() {
		return periodTraverseOffset;
	}

	public void setPeriodTraverseOffset(Integer periodTraverseOffset) {
		this.periodTraverseOffset = periodTraverseOffset;
	}

	/**
	 * Active whenever a traversal filter id is set.
	 */
	public boolean isPeriodTravesal() {
		return periodTraversal != null;
	}
	
	public void setPeriodTravesal(Integer periodTraversal) {
		this.periodTraversal = periodTraversal;
	}
	public Integer getPeriodTravesal() {
		return periodTraversal;
	}
	
	/**
	 * This and the three methods below read the traversal settings from the FILTER formats of the
	 * traversal filter; each gives null when its format is missing.
	 */
	public String getPeriodCode()  {
		ReportFormatBean periodTimeCType = getFormatForFilter(periodTraversal, "TRAVERSALTIMECODE");
		if (periodTimeCType != null)
			return periodTimeCType.getFormatCode();
		
		return null;
	}
	
	public Integer getPeriodLowBound() {
		ReportFormatBean periodLowBound = getFormatForFilter(periodTraversal, "TRAVERSALLOWERBOUND");
		if (periodLowBound != null)
			return periodLowBound.getFormatValue();
		
		return null;
	}
	
	public Integer getPeriodHighBound() {
		ReportFormatBean periodHighBound = getFormatForFilter(periodTraversal, "TRAVERSALUPPERBOUND");
		if (periodHighBound != null)
			return periodHighBound.getFormatValue();
		
		return null;
	}
	
	public Integer getPeriodInterval () {
		ReportFormatBean periodInterval = getFormatForFilter(periodTraversal, "TRAVERSALTIMEINTERVAL");
		if (periodInterval != null)
			return periodInterval.getFormatValue();
		
		return null;
	}
	
	public HashMap<String, Object> getPeriodTraversalAttributes() {
		if (periodTraversalAttributes == null) {
			periodTraversalAttributes = new HashMap<String, Object>();
		}
		return periodTraversalAttributes;
	}

	public void setPeriodTraversalAttributes(
			HashMap<String, Object> periodTraversalAttributes) {
		this.periodTraversalAttributes = periodTraversalAttributes;
	}

	/**
	 * Does this report have at least one section where tabs have been specified?
	 * @return
	 */
	public boolean isSectionTabbed()  {
		// True when any BREAK field has a SECTIONTAB format of TRUE.
		ReportFormatBean format = null;
		
	
		// Iterate through the fields
		for(ReportFieldBean field : this.getFields().values())  {
			if (!"BREAK".equals(field.getOutputLocationCode()))
				continue;
			
			format = getReportFormat("REPORTFIELD", field.getFieldId(), "SECTIONTAB");
			if (format != null && "TRUE".equals(format.getFormatCode()))
				return true;
		}
		return false;
	}
	
	/**
	 * Get the section field that has been tabbed
	 * @return A report field
	 */
	public ReportFieldBean getTabbedSectionField() {
		// Returns the first such BREAK field in map order.
		ReportFormatBean format = null;
		
		// Iterate through the fields
		for(ReportFieldBean field : this.getFields().values())  {
			if (!"BREAK".equals(field.getOutputLocationCode()))
				continue;
			
			format = getReportFormat("REPORTFIELD", field.getFieldId(), "SECTIONTAB");
			if (format != null && "TRUE".equals(format.getFormatCode()))
				return field;
		}
		return null;
	}
	
	/**
	 * Does this report have a section field that is neither tabbed nor paged?
	 * 
	 * @return
	 */
	public boolean hasSinglePagedSection() {
		// True when some BREAK field is neither tabbed nor paged.
		ReportFormatBean format = null;
		
		// Iterate through the fields
		for(ReportFieldBean field : this.getFields().values())  {
			if (!"BREAK".equals(field.getOutputLocationCode()))
				continue;
			
			format = getReportFormat("REPORTFIELD", field.getFieldId(), "SECTIONTAB");
			if (format != null && "TRUE".equals(format.getFormatCode()))
				continue;
			
			format = getReportFormat("REPORTFIELD", field.getFieldId(), "SECTIONPAGE");
			if (format != null && "TRUE".equals(format.getFormatCode()))
				continue;
			
			// Found a section field with no indicator for tabbing
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Sections are defined by sectioned fields
	 * @return
	 */
	public boolean isReportSectioned()  {
		// Iterate through the fields
		for(ReportFieldBean field : this.getFields().values())  {
			// Any BREAK field makes the report sectioned.
			if ("BREAK".equals(field.getOutputLocationCode()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Set the number of tab pages
	 * @param tabPages
	 */
	public void setTabPages(int tabPages)  {
		this.tabPages = tabPages;
	}
	
	/**
	 * @return The number of tabs in the report
	 */
	public int getTabPages()  {
		return tabPages;
	}
	public BirtReport getBirtReport() {
		return reportDefinition.getBirtReport();
	}
	public void setBirtReport(BirtReport birtReport) {
		this.reportDefinition.setBirtReport(birtReport);
	}
	
	
	public HashMap<Integer,Boolean> getDisplayLayers() {
		if (displayLayers == null)  {
			displayLayers = new HashMap<Integer,Boolean>();
		}
		return displayLayers;		
	}
	
	public void setDisplayLayers(HashMap<Integer,Boolean> displayLayers) {
		this.displayLayers = displayLayers;
	}
	
	public String getSubQueryTypeForFilter (ReportFilterBean filter) {
    	
		// Filters of this report give null.
		if (filter.getReportId().equals(getReportHeader().getReportId()))  {
    		return null;  // Is the root
    	}
		
		if (getRabList() == null)
			return null;
		
		// Returns the placement code of the sub-query association whose child owns the filter;
		// null when no association matches.
		for (ReportAssociateBean rab : this.getSubQueryList()) {
			// Found the subquery that was associated with the filter
			if (rab.getChildReportId().equals(filter.getReportId())) {
				return rab.getPlacementCode();
			}
		}
		
		// Filter unknown
		return null;
	}
	
	public ReportWrapperBean getRootReport ()  {
		// Follows parent links up to the top; the links must not form a cycle or this never ends.
		ReportWrapperBean report = this;
		
		do {
			if (null == report.getParent())
				return report;
			
			report = report.getParent();
		} while (true);
	}

	public ReportWrapperBean getMaster() {
		return this.master;
	}
	public void setMaster(ReportWrapperBean master) {
		this.master = master;
	}
	
	/** Return the default chart's dataset.
	 * @deprecated Replaced by getChartDataSet(Integer). */
	@Deprecated
	public Dataset getChartDataSet() {
		return getChartDataSet(null);
	}
	/** Set the default chart's dataset.
	 * @deprecated Replaced by setChartDataSet(Integer, Dataset). */
	@Deprecated
	public void setChartDataSet(Dataset chartDataSet) {
		setChartDataSet(null, chartDataSet);
	}
	
	/** Return the dataset for the given chart ID, or the default if chartId
	 * is null.
	 * @param chartId The ID of the chart to fetch the dataset for. Leave null
	 *        to use the default chart.
	 * @return The dataset for the given chart.
	 */
	public Dataset getChartDataSet (Integer chartId) {
		// The map is recreated after deserialisation; a null chart id reads the default chart.
		if (this.chartDataSet == null)
			this.chartDataSet = new HashMap<Integer, Dataset>();
		return this.chartDataSet.get(
				chartId != null ? chartId : getDefaultChartId()
			);
	}
	/** Set the chart dataset for the given chart ID, or the default if chartId
	 * is null.
	 * @param chartId The ID of the chart to set the data for. Leave null
	 *        to apply to the default chart.
	 * @param chartDataSet The dataset to apply. */
	public void setChartDataSet (Integer chartId, Dataset chartDataSet) {
		if (this.chartDataSet == null)
			this.chartDataSet = new HashMap<Integer, Dataset>();
		this.chartDataSet.put(
				chartId != null ? chartId : getDefaultChartId(),
				chartDataSet
			);
	}
	
	/**
	 * Get the display description of a parameter filter.
	 * @param reportFilterId
	 * @param language
	 * @return
	 */
	public String getParameterDescription (Integer reportFilterId, LanguageInfo language) {
    	
    	if (reportFilterId == null)
    		return null;
    	
    	TranslationCache viewFieldList = TranslationCache.getInstance(language);
    	String descr = null;
    	ReportFormatBean desc = null;
    	ReportWrapperBean parentReport  = (getMaster() == null) ? this : getMaster();
    	
    	ReportFieldTemplateBean template = parentReport.getTemplateForParamFilter(reportFilterId);
    	
    	if (template == null)
    		return null;
    	
		// Default it to the Short Description
		descr = viewFieldList.getViewFieldName(parentReport.getReportView().getPublishUUID(), template.getFieldTemplateId(), template.getShortDescription());
    	
    	// Check if we have been given a new display description for the parameter prompt
    	desc = parentReport.getFormatForParamFilter(reportFilterId, "DESCRIPTION");
    	
    	// check if there is a valid description
    	if (desc != null && desc.getDescription() != null && desc.getDescription().trim().length() > 0 )  {
			// A non-blank DESCRIPTION format replaces it as entered, trimmed and untranslated.
			descr = desc.getDescription().trim();
		} else {
			// Check if we have been given a new display description for the parameter filter
	    	ReportFilterBean filter = parentReport.getParamPromptFilter(reportFilterId);
	    	// Otherwise the override is used, or the stored filter when none exists.
	    	if (filter == null) {
	    		filter = parentReport.getParamFilterBean(reportFilterId);
	    		if (filter == null) 
	    			return descr;
	    	}
	    	
	    	// Check the parameter filter to see if an aggregation has been set
			if (filter != null && (filter.getGroupDescription() != null) && filter.getGroupDescription().trim().length() > 0) {
				try {
					RefCodeList refCodeList = RefCodeList.getInstance(language);
		    		// An aggregation wraps the name, such as the group function description
		    		// followed by the name in parentheses; lookup errors keep the plain name.
		    		descr = refCodeList.getRefCodeDesc("GROUPFUNCTION", filter.getGroupDescription()) + "(" + descr + ")";
				} catch (Exception e) {}
			}
		}
    	
    	return descr;
    }
	
	/**
	 * Get the display description of a filter.
	 * @param reportFilterId
	 * @param language
	 * @return
	 */
	public String getFilterDescription (Integer reportFilterId, LanguageInfo language) {
    	
    	if (reportFilterId == null)
    		return null;
    	
    	TranslationCache viewFieldList = TranslationCache.getInstance(language);
    	String descr = null;
    	ReportFormatBean desc = null;
    	// Like getParameterDescription but for regular filters.
    	ReportWrapperBean parentReport  = (getMaster() == null) ? this : getMaster();
    	
    	// Report server reports (BIRT / Jasper) use the alternative prompt description
    	if ("BIRT".equals(parentReport.getReportHeader().getActionFamilyCode()) || "JASPER".equals(parentReport.getReportHeader().getActionFamilyCode())) {
    		// Report-server prompts take the override's alternate description from this report, so
    		// an override must exist for the id.
    		descr = getAltPromptFilter(reportFilterId).getFilterAltDescription();
    	} else {
    		ReportFieldTemplateBean template = parentReport.getTemplateForFilter(reportFilterId);
    		if (template != null) {
				// Default it to the Short Description
    			descr = viewFieldList.getViewFieldName(getReportView().getPublishUUID(), template.getFieldTemplateId(), template.getShortDescription());
			}
    	}
    	
    	// Check if we have been given a new display description for the filter prompt
    	desc = parentReport.getFormatForFilter(reportFilterId, "DESCRIPTION");
    	
    	// check if there is a valid description
    	if (desc != null && desc.getDescription() != null && desc.getDescription().trim().length() > 0 )  {
			// A non-blank DESCRIPTION format is translated under this report's publish UUID.
			descr = viewFieldList.getReportFilterName(getReportHeader().getPublishUUID(), reportFilterId, desc.getDescription().trim());
		} else {
			// Check if we have been given a new display description for the filter
	    	ReportFilterBean filter = parentReport.getPromptFilter(reportFilterId);
	    	if (filter == null) {
	    		filter = parentReport.getFilterBean(reportFilterId);
	    	}
	    	
	    	// Check the filter to see if an aggregation has been set
			if (filter != null && (filter.getGroupDescription() != null) && filter.getGroupDescription().trim().length() > 0) {
				try {
					RefCodeList refCodeList = RefCodeList.getInstance(language);
		    		// An aggregation is placed before the name with a space, not in parentheses.
		    		descr = refCodeList.getRefCodeDesc("GROUPFUNCTION", filter.getGroupDescription()) + " " + descr;
				} catch (Exception e) {}
			}
		}
    	
    	// Check for advanced analytical function non-source filters
		if (null == descr)
			descr = getAdvFuncParameterFilterDescription(reportFilterId, language);
    	
    	// Advanced function prompts that have no other description use the function's own text.
    	return descr;
    }

	public String getAdvFuncParameterFilterDescription (Integer filterId, LanguageInfo language) {
		AdvAnalyticalFuncParameterFilter filter = getAdvFuncUserPromptedParams().getParamFilter(filterId);
		if (null != filter) {
			ReportFieldConverterBean converter = getAnalyticalFunction(filter.getReportFieldId());
			if (null != converter) {
				AnalyticalFunction fnImpl = AnalyticalFunctionList.getInstance().getAnalyticalFunction(converter.getClassName());
				if (null != fnImpl) {
					return filter.getDisplayDescription(fnImpl);
				}
			}
		}
		return null;
	}

	public boolean canRefresh()  {
		// Refresh is offered only when every check below passes; the first failing one returns
		// false.
		if ("ADHOC".equals(getReportHeader().getRoleCode()))
			return false;
		if ("SUBQUERY".equals(getReportHeader().getRoleCode()))
			return false;
		if (isJasper())
			return false;
		if (isBirt())
			return false;
		if (isMDX())
			return false;
		// Reports that prompt for values cannot be refreshed unattended.
		if (hasPromptFilters())
			return false;

		// Non-KPI reports need version history enabled on their content bean.
		if (!"KPI".equals(getReportHeader().getRoleCode()) && (getCmb() == null || getCmb().getVersionHistoryRequiredFlag() == null || !getCmb().getVersionHistoryRequiredFlag()))
			return false;
		
		// Corporate reports that depend on source filters are excluded.
		if (sourceFiltersRequired() && "CORPORATE".equals(getReportHeader().getExternalAccessCode()))
			return false;
		
		// If the KPI is a TIME KPI, then don't display the refresh button
		if ("KPI".equals(getReportHeader().getRoleCode()) && "TIME".equals(getMappedFormat("KPI||KPITYPE")))
			return false;

		// Time KPIs are excluded as well.
		return true;
	}
	public boolean isKpi ()
	{
		return "KPI".equals(getReportHeader().getRoleCode());
	}
	public String getSourceField()
	{
		return sourceField;
	}
	public void setSourceField(String sourceField)
	{
		this.sourceField = sourceField;
	}

	public boolean canUseExternalApi(Integer clientOrgId)
	{
		// only OPEN reports are available through the external api
		if (!"OPEN".equals(getReportHeader().getReportStatusCode()))
			return false;
		// ADHOC reports are not available either
		if ("ADHOC".equals(getReportHeader().getRoleCode()))
			return false;
		// Only reports belonging to the given organisation are accessible
		if (!this.getReportHeader().getIpOrg().equals(clientOrgId))
			return false;
		// Only OPEN, non-ADHOC reports of the given org pass.
		return true;
	}

	public String getExternalApiURL (Integer clientOrgId, boolean allowRunWithoutParent, ReportInstanceBean reportInstance, Integer chartId) {
		// Builds the external API address, with chart size, the instance UUID or the current
		// filter values as parameters.
		ArrayList<KeyValuePair<String>> urlParams = new ArrayList<KeyValuePair<String>>();

		// Set the width and height - charts only
		if ("CHART".equals(getReportHeader().getReportTemplateCode()) || "REPORTANDCHART".equals(getReportHeader().getReportTemplateCode()) ) {
			// Width and height formats of the chosen chart are added only for chart templates.
			ReportFormatBean param = getReportFormat("CHART", null, "WIDTH", null, chartId);
			if (param != null && param.getFormatValue() != null) {
				urlParams.add(new KeyValuePair<String> ("width", param.getFormatValue().toString()));
			}
			param = getReportFormat("CHART", null, "HEIGHT", null, chartId);
			if (param != null && param.getFormatValue() != null) {
				urlParams.add(new KeyValuePair<String> ("height", param.getFormatValue().toString()));
			}
		}

		if (null != reportInstance) {
			if (null != reportInstance.getPublishUUID() && reportInstance.getPublishUUID().trim().length() != 0) {
				// Check if we are dealing with a snapshot
				if ("SNAPSHOT".equals(reportInstance.getReportStatusCode())) {
					// Snapshots and bookmarks use different parameter names; an instance without a
					// publish UUID is treated as no instance.
					urlParams.add(new KeyValuePair<String> ("snapshotUUID", reportInstance.getPublishUUID()));
				} else {
					urlParams.add(new KeyValuePair<String> ("bookmarkUUID", reportInstance.getPublishUUID()));
				}
			} else {
				reportInstance = null;
			}
		}

		// Without an instance, and when allowed, every prompt value that is not omitted is passed.
		if (null == reportInstance && allowRunWithoutParent) {
			LanguageInfo language = new LanguageInfoImpl(null, false);

			// Cycle the applied filters
			for(PromptFilter filter : MIReportProcess.getPromptFilters(this, language))  {
				// Do nothing is the filter is to be omitted
				if (filter.isOmitted())
					continue;
				String paramBean = filter.getValue1();
				if (paramBean == null)
					continue;
				
				if (filter.isBetween()) {
					ArrayList<String> values = new ArrayList<String>();
					values.add(paramBean);
					values.add(filter.getValue2());
					// Between values are joined into one value by ReportFilterProcess.
					paramBean = ReportFilterProcess.convertFilterListElements(values);
				}
				// Each value is passed under yfFilter followed by the filter UUID.
				urlParams.add(new KeyValuePair<String> ("yfFilter" + filter.getFilterUUID(), paramBean));
			}
		}

		return getExternalAPIURL(clientOrgId, urlParams);
	}

	private String getExternalAPIURL (Integer clientOrgId, ArrayList<KeyValuePair<String>> parameters) {
		OrgCache orgCache = null;

		// Attempt to get the external API location
		try {
			// Returns null when the org cache cannot be obtained.
			orgCache = OrgCache.getInstance();
		} catch (Exception e) {
			log.error("Error: " + e, e);
			return null;
		}

		String urlBean = orgCache.getOrgParm(clientOrgId, "EXTERNALURL");
		if (urlBean == null)
			urlBean = "";
		urlBean = urlBean.trim();
		// A non-empty base gets a trailing slash before the JsAPI path; an empty base leaves the
		// path relative.
		if (urlBean.length() > 0 && !urlBean.endsWith("/")) {
			urlBean = urlBean + "/";
		}	
		urlBean = urlBean + "JsAPI";

		urlBean = urlBean + "?reportUUID=" + getReportHeader().getPublishUUID();

		if (parameters != null) {
			for(KeyValuePair<String> pair : parameters) {
				try {
					// Values are URL-encoded as UTF-8; keys are added as they are.
					urlBean = urlBean + "&" + pair.getKey() + "=" + URLEncoder.encode(pair.getValue(), "UTF-8");
				} catch (UnsupportedEncodingException e) {}
			}
		}

		return urlBean;
	}

	public String getExternalRunURL (SessionBean session, boolean convertReportUuid, boolean allowRunWithoutParent, ReportInstanceBean reportInstance) {
		return getExternalRunURL (session.getOrgBean().getIpOrg(), session.getPersonSearchIpOrg(), convertReportUuid, allowRunWithoutParent, reportInstance);
	}
	
	/**
	 * The stored external address loses a trailing slash, because the internal path already starts
	 * with one.
	 */
	public String getExternalRunURL (Integer primaryOrgId, Integer clientOrgId, boolean convertReportUuid, boolean allowRunWithoutParent, ReportInstanceBean reportInstance) {
    	OrgCache orgCache = null;
    	
    	// Attempt to get the external API location	
    	try {
    		orgCache = OrgCache.getInstance();
    	} catch (Exception e) {
    		log.error("Error: " + e, e);
    		return null;
    	}
    	
    	String urlBean = orgCache.getOrgParm(primaryOrgId, "EXTERNALURL");
    	if (urlBean == null)
    		urlBean = "";
    	urlBean = urlBean.trim();
    	if (urlBean.length() > 0 && urlBean.endsWith("/")) {
    		urlBean = urlBean.substring(0,urlBean.length()-1);
    	}	
    	return urlBean + getInternalRunURL(primaryOrgId, clientOrgId, convertReportUuid, allowRunWithoutParent, reportInstance, false);
	}

	/**
	 * Builds the run address with the report UUID and both org ids, then any extra parameters,
	 * then org parameters added by MIAdminProcess.
	 */
	public static String generateInternalRunURL (
			String reportUuid, HttpServletRequest request, Integer primaryOrgId, Integer clientOrgId,
			List<? extends KeyValuePair> parameters, boolean encodeUrl
	) {
		StringBuilder url = new StringBuilder();
		// With encodeUrl the path is passed through the session URL encoding for the given
		// request.
		if (encodeUrl) {
			url.append(SessionUtil.encodeURL("/RunReport.i4",request));
		} else {
			url.append("/RunReport.i4");
		}
		url.append("?reportUUID=");
		url.append(reportUuid);

		url.append("&primaryOrg=");
		url.append(primaryOrgId);
		url.append("&clientOrg=");
		url.append(clientOrgId);

		if (parameters != null) {
			for(KeyValuePair<String> pair : parameters) {
				try {
					url.append("&");
					url.append(pair.getKey());
					url.append("=");
					url.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {}
			}
		}

		MIAdminProcess.appendOrgUrlParameters(url, clientOrgId);

		return url.toString();
	}

	public String getInternalRunURL (
			Integer primaryOrgId, Integer clientOrgId, boolean convertReportUuid, boolean allowRunWithoutParent,
			ReportInstanceBean reportInstance, boolean encodeUrl
	) {
		// Builds the parameters for an internal run link.
		ArrayList<KeyValuePair<String>> parameters = new ArrayList<KeyValuePair<String>>();

		KeyValuePair<String> pair = null;
		// authenticate=true is added when the report UUID is to be converted.
		if (convertReportUuid) {
			pair = new KeyValuePair<String> ("authenticate", "true");
			parameters.add(pair);
		}

		// Snapshot or bookmark UUID as in the external address; an instance without a UUID is
		// treated as none.
		if (null != reportInstance) {
			if (null != reportInstance.getPublishUUID() && reportInstance.getPublishUUID().trim().length() != 0) {
				if ("SNAPSHOT".equals(reportInstance.getReportStatusCode())) {
					parameters.add(new KeyValuePair<String> ("snapshotUUID", reportInstance.getPublishUUID()));
				} else {
					parameters.add(new KeyValuePair<String> ("bookmarkUUID", reportInstance.getPublishUUID()));
				}
			} else {
				reportInstance = null;
			}
		}

		try {
			if (reportInstance == null && allowRunWithoutParent) {
				LanguageInfo language = new LanguageInfoImpl(null, false);

				// Cycle the applied filters
				for (PromptFilter filter : MIReportProcess.getPromptFilters(this, language)) {
					// Do nothing is the filter is to be omitted
					if (filter.isOmitted())
						continue;
					String paramBean = filter.getValue1();
					if (paramBean == null)
						continue;
					
					if (filter.isBetween()) {
						// The Java literal here is a backslash followed by a pipe, so values 1 and
						// 5 become 1\|5.
						paramBean = paramBean + "\\|" + filter.getValue2();
					}
					// Internal links name the values filterUUID followed by the filter UUID.
					parameters.add(new KeyValuePair<String> ("filterUUID" + filter.getFilterUUID(), paramBean));
				}
			}
		} catch (Exception e) {
			// Errors while listing filters are logged; the address is built from the parameters
			// gathered so far.
			log.error("Error generating the list of filters for a report URL");
			e.printStackTrace();
		}

		// The current request is taken from the registry for optional URL encoding.
		HttpServletRequest currentRequest = i4RequestRegistry.getInstance().getCurrentRequest();

		return generateInternalRunURL(getReportHeader().getPublishUUID(), currentRequest, primaryOrgId, clientOrgId, parameters, encodeUrl);
	}
	
	/** Return the unit selection specified by the session user. Leave the
	 * chartId null to use the default chart.
	 * @param chartId The ID of the chart to fetch unit selection for. Leave
	 *        null to use the default chart.
	 * @return The unit selection for the given chart.
	 */
	public String getUserUnitSelection (Integer chartId) {
		// A null chart id reads the default chart.
		if (null == chartId)
			chartId = getDefaultChartId();
		return this.chartUserUnitSelection.get(chartId);
	}
	
	/** @deprecated To be replaced by {@link #setUserUnitSelection(Integer, String)}
	 * @param unitSelection */
	@Deprecated
	public void setUserUnitSelection (String unitSelection) {
		this.setUserUnitSelection(null, unitSelection);
	}
	public ReportWrapperBean getPTab() { return pTab; }
	public void setPTab(ReportWrapperBean pTab) { this.pTab = pTab; }
	public void setUserUnitSelection(Integer chartId, String value) {
		if (null == chartId)
			chartId = getDefaultChartId();
		chartUserUnitSelection.put(chartId, value);
	}

	public HashMap<Integer, DateAnnotation> getDateAnnotations() {
		if (dateAnnotations == null)
			dateAnnotations = new HashMap<Integer, DateAnnotation>();
		return dateAnnotations;
	}

	public void setDateAnnotations(HashMap<Integer, DateAnnotation> dateAnnotations) {
		this.dateAnnotations = dateAnnotations;
	}

	/**
	 * Returns the first visible annotation covering the date, in map order. DATE annotations need
	 * an equal start date; DATERANGE ones need the date strictly between start and end, so a date
	 * equal to either end is not matched.
	 */
	public DateAnnotation getDateAnnotation(java.util.Date d) {
		if (dateAnnotations == null)
			return null;
		for (DateAnnotation a : dateAnnotations.values()) {
			if (!a.getVisible())
				continue;
			if ("DATE".equals(a.getDateType())) {
				if (a.getStartDate().equals(d))
					return a;
			} else if ("DATERANGE".equals(a.getDateType())) {
				if (a.getStartDate().before(d) && a.getEndDate().after(d))
					return a;
			}
		}
		return null;
	}

	/** Check if the given field is a predefined date prompt filter **/
	public boolean isPreDefDatePromptFilter(Integer filterId) {

		// A predefined date prompt needs a prompt override, a DROPDOWN prompt format and PREDEF
		// values.
		ReportFilterBean pf = getPromptFilter(filterId);
		if (pf == null)
			return false;

		ReportFormatBean prompt = getFormatForFilter(filterId, "FILTERPROMPT");
		if (prompt == null || !"DROPDOWN".equals(prompt.getFormatCode()))
			return false;

		ReportFormatBean values = getFormatForFilter(filterId, "FILTERVALUES");
		if (values == null || !"PREDEF".equals(values.getFormatCode()))
			return false;

		return true;
	}

	/**
	 * Finds the template holding cached geometry for a field, trying the template's associated
	 * field, then the CACHEFIELD parameter of a WKT geometry converter, then the appended child
	 * report.
	 */
	public ReportFieldTemplateBean getGeometryCacheField(ReportFieldBean field) {

		ReportFieldTemplateBean cacheField = null;

		ReportFieldTemplateBean template = getTemplateForField(field.getFieldId());

		// Check for Associated Field Template first
		if (template != null && MIReportProcess.isGeometry(template.getDataTypeCode())
				&& template.getAssociatedFieldId() != null
				&& !Const.ZERO.equals(template.getAssociatedFieldId())) {
			// The associated field is only used for geometry templates with a non-zero
			// association.
			cacheField = getReportFieldTemplates().get(template.getAssociatedFieldId());
		}

		// Check for WKTGeometryConverter parameter CACHEFIELD
		if (cacheField == null) {

			ReportFieldConverterBean converter = null;

			for (ReportFieldConverterBean c : getConverters(field.getFieldId())) {
				if (WKTGeometryConverter.class.getName().equals(c.getClassName())) {
					converter = c;
					break;
				}
			}

			if (converter != null) {

				ReportFieldParameterBean cacheParameter = getMergedFieldParameters(field.getFieldId(), converter.getClassName())
						.get("CACHEFIELD");
				if (cacheParameter != null) {
					try {
						// A CACHEFIELD value that is not a number is ignored.
						cacheField = getReportFieldTemplates().get(Integer.valueOf(cacheParameter.getParameterValue()));
					} catch (Exception e) {
					}
				}
			}
		}

		if (cacheField == null && getRelatedReports() != null) {
			// Check for cache field in child report
			Integer appendChildReportId = getAppendChildReportId(field.getFieldId());
			ReportWrapperBean relatedReport = getRelatedReports().get(appendChildReportId);
			if (relatedReport != null) {
				Integer appendChildFieldId = getAppendChildFieldId(field.getFieldId());
				// The child report repeats the search for its own linked field.
				cacheField = relatedReport.getGeometryCacheField(relatedReport.getFields().get(appendChildFieldId));
			}
		}

		return cacheField;
	}

	/**
	 * Same search for a template, without the appended child step.
	 */
	public ReportFieldTemplateBean getGeometryCacheField(ReportFieldTemplateBean template) {

		ReportFieldTemplateBean cacheField = null;

		// Check for Associated Field Template first
		if (MIReportProcess.isGeometry(template.getDataTypeCode())
				&& template.getAssociatedFieldId() != null
				&& !Const.ZERO.equals(template.getAssociatedFieldId())) {
			cacheField = getReportFieldTemplates().get(template.getAssociatedFieldId());
		}

		// Check for WKTGeometryConverter parameter CACHEFIELD
		if (cacheField == null) {

			ReportFieldConverterBean converter = null;

			for (ReportFieldConverterBean c : getConverters("REPORTFIELDTEMPLATE", template.getFieldTemplateId(), "CONVERTER")) {
				if (WKTGeometryConverter.class.getName().equals(c.getClassName())) {
					converter = c;
					break;
				}
			}

			if (converter != null) {

				ReportFieldParameterBean cacheParameter = getReportFieldParameters(template.getViewId(), null, "REPORTFIELDTEMPLATE",
						template.getFieldTemplateId(), converter.getClassName()).get("CACHEFIELD");
				if (cacheParameter != null) {
					try {
						cacheField = getReportFieldTemplates().get(Integer.valueOf(cacheParameter.getParameterValue()));
					} catch (Exception e) {
					}
				}

			}
		}

		return cacheField;
	}

	public byte[] getChartImageData(Integer chartViewIndex) {
		// Passes its argument as the chart id, with the default view index.
		return getChartImageData(null, chartViewIndex);
	}

	public void setChartImageData(int chartId, byte[] data) {
		setChartImageData(null, chartId, data);
	}

	/**
	 * A null chart id means the default chart and a null view index means Const.ZERO; an empty
	 * inner map is stored even on a read.
	 */
	public byte[] getChartImageData(Integer chartViewIndex, Integer chartId) {

		if (null == chartId)
			chartId = getDefaultChartId();

		if (null == chartViewIndex)
			chartViewIndex = Const.ZERO;

		Map<Integer, byte[]> m = chartImageData.get(chartViewIndex);
		if (m == null) {
			m = new HashMap<Integer, byte[]>();
			chartImageData.put(chartViewIndex, m);
		}
		return m.get(chartId);
	}

	/**
	 * Creates the inner map for a new view index before storing.
	 */
	public void setChartImageData(Integer chartViewIndex, int chartId, byte[] data) {
		if (null == chartViewIndex)
			chartViewIndex = Const.ZERO;
		Map<Integer, byte[]> m = chartImageData.get(chartViewIndex);
		if (m == null) {
			m = new HashMap<Integer, byte[]>();
			chartImageData.put(chartViewIndex, m);
		}
		m.put(chartId, data);
	}

	public String getChartImageMimeType(int chartId) {
		return getChartImageMimeType(null, chartId);
	}

	public void setChartImageMimeType(int chartId, String value) {
		setChartImageMimeType(null, chartId, value);
	}

	/**
	 * MIME types are kept in the same two-level layout as the image bytes.
	 */
	public String getChartImageMimeType(Integer chartViewIndex, int chartId) {
		if (null == chartViewIndex)
			chartViewIndex = Const.ZERO;
		Map<Integer, String> m = chartImageMimeType.get(chartViewIndex);
		if (m == null) {
			m = new HashMap<Integer, String>();
			chartImageMimeType.put(chartViewIndex, m);
		}
		return m.get(chartId);
	}

	public void setChartImageMimeType(Integer chartViewIndex, int chartId, String value) {
		if (null == chartViewIndex)
			chartViewIndex = Const.ZERO;
		Map<Integer, String> m = chartImageMimeType.get(chartViewIndex);
		if (m == null) {
			m = new HashMap<Integer, String>();
			chartImageMimeType.put(chartViewIndex, m);
		}
		m.put(chartId, value);
	}
	public Integer getCodispParentReportId() { return codispParentReportId; }
	public void setCodispParentReportId(Integer codispParentReportId) { this.codispParentReportId = codispParentReportId; }

	/**
	 * Measure sorting needs a pivot report and a field that is alone in its output location.
	 */
	public boolean allowsPivotFieldMeasureSort(Integer fieldId) {

		if (!"PIVOT".equals(getReportHeader().getDataOutputCode()))
			return false;

		ReportFieldBean field = getFields().get(fieldId);
		if (field == null)
			return false;

		boolean isMeasure = false;
		for (ReportFieldBean f : getFields().values()) {
			if (f.getOutputLocationCode().equals(field.getOutputLocationCode())) {
				if (!f.getFieldId().equals(field.getFieldId()))
					return false;
			}
			if ("BREAK".equals(field.getOutputLocationCode()))
				isMeasure = true;
		}

		// Column fields need column grand totals and row fields row grand totals; other locations
		// cannot sort this way.
		if ("COLUMN".equals(field.getOutputLocationCode())) {
			if (getReportHeader().getColumnGrandTotalFlag() == null || !getReportHeader().getColumnGrandTotalFlag())
				return false;
		} else if ("ROW".equals(field.getOutputLocationCode())) {
			if (getReportHeader().getRowGrandTotalFlag() == null || !getReportHeader().getRowGrandTotalFlag())
				return false;
		} else
			return false;

		if ("COLUMN".equals(field.getOutputLocationCode()) && isMeasure) {
			// With a measure in the columns, the CROSSTABCOLUMNS format must be SECTION.
			ReportFormatBean colSep = getReportFormat("TABLE", null, "CROSSTABCOLUMNS");
			if (colSep == null || !"SECTION".equals(colSep.getFormatCode()))
				return false;
		}

		return true;
	}

	public DrillAnywhereObject getDrillAnywhereObject() { return drillAnywhereObject; }
	public void setDrillAnywhereObject(DrillAnywhereObject drillAnywhereObject) { this.drillAnywhereObject = drillAnywhereObject; }

	/**
	 * Returns the last chain entry for the field, not the first.
	 */
	public DrillAnywhereObject getLastDrillAnywhereObject(Integer fieldId) {
		DrillAnywhereObject o = drillAnywhereObject;
		DrillAnywhereObject last = null;
		while (o != null) {
			if (o.getFieldId().equals(fieldId))
				last = o;
			o = o.getNextDrillAnywhere();
		}
		return last;
	}

	/**
	 * Unlinks the last entry for the field and keeps the entries after it. Example: a(f1), b(f2),
	 * c(f1), d(f3) with field f1 becomes a, b, d.
	 */
	public void drillAnywhereUp(Integer fieldId) {
		DrillAnywhereObject o = drillAnywhereObject;
		DrillAnywhereObject found = null;
		DrillAnywhereObject beforeFound = null;
		DrillAnywhereObject prev = null;
		while (o != null) {
			if (o.getFieldId().equals(fieldId)) {
				found = o;
				beforeFound = prev;
			}
			prev = o;
			o = o.getNextDrillAnywhere();
		}
		if (found != null) {
			if (beforeFound == null) {
				drillAnywhereObject = found.getNextDrillAnywhere();
			} else {
				beforeFound.setNextDrillAnywhere(found.getNextDrillAnywhere());
			}
		}
	}

	/**
	 * Appends at the end of the chain, making the new object the head when the chain is empty.
	 */
	public void setNextDrillAnywhereObject(DrillAnywhereObject o) {
		if (drillAnywhereObject == null) {
			drillAnywhereObject = o;
			return;
		}
		DrillAnywhereObject next = drillAnywhereObject;
		while (next.getNextDrillAnywhere() != null)
			next = next.getNextDrillAnywhere();
		next.setNextDrillAnywhere(o);
	}

	/**
	 * Group the drill anywhere objects that belong to the given report by fieldId.
	 */
	public Map<Integer, ArrayList<DrillAnywhereObject>> getDrillAnywhereObjectsForReport(Integer reportId) {

		// Groups entries by field id, keeping chain order within each list. An entry belongs to
		// the report its field is appended from, or to this report.
		Map<Integer, ArrayList<DrillAnywhereObject>> map = new HashMap<Integer, ArrayList<DrillAnywhereObject>>();
		ArrayList<DrillAnywhereObject> a = null;
		DrillAnywhereObject o = null;

		o = drillAnywhereObject;
		while (o != null) {

			Integer r = getAppendChildReportId(o.getFieldId());
			if (r == null)
				r = getReportHeader().getReportId();

			if (r.equals(reportId)) {
				a = map.get(o.getFieldId());
				if (a == null) {
					a = new ArrayList<DrillAnywhereObject>();
					map.put(o.getFieldId(), a);
				}
				a.add(o);
			}

			o = o.getNextDrillAnywhere();
		}

		return map;
	}

	public void resetDrillAnywhereObject() {
		drillAnywhereObject = null;
	}

	public void copyDrillAnywhereObject(ReportWrapperBean report) {

		// Copies the other report's chain by cloning its head, or clears this chain when the other
		// has none.
		if (report.drillAnywhereObject == null)
			drillAnywhereObject = null; // No history to copy
		else
			drillAnywhereObject = report.drillAnywhereObject.clone();
	}

	public void setDrillAnywherePosition(Integer position) {

		DrillAnywhereObject o = drillAnywhereObject;
		// Cuts the chain after the entry at the given 0-based position; -1 clears the chain.
		// Example: a, b, c with position 1 becomes a, b.
		if (position == -1)
			resetDrillAnywhereObject();
		for (int i = 0; i < position; i++)
			o = o.getNextDrillAnywhere();
		o.setNextDrillAnywhere(null);
	}

	/**
	 * @param fieldId
	 * Removes every drill anywhere entry for the given field from the chain.
	 */
	public void resetDrillAnywhereObject(Integer fieldId) {
		// Removes every entry for the field. Example: a(f1), b(f1), c(f2) loses b inside the loop,
		// and the head check then drops a, leaving c.
		if (drillAnywhereObject == null)
			return;

		DrillAnywhereObject d = drillAnywhereObject;

		while (d.getNextDrillAnywhere() != null) {
			if (d.getNextDrillAnywhere().getFieldId().equals(fieldId)) {
				d.setNextDrillAnywhere(d.getNextDrillAnywhere().getNextDrillAnywhere());
			} else {
				d = d.getNextDrillAnywhere();
			}
		}

		// The head is checked after the loop because the loop only looks at successors.
		if (drillAnywhereObject.getFieldId().equals(fieldId)) {
			drillAnywhereObject = drillAnywhereObject.getNextDrillAnywhere();
		}
	}

	/**
	 * @param fieldTemplateId
	 * Cuts the drill anywhere chain after the first entry for the given field template.
	 */
	public void rewindDrillAnywhere(Integer fieldTemplateId) {
		// Cuts the chain after the first entry with this field template; when none matches nothing
		// changes.
		if (drillAnywhereObject == null)
			return;
		DrillAnywhereObject newDrillAnywhere = null;
		DrillAnywhereObject candidate = drillAnywhereObject;
		while (candidate != null) {
			if (candidate.getFieldTemplateId().equals(fieldTemplateId)) {
				newDrillAnywhere = candidate;
				break;
			}
			candidate = candidate.getNextDrillAnywhere();
		}
		if (newDrillAnywhere != null) {
			newDrillAnywhere.setNextDrillAnywhere(null);
		}
	}

	/**
	 * @param newFieldTemplateId
	 * @param fieldId
	 * Rewind that handles both the filter template id and the field template id
	 * the drill was applied to.
	 */
	public void rewindDrillAnywhereToPrevious(Integer newFieldTemplateId, Integer fieldId) {
		// Rewinds the field's drill to the point where the given template was reached.
		DrillAnywhereObject newDrillAnywhere = null;
		Map<Integer, ArrayList<DrillAnywhereObject>> drillAnywhereObjectsForReport = getDrillAnywhereObjectsForReport(getReportId());
		// The field must have at least one entry in this report.
		DrillAnywhereObject candidate = drillAnywhereObjectsForReport.get(fieldId).get(0);
		// When the field's first entry did not start from the given template, the chain is cut
		// after the entry that drilled into it; otherwise all entries for the field are removed.
		if (!candidate.getFieldTemplateId().equals(newFieldTemplateId)) {
			while (candidate != null) {
				if (newFieldTemplateId.equals(candidate.getNewReportFieldTemplateId())) {
					newDrillAnywhere = candidate;
					break;
				}
				candidate = candidate.getNextDrillAnywhere();
			}
			if (newDrillAnywhere != null)
				newDrillAnywhere.setNextDrillAnywhere(null);
		} else
			resetDrillAnywhereObject(candidate.getFieldId());
	}

	public boolean hasVisibleSeriesChart(Integer chartIndex) {

		// Series can be shown for category charts other than box and whisker, pie charts other
		// than the image kinds, and map, meter and GIS charts, but not when the report has breaks
		// or animation.
		ChartType t = ChartUtil.getChartType(this, chartIndex);
		DataSetType dst = t == null ? null : t.getDataSetType();

		boolean hasAnimation = ReportChartProcess.hasAnimation(this, chartIndex);
				
		if (!isContainsBreaks() && !hasAnimation && 
				(dst == DataSetType.CATEGORY && t != ChartType.BOXANDWHISKER || 
				dst == DataSetType.PIE && (t != ChartType.IMGPROPCHART && t != ChartType.IMGBAR) || 
				dst == DataSetType.MAP || 
				dst == DataSetType.METER ||
				dst == DataSetType.GISMAP || dst == DataSetType.GISGMAP)) {
			return true;
		}

		return false;
	}

	/** returns true if the first non-analytic trellis column field of the chart is a GEOMETRY datatype */
	public boolean isAutoGISChart(int rptIndex) {

		// Takes the first TRELLISCOLUMN field in location order that is not an analytic field.
		ChartFieldBean xField = getChartFieldByLocationOrder(rptIndex, "TRELLISCOLUMN", 1);

		int index = 1;
		while (xField != null && xField.getChartAnalyticFieldUUID() != null)
			xField = getChartFieldByLocationOrder(rptIndex, "TRELLISCOLUMN", ++index);

		if (xField != null) {
			if (MIReportProcess.isGeometry(getFields().get(xField.getFieldId()).getConvertedDataType())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Used to check if X field in TIME SERIES chart is DATE datatype.
	 */
	public boolean hasTimeSeriesChart(int rptIndex) {

		// Only chart templates, with no drill anywhere active and with fields, can be time series.
		if (!"CHART".equals(getReportHeader().getReportTemplateCode()) && !"REPORTANDCHART".equals(getReportHeader().getReportTemplateCode()))
			return false;

		// not allowed for drill anywhere
		if (drillAnywhereObject != null) {
			return false;
		}

		// fields can be null
		if (getFields() == null)
			return false;

		boolean xIsDateType = false;
		// Uses the first X field of the chart.
		ChartFieldBean xField = getChartField(rptIndex, "X");

		// ------------------------------------------------------------------------------
		// If drill down is active, check for date field by traveling the drill down list.
		// ------------------------------------------------------------------------------
		if (getDrillDownMap() != null && xField != null) {
			ReportFieldTemplateBean t = getTemplateForField(xField.getFieldId());
			// In drill-down mode the X field's template is followed down while it is drilled into,
			// and the deepest template decides whether X is a date.
			while (t != null && getDrillDownMap().containsKey(t.getFieldTemplateId())) {
				if (t.getChildFieldTemplateId() == null || Const.ZERO.equals(t.getChildFieldTemplateId()))
					break;
				t = getReportFieldTemplates().get(t.getChildFieldTemplateId());
				xField = null;
			}
			if (xField == null && t != null) {
				if (MIReportProcess.isDate(t.getConvertedDataType())) {
					xIsDateType = true;
				}
			}
		}
		// search all fields for a date field matching the X field
		if (xField != null) {
			// Otherwise the X field's own converted type decides.
			for (ReportFieldBean f : getFields().values()) {
				if (f.getFieldId().equals(xField.getFieldId()) && MIReportProcess.isDate(f.getConvertedDataType())) {
					xIsDateType = true;
					break;
				}
			}
		}

		String chartType = getChartType(rptIndex);

		ReportFormatBean usingTimeseries = getReportFormat("CHART", null, "USINGTIMESERIES", null, rptIndex);

		// AUTOON on a chart type other than line, stepped or auto turns time series off.
		if (!"LINE".equals(chartType) && !"STEPPED".equals(chartType) && !"AUTO".equals(chartType) && usingTimeseries != null
				&& "AUTOON".equals(usingTimeseries.getFormatCode())) {
			return false;
		} else if (usingTimeseries != null && xIsDateType && ChartUtil.tsAllowed(chartType)) {
			// With a date X and a type that allows it, ON or AUTOON turns time series on.
			return "ON".equals(usingTimeseries.getFormatCode()) || "AUTOON".equals(usingTimeseries.getFormatCode());
		} else if (chartType != null && chartType.equals("TIMESERIES")) {
			// A chart of type TIMESERIES is always one.
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Method to return the ReportField that is being used in the X dimension of a Time Series Chart
	 */
	public ReportFieldBean getDateFieldUsedByTimeSeriesChart(int rptIndex) {

		// Returns the date field on X when the same conditions as hasTimeSeriesChart hold, except
		// that drill-down is not followed.
		ReportFieldBean timeSeriesDataDimensionField = null;
		boolean reportTemplate = "CHART".equals(getReportHeader().getReportTemplateCode()) || "REPORTANDCHART".equals(getReportHeader().getReportTemplateCode());
		boolean drillAnywhereActive = drillAnywhereObject != null;
		boolean fieldsActive = getFields() != null;
		String chartType = getChartType(rptIndex);
		ReportFormatBean usingTimeseries = getReportFormat("CHART", null, "USINGTIMESERIES", null, rptIndex);
		boolean onOrAuto = usingTimeseries != null
				&& ("ON".equals(usingTimeseries.getFormatCode()) || "AUTOON".equals(usingTimeseries.getFormatCode())) && ChartUtil.tsAllowed(chartType);
		boolean isTimeSeriesChart = chartType != null && chartType.equals("TIMESERIES");
		ChartFieldBean xField = getChartField(rptIndex, "X");

		if (reportTemplate && !drillAnywhereActive && fieldsActive) {
			if (onOrAuto || isTimeSeriesChart) {
				if (xField != null) {
					for (ReportFieldBean f : getFields().values()) {
						if (f.getFieldId().equals(xField.getFieldId()) && MIReportProcess.isDate(f.getConvertedDataType())) {
							timeSeriesDataDimensionField = f;
							break;
						}
					}
				}
			}
		}
		return timeSeriesDataDimensionField;
	}
	
	/**
	 * Decides whether an association is too incomplete to use. Each rule below returns true on
	 * failure; rules are skipped for relationship types they do not apply to.
	 */
	public boolean isIncomplete(ReportAssociateBean rab) {
        if ( null == rab ) {
            throw new IllegalArgumentException( "'rab' cannot be null." );
        }

        // The related reports must be loaded before this is called.
        if ( null == relatedReports ) {
            throw new NullPointerException( "'relatedReports' object is null." );
        }

        // A child that is not loaded is incomplete.
        ReportWrapperBean child = relatedReports.get( rab.getChildReportId() );
        if ( child == null ) {
            return true;
        }

        // Link-based relationships need their hyperlink field among the parent's fields and not
        // grouped.
        if ( !rab.getRltshpTypeCode().startsWith( "CODISPLAY" ) && !rab.getRltshpTypeCode().equals( "DIRECT" ) && !rab.getRltshpTypeCode().startsWith( "TABBED" ) ) {
            List<ReportFieldBean> parentFields = new ArrayList<ReportFieldBean>();
            parentFields.addAll( getFields().values() );
            boolean found = false;
            for ( ReportFieldBean rfb : parentFields ) {
                if ( rfb.getFieldId().equals( rab.getHyperlinkFieldId() ) && !getGroupForField( rfb.getFieldId() ) ) {
                    found = true;
                    break;
                }
            }
            if ( !found ) {
                return true;
            }
        }

        List<ReportAssociateFieldBean> raFieldBeans = rab.getReportAssociateFields();
        if ( !rab.getRltshpTypeCode().equals( "DIRECT" ) && !rab.getRltshpTypeCode().startsWith( "TABBED" ) ) {
            // Child filters that are not fed from a parent field must allow omission.
            for ( ReportAssociateFieldBean rafb : raFieldBeans ) {
                if ( rafb.getParentFieldId() != null && !Const.ZERO.equals( rafb.getParentFieldId() ) ) {
                    // this condition does not need to be completed
                } else if ( !child.getFilterContext().isAllowOmit( rafb.getChildFilterId() ) ) {
                    return true; // mapped field not optional
                }
            }
        }

        if ( !rab.getRltshpTypeCode().equals( "CONDITIONALDIRECT" ) && !rab.getRltshpTypeCode().equals( "DIRECT" ) && !rab.getRltshpTypeCode().startsWith( "TABBED" ) ) {
            // Every prompt of the child must be mapped; reading the child's prompts also repairs
            // its override maps.
            ArrayList<ReportFilterBean> filters = child.getPromptFilters();

            List<Integer> mappedFields = new ArrayList<Integer>();
            for ( ReportAssociateFieldBean rafb : raFieldBeans ) {
                mappedFields.add( rafb.getChildFilterId() );
            }

            for ( ReportFilterBean rfb : filters ) {
                if ( !mappedFields.contains( rfb.getFilterId() ) ) {
                    return true; // some prompt filters unmapped
                }
            }
        }

        boolean mapping = false;
        for ( ReportAssociateFieldBean rafb : raFieldBeans ) {
            // Mappings at hierarchy level -1 must hold a where clause with more than commas and
            // spaces; for example ", ," leaves nothing and fails.
            if ( rafb.getHierarchyLevel() != null && rafb.getHierarchyLevel().equals( -1 ) ) {
                mapping = true;
                if ( rafb.getSQLWhereClause().replaceAll( ",", "").trim().equals("") ) {
                    return true; // mapped field mapping to nothing
                }
            }
        }

        // Conditional drills need at least one such mapping.
        if ( "CONDITIONALDRILL".equals( rab.getRltshpTypeCode() ) && !mapping ) {
            return true; // no drill code
        }

        return false;
    }
	
	public Map<String, ArrayList<ReportFieldTemplateBean>> getCachedCategories() {
        return cachedCategories;
    }

    public void setCachedCategories( Map<String, ArrayList<ReportFieldTemplateBean>> cachedCategories ) {
        this.cachedCategories = cachedCategories;
    }
	
	public String getSliderStartDate()
	{
	    return sliderStartDate;
	}

    public void setSliderStartDate( String sliderStartDate )
    {
        this.sliderStartDate = sliderStartDate;
    }

    public String getSliderEndDate()
    {
        return sliderEndDate;
    }

    public void setSliderEndDate( String sliderEndDate )
    {
        this.sliderEndDate = sliderEndDate;
    }

    public boolean shouldDisplayFilter( Integer filterId )
	{
		// build the map
		Map<Integer, PromptFilter> promptMap = new HashMap<Integer, PromptFilter>();
		// Builds a map of all prompts by filter id, then decides for the one filter.
		List<PromptFilter> promptFilterList =  MIReportProcess.getPromptFilters( this, new LanguageInfoImpl( null, false ) );
		for( PromptFilter pf : promptFilterList )
			promptMap.put( pf.getFilterId(), pf );
		return shouldDisplayFilter( promptMap, filterId );
	}
	
	/**
	 * A filter is shown when it is a prompt and it has no parent, or its parent is not a prompt,
	 * or its parent is shown and has a non-blank value. Example: with country, region and city
	 * cascading, city shows only once country and region both have values.
	 */
	private boolean shouldDisplayFilter( Map<Integer, PromptFilter> promptFilterMap, Integer filterId )
	{
		PromptFilter rootLevelPrompt = promptFilterMap.get( filterId );
		if( rootLevelPrompt == null )
		{
			return false;
		}
		
		if( rootLevelPrompt.getParentFilterId() == null )
		{
			return true;
		}
		
		PromptFilter parentLevelPrompt = promptFilterMap.get( rootLevelPrompt.getParentFilterId() );
		if( parentLevelPrompt == null )
			return true;
		
		boolean isParentDisplayed = shouldDisplayFilter( promptFilterMap, parentLevelPrompt.getFilterId() );
		
		if( isParentDisplayed == false )
			return false;
		
		if( parentLevelPrompt.getValue1() == null || parentLevelPrompt.getValue1().trim().length() == 0 )
			return false;
		
		return true;
	}
	
	/**
	 * Chooses how series can be picked on the chart: NONE, SINGLEPIE, SINGLECAT, MULTIPLE,
	 * LEFTPANEL or TOPPANEL.
	 */
	public String getSeriesSelectionType( LanguageInfo languageInfo, int chartIndex )
	{
	    boolean hasTimeSeriesChart = hasTimeSeriesChart( chartIndex );
        
        // Without SHOWVISSERIES set to YES the answer is NONE.
        ReportFormatBean rfb = getReportFormat( "CHART", null, "SHOWVISSERIES", null, chartIndex );
        
        // If rfb is null we will end up with seriesSelection "NONE"
        if ( rfb == null )
        {
            return "NONE";
        }
        
        if ( !"YES".equals( rfb.getFormatCode() ) )
        {
            return "NONE";
        }
        
        // report template code - don't show param if not a NHP
        ReportHeaderBean head = getReportHeader();
        // Table-only reports and reports with any BREAK field give NONE.
        if( "REPORT".equals( head.getReportTemplateCode() ) )
            return "NONE";  
        
        boolean isPivot = "PIVOT".equals( head.getDataOutputCode() );
        
        ChartType chartType = ChartUtil.getChartType( this ,chartIndex );
        DataSetType dsType = chartType.getDataSetType();
        
        // do we have any report fields with output location of 'BREAK'
        Collection<ReportFieldBean> fieldList = getFields().values();
        for( ReportFieldBean rfb2 : fieldList )
        {
            if( "BREAK".equals( rfb2.getOutputLocationCode() ) )
                return "NONE";
        }
        
        boolean isMultiPanel;

        // Pivot category charts use single selection and box-and-whisker charts none.
        if( dsType == DataSetType.CATEGORY )
        { 
            // pivot reports use single category selection
            if( isPivot )
                return "SINGLEPIE";
            
            // don't show param if box and whisker
            if( chartType == ChartType.BOXANDWHISKER )
                return "NONE";
            
            int numCharts = getChartFields( chartIndex, "Y" ).size();
            
            ReportFormatBean rfb2 = getReportFormat( "CHART", null, "SELECTIONSTYLE", null, chartIndex );
            // Time series charts with a left or top panel style use that panel.
            isMultiPanel = hasTimeSeriesChart && ( rfb2 != null )
                && ( "LEFTPANEL".equals( rfb2.getFormatCode() ) || "TOPPANEL".equals( rfb2.getFormatCode() ) );
            
            if( isMultiPanel ) 
            {
                if( "LEFTPANEL".equals( rfb2.getFormatCode() ) )
                    return "LEFTPANEL";
                else
                    return "TOPPANEL";
            }
            else
            {
              // One Y field or a waterfall chart picks single categories; several Y fields allow
              // multiple.
              if( numCharts == 1 || chartType == ChartType.WATERFALL )
                  return "SINGLECAT";
              else
                  return "MULTIPLE";
            }
            
        }
        else if( dsType == DataSetType.PIE || dsType == DataSetType.MAP || dsType == DataSetType.METER )
            // pie chart and maps
            return "SINGLEPIE";
        else
        // scatter and grid
            return "NONE";

    }

	public boolean filterCanUseMinMaxOption( Integer filterId )
	{
		// Only prompted filters can use min or max defaults, and the filter utility makes the
		// final decision.
		ReportFilterBean rfb = getFilterBean( filterId );
		
		if( rfb != null && rfb.isUserPrompt( this ) )
		{
			return ReportFilterUtils.canUseMinMaxDefaultValues( rfb, new ReportLevelFilterContext( this ) );
		}
		
		return false;
	}

	/**
	 * @param commentInsightfulMap the commentInsightfulMap to set
	 */
	@Deprecated // delete?
	public void setCommentInsightfulMap(Map<Integer, List<PersonFavouriteBean>> commentInsightfulMap) {
		this.commentInsightfulMap = commentInsightfulMap;
	}

	/**
	 * @return the commentInsightfulMap
	 */
	@Deprecated  // delete?
	public Map<Integer, List<PersonFavouriteBean>> getCommentInsightfulMap() {
		// Returns a new empty map when none is set, so changes to that map are not kept.
		if(this.commentInsightfulMap == null)
			return new HashMap<Integer,List<PersonFavouriteBean>>();
		
		return commentInsightfulMap;
	}

	/**
	 * @return the privatePersonGroupComments
	 */
	public ArrayList<PersonSearchBean> getPrivatePersonGroupComments() {
		if(this.privatePersonGroupComments == null){
			this.privatePersonGroupComments = new ArrayList<PersonSearchBean>(); 
		}
		return privatePersonGroupComments;
	}

	/**
	 * @param psb the person search bean to add to the privatePersonGroupComments
	 */
	public void addPrivatePersonGroupComment(PersonSearchBean psb) {
		// Adds to the stored list, creating it first if needed.
		ArrayList<PersonSearchBean> privGroupComm = getPrivatePersonGroupComments();
		privGroupComm.add(psb);
		
		this.privatePersonGroupComments = privGroupComm;
	}
	
	/**
	 * Remove the person search bean that matches the ip_person_id
	 * @param ipPersonId
	 */
	public void removePrivatePersonGroupComment(Integer ipPersonId){
		
		// Removes the first entry with the person id; other entries with the same id remain.
		ArrayList<PersonSearchBean> privGroupComm = getPrivatePersonGroupComments();
		
		PersonSearchBean removePrivateGroup = null;
		for(PersonSearchBean psb : privGroupComm){
			if(psb.getIpPerson().equals(ipPersonId)){
				removePrivateGroup = psb;
				break;
			}
		}
		
		if(removePrivateGroup != null){
			privGroupComm.remove(removePrivateGroup);
			this.privatePersonGroupComments = privGroupComm;
		}
	}
	
	/**
	 * Sets the privatePersonGroupComments variable to null
	 */
	public void resetPrivatePersonGroupComment(){
		this.privatePersonGroupComments = null;
	}
	
	public ReportDefinitionBean getReportDefinition() {
        return reportDefinition;
    }

    public void setReportDefinition( ReportDefinitionBean reportDefn ) {
        this.reportDefinition = reportDefn;
    }
    
    /**
     * Null when the maps were never created or the index is unknown.
     */
    public GISMap getGISMap( Integer index ) 
    {
    	if( null != gisMaps ) {
    		return gisMaps.get( index );
    	} else {
    		return null;
    	}
    }
    
    /**
     * Get the GISMap under the specified index. Create
     * and save one if it does not exist.
     * @param index
     * @return never null
     */
    public GISMap getCreateGISMap( Integer index ) 
    {
    	// Creates and stores a map for a new index; the index must not be null.
    	if(null==index) {
    		throw new IllegalArgumentException("'mapIndex' cannot be null");
    	}
    	
    	// map is uninitialized
    	if( null == gisMaps ) {
    		gisMaps = new HashMap<Integer, GISMap>();
    	}
    	
    	GISMap map = gisMaps.get( index );
    	if ( null == map ) {
    		map = new GISMap( index );
    		gisMaps.put( index, map );
    	}
    	
    	return map;
    }
    
    public Collection<GISMap> getGISMaps() {
    	if( null != gisMaps ) {
    		return gisMaps.values();
    	} else {
    		return null;
    	}
    }
    
    public GMap getGoogleMap( Integer index ) 
    {
    	if( null != googleMaps ) {
    		return googleMaps.get( index );
    	} else {
    		return null;
    	}
    }
    
    /**
     * Same creation rule for GMap entries.
     */
    public GMap getCreateGoogleMap( Integer index ) 
    {
    	if(null==index) {
    		throw new IllegalArgumentException("'mapIndex' cannot be null");
    	}
    	
    	// map is uninitialized
    	if( null == googleMaps ) {
    		googleMaps = new HashMap<Integer, GMap>();
    	}
    	
    	GMap map = googleMaps.get( index );
    	if ( null == map ) {
    		map = new GMap( Integer.valueOf(index) );
    		googleMaps.put( index, map );
    	}
    	
    	return map;
    }
    
    public Collection<GMap> getGoogleMaps() {
    	if( null != googleMaps ) {
    		return googleMaps.values();
    	} else {
    		return null;
    	}
    }

	public String getReportMarker() {
		return reportMarker;
	}

	public void setReportMarker(String reportMarker) {
		this.reportMarker = reportMarker;
	}
	
	public boolean isFieldDisplay( Integer fieldId )
	{
		return isFieldDisplay( getFields().get(fieldId) );
	}
	
	
	/**
	 * A field is shown only when its template permits display; a missing template causes an error.
	 */
	public boolean isFieldDisplay( ReportFieldBean rfb )
	{
		ReportFieldTemplateBean rt = this.getTemplateForField( rfb.getFieldId() );
		if( rt.getDisplayPermitted() == null || rt.getDisplayPermitted() == false )
			return false;
		
		// Tabbed sections are always shown.
		ReportFormatBean sectionTab = this.getReportFormat( "REPORTFIELD", rfb.getFieldId(), "SECTIONTAB" );
		if( sectionTab != null && "TRUE".equals( sectionTab.getFormatCode() ) )
		{
			return true;
		}
				
		// Without DISPLAYCOLUMN the field shows; with it, only a code equal to true ignoring case
		// shows it.
		ReportFormatBean rfb2 = getReportFormat( "REPORTFIELD", rfb.getFieldId(), "DISPLAYCOLUMN" );
		if( rfb2 == null )
			return true;
		else
			return new Boolean( rfb2.getFormatCode() );
	}

	public ArrayList<ReportInstanceBean> getBookmarks() {
		if ( bookmarks == null ) {
			bookmarks = new ArrayList<ReportInstanceBean>();
		}
		return bookmarks;
	}

	public void setBookmarks( ArrayList<ReportInstanceBean> bkmrks ) {
		this.bookmarks = bkmrks;
	}

	public ArrayList<ReportInstanceBean> getSnapshots() {
		if ( snapshots == null ) {
			snapshots = new ArrayList<ReportInstanceBean>();
		}
		return snapshots;
	}

	public void setSnapshots( ArrayList<ReportInstanceBean> bkmrks ) {
		this.snapshots = bkmrks;
	}
	
	/**
	 * Source filters are needed when the definition has dependencies, the header lists access
	 * filter codes, or any sub-query child needs them.
	 */
	public boolean sourceFiltersRequired() {
        ReportDefinitionBean rdb = reportDefinition;
        if ( rdb.hasSourceFiltersDependencies() ) {
            return true;
        } else if ( MIReportProcess.parseAccessFilterList( getReportHeader().getAccessFilterCode() ).size() > 0 ) {
            return true;
        }

        ReportWrapperBean child = null;
        for ( ReportAssociateBean currentAssoc : getSubQueryList() ) {
            child = getRelatedReports().get( currentAssoc.getChildReportId() );
            if ( child == null ) {
                continue;
            } else if ( child.sourceFiltersRequired() ) {
                return true;
            }
        }
        
        return false;
    }
	
	/**
	 * Does this have a DynamicFilter view?
	 * 
	 * @return true if the report uses a dynamic filter
	 */
	public boolean usesDynamicFilters()
	{
	    // Checks without a connection context.
	    return usesDynamicFilters( null );
	}

	public boolean usesDynamicFilters( ConnectionContext cc )
	{
	    // Computed once and cached in the definition; later calls return the cached answer
	    // whatever context they pass.
	    if( reportDefinition.isDynamicFiltersChecked() )
	        return reportDefinition.isContainsDynamicFilter();
	    log.debug( "ReportDefinition: " + reportDefinition );
	    log.debug( "ReportId: " + reportDefinition.getReportHeader().getReportId() );
	    // The checked flag is set before computing, and every failure path stores false.
	    reportDefinition.setDynamicFiltersChecked( true );
        ReportHeaderBean rhb = this.getReportHeader();
        // Only JAVA reports on non-OLAP, non-procedure sources are examined.
        if( "JAVA".equals( rhb.getActionFamilyCode() ) && !isOlapSource() && !isStoredProcedure() ) // no stored procedures
        {
            // Only drag-and-drop views can hold dynamic filters, and a cached view rules them out.
            if( !"DRAGANDDROP".equals( getReportView().getViewTypeCode() ) )
            {
                reportDefinition.setContainsDynamicFilter( false );
                return false;
            }
            if( MIReportProcess.getCachedViewForView( getReportView().getViewId(), null ) != null )
            {
                reportDefinition.setContainsDynamicFilter( false );
                return false;
            }
            Map<Integer, ViewElementWrapperBean> viewMap = null;
            try
            {
                // Finds the view elements this report uses.
                viewMap = MIReportGeneratorProcess
                        .getUsedViewElements( null, this, null, null, cc );
            }
            catch( Exception e )
            {
                log.error( e, e );
                reportDefinition.setContainsDynamicFilter( false );
                return false;
            }
            if( rhb.getViewId() == null || Const.ZERO.equals( rhb.getViewId() ) )
            {
                reportDefinition.setContainsDynamicFilter( false );
                return false;
            }
            // A used child element of the view with a DYNAMICFILTER relationship whose child view
            // is also used means true.
            Map<String, ViewElementWrapperBean> map = ViewCache.getInstance().getChildElements( null, null, rhb.getViewId() );
            if( map != null )
            {
                for( Iterator<ViewElementWrapperBean> i = map.values().iterator(); i.hasNext(); )
                {
                    ViewElementWrapperBean veb = i.next();
                    if( viewMap.containsKey( veb.getReportView().getViewId() ) )
                    {
                        for( Iterator i2 = veb.getFilters().iterator(); i2.hasNext(); )
                        {
                            ReportViewRltshpBean rvrb = (ReportViewRltshpBean) i2.next();
                            if( !"DYNAMICFILTER".equals( rvrb.getRelationshipTypeCode() ) )
                                continue;
                            else
                            {
                                if( viewMap.containsKey( rvrb.getChildViewId() ) )
                                {
                                    reportDefinition.setContainsDynamicFilter( true );
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            reportDefinition.setContainsDynamicFilter( false );
            return false;
        }
        reportDefinition.setContainsDynamicFilter( false );
        return false;
	}

	public Integer getLastRunBookmarkId() {
		return lastRunBookmarkId;
	}

	public void setLastRunBookmarkId( Integer lastRunBookmarkId ) {
		this.lastRunBookmarkId = lastRunBookmarkId;
	}

    public Integer getNextRunInstance() {
        return nextRunInstance;
    }

    public void setNextRunInstance( Integer nextRunInstance ) {
        this.nextRunInstance = nextRunInstance;
    }
    
    public Integer getSubstitutedSource() 
    {
        return substitutedSource; 
    }

    public void setSubstitutedSource( Integer data )
    {
        this.substitutedSource = data;
    }

	/**
	 * Lists KPI configuration problems; reports that are not KPIs get an empty list.
	 */
	public List<KPIWarning> getKPIWarnings() {
		
		List<KPIWarning> warnings = new ArrayList<KPIWarning>();
		
		if ("KPI".equals(getReportHeader().getRoleCode())) {
			// if KPI report has no alerts, alert
			
			String keyMetricFieldIdS = getMappedFormat("KPI||METRICFIELD");
			// The metric field id comes from the KPI||METRICFIELD format and must be numeric when
			// present.
			Integer keyMetricFieldId = null;
			if ( keyMetricFieldIdS != null )
				keyMetricFieldId = Integer.parseInt(keyMetricFieldIdS);
			
			Integer targetFieldId = null;
			if (getMappedFormat("KPI||TARGETFIELD") != null)
				targetFieldId = Integer.valueOf(getMappedFormat("KPI||TARGETFIELD"));
			String targetType = getMappedFormat("KPI||TARGETTYPE");
			
			// The alert checks apply only when the metric field exists.
			ReportFieldBean fieldBean = getFields().get( keyMetricFieldId );
			if ( fieldBean != null ) {
				ArrayList<ReportAlertBean> alertList = new ArrayList<ReportAlertBean>( getAlertsForField(fieldBean.getFieldId()) );
				if (alertList.size() == 0) {
					warnings.add( KPIWarning.NO_ALERTS );
				}
				
				boolean alertTypeFound = false;
				boolean valueTypeFound = false;
				boolean targetFieldFound = false;
				if (alertList.size() > 0) {
					ReportFilterBean filter = null;
					
					for (ReportAlertBean rab : alertList) {
						filter = null;
						
						// Only the first logic filter of each alert is checked against the target
						// field.
						if (rab.getLogicFilters().size() > 0)
							filter = rab.getLogicFilters().get(0);
						
						// warn if alert type is not Simple
						if ( !"SIMPLEALERT".equals(rab.getAlertType()) )  // make sure alert is simple ?
							alertTypeFound = true;
						
						// warn if alert value type is Percent of something
						if ( "PERCENTOFMAX".equals(rab.getValueTypeCode()) || "PERCENTOFTOTAL".equals(rab.getValueTypeCode()) ) // make sure value type is raw ?	
							valueTypeFound = true;
						
						// warn if filter type is Compare to Column and Compare Field is different that selected target in KPI config
						if ( ( "COMPARECOLUMN".equals(rab.getValueTypeCode()) || "PERCENTOFCOLUMN".equals(rab.getValueTypeCode()) ) && "FIELD".equals(targetType)
								&& filter != null && filter.getCompareFieldId() != null && !filter.getCompareFieldId().equals(targetFieldId) ) // check target field ?
							targetFieldFound = true;
					}
				}
				
				// Warnings are added in a fixed order: no alerts, alert type, value type, target
				// field, count, schedule.
				if (alertTypeFound)
					warnings.add( KPIWarning.ALERT_TYPE );
				
				if (valueTypeFound)
					warnings.add( KPIWarning.VALUE_TYPE );
				
				if (targetFieldFound)
					warnings.add( KPIWarning.TARGET_FIELD );
				
				// More than three alerts adds ALERT_COUNT; for example four alerts does.
				if ( alertList.size() > 3 )
					warnings.add( KPIWarning.ALERT_COUNT );
				
				// A refresh schedule without a frequency type adds NO_SCHEDULE.
				if ( getRefresh() == null || getRefresh().getTsb() == null
						|| getRefresh().getTsb().getFrequencyTypeCode() == null || getRefresh().getTsb().getFrequencyTypeCode().trim().length() == 0 )
					warnings.add( KPIWarning.NO_SCHEDULE );
			}
			
			// if KPI report has prompt filter
			if ( this.hasPromptFilters() )
				warnings.add( KPIWarning.USER_PROMPT );
			
		}
		
		return warnings;
	}
    
    public String getImagePrefix() {
		if ( imagePrefix == null ) {
			// Built from the report id on first call and cached, so a later change of report id is
			// not reflected until setImagePrefix.
			imagePrefix = "MIReportImage.i4?reportId=" + getReportHeader().getReportId() + "&img=";
		}
		return imagePrefix;
	}

	public void setImagePrefix( String prefix ) {
		this.imagePrefix = prefix;
	}
	
	public String getPromptFilterLocation( Integer orgId ) {
        // The report's PROMPTFILTERDISPLAY format is used when it is one of the five known places.
        String location = getMappedFormat( "REPORT||PROMPTFILTERDISPLAY" );
        boolean validFormat = "TOP".equals( location ) || "BOTTOM".equals( location ) || "LEFT".equals( location ) || "RIGHT".equals( location ) || "LEFTSIDENAV".equals( location );
        if ( !validFormat ) {
            location = "DEFAULT";
        }

        // Otherwise the org FILTERLOCATION parameter is used, and anything else falls back to TOP.
        if ( "DEFAULT".equals( location ) ) {
            try {
                location = OrgCache.getInstance().getOrgParm( orgId, "FILTERLOCATION" );
            } catch ( Exception eTol ) {
                log.error( "Error: " + eTol, eTol );
            }
            
            if ( !( "BOTTOM".equals( location ) || "LEFT".equals( location ) || "RIGHT".equals( location ) || "LEFTSIDENAV".equals( location ) ) ) {
                location = "TOP";
            }
        }
        return location;
	}

	public boolean isChartAnimated() {
		return chartAnimated;
	}

	public void setChartAnimated( boolean oldChart ) {
		this.chartAnimated = oldChart;
	}

    public boolean isColouredRefCode() {
        return colouredRefCode;
    }

    public void setColouredRefCode(boolean colouredRefCode) {
        this.colouredRefCode = colouredRefCode;
    }

    public boolean isColouredMetric() {
        return colouredMetric;
    }

    public void setColouredMetric(boolean colouredMetric) {
        this.colouredMetric = colouredMetric;
    }

    public SortedSet<Comparable> getBrushableDomainSelection() {
        if (brushableDomainSelection == null) {
            brushableDomainSelection = new TreeSet<>();
        }
        return brushableDomainSelection;
    }

    public void setBrushableDomainSelection(SortedSet<Comparable> brushableDomainSelection) {
        this.brushableDomainSelection = brushableDomainSelection;
    }

    public SortedSet<Comparable> getBrushableRangeSelection() {
        if (brushableRangeSelection == null) {
            brushableRangeSelection = new TreeSet<>();
        }
        return brushableRangeSelection;
    }

    public void setBrushableRangeSelection(SortedSet<Comparable> brushableRangeSelection) {
        this.brushableRangeSelection = brushableRangeSelection;
    }

    public boolean getBrushingExclude() {
        return brushingExclude;
    }

    public void setBrushingExclude(boolean _brushingExclude) {
        this.brushingExclude = _brushingExclude;
    }

    /**
     * Created on first use and bound to this report.
     */
    public FilterContext getFilterContext() {
        if (null == filterContext) {
            filterContext = new ReportLevelFilterContext(this);
        }
        return (filterContext);
    }

    public int getAnimatedTimes() {
        return animatedTimes;
    }

    public void setAnimatedTimes(int animatedTimes) {
        this.animatedTimes = animatedTimes;
    }

    public ReportSummary getReportSummary() {
        if (reportDefinition.getReportSummary() == null) {
            reportDefinition.setReportSummary(new ReportSummary());
        }

        return reportDefinition.getReportSummary();
    }

    public void setReportSummary(ReportSummary reportSummary) {
        reportDefinition.setReportSummary(reportSummary);
    }

    public com.brinorix.mi.data.AdvAnalyticalFuncPromptedParameterCollection getAdvFuncUserPromptedParams() {
        return advFuncUserPromptedParams;
    }

    public Integer getReportId() {
        return getReportHeader().getReportId();
    }

    public Map<String, String> getImageIdMap() {
        if (imageIds == null) {
            imageIds = new HashMap<>();
        }

        return imageIds;
    }

    public String getImageId(String imageRef) {
        return getImageIdMap().get(imageRef);
    }

    public void putImageId(String imageRef, String imageId) {
        getImageIdMap().put(imageRef, imageId);
    }

    public Map<String, BinaryObject> getOtherImages() {
        if (otherImages == null) {
            otherImages = new HashMap<>();
        }

        return otherImages;
    }

    public void setOtherImages(Map<String, BinaryObject> otherImages) {
        this.otherImages = otherImages;
    }

    public boolean isAnalyticalFuncParameterPrompt(Integer analyticalFuncParameterFilterId) {

        final boolean retVal = null != getAdvAnalyticalFuncParameterFilterBean(analyticalFuncParameterFilterId);
        return retVal;

    }

    @Override
    public String toString() {
        return ("Report Id: " + getReportId()) + "\nReport Name: " + getReportHeader().getReportName();
    }

    /**
     * The default chart is the one with chart order 1; 0 when none has it.
     */
    public Integer getDefaultChartId() {
        // the default chart is the one with order 1
        for (ChartObject chartObject : getReportDefinition().getChartObjects().values()) {
            if (null != chartObject.getChart().getChartOrder() && chartObject.getChart().getChartOrder() == 1) {
                return (chartObject.getChart().getChartId());
            }
        }
        return 0;
    }

    public ChartObject getChart(Integer chartId) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        return getReportDefinition().getChartObjects().get(chartId);
    }

    /**
     * Null when there is no default chart.
     */
    public String getDefaultChartType() {
        Integer id = getDefaultChartId();
        if (id == null || id == 0) {
            return null;
        } else {
            String returnValue = null;
            ChartObject chartObject = getChart(id);
            if (chartObject != null) {
                returnValue = chartObject.getChart().getChartType();
            }

            return returnValue;
        }
    }

    /**
     * A null id reads the default chart; null when the chart object or its chart is missing.
     */
    public String getChartType(Integer chartId) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        if (chartId == null) {
            return null;
        } else {
            final ChartObject chartObject = getChart(chartId);
            if (chartObject != null && chartObject.getChart() != null) {
                return chartObject.getChart().getChartType();
            } else {
                return null;
            }
        }

    }

    /**
     * Clears all chart objects from the definition.
     */
    public void removeCharts() {
        getReportDefinition().setChartObjects(null);
    }


    /**
     * This and the factories below create a format model bound to this report, passing the given
     * session and ids.
     */
    public ColumnFormatModel createColumnFormatModel(SessionBean session, Integer columnId) {
        return new ColumnFormatModelImpl(this, session, columnId);
    }

    public RelatedReportsFormatModel createRelatedReportsColumnFormatModel(SessionBean session, Integer columnId) {
        return new RelatedReportsFormatModelImpl(this, session, columnId);
    }

    public ReportFormatModel createReportFormatModel(SessionBean session) {
        return new ReportFormatModelImpl(this, session);
    }

    public FilterFormatModel createFilterFormatModel(SessionBean session, Integer field, FilterEntryViewModel filterEntryViewmodel, MIForm form) {
        return new FilterFormatModelImpl(this, field, session, filterEntryViewmodel, form);
    }

    public ChartSeriesFormatModel createChartSeriesFormatModel(SessionBean session, Integer chartId, Integer field) {
        // The chart field is looked up by id in the chart object.
        ChartFieldBean cbf = getChart(chartId).getChartFieldById(field);
        return new ChartSeriesFormatModelImpl(this, session, chartId, cbf);
    }

    public ChartSeriesFormatModel createPivotChartSeriesFormatModel(SessionBean session, Integer chartId, Integer field) {
        ChartFieldBean cbf = getChartField(chartId, field);

        // When no chart field exists for the id, a placeholder Y field with that id is used.
        if(cbf==null) {
            // no stored chart field for this id: use a placeholder Y-axis field
            ChartFieldBean cfb = new ChartFieldBean();
            cfb.setLocation("Y");
            cfb.setChartFieldId(field);
            cbf=cfb;
        }

        return new ChartSeriesFormatModelImpl(this, session, chartId, cbf);

    }

    public ChartSettingsFormatModel createChartSettingsFormatModel(SessionBean session, Integer chartId) {
        return new ChartSettingsFormatModelImpl(this, chartId, session);
    }

    public ChartTitleFormatModel createChartTitleFormatModel(SessionBean session, Integer chartId) {
        return new ChartTitleFormatModelImpl(this, chartId, session);
    }

    public ChartLegendFormatModel createChartLegendFormatModel(SessionBean session, Integer chartId) {
        return new ChartLegendFormatModelImpl(this, chartId, session);
    }

    public ChartAxisFormatModel createChartAxisFormatModel(SessionBean session, Integer chartId, Integer axis) {
        return new ChartAxisFormatModelImpl(this, chartId, session, axis);
    }

    public ChartBackgroundFormatModel createChartBackgroundFormatModel(SessionBean session, Integer chartId) {
        return new ChartBackgroundFormatModelImpl(this, chartId, session);
    }

    public ChartLabelFormatModel createChartLabelFormatModel(SessionBean session, Integer chartId) {
        return new ChartLabelFormatModelImpl(this, chartId, session);
    }

    public ChartGISFormatModel createChartGISFormatModel(Integer chartId, Integer limit, LanguageInfo languageInfo) {
        return new ChartGISFormatModelImpl(this, chartId, limit, languageInfo);
    }

    public SectionFormatModel createSectionFormatModel(SessionBean session, Integer sectionId) {
        return new SectionFormatModelImpl(this, session, sectionId);
    }

    public ConditionalFormatModel createConditionalFormatModel(SessionBean session, Integer conditionalId) {
        return new ConditionalFormatModelImpl(this, session, conditionalId);
    }

    public ReportAnnotationsModel createReportAnnotationsModel(SessionBean session, MIForm mIForm) {
        return new ReportAnnotationsModelImpl(this, session, mIForm);
    }

    public ChartCombiFormatModel createCombiFormatModel(SessionBean session, Integer chartId, int combiId) {
        return new ChartCombiFormatModelImpl(this, combiId, chartId);
    }


    public KpiFormatModel createKpiFormatModel(SessionBean session) {
        return new KpiFormatModelImpl(this, session);
    }

    public boolean hasChart() {
        return getReportDefinition().hasChart();
    }

    public boolean hasUsableChart() {
        return getReportDefinition().hasUsableChart();
    }

    public void setChartType(Integer chartId, String chartType) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        getChart(chartId).getChart().setChartType(chartType);
    }

    /**
     * Sorts in place by location order, lowest first.
     */
    private List<ChartFieldBean> sortChartFields(List<ChartFieldBean> list) {

        Collections.sort(list, new Comparator<ChartFieldBean>() {
            @Override
            public int compare(ChartFieldBean s1, ChartFieldBean s2) {
                // Sort by location order
                return s1.getLocationOrder() - s2.getLocationOrder();
            }
        });

        return list;
    }

    /**
     * Fields of one location, sorted by location order; empty when the chart is missing.
     */
    public List<ChartFieldBean> getChartFields(Integer chartId, String location) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        if(getChart(chartId)==null)
            return new ArrayList<ChartFieldBean>();

        List<ChartFieldBean> list = new ArrayList();

        for (Iterator<ChartFieldBean> iterator = getChart(chartId).getAllChartFieldsIdMap().values().iterator(); iterator.hasNext(); ) {
            ChartFieldBean element = iterator.next();
            if (element.getLocation().equals(location)) {
                list.add(element);
            }
        }

        return sortChartFields(list);
    }

    /*
     * Returns the chart fields for the given chartId and location that are not
     * analytic chart fields (chartAnalyticFieldUUID = null).
     */
    public List<ChartFieldBean> getChartFields(Integer chartId, String location, boolean excludeAnalytic) {
        // Keeps only fields without an analytic UUID.
        List<ChartFieldBean> results = new ArrayList<ChartFieldBean>();
        List<ChartFieldBean> allFieldsInLocation = getChartFields(chartId, location);

        for (ChartFieldBean chartFieldBean : allFieldsInLocation) {
            if (chartFieldBean.getChartAnalyticFieldUUID() == null) {// skip analytic fields
                results.add(chartFieldBean);
            }
        }

        return results;
    }

    public List<ChartFieldBean> getChartFields(Integer chartId) {
        ChartObject co = getChart(chartId);
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        return new ArrayList(co.getAllChartFieldsIdMap().values());
    }

    /**
     * Returns the field with the given location order, or null.
     */
    public ChartFieldBean getChartField(Integer chartId, String location, Integer locationOrder) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        List<ChartFieldBean> list = getChartFields(chartId, location);
        ChartFieldBean cb = null;

        if (list != null) {
            for (Iterator<ChartFieldBean> iterator = list.iterator(); iterator.hasNext(); ) {
                ChartFieldBean element = iterator.next();
                if (locationOrder.equals(element.getLocationOrder())) {
                    cb = element;
                    break;
                }
            }
        }

        return cb;
    }

    /**
     * Returns the field with the lowest location order, or null.
     */
    public ChartFieldBean getChartField(Integer chartId, String location) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        List<ChartFieldBean> list = getChartFields(chartId, location);
        ChartFieldBean cb = null;
        if (list != null && list.size() > 0) {
            cb = list.get(0);
        }

        return cb;
    }

    /**
     * Looks up by chart field id; null when the chart is missing.
     */
    public ChartFieldBean getChartField(Integer chartId, Integer field) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }


        ChartObject co = getChart(chartId);
        if(co==null)
            return null;
        else
            return  co.getChartFieldById(field);
    }

    public void addChartField(Integer field, Integer chartId, String location, Integer fieldId, String limit, String gisCountry, String dbName) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        ChartFieldBean cb = null;
        // Each new field takes the next id from MIReportProcess.
        cb = new ChartFieldBean(getReportId(), field, chartId, location, fieldId, MIReportProcess.getNextSequenceId(), limit, gisCountry, dbName);
        getChart(chartId).addChartField(cb);
    }

    public String addChartAnalyticField(Integer field, Integer chartId, ChartTrendType type) {
        // A random UUID identifies each new trend field.
        final String uuid = UUID.randomUUID().toString();
        ChartAnalyticFieldBean topField = new ChartAnalyticFieldBean(uuid, field, type.name(), null);

        getChart(chartId).addChartTrend(topField);
        return topField.getChartAnalyticFieldUUID();
    }

    public void removeChartField(ChartFieldBean field) {
        // Marked deleted before it leaves the chart, so the deletion can be saved.
        field.setEBChangeStat(EntityBean.EBC_DELETE);
        getChart(field.getChartId()).removeChartField(field);
    }

    public ChartFieldBean getChartFieldByLocationFieldId(Integer chartId, String location, int field) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }
        return getChart(chartId).getChartFieldMap(location).get(field);
    }

    public ChartFieldBean getChartColourField(Integer chartId) {
        // The colour axis depends on pivot mode and chart type; null when there is none.
        ChartFieldDefinition def = ChartFieldDefinitions.getColourFieldDefinition("PIVOT".equals(getReportHeader().getDataOutputCode()), getChartType(chartId));
        ChartFieldBean cbf = null;
        if (def != null) {
            cbf = getChartField(chartId, def.getAxisCode());
        }
        return cbf;
    }

    public ChartFieldBean getChartFieldByLocationOrder(Integer chartId, String location, int locationOrder) {
        if (chartId == null) {
            chartId = getDefaultChartId();
        }

        // Logs and returns null when the chart is missing.
        ChartObject co = getChart(chartId);
        if (co == null) {
            log.warn("Chart not found : "+chartId);
            return null;
        } else {
            for(ChartFieldBean cb : co.getChartFieldMap(location).values()) {
                if (locationOrder == cb.getLocationOrder())
                    return cb;
            }
        }
        return null;
    }

    /**
     * Returns every chart field of the chart bound to the report field id.
     */
    public List<ChartFieldBean> getChartFieldsForId(Integer chartId, int fieldId) {
        ChartObject co = getChart(chartId);
        ArrayList<ChartFieldBean> list = new ArrayList<>();
        if (co != null) {
            for(ChartFieldBean bean : co.getAllChartFieldsIdMap().values()) {
                if (bean.getFieldId() != null) {
                    if (bean.getFieldId() == fieldId) {
                        list.add(bean);
                    }
                }
            }
        }
        return list;
    }

    public Map<Integer, ChartFieldBean> getChartFieldsAsMap(Integer chartId, String location) {
        List<ChartFieldBean> list = getChartFields(chartId, location);

        Map<Integer, ChartFieldBean> map = new HashMap();

        for (Iterator<ChartFieldBean> iterator = list.iterator(); iterator.hasNext(); ) {
            ChartFieldBean chartFieldBean = iterator.next();
            // Keyed by report field id; when two fields share an id the one later in location
            // order wins.
            map.put(chartFieldBean.getFieldId(), chartFieldBean);
        }

        return map;
    }

    /**
     * Sets or clears the primary sort; a field not found among the columns clears it. Sort slots
     * two to five are always cleared.
     */
    public void setSortField(Integer field, String direction) {
        int col = -1;

        if (field != null) {
            col = findColumn(field);
        }

        if (col < 0) {
            setMappedFormat("REPORT||SORTCOLBYFIELD", "");
            setMappedFormat("REPORT||SORTDIRECTION", "");
        } else {
            setMappedFormat("REPORT||SORTCOLBYFIELD", String.valueOf(field));
            setMappedFormat("REPORT||SORTDIRECTION", direction);
        }

        // Empty values clear the secondary slots through setMappedFormat.
        setMappedFormat("REPORT||SORTCOL2BYFIELD", "");
        setMappedFormat("REPORT||SORTCOL3BYFIELD", "");
        setMappedFormat("REPORT||SORTCOL4BYFIELD", "");
        setMappedFormat("REPORT||SORTCOL5BYFIELD", "");
        setMappedFormat("REPORT||SORTDIRECTION2", "");
        setMappedFormat("REPORT||SORTDIRECTION3", "");
        setMappedFormat("REPORT||SORTDIRECTION4", "");
        setMappedFormat("REPORT||SORTDIRECTION5", "");
    }

    /**
     * Removes a field from the five sort slots and moves the later ones up.
     */
    public void removeSortField(Integer field) {
        List<Object> fields = new ArrayList<Object>();
        List<String> directions = new ArrayList<String>();

        ReportFormatBean field1 = getReportFormat("REPORT", null, "SORTCOLBYFIELD");
        fields.add(field1 == null ? null : field1.getFormatValue());
        ReportFormatBean field2 = getReportFormat("REPORT", null, "SORTCOL2BYFIELD");
        fields.add(field2 == null ? null : field2.getFormatValue());
        ReportFormatBean field3 = getReportFormat("REPORT", null, "SORTCOL3BYFIELD");
        fields.add(field3 == null ? null : field3.getFormatValue());
        ReportFormatBean field4 = getReportFormat("REPORT", null, "SORTCOL4BYFIELD");
        fields.add(field4 == null ? null : field4.getFormatValue());
        ReportFormatBean field5 = getReportFormat("REPORT", null, "SORTCOL5BYFIELD");
        fields.add(field5 == null ? null : field5.getFormatValue());

        ReportFormatBean direction1 = getReportFormat("REPORT", null, "SORTDIRECTION");
        directions.add(direction1 == null ? null : direction1.getFormatCode());
        ReportFormatBean direction2 = getReportFormat("REPORT", null, "SORTDIRECTION2");
        directions.add(direction2 == null ? null : direction2.getFormatCode());
        ReportFormatBean direction3 = getReportFormat("REPORT", null, "SORTDIRECTION3");
        directions.add(direction3 == null ? null : direction3.getFormatCode());
        ReportFormatBean direction4 = getReportFormat("REPORT", null, "SORTDIRECTION4");
        directions.add(direction4 == null ? null : direction4.getFormatCode());
        ReportFormatBean direction5 = getReportFormat("REPORT", null, "SORTDIRECTION5");
        directions.add(direction5 == null ? null : direction5.getFormatCode());

        // Finds the slot holding the field, or -1 when it is not sorted.
        int i = -1;
        for (int k = 0; k < fields.size(); k++) {
            if (field.equals(fields.get(k))) {
                i = k;
                break;
            }
        }

        if (i >= 0) {
            fields.remove(i);
            directions.remove(i);

            // shift the remaining sort fields up one position
            for (int j = 0; j < fields.size(); j++) {
                // Writes the shifted values back. Example: slots 3, 7, 9 with 7 removed become 3
                // and 9 in slots one and two, and the fifth slot's rows are deleted.
                setMappedFormat("REPORT||SORTCOL" + (j == 0 ? "" : String.valueOf(j + 1)) + "BYFIELD", fields.get(j) == null ? null : ((Integer) fields.get(j)).toString());
                setMappedFormat("REPORT||SORTDIRECTION" + (j == 0 ? "" : String.valueOf(j + 1)), directions.get(j));
            }

            ReportFormatBean bean = getReportFormat("REPORT", null, "SORTCOL5BYFIELD");
            if (bean != null) {
                getReportFormatList().remove(bean);
            }

            bean = getReportFormat("REPORT", null, "SORTDIRECTION5");

            if (bean != null) {
                getReportFormatList().remove(bean);
            }
        }

        // An override sort on the removed field is dropped as well.
        if (field.equals(overrideSortFieldId)) {
            overrideSortFieldId = null;
            overrideSortDirection = null;
        }
    }
	
	// Methods -->
	/**
	 * Gets a chart's category
	 */
	public String getChartCategory(Integer chartId)
	{
		// Looks up the category without resolving automatic types.
		return getChartCategory(chartId, false);
	}
	
	/**
	 * Gets a chart's category
	 */
	public String getChartCategory(Integer chartId, boolean detectAuto)
	{
		String chartType = getChartType(chartId);
		ChartType type = null;
		try
		{
			// A chart type that is not a ChartType constant leaves the type null.
			type = ChartType.valueOf(chartType);
		} catch (Exception ex)
		{}
		// With detectAuto, AUTO and TRELLIS are resolved to the chart type they produce.
		if((null==type || (ChartType.TRELLIS == type)) && detectAuto)
		{
			if("AUTO".equals(chartType))
				type = ChartUtil.getAutoChartType(this, chartId);
			
			if(ChartType.TRELLIS == type)
				type = ChartUtil.getAutoSubChartType(this, chartId);
		}
		
		// Null when no type could be found.
		if(null!=type)
			return ChartUtil.getChartCategory(type);
		return null;
	}
	
	/**
	 * Gets a chart's orientation (if applicable)
	 */
	public String getChartOrientation(Integer chartId)
	{
		String chartType = getChartType(chartId);
		
		// determine orientation depending on chart-type
		String orientation = "NONE";
		// Vertical and horizontal types are listed by name; every other type, including unknown
		// ones, gives NONE.
		if ("AREA".equals(chartType) || "STACKEDAREA".equals(chartType) || "AREAXY".equals(chartType) ||
			"LAYEREDBAR".equals(chartType) || "CYLINDER".equals(chartType) || "LINE".equals(chartType) ||
			"LINE3D".equals(chartType) || "TIMESERIES".equals(chartType) || "SCATTER".equals(chartType) ||
			"STACKEDVERTICALBAR".equals(chartType) || "STACKEDVERTICALBAR3D".equals(chartType) ||
			"WATERFALL".equals(chartType) || "STEPPED".equals(chartType) || "VERTICALBAR".equals(chartType) ||
			"VERTICALBAR3D".equals(chartType) || "XY".equals(chartType)
		)
			orientation = "VERTICAL";
		else if ("BOXANDWHISKER".equals(chartType) || "STACKEDHORIZONTALBAR".equals(chartType) ||
			"HORIZONTALBAR".equals(chartType) || "HORIZONTALBAR3D".equals(chartType) ||
			"HORIZONTALCYLINDER".equals(chartType) || "LAYEREDHORIZONTALBAR".equals(chartType)
		)
			orientation = "HORIZONTAL";
		
		return orientation;
	}

	/**
	 * @return the widgetCanvas
	 */
	public WidgetCanvas getWidgetCanvas() {
		return widgetCanvas;
	}

	/**
	 * @param widgetCanvas the widgetCanvas to set
	 */
	public void setWidgetCanvas(WidgetCanvas widgetCanvas) {
		this.widgetCanvas = widgetCanvas;
	}

	/**
	 * @return the privateReportAccessList
	 */
	public List<AccessLevelBean> getPrivateReportAccessList() {
		return privateReportAccessList;
	}

	/**
	 * @param privateReportAccessList the privateReportAccessList to set
	 */
	public void setPrivateReportAccessList(
			List<AccessLevelBean> privateReportAccessList) {
		this.privateReportAccessList = privateReportAccessList;
	}
	
	/**
	 * Gets the title for the alert/action manage window
	 */
	public String getAlertListTitle(Locale locale)
	{
		// lazy init
		if(null==alertTitle)
		{
			// The title is worked out once and cached until setAlertListTitle.
			int resourceId = 0;
			String titleOverride = getMappedFormat("TITLE||ALERTTITLE");
			try
			{
				// A number is treated as a text resource id; other non-empty text is used as the
				// title; a missing value falls through to the default.
				resourceId = Integer.parseInt(titleOverride);
			} catch (Exception ex)
			{
				// we got a non-int value there
				if(!UtilString.isNullOrEmpty(titleOverride))
				{
					alertTitle = titleOverride;
					return alertTitle;
				}
			}
			if(0!=resourceId)
			{
				TextEntityBean text = new TextEntityBean();
				// The text is loaded only when it exists.
				TextProcess.loadText(text, resourceId);
				if(null!=text.getTextId())
					alertTitle = text.getText();
			}
			// Falls back to the resource title for the conditional format list.
			if(UtilString.isNullOrEmpty(alertTitle))
				alertTitle = UtilString.getResourceString(locale, "mi.text.conditional.format.list");
		}
		return alertTitle;
	}
	public void setAlertListTitle(String title)
	{
		alertTitle = title;
	}
	
	/**
	 * Gets the description for the alert/action manage window
	 */
	public String getAlertListDesc()
	{
		// lazy init
		if(null==alertDesc)
		{
			int resourceId = 0;
			// Same rules for the description, with an empty default.
			String descOverride = getMappedFormat("TITLE||ALERTDESC");
			try
			{
				resourceId = Integer.parseInt(descOverride);
			} catch (Exception ex)
			{
				// we got a non-int value there
				if(!UtilString.isNullOrEmpty(descOverride))
				{
					alertDesc = descOverride;
					return alertDesc;
				}
			}
			if(0!=resourceId)
			{
				TextEntityBean text = new TextEntityBean();
				TextProcess.loadText(text, resourceId);
				if(null!=text.getTextId())
					alertDesc = text.getText();
			}
			if(UtilString.isNullOrEmpty(alertDesc))
				alertDesc = "";
		}
		return alertDesc;
	}
	public void setAlertListDesc(String desc)
	{
		alertDesc = desc;
	}
	
	/**
	 * Determines whether this report is multi-chart or not, by counting all
	 * charts of the report and checking whether there are 2 or more (report
	 * layers and geo pack layers do not count here).
	 */
	public boolean isMultiChart()
	{
		int numberOfCharts = 0;
		// Report layers and geo pack layers are not counted; two or more remaining charts make a
		// multi-chart report.
		for(ChartObject chart : getReportDefinition().getChartObjects().values())
		{
			if(!isReportLayer(chart.getChart().getChartId()) && !isGeoPackLayer(chart.getChart().getChartId()))
				numberOfCharts++;
		}
		return 1<numberOfCharts;
	}
	
	/**
	 * Determines whether this chart is an AdHoc report layer chart or not.
	 */
	public boolean isReportLayer(Integer forChartId)
	{
		// A SUBCHARTTYPE format of reportLayer marks a report layer.
		ReportFormatBean chartTypeFormat = getReportFormat("CHART", null, "SUBCHARTTYPE", null, forChartId);
		if((null!=chartTypeFormat) && "reportLayer".equals(chartTypeFormat.getFormatCode()))
			return true;
		return false;
	}
	
	/**
	 * Determines whether this chart is a geo pack layer chart or not.
	 */
	public boolean isGeoPackLayer(Integer forChartId)
	{
		// A SUBCHARTTYPE format of packLayer marks a geo pack layer.
		ReportFormatBean chartTypeFormat = getReportFormat("CHART", null, "SUBCHARTTYPE", null, forChartId);
		if((null!=chartTypeFormat) && "packLayer".equals(chartTypeFormat.getFormatCode()))
			return true;
		return false;
	}

	/**
	 * Returns the UUID of the geo pack the given chart is based on (if any).
	 */
	public String getUUIDForPackLayer(Integer forChartId)
	{
		// Returns the SUBCHARTBASEDON format code, or null.
		ReportFormatBean packUUIDFormat = getReportFormat("CHART", null, "SUBCHARTBASEDON", null, forChartId);
		if(null!=packUUIDFormat)
			return packUUIDFormat.getFormatCode();
		return null;
	}
	
	/**
	 * Returns the identifier of the google map chart (if any).<br>
	 * <br>
	 * The flag allows to search all charts shown on the widget canvas of a
	 * multi-chart report instead of just the default chart.
	 */
	public Integer getGoogleMapChartId(boolean checkAllChartsInMultiChartMode)
	{
		// Returns the first used chart that is a map of this kind.
		for(ChartObject chart : getUsedChartObjects(checkAllChartsInMultiChartMode))
		{
			if(chart.isGoogleMap())
				return chart.getChart().getChartId();
		}
		return null;
	}
	
	/**
	 * Returns the identifier of the google GIS map chart (if any).
	 */
	public Integer getGoogleGISMapChartId(boolean checkAllChartsInMultiChartMode)
	{
		// Returns the first used chart of type GISGMAP.
		for(ChartObject chart : getUsedChartObjects(checkAllChartsInMultiChartMode))
		{
			if("GISGMAP".equals(chart.getChart().getChartType()))
				return chart.getChart().getChartId();
		}
		return null;
	}
	
	/**
	 * Returns the identifier of the GIS map chart (if any).<br>
	 * <br>
	 * The flag allows to search all charts shown on the widget canvas of a
	 * multi-chart report instead of just the default chart. Automatic GIS
	 * map charts (i.e. charts that have a geometry field assigned as
	 * dimension, and therefore will become GIS maps in "AUTO" chart type
	 * mode) are considered as well.
	 */
	public Integer getGISMapChartId(boolean checkAllChartsInMultiChartMode)
	{
		// Also counts AUTO charts with a geometry dimension.
		for(ChartObject chart : getUsedChartObjects(checkAllChartsInMultiChartMode))
		{
			if(chart.isGISMap() || isChartAutoGIS(chart.getChart().getChartId()))
				return chart.getChart().getChartId();
		}
		return null;
	}

	/**
	 * Determines whether this chart has the automatic chart type (i.e. "AUTO")
	 * set and has a geometry field on the 
	 * <emp>dimension (trellis column or row)</emp>, so will actually become a
	 * GIS map.
	 * 
	 * @param forChartId - optional, will use the default chart if null.
	 * 					   Only this particular chart is checked.
	 */
	public boolean isChartAutoGIS(Integer forChartId)
	{
		if(null==forChartId)
			forChartId = getDefaultChartId();
		
		ChartObject chart = getChart(forChartId);
		String chartType = getChartType(forChartId);
		
		// Only AUTO charts can turn into GIS maps.
		if(!"AUTO".equals(chartType))
			return false;
		
		for(ChartFieldBean chartField : chart.getAllChartFieldsIdMap().values()) // report fields on the chart
		{
			ReportFieldBean reportField = getFields().get(chartField.getFieldId());
			if(null!=reportField)
			{
				// A geometry field on a trellis column or row becomes the map dimension.
				if("TRELLISCOLUMN".equals(chartField.getLocation()) || "TRELLISROW".equals(chartField.getLocation())) // as-is that translates to dimension
				{
					if(MIReportProcess.isGeometry(reportField.getConvertedDataType()))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Gets the chart objects used for a report: the default chart only, or,
	 * for a multi-chart report with a widget canvas, all charts shown on the
	 * canvas.
	 * 
	 * @param allChartsForWidget - whether to collect the charts of the
	 * 							   widget canvas in multi-chart mode. 
	 */
	public Collection<ChartObject> getUsedChartObjects(boolean allChartsForWidget)
	{
		Collection<ChartObject> usedCharts = new ArrayList<ChartObject>();
		// The default chart alone is used unless all charts were asked for, the report has several
		// charts and a widget canvas exists.
		if((!allChartsForWidget) || (!isMultiChart()) || (null==getWidgetCanvas()))
		{
			ChartObject defaultChart = getReportDefinition().getChartObjects().get(getDefaultChartId());
			if(null!=defaultChart)
				usedCharts.add(defaultChart);
		}
		else // multi-chart widget
		{
			// In multi-chart mode, charts shown by chart widgets are taken in widget order.
			for(WidgetItem widget : getWidgetCanvas().getWidgets())
			{
				if(widget instanceof ReportChartWidget )
				{
					ReportChartWidget chartWidget = (ReportChartWidget
							) widget;
					Integer chartId = chartWidget.getChartId();
					ChartObject chart = getReportDefinition().getChartObjects().get(chartId);
					if(null!=chart)
						usedCharts.add(chart);
				}
			}
		}
		return usedCharts;
	}
	
	/**
	 * Toggles table display for the reporting canvas, switching the report
	 * template between chart only and report and chart.
	 */
	public void toggleTableDisplay()
	{
		// Any template other than CHART becomes CHART; for example REPORT becomes CHART.
		if("CHART".equals(getReportHeader().getReportTemplateCode()))
			getReportHeader().setReportTemplateCode("REPORTANDCHART");
		else
			getReportHeader().setReportTemplateCode("CHART");
	}
	
	/**
	 * <p>Determines whether this report relates to draft-status.
	 * 
	 * @return True, if the report status is draft.
	 */
	public boolean isDraftStatus()
	{
		if("DRAFT".equals(getReportHeader().getReportStatusCode()))
			return true;
		return false;
	}
	
	/**
	 * <p>Determines which fields are available for calculation purposes
	 * (adhoc calculations as well as calculated fields).
	 * 
	 * <p>First entry per group is always a label (indicated by isGroupLabel
	 * on map) with disabled set to true, the others are suitable calculation
	 * values. Geo pack related fields are left out.
	 * 
	 * <p>fieldSection separates the report fields from the view fields and
	 * calculated fields.
	 */
	public List<Map<String, Object>> getFieldsAvailableForCalculatedField(Integer excludeFieldTemplateId, SessionBean session)
	{
		// Builds the option list for calculations as maps, with group labels marked disabled and
		// each option carrying group and section numbers; returns null when the org cache cannot
		// be obtained.
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		Integer groupKey = 0;
		Integer sectionKey = 0;
		TranslationCache translationCache = TranslationCache.getInstance(session);
		
		// fields of append sub-queries
		if(hasAppendSubQueries())
		{
			String title = null;
			ReportWrapperBean report = null;
			// With append sub-queries, report fields are grouped by the report they come from;
			// master fields use this report's id.
			Map<Integer, List<ReportFieldBean>> fieldsPerAppendReport = new HashMap<Integer, List<ReportFieldBean>>();
			List<ReportFieldBean> fieldsList = null;
			
			// add all available fields to our report per append query ID (master query fields go under the report's own ID)
			for(ReportFieldBean field : getFields().values())
			{
				// validate condition, and consider restriction as well
				ReportFieldTemplateBean template = getTemplateForField(field.getFieldId());
				// Restricted fields need column access on their view.
				if((null!=template) && (!"RESTRICTED".equals(template.getAccessCode()) || session.hasRVColAccess(template.getViewId())))
				{
					// add the field per report
					Integer appendReportId = getAppendChildReportId(field.getFieldId());
					if(null==appendReportId)
						appendReportId = getReportId();
					fieldsList = fieldsPerAppendReport.get(appendReportId);
					if(null==fieldsList)
					{
						fieldsList = new ArrayList<ReportFieldBean>();
						fieldsPerAppendReport.put(appendReportId, fieldsList);
					}
					fieldsList.add(field);
				}
			}
			
			// add all fields to our available fields collection, and do so per append query
			List<Integer> reportIDs = new ArrayList<Integer>();
			// The master query comes first, then children in sub-query order.
			reportIDs.add(getReportId()); // master query first
			for(ReportAssociateBean assoc : getSubQueryList())
				reportIDs.add(assoc.getChildReportId());
			
			// we also categorise our fields here, starting with the section-header.
			Map<String, Object> map = null;

			// The table fields section starts with its own label.
			map = new HashMap<String, Object>();
			title = " - "+UtilString.getResourceString("mi.text.table.fields")+" - ";
			map.put("disabled", true);
			map.put("isGroupLabel", true);
			map.put("fieldName", title);
			map.put("fieldCategoryGroup", groupKey);
			map.put("fieldSection",sectionKey);
			fields.add(map);
			groupKey++;
			map = null;
			for(Integer appendReportID : reportIDs)
			{
				fieldsList = fieldsPerAppendReport.get(appendReportID);
				// Each report that has fields gets a label with its name, or the master query
				// text.
				if((null!=fieldsList) && (fieldsList.size() != 0))
				{
					// first per query, we add a label with the name of the query
					if(appendReportID.equals(getReportId()))
					{
						title = UtilString.getResourceString("mi.text.master.query");
						report = this;
					}
					else
					{
						report = getRelatedReports().get(appendReportID);
						title = translationCache.getReportName(report.getReportHeader().getPublishUUID(), report.getReportHeader().getReportName());
					}
					map = new HashMap<String, Object>();
					map.put("disabled", true);
					title = " - "+title+" - ";
					map.put("fieldName", title);
					map.put("isGroupLabel", true);
					map.put("fieldCategoryGroup", groupKey);
					map.put("fieldSection", sectionKey);
					fields.add(map);
					
					// then for all it's fields, we do the following
					for(ReportFieldBean field : fieldsList)
					{
						// validate condition, and do it only if not geo-pack related (i.e. without field relation)
						ReportFieldTemplateBean template = getTemplateForField(field.getFieldId());
						
						// simple calculated fields of the master query are left out
						if((null!=template) && (template.getGeoPackFieldRelationshipUUID()==null) &&
						   ((!"CALCFIELDSIMPLE".equals(template.getRefRltshpTypeCode())) || (!report.equals(this))) &&
						   ((null==template.getRefRltshpTypeCode()) || (template.getRefRltshpTypeCode().trim().length()==0) || 
							("FIELDPARAMETER".equals(template.getRefRltshpTypeCode())) ||
							("CALCFIELD".equals(template.getRefRltshpTypeCode())) ||
							("CALCFIELDSIMPLE".equals(template.getRefRltshpTypeCode())) ||
							("CUSTOMFUNCTION".equals(template.getRefRltshpTypeCode())) ||
						    ("SQL".equals(template.getRefRltshpTypeCode())) ||
						    ("MDXFIELD".equals(template.getRefRltshpTypeCode())) ||
						    (CSVViewProcess.isConversionField(template))
									
						)
						)
						{
							// Allowed fields offer their translated report field name, id and
							// types.
							String name = translationCache.getReportFieldName(getReportHeader().getPublishUUID(), field, template, getReportView().getPublishUUID());
							map = new HashMap<String, Object>();
							map.put("fieldId", field.getFieldId());
							map.put("fieldName", name);
							map.put("nativeType", field.getConvertedDataType());
							map.put("type", "FIELDID");
							map.put("fieldTypeCode", field.getFieldTypeCode());
							map.put("fieldCategoryGroup", groupKey);
							map.put("fieldSection", sectionKey);
							fields.add(map);
						}
						map = null;
					}
					groupKey++;
				}
			}
			// Report fields take section 0 and view fields the next section.
			sectionKey++;
		}
		
		// view fields are not offered for stored procedures, drag&drop SQL, free-hand MDX and third party sources
		if(!isStoredProcedure() && !isDragDropSql() && !isFreehandMDX() && !isThirdParty())
		{
			// group per category
			Map<String, List<ReportFieldTemplateBean>> fieldGroups = new HashMap<String, List<ReportFieldTemplateBean>>();
			// View fields are grouped by group code; calculated fields without a group are kept
			// apart.
			List<ReportFieldTemplateBean> fieldList = null;
			List<ReportFieldTemplateBean> calcFields = new ArrayList<ReportFieldTemplateBean>();
			Map<String, Object> map = null;
			
			for(ReportFieldTemplateBean fieldTemplate : getReportFieldTemplates().values())
			{
				// validate condition
				if (((null == fieldTemplate.getGeoPackFieldRelationshipUUID()) && ((null == excludeFieldTemplateId) || (!fieldTemplate.getFieldTemplateId().equals(excludeFieldTemplateId))))
						&& (!"RESTRICTED".equals(fieldTemplate.getAccessCode()) || session.hasRVColAccess(fieldTemplate.getViewId())) )
				{
					if((null==fieldTemplate.getGroupCode()) && (fieldTemplate.isCalculatedField()))
					{
						if(!isOlapSource())
						{
							// Simple calculated fields that refer to report fields are left out,
							// and OLAP sources get no calculated fields.
							if(!"CALCFIELDSIMPLE".equals(fieldTemplate.getRefRltshpTypeCode()) || MIReportGeneratorProcess.scanCalcField(fieldTemplate, "FIELDID").size()<=0) // simple calc-fields referencing report fields are left out
								calcFields.add(fieldTemplate);
						}
					}
					else if(fieldTemplate.getCalculationPermitted()!=null && fieldTemplate.getCalculationPermitted() && 
							((null==fieldTemplate.getRefRltshpTypeCode()) || (fieldTemplate.getRefRltshpTypeCode().trim().length()==0) || 
							("FIELDPARAMETER".equals(fieldTemplate.getRefRltshpTypeCode())) ||
							("CALCFIELD".equals(fieldTemplate.getRefRltshpTypeCode())) ||
							("CUSTOMFUNCTION".equals(fieldTemplate.getRefRltshpTypeCode())) ||
						    ("SQL".equals(fieldTemplate.getRefRltshpTypeCode())) ||
						    (CSVViewProcess.isConversionField(fieldTemplate))
							)
						)
					{
						fieldList = fieldGroups.get(fieldTemplate.getGroupCode());
						if(null==fieldList)
						{
							fieldList = new ArrayList<ReportFieldTemplateBean>();
							fieldGroups.put(fieldTemplate.getGroupCode(), fieldList);
						}
						fieldList.add(fieldTemplate);
					}
				}
			}
			
			// will need organisation cache
			OrgCache orgCache = null;
			try
			{
				orgCache = OrgCache.getInstance();
			} catch (Exception ex)
			{
				log.error("Error: "+ex, ex);
				return null;
			}
			// Groups appear in the order of the org's FIELDCATEGORY codes, so a group code missing
			// from that list is not shown.
			List<RefCodeUtilBean> refCodes = orgCache.getOrgRefCodes(getSource().getIpOrg(), "FIELDCATEGORY");
			ReportFieldTemplateComparator comparator = new ReportFieldTemplateComparator();
			String fieldCategoryDesc = null;
			
			// with append sub-queries we need to create a label for the view fields (like for the fields above)
			if(hasAppendSubQueries())
			{
				// With append sub-queries, view fields get their own section label.
				map = new HashMap<String, Object>();
				map.put("disabled", true);
				fieldCategoryDesc = UtilString.getResourceString("mi.text.view.field");
				fieldCategoryDesc = " - "+fieldCategoryDesc+" - ";
				map.put("fieldName", fieldCategoryDesc);
				map.put("isGroupLabel", true);
				map.put("fieldCategoryGroup", groupKey);
				map.put("fieldSection", sectionKey);
				fields.add(map);
				map = null;
				groupKey++;
			}
			
			// now we add all the fields in each group in the order of the field categories,
			// with field names translated via the translation cache
			String fieldName;
			for(RefCodeUtilBean refCode : refCodes)
			{
				fieldList = fieldGroups.get(refCode.getValue2());
				if((null!=fieldList) && (fieldList.size() != 0))
				{
					// Templates inside each group are sorted with ReportFieldTemplateComparator.
					Collections.sort(fieldList, comparator);
					fieldCategoryDesc = translationCache.getFieldCategoryCode(refCode.getValue2(), Integer.valueOf(refCode.getValue5()), refCode.getValue3());
					
					map = new HashMap<String, Object>();
					map.put("fieldName", " - "+fieldCategoryDesc+" - ");
					map.put("disabled", true);
					map.put("fieldCategoryGroup", groupKey);
					map.put("isGroupLabel", true);
					map.put("fieldSection", sectionKey);
					fields.add(map);
					
					for(ReportFieldTemplateBean fieldTemplate : fieldList)
					{
						fieldName = translationCache.getViewFieldName(getReportView().getPublishUUID(), fieldTemplate.getFieldTemplateId(), fieldTemplate.getShortDescription());

						map = new HashMap<String, Object>();
						map.put("fieldTemplateId", fieldTemplate.getFieldTemplateId());
						map.put("fieldName", fieldName);
						map.put("nativeType", fieldTemplate.getConvertedDataType());
						map.put("type", "FIELD");
						map.put("fieldTypeCode", fieldTemplate.getFieldTypeCode());
						map.put("fieldCategoryGroup", groupKey);
						map.put("fieldSection", sectionKey);
						fields.add(map);
					}
					groupKey++;
				}
			}
			
			// Calculated fields follow in one group of their own.
			if(calcFields.size() > 0)
			{
				// add label for calc fields
				map = new HashMap<String, Object>();
				fieldCategoryDesc = UtilString.getResourceString("mi.text.calcfields");
				map.put("fieldName", " - "+fieldCategoryDesc+" - ");
				map.put("disabled", true);
				map.put("isGroupLabel", true);
				map.put("fieldCategoryGroup", groupKey);
				map.put("fieldSection", sectionKey);
				fields.add(map);
				
				for(ReportFieldTemplateBean fieldTemplate : calcFields)
				{
					fieldName = translationCache.getViewFieldName(getReportView().getPublishUUID(), fieldTemplate.getFieldTemplateId(), fieldTemplate.getShortDescription());

					map = new HashMap<String, Object>();
					map.put("fieldTemplateId", fieldTemplate.getFieldTemplateId());
					map.put("fieldName", fieldName);
					map.put("nativeType", fieldTemplate.getConvertedDataType());
					map.put("type", "FIELD");
					map.put("fieldTypeCode", fieldTemplate.getFieldTypeCode());
					map.put("fieldCategoryGroup", groupKey);
					map.put("fieldSection", sectionKey);
					fields.add(map);
				}
			}
		}
		return fields;
	}

	/**
	 * Lists field templates usable by a custom function of the given data type, as group labels
	 * followed by fields.
	 */
	public List<CustomValue<Integer>> getFieldsAvailableForCustomFunction(CustomFunction.DataType dataType, Integer excludedFieldTemplateId, SessionBean sb) throws Exception {
		RefCodeList refCodeList = RefCodeList.getInstance();
		TranslationCache translationCache = TranslationCache.getInstance(sb);
		OrgCache oc = OrgCache.getInstance();
		// For the available fields, we'll build up a map by group.
		Map<String, List<ReportFieldTemplateBean>> fieldsByGroup = new HashMap<String, List<ReportFieldTemplateBean>>();
		List<ReportFieldTemplateBean> calcFields = new ArrayList<ReportFieldTemplateBean>();

		// Get all the fields from this report definition.
		for(ReportFieldTemplateBean rcp : this.getReportFieldTemplates().values()) {
			// Unattached, disconnected, filter, SQL and geo pack templates, templates without
			// calculation rights and the excluded template are skipped.
			if("UNATTACHED".equals(rcp.getStatusCode()) || "DISCONNECTED".equals(rcp.getStatusCode())
					|| rcp.getCalculationPermitted() == null || !rcp.getCalculationPermitted() 
					|| "FILTER".equals(rcp.getFieldTypeCode())
					|| "SQL".equals(rcp.getRefRltshpTypeCode())
					|| rcp.getGeoPackFieldRelationshipUUID() != null
					|| rcp.getFieldTemplateId().equals(excludedFieldTemplateId)) {
				continue;
			}
			// Datatype lookup for the field template.
			String fieldDataType = null;
			if(rcp.getDataTypeCode() != null) {
				// The template's data type is mapped to a native type through the DATATYPE
				// relationship codes.
				List<RefCodeUtilBean> rltshpList = refCodeList.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", rcp.getDataTypeCode());
				if(rltshpList.size() > 0) {
					fieldDataType = rltshpList.get(0).getValue2();
				}
			}
			// If there is a type mis-match, ignore the field.
			if(((dataType == CustomFunction.DataType.TEXT && !"TEXT".equals(fieldDataType))// Start with text.
					|| (dataType == CustomFunction.DataType.NUMERIC && !"NUMERIC".equals(fieldDataType))
					|| (dataType == CustomFunction.DataType.DATE && !"DATE".equals(fieldDataType))
					|| (dataType == CustomFunction.DataType.TIME && !"TIME".equals(fieldDataType))
					|| (dataType == CustomFunction.DataType.TIMESTAMP && !"TIMESTAMP".equals(fieldDataType))
					|| (dataType == CustomFunction.DataType.DATETIME && !"DATE".equals(fieldDataType) && !"TIME".equals(fieldDataType) && !"TIMESTAMP".equals(fieldDataType)))) {
				// DATETIME accepts date, time and timestamp fields; the other types need an exact
				// match.
				continue;
			}

			// Calculated fields are collected apart and added at the end.
			if(rcp.isCalculatedField()) {
				calcFields.add(rcp);
				continue;
			}
			
			// The field is valid, so put it into a group.
			List<ReportFieldTemplateBean> groupFields = fieldsByGroup.get(rcp.getGroupCode());
			if(groupFields == null) {
				groupFields = new ArrayList<ReportFieldTemplateBean>();
				fieldsByGroup.put(rcp.getGroupCode(), groupFields);
			}
			groupFields.add(rcp);
		}
		// Map the fields into CustomValue objects, sorted by group.
		Integer groupId = 0;
		// Groups follow the org FIELDCATEGORY order; groups without fields are skipped.
		List<RefCodeUtilBean> groupRefCodes = oc.getOrgRefCodes(getSource().getIpOrg(), "FIELDCATEGORY");
		List<CustomValue<Integer>> sugggestionItems = new ArrayList<CustomValue<Integer>>();
		ReportFieldTemplateComparator rftComparator = new ReportFieldTemplateComparator();
		for(RefCodeUtilBean rcub : groupRefCodes) {
			// Skip the group if there are no items in that group.
			List<ReportFieldTemplateBean> groupFields = fieldsByGroup.get(rcub.getValue2());
			if(groupFields == null || groupFields.size() == 0) {
				continue;
			}
			// Sort the fields within this category prior to adding onto list.
			Collections.sort(groupFields, rftComparator);
			// Add in a group header
			sugggestionItems.add(new CustomValue<Integer>(null, " - " + rcub.getValue3() + " - ", true, groupId, true, 0, null));
			// Add in each of the fieldTemplates for this group
			for(ReportFieldTemplateBean rcp : groupFields) {
				String fieldName = translationCache.getViewFieldName(getReportView().getPublishUUID(), rcp.getFieldTemplateId(), rcp.getShortDescription());
				Integer fieldId = rcp.getFieldTemplateId();
				sugggestionItems.add(new CustomValue<Integer>(fieldId, fieldName, false, groupId, false, 0, rcp.getFieldTypeCode()));
			}
			groupId++;
		}
		// Also add in any remaining calculated fields at end of list
		if(calcFields.size() > 0) {
			// Calculated fields are listed under one label with their untranslated short
			// descriptions.
			sugggestionItems.add(new CustomValue<Integer>(null, " - " + UtilString.getResourceString("mi.text.calcfields") + " - ", true, groupId, true, 0, null));
			for(ReportFieldTemplateBean rcp : calcFields) {
				sugggestionItems.add(new CustomValue<Integer>(rcp.getFieldTemplateId(), rcp.getShortDescription(), false, groupId, false, 0, rcp.getFieldTypeCode()));
			}
		}
		return sugggestionItems;
	}
	
	
	/**
	 * Easy access to all the constraints on the report.
	 * @return The list of constraints for the report.
	 */
	public Collection<ReportConstraintBean> getConstraints(){
		return getReportDefinition().getConstraints();
	}

	/**
	 * Derives the maximum number of rows this report should return based on the constraints from source, view and header
	 * @return the max limit
	 */
	public int getEffectiveMaxActiveRowLimit() {
		// Takes the smallest positive limit of the source, view and header; 0 means no limit.
		// Example: source 10000, view 5000 and no header limit give 5000.
		int maxLimit = -1;
		ReportViewSourceBean sourceBean = getSource();
		if(sourceBean != null && sourceBean.getMaxRowCount() != null) {
			maxLimit = sourceBean.getMaxRowCount();
		}
		ReportViewBean reportViewBean = getReportView();
		if(reportViewBean != null && reportViewBean.getViewRowLimit() != null && (reportViewBean.getViewRowLimit() > 0) && (maxLimit <= 0 || (reportViewBean.getViewRowLimit() < maxLimit))) {
			maxLimit = reportViewBean.getViewRowLimit();
		}
		Integer headerLimit = getReportHeader().getMaxRowReturnedCount();
		if(headerLimit != null && headerLimit > 0 && (maxLimit <= 0 || headerLimit < maxLimit)) {
			maxLimit = headerLimit;
		}
		// If none of the constraints was set, set it to 0 (i.e. no limit)
		if(maxLimit < 0) {
			// No limit found gives 0.
			maxLimit = 0;
		}
		return maxLimit;
	}

	/**
	 * Gets the value for native type for this field
	 * @param fieldId
	 * @return "TEXT", "NUMERIC", "DATE", "TIMESTAMP" or "TIME"
	 */
	public String getNativeType(Integer fieldId) {
		// Null for an unknown field.
		return getNativeType(getFields().get(fieldId));
	}
	
	/**
	 * Gets the value for native type for this field
	 * @param field
	 * @return "TEXT", "NUMERIC", "DATE", "TIMESTAMP" or "TIME"
	 */
	public String getNativeType(ReportFieldBean field) {
		if(field == null) {
			return null;
		}
		String nativeType = null;
		// The field's converted type wins, otherwise the template's.
		if(!UtilString.isNullOrEmpty(field.getConvertedDataType())) {
			nativeType = field.getConvertedDataType(); 
		} else {
			ReportFieldTemplateBean rft = this.getTemplateForField(field.getFieldId());
			nativeType = rft.getConvertedDataType();
		}
		// Overriding native type with numeric based on implied changes from 
		// non-numeric fields
		if("COUNT".equals(field.getGroupFunctionCode()) ||
				"COUNTDISTINCT".equals(field.getGroupFunctionCode())) {
			// Counts are always numeric; for example a counted TEXT field returns NUMERIC.
			nativeType = "NUMERIC";
		}
		return nativeType;
	}

    public String getFieldDisplayName(Integer fieldId, LanguageInfo languageInfo) {
        ReportFieldBean reportFieldBean = this.getFields().get(fieldId);
        ReportFieldTemplateBean reportFieldTemplateBean = getTemplateForField(fieldId);
        TranslationCache tc = TranslationCache.getInstance(languageInfo);
        // Use the translated field name when the field and its template are known.
        if (reportFieldBean != null && reportFieldTemplateBean != null) {
            // Uses the translated name when the field and template are known; otherwise the column
            // heading.
            return tc.getReportFieldName(getReportHeader().getPublishUUID(), reportFieldBean, reportFieldTemplateBean, getReportView().getPublishUUID());
        } else {
            return reportFieldBean.getColumnHeading();
        }
    }

	public boolean doesUserHaveAccessToAllFields(SessionBean sessionBean) {
		for(ReportFieldBean rfb : this.getFields().values()) {
			ReportFieldTemplateBean rftb = this.getTemplateForField(rfb.getFieldId());
			// If it is restricted, then get access check
			if("RESTRICTED".equals(rftb.getAccessCode())) {
				// Every restricted field must be visible to the user; one hidden field denies
				// access.
				if(!sessionBean.hasRVColAccess(rftb.getViewId())) {
					return false;
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Checks if drill down can be shown on this report. The requirement is 
	 * that the user's role has the DRILLTHROUGH function, the report is neither 
	 * drag drop SQL nor a stored procedure, and it has hierarchies. 
	 * @param sessionBean 
	 * @return True if drill down mode is available.
	 */
	public boolean isDrillDownAllowed(SessionBean sessionBean) {
		// First check if they have this role.
		if(!sessionBean.getCurrRole().hasFunction("DRILLTHROUGH")) {
			// Needs the DRILLTHROUGH function, a report that is neither drag-and-drop SQL nor a
			// stored procedure, and at least one hierarchy.
			return false;
		}
		if(isDragDropSql()) {
			return false;
		}
		if(isStoredProcedure()) {
			return false;
		}
		// Now check if the report has any drill-down hierarchies.
		if(!hasHierarchies()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks if drill-down is applied for the field, and if so return the current 
	 * drill level.
	 * @param fieldId 
	 * @return The current drill template field, the field's own template if no drill is active, 
	 * or null if the field has no template.
	 */
	public ReportFieldTemplateBean getEffectiveFieldTemplateWithDrill(Integer fieldId) {
		// Get the sub-report ID and template collection, if the field is on one.
		Integer reportId = getAppendChildReportId(fieldId);
		// Appended fields use their child report's templates.
		Map<Integer,ReportFieldTemplateBean> templateMap = getReportFieldTemplates();
		if(reportId != null && this.relatedReports != null) {
			// Use the sub-report field templates
			templateMap = relatedReports.get(reportId).getReportFieldTemplates();
		}
		ReportFieldTemplateBean rfTemplate = this.getTemplateForField(fieldId);
		if(rfTemplate == null) {
			return null;
		}
		// In drill-down mode the template is followed down while it is drilled into. Example: A,
		// then B, then C with A and B in the drill map gives C.
		if("DRILLDOWN".equals(getReportHeader().getDrillCode())) {
			// This is Drill-Down mode, so traverse the templates and return last one used, 
			// if any active.  
			while(getDrillDownMap().containsKey(rfTemplate.getFieldTemplateId())) {
				// Switch to the child field in the recursive hierarchy.
				rfTemplate = templateMap.get(rfTemplate.getChildFieldTemplateId());
			}
		} else if("DRILLANYWHERE".equals(getReportHeader().getDrillCode())) {
			// This is Drill-Anywhere mode, which uses an alternative structure based on path, not 1 level per template.
			DrillAnywhereObject lastDrillObject = getLastDrillAnywhereObject(fieldId);
			if(lastDrillObject != null) {
				// In drill-anywhere mode the last chain entry for the field names the template now
				// shown.
				rfTemplate = templateMap.get(lastDrillObject.getNewReportFieldTemplateId());
			}
		}
		return rfTemplate;
	}
	
	/**
	 * Checks if the field template has drill down active for it.
	 * @param fieldId
	 * @return True if drill active on that field
	 */
	public boolean isDrillDownApplied(Integer fieldId) {
		// True when the field's template is a key of the drill-down map.
		if("DRILLDOWN".equals(getReportHeader().getDrillCode())) {
			// This is Drill-Down mode, so check if the template is currently drilled into.
			ReportFieldTemplateBean rfTemplate = this.getTemplateForField(fieldId);
			if(rfTemplate != null && this.getDrillDownMap().containsKey(rfTemplate.getFieldTemplateId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if this field has drill-anywhere active for it.
	 * @param fieldId 
	 * @return True if drill-anywhere active on this field.
	 */
	public boolean isDrillAnywhereApplied(Integer fieldId) {
		// True when the drill-anywhere chain has an entry for the field.
		if("DRILLANYWHERE".equals(getReportHeader().getDrillCode())) {
			// This is Drill-Anywhere mode, so check if latest path was used.
			DrillAnywhereObject lastDrillObject = getLastDrillAnywhereObject(fieldId);
			if(lastDrillObject != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Main flag used to trigger an application refresh of data. Also true
	 * when any sub-report requires a refresh.
	 * @return True if refresh is required. 
	 */
	public boolean isDataRefreshRequired() {
		// True when this report or any sub-query child needs new data.
		if(dataRefreshRequired) {
			return true;
		}
		// Check sub-reports too, since they might be displayed.
		for(ReportWrapperBean subReport : getSubQueryReports().values()) {
			if(subReport.isDataRefreshRequired()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * setter for dataRefreshRequired - a reset is passed down to the sub-reports.
	 * @param refreshReq
	 */
	public void setDataRefreshRequired(boolean refreshReq) {
		this.dataRefreshRequired = refreshReq;
		// Clearing the flag also clears it in every sub-query child; setting it touches only this
		// report.
		if(!refreshReq) {
			// When reset, pass this down to sub-reports too.
			for(ReportWrapperBean subReport : getSubQueryReports().values()) {
				subReport.setDataRefreshRequired(refreshReq);
			}
		}
	}
	
	/**
	 * @return a map of all of the templates which pertain to calculations 
	 */
	public Map<Integer, ReportFieldTemplateBean> getCalculatedFields(){
		// Collects calculated, simple calculated, custom function and SQL templates tied to a
		// non-zero report.
		Map<Integer, ReportFieldTemplateBean> calcFields = new HashMap<Integer, ReportFieldTemplateBean>();
		for(ReportFieldTemplateBean rcp : getReportFieldTemplates().values()) {
			if("CALCFIELD".equals(rcp.getRefRltshpTypeCode()) || 
					"CALCFIELDSIMPLE".equals(rcp.getRefRltshpTypeCode()) ||
					"CUSTOMFUNCTIONREPORT".equals(rcp.getRefRltshpTypeCode()) ||
					"SQLREPORT".equals(rcp.getRefRltshpTypeCode())){
				if(rcp.getAssociatedReportId().intValue() != 0) {
					calcFields.put(rcp.getFieldTemplateId(), rcp);
				}
			}
		}	
		return calcFields;
	}
	
	/**
	 * This removes all calculated field templates from the report.
	 */
	public void removeCalculatedFields() {
		// Removes every template that getCalculatedFields returns.
		for(ReportFieldTemplateBean rfTemp : getCalculatedFields().values()) {
			removeReportFieldTemplate(rfTemp.getFieldTemplateId());
		}
	}
	
	/**
	 * @return the contextIpOrg
	 */
	public Integer getContextIpOrg() {
		return contextIpOrg;
	}

	
	/**
	 * @param contextIpOrg the contextIpOrg to set
	 */
	public void setContextIpOrg(Integer contextIpOrg) {
		this.contextIpOrg = contextIpOrg;
	}

	
	/**
	 * @return the result set
	 */
	public ReportResultSet getResultSet() {
		return resultSet;
	}

	
	/**
	 * @param resultSet the resultSet to set
	 */
	public void setResultSet(ReportResultSet resultSet) {
		this.resultSet = resultSet;
	}

	/**
	 * Returns the list of prompt filters excluding those that are view level filters on a subquery
	 * Because those filters will have to be applied against subqueries and not the report
	 * @return A list of prompt filters excluding relevant cached filters
	 */
	public List<ReportFilterBean> getPromptFiltersExcludingLinkedToSubQueries() {
		// Reading the prompts also repairs the override maps.
		List<ReportFilterBean> promptFilters = getPromptFilters();
		if(promptFilters != null) {
			ListIterator<ReportFilterBean> filterIter = promptFilters.listIterator();
			while(filterIter.hasNext()) {
				ReportFilterBean rfb = filterIter.next();
				// If the filter doesn't belong to this report, check if it is an on demand filter linked to subreport 
				if(!getReportId().equals(rfb.getReportId()) && ReportViewLevelFilterBean.isViewLevelFilter(rfb) ) {
					// Filters of other reports that are view-level filters in a group linked to
					// sub-queries are removed, because they are applied to the sub-queries.
					ReportViewLevelFilterGroupBean rfgb = getViewLevelGroupForFilter(rfb.getViewLevelCachedFilterGroupId());
					if(rfgb != null && rfgb.getLinkToSubQueries()) {
						filterIter.remove();
					}
				}
			}
		}
		return promptFilters;
	}
	
	/**
	 * @return the contextLocale
	 */
	public Locale getContextLocale() {
		return contextLocale;
	}

	
	/**
	 * @param contextLocale the contextLocale to set
	 */
	public void setContextLocale(Locale contextLocale) {
		this.contextLocale = contextLocale;
	}

	
	/**
	 * @return the lastException
	 */
	public Throwable getLastException() {
		return lastException;
	}

	
	/**
	 * @param lastException the lastException to set
	 */
	public void setLastException(Throwable lastException) {
		this.lastException = lastException;
	}

	/**
	 * Checks if the date slider should be displayed.
	 * @param secondarySeriesFieldId the chart to check, or null for the default chart
	 * @return True if the chart is a time series chart and the date slider flag 
	 * is set to YES.
	 */
	public boolean hasDateSlider(Integer secondarySeriesFieldId) {
		// The argument is used as a chart id, and null means the default chart.
		if(secondarySeriesFieldId == null) {
			secondarySeriesFieldId = getDefaultChartId();
		}
		// Check this is a time series chart.
		if(!hasTimeSeriesChart(secondarySeriesFieldId)) {
			return false;
		}
		// The slider needs a time series chart and a SHOWDATESLIDER format of YES.
		ReportFormatBean dateSliderFormat = getReportFormat("CHART", null, "SHOWDATESLIDER", null, secondarySeriesFieldId);
		if(dateSliderFormat != null && "YES".equals(dateSliderFormat.getFormatCode())) {
			return true;
		}
		return false;
	}


	/**
	 * @return the overrideSortFieldId
	 */
	public Integer getOverrideSortFieldId() {
		return overrideSortFieldId;
	}


	/**
	 * @param overrideSortFieldId the overrideSortFieldId to set
	 */
	public void setOverrideSortFieldId(Integer overrideSortFieldId) {
		this.overrideSortFieldId = overrideSortFieldId;
	}


	/**
	 * @return the overrideSortDirection
	 */
	public String getOverrideSortDirection() {
		return overrideSortDirection;
	}


	/**
	 * @param overrideSortDirection the overrideSortDirection to set
	 */
	public void setOverrideSortDirection(String overrideSortDirection) {
		this.overrideSortDirection = overrideSortDirection;
	}


	/**
	 * @return the chartsAutoRefreshing
	 */
	public Boolean getChartsAutoRefreshing() {
		return chartsAutoRefreshing;
	}


	/**
	 * @param chartsAutoRefreshing the chartsAutoRefreshing to set
	 */
	public void setChartsAutoRefreshing(Boolean chartsAutoRefreshing) {
		this.chartsAutoRefreshing = chartsAutoRefreshing;
	}	
	
	/**
	 * Go through all the field templates for this report and its sub-query reports
	 * @param templateId
	 * @return template or null
	 */
	public ReportFieldTemplateBean findFieldTemplateById(Integer templateId) {
		// Searches this report, then each sub-query child in map order.
		ReportFieldTemplateBean result = getReportFieldTemplates().get(templateId);
		if(result == null) {
			// Loop childReports
			for(ReportWrapperBean subRwb : getSubQueryReports().values()){
				 result = subRwb.getReportFieldTemplates().get(templateId);
				 if(result != null){
					 break;
				 }
			}
		}
		return result;
	}
	
	/**
	 * Tells whether a binary field should be handled as an image binary field given binary formatting logic
	 * @param fieldId
	 * @return true if should be handled as binary image field, else false
	 */
	public boolean isImageFormattedBinaryField(Integer fieldId) {
		boolean handleFieldAsImage = false;
		ReportFieldBean rfb = this.getFields().get(fieldId);
		if(rfb != null) {
			// Check if the binary formatter parameter is there and set to image
			if(BinaryFormatter.class.getName().equals(rfb.getCustomDataType())) {
				// A binary formatter with BINARYFORMAT set to IMAGE marks an image field.
				ReportFieldParameterBean rfp = getMergedFieldParameters(rfb.getFieldId(), rfb.getCustomDataType()).get("BINARYFORMAT");
				if(rfp != null) {
					if("IMAGE".equals(rfp.getParameterValue())){
						handleFieldAsImage = true;
					}
				}
			}
		}
		return handleFieldAsImage;
	}
	
	/**
	 * @return true if available as sub-query source
	 */
	public boolean isAvailableAsSource(){
		return this.reportDefinition.isAvailableAsSource();
	}

	/**
	 * @return true if pivot report (dataOutputCode)
	 */
	public boolean isPivot(){
		return "PIVOT".equals(getReportHeader().getDataOutputCode());
	}

	/**
	 * @return true if the report should stop running 
	 */
	public boolean isCodisplayStopRun() {
		return codisplayStopRun;
	}


	/**
	 * should be set to true when the report reaches a point where it should stop running
	 * @param codisplayStopRun
	 */
	public void setCodisplayStopRun(boolean codisplayStopRun) {
		this.codisplayStopRun = codisplayStopRun;
	}


	/**
	 * To allow multiple cached filters for a single report, each reportId and cachedFilterGroupId pair needs to know what which filters were applied to the results
	 * of each cached filter.
	 * @return a map containing each subreportId mapped to another map containing the cachedFilterGroupId mapped to the key it chose for that group
	 */
	public Map<Integer,Map<Integer, Object[][]>> getOnDemandCacheFilters() {
		if(this.onDemandCacheFilters == null) {
			onDemandCacheFilters = new HashMap<Integer,Map<Integer, Object[][]>>();
		}
		return onDemandCacheFilters;
	}
	

	/**
	 * Checks the report format setting that enables the report as an access filter source.
	 * @return True if the "ACCESS_FILTER_LOAD_ENABLED" report format property has a value of "true". 
	 */
	public boolean isEnabledAsAccessFilterSource() {
		// False when the format is missing; true only for a code of true ignoring case.
		ReportFormatBean rfb = getReportFormat("REPORT",null,"ACCESS_FILTER_LOAD_ENABLED");
		if(rfb != null) {
			return Boolean.parseBoolean(rfb.getFormatCode());
		} else {
			return false;
		}
	}
	

	public boolean canBeExportedToCsv() {
		return canBeExportedTo("EXPORTCSV");
	}

	public boolean canBeExportedToDoc() {
		return canBeExportedTo("EXPORTDOC");
	}

	public boolean canBeExportedToPdf() {
		return canBeExportedTo("EXPORTPDF");
	}

	public boolean canBeExportedToXls() {
		return canBeExportedTo("EXPORTEXCEL");
	}
	
	/**
	 * @param exportFormatTypeCode (EXPORTCSV, EXPORTDOC, EXPORTEXCEL, EXPORTPDF)
	 * @return true if allowed to be exported to the type specified
	 */
	public boolean canBeExportedTo(String exportFormatTypeCode) {
		// Each export type has its own org parameter; unknown types cannot be exported.
		String exportParm = null;
		
		if("EXPORTCSV".equals(exportFormatTypeCode)) {
			exportParm = "REPORTDEFAULTCSVEXPORT";
		} else if("EXPORTDOC".equals(exportFormatTypeCode)) {
			exportParm = "REPORTDEFAULTDOCEXPORT";
		} else if("EXPORTPDF".equals(exportFormatTypeCode)) {
			exportParm = "REPORTDEFAULTPDFEXPORT";
		} else if("EXPORTEXCEL".equals(exportFormatTypeCode)) {
			exportParm = "REPORTDEFAULTEXCELEXPORT";
		} else {
			return false;
		}
		
		// A missing or empty format allows export.
		boolean canBeExported = true;
		ReportFormatBean formatForExport = getReportFormat("REPORT", 0, exportFormatTypeCode);
		if(formatForExport != null && !UtilString.isNullOrEmpty(formatForExport.getFormatCode())) {
			// DEFAULT reads the org parameter of contextIpOrg; an empty value or a failed lookup
			// allows export.
			if("DEFAULT".equals(formatForExport.getFormatCode())) {
				// look at the org parm
				try {
					String setting = OrgCache.getInstance().getOrgParm(this.contextIpOrg, exportParm);
					if(UtilString.isNullOrEmpty(setting)) {
						// if org parm is null -> allow it to be exported (defaults to true if org parm null)
						canBeExported = true;
					} else {
						canBeExported = Boolean.parseBoolean(setting);
					}
				} catch (Exception e) {
					canBeExported = true;
				}
			} else {
				// if they choose yes, allow it to be exported.
				// if they choose no , set this to false
				canBeExported = "ON".equals(formatForExport.getFormatCode());
			}
		}
		
		// Any other code allows export only when it is ON; for example OFF denies it.
		return canBeExported;
	}
	
	/**
	 * Resets the drill down stored on the report to default thus undoing all drilling
	 */
	public void resetDrillDown() {
		// Drops the whole drill-down map, returning every field to its top level.
		setDrillDownMap(null);
	}
	
	/**
	 * Resets a specific section of the drill down map
	 * @param firstFieldId The field whose drill down to reset
	 */
	public void resetDrillDown(Integer firstFieldId) {
		// Removes the field's template and each child template below it from the drill map.
		// Example: A, then B, then C removes all three keys.
		ReportFieldTemplateBean origFirstFieldTemplate = getTemplateForField(firstFieldId);
		// Reset all drilling for this fieldTemplate
		ReportFieldTemplateBean currentFT = origFirstFieldTemplate;
		while(currentFT != null) {
			getDrillDownMap().remove(currentFT.getFieldTemplateId());
			currentFT = getReportFieldTemplates().get(currentFT.getChildFieldTemplateId());
		}
	}
	
	public ReportDataValue getPreviousSelectedSectionTitleDataValue(){
		return previousSelectedSectionTitleDataValue;
	}

	public void setPreviousSelectedSectionTitleDataValue(ReportDataValue previousSelectedSectionTitleDataValue){
		this.previousSelectedSectionTitleDataValue = previousSelectedSectionTitleDataValue;
	}





	/**
 * Value object for report definition
 */










	/**
 * Wraps the report definition bean, and also stores the current state of the report,
 * such as the result set and the related sub-reports.
 */
}
