/*
 * Answers the AJAX calls of a content browse screen, choosing a branch by the "action" request
 * parameter, and replies with plain text, an XML list of item keys, an empty result or a redirect
 * to a JSP include. Most branches look up a ContentItem by key in the form's content item map and
 * then act on it according to whether it is a report, dashboard, storyboard or discussion group.
 * The MIForm carries state from one call to the next: the item map, the filtered key list, the
 * edit key and the bean being edited. For that reason editItemMetadata must run before the
 * matching save action, which reads the edit key and bean that it left on the form. The search,
 * filter and sort branches all end in searchAndRenderItems and renderKeysAsXml, which store the
 * resulting keys on the form and return them as XML.
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.DashboardItem;
import com.brinorix.mi.content.DiscussionGroupItem;
import com.brinorix.mi.content.ReportItem;
import com.brinorix.mi.content.SearchContext;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.process.ContentProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Const;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import com.brinorix.web.action.AjaxAction;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Answers the base class's logon hooks with true and the function code MIREPORT, and does all of
 * its request handling in runAction.
 */
public class MIBrowseAjaxAction extends AjaxAction {

    private static final String rcsVersionId = "$Id: MIBrowseAjaxAction.java,v 1.34 2014/12/02 00:49:28 devuser Exp $";
    private static final Logger log = Logger.getLogger(MIBrowseAjaxAction.class.getName());

    @Override
    protected boolean checkLogon() {
        return true;
    }

    @Override
    protected String checkLogonFunction() {
        return "MIREPORT";
    }

