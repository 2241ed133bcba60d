package com.brinorix.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Finds the implementation of a service interface of the platform (authentication, event log,
 * file upload, group resolution, system facts). Each interface has the program's own
 * implementation registered; one instance is made per interface.
 */
public class BOFinder {

	private static final Logger logger = Logger.getLogger(BOFinder.class);

	private static BOFinder instance = null;

	/** interface name -> implementation class name */
	private final Map<String, String> registry = new HashMap<String, String>();
	private final Map<String, Object> objects = new HashMap<String, Object>();

	private BOFinder() {
		registry.put("com.brinorix.interfaces.Authentication", "com.brinorix.adapter.YFConfigAuthentication");
		registry.put("com.brinorix.interfaces.EventCreation", "com.brinorix.adapter.RepositoryEventCreation");
		registry.put("com.brinorix.interfaces.FileUpload", "com.brinorix.adapter.RepositoryFileUpload");
		registry.put("com.brinorix.interfaces.GroupFlatten", "com.brinorix.adapter.AccessGroupFlatten");
		registry.put("com.brinorix.interfaces.SystemUtil", "com.brinorix.adapter.RepositorySystemUtil");
	}

	public static synchronized BOFinder getInstance() {
		if (instance == null) {
			instance = new BOFinder();
		}
		return instance;
	}

	/**
	 * The implementation of an interface.
	 */
	public Object find(Class<?> type) {
		return find(type.getName());
	}

	/**
	 * The implementation of an interface, by the interface's class name.
	 */
	public synchronized Object find(String interfaceName) {
		Object o = objects.get(interfaceName);
		if (o != null) return o;
		String impl = registry.get(interfaceName);
		if (impl == null) {
			throw new IllegalArgumentException("No implementation registered for " + interfaceName);
		}
		logger.debug("Creating " + impl + " for " + interfaceName);
		try {
			o = Class.forName(impl).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + impl + ": " + e, e);
		}
		objects.put(interfaceName, o);
		return o;
	}
}
