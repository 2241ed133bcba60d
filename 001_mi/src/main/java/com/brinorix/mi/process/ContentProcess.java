/*
 * Builds and maintains the content items (reports, dashboards, storyboards and discussion groups)
 * shown to the signed-in user, then searches, sorts and edits them. The load methods wrap each
 * type's headers, fetch counts, names and rights in batched queries, and merge everything into one
 * map keyed by each item's content id. The search and sort methods then filter that map and order
 * it into a list of ids. Many public methods take an optional DBAction: when it is null they open
 * their own, commit where they write and disconnect in finally, while a supplied one is left open
 * for the caller. The remaining helpers handle favourites, flags, categories, thumbnails and
 * edit-lock confirmation.
 */
package com.brinorix.mi.process;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EventBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.ContentItemComparator;
import com.brinorix.mi.content.DashboardItem;
import com.brinorix.mi.content.DiscussionGroupItem;
import com.brinorix.mi.content.RelatedReport;
import com.brinorix.mi.content.ReportBookmarkItem;
import com.brinorix.mi.content.ReportContentItem;
import com.brinorix.mi.content.ReportItem;
import com.brinorix.mi.content.ReportItemSimple;
import com.brinorix.mi.content.SearchContext;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.content.model.BrowseModel;
import com.brinorix.mi.content.model.BrowseModelBrowsePageImpl;
import com.brinorix.mi.content.model.SearchContentItemModel;
import com.brinorix.mi.data.DashboardTabCollection;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.DiscussionGroupManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportTaskManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.manager.SlideComponentManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.models.InboxItemViewModel;
import com.brinorix.mi.models.InboxViewModel;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.process.TimelineLoadProcess;
import com.brinorix.mi.util.DashThumbnailCache;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ReportThumbnailCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.process.TextProcess;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.EventCache;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.StandardEventFilter;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
  * <p>Description: Methods that are applied to ContentItems of different types</p>
  */

public class ContentProcess
{
   private static final String revisionId = "$Id: ContentProcess.java,v 1.51 2014/12/02 00:49:28 devel Exp $";
   private static final Logger logger = Logger.getLogger(ContentProcess.class.getName());

   /**
    * public method for external classes
    * 
    * @param action
    * @param recentReports
    * @param bean
    * @param inboxViewModel
    * @return
    * @throws ActionErrorsException
    */
   public static Map<String, ContentItem> loadContentItems(DBAction action, Collection<ReportHeaderBean> recentReports, SessionBean bean, InboxViewModel inboxViewModel) throws ActionErrorsException
   {
      // Entry point for the full load. A null action means this call owns the connection: it opens
      // one here and disconnects it in finally, while a supplied action is reused and left open.
      // Reports are always loaded. Dashboards, storyboards and discussion groups are added only
      // when the session role has the matching function. All maps are merged into one keyed by
      // content id, so a later type replaces an earlier item only when both share a key.
      boolean actionSupplied = action != null;
      logger.debug("Entering loadContentItems()");
      // results
      Map<String, ContentItem> items = new HashMap<String, ContentItem>();
      try
      {
         if (!actionSupplied)
         {
            action = new DBAction();
         }
         // gather the reports
         Map<String, ContentItem> reportItems = loadReportItems(action, recentReports, bean, inboxViewModel);
         items.putAll(reportItems);
         // gather the dashboards (if accessible)
         if (bean.hasFunction("REPORTDASHBOARD"))
         {
            Map<String, ContentItem> dashboardItems = loadDashboardItems(action, bean);
            items.putAll(dashboardItems);
         }
         // gather the storyboards (if accessible)
         if (bean.hasFunction("STORYBOARD"))
         {
            Map<String, ContentItem> storyboardItems = loadStoryboardItems(action, bean, inboxViewModel);
            items.putAll(storyboardItems);
         }
         // gather the discussion groups (if accessible)
         if (bean.hasFunction("DISCUSSIONGROUPS"))
         {
            Map<String, ContentItem> discussionGroupItems = loadDiscussionGroupItems(action, bean);
            items.putAll(discussionGroupItems);
         }
      } catch (ActionErrorsException e)
      {
         // ActionErrorsException passes through unchanged so its own messages survive. Any other
         // failure is logged and replaced by the generic load error under the Struts global
         // message key.
         throw e;
      } catch (Exception e)
      {
         logger.error("Error: " + e, e);
         throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
      } finally
      {
         try
         {
            // Only a connection opened by this call is closed. A failure while closing is logged
            // rather than thrown, so it cannot hide the result or the exception already in flight.
            if (!actionSupplied && action != null)
            {
               action.disconnect();
            }
         } catch (Exception e)
         {
            logger.error(e, e);
         }
      }
      logger.debug("loadContentItems() completed successfully");
      return items;
   }

   /**
    * private method of the loadContentItems method
    * for definition of parameters, see above method
    * @param action
    * @param recentReports
    * @param bean
    * @param inboxViewModel
    * @return
    * @throws Exception
    */
   private static Map<String, ContentItem> loadReportItems(DBAction action, Collection<ReportHeaderBean> recentReports, SessionBean bean, InboxViewModel inboxViewModel) throws Exception
   {
      // sub-components
      PersonFavouriteManager personFavouriteManager = new PersonFavouriteManager();
      // Builds a fully decorated ReportItem for every report returned by
      // MIReportProcess.loadReports. It works in three stages. First the headers are wrapped and
      // their report, person and view ids collected. Then counts, associates, broadcasts, access
      // levels, view sources, names, inbox markers and restricted-column reports are fetched in
      // bulk. Finally one pass copies all of it onto each item. Collecting ids first ties the
      // number of queries to the number of batches rather than to the number of reports.
      AccessLevelManager accessLevelManager = new AccessLevelManager();
      ReportViewSourceManager reportViewSourceManager = new ReportViewSourceManager();
      ReportAssociateManager reportAssociateManager = new ReportAssociateManager();
      PersonManager personManager = new PersonManager();
      ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
      ReportBroadcastManager reportBroadcastManager = new ReportBroadcastManager();
      //----------------------------------------------------------------------------------------------------------------------
      //LOAD REPORTS
      ArrayList<ReportHeaderBean> reportHeadersAll = MIReportProcess.loadReports(action, bean);
      // Favourites are read under the person search org. When the user's own org differs from it,
      // favourites stored under the own org are added as well, so both sets mark reports.
      ArrayList<PersonFavouriteBean> personFavouriteList = personFavouriteManager.selectFavouriteReports(action, bean.getPrsnBean().getIpPerson(), bean.getPersonSearchIpOrg());
      if (!bean.getOrgBean().getIpOrg().equals(bean.getPersonSearchIpOrg()))
      {
         personFavouriteList.addAll(personFavouriteManager.selectFavouriteReports(action, bean.getPrsnBean().getIpPerson(), bean.getOrgBean().getIpOrg()));
      }
      Map<Integer, PersonFavouriteBean> favouritesMap = new HashMap<Integer, PersonFavouriteBean>();
      for (PersonFavouriteBean pfb : personFavouriteList)
      {
         if (!"FAVOURITE".equals(pfb.getFavouriteTypeCode()))
         { // ignore manual flagging in this context
            continue;
         }
         // Keyed by content id. A report that is a favourite in both orgs simply replaces the
         // earlier bean. Only presence matters, since the map is read below with a null check.
         favouritesMap.put(pfb.getContentId(), pfb);
      }
      // gather all the separate info
      Map<Integer, ContentItem> reportItemsMap = new HashMap<Integer, ContentItem>();
      Set<Integer> reportIds = new HashSet<Integer>();
      Set<Integer> personIds = new HashSet<Integer>();
      Set<Integer> viewIds = new HashSet<Integer>();
      ReportItem reportItem = null;
      for (ReportHeaderBean reportHeader : reportHeadersAll)
      {
         // Each header yields one item keyed by report id. A repeated report id would replace the
         // earlier item, while the id sets below still hold it once.
         reportItem = new ReportItem();
         reportItem.setRhb(reportHeader);
         reportItem.setUserFavourite(favouritesMap.get(reportHeader.getReportId()) != null);
         reportItemsMap.put(reportHeader.getReportId(), reportItem);
         reportIds.add(reportHeader.getReportId());
         // Creator and last modifier ids are collected so that all names can be resolved in a few
         // batched lookups instead of one query per report.
         personIds.add(reportHeader.getIpLastModifier());
         personIds.add(reportHeader.getIpCreator());
         // Views with id null or 0 are left out, so they never reach the restricted-column query
         // below.
         if (reportHeader.getViewId() != null && reportHeader.getViewId() != 0)
         {
            viewIds.add(reportHeader.getViewId());
         }
      }
      // attributes to add, mapped by key
      Map<Integer, Integer> favouriteCountsMap = new HashMap<Integer, Integer>();
      Map<Integer, Integer> commentCountsMap = new HashMap<Integer, Integer>();
      Map<Integer, ArrayList<ReportAssociateBean>> associatesMap = new HashMap<Integer, ArrayList<ReportAssociateBean>>();
      Set<Integer> reportIdsWithBroadcasts = new HashSet<Integer>();
      Set<Integer> reportIdsWithPersonSubscription = new HashSet<Integer>();
      // retrieve the information in chunks
      for (List<Integer> reportIdsSubList : new SublistIterator<Integer>(reportIds, 50))
      {
         favouriteCountsMap.putAll(personFavouriteManager.selectFavouriteReportCounts(action, reportIdsSubList));
         // Comment counts are scoped to the person search org, not to the user's own org.
         commentCountsMap.putAll(ActivityStreamProcess.countReportComments(action, bean.getPersonSearchIpOrg(), reportIdsSubList));
         associatesMap.putAll(reportAssociateManager.selectReportAssociates(action, reportIdsSubList, false, false, false, false));
         // get all the broadcasts - this is only used to add the indicator on the page
         ArrayList<ReportBroadcastBean> rbbList = reportBroadcastManager.selectReportBroadcasts(action, reportIdsSubList);
         for (ReportBroadcastBean rbb : rbbList)
         {
            // Only BROADCAST requests mark a report, and any other request type in the result is
            // ignored. The set only records presence and feeds the broadcast indicator set on each
            // item.
            if ("BROADCAST".equals(rbb.getRequestTypeCode()))
            {
               reportIdsWithBroadcasts.add(rbb.getReportId());
            }
         }
         // get the person's subscribed broadcasts
         ArrayList<ReportBroadcastBean> personRBBList = reportBroadcastManager.selectUserSubscriptions(action, bean.getPrsnBean().getIpPerson());
         for (ReportBroadcastBean rbb : personRBBList)
         {
            if ("SUBSCRIBE".equals(rbb.getRequestTypeCode()))
            {
               reportIdsWithPersonSubscription.add(rbb.getReportId());
            }
         }
      }
      // construct the access level map used on the view sources
      ArrayList<AccessLevelBean> als = accessLevelManager.selectAccessLevels(action, "REPORTVIEWSOURCE", bean.getPrsnBean().getIpPerson());
      Map<Integer, AccessLevelBean> accessMap = new HashMap<Integer, AccessLevelBean>();
      AccessLevelBean alb = null;
      for (AccessLevelBean ab : als)
      {
         alb = accessMap.get(ab.getEntityId());
         // replace a lower access level already stored for the entity
         if (alb != null && ("READ".equals(alb.getAccessLevelCode()) || ("UPDATE".equals(alb.getAccessLevelCode()) && !"READ".equals(ab.getAccessLevelCode()))))
         {
            alb = null;
         }
         if (alb == null)
         {
            accessMap.put(ab.getEntityId(), ab);
         }
      }
      // load all the view sources and assign to a map that can be quickly
      // checked when determining the common report access
      Map<Integer, ReportViewSourceBean> rvsMap = reportViewSourceManager.selectAllReportViewSources(action, bean.getOrgBean().getIpOrg(), bean.getPersonSearchIpOrg());
      // Each source id maps to 'accessCode|level'. UNSECURE and LOGIN sources grant DELETE
      // outright, as in 'LOGIN|DELETE'. ACCESSLEVEL sources take the person's strongest level, as
      // in 'ACCESSLEVEL|READ', and are left out when the person has none. Sources with any other
      // access code are left out. A source missing from this map later counts as no access for SQL
      // reports.
      Map<Integer, String> rvsAccessMap = new HashMap<Integer, String>();
      for (ReportViewSourceBean rvsb : rvsMap.values())
      {
         if ("UNSECURE".equals(rvsb.getAccessCode()) || "LOGIN".equals(rvsb.getAccessCode()))
         {
            rvsAccessMap.put(rvsb.getSourceId(), rvsb.getAccessCode() + '|' + "DELETE");
         } else if ("ACCESSLEVEL".equals(rvsb.getAccessCode()))
         {
            AccessLevelBean accessLevel = accessMap.get(rvsb.getSourceId());
            if (accessLevel != null)
            {
               rvsAccessMap.put(rvsb.getSourceId(), rvsb.getAccessCode() + '|' + accessLevel.getAccessLevelCode());
            }
         }
      }
      // construct the recent items map
      Map<Integer, ReportHeaderBean> recentMap = new HashMap<Integer, ReportHeaderBean>();
      // recentReports is optional, and null just leaves every report unmarked as recent. A report
      // listed twice keeps the later header.
      if (recentReports != null)
      {
         for (ReportHeaderBean rhbTemp : recentReports)
         {
            recentMap.put(rhbTemp.getReportId(), rhbTemp);
         }
      }
      //load person names
      Map<Integer, String> fullNameMap = new HashMap<Integer, String>();
      // Names are fetched ten person ids at a time. An id with no name returned just yields null
      // when it is looked up below.
      for (List<Integer> personSubList : new SublistIterator<Integer>(personIds, 10))
      {
         Map<Integer, String> personSubListFullNames = personManager.selectFullNames(action, personSubList);
         fullNameMap.putAll(personSubListFullNames);
      }
      // Records the attachment ids of inbox entries that point at reports. The map is used as a
      // set, with key and value being the same id.
      Map<Integer, Integer> inboxProcessedItemsMap = new HashMap<Integer, Integer>();
      if (inboxViewModel != null)
      {
         for (InboxItemViewModel inboxItem : inboxViewModel.getInboxItems())
         {
            // Only REPORT attachments matter here, and every other attachment type goes to default
            // and is ignored.
            switch (inboxItem.getAttachedItemType())
            {
            case REPORT:
            {
               inboxProcessedItemsMap.put(inboxItem.getAttachmentId(), inboxItem.getAttachmentId());
               break;
            }
            default:
               break;
            }
         }
      }
      // gather the report view cols restricted reports
      Set<Integer> restrictedReportIds = new HashSet<Integer>();
      // Reports whose views have restricted columns are found ten view ids at a time. For those
      // reports, editing and copying also require column access on the view.
      for (List<Integer> viewIdList : new SublistIterator<Integer>(viewIds, 10))
      {
         Collection<Integer> restrictedReportIdsSubList = reportHeaderManager.selectReportsWithRestrictedCols(action, viewIdList);
         restrictedReportIds.addAll(restrictedReportIdsSubList);
      }
      // gather the private reports that the user has access to
      Set<Integer> privateReportAccess = reportHeaderManager.selectPrivateReportAccess(action, bean.getPrsnBean().getIpPerson(), true);
      // add all the information to the report items
      reportItem = null;
      Set<Integer> itemReportIds = null;
      Map<String, ContentItem> items = new HashMap<String, ContentItem>();
      Integer temp = null;
      ReportHeaderBean recentHeader = null;
      RelatedReport relatedReport = null;
      List<RelatedReport> relatedReports = null;
      List<ReportAssociateBean> related = null;
      itemReportIds = reportItemsMap.keySet();
      // Final pass. Every attribute gathered above is copied onto the item, and missing counts
      // default to 0, so a report with no favourites or comments shows zero rather than null.
      for (Integer reportId : itemReportIds)
      {
         reportItem = (ReportItem) reportItemsMap.get(reportId);
         // add the favourite count
         temp = favouriteCountsMap.get(reportId);
         reportItem.setFavouriteCount((temp == null) ? 0 : temp);
         // add the comment count
         temp = commentCountsMap.get(reportId);
         reportItem.setNumComments((temp == null) ? 0 : temp);
         // --------------- determine the user access to the report
         reportItem.setUserCanEdit(canUserEditReport(bean, reportItem.getRhb(), rvsAccessMap, restrictedReportIds, privateReportAccess));
         reportItem.setUserCanEditMetadata(reportItem.userCanEdit());
         // copy
         reportItem.setUserCanCopy(canUserCopyReport(bean, reportItem.getRhb(), rvsAccessMap, restrictedReportIds, privateReportAccess));
         // delete:
         reportItem.setUserCanDelete(canUserDeleteReport(bean, reportItem.getRhb()));
         // check for draft owned by another corporate user
         if (reportItem.getRhb().isDraft() && "CORPORATE".equals(reportItem.getRhb().getExternalAccessCode()) && !bean.getPrsnBean().getIpPerson().equals(reportItem.getRhb().getIpLastModifier()))
         {
            reportItem.setEditConfirmMessage(UtilString.getResourceString("mi.text.edit.report.draft.confirm.msg"));
         }
         // add the related reports - not sub-query reports
         related = associatesMap.get(reportId);
         if (related != null)
         {
            relatedReports = new ArrayList<RelatedReport>();
            for (ReportAssociateBean richRelatedItem : related)
            {
               if ("SUBQUERY".equals(richRelatedItem.getRltshpTypeCode()))
               {
                  continue;
               }
               ContentItem relContentItem = reportItemsMap.get(richRelatedItem.getChildReportId());
               if (relContentItem == null)
               {
                  continue;
               }
               relatedReport = new RelatedReport(richRelatedItem, ((ReportItem) relContentItem).getRhb());
               relatedReports.add(relatedReport);
            }
            reportItem.setRelatedReports(relatedReports);
         }
         // mark as a recently accessed item
         recentHeader = recentMap.get(reportId);
         if (recentHeader != null)
         {
            reportItem.setUserRecentItem(true);
            reportItem.getRhb().setEventDateTime(recentHeader.getEventDateTime());
         }
         // add the full names
         if (reportItem.getRhb().getIpLastModifier() != null && !(Const.ZERO.equals(reportItem.getRhb().getIpLastModifier())))
         {
            reportItem.setLastModifierFullName(fullNameMap.get(reportItem.getRhb().getIpLastModifier()));
         }
         if (reportItem.getRhb().getIpCreator() != null && !(Const.ZERO.equals(reportItem.getRhb().getIpCreator())))
         {
            reportItem.setCreatorFullName(fullNameMap.get(reportItem.getRhb().getIpCreator()));
         }
         // The inbox, broadcast and subscription flags are plain membership tests on the sets
         // built earlier.
         reportItem.setInboxItem(inboxProcessedItemsMap.containsKey(reportId));
         reportItem.setHasBroadcasts(reportIdsWithBroadcasts.contains(reportId));
         reportItem.setHasSubscriptions(reportIdsWithPersonSubscription.contains(reportId));
         // Items are returned under their content id, not under the report id used as the working
         // key above.
         items.put(reportItem.getContentId(), reportItem);
      }
      return items;
   }

