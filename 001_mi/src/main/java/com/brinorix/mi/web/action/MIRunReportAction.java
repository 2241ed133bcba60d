package com.brinorix.mi.web.action;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.ip.web.form.LogonForm;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BrowserInfo;
import com.brinorix.util.Const;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.SessionUtil;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Run a report as a standalone web page
 *
 * The following request parameters can be supplied
 *
 * Completely standard
 *  Report - report_id (for backward compatibility with published reports)
 *  reportId - report_id
 *  reportUUID - publishUUID
 *  ClientOrg
 *  Org
 *  clientOrg
 *  primaryOrg
 *
 * Can be used in bookmark / snapshot scenarios
 *  bookmarkId
 *  bookmarkUUID
 *  snapshotId
 *  snapshotUUID
 *
 * Can be used to supply filter values
 *  filter<id> - supply a filter value (filter identified by id)
 *  filteruuid<uuid> - supply a filter value (filter identified by uuid)
 *
 * For any UUID, Ids can be used instead
 */
public final class MIRunReportAction extends Action {

//==============================================================================
// Constants fields
//==============================================================================

	/** Source version control identifier */
	private static final String versionId =
		"$Id: MIRunReportAction.java,v 1.39 2014/10/06 05:47:58 devuser Exp $";

	private static final Logger logger = Logger.getLogger(MIRunReportAction.class.getName());

	/**
	 * Request-attribute keys cache what each resolve method finds, so repeated calls within one
	 * request load the header, category and orgs only once.
	 */
	private static final String reportUuidKey = MIRunReportAction.class.getName() + ".ReportUUID";
	private static final String reportHeaderKey = MIRunReportAction.class.getName() + ".ReportHeaderBean";
	private static final String contentManagementKey = MIRunReportAction.class.getName() + ".ContentManagementBean";
	/**
	 * Session flag marking a finished setup pass; set just before the redirect and consumed on the
	 * next entry.
	 */
	private static final String setupKey = MIRunReportAction.class.getName() + ".Setup";
	private static final String primaryOrgKey = MIRunReportAction.class.getName() + ".PrimaryOrg";
	private static final String clientOrgKey = MIRunReportAction.class.getName() + ".ClientOrg";
	/**
	 * Primary org used when neither primaryOrg nor Org parses as an integer; the client org then
	 * falls back to it too, so a bare request runs against org 1 for both.
	 */
	private static final Integer defaultOrg = new Integer(1);

//==============================================================================
// Standard methods
//==============================================================================

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// Each report run passes through here twice. The first pass validates, logs on a guest if
		// allowed, prepares the wrapper, applies bookmark, filters and display options, sets the
		// setup flag and redirects. The second pass repeats every check, finds the flag, clears it
		// and forwards to the output. Wrapper setup needs a logged-on SessionBean, so the logon
		// steps must come first.
		HttpSession session = request.getSession();
		ActionForward forward = null;

        logger.info("MIRunReport entered");

