package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.DashboardTabCollection;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.MobileWebsiteUtils;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for displaying the Dashboard Run Area.
 */
public final class MIDashRedirectAction extends Action {

	/** The CVS version */
	private static final String rcsVersion =
		"$Id: MIDashRedirectAction.java,v 1.6 2013/10/15 03:43:41 asmith Exp $";
	private static Logger log = Logger.getLogger (MIDashRedirectAction.class.getName ());

	/**
	 * Execute
	 *
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	@SuppressWarnings ("unused")
    public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, 
			HttpServletResponse response) throws IOException, ServletException
	{
		
		HttpSession session = request.getSession ();

		log.info ("MIDashRedirectAction entered");

		// Check if user has a valid session, otherwise redirect to logon page
		SessionBean sessionData = (SessionBean) session.getAttribute ("SessionData");
		if (sessionData == null)
			sessionData = new SessionBean ();

		String logonForward =
			AuthUtil.checkLogonFunction (sessionData, request, "MIREPORT");
		if (logonForward != null) {
			saveErrors (request, sessionData.getErrors ());
			return new ActionForward (logonForward, false);
		}

		MIForm mfrm = (MIForm) form;
		// This is the forward used when no dashboard can be resolved to redirect to.
		String action = "dashboard";
		
		// Refresh the Users Access Levels to Dashboards and Dashboard Groups //
		if (mfrm.isReloadDashboard ()) {
			ActionErrors errors = DashboardProcess.loadDashboard (null, mfrm, sessionData);
			if (errors != null) {
				saveErrors (request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			errors = MIReportProcess.loadGroups (null, mfrm);
			if (errors != null) {
				saveErrors (request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			// Clean up //
			mfrm.setReloadDashboard (false);
		}

		// Load the first dashboard if one is not already loaded
		DashboardTabForm dtf = null;	// Used to store the Dashboard Tab in scope
		String redirectLocation = null;
		// The id is read from a request attribute, not a parameter.
		Integer dashId = (Integer) request.getAttribute ("DashId");
		if (dashId == null)
		{
			// Dashboard ID was not passed through, so determine an appropriate dashboard to redirect to
			dtf = mfrm.getCurrentTab ();
			// The tab already selected in the form wins. Otherwise the first tab that is not
			// hidden is used, and if every tab is hidden none is chosen.
			if (dtf == null)
			{
				// no tab selected, choose the first one which isn't hidden
				Iterator<DashboardTabForm> it = mfrm.getTabList ().iterator ();
				while (it.hasNext ())
				{
					DashboardTabForm tmp = it.next ();
					if (tmp.isHidden ())
						continue;	// not visible: don't load it
					// Loop will deliberately exit once first non-hidden item is found
					dtf = tmp;
					break;
				}
			}
		}
		else
		{
			// Dashboard ID was specified, so navigate directly to this entry
			// - reuse dashboards already loaded in the session where possible
			DashboardTabCollection col = mfrm.getTabList ().filterByTabId (dashId);
			// A dashboard that is not among the loaded tabs is redirected to by its publish UUID.
			// When no group is found, nothing is set and the plain "dashboard" forward is used.
			if (col.size () <= 0)
			{
				// dashboard ID is not in current list of dashboards, do the load
				ReportGroupBean rgb = null;
				try {
					rgb = DashboardProcess.loadReportGroup (dashId);
				}catch (ActionErrorsException ex) {
					saveErrors (request, ex.getErrors ());
					saveToken(request);
					return mapping.findForward ("failure");
				}
				
				if(rgb != null) {
					redirectLocation = DashboardTabForm.generateInternalRunURL (
							rgb.getPublishUUID (), request, mfrm.getIpPrimaryOrg (),
							mfrm.getIpOrg (), null, true, false);
				}
			}
			else
				dtf = col.get (0);
		}
		// The form's tab id changes only when a tab was resolved.
		if (dtf != null)
			mfrm.setTabId (dtf.getRgb ().getGroupId ());
		// Mobile sessions always go to the mobile run page, replacing any URL chosen above.
		if (MobileWebsiteUtils.isMobileWebsiteSession(session)){
			redirectLocation = "/RunDashboardMobile.i4";
		}

		// Redirect to the Run Dashboard Area
		if (redirectLocation == null)
		{
			if (dtf == null) {
				log.info ("No dashboard to redirect to");
				saveToken (request);

				log.info ("MIDashRedirectAction exiting");
				return mapping.findForward (action);
			}
			redirectLocation = dtf.getInternalRunURL (
					mfrm.getIpPrimaryOrg (), mfrm.getIpOrg (), false,
					false, true);
		}
		saveToken (request);

		log.info ("MIDashRedirectAction exiting");
		// The forward is a redirect, so the browser requests the run URL itself.
		return new ActionForward (redirectLocation, true);
	}
}
