package com.brinorix.mi.web.action;

import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Where an action sends the browser when the session holds no session data any more (the session
 * has expired): the logon page, telling the user so.
 */
public final class TimeoutAction extends Action {

	private static Logger logger = Logger.getLogger(TimeoutAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		logger.info("TimeoutAction entered");
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.session.expired"));
		saveErrors(request, errors);
		return new ActionForward(AuthUtil.LOGON_PATH);
	}
}
