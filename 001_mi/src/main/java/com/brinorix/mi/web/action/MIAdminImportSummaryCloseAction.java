package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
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
 * Action class to close the admin import summary
 */
public final class MIAdminImportSummaryCloseAction extends Action {

	private static final String revisionId = "$Id: MIAdminImportSummaryCloseAction.java,v 1.4 2011/08/25 00:51:51 devuser Exp $";

	static Category log = Category.getInstance(MIAdminImportSummaryCloseAction.class.getName());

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
		log.info("MIAdminImportSummaryCloseAction entered");

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		// A missing SessionBean is replaced by an empty one so the logon check always has a bean
		// to test.
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}

        // Check that this user is logged on and has the correct function
		String actionText = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (actionText != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(actionText, false);
		}

        // Check session token
		if (!isTokenValid(request)) {
			// On a stale token a new one is saved before returning to the input page, so a second
			// attempt from there can pass.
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

		// Only "close" clears the parsed import, and the category and subcategory on the form are
		// left as they are. Any other action value is used unchanged as the forward name.
		if (action.equals("close")) {
			myform.setImportUtil(null);
			action = "success";
		}

		// Saved on every normal exit so the next page carries a valid token.
		saveToken(request);

		log.info("MIAdminImportSummaryCloseAction exiting with action: " + action);
		return mapping.findForward(action);
	}

}