   /*=========================================================*/
   /*================METHODS FOR REPORTS SIMPLE==============*/
   /*=========================================================*/
   /**
    * public method for external classes
    * 
    * @param action
    * @param recentReports
    * @param bean
    * @param inboxViewModel
    * @return
    * @throws Exception
    */
   public static Map<String, ContentItem> loadContentItemsSimple(DBAction action, Collection<ReportHeaderBean> recentReports, SessionBean bean, InboxViewModel inboxViewModel, SearchContext.ItemType itemFilter) throws Exception
   {
      // Uses the same connection handling and error wrapping as loadContentItems, but itemFilter
      // picks which types load. ALL loads every type, a single type loads only that type, and any
      // other value, null included, loads none. Non-report types still need the role function.
      // Reports come from loadReportItemsSimple, which skips counts and rights, while the other
      // types use the same builders as the full load.
      boolean actionSupplied = action != null;
      logger.debug("Entering loadReportContentItemsSimple()");
      // results
      Map<String, ContentItem> items = new HashMap<String, ContentItem>();
      try
      {
         if (!actionSupplied)
         {
            action = new DBAction();
         }
         // gather the reports
         if (itemFilter == SearchContext.ItemType.REPORTS || itemFilter == SearchContext.ItemType.ALL)
         {
            Map<String, ContentItem> reportItems = loadReportItemsSimple(action, recentReports, bean, inboxViewModel);
            items.putAll(reportItems);
         }
         // gather the dashboards (if accessible)
         if ((itemFilter == SearchContext.ItemType.DASHBOARDS || itemFilter == SearchContext.ItemType.ALL) && bean.hasFunction("REPORTDASHBOARD"))
         {
            Map<String, ContentItem> dashboardItems = loadDashboardItems(action, bean);
            items.putAll(dashboardItems);
         }
         // gather the storyboards (if accessible)
         if ((itemFilter == SearchContext.ItemType.STORYBOARDS || itemFilter == SearchContext.ItemType.ALL) && bean.hasFunction("STORYBOARD"))
         {
            Map<String, ContentItem> storyboardItems = loadStoryboardItems(action, bean, inboxViewModel);
            items.putAll(storyboardItems);
         }
         // gather the discussion groups (if accessible)
         if ((itemFilter == SearchContext.ItemType.DISCUSSIONGROUPS || itemFilter == SearchContext.ItemType.ALL) && bean.hasFunction("DISCUSSIONGROUPS"))
         {
            Map<String, ContentItem> discussionGroupItems = loadDiscussionGroupItems(action, bean);
            items.putAll(discussionGroupItems);
         }
      } catch (ActionErrorsException e)
      {
         throw e;
      } catch (Exception e)
      {
         logger.error("Error: " + e, e);
         throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
      } finally
      {
         try
         {
            if (!actionSupplied && action != null)
            {
               action.disconnect();
            }
         } catch (Exception e)
         {
            logger.error(e, e);
         }
      }
      logger.debug("loadReportContentItemsSimple() completed successfully");
      return items;
   }

   /**
    * private method of loadContentItemsSimple method
    * for definition of parameters, see loadContentItemsSimple
    * @param action
    * @param recentReports
    * @param bean
    * @param inboxViewModel
    * @return
    * @throws Exception
    */
   private static Map<String, ContentItem> loadReportItemsSimple(DBAction action, Collection<ReportHeaderBean> recentReports, SessionBean bean, InboxViewModel inboxViewModel) throws Exception
   {
      // sub-component begins
      PersonFavouriteManager personFavouriteManager = new PersonFavouriteManager();
      // Lighter variant of loadReportItems. Items carry the header, the favourite flag, the recent
      // marker, the inbox flag and the two person names, but no counts, related reports, broadcast
      // flags or access rights.
      AccessLevelManager accessLevelManager = new AccessLevelManager();
      ReportViewSourceManager reportViewSourceManager = new ReportViewSourceManager();
      PersonManager personManager = new PersonManager();
      // sub-components ends
      //gather all reports
      ArrayList<ReportHeaderBean> reportHeadersAll = MIReportProcess.loadReports(action, bean);
      //gather report favourites
      ArrayList<PersonFavouriteBean> personFavouriteList = personFavouriteManager.selectFavouriteReports(action, bean.getPrsnBean().getIpPerson(), bean.getPersonSearchIpOrg());
      // As in loadReportItems, favourites under the user's own org are added when it differs from
      // the search org.
      if (!bean.getOrgBean().getIpOrg().equals(bean.getPersonSearchIpOrg()))
      {
         personFavouriteList.addAll(personFavouriteManager.selectFavouriteReports(action, bean.getPrsnBean().getIpPerson(), bean.getOrgBean().getIpOrg()));
      }
      Map<Integer, PersonFavouriteBean> favouritesMap = new HashMap<Integer, PersonFavouriteBean>();
      for (PersonFavouriteBean pfb : personFavouriteList)
      {
         // Only FAVOURITE entries mark a report, and flagged and other types are ignored.
         if (!"FAVOURITE".equals(pfb.getFavouriteTypeCode()))
         {
            continue;
         }
         favouritesMap.put(pfb.getContentId(), pfb);
      }
      // gather all the separate info
      Map<Integer, ReportItemSimple> reportItemsMap = new HashMap<Integer, ReportItemSimple>();
      Map<Integer, Integer> reportIdsMap = new HashMap<Integer, Integer>();
      Set<Integer> personIds = new HashSet<Integer>();
      ReportItemSimple reportItem = null;
      for (ReportHeaderBean reportHeader : reportHeadersAll)
      {
         reportItem = new ReportItemSimple(reportHeader);
         reportItem.setUserFavourite(favouritesMap.get(reportHeader.getReportId()) != null);
         reportItemsMap.put(reportHeader.getReportId(), reportItem);
         reportIdsMap.put(reportHeader.getReportId(), reportHeader.getReportId());
         personIds.add(reportHeader.getIpLastModifier());
         personIds.add(reportHeader.getIpCreator());
      }
      // construct the recent items map
      Map<Integer, ReportHeaderBean> recentMap = new HashMap<Integer, ReportHeaderBean>();
      if (recentReports != null)
      {
         for (ReportHeaderBean rhbTemp : recentReports)
         {
            recentMap.put(rhbTemp.getReportId(), rhbTemp);
         }
      }
      //load person names
      Map<Integer, String> fullNameMap = new HashMap<Integer, String>();
      // Person names are resolved ten ids at a time and merged into a single map.
      for (List<Integer> personSubList : new SublistIterator<Integer>(personIds, 10))
      {
         Map<Integer, String> personSubListFullNames = personManager.selectFullNames(action, personSubList);
         fullNameMap.putAll(personSubListFullNames);
      }
      // Attachment ids of REPORT inbox entries, used as a set for the inbox flag below.
      Map<Integer, Integer> inboxProcessedItemsMap = new HashMap<Integer, Integer>();
      if (inboxViewModel != null)
      {
         for (InboxItemViewModel inboxItem : inboxViewModel.getInboxItems())
         {
            switch (inboxItem.getAttachedItemType())
            {
            case REPORT:
            {
               inboxProcessedItemsMap.put(inboxItem.getAttachmentId(), inboxItem.getAttachmentId());
               break;
            }
            default:
               break;
            }
         }
      }
      // add all the information to the report items
      reportItem = null;
      Map<String, ContentItem> items = new HashMap<String, ContentItem>();
      ReportHeaderBean recentHeader = null;
      Set<Integer> itemReportIds = reportItemsMap.keySet();
      // Recent marking, the inbox flag and the names follow the same rules as in loadReportItems,
      // and items are again keyed by content id.
      for (Integer reportId : itemReportIds)
      {
         reportItem = reportItemsMap.get(reportId);
         // mark as a recently accessed item
         recentHeader = recentMap.get(reportId);
         if (recentHeader != null)
         {
            reportItem.setUserRecentItem(true);
            reportItem.getRhb().setEventDateTime(recentHeader.getEventDateTime());
         }
         //mark inbox items
         reportItem.setInboxItem(inboxProcessedItemsMap.containsKey(reportId));
         // add the full names
         if (reportItem.getRhb().getIpLastModifier() != null && !(Const.ZERO.equals(reportItem.getRhb().getIpLastModifier())))
         {
            reportItem.setLastModifierFullName(fullNameMap.get(reportItem.getRhb().getIpLastModifier()));
         }
         if (reportItem.getRhb().getIpCreator() != null && !(Const.ZERO.equals(reportItem.getRhb().getIpCreator())))
         {
            reportItem.setCreatorFullName(fullNameMap.get(reportItem.getRhb().getIpCreator()));
         }
         items.put(reportItem.getContentId(), reportItem);
      }
      return items;
   }

