/*
 * Answers the SSRS screen's Ajax request. For the loadReportDefinition action it builds a
 * ReportDefinitionModelReportImpl from the form's report bean, the session data and the form, and
 * returns it as a JSON result. Any other action returns null.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.report.ReportDefinitionModelReportImpl;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class MIReportSSRSAjaxAction extends AjaxAction {
    private static final Logger logger = Logger.getLogger(MIReportSSRSAjaxAction.class.getName());

    /**
     * Returns true and MIREPORT, the values the AjaxAction base class reads for its logon and
     * function checks.
     */
    protected boolean checkLogon() {
        return true;
    }

    protected String checkLogonFunction() {
        return "MIREPORT";
    }

    @Override
    protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        MIForm miForm = (MIForm) form;

        SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
        String action = request.getParameter("action");
        logger.debug(this.getClass().getSimpleName() + " action: " + action);

        // A missing action becomes an empty string, so the comparison below cannot fail on null.
        if (action == null) {
            action = "";
        }
        if (action.equals("loadReportDefinition")) {
            ReportDefinitionModelReportImpl reportModel = new ReportDefinitionModelReportImpl(miForm.getRwb(),
                    sessionData, miForm);
            return AjaxResult.createJSONResult(reportModel);
        }
        // Unrecognised actions return null rather than an error result.
        return null;
    }
}
