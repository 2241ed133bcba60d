/*
 * Loads a JDBC driver class from the jar files in one or more folders through a URLClassLoader
 * whose parent is MIStartup's loader, then opens a connection with it. Loaders are cached by
 * DriverPath string in a static map that every instance shares, and driverClassLoader and
 * driversLoaded track the current one under the class lock. If the driver class can't be loaded,
 * or connecting throws a missing-class error, the loader is dropped so a later call rebuilds it
 * from disk.
 */
package com.brinorix.mi.jdbc.driver;

import com.brinorix.mi.servlet.MIStartup;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SeparateClassLoaderJDBC {

	private static Logger logger = Logger.getLogger(SeparateClassLoaderJDBC.class);

	private static ClassLoader driverClassLoader;
	private static boolean driversLoaded = false;
	private static final Map<String, ClassLoader> driverClassLoaders = new HashMap<String, ClassLoader>();

	/**
	 * Removing by value drops every path mapped to this loader; the flag is cleared only when it
	 * is the current loader, forcing a rebuild on next use.
	 */
	private static synchronized void discardDriverClassLoader(ClassLoader loader) {
		driverClassLoaders.values().remove(loader);
		if (driverClassLoader == loader)
			driversLoaded = false;
	}

	private static void createDriverClassLoader(URL[] jdbcUrls, ClassLoader classLoader) {
		if (driversLoaded == false) {
			driverClassLoader = new URLClassLoader(jdbcUrls, classLoader);
			driversLoaded = true;
		}
	}

	public Connection connect(String url, Properties info, String driverClass) throws SQLException {
		String jdbcClass = (String) info.get("DriverClass");
		if (jdbcClass == null)
			jdbcClass = driverClass;

		if (jdbcClass == null)
			throw new SQLException("DriverClass property not set");
		
		String driverPath = (String) info.get("DriverPath");
		ClassLoader loader;
		synchronized (SeparateClassLoaderJDBC.class) {
		// A cached path reuses its loader, an uncached path forces a rebuild, and with no
		// DriverPath the current loader is used if one was loaded.
		ClassLoader known = (driverPath == null) ? null : driverClassLoaders.get(driverPath);
		if (known != null) {
			driverClassLoader = known;
			driversLoaded = true;
		} else if (driverPath != null) {
			driversLoaded = false;
		}
		if (driversLoaded == false) {
	
			if (driverPath == null)
				throw new SQLException("DriverPath property not set");

			ArrayList<URL> jdbcUrls = new ArrayList<URL>();
			String[] pathArray = driverPath.split(";");

			for (int i = 0; i < pathArray.length; i++) {
				File folder = new File(pathArray[i]);
				File[] files = folder.listFiles();

				// listFiles returns null for a missing or unreadable folder, which is skipped.
				if (files == null)
					continue;

				for (int j = 0; j < files.length; j++) {
					File file = files[j];
					if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
						try {
							jdbcUrls.add(file.toURL());
							logger.debug("Will load: " + file.toURL().toString());
						} catch (Exception e) {
						}
					}
				}
			}

			// With no jars found nothing is cached, driversLoaded stays false and the check below
			// throws.
			if (jdbcUrls.size() > 0) {
				createDriverClassLoader(jdbcUrls.toArray(new URL[0]), MIStartup.class.getClassLoader());
				driverClassLoaders.put(driverPath, driverClassLoader);
			}
		}

		if (driversLoaded == false)
			throw new SQLException("Driver classes have not been loaded");
		// Copied inside the lock so loading and connecting below keep using this loader even if
		// another thread switches driverClassLoader.
		loader = driverClassLoader;
		}


		Driver bqDriver = null;
		try {
			bqDriver = (Driver) loader.loadClass(jdbcClass).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			discardDriverClassLoader(loader);
			throw new SQLException("Could not find driverClass: " + jdbcClass);
		}
		
		Connection con = null;
		try {
			con = bqDriver.connect(url, info);
		} catch (Throwable t) {
			t.printStackTrace();
			// missing classes mean the loader must be rebuilt on the next attempt
			if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) {
				discardDriverClassLoader(loader);
			}
			throw new SQLException("Could not connect: " +  t.getClass().getCanonicalName()+ ": " + t.getMessage());
		}
		logger.debug("Connection Successful.");
		
		return con;
	}

}
