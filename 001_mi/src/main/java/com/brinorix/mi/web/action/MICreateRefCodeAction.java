package com.brinorix.mi.web.action;

import com.brinorix.data.ReferenceCodeDescBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * Report Designer Create Reference Code action
 * 
 */
public final class MICreateRefCodeAction extends Action {

	/**
	 * Version-control keyword string; it is never read in this class.
	 */
	private static final String cvsRevisionId = "$Id: MICreateRefCodeAction.java,v 1.10 2013/12/11 00:58:19 jdoe Exp $";

	static Category log = Category.getInstance(MICreateRefCodeAction.class.getName());

	/**
	 * This is the action called from the Struts framework.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance.
	 * @param form
	 *            The optional ActionForm bean for this request.
	 * @param request
	 *            The HTTP request we are processing.
	 * @param response
	 *            The HTTP response we are creating.
	 * @throws java.io.IOException
	 *             if an input/output error occurs
	 * @throws javax.servlet.ServletException
	 *             if a servlet exception occurs
	 * @return forward Action forward
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)

	throws IOException, ServletException {

		SessionBean sessiondata = null;

		HttpSession session = request.getSession();

		String nextAction = null;

		log.info("MICreateRefCodeAction entered");
		/* Get session data (created or reloaded) */
		sessiondata = (SessionBean) session.getAttribute("SessionData");

		// A missing session bean is replaced by an empty one, so the logon check below always gets
		// a non-null bean.
		if (sessiondata == null) {
			sessiondata = new SessionBean();
		}

		/* Check person is logged on and has correct function */
		nextAction = AuthUtil.checkLogonFunction(sessiondata, request, "MIREPORT");
		// A non-null path means the logon or MIREPORT check failed. The session errors are saved
		// and the request is forwarded to that path.
		if (nextAction != null) {
			saveErrors(request, sessiondata.getErrors());
			// Logon actions forward to given path
			return new ActionForward(nextAction, false);
		}
		MIForm miForm = (MIForm) form;
		/*
		 * Check the request parameter to determine the method to call.
		 */
		String action = request.getParameter("action");
		log.debug("==> Requested action: " + action);

