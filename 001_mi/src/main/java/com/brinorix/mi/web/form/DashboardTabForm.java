/*
 * Keeps the server-side state of one dashboard tab: its report group, the placed reports and
 * bookmarks, a context per loaded report, the associations between reports and a flat list of
 * format settings. Filter panel values, slider moves, chart brushing, drill selections and series
 * selection are written into the reports' prompt filters, dashboard filter values or drill-down
 * maps. They are then carried along the associations, and the entry points return the ids of
 * reports whose state changed. Every report lookup goes through the contexts registered with
 * setReportContext, so a report is invisible to these methods until its context is set. The same
 * class answers display questions from the format settings and builds run, API and thumbnail URLs
 * from the tab's publish UUID.
 */
package com.brinorix.mi.web.form;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.charting.QuarterDateFormatter;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.data.LinkedReportDataAssociation;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.TimeUnit;
import com.brinorix.mi.olap.OlapHierarchy;
import com.brinorix.mi.olap.OlapMemberValue;
import com.brinorix.mi.olap.OlapUtil;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.util.DashThumbnailId;
import com.brinorix.mi.util.DashboardFilterUtilObject;
import com.brinorix.mi.util.DashboardLinkReportResultData;
import com.brinorix.mi.util.DashboardUtilObject;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.report.ReportContext;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.MobileWebsiteUtils;
import com.brinorix.util.OrgCache;
import com.brinorix.util.SessionUtil;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4RequestRegistry;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

/**
 * Most collection fields stay null until a getter or add method creates them, but several methods
 * read entityList, associateList and formatList directly, so code that bypasses the getters must
 * expect null there. Report state itself lives in the ReportContext objects held in
 * reportContextMap; this form keeps the dashboard-level structure around them and the association
 * rules that move values between them.
 */
public class DashboardTabForm implements Serializable
{
    private static final String cvsId = "$Id: DashboardTabForm.java,v 1.142 2014/10/15 03:49:10 jdoe Exp $";

    private static final Logger LOG = Logger.getLogger(DashboardTabForm.class.getName());

    private PersonFavouriteBean personFavourite = null;
    private ReportGroupBean reportGroup = null;
    private ArrayList<ReportGroupEntityBean> entityList = null;
    /**
     * Report contexts keyed by report id, filled only through setReportContext. Every report
     * lookup in this class goes through it, so an entity whose report has no context is treated as
     * not runnable and is skipped by the filter, drill and reset methods.
     */
    private Map<Integer, ReportContext> reportContextMap = null;
    /**
     * Maps a bookmark entity id to its saved report instance. It is the only way a BOOKMARK entity
     * resolves to a report id, so while it is null every bookmark entity behaves as if it had no
     * report.
     */
    private Map<Integer, ReportInstanceBean> bookmarkMap = null;
    private boolean entitiesLoaded = false;
    private boolean hidden = false;
    /**
     * Keyed by access group id; addToAccessMap overwrites an existing bean for the same group, so
     * when a list holds duplicates the last one wins.
     */
    private HashMap<Integer, AccessLevelBean> accessMap = null;
    private Map<Integer, String> reportTemplateMap = null;
    /**
     * Report-to-report associations. The placement code picks the behaviour: FILTER and
     * DRILLFILTER copy filter values, DRILLDOWN copies drill levels, and SLIDERFILTER hides the
     * target's slider. Each association's fields pair a parent field with a child filter at a
     * hierarchy level.
     */
    private ArrayList<ReportAssociateBean> associateList = null;
    /**
     * Series selection associations. The first entry with relationship LINKEDSERIESSEL and
     * placement MASTER names the master report; REPORTLINK entries name the reports that follow
     * it.
     */
    private ArrayList<ReportAssociateBean> ssAssocList = null;
    private String dashAction = null;
    /**
     * Flat list of format settings, each identified by entity type, entity id, optional component
     * type and id, and format key. Lookups scan it in order and take the first match, and
     * setMappedFormat appends when nothing matches.
     */
    private ArrayList<ReportGroupFormatBean> formatList = null;
    /**
     * Filter group id, as a string, to OPEN or CLOSED; getFilterGroupState writes its normalised
     * answer back here.
     */
    private Map<String, String> filterGroupStateMap = null;
    /**
     * Report id to the source filter rows for that report; getAccessFilterValues narrows these per
     * filter by the template's access filter code.
     */
    private Map<Integer, ArrayList<ReportSourceFilterBean>> accessFilterValues = null;
    private String currentTimeUnitSelection = null;
    private boolean hasTimeUnitSelection = false;
    private Map<String, RefCodeUtilBean> tags = null;
    private String hasBrushLinking = null;
    private String hasDrillLinking = null;
    /**
     * When its value is ON the tab is split into subtabs, and entity queries keep only entities
     * whose group id matches currentSubtabId; any other value, or null, turns that off.
     */
    private ReportGroupFormatBean subtabsFormat = null;
    /**
     * Subtab report groups keyed by group id; entries are reached through the entity id of the
     * matching subtabEntityMap entry.
     */
    private Map<Integer, ReportGroupBean> subtabMap = null;
    private Integer currentSubtabId = null;
    /**
     * Subtab placements keyed by subtab id. Their sequence numbers order the subtabs and their
     * entity ids point into subtabMap.
     */
    private Map<Integer, ReportGroupEntityBean> subtabEntityMap = null;
    private boolean showDashHelp = false;
    private boolean filtersSeen = false;
    /**
     * Ids of subtabs that hold content; isEmpty and isSubTabEmpty read it, and a null set counts
     * as every subtab being empty.
     */
    private Set<Integer> populatedSubtabsIds = null;
    private DashboardUtilObject duo = null;
    /**
     * Background work listeners keyed by report id as a string; a second add for the same id
     * replaces the first.
     */
    private ConcurrentHashMap<String, QueueListener> backgroundListeners = null;
    private boolean dirty = false;
    private String defaultAccess = "NOACCESS";

    /**
     * Leaves reportGroup null. setRgb must follow before anything that reads the group, including
     * the format lookups keyed by group id, setMappedFormat when it creates a bean, the broadcast
     * setters and the URL builders.
     */
    public DashboardTabForm()
    {
    }

    public DashboardTabForm(ReportGroupBean reportGroup)
    {
        this.reportGroup = reportGroup;
    }

    /**
     * Returns the live field, created empty on first call, so additions by the caller change this
     * form's entities.
     */
    public ArrayList<ReportGroupEntityBean> getEntityList()
    {
        if (entityList == null)
            entityList = new ArrayList<ReportGroupEntityBean>();

        return entityList;
    }

    /**
     * This is the method to use instead of {@link #getEntityList()} if the caller wants the list to be limited to only those entities for a given subtabId.
     */
    public ArrayList<ReportGroupEntityBean> getEntityList(Integer subTabId)
    {
        if (entityList == null)
            entityList = new ArrayList<ReportGroupEntityBean>();

        ArrayList<ReportGroupEntityBean> answer = new ArrayList<ReportGroupEntityBean>();

        // Without subtabs the live list is returned and subTabId is never read, so null is
        // accepted; with subtabs a new list is built and subTabId must not be null.
        if (isSubtabs())
        {
            for (ReportGroupEntityBean entity : entityList)
            {
                if (subTabId.equals(entity.getGroupId()))
                    answer.add(entity);
            }
        }
        else
        {
            answer = entityList;
        }

        return answer;
    }

    public void addEntityToEntityList(ReportGroupEntityBean e)
    {
        if (entityList == null)
            entityList = new ArrayList<ReportGroupEntityBean>();

        entityList.add(e);
    }

    public void setEntityList(ArrayList<ReportGroupEntityBean> entityList)
    {
        this.entityList = entityList;
    }

    public ReportGroupBean getRgb()
    {
        return reportGroup;
    }

    public void setRgb(ReportGroupBean rgb)
    {
        this.reportGroup = rgb;
    }

    public boolean isEntitiesLoaded()
    {
        return entitiesLoaded;
    }

    public void setEntitiesLoaded(boolean entitiesLoaded)
    {
        this.entitiesLoaded = entitiesLoaded;
    }

    public PersonFavouriteBean getPfb()
    {
        return personFavourite;
    }

    public void setPfb(PersonFavouriteBean pfb)
    {
        this.personFavourite = pfb;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
       this.hidden = hidden;
    }

    /**
     * @return the List of AccessLevelBean objects held in the access map.
     */
    public List<AccessLevelBean> getAccessMapAsList()
    {
        // A new list on each call, so changes to it do not touch the map; its order is the
        // HashMap's iteration order, not the order beans were added.
        List<AccessLevelBean> answer = new ArrayList<AccessLevelBean>(getAccessMap().values());

        return answer;
    }

    public Map<Integer, AccessLevelBean> getAccessMap()
    {
        if (accessMap == null)
            accessMap = new HashMap<Integer, AccessLevelBean>();

        return accessMap;
    }

    public void addToAccessMap(AccessLevelBean bean)
    {
        getAccessMap().put(bean.getAccessGroupId(), bean);
    }

    public void setAccessMapFromList(List<AccessLevelBean> alb)
    {
          // Merges into the current map instead of replacing it, so groups absent from the list
          // keep their earlier beans. A null list throws.
          for (AccessLevelBean access : alb)
              addToAccessMap(access);
    }

    public void setAccessMap(HashMap<Integer, AccessLevelBean> accessMap)
    {
        this.accessMap = accessMap;
    }

    public Map<Integer, String> getReportTemplateMap() {
        if (reportTemplateMap == null)
            reportTemplateMap = new HashMap<Integer, String>();

        return reportTemplateMap;
    }

    public void setReportTemplateMap(Map<Integer, String> reportTemplateMap) {
        this.reportTemplateMap = reportTemplateMap;
    }

    public ArrayList<ReportAssociateBean> getAssociateList()
    {
        if (associateList == null)
            associateList = new ArrayList<ReportAssociateBean>();

        return associateList;
    }

    public void setAssociateList(ArrayList<ReportAssociateBean> associateList)
    {
        this.associateList = associateList;
    }

    /**
     * Each non-null argument narrows the result and null means any value. For example, (FILTER, 5,
     * null) returns every FILTER association whose parent is report 5, in list order. The result
     * is always a new list, empty when no associations are loaded.
     */
    public ArrayList<ReportAssociateBean> getAssociates(String placementCode, Integer parentReportId,
        Integer childReportId)
    {
        ArrayList<ReportAssociateBean> answer = new ArrayList<ReportAssociateBean>();

        if (associateList != null)
        {
            for (ReportAssociateBean bean : associateList)
            {
                if (placementCode != null && !placementCode.equals(bean.getPlacementCode()))
                    continue;

                if (parentReportId != null && !parentReportId.equals(bean.getParentReportId()))
                    continue;

                if (childReportId != null && !childReportId.equals(bean.getChildReportId()))
                    continue;

                answer.add(bean);
            }
        }

        return answer;
    }

    public String getDashAction()
    {
        return dashAction;
    }

    public void setDashAction(String dashAction)
    {
        this.dashAction = dashAction;
    }

    /**
     * This takes the collection of parent report ids that are linking by data, finds the child report ids linked to by data and then sees if any of those
     * child report ids link by data. This continues until no links are left.
     * 
     * @param parentReports the parent report ids whose child report links are to be found.
     * @return all of the report ids that receive data from report links.
     */
    public Set<Integer> getLinkedDataChildReports(Collection<Integer> parentReports)
    {
        Set<Integer> answer = new HashSet<Integer>();

        for (Integer parentReport : parentReports)
        {
            // Parents that isCircular flags are skipped with a warning and add no children; the
            // recursion below ends only when some level yields an empty set.
            if (DashboardLinkReportResultData.isCircular(this, parentReport))
            {
                LOG.warn("Found circular dependency chain in reports linked by data. Ignoring.");
                continue;
            }

            if (DashboardLinkReportResultData.isDataLinkingEnabled(this, parentReport))
            {
                for (LinkedReportDataAssociation linked : DashboardLinkReportResultData.getLinkAssociations(this,
                    parentReport, null))
                {
                    Integer childReportId = linked.getChildReportId();

                    if (childReportId != null)
                    {
                        // An association alone is not enough: the child counts only when getLinks
                        // finds at least one link for this exact parent and child pair.
                        if (DashboardLinkReportResultData.getLinks(this, parentReport, childReportId).size() > 0)
                            answer.add(childReportId);
                    }
                }
            }
        }

        // The whole set found at this level becomes the next level's parents and their results are
        // merged in. Example: 1 links to 2 and 2 links to 3; the call for {1} finds {2}, the call
        // for {2} finds {3}, the call for {3} finds nothing, so the answer is {2, 3}. The starting
        // parents are included only if some parent links to them.
        if (answer.size() > 0)
            answer.addAll(getLinkedDataChildReports(answer));

        return answer;
    }

    /**
     * Null reportIdsConsidered means every report with a loaded context is reset.
     */
    public List<Integer> resetAnalyticFilters(SessionBean sb) throws ActionErrorsException
    {
        return resetAnalyticFilters(sb, null);
    }