   /*=========================================================*/
   /*==============END - METHODS FOR REPORTS SIMPLE===========*/
   /*=========================================================*/

   private static boolean canUserEditReport(SessionBean bean, ReportHeaderBean reportItem, Map<Integer, String> rvsAccessMap, Set<Integer> restrictedReportIds, Set<Integer> privateReportAccess) throws ActionErrorsException
   {
      // Checks run in order, and the first one that fails decides. Editing is denied by a guest
      // role, a missing MIREPORT update right, an unreachable PERSONAL report, restricted view
      // columns without column access, or a failed hasKBAccess UPDATE check. JAVA and EXCEL
      // reports then need UPDATE on their view, CORPORATE reports need REPORTCORPORATE update, and
      // every other report family needs the RUNTYPE function.
      boolean editable = true;
      if (bean.getCurrRole().isGuest())
      {
         editable = false;
      } else if (!bean.getCurrRole().isCRUD("MIREPORT", "U"))
      {
         editable = false;
      } else if ("PERSONAL".equals(reportItem.getExternalAccessCode()) && !privateReportAccess.contains(reportItem.getReportId()))
      {
         editable = false;
      } else if (restrictedReportIds.contains(reportItem.getReportId()) && !bean.hasRVColAccess(reportItem.getViewId()))
      {
         editable = false;
      } else if (!bean.hasKBAccess(reportItem.getIpOrg(), "REPORT", reportItem.getCategoryCode(), reportItem.getSubCategoryCode(), "UPDATE"))
      {
         editable = false;
      } else if ("JAVA".equals(reportItem.getActionFamilyCode()) && !bean.hasRVAccess(reportItem.getViewId(), "UPDATE"))
      {
         editable = false;
      } else if ("EXCEL".equals(reportItem.getActionFamilyCode()) && !bean.hasRVAccess(reportItem.getViewId(), "UPDATE"))
      {
         editable = false;
      } else if ("CORPORATE".equals(reportItem.getExternalAccessCode()) && !bean.getCurrRole().isCRUD("REPORTCORPORATE", "U"))
      {
         editable = false;
      } else if ((!"JAVA".equals(reportItem.getActionFamilyCode()) && !"EXCEL".equals(reportItem.getActionFamilyCode())) && !bean.getCurrRole().hasFunction("RUNTYPE"))
      {
         editable = false;
      } else if ("SQL".equals(reportItem.getActionFamilyCode()))
      {
         String viewSourceAccess = rvsAccessMap.get(reportItem.getSourceId());
         if (viewSourceAccess == null)
         {
            editable = false;
         } else if (viewSourceAccess != null)
         {
            // Keeps the text after the first '|'. For 'ACCESSLEVEL|UPDATE' that is 'UPDATE'.
            viewSourceAccess = viewSourceAccess.substring(viewSourceAccess.indexOf('|') + 1);
            if (!"DELETE".equals(viewSourceAccess) && !"UPDATE".equals(viewSourceAccess))
            {
               editable = false;
            }
         }
      }
      // Applied after the chain. A report that passes every check is still not editable unless it
      // belongs to the person search org.
      if (editable && !reportItem.getIpOrg().equals(bean.getPersonSearchIpOrg()))
      {
         editable = false;
      }
      return editable;
   }

   private static boolean canUserCopyReport(SessionBean bean, ReportHeaderBean reportItem, Map<Integer, String> rvsAccessMap, Set<Integer> restrictedReportIds, Set<Integer> privateReportAccess) throws ActionErrorsException
   {
      // Mirrors canUserEditReport with three differences: the role needs the MIREPORT 'CU' right,
      // hasKBAccess is checked for READ rather than UPDATE, and there is no CORPORATE check. There
      // is also no org check at the end, so a report from another org can still be copied.
      boolean copyable = true;
      if (bean.getCurrRole().isGuest())
      {
         copyable = false;
      } else if (!bean.getCurrRole().isCRUD("MIREPORT", "CU"))
      {
         copyable = false;
      } else if ("PERSONAL".equals(reportItem.getExternalAccessCode()) && !privateReportAccess.contains(reportItem.getReportId()))
      {
         copyable = false;
      } else if (restrictedReportIds.contains(reportItem.getReportId()) && !bean.hasRVColAccess(reportItem.getViewId()))
      {
         copyable = false;
      } else if (!bean.hasKBAccess(reportItem.getIpOrg(), "REPORT", reportItem.getCategoryCode(), reportItem.getSubCategoryCode(), "READ"))
      {
         copyable = false;
      } else if ("JAVA".equals(reportItem.getActionFamilyCode()) && !bean.hasRVAccess(reportItem.getViewId(), "UPDATE"))
      {
         copyable = false;
      } else if ("EXCEL".equals(reportItem.getActionFamilyCode()) && !bean.hasRVAccess(reportItem.getViewId(), "UPDATE"))
      {
         copyable = false;
      } else if ((!"JAVA".equals(reportItem.getActionFamilyCode()) && !"EXCEL".equals(reportItem.getActionFamilyCode())) && !bean.getCurrRole().hasFunction("RUNTYPE"))
      {
         copyable = false;
      } else if ("SQL".equals(reportItem.getActionFamilyCode()))
      {
         // As for editing, the SQL report's view source must grant DELETE or UPDATE. A missing
         // entry or a READ level blocks copying.
         String viewSourceAccess = rvsAccessMap.get(reportItem.getSourceId());
         if (viewSourceAccess == null)
         {
            copyable = false;
         } else if (viewSourceAccess != null)
         {
            viewSourceAccess = viewSourceAccess.substring(viewSourceAccess.indexOf('|') + 1);
            if (!"DELETE".equals(viewSourceAccess) && !"UPDATE".equals(viewSourceAccess))
            {
               copyable = false;
            }
         }
      }
      // copy SQL can only be done by runtype users
      if ("SQL".equals(reportItem.getActionFamilyCode()) && !bean.getCurrRole().hasFunction("RUNTYPE"))
      {
         copyable = false;
      }
      return copyable;
   }

   private static boolean canUserDeleteReport(SessionBean bean, ReportHeaderBean reportItem)
   {
      // Needs no view-source or restricted-column data. Deletion is denied by a guest role, a
      // missing MIREPORT delete right, a PERSONAL report whose owner is another person, a failed
      // hasKBAccess DELETE check, or a CORPORATE report without REPORTCORPORATE delete. Finally, a
      // report with a view id other than null or 0 needs DELETE access on that view. Unlike
      // editing, no org match is required.
      boolean deletable = true;
      if (bean.getCurrRole().isGuest())
      {
         deletable = false;
      } else if (!bean.getCurrRole().isCRUD("MIREPORT", "D"))
      {
         deletable = false;
      } else if ("PERSONAL".equals(reportItem.getExternalAccessCode()) && !bean.getPrsnBean().getIpPerson().equals(reportItem.getIpOwner()))
      {
         deletable = false;
      } else if (!bean.hasKBAccess(reportItem.getIpOrg(), "REPORT", reportItem.getCategoryCode(), reportItem.getSubCategoryCode(), "DELETE"))
      {
         deletable = false;
      } else if ("CORPORATE".equals(reportItem.getExternalAccessCode()) && !bean.getCurrRole().isCRUD("REPORTCORPORATE", "D"))
      {
         deletable = false;
      } else if (reportItem.getViewId() != null && !Const.ZERO.equals(reportItem.getViewId()) && !bean.hasRVAccess(reportItem.getViewId(), "DELETE"))
      {
         deletable = false;
      }
      return deletable;
   }

