/*
 * Handles commands from the data source summary page: it checks the licence and the user's right
 * to act, checks the Struts transaction token, then branches on the action parameter. Commands
 * open a view in the editor that suits its type and status, run a report, switch tabs, or go back
 * to the data source page that suits the organisation and the user's role. On most paths a new
 * token is saved before the forward, so the next page can submit once.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;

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
import org.apache.struts.action.ActionMessages;

/**
 * Implementation of <strong>Action</strong> that handles the data source summary page.
 */

public final class MIDataSourceSummaryAction extends Action {
	private static final String revisionTag = "$Id: MIDataSourceSummaryAction.java,v 1.18 2014/05/09 04:09:09 rlopez Exp $";

	// Define logger
	static Category logger =
	Category.getInstance(MIDataSourceSummaryAction.class.getName());

	
	public ActionForward execute(ActionMapping mapping,
								ActionForm form,
								HttpServletRequest request,
								HttpServletResponse response)
	throws IOException, ServletException {
		
		ActionErrors errors = null;
		HttpSession session = request.getSession();
		
		logger.info("MIDataSourceSummaryAction entered");
		
		/* Authenticate */
		int reason = 0;
		
		LicenceControl lc = null;
		try {
			lc = LicenceControl.getInstance();
		} catch (Exception ex) {
			// A licence that cannot be loaded or is not valid sets reason, which selects a
			// different logon check below.
			reason = 1;
		}
		if (!lc.isValid()) {
			reason = 1;	
		}
	
		SessionBean sessionBean =
			(SessionBean) session.getAttribute("SessionData");
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}
		String logonForward = null;
		if(reason != 0){
			// With no valid licence only a general logon check runs, and not the MIREPORT function
			// check.
			logonForward = AuthUtil.checkLogon(sessionBean, request, true);
		} else {
			logonForward =
				AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		}
		if (logonForward != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(logonForward, false);
		}
		
		/* On submission of a command check that we have a valid token and 
		 * prevent multiple selections
		 */
		if (!this.isTokenValid(request)) {
			errors = new ActionErrors();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);					
			saveToken(request);						  
			// A reused or missing token returns the user to the input page with an error; the
			// token is reset and saved again so a fresh submit from that page is accepted.
			return (new ActionForward(mapping.getInput()));
		}
		
		MIForm miForm = (MIForm) form;
		
		String action = request.getParameter("action");
		
		logger.debug("==> Requested action: " + action);
		
		if (action.equals("close")) {
			// Close current Data Source
			session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_SOURCES");
            action = "MIAdminConsole";
		} else if (action.equals("view")) {
            // Get selected view
    		Integer ipView = Integer.valueOf(request.getParameter("subAction"));
            // Load view - selected view
            // initialise source and page objects
            miForm.setViewElements(null);
            // Clears view elements and SQL on the form before loading, so data from an earlier
            // view is not shown with the new one.
            miForm.setViewSQL(null);
            // loadView fills the form's view bean, read below through getRvb; a non-null result
            // holds the load errors.
            errors = MIViewProcess.loadView(null, null, miForm, ipView);
            if (errors != null) {
            	saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }
            
			// Status is tested before type, so an OPEN view goes to the summary page whatever its
			// type; other views go to the drag-and-drop, SQL or field editor by view type.
			if ("OPEN".equals(miForm.getRvb().getViewStatusCode())) {
				action = "MIViewSummary";
			} else if ("DRAGANDDROP".equals(miForm.getRvb().getViewTypeCode())) {
				action = "MIViewDrag";
			} else {
				if ("FREEHANDSQL".equals(miForm.getRvb().getViewTypeCode())) {
					action = "MIViewSQL";
				} else {
					// Forward to Editor
					action = "MIViewFields";
				}
			}
		} else if (action.equals("changeTab")) {
			miForm.setTab(request.getParameter("subAction"));
			action = "success";
		} else if (action.equals("runReport")) {
			Integer ipReport = Integer.valueOf(request.getParameter("subAction"));
			request.setAttribute("ReportId", ipReport);
			// Returns straight away with the report id in the request, without saving a new token.
			return (mapping.findForward("reportpreview"));
		} else if ("MIAdminConsole".equals(action)) {
			session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_SOURCES");
		} else if (action.equals("back")) {
			OrgCache oc = null;
			try {
				oc = OrgCache.getInstance();
			} catch (Exception ex) {
				logger.error("Erorr getting OrgCache instance: " + ex);
				ex.printStackTrace();
				errors = new ActionErrors();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process"));
				saveErrors(request, errors);					
			}
				
			// oc is null only when getInstance threw, in which case an error message has already
			// been saved for the failure page.
			if (oc == null) {
				saveToken(request);
				return (mapping.findForward("failure"));
			}
			// Picks the return page: the client page when the primary org's CLIENTORGS parameter
			// is YES and the user's org equals the org being searched; otherwise the filter page
			// when the role has SOURCEFILTER and the form marks a source filter; otherwise the
			// access or edit page by access code.
			if ("YES".equals(oc.getOrgParm(miForm.getIpPrimaryOrg(), "CLIENTORGS"))
					&& sessionBean.getOrgBean().getIpOrg().equals(sessionBean.getPersonSearchIpOrg())) {
				action = "MIDataSourceClient";
			} else if (sessionBean.getCurrRole().hasFunction("SOURCEFILTER") && miForm.isSourceFilter()) {
				action = "MIDataSourceFilter";
			} else {
				if ("ACCESSLEVEL".equals(miForm.getRvsb().getAccessCode())) {
					action = "MIDataSourceAccess";
				} else {
					action = "MIDataSourceEdit";
				}
			}
		}
		
		// Top navigation actions drop the form held in the session under the mapping's name, so it
		// is built afresh next time.
		if (action.startsWith("topNav")) {
			session.removeAttribute(mapping.getName());
		}
			
		saveToken(request);
		
		logger.info("MIDataSourceSummaryAction exiting with action: " + action);
		return (mapping.findForward(action));
	}
}
