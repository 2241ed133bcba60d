package com.brinorix.mi.jsapi;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.ip.web.form.LogonForm;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.Crypto;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches the JavaScript API v2 auth.js library
 */
public class JsAPI2AuthHandler {
	private static final String RCS_ID = "$Id: JsAPI2AuthHandler.java,v 1.12 2014/07/24 00:27:50 devuser Exp $";
	private static final Logger LOG = Logger.getLogger(JsAPI2AuthHandler.class.getName());
	private static final Integer DEFAULT_ORG_ID = new Integer(1);

	// Names of Cookies used to restore user sessions automatically
	private static final String IP_PERSON_COOKIE = "EXTAPI-IPID";
	private static final String REF_ID_COOKIE = "EXTAPI-REFID";
	public static final int COOKIE_DEFAULT_AGE = 60 * 60 * 24 * 7;

	/**
	 * Process the request and output the JS API content
	 * @param request {@link JsAPIRequest}
	 * @return {@link JsAPIResponse}
	 * @throws JsAPIException
	 */
	public JsAPIResponse handleRequest(JsAPIRequest request) throws JsAPIException {
		// Make sure the user has a session available to use the API requests
		ArrayList<Cookie> cookies = this.ensureSession(request);
		JsAPIResponse resp = this.dispatchCommand(request);
		if (cookies != null) {
			for (Cookie c : cookies) {
				resp.addCookie(c);
			}
		}
		return resp;
	}


	 // ******************************************************************************
	 // ******* Most processing starts from here ***********************************
	 // ******************************************************************************
	/**
	 * Dispatches execution of the request to the relevant methods
	 * @param request {@link JsAPIRequest}
	 * @return {@link JsAPIResponse}
	 * @throws JsAPIException
	 */
	private JsAPIResponse dispatchCommand(JsAPIRequest request) throws JsAPIException {		
		try {
			// Check for a specific command and perform it
			String cmd = request.getRequest().getParameter("cmd");
			if (cmd != null) {
				if (cmd.equals("logon")) {
					return this.logonResponse(request);
				} else if (cmd.equals("logoff")) {
					return this.logoffResponse(request);
				} else { 
					// invalid command
					throw new JsAPIException(JsAPIErrorCode.INVALID_CMD);
				}
			} else {
				// no command specified - return the api library
				String resp = this.getAuthAPI(request);

				// Check if the caller is using callbacks for this JavaScript file
				String callback = request.getRequest().getParameter("callback");
				String arg = request.getRequest().getParameter("arg");
				if (callback != null && callback.trim().length() > 0 && isValidCallback(callback)) {
					// append function call using callback
					resp += "\n" + callback + "(" + JSONObject.valueToString(arg) + ");\n";
				}

				return new JsAPIResponse(resp, "text/javascript");
			}
		} catch (JsAPIException jse) {
			// if there is a yellowfin error handler - call it - otherwise some default behaviour
			String resp = "if (window.yellowfin && window.yellowfin.apiError) {\n" +
						  "   yellowfin.apiError(" + jse.toJSON() + ");\n" +
						  "} else {\n" +
						  "   alert('" + UtilString.convertToJavaScriptString("Javascript API error: " + jse.getErrorCode().getDesc(), false) + "');\n" +
						  "}\n";

			return new JsAPIResponse(resp, "text/javascript");
		} catch (Exception e) {
			// if there is a yellowfin error handler - call it - otherwise some default behaviour
			JsAPIException jse = new JsAPIException(JsAPIErrorCode.OTHER_ERROR);
			String resp = "if (window.yellowfin && window.yellowfin.apiError) {\n" +
						  "   yellowfin.apiError(" + jse.toJSON() + ");\n" +
						  "} else {\n" +
						  "   alert('" + UtilString.convertToJavaScriptString("Javascript API error: " + jse.getErrorCode().getDesc(), false) + "');\n" +
						  "}\n";

			return new JsAPIResponse(resp, "text/javascript");
		}
	}

