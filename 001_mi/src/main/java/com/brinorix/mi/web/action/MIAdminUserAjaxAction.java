/*
 * Handles user-administration AJAX requests, choosing a branch from the "action" request
 * parameter: load user details, change a password, create or update a user, stage an uploaded
 * avatar, unblock a login, or save a cropped image. Each branch answers with JSON in an
 * AjaxResult. Permission failures are thrown as ActionErrorsException, while validation failures
 * come back either as error JSON from AjaxUtil.constructErrorJSON or through throwErrors. The save
 * helpers return null on success or the first ActionErrors found. The MIForm carries state between
 * requests: uploadImage clears the staged image, saveAvatarImage consumes it, and reloadUsers
 * rebuilds the user list that createUserFromModel scans.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.process.ProfilePasswordSaveProcess;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.models.UserAdminModel;
import com.brinorix.mi.models.UserAdminModelImpl;
import com.brinorix.mi.models.UserAdminSaveModelImpl;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.timeline.process.SettingsSaveProcess;
import com.brinorix.mi.util.AvatarCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.AjaxUtil;
import com.brinorix.util.Const;
import com.brinorix.util.ObjectByReference;
import com.brinorix.util.OrgCache;
import com.brinorix.util.PasswordValidation;
import com.brinorix.util.PersonCache;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.json.JSONObject;

public class MIAdminUserAjaxAction extends AjaxAction
{
	private static final String rcsVersion = "$Id: MIAdminScheduleAjaxAction.java,v 1.1 2014/10/13 01:50:31 devuser Exp $";
	private static final Logger log = Logger.getLogger(MIAdminUserAjaxAction.class.getName());


	public MIAdminUserAjaxAction() {
		log.trace(rcsVersion);
	}

	/**
	 * These overrides feed the AjaxAction base class. Because checkLogonFunction supplies no
	 * function code, access inside each branch rests on the USERS role checks below.
	 */
	@Override
	protected boolean shouldIgnoreLicence()
	{
		return true;
	}

	@Override
	protected boolean checkLogon()
	{
		return true;
	}

	@Override
	protected String checkLogonFunction()
	{
		return null;
	}

	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		log.info("MIAdminUserAjaxAction entered");

		HttpSession  session     = request.getSession();
		SessionBean  sess        = (SessionBean) session.getAttribute("SessionData");
        MIForm       miForm      = (MIForm) form;

        String requestedAction = request.getParameter("action");
		log.debug("Requested action: " + requestedAction);

		// A request with no action parameter throws NullPointerException here, because equals is
		// called on the parameter itself.
		if (requestedAction.equals("loadUserDetails"))
		{
			checkPermissionsRead(sess);
			// JSONObject(Object) builds the response from the model's bean getters, so the model's
			// getters decide which fields the client receives.
			return AjaxResult.createResult(new JSONObject(new UserAdminModelImpl(sess, miForm)).toString(), "application/json");
		}
		else if (requestedAction.equals("updatePassword"))
		{
			checkPermissionsUpdate(sess, miForm);
			ProfilePasswordSaveProcess profilePasswordSaveProcess = null;

			// The target user's data comes from the "json" parameter, not from the form. The
			// ownership check below therefore compares against the submitted person id.
			UserAdminModel model = UserAdminSaveModelImpl.fromJson(request.getParameter("json"));

			// A caller without USERS update rights may change only their own password. For
			// example, a session person of 42 may submit ipPerson 42 but gets a permission error
			// for 43.
			if (!sess.getCurrRole().isCRUD("USERS", "U") && !isSameIpPerson(sess.getPrsnBean().getIpPerson(), model.getIpPerson()))
			{
				ActionErrors permissionErrors = new ActionErrors();
				permissionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("mi.text.error.role.permission"));
				throw new ActionErrorsException(permissionErrors);
			}

			JSONObject jsonResult = new JSONObject();

			// A missing password is validated as an empty string and passed as such to
			// updateUserPassword.
			String userPassword = model.getUserPassword();
			if (userPassword == null)
				userPassword = "";

			// generateActionErrors returns null when the password passes, so only a non-null
			// result stops the request.
			ActionErrors actionErrors = PasswordValidation.generateActionErrors(PasswordValidation.validatePassword(null, model.getUserId(), userPassword, true));
			if (actionErrors != null)
				return AjaxUtil.constructErrorJSON(actionErrors);

			// This match test uses the raw model value, so a null password is rejected here with
			// error.password.match.
			if (model.getUserPassword() != null
					&& model.getUserPassword().equals(model.getConfirmUserPassword()))
			{
				profilePasswordSaveProcess = new ProfilePasswordSaveProcess();
				HashMap fieldMap = new HashMap();

				// When users change their own password, their current password first goes through
				// ProfilePasswordSaveProcess. Any errors from that step end the request before the
				// admin update runs.
				if (isSameIpPerson(sess.getPrsnBean().getIpPerson(), model.getIpPerson()))
				{
					actionErrors = profilePasswordSaveProcess.process(model.getCurrentUserPassword(), model.getUserPassword(), sess.getOrgBean().getIpOrg(), model.getUserEmailAddress(), fieldMap);
					if (actionErrors != null)
					{
						return AjaxUtil.constructErrorJSON(actionErrors);
					}
				}

				actionErrors = MIAdminProcess.updateUserPassword(miForm.getIpPrimaryOrg(), miForm.getIpOrg(), model.getIpPerson(), userPassword, true);

				if (actionErrors != null)
					return AjaxUtil.constructErrorJSON(actionErrors);

				jsonResult.put("passwordUpdateSuccess", true);
				return AjaxResult.createResult(jsonResult.toString(), "application/json");
			}
			else
			{
				actionErrors = new ActionErrors();
				actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.password.match"));
				return AjaxUtil.constructErrorJSON(actionErrors);
			}
		}
		else if (requestedAction.equals("saveUserDetails"))
		{
			String json                     = request.getParameter("json");
			UserAdminModel model            = UserAdminSaveModelImpl.fromJson(json);

			// On create, createUserFromModel stores the new person id in the model, and
			// saveAvatarImage reads it. That is why the avatar is saved after creation. The update
			// path does not save the staged avatar.
			if (!model.getIsUpdate())
			{
				checkPermissionsCreate(sess);
				throwErrors(createUserFromModel(miForm, sess, model));
				throwErrors(saveAvatarImage(miForm, sess, model));
			}
			else
			{
				checkPermissionsUpdate(sess, miForm);
				throwErrors(updateUserFromModel(miForm, sess, model));
			}

			// Preferences and the user-list reload run on both paths. Each helper's result goes
			// through throwErrors before the next step runs.
			throwErrors(saveUserPreferencesFromModel(miForm, sess, model, request));
			throwErrors(reloadUsers(miForm, sess));

			// This evicts the edited or newly created person from PersonCache so that later
			// lookups reload their data.
			PersonCache.getInstance().removePerson(model.getIpPerson());

			// The response echoes the submitted JSON unchanged, so it does not include a person id
			// assigned during creation.
			return AjaxResult.createResult(json.toString(), "application/json");
		}
		else if ("uploadImage".equals(requestedAction))
		{
			JSONObject jsonResult = new JSONObject();

			// Any previously staged image and thumbnail are cleared before the new upload is
			// checked, so a rejected upload leaves nothing staged.
			miForm.setTempImageItem(null);
			miForm.setTempUserAvatarThumbnailImage(null);

			// An upload counts only if it has a non-blank file name and a positive size. Otherwise
			// the response is a failure with no message and the upload is dropped.
			if (miForm.getUpload() != null && miForm.getUpload().getFileName() != null
					&& miForm.getUpload().getFileName().trim().length() > 0 && miForm.getUpload().getFileSize() > 0)
			{
				String fileName = miForm.getUpload().getFileName();

				// The extension test ignores case: "photo.JPG" passes, while "photo.jpeg" and
				// "photo.gif" fail with the file-type message.
				if (fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".jpg"))
				{
					ReportImageItemBean reportImageItemBean = new ReportImageItemBean();
					reportImageItemBean.setImageTypeCode("PROFILE");
					reportImageItemBean.setImageName("User profile image");

					// ParseImage fills in the bean's width and height. A non-null result means the
					// content could not be processed as an image.
					ActionErrors errors = MIImageProcess.ParseImage(miForm.getUpload(), reportImageItemBean);

					if (errors != null)
					{ // the file is not an image
						jsonResult.put("result", "failure");
						jsonResult.put("message", UtilString.getResourceString(request, "mi.text.image.upload.processing"));
					}

					if (errors == null)
					{
						jsonResult.put("result", "success");
						jsonResult.put("fileName", miForm.getUpload().getFileName());
						jsonResult.put("fileSize", miForm.getUpload().getFileSize());
						jsonResult.put("contentType", miForm.getUpload().getContentType());
						jsonResult.put("imageWidth", reportImageItemBean.getImageWidth());
						jsonResult.put("imageHeight", reportImageItemBean.getImageHeight());
					}
					else
					{
						jsonResult.put("result", "failure");
						jsonResult.put("message", UtilString.getResourceString(request, "mi.text.image.upload.processing"));
					}
				}
				else
				{
					jsonResult.put("result", "failure");
					jsonResult.put("message", UtilString.getResourceString(request, "mi.text.image.upload.filetype"));
					miForm.setUpload(null);
				}
			}
			else
			{
				jsonResult.put("result", "failure");
				miForm.setUpload(null);
			}

			return AjaxResult.createResult(jsonResult.toString(), "application/json");
		}
		else if (requestedAction.equals("unblockLDAPUser"))
		{
			// Unblocking needs USERS update rights. It acts on the person already held in the
			// form, not on any request parameter.
			if (!sess.getCurrRole().isCRUD("USERS", "U"))
			{
				ActionErrors permissionErrors = new ActionErrors();
				permissionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("mi.text.error.role.permission"));
				throw new ActionErrorsException(permissionErrors);
			}

			JSONObject jsonResult = new JSONObject();

			try
			{
				MIAdminProcess.unblockUser(null, miForm.getPb().getIpPerson());
				// The form's attempt count is reset so that it matches the unblocked state without
				// a reload.
				miForm.setLoginAttempts(Const.ZERO);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				jsonResult.put("result", "failure");
				return AjaxResult.createResult(jsonResult.toString(), "application/json");
			}

			jsonResult.put("result", "success");
			return AjaxResult.createResult(jsonResult.toString(), "application/json");
		}
		else if (requestedAction.equals("saveCroppedImage"))
		{
			String          requestString = request.getParameter("json");
			JSONObject      jsonResult    = null;

			try {
				jsonResult = MIImageProcess.saveCroppedImage(requestString, miForm, "PROFILE", "User profile image", sess, request);
			} catch (ActionErrorsException e) {
				// On error, the messages are also saved on the request and a new token is stored
				// before the error JSON is returned.
				saveErrors(request, e.getErrors());
				saveToken(request);
				return AjaxUtil.constructErrorJSON(e.getErrors());
			}

			return AjaxResult.createResult(jsonResult.toString(), "application/json");
		}
		else
		{
			// An unrecognised action yields a null result, which is left to AjaxAction to handle.
			return null;
		}
	}

	/**
	 * Copies the model into the form, checks that the login id and email belong to no one else,
	 * then saves through MIAdminProcess.saveUser. The role changes only for callers with USERS
	 * update rights, so users editing themselves keep their role.
	 */
	public ActionErrors updateUserFromModel(MIForm form, SessionBean sess, UserAdminModel model)
	{
		ActionErrors actionErrors = null;

		form.setEmail(model.getUserEmailAddress());
		// Both email fields get the same address, so any comparison between them matches.
		form.setEmail2(model.getUserEmailAddress());
		if (sess.getCurrRole().isCRUD("USERS", "U"))
			form.setRoleCode(model.getRoleCode());

		form.getPb().setStatus(model.getUserStatus());

		String userid = null;

		// Get the LOGIN option.
		boolean isUseridUsedForLogin = false;
		OrgCache orgCache = null;
		try
		{
			orgCache = OrgCache.getInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error("Cannot create org cache..");

			actionErrors = new ActionErrors();
			actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("errors.process"));
			return actionErrors;
		}

		// If the org parameter USERID is "YES" for the primary org, login is by user id. Any other
		// value, including null, makes the email the login id.
		if ("YES".equals(orgCache.getOrgParm(form.getIpPrimaryOrg(), "USERID")))
		{
			isUseridUsedForLogin = true;
		}

		//Check if the employee ID is set to be the login ID
		if (isUseridUsedForLogin)
		{
			userid = model.getUserId();
		}
		else
		{
			// save form user ID
			form.setUserid(form.getEmail());
			// When the email is the login, it is also written into the form's user id, so that
			// saveUser stores the two together.
			userid = form.getEmail();
		}

		ObjectByReference pid = new ObjectByReference();
		actionErrors = MIAdminProcess.checkExistingUser(userid, pid);
		if (actionErrors != null)
			return actionErrors;
		// The id belongs to this user if the found person is the form's person. For example, a pid
		// of 42 for person 42 passes, while a pid of 43 returns error.userid.alreadyexist.
		if (pid.value() != null && !((Integer)pid.value()).equals(form.getPb().getIpPerson()))
		{
			actionErrors = new ActionErrors();
			actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.userid.alreadyexist"));
			return actionErrors;
		}

		//To check if the email is already exists
		if (isUseridUsedForLogin)
		{
			try
			{
				Integer ipPerson = MIAdminProcess.checkExistingEmail(null, form.getEmail());
				if (ipPerson != null && !ipPerson.equals(form.getPb().getIpPerson()))
				{
					actionErrors = new ActionErrors();
					actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.email.alreadyexist"));
					return actionErrors;
				}
			}
			catch (ActionErrorsException e)
			{
				return e.getErrors();
			}
		}

		actionErrors = MIAdminProcess.saveUser(form, sess);
		if (actionErrors != null)
			return actionErrors;

		// The selection and paging are reset so that the reloaded list starts on its first page.
		form.setChk(null);
		form.setPageStart(0);

		return null;
	}

    /**
     * Validates in a fixed order and returns at the first failure: names, email present, '@'
     * placement, password match, password policy, login id, existing user, existing email. It then
     * creates the person, and on success stores the new id back into the model.
     */
    public ActionErrors createUserFromModel(MIForm form, SessionBean sess, UserAdminModel model)
    {
		ActionErrors actionErrors = null;

		form.setEmail(model.getUserEmailAddress());
		form.setEmail2(model.getUserEmailAddress());

        PersonBean personBean = new PersonBean();
        personBean.setFirstName(model.getUserFirstName());
        personBean.setLastName(model.getUserLastName());

		if (UtilString.isNullOrEmpty(model.getUserFirstName()) || UtilString.isNullOrEmpty(model.getUserLastName()))
		{
			actionErrors = new ActionErrors();
			actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("mi.text.view.fix.missingfields"));
			return actionErrors;
		}
		else if (model.getLocalTimeZoneCode() != null)
		{
			personBean.setLocalTimeZoneCode(model.getLocalTimeZoneCode());
		}

        personBean.setStatus(model.getUserStatus());

		//check empty email and Password and Password2

		if (UtilString.isNullOrEmpty(form.getEmail()))
		{
			actionErrors = new ActionErrors();
			actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.email.empty"));
			return actionErrors;
		}
		else if (model.getUserEmailAddress().indexOf('@') <= 0)
		{
			actionErrors = new ActionErrors();
			actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.content.email.invalid", model.getUserEmailAddress()));
			return actionErrors;
		}
		else if (model.getUserPassword() == null
				|| !model.getUserPassword().equals(model.getConfirmUserPassword()))
		{
			actionErrors = new ActionErrors();
			actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.password.match"));
			return actionErrors;
		}
		else
		{
			// set to form for validatePassword
			form.setPassword(model.getUserPassword());
			form.setPassword2(model.getConfirmUserPassword());

			// Only the validated copy is trimmed; createUser receives the untrimmed model
			// password.
			actionErrors = PasswordValidation.generateActionErrors(PasswordValidation.validatePassword(null, null, form.getPassword().trim(), false));
			if (actionErrors != null)
				return actionErrors;
		}

		String userid = model.getUserEmailAddress();

		// Get the LOGIN option.
		boolean isUseridUsedForLogin = false;
		OrgCache orgCache = null;
		try
		{
			orgCache = OrgCache.getInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error("Cannot create org cache..");

			actionErrors = new ActionErrors();
			actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("errors.process"));
			return actionErrors;
		}

		if ("YES".equals(orgCache.getOrgParm(form.getIpPrimaryOrg(), "USERID")))
		{
			isUseridUsedForLogin = true;
		}

		//Check if the employee ID is set to be the login ID
		if (isUseridUsedForLogin)
		{
			userid = model.getUserId();
			if (userid == null || userid.trim().length() == 0)
			{
				actionErrors = new ActionErrors();
				actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.userid.missing"));
				return actionErrors;
			}
		}
		else
		{
			// save form user ID
			form.setUserid(model.getUserEmailAddress());
		}

		ObjectByReference pid = new ObjectByReference();
		actionErrors = MIAdminProcess.checkExistingUser(userid, pid);
		if (actionErrors != null)
			return actionErrors;
		// When the login id is already taken, the scan of the form's current user list only
		// chooses which message to show. Creation is refused either way.
		if (pid.value() != null)
		{
			// person exists, check if this person is in the same org.

			actionErrors = new ActionErrors();
			boolean bCanUse = false;

			for (PersonSearchBean psBean : (ArrayList<PersonSearchBean>) form.getUserList())
			{
				String id = "";

				if (isUseridUsedForLogin)
				{
					id = psBean.getUsername();
				}
				else
				{
					id = psBean.getEmailAddress();
				}

				if (userid.equalsIgnoreCase(id))
				{
					bCanUse = true;
					break;

				}
			}

			if (!bCanUse)
			{
				// different org. can not be used.
				actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.client.alreadyexist"));
			}
			else
			{
				if (isUseridUsedForLogin)
					actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.userid.alreadyexist"));
				else
					actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.userid.alreadyexist"));
			}

			return actionErrors;
		}

		// To check if the email is already exists
		try
		{
			if (isUseridUsedForLogin)
			{
				Integer ipPerson = MIAdminProcess.checkExistingEmail(null, model.getUserEmailAddress());
				if (ipPerson != null)
				{
					actionErrors = new ActionErrors();
					actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.email.alreadyexist"));
					return actionErrors;
				}
			}
		}
		catch (ActionErrorsException e)
		{
			return e.getErrors();
		}

		// The person is created under the session's org and person-search org. personBean carries
		// the names, status and time zone set above.
		actionErrors = MIAdminProcess.createUser(null, personBean, userid, model.getUserEmailAddress(), model.getUserPassword(), model.getRoleCode(), sess.getOrgBean().getIpOrg(), sess.getPersonSearchIpOrg(), sess, false, true, true, true, true, null);
		if (actionErrors != null)
			return actionErrors;

		// This reads the id from personBean after createUser. saveUserDetails relies on it for the
		// avatar and cache steps.
		model.setIpPerson(personBean.getIpPerson());

		form.setChk(null);
		form.setPageStart(0);

        return null;
    }

	public ActionErrors saveUserPreferencesFromModel(MIForm form, SessionBean sess, UserAdminModel model, HttpServletRequest request)
	{
		ActionErrors actionErrors = null;

		// Delegates to SettingsSaveProcess with the request's locale and returns its errors
		// unchanged.
		actionErrors = SettingsSaveProcess.saveUserSettings(model, sess, request.getLocale());

		return actionErrors;
	}

	/**
	 * Acts only when an image is staged on the form; with none, it returns null. After a
	 * successful upload, the avatar cache entry for the form's person is evicted and the staged
	 * image is cleared.
	 */
	public ActionErrors saveAvatarImage(MIForm form, SessionBean sess, UserAdminModel model)
	{
		ActionErrors actionErrors = null;

		ReportImageItemBean reportImageItemBean = form.getTempImageItem();
		if (reportImageItemBean != null)
		{
			// The crop region runs from (0,0) to the image's full width and height. A 400x300
			// image is therefore stored whole.
			actionErrors = MIUserProcess.uploadProfilePic(null, model.getIpPerson(), reportImageItemBean, 0, 0, reportImageItemBean.getImageWidth().intValue(), reportImageItemBean.getImageHeight().intValue());
			if (actionErrors != null)
				return actionErrors;

			// remove the user's old image from the avatar cache
			AvatarCache.getInstance().removeCachedImageForUser(form.getPb().getIpPerson());
            form.setTempImageItem(null);
		}

        return actionErrors;
	}

	/**
	 * The check passes for USERS update rights, or when the session person is the person held in
	 * the form.
	 */
	public void checkPermissionsUpdate(SessionBean sess, MIForm form) throws ActionErrorsException
	{
		if (!sess.getCurrRole().isCRUD("USERS", "U") && !isSamePerson(sess.getPrsnBean(), form.getPb()))
		{
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("mi.text.error.role.permission"));
			throw new ActionErrorsException(actionErrors);
		}
	}

	/**
	 * A form person with no id never counts as the same person.
	 */
	private boolean isSamePerson(PersonBean user1, PersonBean user2)
	{
		Integer userid2 = user2.getIpPerson();
		if (userid2 == null)
		{
			return false;
		}
		return (userid2.equals(user1.getIpPerson()));
	}

	private boolean isSameIpPerson(Integer ipPerson1, Integer ipPerson2)
	{
		// A null first id is always false: (5,5) is true, while (5,null) and (null,null) are
		// false.
		return ipPerson1 != null && ipPerson1.equals(ipPerson2);
	}

	public void checkPermissionsCreate(SessionBean sess) throws ActionErrorsException
	{
		if (!sess.getCurrRole().isCRUD("USERS", "C"))
		{
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("mi.text.error.role.permission"));
			throw new ActionErrorsException(actionErrors);
		}
	}

	public void checkPermissionsRead(SessionBean sess) throws ActionErrorsException
	{
		if (!sess.getCurrRole().isCRUD("USERS", "R"))
		{
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("mi.text.error.role.permission"));
			throw new ActionErrorsException(actionErrors);
		}
	}

	/**
	 * Loads the users, sorts them, then clears the search string and role before filtering.
	 * Filtering afterwards yields the full list, restricted only when the session has the
	 * RESTRICTROLES function. The method stops at the first error.
	 */
	public ActionErrors reloadUsers(MIForm form, SessionBean sess)
	{
		ActionErrors actionErrors = null;

		actionErrors                       = MIAdminProcess.loadUsers(form, sess);
		if (actionErrors != null)
			return actionErrors;

		actionErrors                       = MIAdminProcess.sortUsers(form);
		if (actionErrors != null)
			return actionErrors;

		form.setSearchString(null);
		form.setSearchRole(null);

		actionErrors                       = MIAdminProcess.filterUsers(form, sess.hasFunction("RESTRICTROLES"));
		if (actionErrors != null)
			return actionErrors;

		return actionErrors;
	}
}
