/*
 * Handles remote administration calls for the reporting server. remoteAdministrationCall resolves
 * the organisation, then either authenticates the caller or reuses a web-service session, and
 * checks that the caller's role has the WEBSERVICES function. It then dispatches on the request's
 * function string to user, group, client-org, favourite, dashboard, report, cache, import/export,
 * translation and SQL operations. Every result goes into an AdministrationServiceResponse whose
 * status starts as PENDING. The status becomes SUCCESS unless a branch set it, and a
 * WebserviceException ends the call with FAILURE and its code. The private helpers build report
 * metadata, run SQL, change roles and emails, create users in bulk, delete categories and assign
 * dashboards to groups, each on a DBAction that it commits and disconnects.
 */
package com.brinorix.mi.web.service;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PDFBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.AccessGroupMembersBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.ip.process.PeopleSearchProcess;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.mi.data.DashboardTabCollection;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.geopack.GeoPackCache;
import com.brinorix.mi.gis.util.GeometryCache;
import com.brinorix.mi.models.AvatarImageModel;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.ExportDependencyProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIBIRTProcess;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.process.MIReportExportImportProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.mi.process.V4ExportProcess;
import com.brinorix.mi.servlet.MIStartup;
import com.brinorix.mi.util.CachedFilterCache;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ImportUtil;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.xml.v4.ImportUtilV4;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.process.PersonProcess;
import com.brinorix.process.TextProcess;
import com.brinorix.servlet.RptUsageTask;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Base64;
import com.brinorix.util.BinaryClassLoaderCache;
import com.brinorix.util.CSVDecoder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentCache;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.PasswordValidation;
import com.brinorix.util.PersonCache;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;
import com.brinorix.util.VirtualFormFile;
import com.brinorix.util.i4DateTime;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import java.sql.ResultSet;
import com.brinorix.data.IpClassBean;


/**
 * Both remoteAdministrationCall and the id-based addColumnToViews call the inherited
 * registerRequest once the caller is authorised, and unregisterRequest in their finally blocks.
 * The flags isClientOrgs, isUnSecureWebservice, isInternal and isSimpleAuthentication, and
 * internalsessionbean, are also inherited. They decide how callers are authenticated and which
 * functions are available.
 */
public class AdministrationService extends YellowfinWebService implements AdministrationServiceInterface {

	/**
	 * One shared log4j category serves all instances. Most messages are debug level and trace each
	 * authentication step and the function being dispatched, so they show only when debug logging
	 * is on for this class.
	 */
	static Category log = Logger.getLogger(AdministrationService.class.getName());

	/**
	 * Constructor - normal operation
	 */
	public AdministrationService() {
		super();
	}

	/**
	 * repeatedLogin is passed straight to the superclass constructor. Any effect it has on login
	 * handling is decided there, not in this class.
	 */
	public AdministrationService(boolean repeatedLogin) {
		super(repeatedLogin);

	}

	/**
	 * The flag is read from the MIStartup singleton on every call and not cached. A change there
	 * therefore applies to the next METADATASQLQUERY request.
	 */
	private boolean isQueryWebServiceEnabled() {
		return MIStartup.getInstance().isQueryWebserviceEnabled();
	}

	/**
	 * The startup flag is phrased as "password not required", so it is negated here. A false
	 * startup flag means a password is required for METADATASQLQUERY.
	 */
	private boolean isQueryWebservicePasswordRequired() {
		return !MIStartup.getInstance().isQueryWebservcePasswordNotRequired();
	}


