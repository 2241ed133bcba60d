/*
 * Keeps process-wide, lazily filled caches of report view definitions and of data derived from
 * them: child elements, field templates, view SQL, and flags for whether a view is composite or
 * has a CACHED child. Each getter checks its map first. On a miss it calls a private loader that
 * uses the caller's DBAction, or opens one and disconnects it afterwards, and it returns views
 * through copyView so callers work on duplicates. Child elements, field templates and SQL are
 * stored only while the view itself is in viewBeans. removeView drops every entry for a view,
 * removes its child element views recursively, purges related filter and report definition caches,
 * and can notify other cluster members. The viewBeans monitor guards most maps, while cachedFlags
 * and compositeFlags each guard their own flag and view pair.
 */
package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.ReportFromReportProcess;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.pool.context.interfaces.ConnectionContext;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

/**
 * Singleton reached through getInstance. The getters for views, child elements, field templates
 * and SQL return null for a null or Const.ZERO id without touching the database.
 */
public class ViewCache {
    private static final String svnId =
            "$Id$";
    private static final Logger logger = Logger.getLogger(ViewCache.class);

    /**
     * Volatile so that the unsynchronized null check in getInstance sees an instance fully built
     * inside the synchronized initialise.
     */
    private static volatile ViewCache instance = null;

    /**
     * Master map of loaded views keyed by view id. Its monitor is also the lock used when writing
     * the child element, field template, UUID and SQL maps, and those maps are only filled for ids
     * present here.
     */
    private Map<Integer, ReportViewBean> viewBeans = null;
    /**
     * The inner map is keyed by each child view's id as a String, which is why getChildElement
     * converts its Integer id before the lookup.
     */
    private Map<Integer, Map<String, ViewElementWrapperBean>> childElementsByView = null;
    /**
     * Holds the full, unfiltered template map per view, keyed by template id;
     * getReportFieldTemplates filters copies of it, never the stored map.
     */
    private Map<Integer, Map<Integer, ReportFieldTemplateBean>> fieldTemplatesByView = null;
    /**
     * Reverse index from publish UUID to view id, filled by loadReportView and
     * loadReportViewByUUID so that getReportView(String) can answer from viewBeans.
     */
    private Map<String, Integer> viewIdByPublishUUID = null;
    /**
     * Memoised isViewCached answers; false is stored too, so a view without a CACHED child is not
     * queried again until removeView drops the entry. Written under its own monitor together with
     * cachedViews.
     */
    private Map<Integer, Boolean> cachedFlags = null;
    /**
     * Memoised isViewComposite answers, including false, written under its own monitor together
     * with compositeViews.
     */
    private Map<Integer, Boolean> compositeFlags = null;
    /**
     * First CACHED child view of a view, present only when its cachedFlags entry is true.
     */
    private Map<Integer, ReportViewBean> cachedViews = null;
    /**
     * The view bean itself for views whose type code is COMPOSITE; non-composite views have no
     * entry.
     */
    private Map<Integer, ReportViewBean> compositeViews = null;
    /**
     * SQL text from MIViewProcess.loadViewSQL; a null result is never stored, so it is retried on
     * the next call.
     */
    private Map<Integer, String> viewSqls = null;

    private ViewCache() {
        viewBeans = new HashMap<Integer, ReportViewBean>();
        childElementsByView = new HashMap<Integer, Map<String, ViewElementWrapperBean>>();
        fieldTemplatesByView = new HashMap<Integer, Map<Integer, ReportFieldTemplateBean>>();
        viewIdByPublishUUID = new HashMap<String, Integer>();
        cachedFlags = new HashMap<Integer, Boolean>();
        compositeFlags = new HashMap<Integer, Boolean>();
        cachedViews = new HashMap<Integer, ReportViewBean>();
        compositeViews = new HashMap<Integer, ReportViewBean>();
        viewSqls = new HashMap<Integer, String>();
    }

    /**
     * Synchronized so that callers racing on first use create only one instance; the null check
     * inside is what stops a second construction.
     */
    public static synchronized void initialise() {
        if (instance == null) {
            instance = new ViewCache();
        }
    }

    /**
     * Empties every map under the viewBeans lock only, without the filter cache purge, report
     * definition cleanup or cluster notice that removeView performs per view.
     */
    @Deprecated
    public void clear() {
        synchronized (viewBeans) {
            viewBeans.clear();
            childElementsByView.clear();
            fieldTemplatesByView.clear();
            viewIdByPublishUUID.clear();
            cachedFlags.clear();
            compositeFlags.clear();
            cachedViews.clear();
            compositeViews.clear();
            viewSqls.clear();
        }
    }

    /**
     * The unlocked check skips synchronization once the instance exists; a race between first
     * callers is settled inside initialise.
     */
    public static ViewCache getInstance() {
        if (instance == null) {
            initialise();
        }
        return instance;
    }

