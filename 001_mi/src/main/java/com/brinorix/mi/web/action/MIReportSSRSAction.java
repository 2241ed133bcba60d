/*
 * Handles the buttons on the SSRS report screen after the MIREPORT function check and the
 * transaction token check. The close action forwards back to report entry. The continue action
 * puts the SQL text sent in subAction on the report header, loads SSRS content for that header,
 * then reloads the report by id into a new wrapper bean on the form and forwards to the report
 * preview. Any other action is used as the forward name unchanged.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIReportSSRSAction extends Action {

    private static final Logger logger = Logger.getLogger(MIReportSSRSAction.class.getName());

    /**
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return an ActionForward to an appropriate page depending on the input request
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        String forward = null;
        HttpSession session = request.getSession();
        logger.info("MIReportSSRSAction entered");
        // A missing session bean is replaced by an empty one, so the function check always has an
        // object to examine.
        SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
        if (sessionData == null) {
            sessionData = new SessionBean();
        }
        String forwardRedirect = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        if (forwardRedirect != null) {
            saveErrors(request, sessionData.getErrors());
            return new ActionForward(forwardRedirect, false);
        }

        // A missing or stale token sends the user back to the input page with an error, and a new
        // token is issued so the next submit is accepted.
        if (!isTokenValid(request)) {
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
            saveErrors(request, errors);
            resetToken(request);
            saveToken(request);
            return new ActionForward(mapping.getInput());
        }

        MIForm miform = (MIForm) form;
        String action = request.getParameter("action"); // Requested action
        logger.debug("==> Requested action: " + action);

        if (action.equals("close")) {
            // Close brings you back to the report entry
            action = "reportentry";
        } else if (action.equals("continue")) {
            // continue button for ssrs
            String sql = request.getParameter("subAction");
            ReportWrapperBean rwb = miform.getRwb();

            // The SQL comes from the subAction parameter, not the form, and is set on the header
            // before the header is passed to loadSSRSContent.
            rwb.getReportHeader().setSQLText(sql); // Copying the SQL to the ReportHeader Bean
            ActionErrors errors = MIViewProcess.loadSSRSContent(rwb.getReportHeader(), sessionData, rwb.getImagePrefix(),
                    rwb.isSafeLinks());
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }
            try {
                // The report is reloaded by id into a new bean, which replaces the form's bean
                // only on success. A failed reload keeps the old bean and shows a general load
                // error in place of the exception's own errors.
                ReportWrapperBean rwb2 = MIReportProcess.loadReport(null, rwb.getReportId());
                miform.setRwb(rwb2);
                action = "reportpreview";
            } catch (ActionErrorsException aee) {
                ActionErrors errors2 = new ActionErrors();
                errors2.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
                saveErrors(request, errors2);
                saveToken(request);
                return mapping.findForward("failure");
            }
        }
        // A new token is saved on every path, so the next page posts with a valid token.
        saveToken(request);

        logger.info("MIReportJasperAction exiting with action: " + action);
        forward = action;
        // The action string is the forward name, so each action value needs a matching forward in
        // the mapping.
        return mapping.findForward(forward);
    }

}
