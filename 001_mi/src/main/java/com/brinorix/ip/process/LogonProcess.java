package com.brinorix.ip.process;

import java.security.SecureRandom;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.adapter.LDAPAuthentication;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.data.OrgRoleBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.interfaces.Authentication;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.ip.web.form.LogonForm;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.OrgRoleManager;
import com.brinorix.manager.OrganisationManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.email.EmailTemplateGenerator;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.process.PersonProcess;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.BrowserInfo;
import com.brinorix.util.Const;
import com.brinorix.util.Crypto;
import com.brinorix.util.DBAction;
import com.brinorix.util.LDAPUtil;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;

/**
 * Logon of users: checks the user id and password against the logons held in the repository
 * (IpClass), or against the directory of an organisation that uses one (LDAP), builds the session of the user (person, organisation, role, languages and the
 * access the user has to content, views and data sources) and keeps the count of failed
 * attempts.
 * <p>
 * A logon action calls {@link #logon(DBAction, LogonForm, HttpServletRequest)}.
 */
public class LogonProcess {

	private static final Logger logger = Logger.getLogger(LogonProcess.class);

	/** Result of a logon: logged on. */
	public static final int RESULT_OK = 0;
	/** Result of a logon: not logged on. */
	public static final int RESULT_FAILED = 1;
	/** Result of a logon: logged on, but the password has expired and must be changed. */
	public static final int RESULT_PASSWORD_EXPIRED = 2;

	/** access levels in rising order */
	private static final String[] ACCESS_LEVELS = { "READ", "UPDATE", "DELETE" };

	/** characters of generated passwords (no look-alike characters) */
	private static final String PASSWORD_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final int PASSWORD_LENGTH = 10;

	public LogonProcess() {
	}

	/* ---------------------------------------------------------------- logon */

	/**
	 * Logs on the user entered on the form (org, email, password, client reference) and, when the
	 * logon succeeds, keeps the session of the user in the HTTP session (attribute "SessionData")
	 * and registers it with {@link SysSessionListener}.
	 *
	 * @param dba a repository action, or null to use one of its own
	 * @return null when the user is logged on (form.getNextAction() is LOGON_OK or
	 *         LOGON_PASSWORD_EXPIRED, form.getSession() the session), else the errors
	 */
	public ActionErrors logon(DBAction dba, LogonForm form, HttpServletRequest request) {
		ActionErrors errors = processYellowfinLogon(dba, form, null, request, null, false, false, null, null, null, null);
		if (errors != null) {
			return errors;
		}
		HttpSession oldSession = request.getSession(false);
		if (oldSession != null) {
			SysSessionListener.LogoutSession(oldSession.getId());
			request.changeSessionId();
		}
		HttpSession session = request.getSession(true);
		session.setAttribute("SessionData", form.getSession());
		SysSessionListener.LogonSession(session.getId(), session);
		return null;
	}

	/**
	 * Checks a user id and password and builds the session of the user.
	 *
	 * @param dba a repository action, or null to use one of its own
	 * @param ipOrg the primary organisation
	 * @param userId the user id
	 * @param password the password (or, see useOneTimeCode, a logon token)
	 * @param clientReferenceId the internal reference of the client organisation to log on to, or
	 *            null for the primary organisation
	 * @param passwordOptional true when no password needs to be given (the caller has
	 *            authenticated the user); a password given is still checked
	 * @param useOneTimeCode true when the password may be a logon token issued to the user by the
	 *            web services (one use)
	 * @param updateUsed true to record the attempt: failed attempts are counted (and the count
	 *            cleared on success) and a token used is spent; false checks only. The count is
	 *            committed here only when the action is this method's own
	 * @return RESULT (Integer: RESULT_OK, RESULT_FAILED or RESULT_PASSWORD_EXPIRED), IPPERSON
	 *         (Integer, when the user id and password are right), SessionData (SessionBean, when
	 *         logged on) and MESSAGES (ActionErrors, when not)
	 */
	public Map<String, Object> authenticateYellowfinUser(DBAction dba, Integer ipOrg, String userId, String password,
			String clientReferenceId, boolean passwordOptional, boolean useOneTimeCode, boolean updateUsed) {

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("RESULT", Integer.valueOf(RESULT_FAILED));

		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Logon");
			}
			IpClassManager ipClassManager = new IpClassManager();
			IpClassBean ipClass = ipClassManager.findIpClass(action, userId, true);
			if (ipClass == null) {
				logger.info("Logon refused: no logon " + userId);
				return failed(result, "error.logon.invalid");
			}
			Integer ipPerson = ipClass.getIpId();

