package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIReportExportImportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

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
 * Action class for the admin import summary page
 */
public final class MIAdminImportSummaryAction extends Action {

	private static final String revisionId = "$Id$";

	static Category log = Category.getInstance(MIAdminImportSummaryAction.class.getName());

	/**
	 * Process an action request from the MIForm form
	 *
	 * @param mapping
	 *            The Struts mapping object that lead to this Action
	 * @param form
	 *            The current form, cast to MIForm
	 * @param request
	 *            The Http request we are processing
	 * @param response
	 *            The Http response we are creating
	 * @exception java.io.IOException
	 *                if an error occurs
	 * @exception javax.servlet.ServletException
	 *                if a servlet exception occurs
	 */
    @SuppressWarnings("UnusedDeclaration")
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
		String action = null;
		ActionErrors errors = null;

		HttpSession session = request.getSession();
		log.info("MIAdminImportSummaryAction entered");

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}

        // Check that this user is logged on and has the correct function
		String actionText = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (actionText != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(actionText, false);
		}

		// The form is cast before the token check because the failure path needs the parsed file's
		// version, when an ImportUtil is still on the form.
		MIForm myform = (MIForm) form;
        // Check session token
		if (!isTokenValid(request)) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
            // Return to the summary page matching the import file version
            actionText = null;
            // Only versions 1 and 4 have a summary page. With no import on the form, or any other
            // version, the token error is shown on the failure page.
            switch(myform.getImportUtil() == null ? 0 : myform.getImportUtil().getImportVersion()) {
                case 1: actionText = "/mi_admin_import_summary_v1.jsp"; break;
                case 4: actionText = "/mi_admin_import_summary_v4.jsp"; break;
                default: return mapping.findForward("failure");
            }
			return new ActionForward(actionText);
		}

		action = request.getParameter("action");
		log.debug("==> Requested action: " + action);

		if (action.equals("item")) {
            // Change the currently selected item
			myform.setImportIndex(Integer.parseInt(request.getParameter("subAction")));
			action = "MIAdminImportValidate";
		} else if (action.equals("cancel")) {
            // Cancel this import - remove the ImportUtil object
			myform.setImportUtil(null);
			myform.setImpCat(null);
			myform.setImpSubCat(null);
			action = "MIAdminImport";
		} else if (action.equals("import")) {
			// Import the items into the database by reading the parsed XML
			errors = MIReportExportImportProcess.importAdminItems(
				null, myform, sessionBean, request.getLocale());
			// On failure the parsed import stays on the form.
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
            // Cleanup the form
			myform.setImportUtil(null);
			myform.setImpCat(null);
			myform.setImpSubCat(null);
			// Signal that the Dashboard needs to reload its beans
			myform.setReloadDashboard(true);
			action = "importclose";
		}

		saveToken(request);

		log.info("MIAdminImportSummaryAction exiting with action: " + action);
		return mapping.findForward(action);
	}

}
