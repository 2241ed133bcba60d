package com.brinorix.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * The browser of a request, read from its User-Agent header.
 */
public class BrowserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern MSIE = Pattern.compile("MSIE ([0-9]+(\\.[0-9]+)?)");
	private static final Pattern TRIDENT = Pattern.compile("Trident/([0-9]+(\\.[0-9]+)?)");

	private boolean msie = false;
	private boolean compatibilityMode = false;
	private BigDecimal version = BigDecimal.ZERO;
	private BigDecimal devicePixelRatio = BigDecimal.ONE;

	public BrowserInfo(HttpServletRequest request) {
		String ua = request != null ? request.getHeader("User-Agent") : null;
		if (ua == null) return;
		Matcher ie = MSIE.matcher(ua);
		Matcher trident = TRIDENT.matcher(ua);
		if (ie.find()) {
			msie = true;
			version = new BigDecimal(ie.group(1));
			if (trident.find()) {
				// Trident n is Internet Explorer n + 4; an older MSIE version means compatibility view
				BigDecimal engine = new BigDecimal(trident.group(1)).add(new BigDecimal(4));
				compatibilityMode = engine.compareTo(version) > 0;
			}
		} else if (trident.find()) {
			msie = true;
			version = new BigDecimal(trident.group(1)).add(new BigDecimal(4));
		}
	}

	/** Whether the browser is Internet Explorer. */
	public boolean isMSIE() {
		return msie;
	}

	/** The version of Internet Explorer (0 for other browsers). */
	public BigDecimal getVersion() {
		return version;
	}

	/** Whether Internet Explorer shows the page as an older version would. */
	public boolean isCompatibilityMode() {
		return compatibilityMode;
	}

	public void setDevicePixelRatio(BigDecimal devicePixelRatio) {
		this.devicePixelRatio = devicePixelRatio == null ? BigDecimal.ONE : devicePixelRatio;
	}
}
