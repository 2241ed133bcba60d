package com.brinorix.util;

import java.io.Serializable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.brinorix.data.SessionBean;

/**
 * Language information given directly (background runs) or taken from a request.
 */
public class LanguageInfoImpl implements LanguageInfo, Serializable {

	private static final long serialVersionUID = 1L;

	private String preferredLanguage;
	private Locale locale;
	private boolean multiLanguage;

	/**
	 * @param preferredLanguage language code (e.g. "en", "fr_CA"), or null for the default language
	 * @param multiLanguage whether content is translated
	 */
	public LanguageInfoImpl(String preferredLanguage, boolean multiLanguage) {
		this.preferredLanguage = preferredLanguage;
		this.multiLanguage = multiLanguage;
		this.locale = preferredLanguage == null ? Locale.getDefault() : UtilString.generateLocaleFromString(preferredLanguage);
	}

	/**
	 * The language of the user of a request (the session's user), else of the browser.
	 */
	public LanguageInfoImpl(HttpServletRequest request) {
		SessionBean sb = null;
		HttpSession session = request != null ? request.getSession(false) : null;
		if (session != null) sb = (SessionBean) session.getAttribute("SessionData");
		if (sb != null && sb.getPreferredLanguageLocale() != null) {
			this.preferredLanguage = sb.getPreferredLanguage();
			this.locale = sb.getPreferredLanguageLocale();
			this.multiLanguage = sb.isMultiLanguage();
		} else {
			this.locale = (request != null && request.getLocale() != null) ? request.getLocale() : Locale.getDefault();
			this.preferredLanguage = this.locale.toString();
			this.multiLanguage = sb != null && sb.isMultiLanguage();
		}
	}

	public String getPreferredLanguage() {
		return preferredLanguage;
	}

	public Locale getPreferredLanguageLocale() {
		return locale;
	}

	public boolean isMultiLanguage() {
		return multiLanguage;
	}
}
