/*
 * Handles the report-list AJAX requests of the MI pages, picking one branch by the "action"
 * request parameter. Most branches read or change state held on the shared MIForm, such as the
 * selection list, the content items keyed like "REPORT|42", the item being edited and the
 * favourites. They then redirect to a JSP include fragment that renders from that form. The other
 * branches answer directly with text/plain: a Base64 thumbnail, an open-action word, a
 * confirmation message or an empty body. Selection-based actions such as editMetaData and
 * editItemMetadata read the selection that updateListSelection stored earlier, so they depend on
 * that call having run first.
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.data.ContentTagBean;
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
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.util.ReportThumbnailCache;
import com.brinorix.mi.util.ReportThumbnailId;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import com.brinorix.util.HttpUtils;
import com.brinorix.util.ImageTranscoding;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Page content action methods for ajax requests.
 * 
 */
public class MIReportsAjaxAction extends AjaxAction {

    private static final Logger logger = Logger.getLogger(MIReportsAjaxAction.class);

    /* CVS identifier */
    private static final String revisionIdString = "$Id: MIReportsAjaxAction.java,v 1.39 2014/12/02 00:49:28 devuser Exp $";

    /**
     * Hook read by the AjaxAction base class; this action always answers true.
     */
    protected boolean checkLogon() {
        return true;
    }

    /**
     * Function code MIREPORT, handed to the base class together with the checkLogon answer.
     */
    protected String checkLogonFunction() {
        return "MIREPORT";
    }

    /**
     * Compares the action parameter against each branch name in turn and returns from inside the
     * matching branch. The SessionBean, the MIForm cast and the process classes are shared by all
     * branches.
     */
    protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Session data stored under "SessionData"; branches use it for the current person's id and
        // pass it to the process calls that save or load favourites.
        SessionBean sessionData = (SessionBean) request.getSession().getAttribute("SessionData");

        String resultText = null;
        String resultContentType = "text/xml";
        AjaxResult ajaxResult = null;

        MIForm miForm = (MIForm) form;
        String act = request.getParameter("action");

        logger.debug("==> Requested action: " + act);

