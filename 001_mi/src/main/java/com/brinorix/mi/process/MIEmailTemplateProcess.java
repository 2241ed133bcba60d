package com.brinorix.mi.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.data.ConfigurationBean;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.email.EmailTemplate;
import com.brinorix.mi.email.EmailTemplateGenerator;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.DBAction;
import com.brinorix.util.Email;
import com.brinorix.util.EmailAttachment;

/**
 * The email template of an organisation: its colours, fonts, footer and header image (stored as
 * EMAILTEMPLATE configuration of the organisation), and the emails written with it.
 */
public class MIEmailTemplateProcess {

	private static final Logger logger = Logger.getLogger(MIEmailTemplateProcess.class);

	/** The configuration type the settings of an email template are stored under. */
	private static final String CONFIG_TYPE = "EMAILTEMPLATE";

	/** The setting holding the image id of the header image. */
	private static final String HEADER_IMAGE = "EMAILTEMPLATEHEADERIMAGE";

	private static final String[] COLOURS = { "EMAILTEMPLATEPAGECOLOR", "EMAILTEMPLATEBODYCOLOR", "EMAILTEMPLATEBORDERCOLOR", "EMAILTEMPLATELINECOLOR",
			"EMAILTEMPLATEFOOTERTOPCOLOR", "EMAILTEMPLATEFOOTERCOLOR" };

	private static final String[] FONTS = { "EMAILTEMPLATESALUTATIONFONT", "EMAILTEMPLATESUBJECTFONT", "EMAILTEMPLATEBODYFONT", "EMAILTEMPLATEFOOTERFONT" };

	private static final String[] FONT_PARTS = { "FAMILY", "SIZE", "COLOR", "WEIGHT" };

	private static final String FOOTER_TEXT = "EMAILTEMPLATECUSTOMFOOTERTEXT";

	/** Every setting of a template, other than its header image. */
	private static List<String> settingCodes() {
		List<String> codes = new ArrayList<String>();
		for (String colour : COLOURS) codes.add(colour);
		for (String font : FONTS) {
			for (String part : FONT_PARTS) codes.add(font + part);
		}
		codes.add(FOOTER_TEXT);
		return codes;
	}

	/**
	 * The email template of an organisation as stored (settings not stored take their
	 * defaults).
	 */
	private static EmailTemplate loadTemplate(DBAction action, Integer ipOrg) throws Exception {
		EmailTemplate template = new EmailTemplate();
		ConfigurationBean criteria = new ConfigurationBean();
		criteria.setIpOrg(ipOrg);
		criteria.setConfigTypeCode(CONFIG_TYPE);
		for (ConfigurationBean setting : new ConfigurationManager().selectConfigurations(action, criteria)) {
			if (HEADER_IMAGE.equals(setting.getConfigCode())) {
				if (setting.getConfigData() != null && setting.getConfigData().trim().matches("\\d+")) {
					template.setImage(HEADER_IMAGE, MIImageProcess.loadImage(action, Integer.valueOf(setting.getConfigData().trim()), true));
				}
			} else {
				template.setValue(setting.getConfigCode(), setting.getConfigData());
			}
		}
		return template;
	}

