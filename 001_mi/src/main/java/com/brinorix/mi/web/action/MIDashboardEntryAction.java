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
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for Dashboard AdHoc Entry strand.
 */
public final class MIDashboardEntryAction extends Action {
	/** The CVS version */
	@SuppressWarnings ("unused")
	private static final String rcsVersion =
		"$Id: MIDashboardEntryAction.java,v 1.3 2011/08/25 00:51:52 asmith Exp $";
	static Category log = Category.getInstance (MIDashboardEntryAction.class.getName ());

	/** 
	 * Execute method
	 */
	public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		HttpSession session = request.getSession ();

		log.info ("MIDashboardEntryAction entered");

		// Check if user has a valid session, otherwise redirect to logon page
		SessionBean sessionData =
			(SessionBean) session.getAttribute ("SessionData");
		if (sessionData == null)
			sessionData = new SessionBean ();

		String logonForward =
			AuthUtil.checkLogonFunction (sessionData, request, "MIREPORT");
		if (logonForward != null)
		{
			saveErrors (request, sessionData.getErrors ());
			// Unlike the other checks in this module, the logon forward here is a redirect.
			return new ActionForward (logonForward, true);
		}
		
		// check the submitted token to ensure it is valid (form submitted just once)
		if (! isTokenValid (request))
		{
			// A rejected token is reset and reissued so the input page can be submitted again.
			ActionErrors errors = new ActionErrors ();
			errors.add (ActionErrors.GLOBAL_MESSAGE, new ActionError ("error.transaction.token"));
			saveErrors (request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward (mapping.getInput ());
		}
		//	logic to work out the parameter, and send to the correct spot
		MIForm mfrm = (MIForm) form;

		// The parameter is compared by calling equals on it, so the "action" parameter must be
		// present in the request.
		String action = request.getParameter ("action");
		log.debug ("==> Requested action: " + action);

		// Only "dashboard" is mapped. Any other value is used directly as the forward name.
		if (action.equals ("dashboard")) {
			// Same form for all parts
			mfrm.setEntry (true);
			action = "MIDashboard";
		}
		// A new token is issued for the next submit from the page being forwarded to.
		saveToken (request);

		log.info ("MIDashboardEntryAction exiting with action: " + action);
		return mapping.findForward (action);
	}
}
