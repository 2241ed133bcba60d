/*
 * Handles submissions from the timeline settings page, choosing the work from the action request
 * parameter: crop and store a profile image, delete it, switch tabs, save user settings or change
 * the password. Every request first needs a logon holding MIREPORT, then the USERPROFILE function,
 * then a valid Struts transaction token. The TimelineForm carries state between requests,
 * including the profile image an earlier upload request placed on it. Successful branches save a
 * fresh token and forward by name through the mapping.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.process.ProfilePasswordSaveProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.timeline.process.SettingsLoadProcess;
import com.brinorix.mi.timeline.process.SettingsSaveProcess;
import com.brinorix.mi.util.AvatarCache;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.PasswordValidation;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Personalise action class.
 * @see org.apache.struts.action.Action
 */
@SuppressWarnings("deprecation")
public final class MITimelineSettingsAction extends Action {
	/**
	 * Revision control id.
	 */
	private static final String cvsRevision = "$Id: MITimelineSettingsAction.java,v 1.18 2014/01/20 05:07:06 jsmith Exp $";
	/**
	 * Logger instance.
	 */
	private static Logger logger = Logger.getLogger(MITimelineSettingsAction.class.getName());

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
		String forward = null;
		// getSession() creates a session when none exists, so session is never null here.
		HttpSession session = request.getSession();
		logger.info("MITimelineSettingsAction entered");
		
