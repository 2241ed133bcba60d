package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.PasswordValidation;
import com.brinorix.web.action.AjaxAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ajax based action to support settings page.
 */
@SuppressWarnings("deprecation")
public class MITimelineSettingsAjaxAction extends AjaxAction {
	/**
	 * Revision control id.
	 */
	private static final String cvsRevision = "$Id: MITimelineSettingsAjaxAction.java,v 1.5 2013/10/14 04:14:43 kbrown Exp $";
	/**
	 * Logger instance.
	 */
	private static final Logger logger = Logger.getLogger(MITimelineSettingsAjaxAction.class.getName());

	/**
	 * Perform action.
	 * @param mapping Struts ActionMapping instance.
	 * @param form Struts ActionForm instance.
	 * @param request The HTTP request object.
	 * @param response The HTTP response object.
	 */
	protected AjaxResult runAction(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		SessionBean sessionBean = (SessionBean) request.getSession().getAttribute("SessionData");
		TimelineForm timelineForm = (TimelineForm) form;
		
		// Get action
		String action = request.getParameter("action");
		logger.debug("Action: " + action);

		// Carry out action
		if (action.equals("preUploadImage")) {
			// Clear any previously selected image
			timelineForm.setProfileImage(null);
			
			// Show upload popup
			return AjaxResult.createRedirect("/includes/timeline/SettingsUploadImage.jsp", false);
		} else if(action.equals("imageSelected")) {
	    	// Get new image to use as profile image
			ReportImageItemBean reportImage = new ReportImageItemBean();
			reportImage.setImageTypeCode("PROFILE");
			reportImage.setImageName("User profile image");
			reportImage.setIpOrg(timelineForm.getIpPrimaryOrg());
			
			// Parse image
			ActionErrors parseErrors = MIImageProcess.ParseImage(timelineForm.getImageUpload(), reportImage);
			throwErrors(parseErrors);
			timelineForm.setProfileImage(reportImage);
			
			// Return HTML for settings open box
			return AjaxResult.createRedirect("/includes/timeline/SettingsUploadImage.jsp", false);
		} else if (action.equals("preChangePassword")) {
			// Show change password popup
			return AjaxResult.createRedirect("/includes/timeline/SettingsChangePassword.jsp", false);
		} else if (action.equals("updatePassword")) {
			// Update password
			ActionErrors errors = null;
			String password = request.getParameter("p");
			if (password == null) {
				password = "";
			}

			// Check password is valid
			ActionErrors validationErrors = PasswordValidation.generateActionErrors(PasswordValidation.validatePassword(
					null, sessionBean.getUserid(), password, true));
			JSONObject result = new JSONObject();
			if (validationErrors == null) {
				// Validated
				result.put("result", true);
				
				// Save new password
				errors = MIAdminProcess.updateUserPassword(
						timelineForm.getIpPrimaryOrg(),
						timelineForm.getIpOrg(),
						sessionBean.getPrsnBean().getIpPerson(),
						password,
						false);
				
				// Handle errors
				throwErrors(errors);
			} else {
				// Validation failed
				result.put("result", false);
				result.put("messages", new JSONArray(new ActionErrorsException(validationErrors).getErrorText()));
			}
			return AjaxResult.createResult(result.toString(), "application/json");
		}
		
		// Nothing returned
		return null;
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
		return "MIREPORT";
	}
}
