package com.brinorix.util;

import javax.servlet.http.HttpSession;

import com.brinorix.data.SessionBean;

/**
 * Whether a session uses the mobile web site.
 */
public class MobileWebsiteUtils {

	private MobileWebsiteUtils() {
	}

	/**
	 * Whether the user of a session logged on through the mobile web site.
	 */
	public static boolean isMobileWebsiteSession(HttpSession session) {
		if (session == null) return false;
		Object sb = session.getAttribute("SessionData");
		return (sb instanceof SessionBean) && ((SessionBean) sb).getYfMobile();
	}
}
