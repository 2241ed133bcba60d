package com.brinorix.mi.web.service;

import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Title: AdministrationServiceClient <br>
 * Description: Web services client for the AdministrationService <br>
 */

public class AdministrationServiceClient {

	public static final boolean logging = false;

	/**
	 * Every request from this class sends this fixed value as its org id. Per-client scope is
	 * carried separately through clientReferenceId, only by methods that call setOrgRef.
	 */
	private static final Integer PRIMARYORG = new Integer(1);

	private static AdministrationServiceInterface administrationService = null;

	private String serviceURL = null;
	private String webServicesHost = null;
	private int port = -1;
	private String username = null;
	private String password = null;

	/**
	 * The server session shared by all calls on this instance. It is sent with each
	 * doWebServicesRequest call and replaced by the value in each response.
	 */
	protected String sessionId = null;
	protected String[] messages = null;
	protected boolean secure = false;
	/**
	 * When true, calls go to an in-process service instance, and host, port, path and secure are
	 * not used.
	 */
	protected boolean internal = false;

	/**
	 * Result code of the most recent call. It is set from each response, or from the exception
	 * when a call fails, where -2 marks a call that could not be made. testConnection leaves it
	 * unchanged when its call throws.
	 */
	protected Integer ErrorCode = null;
	/**
	 * Sent as the org ref only by methods that call setOrgRef. The client-access, cache-flush and
	 * several user and favourite methods do not send it.
	 */
	protected String clientReferenceId = null;

	/**
	 * The last request and response. Every call replaces them, so getRsr and getRs describe only
	 * the most recent call. Calls made at the same time on one instance overwrite each other's
	 * values here and in sessionId, messages and ErrorCode.
	 */
	private AdministrationServiceRequest rsr = null;
	private AdministrationServiceResponse rs = null;

	/**
	 * No host and internal mode, with the connection check turned off. Constructing this instance
	 * never contacts the service, and all credentials are null.
	 */
	public AdministrationServiceClient() throws WebserviceException {
		this(null, -1, null, null, null, false, true, false);
	}

	public AdministrationServiceClient(String username, String password) throws WebserviceException {
		// Internal mode with credentials. Unlike the no-argument constructor, this one runs the
		// connection test and throws unless it returns 0.
		this(null, -1, username, password, null, false, true);
	}

	public AdministrationServiceClient(String webServicesHost, int port, String username, String password) throws WebserviceException {
		// Remote, plain HTTP, default service path, with the connection tested during
		// construction.
		this(webServicesHost, port, username, password, "/services/AdministrationService", false, false);
	}

	public AdministrationServiceClient(String webServicesHost, int port, String username, String password, boolean secure) throws WebserviceException {
		// As above, but secure=true switches the scheme to https.
		this(webServicesHost, port, username, password, "/services/AdministrationService", secure, false);
	}

	public AdministrationServiceClient(String webServicesHost, int port, String username, String password, String serviceURL) throws WebserviceException {
		this(webServicesHost, port, username, password, serviceURL, false, false);
	}

	public AdministrationServiceClient(String webServicesHost, int port, String username, String password, String serviceURL, boolean secure, boolean internal) throws WebserviceException {
		this(webServicesHost, port, username, password, serviceURL, secure, internal, true);
	}

	/**
	 * With checkConnection true, a TEST call is made here. Construction then fails with a
	 * WebserviceException carrying the testConnection code, for example -1 for an unreachable
	 * service, unless that code is 0.
	 */
	public AdministrationServiceClient(String webServicesHost, int port, String username, String password, String serviceURL, boolean secure, boolean internal, boolean checkConnection) throws WebserviceException {
		this.webServicesHost = webServicesHost;
		this.port = port;
		this.username = username;
		this.password = password;
		this.serviceURL = serviceURL;
		this.secure = secure;
		this.internal = internal;
		if (checkConnection) {
			int errorCode = testConnection();
			if (errorCode != 0) {
				throw new WebserviceException("Webservices ErrorCode: " + WebserviceException.getErrorString(errorCode), errorCode);
			}
		}
	}

	/**
	 * Credentials are left null and the TEST call is always made. Construction therefore succeeds
	 * only if the service answers a TEST with no login id with code 0.
	 */
	public AdministrationServiceClient(String webServicesHost, int port, String serviceURL, boolean secure, boolean internal) throws WebserviceException {
		this.webServicesHost = webServicesHost;
		this.port = port;
		this.username = null;
		this.password = null;
		this.serviceURL = serviceURL;
		this.secure = secure;
		this.internal = internal;
		int errorCode = testConnection();
		if (errorCode != 0) {
			throw new WebserviceException("Webservices ErrorCode: " + WebserviceException.getErrorString(errorCode), errorCode);
		}
	}

