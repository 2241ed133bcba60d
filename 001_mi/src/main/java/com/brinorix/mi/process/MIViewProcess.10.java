package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * This class contains the business logic for managing reporting views
 */
public class MIViewProcess {
    private static final Logger logger = Logger.getLogger(MIViewProcess.class);

    /**
     * Lock name used while cloning.
     */
    private static final String lockCloningKey = "LOCK_CLONING";


    /**
     * Delete Spread sheet View.
     * @param dba DBAction to use for connection.
     * @param form MIForm to get Display record from.
     * @param sb SessionBean to bet user properties from.
     * @return ActionErrors, or null on success.
     */
    public static ActionErrors deleteCsvTableView(DBAction dba, MIForm form, SessionBean sb) {
        DBAction actionShared = null;
        logger.debug("Entering deleteCsvTableView()");

        try {
            // The connection is disconnected in the finally block whether it came from the caller
            // or was created here. Callers cannot reuse a passed DBAction after this returns.
            if (dba == null) {
                dba = new DBAction();
            }

            ReportViewManager rvm = new ReportViewManager();
            TaskScheduleManager tsm = new TaskScheduleManager();
            ReportHeaderManager rhm = new ReportHeaderManager();

            Iterator<ReportViewBean> iter = form.getResultMap().values().iterator();
            ReportViewBean csvRvb = form.getCsvRvb();
            List<ReportHeaderBean> headerList = null;
            Map<Integer, List<ReportHeaderBean>> headerMap;
            // One GMT calendar stamps every row changed in this call, so all the deletions share
            // the same modification time.
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            Map<String, Object> eventMap = null;
            ViewCache vc = ViewCache.getInstance();
            Collection<ReportViewBean> childViews = null;
            ReportViewSourceBean sourceBean = null;

            //Mark the CSV view as deleted
            eventMap = new HashMap<>();
            // The event map is filled before the status is set to DELETED, so the event records
            // the previous status.
            eventMap.put("name", csvRvb.getViewDescription());
            eventMap.put("access", csvRvb.getAccessCode());
            eventMap.put("status", csvRvb.getViewStatusCode());

            csvRvb.setViewStatusCode("DELETED");
            csvRvb.setIpLastModifier(form.getIpPerson());
            csvRvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
            csvRvb.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
            csvRvb.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
            rvm.updateReportView(dba, csvRvb);
            csvRvb.resetEBChangeStat();

            //Create event to log the deletion
            MIReportProcess.createEvent(dba, "REPORTADMIN", "VIEWDELETE", eventMap,
                sb.getPrsnBean().getIpPerson(), csvRvb.getViewId(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), csvRvb.getViewId());

            vc.removeView(csvRvb.getViewId());

            //remove the scheduled task if exists
            tsm.deleteTaskSchedule(dba, "COMPOSITEVIEW", "VIEWID", csvRvb.getViewId(), sb.getOrgBean().getIpOrg());

            //remove cached views for csv-views
            childViews = rvm.selectChildViews(dba, csvRvb.getViewId(), "CACHED");
            // Cached child views are soft-deleted the same way, and their caches and schedules are
            // cleared too.
            for (ReportViewBean cachedView : childViews) {
                cachedView.setViewStatusCode("DELETED");
                cachedView.setIpLastModifier(form.getIpPerson());
                cachedView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
                cachedView.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
                cachedView.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
                rvm.updateReportView(dba, cachedView);
                vc.removeView(cachedView.getViewId());
                tsm.deleteTaskSchedule(dba, "COMPOSITEVIEW", "VIEWID", cachedView.getViewId(), sb.getOrgBean().getIpOrg());
            }

            //Drop the CSV table.
            sourceBean = vc.getSourceBean(dba, csvRvb.getSourceId());
            // The backing table is dropped only for EXCELREPORT and SPREADSHEET views whose source
            // is not OPENEDGE. A failed drop is only logged and does not stop the deletion.
            if (csvRvb.getViewTypeCode().equals("EXCELREPORT") || csvRvb.getViewTypeCode().equals("SPREADSHEET")) {
                if (!"OPENEDGE".equals(sourceBean.getDatabaseTypeCode())) {
                    ActionErrors ae = MIViewProcess.dropCsvTable2(csvRvb, dba);
                    if (ae != null) {
                        logger.debug("Failed to drop the CSV table");
                    }
                }
            }

            //Delete the related views in the result map
            while (iter.hasNext()) {
                ReportViewBean rvb = iter.next();
                //Cleanup VIEW
                eventMap = new HashMap<>();
                eventMap.put("name", rvb.getViewDescription());
                eventMap.put("access", rvb.getAccessCode());
                eventMap.put("status", rvb.getViewStatusCode());

                rvb.setViewStatusCode("DELETED");
                rvb.setIpLastModifier(form.getIpPerson());
                rvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
                rvb.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
                rvb.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
                rvm.updateReportView(dba, rvb);

                //Cleanup Reports
                ArrayList<Integer> viewIds = new ArrayList<>();
                viewIds.add(rvb.getViewId());
                // A null header map or a missing entry for this view means it has no reports to
                // delete.
                headerMap = rhm.selectReportHeaders(dba, viewIds);
                headerList = null;
                if (headerMap != null) {
                    headerList = headerMap.get(rvb.getViewId());
                }
                if (headerList != null) {
                    for (ReportHeaderBean hb : headerList) {
                        MIReportProcess.deleteReport(dba, hb, form.getIpPerson(), form.getIpPrimaryOrg(), form.getIpOrg());
                    }
                }

                //Create event to log the deletion
                MIReportProcess.createEvent(dba, "REPORTADMIN", "VIEWDELETE", eventMap,
                    sb.getPrsnBean().getIpPerson(), rvb.getViewId(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), rvb.getViewId());

                vc.removeView(rvb.getViewId());

                //remove the scheduled task if exists
                tsm.deleteTaskSchedule(dba, "COMPOSITEVIEW", "VIEWID", rvb.getViewId(), sb.getOrgBean().getIpOrg());

                //remove cached views for csv-views
                childViews = rvm.selectChildViews(dba, rvb.getViewId(), "CACHED");
                for (ReportViewBean cachedView : childViews) {
                    cachedView.setViewStatusCode("DELETED");
                    cachedView.setIpLastModifier(form.getIpPerson());
                    cachedView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
                    cachedView.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
                    cachedView.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
                    rvm.updateReportView(dba, cachedView);
                    vc.removeView(cachedView.getViewId());
                    tsm.deleteTaskSchedule(dba, "COMPOSITEVIEW", "VIEWID", cachedView.getViewId(), sb.getOrgBean().getIpOrg());
                }
            }

            // Errors from refreshing access are returned before the commit, so none of the
            // deletions are committed here. The finally block still disconnects.
            ActionErrors ae = MIReportProcess.refreshReportAccess(dba, form, sb);
            if (ae != null) {
                return ae;
            }

            // All status updates, report deletions, events and schedule removals are committed
            // together.
            dba.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return ae;
        } finally {
            try {
                if (dba != null) {
                    dba.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("deleteCsvTableView() completed successfully");
        return null;
    }

    /**
     * Load view with all the reporting views that use the table
     * @param dba DBAction to use for connection.
     * @param rvb ReportViewBean of the base table.
     * @param form MIForm to set the resulting information into.
     * @return ActionErrors, or null on success.
     */
    public static ActionErrors loadTableViewUsage(DBAction dba, ReportViewBean rvb, MIForm form) {
        DBAction actionShared = null;
        String fullTableName = null;
        logger.debug("Entering loadTableViewUsage()");

        try {
            if (dba == null) {
                dba = new DBAction();
            }

            logger.debug(" Loading Views for table: " + rvb.getViewName());
            ReportViewManager rvm = new ReportViewManager();

            //Get the quote charactor
            String quote = null;
            String quote_start = null;
            String quote_end = null;
            quote = MIReportProcess.getIdentifierQuoteString(dba, rvb.getSourceId());
            quote_start = quote;
            quote_end = quote;
            // A two-character quote string holds different opening and closing characters. For
            // example, "[]" gives "[" and "]". Any other length is used unchanged on both sides.
            if (quote.length() == 2) {
                quote_start = quote.substring(0,1);
                quote_end = quote.substring(1,2);
            }

            Map<String, Object> currTableMap = null;
            // Composite views skip the table lookup, so fullTableName stays null for them.
            if (!"COMPOSITE".equals(rvb.getViewTypeCode())) {
                //Find the table information for the view
                if ("SPREADSHEET".equals(rvb.getViewTypeCode())) {
                    //We are looking for a SpreadSheet view - we need to match the ViewId of the Spreadsheet to the CsvViewID
                    //of the form.getAvailableTables ResultMap
                    for (Map.Entry<String,Map<String, Object>> entry : form.getAvailableTables().entrySet()) {
                        Map<String, Object> item  = entry.getValue();

                        if (rvb.getViewId().equals(item.get("CSV_VIEWID"))) {
                            currTableMap = item;
                            break;
                        }
                    }
                } else {
                    // The available-tables map is looked up by the upper-cased view name. A
                    // spreadsheet is matched instead by its view id against CSV_VIEWID, and the
                    // first match wins. If nothing matches, currTableMap stays null and reading it
                    // throws, ending in the generic load error.
                    currTableMap = form.getAvailableTables().get(rvb.getViewName().toUpperCase());
                }

                //Build the full quoted table name
                String tcat = null;
                // tcat stays null unless the database needs a catalog prefix. The null check when
                // joining the name covers that case.
                if (dba.getDBInfo().requiresCatalogPrefixForSelect()) {
                    tcat = (String)currTableMap.get("TABLE_CAT");
                    if (tcat == null || tcat.trim().length() == 0) {
                        tcat = "";
                    } else {
                        tcat = quote_start + tcat + quote_end;
                    }
                }
                String tschm = (String)currTableMap.get("TABLE_SCHEM");
                if (tschm == null || tschm.trim().length() == 0) {
                    tschm = "";
                } else {
                    tschm = quote_start + tschm + quote_end;
                }
                String tnam = (String)currTableMap.get("TABLE_NAME");
                if (tnam == null || tnam.trim().length() == 0) {
                    tnam = "";
                } else {
                    tnam = quote_start + tnam + quote_end;
                }

                // Without a schema only the table name is used, even if a catalog was found. With
                // quote "[]", schema dbo and table SALES give [dbo].[SALES]. Adding catalog C
                // gives [C].[dbo].[SALES].
                if (tschm == null || tschm.trim().length() == 0) {
                    fullTableName = tnam;
                } else {
                    if (tcat == null || tcat.trim().length() == 0) {
                        fullTableName = tschm + "." + tnam;
                    } else {
                        fullTableName = tcat + "." + tschm + "." +tnam;
                    }
                }
            }

            //Select only the Child Eelments that are directly linked to the base table
            Map<Integer, ReportViewBean> selects =rvm.selectChildElementsByTableName(dba, fullTableName);
            selects = new ConcurrentHashMap<>(selects);

            //Select the parent views associated with the selects
            HashSet<Integer> parentIds = new HashSet<>();
            // The HashSet keeps each parent id once, however many child elements share it.
            for (ReportViewBean rvbs : selects.values()) {
              if (!parentIds.contains(rvbs.getParentViewId())) {
                  parentIds.add(rvbs.getParentViewId());
              }
            }
            Map<Integer, ReportViewBean> parents =rvm.selectReportViewsById(dba, parentIds);
            // The parents are copied into a ConcurrentHashMap because DRAFT entries are removed
            // while iterating its values(). Its weakly consistent iterator allows this, whereas
            // removing from a plain HashMap mid-loop would throw ConcurrentModificationException.
            parents = new ConcurrentHashMap<>(parents);

            //Leave out the parent views that are still DRAFT
            for (ReportViewBean rvbp : parents.values()) {
                // Parents still in DRAFT are left out, so the result holds only non-draft parent
                // views.
                if ("DRAFT".equals(rvbp.getViewStatusCode())) {
                    parents.remove(rvbp.getViewId());
                }
            }

            form.setResultMap(parents);

        } catch (ActionErrorsException e) {
            return e.getErrors();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return ae;
        } finally {
            try {
                if (dba != null) {
                    dba.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("loadTableViewUsage() completed successfully");
        return null;
    }

    /**
     * Save ReportView
     * @param dba DBAAction to use for connection.
     * @param form MIForm to set the resulting information into.
     * @param sb SessionBean to get user information.
     * @return ActionErrors
     */
    public static ActionErrors saveView(DBAction dba, MIForm form, SessionBean sb) {
        // This defaults to refreshing the cache and keeping the current publish UUID.
        return saveView(dba, form, sb, true, false);
    }

    /**
     * Save ReportView
     * @param dba DBAAction to use for connection.
     * @param form MIForm to set the resulting information into.
     * @param sb SessionBean to get user information.
     * @param refreshCache Refresh cache tree.
     * @param assignPublishUUID boolean If true, assign a new publish UUID.
     * @return ActionErrors
     */
    public static ActionErrors saveView(DBAction dba, MIForm form, SessionBean sb, boolean refreshCache, boolean assignPublishUUID) {
        // This saves the form's own view as the form's user.
        return saveView(dba, form.getRvb(), form, sb, refreshCache, assignPublishUUID, form.getIpPerson());
    }

    /**
     * Save ReportView
     * @param dba DBAAction to use for connection.
     * @param form MIForm to set the resulting information into.
     * @param sb SessionBean to get user information.
     * @param refreshCache Refresh cache tree.
     * @param assignPublishUUID boolean If true, assign a new publish UUID.
     * @param ipPerson Integer of the user that is performing the action.
     * @return ActionErrors
     */
    public static ActionErrors saveView(DBAction dba, ReportViewBean rvb, MIForm form, SessionBean sb, boolean refreshCache, boolean assignPublishUUID, Integer ipPerson) {
        DBAction actionShared = null;

        logger.debug("Entering saveView()");

        // actionShared is set only when the caller passes a connection. In that case this method
        // neither commits nor disconnects, and the caller owns the transaction. When dba is null,
        // a connection is opened here, committed on success and always disconnected.
        if (dba != null) {
            actionShared = dba;
        }

        try {
            // The cache entry is dropped before any database work, so it is gone even if the save
            // later fails.
            ViewCache.getInstance().removeView(rvb.getViewId());

            if (actionShared == null) {
                dba = new DBAction();
            }

            ReportViewManager rvm = new ReportViewManager();
            AccessLevelManager alm = new AccessLevelManager();

            Map<String, Object> eventMap = null;
            String eventCode = null;
            int defaultCachePeriod = 0;

            if (form != null && form.getDefaultCache() != null) {
                // The default cache is given in hours and stored in seconds. For example, 2
                // becomes 7200. A null form or a null default stores 0.
                defaultCachePeriod = form.getDefaultCache().intValue() * 3600;
            }

            rvb.setDefaultCachePeriod(new Integer(defaultCachePeriod));

            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            boolean replaceParent = false;
            ReportViewBean existing = null;
            ReportViewBean existingCached = null;

            //Determine if new or existing view
            if (rvb.getViewId() != null && !Const.ZERO.equals(rvb.getViewId())) {
                existing = rvm.selectReportView(dba, rvb.getViewId());
                ArrayList<ReportViewBean> cacheList = rvm.selectChildViews(dba, rvb.getViewId(), "CACHED");
                if (cacheList.size() > 0) {
                    existingCached = cacheList.get(0);
                }
            }

            // A blank status defaults to DRAFT before the parent and event checks, so those checks
            // never see null.
            if (rvb.getViewStatusCode() == null || rvb.getViewStatusCode().trim().length() == 0) {
                rvb.setViewStatusCode("DRAFT");
            }

            //Test if the parent view needs to be hidden
            if (rvb.getParentViewId() != null && !rvb.getParentViewId().equals(Const.ZERO)) {
                if (rvb.getViewStatusCode().equals("OPEN")) {
                    //if this is an active view, check if we have to hide the parent view
                    ReportViewBean parent = rvm.selectReportView(dba, rvb.getParentViewId());
                    if (parent != null && (("OPEN".equals(parent.getViewStatusCode())) || ("DRAFT".equals(parent.getViewStatusCode())))) {
                        replaceParent = true;
                    }
                }
            }

            //Check if we need to generate a new publish UUID if requested.
            if (assignPublishUUID) {
                rvb.setPublishUUID(UUID.randomUUID().toString());
            }

            //Set the eventCode
            if (rvb.getEBChangeStat() == 2) {
                eventCode = "VIEWCREATE";
            }
            //Set the publish timestamp when the view is first published
            if ("OPEN".equals(rvb.getViewStatusCode()) && rvb.getPublishTimestamp() == null) {
                rvb.setPublishTimestamp(new Timestamp(System.currentTimeMillis()));
                eventCode = "VIEWPUBLISH";
            } else if (existing != null) {
                if ("DRAFT".equals(existing.getViewStatusCode()) && "OPEN".equals(rvb.getViewStatusCode())) {
                    eventCode = "VIEWACTIVATE";
                }

                if ("OPEN".equals(existing.getViewStatusCode()) && "DRAFT".equals(rvb.getViewStatusCode())) {
                    eventCode = "VIEWDEACTIVATE";
                }
            }

            DBType dbType = DBConnectionManager.getInstance().getDbType(dba, rvb.getSourceId());
            switch (rvb.getEBChangeStat()) {
                case 1 : //Update
                    rvb.setIpLastModifier(ipPerson);
                    rvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
                    rvb.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
                    rvb.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
                    rvm.updateReportView(dba, rvb);
                    //If the view is declared 'dropped' then drop the CSV table only for excelreports and spreadsheets.
                    if (rvb.getViewStatusCode().equals("DELETED") && (rvb.getViewTypeCode().equals("EXCELREPORT") ||
                        rvb.getViewTypeCode().equals("SPREADSHEET"))) {
                        ActionErrors ae = MIViewProcess.dropCsvTable2(rvb, dba);
                        if (ae != null) {
                            logger.debug("Failed to drop the CSV table");
                        }
                    }
                    break;
                case 2 : //Insert
                    // The new id comes from the sequence before the composite name is built from
                    // it. For example, id 1234 gives "YFTT1234", or "yftt1234" on PostgreSQL,
                    // Redshift and Netezza.
                    rvb.setViewId(SeqManager.getNextObjectiveId(dba));
                    rvb.setCreationDate(i4DateTime.getAsSQLDate(cal));
                    rvb.setIpCreator(ipPerson);
                    rvb.setIpLastModifier(ipPerson);
                    rvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
                    rvb.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
                    rvb.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
                    if ("COMPOSITE".equals(rvb.getViewTypeCode())) {
                        rvb.setViewName("YFTT" + rvb.getViewId());

                        switch (dbType) {
                            case POSTGRESQL:
                            case REDSHIFT:
                            case NETEZZA:
                                rvb.setViewName(rvb.getViewName().toLowerCase());
                                break;
                            default:

                                break;
                            }
                    }
                    rvm.insertReportView(dba,rvb);
                    break;
                // With no change status the view row is not written, but all later steps still
                // run.
                case 0 : //No status change
                default :
            }
            rvb.resetEBChangeStat();

            if ("UNSECURE".equals(rvb.getAccessCode())) {
                alm.deleteAccessLevels(dba, rvb.getViewId(), "REPORTVIEW");
            }

            //manage the data source if it is a cube
            if ("CUBE".equals(rvb.getViewTypeCode())) {
                // CUBE and COMPOSITE views read from the form, so form must be non-null for them.
                MIAdminProcess.saveDataSource(dba, form.getRvsb(), form, sb);
                form.setReloadDashboard(true);
                form.setReloadFavourites(true);
            } else if ("COMPOSITE".equals(rvb.getViewTypeCode())) {
                form.getSwb().consolidate();
                TaskScheduleBean tsb = form.getSwb().getTsb();
                ReportViewSourceBean dataSource = form.getDataSourceList().get(rvb.getSourceId());
                // The schedule takes the timezone of the view's data source, which must be present
                // in the form's data source list.
                tsb.setLocalTimezoneCode(dataSource.getLocalTimezoneCode());
                TaskScheduleManager tsm = new TaskScheduleManager();
                switch(tsb.getEBChangeStat()) {
                    case 2: //Insert
                        tsb.setIpOrg(form.getIpPrimaryOrg());
                        tsb.setScheduleSubjectCode("COMPOSITEVIEW");
                        tsb.setScheduleUnitCode("VIEWID");
                        tsb.setScheduleUnitId(rvb.getViewId());
                        tsb.setScheduleIsOn(Boolean.TRUE);
                        // An existing schedule for this view is updated rather than inserted
                        // twice.
                        if (tsm.selectTaskSchedule(dba, tsb) == null) {
                            tsm.insertTaskSchedule(dba, tsb);
                        } else {
                            tsm.updateTaskSchedule(dba, tsb);
                        }
                        break;
                    case 1: //Update
                        tsm.updateTaskSchedule(dba, tsb);
                        break;
                }
            }

            // The event is logged after the insert so that it carries the newly assigned view id.
            if (eventCode != null) {
                eventMap = new HashMap<>();
                eventMap.put("name", rvb.getViewDescription());
                eventMap.put("access", rvb.getAccessCode());
                eventMap.put("status", rvb.getViewStatusCode());

                MIReportProcess.createEvent(dba, "REPORTADMIN", eventCode, eventMap,
                    sb.getPrsnBean().getIpPerson(), rvb.getViewId(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), rvb.getViewId());
            }

            //Based on the access rights, reset all the objects in the cached tree
            if (form != null) {
                ActionErrors ae = MIReportProcess.refreshReportAccess(dba, form, sb);
                if (ae != null) {
                    return ae;
                }
            }

            //Replace the parent view
            if (replaceParent) {
                //Remove the parent view from the cache
                ViewCache.getInstance().removeView(rvb.getParentViewId());

                //Replace the parent
                ActionErrors ae = MIReportProcess.replaceActiveView(dba, rvb.getViewId(), rvb.getParentViewId(), sb, "REPLACED");
                if (ae != null) {
                    return ae;
                }

                //delete ViewLevel and ReportLevel Filters
                ae = deleteCachedFiltersForView(dba, rvb.getParentViewId());
                if (ae != null) {
                    return ae;
                }

                if (form != null) {
                    //Prepare the dashboard for re-loading - reload the Tab list
                    form.setReloadDashboard(true);
                    form.setTabList(null);
                }
            }


            //refresh cache if needed
            if (existingCached != null && refreshCache) {
                // Cached fields are refreshed only if a cached child existed before this save and
                // refreshCache is set.
                updateCacheViewFields(dba, existingCached, rvb.getViewId(), sb.getPersonSearchIpOrg(), sb.getPrsnBean().getIpPerson());
            }

            cloneViewLevelFilters(dba, rvb.getViewId());


            // now it has being made ACTIVE ensure none of the filters are keying off an unused template
            if ("OPEN".equals(rvb.getViewStatusCode())) {
                pruneViewAccessFilters(dba, rvb);
            }

            if (actionShared == null) {
                dba.commit();
            }
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return ae;
        } finally {
            try {
                if (actionShared == null && dba != null) {
                    dba.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("saveView() completed successfully");
        return null;
    }


    /**
     * Remove any criteria from filters that are not ACTIVELY being used by report fields for that view
     * @param dba A DBAction object with a connection
     * @param rvb The report view
     * @throws Exception on error
     */
    private static void pruneViewAccessFilters(DBAction dba, ReportViewBean rvb) throws Exception {
        ReportViewManager rvm = new ReportViewManager();
        ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
        ReportHeaderManager rhm = new ReportHeaderManager();


        ViewCache vc = ViewCache.getInstance();
        // The view is dropped from the cache before its filter list may be rewritten.
        vc.removeView(dba, rvb.getViewId());

        // first determine all of the access filters on all elements
        List<Integer> viewIds = new ArrayList<>();
        viewIds.add(rvb.getViewId());
        Map<Integer, ReportFieldTemplateBean> rftList = rftm.selectReportFieldTemplatesUsingAccessFilters(dba, viewIds);

        // now make an new HashSet of the access filters in use
        Set<String> accessFiltersInUse = new HashSet<>();
        // These are the access filter codes actually referenced by report field templates of this
        // view.
        for(ReportFieldTemplateBean rftb : rftList.values()) {
            accessFiltersInUse.add(rftb.getAccessFilterCode());
        }

        // now prune the view configured access filters of the un-used ones (if there are any change)
        List<String> viewFilters = MIReportProcess.parseAccessFilterList(rvb.getDefaultFilterCode());

        // retainAll returns true only if something was removed, so the view row is rewritten only
        // on a real change. For example, view filters A,B with only A used by a field leave [A]
        // and trigger an update. If no field uses any filter, every view filter is removed.
        if(viewFilters.retainAll(accessFiltersInUse)) {
            rvb.setDefaultFilterCode(UtilString.formatAccessFilterList(viewFilters));
            rvm.updateReportView(dba, rvb);
        }
    }
}
