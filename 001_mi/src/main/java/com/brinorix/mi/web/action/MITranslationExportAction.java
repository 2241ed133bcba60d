/*
 * Serves the translation admin page, choosing the step from the action parameter. It exports
 * templates for translation as a download, imports an uploaded translation, and moves between
 * admin pages. The licence decides which access check applies, and a Struts transaction token
 * guards every step. Export output is handed on as a PDFBean request attribute to the PDFoutput
 * forward. The MIForm carries the export type, search text and result map between requests.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;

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
 * Class to handle export of templates for translation.
 * @see org.apache.struts.action.Action
 */
@SuppressWarnings("deprecation")
public class MITranslationExportAction extends Action {
	
	/**
	 * Category is log4j's older logging class, of which Logger is a subclass.
	 */
	static Category logger = Category.getInstance(MITranslationExportAction.class.getName());
    
	/**
	 * Processing method.
	 * @param mapping Struts ActionMapping instance.
	 * @param form Struts ActionForm instance.
	 * @param request The HTTP request object.
	 * @param response The HTTP response object.
	 */
	public ActionForward execute(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		String authForward = null;
		HttpSession session = request.getSession();
		logger.info("MITranslationExportAction entered");

		// Check licence
		boolean isInvalidLicence = false;
		LicenceControl lic = null;
		try {
		    lic = LicenceControl.getInstance();
		} catch (Exception e) {
		    isInvalidLicence = true;
		}
		isInvalidLicence = !(lic.isValid());
		
		// Check authority
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		// An empty SessionBean stands in when none is in the session, so the auth checks and
		// saveErrors have an object to use.
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}
		// With a valid licence the MIREPORT function is required, while without one only a
		// logged-on session is checked.
		if (isInvalidLicence) {
		    authForward = AuthUtil.checkLogon(sessionBean, request, true);
		} else {
    		authForward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		}

		if (authForward != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(authForward, false);
		}

		// Check token
		String action = null;
		if (isTokenValid(request)) {
			MIForm miForm = (MIForm) form;
			action =  request.getParameter("action");

			// Carry out selected action
			logger.debug("==> Requested dashboardTabMapaction: " + action);
			if ("exportTranslation".equals(action)) {
				// Run export translation
				String type = miForm.getRefTypeRadio();
				String refType = null;
				// The radio value maps EXPORTCHANGED to CHANGED and EXPORTNONE to NONE; anything
				// else, null included, gives ALL.
				if ("EXPORTCHANGED".equals(type)) {
					refType = "CHANGED";
				} else if ("EXPORTNONE".equals(type)) {
					refType = "NONE";
				} else {
					refType = "ALL";
				}
				
				TranslationProcess translationProcess = new TranslationProcess();
				PDFBean templates = null;
                try {
					// The export is scoped by the session's person-search organisation.
					templates = translationProcess.exportTranslation(miForm, refType, sessionBean, sessionBean.getPersonSearchIpOrg());
                } catch (Exception e) {
                    // Any exception becomes a generic creation error shown on the page through
                    // success, with a new token.
                    logger.error("Error: " + e);
                    e.printStackTrace();
    				ActionErrors errors = new ActionErrors();
    				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.translation.creation"));
    				saveErrors(request, errors);
    				saveToken(request);
    				return mapping.findForward("success");
                }
				// This path returns before the token refresh below, and the file is sent through
				// the PDFoutput forward.
				request.setAttribute("PDFBean", templates);
				return mapping.findForward("PDFoutput");
			} else if (action.equals("uploadFile")) {
				// Run import translation after file upload
				TranslationProcess translationProcess = new TranslationProcess();
				ActionErrors errors = translationProcess.uploadFile(miForm, sessionBean.getPersonSearchIpOrg());
				// Import errors redisplay the page; on success the result map is reset and given a
				// translationMessage of ok for the page to show.
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				} else {
					miForm.setResultMap(null);
					miForm.getResultMap().put("translationMessage", "ok");
					action = "success";
				}
			} else if (action.equals("next")) {
				// next and close turn the action into forward names for other admin pages.
				action = "MIAdminExportSummary";
			} else if (action.equals("close")) {
				action = "MIAdminConsole";
			} else if (action.equals("searchReports")) {
				// Do nothing
				action = "success";
			} else if (action.equals("clearSearchReports")) {
				// Clearing the search text removes the report filter before the page is shown
				// again.
				miForm.setSearchText(null);
				action = "success";
			} else if (action.startsWith("topNav")) {
				// Clear results before leaving
				session.removeAttribute(mapping.getName());					
			}

			// Return results
			saveToken(request);
		} else {
			// Invalid token
			ActionErrors errors = new ActionErrors();
			// A missing or reused token shows an error, swaps in a new token and returns the user
			// to the mapping's input page.
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		logger.info("MITranslationExportAction exiting");
		// action now holds a mapped forward name, or the raw action name for topNav and any
		// unmatched value.
		return mapping.findForward(action);
	}
}