			PersonBean person = PersonProcess.loadPerson(action, ipPerson);
			if (person == null || !person.isActive()) {
				logger.info("Logon refused: person " + ipPerson + " is not active");
				return failed(result, "error.logon.inactive");
			}

			int attempts = (ipClass.getPasswordAccessAttempts() == null) ? 0 : ipClass.getPasswordAccessAttempts().intValue();
			int maxAttempts = maximumAttempts(ipOrg);
			if (maxAttempts > 0 && attempts >= maxAttempts) {
				logger.info("Logon refused: " + userId + " has reached the maximum number of attempts");
				return failed(result, "error.logon.maximum.attempts");
			}

			boolean ok = false;
			if (password == null || password.length() == 0) {
				ok = passwordOptional;
			} else {
				ok = usesDirectory(ipOrg) ? LDAPUtil.authenticate(ipOrg, userId, password) : checkPassword(ipClass, password);
				if (!ok && useOneTimeCode) {
					ok = checkLogonToken(userId, password, updateUsed);
				}
			}
			if (!ok) {
				logger.info("Logon refused: wrong password for " + userId);
				if (updateUsed) {
					ipClassManager.updateIpClassAccessAttempts(action, ipPerson, Integer.valueOf(attempts + 1));
					if (own) {
						action.commit();
					}
				}
				return failed(result, "error.logon.invalid");
			}
			if (updateUsed && attempts > 0) {
				ipClassManager.updateIpClassAccessAttempts(action, ipPerson, Const.ZERO);
				if (own) {
					action.commit();
				}
			}
			result.put("IPPERSON", ipPerson);

