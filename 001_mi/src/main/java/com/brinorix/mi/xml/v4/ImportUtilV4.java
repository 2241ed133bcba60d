/*
 * Prepares and holds the state for importing a version-4 export: it walks the inherited list of
 * import objects (sources, views, categories, sub-categories, reports, dashboards, images) and
 * writes string options and sub-options that decide, per object, whether it is skipped, added,
 * matched or replaced, and which existing source, view, category or report it binds to.
 * initialiseImport must run first, because it creates the old-id-to-new-id maps and the
 * post-import task list that the getters expose. initialiseOptions and initialiseOptions(int) seed
 * defaults and keep any option already set. initialiseStandaloneImport sets every option in one
 * pass and returns an error message on the first dependency it cannot resolve. Lookups search the
 * import list first, by position, then the database or org cache by case-insensitive name.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ChartBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.process.V4ImportProcess;
import com.brinorix.mi.util.ImportUtil;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Inherits the import object list and the option and sub-option store from ImportUtil, and adds
 * the lookup logic and the per-run maps that link exported ids to imported ones.
 */
public class ImportUtilV4 extends ImportUtil implements Serializable{
    
    private static final Logger log = Logger.getLogger(ImportUtilV4.class);
    public static final Integer IMPORT_FILE_SUB_VERSION = 39;

    /**
     * Like most of the maps below, this stays null until initialiseImport runs, so its getter
     * returns null before then.
     */
    private Map<Integer, Integer> sourceMap = null;
    private Map<Integer, Integer> viewMap = null;
    /**
     * Unlike the integer-to-integer maps, this keeps the whole ContentManagementBean for each
     * exported category id, not just a new id.
     */
    private Map<Integer, ContentManagementBean> categoryMap = null;
    private Map<Integer, Integer> reportMap = null;
    private Map<Integer, Integer> filterMap = null;
    private Map<Integer, Integer> groupMap = null;
    private Map<Integer, Integer> alertMap = null;
    private Map<Integer, Integer> imageMap = null;
    private Map<Integer, Integer> themeMap = null;
    private Map<Integer, Integer> storyboardMap = null;
    private Map<Integer, Integer> textMap = null;
    private Map<Integer, Integer> chartFieldMap = null;         // Old Field Id -> New Field ID
    private Map<String, String> chartAnalyticFieldMap = null;   // Old Field UUID -> New Field UUID

    /**
     * Created by initialiseImport along with the set below; both are keyed by strings, not by
     * integer ids.
     */
    private Map<String, String> refCodeMap = null;
    private Set<String> refCodeRltshpSet = null;


    /**
     * initialiseImport creates fieldTemplateMap and dashMap, but not reportSummaryMap, which stays
     * null until setReportSummaryMap is called.
     */
    private Map<Integer, Integer> fieldTemplateMap = null;
    private Map<Integer, Integer> dashMap = null;
    private Map<Integer, Integer> reportSummaryMap = null;

   // A map of maps. The top level key is a report id and the value is a map whose keys are field templates and the values
   // are field template "guesses".
	private Map<Integer,Map<Integer, Integer>> reportFieldTemplateGuesses = null;


    /**
     * Both cached-filter maps are created by initialiseImport and are reachable only through their
     * getters.
     */
    private Map<Integer, Integer> cachedFilterReports = null;
    private Map<Integer, Integer> cachedFilterViewFields = null;
    /**
     * Both format lists start empty after initialiseImport and are handed out by their getters as
     * live lists.
     */
    private ArrayList<ReportFormatBean> gisLayerFormats = null;
    private ArrayList<ReportFormatBean> relatedRptFormats = null;

    /**
     * Organisation and person scope for every lookup in this class: sources, categories, reports
     * and dashboard tabs are searched under ipOrg, while views are searched under both
     * ipPrimaryOrg and ipOrg.
     */
    private Integer ipPrimaryOrg = null;
    private Integer ipOrg = null;
    private Integer ipPerson = null;
    /**
     * Both stay 0 until their setters are called; initialiseImport does not reset them.
     */
    private int importFileVersion = 0;
    private int importFileSubVersion = 0;
    
    /* Keep a mapping of the title of the field with the UUID of the chart that references it */
    private HashMap<String, String> fieldTemplateUUIDMap;
    
    /**
     * Created when the object is built rather than in initialiseImport, so chart beans and chart
     * ids kept from an earlier run survive a later call to initialiseImport.
     */
    private Map<Integer, ChartBean> chartBeanMap = new HashMap<Integer, ChartBean>();
    private Map<Integer, Integer> chartIdMap = new HashMap<Integer, Integer>();
    
    /* Allows the import to skip the data source validation */
    private boolean skipDataSourceValidation = false;
    
    /**
     * Maps of old view-level filter ids to imported filter ids, keyed by report id.
     */
    private Map<Integer, Map<Integer, Integer>> viewLevelFiltersMapByReport = new HashMap<Integer,Map<Integer,Integer>>();
    
    /**
     * Tasks to be run after the import.
     */
    protected List<PostImportJob> postImportTasks = null;
    
    
    /**
     * Final and fixed at 4, so no subclass can claim a different import format version.
     */
    @Override
    public final int getImportVersion() {
        return 4;
    }
    
    
    /**
     * Walks every import object once. Each object gets SKIP=false and OPTION=ADD, sources get
     * their connection details copied into options, and dashboards get one SKIP=false sub-option
     * per entity. Options that are already set get overwritten, so this suits a first pass before
     * any user choices are applied.
     */
    @Override
    public void initialiseOptions() {

        SourceExportBeanV4 ebs = null;
        DashboardExportBeanV4 ebd = null;


        // Set default options for every import object
        for (int i = 0; i < importObjects.size(); i++) {
            // The position i in importObjects is the key for every option of that object, so the
            // list order must not change after options are set.
            Object obj = importObjects.get(i);

            setOption(i, "SKIP", "false");
            setOption(i, "OPTION", "ADD");

            if (obj instanceof SourceExportBeanV4) {

                ebs = (SourceExportBeanV4) obj;
                setOption(i, "CONNECTIONMETHOD", ebs.getConnectionMethodCode());
                // THIRDPARTY is grouped with JDBC and JNDI here, so it also gets a DRIVER option
                // and SOURCEPARAMETER_ options.
                if ("JDBC".equals(ebs.getConnectionMethodCode()) || "JNDI".equals(ebs.getConnectionMethodCode()) || "THIRDPARTY".equals(ebs.getConnectionMethodCode())) {
                    setOption(i, "DRIVER", ebs.getConnectionDriver());
                    // A missing database type is treated as RDBMS, and the driver and URL are
                    // mirrored into SOURCEPARAMETER_DRIVER and SOURCEPARAMETER_CONNECTIONSTRING.
                    if (ebs.getDatabaseTypeCode() == null || "RDBMS".equals(ebs.getDatabaseTypeCode())) {
                        setOption(i, "DATABASETYPECODE", "RDBMS");
                        setOption(i, "SOURCEPARAMETER_DRIVER", ebs.getConnectionDriver());
                        setOption(i, "SOURCEPARAMETER_CONNECTIONSTRING", ebs.getDatabaseURL());
                    } else {
                        setOption(i, "DATABASETYPECODE", ebs.getDatabaseTypeCode());
                    }
                    // The exported parameters are written after the RDBMS defaults, so a parameter
                    // keyed DRIVER or CONNECTIONSTRING replaces the value taken from the
                    // connection driver or URL.
                    for (SourceParameterExportBeanV4 bean : ebs.getSourceParameterList()) {
                        setOption(i, "SOURCEPARAMETER_" + bean.getParameterKey(), bean.getParameterValue());
                    }
                }
                // URL, USERNAME and PASSWORDENC are set for every connection method, not just the
                // JDBC-style ones.
                setOption(i, "URL", ebs.getDatabaseURL());
                // For XMLAOLAP the connection driver field is reused as the DATASOURCE and the
                // database path as the CATALOG.
                if ("XMLAOLAP".equals(ebs.getConnectionMethodCode())) {
                    setOption(i, "DATASOURCE", ebs.getConnectionDriver());
                    setOption(i, "CATALOG", ebs.getDatabasePath());
                }
                // For SSRS the connection driver field carries the DOMAIN instead.
                if ("SSRS".equals(ebs.getConnectionMethodCode())) {
                    setOption(i, "DOMAIN", ebs.getConnectionDriver());
                }
                setOption(i, "USERNAME", ebs.getUserName());
                // The password is stored exactly as exported, under an option name marking it as
                // the encoded form.
                setOption(i, "PASSWORDENC", ebs.getPassword());
            } else if (obj instanceof DashboardExportBeanV4) {

                ebd = (DashboardExportBeanV4) obj;
                // Entity sub-options are keyed by the entity's position in the dashboard's entity
                // list, not by its report id.
                for (int ridx = 0; ridx < ebd.getEntityList().size(); ridx++) {
                    setSubOption(i, "ENTITY", ridx, "SKIP", "false");
                }


            }
        }
    }