	/**
	 * Add the specified user to the user database. The administration function set must be activated for this username
	 * to use this function.
	 * 
	 * @param p
	 *            the populated person to be added.
	 * @return true if the function succeeded, false otherwise.
	 */
	public boolean createUser(AdministrationPerson p) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("ADDUSER");
		rsr.setPerson(p);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		// Only the status "SUCCESS" counts. Any other status, including null, gives false, while
		// ErrorCode and messages hold the server's details.
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Add the specified unique user to the user database. The administration function set must be activated for this
	 * username to use this function.
	 * 
	 * @param p
	 *            the populated skeleton person to be added.
	 * 
	 * @return the populated person with their userid value. 
	 */
	public AdministrationPerson createUniqueUser(AdministrationPerson p) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("ADDUNIQUEUSER");
		rsr.setPerson(p);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		// The person is returned whatever the status code; only a call that throws gives null.
		// Check getErrorCode to tell a rejected request from a successful one.
		return rs.getPerson();

	}

	/**
	 * Edit a user in the database. The administration function set must be activated for this username to use this
	 * function.
	 * 
	 * @param p
	 *            the populated person to be added.
	 * @return true if the function succeeded, false otherwise.
	 */
	public boolean editUser(AdministrationPerson p) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("UPDATEUSER");
		rsr.setPerson(p);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Change a user password in the database. The administration function set must be activated for this username to
	 * use this function.
	 * 
	 * @param userID
	 *            the userID of the user to change password for.
	 * @param password
	 *            the new password to use
	 * @return true if the function succeeded, false otherwise.
	 */
	public boolean changePassword(String userID, String password) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		// The parameter password is the new password for the target user and shadows the field.
		// this.password is the client's own credential for the request.
		rsr.setPassword(this.password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("CHANGEPASSWORD");

		AdministrationPerson p = new AdministrationPerson();
		p.setUserId(userID);
		p.setPassword(password);
		rsr.setPerson(p);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns an AdministrationPerson object for the supplied userID.
	 * 
	 * @param userID
	 *            the userID of the person.
	 * @return the populated Administration person and null if there was an error.
	 * 
	 */
	public AdministrationPerson getUser(String userID) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETUSER");

		AdministrationPerson p = new AdministrationPerson();
		p.setUserId(userID);
		rsr.setPerson(p);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getPerson();
		} else {
			return null;
		}

	}

	/**
	 * Returns an AdministrationPerson object for the supplied IPID.
	 * 
	 * @param ipID
	 *            the ip ID of the person.
	 * @return the populated Administration person and null if there was an error.
	 * 
	 */
	public AdministrationPerson getUserByIp(Integer ipID) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETUSERBYIP");

		AdministrationPerson p = new AdministrationPerson();
		p.setIpId(ipID);
		rsr.setPerson(p);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getPerson();
		} else {
			return null;
		}

	}

	/**
	 * Returns the people matching the supplied search text.
	 * 
	 * @param ipID
	 *            the ip ID of the person.
	 * @param searchString
	 *            the text to search for.
	 * @return the populated Administration people and null if there was an error.
	 * 
	 */
	public AdministrationPerson[] getUsersFromSearch(String searchString, Integer ipID) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETUSERSFROMSEARCH");

		AdministrationPerson p = new AdministrationPerson();
		p.setIpId(ipID);
		rsr.setPerson(p);
		// The search text is sent as the only parameter. The ip id travels on the person.
		rsr.setOrgRef(clientReferenceId);

		String[] parameters = new String[1];
		parameters[0] = searchString;
		rsr.setParameters(parameters);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getPeople();
		} else {
			return null;
		}

	}

	/**
	 * Delete the specified user from the user database. The administration function set must be activated for this
	 * username to use this function.
	 * 
	 * @param p
	 *            the person to delete; set UserID to identify the user to delete.
	 * @return true if the function succeeded, false otherwise.
	 */
	public boolean deleteUser(AdministrationPerson p) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("DELETEUSER");
		rsr.setPerson(p);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Logs in a user to the server. The administration function set must be activated for this username to use this
	 * function.
	 * 
	 * @param person
	 * @return sessionId. The session ID. can be null
	 */
	public String loginUser(AdministrationPerson person) {
		return loginUser(person, null);
	}

	/**
	 * Log a user out of the server.
	 * 
	 * @param person
	 *            the person log out.
	 * @return true if the function succeeded, false otherwise.
	 */
	public boolean logoutUser(AdministrationPerson person) {
		return logoutUser(person, null);
	}

	/**
	 * Log a user out of the server. Does a lookup on the username
	 * 
	 * @param userName
	 *            the username log out.
	 * @return true if the function succeeded, false otherwise.
	 */
	public boolean logoutUserWithUserName(String userName) {
		// This goes through LOGOUTUSER with only the user id set, not through LOGOUTBYUSERID as
		// logoutUserByUserName does.
		AdministrationPerson person;
		person = new AdministrationPerson();
		person.setUserId(userName);
		return logoutUser(person, null);
	}

	/**
	 * Log the user with sessionId out of the server.
	 * 
	 * @param sessionId
	 *            the session id of the user to log out.
	 * @return true if the function succeeded, false otherwise.
	 */
	public boolean logoutUser(String sessionId) {
		return logoutUser(null, sessionId);
	}

	/**
	 * Validate user credentials to log into the application. NOT directly to the database
	 * 
	 * @param username
	 *            the username to validate.
	 * @param password
	 *            the plain text password to validate.
	 * @return true if user record exists and password successfully matches.
	 */
	public boolean validateUser(String username, String password) {

		rsr = new AdministrationServiceRequest();
		rs = null;

		// The username and password parameters shadow the fields. this.username and this.password
		// authenticate the request, and the parameters are the credentials being checked, carried
		// inside the person.
		rsr.setLoginId(this.username);
		rsr.setPassword(this.password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("VALIDATEUSER");
		rsr.setPerson(new AdministrationPerson());
		rsr.getPerson().setUserId(username);
		rsr.getPerson().setPassword(password);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Validate user credentials to log into the application. NOT directly to the database. looks in all clients.
	 * 
	 * @param username
	 *            the username to validate.
	 * @param password
	 *            the plain text password to validate.
	 * @return true if user record exists and password successfully matches.
	 */
	public boolean validateUserAllOrgs(String username, String password) {

		rsr = new AdministrationServiceRequest();
		rs = null;

		rsr.setLoginId(this.username);
		rsr.setPassword(this.password);
		rsr.setOrgId(PRIMARYORG);
		// Unlike validateUser and validatePassword, no org ref is sent with this request.
		rsr.setFunction("VALIDATEUSERALLORGS");
		rsr.setPerson(new AdministrationPerson());
		rsr.getPerson().setUserId(username);
		rsr.getPerson().setPassword(password);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Validate user credentials.
	 * 
	 * @param username
	 *            the username to validate.
	 * @param password
	 *            the plain text password to validate.
	 * @return true if user record exists and password successfully matches.
	 */
	public boolean validatePassword(String username, String password) {

		rsr = new AdministrationServiceRequest();
		rs = null;

		rsr.setLoginId(this.username);
		rsr.setPassword(this.password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("VALIDATEPASSWORD");
		rsr.setPerson(new AdministrationPerson());
		rsr.getPerson().setUserId(username);
		rsr.getPerson().setPassword(password);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Request password reset for a user.
	 * 
	 * @param username
	 *            the username to reset.
	 * @return true if server accepts reset.
	 */
	public boolean requestPasswordReset(String username) {

		rsr = new AdministrationServiceRequest();
		rs = null;

		// Here the parameter username, not the client's own login, goes into the login id. No
		// password is set at all.
		rsr.setLoginId(username);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("RESETPASSWD");

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Logs in a user to the server. The administration function set must be activated for this username to use this
	 * function.
	 * 
	 * @param person
	 *            the person log in.
	 * @param parameters
	 *            optional string of parameters to pass to the server. Can be null.
	 * @return sessionId. The session id. can be null
	 */
	public String loginUser(AdministrationPerson person, String[] parameters) {
		String sessionId = null;

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("LOGINUSER");
		rsr.setPerson(person);
		rsr.setOrgRef(clientReferenceId);
		rsr.setParameters(parameters);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			sessionId = rs.getLoginSessionId();
		}

		// null means either that the call threw or that the status was not "SUCCESS". getErrorCode
		// distinguishes the two.
		return sessionId;
	}

	/**
	 * Logs in a user to the server without a password check. The administration function set must be activated for this
	 * username to use this function.
	 * 
	 * @param person
	 *            the person log in.
	 * @param parameters
	 *            optional string of parameters to pass to the server. Can be null.
	 * @return sessionId. The session id. can be null
	 */
	public String loginUserUnsecure(AdministrationPerson person, String[] parameters) {
		String sessionId = null;

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		// The client's own credentials are still sent. The person's password is not checked by
		// this server function, per the javadoc.
		rsr.setFunction("LOGINUSERNOPASSWORD");
		rsr.setPerson(person);
		rsr.setOrgRef(clientReferenceId);
		rsr.setParameters(parameters);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			sessionId = rs.getLoginSessionId();
		}

		return sessionId;
	}
	
	
	/**
	 * Log a user out of the server.
	 * 
	 * @param person
	 *            the person log out.
	 * @param sessionId
	 *            the session id of the user to log out.
	 * @return true if the function succeeded, false otherwise.
	 */
	public boolean logoutUser(AdministrationPerson person, String sessionId) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("LOGOUTUSER");
		rsr.setPerson(person);
		rsr.setLoginSessionId(sessionId);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns all reports a person has access to, based on the person's group membership.
	 * 
	 * @param person
	 *            the person to get reports for.
	 * @return reports[] the reports for this group.
	 * 
	 */
	public AdministrationReport[] listReportsForUser(AdministrationPerson person) {
		AdministrationReport[] reports = null;

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETUSERREPORTS");
		rsr.setPerson(person);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			reports = rs.getReports();
		}

		return reports;
	}

	/**
	 * Returns all reports a person has access to, based on the person's group membership.
	 * 
	 * @param person
	 *            the person to get reports for.
	 * @return reports[] the reports for this person.
	 * 
	 */
	public AdministrationReport[] listAllReportsForUser(AdministrationPerson person) {
		AdministrationReport[] reports = null;

		rsr = new AdministrationServiceRequest();
		rs = null;

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETALLUSERREPORTS");
		rsr.setPerson(person);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			reports = rs.getReports();
		}

		return reports;
	}

	/**
	 * Returns a report user has access to, based on the person's group membership.
	 * 
	 * @param person
	 *            the person to get reports for.
	 * @return report the report for this group.
	 * 
	 */
	public AdministrationReport getReportForUser(AdministrationPerson person, Integer reportId) {

		rsr = new AdministrationServiceRequest();
		rs = null;

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETUSERREPORT");
		rsr.setPerson(person);
		rsr.setOrgRef(clientReferenceId);
		rsr.setReportId(reportId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			// Only the first report in the response is returned. An empty array gives null, as
			// does any status other than "SUCCESS".
			return rs.getReports().length > 0 ? rs.getReports()[0] : null;
		}

		return null;
	}

	/**
	 * Returns all reports that have comments.
	 * 
	 * @param person
	 *            the person to get reports for.
	 * @return reports[] the reports with comments.
	 * 
	 */
	public AdministrationReport[] listAllReportsWithComments(AdministrationPerson person) {
		AdministrationReport[] reports = null;

		rsr = new AdministrationServiceRequest();
		rs = null;

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETREPORTSWITHCOMMENTS");
		rsr.setPerson(person);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			reports = rs.getReports();
		}

		return reports;
	}

	/**
	 * Returns all reports a person has access to that match the regular expression against report name and report
	 * description, based on the person's group membership.
	 * 
	 * @param regExpr
	 *            the regular expression.
	 * @param person
	 *            the person to get reports for.
	 * @return reports[] the reports matching the regular expression.
	 * 
	 */
	public AdministrationReport[] listAllReportsFromRegex(String regExpr, AdministrationPerson person) {
		AdministrationReport[] reports = null;
		ArrayList localReports = new ArrayList();

		// An empty expression returns an empty array without contacting the server. regExpr must
		// not be null, because length() is called on it directly.
		if (regExpr.length() > 0) {
			// An invalid expression throws PatternSyntaxException to the caller. It is not caught
			// and ErrorCode is not set.
			Pattern pattern = Pattern.compile(regExpr, Pattern.CASE_INSENSITIVE);
			AdministrationReport[] report = listAllReportsForUser(person);

			if (report != null && report.length > 0) {
				for (int i = 0; i < report.length; i++) {
					// find() matches anywhere in the text, so with CASE_INSENSITIVE the pattern
					// "sales" matches a report named "Monthly SALES summary". A match on either
					// the name or the description is enough, and null fields are skipped rather
					// than matched.
					if ((report[i].getReportName() != null && pattern.matcher(report[i].getReportName()).find()) || (report[i].getReportDescription() != null && pattern.matcher(report[i].getReportDescription()).find())) {
						localReports.add(report[i]);
					}
				}
			}
		}

		// The result is never null. A failed or unsuccessful lookup gives a zero-length array,
		// whereas listAllReportsForUser itself returns null in those cases.
		reports = new AdministrationReport[localReports.size()];
		localReports.toArray(reports);

		return reports;
	}

	/**
	 * Returns all tabs a person has access to, based on the person's group membership.
	 * 
	 * @param person
	 *            the person to get tabs for.
	 * @return reportGroups[] the tabs for this group.
	 * 
	 */
	public AdministrationReportGroup[] listAllTabsForUser(AdministrationPerson person) {
		return listAllTabsForUser(person, false);
	}

	/**
	 * Returns all tabs a person has access to, based on the person's group membership.
	 * 
	 * @param person
	 *            the person to get tabs for.
	 * @param withReports
	 *            - return the reports with the tabs.
	 * @return reportGroups[] the tabs for this group.
	 * 
	 */
	public AdministrationReportGroup[] listAllTabsForUser(AdministrationPerson person, boolean withReports) {
		return listAllTabsForUser(person, withReports, null);
	}

	/**
	 * Returns all tabs a person has access to, based on the person's group membership.
	 * 
	 * @param person
	 *            the person to get tabs for.
	 * @param withReports
	 *            - return the reports with the tabs.
	 * @param dashboardTabId
	 *            - the dashboard tab id passed with the request.
	 * @return reportGroups[] the tabs for this group.
	 * 
	 */
	public AdministrationReportGroup[] listAllTabsForUser(AdministrationPerson person, boolean withReports, Integer dashboardTabId) {

		rsr = new AdministrationServiceRequest();
		rs = null;

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setDashboardTabId(dashboardTabId);

		// withReports chooses between two server functions. The dashboard tab id is sent in both
		// cases and may be null.
		if (withReports) {
			rsr.setFunction("GETUSERTABSWITHREPORTS");
		} else {
			rsr.setFunction("GETUSERTABS");
		}

		rsr.setPerson(person);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getReportGroups();
		}

		return null;
	}

	/**
	 * Returns all tabs with any subtabs a person has access to, based on the person's group membership.
	 * 
	 * @param person
	 *            the person to get tabs for.
	 * @param withSubTabs
	 *            - return the tabs with subtabs of any
	 * @param parentReportGroupId
	 *            - the tabgroup to return
	 * @return reportGroups[] the tabs for this group.
	 * 
	 */
	public ParentReportGroup[] listParentsTabsWithSubTabsForUser(AdministrationPerson person, boolean withSubTabs, Integer parentReportGroupId) {

		rsr = new AdministrationServiceRequest();
		rs = null;

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETUSERPARENTREPORTGROUPS");
		// The parent group id travels in the dashboard tab id field. withSubTabs is not sent, so
		// both values of it produce the same request.
		rsr.setDashboardTabId(parentReportGroupId);

		rsr.setPerson(person);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getParentReportGroups();
		}

		return null;
	}

	/**
	 * Returns all parent tabs with tabs for reports a person has access to, based on the person's group membership.
	 * 
	 * @param person
	 *            the person to get tabs for.
	 * @param withTabs
	 *            - not sent with the request
	 * 
	 * @return parentReportGroups[] with tab information.
	 * 
	 */
	public ParentDashboard[] listAllParentTabs(AdministrationPerson person, boolean withTabs) {

		rsr = new AdministrationServiceRequest();
		rs = null;

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("TABSFROMPARENTGROUPID");
		rsr.setPerson(person);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getParentDashboards();
		}

		return null;
	}

	/**
	 * Returns an rsponse with parent tabs information and associated tabs with reports relative to the parent tab. A
	 * person has access to, based on the person's group membership.
	 * 
	 * @param person
	 *            the person to get tabs for.
	 * @param withTabs
	 *            - not sent with the request
	 * @param parentReportGroupId
	 *            report group is parent of the return set.
	 * 
	 * @return parentReportGroups[] with tab information.
	 * 
	 */
	public ParentDashboard listAllTabsForUserFromParent(AdministrationPerson person, boolean withTabs, Integer parentReportGroupId) {

		rsr = new AdministrationServiceRequest();
		rs = null;

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setDashboardTabId(parentReportGroupId);
		// Same server function as listAllParentTabs. This method also sends the parent id and
		// reads the single dashboard from the response, where listAllParentTabs reads the array.
		rsr.setFunction("TABSFROMPARENTGROUPID");
		rsr.setPerson(person);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getParentDashboard();
		}

		return null;
	}

	/**
	 * Lists reports that have been favourites by a user returned as a list of reports.
	 * 
	 * @param person
	 *            the person to get favourites for.
	 * @return reports[] the reports for this group.
	 * 
	 */
	public AdministrationReport[] listUserFavourites(AdministrationPerson person) {
		AdministrationReport[] reports = null;

		rsr = new AdministrationServiceRequest();
		rs = null;

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETFAVOURITES");
		rsr.setPerson(person);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			reports = rs.getReports();
		}

		return reports;
	}

	/**
	 * Will add the specified report as a favourite to users inbox.
	 * 
	 * @param person
	 *            the person to add favourites are sourced from.
	 * @param report
	 *            the report to add to the users favourites.
	 * @return true if added, false if failed
	 * 
	 */
	public boolean addToUserFavourites(AdministrationPerson person, AdministrationReport report) {

		rsr = new AdministrationServiceRequest();
		rs = null;

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		// Same function as addToFavourites, except that this method also sends the org ref and
		// does not copy the report id onto the request.
		rsr.setFunction("ADDTOFAVOURITES");
		rsr.setPerson(person);
		rsr.setReport(report);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		}

		return false;
	}

	/**
	 * Lists reports that have been sent to a user returned as a list of reports.
	 * 
	 * @param person
	 *            the person to get the inbox for.
	 * @return reports[] the reports for this group.
	 * 
	 */
	public AdministrationReport[] listUserInbox(AdministrationPerson person) {
		AdministrationReport[] reports = null;

		rsr = new AdministrationServiceRequest();
		rs = null;

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETINBOX");
		rsr.setPerson(person);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			reports = rs.getReports();
		}

		return reports;
	}

	/**
	 * Create a new user group.
	 * 
	 * @param group
	 *            the group to create.
	 * @return true if created, false if failed
	 * 
	 */
	public boolean createGroup(AdministrationGroup group) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("CREATEGROUP");
		rsr.setGroup(group);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Retrieve a user group for editing.
	 * 
	 * @param group
	 *            the group to retrieve.
	 * @return the group being retrieved. Will return null, if no group was returned.
	 * 
	 */
	public AdministrationGroup getGroup(AdministrationGroup group) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETGROUP");
		rsr.setGroup(group);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		// Returns the response's group whatever the status code. Only a call that throws gives
		// null without a response.
		return rs.getGroup();

	}

	/**
	 * Delete a user group.
	 * 
	 * @param group
	 *            the group to delete.
	 * @return true if deleted, false if delete failed.
	 * 
	 */
	public boolean deleteGroup(AdministrationGroup group) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("DELETEGROUP");
		rsr.setGroup(group);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Update a user group.
	 * 
	 * @param group
	 *            the group to update.
	 * @return true if updated, false if update failed
	 * 
	 */
	public boolean modifyGroup(AdministrationGroup group) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("MODIFYGROUP");
		rsr.setGroup(group);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the full list of user groups that can be accessed by this client.
	 * 
	 * @return the list of user groups.
	 *         <p>
	 *         Note: AdministrationGroup [] group will return as null if no list could be returned.
	 */
	public AdministrationGroup[] listGroups() {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("LISTGROUPS");
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getGroups();
		} else {
			return null;
		}
	}

	/**
	 * Returns the full list of roles that can be accessed by this client.
	 * 
	 * @return the list of roles that can be allocated for this client.
	 *         <p>
	 *         Note: AdministrationRole[] group will return as null if no list could be returned.
	 */
	public AdministrationRole[] listRoles() {

		rsr = new AdministrationServiceRequest();
		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("LISTROLES");

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getRoles();
		} else {
			return null;
		}

	}

	/**
	 * Add/delete a user to a user group. Include states whether the user should be added to the group.
	 * 
	 * @param person
	 *            the person to add/delete.
	 * @param usergroup
	 *            add/delete from the group. Must populate all fields
	 * @param include
	 *            should the user be included.
	 * @return true if updated, false if failed
	 * 
	 */
	public boolean addUserToGroup(AdministrationPerson person, AdministrationGroup usergroup, boolean include) {

		// A local request is used here, so getRsr still returns the previous call's request while
		// rs is replaced.
		AdministrationServiceRequest request = new AdministrationServiceRequest();

		request.setLoginId(this.username);
		request.setPassword(this.password);
		request.setOrgId(PRIMARYORG);
		// include picks between two server functions. removeUserFromGroup uses a third one,
		// DELUSERFROMGROUP.
		request.setFunction(include ? "INCLUDEUSERINGROUP" : "EXCLUDEUSERFROMGROUP");
		request.setOrgRef(clientReferenceId);
		request.setPerson(person);
		request.setGroup(usergroup);

		try {
			rs = doWebServicesRequest(request);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Remove a user from a user group.
	 * 
	 * @param person
	 *            the person to delete.
	 * @param usergroup
	 *            remove from the group. Must populate all fields.
	 * @return true if updated, false if failed
	 * 
	 */
	public boolean removeUserFromGroup(AdministrationPerson person, AdministrationGroup usergroup) {

		AdministrationServiceRequest request = new AdministrationServiceRequest();

		request.setLoginId(this.username);
		request.setPassword(this.password);
		request.setOrgId(PRIMARYORG);
		request.setFunction("DELUSERFROMGROUP");
		request.setOrgRef(clientReferenceId);
		request.setPerson(person);
		request.setGroup(usergroup);

		try {
			rs = doWebServicesRequest(request);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the full list of clients accessable by this client.
	 * 
	 * @return the list of clients for this main client organisation.
	 * 
	 */
	public AdministrationClientOrg[] listClients() {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("LISTCLIENTS");

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getClients();
		} else {
			return null;
		}

	}

	/**
	 * Get a client for editing.
	 * 
	 * @param client
	 *            the client to populate.
	 * @return the updated client.
	 * 
	 */
	public AdministrationClientOrg getClient(AdministrationClientOrg client) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETCLIENT");
		rsr.setClient(client);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getClient();
		} else {
			return null;
		}

	}

	/**
	 * Create a new client.
	 * 
	 * @param client
	 *            the client to populate.
	 * @return true for success and false for failure.
	 * 
	 */
	public boolean createClient(AdministrationClientOrg client) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("CREATECLIENT");
		rsr.setClient(client);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Delete a client.
	 * 
	 * @param client
	 *            the client to delete. Need to populate clientID field only.
	 * @return true for success and false for failure.
	 * 
	 */
	public boolean deleteClient(AdministrationClientOrg client) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("DELETECLIENT");
		rsr.setClient(client);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Update a client detail.
	 * 
	 * @param client
	 *            the client to update. All fields must be correct.
	 * @return true for success and false for failure.
	 * 
	 */
	public boolean updateClient(AdministrationClientOrg client) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("UPDATECLIENT");
		rsr.setClient(client);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Get the list of users that can access this client.
	 * 
	 * @param client
	 *            the client to query.
	 * @return people[] the people with access to this client.
	 * 
	 */
	public AdministrationPerson[] getUserAccess(AdministrationClientOrg client) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("LISTUSERSATCLIENT");
		rsr.setClient(client);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getPeople();
		} else {
			return null;
		}

	}

	/**
	 * Get the list of clients that a user can access.
	 * 
	 * @param person
	 *            the person to query.
	 * @return clients[] the clients that a person can access.
	 * 
	 */
	public AdministrationClientOrg[] getUserAccess(AdministrationPerson person) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GETUSERACCESS");
		rsr.setPerson(person);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return null;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return rs.getClients();
		} else {
			return null;
		}

	}

	/**
	 * Add a user access to a client
	 * 
	 * @param person
	 *            the person to query.
	 * @param client
	 *            the client to add to the persons access.
	 * @return true for success, false for failure.
	 * 
	 */
	public boolean addUserAccess(AdministrationPerson person, AdministrationClientOrg client) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("ADDUSERACCESS");
		rsr.setPerson(person);
		rsr.setClient(client);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Remove the user from access to a client.
	 * 
	 * @param person
	 *            the person to query.
	 * @param client
	 *            the client to remove from the persons access.
	 * @return true for success, false for failure.
	 * 
	 */
	public boolean removeUserAccess(AdministrationPerson person, AdministrationClientOrg client) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("REMOVEUSERACCESS");
		rsr.setPerson(person);
		rsr.setClient(client);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Upload a report to the server for this client.
	 * 
	 * @param report
	 *            the report to add to the server.
	 * @return true if report was loaded, false if failure.
	 * 
	 */
	public boolean addBirtReport(AdministrationReport report) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("LOADBIRTREPORT");
		rsr.setReport(report);
		rsr.setOrgRef(clientReferenceId);

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Flush a geometry from the local cache.
	 * 
	 * @param geometryId
	 *            the geometry to flush.
	 * @return true if geometry was flushed, false if failure.
	 * 
	 */
	public boolean flushGeometry(Integer geometryId) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("GEOMETRYFLUSH");

		// With a null id the request goes out with no parameters. The same rule holds for the
		// other cache-flush methods below.
		if (geometryId != null) {
			rsr.setParameters(new String[] { geometryId.toString() });
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Remove a Geo pack from the server.
	 * 
	 * @param geoPack
	 *            the geoPack to flush.
	 * @return true if geoPack was deleted, false if failure.
	 * 
	 */
	public boolean delGeopack(String geoPack) {

		// A null pack returns false without contacting the server and without touching ErrorCode,
		// so ErrorCode still reports the previous call.
		if (geoPack == null) {
			return false;
		}

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("DELGEOPACK");

		if (geoPack != null) {
			rsr.setParameters(new String[] { geoPack });
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Reload a code set into memory.
	 * 
	 * @param codeList
	 *            the codes to flush
	 * @return true if codes were reloaded, false if failure.
	 * 
	 */
	public boolean reloadCodes(ArrayList codeList) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("RELOADCODES");

		if (codeList != null) {
			// The array is sized to the list, so toArray fills it in place. Every element must be
			// a String or toArray throws ArrayStoreException. A null list sends the request with
			// no parameters.
			rsr.setParameters(new String[codeList.size()]);
			codeList.toArray(rsr.getParameters());
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Remove a view from the cache.
	 * 
	 * @param viewId
	 *            the view to remove.
	 * @return true if view was flushed, false if failure.
	 * 
	 */
	public boolean removeViewFromCache(Integer viewId) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("REMOVEVIEW");

		if (viewId != null) {
			rsr.setParameters(new String[] { viewId.toString() });
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Remove a document from the cache.
	 * 
	 * @param documentId
	 *            the document ID to remove.
	 * @return true if document was flushed, false if failure.
	 * 
	 */
	public boolean removeDocumentFromCache(Integer documentId) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("REMOVEDOCUMENT");

		if (documentId != null) {
			rsr.setParameters(new String[] { documentId.toString() });
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Remove a content management object from memory.
	 * 
	 * @param contentManagementId
	 *            the ID number to remove.
	 * @return true if contentManagement was flushed, false if failure.
	 * 
	 */
	public boolean removeContentManagementFromCache(Integer contentManagementId) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("REMOVECONTENTMANAGEMENT");

		if (contentManagementId != null) {
			rsr.setParameters(new String[] { contentManagementId.toString() });
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Remove the report from memory.
	 * 
	 * @param reportId
	 *            the report ID to remove.
	 * @return true if report was flushed, false if failure.
	 * 
	 */
	public boolean removeReportFromCache(Integer reportId) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("FLUSHREPORT");

		if (reportId != null) {
			rsr.setParameters(new String[] { reportId.toString() });
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Remove the person from memory.
	 * 
	 * @param personId
	 *            the personId ID to remove from memory.
	 * @return true if person was flushed, false if failure.
	 * 
	 */
	public boolean removePersonFromCache(Integer personId) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("FLUSHPERSON");

		if (personId != null) {
			rsr.setParameters(new String[] { personId.toString() });
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Remove a dashboard from the server cache.
	 * 
	 * @param dashboardId
	 *            the dashboard ID to remove from cache.
	 * @return true if dashboard was flushed, false if failure.
	 * 
	 */
	public boolean removeDashboardFromCache(Integer dashboardId) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("FLUSHTAB");

		if (dashboardId != null) {
			rsr.setParameters(new String[] { dashboardId.toString() });
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Reloads the licences registered on the server program.
	 * 
	 * @return true if licence was reloaded, false if failure.
	 * 
	 */
	public boolean reloadLicence() {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("RELOADLICENCE");

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Close a connection pool for the server program.
	 * 
	 * @param connectionPoolId
	 *            the connection pool that should be closed.
	 * @return true if connection pool was closed, false if failure.
	 * 
	 */
	public boolean closeConnectionPool(Integer connectionPoolId) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("CLOSECONNECTIONPOOL");

		if (connectionPoolId != null) {
			rsr.setParameters(new String[] { connectionPoolId.toString() });
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * clear a report filter from the app server cache.
	 * 
	 * @param sdfId
	 *            the sdfid to clear. Required.
	 * 
	 * @return true if cache was cleared, false if failure.
	 * 
	 */
	public boolean flushCachedFilterCache(Integer sdfId) {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("FLUSHCACHEDFILTERCACHE");

		if (sdfId != null) {
			rsr.setParameters(new String[] { sdfId.toString() });
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Log a user out of the server. This will not log users out who are using their own login process.
	 * 
	 * @param userID
	 *            the username to log out.
	 * @return true if the function succeeded, false otherwise.
	 */
	public boolean logoutUserByUserName(String userID) {

		return logoutUserByUserName(userID, null);
	}

	/**
	 * Log a user out of the server. This will not log users out who are using their own login process.
	 * 
	 * @param userID
	 *            ip ID of the user to log out.
	 * @param fullClear
	 *            - if set to 'true' will remove the users session information
	 * @return true if a login session of this person was removed, false if the person session was not removed.
	 */
	public boolean logoutUserByUserIp(Integer userID, String fullClear) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("LOGOUTBYUSERID");
		// fullClear is always sent as a one-element array, even when it is null. Per the javadoc,
		// the string "true" requests removal of session information.
		rsr.setParameters(new String[] { fullClear });

		// With a null id no person is attached to the request.
		if (userID != null) {
			AdministrationPerson people = new AdministrationPerson();
			people.setIpId(userID);
			rsr.setPerson(people);
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Log a user out of the server. This will not log users out who are using their own login process.
	 * 
	 * @param userID
	 *            The username to log out.
	 * @param fullClear
	 *            - if set to 'true' will remove the users session information
	 * @return true if a login session of this person was removed, false if the person session was not removed.
	 */
	public boolean logoutUserByUserName(String userID, String fullClear) {

		rsr = new AdministrationServiceRequest();
		rs = new AdministrationServiceResponse();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		// Same server function as logoutUserByUserIp. The two differ only in setting the user id
		// instead of the ip id on the person.
		rsr.setFunction("LOGOUTBYUSERID");
		rsr.setParameters(new String[] { fullClear });

		if (userID != null) {
			AdministrationPerson people = new AdministrationPerson();
			people.setUserId(userID);
			rsr.setPerson(people);
		}

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}
	/**
	 * Return whether this report is a favourite 
	 * 
	 * @param reportId favourite report ID
	 * @param userId  user ID
	 * @return true, if this report is a user favourite
	 * @see #isReportFavourite(AdministrationReport, AdministrationPerson)
	 */
	   public boolean isReportFavourite(Integer reportId, String userId){
		   	AdministrationReport report = new AdministrationReport();
		   	report.setReportId(reportId);
		   	AdministrationPerson person = new AdministrationPerson();
		   	person.setUserId(userId);
		    
		   	return isReportFavourite(report, person);
		   	 
	    }
	    /**
	     * Return whether this report is a favourite 
	     * @param report report to check
	     * @param person person to check
	     * @return true, if this report is a user favourite
	     */
	    public boolean isReportFavourite(AdministrationReport report, AdministrationPerson person){
			  
			rsr = new AdministrationServiceRequest();
			rs = new AdministrationServiceResponse();

			rsr.setLoginId(username);
			rsr.setPassword(password);
			rsr.setOrgId(PRIMARYORG);
			rsr.setFunction("ISREPORTFAVOURITE");
			rsr.setPerson(person);
			rsr.setReport(report);
			
			// report must not be null. Its id is sent both inside the report and in the request's
			// own report id field.
			if (report.getReportId() != null) {
				rsr.setReportId(report.getReportId());
			}

			try {
				rs = doWebServicesRequest(rsr);
			} catch (WebserviceException e) {
				e.printStackTrace();
				ErrorCode = new Integer(e.getErrorCode());
				return false;
			}
			if ("SUCCESS".equals(rs.getStatusCode())) {
				return true;
			} else {
				return false;
			}

	    }

	    /**
		 * Delete report from personal reports
		 * 
		 * @param reportId report ID to delete
		 * @param personId  person ID to delete from
		 * @return true, if report deleted
		 * @see #deleteFavourite(AdministrationReport, AdministrationPerson)
		 */
	    public boolean deleteFavourite(Integer reportId, String personId){
		   	AdministrationReport report = new AdministrationReport();
		   	report.setReportId(reportId);
		   	AdministrationPerson person = new AdministrationPerson();
		   	person.setUserId(personId);
		    
		   	return deleteFavourite(report, person);
	    }
	    
	    /**
	     * Delete report from personal reports
	     * @param report report to delete
	     * @param person person to delete from
	     * @return  true, if report deleted
	     */
	    public boolean deleteFavourite(AdministrationReport report, AdministrationPerson person){
			  
			rsr = new AdministrationServiceRequest();
			rs = new AdministrationServiceResponse();

			rsr.setLoginId(username);
			rsr.setPassword(password);
			rsr.setOrgId(PRIMARYORG);
			rsr.setFunction("REMOVEFAVOURITE");
			rsr.setPerson(person);
			rsr.setReport(report);
			
			// Same double placement of the report id as isReportFavourite.
			if (report.getReportId() != null) {
				rsr.setReportId(report.getReportId());
			}

			try {
				rs = doWebServicesRequest(rsr);
			} catch (WebserviceException e) {
				e.printStackTrace();
				ErrorCode = new Integer(e.getErrorCode());
				return false;
			}
			if ("SUCCESS".equals(rs.getStatusCode())) {
				return true;
			} else {
				return false;
			}

	    }

		   /**
			 * Will add the specified report as a favourite to users inbox.
			 * 
			 * @param reportId report ID to add
			 * @param personId person ID to add to
			 * @return true, if added
			 * @see #addToFavourites(AdministrationReport, AdministrationPerson)
			 */
		   public boolean addToFavourites(Integer reportId, String personId){
			   	AdministrationReport report = new AdministrationReport();
			   	report.setReportId(reportId);
			   	AdministrationPerson person = new AdministrationPerson();
			   	person.setUserId(personId);
			    
			   	return addToFavourites(report, person);
		    }

		    /**
		     * Will add the specified report as a favourite to users inbox.
		     * @param report report to add 
		     * @param person person to add to 
		     * @return true, if added
		     */
		    public boolean addToFavourites(AdministrationReport report, AdministrationPerson person){
				  
				rsr = new AdministrationServiceRequest();
				rs = new AdministrationServiceResponse();

				rsr.setLoginId(username);
				rsr.setPassword(password);
				rsr.setOrgId(PRIMARYORG);
				rsr.setFunction("ADDTOFAVOURITES");
				rsr.setPerson(person);
				rsr.setReport(report);
				
				if (report.getReportId() != null) {
					rsr.setReportId(report.getReportId());
				}

				try {
					rs = doWebServicesRequest(rsr);
				} catch (WebserviceException e) {
					e.printStackTrace();
					ErrorCode = new Integer(e.getErrorCode());
					return false;
				}
				if ("SUCCESS".equals(rs.getStatusCode())) {
					return true;
				} else {
					return false;
				}

		    }

			/**
			 * Add persons favourite details to a personFavourite object
			 * 
			 * @param pf populated personfavourite
			 * @return true if stored, false if fail
			 * 
			 */

		    public boolean addPersonFavourite(PersonFavourite pf){
				  
				rsr = new AdministrationServiceRequest();
				rs = new AdministrationServiceResponse();

				rsr.setLoginId(username);
				rsr.setPassword(password);
				rsr.setOrgId(PRIMARYORG);
				rsr.setFunction("SAVEPERSONFAVOURITE");
				rsr.setFavourite(pf);
				
				try {
					rs = doWebServicesRequest(rsr);
				} catch (WebserviceException e) {
					e.printStackTrace();
					ErrorCode = new Integer(e.getErrorCode());
					return false;
				}
				if ("SUCCESS".equals(rs.getStatusCode())) {
					return true;
				} else {
					return false;
				}

		    }
			/**
			 * Remove persons favourite
			 * 
			 * @param pf populated personfavourite
			 * @return true if removed, false if fail
			 * 
			 */

			   public boolean removePersonFavourite(PersonFavourite pf){
				  
					rsr = new AdministrationServiceRequest();
					rs = new AdministrationServiceResponse();

					rsr.setLoginId(username);
					rsr.setPassword(password);
					rsr.setOrgId(PRIMARYORG);
					rsr.setFunction("REMOVEPERSONFAVOURITE");
					rsr.setFavourite(pf);
					
					try {
						rs = doWebServicesRequest(rsr);
					} catch (WebserviceException e) {
						e.printStackTrace();
						ErrorCode = new Integer(e.getErrorCode());
						return false;
					}
					if ("SUCCESS".equals(rs.getStatusCode())) {
						return true;
					} else {
						return false;
					}

			    }	    

			/**
			 * Retrieve an avatar image object. The first encountered image is returned only.
			 * 
			 * @param avatarId object container name and number where the name and number are separated by an underscore
			 * @return the first ReportBinaryObject returned, or null if there is none.
			 * @see #retrieveAvatar(java.lang.Integer)
			 */
		    public ReportBinaryObject retrieveAvatar(String avatarId) {
		    	ReportBinaryObject[] avatars;
		    	
		    	String[] avatarParameters = new String[1];
		    	avatarParameters[0] = avatarId;
		    	
		    	avatars= retrieveAvatars(avatarParameters);
		    	
		    	
		    	// Only the first object of the response is used. A null or empty result gives
		    	// null.
		    	if (avatars != null && avatars.length != 0) {
		            // only the first object is used
		            return avatars[0];
		    	}	
		    	return null;    	
		    }
		/**
		 * Retrieve an avatar object from the server.
		 * @param personId the person ID whose avatar is retrieved
		 * @return the first ReportBinaryObject returned, or null if there is none.
		 */
	    public ReportBinaryObject retrieveAvatar(Integer personId) {
	    	ReportBinaryObject[] avatars;
	    	
	    	Integer[] avatarParameter = new Integer[1];
	    	avatarParameter[0] = personId;
	    	
	    	// Goes through the Integer array overload, so personId must not be null.
	    	avatars= retrieveAvatars(avatarParameter);
	    	
	    	
	    	if (avatars != null && avatars.length != 0) {
	            // only the first object is used
	            return avatars[0];
	    	}	
	    	return null;    	
	    }

		/**
		 * Retrieve an avatar array of objects from the server for the given IDs.
		 * 
		 * @param images the avatar IDs to retrieve
		 * @return ReportBinaryObject array of objects that can be used to construct loaded files locally.
		 */
		public ReportBinaryObject[] retrieveAvatars(Integer[] images) {
			// images and each of its elements must be non-null. Each id is converted with
			// toString, so 42 becomes "42", and is sent through the String overload.
			String[] avatarParameters = new String[images.length];

			for (int i = 0; i < images.length; i++) {
				avatarParameters[i] = images[i].toString();
			}
			
			return retrieveAvatars(avatarParameters);
		}	    

		/**
		 * Retrieve an avatar array of objects from the server. Avatar object name has to be separated from the avatar
		 * number with an underscore.
		 * 
		 * @param avatarIds fully qualified avatar object name separated by an underscore
		 * @return ReportBinaryObject array of objects that can be used to construct loaded files locally.
		 */
	    public ReportBinaryObject[] retrieveAvatars(String[] avatarIds) {
	    	ReportBinaryObject[] avatars = null;
	    	
	    	rsr = new AdministrationServiceRequest();
	    	rs = new AdministrationServiceResponse();

			rsr.setLoginId(username);
			rsr.setPassword(password);
			rsr.setOrgId(PRIMARYORG);
			rsr.setFunction("GETAVATARS");
			// The ids are sent as given. A null array sends no parameters.
			rsr.setParameters(avatarIds);

			try {
				rs = doWebServicesRequest(rsr);
			} catch (WebserviceException e) {
				e.printStackTrace();
				ErrorCode = new Integer(e.getErrorCode());
				return null;
			}
			if ("SUCCESS".equals(rs.getStatusCode())) {
				// avatars stays null when the status is not "SUCCESS", as well as when the call
				// throws.
				avatars = rs.getBinaryAttachments();
			}
			
			return avatars;    	
	    }
	    
		   /**
			 * Will return lists of reports and dashboards added to person favourites.
			 * 
			 * @param pf personfavourite
			 * @return list of report, dashboard and person favourites.
			 * 
			 */

		    public PersonFavourite[] listPersonFavourites(PersonFavourite pf){
		    	return listPersonFavourites(pf, null);
		    }
		    /**
			 * Will return lists of reports and dashboards added to person favourites.
			 * 
			 * @param pf personfavourite
			 * @param retrospectiveDays number of days to expect to return.
			 * @return list of report, dashboard and person favourites.
			 * 
			 */

		    public PersonFavourite[] listPersonFavourites(PersonFavourite pf, Integer retrospectiveDays){
		    	  
				rsr = new AdministrationServiceRequest();
				rs = new AdministrationServiceResponse();

				rsr.setLoginId(username);
				rsr.setPassword(password);
				rsr.setOrgId(PRIMARYORG);
				rsr.setFunction("LISTPERSONFAVOURITES");
				// null when called through the one-argument overload.
				rsr.setRetrospectiveDays(retrospectiveDays);
				rsr.setOrgRef(clientReferenceId);
				rsr.setFavourite(pf);
				

				try {
					rs = doWebServicesRequest(rsr);
				} catch (WebserviceException e) {
					e.printStackTrace();
					ErrorCode = new Integer(e.getErrorCode());
					return null;
				}
				if ("SUCCESS".equals(rs.getStatusCode())) {
					return rs.getPersonfavourites();
				} else {
					return null;
				}

		    }

		    /**
			 * Approve a report if it needs it.
			 * 
			 * @param reportId the report to send updates.
			 * @return true is the report was approved.
			 * 
			 */

		    public boolean approveReport(Integer reportId){
		    	
		    	rsr = new AdministrationServiceRequest();
		    	rs = new AdministrationServiceResponse();

				// Unlike most requests in this class, no login id or password is set. Only org,
				// function and report id are sent, plus the current session id added by
				// doWebServicesRequest.
				rsr.setOrgId(PRIMARYORG);
				rsr.setFunction("APPROVEREPORT");
				rsr.setReportId(reportId);
				
				try {
					rs = doWebServicesRequest(rsr);
				} catch (WebserviceException e) {
					e.printStackTrace();
					ErrorCode = new Integer(e.getErrorCode());
				}
				
				// Success here is judged by the error code being 0, not by the "SUCCESS" status
				// used elsewhere. When the call throws, rs keeps the empty response created at the
				// start of this method, because the exception leaves it unassigned.
				return (rs.getErrorCode() != null && rs.getErrorCode().intValue() == 0);
		    }

		    /**
			 * Reject a report from approval
			 * 
			 * @param reportId the report to send updates.
			 * @return true if the report was rejected.
			 * 
			 */

		    public boolean rejectReport(Integer reportId){
		    	
		    	rsr = new AdministrationServiceRequest();
		    	rs = new AdministrationServiceResponse();

				rsr.setOrgId(PRIMARYORG);
				rsr.setFunction("REJECTREPORT");
				rsr.setReportId(reportId);
				
				try {
					rs = doWebServicesRequest(rsr);
				} catch (WebserviceException e) {
					e.printStackTrace();
					ErrorCode = new Integer(e.getErrorCode());
				}
				
				// Same rule as approveReport: the result is decided by an error code of 0, read
				// from whatever rs holds after the call.
				return (rs.getErrorCode() != null && rs.getErrorCode().intValue() == 0);
		    }

		    /**
			 * Add a column to all views.
			 * 
			 * @param sdfId the filter id to alter the columns for.
			 * @param columnName alpha column name.
			 * @param viewDefinition the int column def of the column.
			 * @param columnSize the size of the column to add.
			 * 
			 * @return false on failure.
			 */

		    public boolean addColumnToViews(Integer sdfId, String columnName, String viewDefinition, String columnSize){
		    	 Object binding = null;
		    	 
		    	 try {
					if (internal) {
						binding = getAdministrationService();
					} else {
						binding = new AdministrationServiceServiceLocator().getAdministrationService(new URL((secure ? "https://" : "http://") + webServicesHost + ":" + port + serviceURL));
					}
					// This call goes straight to the interface method instead of through
					// doWebServicesRequest, so the current session id is not attached. The
					// returned session id, messages and error code are still copied back into the
					// fields below.
					rs = ((AdministrationServiceInterface) binding).addColumnToViews(username, password, sdfId, columnName, viewDefinition, columnSize);
				} catch (WebserviceException e) {
					e.printStackTrace();
					ErrorCode = new Integer(e.getErrorCode());
					return false;
				} catch (Exception e) {
					// Any failure other than a WebserviceException gets -2, matching the code
					// doWebServicesRequest uses for a call that could not be made.
					System.out.println("Web service call failed: " + e);
					e.printStackTrace();
					ErrorCode = new Integer(-2);
					return false;
				}
				// Copied here by hand because this method does not go through
				// doWebServicesRequest.
				sessionId = rs.getSessionId();
				messages = rs.getMessages();
				ErrorCode = rs.getErrorCode();
				if ("SUCCESS".equals(rs.getStatusCode())) {
					return true;
				} else {
					return false;
				}		    	
		    }	
		    
		    /**
			 * Add a column to all views.
			 * 
			 * @param viewName the view to alter the columns for.
			 * @param columnName alpha column name.
			 * @param viewDefinition the int column def of the column.
			 * @param columnSize the size of the column to add.
			 * 
			 * @return false on failure.
			 */

		    public boolean addColumnToViews(String viewName, String columnName, String viewDefinition, String columnSize){
		    	 Object binding = null;
		    	 
		    	 try {
					if (internal) {
						binding = getAdministrationService();
					} else {
						binding = new AdministrationServiceServiceLocator().getAdministrationService(new URL((secure ? "https://" : "http://") + webServicesHost + ":" + port + serviceURL));
					}
					// Same flow as the sdfId overload; the two differ only in identifying the
					// target by view name instead of filter id.
					rs = ((AdministrationServiceInterface) binding).addColumnToViews(username, password, viewName, columnName, viewDefinition, columnSize);
				} catch (WebserviceException e) {
					e.printStackTrace();
					ErrorCode = new Integer(e.getErrorCode());
					return false;
				} catch (Exception e) {
					System.out.println("Web service call failed: " + e);
					e.printStackTrace();
					ErrorCode = new Integer(-2);
					return false;
				}
				sessionId = rs.getSessionId();
				messages = rs.getMessages();
				ErrorCode = rs.getErrorCode();
				if ("SUCCESS".equals(rs.getStatusCode())) {
					return true;
				} else {
					return false;
				}		    	
		    }	

		    /**
			 * Set an avatar image for a person from the given query.
			 * 
			 * @param person person to apply the query to.
			 * @param queryId query holding the image.
			 * 
			 * @return false on failure.
			 */
		   public boolean setAvatarImage(AdministrationPerson person, String queryId){
				  
				rsr = new AdministrationServiceRequest();
				rs = new AdministrationServiceResponse();

				rsr.setLoginId(username);
				rsr.setPassword(password);
				rsr.setOrgId(PRIMARYORG);
				rsr.setFunction("SETAVATARIMAGE");
				rsr.setPerson(person);
				
				String[] parameters = new String[1];
				parameters[0] = queryId;
				rsr.setParameters(parameters);
				
				try {
					rs = doWebServicesRequest(rsr);
				} catch (WebserviceException e) {
					e.printStackTrace();
					ErrorCode = new Integer(e.getErrorCode());
					return false;
				}
				if ("SUCCESS".equals(rs.getStatusCode())) {
					return true;
				} else {
					return false;
				}

		    }
	    
		/**
		 * Test the connection to the specified webservices host.
		 * 
		 * @return 0 for a successful connection. Any other response means the connection has failed.
		 */
	    public int testConnection() {
	    	int errorCode = 0;
	    	
			rsr = new AdministrationServiceRequest();
			rs = new AdministrationServiceResponse();

			rsr.setLoginId(username);
			rsr.setPassword(password);
			rsr.setOrgId(PRIMARYORG);
			rsr.setFunction("TEST");

			try {
				rs = doWebServicesRequest(rsr);
			} catch (WebserviceException e) {
				e.printStackTrace();
				// A call that could not be made at all (-2) is reported as -1, so the constructors
				// throw with -1 for an unreachable service. Any other exception code passes
				// through unchanged. ErrorCode is not updated on this path.
				errorCode = (e.getErrorCode() == -2 ? -1 : e.getErrorCode());
				return errorCode;
			}
			// The server's own code is returned as is, except that both null and -2 become -1.
			// Only 0 counts as a working connection for the constructors.
			if (rs.getErrorCode() == null) {
				errorCode = -1;
			} else if (rs.getErrorCode().intValue() == -2) {
				errorCode = -1;
			} else {
				// Auto-unboxing; the null case is handled above, so this cannot throw.
				errorCode = rs.getErrorCode();
			}
			
			return errorCode;
		}

	/**
	 * Sends the request either to the internal service or to the remote webservice.
	 * 
	 * @param rsr
	 *            the request object to send to the webserver.
	 * @return rs the webservices serviceResponse object.
	 * 
	 */
	protected AdministrationServiceResponse doWebServicesRequest(AdministrationServiceRequest rsr) throws WebserviceException {
		Object binding = null;

		// The session id from the previous call goes out with this request, and the response's
		// session id replaces it below. One client instance therefore carries a single server
		// session from call to call. The first call on a new instance sends null.
		rsr.setSessionId(sessionId);

		if (internal) {
			try {
				// In internal mode the request object itself is handed to the in-process service.
				rs = getAdministrationService().remoteAdministrationCall(rsr);
			} catch (Exception e) {
				System.out.println("Internal service call failed: " + e);
				e.printStackTrace();
				// Any failure to reach the in-process service is reported with code -2, the same
				// code as a failed remote call. The public methods store it in ErrorCode, and
				// testConnection turns it into -1.
				throw new WebserviceException(e, -2);
			}
		} else {
			try {
				binding = new AdministrationServiceServiceLocator().getAdministrationService(new URL((secure ? "https://" : "http://") + webServicesHost + ":" + port + serviceURL));
				// Remote calls cast the locator's result to the generated SOAP binding stub.
				// addColumnToViews casts the same result to the interface only.
				rs = ((AdministrationServiceSoapBindingStub) binding).remoteAdministrationCall(rsr);
			} catch (Exception e) {
				System.out.println("RPC Connection Failed: " + e);
				e.printStackTrace();
				// Bad URLs, locator failures and SOAP faults all collapse into code -2 here. Only
				// the message and stack trace printed above tell them apart.
				throw new WebserviceException(e, -2);
			}
		}
		// These three fields change only when a response arrives. If the call throws, sessionId
		// and messages keep the previous call's values. ErrorCode is then set by the calling
		// method from the exception instead.
		sessionId = rs.getSessionId();
		messages = rs.getMessages();
		ErrorCode = rs.getErrorCode();

		return rs;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getWebServicesHost() {
		return webServicesHost;
	}
	public String[] getMessages() {
		return messages;
	}
	public void setErrorCode(Integer errorCode) {
		ErrorCode = errorCode;
	}
	public Integer getErrorCode() {
		return ErrorCode;
	}

	public String getClientReferenceId() {
		return clientReferenceId;
	}

	public AdministrationServiceRequest getRsr() {
		return rsr;
	}

	public void setRsr(AdministrationServiceRequest rsr) {
		this.rsr = rsr;
	}

	public AdministrationServiceResponse getRs() {
		return rs;
	}

	public void setRs(AdministrationServiceResponse rs) {
		this.rs = rs;
	}

	public void setClientReferenceId(String clientReferenceId) {
		this.clientReferenceId = clientReferenceId;
	}

	/**
	 * Get the administration service using the server classloader.
	 * 
	 * @return administrationService the locally cached administrationService.
	 * @throws Exception can't load the current class.
	 */
	private static synchronized AdministrationServiceInterface getAdministrationService() throws Exception {

		ClassLoader classLoader;

		// One service instance is created per class loader and shared by every client instance in
		// it, whatever their credentials. The method is synchronized so two threads cannot both
		// see null and build two instances.
		if (administrationService == null) {
			// getClassLoader returns null for a class loaded by the bootstrap loader, so the
			// system loader is used in that case.
			classLoader = AdministrationServiceClient.class.getClassLoader();
			if (classLoader == null) {
				classLoader = ClassLoader.getSystemClassLoader();
			}
			// The server class is looked up by name and built through its constructor that takes
			// one boolean, passing true. This file has no compile-time reference to that class. A
			// missing class or constructor surfaces as an exception, which doWebServicesRequest
			// turns into code -2.
			administrationService = (AdministrationServiceInterface) Class.forName("com.brinorix.mi.web.service.AdministrationService", true, classLoader).getConstructor(new Class[] { Boolean.TYPE }).newInstance(new Object[] { Boolean.TRUE });
		}

		return administrationService;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Return the local webservices jar release number
	 * 
	 * @return webservices jar version number as a String representation
	 */
	public static final String getClientRelease() {
		return "7.2";
	}

	/**
	 * Return the webservices jar build number.
	 * 
	 * @return webservices jar build number as a String representation
	 */
	public static final String getClientBuild() {
		return "20160907";
	}

	/**
	 * Flush the class binary loader cache.
	 * 
	 * @return true if the cache was flushed, false if failure.
	 * 
	 */
	public boolean flushBinaryClassLoaderCache() {

		rsr = new AdministrationServiceRequest();

		rsr.setLoginId(username);
		rsr.setPassword(password);
		rsr.setOrgId(PRIMARYORG);
		rsr.setFunction("BINARYCACHEFLUSH");

		try {
			rs = doWebServicesRequest(rsr);
		} catch (WebserviceException e) {
			e.printStackTrace();
			ErrorCode = new Integer(e.getErrorCode());
			return false;
		}
		if ("SUCCESS".equals(rs.getStatusCode())) {
			return true;
		} else {
			return false;
		}

	}

}
