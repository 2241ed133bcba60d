/*
 * Prepares the export selection page. After the logon check for MIREPORT and a check for the
 * EXPORTVIEW function, it resets the export fields on the MIForm. It then fills the form, in
 * order, with data sources, corporate tabs, corporate reports, themes, storyboards and map images,
 * each loaded by a process class. Any load that reports errors stops the chain: the errors and a
 * fresh token are saved and control goes to "failure". Before the page is shown, the report list
 * is trimmed of composite views and of reports the user cannot read.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIStoryboardThemeProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIPreAdminExportAction extends Action {


    private static final String revisionId = "$Id$";

    static Category log = Category.getInstance(MIPreAdminExportAction.class.getName());

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {

        ActionErrors errors = null;
        HttpSession session = request.getSession();
        log.info("MIPreAdminExportAction entered");

        SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
        if (sessionData == null) {
            sessionData = new SessionBean();
        }
        String forwardURL = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        if (forwardURL != null) {
            saveErrors(request, sessionData.getErrors());
            return new ActionForward(forwardURL, false);
        }

        // A logged-on user lacking EXPORTVIEW is sent to the "reportentry" forward, and no error
        // message is saved for them.
        if (!sessionData.getCurrRole().hasFunction("EXPORTVIEW")) {
            log.info("User does not have access to Export");
            return (mapping.findForward("reportentry"));
        }


        MIForm miForm = (MIForm) form;
        // A new export starts from the SOURCE type with no items, ticks, prompts or search text
        // left over from an earlier visit.
        miForm.setExportType("SOURCE");
        miForm.setExportItems(null);
        miForm.setChk(null);
        miForm.setReportChk(null);
        miForm.setExportPromptList(null);
        miForm.setSearchText(null);

        errors = MIReportProcess.loadDataSources(miForm, sessionData);
        if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);

            return (mapping.findForward("failure"));
        }

        // This loader signals failure by throwing ActionErrorsException, while the other loads in
        // this method return ActionErrors or null.
        try {
            List corpTabList = DashboardProcess.loadCorpTabsAndCheckSecurity(null, sessionData, null, false);
            miForm.setCorpTabList(corpTabList);
        }
        catch (ActionErrorsException aee) {
            saveErrors(request, aee.getErrors());
            saveToken(request);
            return (mapping.findForward("failure"));
        }

        errors = MIReportProcess.loadCorporateReports(miForm);
        if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);

            return (mapping.findForward("failure"));
        }


        // All report views for the org pair are loaded only to find which ones are composite.
        // Their ids then mark which search results to drop.
        ArrayList views = new ArrayList();
        MIViewProcess.loadReportViewsForExport(null, miForm.getIpPrimaryOrg(), miForm.getIpOrg(), views);

        Map compositeViews = new HashMap();
        Connection conn = null;
        for (int i = 0; i < views.size(); i++) {
            ReportViewBean view = (ReportViewBean) views.get(i);
            if ("COMPOSITE".equals(view.getViewTypeCode())) {
                compositeViews.put(view.getViewId(), view);
            }
        }

        if (compositeViews.size() > 0) {
            // Walking the list backwards lets remove(i) drop an entry without shifting the entries
            // still to be checked. For example, with results at indexes 0 to 3 and index 2
            // composite, removing 2 leaves 0 and 1 where the loop will still find them.
            for (int i = miForm.getSearchResults().size() - 1; i >= 0; i--) {
                ReportHeaderBean rhb = (ReportHeaderBean) miForm.getSearchResults().get(i);
                if (compositeViews.containsKey(rhb.getViewId())) {
                    miForm.getSearchResults().remove(i);
                }
            }
        }

        // Keeps only reports whose org, category and sub-category grant READ on REPORT through the
        // session bean's access check.
        for (int i = miForm.getSearchResults().size() - 1; i >= 0; i--) {
            ReportHeaderBean rhb = (ReportHeaderBean) miForm.getSearchResults().get(i);
            if (!sessionData.hasKBAccess(rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(), rhb.getSubCategoryCode(), "READ")) {
                miForm.getSearchResults().remove(i);
            }
        }


        // The list is cleared before the process call fills it, so themes from an earlier visit
        // are not kept.
        miForm.getThemesForSelection().clear();
        errors = MIStoryboardThemeProcess.getThemesForOrg(null, sessionData.getPersonSearchIpOrg(), miForm.getThemesForSelection());
        if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);
            return (mapping.findForward("failure"));
        }

        List storyboards = null;
        try {
            storyboards = StoryboardProcess.getStoryboardListForUser(null, sessionData);
            StoryboardBean sb = null;
            for (int i = storyboards.size() - 1; i >= 0; i--) {
                sb = (StoryboardBean) storyboards.get(i);
                log.debug("Storyboard: " + sb.getTitle() + " " + sb.getStatusCode() + " " + sb.getIpOrg());
                // Only OPEN storyboards of the session's person-search org survive. The backward
                // walk keeps each removal from skipping the next entry.
                if ((!sb.getIpOrg().equals(sessionData.getPersonSearchIpOrg())) || (!sb.getStatusCode().equals("OPEN"))) {
                    log.debug("Removing");
                    storyboards.remove(sb);
                }
            }

            miForm.setStoryboards(storyboards);
        }
        catch (ActionErrorsException ae) {
            saveErrors(request, ae.getErrors());
            saveToken(request);
            return (mapping.findForward("failure"));
        }

        // Map images for the form's primary org and org are loaded into the form's own image list.
        errors = MIImageProcess.loadImages(null, miForm.getIpPrimaryOrg(), miForm.getIpOrg(), null, null, miForm.getMapImages());
        if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);

            return (mapping.findForward("failure"));
        }
        // This token is saved only after every load has succeeded; each failure path saves its own
        // token before returning.
        saveToken(request);

        log.info("MIPreAdminExportAction exiting");

        // Forward control to the specified success URI
        return (mapping.findForward("success"));

    }
}
