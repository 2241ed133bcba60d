/*
 * Prepares the translation export page. The licence state decides which access check runs. If
 * LicenceControl cannot be obtained or reports itself invalid, only a logon check is made;
 * otherwise the user must hold the ALLOWTRANSLATE function. On success it loads the languages for
 * the session's person-search organisation into the MIForm, preselects EXPORTALL and saves a token
 * before forwarding to "success".
 */
package com.brinorix.mi.web.action;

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
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MIPreTranslationExportAction extends Action {
	
	static Category logger = Category.getInstance(MIPreTranslationExportAction.class.getName());

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws IOException, ServletException {

		HttpSession session = request.getSession();
		logger.info("MIPreTranslationExportAction entered");

		int licCode = 0;
		String forward = null;
		boolean licViolation = false;
		LicenceControl licenceControl = null;

		// A licence problem only sets a flag; it does not stop the request, it just changes which
		// check runs below.
		try {
			licenceControl = LicenceControl.getInstance();
		}
		catch (Exception ex) {
			licViolation = true;
		}
		if (!licenceControl.isValid()) {
			licViolation = true;
		}

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		if (sessionBean == null) {
			// A new empty bean is used when the session has none, so the check below still has a
			// bean to test and to read errors from.
			sessionBean = new SessionBean();
		}
		HttpSession ses = null;

		forward = null;
		if (licViolation) {
			forward = AuthUtil.checkLogon(sessionBean, request, true);
		}
		else {
			forward = AuthUtil.checkLogonFunction(sessionBean, request, "ALLOWTRANSLATE");
		}

		// A non-null forward is the page chosen by the check, and the bean's errors go with
		// it.
		if (forward!=null) {
			saveErrors(request,sessionBean.getErrors());
			return (new ActionForward(forward,false));
		}

		MIForm miForm = (MIForm) form;

		TranslationProcess translationProcess = new TranslationProcess();

		/*
		 * Get the list of languages
		 */
		translationProcess.loadLanguages(miForm,sessionBean.getPersonSearchIpOrg());

		// Sets the reference-type radio to EXPORTALL as the page's initial choice.
		miForm.setRefTypeRadio("EXPORTALL");

		// Saves a transaction token in the session for the export submission to be checked
		// against.
		saveToken(request);

		logger.info("MIPreTranslationExportAction exiting");

		return mapping.findForward("success");
	}

}