    /**
     * Fills SOURCE and, where needed, VIEW for report i when the user has not chosen them. It
     * first borrows them from the nearest earlier report, then falls back to a database lookup by
     * name. The report is treated as view-based when its view id is non-zero and its action family
     * is not SQL, so getActionFamilyCode must not be null here.
     */
    private void setDefaultSourceOption(int i) {
        Object obj = getImportObject(i);
        if (obj instanceof ReportExportBeanV4) {
            ReportExportBeanV4 ebr = (ReportExportBeanV4) obj;
            boolean usesView = ebr.getViewId() != 0 && !ebr.getActionFamilyCode().equals("SQL");


            // Walk backwards to previous report on import and steal source and view options
            for (int n = i - 1; n >= 0; n--) {
                // Stops at the first object that is not a report, so only an unbroken run of
                // reports just before i is searched. For example, with objects [source, report A,
                // report B], B can borrow from A, but if A is skipped the walk reaches the source
                // and stops.
                if (!(getImportObject(n) instanceof ReportExportBeanV4)) {
                    break;
                }
                // Only the nearest non-skipped report is used. Its SOURCE and EXECUTIONOBJECTNAME
                // are copied even when they are null, while VIEW is copied only if report i uses a
                // view and has none yet.
                if (!"true".equals(getOption(n, "SKIP"))) {
                    setOption(i, "SOURCE", getOption(n, "SOURCE"));
                    if (usesView && getOption(i, "VIEW") == null) {
                        setOption(i, "VIEW", getOption(n, "VIEW"));
                    }
                    setOption(i, "EXECUTIONOBJECTNAME", getOption(n, "EXECUTIONOBJECTNAME"));
                    break;
                }
            }

            // If could not find source, then check existing source
            Integer sourceId = null;
            // Runs only if borrowing left SOURCE unset. A view-based report that already has a
            // VIEW but no SOURCE is left unchanged.
            if (getOption(i, "SOURCE") == null) {
                if (usesView) {
                    if (getOption(i, "VIEW") == null) {
                        // The view is matched by description, and its source is read from
                        // ViewCache, so one lookup sets both options. For example, view 7 with
                        // source 3 gives VIEW7 and SOURCE3.
                        sourceId = findExistingView(ebr.getViewDescription());
                        if (sourceId != null) {
                            setOption(i, "VIEW", "VIEW" + sourceId);
                            ReportViewBean rvb = ViewCache.getInstance().getReportView(null, sourceId);
                            if (rvb != null) {
                                setOption(i, "SOURCE", "SOURCE" + rvb.getSourceId());
                            }
                        }
                    }
                } else {
                    sourceId = findExistingSource(ebr.getSourceName());
                    if (sourceId != null) {
                        setOption(i, "SOURCE", "SOURCE" + sourceId);
                    }

                }
            }
        }
    }
    
    /**
     * Sets default SOURCE and VIEW sub-options for subquery n of report i. When the subquery
     * shares the report's source it copies the report's options; otherwise it falls back to an
     * existing view found by description. Sub-option values use the same SOURCE<id> and VIEW<id>
     * form as the report's own options.
     */
    private void setDefaultViewOptionForSubQuery(int i, int n, boolean justSource) {

        ReportExportBeanV4 ebr = (ReportExportBeanV4) getImportObject(i);
        SubReportExportBeanV4 ebrs = ebr.getSubQueryList().get(n);

        // Source and view ids here are the exported ids, compared as primitives, so equal ids mean
        // the subquery points at the same exported source or view as its report.
        if (ebrs.getSourceId() == ebr.getSourceId()) {
            if (justSource) {
                setSubOption(i, "SUBQUERY", n, "SOURCE", getOption(i, "SOURCE"));
            }
            // With the same view as the report, the subquery takes the report's VIEW option, which
            // may still be null at this point.
            if (ebrs.getViewId() == ebr.getViewId()) {
                setSubOption(i, "SUBQUERY", n, "VIEW", getOption(i, "VIEW"));
            } else {
                int idx = findImportedView(ebrs.getViewId());
                // An existing view is looked up only when the subquery's view is not in the import
                // or its import object is marked SKIP, because a view that will be imported needs
                // no existing match.
                if (idx < 0 || "true".equals(getOption(idx, "SKIP"))) {
                    Integer viewId = findExistingView(ebrs.getViewDescription());
                    if (viewId != null) {
                        setSubOption(i, "SUBQUERY", n, "VIEW", "VIEW" + viewId);
                    }
                    // The source sub-option is set only when the cache returns a view bean for the
                    // id that was found.
                    ReportViewBean rvb = ViewCache.getInstance().getReportView(null, viewId);
                    if (rvb != null) {
                        setSubOption(i, "SUBQUERY", n, "SOURCE", "SOURCE" + rvb.getSourceId());
                    }
                }
            }
        } else {
            // A subquery on a different source gets the same existing-view fallback as above; the
            // source sub-option is then taken from that view.
            int idx = findImportedView(ebrs.getViewId());
            if (idx < 0 || "true".equals(getOption(idx, "SKIP"))) {
                // Select an existing view with the same description
                Integer viewId = findExistingView(ebrs.getViewDescription());
                if (viewId != null) {
                    setSubOption(i, "SUBQUERY", n, "VIEW", "VIEW" + viewId);
                }
                ReportViewBean rvb = ViewCache.getInstance().getReportView(null, viewId);
                if (rvb != null) {
                    setSubOption(i, "SUBQUERY", n, "SOURCE", "SOURCE" + rvb.getSourceId());
                }
            }
        }
    }