	/**
	 * A request runs in four steps. First the effective org is resolved. Then the caller is
	 * authenticated or a stored session is reused, and the WEBSERVICES function is checked. Last,
	 * the call branches on request.getFunction(). A branch reports failure in one of two ways: it
	 * sets FAILURE and throws a WebserviceException, which the catch below turns into an error
	 * code, or it sets FAILURE without throwing. Any other Throwable becomes a RemoteException.
	 * The finally block always unregisters the request and releases a non-null session id.
	 */
	@Override
	public AdministrationServiceResponse remoteAdministrationCall(AdministrationServiceRequest request) throws RemoteException {
		ActionErrors errors = null;
		log.debug("Entering remoteAdministrationCall()");
		WebServicesSessionManager wss = null;
		SessionBean sessionbean = null;

		Integer overrideOrgId = null;
		// The report definition cache is fetched once. getMapType and the report listings below
		// use it to read chart objects and to check hasUsableChart.
		ReportDefinitionCache rdc = ReportDefinitionCache.getInstance();

		try {
			wss = WebServicesSessionManager.getInstance();
			log.debug("WebServicesSessionManager instantiated");
		} catch (Exception e) {
			log.error("WebServicesSessionManager could not be instantiated..");
		}
		// The response is created before authentication so that failure branches can set FAILURE
		// on it before they throw. The catch blocks below then add the error code.
		AdministrationServiceResponse response = new AdministrationServiceResponse();
		new MIReportProcess();
		// This empty form with an empty report wrapper is used only for a fresh authentication.
		// When an existing session is reused, it is replaced by the MIForm stored under MIFORM, so
		// state set on the form carries over between calls that share a session id.
		MIForm mif = new MIForm();
		mif.setRwb(new ReportWrapperBean());
		boolean AUTHORISED = false;
		ArrayList<String> messages = new ArrayList<String>();
		// PENDING marks a response that no branch has decided. After dispatch only a PENDING
		// response is promoted to SUCCESS, so a status that a branch set to FAILURE or SUCCESS
		// itself is kept.
		response.setStatusCode("PENDING");
		String sessionId = request.getSessionId();

		try {
			// try to authenticate user
			Integer sessionUser = null;
			OrgCache oc = OrgCache.getInstance();

			/*
			 * Override organisationId/reference with client
			 * organisationId/reference
			 */
			if (isClientOrgs && request.getOrgRef() != null && request.getOrgRef().trim().length() > 0) {
				// This override applies only when client orgs are enabled and the org reference is
				// not blank after trimming. The reference must resolve to a client org of the
				// request org, otherwise the call fails with code 21 before any authentication.
				// For example, an org reference of "  " trims to empty and is ignored, which
				// leaves the request org id in use.
				overrideOrgId = findClientOrg(null, request.getOrgId(), request.getOrgRef());
				if (overrideOrgId == null) {
					response.setStatusCode("FAILURE");
					throw new WebserviceException(21);
				}
			}

			if (overrideOrgId == null)
				overrideOrgId = request.getOrgId();

			/* Check licence is valid (or reloadLicence request) */
			LicenceControl licence = LicenceControl.getInstance();
			// An invalid licence blocks every function except RELOADLICENCE, which can still reach
			// its own branch and reset the licence control.
			if (!licence.isValid() && !"RELOADLICENCE".equals(request.getFunction()))
				throw new WebserviceException(9);
			// check if user has valid session
			if (sessionId != null && !wss.sessionValid(sessionId, true)) {
				// A session id that the manager no longer accepts is dropped at this point. The
				// caller is then authenticated again from login and password, exactly as if no
				// session id had been sent.
				log.debug("Session " + sessionId + " is no longer valid");
				sessionId = null;
			}

			if (sessionId == null) {
				log.debug("Authenticating User " + request.getLoginId());
				// Only secure external calls check the login, password and org. Unsecured or
				// internal services skip the credentials. For them the user id defaults to 99 and
				// the org to the request org, unless the superclass supplied an internal session
				// bean, whose person and person-search org are used instead.
				if (!this.isUnSecureWebservice && !this.isInternal) {
					sessionUser = null;
					SessionBean tempbean = authenticate(null, request.getLoginId(), request.getPassword(), request.getOrgId(), null, mif, false, false, true);
					if (tempbean != null && tempbean.getPrsnBean() != null) {
						sessionUser = tempbean.getPrsnBean().getIpPerson();
						sessionbean = tempbean;
						/*
						 * Override organisationId/reference with client
						 * organisationId/reference
						 */
						if (isClientOrgs && request.getOrgRef() != null && request.getOrgRef().trim().length() > 0) {
							// After a successful login the client override is resolved again with
							// the same rule, and an unresolvable reference fails with code 21.
							overrideOrgId = findClientOrg(null, request.getOrgId(), request.getOrgRef());
							if (overrideOrgId == null) {
								response.setStatusCode("FAILURE");
								throw new WebserviceException(21);
							}
						}

						if (overrideOrgId == null)
							overrideOrgId = request.getOrgId();

					}

				} else {
					overrideOrgId = request.getOrgId();
					sessionUser = new Integer(99);
					if (this.internalsessionbean != null) {
						sessionUser = this.internalsessionbean.getPrsnBean().getIpPerson();
						sessionbean = this.internalsessionbean;
						overrideOrgId = sessionbean.getPersonSearchIpOrg();
					}
				}
			} else {
				// On a reused session the user id and the form come from the attributes saved when
				// the session was created. The SessionBean is not read back from its SESSION
				// attribute. It is either the internal bean or one generated for the request org
				// and the stored user.
				log.debug("Using existing session for " + request.getLoginId());
				sessionUser = (Integer) wss.getSessionAttribute(sessionId, "USER");
				mif = (MIForm) wss.getSessionAttribute(sessionId, "MIFORM");
				
				if (this.internalsessionbean != null) {
					sessionbean = this.internalsessionbean;
				} else {
					sessionbean = this.generateSession(null, request.getOrgId(), request.getOrgId(), sessionUser, request.getLoginId());
					sessionbean.setEncryptedToken(request.getPassword(), "ENCRYPTION_KEY_PLACEHOLDER");
				}

			}
			// A null user id here means authentication failed. Only the unsecured mode bypasses
			// this check. The internal mode always has an id, because it defaults to 99.
			if (sessionUser == null && !this.isUnSecureWebservice) {
				log.debug("Failure authenticating user: " + request.getLoginId());
				response.setStatusCode("FAILURE");
				messages.add("Failure Authenticating User: " + request.getLoginId());
				throw new WebserviceException(1);
			}
			mif.setIpPerson(sessionUser);
			// is authenticated user a webservices user?
			boolean hasWebservicesFunction = false;
			// For secure external calls, the role is read from the web-service session held by the
			// form that was given to authenticate. If that session or its current role is missing,
			// or the role lacks WEBSERVICES, the call fails with code 2. Unsecured and internal
			// calls always pass.
			if (!this.isUnSecureWebservice && !this.isInternal) {
				if (sessionUser != null && mif.getWebserviceSession() != null) {
					StaffMemberRoleBean smr = mif.getWebserviceSession().getCurrRole();
					if (smr != null) {
						if (smr.hasFunction("WEBSERVICES")) {
							hasWebservicesFunction = true; // Allows webservices functions
						}
					}
				}
			} else {
				hasWebservicesFunction = true;
			}
			if (hasWebservicesFunction == false) { // check method/function has webservices rights
				AUTHORISED = false;
				log.debug("User does not have WEBSERVICES function");
				response.setStatusCode("FAILURE");
				messages.add("Authenticated User does not have access to WEBSERVICES function");
				throw new WebserviceException(2);
			}
			AUTHORISED = true;
			log.debug("Successfully authenticated user: " + request.getLoginId());
			messages.add("Successfully Authenticated User: " + request.getLoginId());

			// A session is created only for a caller who was just authenticated. It stores the
			// user id, the form and the session bean, so the next call that sends this id skips
			// authentication. The id is returned as the response's sessionId at the end.
			if (sessionId == null) {
				log.debug("Creating Session");
				sessionId = wss.newSession(true);
				wss.setSessionAttribute(sessionId, "USER", sessionUser);
				wss.setSessionAttribute(sessionId, "MIFORM", mif);
				wss.setSessionAttribute(sessionId, "SESSION", sessionbean);
			}
			/*
			 * if authorised, process the requested function
			 */
			if (sessionUser != null && AUTHORISED) {
				// registerRequest receives the session bean before any function runs. The matching
				// unregisterRequest is in the finally block, so it runs on success, on failure and
				// on exceptions.
				log.debug("Processing function: " + request.getFunction());
				registerRequest(sessionbean);
				// Function names are matched exactly and case-sensitively. TEST and INFO match
				// empty branches, so they only prove authentication and then succeed. A name that
				// matches nothing, and is not one of the four report-list functions, reaches the
				// last else and fails with code 20.
				if (request.getFunction().equals("ADDUSER")) {
					log.debug("Creating New User via Webservices...");
					messages.add("Creating New User via Webservices...");
					PersonBean newuser = new PersonBean();
					log.debug("Creating SessionBean for webservices user...");
					messages.add("Creating SessionBean for webservices user...");
					// A missing password fails with code 4. A supplied password is validated with
					// no connection and no login, and any first status other than OK fails with
					// code 38. Only the first element of the returned status array is checked.
					if (request.getPerson().getPassword() == null) {
						messages.add("Password not Supplied for ADDUESR");
						throw new WebserviceException(4);
					}else{
						if(PasswordValidation.validatePassword(null,  null , request.getPerson().getPassword(), false)[0] != PasswordValidation.PasswordStatus.OK) {
							throw new WebserviceException(38);	
						}
					}
					String tu = request.getPerson().getUserId();
					log.debug("Looking up user...");
					messages.add("Looking up user...");
					// The login must not already exist in the request org. Because this check runs
					// before any person field is copied, a duplicate fails with code 6 without
					// building the new person.
					if (findUser(null, tu, request.getOrgId()) != null) {
						log.debug("LoginId already in use...");
						messages.add("LoginId already in use...");
						response.setStatusCode("FAILURE");
						throw new WebserviceException(6);
					}
					if (request.getPerson() != null) {
						newuser.setFirstName(request.getPerson().getFirstName());
						newuser.setLastName(request.getPerson().getLastName());
						newuser.setMiddleInitial(request.getPerson().getInitial());
						newuser.setSalutationCode(request.getPerson().getSalutationCode());
						newuser.setStatus("ACTIVE");
						newuser.setPreferredLanguageCode(request.getPerson().getLanguageCode());
						if (request.getPerson().getTimeZoneCode() != null)
							newuser.setLocalTimeZoneCode(request.getPerson().getTimeZoneCode().toUpperCase());
					} else {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(4);
					}
					String newuserrole = "";

					// A role code is required. Without one the call fails with code 27 and
					// createUser is never reached.
					if (request.getPerson().getRoleCode() != null) {
						newuserrole = request.getPerson().getRoleCode();
						boolean doDupeCheckForEmail = true;
						// Emails are checked for duplicates unless the default org's
						// SKIPEMAILDUPECHECK parameter parses as true. Boolean.parseBoolean
						// accepts "true" in any case and treats everything else, such as "yes" or
						// "1", as false. An existing address then fails with code 48.
						String cfg = oc.getOrgParm(Const.UNO, "SKIPEMAILDUPECHECK");
						if(cfg != null && Boolean.parseBoolean(cfg)) {
							doDupeCheckForEmail = false;
						}

						if (doDupeCheckForEmail && MIAdminProcess.checkExistingEmail(null, request.getPerson().getEmailAddress()) != null)
							throw new WebserviceException(48); // email exists
						// createUser returns null on success and ActionErrors on failure. The user
						// is created in the request org, with overrideOrgId as the second org
						// argument and the caller's session bean. Any returned errors become code
						// 4 without their details.
						ActionErrors errorMessage = MIAdminProcess.createUser(null, newuser, request.getPerson().getUserId(),
								request.getPerson().getEmailAddress(), request.getPerson().getPassword(), newuserrole, request.getOrgId(), overrideOrgId, sessionbean, false,false,true,true,true,null);
						if (errorMessage != null) {
							response.setStatusCode("FAILURE");
							throw new WebserviceException(4);
						}
					} else {
						throw new WebserviceException(27);
					}
				} else if (request.getFunction().equals("ADDUSERS") || request.getFunction().equals("ADDUSERSIGNOREDUPLICATES")) { 
					// The bulk function and its ignore-duplicates variant share addUsers. It
					// checks every user first and only then creates all of them on one
					// transaction.
					addUsers(request, response, messages, overrideOrgId, sessionbean);
				} else if (request.getFunction().equals("ADDUNIQUEUSER")) { 
					// Unlike ADDUSER, this branch makes no up-front password, login or email
					// checks, passes true as the first createUser flag, and does not set the
					// status to ACTIVE. The response person is built by getUser from the person id
					// on newuser after creation.
					PersonBean newuser = new PersonBean();

					if (request.getPerson() != null) {
						newuser.setFirstName(request.getPerson().getFirstName());
						newuser.setLastName(request.getPerson().getLastName());
						newuser.setMiddleInitial(request.getPerson().getInitial());
						newuser.setSalutationCode(request.getPerson().getSalutationCode());
						newuser.setPreferredLanguageCode(request.getPerson().getLanguageCode());
						if (request.getPerson().getTimeZoneCode() != null)
							newuser.setLocalTimeZoneCode(request.getPerson().getTimeZoneCode().toUpperCase());
					} else {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(4);
					}
					String newuserrole = "";
					if (request.getPerson().getRoleCode() != null) {
						newuserrole = request.getPerson().getRoleCode();
						ActionErrors errorMessage = MIAdminProcess.createUser(null, newuser, request.getPerson().getUserId(),
								request.getPerson().getEmailAddress(), request.getPerson().getPassword(), newuserrole, request.getOrgId(), overrideOrgId, sessionbean, true,false,true,true,true,null);
						if (errorMessage != null) {
							response.setStatusCode("FAILURE");
							throw new WebserviceException(4);
						}
					} else {
						throw new WebserviceException(27);
					}
					response.setPerson(getUser(null, newuser.getIpPerson(), request.getOrgId(), messages));
				} else if (request.getFunction().equals("DELUSER") || request.getFunction().equals("DELETEUSER")) { // Delete user within all orgs
					// The user is found by login in the request org, deleted from every org, and
					// then the licence details are reloaded. A reload failure reports code 5 even
					// though the deletion has already taken place.
					Integer usertodelete = findUser(null, request.getPerson().getUserId(), request.getOrgId());
					if (usertodelete == null) {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}

					ActionErrors errorMessage = MIAdminProcess.deleteUserFromAllOrgs(null, usertodelete, sessionbean, Const.UNO);
					if (errorMessage != null) {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(7);
					}
					try {
						licence.reloadLicenceDetails(null);
					} catch (Exception e) {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(5);
					}
				} else if (request.getFunction().equals("LOGINUSER")) { 
					// LOGINUSER creates a separate session with newSession(false). It holds the
					// person, person id, primary org, login and password for a later login
					// elsewhere. That session's id is returned as loginSessionId, which is
					// distinct from the sessionId of this call.
					String username = request.getPerson().getUserId();
					String userpass = request.getPerson().getPassword();
					Integer usertologin = null;
					// validate_single_org is true only when an org reference is sent. The same
					// reference is also passed to authenticate and saved as CLIENTREF.
					boolean validate_single_org = request.getOrgRef() != null;
					SessionBean tempbean = authenticate(null, username, userpass, request.getOrgId(), request.getOrgRef(), null, false, true, validate_single_org);
					if (tempbean != null && tempbean.getPrsnBean() != null) {
						usertologin = tempbean.getPrsnBean().getIpPerson();
					}
					if (usertologin == null) {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
					String newsessionid = wss.newSession(false);
					wss.setSessionAttribute(newsessionid, "PERSON", request.getPerson());
					wss.setSessionAttribute(newsessionid, "IPPERSON", usertologin);
					wss.setSessionAttribute(newsessionid, "PRIMARYORG", request.getOrgId());
					wss.setSessionAttribute(newsessionid, "USERLOGIN", username);
					wss.setSessionAttribute(newsessionid, "USERPASSWORD", userpass);
					/* Save the client reference for the login session */
					if(request.getOrgRef() != null)
						wss.setSessionAttribute(newsessionid, "CLIENTREF", request.getOrgRef());
					
					if(request.getParameters() != null)
						wss.setSessionAttribute(newsessionid, "LOGINPARAMETERS", request.getParameters());

					response.setLoginSessionId(newsessionid);
					// The session is serialised only after every attribute, including the optional
					// CLIENTREF and LOGINPARAMETERS, has been set.
					wss.serialiseSession(newsessionid);

					log.debug("Authenticated User: " + usertologin + " for remote login");
				} else if (request.getFunction().equals("LOGINUSERNOPASSWORD")) { // login user bypassing password check
					// LOGINUSERNOPASSWORD is refused with code 26 unless simple authentication is
					// enabled in the superclass. No credentials are stored on the new session. It
					// is marked with NTLM set to true instead.
					if(!isSimpleAuthentication) {
						log.warn("SIMPLE_AUTHENTICATION not enabled for Unauthenticated Login...");
						throw new WebserviceException(26);
					}
					
					String username = request.getPerson().getUserId();
					Integer usertologin = null;
					boolean validate_single_org = request.getOrgRef() != null;
					// authenticate gets a null password and true as its seventh argument, where
					// LOGINUSER passes false. Failure to resolve a person still gives code 8.
					SessionBean tempbean = authenticate(null, username, null, request.getOrgId(), request.getOrgRef(), null, true, true, validate_single_org);
					if (tempbean != null && tempbean.getPrsnBean() != null) {
						usertologin = tempbean.getPrsnBean().getIpPerson();
					}
					if (usertologin == null) {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
					String newsessionid = wss.newSession(false);
					wss.setSessionAttribute(newsessionid, "PERSON", request.getPerson());
					wss.setSessionAttribute(newsessionid, "IPPERSON", usertologin);
					wss.setSessionAttribute(newsessionid, "PRIMARYORG", request.getOrgId());
					wss.setSessionAttribute(newsessionid, "NTLM", true);
					
					/* Save the client reference for the login session */
					if(request.getOrgRef() != null)
						wss.setSessionAttribute(newsessionid, "CLIENTREF", request.getOrgRef());

					if(request.getParameters() != null)
						wss.setSessionAttribute(newsessionid, "LOGINPARAMETERS", request.getParameters());

					
					response.setLoginSessionId(newsessionid);
					wss.serialiseSession(newsessionid);

					log.debug("Authenticated User: " + usertologin + " for remote login (NTLM) ");
				} else if (request.getFunction().equals("LOGOUTUSER") || request.getFunction().equals("LOGOUTBYUSERID")) { 
					/* Which User are we trying to logout? */
					String logoutid = null;
					Integer logoutuser = null;
					if (request.getPerson() != null) {
						logoutid = request.getPerson().getUserId();
						logoutuser = request.getPerson().getIpId();
					}

					// A targeted logout is tried first: LOGOUTBYUSERID uses the user id and
					// LOGOUTUSER uses the login session id. If that removes nothing and a user id
					// or person id is known, logoutUser runs again by person id, looking the id up
					// from the login when needed. If neither path logs anyone out, the call fails
					// with code 8.
					String tempsessionid = request.getLoginSessionId();
					String dashUUID = null;
					boolean userlogout = false;
					// The optional first parameter is cut at its first dot. For "abc.123" the
					// dashboard UUID passed on is "abc". A value without a dot is used whole.
					if(request.getParameters() != null && request.getParameters().length > 0) {
						dashUUID = request.getParameters()[0];
						int uuidPos = dashUUID.indexOf(".");
						if(uuidPos != -1)
							dashUUID = dashUUID.substring(0, uuidPos);
					}
					// && binds tighter than ||, so this condition reads as (LOGOUTBYUSERID with a
					// user id) or (LOGOUTUSER with a login session id).
					if (request.getFunction().equals("LOGOUTBYUSERID") && logoutid != null || request.getFunction().equals("LOGOUTUSER") && tempsessionid != null) {
						log.debug("Removing User with userid/sessionid: " + logoutid + "/" + tempsessionid);
						userlogout = logoutUser(logoutid, tempsessionid, dashUUID);
					}
					if (!userlogout && (logoutid != null || logoutuser != null)) {
						log.debug("Removing Users with userid: " + logoutid);
						if (logoutuser == null) {
							logoutuser = findUser(null, logoutid, request.getOrgId());
						}
						userlogout = logoutUser(logoutuser, dashUUID);
					}
					if (!userlogout) {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
				} else if (request.getFunction().equals("VALIDATEUSER")) { 
					// VALIDATEUSER and VALIDATEUSERALLORGS differ only in the last authenticate
					// argument, true here and false in VALIDATEUSERALLORGS. On success only the
					// login and person id are returned, not the full profile.
					String username = request.getPerson().getUserId();
					String userpass = request.getPerson().getPassword();
					Integer usertovalid = null;

					SessionBean tempbean = authenticate(null, username, userpass, request.getOrgId(), request.getOrgRef() , false, true, true);
					if (tempbean != null && tempbean.getPrsnBean() != null) {
						usertovalid = tempbean.getPrsnBean().getIpPerson();
					}
					if (usertovalid == null) {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
					AdministrationPerson newperson = new AdministrationPerson();
					newperson.setUserId(username);
					newperson.setIpId(usertovalid);
					response.setPerson(newperson);
				} else if (request.getFunction().equals("VALIDATEUSERALLORGS")) { 
					String username = request.getPerson().getUserId();
					String userpass = request.getPerson().getPassword();
					Integer usertovalid = null;

					SessionBean tempbean = authenticate(null, username, userpass, request.getOrgId(), request.getOrgRef() , false, true, false);
					if (tempbean != null && tempbean.getPrsnBean() != null) {
						usertovalid = tempbean.getPrsnBean().getIpPerson();
					}
					if (usertovalid == null) {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
					AdministrationPerson newperson = new AdministrationPerson();
					newperson.setUserId(username);
					newperson.setIpId(usertovalid);
					response.setPerson(newperson);
				} else if (request.getFunction().equals("VALIDATEPASSWORD")) {
					// The status follows isPasswordExpired directly: true gives SUCCESS and false
					// gives FAILURE. Nothing is thrown, so the error code stays 0 in both cases.
					boolean validate_single_org = true;
					if (isPasswordExpired(null, request.getPerson().getUserId(), request.getPerson().getPassword(), request.getOrgId(), request.getOrgRef(), request.isNtlm(), validate_single_org))
						response.setStatusCode("SUCCESS");
					else
						response.setStatusCode("FAILURE");
				} else if ("RESETPASSWD".equals(request.getFunction())) {  /* Reset password for @ref user */
					/* Does the user to be reset pre-exist? */
					Integer usertoreset = findUser(null, request.getLoginId(), request.getOrgId());
					// The account reset uses the caller's own login id, not request.getPerson(),
					// and that login must exist in the request org or the call fails with code 8.
					if (usertoreset == null) {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
					// resetAccount returns non-null when it fails. That failure throws a
					// WebserviceException built without a code.
					if (LogonProcess.resetAccount(request.getLoginId(), false) != null) {
						log.debug("Could not reset password for user with id " + request.getLoginId());
						messages.add("Could not reset password for user with id " + request.getLoginId());
						response.setStatusCode("FAILURE");
						throw new WebserviceException();
					}
					response.setStatusCode("SUCCESS");
				} else if (request.getFunction().equals("GETUSER")) {
					// GETUSER needs a person object. The profile that getUser returns then has its
					// login and person id set to the values used for the lookup.
					if (request.getPerson() == null) {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
					String usertofind = request.getPerson().getUserId();
					Integer found = findUser(null, usertofind, request.getOrgId());
					if (found != null) {
						AdministrationPerson newperson = getUser(null, found, request.getOrgId(), messages);
						if (newperson == null) {
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						newperson.setUserId(usertofind);
						newperson.setIpId(found);
						response.setPerson(newperson);
					} else {
						log.debug("Could not find user associated with " + usertofind);
						messages.add("Could not find user associated with " + usertofind);
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
				} else if (request.getFunction().equals("GETALLUSERS")) {
					// Two optional parameters are read: the first is a search string and the
					// second is passed unchanged to listAllUsers as the included/excluded
					// selector. A client filter is the org found by client reference, or the
					// default org when isDefaultOrg is set, and is otherwise null.
					String search = null;
					String includedExluded = null;
					if (request.getParameters() != null && request.getParameters().length > 0) {
						search = request.getParameters()[0];
						if (request.getParameters().length > 1)
							includedExluded = request.getParameters()[1];
					}
					Integer clientID = null;
					if (request.getClient() != null) {
						if (request.getClient().getClientReferenceId() != null) {
							clientID = OrgCache.getInstance().getOrgForInternalReferenceId(request.getClient().getClientReferenceId());
						} else if (request.getClient().isDefaultOrg())
						clientID = Const.UNO;
					}
					ArrayList<PersonSearchBean> userlist = MIAdminProcess.listAllUsers(null, request.getOrgId(), clientID, search, includedExluded);
					// Results are keyed by login. Users with no login are dropped, a later row
					// with the same login replaces an earlier one, and the output follows HashMap
					// order, not query order.
					HashMap<String, AdministrationPerson> temppersonlist = new HashMap<String, AdministrationPerson>();
					for (int counter = 0; counter < userlist.size(); counter++) {
						PersonSearchBean person = userlist.get(counter);
						AdministrationPerson newperson = new AdministrationPerson();
						newperson.setEmailAddress(person.getEmailAddress());
						newperson.setFirstName(person.getFirstName());
						newperson.setLastName(person.getLastName());
						newperson.setIpId(person.getIpPerson());
						newperson.setUserId(person.getUsername());
						newperson.setLanguageCode(person.getLanguageCode());
						newperson.setTimeZoneCode(person.getTimezoneCode());
						if (newperson.getUserId() != null) {
							temppersonlist.put(newperson.getUserId(), newperson);
						}
					}

					AdministrationPerson[] peoplearray = temppersonlist.values().toArray(new AdministrationPerson[0]);
					response.setPeople(peoplearray);
				} else if (request.getFunction().equals("GETUSERBYIP")) {
					// The lookup is by internal person id, not by login. A null id fails with code
					// 47 and an id that getUser cannot load fails with code 8.
					Integer ipPerson = request.getPerson().getIpId();
					if (ipPerson == null) {
						log.debug("User could not be found. IpId not passed");
						messages.add("Could not find user. Null IpId passed");
						response.setStatusCode("FAILURE");
						throw new WebserviceException(47);
					}
					AdministrationPerson newperson = getUser(null, ipPerson, request.getOrgId(), messages);
					if (newperson == null) {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
					newperson.setIpId(ipPerson);
					response.setPerson(newperson);
				} else if (request.getFunction().equals("GETUSERSFROMSEARCH")) {
					// The search covers names and emails within overrideOrgId. A null first
					// parameter sets nothing and the call still succeeds. Unlike GETALLUSERS,
					// every row is returned in search order and nothing is de-duplicated.
					String criteria = request.getParameters()[0];
					if (criteria != null) {
						PeopleSearchProcess peopleSearch = new PeopleSearchProcess();
						List<PersonSearchBean> userlist = peopleSearch.personNameAndEmailSearch(criteria, overrideOrgId);
						AdministrationPerson[] peoplearray = new AdministrationPerson[userlist.size()];
						int peopleArrayIndex = 0;
						for (int counter = 0; counter < userlist.size(); counter++) {
							PersonSearchBean person = userlist.get(counter);
							AdministrationPerson newperson = new AdministrationPerson();
							newperson.setEmailAddress(person.getEmailAddress());
							newperson.setFirstName(person.getFirstName());
							newperson.setLastName(person.getLastName());
							newperson.setIpId(person.getIpPerson());
							newperson.setUserId(person.getUsername());
							newperson.setLanguageCode(person.getLanguageCode());
							newperson.setTimeZoneCode(person.getTimezoneCode());
							peoplearray[peopleArrayIndex] = newperson;
							peopleArrayIndex++;
						}
						response.setPeople(peoplearray);
					}
				} else if (request.getFunction().equals("UPDATEUSER")) {
					// UPDATEUSER applies only the fields that are non-null in the request, in this
					// order: role, email, person fields, and finally an EDITUSER event. The person
					// returned is the profile that was read before any change.
					String usertofind = request.getPerson().getUserId();
					Integer found = findUser(null, usertofind, request.getOrgId());
					if (found == null) {
						log.debug("Could not find user associated with " + usertofind);
						messages.add("Could not find user associated with " + usertofind);
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
					AdministrationPerson newperson = getUser(null, found, request.getOrgId(), messages);
					if (newperson == null) {
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
					// A requested role code is resolved with findRole. A code that findRole cannot
					// resolve becomes null and the role change is skipped without an error.
					String roleCode = null;
					if (request.getPerson().getRoleCode() != null)
						roleCode = MIAdminProcess.findRole(request.getOrgId(), request.getPerson().getRoleCode());
					if (roleCode != null && !newperson.getRoleCode().equals(roleCode)) {
						// checkLicence is given the new and current role codes. A true result
						// means the change is refused with code 9 before updateRole runs.
						if (MIAdminProcess.checkLicence(request.getOrgId(), roleCode, newperson.getRoleCode())) {
							log.debug("Cannot change role for " + usertofind + ", new role breaches licence. ");
							messages.add("Cannot change role for " + usertofind + ", new role breaches licence. ");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(9);
						}
						updateRole(found, request.getOrgId(), roleCode);
						log.debug("Updated Role. ");
						messages.add("Updated Role. ");
					}
					// A changed email is refused with code 48 when another user already has it,
					// unless SKIPEMAILDUPECHECK allows duplicates. The user who already owns the
					// address may keep it. updateEmail replaces only the contact record that
					// matched the old address.
					if (request.getPerson().getEmailAddress() != null && !newperson.getEmailAddress().equals(request.getPerson().getEmailAddress())) {
						Integer checkExistingEmail = MIAdminProcess.checkExistingEmail(null, request.getPerson().getEmailAddress());
						if (allowDuplicateEmailAddresses(oc) == false && checkExistingEmail != null && !checkExistingEmail.equals(found)) {
							log.debug("Cannot change email for  " + usertofind + ", email exists.");
							messages.add("Cannot change email for  " + usertofind + ", email exists.");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(48);
						}
						updateEmail(found, newperson.getEmailAddress(), request.getPerson().getEmailAddress());
					}

					// The stored person is reloaded and each supplied field is applied. Setting
					// the first or last name also rebuilds the full name as "first last": a new
					// first name "Ann" with a stored last name "Lee" gives "Ann Lee".
					PersonBean personbean = new PersonBean();
					PersonProcess.loadPerson(null, found, personbean);
					if (request.getPerson().getFirstName() != null) {
						personbean.setFirstName(request.getPerson().getFirstName());
						personbean.setFullName(personbean.getFirstName() + " " + personbean.getLastName());
					}
					if (request.getPerson().getLastName() != null) {
						personbean.setLastName(request.getPerson().getLastName());
						personbean.setFullName(personbean.getFirstName() + " " + personbean.getLastName());
					}
					if (request.getPerson().getSalutationCode() != null)
						personbean.setSalutationCode(request.getPerson().getSalutationCode());
					if (request.getPerson().getLanguageCode() != null)
						personbean.setPreferredLanguageCode(request.getPerson().getLanguageCode());
					if (request.getPerson().getInitial() != null)
						personbean.setMiddleInitial(request.getPerson().getInitial());
					if (request.getPerson().getTimeZoneCode() != null)
						personbean.setLocalTimeZoneCode(request.getPerson().getTimeZoneCode().toUpperCase());
					if (request.getPerson().getStatus() != null)
						personbean.setStatus(request.getPerson().getStatus());
					newperson.setIpId(found);
					response.setPerson(newperson);
					// The person is saved only when the bean's change status is EBC_UPDATE after
					// the setters run.
					if (personbean.getEBChangeStat() == EntityBean.EBC_UPDATE)
						PersonProcess.savePerson(null, personbean);

					// Track event
					Map<String, Object> eventMap = new HashMap<String, Object>();
					// The EDITUSER event is recorded even when nothing changed. RoleCode in the
					// event is null unless a role was requested and resolved.
					eventMap.put("IpPerson", personbean.getIpPerson());
					eventMap.put("PersonName", personbean.getFormattedFullName());
					eventMap.put("UserId", request.getPerson().getUserId());
					eventMap.put("RoleCode", roleCode);
					MIReportProcess.createEvent(null, "REGISTRATION", "EDITUSER", eventMap, sessionUser, personbean.getIpPerson(), request.getOrgId(), personbean.getIpPerson());

				} else if (!request.getFunction().equals("GETUSERREPORTS") && !request.getFunction().equals("GETUSERDRAFTREPORTS") && !request.getFunction().equals("GETALLUSERREPORTS")
						&& !request.getFunction().equals("GETUSERREPORT")) {
					// This block covers every function except the four report-list functions,
					// which fall to the last else. For this function a session is generated for
					// the target user, access is refreshed (code 10 on failure), and the form's
					// orgs and person are set before loadReportsWithComments fills the form's
					// report list.
					if (request.getFunction().equals("GETREPORTSWITHCOMMENTS")) {

						String usertofind = request.getPerson().getUserId();
						Integer found = null;
						// When the target login equals the caller's login, the person id is taken
						// from the session bean and findUser is not called.
						if (request.getPerson().getUserId().equals(sessionbean.getUserid())) {
							found = sessionbean.getPrsnBean().getIpPerson();
						} else
							found = findUser(null, usertofind, request.getOrgId());
						if (found == null) {
							log.debug("Could not find user associated with " + usertofind);
							messages.add("Could not find user associated with " + usertofind);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						AdministrationPerson newperson = getUser(null, found, request.getOrgId(), messages);
						if (newperson == null) {
							log.debug("Could not load user associated with id " + found);
							messages.add("Could not load user associated with id " + found);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						newperson.setUserId(usertofind);
						response.setPerson(newperson);
						SessionBean sb = generateSession(null, request.getOrgId(), overrideOrgId, found, null);
						if (LogonProcess.refreshUserAccess(null, sb) != null) {
							log.debug("Could not load user access for user with id " + found);
							messages.add("Could not load user access for user with id " + found);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(10);
						}
						mif.setIpPrimaryOrg(sb.getOrgBean().getIpOrg());
						mif.setIpOrg(sb.getPersonSearchIpOrg());
						mif.setIpPerson(found);
						if (MIReportProcess.loadReportsWithComments(mif, sb) != null) {
							log.debug("Could not load report list for user with id " + found);
							messages.add("Could not load report list for user with id " + found);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(11);
						}
						// Each report header becomes an AdministrationReport. Names, descriptions
						// and categories are translated for the generated session's language, and
						// the usage figure comes from RptUsageTask.
						Iterator<ReportHeaderBean> iterator = mif.getReportList().iterator();
						ArrayList<AdministrationReport> temparraylist = new ArrayList<AdministrationReport>();
						ReportHeaderBean rhb = null;
						RptUsageTask rtask = RptUsageTask.getInstance();
						TranslationCache tc = TranslationCache.getInstance(sb);
						while (iterator.hasNext()) {
							rhb = iterator.next();
							ReportDefinitionBean rdb = null;
							String chartmapType = getMapType(rdc, rhb);
							/*
							 * Header and footers, Drafts or API rpts aren't
							 * shown
							 */
							if ("HEADERFOOTER".equals(rhb.getDisplayMethodCode()) || "DRAFT".equals(rhb.getReportStatusCode()) || (
										request.getFunction().equals("GETUSERREPORTS") && (rhb.getExecutionObjectName() == null || rhb.getExecutionObjectName().equals(""))))
								continue;
							AdministrationReport newreport = new AdministrationReport();
							newreport.setReportId(rhb.getReportId());
							newreport.setReportUUID(rhb.getPublishUUID());
							newreport.setExecutionObject(rhb.getExecutionObjectName());
							newreport.setReportDescription(tc.getReportDescription(rhb.getPublishUUID(), rhb.getReportDescription()));
							newreport.setReportName(tc.getReportName(rhb.getPublishUUID(), rhb.getReportName()));
							String subCatDesc = oc.getOrgRefCodeDesc(rhb.getIpOrg(), "RPTSUBCATEGORY", rhb.getSubCategoryCode());
							String translatedCat = tc.getReportSubCategoryCode(rhb.getSubCategoryCode(), 
									rhb.getIpOrg(), subCatDesc);
							newreport.setReportSubCategory(translatedCat);
							String catDesc = oc.getOrgRefCodeDesc(rhb.getIpOrg(), "RPTCATEGORY", rhb.getCategoryCode());
							translatedCat = tc.getReportCategoryCode(rhb.getSubCategoryCode(), 
									rhb.getIpOrg(), catDesc);
							newreport.setReportCategory(translatedCat);
							newreport.setAuthoringMode(rhb.getActionFamilyCode());
							rdb = rdc.getReportDefinition(rhb.getReportId());
							String rtemplate = rhb.getReportTemplateCode();
							// The template REPORTANDCHART is returned as REPORT when the cached
							// definition has no usable chart. The same downgrade is applied in
							// every report listing below.
							if("REPORTANDCHART".equals(rtemplate) && !rdb.hasUsableChart())
								rtemplate = "REPORT";
							newreport.setReportTemplate(rtemplate);
							newreport.setDataOutput(rhb.getDataOutputCode());
							newreport.setLastModifiedDate(rhb.getLastModifiedDate());
							newreport.setLastModifierId(rhb.getIpLastModifier());
							newreport.setPublishDate(rhb.getPublishDate());
							newreport.setViewId(rhb.getViewId());
							newreport.setAverageRunTime(rhb.getAverageRunTime());
							newreport.setLastRunTime(rhb.getLastRunTime());
							newreport.setDashboardEnabled("DASHBOARD".equals(rhb.getDisplayMethodCode()) || "PERSONALDASHBOARD".equals(rhb.getDisplayMethodCode()));
							newreport.setRoleCode(rhb.getRoleCode());
							newreport.setChartTypeCode(chartmapType);
							// The usage value is wrapped in a BigDecimal and intValue drops any
							// fraction, so a usage of 12.9 would be reported as 12.
							newreport.setUsage(BigDecimal.valueOf(rtask.calculateReportUsage(rhb)).intValue());
							temparraylist.add(newreport);
						}

						AdministrationReport temparray[] = new AdministrationReport[temparraylist.size()];
						temparraylist.toArray(temparray);
						// Modifier names and view names are filled in one pass after the whole
						// list is built, using two batch lookups rather than one query per report.
						loadReportMetaData(temparray);
						response.setReports(temparray);
					} else if (request.getFunction().equals("SAVECONFIGURATION") || request.getFunction().equals("SAVECUSTOMPARAMETER")) {

						// A name and a value are required in the first two parameters. An array
						// shorter than two, or a null name, fails with code 47. A null value is
						// allowed and means delete.
						if (request.getParameters() == null || request.getParameters().length < 2)
							throw new WebserviceException(47);

						String paramName = request.getParameters()[0];
						String paramValue = request.getParameters()[1];

						if (paramName == null)
							throw new WebserviceException(47);

						// The target org is the default org unless a client reference picks a
						// client org. The isDefaultOrg branch assigns the default org again.
						Integer ipOrg = Const.UNO;
						if (request.getClient() != null) {
							if (request.getClient().getClientReferenceId() != null) {
								ipOrg = OrgCache.getInstance().getOrgForInternalReferenceId(request.getClient().getClientReferenceId());
							} else if (request.getClient().isDefaultOrg())
								ipOrg = Const.UNO;

						}
						// SAVECUSTOMPARAMETER writes type CUSTOM and SAVECONFIGURATION writes type
						// SYSTEM. Both use the same select, insert, update and delete steps.
						String configTypeCode = "SYSTEM";
						if (request.getFunction().equals("SAVECUSTOMPARAMETER")) {
							configTypeCode = "CUSTOM";
						}

						ConfigurationManager manager = new ConfigurationManager();
				        ConfigurationBean bean = new ConfigurationBean(ipOrg,configTypeCode,paramName, null);
				        DBAction qu = null;
				        try {
				        	qu = new DBAction();
				        	ConfigurationBean existing = manager.selectConfiguration( qu , bean.getIpOrg() , bean.getConfigTypeCode() , bean.getConfigCode() );
				        	// With no stored row and a value, the row is inserted. With a stored
				        	// row, a null value deletes it and a value updates it. A null value
				        	// with no stored row changes nothing but still commits.
				        	if (existing == null && paramValue != null) {
				        		manager.insertConfiguration( qu , new ConfigurationBean(ipOrg,configTypeCode,paramName, paramValue ));
				        	} else if (existing != null) {
				    			if(paramValue == null) {
				    				manager.deleteConfiguration( qu , bean );
				    			} else {
				    				manager.updateConfiguration( qu , new ConfigurationBean(ipOrg,configTypeCode,paramName, paramValue ));
				    			}
				        	}
				        	// All the steps share one DBAction that is committed once. Any
				        	// exception, including one from disconnect, is reported as code -2
				        	// with the message "Couldn't save Config Code".
				        	qu.commit();
						} catch ( Exception e ) {
							e.printStackTrace();
							throw new WebserviceException("Couldn't save Config Code", -2);
						} finally {
							if ( qu != null ) {
		                        try {
		                                qu.disconnect();
		                        } catch ( Exception e2 ) {
		                        	e2.printStackTrace();
		                        	throw new WebserviceException("Couldn't save Config Code", -2);
		                        }
						    }
						}


					} else if (request.getFunction().equals("LOADCONFIGURATION") || request.getFunction().equals("LOADCUSTOMPARAMETER") ) {
						// The read goes through OrgCache, not the table, so it returns the cached
						// value. The result is returned in binaryData as a plain string, and is
						// null when the parameter is not set.
						if (request.getParameters() == null || request.getParameters().length < 1)
							throw new WebserviceException(47);

						String paramName = request.getParameters()[0];
						if (paramName == null)
							throw new WebserviceException(47);

						Integer ipOrg = Const.UNO;
						if (request.getClient() != null) {
							if (request.getClient().getClientReferenceId() != null) {
								ipOrg = OrgCache.getInstance().getOrgForInternalReferenceId(request.getClient().getClientReferenceId());
							} else if (request.getClient().isDefaultOrg())
								ipOrg = Const.UNO;

						}
						String paramValue = null;

						if (request.getFunction().equals("LOADCONFIGURATION")) {
							paramValue = OrgCache.getInstance().getOrgParm(ipOrg, paramName );
						} else if (request.getFunction().equals("LOADCUSTOMPARAMETER") ) {
							paramValue = OrgCache.getInstance().getCustomParm(ipOrg, paramName );
						}
						response.setBinaryData(paramValue);

					} else if (request.getFunction().equals("GETFAVOURITES") || request.getFunction().equals("GETFAVORITES") || request.getFunction().equals("GETINBOX")) {
						// Both spellings of favourites share the user lookup, session generation
						// and loadFavourites with GETINBOX. The branch then lists either the
						// favourite list or the inbox entries.
						String usertofind = request.getPerson().getUserId();
						Integer found = null;
						if (request.getPerson().getUserId().equals(sessionbean.getUserid())) {
							found = sessionbean.getPrsnBean().getIpPerson();
						} else
							found = findUser(null, usertofind, request.getOrgId());
						if (found == null) {
							log.debug("Could not find user associated with " + usertofind);
							messages.add("Could not find user associated with " + usertofind);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						AdministrationPerson newperson = getUser(null, found, request.getOrgId(), messages);
						if (newperson == null) {
							log.debug("Could not load user associated with id " + found);
							messages.add("Could not load user associated with id " + found);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						newperson.setUserId(usertofind);
						response.setPerson(newperson);
						SessionBean sb = generateSession(null, request.getOrgId(), overrideOrgId, found, null);
						if (LogonProcess.refreshUserAccess(null, sb) != null) {
							log.debug("Could not load user access for user with id " + found);
							messages.add("Could not load user access for user with id " + found);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(10);
						}
						mif.setIpPrimaryOrg(sb.getOrgBean().getIpOrg());
						mif.setIpOrg(sb.getPersonSearchIpOrg());
						mif.setIpPerson(found);
						// A loadFavourites failure gives code 28 and does not set FAILURE
						// beforehand. The catch sets FAILURE anyway.
						if (MIReportProcess.loadFavourites(mif, sb) != null) {
							throw new WebserviceException(28);
						}
						Iterator<ReportHeaderBean> iterator = null;
						ArrayList<AdministrationReport> temparraylist = new ArrayList<AdministrationReport>();
						ReportHeaderBean rhb = null;
						RptUsageTask rtask = RptUsageTask.getInstance();
						TranslationCache tc = TranslationCache.getInstance(sb);
						if (request.getFunction().equals("GETFAVOURITES") || request.getFunction().equals("GETFAVORITES")) {
							// Favourites skip drafts only. Unlike the report lists, header/footer
							// reports are kept, and run times are not filled in.
							iterator = mif.getFavouriteList().iterator();
							while (iterator.hasNext()) {
								rhb = iterator.next();
								if (rhb.getReportStatusCode().equals("DRAFT")) {
									continue;
								}
								String chartmapType = getMapType(rdc, rhb);
								AdministrationReport newreport = new AdministrationReport();
								newreport.setReportId(rhb.getReportId());
								newreport.setReportUUID(rhb.getPublishUUID());
								newreport.setExecutionObject(rhb.getExecutionObjectName());
								newreport.setReportDescription(tc.getReportDescription(rhb.getPublishUUID(), rhb.getReportDescription()));
								newreport.setReportName(tc.getReportName(rhb.getPublishUUID(), rhb.getReportName()));
								String subCatDesc = oc.getOrgRefCodeDesc(rhb.getIpOrg(), "RPTSUBCATEGORY", rhb.getSubCategoryCode());
								String translatedCat = tc.getReportSubCategoryCode(rhb.getSubCategoryCode(), 
										rhb.getIpOrg(), subCatDesc);
								newreport.setReportSubCategory(translatedCat);
								String catDesc = oc.getOrgRefCodeDesc(rhb.getIpOrg(), "RPTCATEGORY", rhb.getCategoryCode());
								translatedCat = tc.getReportCategoryCode(rhb.getSubCategoryCode(), 
										rhb.getIpOrg(), catDesc);
								newreport.setReportCategory(translatedCat);

								newreport.setAuthoringMode(rhb.getActionFamilyCode());
								ReportDefinitionBean rdb = rdc.getReportDefinition(rhb.getReportId());
								String rtemplate = rhb.getReportTemplateCode();
								if("REPORTANDCHART".equals(rtemplate) && !rdb.hasUsableChart())
									rtemplate = "REPORT";
								newreport.setReportTemplate(rtemplate);
								newreport.setDataOutput(rhb.getDataOutputCode());
								newreport.setLastModifiedDate(rhb.getLastModifiedDate());
								newreport.setLastModifierId(rhb.getIpLastModifier());
								newreport.setPublishDate(rhb.getPublishDate());
								newreport.setViewId(rhb.getViewId());
								newreport.setDashboardEnabled("DASHBOARD".equals(rhb.getDisplayMethodCode()) || "PERSONALDASHBOARD".equals(rhb.getDisplayMethodCode()));
								newreport.setRoleCode(rhb.getRoleCode());
								newreport.setChartTypeCode(chartmapType);
								newreport.setUsage(BigDecimal.valueOf(rtask.calculateReportUsage(rhb)).intValue());
								temparraylist.add(newreport);
							}
						} else if (request.getFunction().equals("GETINBOX")) {
							/* comment subscriptions are appended to the inbox list itself, so indexes match below */
							ArrayList inboxFavourites = mif.getInboxFavouritesObj();
							// The inbox list taken from the form is extended in place with the
							// comment subscriptions, so the list on the form itself now holds
							// both.
							inboxFavourites.addAll(mif.getSubscribeComments());
							Iterator favouriteIterator = inboxFavourites.iterator();
							for (int index = 0; favouriteIterator.hasNext(); index++) {
								PersonFavouriteBean favourite = (PersonFavouriteBean)favouriteIterator.next();
								// Each entry is matched to its report header through the inbox
								// header map, keyed by content id. Entries with no header, and
								// reports that are DRAFT or DELETED, are skipped.
								rhb = (ReportHeaderBean) mif.getInboxFavouritesRHB().get(favourite.getContentId());
								if(rhb == null)
									continue;

								if(rhb.getReportStatusCode().equals("DRAFT") || rhb.getReportStatusCode().equals("DELETED")) {
									continue;
								}

								String chartmapType = getMapType(rdc, rhb);

								AdministrationReport newreport = new AdministrationReport();
								newreport.setReportId(rhb.getReportId());
								newreport.setReportUUID(rhb.getPublishUUID());
								newreport.setExecutionObject(rhb.getExecutionObjectName());
								newreport.setReportDescription(tc.getReportDescription(rhb.getPublishUUID(), rhb.getReportDescription()));
								newreport.setReportName(tc.getReportName(rhb.getPublishUUID(), rhb.getReportName()));
								String subCatDesc = oc.getOrgRefCodeDesc(rhb.getIpOrg(), "RPTSUBCATEGORY", rhb.getSubCategoryCode());
								String translatedCat = tc.getReportSubCategoryCode(rhb.getSubCategoryCode(), 
										rhb.getIpOrg(), subCatDesc);
								newreport.setReportSubCategory(translatedCat);
								String catDesc = oc.getOrgRefCodeDesc(rhb.getIpOrg(), "RPTCATEGORY", rhb.getCategoryCode());
								translatedCat = tc.getReportCategoryCode(rhb.getSubCategoryCode(), 
										rhb.getIpOrg(), catDesc);
								newreport.setReportCategory(translatedCat);

								newreport.setAuthoringMode(rhb.getActionFamilyCode());
								ReportDefinitionBean rdb = rdc.getReportDefinition(rhb.getReportId());
								String rtemplate = rhb.getReportTemplateCode();
								if("REPORTANDCHART".equals(rtemplate) && !rdb.hasUsableChart())
									rtemplate = "REPORT";
								newreport.setReportTemplate(rtemplate);
								newreport.setDataOutput(rhb.getDataOutputCode());
								newreport.setLastModifiedDate(rhb.getLastModifiedDate());
								newreport.setLastModifierId(rhb.getIpLastModifier());
								newreport.setPublishDate(rhb.getPublishDate());
								newreport.setViewId(rhb.getViewId());
								newreport.setDashboardEnabled("DASHBOARD".equals(rhb.getDisplayMethodCode()) || "PERSONALDASHBOARD".equals(rhb.getDisplayMethodCode()));
								newreport.setRoleCode(rhb.getRoleCode());
								newreport.setChartTypeCode(chartmapType);
								newreport.setUsage(BigDecimal.valueOf(rtask.calculateReportUsage(rhb)).intValue());

								// The delivery mode is the create-by code of the entry at the same
								// position in the extended list. index counts every entry,
								// including skipped ones, so the position still matches
								// favouriteIterator.
								if (request.getFunction().equals("GETINBOX"))
									newreport.setDeliveryMode(((PersonFavouriteBean) mif.getInboxFavouritesObj().get(index)).getCreateByCode());
								temparraylist.add(newreport);
							}
						}
						AdministrationReport temparray[] = new AdministrationReport[temparraylist.size()];
						temparraylist.toArray(temparray);
						loadReportMetaData(temparray);
						response.setReports(temparray);

						// The favourite list is cleared so that the form, which may be stored in
						// the session, does not keep it.
						mif.setFavouriteList(null);
					} else if (request.getFunction().equals("GETUSERTABS") || request.getFunction().equals("GETUSERPARENTTABS") || request.getFunction().equals("GETUSERDRAFTTABS")
							|| request.getFunction().equals("GETUSERDRAFTPARENTTABS") || request.getFunction().equals("GETUSERTABSWITHREPORTS") || request.getFunction().equals("GETUSERPARENTTABSWITHREPORTS") ||
							request.getFunction().equals("GETUSERDRAFTTABSWITHREPORTS") || request.getFunction().equals("GETUSERDRAFTPARENTTABSWITHREPORTS")) {
						// The eight tab functions combine three switches. DRAFT in the name keeps
						// draft tabs, PARENT returns each top tab as itself rather than expanding
						// it, and WITHREPORTS adds reports. For example,
						// GETUSERPARENTTABSWITHREPORTS skips draft tabs, returns one entry per top
						// tab, and fills its reports from the tab and all of its sub tabs.
						String usertofind = request.getPerson().getUserId();
						Integer found = null;
						if (request.getPerson().getUserId().equals(sessionbean.getUserid())) {
							found = sessionbean.getPrsnBean().getIpPerson();
						} else
							found = findUser(null, usertofind, request.getOrgId());
						if (found == null) {
							log.debug("Could not find user associated with " + usertofind);
							messages.add("Could not find user associated with " + usertofind);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						AdministrationPerson newperson = getUser(null, found, request.getOrgId(), messages);
						if (newperson == null) {
							log.debug("Could not load user associated with id " + found);
							messages.add("Could not load user associated with id " + found);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						newperson.setUserId(usertofind);
						response.setPerson(newperson);
						mif.setIpPerson(found);
						// The primary org is fixed at 1 here. The form's org is the override org
						// when there is one, otherwise the request org.
						mif.setIpPrimaryOrg(1);
						mif.setIpOrg(null != overrideOrgId ? overrideOrgId : request.getOrgId());
						SessionBean sb = generateSession(null, request.getOrgId(), overrideOrgId, found, null);
						if (LogonProcess.refreshUserAccess(null, sb) != null) {
							log.debug("Could not load user access for user with id " + found);
							messages.add("Could not load user access for user with id " + found);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(10);
						}
						// loadDashboard fills the form's tab list for the generated session. The
						// loop below reads that list and each tab is loaded again before use.
						DashboardProcess.loadDashboard(null, mif, sb);
						mif.getTabList().size();
						List<ReportGroupBean> tabSubtabs = null;
						ArrayList<AdministrationReportGroup> temparraylist = new ArrayList<AdministrationReportGroup>();

						// A language code on the person changes the generated session's language
						// before the translation cache is taken, so the tab and report names come
						// back in that language.
						if(request.getPerson().getLanguageCode() != null)
							sb.setPreferredLanguage(request.getPerson().getLanguageCode());

						TranslationCache tc = TranslationCache.getInstance(sb);

						DashboardTabCollection temp = mif.getTabList();
						// With a dashboard tab id, the tab list is narrowed with filterByTabId
						// before the loop.
						if(null != request.getDashboardTabId()) 
							temp = temp.filterByTabId(request.getDashboardTabId(), true);
								
						for (DashboardTabForm tab : temp) {
							// draft tabs are skipped for the non-draft tab functions
							if ((request.getFunction().equals("GETUSERPARENTTABS") || request.getFunction().equals("GETUSERTABS") || request.getFunction().equals("GETUSERPARENTTABSWITHREPORTS") || request.getFunction().equals("GETUSERTABSWITHREPORTS")) && tab.getRgb().getStatusCode().equals("DRAFT")) {
								// Draft tabs are skipped only for the four non-draft functions.
								// The DRAFT functions return draft and non-draft tabs alike.
								continue;
							}
							DashboardProcess.loadDashboardTab(null, tab, sb);
							// skipSubTabs is true for the non-PARENT functions. A tab that has sub
							// tabs is then replaced by its sub tabs. For PARENT functions, or a
							// tab without sub tabs, the tab itself is the only entry.
							boolean skipSubTabs = (!(request.getFunction().equals("GETUSERPARENTTABS") || request.getFunction().equals("GETUSERDRAFTPARENTTABS")
									|| request.getFunction().equals("GETUSERPARENTTABSWITHREPORTS") || request.getFunction().equals("GETUSERDRAFTPARENTTABSWITHREPORTS")));
							/*
							 * we add the sub tabs if any and
							 * return only the sub tab or the
							 * main tab
							 */
							tabSubtabs = new ArrayList<ReportGroupBean>();
							if (skipSubTabs && null != tab.getSubtabMap() && tab.getSubtabMap().size() > 0) {
								tabSubtabs.addAll(tab.getSubtabMap().values());
							} else {
								tabSubtabs.add(tab.getRgb());
							}

							ReportGroupBean parentTab = tab.getRgb();
							for (ReportGroupBean tabSubtab : tabSubtabs) {
								/*
								 * if a subtab is requested then
								 * skip all other tabs/subtabs
								 */
								if(null != request.getDashboardTabId() && !request.getDashboardTabId().equals(tabSubtab.getGroupId())) {
									// With a requested tab id, only the tab or sub tab whose group
									// id matches produces an entry. The others are skipped.
									continue;
								}
								String name = "";
								// When a tab expands into several sub tabs, each entry is named
								// "Parent (Sub)" with both parts translated, for example "Sales
								// (North)". A single entry uses only the parent's translated name,
								// even when that entry is a lone sub tab.
								if(1 < tabSubtabs.size()) {
									String pteShortDescription = parentTab.getShortDescription();
									String tstShortDescription = tabSubtab.getShortDescription();
									name = String.format("%s (%s)", tc.getDashboardTabName(parentTab.getPublishUUID(), pteShortDescription), tc.getDashboardTabName(tabSubtab.getPublishUUID(), tstShortDescription));									
								} else {
									String tstShortDescription = parentTab.getShortDescription();
									name = tc.getDashboardTabName(parentTab.getPublishUUID(), tstShortDescription);									
								}
								
								AdministrationReportGroup newtab = new AdministrationReportGroup();
								newtab.setReportGroupName(name);

								newtab.setGroupDescription(tabSubtab.getLongDescription());
								newtab.setReportGroupId(tabSubtab.getGroupId());
								// The group type always comes from the parent tab. The
								// description, id, UUID and status come from the entry itself.
								newtab.setReportGroupType(parentTab.getGroupTypeCode());
								newtab.setPublishUUID(tabSubtab.getPublishUUID());

								newtab.setReportGroupStatus(tabSubtab.getStatusCode());
								if (request.getFunction().equals("GETUSERTABSWITHREPORTS") || request.getFunction().equals("GETUSERDRAFTTABSWITHREPORTS") || request.getFunction().equals("GETUSERPARENTTABSWITHREPORTS")
										|| request.getFunction().equals("GETUSERDRAFTPARENTTABSWITHREPORTS")) {
									// loadTabReports refills the form's dash report list for this
									// group. The map keys those headers by report id so that each
									// tab entity can find its header.
									DashboardProcess.loadTabReports(mif, tabSubtab.getGroupId(), sb, true);
									Map<Integer, ReportHeaderBean> reportMap = new HashMap<Integer, ReportHeaderBean>();
									for(ReportHeaderBean rpt : mif.getDashReportList()) {
										reportMap.put(rpt.getReportId(), rpt);
									}
									ArrayList<AdministrationReport> reslist = new ArrayList<AdministrationReport>();
									RptUsageTask rtask = RptUsageTask.getInstance();
									ReportDefinitionBean rdb = null;
									ArrayList<ReportGroupEntityBean> tabentities = tab.getEntityList(tabSubtab.getGroupId());
									/*
									 * for the parent tab functions the
									 * entities of all sub tabs are
									 * included as well
									 */
									if(!skipSubTabs) {
										for(ReportGroupBean rgb : tab.getSubtabMap().values()) {
											tabentities.addAll(tab.getEntityList(rgb.getGroupId()));
										}
									}
									Integer tabReportId = null;
									Integer instanceId = null;
									for (ReportGroupEntityBean tabentity : tabentities) {
										tabReportId = null;
										instanceId = null;
										String instanceName = null;
										// A BOOKMARK entity is resolved to its saved instance. The
										// report id finds the header, the instance id becomes the
										// returned report id, and the instance name is appended to
										// the title. A REPORT entity uses its own id for both.
										// Other entity types, and bookmarks without a report, are
										// skipped.
										if ("BOOKMARK".equals(tabentity.getEntityTypeCode())) {
											ReportInstanceBean rib = BookmarkProcess.loadBookmarkById(null, tabentity.getEntityId());
											if (null != rib && !UtilInteger.isNullOrZero(rib.getReportId())) {
												tabReportId = rib.getReportId();
												instanceId = rib.getReportInstanceId();
												instanceName = rib.getInstanceName();
											}
										} else if ("REPORT".equals(tabentity.getEntityTypeCode())) {
											tabReportId = instanceId = tabentity.getEntityId();											
										}
										if (null == tabReportId) {
											continue;
										}
										// Entities whose report is not in the list that
										// loadTabReports filled are skipped.
										ReportHeaderBean rhb = reportMap.get(tabReportId);
										if(null == rhb) {
											continue;
										}
										rdb = null;
										String chartmapType = getMapType(rdc, rhb);
										String rptName = tc.getReportName(rhb.getPublishUUID(), rhb.getReportName());
										/* a bookmark's instance name is appended to the report name */
										if(!UtilString.isNullOrEmpty(instanceName))
											rptName = rptName + " - " + instanceName;
										AdministrationReport newreport = new AdministrationReport();
										newreport.setReportId(instanceId);
										newreport.setReportUUID(rhb.getPublishUUID());
										newreport.setExecutionObject(rhb.getExecutionObjectName());
										newreport.setReportDescription(tc.getReportDescription(rhb.getPublishUUID(), rhb.getReportDescription()));
										newreport.setReportName(rptName);
										String subCatDesc = oc.getOrgRefCodeDesc(rhb.getIpOrg(), "RPTSUBCATEGORY", rhb.getSubCategoryCode());
										String translatedCat = tc.getReportSubCategoryCode(rhb.getSubCategoryCode(), 
												rhb.getIpOrg(), subCatDesc);
										newreport.setReportSubCategory(translatedCat);
										String catDesc = oc.getOrgRefCodeDesc(rhb.getIpOrg(), "RPTCATEGORY", rhb.getCategoryCode());
										translatedCat = tc.getReportCategoryCode(rhb.getSubCategoryCode(), 
												rhb.getIpOrg(), catDesc);
										newreport.setReportCategory(translatedCat);

										newreport.setAuthoringMode(rhb.getActionFamilyCode());
										rdb = rdc.getReportDefinition(rhb.getReportId());
										String rtemplate = rhb.getReportTemplateCode();
										if("REPORTANDCHART".equals(rtemplate) && !rdb.hasUsableChart())
											rtemplate = "REPORT";
										newreport.setReportTemplate(rtemplate);
										newreport.setDataOutput(rhb.getDataOutputCode());
										newreport.setLastModifiedDate(rhb.getLastModifiedDate());
										newreport.setLastModifierId(rhb.getIpLastModifier());
										newreport.setPublishDate(rhb.getPublishDate());
										newreport.setViewId(rhb.getViewId());
										newreport.setDashboardEnabled("DASHBOARD".equals(rhb.getDisplayMethodCode()) || "PERSONALDASHBOARD".equals(rhb.getDisplayMethodCode()));
										newreport.setRoleCode(rhb.getRoleCode());
										newreport.setChartTypeCode(chartmapType);
										newreport.setUsage(BigDecimal.valueOf(rtask.calculateReportUsage(rhb)).intValue());

										reslist.add(newreport);
									}

									AdministrationReport temparray[] = new AdministrationReport[reslist.size()];
									reslist.toArray(temparray);

									loadReportMetaData(temparray);
									newtab.setGroupReports(temparray);

									// Associated reports are the entity ids in row 0 of this
									// group's entity list. For bookmarks these are the bookmark
									// ids, not the resolved report ids.
									ArrayList<Integer> tempreportlist = new ArrayList<Integer>();
									for (ReportGroupEntityBean tabentity : tab.getEntityList(tabSubtab.getGroupId())) {
										if (0 == tabentity.getRowNumber()) {
											tempreportlist.add(tabentity.getEntityId());
										}
									}

									Integer temparray1[] = new Integer[0];
									temparray1 = tempreportlist.toArray(temparray1);
									newtab.setAssociatedReports(temparray1);
								}
								temparraylist.add(newtab);
							}
						}
						AdministrationReportGroup temparray[] = new AdministrationReportGroup[temparraylist.size()];
						temparraylist.toArray(temparray);
						response.setReportGroups(temparray);
						// The dash report list and the tab list are cleared after use so that the
						// form does not carry them into the next call on this session.
						mif.setDashReportList(null);
						mif.setTabList(null);
					} else if (request.getFunction().equals("GETUSERPARENTREPORTGROUPS")) {
						// One entry is returned per top tab, with its sub tabs as groups that
						// carry a name but no reports. The language is the generated session's
						// preference unless the person supplies one, paired with the caller's
						// multi-language flag.
						String usertofind = request.getPerson().getUserId();
						Integer found = null;
						if (request.getPerson().getUserId().equals(sessionbean.getUserid())) {
							found = sessionbean.getPrsnBean().getIpPerson();
						} else
							found = findUser(null, usertofind, request.getOrgId());
						if (found == null) {
							log.debug("Could not find user associated with " + usertofind);
							messages.add("Could not find user associated with " + usertofind);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						AdministrationPerson newperson = getUser(null, found, request.getOrgId(), messages);
						if (newperson == null) {
							log.debug("Could not load user associated with id " + found);
							messages.add("Could not load user associated with id " + found);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						newperson.setUserId(usertofind);
						response.setPerson(newperson);
						mif.setIpPerson(found);
						mif.setIpPrimaryOrg(1);
						mif.setIpOrg(null != overrideOrgId ? overrideOrgId : request.getOrgId());
						SessionBean sb = generateSession(null, request.getOrgId(), overrideOrgId, found, null);
						if (LogonProcess.refreshUserAccess(null, sb) != null) {
							log.debug("Could not load user access for user with id " + found);
							messages.add("Could not load user access for user with id " + found);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(10);
						}
						DashboardProcess.loadDashboard(null, mif, sb);

						List<ParentReportGroup> parentGroupList = new ArrayList<>();

						String lang = sb.getPreferredLanguage();
						if(request.getPerson().getLanguageCode() != null)
							lang = request.getPerson().getLanguageCode();
						TranslationCache tc = TranslationCache.getInstance(new LanguageInfoImpl(lang, 
								sessionbean.isMultiLanguage()));

						DashboardTabCollection temp = mif.getTabList();
						if(null != request.getDashboardTabId()) 
							temp = temp.filterByTabId(request.getDashboardTabId(), true);

						for (DashboardTabForm tab : temp) {
							ReportGroupBean parentTab = tab.getRgb();
							if (parentTab != null) {
								ParentReportGroup parentArrGrp =  new ParentReportGroup();
								parentArrGrp.setReportGroupId(parentTab.getGroupId());
								String psdShortDescription = parentTab.getShortDescription();
								AdministrationReportGroup reportGroup = getAdminReportGroupFromReportGroupBean(parentTab, tc.getDashboardTabName(parentTab.getPublishUUID(), psdShortDescription));
								parentArrGrp.setReportGroup(reportGroup);

								/* Create empty report groups for sub tabs */
								List<AdministrationReportGroup> subTabList = new ArrayList<>();
								for(ReportGroupBean subTab : tab.getSubtabMapAsList()) {
									AdministrationReportGroup subReportGroup = getAdminReportGroupFromReportGroupBean(subTab, tc.getDashboardTabName(subTab.getPublishUUID(), subTab.getShortDescription()));
									subTabList.add(subReportGroup);
								}
								AdministrationReportGroup[] subTabArr = subTabList.toArray(new AdministrationReportGroup[0]);
								parentArrGrp.setReportGroupSubTabs(subTabArr);

								parentGroupList.add(parentArrGrp);
							}
						}

						ParentReportGroup[] grpArr = parentGroupList.toArray(new ParentReportGroup[parentGroupList.size()]);
						response.setParentReportGroups(grpArr);
						mif.setDashReportList(null);
						mif.setTabList(null);
					} else if (request.getFunction().equals("TABSFROMPARENTGROUPID")) {
						// Without a dashboard tab id, every top tab is returned with parallel
						// arrays of sub tab ids, names and statuses. With a tab id, only the
						// matching tab is returned. Here the names are raw short descriptions and
						// are not translated.
						String userName = request.getPerson().getUserId();
						Integer dashIdArr = null;
						ParentDashboard dashBoard = new ParentDashboard();
						if (request.getPerson().getUserId().equals(sessionbean.getUserid())) {
							dashIdArr = sessionbean.getPrsnBean().getIpPerson();
						} else
							dashIdArr = findUser(null, userName, request.getOrgId());
						if (dashIdArr == null) {
							log.debug("Could not find user associated with " + userName);
							messages.add("Could not find user associated with " + userName);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						AdministrationPerson newperson = getUser(null, dashIdArr, request.getOrgId(), messages);
						if (newperson == null) {
							log.debug("Could not load user associated with id " + dashIdArr);
							messages.add("Could not load user associated with id " + dashIdArr);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						ArrayList<ParentDashboard> parentArrayList = new ArrayList<>();

						newperson.setUserId(userName);
						response.setPerson(newperson);
						mif.setIpPerson(dashIdArr);
						mif.setIpPrimaryOrg(1);
						mif.setIpOrg(null != overrideOrgId ? overrideOrgId : request.getOrgId());
						SessionBean sb = generateSession(null, request.getOrgId(), overrideOrgId, dashIdArr, null);
						if (LogonProcess.refreshUserAccess(null, sb) != null) {
							log.debug("Could not load user access for user with id " + dashIdArr);
							messages.add("Could not load user access for user with id " + dashIdArr);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(10);
						}
						DashboardProcess.loadDashboard(null, mif, sb);

						DashboardTabCollection temp = mif.getTabList();
						DashboardTabForm tbForm = null;
						if (request.getDashboardTabId() == null) {
							for (DashboardTabForm tab : temp) {
								DashboardProcess.loadDashboardTab(null, tab, sb);

								ParentDashboard parentArrGrp = new ParentDashboard();
								parentArrGrp.setDashboardGroupId(tab.getRgb().getGroupId());
								String dashboardName = tab.getRgb().getShortDescription();
								parentArrGrp.setDashboardName(dashboardName);

								// The three arrays are filled in one pass over the sub tab map, so
								// position n in each array describes the same sub tab. The ids are
								// the sub tabs' primary keys as strings.
								Collection<ReportGroupBean> subTabList = tab.getSubtabMap().values();
								ArrayList<String> stMap = new ArrayList<>();
								ArrayList<String> tabIdArr = new ArrayList<>();
								ArrayList<String> statusCodeArr = new ArrayList<>();

								for(ReportGroupBean entrySet : subTabList) {
									tabIdArr.add(entrySet.getPrimaryKey());
									stMap.add(entrySet.getShortDescription());
									statusCodeArr.add(entrySet.getStatusCode());
								}
								String[] subTabArr = stMap.toArray(new String[tabIdArr.size()]);
								String[] tagIdStrArr = tabIdArr.toArray(new String[tabIdArr.size()]);
								String[] statusStrArr = statusCodeArr.toArray(new String[statusCodeArr.size()]);
								parentArrGrp.setTabIds(tagIdStrArr);
								parentArrGrp.setTabNames(subTabArr);
								parentArrGrp.setStatusCodes(statusStrArr);
								parentArrayList.add(parentArrGrp);
							}
							ParentDashboard[] subTabArr = parentArrayList.toArray(new ParentDashboard[parentArrayList.size()]);
							response.setParentDashboards(subTabArr);
						} else {
							for (DashboardTabForm tab : temp) {
								DashboardProcess.loadDashboardTab(null, tab, sb);
								if (tab.getRgb().getGroupId().equals(request.getDashboardTabId())) {
									dashBoard.setDashboardGroupId(tab.getRgb().getGroupId());
									String dashNm = tab.getRgb().getShortDescription();
									dashBoard.setDashboardName(dashNm);
									tbForm = tab;
								}
							}
							ArrayList<String> tabNames = new ArrayList<>();
							ArrayList<String> tabIds = new ArrayList<>();
							ArrayList<String> statusCodes = new ArrayList<>();
							// If no tab matches the requested id, an empty ParentDashboard is
							// still returned.
							if(tbForm != null) {
								for (ReportGroupBean entrySet : tbForm.getSubtabMap().values()) {
									statusCodes.add(entrySet.getStatusCode());
									tabNames.add(entrySet.getShortDescription());
									tabIds.add(entrySet.getPrimaryKey());
								}

								dashBoard.setTabIds(tabIds.toArray(new String[tabIds.size()]));
								dashBoard.setTabNames(tabNames.toArray(new String[tabNames.size()]));
								dashBoard.setStatusCodes(statusCodes.toArray(new String[statusCodes.size()]));
							}
							response.setParentDashboard(dashBoard);
						}
						mif.setDashReportList(null);
						mif.setTabList(null);
					} else if (request.getFunction().equals("LOADTABREPORTS")) {
						// The reports of the group named in the request's report group are listed
						// through the caller's own session bean, not one generated for the target
						// user. The same request group object is returned with its reports filled
						// in. Modifier and view names are not looked up here.
						String usertofind = request.getPerson().getUserId();
						Integer found = null;
						if (request.getPerson().getUserId().equals(sessionbean.getUserid())) {
							found = sessionbean.getPrsnBean().getIpPerson();
						} else
							found = findUser(null, usertofind, request.getOrgId());
						AdministrationPerson newperson = getUser(null, found, request.getOrgId(), messages);
						if (newperson == null) {
							log.debug("Could not load user associated with id " + found);
							messages.add("Could not load user associated with id " + found);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						mif.setIpPerson(found);
						DashboardProcess.loadTabReports(mif, request.getReportGroup().getReportGroupId(), sessionbean);
						Iterator<ReportHeaderBean> reportHeaderBeanIterator = mif.getDashReportList().iterator();
						ArrayList<AdministrationReport> tpl = new ArrayList<AdministrationReport>();
						ReportHeaderBean reportheader = null;
						RptUsageTask rutk = RptUsageTask.getInstance();
						TranslationCache tc = TranslationCache.getInstance(sessionbean);
						while (reportHeaderBeanIterator.hasNext()) {
							reportheader = reportHeaderBeanIterator.next();
							ReportDefinitionBean rdb = null;
							String mapType = getMapType(rdc, reportheader);
							AdministrationReport reportToAdd = new AdministrationReport();
							reportToAdd.setReportId(reportheader.getReportId());
							reportToAdd.setReportUUID(reportheader.getPublishUUID());
							reportToAdd.setExecutionObject(reportheader.getExecutionObjectName());
							reportToAdd.setReportDescription(tc.getReportDescription(reportheader.getPublishUUID(), reportheader.getReportDescription()));
							reportToAdd.setReportName(tc.getReportName(reportheader.getPublishUUID(), reportheader.getReportName()));
							String subCatDesc = oc.getOrgRefCodeDesc(reportheader.getIpOrg(), "RPTSUBCATEGORY", reportheader.getSubCategoryCode());
							String translatedCat = tc.getReportSubCategoryCode(reportheader.getSubCategoryCode(), 
									reportheader.getIpOrg(), subCatDesc);
							reportToAdd.setReportSubCategory(translatedCat);
							String catDesc = oc.getOrgRefCodeDesc(reportheader.getIpOrg(), "RPTCATEGORY", reportheader.getCategoryCode());
							translatedCat = tc.getReportCategoryCode(reportheader.getSubCategoryCode(), 
									reportheader.getIpOrg(), catDesc);
							reportToAdd.setReportCategory(translatedCat);
							reportToAdd.setAuthoringMode(reportheader.getActionFamilyCode());
							rdb = rdc.getReportDefinition(reportheader.getReportId());
							String rtemplate = reportheader.getReportTemplateCode();
							if("REPORTANDCHART".equals(rtemplate) && !rdb.hasUsableChart())
								rtemplate = "REPORT";
							reportToAdd.setReportTemplate(rtemplate);
							reportToAdd.setDataOutput(reportheader.getDataOutputCode());
							reportToAdd.setLastModifiedDate(reportheader.getLastModifiedDate());
							reportToAdd.setLastModifierId(reportheader.getIpLastModifier());
							reportToAdd.setPublishDate(reportheader.getPublishDate());
							reportToAdd.setDashboardEnabled("DASHBOARD".equals(reportheader.getDisplayMethodCode()) || "PERSONALDASHBOARD".equals(reportheader.getDisplayMethodCode()));
							reportToAdd.setRoleCode(reportheader.getRoleCode());
							reportToAdd.setChartTypeCode(mapType);
							reportToAdd.setUsage(BigDecimal.valueOf(rutk.calculateReportUsage(reportheader)).intValue());
							tpl.add(reportToAdd);
						}
						AdministrationReport temparray[] = new AdministrationReport[tpl.size()];
						tpl.toArray(temparray);
						request.getReportGroup().setGroupReports(temparray);
						AdministrationReportGroup[] tabArrayLIst = new AdministrationReportGroup[1];
						tabArrayLIst[0] = request.getReportGroup();
						response.setReportGroups(tabArrayLIst);
					} else if (request.getFunction().equals("SAVEROLE")) {
						AdministrationRole role = request.getRole();
						if (role == null) {
							throw new WebserviceException(47);
						}
						// The string that saveRole returns is written back as the role code of the
						// role echoed in the response.
						String errorMessage = saveRole(null, overrideOrgId, role, sessionbean);
						role.setRoleCode(errorMessage);
						response.setRoles(new AdministrationRole[] { role });

					} else if (request.getFunction().equals("DELETEROLE")) {
						AdministrationRole role = request.getRole();
						if (role == null) {
							throw new WebserviceException(47);
						}
						// The request role is returned unchanged after deleteRole runs for the
						// effective org.
						deleteRole(null, overrideOrgId, role, sessionbean);
						response.setRoles(new AdministrationRole[] { role });

					} else if (request.getFunction().equals("LISTROLES")) {
						// Roles are listed for the effective org, with true passed as the third
						// listRoles argument.
						ArrayList<AdministrationRole> roles = listRoles(null, overrideOrgId, true);

						AdministrationRole[] astr = new AdministrationRole[roles.size()];
						roles.toArray(astr);
						response.setRoles(astr);
					} else if (request.getFunction().equals("LISTGROUPS")) { 
						if (overrideOrgId == null)
							overrideOrgId = request.getOrgId();
						ArrayList<AdministrationGroup> groups = listGroups(null, overrideOrgId);

						AdministrationGroup[] groupsArray = new AdministrationGroup[groups.size()];
						groups.toArray(groupsArray);
						response.setGroups(groupsArray);
					} else if (request.getFunction().equals("GETGROUP")) {
						if (overrideOrgId == null)
							overrideOrgId = request.getOrgId();
						Integer groupIP = null;
						AdministrationGroupMember[] pal = null;
						// The group is found by name alone, with a null id. The group is placed on
						// the response before its members are attached to the same object, so the
						// members appear in the response too. A null member list leaves the
						// members null.
						groupIP = findGroup(overrideOrgId, request.getGroup().getGroupName(), null);
						if (groupIP == null) {
							log.debug("Group Not Found");
							messages.add("Group Not Found");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(12);
						}
						AccessGroupBean group = getGroup(null, groupIP);
						if (group == null) {
							throw new WebserviceException(12);
						}
						AdministrationGroup ag = new AdministrationGroup();
						ag.setGroupName(group.getShortDescription());
						ag.setGroupDescription(group.getLongDescription());
						ag.setGroupStatus(group.getStatusCode());
						ag.setGroupId(group.getAccessGroupId());
						ag.setGroupInternalReference(group.getInternalReferenceId());
						response.setGroup(ag);
						ArrayList<AdministrationGroupMember> am = getGroupMembers(null, groupIP, overrideOrgId);
						if (am != null) {
							pal = new AdministrationGroupMember[am.size()];
							am.toArray(pal);
						}
						ag.setGroupMembers(pal);
					} else if (request.getFunction().equals("CREATEGROUP")) { 
						if (overrideOrgId == null)
							overrideOrgId = request.getOrgId();
						MIGroupProcess mgp = new MIGroupProcess();
						// A group name that already exists fails with code 13. The new group is an
						// ADMIN group managed by the caller, with status OPEN unless one is given.
						if (findGroup(overrideOrgId, request.getGroup().getGroupName(), null) != null) {
							log.debug("Group Already Exists, Cannot create group.");
							messages.add("Group Already Exists, Cannot create group.");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(13);
						}
						AccessGroupBean newgroup = new AccessGroupBean();
						newgroup.setGroupTypeCode("ADMIN");
						newgroup.setIpOrg(overrideOrgId);
						newgroup.setShortDescription(request.getGroup().getGroupName());
						newgroup.setLongDescription(request.getGroup().getGroupDescription());
						newgroup.setInternalReferenceId(request.getGroup().getGroupInternalReference());

						if (request.getGroup().getGroupStatus() == null)
							newgroup.setStatusCode("OPEN");
						else
							newgroup.setStatusCode(request.getGroup().getGroupStatus());
						newgroup.setIpManager(sessionUser);
						// saveGroup is called before the members are added, because each member
						// uses the group id that saveGroup leaves on newgroup.
						mgp.saveGroup(null, newgroup, request.getOrgId(), sessionUser);
						AccessGroupMembersBean member = null;

						// Members are given by internal id, or by login when there is no id.
						// Unknown logins are dropped without an error, and duplicates collapse
						// because the map is keyed by person id.
						HashMap<Integer, Integer> hm = new HashMap<Integer, Integer>();
						if (request.getGroup().getGroupMembers() != null) {
							for (int x = 0; x < request.getGroup().getGroupMembers().length; x++) {
								AdministrationGroupMember person = request.getGroup().getGroupMembers()[x];
								Integer ipPerson = person.getInternalId();
								if (ipPerson == null) {
									ipPerson = findUser(null, person.getLoginId(), request.getOrgId());
								}
								if (ipPerson != null) {
									hm.put(ipPerson, ipPerson);
								}
							}
						}

						Iterator<Integer> forGroupUpdate = hm.values().iterator();

						while (forGroupUpdate.hasNext()) {
							member = new AccessGroupMembersBean();
							member.setAccessGroupId(newgroup.getAccessGroupId());
							member.setSubjectTypeCode("PERSON");
							member.setSubjectId(forGroupUpdate.next());
							member.setExcludeFlag(Boolean.FALSE);
							mgp.saveMember(null, newgroup, member, request.getOrgId(), sessionUser, false);
						}
						// After all members are saved the group is flattened once, not once per
						// member.
						MIGroupProcess.flattenGroup(null, newgroup.getAccessGroupId(), request.getOrgId());

					} else if (request.getFunction().equals("INCLUDEUSERINGROUP") || request.getFunction().equals("EXCLUDEUSERFROMGROUP") ||
							request.getFunction().equals("INCLUDEUSERSINGROUP") || request.getFunction().equals("EXCLUDEUSERSFROMGROUP")) {
						// The single forms need a person login and fail with code 8 when it is
						// unknown. The plural forms go through the people array, add every user
						// found, and return the unknown ones in response.people without failing.
						DBAction qu = null;
						Integer adduser = null;
						if (overrideOrgId == null)
							overrideOrgId = request.getOrgId();
						// A group name is required here even though findGroup also receives the
						// group id.
						if (request.getGroup() == null || request.getGroup().getGroupName() == null) {
							log.debug("Cannot find matching Group");
							messages.add("Cannot find matching Group");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(12);
						}
						Integer groupID = findGroup(overrideOrgId, request.getGroup().getGroupName(), request.getGroup().getGroupId());
						if (groupID == null) {
							log.debug("Cannot find matching Group");
							messages.add("Cannot find matching Group");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(12);
						}
						AccessGroupBean group = getGroup(null, groupID);
						HashSet<Integer> userIdsToAdd = new HashSet<>();
						try {
							qu = new DBAction();
							if(request.getFunction().equals("INCLUDEUSERINGROUP") || request.getFunction().equals("EXCLUDEUSERFROMGROUP") ) {
								String usertofind = request.getPerson().getUserId();
								adduser = findUser(qu, usertofind, request.getOrgId());
								if (adduser == null) {
									log.debug("Could not find user associated with " + usertofind);
									messages.add("Could not find user associated with " + usertofind);
									response.setStatusCode("FAILURE");
									throw new WebserviceException(8);
								}
								userIdsToAdd.add(adduser);
							} else if(request.getFunction().equals("INCLUDEUSERSINGROUP") || request.getFunction().equals("EXCLUDEUSERSFROMGROUP")) {
								Integer userid = null;
								HashSet<AdministrationPerson>  notFoundUsers = new HashSet<>();
								for(AdministrationPerson ap : request.getPeople()) {
									String loginID = ap.getUserId();
									userid = findUser(qu, loginID, request.getOrgId());
									if(userid == null) {
										notFoundUsers.add(ap);
									} else 
										userIdsToAdd.add(userid);
								}
								/* set users that weren't found */
								response.setPeople(notFoundUsers.toArray(new AdministrationPerson[0]));
							}

							// The exclude functions call the same includeUserInGroup with its last
							// flag true. The change, the flatten and the commit share one
							// DBAction.
							MIAdminProcess.includeUserInGroup(qu, groupID, userIdsToAdd, request.getOrgId(), (request.getFunction().equals("EXCLUDEUSERFROMGROUP") || request.getFunction().equals("EXCLUDEUSERSFROMGROUP")));
							MIGroupProcess.flattenGroup(qu, group.getAccessGroupId(), request.getOrgId());
							qu.commit();
						} catch ( Exception e ) {
							throw e;
						} finally {
							if ( qu != null ) {
							    try {
							            qu.disconnect();
							    }catch ( Exception e2 ) {
							            e2.printStackTrace();
							    }
							}
						}
					} else if (request.getFunction().equals("DELUSERFROMGROUP")) {
						String usertofind = request.getPerson().getUserId();
						Integer found = findUser(null, usertofind, request.getOrgId());
						if (overrideOrgId == null)
							overrideOrgId = request.getOrgId();
						Integer groupID = findGroup(overrideOrgId, request.getGroup().getGroupName(), request.getGroup().getGroupId());
						if (groupID == null) {
							log.debug("Cannot find matching Group");
							messages.add("Cannot find matching Group");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(12);
						}
						AccessGroupBean group = getGroup(null, groupID);
						// One user is removed from a group found by name or id, and the group is
						// then flattened again.
						MIAdminProcess.deleteUserFromGroup(groupID, found, request.getOrgId());
						MIGroupProcess.flattenGroup(null, group.getAccessGroupId(), request.getOrgId());
					} else if (request.getFunction().equals("MODIFYGROUP")) { 
						if (overrideOrgId == null)
							overrideOrgId = request.getOrgId();
						// MODIFYGROUP replaces the whole member list. saveGroupMembers deletes
						// every current member and adds the resolved ones, so members left out of
						// the request are removed and a missing or empty list clears the group.
						Integer groupID = findGroup(overrideOrgId, request.getGroup().getGroupName(), request.getGroup().getGroupId());
						if (groupID == null) {
							log.debug("Cannot find matching Group");
							messages.add("Cannot find matching Group");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(12);
						}
						AccessGroupBean group = getGroup(null, groupID);
						if (group == null) {
							throw new WebserviceException(12);
						}

						HashMap<Integer, Integer> groupMembers = new HashMap<Integer, Integer>();
						if (request.getGroup().getGroupMembers() != null) {
							for (int x = 0; x < request.getGroup().getGroupMembers().length; x++) {
								AdministrationGroupMember person = request.getGroup().getGroupMembers()[x];
								Integer ipPerson = person.getInternalId();
								if (ipPerson == null) {
									ipPerson = findUser(null, person.getLoginId(), request.getOrgId());
								}
								if (ipPerson != null) {
									groupMembers.put(ipPerson, ipPerson);
								}
							}
						}

						saveGroupMembers(group, groupMembers.values(), request.getOrgId(), sessionUser);
						MIGroupProcess.flattenGroup(null, group.getAccessGroupId(), request.getOrgId());
					} else if (request.getFunction().equals("DELETEGROUP")) {
						Integer groupID = findGroup(overrideOrgId, request.getGroup().getGroupName(), request.getGroup().getGroupId());
						if (groupID == null) {
							log.debug("Cannot find matching Group");
							messages.add("Cannot find matching Group");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(12);
						}
						MIGroupProcess mgp = new MIGroupProcess();
						AccessGroupBean group = getGroup(null, groupID);
						// The group is found by name or id within overrideOrgId and deleted
						// through MIGroupProcess.
						mgp.deleteGroup(group, request.getOrgId());
					} else if (request.getFunction().equals("LOADBIRTREPORT")) { 
						messages.add("Loading BIRT Report");
						// Validate request
						i4DateTime t4d = new i4DateTime();
						// A BIRT report is created from base64 design data. The request needs
						// name, description, category, subcategory, execution object and data
						// (code 15), a source by id or name (codes 16 and 30), and category codes
						// the org knows (code 46).
						if (request.getReport() == null) {
							log.debug("Report Object is Null");
							messages.add("Report Object is Null");
							throw new WebserviceException(14);
						}
						if (request.getReport().getReportName() == null || request.getReport().getReportName() == null || request.getReport().getReportDescription() == null
								|| request.getReport().getReportCategory() == null || request.getReport().getReportSubCategory() == null || request.getReport().getExecutionObject() == null
								|| request.getReport().getBirtData() == null) {
							log.debug("Report Object missing data");
							messages.add("Report Object missing data");
							throw new WebserviceException(15);
						}
						if (request.getReport().getSourceId() == null && request.getReport().getSourceName() == null) {
							log.debug("Source Missing");
							messages.add("Source Missing");
							throw new WebserviceException(16);
						}
						mif.setRwb(new ReportWrapperBean());
						mif.getRwb().setReportHeader(new ReportHeaderBean());
						ReportHeaderBean newrep = mif.getRwb().getReportHeader();
						newrep.setEBChangeStat(EntityBean.EBC_INSERT);
						// A source given by name is resolved to its id first. The id path then
						// reloads the source from ViewCache, so the form holds the cached bean in
						// both cases.
						if (request.getReport().getSourceId() == null) {
							ReportViewSourceBean source = findSource(request.getReport().getSourceName());
							mif.getRwb().setSource(source);
							if (source == null) {
								log.debug("Source Missing");
								messages.add("Source Missing");
								throw new WebserviceException(16);
							}
							request.getReport().setSourceId(mif.getRwb().getSource().getSourceId());
						}
						if (request.getReport().getSourceId() != null) {
							ViewCache vc = ViewCache.getInstance();
							ReportViewSourceBean source = vc.getSourceBean(null, request.getReport().getSourceId());
							mif.getRwb().setSource(source);
						}
						if (mif.getRwb().getSource() == null) {
							throw new WebserviceException(30);
						}

						RefCodeUtilBean rcb = oc.getOrgRefCode(overrideOrgId, "RPTCATEGORY", request.getReport().getReportCategory());
						RefCodeUtilBean srcb = oc.getOrgRefCode(overrideOrgId, "RPTSUBCATEGORY", request.getReport().getReportSubCategory());
						if (rcb == null || srcb == null) {
							throw new WebserviceException(46);
						}

						newrep.setCategoryCode(request.getReport().getReportCategory());
						newrep.setSubCategoryCode(request.getReport().getReportSubCategory());
						newrep.setReportName(request.getReport().getReportName());
						newrep.setReportDescription(request.getReport().getReportDescription());
						newrep.setIpOrg(overrideOrgId);
						newrep.setReportStatusCode("OPEN");
						newrep.setReportTemplateCode("REPORT");
						newrep.setRelatedReportsFlag(Boolean.FALSE);
						newrep.setActionFamilyCode("BIRT");
						// The header is filled with fixed defaults: status OPEN, template REPORT,
						// family BIRT, view 0, and the caller as approver and last modifier.
						newrep.setViewId(Const.ZERO);
						newrep.setIpOwner(overrideOrgId);
						newrep.setUpdateTypeCode("DUPLICATE");
						newrep.setDataOutputCode("COLUMN");
						newrep.setScheduleTypeCode("MANUAL");
						newrep.setExternalSecurityCode("USERLOGIN");
						newrep.setExternalAccessCode("CORPORATE");
						newrep.setAccessCode("LOGIN");
						newrep.setDisplayMethodCode("STANDARD");
						newrep.setDrillCode("NODRILL");
						newrep.setBroadcastAccessCode("NONE");
						newrep.setRoleCode("OPERATIONAL");
						newrep.setIpApprover(sessionUser);
						newrep.setIpLastModifier(sessionUser);
						newrep.setLastModifiedDate(t4d.getCurrentSQLDate());
						newrep.setLastModifiedGMTDateTime(t4d.getCalDateTime());
						newrep.setLastModifiedTime(t4d.getCalTimeInSeconds());
						newrep.setSourceId(request.getReport().getSourceId());
						// The decoded design is attached to the form as an upload called
						// WebServicesBirtUpload. The header is saved first (code 17 on failure),
						// then the external file (code 18).
						mif.setUpload(new VirtualFormFile(Base64.decode(request.getReport().getBirtData()), "text/xml", "WebServicesBirtUpload"));
						if (ReportHeaderProcess.saveReportHeader(mif) != null) {
							log.debug("Could not save Report Record");
							messages.add("Could not save Report Record");
							throw new WebserviceException(17);
						}
						if (MIBIRTProcess.saveExternalFile(mif, null) != null) {
							log.debug("Could not save BIRT File");
							messages.add("Could not save BIRT File");
							throw new WebserviceException(18);
						}

						// The upload and comment are cleared so that the form stored in the
						// session does not keep the design. The new id and UUID are returned on
						// the request's own report object.
						mif.setUpload(null);
						mif.setComment(null);
						request.getReport().setReportId(newrep.getReportId());
						request.getReport().setReportUUID(newrep.getPublishUUID());
						response.setReport(request.getReport());
					} else if ("CHANGEPASSWORD".equals(request.getFunction())) {
						String usertofind = request.getPerson().getUserId();
						Integer found = findUser(null, usertofind, request.getOrgId());
						if (found == null) {
							log.debug("Could not find user associated with " + usertofind);
							messages.add("Could not find user associated with " + usertofind);
							response.setStatusCode("FAILURE");
							throw new WebserviceException(8);
						}
						// The new password is validated with the user's login and true as the last
						// flag, whereas ADDUSER passes no login and false. A status other than OK
						// fails with code 38.
						if(PasswordValidation.validatePassword(null,  usertofind , request.getPerson().getPassword(), true)[0] != PasswordValidation.PasswordStatus.OK) {
							throw new WebserviceException(38);
						}
						if (MIAdminProcess.updateUserPassword(request.getOrgId(), mif.getIpOrg(), found, request.getPerson().getPassword(), false, false) != null) {
							response.setStatusCode("FAILURE");
							throw new WebserviceException(19);
						}
					}else if(request.getFunction().equals("LISTCLIENTS")){
						// Every client-org function fails with code 34 unless client orgs are
						// enabled. A null client list is returned as an empty array.
						if(!this.isClientOrgs){
							throw new WebserviceException(34);
						}
						ArrayList<AdministrationClientOrg> clients = listClients(null, request.getOrgId());
						if(clients == null)
							clients = new ArrayList<AdministrationClientOrg>();
						AdministrationClientOrg[] retorg = new AdministrationClientOrg[clients.size()];
						clients.toArray(retorg);
						response.setClients(retorg);
					}else if(request.getFunction().equals("GETCLIENT")){
						if(!this.isClientOrgs){
							throw new WebserviceException(34);
						}
						Integer clientId = null;
						// isDefaultOrg selects the request org itself. Otherwise the client
						// reference must resolve, or the call fails with code 21.
						if(request.getClient().isDefaultOrg()){
							clientId = request.getOrgId();
						}else{
							clientId = findClientOrg(null, request.getOrgId(), request.getClient().getClientReferenceId());
							if(clientId == null){
								log.debug("Client organisation not found");
								messages.add("Client organisation not found");
								response.setStatusCode("FAILURE");
								throw new WebserviceException(21);
							}
						}
						AdministrationClientOrg returnedOrg = getClient(null, request.getOrgId(), clientId);
						response.setClient(returnedOrg);
					}else if(request.getFunction().equals("CREATECLIENT")){
						/*
						 * Client Orgs
						 */
						if(!this.isClientOrgs){
							throw new WebserviceException(34);
						}
						// A blank client reference fails with code 21, and an existing one fails
						// with code 22.
						if(request.getClient().getClientReferenceId() == null || request.getClient().getClientReferenceId().trim().length() == 0){
							log.debug("Client reference is empty");
							messages.add("Client reference is empty");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(21);
						}
						Integer clientOrgID = findClientOrg(null, request.getOrgId(), request.getClient().getClientReferenceId());
						if(clientOrgID != null){
							log.debug("Client already exists with reference id "+request.getClient().getClientReferenceId());
							messages.add("Client already exists with reference id "+request.getClient().getClientReferenceId());
							response.setStatusCode("FAILURE");
							throw new WebserviceException(22);
						}
						int allowedClients = 0;
						String tempclients = licence.getFeature("Clients");
						// The allowance comes from the licence feature "Clients" and is 0 when
						// missing or empty. With 5 allowed and 5 used, 5 + 1 > 5 fails with code
						// 9, while 4 used passes. A non-numeric value makes parseInt throw, which
						// ends as a RemoteException.
						if (tempclients != null && !tempclients.equals("")) allowedClients = Integer.parseInt(tempclients);
						int consumedClients = licence.getClients();
						if ((consumedClients+1)>allowedClients) {
							log.debug("You are not licenced to create another client org. You are licenced for "+allowedClients+", you are using "+consumedClients);
							messages.add("You are not licenced to create another client org.");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(9);
						}

						if(clientOrgID != null){
							log.debug("Client already exists with reference id "+request.getClient().getClientReferenceId());
							messages.add("Client already exists with reference id "+request.getClient().getClientReferenceId());
							response.setStatusCode("FAILURE");
							throw new WebserviceException(22);
						}
						// The licence details are reloaded after creation so that the consumed
						// client count includes the new org. A reload failure gives code 5.
						createClient(null, request.getOrgId(), request.getClient());
						try {
							licence.reloadLicenceDetails(null);
						} catch (Exception e) {
							response.setStatusCode("FAILURE");
							throw new WebserviceException(5);
						}
					}else if(request.getFunction().equals("DELETECLIENT")){
						if(!this.isClientOrgs){
							throw new WebserviceException(34);
						}
						// The default org cannot be deleted. The deletion is made as the caller,
						// and then the licence details are reloaded.
						if(request.getClient().isDefaultOrg()){
							log.debug("Cannot delete the default (primary) organisation");
							messages.add("Cannot delete the default (primary) organisation");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(21);
						}
						if(request.getClient().getClientReferenceId() == null || request.getClient().getClientReferenceId().trim().length() == 0){
							log.debug("Client reference is empty");
							messages.add("Client reference is empty");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(21);
						}
						Integer targetOrg = findClientOrg(null, request.getOrgId(), request.getClient().getClientReferenceId());
						if(targetOrg == null){
							log.debug("Client organisation not found");
							messages.add("Client organisation not found");
							response.setStatusCode("FAILURE");
							throw new WebserviceException(21);
						}
						deleteClientOrg(null, sessionbean.getPrsnBean().getIpPerson(), request.getOrgId(), targetOrg, sessionbean);
						try {
							licence.reloadLicenceDetails(null);
						} catch (Exception e) {
							response.setStatusCode("FAILURE");
							throw new WebserviceException(5);
						}
					}else if(request.getFunction().equals("UPDATECLIENT")){
						if(!this.isClientOrgs){
							throw new WebserviceException(34);
						}

						// The request's client object is passed straight to updateClientOrg.
						updateClientOrg(null, request.getOrgId(), request.getClient());
					}else if(request.getFunction().equals("LISTUSERSATCLIENT")){
						if(!this.isClientOrgs){
							throw new WebserviceException(34);
						}
						Integer clientId = null;
						if(request.getClient().isDefaultOrg()){
							clientId = request.getOrgId();
						}else{
							clientId = findClientOrg(null, request.getOrgId(), request.getClient().getClientReferenceId());
							if(clientId == null){
								log.debug("Client organisation not found");
								messages.add("Client organisation not found");
								response.setStatusCode("FAILURE");
								throw new WebserviceException(21);
							}
						}
						// The users of the chosen client org are listed, and a null result is
						// returned as an empty array.
						ArrayList<AdministrationPerson> persons = getClientUsers(request.getOrgId(), clientId);
						if(persons == null)
							persons = new ArrayList<AdministrationPerson>();
						AdministrationPerson[] retPersons = new AdministrationPerson[persons.size()];
						persons.toArray(retPersons);
						response.setPeople(retPersons);
					}else if(request.getFunction().equals("GETUSERACCESS")){
						ArrayList<AdministrationClientOrg> clients = null;
						// Without client orgs an empty array is returned and the user is not
						// looked up at all.
						if(isClientOrgs){
							Integer userId = findUser(null, request.getPerson().getUserId(), request.getOrgId());
							if(userId == null){
								log.debug("User not found");
								messages.add("User not found");
								response.setStatusCode("FAILURE");
								throw new WebserviceException(8);
							}
							clients = getUserClients(request.getOrgId(), userId);
						}
						if(clients == null)
							clients = new ArrayList<AdministrationClientOrg>();

						AdministrationClientOrg[] retOrgs = new AdministrationClientOrg[clients.size()];
						clients.toArray(retOrgs);
						response.setClients(retOrgs);
					}else if(request.getFunction().equals("ADDUSERACCESS")){
						// Without client orgs this branch does nothing and the call still
						// succeeds. Otherwise access is added and the user's groups in that client
						// are flattened again.
						if(isClientOrgs){
							Integer userId = findUser(null, request.getPerson().getUserId(), request.getOrgId());
							if(userId == null){
								log.debug("User not found");
								messages.add("User not found");
								response.setStatusCode("FAILURE");
								throw new WebserviceException(8);
							}
							Integer clientId = null;
							if(request.getClient().isDefaultOrg()){
								clientId = request.getOrgId();
							}else{
								clientId = findClientOrg(null, request.getOrgId(), request.getClient().getClientReferenceId());
								if(clientId == null){
									log.debug("Client organisation not found");
									messages.add("Client organisation not found");
									response.setStatusCode("FAILURE");
									throw new WebserviceException(21);
								}
							}
							MIClientProcess.addUserClientAccess(null, request.getOrgId(), userId, clientId, null);
							MIGroupProcess.flattenGroupsForUser( request.getOrgId(), clientId, userId );
						}
					}else if(request.getFunction().equals("REMOVEUSERACCESS")){
						if(isClientOrgs){
							Integer userId = findUser(null, request.getPerson().getUserId(), request.getOrgId());
							if(userId == null){
								log.debug("User not found");
								messages.add("User not found");
								response.setStatusCode("FAILURE");
								throw new WebserviceException(8);
							}
							Integer clientId = null;
							if(request.getClient().isDefaultOrg()){
								clientId = request.getOrgId();
							}else{
								clientId = findClientOrg(null, request.getOrgId(), request.getClient().getClientReferenceId());
								if(clientId == null){
									log.debug("Client organisation not found");
									messages.add("Client organisation not found");
									response.setStatusCode("FAILURE");
									throw new WebserviceException(21);
								}
							}
							// Access is removed and the user's groups in that client are flattened
							// again, the mirror of ADDUSERACCESS.
							MIClientProcess.removeUserClientAccess(null, request.getOrgId(), userId, clientId, null);
							MIGroupProcess.flattenGroupsForUser( request.getOrgId(), clientId, userId );
						}
					}else if(request.getFunction().equals("ISREPORTFAVOURITE")){ 

						Integer reportId = request.getReportId();
						// The call fails early only when a person is supplied with neither an id
						// nor a login. A request with no person at all is not checked here and
						// fails on the next line instead.
						if(request.getPerson() != null && request.getPerson().getIpId() == null && request.getPerson().getUserId()==null){
							throw new WebserviceException(8);
						}
						// The person is taken by id, from the caller's session when the login
						// matches, or by lookup.
						Integer ipPerson = request.getPerson().getIpId();
						if(ipPerson == null){
							if (request.getPerson().getUserId().equals(sessionbean.getUserid())) {
								ipPerson = sessionbean.getPrsnBean().getIpPerson();
							} else{
								ipPerson = findUser(null, request.getPerson().getUserId(), request.getOrgId());
							}
						}
						if(ipPerson == null)
							throw new WebserviceException(8);
						// Without a report id, loadReportMetaData runs on the request's report
						// object, and the report id is read from that object afterwards. A
						// still-null id fails with code 23.
						if(reportId == null){
							AdministrationReport report = request.getReport();


							AdministrationReport[] reportObjects = new AdministrationReport[1];
							reportObjects[0] = report;
							loadReportMetaData(reportObjects);
							reportId = report.getReportId();
						}

						if(reportId == null)
							throw new WebserviceException(23);

						PersonFavouriteBean favourite = null;
						favourite = new PersonFavouriteBean();
						favourite.setIpPerson(ipPerson);
						favourite.setContentId(reportId);
						favourite.setContentTypeCode("REPORT");
						favourite.setFavouriteTypeCode("FAVOURITE");
						// The answer is the status alone: FAILURE when no FAVOURITE entry exists
						// for this person and report, and SUCCESS otherwise. No exception is
						// thrown.
						if(MIReportProcess.loadPersonFavourite( null , favourite ) == null){
							response.setStatusCode("FAILURE");
						}
					}else if(request.getFunction().equals("ADDTOFAVOURITES") || request.getFunction().equals("ADDTOFAVORITES") || request.getFunction().equals("REMOVEFAVOURITE") || request.getFunction().equals("REMOVEFAVORITES")){
						Integer reportId = request.getReportId();
						if(request.getPerson() != null && request.getPerson().getIpId() == null && request.getPerson().getUserId()==null){
							throw new WebserviceException(8);
						}
						Integer ipPerson = request.getPerson().getIpId();
						if(ipPerson == null){
							if (request.getPerson().getUserId().equals(sessionbean.getUserid())) {
								ipPerson = sessionbean.getPrsnBean().getIpPerson();
							} else{
								ipPerson = findUser(null, request.getPerson().getUserId(), request.getOrgId());
							}
						}
						if(ipPerson == null)
							throw new WebserviceException(8);
						if(reportId == null){
							AdministrationReport report = request.getReport();


							AdministrationReport[] reportObjects = new AdministrationReport[1];
							reportObjects[0] = report;
							loadReportMetaData(reportObjects);
							reportId = report.getReportId();
						}

						if(reportId == null)
							throw new WebserviceException(23);
						// The prefix decides the action. ADD adds the report for ipPerson. REMOVE
						// deletes with only the report id and the caller's session bean, so the
						// resolved person is not passed to the delete.
						if(request.getFunction().startsWith("ADD"))
							MIReportProcess.addFavourite(reportId, ipPerson, null, sessionbean);
						else if(request.getFunction().startsWith("REMOVE"))
							MIReportProcess.deleteFavourite(reportId, sessionbean);
					}else if (request.getFunction().equals("SAVEPERSONFAVOURITE")){ 
						/* Favourites for report comments, source comments etc */
						PersonFavourite favourite = request.getFavourite();
						// A missing person gives code 3, and a missing content type or id gives
						// code -2.
						if(favourite.getPersonId() == null)
							throw new WebserviceException(3);
						if(favourite.getContentType() == null)
							throw new WebserviceException(-2);
						if(favourite.getContentId() == null)
							throw new WebserviceException(-2);

						PersonFavouriteBean favouriteBean = new PersonFavouriteBean();
						favouriteBean.setIpPerson(favourite.getPersonId());
						favouriteBean.setContentTypeCode(favourite.getContentType());
						favouriteBean.setContentId(favourite.getContentId());
						favouriteBean.setCreateByCode(favourite.getCreationCode());
						favouriteBean.setFavouriteTypeCode(favourite.getFavouriteType());
						favouriteBean.setStartDate(new Date(System.currentTimeMillis()));
						favouriteBean.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
						favouriteBean.setTextEntityId(favourite.getTextEntityId());

						// An entry is saved only when an identical one does not already load, with
						// its start date and timestamp set to now. An existing entry is left as it
						// is and the call still succeeds.
						if(MIReportProcess.loadPersonFavourite(null, favouriteBean) == null) {
							errors = MIReportProcess.savePersonFavourite(null, favouriteBean, null, false);
						}
						if(errors != null)
							throw new WebserviceException(-2);
					}else if (request.getFunction().equals("REMOVEPERSONFAVOURITE")){ 
						PersonFavourite favourite = request.getFavourite();
						if(favourite.getPersonId() == null)
							throw new WebserviceException(3);

						PersonFavouriteBean favouriteBean = new PersonFavouriteBean();
						favouriteBean.setIpPerson(favourite.getPersonId());
						favouriteBean.setContentTypeCode(favourite.getContentType());
						favouriteBean.setContentId(favourite.getContentId());
						favouriteBean.setCreateByCode(favourite.getCreationCode());
						favouriteBean.setFavouriteTypeCode(favourite.getFavouriteType());
						favouriteBean.setTextEntityId(favourite.getTextEntityId());

						// A matching entry is marked EBC_DELETE and saved. Finding no match is not
						// an error.
						if(MIReportProcess.loadPersonFavourite( null, favouriteBean) != null) {
							favouriteBean.setEBChangeStat(EntityBean.EBC_DELETE);
							errors = MIReportProcess.savePersonFavourite(null, favouriteBean, null, false);
						}
						if(errors != null)
							throw new WebserviceException(-2);
					}else if (request.getFunction().equals("LISTPERSONFAVOURITES")){ 
						PersonFavourite favourite = request.getFavourite();

						// With retrospectiveDays set, entries that started before now minus that
						// many days are dropped. For 7, anything that started more than a week
						// before this moment is skipped.
						Integer retrospectiveDays = request.getRetrospectiveDays();
						Calendar retrospectiveDate = null;
						if(retrospectiveDays != null) {
							retrospectiveDate = new GregorianCalendar(); 	
							retrospectiveDate.add(Calendar.DATE, -retrospectiveDays);
						}

						ArrayList<PersonFavouriteBean> favourites = new ArrayList<PersonFavouriteBean>();
						ArrayList<PersonFavouriteBean> currfavourites = new ArrayList<PersonFavouriteBean>();
						ArrayList<PersonFavourite> returnedFavourites = new ArrayList<PersonFavourite>();
						// Three loads are merged: the requested favourite type, then comment
						// subscriptions, then comment replies, each for the same content and
						// person. Any load failure gives code -2.
						if(MIReportProcess.loadPersonFavourites(favourite.getContentType(), favourite.getContentId(),
								favourite.getFavouriteType(), favourite.getPersonId(), favourites, favourite.getTextEntityId()) != null)
							throw new WebserviceException(-2);

						if(MIReportProcess.loadPersonFavourites(favourite.getContentType(), favourite.getContentId(),
								"COMMENTSUBSCRIBE", "SUBSCRIBE", favourite.getPersonId(), currfavourites) != null)
							throw new WebserviceException(-2);
						favourites.addAll(currfavourites);

						if(MIReportProcess.loadPersonFavourites(favourite.getContentType(), favourite.getContentId(),
								"COMMENTREPLY", "REPLY", favourite.getPersonId(), currfavourites) != null)
							throw new WebserviceException(-2);
						favourites.addAll(currfavourites);

						for(PersonFavouriteBean currFav : favourites) {
							if(retrospectiveDate != null && currFav.getStartDate().before(retrospectiveDate.getTime()))
								continue;

							PersonFavourite addFav = new PersonFavourite();
							addFav.setContentId(currFav.getContentId());
							addFav.setContentType(currFav.getContentTypeCode());
							addFav.setCreationCode(UtilString.nullToString(currFav.getCreateByCode(), ""));
							addFav.setFavouriteType(UtilString.nullToString(currFav.getFavouriteTypeCode(), ""));
							addFav.setPersonId(currFav.getIpPerson());
							addFav.setCreatorId(currFav.getCreatorId());
							addFav.setTextEntityId(currFav.getTextEntityId());
							addFav.setCreationDate(currFav.getStartDate());
							addFav.setWidthCode(currFav.getWidthCode());

							// Inbox entries created by SUBSCRIBE or BROADCAST take their subject
							// and body from the broadcast, and the entry is left out if the
							// broadcast cannot be loaded. Other entries take them from the linked
							// text entity when its id is non-zero, and otherwise have an empty
							// message.
							if("INBOX".equals(addFav.getFavouriteType()) && 
									("SUBSCRIBE".equals(currFav.getCreateByCode()) || "BROADCAST".equals(currFav.getCreateByCode()))){
								ReportBroadcastBean broadcast =  ReportBroadcastProcess.loadBroadcast(currFav.getCreatorId());
								if(null == broadcast)
									continue;
								addFav.setSubject(broadcast.getSubjectLine());
								addFav.setMessage(broadcast.getBodyText());
							}else{
								addFav.setMessage("");
								if(currFav.getTextEntityId() != null && currFav.getTextEntityId() != 0){
									TextEntityBean temp = new TextEntityBean();
									TextProcess.loadText(temp, currFav.getTextEntityId(), null);
									addFav.setSubject(temp.getSubjectLine());
									addFav.setMessage(temp.getText());
								}
							}
							returnedFavourites.add(addFav);
						}

						response.setPersonfavourites(returnedFavourites.toArray(new PersonFavourite[0]));
					}else if (request.getFunction().equals("GETAVATARS")){
						String[] parameters = request.getParameters();
						ArrayList<ReportBinaryObject> avatars = new ArrayList<ReportBinaryObject>();

						// Each parameter is a person id. The result array matches the parameter
						// order, and an id that fails to load gets an empty object. A null
						// parameter array ends as a RemoteException.
						for (int i=0 ; i<parameters.length; i++){
							try {
								Integer ipPerson = new Integer(parameters[i]);
								AvatarImageModel model = new AvatarImageModel(ipPerson);
								ReportBinaryObject tempObj = new ReportBinaryObject();
								tempObj.setData(model.getImageBytes());
								avatars.add(tempObj);
							} catch (Exception e) {
								// avatars that cannot be loaded get an empty entry so positions still match
								avatars.add(new ReportBinaryObject());
							}
						}

						response.setBinaryAttachments( avatars.toArray(new ReportBinaryObject[0]));

					} else if (request.getFunction().equals("SETAVATARIMAGE")) {
						if(null == request.getPerson() || null == request.getPerson().getIpId()) {
							throw new WebserviceException(8);
						}
						Integer ipPerson = request.getPerson().getIpId();
						if (request.getParameters().length == 0) {
							throw new WebserviceException(-2);
						}
						// The first parameter is turned into UTF-8 bytes and passed to
						// setImageBase64. A null parameter array ends as a RemoteException, and an
						// empty one gives code -2.
						byte[] data = request.getParameters()[0].getBytes("UTF-8");
						AvatarImageModel avatarModel = new AvatarImageModel(ipPerson);
						avatarModel.setImageBase64(data);
					}else if(request.getFunction().equals("TEST")){
					}else if(request.getFunction().equals("INFO")){
					}else if(request.getFunction().equals("RELOADCODES")){
						// Each parameter must be the exact name of an OrgCache.CacheType constant.
						// An unknown name makes valueOf throw IllegalArgumentException, which ends
						// as a RemoteException.
						ArrayList<String> otp = new ArrayList<String>(Arrays.asList(request.getParameters()));
						ArrayList<OrgCache.CacheType> cts = new ArrayList<OrgCache.CacheType>();
						for(String s : otp)
							cts.add(OrgCache.CacheType.valueOf(s));
						oc.refreshCaches(null, cts, false);
						log.debug("Clearing Cache");
					}else if(request.getFunction().equals("GEOMETRYFLUSH")){
						// Each cache function from here to FLUSHCACHEDFILTERCACHE takes an id in
						// the first parameter, parsed with new Integer. A non-numeric or missing
						// value ends as a RemoteException. The false argument is passed the same
						// way on each.
						GeometryCache.getInstance().removeViewGeometry(new Integer(request.getParameters()[0]), false);
					}else if(request.getFunction().equals("BINARYCACHEFLUSH")){
						BinaryClassLoaderCache.getInstance().refreshAvailableClasses(false);
					}else if(request.getFunction().equals("FLUSHPERSON")){
						PersonCache.getInstance().removePerson(new Integer(request.getParameters()[0]), false);
						log.debug("Clearing Geometry Cache");
					}else if(request.getFunction().equals("DELGEOPACK")){
						GeoPackCache.RemovePack(request.getParameters()[0], false);
						log.debug("Deleting GeoPack");
					}else if(request.getFunction().equals("REMOVEVIEW")){
						ViewCache.getInstance().removeView(null, new Integer(request.getParameters()[0]), false);
						log.debug("Removing object from view");
					}else if(request.getFunction().equals("REMOVEDOCUMENT")){
						DocumentCache.getInstance().removeDocument(new Integer(request.getParameters()[0]), false);
						log.debug("Removing object from view");
					}else if(request.getFunction().equals("REMOVECONTENTMANAGEMENT")){
						ContentManagementCache.getInstance().remove(new Integer(request.getParameters()[0]), false);
						log.debug("Removing object from content management cache");
					}else if(request.getFunction().equals("FLUSHREPORT")){
						ReportDefinitionCache.getInstance().removeReportDefinition( null , new Integer(request.getParameters()[0]), false);
						log.debug("Removing object from view");
					}else if(request.getFunction().equals("FLUSHTAB")){
						DashboardDefinitionCache.getInstance().removeDashboardDefinition(new Integer(request.getParameters()[0]), false);
						log.debug("Removing object from view");
					}else if(request.getFunction().equals("RELOADLICENCE")){
						// RELOADLICENCE is the one function the licence check lets through. It
						// resets the licence control with false.
						LicenceControl.getInstance();
						LicenceControl.reset( false );
						log.debug("Reloading licence");
					}else if(request.getFunction().equals("CLOSECONNECTIONPOOL")){
						DBConnectionManager cache = DBConnectionManager.getInstance();
						cache.closePool(new Integer(request.getParameters()[0]), false);
						log.debug("Closing Connection Pool");
					}else if(request.getFunction().equals("FLUSHCACHEDFILTERCACHE")){
						CachedFilterCache.getInstance().removeCachedFilter(new Integer(request.getParameters()[0]), false);
						log.debug("Closing Connection Pool");
					} else if("APPROVEREPORT".equals(request.getFunction())) { 
						Integer reportId = request.getReportId();
						ReportWrapperBean rwb =  new ReportWrapperBean();
						// The report is loaded into a fresh wrapper, and a load failure gives code
						// 23. The approval is made with the caller's session, and approval errors
						// become code -2.
						if(MIReportProcess.loadReport( null , reportId, rwb ) != null) {
							throw new WebserviceException(23);
						}
						try {
							MIReportProcess.approveReport( null, rwb , sessionbean  );
						} catch(ActionErrorsException e) {
							throw new WebserviceException(-2);
						}
					} else if("REJECTREPORT".equals(request.getFunction())) {
						Integer reportId = request.getReportId();
						ReportWrapperBean rwb =  new ReportWrapperBean();
						new ReportHeaderBean();
						if(MIReportProcess.loadReport( null, reportId, rwb ) != null) {
							throw new WebserviceException(23);
						}
						try {
							MIReportProcess.rejectReport(rwb , sessionbean, true);
						} catch(ActionErrorsException e) {
							throw new WebserviceException(-2);
						}
						// After a rejection the form keeps the wrapper and is flagged to reload
						// favourites. Both persist on a form stored in the session.
						mif.setRwb(rwb);
						mif.setReloadFavourites(true);
					} else if("ASSIGNDEFAULTDASHBOARD".equals(request.getFunction())) {
						assignDefaultDashboardToGroup(request, response, messages, overrideOrgId, sessionbean);
					} else if("DELETEREPORT".equals(request.getFunction())) { 
						Integer reportId = request.getReportId();
						Integer userId = sessionbean.getPrsnBean().getIpPerson();
						// The report may be given by id, or else by the first parameter passed to
						// loadReportHeader. Any error in that lookup is ignored and leads to code
						// 23.
						if(reportId == null){
							try{
							ReportHeaderBean reportHeader = ReportHeaderProcess.loadReportHeader(null, request.getParameters()[0]);
							if(reportHeader != null)
								reportId = reportHeader.getReportId();
							}catch(Exception ex){
							}
						}
						if(reportId == null)
							throw new WebserviceException(23);
						
						if(userId == null)
							throw new WebserviceException(8);
						
						// The header is loaded again to confirm that the report exists before
						// deleteReport runs as the caller in the effective org.
						ReportHeaderBean loadReportHeader = MIReportProcess.loadReportHeader(null, reportId);
						if(loadReportHeader == null)
							throw new WebserviceException(23);
						
						if(MIReportProcess.deleteReport(reportId, userId, com.brinorix.util.Const.UNO, overrideOrgId) != null) {
							throw new WebserviceException(-2);
						}
					} else if("DELETEVIEW".equals(request.getFunction())) {
						Integer viewId = null;
						ViewCache vc = ViewCache.getInstance();
						try {
							// The first parameter is tried as a numeric id and then as a reference
							// passed to getReportView. Both failures are ignored, and a view that
							// is still unresolved gives code 44.
							viewId = Integer.parseInt(request.getParameters()[0]);
						}catch(Exception e) {
							//Try reference
						}
						if(viewId == null){
							try{
								ReportViewBean viewBean = vc.getReportView(null, request.getParameters()[0]);
								if(viewBean != null)
									viewId = viewBean.getViewId();
								}catch(Exception ex){
								}
						}
						Integer userId = sessionbean.getPrsnBean().getIpPerson();
						Integer orgId = overrideOrgId;
						String accessCode = "";
						if(viewId == null)
							throw new WebserviceException(44);
						
						if(userId == null)
							throw new WebserviceException(8);
						
						ReportViewBean viewBean = vc.getReportView(null, viewId);
						if(viewBean == null)
							throw new WebserviceException(44);
						
						if(MIViewProcess.deleteView(null, viewBean.getViewId(), userId, orgId, accessCode, null)  != null) {
							throw new WebserviceException(-2);
						}
					} else if("DELETECATEGORY".equals(request.getFunction())) { 
						deleteCategory( request, response, messages, overrideOrgId, sessionbean );
					} else if("DELETESOURCE".equals(request.getFunction())) { 
						// DELETESOURCE needs a numeric source id. A source that is missing, or
						// whose access code is already DELETED, gives code 45.
						Integer sourceId = null;
						try {
							sourceId = Integer.parseInt(request.getParameters()[0]);
						}catch(Exception e) {
						}
						Integer userId = sessionbean.getPrsnBean().getIpPerson();
						Integer orgId = overrideOrgId;
						String accessCode = "";
						if(sourceId == null)
							throw new WebserviceException(45);
						
						if(userId == null)
							throw new WebserviceException(8);
						
						ReportViewSourceBean source = ViewCache.getInstance().getSourceBean( null, sourceId );
						if(source == null || "DELETED".equals(source.getAccessCode()))
							throw new WebserviceException(45);
						
						Set<Integer> excludeReports = null;
						if(MIReportProcess.deleteSource(null, sourceId, null, userId, orgId, accessCode, null, excludeReports)  != null) {
							throw new WebserviceException(-2);
						}
					} else if("DELETETAB".equals(request.getFunction())) { 
						Integer tabId = request.getDashboardTabId();
						Integer userId = sessionbean.getPrsnBean().getIpPerson();
						// The tab id comes from the request or, if absent, from the UUID in the
						// first parameter. A tab that cannot be found gives code 35.
						if(tabId == null && request.getParameters()!=null && request.getParameters().length > 0) {
							ReportGroupBean tab = DashboardProcess.loadTabDefinitionByUUID(null, request.getParameters()[0]);
							if(tab != null)
								tabId = tab.getGroupId(); 
						}
						if(tabId == null)
							throw new WebserviceException(35);
						
						if(userId == null)
							throw new WebserviceException(8);
						
						ReportGroupBean tab = DashboardProcess.loadReportGroup(tabId);
						if(tab == null)
							throw new WebserviceException(35);
						
						if(DashboardProcess.deleteCorpTab(tabId, sessionbean) != null) {
							throw new WebserviceException(-2);
						}
					} else if ("GETCONTENT".equals(request.getFunction())) {
						ExportDependencyProcess exportProcess = new ExportDependencyProcess();
						mif.setIpOrg(overrideOrgId);
						mif.setIpPrimaryOrg(sessionbean.getOrgBean().getIpOrg());
						// The export form is populated for the effective org, and a failure gives
						// code -2. The requested content kinds are then converted to
						// ContentResource entries.
						errors = exportProcess.populateExportForm(mif, sessionbean);
						if (errors != null){
							throw new WebserviceException(-2);
						}						
						ArrayList<String> contents = new ArrayList<String>();
						// With no parameters all five kinds are returned. Names are trimmed and
						// upper-cased, so " reports " works. SOURCES and GROUPS are accepted as
						// aliases for DATASOURCES and DASHBOARDS, and unknown names are ignored.
						if(request.getParameters()==null || request.getParameters().length == 0) {
							contents.add("CATEGORIES");
							contents.add("DATASOURCES");
							contents.add("VIEWS");
							contents.add("DASHBOARDS");
							contents.add("REPORTS");
						} else {
							String token = null;
							for(String parameter : request.getParameters()) {
								if(parameter == null)
									continue;
								token = parameter.trim().toUpperCase();
								contents.add(token);
							}
						}
						ArrayList<ContentResource> resources = new ArrayList<ContentResource>();
						if(contents.contains("CATEGORIES")) {
							resources.addAll(exportProcess.convertContent(mif.getCategories()));
						}
						if(contents.contains("DATASOURCES") || contents.contains("SOURCES")) {
							resources.addAll(exportProcess.convertContent(mif.getDataSourceList().values()));
						}
						if(contents.contains("VIEWS")) {
							resources.addAll(exportProcess.convertContent(mif.getReportViewList()));
						}
						if(contents.contains("DASHBOARDS") || contents.contains("GROUPS")) {
							resources.addAll(exportProcess.convertContent(mif.getCorpTabList()));
						}
						if(contents.contains("REPORTS")) {
							resources.addAll(exportProcess.convertContent(mif.getSearchResults()));
						}
						response.setContentResources(resources.toArray(new ContentResource[0]));
					} else if("GETCATEGORIES".equals(request.getFunction()) || "GETDRAFTCATEGORIES".equals(request.getFunction())) {
						mif.setIpOrg(overrideOrgId);
						mif.setIpPrimaryOrg(sessionbean.getOrgBean().getIpOrg());
						ExportDependencyProcess exportProcess = new ExportDependencyProcess();
						// Every category is loaded with a language info that has no language.
						// GETCATEGORIES keeps only OPEN categories and GETDRAFTCATEGORIES keeps
						// only DRAFT ones.
						errors = MIAdminProcess.loadCategories(mif, new LanguageInfoImpl(null, false), sessionbean);
						if (errors != null){
							throw new WebserviceException(-2);
						}
						ArrayList<ContentManagementBean> categories = new ArrayList<ContentManagementBean>();
						for(ContentManagementBean category : mif.getCategories()) {
							if("GETCATEGORIES".equals(request.getFunction())) {
								if("OPEN".equals(category.getStatusCode())) {
									categories.add(category);
								}
							} else if("GETDRAFTCATEGORIES".equals(request.getFunction())) {
								if("DRAFT".equals(category.getStatusCode())) {
									categories.add(category);
								}
							}
						}
						ArrayList<ContentResource> resources = new ArrayList<ContentResource>();
						resources.addAll(exportProcess.convertContent(categories));
						response.setContentResources(resources.toArray(new ContentResource[0]));
					} else if("GETIDFORUUID".equals(request.getFunction())) {
						if(request.getParameters() == null) {
							messages.add("Parameter Array Not Set");
							throw new WebserviceException(47);
						}
						// The second parameter optionally narrows the resource type. The id is set
						// on the response before the null check, so a failure with code 46 still
						// carries a null entity id.
						String uuid = request.getParameters()[0];
						String resourceType = null;
						if(request.getParameters().length > 1) {
							resourceType = request.getParameters()[1];
						}
						
						Integer entityId = ExportDependencyProcess.findIDForUUID(uuid, resourceType);
						response.setEntityId(entityId);
						if(entityId == null) {
							throw new WebserviceException(46);
						}
					} else if ("GETEXPORTDEPENDENCIES".equals(request.getFunction())) {
						ExportDependencyProcess exportProcess = new ExportDependencyProcess();
						mif.setIpOrg(overrideOrgId);
						mif.setIpPrimaryOrg(sessionbean.getOrgBean().getIpOrg());
						exportProcess.populateExportForm(mif, sessionbean);
						Map deps = new HashMap<>();
						for(int resourceIndex = 0; resourceIndex<request.getContentResources().length; resourceIndex++) {
							ContentResource resource = request.getContentResources()[resourceIndex];
							// Report, view and dashboard resources sent only by UUID get their id
							// filled in first. The dependencies of each resource are then merged
							// into one map, so a dependency shared by two resources appears once.
							if(resource.getResourceId() == null && resource.getResourceUUID() != null && ("REPORT".equals(resource.getResourceType()) || "VIEW".equals(resource.getResourceType()) 
									|| "DASHBOARD".equals(resource.getResourceType()))) {
								resource.setResourceId(ExportDependencyProcess.findIDForUUID(resource.getResourceUUID(), resource.getResourceType()));
							}
							String representation = exportProcess.mapRepresentation(request.getContentResources()[resourceIndex]);
							if(representation != null) {
								Map dependencies = exportProcess.getDependencies(mif, representation, sessionbean);
								if(dependencies != null)
									deps.putAll(dependencies);
							}
						}
						response.setContentResources((ContentResource[]) exportProcess.mapRepresentationToContentResource(deps.values(), mif).values().toArray(new ContentResource[0]));
					}else if ("EXPORTCONTENT".equals(request.getFunction())) {
						ExportDependencyProcess exportProcess = new ExportDependencyProcess();
						mif.setIpOrg(overrideOrgId);
						mif.setIpPrimaryOrg(sessionbean.getOrgBean().getIpOrg());
						exportProcess.populateExportForm(mif, sessionbean);
						// The form's export items are replaced with the representations of the
						// requested resources. The V4 export XML is returned as a UTF-8 attachment
						// keyed EXPORTXML, and export errors give code 40.
						mif.getExportItems().clear();
						for(int resourceIndex = 0; resourceIndex<request.getContentResources().length; resourceIndex++) {
							String representation = exportProcess.mapRepresentation(request.getContentResources()[resourceIndex]);
							mif.getExportItems().add(representation);
						}						
						StringBuffer exportBuff = new StringBuffer();
						errors = V4ExportProcess.exportAdminItems(null, mif, exportBuff, sessionbean);
						if (errors != null){
							throw new WebserviceException(40);
						}
						ReportBinaryObject exportData = new ReportBinaryObject();
						exportData.setContentType("text/xml");
						exportData.setData(exportBuff.toString().getBytes("UTF-8"));
						exportData.setKey("EXPORTXML");
						response.setBinaryAttachments(new ReportBinaryObject[]{exportData});
					}else if ("GETIMPORTCONTENT".equals(request.getFunction())) {
						if(request.getParameters() == null )
							throw new WebserviceException(41);
						// The first parameter is base64 XML. It is decoded, checked for version,
						// parsed and listed, and nothing is imported here. A null parameter array
						// gives code 41.
						String importXML = Base64.decodeToUTF8String(request.getParameters()[0]);
						VirtualFormFile importData = new VirtualFormFile(importXML.getBytes("UTF-8"));
						mif.setUpload(importData);
						mif.setIpOrg(overrideOrgId);
						mif.setIpPrimaryOrg(sessionbean.getOrgBean().getIpOrg());

						// Only an unknown, future-major or future-minor version is rejected, with
						// code 42. Every other result of the version check continues.
						MIReportExportImportProcess.ImportVersionCheck versionCheck = MIReportExportImportProcess.checkImportVersion(importData);
						switch (versionCheck) {
						case VERSION_UNKNOWN:
						case VERSION_MAJOR_FUTURE:
						case VERSION_MINOR_FUTURE:
							throw new WebserviceException(42);
						}


						try {
							ImportUtil importUtil = MIReportExportImportProcess.parseImportFile(mif.getUpload());
							mif.setImportUtil(importUtil);
							if(importUtil instanceof ImportUtilV4) {
								((ImportUtilV4)importUtil).initialiseImport(mif);
							}
						} catch (ActionErrorsException e) {
							throw new WebserviceException(-2);
						}

						// An import that parses but holds no objects fails with code 43.
						if(mif.getImportUtil().getImportObjects().size() ==0)
							throw new WebserviceException(43);

						ExportDependencyProcess exportProcess = new ExportDependencyProcess();
						ArrayList<ContentResource> resources = exportProcess.convertContent(mif.getImportUtil().getImportObjects());
						response.setContentResources(resources.toArray(new ContentResource[0]));
					}else if ("TESTIMPORTCONTENT".equals(request.getFunction()) || "TESTIMPORTCONTENTNOVALIDATION".equals(request.getFunction()))    {
						// The import is validated without being performed. The options are applied
						// as in IMPORTCONTENT, then validateImport fills a map whose ActionErrors
						// values become ImportIssues.
						if(request.getParameters() == null )
							throw new WebserviceException(41);

						mif.setIpOrg(overrideOrgId);
						mif.setIpPrimaryOrg(sessionbean.getOrgBean().getIpOrg());
						String importXML = Base64.decodeToUTF8String(request.getParameters()[0]);
						VirtualFormFile importData = new VirtualFormFile(importXML.getBytes("UTF-8"));
						mif.setUpload(importData);

						MIReportExportImportProcess.ImportVersionCheck versionCheck = MIReportExportImportProcess.checkImportVersion(importData);
						switch (versionCheck) {
						case VERSION_UNKNOWN:
						case VERSION_MAJOR_FUTURE:
						case VERSION_MINOR_FUTURE:
							throw new WebserviceException(42);
						}


						try {
							ImportUtil importUtil = MIReportExportImportProcess.parseImportFile(mif.getUpload());
							mif.setImportUtil(importUtil);
							if(importUtil instanceof ImportUtilV4) {
								((ImportUtilV4)importUtil).initialiseImport(mif);
							}
						} catch (ActionErrorsException e) {
							throw new WebserviceException(-2);
						}

						if(mif.getImportUtil().getImportObjects().size() ==0)
							throw new WebserviceException(43);

						if(request.getImportOptions() != null) {
							// Plain PASSWORD1 values are encrypted and renamed PASSWORDENC before
							// the options are applied, so the import receives only the encrypted
							// form.
							parseSourcePasswords(request.getImportOptions());

							for(int itemOptionIndex = 0; itemOptionIndex < request.getImportOptions().length; itemOptionIndex++) {
								ImportOption option = request.getImportOptions()[itemOptionIndex];
								// Sub-options are stored under the key "index|optionKey". Item 2
								// with option "FILTER|5" becomes "2|FILTER|5". Other options are
								// set by item index.
								if(isSubOption(option.getOptionKey())) {
									mif.getImportUtil().setKeyedSubOption(option.getItemIndex() + "|" + option.getOptionKey(), option.getOptionValue());
								} else {
									mif.getImportUtil().setOption(option.getItemIndex(), option.getOptionKey(), option.getOptionValue());
								}
							}
						}

						ExportDependencyProcess exportProcess = new ExportDependencyProcess();
						ArrayList<ContentResource> resources = exportProcess.convertContent(mif.getImportUtil().getImportObjects());
						response.setContentResources(resources.toArray(new ContentResource[0]));
						HashMap<String, Object> hm = new HashMap<String,Object>();
						// The NOVALIDATION variant sets skip-data-source-validation here, after
						// initialiseImport. IMPORTCONTENTNOVALIDATION sets it before
						// initialiseImport.
						if(mif.getImportUtil() instanceof ImportUtilV4 && "TESTIMPORTCONTENTNOVALIDATION".equals(request.getFunction()))
							((ImportUtilV4)mif.getImportUtil()).setSkipDataSourceValidation(true);

						mif.getImportUtil().validateImport(null, hm);

						ArrayList<ImportIssue> allIssues = new ArrayList<ImportIssue>();
						if(hm != null) {
							for(String key : hm.keySet()) {
								log.debug("Result: " + key + ", " + hm.get(key));
								if(hm.get(key) instanceof ActionErrors) {
									ActionErrors issueErrors = (ActionErrors)hm.get(key);
									Iterator<String> errorsIt = issueErrors.properties();
									ImportIssue issue = new ImportIssue();
									ArrayList<ImportIssueElement> elements = new ArrayList<ImportIssueElement>();
									while(errorsIt.hasNext()) {
										String erKey = errorsIt.next();
										// Error keys that start with IMPORT carry the import
										// object index after the six-character prefix. "IMPORT3"
										// links the issue to import object 3.
										if(erKey.startsWith("IMPORT")) {
											issue.setResource(exportProcess.convertContent(mif.getImportUtil().getImportObject(Integer.parseInt(erKey.substring(6)))));
										}
										Iterator<ActionMessage> itActionMessages = issueErrors.get(erKey);
										while(itActionMessages.hasNext()) {
											ActionMessage entry = itActionMessages.next();
											log.debug("Message: " + erKey + " : " + UtilString.getResourceString(entry.getKey(), entry.getValues()));
											ImportIssueElement element = new ImportIssueElement();
											element.setMessageKey(entry.getKey());
											// Message values are copied as strings for the caller.
											// The rendered text uses the resource string for the
											// key with the same values.
											if(entry.getValues() != null)
												element.setMessageComponents(objectsToStrings(entry.getValues()));
											element.setRenderedMessage(UtilString.getResourceString(entry.getKey(), entry.getValues()));
											elements.add(element);
										}
									}
									issue.setIssueElements(elements.toArray(new ImportIssueElement[0]));
									allIssues.add(issue);
								}
							}
						}
						response.setImportIssues(allIssues.toArray(new ImportIssue[0]));
					}else if ("IMPORTCONTENT".equals(request.getFunction()) || "IMPORTCONTENTNOVALIDATION".equals(request.getFunction()))    {
						// The import is performed with importAdminItems after the same decode,
						// version check, parse and option steps as the test functions. Any errors
						// give code -2.
						if(request.getParameters() == null )
							throw new WebserviceException(41);

						mif.setIpOrg(overrideOrgId);
						mif.setIpPrimaryOrg(sessionbean.getOrgBean().getIpOrg());
						String importXML = Base64.decodeToUTF8String(request.getParameters()[0]);
						VirtualFormFile importData = new VirtualFormFile(importXML.getBytes("UTF-8"));
						mif.setUpload(importData);

						MIReportExportImportProcess.ImportVersionCheck versionCheck = MIReportExportImportProcess.checkImportVersion(importData);
						switch (versionCheck) {
						case VERSION_UNKNOWN:
						case VERSION_MAJOR_FUTURE:
						case VERSION_MINOR_FUTURE:
							throw new WebserviceException(42);
						}

						try {
							ImportUtil importUtil = MIReportExportImportProcess.parseImportFile(mif.getUpload());
							mif.setImportUtil(importUtil);
							if(importUtil instanceof ImportUtilV4) {
								if("IMPORTCONTENTNOVALIDATION".equals(request.getFunction())) {
									((ImportUtilV4)importUtil).setSkipDataSourceValidation(true);
								}
								((ImportUtilV4)importUtil).initialiseImport(mif);
							}
						} catch (ActionErrorsException e) {
							throw new WebserviceException(-2);
						}

						if(mif.getImportUtil().getImportObjects().size() ==0)
							throw new WebserviceException(43);

						if(request.getImportOptions() != null) {
							parseSourcePasswords(request.getImportOptions());

							for(int itemOptionIndex = 0; itemOptionIndex < request.getImportOptions().length; itemOptionIndex++) {
								ImportOption option = request.getImportOptions()[itemOptionIndex];
								if(isSubOption(option.getOptionKey())) {
									mif.getImportUtil().setKeyedSubOption(option.getItemIndex() + "|" + option.getOptionKey(), option.getOptionValue());
								} else {
									mif.getImportUtil().setOption(option.getItemIndex(), option.getOptionKey(), option.getOptionValue());
								}
							}
						}


						errors = MIReportExportImportProcess.importAdminItems(null, mif, sessionbean, null);
						if (errors != null){
							throw new WebserviceException(-2);
						}

					} else if("EXPORTTRANSLATIONALL".equals(request.getFunction())){
						TranslationProcess tp = new TranslationProcess();
						mif.setIpOrg(overrideOrgId);
						mif.setIpPrimaryOrg(Const.UNO);
						// Every translation language of the org is loaded and also used as the
						// selection, so all of them are exported. The file comes back
						// base64-encoded with its content type and name.
						tp.loadLanguages(mif.getTranslationLanguages(),overrideOrgId);
						mif.setSelectList(new ArrayList<>(mif.getTranslationLanguages()));
						tp.loadInformationForExport(mif, mif.getIpPrimaryOrg(), overrideOrgId);
						PDFBean pdf = null;
						try{
							pdf = tp.exportTranslation(mif, "ALL", sessionbean, overrideOrgId);
						}catch(Exception ex){
							log.error("Error: " + ex );
							ex.printStackTrace();
							throw new WebserviceException(-2);
						}
						response.setContentType(pdf.getContentType());
						response.setFileName(pdf.getFilename());
						response.setBinaryData(Base64.encodeBytes(pdf.getData()));
					} else if("IMPORTTRANSLATION".equals(request.getFunction())){
						// The CSV is read from the raw binaryData bytes, not from base64
						// parameters. Empty or missing data gives code 43.
						if(request.getBinaryData() == null || request.getBinaryData().length == 0)
							throw new WebserviceException(43);

						ByteArrayInputStream bais = new ByteArrayInputStream(request.getBinaryData());
	
						CSVDecoder cvs = new CSVDecoder(bais, true, true);
						errors = new TranslationProcess().uploadFile( mif, overrideOrgId, cvs );
						if (errors != null){
							throw new WebserviceException(-2);
						}
					} else if("METADATASQLQUERY".equals(request.getFunction())){
						// The query function fails with code 49 unless it is enabled, and with 47
						// without a query. The first parameter is an optional source password.
						// When configuration requires a password and none is sent, the call fails
						// with code 50.
						if(!isQueryWebServiceEnabled()){
							String exceptionMessage = "Query Webservice not enabled.";
							messages.add(exceptionMessage);
							throw new WebserviceException(49);
						}

						if(request.getQuery() == null) {
							throw new WebserviceException(47);
						}

						String password = null;
						if(request.getParameters() != null && request.getParameters().length > 0) {
							password = request.getParameters()[0];
						}

						if(password == null && isQueryWebservicePasswordRequired())  {
							String exceptionMessage = "Password not set.";
							messages.add(exceptionMessage);
							throw new WebserviceException(50);
						}

						response.setQueryResults(executeDBQuery(password, request.getQuery(),messages));
					} else {
						// The unknown name is added to the messages, but the messages are set on
						// the response only on success, so a caller sees only code 20.
						String exceptionMessage =  "Unknown Or Unsupported Request: " + request.getFunction();
						messages.add(exceptionMessage);
						throw new WebserviceException(20);
					}
				} else {
					// The four report-list functions load the target user's reports through a
					// session generated for that user. A person is required, or the call fails
					// with code 3.
					if (request.getPerson() == null)
						throw new WebserviceException(3);
					String usertofind = request.getPerson().getUserId();
					Integer found = null;
					if (request.getPerson().getUserId().equals(sessionbean.getUserid())) {
						found = sessionbean.getPrsnBean().getIpPerson();
					} else
						found = findUser(null, usertofind, request.getOrgId());
					if (found == null) {
						log.debug("Could not find user associated with " + usertofind);
						messages.add("Could not find user associated with " + usertofind);
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
					AdministrationPerson newperson = getUser(null, found, request.getOrgId(), messages);
					if (newperson == null) {
						log.debug("Could not load user associated with id " + found);
						messages.add("Could not load user associated with id " + found);
						response.setStatusCode("FAILURE");
						throw new WebserviceException(8);
					}
					newperson.setUserId(usertofind);
					response.setPerson(newperson);
					SessionBean sb = generateSession(null, request.getOrgId(), overrideOrgId, found, null);
					if (LogonProcess.refreshUserAccess(null, sb) != null) {
						log.debug("Could not load user access for user with id " + found);
						messages.add("Could not load user access for user with id " + found);
						response.setStatusCode("FAILURE");
						throw new WebserviceException(10);
					}
					mif.setIpPrimaryOrg(sb.getOrgBean().getIpOrg());
					mif.setIpOrg(sb.getPersonSearchIpOrg());
					mif.setIpPerson(found);
					Set<Integer> reportIds = null;
					// GETUSERREPORT limits the load to one report id and fails with code 47 when
					// none is sent. The other three pass null and get the full list.
					if (request.getFunction().equals("GETUSERREPORT")) {
						if (null == request.getReportId())
							throw new WebserviceException("ReportId not supplied", 47);
						reportIds = new HashSet<Integer>();
						reportIds.add(request.getReportId());
					}
					if (MIReportProcess.loadReports(mif, sb, reportIds) != null) {
						log.debug("Could not load report list for user with id " + found);
						messages.add("Could not load report list for user with id " + found);
						response.setStatusCode("FAILURE");
						throw new WebserviceException(11);
					}
					Iterator<ReportHeaderBean> iterator = mif.getReportList().iterator();
					ArrayList<AdministrationReport> temparraylist = new ArrayList<AdministrationReport>();
					RptUsageTask rtask = RptUsageTask.getInstance();
					// The person's language code, when given, is set on the generated session
					// before the translation cache is taken.
					String lang = sb.getPreferredLanguage();
					if (request.getPerson().getLanguageCode() != null)
						lang = request.getPerson().getLanguageCode();
					sb.setPreferredLanguage(lang);
					TranslationCache tc = TranslationCache.getInstance(sb);
					while (iterator.hasNext()) {
						ReportHeaderBean rhb = iterator.next();
						ReportDefinitionBean rdb = rdc.getReportDefinition(rhb.getReportId());
						/* only map chart types are reported as the chart type code */
						String chartmapType = null;
						// Only the first chart of type GISGMAP or GMAP counts. A report with no
						// such chart leaves chartmapType null.
						for (ChartObject chartObject : rdb.getChartObjects().values()) {
							String chartType = chartObject.getChart().getChartType();
							if ("GISGMAP".equals(chartType) || "GMAP".equals(chartType)) {
								chartmapType = chartType;
								break;
							}
						}
						/*
						 * Header and footers aren't shown; the draft filter
						 * depends on the function, and API reports only
						 * for GETUSERREPORTS
						 */
						if ("HEADERFOOTER".equals(rhb.getDisplayMethodCode()))
							continue;
						// The filters depend on the function. GETUSERREPORTS drops drafts and
						// reports without an execution object. GETALLUSERREPORTS drops only
						// drafts. GETUSERDRAFTREPORTS keeps only drafts. GETUSERREPORT applies
						// only the header/footer filter.
						if (request.getFunction().equals("GETUSERREPORTS") && "DRAFT".equals(rhb.getReportStatusCode()))
							continue;
						if (request.getFunction().equals("GETALLUSERREPORTS") && "DRAFT".equals(rhb.getReportStatusCode()))
							continue;
						if (request.getFunction().equals("GETUSERDRAFTREPORTS") && !"DRAFT".equals(rhb.getReportStatusCode()))
							continue;
						if (request.getFunction().equals("GETUSERREPORTS") && (rhb.getExecutionObjectName() == null || rhb.getExecutionObjectName().equals("")))
							continue;
						AdministrationReport newreport = new AdministrationReport();
						newreport.setReportId(rhb.getReportId());
						newreport.setReportUUID(rhb.getPublishUUID());
						newreport.setExecutionObject(rhb.getExecutionObjectName());
						newreport.setReportDescription(tc.getReportDescription(rhb.getPublishUUID(), rhb.getReportDescription()));
						newreport.setReportName(tc.getReportName(rhb.getPublishUUID(), rhb.getReportName()));
						String subCatDesc = oc.getOrgRefCodeDesc(rhb.getIpOrg(), "RPTSUBCATEGORY", rhb.getSubCategoryCode());
						String translatedCat = tc.getReportSubCategoryCode(rhb.getSubCategoryCode(), 
								rhb.getIpOrg(), subCatDesc);
						newreport.setReportSubCategory(translatedCat);
						String catDesc = oc.getOrgRefCodeDesc(rhb.getIpOrg(), "RPTCATEGORY", rhb.getCategoryCode());
						translatedCat = tc.getReportCategoryCode(rhb.getSubCategoryCode(), 
								rhb.getIpOrg(), catDesc);
						newreport.setReportCategory(translatedCat);
						newreport.setAuthoringMode(rhb.getActionFamilyCode());
						String rtemplate = rhb.getReportTemplateCode();
						if("REPORTANDCHART".equals(rtemplate) && !rdb.hasUsableChart())
							rtemplate = "REPORT";
						newreport.setReportTemplate(rtemplate);
						newreport.setDataOutput(rhb.getDataOutputCode());
						newreport.setLastModifiedDate(rhb.getLastModifiedDate());
						newreport.setLastModifierId(rhb.getIpLastModifier());
						newreport.setPublishDate(rhb.getPublishDate());
						newreport.setViewId(rhb.getViewId());
						newreport.setAverageRunTime(rhb.getAverageRunTime());
						newreport.setLastRunTime(rhb.getLastRunTime());
						newreport.setDashboardEnabled("DASHBOARD".equals(rhb.getDisplayMethodCode()) || "PERSONALDASHBOARD".equals(rhb.getDisplayMethodCode()));
						newreport.setRoleCode(rhb.getRoleCode());
						newreport.setChartTypeCode(chartmapType);
						newreport.setUsage(BigDecimal.valueOf(rtask.calculateReportUsage(rhb)).intValue());
						temparraylist.add(newreport);
					}
					AdministrationReport temparray[] = new AdministrationReport[temparraylist.size()];
					temparraylist.toArray(temparray);
					loadReportMetaData(temparray);
					response.setReports(temparray);
				}
			}
			// The completion message, and with it the message list, is set only on success.
			// Failure paths leave the response's messages unset.
			messages.add("Web Service Request Complete");
			String[] actualmessages = new String[messages.size()];
			messages.toArray(actualmessages);
			response.setMessages(actualmessages);
			// Only a PENDING status becomes SUCCESS. Error code 0 and the session id are set on
			// every path that reaches this point, including branches that set FAILURE without
			// throwing.
			if (response.getStatusCode().equals("PENDING")) {
				response.setStatusCode("SUCCESS");
			}
			response.setErrorCode(new Integer(0));
			response.setSessionId(sessionId);
		} catch (WebserviceException e) {
			// Each WebserviceException ends here. Its code and FAILURE are put on the response,
			// which is then returned normally rather than thrown.
			log.info("WebserviceException caught: " + e.getErrorCode() + "(" + e.getErrorString() + ")");
			response.setErrorCode(new Integer(e.getErrorCode()));
			response.setStatusCode("FAILURE");
			e.printStackTrace();
		} catch (RemoteException e) {
			log.info("Throwing RemoteException: " + e);
			throw e;
		} catch (java.lang.Throwable tr) {
			// Any other error, including runtime exceptions, is logged and wrapped in a
			// RemoteException with a generic message.
			log.error("Error exporting data: " + tr);
			tr.printStackTrace();
			throw new RemoteException("Error exporting data");
		} finally {
			// This runs on every path. A null session id means no session was created or reused,
			// so there is nothing to release.
			this.unregisterRequest();
			if (sessionId != null) {
				wss.markSessionInUse(sessionId, false);
			}
		}
		log.debug("remoteAdministrationCall() completed with status: " + response.getStatusCode());
		return response;
	}

	/** Returns the chart type of the first Google map chart ("GISGMAP" or "GMAP") in the report, or null if there is none */
	private String getMapType(ReportDefinitionCache reportDefCache, ReportHeaderBean viewBean)
	{
		// The first match in the chart map's iteration order wins. A definition with no chart
		// objects returns null.
		String mapType = null;
		for (ChartObject co : reportDefCache.getReportDefinition(viewBean.getReportId()).getChartObjects().values())
		{
			String dc = co.getChart().getChartType();
			if ("GISGMAP".equals(dc) || "GMAP".equals(dc))
			{
				mapType = dc;
				break;
			}
		}
		return mapType;
	}

	/**
	 * Executes the specified SQL statement. If a sourcePassword is given, the statement runs against a connection built
	 * from the default source's details with that password; otherwise it runs against the default connection. For a
	 * SELECT the selected rows are returned; for any other statement a single row holding the update count is returned
	 * and the change is committed.
	 * 
	 * @param sourcePassword - The password for the source connection, or null to use the default connection
	 * @param sql - The sql to run
	 * @param messages - An ArrayList for any error messages to be returned
	 * @return The rows for any data that is selected by the SQL query.
	 * @throws WebserviceException
	 */
	private ReportRow[] executeDBQuery(String sourcePassword, String sql, ArrayList<String> messages) throws WebserviceException
	{
		// The rows collected here are returned as a ReportRow array. A SELECT with no rows gives
		// an empty array.
		DBAction action = null;
		ArrayList rows = new ArrayList();
		try
		{
			if (sourcePassword != null)
			{
				// Construct a ViewSource bean to pass in to the DBAction
				ReportViewSourceBean viewSourceBean = new ReportViewSourceBean();
				// The URL, user and driver of the default source 0 are combined with the given
				// password, which is encrypted by DBConnectionManager before it is set.
				viewSourceBean.setConnectionDriver(DBConnectionManager.getInstance().getSourceURL(Const.ZERO));
				viewSourceBean.setUserName(DBConnectionManager.getInstance().getSourceUsername(Const.ZERO));
				viewSourceBean.setDatabaseURL(DBConnectionManager.getInstance().getSourceURL(Const.ZERO));
				viewSourceBean.setConnectionDriver(DBConnectionManager.getInstance().getSourceDriverClass(Const.ZERO));
				viewSourceBean.setConnectionTypeCode("GENERICUSER");
				viewSourceBean.setConnectionMethodCode("JDBC");
				viewSourceBean.setPassword(DBConnectionManager.encryptPassword(sourcePassword));
				action = new DBAction(viewSourceBean);
			}
			else
				action = new DBAction("Webservice Meta-Data Query");

			action.setStmtString(sql);

			// SELECT is detected by prefix after trimming and lower-casing, so " Select ..." is
			// treated as a query. A statement that does not start with select, such as one
			// beginning WITH, takes the update path.
			if (sql.trim().toLowerCase().startsWith("select"))
			{
				ResultSet rs = action.doSelect();
				int numCols = rs.getMetaData().getColumnCount();

				while (rs.next())
				{
					// Each row is an array of column strings, one per column, and SQL NULL stays
					// null. JDBC columns are numbered from 1, hence i + 1.
					String[] row = new String[numCols];

					for (int i = 0; i < numCols; i++)
					{
						Object field = rs.getObject(i + 1);
						if (field != null)
							row[i] = field.toString();
					}

					ReportRow reportRow = new ReportRow();
					reportRow.setDataValue(row);
					rows.add(reportRow);
				}
			}
			else
			{
				// A statement that is not a select returns a single row holding the update count
				// as text, such as ["3"], and is then committed.
				int noUpdates = action.doUpdate();
				// Return a ReportRow with the number of updates
				ReportRow reportRow = new ReportRow();
				String[] updateStr =
				{ Integer.toString(noUpdates) };
				reportRow.setDataValue(updateStr);
				rows.add(reportRow);

				action.commit();
			}
		}
		catch (Exception e)
		{
			messages.add("Error occured running SQL Query: " + e.getMessage());
			log.error("Error occured running SQL Query: " + e.getMessage());
			e.printStackTrace();
			throw new WebserviceException(-2);
		}
		finally
		{

			try
			{
				if (action != null)
					action.disconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return (ReportRow[]) rows.toArray(new ReportRow[0]);
	}

	/**
	 * Options are rewritten in place. Each PASSWORD1 key, in any case, has its value encrypted and
	 * its key renamed PASSWORDENC. If encryption fails the option is left unchanged and the
	 * failure is only logged.
	 */
	private void parseSourcePasswords(ImportOption[] importOptionSelections)
	{
		for (int i = 0; i < importOptionSelections.length; i++)
		{
			ImportOption option = importOptionSelections[i];
			if ("PASSWORD1".equalsIgnoreCase(option.getOptionKey()))
			{
				try
				{
					option.setOptionValue(DBConnectionManager.encryptPassword(option.getOptionValue()));
					option.setOptionKey("PASSWORDENC");
				}
				catch (Exception e)
				{
					log.error("Could not encrypt source password");
				}
			}
		}
	}

	private void loadReportMetaData(AdministrationReport[] reports) throws Exception
	{
		DBAction action = null;
		try
		{
			action = new DBAction();
			// The maps are used as sets of distinct view ids and modifier ids, so the batch
			// queries ask for each id once.
			HashMap userIds = new HashMap();
			HashMap viewIds = new HashMap();
			for (AdministrationReport rep : reports)
			{
				viewIds.put(rep.getViewId(), rep.getViewId());
				userIds.put(rep.getLastModifierId(), rep.getLastModifierId());
			}

			PersonManager personMgr = new PersonManager();
			ReportViewManager viewMgr = new ReportViewManager();

			boolean bFirst = true;
			OrgCache orgCache = OrgCache.getInstance();

			// "LF" means names are shown as "Last, First"
			if ("LF".equals(orgCache.getOrgParm(Const.UNO, "NAMEFORMAT")))
				bFirst = false;
			else
				bFirst = true;

			// Names and emails, then views, are read with two batch queries on one DBAction and
			// copied onto each report. Reports whose ids are not found keep their names unset.
			Map userDets = personMgr.selectNamesAndEmails(action, userIds.keySet());

			Map viewBeans = viewMgr.selectReportViewsById(action, viewIds.keySet());
			for (AdministrationReport rep : reports)
			{
				if (userDets.containsKey(rep.getLastModifierId()))
				{
					// With NAMEFORMAT "LF" a modifier appears as "Lee, Ann". Otherwise the name is
					// "Ann Lee".
					if (bFirst)
						rep.setLastModifierName((String) ((HashMap) userDets.get(rep.getLastModifierId())).get("FIRST") + " "
								+ (String) ((HashMap) userDets.get(rep.getLastModifierId())).get("LAST"));
					else
						rep.setLastModifierName((String) ((HashMap) userDets.get(rep.getLastModifierId())).get("LAST") + ", "
								+ (String) ((HashMap) userDets.get(rep.getLastModifierId())).get("FIRST"));
				}
				ReportViewBean bean = (ReportViewBean) viewBeans.get(rep.getViewId());
				if (bean != null)
				{
					rep.setViewName(bean.getViewName());
					rep.setViewDescription(bean.getViewDescription());
				}
			}
		}
		finally
		{

			try
			{
				if (action != null)
					action.disconnect();
			}
			catch (Exception e)
			{
				log.error(e, e);
			}
		}
	}

	/**
	 * Checks to see if the Yellowfin Licence is valid. Throws a WebServiceException if it is not valid.
	 * 
	 * @throws WebserviceException
	 */
	private void checkLicence() throws WebserviceException
	{
		// A failure to obtain the licence singleton is reported as code 9, the same code as an
		// invalid licence.
		LicenceControl licence = null;
		try
		{
			licence = LicenceControl.getInstance();
		}
		catch (Exception e)
		{
			throw new WebserviceException(9);
		}

		if (!licence.isValid())
			throw new WebserviceException(9);
	}

	/**
	 * The caller is authenticated against org 1 and checked for the WEBSERVICES function, then the
	 * column is added to the views of the source. For unsecured services a session for user 99 in
	 * org 1 is generated for registerRequest. No web-service session is created, and failures
	 * leave the messages unset.
	 */
	@Override
	public AdministrationServiceResponse addColumnToViews(String username, String password, Integer viewSourceId, String columnName,
			String columnType, String columnDefault) throws RemoteException
	{
		SessionBean svBean = null;
		AdministrationServiceResponse retResponse = new AdministrationServiceResponse();
		ArrayList messageList = new ArrayList();
		retResponse.setStatusCode("PENDING");
		try
		{
			checkLicence();
			if (!isUnSecureWebservice)
			{
				log.debug("Authenticating User: " + username);
				svBean = authenticate(null, username, password, new Integer(1), null, false, true, true);
				if (svBean == null)
				{
					log.debug("Failure authenticating user: " + username);
					retResponse.setStatusCode("FAILURE");
					messageList.add("Failure Authenticating User: " + username);
					throw new WebserviceException(1);
				}
				else
				{
					log.debug("Successfully authenticated user: " + username);
					messageList.add("Successfully Authenticated User: " + username);
				}
			}

			// Check if the user has access to the WEBSERVICES module
			boolean hasAccess = false;
			if (isUnSecureWebservice)
				hasAccess = true;
			else
			{
				// In secure mode svBean is non-null here, because a null result already threw code
				// 1.
				StaffMemberRoleBean svr = svBean.getCurrRole();
				if (svr != null)
					hasAccess = svr.hasFunction("WEBSERVICES");
			}
			if (!hasAccess)
			{
				log.debug("User does not have WEBSERVICES function");
				retResponse.setStatusCode("FAILURE");
				messageList.add("Authenticated User does not have access to WEBSERVICES function");
				throw new WebserviceException(2);
			}

			if (svBean == null)
				svBean = generateSession(null, new Integer(1), null, new Integer(99), null);

			registerRequest(svBean);

			// The column is added by source id. Its name, type and default are passed unchanged to
			// MIViewProcess.
			MIViewProcess.addColumnToViews(viewSourceId, columnName, columnType, columnDefault);

			messageList.add("Web Service Request Complete");

			String[] logMessage = new String[messageList.size()];
			messageList.toArray(logMessage);
			retResponse.setMessages(logMessage);

			retResponse.setStatusCode("SUCCESS");
			retResponse.setErrorCode(new Integer(0));
			log.debug("addColumnToViews() completed");
		}
		catch (WebserviceException wse)
		{
			log.info("WebserviceException caught: " + wse.getErrorCode() + "(" + wse.getErrorString() + ")");

			retResponse.setErrorCode(new Integer(wse.getErrorCode()));
			retResponse.setStatusCode("FAILURE");
		}
		catch (RemoteException rex)
		{
			log.info("Throwing RemoteException: " + rex);
			throw rex;
		}
		catch (Exception e)
		{
			log.error("Exception caught: " + e, e);
			e.printStackTrace();
			throw new RemoteException("Error calling web service: " + e, e);
		}
		finally
		{
			unregisterRequest();
		}
		return retResponse;
	}

	@Override
	public AdministrationServiceResponse addColumnToViews(String username, String password, String sourceCode, String columnName,
			String columnType, String columnDefault) throws RemoteException
	{
		AdministrationServiceResponse retResponse = null;
		DBAction action = null;
		try
		{
			// The source code is resolved to its id on a separate connection before delegating. An
			// unknown code fails with code 30 before any authentication. This connection stays
			// open until the delegate returns.
			action = new DBAction();
			ReportViewSourceBean srcBean = new ReportViewSourceManager().selectReportViewSource(action, sourceCode);
			if (srcBean == null)
				throw new WebserviceException(30);

			retResponse = addColumnToViews(username, password, srcBean.getSourceId(), columnName, columnType, columnDefault);
		}
		catch (WebserviceException wse)
		{
			log.info("WebserviceException caught: " + wse.getErrorCode() + "(" + wse.getErrorString() + ")", wse);

			// A failure here builds a new response that carries only the code and FAILURE, with no
			// messages.
			retResponse = new AdministrationServiceResponse();
			retResponse.setErrorCode(new Integer(wse.getErrorCode()));
			retResponse.setStatusCode("FAILURE");
		}
		catch (RemoteException rex)
		{
			log.info("Throwing RemoteException: " + rex, rex);
			throw rex;
		}
		catch (Exception e)
		{
			log.error("Exception caught: " + e, e);
			e.printStackTrace();
			throw new RemoteException("Error calling web service: " + e, e);
		}
		finally
		{
			try
			{
				if (action != null)
					action.disconnect();
			}
			catch (Exception e)
			{
				log.error(e, e);
			}
		}
		return retResponse;
	}

	/**
	 * Every active role that differs from the new one is end-dated. The new role is inserted from
	 * today until HIGH_DATE unless the user already holds it. With active roles A and B and new
	 * role B, A is end-dated, B is kept, nothing is inserted and prevRole is "A".
	 */
	private void updateRole(Integer userId, Integer orgRef, String role) throws Exception
	{
		DBAction action = null;
		try
		{
			action = new DBAction();
			StaffMemberRoleManager manager = new StaffMemberRoleManager();
			StaffMemberRoleBean bean = null;

			Date sysDate = new Date(System.currentTimeMillis());
			ArrayList currRoles = manager.selectStaffMemberRoles(action, orgRef, userId, orgRef);
			boolean alreadyHasRole = false;
			String prevRole = "";
			for (int i = 0; i < currRoles.size(); i++)
			{
				bean = (StaffMemberRoleBean) currRoles.get(i);
				// Roles whose end date is before today are ignored, so past roles are neither
				// compared nor end-dated again.
				if (bean.getEndDate().before(sysDate))
					continue;

				if (bean.getRoleCode().equals(role))
					alreadyHasRole = true;
				else
				{
					prevRole = bean.getRoleCode();
					manager.endDateStaffMemberRole(action, bean);
				}
			}

			if (!alreadyHasRole)
			{
				bean = new StaffMemberRoleBean();
				bean.setIpAccessOrg(orgRef);
				bean.setIpEmployer(orgRef);
				bean.setIpEmployee(userId);
				bean.setRoleCode(role);
				bean.setStartDate(sysDate);
				bean.setEndDate(Const.HIGH_DATE);
				// Insert the new Role
				manager.insertStaffMemberRole(action, bean);
			}

			log.debug("Updated Role. ");
			action.commit();
			// Groups are flattened only after the commit, for the new role and the last role that
			// was ended. With several ended roles only the last one is passed.
			MIGroupProcess.flattenGroupsForRoles(orgRef, null, role, prevRole);
		}
		finally
		{
			try
			{
				if (action != null)
					action.disconnect();
			}
			catch (Exception e)
			{
				log.error("Error: " + e, e);
			}
		}
	}

	private void updateEmail(Integer userId, String oldEmail, String email) throws Exception
	{
		DBAction action = null;
		try
		{
			action = new DBAction();

			IpContactBean bean = new IpContactBean();
			ArrayList contacts = new ArrayList();
			// Only the first contact whose email equals the old address is updated. No match
			// changes nothing, but the transaction still commits.
			PersonProcess.loadContactInfo(null, userId, contacts);
			Iterator i = contacts.iterator();
			IpContactManager manager = new IpContactManager();
			while (i.hasNext())
			{
				bean = (IpContactBean) i.next();
				if (bean.getEmailAddress().equals(oldEmail))
				{
					bean.setEmailAddress(email);
					manager.updateIpContact(action, bean);
					break;
				}
			}
			action.commit();
		}
		finally
		{
			try
			{
				if (action != null)
					action.disconnect();
			}
			catch (Exception e)
			{
				log.error(e, e);
			}
		}
	}

   
    
    /**
     * Saves a new collection of members for a given group.
     * 
     * @param group
     *            The group to save the members of.
     * @param members
     *            The new collection of members
     * @param orgId
     *            The ID of the organisation making this request.
     * @param personId
     *            The ID of the person making this request.
     * @throws Exception
     */
    private void saveGroupMembers(AccessGroupBean group, Collection<Integer> members, Integer orgId, Integer personId)
            throws Exception {
        // The delete and the re-add run on one DBAction and are committed together after the last
        // member is saved.
        DBAction action = null;
        try {
            action = new DBAction();
            MIGroupProcess process = new MIGroupProcess();
            // Delete the existing members.
            process.deleteGroupMembers(action, group.getAccessGroupId());

            // Add the new members.
            AccessGroupMembersBean newMember = null;
            for (Integer newMemberId : members) {
                newMember = new AccessGroupMembersBean();
                newMember.setAccessGroupId(group.getAccessGroupId());
                // Every member is added as a PERSON subject and is never marked as excluded.
                newMember.setSubjectTypeCode("PERSON");
                newMember.setSubjectId(newMemberId);
                newMember.setExcludeFlag(false);
                process.saveMember(action, group, newMember, orgId, personId, false);
            }

            // Finished! Commit our changes.
            action.commit();
        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                // Disconnect errors are only logged, so they cannot hide an exception thrown in
                // the try block.
                log.error(e, e);
            }
        }
    }

    /**
     * Takes an Object array and converts each element of the array to a String.
     * 
     * @param objects
     *            Array of Objects.
     * @return Array of Strings.
     */
    private String[] objectsToStrings(Object[] objects) {
        // The result has the same length as the input. Null elements stay null rather than
        // becoming "null".
        String[] strings = new String[objects.length];
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                strings[i] = objects[i].toString();
            }
        }
        return strings;
    }

    /**
     * Loads a report view source.
     * 
     * @param viewSourceCode
     *            The code corresponding to the report view source to load.
     * @return The selected report view source.
     * @throws Exception
     */
    private ReportViewSourceBean findSource(String viewSourceCode) throws Exception {
        // Returns null when no source matches the code. The connection is released even when the
        // query throws.
        DBAction action = null;
        try {
            action = new DBAction();
            ReportViewSourceManager manager = new ReportViewSourceManager();
            return manager.selectReportViewSource(action, viewSourceCode);
        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }
    }

    /**
     * Adds the specified users to the system.
     * 
     * @param request
     *            The administration service request
     * @param response
     *            The administration service response
     * @param messages
     *            Any error messages to return to the user
     * @param orgId
     *            The organization ID
     * @param sessionBean
     *            The user's session details
     * @throws Exception
     */
    private void addUsers(AdministrationServiceRequest request, AdministrationServiceResponse response,
            ArrayList<String> messages, Integer orgId, SessionBean sessionBean) throws Exception {
        // There are two phases on separate connections. A check phase validates roles, passwords,
        // emails and existing logins. A create phase then creates every accepted user and flattens
        // groups in one committed transaction. In ignore-duplicates mode, rejected users are
        // returned in response.people. Otherwise the first problem aborts the batch.
        DBAction action = null;
        boolean enablePasswordValidation = false;
        // affectedRoles holds the resolved role ids. It is filled in the check phase and later
        // passed to createUser and to the group flattening.
        HashSet<String> affectedRoles = new HashSet<String>();
        // In this mode, users whose login or email already exist, or who fail password checks, are
        // skipped and returned in the response instead of failing the whole request.
        boolean allowDuplicateAddition = request.getFunction().equals("ADDUSERSIGNOREDUPLICATES");
        HashSet<String> skippedUsers = new HashSet<String>();
        HashSet<String> failedPasswordUsers = new HashSet<String>();
        try {
            // Validation runs on its own connection, which is closed before any user is created. A
            // failure in this phase therefore leaves nothing written.
            action = new DBAction("Bulk User Creation Pre-Check");
            log.debug("Creating New User via Webservices...");
            messages.add("Creating New User via Webservices...");
            // first check we have people to process
            if (request.getPeople() == null || request.getPeople().length == 0) {
                messages.add("No users sent through to webservice");
                response.setStatusCode("FAILURE");
                throw new WebserviceException(8);
            }
            int passwordSetting = 1;
            // Email checking is on by default. Only the org parameter below turns it off.
            int existingEmailSetting = 1;

            // check that for all of these users we have a role code supplied
            // correctly
            String dupeConf = OrgCache.getInstance().getOrgParm(Const.UNO, "SKIPEMAILDUPECHECK");
            // When SKIPEMAILDUPECHECK is "true" (any case) for the default org, email addresses
            // are not checked against existing users.
            if (dupeConf != null && Boolean.parseBoolean(dupeConf)) {
                existingEmailSetting = 0;
            }
            HashSet<String> roleCodes = new HashSet<String>();
            // Every user needs a role code. Users with a role have their login recorded for the
            // existing-login lookup, and their password and email checked.
            for (AdministrationPerson user : request.getPeople()) {
                if (user.getRoleCode() != null) {
                    roleCodes.add(user.getRoleCode());
                    // For now this collects every requested login so that findUsers can look them
                    // all up in one call.
                    skippedUsers.add(user.getUserId());
                    if (passwordSetting != 0) {
                        if (user.getPassword() == null) {
                            messages.add("Password not Supplied for ADDUESRS, for user: " + user.getUserId());
                            if (!allowDuplicateAddition) {
                                throw new WebserviceException(38);
                            }
                            failedPasswordUsers.add(user.getUserId());
                        } else {
                            PasswordValidation.PasswordStatus status = PasswordValidation.validatePassword(action,
                                    null, user.getPassword(), false)[0];
                            if (status != PasswordValidation.PasswordStatus.OK) {
                                if (!allowDuplicateAddition) {
                                    // if passwords were supplied - we should
                                    // fully enforce them.
                                    throw new WebserviceException(38);
                                }
                                failedPasswordUsers.add(user.getUserId());
                            }
                        }
                    }
                    if (existingEmailSetting != 0) {
                        // Check that email address is not in use
                        if (MIAdminProcess.checkExistingEmail(action, user.getEmailAddress()) != null) {
                            if (!allowDuplicateAddition) {
                                throw new WebserviceException(48);
                            }
                        }
                    }
                } else {
                    messages.add("Role not Supplied for ADDUESRS, for user: " + user.getUserId());
                    // A missing role code aborts the request even in ignore-duplicates mode.
                    throw new WebserviceException(27);
                }
            }
            // convert these role codes to role ids
            String roleId = null;
            for (String code : roleCodes) {
                if (affectedRoles.contains(code)) {
                    continue;
                }
                // Each distinct role code is resolved with findRole in the request org. A code
                // that cannot be resolved fails the whole batch with code 27, in either mode.
                roleId = MIAdminProcess.findRole(request.getOrgId(), code);
                if (roleId == null) {
                    messages.add("Can't find role: " + code);
                    throw new WebserviceException(27);
                } else {
                    affectedRoles.add(roleId);
                }
            }

            // The lookup covers every requested login in one call. Any hit aborts strict mode with
            // code 6.
            ArrayList<IpClassBean> existingUsers = MIAdminProcess.findUsers(action, request.getOrgId(), skippedUsers);
            // In strict mode, one existing login rejects the whole batch before anything is
            // created.
            if (existingUsers.size() > 0 && !allowDuplicateAddition) {
                log.debug("LoginId already in use...");
                messages.add("LoginId already in use...");
                response.setStatusCode("FAILURE");
                throw new WebserviceException(6);
            } else {
                // From here on skippedUsers holds only the logins that already exist, not every
                // requested login. Phase two relies on this to decide whom to skip.
                skippedUsers.clear();
                String userLogin = null;
                for (IpClassBean existing : existingUsers) {
                    // Existing logins come back split at "@". They are rejoined as left + "@" +
                    // right, or the left part alone when there is no right part, so they compare
                    // equal to the requested logins.
                    if (existing.getEmailRight() != null) {
                        // detect and properly handle case where login id has @
                        // symbol
                        userLogin = existing.getEmailLeft() + "@" + existing.getEmailRight();
                    } else {
                        userLogin = existing.getEmailLeft();
                    }
                    skippedUsers.add(userLogin);
                }
                // Users who failed the password checks are also skipped in phase two, so
                // skippedUsers now holds both existing and failed logins.
                skippedUsers.addAll(failedPasswordUsers);
            }
        } catch (WebserviceException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            // Errors other than WebserviceException become code -2. The check connection is
            // disconnected in both cases.
            throw new WebserviceException(-2);
        } finally {
            if (action != null) {
                action.disconnect();
            }
        }
        try {
            // All users are created and groups flattened on this one connection. Commit happens
            // only after the whole loop succeeds.
            action = new DBAction("Bulk User Creation");

            ArrayList<AdministrationPerson> alreadyExisting = new ArrayList<AdministrationPerson>();
            for (AdministrationPerson user : request.getPeople()) {
                // Strict mode has thrown before this point if any user would be skipped, so every
                // user is created. In ignore mode the skipped logins are reported back untouched.
                if (allowDuplicateAddition && skippedUsers.contains(user.getUserId())) {
                    alreadyExisting.add(user);
                } else {
                    // now we're ready to make the user.
                    PersonBean tempperson = new PersonBean();
                    tempperson.setFirstName(user.getFirstName());
                    tempperson.setLastName(user.getLastName());
                    tempperson.setMiddleInitial(user.getInitial());
                    tempperson.setSalutationCode(user.getSalutationCode());
                    tempperson.setPreferredLanguageCode(user.getLanguageCode());
                    tempperson.setStatus("ACTIVE");
                    if (user.getTimeZoneCode() != null) {
                        tempperson.setLocalTimeZoneCode(user.getTimeZoneCode().toUpperCase());
                    }
                    // The role code is passed as given. The resolved role ids go separately as
                    // affectedRoles.
                    String personRoleId = user.getRoleCode();
                    // A non-null result from createUser means this user was not created. In strict
                    // mode that aborts the request, but the catch below turns code 4 into -2. In
                    // ignore-duplicates mode the user is reported back instead.
                    if (MIAdminProcess.createUser(action, tempperson, user.getUserId(), user.getEmailAddress(),
                            user.getPassword(), personRoleId, request.getOrgId(), orgId, sessionBean,
                            enablePasswordValidation, false, false, false, true, affectedRoles) != null) {
                        if (!allowDuplicateAddition) {
                            response.setStatusCode("FAILURE");
                            throw new WebserviceException(4);
                        } else {
                            alreadyExisting.add(user);
                        }
                    }
                }
            }
            if (allowDuplicateAddition) {
                // Only set in ignore-duplicates mode. It lists users skipped up front and users
                // that createUser rejected.
                response.setPeople(alreadyExisting.toArray(new AdministrationPerson[0]));
            }
            // flatten the groups for the affected roles
            MIAdminProcess.flattenGroupsForRoles(action, request.getOrgId(), affectedRoles, false);
            // commit
            action.commit();

        } catch (Exception e) {
            // In ignore mode, flattening runs once for all affected roles after the loop, not once
            // per user. Any failure in this phase becomes code -2.
            e.printStackTrace();
            throw new WebserviceException(-2);
        } finally {
            if (action != null) {
                action.disconnect();
                action = null;
            }
        }
    }

    /**
     * Deletes the content items corresponding to the specified content
     * resources.
     * 
     * @param request
     *            The administration service request
     * @param response
     *            The administration service response
     * @param messages
     *            Any error messages to return to the user
     * @param orgId
     *            The organization ID
     * @param sessionBean
     *            The user's session details
     * @throws Exception
     */
    private void deleteCategory(AdministrationServiceRequest request, AdministrationServiceResponse response,
            ArrayList<String> messages, Integer orgId, SessionBean sessionBean) throws Exception {
        // Content items for each requested category or subcategory are collected, without
        // duplicates by content code, and deleted in one transaction. Any failure, including a
        // deleteCategories error, ends as code -2.
        ArrayList<ContentManagementBean> categories = new ArrayList<ContentManagementBean>();
        ContentResource[] resources = request.getContentResources();
        DBAction action = null;
        try {
            action = new DBAction("Delete Category Webservice");
            String primaryCode = null;
            String secondaryCode = null;
            ContentManagementBean matchingBean = null;
            // keep track of which codes we've prepared for deletion
            // avoid adding the same resource twice on request
            HashSet<String> contentCodes = new HashSet<String>();

            ArrayList<RefCodeUtilBean> orgRoles = null;
            // A null resources array fails here and is reported as code -2.
            for (ContentResource res : resources) {
                // Resources without a code are ignored.
                if (res.getResourceCode() != null) {
                    // For a category, each of its subcategories' items is collected, and the code
                    // after the if also loads the category's own INDEX item.
                    if ("RPTCATEGORY".equals(res.getResourceType())) {
                        // need to lookup and include subcategories
                        primaryCode = res.getResourceCode();
                        secondaryCode = "INDEX";
                        // look up the subcategories in the cache
                        orgRoles = (ArrayList) OrgCache.getInstance().getOrgRltshpList(orgId, "PRIMARY",
                                "RPTCATEGORY", primaryCode, "RPTSUBCATEGORY");
                        for (RefCodeUtilBean ref : orgRoles) {
                            matchingBean = MIAdminProcess.loadCategory(action, orgId, primaryCode, ref.getValue2());
                            // contentCodes stops the same content item being queued twice when a
                            // category and its subcategory are both requested.
                            if (matchingBean != null && !contentCodes.contains(matchingBean.getContentCode())) {
                                categories.add(matchingBean);
                                contentCodes.add(matchingBean.getContentCode());
                            }
                        }
                    } else if ("RPTSUBCATEGORY".equals(res.getResourceType())) {
                        // For a subcategory, the parent category code comes from the cache so the
                        // content item can be loaded by both codes.
                        primaryCode = OrgCache.getInstance().getParent(orgId, "PRIMARY", "RPTCATEGORY",
                                res.getResourceCode());
                        secondaryCode = res.getResourceCode();
                    }
                    matchingBean = MIAdminProcess.loadCategory(action, orgId, primaryCode, secondaryCode);
                    if (matchingBean != null) {
                        if (!contentCodes.contains(matchingBean.getContentCode())) {
                            categories.add(matchingBean);
                            contentCodes.add(matchingBean.getContentCode());
                        }
                    }
                }
            }
            // delete all the resources
            if (MIAdminProcess.deleteCategories(action, categories, sessionBean, orgId, null) != null) {
                throw new WebserviceException(-2);
            }
            // commit the deletions
            action.commit();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WebserviceException(-2);
        } finally {
            if (action != null) {
                action.disconnect();
                action = null;
            }
        }
    }

    /**
     * Assigns the default dashboard for a group.
     * 
     * @param request
     *            The administration service request
     * @param response
     *            The administration service response
     * @param messages
     *            Any error messages to return to the user
     * @param orgId
     *            The organization ID
     * @param sessionBean
     *            The user's session details
     * @throws Exception
     */
    private void assignDefaultDashboardToGroup(AdministrationServiceRequest request,
            AdministrationServiceResponse response, ArrayList<String> messages, Integer orgId, SessionBean sessionBean)
            throws Exception {
        // Dashboards are added to a group's defaults. The group is resolved (code 12), GROUP
        // resource ids are gathered, dashboards already assigned are dropped, and the rest are
        // appended as REPORTGROUP entries with DEFAULT status. The whole list is then saved
        // through assignTabToGroup with the caller as actor.
        ContentResource[] resources = request.getContentResources();
        AdministrationGroup searchGroup = request.getGroup();
        // Content is checked before the group, so a request missing both fails with 47.
        if (resources == null || resources.length == 0) {
            throw new WebserviceException(47);
        }
        if (searchGroup == null) {
            throw new WebserviceException(12);
        } else {
            Integer targetGroupId = findGroup(orgId, searchGroup.getGroupName(), searchGroup.getGroupId());
            if (targetGroupId == null) {
                throw new WebserviceException(12);
            }
            // search the content passed in - build up a set so we don't
            // actually get more than 1 of the same
            HashSet<Integer> reportIds = new HashSet<Integer>();
            for (ContentResource res : resources) {
                // Only resources of type GROUP are considered. A numeric ID takes precedence over
                // a UUID, and a UUID is resolved as a dashboard.
                if ("GROUP".equals(res.getResourceType())) {
                    if (res.getResourceId() != null) {
                        reportIds.add(res.getResourceId());
                    } else if (res.getResourceUUID() != null) {
                        reportIds.add(ExportDependencyProcess.findIDForUUID(res.getResourceUUID(), "DASHBOARD"));
                    }
                }
            }

            ArrayList<ReportGroupEntityBean> reportGroups = new ArrayList<ReportGroupEntityBean>();
            // Besides returning the current tab settings, this fills reportGroups with the group's
            // existing dashboard entries.
            ReportGroupBean originalTabSettings = MIAdminProcess.loadGroupMetaTabs(targetGroupId, reportGroups);

            // skip any dashboards already assigned to the group
            if (reportGroups.size() > 0) {
                for (ReportGroupEntityBean alreadyAdded : reportGroups) {
                    // Dashboards the group already has are dropped, so they keep their existing
                    // column and are not added again.
                    reportIds.remove(alreadyAdded.getEntityId());
                }
            }

            ReportGroupEntityBean newReportJoin = null;
            int selectedIndex = 0;
            // The ids are iterated from a HashSet, so new dashboards are given their columns in no
            // set order.
            for (Integer reportId : reportIds) {
                newReportJoin = new ReportGroupEntityBean();
                newReportJoin.setEntityId(reportId);
                // Column numbers carry on after the existing entries, and the list grows with each
                // add. With 3 existing entries, the new dashboards get columns 3, 4 and 5.
                newReportJoin.setColumnNumber(reportGroups.size() + selectedIndex);
                newReportJoin.setEntityTypeCode("REPORTGROUP");
                // The start date is the current day, as a java.sql.Date.
                newReportJoin.setStartDate(new Date(System.currentTimeMillis()));
                newReportJoin.setPortletStatusCode("DEFAULT");
                reportGroups.add(newReportJoin);
            }
            // so we can add these dashboards for the specific group
            MIAdminProcess.assignTabToGroup(null, targetGroupId, sessionBean.getPrsnBean().getIpPerson(),
                    originalTabSettings, reportGroups);
        }
    }

    /**
     * Returns true if the passed in option to a source is a sublevel option.
     * I.e. a filter or subquery.
     */
    private boolean isSubOption(String option) {
        if (option == null || option.length() == 0) {
            return false;
        } else {
            // The trailing '|' is part of each prefix. "FILTER|x" matches, but "FILTERx" does not.
            // Null or empty options are never sub-options.
            if (option.startsWith("ENTITY|") || option.startsWith("FILTER|")
                    || option.startsWith("SUBQUERY|")
                    || option.startsWith("IMAGE|")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The name comes from the caller, not from the bean. The other fields are copied from the
     * bean.
     */
    private AdministrationReportGroup getAdminReportGroupFromReportGroupBean(ReportGroupBean reportGroupBean,
            String reportGroupName) {
        // Only the id, UUID, name, status and type are set. The description and reports are left
        // empty.
        AdministrationReportGroup adminReportGroup = new AdministrationReportGroup();
        adminReportGroup.setPublishUUID(reportGroupBean.getPublishUUID());
        adminReportGroup.setReportGroupName(reportGroupName);
        adminReportGroup.setReportGroupStatus(reportGroupBean.getStatusCode());
        adminReportGroup.setReportGroupId(reportGroupBean.getGroupId());
        adminReportGroup.setReportGroupType(reportGroupBean.getGroupTypeCode());
        return adminReportGroup;
    }

    private boolean allowDuplicateEmailAddresses(OrgCache cache) {
        // The parameter is read through the cache on every call, so a refreshed cache changes the
        // result of the next UPDATEUSER.
        String parmValue = cache.getOrgParm(Const.UNO, "SKIPEMAILDUPECHECK");
        // Returns true only when the parameter for the default org is "true" in any case. A
        // missing or other value gives false.
        if (parmValue != null) {
            return Boolean.parseBoolean(parmValue);
        } else {
            return false;
        }
    }

	/**
 * Implements the Administration Service.
 */
}