			SessionBean sb = createSession(action, ipOrg, ipPerson, userId, clientReferenceId);
			result.put("SessionData", sb);
			boolean expired = Boolean.TRUE.equals(ipClass.getPasswordExpired());
			result.put("RESULT", Integer.valueOf(expired ? RESULT_PASSWORD_EXPIRED : RESULT_OK));
			logger.info("User " + userId + " authenticated" + (expired ? " (password expired)" : ""));
			return result;

		} catch (ActionErrorsException e) {
			result.put("MESSAGES", e.getErrors());
			return result;
		} catch (Exception e) {
			logger.error("Logon of " + userId + " failed: " + e, e);
			return failed(result, "error.process");
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/**
	 * Logs a user on and puts the session on the form. The caller keeps the session in the HTTP
	 * session.
	 *
	 * @param dba a repository action, or null to use one of its own
	 * @param form the logon form: org, email, password and client reference; receives the session
	 *            and the outcome (nextAction)
	 * @param ipPerson the person to log on when already known (then the form's user id and
	 *            password are not checked when noPassword is set or params has autoLogon=true), or null
	 * @param request the request of the logon, or null
	 * @param params parameters of the logon (e.g. externalAPI, autoLogon), or null
	 * @param noPassword true when the person has been authenticated by the caller
	 * @param mobile true for a logon from the mobile pages
	 * @param entry the page to enter after the logon, or null
	 * @param entryReportUUID the report to enter, or null
	 * @param entryDashboardUUID the dashboard to enter, or null
	 * @param entryFilterValues filter values for the entry page, or null
	 * @return null when logged on, else the errors
	 */
	public ActionErrors processYellowfinLogon(DBAction dba, LogonForm form, Integer ipPerson, HttpServletRequest request,
			Map<String, String> params, boolean noPassword, boolean mobile, String entry, String entryReportUUID,
			String entryDashboardUUID, Map entryFilterValues) {

		form.setSession(null);
		form.setNextAction(LogonForm.LOGON_FAILED);
		Integer ipOrg = (form.getOrg() == null) ? Const.UNO : form.getOrg();
		if (params != null && logger.isDebugEnabled()) {
			logger.debug("Logon parameters: " + params);
		}

		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Logon");
			}

			String userId = form.getEmail();
			if (ipPerson != null && (userId == null || userId.length() == 0)) {
				userId = userIdOf(action, ipPerson);
			}
			if (userId == null) {
				return errors("error.logon.invalid");
			}

			Map<String, Object> auth;
			if (ipPerson != null && (noPassword || (params != null && "true".equals(params.get("autoLogon"))))) {
				auth = authenticateYellowfinUser(action, ipOrg, userId, null, form.getClientReferenceId(), true, false, true);
				if (auth.get("IPPERSON") != null && !ipPerson.equals(auth.get("IPPERSON"))) {
					logger.warn("Logon of person " + ipPerson + " refused: user id " + userId + " belongs to another person");
					return errors("error.logon.invalid");
				}
			} else {
				auth = authenticateYellowfinUser(action, ipOrg, userId, form.getPassword(), form.getClientReferenceId(), false, false, true);
			}

			int result = ((Integer) auth.get("RESULT")).intValue();
			if (result != RESULT_OK && result != RESULT_PASSWORD_EXPIRED) {
				if (own) {
					// keeps the count of failed attempts
					action.commit();
				}
				ActionErrors messages = (ActionErrors) auth.get("MESSAGES");
				return (messages != null) ? messages : errors("error.logon.invalid");
			}

			SessionBean sb = (SessionBean) auth.get("SessionData");
			if (request != null) {
				sb.setRemoteHost(request.getRemoteAddr());
				sb.setRelativeURL(request.getContextPath());
				sb.setBrowserInfo(new BrowserInfo(request));
			}
			sb.setYfMobile(mobile);
			sb.setYfEntry(entry);
			sb.setYfEntryRptUUID(entryReportUUID);
			sb.setYfEntryDashUUID(entryDashboardUUID);
			sb.setYfEntryFilterValues(entryFilterValues);

			try {
				checkDashboardTabs(action, sb.getOrgBean().getIpOrg(), sb.getPersonSearchIpOrg(), sb.getPrsnBean().getIpPerson(), sb.getCurrRole(), sb, true);
			} catch (ActionErrorsException e) {
				// the user is logged on without the dashboards assigned since the last logon
				logger.error("Dashboards of " + sb.getUserid() + " not checked: " + e.getErrorText());
			}

			Map<String, Object> data = new HashMap<String, Object>();
			data.put("PersonName", sb.getPrsnBean().getFormattedFullName());
			data.put("PersonId", sb.getPrsnBean().getIpPerson());
			data.put("OrgName", sb.getOrgBean().getOrgName());
			data.put("OrgId", sb.getOrgBean().getIpOrg());
			data.put("Userid", sb.getUserid());
			EventManager.createEvent(action, "USERACCESS", "LOGIN", data, sb.getPrsnBean().getIpPerson(), null, sb.getOrgBean().getIpOrg(),
					sb.getRemoteHost(), null);
			action.commit();

			form.setSession(sb);
			form.setNextAction(result == RESULT_PASSWORD_EXPIRED ? LogonForm.LOGON_PASSWORD_EXPIRED : LogonForm.LOGON_OK);
			return null;

		} catch (ActionErrorsException e) {
			return e.getErrors();
		} catch (Exception e) {
			logger.error("Logon failed: " + e, e);
			return errors("error.process");
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/**
	 * Logs on a guest: a session without a person, holding the guest role of the organisation on
	 * the form. The session is put on the form.
	 *
	 * @param callerLoadsAccess true when the caller refreshes the access of the session itself
	 *            (e.g. after choosing the client organisation); false to load it here
	 * @param remoteHost the address of the guest
	 * @param mobile true for the mobile pages
	 * @return null when logged on, else the errors
	 */
	public ActionErrors guestLogin(LogonForm form, boolean callerLoadsAccess, String remoteHost, boolean mobile) {
		form.setSession(null);
		form.setNextAction(LogonForm.LOGON_FAILED);
		Integer ipOrg = (form.getOrg() == null) ? Const.UNO : form.getOrg();
		DBAction action = null;
		try {
			action = new DBAction("Guest logon");
			OrgRoleBean guestRole = new OrgRoleManager().selectGuestRole(action, ipOrg);
			if (guestRole == null) {
				logger.info("Guest logon refused: organisation " + ipOrg + " has no guest role");
				return errors("error.logon.guest");
			}

			StaffMemberRoleBean role = new StaffMemberRoleBean();
			role.setIpEmployer(ipOrg);
			role.setIpAccessOrg(ipOrg);
			role.setIpEmployee(Const.ZERO);
			role.setRoleCode(guestRole.getRoleCode());
			role.setRoleDescription(guestRole.getShortDescription());
			role.setGuest(true);
			role.setFunctions(OrgCache.getInstance().getOrgRoleFunctions(ipOrg, guestRole.getRoleCode()));
			role.resetEBChangeStat();

			SessionBean sb = new SessionBean();
			PersonBean person = new PersonBean();
			person.setIpPerson(Const.ZERO);
			person.resetEBChangeStat();
			sb.setPrsnBean(person);
			sb.setOrgBean(orgDisplay(action, ipOrg));
			sb.setPersonSearchIpOrg(ipOrg);
			sb.setCurrRole(role);
			sb.setRemoteHost(remoteHost);
			sb.setYfMobile(mobile);
			loadLanguages(sb);
			sb.setLoggedOn();

			if (!callerLoadsAccess) {
				ActionErrors errors = refreshUserAccessYellowfin(action, sb);
				if (errors != null) {
					return errors;
				}
			}
			form.setSession(sb);
			form.setNextAction(LogonForm.LOGON_OK);
			logger.info("Guest logged on from " + remoteHost);
			return null;
		} catch (Exception e) {
			logger.error("Guest logon failed: " + e, e);
			return errors("error.process");
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
	}

	/**
	 * Gives a user a new password, sent to the user by email, and clears the count of failed
	 * attempts.
	 *
	 * @param userId the user id
	 * @param forceChange true when the user must change the password at the next logon
	 * @return null when done, else the errors
	 */
	public static ActionErrors resetAccount(String userId, boolean forceChange) {
		DBAction action = null;
		try {
			action = new DBAction("Reset account");
			IpClassManager ipClassManager = new IpClassManager();
			IpClassBean ipClass = ipClassManager.findIpClass(action, userId, true);
			if (ipClass == null) {
				return errors("error.userid.notfound");
			}
			String password = generatePassword();
			ipClass.setPassword(hashPassword(password));
			setCRC(ipClass);
			ipClassManager.updateIpClassPassword(action, ipClass);
			ipClassManager.updateIpClassAccessAttempts(action, ipClass.getIpId(), Const.ZERO);
			ipClassManager.updateIpClassPasswordExpired(action, ipClass.getIpId(), forceChange);

			PersonSearchBean person = PersonProcess.loadPersonSearchBean(action, ipClass.getIpId());
			if (person == null) {
				return errors("error.userid.notfound");
			}
			person.setUsername(userId);
			person.setPassword(password);
			EmailTemplateGenerator.sendPasswordResetEmail(Const.UNO, Const.UNO, person,
					TranslationProcess.getLocaleForUser(action, Const.UNO, ipClass.getIpId()));
			action.commit();
			logger.info("Account " + userId + " reset");
			return null;
		} catch (ActionErrorsException e) {
			return e.getErrors();
		} catch (Exception e) {
			logger.error("Reset of account " + userId + " failed: " + e, e);
			return errors("error.process.save");
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
	}

	/* ---------------------------------------------------------------- access of the session */

	/**
	 * Loads again what the user may do: the functions of the role, the content categories, the
	 * views and the data sources the user has access to.
	 *
	 * @param dba a repository action, or null to use one of its own
	 * @return null when done, else the errors
	 */
	public static ActionErrors refreshUserAccess(DBAction dba, SessionBean sb) {
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("User access");
			}
			StaffMemberRoleBean role = sb.getCurrRole();
			if (role != null && role.getRoleCode() != null) {
				role.setFunctions(OrgCache.getInstance().getOrgRoleFunctions(role.getIpAccessOrg(), role.getRoleCode()));
			}
			sb.setKBAccessMap(loadContentAccess(action, sb));
			ActionErrors errors = MIViewProcess.loadReportViewAccess(action, sb);
			if (errors != null) {
				return errors;
			}
			sb.setSourceAccessMap(loadSourceAccess(action, sb));
			return null;
		} catch (Exception e) {
			logger.error("Unable to load the access of the user: " + e, e);
			return errors("error.process.load");
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/**
	 * As {@link #refreshUserAccess(DBAction, SessionBean)}, and loads the settings of the user
	 * too.
	 */
	public static ActionErrors refreshUserAccessYellowfin(DBAction dba, SessionBean sb) {
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("User access");
			}
			ActionErrors errors = refreshUserAccess(action, sb);
			if (errors != null) {
				return errors;
			}
			if (sb.getPrsnBean() != null && sb.getPrsnBean().getIpPerson() != null && !Const.ZERO.equals(sb.getPrsnBean().getIpPerson())) {
				errors = MIUserProcess.loadUserConfig(action, sb);
			}
			return errors;
		} catch (Exception e) {
			logger.error("Unable to load the access of the user: " + e, e);
			return errors("error.process.load");
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/**
	 * Gives a user the organisation's dashboards assigned to the user by default (access level
	 * DEFAULT on the dashboard, for the person or a group of the person) that the user does not
	 * have yet. Nothing is done when the role has no dashboard function.
	 *
	 * @param dba a repository action, or null to use (and commit) one of its own
	 * @param ipOrg the primary organisation
	 * @param additionalOrg the client organisation, or null
	 * @param ipPerson the user
	 * @param role the role of the user
	 * @param sessionBean the session of the person making the change (the user, or an
	 *            administrator)
	 * @param checkAccess true to add only dashboards the user may read
	 */
	public static void checkDashboardTabs(DBAction dba, Integer ipOrg, Integer additionalOrg, Integer ipPerson, StaffMemberRoleBean role,
			SessionBean sessionBean, boolean checkAccess) throws ActionErrorsException {

		if (role == null || role.isGuest() || !role.hasFunction("REPORTDASHBOARD") || ipPerson == null) {
			return;
		}
		boolean own = (dba == null);
		DBAction action = dba;
		try {
			if (own) {
				action = new DBAction("Dashboard tabs");
			}
			Set<Integer> assigned = new HashSet<Integer>();
			for (AccessLevelBean level : new AccessLevelManager().selectAccessLevels(action, "REPORTGROUP", ipPerson)) {
				if ("DEFAULT".equals(level.getAccessLevelCode())) {
					assigned.add(level.getEntityId());
				}
			}
			if (assigned.isEmpty()) {
				return;
			}

			PersonFavouriteManager favouriteManager = new PersonFavouriteManager();
			List<Integer> existing = favouriteManager.selectPersonFavouriteIds(action, ipPerson, "REPORTGROUP", "REPORTDASHBOARD");
			int sequence = existing.size();
			Integer creator = (sessionBean != null && sessionBean.getPrsnBean() != null) ? sessionBean.getPrsnBean().getIpPerson() : ipPerson;

			ArrayList<ReportGroupBean> tabs = DashboardProcess.loadCorpTabs(action, ipOrg, (additionalOrg == null) ? ipOrg : additionalOrg);
			int added = 0;
			for (ReportGroupBean tab : tabs) {
				Integer groupId = tab.getGroupId();
				if (!assigned.contains(groupId) || existing.contains(groupId)) {
					continue;
				}
				if (checkAccess && !DashboardProcess.checkCorpTabAccess(action, groupId, ipPerson, ipOrg, tab.getGroupTypeCode())) {
					continue;
				}
				PersonFavouriteBean favourite = new PersonFavouriteBean();
				favourite.setIpPerson(ipPerson);
				favourite.setContentTypeCode("REPORTGROUP");
				favourite.setContentId(groupId);
				favourite.setFavouriteTypeCode("REPORTDASHBOARD");
				favourite.setSequenceNumber(Integer.valueOf(++sequence));
				favourite.setCreateByCode("DISTRIBUTE");
				favourite.setCreatorId(creator);
				favourite.setStartDate(new Date(System.currentTimeMillis()));
				favourite.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				favouriteManager.insertPersonFavourite(action, favourite);
				existing.add(groupId);
				added++;
			}
			if (own) {
				action.commit();
			}
			if (added > 0) {
				logger.info(added + " default dashboards given to person " + ipPerson);
			}
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Unable to check the dashboards of person " + ipPerson + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
		} finally {
			if (own) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	/* ---------------------------------------------------------------- helpers */

	/**
	 * The session of a user whose password has been checked.
	 */
	private SessionBean createSession(DBAction action, Integer ipOrg, Integer ipPerson, String userId, String clientReferenceId) throws Exception {
		SessionBean sb = new SessionBean();
		sb.setPrsnBean(PersonProcess.loadPerson(action, ipPerson));
		sb.setOrgBean(orgDisplay(action, ipOrg));
		sb.setPersonSearchIpOrg(ipOrg);

		if (clientReferenceId != null && clientReferenceId.trim().length() > 0) {
			OrganisationDisplayBean client = null;
			for (OrganisationDisplayBean org : MIClientProcess.loadUserLoginClientOrgs(action, ipOrg, ipPerson)) {
				if (clientReferenceId.trim().equalsIgnoreCase(org.getInternalReferenceId())) {
					client = org;
					break;
				}
			}
			if (client == null) {
				logger.info("Logon refused: " + userId + " has no access to client " + clientReferenceId);
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.logon.client"));
			}
			sb.setSubOrg(client);
			sb.setPersonSearchIpOrg(client.getIpOrg());
			sb.setClientReferenceId(clientReferenceId.trim());
		}

		StaffMemberRoleBean role = null;
		for (StaffMemberRoleBean r : new StaffMemberRoleManager().selectStaffMemberRoles(action, ipOrg, ipPerson, ipOrg)) {
			if (!"(Unknown Role)".equals(r.getRoleDescription())) {
				role = r;
				break;
			}
		}
		if (role == null) {
			logger.info("Logon refused: " + userId + " has no role");
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.logon.norole"));
		}
		sb.setCurrRole(role);
		sb.setUserid(userId);
		loadLanguages(sb);
		sb.setLoggedOn();

		ActionErrors errors = refreshUserAccessYellowfin(action, sb);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		return sb;
	}

	/**
	 * The languages of the organisation (parameter ISOLANGUAGE, e.g. "EN|FR") and whether it is
	 * multi-language.
	 */
	private static void loadLanguages(SessionBean sb) {
		String langs = OrgCache.getInstance().getOrgParm(sb.getPersonSearchIpOrg(), "ISOLANGUAGE");
		if (langs == null || langs.trim().length() == 0) {
			sb.setPreferredLanguage(null);
		} else {
			String[] languages = langs.split("\\|");
			ArrayList<RefCodeUtilBean> preferred = new ArrayList<RefCodeUtilBean>();
			for (Iterator<RefCodeUtilBean> it = RefCodeList.getInstance().getRefCodes("ISOLANGUAGE").iterator(); it.hasNext();) {
				RefCodeUtilBean code = it.next();
				for (int i = 0; i < languages.length; i++) {
					if (code.getValue2().equalsIgnoreCase(languages[i].trim())) {
						preferred.add(code);
						break;
					}
				}
			}
			sb.setPreferredLanguage(null, preferred);
		}
		sb.setMultilanguage(TranslationProcess.getMultiLanguage(sb.getPersonSearchIpOrg()));
	}

	private static OrganisationDisplayBean orgDisplay(DBAction action, Integer ipOrg) throws Exception {
		OrganisationDisplayBean org = new OrganisationManager().selectOrgDisplay(action, ipOrg);
		if (org == null) {
			org = new OrganisationDisplayBean();
			org.setIpOrg(ipOrg);
			org.setOrgName(OrgCache.getInstance().getOrgName(ipOrg));
		}
		return org;
	}

	/**
	 * Content category key (SessionBean.kbKey) to the access level the user has: categories open
	 * to everyone (UNSECURE) and to every user logged on (LOGIN) give full access (a guest may
	 * read those open to everyone only); the others (ACCESSLEVEL) give the highest level granted
	 * to the person or a group of the person.
	 */
	private static Map<String, String> loadContentAccess(DBAction action, SessionBean sb) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		boolean guest = sb.getCurrRole() == null || sb.getCurrRole().isGuest();
		Integer ipPerson = (sb.getPrsnBean() == null) ? null : sb.getPrsnBean().getIpPerson();

		Map<Integer, String> granted = new HashMap<Integer, String>();
		if (!guest && ipPerson != null) {
			granted = highestLevels(new AccessLevelManager().selectAccessLevels(action, "CONTENT", ipPerson));
		}

		List<Integer> orgs = new ArrayList<Integer>();
		orgs.add(sb.getOrgBean().getIpOrg());
		if (sb.getPersonSearchIpOrg() != null && !orgs.contains(sb.getPersonSearchIpOrg())) {
			orgs.add(sb.getPersonSearchIpOrg());
		}
		ContentManagementManager manager = new ContentManagementManager();
		for (Integer ipOrg : orgs) {
			for (ContentManagementBean cmb : manager.selectContentManagements(action, ipOrg)) {
				String code = cmb.getLoginAccessCode();
				String level = null;
				if ("UNSECURE".equals(code)) {
					level = guest ? "READ" : "DELETE";
				} else if ("LOGIN".equals(code)) {
					level = guest ? null : "DELETE";
				} else if ("ACCESSLEVEL".equals(code)) {
					level = granted.get(cmb.getContentManagementId());
				}
				if (level != null) {
					map.put(SessionBean.kbKey(cmb.getIpOrg(), cmb.getContentEntityCode(), cmb.getContentTypeCode(), cmb.getContentCode()), level);
				}
			}
		}
		return map;
	}

	/**
	 * Source id to "ACCESSCODE|LEVEL" for the data sources of the user's organisations: sources
	 * open to everyone (UNSECURE) or to every user logged on (LOGIN) give full access, ACCESSLEVEL
	 * sources the highest level granted to the person or a group of the person.
	 */
	private static Map<Integer, String> loadSourceAccess(DBAction action, SessionBean sb) throws Exception {
		Map<Integer, String> map = new HashMap<Integer, String>();
		boolean guest = sb.getCurrRole() == null || sb.getCurrRole().isGuest();
		Integer ipPerson = (sb.getPrsnBean() == null) ? null : sb.getPrsnBean().getIpPerson();

		Map<Integer, String> granted = new HashMap<Integer, String>();
		if (!guest && ipPerson != null) {
			granted = highestLevels(new AccessLevelManager().selectAccessLevels(action, "REPORTVIEWSOURCE", ipPerson));
		}
		Map<Integer, ReportViewSourceBean> sources = new ReportViewSourceManager().selectAllReportViewSources(action, sb.getOrgBean().getIpOrg(),
				sb.getPersonSearchIpOrg());
		for (ReportViewSourceBean source : sources.values()) {
			String code = source.getAccessCode();
			if ("UNSECURE".equals(code) || ("LOGIN".equals(code) && !guest)) {
				map.put(source.getSourceId(), code + "|DELETE");
			} else if ("ACCESSLEVEL".equals(code) && granted.get(source.getSourceId()) != null) {
				map.put(source.getSourceId(), code + "|" + granted.get(source.getSourceId()));
			}
		}
		return map;
	}

	/**
	 * Entity id to the highest of the levels granted on it (READ, UPDATE, DELETE; any other code
	 * counts below READ).
	 */
	private static Map<Integer, String> highestLevels(List<AccessLevelBean> levels) {
		Map<Integer, String> map = new HashMap<Integer, String>();
		for (AccessLevelBean level : levels) {
			String held = map.get(level.getEntityId());
			if (held == null || rank(level.getAccessLevelCode()) > rank(held)) {
				map.put(level.getEntityId(), level.getAccessLevelCode());
			}
		}
		return map;
	}

	private static int rank(String level) {
		for (int i = 0; i < ACCESS_LEVELS.length; i++) {
			if (ACCESS_LEVELS[i].equals(level)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Whether an organisation checks passwords against its directory (LDAP).
	 */
	private static boolean usesDirectory(Integer ipOrg) {
		return BOFinder.getInstance().find(Authentication.class) instanceof LDAPAuthentication
				|| "LDAP".equals(OrgCache.getInstance().getOrgParm(ipOrg, "AUTHTYPE"));
	}

	/**
	 * The password checked against the logon: the stored one-way hash of its upper case, and the
	 * check sum of the row when it has one.
	 */
	private static boolean checkPassword(IpClassBean ipClass, String password) throws Exception {
		if (ipClass.getPassword() == null || !ipClass.getPassword().equals(hashPassword(password))) {
			return false;
		}
		if (ipClass.getCRC() != null && !ipClass.getCRC().equals(crcOf(ipClass))) {
			logger.warn("Check sum of the logon of person " + ipClass.getIpId() + " does not match");
			return false;
		}
		return true;
	}

	/**
	 * Whether the text is a logon token the web services issued to the user (a web service
	 * session whose USERLOGIN is the user id). A token is spent when used.
	 */
	private static boolean checkLogonToken(String userId, String token, boolean spend) {
		try {
			WebServicesSessionManager wss = WebServicesSessionManager.getInstance();
			if (!wss.sessionValid(token, false)) {
				return false;
			}
			Object login = wss.getSessionAttribute(token, "USERLOGIN");
			if (login == null || !userId.equalsIgnoreCase(login.toString())) {
				return false;
			}
			if (spend) {
				wss.expireSession(token);
			}
			return true;
		} catch (Exception e) {
			logger.debug("Logon token not usable: " + e);
			return false;
		}
	}

	private static int maximumAttempts(Integer ipOrg) {
		String value = OrgCache.getInstance().getOrgParm(ipOrg, "MAXIMUMATTEMPTS");
		if (value == null || value.trim().length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			logger.warn("MAXIMUMATTEMPTS is not a number: " + value);
			return 0;
		}
	}

	/**
	 * The user id of the current logon of a person (EmailLeft[@EmailRight]).
	 */
	private static String userIdOf(DBAction action, Integer ipPerson) throws Exception {
		ArrayList<IpClassBean> logons = new IpClassManager().selectIpClasss(action, ipPerson, true);
		if (logons.isEmpty()) {
			return null;
		}
		IpClassBean ipClass = logons.get(0);
		return (ipClass.getEmailRight() == null) ? ipClass.getEmailLeft() : ipClass.getEmailLeft() + "@" + ipClass.getEmailRight();
	}

	private static String hashPassword(String password) throws Exception {
		return Crypto.oneWayHash64(password.toUpperCase());
	}

	private static String crcOf(IpClassBean ipClass) throws Exception {
		CRC32 crc = new CRC32();
		crc.update((ipClass.getIpId() + ipClass.getEmailLeft() + ipClass.getEmailRight() + ipClass.getPassword()).getBytes("UTF-8"));
		return Long.toString(crc.getValue());
	}

	private static void setCRC(IpClassBean ipClass) throws Exception {
		ipClass.setCRC(crcOf(ipClass));
	}

	private static String generatePassword() {
		SecureRandom random = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			sb.append(PASSWORD_CHARACTERS.charAt(random.nextInt(PASSWORD_CHARACTERS.length())));
		}
		return sb.toString();
	}

	private static Map<String, Object> failed(Map<String, Object> result, String key) {
		result.put("RESULT", Integer.valueOf(RESULT_FAILED));
		result.put("MESSAGES", errors(key));
		return result;
	}

	private static ActionErrors errors(String key) {
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		return errors;
	}
}
