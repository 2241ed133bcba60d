package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIReportExportImportProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIStoryboardThemeProcess;
import com.brinorix.mi.util.ImportUtil;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.xml.v4.ImportUtilV4;
import com.brinorix.util.ActionErrorsException;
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
 * Action class to upload and parse an admin import file
 */
public final class MIAdminImportAction extends Action {

	private static final String revisionId = "$Id$";

	static Category log = Category.getInstance(MIAdminImportAction.class.getName());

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
    @SuppressWarnings({"UnusedDeclaration", "SqlNoDataSourceInspection"})
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
		ActionErrors errors = null;
        String action = null;

		HttpSession session = request.getSession();
		log.info("MIAdminImportAction entered");

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		// A missing SessionBean is replaced by an empty one so the logon check always has a bean
		// to test. The new bean is not stored in the session.
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}

        // Check that this user is logged on and has the correct function
		String actionText = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		// A non-null result is the path to go to instead, shown with the errors the check left on
		// the session bean. False makes it a forward, not a redirect.
		if (actionText != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(actionText, false);
		}

        // Check session token
		if (!isTokenValid(request)) {
			// A stale or repeated submission is rejected. A fresh token is saved before returning
			// to the input page, so the next submit from that page can pass.
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		MIForm myform = (MIForm) form;
		action = request.getParameter("action");
		log.debug("==> Requested action: " + action);

		if (action.equals("upload")) {
			// Each early return in this action saves a new token so the page shown next can submit
			// again. A request with no file, or a zero-byte file, never reaches parsing.
			if (myform.getUpload() == null) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.file.notfound"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			if (myform.getUpload().getFileSize() == 0) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.file.zerolength"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			// The version is checked before parsing. Unknown or newer-major files are refused with
			// an error. Newer-minor files, and files from an older or newer application version,
			// go to the "warn" page with the message key in WarningKey and are not parsed in this
			// request. Any other result falls through to parsing.
			MIReportExportImportProcess.ImportVersionCheck chk = MIReportExportImportProcess.checkImportVersion(myform.getUpload());
			switch(chk) {
				case VERSION_UNKNOWN:
					// Parsing Error in the selected file
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.import.xmlformat"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
                case VERSION_MAJOR_FUTURE:
                    errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.import.xmlversion"));
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("success");
                case VERSION_MINOR_FUTURE:
                    request.setAttribute("WarningKey", "mi.text.import.minorversion.msg");
                    saveToken(request);
                    return mapping.findForward("warn");
                case APPVERSION_PAST:
                    request.setAttribute("WarningKey", "mi.text.import.appversion.past.msg");
                    saveToken(request);
                    return mapping.findForward("warn");
                case APPVERSION_FUTURE:
                    request.setAttribute("WarningKey", "mi.text.import.appversion.future.msg");
                    saveToken(request);
                    return mapping.findForward("warn");
                default:
			}

			try {
				// Parse errors arrive as ActionErrorsException and are shown on the "success"
				// page. Version 4 parsers also need initialiseImport with the form before
				// validation.
				ImportUtil importUtil = MIReportExportImportProcess.parseImportFile(myform.getUpload());
				myform.setImportUtil(importUtil);
				if(importUtil instanceof ImportUtilV4) {
					((ImportUtilV4) importUtil).initialiseImport(myform);
				}
			} catch (ActionErrorsException ae) {
				// Parsing Error in the selected file
				// Display a success page with the errors
				saveErrors(request, ae.getErrors());
				saveToken(request);
				return mapping.findForward("success");
			}
			// A file that parses but holds no importable objects is reported as empty.
			if (myform.getImportUtil().getImportObjects().size() == 0) {
				// Nothing to import in the selected file
				// Display a success page with the errors
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.import.empty"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}

			// Validation always starts at the first item.
			myform.setImportIndex(0);

			// Load the Report Data Sources into the Form
			errors = MIReportProcess.loadDataSources(myform, sessionBean);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Load the corporate Tabs
            try {
				myform.setCorpTabList(DashboardProcess.loadCorpTabsAndCheckSecurity(
					null, sessionBean, null, false));
			} catch (ActionErrorsException ae) {
				saveErrors(request, ae.getErrors());
				saveToken(request);
				return mapping.findForward("failure");
			}
			// Load the Report ID to name mapping into the Form
			errors = MIReportProcess.loadCorporateReports(myform);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

            // Load the list of report images and text items for the selected organisation
			errors = MIImageProcess.loadImages(
				null,
				myform.getIpPrimaryOrg(), myform.getIpOrg(), null, null,
				myform.getMapItems());
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Get list of geographic layers for each map image
            for (ReportImageItemBean rii : myform.getMapItems()) {
                // Only items whose type code is MAP get layers. A null type code is skipped
                // because the constant is compared first.
                if ("MAP".equals(rii.getImageTypeCode())) {
                    errors = MIImageProcess.loadLayers(null, rii, false);
                    if (errors != null) {
                        saveErrors(request, errors);
                        saveToken(request);
                        return mapping.findForward("failure");
                    }
                }
            }

			// Get the StoryBoard Themes for the Organisation
			myform.getThemesForSelection().clear();
			// Themes use the org from the session bean, while the images above use the orgs held
			// on the form.
			errors = MIStoryboardThemeProcess.getThemesForOrg(null, sessionBean.getPersonSearchIpOrg(), myform.getThemesForSelection());
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Display the main validation & import page
			action = "MIAdminImportValidate";
		} else if (action.equals("import")) {

			// Reparse the selected file
			try {
				// Re-parses the upload still held on the form. Unlike the upload branch, no
				// version check is made. Version 4 parsers are initialised with the form as there.
				myform.setImportUtil(MIReportExportImportProcess.parseImportFile(
						myform.getUpload()));
				if(myform.getImportUtil() instanceof ImportUtilV4) {
					((ImportUtilV4) myform.getImportUtil()).initialiseImport(myform);
				}
			} catch (ActionErrorsException ae) {
				// Parsing Error in the selected file
				// Display a success page with the errors
				saveErrors(request, ae.getErrors());
				saveToken(request);
				return mapping.findForward("success");
			}
			if (myform.getImportUtil().getImportObjects().size() == 0) {
				// Nothing to import in the selected file
				// Display a success page with the errors
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.import.empty"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}

			myform.setImportIndex(0);

			// Load the Report Data Sources into the Form
			errors = MIReportProcess.loadDataSources(myform, sessionBean);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Load the corporate Tabs
            try {
				myform.setCorpTabList(DashboardProcess.loadCorpTabsAndCheckSecurity(
					null, sessionBean, null, false));
			} catch (ActionErrorsException ae) {
				saveErrors(request, ae.getErrors());
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Load the Report ID to name mapping into the Form
			errors = MIReportProcess.loadCorporateReports(myform);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

            // Load the list of report images and text items for the selected organisation
			errors = MIImageProcess.loadImages(
				null,
				myform.getIpPrimaryOrg(), myform.getIpOrg(), null, null,
				myform.getMapItems());
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Get list of geographic layers for each map image
            for (ReportImageItemBean rii : myform.getMapItems()) {
                if ("MAP".equals(rii.getImageTypeCode())) {
                    errors = MIImageProcess.loadLayers(null, rii, false);
                    if (errors != null) {
                        saveErrors(request, errors);
                        saveToken(request);
                        return mapping.findForward("failure");
                    }
                }
            }

			// Get the StoryBoard Themes for the Organisation
			myform.getThemesForSelection().clear();
			errors = MIStoryboardThemeProcess.getThemesForOrg(
					null, sessionBean.getPersonSearchIpOrg(), myform.getThemesForSelection());
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Display the main validation & import page
			action = "MIAdminImportValidate";
		} else if (action.equals("close")) {
			// Forward name for the admin console.
			action = "MIAdminConsole";
		}

		saveToken(request);

		log.info("MIAdminImportAction exiting with action: " + action);
		// Any other action value is used unchanged as the forward name.
		return mapping.findForward(action);
	}

}