   /**
    * private method of the loadContentItems method
    * for definition of parameters, see loadConentItems
    * @param action
    * @param bean
    * @return
    * @throws Exception
    */
   private static Map<String, ContentItem> loadDashboardItems(DBAction action, SessionBean bean) throws Exception
   {
      // sub-components
      PersonFavouriteManager personFavouriteManager = new PersonFavouriteManager();
      // Builds DashboardItems from the corporate tabs that DashboardProcess returns after its
      // security check. Each kept tab's form is loaded once for its tags and entities. The report
      // headers behind the entities are gathered from the form, the cache or the database. A
      // second pass then sets counts, rights, used sources and views, recent access and names.
      PersonManager personManager = new PersonManager();
      ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
      // --- first load all of the tabs
      ArrayList<ReportGroupBean> tabList = DashboardProcess.loadCorpTabsAndCheckSecurity(action, bean, null, true);
      // and then get the last access times on the dashboard
      GregorianCalendar gcDate = new GregorianCalendar();
      // Twenty days before now, converted to the numeric date form and passed with this person's
      // dashboard filter to the event cache. The events returned drive the recent flag.
      gcDate.add(GregorianCalendar.DATE, -20);
      BigDecimal minDate = i4DateTime.getAsYYMMDDhhmmss(gcDate);
      StandardEventFilter eventFilter = new StandardEventFilter("REPORT", "DASHBOARD", bean.getPrsnBean().getIpPerson(), null, null);
      List<EventBean> events = EventCache.getInstance().getEvents(minDate, null, eventFilter);
      Map<Integer, BigDecimal> accessMap = new HashMap<Integer, BigDecimal>();
      // Keeps the latest GMT time per dashboard. Because the test is >=, an event with the same
      // time as the stored one replaces it, which leaves the stored value unchanged.
      for (EventBean event : events)
      {
         BigDecimal currentDate = accessMap.get(event.getContentId());
         if (currentDate == null || event.getGMTDateTime().compareTo(currentDate) >= 0)
         {
            accessMap.put(event.getContentId(), event.getGMTDateTime());
         }
      }
      // load the favourite dashboard ids
      List<Integer> favouriteTabIds = personFavouriteManager.selectPersonFavouriteIds(action, bean.getPrsnBean().getIpPerson(), "REPORTGROUP", "REPORTDASHBOARD");
      // now iterate the tab list to build the content items
      Map<String, ContentItem> itemsMap = new HashMap<String, ContentItem>();
      Map<Integer, Integer> groupIds = new HashMap<Integer, Integer>();
      Map<String, RefCodeUtilBean> tagMap = null;
      DashboardItem reportGroupItem = null;
      Map<Integer, DashboardTabForm> tabFormMap = new HashMap<Integer, DashboardTabForm>();
      Map<Integer, Integer> restrictedTabIds = new HashMap<Integer, Integer>();
      DashboardTabForm dashboardTabForm = null;
      Set<Integer> personIds = new HashSet<Integer>();
      Integer reportId = null;
      for (ReportGroupBean rgb : tabList)
      {
         // check tab access and create the content items
         if (groupIds.put(rgb.getGroupId(), rgb.getGroupId()) != null || restrictedTabIds.get(rgb.getGroupId()) != null || ("ORGANISATION".equals(rgb.getOwnerTypeCode()) && !UtilString.isNullOrEmpty(rgb.getCategoryCode()) && !UtilString.isNullOrEmpty(rgb.getSubCategoryCode()) && !bean.hasKBAccess(rgb.getIpOwner(), "REPORT", rgb.getCategoryCode(), rgb.getSubCategoryCode(),
               "READ")))
         {
            continue;
         }
         // create the content item
         reportGroupItem = new DashboardItem();
         reportGroupItem.setRgb(rgb);
         reportGroupItem.setUserFavourite(favouriteTabIds.contains(rgb.getGroupId()));
         itemsMap.put(reportGroupItem.getContentId(), reportGroupItem);
         // load the dashboard tab so that we can gather the category information
         // to be used as a tag
         dashboardTabForm = new DashboardTabForm();
         dashboardTabForm.setRgb(rgb);
         // Loading the tab fills the form's tags and entity list. A returned ActionErrors aborts
         // the whole dashboard load as an ActionErrorsException.
         ActionErrors ae = DashboardProcess.loadDashboardTab(action, dashboardTabForm, bean);
         if (ae != null)
         {
            throw new ActionErrorsException(ae);
         }
         // build the tag map
         tagMap = new HashMap<String, RefCodeUtilBean>();
         for (RefCodeUtilBean rcb : dashboardTabForm.getTags().values())
         {
            // Tags are keyed as value5, then '|', then value2 of each reference code bean. For
            // example, values 'A' and 'B' give the key 'A|B'.
            tagMap.put(rcb.getValue5() + '|' + rcb.getValue2(), rcb);
         }
         reportGroupItem.setTagMap(tagMap);
         tabFormMap.put(rgb.getGroupId(), dashboardTabForm);
         // save the IDs of the users for name lookups
         personIds.add(rgb.getIpLastModifier());
         personIds.add(rgb.getIpCreator());
      }
      // retrieve the additional attributes for the content items
      Map<Integer, Integer> favouriteCounts = new HashMap<Integer, Integer>();
      // Favourite counts are fetched for every id in groupIds, so tabs skipped above are queried
      // too. Only ids that have items are read later.
      for (List<Integer> subIds : new SublistIterator<Integer>(groupIds.keySet(), 10))
      {
         favouriteCounts.putAll(personFavouriteManager.selectFavouriteDashboardCounts(action, subIds));
      }
      Map<Integer, String> fullNames = new HashMap<Integer, String>();
      for (List<Integer> subIds : new SublistIterator<Integer>(personIds, 10))
      {
         fullNames.putAll(personManager.selectFullNames(action, subIds));
      }
      // default the org access
      boolean userCanCopyPublicTab = bean.getCurrRole().isCRUD("DASHPUBLIC", "C");
      boolean userCanDeletePublicTab = bean.getCurrRole().isCRUD("DASHPUBLIC", "D");
      boolean userCanEditPublicTab = bean.getCurrRole().isCRUD("DASHPUBLIC", "U");
      boolean userCanCopyTab = bean.getCurrRole().isCRUD("REPORTDASHBOARD", "C");
      boolean userCanDeleteTab = bean.getCurrRole().isCRUD("REPORTDASHBOARD", "D");
      boolean userCanEditTab = bean.getCurrRole().isCRUD("REPORTDASHBOARD", "U");
      // ----end of CRUD checks
      ReportDefinitionCache cache = ReportDefinitionCache.getInstance();
      ReportWrapperBean rwb = null;
      ReportHeaderBean rhb = null;
      Set<Integer> sourceIds = null;
      Set<Integer> viewIds = null;
      Set<Integer> uncachedReportIds = new HashSet<Integer>();
      Map<Integer, ReportHeaderBean> headersToLoad = new HashMap<Integer, ReportHeaderBean>();
      // determine which of the reports aren't cached
      for (ContentItem item : itemsMap.values())
      {
         // First pass over the kept items resolves each entity's report header from the cheapest
         // place. A report wrapper already on the form wins, then the report definition cache.
         // Only ids found in neither are queried from the database afterwards, ten at a time.
         reportGroupItem = (DashboardItem) item;
         // load the entity list
         dashboardTabForm = tabFormMap.get(reportGroupItem.getRgb().getGroupId());
         for (ReportGroupEntityBean rgeb : dashboardTabForm.getEntityList())
         {
            reportId = dashboardTabForm.getReportIdForEntity(rgeb);
            if (reportId == null)
            {
               continue;
            }
            rwb = dashboardTabForm.getReportForEntity(rgeb);
            if (rwb != null)
            {
               headersToLoad.put(reportId, rwb.getReportHeader());
               continue;
            }
            // check the cache
            if (cache.reportIsCached(reportId))
            {
               headersToLoad.put(reportId, cache.getReportDefinition(action, reportId).getReportHeader());
            } else
            {
               uncachedReportIds.add(reportId);
            }
         }
         // A dashboard counts as recent when the event map holds a time for it. That time, or
         // null, becomes the last access date.
         BigDecimal lastDate = accessMap.get(reportGroupItem.getRgb().getGroupId());
         reportGroupItem.setUserRecentItem(lastDate != null);
         reportGroupItem.setLastAccessDate(lastDate);
      }
      if (!uncachedReportIds.isEmpty())
      {
         // load the uncached reports
         for (List<Integer> subIds : new SublistIterator<Integer>(uncachedReportIds, 10))
         {
            Map<Integer, ReportHeaderBean> reportHeadersToAdd = reportHeaderManager.selectReportHeadersById(action, subIds);
            headersToLoad.putAll(reportHeadersToAdd);
         }
      }
      // --- now continue processing
      // iterate the tabs again and assign the favourite info,
      // the access rights and the used sources and views
      for (ContentItem item : itemsMap.values())
      {
         // Second pass: favourite counts default to 0, and rights depend on the kind of tab.
         reportGroupItem = (DashboardItem) item;
         // favourite counts
         Integer favouriteCount = favouriteCounts.get(reportGroupItem.getRgb().getGroupId());
         reportGroupItem.setFavouriteCount(favouriteCount == null ? 0 : favouriteCount);
         // CRUD
         if ("ORGANISATION".equals(reportGroupItem.getRgb().getOwnerTypeCode()) && "UNSECURE".equals(reportGroupItem.getRgb().getAccessCode()))
         {
            reportGroupItem.setUserCanDelete(userCanDeletePublicTab && reportGroupItem.getRgb().getIpOwner().equals(bean.getPersonSearchIpOrg()) && DashboardProcess.checkCorpTabAccess(action, reportGroupItem.getRgb(), bean, "DELETE"));
            reportGroupItem.setUserCanCopy(userCanCopyPublicTab || userCanCopyTab);
            reportGroupItem.setUserCanEdit(userCanEditPublicTab && DashboardProcess.checkCorpTabAccess(action, reportGroupItem.getRgb(), bean, "UPDATE"));
            reportGroupItem.setUserCanEditMetadata(reportGroupItem.userCanEdit());
         } else
         {
            reportGroupItem.setUserCanDelete(userCanDeleteTab && DashboardProcess.checkCorpTabAccess(action, reportGroupItem.getRgb(), bean, "DELETE"));
            reportGroupItem.setUserCanCopy(userCanCopyPublicTab || userCanCopyTab);
            reportGroupItem.setUserCanEdit(userCanEditTab && DashboardProcess.checkCorpTabAccess(action, reportGroupItem.getRgb(), bean, "UPDATE"));
            reportGroupItem.setUserCanEditMetadata(reportGroupItem.userCanEdit());
         }
         // Metadata editing was already copied from the edit right above. A non-favourite
         // dashboard therefore loses edit but keeps metadata edit if it had it.
         if (!reportGroupItem.isUserFavourite())
         {
            // dashboards that are not a user favourite cannot be edited
            reportGroupItem.setUserCanEdit(false);
         }
         // load the entities
         dashboardTabForm = tabFormMap.get(reportGroupItem.getRgb().getGroupId());
         // Reloads the tab only when its entities are not yet loaded, and errors abort the load as
         // in the first pass.
         if (!dashboardTabForm.isEntitiesLoaded())
         {
            // if the entities have not been loaded
            ActionErrors ae = DashboardProcess.loadDashboardTab(action, dashboardTabForm, bean);
            if (ae != null)
            {
               throw new ActionErrorsException(ae);
            }
         }
         // Fresh sets for each dashboard collect the distinct sources and real views of its
         // reports. Entities with no report, or whose header was not found, are skipped.
         sourceIds = new HashSet<Integer>();
         viewIds = new HashSet<Integer>();
         for (ReportGroupEntityBean entity : dashboardTabForm.getEntityList())
         {
            reportId = dashboardTabForm.getReportIdForEntity(entity);
            // if no report, exclude it from the values
            if (reportId == null)
            {
               continue;
            }
            // add the associated sourceId and viewId
            rhb = headersToLoad.get(reportId);
            // skip reports whose header could not be found
            if (rhb == null)
            {
               continue;
            }
            sourceIds.add(rhb.getSourceId());
            if (rhb.getViewId() != null && !Const.ZERO.equals(rhb.getViewId()))
            {
               viewIds.add(rhb.getViewId());
            }
         }
         // store the source and view ids
         reportGroupItem.setUsedSourceIds(new ArrayList<Integer>(sourceIds));
         reportGroupItem.setUsedViewIds(new ArrayList<Integer>(viewIds));
         // attach any full names
         if (reportGroupItem.getRgb().getIpLastModifier() != null && !Const.ZERO.equals(reportGroupItem.getRgb().getIpLastModifier()))
         {
            reportGroupItem.setLastModifierFullName(fullNames.get(reportGroupItem.getRgb().getIpLastModifier()));
         }
         if (reportGroupItem.getRgb().getIpCreator() != null && !Const.ZERO.equals(reportGroupItem.getRgb().getIpCreator()))
         {
            reportGroupItem.setCreatorFullName(fullNames.get(reportGroupItem.getRgb().getIpCreator()));
         }
      }
      return itemsMap;
   }

   /**
    * Builds the content items for the given storyboards
    * @param action
    * @param bean
    * @param storyboards
    * @param inboxViewModel
    */
   public static Map<String, ContentItem> loadStoryboardItemsList(DBAction action, SessionBean bean, List<StoryboardBean> storyboards, InboxViewModel inboxViewModel) throws Exception
   {
      // Builds items for a given list of storyboards instead of the user's full list. A null list
      // makes buildStoryboardItems load the user's list itself.
      return buildStoryboardItems(action, bean, storyboards, inboxViewModel);
   }

   /**
    * private method for loadConentItems()
    * for definition of parameters, see loadConentItems
    * @param action
    * @param bean
    * @param inboxViewModel
    * @return
    * @throws Exception
    */
   private static Map<String, ContentItem> loadStoryboardItems(DBAction action, SessionBean bean, InboxViewModel inboxViewModel) throws Exception
   {
      // Passing null makes the builder fetch the storyboards listed for this user by
      // StoryboardProcess.
      return buildStoryboardItems(action, bean, null, inboxViewModel);
   }