        // subAction is a comma-separated list of selection keys, each split further on "|". For
        // example, "REPORT|42" yields subSel {"REPORT","42"}. The whole list replaces the form's
        // selection, and any item under metadata edit is dropped.
        if (act.equals("updateListSelection")) {
            String subAction = request.getParameter("subAction");
            String[] sels = subAction.split(",");

            miForm.setSelectList(new ArrayList<String>(Arrays.asList(sels)));
            miForm.setEditRhb(null);

            Integer thumbReportId = null;
                        
            // Content management data and the expert name are refreshed only for a single
            // selection. With several selections cmb keeps whatever value it had before.
            if (sels.length == 1) {
                                
                String[] subSel = sels[0].split("\\|");
                if ("CATEGORY".equals(subSel[0])) {
                    // For these two category keys the second part is not a number, so the
                    // Integer.valueOf call in the else branch would throw; cmb is cleared instead.
                    if ("DASHBOARDS".equals(subSel[1]) || "DISCUSSIONGROUPS".equals(subSel[1])) {
                        miForm.setCmb(null);    // don't load
                    }
                    else {
                        // A category key such as "CATEGORY|7|ABC" loads with id 7, code ABC and
                        // the fixed level "INDEX".
                        miForm.setCmb(MIReportProcess.loadContentManagement(null,
                                null, Integer.valueOf(subSel[1]), subSel[2], "INDEX", null));
                    }
                }
                else if ("SUBCATEGORY".equals(subSel[0])) {
                    // A subcategory key such as "SUBCATEGORY|7|ABC|DEF" passes its fourth part DEF
                    // where a category passes "INDEX".
                    miForm.setCmb(MIReportProcess.loadContentManagement(null,
                            null, Integer.valueOf(subSel[1]), subSel[2], subSel[3], null));
                }
                else if ("REPORT".equals(subSel[0])) {
                    // A single report selection leaves cmb unchanged and only records the id for
                    // the access check below; a non-numeric id throws NumberFormatException.
                    thumbReportId = Integer.parseInt(subSel[1]);
                }
                
                //if expert defined, but name not defined (not loaded), load person name
                if (miForm.getCmb() != null && miForm.getCmb().getExpertId() != null && "PERSON".equals(miForm.getCmb().getExpertTypeCode())
                    && miForm.getName(miForm.getCmb().getExpertId()) == null) {
                    
                    ArrayList<Integer> personList = new ArrayList<Integer>();
                    personList.add(miForm.getCmb().getExpertId());
                    
                    // putAll merges into the existing name map, so earlier cached names stay, and
                    // the lookup above skips this whenever the expert's name is already present.
                    miForm.getNameMap().putAll(MIAdminProcess.loadNames(personList));
                }
            }            
            
            //if single report selected in list enable/disable private report edit
            if (thumbReportId != null) {                                          
                // The private-report edit flag is recomputed only for a single REPORT selection.
                // For any other selection it keeps its previous value.
                miForm.setCurrUserPrivateReportEdit(MIReportProcess.doesUserHavePrivateReportEditAccess(null,
                        thumbReportId, sessionData.getPrsnBean().getIpPerson()));
            }
            
            // Every list-selection branch redirects to this fragment, which renders from the form
            // state just updated.
            ajaxResult = AjaxResult.createRedirect("/includes/MIReportListInfo.jsp", false);
            return ajaxResult;
        }
        else if (act.equals("clearThumbnail")) {
            // subAction is a bare report id here, not a "TYPE|id" key; a non-numeric value throws
            // out of runAction.
            String subAction = request.getParameter("subAction");
            
            Integer reportId = Integer.valueOf(subAction);
            ReportThumbnailCache.instance().deleteReportThumbnail(reportId);
            
            ajaxResult = AjaxResult.createRedirect("/includes/MIReportListInfo.jsp", false);
            return ajaxResult;
        }
        else if (act.equals("editMetaData")) {

            ReportHeaderBean rhb = null;
            Integer editId = null;
            
            // The id comes from the first REPORT entry in the stored selection. Category or
            // subcategory entries before it are skipped.
            for (int inx = 0; inx < miForm.getSelectList().size(); inx++) {
                String[] subSel = miForm.getSelectList().get(inx).split("\\|");
                if ("REPORT".equals(subSel[0])) {
                    editId = Integer.valueOf(subSel[1]);
                    break;
                }
            }

            // rhb is reset to null after each miss, so after the loop it holds the matching header
            // or null. For example, with editId 42 and reports 10, 42, the loop stops on the
            // second entry.
            rhb = null;
            for (int inx = 0; inx < miForm.getReportList().size(); inx++) {

                rhb = miForm.getReportList().get(inx);
                if (editId.equals(rhb.getReportId())) {
                    break;
                }
                
                rhb = null;
            }
                                                                                                
            // editRhb receives rhb.duplicate() rather than the list entry itself, so form edits go
            // to that object.
            miForm.setEditRhb(rhb.duplicate());

            ajaxResult = AjaxResult.createRedirect("/includes/MIReportListInfo.jsp", false);
            return ajaxResult;
        }
        else if (act.equals("cancelMetaData")) {
            
            // Clearing editRhb takes the list fragment out of metadata edit mode when it
            // re-renders.
            miForm.setEditRhb(null);
            
            ajaxResult = AjaxResult.createRedirect("/includes/MIReportListInfo.jsp", false);
            return ajaxResult;            
        }
        else if(act.equals("refreshMetaData")){
            
            // Re-renders the list fragment with the form state as it is; nothing is changed.
            ajaxResult = AjaxResult.createRedirect("/includes/MIReportListInfo.jsp", false);
            return ajaxResult;                        
        }
        else if (act.equals("thumbnail")) {

            Integer reportId = null;
            // A missing or non-numeric reportId leaves reportId null, and together with zero this
            // ends in an empty text/plain result.
            try { 
                reportId = Integer.valueOf(request.getParameter("reportId")); 
            }
            catch (Exception e) { ; }            

            if (reportId == null || Const.ZERO.equals(reportId)) {
                logger.info("reportId not specified");
                return AjaxResult.createResult("", "text/plain");
            }
            
            String reportThumbnailSizeString = HttpUtils.getParameter(request, "thumbSize", null);
            ReportThumbnailId.ReportThumbSize reportThumbnailSize = null;
            try {
                // thumbSize must name a ReportThumbSize constant exactly. Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // parameter is absent, and both fall back to DEFAULT_SIZE.
                reportThumbnailSize = ReportThumbnailId.ReportThumbSize.valueOf(reportThumbnailSizeString);                
            } catch (IllegalArgumentException | NullPointerException e) {
                reportThumbnailSize = ReportThumbnailId.DEFAULT_SIZE;
            }

            // First retrieve the ReportImageItemBean binary data from the
            // cache ...
            byte[] reportThumbImgBytes = null;
            // The cache is keyed by report id and size together, so a report can have a cached
            // entry at one size and not at another.
            ReportThumbnailId reportThumbnailId = new ReportThumbnailId(reportId, reportThumbnailSize);
            ReportImageItemBean reportImageItemBean = ReportThumbnailCache.instance().getReportThumbnail(reportThumbnailId);
            if (reportImageItemBean != null) {
                reportThumbImgBytes = reportImageItemBean.getBinaryData();
            }

            // ... if this fails check if there is a custom thumb image URL
            if (reportThumbImgBytes == null) {
                // The fallback URL is read as a servlet-context resource path, at the same size
                // that was requested.
                String reportThumbnailURL = ReportThumbnailCache.instance().getReportThumbnailURL(reportId, reportThumbnailSize);
                if (reportThumbnailURL != null) {
                    // When no resource exists, getResourceAsStream gives null and
                    // IOUtils.toByteArray throws. That is caught and logged like any read failure,
                    // leaving the bytes null so the request ends in the empty result below.
                    try (InputStream thumbStream = getServlet().getServletContext().getResourceAsStream(
                            reportThumbnailURL)) {
                        reportThumbImgBytes = IOUtils.toByteArray(thumbStream);
                    } catch (Exception e) {
                        logger.error("Can't read thumbnail image: " + reportThumbnailURL + " " + e, e);
                    }
                }
            }

            // ... if still no hope there must be no report thumbnail at all
            if (reportThumbImgBytes == null) {
                logger.debug("No thumbnail found for report " + reportId);
                return AjaxResult.createResult("", "text/plain");
            }
            
            // Conversion runs only when asJPEG parses as true, which Boolean.parseBoolean accepts
            // case-insensitively. A null result or a transcoding exception keeps the original
            // bytes, so the thumbnail is still returned.
            if (null != request.getParameter("asJPEG")) {
                Boolean asJPEG = Boolean.parseBoolean(request.getParameter("asJPEG"));
                if (Boolean.TRUE.equals(asJPEG)) {
                    try {
                        byte[] imgBytesConverted = ImageTranscoding.PNGToJPEG(reportThumbImgBytes);
                        if (null != imgBytesConverted) {
                            reportThumbImgBytes = imgBytesConverted;
                        }
                    }
                    catch (ImageTranscoding.ImageTranscodingException ex) {
                        logger.warn("Failed to convert thumb to JPEG format: " + ex.getMessage());
                    }
                }
            }

            // The image goes back as Base64 text under text/plain, the same content type as the
            // empty "no thumbnail" answers above. A non-empty body therefore means image data.
            return AjaxResult.createResult(Base64.encodeBytes(reportThumbImgBytes), "text/plain");
        }
        else if (act.equals("getReportOpenItemAction")) {
            
            // The id is looked up under the key "REPORT|<id>", so reportId 42 reads the entry
            // "REPORT|42" in the form's content items.
            Integer reportId = Integer.valueOf(request.getParameter("reportId"));
                        
            String openAction = null;
            ReportItem reportItem = (ReportItem)miForm.getContentItems().get("REPORT|" + reportId);
            if (reportItem != null) {
                // Status OPEN, or approval access for the current session, gives "runreport" even
                // for a draft. Only otherwise does a draft give "editreport". Any other case,
                // including an id missing from the form, returns an empty string.
                if ("OPEN".equals(reportItem.getRhb().getReportStatusCode())
                    || MIReportProcess.userHasApprovalAccess(reportItem.getRhb(), sessionData)) {
                    openAction = "runreport";
                }
                else if (reportItem.isDraft()) {
                    openAction = "editreport";
                }
            }
            
            if (openAction == null)
                openAction = "";
            
            return AjaxResult.createResult(openAction, "text/plain");
        }
        else if (act.equals("editItemMetadata")) {

            // Only the first stored selection key is edited, so updateListSelection must have
            // stored at least one entry beforehand.
            String key = miForm.getSelectList().get(0);
            ContentItem contentItem = miForm.getContentItems().get(key);

            request.setAttribute("page", "reportlist");
            
            if (contentItem instanceof ReportItem) {
                ReportItem reportItem = (ReportItem) contentItem;

                miForm.setEditRhb(reportItem.getRhb().duplicate());
                miForm.setEditKey(key);
                // The report's tag map goes into a new HashMap, so adding or removing tags on the
                // form does not change the map held by the report header.
                miForm.setTags(new HashMap<>(reportItem.getRhb().getTags()));

                // Each content type redirects to its own metadata editor fragment. A content item
                // of any other type falls out of this branch to the null result at the end.
                ajaxResult = AjaxResult.createRedirect("/includes/ContentEditReportMetadata.jsp", false);

                return ajaxResult;
            }
            else if (contentItem instanceof DashboardItem) {
                DashboardItem dashboardItem = (DashboardItem) contentItem;
                
                miForm.setRgb(dashboardItem.getRgb().duplicate());
                miForm.setEditKey(key);
                
                ajaxResult = AjaxResult.createRedirect("/includes/ContentEditDashboardMetadata.jsp", false);
                
                return ajaxResult;
            }
            else if (contentItem instanceof StoryboardItem) {
                StoryboardItem storyboardItem = (StoryboardItem) contentItem;
                
                // sso is reset before the storyboard is set on it, and the following line relies
                // on getSso() returning an object after this reset.
                miForm.setSso(null);
                miForm.getSso().setStoryboardBean(storyboardItem.getSb().duplicate());
                miForm.setEditKey(key);
                
                // Tags are collected for the form's current org and, when that differs from the
                // primary org, for the primary org as well. This avoids loading the same org's
                // tags twice.
                ArrayList<ContentTagBean> tctb = ContentTagProcess.selectTags(null, miForm.getIpOrg(), "STORYBOARD", storyboardItem
                        .getSb().getStoryboardId());
                if (!miForm.getIpOrg().equals(miForm.getIpPrimaryOrg())) {
                    tctb.addAll(ContentTagProcess.selectTags(null, miForm.getIpPrimaryOrg(), "STORYBOARD", storyboardItem
                            .getSb().getStoryboardId()));
                }
                
                Map<String, RefCodeUtilBean> tagMap = new HashMap<String, RefCodeUtilBean>();
                OrgCache orgCache = OrgCache.getInstance();
                RefCodeUtilBean rcub = null;             
                // Each tag is resolved to its TAG reference code in the org cache. Tags without a
                // reference code are skipped, and the map is keyed by getValue2(), so a later tag
                // with the same value2 replaces an earlier one, primary-org tags coming last.
                for (ContentTagBean ctb : tctb) {
                    rcub = orgCache.getOrgRefCode(ctb.getIpOrg(), "TAG", ctb.getTagCode());
                    if (rcub == null) {
                        continue;
                    }
                    
                    tagMap.put(rcub.getValue2(), rcub);
                }
                
                miForm.setTags(tagMap);
                
                ajaxResult = AjaxResult.createRedirect("/includes/ContentEditStoryboardMetadata.jsp", false);
                
                return ajaxResult;
            }
        }
        else if (act.equals("getDeleteConfirmMessage")) {

            // Picks the delete-confirmation text from the resource bundle according to the type of
            // the item stored under the given key. An unknown key or type yields an empty string.
            String key = request.getParameter("key");
            ContentItem contentItem = miForm.getContentItems().get(key);
            String rmsg = null;

            if (contentItem instanceof ReportItem) {
                rmsg = UtilString.getResourceString(request, "mi.text.suredeletereport");
            }
            else if (contentItem instanceof DashboardItem) {

                DashboardItem dashboardItem = (DashboardItem) contentItem;

                boolean isTabTab = "ORGANISATION".equals(dashboardItem.getRgb().getOwnerTypeCode());
                // A dashboard counts as a draft here only when its status is DRAFT and it has a
                // non-null, non-zero parent group. For example, an ORGANISATION dashboard in DRAFT
                // with parent 5 gets the cancel-edit-tab message, while the same one with parent 0
                // gets the corporate delete message.
                boolean isDraft = "DRAFT".equals(dashboardItem.getRgb().getStatusCode())
                        && (dashboardItem.getRgb().getParentGroupId() != null && !Const.ZERO.equals(dashboardItem.getRgb().getParentGroupId()));

                if (isTabTab) {

                    if (isDraft) {
                        rmsg = UtilString.getResourceString(request, "mi.text.canceledittab.msg");
                    }
                    else {
                        rmsg = UtilString.getResourceString(request, "mi.text.deletecorpmessage");
                    }
                }
                else {
                    // Dashboards not owned by an ORGANISATION always get the plain tab-delete
                    // message, whatever their status.
                    rmsg = UtilString.getResourceString(request, "mi.text.deletetab.msg");
                }
            }
            else if (contentItem instanceof StoryboardItem) {
                
                StoryboardItem storyboardItem = (StoryboardItem) contentItem;
                
                if ("DRAFT".equals(storyboardItem.getSb().getStatusCode())) {
                    rmsg = UtilString.getResourceString("mi.text.storyboard.delete.draft.msg");
                }
                else {
                    rmsg = UtilString.getResourceString(request, "mi.text.storyboard.delete.msg");
                }
            }
            else if (contentItem instanceof DiscussionGroupItem) {
                rmsg = UtilString.getResourceString(request, "mi.text.discussiongroup.delete.msg");                
            }
            
            if(rmsg == null)
                rmsg = "";
            
            return AjaxResult.createResult(rmsg, "text/plain");
        }
        else if (act.equals("getEditConfirmMessage")) {
            
            String key = request.getParameter("key");
            ContentItem contentItem = miForm.getContentItems().get(key);
            
            // The item's own edit-confirmation message takes priority; the storyboard editing
            // check below runs only when that message is null.
            String rmsg = contentItem.getEditConfirmMessage();
            
            //another user is currently editing this storyboard
            if (rmsg == null && contentItem instanceof StoryboardItem) {
                
                StoryboardItem storyboardItem = (StoryboardItem) contentItem;
                
                StoryboardProcess sp = new StoryboardProcess();
                // A storyboard being edited by a different person than the form's ipPerson
                // produces the draft-edit warning. No editor, or the same person, leaves the
                // message empty.
                Integer ipPerson = sp.getUserEditingStoryboard(null, storyboardItem.getSb().getStoryboardId());
                
                if (ipPerson != null && !ipPerson.equals(miForm.getIpPerson())) {
                    rmsg = UtilString.getResourceString(request, "mi.text.storyboard.draft.edit.msg");
                }
            }
            
            if(rmsg == null)
                rmsg = "";
                        
            return AjaxResult.createResult(rmsg, "text/plain");
        }
        else if (act.equals("deleteDraftReport")) {

            String sub = request.getParameter("subAction");
            // subAction has the form "TYPE|id" and only the id part is used. For "REPORT|42",
            // reportChk becomes {"42"} before deleteReports is handed the form.
            String[] subSel = sub.split("\\|");

            miForm.setReportChk(new String[] { subSel[1] });

            ActionErrors errors = MIReportProcess.deleteReports(miForm, null);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            else{
                // reportChk is cleared only on success; on errors the exception leaves it set to
                // the single id.
                miForm.setReportChk(null);
            }

            ajaxResult = AjaxResult.createRedirect("/includes/MIMyReports.jsp?width=200", false);
            return ajaxResult;
        }
        else if (act.equals("deleteDraftStoryboard")) {
            
            String sub = request.getParameter("subAction");
            String[] subSel = sub.split("\\|");
            
            Integer storyboardId = Integer.parseInt(subSel[1]);
            
            StoryboardProcess sp = new StoryboardProcess();
            
            StoryboardBean sb = null;
            // The first storyboard in the form's list that matches the id and is in DRAFT state is
            // removed from the list before the database delete runs. Breaking right after the
            // remove keeps the for-each from advancing its iterator over the changed list.
            for (StoryboardBean tsb : miForm.getStoryboards()) {
                
                if (storyboardId.equals(tsb.getStoryboardId()) && "DRAFT".equals(tsb.getStatusCode())) {
                    miForm.getStoryboards().remove(tsb);
                    sb = tsb;
                    break;
                }
            }            
            
            // sb stays null when no draft storyboard with that id is in the form's list, and it is
            // passed to deleteStoryboard as is.
            ActionErrors errors = sp.deleteStoryboard(sb, sessionData);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            
            ajaxResult = AjaxResult.createRedirect("/includes/MIMyReports.jsp?width=200", false);
            return ajaxResult;
        }
        else if (act.equals("deleteFav")) {

            String sub = request.getParameter("subAction");
            // subAction has the form "TYPE|id"; the first part becomes the favourite's content
            // type code and the second its content id, for example "DASHBOARD|9".
            String[] subSel = sub.split("\\|");

            Integer pfbId = Integer.parseInt(subSel[1]);
            PersonFavouriteBean pfbToRemove = new PersonFavouriteBean();
            
            pfbToRemove.setIpPerson(miForm.getIpPerson());
            pfbToRemove.setContentTypeCode(subSel[0]);
            pfbToRemove.setContentId(pfbId);
            pfbToRemove.setFavouriteTypeCode("FAVOURITE");
            
            // The bean is marked EBC_DELETE, so savePersonFavourite receives it as a removal of
            // the FAVOURITE entry for this person, type and id.
            pfbToRemove.setEBChangeStat(EntityBean.EBC_DELETE);
            ActionErrors errors = MIReportProcess.savePersonFavourite(null, pfbToRemove, sessionData);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            
            // Favourites are reloaded straight after the delete, and reloadFavourites is then set
            // to false because the form's list is already current.
            errors = MIReportProcess.loadFavourites(miForm, sessionData);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            
            miForm.setReloadFavourites(false);
            
            ajaxResult = AjaxResult.createRedirect("/includes/MIMyReports.jsp?width=200", false);
            return ajaxResult;
        }
        else if(act.equals("deleteBookmarkFav")){

            String sub = request.getParameter("subAction");
            // Unlike deleteFav, subAction is a bare id here and the content type is fixed to
            // REPORTBOOKMARK, with no favourite type code set on the bean.
            Integer pfbId = Integer.valueOf(sub);
            PersonFavouriteBean pfbToRemove = new PersonFavouriteBean();
            
            pfbToRemove.setIpPerson(miForm.getIpPerson());
            pfbToRemove.setContentTypeCode("REPORTBOOKMARK");
            pfbToRemove.setContentId(pfbId);
            pfbToRemove.setEBChangeStat(EntityBean.EBC_DELETE);

            ActionErrors errors = MIReportProcess.savePersonFavourite(null, pfbToRemove, sessionData);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            
            errors = MIReportProcess.loadFavourites(miForm, sessionData);
            if (errors != null) {
                throw new ActionErrorsException(errors);
            }
            
            miForm.setReloadFavourites(false);

            ajaxResult = AjaxResult.createRedirect("/includes/MIMyReports.jsp?pwidth=200", false);
            return ajaxResult;            
        }
        else if(act.equals("getEditConfirmHtml")){
            
            String key = request.getParameter("key");
            ContentItem contentItem = miForm.getContentItems().get(key);
            
            ActionErrors errors = null;
            if (contentItem instanceof ReportItem) {

                ReportItem reportItem = (ReportItem) contentItem;

                // loadReportFavourites fills the form's contentFavouriteList for this report, and
                // the base class's throwErrors receives any errors before that list is read.
                errors = MIReportProcess.loadReportFavourites(null, miForm,
                        reportItem.getRhb().getReportId(), sessionData.getPrsnBean().getIpPerson(), false);
                throwErrors(errors);

                // No favourites means no warning to show. An empty result lets the client go
                // straight on with the edit.
                if (miForm.getContentFavouriteList().size() == 0) {
                    return AjaxResult.emptyResult();
                }

                StringBuilder url = new StringBuilder();

                url.append("/includes/MIDashboardEditWarning.jsp");
                url.append("?entityId=").append(reportItem.getRhb().getReportId());
                url.append("&mode=edit");
                url.append("&contentType=report");

                // The key is escaped for a JavaScript string literal and the whole call is then
                // URL-encoded into jsCall. For key "REPORT|42" the callback is
                // on_submit('editItem', 'REPORT|42');.
                String callbackCall = "on_submit('editItem', '" + UtilString.convertToJavaScriptString(key, false) + "');";
                url.append("&jsCall=").append(URLEncoder.encode(callbackCall, "UTF-8"));

                ajaxResult = AjaxResult.createRedirect(url.toString(), false);
                return ajaxResult;
            }
            else if (contentItem instanceof DashboardItem) {
                
                DashboardItem dashboardItem = (DashboardItem) contentItem;
                // Same flow as the report case, but favourites are loaded by the dashboard's group
                // id and the warning is built with contentType=dashboard.
                errors = DashboardProcess.loadDashboardFavourites(null, miForm, dashboardItem.getRgb().getGroupId(),
                        sessionData.getPrsnBean().getIpPerson(), false);
                throwErrors(errors);
                
                if (miForm.getContentFavouriteList().size() == 0) {
                    return AjaxResult.emptyResult();
                }
                
                StringBuffer url = new StringBuffer();
                
                url.append("/includes/MIDashboardEditWarning.jsp");
                url.append("?entityId=").append(dashboardItem.getRgb().getGroupId());
                url.append("&mode=edit");
                url.append("&contentType=dashboard");
                
                String callbackCall = "on_submit('editItem', '" + UtilString.convertToJavaScriptString(key, false) + "');";
                url.append("&jsCall=").append(URLEncoder.encode(callbackCall, "UTF-8"));
                
                ajaxResult = AjaxResult.createRedirect(url.toString(), false);
                return ajaxResult;                
            }

            // Item types other than report and dashboard need no edit warning and get an empty
            // result.
            return AjaxResult.emptyResult();
        }
        else if(act.equals("getDeleteConfirmHtml")){
            
            String key = request.getParameter("key");
            ContentItem contentItem = miForm.getContentItems().get(key);
            
            ActionErrors errors = null;
            if (contentItem instanceof ReportItem) {

                ReportItem reportItem = (ReportItem) contentItem;

                // Mirrors getEditConfirmHtml, but the warning page gets mode=delete and a callback
                // that confirms the delete instead of starting the edit.
                errors = MIReportProcess.loadReportFavourites(null, miForm,
                        reportItem.getRhb().getReportId(), sessionData.getPrsnBean().getIpPerson(), false);
                throwErrors(errors);
                
                if (miForm.getContentFavouriteList().size() == 0) {
                    return AjaxResult.emptyResult();
                }

                StringBuilder url = new StringBuilder();

                url.append("/includes/MIDashboardEditWarning.jsp");
                url.append("?entityId=").append(reportItem.getRhb().getReportId());
                url.append("&mode=delete");
                url.append("&contentType=report");

                String callbackCall = "ReportList.confirmDelete('" + UtilString.convertToJavaScriptString(key, false) + "');";
                url.append("&jsCall=").append(URLEncoder.encode(callbackCall, "UTF-8"));

                ajaxResult = AjaxResult.createRedirect(url.toString(), false);
                return ajaxResult;
            }
            else if (contentItem instanceof DashboardItem) {
                
                DashboardItem dashboardItem = (DashboardItem) contentItem;
                errors = DashboardProcess.loadDashboardFavourites(null, miForm, dashboardItem.getRgb().getGroupId(),
                        sessionData.getPrsnBean().getIpPerson(), false);
                throwErrors(errors);

                if (miForm.getContentFavouriteList().size() == 0) {
                    return AjaxResult.emptyResult();
                }

                StringBuilder url = new StringBuilder();

                url.append("/includes/MIDashboardEditWarning.jsp");
                url.append("?entityId=").append(dashboardItem.getRgb().getGroupId());
                url.append("&mode=delete");
                url.append("&contentType=dashboard");

                String callbackCall = "ReportList.confirmDelete('" + UtilString.convertToJavaScriptString(key, false) + "');";
                url.append("&jsCall=").append(URLEncoder.encode(callbackCall, "UTF-8"));

                ajaxResult = AjaxResult.createRedirect(url.toString(), false);
                return ajaxResult;                
            }
            else if (contentItem instanceof DiscussionGroupItem) {
                
                DiscussionGroupItem groupItem = (DiscussionGroupItem) contentItem;

                List<PersonFavouriteBean> pfbList = new ArrayList<PersonFavouriteBean>();
                // Discussion-group members are loaded as DISCUSSIONMEMBER favourites on the group
                // into pfbList rather than into the form.
                errors = MIReportProcess.loadPersonFavourites("DISCUSSIONGROUP",
                        groupItem.getGroup().getGroupId(), "DISCUSSIONMEMBER", null, pfbList);
                throwErrors(errors);
                
                // Members whose status is PENDING are dropped. Walking the list backwards means
                // each removal shifts only entries already checked.
                for (int inx = pfbList.size() - 1; inx >= 0; inx--) {
                    if ("PENDING".equals(pfbList.get(inx).getPortletStatusCode())) {
                        pfbList.remove(inx);
                    }
                }
                
                // A group with no non-pending members needs no warning, so an empty result is
                // returned.
                if (pfbList.size() == 0) {
                    return AjaxResult.emptyResult();
                }
                
                List<PersonSearchBean> members = new ArrayList<PersonSearchBean>();
                PersonSearchBean psb = null;
                // Each remaining member becomes a PERSON search bean carrying only the person id,
                // and loadFullNames then fills in the names for the warning page.
                for (PersonFavouriteBean pfb : pfbList) {
                    psb = new PersonSearchBean();
                                        
                    psb.setSubjectType("PERSON");
                    psb.setIpPerson(pfb.getIpPerson());
                    
                    members.add(psb);
                }
                
                
                PersonProcess.loadFullNames(null, members);
  
                // The warning fragment reads the member list, the group and both JavaScript
                // callbacks from request attributes, not from URL parameters.
                request.setAttribute("PersonList", members);
                request.setAttribute("DiscussionGroup", groupItem.getGroup());

                request.setAttribute("cancelCallback", "ReportList.cancelDelete();");
                request.setAttribute("deleteCallback", "ReportList.confirmDelete('" + UtilString.convertToJavaScriptString(key, false) + "');");
                
                ajaxResult = AjaxResult.createRedirect("/includes/timeline/discussion/DiscussionGroupDeleteWarning.jsp", false);
                
                return ajaxResult;
            }

            return AjaxResult.emptyResult();
        }
        
        // An action name matching no branch, or editItemMetadata on an unsupported item type,
        // arrives here with resultText still null and so gets a null result.
        if (resultText == null) {
            return null;
        }

        return AjaxResult.createResult(resultText, resultContentType);
    }
}
