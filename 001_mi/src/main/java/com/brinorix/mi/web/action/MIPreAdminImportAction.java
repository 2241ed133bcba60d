/*
 * Prepares the import page. After the logon check for MIREPORT, a user without the IMPORTVIEW
 * function is sent to "reportentry". Otherwise the form's upload and connection metadata are
 * cleared, and the categories the user may access are loaded onto the form. A load error forwards
 * to "failure"; both that path and success save a transaction token first.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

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

public final class MIPreAdminImportAction extends Action {


    private static final String revisionId = "$Id$";

    static Category log = Category.getInstance(MIPreAdminImportAction.class.getName());

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException {

        ActionErrors errors = null;
        HttpSession session = request.getSession();
        log.info("MIPreAdminImportAction entered");

        SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
        if (sessionData == null){
            sessionData = new SessionBean();
        }
        String forwardURL = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        if (forwardURL != null){
            saveErrors(request,sessionData.getErrors());
            return new ActionForward(forwardURL, false);
        }

        // No error message is saved for this forward, so the user simply lands on the report entry
        // page.
        if (!sessionData.getCurrRole().hasFunction("IMPORTVIEW")) {
        	log.info("User does not have access to Import");
            return (mapping.findForward("reportentry"));
        }

        
        MIForm miForm = (MIForm)form;

        // Clearing these keeps a file or connection details from an earlier import from being
        // carried into a new one.
        miForm.setUpload(null);
        miForm.setConnectionMetaData(null);

        // Categories are loaded using the session bean, so what is listed depends on the logged-on
        // user.
        errors = MIAdminProcess.loadAccessibleCategories(miForm, sessionData);
        if (errors != null) {
            saveErrors(request,errors);
            saveToken(request);

            return (mapping.findForward("failure"));
        }

        // Save the transaction token, to handle submittal problems
        saveToken(request);

        log.info("MIPreAdminImportAction exiting");

        // Forward control to the specified success URI
        return (mapping.findForward("success"));

    }
}
