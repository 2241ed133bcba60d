package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.DashboardTabCollection;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.SessionUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Run a dashboard as a standalone web page (/RunDashboard and, for the mobile web site,
 * /RunDashboardMobile).
 *
 * The following request parameters can be supplied
 *  dashUUID - publish UUID of the dashboard; without it the dashboard tab already chosen on the
 *             user's form is shown
 *  primaryOrg, clientOrg - the organisations it is run for
 *  authenticate - true to make the user log on
 *  analyticFilter|... - values of the dashboard's analytic filters, as the run URL of a dashboard
 *             carries them; they are kept in the session under FILTERS_KEY and applied when the
 *             dashboard is shown
 */
public final class MIRunDashboardAction extends Action {

	private static final Logger logger = Logger.getLogger(MIRunDashboardAction.class.getName());

	/**
	 * Session attribute holding the analytic filter values (key to value) the run URL carried,
	 * until the dashboard page applies them.
	 */
	public static final String FILTERS_KEY = MIRunDashboardAction.class.getName() + ".Filters";

	/** Prefix of the names of the analytic filter parameters. */
	private static final String ANALYTIC_FILTER_PREFIX = "analyticFilter|";

	private static final Integer defaultOrg = new Integer(1);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession();
		logger.info("MIRunDashboard entered (" + mapping.getPath() + ")");

		MIForm miForm = (MIForm) session.getAttribute("MIForm");
		if (miForm == null) {
			miForm = new MIForm();
			miForm.setReloadDashboard(true);
			miForm.setReloadFavourites(true);
			miForm.setReloadReports(true);
			session.setAttribute("MIForm", miForm);
		}

		// The user logs on first (or again, when asked to); the URL is replayed after logon.
		if (needsAuthentication(request) || !isSessionLoggedOn(session)) {
			session.setAttribute(MIRequireLoginAction.URL_KEY, buildReturnUrl(request));
			session.setAttribute(MIRequireLoginAction.PRIMARYORG_KEY, resolvePrimaryOrg(request));
			session.setAttribute(MIRequireLoginAction.CLIENTORG_KEY, resolveClientOrg(request));
			saveToken(request);
			return mapping.findForward("authenticate");
		}
		session.removeAttribute(MIRequireLoginAction.AUTHENTICATED_KEY);
		session.removeAttribute(MIRequireLoginAction.URL_KEY);
		session.removeAttribute(MIRequireLoginAction.PRIMARYORG_KEY);
		session.removeAttribute(MIRequireLoginAction.CLIENTORG_KEY);

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		// The form carries the user's organisations as the entry page (or a report run by its
		// address) sets them, since this address may be the session's first page.
		miForm.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
		miForm.setIpPrimaryOrg(sessionBean.getOrgBean().getIpOrg());
		miForm.setIpOrg(sessionBean.getPersonSearchIpOrg());

		try {
			String dashUUID = request.getParameter("dashUUID");
			if (dashUUID != null && dashUUID.trim().length() > 0) {
				ReportGroupBean rgb = DashboardProcess.loadTabDefinitionByUUID(null, dashUUID.trim());
				if (rgb == null || !"OPEN".equals(rgb.getStatusCode())) {
					throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.run"));
				}
				if (!userCanRunDashboard(request, sessionBean, rgb)) {
					throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.run"));
				}
				selectDashboard(miForm, sessionBean, rgb);
			}

			// The filter values of the URL wait in the session for the dashboard page.
			Map<String, String> filters = readAnalyticFilters(request);
			if (filters.isEmpty()) {
				session.removeAttribute(FILTERS_KEY);
			} else {
				session.setAttribute(FILTERS_KEY, filters);
			}
		} catch (ActionErrorsException e) {
			saveErrors(request, e.getErrors());
			saveToken(request);
			return mapping.findForward("failure");
		}

