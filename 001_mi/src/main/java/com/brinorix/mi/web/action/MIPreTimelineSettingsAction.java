/*
 * Prepares the timeline settings page for a logged-on user. Without a logged-on session bean, it
 * stores three things in the session before forwarding to "authenticate": a return URL and the
 * primary and client organisation ids resolved from the request. The two private resolvers cache
 * their result as request attributes, so a repeat call within one request does not parse again.
 * Logged-on users pass the MIREPORT function check and then take one of two paths. Users without
 * USERPROFILE go to the plain timeline entry page. Others have their saved settings loaded into
 * the TimelineForm, the profile section opened and a role storyboard attached before forwarding to
 * "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.timeline.process.SettingsLoadProcess;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.SessionUtil;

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

public final class MIPreTimelineSettingsAction extends Action {

	private final static String revisionId = "$Id: MIPreTimelineSettingsAction.java,v 1.7 2014/01/20 05:07:06 jdoe Exp $";

	private static Logger logger = Logger.getLogger(MIPreTimelineSettingsAction.class.getName());

	/**
	 * Request attribute keys start with the class name, so the cached ids do not collide with
	 * other attributes on the same request.
	 */
	private static final String PRIMARY_ORG_ATTR = MIPreTimelineSettingsAction.class.getName()+".PrimaryOrg";
	private static final String CLIENT_ORG_ATTR = MIPreTimelineSettingsAction.class.getName()+".ClientOrg";
	/**
	 * Last fallback for the primary organisation when neither request parameter parses as an
	 * integer.
	 */
	private static final Integer DEFAULT_ORG = new Integer(1);

	public MIPreTimelineSettingsAction() {}

	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws IOException, ServletException {

		ActionErrors errors = null;
		HttpSession session = request.getSession();
		logger.info("MIPreTimelineSettingsAction entered");

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");

		if (sessionBean==null || !sessionBean.isLoggedOn()) {

			String url = SessionUtil.encodeURL("MITimelineSettingsEntry.i4", response);
			session.setAttribute(MIRequireLoginAction.URL_KEY, url);

			session.setAttribute(MIRequireLoginAction.PRIMARYORG_KEY, getPrimaryOrg(request));
			// getClientOrg may itself call getPrimaryOrg, and both cache on the request, so the
			// primary id is resolved only once whichever runs first.
			session.setAttribute(MIRequireLoginAction.CLIENTORG_KEY, getClientOrg(request));

			// Stores a new transaction token in the session, which a later Struts token check on
			// the login round trip can compare against.
			saveToken(request);

			return mapping.findForward("authenticate");
		}

		String forward = null;
		// A non-null result names the page to show instead, and the bean's errors are saved for
		// that page.
		forward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");

		if (forward != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(forward, false);
		}

		// Users without USERPROFILE skip settings loading entirely and get the ordinary timeline
		// entry page.
		if (!sessionBean.hasFunction("USERPROFILE")) {
			return mapping.findForward("MITimelineEntry");
		}

		TimelineForm timelineForm = (TimelineForm) form;

		errors = SettingsLoadProcess.loadUserSettings(timelineForm, sessionBean);

		if (errors!=null) {
			saveErrors(request, errors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		// Resets the section states, then marks only the profile section open.
		timelineForm.setSectionStatusMap(null);
		timelineForm.getSectionStatusMap().put("profile", "open");

		// A storyboard failure is only logged; the page still forwards to "success", leaving the
		// storyboard on the form unset by this call.
		try {
			timelineForm.setStoryboardBean(MIAdminProcess.getRoleStoryboardBean(null,sessionBean));
		}
		catch (ActionErrorsException ex) {
			logger.error(ex);
		}

		saveToken(request);

		logger.info("MIPreTimelineSettingsAction exiting");

		return mapping.findForward("success");
	}

	/**
	 * Tries four sources in order: the cached request attribute, the "primaryOrg" parameter, the
	 * "Org" parameter, then DEFAULT_ORG. A missing or non-numeric parameter makes Integer.valueOf
	 * throw, and the empty catch moves on to the next source. For example, primaryOrg="abc" with
	 * Org="7" gives 7.
	 */
	private Integer getPrimaryOrg(HttpServletRequest request) {
		Integer org = (Integer) request.getAttribute(PRIMARY_ORG_ATTR);
		if (org==null) {
			try { org = Integer.valueOf(request.getParameter("primaryOrg")); } catch (Exception ex) {}
			if (org==null) {
				try { org = Integer.valueOf(request.getParameter("Org")); } catch (Exception ex) {}
			}
			if (org==null) {
				org = DEFAULT_ORG;
			}
			request.setAttribute(PRIMARY_ORG_ATTR, org);
		}

		return org;
	}

	/**
	 * Follows the same order with "clientOrg" then "ClientOrg", but falls back to the primary
	 * organisation instead of a constant. For example, with no client parameters and primaryOrg=5
	 * the result is 5.
	 */
	private Integer getClientOrg(HttpServletRequest request) {
		Integer org = (Integer) request.getAttribute(CLIENT_ORG_ATTR);
		if (org==null) {
			try { org = Integer.valueOf(request.getParameter("clientOrg")); } catch (Exception ex) {}
			if (org==null) {
				try { org = Integer.valueOf(request.getParameter("ClientOrg")); } catch (Exception ex) {}
			}
			if (org==null) {
				org = getPrimaryOrg(request);
			}
			request.setAttribute(CLIENT_ORG_ATTR, org);
		}

		return org;
	}
}