    /**
     * Runs a chain of branches on the action name, and each branch returns its own result. An
     * action that matches no branch, and an editItemMetadata call on an item of any other type,
     * reaches the end of the method, which logs a warning and returns null.
     */
    @Override
    protected AjaxResult runAction(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Retrieve the current session bean
        SessionBean sessionBean = (SessionBean) request.getSession().getAttribute("SessionData");
        // The form holds the state shared between calls: the content items by key, the currently
        // filtered keys, the edit key and the temporary bean being edited.
        MIForm theForm = (MIForm) form;

        // Determine the type of request being made
        String action = request.getParameter("action");

        log.info("Requested action: " + action);

        // loadItem -- Retrieves the HTML for the content item detail area
        if (action.equals("loadItem")) {
            // The key arrives as "subAction" and is handed to ContentItem.jsp through the
            // ContentItemId request attribute, which is the same attribute the save branches set.
            request.setAttribute("ContentItemId", request.getParameter("subAction"));
            return AjaxResult.createRedirect("/includes/ContentItem.jsp", false);

            // getEditConfirmMessage -- Retrieves the confirmation message, or an empty string if no confirmation is required
        } else if (action.equals("getEditConfirmMessage")) {
            // Here the key comes from the "key" parameter, and the item is the one cached on the
            // form under that key.
            String key = request.getParameter("key");
            ContentItem item = theForm.getContentItems().get(key);

            // The item's own message takes priority, so the storyboard draft check below runs only
            // when the item supplies none.
            String confirmMessage = item.getEditConfirmMessage();

            // If a storyboard draft is being edited by another user, provide a message
            if (confirmMessage == null && item instanceof StoryboardItem) {
                StoryboardItem boardItem = (StoryboardItem) item;
                StoryboardProcess storyboardProcess = new StoryboardProcess();
                // A null result means no user holds the storyboard for editing.
                Integer drafterIpPerson = storyboardProcess.getUserEditingStoryboard(null, boardItem.getSb().getStoryboardId());

                // A draft held by the current form user raises no warning; only a different person
                // triggers the message.
                if (drafterIpPerson != null && !drafterIpPerson.equals(theForm.getIpPerson())) {
                    confirmMessage = UtilString.getResourceString(request, "mi.text.storyboard.draft.edit.msg");
                }
            }

            // If no confirm message is given, return an empty string
            if (confirmMessage == null) {
                // The client reads an empty string as meaning that no confirmation is needed.
                confirmMessage = "";
            }

            return AjaxResult.createResult(confirmMessage, "text/plain");

            // getEditConfirmHtml -- Retrieves the HTML for the report/dashboard change warning modal dialog
        } else if (action.equals("getEditConfirmHtml")) {
            String key = request.getParameter("key");
            ContentItem item = theForm.getContentItems().get(key);

            // Before a report or dashboard is edited, this branch checks whether other favourites
            // or panels depend on it, and shows a warning page only if they do.
            if (item instanceof ReportItem) {
                ReportItem reportItem = (ReportItem) item;

                // Load report favourites
                throwErrors(MIReportProcess.loadReportFavourites(
                        null,
                        theForm,
                        reportItem.getRhb().getReportId(),
                        sessionBean.getPrsnBean().getIpPerson(),
                        false));

                // If the report does not appear on any dashboards, just pass on through
                if (theForm.getContentFavouriteList().size() == 0) {
                    // An empty result lets the client move on to editing without any dialog,
                    // because the favourites load just above left the form's favourite list empty.
                    return AjaxResult.emptyResult();
                }

                // Redirect to MIDashboardEditWarning.jsp with the appropriate context
                StringBuilder aidRedirect = new StringBuilder();
                // For a report with id 42, this builds
                // /includes/MIDashboardEditWarning.jsp?entityId=42&mode=edit&contentType=report&jsCall=...,
                // where jsCall holds the encoded statement below.
                aidRedirect.append("/includes/MIDashboardEditWarning.jsp");
                aidRedirect.append("?entityId=").append(reportItem.getRhb().getReportId());
                aidRedirect.append("&mode=edit");
                aidRedirect.append("&contentType=report");

                // The warning page is given the JavaScript statement to run if the user goes
                // ahead. The key is escaped as a JavaScript string and then URL-encoded, so that
                // quotes and ampersands in it stay inside the single jsCall parameter.
                String jsCall = "on_submit('editItem', '" + UtilString.convertToJavaScriptString(key, false) + "');";
                aidRedirect.append("&jsCall=").append(URLEncoder.encode(jsCall, "UTF-8"));

                return AjaxResult.createRedirect(aidRedirect.toString(), false);
            } else if (item instanceof DashboardItem) {
                DashboardItem dashItem = (DashboardItem) item;

                // Determine if the dashboard is editable by someone else, and redirect if so
                Integer drafterIpPerson = DashboardProcess.checkUserEditing(
                        dashItem.getUUID(),
                        dashItem.getRgb().getGroupId());
                if (drafterIpPerson != null && drafterIpPerson.intValue() != -1) {
                    PersonSearchBean drafterPersonBean = PersonProcess.loadPersonSearchBean(null, drafterIpPerson);
                    // The drafter's full name is stored in the form's name map, keyed by person
                    // id.
                    theForm.getNameMap().put(drafterPersonBean.getIpPerson(), drafterPersonBean.getFullName());

                    // A user who is editing their own draft skips the block entirely.
                    if (!drafterIpPerson.equals(sessionBean.getPrsnBean().getIpPerson())) {
                        // Without DRAFTDASHBOARDS, another user's draft always blocks the edit.
                        // With that function, the edit is blocked only while the drafter is logged
                        // in; otherwise it falls through to the favourites check below.
                        if (!sessionBean.hasFunction("DRAFTDASHBOARDS")) {
                            return AjaxResult.createRedirect("/includes/DashboardAlreadyBeingEdited.jsp?editor=" + drafterIpPerson, false);
                        } else if (SysSessionListener.isUserLoggedIn(drafterIpPerson)) {
                            return AjaxResult.createRedirect("/includes/DashboardAlreadyBeingEdited.jsp?editor=" + drafterIpPerson + "&type=userloggedin", false);
                        }
                    }
                }

                // Load dashboard favourites
                throwErrors(DashboardProcess.loadDashboardFavourites(
                        null,
                        theForm,
                        dashItem.getRgb().getGroupId(),
                        sessionBean.getPrsnBean().getIpPerson(),
                        false));

                // If the dashboard does not appear in any favourites / wall panels, just pass on through
                if (theForm.getContentFavouriteList().size() == 0) {
                    return AjaxResult.emptyResult();
                }

                // Redirect to MIDashboardEditWarning.jsp with the appropriate context
                StringBuffer aidRedirect = new StringBuffer();
                aidRedirect.append("/includes/MIDashboardEditWarning.jsp");
                aidRedirect.append("?entityId=");
                aidRedirect.append(dashItem.getRgb().getGroupId());
                aidRedirect.append("&mode=edit");
                aidRedirect.append("&contentType=dashboard");

                String jsCall = "on_submit('editItem', '" + UtilString.convertToJavaScriptString(key, false) + "');";
                aidRedirect.append("&jsCall=");
                aidRedirect.append(URLEncoder.encode(jsCall, "UTF-8"));

                return AjaxResult.createRedirect(aidRedirect.toString(), false);
            } else {
                // Nothing to do for other types
                return AjaxResult.emptyResult();
            }

            // editItemMetadata -- Redirects the user to the metadata editing page for a given content item
        } else if (action.equals("editItemMetadata")) {
            // Unlike the confirm branches, this branch takes its key from "subAction".
            String key = request.getParameter("subAction");
            ContentItem item = theForm.getContentItems().get(key);

            if (item instanceof ReportItem) {
                ReportItem reportItem = (ReportItem) item;
                // The dialog works on the bean returned by duplicate(), and saveReportMetadata
                // later puts that bean back on the item. The tags go into a new HashMap, so adding
                // or removing tags on the form leaves the header's own map unchanged.
                theForm.setEditRhb(reportItem.getRhb().duplicate());
                theForm.setEditKey(key);
                theForm.setTags(new HashMap<String, RefCodeUtilBean>(reportItem.getRhb().getTags()));

                return AjaxResult.createRedirect("/includes/ContentEditReportMetadata.jsp", false);
            } else if (item instanceof DashboardItem) {
                DashboardItem dashItem = (DashboardItem) item;
                theForm.setRgb(dashItem.getRgb().duplicate());
                theForm.setEditKey(key);

                return AjaxResult.createRedirect("/includes/ContentEditDashboardMetadata.jsp", false);
            } else if (item instanceof StoryboardItem) {
                StoryboardItem boardItem = (StoryboardItem) item;
                // The form's previous storyboard object is dropped before getSso() is used on the
                // next line, and the storyboard bean is then set on whatever getSso returns.
                theForm.setSso(null);           // Must be first
                theForm.getSso().setStoryboardBean(boardItem.getSb().duplicate());

                theForm.setEditKey(key);

                // Storyboard tags are not held on the bean; they are loaded fresh for the
                // storyboard using the form's primary org and org.
                theForm.setTags(new HashMap<String, RefCodeUtilBean>(StoryboardProcess.loadStoryboardTags(boardItem.getSb().getStoryboardId(), theForm.getIpPrimaryOrg(), theForm.getIpOrg())));

                return AjaxResult.createRedirect("/includes/ContentEditStoryboardMetadata.jsp", false);
            }

            // saveReportMetadata -- Saves any changes made to report metadata
        } else if (action.equals("saveReportMetadata")) {
            // The key comes from the form, not the request, so editItemMetadata must have run
            // first for a report; the cast assumes the item stored under that key is a ReportItem.
            String key = theForm.getEditKey();
            ReportItem item = (ReportItem) theForm.getContentItems().get(key);
            ReportHeaderBean rhb = theForm.getEditRhb();

            // The edited tags are copied into a TreeMap, so the header holds them sorted by key.
            rhb.setTags(new TreeMap<String, RefCodeUtilBean>(theForm.getTags()));

            // Open reports may not be placed in the draft storage category
            String draftStorageCode = OrgCache.getInstance().getOrgParm(theForm.getIpOrg(), "DRAFTSTORAGE");
            // Suppose the org's DRAFTSTORAGE parameter equals the report's sub-category code. A
            // report with status OPEN is then rejected before anything is saved, while a report
            // with any other status passes. If the parameter is not set, the check is skipped.
            if (draftStorageCode != null
                    && draftStorageCode.equals(rhb.getSubCategoryCode())
                    && "OPEN".equals(rhb.getReportStatusCode())) {
                throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.draftcategory"));
            }

            // Save the report
            throwErrors(ReportHeaderProcess.saveReportHeader(null, rhb, theForm.getIpPerson(), false, false));

            // Each tag is sent to updateTags by its value2, and the whole current set for the
            // report goes over in one call.
            List<String> tagCodeIds = new ArrayList<String>();
            for (RefCodeUtilBean refCodeUtilBean : rhb.getTags().values()) {
                tagCodeIds.add(refCodeUtilBean.getValue2());
            }
            throwErrors(ContentTagProcess.updateTags(null, rhb.getIpOrg(), "REPORT", rhb.getReportId(), tagCodeIds.toArray(new String[0])));
            // The cached item now holds the edited header, so ContentItem.jsp shows the saved
            // values.
            item.setRhb(rhb);

            // Retrieve the child reports and save the category changes
            ReportWrapperBean wrapper = new ReportWrapperBean();
            // The report is reloaded so that its sub-queries can be reached. Each child found
            // among the related reports takes on the parent's category and sub-category, and a
            // sub-query with no matching related report is skipped.
            throwErrors(MIReportProcess.loadReport(null, rhb.getReportId(), wrapper));
            for (ReportAssociateBean assocBean : wrapper.getSubQueryList()) {
                ReportWrapperBean childWrapper = wrapper.getRelatedReports().get(assocBean.getChildReportId());
                if (childWrapper == null) {
                    continue;
                }

                ReportHeaderBean childRHB = childWrapper.getReportHeader();
                childRHB.setCategoryCode(rhb.getCategoryCode());
                childRHB.setSubCategoryCode(rhb.getSubCategoryCode());
                // A child is saved only if its change state reads EBC_UPDATE after the two setters
                // above; any other child is left unsaved.
                if (childWrapper.getReportHeader().getEBChangeStat() == EntityBean.EBC_UPDATE) {
                    throwErrors(ReportHeaderProcess.saveReportHeader(childWrapper.getReportHeader(), theForm.getIpPerson()));
                }
            }

            // Clear out the memory-cached report definitions
            theForm.removeCachedReport(rhb.getReportId());
            ReportDefinitionCache.getInstance().removeReportDefinition(rhb.getReportId());

            // Clean up the temporary form.
            theForm.setEditRhb(null);
            // Clearing the edit bean and key means a repeated save without a new editItemMetadata
            // call finds no state.
            theForm.setEditKey(null);

            // Redirect to the /includes/ContentItem.jsp page
            request.setAttribute("ContentItemId", key);
            return AjaxResult.createRedirect("/includes/ContentItem.jsp", false);
        } else if (action.equals("saveDashboardMetadata")) {
            // Reads the dashboard that editItemMetadata placed on the form; the cast assumes the
            // stored item is a DashboardItem.
            String key = theForm.getEditKey();
            DashboardItem item = (DashboardItem) theForm.getContentItems().get(key);
            ReportGroupBean rgb = theForm.getRgb();

            throwErrors(DashboardProcess.saveReportGroup(null, rgb, sessionBean));
            item.setRgb(rgb);

            // Indicate that the left panel with dashboards, etc. needs to be reloaded
            theForm.setReloadDashboard(true);

            // Clean up the temporary form.
            theForm.setRgb(null);
            theForm.setEditKey(null);

            // Redirect to the /includes/ContentItem.jsp page
            request.setAttribute("ContentItemId", key);
            return AjaxResult.createRedirect("/includes/ContentItem.jsp", false);
        } else if (action.equals("saveStoryboardMetadata")) {
            // Reads the storyboard bean that editItemMetadata placed on the form's storyboard
            // object.
            String key = theForm.getEditKey();
            StoryboardItem item = (StoryboardItem) theForm.getContentItems().get(key);

            StoryboardBean sb = theForm.getSso().getStoryboardBean();

            // Open storyboards may not be placed in the draft storage category
            String draftStorageCode = OrgCache.getInstance().getOrgParm(theForm.getIpOrg(), "DRAFTSTORAGE");
            if (draftStorageCode != null
                    && draftStorageCode.equals(sb.getSubCategoryCode())
                    && "OPEN".equals(sb.getStatusCode())) {
                throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.draftcategory"));
            }

            throwErrors(StoryboardProcess.updateStoryboardMetadata(sessionBean, sb, theForm.getTags(), true));
            item.setSb(sb);

            // Refresh the tag list
            List sbTagList = ContentTagProcess.selectTags(
                    null,
                    sessionBean.getOrgBean().getIpOrg(),
                    "STORYBOARD",
                    sb.getStoryboardId());

            if (!sessionBean.getOrgBean().getIpOrg().equals(sessionBean.getPersonSearchIpOrg())) {
                sbTagList.addAll(ContentTagProcess.selectTags(
                        null,
                        sessionBean.getPersonSearchIpOrg(),
                        "STORYBOARD",
                        sb.getStoryboardId()));
            }

            item.setTagList(sbTagList);

            // Clean up the temporary form.
            theForm.setSso(null);
            theForm.setEditKey(null);

            // Redirect to the /includes/ContentItem.jsp page
            request.setAttribute("ContentItemId", key);
            return AjaxResult.createRedirect("/includes/ContentItem.jsp", false);

            // search -- Perform a search or list all content items, assigning the resulting keys to the form
        } else if (action.equals("search")) {
            SearchContext searchContext;

            // Clear the tag filter when no tags were submitted
            if (request.getParameter("reportSearchTags") == null) {
                theForm.setReportSearchTags(null);
            }

            if (theForm.isSearchAdvanced()) {
                // Determine the valid type, security, and status
                SearchContext.ItemType searchType = SearchContext.ItemType.valueOf(theForm.getSearchType());
                SearchContext.Security searchSecurity = SearchContext.Security.valueOf(theForm.getSearchSecurity());

                searchContext = SearchContext.searchContextForAdvancedSearch(
                        searchType,
                        theForm.getSearchText(),
                        theForm.getSearchStatus(),
                        searchSecurity,
                        theForm.getReportSearchTags(),
                        theForm.isSearchHidden(),
                        theForm.getSearchSourceId(),
                        theForm.getSearchViewId(),
                        null,
                        null,               // folderIpPerson
                        null);              // boardSearchCond
            } else {
                SearchContext.ItemType searchType = SearchContext.ItemType.valueOf(theForm.getSearchType());
                SearchContext.ContentFilter searchContentFilter = null;

                // A null or blank content filter means no filter; any other value must name a
                // ContentFilter constant.
                if (theForm.getSearchContentFilter() != null && theForm.getSearchContentFilter().trim().length() > 0) {
                    searchContentFilter = SearchContext.ContentFilter.valueOf(theForm.getSearchContentFilter());
                }

                searchContext = SearchContext.searchContextForBasicSearch(searchType, theForm.getSearchText(), searchContentFilter);
            }

            // Perform the search on the backend, updating the keys in the form
            return searchAndRenderItems(theForm, searchContext, sessionBean);

            // filterItemsByCategory -- Get the keys of items matching the selected category/sub category
        } else if (action.equals("filterItemsByCategory")) {
            // Integer.valueOf throws NumberFormatException when categoryIpOrg is missing or not
            // numeric.
            Integer categoryIpOrg = Integer.valueOf(request.getParameter("categoryIpOrg"));
            String categoryCode = request.getParameter("catCode");
            String subCategoryCode = request.getParameter("subCatCode");
            SearchContext searchContext = SearchContext.searchContextForCategoryFilter(categoryIpOrg, categoryCode, subCategoryCode);

            // Perform the search on the backend, updating the keys in the form
            return searchAndRenderItems(theForm, searchContext, sessionBean);

            // filterItemsByTag -- Get the keys of items matching the selected tag
        } else if (action.equals("filterItemsByTag")) {
            // The same parse rule applies to tagIpOrg.
            Integer tagIpOrg = Integer.valueOf(request.getParameter("tagIpOrg"));
            String tagCodeId = request.getParameter("tagCode");

            SearchContext searchContext = SearchContext.searchContextForTagFilter(tagIpOrg, tagCodeId);

            // Perform the search on the backend, updating the keys in the form
            return searchAndRenderItems(theForm, searchContext, sessionBean);

            // changeSortCode -- Changes the sort code and returns the (already sorted) keys in the form
        } else if (action.equals("changeSortCode")) {
            // The chosen sort is saved in the user config under BROWSESORTCODE, so the next search
            // also uses it.
            sessionBean.getUserConfigMap().put("BROWSESORTCODE", theForm.getSortCode());
            throwErrors(MIUserProcess.saveUserConfig(sessionBean));

            // Re-sorts only the current filtered keys, without running a new search, and drops any
            // key whose item is no longer in the form's map.
            List<String> contentKeys = theForm.getFilteredContentKeys();

            // Sort the content items based on the sort code (will only run through the ascending branch)
            List<ContentItem> contentItems = new ArrayList<ContentItem>();
            ContentItem contentItem = null;
            for (String contentKey : contentKeys) {
                contentItem = theForm.getContentItems().get(contentKey);
                if (contentItem != null) {
                    contentItems.add(contentItem);
                }
            }

            // Update the search results in the form and return them
            contentKeys = ContentProcess.sortContentItems(contentItems, theForm.getSortCode(), sessionBean, "ASC");
            theForm.setFilteredContentKeys(contentKeys);
            return renderKeysAsXml(contentKeys);

            // getDeleteConfirmHtml -- Retrieves the HTML for the report/dashboard change warning modal dialog
        } else if (action.equals("getDeleteConfirmHtml")) {
            // Works like getEditConfirmHtml, but passes mode=delete and a deleteItemNow call as
            // the action to run after confirmation.
            String key = request.getParameter("key");
            ContentItem item = theForm.getContentItems().get(key);

            if (item instanceof ReportItem) {
                ReportItem reportItem = (ReportItem) item;

                // Load report favourites
                throwErrors(MIReportProcess.loadReportFavourites(
                        null,
                        theForm,
                        reportItem.getRhb().getReportId(),
                        sessionBean.getPrsnBean().getIpPerson(),
                        false));

                // If the report does not appear on any dashboards, just pass on through
                if (theForm.getContentFavouriteList().size() == 0) {
                    return AjaxResult.emptyResult();
                }

                // Redirect to MIDashboardEditWarning.jsp with the appropriate context
                StringBuilder aidRedirect = new StringBuilder();
                aidRedirect.append("/includes/MIDashboardEditWarning.jsp");
                aidRedirect.append("?entityId=").append(reportItem.getRhb().getReportId());
                aidRedirect.append("&mode=delete");
                aidRedirect.append("&contentType=report");

                String jsCall = "BrowseContent.deleteItemNow('" + UtilString.convertToJavaScriptString(key, false) + "');";
                aidRedirect.append("&jsCall=").append(URLEncoder.encode(jsCall, "UTF-8"));

                return AjaxResult.createRedirect(aidRedirect.toString(), false);
            } else if (item instanceof DashboardItem) {
                DashboardItem dashItem = (DashboardItem) item;

                // Load dashboard favourites
                throwErrors(DashboardProcess.loadDashboardFavourites(
                        null,
                        theForm,
                        dashItem.getRgb().getGroupId(),
                        sessionBean.getPrsnBean().getIpPerson(),
                        false));

                // If the dashboard does not appear in any favourites / wall panels, just pass on through
                if (theForm.getContentFavouriteList().size() == 0) {
                    return AjaxResult.emptyResult();
                }

                // Redirect to MIDashboardEditWarning.jsp with the appropriate context
                StringBuilder aidRedirect = new StringBuilder();
                aidRedirect.append("/includes/MIDashboardEditWarning.jsp");
                aidRedirect.append("?entityId=").append(dashItem.getRgb().getGroupId());
                aidRedirect.append("&mode=delete");
                aidRedirect.append("&contentType=dashboard");

                String jsCall = "BrowseContent.deleteItemNow('" + UtilString.convertToJavaScriptString(key, false) + "');";
                aidRedirect.append("&jsCall=").append(URLEncoder.encode(jsCall, "UTF-8"));

                return AjaxResult.createRedirect(aidRedirect.toString(), false);
            } else if (item instanceof DiscussionGroupItem) {
                DiscussionGroupItem groupItem = (DiscussionGroupItem) item;

                // Collects the group's DISCUSSIONMEMBER favourites, so the warning can list
                // everyone who would lose the group.
                List<PersonFavouriteBean> aidList = new ArrayList<PersonFavouriteBean>();
                throwErrors(MIReportProcess.loadPersonFavourites(
                        "DISCUSSIONGROUP",
                        groupItem.getGroup().getGroupId(),
                        "DISCUSSIONMEMBER",
                        null,
                        aidList));

                // Remove pending discussion group members
                for (int idx = aidList.size() - 1; idx >= 0; idx--) {
                    if ("PENDING".equals(aidList.get(idx).getPortletStatusCode())) {
                        aidList.remove(idx);
                    }
                }

                // If there are no active discussion group members, just pass on through
                if (aidList.size() == 0) {
                    return AjaxResult.emptyResult();
                }

                // Convert to a list of PersonSearchBean so it makes sense to the JSP layer
                List<PersonSearchBean> personSearchBeans = new ArrayList<PersonSearchBean>();
                PersonSearchBean personSearchBean = null;
                for (PersonFavouriteBean aidFavBean : aidList) {
                    personSearchBean = new PersonSearchBean();
                    personSearchBean.setSubjectType("PERSON");
                    personSearchBean.setIpPerson(aidFavBean.getIpPerson());
                    personSearchBeans.add(personSearchBean);
                }
                PersonProcess.loadFullNames(null, personSearchBeans);
                request.setAttribute("PersonList", personSearchBeans);
                request.setAttribute("DiscussionGroup", groupItem.getGroup());

                // The JSP receives both callbacks as request attributes. The delete callback hides
                // the warning div and then calls deleteItemNow with the escaped key.
                request.setAttribute("cancelCallback", "BrowseContent.cancelDelete();");
                request.setAttribute("deleteCallback",
                        "hideDiv('dashEditWarning'); BrowseContent.deleteItemNow('"
                        + UtilString.convertToJavaScriptString(key, false) + "');");
                return AjaxResult.createRedirect("/includes/timeline/discussion/DiscussionGroupDeleteWarning.jsp", false);
            } else {
                // Nothing to do for other types
                return AjaxResult.emptyResult();
            }

            // getDeleteConfirmMessage -- Retrieves the confirmation message, or an empty string if no confirmation is required
        } else if (action.equals("getDeleteConfirmMessage")) {
            String key = request.getParameter("key");
            ContentItem item = theForm.getContentItems().get(key);

            String confirmMessage = null;
            // Each item type maps to its own resource message, and any other type ends up with the
            // empty string.
            if (item instanceof ReportItem) {
                confirmMessage = UtilString.getResourceString(request, "mi.text.suredeletereport");
            } else if (item instanceof DashboardItem) {
                DashboardItem dashItem = (DashboardItem) item;

                // Handle corporate tab scenario
                boolean isCorporateTab = "ORGANISATION".equals(dashItem.getRgb().getOwnerTypeCode());
                boolean isDraftEditTab = "DRAFT".equals(dashItem.getRgb().getStatusCode())
                        && dashItem.getRgb().getParentGroupId() != null
                        && !Const.ZERO.equals(dashItem.getRgb().getParentGroupId());

                // Either deletion messages for a corporate tab or a personal tab
                if (isCorporateTab) {
                    // Make sure to handle the draft edit tab case
                    if (isDraftEditTab) {
                        confirmMessage = UtilString.getResourceString(request, "mi.text.canceledittab.msg");
                    } else {
                        confirmMessage = UtilString.getResourceString(request, "mi.text.deletecorpmessage");
                    }
                } else {
                    confirmMessage = UtilString.getResourceString(request, "mi.text.deletetab.msg");
                }
            } else if (item instanceof StoryboardItem) {
                if ("DRAFT".equals(((StoryboardItem) item).getSb().getStatusCode())) {
                    confirmMessage = UtilString.getResourceString("mi.text.storyboard.delete.draft.msg");
                } else {
                    confirmMessage = UtilString.getResourceString(request, "mi.text.storyboard.delete.msg");
                }
            } else if (item instanceof DiscussionGroupItem) {
                confirmMessage = UtilString.getResourceString(request, "mi.text.discussiongroup.delete.msg");
            }

            if (confirmMessage == null) {
                confirmMessage = "";
            }

            return AjaxResult.createResult(confirmMessage, "text/plain");

            // deleteItem -- Handles any post-deletion logic to ensure that content is properly deleted from the back-end
        } else if (action.equals("deleteItem")) {
            // The key comes from "subAction", as it does in editItemMetadata.
            String key = request.getParameter("subAction");
            ContentItem item = theForm.getContentItems().get(key);

            if (item instanceof ReportItem) {
                ReportItem reportItem = (ReportItem) item;

                // Verify that the user has access to delete the report
                ReportHeaderBean rhb = reportItem.getRhb();
                // The report checks run in order: personal reports need private edit access; every
                // report needs DELETE on its org, category and sub-category; corporate reports
                // also need D on REPORTCORPORATE; and a report tied to a non-zero view needs
                // DELETE on that view. The first check that fails throws before anything is
                // deleted.
                if ("PERSONAL".equals(rhb.getExternalAccessCode())
                        && !MIReportProcess.doesUserHavePrivateReportEditAccess(null, rhb.getReportId(), sessionBean.getPrsnBean().getIpPerson())) {
                    throw new ActionErrorsException(
                            ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("error.reports.noaccess.delete"));
                }

                if (!sessionBean.hasKBAccess(rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(), rhb.getSubCategoryCode(), "DELETE")) {
                    throw new ActionErrorsException(
                            ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("error.reports.noaccess.delete"));
                }

                // Must have CORPORATE DELETE if the report is a corporate report
                if ("CORPORATE".equals(rhb.getExternalAccessCode())
                        && !sessionBean.getCurrRole().isCRUD("REPORTCORPORATE", null, "D")) {
                    throw new ActionErrorsException(
                            ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("error.reports.corporate"));
                }

                // Must have RV access if the report belongs to a view
                if (rhb.getViewId() != null
                        && !Const.ZERO.equals(rhb.getViewId())
                        && !sessionBean.hasRVAccess(rhb.getViewId(), "DELETE")) {
                    throw new ActionErrorsException(
                            ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("error.reports.noaccess.delete"));
                }

                List<ReportHeaderBean> reports = new ArrayList<ReportHeaderBean>();
                reports.add(rhb);
                throwErrors(MIReportProcess.deleteReports(theForm, reports));
            } else if (item instanceof DashboardItem) {
                // Handle corporate tab scenario
                DashboardItem dashItem = (DashboardItem) item;
                boolean isCorporateTab = "ORGANISATION".equals(dashItem.getRgb().getOwnerTypeCode());
                boolean isDraftEditTab = "DRAFT".equals(dashItem.getRgb().getStatusCode())
                        && dashItem.getRgb().getParentGroupId() != null
                        && !Const.ZERO.equals(dashItem.getRgb().getParentGroupId());

                // This uses the same corporate and draft-edit test as getDeleteConfirmMessage. A
                // corporate tab that is not a draft goes to deleteCorpTab. Every other dashboard
                // is ended instead: it gets an end date of the current date in the user's time
                // zone and the status DELETED, and then the current user's dashboard favourite for
                // it is deleted.
                if (isCorporateTab && !isDraftEditTab) {
                    throwErrors(DashboardProcess.deleteCorpTab(dashItem.getRgb().getGroupId(), sessionBean));
                } else {
                    // Delete the ReportGroupBean
                    dashItem.getRgb().setEndDate(i4DateTime.getCurrentDate(sessionBean.getUserLocalTimeZoneCode()));
                    dashItem.getRgb().setStatusCode("DELETED");
                    throwErrors(DashboardProcess.saveReportGroup(null, dashItem.getRgb(), sessionBean));

                    // Delete any PersonFavourite associations (particularly if this is a corporate tab that is being canceled)
                    PersonFavouriteBean favourite = new PersonFavouriteBean();
                    favourite.setIpPerson(theForm.getIpPerson());
                    favourite.setContentTypeCode("REPORTGROUP");
                    favourite.setContentId(dashItem.getRgb().getGroupId());
                    favourite.setFavouriteTypeCode("REPORTDASHBOARD");
                    favourite.setEBChangeStat(EntityBean.EBC_DELETE);
                    throwErrors(MIReportProcess.savePersonFavourite(null, favourite, sessionBean));
                }

                // Set the reload dashboard property to true
                theForm.setReloadDashboard(true);
            } else if (item instanceof StoryboardItem) {
                StoryboardItem storyboardItem = (StoryboardItem) item;

                StoryboardProcess storyboardProcess = new StoryboardProcess();

                // The storyboard is deleted only after an access check for the DELETE operation,
                // and a failed check throws.
                if (!storyboardProcess.doesUserHaveStoryboardAccess(null, storyboardItem.getSb(), sessionBean, "DELETE")) {
                    log.info("User does not have access to delete this storyboard");
                    throw new ActionErrorsException(
                            ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("error.storyboard.noaccess"));
                }
                throwErrors(storyboardProcess.deleteStoryboard(storyboardItem.getSb(), sessionBean));
            } else if (item instanceof DiscussionGroupItem) {
                DiscussionGroupItem groupItem = (DiscussionGroupItem) item;

                // The group decides for itself whether the session's user may delete it.
                if (!groupItem.getGroup().userCanDeleteDiscussionGroup(sessionBean)) {
                    log.info("User does not have access to delete this discussion group");
                    throw new ActionErrorsException(
                            ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("mi.text.discussiongroup.noaccess.delete"));
                }
                throwErrors(DiscussionGroupProcess.deleteDiscussionGroup(groupItem.getGroup(), sessionBean));
            }

            // Update the list of items and remove the deleted key
            theForm.getContentItems().remove(key);
            theForm.getFilteredContentKeys().remove(key);

            return AjaxResult.createResult("success", "text/plain");
        }

        log.warn("Nothing to return");
        return null;
    }   // runAction()

    // Helper function to perform a search or list and render the results to the UI
    private AjaxResult searchAndRenderItems(MIForm theForm, SearchContext searchContext, SessionBean sessionBean) throws ActionErrorsException {
        // Perform the search on the backend, updating the keys in the form
        List<String> contentKeys = ContentProcess.searchContentItems(
                theForm.getContentItems(),
                searchContext,
                theForm.getSortCode(),
                sessionBean);
        theForm.setFilteredContentKeys(contentKeys);
        return renderKeysAsXml(contentKeys);
    }   // searchAndRenderItems()

    // Helper function to render a list of item keys as XML for AJAX to process
    private AjaxResult renderKeysAsXml(List<String> contentKeys) throws ActionErrorsException {
        StringBuilder aidXml = new StringBuilder();
        aidXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        aidXml.append("<results>\n");
        for (String key : contentKeys) {
            aidXml.append("  <key>").append(UtilString.xmlEscape(key, false)).append("</key>\n");
        }
        aidXml.append("</results>\n");
        return AjaxResult.createResult(aidXml.toString(), "text/xml");
    }   // renderKeysAsXml()
}
