package com.brinorix.util;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

/**
 * Registers every HTTP request with the i4RequestRegistry while it is served.
 */
public class RequestListener implements ServletRequestListener {

	private static boolean initialised = false;

	public RequestListener() {
		initialised = true;
	}

	/** Whether the container has set the listener up. */
	public static boolean isInitialised() {
		return initialised;
	}

	public void requestInitialized(ServletRequestEvent event) {
		if (event.getServletRequest() instanceof HttpServletRequest) {
			i4RequestRegistry.getInstance().registerRequest((HttpServletRequest) event.getServletRequest());
		}
	}

	public void requestDestroyed(ServletRequestEvent event) {
		if (event.getServletRequest() instanceof HttpServletRequest) {
			i4RequestRegistry.getInstance().unregisterRequest((HttpServletRequest) event.getServletRequest());
		}
	}
}
