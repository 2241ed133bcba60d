/*
 * Guards the background-management page: after the BACKGROUNDMANAGEMENT function check and the
 * transaction-token check, it renews the token and forwards to the mapping entry named by the
 * action parameter.
 */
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
 * Admin Action class used to execute MI requests, for administrators.
 */

public class MIAdminBackgroundAction extends Action {

	static Category log = Category.getInstance(MIAdminBackgroundAction.class.getName());

	/**
	 * Uses the same logon and stale-token handling as the other admin actions. The form is cast
	 * but left unchanged, and the action parameter is used as the forward name exactly as sent.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String action = null;

		HttpSession session = request.getSession();

		log.info("MIAdminBackgroundAction entered");

		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb==null)
			sb = new SessionBean();

		// A non-null result is the forward path for a user without the function, and the session
		// bean's errors are shown there.
		String s = AuthUtil.checkLogonFunction(sb, request, "BACKGROUNDMANAGEMENT");
		if (s!=null) {
			saveErrors(request, sb.getErrors());
			return new ActionForward(s, false);
		}

		// A stale token is replaced and the user is sent back to the input page with
		// error.transaction.token.
		if (!isTokenValid(request)) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		MIForm miForm = (MIForm) form;

		action = request.getParameter("action");
		log.debug("==> Requested action: " + action);
		
		saveToken( request);

		log.info("MIAdminScheduleAction exiting with action: " + action);
		return (mapping.findForward(action));
	}
}
