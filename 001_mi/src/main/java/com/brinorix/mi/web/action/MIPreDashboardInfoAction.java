package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;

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
 * Loads a dashboard tab, either the one given by the "dashId" request parameter or the
 * current tab, together with its reports, for display in an information popup.
 */


public final class MIPreDashboardInfoAction extends Action {
	/** Used to test against CVS */
	private static final String revisionTag = "$Id: MIPreDashboardInfoAction.java,v 1.4 2012/10/18 01:09:26 jdoe Exp $";

	/** Category for logging */
	static Category logger =
		Category.getInstance(MIPreDashboardInfoAction.class.getName());

	/**
	 * Loads the dashboard tab and its reports and places the tab in the request.
	 *
	 * @param mapping    	The ActionMapping
	 * @param form				The ActionForm
	 * @param request		Interface to server request
	 * @param response		Interface to server response
	 *
	 * @exception throws IOException, ServletException
	 *
	 * @return				the forward to be made
	 */
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException {

		String action = null; // Returned to dispatcher to determine next screen to display

		HttpSession session = request.getSession();

		logger.info("MIPreDashboardInfoAction entered");

		SessionBean sBean = (SessionBean) session.getAttribute("SessionData");
		if (sBean == null) {
			sBean = new SessionBean();
		}

		// Check the user is logged in
		String logon = AuthUtil.checkLogonFunctionPopup(sBean, request, "MIREPORT");
		if ( logon != null ){
			this.saveErrors( request, sBean.getErrors());
			return new ActionForward(logon, false);
		}

		//-------------  Set up generally used data ------------- //

		MIForm mi = (MIForm) form;
		DashboardTabForm dashboard = null;
		
		Integer dashId = null;
		try {
			dashId = Integer.valueOf(request.getParameter("dashId"));
		} catch (Exception ex) {
			// Ignore
		}
		
		if (dashId != null && !Const.ZERO.equals(dashId)) {
			try {
				ReportGroupBean rgb = DashboardProcess.loadReportGroup(dashId);
				dashboard = new DashboardTabForm();
				dashboard.setRgb(rgb);
			} catch (ActionErrorsException ex) {
				this.saveErrors(request, ex.getErrors());
				return (mapping.findForward("failure"));
			}
			
		} else {
			dashboard = mi.getCurrentTab();		
		}
		
		if (!dashboard.isEntitiesLoaded()) {
			ActionErrors errs = DashboardProcess.loadDashboardTab(null, dashboard, sBean);
			if (errs != null) {
				this.saveErrors( request, errs);
				return (mapping.findForward("failure"));
			}
		}
		
		ActionErrors errs = DashboardProcess.populateDashboardReports(null, dashboard, sBean);
		if (errs != null) {
			this.saveErrors( request, errs);
			return (mapping.findForward("failure"));
		}
		
		request.setAttribute("DashboardTabForm", dashboard);

		// Returns to screen
		logger.info("MIPreDashboardInfoAction exiting");
		return (mapping.findForward("success"));
	}
}
