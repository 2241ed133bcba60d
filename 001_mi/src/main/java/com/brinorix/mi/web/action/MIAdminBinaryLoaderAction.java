/*
 * Guards the binary loader page with the BINARYLOADER function check and the transaction-token
 * check. For "uploadFile" it validates the uploaded file's name before forwarding to "success",
 * and it forwards any other action by its own name.
 */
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
 * Admin Action class used to execute MI requests, for administrators.
 */

public class MIAdminBinaryLoaderAction extends Action {
	static Category log = Category.getInstance(MIAdminBinaryLoaderAction.class.getName());

	/**Constructs the MIAdminBinaryLoaderAction. */
	public MIAdminBinaryLoaderAction() {
		//do nothing
	}

	/**
	 * Returns the logon path, the input page on a stale token, "success" with an error for a bad
	 * upload, or the forward named by the action.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String action = null;
		HttpSession session = request.getSession();

		log.info("MIAdminBinaryLoaderAction entered");

		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb==null)
			sb = new SessionBean();

		// Without BINARYLOADER the user is forwarded, not redirected, to the path returned, with
		// the session bean's errors.
		String s = AuthUtil.checkLogonFunction(sb, request, "BINARYLOADER");
		if (s!=null) {
			saveErrors(request, sb.getErrors());
			return new ActionForward(s, false);
		}
		// A stale token is replaced and the input page is shown again with
		// error.transaction.token.
		if (!isTokenValid(request)) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		MIForm myForm = (MIForm) form;
		action = request.getParameter("action");
		ActionErrors errors;
		log.debug("==> Requested action: " + action);

		// Only the upload's name is checked here; its content is not read in this class.
		if (action.equals("uploadFile")) {
			//Check valid upload
			if (myForm.getUpload() == null ||
					myForm.getUpload().getFileName() == null ||
					myForm.getUpload().getFileName().length() == 0) {
				// No upload, a null name or an empty name counts as a missing field.
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.missing.field"));
				saveErrors( request, errors);
				saveToken( request);
				return ( mapping.findForward("success"));
			}

			//Check only Jar or YFP file allowed
			if (!myForm.getUpload().getFileName().toUpperCase().endsWith(".JAR") &&
					!myForm.getUpload().getFileName().toUpperCase().endsWith("YFP")) {
				// The name is upper-cased before the suffix test, so "plugin.jar" and "pack.yfp"
				// pass while "data.zip" gets error.plugin.filetype. Both upload errors forward to
				// "success".
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.plugin.filetype"));
				saveErrors( request, errors);
				saveToken( request);
				return ( mapping.findForward("success"));
			}

			// A valid upload forwards to "success", and the token is renewed first.
			action = "success";
		}

		//Return token to prevent double-inserts
		saveToken(request);

		log.info("MIAdminBinaryLoaderAction exiting with action: " + action);
		return (mapping.findForward(action));
	}
}
