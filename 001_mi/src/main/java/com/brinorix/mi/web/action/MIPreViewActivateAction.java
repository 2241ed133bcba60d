/*
 * Activates a report view, or checks it first when it has a parent view. After the MIREPORT
 * function check, a view without a parent goes through four steps. It is marked OPEN, and also
 * CHANGED for translation when the form flags a change. It is then saved through MIViewProcess,
 * its cached geometry is dropped, and the user goes to MIViewSummary. A view with a parent is only
 * checked, with the check's result map placed on the form before "success". Failures save errors
 * and a token and forward to "failure".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.gis.util.GeometryCache;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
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

public final class MIPreViewActivateAction extends Action {
	private final static String revisionId = "$Id: MIPreViewActivateAction.java,v 1.4 2012/03/23 06:04:05 bjones Exp $";

	static Category logger = Category.getInstance(MIPreViewActivateAction.class.getName());

	public MIPreViewActivateAction() {
	}

	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws IOException, ServletException {

		ActionErrors errors = null;
		HttpSession session = request.getSession();
		logger.info("MIPreViewActivateAction entered");

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		// A new empty bean is used when the session has none, so the check below still has a bean
		// to test.
		if (sessionBean==null) {
			sessionBean = new SessionBean();
		}

		String forward = null;
		forward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (forward!=null) {
			saveErrors(request, sessionBean.getErrors());
			return (new ActionForward(forward,false));
		}

		MIForm miForm = (MIForm) form;
		// Default forward, used by the parent-view branch; the no-parent branch replaces it after
		// a successful save.
		String action = "success";
		
		if (miForm.getParentView()==null) {

			/**
			 * No parent view - activate the view, then forward to the summary page
			 */
			// Mark the translation as changed if it was flagged as changed
			if ("changed".equals(miForm.getTranslationChangedStatus())) {
				miForm.getRvb().setTranslationStatusCode("CHANGED");
			}
			// Both status codes are set before saveView so the save stores the view as open.
			miForm.getRvb().setViewStatusCode("OPEN");
	
			errors = MIViewProcess.saveView(null, miForm, sessionBean);
			if (errors!=null) {
				saveErrors(request,errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}
			
			// Runs only after the save succeeds, dropping the view's cached geometry so later
			// reads do not come from the cache entry made before activation.
			GeometryCache.getInstance().removeViewGeometry(miForm.getRvb().getViewId());
			
			// Forward to the summary as the view has been activated
			action = "MIViewSummary";
		}
		else {

			/**
			 * Has a parent view - check the view before activating
			 */
			try {
				// This branch only checks the view; it saves nothing, and the result map is left
				// on the form for the page.
				miForm.setResultMap(MIViewProcess.checkViewForActivate(miForm.getRvb()));
			}
			catch (ActionErrorsException ex) {
				/**
				 * Check failed, forward to failure
				 */
				saveErrors(request,ex.getErrors());
				saveToken(request);
				return (mapping.findForward("failure"));
			}
		}

		// The token is saved on both successful paths before forwarding.
		saveToken(request);

		logger.info("MIPreViewActivateAction exiting with action: " + action);

		return (mapping.findForward(action));
	}
}
