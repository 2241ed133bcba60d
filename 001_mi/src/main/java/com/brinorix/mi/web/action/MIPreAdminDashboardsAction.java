/*
 * Gatekeeper for the dashboard administration page. It reads the user's session bean and checks
 * logon and the ORGCONFIG function through AuthUtil. It then either forwards to the page AuthUtil
 * names, along with that bean's errors, or saves a transaction token and forwards to "success". No
 * form data is read or prepared.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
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

public final class MIPreAdminDashboardsAction extends Action {


    private static final String revisionId = "$Id: MIPreAdminDashboardsAction.java,v 1.2 2010/03/23 05:26:18 devuser Exp $";

    static Category log = Category.getInstance(MIPreAdminDashboardsAction.class.getName());

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException {

        ActionErrors errors = null;
        HttpSession session = request.getSession();
        log.info("MIPreAdminDashboardsAction entered");

        // When the session holds no bean, a fresh empty one is passed to the check instead of
        // null. That bean is never stored back in the session.
        SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
        if (sessionData == null){
            sessionData = new SessionBean();
        }
        // A non-null result is the page to forward to; the messages to show are held on the
        // session bean.
        String forwardURL = AuthUtil.checkLogonFunction(sessionData, request, "ORGCONFIG");
        if (forwardURL != null){
            saveErrors(request,sessionData.getErrors());
            // The false argument makes this a server-side forward rather than a client redirect,
            // so the errors saved on this request reach the target page.
            return new ActionForward(forwardURL, false);
        }


        // Save the transaction token, to handle submittal problems
        saveToken(request);

        log.info("MIPreAdminDashboardsAction exiting");

        // Forward control to the specified success URI
        return (mapping.findForward("success"));

    }
}