    /**
     * Fills in defaults for one import object, and only for options that are still null, so
     * choices already made are kept. Reports get a default source and view, plus sources for
     * custom-SQL filters and subqueries. Views default CACHEVIEW to false when cached. Sources
     * resolve the source used by each source filter's SQL query.
     */
    @Override
    public void initialiseOptions(int i) {

		Object obj = getImportObject(i);
        ReportExportBeanV4 ebr = null;
        ViewExportBeanV4 ebv = null;
        SourceExportBeanV4 ebs = null;

        if (obj instanceof ReportExportBeanV4) {

            // A skipped report gets no defaults at all, so its options stay as they were.
            if ("true".equals(getOption(i, "SKIP"))) {
                return; // Skip this one
            }

            ebr = (ReportExportBeanV4) obj;
            // Set Default Source and View if needed.
            boolean sourceSet = getOption(i, "SOURCE") != null;
            if (!sourceSet) {
                setDefaultSourceOption(i);

            }

            // Set Default Source and View for Custom Sql in Filter and SubQuery
            Integer sourceId = null;
            ReportFilterExportBeanV4 ebf = null;
            for (int n = 0; n < ebr.getFilterList().size(); n++) {
                ebf = ebr.getFilterList().get(n);
                // Custom-query filter sub-options are keyed by the filter's exported id, not its
                // list position. A filter whose source is in the import list is left for that
                // source to satisfy.
                if (ebf.getCustomQuerySql() != null && getSubOption(i, "FILTER", ebf.getId(), "CUSTOMQUERYSOURCE") == null) {
                    int idx = findImportedSource(ebf.getCustomQuerySourceId());
                    if (idx < 0) {
                        sourceId = findExistingSource(ebf.getCustomQuerySourceName());
                        if (sourceId != null) {
                            setSubOption(i, "FILTER", ebf.getId(), "CUSTOMQUERYSOURCE", "SOURCE" + sourceId);
                        }
                    }
                }
            }
            SubReportExportBeanV4 ebrs = null;
            for (int n = 0; n < ebr.getSubQueryList().size(); n++) {
                ebrs = ebr.getSubQueryList().get(n);
                // The source and view checks are made separately: a subquery that differs only in
                // view is handled by the second call with justSource false.
                if (ebrs.getSourceId() != ebr.getSourceId()) {
                    if (getSubOption(i, "SUBQUERY", n, "SOURCE") == null) {
                        setDefaultViewOptionForSubQuery(i, n, true);
                    }
                }
                if (ebrs.getViewId() != ebr.getViewId()) {
                    if (getSubOption(i, "SUBQUERY", n, "VIEW") == null) {
                        setDefaultViewOptionForSubQuery(i, n, false);
                    }
                }
                // Subquery filters share the FILTER sub-option space with the report's own
                // filters, since both are keyed by filter id under the same import index.
                for (int n2 = 0; n2 < ebrs.getFilterList().size(); n2++) {
                    ebf = ebrs.getFilterList().get(n2);
                    if (ebf.getCustomQuerySql() != null && getSubOption(i, "FILTER", ebf.getId(), "CUSTOMQUERYSOURCE") == null) {
                        int idx = findImportedSource(ebf.getCustomQuerySourceId());
                        if (idx < 0) {
                            sourceId = findExistingSource(ebf.getCustomQuerySourceName());
                            if (sourceId != null) {
                                setSubOption(i, "FILTER", ebf.getId(), "CUSTOMQUERYSOURCE", "SOURCE" + sourceId);
                            }
                        }
                    }
                }
            }

        } else if (obj instanceof ViewExportBeanV4) {
            ebv = (ViewExportBeanV4) obj;

            // Only cached views get a CACHEVIEW default, and false means the view is not cached
            // after import unless the option is changed.
            if (ebv.isCached() && getOption(i, "CACHEVIEW") == null) {
                setOption(i, "CACHEVIEW", "false");
            }

            // Set Default Source for Custom Sql in View-Level Filters
            Integer sourceId = null;
            ReportFilterExportBeanV4 ebf = null;
            // View-level filters follow the same rule as report filters: a custom-SQL filter whose
            // source is not being imported is bound to an existing source of the same name when
            // one exists.
            for (int n = 0; n < ebv.getViewLevelFilters().size(); n++) {
                ebf = ebv.getViewLevelFilters().get(n);
                if (ebf.getCustomQuerySql() != null && getSubOption(i, "FILTER", ebf.getId(), "CUSTOMQUERYSOURCE") == null) {
                    int idx = findImportedSource(ebf.getCustomQuerySourceId());
                    if (idx < 0) {
                        sourceId = findExistingSource(ebf.getCustomQuerySourceName());
                        if (sourceId != null) {
                            setSubOption(i, "FILTER", ebf.getId(), "CUSTOMQUERYSOURCE", "SOURCE" + sourceId);
                        }
                    }
                }
            }
        } else if (obj instanceof SourceExportBeanV4) {
            ebs = (SourceExportBeanV4) obj;
            
            // Source filter sub-options are keyed by the counter x, so reordering the filter list
            // would attach existing choices to the wrong filter.
            if(ebs.getFilterList()!=null && !ebs.getFilterList().isEmpty()) {
                Integer sourceId =null;
                int x = 0;
                for(SourceFilterExportBeanV4 bean : ebs.getFilterList()){
                    // The sub-option is keyed by x, the filter's position in the list.
                    if(getSubOption(i, "FILTER", x, "SQLQUERYSOURCE")==null) {
                        int idx = findImportedSource(bean.getSqlQuerySourceId());
                        if(idx<0) {
                            sourceId = findExistingSource(bean.getSqlQuerySourceName());
                            if(sourceId != null) {
                                setSubOption(i, "FILTER", x, "SQLQUERYSOURCE", "SOURCE" + sourceId);
                            }
                        }
                    }
                    x++;
                }
                
            }
        }
    }
        
    @Override
    public void validateImport(DBAction dba,Map<String,Object> map) throws ActionErrorsException {

        // All validation rules live in V4ImportProcess, which receives this object and the
        // caller's map.
        V4ImportProcess.validateImport(dba, this,map);
    }
    
    public void initialiseImport(MIForm fm) {
        // Takes the organisation and person scope chosen on the form.
        initialiseImport(fm.getIpPrimaryOrg(), fm.getIpOrg(), fm.getIpPerson());
    }
    
    public void initialiseImport(SessionBean sb) {
        // The primary org comes from the session's org bean, while ipOrg comes from the
        // person-search org, so the two may differ.
        initialiseImport(sb.getOrgBean().getIpOrg(),sb.getPersonSearchIpOrg(), sb.getPrsnBean().getIpPerson());
    }
    