	/**
	 * Checks that a callback name is a plain JavaScript function reference,
	 * so it cannot inject script into the response.
	 * @param callback String containing the callback name
	 * @return true if the callback name is safe to write into the response
	 */
	private static boolean isValidCallback(String callback) {
		return callback.trim().matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*|\\[\\d+\\])*");
	}

	/**
	 * Creates a logon cookie that is only sent over the connection type used
	 * for this request and is not readable from scripts.
	 * @param request {@link JsAPIRequest}
	 * @param name cookie name
	 * @param value cookie value
	 * @param maxAge cookie max age in seconds
	 * @return {@link Cookie}
	 */
	private static Cookie createLogonCookie(JsAPIRequest request, String name, String value, int maxAge) {
		Cookie c = new Cookie(name, value);
		c.setMaxAge(maxAge);
		c.setHttpOnly(true);
		c.setSecure(request.getRequest().isSecure());
		return c;
	}

	/**
	 * Return the JavaScript API auth.js file
	 * @param request {@link JsAPIRequest}
	 * @return String - contents of a JavaScript API library
	 * @throws JsAPIException
	 */
	public String getAuthAPI(JsAPIRequest request) throws JsAPIException {
		try {
			// Need to load the auth.js file from the server
			return request.readResource("/js/jsapi/auth.js");
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
		}
	}
	

	// ******************************************************************************
	// ******* Logon ****************************************************************
	// ******************************************************************************
	/**
	 * Attempt to log a user onto the server as a specific user identified by
	 * email address.
	 * 
	 * Uses request parameters:
	 *   u			(user email - user name in YF)
	 *   p 			(user password)
	 *   token		(optional logon token)
	 *   callback	(optional user callback)
	 *   arg		(optional data to pass to callback)
	 *   
	 * @param request {@link JsAPIRequest}
	 * @return {@link JsAPIResponse} containing a JSAPI formatted response to the logon request.
	 * @throws JsAPIException
	 */
	private JsAPIResponse logonResponse(JsAPIRequest request) throws JsAPIException {
		String email = request.getRequest().getParameter("u");
		String password = request.getRequest().getParameter("p");
		String token = request.getRequest().getParameter("token");

		// Logon using the supplied credentials
		Map<String, Object> loginResult = this.logonUser(request, email, password, token);

		// Get callback and optional arguments
		String callback = request.getRequest().getParameter("callback");
		String arg = request.getRequest().getParameter("arg");

		// Convert result to JSON
		String json = "";
		Boolean success = (Boolean)loginResult.get("SUCCESS");
		String errorHTML = success ? null : (String)loginResult.get("ERRORHTML");
		if (callback != null && callback.trim().length() > 0 && isValidCallback(callback)) {
			try {
				json = callback + "(" + JSONObject.valueToString(arg) + ", " + JSONObject.valueToString(success) + ", " + JSONObject.valueToString(errorHTML) + ");\n";
			} catch (JSONException jex) {
				throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, jex);
			}
		}

		// Return API response plus cookies
		JsAPIResponse resp = new JsAPIResponse(json, "text/javascript");
		ArrayList<Cookie> cookies = (ArrayList<Cookie>)loginResult.get("COOKIES");
		if (cookies != null) {
			for (Cookie c : cookies) {
				resp.addCookie(c);
			}
		}
		return resp;
	}

	/**
	 * This function will log onto the server using an email address and password.
	 * 
	 * If a session exists which is the same user then it will be used and a new
	 * session not required.
	 * 
	 * @param request {@link JsAPIRequest}
	 * @param email String containing the user email
	 * @param password String containing the user password 
	 * @param token String containing the logon token to be used to retrieve user credentials
	 * @return Map with the following elements:
	 * 			ERRORHTML - String containing HTML describing the reason for an error
	 * 			SUCCESS - Boolean representing the result
	 * 			COOKIES - Array of {@link Cookie}s to be sent back to the caller
	 */
	public Map<String, Object> logonUser(JsAPIRequest request, String email, String password, String token) throws JsAPIException {
		
		// New style logon using a secure token
		if (token != null && token.trim().length() > 0) {
			return this.logonWithToken(request, token);
		}
		
		// Legacy style with user credential
		return this.logonWithCredentials(request, email, password);
	}

	/**
	 * Legacy logon using user credentials
	 * @param request {@link JsAPIRequest}
	 * @param email String containing the user email
	 * @param password String containing the user password 
	 * @return Map with the following elements:
	 * 			ERRORHTML - String containing HTML describing the reason for an error
	 * 			SUCCESS - Boolean representing the result
	 * 			COOKIES - Array of {@link Cookie}s to be sent back to the caller
	 * @throws JsAPIException
	 */
	private Map<String, Object> logonWithCredentials(JsAPIRequest request, String email, String password) throws JsAPIException {	
		try {
			ActionErrors messages = null;
			LogonProcess logonProcess = new LogonProcess();

			HttpSession session = request.getRequest().getSession();
			SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
			if (sessionBean != null && !sessionBean.getCurrRole().isGuest()) {
				// already logged in - check if user is the same
				Map<String, Object> authResult = logonProcess.authenticateYellowfinUser(null, DEFAULT_ORG_ID, email, password, null, false, false, true);
				Integer res = (Integer)authResult.get("RESULT");
				if (res != null) {
					if (res.intValue() == 0 || res.intValue() == 2) {
						// valid user
						Integer ipPerson = (Integer)authResult.get("IPPERSON");
						if (sessionBean.getPrsnBean().getIpPerson().equals(ipPerson)) {
							// same user - use existing session
							LOG.info("Using existing session for user " + ipPerson);
							Map<String, Object> retval = new HashMap<String, Object>();
							retval.put("SUCCESS", Boolean.TRUE);
							retval.put("IPPERSON", ipPerson);
							return retval;
						}
					}
					messages = (ActionErrors)authResult.get("MESSAGES");
				}
			}
			
			// Use the form to login
			LogonForm f = new LogonForm();
			f.setOrg(DEFAULT_ORG_ID);
			f.setEmail(email);
			f.setPassword(password);
			f.setClientRefIdSet(true);

			if (messages == null) {
				// No pre-processed messages - need to call authentication again
				messages = new LogonProcess().processYellowfinLogon(null, f, null, request.getRequest(), null, false, false, null, null, null, null);
			}
			
			// check for messages
			String errorHTML = "";
			if (messages != null) {
				ActionErrorsException ex = new ActionErrorsException(messages);
				ArrayList<String> errorMsgs = ex.getErrorText();
				for (String s : errorMsgs) {
					errorHTML += s + "\n";
				}
			}
			if (errorHTML.length() > 0) {
				// Wrap in a box to make look more user friendly
				errorHTML = "<div style=\"border: 1px solid #c0c0c0; background: #eeeeee; padding: 2px;\">" + errorHTML + "</div>";
			}
			
			sessionBean = f.getSession();
			if (sessionBean != null) {
				// save the session in the HttpSession
				session.setAttribute("SessionData", sessionBean);
			}

			if (f.getNextAction() == 0 || f.getNextAction() == 2) {
				if (sessionBean != null) {
					// create session ready for getting reports
					SysSessionListener.LogonSession(session.getId(), session);
					
					Map<String, Object> retval = new HashMap<String, Object>();
					retval.put("SUCCESS", Boolean.TRUE);
					retval.put("IPPERSON", sessionBean.getPrsnBean().getIpPerson());
					
					int maxAge = 60 * 60 * 24 * 7;
					try {
						// Get the max age of the cookies from the organisation parameters
						maxAge = Integer.parseInt(OrgCache.getInstance().getOrgParm(DEFAULT_ORG_ID, "EXTAPILOGONCOOKIEMAXAGE"));
					} catch (Exception e) {}
					
					if (maxAge > 0) {
						// Create cookies to use next time enabling a user to come directly into their home page.
						ArrayList<Cookie> cookies = new ArrayList<Cookie>();
						
						String ipPersonStr = null;
						String refIDStr = null;
						try {
							// Store the encrypted IP person - don't store it as clear text
							Crypto crypt = new Crypto();
							ipPersonStr = URLEncoder.encode(crypt.encryptStringUTF8(sessionBean.getPrsnBean().getIpPerson().toString()), "UTF-8");
						} catch (Exception e) {
							LOG.warn("Unable to encrypt cookie data: " + e, e);
							ipPersonStr = null;
							refIDStr = null;
						}
						
						if (ipPersonStr != null) {
							Cookie c = createLogonCookie(request, IP_PERSON_COOKIE, ipPersonStr, maxAge);
							cookies.add(c);
							
							if (refIDStr != null) {
								c = createLogonCookie(request, REF_ID_COOKIE, refIDStr, maxAge);
								cookies.add(c);
							}
						}
						retval.put("COOKIES", cookies);
					}
					
					return retval;
				}
			}

			// not logged in
			LOG.debug("Unable to log user on: " + f.getNextAction());
			Map<String, Object> retval = new HashMap<String, Object>();
			retval.put("SUCCESS", Boolean.FALSE);
			retval.put("ERRORHTML", errorHTML);
			return retval;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
		}
	}

	/**
	 * New logon using a logon token to retrieve the user credentials.
	 * 
	 * @param request {@link JsAPIRequest}
	 * @param token String containing the logon token to be used to retrieve user credentials 
	 * @return Map with the following elements:
	 * 			ERRORHTML - String containing HTML describing the reason for an error
	 * 			SUCCESS - Boolean representing the result
	 * 			COOKIES - Array of {@link Cookie}s to be sent back to the caller
	 * @throws JsAPIException
	 */
	private Map<String, Object> logonWithToken(JsAPIRequest request, String token) throws JsAPIException {	
		try {
			// Validate the token
			WebServicesSessionManager webServicesSessionMgr = WebServicesSessionManager.getInstance();
			if (!webServicesSessionMgr.sessionValid(token, false)) {
				LOG.debug("Invalid WebServices token");
				String errorHTML = "<div style=\"border: 1px solid #c0c0c0; background: #eeeeee; padding: 2px;\">" + UtilString.getResourceString(request.getRequest(), "jsapi.token.invalid") + "</div>";
				Map<String, Object> results = new HashMap<String, Object>();
				results.put("SUCCESS", Boolean.FALSE);
				results.put("ERRORHTML", errorHTML);
				return results;
			}

			// Token is good so retrieve user data
			Integer ipPerson = (Integer)webServicesSessionMgr.getSessionAttribute(token, "IPPERSON");
			Integer primaryOrg = (Integer)webServicesSessionMgr.getSessionAttribute(token, "PRIMARYORG");
			String[] loginParams = (String[])webServicesSessionMgr.getSessionAttribute(token, "LOGINPARAMETERS");
			boolean disableSourceFilters = false;
			String reasonCode = null;
			String reasonDescription = null;
			HashMap<String, ArrayList<String>> sourceFilterMap = new HashMap<String, ArrayList<String>>();
			String sourceFilterName = null;
			String sourceFilterValue = null;
			
			if (loginParams != null) {
				String paramName = null;
				String paramValue = null;
				int iPos = -1;
				for (int i = 0; i < loginParams.length; i++) {
					// Scan through the loginParams until first instance of the parameter is found.
					// Each loginParam entry is formatted as "<field name>=<field value>".
					if (loginParams[i] != null) {
						iPos = loginParams[i].indexOf('=');
						if (iPos >= 0) {
							paramName = loginParams[i].substring(0, iPos);
							if ("DISABLESOURCEFILTERS".equalsIgnoreCase(paramName)) {
								paramValue = loginParams[i].substring(iPos + 1);
								disableSourceFilters = new Boolean(paramValue.trim());
							} else if ("REASONCODE".equalsIgnoreCase(paramName)) {
								reasonCode = loginParams[i].substring( iPos + 1).trim(); 
							} else if ("REASONDESCRIPTION".equalsIgnoreCase(paramName)) {
								reasonDescription = loginParams[i].substring( iPos + 1).trim(); 
							} else if (paramName != null) {
								// Check for source filter parameter
								// (if it exists then add it to the SourceFilterOverride map 
								// with the format [source filter name:value]).
								//
								String paramNameUC = paramName.toUpperCase();
								if (paramNameUC == null || !paramNameUC.startsWith("SOURCEFILTER_")) 
									continue;
									
								sourceFilterName = loginParams[i].substring("SOURCEFILTER_".length(), iPos);
								sourceFilterValue = loginParams[i].substring(iPos + 1);
								try {
									ArrayList<String> filterList = sourceFilterMap.get(sourceFilterName); 
									if(filterList == null) {
										filterList = new ArrayList<String>();
									}
									filterList.add(sourceFilterValue);
									sourceFilterMap.put(sourceFilterName, filterList);
								} catch (Exception e) { }
							}
						}
					}
				}
			}
			
			HttpSession session = request.getRequest().getSession();
			SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
			if (sessionBean != null && !sessionBean.getCurrRole().isGuest()) {
				if (sessionBean.getPrsnBean().getIpPerson().equals(ipPerson)) {
					// same user - use existing session
					LOG.info("Using existing session for user " + ipPerson);
					Map<String, Object> retval = new HashMap<String, Object>();
					retval.put("SUCCESS", Boolean.TRUE);
					retval.put("IPPERSON", ipPerson);
					sessionBean.setSourceFilterOverride(sourceFilterMap);
					sessionBean.setYfReasonCode(reasonCode);
					sessionBean.setYfReasonDescription(reasonDescription);
					sessionBean.setYfDisableSourceFilters(disableSourceFilters);
					return retval;
				}
			}
			
			// Invalidate the person lookup we just did
			webServicesSessionMgr.setSessionAttribute(token, "IPPERSON",null);
			webServicesSessionMgr.setSessionAttribute(token, "PERSON",null);
			
			// Use the form to login
			LogonForm f = new LogonForm();
			f.setOrg(DEFAULT_ORG_ID);
			f.setOrg(primaryOrg);
			f.setClientRefIdSet(true);

			LogonProcess logonProcess = new LogonProcess();
			ActionErrors messages = logonProcess.processYellowfinLogon(null, f, ipPerson, request.getRequest(), null, true, false, null, null, null, null);
			
			// check for messages
			String errorHTML = "";
			if (messages != null) {
				ActionErrorsException ex = new ActionErrorsException(messages);
				ArrayList<String> errorMsgs = ex.getErrorText();
				for (String s : errorMsgs) {
					errorHTML += s + "\n";
				}
			}
			if (errorHTML.length() > 0) {
				// Wrap in a box to make look more user friendly
				errorHTML = "<div style=\"border: 1px solid #c0c0c0; background: #eeeeee; padding: 2px;\">" + errorHTML + "</div>";
			}
			
			sessionBean = f.getSession();
			if (sessionBean != null) {
				// Set the contents of the optional LoginParams variable from the token in the session
				sessionBean.setSourceFilterOverride(sourceFilterMap);
				sessionBean.setYfReasonCode(reasonCode);
				sessionBean.setYfReasonDescription(reasonDescription);
				sessionBean.setYfDisableSourceFilters(disableSourceFilters);
				// save the session in the HttpSession
				session.setAttribute("SessionData", sessionBean);
			}

			if (f.getNextAction() == 0 || f.getNextAction() == 2) {
				if (sessionBean != null) {
					// create session ready for getting reports
					SysSessionListener.LogonSession(session.getId(), session);
					
					Map<String, Object> retval = new HashMap<String, Object>();
					retval.put("SUCCESS", Boolean.TRUE);
					retval.put("IPPERSON", sessionBean.getPrsnBean().getIpPerson());
					
					int maxAge = 60 * 60 * 24 * 7;
					try {
						// Get the max age of the cookies from the organisation parameters
						maxAge = Integer.parseInt(OrgCache.getInstance().getOrgParm(DEFAULT_ORG_ID, "EXTAPILOGONCOOKIEMAXAGE"));
					} catch (Exception e) {}
					
					if (maxAge > 0) {
						// Create cookies to use next time enabling a user to come directly into their home page.
						ArrayList<Cookie> cookies = new ArrayList<Cookie>();
						
						String ipPersonStr = null;
						String refIDStr = null;
						try {
							// Store the encrypted IP person - don't store it as clear text
							Crypto crypt = new Crypto();
							ipPersonStr = URLEncoder.encode(crypt.encryptStringUTF8(sessionBean.getPrsnBean().getIpPerson().toString()), "UTF-8");
						} catch (Exception e) {
							LOG.warn("Unable to encrypt cookie data: " + e, e);
							ipPersonStr = null;
							refIDStr = null;
						}
						
						if (ipPersonStr != null) {
							Cookie c = createLogonCookie(request, IP_PERSON_COOKIE, ipPersonStr, maxAge);
							cookies.add(c);
							
							if (refIDStr != null) {
								c = createLogonCookie(request, REF_ID_COOKIE, refIDStr, maxAge);
								cookies.add(c);
							}
						}
						retval.put("COOKIES", cookies);
					}
					
					return retval;
				}
			}

			// not logged in
			LOG.debug("Unable to log user on: " + f.getNextAction());
			Map<String, Object> results = new HashMap<String, Object>();
			results.put("SUCCESS", Boolean.FALSE);
			results.put("ERRORHTML", errorHTML);
			return results;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
		}
	}

	
	// ******************************************************************************
	// ******* Logoff ***************************************************************
	// ******************************************************************************
	/**
	 * Log the current user off the server. Generate a response using the passed
	 * callback parameter.
	 * 
	 * Uses request parameters:
	 *   callback	(optional user callback)
	 *   arg		(optional data to pass to callback)
	 *   
	 * @param request {@link JsAPIRequest}
	 * @return {@link JsAPIResponse} containing a JSAPI formatted response to the logoff request.
	 * @throws JsAPIException
	 */
	private JsAPIResponse logoffResponse(JsAPIRequest request) throws JsAPIException {
		HttpSession session = request.getRequest().getSession();
		SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
		if (sessionBean != null && !sessionBean.getCurrRole().isGuest()) {
			// Log a logoff even if we don't log on first (e.g. a saved logon)
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("PersonName", sessionBean.getPrsnBean().getFormattedFullName());
			dataMap.put("PersonId", sessionBean.getPrsnBean().getIpPerson());
			dataMap.put("OrgName", sessionBean.getOrgBean().getOrgName());
			dataMap.put("OrgId", sessionBean.getOrgBean().getIpOrg());
			dataMap.put("Userid", sessionBean.getUserid());
			EventManager.createEvent(null, 
					"USERACCESS", 
					"LOGOUT", 
					dataMap, 
					sessionBean.getPrsnBean().getIpPerson(),
					null, 
					sessionBean.getOrgBean().getIpOrg(), 
					request.getRequest().getRemoteAddr(), 
					null);
		}
		
		// Clean up associated session attributes
		session.removeAttribute("EXTAPI-Reports");
		session.removeAttribute("EXTAPI-DashboardMap");
		session.removeAttribute("EXTAPI-Dashboards");

		session.removeAttribute("SessionData");
		SysSessionListener.LogoutSession(session.getId());

		// Get callback and optional arguments
		String json = "";
		String callback = request.getRequest().getParameter("callback");
		String arg = request.getRequest().getParameter("arg");
		if (callback != null && callback.trim().length() > 0 && isValidCallback(callback)) {
			try {
				json = callback + "(" + JSONObject.valueToString(arg) + ");\n";
			} catch (JSONException jex) {
				throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, jex);
			}
		}

		// Return API response plus cookies
		JsAPIResponse resp = new JsAPIResponse(json, "text/javascript");

		// Want to remove cookies so they can't be used next time we come in.
		Cookie[] cookies = request.getRequest().getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (IP_PERSON_COOKIE.equalsIgnoreCase(cookies[i].getName()) || REF_ID_COOKIE.equalsIgnoreCase(cookies[i].getName())) {
					// remove the IP Person ID and Ref ID cookies if they exist
					cookies[i].setValue("");
					cookies[i].setComment("EXPIRED");
					cookies[i].setMaxAge(0);
					resp.addCookie(cookies[i]);
				}
			}
		}

		return resp;
	}


	// ******************************************************************************
	// ******* Session related functions ********************************************
	// ******************************************************************************
	/**
	 * Ensure the user has a session available for use. If they don't logon
	 * as a guest.
	 * @param request {@link JsAPIRequest}
	 * @return ArrayList of Cookies if these are generated otherwise null.
	 */
	public ArrayList<Cookie> ensureSession(JsAPIRequest request) {
		HttpSession session = request.getRequest().getSession();
		SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
		
		ArrayList<Cookie> cookies = null;
		if (sessionBean == null) {
			// try restoring a session
			cookies = restoreSessionFromCookies(request);
		}

		sessionBean = (SessionBean)session.getAttribute("SessionData");
		if (sessionBean == null) {
			// do a guest login
			guestLogon(request);
		}
		
		return cookies;
	}

	/**
	 * Try to restore a previous users session using data stored using cookies.
	 * @param request {@link JsAPIRequest}
	 * @return ArrayList of {@link Cookie}s updated and store in the current session.
	 */
	private ArrayList<Cookie> restoreSessionFromCookies(JsAPIRequest request) {
		// Restore the session using COOKIES if possible
		int maxAge = 60 * 60 * 24 * 7;
		try {
			// Get the max age of the cookies from the organisation parameters
			maxAge = Integer.parseInt(OrgCache.getInstance().getOrgParm(DEFAULT_ORG_ID, "EXTAPILOGONCOOKIEMAXAGE"));
		} catch (Exception e) {}
		
		if (maxAge <= 0) {
			// cookies not enabled
			return null;
		}
		
		Integer ipPerson = null;
		String refId = null;
		
		Cookie[] cookies = request.getRequest().getCookies();
		if (cookies != null) {
			try {
				// Get the IP Person id from the cookie (if defined) so we can attempt to restore a session for this user
				String encryptedIPStr = null;
				String encryptedRefStr = null;
				Crypto crypt = new Crypto();
				for (int i = 0; i < cookies.length; i++) {
					if (IP_PERSON_COOKIE.equalsIgnoreCase(cookies[i].getName()) && !"EXPIRED".equals(cookies[i].getComment())) {
						// decrypt the information
						encryptedIPStr = cookies[i].getValue().trim();
						ipPerson = Integer.valueOf(crypt.decryptStringUTF8(URLDecoder.decode(encryptedIPStr, "UTF-8")));
					}
					if (REF_ID_COOKIE.equalsIgnoreCase(cookies[i].getName()) && !"EXPIRED".equals(cookies[i].getComment())) {
						// Get the client ref id associated with the user
						encryptedRefStr = cookies[i].getValue().trim();
						refId = crypt.decryptStringUTF8(URLDecoder.decode(encryptedRefStr, "UTF-8"));
					}
				}
			} catch (Exception e) {
				// error decrypting the person id - just logon as guest
				ipPerson = null;
				refId = null;
			}
		}

		if (ipPerson == null || Const.ZERO.equals(ipPerson)) {
			return null;
		}

		// Logon using the Logon Process (auto logon)
		HttpSession session = request.getRequest().getSession();
		LogonProcess logonProcess = new LogonProcess();
		LogonForm f = new LogonForm();
		f.setOrg(DEFAULT_ORG_ID);
		f.setClientReferenceId(refId);
		f.setClientRefIdSet(true);
		
		// Set the External API parameter to true
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("externalAPI", "true");
		requestParams.put("autoLogon", "true");
		
		logonProcess.processYellowfinLogon(null, f, ipPerson, request.getRequest(), requestParams, false, false, null, null, null, null);
		SessionBean sessionBean = f.getSession();
		if (f.getNextAction() == 0 || f.getNextAction() == 2) {
			// Logon OK
		} else {
			// not logged in
			LOG.debug("Unable to log user on: " + f.getNextAction());
			sessionBean = null;
		}
		
		if (sessionBean == null) {
			return null;
		}
		
		session.setAttribute("SessionData", sessionBean);
		SysSessionListener.LogonSession(session.getId(), session);
		
		// Update the cookies to use next time enabling a user to come directly into their home page.
		ArrayList<Cookie> retvals = null;
		String ipPersonStr = null;
		String refIDStr = null;
		try {
			Crypto crypt = new Crypto();
			ipPersonStr = URLEncoder.encode(crypt.encryptStringUTF8(sessionBean.getPrsnBean().getIpPerson().toString()), "UTF-8");
			if (refId != null && refId.trim().length() > 0) {
				refIDStr = URLEncoder.encode(crypt.encryptStringUTF8(refId), "UTF-8");
			}
		} catch (Exception e) {
			LOG.warn("Unable to encrypt cookie data: " + e, e);
			ipPersonStr = null;
			refIDStr = null;
		}
		
		if (ipPersonStr != null) {
			retvals = new ArrayList<Cookie>();
			Cookie c = createLogonCookie(request, IP_PERSON_COOKIE, ipPersonStr, maxAge);
			retvals.add(c);
			
			if (refIDStr != null) {
				c = createLogonCookie(request, REF_ID_COOKIE, refIDStr, maxAge);
				retvals.add(c);
			}
		}
		
		return retvals;
	}

	/**
	 * Logon as a guest.
	 * @param request {@link JsAPIRequest}
	 */
	private void guestLogon(JsAPIRequest request) {
		// Check WebServices licence is enabled before allowing guest access
		try {
			LicenceControl licCtrl = LicenceControl.getInstance();
			if (!licCtrl.webservicesAllowed()) {
				return;
			}
		} catch (Exception ex) {
			LOG.error("Error checking licence: " + ex, ex);
			return;
		}
		
		HttpSession session = request.getRequest().getSession();
		LogonProcess logonProcess = new LogonProcess();
		LogonForm f = new LogonForm();
		f.setOrg(DEFAULT_ORG_ID);

		// login as a guest
		ActionErrors errorCode = logonProcess.guestLogin(f, false, request.getRequest().getRemoteHost(), false);
		if (errorCode == null) {
			SessionBean sessionBean = f.getSession();
			if (sessionBean != null) {
				// save the session in the HttpSession
				session.setAttribute("SessionData", sessionBean);
			}
		}
	}

}