   private static Map<String, ContentItem> buildStoryboardItems(DBAction action, SessionBean bean, List<StoryboardBean> storyboards, InboxViewModel inboxViewModel) throws Exception
   {
      // Builds StoryboardItems in three phases. First each storyboard is wrapped and its ids and
      // person ids collected. Then comment and favourite counts, tags and used report ids are
      // fetched per batch of ten storyboard ids, and names per batch of ten person ids. Finally
      // counts, favourites, tags, rights, used sources and views, inbox state and recent-run state
      // are set on each item. The supplied action is used throughout and is not closed here.
      PersonFavouriteManager personFavouriteManager = new PersonFavouriteManager();
      PersonManager personManager = new PersonManager();
      SlideComponentManager scManager = new SlideComponentManager();
      // +++++++++++++++++++++ get the basic content items +++++++++++++++++++++
      if (storyboards == null)
      {
         storyboards = StoryboardProcess.getStoryboardListForUser(action, bean);
      }
      Map<String, ContentItem> itemsMap = new HashMap<String, ContentItem>();
      Map<Integer, Integer> storyboardIdsMap = new HashMap<Integer, Integer>();
      Map<String, String> storyboardUUIDsMap = new HashMap<String, String>();
      Set<Integer> personIds = new HashSet<Integer>();
      StoryboardItem sbItem = null;
      StoryboardBean sb = null;
      for (Iterator<StoryboardBean> it = storyboards.iterator(); it.hasNext();)
      {
         sb = it.next();
         sbItem = new StoryboardItem();
         sbItem.setSb(sb);
         // Items are keyed by content id, while the id map serves as a set of storyboard ids for
         // the batched queries.
         itemsMap.put(sbItem.getContentId(), sbItem);
         storyboardIdsMap.put(sb.getStoryboardId(), sb.getStoryboardId());
         storyboardUUIDsMap.put(sb.getStoryboardUUID(), sb.getStoryboardUUID());
         personIds.add(sb.getIpLastModifier());
         personIds.add(sb.getIpAuthor());
      }
      // ++++++++++++++++++++++++ get the additional info for all
      Map<Integer, Integer> commentCountsMap = new HashMap<Integer, Integer>();
      Map<Integer, Integer> favouriteCountsMap = new HashMap<Integer, Integer>();
      Map<Integer, String> fullNameMap = new HashMap<Integer, String>();
      // --ids
      Map<Integer, List<ContentTagBean>> storyboardTagsMap = new HashMap<Integer, List<ContentTagBean>>();
      Map<Integer, List<ContentTagBean>> corpStoryboardTagsMap = new HashMap<Integer, List<ContentTagBean>>();
      Map<Integer, Map<Integer, Integer>> sbReportIdsMap = new HashMap<Integer, Map<Integer, Integer>>();
      // Each batch of storyboard ids feeds five lookups, and their per-id results are merged so
      // that the later pass can read them by id.
      for (Iterator<List<Integer>> it = new SublistIterator<Integer>(storyboardIdsMap.keySet(), 10).iterator(); it.hasNext();)
      {
         List<Integer> subIds = it.next();
         // load comment counts - maps have to be used due to chunking of ids
         Map<Integer, Integer> commentCountNextBachtchMap = ActivityStreamProcess.countStoryboardComments(action, bean.getPersonSearchIpOrg(), subIds);
         commentCountsMap.putAll(commentCountNextBachtchMap);
         // load favourite counts - maps have to be used due to chunking of ids
         Map<Integer, Integer> favouriteCountNextBatchMap = personFavouriteManager.selectFavouriteStoryboardCounts(action, subIds);
         favouriteCountsMap.putAll(favouriteCountNextBatchMap);
         // get the tags
         Map<Integer, List<ContentTagBean>> batchStoryboardTagsMap = ContentTagProcess.selectTags(action, bean.getOrgBean().getIpOrg(), "STORYBOARD", subIds);
         storyboardTagsMap.putAll(batchStoryboardTagsMap);
         if (!bean.getOrgBean().getIpOrg().equals(bean.getPersonSearchIpOrg()))
         {
            Map<Integer, List<ContentTagBean>> corpStoryboardTagsMapNextBatchMap = ContentTagProcess.selectTags(action, bean.getPersonSearchIpOrg(), "STORYBOARD", subIds);
            corpStoryboardTagsMap.putAll(corpStoryboardTagsMapNextBatchMap);
         }
         // load the used report ids
         Map<Integer, Map<Integer, Integer>> sbReportIdsSubIdsMap = scManager.loadUsedReportIds(action, subIds);
         sbReportIdsMap.putAll(sbReportIdsSubIdsMap);
      }
      // --full names
      for (Iterator<List<Integer>> it = new SublistIterator<Integer>(personIds, 10).iterator(); it.hasNext();)
      {
         List<Integer> subIds = it.next();
         // load person names- maps have to be used due to chunking of ids
         Map<Integer, String> fullNameMapNextItem = personManager.selectFullNames(action, subIds);
         fullNameMap.putAll(fullNameMapNextItem);
      }
      // +++++++++++++++++++++++++ get the favourites +++++++++++++++++++++++++
      ArrayList<PersonFavouriteBean> personFavouriteList = personFavouriteManager.selectPersonFavourites(action, "STORYBOARD", null, "FAVOURITE", null, bean.getPrsnBean().getIpPerson());
      Map<Integer, PersonFavouriteBean> favouritesMap = new HashMap<Integer, PersonFavouriteBean>();
      for (PersonFavouriteBean pfbNextItem : personFavouriteList)
      {
         favouritesMap.put(pfbNextItem.getContentId(), pfbNextItem);
      }
      // -----------------------------
      // ------gather data for indicating any storyboards with inbox items that have to be processed
      Map<Integer, Integer> inboxProcessedItemsMap = new HashMap<Integer, Integer>();
      // Attachment ids of STORYBOARD inbox entries, used as a set for the inbox flag.
      if (inboxViewModel != null)
      {
         for (InboxItemViewModel inboxItem : inboxViewModel.getInboxItems())
         {
            switch (inboxItem.getAttachedItemType())
            {
            case STORYBOARD:
            {
               inboxProcessedItemsMap.put(inboxItem.getAttachmentId(), inboxItem.getAttachmentId());
               break;
            }
            default:
               break;
            }
         }
      }
      // ------gather recently run storyboard data
      GregorianCalendar gcDate = new GregorianCalendar();
      // Twenty days back, as for dashboards, with a filter on this person's RUNSTORYBOARD events.
      gcDate.add(GregorianCalendar.DATE, -20);
      BigDecimal minDate = i4DateTime.getAsYYMMDDhhmmss(gcDate);
      StandardEventFilter eventFilter = new StandardEventFilter("STORYBOARD", "RUNSTORYBOARD", bean.getPrsnBean().getIpPerson(), null, null);
      List<EventBean> events = EventCache.getInstance().getEvents(minDate, null, eventFilter);
      Map<Integer, BigDecimal> recentlyRunStoryboardMap = new HashMap<Integer, BigDecimal>();
      for (EventBean event : events)
      {
         BigDecimal currentMaxDate = recentlyRunStoryboardMap.get(event.getContentId());
         // Strictly greater keeps the first of equal times. The value per storyboard is its latest
         // run time among the returned events.
         if (currentMaxDate == null || event.getGMTDateTime().compareTo(currentMaxDate) > 0)
         {
            recentlyRunStoryboardMap.put(event.getContentId(), event.getGMTDateTime());
         }
      }
      // ++++++++++ iterate the content items and add the other information +++++++++++++
      List<ContentTagBean> tagList = null;
      // --temp data
      Integer commentCountTemp = null;
      Integer favouriteCountTemp = null;
      StoryboardProcess sp = new StoryboardProcess();
      Map<Integer, Integer> storyboardReportIds = null;
      Map<Integer, Integer> sourceIds = null;
      Map<Integer, Integer> viewIds = null;
      ReportDefinitionBean rdb = null;
      ReportDefinitionCache cache = ReportDefinitionCache.getInstance();
      for (Iterator<ContentItem> it = itemsMap.values().iterator(); it.hasNext();)
      {
         sbItem = (StoryboardItem) it.next();
         // ------add the comment count
         commentCountTemp = commentCountsMap.get(sbItem.getSb().getVersionId());
         sbItem.setNumComments((commentCountTemp == null) ? 0 : commentCountTemp.intValue());
         // -----------------set the NOT-flagged favourites
         sbItem.setUserFavourite(favouritesMap.containsKey(sbItem.getSb().getStoryboardId()));
         // -----------------set the favourite count
         favouriteCountTemp = favouriteCountsMap.get(sbItem.getSb().getStoryboardId());
         sbItem.setFavouriteCount((favouriteCountTemp == null) ? 0 : favouriteCountTemp.intValue());
         // -----------------set the full names
         if (sbItem.getSb().getIpLastModifier() != null && !Const.ZERO.equals(sbItem.getSb().getIpLastModifier()))
         {
            sbItem.setLastModifierFullName(fullNameMap.get(sbItem.getSb().getIpLastModifier()));
         }
         if (sbItem.getSb().getIpAuthor() != null && !Const.ZERO.equals(sbItem.getSb().getIpAuthor()))
         {
            sbItem.setCreatorFullName(fullNameMap.get(sbItem.getSb().getIpAuthor()));
         }
         // -----------------set the tags - the user org tags plus those of the search org
         tagList = storyboardTagsMap.get(sbItem.getSb().getStoryboardId());
         if (tagList == null)
         {
            tagList = corpStoryboardTagsMap.get(sbItem.getSb().getStoryboardId());
         } else if (corpStoryboardTagsMap.get(sbItem.getSb().getStoryboardId()) != null)
         {
            tagList.addAll(corpStoryboardTagsMap.get(sbItem.getSb().getStoryboardId()));
         }
         sbItem.setTagList(tagList);
         // -----------------set the access values
         sbItem.setUserCanCopy(sp.canUserCopyStoryboard(action, sbItem.getSb(), bean));
         sbItem.setUserCanDelete(sp.doesUserHaveStoryboardAccess(action, sbItem.getSb(), bean, "DELETE"));
         sbItem.setUserCanEdit(sp.doesUserHaveStoryboardAccess(action, sbItem.getSb(), bean, "UPDATE"));
         sbItem.setUserCanEditMetadata(sbItem.userCanEdit());
         // ----------------------- set the viewIds and sourceIds
         storyboardReportIds = sbReportIdsMap.get(sbItem.getSb().getStoryboardId());
         // Storyboards with no used reports keep their default source and view lists. For each
         // used report, the cached definition supplies the source and view ids. Definitions not
         // found and ids of null or 0 are skipped, and the maps drop duplicates.
         if (storyboardReportIds != null)
         {
            sourceIds = new HashMap<Integer, Integer>();
            viewIds = new HashMap<Integer, Integer>();
            for (Integer reportId : storyboardReportIds.keySet())
            {
               rdb = cache.getReportDefinition(action, reportId);
               if (rdb == null)
               {
                  continue;
               }
               if (rdb.getReportHeader().getSourceId() != null && !Const.ZERO.equals(rdb.getReportHeader().getSourceId()))
               {
                  sourceIds.put(rdb.getReportHeader().getSourceId(), rdb.getReportHeader().getSourceId());
               }
               if (rdb.getReportHeader().getViewId() != null && !Const.ZERO.equals(rdb.getReportHeader().getViewId()))
               {
                  viewIds.put(rdb.getReportHeader().getViewId(), rdb.getReportHeader().getViewId());
               }
            }
            sbItem.setUsedSourceIds(new ArrayList<Integer>(sourceIds.keySet()));
            sbItem.setUsedViewIds(new ArrayList<Integer>(viewIds.keySet()));
         }
         // ----------------------- is marked as an inbox item
         sbItem.setInboxItem(inboxProcessedItemsMap.containsKey(sbItem.getSb().getStoryboardId()));
         // ------------------------recent run data
         BigDecimal lastRun = recentlyRunStoryboardMap.get(sbItem.getSb().getStoryboardId());
         sbItem.setUserRecentItem(lastRun != null);
         sbItem.getSb().setEventDateTime(lastRun);
      }
      return itemsMap;
   }

   /**
    * private method of the loadContentItems method
    * for definition of parameters, see loadConentItems
    * @param action
    * @param bean
    * @return
    * @throws Exception
    */
   private static Map<String, ContentItem> loadDiscussionGroupItems(DBAction action, SessionBean bean) throws Exception
   {
      // Builds items only for the discussion groups the user can open, and all others are dropped
      // before any count or name query. Subscription counts serve as the favourite count and post
      // counts as the comment count, both 0 when absent.
      Map<Integer, DiscussionGroup> discussionGroupsMap = TimelineLoadProcess.loadDiscussionGroups(action, bean);
      // ------------------------subcomponents
      PersonFavouriteManager personFavouriteManager = new PersonFavouriteManager();
      TextEntityManager textManager = new TextEntityManager();
      PersonManager personManager = new PersonManager();
      // ------------------------end subcomponents
      // ---------------obtain additional information
      List<Integer> groupIds = new ArrayList<Integer>();
      // -----------------obtain required person ids
      Set<Integer> personIds = new HashSet<Integer>();
      DiscussionGroup discussionGroup = null;
      for (Iterator<DiscussionGroup> it = discussionGroupsMap.values().iterator(); it.hasNext();)
      {
         discussionGroup = it.next();
         if (discussionGroup.userCanOpenDiscussionGroup(bean))
         {
            personIds.add(discussionGroup.getDgb().getIpLastModifier());
            personIds.add(discussionGroup.getDgb().getIpCreator());
            groupIds.add(discussionGroup.getGroupId());
         }
      }
      // ----------------obtain the subscription and post counts
      Map<Integer, Integer> subscriptionCountsMap = new HashMap<Integer, Integer>();
      Map<Integer, Integer> postCountsMap = new HashMap<Integer, Integer>();
      // Subscription and post counts are fetched ten group ids at a time. Post counts are scoped
      // to the person search org.
      for (Iterator<List<Integer>> it = new SublistIterator<Integer>(groupIds, 10).iterator(); it.hasNext();)
      {
         List<Integer> subIds = it.next();
         subscriptionCountsMap.putAll(personFavouriteManager.selectDiscussionGroupSubscriptionCounts(action, subIds));
         postCountsMap.putAll(textManager.countDiscussionGroupPosts(action, subIds, bean.getPersonSearchIpOrg()));
      }
      // ----------fill the person names
      Map<Integer, String> fullNameMap = new HashMap<Integer, String>();
      // Creator and last modifier names of the kept groups are resolved ten ids at a time.
      for (List<Integer> personIdsBatch : new SublistIterator<Integer>(personIds, 10))
      {
         Map<Integer, String> fullNamesBatchMap = personManager.selectFullNames(action, personIdsBatch);
         fullNameMap.putAll(fullNamesBatchMap);
      }
      // ---------------build the content items
      DiscussionGroupItem groupItem = null;
      Map<String, ContentItem> temp = new HashMap<String, ContentItem>();
      Integer temInteger = null;
      // Names are set without a zero check, so a person id missing from fullNameMap gives null.
      // Delete and edit rights come from the group itself. A pending user gets the action
      // 'INVITED' and everyone else gets null.
      for (Iterator<Integer> it = groupIds.iterator(); it.hasNext();)
      {
         discussionGroup = discussionGroupsMap.get(it.next());
         groupItem = new DiscussionGroupItem();
         groupItem.setGroup(discussionGroup);
         temInteger = subscriptionCountsMap.get(discussionGroup.getGroupId());
         groupItem.setFavouriteCount((temInteger == null) ? 0 : temInteger.intValue());
         temInteger = postCountsMap.get(discussionGroup.getGroupId());
         groupItem.setNumComments((temInteger == null) ? 0 : temInteger.intValue());
         groupItem.setLastModifierFullName(fullNameMap.get(discussionGroup.getDgb().getIpLastModifier()));
         groupItem.setCreatorFullName(fullNameMap.get(discussionGroup.getDgb().getIpCreator()));
         temp.put(groupItem.getContentId(), groupItem);
         groupItem.setUserCanDelete(discussionGroup.userCanDeleteDiscussionGroup(bean));
         groupItem.setUserCanEdit(discussionGroup.userCanEditDiscussionGroup(bean));
         groupItem.setActionRequired((discussionGroup.isUserPending() ? "INVITED" : null));
      }
      return temp;
   }

