/*
 * Validates the import held in the form's ImportUtil and shows the result. validateImport fills a
 * map, which is stored on the form as the result map. Errors can arrive as a thrown
 * ActionErrorsException or under the "ACTIONERRORS" key of that map, and both are saved on the
 * request. The forward depends on the import version, not on whether validation passed.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.util.ImportUtil;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.HashMap;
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

public final class MIPreAdminImportSummaryAction extends Action {


    private static final String revisionId = "$Id$";

    static Category log = Category.getInstance(MIPreAdminImportSummaryAction.class.getName());

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException {

        ActionErrors errors = null;
        HttpSession session = request.getSession();
        log.info("MIPreAdminImportSummaryAction entered");

        SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
        if (sessionData == null){
            sessionData = new SessionBean();
        }
        String forwardURL = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        if (forwardURL != null){
            saveErrors(request,sessionData.getErrors());
            return new ActionForward(forwardURL, false);
        }

        MIForm miForm = (MIForm)form;
        ImportUtil util = miForm.getImportUtil();


        Map map = new HashMap();

        try {
            util.validateImport(null,map);

        }
        catch (ActionErrorsException aee) {
            // A thrown error does not stop the action; the page is still shown with whatever the
            // map holds.
            saveErrors(request,aee.getErrors());

        }

        miForm.setResultMap(map);

        errors = (ActionErrors)map.get("ACTIONERRORS");
        if (errors != null) {
            // Struts keeps one error set per request, so errors from the map take the place of any
            // saved from the exception above.
            saveErrors(request,errors);
        }


        // Save the transaction token, to handle submittal problems
        saveToken(request);
        String actionURL = null;
        // Only versions 1 and 4 map to a forward name, summaryv1 or summaryv4. Any other version
        // leaves actionURL null when findForward is called.
        switch (util.getImportVersion()) {
        case 1:
            actionURL = "summaryv1";
            break;
        case 4:
            actionURL = "summaryv4";
            break;
        default:
            break;
        }

        log.info("MIPreAdminImportSummaryAction exiting with action: " + actionURL);
        // Forward control to the summary page for the import version
        return (mapping.findForward(actionURL));

    }
}