    /**
     * Passes a null action down, so any database work during removal uses connections opened by
     * the callees, and other cluster members are notified.
     */
    public void removeView(Integer viewId) {
        if (viewId == null) {
            return;
        }
        removeView(null, viewId, true);
    }

    public void removeView(DBAction action, Integer viewId) {
        if (viewId == null) {
            return;
        }
        removeView(action, viewId, true);
    }

    /**
     * All maps for the view are emptied in one viewBeans critical section, keeping the removed
     * child element and template maps for the work done after the lock is released. Each child
     * view is then removed with the same action and flag. A view reached a second time, for
     * example in a cycle where view A lists B and B lists A, no longer has a child map, so the
     * recursion stops.
     */
    public void removeView(DBAction action, Integer viewId, boolean sendClusterMessage) {
        if (viewId == null) {
            return;
        }
        Map<String, ViewElementWrapperBean> childEles = null;
        Map<Integer, ReportFieldTemplateBean> viewFieldTemplates = null;

        synchronized (viewBeans) {
            ReportViewBean view = viewBeans.get(viewId);
            // The bean must be read before it is removed because the UUID index is keyed by the
            // bean's publish UUID, not by view id.
            if (view != null && view.getPublishUUID() != null) {
                viewIdByPublishUUID.remove(view.getPublishUUID());
            }
            viewBeans.remove(viewId);
            viewFieldTemplates = fieldTemplatesByView.remove(viewId);
            // Takes the same monitors that isViewCached and isViewComposite hold when storing, so
            // a flag and its view are always removed together.
            synchronized (cachedFlags) {
                cachedFlags.remove(viewId);
                cachedViews.remove(viewId);
            }
            synchronized (compositeFlags) {
                compositeFlags.remove(viewId);
                compositeViews.remove(viewId);
            }
            viewSqls.remove(viewId);
            childEles = childElementsByView.remove(viewId);
        }

        // Runs outside the lock, so each recursive call takes the viewBeans monitor afresh for its
        // child view.
        if (childEles != null) {
            // Remove any views that this one is dependent on...
            for (ViewElementWrapperBean childEle : childEles.values()) {
                removeView(action, childEle.getReportView().getViewId(), sendClusterMessage);
            }
        }

        // Clean out the filter cache for the view...
        if (viewFieldTemplates != null) {
            // A Set makes each filter group be purged once. For example, templates with group
            // codes "12", "12" and "abc" yield {12}, because the empty catch skips codes that do
            // not parse.
            Set<Integer> viewFilterGroups = new HashSet<Integer>();
            for (ReportFieldTemplateBean fieldTemplate : viewFieldTemplates.values()) {
                if ("VIEWLEVELFILTER".equals(fieldTemplate.getRefRltshpTypeCode())) {
                    try {
                        viewFilterGroups.add(Integer.parseInt(fieldTemplate.getGroupCode()));
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
            for (Integer viewFilterGroup : viewFilterGroups) {
                CachedFilterCache.getInstance().removeCacheFiltersForViewFilterGroup(viewFilterGroup, true);
            }
        }

        // Double check that the report definition cache doesn't still have something defined for this view id...
        ReportDefinitionCache.getInstance().removeReportDefinitionByView(action, viewId, false);

        // Recursive child removals receive the same flag, so when it is true each child view sends
        // its own notice. A null ClusterManagement instance means no notice is sent.
        if (sendClusterMessage) {
            // Notify any other cluster members...
            ClusterManagement cluster = ClusterManagement.getInstance();
            if (cluster != null) {
                cluster.notifyViewCacheObjectRemoval(viewId);
            }
        }
    }

    /**
     * First scans cached views through getViewForFieldTemplate. If none holds the id, the template
     * row is read to learn its view id and that view is loaded into the cache. When the view's
     * templates are already cached, the cached instance replaces the row just read; otherwise the
     * row itself is returned. Load errors are logged and leave the result null.
     */
    public ReportFieldTemplateBean findReportFieldTemplate(DBAction action, Integer reportFieldTemplateId) {
        ReportFieldTemplateBean reportFieldTemplate = null;

        ReportViewBean view = getViewForFieldTemplate(action, reportFieldTemplateId);

        if (view == null) {
            // Otherwise, load it from the database...

            DBAction own = null;
            try {
                // own records only a connection opened here, so the finally block disconnects it
                // and never the caller's action.
                reportFieldTemplate = new ReportFieldTemplateManager().selectReportFieldTemplate(action != null ? action : (own = new DBAction()), reportFieldTemplateId);
            } catch (Exception e) {
                logger.error("Error loading ReportFieldTemplate.");
                e.printStackTrace();
            } finally {
                if (own != null) own.disconnect();
            }

            if (reportFieldTemplate != null) {
                loadReportView(action, reportFieldTemplate.getViewId());
                Map<Integer, ReportFieldTemplateBean> viewFieldTemplates = fieldTemplatesByView.get(reportFieldTemplate.getViewId());
                if (viewFieldTemplates != null) {
                    reportFieldTemplate = viewFieldTemplates.get(reportFieldTemplateId);
                }
            }
        } else {
            Map<Integer, ReportFieldTemplateBean> viewFieldTemplates = fieldTemplatesByView.get(view.getViewId());
            if (viewFieldTemplates != null) {
                reportFieldTemplate = viewFieldTemplates.get(reportFieldTemplateId);
            }
        }

        return reportFieldTemplate;
    }

    /**
     * Answers from compositeFlags when present. Otherwise it reads the view from the database,
     * bypassing viewBeans, and stores true with the bean only for type COMPOSITE. A missing view
     * is stored as false. Query exceptions propagate and nothing is memoised.
     */
    public boolean isViewComposite(DBAction action, Integer viewId) throws Exception {
        Boolean flag = compositeFlags.get(viewId);
        if (flag != null) {
            return flag;
        } else {
            // Only a DBAction created here is disconnected, leaving a caller's action open for its
            // own transaction; disconnect errors are logged, not thrown.
            boolean actionGiven = (action != null);
            ReportViewBean view = null;
            try {
                if (!actionGiven) {
                    action = new DBAction();
                }

                view = new ReportViewManager().selectReportView(action, viewId);

            } finally {
                try {
                    if (!actionGiven && action != null) action.disconnect();
                } catch (Exception e) {
                    logger.error("Error: " + e, e);
                }
            }

            synchronized (compositeFlags) {
                if (view != null && "COMPOSITE".equals(view.getViewTypeCode())) {
                    compositeFlags.put(viewId, true);
                    flag = true;
                    compositeViews.put(viewId, view);
                } else {
                    compositeFlags.put(viewId, false);
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * Memoises whether the view has at least one child of relation type CACHED. If it has two, for
     * example, the flag is true and the first bean in the returned list is stored for
     * getCachedView. Query exceptions propagate before anything is stored.
     */
    public boolean isViewCached(DBAction action, Integer viewId) throws Exception {
        Boolean flag = cachedFlags.get(viewId);
        if (flag != null) {
            return flag;
        } else {
            // Same connection handling as isViewComposite: a caller's action stays open and an
            // action opened here is always disconnected.
            boolean actionGiven = (action != null);
            ArrayList<ReportViewBean> cachedViewBeans = null;
            try {
                if (!actionGiven) {
                    action = new DBAction();
                }

                // Check for the existence of at least one CACHED child element...
                cachedViewBeans = new ReportViewManager().selectChildViews(action, viewId, "CACHED");

            } finally {
                try {
                    if (!actionGiven && action != null) action.disconnect();
                } catch (Exception e) {
                    logger.error("Error: " + e, e);
                }
            }

            synchronized (cachedFlags) {
                if (cachedViewBeans.size() == 0) {
                    cachedFlags.put(viewId, false);
                    flag = false;
                } else {
                    cachedFlags.put(viewId, true);
                    flag = true;
                    cachedViews.put(viewId, cachedViewBeans.get(0));
                }
            }
        }
        return flag;
    }

    /**
     * Goes through the caching getReportView, so a null, zero or unknown id gives false instead of
     * an exception.
     */
    public boolean isViewReportFromReport(DBAction action, Integer viewId) throws Exception {
        ReportViewBean reportView = getReportView(action, viewId);
        if (reportView == null) {
            return false;
        }
        return ("REPORT".equals(reportView.getViewTypeCode()));
    }

    /**
     * The values are copied to a list under the lock and each bean is duplicated before the lock
     * is released, so the returned map shares no view beans with the cache.
     */
    @Deprecated
    public Map<Integer, ReportViewBean> getReportViewMap() {
        Map<Integer, ReportViewBean> viewBeansCopy = null;
        synchronized (viewBeans) {
            List<ReportViewBean> toCopy = new ArrayList<ReportViewBean>(viewBeans.values());
            viewBeansCopy = new HashMap<Integer, ReportViewBean>();

            for (ReportViewBean view : toCopy) {
                viewBeansCopy.put(view.getViewId(), copyView(view));
            }
        }
        return viewBeansCopy;
    }

    /**
     * Holding the cachedFlags monitor across the check and the read means no store or removal of
     * these entries can slip in between, since those writes take the same monitor. Returns null
     * when the view has no CACHED child.
     */
    public ReportViewBean getCachedView(DBAction action, Integer viewId) throws Exception {
        ReportViewBean cachedView = null;
        synchronized (cachedFlags) {
            if (!cachedFlags.containsKey(viewId)) {
                isViewCached(action, viewId);
            }
            cachedView = copyView(cachedViews.get(viewId));
        }
        return cachedView;
    }

    /**
     * Same pattern as getCachedView. The result is a copy of the view itself when its type is
     * COMPOSITE, and null otherwise.
     */
    public ReportViewBean getCompositeView(DBAction action, Integer viewId) throws Exception {
        ReportViewBean compositeView = null;

        synchronized (compositeFlags) {
            if (!compositeFlags.containsKey(viewId)) {
                isViewComposite(action, viewId);
            }
            compositeView = copyView(compositeViews.get(viewId));
        }

        return compositeView;
    }

    /**
     * Always queries the database and never reads viewBeans first. The result replaces any bean
     * cached under this id.
     */
    public ReportViewBean getSpreadsheetReportView(DBAction action, Integer viewId) {
        if (viewId == null || Const.ZERO.equals(viewId)) {
            return null;
        }

        return copyView(loadSpreadsheetReportView(action, viewId));
    }

    /**
     * Unlike loadReportView, this does not index the view's publish UUID.
     */
    private ReportViewBean loadSpreadsheetReportView(DBAction action, Integer viewId) {
        boolean actionGiven = (action != null);
        try {
            if (!actionGiven) {
                action = new DBAction();
            }
            ReportViewBean view = new ReportViewManager().selectSpreadsheetReportView(action, viewId);
            if (view != null) {
                synchronized (viewBeans) {
                    viewBeans.put(viewId, view);
                }
            }
            return copyView(view);
        } catch (Exception e) {
            logger.error("Error loading ReportView record: " + e);
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (!actionGiven && action != null) action.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * A hit returns a duplicate of the cached bean and a miss loads and caches it, so edits made
     * by a caller never reach the cache.
     */
    public ReportViewBean getReportView(DBAction action, Integer viewId) {
        if (viewId == null || Const.ZERO.equals(viewId)) {
            return null;
        }

        ReportViewBean view = viewBeans.get(viewId);
        if (view == null) {
            view = loadReportView(action, viewId);
        }
        return copyView(view);
    }

    /**
     * Exceptions are logged and give null, so a database failure looks like a missing view to
     * callers. Null results are not cached, so a later call tries the query again.
     */
    private ReportViewBean loadReportView(DBAction action, Integer viewId) {
        boolean actionGiven = (action != null);
        try {
            if (!actionGiven) {
                action = new DBAction();
            }
            ReportViewBean view = new ReportViewManager().selectReportView(action, viewId);
            if (view != null) {
                synchronized (viewBeans) {
                    viewBeans.put(viewId, view);
                    // Keeps the UUID index in step with viewBeans so that UUID lookups can be
                    // served from the cache.
                    viewIdByPublishUUID.put(view.getPublishUUID(), viewId);
                }
            }
            return copyView(view);
        } catch (Exception e) {
            logger.error("Error loading ReportView record: " + e);
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (!actionGiven && action != null) action.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Every public view getter passes its result through here; a null view stays null and anything
     * else is replaced by ReportViewBean.duplicate().
     */
    private ReportViewBean copyView(ReportViewBean view) {
        if (view == null) {
            return null;
        }
        return view.duplicate();
    }

    /**
     * Returns the view id indexed for the UUID, or null; it never loads from the database.
     */
    public Integer isUUIDCached(String publishUUID) {
        return viewIdByPublishUUID.get(publishUUID);
    }

    /**
     * When the UUID is not indexed, viewId is null. HashMap.get(null) then finds nothing, so the
     * lookup falls through to a database load by UUID.
     */
    public ReportViewBean getReportView(DBAction action, String publishUUID) {
        if (publishUUID == null) {
            return null;
        }

        ReportViewBean view = null;
        Integer viewId = viewIdByPublishUUID.get(publishUUID);
        // Reads viewBeans without the lock; a miss only leads to a reload.
        view = viewBeans.get(viewId);
        if (view == null) {
            view = loadReportViewByUUID(action, publishUUID);
        }
        return copyView(view);
    }

    private ReportViewBean loadReportViewByUUID(DBAction action, String publishUUID) {
        boolean actionGiven = (action != null);
        try {
            if (!actionGiven) {
                action = new DBAction();
            }
            ReportViewBean view = new ReportViewManager().selectReportView(action, publishUUID);
            if (view != null) {
                synchronized (viewBeans) {
                    viewBeans.put(view.getViewId(), view);
                    viewIdByPublishUUID.put(view.getPublishUUID(), view.getViewId());
                }
            }
            return copyView(view);
        } catch (Exception e) {
            logger.error("Error loading ReportView record: " + e);
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (!actionGiven && action != null) action.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Scans a snapshot of every cached view, so the lock is not held while templates load. Each
     * view's active OPEN templates are fetched, loading any not yet cached. The first view in
     * HashMap order whose map holds the id is returned. Because only OPEN templates are checked, a
     * template with any other status is not found here, and findReportFieldTemplate falls back to
     * the database.
     */
    public ReportViewBean getViewForFieldTemplate(DBAction action, Integer reportFieldTemplateId) {
        ReportViewBean reportView = null;

        List<ReportViewBean> views = null;
        synchronized (viewBeans) {
            views = new ArrayList<ReportViewBean>(viewBeans.values());
        }
        for (ReportViewBean view : views) {
            Map<Integer, ReportFieldTemplateBean> viewFieldTemplates = getReportFieldTemplates(action, view.getViewId(), null, true);
            if (viewFieldTemplates != null && viewFieldTemplates.get(reportFieldTemplateId) != null) {
                // The view must be copied so that the cached view isn't modified...
                reportView = copyView(view);
                break;
            }
        }

        return reportView;
    }

    /**
     * Returns the map stored in childElementsByView when present. It returns null when the parent
     * view is missing, its type has no child elements, or loading fails. No connection context is
     * passed to the loader.
     */
    public Map<String, ViewElementWrapperBean> getChildElements(DBAction action, DBAction dropDown, Integer viewId) {
        if (viewId == null || Const.ZERO.equals(viewId)) {
            return null;
        }

        Map<String, ViewElementWrapperBean> childElements = childElementsByView.get(viewId);
        if (childElements == null) {
            childElements = loadChildElements(action, dropDown, viewId, null);
        }

        return childElements;
    }

    public Map<String, ViewElementWrapperBean> getChildElements(DBAction action, DBAction dropDown, Integer viewId,
            ConnectionContext connectionContext) {

        if (viewId == null || Const.ZERO.equals(viewId)) {
            return null;
        }

        Map<String, ViewElementWrapperBean> childElements = childElementsByView.get(viewId);
        if (childElements == null) {
            childElements = loadChildElements(action, dropDown, viewId, connectionContext);

        }

        return childElements;
    }

    /**
     * Returns null when the map is unavailable or elementId is null; the key is the element's view
     * id as a String.
     */
    public ViewElementWrapperBean getChildElement(DBAction action, DBAction dropDown, Integer viewId, Integer elementId,
            ConnectionContext connectionContext) {

        ViewElementWrapperBean childElement = null;

        Map<String, ViewElementWrapperBean> childElements = getChildElements(action, dropDown, viewId, connectionContext);
        if (childElements != null && elementId != null) {
            childElement = childElements.get(elementId.toString());
        }

        return childElement;
    }

    /**
     * Builds one wrapper per child view of relation types CHILDELEMENT and VIRTUAL. Each wrapper
     * gets filters, joins, templates, an optional incremental key, a name map, available fields
     * depending on type, and a dialog position. Joins pointing at missing elements are deleted,
     * the action's work is committed, and the map is cached if the parent view is still in
     * viewBeans. dropDown is a second connection on the parent view's source.
     */
    private Map<String, ViewElementWrapperBean> loadChildElements(DBAction action, DBAction dropDown, Integer viewId,
            ConnectionContext connectionContext) {

        boolean actionGiven = (action != null);
        boolean dropDownGiven = (dropDown != null);
        DBAction virtualAction = null;
        ResultSet rs = null, rs2 = null;

        try {
            if (!actionGiven) {
                action = new DBAction();
            }
            // May load and cache the parent view using this action, which the final cache step
            // requires.
            ReportViewBean view = getReportView(action, viewId);

            if (view == null) {
                return null;
            }

            // Only these five parent types have child elements; any other type returns null before
            // the dropDown connection is opened.
            if (!"DRAGANDDROP".equals(view.getViewTypeCode()) && !"COMPOSITE".equals(view.getViewTypeCode())
                    && !"CACHED".equals(view.getViewTypeCode()) &&
                    !"EXCELREPORT".equals(view.getViewTypeCode()) &&
                    !"SPREADSHEET".equals(view.getViewTypeCode())) {
                return null;
            } else if (!dropDownGiven) {
                // If no second DBAction Object was supplied, then create one directly off the main action...
                dropDown = new DBAction(action, view.getSourceId(), "Load Child Elements", false, connectionContext);
            }

            ReportViewManager viewManager = new ReportViewManager();

            ReportViewRltshpManager reportViewRltshpManager = new ReportViewRltshpManager();

            // CHILDELEMENT children are listed first and VIRTUAL ones appended. Both go into one
            // map keyed by child view id, so an id listed twice keeps the later wrapper.
            ArrayList<ReportViewBean> childElementBeans = viewManager.selectChildViews(action, viewId,
                    "CHILDELEMENT");

            childElementBeans.addAll(viewManager.selectChildViews(action, viewId, "VIRTUAL"));

            // Reads display properties such as "x=120,y=45,open=true" as x 120, y 45 and display
            // status "true". find() matches anywhere in the string, and both positions stay zero
            // when the text is absent or does not match.
            Pattern childEleDialogPattern = Pattern.compile("x=(\\d+),y=(\\d+),open=([^,]*)");
            Matcher childEleDialogMatcher = null;

            ReportViewBean childEleBean = null;
            ViewElementWrapperBean childEle = null;
            ArrayList<ReportViewRltshpBean> reportViewRltshps = null;
            ReportViewRltshpBean incrementalKey = null;
            Map<String, ViewElementWrapperBean> childEles = new HashMap<String, ViewElementWrapperBean>();
            HashMap<String, ReportFieldTemplateBean> fieldTemplateNames = null;
            DBType sourceType = null;
            ReportViewBean compositeSourceView = null;
            DBType compositeSourceType = null;

            for (int i = 0; i < childElementBeans.size(); i++) {
                childEleBean = childElementBeans.get(i);
                childEle = new ViewElementWrapperBean();
                childEle.setReportView(childEleBean);
                childEle.setFilters(reportViewRltshpManager.selectReportViewFilters(action, childEleBean.getViewId()));
                childEle.setJoins(reportViewRltshpManager.selectJoinRltshps(action, childEleBean.getViewId()));
                // Uses the four-argument overload without filtering, so the wrapper gets the
                // view's full cached template map.
                childEle.setReportFieldTemplates(getReportFieldTemplates(action, childEleBean.getViewId(), null, false));
                reportViewRltshps = reportViewRltshpManager.selectReportViewRltshps(action, childEleBean.getViewId(),
                        new String[]{"INCREMENTKEY"});
                // Only the first INCREMENTKEY relationship is used when several exist.
                if (reportViewRltshps.size() > 0) {
                    incrementalKey = reportViewRltshps.get(0);
                    childEle.setIncrementalLoadKey(incrementalKey);
                }

                // Keys are upper-cased column names for case-insensitive lookup; two templates
                // differing only in case leave the later one.
                fieldTemplateNames = new HashMap<String, ReportFieldTemplateBean>();
                for (ReportFieldTemplateBean fieldTemplates : childEle.getReportFieldTemplates().values()) {
                    fieldTemplateNames.put(fieldTemplates.getColumnName().toUpperCase(), fieldTemplates);
                }
                childEle.setReportFieldTemplateNameMap(fieldTemplateNames);

                // This branch depends on the child's own type, while the two below depend on the
                // parent's type. Errors while loading virtual columns are thrown, which aborts the
                // whole load through the outer catch. When the SQL is null, no columns are loaded.
                if (childEleBean.getViewTypeCode().equals("VIRTUAL")) {
                    childEle.setTableName(childEleBean.getViewDescription());
                    String virtualSql = MIViewProcess.loadViewSQL(action, childEleBean);
                    if (virtualSql != null) {
                        childEle.setVirtualTableSql(virtualSql);
                        ActionErrors loadingErrors = MIViewProcess.loadVirtualColumns(action, dropDown, childEle, false);
                        if (loadingErrors != null) {
                            throw new ActionErrorsException(loadingErrors);
                        }
                    }
                } else if ("DRAGANDDROP".equals(view.getViewTypeCode()) ||
                        "EXCELREPORT".equals(view.getViewTypeCode())) {
                    // Failures here are only logged, so the element is still added without its
                    // drag-and-drop fields.
                    try {
                        populateDragNDropFields(dropDown, childEleBean, childEle);
                    } catch (Exception e) {
                        logger.warn(e);
                        e.printStackTrace();
                    }
                } else if ("COMPOSITE".equals(view.getViewTypeCode())
                        || "CACHED".equals(view.getViewTypeCode())) {
                    // A composite or cached child points at an original view whose description
                    // serves as the table name and whose templates supply the available fields.
                    compositeSourceView = getReportView(action, childEleBean.getOriginalViewId());
                    // get table name and create a map of available fields...
                    childEle.setTableName(compositeSourceView.getViewDescription());
                    sourceType = DBConnectionManager.getInstance().getDbType(view.getSourceId());
                    compositeSourceType = DBConnectionManager.getInstance().getDbType(compositeSourceView.getSourceId());

                    Map<Integer, ReportFieldTemplateBean> availableFields = getReportFieldTemplates(action, childEleBean
                            .getOriginalViewId(), null, false);
                    String fieldTemplateCode = null;
                    // For a COMPOSITE parent whose source database type differs from the original
                    // view's, a CUSTOMFUNCTION template is skipped; under a CACHED parent the same
                    // template is kept. PARAMETER fields are dropped only for COMPOSITE parents.
                    for (ReportFieldTemplateBean fieldTemplate : availableFields.values()) {
                        fieldTemplateCode = fieldTemplate.getRefRltshpTypeCode();
                        // SQL and filter fields are never made available; a composite view also leaves out
                        // parameters, and source specific functions when the sources' database types differ
                        if ("SQL".equals(fieldTemplateCode) || "FILTER".equals(fieldTemplate.getFieldTypeCode())
                                || "COMPOSITE".equals(view.getViewTypeCode())
                                && ("PARAMETER".equals(fieldTemplate.getFieldTypeCode())
                                || compositeSourceType != sourceType
                                && ("CUSTOMFUNCTION".equals(fieldTemplateCode)
                                || "SQLFILTER".equals(fieldTemplateCode)
                                || "SQL".equals(fieldTemplateCode)
                                || "DATEHIERARCHY".equals(fieldTemplateCode)))) {
                            continue;
                        }
                        // Maps column name to data type code; a later template with the same
                        // column name overwrites the earlier one.
                        childEle.getAvailableFields().put(fieldTemplate.getColumnName(), fieldTemplate.getDataTypeCode());
                    }
                }

                // Set the x and y positions (if any are set)
                childEle.setXposition(Const.ZERO);
                childEle.setYposition(Const.ZERO);
                if (childEleBean.getDisplayProperties() != null) {
                    childEleDialogMatcher = childEleDialogPattern.matcher(childEleBean.getDisplayProperties());
                    if (childEleDialogMatcher.find()) {
                        childEle.setXposition(Integer.valueOf(childEleDialogMatcher.group(1)));
                        childEle.setYposition(Integer.valueOf(childEleDialogMatcher.group(2)));
                        childEle.setDisplayStatus(childEleDialogMatcher.group(3));
                    }
                }

                childEles.put(childEleBean.getViewId().toString(), childEle);
            }

            // Clean up any joins that reference child elements that have since been removed...
            Iterator<ReportViewRltshpBean> joinsIter = null;
            ReportViewRltshpBean join = null;
            // Each join must have both its parent and child view among the loaded elements.
            // Otherwise it is deleted from the database through action and removed from the
            // wrapper's join map through the iterator, which avoids a concurrent modification
            // error.
            for (ViewElementWrapperBean childEleToClean : childEles.values()) {
                joinsIter = childEleToClean.getJoins().values().iterator();
                while (joinsIter.hasNext()) {
                    join = joinsIter.next();
                    if (!childEles.containsKey(join.getParentViewId().toString())
                            || !childEles.containsKey(join.getChildViewId().toString())) {
                        logger.debug("Invalid join detected");
                        reportViewRltshpManager.deleteReportViewRltshp(action, join.getReportViewRltshpId());
                        joinsIter.remove();
                    }
                }
            }

            // Commits the join deletions made through action; the dropDown connection is not
            // committed here.
            action.commit();

            // Cache...
            synchronized (viewBeans) {
                // If removeView dropped the parent view during this load, the map is still
                // returned but not cached, so an evicted view gets no orphan entry.
                if (viewBeans.containsKey(viewId)) {
                    childElementsByView.put(viewId, childEles);
                }
            }

            return childEles;

        } catch (Exception e) {
            logger.error("Error loading view child elements: " + e);
            e.printStackTrace();
            return null;

        } finally {

            // Each cleanup step has its own try so one failing close cannot skip the rest;
            // dropDown and action are disconnected only when they were created here.
            try {
                if (rs2 != null && virtualAction != null) virtualAction.closeResultSet(rs2);
            } catch (Exception e) {
                logger.error(e);
            }

            try {
                if (rs != null && dropDown != null) dropDown.closeResultSet(rs);
            } catch (Exception e) {
                logger.error(e);
            }

            try {
                if (virtualAction != null && virtualAction != dropDown) virtualAction.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }

            try {
                if (!dropDownGiven && dropDown != null) dropDown.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }

            try {
                if (!actionGiven && action != null) action.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Turns ActionErrors from the view process into an exception so the caller can decide whether
     * to log it or abort.
     */
    private static void populateDragNDropFields(DBAction dropDown,
            ReportViewBean childEle, ViewElementWrapperBean reportViewWrapper) throws Exception {

        ActionErrors errors = MIViewProcess.populateDragNDropAvailableViewFields(dropDown, childEle, reportViewWrapper);
        if (null != errors) {
            throw new ActionErrorsException(errors);
        }
    }

    /**
     * Defaults updateCache to true, so a missing or empty cached entry is loaded from the
     * database.
     */
    public Map<Integer, ReportFieldTemplateBean> getReportFieldTemplates(DBAction action, Integer viewId,
            Integer subViewId, boolean activeAndOpenOnly) {
        return getReportFieldTemplates(action, viewId, subViewId, activeAndOpenOnly, true);
    }

    /**
     * With no subViewId and activeAndOpenOnly false, it returns the stored map itself. Otherwise
     * it filters a new HashMap so the cached set is never trimmed. An empty cached map counts as
     * missing. With updateCache false and nothing cached, it returns null.
     */
    public Map<Integer, ReportFieldTemplateBean> getReportFieldTemplates(DBAction action, Integer viewId,
            Integer subViewId, boolean activeAndOpenOnly, boolean updateCache) {
        if (viewId == null || Const.ZERO.equals(viewId)) {
            return null;
        }
        // check fieldTemplate cache here.
        Map<Integer, ReportFieldTemplateBean> fieldTemplates = fieldTemplatesByView.get(viewId);
        if ((fieldTemplates == null || fieldTemplates.isEmpty()) && updateCache) {
            fieldTemplates = loadFieldTemplates(action, viewId);
        }
        if (fieldTemplates != null) {
            if (subViewId != null || activeAndOpenOnly) {
                fieldTemplates = new HashMap<Integer, ReportFieldTemplateBean>(fieldTemplates);

                Iterator<ReportFieldTemplateBean> fieldTemplatesIterator = fieldTemplates.values().iterator();
                while (fieldTemplatesIterator.hasNext()) {
                    ReportFieldTemplateBean fieldTemplate = fieldTemplatesIterator.next();
                    // For example, a subViewId of 7 keeps only templates whose getSubViewId equals
                    // 7, so a template with a null subview id is removed.
                    if (subViewId != null && !subViewId.equals(fieldTemplate.getSubViewId())) {
                        fieldTemplatesIterator.remove();
                        continue;
                    }

                    // DISCONNECTED templates are removed whenever filtering runs, even with
                    // activeAndOpenOnly false; with subViewId 3 and no active filter, a
                    // DISCONNECTED template in subview 3 is still dropped.
                    if ((activeAndOpenOnly && !"OPEN".equals(fieldTemplate.getStatusCode()))
                            || "DISCONNECTED".equals(fieldTemplate.getStatusCode())) {
                        fieldTemplatesIterator.remove();
                        continue;
                    }
                }
            }
        }

        return fieldTemplates;
    }

    /**
     * Loads every template of the view with no subview or status filter. The result is cached only
     * while the view is in viewBeans; otherwise it is returned uncached, and each call for that
     * view queries again.
     */
    private Map<Integer, ReportFieldTemplateBean> loadFieldTemplates(DBAction action, Integer viewId) {
        boolean actionGiven = (action != null);
        try {
            if (!actionGiven) {
                action = new DBAction();
            }
            ReportFieldTemplateManager manager = new ReportFieldTemplateManager();
            Map<Integer, ReportFieldTemplateBean> fieldTemplates = manager.selectReportFieldTemplates(action, viewId, null,
                    false);
            if (fieldTemplates != null) {
                synchronized (viewBeans) {
                    if (viewBeans.containsKey(viewId)) {
                        fieldTemplatesByView.put(viewId, fieldTemplates);
                    }
                }
            }
            return fieldTemplates;
        } catch (Exception e) {
            logger.error("Error loading ReportView record: " + e);
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (!actionGiven && action != null) action.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Counts only the entries in viewBeans, not the flag or derived maps.
     */
    public int getReportViewMapSize() {
        return viewBeans.size();
    }

    /**
     * SQL is memoised only while the view is in viewBeans and only when loadViewSQL returns a
     * value, so a null result is recomputed on the next call.
     */
    public String getViewSQL(DBAction action, Integer viewId) {
        if (viewId == null || Const.ZERO.equals(viewId)) {
            return null;
        }

        // Return previously loaded SQL, if any
        String cachedViewSQL = viewSqls.get(viewId);
        if (cachedViewSQL != null) {
            return cachedViewSQL;
        }

        ReportViewBean view = getReportView(action, viewId);
        if (view == null) {
            return null;
        }

        String viewSQL = MIViewProcess.loadViewSQL(action, view);
        if (viewSQL != null) {
            synchronized (viewBeans) {
                if (viewBeans.containsKey(viewId)) {
                    viewSqls.put(viewId, viewSQL);
                }
            }
        }

        return viewSQL;
    }

    /**
     * Looks for a cached view whose parent view id equals reportId. The keys are copied under the
     * lock and scanned without it, in HashSet order, so if two cached views share that parent
     * either may be returned. A miss falls back to ReportFromReportProcess.
     */
    public Integer getViewIdForViewBasedOnReport(DBAction action, Integer reportId) {
        if (reportId == null || Const.ZERO.equals(reportId)) {
            return null;
        }

        Set<Integer> viewIds = new HashSet<Integer>();
        synchronized (viewBeans) {
            viewIds.addAll(viewBeans.keySet());
        }
        Iterator<Integer> viewIdIterator = viewIds.iterator();
        Integer viewId = null;
        ReportViewBean view = null;
        while (viewIdIterator.hasNext()) {
            viewId = viewIdIterator.next();
            view = viewBeans.get(viewId);
            if (view != null && reportId.equals(view.getParentViewId())) {
                return viewId;
            }
        }

        // The view wasn't found in the cache, so look it up
        return ReportFromReportProcess.getViewIdForReport(action, reportId);
    }

    /**
     * Nothing is cached here; every call delegates to DBConnectionManager.
     */
    public ReportViewSourceBean getSourceBean(DBAction action, Integer reportViewId) throws Exception {
        return DBConnectionManager.getInstance().getReportViewSourceBean(action, reportViewId);
    }

}
