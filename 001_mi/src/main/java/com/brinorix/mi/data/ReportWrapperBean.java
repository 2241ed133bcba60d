package com.brinorix.mi.data;
import com.brinorix.data.AccessLevelBean;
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

public class ReportWrapperBean implements java.io.Serializable {

   public static final String cvsId = "$Id: ReportWrapperBean.java,v 1.477 2014/11/20 23:25:39 builder Exp $";

   static Category log = Category.getInstance(ReportWrapperBean.class.getName());

   public ReportWrapperBean() {
      // The cast is needed because there are two single-argument constructors, and a bare null
      // would match both and fail to compile.
      this((Integer) null);
   }

   public ReportWrapperBean(Integer contextIpOrg) {
      reportDefinition = new ReportDefinitionBean();
      this.contextIpOrg = contextIpOrg;
   }

   /**
    * contextIpOrg stays null here. The definition is taken as given, and most accessors assume it
    * is not null.
    */
   public ReportWrapperBean(ReportDefinitionBean reportDefinition) {
      this.reportDefinition = reportDefinition;
   }

   /**
    * RUN_NOERROR and RUN_NODISPLAY use the no-argument constructor, so both of their keys are
    * null. RUN_THIRDPARTY_CUSTOM_ERROR and RUN_REPORT_CANCELLED have a null message key.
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

      private java.lang.String msgTitleKey = null;
      private java.lang.String msgKey = null;

      RunError(String msgTitle, String msgKey) {
         this.msgTitleKey = msgTitle;
         this.msgKey = msgKey;
      }

      /**
       * Leaves both keys null; callers of the getters must allow for that.
       */
      RunError() {
      }

      /**
       * Returns the message title key.
       * 
       */
      public java.lang.String getMsgTitleKey() {
         // May be null for RUN_NOERROR and RUN_NODISPLAY.
         return msgTitleKey;
      }

