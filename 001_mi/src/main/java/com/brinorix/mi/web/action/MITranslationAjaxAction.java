package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Class to handle the Ajax requests for the translation control (import).
 * @see org.apache.struts.action.Action
 */
@SuppressWarnings("deprecation")
public final class MITranslationAjaxAction extends AjaxAction {
	/**
	 * Logger instance.
	 */
	private static final Logger logger = Logger.getLogger(MITranslationAjaxAction.class);
	
	/**
	 * Processing method.
	 * @param mapping Struts ActionMapping instance.
	 * @param form Struts ActionForm instance.
	 * @param request The HTTP request object.
	 * @param response The HTTP response object.
	 */
	protected AjaxResult runAction(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// Fields
		String resultText = null;
		String contentType = "text/xml";
		String forward = null;

		// Get session and form
		SessionBean sessionBean = (SessionBean) request.getSession().getAttribute("SessionData");
		MIForm	efForm = (MIForm) form;

		// Next step of translation
		String action =  request.getParameter("action");
		logger.debug("==> Requested action: " + action);
		if (action.equals("stepTwoImport")) {
			String subAction = request.getParameter("subAction");
			String[] options = subAction.split("\\|");
			ArrayList<String> selectOptions = new ArrayList<String>(Arrays.asList(options)); //NOSONAR - added to form
			efForm.setSelectList(selectOptions);
			if (selectOptions.size() < 1 || "".equals(selectOptions.get(0))) {
			    ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.translation.next")); //NOSONAR - rethrow thrown
				throw new ActionErrorsException(errors);
			}
			TranslationProcess translationProcess = new TranslationProcess();
			translationProcess.loadInformationForExport(efForm, sessionBean);
			return AjaxResult.createRedirect("/includes/TranslationExport.jsp", false);
		} else if (action.equals("translationInformation")) {
		    return AjaxResult.createRedirect("/includes/TranslationInformation.jsp", false);
		}

		// Return XML results
		return AjaxResult.createResult(resultText, contentType);
	}
	
	/**
	 * @return whether a logged on session is required.
	 */
	protected boolean checkLogon() {
		return true;
	}
	
	/**
	 * @return desired logon function.
	 */
	protected String checkLogonFunction() {
		return null;
	}
}
