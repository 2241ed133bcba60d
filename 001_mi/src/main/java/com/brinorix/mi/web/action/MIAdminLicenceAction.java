package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.webservices.process.AdminLicenceProcess;
import com.brinorix.process.LicenceCheckProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.DateParser;
import com.brinorix.util.LicenceControl;
import com.brinorix.web.form.LicenceUploadForm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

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
 * Action for licence maintenance. "upload" only checks a licence and previews it, while "confirm"
 * installs it, resets the cached licence and resets the licence roles.
 */
public final class MIAdminLicenceAction extends Action {

	private static final String versionId = "$Id: MIAdminLicenceAction.java,v 1.9 2014/05/09 00:30:04 asmith Exp $";

	/**
	 * Logger instance.
	 */
	static Category log=Category.getInstance(MIAdminLicenceAction.class.getName());
	
	
	/**
	 * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web
	 * component that will create it). Return an <code>ActionForward</code> instance describing where and how control
	 * should be forwarded, or <code>null</code> if the response has already been completed.
	 *
	 * @param mapping  The ActionMapping used to select this instance
	 * @param form     The ActionForm bean for this request (if any)
	 * @param request  The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		String redirect = null;
		ActionForward actionForward = null;
		String action = null;

		log.info("MIAdminLicenceAction entered");
		
		HttpSession session = request.getSession();
		ActionErrors errors = null;


		// A value of 1 covers both a licence that could not be loaded and one that is invalid. In
		// either case the YFLICENCE function check below is skipped.
		int licenceStatus = 0;
		// Determine if the licence is missing or invalid; if so only a logon is required
		LicenceControl licenceControl = null;
		try {
			licenceControl = LicenceControl.getInstance();
		} catch (Exception e) {
			// Licence could not be loaded
			licenceStatus = 1;
		}
		if (licenceControl == null || !licenceControl.isValid()) {
			licenceStatus = 1;
		}

        SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
        if (sessionBean == null) {
            sessionBean = new SessionBean();
        }
        // Check we are logged on
        if (licenceStatus == 1) {
            redirect = AuthUtil.checkLogon(sessionBean, request, true);
        }

        else {
        	redirect = AuthUtil.checkLogonFunction(sessionBean, request, "YFLICENCE");
        }


		if (redirect != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(redirect, false);
		}

		// Make sure there is a token
		if (!isTokenValid(request)) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}


		MIForm theForm = (MIForm) form;

		// ==================================================================
		// DETERMINE THE ACTION TO PERFORM
		// ==================================================================
		action = request.getParameter("action");
		
		log.debug("==> Requested action: " + action);

		if (action.equals("cancel")) {
			action = "MIAdminConsole";
		} else if (action.equals("upload")) {
			// Validate the form - throw token anyway
			if (theForm.getUpload() == null || theForm.getUpload().getFileName() == null
					|| theForm.getUpload().getFileName().length() == 0) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.missing.field"));
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("success"));
			}

			// The extension check ignores case. From a jar only the "license.lic" entry is read,
			// and any other file is taken as raw licence bytes.
			if (theForm.getUpload().getFileName().toUpperCase().endsWith(".JAR")) {
				// JarFile needs a file, so the upload is written to a temp file first. The finally
				// block deletes it on every path, including the early returns.
				File jarTempFile = File.createTempFile("licence", ".jar");
				try {
					// copyStream closes the output, so the temp file is complete before JarFile
					// opens it.
					copyStream(theForm.getUpload().getInputStream(), new FileOutputStream(jarTempFile));

					JarFile jarFile = new JarFile(jarTempFile);
					ZipEntry jarFileEntry = jarFile.getEntry("license.lic");
					if (jarFileEntry == null) {
						// The file was invalid
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.licence.invalid"));
						saveErrors(request, errors);
						saveToken(request);
						return (mapping.findForward("success"));
					}
					ByteArrayOutputStream licenceOutput = new ByteArrayOutputStream();
					copyStream(jarFile.getInputStream(jarFileEntry), licenceOutput);

					// Now set the form with the licence data
					theForm.setData(licenceOutput.toByteArray());
				} catch (Exception e) {
					log.error(e);
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("failure"));
				} finally {
					// Clean up the temp file
					if (jarTempFile != null) {
						jarTempFile.delete();
					}
				}
			} else {
				// Get bytes from the stream
				theForm.setData(theForm.getUpload().getFileData());
			}

			// Now validate the licence
			ArrayList<String> messageHolder = new ArrayList<String>();
			Properties licenceProperties = new Properties();
			// An invalid licence clears both the upload and the data, so no preview can show it.
			if (!LicenceCheckProcess.isLicenceValid(theForm.getData(), messageHolder, licenceProperties)) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.licence.invalid"));
				saveErrors(request, errors);
				saveToken(request);
				theForm.setUpload(null);
				// Null out the data as this is what gets used by the preview action
				theForm.setData(null);
				// throw token anyway
				return (mapping.findForward("success"));
			}
			Date expiraryDate = null;
			// The date is parsed only to check it. If parsing throws, the request goes to failure.
			try {
				expiraryDate = DateParser.toUtilDate(licenceProperties.getProperty("Expiration"), Locale.ENGLISH);
			} catch (Exception e) {
				log.error(e);
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.licence.invalid"));
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}

			// Open the first section
			session.setAttribute("LICENCE_OPEN_SECTION_KEY", "UPLOAD_LICENCE");
			action = "success";

		} else if (action.equals("clear")) {
			action = "MIAdminLicence";
		} else if (action.equals("confirm")) {
			// Validate the form - throw token anyway
			if (theForm.getUpload() == null || theForm.getUpload().getFileName() == null
					|| theForm.getUpload().getFileName().length() == 0) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.missing.field"));
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("success"));
			}

			// Get bytes from the stream
			theForm.setData(theForm.getUpload().getFileData());

			// Now validate the form data - throw token anyway
			ArrayList<String> messageHolder = new ArrayList<String>();
			Properties licenceProperties = new Properties();
			boolean valid = LicenceCheckProcess.isLicenceValid(theForm.getData(), messageHolder, licenceProperties);
			Date expiraryDate = null;
			try {
				expiraryDate = DateParser.toUtilDate(licenceProperties.getProperty("Expiration"), Locale.ENGLISH);
			} catch (Exception e) {
				// No operation as it will show in invalid below
			}
			// A date that could not be parsed counts as invalid, the same as a failed licence
			// check.
			if (!valid || expiraryDate == null) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.licence.invalid"));
				saveErrors(request, errors);
				saveToken(request);
				theForm.setUpload(null);
				// Null out the data as this is what gets used by the preview action
				theForm.setData(null);
				// throw token anyway
				return (mapping.findForward("success"));
			}

			// Now upload the licence
			LicenceUploadForm licenceUploadForm = new LicenceUploadForm();
			licenceUploadForm.setData(theForm.getData());
			// A null result means the licence was stored.
			errors = LicenceCheckProcess.uploadLicence(licenceUploadForm, sessionBean);
			if (errors != null) {
				// Something wrong happened
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}

			// Reset the licence so that future requests will reflect the new status
			try {
				// The steps run in order: store, reset the cached licence, then reset roles. A
				// failure at any step skips the rest and goes to failure.
				LicenceControl.reset();
				theForm.setUpload(null);
			} catch (Exception e) {
				log.debug(e);
				e.printStackTrace();
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence"));
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}

			// Reset the licence roles so that they reflect the new status
			try {
				AdminLicenceProcess.resetLicenceRoles(sessionBean);
			} catch (ActionErrorsException e) {
				log.debug(e);
				e.printStackTrace();
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence"));
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}

			// The page reads this flag to show that the licence was installed.
			theForm.getResultMap().put("RESULT", "SUCCESS");
			theForm.setUpload(null);
			// Null out the data as this is what gets used by the preview action
			theForm.setData(null);
			action = "success";
		} else if (action.startsWith("topNav")) {
			// The form bean is removed from the session. The "topNav..." value is used as the
			// forward name.
			session.removeAttribute(mapping.getName());
		}

		// ==================================================================
		// CLEAN UP RESOURCES AND FORWARD TO THE APPROPRIATE DESTINATION
		// ==================================================================

		// Issue a new transaction token
		saveToken(request);

		log.info("MIAdminLicenceAction exiting with action: " + action);

		// Forward control to the specified URI
		actionForward = mapping.findForward(action);
		return (actionForward);

	} // execute

	/**
	 * Copies the data in one stream to a second stream. Closes the output stream but not the input stream.
	 *
	 * @param in  The stream to read.
	 * @param out The stream to write.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws Exception {
		// The 32500-byte buffer is reused for each read, and the loop ends when read returns -1.
		// The caller owns the input stream. The output is closed only when the copy finishes
		// without an exception.
		int max = 32500;
		byte[] bytes = new byte[max];
		int count;
		while ((count = in.read(bytes)) >= 0) {
			out.write(bytes, 0, count);
		}
		out.close();
	}

}
