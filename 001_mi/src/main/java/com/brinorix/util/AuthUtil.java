package com.brinorix.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.data.SessionBean;

/**
 * Checks that the user of a request is logged on (and may use a function). Each check returns
 * the path to send the user to instead (the logon page), with the reason as the errors of the
 * session bean (in place of those of an earlier check), or null when the user may go on.
 */
public class AuthUtil {

	private static final Logger logger = Logger.getLogger(AuthUtil.class);

	/** The logon page. */
	public static final String LOGON_PATH = "/logon.jsp";

	/** The logon page shown inside a pop-up window. */
	public static final String POPUP_LOGON_PATH = "/logon.jsp?popup=true";

	private AuthUtil() {
	}

	private static void addError(SessionBean sb, String key) {
		if (sb == null) return;
		ActionErrors errors = sb.getErrors();
		if (errors != null) {
			errors.clear();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		}
	}

	private static boolean isLoggedOn(SessionBean sb) {
		return sb != null && sb.isLoggedOn();
	}

	/**
	 * The user must be logged on, and the licence must be valid.
	 */
	public static String checkLogon(SessionBean sb, HttpServletRequest request) {
		return checkLogon(sb, request, false);
	}

	/**
	 * The user must be logged on.
	 *
	 * @param accessOnly true: only the logon is checked; false: the licence must be valid too
	 */
	public static String checkLogon(SessionBean sb, HttpServletRequest request, boolean accessOnly) {
		if (!isLoggedOn(sb)) {
			logger.debug("No user logged on for " + (request != null ? request.getRequestURI() : "request"));
			addError(sb, "error.logon.required");
			return LOGON_PATH;
		}
		if (!accessOnly) {
			boolean valid = false;
			try {
				valid = LicenceControl.getInstance().isValid();
			} catch (Exception e) {
				logger.error("Cannot check the licence: " + e.getMessage());
			}
			if (!valid) {
				addError(sb, "error.licence.missing.invalid");
				return LOGON_PATH;
			}
		}
		return null;
	}

	/**
	 * The user must be logged on and have the function in his role.
	 */
	public static String checkLogonFunction(SessionBean sb, HttpServletRequest request, String function) {
		if (!isLoggedOn(sb)) {
			logger.debug("No user logged on for " + (request != null ? request.getRequestURI() : "request"));
			addError(sb, "error.logon.required");
			return LOGON_PATH;
		}
		if (function != null && !sb.hasFunction(function)) {
			logger.info("User " + sb.getUserid() + " has no access to function " + function);
			addError(sb, "error.logon.invalid.function");
			return LOGON_PATH;
		}
		return null;
	}

	/**
	 * As checkLogonFunction, for pages shown in a pop-up window: the logon page is the pop-up
	 * one.
	 */
	public static String checkLogonFunctionPopup(SessionBean sb, HttpServletRequest request, String function) {
		String path = checkLogonFunction(sb, request, function);
		return path == null ? null : POPUP_LOGON_PATH;
	}
}
