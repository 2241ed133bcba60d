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

/**
 * This class prepares the licence administration page. When the licence is
 * invalid only a logon check is applied, otherwise access to the licence
 * function is required. Any earlier upload details are cleared from the form.
 */
public final class MIPreAdminLicenceAction extends Action {
	private static final String revisionTag = "$Id: MIPreAdminLicenceAction.java,v 1.2 2007/05/22 06:32:04 jdoe Exp $";
	static Category logger = Category.getInstance(MIPreAdminLicenceAction.class.getName());

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it). Return
	 * an <code>ActionForward</code> instance describing where and how control
	 * should be forwarded, or <code>null</code> if the response has already been
	 * completed.
	 * 
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The optional ActionForm bean for this request (if any)
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HttpSession session = request.getSession(); 
		logger.info("MIPreAdminLicenceAction entered");
		int invalid = 0;
		LicenceControl lc = null;
		
		// Interrogate the licence control to retrieve details on user licence
		try {
			lc = LicenceControl.getInstance();
		} catch (Exception e) {
			invalid = 1;
		}
		if (lc == null || lc.isValid() == false) invalid = 1;
		// Extract org and user id from session bean
		SessionBean sbs = (SessionBean)session.getAttribute("SessionData");
		if (sbs == null) sbs = new SessionBean();
		String forwardName = null;
		if (invalid != 0) {
			// If the licence information is invalid only check that the user is logged on
			forwardName = AuthUtil.checkLogon(sbs, request, true);
		} else {
			forwardName = AuthUtil.checkLogonFunction(sbs, request, "YFLICENCE");
		}
		
		if (forwardName != null) {
			this.saveErrors(request, sbs.getErrors());
			return new ActionForward(forwardName, true);
		}

		MIForm mif = (MIForm)form;
		// Clear any possible file upload details and reinitialise form fields
		mif.setUpload(null);
		mif.setData(null);
		mif.setResultMap(null);
		saveToken(request);
		
		
		logger.info("MIPreAdminLicenceAction exiting");
		return (mapping.findForward("success"));
	}
}
