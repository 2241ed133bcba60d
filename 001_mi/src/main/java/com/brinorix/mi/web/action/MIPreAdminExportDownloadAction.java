/*
 * Opens the export download page. After a logon check tied to EXPORTVIEW rather than MIREPORT, it
 * saves a transaction token and forwards to "success", leaving the form untouched.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIPreAdminExportDownloadAction extends Action {


    private static final String revisionId = "$Id: MIPreAdminExportDownloadAction.java,v 1.1 2011/06/29 03:24:45 devuser Exp $";

    private static Logger log = Logger.getLogger(MIPreAdminExportDownloadAction.class.getName());

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException {

        HttpSession session = request.getSession();
        log.info("MIPreAdminExportDownloadAction entered");

        // A missing session bean is replaced by a new one for the check only; it is not put into
        // the session.
        SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
        if (sessionData == null){
            sessionData = new SessionBean();
        }
        String forwardURL = AuthUtil.checkLogonFunction(sessionData, request, "EXPORTVIEW");
        if (forwardURL != null){
            // The errors shown are those AuthUtil left on the session bean. The forward is not a
            // redirect, so they survive to the target page.
            saveErrors(request,sessionData.getErrors());
            return new ActionForward(forwardURL, false);
        }

        MIForm miForm = (MIForm)form;

        // Save the transaction token, to handle submittal problems
        saveToken(request);

        log.info("MIPreAdminExportDownloadAction exiting");

        // Forward control to the specified success URI
        return (mapping.findForward("success"));

    }
}