    /**
     * Creates fresh, empty id maps, format lists and task list, and records the scope used by
     * later lookups. Calling it again drops every mapping built by an earlier run. The report
     * summary map, field template guesses, chart maps, view-level filter maps and file version are
     * not reset here.
     */
    public void initialiseImport(Integer ipPrimaryOrg, Integer ipOrg, Integer ipPerson) {
        sourceMap = new HashMap<Integer, Integer>();
        viewMap = new HashMap<Integer, Integer>();
        categoryMap = new HashMap<Integer, ContentManagementBean>();
        reportMap = new HashMap<Integer, Integer>();
        filterMap = new HashMap<Integer, Integer>();
        groupMap = new HashMap<Integer, Integer>();
        alertMap = new HashMap<Integer, Integer>();
        imageMap = new HashMap<Integer, Integer>();
        themeMap = new HashMap<Integer, Integer>();
        storyboardMap = new HashMap<Integer, Integer>();
        // The text map is set through its setter, unlike the maps around it that are assigned
        // directly.
        setTextMap(new HashMap<Integer, Integer>());
        refCodeMap = new HashMap<String, String>();
        refCodeRltshpSet = new HashSet<String>();
        fieldTemplateMap = new HashMap<Integer, Integer>();
        dashMap = new HashMap<Integer, Integer>();
        cachedFilterReports = new HashMap<Integer, Integer>();
        cachedFilterViewFields = new HashMap<Integer, Integer>();

        //Chart Maps
        chartFieldMap = new HashMap<Integer, Integer>();
        chartAnalyticFieldMap = new HashMap<String, String>();


        gisLayerFormats = new ArrayList<ReportFormatBean>();
        relatedRptFormats = new ArrayList<ReportFormatBean>();
        postImportTasks = new ArrayList<PostImportJob>();
        
        this.ipPrimaryOrg = ipPrimaryOrg;
        this.ipOrg = ipOrg;
        this.ipPerson = ipPerson;
        
        try {
            // Boolean.parseBoolean returns false for null or any text other than "true", so a
            // missing org parameter leaves validation on. Since this code only ever sets the flag
            // to true, a value set by an earlier run is kept.
            if (Boolean.parseBoolean(OrgCache.getInstance().getOrgParm(Const.UNO, "SKIPIMPORTDATASOURCEVALIDATION"))) {
                setSkipDataSourceValidation(true);
            }            
        } catch (Exception e) {
            // A cache failure is logged and the import goes on with the current setting of the
            // flag.
            log.error("Could not initialise OrgCache for setting SkipDataSourceValidation");
            e.printStackTrace();
        }
    }

    public Map<Integer, Integer> getSourceMap() {
        return sourceMap;
    }
    
    public Map<Integer, Integer> getViewMap() {
        // Created on demand here, so this getter never returns null, unlike getSourceMap or
        // getReportMap.
        if(viewMap==null){
            viewMap = new HashMap<Integer, Integer>();
        }
        return viewMap;
    }
    
    public Map<Integer, ContentManagementBean> getCategoryMap() {
        return categoryMap;
    }
    
    public Map<Integer, Integer> getReportMap() {
        return reportMap;
    }
    
    public Map<Integer, Integer> getThemeMap() {
        return themeMap;
    }
    
    public Map<Integer, Integer> getFilterMap() {
        // Also created on demand, so it is usable even before initialiseImport.
        if(filterMap == null) {
            filterMap = new HashMap<Integer, Integer>();
        }
        return filterMap;
    }

    public Map<Integer, Integer> getGroupMap() {
        return groupMap;
    }

    public Map<String, String> getRefCodeMap() {
        return refCodeMap;
    }
    
    public Integer getIpPrimaryOrg() {
        return ipPrimaryOrg;
    }

    public Integer getIpOrg() {
        return ipOrg;
    }

    public Integer getIpPerson() {
        return ipPerson;
    }

    @Override
    public void preValidateImport(DBAction dba, MIForm fm) throws ActionErrorsException {
        // Runs before validation and marks exported images that already exist, found by UUID, as
        // MATCHED so they can point at the existing image. The DBAction argument is not used.
        log.debug("Pre Validating");

        // Match images that have the same UUID as existing content
        log.debug("Revoming Images that have the same UUID as existing content");
        // Maps each image UUID from the form to its image id. Items without a UUID are ignored,
        // and if a UUID appears twice the later item's id wins.
        HashMap<String,Integer>imMap = new HashMap<String,Integer>();
        for (int i = 0; i < fm.getMapItems().size(); i++) {
            ReportImageItemBean bn = fm.getMapItems().get(i);
            if(bn.getImageUUID()!=null) {
                imMap.put(bn.getImageUUID(), bn.getImageId());
            }
            
        }
        
        for (int i = 0; i < importObjects.size(); i++) {
            Object obj = importObjects.get(i);

            if (obj instanceof ImageExportBeanV4) {
                ImageExportBeanV4 exm = (ImageExportBeanV4) obj;
                // Images without a UUID are never matched and keep whatever options they already
                // had.
                if(exm.getImageUUID()!=null && imMap.containsKey(exm.getImageUUID())){
                    log.debug("Matched Image");
                    setOption(i, "SKIP", "false");
                    setOption(i, "OPTION", "MATCHED");
                    // The existing image id is stored under the IMAGE sub-option, keyed by the
                    // exported image id, for use when references are rewritten.
                    setSubOption(i, "IMAGE", exm.getId(), "IMAGEID", imMap.get(exm.getImageUUID()).toString());
                }
            }


        }
    }
    
