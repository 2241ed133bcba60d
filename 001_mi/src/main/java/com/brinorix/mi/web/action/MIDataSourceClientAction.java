/*
 * Handles the client-organisations step of the data source wizard, linking the current source to
 * client organisations' sources. If the licence cannot be loaded or is invalid, only a plain logon
 * check runs; otherwise the MIREPORT function check applies. The Struts token check follows. The
 * "action" parameter then decides the branch: create opens one organisation row for editing, save
 * links the chosen source, cancel and delete change or clear that state, and any other action
 * saves the data source before mapping to the next or previous wizard page.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.OrganisationBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Assigns a data source to client organisations.
 *
 */
public final class MIDataSourceClientAction extends Action {

    private static final String rcsVersion = "$Id: MIDataSourceClientAction.java,v 1.5 2014/05/09 04:09:09 asmith Exp $";

    /**
     * Static Category variable *
     */
    static Category logger = Category.getInstance(MIDataSourceClientAction.class.getName());

    /**
     * Process the request.
     *
     * @param mapping   The ActionMapping used to select this instance
     * @param form      The ActionForm bean for this request (if any)
     * @param request   The HTTP request we are processing
     * @param response  The HTTP response we are creating
     * @throws IOException if an input/output error occurs
     * @throws ServletException if a servlet error occurs
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {

        ActionErrors errors = null;
        HttpSession session = request.getSession();
        logger.info("MIDataSourceClientAction entered");

        boolean expire = false;
        LicenceControl lic = null;

        // Any exception while getting the licence counts the same as an invalid licence.
        try {
            lic = LicenceControl.getInstance();
        } catch (Exception e) {
            expire = true;
        }

        // check if license has expired or is invalid
        if (lic == null || !lic.isValid()) {
            expire = true;
        }

        SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
        if (sessionData == null) {
            sessionData = new SessionBean();
        }

        String fwd = null;
        // With an expired or invalid licence the function check is replaced by checkLogon with
        // true; a non-null result from either is a redirect.
        if(expire){
            fwd = AuthUtil.checkLogon(sessionData, request, true);
        }else{
            fwd = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        }

        if (fwd != null) {
            saveErrors(request, sessionData.getErrors());
            return (new ActionForward(fwd, false));
        }

        // Rejects a repeated or stale submission and saves a fresh token so the input page can be
        // resubmitted.
        if (!isTokenValid(request)) {
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE,
                       new ActionError("error.transaction.token"));
            saveErrors(request, errors);
            resetToken(request);
            saveToken(request);
            return (new ActionForward(mapping.getInput()));
        }

        MIForm mif = (MIForm) form;
        String action = request.getParameter("action");

        logger.debug("==> Requested action: " + action);

        if (action.equals("create")) {
            // subAction is a row index into the client organisation list. It is stored with
            // setEdit and then used to pick the organisation whose available sources are loaded.
            mif.setEdit(Integer.parseInt(request.getParameter("subAction")));
            OrganisationBean orgBean =
                    (OrganisationBean) mif.getClientOrgList().get(mif.getEdit());
            try {
                mif.setClientSources(MIAdminProcess.loadAvailableSourcesForClient(orgBean.getIpOrg()));
            } catch (ActionErrorsException e) {
                saveErrors(request, e.getErrors());
                saveToken(request);
                return (mapping.findForward("failure"));
            }
            // Clearing sourceId leaves no source pre-selected for the newly opened row.
            mif.setSourceId(null);
            action = "success";

        } else if (action.equals("save")) {
            // Links the wizard's source with the client source chosen in sourceId, then reloads
            // this step through the MIDataSourceClient forward.
            errors = MIAdminProcess.saveClientSource(mif.getRvsb().getSourceId(), mif.getSourceId());
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }
            action = "MIDataSourceClient";
        } else if (action.equals("cancel")) {
            // An edit index of -1 leaves no row open for editing.
            mif.setEdit(-1);
            action = "success";
        } else if (action.equals("delete")) {

            // subAction is again a row index, but the organisation's linked source is found by
            // matching its ipOrg in the client source list.
            int orgSelection = Integer.parseInt(request.getParameter("subAction"));
            OrganisationBean orgBean =
                (OrganisationBean) mif.getClientOrgList().get(orgSelection);
            Integer clientIpSource = null;
            for (ReportViewSourceBean rvsb : mif.getClientSourceList()) {
                if (orgBean.getIpOrg().equals(rvsb.getIpOrg())) {
                    clientIpSource = rvsb.getSourceId();
                    break;
                }
            }

            // An organisation with no linked source triggers no save; the step simply reloads.
            if (clientIpSource != null) {
                errors = MIAdminProcess.saveClientSource(null, clientIpSource);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("failure"));
                }
            }
            action = "MIDataSourceClient";

        } else if ("MIAdminConsole".equals(action)) {

            // They want to go back to the admin console.  We need to put a marker here in the session so the
            // admin console knows which part to expand.
            session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_SOURCES");

        } else {

            // Other actions save the whole data source first, and any errors send the user to the
            // failure forward before any navigation.
            errors = MIAdminProcess.saveDataSource(null, mif.getRvsb(), mif, sessionData);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            if (action.equals("next")) {
                action = "MIDataSourceSummary";
            }
            if (action.equals("back")) {
                // back retraces the access step's next: the filter step if enabled, then the
                // access page when the access code is ACCESSLEVEL, otherwise the edit page.
                if (sessionData.getCurrRole().hasFunction("SOURCEFILTER") &&
                        mif.isSourceFilter()) {
                    action = "MIDataSourceFilter";
                } else if ("ACCESSLEVEL".equals(mif.getRvsb().getAccessCode())) {
                    action = "MIDataSourceAccess";
                } else {
                    action = "MIDataSourceEditV71";
                }
            }
            // Top navigation removes the form bean stored under this mapping's name, ending the
            // wizard session.
            if (action.startsWith("topNav")) {
                session.removeAttribute(mapping.getName());
            }
        }

        // A fresh token lets the page chosen by the final action value submit again.
        saveToken(request);
        logger.info("MIDataSourceClientAction exiting with action: " + action);
        return (mapping.findForward(action));
    }

}
