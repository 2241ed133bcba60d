package com.brinorix.servlet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.util.WebServicesSessionManager;

/**
 * Keeps the list of the sessions of this server that have a user logged on. A session is
 * added by {@link #LogonSession(String, HttpSession)} when its user has logged on, and leaves
 * the list when the user logs out or the session ends. Each logged-on session is recorded in the
 * ActiveSession table while it lasts.
 */
public class SysSessionListener implements HttpSessionListener {

	private static final Logger logger = Logger.getLogger(SysSessionListener.class);

	/** logged-on sessions by session id */
	private static final Map<String, HttpSession> sessions = new LinkedHashMap<String, HttpSession>();

	public void sessionCreated(HttpSessionEvent event) {
		logger.debug("Session created: " + event.getSession().getId());
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		logger.debug("Session destroyed: " + event.getSession().getId());
		LogoutSession(event.getSession().getId());
	}

	/**
	 * Registers a session whose user has logged on (its SessionBean is in the attribute
	 * "SessionData").
	 */
	public static void LogonSession(String sessionId, HttpSession session) {
		if (sessionId == null || session == null) {
			return;
		}
		synchronized (sessions) {
			sessions.put(sessionId, session);
		}
		SessionBean sb = null;
		try {
			sb = (SessionBean) session.getAttribute("SessionData");
		} catch (IllegalStateException e) {
			logger.debug("Session " + sessionId + " already invalidated");
		}
		if (sb != null) {
			Integer ipPerson = sb.getPrsnBean() != null ? sb.getPrsnBean().getIpPerson() : null;
			Integer ipOrg = sb.getOrgBean() != null ? sb.getOrgBean().getIpOrg() : null;
			WebServicesSessionManager.createSessionRecord(null, sessionId, ipPerson, ipOrg, sb.getRemoteHost());
		}
		logger.info("Session logged on: " + sessionId + " (" + getCurrentSessions() + " sessions)");
	}

	/**
	 * Removes a session from the logged-on sessions.
	 */
	public static void LogoutSession(String sessionId) {
		if (sessionId == null) {
			return;
		}
		HttpSession removed;
		synchronized (sessions) {
			removed = sessions.remove(sessionId);
		}
		if (removed != null) {
			WebServicesSessionManager.removeSession(null, sessionId);
			logger.info("Session logged out: " + sessionId + " (" + getCurrentSessions() + " sessions)");
		}
	}

	/**
	 * @return true when the person has a logged-on session on this server
	 */
	public static boolean isUserLoggedIn(Integer ipPerson) {
		if (ipPerson == null) {
			return false;
		}
		for (Iterator<HttpSession> it = getCurrentSessionList().iterator(); it.hasNext();) {
			SessionBean sb = sessionBean(it.next());
			if (sb != null && sb.getPrsnBean() != null && ipPerson.equals(sb.getPrsnBean().getIpPerson())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the number of logged-on sessions
	 */
	public static int getCurrentSessions() {
		synchronized (sessions) {
			return sessions.size();
		}
	}

	/**
	 * @return a copy of the list of logged-on sessions
	 */
	public static ArrayList<HttpSession> getCurrentSessionList() {
		synchronized (sessions) {
			return new ArrayList<HttpSession>(sessions.values());
		}
	}

	private static SessionBean sessionBean(HttpSession session) {
		try {
			return (SessionBean) session.getAttribute("SessionData");
		} catch (IllegalStateException e) {
			return null;
		}
	}
}