		// No action parameter is the first load of the page. It loads the value list and resets
		// all edit state.
		if (action == null) {
			log.debug("Path: " + mapping.getPath());

			// if defined, pre-populate the search parms with the definitions from the request parameters..
			String fieldName = request.getParameter("field");
			ReportFieldTemplateBean rftb = null;
			// Template keys are looked up upper-cased, so "region" and "REGION" find the same
			// template. A blank field name falls through to the prepopulate check.
			if (fieldName != null && fieldName.trim().length() > 0) {
				rftb = miForm.getTemplateMap().get(fieldName.toUpperCase());
			} else if ("true".equals(request.getParameter("prepopulate"))) {
				// No field name given. If specified, assume the view and tablename is pre-defined on the form..
				rftb = miForm.getRftb();
				// The form's current template is stamped with the current view id before its
				// values are loaded.
				rftb.setViewId(miForm.getRvb().getViewId());
			}

			if (rftb != null) {
				ActionErrors errors = MIReportProcess.loadDistinctValuesRef(null, miForm, rftb);
				if (errors != null) {
					saveErrors(request, errors);
					return mapping.findForward("failure");
				}
				// Rows sort by screen sort order, then by short description, ignoring case.
				UtilComparator compRegion = new UtilComparator(new String[] { "ScreenSortOrder", "ShortDescription" });
				compRegion.setCaseSensitive(false);
				UtilArray.sortList(miForm.getSearchResults(), compRegion);
			} else {
				// With neither a field nor prepopulate, the list is cleared.
				miForm.setSearchResults(null);
			}
			miForm.setRefShortDesc(null);
			/* Initialise the field lists */
			miForm.setReportChk(null);
			miForm.setRcdb(null);
			// An edit index of -1 means no row is being edited.
			miForm.setEdit(-1);
			nextAction = "success";
		} else if (action.equals("add") || action.equals("update")) {

			// Every row except the one being edited is compared by ref code, so an update may keep
			// its own code. On add the index is -1, so all rows are checked. Matching is
			// case-sensitive.
			int i = 0;
			ReferenceCodeDescBean work = null;
			for (i = 0; i < miForm.getSearchResults().size(); i++) {
				if (i != miForm.getEdit()) {
					work = (ReferenceCodeDescBean) miForm.getSearchResults().get(i);
					if (work != null && work.getRefCode() != null) {
						if (work.getRefCode().equals(miForm.getRcdb().getRefCode())) {
							ActionErrors errors = new ActionErrors();
							errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
									"error.referencecode.duplicate"));
							saveErrors(request, errors);
							// A duplicate goes back to the same page with the entry still on the
							// form.
							return mapping.findForward("success");
						}
					} else {
						// Rows without a ref code are skipped and only logged.
						log.warn("RefCode == null");
					}
				}
			}
			if (action.equals("add")) {
				miForm.getSearchResults().add(miForm.getRcdb());
			} else {
				miForm.getSearchResults().set(miForm.getEdit(), miForm.getRcdb());
			}
			// Re-sort the list
			Object[] os = miForm.getSearchResults().toArray();
			UtilArray.sortArray(os, new UtilComparator(new String[] { "ScreenSortOrder", "ShortDescription" },
					new byte[] { 0, 0 }, new String[] { null, null }));
			// Rewrapping in an ArrayList keeps the list growable for later add and removeAll
			// calls.
			miForm.setSearchResults(new ArrayList(Arrays.asList(os)));
			miForm.setEdit(-1);
			miForm.setRcdb(null);
			miForm.setReportChk(null);
			nextAction = "success";
		} else if (action.equals("edit") || action.equals("editCode")) {

			int idx = 0;
			if (action.equals("edit")) {
				String[] reportChk = miForm.getReportChk();
				// Only edit first entry selected
				if (reportChk == null || reportChk.length == 0) {
					ActionErrors errors = new ActionErrors();
					errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.noselection"));
					saveErrors(request, errors);
					return mapping.findForward("success");
				}
				// Checkbox values are list indices. Only the first checked row is edited, and a
				// non-numeric value throws NumberFormatException.
				idx = Integer.parseInt(reportChk[0]);
			} else {
				idx = Integer.parseInt(request.getParameter("subAction"));
			}
			ReferenceCodeDescBean workB = (ReferenceCodeDescBean) miForm.getSearchResults().get(idx);
			if (workB.getLanguageCode() == null) {
				// The default language is written onto the list row itself, before it is copied.
				workB.setLanguageCode("EN");
			}
			miForm.setEdit(idx);
			// The form edits a copy, so the list row only changes when "update" sets it back at
			// the edit index.
			miForm.setRcdb(workB.duplicate());
			nextAction = "success";
		} else if (action.equals("delete")) {

			String[] reportChk = miForm.getReportChk();
			if (reportChk == null || reportChk.length == 0) {
				ActionErrors errors = new ActionErrors();
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.noselection"));
				saveErrors(request, errors);
				return mapping.findForward("success");
			}
			// Remove through comparison
			List<ReferenceCodeDescBean> tempList = new ArrayList<ReferenceCodeDescBean>();
			int idx = 0;
			for (int i = 0; i < reportChk.length; i++) {
				idx = Integer.parseInt(reportChk[i]);
				tempList.add((ReferenceCodeDescBean) miForm.getSearchResults().get(idx));
			}
			// Remove from list
			miForm.getSearchResults().removeAll(tempList);
			/* Mark form for being reset when leave */
			miForm.setEdit(-1);
			miForm.setRcdb(null);
			miForm.setReportChk(null);
			nextAction = "success";
		} else if (action.equals("clear")) {
			miForm.setEdit(-1);
			miForm.setRcdb(null);
			miForm.setReportChk(null);
			nextAction = "success";
		} else if (action.equals("preAdd")) {
			miForm.setRcdb(null);
			miForm.getRcdb().setLanguageCode("EN");
			nextAction = "success";
		} else if (action.equals("submit")) {

			ActionErrors errors = MIReportProcess.createRefCode(miForm);

			if (errors != null) {
				saveErrors(request, errors);
				return mapping.findForward("failure");
			}
			// Only a successful save sets the form action to "close"; failures go to "failure".
			miForm.setAction("close");
			nextAction = "success";
		}

		log.info("MICreateRefCodeAction exiting with action: " + nextAction);
		return mapping.findForward(nextAction);
	}
}
