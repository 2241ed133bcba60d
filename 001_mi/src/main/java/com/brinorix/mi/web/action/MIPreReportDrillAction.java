package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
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
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action handles the following Actions:-
 * </p>
 * <ul>
 * <li>Drilling a field on a report</li>
 * <li>Setting up the Report Admin Edit Area</li>
 * </ul>
 * 
 */
public final class MIPreReportDrillAction extends Action {
	// Constants -----------------------------------------------------
	private static final String revisionId = "$Id: MIPreReportDrillAction.java,v 1.17 2011/11/21 05:31:13 jdoe Exp $";

	// Attributes ----------------------------------------------------
	static Category logger = Category.getInstance(MIPreReportDrillAction.class.getName());

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it). Return
	 * an <code>ActionForward</code> instance describing where and how control
	 * should be forwarded, or <code>null</code> if the response has already been
	 * completed.
	 * 
	 * @param mapping - The ActionMapping used to select this instance
	 * @param form - The optional ActionForm bean for this request (if any)
	 * @param request - The HTTP request we are processing
	 * @param response - The HTTP response we are creating
	 * 
	 * @exception IOException - if an input/output error occurs
	 * @exception ServletException - if a servlet exception occurs
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ServletException {

		logger.debug("Entering MIPreReportDrillAction");

		String validAction = null;
		HttpSession session = request.getSession();
		MIForm FORM = (MIForm) form;

		// Get the SessionBean from the Session
		SessionBean SESSION = (SessionBean) session.getAttribute("SessionData");
		if (SESSION == null)
			SESSION = new SessionBean();

		// Check the user is logged on
		String logonFwd = AuthUtil.checkLogonFunction(SESSION, request, "MIREPORT");
		if (logonFwd != null) {
			saveErrors(request, SESSION.getErrors());
			return new ActionForward(logonFwd, false);
		}

		// check report admin function
		ReportHeaderBean rhb = FORM.getRwb().getReportHeader();
		String actionSubcategory = rhb.getSubCategoryCode();
		if (actionSubcategory == null || actionSubcategory.trim().length() == 0)
			actionSubcategory = "INDEX";
		if (!(SESSION.hasKBAccess(FORM.getIpOrg(), "REPORT", rhb.getCategoryCode(), actionSubcategory, "UPDATE"))) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.edit"));
			saveErrors(request, errors);
			saveToken(request);
			return mapping.findForward("MIREPORT");

		}

		ActionErrors aeErrors = MIReportProcess.loadReports(FORM, SESSION);
		if (aeErrors != null) {
			saveErrors(request, aeErrors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		// Load the related reports to be shown on the drop down list boxes
		aeErrors = MIReportProcess.loadRelatedReports(null, FORM.getRwb(), SESSION, true);
		if (aeErrors != null) {
			saveErrors(request, aeErrors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		// Clear the related report state on the form
		FORM.setRab(null);
		FORM.setParentFieldMap(null);
		FORM.setRelatedReportsRwb(null);

		// Load source list - DB values may change
		try {
			FORM.setSourceFilterValues(ReportFilterProcess.loadSourceFilterValues(null, FORM.getIpPerson()));

		} catch (ActionErrorsException e) {
			aeErrors = e.getErrors();
			saveErrors(request, aeErrors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		validAction = "success";

		logger.debug("Exiting MIPreReportDrillAction");

		return mapping.findForward(validAction);
	}
}