	/**
	 * Sets the form's email template to that of the form's organisation.
	 */
	public static ActionErrors loadEmailTemplate(MIForm form) {
		DBAction dba = null;
		try {
			dba = new DBAction("Load email template");
			form.setEmailTemplate(loadTemplate(dba, form.getIpOrg()));
			return null;
		} catch (Exception e) {
			logger.error("Email template not loaded: " + e, e);
			return errors("error.process.load");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Stores the form's email template as an organisation's template.
	 */
	public static ActionErrors saveEmailTemplate(MIForm form, Integer ipOrg) {
		EmailTemplate template = form.getEmailTemplate();
		if (template == null) return errors("error.process.save");
		DBAction dba = null;
		try {
			dba = new DBAction("Save email template");
			ConfigurationManager manager = new ConfigurationManager();
			manager.deleteConfigurations(dba, ipOrg, CONFIG_TYPE);
			for (String code : settingCodes()) {
				String value = template.getValue(code);
				if (value == null) continue;
				manager.insertConfiguration(dba, setting(ipOrg, code, value));
			}
			ReportImageItemBean image = template.getImage(HEADER_IMAGE);
			if (image != null && image.getImageId() != null) {
				manager.insertConfiguration(dba, setting(ipOrg, HEADER_IMAGE, image.getImageId().toString()));
			}
			dba.commit();
			return null;
		} catch (Exception e) {
			logger.error("Email template not saved: " + e, e);
			try {
				if (dba != null) dba.rollback();
			} catch (Exception r) {
				logger.debug(r);
			}
			return errors("error.process.save");
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	private static ConfigurationBean setting(Integer ipOrg, String code, String value) {
		ConfigurationBean bean = new ConfigurationBean();
		bean.setIpOrg(ipOrg);
		bean.setConfigTypeCode(CONFIG_TYPE);
		bean.setConfigCode(code);
		bean.setConfigData(value);
		return bean;
	}

	/**
	 * An email written with an organisation's template: to one recipient, from a sender, with
	 * a subject and a body (HTML), the header image inline.
	 *
	 * @param externalURL the address of the server the email links to
	 * @param showLinks whether the email links back to the server
	 */
	public static Email generateEmailObject(Integer ipOrg, String toAddress, String toName, String fromAddress, String fromName, String subject, String body,
			String externalURL, Locale locale, boolean showLinks) throws Exception {
		return generateEmailObject(ipOrg, toAddress, toName, fromAddress, fromName, subject, body, null, externalURL, locale, showLinks);
	}

	/**
	 * An email written with an organisation's template, with an attached report (HTML) shown
	 * under the body.
	 */
	public static Email generateEmailObject(Integer ipOrg, String toAddress, String toName, String fromAddress, String fromName, String subject, String body,
			String attachedHtml, String externalURL, Locale locale, boolean showLinks) throws Exception {
		EmailTemplate template;
		DBAction dba = null;
		try {
			dba = new DBAction("Email template");
			template = loadTemplate(dba, ipOrg);
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
		template.setRecipientName(toName);
		template.setRecipientLocale(locale);
		template.setEmailSubject(subject);
		template.setEmailBody(body);
		template.setEmailHtmlAttachment(attachedHtml == null ? "" : attachedHtml);
		template.setEmailMode(true);
		if (showLinks) template.setYellowfinURL(externalURL);
		String html = EmailTemplateGenerator.generateEmailTemplate(template, showLinks ? externalURL : null, true);

		Email email = new Email();
		email.setFrom(fromAddress, fromName);
		email.addRecipient(toAddress, toName);
		email.setSubject(subject);
		email.setMessage(null, html);
		ReportImageItemBean image = template.getImage(HEADER_IMAGE);
		if (image != null && image.getBinaryData() != null) {
			String mime = (image.getImageCodec() == null) ? "image/png" : "image/" + image.getImageCodec().toLowerCase();
			email.addResource(EmailAttachment.createByteArrayAttachment(HEADER_IMAGE, mime, image.getBinaryData()), HEADER_IMAGE, null);
		}
		return email;
	}

	/**
	 * Sends an email written with an organisation's template.
	 *
	 * @return null when sent, else the errors
	 */
	public static ActionErrors sendEmailTemplate(Integer ipOrg, String toAddress, String toName, String fromAddress, String fromName, String subject,
			String body, String externalURL, Locale locale, boolean showLinks) {
		try {
			generateEmailObject(ipOrg, toAddress, toName, fromAddress, fromName, subject, body, externalURL, locale, showLinks).send();
			return null;
		} catch (Exception e) {
			logger.error("Email to " + toAddress + " not sent: " + e, e);
			return errors("error.email.send");
		}
	}

	private static ActionErrors errors(String key) {
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		return errors;
	}
}
