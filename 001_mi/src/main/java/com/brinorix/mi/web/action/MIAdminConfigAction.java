/*
 * Handles each request posted from the organisation configuration console. It first checks that
 * the caller may use the ORGCONFIG function and that the Struts transaction token is valid, then
 * branches on the "action" request parameter. The branches edit the config map held on MIForm,
 * test LDAP or SMTP settings, store an uploaded logo, or save the settings through MIAdminProcess.
 * Saving runs validateTabSettings first, then hasClientConfigChanges, which can divert to a
 * "confirm" forward; the later confirmApply branch saves and then resumes the next action recorded
 * on the form. Branches that fall through end by saving a fresh token and forwarding to the
 * mapping entry named by the final action value.
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Base64;
import com.brinorix.util.LDAPUtil;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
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
import org.apache.struts.upload.FormFile;

/**
 * The form's edits build up across requests: the topNav branch removes the form from the session
 * under the mapping's name to reset it. Most branches change only the form's maps until a save
 * branch calls MIAdminProcess.
 */
public final class MIAdminConfigAction extends Action {
	// =============================================================================
	// CONSTANTS
	// =============================================================
	private static final String cvsVersionId = "$Id: MIAdminConfigAction.java,v 1.40 2014/10/13 05:23:28 devuser Exp $";
	/**
	 * Shared log4j category for the entry and exit info lines and for error logging in the LDAP
	 * test and the client-config lookup.
	 */
	static Category log = Category.getInstance(MIAdminConfigAction.class.getName());
	// =============================================================================
	// PUBLIC METHODS
	// =============================================================
	/** execute
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @exception IOException
	 * @exception ServletException
	 * @return ActionForward
	 */
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException {
		// Objects
		ActionErrors errors = null;
		// Make sure this is an allowable function
		HttpSession session = request.getSession();
		log.info("MIAdminConfigAction entered");
		// A missing session bean is replaced by an empty one so AuthUtil always receives a bean;
		// deciding whether the caller is logged on is left to that check.
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}
		// Ensure the user is allowed to view the Configuration console
		String viewFwdCtx = AuthUtil.checkLogonFunction(sessionBean, request, "ORGCONFIG");
		// A non-null path means the logon or function check failed. The errors AuthUtil gathered
		// on the session bean are shown, and the path is used as a plain forward (redirect false),
		// not a redirect.
		if (viewFwdCtx != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(viewFwdCtx, false);
		}
		// Check for invalid  token
		if (!isTokenValid(request)) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}
		MIForm sForm = (MIForm) form;
		// lastRequestAction is set only when the parameter is present; a missing action becomes
		// "success", which just redisplays the console page.
		String action = request.getParameter("action");
		log.debug("==> Requested action: " + action);
		if (action != null) {
			request.setAttribute("lastRequestAction", action);
		} else {
			action = "success";
		}
		// Clearing the result map keeps earlier LDAP or SMTP test messages from showing again
		// after an unrelated action.
		sForm.getResultMap().clear();
		if (action.equals("cancel")) {
			// Leaves the console without saving; the form keeps its edits because nothing here
			// clears it.
			action = "MIAdminConsole";
		} else if (action.equals("changeldappassword")) {
			if (request.getParameter("LDAPPASSWORD") != null) {
				try {
					// Only the encrypted form of the password goes into the config map. If
					// encryption throws, the previous LDAPBINDPASSWORD value stays and the page is
					// still redisplayed.
					sForm.getConfigMap().put("LDAPBINDPASSWORD", DBConnectionManager.encryptPassword(request.getParameter("LDAPPASSWORD")));
				} catch (Exception e) {
					log.error("Could not encrypt LDAP password");
					e.printStackTrace();
				}
			}
			action = "success";
		} else if (action.equals("test")) {
			int connectionTest = 0;
			// Test the supplied LDAP parameters
			try {
				// Tests the values currently in the form, not the saved settings, so a new
				// configuration can be tried before it is submitted.
				connectionTest =
					LDAPUtil.testConnection(
						(String) sForm.getConfigMap().get("LDAPHOST"),
						(String) sForm.getConfigMap().get("LDAPBASEDN"),
						(String) sForm.getConfigMap().get("LDAPPORT"),
						(String) sForm.getConfigMap().get("LDAPENCRYPTION"),
						(String) sForm.getConfigMap().get("LDAPGROUP"),
						(String) sForm.getConfigMap().get("LDAPBINDUSER"),
						(String) sForm.getConfigMap().get("LDAPBINDPASSWORD"),
						(String) sForm.getConfigMap().get("LDAPSEARCHATTRIBUTE"),
						(String) sForm.getConfigMap().get("LDAPFIRSTNAMEATTRIBUTE"),
						(String) sForm.getConfigMap().get("LDAPSURNAMEATTRIBUTE"),
						(String) sForm.getConfigMap().get("LDAPEMAILATTRIBUTE"),
						(String) sForm.getConfigMap().get("LDAPROLEATTRIBUTE"));
			} catch (Exception e) {
				log.error("Error: " + e, e);
				// Any exception is reported the same way as a failed connection, code -1.
				connectionTest = -1;
			}
			errors = new ActionErrors();
			// 1 is success and each negative code has its own message. Any other value, such as 0,
			// adds nothing, so the page shows no test result. For example, -3 puts the "group
			// doesn't exist" text under ERROR.
			switch (connectionTest) {
				case -5 :
					sForm.getResultMap().put("ERROR", UtilString.getResourceString("mi.text.ldaptest.truststorenotset"));
					break;
				case -4 :
					sForm.getResultMap().put("ERROR", UtilString.getResourceString("mi.text.ldaptest.groupcontainsnomember"));
					break;
				case -3 :
					sForm.getResultMap().put("ERROR", UtilString.getResourceString("mi.text.ldaptest.groupdoesntexist"));
					break;
				case -2 :
					sForm.getResultMap().put("ERROR", UtilString.getResourceString("mi.text.ldaptest.bindfailed"));
					break;
				case -1 :
					sForm.getResultMap().put("ERROR", UtilString.getResourceString("mi.text.ldaptest.connectionfailed"));
					break;
				case 1 :
					sForm.getResultMap().put("SUCCESS", UtilString.getResourceString("mi.text.ldaptest.successful"));
					break;
				default :
					break;
			}
			// Store messages 
			saveErrors(request, errors);
			// Returns directly, so a fresh token has to be saved here; the common saveToken at the
			// end is skipped.
			saveToken(request);
			return mapping.findForward("success");
		} else if (action.equals("submit")) {
			// Validate tab settings
			errors = validateTabSettings(sForm, request);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			// Check if we need to display the apply changes to clients options (a confirmation page)
			try {
				if (hasClientConfigChanges(sForm)) {
					// The cleared chk and a next action of "close" make confirmApply return to the
					// console after the user answers the confirmation page.
					sForm.setChk(null);
					sForm.setNextAction("close");
					saveToken(request);
					return mapping.findForward("confirm");
				}
			} catch (ActionErrorsException e) {
				// Configuration request failed, display errors
				saveErrors(request, e.getErrors());
				saveToken(request);
				return mapping.findForward("success");
			}
			// Update the configuration settings into our cache
			errors = MIAdminProcess.saveConfigData(sForm, sessionBean);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			action = "MIAdminConsole";
		} else if (action.equals("uploadFile")) {
			// A missing upload, a missing file name or an empty file all count as "no selection".
			if (sForm.getUpload() == null || sForm.getUpload().getFileName() == null || sForm.getUpload().getFileSize() == 0) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			// Check if the file is an image
			if (isImageFile(sForm.getUpload())) {
				// Save the image into the config map
				DocumentItemDisplayBean doc = new DocumentItemDisplayBean();
				doc.setDocumentTypeCode("YFCONFIG");
				doc.setDocumentCode("ORGLOGO");
				doc.setStatusCode("OPEN");
				doc.setShortDescription("Company Logo");
				doc.setLocationCode("INTERNAL");
				doc.setMediaTypeCode("IMAGE");
				doc.setIpOrg(sForm.getIpOrg()); // Use user provided organisation from form
				doc.setSubjectTypeCode("ORGANISATION");
				doc.setSubjectId(sForm.getIpOrg());
				doc.setSubjectAccessCode("GLOBAL");
				doc.setIpCreator(sForm.getIpPerson());
				doc.setDescription("Company Logo");
				doc.setRevisionStatusCode("OPEN");
				doc.setIpLastModifier(sForm.getIpPerson());
				doc.setPublishFlag(Boolean.TRUE);
				doc.setFileName(sForm.getUpload().getFileName());
				doc.setMimeTypeCode(sForm.getUpload().getContentType());
				InputStream uploadStream = sForm.getUpload().getInputStream();
				try {
					// The whole upload is Base64-encoded into memory. The finally block closes the
					// stream even if encoding throws.
					doc.setDocumentBase64Data(new StringBuffer(Base64.encodeFromStream(uploadStream)));
				} finally {
					uploadStream.close();
				}
				sForm.getConfigMap().put("ORGLOGODOC", doc);
			} else {
				// Display an error advising the user to upload a valid image 
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.configuration.orglogo"));
				saveErrors(request, errors);
				saveToken(request);
			}
			action = "success";
		} else if (action.equals("deleteLogo")) {
			// Removing the entry only changes the form; nothing else is changed until a later
			// save.
			sForm.getConfigMap().remove("ORGLOGODOC");
			action = "success";
		} else if (action.equals("saveChangesAndChangeTab")) {
			// Validate tab settings
			errors = validateTabSettings(sForm, request);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			// Check if we need to display the apply changes to clients options (a confirmation page)
			try {
				if (hasClientConfigChanges(sForm)) {
					sForm.setChk(null);
					sForm.setNextAction("tab|" + request.getParameter("subAction"));
					saveToken(request);
					return mapping.findForward("confirm");
				}
			} catch (ActionErrorsException e) {
				// Configuration request failed, display errors
				saveErrors(request, e.getErrors());
				saveToken(request);
				return mapping.findForward("success");
			}
			// Update the configuration settings into our cache
			errors = MIAdminProcess.saveConfigData(sForm, sessionBean);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			// Load report markers for the target tab
			MIAdminProcess.loadReportMarkers(sForm);
			sForm.setTab(request.getParameter("subAction"));
			action = "success";
		} else if (action.equals("discardChangesAndChangeTab")) {
			// Discard any configuration modifications that may have been made to the target tab
			errors = MIAdminProcess.loadConfigData(sForm);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			// Load report markers for the target tab
			MIAdminProcess.loadReportMarkers(sForm);
			sForm.setTab(request.getParameter("subAction"));
			action = "success";
		} else if (action.equals("clearReportConfig")) {
			// Clear all of the report settings, set them to an empty value
			List<String> settings = new ArrayList<String>();
			settings.add("REPORTTITLEFONTFAMILY");
			settings.add("REPORTTITLEFONTSIZE");
			settings.add("REPORTTITLEFONTCOLOR");
			settings.add("REPORTTITLEFONTWEIGHT");
			settings.add("REPORTTITLEFONTSTYLE");
			settings.add("REPORTTITLEFONTDECORATION");
			settings.add("REPORTTITLETEXTALIGN");
			settings.add("REPORTDESCFONTFAMILY");
			settings.add("REPORTDESCFONTSIZE");
			settings.add("REPORTDESCFONTCOLOR");
			settings.add("REPORTDESCFONTWEIGHT");
			settings.add("REPORTDESCFONTSTYLE");
			settings.add("REPORTDESCFONTDECORATION");
			settings.add("REPORTDESCTEXTALIGN");
			settings.add("REPORTTITLEBORDERSTYLE");
			settings.add("REPORTTITLEBORDERWIDTH");
			settings.add("REPORTTITLEBORDERCOLOUR");
			settings.add("REPORTTITLEBACKGROUNDCOLOUR");
			settings.add("REPORTSTYLEHEADERTEXTALIGN");
			settings.add("REPORTSTYLEHEADERBACKGROUND");
			settings.add("REPORTSTYLEHEADERFONTCOLOR");
			settings.add("REPORTSTYLEHEADERFONTSIZE");
			settings.add("REPORTSTYLEHEADERFONTWEIGHT");
			settings.add("REPORTSTYLEHEADERFONTSTYLE");
			settings.add("REPORTSTYLEHEADERFONTDECORATION");
			settings.add("REPORTSTYLEHEADERFONTFAMILY");
			settings.add("REPORTSTYLEDATABACKGROUND");
			settings.add("REPORTSTYLEDATAFONTCOLOR");
			settings.add("REPORTSTYLEDATAFONTSIZE");
			settings.add("REPORTSTYLEDATAFONTWEIGHT");
			settings.add("REPORTSTYLEDATAFONTSTYLE");
			settings.add("REPORTSTYLEDATAFONTDECORATION");
			settings.add("REPORTSTYLEDATAFONTFAMILY");
			settings.add("REPORTSTYLEDATASHADING");
			settings.add("REPORTSTYLEDATAALTROWCOLOR");
			settings.add("REPORTSTYLEFMTHDRLEFT");
			settings.add("REPORTSTYLEFMTHDRMID");
			settings.add("REPORTSTYLEFMTHDRRIGHT");
			settings.add("REPORTSTYLEFMTFTRLEFT");
			settings.add("REPORTSTYLEFMTFTRMID");
			settings.add("REPORTSTYLEFMTFTRRIGHT");
			// Loop through and set all the report configuration parameters to an empty value
			for (String setting : settings) {
				// Each key is set to an empty string rather than removed, so it stays present in
				// the map with no value.
				sForm.getConfigMap().put(setting, "");
			}
			action = "success";
		} else if (action.equals("saveCustomConfig")) {
			String parmKey = request.getParameter("customParmKey");
			String parmValue = request.getParameter("customParmValue");
			// Both key and value must be non-blank. Only the key is trimmed, so a key of " X " is
			// stored as "X" while the value is kept exactly as typed.
			if (parmKey != null && parmKey.trim().length() > 0 && parmValue != null && parmValue.trim().length() > 0) {
				sForm.getCustomConfigMap().put(parmKey.trim(), parmValue);
			}
			action = "success";
		} else if (action.equals("deleteCustomConfig")) {
			String parmKey = request.getParameter("subAction");
			// The key comes from subAction untrimmed and must match the stored key exactly for
			// anything to be removed.
			sForm.getCustomConfigMap().remove(parmKey);
			action = "success";
		} else if (action.equals("saveSmtpPassword")) {
			String password = request.getParameter("smtpPassword");
			String password2 = request.getParameter("smtpPassword2");
			// A missing field counts as empty, so two missing fields match and an empty SMTP
			// password is stored.
			if (password == null)
				password = "";
			if (password2 == null)
				password2 = "";
			if (!password.equals(password2)) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.passwordnotmatch"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			} else {
				sForm.getConfigMap().put("SMTPPASSWORD", password);
			}
			action = "success";
		} else if (action.equals("testSmtp")) {
			String smtpServer = (String) sForm.getConfigMap().get("SMTP");
			int smtpPort = -1;
			try {
				// A missing or non-numeric port, such as null or "", leaves the port at -1, which
				// is then passed to the test.
				smtpPort = Integer.parseInt((String) sForm.getConfigMap().get("SMTPPORT"));
			} catch (Exception e) {}
			String smtpAuthenticate = (String) sForm.getConfigMap().get("SMTPAUTH");
			// Only the text "true", in any case, turns authentication on; null or any other value
			// leaves it off.
			boolean enableSmtpAuthentication = new Boolean(smtpAuthenticate);
			String smtpUsername = null;
			String smtpPassword = null;
			String smtpEncryption = (String) sForm.getConfigMap().get("SMTPENCRYPTION");
			if (enableSmtpAuthentication) {
				smtpUsername = (String) sForm.getConfigMap().get("SMTPUSERNAME");
				String encryptedPassword = (String) sForm.getConfigMap().get("SMTPPASSWORD");
				// A non-blank stored password is used as it is. Otherwise the two password fields
				// must match, and the typed value is both used for the test and kept in the config
				// map.
				if (encryptedPassword == null || encryptedPassword.trim().length() == 0) {
					// User may have supplied a password via the smtpPassword and smtpPassword2 web form fields
					String password = request.getParameter("smtpPassword");
					String password2 = request.getParameter("smtpPassword2");
					if (password == null)
						password = "";
					if (password2 == null)
						password2 = "";
					if (!password.equals(password2)) {
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.passwordnotmatch"));
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("success");
					} else {
						smtpPassword = password;
						sForm.getConfigMap().put("SMTPPASSWORD", password);
					}
				} else {
					smtpPassword = encryptedPassword;
				}
			}
			// Boolean.parseBoolean gives true only for "true", in any case; anything else means
			// invalid server certificates are not accepted.
			boolean smtpInvalidCertificate = Boolean.parseBoolean((String) sForm.getConfigMap().get("SMTPINVALIDCERTIFICATE"));
			String recipient = request.getParameter("testEmailAddress");
			// A test recipient is required; without one the page returns with the no-selection
			// error.
			if (recipient == null || recipient.trim().length() == 0) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
				saveErrors(request, errors);
				return mapping.findForward("success");
			}
			// Get the configured 'From name'
			String fromName = (String) sForm.getConfigMap().get("YFBROADCASTDISPLAY");
			// Blank sender settings fall back to fixed defaults so the test mail always has a
			// display name and a from address.
			if (fromName == null || fromName.trim().length() == 0) {
				fromName = "Report Mailer";
			}
			// Get the configured 'From address'
			String fromAddress = (String) sForm.getConfigMap().get("YFBROADCASTEMAIL");
			if (fromAddress == null || fromAddress.trim().length() == 0) {
				fromAddress = "no-reply@reports.example";
			}
			// The test's result map replaces the one cleared earlier, so the page shows whatever
			// keys testSmtpServer returns.
			sForm.setResultMap(
				MIAdminProcess.testSmtpServer(
					smtpServer,
					smtpPort,
					enableSmtpAuthentication,
					smtpUsername,
					smtpPassword,
					smtpEncryption,
					smtpInvalidCertificate,
					recipient,
					fromAddress,
					fromName));
			action = "success";
		} else if (action.equals("cancelApply")) {
			// Declining the confirmation saves nothing and redisplays the page with the form's
			// edits still pending.
			action = "success";
		} else if (action.equals("confirmApply")) {
			// Save the config data first
			errors = MIAdminProcess.saveConfigData(sForm, sessionBean);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			// Check if the client configuration is to be applied
			boolean applyToClient = Boolean.parseBoolean(request.getParameter("applyClientConfigRad"));
			if (applyToClient) {
				errors = MIAdminProcess.saveClientConfigData(sForm, sessionBean);
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
			}
			// Return the user to where they were going before the confirm page was displayed
			if (sForm.getNextAction().equals("close")) {
				action = "MIAdminConsole";
			} else if (sForm.getNextAction().startsWith("tab|")) {
				sForm.setTab(sForm.getNextAction().substring(4));
				action = "success";
			} else {
				action = sForm.getNextAction();
			}
		} else if (action.equals("addLanguages")) {
			String languages = request.getParameter("subAction");
			// Both lists are pipe-separated. Merging them through a HashSet drops duplicates, and
			// the rebuilt string follows the set's iteration order, not the input order. For
			// example, existing "en|fr|" plus "fr|de" gives en, fr and de once each, every code
			// followed by "|".
			String[] languageArray = languages.split("\\|");
			String supportedLang = (String) sForm.getConfigMap().get("ISOLANGUAGE");
			String[] tempList = supportedLang.split("\\|");
			HashSet supportedLanguages = new HashSet();
			supportedLanguages.addAll(Arrays.asList(languageArray));
			supportedLanguages.addAll(Arrays.asList(tempList));
			StringBuilder buf = new StringBuilder();
			Iterator iter = supportedLanguages.iterator();
			while (iter.hasNext()) {
				String languageCode = (String) iter.next();
				// Skips empty codes, such as one produced by a leading "|" or by an empty stored
				// value.
				if (languageCode != null && !languageCode.equals("")) {
					buf.append(languageCode);
					buf.append("|");
				}
			}
			sForm.getConfigMap().put("ISOLANGUAGE", buf.toString());
			action = "success";
		} else if (action.equals("deleteLanguage")) {
			String supportedLang = (String) sForm.getConfigMap().get("ISOLANGUAGE");
			// String.split drops trailing empty strings, so the trailing "|" added when the list
			// is rebuilt adds no empty entry.
			String[] tempList = supportedLang.split("\\|");
			String removeLang = request.getParameter("subAction");
			HashSet supportedLanguages = new HashSet();
			supportedLanguages.addAll(Arrays.asList(tempList));
			Iterator iter = supportedLanguages.iterator();
			while (iter.hasNext()) {
				String languageCode = (String) iter.next();
				// The iteration stops right after the removal, so the iterator is never advanced
				// after the set has changed.
				if (languageCode.equals(removeLang)) {
					supportedLanguages.remove(languageCode);
					break;
				}
			}
			// The remaining codes are rebuilt into the same pipe-terminated form; the order again
			// follows the set, not the stored string.
			StringBuilder buf = new StringBuilder();
			iter = supportedLanguages.iterator();
			while (iter.hasNext()) {
				String languageCode = (String) iter.next();
				if (languageCode != null && !languageCode.equals("")) {
					buf.append(languageCode);
					buf.append("|");
				}
			}
			sForm.getConfigMap().put("ISOLANGUAGE", buf.toString());
			action = "success";
		} else if ("addRestrictedRoles".equals(action)) {
			String supportedRoles = (String) sForm.getConfigMap().get("RESTRICTEDROLES");
			String[] tempList = supportedRoles.split("\\|");
			String newRestrictedRoles = request.getParameter("subAction");
			String[] newRestrictedRoleArray = newRestrictedRoles.split("\\|");
			// The combined roles are sorted in natural String order before the string is rebuilt.
			// For example, existing "B|" plus "A|C" gives "A|B|C|". Empty strings sort first and
			// are skipped below.
			List restrictedRoles = new ArrayList();
			restrictedRoles.addAll(Arrays.asList(tempList));
			restrictedRoles.addAll(Arrays.asList(newRestrictedRoleArray));
			Collections.sort(restrictedRoles);
			StringBuilder buf = new StringBuilder();
			Iterator iter = restrictedRoles.iterator();
			while (iter.hasNext()) {
				String languageCode = (String) iter.next();
				if (languageCode != null && !languageCode.equals("")) {
					buf.append(languageCode);
					buf.append("|");
				}
			}
			sForm.getConfigMap().put("RESTRICTEDROLES", buf.toString());
			action = "success";
		} else if ("deleteRestrictedRole".equals(action)) {
			String supportedRoles = (String) sForm.getConfigMap().get("RESTRICTEDROLES");
			// Works like deleteLanguage: the role must match exactly, and the rebuilt list follows
			// HashSet order, so the earlier sorted order is not kept.
			String[] supportedRoleArray = supportedRoles.split("\\|");
			String removeRole = request.getParameter("subAction");
			HashSet restrictedRolesSet = new HashSet();
			restrictedRolesSet.addAll(Arrays.asList(supportedRoleArray));
			Iterator iter = restrictedRolesSet.iterator();
			while (iter.hasNext()) {
				String role = (String) iter.next();
				if (role.equals(removeRole)) {
					restrictedRolesSet.remove(role);
					break;
				}
			}
			StringBuilder buf = new StringBuilder();
			iter = restrictedRolesSet.iterator();
			while (iter.hasNext()) {
				String languageCode = (String) iter.next();
				if (languageCode != null && !languageCode.equals("")) {
					buf.append(languageCode);
					buf.append("|");
				}
			}
			sForm.getConfigMap().put("RESTRICTEDROLES", buf.toString());
			action = "success";
		} else if (action.startsWith("topNav")) {
			// Simply reset the form
			session.removeAttribute(mapping.getName());
		}
		// Update the token
		saveToken(request);
		log.info("MIAdminConfigAction exiting with action: " + action);
		// Each final action value, such as MIAdminConsole or success, must be defined as a forward
		// in the mapping.
		return mapping.findForward(action);
	}
	// =============================================================================
	// PRIVATE METHODS
	// =============================================================
	/** validateTabSettings 
	 * @param form
	 * @param request 
	 * @return ActionErrors
	 */
	private ActionErrors validateTabSettings(MIForm form, HttpServletRequest request) {
		// Only the checks for the currently selected tab run. The first failing check returns at
		// once with a single message, and null means the tab is valid.
		ActionErrors errors = null;
		if ("PAGEINTEGRATION".equals(form.getTab())) {
			// Top navigation link check
			if ("CUSTOM".equals((String) form.getConfigMap().get("CUSTOMTOPNAV"))) {
				String topNavUrl = (String) form.getConfigMap().get("CUSTOMTOPNAVURL");
				if (topNavUrl == null || topNavUrl.trim().length() == 0) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.configuration.customtopnav"));
					return errors;
				}
			}
			// Side navigation link check
			if ("CUSTOM".equals((String) form.getConfigMap().get("CUSTOMSIDENAV"))) {
				String sideNavUrl = (String) form.getConfigMap().get("CUSTOMSIDENAVURL");
				if (sideNavUrl == null || sideNavUrl.trim().length() == 0) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.configuration.customsidenav"));
					return errors;
				}
			}
			// Footer navigation link check
			if ("CUSTOM".equals((String) form.getConfigMap().get("CUSTOMFOOTERNAV"))) {
				String footerNavUrl = (String) form.getConfigMap().get("CUSTOMFOOTERNAVURL");
				if (footerNavUrl == null || footerNavUrl.trim().length() == 0) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.configuration.customfooternav"));
					return errors;
				}
			}
			// Session timeout custom url field check
			if ("CUSTOM".equals((String) form.getConfigMap().get("POPUPTIMEOUT"))) {
				String customTimeoutUrl = (String) form.getConfigMap().get("POPUPTIMEOUTURL");
				if (customTimeoutUrl == null || customTimeoutUrl.trim().length() == 0) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.configuration.customtimeoutpage"));
					return errors;
				}
			}
		}
		if ("EMAIL".equals(form.getTab())) {
			//Check that the password fields match 
			String smtpAuth = (String) form.getConfigMap().get("SMTPAUTH");
			// When SMTP authentication is on, the two password fields must match. A typed password
			// replaces the stored one. Blank fields keep the stored password, unless there is
			// none, in which case an empty one is stored. For example, blank fields with a stored
			// value leave that value unchanged.
			if (new Boolean(smtpAuth).booleanValue()) {
				String encryptedPassword = (String) form.getConfigMap().get("SMTPPASSWORD");
				String password = request.getParameter("smtpPassword");
				String password2 = request.getParameter("smtpPassword2");
				if (password == null)
					password = "";
				if (password2 == null)
					password2 = "";
				if (!password.equals(password2)) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.passwordnotmatch"));
					return errors;
				} else if (password.length() > 0 || encryptedPassword == null) {
					form.getConfigMap().put("SMTPPASSWORD", password);
				}
			}
			// Make sure the system externalURL ends with a trailing / if present
			String externalUrl = (String) form.getConfigMap().get("EXTERNALURL");
			if (externalUrl != null && externalUrl.length() > 0 && !externalUrl.endsWith("/")) {
				form.getConfigMap().put("EXTERNALURL", externalUrl + "/");
			}
			// Check if the failure notice email address has been supplied
			if ("true".equals(form.getAdminNotifViewModel().getNotify())) {
				String failureNoticeEmail = form.getAdminNotifViewModel().getEmailAddress();
				if (failureNoticeEmail == null || failureNoticeEmail.trim().length() == 0) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.configuration.emailfailurenotice"));
					return errors;
				}
			}
			// Check if the notification email address provided is valid
			if ("true".equals(form.getConfigMap().get("YFNOTIFICATION"))) {
				// The flag stays false if construction or validation throws AddressException. The
				// request attribute tells the page which config field failed.
				boolean addressValid = false;
				try {
					InternetAddress emailAddress = new InternetAddress((String) form.getConfigMap().get("YFNOTIFICATIONEMAIL"));
					emailAddress.validate();
					addressValid = true;
				} catch (AddressException e) {
					// Ignore errors, flag is already set for invalid address
				}
				if (addressValid == false) {
					request.setAttribute("submitErrorConfigCode", "YFNOTIFICATIONEMAIL");
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.configuration.yfnotificationemail"));
					return errors;
				}
			}
		}
		if ("LOGONID".equals(form.getTab())) {
			if ("YES".equals((String) form.getConfigMap().get("REMEMBERMEOPTION"))) {
				String rememberMePeriod = (String) form.getConfigMap().get("REMEMBERMEPERIOD");
				if (rememberMePeriod == null || rememberMePeriod.trim().length() == 0) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.configuration.remembermeperiod"));
					return errors;
				}
			}
			if ("YES".equals((String) form.getConfigMap().get("CLIENTORGS"))) {
				// If the licence feature is missing or not a number, the count stays 0, so client
				// organisations cannot be enabled unless the licence grants at least one.
				Integer maxClients = 0;
				try {
					maxClients = Integer.parseInt(LicenceControl.getInstance().getFeature("Clients"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (maxClients.intValue() <= 0) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.configuration.clientorgs"));
					return errors;
				}
			}
		}
		// No errors have been found, return null
		return null;
	}
	/** hasClientConfigChanges 
	 * Determine if any of the configuration parameters for the current organisation
	 * have been changed that can be applied to the clients of that organisation.
	 *
	 * @param sForm
	 * @return boolean
	 * @throws ActionErrorsException
	 */
	private boolean hasClientConfigChanges(MIForm sForm) throws ActionErrorsException {
		// Check if there are any config parms that can be applied to clients
		// Firstly see if the current organisation is a primary org with client orgs enabled
		if (sForm.getIpPrimaryOrg().equals(sForm.getIpOrg())) {
			try {
				OrgCache orgCache = OrgCache.getInstance();
				String clientsEnabled = orgCache.getOrgParm(sForm.getIpPrimaryOrg(), "CLIENTORGS");
				if (!"YES".equals(clientsEnabled)) {
					return false;
				}
			} catch (Exception e) {
				log.error("Error: " + e, e);
				// A cache failure is wrapped as a generic process error, which the calling
				// branches show before returning to the console page.
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
			}
		} else {
			return false;
		}
		// No client organisations, so nothing to apply the changes to
		if (sForm.getClientOrgList().size() == 0) {
			return false;
		}
		// Keeps only the changed parameters marked with the CLIENT organisation type. The filtered
		// list is stored on the form for the confirm page to show, but only when this point is
		// reached.
		List<OrgCache.ConfigurationParameter> configParameters = MIAdminProcess.getChangedConfig(sForm);
		List<OrgCache.ConfigurationParameter> clientConfigParameters = new ArrayList<OrgCache.ConfigurationParameter>();
		for (OrgCache.ConfigurationParameter configParm : configParameters) {
			if (configParm.getOrgType() == OrgCache.ParameterOrgType.CLIENT) {
				clientConfigParameters.add(configParm);
			}
		}
		sForm.setParameterList(clientConfigParameters);
		return clientConfigParameters.size() > 0;
	}
	/** isImageFile 
	 * @param formFile
	 * @return boolean
	 */
	private boolean isImageFile(FormFile formFile) {
		// The result is true only when ImageIO decodes the stream into an image. ImageIO.read
		// returns null when no installed reader recognises the data, and an IOException also gives
		// false.
		boolean result = true;
		BufferedImage image = null;
		InputStream in = null;
		try {
			in = formFile.getInputStream();
			image = ImageIO.read(in);
			if (image == null) {
				result = false;
			}
		} catch (IOException e) {
			result = false;
		} finally {
			// The stream is always closed, and an exception from close is ignored so it cannot
			// change the result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
}
