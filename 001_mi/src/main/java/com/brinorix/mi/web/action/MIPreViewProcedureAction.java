/*
 * Struts action that checks the MIREPORT logon and then has MIViewProcess load procedure columns
 * into the submitted MIForm. It then saves a fresh token and forwards to the mapping's success
 * page. A failed check moves the session's errors onto the request and forwards, without redirect,
 * to the path the check returned.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action loads the procedure columns for previewing a view.
 */
public final class MIPreViewProcedureAction extends Action {
    private static final String revisionId = "$Id: MIPreViewProcedureAction.java,v 1.2 2007/10/17 07:40:57 jdoe Exp $";
    
    static Category logger = Category.getInstance(MIPreViewProcedureAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        Connection con = null;
        HttpSession session = request.getSession();

        logger.info("MIPreViewProcedureAction entered");

        // A missing SessionData attribute yields a fresh SessionBean, so the logon check below
        // never receives a null bean.
        SessionBean sess = (SessionBean)session.getAttribute("SessionData");
        if (sess == null) {
            sess = new SessionBean();
        }
        
        // The code treats a non-null result as the path to send the user to instead; null lets the
        // action proceed.
        String checkLogonResult = AuthUtil.checkLogonFunction(sess, request, "MIREPORT");
        if (checkLogonResult != null) {
            saveErrors(request, sess.getErrors());
            return new ActionForward(checkLogonResult, false);
        }

        MIViewProcess.loadProcedureColumns(null, (MIForm)form);
        
        String forward = "success";
        // A new transaction token is stored in the session for the page rendered next, so a later
        // action can check it with isTokenValid.
        saveToken(request);
        logger.info("MIPreViewProcedureAction exiting with action: " + forward);
        return  mapping.findForward(forward);
    }
}
