package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.HttpUtils;

import java.io.IOException;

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
 * <p>
 * This action prepares a ReportWrapperBean for the report info popup page to
 * use
 * </p>
 * 
 * 
 */
public final class MIPreReportInfoAction extends Action {
	// Constants -----------------------------------------------------
	private static final String revisionId = "$Id: MIPreReportInfoAction.java,v 1.11 2014/02/19 05:35:58 jdoe Exp $";

	// Attributes ----------------------------------------------------
	static Category logger = Category.getInstance(MIPreReportInfoAction.class.getName());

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
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		HttpSession session = request.getSession();

		// Get the SessionBean from the Session
		SessionBean SESSION = (SessionBean) session.getAttribute("SessionData");
		if (SESSION == null)
			SESSION = new SessionBean();

		// Check the user is logged on
		String logonFwd = AuthUtil.checkLogonFunctionPopup(SESSION, request, "MIREPORT");
		if (logonFwd != null) {
			saveErrors(request, SESSION.getErrors());
			return new ActionForward(logonFwd, false);
		}

		logger.debug("Entering MIPreReportInfoAction");

		ReportWrapperBean rwb = (ReportWrapperBean) request.getAttribute("ReportInfoRWB");
		if (rwb == null) {
			// Standard call - need to load

			// Get the ReportId
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));

			// Load the report
			try {
				rwb = HttpUtils.getCreateReportContext(request, reportId).getReport();
			}
			catch (ActionErrorsException e) {
				saveErrors(request, e.getErrors());
				saveToken(request);
				return mapping.findForward("failure");
			}
		}

		session.setAttribute("ReportInfoRWB", rwb);

		// Load the access list if required
		if (rwb.getCmb() != null && "ACCESSLEVEL".equals(rwb.getCmb().getLoginAccessCode())) {
			// Set the access list in the request
			try {
				request.setAttribute("ReportInfoAccessList", MIReportProcess.loadAccessList(rwb));
			}
			catch (ActionErrorsException e) {
				saveErrors(request, e.getErrors());
				saveToken(request);
				return mapping.findForward("failure");
			}

		}

		logger.debug("MIPreReportInfoAction exiting");
		return mapping.findForward("success");
	}
}
