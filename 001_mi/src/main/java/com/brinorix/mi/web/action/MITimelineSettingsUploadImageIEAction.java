package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Class to upload images.
 * @see org.apache.struts.action.Action
 */
@SuppressWarnings("deprecation")
public final class MITimelineSettingsUploadImageIEAction extends Action {
	/**
	 * Revision control id.
	 */
	private static final String cvsRevision = "$Id: MITimelineSettingsUploadImageIEAction.java,v 1.1 2013/05/20 07:44:23 mlee Exp $";
	/**
	 * Logger instance.
	 */
	private static Logger logger = Logger.getLogger(MITimelineSettingsUploadImageIEAction.class.getName());

	/**
	 * Processing method.
	 * @param mapping Struts ActionMapping instance.
	 * @param form Struts ActionForm instance.
	 * @param request The HTTP request object.
	 * @param response The HTTP response object.
	 */
	public ActionForward execute(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		// Fields
		String forward = "success";
		HttpSession session = request.getSession();
		logger.info("MITimelineSettingsUploadImageIEAction entered");

		// Check authority
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}
		String authForward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (authForward != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(authForward, false);
		}

		// Find what we are trying to upload to
		String formName = request.getParameter("formName");
		if (!"LogonForm".equals(formName)) {
			formName = "TimelineForm";
		}
		request.setAttribute("formName", formName);
    	Object form2 = session.getAttribute(formName);

        // Handle submissions
        String action = request.getParameter("action");
        if (action == null) {
        	// No action, so clear image
        	try {
        		PropertyUtils.setProperty(form2, "profileImage", null);
        		forward = "success";
			} catch (Exception ex) {
				// Indicate error and return to parent
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
				saveErrors(request, errors);
				return mapping.findForward("failure");
			}        			
        } else if(action.equals("imageSelected")) {
	    	// Get new image to use as profile image
			ReportImageItemBean reportImage = new ReportImageItemBean();
			reportImage.setImageTypeCode("PROFILE");
			reportImage.setImageName("User profile image");

			// Parse image
			ActionErrors parseErrors = MIImageProcess.ParseImage(((TimelineForm)form).getImageUpload(), reportImage);
			if (parseErrors != null) {
	    		// Return errors
				saveErrors(request, parseErrors);
				return mapping.findForward("failure");
			} else {
				// Return resulting image
				forward = "success";
				try {
	        		PropertyUtils.setProperty(form2, "profileImage", reportImage);
				} catch (Exception ex) {
					// Indicate error and return to parent
					ActionErrors errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
					saveErrors(request, errors);
					return mapping.findForward("failure");
				}
			}
		}

        // Return control to opening form
    	logger.info("MITimelineSettingsUploadImageIEAction exiting");
		return mapping.findForward(forward);
	}
}
