/*
 * Decides where to send a request to run an MI report. After the MIREPORT function check passes, a
 * ReportId request attribute makes it load that report into a new ReportWrapperBean, load the
 * report's instance filters for the current person, put the bean on the form and build a run URL
 * from the report's publish UUID plus any BookmarkId and SnapshotId attributes. Without a
 * ReportId, the URL comes from the report the form already holds, unless that report's role code
 * is ADHOC, which forwards to the preview instead. Every exit after the function check saves a
 * fresh transaction token, so the next page can post with a valid token.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.KeyValuePair;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Redirection Action: loads the requested report, if any, into the form bean and redirects to its internal run URL.
 */
public final class MIReportRedirectAction extends Action {

    private static final String revisionId = "$Id: MIReportRedirectAction.java,v 1.11 2013/01/15 02:48:52 devuser Exp $";

    private static Logger logger = Logger.getLogger(MIReportRedirectAction.class.getName());

    /**
     * 
     * The Redirection Action, loads up the report information into the form bean
     * 
     * request attributes: ReportId if set, the report is loaded and stored in the form; BookmarkId and SnapshotId are
     * passed on to the run URL. Without a ReportId, the report already held by the form is used.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        ActionForward forward = null;
        HttpSession session = request.getSession();
        logger.info("MIReportRedirectAction entered");
        // A missing SessionData attribute is replaced by an empty SessionBean, so the logon check
        // below always receives an object.
        SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
        if (sessionData == null) {
            sessionData = new SessionBean();
        }
        // A non-null result names the path to go to instead; it is returned as a non-redirect
        // forward, with the session bean's errors saved to the request.
        String forwardRedirect = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        if (forwardRedirect != null) {
            saveErrors(request, sessionData.getErrors());
            return new ActionForward(forwardRedirect, false);
        }

        MIForm miform = (MIForm) form;

        ActionErrors errors = null;

        // ReportId, BookmarkId and SnapshotId are read as request attributes rather than
        // parameters, so whatever forwarded here must set them, and the casts require Integer
        // values.
        Integer reportId = (Integer) request.getAttribute("ReportId");
        String action = null;
        if (reportId == null) {
            // Without a ReportId the form's wrapper bean and its header must already be loaded,
            // since both are dereferenced here.
            if ("ADHOC".equals(miform.getRwb().getReportHeader().getRoleCode())) {
                // There is no report to load; go back to the report preview
                saveToken(request);
                return mapping.findForward("MIReportPreview");
            }
            // go straight to InternalRunURL
            action = miform.getRwb().getInternalRunURL(miform.getIpPrimaryOrg(), miform.getIpOrg(), false, false, null,
                    true);
        } else {
            // The report is loaded into a fresh bean, so a failed load leaves the form's previous
            // report untouched; the form switches to the new bean only after the load returns no
            // errors.
            ReportWrapperBean rwb = new ReportWrapperBean();
            errors = MIReportProcess.loadReport(null, reportId, rwb, false, sessionData.getPersonSearchIpOrg());
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }
            miform.setRwb(rwb);
            // The last-run bookmark id stays null unless loadInstanceFilters returns true, in
            // which case it becomes Const.ZERO; the form already holds the new bean here, so a
            // filter failure leaves it in place.
            rwb.setLastRunBookmarkId(null);
            try {
                if (MIReportProcess.loadInstanceFilters(rwb, sessionData.getPrsnBean().getIpPerson()))
                    rwb.setLastRunBookmarkId(Const.ZERO);
            } catch (ActionErrorsException aee) {
                saveErrors(request, aee.getErrors());
                saveToken(request);
                return mapping.findForward("failure");
            }
            // Only ids that were supplied become URL parameters; for example, BookmarkId 7 with no
            // SnapshotId gives a single pair named bookmarkId with value 7.
            ArrayList<KeyValuePair> parameters = new ArrayList<KeyValuePair>();
            Integer bookmarkId = (Integer) request.getAttribute("BookmarkId");
            if (bookmarkId != null) {
                parameters.add(new KeyValuePair("bookmarkId", bookmarkId.toString()));
            }
            Integer snapshotId = (Integer) request.getAttribute("SnapshotId");
            if (snapshotId != null) {
                parameters.add(new KeyValuePair("snapshotId", snapshotId.toString()));
            }
            action = ReportWrapperBean.generateInternalRunURL(rwb.getReportHeader().getPublishUUID(), request,
                    miform.getIpPrimaryOrg(), miform.getIpOrg(), parameters, true);
        }

        saveToken(request);

        logger.info("MIReportRedirectAction exiting");
        // The true flag makes Struts send a client redirect to the computed URL instead of
        // forwarding inside the server.
        return new ActionForward(action, true);
    }
}
