package com.brinorix.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Adds the session id to URLs when the browser does not keep the session in a cookie.
 */
public class SessionUtil {

	private SessionUtil() {
	}

	public static String encodeURL(String url, HttpServletResponse response) {
		if (response == null) return url;
		return response.encodeURL(url);
	}

	/**
	 * The URL with ";jsessionid=..." when the request's session was not found through a cookie.
	 */
	public static String encodeURL(String url, HttpServletRequest request) {
		if (url == null || request == null) return url;
		HttpSession session = request.getSession(false);
		if (session == null || request.isRequestedSessionIdFromCookie()) return url;
		int q = url.indexOf('?');
		int h = url.indexOf('#');
		if (h >= 0 && (q < 0 || h < q)) q = h;
		String path = q >= 0 ? url.substring(0, q) : url;
		String query = q >= 0 ? url.substring(q) : "";
		if (path.contains(";jsessionid=")) return url;
		return path + ";jsessionid=" + session.getId() + query;
	}
}
