/*
 * Prepares the report list page after the MIREPORT logon check. It resets the form's list type,
 * access filter and edit state, and gives each side panel a default open or closed state. It moves
 * pending session errors onto the request and settles the list view from the user's config, saving
 * that config when it changed. It then loads the reports. A failed config save or report load
 * forwards to "failure"; otherwise the action forwards to "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIPreReportsAction extends Action {

	private final static String rcsVersion = "$Id: MIPreReportsAction.java,v 1.40 2013/03/14 02:38:34 cwhite Exp $";
	static Category logger = Category.getInstance(MIPreReportsAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		ActionErrors errors = null;
		String userListView;
		boolean clearUserConfig = false;
		
		HttpSession session = request.getSession();
		MIForm miForm = (MIForm) form;
		
		logger.info("MIPreReportsAction entered");

		// Restrict access to this servlet
		SessionBean sb = (SessionBean) session.getAttribute("SessionData");

		// A guest role is treated like a missing session: it is replaced by a fresh empty bean
		// before the logon check.
		if (sb == null || sb.getCurrRole().isGuest()) {
			sb = new SessionBean();
		}

		String forward = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
		
		if (forward != null) {
			// Save the session errors to the request
			saveErrors(request,sb.getErrors());
			return new ActionForward(forward, false);
		}

		// Default list type and access filter
		miForm.setListType("SHOWALL");
		miForm.setFilterAccessCode("ALL");
		miForm.setReturnToEntry(MIForm.EntryPoint.REPORTLIST);

		miForm.setInEdit(false);

		// Only missing keys get defaults, so a panel the user already opened or closed keeps its
		// state. Favourites start open and the other panels start closed.
		if (!miForm.getToggleStatus().containsKey("divRightFavourites")) {
			miForm.getToggleStatus().put("divRightFavourites", "OPEN");
		}
		if (!miForm.getToggleStatus().containsKey("divRightInbox")) {
			miForm.getToggleStatus().put("divRightInbox", "CLOSED");
		}
		if (!miForm.getToggleStatus().containsKey("divRightAssoc")) {
			miForm.getToggleStatus().put("divRightAssoc", "CLOSED");
		}
		if (!miForm.getToggleStatus().containsKey("divRightDraft")) {
			miForm.getToggleStatus().put("divRightDraft", "CLOSED");
		}
		if (!miForm.getToggleStatus().containsKey("divRightRecent")) {
			miForm.getToggleStatus().put("divRightRecent", "CLOSED");
		}
		
		// Discard any previous form data
		miForm.setSelectList(null);
		miForm.setEditRhb(null);
		
		// Errors left in the session by an earlier request are moved to the request unless this
		// request already has its own, and are removed so they are shown once.
		if (request.getAttribute("org.apache.struts.action.ERROR") == null
				&& session.getAttribute("org.apache.struts.action.ERROR") != null) {
			request.setAttribute("org.apache.struts.action.ERROR", session.getAttribute("org.apache.struts.action.ERROR"));
			session.removeAttribute("org.apache.struts.action.ERROR");
		}
		
		// The saved preference is read only when no view is set or the view is thumbnails. Any
		// value other than FOLDER or LIST, null included, becomes FOLDER, is written back and
		// flags a save. For example, a saved THUMBNAILS on a desktop becomes FOLDER.
		if (miForm.getReportListView() == null
				|| miForm.getReportListView() == MIForm.ReportListView.THUMBNAILS) {
			userListView = sb.getUserConfigMap().get("REPORTLISTVIEW");

			if (!"FOLDER".equals(userListView) && !"LIST".equals(userListView)) {
				userListView = "FOLDER";
				sb.getUserConfigMap().put("REPORTLISTVIEW", userListView);
				clearUserConfig = true;
			}
			// userListView can only be FOLDER or LIST at this point.
			miForm.setReportListView(MIForm.ReportListView.valueOf(userListView));
		}

		// Runs after the block above. On a mobile device the form and the config are both set to
		// THUMBNAILS when either is not already THUMBNAILS. For example, a mobile user with LIST
		// saved gets LIST above, then THUMBNAILS here. When both are already THUMBNAILS, nothing
		// changes and no save is flagged.
		if (sb.getYfMobile() && (!MIForm.ReportListView.THUMBNAILS.equals(miForm.getReportListView())
				|| !MIForm.ReportListView.THUMBNAILS.toString().equals(sb.getUserConfigMap().get("REPORTLISTVIEW")))) {
			// Thumbnails by default if on a mobile device
			miForm.setReportListView(MIForm.ReportListView.THUMBNAILS);
			sb.getUserConfigMap().put("REPORTLISTVIEW", miForm.getReportListView().toString());
			clearUserConfig = true;
		}
		
		// The config is saved at most once per request, even when both blocks above changed it.
		if (clearUserConfig) {
			errors = MIUserProcess.saveUserConfig(sb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
		}

		// The report list, with the user's drafts, is read on each visit.
		errors = MIReportProcess.loadReports(miForm, sb);
		if (errors != null) {
			saveErrors(request, errors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		saveToken(request);

		logger.info("MIPreReportsAction exiting");
		return mapping.findForward("success");
	}
}
