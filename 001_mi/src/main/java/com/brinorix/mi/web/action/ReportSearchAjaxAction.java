/*
 * Answers the report search list's AJAX calls, choosing the work by the "action" request
 * parameter. The load actions fill the form's content item map, and most later actions search or
 * read that same map, so a load has to run earlier in the session. Each search builds a
 * SearchContext, hands it to ContentProcess.searchContentItems, and renders the content ids it
 * gets back either as XML (grouped results, item elements, an optional category list) or as JSON
 * search models. The recent and new lists sort items into today, yesterday, this week, last week
 * and earlier, using day starts in the user's time zone and an org-configured first day of week.
 * reloadRecentReports refreshes the report data on MIForm only when that form marks it as stale.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.ReportContentItem;
import com.brinorix.mi.content.ReportItemSimple;
import com.brinorix.mi.content.SearchContext;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.content.model.AdvancedContentSearchModel;
import com.brinorix.mi.content.model.AdvancedContentSearchModelApplyImpl;
import com.brinorix.mi.content.model.AdvancedContentSearchModelImpl;
import com.brinorix.mi.content.model.SearchContentModel;
import com.brinorix.mi.content.model.SearchContentModelImpl;
import com.brinorix.mi.content.model.SearchContentModelOtherImpl;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.process.ContentProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.form.ReportSearchListForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Keeps no per-request fields of its own. Everything that carries over between calls lives on
 * ReportSearchListForm (item map, item type, public-only flag, saved state) or in the session
 * (SessionData, MIForm).
 */
public class ReportSearchAjaxAction extends AjaxAction {
	private static final String versionId = "$Id: ReportSearchAjaxAction.java,v 1.26 2014/11/06 04:03:18 devuser Exp $";
	private static final Logger logger = Logger.getLogger(ReportSearchAjaxAction.class.getName());

    /**
     * Returns true unconditionally for the base class's logon hook.
     */
    @Override
    protected boolean checkLogon() {
    	return true;
    }

    /**
     * Function code handed to the base class next to the logon hook above.
     */
    @Override
    protected String checkLogonFunction() {
    	return "MIREPORT";
    }
	
	/**
	 * Compares the "action" parameter with equals called on the parameter itself, so the parameter
	 * must be present. Each branch returns its own result: XML, JSON, plain text or a JSP
	 * redirect. An action name that matches no branch falls through to null.
	 */
	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		HttpSession session = request.getSession();

		// The session bean supplies the org, the person, the time zone and function rights to
		// every branch and helper below.
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		ReportSearchListForm rslForm = (ReportSearchListForm) form;
		String action = request.getParameter("action");
		logger.debug("==> Requested action: " + action);
		
