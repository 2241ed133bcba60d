/*
 * Prepares a report to be run and displayed. After the MIREPORT logon check it takes the MIForm
 * from the session, clears the previous result set and checks whether the user may run the report;
 * a refusal forwards to "reportentry" with an error. It then loads favourites, related reports,
 * bookmarks and history, each failure forwarding to "failure". Finally it stores a fresh report
 * context keyed by report id and forwards to "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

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

public class MIPreReportOutputAction extends Action {

	private final static Logger logger = Logger.getLogger(MIPreReportOutputAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		HttpSession session = request.getSession();
		logger.debug("MIPreReportOutputAction entered");

		// Restrict access to this servlet
		SessionBean sb = (SessionBean) session.getAttribute("SessionData");
		// An empty bean replaces a missing one, so the logon check receives a bean rather than
		// null.
		if (sb == null) {
			sb = new SessionBean();
		}

		ActionErrors errors = null;
		String forward = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
		if (forward != null) {
			saveErrors(request, sb.getErrors());
			return new ActionForward(forward);
		}

		// The form is read from the "MIForm" session attribute, not from the form argument, so the
		// report chosen in earlier requests is the one prepared.
		MIForm miForm = (MIForm) session.getAttribute("MIForm");
		ReportWrapperBean rwb = miForm.getRwb();

		// Clear any previous result set
		rwb.setResultSet(null);

		// Access is checked after the old result set is cleared, so a refused report leaves no
		// results on the wrapper.
		if (!checkReportAccess(miForm, rwb, sb)) {
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.reports.noaccess.run"));
			saveErrors(request, errors);
			saveToken(request);
			return mapping.findForward("reportentry");
		}

		errors = MIReportProcess.loadFavourites(miForm, sb);
		if (errors != null) {
			saveErrors(request, errors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		miForm.setDisplayReportId(rwb.getReportId());

		// Set the current report
		miForm.setCurrentRwb(rwb);
		miForm.setSearchBoxResults(null);

		// Errors left in the session by an earlier request are moved to the request, unless this
		// request already has its own. Removing them from the session means they are shown once.
		if (request.getAttribute("org.apache.struts.action.ERROR") == null
				&& session.getAttribute("org.apache.struts.action.ERROR") != null) {
			request.setAttribute("org.apache.struts.action.ERROR", session.getAttribute("org.apache.struts.action.ERROR"));
			session.removeAttribute("org.apache.struts.action.ERROR");
		}

		// Force the analytics filters to reload
		miForm.setReloadAnalyticFilters(true);
		miForm.setCurrentSlideId(null);

		// Clear any residue form data
		miForm.setMenuFieldId(null);
		miForm.setMenuFilterId(null);

		// Reset alert editing
		miForm.setEditAlerts(false);

		// Load the related reports
		errors = MIReportProcess.loadRelatedReports(null, rwb, sb, false);
		if (errors != null) {
			saveErrors(request, errors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		// Bookmarks and history are both looked up with the same person and organisation values
		// taken from the session bean.
		errors = BookmarkProcess.loadReportBookmarks(null, rwb, sb.getPrsnBean().getIpPerson(), sb.getPersonSearchIpOrg());
		if (errors != null) {
			saveErrors(request, errors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		ActionErrors errorsReportHistory = BookmarkProcess.loadReportHistory(null, rwb, sb.getPrsnBean().getIpPerson(), sb.getPersonSearchIpOrg());
		if (errorsReportHistory != null) {
			saveErrors(request, errorsReportHistory);
			saveToken(request);
			return mapping.findForward("failure");
		}

		// Resets the map of report contexts before the new context is stored. The context goes in
		// under the report id as a string; for example, id 42 gives the key "42".
		miForm.setReportContextMap(null);
		ReportContextSessionImpl reportContext = new ReportContextSessionImpl(rwb,
				request.getRemoteHost(), ReportRunner.RunMode.Report, sb);
		miForm.getReportContextMap().put(rwb.getReportId().toString(), reportContext);

		saveToken(request);

		logger.debug("MIPreReportOutputAction exiting");
		return mapping.findForward("success");
	}


	/**
	 * Returns false at the first rule the user fails, and true only when all three pass. The rules
	 * are: a PERSONAL report opened in edit mode needs private edit access; a non-ADHOC report
	 * needs READ through hasKBAccess or private report access; a JAVA report needs READ on its
	 * view.
	 */
	private boolean checkReportAccess(MIForm miForm, ReportWrapperBean rwb, SessionBean sb) throws ActionErrorsException {

		ReportHeaderBean rhb = rwb.getReportHeader();

		if (miForm.isInEdit()
				&& "PERSONAL".equals(rhb.getExternalAccessCode())
				&& !MIReportProcess.doesUserHavePrivateReportEditAccess(null, rhb.getReportId(),
						sb.getPrsnBean().getIpPerson())) {
			return false;
		}

		String subCategory = rhb.getSubCategoryCode();

		// Reports with the ADHOC role code skip the category check entirely.
		if (!"ADHOC".equals(rhb.getRoleCode())) {
			// A blank subcategory is checked as "INDEX". For example, category X with subcategory
			// "  " is checked as X/INDEX.
			if (subCategory == null || subCategory.trim().length() == 0) {
				subCategory = "INDEX";
			}
			if (!sb.hasKBAccess(rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(), subCategory, "READ") &&
					!MIReportProcess.doesUserHavePrivateReportAccess(rhb.getReportId(),
							sb.getPrsnBean().getIpPerson(), sb)) {
				return false;
			}
		}

		// Applies to every role code, ADHOC included.
		if ("JAVA".equals(rhb.getActionFamilyCode()) && !sb.hasRVAccess(rhb.getViewId(), "READ")) {
			return false;
		}

		return true;
	}
}