		// Check authority
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		// Without session data an empty SessionBean stands in, so the checks below have an object
		// to inspect and its errors can still be saved.
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}
		// A non-null result is a path to send the user to in place of this action, and null lets
		// processing continue.
		String authForward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (authForward != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(authForward, false);
		} else if (!sessionBean.hasFunction("USERPROFILE")) { // exit if no permission to edit user profile
			// Users lacking USERPROFILE go back to the timeline entry page without any action
			// being run.
			return mapping.findForward("MITimelineEntry");
		}

		// Define form
		if (isTokenValid(request)) {
			TimelineForm timelineForm = (TimelineForm) form;
			String action =  request.getParameter("action");
			// Unhandled actions forward by their own name
			forward = action;

			logger.debug("==> Requested action: " + action);
			if ("saveProfileImage".equals(action)) {
				
					// Cut out shape and upload
					String imageJSON = request.getParameter("subAction");
					// subAction carries a JSON object with integer x, y, width and height, and any
					// parse error or missing key returns failure with a fresh token.
					int newX = 0;
					int newY = 0;
					int newWidth = 0;
					int newHeight = 0;
					try {
						JSONObject imageData = new JSONObject(imageJSON);
						newX = imageData.getInt("x");
						newY = imageData.getInt("y");
						newWidth = imageData.getInt("width");
						newHeight = imageData.getInt("height");
						
					} catch (Exception ex) {
						ActionErrors errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}
					
					// The scale matches a view whose longer side is at most 400 pixels. An 800 by
					// 600 image gives scale 400 / 800 = 0.5, so a crop at x = 50 with width 200
					// becomes x = 100 with width 400 in the original. Images of 400 or less keep
					// scale 1, and a square image is scaled by its height.
					int origWidth = timelineForm.getProfileImage().getImageWidth();
					int origHeight = timelineForm.getProfileImage().getImageHeight();
					double scale = 1;
					if (origWidth > origHeight) {
						if (origWidth > 400) {
							scale = (double)400 / origWidth;
						}
					} else {
						if (origHeight > 400) {
							scale = (double)400 / origHeight;
						}
					}
					
					// Upload pic
					ActionErrors errors = MIUserProcess.uploadProfilePic(null, sessionBean.getPrsnBean().getIpPerson(),
							timelineForm.getProfileImage(),
							(int)(newX / scale),
							(int)(newY / scale),
							(int)(newWidth / scale),
							(int)(newHeight / scale));
					// Upload errors are shown on the settings page through the success forward,
					// with a new token so the form can be sent again.
					if (errors != null) {
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("success");
					} else {
						// Replace cached version with latest
						AvatarCache.getInstance().removeCachedImageForUser(sessionBean.getPrsnBean().getIpPerson());
						
						// Transfer to form for display on page
						try {
							// Reloading from storage replaces the uploaded image on the form with
							// the stored one, and a load failure arrives as an
							// ActionErrorsException.
							timelineForm.setProfileImage(SettingsLoadProcess.loadProfileImage(null, sessionBean.getPrsnBean().getIpPerson()));
						} catch (ActionErrorsException ex) {
							saveErrors(request, ex.getErrors());
							saveToken(request);
							return mapping.findForward("failure");
						}
						
						forward = "success";
					}
			} else if ("deleteProfileImage".equals(action)) {
				// Delete image
				ActionErrors errors = MIUserProcess.removeProfilePic(null, sessionBean.getPrsnBean().getIpPerson());
				// On success both the form image and the cached avatar are cleared, so the old
				// picture is not shown again.
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				} else {
					// Clear form image 
					timelineForm.setProfileImage(null);

					// Remove cached avatar
					AvatarCache.getInstance().removeCachedImageForUser(sessionBean.getPrsnBean().getIpPerson());
					forward =  "success";
				}
			} else if ("switchTab".equals(action)) {
				String subAction = request.getParameter("subAction");
				if ("timeline".equals(subAction)) {
					// For the timeline tab, a form whose subject differs from its own person is
					// redirected to the pre-timeline page for that subject.
					if (!timelineForm.getSubjectIpPerson().equals(timelineForm.getIpPerson())) {
						// Personal timeline, so reload tabs
						return new ActionForward("/MIPreTimeline.i4?id=" + timelineForm.getSubjectIpPerson(), true);
					}
				}
				// Any other tab forwards by the subAction name, so each tab needs a forward of
				// that name in the mapping.
				forward = subAction;
			} else if ("save".equals(action)) {
				
				// Save new settings
				ActionErrors errors = SettingsSaveProcess.saveUserSettings(timelineForm, sessionBean, request.getLocale(), false);
				// Save errors redisplay the page through success with a new token.
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				} else {
					// Set locale
					if (sessionBean.isMultiLanguage() && sessionBean.getPreferredLanguage() != null && sessionBean.getPreferredLanguage().trim().length() > 0) {
						// The locale is chosen in order: the preferred language when
						// multi-language is on and that language is non-blank, then the browser
						// locale, then the JVM default. It is stored under the Struts locale key
						// in the session so later pages use it.
						request.getSession().setAttribute(org.apache.struts.Globals.LOCALE_KEY, UtilString.generateLocaleFromString(sessionBean.getPreferredLanguage()));
					} else if (request.getLocale() != null) {
						request.getSession().setAttribute(org.apache.struts.Globals.LOCALE_KEY, request.getLocale());
					} else {
						request.getSession().setAttribute(org.apache.struts.Globals.LOCALE_KEY, Locale.getDefault());
					}
					
					// Show saved notification
					request.setAttribute("TimelineSettingsSaved", Boolean.TRUE);
					forward =  "success";
				}
			} else if ("savePassword".equals(action)) {
				// Check password validity
			    String newPassword = request.getParameter("subAction");
				// A missing subAction becomes empty, so validation reports an invalid password
				// rather than receiving null.
				if (newPassword == null) {
					newPassword = "";
				}
				// The password that is validated and later stored is the subAction parameter, not
				// the form's newPassword fields.
				ActionErrors validationErrors = PasswordValidation.generateActionErrors(PasswordValidation.validatePassword(
						null, sessionBean.getUserid(), newPassword, true));
				if (validationErrors != null) {
					saveErrors(request, validationErrors);
					// The password fields are blanked on each exit from this branch so they are
					// not written back into the page.
					timelineForm.setNewPassword(null);
					timelineForm.setNewPassword2(null);
					timelineForm.setCurrentPassword(null);
					return mapping.findForward("success");
				}
				
				// Check that current passwords is correct
				ProfilePasswordSaveProcess testProcess = new ProfilePasswordSaveProcess();
				HashMap passwordDetails = new HashMap();
				// Checks the form's current password for the user id within the session's
				// organisation, with newPassword2 passed as well and passwordDetails handed over
				// empty.
				ActionErrors loadErrors = testProcess.process(
					timelineForm.getCurrentPassword(),
					timelineForm.getNewPassword2(),
					sessionBean.getOrgBean().getIpOrg(),
					sessionBean.getUserid(),
					passwordDetails);
				if (loadErrors != null) {
					saveErrors(request, loadErrors);
					saveToken(request);
					request.setAttribute("passwordIncorrect", true);
					timelineForm.setNewPassword(null);
					timelineForm.setNewPassword2(null);
					timelineForm.setCurrentPassword(null);
					return mapping.findForward("success");
				}
				
				// Change password for user
				loadErrors = MIAdminProcess.updateUserPassword(
						timelineForm.getIpPrimaryOrg(),
						timelineForm.getIpOrg(),
						sessionBean.getPrsnBean().getIpPerson(),
						newPassword,
						false);
				// A failed update is reported the same way as an incorrect current password.
				if (loadErrors != null) {
					saveErrors(request, loadErrors);
					saveToken(request);
					request.setAttribute("passwordIncorrect", true);
					timelineForm.setNewPassword(null);
					timelineForm.setNewPassword2(null);
					timelineForm.setCurrentPassword(null);
					return mapping.findForward("success");
				}
				
				// Show saved notification
				request.setAttribute("passwordChanged", true);
				timelineForm.setNewPassword(null);
				timelineForm.setNewPassword2(null);
				timelineForm.setCurrentPassword(null);
				forward =  "success";
			}

			// Return results
			saveToken(request);
		} else {
			// Invalid token
			ActionErrors errors = new ActionErrors();
			// A missing or reused token marks a repeated or out-of-order submit. The error is
			// shown, the old token is dropped, a new one is saved, and the user returns to the
			// mapping's input page.
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		logger.info("MITimelineSettingsAction exiting with action: " + forward);
		return mapping.findForward(forward);
	}
}
