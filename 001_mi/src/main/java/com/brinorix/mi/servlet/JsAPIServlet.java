/*
 * Serves the JavaScript API over HTTP: GET and POST are handled the same way, the requested API
 * version is checked, and the request is passed to JsAPI2Handler. The JsAPIResponse it returns
 * supplies headers, cookies, status, content type and body. A failure is turned into a JavaScript
 * snippet that reports the error in the page instead of an HTTP error.
 */
package com.brinorix.mi.servlet;

import com.brinorix.mi.jsapi.JsAPI2Handler;
import com.brinorix.mi.jsapi.JsAPIErrorCode;
import com.brinorix.mi.jsapi.JsAPIException;
import com.brinorix.mi.jsapi.JsAPIRequest;
import com.brinorix.mi.jsapi.JsAPIResponse;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class JsAPIServlet extends HttpServlet {

	private static final String versionId = "$Id: JsAPIServlet.java,v 1.20 2012/05/29 05:44:44 asmith Exp $";

	private static final Logger logger = Logger.getLogger(JsAPIServlet.class);
	
	/**
	 * The inclusive range of values this servlet accepts in the version parameter; doPost also
	 * checks the handler's own range.
	 */
	public static final BigDecimal MIN_API_VERSION_BD = new BigDecimal("2.0");
	public static final BigDecimal MAX_API_VERSION_BD = new BigDecimal("2.1");
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
	IOException {
		doPost(req, resp);
	}
	
	private void logRequest(HttpServletRequest req) {
		// Only log requests for debugging.
		if (!logger.isDebugEnabled()) return;
		// getSession(false) lets debug logging read the session id without creating a session for
		// the request.
		HttpSession sess = req.getSession(false);
		String sessId = sess == null ? "null" : sess.getId();
		String url = req.getRequestURI();
		if (req.getQueryString() != null && req.getQueryString().length() > 0) {
			url += "?" + req.getQueryString();
		}
		logger.debug("[" + sessId + "] Requested: " + url);
	}
	
	private BigDecimal getApiVersion(HttpServletRequest req) throws JsAPIException {
		// Deal with requested version number in the request.
		String versionStr = req.getParameter("version");
		BigDecimal verNum = null;
		boolean error = false;
		// An absent or blank version returns null, which doPost treats as the maximum; "2.05"
		// passes, "3" sets error through the range test, and "abc" sets it through the
		// NumberFormatException from BigDecimal.
		if (versionStr != null && versionStr.trim().length() > 0) {
			try {
				verNum = new BigDecimal(versionStr);
				if (verNum.compareTo(MIN_API_VERSION_BD) < 0
						|| verNum.compareTo(MAX_API_VERSION_BD) > 0) {
					logger.debug("Server does not support API version " + versionStr);
					error = true;
				}
			} catch (Exception e) {
				logger.debug("Invalid API version requested: " + versionStr);
				error = true;
			}
		}
		if (error) {
			
			// The exception carries the requested value and both bounds as extra detail.
			ArrayList<KeyValuePair> debugExtra = new ArrayList<KeyValuePair>();
			debugExtra.add(new KeyValuePair("requestedVersion", versionStr));
			debugExtra.add(new KeyValuePair("minSupportedVersion", MIN_API_VERSION_BD.toString()));
			debugExtra.add(new KeyValuePair("maxSupportedVersion", MAX_API_VERSION_BD.toString()));
			throw new JsAPIException(JsAPIErrorCode.VERSION_NOT_SUPPORTED, debugExtra);
		}
		return verNum;
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException {
		if (logger.isDebugEnabled()) logRequest(req);
		// These three headers stop browsers and proxies from caching the generated script.
		resp.setHeader("Cache-Control", "no-cache"); // HTTP 1.1
		resp.setHeader("Pragma", "no-cache"); // HTTP 1.0
		resp.setDateHeader("Expires", 0); // Proxies
		final JsAPIRequest jsReq = new JsAPIRequest(req, this);
		JsAPIResponse jsResp = null;		
		try {
			BigDecimal apiVer = getApiVersion(req);
			// When no version is requested, the newest supported one, 2.1, is used.
			if (apiVer == null) {
				apiVer = MAX_API_VERSION_BD;
			}
			if ((apiVer.compareTo(JsAPI2Handler.MIN_API_VERSION_BD) < 0)
					|| (apiVer.compareTo(JsAPI2Handler.MAX_API_VERSION_BD) > 0)) {
				throw new JsAPIException(JsAPIErrorCode.VERSION_NOT_SUPPORTED);
			}
			jsResp = new JsAPI2Handler().handleRequest(jsReq);
			// A null response from the handler is reported as OTHER_ERROR.
			if (jsResp == null) {
				throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR);
			}
		} catch (JsAPIException e) {
			// The script passes the exception's JSON to the page's apiError callback when that
			// callback exists on window, and otherwise shows an alert; the description goes
			// through UtilString.convertToJavaScriptString before it is placed inside the quoted
			// alert text.
			String jsStr = "if (window.yellowfin && window.yellowfin.apiError) {\n"
					+ "   yellowfin.apiError(" + e.toJSON() + ");\n"
					+ "} else {\n"
					+ "   alert('"
					+ UtilString.convertToJavaScriptString("Javascript API error: "
							+ e.getErrorCode().getDesc(), false) + "');\n" + "}\n";
			jsResp = new JsAPIResponse(jsStr, "text/javascript");
		} catch (Exception e) {
			// Any other exception is reported only as OTHER_ERROR, so its message and class do not
			// appear in the script.
			JsAPIException jsEx = new JsAPIException(JsAPIErrorCode.OTHER_ERROR);
			String jsStr = "if (window.yellowfin && window.yellowfin.apiError) {\n"
					+ "   yellowfin.apiError(" + jsEx.toJSON() + ");\n"
					+ "} else {\n"
					+ "   alert('"
					+ UtilString.convertToJavaScriptString("Javascript API error: "
							+ jsEx.getErrorCode().getDesc(), false) + "');\n" + "}\n";
			jsResp = new JsAPIResponse(jsStr, "text/javascript");
		}
		// Send the servlet response.
		if (jsResp.getHeaders() != null) {
			for (KeyValuePair kv : jsResp.getHeaders()) resp.addHeader(kv.getKey(), (String)kv.getValue());
		}
		if(jsResp.getCookies() != null) {
			for(Cookie c : jsResp.getCookies()) {
				resp.addCookie(c);
			}
		}
		// A non-zero code in the 2xx range only sets the status, and the body is still written;
		// any other non-zero code goes through sendError with the response's error text.
		if (jsResp.getErrorCode() != 0) {
			if ((jsResp.getErrorCode() >= 200) && (jsResp.getErrorCode() < 300)) {
				resp.setStatus(jsResp.getErrorCode());
			} else {
				resp.sendError(jsResp.getErrorCode(), jsResp.getErrorText());
			}
		}
		if (jsResp.getContentType() != null) resp.setContentType(jsResp.getContentType());
		
		// Always output responses in UTF-8.
		resp.setCharacterEncoding("UTF-8");
		// The body is written as raw bytes through the output stream, so the UTF-8 setting above
		// sets the declared charset and does not re-encode the bytes.
		if (jsResp.getContent() != null) resp.getOutputStream().write(jsResp.getContent());
	}
}
