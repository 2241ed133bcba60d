package com.brinorix.report.render.options;

import java.io.Serializable;

/**
 * Where the HTML of a report is shown, and so how its images and binaries are addressed: each
 * host serves them from its own URL. A prefix holds "{0}" where the image's key goes, or the key
 * is appended to it.
 */
public abstract class HtmlOutputOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String imagePrefixURL = null;
	protected String binaryPrefixURL = null;
	protected String reportKey = null;
	protected boolean allowInteractiveGoogleMaps = false;
	protected boolean inlineStyles = false;

	protected HtmlOutputOptions(String reportKey, String imagePrefixURL, String binaryPrefixURL) {
		this.reportKey = reportKey;
		this.imagePrefixURL = imagePrefixURL;
		this.binaryPrefixURL = binaryPrefixURL;
	}

	/** URL prefix of the report's images (charts, embedded pictures). */
	public String getImagePrefixURL() {
		return imagePrefixURL;
	}

	/** URL prefix of the report's binary values (documents, blobs). */
	public String getBinaryPrefixURL() {
		return binaryPrefixURL;
	}


	/** True when map charts may be shown as interactive maps rather than images. */
	public boolean isAllowInteractiveGoogleMaps() {
		return allowInteractiveGoogleMaps;
	}

	/** True when styles must be written on the elements (mail, documents) rather than in CSS. */
	public boolean isInlineStyles() {
		return inlineStyles;
	}

	/**
	 * The image URLs of the web pages, served from the report the page holds.
	 * @param path action path (MIReportImage, MIDashImage, MIPopupImage, MIStoryboardImage)
	 */
	protected static String webImagePrefix(String path, Integer reportId) {
		return path + ".i4?reportId=" + reportId + "&img={0}";
	}

	/** Binary values are served by their key, which starts with the report id. */
	protected static String webBinaryPrefix() {
		return "Binary.i4?Key={0}";
	}

	/** The report id at the start of a host's report key ("drill-12", "12", "3_12" ...). */
	protected static Integer reportIdFromKey(String key) {
		if (key == null) {
			return null;
		}
		String[] parts = key.split("[^0-9]+");
		for (int i = parts.length - 1; i >= 0; i--) {
			if (parts[i].length() > 0) {
				try {
					return Integer.valueOf(parts[i]);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}
}
