package com.brinorix.process;

import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LicenseManager;
import com.brinorix.web.form.LicenceUploadForm;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Checks and installs licence files. A licence file is a list of key=value lines (its features,
 * such as Expiration, NamedUsers or Clients) that must be authenticated before its features may
 * be used. This build holds no key to authenticate a licence with, so every licence is reported
 * as not valid: the features are read for display and the licence is refused. It is a stand-in
 * for the licence authentication, which always refuses.
 */
public class LicenceCheckProcess {

	private static final Logger log = Logger.getLogger(LicenceCheckProcess.class.getName());

	private LicenceCheckProcess() {
	}

	/**
	 * Checks a licence file.
	 * 
	 * @param licence the licence file
	 * @param messages receives the reasons the licence was refused
	 * @param features receives the features read from the licence
	 * @return true only for a licence that could be authenticated
	 */
	public static boolean isLicenceValid(byte[] licence, ArrayList<String> messages, Properties features) {
		if (licence == null || licence.length == 0) {
			messages.add("No licence data");
			return false;
		}
		try {
			features.load(new ByteArrayInputStream(licence));
		} catch (Exception e) {
			log.debug("Unable to read the licence: " + e);
			messages.add("The licence cannot be read");
			return false;
		}
		if (features.isEmpty()) {
			messages.add("The licence holds no features");
			return false;
		}
		messages.add("The licence cannot be authenticated");
		return false;
	}

	/**
	 * Stores a licence file as the licence record of the repository (organisation 1, type LICENCE,
	 * code LICENCEFILE), replacing the one installed before.
	 */
	public static ActionErrors uploadLicence(LicenceUploadForm form, SessionBean session) {
		if (form.getData() == null) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.licence.invalid"));
			return errors;
		}
		DBAction action = null;
		try {
			action = new DBAction();
			ConfigurationManager manager = new ConfigurationManager();
			ConfigurationBean bean = new ConfigurationBean(Const.UNO, LicenseManager.CONFIG_TYPE, LicenseManager.CONFIG_CODE, new String(form.getData(), StandardCharsets.UTF_8));
			manager.deleteConfiguration(action, bean);
			manager.insertConfiguration(action, bean);
			action.commit();
			if (log.isInfoEnabled()) log.info("Licence installed by " + ((session == null || session.getPrsnBean() == null) ? null : session.getPrsnBean().getIpPerson()));
			return null;
		} catch (Exception e) {
			log.error("Unable to store the licence: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			if (action != null) {
				action.disconnect();
			}
		}
	}
}
