/*
 * Handles the user import page: it works out the licence state, checks logon and the Struts
 * transaction token, then acts on the "action" request parameter. On "upload" the file is passed
 * to MIAdminProcess.importUsers together with a map that collects the results, and a clean import
 * puts that map in the request as "UploadResults" and forwards to "success". Import errors send
 * the user back to the input page. Any action value that no branch rewrites is used directly as
 * the forward name. Every return except the logon redirect saves a new token first.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;

import java.io.IOException;
import java.util.HashMap;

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
* Action class for importing users from an uploaded file.
 */
public final class MIUserImportAction extends Action {
	
    private static final String revisionId = "$Id: MIUserImportAction.java,v 1.3 2011/08/25 00:51:51 devuser1 Exp $";
    
	static Category log = Category.getInstance(MIUserImportAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		SessionBean sb = null;
		HttpSession session = request.getSession();

		log.info("MIUsersAction entered" );

		// Determine current licence state
		LicenceControl licCtl = null;
		// invalidLic becomes true when the licence control cannot be obtained or reports itself
		// invalid; it is used only to choose which logon check runs below.
		boolean invalidLic = false;
		try {
			licCtl = LicenceControl.getInstance();
		} catch (Exception e) {
			invalidLic = true;
		}
		if (!licCtl.isValid()) {
			invalidLic = true;
		}
		
		// Is a valid session established?
		sb = (SessionBean)session.getAttribute("SessionData");
		if (sb == null) {
			sb = new SessionBean();
		}

		// OK to cycle if licence is invalid just to diplay licence page
		String redirect = null;
		// With an invalid licence only the plain logon check runs, so the user can still reach the
		// licence page; otherwise the user must also hold the MIREPORT function. A non-null result
		// is the page to redirect to.
		if (invalidLic) {
			redirect = AuthUtil.checkLogon(sb, request, true);
		} else {
			redirect = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
		}
		if (redirect != null) {
			// "SessionData" is not valid, store error and display login page.
			saveErrors(request,sb.getErrors());
			return new ActionForward(redirect, false);
		}
		
		// A post whose token does not match is refused, which stops a resubmitted form from
		// importing twice; the token is reset and a new one saved so the next post from the input
		// page is accepted.
		if (!isTokenValid(request)) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.transaction.token"));
			saveErrors(request,errors);
			resetToken(request);
			saveToken(request);
			return (new ActionForward(mapping.getInput()));
		}

		// Allocate form data
		MIForm form2 = (MIForm) form;

		// The value of action picks the branch and, unless a branch replaces it, becomes the
		// forward name, so it must match a forward in the mapping.
		String action = request.getParameter("action");
		
		log.debug("==> Requested action: " + action);
		if (action.equals("upload")){

			// An upload that is missing or has an empty file name counts as zero length: the error
			// is shown on the "success" page and nothing is imported.
			if ((form2.getUpload() == null) || 
				(form2.getUpload().getFileName() == null) || 
				(form2.getUpload().getFileName().length() == 0)) {

				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.file.zerolength"));
				saveErrors(request,errors);
				saveToken(request);
				return (mapping.findForward("success"));
					
			} else {
				log.debug("The file is good");
				// Collect the import results
				HashMap tables = new HashMap<>();
				// A non-null result means the import failed; the results map is then not exposed.
				ActionErrors errors = MIAdminProcess.importUsers(form2.getUpload(), sb, tables);
				if (errors != null) {
					saveErrors(request, errors);
					resetToken(request);
					saveToken(request);
					return (new ActionForward(mapping.getInput()));
				} else {
					request.setAttribute("UploadResults", tables);
					action = "success";
				}
			}
			
		} else if (action.equals("cancel")) {
			action = "users";
		} else if (action.startsWith("topNav")) {
			// Removing the form stored in the session under the mapping's name means the next
			// visit from the top navigation starts with a new form.
			session.removeAttribute(mapping.getName());
		}
		// Save the form requested
		saveToken(request);
		
		log.info("MIUsersAction exiting with action: " + action );
		return(mapping.findForward(action));
	}
}
