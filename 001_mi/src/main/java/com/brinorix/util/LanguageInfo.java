package com.brinorix.util;

import java.util.Locale;

/**
 * The language content is shown in: the preferred language of a user (or of the recipient of a
 * background run) and whether content is translated at all.
 */
public interface LanguageInfo {

	/** The language code, e.g. "en" or "fr_CA"; null for the default language. */
	public String getPreferredLanguage();

	/** The locale of the preferred language. */
	public Locale getPreferredLanguageLocale();

	/** Whether content is shown translated into the preferred language. */
	public boolean isMultiLanguage();
}
