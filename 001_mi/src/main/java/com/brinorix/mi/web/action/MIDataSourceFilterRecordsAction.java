/*
 * Moves the page window over the data source filter list held in MIForm, after checking that the
 * session user may use the MIREPORT function. A missing action parameter starts at record 0 with
 * 20 records per page. "back" and "next" shift the start by one page size and clamp it to the list
 * size and to zero. Every action value is then used as a forward name in the Struts mapping.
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

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Implementation of <strong>Action</strong> that pages through the existing data source filters.
 */

public final class MIDataSourceFilterRecordsAction extends Action {
    private static final String revisionTag = "$Id: MIDataSourceFilterRecordsAction.java,v 1.2 2006/03/29 02:07:51 jsmith Exp $";

    // Define logger
    static Category logger =
    Category.getInstance(MIDataSourceFilterRecordsAction.class.getName());

    
    public ActionForward execute(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response)
    throws IOException, ServletException {
        
        ActionErrors errors = null;
        HttpSession session = request.getSession();
        
        logger.info("MIDataSourceFilterRecordsAction entered");
        
		/* Authenticate */
        SessionBean sessionBean =
            (SessionBean) session.getAttribute("SessionData");
        // With no SessionBean in the session, a new one is used so the logon check still runs and
        // can return a logon forward.
        if (sessionBean == null) {
            sessionBean = new SessionBean();
        }
        // A non-null result is a path to send the user to, such as a logon or no-access page, and
        // the errors the check placed on the session bean are saved for that page; null lets the
        // request go on.
        String logonForward =
            AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
        if (logonForward != null) {
            saveErrors(request, sessionBean.getErrors());
            return new ActionForward(logonForward, false);
        }
        
        MIForm miForm = (MIForm) form;
        
        String action = request.getParameter("action");
        
        logger.debug("==> Requested action: " + action);
        // Set default action if not specified
        if (action == null) {
            // Initialisation.  Set page to beginning and page size to some default
            miForm.setPageStart(0);
        	// First entry: page size is fixed at 20 here and kept on the form, so later back and
        	// next requests step by that size.
        	miForm.setPageSize(20);
            action = "success";
        } else if (action.equals("back")) {
            int start = miForm.getPageStart();
            int pageSize = miForm.getPageSize();
            // Example: start 40 with size 20 gives 20; start 10 gives -10, which the check below
            // raises to 0.
            int newStart = start - pageSize;
            int maxRecords = miForm.getExistingFilters().size();
            // Moves the start back inside the list if it has shrunk since the page was drawn, e.g.
            // 5 filters and a start of 10 gives 4.
            if (newStart >= maxRecords) {
                newStart = maxRecords - 1;
            }
            if (newStart < 0) {
                newStart = 0;
            }
            miForm.setPageStart(newStart);
            action = "success";
        } else if (action.equals("next")) {
            int start = miForm.getPageStart();
            int pageSize = miForm.getPageSize();
            // Example with 35 filters and size 20: start 0 gives 20; start 20 gives 40, which is
            // at or past 35, so the start stays at min(20, 34) = 20.
            int newStart = start + pageSize;
            int maxRecords = miForm.getExistingFilters().size();
            if (newStart >= maxRecords) {
                newStart = Math.min(start, maxRecords - 1);
            }
            // With an empty list maxRecords is 0, so the steps above give -1 and this check resets
            // the start to 0.
            if (newStart < 0) {
                newStart = 0;
            }
            miForm.setPageStart(newStart);
            action = "success";
        }
        
        logger.info("MIDataSourceFilterRecordsAction exiting with action: " + action);
        // Actions other than back and next are passed on unchanged as the forward name.
        return (mapping.findForward(action));
	}
}