    /**
     * Resets the considered reports in three passes over entityList, then hands the result to
     * applyAnalyticFilters so linked reports follow. The first pass restores bookmarks or clears
     * prompt, dashboard and drill state. The second writes configured defaults into filters and
     * parameters shown on the dashboard, and the third reads the resulting values back as
     * analyticFilter keys. The returned ids are the reports touched here plus those
     * applyAnalyticFilters changed, each once, in no set order.
     */
    public List<Integer> resetAnalyticFilters(SessionBean sb, Set<Integer> reportIdsConsidered)
    throws ActionErrorsException
    {
        ReportGroupFormatBean dgfb = null;
        String val = null;
        // Used as a set of report ids: key and value are always the same id, so repeated puts for
        // one report count once.
        Map<Integer, Integer> reportsRun = new HashMap<Integer, Integer>();

        //Reset bookmarks, prompt filters and drill state
        for (ReportGroupEntityBean dgeb : entityList)
        {
            ReportWrapperBean rwb = getReportForEntity(dgeb);

            if (rwb == null)
                continue;
            // The check comes after getReportForEntity, so a report without a context is skipped
            // whether or not it is listed.
            if ((reportIdsConsidered != null) && !reportIdsConsidered.contains(rwb.getReportHeader().getReportId()))
                continue;

            if ("BOOKMARK".equals(dgeb.getEntityTypeCode()))
            {
                // Bookmark placements are reloaded from their saved instance rather than cleared.
                // Any errors abort the whole reset by throwing; reports handled earlier in this
                // loop stay reset.
                ActionErrors errors = BookmarkProcess.setupReportForBookmark(null, rwb, dgeb.getEntityId());

                if (errors != null)
                    throw new ActionErrorsException(errors);

                rwb.setLastRunBookmarkId(dgeb.getEntityId());
                reportsRun.put(rwb.getReportHeader().getReportId(), rwb.getReportHeader().getReportId());
            }
            else
            {
                if (rwb.hasPromptFilters())
                {
                    rwb.resetPromptFilters();
                    reportsRun.put(rwb.getReportHeader().getReportId(), rwb.getReportHeader().getReportId());
                }

                // Dashboard filter values, the drill-down map and drill-anywhere state are cleared
                // for every non-bookmark report, so each one is counted as run even when it has no
                // prompt filters.
                rwb.setDashFilterValues(null);
                rwb.setDrillDownMap(null);
                rwb.resetDrillAnywhereObject();
                reportsRun.put(rwb.getReportHeader().getReportId(), rwb.getReportHeader().getReportId());
            }
        }

        //Automatically apply default filter and parameter values if there are any setup
        for (ReportGroupEntityBean dgeb : entityList)
        {
            ReportWrapperBean rwb = getReportForEntity(dgeb);

            if (rwb == null)
                continue;
            if ((reportIdsConsidered != null) && !reportIdsConsidered.contains(rwb.getReportHeader().getReportId()))
                continue;

            ReportFilterBean rfb = null;

            for (Iterator<ReportFilterBean> i = rwb.getPromptFilters().iterator(); i.hasNext();)
            {
                rfb = i.next();

                dgfb = getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                    "FILTER", rfb.getFilterId(), "DASHDISPLAYFILTER");

                // Defaults are applied only to filters set to show on the dashboard, and the
                // comparison is with the exact string true.
                if ((dgfb != null) && "true".equals(dgfb.getFormatValue()))
                {
                    dgfb = getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                        "FILTER", rfb.getFilterId(), "DEFAULTVALUE1");

                    if (dgfb != null)
                    {
                        val = dgfb.getFormatValue();

                        // A default beginning with SYSDATE also takes its unit code from the
                        // DATEUNITCODE setting when that setting has a value. A DEFAULTVALUE1
                        // setting whose value is null still overwrites value one with null.
                        if ((val != null) && val.startsWith("SYSDATE"))
                        {
                            dgfb = getFormatBean("REPORT",
                                rwb.getReportHeader().getReportId(), "FILTER", rfb
                                    .getFilterId(), "DATEUNITCODE");

                            if ((dgfb != null) && (dgfb.getFormatValue() != null))
                                rfb.setValueUnitCode(dgfb.getFormatValue());
                        }

                        rfb.setValueDataOne(val);
                        reportsRun.put(rwb.getReportHeader().getReportId(), rwb.getReportHeader().getReportId());
                    }

                    // DEFAULTVALUE2 is read whether or not DEFAULTVALUE1 existed and fills value
                    // two by the same rules; both read the same DATEUNITCODE setting.
                    dgfb = getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                        "FILTER", rfb.getFilterId(), "DEFAULTVALUE2");

                    if (dgfb != null)
                    {
                        val = dgfb.getFormatValue();

                        if ((val != null) && val.startsWith("SYSDATE"))
                        {
                            dgfb = getFormatBean("REPORT",
                                rwb.getReportHeader().getReportId(), "FILTER", rfb
                                    .getFilterId(), "DATEUNITCODE");

                            if ((dgfb != null) && (dgfb.getFormatValue() != null))
                                rfb.setValueUnitCode(dgfb.getFormatValue());
                        }

                        rfb.setValueDataTwo(val);
                        reportsRun.put(rwb.getReportHeader().getReportId(), rwb.getReportHeader().getReportId());
                    }
                }
            }

            for (Iterator<ReportFilterBean> i = rwb.getParamPromptFilters().iterator(); i.hasNext();)
            {
                rfb = i.next();

                dgfb = getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                    "PARAMETER", rfb.getFilterId(), "DASHDISPLAYPARAMETER");

                if ((dgfb != null) && "true".equals(dgfb.getFormatValue()))
                {
                    dgfb = getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                        "PARAMETER", rfb.getFilterId(), "DEFAULTVALUE1");

                    // Unlike filters, a parameter default that is missing or blank leaves the
                    // parameter untouched, and parameters have only a value one.
                    if (dgfb != null && dgfb.getFormatValue() != null && dgfb.getFormatValue().trim().length() > 0)
                    {
                        val = dgfb.getFormatValue();

                        if ((val != null) && val.startsWith("SYSDATE"))
                        {
                            dgfb = getFormatBean("REPORT",
                                rwb.getReportHeader().getReportId(), "PARAMETER", rfb
                                    .getFilterId(), "DATEUNITCODE");

                            if ((dgfb != null) && (dgfb.getFormatValue() != null))
                                rfb.setValueUnitCode(dgfb.getFormatValue());
                        }

                        rfb.setValueDataOne(val);
                        reportsRun.put(rwb.getReportHeader().getReportId(), rwb.getReportHeader().getReportId());
                    }
                }
            }
        }

        //Collect the current filter, parameter and drill values so they can be applied across the dashboard
        Map<String, String> analyticValues = new HashMap<String, String>();
        Object obj = null;

        for (ReportGroupEntityBean dgeb : entityList)
        {
            ReportWrapperBean rwb = getReportForEntity(dgeb);

            // Skip null reports, and make sure only the requested ones are reset if the use of reportIdsConsidered has been set.
            if (rwb == null || (reportIdsConsidered != null
                && !reportIdsConsidered.contains(rwb.getReportHeader().getReportId())))
                continue;

            ReportFilterBean rfb = null;

            for (Iterator<ReportFilterBean> i = rwb.getPromptFilters().iterator(); i.hasNext();)
            {
                rfb = i.next();

                dgfb = getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                    "FILTER", rfb.getFilterId(), "DASHDISPLAYFILTER");

                if ((dgfb != null) && "true".equals(dgfb.getFormatValue()))
                {
                    // Keys follow analyticFilter|reportId|FILTER|filterId|part; filter 7 on report
                    // 12 yields keys ending |FILTER|7|value1, |value2 and |dateUnit. Null values
                    // are stored as well, and applyAnalyticFilters later treats an empty or null
                    // value one as clearing the filter.
                    analyticValues.put("analyticFilter|" + rwb.getReportHeader().getReportId() + "|FILTER|"
                        + rfb.getFilterId() + "|value1", rfb.getValueDataOne());
                    analyticValues.put("analyticFilter|" + rwb.getReportHeader().getReportId() + "|FILTER|"
                        + rfb.getFilterId() + "|value2", rfb.getValueDataTwo());
                    analyticValues.put("analyticFilter|" + rwb.getReportHeader().getReportId() + "|FILTER|"
                        + rfb.getFilterId() + "|dateUnit", rfb.getValueUnitCode());
                }
            }

            for (Iterator<ReportFilterBean> i = rwb.getParamPromptFilters().iterator(); i.hasNext();)
            {
                rfb = i.next();

                dgfb = getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                    "PARAMETER", rfb.getFilterId(), "DASHDISPLAYPARAMETER");

                if ((dgfb != null) && "true".equals(dgfb.getFormatValue()))
                {
                    // Parameters contribute only value one and the date unit, matching what
                    // applyAnalyticFilters reads for PARAMETER keys.
                    analyticValues.put("analyticFilter|" + rwb.getReportHeader().getReportId() + "|PARAMETER|"
                        + rfb.getFilterId() + "|value1", rfb.getValueDataOne());
                    analyticValues.put("analyticFilter|" + rwb.getReportHeader().getReportId() + "|PARAMETER|"
                        + rfb.getFilterId() + "|dateUnit", rfb.getValueUnitCode());
                }
            }

            // For drill-down reports each field's template chain is walked through child template
            // ids, recording the current drill value at each level until a level has none. These
            // keys have six parts, ending fieldId|templateId|value, and a String array value
            // contributes only its first element.
            if ("DRILLDOWN".equals(rwb.getReportHeader().getDrillCode()))
            {
                ReportFieldTemplateBean ftb = null;

                for (ReportFieldBean rfb2 : rwb.getFields().values())
                {
                    ftb = rwb.getTemplateForField(rfb2.getFieldId());

                    while (ftb != null)
                    {
                        obj = rwb.getDrillDownMap().get(ftb.getFieldTemplateId());

                        if (obj == null)
                            break;

                        if (obj instanceof String)
                        {
                            analyticValues.put("analyticFilter|" + rwb.getReportHeader().getReportId() + "|DRILL|"
                                + rfb2.getFieldId() + "|" + ftb.getFieldTemplateId() + "|value", (String) obj);
                        }
                        else if (obj instanceof String[])
                        {
                            analyticValues.put("analyticFilter|" + rwb.getReportHeader().getReportId() + "|DRILL|"
                                + rfb2.getFieldId() + "|" + ftb.getFieldTemplateId() + "|value", ((String[]) obj)[0]);
                        }

                        ftb = rwb.getReportFieldTemplates().get(
                            ftb.getChildFieldTemplateId());
                    }
                }
            }
        }

        // Carries the collected values through associations and dependent filters; the ids it
        // returns are merged into the result below.
        List<Integer> reportsChanged = applyAnalyticFilters(analyticValues, sb);

        //Add Id's for all the reports that got changed so we can run them from the calling method
        for (Integer id : reportsChanged)
            reportsRun.put(id, id);

        // A new list from the set's keys, so its order is the HashMap's, not the order in which
        // reports were reset.
        return new ArrayList<Integer>(reportsRun.keySet());
    }

    /**
     * Applies slider ranges. Each container names a target report and a filter. A dashboard filter
     * gets start and end in its dashboard values with no date unit; otherwise a prompt filter with
     * that id gets them as value one and two. The report's slider dates are cleared either way.
     * Containers whose report has no context are skipped, and the target ids are returned in
     * first-seen order without repeats.
     */
    public List<Integer> applyAnalyticSlider(ArrayList<AnalyticSliderContainer> analyticSliders, SessionBean sb)
        throws ActionErrorsException
    {
        ArrayList<Integer> reports = new ArrayList<Integer>();
        HashMap<Integer, Integer> recalculateMap = new HashMap<Integer, Integer>();

        for (AnalyticSliderContainer container : analyticSliders)
        {
            ReportWrapperBean rwb = this.getReport(container.filterReportId);

            if (rwb != null)
            {
                if (!reports.contains(rwb.getReportHeader().getReportId()))
                    reports.add(rwb.getReportHeader().getReportId());

                recalculateMap.put(rwb.getReportHeader().getReportId(), rwb.getReportHeader().getReportId());

                if (rwb.getDashFilters().get(container.filterId) != null)
                {
                    ReportFilterBean rfb = rwb.getDashFilters().get(container.filterId);

                    // Dashboard filter values are always three slots: the start or list value, the
                    // end value, and the date unit.
                    String[] dashValues = new String[3];

                    dashValues[0] = container.startValue;

                    dashValues[1] = container.endValue;

                    dashValues[2] = null;

                    rwb.getDashFilterValues().put(rfb.getFilterId(), dashValues);

                    rfb.setIgnore(false);

                    rwb.setPromptFilter(rfb);
                }
                else if (rwb.getPromptFilter(container.filterId) != null)
                {
                    ReportFilterBean rfb = rwb.getPromptFilter(container.filterId);

                    rfb.setValueDataOne(container.startValue);

                    rfb.setValueDataTwo(container.endValue);

                    rfb.setIgnore(false);
                }

                rwb.setSliderStartDate(null);
                rwb.setSliderEndDate(null);
            }
        }

        //Now apply dependent filters to the affected reports
        ReportWrapperBean innerRwb = null;
        // recalculateMap acts as a set, so dependent filters are recomputed once per report even
        // when several sliders target it, and only after every slider value is in place.
        for (Iterator<Integer> i = recalculateMap.keySet().iterator(); i.hasNext();)
        {
            innerRwb = this.getReport(i.next());

            if (innerRwb != null)
            {
                ReportFilterProcess.applyDepFilters(innerRwb, this, sb);

                innerRwb.setReportDisplayOffset(0);
            }
        }

        return reports;
    }

    /**
     * Turns a brushed selection on masterReport into filters on the target reports. In-list
     * containers become INLIST or NOTINLIST and between containers BETWEEN or NOTBETWEEN. When the
     * master excludes brushing, the where-clause operator is OR instead of AND. Values are first
     * expanded to stored codes and formatted for the filter's data type. Dashboard filters and
     * prompt filters with the target id take separate branches, and each touched report's cached
     * result set is dropped.
     */
    public List<Integer> applyAnalyticBrushing(ArrayList<AnalyticBrushingContainer> analyticBrushers, SessionBean sb,
        ReportWrapperBean masterReport) throws ActionErrorsException
    {
        ArrayList<Integer> reports = new ArrayList<Integer>();
        HashMap<Integer, Integer> recalculateMap = new HashMap<Integer, Integer>();

        for (AnalyticBrushingContainer container : analyticBrushers)
        {
            ReportWrapperBean rwb = this.getReport(container.filterReportId);

            if (rwb != null)
            {
                if (!reports.contains(rwb.getReportHeader().getReportId()))
                    reports.add(rwb.getReportHeader().getReportId());

                recalculateMap.put(rwb.getReportHeader().getReportId(), rwb.getReportHeader().getReportId());

                if (rwb.getDashFilters().get(container.filterFieldId) != null)
                {
                    ReportFilterBean rfb = rwb.getDashFilters().get(container.filterFieldId);

                    // The aggregation override is copied from the brushed field on the master
                    // report, so masterReport must have a field with container.fieldId.
                    rfb.setOverrideAggregation(masterReport.getFields().get(container.fieldId)
                        .getGroupFunctionCode());

                    String[] dashValues = new String[3];

                    // An omit selection on a dashboard filter clears both values and marks the
                    // filter ignored.
                    if (container instanceof AnalyticBrushingOmitContainer)
                    {
                        dashValues[0] = null;
                        dashValues[1] = null;
                        rfb.setIgnore(true);
                    }
                    else
                    {
                        if (container instanceof AnalyticBrushingInlistContainer)
                        {
                            // Builds a pipe-separated list. Example: values A and B, where A
                            // expands to codes a1 and a2 and B to b, give a1|a2|b. The separator
                            // is added only once the text so far is non-blank, so blank leading
                            // entries leave no stray pipe.
                            dashValues[0] = "";

                            for (Comparable comp : ((AnalyticBrushingInlistContainer) container).values)
                            {
                                Comparable[] comps = expandValues(comp, masterReport, container.fieldId);

                                for (Comparable comp2 : comps)
                                {
                                    if (dashValues[0].trim().length() > 0)
                                        dashValues[0] += "|";

                                    dashValues[0] += formatValue(comp2, rfb, masterReport, container.fieldId);
                                }
                            }

                            // Excluding mode negates the operator; it pairs with the OR
                            // where-clause set further down.
                            if (masterReport.getBrushingExclude())
                                rfb.setColumnOperator("NOTINLIST");
                            else
                                rfb.setColumnOperator("INLIST");
                        }
                        else if (container instanceof AnalyticBrushingBetweenContainer)
                        {
                            dashValues[0] = formatValue(((AnalyticBrushingBetweenContainer) container).lowValue, rfb,
                                masterReport, container.fieldId);

                            dashValues[1] = formatValue(((AnalyticBrushingBetweenContainer) container).highValue, rfb,
                                masterReport, container.fieldId);

                            if (masterReport.getBrushingExclude())
                                rfb.setColumnOperator("NOTBETWEEN");
                            else
                                rfb.setColumnOperator("BETWEEN");
                        }

                        rfb.setIgnore(false);
                    }

                    dashValues[2] = null;

                    rwb.getDashFilterValues().put(rfb.getFilterId(), dashValues);

                    rwb.setPromptFilter(rfb);

                    if (masterReport.getBrushingExclude())
                        rfb.setWhereClauseOperator("OR");
                    else
                        rfb.setWhereClauseOperator("AND");

                    //Remove any cached data
                    rwb.setResultSet(null);
                }
                else if (rwb.getPromptFilter(container.filterFieldId) != null)
                {
                    ReportFilterBean rfb = rwb.getPromptFilter(container.filterFieldId);

                    if (container instanceof AnalyticBrushingOmitContainer)
                    {
                        // For a prompt filter an omit selection blanks both values but leaves the
                        // filter active, whereas the dashboard branch above marks it ignored.
                        rfb.setValueDataOne("");
                        rfb.setValueDataTwo("");
                        rfb.setIgnore(false);
                    }
                    else
                    {
                        if (container instanceof AnalyticBrushingInlistContainer)
                        {
                            String val = "";

                            for (Comparable comp : ((AnalyticBrushingInlistContainer) container).values)
                            {
                                Comparable[] comps = expandValues(comp, masterReport, container.fieldId);

                                for (Comparable comp2 : comps)
                                {
                                    if (val.trim().length() > 0)
                                        val += "|";

                                    val += formatValue(comp2, rfb, masterReport, container.fieldId);
                                }
                            }

                            rfb.setValueDataOne(val);

                            if (masterReport.getBrushingExclude())
                                rfb.setColumnOperator("NOTINLIST");
                            else
                                rfb.setColumnOperator("INLIST");
                        }
                        else
                        {
                            // Every container that is neither omit nor in-list reaches this cast,
                            // so a new container subclass needs its own branch above.
                            rfb.setValueDataOne(formatValue(((AnalyticBrushingBetweenContainer) container).lowValue,
                                rfb, masterReport, container.fieldId));

                            rfb.setValueDataTwo(formatValue(((AnalyticBrushingBetweenContainer) container).highValue,
                                rfb, masterReport, container.fieldId));

                            if (masterReport.getBrushingExclude())
                                rfb.setColumnOperator("NOTBETWEEN");
                            else
                                rfb.setColumnOperator("BETWEEN");
                        }

                        rfb.setIgnore(false);
                    }

                    if (masterReport.getBrushingExclude())
                        rfb.setWhereClauseOperator("OR");
                    else
                        rfb.setWhereClauseOperator("AND");

                    //Remove any cached data
                    rwb.setResultSet(null);
                }
            }
        }

        //Now apply dependent filters to the affected reports
        ReportWrapperBean innerRwb = null;
        // Dependent filters run once per affected report after all selections are written; reports
        // that have lost their context are skipped.
        for (Iterator<Integer> i = recalculateMap.keySet().iterator(); i.hasNext();)
        {
            innerRwb = this.getReport(i.next());

            if (innerRwb == null)
                continue;

            ReportFilterProcess.applyDepFilters(innerRwb, this, sb);

            innerRwb.setReportDisplayOffset(0);
        }

        return reports;
    }

    /**
     * Maps a displayed value back to the stored codes that display as it. For fields formatted by
     * OrgRefCodeFormatter, every org ref code of the field's REFTYPECODE whose value3 equals comp
     * contributes its value2. One label can therefore become several codes or, with no match,
     * none. Other fields return comp alone. Example: codes N1 and N2 both shown as North turn
     * North into {N1, N2}.
     */
    private Comparable[] expandValues(Comparable comp, ReportWrapperBean rwb, int fieldId)
    {
        ReportFieldBean rfb = rwb.getFields().get(fieldId);
        OrgCache oc = null;
        int ipOrg = -1;

        try
        {
            // If OrgCache or the request registry throws, the catch returns comp unchanged without
            // looking at the field.
            oc = OrgCache.getInstance();

            // Use the current session's person search org if there is a session, otherwise the report's org.
            ipOrg = i4RequestRegistry.getInstance().getCurrentSessionBean() != null ?
                i4RequestRegistry.getInstance().getCurrentSessionBean().getPersonSearchIpOrg() : 
                rwb.getReportHeader().getIpOrg();
        }
        catch (Exception e)
        {
            // Just return whatever was passed in if we don't have a valid oc reference.
            return new Comparable[] { comp };
        }

        if (OrgRefCodeFormatter.class.getName().equals(rfb.getCustomDataType()))
        {
            String refTypeCode = rwb.getMergedFieldParameters(rfb.getFieldId(),
                rfb.getCustomDataType()).get("REFTYPECODE").getParameterValue();
            // The lookup uses the session's person search org when a session bean is registered
            // for the current request, otherwise the report's own org, so the same label can
            // expand differently per user.
            ArrayList<RefCodeUtilBean> refs = oc.getOrgRefCodes(ipOrg, refTypeCode);
            ArrayList<String> newValues = new ArrayList<String>();

            for (RefCodeUtilBean ref : refs)
            {
                if (comp.equals(ref.getValue3()))
                    newValues.add(ref.getValue2());
            }

            Comparable[] answer = new Comparable[newValues.size()];

            newValues.toArray(answer);

            return answer;
        }
        else
        {
            return new Comparable[] { comp };
        }
    }

    /**
     * Formats a brushed value as the text a filter expects. For DATE, TIMESTAMP and TIME, a Number
     * is read as milliseconds since the epoch and a String is parsed with the field's display
     * pattern from getDateFormat; both are written as yyyy-MM-dd in the JVM default time zone.
     * With no pattern, or a parse failure, the text passes through. Example: MONTHNAME gives the
     * pattern MMMM, so March parses to 1 March 1970 and becomes 1970-03-01 in an English locale.
     * Other types use toString.
     */
    private String formatValue(Comparable comp, ReportFilterBean rfb, ReportWrapperBean rwb, int fieldId)
    {
        String answer = "";
        // A new SimpleDateFormat per call, so no formatter instance is shared between threads.
        SimpleDateFormat cdf = new SimpleDateFormat("yyyy-MM-dd");
        String convertedDataType = rfb.getConvertedDataType();

        // The filter's own converted type wins; the master field's type is the fallback, and that
        // field must exist when the filter has none.
        if (convertedDataType == null)
            convertedDataType = rwb.getFields().get(fieldId).getConvertedDataType();

        if ("DATE".equals(convertedDataType))
        {
            if (comp instanceof Number)
                answer = cdf.format(new java.util.Date(((Number) comp).longValue()));
            else if (comp instanceof String)
            {
                DateFormat df = getDateFormat(fieldId, rwb);
                java.util.Date dt = null;

                if (df == null)
                    answer = comp.toString();
                else
                {
                    try
                    {
                        dt = df.parse((String)comp);
                        answer = cdf.format(dt);
                    }
                    catch (ParseException e)
                    {
                        answer = comp.toString();
                    }
                }
            }
            else
                answer = comp.toString();
        }
        else if ("TIMESTAMP".equals(convertedDataType))
        {
            if (comp instanceof Number)
                answer = cdf.format(new java.util.Date(((Number) comp).longValue()));
            else if (comp instanceof String)
            {
                DateFormat df = getDateFormat(fieldId, rwb);
                java.util.Date dt = null;

                if (df == null)
                    answer = comp.toString();
                else
                {
                    try
                    {
                        dt = df.parse((String)comp);
                        answer = cdf.format(dt);
                    }
                    catch (ParseException e)
                    {
                        answer = comp.toString();
                    }
                }
            }
            else
                answer = comp.toString();
        }
        else if ("TIME".equals(convertedDataType))
        {
            if (comp instanceof Number)
                answer = cdf.format(new java.util.Date(((Number) comp).longValue()));
            else if (comp instanceof String)
            {
                DateFormat df = getDateFormat(fieldId, rwb);
                java.util.Date dt = null;

                if (df == null)
                    answer = comp.toString();
                else
                {
                    try
                    {
                        dt = df.parse((String)comp);
                        answer = cdf.format(dt);
                    }
                    catch (ParseException e)
                    {
                        answer = comp.toString();
                    }
                }
            }
            else
                answer = comp.toString();
        }
        else
            answer = comp.toString();

        return answer;
    }

    /**
     * Rebuilds the display pattern of the master report field from its custom data type so a
     * displayed value can be parsed back. Date formatters use DATEFORMAT and time formatters the
     * mapped TIMEFORMAT; timestamps join the two with a space. Date-part formatters map FORMAT to
     * a single-field pattern, with QUARTER returning a QuarterDateFormatter directly. Example:
     * DATEFORMAT dd/MM/yyyy with mapped TIMEFORMAT HH:mm gives dd/MM/yyyy HH:mm. An empty pattern
     * yields null, and any exception, such as a field with no custom data type, is logged and also
     * yields null.
     */
    private DateFormat getDateFormat(int fieldId, ReportWrapperBean rwb)
    {
        try
        {
            String dateString = "";
            ReportFieldBean rfb = rwb.getFields().get(fieldId);
            String cdt = rfb.getCustomDataType();

            String patternD = null;
            String patternT = null;
            String patternDTDivider = null;

            Map<String, ReportFieldParameterBean> cdtMap = rwb.getMergedFieldParameters(fieldId, cdt);

            if (cdt.equals("com.brinorix.mi.custom.format.DateFormatter"))
            {
                ReportFieldParameterBean fpb = cdtMap.get("DATEFORMAT");

                if (fpb != null)
                    patternD = fpb.getParameterValue();
            }
            else if (cdt.equals("com.brinorix.mi.custom.format.TimeFormatter"))
            {
                ReportFieldParameterBean fpb = cdtMap
                    .get("TIMEFORMAT");

                // Mapped format keys have the form fieldId|customDataType|parameter.
                patternT = rwb.getMappedFormatParameter(rfb.getFieldId() + "|" + cdt + "|"
                    + "TIMEFORMAT");
            }
            else if (cdt.equals("com.brinorix.mi.custom.format.TimestampFormatter"))
            {
                ReportFieldParameterBean fpb = cdtMap.get("DATEFORMAT");

                if (fpb != null)
                    patternD = fpb.getParameterValue();

                patternDTDivider = " ";

                fpb = cdtMap.get("TIMEFORMAT");

                patternT = rwb.getMappedFormatParameter(rfb.getFieldId() + "|" + cdt + "|"
                    + "TIMEFORMAT");
            }
            else if (cdt.equals("com.brinorix.mi.custom.format.DatePartFormatter"))
            {
                ReportFieldParameterBean fpb = cdtMap.get("FORMAT");

                if ((fpb != null) && (fpb.getParameterValue() != null))
                {
                    String format = fpb.getParameterValue();

                    // Each part maps to one SimpleDateFormat letter; u is the ISO day number, 1
                    // for Monday, and an unmatched part leaves the pattern empty.
                    if ("YEAR".equals(format))
                        patternD = "yyyy";
                    else if ("QUARTER".equals(format))
                        return new QuarterDateFormatter();
                    else if ("MONTHNAME".equals(format))
                        patternD = "MMMM";
                    else if ("MONTH".equals(format))
                        patternD = "M";
                    else if ("WEEKOFYEAR".equals(format))
                        patternD = "w";
                    else if ("DAYOFMONTH".equals(format))
                        patternD = "d";
                    else if ("DAYOFWEEK".equals(format))
                        patternD = "u";
                    else if ("DAYNAME".equals(format))
                        patternD = "EEEE";
                }
            }

            // Nulls become empty strings so the concatenation below never contains the text null.
            if (patternD == null)
                patternD = "";

            if (patternT == null)
                patternT = "";

            if (patternDTDivider == null)
                patternDTDivider = "";

            // CUSTOM marks that the real date pattern is in the mapped CUSTOMFORMAT parameter; for
            // timestamps it is still joined with the time part.
            if ((patternD != null) && (patternD.equals("CUSTOM")))
                patternD = rwb.getMappedFormatParameter(rfb.getFieldId() + "|" + cdt + "|"
                    + "CUSTOMFORMAT");

            String finalPattern = patternD + patternDTDivider + patternT;

            // A timestamp with neither part set leaves only the divider, which trims to nothing
            // and so returns null rather than a formatter for a single space.
            return finalPattern.trim().length() == 0 ? null : new SimpleDateFormat(finalPattern);
        }
        catch (Exception e)
        {
            LOG.error("Error setting date formats.");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A missing setting means hidden; otherwise Boolean.parseBoolean decides, so TRUE in any
     * letter case also shows the filter.
     */
    public boolean isFilterDisplayed(Integer reportId, Integer filterId)
    {
        ReportGroupFormatBean dgfb = getFormatBean("REPORT", reportId,
            "FILTER", filterId, "DASHDISPLAYFILTER");

        if (dgfb == null)
            return false;
        else
            return Boolean.parseBoolean(dgfb.getFormatValue());
    }

    /**
     * Replaces the literal MIN or MAX with a real value from ReportFilterProcess, but only for
     * filters whose field template is NUMERIC, DATE, TIMESTAMP or TIME. Any other value, a null or
     * empty value, or a filter or template that cannot be found returns filterValue unchanged; for
     * example, 42, or MIN on a text filter, come back as given.
     */
    private static String resolveMinMaxValue(ReportWrapperBean reportWrapperBean, Integer filterId,
    String filterValue, Integer ipOrg, Integer personSearchIpOrg, String clientReferenceId)
    {
        if (!UtilString.isNullOrEmpty(filterValue))
        {
            ReportFilterBean filterBean = reportWrapperBean.getFilterBean(filterId);

            if (null != filterBean)
            {
                ReportFieldTemplateBean fieldTemplateBean = reportWrapperBean
                    .getReportFieldTemplates().get(filterBean.getFieldTemplateId());

                if (null != fieldTemplateBean)
                {
                    String convertedDataType = fieldTemplateBean.getConvertedDataType(); 

                    boolean tryMinMaxFilter = ("NUMERIC".equals(convertedDataType)
                        || "DATE".equals(convertedDataType)
                        || "TIMESTAMP".equals(convertedDataType)
                        || "TIME".equals(convertedDataType));

                    tryMinMaxFilter = (tryMinMaxFilter && ("MIN".equals(filterValue)
                        || "MAX".equals(filterValue)));

                    if (tryMinMaxFilter)
                    {
                        filterValue = ReportFilterProcess.getMinMaxFilterValue(reportWrapperBean, filterId,
                            filterValue, ipOrg, personSearchIpOrg, clientReferenceId);
                    }
                }
            }
        }

        return (filterValue);
    }

    /**
     * Applies analyticFilter keys and values across the dashboard in stages. Drill keys are
     * grouped into hierarchies, parameter values are set at once, and plain filter values are
     * deferred. Filters under a cleared parent are then blanked, and drill hierarchies are pushed
     * down their associations. Deferred filters are routed through FILTER and DRILLFILTER
     * associations, and the rest are set on their own report. Dependent filters are then
     * recomputed for every changed report, and the returned ids include the root reports of
     * sub-queries.
     */
    public List<Integer> applyAnalyticFilters(Map<String, String> analyticFilters, SessionBean sb)
        throws ActionErrorsException
    {
        Map<Integer, Integer> changedReports = new HashMap<Integer, Integer>();
        ReportWrapperBean rwb = null;
        String[] splitVals = null;
        String val = null;
        Map<String, List<HierarchyValue>> drillHierarchies = new HashMap<String, List<HierarchyValue>>();
        Map<String, String> filtersNotRun = new HashMap<String, String>();
        ReportFieldTemplateBean ftb = null;
        List<HierarchyValue> hierarchyValues = null;
        ReportFilterBean rfb = null;

        for (Iterator<String> i = analyticFilters.keySet().iterator(); i.hasNext();)
        {
            String key = i.next();
            // Every key must carry a numeric report id in its second part or Integer.valueOf
            // throws, so FILTERGROUP keys from getAnalyticFilterKeys, whose report part is empty,
            // must not be passed in.
            splitVals = key.split("\\|");
            val = analyticFilters.get(key);
            Integer reportId = Integer.valueOf(splitVals[1]);
            // Resolving through getMainReportWithSubQuery lets a value aimed at a sub-query report
            // land on the root report that owns it.
            rwb = this.getMainReportWithSubQuery(reportId);

            if (rwb == null)
                continue;

            if ("DRILL".equals(splitVals[2]))
            {
                // Drill keys have six parts and only the value part matters. Values are grouped
                // per report and field, for example under 12|5, with one entry per template level.
                if ("value2".equals(splitVals[5]) || "dateUnit".equals(splitVals[5]))
                    continue;

                hierarchyValues = drillHierarchies.get(reportId + "|" + splitVals[3]);

                if (hierarchyValues == null)
                {
                    hierarchyValues = new ArrayList<HierarchyValue>();
                    drillHierarchies.put(reportId + "|" + splitVals[3], hierarchyValues);
                }

                ftb = rwb.getReportFieldTemplates().get(Integer.valueOf(splitVals[4]));
                
                // A geometry template linked to another field takes its hierarchy level from that
                // associated template.
                if (MIReportProcess.isGeometry(ftb.getConvertedDataType())  && ftb.getAssociatedFieldId() != null && !ftb.getAssociatedFieldId().equals(Const.ZERO))
                    ftb = rwb.getReportFieldTemplates().get(ftb.getAssociatedFieldId());

                int level = ftb.getHierarchyLevel();

                // OLAP cube reports take the level from the OLAP hierarchy rather than the
                // template's own level.
                if (rwb.isOlapCubeReport())
                    level = OlapUtil.getOlapHierarchies(rwb.getReportFieldTemplates()).get(
                        ftb.getFieldTemplateId()).getHierarchyLevel(ftb);

                hierarchyValues.add(new HierarchyValue(Integer.valueOf(level), val, null));
            }
            else if ("FILTER".equals(splitVals[2]))
                filtersNotRun.put(reportId + "|" + splitVals[3] + "|" + splitVals[4], key);
            else if ("PARAMETER".equals(splitVals[2]))
            {
                // Parameters are set at once and only for value one, and the parameter must exist
                // on the report. A SYSDATE value also pulls the matching dateUnit key from the
                // same map.
                if ("value1".equals(splitVals[4]))
                {
                    rfb = rwb.getParamPromptFilter(Integer.valueOf(splitVals[3]));

                    rfb.setValueDataOne(val);

                    if ((rfb.getValueDataOne() != null) && rfb.getValueDataOne().startsWith("SYSDATE"))
                    {
                        rfb.setValueUnitCode(analyticFilters.get("analyticFilter|" + reportId + "|"
                            + "PARAMETER" + "|" + rfb.getFilterId() + "|dateUnit"));
                    }

                    changedReports.put(reportId, reportId);
                }
            }
        }

        Map.Entry<String, List<HierarchyValue>> entry = null;

        String key = null;

        // For each displayed filter, walk its chain of parent filters. If any ancestor's value one
        // is present in the map and blank, the child's value one is forced to empty and its value
        // two and date unit are dropped, from both the input map and the deferred set. Example:
        // Region is the parent of City, so an empty Region value clears City even if a city was
        // sent. Ancestors absent from the map do not count as blank.
        for (ReportGroupEntityBean dgeb : entityList)
        {
            ReportWrapperBean rwb2 = this.getReportForEntity(dgeb);

            if (rwb2 == null)
                continue;

            Integer reportId = rwb2.getReportHeader().getReportId();
            ArrayList<PromptFilter> filters = MIReportProcess.getPromptFilters(rwb2, sb);
            Map<Integer, PromptFilter> pfMap = new HashMap<Integer, PromptFilter>();

            PromptFilter pf = null;

            for (PromptFilter tmpPF : filters)
            {
                pf = tmpPF;
                pfMap.put(pf.getFilterId(), pf);
            }

            for (PromptFilter tmpPF : filters)
            {
                pf = tmpPF;

                if (!this.isFilterDisplayed(reportId, pf.getFilterId()))
                    continue;

                boolean isDependentFilterNull = false;

                PromptFilter parentPf = pfMap.get(pf.getParentFilterId());

                while (parentPf != null)
                {
                    String filterKey = "analyticFilter|" + reportId + "|" + "FILTER"
                        + "|" + parentPf.getFilterId() + "|value1";

                    if (analyticFilters.containsKey(filterKey))
                    {
                        String filterValue = analyticFilters.get(filterKey);

                        if ((filterValue == null) || (filterValue.trim().length() == 0))
                        {
                            isDependentFilterNull = true;
                            break;
                        }
                    }

                    parentPf = pfMap.get(parentPf.getParentFilterId());
                }

                if (isDependentFilterNull)
                {
                    //analyticFilter|reportId|FILTER|filterId|value1|dateUnit
                    String filterKey = "analyticFilter|" + reportId + "|" + "FILTER"
                        + "|" + pf.getFilterId() + "|value1";
                    // This writes into the caller's map, so the caller sees the cleared entries
                    // after the call.
                    analyticFilters.put(filterKey, "");
                    filtersNotRun.put(reportId + "|" + pf.getFilterId() + "|value1", filterKey);
                    analyticFilters.remove("analyticFilter|" + reportId + "|"
                        + "FILTER" + "|" + pf.getFilterId() + "|value2");
                    analyticFilters.remove("analyticFilter|" + reportId + "|"
                        + "FILTER" + "|" + pf.getFilterId() + "|dateUnit");
                    filtersNotRun.remove(reportId + "|" + pf.getFilterId() + "|value2");
                    filtersNotRun.remove(reportId + "|" + pf.getFilterId() + "|dateUnit");
                }
            }
        }

        // Each drill hierarchy is sorted, then walked in that order, and the first blank entry
        // nulls every entry after it. Example with levels in ascending order: 1 Europe, 2 blank, 3
        // Paris leave level 3 null, so the drill stops at level 1.
        for (Iterator<Map.Entry<String, List<HierarchyValue>>> i = drillHierarchies.entrySet().iterator(); i
            .hasNext();)
        {
            entry = (Map.Entry) i.next();
            splitVals = entry.getKey().split("\\|");
            hierarchyValues = (List) entry.getValue();
            UtilArray.sortList(hierarchyValues);

            boolean clearRemaining = false;

            for (HierarchyValue hv : hierarchyValues)
            {
                if (clearRemaining)
                {
                    hv.value = null;
                    continue;
                }

                if ((hv.value != null) && (hv.value.trim().length() != 0))
                    continue;

                clearRemaining = true;
            }

            //Check to see if any more reports are requested for application now that the filter value has changed
            Map<String, String> reportsToFilter = new HashMap<String, String>();

            // The first key part is the report id and the second the field id. applyDrillDown
            // records DRILL|report|field and FILTER|report|association keys for everything it
            // touches, the source report included, and the middle part of each names a changed
            // report.
            this.applyDrillDown(Integer.valueOf(splitVals[0]), Integer.valueOf(splitVals[1]), hierarchyValues,
                reportsToFilter);

            for (Iterator<String> j = reportsToFilter.keySet().iterator(); j.hasNext();)
            {
                String newKey = j.next();
                String[] newVals = newKey.split("\\|");
                Integer reportId = Integer.valueOf(newVals[1]);
                changedReports.put(reportId, reportId);
            }
        }

        Map<String, String> usedFilters = new HashMap<String, String>();

        // This stage runs only when filters are deferred and associations exist. A FILTER
        // association is first tried from its parent side using the parent field ids; if any
        // parent value one is found, it is applied to the parent report and cascades to its
        // children. Otherwise FILTER and DRILLFILTER associations are tried from the child side
        // with the child filter ids.
        if ((filtersNotRun.size() > 0) && (associateList != null))
        {
            Integer dashboardOrgId = sb.getOrgBean().getIpOrg();
            Integer primaryOrgId = sb.getPersonSearchIpOrg();
            String pClientRefCode = sb.getClientReferenceId();

            for (Iterator<ReportAssociateBean> j = associateList.iterator(); j.hasNext();)
            {
                ReportAssociateBean rab = j.next();

                if ("FILTER".equals(rab.getPlacementCode()))
                {
                    List<HierarchyValue> values = new ArrayList<HierarchyValue>();
                    List<HierarchyValue> endValues = new ArrayList<HierarchyValue>();

                    ReportWrapperBean parentReport;

                    for (Iterator<ReportAssociateFieldBean> k = rab.getReportAssociateFields().iterator(); k
                        .hasNext();)
                    {
                        ReportAssociateFieldBean rafb = k.next();
                        parentReport = getReport(rab.getParentReportId());
                        String value = null;
                        // The date unit is read first so it can travel inside each value. Every
                        // key checked is marked DONE whether or not it was present, so the last
                        // stage will not also set it directly.
                        key = rab.getParentReportId() + "|" + rafb.getParentFieldId() + "|dateUnit";
                        String filter = filtersNotRun.get(key);

                        if (filter != null)
                            value = analyticFilters.get(filter);

                        usedFilters.put(key, "DONE");
                        
                        String value1 = null;
                        key = rab.getParentReportId() + "|" + rafb.getParentFieldId() + "|value1";
                        filter = filtersNotRun.get(key);
                        
                        if (filter != null)
                        {
                            value1 = analyticFilters.get(filter);
                            
                            // MIN or MAX is resolved here, but the raw text stays as the value and
                            // the resolved one becomes the display value. Dashboard filter targets
                            // receive the resolved value through getEffectiveValue, while prompt
                            // filter targets receive the raw text.
                            value1 = resolveMinMaxValue(parentReport, rafb.getParentFieldId(), value1, dashboardOrgId,
                                primaryOrgId, pClientRefCode);
                            
                            values.add(new HierarchyValue(rafb.getHierarchyLevel(), analyticFilters.get(filter), value, value1));
                        }
                        
                        usedFilters.put(key, "DONE");

                        String value2 = null;
                        key = rab.getParentReportId() + "|" + rafb.getParentFieldId() + "|value2";
                        filter = filtersNotRun.get(key);
                        
                        if (filter != null)
                        {
                            value2 = analyticFilters.get(filter);
                            
                            value2 = resolveMinMaxValue(parentReport, rafb.getParentFieldId(), value2, dashboardOrgId,
                                primaryOrgId, pClientRefCode);
                            
                            endValues.add(new HierarchyValue(rafb.getHierarchyLevel(), analyticFilters.get(filter),
                                value, value2));
                        }
                        
                        usedFilters.put(key, "DONE");
                    }

                    if (values.size() > 0)
                    {
                        //Check to see if any more reports are requested for application now that the filter value has changed
                        Map<String, String> reportsToFilter = new HashMap<String, String>();

                        // Called with the parent as target, so applyAssociateFilters writes to the
                        // parent's own filters and then follows FILTER associations from the
                        // parent.
                        this.applyAssociateFilters(rab.getParentReportId(), rab, values, endValues, reportsToFilter);

                        for (Iterator<String> k = reportsToFilter.keySet().iterator(); k.hasNext();)
                        {
                            String newKey = k.next();
                            String[] newVals = newKey.split("\\|");
                            Integer reportId = Integer.valueOf(newVals[1]);
                            changedReports.put(reportId, reportId);
                        }

                        // Skips the child-side handling below once the parent side has applied the
                        // association.
                        continue;
                    }
                }

                // Filter associations without parent values fall through to be applied from the child side
                if (("FILTER".equals(rab.getPlacementCode()))
                    || ("DRILLFILTER".equals(rab.getPlacementCode())))
                {
                    List<HierarchyValue> values = new ArrayList<HierarchyValue>();
                    List<HierarchyValue> endValues = new ArrayList<HierarchyValue>();
                    Map<String, String> reportsToFilter = new HashMap<String, String>();

                    for (Iterator<ReportAssociateFieldBean> k = rab.getReportAssociateFields().iterator(); k
                        .hasNext();)
                    {
                        ReportAssociateFieldBean rafb = k.next();

                        String value = null;

                        // The child side uses the child report and child filter ids and does no
                        // MIN or MAX resolution.
                        key = rab.getChildReportId() + "|" + rafb.getChildFilterId() + "|dateUnit";
                        String filter = filtersNotRun.get(key);

                        if (filter != null)
                            value = analyticFilters.get(filter);
                        
                        usedFilters.put(key, "DONE");
                        
                        key = rab.getChildReportId() + "|" + rafb.getChildFilterId() + "|value1";
                        filter = filtersNotRun.get(key);
                        
                        if (filter != null)
                            values.add(new HierarchyValue(rafb.getHierarchyLevel(), analyticFilters.get(filter), value));
                        
                        usedFilters.put(key, "DONE");

                        key = rab.getChildReportId() + "|" + rafb.getChildFilterId() + "|value2";
                        filter = filtersNotRun.get(key);

                        if (filter != null)
                            endValues.add(new HierarchyValue(rafb.getHierarchyLevel(), analyticFilters.get(filter), value));

                        usedFilters.put(key, "DONE");
                    }

                    if (values.size() > 0)
                    {
                        this.applyAssociateFilters(rab.getChildReportId(), rab, values, endValues, reportsToFilter);

                        for (Iterator<String> k = reportsToFilter.keySet().iterator(); k.hasNext();)
                        {
                            String newKey = k.next();
                            String[] newVals = newKey.split("\\|");
                            Integer reportId = Integer.valueOf(newVals[1]);

                            changedReports.put(reportId, reportId);
                        }
                    }
                }
            }
        }

        // Deferred filters that no association consumed are set directly. The prompt filter is
        // tried first, then a dashboard filter with the same id. DASHBOARD filters update one slot
        // of their three-slot dashboard values and keep the other slots. Other filters set value
        // one, value two or the date unit, an empty value one marks the filter ignored, and a data
        // refresh is flagged only when the value actually changed.
        for (Iterator<String> i = filtersNotRun.keySet().iterator(); i.hasNext();)
        {
            key = i.next();
            if (usedFilters.containsKey(key))
                continue;

            splitVals = key.split("\\|");
            Integer reportId = Integer.valueOf(splitVals[0]);
            rwb = this.getMainReportWithSubQuery(reportId);

            if (rwb == null)
                continue;

            rfb = rwb.getPromptFilter(Integer.valueOf(splitVals[1]));

            if (rfb == null)
                rfb = rwb.getDashFilters().get(Integer.valueOf(splitVals[1]));

            if (rfb == null)
                continue;

            if ("DASHBOARD".equals(rfb.getFilterAlertCode()))
            {
                String[] filterValues = rwb.getDashFilterValues().get(rfb.getFilterId());

                if (filterValues == null)
                    filterValues = new String[3];

                if (key.endsWith("|value2"))
                {
                    String val2 = analyticFilters.get(filtersNotRun.get(key));
                    filterValues[1] = val2;
                }
                else if (key.endsWith("|dateUnit"))
                {
                    String val2 = analyticFilters.get(filtersNotRun.get(key));
                    filterValues[2] = val2;
                }
                else
                    filterValues[0] = analyticFilters.get(filtersNotRun.get(key));

                rwb.getDashFilterValues().put(rfb.getFilterId(), filterValues);
            }
            else
            {
                String oldValue = null;
                String newValue = null;

                if (key.endsWith("|value2"))
                {
                    oldValue = rfb.getValueDataTwo();
                    rfb.setValueDataTwo(analyticFilters.get(filtersNotRun.get(key)));
                    newValue = rfb.getValueDataTwo();
                }
                else if (key.endsWith("|dateUnit"))
                {
                    oldValue = rfb.getValueUnitCode();
                    rfb.setValueUnitCode(analyticFilters.get(filtersNotRun.get(key)));
                    newValue = rfb.getValueUnitCode();
                }
                else
                {
                    oldValue = rfb.getValueDataOne();
                    rfb.setValueDataOne(analyticFilters.get(filtersNotRun.get(key)));
                    rfb.setIgnore(UtilString.isNullOrEmpty(rfb.getValueDataOne()));
                    newValue = rfb.getValueDataOne();
                }

                rwb.setPromptFilter(rfb);
                
                if (!rwb.isDataRefreshRequired() && !UtilString.safeStringCompare(newValue, oldValue))
                    rwb.setDataRefreshRequired(true);
            }

            changedReports.put(reportId, reportId);
        }

        //Now apply dependent filters to the changed reports and add their main reports
        ReportWrapperBean tmpRwb = null;

        // Iterates over a copy because the loop adds ids to changedReports, which would break an
        // iterator over the live key set. For a sub-query id the root report's id is added too, so
        // the caller reruns the root.
        for (Iterator<Integer> i = new ArrayList<Integer>(changedReports.keySet()).iterator(); i.hasNext();)
        {
            tmpRwb = getMainReportWithSubQuery(i.next());

            if (tmpRwb == null)
                continue;

            ReportFilterProcess.applyDepFilters(tmpRwb, this, sb);

            changedReports.put(tmpRwb.getReportId(), tmpRwb.getReportId());
        }

        return new ArrayList<Integer>(changedReports.keySet());
    }

    /**
     *  This class is purely for holding the filter/filter value to be applied
     *  down the hierarchy chain.
     */
    private class HierarchyValue implements Comparable<HierarchyValue>, Serializable
    {
        /**
         * Null is allowed and sorts after every real level; applyAssociateFilters skips null
         * levels.
         */
        private Integer level = null;
        /**
         * The value as received, where blank means no selection at this level.
         */
        private String value = null;
        private String dateUnit = null;
        /**
         * Optional resolved form of value, such as a MIN or MAX lookup result; getEffectiveValue
         * prefers it.
         */
        private String displayValue = null;

        public HierarchyValue()
        {
        };

        public HierarchyValue(Integer level, String value, String dateUnit)
        {
            this(level, value, dateUnit, null);
        }

        public HierarchyValue(Integer level, String value, String dateUnit, String displayValue)
        {
            this.level = level;
            this.value = value;
            this.dateUnit = dateUnit;
            this.displayValue = displayValue;
        }

        /**
         * Ascending by level with null levels last; two nulls compare equal.
         */
        public int compareTo(HierarchyValue o)
        {
            if ((level == null) && (o.level == null))
                return 0;
            if (level == null)
                return 1;
            if (o.level == null)
                return -1;
            return level.compareTo(o.level);
        }
        
        public String getEffectiveValue()
        {
            return null != displayValue ? displayValue : value;
        }
    }

    /**
     * This takes the list of values for a drill down hierarchy, ordered by the display sequence of the hierarchy, and applies them down the associated
     * reports. It pays attention to anything linked by filter/filter value.
     * 
     * @param reportId the id of the report to which the hierarchy is to be applied
     * @param fieldId the id of the field that is to be used to filter the report
     * @param hierarchyValues the array of hierarchy values to be applied
     * @param appliedList
     *            a list of the reports and fields that have had the value applied, the key in the list is "DRILL|"+reportId+"|"+fieldId
     */
    private void applyDrillDown(Integer reportId, Integer fieldId, Collection<HierarchyValue> hierarchyValues,
        Map<String, String> appliedList)
    {
        // A report without a context ends the call before its key is recorded, so nothing cascades
        // from it.
        ReportWrapperBean rwb = this.getReport(reportId);

        if (rwb == null)
            return;

        ReportFieldBean rfb = rwb.getFields().get(fieldId);
        int minLevel = -1;
        int maxLevel = -1;
        Map<Integer, HierarchyValue> hierarchyMap = new HashMap<Integer, HierarchyValue>();

        // Supplied levels are indexed by level number; a repeated level keeps the last value, and
        // every level must be non-null here.
        for (HierarchyValue hv : hierarchyValues)
        {
            if ((minLevel < 0) || (hv.level.intValue() < minLevel))
                minLevel = hv.level.intValue();

            if ((maxLevel < 0) || (hv.level.intValue() > maxLevel))
                maxLevel = hv.level.intValue();

            hierarchyMap.put(hv.level, hv);
        }

        ReportFieldTemplateBean ftb = rwb.getReportFieldTemplates().get(rfb.getFieldTemplateId());
        Integer localLevel = null;
        HierarchyValue hv = null;
        ReportFieldTemplateBean masterFtb = null;

        // Walks the field's template chain through child template ids. A level at or above the
        // lowest supplied level that has a supplied value is written into the drill-down map, or
        // removed from it when the value is blank. Levels with no supplied value, or below the
        // lowest one, keep their current drill state.
        while (ftb != null)
        {
            masterFtb = ftb;
            
            if (MIReportProcess.isGeometry(ftb.getConvertedDataType()) && ftb.getAssociatedFieldId() != null && !ftb.getAssociatedFieldId().equals(Const.ZERO))
                masterFtb = rwb.getReportFieldTemplates().get(ftb.getAssociatedFieldId());
            
            localLevel = ftb.getHierarchyLevel();

            if (rwb.isOlapCubeReport())
                localLevel = OlapUtil.getOlapHierarchies(rwb.getReportFieldTemplates()).get(
                    ftb.getFieldTemplateId()).getHierarchyLevel(ftb);

            if ((localLevel != null) && (localLevel.intValue() >= minLevel))
            {
                hv = hierarchyMap.get(localLevel);

                if (hv != null)
                {
                    // For a geometry template linked to another field, the value is stored or
                    // removed under the associated template's id.
                    if ((localLevel.intValue() > maxLevel) || (hv.value == null) || (hv.value.trim().length() == 0))
                        rwb.getDrillDownMap().remove(masterFtb.getFieldTemplateId());
                    else
                    {
                        //Regular text fields can be treated this way
                        if (rwb.isOlapSource())
                        {
                            // OLAP sources store a two-element array holding the member's unique
                            // name and caption, or the raw value with no caption when no member
                            // matches. The level is then dropped from hierarchyMap, so a later
                            // template in the chain at the same level is not written again.
                            String[] olapValues = new String[2];

                            OlapMemberValue olapMember = OlapUtil.getMember(null, rwb.getReportView(),
                                ftb, hv.value);

                            if (olapMember == null)
                                olapValues[0] = hv.value;
                            else
                            {
                                olapValues[0] = olapMember.getUniqueName();
                                olapValues[1] = olapMember.getCaption();
                            }

                            rwb.getDrillDownMap().put(masterFtb.getFieldTemplateId(), olapValues);

                            hierarchyMap.remove(localLevel);
                        }
                        else
                            rwb.getDrillDownMap().put(masterFtb.getFieldTemplateId(), hv.value);

                    }
                }
            }

            ftb = rwb.getReportFieldTemplates().get(ftb.getChildFieldTemplateId());
        }

        //Mark this as done
        String key = "DRILL|" + reportId + "|" + fieldId;

        // Recorded before the cascade below, so an association chain that leads back to this
        // report and field stops here.
        appliedList.put(key, key);

        //Now apply to any reports linked by drill down or drill filter
        if (associateList != null)
        {
            ReportAssociateBean rab = null;

            for (Iterator<ReportAssociateBean> i = associateList.iterator(); i.hasNext();)
            {
                rab = i.next();

                if (rab.getParentReportId().equals(reportId))
                {
                    // Only the first associate field is used to match the drilled field. DRILLDOWN
                    // links repeat the drill on the child with the same hierarchy, treating the
                    // child filter id as the field id. DRILLFILTER links apply the hierarchy as
                    // filters on the child, and each is skipped if already applied.
                    if ((("DRILLDOWN".equals(rab.getPlacementCode())) || ("DRILLFILTER"
                        .equals(rab.getPlacementCode())))
                        && (rab.getReportAssociateFields().size() > 0))
                    {
                        ReportAssociateFieldBean rafb = rab.getReportAssociateFields()
                            .get(0);

                        if (fieldId.equals(rafb.getParentFieldId()))
                        {
                            if ("DRILLDOWN".equals(rab.getPlacementCode()))
                            {
                                key = "DRILL|" + rab.getChildReportId() + "|" + rafb.getChildFilterId();

                                if (appliedList.containsKey(key))
                                    continue;

                                this.applyDrillDown(rab.getChildReportId(), rafb.getChildFilterId(), hierarchyValues,
                                    appliedList);
                            }
                            else if ("DRILLFILTER".equals(rab.getPlacementCode()))
                            {
                                //Only run if this filter association hasn't already been applied
                                key = "FILTER|" + rab.getChildReportId() + "|" + rab.getAssociationId();

                                if (appliedList.containsKey(key))
                                    continue;

                                this.applyAssociateFilters(rab.getChildReportId(), rab, hierarchyValues, appliedList);
                            }
                        }
                    }
                }
            }
        }
    }

    private void applyAssociateFilters(Integer targetReportId, ReportAssociateBean rab,
        Collection<HierarchyValue> hierarchyValues, Map<String, String> appliedList)
    {
        // No end values are passed, so target filters keep their value two.
        applyAssociateFilters(targetReportId, rab, hierarchyValues, null, appliedList);
    }

    /**
     *  This takes an order list of filter values and applies the ones that match
     *  the associates between the 2 reports to the target report filters and allows
     *  that to have its start and end values set separately in the same way 
     *  applyDrilldown does for drill reports.
     * 
     *  @param targetReportId the reportId for the report associate to be applied.
     *  @param rab the ReportAssociateBean that links the 2 reports.
     *  @param hierarchyValues the available filter values that are to be assigned if required for the single filter selecting the date range or date
     *          start of the date range.
     *  @param hierarchyEndValues this is optional and holds the optionally entered end values for the date range. It cannot be assumed they will always
     *          match 1:1 with the values in hierarchyValues.
     *  @param appliedList a record of the associations applied, keyed by "FILTER|"+reportId+"|"+associationId.
     */
    private void applyAssociateFilters(Integer targetReportId, ReportAssociateBean rab,
        Collection<HierarchyValue> hierarchyValues, Collection<HierarchyValue> hierarchyEndValues, Map<String, String> appliedList)
    {
        // The target can be the association's parent, when applyAnalyticFilters routes from the
        // parent side, or its child; the same association fields serve both, read through parent
        // field ids or child filter ids.
        boolean applyToParent = targetReportId.equals(rab.getParentReportId());
        ReportWrapperBean parentReport = getReport(rab.getParentReportId());
        ReportWrapperBean childReport = getReport(rab.getChildReportId());
        ReportWrapperBean rwb = (applyToParent ? parentReport : childReport);

        if (rwb == null)
            return;

        int minLevel = -1;
        int maxLevel = -1;
        Map<Integer, HierarchyValue> hierarchyMap = new HashMap<Integer, HierarchyValue>();

        // Levels from both start and end values set the range, and null levels are ignored.
        for (HierarchyValue hv : hierarchyValues)
        {
            if (hv.level == null)
                continue;

            if ((minLevel < 0) || (hv.level.intValue() < minLevel))
                minLevel = hv.level.intValue();

            if ((maxLevel < 0) || (hv.level.intValue() > maxLevel))
                maxLevel = hv.level.intValue();

            hierarchyMap.put(hv.level, hv);
        }

        Map<Integer, HierarchyValue> hierarchyEndMap = new HashMap<Integer, HierarchyValue>();
        
        if (hierarchyEndValues != null)
        {
            for (HierarchyValue hv : hierarchyEndValues)
            {
                if (hv.level == null)
                    continue;

                if ((minLevel < 0) || (hv.level.intValue() < minLevel))
                    minLevel = hv.level.intValue();

                if ((maxLevel < 0) || (hv.level.intValue() > maxLevel))
                    maxLevel = hv.level.intValue();

                hierarchyEndMap.put(hv.level, hv);
            }
        }

        HierarchyValue hv = null;
        HierarchyValue hvEnd = null;
        ReportFilterBean rfb = null;

        // Each association field whose level has a start value updates the matching filter on the
        // target, trying the prompt filter first and then a dashboard filter. Within range and
        // with a non-blank start, the values are set and the filter made active. Otherwise value
        // one is cleared and the filter ignored, while an end value, if any, is still written.
        for (ReportAssociateFieldBean rafb : rab.getReportAssociateFields())
        {
            if ((rafb.getHierarchyLevel() == null) || (rafb.getHierarchyLevel().intValue() < minLevel))
                continue;

            hv = hierarchyMap.get(rafb.getHierarchyLevel());
            hvEnd = hierarchyEndMap.get(rafb.getHierarchyLevel());

            if (hv == null)
                continue;

            boolean isDashFilter = false;

            rfb = rwb.getPromptFilter(applyToParent ? rafb.getParentFieldId() : rafb.getChildFilterId());

            if (rfb == null)
            {
                rfb = rwb.getDashFilters().get(
                    applyToParent ? rafb.getParentFieldId() : rafb.getChildFilterId());
                isDashFilter = true;
            }

            if (rfb == null)
                continue;

            if ((rafb.getHierarchyLevel().intValue() <= maxLevel) && (hv.value != null)
                && (hv.value.trim().length() != 0))
            {
                // DASHBOARD filters get a fresh three-slot array each time, so a slot not filled
                // here ends up null.
                if ("DASHBOARD".equals(rfb.getFilterAlertCode()))
                {
                    String[] dashValues = new String[3];

                    // Dashboard filters take the effective value, which prefers a resolved MIN or
                    // MAX; prompt filters take the raw value.
                    dashValues[0] = isDashFilter ? hv.getEffectiveValue() : hv.value;

                    if (hvEnd != null)
                        dashValues[1] = isDashFilter ? hvEnd.getEffectiveValue() : hvEnd.value;

                    dashValues[2] = hv.dateUnit;

                    rwb.getDashFilterValues().put(rfb.getFilterId(), dashValues);
                }
                else
                {
                    rfb.setValueDataOne(isDashFilter ? hv.getEffectiveValue() : hv.value);

                    if (hvEnd != null)
                        rfb.setValueDataTwo(isDashFilter ? hvEnd.getEffectiveValue() : hvEnd.value);

                    rfb.setValueUnitCode(hv.dateUnit);

                    rfb.setIgnore(false);

                    rwb.setPromptFilter(rfb);
                }
            }
            else
            {
                if ("DASHBOARD".equals(rfb.getFilterAlertCode()))
                {
                    String[] dashValues = new String[3];

                    if (hvEnd != null)
                        dashValues[1] = isDashFilter ? hvEnd.getEffectiveValue() : hvEnd.value;

                    dashValues[2] = hv.dateUnit;

                    rwb.getDashFilterValues().put(rfb.getFilterId(), dashValues);
                }
                else
                {
                    rfb.setValueDataOne(null);

                    if (hvEnd != null)
                        rfb.setValueDataTwo(isDashFilter ? hvEnd.getEffectiveValue() : hvEnd.value);

                    rfb.setIgnore(true);

                    rwb.setPromptFilter(rfb);
                }
            }

            // Stored procedure and third-party reports are flagged for a data refresh whenever a
            // filter on them is touched.
            if (rwb.isStoredProcedure() || rwb.isThirdParty())
                rwb.setDataRefreshRequired(true);
        }

        // Recorded before cascading so a cycle of FILTER associations stops. Children of the
        // target reached through FILTER associations with at least one field get the same start
        // and end values, matched by their own field levels.
        String key = "FILTER|" + targetReportId + "|" + rab.getAssociationId();
        appliedList.put(key, key);

        //Now apply to any reports linked by filter
        if (associateList != null)
        {
            for (Iterator<ReportAssociateBean> i = associateList.iterator(); i.hasNext();)
            {
                ReportAssociateBean subRab = i.next();

                if (subRab.getParentReportId().equals(targetReportId)
                    && ("FILTER".equals(subRab.getPlacementCode())))
                {
                    if (subRab.getReportAssociateFields().size() > 0)
                    {
                        key = "FILTER|" + subRab.getChildReportId() + "|" + subRab.getAssociationId();

                        if (appliedList.containsKey(key))
                            continue;

                        this.applyAssociateFilters(subRab.getChildReportId(), subRab, hierarchyValues, hierarchyEndValues, appliedList);
                    }
                }
            }
        }
    }

    /**
     * Selects placements by row, column and entity type, where a null argument means any value,
     * optionally keeping only those whose report has a context, then sorts by sequence number.
     * When subtabs are on, only the current subtab counts, so currentSubtabId must be set. Asking
     * for row 2 on a KPI group also accepts rows that are null or 0: rows null, 0, 1 and 2 keep
     * null, 0 and 2.
     */
    public ArrayList<ReportGroupEntityBean> getEntities(Integer groupNumber, Integer columnNumber,
        String entityType, boolean mustBeRun)
    {
        ArrayList<ReportGroupEntityBean> answer = new ArrayList<ReportGroupEntityBean>();

        if (entityList != null)
        {
            for (ReportGroupEntityBean bean : entityList)
            {
                // If the dashboard/insight is broken into subtabs, only report beans associated with the current tab are relevant.

                if (isSubtabs() && !currentSubtabId.equals(bean.getGroupId()))
                    continue;

                if (groupNumber != null)
                {
                    if (groupNumber.intValue() == 2 && "KPI".equals(this.reportGroup
                        .getGroupTypeCode()))
                    {
                        if ((bean.getRowNumber() != null) && (bean.getRowNumber().intValue() != 0)
                            && (bean.getRowNumber().intValue() != 2))
                            continue;
                    }
                    else if (!groupNumber.equals(bean.getRowNumber()))
                        continue;
                }

                if ((columnNumber != null) && !columnNumber.equals(bean.getColumnNumber()))
                    continue;

                if ((entityType != null) && !entityType.equals(bean.getEntityTypeCode()))
                    continue;

                if (mustBeRun && (getReportForEntity(bean) == null))
                    continue;

                answer.add(bean);
            }
        }

        //Sort the list into the correct order
        UtilArray.sortList(answer, new UtilComparator("SequenceNumber"));

        return answer;
    }

    public ArrayList<ReportGroupFormatBean> getFormatList()
    {
        if (formatList == null)
            formatList = new ArrayList<ReportGroupFormatBean>();

        return formatList;
    }

    public void setFormatList(ArrayList<ReportGroupFormatBean> formatList)
    {
        this.formatList = formatList;
    }

    /**
     * Returns the first bean in list order that matches all given parts. entityTypeCode, entityId
     * and formatKey are required, and a null entityId throws. A null componentTypeCode or
     * componentId matches any value, so such a lookup may return a bean that has a component.
     * Returns null when no formats are loaded or nothing matches.
     */
    public ReportGroupFormatBean getFormatBean(String entityTypeCode, Integer entityId, String componentTypeCode,
        Integer componentId, String formatKey)
    {
        if (formatList == null)
            return null;

        for (ReportGroupFormatBean bean : formatList)
        {
            if (!entityTypeCode.equals(bean.getEntityTypeCode()))
                continue;

            if (!entityId.equals(bean.getEntityId()))
                continue;

            if ((componentTypeCode != null) && !componentTypeCode.equals(bean.getComponentTypeCode()))
                continue;

            if ((componentId != null) && !componentId.equals(bean.getComponentId()))
                continue;

            if (!formatKey.equals(bean.getFormatKey()))
                continue;

            return bean;
        }

        return null;
    }
    
    /**
     * Obtains adHoc email/security data associated with the given key.
     * 
     * @param key The key which represents whether the Ad Hoc function is enabled or the code representing which security
     * Ad Hoc email is associated with:
     * <BR>isAdhocEmailEnabled - The key identifying whether the Ad Hoc function is enabled
     * <BR>broadcastSecurityCode - The key identifying which security Ad Hoc email is associated with
     * @return Depending on the key passed in, a string representing either whether the Ad Hoc function is enabled
     * or the code representing which security Ad Hoc email is associated with.
     */
    public String getBroadcastSecurityFormat(String key)
    {
        // Unknown keys return null, and the security code is reported as UNSECURE when none is
        // set.
        if ("isAdhocEmailEnabled".equals(key))
            return Boolean.toString(isAdhocEmailEnabled()).toString();
        else if ("broadcastSecurityCode".equals(key))
            return (getBroadcastSecurityCode() == null) ? 
                "UNSECURE": getBroadcastSecurityCode();
        return null;
    }
    
    /**
     * Sets adHoc email/security data associated with the given key.
     * 
     * @param key The key which represents whether the Ad Hoc function is enabled or the code representing which security
     * Ad Hoc email is associated with:
     * <BR>isAdhocEmailEnabled - The key identifying whether the Ad Hoc function is enabled
     * <BR>broadcastSecurityCode - The key identifying which security Ad Hoc email is associated with
     * @param value Depending on the value of the key passed in, value can represent a true/false if the key was
     * isAdhocEmailEnabled or can represent a code if the key was broadcastSecurityCode
     */
    public void setBroadcastSecurityFormat(String key, String value)
    {
        if ("isAdhocEmailEnabled".equals(key))
            setAdhocEmailEnabled(Boolean.parseBoolean(value));
        else if ("broadcastSecurityCode".equals(key))
            setBroadcastSecurityCode(value);
    }
    
    /**
     * Parses a key of the form entityType|entityId|componentType|componentId|formatKey. Splitting
     * with -1 keeps empty parts, non-numeric ids become null, and a blank component type becomes
     * null, which getFormatBean treats as any value. Example: REPORTGROUP|15|||HELPSETTING looks
     * up entity 15 with no component. The key needs all five parts and a numeric entity id.
     */
    public String getMappedFormat(String key)
    {
        String[] vals = key.split("\\|", -1);
        Integer entityId = null;

        try
        {
            entityId = Integer.valueOf(vals[1]);
        }
        catch (Exception e)
        {
        }

        String componentTypeCode = vals[2];

        if (componentTypeCode != null && componentTypeCode.trim().length() == 0)
            componentTypeCode = null;

        Integer componentId = null;

        try
        {
            componentId = Integer.valueOf(vals[3]);
        }
        catch (Exception e)
        {
        }

        ReportGroupFormatBean bean = this.getFormatBean(vals[0], entityId, componentTypeCode, componentId, vals[4]);

        if (bean == null)
            return null;
        else
            return bean.getFormatValue();
    }

    /**
     * Parses the key as getMappedFormat does. An existing bean that matches under the same
     * wildcard rules is updated; otherwise a new bean stamped with this tab's group id is appended
     * and then given the value.
     */
    public void setMappedFormat(String key, String value)
    {
        String[] vals = key.split("\\|", -1);
        Integer entityId = null;

        try
        {
            entityId = Integer.valueOf(vals[1]);
        }
        catch (Exception e)
        {
        }

        String componentTypeCode = vals[2];

        if (componentTypeCode != null && componentTypeCode.trim().length() == 0)
            componentTypeCode = null;

        Integer componentId = null;

        try
        {
            componentId = Integer.valueOf(vals[3]);
        }
        catch (Exception e)
        {
        }

        ReportGroupFormatBean bean = this.getFormatBean(vals[0], entityId, componentTypeCode, componentId, vals[4]);

        if (bean == null)
        {
            bean = new ReportGroupFormatBean();
            bean.setGroupId(reportGroup.getGroupId());
            bean.setEntityTypeCode(vals[0]);
            bean.setEntityId(entityId);
            bean.setComponentTypeCode(componentTypeCode);
            bean.setComponentId(componentId);
            bean.setFormatKey(vals[4]);

            if (formatList == null)
                formatList = new ArrayList<ReportGroupFormatBean>();

            formatList.add(bean);
        }

        bean.setFormatValue(value);
    }

    public Map<Integer, ArrayList<ReportSourceFilterBean>> getAccessFilterValues()
    {
        if (accessFilterValues == null)
            accessFilterValues = new HashMap<Integer, ArrayList<ReportSourceFilterBean>>();

        return accessFilterValues;
    }

    public void setAccessFilterValues(Map<Integer, ArrayList<ReportSourceFilterBean>> accessFilterValues)
    {
        this.accessFilterValues = accessFilterValues;
    }

    /**
     * Keeps the report's source filter rows whose internal reference type equals the access filter
     * code of the filter's template. Any missing piece, including a blank code, gives an empty new
     * list rather than null.
     */
    public ArrayList<ReportSourceFilterBean> getAccessFilterValues(Integer reportId, Integer filterId)
    {
        ArrayList<ReportSourceFilterBean> answer = new ArrayList<ReportSourceFilterBean>();

        if (accessFilterValues == null)
            return answer;

        ArrayList<ReportSourceFilterBean> values = accessFilterValues.get(reportId);

        if (values == null)
            return answer;

        ReportWrapperBean rwb = getReport(reportId);

        if (rwb == null)
            return answer;

        ReportFieldTemplateBean ftb = rwb.getTemplateForFilter(filterId);

        if ((ftb == null) || (ftb.getAccessFilterCode() == null) || (ftb.getAccessFilterCode().trim().length() <= 0))
            return answer;

        for (ReportSourceFilterBean rsfb : values)
        {
            if (ftb.getAccessFilterCode().equals(rsfb.getInternalRefType()))
                answer.add(rsfb);
        }

        return answer;
    }

    /**
     * Builds the full sorted key list only to test that at least one key exists.
     */
    public boolean hasAnalyticFilters()
    {
        ArrayList<String> analyticFilters = this.getAnalyticFilterKeys();
        return (analyticFilters.size() > 0);
    }

    /**
     * Determines whether any chart on the dashboard offers time unit selection.
     * 
     * @return True if there is a time unit selection option, false if not.
     */
    public boolean hasUnitSelection()
    {
        ReportWrapperBean rwb = null;
        ReportFormatBean masterFormat = null;

        if (! displaysTimeUnitSelection())
            return false;

        for (ReportGroupEntityBean dgeb : entityList)
        {
            rwb = this.getReportForEntity(dgeb);

            if ((null == rwb) || ("REPORT".equals(rwb.getReportHeader().getReportTemplateCode())))
                continue;

            if (rwb.hasTimeSeriesChart(rwb.getDefaultChartId()))
            {
                masterFormat = rwb.getReportFormat("CHART", null, "UNITSELECTION",
                    null, rwb.getDefaultChartId());
                if ((null != masterFormat) && (!"NO".equals(masterFormat.getFormatCode())))
                    return true;
            }
        }

        return false;
    }
    
    /**
     * Determines if more than one report on the dashboard has Series Selection
     */
    public boolean hasSeriesSelection(SessionBean sb)
    {
        ReportWrapperBean rwb = null;
        String seriesSelectionType = null;
        int hasSeriesSelection = 0;
        
        for (ReportGroupEntityBean dgeb : entityList)
        {
            rwb = this.getReportForEntity(dgeb);

            if ((null == rwb) || ("REPORT".equals(rwb.getReportHeader().getReportTemplateCode())))
                continue;
                        
            seriesSelectionType = rwb.getSeriesSelectionType(sb, rwb.getDefaultChartId());
            
            if (
                    "SINGLEPIE".equals(seriesSelectionType) ||
                    "LEFTPANEL".equals(seriesSelectionType) ||
                    "TOPPANEL".equals(seriesSelectionType) ||
                    "SINGLECAT".equals(seriesSelectionType) ||
                    "MULTIPLE".equals(seriesSelectionType)
               )
            {
                hasSeriesSelection++;
            }
        }
        
        if (hasSeriesSelection > 1)
            return true;

        return false;
    }    

    /**
     * Builds the ordered keys for the dashboard filter panel. These are five-part DRILL keys for
     * drill fields that have a child level and DASHDISPLAYDRILL true, FILTER keys for displayed
     * prompt filters, PARAMETER keys for parameters with DASHDISPLAYPARAMETER true, and
     * FILTERGROUP header keys from the tab's own format settings. None of them carry a part
     * suffix.
     */
    public ArrayList<String> getAnalyticFilterKeys()
    {
        if (entityList == null)
            return new ArrayList<String>();

        ReportGroupFormatBean dgfb = null;
        ArrayList<DashboardFilterUtilObject> filterDetails = new ArrayList<DashboardFilterUtilObject>();

        for (ReportGroupEntityBean dgeb : entityList)
        {
            ReportWrapperBean rwb = this.getReportForEntity(dgeb);

            if (rwb == null)
                continue;

            if ("DRILLDOWN".equals(rwb.getReportHeader().getDrillCode()))
            {
                ReportFieldTemplateBean ftb = null;

                for (ReportFieldBean ffb : rwb.getFields().values())
                {
                    ftb = rwb.getTemplateForField(ffb.getFieldId());

                    // Drill fields with no child template, or with the zero id, have no deeper
                    // level and are left out.
                    if ((ftb.getChildFieldTemplateId() == null) || Const.ZERO.equals(ftb.getChildFieldTemplateId()))
                        continue;

                    dgfb = getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                        "REPORTFIELD", ffb.getFieldId(), "DASHDISPLAYDRILL");

                    if ((dgfb != null) && Boolean.parseBoolean(dgfb.getFormatValue()))
                    {
                        String key = "analyticFilter|" + rwb.getReportHeader().getReportId() + "|"
                            + "DRILL" + "|" + ffb.getFieldId() + "|" + ftb.getFieldTemplateId();

                        dgfb = getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                            "REPORTFIELD", ffb.getFieldId(), "DASHDISPLAYORDER");

                        int sortOrder;
                        Integer reportId = ffb.getReportId();

                        // A missing order setting throws inside the try and lands in the catch,
                        // leaving order 0 and the field's own report id.
                        try
                        {
                            sortOrder = Integer.parseInt(dgfb.getFormatValue());
                            reportId = 0;
                        }
                        catch (Exception e)
                        {
                            sortOrder = 0;
                        }

                        filterDetails.add(new DashboardFilterUtilObject(reportId,
                            Integer.valueOf(sortOrder), key));
                    }
                }
            }

            for (ReportFilterBean rfb2 : rwb.getPromptFiltersUnsorted())
            {
                if (!this.isFilterDisplayed(rwb.getReportHeader().getReportId(), rfb2.getFilterId()))
                    continue;

                String key = "analyticFilter|" + rwb.getReportHeader().getReportId() + "|"
                    + "FILTER" + "|" + rfb2.getFilterId();

                dgfb = getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                    "FILTER", rfb2.getFilterId(), "DASHDISPLAYORDER");

                int sortOrder;
                Integer reportId = rfb2.getReportId();

                // With no order setting a filter keeps its report id and uses its own sort order;
                // an unparseable setting also falls back to that order.
                if ((null != dgfb))
                {
                    try
                    {
                        sortOrder = Integer.parseInt(dgfb.getFormatValue());
                        // A numeric DASHDISPLAYORDER sets the report id to 0, which sorts every
                        // explicitly ordered item ahead of items grouped by their own report.
                        // Example, with positive report ids: filter A ordered 2 gives (0, 2), a
                        // group header ordered 1 gives (0, 1), and unordered filter B on report 12
                        // with sort order 1 gives (12, 1). The sorted keys are header, A, B.
                        reportId = 0;
                    }
                    catch (Exception e)
                    {
                        sortOrder = rfb2.getSortOrder();
                    }
                }
                else
                    sortOrder = rfb2.getSortOrder();

                filterDetails.add(new DashboardFilterUtilObject(reportId, Integer.valueOf(sortOrder), key));
            }

            for (ReportFilterBean rfb2 : rwb.getParamPromptFilters())
            {
                dgfb = getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                    "PARAMETER", rfb2.getFilterId(), "DASHDISPLAYPARAMETER");

                if ((dgfb != null) && Boolean.parseBoolean(dgfb.getFormatValue()))
                {
                    String key = "analyticFilter|" + rwb.getReportHeader().getReportId() + "|"
                        + "PARAMETER" + "|" + rfb2.getFilterId();

                    dgfb = getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                        "PARAMETER", rfb2.getFilterId(), "DASHDISPLAYORDER");

                    int sortOrder;
                    Integer reportId = rfb2.getReportId();

                    try
                    {
                        sortOrder = Integer.parseInt(dgfb.getFormatValue());
                        reportId = 0;
                    }
                    catch (Exception e)
                    {
                        sortOrder = rfb2.getSortOrder();
                    }

                    filterDetails.add(new DashboardFilterUtilObject(reportId,
                        Integer.valueOf(sortOrder), key));
                }
            }
        }

        if (formatList != null)
        {
            for (ReportGroupFormatBean dgfb2 : formatList)
            {
                if (!"REPORTGROUP".equals(dgfb2.getEntityTypeCode()))
                {
                }

                // Group headers are the tab's settings whose entity id is the group id, with
                // component type FILTERGROUP and key DASHDISPLAYORDER; the header key has an empty
                // report part.
                if (reportGroup.getGroupId().equals(dgfb2.getEntityId())
                    && "FILTERGROUP".equals(dgfb2.getComponentTypeCode())
                    && "DASHDISPLAYORDER".equals(dgfb2.getFormatKey()))
                {
                    String key = "analyticFilter||" + "FILTERGROUP" + "|"
                        + dgfb2.getComponentId();

                    int sortOrder;
                    Integer reportId = dgfb2.getEntityId();

                    try
                    {
                        sortOrder = Integer.parseInt(dgfb2.getFormatValue());
                        reportId = 0;
                    }
                    catch (Exception e)
                    {
                        sortOrder = 0;
                    }

                    filterDetails.add(new DashboardFilterUtilObject(reportId,
                        Integer.valueOf(sortOrder), key));
                }
            }
        }

        //After having got all the filters sort them into display order
        Collections.sort(filterDetails, new Comparator<DashboardFilterUtilObject>()
        {
            // Orders by report id, then sort order. Collections.sort is stable, so items with
            // equal pairs keep the order they were collected in.
            public int compare(DashboardFilterUtilObject o1, DashboardFilterUtilObject o2)
            {
                int reportCompare = o1.getReportId().compareTo(o2.getReportId());

                if (reportCompare == 0)
                    return o1.getSortOrder().compareTo(o2.getSortOrder());
                else
                    return reportCompare;
            }
        });

        ArrayList<String> results = new ArrayList<String>();

        for (DashboardFilterUtilObject obj : filterDetails)
        {
            results.add(obj.getKey());
        }

        return results;
    }

    /**
     * This takes a filter group id and returns all of the analytic filter keys associated with the filter group.
     * 
     * @param filterGroupId the id of the filter group whose filter keys are to be returned. Can be null.
     */
    public ArrayList<String> getAnalyticFilterKeys(Integer filterGroupId)
    {
        ArrayList<String> analyticFilters = this.getAnalyticFilterKeys();
        ArrayList<String> answer = new ArrayList<String>();
        String[] splitVals = null;

        // Example: for keys f1, G3, f2, f3, G5, f4, where G marks a filter group header, null
        // returns f1, 3 returns f2 and f3, 5 returns f4, and 9 returns an empty list.
        if (filterGroupId == null)
        {
            //Null mode just returns everything up to the first filter group. If there's none then return everything
            for (int i = 0; i < analyticFilters.size(); i++)
            {
                String key = analyticFilters.get(i);
                splitVals = key.split("\\|", -1);

                if ("FILTERGROUP".equals(splitVals[2]))
                    break;
                else
                    answer.add(key);
            }
        }
        else
        {
            //Return where it finds the specified filter group
            int i = 0;

            while (i < analyticFilters.size())
            {
                String key = analyticFilters.get(i);
                splitVals = key.split("\\|", -1);

                if ("FILTERGROUP".equals(splitVals[2]))
                {
                    // After a match the outer loop keeps scanning, so a header id that appears
                    // twice contributes the keys after each occurrence.
                    if (filterGroupId.toString().equals(splitVals[3]))
                    {
                        //Found a match so scan for other non-filter group filters
                        for (int j = i + 1; j < analyticFilters.size(); j++)
                        {
                            key = analyticFilters.get(j);
                            splitVals = key.split("\\|", -1);

                            if ("FILTERGROUP".equals(splitVals[2]))
                                break;

                            answer.add(key);
                        }
                    }
                }

                i++;
            }
        }

        return answer;
    }

    public Map<String, String> getFilterGroupStateMap()
    {
        if (filterGroupStateMap == null)
            filterGroupStateMap = new HashMap<String, String>();

        return filterGroupStateMap;
    }

    public void setFilterGroupStateMap(Map<String, String> filterGroupStateMap)
    {
        this.filterGroupStateMap = filterGroupStateMap;
    }

    /**
     * The stored state overrides the DEFAULTGROUPSTATE setting, and anything other than CLOSED
     * becomes OPEN. The answer is written back, so the first call fixes the state seen by later
     * calls until the map changes.
     */
    public String getFilterGroupState(Integer filterGroupId)
    {
        String defaultValue = this.getMappedFormat("REPORTGROUP|" + reportGroup.getGroupId() + "|"
            + "FILTERGROUP" + "|" + filterGroupId + "|" + "DEFAULTGROUPSTATE");

        if ((filterGroupStateMap != null) && (filterGroupStateMap.containsKey(filterGroupId.toString())))
            defaultValue = filterGroupStateMap.get(filterGroupId.toString());

        if (!"CLOSED".equals(defaultValue))
            defaultValue = "OPEN";

        this.getFilterGroupStateMap().put(filterGroupId.toString(), defaultValue);

        return defaultValue;
    }

    public ArrayList<ReportAssociateBean> getSsAssocList()
    {
        if (null == ssAssocList)
            ssAssocList = new ArrayList<ReportAssociateBean>();

        return ssAssocList;
    }

    public void setSsAssocList(ArrayList<ReportAssociateBean> ssAssocList)
    {
        this.ssAssocList = ssAssocList;
    }

    /**
     * reportGroup must be set. The checks run through status, owner type, owner org and then a
     * non-blank publish UUID, and the first failure answers false.
     */
    public boolean canUseExternalApi(Integer reqOrg)
    {
        //Must be approved and owned by the organisation
        if (!"OPEN".equals(reportGroup.getStatusCode()))
            return false;
        if (!"ORGANISATION".equals(reportGroup.getOwnerTypeCode()))
            return false;
        if (!reportGroup.getIpOwner().equals(reqOrg))
            return false;

        //Must be enabled
        if ((reportGroup.getPublishUUID() == null) || (reportGroup.getPublishUUID().trim().length() == 0))
            return false;

        return true;
    }

    /**
     * A missing or blank EXTERNALURL gives a relative path starting with JsAPI; otherwise a slash
     * is added if the base lacks one. Returns null when OrgCache is unavailable.
     */
    public String getExternalApiURL(Integer reqOrg)
    {
        OrgCache oc = null;

        try
        {
            oc = OrgCache.getInstance();
        }
        catch (Exception e)
        {
            LOG.error("Error: " + e, e);
            return null;
        }

        String extUrl = oc.getOrgParm(reqOrg, "EXTERNALURL");

        if (extUrl == null)
            extUrl = "";

        extUrl = extUrl.trim();
        if ((extUrl.length() > 0) && (!extUrl.endsWith("/")))
            extUrl += "/";

        return extUrl + "JsAPI?" + "dashUUID" + "=" + reportGroup.getPublishUUID();
    }

    public String getExternalRunURL(SessionBean sb, boolean includeAuthentication, boolean includeFilters)
    {
        return getExternalRunURL(sb.getOrgBean().getIpOrg(), sb.getPersonSearchIpOrg(), includeAuthentication,
            includeFilters);
    }

    /**
     * The internal URL already begins with a slash, so one trailing slash is removed from the base
     * to keep it from doubling. The result is never session-encoded, and null is returned when
     * OrgCache is unavailable.
     */
    public String getExternalRunURL(Integer dashboardOrgId, Integer primaryOrgId, boolean includeAuthentication,
        boolean includeFilters)
    {
        OrgCache oc = null;

        try
        {
            oc = OrgCache.getInstance();
        }
        catch (Exception e)
        {
            LOG.error("Error: " + e, e);
            return null;
        }

        String extUrl = oc.getOrgParm(dashboardOrgId, "EXTERNALURL");

        if (extUrl == null)
            extUrl = "";

        extUrl = extUrl.trim();
        if ((extUrl.length() > 0) && extUrl.endsWith("/"))
            extUrl = extUrl.substring(0, extUrl.length() - 1);

        String internalRunUrl = getInternalRunURL(dashboardOrgId, primaryOrgId, includeAuthentication, includeFilters, false);

        return extUrl + internalRunUrl;
    }

    /**
     * Creates the run URL which opens the given dashboard.
     * 
     * @param ipSecurityUuid The published UUID of the dashboard.
     * @param iRequest The current request, used to know if the dashboard is opening on a desktop or mobile
     * device. May be null.
     * @param ipOrg1 The dashboard's organization.
     * @param ipOrg2 The client organization.
     * @param filters The list of parameters to be appended to the URL.
     * @param encode True if the URL is to be encoded for cookieless session communication.
     * @param oneOnly Value for the request parameter oneOnly.
     * @return A String representation of the run URL.
     */
    public static String generateInternalRunURL(String ipSecurityUuid, HttpServletRequest iRequest,
        Integer ipOrg1, Integer ipOrg2, ArrayList<KeyValuePair<String>> filters, boolean encode, boolean oneOnly)
    {
        // Initialise variables.

        String runUrl = "/RunDashboard.i4";
        StringBuilder answer = new StringBuilder();

        // Parameters are added based on the state of the object.  For example if the dashboard is
        // being run for the desktop user, the correct URL is applied.

        if (iRequest != null)
        {
            // getSession(false) never creates a session. Without a request or a session, the
            // desktop path is used and no encoding happens; with a session, mobile sessions switch
            // to the mobile path before encoding.
            HttpSession session = iRequest.getSession(false);

            if (session != null)
            {
                if (MobileWebsiteUtils.isMobileWebsiteSession(session))
                    runUrl = "/RunDashboardMobile.i4";

                if (encode)
                    runUrl = SessionUtil.encodeURL(runUrl, iRequest);
            }
        }

        // Build the URL.

        answer.append(runUrl).append("?").append("dashUUID").append("=");
        answer.append(ipSecurityUuid);
        // ipOrg1 goes out as primaryOrg and ipOrg2 as clientOrg.
        answer.append("&").append("primaryOrg").append("=").append(ipOrg1);
        answer.append("&").append("clientOrg").append("=").append(ipOrg2);
        
        if (oneOnly)
            answer.append("&").append("oneOnly").append("=").append("true");
        
        // Add the filters.

        if (filters != null)
        {
            for (KeyValuePair<String> kvp : filters)
            {
                try
                {
                    // Keys are appended as given while values are UTF-8 encoded; every Java
                    // platform must support UTF-8, so the catch is not reached.
                    answer.append("&").append(kvp.getKey()).append("=").append(URLEncoder.encode(kvp.getValue(),
                        "UTF-8"));
                }
                catch (UnsupportedEncodingException uee)
                {
                }
            }
        }

        // Apply other parameters.

        MIAdminProcess.appendOrgUrlParameters(answer, ipOrg2);

        return answer.toString();
    }

    /**
     * Builds a URL specific to this dashboard, optionally carrying the dashboard's current filters.
     *
     * @param ipOrg1 The dashboard's organization.
     * @param ipOrg2 The client organization.
     * @param authenticate True if the authenticate parameter is to be added.
     * @param applyFilters True if analytic filters currently set on the dashboard are to be carried through to the url.
     * @param encode True if the URL is to be encoded for cookieless session communication.
     * @return A String representation of the run URL. 
     */
    public String getInternalRunURL(Integer ipOrg1, Integer ipOrg2, boolean authenticate, boolean applyFilters, boolean encode)
    {
        // Initialise variables.
    	
    	String[] vals = null;
    	PromptFilter pf = null;
    	ReportWrapperBean rwb = null;
        ArrayList<String> analyticFilters = null;
        ArrayList<KeyValuePair<String>> filters = new ArrayList<KeyValuePair<String>>();
        
        //If the authenticated runUrl must be used then add it in at the start.
        if (authenticate)
            filters.add(new KeyValuePair<String>("authenticate", "true"));

        // Carries the current filter panel state as parameters named by the analyticFilter keys
        // plus a part suffix, the form applyAnalyticFilters reads. For a drill key, the chain from
        // its template is walked and one value1 parameter is emitted per level until a level has
        // no value. Example: field 5 on report 12 drilled through templates 8 and 9 to Europe and
        // France gives analyticFilter|12|DRILL|5|8|value1=Europe and
        // analyticFilter|12|DRILL|5|9|value1=France.
        if (applyFilters)
        {
            analyticFilters = getAnalyticFilterKeys();
            
            for (String key : analyticFilters)
            {
                vals = key.split("\\|", -1);

                if ("DRILL".equals(vals[2]))
                {
                    //Might be one or more drills
                    //Taking each level and encoding individually will mean null levels will wipe out any drilldowns further down
                    rwb = getReport(Integer.valueOf(vals[1]));

                    if (rwb == null)
                        continue;
                    
                    ReportFieldBean rfb = rwb.getFields().get(Integer.valueOf(vals[3]));
                    ReportFieldTemplateBean ftb = rwb.getReportFieldTemplates().get(Integer.valueOf(vals[4]));

                    while (ftb != null)
                    {
                        Object drillObj = rwb.getDrillDownMap().get(ftb.getFieldTemplateId());
                        // OLAP drill entries are arrays, and only the unique name in the first
                        // slot is carried.
                        String drillValue = (drillObj instanceof String[]) ? ((String[]) drillObj)[0] : (String) drillObj;

                        if (drillValue == null)
                            break;
                        else
                        {
                            StringBuilder filterKey = new StringBuilder();

                            filterKey.append(vals[0]).append("|").append(vals[1]).append("|");
                            filterKey.append(vals[2]).append("|").append(vals[3]).append("|").append(ftb.getFieldTemplateId());
                            filterKey.append("|value1");
                            
                            filters.add(new KeyValuePair<String>(filterKey.toString(), drillValue));
                        }

                        ftb = rwb.getReportFieldTemplates().get(ftb.getChildFieldTemplateId());
                    }
                }
                else if ("FILTER".equals(vals[2]))
                {
                    rwb = getReport(Integer.valueOf(vals[1]));
                    
                    if (rwb == null)
                        continue;
                    
                    // Filters are emitted only when shouldDisplayFilter agrees; value two is added
                    // only for between filters, and the date unit whenever one is set.
                    pf = MIReportProcess.getPromptFilter(rwb, Integer.valueOf(vals[3]), new LanguageInfoImpl(null, false));
                    
                    if ((pf == null) || !rwb.shouldDisplayFilter(pf.getFilterId()))
                        continue;

                    if ((pf.getValue1() != null) && pf.getValue1().trim().length() > 0)
                        filters.add(new KeyValuePair<String>(key + "|value1", pf.getValue1()));

                    if (pf.isBetween() && (pf.getValue2() != null) && pf.getValue2().trim().length() > 0)
                        filters.add(new KeyValuePair<String>(key + "|value2", pf.getValue2()));

                    if (pf.getValueUnitCode() != null)
                        filters.add(new KeyValuePair<String>(key + "|dateUnit", pf.getValueUnitCode()));
                }
                else if ("PARAMETER".equals(vals[2]))
                {
                    rwb = getReport(Integer.valueOf(vals[1]));
                    
                    if (rwb == null)
                        continue;
                    
                    pf = MIReportProcess.getPromptParameter(rwb, Integer.valueOf(vals[3]), new LanguageInfoImpl(null, false));
                    
                    // Parameters carry only value one, and only when it is non-null; blank text is
                    // still passed through.
                    if ((pf == null)|| (pf.getValue1() == null))
                        continue;

                    filters.add(new KeyValuePair<String>(key + "|value1", pf.getValue1()));
                }
            }
        }

        // Generate the internal URL based on the current filters (if applied), etc.

        HttpServletRequest iRequest = i4RequestRegistry.getInstance().getCurrentRequest();
        // The current request decides between desktop and mobile, and oneOnly is always false from
        // here.
        String url = generateInternalRunURL(reportGroup.getPublishUUID(), iRequest, ipOrg1, ipOrg2, filters, encode, false);

        return(url);
    }
    
    /**
     * Applies a series selected on the master report to the reports linked to it by series selection,
     * so that their charts reflect the new series selected.
     */
    public ArrayList<Integer> applySeriesSelection(ReportWrapperBean rwb, String selectedFieldId)
    {
        Integer fieldId = Integer.valueOf(selectedFieldId);
        
        ReportAssociateBean masterLinkedSeriesSelAssoc = null;
        
        if (ssAssocList != null)
        {
            for (ReportAssociateBean rab : ssAssocList)
            {
                if (rab.getRltshpTypeCode().equals("LINKEDSERIESSEL") && rab.getPlacementCode().equals("MASTER"))
                {
                    masterLinkedSeriesSelAssoc = rab;
                    break;
                }
            }
        }

        ArrayList<Integer> changedReports = new ArrayList<Integer>();
        
        if ((masterLinkedSeriesSelAssoc != null) && masterLinkedSeriesSelAssoc.getParentReportId().equals(rwb.getReportHeader().getReportId()))
        {
            for (ReportAssociateBean assocBean : ssAssocList)
            {
                if ("REPORTLINK".equals(assocBean.getPlacementCode()))
                {
                    // all slave chart objects need to toggle off/on their matching field !!
                    ReportWrapperBean linkedReport = getReport(assocBean.getChildReportId());

                    if (linkedReport == null)
                        continue;
                    
                    linkedReport.getDefaultChartType();
                    String outputTypeCode = linkedReport.getReportHeader().getDataOutputCode();
                    boolean crosstab = "PIVOT".equals(outputTypeCode);

                    // find the matching set of metric associations on the slave report, toggle them of, and then on again....
                    for (ReportAssociateFieldBean currField : assocBean.getReportAssociateFields())
                    {
                        // toggle off / on, but for only the corresponding field
                        if (currField.getParentFieldId().equals(fieldId))
                        {
                            // toggle off / on, for corresponding selected field
                            MIReportProcess.toggleChartMetric(linkedReport.getDefaultChartId(), linkedReport, currField.getChildFilterId().toString(), true);
                            changedReports.add(linkedReport.getReportHeader().getReportId());
                            break;
                        }
                    }
                }
            }
        }
        return changedReports;
    }
    
    /**
     * Hidden only when the report is the child of a SLIDERFILTER association that has at least one
     * field; with no associations loaded the slider is always visible.
     */
    public boolean isSliderVisible(ReportWrapperBean rwb)
    {

        if (associateList != null)
        {
            for (ReportAssociateBean rab : associateList)
            {
                if ("SLIDERFILTER".equals(rab.getPlacementCode()))
                {
                    if (rwb.getReportHeader().getReportId().equals(rab.getChildReportId()) && (rab.getReportAssociateFields().size() != 0))
                    {
                        return false;
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * Checks if the supplied report is a master, slave
     * or standalone report based on the grouping structure
     */
    public boolean isSeriesSelVisible(ReportWrapperBean rwb)
    {
        ReportAssociateBean masterLinkedSeriesSelAssoc = null;
        ReportAssociateBean reportLinkSeriesSel = null;
        
        if (ssAssocList != null)
        {
            for (ReportAssociateBean rab : ssAssocList)
            {
                if (rab.getRltshpTypeCode().equals("LINKEDSERIESSEL") && rab.getPlacementCode().equals("MASTER"))
                {
                    masterLinkedSeriesSelAssoc = rab;
                    break;
                }
            }
        }
        
        if (masterLinkedSeriesSelAssoc == null)
        {
            //Standalone report
            return true;
        }
        else
        {
            if (masterLinkedSeriesSelAssoc.getParentReportId().equals(rwb.getReportHeader().getReportId()))
            {
                //Master report
                return true;
            }
            else
            {
                for (ReportAssociateBean rab : ssAssocList)
                {
                    if (rab.getRltshpTypeCode().equals("LINKEDSERIESSEL") && rab.getPlacementCode().equals(
                        "REPORTLINK"))
                    {
                        if (rwb.getReportHeader().getReportId().equals(rab.getChildReportId()))
                        {
                            reportLinkSeriesSel = rab;
                        }
                    }
                }
                
                if (reportLinkSeriesSel == null)
                {
                    //Standalone report
                    return true;
                }
                
                if ((reportLinkSeriesSel.getReportAssociateFields() == null) || (reportLinkSeriesSel.getReportAssociateFields().size() == 0))
                {
                    //Slave
                    return true;
                }
                else
                {
                    //Slave report
                    return false;
                }
            }
        }
    }

    public String getCurrentTimeUnitSelection()
    {
        return currentTimeUnitSelection;
    }

    public void setCurrentTimeUnitSelection(String currentTimeUnitSelection)
    {
        this.currentTimeUnitSelection = currentTimeUnitSelection;
    }

    public boolean getHasTimeUnitSelection()
    {
        return hasTimeUnitSelection;
    }

    public void setHasTimeUnitSelection(boolean hasTimeUnitSelection)
    {
        this.hasTimeUnitSelection = hasTimeUnitSelection;
    }
    
    /**
     * True when some placement with a loaded report sits in column 0.
     */
    public boolean hasAssociatedReports()
    {
        if (entityList == null)
            return false;
        
        ReportGroupEntityBean dgeb = null;
        
        // Check if there are any associated reports.
        if (entityList == null)
            return false;
        
        for (Iterator<ReportGroupEntityBean> i = entityList.iterator(); i.hasNext();) //Cycle through to check if a report is associated to the entity.
        {
            dgeb = i.next();
            
            if (this.getReportForEntity(dgeb) != null)
            {
                if (Const.ZERO.equals(dgeb.getColumnNumber()))
                    return true;
            }
        }
        
        return false;
    }

    public Map<Integer, ReportInstanceBean> getBookmarkMap()
    {
        if (bookmarkMap == null)
            bookmarkMap = new HashMap<Integer, ReportInstanceBean>();

        return bookmarkMap;
    }

    public void setBookmarkMap(Map<Integer, ReportInstanceBean> bookmarkMap)
    {
        this.bookmarkMap = bookmarkMap;
    }

    /**
     * REPORT placements use their entity id directly, while BOOKMARK placements go through
     * bookmarkMap to the saved instance's report id. Other types, or unknown bookmarks, give null.
     */
    public Integer getReportIdForEntity(ReportGroupEntityBean dgeb)
    {
        if ("REPORT".equals(dgeb.getEntityTypeCode()))
            return dgeb.getEntityId();
        else if ("BOOKMARK".equals(dgeb.getEntityTypeCode()) && (bookmarkMap != null))
        {
            ReportInstanceBean instanceReport = bookmarkMap.get(dgeb.getEntityId());

            if (instanceReport != null)
                return instanceReport.getReportId();
        }

        return null;
    }

    public ReportWrapperBean getReportForEntity(ReportGroupEntityBean dgeb)
    {
        Integer reportId = getReportIdForEntity(dgeb);

        if (reportId == null)
            return null;
        else
            return getReport(reportId);
    }

    /**
     * Returns the first placement in list order that shows the report, directly or through a
     * bookmark, so a report placed both ways resolves to whichever comes first.
     */
    public ReportGroupEntityBean getEntityForReport(Integer reportId)
    {
        if (entityList == null)
            return null;

        ReportGroupEntityBean rgeb = null;
        
        for (Iterator<ReportGroupEntityBean> i = entityList.iterator(); i.hasNext();)
        {
            rgeb = i.next();

            if ("REPORT".equals(rgeb.getEntityTypeCode()))
            {
                if (reportId.equals(rgeb.getEntityId()))
                    return rgeb;
            }
            else if ("BOOKMARK".equals(rgeb.getEntityTypeCode()) && (bookmarkMap != null))
            {
                ReportInstanceBean instanceReport = bookmarkMap.get(rgeb.getEntityId());
                if (instanceReport != null)
                {
                    if ((reportId.equals(instanceReport.getReportId())))
                        return rgeb;
                }
            }
        }

        return null;
    }
    
    /**
     * The uid is Math.random() scaled by 100000 and truncated, giving 0 to 99999, so successive
     * URLs for the same thumbnail usually differ.
     */
    public static String getThumbnailURL(Integer dashboardId, DashThumbnailId.DashThumbSize size)
    {
        return SessionUtil.encodeURL("DashThumbnail.i4",i4RequestRegistry.getInstance().getCurrentRequest()) +
            "?" + "dashId" + "=" + dashboardId + "&" +
            "s" + "=" + size + 
            "&uid=" + (int) (100000 * Math.random() );
    }

    public static String getThumbnailURL(Integer dashboardId, int width, int height)
    {
        return SessionUtil.encodeURL("DashThumbnail.i4",i4RequestRegistry.getInstance().getCurrentRequest()) +
            "?" + "dashId" + "=" + dashboardId + "&" +
            "w" + "=" + width + "&" +
            "h" + "=" + height + 
            "&uid=" + (int) (100000 * Math.random() );
    }
    
    public String getThumbnailURL(int width, int height)
    {
        return getThumbnailURL(reportGroup.getGroupId(), width, height);
    }
    
    public String getThumbnailURL(DashThumbnailId.DashThumbSize size)
    {
        return getThumbnailURL(reportGroup.getGroupId(), size);
    }

    /**
     * The empty component parts act as wildcards in getFormatBean.
     */
    public String getHelpType()
    {
        String answer = this.getMappedFormat("REPORTGROUP|" + reportGroup.getGroupId() + "|||" + "HELPSETTING");
        return answer;
    }
    
    public boolean displaysTimeUnitSelection()
    {
        String answer = this.getMappedFormat("REPORTGROUP|" + reportGroup.getGroupId() + "|||" + "UNITSELECTION");
        return "ON".equals(answer);
    }
    
    /**
     * An empty list when time unit selection is off; otherwise TimeUnit supplies the units between
     * the MINUNIT and MAXUNIT settings.
     */
    public List<TimeUnit> getAvailableTimeUnits()
    {
        List<TimeUnit> answer = new ArrayList<TimeUnit>();

        if (displaysTimeUnitSelection())
        {
            String minUnitCode = getMappedFormat("REPORTGROUP|" + reportGroup.getGroupId() + "|||" + "MINUNIT");
            String maxUnitCode = getMappedFormat("REPORTGROUP|" + reportGroup.getGroupId() + "|||" + "MAXUNIT");

            answer = TimeUnit.getTimeUnitsBetween(minUnitCode, maxUnitCode);
        }

        return answer;
    }
    
    public Map<String, RefCodeUtilBean> getTags()
    {
        if (tags == null)
        {
            tags = new HashMap<String, RefCodeUtilBean>();
        }
        
        return tags;
    }

    public void setTags(Map<String, RefCodeUtilBean> tags)
    {
        this.tags = tags;
    }
    
    public void setSubtabMap(Map<Integer,ReportGroupBean> subtabMap)
    {
        this.subtabMap = subtabMap;
    }

    public Map<Integer, ReportGroupBean> getSubtabMap()
    {
        if (subtabMap == null)
            subtabMap = new HashMap<Integer, ReportGroupBean>();

        return subtabMap;
    }
    
    /**
     * A new list of subtab placements sorted by sequence number.
     */
    public List<ReportGroupEntityBean> getSubtabEntityMapAsList()
    {
        List<ReportGroupEntityBean> answer = new ArrayList<ReportGroupEntityBean>(getSubtabEntityMap().values());

        Collections.sort(answer, new UtilComparator("SequenceNumber"));

        return answer;
    }
    
    /**
     * One subtab group per subtab placement, in sequence order, looked up in the subtabMap field
     * by entity id; a placement with no group contributes null.
     */
    public List<ReportGroupBean> getSubtabMapAsList()
    {
        List<ReportGroupEntityBean> tmp = getSubtabEntityMapAsList();
        List<ReportGroupBean> answer = new ArrayList<ReportGroupBean>();
        ReportGroupEntityBean rgeb = null;
        Integer entityId;

        for (Iterator<ReportGroupEntityBean> i = tmp.iterator(); i.hasNext();)
        {
            rgeb = i.next();
            entityId = rgeb.getEntityId();
            answer.add(subtabMap.get(entityId));
        }

        return answer;
    }

    public void setCurrentSubtabId(Integer subtabId)
    {
        this.currentSubtabId = subtabId;
    }

    public Integer getCurrentSubtabId()
    {
        return this.currentSubtabId;
    }
    
    /**
     * subtabNumber is 1-based and clamped to the available range: with three subtabs, 0 gives the
     * first and 5 the third. At least one subtab must exist, because an empty map still clamps to
     * index 0.
     */
    public ReportGroupBean getSubtab(Integer subtabNumber)
    {
        List<ReportGroupEntityBean> subtabEntityList = new ArrayList<ReportGroupEntityBean>(getSubtabEntityMap().values());

        Collections.sort(subtabEntityList, new UtilComparator("SequenceNumber"));
        
        Integer offset = Integer.valueOf(subtabNumber.intValue() - 1);

        //Out of range subtab numbers are clamped to the last or first subtab
        if (offset.intValue() >= subtabEntityList.size())
            offset = Integer.valueOf(subtabEntityList.size() - 1);

        if (offset.intValue() < 0)
            offset = 0;

        ReportGroupEntityBean entity = subtabEntityList.get(offset.intValue());
        
        return getSubtabMap().get(entity.getEntityId());
    }

    public void setSubtabEntityMap(Map<Integer, ReportGroupEntityBean> subtabEntityMap)
    {
        this.subtabEntityMap = subtabEntityMap;
    }

    public Map<Integer, ReportGroupEntityBean> getSubtabEntityMap()
    {
        if (subtabEntityMap == null)
            subtabEntityMap = new HashMap<Integer, ReportGroupEntityBean>();

        return subtabEntityMap;
    }
    
    /**
     * filterReportId picks the report and filterId the dashboard or prompt filter that the slider
     * writes; startValue and endValue become value one and value two. The outer form reads these
     * private fields directly.
     */
    public static class AnalyticSliderContainer implements Serializable
    {
        private int reportId, filterReportId, filterId;
        private String startValue, endValue;

        public AnalyticSliderContainer(int reportId, int filterReportId, int filterId, String startValue, String endValue)
        {
            this.reportId = reportId;
            this.filterReportId = filterReportId;
            this.filterId = filterId;
            this.startValue = startValue;
            this.endValue = endValue;
        }
    }

    public abstract static class AnalyticBrushingContainer implements Serializable
    {
        /**
         * fieldId names the brushed field on the master report, used for aggregation, code
         * expansion and formatting; filterReportId and filterFieldId name the target report and
         * the filter id looked up on it.
         */
        private int reportId, fieldId, filterReportId, filterFieldId;
        private String filterId;

        public AnalyticBrushingContainer(int reportId, int fieldId, int filterReportId, int filterFieldId,
            String filterId)
        {
            this.reportId = reportId;
            this.fieldId = fieldId;
            this.filterReportId = filterReportId;
            this.filterFieldId = filterFieldId;
            this.filterId = filterId;
        }
    }

    public static class AnalyticBrushingInlistContainer extends AnalyticBrushingContainer implements Serializable
    {
        /**
         * A sorted set, so the in-list text follows its ordering rather than the order in which
         * values were brushed.
         */
        private SortedSet<Comparable> values;

        public AnalyticBrushingInlistContainer(int reportId, int fieldId, int filterReportId, int filterFieldId,
            String filterId, SortedSet<Comparable> values)
        {
            super(reportId, fieldId, filterReportId, filterFieldId, filterId);
            this.values = values;
        }
    }

    /**
     * Carries no values: a dashboard target filter is ignored, while a prompt target is blanked.
     */
    public static class AnalyticBrushingOmitContainer extends AnalyticBrushingContainer implements Serializable
    {
        public AnalyticBrushingOmitContainer(int reportId, int fieldId, int filterReportId, int filterFieldId,
            String filterId)
        {
            super(reportId, fieldId, filterReportId, filterFieldId, filterId);
        }
    }

    public static class AnalyticBrushingBetweenContainer extends AnalyticBrushingContainer implements Serializable
    {
        /**
         * Both bounds go through formatValue and become value one and value two of a BETWEEN or
         * NOTBETWEEN filter.
         */
        private Comparable lowValue, highValue;

        public AnalyticBrushingBetweenContainer(int reportId, int fieldId, int filterReportId, int filterFieldId,
            String filterId, Comparable lowValue, Comparable highValue)
        {
            super(reportId, fieldId, filterReportId, filterFieldId, filterId);
            this.lowValue = lowValue;
            this.highValue = highValue;
        }
    }

    public String getHasBrushLinking()
    {
        return hasBrushLinking;
    }

    public void setHasBrushLinking(String hasBrushLinking)
    {
        this.hasBrushLinking = hasBrushLinking;
    }
    
    public void setSubtabs(ReportGroupFormatBean subtabsFormat)
    {
        this.subtabsFormat = subtabsFormat;
    }
    
    /**
     * Only the exact value ON turns subtabs on.
     */
    public boolean isSubtabs()
    {
        if (subtabsFormat == null)
            return false;
        return "ON".equals(subtabsFormat.getFormatValue());
    }
    
    public void setDuo(DashboardUtilObject duo)
    {
        this.duo = duo;
    }
    
    public DashboardUtilObject getDuo()
    {
        return duo;
    }
    
    /**
     * Only the exact text true turns help on.
     */
    public boolean isDashboardHelpOn()
    {
        String answer = getMappedFormat("REPORTGROUP|" + reportGroup.getGroupId() + "|||" + "HELPON");
        return "true".equals(answer);
    }

    public String getHasDrillLinking()
    {
        return hasDrillLinking;
    }

    public void setHasDrillLinking(String hasDrillLinking)
    {
        this.hasDrillLinking = hasDrillLinking;
    }
    
    public boolean isShowDashHelp()
    {
        return showDashHelp;
    }

    public void setShowDashHelp(boolean showDashHelp)
    {
        this.showDashHelp = showDashHelp;
    }
    
    /**
     * A report belongs to a subtab when its placement's group id equals the entity id of that
     * subtab's placement; an unknown subtab or report gives false.
     */
    public boolean isReportInSubTab(Integer reportId, Integer subTabId)
    {
        ReportGroupEntityBean subTab = getSubtabEntityMap().get(subTabId);
        ReportGroupEntityBean report = getEntityForReport(reportId);

        if (null != subTab && null != report)
        {
            return report.getGroupId().equals(subTab.getEntityId());
        }

        return false;
    }

    public boolean isFiltersSeen()
    {
        return filtersSeen;
    }

    public void setFiltersSeen(boolean filtersSeen)
    {
        this.filtersSeen = filtersSeen;
    }
    
    public Set<Integer> getPopulatedSubtabsIds()
    {
        if (populatedSubtabsIds == null)
            populatedSubtabsIds = new HashSet<Integer>();
        
        return populatedSubtabsIds;
    }

    public void setPopulatedSubtabsIds(Set<Integer> populatedSubtabsIds)
    {
        this.populatedSubtabsIds = populatedSubtabsIds;
    }
    
    /**
     * True when no subtab has been marked populated, including before the set exists.
     */
    public boolean isEmpty()
    {
        return (populatedSubtabsIds == null) || (populatedSubtabsIds.isEmpty());
    }
    
    /**
     * Checks to see if a specific subTab is populated
     */
    public boolean isSubTabEmpty(Integer subTabId)
    {
        return (populatedSubtabsIds == null) || (! populatedSubtabsIds.contains(subTabId));
    }
    
    public ConcurrentHashMap<String, QueueListener> getBackgroundListeners()
    {
        if (backgroundListeners == null)
            backgroundListeners = new ConcurrentHashMap<String, QueueListener>();
        
        return backgroundListeners;
    }

    public void setBackgroundListeners(ConcurrentHashMap<String, QueueListener> backgroundListeners)
    {
        this.backgroundListeners = backgroundListeners;
    }
    
    public void addBackgroundListener(String reportID, QueueListener ql)
    {
        getBackgroundListeners().put(reportID, ql);
    }
    
    public void removeBackgroundListener(String reportID)
    {
        if (getBackgroundListeners().containsKey(reportID))
            getBackgroundListeners().remove(reportID);
    }

    /**
     * A null id, or no contexts registered yet, gives null.
     */
    public ReportContext getReportContext(Integer reportId)
    {
        if (reportContextMap != null && reportId != null)
            return reportContextMap.get(reportId);

        return null;
    }
    
    /**
     * Get the {@link ReportWrapperBean} for the given report ID.
     *
     * @param reportId
     * @return the report for the given report ID, or null if not found
     */
    public ReportWrapperBean getReport(Integer reportId)
    {
        ReportContext context = getReportContext(reportId);

        return context == null ? null : context.getReport();
    }

    /**
     * Find the ReportWrapperBean by the given reportId, or find the root report whose sub query report reference the given reportId.
     */
    public ReportWrapperBean getMainReportWithSubQuery(Integer reportId)
    {
        ReportContext context = getReportContext(reportId);

        // Find the root report whose sub query report reference the given reportId
        if (context == null)
        {
            Collection<ReportContext> contexts = getReportContexts();

            // When the id has no context of its own, contexts are scanned in HashMap order and the
            // first root whose sub-query reports include the id is returned; if two roots shared a
            // sub-query id, either could win.
            for (ReportContext reportContext : contexts)
            {
                if (reportContext.getReport().getSubQueryReports().get(reportId) != null)
                {
                    return reportContext.getReport();
                }
            }
        }

        return context == null ? null : context.getReport();
    }

    public void setReportContext(Integer reportId, ReportContext reportContext)
    {
        if (reportContextMap == null)
            reportContextMap = new HashMap<Integer, ReportContext>();

        reportContextMap.put(reportId, reportContext);
    }

    /**
     * Returns the map's live values view, created empty if needed, so removals through it affect
     * the form.
     */
    public Collection<ReportContext> getReportContexts()
    {
        if (reportContextMap == null)
        {
            reportContextMap = new HashMap<Integer, ReportContext>();
        }

        return reportContextMap.values();
    }

    public ReportContext removeReportContext(Integer reportId)
    {
        if (reportContextMap != null)
        {
            return reportContextMap.remove(reportId);
        }
        return null;
    }


    /**
     * False when there is no group or its flag is unset.
     */
    public Boolean isAdhocEmailEnabled()
    {
        if (reportGroup != null && reportGroup.isAdhocEmailEnabled() != null)
            return reportGroup.isAdhocEmailEnabled();
        return false;
    }

    /**
     * reportGroup must be set; the value is stored on the group itself.
     */
    public void setAdhocEmailEnabled(Boolean adhocEmailEnabled)
    {
        reportGroup.setAdhocEmailEnabled(adhocEmailEnabled);
    }

    /**
     * Never null: UNSECURE is returned when there is no group or no code.
     */
    public String getBroadcastSecurityCode()
    {
        String securityCode = null;

        if (reportGroup != null) {
            securityCode = reportGroup.getBroadcastSecurityCode();
        }

        if (securityCode == null) {
            securityCode = "UNSECURE";
        }

        return securityCode;
    }

    public void setBroadcastSecurityCode(String broadcastSecurityCode)
    {
        reportGroup.setBroadcastSecurityCode(broadcastSecurityCode);
    }

    /**
     * Checks rows 1, 2 and 3 in turn for a placement whose report has a context; on a KPI group
     * the row 2 check also picks up rows null and 0, through getEntities.
     */
    public boolean hasActiveReports()
    {
        if (!getEntities(1,null,null,true).isEmpty())
            return true;
        else if (!getEntities(2,null,null,true).isEmpty())
            return true;
        else if (!getEntities(3,null,null,true).isEmpty())
            return true;
        return false;
    }
}