      /**
       * Returns the message key.
       * 
       */
      public java.lang.String getMsgKey() {
         // May be null for RUN_NOERROR, RUN_NODISPLAY, RUN_THIRDPARTY_CUSTOM_ERROR and
         // RUN_REPORT_CANCELLED.
         return msgKey;
      }

   };

   /**
    * These are warnings about the running of the report - either design-time
    * issues or those resulting from filter settings user has made
    */
   public enum RunWarning implements Serializable {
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
   };

   /**
    * These are warnings about the saving of the report - either design-time
    * issues or prompted filters
    */
   public enum KPIWarning implements Serializable {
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
   };

   public static final int SORT_ASCENDING = 0;

   public static final int SORT_DESCENDING = 1;

   private ReportDefinitionBean reportDefinition = null;

   private ReportWrapperBean master = null;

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
    * This is transient, so after deserialization it is null: field initializers do not run when a
    * Serializable object is read back.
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

   private final Map<Integer, List<GISLayer>> chartGISLayerMap = new HashMap<Integer, List<GISLayer>>();

   private Map<Object, Object> drillDownMap = null;

   private ReportInstanceBean lastRunInstance = null;

   private java.lang.Integer lastRunBookmarkId = null;

   private Integer nextRunInstance = null;

   private Map<String, TextEntityBean> annotations = null;

   private HashMap<Integer, DateAnnotation> dateAnnotations = null;

   private final AdvAnalyticalFuncPromptedParameterCollection advFuncUserPromptedParams = new AdvAnalyticalFuncPromptedParameterCollection();

   private String sliderStartDate = null;

   private String sliderEndDate = null;

   private SortedSet<Comparable> brushableDomainSelection = null;

   private SortedSet<Comparable> brushableRangeSelection = null;

   private boolean brushingExclude = false;

   private boolean analyticalSort = false;

   private boolean analyticalFields = false;

   private boolean containsBreaks = false;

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

   private java.lang.Integer periodTraverseOffset = 0;

   private int reportDisplayOffset = 0;

   private int virtualPages = 0;

   private int tabPages = 0;

   private int reportPageSize = -1;

   private int absoluteRows = -1;

   private int dataSetSize = -1;

   private boolean safeLinks = false;

   private java.lang.String linkPrefix = null;

   private java.lang.String binaryPrefix = null;

   private boolean otherSectionExploded = false;

   private int animatedTimes = 0;

   private Integer periodTraversal = null;

   private HashMap<String, Object> periodTraversalAttributes = null;

   private Map<String, BinaryObject> binaryStorage = null;

   /**
    * Starts as RUN_NOERROR, not null.
    */
   private RunError runError = RunError.RUN_NOERROR;

   private ArrayList<RunWarning> runWarnings = null;

   private ReportWrapperBean pTab = null;

   private HashMap<Integer, Boolean> displayLayers = null;

   private String sourceField = null;

   private Map<Integer, String> chartUserUnitSelection = new HashMap<Integer, String>();

   private ArrayList<ReportInstanceBean> bookmarks = null;

   private ArrayList<ReportInstanceBean> snapshots = null;

   private final Map<Integer, Map<Integer, byte[]>> chartImageData = new HashMap<Integer, Map<Integer, byte[]>>();

   private final Map<Integer, Map<Integer, String>> chartImageMimeType = new HashMap<Integer, Map<Integer, String>>();

   private boolean chartAnimated = false;

   private String reportMarker = null;

   private boolean colouredRefCode = false;

   private boolean colouredMetric = false;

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

   private Map<Integer, Map<Integer, Object[][]>> onDemandCacheFilters = null;

   private Boolean chartsAutoRefreshing = null;

   private boolean codisplayStopRun = false;

   private ReportDataValue previousSelectedSectionTitleDataValue = null;

   public boolean isGraphValid() {
      return graphValid;
   }

   public Map<Integer, ReportWrapperBean> getRelatedReports() {
      // Creates an empty map on first use and returns the live field, so changes by callers change
      // this report's related reports.
      if (relatedReports == null) {
         relatedReports = new HashMap<Integer, ReportWrapperBean>();
      }
      return relatedReports;
   }

   /**
    * Collects this report's parameter field template ids first, then those of each related report.
    * Duplicates are kept. The related-report part follows the map's iteration order.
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
      // Reads the field directly, so calling this never creates the related report map.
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

   public boolean hasCoDisplayReports() {
      if (getRabList() == null) {
         return false;
      }

      for (ReportAssociateBean i : getRabList()) {
         // The relationship code is compared with equals on the code itself, so every association
         // here is expected to carry a non-null code.
         if (i.getRltshpTypeCode().equals("CODISPLAY")
               || i.getRltshpTypeCode().equals("CODISPLAYFILTER")) {
            return true;
         }
      }
      return false;
   }

   /**
    * Never returns null. Children not loaded into relatedReports, or not in OPEN status, are left
    * out silently.
    */
   public ArrayList<ReportWrapperBean> getTabbedCodisplayList() {
      ArrayList<ReportWrapperBean> views = new ArrayList<ReportWrapperBean>();

      if ((getRabList() != null) && (relatedReports != null)) {
         ArrayList<ReportAssociateBean> abs = new ArrayList<ReportAssociateBean>();
         // pass 1 to collect the pertinent ABs

         for (ReportAssociateBean ab : getRabList()) {
            if ("TABBED".equals(ab.getRltshpTypeCode())
                  || "TABBEDFILTER".equals(ab.getRltshpTypeCode())) {
               // Incomplete associations are dropped before sorting, so they never take a tab
               // position.
               if (!isIncomplete(ab)) {
                  abs.add(ab);
               }
            }
         }
         // Sorting happens before the child lookup, so the returned views follow SortOrder.
         Collections.sort(abs, new UtilComparator("SortOrder"));
         // pass 2 to make sure the report is open and add to result collection

         ReportWrapperBean rw = null;
         for (ReportAssociateBean ab : abs) {
            rw = relatedReports.get(ab.getChildReportId());
            if (rw != null && "OPEN".equals(rw.getReportHeader().getReportStatusCode())) {
               views.add(rw);
            }
         }
      }
      return views;
   }

   /**
    * A template counts as a hierarchy level only when its child id is set and is not zero.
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
      // The flag is set even when the map passed in is null. The lazy creation in
      // getRelatedReports does not set it.
      relatedreportsloaded = true;
      this.relatedReports = relatedReports;
   }

   /**
    * Returns null only when there is no definition. Otherwise a read creates and stores an empty
    * list on the definition, so this getter has a side effect.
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
      // Needs a non-null definition; unlike getRabList there is no null guard here.
      reportDefinition.setRabList(abs);
   }

   /**
    * Returns a new list on each call, ordered by SortOrder; an empty list is returned as is.
    */
   public ArrayList<ReportAssociateBean> getSubQueryList() {
      ArrayList<ReportAssociateBean> result = getSubQueryListUnsorted();
      if (result.size() > 0) {
         UtilArray.sortList(result, new UtilComparator("SortOrder"));
      }
      return result;
   }

   /**
    * Never returns null. Subqueries keep their order in the association list.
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
    * Keyed on child report id. Subqueries whose child report is not loaded are omitted. The
    * HashMap does not keep the SortOrder of getSubQueryList.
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
    * False unless the header's drill code is DRILLTHROUGH. Then true if any DRILL,
    * CONDITIONALDRILL or CONDITIONALDIRECT association maps this field as a parent field. fid must
    * not be null.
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
    * An unknown field id or template gives false whatever the drill code. Otherwise a child
    * template id equal to zero rules drill down out.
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
    * Each check below can only reject. Drill anywhere needs all of these: the DRILLANYWHERE drill
    * code, a known field, no geo pack alias or demographic, no grouping, no append join, no group
    * function, and a template that allows it.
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

      if (getGroupForField(fieldId)) {
         return false;
      }
      if (isAppendJoinField(fieldId)) {
         return false;
      }
      if (!UtilString.isNullOrEmpty(field.getGroupFunctionCode())) {
         return false;
      }

      ReportFieldTemplateBean template = getEffectiveFieldTemplateWithDrill(fieldId);
      if (!template.isAllowDrillAnywhere()) {
         return false;
      }
      ReportFormatBean rff = getReportFormat("REPORTFIELD", fieldId, "DRILLANYWHEREENABLED");
      if (rff != null) {
         // Boolean.parseBoolean gives false for null and for anything but "true" in any case. A
         // format record with an empty or unexpected code therefore disables drill anywhere. Only
         // a missing record leaves it enabled.
         if (!Boolean.parseBoolean(rff.getFormatCode())) {
            return false;
         }
      }

      return true;
   }

   /**
    * Only subqueries whose child report is loaded and which MIReportProcess counts as advanced are
    * returned. Any exception is logged and swallowed, so the result may hold only the matches
    * found before it. The result is still sorted by SortOrder.
    */
   public ArrayList<ReportAssociateBean> getAdvancedSubQueryList() {

      ArrayList<ReportAssociateBean> result = new ArrayList<ReportAssociateBean>();
      if (getRabList() != null) {
         ReportWrapperBean r = null;
         try {

            for (ReportAssociateBean ab : getRabList()) {
               if ("SUBQUERY".equals(ab.getRltshpTypeCode())) {
                  // Uses the lazy getter, so this call may create an empty related report map.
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
    * Needs a non-null definition. The first call stores an empty map on the definition. The
    * returned view cannot be written to but reflects later adds and removes. Use
    * addReportFieldTemplate and removeReportFieldTemplate to change it.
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
      // The map is stored as given. A null map is replaced with an empty one on the next
      // getReportFieldTemplates call.
      reportDefinition.setReportFieldTemplates(rftMap);
   }

   /**
    * Adds a report field template to this report's collection
    * 
    * @param fieldTemplateId Field template id
    * @param rft ReportFieldTemplateBean
    */
   public void addReportFieldTemplate(Integer fieldTemplateId, ReportFieldTemplateBean rft) {
      // Writes straight to the definition's map. That map must already exist, for example after
      // getReportFieldTemplates or setReportFieldTemplates has run.
      reportDefinition.getReportFieldTemplates().put(fieldTemplateId, rft);
   }

   /**
    * Removes a report field template from this report's collection
    * 
    * @param fieldTemplateId Field template id
    */
   public void removeReportFieldTemplate(Integer fieldTemplateId) {
      reportDefinition.getReportFieldTemplates().remove(fieldTemplateId);
   }

}