		if (action.equals("initHtml")) {
			// initHtml performs the basic initialisation of rslForm and redirects
			// to the search list page.
			rslForm.setIpPrimaryOrg(sessionBean.getOrgBean().getIpOrg());
			rslForm.setIpOrg(sessionBean.getPersonSearchIpOrg());
			rslForm.setIpPerson(sessionBean.getPrsnBean().getIpPerson());

			// valueOf throws for a missing or unknown name, and the catch turns either case into
			// REPORTS.
			SearchContext.ItemType t = null;
			try {
				t = SearchContext.ItemType.valueOf(request.getParameter("itemTypeStr"));
			} catch (Exception x) {
				t = SearchContext.ItemType.REPORTS;
			}
			rslForm.setItemType(t);
			// parseBoolean gives false for null or any text other than "true" in any letter case,
			// so public-only is off unless the request asks for it.
			boolean publicContentOnly = Boolean.parseBoolean(request.getParameter("publicOnly"));
			rslForm.setPublicContentOnly(publicContentOnly);
			
			return AjaxResult.createRedirect("/includes/ReportSearchList.jsp", false);
			
		} else if (action.equals("loadItems")) {
			// loadItems loads and stores all content items in rslForm, then returns
			// the list matching the saved state.
			
			Map<String, ContentItem> allItems = null;
			// reloadRecentReports runs before either loader, because it is evaluated as an
			// argument. The REPORTS type uses the simple loader with an explicit type; every other
			// type uses the full loader.
			if (rslForm.getItemType() == SearchContext.ItemType.REPORTS) {
				allItems = ContentProcess.loadContentItemsSimple(null, reloadRecentReports(session), 
						sessionBean, null, SearchContext.ItemType.REPORTS);
			} else {
				allItems = ContentProcess.loadContentItems(null, reloadRecentReports(session), sessionBean, null);			
			}		
			// Stored on the form so that search, clearSearch, recent, new, favourites and the
			// other later actions can work without reloading.
			rslForm.setAllItems(allItems);

			// The state map comes from the text saved by saveState. A listType of RECENT, NEW or
			// FAVOURITES returns that grouped list at once, with the category list included.
			Map<String, String> stateMap = rslForm.getStateMap();
			String listType = stateMap.get("listType");
			if ("RECENT".equals(listType)) {
				return AjaxResult.createResult(recentResultsXml(rslForm, sessionBean, true), "text/xml");
			} else if ("NEW".equals(listType)) {
				return AjaxResult.createResult(newResultsXml(rslForm, sessionBean, true), "text/xml");
			} else if ("FAVOURITES".equals(listType)) {
				return AjaxResult.createResult(favouritesResultsXml(rslForm, sessionBean, true), "text/xml");
			}

			String searchText = stateMap.get("searchText");
			boolean isAdvancedSearch = "advanced".equals(stateMap.get("searchType"));
			
			// A basic search with blank or missing text counts as "show everything", and that
			// result is capped below. An advanced search is never capped here, even when it has no
			// text.
			boolean useSpecialSearchBehavior = !isAdvancedSearch && (searchText == null || searchText.trim().length() == 0);

			SearchContext sc = null;
			if (useSpecialSearchBehavior) {
				sc = basicSearchContext(rslForm, null, null);
			} else if (isAdvancedSearch) {
				// The advanced criteria come from the saved state map, not from the request.
				sc = searchContextFromParams(rslForm, stateMap);				
			} else {
				sc = basicSearchContext(rslForm, searchText, null);
			}

			List<String> items = ContentProcess.searchContentItems(allItems, sc, null, sessionBean);
			int totalFound = items.size();
			// Example: 120 matches under a blank search keep the first 50 ids, with totalFound
			// still 120. The footer then uses the "showing 50 of 120" form rather than a plain
			// count.
			if (useSpecialSearchBehavior && totalFound > 50) {
				// Copied into a new list because subList is only a view backed by the longer list.
				items = new ArrayList<String>(items.subList(0, 50));
			}
			return AjaxResult.createResult(singleGroupResultsXml(rslForm, sessionBean, items, totalFound, true), "text/xml");
			
		} else if (action.equals("loadContentItems")) {
			// load content items for the search
			String itemTypeStr = request.getParameter("contentType");
			String contentFilter = request.getParameter("contentFilter");
			
			// Defaults to ALL. An unknown name is swallowed by the empty catch, so the type stays
			// ALL.
			SearchContext.ItemType t = SearchContext.ItemType.ALL;
			if (!UtilString.isNullOrEmpty(itemTypeStr)) {
				try {
					t = SearchContext.ItemType.valueOf(itemTypeStr);
				} catch (Exception x) {
				}
			}
			rslForm.setItemType(t);
			
			// Replaces the form's item map with one loaded for this content type. Later searches
			// on the form then see only items of this type.
			rslForm.setAllItems(ContentProcess.loadContentItemsSimple(null, reloadRecentReports(session), 
					sessionBean, null, t));
			
			// The JSON model is built from the map just stored, with 50 as the final argument,
			// where doSearch passes -1.
			SearchContentModelImpl searchContentModel = new SearchContentModelImpl(rslForm.getAllItems(), 
					sessionBean, t, contentFilter, 50);
			
			return AjaxResult.createResult(new JSONObject(searchContentModel).toString(), "application/json");
			
		} else if (action.equals("search")) {

			// Passing -1 as the total keeps the footer a plain count of what was found.
			SearchContext sc = basicSearchContext(rslForm, request.getParameter("text"), null);
			List<String> items = ContentProcess.searchContentItems(rslForm.getAllItems(), sc, null, sessionBean);
			return AjaxResult.createResult(singleGroupResultsXml(rslForm, sessionBean, items, -1, false), "text/xml");
			
		} else if (action.equals("clearSearch")) {

			// Simple search but with no text
			SearchContext sc = basicSearchContext(rslForm, null, null);
			List<String> items = ContentProcess.searchContentItems(rslForm.getAllItems(), sc, null, sessionBean);
			int totalFound = items.size();
			if (totalFound > 50) {
				items = new ArrayList<String>(items.subList(0, 50));
			}
			return AjaxResult.createResult(singleGroupResultsXml(rslForm, sessionBean, items, totalFound, false), "text/xml");
			
		} else if (action.equals("advancedSearch")) {

			// Criteria are read from rsl-prefixed request parameters rather than from the saved
			// state.
			SearchContext sc = searchContextFromRequest(rslForm, request);					
				
			List<String> items = ContentProcess.searchContentItems(rslForm.getAllItems(), sc, null, sessionBean);
			return AjaxResult.createResult(singleGroupResultsXml(rslForm, sessionBean, items, -1, false), "text/xml");
			
		} else if (action.equals("loadItemInfo")) {
			// load item information to display in ReportSearchItemInfo.jsp
			String contentId = request.getParameter("contentId");
			// The id must be a key in the map loaded earlier. The stats are loaded once per item,
			// and the recentUserStatsLoaded check stops repeat loads on later clicks.
			ContentItem item = rslForm.getAllItems().get(contentId);
			if (!item.recentUserStatsLoaded()) {
				ContentProcess.loadRecentUserStats(item, sessionBean.getPersonSearchIpOrg());
				if (item instanceof ReportItemSimple) {
					// Related stats for simple report items are worked out against all items
					// currently on the form.
					ContentProcess.loadSimpleReportRelatedStats(null, (ReportItemSimple)item, rslForm.getAllItems().values());
				}
			}
			// Sets the request attribute ContentId for the redirect target page.
			request.setAttribute("ContentId", contentId);
			return AjaxResult.createRedirect("/includes/ReportSearchItemInfo.jsp", false);
			
		} else if (action.equals("recent")) {
			return AjaxResult.createResult(recentResultsXml(rslForm, sessionBean, false), "text/xml");
			
		} else if (action.equals("new")) {
			return AjaxResult.createResult(newResultsXml(rslForm, sessionBean, false), "text/xml");
			
		} else if (action.equals("favourites")) {
			return AjaxResult.createResult(favouritesResultsXml(rslForm, sessionBean, false), "text/xml");
			
		} else if (action.equals("saveState")) {
			// save state
			rslForm.setState(request.getParameter("state"));
			
			return AjaxResult.createResult("","text/plain");
			
		} else if (action.equals("loadAdvancedSearch")) {
			
			// MIForm is taken from the session. Its data source list is filled by loadDataSources,
			// and any errors from that load are passed to throwErrors before the list is read.
			MIForm miForm = (MIForm) session.getAttribute("MIForm");
			
			// Load data sources 
			throwErrors(MIReportProcess.loadDataSources(miForm, sessionBean));
			
			ArrayList dataSources = new ArrayList(miForm.getDataSourceList().values()); 
			// Gives the model a snapshot list of the form's current items.
			ArrayList<ContentItem> allItems = new ArrayList<ContentItem>(rslForm.getAllItems().values());
			
			AdvancedContentSearchModelImpl searchModel = new AdvancedContentSearchModelImpl(dataSources, 
					miForm.getReportViewList(), sessionBean, allItems,
					miForm.getIpPrimaryOrg());
			
			return AjaxResult.createResult(new JSONObject(searchModel).toString(), "application/json");
			
		} else if (action.equals("doSearch")) {
			
			// The criteria arrive as JSON in the "json" parameter. The "advanced" parameter is
			// parsed as a boolean and passed on as the apply-by-all-orgs flag.
			AdvancedContentSearchModel model = AdvancedContentSearchModelApplyImpl.fromJSON(request.getParameter("json"));
			Boolean isApplyByAllOrgs = Boolean.parseBoolean(request.getParameter("advanced"));
			
			String itemTypeStr = request.getParameter("contentType");
			String contentFilter = request.getParameter("contentFilter");
			
			SearchContext.ItemType t = SearchContext.ItemType.ALL;
			if (!UtilString.isNullOrEmpty(itemTypeStr)) {
				try {
					t = SearchContext.ItemType.valueOf(itemTypeStr);
				} catch (Exception x) {
				}
			}			
						
			// Searches the item map already on the form without reloading it, unlike
			// loadContentItems, and passes -1 where that action passes 50.
			SearchContentModelImpl searchContentModel = new SearchContentModelImpl(rslForm.getAllItems(), 
					sessionBean, t, isApplyByAllOrgs, model, contentFilter, -1);
			
			return AjaxResult.createResult(new JSONObject(searchContentModel).toString(), "application/json");
		
		} else if (action.equals("changeSearchType")) {
			
			String requestedListType = request.getParameter("searchType");
			SearchContentModel searchModel = null;
			// RECENT, NEW and FAVOURITES get the grouped JSON models. Any other or missing value
			// gets an unfiltered model over all items with type ALL.
			if ("RECENT".equals(requestedListType)) 
				searchModel = recentSearchModel(rslForm, sessionBean);
			else if ("NEW".equals(requestedListType)) 
				searchModel = newSearchModel(rslForm, sessionBean);
			else if ("FAVOURITES".equals(requestedListType)) 
				searchModel = favouritesSearchModel(rslForm, sessionBean);
			else
				searchModel = new SearchContentModelImpl(rslForm.getAllItems(), sessionBean, SearchContext.ItemType.ALL, false, null, null, -1);	
			
			return AjaxResult.createJSONResult(searchModel);
			
		} 
		
