package com.brinorix.web.action;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import com.brinorix.data.SessionBean;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.AjaxUtil;
import com.brinorix.util.AuthUtil;

/**
 * Base of the AJAX actions. The base checks the logon (and the function and licence the
 * subclass asks for), runs the subclass's {@link #runAction} and writes the {@link AjaxResult}
 * it returns: content is written to the response, a redirect result goes on to its path, a
 * forward result to the mapping's forward of that name.
 * <p>
 * Errors thrown through {@link #throwErrors(ActionErrors)} are answered by
 * {@link #constructError(ActionErrors)}.
 */
public abstract class AjaxAction extends Action {

	private static final Logger logger = Logger.getLogger(AjaxAction.class);

	/**
	 * Does the work of the action.
	 *
	 * @return the answer to write back, or null for none
	 */
	protected abstract AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	/**
	 * @return true when the user must be logged on to run the action
	 */
	protected abstract boolean checkLogon();

	/**
	 * @return the function the user's role must hold to run the action, or null for none
	 */
	protected abstract String checkLogonFunction();

	/**
	 * @return true when the action runs without a valid licence (the logon is still checked)
	 */
	protected boolean shouldIgnoreLicence() {
		return false;
	}

	/**
	 * The answer sent when the action failed with errors.
	 */
	protected AjaxResult constructError(ActionErrors errors) {
		return AjaxUtil.constructErrorJSON(errors);
	}

	/**
	 * The answer that sends the page to another address (e.g. the logon page).
	 */
	protected AjaxResult constructRedirect(HttpServletRequest request, String forwardPath, ActionErrors errors) {
		return AjaxUtil.constructRedirectJSON(request, forwardPath, errors);
	}

	/**
	 * Stops the action with the errors, when there are any.
	 */
	protected void throwErrors(ActionErrors errors) throws ActionErrorsException {
		if (errors != null && !errors.isEmpty()) {
			throw new ActionErrorsException(errors);
		}
	}

	/**
	 * Stops the action with the errors named by the message keys, when there are any.
	 */
	protected void throwErrors(List<String> errorKeys) throws ActionErrorsException {
		if (errorKeys != null && !errorKeys.isEmpty()) {
			ActionErrors errors = new ActionErrors();
			for (String key : errorKeys) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
			}
			throw new ActionErrorsException(errors);
		}
	}

	/**
	 * Logs the message as an error and returns the exception that stops the action with a
	 * process error (the caller throws it).
	 */
	protected ActionErrorsException logErrorWithException(Logger log, String message) {
		return logErrorWithException(log, message, null);
	}

	/**
	 * Logs the message and its cause as an error and returns the exception that stops the action
	 * with a process error (the caller throws it).
	 */
	protected ActionErrorsException logErrorWithException(Logger log, String message, Exception cause) {
		if (cause != null) {
			log.error(message, cause);
		} else {
			log.error(message);
		}
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
		return new ActionErrorsException(message, cause, errors);
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		AjaxResult result = null;

		if (checkLogon()) {
			SessionBean sd = (SessionBean) request.getSession().getAttribute("SessionData");
			String url = AuthUtil.checkLogon(sd, request, shouldIgnoreLicence());
			if (url == null && checkLogonFunction() != null) {
				url = AuthUtil.checkLogonFunction(sd, request, checkLogonFunction());
			}
			if (url != null) {
				ActionErrors errors = sd != null ? sd.getErrors() : null;
				if (errors == null) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.logon.required"));
				}
				return writeResult(mapping, request, response, constructRedirect(request, url, errors));
			}
		}

		try {
			result = runAction(mapping, form, request, response);
		} catch (ActionErrorsException e) {
			logger.debug("Action ended with errors: " + e.getErrorText());
			saveErrors(request, e.getErrors());
			result = constructError(e.getErrors());
		} catch (Exception e) {
			logger.error("Error running " + getClass().getName() + ": " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			saveErrors(request, errors);
			result = constructError(errors);
		}

		return writeResult(mapping, request, response, result);
	}

	/**
	 * Writes the result to the response, or returns where the request goes on to.
	 */
	private ActionForward writeResult(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			AjaxResult result) throws Exception {

		if (result == null) {
			return null;
		}

		switch (result.getType()) {
		case CONTENT:
			String contentType = result.getContentType();
			if (contentType == null) {
				contentType = "text/plain";
			}
			if (contentType.indexOf("charset") < 0) {
				contentType = contentType + "; charset=UTF-8";
			}
			response.setCharacterEncoding("UTF-8");
			response.setContentType(contentType);
			response.setHeader("Cache-Control", "no-cache");
			PrintWriter out = response.getWriter();
			out.write(result.getContent());
			out.flush();
			return null;

		case REDIRECT:
			String path = result.getPath();
			if (result.isSendRedirect()) {
				if (path != null && path.startsWith("/")) {
					path = request.getContextPath() + path;
				}
				response.sendRedirect(response.encodeRedirectURL(path));
				return null;
			}
			return new ActionForward(path);

		case FORWARD:
			return mapping.findForward(result.getPath());

		default:
			return null;
		}
	}
}
