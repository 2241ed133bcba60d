/*
 * Handles the confirm step that activates a view. On "confirm" it opens the view, marks its
 * translation as changed when the form says so, and saves it through MIViewProcess.saveView. After
 * a successful save it drops the view's cached geometry and reloads the form's data sources, then
 * forwards to "MIViewSummary". A failure in either call forwards to "failure" with the errors.
 * "cancel" goes straight to the summary.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.gis.util.GeometryCache;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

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
* Action class for activating a new view
 */
public final class MIViewActivateAction extends Action {
	
    private static final String revisionId = "$Id: MIViewActivateAction.java,v 1.4 2012/05/03 07:42:14 devuser2 Exp $";
    
	static Category log = Category.getInstance(MIViewActivateAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		SessionBean sb = null;
		HttpSession session = request.getSession();

		log.info("MIViewActivateAction entered" );

		// Is a valid session established?
		sb = (SessionBean)session.getAttribute("SessionData");
		if (sb == null) {
			sb = new SessionBean();
		}

		String redirect = null;
		// The user must be logged on and hold the MIREPORT function; a non-null result is the page
		// to redirect to.
		redirect = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
		if (redirect != null) {
			// "SessionData" is not valid, store error and display login page.
			saveErrors(request,sb.getErrors());
			return new ActionForward(redirect, false);
		}
		
		// A stale or repeated post is refused before anything is saved, and a new token is issued
		// for the next attempt.
		if (!isTokenValid(request)) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.transaction.token"));
			saveErrors(request,errors);
			resetToken(request);
			saveToken(request);
			return (new ActionForward(mapping.getInput()));
		}

		// Allocate form data
		MIForm form2 = (MIForm) form;

		String action = request.getParameter("action");
		
		log.debug("==> Requested action: " + action);
		if (action.equals("confirm")){
			// The view status is set to OPEN before saving, so the save stores the view as active.
			form2.getRvb().setViewStatusCode("OPEN");
			// Translation status is changed only when the form flag is exactly "changed"; any
			// other value leaves it as it was.
			if ("changed".equals(form2.getTranslationChangedStatus())) {
				form2.getRvb().setTranslationStatusCode("CHANGED");
			}
			ActionErrors errors = MIViewProcess.saveView( null, form2, sb);
			// Cached geometry is cleared only after a successful save, so that geometry built for
			// the old definition is not reused.
			if (errors != null){
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			} else {
				// Clear the cached geometry for this view
				GeometryCache.getInstance().removeViewGeometry(form2.getRvb().getViewId());
				// Reload the data sources
				errors = MIReportProcess.loadDataSources(form2,sb);
				// The data sources are reloaded after the save so that the form lists the newly
				// opened view; an error here still forwards to "failure", even though the view is
				// already saved.
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("failure"));
				}
				action = "MIViewSummary";
			}
			
		} else if (action.equals("cancel")) {
			action = "MIViewSummary";
		}
		// Save the form requested
		saveToken(request);
		
		log.info("MIViewActivateAction exiting with action: " + action );
		return(mapping.findForward(action));
	}
}
