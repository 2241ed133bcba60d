package com.brinorix.mi.util;

import com.brinorix.mi.interfaces.birt.BirtEngine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Hands out the report design engine. The engine is the class com.brinorix.mi.birt.BirtEngineImpl,
 * created by name on first use and started once; when it cannot be created or started, there is no
 * engine and the application offers no report designs.
 *
 * <p>The folder the engine keeps the resources of report designs in (images) is the folder
 * birt/resources under the working directory.</p>
 */
public class BirtEngineLoader {

	private static final Category log = Category.getInstance(BirtEngineLoader.class.getName());

	private static final String ENGINE_CLASS = "com.brinorix.mi.birt.BirtEngineImpl";

	private static BirtEngine engine = null;
	private static boolean loaded = false;

	private BirtEngineLoader() {
	}

	/**
	 * The engine, started; null when it is not available.
	 */
	public static synchronized BirtEngine getBirtEngine() {
		if (!loaded) {
			loaded = true;
			engine = loadEngine();
		}
		return engine;
	}

	/**
	 * Whether the engine is available.
	 */
	public static boolean isBirtSupported() {
		return getBirtEngine() != null;
	}

	private static BirtEngine loadEngine() {
		try {
			final BirtEngine e = (BirtEngine) Class.forName(ENGINE_CLASS).newInstance();

			File resources = new File(new File(System.getProperty("user.dir"), "birt"), "resources");
			if (!resources.isDirectory() && !resources.mkdirs()) {
				log.warn("Cannot create the report design resource folder " + resources);
			}
			Map<String, String> configuration = new HashMap<String, String>();
			configuration.put("BirtResourcePath", resources.getCanonicalPath());
			e.initialise(configuration);

			Runtime.getRuntime().addShutdownHook(new Thread("Report design engine shutdown") {
				public void run() {
					try {
						e.shutdown();
					} catch (Exception ex) {
						log.error("Error stopping the report design engine: " + ex);
					}
				}
			});
			log.info("Report design engine started, adapter version " + e.getAdapterVersion());
			return e;
		} catch (Throwable t) {
			log.error("The report design engine is not available: " + t, t);
			return null;
		}
	}
}