   /**
    * Load stats for hits and users for recent (within the last ten weeks) events
    * @param contentItem
    * @param limit
    * @throws ActionErrorsException
    */
   public static void loadRecentUserStats(ContentItem contentItem, Integer limit) throws ActionErrorsException
   {
      // Fills recent hit and viewer data for one item, always on a connection opened here. The
      // item's type picks the query, and other types leave the item untouched. Viewers are listed
      // once each, ordered by their latest view. Hits are counted into ten weekly buckets.
      DBAction action = null;
      logger.debug("Entering loadRecentUserStats()");
      try
      {
         // load the user ids
         action = new DBAction();
         // Seventy days before now in GMT, that is ten whole weeks, matching the ten buckets
         // below. It is passed to each query as the date argument.
         Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
         cal.add(Calendar.DATE, -70);
         BigDecimal maxDate = i4DateTime.getAsYYMMDDhhmmss(cal);
         List viewerList = null;
         if (contentItem instanceof ReportItem)
         {
            ReportItem reportItem = (ReportItem) contentItem;
            // A plain report counts all its runs, while a bookmark narrows them to its report
            // instance id. Every query except the discussion group one also receives limit.
            viewerList = new ReportHeaderManager().selectRecentReportRuns(action, reportItem.getRhb().getReportId(), maxDate, null, limit);
         } else if (contentItem instanceof ReportBookmarkItem)
         {
            ReportBookmarkItem reportBookmarkItem = (ReportBookmarkItem) contentItem;
            viewerList = new ReportHeaderManager().selectRecentReportRuns(action, reportBookmarkItem.getRhb().getReportId(), maxDate, reportBookmarkItem.getRib().getReportInstanceId(), limit);
         } else if (contentItem instanceof DashboardItem)
         {
            DashboardItem dashItem = (DashboardItem) contentItem;
            viewerList = new ReportGroupManager().selectRecentDashboardRuns(action, dashItem.getRgb().getGroupId(), maxDate, limit);
         } else if (contentItem instanceof StoryboardItem)
         {
            StoryboardItem storyboardItem = (StoryboardItem) contentItem;
            viewerList = new StoryboardManager().selectRecentStoryboardRuns(action, storyboardItem.getSb().getStoryboardId(), maxDate, limit);
         } else if (contentItem instanceof DiscussionGroupItem)
         {
            DiscussionGroupItem discussionGroupItem = (DiscussionGroupItem) contentItem;
            viewerList = new DiscussionGroupManager().selectRecentDiscussionGroupViews(action, discussionGroupItem.getGroup().getDgb().getGroupId(), maxDate);
         }
         // With no supported type there is nothing to fill, and the stats-loaded flag stays unset.
         if (viewerList == null)
         {
            return;
         }
         // ------now sort the viewer list, newest first
         Collections.sort(viewerList, new Comparator<Map>()
         {
            @Override
            public int compare(Map m1, Map m2)
            {
               BigDecimal startDate1 = (BigDecimal) m1.get("GMTDATETIME");
               BigDecimal startDate2 = (BigDecimal) m2.get("GMTDATETIME");
               return startDate2.compareTo(startDate1);
            }
         });
         List<PersonSearchBean> recentUsers = null;
         GregorianCalendar today = new GregorianCalendar();
         // hit counts per week
         Integer[] recentHitsArray = new Integer[10];
         // map for adding the full names
         Map<Integer, Integer> personIdsTmp = new HashMap<Integer, Integer>();
         // personIdsTmp serves as a set of persons already added to recentUsers.
         Map<String, Object> tmpItem = null;
         Integer personId = null;
         PersonSearchBean psb = null;
         recentUsers = new ArrayList<PersonSearchBean>();
         for (Iterator<Map> it = viewerList.iterator(); it.hasNext();)
         {
            tmpItem = it.next();
            personId = (Integer) tmpItem.get("IPSOURCE");
            // - --- add user stats
            if (!personIdsTmp.containsKey(personId))
            {
               personIdsTmp.put(personId, personId);
               // store the other person search beans
               psb = new PersonSearchBean();
               psb.setSubjectType("PERSON");
               psb.setIpPerson(personId);
               psb.setFullName((String) tmpItem.get("FULLNAME"));
               recentUsers.add(psb);
            }
            // -----------------------add the hit data
            // store the value in an array, mapping the number of days to a
            // position
            // days/7
            int numWeeks = i4DateTime.daysBetween(i4DateTime.getAsCalendar((BigDecimal) tmpItem.get("GMTDATETIME"), "GMT"), today) / 7;
            // Whole weeks since the view pick the bucket: 0 to 6 days give 0, 15 days give 2 and
            // 69 days give 9. A result below 0 or above 9 is dropped but the viewer is still
            // listed.
            if (numWeeks < 0 || numWeeks > 9)
            {
               continue;
            }
            // Buckets start as null, so the first hit sets 1 and later hits increment it.
            if (recentHitsArray[numWeeks] == null)
            {
               recentHitsArray[numWeeks] = 1;
            } else
            {
               recentHitsArray[numWeeks]++;
            }
         }
         Collection<Integer> recentHitsData = null;
         // only prepare the collection if something has been found
         boolean foundRecentHit = false;
         // If every bucket is null or 0 the hit data stays null. Otherwise it is a fixed-size list
         // backed by the array, week 0 first, with null for weeks without hits.
         for (int lcv = 0; lcv < recentHitsArray.length; lcv++)
         {
            if (recentHitsArray[lcv] != null && recentHitsArray[lcv] > 0)
            {
               foundRecentHit = true;
               break;
            }
         }
         if (foundRecentHit)
         {
            recentHitsData = Arrays.asList(recentHitsArray);
         }
         // attach the data to the object
         if (contentItem instanceof ReportItem)
         {
            ReportItem reportItem = (ReportItem) contentItem;
            reportItem.setRecentHits(recentHitsData);
            reportItem.setRecentUsers(recentUsers);
            reportItem.setRecentUserStatsLoaded(true);
         } else if (contentItem instanceof ReportBookmarkItem)
         {
            ReportBookmarkItem reportBookmarkItem = (ReportBookmarkItem) contentItem;
            reportBookmarkItem.setRecentHits(recentHitsData);
            reportBookmarkItem.setRecentUsers(recentUsers);
            reportBookmarkItem.setRecentUserStatsLoaded(true);
         } else if (contentItem instanceof DashboardItem)
         {
            DashboardItem dashItem = (DashboardItem) contentItem;
            dashItem.setRecentHits(recentHitsData);
            dashItem.setRecentUsers(recentUsers);
            dashItem.setRecentUserStatsLoaded(true);
         } else if (contentItem instanceof StoryboardItem)
         {
            StoryboardItem storyboardItem = (StoryboardItem) contentItem;
            storyboardItem.setRecentHits(recentHitsData);
            storyboardItem.setRecentUsers(recentUsers);
            storyboardItem.setRecentUserStatsLoaded(true);
         } else if (contentItem instanceof DiscussionGroupItem)
         {
            DiscussionGroupItem discussionGroupItem = (DiscussionGroupItem) contentItem;
            discussionGroupItem.setRecentHits(recentHitsData);
            discussionGroupItem.setRecentUsers(recentUsers);
            discussionGroupItem.setRecentUserStatsLoaded(true);
         }
      } catch (Exception e)
      {
         logger.error("Error: " + e, e);
         throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
      } finally
      {
         try
         {
            if (action != null)
            {
               action.disconnect();
            }
         } catch (Exception e)
         {
            logger.error(e, e);
         }
      }
      logger.debug("loadRecentUserStats() completed successfully");
   }

   /**
    * Load stats for associated reports
    * @param action
    * @param selectedItem
    * @param items
    * @throws ActionErrorsException
    */
   public static void loadSimpleReportRelatedStats(DBAction action, ReportItemSimple selectedItem, Collection<ContentItem> items) throws ActionErrorsException
   {
      // Computes related reports for one simple report on demand, which loadReportItemsSimple
      // leaves out. Only ReportContentItems among items can become related entries, keyed by
      // report id. Sub-query links, and children not among those items, are skipped. Unlike most
      // methods here, the wrapped error keeps the original exception as its cause.
      boolean actionSupplied = action != null;
      logger.debug("Entering loadSimpleReportRelatedStats()");
      try
      {
         Map<Integer, ReportContentItem> reportContentItems = new HashMap<Integer, ReportContentItem>();
         for (ContentItem item : items)
         {
            if (item instanceof ReportContentItem)
            {
               ReportContentItem reportItem = (ReportContentItem) item;
               reportContentItems.put(reportItem.getRhb().getReportId(), reportItem);
            }
         }
         if (!actionSupplied)
         {
            action = new DBAction();
         }
         // Loads the associate rows of the selected report. A child already in the item map
         // becomes a RelatedReport paired with that child's header.
         List<ReportAssociateBean> associatesList = new ReportAssociateManager().selectReportAssociates(action, selectedItem.getRhb().getReportId());
         List<RelatedReport> relatedReports = new ArrayList<RelatedReport>();
         for (ReportAssociateBean rab : associatesList)
         {
            if ("SUBQUERY".equals(rab.getRltshpTypeCode()))
            {
               continue;
            }
            ContentItem relContentItem = reportContentItems.get(rab.getChildReportId());
            if (relContentItem == null)
            {
               continue;
            }
            RelatedReport relatedReport = new RelatedReport(rab, ((ReportContentItem) relContentItem).getRhb());
            relatedReports.add(relatedReport);
         }
         selectedItem.setRelatedReports(relatedReports);
      } catch (Exception e)
      {
         logger.error("Error: " + e, e);
         throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"), e);
      } finally
      {
         try
         {
            if (!actionSupplied && action != null)
            {
               action.disconnect();
            }
         } catch (Exception e)
         {
            logger.error(e, e);
         }
      }
      logger.debug("loadSimpleReportRelatedStats() completed successfully");
   }

   /**
    * overloaded method for searchContentItems()
    * 
    * @param items
    * @param context
    * @param language
    * @param bean
    * @return
    */
   public static List<String> searchContentItems(Map<String, ContentItem> items, SearchContext context, String language, SessionBean bean) throws ActionErrorsException
   {
      // Uses ascending order and no calling action, so no favourites are excluded.
      return searchContentItems(items, context, language, bean, "ASC", null);
   }

   /**
    * Given the map of all passed items and the search context that is to be
    * applied, iterates the items and returns a list of IDs for those that match
    * and are in the correct order
    * 
    * @param items
    * @param context
    * @param language
    * @return
    * @throws ActionErrorsException 
    */
   public static List<String> searchContentItems(Map<String, ContentItem> items, SearchContext context, String language, SessionBean bean, String order, String fromAction) throws ActionErrorsException
   {
      // Filters every item through context.itemMatches and returns the ids of the matches sorted
      // by sortContentItems in the given order. When fromAction is 'ADDDASHBOARD', user favourites
      // are left out before matching. Any exception, including one thrown by a matcher, becomes
      // the generic process error.
      logger.debug("Entering searchContentItems()");
      try
      {
         List<ContentItem> matchedItemList = new ArrayList<ContentItem>();
         for (ContentItem itemNext : items.values())
         {
            if ("ADDDASHBOARD".equals(fromAction) && itemNext.isUserFavourite())
            {
               continue;
            }
            if (!context.itemMatches(itemNext, bean))
            {
               continue;
            }
            // ------------------------
            matchedItemList.add(itemNext);
         }
         // bean is passed where sortContentItems takes a LanguageInfo, so the session bean also
         // serves as the language info for the comparator.
         List<String> itemIds = sortContentItems(matchedItemList, language, bean, order);
         return itemIds;
      } catch (Exception e)
      {
         logger.error("Error: " + e, e);
         throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
      }
   }

   public static List<String> filterForPrebuiltDashboardList(DashboardTabCollection dtc, List<String> matchedIds)
   {
      // Removes from matchedIds, in place, every id of the form 'DASHBOARD|groupId' whose group is
      // already a tab in dtc, and returns the same list. For example, ids 'DASHBOARD|7' and
      // 'DASHBOARD|9' with a tab for group 9 leave only 'DASHBOARD|7'. The list must support
      // removal through its iterator.
      for (Iterator<String> it = matchedIds.iterator(); it.hasNext();)
      {
         String matchId = it.next();
         for (DashboardTabForm dtf : dtc)
         {
            if (matchId.equals("DASHBOARD|" + dtf.getRgb().getGroupId()))
            {
               it.remove();
               break;
            }
         }
      }
      return matchedIds;
   }

   /**
    * Sorts the items according to the indicated language and returns the
    * appropriate list of IDs
    */
   public static List<String> sortContentItems(Collection<ContentItem> items, String language, LanguageInfo li, String order)
   {
      // Sorts a copy, so the caller's collection keeps its order. The comparator takes the
      // language and the LanguageInfo.
      List<ContentItem> itemList = new ArrayList<ContentItem>(items);
      ContentItemComparator comparator = new ContentItemComparator(language, li);
      Collections.sort(itemList, comparator);
      // then rebuild the order that the items have to be displayed in
      List<String> itemIds = new ArrayList<String>();
      ContentItem item = null;
      // Ids are read front to back for 'ASC' and back to front for any other order, null included.
      // For example, sorted items A, B, C give [A, B, C] or [C, B, A].
      if ("ASC".equals(order))
      {
         for (int lcv = 0; lcv < itemList.size(); lcv++)
         {
            item = itemList.get(lcv);
            itemIds.add(item.getContentId());
         }
      } else
      {
         for (int lcv = itemList.size() - 1; lcv >= 0; lcv--)
         {
            item = itemList.get(lcv);
            itemIds.add(item.getContentId());
         }
      }
      return itemIds;
   }

   /**
    * Attempts to clear the prepared thumbnail for the indicated content item
    * 
    * @param contentId
    * @param contentType
    */
   public static String clearContentThumnail(DBAction action, Integer contentId, String contentType)
   {
      // only handle types that have dynamic thumbnails
      String deletedThumbnailPath = null;
      // Returns the placeholder image path for the cleared type. REPORT clears the cached report
      // thumbnail and, like any unrecognised type, returns the report placeholder. STORYBOARD
      // clears the stored thumbnail through the database. DASHBOARD clears the cached dashboard
      // thumbnails.
      if ("REPORT".equals(contentType))
      {
         // handles deletion
         ReportThumbnailCache.instance().deleteReportThumbnail(contentId);
      } else if ("STORYBOARD".equals(contentType))
      {
         boolean actionSupplied = action != null;
         try
         {
            if (!actionSupplied)
            {
               // A connection opened here is committed and then closed. A supplied one is neither
               // committed nor closed, so the caller decides.
               action = new DBAction();
            }
            new StoryboardManager().clearStoryboardThumbnail(action, contentId);
            if (!actionSupplied)
            {
               action.commit();
            }
         } catch (Exception e)
         {
            logger.error(e, e);
         } finally
         {
            try
            {
               if (!actionSupplied && action != null)
               {
                  action.disconnect();
               }
            } catch (Exception e)
            {
               logger.error(e, e);
            }
         }
         // Set after the try, so a storyboard failure that was only logged still returns the
         // storyboard placeholder.
         deletedThumbnailPath = "images/thumb_unavailable_storyboard.png";
      } else if ("DASHBOARD".equals(contentType))
      {
         // handles deletion
         DashThumbnailCache.instance().deleteDashThumbnails(contentId);
         deletedThumbnailPath = "images/thumb_unavailable_dash.png";
      }
      // Covers REPORT and any unrecognised type, both of which leave the path unset.
      if (UtilString.isNullOrEmpty(deletedThumbnailPath))
      {
         deletedThumbnailPath = "images/thumb_unavailable_report.png";
      }
      return deletedThumbnailPath;
   }

