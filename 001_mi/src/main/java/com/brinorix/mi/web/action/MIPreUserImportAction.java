/*
 * Prepares the user import page. The licence state picks the access check: if the licence cannot
 * be obtained or is not valid, a plain logon check runs; otherwise the MIREPORT function check
 * runs. A failed check returns the page it names together with the bean's errors. On success any
 * upload held on the MIForm is cleared and a token is saved before forwarding to "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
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

public final class MIPreUserImportAction extends Action {
	private final static String revisionId = "$Id: MIPreUserImportAction.java,v 1.2 2007/07/09 08:39:26 asmith Exp $";

	static Category logger = Category.getInstance(MIPreUserImportAction.class.getName());

	public MIPreUserImportAction() {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession();

		logger.info("MIPreUsersAction entered");

		int licCode = 0;
		String forward = null;
		boolean licViolation = false;
		LicenceControl licenceControl = null;
		// Failing to obtain the licence only sets the flag; the flag then decides which check runs
		// below.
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
			// A new empty bean is used when the session has none, so the check and its errors
			// still have a bean to work with.
			sessionBean = new SessionBean();
		}
		HttpSession ses = null;
		forward = null;
		if (licViolation) {
			forward = AuthUtil.checkLogon(sessionBean, request, true);
		} else {
			forward = AuthUtil.checkLogonFunction(sessionBean, request,"MIREPORT");
		}
		if (forward != null) {
			saveErrors(request, sessionBean.getErrors());
			return (new ActionForward(forward, false));
		} else {
			MIForm miForm = (MIForm) form;
			// Clears any upload held on the form so the import page starts without a file.
			miForm.setUpload(null);
			saveToken(request);
		}
		logger.info("MIPreUsersAction exiting");
		return mapping.findForward("success");
	}
}
