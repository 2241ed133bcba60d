package com.brinorix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.log4j.Logger;

/**
 * Loads the implementations of a plug-in interface declared in META-INF/services of the class
 * path.
 */
public class SpiLoader {

	private static final Logger logger = Logger.getLogger(SpiLoader.class);

	private SpiLoader() {
	}

	/**
	 * One instance of each implementation found; implementations that cannot be made are
	 * logged and left out.
	 */
	public static <T> List<T> loadPluginsAndInstantiate(Class<T> type) {
		List<T> list = new ArrayList<T>();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		java.util.Iterator<T> it = ServiceLoader.load(type, cl != null ? cl : SpiLoader.class.getClassLoader()).iterator();
		while (true) {
			try {
				if (!it.hasNext()) break;
				list.add(it.next());
			} catch (Throwable t) {
				logger.error("Cannot load a plug-in of " + type.getName() + ": " + t);
			}
		}
		return list;
	}
}