    @Override
    public String initialiseStandaloneImport(Integer ipPrimaryOrg, Integer ipPerson, boolean replaceExisting, ArrayList<String> msg) {
        // ipOrg is set to the primary org, so a standalone import searches only that org. Unlike
        // initialiseImport, the id maps are not created here.
        this.ipPrimaryOrg = ipPrimaryOrg;
        this.ipOrg = ipPrimaryOrg;
        this.ipPerson = ipPerson;
        
        SourceExportBeanV4 ebs = null;
        ViewExportBeanV4 ebv = null;
        CategoryExportBeanV4 ebc = null;
        SubCategoryExportBeanV4 ebtc = null;
        ReportExportBeanV4 ebr = null;
        DashboardExportBeanV4 ebd = null;
        // idx and sourceId are reused across object types. sourceId also holds report ids in the
        // dashboard branch.
        int idx = 0;
        Integer sourceId = null;
        
        // With a null list, messages go to a local list the caller cannot see.
        if (msg == null) {
            msg = new ArrayList<String>();
        }
        String categoryId = null;
        String subCategoryId = null;

        // Returns null when every object is resolved. The first missing source, view, category,
        // sub-category or report stops the loop and returns its message, leaving options set for
        // the objects before it.
        for (int i = 0; i < getImportObjects().size(); i++) {
            Object obj = getImportObject(i);

            setOption(i, "SKIP", "false");
            setOption(i, "OPTION", "ADD");

            if (obj instanceof SourceExportBeanV4) {
                ebs = (SourceExportBeanV4) obj;
                // Only JDBC and JNDI are handled here; THIRDPARTY sources get no DRIVER or
                // CONNECTIONMETHOD option. A null database type goes to the else branch and stores
                // null.
                if("JDBC".equals(ebs.getConnectionMethodCode()) || "JNDI".equals(ebs.getConnectionMethodCode())) {
                    setOption(i, "DRIVER", ebs.getConnectionDriver());
                    setOption(i, "CONNECTIONMETHOD",ebs.getConnectionMethodCode());
                    if("RDBMS".equals(ebs.getDatabaseTypeCode())) {
                        setOption(i, "DATABASETYPECODE", "RDBMS");
                        setOption(i, "SOURCEPARAMETER_DRIVER", ebs.getConnectionDriver());
                        setOption(i, "SOURCEPARAMETER_CONNECTIONSTRING", ebs.getDatabaseURL());
                    } else {
                        setOption(i, "DATABASETYPECODE", ebs.getDatabaseTypeCode());
                    }
                    for (SourceParameterExportBeanV4 bean : ebs.getSourceParameterList()) {
                        setOption(i, "SOURCEPARAMETER_" + bean.getParameterKey(), bean.getParameterValue());
                    }
                }
                setOption(i, "URL", ebs.getDatabaseURL());
                if ("XMLAOLAP".equals(ebs.getConnectionMethodCode())) {
                    setOption(i, "DATASOURCE", ebs.getConnectionDriver());
                    setOption(i, "CATALOG", ebs.getDatabasePath());
                }
                setOption(i, "USERNAME", ebs.getUserName());
                setOption(i, "PASSWORDENC", ebs.getPassword());
                
                // This loop runs for every connection method, so non-JDBC sources also get their
                // SOURCEPARAMETER_ options.
                for (SourceParameterExportBeanV4 bean : ebs.getSourceParameterList()) {
                    setOption(i, "SOURCEPARAMETER_" + bean.getParameterKey(), bean.getParameterValue());
                }

                // In replace mode a source is matched by name. With no match it is added and a
                // message is recorded, rather than stopping the import.
                if (replaceExisting) {
                    Integer srcId = findExistingSource(ebs.getSourceName());

                    if (srcId == null) {
                        msg.add("Attempting to replace all content, but cannot find source: " + ebs.getSourceName() + ". Adding content.");
                    } else {
                        setOption(i, "OPTION", "REPLACE");
                        setOption(i, "EXISTING", srcId.toString());
                        msg.add("Replacing Source: " + ebs.getSourceName());
                    }
                }
                
                if(ebs.getFilterList()!=null && !ebs.getFilterList().isEmpty()) {
                    int x = 0;
                    for(SourceFilterExportBeanV4 bean : ebs.getFilterList()){
                        // Unlike initialiseOptions, a source filter whose source is neither
                        // imported nor found stops the whole import.
                        if(getSubOption(i, "FILTER", x, "SQLQUERYSOURCE")==null) {
                            idx = findImportedSource(bean.getSqlQuerySourceId());
                            if(idx<0) {
                                sourceId = findExistingSource(bean.getSqlQuerySourceName());
                                if(sourceId != null) {
                                    setSubOption(i, "FILTER", x, "SQLQUERYSOURCE", "SOURCE" + sourceId);
                                } else {
                                    return "Source not found for Source Filter: " + bean.getSqlQuerySourceName();
                                }
                            }
                        }
                        x++;
                    }
                    
                }
            } else if (obj instanceof ViewExportBeanV4) {
                ebv = (ViewExportBeanV4) obj;
                // A view needs a source: either one in the import or an existing one with the same
                // name. Otherwise the import stops.
                idx = findImportedSource(ebv.getSourceId());
                if (idx < 0) {
                    sourceId = findExistingSource(ebv.getSourceName());
                    if (sourceId == null) {
                        return "Source not found: " + ebv.getSourceName();
                    }
                    setOption(i, "SOURCE", "SOURCE" + sourceId);
                }
                if (replaceExisting) {
                    Integer viewId = findExistingView(ebv.getViewDescription());
                    if (viewId != null) {
                        setOption(i, "OPTION", "REPLACE");
                        setOption(i, "EXISTING", viewId.toString());
                        msg.add("Replacing View: " + ebv.getViewDescription());
                    } else {
                        msg.add("Attempting to replace all content, but cannot find view: " + ebv.getViewDescription() + ". Adding content.");
                    }
                }
            } else if (obj instanceof CategoryExportBeanV4) {
                ebc = (CategoryExportBeanV4) obj;
                // Category ids come from reference codes and are stored as strings, with no
                // SOURCE-style prefix.
                if (replaceExisting) {
                    categoryId = findExistingCategory(ebc.getShortDescription());
                    if (categoryId != null) {
                        setOption(i, "OPTION", "REPLACE");
                        setOption(i, "EXISTING", categoryId);
                        msg.add("Replacing Report Category: " + ebc.getShortDescription());
                    } else {
                        msg.add("Attempting to replace all content, but cannot find report category: " + ebc.getShortDescription() + ". Adding content.");
                    }
                }
            } else if (obj instanceof SubCategoryExportBeanV4) {
                ebtc = (SubCategoryExportBeanV4) obj;
                // When the parent category is imported, the existing-category lookup below still
                // runs, but only to find a sub-category to replace. It may return null if the
                // category does not exist yet.
                if (findImportedCategory(ebtc.getParentId()) < 0) {
                    categoryId = findExistingCategory(ebtc.getParentDescription());
                    if (categoryId == null) {
                        return "Category not found: " + ebtc.getParentDescription();
                    }
                    setOption(i, "CATEGORY", categoryId);
                } else {
                    categoryId = findExistingCategory(ebtc.getParentDescription());
                }
                if (replaceExisting) {
                    subCategoryId = findExistingSubCategory(categoryId, ebtc.getShortDescription());
                    if (subCategoryId != null) {
                        setOption(i, "OPTION", "REPLACE");
                        setOption(i, "EXISTING", subCategoryId);
                        msg.add("Replacing Report Sub Category: " + ebtc.getShortDescription());
                    } else {
                        msg.add("Attempting to replace all content, but cannot find report category: " + ebtc.getShortDescription() + ". Adding content.");
                    }
                }
            } else if (obj instanceof ReportExportBeanV4) {
                ebr = (ReportExportBeanV4) obj;
                // Reports resolve source, view, category and sub-category in that order. Each
                // missing dependency either becomes an option pointing at an existing item or ends
                // the import with a message.
                idx = findImportedSource(ebr.getSourceId());
                if (idx < 0) {
                    sourceId = findExistingSource(ebr.getSourceName());
                    if(sourceId == null) {
                        return "Source not found: " + ebr.getSourceName();
                    }
                    setOption(i, "SOURCE", "SOURCE" + sourceId);
                }
                if(ebr.getViewId()!=0) {
                	// A view embedded in the report with the same id as its view needs no lookup,
                	// because it travels with the report.
                	boolean isEmbedded = ebr.getEmbeddedView() != null && ebr.getEmbeddedView().getId() == ebr.getViewId();
                	if(!isEmbedded) {
	                    idx = findImportedView(ebr.getViewId());
	                    if (idx < 0) {
	                        Integer vid = findExistingView(ebr.getViewDescription());
	                        if (vid == null) {
	                            return "View not found: " + ebr.getViewDescription();
	                        }
	                        setOption(i, "VIEW", "VIEW" + vid);
	                    }
                   }
                    
                }
                idx = findImportedCategory(ebr.getCategoryId());
                int idxCategory = idx;
                if (idx < 0) {
                    categoryId = findExistingCategory(ebr.getCategoryDescription());
                    if (categoryId == null) {
                        return "Category not found: " + ebr.getCategoryDescription();
                    }
                    setOption(i, "CATEGORY", categoryId);
                }
                // A sub-category that is not imported cannot belong to a category that is being
                // created, so that case fails at once. Otherwise it is searched under the chosen
                // existing category, and SUBCATEGORY is stored as CAT followed by its id.
                idx = findImportedSubCategory(ebr.getSubCategoryId());
                if (idx < 0) {
                    if (idxCategory >= 0) {
                        return "Subcategory not found: " + ebr.getSubCategoryDescription();
                    }
                    subCategoryId = findExistingSubCategory(getOption(i, "CATEGORY"), ebr.getSubCategoryDescription());
                    if (subCategoryId == null) {
                        return "Subcategory not found: " + ebr.getSubCategoryDescription();
                    }
                    setOption(i, "SUBCATEGORY", "CAT" + subCategoryId);
                }

                if (replaceExisting) {
                    // Replacement prefers a match on the report's publish UUID over a match on its
                    // name; see findExistingReport.
                    Integer existingReportId = findExistingReport(ebr.getReportName(), ebr.getPublishUUID());
                    if (existingReportId == null) {
                        msg.add("Attempting to replace all content, but cannot find report: " + ebr.getReportName() + ". Adding content.");
                    } else {
                        setOption(i, "OPTION", "REPLACE");
                        setOption(i, "EXISTING", existingReportId.toString());
                        msg.add("Replacing Report: " + ebr.getReportName());
                    }
                }

                // Custom-query filters must resolve here. A filter with no custom SQL is not
                // checked.
                for (ReportFilterExportBeanV4 ebf : ebr.getFilterList()) {
                    if (ebf.getCustomQuerySql() != null) {
                        idx = findImportedSource(ebf.getCustomQuerySourceId());
                        if (idx < 0) {
                            sourceId = findExistingSource(ebf.getCustomQuerySourceName());
                            if (sourceId != null) {
                                setSubOption(i, "FILTER", ebf.getId(), "CUSTOMQUERYSOURCE", "SOURCE" + sourceId);
                            } else {
                                return "Source not found for Custom Query Filter: " + ebf.getCustomQuerySourceName();
                            }
                        }
                    }
                }

                SubReportExportBeanV4 ebrs = null;
                for (int n = 0; n < ebr.getSubQueryList().size(); n++) {
                    ebrs = ebr.getSubQueryList().get(n);
                    
                    for (ReportFilterExportBeanV4 ebf : ebrs.getFilterList()) {
                        if (ebf.getCustomQuerySql() != null) {
                            idx = findImportedSource(ebf.getCustomQuerySourceId());
                            if (idx < 0) {
                                sourceId = findExistingSource(ebf.getCustomQuerySourceName());
                                if (sourceId != null) {
                                    setSubOption(i, "FILTER", ebf.getId(), "CUSTOMQUERYSOURCE", "SOURCE" + sourceId);
                                } else {
                                    return "Source not found for Custom Query Filter: " + ebf.getCustomQuerySourceName();
                                }
                            }
                        }
                    }
                    // A subquery's source and view are resolved only when one of them differs from
                    // the report's. Otherwise it uses the report's own options.
                    if (ebrs.getSourceId() != ebr.getSourceId() || ebrs.getViewId() != ebr.getViewId()) {

                        idx = findImportedSource(ebrs.getSourceId());
                        if (idx < 0) {
                            sourceId = findExistingSource(ebrs.getSourceName());
                            if (sourceId == null) {
                                return "Source not found: " + ebrs.getSourceName();
                            }
                            setSubOption(i, "SUBQUERY", n, "SOURCE", "SOURCE" + sourceId);
                        }
                        // A view id of 0 means the subquery has no view, so there is nothing to
                        // resolve.
                        if(ebrs.getViewId()!=0) {
	                        idx = findImportedView(ebrs.getViewId());
	                        if (idx < 0) {
	                            Integer vid = findExistingView(ebrs.getViewDescription());
	                            if (vid == null) {
	                                return "View not found: " + ebrs.getViewDescription();
	                            }
	                            setSubOption(i, "SUBQUERY", n, "VIEW", "VIEW" + vid);
	                        }
                       }
                    }

                }

            } else if (obj instanceof DashboardExportBeanV4) {
                ebd = (DashboardExportBeanV4) obj;

                idx = 0;
                DashboardReportExportBeanV4 ebdr = null;
                for (int ridx = 0; ridx < ebd.getEntityList().size(); ridx++) {
                    ebdr = ebd.getEntityList().get(ridx);
                    setSubOption(i, "ENTITY", ridx, "SKIP", "false");
                    // Each dashboard entity points either at a report in this import or at an
                    // existing report found by name alone, since the UUID passed is null.
                    idx = findImportedReport(ebdr.getReportId());
                    if (idx < 0) {
                        sourceId = findExistingReport(ebdr.getReportName(), null);
                        if (sourceId == null) {
                            return "Report not found: " + ebdr.getReportName();
                        }
                        setSubOption(i, "ENTITY", ridx, "EXISTING", sourceId.toString());
                    }
                }
                if (replaceExisting) {
                    Integer groupId = findExistingDashboardTab(ebd.getShortDescription());
                    if (groupId != null) {
                        setOption(i, "OPTION", "REPLACE");
                        setOption(i, "EXISTING", groupId.toString());
                        msg.add("Replacing Dashboard: " + ebd.getShortDescription());
                    } else {
                        msg.add("Attempting to replace all content, but cannot find dashboard: " + ebd.getShortDescription()+ ". Adding content.");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the position in the import list of the first source whose exported id equals id, or
     * -1. Each call scans the whole list, and the same pattern is used for views, categories,
     * sub-categories and reports below.
     */
    private int findImportedSource(int id) {
        SourceExportBeanV4 ebs = null;

        for (int i = 0; i < getImportObjects().size(); i++) {
            if (getImportObject(i) instanceof SourceExportBeanV4) {
                ebs = (SourceExportBeanV4) getImportObject(i);
                if (ebs.getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Loads all sources for ipOrg and returns the id of the first one whose name matches
     * case-insensitively, or null. The map's value order is not fixed, so when two sources share a
     * name the result is not predictable.
     */
    private Integer findExistingSource(String sourceName) {
        DBAction dba = null;
        try {
            dba = new DBAction();
            ReportViewSourceManager rvsm = new ReportViewSourceManager();
            HashMap<Integer, ReportViewSourceBean> sm = rvsm.selectAllReportViewSources(dba, ipOrg, null);
            for (ReportViewSourceBean rsb : sm.values()) {
                if(rsb.getSourceName().equalsIgnoreCase(sourceName)) {
                    return rsb.getSourceId();
                }
            }
        } catch (Exception e) {
            // Any failure, including a source with a null name, is logged and gives null, so
            // callers treat it as "not found".
            log.error("Could not read existing sources", e);
        } finally {
            // The connection is closed on every path, including the early return inside the loop.
            try {
                if(dba != null) {
                    dba.disconnect();
                }
            } catch (Exception e) {
                
            }
        }
        return null;
    }    

    private int findImportedView(int id) {
        ViewExportBeanV4 ebv = null;

        for (int i = 0; i < getImportObjects().size(); i++) {
            if (getImportObject(i) instanceof ViewExportBeanV4) {
                ebv = (ViewExportBeanV4) getImportObject(i);
                if (ebv.getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Searches views for both org ids and skips views of type CHILDELEMENT, so a child element
     * never serves as a match. Failures give null without being logged.
     */
    private Integer findExistingView(String viewDescription) {
        DBAction dba = null;
        try {
            dba = new DBAction();
            ReportViewManager rvm = new ReportViewManager();
            ArrayList<ReportViewBean> al = rvm.selectAllReportViews(dba, ipPrimaryOrg, ipOrg);
            for (ReportViewBean rvb : al) {
                //Ignore CHILD ELEMENT Bases
                if (rvb.getViewDescription().equalsIgnoreCase(viewDescription) && !"CHILDELEMENT".equals(rvb.getViewTypeCode())) {
                    return rvb.getViewId();
                }
            }
        } catch (Exception e) {

        } finally {
            try {
                if(dba != null) {
                    dba.disconnect();
                }
            } catch (Exception e) {
                
            }
        }
        return null;
    }

    private int findImportedCategory(int id) {
        CategoryExportBeanV4 ebc = null;
        for (int i = 0; i < getImportObjects().size(); i++) {
            if (getImportObject(i) instanceof CategoryExportBeanV4) {
                ebc = (CategoryExportBeanV4) getImportObject(i);
                if (ebc.getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Report categories are RPTCATEGORY reference codes: value3 holds the description matched here
     * and value2 the id returned. Any exception gives null.
     */
    private String findExistingCategory(String shortDescription) {
        try {
            ArrayList<RefCodeUtilBean> al = OrgCache.getInstance().getOrgRefCodes(ipOrg, "RPTCATEGORY");
            for (RefCodeUtilBean rb : al) {
                if (rb.getValue3().equalsIgnoreCase(shortDescription)) {
                    return rb.getValue2();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    private int findImportedSubCategory(int id) {
        SubCategoryExportBeanV4 ebtc = null;
        for (int i = 0; i < getImportObjects().size(); i++) {
            if (getImportObject(i) instanceof SubCategoryExportBeanV4) {
                ebtc = (SubCategoryExportBeanV4) getImportObject(i);
                if (ebtc.getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Sub-categories are PRIMARY relationships under the RPTCATEGORY code ref1, matched on value3
     * and returned as value2.
     */
    private String findExistingSubCategory(String ref1, String shortDescription) {
        try {

            ArrayList<RefCodeUtilBean> al = OrgCache.getInstance().getOrgRltshpList(ipOrg, "PRIMARY", "RPTCATEGORY", ref1);
            for (RefCodeUtilBean rb : al) {
                if (rb.getValue3().equalsIgnoreCase(shortDescription)) {
                    return rb.getValue2();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    private int findImportedReport(int id) {
        ReportExportBeanV4 ebr = null;
        for (int i = 0; i < getImportObjects().size(); i++) {
            if (getImportObject(i) instanceof ReportExportBeanV4) {
                ebr = (ReportExportBeanV4) getImportObject(i);
                if (ebr.getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Match order: an OPEN report with the UUID, then a DRAFT with the UUID, then an OPEN report
     * by name, then a DRAFT by name. When several drafts match, the last one in the list wins. For
     * example, rows [draft uuid U, open uuid U] return the open one.
     */
    private Integer findExistingReport(String reportName, String importUUID) {
        DBAction dba = null;

        try {
            dba = new DBAction();
            ReportHeaderManager rhm = new ReportHeaderManager();

            ArrayList<ReportHeaderBean> al = rhm.selectReportHeaders(dba, ipOrg);
            Integer candidateDraftId = null;

            // First, find a record matching publishUUID == importUUID
            if (importUUID != null) {
                // An OPEN match returns at once; a DRAFT match is only remembered, so a later OPEN
                // row can still win.
                for (ReportHeaderBean rhb : al) {
                    if (matchReportUUIDtoOpenReport(rhb, importUUID)) {
                        return rhb.getReportId();
                    } else if (matchReportUUIDtoDraftReport(rhb, importUUID)) {
                        candidateDraftId = rhb.getReportId();
                    }
                }
                if (candidateDraftId != null) {
                    return candidateDraftId;
                }
            }

            // If no such record, find one that matches by name
            for (ReportHeaderBean rhb : al) {
                // candidateDraftId is still null on this pass, since any draft found by UUID was
                // already returned. A null reportName never matches, because
                // equalsIgnoreCase(null) is false.
                if (matchReportNameToOpenReport(rhb, reportName)) {
                    return rhb.getReportId();
                } else if (matchReportNameToDraftReport(rhb, reportName)) {
                    candidateDraftId = rhb.getReportId();
                }
            }
            // Any exception falls through to the final return and gives null.
            return candidateDraftId; // can be null
        } catch (Exception e) {
        } finally {
            try {
                if(dba != null) {
                    dba.disconnect();
                }
            } catch (Exception e) {
                
            }
        }

        return null;
    }

    private boolean matchReportUUIDtoOpenReport(ReportHeaderBean rhb, String uuid) {
        // The UUID comparison ignores case, and a row without a publish UUID never matches.
        return rhb.getPublishUUID() != null && rhb.getPublishUUID().equalsIgnoreCase(uuid) && "OPEN".equalsIgnoreCase(rhb.getReportStatusCode());
    }

    private boolean matchReportUUIDtoDraftReport(ReportHeaderBean rhb, String uuid) {
        return rhb.getPublishUUID() != null && rhb.getPublishUUID().equalsIgnoreCase(uuid) && "DRAFT".equalsIgnoreCase(rhb.getReportStatusCode());
    }

    private boolean matchReportNameToOpenReport(ReportHeaderBean rhb, String reportName) {
        return rhb.getReportName().equalsIgnoreCase(reportName) && "OPEN".equalsIgnoreCase(rhb.getReportStatusCode());
    }

    private boolean matchReportNameToDraftReport(ReportHeaderBean rhb, String reportName) {
        return rhb.getReportName().equalsIgnoreCase(reportName) && "DRAFT".equalsIgnoreCase(rhb.getReportStatusCode());
    }

    /**
     * Dashboard tabs are report groups at ORGANISATION level for ipOrg, matched case-insensitively
     * by short description. Failures give null.
     */
    private Integer findExistingDashboardTab(String shortDescription) {
        DBAction dba = null;
        try {
            dba = new DBAction();
            ReportGroupManager rgm = new ReportGroupManager();
            ArrayList<ReportGroupBean> al = rgm.selectReportGroups(dba, "ORGANISATION", ipOrg, null, false);
            for (ReportGroupBean rgb : al) {
                if (rgb.getShortDescription().equalsIgnoreCase(shortDescription)) {
                    return rgb.getGroupId();
                }
            }
        } catch (Exception e) {

        } finally {
            try {
                if(dba != null) {
                    dba.disconnect();
                }
            } catch (Exception e) {
                
            }
        }
        return null;
    }
    public Map<Integer, Integer> getAlertMap() {
        return alertMap;
    }

    public void setAlertMap(Map<Integer, Integer> alertMap) {
        this.alertMap = alertMap;
    }
      
    public Map<Integer, Integer> getFieldTemplateMap() {
        return fieldTemplateMap;
    }
    
    public Map<Integer, Integer> getImageMap() {
        return imageMap;
    }
    
    public void setImageMap(Map<Integer, Integer> imageMap) {
        this.imageMap = imageMap;
    }

    public Map<Integer, Integer> getDashMap() {
        return dashMap;
    }

    public void setDashMap(Map<Integer, Integer> dashMap) {
        this.dashMap = dashMap;
    }           

    public ArrayList<ReportFormatBean> getGisLayerFormats() {
        return gisLayerFormats;
    }

    public ArrayList<ReportFormatBean> getRelatedRptFormats() {
        return relatedRptFormats;
    }
    
    public int getImportFileVersion() {
        return importFileVersion;
    }

    public void setImportFileVersion(int importFileVersion) {
        this.importFileVersion = importFileVersion;
    }
    
    public int getImportFileSubVersion() {
        return importFileSubVersion;
    }

    public void setImportFileSubVersion(int importFileSubVersion) {
        this.importFileSubVersion = importFileSubVersion;
    }    

    public Map<Integer, Integer> getCachedFilterReports() {
        return cachedFilterReports;
    }

    public Map<Integer, Integer> getCachedFilterViewFields() {
        return cachedFilterViewFields;
    }
    
    public Map<Integer, Integer> getStoryboardMap() {
        return storyboardMap;
    }

    public void setStoryboardMap(Map<Integer, Integer> storyboardMap) {
        this.storyboardMap = storyboardMap;
    }

    public Map<Integer, Integer> getTextMap() {
        return textMap;
    }

    public void setTextMap(Map<Integer, Integer> textMap) {
        this.textMap = textMap;
    }

    public Map<Integer, Integer> getReportSummaryMap() {
        return reportSummaryMap;
    }

    public void setReportSummaryMap(Map<Integer, Integer> reportSummaryMap) {
        this.reportSummaryMap = reportSummaryMap;
    }
    
	public Integer getReportFieldTemplateGuess(Integer reportId, Integer fieldId) {
		// Gives null when no guesses were ever stored, when the report has none, or when the field
		// has none.
		if (null != this.reportFieldTemplateGuesses) {
			Map<Integer, Integer> fieldTemplateGuesses = this.reportFieldTemplateGuesses.get(reportId);
			return (null != fieldTemplateGuesses) ? fieldTemplateGuesses.get(fieldId) : null;
		} else {
			return null;
		}
	}

	/**
	 * Ignores a call with any null argument, and ignores a guess equal to the field id. So a null
	 * from the getter also covers the case where the guess is the field itself.
	 */
	public void setReportFieldTemplateGuess(Integer reportId, Integer fieldId, Integer fieldTemplateGuessId) {
		if (null != reportId && null != fieldId && null != fieldTemplateGuessId) {
			if (fieldId.equals(fieldTemplateGuessId) == false) {
				// The outer map and each report's inner map are created on first store, and a
				// later guess for the same field replaces the earlier one.
				if (null == this.reportFieldTemplateGuesses) {
					this.reportFieldTemplateGuesses = new HashMap<Integer,Map<Integer,Integer>>();
				}
				Map<Integer,Integer> rptFieldTemplateGuesses = this.reportFieldTemplateGuesses.get(reportId);
				if (null == rptFieldTemplateGuesses) {
					rptFieldTemplateGuesses = new HashMap<Integer,Integer>();
					this.reportFieldTemplateGuesses.put(reportId, rptFieldTemplateGuesses);
				}
				rptFieldTemplateGuesses.put(fieldId, fieldTemplateGuessId);
			}
		}
	}

    public Map<Integer, Integer> getChartFieldMap() {
        return chartFieldMap;
    }

    public Map<String, String> getChartAnalyticFieldMap() {
        return chartAnalyticFieldMap;
    }
    
    public HashMap<String, String> getFieldTemplateUUIDMap() {
        // Created on demand so callers can add entries without a null check.
        if(fieldTemplateUUIDMap == null) {
            fieldTemplateUUIDMap = new HashMap<String, String>();
        }
        return fieldTemplateUUIDMap;
    }

    public void setFieldTemplateUUIDMap(HashMap<String, String> fieldTemplateUUIDMap) {
        this.fieldTemplateUUIDMap = fieldTemplateUUIDMap;
    }

    public Map<Integer, ChartBean> getChartBeanMap() {
        return chartBeanMap;
    }


    public void setChartBeanMap(Map<Integer, ChartBean> chartBeanMap) {
        this.chartBeanMap = chartBeanMap;
    }


    public Map<Integer, Integer> getChartIdMap() {
        return chartIdMap;
    }


    public void setChartIdMap(Map<Integer, Integer> chartIdMap) {
        this.chartIdMap = chartIdMap;
    }

    public boolean isSkipDataSourceValidation() {
        return skipDataSourceValidation;
    }

    public void setSkipDataSourceValidation(boolean skipDataSourceValidation) {
        this.skipDataSourceValidation = skipDataSourceValidation;
    }
    
    /**
     * Takes a Report Id and the Old Filter ID and returns the imported filter id for that Report.
     */
    public Integer getViewLevelFiltersMapByReport(Integer reportId, Integer viewLevelFilterKey) {
        // This call creates and keeps an empty map for an unknown report as a side effect. The
        // result is null when the filter id has no mapping.
        Map<Integer,Integer>reportMap = getViewLevelFiltersMapByReport(reportId);
        return reportMap.get(viewLevelFilterKey);
    }
    
    /**
     * Returns the filter map of all previously imported view filters by Report Id
     */
    public Map<Integer,Integer> getViewLevelFiltersMapByReport(Integer reportId){
        // The returned map is the stored one, so entries added by callers are seen by later
        // lookups for the same report.
        if(!viewLevelFiltersMapByReport.containsKey(reportId)){
            viewLevelFiltersMapByReport.put(reportId, new HashMap<Integer,Integer>());
        }
        return viewLevelFiltersMapByReport.get(reportId);
    }

    public Set<String> getRefCodeRltshpSet() {
        return refCodeRltshpSet;
    }

    public void setRefCodeRltshpSet(Set<String> refCodeRltshpSet) {
        this.refCodeRltshpSet = refCodeRltshpSet;
    }

    public List<PostImportJob> getPostImportTasks() {
        // Callers get a read-only view and must add tasks through addPostImportTasks. Before
        // initialiseImport the list is null, and Collections.unmodifiableList throws
        // NullPointerException.
        return Collections.unmodifiableList(postImportTasks);
    }
    
    public void addPostImportTasks(PostImportJob job) {
        // Needs initialiseImport to have created the list first. Tasks keep the order in which
        // they are added.
        postImportTasks.add(job);
    }
    
    /**
     * A deferred step that receives a database action and this object, so it can read the id maps
     * built during the import. Any exception it throws reaches whoever runs it.
     */
    public interface PostImportJob {
        
        public void doJob(DBAction db, ImportUtilV4 importUtil) throws Exception ;
    }
}
