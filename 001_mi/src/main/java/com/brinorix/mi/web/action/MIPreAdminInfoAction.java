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
 * This class checks access to the system information page and forwards to it.
 */

public final class MIPreAdminInfoAction extends Action {
	private static final String revisionTag = "$Id: MIPreAdminInfoAction.java,v 1.1 2009/06/02 05:55:38 jdoe Exp $";
	static Category logger = Category.getInstance(MIPreAdminInfoAction.class.getName());

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it). Return
	 * an <code>ActionForward</code> instance describing where and how control
	 * should be forwarded, or <code>null</code> if the response has already been
	 * completed.
	 * 
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The optional ActionForm bean for this request (if any)
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HttpSession session = null;
		
		// Extract org and user id from session bean
		session = request.getSession(); 
		logger.info("MIPreAdminInfo entered");
		SessionBean sbs = (SessionBean)session.getAttribute("SessionData");
		if (sbs == null) sbs = new SessionBean();
		String forwardName = AuthUtil.checkLogonFunction(sbs, request, "SYSTEMINFO");
		if (forwardName != null) {
			this.saveErrors(request, sbs.getErrors());
			return new ActionForward(forwardName, false);
		}

		MIForm mif = (MIForm)form;
		forwardName = "success";
		saveToken(request);
		
		
		logger.info("MIPreAdminInfo exiting");
		return (mapping.findForward(forwardName));
	}
}