		try {
			// have we already been in here
			MIForm miForm = (MIForm) session.getAttribute("MIForm");
			// Created here so later steps, including guest logon and wrapper setup, can read
			// MIForm from the session without a null check.
			if (miForm == null) {
				miForm = new MIForm();
				miForm.setReloadDashboard(true);
				miForm.setReloadFavourites(true);
				miForm.setReloadReports(true);
				session.setAttribute("MIForm", miForm);
			}

			// Must have a report uuid
			if (!hasReportUuid(request)) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.run"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Must have a valid report uuid
			ReportHeaderBean report = resolveReportHeader(request);
			if (report == null) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.report.not.found"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Note can have multiple of these for same report and careful attention would be required
			if (!isReportInOrgs(request)) {
				// Reached when the orgs fail validation or the report belongs to neither the
				// primary nor the client org.
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.report.not.found"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// authenticate
			if (needsAuthentication(request)) {
				// Show the login screen
				String url = buildReportUrl(request, false);
				// The original query string is kept, so the same parameters are replayed after
				// logon.
				session.setAttribute(MIRequireLoginAction.URL_KEY, url);
				session.setAttribute(MIRequireLoginAction.PRIMARYORG_KEY, resolvePrimaryOrg(request));
				session.setAttribute(MIRequireLoginAction.CLIENTORG_KEY, resolveClientOrg(request));
				saveToken(request);
				return mapping.findForward("authenticate");
			}

			// need a session, but may not be logged on
			if (!isSessionLoggedOn(session)) {
				// Guest logon is tried only when no one is logged on; an existing user session is
				// never replaced here.
				if (canRunAsGuest(request)) {
					// automatically log on as a guest
					loginAsGuest(request);
				} else {
					// will need to log on later
					String url = buildReportUrl(request, false);
					session.setAttribute(MIRequireLoginAction.URL_KEY, url);
					session.setAttribute(MIRequireLoginAction.PRIMARYORG_KEY, resolvePrimaryOrg(request));
					session.setAttribute(MIRequireLoginAction.CLIENTORG_KEY, resolveClientOrg(request));
					saveToken(request);
					return mapping.findForward("authenticate");
				}
			}

			// don't need these any more
			session.removeAttribute(MIRequireLoginAction.AUTHENTICATED_KEY);
			// The logon handoff attributes, including the authenticated flag, are cleared once a
			// session is logged on, so the authenticated flag works for one entry only.
			session.removeAttribute(MIRequireLoginAction.URL_KEY);
			session.removeAttribute(MIRequireLoginAction.PRIMARYORG_KEY);
			session.removeAttribute(MIRequireLoginAction.CLIENTORG_KEY);

			// User must be able to see this report - NO ACCESS
			if (!userCanRunReport(request)) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
						"error.reports.noaccess.run"));
				// Errors are put in the session under the Struts error key rather than through
				// saveErrors, unlike the other failure paths.
				session.setAttribute(Globals.ERROR_KEY, errors);
				saveToken(request);
				return mapping.findForward("reportentry");
			}

			// See if we have been through the setup stage
			Boolean done = (Boolean) session.getAttribute(setupKey);
			// On the second pass the flag is removed before forwarding, so a later request runs
			// setup again.
			if (done != null && done) {
				// show the report output
				session.removeAttribute(setupKey);
				saveToken(request);
				return mapping.findForward("output");
			}

			// Setup report wrapper
			prepareReportWrapper(request);

			// deal with a bookmark, bookmarkId and filter in the request parms
			applyBookmarkAndFilters(request);

			// Apply the optional display parameters
			applyDisplayOptions(request);

			// Have completed setup - redirect back to this action to show the output
			session.setAttribute(setupKey, Boolean.TRUE);
			// The redirect URL holds only reportUUID, primaryOrg and clientOrg, so bookmark,
			// snapshot, filter and display parameters are not read again on the output pass. Their
			// effect is already held in the session objects.
			String url = buildReportUrl(request, true);
			saveToken(request);
			forward = new ActionForward(url, true);
			
		} catch (ActionErrorsException e) {
			// Any helper can end the run this way; the errors it carries are shown on the failure
			// page.
			saveErrors(request, e.getErrors());
			saveToken(request);
			return mapping.findForward("failure");
		}
		
		return forward;
	}

	// ==============================================================================
	// My methods
	// ==============================================================================

	private String resolveReportUuid(HttpServletRequest request) throws ActionErrorsException {
		// Lookup order is a non-blank reportUUID, then reportId, then the older Report parameter.
		// Missing or non-numeric ids are silently skipped by the empty catches.
		String reportUuid = (String) request.getAttribute(reportUuidKey);
		if (reportUuid == null) {
			reportUuid = request.getParameter("reportUUID");
			if (reportUuid != null && reportUuid.trim().length() == 0) {
				reportUuid = null;
			}
			if (reportUuid == null) {
				Integer reportId = null;
				try { reportId = Integer.valueOf(request.getParameter("reportId")); } catch (Exception ex) {}
				if (reportId == null) {
					try { reportId = Integer.valueOf(request.getParameter("Report")); } catch (Exception ex) {}
				}
				if (reportId != null) {
					// An id is turned into its publish UUID, so all later steps work by UUID. An
					// unknown id leaves the result null.
					ReportHeaderBean report = ReportHeaderProcess.loadReportHeader(null, reportId);
					if (report != null) {
						reportUuid = report.getPublishUUID();
					}
				}
			}
			// Null is not cached, so each call without a UUID repeats the lookup.
			if (reportUuid != null) {
				request.setAttribute(reportUuidKey, reportUuid);
			}
		}
		return reportUuid;
	}

	private ReportHeaderBean resolveReportHeader(HttpServletRequest request) throws ActionErrorsException {
		// Cached per request. A null header is not cached and is reloaded on every call.
		ReportHeaderBean report = (ReportHeaderBean) request.getAttribute(reportHeaderKey);
		if (report == null) {
			String reportUuid = resolveReportUuid(request);
			if (reportUuid != null) {
				report = ReportHeaderProcess.loadReportHeader(null, reportUuid);
				if (report != null) {
					request.setAttribute(reportHeaderKey, report);
				}
			}
		}
		return report;
	}

	private ContentManagementBean resolveCategory(HttpServletRequest request) throws ActionErrorsException {
		// The category comes from the report's org, category and subcategory codes. It is null
		// when the header is missing.
		ContentManagementBean cat = (ContentManagementBean) request.getAttribute(contentManagementKey);
		if (cat == null) {
			ReportHeaderBean report = resolveReportHeader(request);
			if (report != null) {
				cat = MIAdminProcess.loadCategory(null, report.getIpOrg(), report.getCategoryCode(),
						 report.getSubCategoryCode());
				if (cat != null) {
					request.setAttribute(contentManagementKey, cat);
				}
			}
		}
		return cat;
	}

	private boolean hasReportUuid(HttpServletRequest request) throws ActionErrorsException {
		String reportUuid = this.resolveReportUuid(request);
		if (reportUuid == null) {
			return false;
		} else {
			return true;
		}
	}
	
	private boolean isReportInOrgs(HttpServletRequest request) throws ActionErrorsException {
		ReportHeaderBean reportHeader = this.resolveReportHeader(request);
		if (reportHeader == null) {
			return false;  // This will be trapped later
		} else {
			Integer primaryOrg = resolvePrimaryOrg(request);
			Integer clientOrg = resolveClientOrg(request);
			if (!MIAdminProcess.validateOrgs(primaryOrg, clientOrg)) {
				return false;
			}
			// Neither org can be null here, because both resolve methods fall back to a default.
			return primaryOrg.equals(reportHeader.getIpOrg()) || clientOrg.equals(reportHeader.getIpOrg());
		}
	}
	
	private boolean needsAuthentication(HttpServletRequest request) {
		HttpSession session = request.getSession();
		// A stored authenticated flag always wins. Otherwise lowercase authenticate is read with
		// parseBoolean, so "true" in any case counts but "1" does not. Capitalised Authenticate
		// counts only as exactly "1".
		Boolean authenticated = (Boolean) session.getAttribute(MIRequireLoginAction.AUTHENTICATED_KEY);
		if (authenticated != null && authenticated) {
			// already authenticated
			return false;
		}
		if (request.getParameter("authenticate") != null) {
			return Boolean.parseBoolean(request.getParameter("authenticate"));
		} else {
			return "1".equals(request.getParameter("Authenticate"));
		}
	}
	
	private String buildReportUrl(HttpServletRequest request, boolean includeReportUuid) throws ActionErrorsException {
		StringBuilder url = new StringBuilder();
		// With false, the incoming query string is kept for replay after logon. With true, a
		// canonical URL is built from the resolved values, for example
		// ?reportUUID=abc&primaryOrg=1&clientOrg=1.
		url.append(SessionUtil.encodeURL(request.getServletPath(), request));
		if (includeReportUuid) {
			url.append("?reportUUID=").append(resolveReportUuid(request));
			url.append("&primaryOrg=").append(resolvePrimaryOrg(request));
			url.append("&clientOrg=").append(resolveClientOrg(request));
		} else {
			String query = request.getQueryString();
			if (query != null && query.length() > 0) {
				url.append("?").append(query);
			}
		}
		MIAdminProcess.appendOrgUrlParameters(url, resolveClientOrg(request));
		return url.toString();
	}
	
	private boolean isSessionLoggedOn(HttpSession session) {
		SessionBean bean = (SessionBean) session.getAttribute("SessionData");
		if (bean == null) {
			return false;
		} else {
			return bean.isLoggedOn();
		}
	}

	/**
	 * primaryOrg is tried before Org; the result is never null and is always cached.
	 */
	private Integer resolvePrimaryOrg(HttpServletRequest request) {
		Integer primaryOrg = (Integer) request.getAttribute(primaryOrgKey);
		if (primaryOrg == null) {
			try { primaryOrg = Integer.valueOf(request.getParameter("primaryOrg")); } catch (Exception ex) {}
			if (primaryOrg == null) {
				try { primaryOrg = Integer.valueOf(request.getParameter("Org")); } catch (Exception ex) {}
			}
			if (primaryOrg == null) {
				primaryOrg = defaultOrg;
			}
			request.setAttribute(primaryOrgKey, primaryOrg);
		}
		return primaryOrg;
	}

	/**
	 * clientOrg is tried before ClientOrg, falling back to the primary org. The result is always
	 * cached.
	 */
	private Integer resolveClientOrg(HttpServletRequest request) {
		Integer clientOrg = (Integer) request.getAttribute(clientOrgKey);
		if (clientOrg == null) {
			try { clientOrg = Integer.valueOf(request.getParameter("clientOrg")); } catch (Exception ex) {}
			if (clientOrg == null) {
				try { clientOrg = Integer.valueOf(request.getParameter("ClientOrg")); } catch (Exception ex) {}
			}
			if (clientOrg == null) {
				clientOrg = resolvePrimaryOrg(request);
			}
			request.setAttribute(clientOrgKey, clientOrg);
		}
		return clientOrg;
	}

	private boolean canRunAsGuest(HttpServletRequest request) throws ActionErrorsException {
		// Every condition must hold for a guest run: direct reports on for the org, web services
		// licensed, a guest role, an UNSECURE category, an UNSECURE view for non-SQL JAVA reports,
		// and CORPORATE external access.
		Integer primaryOrg = resolvePrimaryOrg(request);

		// need direct reports turned on
		try {
			// Exceptions from the org cache are caught and ignored, so a failed lookup does not by
			// itself deny a guest run. The licence check below behaves the same way.
			if (!"ON".equals(OrgCache.getInstance().getOrgParm(primaryOrg, "ALLOWDIRECTREPORTS"))) {
				return false;  // org must allow direct reports
			}
		} catch (Exception e2) {
			// error in cache
		}

		// need web services turned on
		try {
			if (!LicenceControl.getInstance().webservicesAllowed()) {
				return false;  // must allow web services
			}
		} catch (Exception e2) {
			// ignore licence errors
		}

		// need a guest role setup
		if (MIAdminProcess.getGuestRole(primaryOrg) == null) {
			return false; // must have a guest role
		}

		// Category must allow unsecure access
		ContentManagementBean category = resolveCategory(request);
		if (category == null) {
			return false; // not found !
		}
		if (!"UNSECURE".equals(category.getLoginAccessCode())) {
			return false; // category must allow unsecure login access
		}
		// The header is non-null here, because execute returns failure earlier when it cannot be
		// resolved.
		ReportHeaderBean report = resolveReportHeader(request);
		if ("JAVA".equals(report.getActionFamilyCode())) {
			ReportViewBean view = ViewCache.getInstance().getReportView(null, report.getViewId());
			// The view access check is skipped for SQLREPORT views and when the view is not found.
			if (view != null && !"SQLREPORT".equals(view.getViewTypeCode())) {
				if (!"UNSECURE".equals(view.getAccessCode())) {
					return false; // view must allow unsecure access
				}
			}
		}

		if (!"CORPORATE".equals(report.getExternalAccessCode())) {
			return false; // report external access must be corporate
		}

		// Is ok to run
		return true;
	}

	private void loginAsGuest(HttpServletRequest request) throws ActionErrorsException {
		// Check if already logged on
		SessionBean sessionBean = (SessionBean) request.getSession().getAttribute("SessionData");
		// An existing guest role means a guest logon already happened in this session, so it is
		// not repeated.
		if (sessionBean != null) {
			if (sessionBean.getCurrRole() != null && sessionBean.getCurrRole().isGuest()) {
				return; // been here already
			}
		}
		Integer primaryOrg = resolvePrimaryOrg(request);
		Integer clientOrg = resolveClientOrg(request);
		LogonForm logonForm = new LogonForm();
		logonForm.setOrg(primaryOrg);
        LogonProcess logonProcess = new LogonProcess();
        ActionErrors errors = logonProcess.guestLogin(logonForm, true, request.getRemoteAddr(), false);
        if (errors != null) {
            throw new ActionErrorsException(errors);
        } else {
            sessionBean = logonForm.getSession();
        }
        // The client org must be set on the session before access is refreshed, because MIForm's
        // org is later taken from it.
        sessionBean.setPersonSearchIpOrg(clientOrg);
		errors = LogonProcess.refreshUserAccessYellowfin(null, sessionBean);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		// execute puts MIForm in the session before this is called.
		MIForm miForm = (MIForm) request.getSession().getAttribute("MIForm");
		miForm.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
		miForm.setIpPrimaryOrg(sessionBean.getOrgBean().getIpOrg());
		miForm.setIpOrg(sessionBean.getPersonSearchIpOrg());
		// Set browser type and version in session
		sessionBean.setBrowserInfo(new BrowserInfo(request));
		request.getSession().setAttribute("SessionData", sessionBean);
	}
	
	/**
	 * User must be able to see this report to run it
	 */
	private boolean userCanRunReport(HttpServletRequest request) throws ActionErrorsException {
		// Deleted and ADHOC reports raise errors rather than returning false, so they end at the
		// failure page instead of reportentry.
		ReportHeaderBean report = resolveReportHeader(request);
		if (report == null) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"mi.text.report.not.found"));
		} else if ("DELETED".equals(report.getReportStatusCode())) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.report.deleted.msg"));			
		} else if ("ADHOC".equals(report.getRoleCode())) {
			logger.info("Adhoc reports can't be accessed externally");
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, 
					new ActionError("error.reports.run"));
		}
		// Must be logged on - doesn't have to be a valid role
        SessionBean sessionBean = (SessionBean) request.getSession().getAttribute("SessionData");
        if (sessionBean == null) {
			logger.info("SessionBean is not available");
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, 
					new ActionError("error.reports.run"));
        }
        // Refresh user access if necessary
        if (MIReportProcess.doesUserHavePrivateReportAccess(report.getReportId(), sessionBean.getPrsnBean().getIpPerson(), sessionBean)) {
    		// ok
        } else if (report.userHasReadAccess(sessionBean)) {
    		// ok
        } else {
        	// Access is refreshed only when both checks fail, and read access is checked once more
        	// afterwards.
        	ActionErrors errors = LogonProcess.refreshUserAccessYellowfin(null, sessionBean);
        	if (errors != null) {
    			logger.info("Error updating user access");
    			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, 
    					new ActionError("error.reports.run"));
        	}
        	if (!report.userHasReadAccess(sessionBean)) {
				return false;  // means user is not allowed to see this report
			}
        }
        
        // Must be the current org specified
		Integer reportOrg = null;
		// Only explicitly supplied org parameters are compared with the session. The defaulted org
		// values play no part here.
		try { reportOrg = Integer.valueOf(request.getParameter("primaryOrg")); } catch (Exception ex) {}
		if (reportOrg == null) {
			try { reportOrg = Integer.valueOf(request.getParameter("Org")); } catch (Exception ex) {}
		}
		if (reportOrg != null) {
			if (!reportOrg.equals(sessionBean.getOrgBean().getIpOrg())) {
				return false;
			}
		}
		
        // Must be the current publish org specified
        Integer publishOrg = null;
		try { publishOrg = Integer.valueOf(request.getParameter("clientOrg")); } catch (Exception ex) {}
		if (publishOrg == null) {
			try { publishOrg = Integer.valueOf(request.getParameter("ClientOrg")); } catch (Exception ex) {}
		}
		if (publishOrg != null) {
			if (!publishOrg.equals(sessionBean.getPersonSearchIpOrg())) {
				return false;
			}
		}

        // Is ok
		return true;
	}

	private void prepareReportWrapper(HttpServletRequest request) throws ActionErrorsException {
		// Get the report form
		MIForm miForm = (MIForm) request.getSession().getAttribute("MIForm");

		SessionBean sessionBean = (SessionBean) request.getSession().getAttribute("SessionData");
		if (sessionBean == null) {
			logger.info("SessionBean is not available");
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.run"));
		}

		/* The report wrapper in form may not be for this report */
		String reportUuid = this.resolveReportUuid(request);
		// reportUuid is non-null here, since execute stops earlier without one. A wrapper already
		// in the form is kept only when it holds this same report.
		if (miForm.getRwb() != null && miForm.getRwb().getReportHeader() != null
				&& reportUuid.equals(miForm.getRwb().getReportHeader().getPublishUUID())) {
			// miForm must be ok
		} else {
			ReportHeaderBean report = resolveReportHeader(request);
			ReportWrapperBean rwb = new ReportWrapperBean();
			ActionErrors errors = MIReportProcess.loadReport(null, report.getReportId(),
					rwb, sessionBean.getPersonSearchIpOrg());
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			miForm.setRwb(rwb);
			// A freshly loaded wrapper starts with no bookmark and no pending snapshot.
			rwb.setLastRunBookmarkId(null);
			rwb.setNextRunInstance(null);

			/* If not a guest run, see if there is a current view saved */
			if (!sessionBean.getCurrRole().isGuest()) {
				if (MIReportProcess.loadInstanceFilters(rwb, sessionBean.getPrsnBean().getIpPerson())) {
					// ZERO marks that a saved view for this person was loaded, as opposed to a
					// real bookmark id.
					rwb.setLastRunBookmarkId(Const.ZERO);
				}
			}
		}

		/* Save the report id for display */
		if (miForm.getRwb() != null && miForm.getRwb().getReportHeader() != null) {
			miForm.setDisplayReportId(miForm.getRwb().getReportHeader().getReportId());
		}
	}
	
	@SuppressWarnings("unchecked")
	private void applyBookmarkAndFilters(HttpServletRequest request) throws ActionErrorsException {
		// DEAL WITH BOOKMARK AND FILTERS

		MIForm miForm = (MIForm) request.getSession().getAttribute("MIForm");
		ReportWrapperBean rwb = miForm.getRwb();

		// bookmark can be by id or uuid
		Integer currentBookmark = null;
		// bookmarkId takes precedence; bookmarkUUID is used only when the id is missing or not
		// numeric.
		try { currentBookmark = Integer.valueOf(request.getParameter("bookmarkId")); } catch (Exception e) {}
		if (currentBookmark == null) {
			String bookmarkUuid = request.getParameter("bookmarkUUID");
			if (bookmarkUuid != null && bookmarkUuid.trim().length() > 0) {
				ReportInstanceBean reportInstance = BookmarkProcess.loadBookmarkByUUID(null, bookmarkUuid);
				if (reportInstance != null) {
					currentBookmark = reportInstance.getReportInstanceId();
				}
			}
		}
		// An id of ZERO is treated as no bookmark.
		if (currentBookmark != null && !Const.ZERO.equals(currentBookmark)) {
			// See if we can use this bookmark and set up report wrapper for it
			ActionErrors errors = BookmarkProcess.setupReportForBookmark(null, rwb, currentBookmark);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			rwb.setLastRunBookmarkId(currentBookmark);
		}

		// snapshot can be by id or uuid
		Integer currentSnapshot = null;
		try { currentSnapshot = Integer.valueOf(request.getParameter("snapshotId")); } catch (Exception e) {}
		if (currentSnapshot == null) {
			String snapshotUuid = request.getParameter("snapshotUUID");
			if (snapshotUuid != null && snapshotUuid.trim().length() > 0) {
				ReportInstanceBean reportInstance = BookmarkProcess.loadBookmarkByUUID(null, snapshotUuid);
				if (reportInstance != null) {
					currentSnapshot = reportInstance.getReportInstanceId();
				}
			}
		}
		// A snapshot only sets the instance for the next run; it does not change the wrapper's
		// bookmark.
		if (currentSnapshot != null && !Const.ZERO.equals(currentSnapshot)) {
			rwb.setNextRunInstance(currentSnapshot);
		}

		// Now see if there is any filter stuff to process
		Enumeration<String> em = request.getParameterNames();
		String name = null;
		Integer filterId = null;
		String filterUuid = null;
		String filterValue = null;
		ReportFilterBean filterBean = null;
		while (em.hasMoreElements()) {
			name = em.nextElement();
			// Names are matched case-insensitively, so Filter12 and FILTER12 also count.
			if (name.toLowerCase().startsWith("filter")) {
				// filter or filteruuid must be followed by a uuid or id
				if (name.toLowerCase().startsWith("filteruuid")) {
					// filteruuid is tested before filter because filter is its prefix. The UUID
					// keeps its original case, for example filterUUIDab12 looks up ab12.
					try { filterUuid = name.substring("filteruuid".length()); } catch (Exception ex) {continue;}
					filterBean = rwb.getPromptFilter(filterUuid);
				} else if (name.toLowerCase().startsWith("filter")) {
					// For example, filter12 becomes prompt filter id 12. Names without a numeric
					// suffix, and unknown filters, are skipped.
					try { filterId = Integer.valueOf(name.substring("filter".length())); } catch (Exception ex) {continue;}
					filterBean = rwb.getPromptFilter(filterId);
				}
				if (filterBean == null) {
					continue;
				}
				filterValue = request.getParameter(name);
				if ("BETWEEN".equals(filterBean.getColumnOperator()) || "NOTBETWEEN".equals(filterBean.getColumnOperator())) {
					// treat this as two values split by a two character separator
					int pos = filterValue.indexOf("\\|");
					// The separator is the two characters backslash and pipe, so 10\|20 sets 10
					// and 20. An empty value below marks the filter as ignored.
					if (pos < 0) {
						// okay, so treat as a single value
						filterBean.setValueDataOne(filterValue);
					} else {
						filterBean.setValueDataOne(filterValue.substring(0, pos));
						filterBean.setValueDataTwo(filterValue.substring(pos + 2));
					}
				} else {
					// any value is a single one
					filterBean.setValueDataOne(filterValue);
				}
				// Set ignore if no value was supplied
				filterBean.setIgnore(filterValue.length() == 0);
			}
		}
	}

	/**
	 * Each hide parameter wins over its disable alias. A value sets true only for "true" in any
	 * case, and anything else sets false. Absent parameters leave the session setting unchanged.
	 */
	private void applyDisplayOptions(HttpServletRequest request) throws ActionErrorsException {
		SessionBean session = (SessionBean) request.getSession().getAttribute("SessionData");
		String s;

		// Header
		s = request.getParameter("hideheader");
		if (s == null) s = request.getParameter("disableheader");
		if (s != null) session.setYfDisableHeader(new Boolean(s));

		// Footer
		s = request.getParameter("hidefooter");
		if (s == null) s = request.getParameter("disablefooter");
		if (s != null) session.setYfDisableFooter(new Boolean(s));

		// Logoff
		s = request.getParameter("hidelogoff");
		if (s == null) s = request.getParameter("disablelogoff");
		if (s != null) session.setYfDisableLogoff(new Boolean(s));

		// Side nav
		s = request.getParameter("hidesidenav");
		if (s == null) s = request.getParameter("disablesidenav");
		if (s != null) session.setYfDisableSideNav(new Boolean(s));

		// Toolbar
		s = request.getParameter("toolbar");
		if (s != null) session.setYfToolbar(new Boolean(s));
	}
	


} // class
