package com.brinorix.mi.jsapi;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * Version 2 of the JavaScript API: passes each request to the handler of the API it is for, named
 * by the "api" parameter: "auth" (logon and logoff), "dash" (dashboards), anything else the
 * reports API (e.g. "reports" or "2", and the image and export links the reports write, which may
 * name no API). A request naming no API and no command but a dashUUID gets the dashboard API.
 */
public class JsAPI2Handler {

	private static final Logger LOG = Logger.getLogger(JsAPI2Handler.class.getName());

	public static final BigDecimal MIN_API_VERSION_BD = new BigDecimal("2.0");
	public static final BigDecimal MAX_API_VERSION_BD = new BigDecimal("2.1");

	/**
	 * @param request the API request
	 * @return the response of the handler of the requested API
	 * @throws JsAPIException
	 */
	public JsAPIResponse handleRequest(JsAPIRequest request) throws JsAPIException {
		String api = request.getRequest().getParameter("api");
		if (api != null) api = api.trim();
		if (api == null || api.length() == 0) {
			String cmd = request.getRequest().getParameter("cmd");
			String dashUUID = request.getRequest().getParameter("dashUUID");
			if (cmd == null && dashUUID != null && dashUUID.trim().length() > 0) {
				api = "dash";
			}
		}
		if (LOG.isDebugEnabled()) LOG.debug("JS API request for api " + api);
		if ("auth".equalsIgnoreCase(api)) {
			return new JsAPI2AuthHandler().handleRequest(request);
		} else if ("dash".equalsIgnoreCase(api)) {
			return new JsAPI2DashHandler().handleRequest(request);
		}
		return new JsAPI2ReportsHandler().handleRequest(request);
	}
}