   /**
    * Returns a JSON array containing the edit confirmation details for each
    * content item that is passed, or null if an error occurred
    * 
    * @param action
    * @param contentItems
    * @param editType
    * @param bean
    * @return
    */
   public static JSONArray getEditConfirm(DBAction action, List<SearchContentItemModel> contentItems, String editType, SessionBean bean)
   {
      // Builds one JSON object per item saying whether editing may start, who holds a draft or
      // lock, whether the item can be deleted, and which people have it as a favourite. Reports,
      // storyboards and dashboards each apply their own draft and lock rules. Other types get only
      // the basic fields and the favourite list. Any exception discards everything and returns
      // null rather than a partial array.
      boolean actionSupplied = action != null;
      JSONArray editConfirmArray = null;
      try
      {
         if (!actionSupplied)
         {
            action = new DBAction();
         }
         PersonFavouriteManager pfm = new PersonFavouriteManager();
         JSONObject jObj = null;
         boolean isEdit = false;
         editConfirmArray = new JSONArray();
         for (SearchContentItemModel item : contentItems)
         {
            isEdit = false;
            Integer contentId = item.getContentId();
            String contentType = item.getContentType();
            jObj = new JSONObject();
            // Dashboards are handled as REPORTGROUP for the checks and the favourite lookup. The
            // JSON contentType keeps the caller's type in lower case.
            if ("DASHBOARD".equals(contentType))
            {
               contentType = "REPORTGROUP";
            }
            // editType is echoed as confirmType. Only the value 'edit' counts as an edit request
            // in the rules below.
            jObj.put("confirmType", editType);
            jObj.put("contentType", item.getContentType().toLowerCase());
            jObj.put("contentName", item.getTitle());
            jObj.put("contentId", item.getContentId());
            if ("edit".equals(editType))
            {
               isEdit = true;
            }
            // save the default value that editing is enabled (which will be
            // removed if there is some kind of message shown to the user)
            boolean editEnabled = true;
            // display of message depends on type
            if ("REPORT".equals(contentType))
            {
               // ---------------------REPORTS
               ReportHeaderBean currentReport = null;
               // For a draft item, the header loaded is the draft itself. For a published report,
               // the clone lookup finds its draft, if any. cloneExists is true whenever a header
               // came back, including for draft items.
               if (item.isDraft())
               {
                  currentReport = MIReportProcess.loadReportHeader(action, item.getContentId());
               } else
               {
                  // in case of non-draft report, check
                  // if there is a draft of it
                  currentReport = MIReportProcess.loadCloneReportHeader(action, item.getContentId());
               }
               jObj.put("cloneExists", currentReport != null);
               ReportDefinitionBean reportDefinitionBean = ReportDefinitionCache.getInstance().getReportDefinition(item.getContentId());
               boolean isView = false;
               boolean reportIsEnabledAsAccessFilterSource = false;
               boolean reportIsUsedAsAccessFilterSource = false;
               boolean reportIsScheduledForBroadcasting = false;
               // Without a cached definition all four report flags stay false, and canDelete
               // becomes true.
               if (reportDefinitionBean != null)
               {
                  isView = reportDefinitionBean.isAvailableAsSource();
                  ReportWrapperBean rwb = new ReportWrapperBean(reportDefinitionBean);
                  reportIsEnabledAsAccessFilterSource = rwb.isEnabledAsAccessFilterSource();
                  reportIsUsedAsAccessFilterSource = isUsedAsAccessFilterSource(action, rwb);
                  reportIsScheduledForBroadcasting = isBroadcasting(action, rwb);
               }
               jObj.put("reportIsView", isView);
               jObj.put("reportEnabledAsAccessFilterSource", reportIsEnabledAsAccessFilterSource);
               jObj.put("reportScheduledForBroadcasting", reportIsScheduledForBroadcasting);
               jObj.put("reportUsedAsAccessFilterSource", reportIsUsedAsAccessFilterSource);
               // A report cannot be deleted while it is in use as an access filter source with an
               // open task, or while it is scheduled for broadcast.
               jObj.put("canDelete", !reportIsUsedAsAccessFilterSource && !reportIsScheduledForBroadcasting);
               // check the lock
               if (currentReport != null)
               {
                  // came back from the lookup
                  jObj.put("editIpPerson", currentReport.getIpLastModifier());
                  jObj.put("editFullName", PersonProcess.loadFullName(action, currentReport.getIpLastModifier()));
                  jObj.put("editGMTDateTime", currentReport.getLastModifiedGMTDateTime());
                  jObj.put("editDateTimeString", MIReportProcess.getDateTimeString(bean, currentReport.getLastModifiedGMTDateTime()));
                  // For a draft last modified by this user, a published report requested with
                  // 'edit' gives editAllowedDraft and any other request gives editDisallowedDraft.
                  // A draft item requested with 'edit' opens directly. editEnabled stays true in
                  // all these cases.
                  if (currentReport.getIpLastModifier().equals(bean.getPrsnBean().getIpPerson()))
                  {
                     if (!item.isDraft())
                     {
                        if (isEdit)
                        {
                           jObj.put("messageType", "editAllowedDraft");
                        } else
                        {
                           jObj.put("messageType", "editDisallowedDraft");
                        }
                     } else
                     {
                        // in case of draft report, open at once
                        if (isEdit)
                        {
                           jObj.put("openDirect", "true");
                        }
                     }
                  } else
                  {
                     // someone else has it locked
                     // if user is able to open corporate draft reports from
                     // other users
                     if ("CORPORATE".equals(currentReport.getExternalAccessCode()) && bean.hasFunction("SEECORPDRAFT"))
                     {
                        // if the last modifier is logged in
                        if (SysSessionListener.isUserLoggedIn(currentReport.getIpLastModifier()))
                        {
                           // editing an existing report or opening a draft
                           // is not allowed while the other user is logged in
                           if (item.isDraft() || isEdit)
                           {
                              jObj.put("messageType", "editDisallowedDraftLoggedIn");
                              editEnabled = false;
                           }
                        } else
                        {
                           // the last modifier is not logged in
                           jObj.put("messageType", "editAllowedDraftOtherUser");
                        }
                     } else
                     {
                        jObj.put("messageType", "editDisallowedDraft");
                        // no edit allowed
                        editEnabled = false;
                     }
                  }
               }
            } else if ("STORYBOARD".equals(contentType))
            {
               // ----------------storyboards
               // load the storyboard bean for the specific version
               StoryboardProcess sbProcess = new StoryboardProcess();
               // The bean is loaded for the item's version. The editing-user check and the
               // favourite lookup then use its parent storyboard id.
               StoryboardBean sb = sbProcess.loadStoryboardBean(action, item.getUuid(), item.getContentId(), null, bean.getPersonSearchIpOrg(), false);
               Integer editingUser = sbProcess.getUserEditingStoryboard(action, sb.getStoryboardId());
               // Another person editing blocks everyone else and is reported as
               // editDisallowedDraftLoggedIn without any login check. This user's own editing does
               // not block.
               if (editingUser != null && !editingUser.equals(bean.getPrsnBean().getIpPerson()))
               {
                  jObj.put("cloneExists", true);
                  jObj.put("messageType", "editDisallowedDraftLoggedIn");
                  jObj.put("editIpPerson", editingUser);
                  jObj.put("editFullName", PersonProcess.loadFullName(action, editingUser));
                  editEnabled = false;
               } else
               {
                  // check for a draft of the current storyboard in the current org
                  if (item.isDraft() == false)
                  {
                     // For a published version with a draft in the search org, an edit request
                     // gives editAllowedDraft and any other request gives editDisallowedDraft.
                     // With no draft there is no message.
                     StoryboardBean draftForCorpBean = sbProcess.loadStoryboardBean(action, item.getUuid(), null, null, bean.getPersonSearchIpOrg(), true);
                     // if there is a draft
                     if (draftForCorpBean != null)
                     {
                        if (isEdit)
                        {
                           jObj.put("messageType", "editAllowedDraft");
                        } else
                        {
                           jObj.put("messageType", "editDisallowedDraft");
                        }
                     }
                  } else
                  {
                     // draft version, open at once
                     if (isEdit)
                     {
                        jObj.put("openDirect", "true");
                     }
                  }
               }
               // return and set the *parent* ID
               jObj.put("canDelete", "true");
               contentId = sb.getStoryboardId();
            } else if ("REPORTGROUP".equals(contentType))
            {
               // ----------------dashboards
               ReportGroupBean draftTab = DashboardProcess.getDraftTab(action, item.getUuid(), item.getContentId());
               if (draftTab != null)
               {
                  // if there is a draft
                  Integer lockingUser = draftTab.getIpLastModifier();
                  if (!bean.getPrsnBean().getIpPerson().equals(lockingUser))
                  {
                     // and the lock is owned by another user
                     // if the other user is logged in, a stop message has to be
                     // shown
                     if (SysSessionListener.isUserLoggedIn(lockingUser))
                     {
                        jObj.put("messageType", "editDisallowedDraftLoggedIn");
                        jObj.put("editIpPerson", lockingUser);
                        jObj.put("editFullName", PersonProcess.loadFullName(action, lockingUser));
                        jObj.put("editGMTDateTime", draftTab.getLastModifiedGMTDateTime());
                        jObj.put("editDateTimeString", MIReportProcess.getDateTimeString(bean, draftTab.getLastModifiedGMTDateTime()));
                        editEnabled = false;
                     }
                  }
               }
               jObj.put("canDelete", true);
            }
            // write the list of users the selected favourite belongs to, if any
            if (editEnabled)
            {
               // load the list of users - for discussion groups only blocked and
               // pending people are included
               List<String> flagTypeCodes = null;
               if ("DISCUSSIONGROUP".equals(contentType))
               {
                  flagTypeCodes = new ArrayList<String>();
                  flagTypeCodes.add("BLOCKED");
                  flagTypeCodes.add("PENDING");
               }
               List<PersonFavouriteBean> flaggedPersons = pfm.selectContentFavouritesWithIgnorePortletStatus(action, contentId, contentType, flagTypeCodes);
               if (flaggedPersons != null)
               {
                  JSONArray jArray = new JSONArray();
                  JSONObject jTempObj = null;
                  PersonSearchBean privatePersonInfo = null;
                  for (PersonFavouriteBean pfb : flaggedPersons)
                  {
                     // People whose search bean, or its person id, comes back null are left out of
                     // the list.
                     privatePersonInfo = PersonProcess.loadPersonSearchBean(null, pfb.getIpPerson());
                     if (privatePersonInfo != null && privatePersonInfo.getIpPerson() != null)
                     {
                        jTempObj = new JSONObject();
                        jTempObj.put("ipPerson", privatePersonInfo.getIpPerson());
                        jTempObj.put("fullName", privatePersonInfo.getFullName());
                        jArray.put(jTempObj);
                     }
                  }
                  jObj.put("favouriteList", jArray);
               }
            } else
            {
               // create an empty array
               jObj.put("favouriteList", new JSONArray());
            }
            // editAllowed mirrors editEnabled, which only the blocking branches set to false.
            jObj.put("editAllowed", editEnabled);
            editConfirmArray.put(jObj);
         }
      } catch (Exception e)
      {
         logger.error(e, e);
         editConfirmArray = null;
      } finally
      {
         try
         {
            if (!actionSupplied && action != null)
            {
               action.disconnect();
            }
         } catch (Exception e)
         {
            logger.error(e, e);
         }
      }
      return editConfirmArray;
   }

   /**
    * The passed collection of content items is marked as user favourites
    * 
    * @param action
    * @param sReportIdList
    */
   public static void addContentItemsToFavourites(DBAction action, List<SearchContentItemModel> sReportIdList, SessionBean bean) throws ActionErrorsException
   {
      // Adds each item as a MANUAL favourite of the current person. Reports use their content id
      // and storyboards their storyboard id rather than the version id, while dashboards go
      // through DashboardProcess. Other types are ignored. The commit runs only on a connection
      // opened here, and any failure becomes the generic process error.
      boolean actionSupplied = action != null;
      try
      {
         if (!actionSupplied)
         {
            action = new DBAction();
         }
         new PersonFavouriteManager();
         for (SearchContentItemModel item : sReportIdList)
         {
            String contentType = item.getContentType();
            if ("REPORT".equals(contentType))
            {
               // call the functionality
               MIReportProcess.addFavourite(item.getContentId(), bean.getPrsnBean().getIpPerson(), null, bean, item.getContentType(), "MANUAL");
            } else if ("STORYBOARD".equals(contentType))
            {
               MIReportProcess.addFavourite(item.getStoryboardId(), bean.getPrsnBean().getIpPerson(), null, bean, item.getContentType(), "MANUAL");
            } else if ("DASHBOARD".equals(contentType))
            {
               DashboardProcess.addFavourite(bean.getPrsnBean().getIpPerson(), item.getContentId(), "MANUAL");
            }
         }
         if (!actionSupplied)
         {
            action.commit();
         }
      } catch (Exception e)
      {
         logger.error(e, e);
         throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
      } finally
      {
         try
         {
            if (!actionSupplied && action != null)
            {
               action.disconnect();
            }
         } catch (Exception e)
         {
            logger.error(e, e);
         }
      }
   }

