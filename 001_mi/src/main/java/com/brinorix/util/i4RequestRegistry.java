package com.brinorix.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.brinorix.data.SessionBean;

/**
 * Knows the request each thread is serving, so that code without access to it (beans, caches,
 * web services called in-process) can find the current request, session and user.
 */
public class i4RequestRegistry {

	private static final i4RequestRegistry instance = new i4RequestRegistry();

	private static class Entry {
		HttpServletRequest request;
		SessionBean sessionBean;
		Entry previous;
	}

	private final ThreadLocal<Entry> current = new ThreadLocal<Entry>();
	private int requestCount = 0;

	private i4RequestRegistry() {
	}

	public static i4RequestRegistry getInstance() {
		return instance;
	}

	/**
	 * Registers the request the current thread serves.
	 */
	public void registerRequest(HttpServletRequest request) {
		registerRequest(request, null);
	}

	/**
	 * Registers the request the current thread serves, with the user it is served for (when the
	 * user is not held in the request's session, e.g. for web service calls). A registration
	 * made while another is in force hides it until unregisterRequest.
	 */
	public void registerRequest(HttpServletRequest request, SessionBean sessionBean) {
		Entry e = new Entry();
		e.request = request;
		e.sessionBean = sessionBean;
		e.previous = current.get();
		current.set(e);
		synchronized (this) {
			requestCount++;
		}
	}

	/**
	 * Ends the latest registration of the current thread (for the request given).
	 */
	public void unregisterRequest(HttpServletRequest request) {
		Entry e = current.get();
		if (e == null) return;
		if (request != null && e.request != null && e.request != request) {
			// not the latest registration: drop the matching one further down
			Entry prev = e;
			while (prev.previous != null && prev.previous.request != request) {
				prev = prev.previous;
			}
			if (prev.previous == null) return;
			prev.previous = prev.previous.previous;
		} else {
			if (e.previous == null) current.remove();
			else current.set(e.previous);
		}
		synchronized (this) {
			if (requestCount > 0) requestCount--;
		}
	}

	/** The request the current thread serves, or null. */
	public HttpServletRequest getCurrentRequest() {
		Entry e = current.get();
		return e == null ? null : e.request;
	}

	/** The session of the current request (not created), or null. */
	public HttpSession getCurrentSession() {
		HttpServletRequest request = getCurrentRequest();
		return request == null ? null : request.getSession(false);
	}

	/**
	 * The user of the current request: the one registered with it, else the one held in its
	 * session ("SessionData"); null when there is none.
	 */
	public SessionBean getCurrentSessionBean() {
		Entry e = current.get();
		if (e == null) return null;
		if (e.sessionBean != null) return e.sessionBean;
		HttpSession session = getCurrentSession();
		if (session == null) return null;
		Object sb = session.getAttribute("SessionData");
		return (sb instanceof SessionBean) ? (SessionBean) sb : null;
	}

	/** The number of requests being served now. */
	public synchronized int getRequestCount() {
		return requestCount;
	}
}
