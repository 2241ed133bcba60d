package com.brinorix.mi.email;

import com.brinorix.mi.data.ReportImageItemBean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The content and look of one templated email, which EmailTemplateGenerator turns into HTML.
 * <p>
 * The look comes from the organisation's email template settings, held by code (for example
 * EMAILTEMPLATEPAGECOLOR or EMAILTEMPLATEBODYCOLOR); a code that is not set falls back to a plain
 * default. A font setting is held under its code plus FAMILY, SIZE, COLOR and WEIGHT (for example
 * EMAILTEMPLATEBODYFONTSIZE). Images (the header image) are held by code.
 * <p>
 * In email mode the header image is referred to as an inline part ("cid:" plus its code), which
 * the sender attaches; otherwise, for a preview, it is an image URL on the server.
 */
public class EmailTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Map<String, String> DEFAULTS = new HashMap<String, String>();
	static {
		DEFAULTS.put("EMAILTEMPLATEPAGECOLOR", "#F2F2F2");
		DEFAULTS.put("EMAILTEMPLATEBODYCOLOR", "#FFFFFF");
		DEFAULTS.put("EMAILTEMPLATEBORDERCOLOR", "#DDDDDD");
		DEFAULTS.put("EMAILTEMPLATELINECOLOR", "#DDDDDD");
		DEFAULTS.put("EMAILTEMPLATEFOOTERTOPCOLOR", "#009EEC");
		DEFAULTS.put("EMAILTEMPLATEFOOTERCOLOR", "#F7F7F7");
		DEFAULTS.put("FONTFAMILY", "Arial, Helvetica, sans-serif");
		DEFAULTS.put("FONTSIZE", "13");
		DEFAULTS.put("FONTCOLOR", "#333333");
		DEFAULTS.put("FONTWEIGHT", "normal");
	}

	private final Map<String, String> values = new HashMap<String, String>();
	private final Map<String, ReportImageItemBean> images = new HashMap<String, ReportImageItemBean>();

	private String recipientName = null;
	private Locale recipientLocale = null;
	private String emailSubject = "";
	private String emailBody = "";
	private String emailHtmlAttachment = "";
	private String footerText = "";
	private boolean emailMode = false;
	private String serverURL = null;

	/**
	 * The setting stored under a code, or its default; null when neither exists.
	 */
	public String getValue(String code) {
		String value = values.get(code);
		if (value == null || value.trim().length() == 0) {
			value = DEFAULTS.get(code);
		}
		return value;
	}

	public void setValue(String code, String value) {
		values.put(code, value);
	}

	/**
	 * The image stored under a code, or null.
	 */
	public ReportImageItemBean getImage(String code) {
		return images.get(code);
	}

	public void setImage(String code, ReportImageItemBean image) {
		if (image == null) {
			images.remove(code);
		} else {
			images.put(code, image);
		}
	}

	/**
	 * The source of the header image: an inline part in email mode, else the image URL (under the
	 * server URL when one is set). Null when there is no header image.
	 */
	public String getHeaderImageSource() {
		ReportImageItemBean image = getImage("EMAILTEMPLATEHEADERIMAGE");
		if (image == null) {
			return null;
		}
		if (emailMode) {
			return "cid:EMAILTEMPLATEHEADERIMAGE";
		}
		String base = "";
		if (serverURL != null && serverURL.length() > 0) {
			base = serverURL.endsWith("/") ? serverURL : serverURL + "/";
		}
		return base + "MIImage.i4?imageId=" + image.getImageId();
	}

	/**
	 * CSS for the text of one part of the email, from the font settings under the given code.
	 */
	public String getFontStyle(String fontCode) {
		StringBuffer style = new StringBuffer(128);
		style.append("font-family: ").append(fontValue(fontCode, "FAMILY")).append("; ");
		String size = fontValue(fontCode, "SIZE");
		style.append("font-size: ").append(size);
		if (size != null && size.matches("[0-9]+")) {
			style.append("px");
		}
		style.append("; ");
		style.append("color: ").append(fontValue(fontCode, "COLOR")).append("; ");
		style.append("font-weight: ").append(fontValue(fontCode, "WEIGHT")).append(";");
		return style.toString();
	}

	private String fontValue(String fontCode, String part) {
		String value = values.get(fontCode + part);
		if (value == null || value.trim().length() == 0) {
			value = DEFAULTS.get("FONT" + part);
		}
		return value;
	}

	/** CSS of the body panel. */
	public String getBodyStyle() {
		return "background-color: " + getValue("EMAILTEMPLATEBODYCOLOR") + "; border: 1px solid "
				+ getValue("EMAILTEMPLATEBORDERCOLOR") + ";";
	}

	/** CSS of the rule under the salutation. */
	public String getLineBreakStyle() {
		return "border: 0; height: 1px; background-color: " + getValue("EMAILTEMPLATELINECOLOR") + "; color: "
				+ getValue("EMAILTEMPLATELINECOLOR") + ";";
	}

	/** CSS of the band above the footer. */
	public String getFooterTopStyle() {
		return "height: 4px; background-color: " + getValue("EMAILTEMPLATEFOOTERTOPCOLOR") + ";";
	}

	/** CSS of the footer. */
	public String getFooterStyle() {
		return "background-color: " + getValue("EMAILTEMPLATEFOOTERCOLOR") + ";";
	}

	public String getRecipientName() {
		return recipientName;
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	/** The language the salutation is written in; null means the default. */
	public Locale getRecipientLocale() {
		return recipientLocale;
	}

	public void setRecipientLocale(Locale recipientLocale) {
		this.recipientLocale = recipientLocale;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject == null ? "" : emailSubject;
	}

	public String getEmailBody() {
		return emailBody;
	}

	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody == null ? "" : emailBody;
	}

	/** HTML describing an attached file or report, shown under the body; empty when none. */
	public String getEmailHtmlAttachment() {
		return emailHtmlAttachment;
	}

	public void setEmailHtmlAttachment(String emailHtmlAttachment) {
		this.emailHtmlAttachment = emailHtmlAttachment == null ? "" : emailHtmlAttachment;
	}

	/** The standard footer text, before the organisation's custom footer text. */
	public String getFooterText() {
		return footerText;
	}

	/** True when the HTML is built for sending, false for a preview. */
	public void setEmailMode(boolean emailMode) {
		this.emailMode = emailMode;
	}

	/** The external URL of the server, used for image links outside email mode. */
	public void setYellowfinURL(String url) {
		this.serverURL = url;
	}
}