   /**
    * The passed collection of content items is unmarked as user favourites
    * 
    * @param action
    * @param sContentIdsList
    * @param form
    */
   public static void removeContentFromFavourites(DBAction action, List<SearchContentItemModel> sContentIdsList, SessionBean bean, MIForm form) throws ActionErrorsException
   {
      // Deletes the person's favourite for each item. DASHBOARD is mapped to REPORTGROUP, and a
      // storyboard's version id is mapped to its storyboard id before the delete. Commit and error
      // handling match addContentItemsToFavourites.
      boolean actionSupplied = action != null;
      try
      {
         if (!actionSupplied)
         {
            action = new DBAction();
         }
         Integer contentId = null;
         PersonFavouriteManager personFavouriteManager = new PersonFavouriteManager();
         StoryboardManager sbManager = new StoryboardManager();
         for (SearchContentItemModel item : sContentIdsList)
         {
            contentId = item.getContentId();
            String contentType = item.getContentType();
            if ("DASHBOARD".equals(contentType))
            {
               contentType = "REPORTGROUP";
            } else if ("STORYBOARD".equals(contentType))
            {
               contentId = sbManager.selectStoryboardIdFromVersionId(action, contentId);
            }
            personFavouriteManager.deletePersonFavourite(action, bean.getPrsnBean().getIpPerson(), contentType, contentId, null);
            // With a form, a removed dashboard is also taken out of the open tab list. Only the
            // first tab with that group id is removed for each item.
            if (form != null)
            {
               if ("REPORTGROUP".equals(contentType))
               {
                  // also remove it from the dashboard tab list if it is open
                  int activeIndex = -1;
                  for (int lcv = 0; lcv < form.getTabList().size(); lcv++)
                  {
                     DashboardTabForm dtf = form.getTabList().get(lcv);
                     if (contentId.equals(dtf.getRgb().getGroupId()))
                     {
                        activeIndex = lcv;
                        break;
                     }
                  }
                  if (activeIndex >= 0)
                  {
                     form.getTabList().remove(activeIndex);
                  }
               }
            }
         }
         if (!actionSupplied)
         {
            action.commit();
         }
      } catch (Exception e)
      {
         logger.error(e, e);
         throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
      } finally
      {
         try
         {
            if (!actionSupplied && action != null)
            {
               action.disconnect();
            }
         } catch (Exception e)
         {
            logger.error(e, e);
         }
      }
   }

   /**
    * Moves the items from reports, dashboards or storyboards into the indicated
    * category and sub category
    * 
    * @param action
    * @param contentItems
    * @param categoryCode
    * @param subCategoryCode
    */
   public static void changeContentCategory(DBAction action, List<SearchContentItemModel> contentItems, String categoryCode, String subCategoryCode)
   {
      // Moves items to a new category and sub category, type by type. A connection opened here
      // commits only after every type has been updated. Failures are only logged, so the caller
      // gets no signal, and a connection opened here is then closed without a commit.
      boolean actionSupplied = action != null;
      try
      {
         // action object block
         if (!actionSupplied)
         {
            action = new DBAction();
         }
         // end: action object block
         // separate out the item ids based on type
         Map<String, List<Integer>> typeIdsMap = new HashMap<String, List<Integer>>();
         List<Integer> idsList = null;
         // Ids are grouped by content type. For example, two reports and a dashboard give REPORT
         // with [r1, r2] and DASHBOARD with [d1].
         for (SearchContentItemModel item : contentItems)
         {
            // ------------search for the current typeids
            idsList = typeIdsMap.get(item.getContentType());
            // create the new object if no id has been stored for the specific
            // type
            if (idsList == null)
            {
               idsList = new ArrayList<Integer>();
            }
            // add the id to the current list
            idsList.add(item.getContentId());
            // store the updated list
            typeIdsMap.put(item.getContentType(), idsList);
         }
         // --------------------update the categories now
         ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
         ReportGroupManager rpGroupManager = new ReportGroupManager();
         StoryboardManager sbManager = new StoryboardManager();
         ReportAssociateManager raManager = new ReportAssociateManager();
         // --loop the types
         for (String type : typeIdsMap.keySet())
         {
            idsList = typeIdsMap.get(type);
            // An empty id list for a type is skipped and costs no update.
            if (idsList == null || idsList.size() <= 0)
            {
               continue;
            }
            // ----update the reports
            if ("REPORT".equals(type))
            {
               reportHeaderManager.updateReportCategoriesById(action, idsList, categoryCode, subCategoryCode);
               // update associated sub-queries
               List<Integer> subQueryIds = raManager.selectSubQueryIds(action, idsList);
               if (subQueryIds != null && subQueryIds.size() > 0)
               {
                  reportHeaderManager.updateReportCategoriesById(action, subQueryIds, categoryCode, subCategoryCode);
               }
               // remove the reports from the cache
               for (Integer reportId : idsList)
               {
                  ReportDefinitionCache.getInstance().removeReportDefinition(reportId);
               }
            } else if ("DASHBOARD".equals(type))
            {
               rpGroupManager.updateReportGroupCategoriesById(action, idsList, categoryCode, subCategoryCode);
               // remove the dashboards from the cache
               for (Integer groupId : idsList)
               {
                  DashboardDefinitionCache.getInstance().removeDashboardDefinition(groupId);
               }
            } else if ("STORYBOARD".equals(type))
            {
               sbManager.updateStoryboardCategoriesById(action, idsList, categoryCode, subCategoryCode);
            }
         }
         // when this point is reached, the changes can be committed
         if (!actionSupplied)
         {
            action.commit();
         }
      } catch (Exception e)
      {
         logger.error(e, e);
      } finally
      {
         try
         {
            if (!actionSupplied && action != null)
            {
               action.disconnect();
            }
         } catch (Exception e)
         {
            logger.error(e, e);
         }
      }
   }

   /**
    * Store the flagged status for this type, created from the current org
    * 
    * @param contentType
    * @param contentId
    * @param persons
    * @param bean
    * @param flagText
    * @return The set of person ids that have been newly flagged, or null on error
    */
   public static Set<Integer> flagContent(String contentType, Integer contentId, Set<Integer> persons, SessionBean bean, String flagText)
   {
      // Uses a connection opened inside the full overload, the person search org for the flag
      // text, and the current person as creator.
      return flagContent(null, contentType, contentId, persons, bean.getPersonSearchIpOrg(), bean.getPrsnBean().getIpPerson(), flagText);
   }

   /**
    * Store the flagged status for this type, created from the given org and user
    * 
    * @param action
    * @param contentType
    * @param contentId
    * @param persons
    * @param ipOrg
    * @param ipCreator
    * @param flagText
    * @return The set of person ids that have been newly flagged, or null on error
    */
   public static Set<Integer> flagContent(DBAction action, String contentType, Integer contentId, Set<Integer> persons, Integer ipOrg, Integer ipCreator, String flagText)
   {
      // Flags content for a set of people. Text that is not null or empty is saved first as a
      // FLAGGED text entity of the content, and its new text id is linked to every flag. For each
      // person, a MANUAL FLAGGED favourite is inserted only when selectPersonFavourite finds no
      // match, and only those people are returned. An empty persons set returns an empty set, and
      // any failure returns null.
      boolean actionSupplied = action != null;
      try
      {
         if (!actionSupplied)
         {
            action = new DBAction();
         }
         PersonFavouriteManager manager = new PersonFavouriteManager();
         TextProcess ttProcess = new TextProcess();
         // save the flagged text entity if set
         Integer flaggedTextId = null;
         if (!UtilString.isNullOrEmpty(flagText))
         {
            TextEntityBean tebFlagged = new TextEntityBean();
            tebFlagged.setSourceId(contentId);
            tebFlagged.setSourceTypeCode(contentType);
            tebFlagged.setTextTypeCode("FLAGGED");
            tebFlagged.setTextId(null);
            tebFlagged.setIpOrg(ipOrg);
            ttProcess.saveText(flagText, tebFlagged);
            flaggedTextId = tebFlagged.getTextId();
         }
         // ---------store the favourite(s)
         // the result set will contain the persons that were not flagged before
         Set<Integer> newFlaggedPersons = new HashSet<Integer>();
         PersonFavouriteBean pfb1 = null;
         PersonFavouriteBean pfb2 = null;
         for (Integer personId : persons)
         {
            pfb1 = new PersonFavouriteBean();
            pfb1.setIpPerson(personId);
            pfb1.setContentTypeCode(contentType);
            pfb1.setContentId(contentId);
            pfb1.setCreateByCode("MANUAL");
            pfb1.setFavouriteTypeCode("FLAGGED");
            pfb1.setTextEntityId(flaggedTextId);
            // The start timestamp and start date come from one clock reading, so they agree.
            long currTime = System.currentTimeMillis();
            pfb1.setStartTimestamp(new Timestamp(currTime));
            pfb1.setStartDate(new Date(currTime));
            pfb1.setCreatorId(ipCreator);
            // ---------------------------------------------
            // ----check for existing
            pfb2 = manager.selectPersonFavourite(action, pfb1);
            if (pfb2 == null)
            {
               newFlaggedPersons.add(personId);
               manager.insertPersonFavourite(action, pfb1);
            }
         }
         if (!actionSupplied)
         {
            action.commit();
         }
         return newFlaggedPersons;
      } catch (Exception e)
      {
         logger.error("Error: " + e, e);
         return null;
      } finally
      {
         try
         {
            if (!actionSupplied && action != null)
            {
               action.disconnect();
            }
         } catch (Exception e)
         {
            logger.error(e, e);
         }
      }
   }

   /**
    * Store the unflagged status for this type
    * 
    * @param type
    * @param contentId
    * @param persons
    * @param bean
    */
   public static void unflagContent(String type, Integer contentId, Set<Integer> persons, SessionBean bean)
   {
      // Always opens and commits its own connection. It deletes the MANUAL FLAGGED favourite of
      // the content for each person. Errors are logged and not thrown, and after an error the
      // commit is skipped.
      DBAction action = null;
      try
      {
         action = new DBAction();
         PersonFavouriteManager manager = new PersonFavouriteManager();
         // ---------remove the favourite(s)
         PersonFavouriteBean pfb = null;
         for (Integer personId : persons)
         {
            pfb = new PersonFavouriteBean();
            pfb.setIpPerson(personId);
            pfb.setContentTypeCode(type);
            pfb.setContentId(contentId);
            pfb.setCreateByCode("MANUAL");
            pfb.setFavouriteTypeCode("FLAGGED");
            manager.deletePersonFavourite(action, pfb);
         }
         action.commit();
      } catch (Exception e)
      {
         logger.error("Error: " + e, e);
      } finally
      {
         try
         {
            if (action != null)
            {
               action.disconnect();
            }
         } catch (Exception e)
         {
            logger.error(e, e);
         }
      }
   }

   /**
    * Loads the content items into the form and builds a new instance of the BrowseModel
    * 
    * @param action
    * @param form
    * @param bean
    * @return
    * @throws Exception
    */
   public static BrowseModel loadBrowseModelFromForm(DBAction action, MIForm form, SessionBean bean) throws Exception
   {
      // Loads the full content map using the form's recent reports and no inbox, stores it on the
      // form, and builds the browse model from the form and the connection. The model is built
      // before a connection opened here is closed in finally. Errors are logged and rethrown
      // unchanged.
      boolean actionSupplied = action != null;
      try
      {
         if (!actionSupplied)
         {
            action = new DBAction();
         }
         Map<String, ContentItem> contentItemList = ContentProcess.loadContentItems(action, form.getRecentReports(), bean, null);
         form.setContentItems(contentItemList);
         return new BrowseModelBrowsePageImpl(action, form, bean);
      } catch (Exception e)
      {
         logger.error(e, e);
         throw e;
      } finally
      {
         if (action != null && !actionSupplied)
         {
            try
            {
               action.disconnect();
            } catch (Exception e)
            {
               logger.error(e, e);
            }
         }
      }
   }

   /**
    * Checks if a report is scheduled for broadcasting
    * @param action
    * @param rwb
    * @return
    * @throws Exception
    */
   public static boolean isBroadcasting(DBAction action, ReportWrapperBean rwb) throws Exception
   {
      // True when at least one BROADCAST entry exists for the report under the report's own org. A
      // null or empty list gives false. Exceptions are logged and rethrown, and a connection
      // opened here is closed.
      ReportBroadcastManager reportBroadcastManager = new ReportBroadcastManager();
      Integer ipOrg = rwb.getReportHeader().getIpOrg();
      boolean broadcasting = false;
      boolean actionSupplied = action != null;
      try
      {
         if (!actionSupplied)
         {
            action = new DBAction();
         }
         ArrayList<ReportBroadcastBean> rbbList = reportBroadcastManager.selectReportBroadcastsByReportId(action, rwb.getReportId(), "BROADCAST", ipOrg);
         if (rbbList != null && rbbList.size() > 0)
         {
            broadcasting = true;
         }
      } catch (Exception e)
      {
         logger.error(e, e);
         throw e;
      } finally
      {
         if (!actionSupplied && action != null)
         {
            action.disconnect();
         }
      }
      return broadcasting;
   }

   /**
    * Checks if a report is used as access filter source
    * @param action
    * @param rwb
    * @return
    * @throws Exception
    */
   public static boolean isUsedAsAccessFilterSource(DBAction action, ReportWrapperBean rwb) throws Exception
   {
      // A report not enabled as an access filter source returns false without a query. Otherwise
      // it counts as in use when any SOURCEFILTER task on REPORTVIEWSOURCE for this report has
      // status OPEN. Null tasks and tasks with other statuses do not count.
      if (!rwb.isEnabledAsAccessFilterSource())
      {
         return false;
      } else
      {
         boolean actionSupplied = action != null;
         try
         {
            if (!actionSupplied)
            {
               action = new DBAction();
            }
            // Returns as soon as the first open task is found, and the finally block still closes
            // a connection opened here.
            List<ReportTaskBean> sourceFilterList = new ReportTaskManager().selectReportTasks(action, "SOURCEFILTER", "REPORTVIEWSOURCE", null, rwb.getReportId());
            for (int j = 0; j < sourceFilterList.size(); j++)
            {
               ReportTaskBean rtb = sourceFilterList.get(j);
               // filter out non-open tasks
               if (rtb != null && "OPEN".equals(rtb.getStatusCode()))
               {
                  return true;
               }
            }
            return false;
         } catch (ActionErrorsException e)
         {
            logger.error(e, e);
            throw e;
         } finally
         {
            if (!actionSupplied && action != null)
            {
               action.disconnect();
            }
         }
      }
   }
}
