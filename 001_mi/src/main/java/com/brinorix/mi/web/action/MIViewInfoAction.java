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
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class forwards view info requests to the mapping named by the action parameter.
 */
public final class MIViewInfoAction extends Action {
	private static final String cvsId = "$Id: MIViewInfoAction.java,v 1.3 2005/08/10 05:43:50 devuser Exp $";

	static Category logger = Category.getInstance(MIViewInfoAction.class.getName());

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP response (or forward to
	 * another web component that will create it). Return an <code>ActionForward</code> instance
	 * describing where and how control should be forwarded, or <code>null</code> if the response
	 * has already been completed.
	 *
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The optional ActionForm bean for this request (if any)
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 *
	 * @exception IOException if an input/output error occurs
	 * @exception ServletException if a servlet exception occurs
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Object errors = null;
		HttpSession session = request.getSession();

		logger.info("MIViewInfoAction entered");
		
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");

		// Create a new sessionBean if does not exist
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}

		String forward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");

		if (forward != null) {
			// --- Logon check failed, forward to the returned path
			saveErrors(request, sessionBean.getErrors());
			return (new ActionForward(forward, false));
		}
		MIForm miForm = (MIForm) form;

		// --- Get action parameter
		String action = request.getParameter("action");

		// --- Process request parameters
		logger.debug("==> Requested action: " + action);

		logger.info("MIViewInfoAction exiting with action: " + action);
		return mapping.findForward(action);
	}
}
