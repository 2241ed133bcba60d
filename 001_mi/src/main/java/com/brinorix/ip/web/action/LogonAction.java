package com.brinorix.ip.web.action;

import java.io.IOException;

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

import com.brinorix.ip.process.LogonProcess;
import com.brinorix.ip.web.form.LogonForm;
import com.brinorix.mi.web.action.MIRequireLoginAction;

/**
 * The logon page (/logon.jsp) posts here (/Logon.i4): the user id and password on the LogonForm
 * are checked by LogonProcess, which keeps the session of the user in the HTTP session. Forwards
 * "success" (the entry page) when the user is logged on, else "failure" (the logon page) with
 * the errors. When an address asked for the logon (see MIRequireLoginAction), the user logged on
 * is sent back to that address instead of the entry page.
 */
public class LogonAction extends Action {

	private static final Logger logger = Logger.getLogger(LogonAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		LogonForm logonForm = (LogonForm) form;
		logger.info("LogonAction entered for " + logonForm.getEmail());

		ActionErrors errors = new LogonProcess().logon(null, logonForm, request);
		// the password is not kept in the session
		logonForm.setPassword(null);

		if (errors != null) {
			saveErrors(request, errors);
			return mapping.findForward("failure");
		}

		HttpSession session = request.getSession();
		String url = (String) session.getAttribute(MIRequireLoginAction.URL_KEY);
		if (url != null) {
			session.removeAttribute(MIRequireLoginAction.URL_KEY);
			session.setAttribute(MIRequireLoginAction.AUTHENTICATED_KEY, Boolean.TRUE);
			return new ActionForward(url, true);
		}
		return mapping.findForward("success");
	}
}