		saveToken(request);
		logger.info("MIRunDashboard exiting");
		return mapping.findForward("MIDashboard");
	}

	/**
	 * Makes the dashboard the current tab of the form, adding it to the user's tabs when it is not
	 * among them.
	 */
	private void selectDashboard(MIForm miForm, SessionBean sessionBean, ReportGroupBean rgb) throws ActionErrorsException {
		// The tabs are loaded first, so the page does not reload them over the one added here.
		if (miForm.isReloadDashboard()) {
			ActionErrors errors = DashboardProcess.loadDashboard(null, miForm, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			miForm.setReloadDashboard(false);
			errors = MIReportProcess.loadGroups(null, miForm);
			if (errors != null)
				throw new ActionErrorsException(errors);
		}

		DashboardTabCollection tabs = miForm.getTabList().filterByTabId(rgb.getGroupId());
		if (tabs.size() <= 0) {
			PersonFavouriteBean pb = new PersonFavouriteBean();
			pb.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
			pb.setContentTypeCode("REPORTGROUP");
			pb.setContentId(rgb.getGroupId());
			pb.setFavouriteTypeCode("REPORTDASHBOARD");
			pb = MIReportProcess.loadPersonFavourite(null, pb);

			DashboardTabForm tabForm = new DashboardTabForm();
			tabForm.setRgb(rgb);
			tabForm.setPfb(pb);
			miForm.getTabList().add(tabForm);
		}
		miForm.setTabId(rgb.getGroupId());
	}

	/**
	 * An organisation dashboard needs read access; any other belongs to its owner. Explicitly
	 * given orgs must be valid and be those of the session.
	 */
	private boolean userCanRunDashboard(HttpServletRequest request, SessionBean sessionBean, ReportGroupBean rgb)
			throws ActionErrorsException {
		if (!MIAdminProcess.validateOrgs(resolvePrimaryOrg(request), resolveClientOrg(request)))
			return false;

		Integer primaryOrg = parse(request.getParameter("primaryOrg"));
		if (primaryOrg != null && !primaryOrg.equals(sessionBean.getOrgBean().getIpOrg()))
			return false;
		Integer clientOrg = parse(request.getParameter("clientOrg"));
		if (clientOrg != null && !clientOrg.equals(sessionBean.getPersonSearchIpOrg()))
			return false;

		if ("ORGANISATION".equals(rgb.getOwnerTypeCode()))
			return DashboardProcess.checkCorpTabAccess(null, rgb, sessionBean, "READ");
		return sessionBean.getPrsnBean().getIpPerson().equals(rgb.getIpOwner());
	}

	/**
	 * @return the parameters named analyticFilter|..., name to value
	 */
	private Map<String, String> readAnalyticFilters(HttpServletRequest request) {
		Map<String, String> filters = new HashMap<String, String>();
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (name.startsWith(ANALYTIC_FILTER_PREFIX))
				filters.put(name, request.getParameter(name));
		}
		return filters;
	}

	private boolean needsAuthentication(HttpServletRequest request) {
		Boolean authenticated = (Boolean) request.getSession().getAttribute(MIRequireLoginAction.AUTHENTICATED_KEY);
		if (authenticated != null && authenticated)
			return false;
		return Boolean.parseBoolean(request.getParameter("authenticate"));
	}

	private boolean isSessionLoggedOn(HttpSession session) {
		SessionBean bean = (SessionBean) session.getAttribute("SessionData");
		return bean != null && bean.isLoggedOn();
	}

	/**
	 * This page with the request's own query string, to come back to after logon.
	 */
	private String buildReturnUrl(HttpServletRequest request) {
		StringBuilder url = new StringBuilder(SessionUtil.encodeURL(request.getServletPath(), request));
		String query = request.getQueryString();
		if (query != null && query.length() > 0)
			url.append("?").append(query);
		return url.toString();
	}

	private Integer resolvePrimaryOrg(HttpServletRequest request) {
		Integer org = parse(request.getParameter("primaryOrg"));
		return org == null ? defaultOrg : org;
	}

	private Integer resolveClientOrg(HttpServletRequest request) {
		Integer org = parse(request.getParameter("clientOrg"));
		return org == null ? resolvePrimaryOrg(request) : org;
	}

	private static Integer parse(String value) {
		try {
			return value == null ? null : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