		// Reached only when the action matches none of the names above.
		return null;
	}

	/**
	 * In public-only mode, builds an advanced context that forces PUBLIC security and leaves every
	 * other criterion null or false, keeping only the text and filter. Otherwise builds a basic
	 * context. The filter cf is RECENT, FAVOURITES or null, depending on the caller.
	 */
	private SearchContext basicSearchContext(ReportSearchListForm rslForm, String s, SearchContext.ContentFilter cf) {
		SearchContext basicSearchContext = null;
		if (rslForm.isPublicContentOnly()) {
			basicSearchContext = SearchContext.searchContextForAdvancedSearch(rslForm.getItemType(), 
				s, // searchText 
				null, // selectedStatusStr 
				SearchContext.Security.PUBLIC, // selectedSecurityLevel, 
				null, // tags, 
				false, // hidden, 
				null, // selectedDataSourceId, 
				null, // selectedViewId, 
				null, // selectedCatIpOrg, 
				null, // selectedCategory, 
				null, // selectedSubCategory,
				cf	// filter
				);
		} else {
			basicSearchContext = SearchContext.searchContextForBasicSearch(rslForm.getItemType(), s, cf);
		}
		return basicSearchContext;
	}

	/**
	 * Writes one item element. A null title or description leaves that element empty. Text is
	 * escaped with the flag false, the form used for element content throughout this class.
	 */
	private String itemXml(ContentItem item, SessionBean sessionBean) {
		StringBuilder sb = new StringBuilder();
		sb.append("<item>\n");
		sb.append("<name>");
			String s = item.getTitle(sessionBean);
			if (s != null) {
				sb.append(UtilString.xmlEscape(s, false));
			}
		sb.append("</name>\n");
		sb.append("<desc>");
			s = item.getDescription(sessionBean);
			if (s != null) {
				sb.append(UtilString.xmlEscape(s, false));
			}
		sb.append("</desc>\n");
		sb.append("<contentId>").append(UtilString.xmlEscape(item.getContentId(), false)).append("</contentId>\n");
		sb.append("<tags>");
			s = null;
			List<RefCodeUtilBean> tags = item.getTags();
			if (tags != null) {
				// Joins the value3 of each tag with ", ". Example: tags with values A and B give
				// "A, B". Null or empty tag lists give an empty tags element.
				for (RefCodeUtilBean tag : tags) {
					if (s == null) {
						s = tag.getValue3();
					} else {
						s += ", " + tag.getValue3();
					}					
				}
				if (s != null) {
					sb.append(UtilString.xmlEscape(s, false));
				}
			}
		sb.append("</tags>\n");
		sb.append("<thumbnailURL>");
			sb.append(UtilString.xmlEscape(item.getThumbnailURL(), false));
		sb.append("</thumbnailURL>\n");
		// Only report items carry sessionRun, which reports whether the session has run this
		// report id, and roleCode, which is left empty when it is null.
		if (item instanceof ReportContentItem) {
			ReportContentItem rci = (ReportContentItem)item;
			sb.append("<sessionRun>").append(sessionBean.isReportRun(rci.getRhb().getReportId())).append("</sessionRun>\n");
			sb.append("<roleCode>");
				if (rci.getRhb().getRoleCode() != null) {
					sb.append(UtilString.xmlEscape(rci.getRhb().getRoleCode(), false));
				}
			sb.append("</roleCode>\n");
		}
		sb.append("<draft>").append(item.isDraft()).append("</draft>\n");
		sb.append("</item>\n");
		return sb.toString();
	}

	/**
	 * Groups the RECENT-filtered items by last access time into up to five titled groups for the
	 * XML list. recentSearchModel repeats the same date logic for JSON output.
	 */
	private String recentResultsXml(ReportSearchListForm rslForm, SessionBean sessionBean, boolean includeCategoryList) throws ActionErrorsException {
		List<KeyValuePair<List<String>>> results = new ArrayList<KeyValuePair<List<String>>>();
		TimeZone userLocalTimeZone = TimeZone.getTimeZone(sessionBean.getUserLocalTimeZoneCode());
		
		// Clearing hour, minute and second on a calendar in the user's zone gives the start of
		// today in that zone. Stepping back one day gives the start of yesterday.
		Calendar c = new GregorianCalendar(userLocalTimeZone);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);		
		Date today = c.getTime();		
		c.add(Calendar.DAY_OF_YEAR, -1); 
		Date yesterday = c.getTime();
		
		// Defaults to 1 (Calendar.SUNDAY). A missing or non-numeric org parameter throws inside
		// the try and keeps the default.
		int firstDayOfWeek = 1;
		try {
			firstDayOfWeek = Integer.parseInt(OrgCache.getInstance().getOrgParm(sessionBean.getOrgBean().getIpOrg(), "FIRSTDAYOFWEEK"));
		} catch (Exception x) {}
		c = new GregorianCalendar(userLocalTimeZone);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		// Example: first day 2 (Monday) on a Sunday (DAY_OF_WEEK 1) gives 1-2 = -1. Adding 7 makes
		// 6, so this week starts six days back, on Monday. Last week starts seven days before
		// that.
		int numDaysBackToStartOfCurrentWeek = (c.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek);
		if (numDaysBackToStartOfCurrentWeek < 0) 
			numDaysBackToStartOfCurrentWeek += 7;
		c.add(Calendar.DAY_OF_YEAR, -numDaysBackToStartOfCurrentWeek);
		Date thisWeek = c.getTime();
		c.add(Calendar.DAY_OF_YEAR, -7);
		Date lastWeek = c.getTime();
		
		SearchContext sc = basicSearchContext(rslForm, null, SearchContext.ContentFilter.RECENT);
		
		// The "ACCESSDATE" key asks the search to order results by access date.
		List<String> items = ContentProcess.searchContentItems(rslForm.getAllItems(), sc, "ACCESSDATE", sessionBean);
		
		List<String> itemsToday = new ArrayList<String>();
		List<String> itemsYesterday = new ArrayList<String>();
		List<String> itemsThisWeek = new ArrayList<String>();
		List<String> itemsLastWeek = new ArrayList<String>();
		List<String> itemsEarlier = new ArrayList<String>();
		
		// Uses strict after(), so an access exactly on a boundary falls into the next older group.
		// Items older than the start of last week all go to earlier, so every found item lands in
		// exactly one group.
		for (String contentId : items) {
			ContentItem ci = rslForm.getAllItems().get(contentId);			
			if (ci.getLastAccessDate().after(today)) {
				itemsToday.add(contentId);
			} else if (ci.getLastAccessDate().after(yesterday)) {
				itemsYesterday.add(contentId);
			} else if (ci.getLastAccessDate().after(thisWeek)) {
				itemsThisWeek.add(contentId);
			} else if (ci.getLastAccessDate().after(lastWeek)) {
				itemsLastWeek.add(contentId);
			} else {
				itemsEarlier.add(contentId);
			}
		}
		
		// Only non-empty groups are written, newest first, with titles taken from resource
		// strings.
		if (itemsToday.size() > 0) {
			results.add(new KeyValuePair<List<String>>(UtilString.getResourceString("mi.text.today"), itemsToday));
		}
		if (itemsYesterday.size() > 0) {
			results.add(new KeyValuePair<List<String>>(UtilString.getResourceString("mi.text.yesterday"), itemsYesterday));
		}
		if (itemsThisWeek.size() > 0) {
			results.add(new KeyValuePair<List<String>>(UtilString.getResourceString("mi.text.calendar.thisweek"), itemsThisWeek));
		}
		if (itemsLastWeek.size() > 0) {
			results.add(new KeyValuePair<List<String>>(UtilString.getResourceString("mi.text.calendar.lastweek"), itemsLastWeek));
		}
		if (itemsEarlier.size() > 0) {
			results.add(new KeyValuePair<List<String>>(UtilString.getResourceString("mi.text.older"), itemsEarlier));
		}
		return groupedResultsXml(rslForm, sessionBean, results, -1, includeCategoryList);
	}
	
	/**
	 * Same boundaries and groups as recentResultsXml, but it keeps ContentItem objects and returns
	 * a model tagged RECENT for JSON output.
	 */
	private SearchContentModel recentSearchModel(ReportSearchListForm rslForm, SessionBean sessionBean) throws ActionErrorsException {
		List<KeyValuePair<List<ContentItem>>> results = new ArrayList<KeyValuePair<List<ContentItem>>>();
		TimeZone userLocalTimeZone = TimeZone.getTimeZone(sessionBean.getUserLocalTimeZoneCode());
		
		Calendar c = new GregorianCalendar(userLocalTimeZone);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);		
		Date today = c.getTime();		
		c.add(Calendar.DAY_OF_YEAR, -1); 
		Date yesterday = c.getTime();
		
		int firstDayOfWeek = 1;
		try {
			firstDayOfWeek = Integer.parseInt(OrgCache.getInstance().getOrgParm(sessionBean.getOrgBean().getIpOrg(), "FIRSTDAYOFWEEK"));
		} catch (Exception x) {}
		c = new GregorianCalendar(userLocalTimeZone);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		int numDaysBackToStartOfCurrentWeek = (c.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek);
		if (numDaysBackToStartOfCurrentWeek < 0) 
			numDaysBackToStartOfCurrentWeek += 7;
		c.add(Calendar.DAY_OF_YEAR, -numDaysBackToStartOfCurrentWeek);
		Date thisWeek = c.getTime();
		c.add(Calendar.DAY_OF_YEAR, -7);
		Date lastWeek = c.getTime();
		
		SearchContext sc = basicSearchContext(rslForm, null, SearchContext.ContentFilter.RECENT);
		
		List<String> items = ContentProcess.searchContentItems(rslForm.getAllItems(), sc, "ACCESSDATE", sessionBean);
		
		List<ContentItem> itemsToday = new ArrayList<ContentItem>();
		List<ContentItem> itemsYesterday = new ArrayList<ContentItem>();
		List<ContentItem> itemsThisWeek = new ArrayList<ContentItem>();
		List<ContentItem> itemsLastWeek = new ArrayList<ContentItem>();
		List<ContentItem> itemsEarlier = new ArrayList<ContentItem>();
		
		for (String contentId : items) {
			ContentItem ci = rslForm.getAllItems().get(contentId);			
			if (ci.getLastAccessDate().after(today)) {
				itemsToday.add(ci);
			} else if (ci.getLastAccessDate().after(yesterday)) {
				itemsYesterday.add(ci);
			} else if (ci.getLastAccessDate().after(thisWeek)) {
				itemsThisWeek.add(ci);
			} else if (ci.getLastAccessDate().after(lastWeek)) {
				itemsLastWeek.add(ci);
			} else {
				itemsEarlier.add(ci);
			}
		}
		
		if (itemsToday.size() > 0) {
			results.add(new KeyValuePair<List<ContentItem>>(UtilString.getResourceString("mi.text.today"), itemsToday));
		}
		if (itemsYesterday.size() > 0) {
			results.add(new KeyValuePair<List<ContentItem>>(UtilString.getResourceString("mi.text.yesterday"), itemsYesterday));
		}
		if (itemsThisWeek.size() > 0) {
			results.add(new KeyValuePair<List<ContentItem>>(UtilString.getResourceString("mi.text.calendar.this.week"), itemsThisWeek));
		}
		if (itemsLastWeek.size() > 0) {
			results.add(new KeyValuePair<List<ContentItem>>(UtilString.getResourceString("mi.text.calendar.lastweek"), itemsLastWeek));
		}
		if (itemsEarlier.size() > 0) {
			results.add(new KeyValuePair<List<ContentItem>>(UtilString.getResourceString("mi.text.older"), itemsEarlier));
		}
		return new SearchContentModelOtherImpl(results, "RECENT", sessionBean);
	}

	/**
	 * Groups all searched items by publish date. Boundaries are inclusive here (compareTo >= 0).
	 * Items with no publish date, and items published before one month ago, are left out entirely.
	 */
	private String newResultsXml(ReportSearchListForm rslForm, SessionBean sessionBean, boolean includeCategoryList) throws ActionErrorsException {
		List<KeyValuePair<List<String>>> results = new ArrayList<KeyValuePair<List<String>>>();
		TimeZone userLocalTimeZone = TimeZone.getTimeZone(sessionBean.getUserLocalTimeZoneCode());
		
		Calendar c = new GregorianCalendar(userLocalTimeZone);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);		
		Date today = c.getTime();		
		c.add(Calendar.DAY_OF_YEAR, -1); 
		Date yesterday = c.getTime();
		
		int firstDayOfWeek = 1;
		try {
			firstDayOfWeek = Integer.parseInt(OrgCache.getInstance().getOrgParm(sessionBean.getOrgBean().getIpOrg(), "FIRSTDAYOFWEEK"));
		} catch (Exception x) {}
		c = new GregorianCalendar(userLocalTimeZone);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		int numDaysBackToStartOfCurrentWeek = (c.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek);
		if (numDaysBackToStartOfCurrentWeek < 0) 
			numDaysBackToStartOfCurrentWeek += 7;
		c.add(Calendar.DAY_OF_YEAR, -numDaysBackToStartOfCurrentWeek);
		Date thisWeek = c.getTime();
		c.add(Calendar.DAY_OF_YEAR, -7);
		Date lastWeek = c.getTime();
		
		// This calendar is not moved to the start of the day, so the cutoff is exactly one
		// calendar month before now. Calendar month arithmetic clamps the day, so March 31 becomes
		// the last day of February.
		Calendar c2 = new GregorianCalendar(userLocalTimeZone);
		c2.add(Calendar.MONTH, -1);
		Date oneMonthAgo = c2.getTime();
		
		SearchContext sc = basicSearchContext(rslForm, null, null);
		
		// The "PUBLISHDATE" key orders the results by publish date. No content filter is applied,
		// so the limits on this list come only from the date checks below.
		List<String> items = ContentProcess.searchContentItems(rslForm.getAllItems(), sc, "PUBLISHDATE", sessionBean);
		
		List<String> itemsToday = new ArrayList<String>();
		List<String> itemsYesterday = new ArrayList<String>();
		List<String> itemsThisWeek = new ArrayList<String>();
		List<String> itemsLastWeek = new ArrayList<String>();
		List<String> itemsEarlier = new ArrayList<String>();
		
		for (String contentId : items) {
			ContentItem ci = rslForm.getAllItems().get(contentId);			
			if (ci.getPublishDate() == null) {
				continue;
			} if (ci.getPublishDate().compareTo(today) >= 0) {
				itemsToday.add(contentId);
			} else if (ci.getPublishDate().compareTo(yesterday) >= 0) {
				itemsYesterday.add(contentId);
			} else if (ci.getPublishDate().compareTo(thisWeek) >= 0) {
				itemsThisWeek.add(contentId);
			} else if (ci.getPublishDate().compareTo(lastWeek) >= 0) {
				itemsLastWeek.add(contentId);
			} else if (ci.getPublishDate().compareTo(oneMonthAgo) >= 0) {
				itemsEarlier.add(contentId);
			} 
		}
		
		if (itemsToday.size() > 0) {
			results.add(new KeyValuePair<List<String>>(UtilString.getResourceString("mi.text.today"), itemsToday));
		}
		if (itemsYesterday.size() > 0) {
			results.add(new KeyValuePair<List<String>>(UtilString.getResourceString("mi.text.yesterday"), itemsYesterday));
		}
		if (itemsThisWeek.size() > 0) {
			results.add(new KeyValuePair<List<String>>(UtilString.getResourceString("mi.text.calendar.this.week"), itemsThisWeek));
		}
		if (itemsLastWeek.size() > 0) {
			results.add(new KeyValuePair<List<String>>(UtilString.getResourceString("mi.text.calendar.lastweek"), itemsLastWeek));
		}
		if (itemsEarlier.size() > 0) {
			results.add(new KeyValuePair<List<String>>(UtilString.getResourceString("mi.text.older"), itemsEarlier));
		}
		return groupedResultsXml(rslForm, sessionBean, results, -1, includeCategoryList);
	}

	/**
	 * JSON counterpart of newResultsXml with the same boundaries and cutoff, returning ContentItem
	 * groups tagged NEW.
	 */
	private SearchContentModel newSearchModel(ReportSearchListForm rslForm, SessionBean sessionBean) throws ActionErrorsException {
		List<KeyValuePair<List<ContentItem>>> results = new ArrayList<KeyValuePair<List<ContentItem>>>();
		TimeZone userLocalTimeZone = TimeZone.getTimeZone(sessionBean.getUserLocalTimeZoneCode());
		
		Calendar c = new GregorianCalendar(userLocalTimeZone);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);		
		Date today = c.getTime();		
		c.add(Calendar.DAY_OF_YEAR, -1); 
		Date yesterday = c.getTime();
		
		int firstDayOfWeek = 1;
		try {
			firstDayOfWeek = Integer.parseInt(OrgCache.getInstance().getOrgParm(sessionBean.getOrgBean().getIpOrg(), "FIRSTDAYOFWEEK"));
		} catch (Exception x) {}
		c = new GregorianCalendar(userLocalTimeZone);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		int numDaysBackToStartOfCurrentWeek = (c.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek);
		if (numDaysBackToStartOfCurrentWeek < 0) 
			numDaysBackToStartOfCurrentWeek += 7;
		c.add(Calendar.DAY_OF_YEAR, -numDaysBackToStartOfCurrentWeek);
		Date thisWeek = c.getTime();
		c.add(Calendar.DAY_OF_YEAR, -7);
		Date lastWeek = c.getTime();
		
		Calendar c2 = new GregorianCalendar(userLocalTimeZone);
		c2.add(Calendar.MONTH, -1);
		Date oneMonthAgo = c2.getTime();
		
		SearchContext sc = basicSearchContext(rslForm, null, null);
		
		List<String> items = ContentProcess.searchContentItems(rslForm.getAllItems(), sc, "PUBLISHDATE", sessionBean);
		
		List<ContentItem> itemsToday = new ArrayList<ContentItem>();
		List<ContentItem> itemsYesterday = new ArrayList<ContentItem>();
		List<ContentItem> itemsThisWeek = new ArrayList<ContentItem>();
		List<ContentItem> itemsLastWeek = new ArrayList<ContentItem>();
		List<ContentItem> itemsEarlier = new ArrayList<ContentItem>();
		
		for (String contentId : items) {
			ContentItem ci = rslForm.getAllItems().get(contentId);			
			if (ci.getPublishDate() == null) {
				continue;
			} if (ci.getPublishDate().compareTo(today) >= 0) {
				itemsToday.add(ci);
			} else if (ci.getPublishDate().compareTo(yesterday) >= 0) {
				itemsYesterday.add(ci);
			} else if (ci.getPublishDate().compareTo(thisWeek) >= 0) {
				itemsThisWeek.add(ci);
			} else if (ci.getPublishDate().compareTo(lastWeek) >= 0) {
				itemsLastWeek.add(ci);
			} else if (ci.getPublishDate().compareTo(oneMonthAgo) >= 0) {
				itemsEarlier.add(ci);
			} 
		}
		
		if (itemsToday.size() > 0) {
			results.add(new KeyValuePair<List<ContentItem>>(UtilString.getResourceString("mi.text.today"), itemsToday));
		}
		if (itemsYesterday.size() > 0) {
			results.add(new KeyValuePair<List<ContentItem>>(UtilString.getResourceString("mi.text.yesterday"), itemsYesterday));
		}
		if (itemsThisWeek.size() > 0) {
			results.add(new KeyValuePair<List<ContentItem>>(UtilString.getResourceString("mi.text.calendar.thisweek"), itemsThisWeek));
		}
		if (itemsLastWeek.size() > 0) {
			results.add(new KeyValuePair<List<ContentItem>>(UtilString.getResourceString("mi.text.calendar.lastweek"), itemsLastWeek));
		}
		if (itemsEarlier.size() > 0) {
			results.add(new KeyValuePair<List<ContentItem>>(UtilString.getResourceString("mi.text.older"), itemsEarlier));
		}
		return new SearchContentModelOtherImpl(results, "NEW", sessionBean);
	}

	/**
	 * Wraps a flat id list as one group with an empty key, which groupedResultsXml writes as
	 * title="". totalItems is passed through for the footer.
	 */
	private String singleGroupResultsXml(ReportSearchListForm rslForm, SessionBean sessionBean, 
			List<String> items, int totalItems, boolean includeCategoryList) {
		KeyValuePair<List<String>> kvp = new KeyValuePair<List<String>>("", items);
		List<KeyValuePair<List<String>>> results = new ArrayList<KeyValuePair<List<String>>>();
		results.add(kvp);
		return groupedResultsXml(rslForm, sessionBean, results, totalItems, includeCategoryList);
	}
	
	/**
	 * Favourites are a single untitled group with no sort key and -1 as the total, so the footer
	 * shows a plain count.
	 */
	private String favouritesResultsXml(ReportSearchListForm rslForm, SessionBean sessionBean, boolean includeCategoryList) throws ActionErrorsException {
		SearchContext sc = basicSearchContext(rslForm, null, SearchContext.ContentFilter.FAVOURITES);
		List<String> items = ContentProcess.searchContentItems(rslForm.getAllItems(), sc, null, sessionBean);
		KeyValuePair<List<String>> kvp = new KeyValuePair<List<String>>("", items);
		List<KeyValuePair<List<String>>> results = new ArrayList<KeyValuePair<List<String>>>();
		results.add(kvp);
		return groupedResultsXml(rslForm, sessionBean, results, -1, includeCategoryList);
	}

	/**
	 * Turns each found id back into its ContentItem from the form's map before building the
	 * FAVOURITES model.
	 */
	private SearchContentModel favouritesSearchModel(ReportSearchListForm rslForm, SessionBean sessionBean) throws ActionErrorsException {
		SearchContext sc = basicSearchContext(rslForm, null, SearchContext.ContentFilter.FAVOURITES);
		List<String> items = ContentProcess.searchContentItems(rslForm.getAllItems(), sc, null, sessionBean);
		List<ContentItem> ciList = new ArrayList<ContentItem>();
		for (String s : items)
			ciList.add(rslForm.getAllItems().get(s));
		KeyValuePair<List<ContentItem>> kvp = new KeyValuePair<List<ContentItem>>("", ciList);
		List<KeyValuePair<List<ContentItem>>> results = new ArrayList<KeyValuePair<List<ContentItem>>>();
		results.add(kvp);
		return new SearchContentModelOtherImpl(results, "FAVOURITES", sessionBean);
	}
	
	/**
	 * Writes the XML declaration, one group element per pair, a footer, and the category list when
	 * requested. Every id in every group must be a key in the form's item map.
	 */
	private String groupedResultsXml(ReportSearchListForm rslForm, SessionBean sessionBean, 
			List<KeyValuePair<List<String>>> results, int totalItems, boolean includeCategoryList) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
		sb.append("<results>\n");
		int total = 0;
		for (KeyValuePair<List<String>> kvp : results) {
			sb.append("<group title=\"");
			if (kvp.getKey() != null && kvp.getKey().trim().length() > 0) {
				// A blank or null key leaves the title attribute empty. Attribute text is escaped
				// with the flag true, unlike element text.
				sb.append(UtilString.xmlEscape(kvp.getKey(), true));
			}
			sb.append("\">\n");
			total += kvp.getValue().size();
			for (String contentId : kvp.getValue()) {
				ContentItem ci = rslForm.getAllItems().get(contentId);
				sb.append(itemXml(ci,sessionBean));
			}
			sb.append("</group>\n");
		}
		sb.append("<footer>");
		String s = null;
		// total counts the ids written across all groups. If the caller's totalItems is larger,
		// the footer reads "showing total of totalItems"; otherwise it is a plain count. No items
		// means an empty footer, and -1 never exceeds a count.
		if (total > 0) {			
			if (totalItems > total) {
				s = UtilString.getResourceString("mi.text.showing.n.items", new Object[] { total, totalItems });
			} else {
				s = UtilString.getResourceString("mi.text.n.items", new Object[] {total});
			}
		}
		if (s != null) {
			sb.append(UtilString.xmlEscape(s, false));
		}
		sb.append("</footer>\n");
		if (includeCategoryList)
			sb.append(categoriesXml(rslForm, sessionBean));
		sb.append("</results>\n");
		return sb.toString();
	}
	
	/**
	 * Users with the ADVRPTSEARCH function get an empty string. Category and subcategory
	 * descriptions are gathered from report and storyboard items only, and other item types are
	 * skipped.
	 */
	private String categoriesXml(ReportSearchListForm rslForm, SessionBean sessionBean) {
		if (sessionBean.hasFunction("ADVRPTSEARCH")) {
			// no category list for users with the advanced search function
			return "";
		}
		TranslationCache tc = TranslationCache.getInstance(sessionBean);
		OrgCache oc = null;		
		Integer ipOrg = null;
		String categoryCode = null;
		String subCategoryCode = null;
		RefCodeUtilBean orgRefCode = null;
		String desc = null;
		// Both maps use the key "ipOrg|categoryCode", for example "12|C1" for org 12 and code C1.
		// The advanced search parsers split searchCat on the first '|' in the same way.
		Map<String,String> catMap = new HashMap<String,String>(); // map categoryCode ipOrg concat to categorydesc
		Map<String, Map<String,String>> categoryMap = new HashMap<String, Map<String,String>>(); // map categoryCode concat to map of subcategoryCode,description pairs
		try {
			oc = OrgCache.getInstance();
		} catch (Exception x) {
			logger.error("Error: " + x, x );
			// Null is returned after logging when the org cache cannot be obtained.
			return null;
		}
		Map<String,String> subCatMap = null;
		for (String id : rslForm.getAllItems().keySet()) {
			ContentItem ci = rslForm.getAllItems().get(id);
			if (ci instanceof ReportContentItem) {				
				ReportContentItem rci = (ReportContentItem)ci;
				ipOrg = rci.getRhb().getIpOrg();
				categoryCode = rci.getRhb().getCategoryCode();
				subCategoryCode = rci.getRhb().getSubCategoryCode();
			} else if (ci instanceof StoryboardItem) {				
				StoryboardItem sbi = (StoryboardItem)ci;
				ipOrg = sbi.getSb().getIpOrg();
				categoryCode = sbi.getSb().getCategoryCode();
				subCategoryCode = sbi.getSb().getSubCategoryCode();
			} else {
				continue;
			}
			// An item whose category has no RPTCATEGORY ref code for its org adds nothing. If its
			// subcategory code is missing, only the category description is recorded.
			orgRefCode = oc.getOrgRefCode(ipOrg, "RPTCATEGORY", categoryCode);
			if (orgRefCode == null) 
				continue;
			desc = tc.getReportCategoryCode(categoryCode, ipOrg, orgRefCode.getValue3());
			catMap.put(ipOrg + "|" + categoryCode, desc);
			
			orgRefCode = oc.getOrgRefCode(ipOrg, "RPTSUBCATEGORY", subCategoryCode);
			if (orgRefCode == null)
				continue;
			
			desc = tc.getReportSubCategoryCode(subCategoryCode, ipOrg, orgRefCode.getValue3());
			
			// The sub-map is created the first time a category key appears. A repeated subcategory
			// code simply overwrites its description.
			subCatMap = categoryMap.get(ipOrg + "|" + categoryCode);
			if (subCatMap == null) {
				subCatMap = new HashMap<String,String>();
				categoryMap.put(ipOrg + "|" + categoryCode, subCatMap);
			}
			subCatMap.put(subCategoryCode, desc);						
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("<categories>\n");
		// Only categories with at least one subcategory appear, because the loop walks
		// categoryMap, not catMap. Order follows HashMap iteration and is not fixed.
		for (String category : categoryMap.keySet()) {
			subCatMap = categoryMap.get(category);
			desc = catMap.get(category);
			sb.append("<category>\n");
			sb.append("<key>");
			sb.append(UtilString.xmlEscape(category, false));
			sb.append("</key>\n");
			sb.append("<desc>");
			sb.append(UtilString.xmlEscape(desc, false));
			sb.append("</desc>\n");

			for (String subCat : subCatMap.keySet()) {
				desc = subCatMap.get(subCat);
				sb.append("<subcategory>\n");
				sb.append("<key>");
				sb.append(UtilString.xmlEscape(subCat, false));
				sb.append("</key>\n");
				sb.append("<desc>");
				sb.append(UtilString.xmlEscape(desc, false));
				sb.append("</desc>\n");
				sb.append("</subcategory>\n");
			}
			sb.append("</category>\n");
		}
		// The saved category and subcategory selections are echoed only when the saved state is an
		// advanced search, so the page can preselect them.
		Map<String, String> stateMap = rslForm.getStateMap();
		if ("advanced".equals(stateMap.get("searchType"))) {
			String s = stateMap.get("searchCat");
			if (s != null) {
				sb.append("<selectedCat>");
				sb.append(UtilString.xmlEscape(s, false));
				sb.append("</selectedCat>\n");
			}
			s = stateMap.get("searchSubCat");
			if (s != null) {			
				sb.append("<selectedSubCat>");
				sb.append(UtilString.xmlEscape(s, false));
				sb.append("</selectedSubCat>\n");
			}
		}
		sb.append("</categories>\n");
		return sb.toString();
	}
	/**
	 * Reloads only while MIForm's reload flag is set. The count comes from the user config key
	 * RECENT and falls back to 5 if it is missing or not numeric. The flag is cleared only after
	 * both loads return. Either way, the form's current recent report list is returned.
	 */
	private ArrayList<ReportHeaderBean> reloadRecentReports(HttpSession session) throws ActionErrorsException {
		MIForm miForm = (MIForm) session.getAttribute("MIForm");
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
	
		if (miForm.isReloadReports()) {
			int numberToLoad = 5;
			try {
				String s = sessionBean.getUserConfigMap().get("RECENT");
				numberToLoad = Integer.parseInt(s);
			} catch (Exception x) {}
			throwErrors(MIReportProcess.loadRecentReports(miForm, sessionBean, numberToLoad));
			throwErrors(MIReportProcess.loadReports(miForm, sessionBean));
			miForm.setReloadReports(false);
		}
		return miForm.getRecentReports();
	}

	/**
	 * Reads the advanced criteria from rsl-prefixed request parameters. Public-only mode forces
	 * PUBLIC security; otherwise an invalid or missing value leaves security null. A single
	 * non-blank tag becomes a one-element array. Ids that cannot be parsed become null.
	 */
	private SearchContext searchContextFromRequest(ReportSearchListForm rslForm, HttpServletRequest request) {
		String searchText = request.getParameter("rslSearchText");
		String searchStatus = request.getParameter("rslSearchStatus");
		SearchContext.Security searchSecurity = null;
		if (rslForm.isPublicContentOnly()) {
			searchSecurity = SearchContext.Security.PUBLIC;
		} else {
			try {
				searchSecurity = SearchContext.Security.valueOf(request.getParameter("rslSearchSecurity"));
			} catch (Exception x) {
			}
		}
		String tag = request.getParameter("rslSearchTag");
		String[] tags = null;
		if (tag != null && tag.trim().length() > 0) {
			tags = new String[] { tag };
		}
		boolean searchHidden = Boolean.parseBoolean(request.getParameter("rslSearchHidden"));
		Integer selectedDataSourceId = null;
		Integer selectedViewId = null;
		try {
			selectedDataSourceId = Integer.valueOf(request.getParameter("rslSearchSourceId"));
		} catch (Exception x) {}
		try {
			selectedViewId = Integer.valueOf(request.getParameter("rslSearchViewId"));
		} catch (Exception x) {}
		
		Integer selectedCatIpOrg = null;
		String selectedCategory = null;
		String s = request.getParameter("rslSearchCat");
		if (s != null) {
			// Example: "12|C1" yields org 12 and category "C1". With no '|' both stay null. A
			// non-numeric prefix leaves the org null but still keeps the category.
			int i = s.indexOf('|');
			if (i >= 0) {
				try {
					selectedCatIpOrg = Integer.valueOf(s.substring(0,i));
				} catch (Exception x) {}
				selectedCategory = s.substring(i + 1);
			}
		}
		String selectedSubCategory = request.getParameter("rslSearchSubCat");
		
		SearchContext sc = SearchContext.searchContextForAdvancedSearch(rslForm.getItemType(), searchText, 
				searchStatus, searchSecurity, tags, searchHidden, selectedDataSourceId, selectedViewId,
				selectedCatIpOrg, selectedCategory, selectedSubCategory);
		return sc;
	}

	/**
	 * Same parsing as searchContextFromRequest, but it reads the unprefixed keys from the saved
	 * state map. loadItems uses it to rebuild an advanced search.
	 */
	private SearchContext searchContextFromParams(ReportSearchListForm rslForm, Map<String,String> params) {
		SearchContext.Security searchSecurity = null;
		if (rslForm.isPublicContentOnly()) {
			searchSecurity = SearchContext.Security.PUBLIC;
		} else {
			try {
				searchSecurity = SearchContext.Security.valueOf(params.get("searchSecurity"));
			} catch (Exception x) {
			}
		}
		String tag = params.get("searchTag");
		String[] tags = null;
		if (tag != null && tag.trim().length() > 0) {
			tags = new String[] { tag };
		}
		boolean searchHidden = Boolean.parseBoolean(params.get("searchHidden"));
		Integer selectedDataSourceId = null;
		Integer selectedViewId = null;
		try {
			selectedDataSourceId = Integer.valueOf(params.get("searchSourceId"));
		} catch (Exception x) {}
		try {
			selectedViewId = Integer.valueOf(params.get("searchViewId"));
		} catch (Exception x) {}
		
		Integer selectedCatIpOrg = null;
		String selectedCategory = null;
		String s = params.get("searchCat");
		if (s != null) {
			int i = s.indexOf('|');
			if (i >= 0) {
				try {
					selectedCatIpOrg = Integer.valueOf(s.substring(0,i));
				} catch (Exception x) {}
				selectedCategory = s.substring(i + 1);
			}
		}
		String selectedSubCategory = params.get("searchSubCat");
		
		SearchContext sc = SearchContext.searchContextForAdvancedSearch(rslForm.getItemType(), params.get("searchText"), 
				params.get("searchStatus"), searchSecurity, tags, searchHidden, selectedDataSourceId, selectedViewId,
				selectedCatIpOrg, selectedCategory, selectedSubCategory);
		return sc;
	}
	

}
